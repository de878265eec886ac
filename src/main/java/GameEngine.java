import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game: a full-screen 240x320 canvas whose thread runs the race. Almost everything is static
 * and shared with Racer, SpriteSheet and SoundPlayer. The set-up builds the player, the opponents,
 * a traffic pool, the chaser, the harrow and the camera racer; each frame reads the keys, ticks
 * the racers, keeps racers[] in race order, then draws a plain sky and road, the racers far to
 * near, the camera racer and the HUD. The game mode comes from the app property Game-Mode or the
 * system property game.mode (0, the plain race, if neither is set).
 */
final class GameEngine extends Canvas implements Runnable {

	/** Target frame length, ms. */
	private static final int FRAME_MS = 50;
	/** Sheets of the wheel hubs, the shadows and the camera racer. */
	private static final int HUB_SHEET = 6;
	private static final int SHADOW_SHEET = 7;
	private static final int CAMERA_SHEET = 9;
	/** Gap between two grid places, in Racer.distanceTo units. */
	private static final int GRID_GAP = 600;

	/** The pool of traffic cars (kind 2). */
	static Racer[] traffic;
	/** Every drawable racer, sorted far to near before drawing. */
	static Racer[] drawList = new Racer[0];

	private volatile boolean running;
	private Thread thread;

	GameEngine(MIDlet midlet) {
		// Full-screen mode is set first so that getWidth and getHeight report the whole screen.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		gameMode = readGameMode(midlet);
		// setUpRace reads gameMode, so the mode has to be read before it.
		setUpRace();
	}

	/** Builds the race for gameMode: flags, racers, sprites, sounds and the start countdown. */
	static void setUpRace() {
		// The Racer sprite fields below are taken from spriteSheets, so the sheets must be loaded
		// first.
		loadSounds();
		loadSprites();
		Racer.hubSprite = spriteSheets[HUB_SHEET];
		Racer.shadowSprite = spriteSheets[SHADOW_SHEET];
		Racer.cameraSprite = spriteSheets[CAMERA_SHEET];
		Racer.effectSprite = spriteSheets[1];
		// Opponents pace against the player's limits unscaled.
		Racer.speedRefPercent = 100;

		// All race state is static and carries over between races unless it is reset here.
		raceEnded = raceFinished = autoDrive = frozen = false;
		eventsLocked = demoMode = catchUp = specialMode = false;
		trafficEnabled = true;
		trailingEnabled = false;
		brakeEnabled = true;
		driftEnabled = true;
		easyControls = false;
		boostUnlocked = true;
		lapBonusActive = hornActive = false;
		screenMode = 0;
		cameraMode = 0;
		currentStage = 0;
		sceneId = 0;
		mapType = 0;
		stageCounter = 0;
		// nitroMax is 100 << 12 = 409600, so the race starts with the gauge half full at 204800.
		timeBase = nitroMax;
		nitroGauge = nitroMax >> 1;
		message = "";
		driftDisplayTimer = 0;
		cameraAngle = cameraLean = cameraOffset = trackOffset = 0;
		shakeTime = 0;
		// 0.4 s per segment of the race
		timeLeft = totalLaps * trackLength * 400;
		spawnTimer = Limits.spawnInterval;
		frameCounter = 0;

		// Index 0 is the player until the first sortRacers. Opponents cycle through the eight type
		// rows as i % 8.
		int count = racerCountFor(gameMode);
		racers = new Racer[count];
		playerRacer = buildRacer(0, 0);
		racers[0] = playerRacer;
		for (int i = 1; i < count; i++) {
			racers[i] = buildRacer(1, i % spriteIndexTable.length);
		}
		// Only opponents get a car from spawnRacer, because buildRacer skips applyMoveSet for kind
		// 1. Every racer already exists when this pass runs.
		for (int i = 1; i < count; i++) {
			racers[i].spawnRacer(i);
			racers[i].scaleStageSpeeds(setting(1));
			racers[i].setMode(1);
		}
		playerRacer.setMode(0);
		// modes 1, 3, 4 and 8 start rolling: the player coasts to the line hands-off (state 1)
		boolean rolling = gameMode == 1 || gameMode == 3 || gameMode == 4 || gameMode == 8;
		// Grid: two columns behind the start line, the player last; a rolling player in the outer
		// lane of its column, clear of the cars in the middle lanes.
		for (int i = 0; i < count; i++) {
			// place is i - 1 mod count. Opponent i gets place i - 1 and the player gets the last
			// place. With 6 racers the player is place 5, 600 * 6 = 3600 units behind the line.
			int place = (i + count - 1) % count;
			// -laneWidth >> 1 parses as (-laneWidth) >> 1 = -512. Even places sit left of the
			// centre and odd places right.
			int lateral = (place & 1) == 0 ? -laneWidth >> 1 : laneWidth >> 1;
			if (i == 0 && rolling) {
				// Tripled to ±1536, which is the centre of lane 0 or lane 3.
				lateral *= 3;
			}
			racers[i].initialize(1, 0, 0, lateral, -GRID_GAP * (place + 1));
			racers[i].rank = place;
		}
		// The pool is fixed at four cars, all switched off. Its size also fixes the length of
		// drawList.
		traffic = new Racer[4];
		for (int i = 0; i < traffic.length; i++) {
			traffic[i] = buildRacer(2, 0);
			traffic[i].initialize(1, 0, 0, 0, 0);
			traffic[i].enabled = false;
		}
		sidekick = buildRacer(3, 0);
		sidekick.initialize(1, 0, 0, 0, 0);
		sidekick.enabled = false;
		harrowRacer = buildRacer(4, 0);
		harrowRacer.initialize(1, 0, 0, 0, 0);
		harrowRacer.enabled = false;
		// The camera racer, guard and rival stay out of drawList. The camera racer is drawn on its
		// own in paint.
		cameraRacer = new Racer(6);
		guard = new Racer();
		rival = new Racer();
		trailingRacer = null;

		// The layout is racers, then traffic, then sidekick and harrow. sortRacers reorders it
		// every frame, so these slots do not hold later.
		drawList = new Racer[count + traffic.length + 2];
		System.arraycopy(racers, 0, drawList, 0, count);
		System.arraycopy(traffic, 0, drawList, count, traffic.length);
		drawList[count + traffic.length] = sidekick;
		drawList[count + traffic.length + 1] = harrowRacer;
		// Set after initialize and setMode: a rolling player starts in state 1 at gear 1's speed.
		if (rolling) {
			playerRacer.state = 1;
			playerRacer.speed = playerRacer.gearSpeeds[1];
		}
		// the spawn effect grows at the player placed on the road
		Racer.spawnAnimTimer = Limits.spawnLength;
		// Sorted now because update neither ticks nor sorts during the countdown. This makes
		// positionRank and the draw order right for those frames.
		sortRacers();
		// the view of the grid, drawn during the countdown
		updateSegment(playerRacer.segmentIndex);

		Racer.refreshSprites();
		Racer.resetPuffs();
		Racer.resetMarker();
		startMeter = StartGauge.lower;
		// The HUD shows countdownTime / 1000 + 1, so it counts 3, 2, 1.
		countdownTime = 3000;
	}

	/** A racer of the given kind and type with its sprite, bone points and car. */
	private static Racer buildRacer(int kind, int typeIndex) {
		Racer r = new Racer(kind);
		r.typeIndex = typeIndex;
		r.linkSprite();
		for (int i = 0; i < 12; i++) {
			r.loadAttachPoints(r.sprite, i);
		}
		// Opponents get theirs from spawnRacer.
		if (kind != 1) {
			// Column 7 is the move set. Only the player (kind 0) passes ai = false.
			applyMoveSet(kind != 0, spriteIndexTable[typeIndex][7], r);
		}
		return r;
	}

	/** Teardown: every racer drops its sheets (linkSprite loads them again) and its cached extents. */
	static void releaseRace() {
		// Walks drawList, so the camera racer, guard and rival are not released here.
		for (int i = 0; i < drawList.length; i++) {
			drawList[i].releaseSprites();
			drawList[i].clearCache();
		}
	}

	/** One frame of the race; delta is the frame length in Q12 seconds. */
	static void update(int delta) {
		frameCounter++;
		// In state 34 the stopped player's tick would renew stateTimer every frame: the racers rest.
		if (countdownTime == 0 && screenMode != 34) {
			for (int i = 0; i < racers.length; i++) {
				racers[i].tick(delta);
			}
			for (int i = 0; i < traffic.length; i++) {
				traffic[i].tick(delta);
			}
			sidekick.tick(delta);
			// runEvents comes after every tick, so events raised during the ticks act this frame.
			// sortRacers comes last, so ranks reflect the moves.
			cameraRacer.update(delta);
			harrowRacer.updateHarrow(delta);
			runEvents();
			sortRacers();
		}
		// updateRace also runs while the racers rest, so the countdown, the clock and stateTimer
		// keep counting.
		updateRace(delta);
		updateShake(delta);
	}

	/**
	 * Keeps racers[] in race order (leader first, switched-off racers last) with rank = index and
	 * positionRank the player's place (until the race ends); drawList goes far to near.
	 */
	static void sortRacers() {
		// Insertion sort is stable, so tied racers keep their order. r moves ahead of racers[j]
		// when r is enabled and racers[j] is not, or when both are alike and r is ahead
		// (distanceTo > 0).
		for (int i = 1; i < racers.length; i++) {
			Racer r = racers[i];
			int j = i - 1;
			while (j >= 0 && (r.enabled && !racers[j].enabled || r.enabled == racers[j].enabled && r.distanceTo(racers[j]) > 0)) {
				racers[j + 1] = racers[j];
				j--;
			}
			racers[j + 1] = r;
		}
		for (int i = 0; i < racers.length; i++) {
			racers[i].rank = i;
		}
		// the place is kept from the end of the race on, while the others drive past
		if (!raceEnded) {
			positionRank = playerRacer.rank + 1;
		}
		// Sorted by distance to the player, largest first. Cars ahead come first, and cars behind
		// (negative distance) sort last.
		for (int i = 1; i < drawList.length; i++) {
			Racer r = drawList[i];
			int far = r.distanceTo(playerRacer);
			int j = i - 1;
			while (j >= 0 && drawList[j].distanceTo(playerRacer) < far) {
				drawList[j + 1] = drawList[j];
				j--;
			}
			drawList[j + 1] = r;
		}
	}

	protected void paint(Graphics g) {
		screenGraphics = g;
		// The shake moves the road, the racers and the effects. The HUD is drawn after the
		// translation is undone, so it stays still.
		g.translate(shakeX, shakeY);
		drawBackground(g);
		for (int i = 0; i < drawList.length; i++) {
			Racer r = drawList[i];
			if (r.enabled) {
				// Racers beyond the 32 view rows get -1 and are skipped before projecting.
				int lane = viewLane(r);
				if (lane >= 0 && r.projectToScreen(lane)) {
					r.draw();
				}
			}
		}
		if (cameraRacer.enabled) {
			cameraRacer.render();
		}
		drawEffects();
		g.translate(-shakeX, -shakeY);
		drawHud(g);
	}

	/** Row of the projection tables for the racer's segment; -1 when out of view. */
	private static int viewLane(Racer r) {
		// Example with trackLength 800: camera at segment 795 and racer at segment 3 give 3 - 795
		// + 800 = 8.
		int lane = r.segmentIndex - segmentBase[0];
		if (lane < 0) {
			lane += trackLength;
		}
		// viewDepth has 32 rows, so racers 32 or more segments past the camera's segment are not
		// drawn.
		return lane < viewDepth.length ? lane : -1;
	}

	// verge colour by the surface class beside the road (terrainEffect): grass, sand, hard
	private static final int[] VERGE_COLORS = { 0x3c8c3c, 0xc8b070, 0x404040 };
	// y, then x of the outer left verge, left road edge, right road edge and outer right verge, at
	// the near and the far end of a view row
	private static int[] nearEdge = new int[5];
	private static int[] farEdge = new int[5];

	/**
	 * Sky above the horizon, grass below, then the road and its verges row by row far to near,
	 * projected like Racer.projectToScreen places the racers: grass across the screen, the road over
	 * the lanes the racers keep to (closed lanes cut off), a verge of shoulderWidth beside each edge.
	 */
	private static void drawBackground(Graphics g) {
		// the clip is the screen, whatever the shake offset
		g.setClip(-shakeX, -shakeY, screenWidth, screenHeight);
		// The fills overshoot by 32 pixels on each side, so a shake offset up to 32 pixels
		// uncovers no edge.
		g.setColor(0x5c94fc);
		g.fillRect(-32, -32, screenWidth + 64, horizonY + 32);
		g.setColor(0x3c8c3c);
		g.fillRect(-32, horizonY, screenWidth + 64, screenHeight - horizonY + 32);
		// Rows are drawn far to near, so nearer rows and a near rise paint over farther ones.
		for (int k = viewDepth.length - 1; k >= 0; k--) {
			int seg = (segmentBase[0] + k) % trackLength;
			int left = -roadHalfWidth + (segmentFlags[seg] & 1) * laneWidth;
			int right = roadHalfWidth - (segmentFlags[seg] >> 1 & 1) * laneWidth;
			// a row reaching behind the camera is cut at depth 256; the back of a crest is hidden
			int u = Math.max(0, 256 - viewDepth[k]);
			// When u >= 1024 the whole row is nearer than depth 256 and neither projection runs. A
			// row whose near end lands above its far end faces away and is skipped.
			if (u < 1024 && projectRoad(k, u, left, right, nearEdge) >= projectRoad(k, 1024, left, right, farEdge)) {
				// Grass across the row's band goes in first, so farther road hidden behind a
				// nearer rise is covered.
				g.setColor(0x3c8c3c);
				g.fillRect(-32, farEdge[0], screenWidth + 64, nearEdge[0] - farEdge[0]);
				fillRow(g, VERGE_COLORS[terrainEffect(1, seg, 3)], 1, 2);
				fillRow(g, VERGE_COLORS[terrainEffect(2, seg, 3)], 3, 4);
				fillRow(g, 0x606060, 2, 3);
			}
		}
	}

	// the road at u along view row k into out (see nearEdge); returns its screen y
	private static int projectRoad(int k, int u, int left, int right, int[] out) {
		// Adding 0x800 before >> 12 rounds the Q12 product to the nearest unit. For the rows
		// drawBackground passes, d is at least 256.
		int d = (viewDepthStep[k] * u + 0x800 >> 12) + viewDepth[k];
		int x = (viewXStep[k] * u + 0x800 >> 12) + viewX[k];
		int y = (viewYStep[k] * u + 0x800 >> 12) + viewY[k];
		// Screen y grows downward. Example: road 1792 below the camera at depth 2048 lands at 130
		// + 1792 * 160 / 2048 = 270.
		out[0] = horizonY - y * focalLength / d;
		out[1] = Viewport.centerX + (x + left - shoulderWidth) * focalLength / d;
		out[2] = Viewport.centerX + (x + left) * focalLength / d;
		out[3] = Viewport.centerX + (x + right) * focalLength / d;
		out[4] = Viewport.centerX + (x + right + shoulderWidth) * focalLength / d;
		return out[0];
	}

	// the quad between the x columns a and b of nearEdge and farEdge
	private static void fillRow(Graphics g, int color, int a, int b) {
		// The row is a trapezoid whose near and far widths differ, so it is drawn as two triangles
		// sharing the diagonal from near a to far b.
		g.setColor(color);
		g.fillTriangle(nearEdge[a], nearEdge[0], nearEdge[b], nearEdge[0], farEdge[b], farEdge[0]);
		g.fillTriangle(nearEdge[a], nearEdge[0], farEdge[b], farEdge[0], farEdge[a], farEdge[0]);
	}

	/** Position, lap, clock, score, nitro gauge, drift score, message, bonus and the results. */
	private static void drawHud(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int w = screenWidth;
		font.drawText(g, "POS " + positionRank + "/" + racers.length, 4, 4, Graphics.LEFT | Graphics.TOP);
		// updateRace finishes a racer once currentLap passes totalLaps. The shown lap is held to
		// 1..totalLaps.
		int lap = playerRacer.currentLap < 1 ? 1 : playerRacer.currentLap > totalLaps ? totalLaps : playerRacer.currentLap;
		font.drawText(g, "LAP " + lap + "/" + totalLaps, w - 4, 4, Graphics.RIGHT | Graphics.TOP);
		int seconds = timeLeft / 1000;
		// Example: 75500 ms gives 75 s, shown as 1:15. The "0" pads seconds below 10.
		font.drawText(g, seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60, w >> 1, 4, Graphics.HCENTER | Graphics.TOP);
		// Mode 1 shows the money in place of the score.
		long shown = gameMode == 1 ? money : hudScore;
		font.drawText(g, formatNumber(shown, 2), 4, 20, Graphics.LEFT | Graphics.TOP);
		// nitro gauge
		g.setColor(0xffffff);
		g.drawRect(4, screenHeight - 12, 81, 7);
		g.setColor(0xff8000);
		// The bar is 0..80 pixels for a gauge of 0..nitroMax. Example: 204800 * 80 / 409600 = 40
		// pixels.
		g.fillRect(5, screenHeight - 11, (int) ((long) nitroGauge * 80 / nitroMax), 6);
		if (driftDisplayTimer > 0) {
			font.drawText(g, "DRIFT " + driftScore, w >> 1, 40, Graphics.HCENTER | Graphics.TOP);
		}
		if (messageTimer > 0) {
			font.drawText(g, message, w >> 1, messageY, Graphics.HCENTER | Graphics.TOP);
		}
		if (bonusTimer > 0) {
			font.drawText(g, "+" + formatNumber(bonusAmount, 2), w >> 1, messageY + 16, Graphics.HCENTER | Graphics.TOP);
		}
		if (raceEnded) {
			// results: place, score, bonuses, money, items taken and the player's hits and crashes
			int y = 150;
			font.drawText(g, "PLACE " + positionRank + "/" + racers.length, w >> 1, y, Graphics.HCENTER | Graphics.TOP);
			font.drawText(g, "SCORE " + formatNumber(totalScore, 2), w >> 1, y + 16, Graphics.HCENTER | Graphics.TOP);
			font.drawText(g, "BONUS " + formatNumber(stats[7][1], 2), w >> 1, y + 32, Graphics.HCENTER | Graphics.TOP);
			// mode 4 shows the time spent drifting where the others show the money
			String earned = gameMode == 4 ? "DRIFT " + driftTime / 1000 + "." + driftTime / 100 % 10 + "S" : "MONEY " + formatNumber(money, 2);
			font.drawText(g, earned, w >> 1, y + 48, Graphics.HCENTER | Graphics.TOP);
			font.drawText(g, "ITEMS " + itemsTaken + " PICKUPS " + pickupCount, w >> 1, y + 64, Graphics.HCENTER | Graphics.TOP);
			// CRASHES shows stats[4][0] (crashes into racers) next to crashCount.
			font.drawText(g, "HITS " + stats[5][0] + " CRASHES " + stats[4][0] + "/" + crashCount, w >> 1, y + 80, Graphics.HCENTER | Graphics.TOP);
		}
		if (countdownTime > 0) {
			// 2999..2000 ms shows 3, and the last second shows 1.
			font.drawText(g, String.valueOf(countdownTime / 1000 + 1), w >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(0xffffff);
			g.drawRect((w >> 1) - 51, (screenHeight >> 1) + 16, 101, 7);
			// The bar is 0..100 pixels as startMeter runs from StartGauge.lower to upper.
			g.fillRect((w >> 1) - 50, (screenHeight >> 1) + 17, (startMeter - StartGauge.lower) * 100 / (StartGauge.upper - StartGauge.lower), 6);
		}
	}

	/**
	 * Key ids of a key code: arrows and 4/6 steer, Down/8 brakes, Up, Enter, 2 and 5 boost,
	 * 1/left soft key and 3/right soft key drift, and 7 (GAME_C) is keyState bit 0x800.
	 */
	private int keyBit(int keyCode) {
		switch (keyCode) {
		case KEY_NUM4:
			return keyLeft;
		case KEY_NUM6:
			return keyRight;
		case KEY_NUM8:
			return keyBrake;
		case KEY_NUM2:
		case KEY_NUM5:
			return keyBoost;
		case KEY_NUM1:
		case -6:
			return keyDriftLeft;
		case KEY_NUM3:
		case -7:
			return keyDriftRight;
		// Code 0 maps to no key and never reaches getGameAction, which throws for a code that is
		// not a valid key.
		case 0:
			return 0;
		}
		int action = getGameAction(keyCode);
		if (action == UP) {
			return keyBoost;
		}
		// Game actions become 1 << action, as in GameCanvas key states. GAME_C is 11, hence bit
		// 0x800. UP was mapped to boost above.
		return action == 0 ? 0 : 1 << action;
	}

	protected void keyPressed(int keyCode) {
		keyDown(keyBit(keyCode));
	}

	protected void keyReleased(int keyCode) {
		keyUp(keyBit(keyCode));
	}

	/** The frame thread: every FRAME_MS ms read the keys, update and repaint. */
	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			// Clamped to 1..200 ms, so a stall advances the race by at most 200 ms and the Q12
			// delta is never 0.
			frameTime = (int) (now - last);
			frameTime = frameTime < 1 ? 1 : frameTime > 200 ? 200 : frameTime;
			last = now;
			readKeys();
			// ms to Q12 seconds: 50 ms gives 50 * 4096 / 1000 = 204.
			update((frameTime << 12) / 1000);
			repaint();
			// serviceRepaints waits until paint has run, so update and paint never overlap on the
			// shared statics.
			serviceRepaints();
			long spent = System.currentTimeMillis() - now;
			// Sleeps only for what is left of the 50 ms frame. A slow frame starts the next one at
			// once.
			if (spent < FRAME_MS) {
				try {
					Thread.sleep(FRAME_MS - spent);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/** Starts the frame thread (again after stop). */
	synchronized void start() {
		// Does nothing while a thread is set. stop clears it so start can run again.
		if (thread == null) {
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	/** Stops the frame thread after its current frame. */
	synchronized void stop() {
		// running is volatile, so the frame thread sees the change and ends after the frame in
		// progress.
		running = false;
		thread = null;
	}

	// ---- Rendering & sprites ----

	static Graphics screenGraphics;
	static int screenWidth = 240;
	static int screenHeight = 320;
	static SpriteSheet[] spriteSheets = new SpriteSheet[96];
	static SpriteSheet[] uiSprites = new SpriteSheet[56];
	// the text font (/font.bin + /font.map); draw with font.drawText
	static SpriteSheet font;
	// racers are drawn scaled by their scalePercent
	static boolean scalingEnabled = true;
	// drawn in a clip window that the blink code sets up; blinkImage null = no blink
	static Image overlayImage;
	static Image blinkImage;
	static int[] projected = new int[4];
	// user options: [3] 0 = ground shadow frame, 1 = outline hit test
	static int[] options = new int[4];
	static boolean hitTestEnabled;
	// per segment, allocated with the track's other per-segment arrays
	static boolean[] noHitTest;
	static boolean markersHidden;
	// HUD redraw bits: 1 rank, 0x20 speed, 0x100 gear
	static int dirtyFlags;
	// per type row (spriteIndexTable[t][11]) / variant: [5] = overlay shape on sheet 76, -1 none
	static short[][][] typeFrames = {{{0, 0, 0, 0, 0, 0}}};
	static int[] typeVariants = new int[8];
	static byte[] typeSlots = new byte[8];

	// effect bit 1 << id; effect 12 scales by effectScaleX/Y percent
	static int effectFlags;
	static boolean effectsEnabled = true;
	static int[][] effectParams = new int[15][7];
	static int effectWidth;
	static int effectHeight;
	static boolean effectAlpha;
	private static int effectScaleX = 100;
	private static int effectScaleY = 100;
	private static int[] effectBuffer;
	private static int translucentColor;
	private static int[] translucentBuffer;
	private static int spanLeft;
	private static int spanRight;

	// screen effects: sheet index, loops left, position, frame of anim 0
	private static int[] effectSheet = new int[8];
	private static int[] effectLoops = new int[8];
	private static int[] effectX = new int[8];
	private static int[] effectY = new int[8];
	private static int[] effectFrame = new int[8];

	/** Loads every /sheets/<i>.bin into spriteSheets[i], the place labels, the font and the overlay image. */
	static void loadSprites() {
		// readSheetData gives null for a missing /sheets/<i>.bin, and loadSprite receives that
		// null.
		for (int i = 0; i < spriteSheets.length; i++) {
			spriteSheets[i] = loadSpriteSheet(i, 0, false, false);
		}
		// of the UI sheets only 55, the place labels, is drawn
		uiSprites[55] = loadSpriteSheet(55, 0, false, false);

		font = new SpriteSheet();
		font.loadSprite(readSheetData("/font.bin"), 0);
		byte[] map = readSheetData("/font.map");
		short[] glyphs = new short[map.length >> 1];

		for (int i = 0; i < glyphs.length; i++) {
			// Big-endian 16-bit entries: the high byte keeps its sign and the low byte is masked.
			// Bytes 0x01, 0x41 give 0x0141. An odd trailing byte is dropped.
			glyphs[i] = (short) ((map[i << 1] << 8) | (map[(i << 1) + 1] & 0xff));
		}

		font.loadGlyphTable(glyphs);
		// A 1x1 image whose single pixel is 0, fully transparent.
		overlayImage = Image.createRGBImage(new int[1], 1, 1, true);
	}

	// a missing resource gives null
	private static byte[] readSheetData(String name) {
		try {
			return readResource(name);
		} catch (java.io.IOException e) {
			return null;
		}
	}

	// the bank and the two flags of the callers ((i, 0, false, false), (i, 1, true, true)) are not used
	static SpriteSheet loadSpriteSheet(int index, int bank, boolean a, boolean b) {
		SpriteSheet sheet = new SpriteSheet();
		sheet.loadSprite(readSheetData("/sheets/" + index + ".bin"), 0);
		return sheet;
	}

	// the caller drops the slot; racers still holding the sheet keep drawing it
	static void unloadSpriteSheet(int index) {
	}

	/** Draws the decimal digits of value; digit d is cell frame + d of the font sheet. */
	static void drawNumber(SpriteSheet sheet, int frame, int value, int x, int y) {
		String digits = String.valueOf(value);

		for (int i = 0; i < digits.length(); i++) {
			// Example: value 305 with frame 10 draws cells 13, 10 and 15.
			int cell = frame + digits.charAt(i) - '0';
			sheet.drawCell(screenGraphics, cell, x, y, 0, 0, 0);
			x += sheet.getCellWidth(cell);
		}
	}

	/** True if segment a0-a1 crosses segment b0-b1; the crossing point goes to out[0], out[1]. */
	static boolean intersectSegments(int[] a0, int[] a1, int[] b0, int[] b1, int[] out) {
		// The products are computed in long because cross products of int coordinates can overflow
		// int.
		long rx = a1[0] - a0[0];
		long ry = a1[1] - a0[1];
		long sx = b1[0] - b0[0];
		long sy = b1[1] - b0[1];
		// den is the cross product of the two directions. 0 means parallel or collinear, which
		// counts as no crossing.
		long den = rx * sy - ry * sx;

		if (den == 0) {
			return false;
		}

		long qx = b0[0] - a0[0];
		long qy = b0[1] - a0[1];
		// t/den and u/den are the positions along a and b, with both ends included. Folding den's
		// sign into t and u lets the range test work without division.
		long t = qx * sy - qy * sx;
		long u = qx * ry - qy * rx;

		if (den < 0) {
			den = -den;
			t = -t;
			u = -u;
		}

		if ((t < 0) || (t > den) || (u < 0) || (u > den)) {
			return false;
		}

		// Example: a from (0,0) to (10,0) and b from (5,-5) to (5,5) give den = 100, t = 50 and
		// the crossing (5,0).
		out[0] = (int) (a0[0] + rx * t / den);
		out[1] = (int) (a0[1] + ry * t / den);
		return true;
	}

	/** Plays anim 0 of spriteSheets[id] n times at screen (x, y); drawEffects draws it. */
	static void spawnEffect(int id, int n, int x, int y) {
		// Takes the first free of eight slots. When all are busy the effect is dropped.
		for (int i = 0; i < effectLoops.length; i++) {
			if (effectLoops[i] <= 0) {
				effectSheet[i] = id;
				effectLoops[i] = n;
				effectX[i] = x;
				effectY[i] = y;
				effectFrame[i] = 0;
				return;
			}
		}
	}

	/** Draws and advances the live screen effects; once per frame, after the racers. */
	static void drawEffects() {
		for (int i = 0; i < effectLoops.length; i++) {
			if (effectLoops[i] > 0) {
				SpriteSheet sheet = spriteSheets[effectSheet[i]];
				sheet.paintTransformed(screenGraphics, 0, effectFrame[i], effectX[i], effectY[i], 0, 0, 0);

				// Advances one frame per paint, so the speed follows the frame rate. The slot
				// frees after n passes through anim 0.
				if (++effectFrame[i] >= sheet.getAnimFrameCount(0)) {
					effectFrame[i] = 0;
					--effectLoops[i];
				}
			}
		}
	}

	// ---- SpriteSheet's engine members ----

	static void setClip(Graphics g, int x, int y, int w, int h) {
		SpriteSheet.clipX = x;
		SpriteSheet.clipY = y;
		SpriteSheet.clipW = w;
		SpriteSheet.clipH = h;

		// With an off-screen buffer the clip lives only in SpriteSheet's fields, and g's clip is
		// left alone.
		if ((SpriteSheet.globalBuffer == null) && (g != null)) {
			g.setClip(x, y, w, h);
		}
	}

	static int getClipX(Graphics g) {
		return ((SpriteSheet.globalBuffer != null) || (g == null)) ? SpriteSheet.clipX : g.getClipX();
	}

	static int getClipY(Graphics g) {
		return ((SpriteSheet.globalBuffer != null) || (g == null)) ? SpriteSheet.clipY : g.getClipY();
	}

	static int getClipWidth(Graphics g) {
		return ((SpriteSheet.globalBuffer != null) || (g == null)) ? SpriteSheet.clipW : g.getClipWidth();
	}

	static int getClipHeight(Graphics g) {
		return ((SpriteSheet.globalBuffer != null) || (g == null)) ? SpriteSheet.clipH : g.getClipHeight();
	}

	static void enableEffect(int id, boolean b) {
		// b is ignored. The id is a bit index, so effect 12 is 0x1000, the bit transformPixels
		// tests.
		effectFlags |= 1 << id;
	}

	static void disableEffect(int id, boolean b) {
		effectFlags &= ~(1 << id);
	}

	// callers pass the scale percent (100 = full size)
	static void setEffectScale(int percent) {
		effectScaleX = percent;
		effectScaleY = percent;
	}

	static void setEffectScaleX(int percent) {
		effectScaleX = percent;
	}

	static void setEffectScaleY(int percent) {
		effectScaleY = percent;
	}

	static int getScaleX() {
		return effectScaleX;
	}

	static int getScaleY() {
		return effectScaleY;
	}

	static int[] applyEffect(Graphics g, int[] argb, int x, int y, int w, int h, int transform, boolean alpha, boolean semiAlpha) {
		return transformPixels(argb, null, null, w, h, transform, alpha);
	}

	static int[] applyEffect(Graphics g, byte[] indices, int[] palette, int x, int y, int w, int h, int transform, boolean alpha, boolean semiAlpha) {
		return transformPixels(null, indices, palette, w, h, transform, alpha);
	}

	/**
	 * Applies the transform (bit0 flip x, bit1 flip y, then bit2 rotate 90 clockwise) and, under
	 * effect 12, the scale to a w x h source. Returns null when the result is empty.
	 */
	private static int[] transformPixels(int[] argb, byte[] indices, int[] palette, int w, int h, int transform, boolean alpha) {
		// Rotation swaps the output size: a 10x20 source gives 20x10.
		boolean rotate = (transform & 4) != 0;
		int tw = rotate ? h : w;
		int th = rotate ? w : h;
		int ow = tw;
		int oh = th;

		if ((effectFlags & 0x1000) != 0) {
			// Example: width 30 at 50% gives 15. A scale that rounds a side to 0 returns null.
			ow = tw * effectScaleX / 100;
			oh = th * effectScaleY / 100;
		}

		if ((ow <= 0) || (oh <= 0)) {
			return null;
		}

		// The buffer is shared, only grows, and is overwritten by the next call. It can be longer
		// than ow * oh, so callers go by effectWidth and effectHeight.
		if ((effectBuffer == null) || (effectBuffer.length < ow * oh)) {
			effectBuffer = new int[ow * oh];
		}

		int[] out = effectBuffer;
		int d = 0;

		for (int oy = 0; oy < oh; oy++) {
			// Nearest-neighbour sampling: output row oy reads transformed row oy * th / oh.
			int ty = oy * th / oh;

			for (int ox = 0; ox < ow; ox++) {
				int tx = ox * tw / ow;
				int fx = rotate ? ty : tx;
				// With rotation, output (tx, ty) reads source column ty and row h - 1 - tx. The
				// flips then mirror that source position.
				int fy = rotate ? (h - 1 - tx) : ty;

				if ((transform & 1) != 0) {
					fx = w - 1 - fx;
				}

				if ((transform & 2) != 0) {
					fy = h - 1 - fy;
				}

				int s = fy * w + fx;
				// Palette indices are read unsigned, so all 256 entries can be reached.
				out[d++] = (argb != null) ? argb[s] : palette[indices[s] & 0xff];
			}
		}

		effectWidth = ow;
		effectHeight = oh;
		effectAlpha = alpha;
		return out;
	}

	/**
	 * Central blit of a w x h ARGB block (w, h unrotated). Off-screen it goes into
	 * SpriteSheet.globalBuffer: copy, alpha test or blend.
	 */
	static void drawRGB(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha, boolean semiAlpha, int transform, int color, boolean flag) {
		if ((w <= 0) || (h <= 0)) {
			return;
		}

		if (SpriteSheet.globalBuffer != null) {
			// Mode 0 copies, 1 alpha-tests and 2 blends.
			int mode = !processAlpha ? 0 : (semiAlpha ? 2 : 1);
			SpriteSheet.blitPixels(SpriteSheet.globalBuffer, SpriteSheet.screenWidth, SpriteSheet.screenHeight, SpriteSheet.blendMode, x, y, rgb, w, h, mode, transform, 0);
			return;
		}

		if ((transform & 7) != 0) {
			// After the rotation, w and h are the drawn size, and the pixels start at 0 with rows
			// of w.
			if ((transform & 4) != 0) {
				int t = w;
				w = h;
				h = t;
			}

			rgb = SpriteSheet.rotateFlipInts(rgb, w, h, transform, null);
			offset = 0;
			scanlength = w;
		}

		// MicroEmulator's drawRGB ignores the translation (the shake) and throws for pixels off the
		// screen, so the translation is added here and only the part inside the clip and the screen
		// is drawn.
		int tx = g.getTranslateX();
		int ty = g.getTranslateY();
		// The clip is in translated coordinates, and -tx and screenWidth - tx are the screen edges
		// in the same terms. Example: tx = 3 and x = -10 start drawing at -3, which is screen
		// pixel 0.
		int left = Math.max(Math.max(x, g.getClipX()), -tx);
		int top = Math.max(Math.max(y, g.getClipY()), -ty);
		int right = Math.min(Math.min(x + w, g.getClipX() + g.getClipWidth()), screenWidth - tx);
		int bottom = Math.min(Math.min(y + h, g.getClipY() + g.getClipHeight()), screenHeight - ty);
		if (right > left && bottom > top) {
			// The offset skips the source rows and columns cut off at the top and left.
			g.drawRGB(rgb, offset + (top - y) * scanlength + left - x, scanlength, left + tx, top + ty, right - left, bottom - top, processAlpha);
		}
	}

	static void getImageRGB(Image img, int[] dst, int off, int scan, int x, int y, int w, int h) {
		img.getRGB(dst, off, scan, x, y, w, h);
	}

	static void fillArray(int[] a, int v) {
		for (int i = a.length - 1; i >= 0; i--) {
			a[i] = v;
		}
	}

	// the vector primitives use the colour the caller set on g
	static void drawRect(Graphics g, int x, int y, int w, int h) {
		if (SpriteSheet.globalBuffer != null) {
			// g.getColor has no alpha, so the colour is made opaque for the buffer.
			SpriteSheet.drawRectOutline(SpriteSheet.globalBuffer, SpriteSheet.screenWidth, SpriteSheet.screenHeight, SpriteSheet.blendMode, x, y, w, h, 0xff000000 | g.getColor());
		} else {
			g.drawRect(x, y, w, h);
		}
	}

	static void fillRect(Graphics g, int x, int y, int w, int h) {
		if (SpriteSheet.globalBuffer != null) {
			SpriteSheet.fillRectAlpha(SpriteSheet.globalBuffer, SpriteSheet.screenWidth, SpriteSheet.screenHeight, SpriteSheet.blendMode, x, y, w, h, 0xff000000 | g.getColor());
		} else {
			g.fillRect(x, y, w, h);
		}
	}

	static void setTranslucentColor(int argb) {
		translucentColor = argb;
	}

	static void fillTranslucentRect(Graphics g, int x, int y, int w, int h) {
		if (SpriteSheet.globalBuffer != null) {
			SpriteSheet.fillRectAlpha(SpriteSheet.globalBuffer, SpriteSheet.screenWidth, SpriteSheet.screenHeight, SpriteSheet.blendMode, x, y, w, h, translucentColor);
			return;
		}

		// only the part inside the clip is blended
		int left = Math.max(x, g.getClipX());
		int top = Math.max(y, g.getClipY());
		int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
		int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());

		if ((right <= left) || (bottom <= top)) {
			return;
		}

		int size = (right - left) * (bottom - top);

		// The shared buffer only grows and is refilled with the colour on every call.
		if ((translucentBuffer == null) || (translucentBuffer.length < size)) {
			translucentBuffer = new int[size];
		}

		for (int i = 0; i < size; i++) {
			translucentBuffer[i] = translucentColor;
		}

		g.drawRGB(translucentBuffer, 0, right - left, left, top, right - left, bottom - top, true);
	}

	static void drawArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
		if (SpriteSheet.globalBuffer != null) {
			bufferArc(0xff000000 | g.getColor(), x, y, w, h, start, arc, false);
		} else {
			g.drawArc(x, y, w, h, start, arc);
		}
	}

	static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
		if (SpriteSheet.globalBuffer != null) {
			bufferArc(0xff000000 | g.getColor(), x, y, w, h, start, arc, true);
		} else {
			g.fillArc(x, y, w, h, start, arc);
		}
	}

	/** Off-screen arc as a polyline (or a fan of triangles) with a point every 10 degrees. */
	private static void bufferArc(int color, int x, int y, int w, int h, int start, int arc, boolean fill) {
		// Radii and centre are in Q12: w << 11 is half the width times 4096.
		int rx = w << 11;
		int ry = h << 11;
		int cx = (x << 12) + rx;
		int cy = (y << 12) + ry;
		// One step per 10 degrees, rounded up: a 95-degree arc takes 10 steps. An arc of 0 gives
		// one point and draws nothing.
		int steps = (Math.abs(arc) + 9) / 10;
		int px = 0;
		int py = 0;

		for (int i = 0; i <= steps; i++) {
			int deg = start + ((steps == 0) ? 0 : arc * i / steps);
			// Degrees to 2048ths of a turn: 90 gives 512.
			int a = deg * angleSteps / 360;
			int nx = (cx + (int) ((long) rx * cosFixed(a) >> 12)) >> 12;
			// cosFixed(512 - a) is sin(a). It is subtracted because screen y grows downward.
			int ny = (cy - (int) ((long) ry * cosFixed(quarterAngleSteps - a) >> 12)) >> 12;

			if (i > 0) {
				if (fill) {
					// Filling draws a fan of triangles from the centre to each pair of points.
					bufferTriangle(color, cx >> 12, cy >> 12, px, py, nx, ny);
				} else {
					SpriteSheet.drawLineAlpha(SpriteSheet.globalBuffer, SpriteSheet.screenWidth, SpriteSheet.screenHeight, SpriteSheet.blendMode, px, py, nx, ny, color);
				}
			}

			px = nx;
			py = ny;
		}
	}

	static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		if (SpriteSheet.globalBuffer != null) {
			SpriteSheet.drawLineAlpha(SpriteSheet.globalBuffer, SpriteSheet.screenWidth, SpriteSheet.screenHeight, SpriteSheet.blendMode, x1, y1, x2, y2, 0xff000000 | g.getColor());
		} else {
			g.drawLine(x1, y1, x2, y2);
		}
	}

	static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		if (SpriteSheet.globalBuffer != null) {
			bufferTriangle(0xff000000 | g.getColor(), x1, y1, x2, y2, x3, y3);
		} else {
			g.fillTriangle(x1, y1, x2, y2, x3, y3);
		}
	}

	/** Off-screen triangle, one span per row. */
	private static void bufferTriangle(int color, int x1, int y1, int x2, int y2, int x3, int y3) {
		int top = Math.min(y1, Math.min(y2, y3));
		int bottom = Math.max(y1, Math.max(y2, y3));

		// A triangle is convex, so one span per row, from the least to the greatest edge x, covers
		// it.
		for (int row = top; row <= bottom; row++) {
			spanLeft = Integer.MAX_VALUE;
			spanRight = Integer.MIN_VALUE;
			edgeSpan(row, x1, y1, x2, y2);
			edgeSpan(row, x2, y2, x3, y3);
			edgeSpan(row, x3, y3, x1, y1);

			if (spanLeft <= spanRight) {
				SpriteSheet.fillRectAlpha(SpriteSheet.globalBuffer, SpriteSheet.screenWidth, SpriteSheet.screenHeight, SpriteSheet.blendMode, spanLeft, row, spanRight - spanLeft + 1, 1, color);
			}
		}
	}

	private static void edgeSpan(int row, int ax, int ay, int bx, int by) {
		if ((row < Math.min(ay, by)) || (row > Math.max(ay, by))) {
			return;
		}

		// A horizontal edge adds both of its ends; the general case would divide by zero here.
		if (ay == by) {
			spanLeft = Math.min(spanLeft, Math.min(ax, bx));
			spanRight = Math.max(spanRight, Math.max(ax, bx));
			return;
		}

		// The division truncates toward zero.
		int x = ax + (bx - ax) * (row - ay) / (by - ay);
		spanLeft = Math.min(spanLeft, x);
		spanRight = Math.max(spanRight, x);
	}

	/** dir 4: c1 left to c2 right, 8: right to left, 16: c1 top to c2 bottom, 32: bottom to top. */
	static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int dir) {
		boolean vertical = (dir == 16) || (dir == 32);
		int n = vertical ? h : w;

		for (int i = 0; i < n; i++) {
			// The reversed directions run the same blend from the far end.
			int k = ((dir == 8) || (dir == 32)) ? (n - 1 - i) : i;
			// Blending by k/(n-1) makes the first line exactly c1 and the last exactly c2. A
			// one-pixel gradient is plain c1.
			int c = mixColor(c1, c2, k, n - 1);
			int lx = vertical ? x : (x + i);
			int ly = vertical ? (y + i) : y;
			int lw = vertical ? w : 1;
			int lh = vertical ? 1 : h;

			if (SpriteSheet.globalBuffer != null) {
				SpriteSheet.fillRectAlpha(SpriteSheet.globalBuffer, SpriteSheet.screenWidth, SpriteSheet.screenHeight, SpriteSheet.blendMode, lx, ly, lw, lh, c);
			} else {
				g.setColor(c);
				g.fillRect(lx, ly, lw, lh);
			}
		}
	}

	/** Colour k/n of the way from c1 to c2, per channel (alpha included). */
	private static int mixColor(int c1, int c2, int k, int n) {
		if (n <= 0) {
			return c1;
		}

		int c = 0;

		// Every channel is blended, alpha included. >>> keeps the top channel positive. Example:
		// halfway (k 1, n 2) from blue 0 to 255 gives 127.
		for (int shift = 0; shift < 32; shift += 8) {
			int a = (c1 >>> shift) & 0xff;
			int b = (c2 >>> shift) & 0xff;
			c |= (a + (b - a) * k / n) << shift;
		}

		return c;
	}


	// ---- Math, units, random ----

	// angles: 2048 units per turn, quarter turn 512
	static int angleSteps = 2048;
	static int quarterAngleSteps = 512;
	// 1.0 in 12-bit fixed point
	static int unitScale = 4096;
	// boost time and attack length percent (100 = unchanged)
	static int speedScale = 100;
	static java.util.Random random = new java.util.Random();
	// Q10 blend (0..1024) between the centres of lanes 2 and 3 for the camera racer's anchor
	static int yScale = 512;

	// 4096*cos for 0..512 (a quarter turn)
	private static int[] cosTable = buildCosTable();

	private static int[] buildCosTable() {
		// 513 entries cover 0..512 inclusive, so a quarter turn (index 512) reads 0.
		int[] t = new int[513];
		for (int i = 0; i <= 512; i++) {
			t[i] = (int) Math.floor(4096.0 * Math.cos(Math.PI * i / 1024.0) + 0.5);
		}
		return t;
	}

	// Q12 cosine of an angle in 2048ths of a turn; cosFixed(quarterAngleSteps - a) is the sine
	static int cosFixed(int angle) {
		// & 2047 wraps any int, negatives included, into one turn. The other quadrants mirror the
		// table: 700 gives -cosTable[324].
		angle &= 2047;
		if (angle <= 512) {
			return cosTable[angle];
		}
		if (angle <= 1024) {
			return -cosTable[1024 - angle];
		}
		if (angle <= 1536) {
			return -cosTable[angle - 1024];
		}
		return cosTable[2048 - angle];
	}

	// uniform in [lo, hi); lo when the range is empty
	static int randomInRange(int lo, int hi) {
		if (hi <= lo) {
			return lo;
		}
		// >>> 1 clears the sign, so the remainder is never negative. randomInRange(-3, 4) gives
		// -3..3.
		return lo + (random.nextInt() >>> 1) % (hi - lo);
	}

	// moves cur toward goal by at most step
	static int approach(int cur, int goal, int step) {
		// Never overshoots: approach(10, 12, 5) gives 12.
		if (cur < goal) {
			return cur + step < goal ? cur + step : goal;
		}
		return cur - step > goal ? cur - step : goal;
	}

	// ---- Track geometry (per segment) & road ----
	// Lateral and along-track units are the same: 1024 per segment (about 2.5 m). Lateral 0 is the
	// road centre. Four lanes of laneWidth fill -roadHalfWidth..roadHalfWidth.

	// bit0/bit1 close the left/right lane; bits 2-3 / 4-5 widen the left/right edge in half lanes;
	// bits 8-9 / 10-11 surface class beside the left/right edge (0 grass, 1 sand, 2 hard)
	static int[] segmentFlags;
	static int roadHalfWidth = 2048;
	// the widest edge widening, 3 half lanes
	static int shoulderWidth = 1536;
	static int laneWidth = 1024;
	static int laneCount = 4;
	// lateral centre of lane 0
	static int laneStartX = -1536;
	// segments per lap
	static int trackLength;
	// signed curve per segment (> 0 bends left, pushing cars to the right); trackLength + 4 entries, the last 4 repeat 0..3
	static int[] segmentCurve;
	// height change over each segment, summed into totalOffset
	static int[] segmentOffset;
	// slope angle per segment (2048/turn, > 0 uphill)
	static int[] angleTable;
	// side a sharp bend (|curve| >= 40) pulls to: 1 right, -1 left, 0 none; steering against it the
	// player, and on it every other car, loses speed
	static int[] bendSide;
	// heading change over the segment (per 1024 along)
	static int[] angleFactors;
	static boolean[] bumpTiles;
	static boolean[] checkpoints;
	// covered segments (tunnel): the camera racer stays away
	static boolean[] occupied;
	static int totalCurve;
	static int totalOffset;
	static int trackOffset;
	static int centerLine = 0;

	// surface class beside the road (what 3: 0 grass, 1 sand, 2 hard) or its slowdown percent (what 2)
	// for side 1 (left edge) or 2 (right edge); any other side is the road itself
	static int terrainEffect(int side, int segment, int what) {
		// The road itself counts as hard surface: class 2, slowdown 0.
		int surface = 2;
		if (side == 1) {
			surface = segmentFlags[segment] >> 8 & 3;
		} else if (side == 2) {
			surface = segmentFlags[segment] >> 10 & 3;
		}
		if (what == 3) {
			return surface;
		}
		if (what == 2) {
			// Class 3 (both bits set) also gives 0.
			return surface == 0 ? 20 : surface == 1 ? 30 : 0;
		}
		return 0;
	}

	static int curveAt(int segment) {
		return segmentCurve[segment];
	}

	// true when the half left of line is the off side; mirrored levels swap the sides
	static boolean sideFlag(int line) {
		return (line <= 0) != isMirrored(levelIndex);
	}

	// odd levels run mirrored
	static boolean isMirrored(int level) {
		return (level & 1) != 0;
	}

	// the camera follows the player: called with the player's segment after each physics step
	static void updateSegment(int segment) {
		Racer p = playerRacer;
		// the camera leans into the player's curve (1, 3) and comes back on the straight (2, 4)
		int curve = segmentCurve[segment];
		// On a straight, the sign of cameraLean picks 2 or 4. Once the lean is back at 0 the mode
		// is 0.
		cameraMode = curve > 0 ? 1 : curve < 0 ? 3 : cameraLean < 0 ? 2 : cameraLean > 0 ? 4 : 0;
		// camera position cameraBack units behind the player
		int abs = segment * 1024 + p.segmentPos - cameraBack;
		// Near the line the camera sits on the previous lap: segment 0, pos 0 wraps to 819200 -
		// 2048, which is segment 798.
		while (abs < 0) {
			abs += trackLength * 1024;
		}
		int camSeg = (abs >> 10) % trackLength;
		int camPos = abs & 1023;
		segmentBase[0] = camSeg;
		cameraX = p.lateralOffset;
		int n = viewDepth.length;
		int x = 0;
		int h = 0;
		// the road's heading relative to the camera's (cameraAngle > 0 looks right of the road)
		int heading = -cameraAngle;
		int[] heights = viewHeights;
		int[] slopes = viewSlopes;
		for (int k = 0; k < n; k++) {
			int seg = (camSeg + k) % trackLength;
			// the road centre moves sideways by sin(heading) per segment, and up by sin(slope)
			int dx = cosFixed(quarterAngleSteps - heading) * 1024 >> 12;
			int dh = cosFixed(quarterAngleSteps - angleTable[seg]) * 1024 >> 12;
			// The first row starts camPos behind the camera, at a negative depth.
			viewDepth[k] = (k << 10) - camPos;
			viewDepthStep[k] = 4096;
			segmentX[k] = x;
			// << 2 turns x per 1024 along into the Q12 step per unit that projectRoad uses: (dx *
			// 4 * 1024) >> 12 = dx.
			viewXStep[k] = dx << 2;
			heights[k] = h;
			slopes[k] = dh;
			x += dx;
			h += dh;
			// Curve times 2252/4096 (about 0.55), rounded: curve 24 turns the heading by 13 units
			// per segment.
			heading -= (segmentCurve[seg] * 2252 + 2048) >> 12;
		}
		// the camera rides cameraHeight above the road under the player and turns about the player,
		// so the road under the player keeps its place on the screen
		int lane = (cameraBack + camPos) >> 10;
		// Height and centre under the player are interpolated within that row.
		int ground = heights[lane] + (slopes[lane] * ((cameraBack + camPos) & 1023) >> 10);
		int side = segmentX[lane] + (viewXStep[lane] * ((cameraBack + camPos) & 1023) + 0x800 >> 12);
		for (int k = 0; k < segmentX.length; k++) {
			// Rows past the view take the end x. Every x becomes relative to the road centre under
			// the player.
			segmentX[k] = (k < n ? segmentX[k] : x) - side;
		}
		for (int k = 0; k < n; k++) {
			viewX[k] = segmentX[k] - cameraX;
			// The road under the player lies cameraHeight below the camera, so y is negative.
			viewY[k] = heights[k] - ground - cameraHeight;
			viewYStep[k] = slopes[k] << 2;
		}
	}

	// The track: sections of {length, curve, slope angle, flags}, built into the per-segment arrays.
	private static int[][] trackSections = {
		{50, 0, 0, 0},          // start straight
		{60, 24, 0, 0},         // long left bend
		{20, 0, 0, 0},
		{20, 0, 20, 0},         // climb
		{10, 0, 40, 0},         // ramp (bumpy): leaving it launches a jump
		{20, 0, -30, 0},        // drop
		{60, -32, 0, 0x20},     // right bend, right edge widened by a lane
		{40, 0, 0, 0x2},        // right lane closed (roadworks)
		{30, 40, 0, 0x500},     // S-bend on sand
		{30, -40, 0, 0x500},
		{60, 0, 0, 0xa00},      // tunnel
		{60, 16, -10, 0},       // gentle left downhill
		{60, 0, 10, 0},         // climb back
		{50, -64, 0, 0x14},     // right hairpin, both edges widened by a half lane
		{30, 0, 0, 0},
		{180, 24, 0, 0},        // long left bend: room for the longest drifts
		{20, 0, 0, 0}           // to the line
	};
	/**
	 * These match the tunnel section: 50+60+20+20+10+20+60+40+30+30 = 340, plus 60 = 400.
	 */
	private static int tunnelStart = 340;
	private static int tunnelEnd = 400;

	// builds every per-segment array, the segment objects and the level items
	static void loadTrack() {
		int n = 0;
		for (int i = 0; i < trackSections.length; i++) {
			n += trackSections[i][0];
		}
		trackLength = n;
		segmentFlags = new int[n];
		// The four extra entries repeat segments 0..3, so an index up to trackLength + 3 reads the
		// start of the next lap.
		segmentCurve = new int[n + 4];
		segmentOffset = new int[n];
		angleTable = new int[n];
		bendSide = new int[n];
		angleFactors = new int[n];
		bumpTiles = new boolean[n];
		checkpoints = new boolean[n];
		occupied = new boolean[n];
		noHitTest = new boolean[n];
		segmentX = new int[n];
		int s = 0;
		for (int i = 0; i < trackSections.length; i++) {
			int[] sec = trackSections[i];
			for (int j = 0; j < sec[0]; j++, s++) {
				segmentCurve[s] = sec[1];
				angleTable[s] = sec[2];
				// Only the S-bend (±40) and the hairpin (-64) are sharp; the 24, 32 and 16 bends
				// are not.
				bendSide[s] = sec[1] >= 40 ? 1 : sec[1] <= -40 ? -1 : 0;
				segmentFlags[s] = sec[3];
				// Only the ramp (slope 40) is bumpy.
				bumpTiles[s] = sec[2] >= 40;
				// sin(slope) * 1024: slope 40 gives about 125 per segment.
				segmentOffset[s] = cosFixed(quarterAngleSteps - sec[2]) * 1024 >> 12;
				angleFactors[s] = (sec[1] * 2252 + 2048) >> 12;
				occupied[s] = s >= tunnelStart && s < tunnelEnd;
				// Checkpoints sit at segments 0, 150, …, 750.
				checkpoints[s] = s % 150 == 0;
			}
		}
		for (int i = 0; i < 4; i++) {
			segmentCurve[n + i] = segmentCurve[i];
		}

		segmentObjects = new int[n * objectsPerSegment];
		// slot 0: posts beside the road every 20 segments, alternating sides, set back a little
		for (int i = 10; i < n; i += 20) {
			segmentObjects[i * objectsPerSegment] = objectEntry(0, (i / 20 & 1) != 0, 4);
		}
		// cones along the closed right lane
		for (int i = 240; i < 280; i += 4) {
			segmentObjects[i * objectsPerSegment] = objectEntry(1, false, 0);
		}
		// A later entry replaces whatever the earlier loops put in the same slot. Def 5 is the
		// trigger line, linked to the harrow by objectLinks[5] = 1.
		segmentObjects[60 * objectsPerSegment] = objectEntry(5, false, 0);
		segmentObjects[100 * objectsPerSegment] = objectEntry(3, false, 0);
		segmentObjects[250 * objectsPerSegment] = objectEntry(3, true, 0);
		segmentObjects[300 * objectsPerSegment] = objectEntry(2, false, 0);
		segmentObjects[330 * objectsPerSegment] = objectEntry(2, true, 0);
		segmentObjects[350 * objectsPerSegment] = objectEntry(4, false, 0);
		segmentObjects[440 * objectsPerSegment] = objectEntry(3, false, 0);
		segmentObjects[560 * objectsPerSegment] = objectEntry(3, true, 0);
		// slot 1: level items
		for (int i = 0; i < itemSegments.length; i++) {
			// Kind 1 goes in bits 28-31 and the item index in the low bits. Slot 1 keeps items
			// apart from the objects in slot 0.
			segmentObjects[itemSegments[i] * objectsPerSegment + 1] = 1 << 28 | i;
		}
		// Only level 0, stage 0 exists.
		levelItems = new int[1][1][];
		levelItems[0][0] = new int[itemData.length];
		System.arraycopy(itemData, 0, levelItems[0][0], 0, itemData.length);
	}

	// kind 3 entry: def index, mirrored to the left edge, set back by shift*64 units
	private static int objectEntry(int def, boolean mirrored, int shift) {
		// Example: objectEntry(0, true, 4) = 0x30420000.
		return 3 << 28 | shift << 20 | (mirrored ? 1 << 17 : 0) | def;
	}

	// ---- Road objects & items ----

	// packed per slot: bits 28-31 kind (3 object, 1 level item, 0 empty), bits 20-27 set-back
	// (x64 units), bit 17 mirrored to the left edge, bits 0-15 objectDefs / item index
	static int[] segmentObjects;
	static int objectsPerSegment = 2;
	// [0]..[1] lateral span from the right road edge (negative = on the road), [2] unused,
	// [3] kind (0 wall, 1 link, 3 pickup, 4 crash, 8 vanishes, 9 wall that vanishes), [4] pickup id
	static int[][] objectDefs = {
		{256, 512, 0, 0, 0},        // 0 post beside the road
		{-200, 0, 0, 8, 0},         // 1 cone
		{-2300, -1900, 0, 9, 0},    // 2 crate
		{-1300, -900, 0, 3, 0},     // 3 nitro can (pickup 0)
		{-3200, -2900, 0, 4, 0},    // 4 oil
		{-4096, 0, 0, 1, 0},        // 5 trigger line across the road
		{-256, 256, 0, 0, 0}        // 6 level item box (placed by the item's offset)
	};
	// link id per def: 1 sends the harrow out ahead of the player
	static int[] objectLinks = {0, 0, 0, 0, 0, 1, 0};
	// [level][stage][7 per item]: kind, def, value (-1 default), lap (-1 any), -, offset from the
	// right road edge, state (0 live)
	static int[][][] levelItems;
	static int levelIndex;
	static int stageIndex;
	private static int[] itemSegments = {80, 200, 320, 322, 480, 540};
	private static int[] itemData = {
		1, 6, -1, -1, 0, -3584, 0,   // score, lane 0
		0, 6, -1, -1, 0, -1536, 0,   // time, lane 2
		9, 6, -1, -1, 0, -2560, 0,   // money / avoid, lane 1
		9, 6, -1, -1, 0, -1536, 0,   // money / avoid, lane 2
		10, 6, -1, -1, 0, -512, 0,   // plain, lane 3
		6, 6, -1, -1, 0, -2560, 0    // solid, lane 1
	};

	// set-back of the object in that slot (bits 20-27, x64 units)
	static int objectOffset(int objectSlot) {
		// Example: 0x30420000 gives 4 << 6 = 256 units.
		return (segmentObjects[objectSlot] >> 20 & 0xff) << 6;
	}

	// a racer crossed a link object in that segment; link 1 fires when the player crosses it
	static void activateLink(int link, int segment) {
		// Only a crossing in the player's own segment fires link 1.
		if (link == 1 && playerRacer.segmentIndex == segment) {
			Racer.addHarrow();
		}
	}

	// pickup 0 refills a quarter of the nitro gauge
	static void collectPickup(int id) {
		if (id == 0) {
			// A quarter is 102400, and the gauge is capped at nitroMax.
			nitroGauge += nitroMax >> 2;
			if (nitroGauge > nitroMax) {
				nitroGauge = nitroMax;
			}
		}
		playSound(23, false, false);
	}

	static void removeObject(int objectSlot) {
		segmentObjects[objectSlot] = 0;
	}

	// ---- Racers & per-type tables ----

	// kept sorted by race position by the frame loop
	static Racer[] racers;
	static Racer playerRacer;
	static Racer sidekick;
	static Racer guard;
	static Racer rival;
	static Racer cameraRacer;
	static Racer harrowRacer;
	static Racer trailingRacer;
	// per racer type: [4] body sheet, [6] state-0 overlay sheet, [7] move set,
	// [11] row of typeFrames, [13] part of sheet 5 for the overlays
	static int[][] spriteIndexTable = {
		{0, 0, 0, 0, 40, 0, 48, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 41, 0, 48, 1, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 42, 0, 48, 2, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 43, 0, 48, 3, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 44, 0, 48, 4, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 45, 0, 48, 5, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 46, 0, 48, 6, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 47, 0, 48, 7, 0, 0, 0, 0, 0, 0}
	};
	// rating ladder: [row][step][5]; skillLevel reads row 23
	static int[][][] rankTable = new int[24][22][6];
	// per racer type: [7] rating (a step of the ladder)
	static int[][] racerStats = new int[8][8];
	// per boost stage 2..7: [5] nitro cost (x4096, drained over the boost), [6] stamina drain, [7] boost time (ms),
	// [8] attack time (ms), [9] acceleration relief percent
	private static int[][] statTable = {
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 10, 0, 0, 0},
		{0, 0, 0, 0, 0, 15, 10, 1000, 500, 10},
		{0, 0, 0, 0, 0, 30, 10, 1500, 750, 20},
		{0, 0, 0, 0, 0, 45, 10, 2000, 1000, 30},
		{0, 0, 0, 0, 0, 100, 20, 3000, 1500, 50},
		{0, 0, 0, 0, 0, 0, 20, 2000, 1000, 25}
	};

	static {
		for (int r = 0; r < rankTable.length; r++) {
			for (int i = 0; i < 22; i++) {
				// Every ladder row runs from 1000 down by 40 a step, so step 21 is 160.
				rankTable[r][i][5] = 1000 - i * 40;
			}
		}
		// type 0 sits at the top of the ladder, each next type three steps lower
		for (int t = 0; t < racerStats.length; t++) {
			// Type t sits at step 3t, so the ratings run from 1000 for type 0 down to 160 for type
			// 7.
			racerStats[t][7] = rankTable[23][t * 3][5];
		}
	}

	static int readStat(int row, int col) {
		return statTable[row][col];
	}

	// ---- Camera, projection, shake ----

	static int cameraAngle;
	static int cameraLean;
	// the camera's steer angle; it follows the player's wheel (Racer.updateCamera)
	static int cameraOffset;
	static int cameraDrift;
	// Q12 perspective weight
	static int viewDistance = 4096;
	// view pitch (45 degrees)
	static int viewAngle = 256;
	// per view lane k (segment camSeg + k): depth, x and y relative to the camera at the segment's
	// start, and their change per unit along it (Q12)
	static int[] viewDepth = new int[32];
	static int[] viewDepthStep = new int[32];
	static int[] viewX = new int[32];
	static int[] viewXStep = new int[32];
	static int[] viewY = new int[32];
	static int[] viewYStep = new int[32];
	// camera lateral position, compared with segmentX
	static int cameraX;
	// [0] = the camera's segment, first of the view
	static int[] segmentBase = new int[1];
	// road centre x of each segment from segmentBase[0] on
	static int[] segmentX;
	static int focalLength = 160;
	static int horizonY = 130;
	static int cameraHeight = 1792;
	static int groundOffset = 0;
	// depth drawn at scale 1.0: the player's distance from the camera
	static int fullSizeDepth = 2048;
	private static int cameraBack = 2048;
	// road height and its change per segment along the view, relative to the camera's segment
	private static int[] viewHeights = new int[32];
	private static int[] viewSlopes = new int[32];
	static int angleIndex;
	static int angleBias;
	static int rotation;
	// screen offsets of the running shake, applied by the frame loop
	static int shakeX;
	static int shakeY;
	private static int shakeTime;
	private static int shakeLength;
	private static int shakeWeightX;
	private static int shakeWeightY;
	private static int shakeAmplitude;

	static {
		// Static initialisers run in source order. loadTrack needs cosTable, trackSections, the
		// item tables and objectsPerSegment, so it must stay below them.
		loadTrack();
	}

	// shake for time ms, weightX/weightY times amplitude pixels, fading out
	static void shakeScreen(int time, int weightX, int weightY, int amplitude) {
		// A new shake does not replace a running one that is still stronger. Amplitude 8 at half
		// time counts as 4.
		if (shakeTime > 0 && shakeAmplitude * shakeTime / shakeLength > amplitude) {
			return;
		}
		shakeTime = time;
		shakeLength = time;
		shakeWeightX = weightX;
		shakeWeightY = weightY;
		shakeAmplitude = amplitude;
	}

	// delta in Q12 seconds
	static void updateShake(int delta) {
		shakeX = 0;
		shakeY = 0;
		if (shakeTime <= 0) {
			return;
		}
		// Q12 seconds back to ms: delta 204 is 49 ms.
		shakeTime -= delta * 1000 >> 12;
		if (shakeTime <= 0) {
			return;
		}
		// rounded up, so a small amplitude still shakes while the shake runs
		int a = (shakeAmplitude * shakeTime + shakeLength - 1) / shakeLength;
		shakeX = shakeWeightX * randomInRange(-a, a + 1);
		shakeY = shakeWeightY * randomInRange(-a, a + 1);
	}

	// ---- Race flow, modes, timers ----

	/**
	 * Game mode 0..9: 0 plain race, 1 money (kind-9 items pay), 2 slipstream, 3 targets, 4 drift,
	 * 5 crashed opponents held out by stageCounter, 6 objective (collect every score item),
	 * 7 random harrow slot, 8 wider gaps, 9 direct attack. Picked once by {@link #readGameMode}.
	 */
	static int gameMode;
	static boolean raceEnded;
	static boolean eventsLocked;
	static boolean raceFinished;
	static boolean autoDrive;
	static boolean demoMode;
	static boolean frozen;
	static boolean catchUp;
	static boolean specialMode;
	static boolean trafficEnabled;
	static boolean trailingEnabled;
	static boolean brakeEnabled;
	static boolean easyControls;
	static boolean driftEnabled;
	static boolean boostUnlocked;
	static boolean lapBonusActive;
	static boolean hornActive;
	/** Time left in state 34 (player stopped), in ms. */
	static int stateTimer;
	/** Length of the last boost phase; written by Racer, read by nobody. */
	static int stageTime;
	/** Frames since the race was set up. */
	static int frameCounter;
	/** Length of the last frame in ms (> 0). */
	static int frameTime = FRAME_MS;
	/** Q12 gauge rate of boost stage 6: the whole gauge. */
	static int timeBase;
	/** Camera lean mode 1..4 (0 none), set each frame by updateRace; 7 selects the side limit of the chaser. */
	static int cameraMode;
	/** Display state: 0 racing, 33 still (race over), 34 player stopped. */
	static int screenMode;
	static int currentStage;
	static int sceneId;
	static int mapType;
	static int stageCounter;
	/** The player's race position, 1-based. */
	static int positionRank = 1;
	static int totalLaps = 3;
	/** Distance (Racer.distanceTo units) still to drive to the finish. */
	static int playerGap;
	static int furthestRank;
	static int qualifyRank = 3;
	/** Items collected: all, kind 0 (time), kind 1 (score). */
	static int itemsTaken;
	static int timeItemsTaken;
	static int scoreItemsTaken;
	static int crashCount;
	static int spawnTimer;
	// mode 2: the harrow starts 45 + (index of racerTarget here) segments ahead
	static int[] modeTable = { 0 };
	static int racerTarget;
	static int animStep = 58;
	static int[] variationDelays = { 819, 573, 327 };
	static int maxStep = 4096;
	static boolean startCheckPending;
	/** Start gauge, StartGauge.lower..upper; filled by holding boost during the countdown. */
	static int startMeter;
	/** Quality of the start, 0..4096: the strength of the start boost (state 7). */
	static int startBonus;
	static int[] tutorialFlags = new int[4];
	/** The player's lane, 0..laneCount-1. */
	static int currentLane;
	/** [2] is the tile under the camera racer (the player's). */
	static int[] laneIndices = new int[3];
	/** Screen rows the camera racer hovers between (lanes 2 and 3). */
	static int[] laneTop = { 0, 40, 80, 120 };
	static int[] laneHeight = { 40, 40, 40, 40 };

	/** Race clock: time left in ms; at 0 the race ends. */
	static int timeLeft;
	/** Start countdown left in ms; racers wait while it runs. */
	static int countdownTime;
	/** Game events raised this frame, one bit per id. */
	private static int pendingEvents;
	/** Settings by id: 5 start gauge target percent, 6 start tolerance percent. */
	private static int[] settings = { 0, 0, 0, 0, 0, 50, 10 };

	/**
	 * Reads the mode from the JAD/manifest property Game-Mode, else the system property
	 * game.mode; anything else is the plain race (0).
	 */
	static int readGameMode(javax.microedition.midlet.MIDlet midlet) {
		// The app property wins over the system property.
		String value = midlet != null ? midlet.getAppProperty("Game-Mode") : null;
		if (value == null) {
			value = System.getProperty("game.mode");
		}
		try {
			// With neither property set, value is null and trim throws, caught below as mode 0.
			// Modes out of range also give 0.
			int mode = Integer.parseInt(value.trim());
			return mode >= 0 && mode <= 9 ? mode : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/** Switches the game state; 34 stops the player for stateTimer ms, then ends the race. */
	static void changeState(int state) {
		// Entering the current state again does nothing, so the stop sound plays once.
		if (screenMode == state) {
			return;
		}
		screenMode = state;
		if (state == 34) {
			autoDrive = true;
			playSound(31, false, false);
		}
	}

	/** The chaser caught the slow player: the player is stopped. */
	static void advanceRace() {
		if (screenMode != 34 && !raceEnded) {
			stateTimer = SpriteConstants.stopStateTime;
			changeState(34);
		}
	}

	/**
	 * Mode 6: the race is won once every score item (kind 1) of the stage is collected; items an
	 * opponent took (state 3) are no longer there to take.
	 */
	static void checkObjective() {
		int[] items = levelItems[levelIndex][stageIndex];
		int total = 0;
		// Items are 7 ints each. i + 6 < length ignores a trailing partial record.
		for (int i = 0; i + 6 < items.length; i += 7) {
			if (items[i] == 1 && items[i + 6] != 3) {
				total++;
			}
		}
		// With no score items to take, total is 0 and the first check ends the race.
		if (scoreItemsTaken >= total) {
			finishRace();
		}
	}

	/**
	 * Raises game event id. 7 (head-on crash with traffic) sends the chaser at once, before the
	 * crash it is raised for; the others are acted on after the racers' ticks (see runEvents).
	 */
	static void triggerEvent(int id) {
		if (eventsLocked) {
			return;
		}
		if (id == 7) {
			Racer.launchAttack();
		} else {
			pendingEvents |= 1 << id;
		}
	}

	static void flushEvents() {
		pendingEvents = 0;
	}

	/**
	 * Acts on this frame's events: 2 (an opponent attacks) sends the camera racer, 4 and 5 (an
	 * opponent falls back / closes in) the harrow.
	 */
	static void runEvents() {
		int events = pendingEvents;
		// Cleared before acting, so events raised by these launches wait for the next frame.
		pendingEvents = 0;
		if ((events & 1 << 2) != 0) {
			Racer.launchCameraRacer();
		}
		// Event 4 wins over 5 when both are raised in one frame.
		if ((events & 1 << 4) != 0) {
			Racer.addHarrow();
		} else if ((events & 1 << 5) != 0) {
			Racer.addHarrow(true);
		}
	}

	/** Total race distance for laps, in Racer.distanceTo units. */
	static int targetFor(int laps) {
		// Example: 3 laps of 800 segments give 2400 << 10 = 2457600.
		return laps * trackLength << 10;
	}

	/** Distance driven from the start line, in Racer.distanceTo units. */
	static int progressOf(Racer r) {
		// Lap 1 at segment 0, pos 0 is 0. The end of the last lap equals targetFor(totalLaps).
		return (((r.currentLap - 1) * trackLength + r.segmentIndex) << 10) + r.segmentPos;
	}

	/** The player crashed an opponent or the chaser (counted in stats[4][0]). */
	static void registerCrash() {
		stats[4][0]++;
	}

	/** The player ran into a road object (counted in stats[3][0]). */
	static void registerObstacleCrash() {
		stats[3][0]++;
	}

	/** The player hit victim; flags 16 is a crash. Hits are counted in stats[5]. */
	static void reportHit(Racer victim, int flags) {
		stats[5][0]++;
		if ((flags & 16) != 0) {
			stats[5][1]++;
		}
	}

	/** Racers (player included) in racers[] for the mode: the player alone in modes 1 and 4. */
	static int racerCountFor(int mode) {
		// All other modes field five opponents.
		return mode == 1 || mode == 4 ? 1 : 6;
	}

	/**
	 * Gives racer r its car: gear speeds (gearSpeeds, 20.12 m/s), gear times (gearTimes, Q12 s per
	 * gear), top speed (topSpeed), coast base (coastRate), steer rate (steerRate), the speeds of
	 * boost stages 3..7 (stage3Speed..stage7Speed; for opponents stage4Speed/stage5Speed also cap
	 * the pace), and the extents ([5 +- lean] half widths, [11] length). moveSet picks one of three
	 * cars; ai marks an opponent, which gets a slightly lower top speed.
	 */
	static void applyMoveSet(boolean ai, int moveSet, Racer r) {
		// km/h to 20.12 m/s: move set 0 gives (220 << 12) * 10 / 36 = 250311, about 61.1 m/s. Sets
		// 1 and 2 add 10 km/h each, and move sets 3..7 repeat the three.
		int top = (220 + 10 * (moveSet % 3) << 12) * 10 / 36;
		if (ai) {
			// Example: 250311 * 96 / 100 = 240298.
			top = top * 96 / 100;
		}
		// Gears run at 30, 60, 80 and 100% of top speed. Index 0 is standing.
		r.gearSpeeds = new int[] { 0, top * 3 / 10, top * 6 / 10, top * 8 / 10, top };
		// gear 1 gains less than a crashed car loses (Racer.tick), so a crash comes to a stop
		r.gearTimes = new int[] { 1, 4 * 4096, 4 * 4096, 5 * 4096, 6 * 4096 };
		r.gear = 1;
		r.topSpeed = top;
		r.coastRate = top >> 1;
		r.steerRate = 512;
		r.stage3Speed = top * 110 / 100;
		r.stage4Speed = top * 120 / 100;
		r.stage5Speed = top * 130 / 100;
		r.stage6Speed = top * 140 / 100;
		r.stage7Speed = top * 115 / 100;
		r.extents = new int[] { 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 400 };
	}

	static int setting(int id) {
		return settings[id];
	}

	/** Other cars in lane within eight segments ahead of the player; 0 = free. */
	static int laneOccupancy(int lane) {
		int count = 0;
		for (int i = 0; i < drawList.length; i++) {
			Racer r = drawList[i];
			if (r != null && r != playerRacer && r.enabled && laneAt(r.lateralOffset) == lane) {
				int ahead = r.distanceTo(playerRacer);
				// Only cars ahead within eight segments (8 << 10 units) count; cars level with or
				// behind the player do not.
				if (ahead > 0 && ahead < 8 << 10) {
					count++;
				}
			}
		}
		return count;
	}

	/** Lane index of a lateral offset, 0..laneCount-1. */
	static int laneAt(int lateral) {
		// Rounds to the nearest lane centre: lateral 0 gives (0 + 1536 + 512) / 1024 = 2.
		int lane = (lateral - laneStartX + (laneWidth >> 1)) / laneWidth;
		return lane < 0 ? 0 : lane >= laneCount ? laneCount - 1 : lane;
	}

	/** The race is over: every racer rolls out. */
	static void finishRace() {
		// A second finish, from the clock, the stop or the objective, does nothing.
		if (raceEnded) {
			return;
		}
		raceEnded = true;
		autoDrive = true;
		playerRacer.finished = true;
		changeState(33);
	}

	/**
	 * Race bookkeeping after the ticks: start countdown and gauge, finishers, the clock, the
	 * stop state, message/bonus timers, the skid loop, and drift score into the nitro gauge.
	 */
	static void updateRace(int delta) {
		if (countdownTime > 0) {
			// Holding boost fills the start gauge (full in two seconds), releasing drains it.
			startMeter += isKeyDown(keyBoost) ? frameTime / 10 : -frameTime / 10;
			startMeter = startMeter < StartGauge.lower ? StartGauge.lower : startMeter > StartGauge.upper ? StartGauge.upper : startMeter;
			// The countdown's last frame returns here, so racers first tick on the next frame.
			if ((countdownTime -= frameTime) <= 0) {
				countdownTime = 0;
				startCheckPending = true;
			}
			return;
		}
		for (int i = 0; i < racers.length; i++) {
			// Any racer is marked finished once its lap passes totalLaps, but only the player's
			// finish ends the race.
			if (!racers[i].finished && racers[i].currentLap > totalLaps) {
				racers[i].finished = true;
				if (racers[i] == playerRacer) {
					finishRace();
				}
			}
		}
		if (!raceEnded) {
			// stageCounter follows the player's lap until the race ends.
			stageCounter = playerRacer.currentLap;
			// an opponent may take the last score item still to take
			if (gameMode == 6) {
				checkObjective();
			}
			// The clock stops once the race is over.
			if ((timeLeft -= frameTime) <= 0) {
				timeLeft = 0;
				finishRace();
			}
		}
		if (screenMode == 34 && (stateTimer -= frameTime) <= 0) {
			finishRace();
		}
		// The race is finished once the player has rolled to a stop and the camera racer has flown out.
		if (raceEnded && playerRacer.speed == 0 && !cameraRacer.enabled) {
			raceFinished = true;
		}
		// message and bonus timers count frames; loopTimer counts Q12 seconds.
		if (messageTimer > 0 && --messageTimer == 0) {
			message = "";
		}
		if (bonusTimer > 0) {
			bonusTimer--;
		}
		if (loopTimer > 0 && (loopTimer -= delta) <= 0) {
			SoundPlayer.resetChannel(2);
		}
		if (lastDriftScore > 0) {
			// 256 per drift point: 100 points add 25600, 1/16 of the gauge. The gauge is held to
			// 0..nitroMax every frame.
			nitroGauge += lastDriftScore << 8;
			if (nitroGauge > nitroMax) {
				nitroGauge = nitroMax;
			}
			lastDriftScore = 0;
		}
		if (nitroGauge < 0) {
			nitroGauge = 0;
		}
		currentLane = laneAt(playerRacer.lateralOffset);
		laneIndices[2] = playerRacer.segmentIndex;
		playerGap = targetFor(totalLaps) - progressOf(playerRacer);
	}

	// ---- Input ----

	/** Key ids are bits of keyState, laid out like GameCanvas key states. */
	static int keyLeft = 1 << Canvas.LEFT;
	static int keyRight = 1 << Canvas.RIGHT;
	static int keyBrake = 1 << Canvas.DOWN;
	static int keyBoost = 1 << Canvas.FIRE;
	static int keyDriftLeft = 1 << Canvas.GAME_A;
	static int keyDriftRight = 1 << Canvas.GAME_B;
	/** Keys held this frame (including keys tapped and released within it). */
	static int keyState;
	/** Keys that went down this frame. */
	private static int keyTapped;
	/** Keys held now, and keys pressed since the last frame, as the event thread sees them. */
	private static int keyHeld;
	private static int keyLatch;

	static boolean isKeyDown(int key) {
		return (keyState & key) != 0;
	}

	static boolean isKeyPressed(int key) {
		return (keyTapped & key) != 0;
	}

	/** Takes the key events since the last frame into keyState and the tapped keys. */
	static synchronized void readKeys() {
		// A key tapped and released between two frames is still seen for one frame through
		// keyLatch.
		keyTapped = keyLatch;
		keyState = keyHeld | keyLatch;
		keyLatch = 0;
	}

	static synchronized void keyDown(int bit) {
		// Key events come on the event thread and readKeys runs on the frame thread; synchronized
		// keeps the bits consistent.
		keyHeld |= bit;
		keyLatch |= bit;
	}

	static synchronized void keyUp(int bit) {
		keyHeld &= ~bit;
	}

	// ---- Sound ----

	/** Cooldown of the player's hit sound, ms. */
	static int hitSoundDelay = 300;
	/** Cooldown of the surface sound, ms. */
	static int surfaceSoundInterval = 500;
	static boolean soundDisabled;
	/** Sound worker tick, ms. */
	static int tickMillis = 20;
	/** Format code of the sound read last (0 = MIDI). */
	static int soundType;
	/** Sound slots of the cues of playEffect: 0/1 engine low/high, 2 off-road, 3 crash, 4 drift end. */
	private static int[] effectSlots = { 0, 1, 2, 3, 4 };
	/** Q12 seconds until the skid loop stops unless playLoop renews it. */
	private static int loopTimer;
	private static String soundName;

	/** Plays sound slot id once on the effects channel (1). */
	static void playSound(int id, boolean a, boolean b) {
		// a and b are ignored.
		SoundPlayer.scheduleSound(1, id, 1, 0, 5);
	}

	/**
	 * Plays a cue on channel 0, so that it plays beside a playSound of the same frame; the other
	 * cues displace the engine sounds.
	 */
	static void playEffect(int id) {
		SoundPlayer.scheduleSound(0, effectSlots[id], 1, 0, id <= 1 ? 9 : 5);
	}

	/** Loops sound id on channel 2 while the caller keeps renewing it. */
	static void playLoop(int id) {
		SoundPlayer.scheduleSound(2, id, 0, 0, 5);
		// Renewed on each call to twice skidInterval. When it runs out, updateRace resets channel
		// 2.
		loopTimer = SpriteConstants.skidInterval << 1;
	}

	static void prepareSound(String name) {
		soundName = name;
	}

	/** Bytes of the resource named by prepareSound; null if it is missing. */
	static byte[] readSoundData(int slot) {
		// slot is ignored; the name given to prepareSound decides.
		soundType = 0;
		try {
			return readResource(soundName);
		} catch (IOException e) {
			return null;
		}
	}

	static String soundMimeType(int type) {
		return "audio/midi";
	}

	/** Starts the sound worker and loads /sounds/<slot>.mid for every slot. */
	static void loadSounds() {
		SoundPlayer.init(0);
		// A slot whose file is missing or fails to load is skipped, and the rest still load.
		for (int slot = 0; slot < 38; slot++) {
			try {
				SoundPlayer.loadSound("/sounds/" + slot + ".mid", slot, false);
			} catch (Throwable e) {
			}
		}
	}

	// ---- Score, HUD, messages ----

	/** Score breakdown: [row][0] counts, [row][1] points; 6 pickups, 7 bonuses. */
	static int[][] stats = new int[8][2];
	static long totalScore;
	static long money;
	static int pickupCount;
	/** Score shown on the HUD. */
	static int hudScore;
	/** Bonus pop-up: amount and frames left. */
	static int bonusAmount;
	static int bonusTimer;
	static String message = "";
	/** Frames the message stays up. */
	static int messageTimer;
	/** Screen y of the message. */
	static int messageY = 112;
	static int driftDisplayTimer;
	static int driftScore;
	static int lastDriftScore;
	static long driftTime;
	static int nitroGauge;
	static int nitroMax = 100 << 12;
	static int boostCount;
	static int perfectBoosts;
	static int boostReady;
	static boolean boostHintShown;
	static int draft;
	static int prevDraft;
	static int draftDelay;
	static int draftActive;
	static int draftBonus;
	static int blinkStep = 4096 / 20;
	private static java.util.Hashtable texts;

	/** Adds points to the shown score (callers keep totalScore and stats themselves). */
	static void addScore(int points) {
		hudScore += points;
	}

	static void addBonusScore(int points) {
		hudScore += points;
		showBonus(1, points);
	}

	/** Adds t ms to the race clock. */
	static void addTime(int t) {
		timeLeft += t;
	}

	/** Shows "+amount" under the message for 36 frames. */
	static void showBonus(int kind, int amount) {
		bonusAmount = amount;
		bonusTimer = 36;
	}

	/** Text of v; style 2 groups the digits in threes. */
	static String formatNumber(long v, int style) {
		// Example: formatNumber(-1234567, 2) gives -1,234,567.
		String digits = String.valueOf(Math.abs(v));
		if (style == 2) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digits.length(); i++) {
				if (i > 0 && (digits.length() - i) % 3 == 0) {
					sb.append(',');
				}
				sb.append(digits.charAt(i));
			}
			digits = sb.toString();
		}
		return v < 0 ? "-" + digits : digits;
	}

	/** Shows s for frames frames at screen y. */
	static void showMessage(String s, int frames, int y) {
		message = s;
		messageTimer = frames;
		messageY = y;
	}

	static void showText(int textId) {
		showMessage(getText(textId), 36, 112);
	}

	/** Label of id from /text.txt (lines id=label); "" if there is none. */
	static String getText(int id) {
		// Parsed once, on first use. A missing or unreadable file leaves the table empty, and
		// every id gives "".
		if (texts == null) {
			texts = new java.util.Hashtable();
			try {
				byte[] data = readResource("/text.txt");
				String all = new String(data, "UTF-8");
				int start = 0;
				while (start < all.length()) {
					int end = all.indexOf('\n', start);
					if (end < 0) {
						end = all.length();
					}
					// Trimming the line also drops the CR of CRLF files. The label keeps any
					// spaces after '='. eq > 0 skips lines with no key.
					String line = all.substring(start, end).trim();
					int eq = line.indexOf('=');
					if (eq > 0) {
						texts.put(line.substring(0, eq).trim(), line.substring(eq + 1));
					}
					start = end + 1;
				}
			} catch (Exception e) {
			}
		}
		String s = (String) texts.get(String.valueOf(id));
		return s != null ? s : "";
	}

	/** All bytes of a resource. */
	static byte[] readResource(String name) throws IOException {
		InputStream in = GameEngine.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** Opens a new drift-score window starting at score. */
	static void beginDrift(int score) {
		driftScore = score;
		// Cleared so a score left from an earlier drift is not paid into the gauge.
		lastDriftScore = 0;
	}
}
