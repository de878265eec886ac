final class Racer {
    SpriteSheet sprite;
    int mode2;
    boolean active;
    int phase;
    private boolean paused;
    int[] cachedBounds;
    int frameCounter;
    int baseSpeed2;
    int frameIndex;
    int altFrame;
    int state;
    int speed;
    int cooldown2;
    int count;
    int armor;
    int phase2;
    int targetSpeed;
    private int heightLimit;
    private int lastState;
    int heading;
    private int accumY;
    private int locked;
    int attackDelay;
    int braking;
    private boolean hasFinished;
    private boolean grounded;
    private long elapsedTime;
    int frameIndex2;
    private int animStart;
    int lateralOffset;
    int anchorX;
    private int bounceSpeed;
    int posY;
    int ammo;
    int airborne;
    private int peakHeight;
    int column;
    private int lastLane;
    private int cooldown;
    private int accelMul;
    private boolean dead;
    boolean isLeader;
    int burnLevel;
    boolean attacking;
    boolean finished;
    private Racer target = null;
    int boostMultiplier;
    int attackCount;
    private int blockTimer;
    static int globalCounter;
    int animState;
    int direction;
    int displayHp;
    static SpriteSheet hitSprite = null;
    static boolean bumped;
    private int mode = -1;
    private static int[] laneOffsets = new int[5];

    final void tick(int n) {
        int n2 = n;
        Racer this_ = this;

        if (this_.attacking) {
            if (this_.burnLevel > n2) {
                this_.burnLevel -= n2;
            } else {
                this_.burnLevel = 0;
            }
            if (this_.mode2 == 0) {
                // Eases speed toward zero by clamp(n*1.5, 0, fixedOne)/4096 of its value; with n
                // 100 the factor is 150, so a speed of 8192 drops by 300 to 7892.
                this_.speed += Math.min(Math.max(n2 * 3 >> 1, 0), GameEngine.fixedOne) * (0 - this_.speed) >> 12;
                this_.attackDelay += Math.min(Math.max(n2 * 3 >> 1, 0), GameEngine.fixedOne) * (0 - this_.attackDelay) >> 12;
                // Stops only once slow, with almost no lateral drift, on the ground, with burn
                // spent, and before the race has ended.
                if (this_.speed < 11377 && Math.abs(this_.attackDelay) < 50 && this_.airborne == 0 && this_.burnLevel == 0 && !GameEngine.raceEnded) {
                    if (!(GameEngine.sidekick.active && !GameEngine.sidekick.attacking) && (!GameEngine.rival.active || GameEngine.rival.phase != 1)) {
                        GameEngine.stateTimer = SpriteConstants.timerBarHeight;
                        GameEngine.changeState(34);
                    } else {
                        GameEngine.handleStop();
                    }
                }
            } else if (!GameEngine.raceEnded) {
                int n3;
                // Caps speed at 28/32 of the player's speed minus 5688; a player speed of 20000
                // allows at most 11812.
                if ((n3 = (GameEngine.player.speed * 28 >> 5) - 5688) < this_.speed) {
                    this_.speed = n3;
                }
                if (this_.speed <= 0) {
                    this_.speed = 0;
                    this_.attackDelay = 0;
                }
                if (this_.burnLevel <= 0) {
                    this_.isLeader = false;
                    // In game mode 9 the racer is removed rather than just leaving the attack.
                    if (GameEngine.gameMode != 9) {
                        this_.attacking = false;
                    } else {
                        this_.active = false;
                    }
                    if (this_.mode2 == 1) {
                        if (this_.finished && GameEngine.gameMode == 3) {
                            this_.initialize(this_.column, this_.frameIndex2, this_.posY, 0, 0);
                            this_.offsetFrom(GameEngine.player, 15);
                            this_.speed = this_.baseSpeed2;
                            this_.mode = 2;
                        } else if (GameEngine.gameMode != 9 && (GameEngine.gameMode != 5 || GameEngine.stageCounter >= this_.displayHp + 1)) {
                            this_.initialize(this_.column, this_.frameIndex2, this_.posY, 0, 0);
                        }
                    } else if (this_.mode2 == 3) {
                        GameEngine.sidekick.active = false;
                    }
                }
            }
        } else if (this_.burnLevel > 0) {
            // Outside an attack burnLevel can end below zero here; the attacking branch floors it
            // at 0 instead.
            this_.burnLevel -= n2;
            if (this_.burnLevel <= 0) {
                this_.isLeader = false;
            }
        }
        if (this_.bounceSpeed != 0) {
            // bounceSpeed steps 20 toward zero each tick while the offset moves 20 in its sign
            // direction.
            this_.lateralOffset += ((this_.bounceSpeed > 0) ? 20 : -20);
            this_.bounceSpeed += ((this_.bounceSpeed <= 0) ? 20 : -20);
            if (this_.bounceSpeed == 0 && this_.mode2 == 3) {
                this_.phase = 2;
            }
        }
        this_ = this;
        if (!GameEngine.raceEnded) {
            final int n4 = this_.cachedBounds[5 + this_.direction];
            final int n5 = this_.cachedBounds[5 - this_.direction];
            final int n6 = this_.lateralOffset - n4;
            final int n7 = this_.lateralOffset + n5;
            // Segment flags pack the road shape: bit 0 closes one lane on the left, bit 1 one lane
            // on the right, bits 2-3 widen the left edge and bits 4-5 the right edge, each in
            // half-lane steps.
            int n8 = GameEngine.segmentFlags[this_.frameIndex2] & 0x1;
            int n9 = (GameEngine.segmentFlags[this_.frameIndex2] & 0xC) >> 2;
            int n10 = GameEngine.segmentFlags[this_.frameIndex2] >> 1 & 0x1;
            int n11 = (GameEngine.segmentFlags[this_.frameIndex2] & 0x30) >> 4;
            if (this_.mode2 == 0) {
                int perSegment;
                // Left road edge, e.g. roadHalfWidth 1000, laneWidth 400, n8 1, n9 2 gives -1000 +
                // 400 - 400 = -1000.
                final int n12 = -GameEngine.roadHalfWidth + n8 * GameEngine.laneWidth - (n9 * GameEngine.laneWidth >> 1);
                final int n13 = GameEngine.roadHalfWidth - n10 * GameEngine.laneWidth + (n11 * GameEngine.laneWidth >> 1);
                if (this_.lateralOffset < n12 + n4) {
                    if (this_.braking != 0) {
                        Racer.bumped = true;
                    }
                    this_.lateralOffset = n12 + n4;
                    // A widened edge or being airborne means no wall hit: the racer is only pushed
                    // back in bounds and its heading reset unless locked. Otherwise a wall hit is
                    // applied and speeds of at least 11377 lose 1/16, e.g. 16000 drops to 15000.
                    if (n9 != 0 || this_.airborne != 0) {
                        if (this_.locked == 0) {
                            this_.heading = 0;
                            this_.accumY = 0;
                        }
                    } else {
                        this_.applyEffect(null, 128, this_.speed);
                        this_.blockTimer = Limits.wallBlockTime;
                        if (this_.state < 5 && this_.speed >= 11377) {
                            this_.speed -= this_.speed >> 4;
                        }
                    }
                }
                if (this_.lateralOffset > n13 - n5) {
                    if (this_.braking != 0) {
                        Racer.bumped = true;
                    }
                    this_.lateralOffset = n13 - n5;
                    if (n11 != 0 || this_.airborne != 0) {
                        if (this_.locked == 0) {
                            this_.heading = 0;
                            this_.accumY = 0;
                        }
                    } else {
                        this_.applyEffect(null, 256, this_.speed);
                        this_.blockTimer = Limits.wallBlockTime;
                        if (this_.state < 5 && this_.speed >= 11377) {
                            this_.speed -= this_.speed >> 4;
                        }
                    }
                }
                // Roadside objects are checked only while animStart differs from the current
                // segment.
                if (this_.animStart != this_.frameIndex2) {
                    int missed = 0;
                    int n14 = 0;
                    for (int i = 0; i < (perSegment = GameEngine.objectsPerSegment); ++i) {
                        int n15;
                        // The top 4 bits of a packed object give its kind, the low 16 bits its index
                        if (((n15 = GameEngine.segmentObjects[this_.frameIndex2 * perSegment + i]) >> 28 & 0xF) == 3) {
                            final int n16 = n15 & 0xFFFF;
                            if (GameEngine.objectExtents[n16] == null) {
                                continue;
                            }
                            // Bits 17-18 set put the object on the left side, so its extents are
                            // negated and swapped to keep n17 below n18; extents [100, 300] at
                            // offset 0 become -300..-100 before the edge shift.
                            final boolean b = (n15 >> 17 & 0x3) != 0;
                            final int offset = GameEngine.objectOffset(this_.frameIndex2 * perSegment + i);
                            int n17;
                            int n18;
                            if (b) {
                                n17 = -GameEngine.objectExtents[n16][1] - offset - GameEngine.roadHalfWidth + n8 * GameEngine.laneWidth;
                                n18 = -GameEngine.objectExtents[n16][0] - offset - GameEngine.roadHalfWidth + n8 * GameEngine.laneWidth;
                            } else {
                                n17 = GameEngine.objectExtents[n16][0] + offset + GameEngine.roadHalfWidth - n10 * GameEngine.laneWidth;
                                n18 = GameEngine.objectExtents[n16][1] + offset + GameEngine.roadHalfWidth - n10 * GameEngine.laneWidth;
                            }
                            this_.checkTileHit(n16, this_.frameIndex2 * perSegment + i, this_.frameIndex2, n6, n7, n17, n18, true);
                        } else {
                            if (((n15 = GameEngine.segmentObjects[this_.frameIndex2 * perSegment + i]) >> 28 & 0xF) != 0x1 || GameEngine.raceEnded) {
                                continue;
                            }
                            final int n19 = n15 & 0xFFFF;
                            // Each level item is 7 ints: [0] kind, [1] extents index, [2] value or
                            // -1 for the default, [3] column or -1 for any, [5] lateral offset,
                            // [6] state, where 0 means still available and 2 means taken.
                            final int n20 = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][n19 * 7];
                            final int n21 = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][n19 * 7 + 2];
                            final int n22 = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][n19 * 7 + 3];
                            final int n23 = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][n19 * 7 + 5];
                            final int n24 = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][n19 * 7 + 6];
                            final int n25 = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][n19 * 7 + 1];
                            final int n26 = n23 + GameEngine.roadHalfWidth - n10 * GameEngine.laneWidth;
                            final int n27 = GameEngine.objectExtents[n25][0] + n26;
                            final int n28 = GameEngine.objectExtents[n25][1] + n26;
                            // Parsed as (other column and not -1) or (not available), so an item
                            // is skipped when it belongs to another column or has already been
                            // consumed.
                            if (n22 != this_.column && n22 != -1 || n24 != 0) {
                                continue;
                            }
                            if (n20 == 6) {
                                this_.checkTileHit(n25, this_.frameIndex2 * perSegment + i, this_.frameIndex2, n6, n7, n27, n28, true);
                            } else if (n20 == 0) {
                                int n29 = n21;
                                // A value of -1 falls back to 25 time units; score items default
                                // to 400 points and kind-9 items to 1.
                                if (n29 == -1) {
                                    n29 = 25;
                                }
                                // Skip unless the racer's span n6..n7 overlaps the item's span
                                // n27..n28.
                                if (n6 > n28 || n7 < n27) {
                                    continue;
                                }
                                onPickup(n20);
                                GameEngine.addTime(n29 * Tuning.timeUnit);
                                GameEngine.showMessage(GameEngine.text(1134), 36, 114);
                                GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][n19 * 7 + 6] = 2;
                                GameEngine.playSound(23, false, false);
                            } else if (n20 == 1) {
                                int points = n21;
                                if (points == -1) {
                                    points = 400;
                                }
                                if (n6 > n28 || n7 < n27) {
                                    continue;
                                }
                                onPickup(n20);
                                GameEngine.addScore(points);
                                GameEngine.stats[6][1] += points;
                                GameEngine.totalScore += (long) points;
                                GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][n19 * 7 + 6] = 2;
                                GameEngine.playSound(23, false, false);
                            } else if (n20 == 9) {
                                final int n30 = (n21 == -1) ? 1 : n21;
                                // n14 counts kind-9 items in this segment and missed counts the
                                // ones not hit; the two are equal only when all were avoided.
                                ++n14;
                                if (this_.airborne == 0 && n6 <= n28 && n7 >= n27) {
                                    if (this_.braking != 0) {
                                        Racer.bumped = true;
                                    }
                                    if (GameEngine.gameMode == 1) {
                                        // In game mode 1 hitting a kind-9 item halves speed and
                                        // pays 1000 per unit; other modes count it as pickups
                                        // instead.
                                        this_.speed >>= 1;
                                    }
                                    GameEngine.startEffect(500, 1, 0, 3);
                                    GameEngine.playSound(17, false, false);
                                    if (GameEngine.gameMode == 1) {
                                        GameEngine.money += (long) (n30 * 1000);
                                        GameEngine.showMessage("+ " + GameEngine.formatNumber((long) (n30 * 1000), 2), 36, 115);
                                        GameEngine.showBonus(0, 1000);
                                    } else {
                                        GameEngine.pickupCount += n30;
                                    }
                                    GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][n19 * 7 + 6] = 2;
                                } else {
                                    ++missed;
                                }
                            } else {
                                if (n20 != 10) {
                                    continue;
                                }
                                if (n6 > n28 || n7 < n27) {
                                    continue;
                                }
                                onPickup(n20);
                                GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][n19 * 7 + 6] = 2;
                                GameEngine.playSound(23, false, false);
                            }
                        }
                    }
                    // Bonus for passing every kind-9 item in this segment without touching it, 100
                    // each, so avoiding 3 gives 300; only in game mode 1 and only when state is
                    // not 1.
                    if (!GameEngine.raceEnded && n14 > 0 && GameEngine.gameMode == 1 && this_.state != 1 && missed == n14) {
                        int bonus;
                        GameEngine.addBonusScore((bonus = n14 * 100));
                        GameEngine.totalScore += (long) bonus;
                        GameEngine.stats[7][1] += bonus;
                    }
                }
            } else if (this_.mode2 == 1) {
                this_.markBlockedTiles();
            }
        }
        if (mode2 == 0) {
            updatePhysics(n);
            animState = 0x4 + direction;
        } else if (mode2 == 1) {
            if (mode != 0) {
                updateOpponent(n);
                if (!attacking && active) {
                    resolveCollision(GameEngine.player, false);
                }
            }
        } else if (mode2 == 3) {
            updateMovement(n);
            if (!attacking && active) {
                resolveCollision(GameEngine.player, false);
            }
        } else if (mode2 == 2) {
            int dt = n;
            Racer self2 = this;
            if (active) {
                // Position at the start of the tick is recorded before any movement.
                self2.anchorX = self2.lateralOffset;
                self2.animStart = self2.frameIndex2;
                self2.ammo = self2.posY;
                self2.lastLane = self2.column;
                // The leader flag is consumed in one tick: it sets the phase and skips steering
                // and speed changes for that tick.
                if (self2.isLeader) {
                    if (self2.attacking) {
                        self2.phase = 2;
                    } else {
                        self2.phase = 1;
                    }
                    self2.isLeader = false;
                } else {
                    int delta;
                    if (self2.speed != self2.targetSpeed) {
                        // Speed moves toward targetSpeed by acceleration*dt/4096, rounded, and is
                        // clamped so it never passes the target.
                        delta = Limits.acceleration * dt + 2048 >> 12;
                        if (self2.speed < self2.targetSpeed) {
                            self2.speed += delta;
                            if (self2.speed > self2.targetSpeed) {
                                self2.speed = self2.targetSpeed;
                            }
                        } else {
                            self2.speed -= delta;
                            if (self2.speed < self2.targetSpeed) {
                                self2.speed = self2.targetSpeed;
                            }
                        }
                    }
                    int wanted = 0;
                    if (self2.phase == 1) {
                        // Phase 1 steers toward the side away from the player, 200 inside the road
                        // edge, and halves targetSpeed on every tick spent within 100 of that
                        // spot.
                        if (GameEngine.player.lateralOffset - self2.lateralOffset < 0) {
                            int idx = self2.frameIndex2;
                            int val = GameEngine.segmentFlags[idx];
                            int laneToggle = (val >> 1) & 1;
                            wanted = GameEngine.roadHalfWidth - (laneToggle * GameEngine.laneWidth) - 200;
                            if (self2.lateralOffset > wanted - 100) {
                                self2.targetSpeed >>>= 1;
                            }
                        } else {
                            int idx = self2.frameIndex2;
                            int laneToggle = GameEngine.segmentFlags[idx] & 1;
                            wanted = -GameEngine.roadHalfWidth + (laneToggle * GameEngine.laneWidth) + 200;
                            if (self2.lateralOffset < wanted + 100) {
                                self2.targetSpeed >>>= 1;
                            }
                        }
                        // The remaining distance becomes the lateral velocity goal for attackDelay
                        // below.
                        delta = wanted - self2.lateralOffset;
                        wanted = delta;
                    } else if (self2.phase == 2 || self2.phase == 3) {
                        if (self2.phase == 2) {
                            self2.phase = 3;
                        }

                        if (self2.attacking) {
                            int oldSpeed = self2.speed;
                            int playerSpeed = GameEngine.player.speed;
                            // The XOR of two ints is non-negative exactly when their signs match,
                            // with zero counting as positive; matching signs give half the
                            // player's speed, otherwise a quarter.
                            if ((oldSpeed ^ playerSpeed) >= 0) {
                                self2.speed = GameEngine.player.speed >> 1;
                            } else {
                                self2.speed = GameEngine.player.speed >> 2;
                            }

                            int gap = GameEngine.player.lateralOffset - self2.lateralOffset;
                            int targetX = GameEngine.player.lateralOffset;
                            // Aim at the player's near side, offset by the player's bound, rather
                            // than its centre.
                            if (gap >= 0) {
                                targetX -= GameEngine.player.cachedBounds[5 + self2.direction];
                            } else if (gap < 0) {
                                targetX += GameEngine.player.cachedBounds[5 + self2.direction];
                            }

                            int dist = targetX - self2.lateralOffset;
                            int factor = 10;
                            // Clamp to fixedOne, then multiply and >> 12
                            int step = (int) (((long) (factor > GameEngine.fixedOne ? GameEngine.fixedOne : factor) * dist + 2048) >> 12);
                            self2.lateralOffset += step;

                            if (self2.burnLevel < Limits.stopThreshold) {
                                self2.targetSpeed = 0;
                                self2.speed = 0;
                            }

                            if (self2.burnLevel < Limits.releaseThreshold) {
                                self2.phase = 5;
                            }
                        }
                    }

                    if (self2.phase == 5) {
                        self2.active = false;
                        // Leaving phase 5 deactivates the racer and keeps it within -1024..1024.
                        if (self2.lateralOffset > 1024) {
                            self2.lateralOffset = 1024;
                        } else if (self2.lateralOffset < -1024) {
                            self2.lateralOffset = -1024;
                        }
                    }

                    int attack = self2.attackDelay;
                    int rate = dt << 2;
                    int goal = wanted;
                    int cur = attack;
                    // Rate is dt*4 clamped to 0..fixedOne, and attackDelay closes rate/4096 of the
                    // gap to the goal; dt 50 gives 200, so a gap of 1000 moves it by 49.
                    int rateC = rate < 0 ? 0 : rate > GameEngine.fixedOne ? GameEngine.fixedOne : rate;

                    int diff = goal - cur;
                    self2.attackDelay = cur + ((int) (((long) rateC * diff + 2048) >> 12));
                }

                int velocity = self2.attackDelay * dt;
                // attackDelay acts as lateral velocity: offset grows by attackDelay*dt/4096,
                // rounded to nearest by the +2048.
                self2.lateralOffset += velocity + 2048 >> 12;
                self2.chooseMove(100);
                int scaledSpeed = self2.speed;
                int frameScale = dt;
                self2.lastState = (int) ((long) scaledSpeed * frameScale + 2048 >> 12);
                // lastState is speed*dt/4096 rounded, then divided by 10*fixedOne/1024; fixedOne
                // must be at least 103 or that divisor is zero.
                self2.lastState /= 10 * GameEngine.fixedOne / 1024;
                self2.move(self2.lastState);

                int distance = self2.distanceTo(GameEngine.player);
                // The racer is dropped once it is outside -1500..10740 of the player.
                if (distance < -1500 || distance > 10740) {
                    self2.active = false;
                }
                if (self2.airborne != 0) {
                    int accel = self2.accelMul;
                    // accelMul acts as vertical velocity, lowered by 2200*dt each tick; touching
                    // down marks the racer dead and clears height and velocity.
                    int jump = (accel + 2048 >> 12) * dt;
                    self2.airborne += jump + 2048 >> 12;
                    int air = self2.airborne;
                    int cool = self2.cooldown;
                    int drop = GameEngine.angleFactor(GameEngine.baseAngle - cool) * self2.lastState;
                    self2.airborne = air - (drop + 2048 >> 12);
                    if (self2.airborne > self2.peakHeight) {
                        self2.peakHeight = self2.airborne;
                    }
                    self2.accelMul -= dt * 2200;
                    if (self2.airborne <= 0) {
                        self2.dead = true;
                        self2.accelMul = 0;
                        self2.airborne = 0;
                    }
                }
            } else {
                if (GameEngine.trafficEnabled) {
                    GameEngine.spawnTimer -= dt;
                    if (GameEngine.spawnTimer <= 0) {
                        GameEngine.spawnTimer = Limits.spawnInterval;
                        // 40% of spawns are fast and placed 10240 ahead; the rest also start ahead
                        // when the player outruns traffic, otherwise 1000 behind.
                        boolean lucky = GameEngine.randomInt(0, 100) < 40;
                        boolean nearAhead = GameEngine.player.speed > Limits.maxTrafficSpeed;
                        boolean lucky1 = lucky;
                        Racer racer = self2;
                        if (!GameEngine.raceEnded) {
                            racer.attackDelay = 0;
                            racer.heightLimit = 0;
                            racer.lastState = 0;
                            racer.airborne = 0;
                            int startOffset = (lucky1 || nearAhead) ? 10240 : -1000;
                            racer.column = GameEngine.player.column;
                            racer.copyPosition(GameEngine.player, startOffset);
                            racer.ammo = racer.posY;
                            racer.animStart = racer.frameIndex2;
                            racer.anchorX = racer.lateralOffset;
                            racer.lastLane = racer.column;
                            racer.paused = lucky1;
                            int bitA = GameEngine.segmentFlags[racer.frameIndex2] & 1;
                            int bitB = GameEngine.segmentFlags[racer.frameIndex2] >> 1 & 1;
                            int span;
                            if (racer.paused) {
                                // Lanes available on one half, less one if that side's edge lane
                                // is closed by the segment flags.
                                span = (GameEngine.laneCount >> 1) - bitA;
                            } else {
                                span = (GameEngine.laneCount >> 1) - bitB;
                            }

                            int pick = GameEngine.randomInt(1, span + 1);
                            // Higher picks give slower traffic, with pick == span giving exactly
                            // minTrafficSpeed; e.g. max 10000, min 6000, span 2, pick 1 gives
                            // 8000. span must not be zero.
                            racer.speed = Limits.maxTrafficSpeed - pick * (Limits.maxTrafficSpeed - Limits.minTrafficSpeed) / span;
                            if (lucky1) {
                                racer.speed = Limits.fastTrafficSpeed;
                            }

                            racer.targetSpeed = racer.speed;
                            boolean sideKnown = GameEngine.isMirrored(GameEngine.levelIndex);
                            // Mirrored levels flip which half of the road the fast traffic uses.
                            boolean side = sideKnown ? lucky1 : !lucky1;

                            int countdown = pick;
                            boolean sideFlag = side;
                            int laneCount = GameEngine.laneCount;
                            int leftEdge = GameEngine.segmentFlags[racer.frameIndex2] & 1;
                            int rightEdge = GameEngine.segmentFlags[racer.frameIndex2] >> 1 & 1;

                            // Take the pick-th usable lane on the chosen half, else the first usable one there
                            int found = -1;
                            for (int loop = 0; loop < laneCount; loop++) {
                                // sideFlag true uses lanes 0..laneCount/2, false uses the lanes
                                // above; with 5 lanes that is 0-2 versus 3-4. The bound test below
                                // drops lane 0 when the left edge is closed and the last lane when
                                // the right one is.
                                if (!sideFlag || loop <= laneCount >> 1) {
                                    if (sideFlag || loop > laneCount >> 1) {
                                        if (--countdown <= 0 && loop > leftEdge - 1 && loop < laneCount - rightEdge) {
                                            found = loop;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (found < 0) {
                                for (int i = 0; i < laneCount; i++) {
                                    if (sideFlag && i > laneCount >> 1) {
                                        break;
                                    }
                                    if (!sideFlag && i <= laneCount >> 1) {
                                        continue;
                                    }
                                    if (i > leftEdge - 1 && i < laneCount - rightEdge) {
                                        found = i;
                                        break;
                                    }
                                }
                            }
                            int chosen = found;
                            // With no usable lane the racer stays inactive and spawning is retried
                            // only after the next spawn interval.
                            if (found >= 0) {
                                racer.lateralOffset = GameEngine.firstLaneX + GameEngine.laneWidth * chosen;
                                racer.attackDelay = 0;
                                racer.phase = 0;
                                racer.active = true;
                                racer.attacking = false;
                                racer.sprite = GameEngine.spriteSheets[8];
                                racer.frameIndex = GameEngine.randomInt(0, racer.sprite.paletteBankCount);
                            }
                        }
                    }
                }
            }
            if (!attacking && active) {
                for (int index = 0; index < GameEngine.racers.length; ++index) {
                    // active is rechecked on each pass so resolving stops once this racer is no
                    // longer active.
                    if (GameEngine.racers[index] != null && active) {
                        resolveCollision(GameEngine.racers[index], false);
                    }
                }
            }
        }
        // Only modes 0 and 1 update flags at the end of the tick.
        if (mode2 == 0 || mode2 == 1) {
            updateFlags();
        }
    }

    private void updateCamera() {
        // Gap from the camera, taken before either value changes.
        int n3 = accumY - GameEngine.cameraOffset;
        if (this.braking != 0) {
            // After finishing the camera is held within finSpawnX of accumY on either side.
            if (this.hasFinished) {
                int n2;
                if ((n2 = this.accumY - GameEngine.cameraOffset) > SpriteConstants.finSpawnX) {
                    GameEngine.cameraOffset = this.accumY - SpriteConstants.finSpawnX;
                    return;
                }
                if (n2 < -SpriteConstants.finSpawnX) {
                    GameEngine.cameraOffset = this.accumY + SpriteConstants.finSpawnX;
                    return;
                }
            } else if (this.braking == -1) {
                // Braking -1 puts the camera finSpawnX ahead of accumY, never above 0; other
                // braking values put it finSpawnX behind, never below 0.
                if ((GameEngine.cameraOffset = this.accumY + SpriteConstants.finSpawnX) > 0) {
                    GameEngine.cameraOffset = 0;
                    return;
                }
            } else if ((GameEngine.cameraOffset = this.accumY - SpriteConstants.finSpawnX) < 0) {
                GameEngine.cameraOffset = 0;
                return;
            }
        } else if (this.locked == 0) {
            // Unlocked, accumY drifts 5 per call toward the camera and stops on it instead of
            // passing it.
            if (n3 > 0) {
                this.accumY -= 5;
                if (this.accumY < GameEngine.cameraOffset) {
                    this.accumY = GameEngine.cameraOffset;
                    return;
                }
            } else if (n3 < 0) {
                this.accumY += 5;
                if (this.accumY > GameEngine.cameraOffset) {
                    this.accumY = GameEngine.cameraOffset;
                    return;
                }
            }
        } else {
            // Locked, the camera is held within fishSpawnY of accumY and otherwise closes 1/8 of
            // the gap, e.g. a gap of 80 moves it by 10.
            if (n3 > SpriteConstants.fishSpawnY) {
                GameEngine.cameraOffset = this.accumY - SpriteConstants.fishSpawnY;
                return;
            }
            if (n3 < -SpriteConstants.fishSpawnY) {
                GameEngine.cameraOffset = this.accumY + SpriteConstants.fishSpawnY;
                return;
            }
            GameEngine.cameraOffset += n3 / 8;
        }
    }

    /**
     * Only positive values decay, floored at 0; 7 with 5 units gives 2, 3 gives 0, and zero or
     * negative input is returned unchanged.
     */
    private static int decayToZero(int decayValue, int units) {
        if (decayValue > 0) {
            decayValue -= units;
            if (decayValue <= 0) {
                decayValue = 0;
            }
        }
        return decayValue;
    }
}
