final class Racer {
	int typeIndex;
	boolean airborne2;
	SpriteSheet sprite;
	short[][] bonePoints = new short[12][];
	int mode2;
	int phase;
	int speedLimit;
	int frameIndex;
	int altFrame;
	int state;
	int speed;
	int attackDelay;
	int targetSpeed;
	private int accumY;
	int boneCount;
	int braking;
	private long elapsedTime;
	int frameIndex2;
	int lateralOffset;
	int posY;
	int ammo;
	int airborne;
	int column;
	int offsetX;
	int screenY;
	private int barY;
	private int fillPercent;
	private int opacity;
	int burnLevel;
	boolean attacking;
	int attackCount;
	boolean attacking2;
	int animState;
	int direction;
	private static int bgOffsetX;
	private static int cursorX;
	private static int bobOffset;
	static int cameraX;
	private static int markerIndex;
	static int baseRate;
	private static int markerY;
	int displayHp;
	static SpriteSheet hubSprite = null;
	static SpriteSheet hitSprite = null;
	static SpriteSheet highlightSprite = null;
	private static int[][] frameTable = new int[][]{new int[]{4, 128}, new int[]{256, 514}, new int[]{2, 256}, new int[]{128, 516}, new int[]{4, 2}, new int[]{256, 514}, new int[]{2, 4}, new int[]{128, 516}};
	int rootIndex;
	int lastFlags;
	private static int[] levelPercents = new int[]{0, 100, 88, 93, 0, 100, 88, 93, 0, 100, 75, 93, 0, 100, 75, 93, 0, 100, 60, 95, 0, 100, 60, 95, 0, 100, 50, 95};
	private static int clipOffsetX;
	private static int clipOffsetY;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private int[] headPoint = new int[2];
	private int[] prevY = new int[2];
	private int[] originPoint = new int[2];
	private int[] stepY = new int[2];
	private int[] hitPoint = new int[2];

	final void draw() {
		switch(this.mode2) {
			case 0: {
				int x = this.offsetX;
				int y = this.screenY;
				if(cameraX > 0) {
					drawScaled(GameEngine.sprites[0], 0, x, y, 0, Limits.spawnLength - cameraX, Limits.spawnLength);
				}

				int yAdj = y + bobOffset;
				int fIdx2 = this.direction;
				int frameIdx = fIdx2 + 4;
				// Steering against the cursor resets this racer to the straight-ahead frame 4 and
				// clears direction.
				if((this.direction == 1 && cursorX == -1) || (this.direction == -1 && cursorX == 1)) {
					this.direction = 0;
					frameIdx = 4;
					fIdx2 = 0;
				}

				int hubAnim = fIdx2 + 4;
				int absDiff = this.accumY - GameEngine.laneTarget;
				if(absDiff < 0) {
					absDiff = -absDiff;
				}

				// The brake poses 9..12 are chosen only on the ground and only when the lane
				// distance equals finSpawnX exactly. Each pose pairs the held key with the braking
				// sign.
				if(!this.airborne2 && this.braking != 0 && absDiff == SpriteConstants.finSpawnX) {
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

				this.drawSprites(this.lastFlags, x, yAdj);
				int bodyFrame = frameIdx;
				if(GameEngine.stageId == 33) {
					byte shadowFrame = 0;
					// Frame 0 is drawn unless the player is attacking. In that case frame 1 or
					// frame 2 is chosen by which side of zero lateralOffset lies.
					if(GameEngine.player.attacking) {
						shadowFrame = (byte) (this.lateralOffset <= 0 ? 0 : 1);
						if(shadowFrame == 1) {
							shadowFrame = 2;
						} else {
							shadowFrame = 1;
						}
					}

					GameEngine.sprites[95].drawFrame(GameEngine.graphics, shadowFrame, x, yAdj, 0, 0, 0);
				}

				if(this.attacking) {
					this.drawShadow(x, yAdj);
					this.drawUnit(x, yAdj + bobOffset);
					// The burn overlay only plays in the first third of the death countdown.
					// Example: with deathLength 90, burnLevel 90 down to 61 drives frames 0..29
					// over a range of 30.
					if(this.burnLevel > Limits.deathLength - Limits.deathLength / 3) {
						drawScaled(GameEngine.sprites[1], 6, x, yAdj, 0, Limits.deathLength - this.burnLevel, Limits.deathLength / 3);
					}
				} else {
					if(GameEngine.options[3] == 0 && this.airborne == 0) {
						GameEngine.sprites[5].drawFrame(GameEngine.graphics, bodyFrame + 74, x, yAdj, 0, 0, 0);
					}

					this.drawShadow(x, yAdj);
					this.barY += bobOffset;
					highlightSprite.drawFrame(GameEngine.graphics, bodyFrame + (this.airborne2 ? 9 : 0), x, this.barY, 0, 0, 0);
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

					this.sprite.setPaletteBank(this.frameIndex);
					hubSprite.setPaletteBank(this.altFrame);
					// An opacity of 100 means full size, and that case uses the cheaper unscaled
					// calls.
					if(GameEngine.scalingEnabled && this.opacity != 100) {
						this.sprite.drawFrameScaled(GameEngine.graphics, bodyFrame, x, yAdj, 0, this.opacity);
						hubSprite.drawAnimFrameScaled(GameEngine.graphics, hubAnim, hubFrame, x, yAdj, 0, this.opacity);
					} else {
						this.sprite.drawFrame(GameEngine.graphics, bodyFrame, x, yAdj, 0, 0, 0);
						hubSprite.drawAnimFrame(GameEngine.graphics, hubAnim, hubFrame, x, yAdj, 0, 0, 0);
					}

					// The overlay must be clipped to its window. The full-screen clip is then
					// restored so that later draws are not cut off.
					if(this.opacity == 100 && this.animState == 4 && bgOffsetX <= 3) {
						GameEngine.graphics.setClip(clipX, clipY, clipW, clipH);
						GameEngine.graphics.drawRegion(GameEngine.overlayImage, 0, 0, GameEngine.overlayImage.getWidth(), GameEngine.overlayImage.getHeight(), 0, clipOffsetX, clipOffsetY, 0);
						GameEngine.graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
					}

					if(this.state == 0) {
						if(GameEngine.scalingEnabled && this.opacity != 100) {
							GameEngine.sprites[GameEngine.entityTypes[this.typeIndex][6]].drawFrameScaled(GameEngine.graphics, bodyFrame, x, yAdj, 0, this.opacity);
						} else {
							GameEngine.sprites[GameEngine.entityTypes[this.typeIndex][6]].drawFrame(GameEngine.graphics, bodyFrame, x, yAdj, 0, 0, 0);
						}
					}
				}

				this.drawSprites(this.rootIndex, x, yAdj);
				// Cast a ray from the player's anchor point and mark where it crosses the player's outline
				if(GameEngine.options[3] == 1 && GameEngine.hitTestEnabled && !GameEngine.noHitTest[GameEngine.player.frameIndex2] && !this.attacking) {
					// A value of -999 marks a bone point that is missing in this frame. The
					// outline (points 25..28, at indices 50..56) and the centre (point 29, at
					// indices 58/59) must all exist before any edge is tested.
					if(GameEngine.player.bonePoints[frameIdx][50] != -999 && GameEngine.player.bonePoints[frameIdx][52] != -999 && GameEngine.player.bonePoints[frameIdx][54] != -999 && GameEngine.player.bonePoints[frameIdx][56] != -999 && GameEngine.player.bonePoints[frameIdx][58] != -999) {
						int centerX = x + this.scaleByPercent(GameEngine.player.bonePoints[frameIdx][58]);
						int centerY = yAdj + this.scaleByPercent(GameEngine.player.bonePoints[frameIdx][59]);
						this.originPoint[0] = centerX;
						this.originPoint[1] = centerY;

						// Walks the four edges 25-26, 26-27, 27-28 and 28-25. Index 29 wraps to 25
						// to close the outline.
						for(int i = 25; i < 29; ++i) {
							this.headPoint[0] = x + this.scaleByPercent(GameEngine.player.bonePoints[frameIdx][i << 1]);
							this.headPoint[1] = yAdj + this.scaleByPercent(GameEngine.player.bonePoints[frameIdx][(i << 1) + 1]);
							int idx1 = i + 1;
							if(idx1 == 29) {
								idx1 = 25;
							}

							this.prevY[0] = x + this.scaleByPercent(GameEngine.player.bonePoints[frameIdx][idx1 << 1]);
							this.prevY[1] = yAdj + this.scaleByPercent(GameEngine.player.bonePoints[frameIdx][(idx1 << 1) + 1]);
							int rawAngle = GameEngine.baseAngle + (GameEngine.angleFactors[GameEngine.player.frameIndex2] * GameEngine.player.posY >> 10) - (GameEngine.angleBias << 1);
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
							int hitX = (int) ((long) radius * GameEngine.sinFixed(angle) + 2048 >> 12) + 2048 >> 12;
							// The sine of a quarter turn minus the angle is the cosine, so hitX
							// and hitY form a 50-unit ray from the centre point.
							int hitY = (int) ((long) radius * GameEngine.sinFixed(GameEngine.quarterAngleSteps - angle) + 2048 >> 12) + 2048 >> 12;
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
					drawScaled(hitSprite, markerIndex, x, yAdj, 0, baseRate, markerY);
				}
				return;
			}
			case 1: {
				int xAdj = this.offsetX;
				int yAdj = this.screenY;
				int scale = this.fillPercent;
				int mappedDir = this.airborne2 ? 13 : 4;
				int altDir = this.airborne2 ? 9 : 0;
				int typeFrame = GameEngine.entityTypes[this.typeIndex][4];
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

							int diffX = GameEngine.segmentX[i] - GameEngine.viewX;
							int diffY = this.lateralOffset - GameEngine.player.lateralOffset;
							if(Math.abs(diffX) < Limits.nearRange) {
								// The side-view threshold widens by 20 for each segment ahead.
								// Example: i=10 gives 800.
								if(Math.abs(diffY) < 600 + i * 20) {
									this.animState = 4;
								} else {
									this.animState = 4;
									this.direction = diffY < 0 ? 1 : -1;
								}
							} else {
								this.animState = 4;
								this.direction = diffX < 0 ? 1 : -1;
							}
						}

						if(this.airborne2) {
							this.animState = 4;
						}
					}

					this.drawSprites(this.lastFlags, this.offsetX, this.screenY);
					int baseFrame = mappedDir;
					int dir = 4;
					int flip = 0;
					if(scale >= Limits.minDetailScale) {
						int i = this.frameIndex2 - GameEngine.segmentBase[0];
						// A negative index wraps back into the segment arrays, so segmentX is
						// never read below 0.
						if(i < 0) {
							i += GameEngine.segmentCount;
						}

						int diffX = GameEngine.segmentX[i] - GameEngine.viewX;
						int diffY = this.lateralOffset - GameEngine.player.lateralOffset;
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
					GameEngine.sprites[4].drawFrameScaled(GameEngine.graphics, baseFrame, xAdj, this.barY, flip, scaled + 2048 >> 12);
					GameEngine.sprites[typeFrame].setPaletteBank(this.frameIndex);
					GameEngine.sprites[typeFrame].drawFrameScaled(GameEngine.graphics, dir, xAdj, yAdj, flip, scaled + 2048 >> 12);
					if(GameEngine.gameMode != 9) {
						int cellH = GameEngine.sprites[typeFrame].getCellHeight(dir);
						// The number is shown unless this racer is more than 2 below the player's
						// displayHp, or unless both are in different columns while the player's
						// column is nonzero.
						if(this.displayHp - GameEngine.player.displayHp >= -2 || (this.column != GameEngine.player.column && GameEngine.player.column != 0)) {
							int hpx = this.displayHp;
							// Places the label 23 pixels above the scaled top of the sprite cell.
							int y = yAdj - (cellH * scale + 2048 >> 12) - 23;
							if(GameEngine.gameMode != 2 && GameEngine.gameMode != 3) {
								GameEngine.drawNumber(GameEngine.uiSprites[55], 8, hpx, xAdj - 5, y);
							} else {
								int x = xAdj - 8;
								int xOffset = 17;
								if(GameEngine.gameMode == 8) {
									xOffset = this.speedLimit == 0 ? 17 : 16;
								}

								GameEngine.uiSprites[55].drawFrame(GameEngine.graphics, xOffset, x, y, 0, 0, 0);
							}
						}
					}

					this.drawSprites(this.rootIndex, this.offsetX, this.screenY);
				}

				if(!GameEngine.demoMode && (GameEngine.gameMode == 3 || GameEngine.gameMode == 2)) {
					this.drawTarget(xAdj, yAdj, scale);
				}
				return;
			}
			case 2: {
				int xAdj = this.offsetX;
				int yAdj = this.screenY;
				int scale = this.fillPercent;
				if(this.attacking) {
					this.drawUnit(xAdj, yAdj);
					return;
				}

				int spriteFrame = 4;
				if(this.targetSpeed < 0) {
					spriteFrame = 11;
				}

				this.sprite.setPaletteBank(this.frameIndex);
				this.sprite.drawFrameScaled(GameEngine.graphics, spriteFrame, xAdj, yAdj, 0, 100 * scale + 2048 >> 12);
				return;
			}
			case 3: {
				int xAdj = this.offsetX;
				int yAdj = this.screenY;
				int scale = this.fillPercent;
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
						i += GameEngine.segmentCount;
					}

					int diffX = GameEngine.segmentX[i] - GameEngine.viewX;
					int diffY = this.lateralOffset - GameEngine.player.lateralOffset;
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
				if(this.phase == 1) {
					spriteFrame2 = 2;
					base = altDir;
					if(this.lateralOffset - GameEngine.player.lateralOffset < 0) {
						spriteFrame2 = 6;
						base = altDir1;
					}
				}

				int scaled = scale * 100;
				GameEngine.sprites[4].drawFrameScaled(GameEngine.graphics, base, xAdj, this.barY, 0, scaled + 2048 >> 12);
				GameEngine.sprites[15].setPaletteBank(0);
				GameEngine.sprites[15].drawFrameScaled(GameEngine.graphics, spriteFrame2, xAdj, yAdj, 0, scaled + 2048 >> 12);
				GameEngine.sprites[30].drawFrameScaled(GameEngine.graphics, spriteFrame2, xAdj, yAdj, 0, scaled + 2048 >> 12);
				// The hub cycles through six frames, but stage 33 holds it on frame 0.
				int hubFrame = GameEngine.frameCounter % 6;
				if(GameEngine.stageId == 33) {
					hubFrame = 0;
				}

				GameEngine.sprites[5].drawAnimFrameScaled(GameEngine.graphics, spriteFrame2 + 10, hubFrame, xAdj, yAdj, 0, scaled + 2048 >> 12);
				if(!GameEngine.demoMode) {
					this.drawTarget(xAdj, yAdj, scale);
				}
				return;
			}
			case 4: {
				int xAdj = this.offsetX;
				int yAdj = this.screenY;
				int scale = this.fillPercent;
				if(this.phase == 0) {
					// (scale>>2)+scale is 1.25 times scale, so a scale of 4096 draws at 125
					// percent.
					GameEngine.sprites[31].drawFrameScaled(GameEngine.graphics, 0, xAdj, yAdj, 0, 100 * ((scale >> 2) + scale) + 2048 >> 12);
					int y = GameEngine.sprites[31].getCellHeight(0);
					y = yAdj - (y * scale + 2048 >> 12) - 23;
					GameEngine.uiSprites[55].drawFrame(GameEngine.graphics, 18, xAdj - 8, y, 0, 0, 0);
					return;
				}

				// The burn animation advances as burnLevel counts down toward 0, and nothing is
				// drawn once it reaches 0.
				if(this.phase == 2 && this.burnLevel > 0) {
					drawScaled(GameEngine.sprites[1], 13, xAdj, yAdj, this.lateralOffset > 0 ? 0 : 1, Limits.burnLength - this.burnLevel, Limits.burnLength);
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
		int h = spr.getPartOpacity(icon);

		int i;
		// Maps scale over range onto the h frames. Example: h=8, range=30, scale=15 gives frame 4.
		// Any scale at or past range clamps to frame 7 and reports finished. range must be
		// nonzero.
		if((i = scale * h / range) > h - 1) {
			i = h - 1;
			finished = true;
		}

		spr.drawAnimFrame(GameEngine.graphics, icon, i, x, y, flip, 0, 0);
		return finished;
	}

	private final void drawShadow(int x, int y) {
		if(GameEngine.stageId == 33) {
			byte shadowFrame = 3;
			// Frame 3 is used by default. When the player attacks, frame 4 or frame 5 is chosen by
			// the side of lateralOffset.
			if(GameEngine.player.attacking) {
				shadowFrame = (byte) (this.lateralOffset <= 0 ? 0 : 1);
				if(shadowFrame == 1) {
					shadowFrame = 5;
				} else {
					shadowFrame = 4;
				}
			}

			GameEngine.sprites[95].drawFrame(GameEngine.graphics, shadowFrame, x, y, 0, 0, 0);
		}

	}
}
