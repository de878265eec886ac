import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.TempoControl;
import javax.microedition.media.control.VolumeControl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SoundPlayer as the engine drives it. The worker thread is stopped and its 20 ms pass
 * (updateChannels) is run by hand, so every step is one tick.
 */
class SoundTest {

	/** A player that offers volume, tempo and MIDI controls and records what it is sent. */
	static final class Fake implements InvocationHandler {
		int state = 300, starts, loops, level, tempo = 120000;
		String midi = "";
		final Object proxy = Proxy.newProxyInstance(SoundTest.class.getClassLoader(),
				new Class<?>[] { Player.class, VolumeControl.class, TempoControl.class, MIDIControl.class }, this);

		Fake(int slot) throws Exception {
			((Player[]) get("loadedPlayers"))[slot] = (Player) proxy;
		}

		public Object invoke(Object p, Method m, Object[] a) {
			switch (m.getName()) {
			case "start":
				starts++;
				state = 400;
				return null;
			case "stop":
				state = 300;
				return null;
			case "getState":
				return state;
			case "setLoopCount":
				loops = (Integer) a[0];
				return null;
			case "getMediaTime":
			case "setMediaTime":
				return 0L;
			case "getControl":
				return proxy;
			case "getLevel":
				return level;
			case "setLevel":
				return level = (Integer) a[0];
			case "getTempo":
				return tempo;
			case "setTempo":
				return tempo = (Integer) a[0];
			case "shortMidiEvent":
				midi += Integer.toHexString((Integer) a[0]) + " " + a[1] + " " + a[2] + ";";
			}
			return null;
		}
	}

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
		Field f = SoundPlayer.class.getDeclaredField("worker");
		f.setAccessible(true);
		Thread worker = (Thread) f.get(null);
		f.set(null, null);
		worker.join();
	}

	static void tick(int n) throws Exception {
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
		stopWorker();
		Player[] loaded = (Player[]) get("loadedPlayers");
		for (int slot = 0; slot < 38; slot++) {
			// realized and prefetched; the bytes are dropped
			assertEquals(300, loaded[slot].getState());
			assertNull(((byte[][]) get("soundData"))[slot]);
		}
		race.started();
		tick(1);
		assertEquals("2 14 5 1", channel(1));
		for (int i = 0; i < 20; i++) {
			frame();
		}
		// the engine cue: channel 0, priority 9, played once
		assertEquals("2 0 9 1", channel(0));
		// drift against the curve: the skid loop runs on channel 2 until nothing renews it
		int drifted = 0;
		for (int i = 0; i < 1200 && (drifted == 0 || ints("playState")[2] != 0); i++) {
			boolean left = drifted == 0 && GameEngine.segmentCurve[GameEngine.playerRacer.frameIndex2] > 0;
			race.press(left ? GameEngine.keyDriftLeft : 0);
			race.release(left ? 0 : GameEngine.keyDriftLeft);
			frame();
			if (drifted == 0 && ints("playState")[2] == 2) {
				drifted = i;
				assertEquals("2 " + Sounds.skid + " 5 0", channel(2));
				// the drift start on channel 1 and the next sound there leave the loop playing
				assertEquals(16, ints("playingSlot")[1]);
				GameEngine.playSound(17, false, false);
				tick(1);
				assertTrue(SoundPlayer.isPlaying(2));
			}
		}
		assertTrue(drifted > 0);
		assertEquals(0, GameEngine.playerRacer.braking);
		assertEquals("0 -1", channel(2).substring(0, 4));
		// sound off: every channel stops at once and nothing starts again
		GameEngine.soundDisabled = true;
		SoundPlayer.resetAll();
		for (int i = 0; i < 40; i++) {
			assertEquals(0, ints("playState")[0] + ints("playState")[1] + ints("playState")[2]);
			frame();
		}
	}

	@Test
	void queueKeepsTheNewestRequestAndPriorityDecides() throws Exception {
		Fake a = new Fake(20), b = new Fake(21), loop = new Fake(22);
		// two plays queued in one tick: the newer one replaces the older one of equal rank
		SoundPlayer.scheduleSound(1, 20, 1, 0, 5);
		GameEngine.playSound(21, false, false);
		tick(1);
		assertEquals(0, a.starts);
		assertEquals("2 21 5 1", channel(1));
		// a more important (lower) priority queued earlier is kept, starts, and is not displaced
		SoundPlayer.scheduleSound(1, 20, 1, 0, 3);
		GameEngine.playSound(21, false, false);
		tick(1);
		assertEquals("2 20 3 1", channel(1));
		GameEngine.playSound(21, false, false);
		tick(1);
		assertEquals(1, b.starts);
		assertEquals("2 20 3 1", channel(1));
		// the same slot again keeps its player
		SoundPlayer.scheduleSound(1, 20, 1, 0, 3);
		tick(1);
		assertEquals(1, a.starts);
		// once it finished on its own, the next request may take the channel
		a.state = 300;
		GameEngine.playSound(21, false, false);
		tick(1);
		assertEquals("2 21 5 1", channel(1));
		assertEquals(2, b.starts);
		// loop count 0 loops forever
		GameEngine.playLoop(22);
		tick(1);
		assertEquals(-1, loop.loops);
		assertEquals(1, b.loops);
		// a reset clears the ramps at once and stops through the queue
		SoundPlayer.fadeOut(0, 0);
		SoundPlayer.resetChannel(0);
		assertEquals(0, ints("volumeRamp")[0]);
		SoundPlayer.resetChannel(2);
		assertEquals(2, ints("playState")[2]);
		tick(1);
		assertEquals("0 -1", channel(2).substring(0, 4));
		assertEquals(300, loop.state);
	}

	@Test
	void missingSoundsAreSkipped() throws Exception {
		SoundPlayer.init(0);
		stopWorker();
		SoundPlayer.loadSound("/sounds/none.mid", 5, false);
		SoundPlayer.loadSound("/sounds/6.mid", 6, false);
		assertNull(((Player[]) get("loadedPlayers"))[5]);
		GameEngine.playSound(5, false, false);
		GameEngine.playLoop(-1);
		tick(1);
		assertEquals("0 -1 0 0", channel(1));
		assertEquals(0, ints("queueSize")[2]);
		GameEngine.playSound(6, false, false);
		tick(1);
		assertTrue(SoundPlayer.isPlaying(1));
	}

	@Test
	void rampsStepEachTickAndEnd() throws Exception {
		Fake engine = new Fake(0);
		GameEngine.playEffect(0);
		tick(1);
		assertEquals(100, engine.level);
		// fadeOut fades channel 0 whatever its argument: 10 per second is under one step per
		// tick, so 1 per tick; at silence the channel is reset
		SoundPlayer.fadeOut(2, 0);
		tick(1);
		assertEquals(99, engine.level);
		tick(99);
		assertEquals(0, engine.level);
		assertEquals("0 2", ints("volumeRamp")[0] + " " + ints("playState")[0]);
		tick(1);
		assertEquals("0 -1", channel(0).substring(0, 4));

		GameEngine.playEffect(0);
		tick(1);
		// no SoundPlayer method sets a ramp's target or rate, so they are written here:
		// tempo to 123000 at 50000 per second (1000 per tick), then held
		int[] tempo = ints("tempoRamp");
		tempo[0] = 2;
		tempo[1] = 123000;
		tempo[2] = 50000;
		tick(2);
		assertEquals("122000 2", engine.tempo + " " + tempo[0]);
		tick(1);
		assertEquals("123000 1", engine.tempo + " " + tempo[0]);
		engine.tempo = 90000;
		tick(1);
		assertEquals(123000, engine.tempo);
		// controller 3 (volume of MIDI channel 3) from 127 to 40 at 2000 per second, then held
		int[] events = ints("controllerEvents");
		events[27] = 2;
		events[28] = 40;
		events[29] = 2000;
		ints("controllerMask")[0] = 1 << 3;
		engine.midi = "";
		tick(3);
		assertEquals("b3 7 87;b3 7 47;b3 7 40;", engine.midi);
		assertEquals("1 0", events[27] + " " + ints("controllerMask")[0]);
		// controller 4 swings: type 6 toward the target, type 7 toward 0, phases by countdown
		events[36] = 6;
		events[37] = 100;
		events[38] = 5000;
		events[39] = 0;
		events[42] = events[43] = 60;
		events[44] = 20;
		ints("controllerMask")[0] = 1 << 4;
		tick(1);
		assertEquals("7 100 60", events[36] + " " + events[39] + " " + events[44]);
		tick(1);
		assertEquals("7 0 40", events[36] + " " + events[39] + " " + events[44]);
	}

	@Test
	void rampsEndWithoutTheControlsMicroEmulatorLacks() throws Exception {
		GameEngine.playEffect(0);
		tick(1);
		assertTrue(SoundPlayer.isPlaying(0));
		// the tempo ramp reads -1 (no TempoControl) and ends in the hold mode
		Method setTempoRamp = SoundPlayer.class.getDeclaredMethod("setTempoRamp", int.class, int.class, int.class, int.class);
		setTempoRamp.setAccessible(true);
		setTempoRamp.invoke(null, 2, 0, 0, 0);
		// a controller ramp goes on from the stored value (no MIDIControl)
		int[] events = ints("controllerEvents");
		events[27] = 2;
		events[28] = 40;
		events[29] = 2000;
		ints("controllerMask")[0] = 1 << 3;
		tick(1);
		assertEquals(1, ints("tempoRamp")[0]);
		assertEquals(87, events[30]);
		tick(2);
		assertEquals("1 40", events[27] + " " + events[30]);
		// the fade reads level 0 from MicroEmulator's volume stub: silence at once, then reset
		SoundPlayer.fadeOut(0, 0);
		tick(1);
		assertEquals(0, ints("volumeRamp")[0]);
		tick(1);
		assertEquals("0 -1", channel(0).substring(0, 4));
	}
}
