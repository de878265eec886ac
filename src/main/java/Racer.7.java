final class Racer {
    int typeIndex;
    boolean airborne2;
    SpriteSheet sprite;
    short[][] bonePoints = new short[12][];
    int mode2;
    boolean active;
    private int animTick;
    int phase;
    private boolean paused;
    int[] cachedBounds;
    int altFrame;
    int ammo;
    int baseSpeed2;
    int[] cachedOffsets;
    int breakpointIndex;
    int frameIndex;
    int displayHp;
    int state;
    int speed;
    int strength;
    int count;
    int armor;
    int phase2;
    int targetSpeed;
    private int cooldown2;
    private int heightLimit;
    int heading;
    private int accumY;
    int attackDelay;
    int braking;
    private boolean hasFinished;
    private long elapsedTime;
    int frameIndex2;
    private int animStart;
    int lateralOffset;
    int anchorX;
    private int bounceSpeed;
    int posY;
    int anchorY;
    int airborne;
    int column;
    private int lastLane;
    private int cooldown;
    private int accelMul;
    private int cooldown3;
    int contact;
    boolean isLeader;
    int burnLevel;
    boolean attacking;
    boolean finished;
    private Racer target = null;
    private int lastMode;
    private int blockTimer;
    int direction;
    private static int bgOffsetX;
    private static int bgOffsetY;
    private static int bobOffset;
    private static int countdown;
    static int raceStep;
    int bonusLaps;
    int rank;
    private int dragY;
    static SpriteSheet hitSprite = null;
    static SpriteSheet highlightSprite = null;
    // Four values per racer slot
    private static int[] levelPercents = {0, 100, 88, 93, 0, 100, 88, 93, 0, 100, 75, 93, 0, 100, 75, 93, 0, 100, 60, 95, 0, 100,
            60, 95, 0, 100, 50, 95};
    private static int[] elapsed = new int[5];
    private static int[] duration = new int[5];
    private static int[] laneOffsets = new int[5];
    private static int[] flags = new int[5];
    private static int comboCount = 0;
    private static int nextSlot = 0;

    static void addHarrow() {
        addHarrow(false);
    }

    static void addHarrow(boolean random) {
        Racer harrow = GameEngine.harrowRacer;
        if (harrow.active && !harrow.attacking) {
            return;
        }
        int offset = pickStartSlot();
        // The position is overwritten before the lane check, so the early return below leaves it
        // moved but not activated.
        harrow.placeRelative(GameEngine.player, offset);
        // Bit 0 of trackFlags blocks the leftmost lane and bit 1 the rightmost. When every lane is
        // blocked, no spawn happens.
        int leftBlocked = GameEngine.trackFlags[harrow.frameIndex2] & 1;
        int rightBlocked = GameEngine.trackFlags[harrow.frameIndex2] >> 1 & 1;
        if (leftBlocked + rightBlocked >= GameEngine.laneCount) {
            return;
        }
        if (random) {
            // The range is inset one lane width from each edge, plus one more for each blocked
            // side lane.
            harrow.lateralOffset = GameEngine.randomBetween(
                    -GameEngine.trackCenterY + leftBlocked * GameEngine.laneWidth + GameEngine.laneWidth,
                    GameEngine.trackCenterY - rightBlocked * GameEngine.laneWidth - GameEngine.laneWidth);
        } else {
            new StringBuffer().append("AddHarrow _segYOn=").append(harrow.posY).append(" _segOn=").append(harrow.frameIndex2)
                    .append(" _lapOn=").append(harrow.column);
            int lane;
            // Takes the outermost free lane on a randomly chosen side.
            if (GameEngine.randomInRange(0, 2) == 0) {
                lane = leftBlocked;
            } else {
                lane = GameEngine.laneCount - rightBlocked - 1;
            }
            harrow.lateralOffset = GameEngine.laneStartX + GameEngine.laneWidth * lane;
        }
        // The anchors record the spawn point. phase 0 waits for contact.
        harrow.active = true;
        harrow.attacking = false;
        harrow.anchorX = harrow.lateralOffset;
        harrow.anchorY = harrow.posY;
        harrow.animStart = harrow.frameIndex2;
        harrow.lastLane = harrow.column;
        harrow.phase = 0;
    }

    final void update2(int delta) {
        if (!active) {
            return;
        }
        if (phase == 0) {
            // Contact with the player: a player in state 5 or higher knocks it aside (phase 2).
            // Otherwise the player takes the effect and it stops acting here (phase 1).
            if (resolveCollision(GameEngine.player, false)) {
                if (GameEngine.player.state >= 5) {
                    phase = 2;
                    cooldown = 100;
                    burnLevel = Limits.burnDuration;
                } else {
                    GameEngine.flushEvents();
                    GameEngine.player.applyEffect(this, 16, GameEngine.player.speed);
                    phase = 1;
                }
            } else {
                // Once it is behind the player it retires without contact.
                if (distanceTo(GameEngine.player) < 0) {
                    active = false;
                }
            }
            // Other racers are hit in the same tick even if phase changed just above.
            for (int i = 0; i < GameEngine.racers.length; i++) {
                if (GameEngine.racers[i] != null && GameEngine.player != GameEngine.racers[i]
                        && resolveCollision(GameEngine.racers[i], false)) {
                    GameEngine.racers[i].applyEffect(this, 16, GameEngine.racers[i].speed);
                }
            }
        } else if (phase == 2) {
            if (burnLevel > 0) {
                burnLevel -= delta;
            }
            // Rides along with the player at cooldown distance. cooldown falls by delta * 200 /
            // 4096, so with delta 4096 it drops 200 per tick and passes -1000 on the sixth tick
            // from 100, which deactivates it.
            copyPosition(GameEngine.player, cooldown);
            // Slide towards the edge of the road on the side it is already on
            if (lateralOffset > 0) {
                int step = Math.min(Math.max(delta, 0), GameEngine.maxStep);
                int blocked = GameEngine.trackFlags[frameIndex2] >> 1 & 1;
                // Moves a step/4096 share of the gap toward a point 200 beyond the free road edge,
                // with step capped at maxStep. With step 1024, each tick covers a quarter of what
                // remains.
                lateralOffset = lateralOffset + (step * (GameEngine.trackCenterY - blocked * GameEngine.laneWidth + 200 - lateralOffset) >> 12);
            } else {
                int step = Math.min(Math.max(delta, 0), GameEngine.maxStep);
                int blocked = GameEngine.trackFlags[frameIndex2] & 1;
                lateralOffset = lateralOffset + (step * (-GameEngine.trackCenterY + blocked * GameEngine.laneWidth - 200 - lateralOffset) >> 12);
            }
            cooldown -= delta * 200 >> 12;
            if (cooldown < -1000) {
                active = false;
            }
        }
    }

    /**
     * Returns a segment count ahead of the player. In mode 2 it is the matching modeTable index
     * plus 45, so index 2 gives 47, and 70 if no entry matches. In mode 7 it is 11 plus a random
     * amount.
     */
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
            startX = 11 + GameEngine.randomBetween(0, 6);
        }
        return startX;
    }

    /**
     * Statics shared by all racers are reset only by the mode2 0 racer.
     */
    final void initialize(int lap, int segment, int segY, int lateral, int advance) {
        if (mode2 == 0) {
            direction = 0;
            bgOffsetX = 2;
            bobOffset = 0;
            countdown = Limits.countdownStart;
            raceStep = 0;
        }
        heading = 0;
        accumY = 0;
        // lateralOffset must be set before move, because the curve scaling reads it.
        lateralOffset = lateral;
        anchorX = lateralOffset;
        bounceSpeed = 0;
        column = lap;
        frameIndex2 = segment;
        posY = segY;
        // Advances before lastLane and the anchors are taken, so they record the advanced spot.
        move(advance);
        lastLane = column;
        anchorY = posY;
        animStart = frameIndex2;
        airborne = 0;
        accelMul = 0;
        cooldown = 0;
        speed = 0;
        cooldown2 = 0;
        heightLimit = 0;
        state = 2;
        targetSpeed = baseSpeed2;
        breakpointIndex = 1;
        isLeader = false;
        attacking = false;
        finished = false;
        burnLevel = 0;
        bonusLaps = 0;
        attackDelay = 0;
        braking = 0;
        hasFinished = false;
        bgOffsetY = Limits.bgOffsetDefault;
        phase = -1;
        contact = 0;
        cooldown3 = contact;
        if (mode2 == 3 && mode2 == 2) {
            active = false;
        } else {
            active = true;
        }
        paused = false;
        animTick = 10;
        if (GameEngine.gameMode == 2 && mode2 == 1) {
            // Doubles the tick budget from 10 to 20 for mode2 1 racers in game mode 2.
            animTick <<= 1;
        }
        bgOffsetX = 4;
        // This final assignment overrides the earlier bgOffsetY and depends on the start segment's
        // bump flag.
        bgOffsetY = GameEngine.bumpTiles[frameIndex2] ? Limits.bgOffsetAlt : Limits.bgOffsetDefault;
        lastMode = 0;
    }

    private void drainStamina() {
        if (mode2 == 1 || mode2 == 3) {
            int drain = GameEngine.rollDrain(2, 6);
            // States 3 to 7 roll with a larger first argument. animTick never goes below 0.
            if (GameEngine.player.state == 3) {
                drain = GameEngine.rollDrain(3, 6);
            } else if (GameEngine.player.state == 4) {
                drain = GameEngine.rollDrain(4, 6);
            } else if (GameEngine.player.state == 5) {
                drain = GameEngine.rollDrain(5, 6);
            } else if (GameEngine.player.state == 6) {
                drain = GameEngine.rollDrain(6, 6);
            } else if (GameEngine.player.state == 7) {
                drain = GameEngine.rollDrain(7, 6);
            }
            animTick -= drain;
            if (animTick < 0) {
                animTick = 0;
            }
        }
    }

    public final void loadCurve(SpriteSheet sheet, int i) {
        // There are 31 cells, each with a dx and dy pair. -999 marks a cell that has no point, and
        // cell indexes of 31 or more are dropped. i must be below 12.
        this.bonePoints[i] = new short[62];
        for (int t = 0; t < this.bonePoints[i].length; t++) {
            this.bonePoints[i][t] = -999;
        }
        for (int t = 0; t < sheet.getCellFrameWidth(i); t++) {
            int cell;
            if ((cell = sheet.getCellIndex(i, t)) < 31) {
                this.bonePoints[i][cell << 1] = (short) sheet.getCellDx(i, t);
                this.bonePoints[i][(cell << 1) + 1] = (short) sheet.getCellDy(i, t);
            }
        }
    }

    final void linkSprite() {
        if (GameEngine.spriteSheets[GameEngine.spriteIndexTable[typeIndex][4]] == null) {
            GameEngine.spriteSheets[GameEngine.spriteIndexTable[typeIndex][4]] = GameEngine.loadSpriteSheet(GameEngine.spriteIndexTable[typeIndex][4], 0, false, false);
        }
        sprite = GameEngine.spriteSheets[GameEngine.spriteIndexTable[typeIndex][4]];
    }

    /**
     * The player's sheet loses its tile data only when neither special mode (sheet 8), another
     * racer, nor sheet 15 uses the same sheet.
     */
    static void refreshSprites() {
        int ladyIndex = GameEngine.spriteIndexTable[GameEngine.player.typeIndex][4];
        int sharedWithSpecial = 0;
        if (GameEngine.specialMode) {
            if (ladyIndex == 8) {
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
            if ((sheetIndex = GameEngine.spriteIndexTable[GameEngine.racers[r].typeIndex][4]) != ladyIndex) {
                GameEngine.spriteSheets[sheetIndex].enableCache(true);
                if (GameEngine.racers[r].airborne2) {
                    GameEngine.spriteSheets[sheetIndex].packCellPixels(4, 4);
                } else {
                    GameEngine.spriteSheets[sheetIndex].packCellPixels(4, 4);
                }
            } else {
                sharedWithRacer = 1;
            }
        }

        int sharedWithEffects = 0;
        // This is compared before sheet 15 is loaded, so a sheet 15 that is still unloaded never
        // counts as shared.
        if (GameEngine.spriteSheets[15] == GameEngine.spriteSheets[ladyIndex]) {
            sharedWithEffects = 1;
        }

        if (GameEngine.spriteSheets[15] == null) {
            GameEngine.spriteSheets[15] = GameEngine.loadSpriteSheet(15, 0, false, false);
        }

        GameEngine.spriteSheets[15].enableCache(true);
        GameEngine.spriteSheets[15].buildPixelBank(0, -1);
        GameEngine.spriteSheets[ladyIndex].enableBank(true);
        if (GameEngine.player.airborne2) {
            GameEngine.spriteSheets[ladyIndex].setPaletteBank(GameEngine.player.frameIndex);
            GameEngine.spriteSheets[ladyIndex].resetVisited();
            GameEngine.spriteSheets[ladyIndex].drawRange(0, 3);
            GameEngine.spriteSheets[ladyIndex].drawRange(5, 10);
            GameEngine.spriteSheets[ladyIndex].fillMissingBanks(GameEngine.player.frameIndex);
            // visited is cleared only after fillMissingBanks has used it.
            GameEngine.spriteSheets[ladyIndex].visited = null;
            GameEngine.spriteSheets[ladyIndex].createBankImages(GameEngine.player.frameIndex, 4, 4, false);
            GameEngine.spriteSheets[ladyIndex].createBankImages(GameEngine.player.frameIndex, 11, 11, false);
        } else {
            GameEngine.spriteSheets[ladyIndex].setPaletteBank(GameEngine.player.frameIndex);
            GameEngine.spriteSheets[ladyIndex].resetVisited();
            GameEngine.spriteSheets[ladyIndex].drawRange(0, 3);
            GameEngine.spriteSheets[ladyIndex].drawRange(5, 10);
            GameEngine.spriteSheets[ladyIndex].fillMissingBanks(GameEngine.player.frameIndex);
            GameEngine.spriteSheets[ladyIndex].visited = null;
            GameEngine.spriteSheets[ladyIndex].createBankImages(GameEngine.player.frameIndex, 4, 4, false);
        }

        // Column 6's sheet is reloaded on every call.
        GameEngine.spriteSheets[GameEngine.spriteIndexTable[GameEngine.player.typeIndex][6]] = GameEngine.loadSpriteSheet(GameEngine.spriteIndexTable[GameEngine.player.typeIndex][6], 1, true, true);
        // Tile data can go only if no other user shares this sheet
        if (sharedWithSpecial == 0 && sharedWithRacer == 0 && sharedWithEffects == 0) {
            GameEngine.spriteSheets[ladyIndex].releaseTileData(true);
        }
    }

    /**
     * Each entry is nulled after unloading, so linkSprite reloads it later. If columns 4 and 6
     * name the same sheet, it is unloaded once.
     */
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

    /**
     * index << 2 must stay below 28, so slots run from 0 to 6.
     */
    public final void spawnRacer(int index) {
        GameEngine.racers[index].mode2 = 1;
        GameEngine.applyMoveSet(true, GameEngine.spriteIndexTable[GameEngine.racers[index].typeIndex][7], GameEngine.racers[index]);
        GameEngine.racers[index].active = true;
        GameEngine.racers[index].phase = 0;
        GameEngine.racers[index].brakeFactor = levelPercents[(index << 2) + 1];
        GameEngine.racers[index].dragY = levelPercents[index << 2];

        int rand = 0;
        if (GameEngine.randomInRange(0, 100) < dragY) {
            rand = GameEngine.randomInRange(-10, 11);
        }

        // Base distance plus jitter, held to 0..100. For slot 2, base 75 with jitter -10 gives 65.
        GameEngine.racers[index].dragDistance = levelPercents[(index << 2) + 2] + rand;
        GameEngine.racers[index].dragDistance = GameEngine.racers[index].dragDistance < 0 ? 0 : GameEngine.racers[index].dragDistance;
        GameEngine.racers[index].dragDistance = GameEngine.racers[index].dragDistance > 100 ? 100 : GameEngine.racers[index].dragDistance;
        GameEngine.racers[index].dragStartTick = levelPercents[(index << 2) + 3];
    }

    /**
     * multBy100 is a percent change: 25 turns 80 into 100, and -100 zeroes each weight. Integer
     * division truncates.
     */
    public final void scaleWeights(int multBy100) {
        this.strength = (multBy100 + 100) * this.strength / 100;
        this.count = (multBy100 + 100) * this.count / 100;
        this.armor = (multBy100 + 100) * this.armor / 100;
        this.phase2 = (multBy100 + 100) * this.phase2 / 100;
    }

    /**
     * Wraps at most one lap, so |offset| must be below trackLength.
     */
    private void placeRelative(Racer other, int offset) {
        column = other.column;
        frameIndex2 = other.frameIndex2 + offset;
        if (frameIndex2 < 0) {
            column--;
            frameIndex2 += GameEngine.trackLength;
            return;
        }
        if (frameIndex2 >= GameEngine.trackLength) {
            column++;
            frameIndex2 -= GameEngine.trackLength;
        }
    }

    private void copyPosition(Racer one, int dist) {
        frameIndex2 = one.frameIndex2;
        posY = one.posY;
        move(dist);
    }

    final void move(int dist) {
        // On a curve the distance is scaled by the ratio of the curve radius to the lane's radius
        if (GameEngine.segmentCurve[this.frameIndex2] != 0 && mode2 != 2) {
            // Curve scaling: radius is (spriteScaleFactor << 10) / |curve|, rounded by the +2048
            // >> 12. The lane's radius grows or shrinks by lateralOffset depending on the curve's
            // sign, and dist is scaled by radius / laneRadius in Q12. For example, radius 1000,
            // laneRadius 1250 and dist 500 give a step of 400. A zero laneRadius leaves dist
            // unscaled.
            int radius = ((SpriteConstants.spriteScaleFactor << 10) << 12) / Math.abs(GameEngine.segmentCurve[this.frameIndex2]) + 2048 >> 12;
            int laneRadius = radius + (GameEngine.segmentCurve[this.frameIndex2] > 0 ? lateralOffset : -lateralOffset);
            int step = dist;
            if (laneRadius != 0) {
                int scaled = radius * (((SpriteConstants.spriteScaleFactor * dist) << 12) / laneRadius) / SpriteConstants.spriteScaleFactor;
                step = scaled + 2048 >> 12;
            }
            dist = step;
        }

        if (mode2 == 0 && contact != 2 && blockTimer <= 0) {
            // Heading change is curve * dist / 1024 * 2252 / 4096, rounded. A move that crosses
            // segments is split so each segment's curve counts only for the distance travelled
            // inside it.
            int dw = (GameEngine.segmentCurve[this.frameIndex2] * dist / 1024 * 2252) + 2048 >> 12;
            if (GameEngine.frozen || braking != 0 || state == 1) {
                dw = 0;
            }
            if (posY + dist < 1024) {
                if (braking == 0) {
                    heading += dw;
                    accumY += dw;
                    GameEngine.trackOffset += dw;
                }
            } else {
                int firstPart = 1024 - posY;
                int firstDw = (GameEngine.segmentCurve[this.frameIndex2] * firstPart / 1024 * 2252) + 2048 >> 12;
                if (braking == 0) {
                    heading += firstDw;
                    accumY += firstDw;
                    GameEngine.trackOffset += firstDw;
                }
                int remain = dist - firstPart;
                int seg = this.frameIndex2;
                // Whole segments use their full curve. A remainder of exactly 1024 is left for the
                // partial step below, which then uses a full curve as well.
                for (; remain > 1024; remain -= 1024) {
                    seg++;
                    if (seg == GameEngine.trackLength) {
                        seg = 0;
                    }
                    int segDw = (GameEngine.segmentCurve[seg] * 2252) + 2048 >> 12;
                    if (braking == 0) {
                        heading += segDw;
                        accumY += segDw;
                        GameEngine.trackOffset += segDw;
                    }
                }
                if (remain > 0) {
                    seg++;
                    if (seg == GameEngine.trackLength) {
                        seg = 0;
                    }
                    int segDw = (GameEngine.segmentCurve[seg] * remain / 1024 * 2252) + 2048 >> 12;
                    if (braking == 0) {
                        heading += segDw;
                        accumY += segDw;
                        GameEngine.trackOffset += segDw;
                    }
                }
            }
            int offsetLimit = SpriteConstants.waveBaseY;
            int min = (120 << 12) * 10 / 36;
            int max = (300 << 12) * 10 / 36;
            int headingLimit;
            if (speed > max) {
                headingLimit = SpriteConstants.bubbleRadius;
            } else {
                // The limit falls linearly from bubbleBaseY at min speed to bubbleBaseY -
                // bubbleSpanY at max. Speeds below min are not clamped, so the limit rises above
                // bubbleBaseY there. min is 136533 and max is 341333.
                headingLimit = SpriteConstants.bubbleBaseY - SpriteConstants.bubbleSpanY * (speed - min) / (max - min);
            }
            // heading is always clamped, but accumY and trackOffset are clamped only while not
            // braking.
            if (heading > headingLimit) {
                heading = headingLimit;
            } else if (heading < -headingLimit) {
                heading = -headingLimit;
            }
            if (braking == 0) {
                if (accumY > headingLimit) {
                    accumY = headingLimit;
                } else if (accumY < -headingLimit) {
                    accumY = -headingLimit;
                }
            }
            // The camera follows after heading is clamped. The player skips it while attacking.
            if (this != GameEngine.player || !attacking) {
                updateCamera();
            }
            if (braking == 0) {
                if (GameEngine.trackOffset > offsetLimit) {
                    GameEngine.trackOffset = offsetLimit;
                } else if (GameEngine.trackOffset < -offsetLimit) {
                    GameEngine.trackOffset = -offsetLimit;
                }
            }
        }

        // posY is kept in 0..1023 within a segment. The loops below carry whole segments into
        // frameIndex2, and a track wrap changes the lap in column.
        this.posY += dist;

        while (this.posY >= 1024) {
            if (mode2 == 0) {
                // The totals are updated before the index changes, so they use the segment being
                // left.
                GameEngine.totalCurve += GameEngine.segmentCurve[this.frameIndex2];
                GameEngine.totalOffset += GameEngine.segmentOffset[this.frameIndex2];
            }
            this.posY -= 1024;
            this.frameIndex2++;
            if (this.frameIndex2 >= GameEngine.trackLength) {
                this.column++;
                this.frameIndex2 = 0;
            }
        }

        while (this.posY < 0) {
            if (mode2 == 0) {
                GameEngine.totalCurve -= GameEngine.segmentCurve[this.frameIndex2];
                GameEngine.totalOffset -= GameEngine.segmentOffset[this.frameIndex2];
            }
            this.posY += 1024;
            this.frameIndex2--;
            if (this.frameIndex2 < 0) {
                this.frameIndex2 = GameEngine.trackLength - 1;
                this.column--;
            }
        }
    }

    /**
     * Only ranks 1 to racers.length - 1 are searched. Every racers entry must be non-null.
     */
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

    /**
     * Rank 0 or below gives -1, and rank 1 gives 0.
     */
    private int precedingRank() {
        if (this.rank <= 0) {
            return -1;
        }
        return this.rank - 1;
    }

    /**
     * Only elapsed is cleared. duration, laneOffsets and flags keep old values until a slot is
     * refilled.
     */
    static void resetCooldowns() {
        for (int i = 0; i < 5; i++) {
            elapsed[i] = 0;
        }
        comboCount = 0;
        nextSlot = 0;
    }

    /**
     * elapsed can fall below zero by up to one delta. While disabled, the refill timer is frozen.
     */
    static void tickSlots(int delta, int life, int spread, boolean enabled) {
        for (int i = 0; i < 5; i++) {
            if (elapsed[i] > 0) {
                elapsed[i] -= delta;
            }
        }
        if (enabled) {
            if (comboCount > 0) {
                comboCount -= delta;
            }
            // Fill the next slot of the five-entry ring
            if (comboCount <= 0) {
                elapsed[nextSlot] = life;
                duration[nextSlot] = life;
                comboCount = Limits.comboLimit;
                // After five refills, the oldest slot is overwritten.
                laneOffsets[nextSlot] = GameEngine.randomInRange(-spread, spread + 1);
                flags[nextSlot] = 0;
                nextSlot = (nextSlot + 1) % 5;
            }
        }
    }
}
