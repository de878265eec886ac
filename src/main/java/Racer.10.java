final class Racer {

    boolean airborne2;
    short[][] bonePoints = new short[12][];
    int mode2;
    int[] cachedBounds;
    int baseSpeed;
    int baseSpeed2;
    int[] attackTimes;
    int[] attackPowers;
    int breakpointIndex;
    int heading;
    int state;
    int speed;
    int frameIndex;
    int anchorX;
    int ammo;
    int targetSpeed;
    private int decel;
    private int stepDistance;
    int steer;
    private int locked;
    int braking;
    int frameIndex2;
    private int velHeadingBefore;
    int lateralOffset;
    int prevLateralOffset;
    int posY;
    int prevPosY;
    int airborne;
    private int peakHeight;
    int column;
    private int prevColumn;
    private int angle2;
    private int accelMul;
    private boolean dead;
    private int lastMode;
    // side-wall contact: 0 = none, 1 = one edge over, 2 = both edges over
    int contact;
    int moveY;
    int burnLevel;
    boolean attacking;
    private Racer target = null;
    int attackCount;
    boolean attacking2;
    private int holdTimer;
    int direction;
    private static int variation;
    private static int countdown;
    private static int boostTimer;
    int displayHp;
    private int dragStartTick;

    // when the countdown runs out, picks a new random variation and restarts the countdown
    final void tickVariation(int ticks) {
        // countdown and variation are static, so all racers share one timer.
        if ((countdown -= ticks) <= 0) {
            // This throws if baseSpeed2 is 0, even on the paths that do not use speedPct.
            int speedPct = speed * 100 / baseSpeed2;
            if (Game.currentStage == 31) {
                countdown += 327;
                variation = Game.randomBetween(0, 2);
                Game.randomBetween(0, 2);
                return;
            }
            if (contact != 0 && state != 0 && airborne == 0 && speed > 0) {
                countdown += 327;
                variation = Game.randomBetween(0, 2);
                Game.randomBetween(0, 2);
                return;
            }
            // When speed is 10% or less of baseSpeed2 and state is below 3, the countdown is not
            // refilled. Every later call therefore lands here again and keeps variation at 0.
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
                countdown += Game.variationDelays[level];
                variation = Game.randomBetween(-1, 2);
                return;
            }
            variation = 0;
        }
    }

    private void stepPhysics(int ticks) {
        // Previous values are saved before any movement so they describe the start of this step.
        prevLateralOffset = lateralOffset;
        prevPosY = posY;
        velHeadingBefore = frameIndex2;
        prevColumn = column;

        // surface under the racer reduces its top speed
        int accumReliefPct = 0;
        if (contact != 0) {
            switch (Game.tileAt(moveY, frameIndex2, 3)) {
                case 0 -> accumReliefPct = 20;
                case 1 -> accumReliefPct = 30;
                case 2 -> accumReliefPct = 0;
                default -> {}
            }
        }

        int curvePct = (Game.angleTable[frameIndex2] * 360) >> 11;
        // For example, baseSpeed 100000, relief 20 and curvePct 5 give 80000 * 120 / 100 = 96000.
        int effMaxSpeed = (baseSpeed * (100 - accumReliefPct) / 100) * (100 + (curvePct << 2)) / 100;

        // surface under the racer reduces its acceleration
        int surfPenaltyB = 0;
        if (contact != 0) {
            switch (Game.tileAt(moveY, frameIndex2, 3)) {
                case 0 -> surfPenaltyB = 10;
                case 1 -> surfPenaltyB = 20;
                case 2 -> surfPenaltyB = 0;
                default -> {}
            }
        }
        int sysReliefPct = 0;
        // For state 7, windScale is a 20.12 factor, rounded to the nearest whole number.
        if      (state == 3) sysReliefPct = Game.scaleFor(3, 9);
        else if (state == 4) sysReliefPct = Game.scaleFor(4, 9);
        else if (state == 5) sysReliefPct = Game.scaleFor(5, 9);
        else if (state == 6) sysReliefPct = Game.scaleFor(6, 9);
        else if (state == 7) sysReliefPct = (Game.windScale * Game.scaleFor(7, 9) + 2048) >> 12;

        int segLenBefore = breakpointIndex <= 1 ? 0 : attackTimes[breakpointIndex - 1];
        int segLenAfter  = attackTimes[breakpointIndex];
        // This throws if attackPowers[breakpointIndex] is 0. Indexes 0 and 1 both measure from 0.
        // For example, times 4000 then 9000, power 5 and a surface penalty of 10 give 5000 * 90 /
        // 500 = 900.
        int accBase = (segLenAfter - segLenBefore) * (100 - surfPenaltyB + sysReliefPct) / (attackPowers[breakpointIndex] * 100);
        if (mode2 == 1 && state >= 3) {
            if (Game.mapType == 2) accBase += accBase >> 2;
            else                   accBase += accBase * (Game.laneList.length - displayHp - 1);
        }
        int accEff = accBase;

        if (mode2 == 1 || mode2 == 3) {
            if (attacking && burnLevel < Race.burnThreshold) { targetSpeed = 0; speed = 0; }
            effMaxSpeed = effMaxSpeed * dragStartTick / 100;
        }

        // on slopes (and in modes 1-3) the target speed sits just below the current speed
        if (Game.slopeTable[frameIndex2] != 0 && (
              (mode2 == 0 && braking == 0 && ((Game.slopeTable[frameIndex2] > 0 && locked < 0)
                                         || (Game.slopeTable[frameIndex2] < 0 && locked > 0)))
           || mode2 == 1 || mode2 == 2 || mode2 == 3)
           && speed >= Tuning.minSpeed) {
            // The target is about speed/800 below the current speed. A speed of 80000 gives 800 >>
            // 3 = 100 and a target of 79900.
            targetSpeed = speed - (speed / 100 >> 3);
            if (targetSpeed < Tuning.minSpeed) targetSpeed = Tuning.minSpeed;
        }

        // Coasting loses effMaxSpeed * ticks / 4096, rounded. With 96000 and 50 ticks, braking
        // loses 1172 and free coasting loses 586.
        if (targetSpeed == 0) {
            // no target: coast down, faster while braking
            if (braking != 0) decel = -(effMaxSpeed * ticks + 2048 >> 12);
            else              decel = -(effMaxSpeed * ticks + 2048 >> 12 >> 1);
            if (state == 1) decel = 0;
            speed += decel;
            if (mode2 != 0 && speed > baseSpeed2) speed = baseSpeed2;
            if (speed < 0) speed = 0;
        } else if (targetSpeed < speed) {               // decelerate toward targetSpeed
            decel = accEff * ticks;
            if (mode2 == 1) {
                // mode2 1 sheds speed eight times faster. Against the slope the loss is 1.75x; on
                // flat ground it is 0.75x.
                speed -= decel << 3;
            } else if (Game.slopeTable[frameIndex2] != 0 && braking == 0) {
                if (mode2 == 0 && Game.slopeTable[frameIndex2] > 0 && locked < 0
                 || Game.slopeTable[frameIndex2] < 0 && locked > 0) {
                    speed -= decel + (decel >> 1) + (decel >> 2);
                } else {
                    speed -= decel;
                }
            } else {
                speed -= (decel >> 1) + (decel >> 2);
            }
            if (speed < targetSpeed) speed = targetSpeed;
        } else {             // accelerate toward targetSpeed
            if (speed == 0 && state != 1) Game.playEvent(14, false, false);
            if (boostTimer > 0) boostTimer -= ticks;
            speed += ticks * accEff;
            if (speed > targetSpeed) speed = targetSpeed;
        }

        // above 250 km/h only a third of the extra speed counts
        int effSpeed = (speed > (250 << 12) * 10 / 36)
            ? (250 << 12) * 10 / 36 + ((speed - (250 << 12) * 10 / 36) / 3)
            : speed;

        // ---------- position update ----------
        int angle;
        if (mode2 == 0) {
            // Speed is 20.12 fixed point, so the 250 km/h knee above is 284444 raw. A raw speed of
            // 384444 counts as 284444 + 100000/3 = 317777. The divisor 10 * gravityScale / 1024 is
            // zero below a gravityScale of 103, and the division would then throw.
            stepDistance = (int) ((long) effSpeed * ticks + 2048 >> 12) / (10 * Game.gravityScale / 1024);
            int side = (int) ((long) Game.sineOf(Game.fullTurn - steer) * stepDistance + 2048 >> 12);
            if (braking != 0 && steer != 0) {
                // a braking slide drifts sideways at a fixed rate
                int slide = (int) ((long) 17066 * ticks + 2048 >> 12) / (10 * Game.gravityScale / 1024);
                if (steer == 2 || steer == -2)
                    slide = (int) ((long) 5688 * ticks + 2048 >> 12) / (10 * Game.gravityScale / 1024);
                side = steer > 0 ? slide : -slide;
            }
            // There is no sideways drift while holdTimer is positive, or while the player's own
            // racer is attacking.
            if (holdTimer <= 0 && (this != Game.playerRacer || !attacking)) lateralOffset += side;
            int fwd = Game.sineOf(steer < 0 ? steer + Game.turnUnits : steer) * stepDistance + 2048 >> 12;
            // While braking, the full step goes forward whatever the steer is.
            if (braking != 0) fwd = stepDistance;
            stepDistance = fwd;
            angle = Game.angleTable[frameIndex2];
            // angle and angle2 are read on either side of move, so their difference is the slope
            // change over this step.
            move(stepDistance);
            angle2 = Game.angleTable[frameIndex2];
        } else {
            stepDistance = (int) ((long) effSpeed * ticks + 2048 >> 12) / (10 * Game.gravityScale / 1024);
            int sideVel = (int) ((long) Game.sineOf(Game.fullTurn - steer) * stepDistance + 2048 >> 12);
            int fwdVel  = (Game.sineOf(steer < 0 ? steer + Game.turnUnits : steer) * stepDistance + 2048 >> 12);
            // mode2 3 never drifts sideways.
            if (mode2 != 3) lateralOffset += sideVel;
            angle = Game.angleTable[frameIndex2];
            move(fwdVel);
            angle2 = Game.angleTable[frameIndex2];
        }
        dead = false;
        // ---------- vertical / airborne ----------
        if (airborne == 0) {
            // leaving a crest steeper than 4 degrees launches the racer
            int slope = angle - angle2;
            if (slope > 4 * Game.turnUnits / 360 && stepDistance > 0) {
                accelMul = Game.sineOf(Game.fullTurn - angle) * stepDistance / ticks;
                airborne = ((accelMul + 2048 >> 12) * ticks + 2048 >> 12);
                airborne = airborne - (Game.sineOf(Game.fullTurn - angle2) * posY + 2048 >> 12);
                peakHeight = airborne;
                if (mode2 == 0 && airborne2) { attacking2 = true; attackCount = Race.tick; }
            }
        } else {
            airborne += ((accelMul + 2048 >> 12) * ticks + 2048 >> 12);
            airborne = airborne - (Game.sineOf(Game.fullTurn - angle2) * stepDistance + 2048 >> 12);
            if (airborne > peakHeight) peakHeight = airborne;
            // Vertical velocity loses 2200 per tick.
            accelMul -= ticks * (800 + 1400);                                 // gravity
            if (airborne <= 0) {
                dead = true;                                // touchdown
                // A hard landing bounces back with a third of the speed, reversed. Setting
                // airborne to 1 keeps the next step in the air branch.
                if (attacking && speed > 0 && accelMul < -Game.gravityScale * 1200) {
                    accelMul = -(accelMul / 3); airborne = 1;   // bounce
                } else if (accelMul < -Game.gravityScale * 1200 && angle2 == 0) {
                    accelMul = -(accelMul / 3); airborne = 1;   // bounce on flat ground
                } else {
                    accelMul = 0;  airborne = 0;
                }
                if (mode2 == 0 && airborne2) { attacking2 = false; attackCount = 0; }
            }
        }

        // ---------- side-wall contact ----------
        lastMode = contact;
        contact = 0;
        // direction selects which bound is the left edge. cachedBounds must hold index 5 +
        // |direction|.
        int leftClip  = lateralOffset - cachedBounds[5 + direction];
        int rightClip = lateralOffset + cachedBounds[5 - direction];
        int col=frameIndex2;
        int lb = (Game.laneFlags[col]) & 1;
        int top = -Game.trackTop + (lb * Game.laneSpacing);
        // Flag bit 0 pulls the left edge in by laneSpacing, and bit 1 does the same for the right.
        // The right check runs second, so touching both leaves moveY at 2.
        if (leftClip<top) {moveY=1; if (rightClip<top) contact=2; else contact=1;  }

        col=frameIndex2;
        lb = (Game.laneFlags[col]>> 1) & 1;
        top = Game.trackTop - (lb * Game.laneSpacing);
        if (rightClip>top) {moveY=2; if (leftClip >top) contact=2; else contact=1;}
    }

    /** track distance from the other racer to this one, in the same units as posY */
    final int distanceTo(Racer o) {
        // This is not wrapped round the track, unlike wrappedOffset. Each frame step is worth 1024
        // units. With columnCount 16, a one-column lead at equal frame and posY gives 16 << 10 =
        // 16384.
        return (((column - o.column) * Game.columnCount + (frameIndex2 - o.frameIndex2)) << 10) + posY - o.posY;
    }

    /** track distance between two positions, taking the shorter way round the track */
    private static int wrappedOffset(int column1, int pos1, int column2, int pos2) {
        int columnDelta = column1 - column2;
        // A gap of exactly half the track is left unwrapped. With columnCount 16, columns 15 and 1
        // give 14, which becomes -2, so the result is -2048 plus the position difference.
        if (Math.abs(columnDelta) > Game.columnCount >> 1) {
            if (columnDelta > 0) {
                columnDelta -= Game.columnCount;
            } else {
                columnDelta += Game.columnCount;
            }
        }
        return (columnDelta << 10) + pos1 - pos2;
    }

    /** current segment's attack time, reduced on one surface type; zero while state is 0 */
    private int clampedTarget() {
        int accum = 0;
        if (contact != 0) {
            switch (Game.tileAt(moveY, frameIndex2, 3)) {
                case 0 -> accum = 0;
                case 1 -> accum = 10;
                case 2 -> accum = 0;
                default -> {}
            }
        }
        int safe = attackTimes[breakpointIndex];
        safe = state > 0 ? safe : 0;
        // For example, on surface 1 a time of 5000 becomes 4500.
        safe = safe * (100 - accum) / 100;
        return Math.min(safe, attackTimes[breakpointIndex]);
    }
}
