import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The shipped sheets load through the engine and draw their cells and animation frames. */
class SpriteSheetTest {
	private static final int WHITE = 0xFFFFFFFF;

	@BeforeAll
	static void load() {
		MicroEmu.init();
		GameEngine.loadSprites();
	}

	private static int pixel(Image image, int x, int y) {
		int[] argb = new int[1];
		image.getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0];
	}

	@Test
	void drawsCellsAndAnimationFrames() {
		Image image = Image.createImage(240, 320);
		GameEngine.screenGraphics = image.getGraphics();
		SpriteSheet body = GameEngine.spriteSheets[40];
		// a body cell is a 28x16 red box standing on the draw point
		body.drawCell(GameEngine.screenGraphics, 3, 100, 100, 0, 0, 0);
		assertEquals(0xFFE02020, pixel(image, 100, 92));
		assertEquals(WHITE, pixel(image, 100, 101));
		assertEquals(WHITE, pixel(image, 115, 92));
		// an animation frame draws its cell at the frame's point
		body.paintTransformed(GameEngine.screenGraphics, 2, 5, 50, 200, 0, 0, 0);
		assertEquals(0xFFE02020, pixel(image, 50, 195));
	}
}
