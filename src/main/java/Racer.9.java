// One racer on the track. This part holds the per-frame update: speed, gears,
// drifting, boosting, steering, camera lean and the related sound and screen effects.
final class Racer {
    boolean aiDriver;
    Model model;
    short[][] bonePoints = new short[12][];
    int role;
    int variant;
    private boolean hidden;
    int[] steerOffsets;
    int extra;
    int steerRate;
    int maxSpeed;
    int[] gearSpeeds;
    int gear;
    int distance;
    int lap;
    int boostStage;
    int speed;
    int stage3Bonus;
    int stage4Bonus;
    int stage5Bonus;
    int stage6Bonus;
    int stage7Bonus;
    int targetSpeed;
    private int speedOffset;
    private int driftTime;
    int steerTarget;
    private int steerPosition;
    private int steerInput;
    int throttle;
    int drift;
    private boolean driftEntering;
    private boolean driftCorrecting;
    private long steerHoldTime;
    int segment;
    private int lastSegment;
    int lateralOffset;
    int x;
    int y;
    int z;
    int airHeight;
    private int impactForce;
    int rank;
    private int lastRank;
    int drawX;
    int drawY;
    private boolean collided;
    private int lastTerrain;
    int terrain;
    int terrainKind;
    int finishTimer;
    boolean finished;
    private Racer leader = null;
    int boostTimer;
    int boostDrain;
    private int boostElapsed;
    int effectTimer;
    boolean effectActive;
    private int crashCooldown;
    private int brakeCooldown;
    private int inputCooldown;
    static int globalCounter;
    int steerLevel;
    /**
     * Static, so one blink sequence is shared by all racers.
     */
    private static int blinkFrame;
    private static int blinkTimer;
    private static int prevSteerLevel;
    static int offRoadSoundTimer;
    static int engineSoundTimer;
    static int skidSoundTimer;
    static int throttleTimer;
    private static int driftRecovery;
    static int eventTimer;
    static int driftHintState;
    int lastFlags;
    public static int flashStrength;
    public static int flashDuration = 0;
    static boolean cancelDrift;
    int points;
    private static int clipOffsetX;
    private static int clipOffsetY;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    static int bonusTotal;
    static int surfaceSoundTimer;
    private int[] headPoint = new int[2];
    private static int[] laneOffsets = new int[5];
    /**
     * Static, so shared by every Racer and rewritten from the keys at the start of each update
     * outside roll-out.
     */
    private static int brakePressed = 0;
    private static int leftPressed = 0;
    private static int rightPressed = 0;

    /**
     * Advances this racer by delta. In roll-out (GameEngine.autoDrive), input is ignored, speed
     * decays and a lean is picked automatically. Otherwise the keys drive drift, boost, brake and
     * steering before the position update, camera lean and effects. Speed thresholds here are
     * 12-bit fixed point, as the << 12 values show.
     */
    private void updatePhysics(int delta) {
        if (finished) {
            // While finished the flash is refilled every frame; the speed check below can still
            // zero it for that frame.
            flashDuration = 12000;
        }
        if (flashDuration > 0) {
            flashDuration -= GameEngine.frameTime;
            // 200 << 12 scaled by 10/36 is 227555. Above that speed the flash ends at once; at or
            // below it, the flash keeps counting down.
            if (speed > (200 << 12) * 10 / 36) {
                flashDuration = 0;
            }
        }
        // The timer counts down only while speed is above engineSoundSpeed. Adding the interval
        // back, rather than resetting, keeps leftover time so the cadence does not shift with
        // frame length.
        if (speed > SpriteConstants.engineSoundSpeed && (engineSoundTimer -= delta) < 0) {
            engineSoundTimer += SpriteConstants.engineSoundInterval;
            GameEngine.playEffect(speed > SpriteConstants.engineHighSpeed ? 1 : 0);
        }
        if (eventTimer > 0) {
            eventTimer -= delta;
        }
        if (GameEngine.autoDrive) {
            // the car rolls out on its own: no input, speed decays
            throttle = 0;
            effectTimer = 0;
            speed -= Limits.autoBrake * delta >> 12;
            if (speed < 0) {
                speed = 0;
            }
            targetSpeed = speed;
            updatePosition(delta);
            globalCounter += delta;
            int centerStep;
            // This is the rounded 9102 * delta / 4096, divided by unitScale * 10 / 1024. With
            // delta 4096 and unitScale 4096 the step is 9102 / 40 = 227. unitScale must be at
            // least 103, or the divisor is 0. The clamps below stop at the center instead of
            // crossing it.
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
                // In mode 8, a racer at or within qualifyRank stops boosting and lifts off.
                if (rank <= GameEngine.qualifyRank && GameEngine.gameMode == 8) {
                    boostStage = 0;
                    steerLevel = 0;
                    releaseThrottle();
                } else {
                    boostStage = 0;
                    // Above 245760 * 10 / 36 = 68266 the racer leans on its own and keeps the
                    // engine running; slower, it lifts off.
                    if (speed > (60 << 12) * 10 / 36) {
                        if (!aiDriver && steerLevel == 0) {
                            if (globalCounter > 1228) {
                                // lean into the sum of the next five curves
                                int firstSegment = GameEngine.player.segment;
                                int curveSum = 0;
                                // This reads trackCurves from the player's segment through four
                                // past it, without wrapping, so the array must reach that far. A
                                // sum of exactly 0 leans to 2.
                                for (int index = firstSegment; index < firstSegment + 5; index++) {
                                    curveSum += GameEngine.trackCurves[index];
                                }
                                if (curveSum > 0) {
                                    steerLevel = -2;
                                } else {
                                    steerLevel = 2;
                                }
                                globalCounter = 0;
                            }
                        } else if (globalCounter > 819) {
                            globalCounter = 0;
                            if (steerLevel < 0) {
                                if (!aiDriver && steerLevel > -4) {
                                    steerLevel--;
                                } else if (aiDriver && steerLevel < 0) {
                                    steerLevel++;
                                }
                            } else if (steerLevel > 0) {
                                if (!aiDriver && steerLevel < 4) {
                                    steerLevel++;
                                } else if (aiDriver && steerLevel > 0) {
                                    steerLevel--;
                                }
                            }
                        }
                        if (airHeight == 0) {
                            updateEngine(delta, Limits.engineRate, 1, steerLevel != 0 || throttleTimer > Limits.throttleHold - Limits.throttleWindow);
                        }
                    } else {
                        releaseThrottle();
                    }
                }
            }
            // Gear runs from 1 to gearSpeeds.length - 1. gearSpeeds[g] is the speed where gear g
            // ends and gear g + 1 begins, and gearSpeeds[0] is never read. With {0, 100, 200,
            // 300}, a speed of 250 climbs to gear 3, the top, while 150 settles on gear 2.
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
            // On roll-out an open drift window closes at once, and its score is dropped without
            // being copied to lastDriftScore.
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
        // The blink timer counts down only after the three blink frames have shown.
        if (blinkFrame >= 3 && blinkTimer >= 0) {
            blinkTimer -= GameEngine.blinkStep;
        }
        int onGround = airHeight == 0 ? 1 : 0;
        brakePressed = GameEngine.isKeyDown(GameEngine.keyBrake) ? 1 : 0;
        leftPressed = GameEngine.isKeyDown(GameEngine.keyLeft) ? 1 : 0;
        rightPressed = GameEngine.isKeyDown(GameEngine.keyRight) ? 1 : 0;
        int driftLeftKey = GameEngine.isKeyDown(GameEngine.keyDriftLeft) ? 1 : 0;
        int driftRightKey = GameEngine.isKeyDown(GameEngine.keyDriftRight) ? 1 : 0;
        boolean boostTapped = GameEngine.isKeyPressed(GameEngine.keyBoost);
        boolean brakeTapped = GameEngine.isKeyPressed(GameEngine.keyBrake);
        // Pressing any steering or drift key during the last inputDelay of the cooldown ends it
        // early.
        if (inputCooldown <= Limits.inputDelay && inputCooldown > 0 && (driftLeftKey > 0 || driftRightKey > 0 || leftPressed > 0 || rightPressed > 0)) {
            inputCooldown = 0;
        }
        inputCooldown = countDown(inputCooldown, delta);
        crashCooldown = countDown(crashCooldown, delta);
        brakeCooldown = countDown(brakeCooldown, delta);
        // Left and right together cancel each other and both drift keys.
        if (leftPressed != 0 && rightPressed != 0) {
            leftPressed = 0;
            rightPressed = 0;
            driftLeftKey = 0;
            driftRightKey = 0;
        }
        // During a crash cooldown, in boost stage 1, or in roll-out, every key is ignored.
        if (crashCooldown > 0 || boostStage == 1 || GameEngine.autoDrive) {
            brakePressed = 0;
            leftPressed = 0;
            rightPressed = 0;
            driftLeftKey = 0;
            driftRightKey = 0;
            if (boostStage == 1 || GameEngine.autoDrive) {
                brakePressed = 0;
            }
            boostTapped = false;
            brakeTapped = false;
        }
        // A boost tap or a running brakeCooldown wins over the brake in the same frame.
        if (boostTapped || brakeCooldown > 0) {
            brakePressed = 0;
            brakeTapped = false;
        }
        // After the finish the brake is forced on until finishTimer reaches finishBrakeTime.
        if (finished && finishTimer < Limits.finishBrakeTime) {
            brakePressed = 1;
        }
        // A fresh left or right press restarts the hold time, which then grows by delta while
        // either key is held.
        if (GameEngine.isKeyPressed(GameEngine.keyLeft) || GameEngine.isKeyPressed(GameEngine.keyRight)) {
            steerHoldTime = 0L;
        }
        if (leftPressed > 0 || rightPressed > 0) {
            steerHoldTime += (long) delta;
        }
        if (drift == 0) {
            // a long steer into a curve also starts a drift
            int holdLimit = GameEngine.easyControls ? 3000 : 4000;
            if (aiDriver) {
                holdLimit = 2500;
            }
            // Both ways need driftEnabled, at least minDriftSpeed, and airHeight 0.
            if (GameEngine.driftEnabled && speed >= SpriteConstants.minDriftSpeed && airHeight == 0
                    && (driftLeftKey > 0 || driftRightKey > 0 || steerHoldTime > holdLimit && GameEngine.trackCurves[this.segment] != 0)) {
                // Drift direction must oppose the curve: left input on a curve above 0 gives -1,
                // and right input on a curve below 0 gives 1. Input that matches neither leaves
                // drift at 0, and then no sound or drift score starts.
                if (driftLeftKey <= 0 && leftPressed <= 0 || GameEngine.trackCurves[this.segment] <= 0) {
                    if ((driftRightKey > 0 || rightPressed > 0) && GameEngine.trackCurves[this.segment] < 0) {
                        drift = 1;
                        driftEntering = true;
                        driftCorrecting = false;
                        this.steerTarget = 0;
                    }
                } else {
                    drift = -1;
                    driftEntering = true;
                    driftCorrecting = false;
                    this.steerTarget = 0;
                }
                if (drift != 0) {
                    GameEngine.playSound(16, false, false);
                    if (GameEngine.tutorialFlags[3] == 0 && driftHintState == -1) {
                        driftHintState = 0;
                    }
                    // A new drift inside the window of the last one keeps the running drift score;
                    // each start refills the window to 4096.
                    if (GameEngine.driftDisplayTimer <= 0) {
                        GameEngine.beginDrift(0);
                    }
                    GameEngine.driftDisplayTimer = 4096;
                }
            }
            // The window counts down only while not drifting. When it runs out, the score moves to
            // lastDriftScore.
            if (!GameEngine.autoDrive && GameEngine.driftDisplayTimer > 0 && (GameEngine.driftDisplayTimer -= delta) <= 0) {
                GameEngine.playEffect(4);
                GameEngine.lastDriftScore = GameEngine.driftScore;
                GameEngine.driftScore = 0;
            }
        } else if (cancelDrift || speed < SpriteConstants.minDriftSpeed || finished || drift != 0 && GameEngine.trackCurves[this.segment] == 0
                || drift == -1 && GameEngine.trackCurves[this.segment] < 0
                || drift == 1 && GameEngine.trackCurves[this.segment] > 0) {
            // A drift ends when cancelled, below minDriftSpeed, after the finish, on a straight
            // segment, or once the curve takes the drift's own sign. Steering returns to center
            // and driftRecovery starts.
            drift = 0;
            driftEntering = false;
            driftCorrecting = false;
            steerPosition = 0;
            this.steerTarget = steerPosition;
            driftRecovery = Limits.driftRecoveryTime;
            driftHintState = -1;
            steerHoldTime = 0L;
            cancelDrift = false;
        }
        if (drift != 0) {
            // The score grows by 8 per frame, not per unit of delta. The message is replaced only
            // when the text differs, so messageTimer is not restarted every frame while a
            // threshold holds.
            GameEngine.driftScore += 8;
            if (GameEngine.gameMode == 4) {
                GameEngine.driftTime += (long) GameEngine.frameTime;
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
                // This reads the player's boost stage, not this racer's.
                if (GameEngine.player.boostStage != 6) {
                    GameEngine.playLoop(Sounds.skid);
                }
            }
        }
        // Any steering input ends a running effectTimer.
        if (leftPressed > 0) {
            steerInput = -1;
            if (effectTimer > 0) {
                effectTimer = 0;
            }
        } else if (rightPressed > 0) {
            steerInput = 1;
            if (effectTimer > 0) {
                effectTimer = 0;
            }
        } else {
            steerInput = 0;
        }
        int terrainPenalty = 0;
        // A terrainEffect value of 0 or 1 cuts the steering rate by 5 percent. A value of 2, the
        // same value the grip check below uses off terrain, leaves it whole.
        if (terrain != 0) {
            switch (GameEngine.terrainEffect(terrainKind, segment, 3)) {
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
        // The scaled rate is doubled before the rounded fixed-point multiply by delta and halved
        // after. Example: steerRate 300 with penalty 5 gives 285, doubled to 570; with delta 2048,
        // (570 * 2048 + 2048) >> 12 = 285, halved to 142. The long cast keeps the product from
        // overflowing int.
        int steerStep = (int) ((long) (steerRate * (100 - terrainPenalty) / 100 << 1) * delta + 2048 >> 12) >> 1;
        if (drift != 0) {
            steerStep <<= 1;
        }
        int steerChange = steerInput * steerStep;
        // While not drifting, with no steering input, steerPosition closes half the gap to
        // steerTarget each frame. cameraSteer moves by the same amount, so their difference is
        // kept. The arithmetic shift rounds down: a gap of -1 closes at once, but a gap of +1
        // never does, since 1 >> 1 is 0.
        if (drift == 0 && (steerChange == 0 || speed == 0)) {
            // no input: ease the wheel halfway back toward the target
            int remaining = steerTarget - steerPosition;
            steerPosition += remaining >> 1;
            GameEngine.cameraSteer += remaining >> 1;
            steerHoldTime = 0L;
        } else {
            int targetChange = steerChange;
            // Releasing steering or entering a drift holds throttleTimer at throttleHold.
            if (steerChange == 0 || driftEntering) {
                throttleTimer = Limits.throttleHold;
            }
            if (drift != 0) {
                int curve;
                if ((curve = GameEngine.curveAt(segment)) < 0) {
                    // On entry the wheel moves a full driftSteerStep per frame until it has passed
                    // the smaller of -curve and maxDriftSteer. It is pulled back to that limit on
                    // the next frame, so for one frame it can exceed the limit by up to one step.
                    if (driftEntering) {
                        int limit = -curve < SpriteConstants.maxDriftSteer ? -curve : SpriteConstants.maxDriftSteer;
                        if (steerPosition > limit) {
                            steerPosition = limit;
                            driftEntering = false;
                        } else {
                            steerPosition = steerPosition + SpriteConstants.driftSteerStep;
                        }
                    } else {
                        // After entry the wheel is compared with the next segment's curve, and
                        // (segment + 1) % segmentCount wraps the last segment to 0. Once the wheel
                        // has had to ease back, driftCorrecting stays set and player adjustment
                        // stops until the drift ends or restarts.
                        int nextLimit = -GameEngine.curveAt((segment + 1) % GameEngine.segmentCount);
                        if (steerPosition > nextLimit) {
                            driftCorrecting = true;
                            steerPosition -= SpriteConstants.driftSteerStep >> 1;
                            if (steerPosition < nextLimit) {
                                steerPosition = nextLimit;
                            }
                        } else if (!driftCorrecting) {
                            // With no key the wheel creeps out a quarter step per frame, up to
                            // maxDriftSteer. Right doubles that; left pulls it in a quarter step,
                            // down to minDriftSteer.
                            steerTarget = 2;
                            if (leftPressed == 1) {
                                steerPosition -= SpriteConstants.driftSteerStep >> 2;
                                if (steerPosition < SpriteConstants.minDriftSteer) {
                                    steerPosition = SpriteConstants.minDriftSteer;
                                }
                                steerTarget = -1;
                            } else {
                                if (rightPressed == 1) {
                                    steerPosition += SpriteConstants.driftSteerStep >> 2;
                                    steerTarget = 1;
                                }
                                steerPosition += SpriteConstants.driftSteerStep >> 2;
                                if (steerPosition > SpriteConstants.maxDriftSteer) {
                                    steerPosition = SpriteConstants.maxDriftSteer;
                                }
                            }
                        }
                    }
                } else if (curve > 0) {
                    // Mirror of the branch above for curves above 0, with the wheel on the
                    // negative side.
                    if (driftEntering) {
                        int limit = curve < SpriteConstants.maxDriftSteer ? curve : SpriteConstants.maxDriftSteer;
                        if (steerPosition < -limit) {
                            steerPosition = -limit;
                            driftEntering = false;
                        } else {
                            steerPosition = steerPosition - SpriteConstants.driftSteerStep;
                        }
                    } else {
                        int nextLimit = -GameEngine.curveAt((segment + 1) % GameEngine.segmentCount);
                        if (steerPosition < nextLimit) {
                            driftCorrecting = true;
                            steerPosition += SpriteConstants.driftSteerStep >> 1;
                            if (steerPosition > nextLimit) {
                                steerPosition = nextLimit;
                            }
                        } else if (!driftCorrecting) {
                            steerTarget = -2;
                            if (rightPressed == 1) {
                                steerPosition += SpriteConstants.driftSteerStep >> 2;
                                if (steerPosition > -SpriteConstants.minDriftSteer) {
                                    steerPosition = -SpriteConstants.minDriftSteer;
                                }
                                steerTarget = 1;
                            } else {
                                if (leftPressed == 1) {
                                    steerPosition -= SpriteConstants.driftSteerStep >> 2;
                                    steerTarget = -1;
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
                steerTarget += targetChange;
                // the steering limit shrinks between these two speeds
                int lowSpeed = (120 << 12) * 10 / 36;
                int highSpeed = (300 << 12) * 10 / 36;
                int limit;
                if (speed > highSpeed) {
                    limit = SpriteConstants.highSpeedSteerLimit;
                } else {
                    // lowSpeed is 491520 * 10 / 36 = 136533 and highSpeed is 341333, so the full
                    // steerLimitRange is removed over 204800 units of speed. Below lowSpeed the
                    // term turns negative and the limit rises above lowSpeedSteerLimit; at speed 0
                    // it is about two thirds of steerLimitRange higher.
                    limit = SpriteConstants.lowSpeedSteerLimit - SpriteConstants.steerLimitRange * (speed - lowSpeed) / (highSpeed - lowSpeed);
                }
                steerTarget = steerTarget < -limit ? -limit : steerTarget > limit ? limit : steerTarget;
                steerPosition = steerPosition < -limit ? -limit : steerPosition > limit ? limit : steerPosition;
            }
        }
        // Boost time and gauge drain run every frame while boostTimer is positive. boostElapsed
        // and the gauge follow frameTime, while boostTimer follows delta.
        if (boostTimer > 0) {
            boostElapsed += GameEngine.frameTime;
            boostTimer -= delta;
            GameEngine.nitroGauge -= GameEngine.frameTime * boostDrain;
        }
        if (aiDriver && effectTimer >= 0) {
            effectTimer -= delta;
            if (effectTimer <= 0) {
                effectActive = false;
            }
        }
        // In modes 1, 3, 4 and 8, stage 1 turns into stage 2 here once the racer is on segment 0
        // or later with rank 1.
        if ((GameEngine.gameMode == 1 || GameEngine.gameMode == 4 || GameEngine.gameMode == 3 || GameEngine.gameMode == 8)
                && boostStage == 1 && this.segment >= 0 && rank == 1) {
            boostStage = 2;
            GameEngine.boostReady = 1;
            GameEngine.boostHintShown = false;
        }
        if (!GameEngine.startCheckPending) {
            if (!finished && boostStage != 1 && (GameEngine.gameMode != 9 || GameEngine.boostUnlocked)) {
                if (boostTapped && this.gear != 0 && boostStage != 0) {
                    // each boost stage needs a fuller nitro gauge
                    int stage3Cost = GameEngine.levelValue(3, 5) << 12;
                    int stage4Cost = GameEngine.levelValue(4, 5) << 12;
                    int stage5Cost = GameEngine.levelValue(5, 5) << 12;
                    int gauge = GameEngine.nitroGauge;
                    // While a boost is still running, the drain its remaining time would cause is
                    // charged up front. With boostTimer 2048 that is (2048 * 1000 >> 12) = 500
                    // times boostDrain. The reduced gauge is stored only when a stage is granted.
                    if (boostTimer > 0) {
                        gauge -= (boostTimer * 1000 >> 12) * boostDrain;
                    }
                    // Only an exactly full gauge gives stage 6. Stage 3 needs no boost to be
                    // running. Stages 4 and 5 chain only from 3 and 4, so they can be taken while
                    // the earlier boost is still timing out.
                    if (gauge == GameEngine.nitroMax) {
                        GameEngine.nitroGauge = gauge;
                        setBoostStage(6);
                    } else if (gauge >= stage3Cost && boostTimer <= 0) {
                        GameEngine.nitroGauge = gauge;
                        GameEngine.boostCount++;
                        setBoostStage(3);
                    } else if (gauge >= stage4Cost && boostStage == 3) {
                        GameEngine.nitroGauge = gauge;
                        GameEngine.boostCount++;
                        setBoostStage(4);
                    } else if (gauge >= stage5Cost && boostStage == 4) {
                        GameEngine.nitroGauge = gauge;
                        GameEngine.boostCount++;
                        setBoostStage(5);
                    }
                } else if (boostTimer <= 0) {
                    if (boostStage == 6) {
                        GameEngine.addScore(1000);
                        GameEngine.stats[7][1] += 1000;
                        GameEngine.totalScore += 1000L;
                        GameEngine.boostCount++;
                        GameEngine.perfectBoosts++;
                    }
                    boostStage = 2;
                    effectTimer = 0;
                    effectActive = false;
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
            // offset is how far the meter sits from targetPercent of the range. Example: range
            // 200, target 50 and a meter 90 above lower give an error of 10, which is 5 percent;
            // with tolerance 10, startBonus is 4096 - (5 << 12) / 10 = 2048. A tolerance of 0
            // never passes, so the division runs only with a positive tolerance. range must not be
            // 0.
            if ((errorPercent = (error = Math.abs(offset = targetPercent * range / 100 - (GameEngine.startMeter - StartGauge.lower))) * 100 / range) < tolerance) {
                GameEngine.startBonus = 4096 - (errorPercent << 12) / tolerance;
                setBoostStage(7);
            }
            GameEngine.startCheckPending = false;
        }
        if (brakePressed > 0) {
            // Braking in a drift ends it and starts brakeCooldown, which blocks the brake until it
            // runs out.
            if (drift != 0) {
                brakeCooldown = Limits.brakeDelay;
                drift = 0;
                if (boostStage > 2) {
                    boostStage = 2;
                    boostTimer = 0;
                    effectTimer = 0;
                    effectActive = false;
                }
            } else {
                if (boostStage > 2) {
                    boostTimer = 0;
                    effectTimer = 0;
                    effectActive = false;
                }
                // Sound 29 plays only on the frame the brake is tapped, not while it is held.
                if (boostStage != 0) {
                    if (brakeTapped) {
                        GameEngine.playSound(29, false, false);
                    }
                    throttleTimer = Limits.throttleHold;
                    boostStage = 0;
                }
            }
        }
        // Same gear rule as the roll-out path, redone after braking and boosting; previousGear
        // feeds the 0x100 flag.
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
        // In the air the target stays at the current speed. Under boost, the stage bonus is added
        // and the top entry of gearSpeeds is taken off. Stage 2 uses baseTargetSpeed alone, and
        // stages 0 and 1 aim for 0.
        if (onGround == 0 && !finished) {
            targetSpeed = speed;
        } else if (boostStage >= 2) {
            targetSpeed = baseTargetSpeed();
            if (boostStage == 3) {
                targetSpeed = targetSpeed + stage3Bonus - gearSpeeds[gearSpeeds.length - 1];
            } else if (boostStage == 4) {
                targetSpeed = targetSpeed + stage4Bonus - gearSpeeds[gearSpeeds.length - 1];
            } else if (boostStage == 5) {
                targetSpeed = targetSpeed + stage5Bonus - gearSpeeds[gearSpeeds.length - 1];
            } else if (boostStage == 6) {
                targetSpeed = targetSpeed + stage6Bonus - gearSpeeds[gearSpeeds.length - 1];
            } else if (boostStage == 7) {
                targetSpeed = targetSpeed + stage7Bonus - gearSpeeds[gearSpeeds.length - 1];
            }
        } else {
            targetSpeed = 0;
        }
        // Terrain 1 takes half the slowdown: with a slowdown of 20, the target becomes 90 percent
        // on terrain 1 and 80 percent otherwise. Stages 0, 5 and 6, and airborne racers, skip this
        // and its drag.
        if (terrain != 0 && boostStage != 0 && boostStage != 5 && boostStage != 6 && onGround != 0) {
            int slowdown = GameEngine.terrainEffect(terrainKind, this.segment, 2);
            if (terrain == 1) {
                targetSpeed = targetSpeed * (100 - slowdown / 2) / 100;
            } else {
                targetSpeed = targetSpeed * (100 - slowdown) / 100;
            }
            applyDrag(delta);
        }
        if (boostStage > 0 && speed == 0) {
            throttleTimer = Limits.throttleHold;
        }
        // The timer counts down only outside a drift. Below (50 << 12) * 10 / 36 = 56888, with a
        // boost stage under 2, it is cleared.
        if (throttleTimer > 0) {
            if (drift == 0) {
                throttleTimer -= delta;
            }
            if (boostStage < 2 && speed < (50 << 12) * 10 / 36) {
                throttleTimer = 0;
            }
        }
        if (!GameEngine.autoDrive && GameEngine.gameMode == 2) {
            // slipstream behind the racer with role 1 earns a bonus once it ends
            GameEngine.prevDraft = GameEngine.draft;
            // The first racer with role 1 is used; if none has it, leadRacer is passed as null.
            Racer leadRacer = null;
            for (int index = 0; index < GameEngine.racers.length; index++) {
                if (GameEngine.racers[index].role == 1) {
                    leadRacer = GameEngine.racers[index];
                    break;
                }
            }
            GameEngine.draft = draftValue(leadRacer);
            // The first frame of a draft only arms draftDelay. Once the delay runs out, the draft
            // is marked active for draftDuration and the bonus grows each frame. When the draft
            // ends while active, the bonus is paid rounded from fixed point: 10240 becomes (10240
            // + 2048) >> 12 = 3.
            if (GameEngine.prevDraft <= 0 && GameEngine.draft > 0) {
                GameEngine.draftDelay = SpriteConstants.draftWait;
            } else if (GameEngine.draftActive > 0 && GameEngine.draft <= 0) {
                if (GameEngine.draftActive > 0) {
                    int bonus;
                    int reward = (bonus = GameEngine.draftBonus) + 2048 >> 12;
                    GameEngine.totalScore += (long) reward;
                    GameEngine.stats[7][1] += reward;
                    GameEngine.showText(new StringBuffer().append("+ ").append(reward).toString(), 36, 112);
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
        updatePosition(delta);
        if (lastRank != rank) {
            GameEngine.dirtyFlags |= 1;
        }
        int grounded = airHeight == 0 ? 1 : 0;
        if (speed > 0 && grounded != 0) {
            int particle;
            if (terrain == 2) {
                particle = 4;
                spawnParticles(particle, Limits.particleRate, false, 10);
            } else if (terrain == 1) {
                particle = terrainKind == 1 ? 2 : 3;
                spawnParticles(particle, Limits.particleRate, false, 10);
            }
        }
        // The surface sound is considered only on the frame the terrain turns to 2, and only when
        // frameCount is a multiple of 8. Its timer also moves only then.
        if (terrain == 2 && lastTerrain != terrain && (GameEngine.frameCount & 7) == 0) {
            if (surfaceSoundTimer <= 0) {
                surfaceSoundTimer = GameEngine.surfaceSoundInterval;
                GameEngine.playSound(15, false, false);
            } else {
                surfaceSoundTimer -= GameEngine.frameTime;
            }
        }
        int doubledSpeed;
        int doubledShownSpeed;
        // This sets the speed readout flag when speedOffset changes the rounded doubled speed.
        // Speed 4096 gives 2; with speedOffset 2048 it gives (4096 + 2048) >> 12 = 1.
        if ((doubledSpeed = speed << 1) + 2048 >> 12 != (doubledShownSpeed = speed - speedOffset << 1) + 2048 >> 12) {
            GameEngine.dirtyFlags |= 0x20;
        }
        if (lateralOffset >= GameEngine.roadWidth + GameEngine.shoulderWidth) {
            lateralOffset = GameEngine.roadWidth + GameEngine.shoulderWidth;
        } else if (lateralOffset <= -(GameEngine.roadWidth + GameEngine.shoulderWidth)) {
            lateralOffset = -(GameEngine.roadWidth + GameEngine.shoulderWidth);
        }
        if (previousGear != this.gear) {
            GameEngine.dirtyFlags |= 0x100;
        }
        GameEngine.updateSegment(this.segment);
        // The lean target is three times the negated curve at the player's segment. Modes 1 and 3
        // step toward it and snap to it once at or past it. Modes 2 and 4 return to 0 at double
        // rate, and any other mode relaxes toward 0.
        int leanLimit = -GameEngine.trackCurves[GameEngine.player.segment] * 3;
        if (drift == 0) {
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
            if ((steerGap = steerPosition - GameEngine.cameraSteer) < 0) {
                steerGap = -steerGap;
            }
            // In a drift, the lean builds only while a steering key is held and the
            // wheel-to-camera gap equals driftSteerFull exactly; otherwise it relaxes toward 0.
            if (leftPressed == 1 && steerGap == SpriteConstants.driftSteerFull) {
                if ((GameEngine.cameraLean -= SpriteConstants.driftLeanStep) < -SpriteConstants.maxDriftLean) {
                    GameEngine.cameraLean = -SpriteConstants.maxDriftLean;
                }
            } else if (rightPressed == 1 && steerGap == SpriteConstants.driftSteerFull) {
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
        GameEngine.cameraAngle = GameEngine.cameraSteer + GameEngine.cameraLean;
        // The thresholds are tested from 4 down, so they must rise from steerThreshold1 to
        // steerThreshold4.
        int steerDiff = steerPosition - GameEngine.cameraSteer;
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
        // An AI racer with a running effectTimer is set straight to 0, bypassing the one-step
        // limit.
        if (aiDriver && effectTimer > 0) {
            steerLevel = 0;
        }
        int maxLevel = 3;
        // Drifting allows ±4; otherwise the limit is ±3.
        if (drift == -1 || drift == 1) {
            maxLevel = 4;
        }
        if (steerLevel > maxLevel) {
            steerLevel = maxLevel;
        }
        if (steerLevel < -maxLevel) {
            steerLevel = -maxLevel;
        }
        if (collided) {
            int force;
            // An impactForce of 150 gives 150 * 4096 / 300 = 2048, capped at unitScale. The crash
            // cooldown, which blocks all input, starts only before the finish.
            if ((force = (impactForce << 12) / 300) > GameEngine.unitScale) {
                force = GameEngine.unitScale;
            }
            GameEngine.shakeScreen(SpriteConstants.shakeBase + (SpriteConstants.shakeScale * force >> 12), 0, 1, force * 6 >> 12);
            GameEngine.playSound(26, false, false);
            if (!finished) {
                GameEngine.playEffect(3);
                crashCooldown = Limits.crashDelay;
            }
        }
        if (grounded != 0) {
            int grip = 2;
            if (terrain != 0) {
                grip = GameEngine.terrainEffect(terrainKind, this.segment, 3);
            }
            // Off terrain, grip stays 2. With that grip, the engine flag needs throttleTimer still
            // within throttleWindow of throttleHold, or a straight wheel with a target below half
            // the speed. On other grips, any motion is enough.
            if (grip == 2) {
                updateEngine(delta, Limits.engineRate, 1, speed > 0 && (throttleTimer > Limits.throttleHold - Limits.throttleWindow || steerLevel == 0 && targetSpeed < speed >> 1));
            } else {
                updateEngine(delta, Limits.engineRate, 1, speed > 0);
            }
        } else {
            releaseThrottle();
        }
        if (!finished) {
            updateEffects();
        }
        // steerOffsets is read at index 5 - steerLevel. Since steerLevel is held to -4..4 above,
        // the index runs 1..9, so the array needs at least ten entries.
        int levelOffset = this.steerOffsets[5 - steerLevel];
        int lateral = lateralOffset + levelOffset;
        boolean side = GameEngine.sideFlag(GameEngine.centerLine);
        // The timer counts down only while the offset lies on the side given by sideFlag, and
        // never in stage 1.
        if (boostStage != 1 && (lateral < 0 && side || lateral > 0 && !side) && (offRoadSoundTimer -= delta) < 0) {
            offRoadSoundTimer += SpriteConstants.offRoadSoundInterval;
            GameEngine.playEffect(2);
        }
        if (GameEngine.blinkImage != null) {
            int[] projected = GameEngine.projected;
            // A blink starts only on entering a new segment, after the last blink has finished
            // (three frames, then its timer below 0), and above a quarter of maxSpeed. Checkpoint
            // segments use their own delay.
            if (this.segment != lastSegment && blinkFrame >= 3 && blinkTimer < 0 && speed > maxSpeed / 4) {
                blinkFrame = 0;
                blinkTimer = GameEngine.checkpoints[this.segment] ? Limits.checkpointBlink : Limits.blinkDelay;
            }
            model.project(projected, 4, drawX, drawY, 0, false);
            clipOffsetX = projected[0];
            clipOffsetY = projected[1];
            clipX = projected[0];
            // Each frame shows one third of the image height, picked by blinkFrame.
            clipW = GameEngine.blinkImage.getWidth() << 1;
            clipH = GameEngine.blinkImage.getHeight() / 3;
            clipY = projected[1] + GameEngine.blinkImage.getHeight() * blinkFrame / 3;
            blinkFrame++;
        }
        if (speed > 0 && airHeight != 0) {
            applyDrag(delta);
        }
    }
}
