/**
 * Holds one racer's driving, animation and effect state, plus static race-wide timer, score and
 * intro/finish fields shared by every racer.
 */
final class Racer {
    int typeIndex;
    boolean airborne2;
    SpriteSheet sprite;
    short[][] attachPoints = new short[12][];
    int mode2;
    boolean enabled;
    private int lapTimer;
    int lap;
    private boolean finished;
    int position;
    int[] cachedBounds;
    int posX;
    int posY;
    int posZ;
    int[] pathX;
    int[] pathY;
    int pathIndex;
    int nextPathIndex;
    int segment;
    int state;
    int speed;
    int maxSpeed;
    int acceleration;
    int deceleration;
    int steering;
    int turnRate;
    int targetSpeed;
    private int lateralSpeed;
    private int lateralTarget;
    int heading;
    private int trackAngle;
    private int turnAngle;
    int laneOffset;
    int braking;
    private boolean steeringLeft;
    private boolean steeringRight;
    private long lastUpdateTime;
    int frameIndex2;
    private int frameTimer;
    int screenX;
    int screenY;
    private int screenDepth;
    int drawX;
    int drawY;
    int crashState;
    private int crashTimer;
    int bounceSpeed;
    private int bounceTimer;
    int anchorX;
    int anchorY;
    private int trailTimer;
    private int trailScale;
    private int opacity;
    private int fadeTimer;
    private int fadeTarget;
    private boolean fading;
    private int hitCooldown;
    int hitCount;
    int score;
    boolean hasItem;
    int itemType;
    boolean attacking;
    private boolean facingLeft;
    boolean stunned;
    int stunTimer;
    private int targetTimer = 0;
    private Racer target = null;
    private int targetIndex = -1;
    int baseSpeed;
    int boostMultiplier;
    private int animPosition;
    private int animIndex;
    int attackCount;
    boolean attacking2;
    private int attackTimer;
    private int attackX;
    private int attackY;
    static int hornTimer;
    int animState;
    private int attackAnim;
    int nextAnimState;
    private static int gameTime;
    private static int cameraX;
    private static int bgOffsetY;
    private static int bgOffsetX;
    private static int bgScroll;
    static int gold;
    static int bonusTotal;
    static int raceCount;
    static int rivalCount;
    private static int rivalTimer;
    static int hitScore;
    private static int markerIndex;
    static int baseRate;
    private static int markerY;
    private static boolean paused2;
    private static int timerPriority;
    static int boostRate;
    int displayHp;
    int maxHp;
    private int hpTimer;
    private int shakeX;
    private int shakeY;
    private int shakeTimer;
    public static int bestTime;
    public static int bestLap = 0;
    static SpriteSheet hubSprite = null;
    static SpriteSheet cursorSprite = null;
    static SpriteSheet highlightSprite = null;
    static SpriteSheet hitSprite = null;
    static boolean soundEnabled;
    private static int[][] frameTable = {{4, 128}, {256, 514}, {2, 256}, {128, 516}, {4, 2}, {256, 514}, {2, 4}, {128, 516}};
    int rootIndex;
    int lastFlags;
    private static int[] levelPercents = {0, 100, 88, 93, 0, 100, 88, 93, 0, 100, 75, 93, 0, 100, 75, 93, 0, 100, 60, 95, 0, 100, 60, 95, 0, 100, 50, 95};
    private static int[][] colorPairs = {{10649185, 12226669}, {3685657, 5330215}, {5263440, 4210752}};
    private static int introTimer;
    private static int introStep;
    private static int countdown;
    private static int countdownTimer;
    private static int finishTimer;
    private static int finishStep;
    static int resultX;
    static int resultY;
    private int[] headPoint = new int[2];
    private int[] prevY = new int[2];
    private int[] originPoint = new int[2];
    private int[] stepY = new int[2];
    private int[] hitPoint = new int[2];
    private int mode = -1;
    private static int[] elapsed = new int[5];
    private static int[] duration = new int[5];
    private static int[] laneOffsets = new int[5];
    private static int[] flags = new int[5];
    private static int cursorX = 0;
    private static int bossTimer = 0;
    private static int leftInput = 0;
    private static int rightInput = 0;
    private static int fireInput = 0;

    private static void startTimer(final int markerValue, final int timeValue, final boolean unused, final int priority) {
        // A new timer replaces a running one only when its priority number is strictly smaller.
        // Equal priority does not preempt. With no timer running (markerIndex -1), any request
        // starts one.
        if (markerIndex == -1 || timerPriority > priority) {
            markerIndex = markerValue;
            baseRate = 0;
            markerY = timeValue;
            paused2 = false;
            timerPriority = priority;
            cursorSprite = GameEngine.spriteSheets[1];
        }
    }

    static void tickTimer(final int delta) {
        // Expiry needs baseRate strictly above markerY, so reaching it exactly keeps the timer
        // alive one more tick.
        if (markerIndex >= 0 && (baseRate += delta) > markerY) {
            if (paused2) {
                // A timer with paused2 set repeats instead of resetting, and the overshoot carries
                // over. For example, markerY 100, baseRate 95 and delta 10 leave 5.
                baseRate -= markerY;
                return;
            }
            resetTimer();
        }
    }

    static void resetTimer() {
        // markerIndex -1 marks "no timer", which both tickTimer and startTimer test.
        markerIndex = -1;
        baseRate = 0;
        timerPriority = 100;
    }

    private void setKind(final int kind) {
        this.state = kind;
        int timeValue = 0;
        int rateValue = 0;
        if (this.state == 3) {
            GameEngine.playSound(25, false, false);
            GameEngine.stageTime = 30;
            GameEngine.shakeScreen(3000, 0, 1, 2);
            timeValue = GameEngine.readStat(3, 7);
            rateValue = GameEngine.readStat(3, 5);
            if (this.airborne2) {
                this.attackCount = GameEngine.readStat(3, 8);
                // Converts the stat from thousandths to 12-bit fixed point, so 500 becomes 2048.
                // The same conversion is repeated for each kind.
                this.attackCount = (this.attackCount << 12) / 1000;
                this.attacking2 = true;
            }
        }
        else if (this.state == 4) {
            GameEngine.playSound(25, false, false);
            GameEngine.stageTime = 50;
            GameEngine.shakeScreen(3000, 0, 1, 3);
            timeValue = GameEngine.readStat(4, 7);
            rateValue = GameEngine.readStat(4, 5);
            if (this.airborne2) {
                this.attackCount = GameEngine.readStat(4, 8);
                this.attackCount = (this.attackCount << 12) / 1000;
                this.attacking2 = true;
            }
        }
        else if (this.state == 5) {
            GameEngine.playSound(25, false, false);
            GameEngine.stageTime = 70;
            GameEngine.shakeScreen(3000, 0, 1, 3);
            timeValue = GameEngine.readStat(5, 7);
            rateValue = GameEngine.readStat(5, 5);
            if (this.airborne2) {
                this.attackCount = GameEngine.readStat(5, 8);
                this.attackCount = (this.attackCount << 12) / 1000;
                this.attacking2 = true;
            }
        }
        else if (this.state == 6) {
            GameEngine.playSound(27, false, false);
            GameEngine.stageTime = 120;
            GameEngine.shakeScreen(3000, 0, 1, 3);
            timeValue = GameEngine.readStat(6, 7);
            rateValue = GameEngine.timeBase >> 12;
            if (this.airborne2) {
                this.attackCount = GameEngine.readStat(6, 8);
                this.attackCount = (this.attackCount << 12) / 1000;
                this.attacking2 = true;
            }
        }
        else if (this.state == 7) {
            GameEngine.playSound(25, false, false);
            GameEngine.stageTime = 120;
            GameEngine.shakeScreen(3000, 0, 1, 3);
            timeValue = GameEngine.readStat(7, 7);
            rateValue = GameEngine.readStat(7, 5);
            if (this.airborne2) {
                this.attackCount = GameEngine.readStat(7, 8);
                this.attackCount = (this.attackCount << 12) / 1000;
                this.attacking2 = true;
            }
        }
        // Kind 7 skips the speedScale percentage. Every other kind has its time, and attack count
        // if airborne2, scaled by it: timeValue 200 at speedScale 150 becomes 300.
        if (this.state != 7) {
            timeValue = timeValue * GameEngine.speedScale / 100;
            if (this.airborne2) {
                this.attackCount *= GameEngine.speedScale;
                this.attackCount /= 100;
            }
        }
        // Both results are 12-bit fixed point, where 4096 means 1.0. For example, rateValue 3 and
        // timeValue 6 give 3*4096/6 = 2048, and timeValue 250 gives baseSpeed 250*4096/1000 =
        // 1024. A kind outside 3..7, or a stat of zero, leaves timeValue at 0, and this division
        // then throws ArithmeticException.
        this.boostMultiplier = (rateValue << 12) / timeValue;
        this.baseSpeed = (timeValue << 12) / 1000;
        this.animPosition = 0;
        this.animIndex = this.state - 3;
        // Clamps the palette bank into 0..paletteBankCount-1 of sheet 3, so kind 3 maps to bank 0
        // and higher kinds never index past the last bank.
        this.animIndex = ((this.animIndex < 0) ? 0 : ((this.animIndex > GameEngine.spriteSheets[3].paletteBankCount - 1) ? (GameEngine.spriteSheets[3].paletteBankCount - 1) : this.animIndex));
    }

    public final void updateFlags() {
        // Both masks are rebuilt from zero on every call. Their bits are the same values writeZone
        // tests in its flags argument, such as 0x10000, 0x2000, 0x20 and 0x40000.
        this.rootIndex = 0;
        this.lastFlags = 0;
        if (this.mode2 == 1) {
            this.rootIndex |= 262144;
            if (this.state >= 3) {
                // Plain assignment, not OR. For state 3 and above, only bit 0x20 remains before
                // the horn check, and the 0x40000 bit set just above is dropped.
                this.rootIndex = 32;
            }
            if (GameEngine.hornActive && GameEngine.laneOccupancy(GameEngine.currentLane) == 0) {
                this.rootIndex |= 65536;
            }
        }
        else if (this.mode2 == 0) {
            this.rootIndex |= 262144;
            if (this.crashState == 0 && Racer.rivalCount > 0 && !this.attacking) {
                this.lastFlags |= 0x2;
            }
            this.lastFlags |= 2048;
            this.lastFlags |= 128;
            if (this.braking != 0) {
                this.rootIndex |= 0x1;
            }
            if (this.crashState == 0 && this.braking == 0 && !this.attacking && GameEngine.screenMode != 33) {
                this.rootIndex |= 0x10;
            }
            if (this.state == 0) {
                this.rootIndex |= 8192;
            }
            if (GameEngine.laneOccupancy(GameEngine.currentLane) == 0) {
                this.rootIndex |= 65536;
            }
            if (this.baseSpeed > 0) {
                this.rootIndex |= 0x20;
            }
            if (this.baseSpeed > 0 && this.crashState == 0) {
                this.rootIndex |= 16384;
                if (this.state == 6) {
                    this.rootIndex |= 32768;
                }
            }
            if (GameEngine.lapBonusActive && this.speed > 0 && this.crashState == 0 && this.mode2 == 0 && !this.attacking) {
                this.rootIndex |= 0x20000;
            }
            if (GameEngine.sceneId == 8) {
                this.rootIndex |= 64;
            }
            // This reduces to "attacking, or animState is 0, 1, 7 or 8". These are the only
            // animations that case 19 of writeZone maps to a slot.
            if ((!this.attacking && (this.animState == 1 || this.animState == 0 || this.animState == 7 || this.animState == 8)) || this.attacking) {
                final Racer racer = this;
                final int by = GameEngine.spriteIndexTable[racer.typeIndex][11];
                // A shape of -1 means this type has no overlay for slot 5. Bit 256 is then left
                // clear, and case 19 never builds a part index from -1.
                if (GameEngine.typeFrames[by][GameEngine.typeVariants[racer.typeIndex]][5] != -1) {
                    this.rootIndex |= 256;
                }
            }
        }
        // The condition short-circuits, so boostRate advances only for mode2 0, non-airborne
        // racers with a running counter. It is set to -1 once it reaches the frame count of sheet
        // 5 part 6, so writeZone never draws a frame index past the last one.
        if (this.mode2 == 0 && (boostRate >= 0 && !this.airborne2 && ++boostRate >= GameEngine.spriteSheets[5].getAnimFrameCount(6))) {
            boostRate = -1;
        }
    }

    private void writeZone(final int flags, final int baseX, final int baseY) {
        final SpriteSheet spriteRef = this.sprite;
        boolean mirrored = false;
        int anim;
        // Attack animations are drawn mirrored when the racer faces right. The attachment x
        // offsets are negated to match.
        if (this.attacking && this.attackAnim >= 0) {
            anim = this.attackAnim;
            if (!this.facingLeft) {
                mirrored = true;
            }
        }
        else {
            anim = this.animState;
        }
        // attachPoints has 12 entries, so an animation index of 12 or more, or one with no table,
        // draws no attachments at all.
        if (this.attachPoints != null && anim < this.attachPoints.length && this.attachPoints[anim] != null) {
            final short[] points = this.attachPoints[anim];
            final int boneFrame = spriteRef.getCellPartCount(anim);
            for (int boneIdx = 0; boneIdx < boneFrame; ++boneIdx) {
                int dx = 0;
                int dy = 0;
                final int cellIndex = spriteRef.getCellTile(anim, boneIdx);
                // cells below 31 have an attachment offset pair
                if (cellIndex < 31) {
                    // Offsets are stored as x,y pairs, so cell 14 reads points[28] and points[29].
                    // A table must therefore hold at least 2*(highest cell used + 1) shorts.
                    final int pointIdx = cellIndex << 1;
                    dx = this.manageSound(points[pointIdx]);
                    dy = this.manageSound(points[pointIdx + 1]);
                    if (mirrored) {
                        dx = -dx;
                    }
                }
                final int x = baseX + dx;
                final int y = baseY + dy;
                switch (cellIndex) {
                    case 0:
                    case 1: {
                        if (this.mode2 == 0 && boostRate >= 0 && !this.airborne2) {
                            GameEngine.spriteSheets[5].paintTransformed(GameEngine.screenGraphics, 6, boostRate, x, y, (this.braking == 1) ? 0 : 1, 0, 0);
                        }
                        if ((flags & 0x10000) != 0x0) {
                            if (this.mode2 == 1) {
                                GameEngine.spriteSheets[5].drawCellScaled(GameEngine.screenGraphics, GameEngine.spriteIndexTable[this.typeIndex][13], x, y, 0, this.opacity);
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
                            final int dring = this.animPosition / 58;
                            final int wrap = GameEngine.spriteSheets[3].getAnimFrameCount(0);
                            // The player plays sheet 3 part 0 once through. After animPosition/58
                            // passes its frame count, it falls back to the looping sheet 2 part.
                            // Other racers always use sheet 2, scaled by trailScale*100/4096
                            // rounded, so a trailScale of 2048 draws at 50.
                            if (this.mode2 == 0 && dring < wrap) {
                                GameEngine.spriteSheets[3].setPaletteBank(this.animIndex);
                                GameEngine.spriteSheets[3].paintTransformed(GameEngine.screenGraphics, 0, dring % wrap, x, y, 0, 0, 0);
                                break;
                            }
                            final int wrap2 = GameEngine.spriteSheets[2].getAnimFrameCount(0);
                            GameEngine.spriteSheets[2].setPaletteBank(this.animIndex);
                            if (this.mode2 == 0) {
                                GameEngine.spriteSheets[2].drawCell(GameEngine.screenGraphics, dring % wrap2, x, y, 0, 0, 0);
                                break;
                            }
                            GameEngine.spriteSheets[2].drawCellScaled(GameEngine.screenGraphics, dring % wrap2, x, y, 0, this.trailScale * 100 + 2048 >> 12);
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
                            GameEngine.spriteSheets[5].paintTransformed(GameEngine.screenGraphics, 5, GameEngine.frameCounter % frames, x, y, (cellIndex == 11) ? 1 : 0, 0, 0);
                        }
                        if ((flags & 0x10) != 0x0) {
                            this.drawEffects(x, y);
                        }
                        break;
                    }
                    case 12:
                    case 13: {
                        if ((flags & 0x2) != 0x0) {
                            final int slant = -this.heading;
                            final int vx = 50 * GameEngine.cosFixed(GameEngine.quarterAngleSteps - slant) / GameEngine.cosFixed(slant) + ((x - this.anchorX) >> 1);
                            GameEngine.screenGraphics.setColor(Racer.colorPairs[2][0]);
                            for (int i = -4; i < 4; ++i) {
                                GameEngine.screenGraphics.drawLine(x + i, y, x + i + vx, y + 70);
                            }
                            GameEngine.screenGraphics.setColor(Racer.colorPairs[2][1]);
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
                            final int vx = 50 * GameEngine.cosFixed(GameEngine.quarterAngleSteps - slant) / GameEngine.cosFixed(slant) + ((x - this.anchorX) >> 1);
                            for (int i = 0; i < 5; ++i) {
                                if (Racer.elapsed[i] > 0) {
                                    // fadeRatio runs from 4096 down toward 0 as elapsed grows. For
                                    // example, duration 20 with elapsed 5 gives (15<<12)/20 =
                                    // 3072. Only slots with elapsed above 0 are drawn.
                                    final int fadeRatio = ((Racer.duration[i] - Racer.elapsed[i]) << 12) / Racer.duration[i];
                                    final int growth = (Effects.particleEndScale - Effects.particleStartScale) * fadeRatio;
                                    final int relAngle = this.trackAngle - GameEngine.cameraAngle;
                                    final int perspective = GameEngine.viewDistance + Math.abs(GameEngine.cosFixed(GameEngine.quarterAngleSteps - relAngle)) * 3;
                                    // Each "+ 2048 >> 12" rounds a fixed-point product back to an
                                    // integer instead of truncating it.
                                    final int size = Effects.particleStartScale + (growth * (perspective + 2048 >> 12) + 2048 >> 12);
                                    final int alpha = size * 100 + 2048 >> 12;
                                    final int driftX = vx * fadeRatio;
                                    final int driftY = fadeRatio * 70;
                                    final int relX = Racer.laneOffsets[i] + x + (driftX + 2048 >> 12);
                                    final int relY = Racer.flags[i] + y + (driftY + 2048 >> 12);
                                    GameEngine.spriteSheets[5].drawCellScaled(GameEngine.screenGraphics, 0, relX, relY, 0, alpha);
                                }
                            }
                        }
                        if ((flags & 0x4000) != 0x0) {
                            final int wrap2 = GameEngine.spriteSheets[3].getAnimFrameCount(1);
                            final int frame = this.animPosition / 58;
                            if (frame < wrap2) {
                                GameEngine.spriteSheets[3].setPaletteBank(this.animIndex);
                                GameEngine.spriteSheets[3].paintTransformed(GameEngine.screenGraphics, 1, frame % wrap2, x, y, 0, 0, 0);
                            }
                        }
                        if ((flags & 0x8000) != 0x0) {
                            final int wrap = GameEngine.spriteSheets[3].getAnimFrameCount(2);
                            final int frame = this.animPosition / 58;
                            GameEngine.spriteSheets[3].setPaletteBank(this.animIndex);
                            GameEngine.spriteSheets[3].paintTransformed(GameEngine.screenGraphics, 2, frame % wrap, x, y, 0, 0, 0);
                        }
                        break;
                    }
                    case 19: {
                        if ((flags & 0x100) != 0x0) {
                            final int typeIdx2 = GameEngine.spriteIndexTable[this.typeIndex][11];
                            final short shape3 = GameEngine.typeFrames[typeIdx2][GameEngine.typeVariants[this.typeIndex]][5];
                            final byte palette = GameEngine.typeSlots[this.typeIndex];
                            int slotIdx = 0;
                            int bank = 0;
                            if (!this.attacking) {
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
                                        // While attacking, bank bit 0 is set when facing right.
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
                            // Each shape owns two consecutive parts after the first 12, so shape 3
                            // with slot 1 uses part 19.
                            final int tran = 12 + (shape3 << 1) + slotIdx;
                            GameEngine.spriteSheets[76].setPaletteBank(palette);
                            // Partial opacity is drawn scaled only in fastMode. Otherwise the part
                            // is drawn at full opacity.
                            if (GameEngine.scalingEnabled && this.opacity != 100) {
                                GameEngine.spriteSheets[76].drawCellScaled(GameEngine.screenGraphics, tran, x, y, bank, this.opacity);
                                break;
                            }
                            GameEngine.spriteSheets[76].drawCell(GameEngine.screenGraphics, tran, x, y, bank, 0, 0);
                        }
                        break;
                    }
                    case 30: {
                        if ((flags & 0x40000) != 0x0) {
                            int palIdx = 0;
                            if (this.attacking && anim != 1 && anim != 0) {
                                palIdx = 2;
                            }
                            GameEngine.spriteSheets[1].drawCellScaled(GameEngine.screenGraphics, 56, x, y, palIdx, this.opacity);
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

    private int clampToBounds(final int value) {
        final int maxDist = this.cachedBounds[5];
        // Flag bit 0 narrows the left edge by one trackSpan, and bit 1 narrows the right edge.
        // Both edges are also inset by cachedBounds[5]. With half width 1000, span 300, inset 50
        // and bit 0 set, the range is -650..950.
        final int minX = -GameEngine.roadHalfWidth + (GameEngine.segmentFlags[this.frameIndex2] & 0x1) * GameEngine.laneWidth + maxDist;
        final int maxX = GameEngine.roadHalfWidth - (GameEngine.segmentFlags[this.frameIndex2] >> 1 & 0x1) * GameEngine.laneWidth - maxDist;
        // If both flags narrow the range so far that minX exceeds maxX, this first test wins and
        // minX is returned.
        if (value < minX) {
            return minX;
        }
        else if (value > maxX) {
            return maxX;
        }
        return value;
    }

    // scales a value by the opacity percentage, rounded through fixed point
    private final int manageSound(final int value) {
        int ret = value;
        // Scaling applies only in fastMode or to non-player racers, and only when opacity is more
        // than 2 away from 100. Values 98 to 102 pass through unchanged.
        if ((GameEngine.scalingEnabled || this != GameEngine.playerRacer) && Math.abs(this.opacity - 100) > 2) {
            final int scaled = (value << 12) * this.opacity / 100;
            // The shift right and back left drops the fraction after adding half of trackScale.
            // The +2048 >> 12 then returns an integer. For example, value 10 at opacity 50 gives
            // 20480; with trackScale 4096, adding 2048 and truncating still gives 20480, which
            // returns 5.
            ret = (scaled + (GameEngine.viewDistance >> 1) >> 12 << 12) + 2048 >> 12;
        }
        return ret;
    }

    final void setTargetIndex(final int index) {
        this.mode = index;
    }

    private static void applyTargetSpeed(final int index, final int rank) {
        for (int pass = 0; pass >= 0; --pass) {
            if (GameEngine.racers[0].mode2 == 1 && !GameEngine.racers[0].attacking && rank >= 0) {
                GameEngine.racers[0].targetSpeed = rank;
            }
        }
    }

    Racer(final int typeIndex) {
        this.mode2 = typeIndex;
    }

    Racer() {
        // mode2 -1 matches neither branch of updateFlags, so both of its masks stay 0.
        this.mode2 = -1;
    }

    /**
     * This finds the first i from 0 to 21 whose entry matches and scales it to 0–10. For example,
     * i = 21 gives 10 and i = 10 gives 4; no match also gives 0.
     */
    final int skillLevel() {
        int found = 0;
        for (int i = 0; i < 22; i++) {
            if (GameEngine.rankTable[23][21 - i][5] == GameEngine.racerStats[typeIndex][7]) {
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
        int plusExtent = cachedBounds[5 + nextAnimState];
        int minusExtent = cachedBounds[5 - nextAnimState];
        int otherPlus = other.cachedBounds[5 + nextAnimState];
        int otherMinus = other.cachedBounds[5 - nextAnimState];
        int pos = this.screenX;
        int otherPos = other.screenX;
        if (pos == otherPos) {
            return true;
        }
        if (pos > otherPos && (screenY < other.screenY || pos - plusExtent < otherPos + otherMinus)) {
            return true;
        }
        if (pos < otherPos && (screenY > other.screenY || pos + minusExtent > otherPos - otherPlus)) {
            return true;
        }
        return false;
    }

    private boolean collide(Racer other, boolean testOnly) {
        // A crashed racer stays collidable only if it is kind 0. For the other racer, kind 0
        // counts even when it is inactive or crashed.
        if (enabled && (!attacking || mode2 == 0)) {
            if (this != other && (other.enabled && !other.attacking || other.mode2 == 0)) {
                // Racers more than 100 apart in height pass each other. This is checked before any
                // position correction.
                if (Math.abs(crashState - other.crashState) > 100) {
                    return false;
                }
                int plusExtent = cachedBounds[5 + nextAnimState];
                int minusExtent = cachedBounds[5 - nextAnimState];
                int depth = cachedBounds[11];
                int otherPlus = other.cachedBounds[5 + nextAnimState];
                int otherMinus = other.cachedBounds[5 - nextAnimState];
                int otherDepth = other.cachedBounds[11];
                int otherLateral = other.screenX;
                int distance = wrappedOffset(frameIndex2, drawX, other.frameIndex2, other.drawX);
                int lastDistance = wrappedOffset(frameTimer, this.drawY, other.frameTimer, other.drawY);
                // With testOnly this becomes a look-ahead probe. It only counts if distance is
                // between -3072 and 0 for the same facing, or between 0 and 3072 for opposite
                // facing; anything else returns false.
                if (testOnly && ((distance > 0 || distance < -3072) && finished == other.finished || (distance < 0 || distance > 3072) && finished != other.finished)) {
                    return false;
                }
                // The probe distance is shifted by one full window of 3072, so the depth tests
                // below run on the shifted value. A same-facing -1000 becomes 2072, and an
                // opposite-facing 1000 becomes -2072.
                if (testOnly && (distance < 0 && finished == other.finished || distance > 0 && finished != other.finished)) {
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
                            if (screenY < other.screenY) {
                                this.screenX = otherLateral - otherPlus - minusExtent;
                                if (other.mode2 == 0 && (mode2 == 1 || mode2 == 3)) {
                                    if (other.state < 5) {
                                        // Kind 1 uses pushFlags rows 6/7 in this branch and 4/5 in
                                        // the other; kind 3 uses 2/3 and 0/1. Holding the branch's
                                        // key adds 1, which selects an odd row whose second entry
                                        // carries 0x200, so this racer also takes damage.
                                        int flagRow = mode2 == 1 ? 6 : 2;
                                        if (GameEngine.isKeyDown(GameEngine.keyRight)) {
                                            flagRow++;
                                        }
                                        other.onHit(this, frameTable[flagRow][0], speedGap);
                                        onHit(other, frameTable[flagRow][1], speedGap);
                                        if (GameEngine.isKeyDown(GameEngine.keyRight) && !attacking) {
                                            GameEngine.playerRacer.attackY = Timing.impact;
                                        }
                                    } else {
                                        crashInto(other, this, speedGap);
                                    }
                                }
                            } else {
                                this.screenX = otherLateral + otherMinus + plusExtent;
                                if (other.mode2 == 0 && (mode2 == 1 || mode2 == 3)) {
                                    if (other.state < 5) {
                                        int flagRow = mode2 == 1 ? 4 : 0;
                                        if (GameEngine.isKeyDown(GameEngine.keyLeft)) {
                                            flagRow++;
                                        }
                                        other.onHit(this, frameTable[flagRow][0], speedGap);
                                        onHit(other, frameTable[flagRow][1], speedGap);
                                        if (GameEngine.isKeyDown(GameEngine.keyLeft) && !attacking) {
                                            GameEngine.playerRacer.attackY = Timing.impact;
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
                        if (finished == !other.finished) {
                            int combinedSpeed = other.speed + speed;
                            if (mode2 == 2) {
                                speed >>= 1;
                                if (other.state < 5) {
                                    if (other.mode2 == 0) {
                                        GameEngine.triggerEvent(7);
                                    }
                                    if ((!GameEngine.sidekick.enabled || GameEngine.sidekick.attacking) && (!GameEngine.guard.enabled || GameEngine.guard.lap != 1)) {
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
                        // In a same-way impact from behind, this racer is pushed back out of the
                        // other's depth and gains half the speed gap. Whether its health runs out
                        // then decides between a crash and a bump.
                        move(otherDepth - distance);
                        speed += speedGap >> 1;
                        if (other.state < 5) {
                            other.onHit(this, 1, speedGap);
                            drainStamina();
                            if (lapTimer <= 0 && (mode2 == 1 || mode2 == 3)) {
                                if (other.mode2 == 0) {
                                    GameEngine.registerCrash();
                                    GameEngine.reportHit(this, 16);
                                }
                                onHit(other, 16, speedGap);
                            } else {
                                onHit(other, 8, speedGap);
                            }
                        } else {
                            lapTimer = 0;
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
                            if (screenY < other.screenY) {
                                this.screenX = otherLateral - otherPlus - minusExtent;
                                if (other.mode2 == 0 && (mode2 == 1 || mode2 == 3)) {
                                    if (other.state < 5) {
                                        int flagRow = mode2 == 1 ? 6 : 2;
                                        if (GameEngine.isKeyDown(GameEngine.keyRight)) {
                                            flagRow++;
                                        }
                                        other.onHit(this, frameTable[flagRow][0], speedGap);
                                        onHit(other, frameTable[flagRow][1], speedGap);
                                        if (GameEngine.isKeyDown(GameEngine.keyRight) && !attacking) {
                                            GameEngine.playerRacer.attackY = Timing.impact;
                                        }
                                    } else {
                                        crashInto(other, this, speedGap);
                                    }
                                }
                            } else {
                                this.screenX = otherLateral + otherMinus + plusExtent;
                                if (other.mode2 == 0 && (mode2 == 1 || mode2 == 3)) {
                                    if (other.state < 5) {
                                        int flagRow = mode2 == 1 ? 4 : 0;
                                        if (GameEngine.isKeyDown(GameEngine.keyLeft)) {
                                            flagRow++;
                                        }
                                        other.onHit(this, frameTable[flagRow][0], speedGap);
                                        onHit(other, frameTable[flagRow][1], speedGap);
                                        if (GameEngine.isKeyDown(GameEngine.keyLeft) && !attacking) {
                                            GameEngine.playerRacer.attackY = Timing.impact;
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
                        if (other.state < 5) {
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

    private static void crashInto(Racer hitter, Racer victim, int speedDiff) {
        if (hitter.mode2 == 0 && victim.mode2 != 2) {
            GameEngine.registerCrash();
            GameEngine.reportHit(victim, 16);
        }
        victim.onHit(hitter, 16, speedDiff);
    }

    /**
     * Only kind 1 checks objects and events.
     */
    private void checkObstacles() {
        if (mode2 != 1) {
            return;
        }
        int plusExtent = cachedBounds[5 + nextAnimState];
        int minusExtent = cachedBounds[5 - nextAnimState];
        int left = screenX - plusExtent;
        int right = screenX + minusExtent;
        int leftBorder = GameEngine.segmentFlags[this.frameIndex2] & 1;
        int rightBorder = GameEngine.segmentFlags[this.frameIndex2] >> 1 & 1;
        // A segment's objects are checked once, on the frame the racer enters that segment.
        if (frameTimer != this.frameIndex2) {
            for (int slot = 0; slot < GameEngine.objectsPerSegment; slot++) {
                int objectSlot = this.frameIndex2 * GameEngine.objectsPerSegment + slot;
                int entry = GameEngine.segmentObjects[this.frameIndex2 * GameEngine.objectsPerSegment + slot];
                // the top four bits hold the entry type
                if ((entry >> 28 & 0xf) == 3) {
                    // The low 16 bits index objectDefs. Non-zero bits 17–18 mean the object is
                    // mirrored.
                    int def = entry & 0xffff;
                    if (GameEngine.objectDefs[def] != null) {
                        int mirrored = (entry >> 17 & 3) != 0 ? 1 : 0;
                        int shift = GameEngine.objectOffset(objectSlot);
                        int from;
                        int to;
                        // Mirrored bounds are negated and swapped, so from stays at most to, and
                        // the left border narrows the span instead of the right.
                        if (mirrored != 0) {
                            from = -GameEngine.objectDefs[def][1] - shift - GameEngine.roadHalfWidth + leftBorder * GameEngine.laneWidth;
                            to = -GameEngine.objectDefs[def][0] - shift - GameEngine.roadHalfWidth + leftBorder * GameEngine.laneWidth;
                        } else {
                            from = GameEngine.objectDefs[def][0] + shift + GameEngine.roadHalfWidth - rightBorder * GameEngine.laneWidth;
                            to = GameEngine.objectDefs[def][1] + shift + GameEngine.roadHalfWidth - rightBorder * GameEngine.laneWidth;
                        }
                        // With solid false, only object kinds 1, 8 and 9 have any effect here.
                        hitObject(def, objectSlot, this.frameIndex2, left, right, from, to, false);
                    }
                } else {
                    // Events apply only in game mode 6 while events are unlocked. Each event takes
                    // 7 ints: 0 type, 1 def, 3 group, 5 shift, 6 state.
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
                        // An event fires once: state goes from 0 to 3 when the group matches or is
                        // -1 and the spans overlap, edges included.
                        if ((eventGroup == bounceSpeed || eventGroup == -1) && eventState == 0 && eventType == 1 && left <= to && right >= from) {
                            GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][event * 7 + 6] = 3;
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
            int plusExtent = cachedBounds[5 + nextAnimState];
            int minusExtent = cachedBounds[5 - nextAnimState];
            switch (GameEngine.objectDefs[def][3]) {
                case 0:
                    if (solid) {
                        if (gapRight < 150) {
                            screenX = to + plusExtent;
                            // lastLateral is reset as well, so the move is not later taken for a
                            // side swap.
                            screenY = screenX;
                            onHit(null, 128, speed);
                            // While linked, a wall hit sets the shared linkBroken flag.
                            if (braking != 0) {
                                soundEnabled = true;
                                return;
                            }
                            break;
                        }
                        if (gapLeft < 150) {
                            screenX = from - minusExtent;
                            screenY = screenX;
                            onHit(null, 256, speed);
                            if (braking != 0) {
                                soundEnabled = true;
                                return;
                            }
                            break;
                        }
                        GameEngine.registerObstacleCrash();
                        onHit(null, 16, speed);
                        return;
                    }
                    break;
                case 1:
                    GameEngine.activateLink(GameEngine.objectLinks[def], seg);
                    return;
                case 3:
                    if (solid) {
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
                    GameEngine.removeObject(objectSlot);
                    return;
                case 9:
                    if (solid) {
                        if (gapRight < 150) {
                            screenX = to + plusExtent;
                            screenY = screenX;
                            onHit(null, 128, speed);
                            if (braking != 0) {
                                soundEnabled = true;
                            }
                        } else if (gapLeft < 150) {
                            screenX = from - minusExtent;
                            screenY = screenX;
                            onHit(null, 256, speed);
                            if (braking != 0) {
                                soundEnabled = true;
                            }
                        } else {
                            GameEngine.registerObstacleCrash();
                            onHit(null, 16, speed);
                        }
                    }
                    // A kind 9 object is removed whether or not it was solid.
                    GameEngine.removeObject(objectSlot);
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
        if (attacking) {
            return;
        }
        hasItem = true;
        // A kind 2 racer struck at crashSpeed or more crashes outright, unless the hit is a plain
        // sideways push of exactly 2 or 4. Here source must not be null.
        if (mode2 == 2 && speedDiff >= Tuning.crashSpeed && flags != 2 && flags != 4) {
            if (source.mode2 == 0) {
                GameEngine.reportHit(this, 16);
            }
            flags = 16;
        }
        // Only one reaction applies per hit, in this priority: head-on, rear-end, push 2, push 4,
        // wall 0x80, wall 0x100. Flags 0x200 and 0x10 are handled afterwards.
        if ((flags & 0x20) != 0) {
            if (mode2 == 0) {
                GameEngine.shakeScreen(1000, 1, 0, 3);
            }
            if (state < 5 && speedDiff >= Tuning.crashSpeed) {
                flags = 16;
            }
            // Only speeds above 11377 are cut. A head-on keeps a quarter of the speed, and a
            // rear-end loses a quarter.
            if (state < 5 && speed > 11377) {
                speed >>= 2;
            }
            itemType = Timing.hit;
        } else if ((flags & 1) != 0) {
            if (mode2 == 0) {
                GameEngine.shakeScreen(500, 1, 0, 2);
            }
            if (state < 5 && speed > 11377) {
                speed -= speed >> 2;
            }
            itemType = Timing.hit;
        } else if ((flags & 2) != 0) {
            if (mode2 == 0) {
                startTimer(0, Timing.hit >> 1, false, 8);
                GameEngine.shakeScreen(400, 1, 0, 2);
                heading = Tuning.pushSpeed;
                trackAngle = Tuning.pushSpeed;
                GameEngine.cameraDrift = trackAngle - Tuning.cameraPush;
            } else {
                screenDepth = 40;
            }
            itemType = Timing.hit;
        } else if ((flags & 4) != 0) {
            if (mode2 == 0) {
                startTimer(1, Timing.hit >> 1, false, 8);
                GameEngine.shakeScreen(400, 1, 0, 2);
                heading = -Tuning.pushSpeed;
                trackAngle = -Tuning.pushSpeed;
                GameEngine.cameraDrift = trackAngle + Tuning.cameraPush;
            } else {
                screenDepth = -40;
            }
            itemType = Timing.hit;
        } else if ((flags & 0x80) != 0) {
            if (mode2 == 0) {
                startTimer(0, Timing.hit >> 1, false, 8);
                GameEngine.shakeScreen(400, 1, 0, 2);
                heading = 0;
                trackAngle = 0;
            }
            itemType = Timing.hit;
        } else if ((flags & 0x100) != 0) {
            if (mode2 == 0) {
                startTimer(1, Timing.hit >> 1, false, 8);
                GameEngine.shakeScreen(400, 1, 0, 2);
                heading = 0;
                trackAngle = 0;
            }
            itemType = Timing.hit;
        }
        // Damage that empties health on kind 1 or 3 turns the hit into a crash. Damage the racer
        // survives drops 0x200, so the reported flags show only the push.
        if ((flags & 0x200) != 0) {
            drainStamina();
            if (lapTimer <= 0 && (mode2 == 1 || mode2 == 3)) {
                screenDepth = 0;
                GameEngine.registerCrash();
                flags |= 0x10;
                if (source.mode2 == 0) {
                    GameEngine.reportHit(this, 16);
                }
            } else if (lapTimer > 0 && (mode2 == 1 || mode2 == 3)) {
                flags &= ~0x200;
                if (source.mode2 == 0) {
                    GameEngine.reportHit(this, flags);
                }
            }
        }
        if ((flags & 0x10) != 0) {
            attacking = true;
            itemType = Timing.crash;
            // The crash drift carries the racer across twice its lateral offset during the crash
            // time, in 12-bit fixed point. For example, lateral 100 and hitTimer 50 give (-200 <<
            // 12) / 50 = -16384, which is -4 units per step.
            laneOffset = (-(screenX << 1) << 12) / itemType;
            // Only a grounded racer is launched. The player gets 400 << 12 >> 1 = 819200, others
            // get 3276800, and height 1 keeps a later crash from launching it again.
            if (crashState == 0) {
                if (mode2 == 0) {
                    fadeTarget = 400 << 12 >> 1;
                } else {
                    fadeTarget = 400 << 12 << 1;
                }
                crashState = 1;
            }
            state = 2;
            baseSpeed = 0;
            attackCount = 0;
            attacking2 = false;
            if (mode2 == 0) {
                GameEngine.crashCount++;
                GameEngine.shakeScreen(2000, 0, 2, 3);
                facingLeft = screenX <= 0;
            } else if (mode2 == 1) {
                facingLeft = GameEngine.playerRacer.screenX > screenX;
            }
            // The crash sound plays only for the player's own crash or for a crash the player
            // caused.
            if (mode2 == 0 || mode2 != 0 && source != null && source.mode2 == 0) {
                GameEngine.playSound(31, false, false);
                return;
            }
        } else if (mode2 == 0) {
            // Side and wall hit sounds for the player are rate-limited. The cooldown only counts
            // down while such hits keep arriving.
            if ((flags & 1) == 0 && (flags & 0x20) == 0 && (flags & 8) == 0) {
                if (resultX <= 0) {
                    resultX = GameEngine.hitSoundDelay;
                    GameEngine.playSound(17, false, false);
                    return;
                }
                resultX -= GameEngine.frameTime;
            } else if (Math.abs(speedDiff) >= Tuning.hitSoundSpeed) {
                GameEngine.playSound(17, false, false);
                return;
            }
        }
    }

    private void steerAi(int delta) {
        int skip = Math.abs(GameEngine.random.nextInt() % 100) > 100 ? 1 : 0;
        // A kind 2 racer in modes 1, 2 or 3 is not steered.
        if (mode2 == 2 && (this.lap == 2 || this.lap == 3 || this.lap == 1) || skip != 0) {
            return;
        }
        int step = 35;
        targetIndex = -1;
        int path;
        // A found path steers within the current segment at the largest step of 60.
        if ((path = checkOpponentApproach()) != -1) {
            targetIndex = path;
            targetTimer = this.frameIndex2;
            step = 60;
        } else if (target != null) {
            // Following continues while this racer is not past the target's segment and, within
            // the same segment, no more than 100 ahead of its offset.
            if (this.frameIndex2 <= target.frameIndex2 && (this.frameIndex2 != target.frameIndex2 || drawX <= target.drawX + 100)) {
                targetIndex = 3;
                targetTimer = -1;
            } else {
                target = null;
            }
        }
        int lane = cautiousAI();
        int sameFacing = 1;
        if (target == null || target.finished != finished) {
            sameFacing = 0;
        }
        // While heading for a segment further ahead, steerDir falls back to 3 (follow) when
        // pickLane gives -1.
        if (this.frameIndex2 < targetTimer && lane == -1) {
            targetIndex = cautiousAI();
            if (targetTimer == this.frameIndex2 + 1) {
                step = 45;
            }
            if (targetIndex == -1) {
                targetIndex = 3;
            }
        } else if (this.frameIndex2 > targetTimer || this.frameIndex2 == 0 || sameFacing == 0) {
            int nextLane = cautiousAI();
            int farLane = cautiousAI();
            if (lane != -1) {
                targetIndex = lane;
                targetTimer = this.frameIndex2;
                step = 60;
            } else if (nextLane != -1) {
                targetIndex = nextLane;
                targetTimer = this.frameIndex2 + 1;
                step = 45;
            } else if (farLane != -1) {
                targetIndex = farLane;
                targetTimer = this.frameIndex2 + 2;
                step = 35;
            } else {
                targetIndex = -1;
            }
        }
        // Directions 0 and 1 are relative to the player's facing; a racer facing the other way
        // moves the opposite way.
        if (targetIndex == 0) {
            if (finished == GameEngine.playerRacer.finished) {
                this.screenX -= step;
            } else {
                this.screenX += step;
            }
            // Lateral is kept inside the half-width, less the border when flagged and a tenth of
            // borderWidth. For example, halfTrackWidth 1000, borderWidth 200 and a left border
            // give -780.
            int leftBorder = GameEngine.segmentFlags[this.frameIndex2] & 1;
            if (this.screenX < -GameEngine.roadHalfWidth + leftBorder * GameEngine.laneWidth + GameEngine.laneWidth / 10) {
                this.screenX = -GameEngine.roadHalfWidth + leftBorder * GameEngine.laneWidth + GameEngine.laneWidth / 10;
            } else {
                int rightBorder = GameEngine.segmentFlags[this.frameIndex2] >> 1 & 1;
                if (this.screenX > GameEngine.roadHalfWidth - rightBorder * GameEngine.laneWidth - GameEngine.laneWidth / 10) {
                    this.screenX = GameEngine.roadHalfWidth - rightBorder * GameEngine.laneWidth - GameEngine.laneWidth / 10;
                }
            }
            // Each sideways step costs 11377 speed.
            speed -= 11377;
        } else if (targetIndex == 1) {
            if (finished == GameEngine.playerRacer.finished) {
                this.screenX += step;
            } else {
                this.screenX -= step;
            }
            int leftBorder = GameEngine.segmentFlags[this.frameIndex2] & 1;
            if (this.screenX < -GameEngine.roadHalfWidth + leftBorder * GameEngine.laneWidth + GameEngine.laneWidth / 10) {
                this.screenX = -GameEngine.roadHalfWidth + leftBorder * GameEngine.laneWidth + GameEngine.laneWidth / 10;
            } else {
                int rightBorder = GameEngine.segmentFlags[this.frameIndex2] >> 1 & 1;
                if (this.screenX > GameEngine.roadHalfWidth - rightBorder * GameEngine.laneWidth - GameEngine.laneWidth / 10) {
                    this.screenX = GameEngine.roadHalfWidth - rightBorder * GameEngine.laneWidth - GameEngine.laneWidth / 10;
                }
            }
            speed -= 11377;
        }
        // When there is no steering, the target segment is cleared.
        if (targetIndex == -1) {
            targetTimer = -1;
        }
    }

    // Picks the side (0 or 1) to dodge the obstacles on the current tile, -1 if none is in the way
    private int cautiousAI()
    {
        int event = -1;
        int minLeft = cachedBounds[5 + nextAnimState];
        int minRight = cachedBounds[5 - nextAnimState];
        int leftSpace = screenX - minLeft;
        int rightSpace = screenX + minRight;
        int leftRoad = GameEngine.segmentFlags[frameIndex2] & 1;
        int rightObst = (GameEngine.segmentFlags[frameIndex2] & 0xc) >> 2;
        int rightRoad = GameEngine.segmentFlags[frameIndex2] >> 1 & 1;
        int leftObst = (GameEngine.segmentFlags[frameIndex2] & 0x30) >> 4;
        // leftEdge is raised by leftRoad tileHeights and lowered by rightObst half-tileHeights,
        // and rightEdge mirrors this. For example, rightObst 2 lowers leftEdge by one full
        // tileHeight.
        int leftEdge = -GameEngine.roadHalfWidth + leftRoad * GameEngine.laneWidth - ((rightObst * GameEngine.laneWidth) >> 1);
        int rightEdge = GameEngine.roadHalfWidth - rightRoad * GameEngine.laneWidth + ((leftObst * GameEngine.laneWidth) >> 1);
        if (screenX < leftEdge + minLeft)
            screenX = leftEdge + minLeft;
        if (screenX > rightEdge - minRight)
            screenX = rightEdge - minRight;
        // Scanning runs only when tile differs from lastTile. A later overlapping entry overwrites
        // the side chosen by an earlier one.
        if (frameTimer != frameIndex2)
            for (int laneIndex = 0; laneIndex < GameEngine.objectsPerSegment; laneIndex++)
            {
                // The top nibble of each lane pack selects the entry kind. 3 is an obstacle box
                // indexed by the low 16 bits. 1 is a track item whose low 16 bits index 7-int
                // records in trackData. Other kinds are ignored.
                int pack = GameEngine.segmentObjects[frameIndex2 * GameEngine.objectsPerSegment + laneIndex];
                if (((pack >> 28) & 0xf) != 3)
                {
                    if (((pack >> 28) & 0xf) == 1 && !GameEngine.raceEnded)
                    {
                        int i = pack & 0xffff;
                        int typeId = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][i * 7];
                        int n = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][i * 7 + 3];
                        int offset = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][i * 7 + 5];
                        int attr = GameEngine.levelItems[GameEngine.levelIndex][GameEngine.stageIndex][i * 7 + 6];
                        int offsetX = GameEngine.roadHalfWidth + offset;
                        if (n != bounceSpeed && n != -1)
                            continue;
                        if (attr != 0)
                            continue;
                        if (typeId != 9)
                            continue;
                        // The item counts as spanning offsetX to offsetX+370. Only type 9 items
                        // with attr 0, in this lane or in all lanes (-1), are considered.
                        int dLeft = (offsetX + 370) - leftSpace;
                        int dRight = rightSpace - offsetX;
                        if (dLeft > 0 && dRight > 0)
                        {
                            // Picks 0 when dLeft exceeds dRight and 1 when it is smaller. A tie is
                            // broken by whether slipping matches the player's.
                            if (dLeft > dRight)
                                event = 0;
                            else if (dRight > dLeft)
                                event = 1;
                            else if (finished == GameEngine.playerRacer.finished)
                                event = 0;
                            else
                                event = 1;
                        }
                        continue;
                    }
                    continue;
                }
                // Bits 17–18 set mean the box is mirrored, so its bounds are negated and swapped.
                boolean far = (pack >> 17 & 3) != 0;
                int obsIndex = pack & 0xffff;
                if (GameEngine.objectDefs[obsIndex] == null)
                    continue;
                int left;
                int right;
                if (far)
                {
                    left = -GameEngine.objectDefs[obsIndex][1] - GameEngine.roadHalfWidth + leftRoad * GameEngine.laneWidth;
                    right = -GameEngine.objectDefs[obsIndex][0] - GameEngine.roadHalfWidth + leftRoad * GameEngine.laneWidth;
                } else
                {
                    left = GameEngine.objectDefs[obsIndex][0] + GameEngine.roadHalfWidth - leftRoad * GameEngine.laneWidth;
                    right = GameEngine.objectDefs[obsIndex][1] + GameEngine.roadHalfWidth - leftRoad * GameEngine.laneWidth;
                }
                int dLeft = right - leftSpace;
                int dRight = rightSpace - left;
                if (dLeft > 0 && dRight > 0)
                {
                    if (dLeft > dRight)
                        event = 0;
                    else if (dRight > dLeft)
                        event = 1;
                    else if (finished == GameEngine.playerRacer.finished)
                        event = 0;
                    else
                        event = 1;
                }
            }

        return event;
    }

    private int checkOpponentApproach()
    {
        // Candidates are checked in order: the player (type 1 only, and only when the heading to
        // it is not positive), the leader (unless type 3), other racers (unless opponentIdx is 1),
        // then the trailing racer (when enabled, unless type 2). The nearest by |heading| under
        // 4096 wins, and ties keep the earlier one. When none qualify, targetRacer keeps its value
        // from an earlier call.
        int bestDist = 4096;
        int event = -1;
        if (mode2 == 1 && distanceTo(GameEngine.playerRacer) <= 0)
        {
            int e = measureDistance(GameEngine.playerRacer);
            if (e != -1)
            {
                int dist = Math.abs(distanceTo(GameEngine.playerRacer));
                if (dist < 4096)
                {
                    event = e;
                    bestDist = dist;
                    target = GameEngine.playerRacer;
                }
            }
        }
        if (mode2 != 3)
        {
            int e = measureDistance(GameEngine.sidekick);
            if (e != -1)
            {
                int dist = Math.abs(distanceTo(GameEngine.sidekick));
                if (dist < bestDist)
                {
                    event = e;
                    bestDist = dist;
                    target = GameEngine.sidekick;
                }
            }
        }
        if (mode != 1)
            for (int i = 0; i < GameEngine.racers.length; i++)
                if (GameEngine.racers[i] != this && GameEngine.racers[i] != GameEngine.playerRacer)
                {
                    Racer other = GameEngine.racers[i];
                    int e = measureDistance(other);
                    if (e != -1)
                    {
                        int dist = Math.abs(distanceTo(other));
                        if (dist < bestDist)
                        {
                            event = e;
                            bestDist = dist;
                            target = other;
                        }
                    }
                }

        if (GameEngine.trailingEnabled && mode2 != 2)
        {
            Racer trailing = GameEngine.trailingRacer;
            if (trailing != null && trailing != this)
            {
                int e = measureDistance(trailing);
                if (e != -1)
                {
                    int dist = Math.abs(distanceTo(trailing));
                    if (dist < bestDist)
                    {
                        event = e;
                        bestDist = dist;
                        target = trailing;
                    }
                }
            }
        }
        // A chosen candidate closer than 100 returns 2 regardless of side.
        if (bestDist < 100)
            return 2;
        else
            return event;
    }

    /**
     * Returns a side code when bAlign accepts the target and -1 otherwise. It is 0 when
     * target.posX is above its savedX and 1 when below. If the two are equal, the side follows
     * posX relative to the target and whether slipping matches the player's.
     */
    private int measureDistance(Racer target)
    {
        if (collide(target, true))
        {
            if (target.screenY < target.screenX)
                return 0;
            if (target.screenY > target.screenX)
                return 1;
            if (screenX > target.screenX)
            {
                if (finished != GameEngine.playerRacer.finished)
                    return 0;
                else
                    return 1;
            }
            if (finished == GameEngine.playerRacer.finished)
                return 0;
            else
                return 1;
        } else
        {
            return -1;
        }
    }

    static void launchAttack()
    {
        // Does nothing once the race is finished or the player is engaged, and spawns the leader
        // only while it is inactive.
        if (GameEngine.raceFinished || GameEngine.playerRacer.attacking)
        {
            return;
        }
        else
        {
            Racer leader = GameEngine.sidekick;
            Racer player = GameEngine.playerRacer;
            if (!leader.enabled)
            {
                leader.initialize(player.bounceSpeed, player.frameIndex2, player.drawX, player.screenX, -1500);
                leader.enabled = true;
                // posX is reset after placeAt, and speed is copied from the player so the leader
                // starts level in speed.
                leader.screenX = 0;
                leader.speed = player.speed;
                leader.targetSpeed = player.speed;
                leader.lap = 2;
                GameEngine.playSound(32, false, false);
            }
            return;
        }
    }

    private void updateMovement(int i)
    {
        if (!enabled)
            return;
        if (GameEngine.raceEnded || screenDepth != 0)
        {
            // While the race is over or holdTimer is nonzero, the racer follows at 80% of the
            // player's speed; 1000 gives 800.
            speed = targetSpeed = GameEngine.playerRacer.speed * 80 / 100;
            laneOffset = 0;
            stepPhysics(i);
            return;
        }
        if (attacking)
        {
            // stick to the player's side
            stepPhysics(i);
            // The goal is the player's posX offset by the player's cachedBounds width toward this
            // racer's side.
            int side = GameEngine.playerRacer.screenX - screenX;
            int goal = GameEngine.playerRacer.screenX;
            if (side >= 0)
                goal -= GameEngine.playerRacer.cachedBounds[5 + nextAnimState];
            else if (side < 0)
                goal += GameEngine.playerRacer.cachedBounds[5 + nextAnimState];
            int rate = 10 > GameEngine.unitScale ? GameEngine.unitScale : 10;
            // Moves rate/4096 of the remaining distance per call, rounded. With rate 10 any
            // positive gap under 205 rounds to no movement, so posX settles near goal but not on
            // it.
            screenX = screenX + (int) ((long) rate * (goal - screenX) + 2048 >> 12);
            return;
        }
        Racer player = GameEngine.playerRacer;
        // Lateral step per call: 11377 scaled by i in 12-bit fixed point, then divided by
        // 10*unitScale/1024. With i=4096 and unitScale=1024 that is 11377/10 = 1137. A unitScale
        // below 103 makes the divisor zero.
        int step = (int) ((long) 11377 * i + 2048 >> 12) / (10 * GameEngine.unitScale / 1024);
        int playerMax = player.acceleration;
        int playerX = player.screenX;
        int playerSpeed = player.speed;
        boolean cautious = false;
        for (int i1 = 0; i1 < GameEngine.racers.length; i1++)
            if (GameEngine.racers[i1] != null && GameEngine.racers[i1].mode2 == 1 && GameEngine.racers[i1].enabled && !GameEngine.racers[i1].attacking && Math.abs(GameEngine.racers[i1].distanceTo(player)) < 1000)
            {
                cautious = true;
                break;
            }

        boolean playerEngaged = player.attacking;
        boolean playerAttacking = player.hitCount == 2;
        boolean playerSlow;
        if (GameEngine.cameraMode == 7)
            playerSlow = player.speed <= Limits.sideLimit;
        else
            playerSlow = player.speed <= Limits.frontLimit;
        int dx = Math.abs(screenX - player.screenX);
        int absGap = Math.abs(distanceTo(player));
        if (playerEngaged)
        {
            speed = targetSpeed = player.speed;
            int goal;
            if (screenX < playerX)
                goal = playerX - 300;
            else
                goal = playerX + 300;
            stepPhysics(i);
            int gap = distanceTo(player);
            int rate = i << 1;
            if (rate < 0)
                rate = 0;
            else
            if (rate > GameEngine.unitScale)
                rate = GameEngine.unitScale;
            // Closes the along-track gap by rate/4096 per call, with rate being 2i clamped to [0,
            // unitScale]. The lateral target is 300 beside the player on this racer's current
            // side.
            copyPosition(player, gap + (int) ((long) rate * (0 - gap) + 2048 >> 12));
            screenX = GameEngine.approach(screenX, goal, Tuning.turnRate);
            return;
        }
        // Control passes to advanceRace instead of the phase logic only when all of these hold:
        // this racer is within 300 laterally (or the player is attacking), within 150 along the
        // track, the player is at or below the slow limit, and phase is not 3.
        if ((dx > 300 && !playerAttacking) || absGap > 150 || !playerSlow || lap == 3)
        {
            switch (lap)
            {
            case 1:
            {
                int goal;
                if (stunTimer >= 0)
                {
                    stunTimer -= i;
                    if (screenX > playerX)
                        goal = playerX + 250;
                    else
                        goal = playerX - 250;
                } else
                {
                    goal = playerX;
                }
                int clamped = clampToBounds(goal);
                if (screenX > clamped)
                {
                    screenX -= step;
                    if (screenX < clamped)
                        screenX = clamped;
                } else
                if (screenX < clamped)
                {
                    screenX += step;
                    if (screenX > clamped)
                        screenX = clamped;
                }
                if (!hasItem)
                {
                    if (playerSpeed <= playerMax)
                    {
                        speed = playerSpeed;
                        targetSpeed = speed;
                        stepPhysics(i);
                        // Copying the player's tile, posY and trackOffset keeps this racer on the
                        // player's exact track position while their speeds match.
                        frameIndex2 = player.frameIndex2;
                        drawX = player.drawX;
                        lateralTarget = player.lateralTarget;
                    } else
                    {
                        speed = playerMax;
                        targetSpeed = speed;
                        stepPhysics(i);
                    }
                } else
                {
                    stunTimer = Limits.breakDuration;
                    stepPhysics(i);
                }
                int gap = distanceTo(player);
                // In phase 1 this racer never stays ahead of the player; any lead is taken back.
                if (gap > 0)
                    move(-gap);
                // Phase 1 continues only while no type-1 racer is near the player and this racer
                // is not behind. Otherwise it switches to chasing in phase 2.
                if (!cautious && gap >= 0)
                    break;
                lap = 2;
                return;
            }

            case 2:
            {
                int margin;
                if (!cautious && Math.abs(screenX - playerX) >= 250)
                    margin = 10;
                else
                    margin = -250;
                int gap = distanceTo(player);
                if (!hasItem)
                {
                    // Speed follows how far behind the player this racer is. Beyond 3000 behind it
                    // runs at the player's speed plus 11377. From 1200 to 3000 behind it runs at
                    // playerMax. From 250 to 1200 behind it runs at the player's speed plus 11377.
                    // Nearer than that it is proportional: margin 10 and gap -100 give the
                    // player's speed plus 5005, and margin -250 and gap 0 give the player's speed
                    // minus 11377.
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
                    // The cap is skipped only beyond 3000 behind, so a far-back racer can exceed
                    // the player's maximum to catch up.
                    if (speed > playerMax && gap > -3000)
                        speed = playerMax;
                    targetSpeed = speed;
                }
                // The lateral target is 300 from the player toward x=0.
                int clamped = clampToBounds(playerX + (playerX < 0 ? 300 : -300));
                if (screenX > clamped)
                {
                    screenX -= step;
                    if (screenX < clamped)
                        screenX = clamped;
                } else
                if (screenX < clamped)
                {
                    screenX += step;
                    if (screenX > clamped)
                        screenX = clamped;
                }
                stepPhysics(i);
                int gapAfter = distanceTo(player);
                if (gapAfter >= 0)
                {
                    // On reaching the player with a positive margin and at least 150 apart, it
                    // sits level and returns to phase 1 with a fresh break timer. Otherwise it is
                    // held 10 behind.
                    if (margin >= 0 && Math.abs(screenX - playerX) >= 150)
                    {
                        move(-gapAfter);
                        stunTimer = Limits.breakDuration;
                        lap = 1;
                        return;
                    }
                    move(-gapAfter - 10);
                    return;
                }
                break;
            }

            case 3:
                // Deceleration is a fixed 22755 per call, independent of i.
                speed -= 22755;
                if (speed < 0)
                    speed = 0;
                if (stunTimer > 0)
                    stunTimer -= i;
                if (stunTimer <= 0)
                {
                    speed = 0;
                    stunTimer = 0;
                    // Ending phase 3 switches off GameEngine.leader, not necessarily this racer.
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

    static void launchCameraRacer()
    {
        Racer helper = GameEngine.cameraRacer;
        if (!helper.enabled)
        {
            helper.enabled = true;
            helper.lap = 1;
            helper.screenX = -40;
            helper.drawX = -40;
            helper.screenY = helper.screenX;
            helper.drawY = helper.drawX;
            helper.crashState = 0;
            // Starts off-screen at (-40,-40) and flies in over transitionTime. Event 30 fires only
            // if the player's tile is not occupied.
            helper.stunTimer = Limits.transitionTime;
            helper.attacking = true;
            helper.position = 0;
            boolean occupied = GameEngine.occupied[GameEngine.playerRacer.frameIndex2];
            if (!occupied)
                GameEngine.playSound(30, false, false);
        }
    }

    final void render()
    {
        int laneIndex = GameEngine.laneIndices[2];
        // Hidden while the slot given by laneIndices[2] is occupied. The part 2 overlay is drawn
        // only while engaged.
        if (GameEngine.occupied[laneIndex])
            return;
        if (GameEngine.screenMode != 33)
            hitSprite.paintTransformed(GameEngine.screenGraphics, 0, GameEngine.frameCounter & 1, screenX, drawX, 0, 0, 0);
        else
            hitSprite.drawCell(GameEngine.screenGraphics, 0, screenX, drawX, 0, 0, 0);
        if (attacking)
            hitSprite.drawCell(GameEngine.screenGraphics, 2, screenX, drawX, 0, 0, 0);
    }

    /**
     * Phases: 0 hovers at the anchor, 1 flies from savedX/savedY to the anchor as timer runs down,
     * 2 flies out to (-40,-40) and deactivates, and 3 retreats while the tiles ahead are blocked,
     * returning to 1 when clear.
     */
    final void update(int i)
    {
        if (!enabled)
            return;
        if (GameEngine.raceFinished)
            return;
        if (GameEngine.raceEnded)
        {
            if (lap != 2)
            {
                lap = 2;
                screenY = screenX;
                drawY = drawX;
                stunTimer = Limits.transitionTime;
                fadeTimer = 0;
            }
        } else
        if ((GameEngine.keyState & 0x800) == 0)
        {
            if (crashState == 0)
                crashState = 1;
        } else
        if (crashState == 1)
            crashState = 0;
        // Blocked if any of the 7 tiles from the player's onward, wrapping at trackLength, is
        // occupied.
        boolean blocked = false;
        for (int i1 = 0; !blocked && i1 < 7; i1++)
        {
            int ahead = (GameEngine.playerRacer.frameIndex2 + i1) % GameEngine.trackLength;
            for (int i3 = 0; i3 < GameEngine.objectsPerSegment; i3++)
            {
                if (GameEngine.occupied[ahead])
                {
                    blocked = true;
                    break;
                }
            }

        }

        if (stunTimer > 0)
        {
            stunTimer -= i;
            // Clamping at 0 makes the interpolations below end exactly at their targets.
            if (stunTimer < 0)
                stunTimer = 0;
        }
        int i1 = GameEngine.laneTop[2] + (GameEngine.laneHeight[2] >> 1);
        // The anchor interpolates between the centres of lanes 2 and 3 by yScale/1024; yScale 512
        // lands midway.
        int anchorX = i1 + (((GameEngine.laneTop[3] + (GameEngine.laneHeight[3] >> 1)) - i1) * GameEngine.yScale >> 10);
        switch (lap)
        {
        case 0:
            if (blocked)
            {
                lap = 3;
                screenY = screenX;
                drawY = drawX;
                stunTimer = Limits.transitionTime;
                fadeTimer = 0;
                break;
            }
            // hover around the anchor point
            frameIndex2 += i >> 2;
            frameIndex2 &= ((GameEngine.angleSteps >> 1) << 4) - 1;
            screenX = anchorX + (10 * ((GameEngine.cosFixed(GameEngine.angleIndex - (frameIndex2 >> 2)) * GameEngine.cosFixed(frameIndex2 >> 1) + 0x800) >> 12) + 0x800 >> 12);
            drawX = 30 + (10 * GameEngine.cosFixed(GameEngine.angleIndex - (frameIndex2 >> 1)) + 0x800 >> 12);
            break;

        case 1:
            // With timer at half of transitionTime, the racer sits halfway between its saved
            // position and the anchor.
            screenX = anchorX + ((screenY - anchorX) * stunTimer) / Limits.transitionTime;
            drawX = 30 + ((drawY - 30) * stunTimer) / Limits.transitionTime;
            if (blocked)
            {
                screenY = screenX;
                drawY = drawX;
                lap = 3;
                stunTimer = Limits.transitionTime;
                fadeTimer = 0;
                break;
            }
            if (stunTimer == 0)
            {
                frameIndex2 = 0;
                fadeTimer = 1;
                lap = 0;
            }
            break;

        case 2:
            screenX = -40 + ((screenY + 40) * stunTimer) / Limits.transitionTime;
            drawX = -40 + ((drawY + 40) * stunTimer) / Limits.transitionTime;
            if (stunTimer <= 0)
                GameEngine.cameraRacer.enabled = false;
            break;

        case 3:
            screenX = -40 + ((screenY + 40) * stunTimer) / Limits.transitionTime;
            drawX = -40 + ((drawY + 40) * stunTimer) / Limits.transitionTime;
            if (!blocked)
            {
                screenY = screenX;
                drawY = drawX;
                stunTimer = Limits.transitionTime;
                lap = 1;
            }
            break;

        default:
            break;
        }
        position -= i;
        // engaged is true only for the update in which flashTimer runs out, and then the timer is
        // re-rolled.
        attacking = false;
        if (position <= 0)
        {
            attacking = true;
            position = GameEngine.randomInRange(Limits.randomMin, Limits.randomMax);
        }
    }

    final void clearCache()
    {
        cachedBounds = null;
    }

    final boolean projectToScreen(int lane)
    {
        // Depth is in 12-bit fixed point. Zero or negative depth is behind the camera and leaves
        // the screen fields unchanged.
        int d = (GameEngine.viewDepthStep[lane] * drawX + 0x800 >> 12) + GameEngine.viewDepth[lane];
        if (d <= 0)
            return false;
        int x = (GameEngine.viewXStep[lane] * drawX + 0x800 >> 12) + screenX + GameEngine.viewX[lane];
        int x2 = Viewport.centerX + (x * GameEngine.focalLength) / d;
        int y2;
        // Type 0 racers are placed at ground level regardless of posY.
        if (mode2 == 0)
            y2 = -GameEngine.cameraHeight - GameEngine.groundOffset;
        else
            y2 = (GameEngine.viewYStep[lane] * drawX + 0x800 >> 12) + GameEngine.viewY[lane];
        int y1 = GameEngine.horizonY - (y2 * GameEngine.focalLength) / d;
        int y0;
        // A nonzero contact raises screenY by contact in world height, while baseScreenY keeps the
        // unraised point.
        if (crashState == 0)
            y0 = y1;
        else
            y0 = GameEngine.horizonY - ((y2 + crashState) * GameEngine.focalLength) / d;
        int sc = (GameEngine.fullSizeDepth << 12) / d;
        anchorX = x2;
        anchorY = y0;
        trailTimer = y1;
        trailScale = sc;
        // Rounded percentage of the 12-bit scale; sc 2048 gives 50.
        opacity = (sc * 100 + 0x800) >> 12;
        return true;
    }

	final void draw() {
		switch(this.mode2) {
			case 0: {
				int x = this.anchorX;
				int y = this.anchorY;
				if(hitScore > 0) {
					drawScaled(GameEngine.spriteSheets[0], 0, x, y, 0, Limits.spawnLength - hitScore, Limits.spawnLength);
				}

				int yAdj = y + bgOffsetX;
				int fIdx2 = this.nextAnimState;
				int frameIdx = fIdx2 + 4;
				// Steering against the cursor resets this racer to the straight-ahead frame 4 and
				// clears direction.
				if((this.nextAnimState == 1 && bgOffsetY == -1) || (this.nextAnimState == -1 && bgOffsetY == 1)) {
					this.nextAnimState = 0;
					frameIdx = 4;
					fIdx2 = 0;
				}

				int hubAnim = fIdx2 + 4;
				int absDiff = this.trackAngle - GameEngine.cameraOffset;
				if(absDiff < 0) {
					absDiff = -absDiff;
				}

				// The brake poses 9..12 are chosen only on the ground and only when the lane
				// distance equals finSpawnX exactly. Each pose pairs the held key with the braking
				// sign.
				if(!this.airborne2 && this.braking != 0 && absDiff == SpriteConstants.driftCameraGap) {
					if(GameEngine.isKeyDown(GameEngine.keyLeft) && this.braking == -1) {
						hubAnim = 9;
					} else if(GameEngine.isKeyDown(GameEngine.keyRight) && this.braking == 1) {
						hubAnim = 11;
					} else if(GameEngine.isKeyDown(GameEngine.keyLeft) && this.braking == 1) {
						hubAnim = 12;
					} else if(GameEngine.isKeyDown(GameEngine.keyRight) && this.braking == -1) {
						hubAnim = 10;
					}
				}

				this.writeZone(this.lastFlags, x, yAdj);
				int bodyFrame = frameIdx;
				if(GameEngine.screenMode == 33) {
					byte shadowFrame = 0;
					// Frame 0 is drawn unless the player is attacking. In that case frame 1 or
					// frame 2 is chosen by which side of zero lateralOffset lies.
					if(GameEngine.playerRacer.attacking) {
						shadowFrame = (byte) (this.screenX <= 0 ? 0 : 1);
						if(shadowFrame == 1) {
							shadowFrame = 2;
						} else {
							shadowFrame = 1;
						}
					}

					GameEngine.spriteSheets[95].drawCell(GameEngine.screenGraphics, shadowFrame, x, yAdj, 0, 0, 0);
				}

				if(this.attacking) {
					this.drawShadow(x, yAdj);
					this.drawUnit(x, yAdj + bgOffsetX);
					// The burn overlay only plays in the first third of the death countdown.
					// Example: with deathLength 90, burnLevel 90 down to 61 drives frames 0..29
					// over a range of 30.
					if(this.itemType > Limits.deathLength - Limits.deathLength / 3) {
						drawScaled(GameEngine.spriteSheets[1], 6, x, yAdj, 0, Limits.deathLength - this.itemType, Limits.deathLength / 3);
					}
				} else {
					if(GameEngine.options[3] == 0 && this.crashState == 0) {
						GameEngine.spriteSheets[5].drawCell(GameEngine.screenGraphics, bodyFrame + 74, x, yAdj, 0, 0, 0);
					}

					this.drawShadow(x, yAdj);
					this.trailTimer += bgOffsetX;
					highlightSprite.drawCell(GameEngine.screenGraphics, bodyFrame + (this.airborne2 ? 9 : 0), x, this.trailTimer, 0, 0, 0);
					if(this.airborne2) {
						// Frame 11 replaces the straight frame only while attacking2 is set
						// outside demo mode. Any other frame clears attackCount instead.
						if(this.attacking2 && bodyFrame == 4 && !GameEngine.demoMode) {
							bodyFrame = 11;
						} else if(this.attacking2 && bodyFrame != 4) {
							this.attackCount = 0;
						}
					}

					// The wheel hub alternates frames every tick. It holds frame 0 while stopped
					// or frozen.
					int hubFrame = GameEngine.frameCounter & 1;
					if(this.speed == 0 || GameEngine.frozen) {
						hubFrame = 0;
					}

					this.sprite.setPaletteBank(this.nextPathIndex);
					hubSprite.setPaletteBank(this.segment);
					// An opacity of 100 means full size, and that case uses the cheaper unscaled
					// calls.
					if(GameEngine.scalingEnabled && this.opacity != 100) {
						this.sprite.drawCellScaled(GameEngine.screenGraphics, bodyFrame, x, yAdj, 0, this.opacity);
						hubSprite.paintScaled(GameEngine.screenGraphics, hubAnim, hubFrame, x, yAdj, 0, this.opacity);
					} else {
						this.sprite.drawCell(GameEngine.screenGraphics, bodyFrame, x, yAdj, 0, 0, 0);
						hubSprite.paintTransformed(GameEngine.screenGraphics, hubAnim, hubFrame, x, yAdj, 0, 0, 0);
					}

					// The overlay must be clipped to its window. The full-screen clip is then
					// restored so that later draws are not cut off.
					if(this.opacity == 100 && this.animState == 4 && gameTime <= 3) {
						GameEngine.screenGraphics.setClip(countdown, countdownTimer, finishTimer, finishStep);
						GameEngine.screenGraphics.drawRegion(GameEngine.overlayImage, 0, 0, GameEngine.overlayImage.getWidth(), GameEngine.overlayImage.getHeight(), 0, introTimer, introStep, 0);
						GameEngine.screenGraphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
					}

					if(this.state == 0) {
						if(GameEngine.scalingEnabled && this.opacity != 100) {
							GameEngine.spriteSheets[GameEngine.spriteIndexTable[this.typeIndex][6]].drawCellScaled(GameEngine.screenGraphics, bodyFrame, x, yAdj, 0, this.opacity);
						} else {
							GameEngine.spriteSheets[GameEngine.spriteIndexTable[this.typeIndex][6]].drawCell(GameEngine.screenGraphics, bodyFrame, x, yAdj, 0, 0, 0);
						}
					}
				}

				this.writeZone(this.rootIndex, x, yAdj);
				// Cast a ray from the player's anchor point and mark where it crosses the player's outline
				if(GameEngine.options[3] == 1 && GameEngine.hitTestEnabled && !GameEngine.noHitTest[GameEngine.playerRacer.frameIndex2] && !this.attacking) {
					// A value of -999 marks a bone point that is missing in this frame. The
					// outline (points 25..28, at indices 50..56) and the centre (point 29, at
					// indices 58/59) must all exist before any edge is tested.
					if(GameEngine.playerRacer.attachPoints[frameIdx][50] != -999 && GameEngine.playerRacer.attachPoints[frameIdx][52] != -999 && GameEngine.playerRacer.attachPoints[frameIdx][54] != -999 && GameEngine.playerRacer.attachPoints[frameIdx][56] != -999 && GameEngine.playerRacer.attachPoints[frameIdx][58] != -999) {
						int centerX = x + this.manageSound(GameEngine.playerRacer.attachPoints[frameIdx][58]);
						int centerY = yAdj + this.manageSound(GameEngine.playerRacer.attachPoints[frameIdx][59]);
						this.originPoint[0] = centerX;
						this.originPoint[1] = centerY;

						// Walks the four edges 25-26, 26-27, 27-28 and 28-25. Index 29 wraps to 25
						// to close the outline.
						for(int i = 25; i < 29; ++i) {
							this.headPoint[0] = x + this.manageSound(GameEngine.playerRacer.attachPoints[frameIdx][i << 1]);
							this.headPoint[1] = yAdj + this.manageSound(GameEngine.playerRacer.attachPoints[frameIdx][(i << 1) + 1]);
							int idx1 = i + 1;
							if(idx1 == 29) {
								idx1 = 25;
							}

							this.prevY[0] = x + this.manageSound(GameEngine.playerRacer.attachPoints[frameIdx][idx1 << 1]);
							this.prevY[1] = yAdj + this.manageSound(GameEngine.playerRacer.attachPoints[frameIdx][(idx1 << 1) + 1]);
							int rawAngle = GameEngine.quarterAngleSteps + (GameEngine.angleFactors[GameEngine.playerRacer.frameIndex2] * GameEngine.playerRacer.drawX >> 10) - (GameEngine.angleBias << 1);
							int degrees;
							// rawAngle*360>>11 turns a 2048-unit circle into degrees, and
							// rotation+2048>>12 rounds its 12-bit fraction to whole degrees.
							// Java's % can return a negative value, so the loop adds 360 until the
							// result is in 0..359. Example: rawAngle 512 and rotation 0 give
							// 90+180 = 270.
							for(degrees = ((rawAngle * 360 >> 11) + (GameEngine.rotation + 2048 >> 12) + 180) % 360; degrees < 0; degrees += 360) {
							}

							int angle = degrees * GameEngine.angleSteps / 360;
							int radius = 50 << 12;
							// Both shifts add 2048 before shifting, so each rounds to the nearest
							// value. Together they remove the 12 fractional bits of the radius and
							// 12 more from the product.
							int hitX = (int) ((long) radius * GameEngine.cosFixed(angle) + 2048 >> 12) + 2048 >> 12;
							// The sine of a quarter turn minus the angle is the cosine, so hitX
							// and hitY form a 50-unit ray from the centre point.
							int hitY = (int) ((long) radius * GameEngine.cosFixed(GameEngine.quarterAngleSteps - angle) + 2048 >> 12) + 2048 >> 12;
							this.stepY[0] = centerX + hitX;
							this.stepY[1] = centerY + hitY;
							this.hitPoint[0] = -1;
							this.hitPoint[1] = -1;
							if(GameEngine.intersectSegments(this.headPoint, this.prevY, this.originPoint, this.stepY, this.hitPoint)) {
								GameEngine.spawnEffect(37, 2, this.hitPoint[0], this.hitPoint[1]);
							}
						}
					}
				}

				if(markerIndex >= 0) {
					drawScaled(cursorSprite, markerIndex, x, yAdj, 0, baseRate, markerY);
				}
				return;
			}
			case 1: {
				int xAdj = this.anchorX;
				int yAdj = this.anchorY;
				int scale = this.trailScale;
				int mappedDir = this.airborne2 ? 13 : 4;
				int altDir = this.airborne2 ? 9 : 0;
				int typeFrame = GameEngine.spriteIndexTable[this.typeIndex][4];
				if(this.attacking) {
					this.drawUnit(xAdj, yAdj);
				} else {
					steer: {
						if(scale < Limits.minDetailScale) {
							this.animState = 4;
						} else {
							int i = this.frameIndex2 - GameEngine.segmentBase[0];
							if(i < 0) {
								break steer;
							}

							int diffX = GameEngine.segmentX[i] - GameEngine.cameraX;
							int diffY = this.screenX - GameEngine.playerRacer.screenX;
							if(Math.abs(diffX) < Limits.nearRange) {
								// The side-view threshold widens by 20 for each segment ahead.
								// Example: i=10 gives 800.
								if(Math.abs(diffY) < 600 + i * 20) {
									this.animState = 4;
								} else {
									this.animState = 4;
									this.nextAnimState = diffY < 0 ? 1 : -1;
								}
							} else {
								this.animState = 4;
								this.nextAnimState = diffX < 0 ? 1 : -1;
							}
						}

						if(this.airborne2) {
							this.animState = 4;
						}
					}

					this.writeZone(this.lastFlags, this.anchorX, this.anchorY);
					int baseFrame = mappedDir;
					int dir = 4;
					int flip = 0;
					if(scale >= Limits.minDetailScale) {
						int i = this.frameIndex2 - GameEngine.segmentBase[0];
						// A negative index wraps back into the segment arrays, so segmentX is
						// never read below 0.
						if(i < 0) {
							i += GameEngine.trackLength;
						}

						int diffX = GameEngine.segmentX[i] - GameEngine.cameraX;
						int diffY = this.screenX - GameEngine.playerRacer.screenX;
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
					// fillPercent is 12-bit fixed point, and the rounded result is a percent.
					// Example: a scale of 4096 gives 100 and 2048 gives 50.
					GameEngine.spriteSheets[4].drawCellScaled(GameEngine.screenGraphics, baseFrame, xAdj, this.trailTimer, flip, scaled + 2048 >> 12);
					GameEngine.spriteSheets[typeFrame].setPaletteBank(this.nextPathIndex);
					GameEngine.spriteSheets[typeFrame].drawCellScaled(GameEngine.screenGraphics, dir, xAdj, yAdj, flip, scaled + 2048 >> 12);
					if(GameEngine.gameMode != 9) {
						int cellH = GameEngine.spriteSheets[typeFrame].getCellHeight(dir);
						// The number is shown unless this racer is more than 2 below the player's
						// displayHp, or unless both are in different columns while the player's
						// column is nonzero.
						if(this.maxHp - GameEngine.playerRacer.maxHp >= -2 || (this.bounceSpeed != GameEngine.playerRacer.bounceSpeed && GameEngine.playerRacer.bounceSpeed != 0)) {
							int hpx = this.maxHp;
							// Places the label 23 pixels above the scaled top of the sprite cell.
							int y = yAdj - (cellH * scale + 2048 >> 12) - 23;
							if(GameEngine.gameMode != 2 && GameEngine.gameMode != 3) {
								GameEngine.drawNumber(GameEngine.uiSprites[55], 8, hpx, xAdj - 5, y);
							} else {
								int x = xAdj - 8;
								int xOffset = 17;
								if(GameEngine.gameMode == 8) {
									xOffset = this.position == 0 ? 17 : 16;
								}

								GameEngine.uiSprites[55].drawCell(GameEngine.screenGraphics, xOffset, x, y, 0, 0, 0);
							}
						}
					}

					this.writeZone(this.rootIndex, this.anchorX, this.anchorY);
				}

				if(!GameEngine.demoMode && (GameEngine.gameMode == 3 || GameEngine.gameMode == 2)) {
					this.drawTarget(xAdj, yAdj, scale);
				}
				return;
			}
			case 2: {
				int xAdj = this.anchorX;
				int yAdj = this.anchorY;
				int scale = this.trailScale;
				if(this.attacking) {
					this.drawUnit(xAdj, yAdj);
					return;
				}

				int spriteFrame = 4;
				if(this.targetSpeed < 0) {
					spriteFrame = 11;
				}

				this.sprite.setPaletteBank(this.nextPathIndex);
				this.sprite.drawCellScaled(GameEngine.screenGraphics, spriteFrame, xAdj, yAdj, 0, 100 * scale + 2048 >> 12);
				return;
			}
			case 3: {
				int xAdj = this.anchorX;
				int yAdj = this.anchorY;
				int scale = this.trailScale;
				int mappedDir = this.airborne2 ? 13 : 4;
				int altDir = this.airborne2 ? 9 : 0;
				int altDir1 = this.airborne2 ? 17 : 8;
				if(this.attacking) {
					this.drawUnit(xAdj, yAdj);
					return;
				}

				int spriteFrame2;
				int base;
				if(scale < Limits.minDetailScale) {
					spriteFrame2 = 4;
					base = mappedDir;
				} else {
					int i = this.frameIndex2 - GameEngine.segmentBase[0];
					if(i < 0) {
						i += GameEngine.trackLength;
					}

					int diffX = GameEngine.segmentX[i] - GameEngine.cameraX;
					int diffY = this.screenX - GameEngine.playerRacer.screenX;
					if(Math.abs(diffX) < Limits.nearRange) {
						if(Math.abs(diffY) < 600 + i * 20) {
							spriteFrame2 = 4;
							base = mappedDir;
						} else {
							spriteFrame2 = 6;
							base = altDir1;
						}
					} else {
						spriteFrame2 = 2;
						base = altDir;
						if(diffX < 0) {
							spriteFrame2 = 6;
							base = altDir1;
						}
					}
				}

				// Phase 1 forces a side view, facing by the sign of the lateral gap to the player,
				// whatever distance branch ran above.
				if(this.lap == 1) {
					spriteFrame2 = 2;
					base = altDir;
					if(this.screenX - GameEngine.playerRacer.screenX < 0) {
						spriteFrame2 = 6;
						base = altDir1;
					}
				}

				int scaled = scale * 100;
				GameEngine.spriteSheets[4].drawCellScaled(GameEngine.screenGraphics, base, xAdj, this.trailTimer, 0, scaled + 2048 >> 12);
				GameEngine.spriteSheets[15].setPaletteBank(0);
				GameEngine.spriteSheets[15].drawCellScaled(GameEngine.screenGraphics, spriteFrame2, xAdj, yAdj, 0, scaled + 2048 >> 12);
				GameEngine.spriteSheets[30].drawCellScaled(GameEngine.screenGraphics, spriteFrame2, xAdj, yAdj, 0, scaled + 2048 >> 12);
				// The hub cycles through six frames, but stage 33 holds it on frame 0.
				int hubFrame = GameEngine.frameCounter % 6;
				if(GameEngine.screenMode == 33) {
					hubFrame = 0;
				}

				GameEngine.spriteSheets[5].paintScaled(GameEngine.screenGraphics, spriteFrame2 + 10, hubFrame, xAdj, yAdj, 0, scaled + 2048 >> 12);
				if(!GameEngine.demoMode) {
					this.drawTarget(xAdj, yAdj, scale);
				}
				return;
			}
			case 4: {
				int xAdj = this.anchorX;
				int yAdj = this.anchorY;
				int scale = this.trailScale;
				if(this.lap == 0) {
					// (scale>>2)+scale is 1.25 times scale, so a scale of 4096 draws at 125
					// percent.
					GameEngine.spriteSheets[31].drawCellScaled(GameEngine.screenGraphics, 0, xAdj, yAdj, 0, 100 * ((scale >> 2) + scale) + 2048 >> 12);
					int y = GameEngine.spriteSheets[31].getCellHeight(0);
					y = yAdj - (y * scale + 2048 >> 12) - 23;
					GameEngine.uiSprites[55].drawCell(GameEngine.screenGraphics, 18, xAdj - 8, y, 0, 0, 0);
					return;
				}

				// The burn animation advances as burnLevel counts down toward 0, and nothing is
				// drawn once it reaches 0.
				if(this.lap == 2 && this.itemType > 0) {
					drawScaled(GameEngine.spriteSheets[1], 13, xAdj, yAdj, this.screenX > 0 ? 0 : 1, Limits.burnLength - this.itemType, Limits.burnLength);
				}
				return;
			}
			case 6:
				return;
			default:
				new StringBuffer().append("cEntity.draw: **** WARNING: Drawing unsupported entity type:").append(this.mode2);
				return;
		}
	}

	// Draws the frame of the animation that matches the elapsed share of the range; true once the last frame is reached
	private static boolean drawScaled(SpriteSheet spr, int icon, int x, int y, int flip, int scale, int range) {
		boolean finished = false;
		int h = spr.getAnimFrameCount(icon);

		int i;
		// Maps scale over range onto the h frames. Example: h=8, range=30, scale=15 gives frame 4.
		// Any scale at or past range clamps to frame 7 and reports finished. range must be
		// nonzero.
		if((i = scale * h / range) > h - 1) {
			i = h - 1;
			finished = true;
		}

		spr.paintTransformed(GameEngine.screenGraphics, icon, i, x, y, flip, 0, 0);
		return finished;
	}

	private final void drawShadow(int x, int y) {
		if(GameEngine.screenMode == 33) {
			byte shadowFrame = 3;
			// Frame 3 is used by default. When the player attacks, frame 4 or frame 5 is chosen by
			// the side of lateralOffset.
			if(GameEngine.playerRacer.attacking) {
				shadowFrame = (byte) (this.screenX <= 0 ? 0 : 1);
				if(shadowFrame == 1) {
					shadowFrame = 5;
				} else {
					shadowFrame = 4;
				}
			}

			GameEngine.spriteSheets[95].drawCell(GameEngine.screenGraphics, shadowFrame, x, y, 0, 0, 0);
		}

	}

    private final void drawEffects(int x, int y) {
        for (int slot = 0; slot < 5; ++slot) {
            if (Racer.elapsed[slot] > 0) {
                // values are 20.12 fixed-point, rounded by adding 2048 before shifting
                int progress = ((Racer.duration[slot] - Racer.elapsed[slot]) << 12) / Racer.duration[slot];
                // Because sine is taken from quarterTurn minus the angle, this is three times the
                // absolute cosine, added to viewDistance.
                int depth = GameEngine.viewDistance + Math.abs(GameEngine.cosFixed(GameEngine.quarterAngleSteps - (this.trackAngle - GameEngine.cameraAngle))) * 3;
                // Interpolates between the min and max scale by progress, weighted by the rounded
                // integer part of depth.
                int scale = Tuning.effectScaleMin + ((Tuning.effectScaleMax - Tuning.effectScaleMin) * progress * (depth + 2048 >> 12) + 2048 >> 12);
                // The long casts keep the fixed-point product from overflowing int. The shift by
                // one, add one and shift back rounds the division by viewDistance to the nearest
                // value.
                int arc = (int) (((long) (int) ((long) progress * (progress - Tuning.arcPeak) + 2048 >> 12) << 12 << 1) / GameEngine.viewDistance + 1L) >> 1;
                int lift = -(int) ((long) arc * Tuning.arcHeight + 2048 >> 12) + 2048 >> 12;
                // Turns the lift into a sideways shift using the cotangent of viewAngle, so
                // GameEngine.sinFixed(viewAngle) must not be zero.
                int shift = lift * GameEngine.cosFixed(GameEngine.quarterAngleSteps - GameEngine.viewAngle) / GameEngine.cosFixed(GameEngine.viewAngle);
                int percent = scale * 100 + 2048 >> 12;
                GameEngine.spriteSheets[5].drawCellScaled(GameEngine.screenGraphics, 0, Racer.laneOffsets[slot] + x + shift, Racer.flags[slot] + y + lift, 0, percent);
            }
        }
    }

    private void drawUnit(int x, int y) {
        int frame = -1;
        int subFrame = -1;
        boolean drawBar = false;
        boolean useMainSprite = true;
        // Converts a 20.12 fraction to a percent; for example, 4096 gives 100 and 2048 gives 50.
        final int scalePercent = 100 * this.trailScale + 2048 >> 12;
        final boolean leftFacing = this.facingLeft;
        if (this.itemType > Tuning.heavyDamage) {
            useMainSprite = true;
            if (this.mode2 == 0) {
                frame = 0;
                subFrame = 0;
            }
            else if (this.mode2 == 1) {
                frame = 0;
                drawBar = true;
            }
            else if (this.mode2 == 3) {
                frame = 2;
                drawBar = true;
            }
            else if (this.mode2 == 2) {
                useMainSprite = false;
            }
        }
        else if (this.itemType > Tuning.lightDamage && !this.airborne2) {
            useMainSprite = false;
            if (this.mode2 == 0) {
                frame = 27;
                subFrame = 13;
            }
            else if (this.mode2 == 1) {
                frame = 27;
            }
            else if (this.mode2 == 3) {
                frame = 27;
            }
        }
        else {
            useMainSprite = true;
            if (this.mode2 == 0) {
                frame = 9;
                subFrame = 13;
            }
            else if (this.mode2 == 1) {
                frame = 9;
            }
            else if (this.mode2 == 3) {
                frame = 9;
            }
            else if (this.mode2 == 2) {
                useMainSprite = false;
            }
        }
        // Stays -1 when no branch picks a frame, such as for mode2 2 or an unlisted mode.
        this.attackAnim = frame;
        final int percent = scalePercent;
        // 1 mirrors the sprite when the unit faces right.
        final int flip = leftFacing ? 0 : 1;
        if (this.sprite != null && this.nextPathIndex >= 0) {
            this.sprite.setPaletteBank(this.nextPathIndex);
        }
        if (useMainSprite) {
            if (this.mode2 == 0) {
                this.sprite.drawCell(GameEngine.screenGraphics, frame, x, y, flip, 0, 0);
                if (!this.airborne2 || (this.airborne2 && frame != 9)) {
                    int lastCell = this.sprite.countSubCells(frame) - 1;
                    int subCellAttr = this.sprite.getCellAttr(frame, lastCell);
                    int cellFlip = subCellAttr & 0x1;
                    // The hub is mirrored if either the last sub-cell's bit 0 or the unit's own
                    // flip asks for it.
                    int hubFlip = cellFlip | flip;
                    // A grounded frame 9 with no positive lateral offset always draws the hub
                    // unmirrored.
                    if (!this.airborne2 && frame == 9 && this.screenX <= 0) {
                        hubFlip = 0;
                    }
                    final int blink = GameEngine.frameCounter & 0x1;
                    // The hub alternates between two phases on odd and even ticks only while
                    // moving. When stopped it stays on phase 0.
                    final int phase = (this.speed == 0) ? 0 : blink;
                    Racer.hubSprite.setPaletteBank(this.segment);
                    Racer.hubSprite.paintTransformed(GameEngine.screenGraphics, subFrame, phase, x, y, hubFlip, 0, 0);
                }
            }
            if (this.mode2 == 1) {
                if (drawBar) {
                    GameEngine.spriteSheets[4].drawCellScaled(GameEngine.screenGraphics, this.airborne2 ? 9 : 0, x, this.trailTimer, flip, percent);
                }
                if (!this.airborne2) {
                    GameEngine.spriteSheets[1].drawCellScaled(GameEngine.screenGraphics, 27, x, y, flip, percent);
                    return;
                }
                this.sprite.drawCellScaled(GameEngine.screenGraphics, 9, x, y, flip, percent);
                return;
            }
            else if (this.mode2 == 3) {
                if (drawBar) {
                    GameEngine.spriteSheets[4].drawCellScaled(GameEngine.screenGraphics, this.airborne2 ? 9 : 0, x, this.trailTimer, flip, percent);
                }
                GameEngine.spriteSheets[1].drawCellScaled(GameEngine.screenGraphics, 27, x, y, flip, percent);
                return;
            }
            else if (this.mode2 == 2) {
                GameEngine.spriteSheets[1].drawCellScaled(GameEngine.screenGraphics, 27, x, y, flip, percent);
                return;
            }
        }
        else {
            if (this.mode2 == 0) {
                Racer.cursorSprite.drawCell(GameEngine.screenGraphics, frame, x, y, flip, 0, 0);
                return;
            }
            if (!this.airborne2 && (this.mode2 == 1 || this.mode2 == 2)) {
                GameEngine.spriteSheets[1].drawCellScaled(GameEngine.screenGraphics, 27, x, y, flip, percent);
                return;
            }
            if (this.airborne2) {
                this.sprite.drawCellScaled(GameEngine.screenGraphics, 9, x, y, flip, percent);
            }
            else if (this.mode2 == 3) {
                GameEngine.spriteSheets[1].drawCellScaled(GameEngine.screenGraphics, 27, x, y, flip, percent);
            }
        }
    }

    private void drawTarget(final int x, final int y, final int distance) {
        if (this.mode2 != 3 && this.mode2 != 1) {
            return;
        }
        final int distanceTo = this.distanceTo(GameEngine.playerRacer);
        if (this.mode2 == 1) {
            GameEngine.screenGraphics.setColor(16711680);
        }
        else if (this.mode2 == 3) {
            GameEngine.screenGraphics.setColor(255);
        }
        if (GameEngine.markersHidden || GameEngine.screenMode == 33) {
            return;
        }
        // Targets within 1000 ahead and less than 300 behind get an edge arrow only when
        // off-screen at x 0 or the right edge.
        if (distanceTo > -300) {
            if (distanceTo < 1000) {
                if (x >= Screen.rightEdge) {
                    GameEngine.fillTriangle(GameEngine.screenGraphics, 228, Hud.sideMarkerY + 6, 228, Hud.sideMarkerY - 6, 240, Hud.sideMarkerY);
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
        if (distance <= GameEngine.viewDistance << 1) {
            markerX = x;
        }
        else {
            // Far markers are pulled toward the origin; for example, distance 16384 halves x.
            markerX = x * 4096 * 2 / distance;
        }
        GameEngine.fillTriangle(GameEngine.screenGraphics, markerX, Screen.markerY, markerX + 6, Screen.markerY - 6, markerX - 6, Screen.markerY - 6);
    }

    private final void drawBeam(final int x, final int y) {
        final int angle = -this.heading;
        final int dx = x - this.anchorX;
        final int endY = y + 70;
        // Needs GameEngine.sinFixed(angle) to be nonzero, because it is the divisor of this cotangent.
        final int slant = (dx >> 1) + 50 * GameEngine.cosFixed(GameEngine.quarterAngleSteps - angle) / GameEngine.cosFixed(angle);
        GameEngine.screenGraphics.setColor(Racer.colorPairs[2][0]);
        // Offsets -4 to 3 fill an eight-pixel band. The second colour then outlines it at -4 and
        // +4.
        for (int offset = -4; offset < 4; offset++) {
            GameEngine.screenGraphics.drawLine(x + offset, y, x + offset + slant, endY);
        }
        GameEngine.screenGraphics.setColor(Racer.colorPairs[2][1]);
        GameEngine.screenGraphics.drawLine(x - 4, y, x - 4 + slant, endY);
        GameEngine.screenGraphics.drawLine(x + 4, y, x + 4 + slant, endY);
    }

    /**
     * Per-frame update. An inactive racer returns at once and does not even step physics.
     */
    private void updateRacer(final int delta) {
        if (!this.enabled) {
            return;
        }
        // In catch-up every racer copies the leader's speed and skips all mode logic and the lane
        // clamp.
        if (GameEngine.catchUp) {
            final int speed = GameEngine.playerRacer.speed;
            this.speed = speed;
            this.targetSpeed = speed;
            this.laneOffset = 0;
            this.stepPhysics(delta);
            return;
        }
        // While attacking, physics runs before the sideways steering.
        if (this.attacking) {
            this.stepPhysics(delta);
            final int offsetDiff = GameEngine.playerRacer.screenX - this.screenX;
            int lateralOffset = GameEngine.playerRacer.screenX;
            if (offsetDiff >= 0) {
                // The goal is the leader's offset moved by the leader's bound for this direction,
                // toward this racer's side, so it settles beside the leader and not on top of it.
                lateralOffset -= GameEngine.playerRacer.cachedBounds[5 + this.nextAnimState];
            }
            else if (offsetDiff < 0) {
                lateralOffset += GameEngine.playerRacer.cachedBounds[5 + this.nextAnimState];
            }
            final int gap = lateralOffset - this.screenX;
            // This eases toward the target by min(10, speedScale)/4096 of the gap per frame,
            // rounded to nearest. Example: scale 10 and gap 4096 give (40960 + 2048) >> 12 = 10.
            this.screenX += (int)((long)Math.min(10, GameEngine.unitScale) * gap + 2048 >> 12);
            return;
        }
        // animPosition advances only in state 3 or above and resets to 0 otherwise.
        if (this.state >= 3) {
            this.animPosition += GameEngine.animStep;
        }
        else {
            this.animPosition = 0;
        }
        // The countdown runs only while attackPhase is positive. Reaching zero or below returns
        // the racer to state 2.
        if (this.baseSpeed > 0) {
            this.baseSpeed -= delta;
            if (this.baseSpeed <= 0) {
                this.state = 2;
            }
        }
        // attackCount counts down only while airborne2 is set.
        if (this.airborne2 && this.attackCount > 0) {
            this.attackCount -= delta;
            if (this.attackCount <= 0) {
                this.attacking2 = false;
            }
        }
        // Two loops let one frame cross several thresholds in either direction. attackTimes must
        // be ascending. The index stays at most length - 1 going up and at least 1 going down, so
        // attackTimes[breakpointIndex - 1] stays in range.
        while (this.pathIndex < this.pathX.length - 1 && this.speed >= this.pathX[this.pathIndex]) {
            ++this.pathIndex;
        }
        while (this.pathIndex > 1 && this.speed < this.pathX[this.pathIndex - 1]) {
            --this.pathIndex;
        }
        final int clampedTarget = this.clampedTarget();
        // dragDistance is a percentage of the clamped target. Example: 90 and 1000 give 900. With
        // brakes enabled and brakeFactor 80, another 1000 * 20 / 100 = 200 comes off, leaving 700.
        this.targetSpeed = this.shakeY * clampedTarget / 100;
        if (GameEngine.brakeEnabled) {
            this.targetSpeed -= clampedTarget * (100 - this.shakeX) / 100;
        }
        this.steerAi(100);
        // chooseMove can change active and attacking, so both are tested again before the follow
        // logic.
        if (this.enabled) {
            if (!this.attacking) {
                final Racer leader = GameEngine.playerRacer;
                int baseSpeed = leader.posZ;
                int speedCap = leader.acceleration;
                int followCap = leader.deceleration;
                int cappedSpeed = Math.min(leader.speed, speedCap);
                // maxSpeedRef is a percentage, and 100 means the leader's limits are used
                // unscaled. Each value is multiplied before dividing to keep integer precision.
                if (Racer.bestTime != 100) {
                    baseSpeed = baseSpeed * Racer.bestTime / 100;
                    speedCap = speedCap * Racer.bestTime / 100;
                    followCap = followCap * Racer.bestTime / 100;
                    cappedSpeed = cappedSpeed * Racer.bestTime / 100;
                }
                // capped again against the scaled limit
                final int recappedSpeed = Math.min(leader.speed, speedCap);
                final int distanceTo = this.distanceTo(leader);
                // Stage 3 uses its own reduced state machine with modes 1, 2 and 4.
                if (GameEngine.stage == 3) {
                    if (this.maxHp < GameEngine.playerRacer.maxHp && distanceTo > 14336) {
                        GameEngine.racers[this.maxHp].placeRelative(GameEngine.playerRacer, 14);
                    }
                    if (this.attacking) {
                        GameEngine.triggerEvent(2);
                    }
                    int slowdown = 0;
                    // Slowdown is taken in percentage points off every factor below. States 6 and
                    // 7 both give 12, and states below 3 give 0.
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
                    // On stage 3, mode 1 passes straight to mode 2 on the next frame.
                    switch (this.mode) {
                        case 1: {
                            this.mode = 2;
                            break;
                        }
                        case 2: {
                            if (!GameEngine.playerRacer.attacking) {
                                this.targetSpeed = cappedSpeed * (80 - slowdown) / 100;
                            }
                            if (this.targetSpeed < Tuning.minTargetSpeed) {
                                this.targetSpeed = Tuning.minTargetSpeed;
                            }
                            this.speed = this.targetSpeed;
                            this.state = 2;
                            if (distanceTo > 0) {
                                // The divisor is zero when speedScale is below 103, so this step
                                // needs speedScale of at least 103. Example: speedScale 4096 gives
                                // a divisor of 40.
                                final int divisor = 10 * GameEngine.unitScale / 1024;
                                // The 12-bit fixed-point product is rounded to nearest by adding
                                // 2048 before the shift. Example: delta 1024 gives 5688 * 1024 /
                                // 4096 = 1422, and with divisor 40 the step is 35. The long cast
                                // keeps the product from overflowing int.
                                final int step = (int)((long)5688 * delta + 2048 >> 12) / divisor;
                                // The step moves toward the leader's offset and is clamped so it
                                // never overshoots.
                                if (GameEngine.playerRacer.screenX > this.screenX) {
                                    this.screenX += step;
                                    if (GameEngine.playerRacer.screenX < this.screenX) {
                                        this.screenX = GameEngine.playerRacer.screenX;
                                    }
                                }
                                else if (GameEngine.playerRacer.screenX < this.screenX) {
                                    this.screenX -= step;
                                    if (GameEngine.playerRacer.screenX > this.screenX) {
                                        this.screenX = GameEngine.playerRacer.screenX;
                                    }
                                }
                            }
                            // Entering the 0 to 4096 window switches to mode 4.
                            if (distanceTo >= 0 && distanceTo <= 4096) {
                                this.mode = 4;
                            }
                            break;
                        }
                        case 4: {
                            // The speed threshold is (40 << 12) * 10 / 36 = 45511 in integer math.
                            // Sideways steering happens only with burnLevel at or below zero, both
                            // racers above that speed, and distanceTo strictly between
                            // -cachedBounds[11] and 4096.
                            if (this.itemType <= 0 && this.speed > (40 << 12) * 10 / 36 && GameEngine.playerRacer.speed > (40 << 12) * 10 / 36
                                    && distanceTo > -this.cachedBounds[11] && distanceTo < 4096) {
                                final int divisor = 10 * GameEngine.unitScale / 1024;
                                int step;
                                if (distanceTo <= 2048) {
                                    // The closer band steps more slowly. Example: delta 4096 with
                                    // divisor 40 gives 11377 / 40 = 284, against 13653 / 40 = 341
                                    // in the farther band.
                                    step = (int)((long)11377 * delta + 2048 >> 12) / divisor;
                                }
                                else {
                                    step = (int)((long)13653 * delta + 2048 >> 12) / divisor;
                                }
                                if (GameEngine.playerRacer.screenX > this.screenX) {
                                    this.screenX += step;
                                    if (GameEngine.playerRacer.screenX < this.screenX) {
                                        this.screenX = GameEngine.playerRacer.screenX;
                                    }
                                }
                                else if (GameEngine.playerRacer.screenX < this.screenX) {
                                    this.screenX -= step;
                                    if (GameEngine.playerRacer.screenX > this.screenX) {
                                        this.screenX = GameEngine.playerRacer.screenX;
                                    }
                                }
                            }
                            // The bands are tested in order, so if cachedBounds[11] exceeds 1024
                            // the 102% band is never reached. The reposition branch leaves
                            // targetSpeed at the value set before the switch.
                            if (distanceTo > 4096) {
                                this.targetSpeed = recappedSpeed * (75 - slowdown) / 100;
                                if (this.targetSpeed < Tuning.minTargetSpeed) {
                                    this.targetSpeed = Tuning.minTargetSpeed;
                                }
                                GameEngine.triggerEvent(2);
                            }
                            else if (distanceTo >= 2048) {
                                this.targetSpeed = recappedSpeed * (70 - slowdown) / 100;
                                this.displayHp = 0;
                            }
                            else if (distanceTo >= 0) {
                                this.targetSpeed = recappedSpeed * (65 - slowdown) / 100;
                            }
                            else if (distanceTo >= -this.cachedBounds[11]) {
                                this.targetSpeed = (this.speed = recappedSpeed * (96 - slowdown) / 100);
                            }
                            else if (distanceTo >= -1024) {
                                this.targetSpeed = (this.speed = recappedSpeed * (102 - slowdown) / 100);
                            }
                            else if (distanceTo < -3072) {
                                // fallen too far behind: reposition next to the leader
                                this.initialize(this.bounceSpeed, this.frameIndex2, this.drawX, 0, 0);
                                this.placeRelative(GameEngine.playerRacer, 15);
                                this.speed = leader.speed * (80 - slowdown) / 100;
                                this.mode = 2;
                            }
                            else {
                                this.targetSpeed = (this.speed = recappedSpeed * (120 - slowdown) / 100);
                            }
                            if (this.targetSpeed < Tuning.midSpeed) {
                                // The right shift binds looser than the addition, so both speeds
                                // become the average of the current speed and midSpeed. Example:
                                // 100 and 300 give 200.
                                this.targetSpeed = (this.speed = this.speed + Tuning.midSpeed >> 1);
                            }
                            // Only targetSpeed is capped at the leader's base speed; speed may
                            // stay above it.
                            if (this.targetSpeed > leader.posZ) {
                                this.targetSpeed = leader.posZ;
                            }
                            applyTargetSpeed(-1, this.targetSpeed);
                            this.state = 2;
                            // This timer grows each frame in mode 4 and is reset by the 2048 to
                            // 4096 band.
                            this.displayHp += delta;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                else if (GameEngine.stage == 0 || GameEngine.stage == 2 || GameEngine.stage == 8 || GameEngine.stage == 5 || GameEngine.stage == 6 || GameEngine.stage == 7 || GameEngine.stage == 9) {
                    // While a block index is set, the racer keeps its current speed.
                    if (this.targetIndex != -1) {
                        this.targetSpeed = this.speed;
                    }
                    else {
                        // The gap is used raw as an offset and times 1024 as a distance.
                        final int gapUnits = (GameEngine.stage == 8) ? 11 : 8;
                        // GameEngine.racers is indexed by maxHp, and leader and follower ranks are
                        // compared through the same field.
                        if (this.mode != 3 && this.maxHp > GameEngine.playerRacer.maxHp + 1 && distanceTo < -gapUnits) {
                            GameEngine.racers[this.maxHp].placeRelative(GameEngine.racers[this.maxHp - 1], -gapUnits);
                        }
                        // Because displayHp is at least two below the leader's, displayHp + 1 is
                        // always a valid index.
                        if (this.maxHp < GameEngine.playerRacer.maxHp - 1 && distanceTo > 15360 && distanceTo < GameEngine.tileWidth
                                && GameEngine.racers[this.maxHp + 1].distanceTo(leader) > gapUnits * 1024) {
                            final Racer next = GameEngine.racers[this.maxHp + 1];
                            if (wrappedOffset(next.frameIndex2, next.drawX, leader.frameIndex2, leader.drawX) > 0) {
                                GameEngine.racers[this.maxHp].placeRelative(GameEngine.racers[this.maxHp + 1], gapUnits);
                            }
                        }
                        if (GameEngine.playerRacer.attacking) {
                            this.targetSpeed = this.speed;
                            // The test uses this racer's distanceTo for every i. Offsets grow with
                            // rank behind the leader. Example: the first racer behind gets -4 and
                            // the second gets -14.
                            for (int i = GameEngine.playerRacer.maxHp + 1; i < GameEngine.racers.length; ++i) {
                                if (distanceTo < -1024) {
                                    GameEngine.racers[i].placeRelative(GameEngine.racers[i - 1], -(2 + 5 * (i - GameEngine.playerRacer.maxHp - 1)) << 1);
                                }
                            }
                        }
                        int leadLimit = 0;
                        if (GameEngine.stage == 0 || GameEngine.stage == 6) {
                            if (GameEngine.playerRacer.bounceSpeed == 1) {
                                leadLimit = 3;
                            }
                            else if (GameEngine.playerRacer.bounceSpeed == 2) {
                                leadLimit = 1;
                            }
                        }
                        if (GameEngine.stage == 5) {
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
                        // furthestRank keeps the highest leader index seen until a regroup resets
                        // it.
                        if (GameEngine.playerRacer.maxHp > GameEngine.furthestRank) {
                            GameEngine.furthestRank = GameEngine.playerRacer.maxHp;
                        }
                        if (this.attacking) {
                            GameEngine.triggerEvent(2);
                        }
                        boolean nearFinish = false;
                        if (GameEngine.stage == 5) {
                            // positionRank must be at least 1 for this index, and targetFor must
                            // not return zero. The finish counts as near when playerGap is at most
                            // 20% of the total. Example: 200 of 1000 gives 20.
                            if (GameEngine.positionRank <= 3 && GameEngine.racers[GameEngine.positionRank - 1] == GameEngine.playerRacer) {
                                final int total = GameEngine.targetFor(GameEngine.totalLaps);
                                if (GameEngine.playerGap * 100 / total <= 20) {
                                    nearFinish = true;
                                }
                            }
                        }
                        else if (GameEngine.stage != 8 && ((this.bounceSpeed - 1 < 0) ? 0 : (this.bounceSpeed - 1)) * GameEngine.tileWidth + this.frameIndex2 > GameEngine.totalLaps * GameEngine.trackLength * 22 / 25) {
                            this.mode = 2;
                            nearFinish = true;
                        }
                        // Stage 2 uses the fast attack time; every other stage uses the slow one.
                        final int attackTime;
                        if (GameEngine.stage == 2) {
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
                                if (GameEngine.stage == 9) {
                                    this.mode = 4;
                                    break;
                                }
                                // The rank share is speedScale scaled by how many racers are at or
                                // behind this index, clamped to 0..speedScale, and it adds up to
                                // 920 percentage points. Example: speedScale 4096, 8 racers,
                                // displayHp 2 gives 3072, and (3072 * 920 + 2048) >> 12 = 690, so
                                // the factor is 770%.
                                final int rankShare = GameEngine.unitScale * (GameEngine.racers.length - this.maxHp) / GameEngine.racers.length;
                                final int clampedShare = (rankShare < 0) ? 0 : ((rankShare > GameEngine.unitScale) ? GameEngine.unitScale : rankShare);
                                this.targetSpeed = cappedSpeed * (80 + (int)((long)clampedShare * 920 + 2048 >> 12)) / 100;
                                // The floor is 30% of the leader's scaled baseSpeed2.
                                if (this.targetSpeed <= baseSpeed * 30 / 100) {
                                    this.targetSpeed = baseSpeed * 30 / 100;
                                }
                                this.state = 4;
                                if (GameEngine.stage == 2) {
                                    if (distanceTo >= 10240) {
                                        this.mode = 2;
                                    }
                                    break;
                                }
                                // The bound displayHp + 1 < length - 1 keeps racers[j + 1] valid
                                // for every j the loop below visits.
                                if (this.maxHp + 1 < GameEngine.racers.length - 1 && GameEngine.racers[this.maxHp + 1].mode2 == 1
                                        && this.distanceTo(GameEngine.racers[this.maxHp + 1]) >= gapUnits * 1024) {
                                    if (distanceTo > 10240) {
                                        for (int j = this.maxHp; j >= 0; --j) {
                                            final int spacing = (GameEngine.stage == 8) ? 11 : 8;
                                            if (GameEngine.racers[j + 1].mode2 == 1) {
                                                GameEngine.racers[j].placeRelative(GameEngine.racers[j + 1], spacing);
                                            }
                                            if (GameEngine.racers[j].mode2 == 1) {
                                                GameEngine.racers[j].targetSpeed = (GameEngine.racers[j].speed = GameEngine.playerRacer.speed * 80 / 100);
                                                if (GameEngine.racers[j].targetSpeed < GameEngine.racers[j].posZ >> 3) {
                                                    GameEngine.racers[j].targetSpeed = (GameEngine.racers[j].speed = GameEngine.playerRacer.posZ >> 3);
                                                }
                                                GameEngine.racers[j].state = 2;
                                            }
                                        }
                                    }
                                    this.mode = 2;
                                    int first;
                                    // This finds the first racer in mode 1 among all but the last.
                                    // Only when that is the second-to-last racer is it moved to
                                    // mode 2. If none is found, first equals length - 1 and
                                    // nothing changes.
                                    for (first = 0; first < GameEngine.racers.length - 1 && GameEngine.racers[first].mode != 1; ++first) {}
                                    if (first == GameEngine.racers.length - 2) {
                                        GameEngine.racers[first].mode = 2;
                                    }
                                }
                                break;
                            }
                            case 2: {
                                if (!GameEngine.playerRacer.attacking) {
                                    this.targetSpeed = cappedSpeed * (80 - slowdown) / 100;
                                }
                                if (this.targetSpeed < Tuning.minTargetSpeed) {
                                    this.targetSpeed = Tuning.minTargetSpeed;
                                }
                                this.speed = this.targetSpeed;
                                this.state = 2;
                                if (nearFinish) {
                                    this.displayHp = 0;
                                    break;
                                }
                                // While the leader is within leadLimit ranks and well clear, every
                                // racer's mode is reassigned. On stage 8 the leader keeps its
                                // mode; elsewhere the leader's own index is skipped. Since k
                                // exceeds the leader's index, k - 1 is never negative.
                                if (GameEngine.playerRacer.maxHp <= leadLimit) {
                                    if (distanceTo < -1024) {
                                        for (int k = 0; k < GameEngine.racers.length; ++k) {
                                            if (GameEngine.stage == 8) {
                                                if (GameEngine.racers[k] != GameEngine.playerRacer) {
                                                    if (k == 1) {
                                                        GameEngine.racers[k].mode = 3;
                                                    }
                                                    else {
                                                        GameEngine.racers[k].mode = 2;
                                                    }
                                                }
                                            }
                                            else if (k < GameEngine.playerRacer.maxHp) {
                                                GameEngine.racers[k].mode = 5;
                                            }
                                            else if (k > GameEngine.playerRacer.maxHp) {
                                                GameEngine.racers[k].mode = 3;
                                                if (distanceTo < -2048) {
                                                    GameEngine.racers[k].placeRelative(GameEngine.racers[k - 1], -(1 + 5 * (k - GameEngine.playerRacer.maxHp - 1)));
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                // bonusLaps works as a timer, and reaching attackTime triggers a
                                // regroup only when the leader is also well clear.
                                if (this.displayHp >= attackTime) {
                                    if (distanceTo < -1024) {
                                        if (GameEngine.playerRacer.maxHp <= leadLimit || (GameEngine.stage != 8 && GameEngine.furthestRank - GameEngine.playerRacer.maxHp >= 2)) {
                                            for (int k = 0; k < GameEngine.racers.length; ++k) {
                                                if (k < GameEngine.playerRacer.maxHp) {
                                                    if (GameEngine.playerRacer.maxHp > leadLimit) {
                                                        GameEngine.racers[k].mode = 5;
                                                    }
                                                    else {
                                                        GameEngine.racers[k].mode = 3;
                                                    }
                                                }
                                                else if (k > GameEngine.playerRacer.maxHp) {
                                                    GameEngine.racers[k].mode = 3;
                                                    if (distanceTo < -2) {
                                                        GameEngine.racers[k].placeRelative(GameEngine.racers[k - 1], -(2 + 5 * (k - GameEngine.playerRacer.maxHp - 1)));
                                                    }
                                                }
                                            }
                                            GameEngine.furthestRank = GameEngine.playerRacer.maxHp;
                                        }
                                        this.displayHp = 0;
                                    }
                                    break;
                                }
                                if (distanceTo >= 0 && distanceTo <= 4096) {
                                    GameEngine.triggerEvent(5);
                                    this.mode = 4;
                                }
                                break;
                            }
                            case 3: {
                                if (!GameEngine.playerRacer.attacking) {
                                    if (GameEngine.playerRacer.baseSpeed > 0) {
                                        if (GameEngine.stage != 8 && distanceTo <= 1024) {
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
                                    else if (GameEngine.stage != 8 && distanceTo <= 1024) {
                                        this.targetSpeed = cappedSpeed * (130 - slowdown) / 100;
                                    }
                                    else {
                                        this.targetSpeed = cappedSpeed * (115 - slowdown) / 100;
                                    }
                                }
                                else {
                                    this.targetSpeed = baseSpeed;
                                }
                                // Racers ahead of the leader are capped at the leader's scaled
                                // count value.
                                if (this.maxHp < GameEngine.playerRacer.maxHp && this.targetSpeed > followCap) {
                                    this.targetSpeed = followCap;
                                }
                                if (this.targetSpeed < Tuning.crawlSpeed) {
                                    this.targetSpeed = Tuning.crawlSpeed;
                                }
                                this.speed = this.targetSpeed;
                                this.state = 4;
                                if (nearFinish) {
                                    this.speed = cappedSpeed;
                                    this.mode = 2;
                                }
                                else if (GameEngine.playerRacer.maxHp > leadLimit && distanceTo > 4096) {
                                    if (GameEngine.stage != 0 && GameEngine.stage != 8 && GameEngine.stage != 6 && GameEngine.stage != 5) {
                                        this.displayHp = 0;
                                    }
                                    this.speed = cappedSpeed;
                                    GameEngine.triggerEvent(4);
                                }
                                // On stage 9 a racer just behind the leader has its timer reset
                                // and matches the leader's capped speed.
                                if (GameEngine.stage == 9 && distanceTo > 0 && distanceTo < 1024) {
                                    this.displayHp = 0;
                                    this.speed = cappedSpeed;
                                    GameEngine.triggerEvent(4);
                                }
                                break;
                            }
                            case 4: {
                                // Beyond the speed and distance window, only the racer found by
                                // the leader's preceding order, or by the next order, may steer.
                                if (this.itemType <= 0 && this.speed > (40 << 12) * 10 / 36 && GameEngine.playerRacer.speed > (40 << 12) * 10 / 36
                                        && distanceTo > -this.cachedBounds[11] && distanceTo < 4096
                                        && (this == findByRank(GameEngine.playerRacer.precedingRank())
                                        || this == findByRank((GameEngine.playerRacer.maxHp >= GameEngine.racers.length + 1) ? -1 : (GameEngine.playerRacer.maxHp + 1)))) {
                                    final int divisor = 10 * GameEngine.unitScale / 1024;
                                    int step;
                                    if (distanceTo <= 2048) {
                                        step = (int)((long)11377 * delta + 2048 >> 12) / divisor;
                                    }
                                    else {
                                        step = (int)((long)13653 * delta + 2048 >> 12) / divisor;
                                    }
                                    final int previousOffset = this.screenX;
                                    if (GameEngine.playerRacer.screenX > this.screenX) {
                                        this.screenX += step;
                                        if (GameEngine.playerRacer.screenX < this.screenX) {
                                            this.screenX = GameEngine.playerRacer.screenX;
                                        }
                                    }
                                    else if (GameEngine.playerRacer.screenX < this.screenX) {
                                        this.screenX -= step;
                                        if (GameEngine.playerRacer.screenX > this.screenX) {
                                            this.screenX = GameEngine.playerRacer.screenX;
                                        }
                                    }
                                    // undo the sideways move if it ran into another racer
                                    if (this.checkOpponentApproach() != -1) {
                                        this.screenX = previousOffset;
                                    }
                                }
                                // On stage 2 a racer 4096 or more behind the leader drops back to
                                // mode 3 and restarts its timer.
                                if (GameEngine.stage == 2 && distanceTo <= -4096) {
                                    this.mode = 3;
                                    this.displayHp = 0;
                                }
                                else if (distanceTo > 4096) {
                                    this.targetSpeed = recappedSpeed * (80 - slowdown) / 100;
                                    if (this.targetSpeed < Tuning.minTargetSpeed) {
                                        this.targetSpeed = Tuning.minTargetSpeed;
                                    }
                                    if (this == findByRank(GameEngine.playerRacer.precedingRank())) {
                                        this.displayHp = 0;
                                        if (GameEngine.stage != 9) {
                                            GameEngine.triggerEvent(2);
                                        }
                                        // This break skips the midSpeed floor, the
                                        // leader.baseSpeed2 cap, setPlayerRange and the bonusLaps
                                        // increment below, so targetSpeed keeps the 80% value from
                                        // just above.
                                        break;
                                    }
                                }
                                else if (distanceTo >= 2048) {
                                    this.targetSpeed = recappedSpeed * (75 - slowdown) / 100;
                                    this.displayHp = 0;
                                }
                                else if (distanceTo >= 0) {
                                    this.targetSpeed = recappedSpeed * (70 - slowdown) / 100;
                                    if (GameEngine.playerRacer.state >= 3) {
                                        // Half of attackTime is added on each such frame, so the
                                        // timer runs out within a few frames while the leader is
                                        // in state 3 or above.
                                        this.displayHp += attackTime >> 1;
                                    }
                                }
                                else if (distanceTo >= -this.cachedBounds[11]) {
                                    this.speed = recappedSpeed;
                                    this.targetSpeed = recappedSpeed;
                                    if (GameEngine.playerRacer.state >= 3) {
                                        // Setting bonusLaps to exactly attackTime means the later
                                        // "+= delta" pushes it past attackTime, so event 2 fires
                                        // in this same frame whenever delta is positive and the
                                        // stage is not 9.
                                        this.displayHp = attackTime;
                                    }
                                }
                                else if (distanceTo >= -1024) {
                                    this.targetSpeed = (this.speed = recappedSpeed * (102 - slowdown) / 100);
                                    if (GameEngine.playerRacer.state >= 3) {
                                        this.displayHp = attackTime;
                                    }
                                }
                                else {
                                    this.targetSpeed = (this.speed = recappedSpeed * (120 - slowdown) / 100);
                                    if (GameEngine.playerRacer.state >= 3) {
                                        this.displayHp = attackTime;
                                    }
                                }
                                if (this.targetSpeed < Tuning.midSpeed) {
                                    this.targetSpeed = (this.speed = this.speed + Tuning.midSpeed >> 1);
                                }
                                if (this.targetSpeed > leader.posZ) {
                                    this.targetSpeed = leader.posZ;
                                }
                                applyTargetSpeed(-1, this.targetSpeed);
                                this.state = 2;
                                this.displayHp += delta;
                                if (this.displayHp > attackTime && GameEngine.stage != 9) {
                                    GameEngine.triggerEvent(2);
                                }
                                break;
                            }
                            // Mode 5 trails at 95% of the capped speed, never below crawlSpeed.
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
        final int minOffset = -GameEngine.roadHalfWidth + ((GameEngine.segmentFlags[this.frameIndex2] & 0x1) * GameEngine.laneWidth + this.cachedBounds[5 + this.nextAnimState]);
        final int maxOffset = GameEngine.roadHalfWidth - ((GameEngine.segmentFlags[this.frameIndex2] >> 1 & 0x1) * GameEngine.laneWidth + this.cachedBounds[5 + this.nextAnimState]);
        if (this.screenX < minOffset) {
            this.screenX = minOffset;
        }
        if (this.screenX > maxOffset) {
            this.screenX = maxOffset;
        }
        // Physics runs after the clamp. The catch-up and attacking paths return earlier and skip
        // the clamp.
        this.stepPhysics(delta);
    }

    static void addHarrow() {
        addHarrow(false);
    }

    static void addHarrow(boolean random) {
        Racer harrow = GameEngine.harrowRacer;
        if (harrow.enabled && !harrow.attacking) {
            return;
        }
        int offset = pickStartSlot();
        // The position is overwritten before the lane check, so the early return below leaves it
        // moved but not activated.
        harrow.placeRelative(GameEngine.playerRacer, offset);
        // Bit 0 of trackFlags blocks the leftmost lane and bit 1 the rightmost. When every lane is
        // blocked, no spawn happens.
        int leftBlocked = GameEngine.segmentFlags[harrow.frameIndex2] & 1;
        int rightBlocked = GameEngine.segmentFlags[harrow.frameIndex2] >> 1 & 1;
        if (leftBlocked + rightBlocked >= GameEngine.laneCount) {
            return;
        }
        if (random) {
            // The range is inset one lane width from each edge, plus one more for each blocked
            // side lane.
            harrow.screenX = GameEngine.randomBetween(
                    -GameEngine.roadHalfWidth + leftBlocked * GameEngine.laneWidth + GameEngine.laneWidth,
                    GameEngine.roadHalfWidth - rightBlocked * GameEngine.laneWidth - GameEngine.laneWidth);
        } else {
            new StringBuffer().append("AddHarrow _segYOn=").append(harrow.drawX).append(" _segOn=").append(harrow.frameIndex2)
                    .append(" _lapOn=").append(harrow.bounceSpeed);
            int lane;
            // Takes the outermost free lane on a randomly chosen side.
            if (GameEngine.randomInRange(0, 2) == 0) {
                lane = leftBlocked;
            } else {
                lane = GameEngine.laneCount - rightBlocked - 1;
            }
            harrow.screenX = GameEngine.laneStartX + GameEngine.laneWidth * lane;
        }
        // The anchors record the spawn point. phase 0 waits for contact.
        harrow.enabled = true;
        harrow.attacking = false;
        harrow.screenY = harrow.screenX;
        harrow.drawY = harrow.drawX;
        harrow.frameTimer = harrow.frameIndex2;
        harrow.bounceTimer = harrow.bounceSpeed;
        harrow.lap = 0;
    }

    final void update2(int delta) {
        if (!enabled) {
            return;
        }
        if (lap == 0) {
            // Contact with the player: a player in state 5 or higher knocks it aside (phase 2).
            // Otherwise the player takes the effect and it stops acting here (phase 1).
            if (collide(GameEngine.playerRacer, false)) {
                if (GameEngine.playerRacer.state >= 5) {
                    lap = 2;
                    fadeTimer = 100;
                    itemType = Limits.burnDuration;
                } else {
                    GameEngine.flushEvents();
                    GameEngine.playerRacer.onHit(this, 16, GameEngine.playerRacer.speed);
                    lap = 1;
                }
            } else {
                // Once it is behind the player it retires without contact.
                if (distanceTo(GameEngine.playerRacer) < 0) {
                    enabled = false;
                }
            }
            // Other racers are hit in the same tick even if phase changed just above.
            for (int i = 0; i < GameEngine.racers.length; i++) {
                if (GameEngine.racers[i] != null && GameEngine.playerRacer != GameEngine.racers[i]
                        && collide(GameEngine.racers[i], false)) {
                    GameEngine.racers[i].onHit(this, 16, GameEngine.racers[i].speed);
                }
            }
        } else if (lap == 2) {
            if (itemType > 0) {
                itemType -= delta;
            }
            // Rides along with the player at cooldown distance. cooldown falls by delta * 200 /
            // 4096, so with delta 4096 it drops 200 per tick and passes -1000 on the sixth tick
            // from 100, which deactivates it.
            copyPosition(GameEngine.playerRacer, fadeTimer);
            // Slide towards the edge of the road on the side it is already on
            if (screenX > 0) {
                int step = Math.min(Math.max(delta, 0), GameEngine.maxStep);
                int blocked = GameEngine.segmentFlags[frameIndex2] >> 1 & 1;
                // Moves a step/4096 share of the gap toward a point 200 beyond the free road edge,
                // with step capped at maxStep. With step 1024, each tick covers a quarter of what
                // remains.
                screenX = screenX + (step * (GameEngine.roadHalfWidth - blocked * GameEngine.laneWidth + 200 - screenX) >> 12);
            } else {
                int step = Math.min(Math.max(delta, 0), GameEngine.maxStep);
                int blocked = GameEngine.segmentFlags[frameIndex2] & 1;
                screenX = screenX + (step * (-GameEngine.roadHalfWidth + blocked * GameEngine.laneWidth - 200 - screenX) >> 12);
            }
            fadeTimer -= delta * 200 >> 12;
            if (fadeTimer < -1000) {
                enabled = false;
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
            nextAnimState = 0;
            gameTime = 2;
            bgOffsetX = 0;
            bgScroll = Limits.countdownStart;
            raceCount = 0;
        }
        heading = 0;
        trackAngle = 0;
        // lateralOffset must be set before move, because the curve scaling reads it.
        screenX = lateral;
        screenY = screenX;
        screenDepth = 0;
        bounceSpeed = lap;
        frameIndex2 = segment;
        drawX = segY;
        // Advances before lastLane and the anchors are taken, so they record the advanced spot.
        move(advance);
        bounceTimer = bounceSpeed;
        drawY = drawX;
        frameTimer = frameIndex2;
        crashState = 0;
        fadeTarget = 0;
        fadeTimer = 0;
        speed = 0;
        lateralSpeed = 0;
        lateralTarget = 0;
        state = 2;
        targetSpeed = posZ;
        pathIndex = 1;
        hasItem = false;
        attacking = false;
        stunned = false;
        itemType = 0;
        displayHp = 0;
        laneOffset = 0;
        braking = 0;
        steeringLeft = false;
        cameraX = Limits.startBlinkDelay;
        this.lap = -1;
        hitCount = 0;
        hitCooldown = hitCount;
        if (mode2 == 3 && mode2 == 2) {
            enabled = false;
        } else {
            enabled = true;
        }
        finished = false;
        lapTimer = 10;
        if (GameEngine.gameMode == 2 && mode2 == 1) {
            // Doubles the tick budget from 10 to 20 for mode2 1 racers in game mode 2.
            lapTimer <<= 1;
        }
        gameTime = 4;
        // This final assignment overrides the earlier bgOffsetY and depends on the start segment's
        // bump flag.
        cameraX = GameEngine.bumpTiles[frameIndex2] ? Limits.bumpBlinkDelay : Limits.startBlinkDelay;
        animPosition = 0;
    }

    private void drainStamina() {
        if (mode2 == 1 || mode2 == 3) {
            int drain = GameEngine.readStat(2, 6);
            // States 3 to 7 roll with a larger first argument. animTick never goes below 0.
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
            lapTimer -= drain;
            if (lapTimer < 0) {
                lapTimer = 0;
            }
        }
    }

    public final void loadCurve(SpriteSheet sheet, int i) {
        // There are 31 cells, each with a dx and dy pair. -999 marks a cell that has no point, and
        // cell indexes of 31 or more are dropped. i must be below 12.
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

    /**
     * The player's sheet loses its tile data only when neither special mode (sheet 8), another
     * racer, nor sheet 15 uses the same sheet.
     */
    static void refreshSprites() {
        int ladyIndex = GameEngine.spriteIndexTable[GameEngine.playerRacer.typeIndex][4];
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
        GameEngine.spriteSheets[15].packTilePixels(0, -1);
        GameEngine.spriteSheets[ladyIndex].enableBank(true);
        if (GameEngine.playerRacer.airborne2) {
            GameEngine.spriteSheets[ladyIndex].setPaletteBank(GameEngine.playerRacer.nextPathIndex);
            GameEngine.spriteSheets[ladyIndex].resetVisited();
            GameEngine.spriteSheets[ladyIndex].markVisited(0, 3);
            GameEngine.spriteSheets[ladyIndex].markVisited(5, 10);
            GameEngine.spriteSheets[ladyIndex].fillMissingBanks(GameEngine.playerRacer.nextPathIndex);
            // visited is cleared only after fillMissingBanks has used it.
            GameEngine.spriteSheets[ladyIndex].visited = null;
            GameEngine.spriteSheets[ladyIndex].createBankImages(GameEngine.playerRacer.nextPathIndex, 4, 4, false);
            GameEngine.spriteSheets[ladyIndex].createBankImages(GameEngine.playerRacer.nextPathIndex, 11, 11, false);
        } else {
            GameEngine.spriteSheets[ladyIndex].setPaletteBank(GameEngine.playerRacer.nextPathIndex);
            GameEngine.spriteSheets[ladyIndex].resetVisited();
            GameEngine.spriteSheets[ladyIndex].markVisited(0, 3);
            GameEngine.spriteSheets[ladyIndex].markVisited(5, 10);
            GameEngine.spriteSheets[ladyIndex].fillMissingBanks(GameEngine.playerRacer.nextPathIndex);
            GameEngine.spriteSheets[ladyIndex].visited = null;
            GameEngine.spriteSheets[ladyIndex].createBankImages(GameEngine.playerRacer.nextPathIndex, 4, 4, false);
        }

        // Column 6's sheet is reloaded on every call.
        GameEngine.spriteSheets[GameEngine.spriteIndexTable[GameEngine.playerRacer.typeIndex][6]] = GameEngine.loadSpriteSheet(GameEngine.spriteIndexTable[GameEngine.playerRacer.typeIndex][6], 1, true, true);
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
        GameEngine.racers[index].enabled = true;
        GameEngine.racers[index].lap = 0;
        GameEngine.racers[index].shakeX = levelPercents[(index << 2) + 1];
        GameEngine.racers[index].hpTimer = levelPercents[index << 2];

        int rand = 0;
        if (GameEngine.randomInRange(0, 100) < hpTimer) {
            rand = GameEngine.randomInRange(-10, 11);
        }

        // Base distance plus jitter, held to 0..100. For slot 2, base 75 with jitter -10 gives 65.
        GameEngine.racers[index].shakeY = levelPercents[(index << 2) + 2] + rand;
        GameEngine.racers[index].shakeY = GameEngine.racers[index].shakeY < 0 ? 0 : GameEngine.racers[index].shakeY;
        GameEngine.racers[index].shakeY = GameEngine.racers[index].shakeY > 100 ? 100 : GameEngine.racers[index].shakeY;
        GameEngine.racers[index].shakeTimer = levelPercents[(index << 2) + 3];
    }

    /**
     * multBy100 is a percent change: 25 turns 80 into 100, and -100 zeroes each weight. Integer
     * division truncates.
     */
    public final void scaleWeights(int multBy100) {
        this.acceleration = (multBy100 + 100) * this.acceleration / 100;
        this.deceleration = (multBy100 + 100) * this.deceleration / 100;
        this.steering = (multBy100 + 100) * this.steering / 100;
        this.turnRate = (multBy100 + 100) * this.turnRate / 100;
    }

    /**
     * Wraps at most one lap, so |offset| must be below trackLength.
     */
    private void placeRelative(Racer other, int offset) {
        bounceSpeed = other.bounceSpeed;
        frameIndex2 = other.frameIndex2 + offset;
        if (frameIndex2 < 0) {
            bounceSpeed--;
            frameIndex2 += GameEngine.trackLength;
            return;
        }
        if (frameIndex2 >= GameEngine.trackLength) {
            bounceSpeed++;
            frameIndex2 -= GameEngine.trackLength;
        }
    }

    private void copyPosition(Racer one, int dist) {
        frameIndex2 = one.frameIndex2;
        drawX = one.drawX;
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
            int radius = ((SpriteConstants.curveRadiusScale << 10) << 12) / Math.abs(GameEngine.segmentCurve[this.frameIndex2]) + 2048 >> 12;
            int laneRadius = radius + (GameEngine.segmentCurve[this.frameIndex2] > 0 ? screenX : -screenX);
            int step = dist;
            if (laneRadius != 0) {
                int scaled = radius * (((SpriteConstants.curveRadiusScale * dist) << 12) / laneRadius) / SpriteConstants.curveRadiusScale;
                step = scaled + 2048 >> 12;
            }
            dist = step;
        }

        if (mode2 == 0 && hitCount != 2 && attackTimer <= 0) {
            // Heading change is curve * dist / 1024 * 2252 / 4096, rounded. A move that crosses
            // segments is split so each segment's curve counts only for the distance travelled
            // inside it.
            int dw = (GameEngine.segmentCurve[this.frameIndex2] * dist / 1024 * 2252) + 2048 >> 12;
            if (GameEngine.frozen || braking != 0 || state == 1) {
                dw = 0;
            }
            if (drawX + dist < 1024) {
                if (braking == 0) {
                    heading += dw;
                    trackAngle += dw;
                    GameEngine.trackOffset += dw;
                }
            } else {
                int firstPart = 1024 - drawX;
                int firstDw = (GameEngine.segmentCurve[this.frameIndex2] * firstPart / 1024 * 2252) + 2048 >> 12;
                if (braking == 0) {
                    heading += firstDw;
                    trackAngle += firstDw;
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
                        trackAngle += segDw;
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
                        trackAngle += segDw;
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
                // The limit falls linearly from bubbleBaseY at min speed to bubbleBaseY -
                // bubbleSpanY at max. Speeds below min are not clamped, so the limit rises above
                // bubbleBaseY there. min is 136533 and max is 341333.
                headingLimit = SpriteConstants.lowSpeedHeadingLimit - SpriteConstants.headingLimitRange * (speed - min) / (max - min);
            }
            // heading is always clamped, but accumY and trackOffset are clamped only while not
            // braking.
            if (heading > headingLimit) {
                heading = headingLimit;
            } else if (heading < -headingLimit) {
                heading = -headingLimit;
            }
            if (braking == 0) {
                if (trackAngle > headingLimit) {
                    trackAngle = headingLimit;
                } else if (trackAngle < -headingLimit) {
                    trackAngle = -headingLimit;
                }
            }
            // The camera follows after heading is clamped. The player skips it while attacking.
            if (this != GameEngine.playerRacer || !attacking) {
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
        this.drawX += dist;

        while (this.drawX >= 1024) {
            if (mode2 == 0) {
                // The totals are updated before the index changes, so they use the segment being
                // left.
                GameEngine.totalCurve += GameEngine.segmentCurve[this.frameIndex2];
                GameEngine.totalOffset += GameEngine.segmentOffset[this.frameIndex2];
            }
            this.drawX -= 1024;
            this.frameIndex2++;
            if (this.frameIndex2 >= GameEngine.trackLength) {
                this.bounceSpeed++;
                this.frameIndex2 = 0;
            }
        }

        while (this.drawX < 0) {
            if (mode2 == 0) {
                GameEngine.totalCurve -= GameEngine.segmentCurve[this.frameIndex2];
                GameEngine.totalOffset -= GameEngine.segmentOffset[this.frameIndex2];
            }
            this.drawX += 1024;
            this.frameIndex2--;
            if (this.frameIndex2 < 0) {
                this.frameIndex2 = GameEngine.trackLength - 1;
                this.bounceSpeed--;
            }
        }
    }

    /**
     * Only ranks 1 to racers.length - 1 are searched. Every racers entry must be non-null.
     */
    private static Racer findByRank(int order) {
        if (order >= 1 && order <= GameEngine.racers.length - 1) {
            for (int i = 0; i < GameEngine.racers.length; i++) {
                if (GameEngine.racers[i].maxHp == order) {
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
        if (this.maxHp <= 0) {
            return -1;
        }
        return this.maxHp - 1;
    }

    /**
     * Only elapsed is cleared. duration, laneOffsets and flags keep old values until a slot is
     * refilled.
     */
    static void resetCooldowns() {
        for (int i = 0; i < 5; i++) {
            elapsed[i] = 0;
        }
        cursorX = 0;
        fireInput = 0;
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
            if (cursorX > 0) {
                cursorX -= delta;
            }
            // Fill the next slot of the five-entry ring
            if (cursorX <= 0) {
                elapsed[fireInput] = life;
                duration[fireInput] = life;
                cursorX = Limits.puffInterval;
                // After five refills, the oldest slot is overwritten.
                laneOffsets[fireInput] = GameEngine.randomInRange(-spread, spread + 1);
                flags[fireInput] = 0;
                fireInput = (fireInput + 1) % 5;
            }
        }
    }

    final void tick(int n) {
        int n2 = n;
        Racer this_ = this;

        if (this_.attacking) {
            if (this_.itemType > n2) {
                this_.itemType -= n2;
            } else {
                this_.itemType = 0;
            }
            if (this_.mode2 == 0) {
                // Eases speed toward zero by clamp(n*1.5, 0, fixedOne)/4096 of its value; with n
                // 100 the factor is 150, so a speed of 8192 drops by 300 to 7892.
                this_.speed += Math.min(Math.max(n2 * 3 >> 1, 0), GameEngine.unitScale) * (0 - this_.speed) >> 12;
                this_.laneOffset += Math.min(Math.max(n2 * 3 >> 1, 0), GameEngine.unitScale) * (0 - this_.laneOffset) >> 12;
                // Stops only once slow, with almost no lateral drift, on the ground, with burn
                // spent, and before the race has ended.
                if (this_.speed < 11377 && Math.abs(this_.laneOffset) < 50 && this_.crashState == 0 && this_.itemType == 0 && !GameEngine.raceEnded) {
                    if (!(GameEngine.sidekick.enabled && !GameEngine.sidekick.attacking) && (!GameEngine.rival.enabled || GameEngine.rival.lap != 1)) {
                        GameEngine.stateTimer = SpriteConstants.stopStateTime;
                        GameEngine.changeState(34);
                    } else {
                        GameEngine.handleStop();
                    }
                }
            } else if (!GameEngine.raceEnded) {
                int n3;
                // Caps speed at 28/32 of the player's speed minus 5688; a player speed of 20000
                // allows at most 11812.
                if ((n3 = (GameEngine.playerRacer.speed * 28 >> 5) - 5688) < this_.speed) {
                    this_.speed = n3;
                }
                if (this_.speed <= 0) {
                    this_.speed = 0;
                    this_.laneOffset = 0;
                }
                if (this_.itemType <= 0) {
                    this_.hasItem = false;
                    // In game mode 9 the racer is removed rather than just leaving the attack.
                    if (GameEngine.gameMode != 9) {
                        this_.attacking = false;
                    } else {
                        this_.enabled = false;
                    }
                    if (this_.mode2 == 1) {
                        if (this_.stunned && GameEngine.gameMode == 3) {
                            this_.initialize(this_.bounceSpeed, this_.frameIndex2, this_.drawX, 0, 0);
                            this_.placeRelative(GameEngine.playerRacer, 15);
                            this_.speed = this_.posZ;
                            this_.mode = 2;
                        } else if (GameEngine.gameMode != 9 && (GameEngine.gameMode != 5 || GameEngine.stageCounter >= this_.maxHp + 1)) {
                            this_.initialize(this_.bounceSpeed, this_.frameIndex2, this_.drawX, 0, 0);
                        }
                    } else if (this_.mode2 == 3) {
                        GameEngine.sidekick.enabled = false;
                    }
                }
            }
        } else if (this_.itemType > 0) {
            // Outside an attack burnLevel can end below zero here; the attacking branch floors it
            // at 0 instead.
            this_.itemType -= n2;
            if (this_.itemType <= 0) {
                this_.hasItem = false;
            }
        }
        if (this_.screenDepth != 0) {
            // bounceSpeed steps 20 toward zero each tick while the offset moves 20 in its sign
            // direction.
            this_.screenX += ((this_.screenDepth > 0) ? 20 : -20);
            this_.screenDepth += ((this_.screenDepth <= 0) ? 20 : -20);
            if (this_.screenDepth == 0 && this_.mode2 == 3) {
                this_.lap = 2;
            }
        }
        this_ = this;
        if (!GameEngine.raceEnded) {
            final int n4 = this_.cachedBounds[5 + this_.nextAnimState];
            final int n5 = this_.cachedBounds[5 - this_.nextAnimState];
            final int n6 = this_.screenX - n4;
            final int n7 = this_.screenX + n5;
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
                if (this_.screenX < n12 + n4) {
                    if (this_.braking != 0) {
                        Racer.soundEnabled = true;
                    }
                    this_.screenX = n12 + n4;
                    // A widened edge or being airborne means no wall hit: the racer is only pushed
                    // back in bounds and its heading reset unless locked. Otherwise a wall hit is
                    // applied and speeds of at least 11377 lose 1/16, e.g. 16000 drops to 15000.
                    if (n9 != 0 || this_.crashState != 0) {
                        if (this_.turnAngle == 0) {
                            this_.heading = 0;
                            this_.trackAngle = 0;
                        }
                    } else {
                        this_.onHit(null, 128, this_.speed);
                        this_.attackTimer = Limits.wallBlockTime;
                        if (this_.state < 5 && this_.speed >= 11377) {
                            this_.speed -= this_.speed >> 4;
                        }
                    }
                }
                if (this_.screenX > n13 - n5) {
                    if (this_.braking != 0) {
                        Racer.soundEnabled = true;
                    }
                    this_.screenX = n13 - n5;
                    if (n11 != 0 || this_.crashState != 0) {
                        if (this_.turnAngle == 0) {
                            this_.heading = 0;
                            this_.trackAngle = 0;
                        }
                    } else {
                        this_.onHit(null, 256, this_.speed);
                        this_.attackTimer = Limits.wallBlockTime;
                        if (this_.state < 5 && this_.speed >= 11377) {
                            this_.speed -= this_.speed >> 4;
                        }
                    }
                }
                // Roadside objects are checked only while animStart differs from the current
                // segment.
                if (this_.frameTimer != this_.frameIndex2) {
                    int missed = 0;
                    int n14 = 0;
                    for (int i = 0; i < (perSegment = GameEngine.objectsPerSegment); ++i) {
                        int n15;
                        // The top 4 bits of a packed object give its kind, the low 16 bits its index
                        if (((n15 = GameEngine.segmentObjects[this_.frameIndex2 * perSegment + i]) >> 28 & 0xF) == 3) {
                            final int n16 = n15 & 0xFFFF;
                            if (GameEngine.objectDefs[n16] == null) {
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
                                n17 = -GameEngine.objectDefs[n16][1] - offset - GameEngine.roadHalfWidth + n8 * GameEngine.laneWidth;
                                n18 = -GameEngine.objectDefs[n16][0] - offset - GameEngine.roadHalfWidth + n8 * GameEngine.laneWidth;
                            } else {
                                n17 = GameEngine.objectDefs[n16][0] + offset + GameEngine.roadHalfWidth - n10 * GameEngine.laneWidth;
                                n18 = GameEngine.objectDefs[n16][1] + offset + GameEngine.roadHalfWidth - n10 * GameEngine.laneWidth;
                            }
                            this_.hitObject(n16, this_.frameIndex2 * perSegment + i, this_.frameIndex2, n6, n7, n17, n18, true);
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
                            final int n27 = GameEngine.objectDefs[n25][0] + n26;
                            final int n28 = GameEngine.objectDefs[n25][1] + n26;
                            // Parsed as (other column and not -1) or (not available), so an item
                            // is skipped when it belongs to another column or has already been
                            // consumed.
                            if (n22 != this_.bounceSpeed && n22 != -1 || n24 != 0) {
                                continue;
                            }
                            if (n20 == 6) {
                                this_.hitObject(n25, this_.frameIndex2 * perSegment + i, this_.frameIndex2, n6, n7, n27, n28, true);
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
                                countFinish(n20);
                                GameEngine.addTime(n29 * Tuning.timeUnit);
                                GameEngine.showMessage(GameEngine.getText(1134), 36, 114);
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
                                countFinish(n20);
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
                                if (this_.crashState == 0 && n6 <= n28 && n7 >= n27) {
                                    if (this_.braking != 0) {
                                        Racer.soundEnabled = true;
                                    }
                                    if (GameEngine.gameMode == 1) {
                                        // In game mode 1 hitting a kind-9 item halves speed and
                                        // pays 1000 per unit; other modes count it as pickups
                                        // instead.
                                        this_.speed >>= 1;
                                    }
                                    GameEngine.shakeScreen(500, 1, 0, 3);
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
                                countFinish(n20);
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
                this_.checkObstacles();
            }
        }
        if (mode2 == 0) {
            updatePhysics(n);
            animState = 0x4 + nextAnimState;
        } else if (mode2 == 1) {
            if (mode != 0) {
                updateRacer(n);
                if (!attacking && enabled) {
                    collide(GameEngine.playerRacer, false);
                }
            }
        } else if (mode2 == 3) {
            updateMovement(n);
            if (!attacking && enabled) {
                collide(GameEngine.playerRacer, false);
            }
        } else if (mode2 == 2) {
            int dt = n;
            Racer self2 = this;
            if (enabled) {
                // Position at the start of the tick is recorded before any movement.
                self2.screenY = self2.screenX;
                self2.frameTimer = self2.frameIndex2;
                self2.drawY = self2.drawX;
                self2.bounceTimer = self2.bounceSpeed;
                // The leader flag is consumed in one tick: it sets the phase and skips steering
                // and speed changes for that tick.
                if (self2.hasItem) {
                    if (self2.attacking) {
                        self2.lap = 2;
                    } else {
                        self2.lap = 1;
                    }
                    self2.hasItem = false;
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
                    if (self2.lap == 1) {
                        // Phase 1 steers toward the side away from the player, 200 inside the road
                        // edge, and halves targetSpeed on every tick spent within 100 of that
                        // spot.
                        if (GameEngine.playerRacer.screenX - self2.screenX < 0) {
                            int idx = self2.frameIndex2;
                            int val = GameEngine.segmentFlags[idx];
                            int laneToggle = (val >> 1) & 1;
                            wanted = GameEngine.roadHalfWidth - (laneToggle * GameEngine.laneWidth) - 200;
                            if (self2.screenX > wanted - 100) {
                                self2.targetSpeed >>>= 1;
                            }
                        } else {
                            int idx = self2.frameIndex2;
                            int laneToggle = GameEngine.segmentFlags[idx] & 1;
                            wanted = -GameEngine.roadHalfWidth + (laneToggle * GameEngine.laneWidth) + 200;
                            if (self2.screenX < wanted + 100) {
                                self2.targetSpeed >>>= 1;
                            }
                        }
                        // The remaining distance becomes the lateral velocity goal for attackDelay
                        // below.
                        delta = wanted - self2.screenX;
                        wanted = delta;
                    } else if (self2.lap == 2 || self2.lap == 3) {
                        if (self2.lap == 2) {
                            self2.lap = 3;
                        }

                        if (self2.attacking) {
                            int oldSpeed = self2.speed;
                            int playerSpeed = GameEngine.playerRacer.speed;
                            // The XOR of two ints is non-negative exactly when their signs match,
                            // with zero counting as positive; matching signs give half the
                            // player's speed, otherwise a quarter.
                            if ((oldSpeed ^ playerSpeed) >= 0) {
                                self2.speed = GameEngine.playerRacer.speed >> 1;
                            } else {
                                self2.speed = GameEngine.playerRacer.speed >> 2;
                            }

                            int gap = GameEngine.playerRacer.screenX - self2.screenX;
                            int targetX = GameEngine.playerRacer.screenX;
                            // Aim at the player's near side, offset by the player's bound, rather
                            // than its centre.
                            if (gap >= 0) {
                                targetX -= GameEngine.playerRacer.cachedBounds[5 + self2.nextAnimState];
                            } else if (gap < 0) {
                                targetX += GameEngine.playerRacer.cachedBounds[5 + self2.nextAnimState];
                            }

                            int dist = targetX - self2.screenX;
                            int factor = 10;
                            // Clamp to fixedOne, then multiply and >> 12
                            int step = (int) (((long) (factor > GameEngine.unitScale ? GameEngine.unitScale : factor) * dist + 2048) >> 12);
                            self2.screenX += step;

                            if (self2.itemType < Limits.stopThreshold) {
                                self2.targetSpeed = 0;
                                self2.speed = 0;
                            }

                            if (self2.itemType < Limits.releaseThreshold) {
                                self2.lap = 5;
                            }
                        }
                    }

                    if (self2.lap == 5) {
                        self2.enabled = false;
                        // Leaving phase 5 deactivates the racer and keeps it within -1024..1024.
                        if (self2.screenX > 1024) {
                            self2.screenX = 1024;
                        } else if (self2.screenX < -1024) {
                            self2.screenX = -1024;
                        }
                    }

                    int attack = self2.laneOffset;
                    int rate = dt << 2;
                    int goal = wanted;
                    int cur = attack;
                    // Rate is dt*4 clamped to 0..fixedOne, and attackDelay closes rate/4096 of the
                    // gap to the goal; dt 50 gives 200, so a gap of 1000 moves it by 49.
                    int rateC = rate < 0 ? 0 : rate > GameEngine.unitScale ? GameEngine.unitScale : rate;

                    int diff = goal - cur;
                    self2.laneOffset = cur + ((int) (((long) rateC * diff + 2048) >> 12));
                }

                int velocity = self2.laneOffset * dt;
                // attackDelay acts as lateral velocity: offset grows by attackDelay*dt/4096,
                // rounded to nearest by the +2048.
                self2.screenX += velocity + 2048 >> 12;
                self2.steerAi(100);
                int scaledSpeed = self2.speed;
                int frameScale = dt;
                self2.lateralTarget = (int) ((long) scaledSpeed * frameScale + 2048 >> 12);
                // lastState is speed*dt/4096 rounded, then divided by 10*fixedOne/1024; fixedOne
                // must be at least 103 or that divisor is zero.
                self2.lateralTarget /= 10 * GameEngine.unitScale / 1024;
                self2.move(self2.lateralTarget);

                int distance = self2.distanceTo(GameEngine.playerRacer);
                // The racer is dropped once it is outside -1500..10740 of the player.
                if (distance < -1500 || distance > 10740) {
                    self2.enabled = false;
                }
                if (self2.crashState != 0) {
                    int accel = self2.fadeTarget;
                    // accelMul acts as vertical velocity, lowered by 2200*dt each tick; touching
                    // down marks the racer dead and clears height and velocity.
                    int jump = (accel + 2048 >> 12) * dt;
                    self2.crashState += jump + 2048 >> 12;
                    int air = self2.crashState;
                    int cool = self2.fadeTimer;
                    int drop = GameEngine.cosFixed(GameEngine.quarterAngleSteps - cool) * self2.lateralTarget;
                    self2.crashState = air - (drop + 2048 >> 12);
                    if (self2.crashState > self2.crashTimer) {
                        self2.crashTimer = self2.crashState;
                    }
                    self2.fadeTarget -= dt * 2200;
                    if (self2.crashState <= 0) {
                        self2.fading = true;
                        self2.fadeTarget = 0;
                        self2.crashState = 0;
                    }
                }
            } else {
                if (GameEngine.trafficEnabled) {
                    GameEngine.spawnTimer -= dt;
                    if (GameEngine.spawnTimer <= 0) {
                        GameEngine.spawnTimer = Limits.spawnInterval;
                        // 40% of spawns are fast and placed 10240 ahead; the rest also start ahead
                        // when the player outruns traffic, otherwise 1000 behind.
                        boolean lucky = GameEngine.randomInRange(0, 100) < 40;
                        boolean nearAhead = GameEngine.playerRacer.speed > Limits.maxTrafficSpeed;
                        boolean lucky1 = lucky;
                        Racer racer = self2;
                        if (!GameEngine.raceEnded) {
                            racer.laneOffset = 0;
                            racer.lateralSpeed = 0;
                            racer.lateralTarget = 0;
                            racer.crashState = 0;
                            int startOffset = (lucky1 || nearAhead) ? 10240 : -1000;
                            racer.bounceSpeed = GameEngine.playerRacer.bounceSpeed;
                            racer.copyPosition(GameEngine.playerRacer, startOffset);
                            racer.drawY = racer.drawX;
                            racer.frameTimer = racer.frameIndex2;
                            racer.screenY = racer.screenX;
                            racer.bounceTimer = racer.bounceSpeed;
                            racer.finished = lucky1;
                            int bitA = GameEngine.segmentFlags[racer.frameIndex2] & 1;
                            int bitB = GameEngine.segmentFlags[racer.frameIndex2] >> 1 & 1;
                            int span;
                            if (racer.finished) {
                                // Lanes available on one half, less one if that side's edge lane
                                // is closed by the segment flags.
                                span = (GameEngine.laneCount >> 1) - bitA;
                            } else {
                                span = (GameEngine.laneCount >> 1) - bitB;
                            }

                            int pick = GameEngine.randomInRange(1, span + 1);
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
                                racer.screenX = GameEngine.laneStartX + GameEngine.laneWidth * chosen;
                                racer.laneOffset = 0;
                                racer.lap = 0;
                                racer.enabled = true;
                                racer.attacking = false;
                                racer.sprite = GameEngine.spriteSheets[8];
                                racer.nextPathIndex = GameEngine.randomInRange(0, racer.sprite.paletteBankCount);
                            }
                        }
                    }
                }
            }
            if (!attacking && enabled) {
                for (int index = 0; index < GameEngine.racers.length; ++index) {
                    // active is rechecked on each pass so resolving stops once this racer is no
                    // longer active.
                    if (GameEngine.racers[index] != null && enabled) {
                        collide(GameEngine.racers[index], false);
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
        int n3 = trackAngle - GameEngine.cameraOffset;
        if (this.braking != 0) {
            // After finishing the camera is held within finSpawnX of accumY on either side.
            if (this.steeringLeft) {
                int n2;
                if ((n2 = this.trackAngle - GameEngine.cameraOffset) > SpriteConstants.driftCameraGap) {
                    GameEngine.cameraOffset = this.trackAngle - SpriteConstants.driftCameraGap;
                    return;
                }
                if (n2 < -SpriteConstants.driftCameraGap) {
                    GameEngine.cameraOffset = this.trackAngle + SpriteConstants.driftCameraGap;
                    return;
                }
            } else if (this.braking == -1) {
                // Braking -1 puts the camera finSpawnX ahead of accumY, never above 0; other
                // braking values put it finSpawnX behind, never below 0.
                if ((GameEngine.cameraOffset = this.trackAngle + SpriteConstants.driftCameraGap) > 0) {
                    GameEngine.cameraOffset = 0;
                    return;
                }
            } else if ((GameEngine.cameraOffset = this.trackAngle - SpriteConstants.driftCameraGap) < 0) {
                GameEngine.cameraOffset = 0;
                return;
            }
        } else if (this.turnAngle == 0) {
            // Unlocked, accumY drifts 5 per call toward the camera and stops on it instead of
            // passing it.
            if (n3 > 0) {
                this.trackAngle -= 5;
                if (this.trackAngle < GameEngine.cameraOffset) {
                    this.trackAngle = GameEngine.cameraOffset;
                    return;
                }
            } else if (n3 < 0) {
                this.trackAngle += 5;
                if (this.trackAngle > GameEngine.cameraOffset) {
                    this.trackAngle = GameEngine.cameraOffset;
                    return;
                }
            }
        } else {
            // Locked, the camera is held within fishSpawnY of accumY and otherwise closes 1/8 of
            // the gap, e.g. a gap of 80 moves it by 10.
            if (n3 > SpriteConstants.steerCameraGap) {
                GameEngine.cameraOffset = this.trackAngle - SpriteConstants.steerCameraGap;
                return;
            }
            if (n3 < -SpriteConstants.steerCameraGap) {
                GameEngine.cameraOffset = this.trackAngle + SpriteConstants.steerCameraGap;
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

    /**
     * Advances this racer by delta. In roll-out (GameEngine.autoDrive), input is ignored, speed
     * decays and a lean is picked automatically. Otherwise the keys drive drift, boost, brake and
     * steering before the position update, camera lean and effects. Speed thresholds here are
     * 12-bit fixed point, as the << 12 values show.
     */
    private void updatePhysics(int delta) {
        if (stunned) {
            // While finished the flash is refilled every frame; the speed check below can still
            // zero it for that frame.
            bestLap = 12000;
        }
        if (bestLap > 0) {
            bestLap -= GameEngine.frameTime;
            // 200 << 12 scaled by 10/36 is 227555. Above that speed the flash ends at once; at or
            // below it, the flash keeps counting down.
            if (speed > (200 << 12) * 10 / 36) {
                bestLap = 0;
            }
        }
        // The timer counts down only while speed is above engineSoundSpeed. Adding the interval
        // back, rather than resetting, keeps leftover time so the cadence does not shift with
        // frame length.
        if (speed > SpriteConstants.engineSoundSpeed && (bonusTotal -= delta) < 0) {
            bonusTotal += SpriteConstants.engineSoundInterval;
            GameEngine.playEffect(speed > SpriteConstants.engineHighSpeed ? 1 : 0);
        }
        if (hitScore > 0) {
            hitScore -= delta;
        }
        if (GameEngine.autoDrive) {
            // the car rolls out on its own: no input, speed decays
            laneOffset = 0;
            attackCount = 0;
            speed -= Limits.autoBrake * delta >> 12;
            if (speed < 0) {
                speed = 0;
            }
            targetSpeed = speed;
            stepPhysics(delta);
            hornTimer += delta;
            int centerStep;
            // This is the rounded 9102 * delta / 4096, divided by unitScale * 10 / 1024. With
            // delta 4096 and unitScale 4096 the step is 9102 / 40 = 227. unitScale must be at
            // least 103, or the divisor is 0. The clamps below stop at the center instead of
            // crossing it.
            if ((centerStep = speed == 0 ? 0 : (int) ((long) 9102 * delta + 2048 >> 12) / (10 * GameEngine.unitScale / 1024)) != 0) {
                // pull the car back toward the road center
                if (screenX < 0) {
                    screenX += centerStep;
                    if (screenX > 0) {
                        screenX = 0;
                    }
                } else if (screenX > 0) {
                    screenX -= centerStep;
                    if (screenX < 0) {
                        screenX = 0;
                    }
                }
            }
            if (!stunned) {
                // In mode 8, a racer at or within qualifyRank stops boosting and lifts off.
                if (bounceSpeed <= GameEngine.qualifyRank && GameEngine.gameMode == 8) {
                    state = 0;
                    nextAnimState = 0;
                    resetCooldowns();
                } else {
                    state = 0;
                    // Above 245760 * 10 / 36 = 68266 the racer leans on its own and keeps the
                    // engine running; slower, it lifts off.
                    if (speed > (60 << 12) * 10 / 36) {
                        if (!airborne2 && nextAnimState == 0) {
                            if (hornTimer > 1228) {
                                // lean into the sum of the next five curves
                                int firstSegment = GameEngine.playerRacer.frameIndex2;
                                int curveSum = 0;
                                // This reads trackCurves from the player's segment through four
                                // past it, without wrapping, so the array must reach that far. A
                                // sum of exactly 0 leans to 2.
                                for (int index = firstSegment; index < firstSegment + 5; index++) {
                                    curveSum += GameEngine.segmentCurve[index];
                                }
                                if (curveSum > 0) {
                                    nextAnimState = -2;
                                } else {
                                    nextAnimState = 2;
                                }
                                hornTimer = 0;
                            }
                        } else if (hornTimer > 819) {
                            hornTimer = 0;
                            if (nextAnimState < 0) {
                                if (!airborne2 && nextAnimState > -4) {
                                    nextAnimState--;
                                } else if (airborne2 && nextAnimState < 0) {
                                    nextAnimState++;
                                }
                            } else if (nextAnimState > 0) {
                                if (!airborne2 && nextAnimState < 4) {
                                    nextAnimState++;
                                } else if (airborne2 && nextAnimState > 0) {
                                    nextAnimState--;
                                }
                            }
                        }
                        if (crashState == 0) {
                            tickSlots(delta, Limits.puffLife, 1, nextAnimState != 0 || rivalCount > Limits.throttleHold - Limits.throttleWindow);
                        }
                    } else {
                        resetCooldowns();
                    }
                }
            }
            // Gear runs from 1 to gearSpeeds.length - 1. gearSpeeds[g] is the speed where gear g
            // ends and gear g + 1 begins, and gearSpeeds[0] is never read. With {0, 100, 200,
            // 300}, a speed of 250 climbs to gear 3, the top, while 150 settles on gear 2.
            if (speed == 0) {
                this.pathIndex = 1;
            } else {
                if (this.pathIndex <= 0) {
                    this.pathIndex = 1;
                }
                while (this.pathIndex < pathX.length - 1 && speed >= pathX[this.pathIndex]) {
                    this.pathIndex++;
                }
                while (this.pathIndex > 1 && speed < pathX[this.pathIndex - 1]) {
                    this.pathIndex--;
                }
            }
            // On roll-out an open drift window closes at once, and its score is dropped without
            // being copied to lastDriftScore.
            if (GameEngine.driftDisplayTimer > 0) {
                GameEngine.driftDisplayTimer = 0;
                GameEngine.playEffect(4);
                GameEngine.driftScore = 0;
            }
            if (baseSpeed > 0) {
                animPosition += GameEngine.frameTime;
                baseSpeed -= delta;
                GameEngine.nitroGauge -= GameEngine.frameTime * boostMultiplier;
            }
            return;
        }
        // The blink timer counts down only after the three blink frames have shown.
        if (gameTime >= 3 && cameraX >= 0) {
            cameraX -= GameEngine.blinkStep;
        }
        int onGround = crashState == 0 ? 1 : 0;
        bossTimer = GameEngine.isKeyDown(GameEngine.keyBrake) ? 1 : 0;
        leftInput = GameEngine.isKeyDown(GameEngine.keyLeft) ? 1 : 0;
        rightInput = GameEngine.isKeyDown(GameEngine.keyRight) ? 1 : 0;
        int driftLeftKey = GameEngine.isKeyDown(GameEngine.keyDriftLeft) ? 1 : 0;
        int driftRightKey = GameEngine.isKeyDown(GameEngine.keyDriftRight) ? 1 : 0;
        boolean boostTapped = GameEngine.isKeyPressed(GameEngine.keyBoost);
        boolean brakeTapped = GameEngine.isKeyPressed(GameEngine.keyBrake);
        // Pressing any steering or drift key during the last inputDelay of the cooldown ends it
        // early.
        if (attackY <= Limits.inputDelay && attackY > 0 && (driftLeftKey > 0 || driftRightKey > 0 || leftInput > 0 || rightInput > 0)) {
            attackY = 0;
        }
        attackY = decayToZero(attackY, delta);
        attackTimer = decayToZero(attackTimer, delta);
        attackX = decayToZero(attackX, delta);
        // Left and right together cancel each other and both drift keys.
        if (leftInput != 0 && rightInput != 0) {
            leftInput = 0;
            rightInput = 0;
            driftLeftKey = 0;
            driftRightKey = 0;
        }
        // During a crash cooldown, in boost stage 1, or in roll-out, every key is ignored.
        if (attackTimer > 0 || state == 1 || GameEngine.autoDrive) {
            bossTimer = 0;
            leftInput = 0;
            rightInput = 0;
            driftLeftKey = 0;
            driftRightKey = 0;
            if (state == 1 || GameEngine.autoDrive) {
                bossTimer = 0;
            }
            boostTapped = false;
            brakeTapped = false;
        }
        // A boost tap or a running brakeCooldown wins over the brake in the same frame.
        if (boostTapped || attackX > 0) {
            bossTimer = 0;
            brakeTapped = false;
        }
        // After the finish the brake is forced on until finishTimer reaches finishBrakeTime.
        if (stunned && itemType < Limits.finishBrakeTime) {
            bossTimer = 1;
        }
        // A fresh left or right press restarts the hold time, which then grows by delta while
        // either key is held.
        if (GameEngine.isKeyPressed(GameEngine.keyLeft) || GameEngine.isKeyPressed(GameEngine.keyRight)) {
            lastUpdateTime = 0L;
        }
        if (leftInput > 0 || rightInput > 0) {
            lastUpdateTime += (long) delta;
        }
        if (braking == 0) {
            // a long steer into a curve also starts a drift
            int holdLimit = GameEngine.easyControls ? 3000 : 4000;
            if (airborne2) {
                holdLimit = 2500;
            }
            // Both ways need driftEnabled, at least minDriftSpeed, and airHeight 0.
            if (GameEngine.driftEnabled && speed >= SpriteConstants.minDriftSpeed && crashState == 0
                    && (driftLeftKey > 0 || driftRightKey > 0 || lastUpdateTime > holdLimit && GameEngine.segmentCurve[this.frameIndex2] != 0)) {
                // Drift direction must oppose the curve: left input on a curve above 0 gives -1,
                // and right input on a curve below 0 gives 1. Input that matches neither leaves
                // drift at 0, and then no sound or drift score starts.
                if (driftLeftKey <= 0 && leftInput <= 0 || GameEngine.segmentCurve[this.frameIndex2] <= 0) {
                    if ((driftRightKey > 0 || rightInput > 0) && GameEngine.segmentCurve[this.frameIndex2] < 0) {
                        braking = 1;
                        steeringLeft = true;
                        steeringRight = false;
                        this.heading = 0;
                    }
                } else {
                    braking = -1;
                    steeringLeft = true;
                    steeringRight = false;
                    this.heading = 0;
                }
                if (braking != 0) {
                    GameEngine.playSound(16, false, false);
                    if (GameEngine.tutorialFlags[3] == 0 && boostRate == -1) {
                        boostRate = 0;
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
        } else if (soundEnabled || speed < SpriteConstants.minDriftSpeed || stunned || braking != 0 && GameEngine.segmentCurve[this.frameIndex2] == 0
                || braking == -1 && GameEngine.segmentCurve[this.frameIndex2] < 0
                || braking == 1 && GameEngine.segmentCurve[this.frameIndex2] > 0) {
            // A drift ends when cancelled, below minDriftSpeed, after the finish, on a straight
            // segment, or once the curve takes the drift's own sign. Steering returns to center
            // and driftRecovery starts.
            braking = 0;
            steeringLeft = false;
            steeringRight = false;
            trackAngle = 0;
            this.heading = trackAngle;
            rivalTimer = Limits.driftRecoveryTime;
            boostRate = -1;
            lastUpdateTime = 0L;
            soundEnabled = false;
        }
        if (braking != 0) {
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
            if ((raceCount -= delta) < 0) {
                raceCount += SpriteConstants.skidInterval;
                // This reads the player's boost stage, not this racer's.
                if (GameEngine.playerRacer.state != 6) {
                    GameEngine.playLoop(Sounds.skid);
                }
            }
        }
        // Any steering input ends a running effectTimer.
        if (leftInput > 0) {
            turnAngle = -1;
            if (attackCount > 0) {
                attackCount = 0;
            }
        } else if (rightInput > 0) {
            turnAngle = 1;
            if (attackCount > 0) {
                attackCount = 0;
            }
        } else {
            turnAngle = 0;
        }
        int terrainPenalty = 0;
        // A terrainEffect value of 0 or 1 cuts the steering rate by 5 percent. A value of 2, the
        // same value the grip check below uses off terrain, leaves it whole.
        if (hitCount != 0) {
            switch (GameEngine.terrainEffect(score, frameIndex2, 3)) {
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
        int steerStep = (int) ((long) (posY * (100 - terrainPenalty) / 100 << 1) * delta + 2048 >> 12) >> 1;
        if (braking != 0) {
            steerStep <<= 1;
        }
        int steerChange = turnAngle * steerStep;
        // While not drifting, with no steering input, steerPosition closes half the gap to
        // steerTarget each frame. cameraOffset moves by the same amount, so their difference is
        // kept. The arithmetic shift rounds down: a gap of -1 closes at once, but a gap of +1
        // never does, since 1 >> 1 is 0.
        if (braking == 0 && (steerChange == 0 || speed == 0)) {
            // no input: ease the wheel halfway back toward the target
            int remaining = heading - trackAngle;
            trackAngle += remaining >> 1;
            GameEngine.cameraOffset += remaining >> 1;
            lastUpdateTime = 0L;
        } else {
            int targetChange = steerChange;
            // Releasing steering or entering a drift holds throttleTimer at throttleHold.
            if (steerChange == 0 || steeringLeft) {
                rivalCount = Limits.throttleHold;
            }
            if (braking != 0) {
                int curve;
                if ((curve = GameEngine.curveAt(frameIndex2)) < 0) {
                    // On entry the wheel moves a full driftSteerStep per frame until it has passed
                    // the smaller of -curve and maxDriftSteer. It is pulled back to that limit on
                    // the next frame, so for one frame it can exceed the limit by up to one step.
                    if (steeringLeft) {
                        int limit = -curve < SpriteConstants.maxDriftSteer ? -curve : SpriteConstants.maxDriftSteer;
                        if (trackAngle > limit) {
                            trackAngle = limit;
                            steeringLeft = false;
                        } else {
                            trackAngle = trackAngle + SpriteConstants.driftSteerStep;
                        }
                    } else {
                        // After entry the wheel is compared with the next segment's curve, and
                        // (segment + 1) % segmentCount wraps the last segment to 0. Once the wheel
                        // has had to ease back, driftCorrecting stays set and player adjustment
                        // stops until the drift ends or restarts.
                        int nextLimit = -GameEngine.curveAt((frameIndex2 + 1) % GameEngine.trackLength);
                        if (trackAngle > nextLimit) {
                            steeringRight = true;
                            trackAngle -= SpriteConstants.driftSteerStep >> 1;
                            if (trackAngle < nextLimit) {
                                trackAngle = nextLimit;
                            }
                        } else if (!steeringRight) {
                            // With no key the wheel creeps out a quarter step per frame, up to
                            // maxDriftSteer. Right doubles that; left pulls it in a quarter step,
                            // down to minDriftSteer.
                            heading = 2;
                            if (leftInput == 1) {
                                trackAngle -= SpriteConstants.driftSteerStep >> 2;
                                if (trackAngle < SpriteConstants.minDriftSteer) {
                                    trackAngle = SpriteConstants.minDriftSteer;
                                }
                                heading = -1;
                            } else {
                                if (rightInput == 1) {
                                    trackAngle += SpriteConstants.driftSteerStep >> 2;
                                    heading = 1;
                                }
                                trackAngle += SpriteConstants.driftSteerStep >> 2;
                                if (trackAngle > SpriteConstants.maxDriftSteer) {
                                    trackAngle = SpriteConstants.maxDriftSteer;
                                }
                            }
                        }
                    }
                } else if (curve > 0) {
                    // Mirror of the branch above for curves above 0, with the wheel on the
                    // negative side.
                    if (steeringLeft) {
                        int limit = curve < SpriteConstants.maxDriftSteer ? curve : SpriteConstants.maxDriftSteer;
                        if (trackAngle < -limit) {
                            trackAngle = -limit;
                            steeringLeft = false;
                        } else {
                            trackAngle = trackAngle - SpriteConstants.driftSteerStep;
                        }
                    } else {
                        int nextLimit = -GameEngine.curveAt((frameIndex2 + 1) % GameEngine.trackLength);
                        if (trackAngle < nextLimit) {
                            steeringRight = true;
                            trackAngle += SpriteConstants.driftSteerStep >> 1;
                            if (trackAngle > nextLimit) {
                                trackAngle = nextLimit;
                            }
                        } else if (!steeringRight) {
                            heading = -2;
                            if (rightInput == 1) {
                                trackAngle += SpriteConstants.driftSteerStep >> 2;
                                if (trackAngle > -SpriteConstants.minDriftSteer) {
                                    trackAngle = -SpriteConstants.minDriftSteer;
                                }
                                heading = 1;
                            } else {
                                if (leftInput == 1) {
                                    trackAngle -= SpriteConstants.driftSteerStep >> 2;
                                    heading = -1;
                                }
                                trackAngle -= SpriteConstants.driftSteerStep >> 2;
                                if (trackAngle < -SpriteConstants.maxDriftSteer) {
                                    trackAngle = -SpriteConstants.maxDriftSteer;
                                }
                            }
                        }
                    }
                }
            } else {
                trackAngle += steerChange;
                heading += targetChange;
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
                heading = heading < -limit ? -limit : heading > limit ? limit : heading;
                trackAngle = trackAngle < -limit ? -limit : trackAngle > limit ? limit : trackAngle;
            }
        }
        // Boost time and gauge drain run every frame while boostTimer is positive. boostElapsed
        // and the gauge follow frameTime, while boostTimer follows delta.
        if (baseSpeed > 0) {
            animPosition += GameEngine.frameTime;
            baseSpeed -= delta;
            GameEngine.nitroGauge -= GameEngine.frameTime * boostMultiplier;
        }
        if (airborne2 && attackCount >= 0) {
            attackCount -= delta;
            if (attackCount <= 0) {
                attacking2 = false;
            }
        }
        // In modes 1, 3, 4 and 8, stage 1 turns into stage 2 here once the racer is on segment 0
        // or later with rank 1.
        if ((GameEngine.gameMode == 1 || GameEngine.gameMode == 4 || GameEngine.gameMode == 3 || GameEngine.gameMode == 8)
                && state == 1 && this.frameIndex2 >= 0 && bounceSpeed == 1) {
            state = 2;
            GameEngine.boostReady = 1;
            GameEngine.boostHintShown = false;
        }
        if (!GameEngine.startCheckPending) {
            if (!stunned && state != 1 && (GameEngine.gameMode != 9 || GameEngine.boostUnlocked)) {
                if (boostTapped && this.pathIndex != 0 && state != 0) {
                    // each boost stage needs a fuller nitro gauge
                    int stage3Cost = GameEngine.readStat(3, 5) << 12;
                    int stage4Cost = GameEngine.readStat(4, 5) << 12;
                    int stage5Cost = GameEngine.readStat(5, 5) << 12;
                    int gauge = GameEngine.nitroGauge;
                    // While a boost is still running, the drain its remaining time would cause is
                    // charged up front. With boostTimer 2048 that is (2048 * 1000 >> 12) = 500
                    // times boostDrain. The reduced gauge is stored only when a stage is granted.
                    if (baseSpeed > 0) {
                        gauge -= (baseSpeed * 1000 >> 12) * boostMultiplier;
                    }
                    // Only an exactly full gauge gives stage 6. Stage 3 needs no boost to be
                    // running. Stages 4 and 5 chain only from 3 and 4, so they can be taken while
                    // the earlier boost is still timing out.
                    if (gauge == GameEngine.nitroMax) {
                        GameEngine.nitroGauge = gauge;
                        setKind(6);
                    } else if (gauge >= stage3Cost && baseSpeed <= 0) {
                        GameEngine.nitroGauge = gauge;
                        GameEngine.boostCount++;
                        setKind(3);
                    } else if (gauge >= stage4Cost && state == 3) {
                        GameEngine.nitroGauge = gauge;
                        GameEngine.boostCount++;
                        setKind(4);
                    } else if (gauge >= stage5Cost && state == 4) {
                        GameEngine.nitroGauge = gauge;
                        GameEngine.boostCount++;
                        setKind(5);
                    }
                } else if (baseSpeed <= 0) {
                    if (state == 6) {
                        GameEngine.addScore(1000);
                        GameEngine.stats[7][1] += 1000;
                        GameEngine.totalScore += 1000L;
                        GameEngine.boostCount++;
                        GameEngine.perfectBoosts++;
                    }
                    state = 2;
                    attackCount = 0;
                    attacking2 = false;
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
                setKind(7);
            }
            GameEngine.startCheckPending = false;
        }
        if (bossTimer > 0) {
            // Braking in a drift ends it and starts brakeCooldown, which blocks the brake until it
            // runs out.
            if (braking != 0) {
                attackX = Limits.brakeDelay;
                braking = 0;
                if (state > 2) {
                    state = 2;
                    baseSpeed = 0;
                    attackCount = 0;
                    attacking2 = false;
                }
            } else {
                if (state > 2) {
                    baseSpeed = 0;
                    attackCount = 0;
                    attacking2 = false;
                }
                // Sound 29 plays only on the frame the brake is tapped, not while it is held.
                if (state != 0) {
                    if (brakeTapped) {
                        GameEngine.playSound(29, false, false);
                    }
                    rivalCount = Limits.throttleHold;
                    state = 0;
                }
            }
        }
        // Same gear rule as the roll-out path, redone after braking and boosting; previousGear
        // feeds the 0x100 flag.
        int previousGear = this.pathIndex;
        if (speed == 0) {
            this.pathIndex = 1;
        } else {
            if (this.pathIndex <= 0) {
                this.pathIndex = 1;
            }
            while (this.pathIndex < pathX.length - 1 && speed >= pathX[this.pathIndex]) {
                this.pathIndex++;
            }
            while (this.pathIndex > 1 && speed < pathX[this.pathIndex - 1]) {
                this.pathIndex--;
            }
        }
        // In the air the target stays at the current speed. Under boost, the stage bonus is added
        // and the top entry of gearSpeeds is taken off. Stage 2 uses baseTargetSpeed alone, and
        // stages 0 and 1 aim for 0.
        if (onGround == 0 && !stunned) {
            targetSpeed = speed;
        } else if (state >= 2) {
            targetSpeed = clampedTarget();
            if (state == 3) {
                targetSpeed = targetSpeed + maxSpeed - pathX[pathX.length - 1];
            } else if (state == 4) {
                targetSpeed = targetSpeed + acceleration - pathX[pathX.length - 1];
            } else if (state == 5) {
                targetSpeed = targetSpeed + deceleration - pathX[pathX.length - 1];
            } else if (state == 6) {
                targetSpeed = targetSpeed + steering - pathX[pathX.length - 1];
            } else if (state == 7) {
                targetSpeed = targetSpeed + turnRate - pathX[pathX.length - 1];
            }
        } else {
            targetSpeed = 0;
        }
        // Terrain 1 takes half the slowdown: with a slowdown of 20, the target becomes 90 percent
        // on terrain 1 and 80 percent otherwise. Stages 0, 5 and 6, and airborne racers, skip this
        // and its drag.
        if (hitCount != 0 && state != 0 && state != 5 && state != 6 && onGround != 0) {
            int slowdown = GameEngine.terrainEffect(score, this.frameIndex2, 2);
            if (hitCount == 1) {
                targetSpeed = targetSpeed * (100 - slowdown / 2) / 100;
            } else {
                targetSpeed = targetSpeed * (100 - slowdown) / 100;
            }
            tickVariation(delta);
        }
        if (state > 0 && speed == 0) {
            rivalCount = Limits.throttleHold;
        }
        // The timer counts down only outside a drift. Below (50 << 12) * 10 / 36 = 56888, with a
        // boost stage under 2, it is cleared.
        if (rivalCount > 0) {
            if (braking == 0) {
                rivalCount -= delta;
            }
            if (state < 2 && speed < (50 << 12) * 10 / 36) {
                rivalCount = 0;
            }
        }
        if (!GameEngine.autoDrive && GameEngine.gameMode == 2) {
            // slipstream behind the racer with role 1 earns a bonus once it ends
            GameEngine.prevDraft = GameEngine.draft;
            // The first racer with role 1 is used; if none has it, leadRacer is passed as null.
            Racer leadRacer = null;
            for (int index = 0; index < GameEngine.racers.length; index++) {
                if (GameEngine.racers[index].mode2 == 1) {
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
        if (bounceTimer != bounceSpeed) {
            GameEngine.dirtyFlags |= 1;
        }
        int grounded = crashState == 0 ? 1 : 0;
        if (speed > 0 && grounded != 0) {
            int particle;
            if (hitCount == 2) {
                particle = 4;
                startTimer(particle, Limits.particleTime, false, 10);
            } else if (hitCount == 1) {
                particle = score == 1 ? 2 : 3;
                startTimer(particle, Limits.particleTime, false, 10);
            }
        }
        // The surface sound is considered only on the frame the terrain turns to 2, and only when
        // frameCount is a multiple of 8. Its timer also moves only then.
        if (hitCount == 2 && hitCooldown != hitCount && (GameEngine.frameCounter & 7) == 0) {
            if (resultY <= 0) {
                resultY = GameEngine.surfaceSoundInterval;
                GameEngine.playSound(15, false, false);
            } else {
                resultY -= GameEngine.frameTime;
            }
        }
        int doubledSpeed;
        int doubledShownSpeed;
        // This sets the speed readout flag when speedOffset changes the rounded doubled speed.
        // Speed 4096 gives 2; with speedOffset 2048 it gives (4096 + 2048) >> 12 = 1.
        if ((doubledSpeed = speed << 1) + 2048 >> 12 != (doubledShownSpeed = speed - lateralSpeed << 1) + 2048 >> 12) {
            GameEngine.dirtyFlags |= 0x20;
        }
        if (screenX >= GameEngine.roadWidth + GameEngine.shoulderWidth) {
            screenX = GameEngine.roadWidth + GameEngine.shoulderWidth;
        } else if (screenX <= -(GameEngine.roadWidth + GameEngine.shoulderWidth)) {
            screenX = -(GameEngine.roadWidth + GameEngine.shoulderWidth);
        }
        if (previousGear != this.pathIndex) {
            GameEngine.dirtyFlags |= 0x100;
        }
        GameEngine.updateSegment(this.frameIndex2);
        // The lean target is three times the negated curve at the player's segment. Modes 1 and 3
        // step toward it and snap to it once at or past it. Modes 2 and 4 return to 0 at double
        // rate, and any other mode relaxes toward 0.
        int leanLimit = -GameEngine.segmentCurve[GameEngine.playerRacer.frameIndex2] * 3;
        if (braking == 0) {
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
            if ((steerGap = trackAngle - GameEngine.cameraOffset) < 0) {
                steerGap = -steerGap;
            }
            // In a drift, the lean builds only while a steering key is held and the
            // wheel-to-camera gap equals driftSteerFull exactly; otherwise it relaxes toward 0.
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
        // The thresholds are tested from 4 down, so they must rise from steerThreshold1 to
        // steerThreshold4.
        int steerDiff = trackAngle - GameEngine.cameraOffset;
        bgOffsetY = nextAnimState;
        nextAnimState = 0;
        if (steerDiff <= -SpriteConstants.steerThreshold4) {
            nextAnimState = -4;
        } else if (steerDiff <= -SpriteConstants.steerThreshold3) {
            nextAnimState = -3;
        } else if (steerDiff <= -SpriteConstants.steerThreshold2) {
            nextAnimState = -2;
        } else if (steerDiff <= -SpriteConstants.steerThreshold1) {
            nextAnimState = -1;
        } else if (steerDiff >= SpriteConstants.steerThreshold4) {
            nextAnimState = 4;
        } else if (steerDiff >= SpriteConstants.steerThreshold3) {
            nextAnimState = 3;
        } else if (steerDiff >= SpriteConstants.steerThreshold2) {
            nextAnimState = 2;
        } else if (steerDiff >= SpriteConstants.steerThreshold1) {
            nextAnimState = 1;
        }
        // the steer level moves at most one step per frame
        if (nextAnimState < bgOffsetY) {
            nextAnimState = bgOffsetY - 1;
        } else if (nextAnimState > bgOffsetY) {
            nextAnimState = bgOffsetY + 1;
        }
        // An AI racer with a running effectTimer is set straight to 0, bypassing the one-step
        // limit.
        if (airborne2 && attackCount > 0) {
            nextAnimState = 0;
        }
        int maxLevel = 3;
        // Drifting allows ±4; otherwise the limit is ±3.
        if (braking == -1 || braking == 1) {
            maxLevel = 4;
        }
        if (nextAnimState > maxLevel) {
            nextAnimState = maxLevel;
        }
        if (nextAnimState < -maxLevel) {
            nextAnimState = -maxLevel;
        }
        if (fading) {
            int force;
            // An impactForce of 150 gives 150 * 4096 / 300 = 2048, capped at unitScale. The crash
            // cooldown, which blocks all input, starts only before the finish.
            if ((force = (crashTimer << 12) / 300) > GameEngine.unitScale) {
                force = GameEngine.unitScale;
            }
            GameEngine.shakeScreen(SpriteConstants.shakeBase + (SpriteConstants.shakeScale * force >> 12), 0, 1, force * 6 >> 12);
            GameEngine.playSound(26, false, false);
            if (!stunned) {
                GameEngine.playEffect(3);
                attackTimer = Limits.crashDelay;
            }
        }
        if (grounded != 0) {
            int grip = 2;
            if (hitCount != 0) {
                grip = GameEngine.terrainEffect(score, this.frameIndex2, 3);
            }
            // Off terrain, grip stays 2. With that grip, the engine flag needs throttleTimer still
            // within throttleWindow of throttleHold, or a straight wheel with a target below half
            // the speed. On other grips, any motion is enough.
            if (grip == 2) {
                tickSlots(delta, Limits.puffLife, 1, speed > 0 && (rivalCount > Limits.throttleHold - Limits.throttleWindow || nextAnimState == 0 && targetSpeed < speed >> 1));
            } else {
                tickSlots(delta, Limits.puffLife, 1, speed > 0);
            }
        } else {
            resetCooldowns();
        }
        if (!stunned) {
            updateEffects();
        }
        // steerOffsets is read at index 5 - steerLevel. Since steerLevel is held to -4..4 above,
        // the index runs 1..9, so the array needs at least ten entries.
        int levelOffset = this.cachedBounds[5 - nextAnimState];
        int lateral = screenX + levelOffset;
        boolean side = GameEngine.sideFlag(GameEngine.centerLine);
        // The timer counts down only while the offset lies on the side given by sideFlag, and
        // never in stage 1.
        if (state != 1 && (lateral < 0 && side || lateral > 0 && !side) && (gold -= delta) < 0) {
            gold += SpriteConstants.offRoadSoundInterval;
            GameEngine.playEffect(2);
        }
        if (GameEngine.blinkImage != null) {
            int[] projected = GameEngine.projected;
            // A blink starts only on entering a new segment, after the last blink has finished
            // (three frames, then its timer below 0), and above a quarter of maxSpeed. Checkpoint
            // segments use their own delay.
            if (this.frameIndex2 != frameTimer && gameTime >= 3 && cameraX < 0 && speed > posZ / 4) {
                gameTime = 0;
                cameraX = GameEngine.checkpoints[this.frameIndex2] ? Limits.checkpointBlink : Limits.blinkDelay;
            }
            sprite.measureBounds(projected, 4, anchorX, anchorY, 0, false);
            introTimer = projected[0];
            introStep = projected[1];
            countdown = projected[0];
            // Each frame shows one third of the image height, picked by blinkFrame.
            finishTimer = GameEngine.blinkImage.getWidth() << 1;
            finishStep = GameEngine.blinkImage.getHeight() / 3;
            countdownTimer = projected[1] + GameEngine.blinkImage.getHeight() * gameTime / 3;
            gameTime++;
        }
        if (speed > 0 && crashState != 0) {
            tickVariation(delta);
        }
    }

    // when the countdown runs out, picks a new random variation and restarts the countdown
    final void tickVariation(int ticks) {
        // countdown and variation are static, so all racers share one timer.
        if ((bgScroll -= ticks) <= 0) {
            // This throws if baseSpeed2 is 0, even on the paths that do not use speedPct.
            int speedPct = speed * 100 / posZ;
            if (GameEngine.currentStage == 31) {
                bgScroll += 327;
                bgOffsetX = GameEngine.randomBetween(0, 2);
                GameEngine.randomBetween(0, 2);
                return;
            }
            if (hitCount != 0 && state != 0 && crashState == 0 && speed > 0) {
                bgScroll += 327;
                bgOffsetX = GameEngine.randomBetween(0, 2);
                GameEngine.randomBetween(0, 2);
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
                bgScroll += GameEngine.variationDelays[level];
                bgOffsetX = GameEngine.randomBetween(-1, 2);
                return;
            }
            bgOffsetX = 0;
        }
    }

    private void stepPhysics(int ticks) {
        // Previous values are saved before any movement so they describe the start of this step.
        screenY = screenX;
        drawY = drawX;
        frameTimer = frameIndex2;
        bounceTimer = bounceSpeed;

        // surface under the racer reduces its top speed
        int accumReliefPct = 0;
        if (hitCount != 0) {
            switch (GameEngine.terrainEffect(score, frameIndex2, 3)) {
                case 0 -> accumReliefPct = 20;
                case 1 -> accumReliefPct = 30;
                case 2 -> accumReliefPct = 0;
                default -> {}
            }
        }

        int curvePct = (GameEngine.angleTable[frameIndex2] * 360) >> 11;
        // For example, baseSpeed 100000, relief 20 and curvePct 5 give 80000 * 120 / 100 = 96000.
        int effMaxSpeed = (posX * (100 - accumReliefPct) / 100) * (100 + (curvePct << 2)) / 100;

        // surface under the racer reduces its acceleration
        int surfPenaltyB = 0;
        if (hitCount != 0) {
            switch (GameEngine.terrainEffect(score, frameIndex2, 3)) {
                case 0 -> surfPenaltyB = 10;
                case 1 -> surfPenaltyB = 20;
                case 2 -> surfPenaltyB = 0;
                default -> {}
            }
        }
        int sysReliefPct = 0;
        // For state 7, startBonus is a 20.12 factor, rounded to the nearest whole number.
        if      (state == 3) sysReliefPct = GameEngine.readStat(3, 9);
        else if (state == 4) sysReliefPct = GameEngine.readStat(4, 9);
        else if (state == 5) sysReliefPct = GameEngine.readStat(5, 9);
        else if (state == 6) sysReliefPct = GameEngine.readStat(6, 9);
        else if (state == 7) sysReliefPct = (GameEngine.startBonus * GameEngine.readStat(7, 9) + 2048) >> 12;

        int segLenBefore = pathIndex <= 1 ? 0 : pathX[pathIndex - 1];
        int segLenAfter  = pathX[pathIndex];
        // This throws if attackPowers[breakpointIndex] is 0. Indexes 0 and 1 both measure from 0.
        // For example, times 4000 then 9000, power 5 and a surface penalty of 10 give 5000 * 90 /
        // 500 = 900.
        int accBase = (segLenAfter - segLenBefore) * (100 - surfPenaltyB + sysReliefPct) / (pathY[pathIndex] * 100);
        if (mode2 == 1 && state >= 3) {
            if (GameEngine.mapType == 2) accBase += accBase >> 2;
            else                   accBase += accBase * (GameEngine.racers.length - maxHp - 1);
        }
        int accEff = accBase;

        if (mode2 == 1 || mode2 == 3) {
            if (attacking && itemType < Race.burnThreshold) { targetSpeed = 0; speed = 0; }
            effMaxSpeed = effMaxSpeed * shakeTimer / 100;
        }

        // on slopes (and in modes 1-3) the target speed sits just below the current speed
        if (GameEngine.bendSide[frameIndex2] != 0 && (
              (mode2 == 0 && braking == 0 && ((GameEngine.bendSide[frameIndex2] > 0 && turnAngle < 0)
                                         || (GameEngine.bendSide[frameIndex2] < 0 && turnAngle > 0)))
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
            if (braking != 0) lateralSpeed = -(effMaxSpeed * ticks + 2048 >> 12);
            else              lateralSpeed = -(effMaxSpeed * ticks + 2048 >> 12 >> 1);
            if (state == 1) lateralSpeed = 0;
            speed += lateralSpeed;
            if (mode2 != 0 && speed > posZ) speed = posZ;
            if (speed < 0) speed = 0;
        } else if (targetSpeed < speed) {               // decelerate toward targetSpeed
            lateralSpeed = accEff * ticks;
            if (mode2 == 1) {
                // mode2 1 sheds speed eight times faster. Against the slope the loss is 1.75x; on
                // flat ground it is 0.75x.
                speed -= lateralSpeed << 3;
            } else if (GameEngine.bendSide[frameIndex2] != 0 && braking == 0) {
                if (mode2 == 0 && GameEngine.bendSide[frameIndex2] > 0 && turnAngle < 0
                 || GameEngine.bendSide[frameIndex2] < 0 && turnAngle > 0) {
                    speed -= lateralSpeed + (lateralSpeed >> 1) + (lateralSpeed >> 2);
                } else {
                    speed -= lateralSpeed;
                }
            } else {
                speed -= (lateralSpeed >> 1) + (lateralSpeed >> 2);
            }
            if (speed < targetSpeed) speed = targetSpeed;
        } else {             // accelerate toward targetSpeed
            if (speed == 0 && state != 1) GameEngine.playSound(14, false, false);
            if (rivalTimer > 0) rivalTimer -= ticks;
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
            lateralTarget = (int) ((long) effSpeed * ticks + 2048 >> 12) / (10 * GameEngine.unitScale / 1024);
            int side = (int) ((long) GameEngine.cosFixed(GameEngine.quarterAngleSteps - heading) * lateralTarget + 2048 >> 12);
            if (braking != 0 && heading != 0) {
                // a braking slide drifts sideways at a fixed rate
                int slide = (int) ((long) 17066 * ticks + 2048 >> 12) / (10 * GameEngine.unitScale / 1024);
                if (heading == 2 || heading == -2)
                    slide = (int) ((long) 5688 * ticks + 2048 >> 12) / (10 * GameEngine.unitScale / 1024);
                side = heading > 0 ? slide : -slide;
            }
            // There is no sideways drift while holdTimer is positive, or while the player's own
            // racer is attacking.
            if (attackY <= 0 && (this != GameEngine.playerRacer || !attacking)) screenX += side;
            int fwd = GameEngine.cosFixed(heading < 0 ? heading + GameEngine.angleSteps : heading) * lateralTarget + 2048 >> 12;
            // While braking, the full step goes forward whatever the steer is.
            if (braking != 0) fwd = lateralTarget;
            lateralTarget = fwd;
            angle = GameEngine.angleTable[frameIndex2];
            // angle and angle2 are read on either side of move, so their difference is the slope
            // change over this step.
            move(lateralTarget);
            fadeTimer = GameEngine.angleTable[frameIndex2];
        } else {
            lateralTarget = (int) ((long) effSpeed * ticks + 2048 >> 12) / (10 * GameEngine.unitScale / 1024);
            int sideVel = (int) ((long) GameEngine.cosFixed(GameEngine.quarterAngleSteps - heading) * lateralTarget + 2048 >> 12);
            int fwdVel  = (GameEngine.cosFixed(heading < 0 ? heading + GameEngine.angleSteps : heading) * lateralTarget + 2048 >> 12);
            // mode2 3 never drifts sideways.
            if (mode2 != 3) screenX += sideVel;
            angle = GameEngine.angleTable[frameIndex2];
            move(fwdVel);
            fadeTimer = GameEngine.angleTable[frameIndex2];
        }
        fading = false;
        // ---------- vertical / airborne ----------
        if (crashState == 0) {
            // leaving a crest steeper than 4 degrees launches the racer
            int slope = angle - fadeTimer;
            if (slope > 4 * GameEngine.angleSteps / 360 && lateralTarget > 0) {
                fadeTarget = GameEngine.cosFixed(GameEngine.quarterAngleSteps - angle) * lateralTarget / ticks;
                crashState = ((fadeTarget + 2048 >> 12) * ticks + 2048 >> 12);
                crashState = crashState - (GameEngine.cosFixed(GameEngine.quarterAngleSteps - fadeTimer) * drawX + 2048 >> 12);
                crashTimer = crashState;
                if (mode2 == 0 && airborne2) { attacking2 = true; attackCount = Race.launchStuntTime; }
            }
        } else {
            crashState += ((fadeTarget + 2048 >> 12) * ticks + 2048 >> 12);
            crashState = crashState - (GameEngine.cosFixed(GameEngine.quarterAngleSteps - fadeTimer) * lateralTarget + 2048 >> 12);
            if (crashState > crashTimer) crashTimer = crashState;
            // Vertical velocity loses 2200 per tick.
            fadeTarget -= ticks * (800 + 1400);                                 // gravity
            if (crashState <= 0) {
                fading = true;                                // touchdown
                // A hard landing bounces back with a third of the speed, reversed. Setting
                // airborne to 1 keeps the next step in the air branch.
                if (attacking && speed > 0 && fadeTarget < -GameEngine.unitScale * 1200) {
                    fadeTarget = -(fadeTarget / 3); crashState = 1;   // bounce
                } else if (fadeTarget < -GameEngine.unitScale * 1200 && fadeTimer == 0) {
                    fadeTarget = -(fadeTarget / 3); crashState = 1;   // bounce on flat ground
                } else {
                    fadeTarget = 0;  crashState = 0;
                }
                if (mode2 == 0 && airborne2) { attacking2 = false; attackCount = 0; }
            }
        }

        // ---------- side-wall contact ----------
        hitCooldown = hitCount;
        hitCount = 0;
        // direction selects which bound is the left edge. cachedBounds must hold index 5 +
        // |direction|.
        int leftClip  = screenX - cachedBounds[5 + nextAnimState];
        int rightClip = screenX + cachedBounds[5 - nextAnimState];
        int col=frameIndex2;
        int lb = (GameEngine.segmentFlags[col]) & 1;
        int top = -GameEngine.roadHalfWidth + (lb * GameEngine.laneWidth);
        // Flag bit 0 pulls the left edge in by laneSpacing, and bit 1 does the same for the right.
        // The right check runs second, so touching both leaves moveY at 2.
        if (leftClip<top) {score=1; if (rightClip<top) hitCount=2; else hitCount=1;  }

        col=frameIndex2;
        lb = (GameEngine.segmentFlags[col]>> 1) & 1;
        top = GameEngine.roadHalfWidth - (lb * GameEngine.laneWidth);
        if (rightClip>top) {score=2; if (leftClip >top) hitCount=2; else hitCount=1;}
    }

    /** track distance from the other racer to this one, in the same units as posY */
    final int distanceTo(Racer o) {
        // This is not wrapped round the track, unlike wrappedOffset. Each frame step is worth 1024
        // units. With columnCount 16, a one-column lead at equal frame and posY gives 16 << 10 =
        // 16384.
        return (((bounceSpeed - o.bounceSpeed) * GameEngine.trackLength + (frameIndex2 - o.frameIndex2)) << 10) + drawX - o.drawX;
    }

    /** track distance between two positions, taking the shorter way round the track */
    private static int wrappedOffset(int column1, int pos1, int column2, int pos2) {
        int columnDelta = column1 - column2;
        // A gap of exactly half the track is left unwrapped. With columnCount 16, columns 15 and 1
        // give 14, which becomes -2, so the result is -2048 plus the position difference.
        if (Math.abs(columnDelta) > GameEngine.trackLength >> 1) {
            if (columnDelta > 0) {
                columnDelta -= GameEngine.trackLength;
            } else {
                columnDelta += GameEngine.trackLength;
            }
        }
        return (columnDelta << 10) + pos1 - pos2;
    }

    /** current segment's attack time, reduced on one surface type; zero while state is 0 */
    private int clampedTarget() {
        int accum = 0;
        if (hitCount != 0) {
            switch (GameEngine.terrainEffect(score, frameIndex2, 3)) {
                case 0 -> accum = 0;
                case 1 -> accum = 10;
                case 2 -> accum = 0;
                default -> {}
            }
        }
        int safe = pathX[pathIndex];
        safe = state > 0 ? safe : 0;
        // For example, on surface 1 a time of 5000 becomes 4500.
        safe = safe * (100 - accum) / 100;
        return Math.min(safe, pathX[pathIndex]);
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

    /** the player's per-frame effect update while racing: runs the effect marker of startTimer */
    private void updateEffects() {
        // frameTime is in ms; the marker counts 12-bit seconds like delta.
        tickTimer((GameEngine.frameTime << 12) / 1000);
    }
}
