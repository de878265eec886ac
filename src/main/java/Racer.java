final class Racer {
    /**
     * Row index into GameEngine.spriteIndexTable, racerStats, typeVariants and typeSlots.
     * spriteIndexTable column 4 gives this type's body sheet, column 6 its state-0 overlay sheet,
     * column 7 the move set spawnRacer applies, column 11 its frame row, and column 13 the
     * attachment cell drawn on tiles 0-1.
     */
    int typeIndex;
    boolean altVehicle;
    /**
     * Body sheet. linkSprite points it at the sheet from spriteIndexTable column 4, and the
     * traffic spawn code in tick replaces it with sheet 8.
     */
    SpriteSheet sprite;
    /**
     * One row per animation, 12 in all. loadAttachPoints fills a row with 62 shorts, which are 31
     * (dx, dy) pairs indexed by part tile number, with -999 where the animation has no part on
     * that tile. drawAttachments reads the pairs, and draw tests entries 50 to 59 against -999
     * before its outline ray test.
     */
    short[][] attachPoints = new short[12][];
    /**
     * Selects the branch in tick, draw and many checks. Kind 0 is driven from the keys in
     * updatePhysics, kind 1 by updateOpponent, kind 2 by the traffic code in tick, and kind 3 by
     * updateMovement. Kinds 4 and 6 appear only in draw, and the no-argument constructor leaves
     * -1.
     */
    int kind;
    /**
     * initialize sets it to true. tick, updateHarrow, update, updateMovement and the kind 2 code
     * clear it to take a racer out of movement, collision and drawing work.
     */
    boolean enabled;
    /**
     * Set to 10 by initialize, or 20 for kind 1 in game mode 2, and lowered by drainStamina. For
     * kinds 1 and 3, reaching 0 turns a damage hit or a rear contact into a crash.
     */
    private int stamina;
    /**
     * Meaning depends on which update path runs (updateMovement, update, updateHarrow, the kind 2
     * code, draw for kinds 3 and 4). initialize sets it to -1.
     */
    int phase;
    /**
     * Set for traffic when it spawns. collide compares it between two racers to choose the head-on
     * reaction and the probe window, and steerAi and pickLane compare it with the player's to turn
     * side codes into lateral directions.
     */
    private boolean oncoming;
    /**
     * For GameEngine.cameraRacer it counts down to the next one-update flash, and update re-rolls
     * it with randomInRange when it runs out.
     */
    int flashTimer;
    /**
     * Half-widths and depth of the racer's box. Index 5 + steerLevel is subtracted from
     * lateralOffset for the low edge, 5 - steerLevel is added for the high edge, and index 11 is
     * the depth along the track. clearCache sets it to null, after which any index into it throws
     * NullPointerException.
     */
    int[] extents;
    /**
     * Base of effMaxSpeed in stepPhysics, which is the speed lost per step while coasting with
     * targetSpeed 0.
     */
    int coastRate;
    /**
     * Steering increment before the terrain penalty and delta scaling in updatePhysics. It is
     * doubled while drifting.
     */
    int steerRate;
    /**
     * Ceiling on coasting speed for kinds other than 0 in stepPhysics, and the value initialize
     * copies into targetSpeed. updateOpponent reads the player's topSpeed as a cap and as a floor
     * base for opponents.
     */
    int topSpeed;
    /**
     * Ascending per-gear speed limits. gearSpeeds[gear] is the target in baseTargetSpeed, and the
     * last entry is the top gear that the boost stage speeds are measured against in
     * updatePhysics.
     */
    int[] gearSpeeds;
    /**
     * Per-gear divisor in stepPhysics. Acceleration is the gear's speed span times the power
     * percentage, divided by gearTimes[gear] * 100, so a larger entry gives a gentler gear.
     */
    int[] gearTimes;
    /**
     * Index into gearSpeeds and gearTimes. The shift loops in updatePhysics and updateOpponent
     * keep it between 1 and gearSpeeds.length - 1, and initialize resets it to 1.
     */
    int gear;
    /**
     * Palette bank for the body sheet. The traffic spawn code picks it with randomInRange(0,
     * sprite.paletteBankCount).
     */
    int bodyPalette;
    int hubPalette;
    /**
     * State 0 is set by the brake, and baseTargetSpeed returns 0 in it. In state 1 updatePhysics
     * ignores input and stepPhysics drops the coasting loss. State 2 is the default from
     * initialize, and states 3 to 7 are the boost stages set by setBoostStage. A crash from onHit
     * also sets state 2.
     */
    int state;
    /**
     * Forward speed. stepPhysics turns it into travel as speed * ticks / 4096, divided by 10 *
     * unitScale / 1024. Limits here are written as (n << 12) * 10 / 36, and the bare constants
     * 5688, 11377 and 22755 are what that formula gives for n of 5, 10 and 20.
     */
    int speed;
    /**
     * Speeds for boost stages 3 to 7. updatePhysics adds each one's excess over the top gear speed
     * to the target, and scaleStageSpeeds raises stages 4 to 7. Opponent code reads the player's
     * stage4Speed and stage5Speed as caps.
     */
    int stage3Speed;
    int stage4Speed;
    int stage5Speed;
    int stage6Speed;
    int stage7Speed;
    /**
     * Speed that stepPhysics moves speed toward. A value of 0 means coasting down by effMaxSpeed;
     * a value below speed means slowing at the gear rate.
     */
    int targetSpeed;
    /**
     * Speed change from the last coasting or slowing step in stepPhysics. updatePhysics compares
     * speed with speed - speedChange to decide whether the speed readout needs redrawing.
     */
    private int speedChange;
    /**
     * Distance moved in the last stepPhysics call or kind 2 step. updateMovement copies the
     * player's value while matching its speed.
     */
    private int stepDistance;
    /**
     * Travel angle in angle steps, which stepPhysics turns into sideways (cosFixed of
     * quarterAngleSteps - heading) and forward parts. During a drift updatePhysics stores the
     * codes -2, -1, 1 and 2 here, and stepPhysics reads them as slide directions. move, onHit and
     * the wall code also set it.
     */
    int heading;
    /**
     * Steering angle of the body in the same units as heading. updateCamera pulls the camera
     * toward it, and steerLevel comes from its gap to GameEngine.cameraOffset.
     */
    private int steerPosition;
    /**
     * -1 for left, 1 for right and 0 for none, taken from the keys each updatePhysics.
     */
    private int steerInput;
    /**
     * Sideways velocity. The kind 2 code eases it toward a goal and adds lateralVelocity * delta /
     * 4096 to lateralOffset. A crash sets it from lateralOffset, and the crashed kind 0 path damps
     * it toward 0.
     */
    int lateralVelocity;
    /**
     * Drift direction: 0 when not drifting, otherwise -1 or 1. updatePhysics starts -1 on a
     * positive curve and 1 on a negative curve.
     */
    int driftDirection;
    /**
     * Set while steerPosition is still swinging out to the drift angle at the start of a drift.
     */
    private boolean driftEntering;
    /**
     * Set once steerPosition begins easing toward the next segment's curve. After that the drift
     * keys no longer adjust the drift until it ends.
     */
    private boolean driftCorrecting;
    /**
     * Accumulates delta while left or right is held, and resets when a steering key is newly
     * pressed. Past the hold limit on a curved segment it starts a drift without the drift keys.
     */
    private long steerHoldTime;
    /**
     * Current track segment, from 0 to trackLength - 1. GameEngine.cameraRacer reuses it as a
     * hover phase counter in update.
     */
    int segmentIndex;
    /**
     * segmentIndex before the last stepPhysics or kind 2 step. The roadside, obstacle and pickLane
     * scans run only on the step where the two differ, so each segment is checked once when it is
     * entered.
     */
    private int prevSegmentIndex;
    /**
     * Position across the road with 0 at the centre. Negative values lie toward the edge that flag
     * bit 0 narrows. For GameEngine.cameraRacer it is a screen x.
     */
    int lateralOffset;
    /**
     * lateralOffset from before the last step. collide and overlapsSideways compare the two
     * racers' values to decide which side to push a racer out on, and to catch racers that passed
     * through each other.
     */
    int prevLateralOffset;
    /**
     * Set to 40 or -40 by onHit for a pushed racer other than kind 0. tick then moves
     * lateralOffset 20 per tick in its direction while stepping it back to 0.
     */
    private int sideBounce;
    /**
     * Position within the segment, kept in 0..1023 by move. For GameEngine.cameraRacer it is a
     * screen y.
     */
    int segmentPos;
    int prevSegmentPos;
    /**
     * Height above the track, where 0 means on the ground. stepPhysics raises and lowers it by
     * verticalSpeed and the slope, and onHit sets 1 to start a crash hop. GameEngine.cameraRacer
     * uses it as a 0/1 flag.
     */
    int airHeight;
    /**
     * Highest airHeight of the current jump. The landing shake in updatePhysics scales with it.
     */
    private int peakHeight;
    /**
     * Lap counter changed by move whenever segmentIndex wraps. prevLap differing from it after
     * stepPhysics marks dirty flag 1.
     */
    int currentLap;
    private int prevLap;
    /**
     * Sprite anchor point from projectToScreen, raised by airHeight. groundScreenY keeps the
     * unraised point for shadows and bars.
     */
    int screenX;
    int screenY;
    private int groundScreenY;
    /**
     * Size factor from projectToScreen, where 4096 is full size. scalePercent holds the same
     * factor as a rounded percent.
     */
    private int screenScale;
    private int scalePercent;
    /**
     * Reused by several paths. stepPhysics stores the angleTable entry of the segment reached
     * after moving, update uses 0 and 1 as flags, and updateHarrow uses it as the distance ahead
     * of the player.
     */
    private int slopeAngle;
    /**
     * Upward speed while airborne, with 12 fractional bits. stepPhysics adds it to airHeight and
     * lowers it by 2200 per tick unit.
     */
    private int verticalSpeed;
    /**
     * Cleared at each stepPhysics and set on the step that touches down. updatePhysics then shakes
     * the screen and may start the input block.
     */
    private boolean landed;
    /**
     * offRoad from the previous step. updatePhysics plays the surface sound only when offRoad has
     * just changed to 2.
     */
    private int prevOffRoad;
    /**
     * Recomputed at the end of stepPhysics: 0 inside the road, 1 with one edge of the racer past a
     * road edge, 2 with the whole racer past it. offRoadSide is 1 for the low edge and 2 for the
     * high one.
     */
    int offRoad;
    int offRoadSide;
    /**
     * Set by onHit and cleared when hitTimer runs out. updateMovement phase 1 restarts its hold
     * timer on it, and the kind 2 code turns it into a phase change.
     */
    boolean wasHit;
    /**
     * Countdown set by onHit to Timing.hit, or Timing.crash for a crash. drawCrashed picks frames
     * from it, and tick ends the crash when it reaches 0.
     */
    int hitTimer;
    /**
     * Set by onHit with flag 0x10, and cleared by tick when the crash ends or by initialize.
     * GameEngine.cameraRacer reuses it as its one-update flash flag.
     */
    boolean crashed;
    /**
     * Crash facing, set by onHit. drawCrashed flips the sprite when it is false, and
     * drawAttachments mirrors part offsets.
     */
    private boolean facingLeft;
    /**
     * While set, updatePhysics holds finishFlashTimer at 12000, forces the brake once hitTimer is
     * below Limits.finishBrakeTime, skips boosts and ends drifts.
     */
    boolean finished;
    /**
     * Countdown used by updateMovement phases, by update's flights and by phase 3.
     */
    int phaseTimer;
    /**
     * Dodge state of steerAi. targetSegment is the segment the dodge is scheduled for, or -1 for
     * none.
     */
    private int targetSegment = 0;
    /**
     * Racer that steerAi is currently avoiding, set by checkOpponentApproach and dropped once this
     * racer has passed it.
     */
    private Racer target = null;
    /**
     * Side chosen by steerAi. 0 or 1 moves sideways, 2 and 3 hold course, and -1 means no dodge,
     * which lets updateOpponent change speed.
     */
    private int steerDir = -1;
    /**
     * Remaining boost time in 12-bit units, set by setBoostStage and lowered by delta. updateFlags
     * shows the boost parts while it is positive.
     */
    int boostTimer;
    /**
     * Gauge cost of the boost per unit of frameTime. updatePhysics subtracts frameTime *
     * boostDrain from GameEngine.nitroGauge.
     */
    int boostDrain;
    /**
     * Time into the boost animations. drawAttachments takes frame boostElapsed / 58, so 580 shows
     * frame 10.
     */
    private int boostElapsed;
    /**
     * Palette bank of sheets 2 and 3 for the boost parts, taken from the stage.
     */
    private int boostPalette;
    /**
     * Alt vehicles only. While stuntActive is set, draw swaps the straight body frame for frame
     * 11. Steering input, a landing or a crash clears these fields, and setBoostStage and jumps
     * set them.
     */
    int stuntTimer;
    boolean stuntActive;
    /**
     * While positive, updatePhysics ignores all input and move skips curve steering. Wall hits and
     * hard landings set it.
     */
    private int blockTimer;
    /**
     * Set when braking ends a drift. While it is positive the brake key is ignored.
     */
    private int brakeCooldown;
    /**
     * Set by collide when the player steers into a kind 1 or kind 3 racer. While it is positive,
     * stepPhysics adds no sideways travel for the kind 0 racer. Steering once it has fallen to
     * Limits.inputDelay clears it early.
     */
    private int impactTimer;
    /**
     * Shared timer of the autoDrive lean, counted in delta units.
     */
    static int autoLeanTimer;
    /**
     * Row of attachPoints and animation used by drawAttachments. tick sets it to 4 + steerLevel
     * for kind 0, and draw sets 4 for kind 1.
     */
    int animState;
    /**
     * Crash frame chosen by drawCrashed, or -1. drawAttachments uses it instead of animState while
     * crashed.
     */
    private int crashAnim;
    /**
     * Body lean from -4 to 4. updatePhysics lets it move one step per tick except during stunts.
     * It offsets the extents index (5 ± steerLevel) and picks the body frame 4 + steerLevel.
     */
    int steerLevel;
    /**
     * Band of the blink overlay, 0 to 2 while showing. updatePhysics advances it each tick and
     * draw shows it while it is at most 3. It is static, so all racers share one blink.
     */
    private static int blinkFrame;
    private static int blinkTimer;
    /**
     * steerLevel from the previous updatePhysics. draw snaps to the straight frame when the lean
     * flips directly between -1 and 1.
     */
    private static int prevSteerLevel;
    /**
     * Shared vertical jitter added to the kind 0 sprite. tickVariation re-rolls it when bobTimer
     * runs out.
     */
    private static int bobOffset;
    private static int bobTimer;
    /**
     * Countdowns that space out repeated sounds. Each is lowered by delta or frameTime and
     * refilled by its interval after it goes below zero.
     */
    static int offRoadSoundTimer;
    static int engineSoundTimer;
    static int skidSoundTimer;
    /**
     * Set to Limits.throttleHold on braking, at a standstill or on drift entry, and counted down
     * while not drifting. updateFlags shows the beam while it is positive, and puffs appear while
     * it is above throttleHold - throttleWindow.
     */
    static int throttleTimer;
    /**
     * Set to Limits.driftRecoveryTime when a drift ends, and counted down by stepPhysics while
     * accelerating.
     */
    private static int driftRecovery;
    /**
     * While positive, draw plays sheet 0 part 0 with its frame chosen by how much of
     * Limits.spawnLength has passed.
     */
    static int spawnAnimTimer;
    /**
     * Shared marker effect. markerIndex is the part of effectSprite that draw plays, markerElapsed
     * and markerDuration time it, and markerPriority decides which request may replace a running
     * marker, with the lower number winning.
     */
    private static int markerIndex;
    static int markerElapsed;
    private static int markerDuration;
    private static boolean markerRepeats;
    private static int markerPriority;
    /**
     * Drift smoke frame, -1 when idle. A drift start sets it to 0 when tutorialFlags[3] is 0,
     * updateFlags advances it each call, and drawAttachments draws it on tiles 0-1.
     */
    static int smokeFrame;
    /**
     * Time spent in the current updateOpponent mode. Reaching attackTime in modes 2 and 4 leads to
     * regrouping or event 2.
     */
    int modeTimer;
    /**
     * Race position. updateOpponent indexes GameEngine.racers by it, and findByRank searches by
     * it.
     */
    int rank;
    /**
     * Set by spawnRacer from levelPercents. jitterChance is the percent chance of a random change
     * to pacePercent. brakeFactor decides how much extra comes off the target when
     * GameEngine.brakeEnabled is set, namely (100 - brakeFactor) percent.
     */
    private int jitterChance;
    private int brakeFactor;
    /**
     * pacePercent is the share of the base target an opponent aims for, from 0 to 100.
     * coastPercent is the share of effMaxSpeed that stepPhysics keeps for kinds 1 and 3.
     */
    private int pacePercent;
    private int coastPercent;
    /**
     * Percentage applied to the player's speed limits before updateOpponent uses them as opponent
     * caps.
     */
    public static int speedRefPercent;
    /**
     * Held at 12000 while the racer is finished, counted down by frameTime, and cleared once speed
     * exceeds (200 << 12) * 10 / 36.
     */
    public static int finishFlashTimer = 0;
    /**
     * Shared sheets. hubSprite draws the kind 0 hub animation, effectSprite the marker and crash
     * frames (startMarker points it at sheet 1), shadowSprite the kind 0 ground shadow, and
     * cameraSprite GameEngine.cameraRacer.
     */
    static SpriteSheet hubSprite = null;
    static SpriteSheet effectSprite = null;
    static SpriteSheet shadowSprite = null;
    static SpriteSheet cameraSprite = null;
    /**
     * Request to end the current drift. Wall hits, item hits and hitObject set it, and
     * updatePhysics ends the drift and clears it.
     */
    static boolean cancelDrift;
    /**
     * Pairs of onHit flag values for side contacts in collide, with column 0 going to the player
     * and column 1 to this racer. Rows 0 to 3 serve kind 3 and rows 4 to 7 kind 1. The even row is
     * used by default, and the next row when the player holds keyRight (this racer on the lower
     * side) or keyLeft (on the higher side).
     */
    private static int[][] pushFlags = {{4, 128}, {256, 514}, {2, 256}, {128, 516}, {4, 2}, {256, 514}, {2, 4}, {128, 516}};
    /**
     * Flag masks rebuilt by updateFlags. drawAttachments draws backFlags before the body and
     * frontFlags after it.
     */
    int frontFlags;
    int backFlags;
    /**
     * Four entries per racer index, read by spawnRacer as the jitter chance, brakeFactor, pace
     * percent and coastPercent. Its 28 entries cover indexes 0 to 6.
     */
    private static int[] levelPercents = {0, 100, 88, 93, 0, 100, 88, 93, 0, 100, 75, 93, 0, 100, 75, 93, 0, 100, 60, 95, 0, 100, 60, 95, 0, 100, 50, 95};
    /**
     * Colour pairs. drawBeam and tiles 12-13 of drawAttachments use row 2, its first colour for
     * the fill lines and its second for the two edge lines.
     */
    private static int[][] beamColors = {{10649185, 12226669}, {3685657, 5330215}, {5263440, 4210752}};
    /**
     * Draw point and clip rectangle of the blink overlay. updatePhysics computes them from the
     * body bounds, and draw uses them to show one horizontal third of GameEngine.overlayImage.
     */
    private static int overlayX;
    private static int overlayY;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    /**
     * Spacing timers for the repeated hit sound in onHit and the surface sound in updatePhysics.
     */
    static int hitSoundTimer;
    static int surfaceSoundTimer;
    /**
     * Scratch points for the outline ray test in draw, reused on each call. hitPoint receives the
     * crossing from GameEngine.intersectSegments.
     */
    private int[] edgeStart = new int[2];
    private int[] edgeEnd = new int[2];
    private int[] rayStart = new int[2];
    private int[] rayEnd = new int[2];
    private int[] hitPoint = new int[2];
    /**
     * Opponent mode read by the switches in updateOpponent, and set by setMode and by other
     * racers' regrouping. tick runs updateOpponent only while it is nonzero, and mode 1 also stops
     * checkOpponentApproach from scanning GameEngine.racers.
     */
    private int mode = -1;
    /**
     * Five-slot ring of puffs shared by all racers. puffTimeLeft counts down, puffLife is the
     * starting time, and puffX and puffY are the spawn offsets from the attachment point.
     */
    private static int[] puffTimeLeft = new int[5];
    private static int[] puffLife = new int[5];
    private static int[] puffX = new int[5];
    private static int[] puffY = new int[5];
    /**
     * Time until tickPuffs fills the next slot, which is nextPuff.
     */
    private static int puffRefillTimer = 0;
    /**
     * Key states read at the start of updatePhysics and zeroed when input is blocked. Being
     * static, they hold the last kind 0 reading.
     */
    private static int brakeInput = 0;
    private static int leftInput = 0;
    private static int rightInput = 0;
    private static int nextPuff = 0;

    /**
     * Starts the shared marker when none is running or when priority is a lower number than the
     * running marker's; an equal or higher number leaves the running one alone. Callers pass 8 for
     * hit markers and 10 for terrain particles, so a hit marker can replace a particle marker, but
     * a particle cannot restart while another particle marker runs. markerRepeats is cleared, so
     * tickMarker ends the marker after timeValue instead of looping it.
     */
    private static void startMarker(final int markerValue, final int timeValue, final boolean unused, final int priority) {
        if (markerIndex == -1 || markerPriority > priority) {
            markerIndex = markerValue;
            markerElapsed = 0;
            markerDuration = timeValue;
            markerRepeats = false;
            markerPriority = priority;
            effectSprite = GameEngine.spriteSheets[1];
        }
    }

    /**
     * Called from updateEffects with frameTime converted to 12-bit seconds. Nothing happens while
     * markerIndex is -1.
     */
    static void tickMarker(final int delta) {
        // Expiry needs markerElapsed strictly above markerDuration, so reaching it exactly keeps
        // the timer alive one more tick.
        if (markerIndex >= 0 && (markerElapsed += delta) > markerDuration) {
            if (markerRepeats) {
                // A timer with markerRepeats set repeats instead of resetting, and the overshoot
                // carries over. For example, markerDuration 100, markerElapsed 95 and delta 10
                // leave 5.
                markerElapsed -= markerDuration;
                return;
            }
            resetMarker();
        }
    }

    /**
     * Puts the marker back in its idle state. tickMarker calls it when a marker ends.
     */
    static void resetMarker() {
        // markerIndex -1 marks "no timer", which both tickMarker and startMarker test.
        markerIndex = -1;
        markerElapsed = 0;
        // 100 is above the priorities that callers pass (8 and 10), so after a reset any request
        // may start.
        markerPriority = 100;
    }

    /**
     * Enters boost stage kind, from 3 to 7. Each stage plays a sound, sets GameEngine.stageTime,
     * shakes the screen, and reads its duration from stat column 7 and its gauge rate from column
     * 5; alt vehicles also get a stunt timer from column 8. The duration feeds boostTimer, which
     * updatePhysics counts down by delta. boostDrain is the rate divided by the duration, so the
     * whole rate is drained over the boost.
     */
    private void setBoostStage(final int kind) {
        this.state = kind;
        int timeValue = 0;
        int rateValue = 0;
        if (this.state == 3) {
            GameEngine.playSound(25, false, false);
            // The stages differ only in stageTime, shake strength, the stat row read and the
            // sound, which is 27 for stage 6 and 25 otherwise.
            GameEngine.stageTime = 30;
            GameEngine.shakeScreen(3000, 0, 1, 2);
            timeValue = GameEngine.readStat(3, 7);
            rateValue = GameEngine.readStat(3, 5);
            if (this.altVehicle) {
                this.stuntTimer = GameEngine.readStat(3, 8);
                // Converts the stunt stat from thousandths to 12-bit units. A stat of 500 becomes
                // (500 << 12) / 1000 = 2048.
                this.stuntTimer = (this.stuntTimer << 12) / 1000;
                this.stuntActive = true;
            }
        }
        else if (this.state == 4) {
            GameEngine.playSound(25, false, false);
            GameEngine.stageTime = 50;
            GameEngine.shakeScreen(3000, 0, 1, 3);
            timeValue = GameEngine.readStat(4, 7);
            rateValue = GameEngine.readStat(4, 5);
            if (this.altVehicle) {
                this.stuntTimer = GameEngine.readStat(4, 8);
                this.stuntTimer = (this.stuntTimer << 12) / 1000;
                this.stuntActive = true;
            }
        }
        else if (this.state == 5) {
            GameEngine.playSound(25, false, false);
            GameEngine.stageTime = 70;
            GameEngine.shakeScreen(3000, 0, 1, 3);
            timeValue = GameEngine.readStat(5, 7);
            rateValue = GameEngine.readStat(5, 5);
            if (this.altVehicle) {
                this.stuntTimer = GameEngine.readStat(5, 8);
                this.stuntTimer = (this.stuntTimer << 12) / 1000;
                this.stuntActive = true;
            }
        }
        else if (this.state == 6) {
            GameEngine.playSound(27, false, false);
            GameEngine.stageTime = 120;
            GameEngine.shakeScreen(3000, 0, 1, 3);
            timeValue = GameEngine.readStat(6, 7);
            // Stage 6 takes its gauge rate from GameEngine.timeBase >> 12 instead of stat column
            // 5. updatePhysics enters it only when the gauge equals GameEngine.nitroMax.
            rateValue = GameEngine.timeBase >> 12;
            if (this.altVehicle) {
                this.stuntTimer = GameEngine.readStat(6, 8);
                this.stuntTimer = (this.stuntTimer << 12) / 1000;
                this.stuntActive = true;
            }
        }
        else if (this.state == 7) {
            GameEngine.playSound(25, false, false);
            GameEngine.stageTime = 120;
            GameEngine.shakeScreen(3000, 0, 1, 3);
            timeValue = GameEngine.readStat(7, 7);
            rateValue = GameEngine.readStat(7, 5);
            if (this.altVehicle) {
                this.stuntTimer = GameEngine.readStat(7, 8);
                this.stuntTimer = (this.stuntTimer << 12) / 1000;
                this.stuntActive = true;
            }
        }
        // Kind 7 skips the speedScale percentage. Every other kind has its time, and stunt timer
        // if altVehicle, scaled by it: timeValue 200 at speedScale 150 becomes 300.
        if (this.state != 7) {
            timeValue = timeValue * GameEngine.speedScale / 100;
            if (this.altVehicle) {
                this.stuntTimer *= GameEngine.speedScale;
                this.stuntTimer /= 100;
            }
        }
        // Both results are 12-bit fixed point, where 4096 means 1.0. For example, rateValue 3 and
        // timeValue 6 give 3*4096/6 = 2048, and timeValue 250 gives boostTimer 250*4096/1000 =
        // 1024. A kind outside 3..7, or a stat of zero, leaves timeValue at 0, and this division
        // then throws ArithmeticException.
        this.boostDrain = (rateValue << 12) / timeValue;
        this.boostTimer = (timeValue << 12) / 1000;
        this.boostElapsed = 0;
        // The bank follows the stage, so stage 3 uses bank 0 and stage 7 bank 4. The next line
        // clamps it to the banks that sheet 3 has.
        this.boostPalette = this.state - 3;
        this.boostPalette = ((this.boostPalette < 0) ? 0 : ((this.boostPalette > GameEngine.spriteSheets[3].paletteBankCount - 1) ? (GameEngine.spriteSheets[3].paletteBankCount - 1) : this.boostPalette));
    }

    /**
     * Called at the end of tick for kinds 0 and 1, so the flags describe the state after that
     * tick's movement.
     */
    public final void updateFlags() {
        // Both masks are rebuilt from zero on every call. Their bits are the same values
        // drawAttachments tests in its flags argument, such as 0x10000, 0x2000, 0x20 and 0x40000.
        this.frontFlags = 0;
        this.backFlags = 0;
        if (this.kind == 1) {
            this.frontFlags |= 262144;
            if (this.state >= 3) {
                // This assignment replaces the mask. In boost stages the 0x40000 bit set just
                // above is dropped, leaving 0x20 for the boost part on tiles 8-9, plus 0x10000 if
                // the next test passes.
                this.frontFlags = 32;
            }
            // 0x10000 draws the spriteIndexTable column 13 cell on tiles 0-1. Kind 1 needs the
            // horn and a free current lane for it, and kind 0 only the free lane.
            if (GameEngine.hornActive && GameEngine.laneOccupancy(GameEngine.currentLane) == 0) {
                this.frontFlags |= 65536;
            }
        }
        else if (this.kind == 0) {
            this.frontFlags |= 262144;
            // Bit 0x2 goes into backFlags, so the beam on tiles 10-13 is drawn behind the body. It
            // needs the racer on the ground, throttleTimer running and no crash.
            if (this.airHeight == 0 && Racer.throttleTimer > 0 && !this.crashed) {
                this.backFlags |= 0x2;
            }
            this.backFlags |= 2048;
            this.backFlags |= 128;
            // Bit 0x1 draws the puff ring on tiles 16-18 while drifting.
            if (this.driftDirection != 0) {
                this.frontFlags |= 0x1;
            }
            // Bit 0x10 draws drawPuffs on tiles 10-11 while driving straight on the ground outside
            // screen mode 33.
            if (this.airHeight == 0 && this.driftDirection == 0 && !this.crashed && GameEngine.screenMode != 33) {
                this.frontFlags |= 0x10;
            }
            // 0x2000 draws the column 13 cell on tiles 0-1 while in state 0.
            if (this.state == 0) {
                this.frontFlags |= 8192;
            }
            if (GameEngine.laneOccupancy(GameEngine.currentLane) == 0) {
                this.frontFlags |= 65536;
            }
            // 0x20 starts the boost animation on tiles 8-9. On the ground, 0x4000 adds the
            // one-shot part on tiles 16-18, and 0x8000 adds the looping part in stage 6.
            if (this.boostTimer > 0) {
                this.frontFlags |= 0x20;
            }
            if (this.boostTimer > 0 && this.airHeight == 0) {
                this.frontFlags |= 16384;
                if (this.state == 6) {
                    this.frontFlags |= 32768;
                }
            }
            // 0x20000 loops sheet 5 part 5 on tiles 10-11 while the lap bonus runs and the racer
            // moves on the ground.
            if (GameEngine.lapBonusActive && this.speed > 0 && this.airHeight == 0 && this.kind == 0 && !this.crashed) {
                this.frontFlags |= 0x20000;
            }
            // Scene 8 adds the sheet 5 part 9 loop on tile 14.
            if (GameEngine.sceneId == 8) {
                this.frontFlags |= 64;
            }
            // This reduces to "crashed, or animState is 0, 1, 7 or 8". These are the only
            // animations that case 19 of drawAttachments maps to a slot.
            if ((!this.crashed && (this.animState == 1 || this.animState == 0 || this.animState == 7 || this.animState == 8)) || this.crashed) {
                // 0x100 is set only when the type's frame row has a shape in column 5. Case 19 of
                // drawAttachments reads that shape to pick the part.
                final int frameRow = GameEngine.spriteIndexTable[this.typeIndex][11];
                if (GameEngine.typeFrames[frameRow][GameEngine.typeVariants[this.typeIndex]][5] != -1) {
                    this.frontFlags |= 256;
                }
            }
        }
        // The condition short-circuits, so smokeFrame advances only for kind 0, non-variant
        // racers with a running counter. It is set to -1 once it reaches the frame count of sheet
        // 5 part 6, so drawAttachments never draws a frame index past the last one.
        if (this.kind == 0 && (smokeFrame >= 0 && !this.altVehicle && ++smokeFrame >= GameEngine.spriteSheets[5].getAnimFrameCount(6))) {
            smokeFrame = -1;
        }
    }

    /**
     * Walks the parts of the current animation (crashAnim while crashed, otherwise animState). For
     * each part it draws the effect tied to that part's tile number when the matching bit of flags
     * is set. Offsets come from attachPoints, scaled by scaleByPercent, so effects follow the
     * body's size. draw calls it twice, with backFlags before the body and frontFlags after it.
     */
    private void drawAttachments(final int flags, final int baseX, final int baseY) {
        final SpriteSheet spriteRef = this.sprite;
        boolean mirrored = false;
        int anim;
        // crashAnim comes from drawCrashed, so a crashed racer's parts follow its crash frame.
        // Facing right mirrors the x offsets.
        if (this.crashed && this.crashAnim >= 0) {
            anim = this.crashAnim;
            if (!this.facingLeft) {
                mirrored = true;
            }
        }
        else {
            anim = this.animState;
        }
        // Nothing is drawn when attachPoints has no row for this animation. The row array has 12
        // slots, and loadAttachPoints fills them.
        if (this.attachPoints != null && anim < this.attachPoints.length && this.attachPoints[anim] != null) {
            final short[] points = this.attachPoints[anim];
            // Parts are visited in sheet order, so effects on later parts are drawn over earlier
            // ones.
            final int boneFrame = spriteRef.getCellPartCount(anim);
            for (int boneIdx = 0; boneIdx < boneFrame; ++boneIdx) {
                int dx = 0;
                int dy = 0;
                final int cellIndex = spriteRef.getCellTile(anim, boneIdx);
                // cells below 31 have an attachment offset pair
                if (cellIndex < 31) {
                    final int pointIdx = cellIndex << 1;
                    dx = this.scaleByPercent(points[pointIdx]);
                    dy = this.scaleByPercent(points[pointIdx + 1]);
                    if (mirrored) {
                        dx = -dx;
                    }
                }
                final int x = baseX + dx;
                final int y = baseY + dy;
                // The tile number of the part decides which effect it anchors. Tiles with no case
                // draw nothing.
                switch (cellIndex) {
                    case 0:
                    case 1: {
                        // Drift smoke uses the shared smokeFrame counter from updateFlags.
                        // driftDirection 1 draws it unflipped, and any other value draws it
                        // flipped.
                        if (this.kind == 0 && smokeFrame >= 0 && !this.altVehicle) {
                            GameEngine.spriteSheets[5].paintTransformed(GameEngine.screenGraphics, 6, smokeFrame, x, y, (this.driftDirection == 1) ? 0 : 1, 0, 0);
                        }
                        // Kind 1 draws the column 13 cell scaled by scalePercent, and other kinds
                        // draw it at full size.
                        if ((flags & 0x10000) != 0x0) {
                            if (this.kind == 1) {
                                GameEngine.spriteSheets[5].drawCellScaled(GameEngine.screenGraphics, GameEngine.spriteIndexTable[this.typeIndex][13], x, y, 0, this.scalePercent);
                            }
                            else {
                                GameEngine.spriteSheets[5].drawCell(GameEngine.screenGraphics, GameEngine.spriteIndexTable[this.typeIndex][13], x, y, 0, 0, 0);
                            }
                        }
                        if ((flags & 0x2000) != 0x0) {
                            GameEngine.spriteSheets[5].drawCell(GameEngine.screenGraphics, GameEngine.spriteIndexTable[this.typeIndex][13], x, y, 0, 0, 0);
                        }
                        break;
                    }
                    case 8:
                    case 9: {
                        if ((flags & 0x20) != 0x0) {
                            // A new boost frame starts every 58 units of boostElapsed.
                            // updatePhysics raises it by frameTime and updateOpponent by animStep.
                            final int frame = this.boostElapsed / 58;
                            final int wrap = GameEngine.spriteSheets[3].getAnimFrameCount(0);
                            // The player plays sheet 3 part 0 once through. After boostElapsed/58
                            // passes its frame count, it falls back to the looping sheet 2 part.
                            // Other racers always use sheet 2, scaled by screenScale*100/4096
                            // rounded, so a screenScale of 2048 draws at 50.
                            if (this.kind == 0 && frame < wrap) {
                                GameEngine.spriteSheets[3].setPaletteBank(this.boostPalette);
                                GameEngine.spriteSheets[3].paintTransformed(GameEngine.screenGraphics, 0, frame % wrap, x, y, 0, 0, 0);
                                break;
                            }
                            // After the one-shot part, and for racers other than kind 0, sheet 2
                            // part 0 loops on frame % frameCount. For example, frame 25 with 8
                            // frames shows frame 1.
                            final int frameCount = GameEngine.spriteSheets[2].getAnimFrameCount(0);
                            GameEngine.spriteSheets[2].setPaletteBank(this.boostPalette);
                            if (this.kind == 0) {
                                GameEngine.spriteSheets[2].drawCell(GameEngine.screenGraphics, frame % frameCount, x, y, 0, 0, 0);
                                break;
                            }
                            GameEngine.spriteSheets[2].drawCellScaled(GameEngine.screenGraphics, frame % frameCount, x, y, 0, this.screenScale * 100 + 2048 >> 12);
                        }
                        break;
                    }
                    case 10:
                    case 11: {
                        if ((flags & 0x2) != 0x0) {
                            this.drawBeam(x, y);
                        }
                        if ((flags & 0x20000) != 0x0) {
                            final int frames = GameEngine.spriteSheets[5].getAnimFrameCount(5);
                            // Loops sheet 5 part 5 on the global frame counter. Tile 11 draws it
                            // flipped.
                            GameEngine.spriteSheets[5].paintTransformed(GameEngine.screenGraphics, 5, GameEngine.frameCounter % frames, x, y, (cellIndex == 11) ? 1 : 0, 0, 0);
                        }
                        if ((flags & 0x10) != 0x0) {
                            this.drawPuffs(x, y);
                        }
                        break;
                    }
                    case 12:
                    case 13: {
                        if ((flags & 0x2) != 0x0) {
                            // vx is the horizontal run over the 70-pixel drop. It is 50 times
                            // cosFixed(quarterAngleSteps - slant) / cosFixed(slant), plus half the
                            // part's offset from screenX. This is the same slant drawBeam uses.
                            final int slant = -this.heading;
                            final int vx = 50 * GameEngine.cosFixed(GameEngine.quarterAngleSteps - slant) / GameEngine.cosFixed(slant) + ((x - this.screenX) >> 1);
                            GameEngine.screenGraphics.setColor(Racer.beamColors[2][0]);
                            // Eight lines fill x - 4 to x + 3 in the first colour, then the outer
                            // lines at x - 4 and x + 4 are redrawn in the second.
                            for (int i = -4; i < 4; ++i) {
                                GameEngine.screenGraphics.drawLine(x + i, y, x + i + vx, y + 70);
                            }
                            GameEngine.screenGraphics.setColor(Racer.beamColors[2][1]);
                            GameEngine.screenGraphics.drawLine(x - 4, y, x - 4 + vx, y + 70);
                            GameEngine.screenGraphics.drawLine(x + 4, y, x + 4 + vx, y + 70);
                        }
                        break;
                    }
                    case 14: {
                        if ((flags & 0x40) != 0x0) {
                            final int frames = GameEngine.spriteSheets[5].getAnimFrameCount(9);
                            GameEngine.spriteSheets[5].paintTransformed(GameEngine.screenGraphics, 9, GameEngine.frameCounter % frames, x, y, 0, 0, 0);
                        }
                        break;
                    }
                    case 16:
                    case 17:
                    case 18: {
                        if ((flags & 0x1) != 0x0) {
                            final int slant = -this.heading;
                            final int vx = 50 * GameEngine.cosFixed(GameEngine.quarterAngleSteps - slant) / GameEngine.cosFixed(slant) + ((x - this.screenX) >> 1);
                            for (int i = 0; i < 5; ++i) {
                                if (Racer.puffTimeLeft[i] > 0) {
                                    // fadeRatio runs from 0 up toward 4096 as puffTimeLeft falls.
                                    // For example, puffLife 20 with puffTimeLeft 15 gives
                                    // (5<<12)/20 = 1024. Only slots with puffTimeLeft above 0 are
                                    // drawn.
                                    final int fadeRatio = ((Racer.puffLife[i] - Racer.puffTimeLeft[i]) << 12) / Racer.puffLife[i];
                                    // growth is the scale range times fadeRatio. The view term
                                    // (viewDistance plus three times the absolute cosFixed of the
                                    // angle between steerPosition and the camera) widens it before
                                    // it is added to the start scale.
                                    final int growth = (Effects.particleEndScale - Effects.particleStartScale) * fadeRatio;
                                    final int relAngle = this.steerPosition - GameEngine.cameraAngle;
                                    final int perspective = GameEngine.viewDistance + Math.abs(GameEngine.cosFixed(GameEngine.quarterAngleSteps - relAngle)) * 3;
                                    final int size = Effects.particleStartScale + (growth * (perspective + 2048 >> 12) + 2048 >> 12);
                                    // alpha holds the puff size as a rounded percent, which is the
                                    // last argument of drawCellScaled. A size of 2048 gives 50.
                                    final int alpha = size * 100 + 2048 >> 12;
                                    final int driftX = vx * fadeRatio;
                                    final int driftY = fadeRatio * 70;
                                    // Puffs drift from their spawn offset by vx and 70 pixels in
                                    // proportion to fadeRatio. At fadeRatio 2048 a puff has moved
                                    // half of each.
                                    final int relX = Racer.puffX[i] + x + (driftX + 2048 >> 12);
                                    final int relY = Racer.puffY[i] + y + (driftY + 2048 >> 12);
                                    GameEngine.spriteSheets[5].drawCellScaled(GameEngine.screenGraphics, 0, relX, relY, 0, alpha);
                                }
                            }
                        }
                        if ((flags & 0x4000) != 0x0) {
                            final int frameCount = GameEngine.spriteSheets[3].getAnimFrameCount(1);
                            // The one-shot part stops drawing once boostElapsed / 58 passes its
                            // frame count. The looping part below keeps cycling.
                            final int frame = this.boostElapsed / 58;
                            if (frame < frameCount) {
                                GameEngine.spriteSheets[3].setPaletteBank(this.boostPalette);
                                GameEngine.spriteSheets[3].paintTransformed(GameEngine.screenGraphics, 1, frame % frameCount, x, y, 0, 0, 0);
                            }
                        }
                        if ((flags & 0x8000) != 0x0) {
                            final int wrap = GameEngine.spriteSheets[3].getAnimFrameCount(2);
                            final int frame = this.boostElapsed / 58;
                            GameEngine.spriteSheets[3].setPaletteBank(this.boostPalette);
                            GameEngine.spriteSheets[3].paintTransformed(GameEngine.screenGraphics, 2, frame % wrap, x, y, 0, 0, 0);
                        }
                        break;
                    }
                    case 19: {
                        if ((flags & 0x100) != 0x0) {
                            final int frameRow = GameEngine.spriteIndexTable[this.typeIndex][11];
                            // Column 5 of the type's frame row gives the shape, and typeSlots
                            // gives the palette bank of sheet 76.
                            final short shape = GameEngine.typeFrames[frameRow][GameEngine.typeVariants[this.typeIndex]][5];
                            final byte palette = GameEngine.typeSlots[this.typeIndex];
                            int slotIdx = 0;
                            int bank = 0;
                            if (!this.crashed) {
                                // Upright animations map to a slot and bank: 0 gives slot 0 bank
                                // 0, 1 gives slot 1 bank 0, 7 gives slot 1 bank 1, and 8 gives
                                // slot 0 bank 1. Any other animation keeps slot 0 bank 0.
                                switch (anim) {
                                    case 0: {
                                        slotIdx = 0;
                                        break;
                                    }
                                    case 1: {
                                        slotIdx = 1;
                                        break;
                                    }
                                    case 7: {
                                        slotIdx = 1;
                                        bank = 1;
                                        break;
                                    }
                                    case 8: {
                                        slotIdx = 0;
                                        bank = 1;
                                        break;
                                    }
                                }
                            }
                            else {
                                switch (anim) {
                                    case 0: {
                                        slotIdx = 0;
                                        bank = 0;
                                        // While crashed, bank bit 0 is set when facing right.
                                        // Attack animations other than 0 and 1 use banks 2 and 3.
                                        bank |= (this.facingLeft ? 0 : 1);
                                        break;
                                    }
                                    case 1: {
                                        slotIdx = 1;
                                        bank = 0;
                                        bank |= (this.facingLeft ? 0 : 1);
                                        break;
                                    }
                                    default: {
                                        slotIdx = 0;
                                        bank = 2;
                                        bank |= (this.facingLeft ? 0 : 1);
                                        break;
                                    }
                                }
                            }
                            // Two parts per shape follow part 12, picked by slot. Shape 3 with
                            // slot 1 gives part 19.
                            final int part = 12 + (shape << 1) + slotIdx;
                            GameEngine.spriteSheets[76].setPaletteBank(palette);
                            // A scalePercent other than 100 is drawn scaled only in fastMode.
                            // Otherwise the part is drawn at full size.
                            if (GameEngine.scalingEnabled && this.scalePercent != 100) {
                                GameEngine.spriteSheets[76].drawCellScaled(GameEngine.screenGraphics, part, x, y, bank, this.scalePercent);
                                break;
                            }
                            GameEngine.spriteSheets[76].drawCell(GameEngine.screenGraphics, part, x, y, bank, 0, 0);
                        }
                        break;
                    }
                    case 30: {
                        if ((flags & 0x40000) != 0x0) {
                            int palIdx = 0;
                            // Sheet 1 cell 56 uses palette 2 for crash frames other than 0 and 1.
                            if (this.crashed && anim != 1 && anim != 0) {
                                palIdx = 2;
                            }
                            GameEngine.spriteSheets[1].drawCellScaled(GameEngine.screenGraphics, 56, x, y, palIdx, this.scalePercent);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            return;
        }
    }

    /**
     * Used by updateMovement phases 1 and 2 to keep a lateral goal inside the drivable width of
     * the current segment, using the unsteered half-width extents[5].
     */
    private int clampToBounds(final int value) {
        final int maxDist = this.extents[5];
        // Flag bit 0 narrows the left edge by one trackSpan, and bit 1 narrows the right edge.
        // Both edges are also inset by extents[5]. With half width 1000, span 300, inset 50
        // and bit 0 set, the range is -650..950.
        final int minX = -GameEngine.roadHalfWidth + (GameEngine.segmentFlags[this.segmentIndex] & 0x1) * GameEngine.laneWidth + maxDist;
        final int maxX = GameEngine.roadHalfWidth - (GameEngine.segmentFlags[this.segmentIndex] >> 1 & 0x1) * GameEngine.laneWidth - maxDist;
        if (value < minX) {
            return minX;
        }
        else if (value > maxX) {
            return maxX;
        }
        return value;
    }

    // scales a value by scalePercent, rounded through fixed point
    private final int scaleByPercent(final int value) {
        int ret = value;
        // Scaling applies only in fastMode or to non-player racers, and only when scalePercent is
        // more than 2 away from 100. Values 98 to 102 pass through unchanged.
        if ((GameEngine.scalingEnabled || this != GameEngine.playerRacer) && Math.abs(this.scalePercent - 100) > 2) {
            final int scaled = (value << 12) * this.scalePercent / 100;
            // The shift right and back left drops the fraction after adding half of trackScale. The
            // +2048 >> 12 then returns an integer. For example, value 10 at scalePercent 50 gives
            // 20480; with trackScale 4096, adding 2048 and truncating still gives 20480, which
            // returns 5.
            ret = (scaled + (GameEngine.viewDistance >> 1) >> 12 << 12) + 2048 >> 12;
        }
        return ret;
    }

    /**
     * mode drives the switches in updateOpponent. Mode 1 also stops checkOpponentApproach from
     * scanning GameEngine.racers.
     */
    final void setMode(final int index) {
        this.mode = index;
    }

    /**
     * The loop body runs once, with pass 0. It writes the speed passed as rank into
     * racers[0].targetSpeed when that racer is kind 1, not crashed, and the value is not negative.
     * Callers pass their own targetSpeed.
     */
    private static void applyTargetSpeed(final int index, final int rank) {
        for (int pass = 0; pass >= 0; --pass) {
            if (GameEngine.racers[0].kind == 1 && !GameEngine.racers[0].crashed && rank >= 0) {
                GameEngine.racers[0].targetSpeed = rank;
            }
        }
    }

    /**
     * kind picks the update and draw branches. Fields without initializers keep Java defaults
     * until initialize or the spawn code sets them.
     */
    Racer(final int kind) {
        this.kind = kind;
    }

    Racer() {
        // kind -1 matches neither branch of updateFlags, so both of its masks stay 0.
        this.kind = -1;
    }

    /**
     * Scans rows 21 down to 0 of rankTable[23] for the first whose column 5 equals this type's
     * racerStats column 7. It then maps the step count 0..21 onto 0..10 as found * 10 / 21. With
     * no match the result is 0, the same as a match on the first row scanned.
     */
    final int skillLevel() {
        int found = 0;
        for (int i = 0; i < 22; i++) {
            if (GameEngine.rankTable[23][21 - i][5] == GameEngine.racerStats[typeIndex][7]) {
                found = i;
                break;
            }
        }
        // For example, a match after 15 steps gives 150 / 21 = 7, and after 21 steps gives 10.
        return found * 10 / 21;
    }

    /**
     * Tests whether the two racers' lateral spans touch, using this racer's steerLevel to index
     * both extents arrays. Equal offsets count as touching.
     */
    private boolean overlapsSideways(Racer other) {
        int plusExtent = extents[5 + steerLevel];
        int minusExtent = extents[5 - steerLevel];
        int otherPlus = other.extents[5 + steerLevel];
        int otherMinus = other.extents[5 - steerLevel];
        int pos = this.lateralOffset;
        int otherPos = other.lateralOffset;
        if (pos == otherPos) {
            return true;
        }
        // Racers whose previous offsets were in the opposite order count as overlapping even with
        // a gap, so a racer that crossed straight through the other is still caught. Otherwise the
        // spans must overlap. For example, this racer at 500 with half-width 150 reaches down to
        // 350, which is below another racer at 200 whose high edge is 400.
        if (pos > otherPos && (prevLateralOffset < other.prevLateralOffset || pos - plusExtent < otherPos + otherMinus)) {
            return true;
        }
        if (pos < otherPos && (prevLateralOffset > other.prevLateralOffset || pos + minusExtent > otherPos - otherPlus)) {
            return true;
        }
        return false;
    }

    /**
     * Resolves contact between this racer and other. With testOnly it only reports whether contact
     * would happen a short way ahead, which is how passingSide probes for steerAi and
     * checkOpponentApproach. Along-track gaps come from wrappedOffset for the current and previous
     * positions. Four windows are tried, each needing overlapsSideways: side by side while
     * slightly ahead, a rear contact from ahead, side by side while slightly behind, and a rear
     * contact from behind. It returns true when a window matched.
     */
    private boolean collide(Racer other, boolean testOnly) {
        // A crashed racer takes part only when it is kind 0. The other racer must be enabled and
        // not crashed, or be kind 0.
        if (enabled && (!crashed || kind == 0)) {
            if (this != other && (other.enabled && !other.crashed || other.kind == 0)) {
                // Racers more than 100 apart in airHeight pass each other without contact.
                if (Math.abs(airHeight - other.airHeight) > 100) {
                    return false;
                }
                int plusExtent = extents[5 + steerLevel];
                int minusExtent = extents[5 - steerLevel];
                int depth = extents[11];
                int otherPlus = other.extents[5 + steerLevel];
                int otherMinus = other.extents[5 - steerLevel];
                int otherDepth = other.extents[11];
                int otherLateral = other.lateralOffset;
                // distance is positive when this racer is ahead of other, measured the shorter way
                // round the track.
                int distance = wrappedOffset(segmentIndex, segmentPos, other.segmentIndex, other.segmentPos);
                int lastDistance = wrappedOffset(prevSegmentIndex, this.prevSegmentPos, other.prevSegmentIndex, other.prevSegmentPos);
                // In probe mode, a same-direction racer counts only when this racer is behind it
                // by up to 3072. An opposite-direction racer counts only when this racer is ahead
                // of it by up to 3072.
                if (testOnly && ((distance > 0 || distance < -3072) && oncoming == other.oncoming || (distance < 0 || distance > 3072) && oncoming != other.oncoming)) {
                    return false;
                }
                // The probe then shifts distance by 3072 so the windows below test the spot 3072
                // further on. A same-direction gap of -2000 becomes 1072.
                if (testOnly && (distance < 0 && oncoming == other.oncoming || distance > 0 && oncoming != other.oncoming)) {
                    if (distance < 0) {
                        distance += 3072;
                    } else {
                        distance -= 3072;
                    }
                }
                // speedGap is the difference in speed, passed to onHit as speedDiff.
                int speedGap = Math.abs(other.speed - speed);
                // Window one: this racer was level or ahead last step, and both then and now it is
                // less than other's depth ahead, so the two run side by side and are pushed apart
                // sideways.
                if (lastDistance >= 0 && lastDistance - otherDepth < 0 && distance - otherDepth < 0) {
                    if (overlapsSideways(other)) {
                        if (!testOnly) {
                            if (prevLateralOffset < other.prevLateralOffset) {
                                // This racer was on the lower side last step, so it is placed
                                // flush below other: other's low edge minus this racer's high
                                // half-width.
                                this.lateralOffset = otherLateral - otherPlus - minusExtent;
                                if (other.kind == 0 && (kind == 1 || kind == 3)) {
                                    if (other.state < 5) {
                                        // The flag row pair is chosen by kind and by whether the
                                        // player holds keyRight. Both racers then get their
                                        // reactions from pushFlags.
                                        int flagRow = kind == 1 ? 6 : 2;
                                        if (GameEngine.isKeyDown(GameEngine.keyRight)) {
                                            flagRow++;
                                        }
                                        other.onHit(this, pushFlags[flagRow][0], speedGap);
                                        onHit(other, pushFlags[flagRow][1], speedGap);
                                        if (GameEngine.isKeyDown(GameEngine.keyRight) && !crashed) {
                                            // Pressing into the contact starts impactTimer on the
                                            // player, which suppresses its sideways travel in
                                            // stepPhysics for a while.
                                            GameEngine.playerRacer.impactTimer = Timing.impact;
                                        }
                                    } else {
                                        // In boost stages 5 and up the player is not pushed. This
                                        // racer is crashed by it instead.
                                        crashInto(other, this, speedGap);
                                    }
                                }
                            } else {
                                this.lateralOffset = otherLateral + otherMinus + plusExtent;
                                if (other.kind == 0 && (kind == 1 || kind == 3)) {
                                    if (other.state < 5) {
                                        int flagRow = kind == 1 ? 4 : 0;
                                        if (GameEngine.isKeyDown(GameEngine.keyLeft)) {
                                            flagRow++;
                                        }
                                        other.onHit(this, pushFlags[flagRow][0], speedGap);
                                        onHit(other, pushFlags[flagRow][1], speedGap);
                                        if (GameEngine.isKeyDown(GameEngine.keyLeft) && !crashed) {
                                            GameEngine.playerRacer.impactTimer = Timing.impact;
                                        }
                                    } else {
                                        crashInto(other, this, speedGap);
                                    }
                                }
                            }
                        }
                        return true;
                    }
                } else if (lastDistance >= 0 && distance - otherDepth > -3072 && distance - otherDepth < 0 && overlapsSideways(other)) {
                    // Window two: this racer was at least other's depth ahead last step and is now
                    // inside that depth, with less than 3072 of overlap.
                    if (!testOnly) {
                        // head-on
                        if (oncoming == !other.oncoming) {
                            // combinedSpeed adds both speeds, so a head-on contact counts as much
                            // harder than a same-direction bump.
                            int combinedSpeed = other.speed + speed;
                            if (kind == 2) {
                                // Kind 2 loses half its speed in a head-on contact. Each side then
                                // gets flag 32, unless the other racer is in boost stage 5 or up,
                                // which registers a crash instead.
                                speed >>= 1;
                                if (other.state < 5) {
                                    if (other.kind == 0) {
                                        GameEngine.triggerEvent(7);
                                    }
                                    // Text 1118 is shown only when neither the sidekick is running
                                    // nor the guard is in phase 1.
                                    if ((!GameEngine.sidekick.enabled || GameEngine.sidekick.crashed) && (!GameEngine.guard.enabled || GameEngine.guard.phase != 1)) {
                                        GameEngine.showText(1118);
                                    }
                                    other.onHit(this, 32, combinedSpeed);
                                } else {
                                    GameEngine.registerCrash();
                                }
                                onHit(other, 32, combinedSpeed);
                            } else {
                                other.onHit(this, 32, combinedSpeed);
                                onHit(other, 1, combinedSpeed);
                            }
                            return true;
                        }
                        // Moves this racer forward so it sits exactly other's depth ahead. With
                        // distance 300 and depth 500 it moves 200.
                        move(otherDepth - distance);
                        // This racer also gains half the speed difference.
                        speed += speedGap >> 1;
                        if (other.state < 5) {
                            other.onHit(this, 1, speedGap);
                            // The other racer takes a rear contact (flag 1). This racer loses
                            // stamina, and kinds 1 and 3 crash once it is gone; otherwise they
                            // only take a bump (flag 8).
                            drainStamina();
                            if (stamina <= 0 && (kind == 1 || kind == 3)) {
                                if (other.kind == 0) {
                                    GameEngine.registerCrash();
                                    GameEngine.reportHit(this, 16);
                                }
                                onHit(other, 16, speedGap);
                            } else {
                                onHit(other, 8, speedGap);
                            }
                        } else {
                            // A boost stage of 5 or more empties this racer's stamina and crashes
                            // it.
                            stamina = 0;
                            crashInto(other, this, speedGap);
                        }
                    }
                    return true;
                }
                // Window three: this racer was level or behind last step, within its own depth,
                // and is still within it, so the two run side by side.
                if (lastDistance <= 0 && lastDistance > -depth && distance > -depth) {
                    if (overlapsSideways(other)) {
                        if (!testOnly) {
                            if (prevLateralOffset < other.prevLateralOffset) {
                                this.lateralOffset = otherLateral - otherPlus - minusExtent;
                                if (other.kind == 0 && (kind == 1 || kind == 3)) {
                                    if (other.state < 5) {
                                        int flagRow = kind == 1 ? 6 : 2;
                                        if (GameEngine.isKeyDown(GameEngine.keyRight)) {
                                            flagRow++;
                                        }
                                        other.onHit(this, pushFlags[flagRow][0], speedGap);
                                        onHit(other, pushFlags[flagRow][1], speedGap);
                                        if (GameEngine.isKeyDown(GameEngine.keyRight) && !crashed) {
                                            GameEngine.playerRacer.impactTimer = Timing.impact;
                                        }
                                    } else {
                                        crashInto(other, this, speedGap);
                                    }
                                }
                            } else {
                                this.lateralOffset = otherLateral + otherMinus + plusExtent;
                                if (other.kind == 0 && (kind == 1 || kind == 3)) {
                                    if (other.state < 5) {
                                        int flagRow = kind == 1 ? 4 : 0;
                                        if (GameEngine.isKeyDown(GameEngine.keyLeft)) {
                                            flagRow++;
                                        }
                                        other.onHit(this, pushFlags[flagRow][0], speedGap);
                                        onHit(other, pushFlags[flagRow][1], speedGap);
                                        if (GameEngine.isKeyDown(GameEngine.keyLeft) && !crashed) {
                                            GameEngine.playerRacer.impactTimer = Timing.impact;
                                        }
                                    } else {
                                        crashInto(other, this, speedGap);
                                    }
                                }
                            }
                        }
                        return true;
                    }
                } else if (lastDistance <= 0 && distance < 3072 && distance > -depth && overlapsSideways(other)) {
                    // Window four: this racer has moved up from further behind to within its own
                    // depth, with a gap under 3072.
                    if (!testOnly) {
                        if (other.state < 5) {
                            // Moves this racer back so it sits exactly its own depth behind. With
                            // distance -100 and depth 400 it moves -300 and ends at -400.
                            move(-distance - depth);
                            other.onHit(this, 8, speedGap);
                            onHit(other, 1, speedGap);
                        } else {
                            crashInto(other, this, speedGap);
                        }
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Crashes victim with flag 0x10. When the kind 0 racer caused the crash and the victim is not
     * kind 2, the crash is also registered and reported.
     */
    private static void crashInto(Racer hitter, Racer victim, int speedDiff) {
        if (hitter.kind == 0 && victim.kind != 2) {
            GameEngine.registerCrash();
            GameEngine.reportHit(victim, 16);
        }
        victim.onHit(hitter, 16, speedDiff);
    }

    /**
     * Obstacle check for kind 1 racers. On entering a new segment it passes each type 3 object to
     * hitObject with solid false, so only the link and removal behaviours apply. In game mode 6,
     * while events are unlocked, it marks event items of type 1 that the racer's span touches.
     */
    private void checkObstacles() {
        if (kind != 1) {
            return;
        }
        int plusExtent = extents[5 + steerLevel];
        int minusExtent = extents[5 - steerLevel];
        int left = lateralOffset - plusExtent;
        int right = lateralOffset + minusExtent;
        int leftBorder = GameEngine.segmentFlags[this.segmentIndex] & 1;
        int rightBorder = GameEngine.segmentFlags[this.segmentIndex] >> 1 & 1;
        // Runs once per segment entered, using prevSegmentIndex from the last stepPhysics.
        if (prevSegmentIndex != this.segmentIndex) {
            for (int slot = 0; slot < GameEngine.objectsPerSegment; slot++) {
                int objectSlot = this.segmentIndex * GameEngine.objectsPerSegment + slot;
                int entry = GameEngine.segmentObjects[this.segmentIndex * GameEngine.objectsPerSegment + slot];
                // the top four bits hold the entry type
                if ((entry >> 28 & 0xf) == 3) {
                    int def = entry & 0xffff;
                    if (GameEngine.objectDefs[def] != null) {
                        // Bits 17-18 of the entry mark a mirrored object.
                        int mirrored = (entry >> 17 & 3) != 0 ? 1 : 0;
                        int shift = GameEngine.objectOffset(objectSlot);
                        int from;
                        int to;
                        if (mirrored != 0) {
                            // A mirrored object's span is negated, swapped and measured from the
                            // low edge. An unmirrored one is measured from the high edge. With
                            // roadHalfWidth 1000, no closed edge, span [100, 300] and shift 0, the
                            // unmirrored span is 1100..1300.
                            from = -GameEngine.objectDefs[def][1] - shift - GameEngine.roadHalfWidth + leftBorder * GameEngine.laneWidth;
                            to = -GameEngine.objectDefs[def][0] - shift - GameEngine.roadHalfWidth + leftBorder * GameEngine.laneWidth;
                        } else {
                            from = GameEngine.objectDefs[def][0] + shift + GameEngine.roadHalfWidth - rightBorder * GameEngine.laneWidth;
                            to = GameEngine.objectDefs[def][1] + shift + GameEngine.roadHalfWidth - rightBorder * GameEngine.laneWidth;
                        }
                        hitObject(def, objectSlot, this.segmentIndex, left, right, from, to, false);
                    }
                } else {
                    if ((entry >> 28 & 0xf) == 1 && GameEngine.gameMode == 6 && !GameEngine.eventsLocked) {
                        int event = entry & 0xffff;
                        int eventType = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][event * 7];
                        int eventGroup = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][event * 7 + 3];
                        int eventShift = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][event * 7 + 5];
                        int eventState = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][event * 7 + 6];
                        int eventDef = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][event * 7 + 1];
                        int base = eventShift + GameEngine.roadHalfWidth - leftBorder * GameEngine.laneWidth;
                        int from = GameEngine.objectDefs[eventDef][0] + base;
                        int to = GameEngine.objectDefs[eventDef][1] + base;
                        // Marks the event item with state 3 when it is for this lap or any lap,
                        // still in state 0, of type 1, and touching the racer's span.
                        if ((eventGroup == currentLap || eventGroup == -1) && eventState == 0 && eventType == 1 && left <= to && right >= from) {
                            GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][event * 7 + 6] = 3;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies an object's behaviour, taken from column 3 of its definition, when the racer's span
     * left..right overlaps the object's span from..to. gapRight is how far the object's high end
     * reaches past the racer's low edge, and gapLeft is how far the racer's high edge reaches past
     * the object's low end.
     */
    private final void hitObject(int def, int objectSlot, int seg, int left, int right, int from, int to, boolean solid) {
        int gapRight = to - left;
        int gapLeft = right - from;
        if (gapRight >= 0 && gapLeft >= 0) {
            int plusExtent = extents[5 + steerLevel];
            int minusExtent = extents[5 - steerLevel];
            switch (GameEngine.objectDefs[def][3]) {
                case 0:
                    if (solid) {
                        // An overlap under 150 on either side counts as a graze. The racer is
                        // pushed out to that side and takes a wall hit (flag 128 or 256), and a
                        // drift is cancelled. With to 500 and left 420, gapRight is 80 and the
                        // racer ends at 500 + its half-width.
                        if (gapRight < 150) {
                            lateralOffset = to + plusExtent;
                            // prevLateralOffset is reset as well, so the move is not later taken
                            // for a side swap.
                            prevLateralOffset = lateralOffset;
                            onHit(null, 128, speed);
                            // While drifting, a wall hit sets the shared cancelDrift flag.
                            if (driftDirection != 0) {
                                cancelDrift = true;
                                return;
                            }
                            break;
                        }
                        if (gapLeft < 150) {
                            lateralOffset = from - minusExtent;
                            prevLateralOffset = lateralOffset;
                            onHit(null, 256, speed);
                            if (driftDirection != 0) {
                                cancelDrift = true;
                                return;
                            }
                            break;
                        }
                        // A deeper overlap registers an obstacle crash and crashes the racer.
                        GameEngine.registerObstacleCrash();
                        onHit(null, 16, speed);
                        return;
                    }
                    break;
                case 1:
                    // Type 1 activates the linked object for this segment, whether or not the
                    // check is solid.
                    GameEngine.activateLink(GameEngine.objectLinks[def], seg);
                    return;
                case 3:
                    if (solid) {
                        // Type 3 collects a pickup of the kind in column 4, but only on the solid
                        // check.
                        GameEngine.collectPickup(GameEngine.objectDefs[def][4]);
                    }
                    break;
                case 4:
                    if (solid) {
                        GameEngine.registerObstacleCrash();
                        onHit(null, 16, speed);
                        return;
                    }
                    break;
                case 8:
                    // Type 8 removes the object on any overlap.
                    GameEngine.removeObject(objectSlot);
                    return;
                case 9:
                    if (solid) {
                        if (gapRight < 150) {
                            lateralOffset = to + plusExtent;
                            prevLateralOffset = lateralOffset;
                            onHit(null, 128, speed);
                            if (driftDirection != 0) {
                                cancelDrift = true;
                            }
                        } else if (gapLeft < 150) {
                            lateralOffset = from - minusExtent;
                            prevLateralOffset = lateralOffset;
                            onHit(null, 256, speed);
                            if (driftDirection != 0) {
                                cancelDrift = true;
                            }
                        } else {
                            GameEngine.registerObstacleCrash();
                            onHit(null, 16, speed);
                        }
                    }
                    // Type 9 reacts like type 0 on the solid check, then removes the object on any
                    // overlap.
                    GameEngine.removeObject(objectSlot);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Counts a collected level item. Kind 0 counts into itemsTaken and timeItemsTaken. Kind 1
     * counts into itemsTaken and scoreItemsTaken and checks the objective in game mode 6. Other
     * kinds are not counted.
     */
    private static void countFinish(int finishedKind) {
        switch (finishedKind) {
            case 0:
                GameEngine.itemsTaken++;
                GameEngine.timeItemsTaken++;
                return;
            case 1:
                GameEngine.itemsTaken++;
                GameEngine.scoreItemsTaken++;
                switch (GameEngine.gameMode) {
                    case 6:
                        GameEngine.checkObjective();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    // flags: 1 rear-end, 2/4 pushed sideways, 8 bumped, 0x10 crash, 0x20 head-on,
    // 0x80/0x100 wall on either side, 0x200 damage
    private void onHit(Racer source, int flags, int speedDiff) {
        // A crashed racer ignores further hits until its crash ends.
        if (crashed) {
            return;
        }
        wasHit = true;
        // Kind 2 turns any hard enough hit into a crash, except the exact sideways flags 2 and 4.
        if (kind == 2 && speedDiff >= Tuning.crashSpeed && flags != 2 && flags != 4) {
            if (source.kind == 0) {
                GameEngine.reportHit(this, 16);
            }
            flags = 16;
        }
        // The reactions form one if-else chain tested in the order 0x20, 1, 2, 4, 0x80, 0x100, so
        // only the first match runs. 0x200 and 0x10 are handled after it.
        if ((flags & 0x20) != 0) {
            if (kind == 0) {
                GameEngine.shakeScreen(1000, 1, 0, 3);
            }
            // A head-on contact at Tuning.crashSpeed or more becomes a crash below boost stage 5.
            if (state < 5 && speedDiff >= Tuning.crashSpeed) {
                flags = 16;
            }
            // Above 11377, a head-on contact cuts speed to a quarter, while a rear contact takes
            // off a quarter. A speed of 40000 becomes 10000 or 30000.
            if (state < 5 && speed > 11377) {
                speed >>= 2;
            }
            hitTimer = Timing.hit;
        } else if ((flags & 1) != 0) {
            if (kind == 0) {
                GameEngine.shakeScreen(500, 1, 0, 2);
            }
            if (state < 5 && speed > 11377) {
                speed -= speed >> 2;
            }
            hitTimer = Timing.hit;
        } else if ((flags & 2) != 0) {
            if (kind == 0) {
                // The kind 0 racer gets marker 0 or 1 for half the hit time, a screen shake, and a
                // heading forced to ±Tuning.pushSpeed. The camera drift is offset by
                // Tuning.cameraPush.
                startMarker(0, Timing.hit >> 1, false, 8);
                GameEngine.shakeScreen(400, 1, 0, 2);
                heading = Tuning.pushSpeed;
                steerPosition = Tuning.pushSpeed;
                GameEngine.cameraDrift = steerPosition - Tuning.cameraPush;
            } else {
                // Other kinds get a side bounce, which tick plays out 20 units per tick.
                sideBounce = 40;
            }
            hitTimer = Timing.hit;
        } else if ((flags & 4) != 0) {
            if (kind == 0) {
                startMarker(1, Timing.hit >> 1, false, 8);
                GameEngine.shakeScreen(400, 1, 0, 2);
                heading = -Tuning.pushSpeed;
                steerPosition = -Tuning.pushSpeed;
                GameEngine.cameraDrift = steerPosition + Tuning.cameraPush;
            } else {
                sideBounce = -40;
            }
            hitTimer = Timing.hit;
        } else if ((flags & 0x80) != 0) {
            // Wall hits on the kind 0 racer straighten its heading and steering instead of pushing
            // them.
            if (kind == 0) {
                startMarker(0, Timing.hit >> 1, false, 8);
                GameEngine.shakeScreen(400, 1, 0, 2);
                heading = 0;
                steerPosition = 0;
            }
            hitTimer = Timing.hit;
        } else if ((flags & 0x100) != 0) {
            if (kind == 0) {
                startMarker(1, Timing.hit >> 1, false, 8);
                GameEngine.shakeScreen(400, 1, 0, 2);
                heading = 0;
                steerPosition = 0;
            }
            hitTimer = Timing.hit;
        }
        // 0x200 costs stamina. For kinds 1 and 3 an empty stamina becomes a crash. Otherwise the
        // damage bit is dropped before the hit is reported.
        if ((flags & 0x200) != 0) {
            drainStamina();
            if (stamina <= 0 && (kind == 1 || kind == 3)) {
                sideBounce = 0;
                GameEngine.registerCrash();
                flags |= 0x10;
                if (source.kind == 0) {
                    GameEngine.reportHit(this, 16);
                }
            } else if (stamina > 0 && (kind == 1 || kind == 3)) {
                flags &= ~0x200;
                if (source.kind == 0) {
                    GameEngine.reportHit(this, flags);
                }
            }
        }
        // Crash: hitTimer starts at Timing.crash, and the racer is sent across toward the mirror
        // of its offset.
        if ((flags & 0x10) != 0) {
            crashed = true;
            hitTimer = Timing.crash;
            // For example, lateralOffset 300 with hitTimer 4096 gives lateralVelocity (-600 << 12)
            // / 4096 = -600.
            lateralVelocity = (-(lateralOffset << 1) << 12) / hitTimer;
            if (airHeight == 0) {
                if (kind == 0) {
                    // A crash on the ground starts a hop. The kind 0 racer gets 400 << 12 >> 1 =
                    // 819200, and other kinds four times that.
                    verticalSpeed = 400 << 12 >> 1;
                } else {
                    verticalSpeed = 400 << 12 << 1;
                }
                airHeight = 1;
            }
            // A crash drops out of any boost stage or stunt.
            state = 2;
            boostTimer = 0;
            stuntTimer = 0;
            stuntActive = false;
            if (kind == 0) {
                GameEngine.crashCount++;
                GameEngine.shakeScreen(2000, 0, 2, 3);
                // The kind 0 racer faces left when on the low side of the road or at the centre.
                // Kind 1 faces left when the player is above it.
                facingLeft = lateralOffset <= 0;
            } else if (kind == 1) {
                facingLeft = GameEngine.playerRacer.lateralOffset > lateralOffset;
            }
            if (kind == 0 || kind != 0 && source != null && source.kind == 0) {
                GameEngine.playSound(31, false, false);
                return;
            }
        } else if (kind == 0) {
            // Hits other than rear, head-on and bump flags play sound 17 at most once per
            // hitSoundDelay. The spacing timer only runs down on later hits.
            if ((flags & 1) == 0 && (flags & 0x20) == 0 && (flags & 8) == 0) {
                if (hitSoundTimer <= 0) {
                    hitSoundTimer = GameEngine.hitSoundDelay;
                    GameEngine.playSound(17, false, false);
                    return;
                }
                hitSoundTimer -= GameEngine.frameTime;
            } else if (Math.abs(speedDiff) >= Tuning.hitSoundSpeed) {
                GameEngine.playSound(17, false, false);
                return;
            }
        }
    }

    /**
     * Chooses and applies one sideways dodge step for an AI racer. It first looks for a racer it
     * would run into (checkOpponentApproach), keeps avoiding a previous target while still behind
     * it, and otherwise looks for obstacles with pickLane. Sides 0 and 1 shift lateralOffset by
     * step and shed 11377 speed; codes 2 and 3 hold course.
     */
    private void steerAi(int delta) {
        int skip = Math.abs(GameEngine.random.nextInt() % 100) > 100 ? 1 : 0;
        // Kind 2 racers in phases 1 to 3 do not steer.
        if (kind == 2 && (this.phase == 2 || this.phase == 3 || this.phase == 1) || skip != 0) {
            return;
        }
        // step is the sideways move per call: 35 by default, 60 when the dodge is needed on this
        // segment, and 45 when it is needed on the next.
        int step = 35;
        steerDir = -1;
        int path;
        // A racer ahead within 4096 sets the dodge side for this segment. A result of 2 means it
        // is closer than 100.
        if ((path = checkOpponentApproach()) != -1) {
            steerDir = path;
            targetSegment = this.segmentIndex;
            step = 60;
        } else if (target != null) {
            // A previous target is kept while this racer has not passed it by more than 100 within
            // the same segment. Code 3 then holds course.
            if (this.segmentIndex <= target.segmentIndex && (this.segmentIndex != target.segmentIndex || segmentPos <= target.segmentPos + 100)) {
                steerDir = 3;
                targetSegment = -1;
            } else {
                target = null;
            }
        }
        // pickLane also clamps lateralOffset to the widened road edges. Its object scan runs only
        // on the step a new segment is entered.
        int lane = pickLane();
        int sameFacing = 1;
        if (target == null || target.oncoming != oncoming) {
            sameFacing = 0;
        }
        // While a dodge is scheduled for a later segment and no obstacle is found here, the side
        // is taken from pickLane, falling back to code 3.
        if (this.segmentIndex < targetSegment && lane == -1) {
            steerDir = pickLane();
            if (targetSegment == this.segmentIndex + 1) {
                step = 45;
            }
            if (steerDir == -1) {
                steerDir = 3;
            }
        } else if (this.segmentIndex > targetSegment || this.segmentIndex == 0 || sameFacing == 0) {
            // When the scheduled segment has passed, on segment 0, or without a same-direction
            // target, a new side is chosen. The sooner the dodge is needed, the bigger the step.
            int nextLane = pickLane();
            int farLane = pickLane();
            if (lane != -1) {
                steerDir = lane;
                targetSegment = this.segmentIndex;
                step = 60;
            } else if (nextLane != -1) {
                steerDir = nextLane;
                targetSegment = this.segmentIndex + 1;
                step = 45;
            } else if (farLane != -1) {
                steerDir = farLane;
                targetSegment = this.segmentIndex + 2;
                step = 35;
            } else {
                steerDir = -1;
            }
        }
        // Side 0 lowers lateralOffset when this racer travels the player's way and raises it
        // otherwise, so sides are relative to travel direction.
        if (steerDir == 0) {
            if (oncoming == GameEngine.playerRacer.oncoming) {
                this.lateralOffset -= step;
            } else {
                this.lateralOffset += step;
            }
            int leftBorder = GameEngine.segmentFlags[this.segmentIndex] & 1;
            // The result is kept a tenth of laneWidth inside the usable edges. With roadHalfWidth
            // 1000, laneWidth 400 and flag bit 0 set, the floor is -1000 + 400 + 40 = -560.
            if (this.lateralOffset < -GameEngine.roadHalfWidth + leftBorder * GameEngine.laneWidth + GameEngine.laneWidth / 10) {
                this.lateralOffset = -GameEngine.roadHalfWidth + leftBorder * GameEngine.laneWidth + GameEngine.laneWidth / 10;
            } else {
                int rightBorder = GameEngine.segmentFlags[this.segmentIndex] >> 1 & 1;
                if (this.lateralOffset > GameEngine.roadHalfWidth - rightBorder * GameEngine.laneWidth - GameEngine.laneWidth / 10) {
                    this.lateralOffset = GameEngine.roadHalfWidth - rightBorder * GameEngine.laneWidth - GameEngine.laneWidth / 10;
                }
            }
            // Each dodge step costs 11377 of speed.
            speed -= 11377;
        } else if (steerDir == 1) {
            if (oncoming == GameEngine.playerRacer.oncoming) {
                this.lateralOffset += step;
            } else {
                this.lateralOffset -= step;
            }
            int leftBorder = GameEngine.segmentFlags[this.segmentIndex] & 1;
            if (this.lateralOffset < -GameEngine.roadHalfWidth + leftBorder * GameEngine.laneWidth + GameEngine.laneWidth / 10) {
                this.lateralOffset = -GameEngine.roadHalfWidth + leftBorder * GameEngine.laneWidth + GameEngine.laneWidth / 10;
            } else {
                int rightBorder = GameEngine.segmentFlags[this.segmentIndex] >> 1 & 1;
                if (this.lateralOffset > GameEngine.roadHalfWidth - rightBorder * GameEngine.laneWidth - GameEngine.laneWidth / 10) {
                    this.lateralOffset = GameEngine.roadHalfWidth - rightBorder * GameEngine.laneWidth - GameEngine.laneWidth / 10;
                }
            }
            speed -= 11377;
        }
        // With no dodge, targetSegment is cleared, so a later dodge is scheduled afresh.
        if (steerDir == -1) {
            targetSegment = -1;
        }
    }

    // Picks the side (0 or 1) to dodge the obstacles on the current tile, -1 if none is in the way
    private int pickLane()
    {
        // Before scanning, lateralOffset is pulled inside the segment's edges. Each unit of flag
        // bits 2-3 pushes the low edge out by half a lane, and bits 4-5 do the same for the high
        // edge.
        int event = -1;
        int minLeft = extents[5 + steerLevel];
        int minRight = extents[5 - steerLevel];
        int leftSpace = lateralOffset - minLeft;
        int rightSpace = lateralOffset + minRight;
        int leftRoad = GameEngine.segmentFlags[segmentIndex] & 1;
        int rightObst = (GameEngine.segmentFlags[segmentIndex] & 0xc) >> 2;
        int rightRoad = GameEngine.segmentFlags[segmentIndex] >> 1 & 1;
        int leftObst = (GameEngine.segmentFlags[segmentIndex] & 0x30) >> 4;
        // For example, roadHalfWidth 1000, laneWidth 400, no closed low edge and bits 2-3 equal to
        // 1 give leftEdge -1000 - 200 = -1200.
        int leftEdge = -GameEngine.roadHalfWidth + leftRoad * GameEngine.laneWidth - ((rightObst * GameEngine.laneWidth) >> 1);
        int rightEdge = GameEngine.roadHalfWidth - rightRoad * GameEngine.laneWidth + ((leftObst * GameEngine.laneWidth) >> 1);
        if (lateralOffset < leftEdge + minLeft)
            lateralOffset = leftEdge + minLeft;
        if (lateralOffset > rightEdge - minRight)
            lateralOffset = rightEdge - minRight;
        // Scanning runs only when segmentIndex differs from prevSegmentIndex. A later overlapping
        // entry overwrites the side chosen by an earlier one.
        if (prevSegmentIndex != segmentIndex)
            for (int laneIndex = 0; laneIndex < GameEngine.objectsPerSegment; laneIndex++)
            {
                // Each packed entry holds its type in the top four bits and an index in the low 16
                // bits. Type 3 is an object, and type 1 is a level item.
                int pack = GameEngine.segmentObjects[segmentIndex * GameEngine.objectsPerSegment + laneIndex];
                if (((pack >> 28) & 0xf) != 3)
                {
                    if (((pack >> 28) & 0xf) == 1 && !GameEngine.raceEnded)
                    {
                        int item = pack & 0xffff;
                        int typeId = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][item * 7];
                        int itemLap = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][item * 7 + 3];
                        int offset = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][item * 7 + 5];
                        int attr = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][item * 7 + 6];
                        int offsetX = GameEngine.roadHalfWidth + offset;
                        if (itemLap != currentLap && itemLap != -1)
                            continue;
                        if (attr != 0)
                            continue;
                        if (typeId != 9)
                            continue;
                        // The item counts as spanning offsetX to offsetX+370. Only type 9 items
                        // with attr 0, on this lap or on every lap (-1), are considered.
                        int dLeft = (offsetX + 370) - leftSpace;
                        int dRight = rightSpace - offsetX;
                        if (dLeft > 0 && dRight > 0)
                        {
                            // Picks 0 when dLeft exceeds dRight and 1 when it is smaller. A tie is
                            // broken by whether oncoming matches the player's.
                            if (dLeft > dRight)
                                event = 0;
                            else if (dRight > dLeft)
                                event = 1;
                            else if (oncoming == GameEngine.playerRacer.oncoming)
                                event = 0;
                            else
                                event = 1;
                        }
                        continue;
                    }
                    continue;
                }
                // Mirrored objects are measured from the low edge and unmirrored ones from the
                // high edge, both narrowed by the low edge's closed lane.
                boolean mirrored = (pack >> 17 & 3) != 0;
                int obsIndex = pack & 0xffff;
                if (GameEngine.objectDefs[obsIndex] == null)
                    continue;
                int left;
                int right;
                if (mirrored)
                {
                    left = -GameEngine.objectDefs[obsIndex][1] - GameEngine.roadHalfWidth + leftRoad * GameEngine.laneWidth;
                    right = -GameEngine.objectDefs[obsIndex][0] - GameEngine.roadHalfWidth + leftRoad * GameEngine.laneWidth;
                } else
                {
                    left = GameEngine.objectDefs[obsIndex][0] + GameEngine.roadHalfWidth - leftRoad * GameEngine.laneWidth;
                    right = GameEngine.objectDefs[obsIndex][1] + GameEngine.roadHalfWidth - leftRoad * GameEngine.laneWidth;
                }
                // dLeft is how far the object's high end reaches past the racer's low edge, and
                // dRight how far the racer's high edge reaches past the object's low end. For a
                // racer at 400..700 and an object at 600..900, dLeft is 500 and dRight 100, so
                // side 0 is chosen.
                int dLeft = right - leftSpace;
                int dRight = rightSpace - left;
                if (dLeft > 0 && dRight > 0)
                {
                    if (dLeft > dRight)
                        event = 0;
                    else if (dRight > dLeft)
                        event = 1;
                    else if (oncoming == GameEngine.playerRacer.oncoming)
                        event = 0;
                    else
                        event = 1;
                }
            }

        return event;
    }

    private int checkOpponentApproach()
    {
        // Candidates are checked in order: the player (kind 1 only, and only when distanceTo it is
        // not positive), the sidekick (unless kind 3), other racers (unless mode is 1), then the
        // trailing racer (when enabled, unless kind 2). The nearest by |distanceTo| under
        // 4096 wins, and ties keep the earlier one. When none qualify, target keeps its value
        // from an earlier call.
        int bestDist = 4096;
        int event = -1;
        // Kind 1 considers the player only while not ahead of it, so it does not swerve around the
        // player once it has passed.
        if (kind == 1 && distanceTo(GameEngine.playerRacer) <= 0)
        {
            int side = passingSide(GameEngine.playerRacer);
            if (side != -1)
            {
                int dist = Math.abs(distanceTo(GameEngine.playerRacer));
                if (dist < 4096)
                {
                    event = side;
                    bestDist = dist;
                    target = GameEngine.playerRacer;
                }
            }
        }
        // Kind 3 racers do not consider GameEngine.sidekick.
        if (kind != 3)
        {
            int side = passingSide(GameEngine.sidekick);
            if (side != -1)
            {
                int dist = Math.abs(distanceTo(GameEngine.sidekick));
                if (dist < bestDist)
                {
                    event = side;
                    bestDist = dist;
                    target = GameEngine.sidekick;
                }
            }
        }
        // Mode 1 skips the general racer scan. The scan leaves out this racer and the player.
        if (mode != 1)
            for (int i = 0; i < GameEngine.racers.length; i++)
                if (GameEngine.racers[i] != this && GameEngine.racers[i] != GameEngine.playerRacer)
                {
                    Racer other = GameEngine.racers[i];
                    int side = passingSide(other);
                    if (side != -1)
                    {
                        int dist = Math.abs(distanceTo(other));
                        if (dist < bestDist)
                        {
                            event = side;
                            bestDist = dist;
                            target = other;
                        }
                    }
                }

        if (GameEngine.trailingEnabled && kind != 2)
        {
            Racer trailing = GameEngine.trailingRacer;
            if (trailing != null && trailing != this)
            {
                int side = passingSide(trailing);
                if (side != -1)
                {
                    int dist = Math.abs(distanceTo(trailing));
                    if (dist < bestDist)
                    {
                        event = side;
                        bestDist = dist;
                        target = trailing;
                    }
                }
            }
        }
        // A chosen racer closer than 100 returns 2 instead of a side, and steerAi holds course on
        // it.
        if (bestDist < 100)
            return 2;
        else
            return event;
    }

    /**
     * Returns a side code when the collide probe accepts the target and -1 otherwise. It is 0
     * when target.lateralOffset is above its prevLateralOffset and 1 when below. If the two are
     * equal, the side follows lateralOffset relative to the target and whether oncoming matches
     * the player's.
     */
    private int passingSide(Racer target)
    {
        // collide runs in probe mode here, so no position, speed or state is changed.
        if (collide(target, true))
        {
            if (target.prevLateralOffset < target.lateralOffset)
                return 0;
            if (target.prevLateralOffset > target.lateralOffset)
                return 1;
            if (lateralOffset > target.lateralOffset)
            {
                if (oncoming != GameEngine.playerRacer.oncoming)
                    return 0;
                else
                    return 1;
            }
            if (oncoming == GameEngine.playerRacer.oncoming)
                return 0;
            else
                return 1;
        } else
        {
            return -1;
        }
    }

    /**
     * Brings GameEngine.sidekick into play at the player's lap and segment, moved 1500 units back
     * through initialize's advance argument, and puts it in phase 2, the catch-up phase of
     * updateMovement.
     */
    static void launchAttack()
    {
        // Does nothing once the race is finished or the player has crashed, and spawns the leader
        // only while it is inactive.
        if (GameEngine.raceFinished || GameEngine.playerRacer.crashed)
        {
            return;
        }
        else
        {
            Racer leader = GameEngine.sidekick;
            Racer player = GameEngine.playerRacer;
            if (!leader.enabled)
            {
                leader.initialize(player.currentLap, player.segmentIndex, player.segmentPos, player.lateralOffset, -1500);
                leader.enabled = true;
                // lateralOffset is reset after initialize, and speed is copied from the player so
                // the leader starts level in speed.
                leader.lateralOffset = 0;
                leader.speed = player.speed;
                leader.targetSpeed = player.speed;
                leader.phase = 2;
                GameEngine.playSound(32, false, false);
            }
            return;
        }
    }

    /**
     * Per-tick movement for kind 3, called from tick. When the race has ended or a side bounce
     * runs, it follows at 80% of the player's speed. While crashed, it eases toward the player's
     * side. While the player is crashed, it holds level 300 beside it. When pulled up beside a
     * slow player outside phase 3 it hands control to GameEngine.advanceRace, and otherwise it
     * runs phase 1 (hold beside the player), phase 2 (catch up) or phase 3 (stop).
     */
    private void updateMovement(int delta)
    {
        if (!enabled)
            return;
        if (GameEngine.raceEnded || sideBounce != 0)
        {
            // While the race is over or sideBounce is nonzero, the racer follows at 80% of the
            // player's speed; 1000 gives 800.
            speed = targetSpeed = GameEngine.playerRacer.speed * 80 / 100;
            lateralVelocity = 0;
            stepPhysics(delta);
            return;
        }
        if (crashed)
        {
            // stick to the player's side
            stepPhysics(delta);
            // The goal is the player's lateralOffset, moved by the player's extents width toward
            // this racer's side.
            int side = GameEngine.playerRacer.lateralOffset - lateralOffset;
            int goal = GameEngine.playerRacer.lateralOffset;
            if (side >= 0)
                goal -= GameEngine.playerRacer.extents[5 + steerLevel];
            else if (side < 0)
                goal += GameEngine.playerRacer.extents[5 + steerLevel];
            int rate = 10 > GameEngine.unitScale ? GameEngine.unitScale : 10;
            // Moves rate/4096 of the remaining distance per call, rounded. With rate 10 any
            // positive gap under 205 rounds to no movement, so lateralOffset settles near goal but
            // not on it.
            lateralOffset = lateralOffset + (int) ((long) rate * (goal - lateralOffset) + 2048 >> 12);
            return;
        }
        // step is the sideways move per call, taken from delta.
        Racer player = GameEngine.playerRacer;
        // Lateral step per call: 11377 scaled by delta in 12-bit fixed point, then divided by
        // 10*unitScale/1024. With delta=4096 and unitScale=1024 that is 11377/10 = 1137. A unitScale
        // below 103 makes the divisor zero.
        int step = (int) ((long) 11377 * delta + 2048 >> 12) / (10 * GameEngine.unitScale / 1024);
        int playerMax = player.stage4Speed;
        int playerX = player.lateralOffset;
        int playerSpeed = player.speed;
        boolean cautious = false;
        // cautious is set when any enabled, uncrashed kind 1 racer is within 1000 of the player,
        // either way.
        for (int i = 0; i < GameEngine.racers.length; i++)
            if (GameEngine.racers[i] != null && GameEngine.racers[i].kind == 1 && GameEngine.racers[i].enabled && !GameEngine.racers[i].crashed && Math.abs(GameEngine.racers[i].distanceTo(player)) < 1000)
            {
                cautious = true;
                break;
            }

        // playerEngaged is true while the player is crashed. playerAttacking is true while the
        // player is fully off the road.
        boolean playerEngaged = player.crashed;
        boolean playerAttacking = player.offRoad == 2;
        boolean playerSlow;
        // In camera mode 7 the player counts as slow at Limits.sideLimit or below, and otherwise
        // at Limits.frontLimit or below.
        if (GameEngine.cameraMode == 7)
            playerSlow = player.speed <= Limits.sideLimit;
        else
            playerSlow = player.speed <= Limits.frontLimit;
        int dx = Math.abs(lateralOffset - player.lateralOffset);
        int absGap = Math.abs(distanceTo(player));
        if (playerEngaged)
        {
            // Matches the player's speed, then closes the gap along the track by rate / 4096 per
            // call. With delta 1024 the rate is 2048, so a gap of 400 shrinks to 200.
            speed = targetSpeed = player.speed;
            int goal;
            if (lateralOffset < playerX)
                goal = playerX - 300;
            else
                goal = playerX + 300;
            stepPhysics(delta);
            int gap = distanceTo(player);
            int rate = delta << 1;
            if (rate < 0)
                rate = 0;
            else
            if (rate > GameEngine.unitScale)
                rate = GameEngine.unitScale;
            // Closes the along-track gap by rate/4096 per call, with rate being 2*delta clamped to [0,
            // unitScale]. The lateral target is 300 beside the player on this racer's current
            // side.
            copyPosition(player, gap + (int) ((long) rate * (0 - gap) + 2048 >> 12));
            lateralOffset = GameEngine.approach(lateralOffset, goal, Tuning.turnRate);
            return;
        }
        // Control passes to advanceRace instead of the phase logic only when all of these hold:
        // this racer is within 300 laterally (or the player is fully off the road), within 150
        // along the track, the player is at or below the slow limit, and phase is not 3.
        if ((dx > 300 && !playerAttacking) || absGap > 150 || !playerSlow || phase == 3)
        {
            // phase comes from the spawner: launchAttack sets 2.
            switch (phase)
            {
            case 1:
            {
                int goal;
                // While phaseTimer is not negative the goal is 250 beside the player on this
                // racer's current side. After it, the goal is the player's own offset.
                if (phaseTimer >= 0)
                {
                    phaseTimer -= delta;
                    if (lateralOffset > playerX)
                        goal = playerX + 250;
                    else
                        goal = playerX - 250;
                } else
                {
                    goal = playerX;
                }
                // Moves by at most step toward the clamped goal and stops on it instead of passing
                // it.
                int clamped = clampToBounds(goal);
                if (lateralOffset > clamped)
                {
                    lateralOffset -= step;
                    if (lateralOffset < clamped)
                        lateralOffset = clamped;
                } else
                if (lateralOffset < clamped)
                {
                    lateralOffset += step;
                    if (lateralOffset > clamped)
                        lateralOffset = clamped;
                }
                // Without a recent hit it matches the player's speed up to the player's
                // stage4Speed. A hit restarts phaseTimer at Limits.breakDuration and lets the
                // racer coast on its current target.
                if (!wasHit)
                {
                    if (playerSpeed <= playerMax)
                    {
                        speed = playerSpeed;
                        targetSpeed = speed;
                        stepPhysics(delta);
                        // Copying the player's segmentIndex, segmentPos and stepDistance keeps this
                        // racer on the player's exact track position while their speeds match.
                        segmentIndex = player.segmentIndex;
                        segmentPos = player.segmentPos;
                        stepDistance = player.stepDistance;
                    } else
                    {
                        speed = playerMax;
                        targetSpeed = speed;
                        stepPhysics(delta);
                    }
                } else
                {
                    phaseTimer = Limits.breakDuration;
                    stepPhysics(delta);
                }
                // A racer that ended ahead is moved back level with the player. Falling behind, or
                // a nearby kind 1 racer, switches to phase 2.
                int gap = distanceTo(player);
                if (gap > 0)
                    move(-gap);
                if (!cautious && gap >= 0)
                    break;
                phase = 2;
                return;
            }

            case 2:
            {
                // margin is 10 with room beside the player and -250 otherwise. It shifts the speed
                // ramp used when close behind.
                int margin;
                if (!cautious && Math.abs(lateralOffset - playerX) >= 250)
                    margin = 10;
                else
                    margin = -250;
                int gap = distanceTo(player);
                if (!wasHit)
                {
                    // The speed ladder by gap: more than 3000 behind gives player speed + 11377,
                    // 1200 to 3000 behind gives stage4Speed, 250 to 1200 behind gives + 11377, and
                    // closer in the bonus ramps with margin. With margin 10, a gap of -100 adds
                    // 11377 * 110 / 250 = 5005, and a gap of 0 adds 455.
                    if (gap < -3000)
                        speed = playerSpeed + 11377;
                    else
                    if (gap < -1200)
                        speed = playerMax;
                    else
                    if (gap < -250)
                        speed = playerSpeed + 11377;
                    else
                        speed = playerSpeed + 11377 * (margin - gap) / 250;
                    // Except when far behind, speed is capped at the player's stage4Speed.
                    if (speed > playerMax && gap > -3000)
                        speed = playerMax;
                    targetSpeed = speed;
                }
                // The lateral goal is 300 from the player toward the road centre: 300 above a
                // player on the low side, 300 below otherwise.
                int clamped = clampToBounds(playerX + (playerX < 0 ? 300 : -300));
                if (lateralOffset > clamped)
                {
                    lateralOffset -= step;
                    if (lateralOffset < clamped)
                        lateralOffset = clamped;
                } else
                if (lateralOffset < clamped)
                {
                    lateralOffset += step;
                    if (lateralOffset > clamped)
                        lateralOffset = clamped;
                }
                stepPhysics(delta);
                int gapAfter = distanceTo(player);
                // Having caught up, a racer with room at least 150 beside the player goes level
                // and enters phase 1. Otherwise it drops back to 10 behind.
                if (gapAfter >= 0)
                {
                    if (margin >= 0 && Math.abs(lateralOffset - playerX) >= 150)
                    {
                        move(-gapAfter);
                        phaseTimer = Limits.breakDuration;
                        phase = 1;
                        return;
                    }
                    move(-gapAfter - 10);
                    return;
                }
                break;
            }

            case 3:
                // Deceleration is a fixed 22755 per call, independent of delta.
                speed -= 22755;
                if (speed < 0)
                    speed = 0;
                // phaseTimer counts down only while positive. Reaching 0 stops the racer and
                // disables the sidekick.
                if (phaseTimer > 0)
                    phaseTimer -= delta;
                if (phaseTimer <= 0)
                {
                    speed = 0;
                    phaseTimer = 0;
                    // Ending phase 3 switches off GameEngine.sidekick, not necessarily this racer.
                    GameEngine.sidekick.enabled = false;
                }
                break;

            default:
                break;
            }
            return;
        }
        GameEngine.advanceRace();
    }

    /**
     * Starts GameEngine.cameraRacer in phase 1 from (-40, -40), so update flies it to its anchor
     * over Limits.transitionTime. Here lateralOffset and segmentPos are screen coordinates that
     * render draws at. flashTimer 0 makes the first flash come on the next update with a positive
     * delta.
     */
    static void launchCameraRacer()
    {
        Racer helper = GameEngine.cameraRacer;
        if (!helper.enabled)
        {
            helper.enabled = true;
            helper.phase = 1;
            helper.lateralOffset = -40;
            helper.segmentPos = -40;
            helper.prevLateralOffset = helper.lateralOffset;
            helper.prevSegmentPos = helper.segmentPos;
            helper.airHeight = 0;
            helper.phaseTimer = Limits.transitionTime;
            helper.crashed = true;
            helper.flashTimer = 0;
            // Sound 30 plays only when the player's segment is not occupied.
            boolean occupied = GameEngine.occupied[GameEngine.playerRacer.segmentIndex];
            if (!occupied)
                GameEngine.playSound(30, false, false);
        }
    }

    /**
     * Draws the camera helper at its screen point (lateralOffset, segmentPos).
     */
    final void render()
    {
        int laneIndex = GameEngine.laneIndices[2];
        // Hidden while the slot given by laneIndices[2] is occupied. The part 2 overlay is drawn
        // only while the crashed flag (the flash) is set.
        if (GameEngine.occupied[laneIndex])
            return;
        // Outside screen mode 33 the body alternates between frames 0 and 1 on frameCounter
        // parity, and in mode 33 it is a still cell.
        if (GameEngine.screenMode != 33)
            cameraSprite.paintTransformed(GameEngine.screenGraphics, 0, GameEngine.frameCounter & 1, lateralOffset, segmentPos, 0, 0, 0);
        else
            cameraSprite.drawCell(GameEngine.screenGraphics, 0, lateralOffset, segmentPos, 0, 0, 0);
        if (crashed)
            cameraSprite.drawCell(GameEngine.screenGraphics, 2, lateralOffset, segmentPos, 0, 0, 0);
    }

    /**
     * Phases: 0 hovers at the anchor, 1 flies from prevLateralOffset/prevSegmentPos to the anchor
     * as phaseTimer runs down, 2 flies out to (-40,-40) and deactivates, and 3 retreats while the
     * tiles ahead are blocked, returning to 1 when clear.
     */
    final void update(int delta)
    {
        if (!enabled)
            return;
        if (GameEngine.raceFinished)
            return;
        // At race end it leaves for (-40, -40) from wherever it is, once.
        if (GameEngine.raceEnded)
        {
            if (phase != 2)
            {
                phase = 2;
                prevLateralOffset = lateralOffset;
                prevSegmentPos = segmentPos;
                phaseTimer = Limits.transitionTime;
                slopeAngle = 0;
            }
        } else
        if ((GameEngine.keyState & 0x800) == 0)
        {
            // airHeight is a 0/1 flag here, set to 1 while bit 0x800 of keyState is clear and to 0
            // while it is set.
            if (airHeight == 0)
                airHeight = 1;
        } else
        if (airHeight == 1)
            airHeight = 0;
        boolean blocked = false;
        // blocked is set when any of the seven segments from the player's, wrapping at
        // trackLength, is occupied.
        for (int i = 0; !blocked && i < 7; i++)
        {
            int ahead = (GameEngine.playerRacer.segmentIndex + i) % GameEngine.trackLength;
            for (int j = 0; j < GameEngine.objectsPerSegment; j++)
            {
                if (GameEngine.occupied[ahead])
                {
                    blocked = true;
                    break;
                }
            }

        }

        // phaseTimer stops at 0, so the interpolations below end exactly on their target.
        if (phaseTimer > 0)
        {
            phaseTimer -= delta;
            if (phaseTimer < 0)
                phaseTimer = 0;
        }
        // The anchor lies between the centres of lanes 2 and 3, at yScale / 1024 of the way. With
        // centres 100 and 140 and yScale 512 it is 120.
        int lane2Center = GameEngine.laneTop[2] + (GameEngine.laneHeight[2] >> 1);
        int anchorX = lane2Center + (((GameEngine.laneTop[3] + (GameEngine.laneHeight[3] >> 1)) - lane2Center) * GameEngine.yScale >> 10);
        switch (phase)
        {
        case 0:
            if (blocked)
            {
                phase = 3;
                prevLateralOffset = lateralOffset;
                prevSegmentPos = segmentPos;
                phaseTimer = Limits.transitionTime;
                slopeAngle = 0;
                break;
            }
            // hover around the anchor point
            segmentIndex += delta >> 2;
            // Masking keeps the hover counter within 0..((angleSteps >> 1) << 4) - 1.
            segmentIndex &= ((GameEngine.angleSteps >> 1) << 4) - 1;
            // The hover wobbles up to 10 around the anchor in x, using the product of two cosines,
            // and up to 10 around 30 in y.
            lateralOffset = anchorX + (10 * ((GameEngine.cosFixed(GameEngine.angleIndex - (segmentIndex >> 2)) * GameEngine.cosFixed(segmentIndex >> 1) + 0x800) >> 12) + 0x800 >> 12);
            segmentPos = 30 + (10 * GameEngine.cosFixed(GameEngine.angleIndex - (segmentIndex >> 1)) + 0x800 >> 12);
            break;

        case 1:
            // Linear flight: at phaseTimer equal to transitionTime it sits at the previous point,
            // and at 0 it reaches the anchor. Halfway from 200 to an anchor of 120 gives 160.
            lateralOffset = anchorX + ((prevLateralOffset - anchorX) * phaseTimer) / Limits.transitionTime;
            segmentPos = 30 + ((prevSegmentPos - 30) * phaseTimer) / Limits.transitionTime;
            if (blocked)
            {
                prevLateralOffset = lateralOffset;
                prevSegmentPos = segmentPos;
                phase = 3;
                phaseTimer = Limits.transitionTime;
                slopeAngle = 0;
                break;
            }
            // On arrival the hover counter restarts and slopeAngle is set to 1 before hovering.
            if (phaseTimer == 0)
            {
                segmentIndex = 0;
                slopeAngle = 1;
                phase = 0;
            }
            break;

        case 2:
            // At 0 only GameEngine.cameraRacer is disabled.
            lateralOffset = -40 + ((prevLateralOffset + 40) * phaseTimer) / Limits.transitionTime;
            segmentPos = -40 + ((prevSegmentPos + 40) * phaseTimer) / Limits.transitionTime;
            if (phaseTimer <= 0)
                GameEngine.cameraRacer.enabled = false;
            break;

        case 3:
            // It retreats toward (-40, -40) while blocked. Once clear, it flies back to the anchor
            // from where it stopped.
            lateralOffset = -40 + ((prevLateralOffset + 40) * phaseTimer) / Limits.transitionTime;
            segmentPos = -40 + ((prevSegmentPos + 40) * phaseTimer) / Limits.transitionTime;
            if (!blocked)
            {
                prevLateralOffset = lateralOffset;
                prevSegmentPos = segmentPos;
                phaseTimer = Limits.transitionTime;
                phase = 1;
            }
            break;

        default:
            break;
        }
        flashTimer -= delta;
        // crashed (the flash) is true only for the update in which flashTimer runs out, and then
        // the timer is re-rolled.
        crashed = false;
        if (flashTimer <= 0)
        {
            crashed = true;
            flashTimer = GameEngine.randomInRange(Limits.randomMin, Limits.randomMax);
        }
    }

    /**
     * Drops the extents array. tick, stepPhysics and the collision code index it, so the racer
     * needs a new array before it is ticked again.
     */
    final void clearCache()
    {
        extents = null;
    }

    /**
     * Projects the racer through lane's view parameters. Depth, lateral position and world height
     * are each a per-lane base plus a per-unit step times segmentPos, rounded from 12-bit, and are
     * then divided by depth with focalLength. It returns false and leaves the screen fields
     * unchanged when the depth is not positive.
     */
    final boolean projectToScreen(int lane)
    {
        // For example, viewDepthStep 2048 and segmentPos 512 add 256 to viewDepth[lane].
        int d = (GameEngine.viewDepthStep[lane] * segmentPos + 0x800 >> 12) + GameEngine.viewDepth[lane];
        if (d <= 0)
            return false;
        int x = (GameEngine.viewXStep[lane] * segmentPos + 0x800 >> 12) + lateralOffset + GameEngine.viewX[lane];
        // Screen x grows with lateral distance and shrinks with depth around Viewport.centerX.
        int projX = Viewport.centerX + (x * GameEngine.focalLength) / d;
        int worldY;
        // Kind 0 racers are placed at ground level regardless of segmentPos.
        if (kind == 0)
            worldY = -GameEngine.cameraHeight - GameEngine.groundOffset;
        else
            worldY = (GameEngine.viewYStep[lane] * segmentPos + 0x800 >> 12) + GameEngine.viewY[lane];
        // groundY is the unraised point that shadows and bars are drawn at.
        int groundY = GameEngine.horizonY - (worldY * GameEngine.focalLength) / d;
        int projY;
        // A nonzero airHeight raises screenY by airHeight in world height, while groundScreenY
        // keeps the unraised point.
        if (airHeight == 0)
            projY = groundY;
        else
            projY = GameEngine.horizonY - ((worldY + airHeight) * GameEngine.focalLength) / d;
        // scale is 4096 at depth fullSizeDepth and 2048 at twice that depth.
        int scale = (GameEngine.fullSizeDepth << 12) / d;
        screenX = projX;
        screenY = projY;
        groundScreenY = groundY;
        screenScale = scale;
        // Rounded percentage of the 12-bit scale; scale 2048 gives 50.
        scalePercent = (scale * 100 + 0x800) >> 12;
        return true;
    }

	/**
	 * Draws the racer by kind from the screen fields set by projectToScreen. Kind 0 is built in
	 * layers: back parts, shadow, body, hub and overlays, front parts, then the outline hit marks
	 * and the marker. Kinds 1 and 3 choose a straight or side view from their position relative to
	 * the camera and the player. Kind 2 is one scaled cell, kind 4 a marker or burn animation, and
	 * kind 6 draws nothing.
	 */
	final void draw() {
		switch(this.kind) {
			case 0: {
				int x = this.screenX;
				int y = this.screenY;
				// Progress is spawnLength - spawnAnimTimer out of spawnLength. With a length of
				// 100 and 25 left, three quarters of the frames have played.
				if(spawnAnimTimer > 0) {
					drawScaled(GameEngine.spriteSheets[0], 0, x, y, 0, Limits.spawnLength - spawnAnimTimer, Limits.spawnLength);
				}

				// The kind 0 racer and its parts bob by the shared bobOffset.
				int yAdj = y + bobOffset;
				int direction = this.steerLevel;
				int frameIdx = direction + 4;
				// Steering against prevSteerLevel resets this racer to the straight-ahead frame 4
				// and clears direction.
				if((this.steerLevel == 1 && prevSteerLevel == -1) || (this.steerLevel == -1 && prevSteerLevel == 1)) {
					this.steerLevel = 0;
					frameIdx = 4;
					direction = 0;
				}

				// hubAnim is the hub animation, 4 + the lean. The brake poses below replace it.
				int hubAnim = direction + 4;
				int absDiff = this.steerPosition - GameEngine.cameraOffset;
				if(absDiff < 0) {
					absDiff = -absDiff;
				}

				// The brake poses 9..12 are chosen only on the ground and only when the lane
				// distance equals driftCameraGap exactly. Each pose pairs the held key with the braking
				// sign.
				if(!this.altVehicle && this.driftDirection != 0 && absDiff == SpriteConstants.driftCameraGap) {
					if(GameEngine.isKeyDown(GameEngine.keyLeft) && this.driftDirection == -1) {
						hubAnim = 9;
					} else if(GameEngine.isKeyDown(GameEngine.keyRight) && this.driftDirection == 1) {
						hubAnim = 11;
					} else if(GameEngine.isKeyDown(GameEngine.keyLeft) && this.driftDirection == 1) {
						hubAnim = 12;
					} else if(GameEngine.isKeyDown(GameEngine.keyRight) && this.driftDirection == -1) {
						hubAnim = 10;
					}
				}

				// backFlags parts are drawn first, so they sit behind the body.
				this.drawAttachments(this.backFlags, x, yAdj);
				int bodyFrame = frameIdx;
				// Screen mode 33 adds a sheet 95 cell under the racer before anything else.
				if(GameEngine.screenMode == 33) {
					byte shadowFrame = 0;
					// Frame 0 is drawn unless the player has crashed. In that case frame 1 or
					// frame 2 is chosen by which side of zero lateralOffset lies.
					if(GameEngine.playerRacer.crashed) {
						shadowFrame = (byte) (this.lateralOffset <= 0 ? 0 : 1);
						if(shadowFrame == 1) {
							shadowFrame = 2;
						} else {
							shadowFrame = 1;
						}
					}

					GameEngine.spriteSheets[95].drawCell(GameEngine.screenGraphics, shadowFrame, x, yAdj, 0, 0, 0);
				}

				// A crashed racer draws its shadow and crash frames instead of the body.
				if(this.crashed) {
					this.drawShadow(x, yAdj);
					this.drawCrashed(x, yAdj + bobOffset);
					// The burn overlay only plays in the first third of the death countdown.
					// Example: with deathLength 90, hitTimer 90 down to 61 drives frames 0..29
					// over a range of 30.
					if(this.hitTimer > Limits.deathLength - Limits.deathLength / 3) {
						drawScaled(GameEngine.spriteSheets[1], 6, x, yAdj, 0, Limits.deathLength - this.hitTimer, Limits.deathLength / 3);
					}
				} else {
					// With options[3] at 0, sheet 5 cell bodyFrame + 74 is drawn under the racer
					// while on the ground.
					if(GameEngine.options[3] == 0 && this.airHeight == 0) {
						GameEngine.spriteSheets[5].drawCell(GameEngine.screenGraphics, bodyFrame + 74, x, yAdj, 0, 0, 0);
					}

					this.drawShadow(x, yAdj);
					// groundScreenY is changed in place to include the bob. projectToScreen
					// overwrites it on the next projection.
					this.groundScreenY += bobOffset;
					// Alt vehicles use shadow frames 9 higher than the standard ones.
					shadowSprite.drawCell(GameEngine.screenGraphics, bodyFrame + (this.altVehicle ? 9 : 0), x, this.groundScreenY, 0, 0, 0);
					if(this.altVehicle) {
						// Frame 11 replaces the straight frame only while stuntActive is set
						// outside demo mode. Any other frame clears stuntTimer instead.
						if(this.stuntActive && bodyFrame == 4 && !GameEngine.demoMode) {
							bodyFrame = 11;
						} else if(this.stuntActive && bodyFrame != 4) {
							this.stuntTimer = 0;
						}
					}

					// The hubs alternate frames on frameCounter parity, and hold frame 0 when
					// standing or frozen.
					int hubFrame = GameEngine.frameCounter & 1;
					if(this.speed == 0 || GameEngine.frozen) {
						hubFrame = 0;
					}

					// Palette banks are set on the shared sheets just before drawing, since other
					// racers may use the same sheets with other banks.
					this.sprite.setPaletteBank(this.bodyPalette);
					hubSprite.setPaletteBank(this.hubPalette);
					// A scalePercent of 100 means full size, and that case uses the cheaper
					// unscaled calls.
					if(GameEngine.scalingEnabled && this.scalePercent != 100) {
						this.sprite.drawCellScaled(GameEngine.screenGraphics, bodyFrame, x, yAdj, 0, this.scalePercent);
						hubSprite.paintScaled(GameEngine.screenGraphics, hubAnim, hubFrame, x, yAdj, 0, this.scalePercent);
					} else {
						this.sprite.drawCell(GameEngine.screenGraphics, bodyFrame, x, yAdj, 0, 0, 0);
						hubSprite.paintTransformed(GameEngine.screenGraphics, hubAnim, hubFrame, x, yAdj, 0, 0, 0);
					}

					// The blink overlay shows only at full size and in the straight animation,
					// while blinkFrame is 0 to 3, clipped to one band of the image. The clip is
					// reset to the full screen afterwards.
					if(this.scalePercent == 100 && this.animState == 4 && blinkFrame <= 3) {
						GameEngine.screenGraphics.setClip(clipX, clipY, clipW, clipH);
						GameEngine.screenGraphics.drawRegion(GameEngine.overlayImage, 0, 0, GameEngine.overlayImage.getWidth(), GameEngine.overlayImage.getHeight(), 0, overlayX, overlayY, 0);
						GameEngine.screenGraphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
					}

					// In state 0 the type's column 6 sheet is drawn over the body with the same
					// frame.
					if(this.state == 0) {
						if(GameEngine.scalingEnabled && this.scalePercent != 100) {
							GameEngine.spriteSheets[GameEngine.spriteIndexTable[this.typeIndex][6]].drawCellScaled(GameEngine.screenGraphics, bodyFrame, x, yAdj, 0, this.scalePercent);
						} else {
							GameEngine.spriteSheets[GameEngine.spriteIndexTable[this.typeIndex][6]].drawCell(GameEngine.screenGraphics, bodyFrame, x, yAdj, 0, 0, 0);
						}
					}
				}

				// frontFlags parts are drawn after the body, so they sit in front.
				this.drawAttachments(this.frontFlags, x, yAdj);
				// Cast a ray from the player's anchor point and mark where it crosses the player's outline
				if(GameEngine.options[3] == 1 && GameEngine.hitTestEnabled && !GameEngine.noHitTest[GameEngine.playerRacer.segmentIndex] && !this.crashed) {
					// Entries 50 to 59 are the pairs for tiles 25 to 29. Any missing point (-999)
					// skips the test.
					if(GameEngine.playerRacer.attachPoints[frameIdx][50] != -999 && GameEngine.playerRacer.attachPoints[frameIdx][52] != -999 && GameEngine.playerRacer.attachPoints[frameIdx][54] != -999 && GameEngine.playerRacer.attachPoints[frameIdx][56] != -999 && GameEngine.playerRacer.attachPoints[frameIdx][58] != -999) {
						int centerX = x + this.scaleByPercent(GameEngine.playerRacer.attachPoints[frameIdx][58]);
						int centerY = yAdj + this.scaleByPercent(GameEngine.playerRacer.attachPoints[frameIdx][59]);
						this.rayStart[0] = centerX;
						this.rayStart[1] = centerY;

						// Tiles 25 to 28 form a closed outline, with tile 28 joining back to 25,
						// and tile 29 is the ray's start. Each edge is tested against one ray.
						for(int i = 25; i < 29; ++i) {
							this.edgeStart[0] = x + this.scaleByPercent(GameEngine.playerRacer.attachPoints[frameIdx][i << 1]);
							this.edgeStart[1] = yAdj + this.scaleByPercent(GameEngine.playerRacer.attachPoints[frameIdx][(i << 1) + 1]);
							int nextPoint = i + 1;
							if(nextPoint == 29) {
								nextPoint = 25;
							}

							this.edgeEnd[0] = x + this.scaleByPercent(GameEngine.playerRacer.attachPoints[frameIdx][nextPoint << 1]);
							this.edgeEnd[1] = yAdj + this.scaleByPercent(GameEngine.playerRacer.attachPoints[frameIdx][(nextPoint << 1) + 1]);
							// rawAngle combines a quarter turn, the player segment's angle factor
							// times its position, and twice angleBias.
							int rawAngle = GameEngine.quarterAngleSteps + (GameEngine.angleFactors[GameEngine.playerRacer.segmentIndex] * GameEngine.playerRacer.segmentPos >> 10) - (GameEngine.angleBias << 1);
							int degrees;
							// The loop adds 360 until the remainder is not negative, so degrees
							// ends in 0..359.
							for(degrees = ((rawAngle * 360 >> 11) + (GameEngine.rotation + 2048 >> 12) + 180) % 360; degrees < 0; degrees += 360) {
							}

							// The ray points along the angle with length 50. radius is 50 << 12,
							// and the double rounding brings it back to whole pixels.
							int angle = degrees * GameEngine.angleSteps / 360;
							int radius = 50 << 12;
							int hitX = (int) ((long) radius * GameEngine.cosFixed(angle) + 2048 >> 12) + 2048 >> 12;
							int hitY = (int) ((long) radius * GameEngine.cosFixed(GameEngine.quarterAngleSteps - angle) + 2048 >> 12) + 2048 >> 12;
							this.rayEnd[0] = centerX + hitX;
							this.rayEnd[1] = centerY + hitY;
							this.hitPoint[0] = -1;
							this.hitPoint[1] = -1;
							// Each edge the ray crosses spawns effect 37 at the crossing point.
							if(GameEngine.intersectSegments(this.edgeStart, this.edgeEnd, this.rayStart, this.rayEnd, this.hitPoint)) {
								GameEngine.spawnEffect(37, 2, this.hitPoint[0], this.hitPoint[1]);
							}
						}
					}
				}

				// The shared marker plays on the kind 0 racer, with its frame taken from
				// markerElapsed out of markerDuration.
				if(markerIndex >= 0) {
					drawScaled(effectSprite, markerIndex, x, yAdj, 0, markerElapsed, markerDuration);
				}
				return;
			}
			// Kind 1: the straight view is mappedDir (13 for alt, else 4) and the side view altDir
			// (9 for alt, else 0).
			case 1: {
				int xAdj = this.screenX;
				int yAdj = this.screenY;
				int scale = this.screenScale;
				int mappedDir = this.altVehicle ? 13 : 4;
				int altDir = this.altVehicle ? 9 : 0;
				int typeFrame = GameEngine.spriteIndexTable[this.typeIndex][4];
				if(this.crashed) {
					this.drawCrashed(xAdj, yAdj);
				} else {
					steer: {
						// Racers drawn below Limits.minDetailScale keep the straight animation.
						// Nearer ones lean toward the player (by lateral gap) or toward the camera
						// (by segment x).
						if(scale < Limits.minDetailScale) {
							this.animState = 4;
						} else {
							int i = this.segmentIndex - GameEngine.segmentBase[0];
							if(i < 0) {
								break steer;
							}

							int diffX = GameEngine.segmentX[i] - GameEngine.cameraX;
							int diffY = this.lateralOffset - GameEngine.playerRacer.lateralOffset;
							// Within nearRange of the camera in x, the lateral gap must exceed 600
							// + 20 per segment of distance for the side view. At 10 segments that
							// is 800.
							if(Math.abs(diffX) < Limits.nearRange) {
								if(Math.abs(diffY) < 600 + i * 20) {
									this.animState = 4;
								} else {
									this.animState = 4;
									this.steerLevel = diffY < 0 ? 1 : -1;
								}
							} else {
								this.animState = 4;
								this.steerLevel = diffX < 0 ? 1 : -1;
							}
						}

						// Alt vehicles always use animation 4 here.
						if(this.altVehicle) {
							this.animState = 4;
						}
					}

					this.drawAttachments(this.backFlags, this.screenX, this.screenY);
					int baseFrame = mappedDir;
					int dir = 4;
					int flip = 0;
					// The same distance tests pick the straight view, or the side view flipped
					// toward the player or camera. Here a negative segment difference wraps by
					// trackLength.
					if(scale >= Limits.minDetailScale) {
						int i = this.segmentIndex - GameEngine.segmentBase[0];
						if(i < 0) {
							i += GameEngine.trackLength;
						}

						int diffX = GameEngine.segmentX[i] - GameEngine.cameraX;
						int diffY = this.lateralOffset - GameEngine.playerRacer.lateralOffset;
						if(Math.abs(diffX) < Limits.nearRange) {
							if(Math.abs(diffY) >= 600 + i * 20) {
								baseFrame = altDir;
								dir = 0;
								flip = diffY < 0 ? 1 : 0;
							} else {
								baseFrame = mappedDir;
								dir = 4;
								flip = 0;
							}
						} else {
							baseFrame = altDir;
							dir = 0;
							flip = diffX < 0 ? 1 : 0;
						}
					}

					int scaled = scale * 100;
					// screenScale is 12-bit fixed point, and the rounded result is a percent.
					// Example: a scale of 4096 gives 100 and 2048 gives 50.
					GameEngine.spriteSheets[4].drawCellScaled(GameEngine.screenGraphics, baseFrame, xAdj, this.groundScreenY, flip, scaled + 2048 >> 12);
					GameEngine.spriteSheets[typeFrame].setPaletteBank(this.bodyPalette);
					// The body uses the type's column 4 sheet with view cell dir: 4 straight, 0
					// side.
					GameEngine.spriteSheets[typeFrame].drawCellScaled(GameEngine.screenGraphics, dir, xAdj, yAdj, flip, scaled + 2048 >> 12);
					if(GameEngine.gameMode != 9) {
						int cellH = GameEngine.spriteSheets[typeFrame].getCellHeight(dir);
						// The number is shown unless this racer's rank is more than 2 below the
						// player's, and always while the two are on different laps and the
						// player's lap is nonzero.
						if(this.rank - GameEngine.playerRacer.rank >= -2 || (this.currentLap != GameEngine.playerRacer.currentLap && GameEngine.playerRacer.currentLap != 0)) {
							// The label sits 23 pixels above the scaled top of the body cell.
							int y = yAdj - (cellH * scale + 2048 >> 12) - 23;
							// Outside modes 2 and 3 the rank number is drawn. In modes 2 and 3 a
							// fixed uiSprites[55] cell is drawn instead.
							if(GameEngine.gameMode != 2 && GameEngine.gameMode != 3) {
								GameEngine.drawNumber(GameEngine.uiSprites[55], 8, this.rank, xAdj - 5, y);
							} else {
								int x = xAdj - 8;
								int xOffset = 17;
								if(GameEngine.gameMode == 8) {
									xOffset = this.flashTimer == 0 ? 17 : 16;
								}

								GameEngine.uiSprites[55].drawCell(GameEngine.screenGraphics, xOffset, x, y, 0, 0, 0);
							}
						}
					}

					this.drawAttachments(this.frontFlags, this.screenX, this.screenY);
				}

				// In modes 2 and 3, outside demo mode, the target marker is drawn even while
				// crashed.
				if(!GameEngine.demoMode && (GameEngine.gameMode == 3 || GameEngine.gameMode == 2)) {
					this.drawTarget(xAdj, yAdj, scale);
				}
				return;
			}
			// Kind 2: one body cell, with cell 11 while targetSpeed is negative.
			case 2: {
				int xAdj = this.screenX;
				int yAdj = this.screenY;
				int scale = this.screenScale;
				if(this.crashed) {
					this.drawCrashed(xAdj, yAdj);
					return;
				}

				int spriteFrame = 4;
				if(this.targetSpeed < 0) {
					spriteFrame = 11;
				}

				this.sprite.setPaletteBank(this.bodyPalette);
				this.sprite.drawCellScaled(GameEngine.screenGraphics, spriteFrame, xAdj, yAdj, 0, 100 * scale + 2048 >> 12);
				return;
			}
			// Kind 3 uses sheet 4 for the ground cell and sheets 15 and 30 for the body layers,
			// all with the same frame.
			case 3: {
				int xAdj = this.screenX;
				int yAdj = this.screenY;
				int scale = this.screenScale;
				int mappedDir = this.altVehicle ? 13 : 4;
				int altDir = this.altVehicle ? 9 : 0;
				int otherSideDir = this.altVehicle ? 17 : 8;
				if(this.crashed) {
					this.drawCrashed(xAdj, yAdj);
					return;
				}

				int spriteFrame;
				int base;
				// Far racers use frame 4. Near ones use frame 6 when far from the player
				// laterally. Racers off to the side use frame 2, or frame 6 when the segment
				// difference is negative.
				if(scale < Limits.minDetailScale) {
					spriteFrame = 4;
					base = mappedDir;
				} else {
					int i = this.segmentIndex - GameEngine.segmentBase[0];
					if(i < 0) {
						i += GameEngine.trackLength;
					}

					int diffX = GameEngine.segmentX[i] - GameEngine.cameraX;
					int diffY = this.lateralOffset - GameEngine.playerRacer.lateralOffset;
					if(Math.abs(diffX) < Limits.nearRange) {
						if(Math.abs(diffY) < 600 + i * 20) {
							spriteFrame = 4;
							base = mappedDir;
						} else {
							spriteFrame = 6;
							base = otherSideDir;
						}
					} else {
						spriteFrame = 2;
						base = altDir;
						if(diffX < 0) {
							spriteFrame = 6;
							base = otherSideDir;
						}
					}
				}

				// Phase 1 forces the side view toward the player, frame 6 when the player is above
				// this racer.
				if(this.phase == 1) {
					spriteFrame = 2;
					base = altDir;
					if(this.lateralOffset - GameEngine.playerRacer.lateralOffset < 0) {
						spriteFrame = 6;
						base = otherSideDir;
					}
				}

				int scaled = scale * 100;
				GameEngine.spriteSheets[4].drawCellScaled(GameEngine.screenGraphics, base, xAdj, this.groundScreenY, 0, scaled + 2048 >> 12);
				GameEngine.spriteSheets[15].setPaletteBank(0);
				GameEngine.spriteSheets[15].drawCellScaled(GameEngine.screenGraphics, spriteFrame, xAdj, yAdj, 0, scaled + 2048 >> 12);
				GameEngine.spriteSheets[30].drawCellScaled(GameEngine.screenGraphics, spriteFrame, xAdj, yAdj, 0, scaled + 2048 >> 12);
				// The sheet 5 part spriteFrame + 10 cycles through six frames on frameCounter,
				// frozen at frame 0 in screen mode 33.
				int hubFrame = GameEngine.frameCounter % 6;
				if(GameEngine.screenMode == 33) {
					hubFrame = 0;
				}

				GameEngine.spriteSheets[5].paintScaled(GameEngine.screenGraphics, spriteFrame + 10, hubFrame, xAdj, yAdj, 0, scaled + 2048 >> 12);
				if(!GameEngine.demoMode) {
					this.drawTarget(xAdj, yAdj, scale);
				}
				return;
			}
			case 4: {
				int xAdj = this.screenX;
				int yAdj = this.screenY;
				int scale = this.screenScale;
				// Phase 0 draws sheet 31 cell 0 at 125% of the screen scale, as (scale >> 2) +
				// scale, so 4096 gives 125. A uiSprites[55] cell 18 label goes above it.
				if(this.phase == 0) {
					GameEngine.spriteSheets[31].drawCellScaled(GameEngine.screenGraphics, 0, xAdj, yAdj, 0, 100 * ((scale >> 2) + scale) + 2048 >> 12);
					int y = GameEngine.spriteSheets[31].getCellHeight(0);
					y = yAdj - (y * scale + 2048 >> 12) - 23;
					GameEngine.uiSprites[55].drawCell(GameEngine.screenGraphics, 18, xAdj - 8, y, 0, 0, 0);
					return;
				}

				// The burn animation advances as hitTimer counts down toward 0, and nothing is
				// drawn once it reaches 0.
				if(this.phase == 2 && this.hitTimer > 0) {
					drawScaled(GameEngine.spriteSheets[1], 13, xAdj, yAdj, this.lateralOffset > 0 ? 0 : 1, Limits.burnLength - this.hitTimer, Limits.burnLength);
				}
				return;
			}
			case 6:
				return;
			default:
				new StringBuffer().append("cEntity.draw: **** WARNING: Drawing unsupported entity type:").append(this.kind);
				return;
		}
	}

	// Draws the frame of the animation that matches the elapsed share of the range; true once the last frame is reached
	private static boolean drawScaled(SpriteSheet spr, int icon, int x, int y, int flip, int scale, int range) {
		// The frame is scale * h / range, with the scale argument holding the elapsed amount.
		// Elapsed 45 of 90 with 10 frames shows frame 5. Reaching the range clamps to the last
		// frame and returns true, and a range of 0 throws ArithmeticException.
		boolean finished = false;
		int h = spr.getAnimFrameCount(icon);

		int i;
		if((i = scale * h / range) > h - 1) {
			i = h - 1;
			finished = true;
		}

		spr.paintTransformed(GameEngine.screenGraphics, icon, i, x, y, flip, 0, 0);
		return finished;
	}

	/**
	 * Draws nothing outside screen mode 33. draw calls it on both the crashed and the normal kind
	 * 0 path.
	 */
	private final void drawShadow(int x, int y) {
		if(GameEngine.screenMode == 33) {
			byte shadowFrame = 3;
			// Frame 3 is used by default. When the player has crashed, frame 4 or frame 5 is chosen
			// by the side of lateralOffset.
			if(GameEngine.playerRacer.crashed) {
				shadowFrame = (byte) (this.lateralOffset <= 0 ? 0 : 1);
				if(shadowFrame == 1) {
					shadowFrame = 5;
				} else {
					shadowFrame = 4;
				}
			}

			GameEngine.spriteSheets[95].drawCell(GameEngine.screenGraphics, shadowFrame, x, y, 0, 0, 0);
		}

	}

    /**
     * Draws each live slot of the shared puff ring filled by tickPuffs, offset from the part point
     * by puffX and puffY. Each puff grows from Tuning.effectScaleMin toward effectScaleMax as
     * progress runs from 0 to 4096, widened by the view term, and rises and falls along a
     * parabola.
     */
    private final void drawPuffs(int x, int y) {
        for (int slot = 0; slot < 5; ++slot) {
            if (Racer.puffTimeLeft[slot] > 0) {
                // values are 20.12 fixed-point, rounded by adding 2048 before shifting
                int progress = ((Racer.puffLife[slot] - Racer.puffTimeLeft[slot]) << 12) / Racer.puffLife[slot];
                // The depth term grows with the angle between the steering and the camera, so
                // puffs grow more when viewed from the side.
                int depth = GameEngine.viewDistance + Math.abs(GameEngine.cosFixed(GameEngine.quarterAngleSteps - (this.steerPosition - GameEngine.cameraAngle))) * 3;
                int scale = Tuning.effectScaleMin + ((Tuning.effectScaleMax - Tuning.effectScaleMin) * progress * (depth + 2048 >> 12) + 2048 >> 12);
                // arc is progress * (progress - Tuning.arcPeak) / 4096, which is 0 at progress 0
                // and at arcPeak, then scaled by 4096 / viewDistance with rounding.
                int arc = (int) (((long) (int) ((long) progress * (progress - Tuning.arcPeak) + 2048 >> 12) << 12 << 1) / GameEngine.viewDistance + 1L) >> 1;
                int lift = -(int) ((long) arc * Tuning.arcHeight + 2048 >> 12) + 2048 >> 12;
                // Turns the lift into a sideways shift using the tangent of viewAngle, so
                // GameEngine.cosFixed(viewAngle) must not be zero.
                int shift = lift * GameEngine.cosFixed(GameEngine.quarterAngleSteps - GameEngine.viewAngle) / GameEngine.cosFixed(GameEngine.viewAngle);
                int percent = scale * 100 + 2048 >> 12;
                // Each puff is sheet 5 cell 0 at the computed percent.
                GameEngine.spriteSheets[5].drawCellScaled(GameEngine.screenGraphics, 0, Racer.puffX[slot] + x + shift, Racer.puffY[slot] + y + lift, 0, percent);
            }
        }
    }

    /**
     * Chooses the crash sprite from how much of hitTimer is left. Above Tuning.heavyDamage it
     * picks frame 0 (2 for kind 3); between lightDamage and heavyDamage, for non-alt racers, frame
     * 27 from effectSprite or sheet 1; below that, frame 9. The frame numbers drive kind 0's body
     * and crashAnim. Kinds 1 to 3 mostly draw sheet 1 cell 27 or the alt body cell 9.
     */
    private void drawCrashed(int x, int y) {
        int frame = -1;
        int subFrame = -1;
        boolean drawBar = false;
        boolean useMainSprite = true;
        final int percent = 100 * this.screenScale + 2048 >> 12;
        // Kind 2 uses the main-sprite path in no band, so it is always drawn through the sheet 1
        // or alt branches at the end.
        if (this.hitTimer > Tuning.heavyDamage) {
            useMainSprite = true;
            if (this.kind == 0) {
                frame = 0;
                subFrame = 0;
            }
            else if (this.kind == 1) {
                frame = 0;
                drawBar = true;
            }
            else if (this.kind == 3) {
                frame = 2;
                drawBar = true;
            }
            else if (this.kind == 2) {
                useMainSprite = false;
            }
        }
        else if (this.hitTimer > Tuning.lightDamage && !this.altVehicle) {
            // The middle band is skipped for alt vehicles, which fall through to the last band.
            useMainSprite = false;
            if (this.kind == 0) {
                frame = 27;
                subFrame = 13;
            }
            else if (this.kind == 1) {
                frame = 27;
            }
            else if (this.kind == 3) {
                frame = 27;
            }
        }
        else {
            useMainSprite = true;
            if (this.kind == 0) {
                frame = 9;
                subFrame = 13;
            }
            else if (this.kind == 1) {
                frame = 9;
            }
            else if (this.kind == 3) {
                frame = 9;
            }
            else if (this.kind == 2) {
                useMainSprite = false;
            }
        }
        // Stays -1 when no branch picks a frame, such as for kind 2 or an unlisted kind.
        this.crashAnim = frame;
        // A racer facing right is drawn flipped.
        final int flip = this.facingLeft ? 0 : 1;
        if (this.sprite != null && this.bodyPalette >= 0) {
            this.sprite.setPaletteBank(this.bodyPalette);
        }
        if (useMainSprite) {
            if (this.kind == 0) {
                this.sprite.drawCell(GameEngine.screenGraphics, frame, x, y, flip, 0, 0);
                // The hub is drawn over the kind 0 body, except over an alt vehicle's frame 9.
                if (!this.altVehicle || (this.altVehicle && frame != 9)) {
                    // The attribute of the body cell's last sub-cell can add a flip to the hub.
                    // Non-alt frame 9 at a lateralOffset of 0 or less draws the hub unflipped.
                    int lastCell = this.sprite.countSubCells(frame) - 1;
                    int subCellAttr = this.sprite.getCellAttr(frame, lastCell);
                    int cellFlip = subCellAttr & 0x1;
                    int hubFlip = cellFlip | flip;
                    if (!this.altVehicle && frame == 9 && this.lateralOffset <= 0) {
                        hubFlip = 0;
                    }
                    final int blink = GameEngine.frameCounter & 0x1;
                    // The hub animates only while the racer is moving.
                    final int phase = (this.speed == 0) ? 0 : blink;
                    Racer.hubSprite.setPaletteBank(this.hubPalette);
                    Racer.hubSprite.paintTransformed(GameEngine.screenGraphics, subFrame, phase, x, y, hubFlip, 0, 0);
                }
            }
            // The bar is the sheet 4 ground cell at groundScreenY, drawn only in the first band.
            if (this.kind == 1) {
                if (drawBar) {
                    GameEngine.spriteSheets[4].drawCellScaled(GameEngine.screenGraphics, this.altVehicle ? 9 : 0, x, this.groundScreenY, flip, percent);
                }
                if (!this.altVehicle) {
                    GameEngine.spriteSheets[1].drawCellScaled(GameEngine.screenGraphics, 27, x, y, flip, percent);
                    return;
                }
                this.sprite.drawCellScaled(GameEngine.screenGraphics, 9, x, y, flip, percent);
                return;
            }
            else if (this.kind == 3) {
                if (drawBar) {
                    GameEngine.spriteSheets[4].drawCellScaled(GameEngine.screenGraphics, this.altVehicle ? 9 : 0, x, this.groundScreenY, flip, percent);
                }
                GameEngine.spriteSheets[1].drawCellScaled(GameEngine.screenGraphics, 27, x, y, flip, percent);
                return;
            }
            else if (this.kind == 2) {
                GameEngine.spriteSheets[1].drawCellScaled(GameEngine.screenGraphics, 27, x, y, flip, percent);
                return;
            }
        }
        else {
            if (this.kind == 0) {
                Racer.effectSprite.drawCell(GameEngine.screenGraphics, frame, x, y, flip, 0, 0);
                return;
            }
            if (!this.altVehicle && (this.kind == 1 || this.kind == 2)) {
                GameEngine.spriteSheets[1].drawCellScaled(GameEngine.screenGraphics, 27, x, y, flip, percent);
                return;
            }
            if (this.altVehicle) {
                this.sprite.drawCellScaled(GameEngine.screenGraphics, 9, x, y, flip, percent);
            }
            else if (this.kind == 3) {
                GameEngine.spriteSheets[1].drawCellScaled(GameEngine.screenGraphics, 27, x, y, flip, percent);
            }
        }
    }

    /**
     * HUD marker for kinds 1 and 3, with a colour per kind. The distance argument is the racer's
     * screenScale. Nothing is drawn while markers are hidden or in screen mode 33.
     */
    private void drawTarget(final int x, final int y, final int distance) {
        if (this.kind != 3 && this.kind != 1) {
            return;
        }
        final int distanceTo = this.distanceTo(GameEngine.playerRacer);
        if (this.kind == 1) {
            GameEngine.screenGraphics.setColor(16711680);
        }
        else if (this.kind == 3) {
            GameEngine.screenGraphics.setColor(255);
        }
        if (GameEngine.markersHidden || GameEngine.screenMode == 33) {
            return;
        }
        // Racers less than 300 behind get only edge arrows, and only when within 1000 ahead and
        // off the screen edge.
        if (distanceTo > -300) {
            if (distanceTo < 1000) {
                if (x >= Screen.rightEdge) {
                    GameEngine.fillTriangle(GameEngine.screenGraphics, 228, Hud.sideMarkerY + 6, 228, Hud.sideMarkerY - 6, Screen.rightEdge, Hud.sideMarkerY);
                    return;
                }
                if (x <= 0) {
                    GameEngine.fillTriangle(GameEngine.screenGraphics, 12, Hud.sideMarkerY + 6, 12, Hud.sideMarkerY - 6, 0, Hud.sideMarkerY);
                    return;
                }
            }
            return;
        }
        int markerX;
        // Racers further behind get a triangle at their x. Beyond twice viewDistance, x is scaled
        // by 8192 / distance, so x 100 at 16384 gives 50.
        if (distance <= GameEngine.viewDistance << 1) {
            markerX = x;
        }
        else {
            markerX = x * 4096 * 2 / distance;
        }
        GameEngine.fillTriangle(GameEngine.screenGraphics, markerX, Screen.markerY, markerX + 6, Screen.markerY - 6, markerX - 6, Screen.markerY - 6);
    }

    /**
     * Draws a slanted beam 70 pixels long below (x, y), leaning with heading.
     */
    private final void drawBeam(final int x, final int y) {
        final int angle = -this.heading;
        // Half the part's offset from screenX adds to the slant, so parts further out lean
        // further.
        final int dx = x - this.screenX;
        final int endY = y + 70;
        // Needs GameEngine.cosFixed(angle) to be nonzero, because it is the divisor of this tangent.
        final int slant = (dx >> 1) + 50 * GameEngine.cosFixed(GameEngine.quarterAngleSteps - angle) / GameEngine.cosFixed(angle);
        GameEngine.screenGraphics.setColor(Racer.beamColors[2][0]);
        for (int offset = -4; offset < 4; offset++) {
            GameEngine.screenGraphics.drawLine(x + offset, y, x + offset + slant, endY);
        }
        GameEngine.screenGraphics.setColor(Racer.beamColors[2][1]);
        GameEngine.screenGraphics.drawLine(x - 4, y, x - 4 + slant, endY);
        GameEngine.screenGraphics.drawLine(x + 4, y, x + 4 + slant, endY);
    }

    /**
     * Per-tick AI for kind 1, run from tick while mode is nonzero. After the catch-up and crashed
     * shortcuts it runs the boost and stunt timers, shifts gears, sets targetSpeed from
     * baseTargetSpeed and steers with steerAi. It then runs a mode switch that paces the racer
     * against the player's speed, with separate rules for game mode 3 and the racing modes. Last,
     * it clamps lateralOffset to the segment and moves with stepPhysics.
     */
    private void updateOpponent(final int delta) {
        if (!this.enabled) {
            return;
        }
        // During catch-up the racer simply matches the player's speed with no sideways motion.
        if (GameEngine.catchUp) {
            final int speed = GameEngine.playerRacer.speed;
            this.speed = speed;
            this.targetSpeed = speed;
            this.lateralVelocity = 0;
            this.stepPhysics(delta);
            return;
        }
        // While crashed, physics runs before the sideways steering.
        if (this.crashed) {
            this.stepPhysics(delta);
            // While crashed it eases 10/4096 of the way per call toward the spot one player
            // half-width beside the player, on its own side.
            final int offsetDiff = GameEngine.playerRacer.lateralOffset - this.lateralOffset;
            int lateralOffset = GameEngine.playerRacer.lateralOffset;
            if (offsetDiff >= 0) {
                lateralOffset -= GameEngine.playerRacer.extents[5 + this.steerLevel];
            }
            else if (offsetDiff < 0) {
                lateralOffset += GameEngine.playerRacer.extents[5 + this.steerLevel];
            }
            final int gap = lateralOffset - this.lateralOffset;
            // With a gap of 820 and unitScale at least 10, the step is (10 * 820 + 2048) >> 12 =
            // 2.
            this.lateralOffset += (int)((long)Math.min(10, GameEngine.unitScale) * gap + 2048 >> 12);
            return;
        }
        // boostElapsed advances only in state 3 or above and resets to 0 otherwise.
        if (this.state >= 3) {
            this.boostElapsed += GameEngine.animStep;
        }
        else {
            this.boostElapsed = 0;
        }
        // The countdown runs only while boostTimer is positive. Reaching zero or below returns
        // the racer to state 2.
        if (this.boostTimer > 0) {
            this.boostTimer -= delta;
            if (this.boostTimer <= 0) {
                this.state = 2;
            }
        }
        // stuntTimer counts down only while altVehicle is set.
        if (this.altVehicle && this.stuntTimer > 0) {
            this.stuntTimer -= delta;
            if (this.stuntTimer <= 0) {
                this.stuntActive = false;
            }
        }
        // Two loops let one frame cross several thresholds in either direction. gearSpeeds must
        // be ascending. The index stays at most length - 1 going up and at least 1 going down, so
        // gearSpeeds[gear - 1] stays in range.
        while (this.gear < this.gearSpeeds.length - 1 && this.speed >= this.gearSpeeds[this.gear]) {
            ++this.gear;
        }
        while (this.gear > 1 && this.speed < this.gearSpeeds[this.gear - 1]) {
            --this.gear;
        }
        final int baseTarget = this.baseTargetSpeed();
        // pacePercent is a percentage of the clamped target. Example: 90 and 1000 give 900. With
        // brakes enabled and brakeFactor 80, another 1000 * 20 / 100 = 200 comes off, leaving 700.
        this.targetSpeed = this.pacePercent * baseTarget / 100;
        if (GameEngine.brakeEnabled) {
            this.targetSpeed -= baseTarget * (100 - this.brakeFactor) / 100;
        }
        // steerAi runs with a fixed argument of 100, not delta.
        this.steerAi(100);
        // steerAi can change enabled and crashed, so both are tested again before the follow
        // logic.
        if (this.enabled) {
            if (!this.crashed) {
                final Racer leader = GameEngine.playerRacer;
                int topSpeed = leader.topSpeed;
                int speedCap = leader.stage4Speed;
                int followCap = leader.stage5Speed;
                // cappedSpeed is the player's speed capped at its stage4Speed, the base that most
                // mode percentages use.
                int cappedSpeed = Math.min(leader.speed, speedCap);
                // speedRefPercent is a percentage, and 100 means the leader's limits are used
                // unscaled. Each value is multiplied before dividing to keep integer precision.
                if (Racer.speedRefPercent != 100) {
                    topSpeed = topSpeed * Racer.speedRefPercent / 100;
                    speedCap = speedCap * Racer.speedRefPercent / 100;
                    followCap = followCap * Racer.speedRefPercent / 100;
                    cappedSpeed = cappedSpeed * Racer.speedRefPercent / 100;
                }
                // capped again against the scaled limit
                final int recappedSpeed = Math.min(leader.speed, speedCap);
                // distanceTo is positive when this racer is ahead of the player.
                final int distanceTo = this.distanceTo(leader);
                if (GameEngine.gameMode == 3) {
                    // Game mode 3: a racer ranked ahead of the player and more than 14336 (14
                    // segments) ahead is pulled back to 14 segments ahead of the player.
                    if (this.rank < GameEngine.playerRacer.rank && distanceTo > 14336) {
                        GameEngine.racers[this.rank].placeRelative(GameEngine.playerRacer, 14);
                    }
                    if (this.crashed) {
                        GameEngine.triggerEvent(2);
                    }
                    // Each boost stage of the player takes 3 more percentage points off the pace,
                    // up to 12 in stages 6 and 7. In stage 4 an 80% pace becomes 74%.
                    int slowdown = 0;
                    if (GameEngine.playerRacer.state == 3) {
                        slowdown = 3;
                    }
                    else if (GameEngine.playerRacer.state == 4) {
                        slowdown = 6;
                    }
                    else if (GameEngine.playerRacer.state == 5) {
                        slowdown = 9;
                    }
                    else if (GameEngine.playerRacer.state == 6) {
                        slowdown = 12;
                    }
                    else if (GameEngine.playerRacer.state == 7) {
                        slowdown = 12;
                    }
                    switch (this.mode) {
                        case 1: {
                            this.mode = 2;
                            break;
                        }
                        case 2: {
                            if (!GameEngine.playerRacer.crashed) {
                                // Mode 2 runs at 80% of cappedSpeed minus the slowdown, floored at
                                // Tuning.minTargetSpeed, and drops out of any boost.
                                this.targetSpeed = cappedSpeed * (80 - slowdown) / 100;
                            }
                            if (this.targetSpeed < Tuning.minTargetSpeed) {
                                this.targetSpeed = Tuning.minTargetSpeed;
                            }
                            this.speed = this.targetSpeed;
                            this.state = 2;
                            if (distanceTo > 0) {
                                // While ahead, it slides toward the player's lateralOffset by 5688
                                // * delta / 4096 / (10 * unitScale / 1024), stopping on it. With
                                // delta 4096 and unitScale 1024 that is 568.
                                final int divisor = 10 * GameEngine.unitScale / 1024;
                                final int step = (int)((long)5688 * delta + 2048 >> 12) / divisor;
                                if (GameEngine.playerRacer.lateralOffset > this.lateralOffset) {
                                    this.lateralOffset += step;
                                    if (GameEngine.playerRacer.lateralOffset < this.lateralOffset) {
                                        this.lateralOffset = GameEngine.playerRacer.lateralOffset;
                                    }
                                }
                                else if (GameEngine.playerRacer.lateralOffset < this.lateralOffset) {
                                    this.lateralOffset -= step;
                                    if (GameEngine.playerRacer.lateralOffset > this.lateralOffset) {
                                        this.lateralOffset = GameEngine.playerRacer.lateralOffset;
                                    }
                                }
                            }
                            // Within 4096 ahead, the racer switches to mode 4.
                            if (distanceTo >= 0 && distanceTo <= 4096) {
                                this.mode = 4;
                            }
                            break;
                        }
                        case 4: {
                            // The speed threshold is (40 << 12) * 10 / 36 = 45511 in integer math.
                            // Sideways steering happens only with hitTimer at or below zero, both
                            // racers above that speed, and distanceTo strictly between
                            // -extents[11] and 4096.
                            if (this.hitTimer <= 0 && this.speed > (40 << 12) * 10 / 36 && GameEngine.playerRacer.speed > (40 << 12) * 10 / 36
                                    && distanceTo > -this.extents[11] && distanceTo < 4096) {
                                final int divisor = 10 * GameEngine.unitScale / 1024;
                                int step;
                                if (distanceTo <= 2048) {
                                    // Closer than 2048 uses the slower sideways rate. With delta
                                    // 4096 and unitScale 1024 that is 1137, against 1365 beyond
                                    // 2048.
                                    step = (int)((long)11377 * delta + 2048 >> 12) / divisor;
                                }
                                else {
                                    step = (int)((long)13653 * delta + 2048 >> 12) / divisor;
                                }
                                if (GameEngine.playerRacer.lateralOffset > this.lateralOffset) {
                                    this.lateralOffset += step;
                                    if (GameEngine.playerRacer.lateralOffset < this.lateralOffset) {
                                        this.lateralOffset = GameEngine.playerRacer.lateralOffset;
                                    }
                                }
                                else if (GameEngine.playerRacer.lateralOffset < this.lateralOffset) {
                                    this.lateralOffset -= step;
                                    if (GameEngine.playerRacer.lateralOffset > this.lateralOffset) {
                                        this.lateralOffset = GameEngine.playerRacer.lateralOffset;
                                    }
                                }
                            }
                            // The bands are tested in order, so if extents[11] exceeds 1024
                            // the 102% band is never reached. The reposition branch leaves
                            // targetSpeed at the value set before the switch.
                            if (distanceTo > 4096) {
                                // More than 4096 ahead it eases to 75% and fires event 2.
                                this.targetSpeed = recappedSpeed * (75 - slowdown) / 100;
                                if (this.targetSpeed < Tuning.minTargetSpeed) {
                                    this.targetSpeed = Tuning.minTargetSpeed;
                                }
                                GameEngine.triggerEvent(2);
                            }
                            else if (distanceTo >= 2048) {
                                this.targetSpeed = recappedSpeed * (70 - slowdown) / 100;
                                this.modeTimer = 0;
                            }
                            else if (distanceTo >= 0) {
                                this.targetSpeed = recappedSpeed * (65 - slowdown) / 100;
                            }
                            else if (distanceTo >= -this.extents[11]) {
                                // Level with the player, inside this racer's depth, it runs at
                                // 96%. 1024 behind gives 102%, and between 1024 and 3072 behind
                                // 120%. Each of these sets speed as well as target.
                                this.targetSpeed = (this.speed = recappedSpeed * (96 - slowdown) / 100);
                            }
                            else if (distanceTo >= -1024) {
                                this.targetSpeed = (this.speed = recappedSpeed * (102 - slowdown) / 100);
                            }
                            else if (distanceTo < -3072) {
                                // fallen too far behind: reposition next to the leader
                                this.initialize(this.currentLap, this.segmentIndex, this.segmentPos, 0, 0);
                                this.placeRelative(GameEngine.playerRacer, 15);
                                // After being repositioned 15 segments ahead, it starts at 80% of
                                // the player's speed in mode 2.
                                this.speed = leader.speed * (80 - slowdown) / 100;
                                this.mode = 2;
                            }
                            else {
                                this.targetSpeed = (this.speed = recappedSpeed * (120 - slowdown) / 100);
                            }
                            // Below Tuning.midSpeed both speeds become the average with midSpeed.
                            // A target of 1000 against a midSpeed of 3000 becomes 2000.
                            if (this.targetSpeed < Tuning.midSpeed) {
                                this.targetSpeed = (this.speed = this.speed + Tuning.midSpeed >> 1);
                            }
                            if (this.targetSpeed > leader.topSpeed) {
                                this.targetSpeed = leader.topSpeed;
                            }
                            // Passes this target on to racers[0] when that racer is a running kind
                            // 1 opponent.
                            applyTargetSpeed(-1, this.targetSpeed);
                            this.state = 2;
                            this.modeTimer += delta;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                else if (GameEngine.gameMode == 0 || GameEngine.gameMode == 2 || GameEngine.gameMode == 8 || GameEngine.gameMode == 5 || GameEngine.gameMode == 6 || GameEngine.gameMode == 7 || GameEngine.gameMode == 9) {
                    // While steerAi is dodging, the racer holds its current speed instead of
                    // pacing.
                    if (this.steerDir != -1) {
                        this.targetSpeed = this.speed;
                    }
                    else {
                        // gapUnits is the spacing in segments used to bring racers back into line:
                        // 11 in game mode 8 and 8 otherwise.
                        final int gapUnits = (GameEngine.gameMode == 8) ? 11 : 8;
                        // GameEngine.racers is indexed by rank, and leader and follower ranks are
                        // compared through the same field.
                        if (this.mode != 3 && this.rank > GameEngine.playerRacer.rank + 1 && distanceTo < -gapUnits) {
                            GameEngine.racers[this.rank].placeRelative(GameEngine.racers[this.rank - 1], -gapUnits);
                        }
                        // Because rank is at least two below the leader's, rank + 1 is
                        // always a valid index.
                        if (this.rank < GameEngine.playerRacer.rank - 1 && distanceTo > 15360 && distanceTo < GameEngine.trackLength
                                && GameEngine.racers[this.rank + 1].distanceTo(leader) > gapUnits * 1024) {
                            final Racer next = GameEngine.racers[this.rank + 1];
                            if (wrappedOffset(next.segmentIndex, next.segmentPos, leader.segmentIndex, leader.segmentPos) > 0) {
                                GameEngine.racers[this.rank].placeRelative(GameEngine.racers[this.rank + 1], gapUnits);
                            }
                        }
                        // While the player is crashed, each racer behind it is lined up behind the
                        // one ahead, at -4, -14, -24 and so on, in steps of 10.
                        if (GameEngine.playerRacer.crashed) {
                            this.targetSpeed = this.speed;
                            for (int i = GameEngine.playerRacer.rank + 1; i < GameEngine.racers.length; ++i) {
                                if (distanceTo < -1024) {
                                    GameEngine.racers[i].placeRelative(GameEngine.racers[i - 1], -(2 + 5 * (i - GameEngine.playerRacer.rank - 1)) << 1);
                                }
                            }
                        }
                        // leadLimit is the deepest player rank at which the field regroups around
                        // the player. In modes 0 and 6 it is 3 on lap 1 and 1 on lap 2; in mode 5
                        // it depends on positionRank.
                        int leadLimit = 0;
                        if (GameEngine.gameMode == 0 || GameEngine.gameMode == 6) {
                            if (GameEngine.playerRacer.currentLap == 1) {
                                leadLimit = 3;
                            }
                            else if (GameEngine.playerRacer.currentLap == 2) {
                                leadLimit = 1;
                            }
                        }
                        if (GameEngine.gameMode == 5) {
                            if (GameEngine.positionRank < 2) {
                                leadLimit = 0;
                            }
                            else if (GameEngine.positionRank < 5) {
                                leadLimit = 1;
                            }
                            else {
                                leadLimit = 3;
                            }
                        }
                        // furthestRank records the worst rank the player has reached.
                        if (GameEngine.playerRacer.rank > GameEngine.furthestRank) {
                            GameEngine.furthestRank = GameEngine.playerRacer.rank;
                        }
                        if (this.crashed) {
                            GameEngine.triggerEvent(2);
                        }
                        boolean nearFinish = false;
                        if (GameEngine.gameMode == 5) {
                            // Mode 5 counts as near the finish when the player holds one of the
                            // top three positions and its gap is within 20% of the total.
                            if (GameEngine.positionRank <= 3 && GameEngine.racers[GameEngine.positionRank - 1] == GameEngine.playerRacer) {
                                final int total = GameEngine.targetFor(GameEngine.totalLaps);
                                if (GameEngine.playerGap * 100 / total <= 20) {
                                    nearFinish = true;
                                }
                            }
                        }
                        else if (GameEngine.gameMode != 8 && ((this.currentLap - 1 < 0) ? 0 : (this.currentLap - 1)) * GameEngine.trackLength + this.segmentIndex > GameEngine.totalLaps * GameEngine.trackLength * 22 / 25) {
                            this.mode = 2;
                            nearFinish = true;
                        }
                        final int attackTime;
                        // attackTime is how long modes 2 and 4 wait before acting:
                        // Tuning.fastAttack in game mode 2 and slowAttack otherwise.
                        if (GameEngine.gameMode == 2) {
                            attackTime = Tuning.fastAttack;
                        }
                        else {
                            attackTime = Tuning.slowAttack;
                        }
                        int slowdown = 0;
                        if (GameEngine.playerRacer.state == 3) {
                            slowdown = 3;
                        }
                        else if (GameEngine.playerRacer.state == 4) {
                            slowdown = 6;
                        }
                        else if (GameEngine.playerRacer.state == 5) {
                            slowdown = 9;
                        }
                        else if (GameEngine.playerRacer.state == 6) {
                            slowdown = 12;
                        }
                        else if (GameEngine.playerRacer.state == 7) {
                            slowdown = 12;
                        }
                        switch (this.mode) {
                            case 1: {
                                if (GameEngine.gameMode == 9) {
                                    this.mode = 4;
                                    break;
                                }
                                // The rank share is speedScale scaled by how many racers are at or
                                // behind this index, clamped to 0..speedScale, and it adds up to
                                // 920 percentage points. Example: speedScale 4096, 8 racers,
                                // rank 2 gives 3072, and (3072 * 920 + 2048) >> 12 = 690, so
                                // the factor is 770%.
                                final int rankShare = GameEngine.unitScale * (GameEngine.racers.length - this.rank) / GameEngine.racers.length;
                                final int clampedShare = (rankShare < 0) ? 0 : ((rankShare > GameEngine.unitScale) ? GameEngine.unitScale : rankShare);
                                this.targetSpeed = cappedSpeed * (80 + (int)((long)clampedShare * 920 + 2048 >> 12)) / 100;
                                // The floor is 30% of the leader's scaled topSpeed.
                                if (this.targetSpeed <= topSpeed * 30 / 100) {
                                    this.targetSpeed = topSpeed * 30 / 100;
                                }
                                // Mode 1 drives in boost state 4 at its rank-based pace.
                                this.state = 4;
                                // In game mode 2 it holds mode 1 until 10 segments (10240) ahead,
                                // then drops to mode 2.
                                if (GameEngine.gameMode == 2) {
                                    if (distanceTo >= 10240) {
                                        this.mode = 2;
                                    }
                                    break;
                                }
                                // The bound rank + 1 < length - 1 keeps racers[j + 1] valid
                                // for every j the loop below visits.
                                if (this.rank + 1 < GameEngine.racers.length - 1 && GameEngine.racers[this.rank + 1].kind == 1
                                        && this.distanceTo(GameEngine.racers[this.rank + 1]) >= gapUnits * 1024) {
                                    if (distanceTo > 10240) {
                                        // Going down the ranks from this one, each racer with a
                                        // kind 1 racer behind it is placed spacing segments ahead
                                        // of it. Kind 1 racers are set to 80% of the player's
                                        // speed, floored at the player's topSpeed / 8.
                                        for (int j = this.rank; j >= 0; --j) {
                                            final int spacing = (GameEngine.gameMode == 8) ? 11 : 8;
                                            if (GameEngine.racers[j + 1].kind == 1) {
                                                GameEngine.racers[j].placeRelative(GameEngine.racers[j + 1], spacing);
                                            }
                                            if (GameEngine.racers[j].kind == 1) {
                                                GameEngine.racers[j].targetSpeed = (GameEngine.racers[j].speed = GameEngine.playerRacer.speed * 80 / 100);
                                                if (GameEngine.racers[j].targetSpeed < GameEngine.racers[j].topSpeed >> 3) {
                                                    GameEngine.racers[j].targetSpeed = (GameEngine.racers[j].speed = GameEngine.playerRacer.topSpeed >> 3);
                                                }
                                                GameEngine.racers[j].state = 2;
                                            }
                                        }
                                    }
                                    this.mode = 2;
                                    int first;
                                    // first is the lowest index still in mode 1. When that is the
                                    // second-to-last racer, it is released to mode 2.
                                    for (first = 0; first < GameEngine.racers.length - 1 && GameEngine.racers[first].mode != 1; ++first) {}
                                    if (first == GameEngine.racers.length - 2) {
                                        GameEngine.racers[first].mode = 2;
                                    }
                                }
                                break;
                            }
                            case 2: {
                                // Mode 2 holds back at 80% of cappedSpeed minus the slowdown, at a
                                // steady speed.
                                if (!GameEngine.playerRacer.crashed) {
                                    this.targetSpeed = cappedSpeed * (80 - slowdown) / 100;
                                }
                                if (this.targetSpeed < Tuning.minTargetSpeed) {
                                    this.targetSpeed = Tuning.minTargetSpeed;
                                }
                                this.speed = this.targetSpeed;
                                this.state = 2;
                                if (nearFinish) {
                                    this.modeTimer = 0;
                                    break;
                                }
                                // With the player at or inside leadLimit and this racer more than
                                // 1024 behind, modes are reassigned by rank. Racers ahead of the
                                // player get 5, racers behind get 3 and are lined up at -1, -6,
                                // -11 segments and so on when more than 2048 behind. Game mode 8
                                // uses its own rule.
                                if (GameEngine.playerRacer.rank <= leadLimit) {
                                    if (distanceTo < -1024) {
                                        for (int k = 0; k < GameEngine.racers.length; ++k) {
                                            if (GameEngine.gameMode == 8) {
                                                if (GameEngine.racers[k] != GameEngine.playerRacer) {
                                                    if (k == 1) {
                                                        GameEngine.racers[k].mode = 3;
                                                    }
                                                    else {
                                                        GameEngine.racers[k].mode = 2;
                                                    }
                                                }
                                            }
                                            else if (k < GameEngine.playerRacer.rank) {
                                                GameEngine.racers[k].mode = 5;
                                            }
                                            else if (k > GameEngine.playerRacer.rank) {
                                                GameEngine.racers[k].mode = 3;
                                                if (distanceTo < -2048) {
                                                    GameEngine.racers[k].placeRelative(GameEngine.racers[k - 1], -(1 + 5 * (k - GameEngine.playerRacer.rank - 1)));
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                // modeTimer works as a timer, and reaching attackTime triggers a
                                // regroup only when the leader is also well clear.
                                if (this.modeTimer >= attackTime) {
                                    // After attackTime, a racer more than 1024 behind regroups the
                                    // field when the player is at or inside leadLimit, or outside
                                    // mode 8 has climbed two ranks. The racers behind are then
                                    // lined up at -2, -7, -12 segments.
                                    if (distanceTo < -1024) {
                                        if (GameEngine.playerRacer.rank <= leadLimit || (GameEngine.gameMode != 8 && GameEngine.furthestRank - GameEngine.playerRacer.rank >= 2)) {
                                            for (int k = 0; k < GameEngine.racers.length; ++k) {
                                                if (k < GameEngine.playerRacer.rank) {
                                                    if (GameEngine.playerRacer.rank > leadLimit) {
                                                        GameEngine.racers[k].mode = 5;
                                                    }
                                                    else {
                                                        GameEngine.racers[k].mode = 3;
                                                    }
                                                }
                                                else if (k > GameEngine.playerRacer.rank) {
                                                    GameEngine.racers[k].mode = 3;
                                                    if (distanceTo < -2) {
                                                        GameEngine.racers[k].placeRelative(GameEngine.racers[k - 1], -(2 + 5 * (k - GameEngine.playerRacer.rank - 1)));
                                                    }
                                                }
                                            }
                                            GameEngine.furthestRank = GameEngine.playerRacer.rank;
                                        }
                                        this.modeTimer = 0;
                                    }
                                    break;
                                }
                                // Within 4096 ahead it fires event 5 and enters mode 4.
                                if (distanceTo >= 0 && distanceTo <= 4096) {
                                    GameEngine.triggerEvent(5);
                                    this.mode = 4;
                                }
                                break;
                            }
                            case 3: {
                                // Mode 3 chases at 103 to 130% of cappedSpeed minus the slowdown.
                                // The faster rates apply within 1024 of the player and outside
                                // game mode 8, and a player boost lowers them. With the player
                                // crashed it runs at its topSpeed.
                                if (!GameEngine.playerRacer.crashed) {
                                    if (GameEngine.playerRacer.boostTimer > 0) {
                                        if (GameEngine.gameMode != 8 && distanceTo <= 1024) {
                                            if (distanceTo < -2048) {
                                                this.targetSpeed = cappedSpeed * (125 - slowdown) / 100;
                                            }
                                            else {
                                                this.targetSpeed = cappedSpeed * (105 - slowdown) / 100;
                                            }
                                        }
                                        else {
                                            this.targetSpeed = cappedSpeed * (103 - slowdown) / 100;
                                        }
                                    }
                                    else if (GameEngine.gameMode != 8 && distanceTo <= 1024) {
                                        this.targetSpeed = cappedSpeed * (130 - slowdown) / 100;
                                    }
                                    else {
                                        this.targetSpeed = cappedSpeed * (115 - slowdown) / 100;
                                    }
                                }
                                else {
                                    this.targetSpeed = topSpeed;
                                }
                                // Racers ahead of the leader are capped at the leader's scaled
                                // stage5Speed.
                                if (this.rank < GameEngine.playerRacer.rank && this.targetSpeed > followCap) {
                                    this.targetSpeed = followCap;
                                }
                                // The target never falls below Tuning.crawlSpeed in mode 3.
                                if (this.targetSpeed < Tuning.crawlSpeed) {
                                    this.targetSpeed = Tuning.crawlSpeed;
                                }
                                this.speed = this.targetSpeed;
                                this.state = 4;
                                // Near the finish the chase stops: speed returns to cappedSpeed
                                // and the mode to 2.
                                if (nearFinish) {
                                    this.speed = cappedSpeed;
                                    this.mode = 2;
                                }
                                else if (GameEngine.playerRacer.rank > leadLimit && distanceTo > 4096) {
                                    if (GameEngine.gameMode != 0 && GameEngine.gameMode != 8 && GameEngine.gameMode != 6 && GameEngine.gameMode != 5) {
                                        this.modeTimer = 0;
                                    }
                                    this.speed = cappedSpeed;
                                    GameEngine.triggerEvent(4);
                                }
                                if (GameEngine.gameMode == 9 && distanceTo > 0 && distanceTo < 1024) {
                                    this.modeTimer = 0;
                                    this.speed = cappedSpeed;
                                    GameEngine.triggerEvent(4);
                                }
                                break;
                            }
                            case 4: {
                                if (this.hitTimer <= 0 && this.speed > (40 << 12) * 10 / 36 && GameEngine.playerRacer.speed > (40 << 12) * 10 / 36
                                        && distanceTo > -this.extents[11] && distanceTo < 4096
                                        && (this == findByRank(GameEngine.playerRacer.precedingRank())
                                        || this == findByRank((GameEngine.playerRacer.rank >= GameEngine.racers.length + 1) ? -1 : (GameEngine.playerRacer.rank + 1)))) {
                                    final int divisor = 10 * GameEngine.unitScale / 1024;
                                    int step;
                                    if (distanceTo <= 2048) {
                                        step = (int)((long)11377 * delta + 2048 >> 12) / divisor;
                                    }
                                    else {
                                        step = (int)((long)13653 * delta + 2048 >> 12) / divisor;
                                    }
                                    final int previousOffset = this.lateralOffset;
                                    if (GameEngine.playerRacer.lateralOffset > this.lateralOffset) {
                                        this.lateralOffset += step;
                                        if (GameEngine.playerRacer.lateralOffset < this.lateralOffset) {
                                            this.lateralOffset = GameEngine.playerRacer.lateralOffset;
                                        }
                                    }
                                    else if (GameEngine.playerRacer.lateralOffset < this.lateralOffset) {
                                        this.lateralOffset -= step;
                                        if (GameEngine.playerRacer.lateralOffset > this.lateralOffset) {
                                            this.lateralOffset = GameEngine.playerRacer.lateralOffset;
                                        }
                                    }
                                    // undo the sideways move if it ran into another racer
                                    if (this.checkOpponentApproach() != -1) {
                                        this.lateralOffset = previousOffset;
                                    }
                                }
                                if (GameEngine.gameMode == 2 && distanceTo <= -4096) {
                                    this.mode = 3;
                                    this.modeTimer = 0;
                                }
                                else if (distanceTo > 4096) {
                                    this.targetSpeed = recappedSpeed * (80 - slowdown) / 100;
                                    if (this.targetSpeed < Tuning.minTargetSpeed) {
                                        this.targetSpeed = Tuning.minTargetSpeed;
                                    }
                                    if (this == findByRank(GameEngine.playerRacer.precedingRank())) {
                                        this.modeTimer = 0;
                                        if (GameEngine.gameMode != 9) {
                                            GameEngine.triggerEvent(2);
                                        }
                                        // This break skips the midSpeed floor, the
                                        // leader.topSpeed cap, applyTargetSpeed and the modeTimer
                                        // increment below, so targetSpeed keeps the 80% value from
                                        // just above.
                                        break;
                                    }
                                }
                                else if (distanceTo >= 2048) {
                                    this.targetSpeed = recappedSpeed * (75 - slowdown) / 100;
                                    this.modeTimer = 0;
                                }
                                else if (distanceTo >= 0) {
                                    this.targetSpeed = recappedSpeed * (70 - slowdown) / 100;
                                    if (GameEngine.playerRacer.state >= 3) {
                                        this.modeTimer += attackTime >> 1;
                                    }
                                }
                                else if (distanceTo >= -this.extents[11]) {
                                    this.speed = recappedSpeed;
                                    this.targetSpeed = recappedSpeed;
                                    if (GameEngine.playerRacer.state >= 3) {
                                        // Setting modeTimer to exactly attackTime means the later
                                        // "+= delta" pushes it past attackTime, so event 2 fires
                                        // in this same frame whenever delta is positive and the
                                        // stage is not 9.
                                        this.modeTimer = attackTime;
                                    }
                                }
                                else if (distanceTo >= -1024) {
                                    this.targetSpeed = (this.speed = recappedSpeed * (102 - slowdown) / 100);
                                    if (GameEngine.playerRacer.state >= 3) {
                                        this.modeTimer = attackTime;
                                    }
                                }
                                else {
                                    this.targetSpeed = (this.speed = recappedSpeed * (120 - slowdown) / 100);
                                    if (GameEngine.playerRacer.state >= 3) {
                                        this.modeTimer = attackTime;
                                    }
                                }
                                if (this.targetSpeed < Tuning.midSpeed) {
                                    this.targetSpeed = (this.speed = this.speed + Tuning.midSpeed >> 1);
                                }
                                if (this.targetSpeed > leader.topSpeed) {
                                    this.targetSpeed = leader.topSpeed;
                                }
                                applyTargetSpeed(-1, this.targetSpeed);
                                this.state = 2;
                                this.modeTimer += delta;
                                if (this.modeTimer > attackTime && GameEngine.gameMode != 9) {
                                    GameEngine.triggerEvent(2);
                                }
                                break;
                            }
                            case 5: {
                                this.targetSpeed = cappedSpeed * (95 - slowdown) / 100;
                                this.state = 2;
                                if (this.targetSpeed < Tuning.crawlSpeed) {
                                    this.targetSpeed = Tuning.crawlSpeed;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
        // keep the racer inside the lanes of its current tile
        final int minOffset = -GameEngine.roadHalfWidth + ((GameEngine.segmentFlags[this.segmentIndex] & 0x1) * GameEngine.laneWidth + this.extents[5 + this.steerLevel]);
        final int maxOffset = GameEngine.roadHalfWidth - ((GameEngine.segmentFlags[this.segmentIndex] >> 1 & 0x1) * GameEngine.laneWidth + this.extents[5 + this.steerLevel]);
        if (this.lateralOffset < minOffset) {
            this.lateralOffset = minOffset;
        }
        if (this.lateralOffset > maxOffset) {
            this.lateralOffset = maxOffset;
        }
        // Physics runs after the clamp. The catch-up and crashed paths return earlier and skip
        // the clamp.
        this.stepPhysics(delta);
    }

    static void addHarrow() {
        addHarrow(false);
    }

    static void addHarrow(boolean random) {
        Racer harrow = GameEngine.harrowRacer;
        if (harrow.enabled && !harrow.crashed) {
            return;
        }
        int offset = pickStartSlot();
        harrow.placeRelative(GameEngine.playerRacer, offset);
        int leftBlocked = GameEngine.segmentFlags[harrow.segmentIndex] & 1;
        int rightBlocked = GameEngine.segmentFlags[harrow.segmentIndex] >> 1 & 1;
        if (leftBlocked + rightBlocked >= GameEngine.laneCount) {
            return;
        }
        if (random) {
            harrow.lateralOffset = GameEngine.randomInRange(
                    -GameEngine.roadHalfWidth + leftBlocked * GameEngine.laneWidth + GameEngine.laneWidth,
                    GameEngine.roadHalfWidth - rightBlocked * GameEngine.laneWidth - GameEngine.laneWidth);
        } else {
            new StringBuffer().append("AddHarrow _segYOn=").append(harrow.segmentPos).append(" _segOn=").append(harrow.segmentIndex)
                    .append(" _lapOn=").append(harrow.currentLap);
            int lane;
            if (GameEngine.randomInRange(0, 2) == 0) {
                lane = leftBlocked;
            } else {
                lane = GameEngine.laneCount - rightBlocked - 1;
            }
            harrow.lateralOffset = GameEngine.laneStartX + GameEngine.laneWidth * lane;
        }
        // The prev fields record the spawn point. phase 0 waits for contact.
        harrow.enabled = true;
        harrow.crashed = false;
        harrow.prevLateralOffset = harrow.lateralOffset;
        harrow.prevSegmentPos = harrow.segmentPos;
        harrow.prevSegmentIndex = harrow.segmentIndex;
        harrow.prevLap = harrow.currentLap;
        harrow.phase = 0;
    }

    final void updateHarrow(int delta) {
        if (!enabled) {
            return;
        }
        if (phase == 0) {
            if (collide(GameEngine.playerRacer, false)) {
                if (GameEngine.playerRacer.state >= 5) {
                    phase = 2;
                    slopeAngle = 100;
                    hitTimer = Limits.burnDuration;
                } else {
                    GameEngine.flushEvents();
                    GameEngine.playerRacer.onHit(this, 16, GameEngine.playerRacer.speed);
                    phase = 1;
                }
            } else {
                if (distanceTo(GameEngine.playerRacer) < 0) {
                    enabled = false;
                }
            }
            for (int i = 0; i < GameEngine.racers.length; i++) {
                if (GameEngine.racers[i] != null && GameEngine.playerRacer != GameEngine.racers[i]
                        && collide(GameEngine.racers[i], false)) {
                    GameEngine.racers[i].onHit(this, 16, GameEngine.racers[i].speed);
                }
            }
        } else if (phase == 2) {
            if (hitTimer > 0) {
                hitTimer -= delta;
            }
            // Rides along with the player at slopeAngle distance, which falls by delta * 200 /
            // 4096, so with delta 4096 it drops 200 per tick and passes -1000 on the sixth tick
            // from 100, which deactivates it.
            copyPosition(GameEngine.playerRacer, slopeAngle);
            // Slide towards the edge of the road on the side it is already on
            if (lateralOffset > 0) {
                int step = Math.min(Math.max(delta, 0), GameEngine.maxStep);
                int blocked = GameEngine.segmentFlags[segmentIndex] >> 1 & 1;
                lateralOffset = lateralOffset + (step * (GameEngine.roadHalfWidth - blocked * GameEngine.laneWidth + 200 - lateralOffset) >> 12);
            } else {
                int step = Math.min(Math.max(delta, 0), GameEngine.maxStep);
                int blocked = GameEngine.segmentFlags[segmentIndex] & 1;
                lateralOffset = lateralOffset + (step * (-GameEngine.roadHalfWidth + blocked * GameEngine.laneWidth - 200 - lateralOffset) >> 12);
            }
            slopeAngle -= delta * 200 >> 12;
            if (slopeAngle < -1000) {
                enabled = false;
            }
        }
    }

    static final int pickStartSlot() {
        int startX = 70;
        if (GameEngine.gameMode == 2) {
            for (int i = 0; i < GameEngine.modeTable.length; i++) {
                if (GameEngine.racerTarget == GameEngine.modeTable[i]) {
                    return i + 45;
                }
            }
            return startX;
        }
        if (GameEngine.gameMode == 7) {
            startX = 11 + GameEngine.randomInRange(0, 6);
        }
        return startX;
    }

    /**
     * Statics shared by all racers are reset only by the kind 0 racer.
     */
    final void initialize(int lap, int segment, int segY, int lateral, int advance) {
        if (kind == 0) {
            steerLevel = 0;
            blinkFrame = 2;
            bobOffset = 0;
            bobTimer = Limits.countdownStart;
            skidSoundTimer = 0;
        }
        heading = 0;
        steerPosition = 0;
        lateralOffset = lateral;
        prevLateralOffset = lateralOffset;
        sideBounce = 0;
        currentLap = lap;
        segmentIndex = segment;
        segmentPos = segY;
        // Advances before prevLap and the other prev fields are taken, so they record the advanced
        // spot.
        move(advance);
        prevLap = currentLap;
        prevSegmentPos = segmentPos;
        prevSegmentIndex = segmentIndex;
        airHeight = 0;
        verticalSpeed = 0;
        slopeAngle = 0;
        speed = 0;
        speedChange = 0;
        stepDistance = 0;
        state = 2;
        targetSpeed = topSpeed;
        gear = 1;
        wasHit = false;
        crashed = false;
        finished = false;
        hitTimer = 0;
        modeTimer = 0;
        lateralVelocity = 0;
        driftDirection = 0;
        driftEntering = false;
        blinkTimer = Limits.startBlinkDelay;
        this.phase = -1;
        offRoad = 0;
        prevOffRoad = offRoad;
        if (kind == 3 && kind == 2) {
            enabled = false;
        } else {
            enabled = true;
        }
        oncoming = false;
        stamina = 10;
        if (GameEngine.gameMode == 2 && kind == 1) {
            // Doubles the stamina from 10 to 20 for kind 1 racers in game mode 2.
            stamina <<= 1;
        }
        blinkFrame = 4;
        // This final assignment overrides the earlier blinkTimer and depends on the start segment's
        // bump flag.
        blinkTimer = GameEngine.bumpTiles[segmentIndex] ? Limits.bumpBlinkDelay : Limits.startBlinkDelay;
        boostElapsed = 0;
    }

    private void drainStamina() {
        if (kind == 1 || kind == 3) {
            int drain = GameEngine.readStat(2, 6);
            // States 3 to 7 roll with a larger first argument. stamina never goes below 0.
            if (GameEngine.playerRacer.state == 3) {
                drain = GameEngine.readStat(3, 6);
            } else if (GameEngine.playerRacer.state == 4) {
                drain = GameEngine.readStat(4, 6);
            } else if (GameEngine.playerRacer.state == 5) {
                drain = GameEngine.readStat(5, 6);
            } else if (GameEngine.playerRacer.state == 6) {
                drain = GameEngine.readStat(6, 6);
            } else if (GameEngine.playerRacer.state == 7) {
                drain = GameEngine.readStat(7, 6);
            }
            stamina -= drain;
            if (stamina < 0) {
                stamina = 0;
            }
        }
    }

    public final void loadAttachPoints(SpriteSheet sheet, int i) {
        this.attachPoints[i] = new short[62];
        for (int t = 0; t < this.attachPoints[i].length; t++) {
            this.attachPoints[i][t] = -999;
        }
        for (int t = 0; t < sheet.getCellPartCount(i); t++) {
            int cell;
            if ((cell = sheet.getCellTile(i, t)) < 31) {
                this.attachPoints[i][cell << 1] = (short) sheet.getCellDx(i, t);
                this.attachPoints[i][(cell << 1) + 1] = (short) sheet.getCellDy(i, t);
            }
        }
    }

    final void linkSprite() {
        if (GameEngine.spriteSheets[GameEngine.spriteIndexTable[typeIndex][4]] == null) {
            GameEngine.spriteSheets[GameEngine.spriteIndexTable[typeIndex][4]] = GameEngine.loadSpriteSheet(GameEngine.spriteIndexTable[typeIndex][4], 0, false, false);
        }
        sprite = GameEngine.spriteSheets[GameEngine.spriteIndexTable[typeIndex][4]];
    }

    static void refreshSprites() {
        int playerSheet = GameEngine.spriteIndexTable[GameEngine.playerRacer.typeIndex][4];
        int sharedWithSpecial = 0;
        if (GameEngine.specialMode) {
            if (playerSheet == 8) {
                sharedWithSpecial = 1;
            }
            GameEngine.spriteSheets[8].enableCache(true);
            GameEngine.spriteSheets[8].packCellPixels(4, 4);
            GameEngine.spriteSheets[8].packCellPixels(11, 11);
        }

        int sharedWithRacer = 0;
        int racerCount = GameEngine.racerCountFor(GameEngine.gameMode) - 1;

        for (int r = 0; r < racerCount; r++) {
            int sheetIndex;
            if ((sheetIndex = GameEngine.spriteIndexTable[GameEngine.racers[r].typeIndex][4]) != playerSheet) {
                GameEngine.spriteSheets[sheetIndex].enableCache(true);
                if (GameEngine.racers[r].altVehicle) {
                    GameEngine.spriteSheets[sheetIndex].packCellPixels(4, 4);
                } else {
                    GameEngine.spriteSheets[sheetIndex].packCellPixels(4, 4);
                }
            } else {
                sharedWithRacer = 1;
            }
        }

        int sharedWithEffects = 0;
        if (GameEngine.spriteSheets[15] == GameEngine.spriteSheets[playerSheet]) {
            sharedWithEffects = 1;
        }

        if (GameEngine.spriteSheets[15] == null) {
            GameEngine.spriteSheets[15] = GameEngine.loadSpriteSheet(15, 0, false, false);
        }

        GameEngine.spriteSheets[15].enableCache(true);
        GameEngine.spriteSheets[15].packTilePixels(0, -1);
        GameEngine.spriteSheets[playerSheet].enableBank(true);
        if (GameEngine.playerRacer.altVehicle) {
            GameEngine.spriteSheets[playerSheet].setPaletteBank(GameEngine.playerRacer.bodyPalette);
            GameEngine.spriteSheets[playerSheet].resetVisited();
            GameEngine.spriteSheets[playerSheet].markVisited(0, 3);
            GameEngine.spriteSheets[playerSheet].markVisited(5, 10);
            GameEngine.spriteSheets[playerSheet].fillMissingBanks(GameEngine.playerRacer.bodyPalette);
            GameEngine.spriteSheets[playerSheet].visited = null;
            GameEngine.spriteSheets[playerSheet].createBankImages(GameEngine.playerRacer.bodyPalette, 4, 4, false);
            GameEngine.spriteSheets[playerSheet].createBankImages(GameEngine.playerRacer.bodyPalette, 11, 11, false);
        } else {
            GameEngine.spriteSheets[playerSheet].setPaletteBank(GameEngine.playerRacer.bodyPalette);
            GameEngine.spriteSheets[playerSheet].resetVisited();
            GameEngine.spriteSheets[playerSheet].markVisited(0, 3);
            GameEngine.spriteSheets[playerSheet].markVisited(5, 10);
            GameEngine.spriteSheets[playerSheet].fillMissingBanks(GameEngine.playerRacer.bodyPalette);
            GameEngine.spriteSheets[playerSheet].visited = null;
            GameEngine.spriteSheets[playerSheet].createBankImages(GameEngine.playerRacer.bodyPalette, 4, 4, false);
        }

        GameEngine.spriteSheets[GameEngine.spriteIndexTable[GameEngine.playerRacer.typeIndex][6]] = GameEngine.loadSpriteSheet(GameEngine.spriteIndexTable[GameEngine.playerRacer.typeIndex][6], 1, true, true);
        // Tile data can go only if no other user shares this sheet
        if (sharedWithSpecial == 0 && sharedWithRacer == 0 && sharedWithEffects == 0) {
            GameEngine.spriteSheets[playerSheet].releaseTileData(true);
        }
    }

    final void releaseSprites() {
        if (GameEngine.spriteSheets[GameEngine.spriteIndexTable[this.typeIndex][6]] != null) {
            GameEngine.unloadSpriteSheet(GameEngine.spriteIndexTable[this.typeIndex][6]);
            GameEngine.spriteSheets[GameEngine.spriteIndexTable[this.typeIndex][6]] = null;
        }

        if (GameEngine.spriteSheets[GameEngine.spriteIndexTable[this.typeIndex][4]] != null) {
            GameEngine.unloadSpriteSheet(GameEngine.spriteIndexTable[this.typeIndex][4]);
            GameEngine.spriteSheets[GameEngine.spriteIndexTable[this.typeIndex][4]] = null;
        }
    }

    public final void spawnRacer(int index) {
        GameEngine.racers[index].kind = 1;
        GameEngine.applyMoveSet(true, GameEngine.spriteIndexTable[GameEngine.racers[index].typeIndex][7], GameEngine.racers[index]);
        GameEngine.racers[index].enabled = true;
        GameEngine.racers[index].phase = 0;
        GameEngine.racers[index].brakeFactor = levelPercents[(index << 2) + 1];
        GameEngine.racers[index].jitterChance = levelPercents[index << 2];

        int rand = 0;
        if (GameEngine.randomInRange(0, 100) < jitterChance) {
            rand = GameEngine.randomInRange(-10, 11);
        }

        GameEngine.racers[index].pacePercent = levelPercents[(index << 2) + 2] + rand;
        GameEngine.racers[index].pacePercent = GameEngine.racers[index].pacePercent < 0 ? 0 : GameEngine.racers[index].pacePercent;
        GameEngine.racers[index].pacePercent = GameEngine.racers[index].pacePercent > 100 ? 100 : GameEngine.racers[index].pacePercent;
        GameEngine.racers[index].coastPercent = levelPercents[(index << 2) + 3];
    }

    public final void scaleStageSpeeds(int multBy100) {
        this.stage4Speed = (multBy100 + 100) * this.stage4Speed / 100;
        this.stage5Speed = (multBy100 + 100) * this.stage5Speed / 100;
        this.stage6Speed = (multBy100 + 100) * this.stage6Speed / 100;
        this.stage7Speed = (multBy100 + 100) * this.stage7Speed / 100;
    }

    private void placeRelative(Racer other, int offset) {
        currentLap = other.currentLap;
        segmentIndex = other.segmentIndex + offset;
        if (segmentIndex < 0) {
            currentLap--;
            segmentIndex += GameEngine.trackLength;
            return;
        }
        if (segmentIndex >= GameEngine.trackLength) {
            currentLap++;
            segmentIndex -= GameEngine.trackLength;
        }
    }

    private void copyPosition(Racer one, int dist) {
        segmentIndex = one.segmentIndex;
        segmentPos = one.segmentPos;
        move(dist);
    }

    final void move(int dist) {
        // On a curve the distance is scaled by the ratio of the curve radius to the lane's radius
        if (GameEngine.segmentCurve[this.segmentIndex] != 0 && kind != 2) {
            // Curve scaling: radius is (curveRadiusScale << 10) / |curve|, rounded by the +2048
            // >> 12. The lane's radius grows or shrinks by lateralOffset depending on the curve's
            // sign, and dist is scaled by radius / laneRadius in Q12. For example, radius 1000,
            // laneRadius 1250 and dist 500 give a step of 400. A zero laneRadius leaves dist
            // unscaled.
            int radius = ((SpriteConstants.curveRadiusScale << 10) << 12) / Math.abs(GameEngine.segmentCurve[this.segmentIndex]) + 2048 >> 12;
            int laneRadius = radius + (GameEngine.segmentCurve[this.segmentIndex] > 0 ? lateralOffset : -lateralOffset);
            int step = dist;
            if (laneRadius != 0) {
                int scaled = radius * (((SpriteConstants.curveRadiusScale * dist) << 12) / laneRadius) / SpriteConstants.curveRadiusScale;
                step = scaled + 2048 >> 12;
            }
            dist = step;
        }

        if (kind == 0 && offRoad != 2 && blockTimer <= 0) {
            int dw = (GameEngine.segmentCurve[this.segmentIndex] * dist / 1024 * 2252) + 2048 >> 12;
            if (GameEngine.frozen || driftDirection != 0 || state == 1) {
                dw = 0;
            }
            if (segmentPos + dist < 1024) {
                if (driftDirection == 0) {
                    heading += dw;
                    steerPosition += dw;
                    GameEngine.trackOffset += dw;
                }
            } else {
                int firstPart = 1024 - segmentPos;
                int firstDw = (GameEngine.segmentCurve[this.segmentIndex] * firstPart / 1024 * 2252) + 2048 >> 12;
                if (driftDirection == 0) {
                    heading += firstDw;
                    steerPosition += firstDw;
                    GameEngine.trackOffset += firstDw;
                }
                int remain = dist - firstPart;
                int seg = this.segmentIndex;
                for (; remain > 1024; remain -= 1024) {
                    seg++;
                    if (seg == GameEngine.trackLength) {
                        seg = 0;
                    }
                    int segDw = (GameEngine.segmentCurve[seg] * 2252) + 2048 >> 12;
                    if (driftDirection == 0) {
                        heading += segDw;
                        steerPosition += segDw;
                        GameEngine.trackOffset += segDw;
                    }
                }
                if (remain > 0) {
                    seg++;
                    if (seg == GameEngine.trackLength) {
                        seg = 0;
                    }
                    int segDw = (GameEngine.segmentCurve[seg] * remain / 1024 * 2252) + 2048 >> 12;
                    if (driftDirection == 0) {
                        heading += segDw;
                        steerPosition += segDw;
                        GameEngine.trackOffset += segDw;
                    }
                }
            }
            int offsetLimit = SpriteConstants.trackOffsetLimit;
            int min = (120 << 12) * 10 / 36;
            int max = (300 << 12) * 10 / 36;
            int headingLimit;
            if (speed > max) {
                headingLimit = SpriteConstants.highSpeedHeadingLimit;
            } else {
                // The limit falls linearly from lowSpeedHeadingLimit at min speed to
                // lowSpeedHeadingLimit - headingLimitRange at max. Speeds below min are not clamped,
                // so the limit rises above lowSpeedHeadingLimit there. min is 136533 and max is 341333.
                headingLimit = SpriteConstants.lowSpeedHeadingLimit - SpriteConstants.headingLimitRange * (speed - min) / (max - min);
            }
            // heading is always clamped, but steerPosition and trackOffset are clamped only while
            // not drifting.
            if (heading > headingLimit) {
                heading = headingLimit;
            } else if (heading < -headingLimit) {
                heading = -headingLimit;
            }
            if (driftDirection == 0) {
                if (steerPosition > headingLimit) {
                    steerPosition = headingLimit;
                } else if (steerPosition < -headingLimit) {
                    steerPosition = -headingLimit;
                }
            }
            // The camera follows after heading is clamped. The player skips it while crashed.
            if (this != GameEngine.playerRacer || !crashed) {
                updateCamera();
            }
            if (driftDirection == 0) {
                if (GameEngine.trackOffset > offsetLimit) {
                    GameEngine.trackOffset = offsetLimit;
                } else if (GameEngine.trackOffset < -offsetLimit) {
                    GameEngine.trackOffset = -offsetLimit;
                }
            }
        }

        // segmentPos is kept in 0..1023 within a segment. The loops below carry whole segments into
        // segmentIndex, and a track wrap changes currentLap.
        this.segmentPos += dist;

        while (this.segmentPos >= 1024) {
            if (kind == 0) {
                GameEngine.totalCurve += GameEngine.segmentCurve[this.segmentIndex];
                GameEngine.totalOffset += GameEngine.segmentOffset[this.segmentIndex];
            }
            this.segmentPos -= 1024;
            this.segmentIndex++;
            if (this.segmentIndex >= GameEngine.trackLength) {
                this.currentLap++;
                this.segmentIndex = 0;
            }
        }

        while (this.segmentPos < 0) {
            if (kind == 0) {
                GameEngine.totalCurve -= GameEngine.segmentCurve[this.segmentIndex];
                GameEngine.totalOffset -= GameEngine.segmentOffset[this.segmentIndex];
            }
            this.segmentPos += 1024;
            this.segmentIndex--;
            if (this.segmentIndex < 0) {
                this.segmentIndex = GameEngine.trackLength - 1;
                this.currentLap--;
            }
        }
    }

    private static Racer findByRank(int order) {
        if (order >= 1 && order <= GameEngine.racers.length - 1) {
            for (int i = 0; i < GameEngine.racers.length; i++) {
                if (GameEngine.racers[i].rank == order) {
                    return GameEngine.racers[i];
                }
            }
            return null;
        }
        return null;
    }

    private int precedingRank() {
        if (this.rank <= 0) {
            return -1;
        }
        return this.rank - 1;
    }

    /**
     * Only puffTimeLeft is cleared. puffLife, puffX and puffY keep old values until a slot is
     * refilled.
     */
    static void resetPuffs() {
        for (int i = 0; i < 5; i++) {
            puffTimeLeft[i] = 0;
        }
        puffRefillTimer = 0;
        nextPuff = 0;
    }

    /**
     * puffTimeLeft can fall below zero by up to one delta. While disabled, the refill timer is
     * frozen.
     */
    static void tickPuffs(int delta, int life, int spread, boolean enabled) {
        for (int i = 0; i < 5; i++) {
            if (puffTimeLeft[i] > 0) {
                puffTimeLeft[i] -= delta;
            }
        }
        if (enabled) {
            if (puffRefillTimer > 0) {
                puffRefillTimer -= delta;
            }
            // Fill the next slot of the five-entry ring
            if (puffRefillTimer <= 0) {
                puffTimeLeft[nextPuff] = life;
                puffLife[nextPuff] = life;
                puffRefillTimer = Limits.puffInterval;
                puffX[nextPuff] = GameEngine.randomInRange(-spread, spread + 1);
                puffY[nextPuff] = 0;
                nextPuff = (nextPuff + 1) % 5;
            }
        }
    }

    final void tick(int delta) {
        if (crashed) {
            if (hitTimer > delta) {
                hitTimer -= delta;
            } else {
                hitTimer = 0;
            }
            if (kind == 0) {
                // Eases speed toward zero by clamp(delta*1.5, 0, fixedOne)/4096 of its value; with
                // delta 100 the factor is 150, so a speed of 8192 drops by 300 to 7892.
                speed += Math.min(Math.max(delta * 3 >> 1, 0), GameEngine.unitScale) * (0 - speed) >> 12;
                lateralVelocity += Math.min(Math.max(delta * 3 >> 1, 0), GameEngine.unitScale) * (0 - lateralVelocity) >> 12;
                if (speed < 11377 && Math.abs(lateralVelocity) < 50 && airHeight == 0 && hitTimer == 0 && !GameEngine.raceEnded) {
                    if (!(GameEngine.sidekick.enabled && !GameEngine.sidekick.crashed) && (!GameEngine.rival.enabled || GameEngine.rival.phase != 1)) {
                        GameEngine.stateTimer = SpriteConstants.stopStateTime;
                        GameEngine.changeState(34);
                    } else {
                        GameEngine.advanceRace();
                    }
                }
            } else if (!GameEngine.raceEnded) {
                int speedCap;
                if ((speedCap = (GameEngine.playerRacer.speed * 28 >> 5) - 5688) < speed) {
                    speed = speedCap;
                }
                if (speed <= 0) {
                    speed = 0;
                    lateralVelocity = 0;
                }
                if (hitTimer <= 0) {
                    wasHit = false;
                    // In game mode 9 the racer is removed rather than just leaving the crash.
                    if (GameEngine.gameMode != 9) {
                        crashed = false;
                    } else {
                        enabled = false;
                    }
                    if (kind == 1) {
                        if (finished && GameEngine.gameMode == 3) {
                            initialize(currentLap, segmentIndex, segmentPos, 0, 0);
                            placeRelative(GameEngine.playerRacer, 15);
                            speed = topSpeed;
                            mode = 2;
                        } else if (GameEngine.gameMode != 9 && (GameEngine.gameMode != 5 || GameEngine.stageCounter >= rank + 1)) {
                            initialize(currentLap, segmentIndex, segmentPos, 0, 0);
                        }
                    } else if (kind == 3) {
                        GameEngine.sidekick.enabled = false;
                    }
                }
            }
        } else if (hitTimer > 0) {
            // Outside a crash hitTimer can end below zero here; the crashed branch floors it
            // at 0 instead.
            hitTimer -= delta;
            if (hitTimer <= 0) {
                wasHit = false;
            }
        }
        if (sideBounce != 0) {
            // sideBounce steps 20 toward zero each tick while lateralOffset moves 20 in its sign
            // direction.
            lateralOffset += ((sideBounce > 0) ? 20 : -20);
            sideBounce += ((sideBounce <= 0) ? 20 : -20);
            if (sideBounce == 0 && kind == 3) {
                phase = 2;
            }
        }
        if (!GameEngine.raceEnded) {
            final int plusExtent = extents[5 + steerLevel];
            final int minusExtent = extents[5 - steerLevel];
            final int left = lateralOffset - plusExtent;
            final int right = lateralOffset + minusExtent;
            int leftClosed = GameEngine.segmentFlags[segmentIndex] & 0x1;
            int leftWiden = (GameEngine.segmentFlags[segmentIndex] & 0xC) >> 2;
            int rightClosed = GameEngine.segmentFlags[segmentIndex] >> 1 & 0x1;
            int rightWiden = (GameEngine.segmentFlags[segmentIndex] & 0x30) >> 4;
            if (kind == 0) {
                int perSegment;
                // Left road edge, e.g. roadHalfWidth 1000, laneWidth 400, leftClosed 1, leftWiden 2
                // gives -1000 + 400 - 400 = -1000.
                final int leftEdge = -GameEngine.roadHalfWidth + leftClosed * GameEngine.laneWidth - (leftWiden * GameEngine.laneWidth >> 1);
                final int rightEdge = GameEngine.roadHalfWidth - rightClosed * GameEngine.laneWidth + (rightWiden * GameEngine.laneWidth >> 1);
                if (lateralOffset < leftEdge + plusExtent) {
                    if (driftDirection != 0) {
                        Racer.cancelDrift = true;
                    }
                    lateralOffset = leftEdge + plusExtent;
                    // A widened edge or being airborne means no wall hit: the racer is only pushed
                    // back in bounds and its heading reset unless steering. Otherwise a wall hit is
                    // applied and speeds of at least 11377 lose 1/16, e.g. 16000 drops to 15000.
                    if (leftWiden != 0 || airHeight != 0) {
                        if (steerInput == 0) {
                            heading = 0;
                            steerPosition = 0;
                        }
                    } else {
                        onHit(null, 128, speed);
                        blockTimer = Limits.wallBlockTime;
                        if (state < 5 && speed >= 11377) {
                            speed -= speed >> 4;
                        }
                    }
                }
                if (lateralOffset > rightEdge - minusExtent) {
                    if (driftDirection != 0) {
                        Racer.cancelDrift = true;
                    }
                    lateralOffset = rightEdge - minusExtent;
                    if (rightWiden != 0 || airHeight != 0) {
                        if (steerInput == 0) {
                            heading = 0;
                            steerPosition = 0;
                        }
                    } else {
                        onHit(null, 256, speed);
                        blockTimer = Limits.wallBlockTime;
                        if (state < 5 && speed >= 11377) {
                            speed -= speed >> 4;
                        }
                    }
                }
                // Roadside objects are checked only while prevSegmentIndex differs from the current
                // segment.
                if (prevSegmentIndex != segmentIndex) {
                    int missed = 0;
                    int kind9Count = 0;
                    for (int i = 0; i < (perSegment = GameEngine.objectsPerSegment); ++i) {
                        int packed;
                        // The top 4 bits of a packed object give its kind, the low 16 bits its index
                        if (((packed = GameEngine.segmentObjects[segmentIndex * perSegment + i]) >> 28 & 0xF) == 3) {
                            final int def = packed & 0xFFFF;
                            if (GameEngine.objectDefs[def] == null) {
                                continue;
                            }
                            // Bits 17-18 set put the object on the left side, so its extents are
                            // negated and swapped to keep from below to; extents [100, 300] at
                            // offset 0 become -300..-100 before the edge shift.
                            final boolean mirrored = (packed >> 17 & 0x3) != 0;
                            final int offset = GameEngine.objectOffset(segmentIndex * perSegment + i);
                            int from;
                            int to;
                            if (mirrored) {
                                from = -GameEngine.objectDefs[def][1] - offset - GameEngine.roadHalfWidth + leftClosed * GameEngine.laneWidth;
                                to = -GameEngine.objectDefs[def][0] - offset - GameEngine.roadHalfWidth + leftClosed * GameEngine.laneWidth;
                            } else {
                                from = GameEngine.objectDefs[def][0] + offset + GameEngine.roadHalfWidth - rightClosed * GameEngine.laneWidth;
                                to = GameEngine.objectDefs[def][1] + offset + GameEngine.roadHalfWidth - rightClosed * GameEngine.laneWidth;
                            }
                            hitObject(def, segmentIndex * perSegment + i, segmentIndex, left, right, from, to, true);
                        } else {
                            if (((packed = GameEngine.segmentObjects[segmentIndex * perSegment + i]) >> 28 & 0xF) != 0x1 || GameEngine.raceEnded) {
                                continue;
                            }
                            final int item = packed & 0xFFFF;
                            // Each level item is 7 ints: [0] kind, [1] extents index, [2] value or
                            // -1 for the default, [3] lap or -1 for any, [5] lateral offset,
                            // [6] state, where 0 means still available and 2 means taken.
                            final int kind = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][item * 7];
                            final int value = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][item * 7 + 2];
                            final int itemLap = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][item * 7 + 3];
                            final int shift = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][item * 7 + 5];
                            final int itemState = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][item * 7 + 6];
                            final int itemDef = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][item * 7 + 1];
                            final int base = shift + GameEngine.roadHalfWidth - rightClosed * GameEngine.laneWidth;
                            final int itemFrom = GameEngine.objectDefs[itemDef][0] + base;
                            final int itemTo = GameEngine.objectDefs[itemDef][1] + base;
                            // Parsed as (other lap and not -1) or (not available), so an item
                            // is skipped when it belongs to another lap or has already been
                            // consumed.
                            if (itemLap != currentLap && itemLap != -1 || itemState != 0) {
                                continue;
                            }
                            if (kind == 6) {
                                hitObject(itemDef, segmentIndex * perSegment + i, segmentIndex, left, right, itemFrom, itemTo, true);
                            } else if (kind == 0) {
                                int seconds = value;
                                if (seconds == -1) {
                                    seconds = 25;
                                }
                                // Skip unless the racer's span left..right overlaps the item's span
                                // itemFrom..itemTo.
                                if (left > itemTo || right < itemFrom) {
                                    continue;
                                }
                                countFinish(kind);
                                GameEngine.addTime(seconds * Tuning.timeUnit);
                                GameEngine.showMessage(GameEngine.getText(1134), 36, 114);
                                GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][item * 7 + 6] = 2;
                                GameEngine.playSound(23, false, false);
                            } else if (kind == 1) {
                                int points = value;
                                if (points == -1) {
                                    points = 400;
                                }
                                if (left > itemTo || right < itemFrom) {
                                    continue;
                                }
                                countFinish(kind);
                                GameEngine.addScore(points);
                                GameEngine.stats[6][1] += points;
                                GameEngine.totalScore += points;
                                GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][item * 7 + 6] = 2;
                                GameEngine.playSound(23, false, false);
                            } else if (kind == 9) {
                                final int units = (value == -1) ? 1 : value;
                                // kind9Count counts kind-9 items in this segment and missed counts the
                                // ones not hit; the two are equal only when all were avoided.
                                ++kind9Count;
                                if (airHeight == 0 && left <= itemTo && right >= itemFrom) {
                                    if (driftDirection != 0) {
                                        Racer.cancelDrift = true;
                                    }
                                    if (GameEngine.gameMode == 1) {
                                        speed >>= 1;
                                    }
                                    GameEngine.shakeScreen(500, 1, 0, 3);
                                    GameEngine.playSound(17, false, false);
                                    if (GameEngine.gameMode == 1) {
                                        GameEngine.money += units * 1000;
                                        GameEngine.showMessage("+ " + GameEngine.formatNumber(units * 1000, 2), 36, 115);
                                        GameEngine.showBonus(0, 1000);
                                    } else {
                                        GameEngine.pickupCount += units;
                                    }
                                    GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][item * 7 + 6] = 2;
                                } else {
                                    ++missed;
                                }
                            } else {
                                if (kind != 10) {
                                    continue;
                                }
                                if (left > itemTo || right < itemFrom) {
                                    continue;
                                }
                                countFinish(kind);
                                GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][item * 7 + 6] = 2;
                                GameEngine.playSound(23, false, false);
                            }
                        }
                    }
                    if (!GameEngine.raceEnded && kind9Count > 0 && GameEngine.gameMode == 1 && state != 1 && missed == kind9Count) {
                        int bonus;
                        GameEngine.addBonusScore((bonus = kind9Count * 100));
                        GameEngine.totalScore += bonus;
                        GameEngine.stats[7][1] += bonus;
                    }
                }
            } else if (kind == 1) {
                checkObstacles();
            }
        }
        if (kind == 0) {
            updatePhysics(delta);
            animState = 0x4 + steerLevel;
        } else if (kind == 1) {
            if (mode != 0) {
                updateOpponent(delta);
                if (!crashed && enabled) {
                    collide(GameEngine.playerRacer, false);
                }
            }
        } else if (kind == 3) {
            updateMovement(delta);
            if (!crashed && enabled) {
                collide(GameEngine.playerRacer, false);
            }
        } else if (kind == 2) {
            if (enabled) {
                prevLateralOffset = lateralOffset;
                prevSegmentIndex = segmentIndex;
                prevSegmentPos = segmentPos;
                prevLap = currentLap;
                // The wasHit flag is consumed in one tick: it sets the phase and skips steering
                // and speed changes for that tick.
                if (wasHit) {
                    if (crashed) {
                        phase = 2;
                    } else {
                        phase = 1;
                    }
                    wasHit = false;
                } else {
                    int change;
                    if (speed != targetSpeed) {
                        // Speed moves toward targetSpeed by acceleration*delta/4096, rounded, and is
                        // clamped so it never passes the target.
                        change = Limits.acceleration * delta + 2048 >> 12;
                        if (speed < targetSpeed) {
                            speed += change;
                            if (speed > targetSpeed) {
                                speed = targetSpeed;
                            }
                        } else {
                            speed -= change;
                            if (speed < targetSpeed) {
                                speed = targetSpeed;
                            }
                        }
                    }
                    int wanted = 0;
                    if (phase == 1) {
                        if (GameEngine.playerRacer.lateralOffset - lateralOffset < 0) {
                            int laneToggle = (GameEngine.segmentFlags[segmentIndex] >> 1) & 1;
                            wanted = GameEngine.roadHalfWidth - (laneToggle * GameEngine.laneWidth) - 200;
                            if (lateralOffset > wanted - 100) {
                                targetSpeed >>>= 1;
                            }
                        } else {
                            int laneToggle = GameEngine.segmentFlags[segmentIndex] & 1;
                            wanted = -GameEngine.roadHalfWidth + (laneToggle * GameEngine.laneWidth) + 200;
                            if (lateralOffset < wanted + 100) {
                                targetSpeed >>>= 1;
                            }
                        }
                        // The remaining distance becomes the goal for lateralVelocity
                        // below.
                        change = wanted - lateralOffset;
                        wanted = change;
                    } else if (phase == 2 || phase == 3) {
                        if (phase == 2) {
                            phase = 3;
                        }

                        if (crashed) {
                            int oldSpeed = speed;
                            int playerSpeed = GameEngine.playerRacer.speed;
                            if ((oldSpeed ^ playerSpeed) >= 0) {
                                speed = GameEngine.playerRacer.speed >> 1;
                            } else {
                                speed = GameEngine.playerRacer.speed >> 2;
                            }

                            int gap = GameEngine.playerRacer.lateralOffset - lateralOffset;
                            int targetX = GameEngine.playerRacer.lateralOffset;
                            if (gap >= 0) {
                                targetX -= GameEngine.playerRacer.extents[5 + steerLevel];
                            } else if (gap < 0) {
                                targetX += GameEngine.playerRacer.extents[5 + steerLevel];
                            }

                            int dist = targetX - lateralOffset;
                            int factor = 10;
                            // Clamp to fixedOne, then multiply and >> 12
                            int step = (int) (((long) (factor > GameEngine.unitScale ? GameEngine.unitScale : factor) * dist + 2048) >> 12);
                            lateralOffset += step;

                            if (hitTimer < Limits.stopThreshold) {
                                targetSpeed = 0;
                                speed = 0;
                            }

                            if (hitTimer < Limits.releaseThreshold) {
                                phase = 5;
                            }
                        }
                    }

                    if (phase == 5) {
                        enabled = false;
                        if (lateralOffset > 1024) {
                            lateralOffset = 1024;
                        } else if (lateralOffset < -1024) {
                            lateralOffset = -1024;
                        }
                    }

                    int cur = lateralVelocity;
                    int rate = delta << 2;
                    // Rate is delta*4 clamped to 0..fixedOne, and lateralVelocity closes rate/4096 of
                    // the gap to the goal; delta 50 gives 200, so a gap of 1000 moves it by 49.
                    int clampedRate = rate < 0 ? 0 : rate > GameEngine.unitScale ? GameEngine.unitScale : rate;

                    int diff = wanted - cur;
                    lateralVelocity = cur + ((int) (((long) clampedRate * diff + 2048) >> 12));
                }

                int velocity = lateralVelocity * delta;
                // lateralOffset grows by lateralVelocity*delta/4096,
                // rounded to nearest by the +2048.
                lateralOffset += velocity + 2048 >> 12;
                steerAi(100);
                stepDistance = (int) ((long) speed * delta + 2048 >> 12);
                // stepDistance is speed*delta/4096 rounded, then divided by 10*fixedOne/1024; fixedOne
                // must be at least 103 or that divisor is zero.
                stepDistance /= 10 * GameEngine.unitScale / 1024;
                move(stepDistance);

                int distance = distanceTo(GameEngine.playerRacer);
                if (distance < -1500 || distance > 10740) {
                    enabled = false;
                }
                if (airHeight != 0) {
                    // verticalSpeed is lowered by 2200*delta each tick; touching down sets landed and
                    // clears airHeight and verticalSpeed.
                    int jump = (verticalSpeed + 2048 >> 12) * delta;
                    airHeight += jump + 2048 >> 12;
                    int drop = GameEngine.cosFixed(GameEngine.quarterAngleSteps - slopeAngle) * stepDistance;
                    airHeight = airHeight - (drop + 2048 >> 12);
                    if (airHeight > peakHeight) {
                        peakHeight = airHeight;
                    }
                    verticalSpeed -= delta * 2200;
                    if (airHeight <= 0) {
                        landed = true;
                        verticalSpeed = 0;
                        airHeight = 0;
                    }
                }
            } else {
                if (GameEngine.trafficEnabled) {
                    GameEngine.spawnTimer -= delta;
                    if (GameEngine.spawnTimer <= 0) {
                        GameEngine.spawnTimer = Limits.spawnInterval;
                        boolean spawnOncoming = GameEngine.randomInRange(0, 100) < 40;
                        boolean playerFaster = GameEngine.playerRacer.speed > Limits.maxTrafficSpeed;
                        if (!GameEngine.raceEnded) {
                            lateralVelocity = 0;
                            speedChange = 0;
                            stepDistance = 0;
                            airHeight = 0;
                            int startOffset = (spawnOncoming || playerFaster) ? 10240 : -1000;
                            currentLap = GameEngine.playerRacer.currentLap;
                            copyPosition(GameEngine.playerRacer, startOffset);
                            prevSegmentPos = segmentPos;
                            prevSegmentIndex = segmentIndex;
                            prevLateralOffset = lateralOffset;
                            prevLap = currentLap;
                            oncoming = spawnOncoming;
                            int leftBlocked = GameEngine.segmentFlags[segmentIndex] & 1;
                            int rightBlocked = GameEngine.segmentFlags[segmentIndex] >> 1 & 1;
                            int span;
                            if (oncoming) {
                                span = (GameEngine.laneCount >> 1) - leftBlocked;
                            } else {
                                span = (GameEngine.laneCount >> 1) - rightBlocked;
                            }

                            int pick = GameEngine.randomInRange(1, span + 1);
                            speed = Limits.maxTrafficSpeed - pick * (Limits.maxTrafficSpeed - Limits.minTrafficSpeed) / span;
                            if (spawnOncoming) {
                                speed = Limits.fastTrafficSpeed;
                            }

                            targetSpeed = speed;
                            boolean sideKnown = GameEngine.isMirrored(GameEngine.levelIndex);
                            boolean side = sideKnown ? spawnOncoming : !spawnOncoming;

                            int countdown = pick;
                            int laneCount = GameEngine.laneCount;
                            int leftEdge = GameEngine.segmentFlags[segmentIndex] & 1;
                            int rightEdge = GameEngine.segmentFlags[segmentIndex] >> 1 & 1;

                            // Take the pick-th usable lane on the found half, else the first usable one there
                            int found = -1;
                            for (int loop = 0; loop < laneCount; loop++) {
                                // side true uses lanes 0..laneCount/2, false uses the lanes
                                // above; with 5 lanes that is 0-2 versus 3-4. The bound test below
                                // drops lane 0 when the left edge is closed and the last lane when
                                // the right one is.
                                if (!side || loop <= laneCount >> 1) {
                                    if (side || loop > laneCount >> 1) {
                                        if (--countdown <= 0 && loop > leftEdge - 1 && loop < laneCount - rightEdge) {
                                            found = loop;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (found < 0) {
                                for (int i = 0; i < laneCount; i++) {
                                    if (side && i > laneCount >> 1) {
                                        break;
                                    }
                                    if (!side && i <= laneCount >> 1) {
                                        continue;
                                    }
                                    if (i > leftEdge - 1 && i < laneCount - rightEdge) {
                                        found = i;
                                        break;
                                    }
                                }
                            }
                            if (found >= 0) {
                                lateralOffset = GameEngine.laneStartX + GameEngine.laneWidth * found;
                                lateralVelocity = 0;
                                phase = 0;
                                enabled = true;
                                crashed = false;
                                sprite = GameEngine.spriteSheets[8];
                                bodyPalette = GameEngine.randomInRange(0, sprite.paletteBankCount);
                            }
                        }
                    }
                }
            }
            if (!crashed && enabled) {
                for (int index = 0; index < GameEngine.racers.length; ++index) {
                    if (GameEngine.racers[index] != null && enabled) {
                        collide(GameEngine.racers[index], false);
                    }
                }
            }
        }
        // Only kinds 0 and 1 update flags at the end of the tick.
        if (kind == 0 || kind == 1) {
            updateFlags();
        }
    }

    private void updateCamera() {
        int gap = steerPosition - GameEngine.cameraOffset;
        if (this.driftDirection != 0) {
            // While entering the drift the camera is held within driftCameraGap of steerPosition on
            // either side.
            if (this.driftEntering) {
                int currentGap;
                if ((currentGap = this.steerPosition - GameEngine.cameraOffset) > SpriteConstants.driftCameraGap) {
                    GameEngine.cameraOffset = this.steerPosition - SpriteConstants.driftCameraGap;
                    return;
                }
                if (currentGap < -SpriteConstants.driftCameraGap) {
                    GameEngine.cameraOffset = this.steerPosition + SpriteConstants.driftCameraGap;
                    return;
                }
            } else if (this.driftDirection == -1) {
                // Drift direction -1 puts the camera driftCameraGap ahead of steerPosition, never above
                // 0; the other direction puts it driftCameraGap behind, never below 0.
                if ((GameEngine.cameraOffset = this.steerPosition + SpriteConstants.driftCameraGap) > 0) {
                    GameEngine.cameraOffset = 0;
                    return;
                }
            } else if ((GameEngine.cameraOffset = this.steerPosition - SpriteConstants.driftCameraGap) < 0) {
                GameEngine.cameraOffset = 0;
                return;
            }
        } else if (this.steerInput == 0) {
            // With no steer input, steerPosition drifts 5 per call toward the camera and stops on
            // it instead of passing it.
            if (gap > 0) {
                this.steerPosition -= 5;
                if (this.steerPosition < GameEngine.cameraOffset) {
                    this.steerPosition = GameEngine.cameraOffset;
                    return;
                }
            } else if (gap < 0) {
                this.steerPosition += 5;
                if (this.steerPosition > GameEngine.cameraOffset) {
                    this.steerPosition = GameEngine.cameraOffset;
                    return;
                }
            }
        } else {
            // With steer input, the camera is held within steerCameraGap of steerPosition and otherwise
            // closes 1/8 of the gap, e.g. a gap of 80 moves it by 10.
            if (gap > SpriteConstants.steerCameraGap) {
                GameEngine.cameraOffset = this.steerPosition - SpriteConstants.steerCameraGap;
                return;
            }
            if (gap < -SpriteConstants.steerCameraGap) {
                GameEngine.cameraOffset = this.steerPosition + SpriteConstants.steerCameraGap;
                return;
            }
            GameEngine.cameraOffset += gap / 8;
        }
    }

    private static int decayToZero(int decayValue, int units) {
        if (decayValue > 0) {
            decayValue -= units;
            if (decayValue <= 0) {
                decayValue = 0;
            }
        }
        return decayValue;
    }

    private void updatePhysics(int delta) {
        if (finished) {
            finishFlashTimer = 12000;
        }
        if (finishFlashTimer > 0) {
            finishFlashTimer -= GameEngine.frameTime;
            if (speed > (200 << 12) * 10 / 36) {
                finishFlashTimer = 0;
            }
        }
        if (speed > SpriteConstants.engineSoundSpeed && (engineSoundTimer -= delta) < 0) {
            engineSoundTimer += SpriteConstants.engineSoundInterval;
            GameEngine.playEffect(speed > SpriteConstants.engineHighSpeed ? 1 : 0);
        }
        if (spawnAnimTimer > 0) {
            spawnAnimTimer -= delta;
        }
        if (GameEngine.autoDrive) {
            // the car rolls out on its own: no input, speed decays
            lateralVelocity = 0;
            stuntTimer = 0;
            speed -= Limits.autoBrake * delta >> 12;
            if (speed < 0) {
                speed = 0;
            }
            targetSpeed = speed;
            stepPhysics(delta);
            autoLeanTimer += delta;
            int centerStep;
            if ((centerStep = speed == 0 ? 0 : (int) ((long) 9102 * delta + 2048 >> 12) / (10 * GameEngine.unitScale / 1024)) != 0) {
                // pull the car back toward the road center
                if (lateralOffset < 0) {
                    lateralOffset += centerStep;
                    if (lateralOffset > 0) {
                        lateralOffset = 0;
                    }
                } else if (lateralOffset > 0) {
                    lateralOffset -= centerStep;
                    if (lateralOffset < 0) {
                        lateralOffset = 0;
                    }
                }
            }
            if (!finished) {
                if (currentLap <= GameEngine.qualifyRank && GameEngine.gameMode == 8) {
                    state = 0;
                    steerLevel = 0;
                    resetPuffs();
                } else {
                    state = 0;
                    if (speed > (60 << 12) * 10 / 36) {
                        if (!altVehicle && steerLevel == 0) {
                            if (autoLeanTimer > 1228) {
                                // lean into the sum of the next five curves
                                int firstSegment = GameEngine.playerRacer.segmentIndex;
                                int curveSum = 0;
                                for (int index = firstSegment; index < firstSegment + 5; index++) {
                                    curveSum += GameEngine.segmentCurve[index];
                                }
                                if (curveSum > 0) {
                                    steerLevel = -2;
                                } else {
                                    steerLevel = 2;
                                }
                                autoLeanTimer = 0;
                            }
                        } else if (autoLeanTimer > 819) {
                            autoLeanTimer = 0;
                            if (steerLevel < 0) {
                                if (!altVehicle && steerLevel > -4) {
                                    steerLevel--;
                                } else if (altVehicle && steerLevel < 0) {
                                    steerLevel++;
                                }
                            } else if (steerLevel > 0) {
                                if (!altVehicle && steerLevel < 4) {
                                    steerLevel++;
                                } else if (altVehicle && steerLevel > 0) {
                                    steerLevel--;
                                }
                            }
                        }
                        if (airHeight == 0) {
                            tickPuffs(delta, Limits.puffLife, 1, steerLevel != 0 || throttleTimer > Limits.throttleHold - Limits.throttleWindow);
                        }
                    } else {
                        resetPuffs();
                    }
                }
            }
            if (speed == 0) {
                this.gear = 1;
            } else {
                if (this.gear <= 0) {
                    this.gear = 1;
                }
                while (this.gear < gearSpeeds.length - 1 && speed >= gearSpeeds[this.gear]) {
                    this.gear++;
                }
                while (this.gear > 1 && speed < gearSpeeds[this.gear - 1]) {
                    this.gear--;
                }
            }
            if (GameEngine.driftDisplayTimer > 0) {
                GameEngine.driftDisplayTimer = 0;
                GameEngine.playEffect(4);
                GameEngine.driftScore = 0;
            }
            if (boostTimer > 0) {
                boostElapsed += GameEngine.frameTime;
                boostTimer -= delta;
                GameEngine.nitroGauge -= GameEngine.frameTime * boostDrain;
            }
            return;
        }
        if (blinkFrame >= 3 && blinkTimer >= 0) {
            blinkTimer -= GameEngine.blinkStep;
        }
        int onGround = airHeight == 0 ? 1 : 0;
        brakeInput = GameEngine.isKeyDown(GameEngine.keyBrake) ? 1 : 0;
        leftInput = GameEngine.isKeyDown(GameEngine.keyLeft) ? 1 : 0;
        rightInput = GameEngine.isKeyDown(GameEngine.keyRight) ? 1 : 0;
        int driftLeftKey = GameEngine.isKeyDown(GameEngine.keyDriftLeft) ? 1 : 0;
        int driftRightKey = GameEngine.isKeyDown(GameEngine.keyDriftRight) ? 1 : 0;
        boolean boostTapped = GameEngine.isKeyPressed(GameEngine.keyBoost);
        boolean brakeTapped = GameEngine.isKeyPressed(GameEngine.keyBrake);
        if (impactTimer <= Limits.inputDelay && impactTimer > 0 && (driftLeftKey > 0 || driftRightKey > 0 || leftInput > 0 || rightInput > 0)) {
            impactTimer = 0;
        }
        impactTimer = decayToZero(impactTimer, delta);
        blockTimer = decayToZero(blockTimer, delta);
        brakeCooldown = decayToZero(brakeCooldown, delta);
        if (leftInput != 0 && rightInput != 0) {
            leftInput = 0;
            rightInput = 0;
            driftLeftKey = 0;
            driftRightKey = 0;
        }
        if (blockTimer > 0 || state == 1 || GameEngine.autoDrive) {
            brakeInput = 0;
            leftInput = 0;
            rightInput = 0;
            driftLeftKey = 0;
            driftRightKey = 0;
            if (state == 1 || GameEngine.autoDrive) {
                brakeInput = 0;
            }
            boostTapped = false;
            brakeTapped = false;
        }
        if (boostTapped || brakeCooldown > 0) {
            brakeInput = 0;
            brakeTapped = false;
        }
        // After the finish the brake is forced on while hitTimer is below finishBrakeTime.
        if (finished && hitTimer < Limits.finishBrakeTime) {
            brakeInput = 1;
        }
        if (GameEngine.isKeyPressed(GameEngine.keyLeft) || GameEngine.isKeyPressed(GameEngine.keyRight)) {
            steerHoldTime = 0L;
        }
        if (leftInput > 0 || rightInput > 0) {
            steerHoldTime += delta;
        }
        if (driftDirection == 0) {
            // a long steer into a curve also starts a drift
            int holdLimit = GameEngine.easyControls ? 3000 : 4000;
            if (altVehicle) {
                holdLimit = 2500;
            }
            if (GameEngine.driftEnabled && speed >= SpriteConstants.minDriftSpeed && airHeight == 0
                    && (driftLeftKey > 0 || driftRightKey > 0 || steerHoldTime > holdLimit && GameEngine.segmentCurve[this.segmentIndex] != 0)) {
                if (driftLeftKey <= 0 && leftInput <= 0 || GameEngine.segmentCurve[this.segmentIndex] <= 0) {
                    if ((driftRightKey > 0 || rightInput > 0) && GameEngine.segmentCurve[this.segmentIndex] < 0) {
                        driftDirection = 1;
                        driftEntering = true;
                        driftCorrecting = false;
                        this.heading = 0;
                    }
                } else {
                    driftDirection = -1;
                    driftEntering = true;
                    driftCorrecting = false;
                    this.heading = 0;
                }
                if (driftDirection != 0) {
                    GameEngine.playSound(16, false, false);
                    if (GameEngine.tutorialFlags[3] == 0 && smokeFrame == -1) {
                        smokeFrame = 0;
                    }
                    if (GameEngine.driftDisplayTimer <= 0) {
                        GameEngine.beginDrift(0);
                    }
                    GameEngine.driftDisplayTimer = 4096;
                }
            }
            if (!GameEngine.autoDrive && GameEngine.driftDisplayTimer > 0 && (GameEngine.driftDisplayTimer -= delta) <= 0) {
                GameEngine.playEffect(4);
                GameEngine.lastDriftScore = GameEngine.driftScore;
                GameEngine.driftScore = 0;
            }
        } else if (cancelDrift || speed < SpriteConstants.minDriftSpeed || finished || driftDirection != 0 && GameEngine.segmentCurve[this.segmentIndex] == 0
                || driftDirection == -1 && GameEngine.segmentCurve[this.segmentIndex] < 0
                || driftDirection == 1 && GameEngine.segmentCurve[this.segmentIndex] > 0) {
            driftDirection = 0;
            driftEntering = false;
            driftCorrecting = false;
            steerPosition = 0;
            this.heading = steerPosition;
            driftRecovery = Limits.driftRecoveryTime;
            smokeFrame = -1;
            steerHoldTime = 0L;
            cancelDrift = false;
        }
        if (driftDirection != 0) {
            GameEngine.driftScore += 8;
            if (GameEngine.gameMode == 4) {
                GameEngine.driftTime += GameEngine.frameTime;
                if (GameEngine.driftScore > 4000) {
                    String text = GameEngine.getText(1095);
                    if (!GameEngine.message.equals(text)) {
                        GameEngine.message = text;
                        GameEngine.messageTimer = 30;
                    }
                } else if (GameEngine.driftScore > 2500) {
                    String text = GameEngine.getText(1094);
                    if (!GameEngine.message.equals(text)) {
                        GameEngine.message = text;
                        GameEngine.messageTimer = 30;
                    }
                } else if (GameEngine.driftScore > 1000) {
                    String text = GameEngine.getText(1093);
                    if (!GameEngine.message.equals(text)) {
                        GameEngine.message = text;
                        GameEngine.messageTimer = 30;
                    }
                }
            }
            if ((skidSoundTimer -= delta) < 0) {
                skidSoundTimer += SpriteConstants.skidInterval;
                if (GameEngine.playerRacer.state != 6) {
                    GameEngine.playLoop(Sounds.skid);
                }
            }
        }
        // Any steering input ends a running stuntTimer.
        if (leftInput > 0) {
            steerInput = -1;
            if (stuntTimer > 0) {
                stuntTimer = 0;
            }
        } else if (rightInput > 0) {
            steerInput = 1;
            if (stuntTimer > 0) {
                stuntTimer = 0;
            }
        } else {
            steerInput = 0;
        }
        int terrainPenalty = 0;
        if (offRoad != 0) {
            switch (GameEngine.terrainEffect(offRoadSide, segmentIndex, 3)) {
                case 0:
                    terrainPenalty = 5;
                    break;
                case 1:
                    terrainPenalty = 5;
                    break;
                case 2:
                    terrainPenalty = 0;
                    break;
                default:
                    break;
            }
        }
        int steerStep = (int) ((long) (steerRate * (100 - terrainPenalty) / 100 << 1) * delta + 2048 >> 12) >> 1;
        if (driftDirection != 0) {
            steerStep <<= 1;
        }
        int steerChange = steerInput * steerStep;
        // While not drifting, with no steering input, steerPosition closes half the gap to
        // heading each frame. cameraOffset moves by the same amount, so their difference is
        // kept. The arithmetic shift rounds down: a gap of -1 closes at once, but a gap of +1
        // never does, since 1 >> 1 is 0.
        if (driftDirection == 0 && (steerChange == 0 || speed == 0)) {
            // no input: ease the wheel halfway back toward the target
            int remaining = heading - steerPosition;
            steerPosition += remaining >> 1;
            GameEngine.cameraOffset += remaining >> 1;
            steerHoldTime = 0L;
        } else {
            if (steerChange == 0 || driftEntering) {
                throttleTimer = Limits.throttleHold;
            }
            if (driftDirection != 0) {
                int curve;
                if ((curve = GameEngine.curveAt(segmentIndex)) < 0) {
                    if (driftEntering) {
                        int limit = -curve < SpriteConstants.maxDriftSteer ? -curve : SpriteConstants.maxDriftSteer;
                        if (steerPosition > limit) {
                            steerPosition = limit;
                            driftEntering = false;
                        } else {
                            steerPosition = steerPosition + SpriteConstants.driftSteerStep;
                        }
                    } else {
                        int nextLimit = -GameEngine.curveAt((segmentIndex + 1) % GameEngine.trackLength);
                        if (steerPosition > nextLimit) {
                            driftCorrecting = true;
                            steerPosition -= SpriteConstants.driftSteerStep >> 1;
                            if (steerPosition < nextLimit) {
                                steerPosition = nextLimit;
                            }
                        } else if (!driftCorrecting) {
                            heading = 2;
                            if (leftInput == 1) {
                                steerPosition -= SpriteConstants.driftSteerStep >> 2;
                                if (steerPosition < SpriteConstants.minDriftSteer) {
                                    steerPosition = SpriteConstants.minDriftSteer;
                                }
                                heading = -1;
                            } else {
                                if (rightInput == 1) {
                                    steerPosition += SpriteConstants.driftSteerStep >> 2;
                                    heading = 1;
                                }
                                steerPosition += SpriteConstants.driftSteerStep >> 2;
                                if (steerPosition > SpriteConstants.maxDriftSteer) {
                                    steerPosition = SpriteConstants.maxDriftSteer;
                                }
                            }
                        }
                    }
                } else if (curve > 0) {
                    if (driftEntering) {
                        int limit = curve < SpriteConstants.maxDriftSteer ? curve : SpriteConstants.maxDriftSteer;
                        if (steerPosition < -limit) {
                            steerPosition = -limit;
                            driftEntering = false;
                        } else {
                            steerPosition = steerPosition - SpriteConstants.driftSteerStep;
                        }
                    } else {
                        int nextLimit = -GameEngine.curveAt((segmentIndex + 1) % GameEngine.trackLength);
                        if (steerPosition < nextLimit) {
                            driftCorrecting = true;
                            steerPosition += SpriteConstants.driftSteerStep >> 1;
                            if (steerPosition > nextLimit) {
                                steerPosition = nextLimit;
                            }
                        } else if (!driftCorrecting) {
                            heading = -2;
                            if (rightInput == 1) {
                                steerPosition += SpriteConstants.driftSteerStep >> 2;
                                if (steerPosition > -SpriteConstants.minDriftSteer) {
                                    steerPosition = -SpriteConstants.minDriftSteer;
                                }
                                heading = 1;
                            } else {
                                if (leftInput == 1) {
                                    steerPosition -= SpriteConstants.driftSteerStep >> 2;
                                    heading = -1;
                                }
                                steerPosition -= SpriteConstants.driftSteerStep >> 2;
                                if (steerPosition < -SpriteConstants.maxDriftSteer) {
                                    steerPosition = -SpriteConstants.maxDriftSteer;
                                }
                            }
                        }
                    }
                }
            } else {
                steerPosition += steerChange;
                heading += steerChange;
                // the steering limit shrinks between these two speeds
                int lowSpeed = (120 << 12) * 10 / 36;
                int highSpeed = (300 << 12) * 10 / 36;
                int limit;
                if (speed > highSpeed) {
                    limit = SpriteConstants.highSpeedSteerLimit;
                } else {
                    limit = SpriteConstants.lowSpeedSteerLimit - SpriteConstants.steerLimitRange * (speed - lowSpeed) / (highSpeed - lowSpeed);
                }
                heading = heading < -limit ? -limit : heading > limit ? limit : heading;
                steerPosition = steerPosition < -limit ? -limit : steerPosition > limit ? limit : steerPosition;
            }
        }
        if (boostTimer > 0) {
            boostElapsed += GameEngine.frameTime;
            boostTimer -= delta;
            GameEngine.nitroGauge -= GameEngine.frameTime * boostDrain;
        }
        if (altVehicle && stuntTimer >= 0) {
            stuntTimer -= delta;
            if (stuntTimer <= 0) {
                stuntActive = false;
            }
        }
        // In modes 1, 3, 4 and 8, stage 1 turns into stage 2 here once the racer is on segment 0
        // or later on lap 1.
        if ((GameEngine.gameMode == 1 || GameEngine.gameMode == 4 || GameEngine.gameMode == 3 || GameEngine.gameMode == 8)
                && state == 1 && this.segmentIndex >= 0 && currentLap == 1) {
            state = 2;
            GameEngine.boostReady = 1;
            GameEngine.boostHintShown = false;
        }
        if (!GameEngine.startCheckPending) {
            if (!finished && state != 1 && (GameEngine.gameMode != 9 || GameEngine.boostUnlocked)) {
                if (boostTapped && this.gear != 0 && state != 0) {
                    // each boost stage needs a fuller nitro gauge
                    int stage3Cost = GameEngine.readStat(3, 5) << 12;
                    int stage4Cost = GameEngine.readStat(4, 5) << 12;
                    int stage5Cost = GameEngine.readStat(5, 5) << 12;
                    int gauge = GameEngine.nitroGauge;
                    if (boostTimer > 0) {
                        gauge -= (boostTimer * 1000 >> 12) * boostDrain;
                    }
                    if (gauge == GameEngine.nitroMax) {
                        GameEngine.nitroGauge = gauge;
                        setBoostStage(6);
                    } else if (gauge >= stage3Cost && boostTimer <= 0) {
                        GameEngine.nitroGauge = gauge;
                        GameEngine.boostCount++;
                        setBoostStage(3);
                    } else if (gauge >= stage4Cost && state == 3) {
                        GameEngine.nitroGauge = gauge;
                        GameEngine.boostCount++;
                        setBoostStage(4);
                    } else if (gauge >= stage5Cost && state == 4) {
                        GameEngine.nitroGauge = gauge;
                        GameEngine.boostCount++;
                        setBoostStage(5);
                    }
                } else if (boostTimer <= 0) {
                    if (state == 6) {
                        GameEngine.addScore(1000);
                        GameEngine.stats[7][1] += 1000;
                        GameEngine.totalScore += 1000L;
                        GameEngine.boostCount++;
                        GameEngine.perfectBoosts++;
                    }
                    state = 2;
                    stuntTimer = 0;
                    stuntActive = false;
                }
            }
        } else {
            // start timing: the closer the meter to the target, the bigger the start boost
            int range = StartGauge.upper - StartGauge.lower;
            int targetPercent = GameEngine.setting(5);
            int tolerance = GameEngine.setting(6);
            int offset;
            int error;
            int errorPercent;
            if ((errorPercent = (error = Math.abs(offset = targetPercent * range / 100 - (GameEngine.startMeter - StartGauge.lower))) * 100 / range) < tolerance) {
                GameEngine.startBonus = 4096 - (errorPercent << 12) / tolerance;
                setBoostStage(7);
            }
            GameEngine.startCheckPending = false;
        }
        if (brakeInput > 0) {
            if (driftDirection != 0) {
                brakeCooldown = Limits.brakeDelay;
                driftDirection = 0;
                if (state > 2) {
                    state = 2;
                    boostTimer = 0;
                    stuntTimer = 0;
                    stuntActive = false;
                }
            } else {
                if (state > 2) {
                    boostTimer = 0;
                    stuntTimer = 0;
                    stuntActive = false;
                }
                if (state != 0) {
                    if (brakeTapped) {
                        GameEngine.playSound(29, false, false);
                    }
                    throttleTimer = Limits.throttleHold;
                    state = 0;
                }
            }
        }
        int previousGear = this.gear;
        if (speed == 0) {
            this.gear = 1;
        } else {
            if (this.gear <= 0) {
                this.gear = 1;
            }
            while (this.gear < gearSpeeds.length - 1 && speed >= gearSpeeds[this.gear]) {
                this.gear++;
            }
            while (this.gear > 1 && speed < gearSpeeds[this.gear - 1]) {
                this.gear--;
            }
        }
        if (onGround == 0 && !finished) {
            targetSpeed = speed;
        } else if (state >= 2) {
            targetSpeed = baseTargetSpeed();
            if (state == 3) {
                targetSpeed = targetSpeed + stage3Speed - gearSpeeds[gearSpeeds.length - 1];
            } else if (state == 4) {
                targetSpeed = targetSpeed + stage4Speed - gearSpeeds[gearSpeeds.length - 1];
            } else if (state == 5) {
                targetSpeed = targetSpeed + stage5Speed - gearSpeeds[gearSpeeds.length - 1];
            } else if (state == 6) {
                targetSpeed = targetSpeed + stage6Speed - gearSpeeds[gearSpeeds.length - 1];
            } else if (state == 7) {
                targetSpeed = targetSpeed + stage7Speed - gearSpeeds[gearSpeeds.length - 1];
            }
        } else {
            targetSpeed = 0;
        }
        if (offRoad != 0 && state != 0 && state != 5 && state != 6 && onGround != 0) {
            int slowdown = GameEngine.terrainEffect(offRoadSide, this.segmentIndex, 2);
            if (offRoad == 1) {
                targetSpeed = targetSpeed * (100 - slowdown / 2) / 100;
            } else {
                targetSpeed = targetSpeed * (100 - slowdown) / 100;
            }
            tickVariation(delta);
        }
        if (state > 0 && speed == 0) {
            throttleTimer = Limits.throttleHold;
        }
        if (throttleTimer > 0) {
            if (driftDirection == 0) {
                throttleTimer -= delta;
            }
            if (state < 2 && speed < (50 << 12) * 10 / 36) {
                throttleTimer = 0;
            }
        }
        if (!GameEngine.autoDrive && GameEngine.gameMode == 2) {
            // slipstream behind the racer with kind 1 earns a bonus once it ends
            GameEngine.prevDraft = GameEngine.draft;
            // The first racer with kind 1 is used; if none has it, leadRacer is passed as null.
            Racer leadRacer = null;
            for (int index = 0; index < GameEngine.racers.length; index++) {
                if (GameEngine.racers[index].kind == 1) {
                    leadRacer = GameEngine.racers[index];
                    break;
                }
            }
            GameEngine.draft = draftValue(leadRacer);
            if (GameEngine.prevDraft <= 0 && GameEngine.draft > 0) {
                GameEngine.draftDelay = SpriteConstants.draftWait;
            } else if (GameEngine.draftActive > 0 && GameEngine.draft <= 0) {
                if (GameEngine.draftActive > 0) {
                    int reward = GameEngine.draftBonus + 2048 >> 12;
                    GameEngine.totalScore += reward;
                    GameEngine.stats[7][1] += reward;
                    GameEngine.showMessage(new StringBuffer().append("+ ").append(reward).toString(), 36, 112);
                    GameEngine.draftActive = 0;
                    GameEngine.draftBonus = 0;
                }
            } else if (GameEngine.draftActive > 0 && GameEngine.draft > 0) {
                GameEngine.draftBonus += SpriteConstants.draftBonusRate;
            } else if (GameEngine.draft > 0) {
                if (GameEngine.draftDelay > 0) {
                    GameEngine.draftDelay -= delta;
                }
                if (GameEngine.draftDelay <= 0) {
                    GameEngine.draftDelay = 0;
                    GameEngine.draftActive = SpriteConstants.draftDuration;
                    GameEngine.draftBonus += SpriteConstants.draftBonusRate;
                }
            }
        }
        stepPhysics(delta);
        if (prevLap != currentLap) {
            GameEngine.dirtyFlags |= 1;
        }
        int grounded = airHeight == 0 ? 1 : 0;
        if (speed > 0 && grounded != 0) {
            int particle;
            if (offRoad == 2) {
                particle = 4;
                startMarker(particle, Limits.particleTime, false, 10);
            } else if (offRoad == 1) {
                particle = offRoadSide == 1 ? 2 : 3;
                startMarker(particle, Limits.particleTime, false, 10);
            }
        }
        if (offRoad == 2 && prevOffRoad != offRoad && (GameEngine.frameCounter & 7) == 0) {
            if (surfaceSoundTimer <= 0) {
                surfaceSoundTimer = GameEngine.surfaceSoundInterval;
                GameEngine.playSound(15, false, false);
            } else {
                surfaceSoundTimer -= GameEngine.frameTime;
            }
        }
        // This sets the speed readout flag when speedChange changes the rounded doubled speed.
        // Speed 4096 gives 2; with speedChange 2048 it gives (4096 + 2048) >> 12 = 1.
        if ((speed << 1) + 2048 >> 12 != (speed - speedChange << 1) + 2048 >> 12) {
            GameEngine.dirtyFlags |= 0x20;
        }
        if (lateralOffset >= GameEngine.roadHalfWidth + GameEngine.shoulderWidth) {
            lateralOffset = GameEngine.roadHalfWidth + GameEngine.shoulderWidth;
        } else if (lateralOffset <= -(GameEngine.roadHalfWidth + GameEngine.shoulderWidth)) {
            lateralOffset = -(GameEngine.roadHalfWidth + GameEngine.shoulderWidth);
        }
        if (previousGear != this.gear) {
            GameEngine.dirtyFlags |= 0x100;
        }
        GameEngine.updateSegment(this.segmentIndex);
        int leanLimit = -GameEngine.segmentCurve[GameEngine.playerRacer.segmentIndex] * 3;
        if (driftDirection == 0) {
            if (GameEngine.cameraMode == 1) {
                if ((GameEngine.cameraLean -= SpriteConstants.cameraLeanStep) <= leanLimit) {
                    GameEngine.cameraLean = leanLimit;
                }
            } else if (GameEngine.cameraMode == 2) {
                if ((GameEngine.cameraLean += SpriteConstants.cameraLeanStep << 1) >= 0) {
                    GameEngine.cameraLean = 0;
                }
            } else if (GameEngine.cameraMode == 3) {
                if ((GameEngine.cameraLean += SpriteConstants.cameraLeanStep) >= leanLimit) {
                    GameEngine.cameraLean = leanLimit;
                }
            } else if (GameEngine.cameraMode == 4) {
                if ((GameEngine.cameraLean -= SpriteConstants.cameraLeanStep << 1) <= 0) {
                    GameEngine.cameraLean = 0;
                }
            } else if (GameEngine.cameraLean > 0) {
                if ((GameEngine.cameraLean -= SpriteConstants.cameraLeanStep) <= 0) {
                    GameEngine.cameraLean = 0;
                }
            } else if (GameEngine.cameraLean < 0 && (GameEngine.cameraLean += SpriteConstants.cameraLeanStep) >= 0) {
                GameEngine.cameraLean = 0;
            }
        } else {
            int steerGap;
            if ((steerGap = steerPosition - GameEngine.cameraOffset) < 0) {
                steerGap = -steerGap;
            }
            if (leftInput == 1 && steerGap == SpriteConstants.driftSteerFull) {
                if ((GameEngine.cameraLean -= SpriteConstants.driftLeanStep) < -SpriteConstants.maxDriftLean) {
                    GameEngine.cameraLean = -SpriteConstants.maxDriftLean;
                }
            } else if (rightInput == 1 && steerGap == SpriteConstants.driftSteerFull) {
                if ((GameEngine.cameraLean += SpriteConstants.driftLeanStep) > SpriteConstants.maxDriftLean) {
                    GameEngine.cameraLean = SpriteConstants.maxDriftLean;
                }
            } else if (GameEngine.cameraLean > 0) {
                if ((GameEngine.cameraLean -= SpriteConstants.driftLeanStep) <= 0) {
                    GameEngine.cameraLean = 0;
                }
            } else if (GameEngine.cameraLean < 0 && (GameEngine.cameraLean += SpriteConstants.driftLeanStep) >= 0) {
                GameEngine.cameraLean = 0;
            }
        }
        GameEngine.cameraAngle = GameEngine.cameraOffset + GameEngine.cameraLean;
        int steerDiff = steerPosition - GameEngine.cameraOffset;
        prevSteerLevel = steerLevel;
        steerLevel = 0;
        if (steerDiff <= -SpriteConstants.steerThreshold4) {
            steerLevel = -4;
        } else if (steerDiff <= -SpriteConstants.steerThreshold3) {
            steerLevel = -3;
        } else if (steerDiff <= -SpriteConstants.steerThreshold2) {
            steerLevel = -2;
        } else if (steerDiff <= -SpriteConstants.steerThreshold1) {
            steerLevel = -1;
        } else if (steerDiff >= SpriteConstants.steerThreshold4) {
            steerLevel = 4;
        } else if (steerDiff >= SpriteConstants.steerThreshold3) {
            steerLevel = 3;
        } else if (steerDiff >= SpriteConstants.steerThreshold2) {
            steerLevel = 2;
        } else if (steerDiff >= SpriteConstants.steerThreshold1) {
            steerLevel = 1;
        }
        // the steer level moves at most one step per frame
        if (steerLevel < prevSteerLevel) {
            steerLevel = prevSteerLevel - 1;
        } else if (steerLevel > prevSteerLevel) {
            steerLevel = prevSteerLevel + 1;
        }
        // An altVehicle racer with a running stuntTimer is set straight to 0, bypassing the
        // one-step limit.
        if (altVehicle && stuntTimer > 0) {
            steerLevel = 0;
        }
        int maxLevel = 3;
        if (driftDirection == -1 || driftDirection == 1) {
            maxLevel = 4;
        }
        if (steerLevel > maxLevel) {
            steerLevel = maxLevel;
        }
        if (steerLevel < -maxLevel) {
            steerLevel = -maxLevel;
        }
        if (landed) {
            int force;
            // A peakHeight of 150 gives 150 * 4096 / 300 = 2048, capped at unitScale. The crash
            // cooldown, which blocks all input, starts only before the finish.
            if ((force = (peakHeight << 12) / 300) > GameEngine.unitScale) {
                force = GameEngine.unitScale;
            }
            GameEngine.shakeScreen(SpriteConstants.shakeBase + (SpriteConstants.shakeScale * force >> 12), 0, 1, force * 6 >> 12);
            GameEngine.playSound(26, false, false);
            if (!finished) {
                GameEngine.playEffect(3);
                blockTimer = Limits.crashDelay;
            }
        }
        if (grounded != 0) {
            int grip = 2;
            if (offRoad != 0) {
                grip = GameEngine.terrainEffect(offRoadSide, this.segmentIndex, 3);
            }
            if (grip == 2) {
                tickPuffs(delta, Limits.puffLife, 1, speed > 0 && (throttleTimer > Limits.throttleHold - Limits.throttleWindow || steerLevel == 0 && targetSpeed < speed >> 1));
            } else {
                tickPuffs(delta, Limits.puffLife, 1, speed > 0);
            }
        } else {
            resetPuffs();
        }
        if (!finished) {
            updateEffects();
        }
        // extents is read at index 5 - steerLevel. Since steerLevel is held to -4..4 above,
        // the index runs 1..9, so the array needs at least ten entries.
        int levelOffset = this.extents[5 - steerLevel];
        int lateral = lateralOffset + levelOffset;
        boolean side = GameEngine.sideFlag(GameEngine.centerLine);
        if (state != 1 && (lateral < 0 && side || lateral > 0 && !side) && (offRoadSoundTimer -= delta) < 0) {
            offRoadSoundTimer += SpriteConstants.offRoadSoundInterval;
            GameEngine.playEffect(2);
        }
        if (GameEngine.blinkImage != null) {
            int[] projected = GameEngine.projected;
            // A blink starts only on entering a new segment, after the last blink has finished
            // (three frames, then its timer below 0), and above a quarter of topSpeed. Checkpoint
            // segments use their own delay.
            if (this.segmentIndex != prevSegmentIndex && blinkFrame >= 3 && blinkTimer < 0 && speed > topSpeed / 4) {
                blinkFrame = 0;
                blinkTimer = GameEngine.checkpoints[this.segmentIndex] ? Limits.checkpointBlink : Limits.blinkDelay;
            }
            sprite.measureBounds(projected, 4, screenX, screenY, 0, false);
            overlayX = projected[0];
            overlayY = projected[1];
            clipX = projected[0];
            clipW = GameEngine.blinkImage.getWidth() << 1;
            clipH = GameEngine.blinkImage.getHeight() / 3;
            clipY = projected[1] + GameEngine.blinkImage.getHeight() * blinkFrame / 3;
            blinkFrame++;
        }
        if (speed > 0 && airHeight != 0) {
            tickVariation(delta);
        }
    }

    // when bobTimer runs out, picks a new random bobOffset and restarts bobTimer
    final void tickVariation(int ticks) {
        // bobTimer and bobOffset are static, so all racers share one timer.
        if ((bobTimer -= ticks) <= 0) {
            // This throws if topSpeed is 0, even on the paths that do not use speedPct.
            int speedPct = speed * 100 / topSpeed;
            if (GameEngine.currentStage == 31) {
                bobTimer += Limits.countdownStart;
                bobOffset = GameEngine.randomInRange(0, 2);
                GameEngine.randomInRange(0, 2);
                return;
            }
            if (offRoad != 0 && state != 0 && airHeight == 0 && speed > 0) {
                bobTimer += Limits.countdownStart;
                bobOffset = GameEngine.randomInRange(0, 2);
                GameEngine.randomInRange(0, 2);
                return;
            }
            // When speed is 10% or less of topSpeed and state is below 3, bobTimer is not
            // refilled. Every later call therefore lands here again and keeps bobOffset at 0.
            if (speedPct > 10 || state >= 3) {
                int level;
                if (speedPct <= 40) {
                    level = 0;
                } else if (speedPct <= 70) {
                    level = 1;
                } else {
                    level = 2;
                }
                if (state >= 3) {
                    level = 2;
                }
                bobTimer += GameEngine.variationDelays[level];
                bobOffset = GameEngine.randomInRange(-1, 2);
                return;
            }
            bobOffset = 0;
        }
    }

    private void stepPhysics(int ticks) {
        prevLateralOffset = lateralOffset;
        prevSegmentPos = segmentPos;
        prevSegmentIndex = segmentIndex;
        prevLap = currentLap;

        // surface under the racer reduces its top speed
        int surfaceSpeedPenalty = 0;
        if (offRoad != 0) {
            switch (GameEngine.terrainEffect(offRoadSide, segmentIndex, 3)) {
                case 0 -> surfaceSpeedPenalty = 20;
                case 1 -> surfaceSpeedPenalty = 30;
                case 2 -> surfaceSpeedPenalty = 0;
                default -> {}
            }
        }

        int curvePct = (GameEngine.angleTable[segmentIndex] * 360) >> 11;
        // For example, a base of 100000, surface penalty 20 and curvePct 5 give 80000 * 120 / 100 = 96000.
        int effMaxSpeed = (coastRate * (100 - surfaceSpeedPenalty) / 100) * (100 + (curvePct << 2)) / 100;

        // surface under the racer reduces its acceleration
        int surfaceAccelPenalty = 0;
        if (offRoad != 0) {
            switch (GameEngine.terrainEffect(offRoadSide, segmentIndex, 3)) {
                case 0 -> surfaceAccelPenalty = 10;
                case 1 -> surfaceAccelPenalty = 20;
                case 2 -> surfaceAccelPenalty = 0;
                default -> {}
            }
        }
        int boostAccelBonus = 0;
        // For state 7, startBonus is a 20.12 factor, rounded to the nearest whole number.
        if      (state == 3) boostAccelBonus = GameEngine.readStat(3, 9);
        else if (state == 4) boostAccelBonus = GameEngine.readStat(4, 9);
        else if (state == 5) boostAccelBonus = GameEngine.readStat(5, 9);
        else if (state == 6) boostAccelBonus = GameEngine.readStat(6, 9);
        else if (state == 7) boostAccelBonus = (GameEngine.startBonus * GameEngine.readStat(7, 9) + 2048) >> 12;

        int gearLow = gear <= 1 ? 0 : gearSpeeds[gear - 1];
        int gearHigh  = gearSpeeds[gear];
        // This throws if gearTimes[gear] is 0. Indexes 0 and 1 both measure from 0.
        // For example, times 4000 then 9000, power 5 and a surface penalty of 10 give 5000 * 90 /
        // 500 = 900.
        int accel = (gearHigh - gearLow) * (100 - surfaceAccelPenalty + boostAccelBonus) / (gearTimes[gear] * 100);
        if (kind == 1 && state >= 3) {
            if (GameEngine.mapType == 2) accel += accel >> 2;
            else                   accel += accel * (GameEngine.racers.length - rank - 1);
        }

        if (kind == 1 || kind == 3) {
            if (crashed && hitTimer < Race.burnThreshold) { targetSpeed = 0; speed = 0; }
            effMaxSpeed = effMaxSpeed * coastPercent / 100;
        }

        // in a sharp bend steered against (and for kinds 1-3) the target speed sits just below the current speed
        if (GameEngine.bendSide[segmentIndex] != 0 && (
              (kind == 0 && driftDirection == 0 && ((GameEngine.bendSide[segmentIndex] > 0 && steerInput < 0)
                                         || (GameEngine.bendSide[segmentIndex] < 0 && steerInput > 0)))
           || kind == 1 || kind == 2 || kind == 3)
           && speed >= Tuning.minSpeed) {
            targetSpeed = speed - (speed / 100 >> 3);
            if (targetSpeed < Tuning.minSpeed) targetSpeed = Tuning.minSpeed;
        }

        // Coasting loses effMaxSpeed * ticks / 4096, rounded. With 96000 and 50 ticks, drifting
        // loses 1172 and free coasting loses 586.
        if (targetSpeed == 0) {
            // no target: coast down, faster while drifting
            if (driftDirection != 0) speedChange = -(effMaxSpeed * ticks + 2048 >> 12);
            else              speedChange = -(effMaxSpeed * ticks + 2048 >> 12 >> 1);
            if (state == 1) speedChange = 0;
            speed += speedChange;
            if (kind != 0 && speed > topSpeed) speed = topSpeed;
            if (speed < 0) speed = 0;
        } else if (targetSpeed < speed) {               // decelerate toward targetSpeed
            speedChange = accel * ticks;
            if (kind == 1) {
                // kind 1 sheds speed eight times faster. Steering against a sharp bend the loss is
                // 1.75x; off sharp bends it is 0.75x.
                speed -= speedChange << 3;
            } else if (GameEngine.bendSide[segmentIndex] != 0 && driftDirection == 0) {
                if (kind == 0 && GameEngine.bendSide[segmentIndex] > 0 && steerInput < 0
                 || GameEngine.bendSide[segmentIndex] < 0 && steerInput > 0) {
                    speed -= speedChange + (speedChange >> 1) + (speedChange >> 2);
                } else {
                    speed -= speedChange;
                }
            } else {
                speed -= (speedChange >> 1) + (speedChange >> 2);
            }
            if (speed < targetSpeed) speed = targetSpeed;
        } else {             // accelerate toward targetSpeed
            if (speed == 0 && state != 1) GameEngine.playSound(14, false, false);
            if (driftRecovery > 0) driftRecovery -= ticks;
            speed += ticks * accel;
            if (speed > targetSpeed) speed = targetSpeed;
        }

        // above 250 km/h only a third of the extra speed counts
        int effSpeed = (speed > (250 << 12) * 10 / 36)
            ? (250 << 12) * 10 / 36 + ((speed - (250 << 12) * 10 / 36) / 3)
            : speed;

        // ---------- position update ----------
        int angle;
        if (kind == 0) {
            stepDistance = (int) ((long) effSpeed * ticks + 2048 >> 12) / (10 * GameEngine.unitScale / 1024);
            int side = (int) ((long) GameEngine.cosFixed(GameEngine.quarterAngleSteps - heading) * stepDistance + 2048 >> 12);
            if (driftDirection != 0 && heading != 0) {
                // a drift slides sideways at a fixed rate
                int slide = (int) ((long) 17066 * ticks + 2048 >> 12) / (10 * GameEngine.unitScale / 1024);
                if (heading == 2 || heading == -2)
                    slide = (int) ((long) 5688 * ticks + 2048 >> 12) / (10 * GameEngine.unitScale / 1024);
                side = heading > 0 ? slide : -slide;
            }
            // There is no sideways drift while impactTimer is positive, or while the player's own
            // racer has crashed.
            if (impactTimer <= 0 && (this != GameEngine.playerRacer || !crashed)) lateralOffset += side;
            int fwd = GameEngine.cosFixed(heading < 0 ? heading + GameEngine.angleSteps : heading) * stepDistance + 2048 >> 12;
            // While drifting, the full step goes forward whatever the steer is.
            if (driftDirection != 0) fwd = stepDistance;
            stepDistance = fwd;
            angle = GameEngine.angleTable[segmentIndex];
            // angle and slopeAngle are read on either side of move, so their difference is the
            // slope change over this step.
            move(stepDistance);
            slopeAngle = GameEngine.angleTable[segmentIndex];
        } else {
            stepDistance = (int) ((long) effSpeed * ticks + 2048 >> 12) / (10 * GameEngine.unitScale / 1024);
            int sideVel = (int) ((long) GameEngine.cosFixed(GameEngine.quarterAngleSteps - heading) * stepDistance + 2048 >> 12);
            int fwdVel  = (GameEngine.cosFixed(heading < 0 ? heading + GameEngine.angleSteps : heading) * stepDistance + 2048 >> 12);
            // kind 3 never drifts sideways.
            if (kind != 3) lateralOffset += sideVel;
            angle = GameEngine.angleTable[segmentIndex];
            move(fwdVel);
            slopeAngle = GameEngine.angleTable[segmentIndex];
        }
        landed = false;
        // ---------- vertical / airborne ----------
        if (airHeight == 0) {
            // leaving a crest steeper than 4 degrees launches the racer
            int slope = angle - slopeAngle;
            if (slope > 4 * GameEngine.angleSteps / 360 && stepDistance > 0) {
                verticalSpeed = GameEngine.cosFixed(GameEngine.quarterAngleSteps - angle) * stepDistance / ticks;
                airHeight = ((verticalSpeed + 2048 >> 12) * ticks + 2048 >> 12);
                airHeight = airHeight - (GameEngine.cosFixed(GameEngine.quarterAngleSteps - slopeAngle) * segmentPos + 2048 >> 12);
                peakHeight = airHeight;
                if (kind == 0 && altVehicle) { stuntActive = true; stuntTimer = Race.launchStuntTime; }
            }
        } else {
            airHeight += ((verticalSpeed + 2048 >> 12) * ticks + 2048 >> 12);
            airHeight = airHeight - (GameEngine.cosFixed(GameEngine.quarterAngleSteps - slopeAngle) * stepDistance + 2048 >> 12);
            if (airHeight > peakHeight) peakHeight = airHeight;
            verticalSpeed -= ticks * (800 + 1400);                                 // gravity
            if (airHeight <= 0) {
                landed = true;                                // touchdown
                // A hard landing bounces back with a third of the speed, reversed. Setting
                // airHeight to 1 keeps the next step in the air branch.
                if (crashed && speed > 0 && verticalSpeed < -GameEngine.unitScale * 1200) {
                    verticalSpeed = -(verticalSpeed / 3); airHeight = 1;   // bounce
                } else if (verticalSpeed < -GameEngine.unitScale * 1200 && slopeAngle == 0) {
                    verticalSpeed = -(verticalSpeed / 3); airHeight = 1;   // bounce on flat ground
                } else {
                    verticalSpeed = 0;  airHeight = 0;
                }
                if (kind == 0 && altVehicle) { stuntActive = false; stuntTimer = 0; }
            }
        }

        // ---------- side-wall contact ----------
        prevOffRoad = offRoad;
        offRoad = 0;
        // steerLevel selects which bound is the left edge. extents must hold index 5 +
        // |steerLevel|.
        int leftClip  = lateralOffset - extents[5 + steerLevel];
        int rightClip = lateralOffset + extents[5 - steerLevel];
        int border = (GameEngine.segmentFlags[segmentIndex]) & 1;
        int edge = -GameEngine.roadHalfWidth + (border * GameEngine.laneWidth);
        // Flag bit 0 pulls the left edge in by laneSpacing, and bit 1 does the same for the right.
        // The right check runs second, so touching both leaves offRoadSide at 2.
        if (leftClip<edge) {offRoadSide=1; if (rightClip<edge) offRoad=2; else offRoad=1;  }

        border = (GameEngine.segmentFlags[segmentIndex]>> 1) & 1;
        edge = GameEngine.roadHalfWidth - (border * GameEngine.laneWidth);
        if (rightClip>edge) {offRoadSide=2; if (leftClip >edge) offRoad=2; else offRoad=1;}
    }

    /** track distance from the other racer to this one, in the same units as segmentPos */
    final int distanceTo(Racer o) {
        // This is not wrapped round the track, unlike wrappedOffset. Each segment is worth 1024
        // units. With trackLength 16, a one-lap lead at equal segmentIndex and segmentPos gives
        // 16 << 10 = 16384.
        return (((currentLap - o.currentLap) * GameEngine.trackLength + (segmentIndex - o.segmentIndex)) << 10) + segmentPos - o.segmentPos;
    }

    /** track distance between two positions, taking the shorter way round the track */
    private static int wrappedOffset(int segment1, int pos1, int segment2, int pos2) {
        int segmentDelta = segment1 - segment2;
        // A gap of exactly half the track is left unwrapped. With trackLength 16, segments 15 and 1
        // give 14, which becomes -2, so the result is -2048 plus the position difference.
        if (Math.abs(segmentDelta) > GameEngine.trackLength >> 1) {
            if (segmentDelta > 0) {
                segmentDelta -= GameEngine.trackLength;
            } else {
                segmentDelta += GameEngine.trackLength;
            }
        }
        return (segmentDelta << 10) + pos1 - pos2;
    }

    /** the current gear's top speed, reduced on one surface type; zero while state is 0 */
    private int baseTargetSpeed() {
        int penalty = 0;
        if (offRoad != 0) {
            switch (GameEngine.terrainEffect(offRoadSide, segmentIndex, 3)) {
                case 0 -> penalty = 0;
                case 1 -> penalty = 10;
                case 2 -> penalty = 0;
                default -> {}
            }
        }
        int limit = gearSpeeds[gear];
        limit = state > 0 ? limit : 0;
        limit = limit * (100 - penalty) / 100;
        return Math.min(limit, gearSpeeds[gear]);
    }

    /** slipstream: the gap to lead while close behind it and overlapping it sideways, else 0 */
    private int draftValue(Racer lead) {
        if (lead == null || lead == this) {
            return 0;
        }
        // distanceTo counts 1024 units a segment; the slipstream reaches four segments back.
        int gap = lead.distanceTo(this);
        return gap > 0 && gap < 4096 && overlapsSideways(lead) ? gap : 0;
    }

    /** the player's per-frame effect update while racing: runs the effect marker of startMarker */
    private void updateEffects() {
        // frameTime is in ms; the marker counts 12-bit seconds like delta.
        tickMarker((GameEngine.frameTime << 12) / 1000);
    }
}
