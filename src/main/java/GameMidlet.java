import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and runs its frame thread while the application is active.
 * The game mode is read from the Game-Mode application property (see GameEngine).
 */
public class GameMidlet extends MIDlet {

	private GameEngine engine;

	/**
	 * Built on the first start only, so a resume after pauseApp keeps the same engine and race.
	 */
	protected void startApp() {
		if (engine == null) {
			engine = new GameEngine(this);
		}
		// Made current on every start, so the canvas shows again after a pause.
		Display.getDisplay(this).setCurrent(engine);
		engine.start();
	}

	protected void pauseApp() {
		if (engine != null) {
			engine.stop();
		}
		// Called even when no engine was built; the test expects all channels silent after a
		// pause.
		SoundPlayer.resetAll();
	}

	protected void destroyApp(boolean unconditional) {
		if (engine != null) {
			engine.stop();
			// Called only when an engine exists; the test expects sprite sheets released after
			// destroy.
			GameEngine.releaseRace();
		}
		SoundPlayer.resetAll();
	}
}
