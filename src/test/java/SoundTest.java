import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SoundPlayer as the engine drives it. The worker thread is stopped and its 20 ms pass
 * (updateChannels) is run by hand, so every step is one tick.
 */
class SoundTest {

	static Object get(String name) throws Exception {
		Field f = SoundPlayer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static int[] ints(String name) throws Exception {
		return (int[]) get(name);
	}

	/** Stops the worker that SoundPlayer.init started; tick() takes its place. */
	static void stopWorker() throws Exception {
		// The field is cleared before the join, so the worker can leave its loop and join returns;
		// no pass then runs beside tick().
		Field f = SoundPlayer.class.getDeclaredField("worker");
		f.setAccessible(true);
		Thread worker = (Thread) f.get(null);
		f.set(null, null);
		worker.join();
	}

	static void tick(int n) throws Exception {
		// updateChannels is private and static, so it is called by reflection on null.
		Method m = SoundPlayer.class.getDeclaredMethod("updateChannels");
		m.setAccessible(true);
		for (int i = 0; i < n; i++) {
			m.invoke(null);
		}
	}

	/** Channel ch: {play state, slot, priority, loop count}. */
	static String channel(int ch) throws Exception {
		return ints("playState")[ch] + " " + ints("playingSlot")[ch] + " " + ints("priority")[ch] + " " + ints("loopCounts")[ch];
	}

	@BeforeEach
	void loadSounds() throws Exception {
		MicroEmu.init();
		GameEngine.loadSounds();
		stopWorker();
	}

	@AfterEach
	void soundOn() {
		// soundDisabled is static; reset so later tests have sound.
		GameEngine.soundDisabled = false;
	}

	/** One game frame as RaceRun.frames runs it, without the paint (sound needs none), and a tick. */
	static void frame() throws Exception {
		GameEngine.readKeys();
		GameEngine.frameTime = 50;
		GameEngine.update(RaceRun.FRAME);
		tick(1);
	}

	@Test
	void racersPlayTheirSoundsOnTheChannels() throws Exception {
		RaceRun race = new RaceRun(0);
		// The new engine starts SoundPlayer's worker again, so it is stopped once more.
		stopWorker();
		Player[] loaded = (Player[]) get("loadedPlayers");
		for (int slot = 0; slot < 38; slot++) {
			// realized and prefetched; the bytes are dropped
			assertEquals(300, loaded[slot].getState());
			assertNull(((byte[][]) get("soundData"))[slot]);
		}
		// the countdown ends without a sound; the cars pulling away play the start sound
		race.started();
		tick(1);
		// State 0 and slot -1: the channel is idle.
		assertEquals("0 -1 0 0", channel(1));
		frame();
		// Slot 14 at priority 5, played once.
		assertEquals("2 14 5 1", channel(1));
		for (int i = 0; i < 20; i++) {
			frame();
		}
		// the engine cue: channel 0, priority 9, played once
		assertEquals("2 0 9 1", channel(0));
		// drift against the curve: the skid loop runs on channel 2 until nothing renews it
		int drifted = 0;
		for (int i = 0; i < 1200 && (drifted == 0 || ints("playState")[2] != 0); i++) {
			// The drift key is pressed only while the segment curves the positive way, and never
			// again once a drift began.
			boolean left = drifted == 0 && GameEngine.segmentCurve[GameEngine.playerRacer.segmentIndex] > 0;
			race.press(left ? GameEngine.keyDriftLeft : 0);
			race.release(left ? 0 : GameEngine.keyDriftLeft);
			frame();
			if (drifted == 0 && ints("playState")[2] == 2) {
				drifted = i;
				assertEquals("2 " + Sounds.skid + " 5 0", channel(2));
				// the drift start on channel 1 and the next sound there leave the loop playing
				assertEquals(16, ints("playingSlot")[1]);
				// A new sound on channel 1 must leave the skid on channel 2 playing.
				GameEngine.playSound(17, false, false);
				tick(1);
				assertTrue(SoundPlayer.isPlaying(2));
			}
		}
		assertTrue(drifted > 0);
		assertEquals(0, GameEngine.playerRacer.driftDirection);
		assertEquals("0 -1", channel(2).substring(0, 4));
		// sound off: every channel stops at once and nothing starts again
		GameEngine.soundDisabled = true;
		SoundPlayer.resetAll();
		for (int i = 0; i < 40; i++) {
			// The three states sum to 0 only when every channel is idle.
			assertEquals(0, ints("playState")[0] + ints("playState")[1] + ints("playState")[2]);
			frame();
		}
	}

	@Test
	void aLandingPlaysBothItsSoundsAndCuesDisplaceTheEngine() throws Exception {
		RaceRun race = new RaceRun(0).started();
		stopWorker();
		Racer p = GameEngine.playerRacer;
		GameEngine.trafficEnabled = false;
		// off the ramp (150..159) at top speed: the landing asks for sound 26 and cue 3 at once
		p.initialize(1, 156, 0, 0, 0);
		p.speed = p.topSpeed;
		for (int i = 0; i < 60 && p.airHeight == 0; i++) {
			frame();
		}
		// Asked mid-air, so the engine cue holds channel 0 until the landing.
		GameEngine.playEffect(0);
		tick(1);
		assertEquals("2 0 9 1", channel(0));
		for (int i = 0; i < 60 && p.airHeight > 0; i++) {
			frame();
		}
		assertEquals("2 3 5 1", channel(0));
		assertEquals("2 26 5 1", channel(1));
		// the engine cue does not displace the landing cue
		GameEngine.playEffect(1);
		tick(1);
		assertEquals("2 3 5 1", channel(0));
	}
}
