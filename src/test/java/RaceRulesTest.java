import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** Collisions, road objects, level items, laps, positions, the finish and the results, played through the engine. */
class RaceRulesTest {
	static {
		// RaceRun's screen image needs the device before its constructor runs
		MicroEmu.init();
	}

	/** A race of mode after its countdown, no traffic, the player at lap, seg, lateral x at speed. */
	private static RaceRun race(int mode, int lap, int seg, int x) {
		// A fixed seed keeps every race of this class on the same random path.
		GameEngine.random = new Random(1);
		RaceRun run = new RaceRun(mode).started();
		GameEngine.trafficEnabled = false;
		// the level items are live again, whatever an earlier race of this run took
		for (int i = 6; i < GameEngine.levelItems[0][0].length; i += 7) {
			GameEngine.levelItems[0][0][i] = 0;
		}
		GameEngine.playerRacer.initialize(lap, seg, 0, x, 0);
		GameEngine.playerRacer.speed = 100000;
		return run;
	}

	private static Racer opponent() {
		for (Racer r : GameEngine.racers) {
			if (r.kind == 1) {
				return r;
			}
		}
		// Null when the mode races the player alone.
		return null;
	}

	/** Frames until done holds (at most n); true if it did. */
	private static boolean until(RaceRun run, int n, java.util.function.BooleanSupplier done) {
		// Unlike PlayerDrivingTest's until, this checks before the first frame, so no frame runs
		// if done already holds.
		for (int i = 0; i < n && !done.getAsBoolean(); i++) {
			run.frames(1);
		}
		return done.getAsBoolean();
	}

	/** True if row y of the screen has a white (text) pixel between x 40 and 200. */
	private static boolean textOnRow(RaceRun run, int y) {
		for (int x = 40; x < 200; x++) {
			// The alpha byte is masked off so only the colour is compared.
			if ((run.pixel(x, y) & 0xffffff) == 0xffffff) {
				return true;
			}
		}
		return false;
	}

	@Test
	void rearEndCrashesTheOpponentWithAShakeAndItRecovers() {
		RaceRun run = race(0, 1, 20, 0);
		Racer o = opponent();
		// 600 ahead on the same segment and lane, so the player runs into it from behind.
		o.initialize(1, 20, 600, 0, 0);
		int crashes = GameEngine.stats[4][0];
		int knockouts = GameEngine.stats[5][1];
		assertTrue(until(run, 20, () -> o.crashed));
		assertEquals(crashes + 1, GameEngine.stats[4][0]);
		assertEquals(knockouts + 1, GameEngine.stats[5][1]);
		assertTrue(until(run, 8, () -> GameEngine.shakeX != 0));
		// a shaken frame shifts the cars with the road (MicroEmulator's drawRGB ignores the translation)
		int[] still = new int[240];
		int[] shaken = new int[240];
		GameEngine.shakeX = 0;
		run.engine.paint(run.screen.getGraphics());
		run.screen.getRGB(still, 0, 240, 0, 260, 240, 1);
		GameEngine.shakeX = 4;
		run.engine.paint(run.screen.getGraphics());
		run.screen.getRGB(shaken, 0, 240, 0, 260, 240, 1);
		// x runs 20..219, so x + 4 stays inside the 240-pixel row.
		for (int x = 20; x < 220; x++) {
			assertEquals(still[x], shaken[x + 4]);
		}
		assertTrue(until(run, 60, () -> !o.crashed));
		assertTrue(o.enabled);
	}

	@Test
	void aSidePushWithTheKeyHeldDamagesAndTheDamageIsSurvived() {
		// mode 2 doubles the opponents' health, so one damage is survived: a hit, not a crash
		RaceRun run = race(2, 1, 20, 0);
		Racer o = opponent();
		// 90 to the left, so steering right pushes into it.
		o.initialize(1, 20, 0, -90, 0);
		o.speed = 100000;
		int hits = GameEngine.stats[5][0];
		int knockouts = GameEngine.stats[5][1];
		run.press(GameEngine.keyRight);
		run.frames(1);
		run.release(GameEngine.keyRight);
		assertEquals(hits + 1, GameEngine.stats[5][0]);
		// The knockout count is unchanged, so the opponent survived the damage.
		assertEquals(knockouts, GameEngine.stats[5][1]);
		assertFalse(o.crashed);
		// pushed off to the left
		assertTrue(until(run, 4, () -> o.lateralOffset < -130));
	}

	@Test
	void aHeadOnWithOncomingTrafficAtSpeedCrashesThePlayerAndSendsTheChaser() throws Exception {
		RaceRun run = race(0, 1, 20, 0);
		GameEngine.playerRacer.speed = 220000;
		Racer t = GameEngine.traffic[0];
		t.initialize(1, 23, 0, 0, 0);
		// oncoming is private, so it is set by reflection.
		Field facing = Racer.class.getDeclaredField("oncoming");
		facing.setAccessible(true);
		facing.setBoolean(t, true);
		t.enabled = true;
		// Three segments ahead and facing the player, so the two close head-on.
		t.speed = t.targetSpeed = 40000;
		int crashes = GameEngine.crashCount;
		assertTrue(until(run, 30, () -> GameEngine.playerRacer.crashed));
		assertEquals(crashes + 1, GameEngine.crashCount);
		assertTrue(GameEngine.sidekick.enabled);
	}

	@Test
	void objectsAreHitRemovedAndCollectedAndANullRowIsPassed() {
		RaceRun run = race(0, 1, 97, 948);
		int nitro = GameEngine.nitroGauge;
		assertTrue(until(run, 40, () -> GameEngine.playerRacer.segmentIndex > 101));
		// A nitro can adds a quarter of the maximum, e.g. 10000 of 40000.
		assertEquals(nitro + (GameEngine.nitroMax >> 2), GameEngine.nitroGauge);
		// cones of the closed right lane vanish when touched
		GameEngine.playerRacer.initialize(1, 241, 0, 900, 0);
		GameEngine.playerRacer.speed = 100000;
		assertTrue(until(run, 40, () -> GameEngine.segmentObjects[244 * GameEngine.objectsPerSegment] == 0));
		// a null row of the object table is skipped by the player and the opponents
		int[] can = GameEngine.objectDefs[3];
		GameEngine.objectDefs[3] = null;
		try {
			GameEngine.playerRacer.initialize(1, 437, 0, 948, 0);
			GameEngine.playerRacer.speed = 100000;
			nitro = GameEngine.nitroGauge;
			assertTrue(until(run, 40, () -> GameEngine.playerRacer.segmentIndex > 441));
			// The can on this stretch is not collected while its row is null.
			assertEquals(nitro, GameEngine.nitroGauge);
		} finally {
			GameEngine.objectDefs[3] = can;
		}
	}

	@Test
	void oilCrashesThePlayerAndTheResultsShow() {
		RaceRun run = race(0, 1, 347, -1000);
		int obstacleCrashes = GameEngine.stats[3][0];
		assertTrue(until(run, 30, () -> GameEngine.playerRacer.crashed));
		assertEquals(obstacleCrashes + 1, GameEngine.stats[3][0]);
		// No text on row 155 before the race has ended.
		assertFalse(textOnRow(run, 155));
		assertTrue(until(run, 200, () -> GameEngine.raceEnded));
		// One more frame paints the results screen.
		run.frames(1);
		assertTrue(textOnRow(run, 155));
	}

	@Test
	void anItemCountsOnceAndTheObjectiveEndsTheRace() {
		RaceRun run = race(0, 1, 197, 512);
		int time = GameEngine.timeLeft;
		assertTrue(until(run, 40, () -> GameEngine.timeItemsTaken == 1));
		assertEquals("EXTRA TIME", GameEngine.message);
		// Over 20000 added even after the frames it took to reach the item.
		assertTrue(GameEngine.timeLeft > time + 20000);
		// the same item passed again is taken already
		GameEngine.playerRacer.initialize(1, 197, 0, 512, 0);
		GameEngine.playerRacer.speed = 100000;
		time = GameEngine.timeLeft;
		run.frames(40);
		assertEquals(1, GameEngine.itemsTaken);
		// The clock only runs down: the taken item gives no time again.
		assertTrue(GameEngine.timeLeft < time);

		// mode 6: the one score item of the stage is the objective
		run = race(6, 1, 76, -1536);
		int hud = GameEngine.hudScore;
		assertTrue(until(run, 60, () -> GameEngine.raceEnded));
		assertEquals(1, GameEngine.scoreItemsTaken);
		assertEquals(hud + 400, GameEngine.hudScore);
	}

	@Test
	void aScoreItemAnOpponentTookLeavesTheObjectiveToTheItemsStillThere() {
		// mode 6: an opponent takes the stage's one score item (segment 80, lane 0) first
		RaceRun run = race(6, 1, 76, 1536);
		Racer o = opponent();
		o.initialize(1, 78, 0, -1536, 0);
		o.speed = o.targetSpeed = 100000;
		int[] items = GameEngine.levelItems[0][0];
		int taken = GameEngine.scoreItemsTaken;
		// Index 6 of the first record becomes 3 when the opponent takes it.
		assertTrue(until(run, 40, () -> items[6] == 3));
		// no score item is left to take: the goal is met
		assertTrue(until(run, 2, () -> GameEngine.raceEnded));
		// The player's own count is unchanged.
		assertEquals(taken, GameEngine.scoreItemsTaken);
	}

	@Test
	void moneyItemsPayAndPassingAllOfASegmentPaysABonus() {
		RaceRun run = race(1, 1, 317, -512);
		long money = GameEngine.money;
		int bonuses = GameEngine.stats[7][1];
		assertTrue(until(run, 40, () -> GameEngine.money > money));
		assertEquals(money + 1000, GameEngine.money);
		assertEquals("+ 1,000", GameEngine.message);
		assertEquals(1000, GameEngine.bonusAmount);
		// the item of segment 322 is passed by: 100 a passed item
		assertTrue(until(run, 40, () -> GameEngine.stats[7][1] > bonuses));
		assertEquals(bonuses + 100, GameEngine.stats[7][1]);
		assertEquals(100, GameEngine.bonusAmount);
	}

	@Test
	void theLapCountsAtTheTracksEndAndThePositionFollows() {
		RaceRun run = race(0, 1, GameEngine.trackLength - 2, -1000);
		GameEngine.playerRacer.speed = 200000;
		Racer o = opponent();
		o.initialize(2, 1, 0, 1000, 0);
		// the rest of the field stays on the grid, a lap behind (their own pace is not the rule here)
		for (Racer r : GameEngine.racers) {
			r.enabled = r == o || r == GameEngine.playerRacer;
		}
		run.frames(1);
		// positionRank counts from 1; Racer.rank, checked below, from 0.
		assertEquals(2, GameEngine.positionRank);
		assertTrue(until(run, 30, () -> GameEngine.playerRacer.currentLap == 2));
		assertTrue(until(run, 60, () -> GameEngine.positionRank == 1));
		assertEquals(0, GameEngine.playerRacer.rank);
	}

	@Test
	void theFinishMarksThePlayerWhoRollsOutAndKeepsThePlace() {
		RaceRun run = race(0, GameEngine.totalLaps, GameEngine.trackLength - 2, 0);
		Racer p = GameEngine.playerRacer;
		assertTrue(until(run, 30, () -> p.finished));
		assertTrue(GameEngine.raceEnded && GameEngine.autoDrive);
		assertEquals(33, GameEngine.screenMode);
		assertEquals(1, GameEngine.positionRank);
		int time = GameEngine.timeLeft;
		// an opponent finishing later drives past: the player's place and clock stay
		Racer o = opponent();
		// A lap beyond the last, so it has already finished and comes from behind.
		o.initialize(GameEngine.totalLaps + 1, p.segmentIndex + 3, 0, 0, 0);
		assertTrue(until(run, 200, () -> p.speed == 0));
		assertEquals(1, GameEngine.positionRank);
		// The clock stopped at the finish.
		assertEquals(time, GameEngine.timeLeft);
		assertTrue(textOnRow(run, 155));
	}
}
