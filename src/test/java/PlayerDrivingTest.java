import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The player's driving through the running engine: drive, drift, boost, draft, jump, camera. */
class PlayerDrivingTest {
	static {
		MicroEmu.init();
	}

	@org.junit.jupiter.api.BeforeEach
	void releaseKeys() {
		// Keys are bit flags (tests OR them together), so -1 releases every key an earlier test
		// left held in the engine's static key state.
		GameEngine.keyUp(-1);
	}

	private RaceRun run;
	private Racer p;

	private void race(int mode) {
		run = new RaceRun(mode).started();
		// Read after the RaceRun is built, since each new engine sets up its own player racer.
		p = GameEngine.playerRacer;
		// the first frame takes the start gauge
		run.frames(1);
	}

	/** Puts the player on segment seg of lap 1 at speed, with no traffic about. */
	private void place(int seg, int lateral, int speed) {
		GameEngine.trafficEnabled = false;
		// Lap 1, segment seg, lateral offset lateral.
		p.initialize(1, seg, 0, lateral, 0);
		p.speed = speed;
	}

	/** Runs frames until the test holds, at most n; false if it never did. */
	private boolean until(int n, java.util.function.BooleanSupplier test) {
		// The test is checked only after a frame, so a state that already holds before the first
		// frame never counts.
		for (int i = 0; i < n; i++) {
			run.frames(1);
			if (test.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * get(null) reads a static field, so this works only for static members of Racer.
	 */
	private static Object field(String name) throws Exception {
		java.lang.reflect.Field f = Racer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	void theCarAcceleratesThroughTheGearsAndBrakesToAStop() {
		race(0);
		// 120 frames is 6 s at 50 ms a frame.
		assertTrue(until(120, () -> p.gear == 2), "shifts up");
		assertTrue(p.speed >= p.gearSpeeds[1]);
		run.press(GameEngine.keyBrake);
		assertTrue(until(200, () -> p.speed == 0), "brakes to 0");
		assertEquals(0, p.state);
		assertEquals(1, p.gear);
		// braking on at speed 0 keeps the car standing
		run.frames(10);
		assertEquals(0, p.speed);
		run.release(GameEngine.keyBrake);
		// Brake released first, or the car placed at top speed would slow.
		place(340, 0, p.topSpeed);
		run.frames(100);
		// Integer maths: a top speed of 250000 needs more than 225000.
		assertTrue(p.speed <= p.topSpeed && p.speed > p.topSpeed * 9 / 10, "holds its top speed");
	}

	@Test
	void steeringMovesTheCarSidewaysAndTheWheelComesBack() {
		race(0);
		place(340, 0, 150000);
		run.press(GameEngine.keyLeft);
		run.frames(4);
		run.release(GameEngine.keyLeft);
		int x = p.lateralOffset;
		// Steering left makes both the offset and the heading negative.
		assertTrue(x < 0 && p.heading < 0);
		assertTrue(p.steerLevel < 0, "leans left");
		// the camera follows the wheel, so the lean goes back to straight
		assertTrue(until(30, () -> p.steerLevel == 0));
		run.frames(5);
		// With the wheel centred the heading stays, so the car keeps moving left.
		assertTrue(p.lateralOffset < x, "keeps its heading");
		run.press(GameEngine.keyRight);
		run.frames(8);
		assertTrue(p.heading > 0 && p.steerLevel > 0);
	}

	@Test
	void aCurvePushesTheCarOutwardUntilTheWall() {
		race(0);
		place(60, 0, 200000);
		// Checks the track data this test relies on: segment 60 must curve the positive way.
		assertTrue(GameEngine.segmentCurve[60] > 0);
		run.frames(10);
		assertTrue(p.heading > 0 && p.lateralOffset > 0);
		// The wall stop leaves extents[5] between the car's offset and the road edge.
		assertTrue(until(200, () -> p.lateralOffset == GameEngine.roadHalfWidth - p.extents[5]), "stopped at the edge");
	}

	@Test
	void offTheRoadTheTargetSpeedDrops() {
		race(0);
		// segments 200..259 widen the right edge by a lane of grass
		place(200, 2600, 200000);
		run.frames(2);
		assertEquals(2, p.offRoadSide);
		assertEquals(2, p.offRoad);
		// Off the road the target is 80% of the gear's speed, e.g. 200000 becomes 160000.
		assertEquals(p.gearSpeeds[p.gear] * 80 / 100, p.targetSpeed);
	}

	@Test
	void aDriftScoresShowsSmokeAndItsMessageAndAWallEndsIt() throws Exception {
		// Mode 4 has the player alone on the road.
		race(4);
		place(52, 0, 200000);
		run.press(GameEngine.keyDriftLeft);
		run.frames(2);
		assertEquals(-1, p.driftDirection);
		assertTrue(GameEngine.driftScore > 0 && GameEngine.driftDisplayTimer > 0);
		// A static array of five smoke puffs; any positive timer means a puff is showing.
		int[] puffs = (int[]) field("puffTimeLeft");
		assertTrue(puffs[0] + puffs[1] + puffs[2] + puffs[3] + puffs[4] > 0 && (p.frontFlags & 1) != 0, "tyre smoke");
		assertTrue(until(140, () -> GameEngine.driftScore > 1000));
		assertEquals("GOOD DRIFT", GameEngine.message);
		// sliding into the left wall cancels it
		p.lateralOffset = -GameEngine.roadHalfWidth + p.extents[5] + 10;
		assertTrue(until(20, () -> p.driftDirection == 0));
		// Still in a bend, so the wall ended the drift, not a straight.
		assertTrue(GameEngine.segmentCurve[p.segmentIndex] != 0);
	}

	@Test
	void noDriftBelowTheDriftSpeed() {
		race(4);
		place(52, 0, SpriteConstants.minDriftSpeed / 2);
		run.press(GameEngine.keyDriftLeft);
		run.frames(5);
		assertEquals(0, p.driftDirection);
	}

	@Test
	void theBoostKeyFiresStageThreeAndDrainsTheGauge() {
		race(0);
		place(340, 0, 150000);
		int gauge = GameEngine.nitroGauge;
		int boosts = GameEngine.boostCount;
		run.press(GameEngine.keyBoost);
		run.frames(1);
		run.release(GameEngine.keyBoost);
		assertEquals(3, p.state);
		assertTrue(p.targetSpeed > p.gearSpeeds[p.gear]);
		assertTrue(until(40, () -> p.state == 2), "the boost runs out");
		// The stat is shifted left 12 bits to match the gauge, so a stat of 5 costs 20480.
		assertTrue(gauge - GameEngine.nitroGauge >= GameEngine.readStat(3, 5) << 12);
		assertEquals(boosts + 1, GameEngine.boostCount);
		// with too little left, the key does nothing
		GameEngine.nitroGauge = (GameEngine.readStat(3, 5) << 12) - 1;
		run.press(GameEngine.keyBoost);
		run.frames(1);
		assertEquals(2, p.state);
	}

	@Test
	void aFullGaugeGivesThePerfectBoost() {
		race(0);
		place(340, 0, 150000);
		GameEngine.nitroGauge = GameEngine.nitroMax;
		run.press(GameEngine.keyBoost);
		run.frames(1);
		run.release(GameEngine.keyBoost);
		assertEquals(6, p.state);
		assertTrue(until(80, () -> p.state == 2));
		assertEquals(1, GameEngine.perfectBoosts);
		assertTrue(GameEngine.totalScore >= 1000);
	}

	/** Speed 40 frames after a start with boost held for the countdown's last frames, alone on the road. */
	private int speedAfterAStartHeldFor(int frames) {
		// Not started: the countdown must still be running when the key goes down.
		run = new RaceRun(0);
		p = GameEngine.playerRacer;
		GameEngine.trafficEnabled = false;
		// Only the player races, so no car gets in the way of the 40 frames.
		for (Racer r : GameEngine.racers) {
			r.enabled = r == p;
		}
		// countdownTime is in ms, so this stops with frames frames left, e.g. 20 frames at 1000.
		while (GameEngine.countdownTime > frames * 50) {
			run.frames(1);
		}
		// the gauge fills 5 a frame: 20 frames stop it on its half mark, 23 a little past it
		run.press(GameEngine.keyBoost);
		run.started().release(GameEngine.keyBoost);
		run.frames(1);
		// State 7 is the start boost, set one frame after the countdown ends.
		assertEquals(7, p.state);
		run.frames(40);
		return p.speed;
	}

	@Test
	void theStartBoostIsAsStrongAsTheStartWasTimed() {
		assertTrue(speedAfterAStartHeldFor(20) > speedAfterAStartHeldFor(23));
	}

	@Test
	void inTheRollingStartModesThePlayerRollsToTheLineHandsOffClearOfTheGridAloneInModesOneAndFour() {
		for (int mode : new int[] { 1, 3, 4, 8 }) {
			// stats are static and outlive each race, so the count is read before it.
			int hits = GameEngine.stats[5][0];
			run = new RaceRun(mode).started();
			p = GameEngine.playerRacer;
			assertEquals(mode == 1 || mode == 4 ? 1 : 6, GameEngine.racers.length);
			int x = p.lateralOffset;
			// Lap 0 and state 1: the player is still rolling up to the line.
			assertTrue(p.currentLap == 0 && p.state == 1 && p.speed > 0);
			// behind the line the keys do nothing
			run.press(GameEngine.keyBrake | GameEngine.keyLeft);
			// Ends as the line is crossed; if the offset changed first, the next assertion fails.
			assertTrue(until(100, () -> p.currentLap == 1 || p.lateralOffset != x));
			assertEquals(x, p.lateralOffset);
			// The hand-off comes one frame after the line.
			run.frames(1);
			assertEquals(2, p.state);
			// No hit counted: the player left the grid without touching a car.
			assertEquals(hits, GameEngine.stats[5][0]);
			assertTrue(until(10, () -> p.lateralOffset < x));
			// Released so the next mode starts with no keys held.
			run.release(GameEngine.keyBrake | GameEngine.keyLeft);
		}
	}

	@Test
	void theStartGaugeMissedGivesNoBoost() {
		run = new RaceRun(0);
		p = GameEngine.playerRacer;
		// Held from the countdown's first frame, which misses the gauge's mark.
		run.press(GameEngine.keyBoost);
		run.started().frames(1);
		assertEquals(2, p.state);
	}

	@Test
	void closeBehindTheLeaderTheDraftBonusBuildsAndIsPaid() {
		race(2);
		Racer lead = null;
		// Mode 2 always has a kind 1 racer; the loop relies on that to end.
		for (int i = 0; lead == null; i++) {
			lead = GameEngine.racers[i].kind == 1 ? GameEngine.racers[i] : null;
		}
		place(lead.segmentIndex, lead.lateralOffset, lead.speed);
		p.currentLap = lead.currentLap;
		p.segmentPos = lead.segmentPos;
		// Steps the player back 2048 along the track, just behind the leader.
		p.move(-2048);
		// A final copy for the lambda, since lead is reassigned in the loop.
		final Racer ahead = lead;
		assertTrue(until(60, () -> GameEngine.draftActive > 0), "drafting");
		assertTrue(GameEngine.draftBonus > 0);
		long score = GameEngine.totalScore;
		// beside the leader there is no slipstream: the bonus is paid
		p.lateralOffset = ahead.lateralOffset + 1000;
		// Heading 0 so the car does not steer back into the slipstream.
		p.heading = 0;
		assertTrue(until(3, () -> GameEngine.draftActive == 0));
		assertTrue(GameEngine.totalScore > score);
		assertTrue(GameEngine.message.startsWith("+ "));
	}

	@Test
	void leavingTheRampJumpsAndTheLandingShakesTheScreen() {
		race(0);
		// 150..159 climb at 40, then a drop at -30
		place(156, 0, p.topSpeed);
		assertTrue(until(60, () -> p.airHeight > 0), "airborne");
		assertTrue(until(60, () -> p.airHeight == 0), "lands");
		assertTrue(until(5, () -> GameEngine.shakeY != 0), "shakes");
	}

	@Test
	void theCameraLeansIntoTheCurveAndBack() {
		race(0);
		place(55, 0, 150000);
		// The lean settles at -3 times the curve, e.g. -6 for a curve of 2.
		int limit = -3 * GameEngine.segmentCurve[55];
		assertTrue(until(30, () -> GameEngine.cameraLean == limit));
		assertEquals(GameEngine.cameraOffset + GameEngine.cameraLean, GameEngine.cameraAngle);
		place(110, 0, 150000);
		assertTrue(until(30, () -> GameEngine.cameraLean == 0));
		// from one bend into the next of the other side (the S-bend, 309 -> 310) it steps across
		place(305, 0, 150000);
		// The 100-frame cap only guards the loop; the check below proves the bends were passed.
		for (int i = 0; i < 100 && p.segmentIndex <= 312; i++) {
			int lean = GameEngine.cameraLean;
			run.frames(1);
			// Even across opposite bends the lean moves at most two steps a frame.
			assertTrue(Math.abs(GameEngine.cameraLean - lean) <= 2 * SpriteConstants.cameraLeanStep);
		}
		assertTrue(p.segmentIndex > 312);
		// in a drift through the hairpin it leans with the steer key
		place(522, 0, 200000);
		run.press(GameEngine.keyDriftRight | GameEngine.keyRight);
		assertTrue(until(40, () -> GameEngine.cameraLean == SpriteConstants.maxDriftLean));
		assertEquals(1, p.driftDirection);
	}

	@Test
	void aDriftThroughTheLongBendShowsGreatAndSuperDrift() {
		race(4);
		// from the outer edge into the long left bend (600..779) at top speed
		place(600, 1900, p.topSpeed);
		run.press(GameEngine.keyDriftLeft);
		assertTrue(until(400, () -> GameEngine.message.equals("GREAT DRIFT")));
		assertTrue(until(200, () -> GameEngine.message.equals("SUPER DRIFT")));
		assertTrue(GameEngine.segmentCurve[p.segmentIndex] > 0);
	}

	@Test
	void aGaugeShortOfFullChainsBoostStagesThreeFourAndFive() {
		race(0);
		place(340, 0, 150000);
		// an exactly full gauge would give stage 6
		GameEngine.nitroGauge = GameEngine.nitroMax - 1;
		for (int stage = 3; stage <= 5; stage++) {
			run.press(GameEngine.keyBoost);
			run.frames(1);
			run.release(GameEngine.keyBoost);
			assertEquals(stage, p.state);
			// tapped again late in the boost, after most of its drain
			run.frames(stage == 3 ? 17 : 27);
		}
	}
}
