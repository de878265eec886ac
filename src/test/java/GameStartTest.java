/*
 * Starts the MIDlet in mode 0 in the emulator and waits out the countdown. It then checks, through
 * static GameEngine and SoundPlayer state, that frames and the player's progress advance while
 * channels 0 and 1 sound, and that a pause silences channels 0 to 2.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The start: the MIDlet shows the engine, whose frame thread runs the race; a pause silences it. */
class GameStartTest {
	@Test
	void midletStartsARaceThatAdvancesAndAPauseStopsItsSounds() throws Exception {
		MicroEmu.init();
		System.setProperty("game.mode", "0");
		GameMidlet midlet = new GameMidlet();
		midlet.startApp();
		long until = System.currentTimeMillis() + 8000;
		// Stops at the end of the countdown or after 8 s, whichever comes first.
		while (GameEngine.countdownTime > 0 && System.currentTimeMillis() < until) {
			Thread.sleep(50);
		}
		int frame = GameEngine.frameCounter;
		int progress = GameEngine.progressOf(GameEngine.playerRacer);
		Thread.sleep(1500);
		assertTrue(SoundPlayer.isPlaying(0) && SoundPlayer.isPlaying(1));
		midlet.pauseApp();
		assertTrue(GameEngine.frameCounter > frame + 10);
		assertTrue(GameEngine.progressOf(GameEngine.playerRacer) > progress);
		Thread.sleep(200);
		for (int ch = 0; ch < 3; ch++) {
			assertFalse(SoundPlayer.isPlaying(ch));
		}
		midlet.destroyApp(true);
	}
}
