import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drawing: each racer, its effects at the bone points of its body cell, the sheet caching and the
 * text, checked by the colour of the placeholder boxes in the painted frame.
 */
class DrawingTest {
	private static final int BODY = 0xFFE02020; // sheet 40, the player's car
	private static final int EFFECTS = 0xFF6DF293; // sheet 1: effect marker, crash and burn frames
	private static final int FLAMES = 0xFFF2E16D; // sheet 3
	private static final int SMOKE = 0xFFF26DB5; // sheet 5
	private static final int HUB = 0xFF8EF26D; // sheet 6
	private static final int SHADOW = 0xFF726DF2; // sheet 7
	private static final int LABEL = 0xFFF2736D; // sheet 55
	private static final int BEAM = 0xFF505050;
	private static final int OVERLAY = 0xFFF2846D; // sheet 76
	private static final int WHITE = 0xFFFFFFFF;
	private static final int ROAD = 0xFF606060;

	private RaceRun run;

	@BeforeAll
	static void device() {
		MicroEmu.init();
	}

	/** The pixel dx, dy from the racer's draw point on the (shaken) screen. */
	private int at(Racer r, int dx, int dy) {
		// The frame is drawn offset by the shake, so the same offset is added here.
		return run.pixel(r.screenX + GameEngine.shakeX + dx, r.screenY + GameEngine.shakeY + dy);
	}

	/** Only the given racers stay in the race. */
	private static void only(Racer... keep) {
		for (int i = 0; i < GameEngine.drawList.length; i++) {
			Racer r = GameEngine.drawList[i];
			// keep must hold one or two racers; an empty call throws, and a third is ignored.
			r.enabled = r == keep[0] || keep.length > 1 && r == keep[1];
		}
	}

	private static int scalePercent(Racer r) throws Exception {
		// scalePercent is private, so it is read by reflection.
		Field f = Racer.class.getDeclaredField("scalePercent");
		f.setAccessible(true);
		return f.getInt(r);
	}

	@Test
	void racersAreDrawnFromTheirSheetsScaledByDistance() throws Exception {
		// no view left from another race: the grid is in view during the countdown
		java.util.Arrays.fill(GameEngine.viewDepth, 0);
		run = new RaceRun(0);
		Racer p = GameEngine.playerRacer;
		run.frames(1);
		assertEquals(BODY, at(p, -10, -12));
		run.started();
		// Racers are indexed by rank, so rank - 1 is the one just ahead. The player must not lead.
		Racer o = GameEngine.racers[p.rank - 1];
		only(p, o);
		run.frames(1);
		// the body cell, the wheel hub over its foot
		assertEquals(BODY, at(p, -10, -12));
		assertEquals(HUB, at(p, 0, -2));
		// the opponent ahead: its box scaled by its distance, its place label 23 pixels above it
		int percent = scalePercent(o);
		assertTrue(percent < 100);
		// Half of the 28-pixel body box scaled, e.g. 50 % gives 7. Checks run 2 px inside each
		// edge and 3 px outside.
		int half = 14 * percent / 100;
		int colour = o.sprite.palettes[0][0];
		assertEquals(colour, at(o, -half + 2, -2));
		assertEquals(colour, at(o, half - 2, -2));
		assertNotEquals(colour, at(o, -half - 3, -2));
		assertEquals(LABEL, at(o, -5, -16 * percent / 100 - 27));
		// lifted off the road, the shadow stays on the ground under the car
		int ground = p.screenY;
		// Enough lift to raise the car more than 20 px.
		p.airHeight = 400;
		run.frames(1);
		assertTrue(p.screenY < ground - 20);
		assertEquals(SHADOW, run.pixel(p.screenX, ground - 2));
	}

	@Test
	void aScaledCellIsDrawnWhereTheShakenScreenPutsIt() {
		run = new RaceRun(0);
		Graphics g = run.screen.getGraphics();
		// Stands in for the shake offset.
		g.translate(3, 0);
		GameEngine.screenGraphics = g;
		// half of the 28x16 body box, standing on x 0 of the shaken screen, partly left of the image
		GameEngine.spriteSheets[40].drawCellScaled(g, 4, 0, 100, 0, 50);
		assertEquals(BODY, run.pixel(0, 96));
		assertEquals(BODY, run.pixel(9, 96));
		assertNotEquals(BODY, run.pixel(11, 96));
	}

	@Test
	void effectsAreDrawnAtTheBonePoints() {
		run = new RaceRun(0).started();
		Racer p = GameEngine.playerRacer;
		// the start (the lane ahead taken): tyre smoke at bone 0, exhaust puffs rising from bone
		// 10, the beam below it
		Racer.smokeFrame = 0;
		run.frames(1);
		assertEquals(SMOKE, at(p, -14, -20));
		assertEquals(BEAM, at(p, 8, 18));
		boolean puffs = false;
		for (int y = -30; y < 0; y++) {
			for (int x = 2; x < 14; x++) {
				puffs |= at(p, x, y) == SMOKE;
			}
		}
		assertTrue(puffs);
		only(p);
		// boost stage 3, then stage 4 on a second tap: flames at bone 8 in the bank of the stage
		run.press(GameEngine.keyBoost);
		run.frames(1);
		run.release(GameEngine.keyBoost);
		assertEquals(3, p.state);
		assertEquals(FLAMES, at(p, -8, -5));
		assertEquals(0, GameEngine.spriteSheets[3].getCurrentBank());
		// Refilled so the second tap can reach stage 4.
		GameEngine.nitroGauge = GameEngine.nitroMax;
		run.press(GameEngine.keyBoost);
		run.frames(1);
		run.release(GameEngine.keyBoost);
		assertEquals(4, p.state);
		assertEquals(FLAMES, at(p, -8, -5));
		assertEquals(1, GameEngine.spriteSheets[3].getCurrentBank());
		// a side push from an opponent (switched off, ranked after the player) starts the effect
		// marker over the hub until it runs out
		Racer o = GameEngine.racers[p.rank + 1];
		only(p, o);
		o.segmentIndex = p.segmentIndex;
		o.segmentPos = p.segmentPos;
		o.prevSegmentPos = p.prevSegmentPos;
		o.currentLap = p.currentLap;
		o.lateralOffset = o.prevLateralOffset = p.lateralOffset + 100;
		o.speed = p.speed;
		run.frames(1);
		// Switched off after one frame of contact, so the marker comes from that single push.
		o.enabled = false;
		run.frames(1);
		assertEquals(EFFECTS, at(p, 0, -2));
		run.frames(12);
		assertEquals(HUB, at(p, 0, -2));
	}

	@Test
	void aCrashShowsItsFramesMirroredWhenTheCarFallsRight() {
		run = new RaceRun(0).started();
		Racer p = GameEngine.playerRacer;
		Racer h = GameEngine.harrowRacer;
		only(p);
		run.frames(5);
		// the harrow on the player, who drives right of the centre
		Racer.addHarrow();
		p.lateralOffset = 200;
		h.segmentIndex = p.segmentIndex;
		h.segmentPos = p.segmentPos;
		h.currentLap = p.currentLap;
		h.lateralOffset = p.lateralOffset;
		run.frames(1);
		assertTrue(p.crashed);
		// first third: the car's crash cell under the burn frames, the bones mirrored
		Racer.smokeFrame = 0;
		run.frames(1);
		assertEquals(BODY, at(p, -10, -12));
		assertEquals(EFFECTS, at(p, 0, -2));
		assertEquals(SMOKE, at(p, 14, -20));
		assertNotEquals(SMOKE, at(p, -14, -20));
		// second third: the crash cell of the effects sheet alone
		run.frames(14);
		assertEquals(EFFECTS, at(p, 0, -2));
		assertNotEquals(BODY, at(p, -10, -12));
		// last third: the car again
		run.frames(14);
		assertEquals(BODY, at(p, -10, -12));
	}

	@Test
	void sheetsAreCachedForTheRaceAndReleasedAtTeardown() throws Exception {
		run = new RaceRun(0).started();
		Racer p = GameEngine.playerRacer;
		SpriteSheet body = p.sprite;
		// no one shares the player's sheet: only its bank of ready cells stays, drawn in its bank
		assertNull(body.palettes);
		assertTrue(body.hasAnyBank(4, p.bodyPalette));
		run.frames(1);
		assertEquals(BODY, at(p, -10, -12));
		// each opponent's sheet keeps its straight-ahead cell packed
		assertNotNull(GameEngine.racers[0].sprite.packedCells[4]);
		// shared with an opponent, the sheet keeps its tile data
		GameEngine.racers[0].typeIndex = p.typeIndex;
		// Reloaded with its tile data, now that an opponent uses the same type.
		GameEngine.spriteSheets[40] = GameEngine.loadSpriteSheet(40, 0, false, false);
		Racer.refreshSprites();
		assertNotNull(GameEngine.spriteSheets[40].palettes);
		// teardown: every racer drops its sheets and extents, linkSprite loads them again
		GameMidlet midlet = new GameMidlet();
		midlet.startApp();
		// The sleeps let the frame thread run, then stop, before teardown.
		Thread.sleep(200);
		midlet.pauseApp();
		Thread.sleep(200);
		midlet.destroyApp(true);
		// Re-read, since teardown may replace the racer.
		p = GameEngine.playerRacer;
		assertNull(GameEngine.spriteSheets[40]);
		assertNull(GameEngine.spriteSheets[48]);
		assertNull(p.extents);
		p.linkSprite();
		assertNotNull(GameEngine.spriteSheets[40]);
	}

	@Test
	void messagesAndNumbersAreDrawnWithTheFont() {
		run = new RaceRun(0).started();
		GameEngine.showText(1134);
		GameEngine.showBonus(1, 12345);
		run.frames(1);
		// "EXTRA TIME" centred on the screen at the message's y, "+12,345" under it
		int[] message = inked(GameEngine.messageY, GameEngine.messageY + 14);
		assertTrue(message[2] > 100);
		// + binds before >>, so this is the text's midpoint, within 2 px of 120.
		assertEquals(120, message[0] + message[1] >> 1, 2);
		assertTrue(inked(GameEngine.messageY + 16, GameEngine.messageY + 30)[2] > 20);
		run.frames(36);
		assertEquals(0, inked(GameEngine.messageY, GameEngine.messageY + 30)[2]);
	}

	@Test
	void theResultsOfADriftRaceShowTheDriftTime() {
		run = new RaceRun(4).started();
		Racer p = GameEngine.playerRacer;
		// drift on the long left bend
		p.initialize(1, 52, 0, 0, 0);
		p.speed = 200000;
		run.press(GameEngine.keyDriftLeft);
		run.frames(30);
		run.release(GameEngine.keyDriftLeft);
		long t = GameEngine.driftTime;
		assertTrue(t > 0);
		GameEngine.finishRace();
		run.frames(1);
		int[] shown = inked(198, 212);
		// the same line drawn alone
		Graphics g = run.screen.getGraphics();
		// Blanks the screen so that only this line is counted as ink.
		g.fillRect(0, 0, 240, 320);
		// driftTime in ms, truncated: 12345 shows as "DRIFT 12.3S".
		GameEngine.font.drawText(g, "DRIFT " + t / 1000 + "." + t / 100 % 10 + "S", 120, 198, Graphics.HCENTER | Graphics.TOP);
		assertArrayEquals(inked(198, 212), shown);
	}

	@Test
	void theRoadIsDrawnUnderTheRacersInABendAndTurnsWithTheCamera() {
		run = new RaceRun(0).started();
		Racer p = GameEngine.playerRacer;
		Racer o = GameEngine.racers[0];
		only(p, o);
		// in the long left bend, an opponent far ahead left of the screen's centre: road on both
		// sides of it
		p.initialize(1, 60, 0, 0, 0);
		p.speed = 150000;
		run.frames(20);
		o.initialize(1, p.segmentIndex + 14, 0, -512, 0);
		// Painted without a frame step, so the racers stay where they were placed.
		run.engine.paint(run.screen.getGraphics());
		assertTrue(o.screenX < 100);
		assertEquals(ROAD, at(o, -6, -2));
		assertEquals(ROAD, at(o, 6, -2));
		// on the straight, the camera turned right: the road ahead swings left about the player
		p.initialize(1, 10, 0, 0, 0);
		run.frames(1);
		GameEngine.cameraAngle = 128;
		// Recomputes the road view for the new camera angle.
		GameEngine.updateSegment(p.segmentIndex);
		run.engine.paint(run.screen.getGraphics());
		assertEquals(120, p.screenX);
		assertEquals(ROAD, run.pixel(60, 150));
		assertNotEquals(ROAD, run.pixel(120, 150));
	}

	/** First and last x and the count of white pixels in the rows top..bottom-1. */
	private int[] inked(int top, int bottom) {
		// With no white pixel, the result stays {240, 0, 0}.
		int[] r = { 240, 0, 0 };
		for (int y = top; y < bottom; y++) {
			for (int x = 0; x < 240; x++) {
				if (run.pixel(x, y) == WHITE) {
					r[0] = Math.min(r[0], x);
					r[1] = Math.max(r[1], x);
					r[2]++;
				}
			}
		}
		return r;
	}

	@Test
	void theBeamsOfBones12And13AndTheOverlayOfBone19AreDrawn() {
		run = new RaceRun(0).started();
		Racer p = GameEngine.playerRacer;
		only(p);
		run.frames(1);
		// the beams below bones 12 (-10, -1) and 13 (10, -1), beside the one of bone 10
		assertEquals(BEAM, at(p, -10, 18));
		assertEquals(BEAM, at(p, 14, 18));
		// steered hard, the overlay cell of sheet 76 at bone 19 (0, -16)
		run.press(GameEngine.keyLeft);
		run.frames(6);
		assertEquals(OVERLAY, at(p, 0, -20));
	}
}
