import javax.microedition.lcdui.Image;

/**
 * The real game (MIDlet, engine, race set-up) started headless; frames run by hand, 50 ms each,
 * with the keys pressed as key ids (GameEngine.keyLeft ...), and each frame painted off-screen.
 */
final class RaceRun {
	/** 50 ms in the racers' 12-bit seconds. */
	static final int FRAME = (50 << 12) / 1000;
	/**
	 * Static: one GameMidlet serves every race of the test run.
	 */
	private static GameMidlet midlet;

	final GameEngine engine;
	final Image screen;

	RaceRun(int mode) {
		MicroEmu.init();
		screen = Image.createImage(240, 320);
		if (midlet == null) {
			midlet = new GameMidlet();
		}
		// Set before the engine is built, since the constructor runs the race set-up.
		System.setProperty("game.mode", String.valueOf(mode));
		engine = new GameEngine(midlet);
	}

	/** Runs the start countdown out; the racers may move from the next frame on. */
	RaceRun started() {
		while (GameEngine.countdownTime > 0) {
			frames(1);
		}
		return this;
	}

	void press(int keys) {
		GameEngine.keyDown(keys);
	}

	void release(int keys) {
		GameEngine.keyUp(keys);
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			GameEngine.readKeys();
			// A fixed 50 ms, so frames do not depend on the wall clock.
			GameEngine.frameTime = 50;
			GameEngine.update(FRAME);
			engine.paint(screen.getGraphics());
		}
	}

	int pixel(int x, int y) {
		int[] argb = new int[1];
		screen.getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0];
	}
}
