import javax.microedition.lcdui.Graphics;

final class Racer {
    boolean airborne2;
    SpriteSheet sprite;
    int mode2;
    int baseSpeed;
    int state;
    int frameIndex;
    int altFrame;
    int absorb;
    int speed;
    int cooldown2;
    int braking;
    int heading;
    private int accumY;
    int attackDelay;
    int stunTime;
    int lateralOffset;
    int offsetX;
    private int barY;
    private int fillPercent;
    int burnLevel;
    private boolean facingLeft;
    private int overrideState;
    static SpriteSheet hubSprite;
    static SpriteSheet hitSprite;
    private static int[] percentTable = {0, 100, 88, 93, 0, 100, 88, 93, 0, 100, 75, 93, 0, 100, 75, 93, 0, 100, 60, 95, 0, 100,
            60, 95, 0, 100, 50, 95};
    private static int[][] colorPairs = {{10649185, 12226669}, {3685657, 5330215}, {5263440, 4210752}};
    private static int[] effectTimer = new int[5];
    /**
     * All Racer instances share these five effect slots, since they are static.
     */
    private static int[] effectDuration = new int[5];
    private static int[] effectX = new int[5];
    private static int[] effectY = new int[5];
    static {
        hubSprite = null;
        hitSprite = null;
    }

    private final void drawEffects(int x, int y) {
        for (int slot = 0; slot < 5; ++slot) {
            if (Racer.effectTimer[slot] > 0) {
                // values are 20.12 fixed-point, rounded by adding 2048 before shifting
                int progress = ((Racer.effectDuration[slot] - Racer.effectTimer[slot]) << 12) / Racer.effectDuration[slot];
                // Because sine is taken from quarterTurn minus the angle, this is three times the
                // absolute cosine, added to viewDistance.
                int depth = Game.viewDistance + Math.abs(Game.sine(Game.quarterTurn - (this.accumY - Game.cameraDepth))) * 3;
                // Interpolates between the min and max scale by progress, weighted by the rounded
                // integer part of depth.
                int scale = Tuning.effectScaleMin + ((Tuning.effectScaleMax - Tuning.effectScaleMin) * progress * (depth + 2048 >> 12) + 2048 >> 12);
                // The long casts keep the fixed-point product from overflowing int. The shift by
                // one, add one and shift back rounds the division by viewDistance to the nearest
                // value.
                int arc = (int) (((long) (int) ((long) progress * (progress - Tuning.arcPeak) + 2048 >> 12) << 12 << 1) / Game.viewDistance + 1L) >> 1;
                int lift = -(int) ((long) arc * Tuning.arcHeight + 2048 >> 12) + 2048 >> 12;
                // Turns the lift into a sideways shift using the cotangent of viewAngle, so
                // Game.sine(viewAngle) must not be zero.
                int shift = lift * Game.sine(Game.quarterTurn - Game.viewAngle) / Game.sine(Game.viewAngle);
                int percent = scale * 100 + 2048 >> 12;
                Game.sprites[5].drawScaled(Game.graphics, 0, Racer.effectX[slot] + x + shift, Racer.effectY[slot] + y + lift, 0, percent);
            }
        }
    }

    private void drawUnit(int x, int y) {
        int frame = -1;
        int subFrame = -1;
        boolean drawBar = false;
        boolean useMainSprite = true;
        // Converts a 20.12 fraction to a percent; for example, 4096 gives 100 and 2048 gives 50.
        final int scalePercent = 100 * this.fillPercent + 2048 >> 12;
        final boolean leftFacing = this.facingLeft;
        if (this.burnLevel > Tuning.heavyDamage) {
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
        else if (this.burnLevel > Tuning.lightDamage && !this.airborne2) {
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
        this.overrideState = frame;
        final int percent = scalePercent;
        // 1 mirrors the sprite when the unit faces right.
        final int flip = leftFacing ? 0 : 1;
        if (this.sprite != null && this.frameIndex >= 0) {
            this.sprite.setPaletteBank(this.frameIndex);
        }
        if (useMainSprite) {
            if (this.mode2 == 0) {
                this.sprite.drawFrame(Game.graphics, frame, x, y, flip, 0, 0);
                if (!this.airborne2 || (this.airborne2 && frame != 9)) {
                    int lastCell = this.sprite.countSubCells(frame) - 1;
                    int subCellAttr = this.sprite.getCellAttr(frame, lastCell);
                    int cellFlip = subCellAttr & 0x1;
                    // The hub is mirrored if either the last sub-cell's bit 0 or the unit's own
                    // flip asks for it.
                    int hubFlip = cellFlip | flip;
                    // A grounded frame 9 with no positive lateral offset always draws the hub
                    // unmirrored.
                    if (!this.airborne2 && frame == 9 && this.lateralOffset <= 0) {
                        hubFlip = 0;
                    }
                    final int blink = Game.tick & 0x1;
                    // The hub alternates between two phases on odd and even ticks only while
                    // moving. When stopped it stays on phase 0.
                    final int phase = (this.speed == 0) ? 0 : blink;
                    Racer.hubSprite.setPaletteBank(this.altFrame);
                    Racer.hubSprite.drawLayeredFrame(Game.graphics, subFrame, phase, x, y, hubFlip, 0, 0);
                }
            }
            if (this.mode2 == 1) {
                if (drawBar) {
                    Game.sprites[4].drawScaled(Game.graphics, this.airborne2 ? 9 : 0, x, this.barY, flip, percent);
                }
                if (!this.airborne2) {
                    Game.sprites[1].drawScaled(Game.graphics, 27, x, y, flip, percent);
                    return;
                }
                this.sprite.drawScaled(Game.graphics, 9, x, y, flip, percent);
                return;
            }
            else if (this.mode2 == 3) {
                if (drawBar) {
                    Game.sprites[4].drawScaled(Game.graphics, this.airborne2 ? 9 : 0, x, this.barY, flip, percent);
                }
                Game.sprites[1].drawScaled(Game.graphics, 27, x, y, flip, percent);
                return;
            }
            else if (this.mode2 == 2) {
                Game.sprites[1].drawScaled(Game.graphics, 27, x, y, flip, percent);
                return;
            }
        }
        else {
            if (this.mode2 == 0) {
                Racer.hitSprite.drawFrame(Game.graphics, frame, x, y, flip, 0, 0);
                return;
            }
            if (!this.airborne2 && (this.mode2 == 1 || this.mode2 == 2)) {
                Game.sprites[1].drawScaled(Game.graphics, 27, x, y, flip, percent);
                return;
            }
            if (this.airborne2) {
                this.sprite.drawScaled(Game.graphics, 9, x, y, flip, percent);
            }
            else if (this.mode2 == 3) {
                Game.sprites[1].drawScaled(Game.graphics, 27, x, y, flip, percent);
            }
        }
    }

    private void drawTarget(final int x, final int y, final int distance) {
        if (this.mode2 != 3 && this.mode2 != 1) {
            return;
        }
        final int distanceTo = this.distanceTo(Game.player);
        if (this.mode2 == 1) {
            Game.graphics.setColor(16711680);
        }
        else if (this.mode2 == 3) {
            Game.graphics.setColor(255);
        }
        if (Game.markersHidden || Game.gameState == 33) {
            return;
        }
        // Targets within 1000 ahead and less than 300 behind get an edge arrow only when
        // off-screen at x 0 or the right edge.
        if (distanceTo > -300) {
            if (distanceTo < 1000) {
                if (x >= Screen.rightEdge) {
                    Game.fillTriangle(Game.graphics, 228, Hud.sideMarkerY + 6, 228, Hud.sideMarkerY - 6, 240, Hud.sideMarkerY);
                    return;
                }
                if (x <= 0) {
                    Game.fillTriangle(Game.graphics, 12, Hud.sideMarkerY + 6, 12, Hud.sideMarkerY - 6, 0, Hud.sideMarkerY);
                    return;
                }
            }
            return;
        }
        int markerX;
        if (distance <= Game.viewDistance << 1) {
            markerX = x;
        }
        else {
            // Far markers are pulled toward the origin; for example, distance 16384 halves x.
            markerX = x * 4096 * 2 / distance;
        }
        Game.fillTriangle(Game.graphics, markerX, Screen.markerY, markerX + 6, Screen.markerY - 6, markerX - 6, Screen.markerY - 6);
    }

    private final void drawBeam(final int x, final int y) {
        final int angle = -this.heading;
        final int dx = x - this.offsetX;
        final int endY = y + 70;
        // Needs Game.sine(angle) to be nonzero, because it is the divisor of this cotangent.
        final int slant = (dx >> 1) + 50 * Game.sine(Game.quarterTurn - angle) / Game.sine(angle);
        Game.graphics.setColor(Racer.colorPairs[2][0]);
        // Offsets -4 to 3 fill an eight-pixel band. The second colour then outlines it at -4 and
        // +4.
        for (int offset = -4; offset < 4; offset++) {
            Game.graphics.drawLine(x + offset, y, x + offset + slant, endY);
        }
        Game.graphics.setColor(Racer.colorPairs[2][1]);
        Game.graphics.drawLine(x - 4, y, x - 4 + slant, endY);
        Game.graphics.drawLine(x + 4, y, x + 4 + slant, endY);
    }
}
