import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The racers besides the player, in races set up and run by the engine: opponents (kind 1),
 * traffic (2), the chaser (3), the harrow (4) and the flying helper, each launched as the engine
 * launches it.
 */
class OtherRacersTest {
	private static final int ROAD = 0xFF606060;

	@BeforeAll
	static void emulator() {
		MicroEmu.init();
	}

	private static RaceRun race(int mode) {
		// Seeded before the race is built, so spawns and AI choices repeat between runs.
		GameEngine.random.setSeed(5);
		return new RaceRun(mode).started();
	}

	/** Runs frames until ready, at most max; true if it got there. */
	private static boolean until(RaceRun run, int max, BooleanSupplier ready) {
		// Tests ready before each frame and once more after max frames.
		for (int i = 0; i < max && !ready.getAsBoolean(); i++) {
			run.frames(1);
		}
		return ready.getAsBoolean();
	}

	/** Puts r dist (distanceTo units) ahead of other, in the same lateral place. */
	private static void place(Racer r, Racer other, int dist) {
		r.currentLap = other.currentLap;
		r.segmentIndex = other.segmentIndex;
		r.segmentPos = other.segmentPos;
		// A negative dist places r behind other. The lateral place is copied after the move.
		r.move(dist);
		r.lateralOffset = other.lateralOffset;
	}

	private static boolean sorted() {
		for (int i = 0; i < GameEngine.racers.length; i++) {
			// racers[i] must have rank i, and r.distanceTo(x) >= 0 means r is not behind x.
			if (GameEngine.racers[i].rank != i || i > 0 && GameEngine.racers[i - 1].distanceTo(GameEngine.racers[i]) < 0) {
				return false;
			}
		}
		// positionRank is 1-based, unlike rank.
		return GameEngine.positionRank == GameEngine.playerRacer.rank + 1;
	}

	@Test
	void opponentsPaceFollowOvertakeAndStayInOrder() {
		RaceRun run = race(0);
		Racer p = GameEngine.playerRacer;
		// from the grid the field spreads out ahead and then waits for the player at 80 % (checked as the whole field waits)
		assertTrue(until(run, 400, () -> java.util.Arrays.stream(GameEngine.racers).allMatch(r -> r == p || r.speed < p.speed)));
		assertTrue(sorted());
		assertEquals(GameEngine.racers.length, GameEngine.positionRank);
		for (int i = 1; i < GameEngine.racers.length - 1; i++) {
			Racer r = GameEngine.racers[i];
			// Gaps above 6 << 10 = 6144.
			assertTrue(GameEngine.racers[i - 1].distanceTo(r) > 6 << 10);
			assertTrue(r.speed < p.speed);
		}
		// caught up, the player passes the last one, which then follows close behind
		Racer last = GameEngine.racers[GameEngine.racers.length - 2];
		// 1024 behind the last opponent, at its speed.
		place(p, last, -1024);
		p.speed = last.speed;
		assertTrue(until(run, 400, () -> GameEngine.positionRank < GameEngine.racers.length - 1));
		assertTrue(sorted());
		Racer passed = GameEngine.racers[p.rank + 1];
		run.frames(60);
		// Within 1024 of the player after 60 frames.
		assertTrue(Math.abs(passed.distanceTo(p)) < 1024);
		assertTrue(sorted());
	}

	@Test
	void opponentSteersAroundTheRacerAhead() {
		RaceRun run = race(0);
		run.frames(400);
		Racer ahead = GameEngine.racers[0];
		Racer behind = GameEngine.racers[1];
		// right behind the one ahead, in its track and faster: checkOpponentApproach gives a side
		place(behind, ahead, -600);
		// 20000 faster than the racer ahead, so it must pull out to the side.
		behind.speed = ahead.speed + 20000;
		int x = behind.lateralOffset;
		run.frames(1);
		assertNotEquals(x, behind.lateralOffset);
		assertTrue(behind.distanceTo(ahead) < 0);
	}

	@Test
	void trafficSpawnsInLanesAtTrafficSpeedsAndIsHit() {
		RaceRun run = race(0);
		Racer player = GameEngine.playerRacer;
		// the spawn timer sends the cars out one by one, each in a lane; oncoming ones far ahead
		// (each car is checked in the frame it is sent out)
		java.util.Set<Racer> sent = new java.util.HashSet<>();
		for (int f = 0; f < 400 && sent.size() < GameEngine.traffic.length; f++) {
			run.frames(1);
			for (Racer car : GameEngine.traffic) {
				if (!car.enabled || !sent.add(car)) {
					continue;
				}
				// Lanes lie at laneStartX + k * laneWidth.
				assertEquals(0, (car.lateralOffset - GameEngine.laneStartX) % GameEngine.laneWidth);
				if (car.speed < 0) {
					assertEquals(Limits.fastTrafficSpeed, car.speed);
					// More than 9 << 10 = 9216 ahead of the player.
					assertTrue(car.distanceTo(player) > 9 << 10);
				} else {
					assertTrue(car.speed >= Limits.minTrafficSpeed && car.speed < Limits.maxTrafficSpeed);
				}
			}
		}
		assertEquals(GameEngine.traffic.length, sent.size());
		// a slow car just ahead in the player's lane shows on the road and is hit
		Racer car = GameEngine.traffic[0];
		place(car, player, 1500);
		car.speed = car.targetSpeed = Limits.minTrafficSpeed;
		run.frames(1);
		assertNotEquals(ROAD, run.pixel(car.screenX, car.screenY - 3));
		// phase 1 or crashed counts as a hit.
		assertTrue(until(run, 60, () -> car.phase == 1 || car.crashed));
	}

	@Test
	void chaserIsLaunchedBehindClosesInAndStopsASlowPlayer() {
		RaceRun run = race(0);
		run.frames(100);
		Racer chaser = GameEngine.sidekick;
		Racer player = GameEngine.playerRacer;
		// a head-on crash with traffic (event 7) sends the chaser
		GameEngine.triggerEvent(7);
		run.frames(1);
		assertTrue(chaser.enabled);
		assertTrue(chaser.distanceTo(player) < -1000);
		assertTrue(until(run, 200, () -> Math.abs(chaser.distanceTo(player)) < 150));
		run.press(GameEngine.keyBrake);
		assertTrue(until(run, 400, () -> GameEngine.screenMode == 34));
		assertTrue(player.speed <= Limits.frontLimit);
		assertTrue(until(run, 200, () -> GameEngine.raceEnded));
		run.release(GameEngine.keyBrake);
	}

	@Test
	void aCrashWithTheChaserOutEndsAsACatch() {
		RaceRun run = race(0);
		Racer player = GameEngine.playerRacer;
		// No traffic, so only the oil and the chaser decide the outcome.
		GameEngine.trafficEnabled = false;
		// the chaser is out when the player crashes on the oil (segment 350) and comes to rest
		player.initialize(1, 347, 0, -1000, 0);
		player.speed = 100000;
		GameEngine.triggerEvent(7);
		assertTrue(until(run, 30, () -> player.crashed));
		assertTrue(until(run, 200, () -> GameEngine.screenMode == 34));
		assertTrue(GameEngine.sidekick.enabled);
	}

	@Test
	void helperFliesInHoversRetreatsAndFliesOut() {
		RaceRun run = race(0);
		run.frames(50);
		Racer helper = GameEngine.cameraRacer;
		GameEngine.triggerEvent(2);
		run.frames(1);
		assertTrue(helper.enabled);
		assertEquals(1, helper.phase);
		assertTrue(until(run, 30, () -> helper.phase == 0));
		run.frames(5);
		int sky = run.pixel(5, 60);
		// For the helper, lateralOffset and segmentPos serve as its screen x and y.
		assertNotEquals(sky, run.pixel(helper.lateralOffset, helper.segmentPos - 3));
		// a covered road (the tunnel) ahead sends it away until the road is clear
		GameEngine.playerRacer.segmentIndex = 335;
		assertTrue(until(run, 5, () -> helper.phase == 3));
		assertTrue(until(run, 30, () -> helper.lateralOffset == -40));
		GameEngine.finishRace();
		assertTrue(until(run, 5, () -> helper.phase == 2));
		assertTrue(until(run, 30, () -> !helper.enabled));
		assertFalse(GameEngine.raceFinished);
	}

	@Test
	void harrowIsPlacedAheadInAFreeLaneAndHitsOrIsKnockedAside() {
		RaceRun run = race(7);
		Racer harrow = GameEngine.harrowRacer;
		Racer player = GameEngine.playerRacer;
		assertTrue(until(run, 600, () -> harrow.enabled));
		int ahead = harrow.distanceTo(player);
		// Between 10 << 10 = 10240 and 18 << 10 = 18432 ahead.
		assertTrue(ahead > 10 << 10 && ahead < 18 << 10);
		// Either within the inner lanes or exactly on the outermost lane.
		assertTrue(Math.abs(harrow.lateralOffset) <= GameEngine.roadHalfWidth - GameEngine.laneWidth || Math.abs(harrow.lateralOffset) == -GameEngine.laneStartX);
		// a player boosting on a full gauge knocks it aside, off the road
		// (off the road edge it drifted to, whose wall hits make it ignore the keys)
		player.lateralOffset = 0;
		run.frames(6);
		GameEngine.nitroGauge = GameEngine.nitroMax;
		run.press(GameEngine.keyBoost);
		run.frames(1);
		run.release(GameEngine.keyBoost);
		// State 5 or more: a boost taken on a full gauge.
		assertTrue(player.state >= 5);
		place(harrow, player, 1200);
		assertTrue(until(run, 20, () -> harrow.phase == 2));
		assertFalse(player.crashed);
		// it rides beside the player, sliding off the road, for about 5 s
		assertTrue(until(run, 150, () -> !harrow.enabled));
		assertTrue(Math.abs(harrow.lateralOffset) > GameEngine.roadHalfWidth - GameEngine.laneWidth);
		// sent out again, it crashes a player without boost
		Racer.addHarrow();
		place(harrow, player, 1200);
		assertTrue(until(run, 20, () -> harrow.phase == 1));
		assertTrue(player.crashed);
	}

	@Test
	void inModeTwoTheHarrowStartsAtTheSlotOfTheModeTable() {
		race(2);
		Racer.addHarrow();
		Racer harrow = GameEngine.harrowRacer;
		assertTrue(harrow.enabled);
		// floorMod keeps the gap positive when the track wraps past its end.
		assertEquals(45, Math.floorMod(harrow.segmentIndex - GameEngine.playerRacer.segmentIndex, GameEngine.trackLength));
	}

	@Test
	void anOpponentKeepsItsSpeedUpAHill() {
		RaceRun run = race(0);
		GameEngine.trafficEnabled = false;
		Racer p = GameEngine.playerRacer;
		// Takes any opponent other than the player.
		Racer o = GameEngine.racers[GameEngine.racers[0] == p ? 1 : 0];
		// beside the player before the climb 460..519, the rest of the field far behind: it keeps
		// pace with the player
		for (Racer r : GameEngine.racers) {
			if (r != p && r != o) {
				// The rest are parked far behind, at segment 10.
				r.initialize(1, 10, 0, 0, 0);
			}
		}
		p.initialize(1, 455, 0, 1000, 0);
		o.initialize(1, 455, 0, -1000, 0);
		p.speed = o.speed = p.topSpeed;
		assertTrue(until(run, 300, () -> o.segmentIndex >= 515));
		// Must stay above 4/5 of its top speed on the climb.
		assertTrue(o.speed > o.topSpeed * 4 / 5);
	}
}
