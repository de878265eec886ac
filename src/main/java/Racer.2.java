final class Racer {
    int index;
    Model model;
    int kind;
    boolean active;
    private int health;
    int mode;
    private boolean facing;
    int[] extents;
    int score;
    int status;
    int speed;
    int rank;
    int lap;
    int sideSpeed;
    private int targetSideSpeed;
    int crashDrift;
    int linkState;
    int segment;
    private int lastSegment;
    int lateral;
    int lastLateral;
    private int sideImpulse;
    int offset;
    int lastOffset;
    int height;
    int groupId;
    private int verticalSpeed;
    boolean wasHit;
    int hitTimer;
    boolean crashed;
    private boolean fallsLeft;
    private int targetSegment = 0; // segment the ai is steering towards
    private Racer followTarget = null; // racer the ai keeps behind
    private int steerDir = -1; // ai steering: 0 or 1 sideways, 3 follow, -1 none
    int animFrame;
    int animTimer;
    boolean animDone;
    private int impactTimer;
    static int activeCount;
    int frame;
    int mirror;
    static Model sharedModel = null;
    static boolean linkBroken;
    // hit flags for a side impact: {flags for the other racer, flags for this racer}
    private static int[][] pushFlags = {{4, 128}, {256, 514}, {2, 256}, {128, 516}, {4, 2}, {256, 514}, {2, 4}, {128, 516}};
    static int hitSoundCooldown;

    /**
     * This finds the first i from 0 to 21 whose entry matches and scales it to 0–10. For example,
     * i = 21 gives 10 and i = 10 gives 4; no match also gives 0.
     */
    final int skillLevel() {
        int found = 0;
        for (int i = 0; i < 22; i++) {
            if (Game.rankTable[23][21 - i][5] == Game.racerStats[index][7]) {
                found = i;
                break;
            }
        }
        return found * 10 / 21;
    }

    /**
     * This is also true when the racers swapped sides since the last frame, so a fast pass-through
     * still counts. The extents used are 5+mirror on one side and 5-mirror on the other.
     */
    private boolean overlapsSideways(Racer other) {
        int plusExtent = extents[5 + mirror];
        int minusExtent = extents[5 - mirror];
        int otherPlus = other.extents[5 + mirror];
        int otherMinus = other.extents[5 - mirror];
        int pos = this.lateral;
        int otherPos = other.lateral;
        if (pos == otherPos) {
            return true;
        }
        if (pos > otherPos && (lastLateral < other.lastLateral || pos - plusExtent < otherPos + otherMinus)) {
            return true;
        }
        if (pos < otherPos && (lastLateral > other.lastLateral || pos + minusExtent > otherPos - otherPlus)) {
            return true;
        }
        return false;
    }

    private boolean collide(Racer other, boolean testOnly) {
        // A crashed racer stays collidable only if it is kind 0. For the other racer, kind 0
        // counts even when it is inactive or crashed.
        if (active && (!crashed || kind == 0)) {
            if (this != other && (other.active && !other.crashed || other.kind == 0)) {
                // Racers more than 100 apart in height pass each other. This is checked before any
                // position correction.
                if (Math.abs(height - other.height) > 100) {
                    return false;
                }
                int plusExtent = extents[5 + mirror];
                int minusExtent = extents[5 - mirror];
                int depth = extents[11];
                int otherPlus = other.extents[5 + mirror];
                int otherMinus = other.extents[5 - mirror];
                int otherDepth = other.extents[11];
                int otherLateral = other.lateral;
                int distance = trackDistance(segment, offset, other.segment, other.offset);
                int lastDistance = trackDistance(lastSegment, this.lastOffset, other.lastSegment, other.lastOffset);
                // With testOnly this becomes a look-ahead probe. It only counts if distance is
                // between -3072 and 0 for the same facing, or between 0 and 3072 for opposite
                // facing; anything else returns false.
                if (testOnly && ((distance > 0 || distance < -3072) && facing == other.facing || (distance < 0 || distance > 3072) && facing != other.facing)) {
                    return false;
                }
                // The probe distance is shifted by one full window of 3072, so the depth tests
                // below run on the shifted value. A same-facing -1000 becomes 2072, and an
                // opposite-facing 1000 becomes -2072.
                if (testOnly && (distance < 0 && facing == other.facing || distance > 0 && facing != other.facing)) {
                    if (distance < 0) {
                        distance += 3072;
                    } else {
                        distance -= 3072;
                    }
                }
                int speedGap = Math.abs(other.speed - speed);
                // Both this frame and the last are within the other's depth, so the racers were
                // already alongside. This is side contact, resolved by placing this racer edge to
                // edge beside the other.
                if (lastDistance >= 0 && lastDistance - otherDepth < 0 && distance - otherDepth < 0) {
                    if (overlapsSideways(other)) {
                        if (!testOnly) {
                            // Side resolution keeps the last-frame order: a racer that was on the
                            // minus side ends up just past the other's minus extent.
                            if (lastLateral < other.lastLateral) {
                                this.lateral = otherLateral - otherPlus - minusExtent;
                                if (other.kind == 0 && (kind == 1 || kind == 3)) {
                                    if (other.status < 5) {
                                        // Kind 1 uses pushFlags rows 6/7 in this branch and 4/5 in
                                        // the other; kind 3 uses 2/3 and 0/1. Holding the branch's
                                        // key adds 1, which selects an odd row whose second entry
                                        // carries 0x200, so this racer also takes damage.
                                        int flagRow = kind == 1 ? 6 : 2;
                                        if (Game.isKeyDown(Game.keyRight)) {
                                            flagRow++;
                                        }
                                        other.onHit(this, pushFlags[flagRow][0], speedGap);
                                        onHit(other, pushFlags[flagRow][1], speedGap);
                                        if (Game.isKeyDown(Game.keyRight) && !crashed) {
                                            Game.player.impactTimer = Timing.impact;
                                        }
                                    } else {
                                        crashInto(other, this, speedGap);
                                    }
                                }
                            } else {
                                this.lateral = otherLateral + otherMinus + plusExtent;
                                if (other.kind == 0 && (kind == 1 || kind == 3)) {
                                    if (other.status < 5) {
                                        int flagRow = kind == 1 ? 4 : 0;
                                        if (Game.isKeyDown(Game.keyLeft)) {
                                            flagRow++;
                                        }
                                        other.onHit(this, pushFlags[flagRow][0], speedGap);
                                        onHit(other, pushFlags[flagRow][1], speedGap);
                                        if (Game.isKeyDown(Game.keyLeft) && !crashed) {
                                            Game.player.impactTimer = Timing.impact;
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
                    if (!testOnly) {
                        // head-on
                        if (facing == !other.facing) {
                            int combinedSpeed = other.speed + speed;
                            if (kind == 2) {
                                speed >>= 1;
                                if (other.status < 5) {
                                    if (other.kind == 0) {
                                        Game.triggerEvent(7);
                                    }
                                    if ((!Game.sidekick.active || Game.sidekick.crashed) && (!Game.guard.active || Game.guard.mode != 1)) {
                                        Game.showText(1118);
                                    }
                                    other.onHit(this, 32, combinedSpeed);
                                } else {
                                    Game.registerCrash();
                                }
                                onHit(other, 32, combinedSpeed);
                            } else {
                                other.onHit(this, 32, combinedSpeed);
                                onHit(other, 1, combinedSpeed);
                            }
                            return true;
                        }
                        // In a same-way impact from behind, this racer is pushed back out of the
                        // other's depth and gains half the speed gap. Whether its health runs out
                        // then decides between a crash and a bump.
                        pushBack(otherDepth - distance);
                        speed += speedGap >> 1;
                        if (other.status < 5) {
                            other.onHit(this, 1, speedGap);
                            takeDamage();
                            if (health <= 0 && (kind == 1 || kind == 3)) {
                                if (other.kind == 0) {
                                    Game.registerCrash();
                                    Game.reportHit(this, 16);
                                }
                                onHit(other, 16, speedGap);
                            } else {
                                onHit(other, 8, speedGap);
                            }
                        } else {
                            health = 0;
                            crashInto(other, this, speedGap);
                        }
                    }
                    return true;
                }
                // These are the mirror cases for when this racer was on the other side along the
                // track last frame, bounded by its own depth instead of the other's.
                if (lastDistance <= 0 && lastDistance > -depth && distance > -depth) {
                    if (overlapsSideways(other)) {
                        if (!testOnly) {
                            if (lastLateral < other.lastLateral) {
                                this.lateral = otherLateral - otherPlus - minusExtent;
                                if (other.kind == 0 && (kind == 1 || kind == 3)) {
                                    if (other.status < 5) {
                                        int flagRow = kind == 1 ? 6 : 2;
                                        if (Game.isKeyDown(Game.keyRight)) {
                                            flagRow++;
                                        }
                                        other.onHit(this, pushFlags[flagRow][0], speedGap);
                                        onHit(other, pushFlags[flagRow][1], speedGap);
                                        if (Game.isKeyDown(Game.keyRight) && !crashed) {
                                            Game.player.impactTimer = Timing.impact;
                                        }
                                    } else {
                                        crashInto(other, this, speedGap);
                                    }
                                }
                            } else {
                                this.lateral = otherLateral + otherMinus + plusExtent;
                                if (other.kind == 0 && (kind == 1 || kind == 3)) {
                                    if (other.status < 5) {
                                        int flagRow = kind == 1 ? 4 : 0;
                                        if (Game.isKeyDown(Game.keyLeft)) {
                                            flagRow++;
                                        }
                                        other.onHit(this, pushFlags[flagRow][0], speedGap);
                                        onHit(other, pushFlags[flagRow][1], speedGap);
                                        if (Game.isKeyDown(Game.keyLeft) && !crashed) {
                                            Game.player.impactTimer = Timing.impact;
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
                    if (!testOnly) {
                        if (other.status < 5) {
                            pushBack(-distance - depth);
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

    private static void crashInto(Racer hitter, Racer victim, int speedDiff) {
        if (hitter.kind == 0 && victim.kind != 2) {
            Game.registerCrash();
            Game.reportHit(victim, 16);
        }
        victim.onHit(hitter, 16, speedDiff);
    }

    /**
     * Only kind 1 checks objects and events.
     */
    private void checkObstacles() {
        if (kind != 1) {
            return;
        }
        int plusExtent = extents[5 + mirror];
        int minusExtent = extents[5 - mirror];
        int left = lateral - plusExtent;
        int right = lateral + minusExtent;
        int leftBorder = Game.segmentFlags[this.segment] & 1;
        int rightBorder = Game.segmentFlags[this.segment] >> 1 & 1;
        // A segment's objects are checked once, on the frame the racer enters that segment.
        if (lastSegment != this.segment) {
            for (int slot = 0; slot < Game.objectsPerSegment; slot++) {
                int objectSlot = this.segment * Game.objectsPerSegment + slot;
                int entry = Game.segmentObjects[this.segment * Game.objectsPerSegment + slot];
                // the top four bits hold the entry type
                if ((entry >> 28 & 0xf) == 3) {
                    // The low 16 bits index objectDefs. Non-zero bits 17–18 mean the object is
                    // mirrored.
                    int def = entry & 0xffff;
                    if (Game.objectDefs[def] != null) {
                        int mirrored = (entry >> 17 & 3) != 0 ? 1 : 0;
                        int shift = Game.objectOffset(objectSlot);
                        int from;
                        int to;
                        // Mirrored bounds are negated and swapped, so from stays at most to, and
                        // the left border narrows the span instead of the right.
                        if (mirrored != 0) {
                            from = -Game.objectDefs[def][1] - shift - Game.halfTrackWidth + leftBorder * Game.borderWidth;
                            to = -Game.objectDefs[def][0] - shift - Game.halfTrackWidth + leftBorder * Game.borderWidth;
                        } else {
                            from = Game.objectDefs[def][0] + shift + Game.halfTrackWidth - rightBorder * Game.borderWidth;
                            to = Game.objectDefs[def][1] + shift + Game.halfTrackWidth - rightBorder * Game.borderWidth;
                        }
                        // With solid false, only object kinds 1, 8 and 9 have any effect here.
                        hitObject(def, objectSlot, this.segment, left, right, from, to, false);
                    }
                } else {
                    // Events apply only in game mode 6 while events are unlocked. Each event takes
                    // 7 ints: 0 type, 1 def, 3 group, 5 shift, 6 state.
                    if ((entry >> 28 & 0xf) == 1 && Game.gameMode == 6 && !Game.eventsLocked) {
                        int event = entry & 0xffff;
                        int eventType = Game.eventData[Game.trackIndex][Game.stageIndex][event * 7];
                        int eventGroup = Game.eventData[Game.trackIndex][Game.stageIndex][event * 7 + 3];
                        int eventShift = Game.eventData[Game.trackIndex][Game.stageIndex][event * 7 + 5];
                        int eventState = Game.eventData[Game.trackIndex][Game.stageIndex][event * 7 + 6];
                        int eventDef = Game.eventData[Game.trackIndex][Game.stageIndex][event * 7 + 1];
                        int base = eventShift + Game.halfTrackWidth - leftBorder * Game.borderWidth;
                        int from = Game.objectDefs[eventDef][0] + base;
                        int to = Game.objectDefs[eventDef][1] + base;
                        // An event fires once: state goes from 0 to 3 when the group matches or is
                        // -1 and the spans overlap, edges included.
                        if ((eventGroup == groupId || eventGroup == -1) && eventState == 0 && eventType == 1 && left <= to && right >= from) {
                            Game.eventData[Game.trackIndex][Game.stageIndex][event * 7 + 6] = 3;
                        }
                    }
                }
            }
        }
    }

    /**
     * Overlap includes the edges. When it is within 150 of one edge, the racer slides out on that
     * side as a wall hit; a deeper overlap is a crash.
     */
    private final void hitObject(int def, int objectSlot, int seg, int left, int right, int from, int to, boolean solid) {
        int gapRight = to - left;
        int gapLeft = right - from;
        if (gapRight >= 0 && gapLeft >= 0) {
            int plusExtent = extents[5 + mirror];
            int minusExtent = extents[5 - mirror];
            switch (Game.objectDefs[def][3]) {
                case 0:
                    if (solid) {
                        if (gapRight < 150) {
                            lateral = to + plusExtent;
                            // lastLateral is reset as well, so the move is not later taken for a
                            // side swap.
                            lastLateral = lateral;
                            onHit(null, 128, speed);
                            // While linked, a wall hit sets the shared linkBroken flag.
                            if (linkState != 0) {
                                linkBroken = true;
                                return;
                            }
                            break;
                        }
                        if (gapLeft < 150) {
                            lateral = from - minusExtent;
                            lastLateral = lateral;
                            onHit(null, 256, speed);
                            if (linkState != 0) {
                                linkBroken = true;
                                return;
                            }
                            break;
                        }
                        Game.registerObstacleCrash();
                        onHit(null, 16, speed);
                        return;
                    }
                    break;
                case 1:
                    Game.activateLink(Game.objectLinks[def], seg);
                    return;
                case 3:
                    if (solid) {
                        Game.collectPickup(Game.objectDefs[def][4]);
                    }
                    break;
                case 4:
                    if (solid) {
                        Game.registerObstacleCrash();
                        onHit(null, 16, speed);
                        return;
                    }
                    break;
                case 8:
                    Game.removeObject(objectSlot);
                    return;
                case 9:
                    if (solid) {
                        if (gapRight < 150) {
                            lateral = to + plusExtent;
                            lastLateral = lateral;
                            onHit(null, 128, speed);
                            if (linkState != 0) {
                                linkBroken = true;
                            }
                        } else if (gapLeft < 150) {
                            lateral = from - minusExtent;
                            lastLateral = lateral;
                            onHit(null, 256, speed);
                            if (linkState != 0) {
                                linkBroken = true;
                            }
                        } else {
                            Game.registerObstacleCrash();
                            onHit(null, 16, speed);
                        }
                    }
                    // A kind 9 object is removed whether or not it was solid.
                    Game.removeObject(objectSlot);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Only kinds 0 and 1 are counted. In game mode 6, a kind 1 finish also checks the objective.
     */
    private static void countFinish(int finishedKind) {
        switch (finishedKind) {
            case 0:
                Game.finishedCount++;
                Game.finishedKindZero++;
                return;
            case 1:
                Game.finishedCount++;
                Game.finishedKindOne++;
                switch (Game.gameMode) {
                    case 6:
                        Game.checkObjective();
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
        if (crashed) {
            return;
        }
        wasHit = true;
        // A kind 2 racer struck at crashSpeed or more crashes outright, unless the hit is a plain
        // sideways push of exactly 2 or 4. Here source must not be null.
        if (kind == 2 && speedDiff >= Tuning.crashSpeed && flags != 2 && flags != 4) {
            if (source.kind == 0) {
                Game.reportHit(this, 16);
            }
            flags = 16;
        }
        // Only one reaction applies per hit, in this priority: head-on, rear-end, push 2, push 4,
        // wall 0x80, wall 0x100. Flags 0x200 and 0x10 are handled afterwards.
        if ((flags & 0x20) != 0) {
            if (kind == 0) {
                Game.startShake(1000, 1, 0, 3);
            }
            if (status < 5 && speedDiff >= Tuning.crashSpeed) {
                flags = 16;
            }
            // Only speeds above 11377 are cut. A head-on keeps a quarter of the speed, and a
            // rear-end loses a quarter.
            if (status < 5 && speed > 11377) {
                speed >>= 2;
            }
            hitTimer = Timing.hit;
        } else if ((flags & 1) != 0) {
            if (kind == 0) {
                Game.startShake(500, 1, 0, 2);
            }
            if (status < 5 && speed > 11377) {
                speed -= speed >> 2;
            }
            hitTimer = Timing.hit;
        } else if ((flags & 2) != 0) {
            if (kind == 0) {
                spawnSparks(0, Timing.hit >> 1, false, 8);
                Game.startShake(400, 1, 0, 2);
                sideSpeed = Tuning.pushSpeed;
                targetSideSpeed = Tuning.pushSpeed;
                Game.cameraDrift = targetSideSpeed - Tuning.cameraPush;
            } else {
                sideImpulse = 40;
            }
            hitTimer = Timing.hit;
        } else if ((flags & 4) != 0) {
            if (kind == 0) {
                spawnSparks(1, Timing.hit >> 1, false, 8);
                Game.startShake(400, 1, 0, 2);
                sideSpeed = -Tuning.pushSpeed;
                targetSideSpeed = -Tuning.pushSpeed;
                Game.cameraDrift = targetSideSpeed + Tuning.cameraPush;
            } else {
                sideImpulse = -40;
            }
            hitTimer = Timing.hit;
        } else if ((flags & 0x80) != 0) {
            if (kind == 0) {
                spawnSparks(0, Timing.hit >> 1, false, 8);
                Game.startShake(400, 1, 0, 2);
                sideSpeed = 0;
                targetSideSpeed = 0;
            }
            hitTimer = Timing.hit;
        } else if ((flags & 0x100) != 0) {
            if (kind == 0) {
                spawnSparks(1, Timing.hit >> 1, false, 8);
                Game.startShake(400, 1, 0, 2);
                sideSpeed = 0;
                targetSideSpeed = 0;
            }
            hitTimer = Timing.hit;
        }
        // Damage that empties health on kind 1 or 3 turns the hit into a crash. Damage the racer
        // survives drops 0x200, so the reported flags show only the push.
        if ((flags & 0x200) != 0) {
            takeDamage();
            if (health <= 0 && (kind == 1 || kind == 3)) {
                sideImpulse = 0;
                Game.registerCrash();
                flags |= 0x10;
                if (source.kind == 0) {
                    Game.reportHit(this, 16);
                }
            } else if (health > 0 && (kind == 1 || kind == 3)) {
                flags &= ~0x200;
                if (source.kind == 0) {
                    Game.reportHit(this, flags);
                }
            }
        }
        if ((flags & 0x10) != 0) {
            crashed = true;
            hitTimer = Timing.crash;
            // The crash drift carries the racer across twice its lateral offset during the crash
            // time, in 12-bit fixed point. For example, lateral 100 and hitTimer 50 give (-200 <<
            // 12) / 50 = -16384, which is -4 units per step.
            crashDrift = (-(lateral << 1) << 12) / hitTimer;
            // Only a grounded racer is launched. The player gets 400 << 12 >> 1 = 819200, others
            // get 3276800, and height 1 keeps a later crash from launching it again.
            if (height == 0) {
                if (kind == 0) {
                    verticalSpeed = 400 << 12 >> 1;
                } else {
                    verticalSpeed = 400 << 12 << 1;
                }
                height = 1;
            }
            status = 2;
            animFrame = 0;
            animTimer = 0;
            animDone = false;
            if (kind == 0) {
                Game.crashCount++;
                Game.startShake(2000, 0, 2, 3);
                fallsLeft = lateral <= 0;
            } else if (kind == 1) {
                fallsLeft = Game.player.lateral > lateral;
            }
            // The crash sound plays only for the player's own crash or for a crash the player
            // caused.
            if (kind == 0 || kind != 0 && source != null && source.kind == 0) {
                Game.playSound(31, false, false);
                return;
            }
        } else if (kind == 0) {
            // Side and wall hit sounds for the player are rate-limited. The cooldown only counts
            // down while such hits keep arriving.
            if ((flags & 1) == 0 && (flags & 0x20) == 0 && (flags & 8) == 0) {
                if (hitSoundCooldown <= 0) {
                    hitSoundCooldown = Game.hitSoundDelay;
                    Game.playSound(17, false, false);
                    return;
                }
                hitSoundCooldown -= Game.frameTime;
            } else if (Math.abs(speedDiff) >= Tuning.hitSoundSpeed) {
                Game.playSound(17, false, false);
                return;
            }
        }
    }

    private void steerAi(int delta) {
        int skip = Math.abs(Game.random.nextInt() % 100) > 100 ? 1 : 0;
        // A kind 2 racer in modes 1, 2 or 3 is not steered.
        if (kind == 2 && (this.mode == 2 || this.mode == 3 || this.mode == 1) || skip != 0) {
            return;
        }
        int step = 35;
        steerDir = -1;
        int path;
        // A found path steers within the current segment at the largest step of 60.
        if ((path = findPath()) != -1) {
            steerDir = path;
            targetSegment = this.segment;
            step = 60;
        } else if (followTarget != null) {
            // Following continues while this racer is not past the target's segment and, within
            // the same segment, no more than 100 ahead of its offset.
            if (this.segment <= followTarget.segment && (this.segment != followTarget.segment || offset <= followTarget.offset + 100)) {
                steerDir = 3;
                targetSegment = -1;
            } else {
                followTarget = null;
            }
        }
        int lane = pickLane();
        int sameFacing = 1;
        if (followTarget == null || followTarget.facing != facing) {
            sameFacing = 0;
        }
        // While heading for a segment further ahead, steerDir falls back to 3 (follow) when
        // pickLane gives -1.
        if (this.segment < targetSegment && lane == -1) {
            steerDir = pickLane();
            if (targetSegment == this.segment + 1) {
                step = 45;
            }
            if (steerDir == -1) {
                steerDir = 3;
            }
        } else if (this.segment > targetSegment || this.segment == 0 || sameFacing == 0) {
            int nextLane = pickLane();
            int farLane = pickLane();
            if (lane != -1) {
                steerDir = lane;
                targetSegment = this.segment;
                step = 60;
            } else if (nextLane != -1) {
                steerDir = nextLane;
                targetSegment = this.segment + 1;
                step = 45;
            } else if (farLane != -1) {
                steerDir = farLane;
                targetSegment = this.segment + 2;
                step = 35;
            } else {
                steerDir = -1;
            }
        }
        // Directions 0 and 1 are relative to the player's facing; a racer facing the other way
        // moves the opposite way.
        if (steerDir == 0) {
            if (facing == Game.player.facing) {
                this.lateral -= step;
            } else {
                this.lateral += step;
            }
            // Lateral is kept inside the half-width, less the border when flagged and a tenth of
            // borderWidth. For example, halfTrackWidth 1000, borderWidth 200 and a left border
            // give -780.
            int leftBorder = Game.segmentFlags[this.segment] & 1;
            if (this.lateral < -Game.halfTrackWidth + leftBorder * Game.borderWidth + Game.borderWidth / 10) {
                this.lateral = -Game.halfTrackWidth + leftBorder * Game.borderWidth + Game.borderWidth / 10;
            } else {
                int rightBorder = Game.segmentFlags[this.segment] >> 1 & 1;
                if (this.lateral > Game.halfTrackWidth - rightBorder * Game.borderWidth - Game.borderWidth / 10) {
                    this.lateral = Game.halfTrackWidth - rightBorder * Game.borderWidth - Game.borderWidth / 10;
                }
            }
            // Each sideways step costs 11377 speed.
            speed -= 11377;
        } else if (steerDir == 1) {
            if (facing == Game.player.facing) {
                this.lateral += step;
            } else {
                this.lateral -= step;
            }
            int leftBorder = Game.segmentFlags[this.segment] & 1;
            if (this.lateral < -Game.halfTrackWidth + leftBorder * Game.borderWidth + Game.borderWidth / 10) {
                this.lateral = -Game.halfTrackWidth + leftBorder * Game.borderWidth + Game.borderWidth / 10;
            } else {
                int rightBorder = Game.segmentFlags[this.segment] >> 1 & 1;
                if (this.lateral > Game.halfTrackWidth - rightBorder * Game.borderWidth - Game.borderWidth / 10) {
                    this.lateral = Game.halfTrackWidth - rightBorder * Game.borderWidth - Game.borderWidth / 10;
                }
            }
            speed -= 11377;
        }
        // When there is no steering, the target segment is cleared.
        if (steerDir == -1) {
            targetSegment = -1;
        }
    }
}
