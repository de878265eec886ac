import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The start: the MIDlet shows the engine, whose frame thread runs the race. */
class GameStartTest {
	@Test
	void midletStartsARaceThatAdvances() throws Exception {
		MicroEmu.init();
		System.setProperty("game.mode", "0");
		GameMidlet midlet = new GameMidlet();
		midlet.startApp();
		assertEquals(6, GameEngine.racers.length);
		assertEquals(0, GameEngine.playerRacer.mode2);
		long until = System.currentTimeMillis() + 8000;
		while (GameEngine.countdownTime > 0 && System.currentTimeMillis() < until) {
			Thread.sleep(50);
		}
		int frame = GameEngine.frameCounter;
		int progress = GameEngine.progressOf(GameEngine.playerRacer);
		Thread.sleep(1500);
		midlet.pauseApp();
		assertTrue(GameEngine.frameCounter > frame + 10);
		assertTrue(GameEngine.progressOf(GameEngine.playerRacer) > progress);
		midlet.destroyApp(true);
	}
}
