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
            cursorSprite = Game.sheets[1];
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
            Game.beginStage(25, false, false);
            Game.stageTime = 30;
            Game.configure(3000, 0, 1, 2);
            timeValue = Game.readStat(3, 7);
            rateValue = Game.readStat(3, 5);
            if (this.airborne2) {
                this.attackCount = Game.readStat(3, 8);
                // Converts the stat from thousandths to 12-bit fixed point, so 500 becomes 2048.
                // The same conversion is repeated for each kind.
                this.attackCount = (this.attackCount << 12) / 1000;
                this.attacking2 = true;
            }
        }
        else if (this.state == 4) {
            Game.beginStage(25, false, false);
            Game.stageTime = 50;
            Game.configure(3000, 0, 1, 3);
            timeValue = Game.readStat(4, 7);
            rateValue = Game.readStat(4, 5);
            if (this.airborne2) {
                this.attackCount = Game.readStat(4, 8);
                this.attackCount = (this.attackCount << 12) / 1000;
                this.attacking2 = true;
            }
        }
        else if (this.state == 5) {
            Game.beginStage(25, false, false);
            Game.stageTime = 70;
            Game.configure(3000, 0, 1, 3);
            timeValue = Game.readStat(5, 7);
            rateValue = Game.readStat(5, 5);
            if (this.airborne2) {
                this.attackCount = Game.readStat(5, 8);
                this.attackCount = (this.attackCount << 12) / 1000;
                this.attacking2 = true;
            }
        }
        else if (this.state == 6) {
            Game.beginStage(27, false, false);
            Game.stageTime = 120;
            Game.configure(3000, 0, 1, 3);
            timeValue = Game.readStat(6, 7);
            rateValue = Game.timeBase >> 12;
            if (this.airborne2) {
                this.attackCount = Game.readStat(6, 8);
                this.attackCount = (this.attackCount << 12) / 1000;
                this.attacking2 = true;
            }
        }
        else if (this.state == 7) {
            Game.beginStage(25, false, false);
            Game.stageTime = 120;
            Game.configure(3000, 0, 1, 3);
            timeValue = Game.readStat(7, 7);
            rateValue = Game.readStat(7, 5) << 12;
            if (this.airborne2) {
                this.attackCount = Game.readStat(7, 8);
                this.attackCount = (this.attackCount << 12) / 1000;
                this.attacking2 = true;
            }
        }
        // Kind 7 skips the speedScale percentage. Every other kind has its time, and attack count
        // if airborne2, scaled by it: timeValue 200 at speedScale 150 becomes 300.
        if (this.state != 7) {
            timeValue = timeValue * Game.speedScale / 100;
            if (this.airborne2) {
                this.attackCount *= Game.speedScale;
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
        this.animIndex = ((this.animIndex < 0) ? 0 : ((this.animIndex > Game.sheets[3].paletteBankCount - 1) ? (Game.sheets[3].paletteBankCount - 1) : this.animIndex));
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
            if (Game.hornActive && Game.laneOccupancy(Game.currentLane) == 0) {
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
            if (this.crashState == 0 && this.braking == 0 && !this.attacking && Game.cameraMode != 33) {
                this.rootIndex |= 0x10;
            }
            if (this.state == 0) {
                this.rootIndex |= 8192;
            }
            if (Game.laneOccupancy(Game.currentLane) == 0) {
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
            if (Game.lapBonusActive && this.speed > 0 && this.crashState == 0 && this.mode2 == 0 && !this.attacking) {
                this.rootIndex |= 0x20000;
            }
            if (Game.sceneId == 8) {
                this.rootIndex |= 64;
            }
            // This reduces to "attacking, or animState is 0, 1, 7 or 8". These are the only
            // animations that case 19 of writeZone maps to a slot.
            if ((!this.attacking && (this.animState == 1 || this.animState == 0 || this.animState == 7 || this.animState == 8)) || this.attacking) {
                final Racer racer = this;
                final int by = Game.typeData[racer.typeIndex][11];
                // A shape of -1 means this type has no overlay for slot 5. Bit 256 is then left
                // clear, and case 19 never builds a part index from -1.
                if (Game.typeFrames[by][Game.typeVariants[racer.typeIndex]][5] != -1) {
                    this.rootIndex |= 256;
                }
            }
        }
        // The condition short-circuits, so boostRate advances only for mode2 0, non-airborne
        // racers with a running counter. It is set to -1 once it reaches the frame count of sheet
        // 5 part 6, so writeZone never draws a frame index past the last one.
        if (this.mode2 == 0 && (boostRate >= 0 && !this.airborne2 && ++boostRate >= Game.sheets[5].getPartOpacity(6))) {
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
            final int boneFrame = spriteRef.getCellFrameWidth(anim);
            for (int boneIdx = 0; boneIdx < boneFrame; ++boneIdx) {
                int dx = 0;
                int dy = 0;
                final int cellIndex = spriteRef.getCellIndex(anim, boneIdx);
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
                            Game.sheets[5].drawFrame(Game.gfx, 6, boostRate, x, y, (this.braking == 1) ? 0 : 1, 0, 0);
                        }
                        if ((flags & 0x10000) != 0x0) {
                            if (this.mode2 == 1) {
                                Game.sheets[5].drawPartScaled(Game.gfx, Game.typeData[this.typeIndex][13], x, y, 0, this.opacity);
                            }
                            else {
                                Game.sheets[5].drawPart(Game.gfx, Game.typeData[this.typeIndex][13], x, y, 0, 0, 0);
                            }
                        }
                        if ((flags & 0x2000) != 0x0) {
                            Game.sheets[5].drawPart(Game.gfx, Game.typeData[this.typeIndex][13], x, y, 0, 0, 0);
                        }
                        break;
                    }
                    case 8:
                    case 9: {
                        if ((flags & 0x20) != 0x0) {
                            final int dring = this.animPosition / 58;
                            final int wrap = Game.sheets[3].getPartOpacity(0);
                            // The player plays sheet 3 part 0 once through. After animPosition/58
                            // passes its frame count, it falls back to the looping sheet 2 part.
                            // Other racers always use sheet 2, scaled by trailScale*100/4096
                            // rounded, so a trailScale of 2048 draws at 50.
                            if (this.mode2 == 0 && dring < wrap) {
                                Game.sheets[3].setPaletteBank(this.animIndex);
                                Game.sheets[3].drawFrame(Game.gfx, 0, dring % wrap, x, y, 0, 0, 0);
                                break;
                            }
                            final int wrap2 = Game.sheets[2].getPartOpacity(0);
                            Game.sheets[2].setPaletteBank(this.animIndex);
                            if (this.mode2 == 0) {
                                Game.sheets[2].drawPart(Game.gfx, dring % wrap2, x, y, 0, 0, 0);
                                break;
                            }
                            Game.sheets[2].drawPartScaled(Game.gfx, dring % wrap2, x, y, 0, this.trailScale * 100 + 2048 >> 12);
                        }
                        break;
                    }
                    case 10:
                    case 11: {
                        if ((flags & 0x2) != 0x0) {
                            this.drawBeam(x, y);
                        }
                        if ((flags & 0x20000) != 0x0) {
                            final int frames = Game.sheets[5].getPartOpacity(5);
                            Game.sheets[5].drawFrame(Game.gfx, 5, Game.frameTick % frames, x, y, (cellIndex == 11) ? 1 : 0, 0, 0);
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
                            final int vx = 50 * Game.sineOf(Game.viewAngle - slant) / Game.sineOf(slant) + ((x - this.anchorX) >> 1);
                            Game.gfx.setColor(Racer.colorPairs[2][0]);
                            for (int i = -4; i < 4; ++i) {
                                Game.gfx.drawLine(x + i, y, x + i + vx, y + 70);
                            }
                            Game.gfx.setColor(Racer.colorPairs[2][1]);
                            Game.gfx.drawLine(x - 4, y, x - 4 + vx, y + 70);
                            Game.gfx.drawLine(x + 4, y, x + 4 + vx, y + 70);
                        }
                        break;
                    }
                    case 14: {
                        if ((flags & 0x40) != 0x0) {
                            final int frames = Game.sheets[5].getPartOpacity(9);
                            Game.sheets[5].drawFrame(Game.gfx, 9, Game.frameTick % frames, x, y, 0, 0, 0);
                        }
                        break;
                    }
                    case 16:
                    case 17:
                    case 18: {
                        if ((flags & 0x1) != 0x0) {
                            final int slant = -this.heading;
                            final int vx = 50 * Game.sineOf(Game.viewAngle - slant) / Game.sineOf(slant) + ((x - this.anchorX) >> 1);
                            for (int i = 0; i < 5; ++i) {
                                if (Racer.elapsed[i] > 0) {
                                    // fadeRatio runs from 4096 down toward 0 as elapsed grows. For
                                    // example, duration 20 with elapsed 5 gives (15<<12)/20 =
                                    // 3072. Only slots with elapsed above 0 are drawn.
                                    final int fadeRatio = ((Racer.duration[i] - Racer.elapsed[i]) << 12) / Racer.duration[i];
                                    final int growth = (Effects.particleEndScale - Effects.particleStartScale) * fadeRatio;
                                    final int relAngle = this.trackAngle - Game.cameraAngle;
                                    final int perspective = Game.trackScale + Math.abs(Game.sineOf(Game.viewAngle - relAngle)) * 3;
                                    // Each "+ 2048 >> 12" rounds a fixed-point product back to an
                                    // integer instead of truncating it.
                                    final int size = Effects.particleStartScale + (growth * (perspective + 2048 >> 12) + 2048 >> 12);
                                    final int alpha = size * 100 + 2048 >> 12;
                                    final int driftX = vx * fadeRatio;
                                    final int driftY = fadeRatio * 70;
                                    final int relX = Racer.laneOffsets[i] + x + (driftX + 2048 >> 12);
                                    final int relY = Racer.flags[i] + y + (driftY + 2048 >> 12);
                                    Game.sheets[5].drawPartScaled(Game.gfx, 0, relX, relY, 0, alpha);
                                }
                            }
                        }
                        if ((flags & 0x4000) != 0x0) {
                            final int wrap2 = Game.sheets[3].getPartOpacity(1);
                            final int frame = this.animPosition / 58;
                            if (frame < wrap2) {
                                Game.sheets[3].setPaletteBank(this.animIndex);
                                Game.sheets[3].drawFrame(Game.gfx, 1, frame % wrap2, x, y, 0, 0, 0);
                            }
                        }
                        if ((flags & 0x8000) != 0x0) {
                            final int wrap = Game.sheets[3].getPartOpacity(2);
                            final int frame = this.animPosition / 58;
                            Game.sheets[3].setPaletteBank(this.animIndex);
                            Game.sheets[3].drawFrame(Game.gfx, 2, frame % wrap, x, y, 0, 0, 0);
                        }
                        break;
                    }
                    case 19: {
                        if ((flags & 0x100) != 0x0) {
                            final int typeIdx2 = Game.typeData[this.typeIndex][11];
                            final short shape3 = Game.typeFrames[typeIdx2][Game.typeVariants[this.typeIndex]][5];
                            final byte palette = Game.typeSlots[this.typeIndex];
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
                            Game.sheets[76].setPaletteBank(palette);
                            // Partial opacity is drawn scaled only in fastMode. Otherwise the part
                            // is drawn at full opacity.
                            if (Game.fastMode && this.opacity != 100) {
                                Game.sheets[76].drawPartScaled(Game.gfx, tran, x, y, bank, this.opacity);
                                break;
                            }
                            Game.sheets[76].drawPart(Game.gfx, tran, x, y, bank, 0, 0);
                        }
                        break;
                    }
                    case 30: {
                        if ((flags & 0x40000) != 0x0) {
                            int palIdx = 0;
                            if (this.attacking && anim != 1 && anim != 0) {
                                palIdx = 2;
                            }
                            Game.sheets[1].drawPartScaled(Game.gfx, 56, x, y, palIdx, this.opacity);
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
        final int minX = -Game.trackHalfWidth + (Game.flagTable[this.frameIndex2] & 0x1) * Game.trackSpan + maxDist;
        final int maxX = Game.trackHalfWidth - (Game.flagTable[this.frameIndex2] >> 1 & 0x1) * Game.trackSpan - maxDist;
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
        if ((Game.fastMode || this != Game.playerRacer) && Math.abs(this.opacity - 100) > 2) {
            final int scaled = (value << 12) * this.opacity / 100;
            // The shift right and back left drops the fraction after adding half of trackScale.
            // The +2048 >> 12 then returns an integer. For example, value 10 at opacity 50 gives
            // 20480; with trackScale 4096, adding 2048 and truncating still gives 20480, which
            // returns 5.
            ret = (scaled + (Game.trackScale >> 1) >> 12 << 12) + 2048 >> 12;
        }
        return ret;
    }

    final void setTargetIndex(final int index) {
        this.mode = index;
    }

    private static void applyTargetSpeed(final int index, final int rank) {
        for (int pass = 0; pass >= 0; --pass) {
            if (Game.racers[0].mode2 == 1 && !Game.racers[0].attacking && rank >= 0) {
                Game.racers[0].targetSpeed = rank;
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
}
