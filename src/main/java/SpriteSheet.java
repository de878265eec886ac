import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	private static byte[] pngHeader = {(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};
	private static byte[] ihdrHeader = {0x49, 0x48, 0x44, 0x52};
	private static byte[] plteHeader = {0x50, 0x4c, 0x54, 0x45};
	private static byte[] chunkTypeTRNS = {0x74, 0x52, 0x4e, 0x53};
	private static byte[] idatHeader = {0x49, 0x44, 0x41, 0x54};
	private static byte[] ihdrPaletteTail = {0x08, 0x03, 0, 0, 0};
	private static byte[] iendPart = {0, 0, 0, 0, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82};
	private static byte[] idatHeaderFirstPart = {0x78, (byte) 0x9c, 0x01};
	private static int[] crcTable = new int[256];
	public static boolean sharedFlag = false;
	public static boolean sharedOption = false;
	public static int lastFrameIndex = 0;
	public static int lastTileIndex = 0;
	private int paletteOffset = -1;
	private int alphaOffset = -1;
	private int trnsOffset = -1;
	private static final boolean pngFlag = false;
	private static int[] pngPalette = null;
	private static boolean pngReady = false;
	private static byte[] pngBuffer = null;
	private boolean loopFlag = false;
	private static int savedBank;
	public static int maxLineWidth;
	private static int textBlockHeight;
	private boolean dirtyFlag = false;
	private int lineHeight;
	private int glyphHeight;
	private int spaceWidth;
	private int animOffset = 0;
	private int baseOffsetY;
	private boolean underlineFlag = false;
	private boolean boldFlag = false;
	private byte[] rawBytes = null;
	private short[][] glyphTable;
	private short glyphTableSize;
	private int textScale = -1;
	private int[] tileScratch = new int[4];
	private static short[] lineBuffer;
	static int textStartIndex = -1;
	static int textEndIndex = -1;
	private static int textLimit = -1;
	static char[] charScratch;
	private boolean animFlag = false;
	private static int savedTextIndex = -1;
	private static int savedCellIndex = -1;
	private static int drawMode = 0;
	static int[] intScratch;
	private static byte[] byteScratch;
	private static int[] intScratch2;
	private int tileCount;
	private short[] tileXs;
	private short[] tileYs;
	private short[] tileWidths;
	private short[] tileHeights;
	private short[] tileExtraData;
	private short[] tileExtraIndex;
	private byte[] cellPartCounts8;
	private short[] cellPartCounts16;
	private short[] cellStarts;
	private byte[] cellRects8;
	private short[] cellRects16;
	private byte[] cellFlags;
	private short[] cellFlags16;
	private byte[] frameOffsets8;
	private short[] frameOffsets16;
	private short[] frameRuns;
	private byte[] frameIndex8;
	private byte[] cellTiles8;
	private short[] cellTiles16;
	private byte[] cellAttrs;
	private short[] cellDx;
	private short[] cellDy;
	private byte[] animFrames;
	private short[] animStarts;
	private byte[] animTimes;
	private byte[] partCells;
	private byte[] partIndex;
	private short[] partX;
	private short[] partY;
	private byte[] partFlags;
	private short[][] tileMaps;
	private int tileMapIndex;
	private byte[] compressedPixels;
	private int[] tileDataOffsets;
	private byte[][] paletteBanks;
	private int formatFlags;
	private short[][] paletteTable;
	int[][] palettes;
	private byte[] rawPixels;
	public int paletteBankCount;
	private int paletteWidth;
	private int currentBank;
	private boolean hasAlpha;
	private boolean hasSemiAlpha;
	private int renderFlags;
	private short compressionType;
	private int bitMask;
	private int bitShift;
	public static int[] globalBuffer;
	static int screenWidth = 240;
	static int screenHeight = 320;
	static int clipWidth;
	static int clipHeight;
	static int blendMode;
	public static int clipX;
	public static int clipY;
	public static int clipW;
	public static int clipH;
	private static int measureMode = 0;
	private int[][][] pixelBanks;
	private Image[][] imageBanks;
	private byte[][] packedTiles;
	private int[][][] bankPixels;
	private Image[][][] bankImages;
	private byte[][][] bankFlags;
	private static boolean createAlpha;
	byte[][] packedCells;
	static int[] scratchInts;
	private Image[] tileImages;
	private int[] tileImageX;
	private int[] tileImageY;
	private int[] tileImageW;
	private int[] tileImageH;
	private int[] tileImageFlags;
	private static int[] spriteTransforms = {0, 2, 1, 3, 5, 7, 4, 6};
	private static int[] flipXMap = {1, 0, 3, 2, 6, 7, 4, 5};
	private static int[] flipYMap = {2, 3, 0, 1, 5, 4, 7, 6};
	private static int[] rotateMap270 = {4, 5, 6, 7, 3, 2, 1, 0};
	private byte[] tileModes;
	private byte[] partFlagsCopy;
	private int[] tileColors;
	byte[] visited;
	private static int boundsMinX;
	private static int boundsMinY;
	private static int boundsMaxX;
	private static int boundsMaxY;
	private static int[] boundsScratch = new int[4];
	private static boolean scaleEnabled = true;
	static boolean altRenderMode = false;
	static char separatorChar = '|';
	private int overrideColor = -1;

	static {
		byte[] iendType = {0x49, 0x45, 0x4e, 0x44};
		byte[] ihdrRgbaTail = {0x08, 0x06, 0, 0, 0};
	}

	final void releaseCachedData() {
		this.tileYs = null;
		this.tileXs = null;
		this.tileWidths = null;
		this.tileHeights = null;
		this.cellTiles16 = null;
		this.cellTiles8 = null;
		this.cellPartCounts16 = null;
		this.cellPartCounts8 = null;
		this.partCells = null;
		this.animFrames = null;
		this.cellStarts = null;
		this.cellRects8 = null;
		this.cellRects16 = null;
		this.cellFlags = null;
		this.cellFlags16 = null;
		this.frameOffsets8 = null;
		this.frameOffsets16 = null;
		this.frameRuns = null;
		this.frameIndex8 = null;
		this.animStarts = null;
		this.animTimes = null;

		if (this.tileMaps != null) {
			for (int i = 0; i < this.tileMaps.length; i++) {
				this.tileMaps[i] = null;
			}

			this.tileMaps = null;
		}

		if (this.palettes != null) {
			for (int i = 0; i < this.palettes.length; i++) {
				this.palettes[i] = null;
			}

			this.palettes = null;
		}

		if ((this.renderFlags & 1) != 0) {
			if (this.pixelBanks != null) {
				for (int i = 0; i < this.pixelBanks.length; i++) {
					if (this.pixelBanks[i] != null) {
						for (int j = 0; j < this.pixelBanks[i].length; j++) {
							this.pixelBanks[i][j] = null;
						}

						this.pixelBanks[i] = null;
					}
				}

				this.pixelBanks = null;
			}
		} else if (this.imageBanks != null) {
			for (int i = 0; i < this.imageBanks.length; i++) {
				this.imageBanks[i] = null;
			}

			this.imageBanks = null;
		}

		if (this.packedTiles != null) {
			for (int i = 0; i < this.packedTiles.length; i++) {
				this.packedTiles[i] = null;
			}

			this.packedTiles = null;
		}

		this.tileImages = null;
		this.tileImageX = null;
		this.tileImageY = null;
		this.tileImageW = null;
		this.tileImageH = null;
		this.tileImageFlags = null;
	}

	public final void loadSprite(byte[] data, int startOffset) {
		if (data == null) {
			return;
		}

		try {
			// reading always starts after the two header bytes; startOffset is not used
			int offset = 2;
			this.formatFlags = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8) + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
			this.tileCount = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

			if (this.tileCount > 0) {
				if ((this.formatFlags & 0x20) != 0) {
					this.tileXs = new short[this.tileCount];
					this.tileYs = new short[this.tileCount];
				}

				this.tileWidths = new short[this.tileCount];
				this.tileHeights = new short[this.tileCount];
				int extraCount = 0;
				int extraLength = 0;
				short[][] extras = null;

				if ((this.formatFlags & 0x4) != 0) {
					this.partFlagsCopy = new byte[this.tileCount];
				}

				// these three carry over to the next tile when its type byte is not recognised
				boolean hasColor = false;
				boolean hasOffset = false;
				boolean hasSize = false;

				for (int t = 0; t < this.tileCount; ++t) {
					boolean hasArc = false;
					boolean hasTriangle = false;
					boolean hasGradient = false;

					if ((data[offset] & 0xff) == 0) {
						++offset;
						hasColor = false;
						hasOffset = true;
						hasSize = true;

						if ((this.formatFlags & 0x4) != 0) {
							this.partFlagsCopy[t] = data[offset++];
						}
					} else if ((data[offset] & 0xff) == 255) {
						++offset;
						ensureTileModeArrays(this.tileCount);
						this.tileModes[t] = 1;
						hasColor = true;
						hasOffset = false;
						hasSize = true;
					} else if ((data[offset] & 0xff) == 254) {
						++offset;
						ensureTileModeArrays(this.tileCount);
						this.tileModes[t] = 2;
						hasColor = true;
						hasOffset = false;
						hasSize = true;
					} else if ((data[offset] & 0xff) == 253) {
						++offset;
						ensureTileModeArrays(this.tileCount);
						this.tileModes[t] = 5;
						hasColor = false;
						hasOffset = false;
						hasSize = true;
					} else if ((data[offset] & 0xff) == 252) {
						++offset;
						ensureTileModeArrays(this.tileCount);
						this.tileModes[t] = 3;
						hasColor = true;
						hasOffset = false;
						hasSize = true;
						hasArc = true;
					} else if ((data[offset] & 0xff) == 251) {
						++offset;
						ensureTileModeArrays(this.tileCount);
						this.tileModes[t] = 4;
						hasColor = true;
						hasOffset = false;
						hasSize = true;
						hasArc = true;
					} else if ((data[offset] & 0xff) == 250) {
						++offset;
						ensureTileModeArrays(this.tileCount);
						this.tileModes[t] = 6;
						hasColor = true;
						hasOffset = false;
						hasSize = false;
						hasTriangle = true;
					} else if ((data[offset] & 0xff) == 249) {
						++offset;
						ensureTileModeArrays(this.tileCount);
						this.tileModes[t] = 7;
						hasColor = true;
						hasOffset = false;
						hasSize = false;
						hasTriangle = true;
					} else if ((data[offset] & 0xff) == 248) {
						++offset;
						ensureTileModeArrays(this.tileCount);
						this.tileModes[t] = 8;
						hasColor = true;
						hasOffset = false;
						hasSize = true;
						hasTriangle = false;
					} else if ((data[offset] & 0xff) == 247) {
						++offset;
						ensureTileModeArrays(this.tileCount);
						this.tileModes[t] = 9;
						hasColor = true;
						hasGradient = true;
						hasOffset = false;
						hasSize = true;
						hasTriangle = false;
					}

					if (hasColor) {
						this.tileColors[t] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8) + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
					}

					if (hasGradient) {
						if (extras == null) {
							extras = new short[this.tileCount][];
						}

						short[] gradient = new short[3];
						int secondColor = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8) + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
						gradient[0] = (short) secondColor;
						gradient[1] = (short) (secondColor >> 16);
						gradient[2] = (short) data[offset++];
						extras[t] = gradient;
						++extraCount;
						extraLength += 3;
					}

					if (hasOffset && (this.formatFlags & 0x20) != 0) {
						this.tileXs[t] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
						this.tileYs[t] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
					}

					if (hasSize) {
						if ((this.formatFlags & 0x10) == 0) {
							this.tileWidths[t] = (short) (data[offset++] & 0xff);
							this.tileHeights[t] = (short) (data[offset++] & 0xff);
						} else {
							this.tileWidths[t] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
							this.tileHeights[t] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
						}
					}

					if (hasArc) {
						if (extras == null) {
							extras = new short[this.tileCount][];
						}

						short[] arc = new short[2];
						arc[0] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
						arc[1] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
						extras[t] = arc;
						++extraCount;
						extraLength += 2;
					}

					if (hasTriangle) {
						if (extras == null) {
							extras = new short[this.tileCount][];
						}

						short[] triangle = new short[4];
						triangle[0] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
						triangle[1] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
						triangle[2] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
						triangle[3] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
						extras[t] = triangle;
						++extraCount;
						extraLength += 4;
					}
				}

				if (extraCount > 0) {
					this.tileExtraData = new short[extraLength];
					this.tileExtraIndex = new short[extraCount << 1];
					int entry = 0;
					short dataPos = 0;

					for (short t = 0; t < this.tileCount; ++t) {
						int size;

						if (this.tileModes[t] == 3 || this.tileModes[t] == 4) {
							size = 2;
						} else if (this.tileModes[t] == 6 || this.tileModes[t] == 7) {
							size = 4;
						} else if (this.tileModes[t] == 9) {
							size = 3;
						} else {
							size = -1;
						}

						if (size > 0) {
							this.tileExtraIndex[entry << 1] = t;
							this.tileExtraIndex[(entry << 1) + 1] = dataPos;

							for (int k = 0; k < size; ++k) {
								this.tileExtraData[dataPos] = extras[t][k];
								++dataPos;
							}

							extras[t] = null;
							++entry;
						}
					}
				}
			}

			short partCount = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

			if (partCount > 0) {
				if ((this.formatFlags & 0x100000) != 0) {
					this.cellTiles16 = new short[partCount];
				} else {
					this.cellTiles8 = new byte[partCount];
				}

				this.cellDx = new short[partCount];
				this.cellDy = new short[partCount];
				this.cellAttrs = new byte[partCount];

				for (int i = 0; i < partCount; ++i) {
					if ((this.formatFlags & 0x100000) != 0) {
						this.cellTiles16[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
					} else {
						this.cellTiles8[i] = data[offset++];
					}

					if ((this.formatFlags & 0x400) == 0) {
						this.cellDx[i] = (short) data[offset++];
						this.cellDy[i] = (short) data[offset++];
					} else {
						this.cellDx[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
						this.cellDy[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
					}

					this.cellAttrs[i] = data[offset++];
				}
			}

			if ((this.formatFlags & 0x8000) != 0) {
				short offsetCount = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

				if ((this.formatFlags & 0x400) == 0) {
					this.frameOffsets8 = new byte[offsetCount << 2];
					System.arraycopy(data, offset, this.frameOffsets8, 0, offsetCount << 2);
					offset += offsetCount << 2;
				} else {
					this.frameOffsets16 = new short[offsetCount << 2];
					offset = readShorts(data, offset, this.frameOffsets16, 0, offsetCount << 2, false);
				}
			}

			short cellCount = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

			if (cellCount > 0) {
				if ((this.formatFlags & 0x800) != 0) {
					this.cellPartCounts16 = new short[cellCount];
				} else {
					this.cellPartCounts8 = new byte[cellCount];
				}

				this.cellStarts = new short[cellCount];

				if ((this.formatFlags & 0x8000) != 0) {
					this.frameRuns = new short[cellCount + 1];
				}

				short runTotal = 0;

				for (int i = 0; i < cellCount; ++i) {
					if ((this.formatFlags & 0x800) != 0) {
						this.cellPartCounts16[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
					} else {
						this.cellPartCounts8[i] = data[offset++];
					}

					this.cellStarts[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

					if ((this.formatFlags & 0x8000) != 0 && (this.formatFlags & 0x8000) != 0) {
						this.frameRuns[i] = runTotal;
						runTotal += data[offset++];
					}
				}

				if ((this.formatFlags & 0x8000) != 0) {
					this.frameRuns[this.frameRuns.length - 1] = runTotal;
				}

				if ((this.formatFlags & 0x1000) == 0) {
					int rectLength = cellCount << 2;

					if ((this.formatFlags & 0x400) == 0) {
						this.cellRects8 = new byte[rectLength];

						for (int i = 0; i < rectLength; ++i) {
							this.cellRects8[i] = data[offset++];
						}
					} else {
						this.cellRects16 = new short[rectLength];

						for (int i = 0; i < rectLength; ++i) {
							this.cellRects16[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
						}
					}
				}
			}

			short framePartCount = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

			if (framePartCount > 0) {
				this.partCells = new byte[framePartCount];
				this.partIndex = new byte[framePartCount];
				this.partX = new short[framePartCount];
				this.partY = new short[framePartCount];
				this.partFlags = new byte[framePartCount];

				for (int i = 0; i < framePartCount; ++i) {
					this.partCells[i] = data[offset++];
					this.partIndex[i] = data[offset++];

					if ((this.formatFlags & 0x40000) == 0) {
						this.partX[i] = (short) data[offset++];
						this.partY[i] = (short) data[offset++];
					} else {
						this.partX[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
						this.partY[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
					}

					this.partFlags[i] = data[offset++];
				}
			}

			short animCount = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

			if (animCount > 0) {
				this.animFrames = new byte[animCount];
				this.animStarts = new short[animCount];

				for (int i = 0; i < animCount; ++i) {
					this.animFrames[i] = data[offset++];
					this.animStarts[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
				}
			}

			if (this.tileCount <= 0) {
				return;
			}

			if ((this.formatFlags & 0x1000000) != 0) {
				if (((this.formatFlags & 0x1000000) != 0) && (offset < data.length)) {
					short format = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
					this.paletteBankCount = data[offset++] & 0xff;
					this.paletteWidth = data[offset++] & 0xff;

					if (this.paletteWidth == 0) {
						this.paletteWidth = 256;
					}

					if (this.palettes == null) {
						this.palettes = new int[64][];
					}

					for (int bank = 0; bank < this.paletteBankCount; ++bank) {
						this.palettes[bank] = new int[this.paletteWidth];

						if (format == -30584) {
							// ARGB 8888
							for (int i = 0; i < this.paletteWidth; ++i) {
								int argb = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8) + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);

								if ((argb & 0xFF000000) != 0xFF000000) {
									this.hasAlpha = true;

									if ((argb & 0xFF000000) != 0) {
										this.hasSemiAlpha = true;
									}
								}

								this.palettes[bank][i] = argb;
							}
						} else if (format == 17476) {
							// ARGB 4444
							for (int i = 0; i < this.paletteWidth; ++i) {
								short word = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

								if ((word & 0xF000) != 0xF000) {
									this.hasAlpha = true;

									if ((word & 0xF000) != 0) {
										this.hasSemiAlpha = true;
									}
								}

								this.palettes[bank][i] = ((word & 0xF000) << 16) | ((word & 0xF000) << 12) | ((word & 0xF00) << 12) | ((word & 0xF00) << 8) | ((word & 0xF0) << 8) | ((word & 0xF0) << 4) | ((word & 0xF) << 4) | (word & 0xF);
							}
						} else if (format == 21781) {
							// ARGB 1555
							for (int i = 0; i < this.paletteWidth; ++i) {
								short word = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
								int alpha = 0xFF000000;

								if ((word & 0x8000) != 0x8000) {
									alpha = 0;
									this.hasAlpha = true;
								}

								int argb = alpha | ((word & 0x7C00) << 9) | ((word & 0x3E0) << 6) | ((word & 0x1F) << 3);

								if (argb == 0xF800F8) {
									argb = 0xFF00FF;
								}

								this.palettes[bank][i] = argb;
							}
						} else if (format == 25861) {
							// RGB 565 with magenta as the transparent key
							for (int i = 0; i < this.paletteWidth; ++i) {
								short word = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
								int alpha = 0xFF000000;

								if ((word & 0xFFFF) == 0xF81F) {
									alpha = 0;
									this.hasAlpha = true;
								}

								int argb = alpha | ((word & 0xF800) << 8) | ((word & 0x7E0) << 5) | ((word & 0x1F) << 3);

								if (argb == 0xF800F8) {
									argb = 0xFF00FF;
								}

								this.palettes[bank][i] = argb;
							}
						} else if (format == -30712) {
							// RGB 888 with magenta as the transparent key
							this.hasSemiAlpha = false;

							for (int i = 0; i < this.paletteWidth; ++i) {
								int rgb = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8) + ((data[offset++] & 0xff) << 16);

								if (rgb == 0xff00ff) {
									this.hasAlpha = true;
								} else {
									rgb |= 0xff000000;
								}

								this.palettes[bank][i] = rgb;
							}
						}
					}

					this.compressionType = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

					if ((this.compressionType == -23978) || (this.compressionType == -23198)) {
						this.hasAlpha = true;
						this.hasSemiAlpha = true;
					}

					if ((this.compressionType == 25840) || (this.compressionType == -22976)) {
						int bits = this.paletteWidth - 1;
						this.bitMask = 1;
						this.bitShift = 0;

						while (bits != 0) {
							bits >>= 1;
							this.bitMask <<= 1;
							++this.bitShift;
						}

						--this.bitMask;
					}

					if (this.tileCount > 0) {
						this.tileDataOffsets = new int[this.tileCount];
						int total = 0;
						int dataStart = offset;

						for (int t = 0; t < this.tileCount; ++t) {
							int length;

							if ((this.formatFlags & 0x80) != 0) {
								length = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8) + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
							} else {
								length = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
							}

							this.tileDataOffsets[t] = total;
							total += length;
							offset += length;
						}

						offset = dataStart;
						this.compressedPixels = new byte[total];

						for (int t = 0; t < this.tileCount; ++t) {
							int length;

							if ((this.formatFlags & 0x80) != 0) {
								length = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8) + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
							} else {
								length = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
							}

							System.arraycopy(data, offset, this.compressedPixels, this.tileDataOffsets[t], length);
							offset += length;
						}
					}
				}
			}

			this.tileMaps = new short[16][];
			this.tileMapIndex = -1;

			if ((this.formatFlags & 0x1000) != 0) {
				// cell rectangles are not stored, they are measured from the parts
				int cells = getCellCount();

				if (cells <= 0) {
					return;
				}

				int pos = 0;

				if (((this.formatFlags & 0x400) != 0) || ((this.renderFlags & 4) != 0)) {
					this.cellRects16 = new short[cells << 2];

					for (int i = 0; i < cells; ++i) {
						measureBounds(boundsScratch, i, 0, 0, 0, false);
						this.cellRects16[pos++] = (short) boundsScratch[0];
						this.cellRects16[pos++] = (short) boundsScratch[1];
						this.cellRects16[pos++] = (short) (boundsScratch[2] - boundsScratch[0]);
						this.cellRects16[pos++] = (short) (boundsScratch[3] - boundsScratch[1]);
					}

					return;
				}

				this.cellRects8 = new byte[cells << 2];

				for (int i = 0; i < cells; ++i) {
					measureBounds(boundsScratch, i, 0, 0, 0, false);
					this.cellRects8[pos++] = (byte) boundsScratch[0];
					this.cellRects8[pos++] = (byte) boundsScratch[1];
					this.cellRects8[pos++] = (byte) (boundsScratch[2] - boundsScratch[0]);
					this.cellRects8[pos++] = (byte) (boundsScratch[3] - boundsScratch[1]);
				}
			} else if ((this.renderFlags & 4) != 0) {
				this.renderFlags &= ~4;
			}
		} catch (Exception exception) {
			// malformed data leaves the sprite partly loaded
		}
	}

	private void ensureTileModeArrays(int count) {
		if (this.tileModes == null) {
			this.tileModes = new byte[count];

			for (int j = 0; j < count; ++j) {
				this.tileModes[j] = 0;
			}
		}

		if (this.tileColors == null) {
			this.tileColors = new int[count];
		}
	}

	final void releaseTileData(boolean flag) {
		this.rawPixels = null;
		this.paletteTable = null;
		this.palettes = null;
		this.compressedPixels = null;
		this.tileDataOffsets = null;
		this.visited = null;
	}

	public final int getPartPaletteIndex(int anim, int frame) {
		return this.partIndex[this.animStarts[anim] + frame] & 0xff;
	}

	public final int getAnimFrameCount(int anim) {
		return this.animFrames[anim] & 0xff;
	}

	final int getCellPartCount(int cellIndex) {
		return ((this.formatFlags & 0x800) != 0) ? this.cellPartCounts16[cellIndex] : (this.cellPartCounts8[cellIndex] & 0xff);
	}

	final int getCellWidth(int cellIndex) {
		return ((this.formatFlags & 0x400) == 0) && ((this.renderFlags & 4) == 0) ? this.cellRects8[(cellIndex << 2) + 2] & 0xff : this.cellRects16[(cellIndex << 2) + 2] & 0xffff;
	}

	final int getCellHeight(int cellIndex) {
		return ((this.formatFlags & 0x400) == 0) && ((this.renderFlags & 4) == 0) ? this.cellRects8[(cellIndex << 2) + 3] & 0xff : this.cellRects16[(cellIndex << 2) + 3] & 0xffff;
	}

	final int getCellOffsetX(int cellIndex) {
		return ((this.formatFlags & 0x400) == 0) && ((this.renderFlags & 4) == 0) ? this.cellRects8[cellIndex << 2] : this.cellRects16[cellIndex << 2];
	}

	final int getCellOffsetY(int cellIndex) {
		return ((this.formatFlags & 0x400) == 0) && ((this.renderFlags & 4) == 0) ? this.cellRects8[(cellIndex << 2) + 1] : this.cellRects16[(cellIndex << 2) + 1];
	}

	final int getCellTile(int cellIndex, int index) {
		index = this.cellStarts[cellIndex] + index;

		int value;
		if ((this.formatFlags & 0x100000) != 0) {
			value = this.cellTiles16[index];
		} else {
			value = (this.cellTiles8[index] & 0xff);
		}

		return value;
	}

	final int getCellAttr(int cellIndex, int subIndex) {
		return this.cellAttrs[this.cellStarts[cellIndex] + subIndex] & 0xff;
	}

	final int getCellDx(int cellIndex, int subIndex) {
		return this.cellDx[this.cellStarts[cellIndex] + subIndex];
	}

	final int getCellDy(int cellIndex, int subIndex) {
		return this.cellDy[this.cellStarts[cellIndex] + subIndex];
	}

	public final void measureBounds(int[] bounds, int cellIndex, int x, int y, int flags, boolean draw) {
		boundsMinX = Integer.MAX_VALUE;
		boundsMinY = Integer.MAX_VALUE;
		boundsMaxX = Integer.MIN_VALUE;
		boundsMaxY = Integer.MIN_VALUE;
		drawMode = 1;
		drawCell(null, cellIndex, x, y, 0, 0, 0);
		drawMode = 0;
		bounds[0] = boundsMinX;
		bounds[1] = boundsMinY;
		bounds[2] = boundsMaxX;
		bounds[3] = boundsMaxY;
	}

	private Image getBankImage(int tileIndex, int bank) {
		if ((this.imageBanks != null) && (bank >= 0) && (bank < this.imageBanks.length) && (this.imageBanks[bank] != null) && (tileIndex >= 0) && (tileIndex < this.imageBanks[bank].length)) {
			return this.imageBanks[bank][tileIndex];
		}

		return null;
	}

	final Object getFirstPalette(int index) {
		return ((this.paletteBankCount > 0) && (this.palettes != null) && (0 < this.palettes.length)) ? this.palettes[0] : null;
	}

	final int getAnimCount() {
		return (this.animFrames == null) ? 0 : this.animFrames.length;
	}

	final int getCellCount() {
		if ((this.formatFlags & 0x800) != 0) {
			return (this.cellPartCounts16 == null) ? 0 : this.cellPartCounts16.length;
		} else {
			return (this.cellPartCounts8 == null) ? 0 : this.cellPartCounts8.length;
		}
	}

	final int countSubCells(int cellIndex) {
		int count = getCellPartCount(cellIndex);
		int total = count;

		for (int i = 0; i < count; ++i) {
			int j = this.cellStarts[cellIndex] + i;
			int attr = this.cellAttrs[j] & 0xff;
			int subIndex;

			if ((this.formatFlags & 0x100000) != 0) {
				subIndex = this.cellTiles16[j];
			} else {
				subIndex = (this.cellTiles8[j] & 0xff);
			}

			if ((attr & 0x10) != 0) {
				total = total - 1 + countSubCells(subIndex);
			}
		}

		return total;
	}

	private boolean hasTileData(int tile) {
		if (this.tileDataOffsets == null) {
			return false;
		}

		if (this.compressedPixels == null) {
			return false;
		}

		return true;
	}

	public final int[] getAnchorPoints(int cellIndex, int[] buffer, int reserved, int tileFilter) {
		int count = getCellPartCount(cellIndex);
		int found = 0;

		for (int subIndex = 0; subIndex < count; ++subIndex) {
			int i = this.cellStarts[cellIndex] + subIndex;
			int attr = this.cellAttrs[i] & 0xff;
			int tile;

			if ((this.formatFlags & 0x100000) != 0) {
				tile = this.cellTiles16[i];
			} else {
				tile = (this.cellTiles8[i] & 0xff);
			}

			if ((attr & 0x10) == 0 && (this.tileModes != null ? this.tileModes[tile] : 0) == 5) {
				if ((tileFilter != -1) && (tileFilter != tile)) {
					continue;
				}

				++found;
			}
		}

		if (found > 0) {
			int k = 0;
			int[] points = new int[found << 1];
			int count2 = getCellPartCount(cellIndex);

			for (int subIndex = 0; subIndex < count2; ++subIndex) {
				int i = this.cellStarts[cellIndex] + subIndex;
				int attr = this.cellAttrs[i] & 0xff;
				int tile;

				if ((this.formatFlags & 0x100000) != 0) {
					tile = this.cellTiles16[i];
				} else {
					tile = (this.cellTiles8[i] & 0xff);
				}

				if ((attr & 0x10) == 0 && (this.tileModes != null ? this.tileModes[tile] : 0) == 5) {
					if ((tileFilter != -1) && (tileFilter != tile)) {
						continue;
					}

					points[k] = getCellDx(cellIndex, subIndex);
					points[k + 1] = getCellDy(cellIndex, subIndex);
					k += 2;
				}
			}

			return points;
		}

		return null;
	}

	public static int[] getScratchInts(int[] array) {
		if ((array != null) && (array == intScratch)) {
			if ((array != null) && (array == intScratch2)) {
				return null;
			}

			if ((scratchInts != null) && (array != scratchInts)) {
				return scratchInts;
			}

			if (intScratch2 == null) {
				intScratch2 = new int[16384];
			}

			return intScratch2;
		}

		if ((scratchInts != null) && (array != scratchInts)) {
			return scratchInts;
		}

		if (intScratch == null) {
			intScratch = new int[16384];
		}

		return intScratch;
	}

	public final boolean hasPixelBank(int bank) {
		if (bank < 0) {
			return false;
		} else if (this.pixelBanks == null) {
			return false;
		} else if (bank >= this.pixelBanks.length) {
			return false;
		} else if (this.pixelBanks[bank] == null) {
			return false;
		} else {
			return true;
		}
	}

	public final boolean hasImageBank(int bank) {
		if (bank < 0) {
			return false;
		} else if (this.imageBanks == null) {
			return false;
		} else if (bank >= this.imageBanks.length) {
			return false;
		} else if (this.imageBanks[bank] == null) {
			return false;
		} else {
			return true;
		}
	}

	final void enableBank(boolean enable) {
		this.renderFlags = enable ? this.renderFlags | 1 : this.renderFlags & ~1;
	}

	final void enableCache(boolean enable) {
		this.renderFlags = enable ? this.renderFlags | 8 : this.renderFlags & ~8;
	}

	public static void setRenderTarget(int[] buffer, int width, int height, int mode) {
		if (buffer == null) {
			width = GameEngine.screenWidth;
			height = GameEngine.screenHeight;
		}

		globalBuffer = buffer;
		screenWidth = width;
		screenHeight = height;
		blendMode = mode;
		clipWidth = width;
		clipHeight = height;
		GameEngine.setClip(GameEngine.screenGraphics, 0, 0, width, height);
	}

	public final void paintTransformed(Graphics graphics, int anim, int frame, int x, int y, int flags, int extraX, int extraY) {
		int l = this.animStarts[anim] + frame;
		int cell = (this.partCells[l] & 0xff) | ((this.partFlags[l] & 0xc0) << 2);
		int dx = this.partX[l];
		int dy = this.partY[l];
		int partTransform = this.partFlags[l] & 0xf;

		if ((flags & 1) != 0) {
			partTransform = flipXMap[partTransform & 7] | (partTransform & ~7);
			dx = -dx;
		}

		if ((flags & 2) != 0) {
			partTransform = flipYMap[partTransform & 7] | (partTransform & ~7);
			dy = -dy;
		}

		if ((flags & 4) != 0) {
			partTransform = rotateMap270[partTransform & 7] | (partTransform & ~7);
			int k = dx;
			dx = -dy;
			dy = k;
		}

		if ((GameEngine.effectFlags & 0x1000) != 0) {
			int scaleX = GameEngine.getScaleX();
			int scaleY = GameEngine.getScaleY();
			dx = scaleX * dx / 100;
			dy = scaleY * dy / 100;
		}

		drawCell(graphics, cell, x + dx, y + dy, partTransform, 0, 0);
	}

	public final void drawCell(Graphics graphics, int cellIndex, int x, int y, int flags, int tileOffset, int offset) {
		drawCellInternal(graphics, cellIndex, x, y, flags, tileOffset, offset);
	}

	final void drawCellInternal(Graphics graphics, int cellIndex, int x, int y, int flags, int tileOffset, int offset) {
		int partCount = -1;

		if ((drawMode == 0) && hasAnyBank(cellIndex, this.currentBank)) {
			boolean drawn = false;
			boolean culled = false;
			int w = getCellWidth(cellIndex);
			int h = getCellHeight(cellIndex);
			int ox = getCellOffsetX(cellIndex);
			int oy = getCellOffsetY(cellIndex);

			if ((flags & 4) != 0) {
				int t = ox;
				ox = oy;
				oy = t;
			}

			if ((flags & 1) != 0) {
				ox = -ox - w;
			}

			if ((flags & 2) != 0) {
				oy = -oy - h;
			}

			if ((flags & 4) != 0) {
				int t = ox;
				ox = -oy - h;
				oy = t;
			}

			int drawX = x + ox;
			int drawY = y + oy;

			if ((GameEngine.effectFlags & 0x1000) != 0) {
				int scaleX = GameEngine.getScaleX();
				int scaleY = GameEngine.getScaleY();
				ox -= scaleX * ox / 100;
				oy -= scaleY * oy / 100;
				drawX -= ox;
				drawY -= oy;
			}

			if ((GameEngine.effectFlags & 0x4000) != 0) {
				drawX -= ox;
				drawY -= oy;
			}

			if ((globalBuffer != null) || (graphics != null)) {
				int cx = GameEngine.getClipX(graphics);
				int cy = GameEngine.getClipY(graphics);
				int cw = GameEngine.getClipWidth(graphics);
				int ch = GameEngine.getClipHeight(graphics);

				if ((GameEngine.effectFlags & 0x1000) != 0) {
					int scaleX = GameEngine.getScaleX();
					int scaleY = GameEngine.getScaleY();
					int sw = w * scaleX / 100;
					int sh = h * scaleY / 100;

					if ((drawX + sw < cx) || (drawY + sh < cy) || (drawX >= cx + cw) || (drawY >= cy + ch)) {
						culled = true;
					}
				} else if (((GameEngine.effectFlags & 0x4000) == 0) && ((drawX + w < cx) || (drawY + h < cy) || (drawX >= cx + cw) || (drawY >= cy + ch))) {
					culled = true;
				}
			}

			if (!culled) {
				if ((this.renderFlags & 8) != 0 && this.packedCells != null && this.packedCells[cellIndex] != null) {
					if (GameEngine.effectsEnabled && ((GameEngine.effectFlags & 0x7be0) != 0)) {
						int[] buffer = GameEngine.applyEffect(graphics, this.packedCells[cellIndex], this.palettes[this.currentBank], drawX, drawY, w, h, flags, this.hasAlpha, this.hasSemiAlpha);

						if (buffer != null) {
							GameEngine.drawRGB(graphics, buffer, 0, GameEngine.effectWidth, drawX, drawY, GameEngine.effectWidth, GameEngine.effectHeight, GameEngine.effectAlpha, true, 0, -1, false);
						}
					} else {
						byte[] bytes = this.packedCells[cellIndex];
						int length = bytes.length;

						if (scratchInts == null) {
							scratchInts = new int[26000];
						}

						int[] palette = this.palettes[this.currentBank];
						int i = length;

						while (--i >= 0) {
							scratchInts[i] = palette[bytes[i] & 0xff];
						}

						GameEngine.drawRGB(graphics, scratchInts, 0, w, drawX, drawY, w, h, this.hasAlpha, this.hasSemiAlpha, flags, this.overrideColor, false);
					}

					drawn = true;
				} else if ((this.renderFlags & 1) != 0) {
					int[] colors = getPixelBank(cellIndex, this.currentBank);

					if (colors != null) {
						if (!GameEngine.effectsEnabled || (GameEngine.effectFlags & 0x7be0) == 0 || !drawFromBuffer(graphics, colors, null, drawX, drawY, w, h, flags)) {
							GameEngine.drawRGB(graphics, colors, 0, w, drawX, drawY, w, h, true, true, flags, this.overrideColor, false);
						}

						drawn = true;
					} else {
						Image image = getBankImageAt(cellIndex, this.currentBank);

						if (image != null) {
							if (GameEngine.effectsEnabled && ((GameEngine.effectFlags & 0x7be0) != 0) && drawFromBuffer(graphics, null, image, drawX, drawY, w, h, flags)) {
								drawn = true;
							} else if (flags == 0) {
								graphics.drawImage(image, drawX, drawY, 0);
								drawn = true;
							} else {
								graphics.drawRegion(image, 0, 0, w, h, spriteTransforms[flags & 7], drawX, drawY, 0);
								drawn = true;
							}
						}
					}
				} else {
					Image image = getBankImageAt(cellIndex, this.currentBank);

					if (image != null) {
						if (!GameEngine.effectsEnabled || (GameEngine.effectFlags & 0x7be0) == 0 || !drawFromBuffer(graphics, null, image, drawX, drawY, w, h, flags)) {
							if (flags == 0) {
								graphics.drawImage(image, drawX, drawY, 0);
							} else {
								graphics.drawRegion(image, 0, 0, w, h, spriteTransforms[flags & 7], drawX, drawY, 0);
							}
						}

						drawn = true;
					} else {
						int[] colors = getPixelBank(cellIndex, this.currentBank);

						if (colors != null) {
							if (!GameEngine.effectsEnabled || (GameEngine.effectFlags & 0x7be0) == 0 || !drawFromBuffer(graphics, colors, null, drawX, drawY, w, h, flags)) {
								GameEngine.drawRGB(graphics, colors, 0, w, drawX, drawY, w, h, true, true, flags, -1, true);
							}

							drawn = true;
						}
					}
				}

				if (!drawn) {
					partCount = getCellPartCount(cellIndex);
				}
			}
		} else {
			partCount = getCellPartCount(cellIndex);
		}

		if (partCount > 0) {
			for (int part = 0; part < partCount; ++part) {
				int idx = this.cellStarts[cellIndex] + part;
				int attr = this.cellAttrs[idx] & 0xff;
				int tile;

				if ((this.formatFlags & 0x100000) != 0) {
					tile = this.cellTiles16[idx];
				} else {
					tile = (this.cellTiles8[idx] & 0xff);
				}

				int rawTile = tile;

				if ((attr & 0x10) == 0 && this.tileMapIndex >= 0) {
					tile = this.tileMaps[this.tileMapIndex][tile];
				}

				int tileW = 0;
				int tileH = 0;

				if ((attr & 0x10) == 0) {
					tileW = this.tileWidths[tile] & 0xffff;
					tileH = this.tileHeights[tile] & 0xffff;
				}

				int dx = this.cellDx[idx];
				int dy = this.cellDy[idx];

				if ((attr & 4) != 0) {
					int t = tileW;
					tileW = tileH;
					tileH = t;
				}

				if ((flags & 1) != 0) {
					attr = flipXMap[attr & 7] | (attr & ~7);
					dx = -dx - tileW;
				}

				if ((flags & 2) != 0) {
					attr = flipYMap[attr & 7] | (attr & ~7);
					dy = -dy - tileH;
				}

				if ((flags & 4) != 0) {
					attr = rotateMap270[attr & 7] | (attr & ~7);
					int t = dx;
					dx = -dy - tileH;
					dy = t;
				}

				if (((GameEngine.effectFlags & 0x1000) != 0) && (drawMode != 1)) {
					int scaleX = GameEngine.getScaleX();
					int scaleY = GameEngine.getScaleY();
					dx = scaleX * dx / 100;
					dy = scaleY * dy / 100;
				}

				int px = x + dx;
				int py = y + dy;

				if ((attr & 0x10) != 0) {
					// nested cell
					drawCell(graphics, tile, px, py, attr & 0xf, tileOffset, offset);
					continue;
				}

				int tileFlags = attr & 0xf;
				int tx = px;
				int ty = py;
				int t = rawTile;

				if (this.tileMapIndex >= 0) {
					t = this.tileMaps[this.tileMapIndex][t];
				}

				if (drawMode == 3) {
					this.visited[t] |= 1 << (tileFlags & 7);
					continue;
				}

				int drawW = this.tileWidths[t] & 0xffff;
				int drawH = this.tileHeights[t] & 0xffff;
				int srcW = drawW;
				int srcH = drawH;

				if ((tileFlags & 4) != 0) {
					int s = drawW;
					drawW = drawH;
					drawH = s;
				}

				byte mode = (this.tileModes != null) ? this.tileModes[t] : 0;

				if ((mode != 0) && (graphics != null)) {
					graphics.setColor(this.tileColors[t]);

					if ((GameEngine.effectFlags & 0x1000) != 0) {
						int scaleX = GameEngine.getScaleX();
						int scaleY = GameEngine.getScaleY();
						drawW = drawW * scaleX / 100;
						drawH = drawH * scaleY / 100;
					}

					switch (this.tileModes[t]) {
						case 1:
							--drawW;
							--drawH;
							GameEngine.drawRect(graphics, tx, ty, drawW, drawH);
							break;

						case 2:
							if (((this.tileColors[t] & 0xff000000) != 0xff000000) && ((this.tileColors[t] & 0xff000000) != 0)) {
								GameEngine.setTranslucentColor(this.tileColors[t]);
								GameEngine.fillTranslucentRect(graphics, tx, ty, drawW, drawH);
								break;
							}

							GameEngine.fillRect(graphics, tx, ty, drawW, drawH);
							break;

						case 3:
						case 4: {
							int region = findRegionIndex(t);

							if (region != -1) {
								int start = this.tileExtraData[region];
								int arc = this.tileExtraData[region + 1];

								if ((tileFlags & 1) != 0) {
									start = 90 - start;
								}

								if ((tileFlags & 2) != 0) {
									start = -start;
									arc = -arc;
								}

								if ((tileFlags & 4) != 0) {
									start -= 90;
								}

								if (this.tileModes[t] == 3) {
									GameEngine.drawArc(graphics, tx, ty, drawW, drawH, start, arc);
									break;
								}

								GameEngine.fillArc(graphics, tx, ty, drawW, drawH, start, arc);
							}

							break;
						}

						case 6:
						case 7: {
							int region = findRegionIndex(t);

							if (region != -1) {
								int x1 = this.tileExtraData[region];
								int y1 = this.tileExtraData[region + 1];
								int x2 = this.tileExtraData[region + 2];
								int y2 = this.tileExtraData[region + 3];

								if ((tileFlags & 1) != 0) {
									x1 = -x1;
									x2 = -x2;
									tx += Math.max(Math.abs(x1), Math.abs(x2));
								}

								if ((tileFlags & 2) != 0) {
									y1 = -y1;
									y2 = -y2;
									ty += Math.max(Math.abs(y1), Math.abs(y2));
								}

								if ((tileFlags & 4) != 0) {
									int extent = Math.max(Math.abs(y1), Math.abs(y2));
									int shiftY = ty - py;
									ty = py + (tx - px);
									tx = px - shiftY + extent;
									int s = x1;
									x1 = -y1;
									y1 = s;
									s = x2;
									x2 = -y2;
									y2 = s;
								}

								if (this.tileModes[t] == 6) {
									GameEngine.drawLine(graphics, tx, ty, tx + x1, ty + y1);
									GameEngine.drawLine(graphics, tx + x1, ty + y1, tx + x2, ty + y2);
									GameEngine.drawLine(graphics, tx, ty, tx + x2, ty + y2);
									break;
								}

								GameEngine.fillTriangle(graphics, tx, ty, tx + x1, ty + y1, tx + x2, ty + y2);
							}

							break;
						}

						case 8: {
							int lx1 = tx;
							int lx2 = tx + drawW;
							int ly1 = ty;
							int ly2 = ty + drawH;

							if ((tileFlags & 1) != 0) {
								lx1 = lx2;
								lx2 = px;
							}

							if ((tileFlags & 2) != 0) {
								ly1 = ly2;
								ly2 = py;
							}

							if ((tileFlags & 4) != 0) {
								int s = lx1;
								lx1 = lx2;
								lx2 = s;
							}

							GameEngine.drawLine(graphics, lx1, ly1, lx2, ly2);
							break;
						}

						case 9: {
							int region = findRegionIndex(t);

							if (region != -1) {
								int color1 = this.tileColors[t];
								int color2 = (this.tileExtraData[region] & 0xffff) | ((this.tileExtraData[region + 1] << 16) & ~0xffff);
								short direction = this.tileExtraData[region + 2];

								if (((tileFlags & 1) != 0) && (direction < 2)) {
									int s = color1;
									color1 = color2;
									color2 = s;
								}

								if (((tileFlags & 2) != 0) && (direction > 1)) {
									int s = color1;
									color1 = color2;
									color2 = s;
								}

								int gradient;

								if (direction == 0) {
									gradient = 4;
								} else if (direction == 1) {
									gradient = 8;
								} else if (direction == 2) {
									gradient = 16;
								} else {
									gradient = 32;
								}

								if ((tileFlags & 4) != 0) {
									if (gradient == 4) {
										gradient = 16;
									} else if (gradient == 8) {
										gradient = 32;
									} else if (gradient == 16) {
										gradient = 8;
									} else if (gradient == 32) {
										gradient = 4;
									}
								}

								GameEngine.fillGradient(graphics, tx, ty, drawW, drawH, color1, color2, gradient);
							}

							break;
						}

						default:
							break;
					}
				} else if (drawMode == 1) {
					// bounds measuring; anchor points are centred on their position
					if (mode == 5) {
						tx -= drawW >> 1;
						ty -= drawH >> 1;
					}

					if (tx < boundsMinX) {
						boundsMinX = tx;
					}

					if (ty < boundsMinY) {
						boundsMinY = ty;
					}

					if (tx + drawW > boundsMaxX) {
						boundsMaxX = tx + drawW;
					}

					if (ty + drawH > boundsMaxY) {
						boundsMaxY = ty + drawH;
					}
				} else if ((mode == 0) && (drawW > 0) && (drawH > 0)) {
					if ((globalBuffer != null) || (graphics != null)) {
						int cx = GameEngine.getClipX(graphics);
						int cy = GameEngine.getClipY(graphics);
						int cw = GameEngine.getClipWidth(graphics);
						int ch = GameEngine.getClipHeight(graphics);

						if ((GameEngine.effectFlags & 0x1000) != 0) {
							int scaleX = GameEngine.getScaleX();
							int scaleY = GameEngine.getScaleY();
							int sw = drawW * scaleX / 100;
							int sh = drawH * scaleY / 100;

							if ((px + sw < cx) || (py + sh < cy) || (px >= cx + cw) || (py >= cy + ch)) {
								continue;
							}
						} else if ((px + drawW < cx) || (py + drawH < cy) || (px >= cx + cw) || (py >= cy + ch)) {
							continue;
						}
					}

					int[] pixels = null;
					Image image = null;

					if ((this.formatFlags & 0x1000008) != 0) {
						if (this.imageBanks != null && this.imageBanks[this.currentBank] != null) {
							image = this.imageBanks[this.currentBank][t];
						}

						if (this.pixelBanks != null && this.pixelBanks[this.currentBank] != null) {
							pixels = this.pixelBanks[this.currentBank][t];
						}

						if ((image == null) && ((this.renderFlags & 8) != 0) && ((this.packedTiles == null) || (this.packedTiles[t] == null))) {
							packTilePixels(t, t);
						}

						boolean alpha = this.hasAlpha;

						if (((this.renderFlags & 1) == 0) && ((image != null) || ((this.renderFlags & 8) == 0))) {
							if (image == null) {
								int[] source = pixels;

								if (pixels == null) {
									source = decodeTile(t);
								}

								if (source == null) {
									continue;
								}

								if (GameEngine.effectsEnabled && ((GameEngine.effectFlags & 0x7be0) != 0)) {
									if (GameEngine.effectsEnabled && ((GameEngine.effectFlags & 0x7be0) != 0)) {
										source = GameEngine.applyEffect(graphics, source, tx, ty, srcW, srcH, tileFlags, alpha, this.hasSemiAlpha);

										if (source == null) {
											continue;
										}

										alpha = GameEngine.effectAlpha;
										tileFlags = 0;
										srcW = GameEngine.effectWidth;
										srcH = GameEngine.effectHeight;
									}

									GameEngine.drawRGB(graphics, source, 0, srcW, tx, ty, srcW, srcH, alpha, alpha, tileFlags, -1, true);
									continue;
								}

								if (globalBuffer != null) {
									GameEngine.drawRGB(graphics, source, 0, srcW, tx, ty, srcW, srcH, alpha, alpha, tileFlags, -1, true);
									continue;
								}

								if ((tileFlags & 4) != 0) {
									image = Image.createRGBImage(source, drawH, drawW, this.hasAlpha);
								} else {
									image = Image.createRGBImage(source, drawW, drawH, this.hasAlpha);
								}
							}

							if (GameEngine.effectsEnabled && ((GameEngine.effectFlags & 0x7be0) != 0)) {
								int[] scratch = getScratchInts(null);
								GameEngine.getImageRGB(image, scratch, 0, srcW, 0, 0, srcW, srcH);
								int[] result = GameEngine.applyEffect(graphics, scratch, px, py, srcW, srcH, tileFlags, alpha, this.hasSemiAlpha);

								if (result != null) {
									GameEngine.drawRGB(graphics, result, 0, GameEngine.effectWidth, px, py, GameEngine.effectWidth, GameEngine.effectHeight, GameEngine.effectAlpha, true, 0, -1, true);
								}
							} else {
								int imageW = this.tileWidths[t] & 0xffff;
								int imageH = this.tileHeights[t] & 0xffff;

								if (globalBuffer != null) {
									int[] scratch = getScratchInts(globalBuffer);
									GameEngine.getImageRGB(image, scratch, 0, imageW, 0, 0, imageW, imageH);
									GameEngine.drawRGB(graphics, scratch, 0, imageW, tx, ty, imageW, imageH, alpha, alpha, tileFlags, -1, false);
								} else if (image != null) {
									if (spriteTransforms[tileFlags & 7] == 0) {
										graphics.drawImage(image, tx, ty, 0);
									} else {
										graphics.drawRegion(image, 0, 0, imageW, imageH, spriteTransforms[tileFlags & 7], tx, ty, 0);
									}
								}
							}
						} else {
							if ((pixels == null) && ((this.renderFlags & 8) == 0)) {
								pixels = decodeTile(t);
							}

							if (GameEngine.effectsEnabled && ((GameEngine.effectFlags & 0x7be0) != 0)) {
								if ((this.renderFlags & 8) != 0) {
									pixels = GameEngine.applyEffect(graphics, this.packedTiles[t], this.palettes[this.currentBank], tx, ty, srcW, srcH, tileFlags, this.hasAlpha, this.hasSemiAlpha);
								} else {
									pixels = GameEngine.applyEffect(graphics, pixels, tx, ty, srcW, srcH, tileFlags, alpha, this.hasSemiAlpha);
								}

								if (pixels == null) {
									continue;
								}

								alpha = GameEngine.effectAlpha;
								drawW = GameEngine.effectWidth;
								drawH = GameEngine.effectHeight;
								tileFlags = 0;
								srcW = drawW;
								srcH = drawH;
							} else if ((this.renderFlags & 8) != 0) {
								pixels = getScratchInts(null);
								int[] palette = this.palettes[this.currentBank];
								byte[] bytes = this.packedTiles[t];
								int i = bytes.length;

								while (--i >= 0) {
									pixels[i] = palette[bytes[i] & 0xff];
								}
							}

							if (pixels != null) {
								GameEngine.drawRGB(graphics, pixels, 0, srcW, tx, ty, srcW, srcH, alpha, alpha, tileFlags, this.overrideColor, true);
							}
						}
					}
				}
			}
		}
	}

	final void paintScaled(Graphics graphics, int anim, int frame, int x, int y, int flags, int percent) {
		GameEngine.enableEffect(12, false);
		GameEngine.setEffectScale(percent);
		paintTransformed(graphics, anim, frame, x, y, flags, 0, 0);
		GameEngine.disableEffect(12, false);
	}

	final void drawCellScaled(Graphics g, int cellIndex, int x, int y, int flags, int percent) {
		GameEngine.enableEffect(12, false);
		GameEngine.setEffectScale(percent);
		drawCell(g, cellIndex, x, y, flags, 0, 0);
		GameEngine.disableEffect(12, false);
	}

	final void drawCellSized(Graphics g, int cellIndex, int x, int y, int flags, int percentX, int percentY) {
		GameEngine.enableEffect(12, false);
		GameEngine.setEffectScaleX(percentX);
		GameEngine.setEffectScaleY(percentY);
		drawCell(g, cellIndex, x, y, flags, 0, 0);
		GameEngine.disableEffect(12, false);
	}

	final void drawCellWithParams(Graphics g, int cellIndex, int x, int y, int param1, int param2, int param3, int param4, int anchor) {
		GameEngine.enableEffect(14, false);
		GameEngine.effectParams[14][0] = 2;
		GameEngine.effectParams[14][1] = param1;
		GameEngine.effectParams[14][2] = param2;
		GameEngine.effectParams[14][4] = param3;
		GameEngine.effectParams[14][6] = param4;
		drawCell(g, cellIndex, x, y, 0, 0, 0);
		GameEngine.disableEffect(14, false);
	}

	private boolean drawFromBuffer(Graphics graphics, int[] pixels, Image image, int x, int y, int width, int height, int flags) {
		int[] result;

		if ((pixels != null) && (image == null)) {
			result = GameEngine.applyEffect(graphics, pixels, x, y, width, height, flags, this.hasAlpha, this.hasSemiAlpha);
		} else {
			if ((image == null) || (pixels != null)) {
				return false;
			}

			int[] scratch = getScratchInts(null);
			GameEngine.getImageRGB(image, scratch, 0, width, 0, 0, width, height);
			result = GameEngine.applyEffect(graphics, scratch, x, y, width, height, flags, this.hasAlpha, this.hasSemiAlpha);
		}

		if (result != null) {
			GameEngine.drawRGB(graphics, result, 0, GameEngine.effectWidth, x, y, GameEngine.effectWidth, GameEngine.effectHeight, GameEngine.effectAlpha, true, 0, -1, false);
		}

		return true;
	}

	static void blitPixels(int[] target, int targetW, int targetH, int blendMode, int x, int y, int[] source, int srcW, int srcH, int mode, int transform, int extraFlag) {
		if ((srcW <= 0) || (srcH <= 0)) {
			return;
		}

		if ((transform & 4) != 0) {
			int t = srcW;
			srcW = srcH;
			srcH = t;
		}

		int left = (x > 0) ? x : 0;
		int right = (x + srcW < targetW) ? (x + srcW) : targetW;
		int top = (y > 0) ? y : 0;
		int bottom = (y + srcH < targetH) ? (y + srcH) : targetH;
		int clipLeft = (left > clipX) ? left : clipX;
		int clipRight = (right < clipX + clipW) ? right : (clipX + clipW);
		int clipTop = (top > clipY) ? top : clipY;
		int clipBottom = (bottom < clipY + clipH) ? bottom : (clipY + clipH);

		if ((clipLeft > clipRight) || (clipTop > clipBottom)) {
			return;
		}

		int spanW = clipRight - clipLeft;
		int spanH = clipBottom - clipTop;
		int srcSkip = srcW - spanW;
		int dstStep = 0;
		int dstSkip = 0;
		int d = 0;
		int s = 0;
		int orientation = transform & 7;

		if ((orientation & 4) != 0) {
			int t = spanW;
			spanW = spanH;
			spanH = t;
			t = srcW;
			srcW = srcH;
			srcH = t;
			srcSkip = srcW - spanW;
		}

		// each orientation walks the target in its own direction while the source is read linearly
		if (orientation == 0) {
			dstStep = 1;
			dstSkip = targetW - spanW;
			d = clipTop * targetW + clipLeft - 1;
			s = (clipTop - y) * srcW + (clipLeft - x) - 1;
		} else if (orientation == 1) {
			dstStep = -1;
			dstSkip = targetW + spanW;
			d = clipTop * targetW + clipRight;
			s = (clipTop - y) * srcW + (srcW - (clipRight - x)) - 1;
		} else if (orientation == 2) {
			dstStep = 1;
			dstSkip = -(targetW + spanW);
			d = (clipBottom - 1) * targetW + clipLeft - 1;
			s = (srcH - (clipBottom - y)) * srcW + (clipLeft - x) - 1;
		} else if (orientation == 3) {
			dstStep = -1;
			dstSkip = -(targetW - spanW);
			d = (clipBottom - 1) * targetW + clipRight;
			s = (srcH - (clipBottom - y)) * srcW + (srcW - (clipRight - x)) - 1;
		} else if (orientation == 4) {
			dstStep = targetW;
			dstSkip = -(targetW * spanW) - 1;
			d = (clipTop - 1) * targetW + clipRight - 1;
			s = (srcH - (clipRight - x)) * srcW + (clipTop - y) - 1;
		} else if (orientation == 5) {
			dstStep = -targetW;
			dstSkip = targetW * spanW - 1;
			d = clipBottom * targetW + clipRight - 1;
			s = (srcH - (clipRight - x)) * srcW + (srcW - (clipBottom - y)) - 1;
		} else if (orientation == 6) {
			dstStep = targetW;
			dstSkip = -(targetW * spanW) + 1;
			d = (clipTop - 1) * targetW + clipLeft;
			s = (clipLeft - x) * srcW + (clipTop - y) - 1;
		} else if (orientation == 7) {
			dstStep = -targetW;
			dstSkip = targetW * spanW + 1;
			d = clipBottom * targetW + clipLeft;
			s = (clipLeft - x) * srcW + (srcW - (clipBottom - y)) - 1;
		}

		int rows = spanH;

		if (mode == 0) {
			while (--rows >= 0) {
				int cols = spanW;

				while (--cols >= 0) {
					d += dstStep;
					s++;
					target[d] = source[s];
				}

				d += dstSkip;
				s += srcSkip;
			}
		} else if (mode == 1) {
			while (--rows >= 0) {
				int cols = spanW;

				while (--cols >= 0) {
					d += dstStep;
					s++;

					if ((source[s] & 0xff000000) != 0) {
						target[d] = source[s];
					}
				}

				d += dstSkip;
				s += srcSkip;
			}
		} else if (blendMode == 0) {
			while (--rows >= 0) {
				int cols = spanW;

				while (--cols >= 0) {
					d += dstStep;
					s++;
					int sa = source[s] >>> 24;

					if (sa == 255) {
						target[d] = source[s];
						continue;
					}

					if (sa != 0) {
						int rb = target[d] & 0xff00ff;
						int rbOut = 0xff000000 | ((rb + (((source[s] & 0xff00ff) - rb) * sa >> 8)) & 0xff00ff);
						int g = target[d] & 0xff00;
						target[d] = rbOut | ((g + (((source[s] & 0xff00) - g) * sa >> 8)) & 0xff00);
					}
				}

				d += dstSkip;
				s += srcSkip;
			}
		} else if (mode == 3) {
			while (--rows >= 0) {
				int cols = spanW;

				while (--cols >= 0) {
					d += dstStep;
					s++;

					if (source[s] != -1) {
						target[d] = source[s];
					}
				}

				d += dstSkip;
				s += srcSkip;
			}
		} else {
			while (--rows >= 0) {
				int cols = spanW;

				while (--cols >= 0) {
					d += dstStep;
					s++;
					int da = target[d] >>> 24;
					int sa = source[s] >>> 24;

					if ((da != 0) && (sa != 255)) {
						if (sa != 0) {
							if (da == 255) {
								int rb = target[d] & 0xff00ff;
								int rbOut = 0xff000000 | ((rb + (((source[s] & 0xff00ff) - rb) * sa >> 8)) & 0xff00ff);
								int g = target[d] & 0xff00;
								target[d] = rbOut | ((g + (((source[s] & 0xff00) - g) * sa >> 8)) & 0xff00);
								continue;
							}

							int outA = (65025 - (255 - da) * (255 - sa)) >> 8;

							if (outA == 0) {
								target[d] = 0;
								continue;
							}

							int k = (255 - sa) * da;
							int r = ((source[s] >> 16 & 0xff) * sa + (k * (target[d] >> 16 & 0xff) >> 8)) / outA;
							int g = ((source[s] >> 8 & 0xff) * sa + (k * (target[d] >> 8 & 0xff) >> 8)) / outA;
							int b = ((source[s] & 0xff) * sa + (k * (target[d] & 0xff) >> 8)) / outA;

							if (r > 255) {
								r = 255;
							}

							if (g > 255) {
								g = 255;
							}

							if (b > 255) {
								b = 255;
							}

							target[d] = outA << 24 | r << 16 | g << 8 | b;
						}

						continue;
					}

					target[d] = source[s];
				}

				d += dstSkip;
				s += srcSkip;
			}
		}
	}

	static void fillRectAlpha(int[] pixels, int width, int height, int blendMode, int x, int y, int w, int h, int color) {
		if ((w <= 0) || (h <= 0)) {
			return;
		}

		int left = (x > 0) ? x : 0;
		int right = (x + w < width) ? (x + w) : width;
		int top = (y > 0) ? y : 0;
		int bottom = (y + h < height) ? (y + h) : height;
		int clipLeft = (left > clipX) ? left : clipX;
		int clipRight = (right < clipX + clipW) ? right : (clipX + clipW);
		int clipTop = (top > clipY) ? top : clipY;
		int clipBottom = (bottom < clipY + clipH) ? bottom : (clipY + clipH);

		if ((clipLeft > clipRight) || (clipTop > clipBottom)) {
			return;
		}

		int alpha = color >>> 24;

		if (alpha == 0) {
			return;
		}

		int spanW = clipRight - clipLeft;
		int spanH = clipBottom - clipTop;
		int skip = width - spanW;
		int p = clipTop * width + clipLeft - 1;
		int rows = spanH;

		if (alpha == 255) {
			while (--rows >= 0) {
				int cols = spanW;

				while (--cols >= 0) {
					p++;
					pixels[p] = color;
				}

				p += skip;
			}
		} else {
			int colorRB = color & 0xff00ff;
			int colorG = color & 0xff00;

			if (blendMode == 0) {
				int inverse = 255 - alpha;

				while (--rows >= 0) {
					int cols = spanW;

					while (--cols >= 0) {
						p++;
						pixels[p] = (0xff000000 | ((colorRB + (((pixels[p] & 0xff00ff) - colorRB) * inverse >> 8)) & 0xff00ff)) | ((colorG + (((pixels[p] & 0xff00) - colorG) * inverse >> 8)) & 0xff00);
					}

					p += skip;
				}
			} else {
				while (--rows >= 0) {
					int cols = spanW;

					while (--cols >= 0) {
						p++;
						int da = pixels[p] >>> 24;

						if (da == 0) {
							pixels[p] = color;
							continue;
						}

						if (da == 255) {
							int inverse = 255 - alpha;
							pixels[p] = (0xff000000 | ((colorRB + (((pixels[p] & 0xff00ff) - colorRB) * inverse >> 8)) & 0xff00ff)) | ((colorG + (((pixels[p] & 0xff00) - colorG) * inverse >> 8)) & 0xff00);
							continue;
						}

						int outA = (65025 - (255 - da) * (255 - alpha)) >> 8;

						if (outA == 0) {
							pixels[p] = 0;
							continue;
						}

						int k = (255 - alpha) * da;
						int r = ((color >> 16 & 0xff) * alpha + (k * (pixels[p] >> 16 & 0xff) >> 8)) / outA;
						int g = ((color >> 8 & 0xff) * alpha + (k * (pixels[p] >> 8 & 0xff) >> 8)) / outA;
						int b = ((color & 0xff) * alpha + (k * (pixels[p] & 0xff) >> 8)) / outA;

						if (r > 255) {
							r = 255;
						}

						if (g > 255) {
							g = 255;
						}

						if (b > 255) {
							b = 255;
						}

						pixels[p] = outA << 24 | r << 16 | g << 8 | b;
					}

					p += skip;
				}
			}
		}
	}

	static void drawRectOutline(int[] pixels, int width, int height, int blendMode, int x, int y, int w, int h, int color) {
		drawLineAlpha(pixels, width, height, blendMode, x, y, x + w, y, color);
		drawLineAlpha(pixels, width, height, blendMode, x, y, x, y + h, color);
		drawLineAlpha(pixels, width, height, blendMode, x + w, y, x + w, y + h, color);
		drawLineAlpha(pixels, width, height, blendMode, x, y + h, x + w, y + h, color);
	}

	static void drawLineAlpha(int[] pixels, int width, int height, int blendMode, int x1, int y1, int x2, int y2, int color) {
		int alpha = color >>> 24;

		if (alpha == 0) {
			return;
		}

		int minX = (clipX > 0) ? clipX : 0;
		int maxX = (clipX + clipW < width) ? (clipX + clipW) : width;
		int minY = (clipY > 0) ? clipY : 0;
		int maxY = (clipY + clipH < height) ? (clipY + clipH) : height;
		--maxX;
		--maxY;

		if ((((x1 > x2) ? x1 : x2) < minX) || (((x1 < x2) ? x1 : x2) > maxX) || (((y1 > y2) ? y1 : y2) < minY) || (((y1 < y2) ? y1 : y2) > maxY)) {
			return;
		}

		int dx = x2 - x1;
		int dy = y2 - y1;
		boolean steep = false;

		// Bresenham; steep lines are walked along y by swapping the axes
		if (((dy < 0) ? -dy : dy) > ((dx < 0) ? -dx : dx)) {
			steep = true;
			int t = x1;
			x1 = y1;
			y1 = t;
			t = x2;
			x2 = y2;
			y2 = t;
			t = minX;
			minX = minY;
			minY = t;
			t = maxX;
			maxX = maxY;
			maxY = t;
		}

		if (x1 > x2) {
			int t = x1;
			x1 = x2;
			x2 = t;
			t = y1;
			y1 = y2;
			y2 = t;
		}

		int deltaX = x2 - x1;
		int deltaY = (y2 - y1 < 0) ? -(y2 - y1) : (y2 - y1);
		int error = deltaX / 2;
		int yStep = (y1 < y2) ? 1 : -1;

		if (x1 < minX) {
			for (int i = x1; i < minX; i++) {
				if ((error -= deltaY) < 0) {
					y1 += yStep;
					error += deltaX;
				}
			}

			x1 = minX;
		}

		while ((y1 < minY) || (y1 > maxY)) {
			x1++;

			if ((error -= deltaY) < 0) {
				y1 += yStep;
				error += deltaX;
			}
		}

		int endX = (x2 < maxX) ? x2 : maxX;
		int count = endX - (x1 - 1);
		int pos;
		int step;
		int rowStep;

		if (steep) {
			pos = x1 * width + y1;
			step = width;
			rowStep = yStep;
		} else {
			pos = y1 * width + x1;
			step = 1;
			rowStep = (yStep > 0) ? width : -width;
		}

		if (alpha == 255) {
			while (--count >= 0) {
				pixels[pos] = color;
				pos += step;

				if ((error -= deltaY) < 0) {
					y1 += yStep;
					pos += rowStep;
					error += deltaX;

					if ((y1 < minY) || (y1 > maxY)) {
						return;
					}
				}
			}

			return;
		}

		if (blendMode == 0) {
			while (--count >= 0) {
				int rb = pixels[pos] & 0xff00ff;
				int rbOut = 0xff000000 | ((rb + (((color & 0xff00ff) - rb) * alpha >> 8)) & 0xff00ff);
				int g = pixels[pos] & 0xff00;
				pixels[pos] = rbOut | ((g + (((color & 0xff00) - g) * alpha >> 8)) & 0xff00);
				pos += step;

				if ((error -= deltaY) >= 0) {
					continue;
				}

				y1 += yStep;
				pos += rowStep;
				error += deltaX;

				if ((y1 < minY) || (y1 > maxY)) {
					break;
				}
			}

			return;
		}

		while (--count >= 0) {
			int da = pixels[pos] >>> 24;

			if (da == 0) {
				pixels[pos] = color;
			} else if (da == 255) {
				int rb = pixels[pos] & 0xff00ff;
				int rbOut = 0xff000000 | ((rb + (((color & 0xff00ff) - rb) * alpha >> 8)) & 0xff00ff);
				int g = pixels[pos] & 0xff00;
				pixels[pos] = rbOut | ((g + (((color & 0xff00) - g) * alpha >> 8)) & 0xff00);
			} else {
				int outA = (65025 - (255 - da) * (255 - alpha)) >> 8;

				if (outA == 0) {
					pixels[pos] = 0;
				} else {
					int k = (255 - alpha) * da;
					int r = ((color >> 16 & 0xff) * alpha + (k * (pixels[pos] >> 16 & 0xff) >> 8)) / outA;
					int g = ((color >> 8 & 0xff) * alpha + (k * (pixels[pos] >> 8 & 0xff) >> 8)) / outA;
					int b = ((color & 0xff) * alpha + (k * (pixels[pos] & 0xff) >> 8)) / outA;

					if (r > 255) {
						r = 255;
					}

					if (g > 255) {
						g = 255;
					}

					if (b > 255) {
						b = 255;
					}

					pixels[pos] = outA << 24 | r << 16 | g << 8 | b;
				}
			}

			pos += step;

			if ((error -= deltaY) < 0) {
				y1 += yStep;
				pos += rowStep;
				error += deltaX;

				if ((y1 >= minY) && (y1 <= maxY)) {
					continue;
				}

				break;
			}
		}
	}

	public final void buildTileBank(int bank, int startIndex, int endIndex, int mode) {
		ensureBank(bank);

		if (this.tileCount == 0) {
			return;
		}

		if (endIndex == -1) {
			endIndex = this.tileCount - 1;
		}

		if ((this.formatFlags & 0x1000008) != 0) {
			int saved = this.currentBank;
			this.currentBank = bank;

			for (int tile = startIndex; tile <= endIndex; ++tile) {
				byte tileMode = 0;

				if (this.tileModes != null) {
					tileMode = this.tileModes[tile];
				}

				if (tileMode == 0) {
					int w = this.tileWidths[tile] & 0xffff;
					int h = this.tileHeights[tile] & 0xffff;
					int[] pixels;

					if ((w > 0) && (h > 0) && ((pixels = decodeTile(tile)) != null)) {
						int size = w * h;

						if ((this.renderFlags & 1) == 0) {
							boolean alpha = false;

							for (int i = 0; i < size; ++i) {
								if ((pixels[i] & 0xff000000) != 0xff000000) {
									alpha = true;
									break;
								}
							}

							this.imageBanks[bank][tile] = Image.createRGBImage(pixels, w, h, alpha);
							continue;
						}

						if ((this.pixelBanks[bank][tile] == null) || (this.pixelBanks[bank][tile].length != size)) {
							this.pixelBanks[bank][tile] = new int[size];
						}

						System.arraycopy(pixels, 0, this.pixelBanks[bank][tile], 0, size);
					}
				}
			}

			this.currentBank = saved;
		}
	}

	final void fillMissingBanks(int bank) {
		int length = this.visited.length;

		for (int j = 0; j < length; ++j) {
			if ((getBankImage(j, bank) == null) && (this.visited[j] != 0)) {
				int k;

				for (k = j + 1; (k < length) && (getBankImage(k, bank) == null) && (this.visited[k] != 0); ++k) {
				}

				buildTileBank(bank, j, k - 1, -1);
				j = k;
			}
		}
	}

	final void packTilePixels(int startTile, int endTile) {
		if (this.tileCount == 0) {
			return;
		}

		if (endTile == -1) {
			endTile = this.tileCount - 1;
		}

		if (this.packedTiles == null) {
			this.packedTiles = new byte[this.tileCount][];
		}

		int savedBank = this.currentBank;
		setPaletteBank(0);
		int[] backup = new int[this.paletteWidth];
		int[] palette = this.palettes[0];
		System.arraycopy(palette, 0, backup, 0, this.paletteWidth);
		int k = this.paletteWidth;

		// an identity palette makes the decoder emit palette indices
		while (--k >= 0) {
			palette[k] = k;
		}

		for (int tile = startTile; tile <= endTile; ++tile) {
			byte tileMode = 0;

			if (this.tileModes != null) {
				tileMode = this.tileModes[tile];
			}

			if (tileMode == 0) {
				int w = this.tileWidths[tile] & 0xffff;
				int size = w * (this.tileHeights[tile] & 0xffff);

				if (this.packedTiles[tile] == null) {
					this.packedTiles[tile] = new byte[size];
				}

				int[] decoded = decodeTile(tile);
				byte[] bytes = this.packedTiles[tile];
				int i = size;

				while (--i >= 0) {
					bytes[i] = (byte) decoded[i];
				}
			}
		}

		setPaletteBank(savedBank);
		System.arraycopy(backup, 0, this.palettes[0], 0, this.paletteWidth);
	}

	private void ensureBank(int index) {
		if ((this.renderFlags & 1) != 0) {
			if (this.pixelBanks == null) {
				this.pixelBanks = new int[this.paletteBankCount][][];
			}

			if (this.pixelBanks[index] == null) {
				this.pixelBanks[index] = new int[this.tileCount][];
			}
		} else {
			if (this.imageBanks == null) {
				this.imageBanks = new Image[this.paletteBankCount][];
			}

			if (this.imageBanks[index] == null) {
				this.imageBanks[index] = new Image[this.tileCount];
			}
		}
	}

	final void clearBank(int frame, int bank) {
		if ((this.renderFlags & 1) != 0) {
			if ((this.pixelBanks != null) && (frame < this.pixelBanks.length)) {
				this.pixelBanks[frame] = null;
			}
		} else if ((this.imageBanks != null) && (frame < this.imageBanks.length)) {
			this.imageBanks[frame] = null;
		}
	}

	private int findRegionIndex(int tileIndex) {
		if (this.tileExtraIndex != null) {
			for (int i = 0; i < this.tileExtraIndex.length; i += 2) {
				if (this.tileExtraIndex[i] == tileIndex) {
					return this.tileExtraIndex[i + 1];
				}
			}
		}

		return -1;
	}

	final void createBankImages(int bank, int startIndex, int endIndex, boolean clipped) {
		int cellCount = getCellCount();

		if ((endIndex == -1) || (endIndex >= cellCount)) {
			endIndex = cellCount - 1;
		}

		if ((this.renderFlags & 1) != 0) {
			if (this.bankPixels == null) {
				this.bankPixels = new int[this.paletteBankCount][][];
			}

			if (this.bankPixels[bank] == null) {
				this.bankPixels[bank] = new int[cellCount][];
			}

			for (int cell = startIndex; cell <= endIndex; ++cell) {
				this.bankPixels[bank][cell] = renderCellPixels(cell, bank, null, 2);
			}

			return;
		}

		if (this.bankImages == null) {
			this.bankImages = new Image[this.paletteBankCount][][];
		}

		int slot = this.tileMapIndex + 1;

		if (this.bankImages[bank] == null) {
			int maxGroups = 0;

			if (this.tileMaps != null) {
				for (maxGroups = 15; (maxGroups >= 0) && (this.tileMaps[maxGroups] == null); --maxGroups) {
				}

				++maxGroups;
			}

			this.bankImages[bank] = new Image[maxGroups + 1][];
		}

		if (this.bankImages[bank][slot] == null) {
			this.bankImages[bank][slot] = new Image[cellCount];
		}

		for (int cell = startIndex; cell <= endIndex; ++cell) {
			Image image = null;
			int w = getCellWidth(cell);
			int h = getCellHeight(cell);

			if ((GameEngine.effectFlags & 0x1000) != 0) {
				int scaleX = GameEngine.getScaleX();
				int scaleY = GameEngine.getScaleY();
				w = w * scaleX / 100;
				h = h * scaleY / 100;
			}

			if ((w != 0) && (h != 0)) {
				int[] pixels = renderCellPixels(cell, bank, null, 2);

				if (pixels != null) {
					image = Image.createRGBImage(pixels, w, h, createAlpha);
				}
			}

			this.bankImages[bank][slot][cell] = image;
		}
	}

	final int[] renderCellPixels(int cellIndex, int bank, int[] buffer, int mode) {
		int w = getCellWidth(cellIndex);
		int h = getCellHeight(cellIndex);
		int originX = -getCellOffsetX(cellIndex);
		int originY = -getCellOffsetY(cellIndex);

		if ((GameEngine.effectFlags & 0x1000) != 0) {
			int scaleX = GameEngine.getScaleX();
			int scaleY = GameEngine.getScaleY();
			w = w * scaleX / 100;
			h = h * scaleY / 100;
			originX = originX * scaleX / 100;
			originY = originY * scaleY / 100;
		}

		int size = w * h;

		if ((w == 0) || (h == 0)) {
			return buffer;
		}

		if ((buffer == null) || (buffer.length < size)) {
			buffer = new int[size];
		}

		int saved = this.currentBank;
		this.currentBank = bank;
		setRenderTarget(buffer, w, h, mode);
		drawCell(GameEngine.screenGraphics, cellIndex, originX, originY, 0, 0, 0);
		setRenderTarget(null, 0, 0, 2);
		createAlpha = true;
		this.currentBank = saved;
		return buffer;
	}

	private int[] getPixelBank(int cellIndex, int bank) {
		if ((this.bankPixels != null) && (this.bankPixels[bank] != null)) {
			return this.bankPixels[bank][cellIndex];
		} else {
			return null;
		}
	}

	private Image getBankImageAt(int cellIndex, int bank) {
		if ((this.bankImages != null) && (this.bankImages[bank] != null)) {
			int slot = this.tileMapIndex + 1;
			return this.bankImages[bank][slot][cellIndex];
		} else {
			return null;
		}
	}

	final boolean hasAnyBank(int cellIndex, int bank) {
		int slot = this.tileMapIndex + 1;
		return (((this.bankImages != null) && (this.bankImages[bank] != null) && (this.bankImages[bank][slot][cellIndex] != null))
				|| ((this.bankPixels != null) && (this.bankPixels[bank] != null) && (this.bankPixels[bank][cellIndex] != null))
				|| ((this.bankFlags != null) && (this.bankFlags[bank] != null) && (this.bankFlags[bank][cellIndex] != null)) || ((this.packedCells != null) && (this.packedCells[cellIndex] != null)));
	}

	final void packCellPixels(int startCell, int endCell) {
		int cellCount = getCellCount();

		if ((endCell == -1) || (endCell >= cellCount)) {
			endCell = cellCount - 1;
		}

		if (this.packedCells == null) {
			this.packedCells = new byte[cellCount][];
		}

		if (scratchInts == null) {
			scratchInts = new int[26000];
		}

		int transparentIndex = -1;
		int savedBank = this.currentBank;
		setPaletteBank(0);
		int[] backup = new int[this.paletteWidth];
		int[] palette = this.palettes[0];
		System.arraycopy(palette, 0, backup, 0, this.paletteWidth);
		int k = this.paletteWidth;

		// opaque index palette; the magenta key keeps its bare index so it stays transparent
		while (--k >= 0) {
			if (palette[k] == 0xff00ff) {
				transparentIndex = k;
				palette[k] = transparentIndex;
				continue;
			}

			palette[k] = k | 0xff000000;
		}

		if (transparentIndex == -1) {
			transparentIndex = 0;
		}

		this.renderFlags &= ~8;

		for (int currentCell = startCell; currentCell <= endCell; ++currentCell) {
			int size = getCellWidth(currentCell) * getCellHeight(currentCell);
			this.packedCells[currentCell] = new byte[size];
			GameEngine.fillArray(scratchInts, transparentIndex);
			int w = getCellWidth(currentCell);
			int h = getCellHeight(currentCell);
			int originX = -getCellOffsetX(currentCell);
			int originY = -getCellOffsetY(currentCell);

			if ((GameEngine.effectFlags & 0x1000) != 0) {
				int scaleX = GameEngine.getScaleX();
				int scaleY = GameEngine.getScaleY();
				w = w * scaleX / 100;
				h = h * scaleY / 100;
				originX = originX * scaleX / 100;
				originY = originY * scaleY / 100;
			}

			setRenderTarget(scratchInts, w, h, 2);
			drawCell(GameEngine.screenGraphics, currentCell, originX, originY, 0, 0, 0);
			setRenderTarget(null, 0, 0, 2);
			byte[] bytes = this.packedCells[currentCell];
			int j = size;

			while (--j >= 0) {
				bytes[j] = (byte) scratchInts[j];
			}
		}

		this.renderFlags |= 8;
		setPaletteBank(savedBank);
		System.arraycopy(backup, 0, this.palettes[0], 0, this.paletteWidth);
	}

	private int[] decodeTile(int tileIndex) {
		if (hasTileData(tileIndex)) {
			if (decodePixels(this.compressedPixels, this.tileDataOffsets[tileIndex], this.tileWidths[tileIndex] & 0xffff, this.tileHeights[tileIndex] & 0xffff)) {
				return intScratch;
			}
		}

		return null;
	}

	private boolean decodePixels(byte[] compressed, int offset, int width, int height) {
		int i = 0;
		int k = width * height;

		if (intScratch == null) {
			intScratch = new int[16384];
		}

		if (this.palettes == null) {
			return false;
		}

		int[] palette = this.palettes[this.currentBank];

		if (palette == null) {
			return false;
		}

		if (this.compressionType == 25840) {
			// run length packed into the high bits of each index byte
			while (i < k) {
				int value = compressed[offset++] & 0xff;
				int color = palette[value & this.bitMask];
				int run = value >> this.bitShift;

				while (run-- >= 0) {
					intScratch[i++] = color;
				}
			}
		} else if (this.compressionType == 10225) {
			while (i < k) {
				int value = compressed[offset++] & 0xff;

				if (value > 127) {
					int color = palette[compressed[offset++] & 0xff];
					value -= 128;

					while (value-- > 0) {
						intScratch[i++] = color;
					}

					continue;
				}

				intScratch[i++] = palette[value];
			}
		} else if (this.compressionType == 22258) {
			// negative counts are literal runs, positive counts repeat the next index
			--offset;
			--i;
			--k;

			while (i < k) {
				++offset;
				int count = compressed[offset];

				if (count < 0) {
					count += 128;

					do {
						intScratch[++i] = palette[compressed[++offset] & 0xff];
					} while (--count > 0);

					continue;
				}

				++offset;
				int color = palette[compressed[offset] & 0xff];

				do {
					intScratch[++i] = color;
				} while (--count > 0);
			}
		} else if (this.compressionType == 5632) {
			int n = (k + (((k & 1) == 0) ? 0 : 2)) >> 1;

			while (--n >= 0) {
				byte b = compressed[offset++];
				intScratch[i++] = palette[b >> 4 & 0xf];
				intScratch[i++] = palette[b & 0xf];
			}
		} else if (this.compressionType == 1024) {
			int n = (k + (((k & 3) == 0) ? 0 : 4)) >> 2;

			while (--n >= 0) {
				byte b = compressed[offset++];
				intScratch[i++] = palette[b >> 6 & 3];
				intScratch[i++] = palette[b >> 4 & 3];
				intScratch[i++] = palette[b >> 2 & 3];
				intScratch[i++] = palette[b & 3];
			}
		} else if (this.compressionType == 512) {
			int n = (k + (((k & 7) == 0) ? 0 : 8)) >> 3;

			while (--n >= 0) {
				byte b = compressed[offset++];
				intScratch[i++] = palette[b >> 7 & 1];
				intScratch[i++] = palette[b >> 6 & 1];
				intScratch[i++] = palette[b >> 5 & 1];
				intScratch[i++] = palette[b >> 4 & 1];
				intScratch[i++] = palette[b >> 3 & 1];
				intScratch[i++] = palette[b >> 2 & 1];
				intScratch[i++] = palette[b >> 1 & 1];
				intScratch[i++] = palette[b & 1];
			}
		} else if (this.compressionType == 22018) {
			while (--k >= 0) {
				intScratch[i++] = palette[compressed[offset++] & 0xff];
			}
		} else if (this.compressionType == -23198) {
			// alpha byte followed by palette index
			while (--k >= 0) {
				intScratch[i++] = ((compressed[offset++] & 0xff) << 24) | (palette[compressed[offset++] & 0xff] & 0xffffff);
			}
		} else if (this.compressionType == -23978) {
			while (i < k) {
				int count = compressed[offset++] & 0xff;

				if (count > 127) {
					count -= 128;

					while (count-- > 0) {
						intScratch[i++] = palette[compressed[offset++] & 0xff];
					}

					continue;
				}

				int color = palette[compressed[offset++] & 0xff];

				while (count-- > 0) {
					intScratch[i++] = color;
				}
			}

			// separate alpha channel; 254 marks a run of one alpha value
			int p = 0;

			while (p < k) {
				int value = compressed[offset++] & 0xff;

				if (value == 254) {
					int run = compressed[offset++] & 0xff;
					int a = compressed[offset++] & 0xff;

					while (run-- > 0) {
						intScratch[p] = (a << 24) | (intScratch[p] & 0xffffff);
						++p;
					}

					continue;
				}

				intScratch[p] = (value << 24) | (intScratch[p] & 0xffffff);
				++p;
			}
		}

		return true;
	}

	public final void recompressRows(boolean flag, byte[] dummy) {
		if (this.paletteBanks == null) {
			return;
		}

		if (this.compressionType != 22018) {
			return;
		}

		byte[] dst = new byte[this.compressedPixels.length];
		int total = 0;

		for (int t = 0; t < this.tileCount; ++t) {
			byte[] src = this.compressedPixels;
			int start = this.tileDataOffsets[t];
			int length = (t + 1 == this.tileDataOffsets.length) ? this.compressedPixels.length - this.tileDataOffsets[t] : this.tileDataOffsets[t + 1] - this.tileDataOffsets[t];
			int outStart = total;
			boolean inRun = false;
			int count = 0;
			byte previous = -1;
			int[] literal = getScratchInts(null);
			int s = start - 1;
			int o = outStart;

			while (--length >= 0) {
				s++;
				byte b = src[s];

				if (!inRun) {
					if (previous == b) {
						if (--count > 0) {
							dst[o] = (byte) (0x80 | count);
							int k = -1;

							do {
								o++;
								k++;
								dst[o] = (byte) literal[k];
							} while (--count > 0);

							o++;
						}

						inRun = true;
						count = 2;
					} else {
						if (count == 127) {
							dst[o] = (byte) (0x80 | count);
							int k = -1;

							do {
								o++;
								k++;
								dst[o] = (byte) literal[k];
							} while (--count > 0);

							o++;
							count = 0;
						}

						literal[count++] = b;
					}
				} else if (previous == b && count != 127) {
					count++;
				} else {
					dst[o++] = (byte) count;
					dst[o++] = previous;
					inRun = false;
					literal[0] = b;
					count = 1;
				}

				previous = b;
			}

			if (!inRun) {
				if (count > 0) {
					dst[o] = (byte) (0x80 | count);
					int k = -1;

					do {
						o++;
						k++;
						dst[o] = (byte) literal[k];
					} while (--count > 0);

					o++;
				}
			} else {
				dst[o++] = (byte) count;
				dst[o++] = previous;
			}

			int written = o - outStart;
			this.tileDataOffsets[t] = total;
			total += written;
		}

		byte[] out = new byte[total];
		System.arraycopy(dst, 0, out, 0, total);
		this.compressedPixels = null;
		this.compressedPixels = out;
		this.compressionType = 22258;
	}

	public final void loadGlyphTable(short[] data) {
		this.glyphTableSize = data[0];
		this.glyphTable = new short[this.glyphTableSize][];
		int i = 1;

		for (int j = 0; j < this.glyphTableSize; ++j) {
			this.glyphTable[j] = new short[2];
			this.glyphTable[j][0] = data[i++];
			this.glyphTable[j][1] = data[i++];
		}

		int k = i;

		// collision chains: bucket, pair count, then (char, frame) pairs
		while (k < data.length) {
			short bucket = data[k++];
			short pairCount = data[k++];
			short[] chain = new short[(pairCount << 1) + 2];
			chain[0] = this.glyphTable[bucket][0];
			chain[1] = this.glyphTable[bucket][1];

			for (int l = 0; l < pairCount; ++l) {
				chain[(l << 1) + 2] = data[k++];
				chain[(l << 1) + 3] = data[k++];
			}

			this.glyphTable[bucket] = chain;
		}

		this.baseOffsetY = -getCellDy(0, 0);
		int lineGap = getCellDy(0, 1);
		this.lineHeight = this.baseOffsetY + lineGap;
		updateGlyphHeight();
		this.spaceWidth = getCellDx(findFrameIndex(32), 0);
	}

	private int findFrameIndex(int charCode) {
		if (this.glyphTable == null) {
			return 0;
		}

		int i = charCode % this.glyphTableSize;

		if (this.glyphTable[i][0] == charCode) {
			return this.glyphTable[i][1];
		}

		int j = 2;
		int k = this.glyphTable[i].length;

		for (; j < k && this.glyphTable[i][j] != charCode; j += 2) {
		}

		if (j >= k) {
			return 1;
		}

		return this.glyphTable[i][j + 1];
	}

	final int getScaledHeight() {
		return (this.textScale >= 0) ? ((this.glyphHeight * this.textScale) >> 8) : this.glyphHeight;
	}

	public final void updateGlyphHeight() {
		this.glyphHeight = getCellDy(0, 2) - getCellDy(0, 1);
	}

	private int getScaledWidth() {
		return (this.textScale >= 0) ? ((this.spaceWidth * this.textScale) >> 8) : this.spaceWidth;
	}

	private int getZeroScaled() {
		if (this.textScale >= 0) {
			return 0 * this.textScale >> 8;
		}

		return 0;
	}

	final int getScaledLineHeight() {
		return (this.textScale >= 0) ? ((this.lineHeight * this.textScale) >> 8) : this.lineHeight;
	}

	private static final int getLineEnd(short[] line, int index) {
		return line[index * 3 + 1];
	}

	private static final int getLineWidth(short[] line, int index) {
		return line[index * 3 + 2];
	}

	public final short[] layoutText(String text, int maxWidth, boolean wrap) {
		if (lineBuffer == null) {
			lineBuffer = new short[1300];
		}

		int length = text.length();
		short lineWidth = 0;
		short pos = 1;
		short lastSpace = 0;
		boolean savedBold = this.boldFlag;
		boolean savedUnderline = this.underlineFlag;
		int savedLineBank = this.currentBank;
		boolean canBreak = false;
		short wordWidth = 0;
		boolean bold = this.boldFlag;
		boolean underline = this.underlineFlag;
		int bank = this.currentBank;
		// each line stores its end index, width and the style it starts with
		int lineFlags = (bank & 0xfff) | (bold ? 4096 : 0) | (underline ? 8192 : 0);

		for (int i = 0; i < length; i++) {
			char c1 = text.charAt(i);

			if (c1 == ' ') {
				lineWidth += getScaledWidth();
				lastSpace = (short) i;
				savedBold = bold;
				canBreak = true;
				wordWidth = 0;
				savedUnderline = underline;
				savedLineBank = bank;

				if (lineWidth > maxWidth) {
					canBreak = false;

					for (int j = lastSpace; j >= 0 && text.charAt(j) == ' '; j--) {
						lineWidth -= getScaledWidth();
					}

					for (; lastSpace < length && text.charAt(lastSpace) == ' '; lastSpace++) {
					}

					i = --lastSpace;
					bold = savedBold;
					lineBuffer[pos++] = (short) (lastSpace + 1);
					lineBuffer[pos++] = lineWidth;
					lineBuffer[pos++] = (short) lineFlags;
					underline = savedUnderline;
					bank = savedLineBank;
					lineFlags = (savedLineBank & 0xfff) | (savedBold ? 4096 : 0) | (savedUnderline ? 8192 : 0);
					lineWidth = 0;
				}
			} else if (c1 == '\\') {
				i++;
				char c2 = text.charAt(i);

				if (c2 == '^') {
					bold = !bold;
				} else if (c2 == '_') {
					underline = !underline;
				} else {
					int b = (c2 & 0xff) - 48;

					if (b < this.paletteBankCount) {
						bank = b;
					}
				}
			} else if (c1 == '\n') {
				lineBuffer[pos++] = (short) i;
				lineBuffer[pos++] = lineWidth;
				lineWidth = 0;
				wordWidth = 0;
				lineBuffer[pos++] = (short) lineFlags;
				lineFlags = (bank & 0xfff) | (bold ? 4096 : 0) | (underline ? 8192 : 0);
			} else {
				int glyph;

				if (c1 < ' ') {
					if (c1 == '\u0001') {
						i++;
						continue;
					}

					if (c1 != '\u0002') {
						continue;
					}

					i++;
					glyph = text.charAt(i);
				} else {
					glyph = findFrameIndex(c1);
				}

				if (glyph >= getCellCount()) {
					glyph = 0;
				}

				int advance = getCharWidth(glyph) + getZeroScaled();

				if (bold) {
					advance++;
				}

				wordWidth += advance;

				if ((lineWidth += advance) > maxWidth && canBreak) {
					canBreak = false;

					for (int j = lastSpace; j >= 0 && text.charAt(j) == ' '; j--) {
						lineWidth -= getScaledWidth();
					}

					lineBuffer[pos++] = (short) (lastSpace + 1);
					lineBuffer[pos++] = (short) (lineWidth - wordWidth);
					lineBuffer[pos++] = (short) lineFlags;
					underline = savedUnderline;
					bank = savedLineBank;
					lineFlags = (savedLineBank & 0xfff) | (savedBold ? 4096 : 0) | (savedUnderline ? 8192 : 0);
					lineWidth = 0;
					i = lastSpace;
					bold = savedBold;
				}
			}
		}

		lineBuffer[pos++] = (short) length;
		lineBuffer[pos++] = lineWidth;
		lineBuffer[pos++] = (short) lineFlags;
		lineBuffer[0] = (short) (pos / 3);
		return lineBuffer;
	}

	public final void drawLines(Graphics graphics, String text, short[] lines, int x, int y, int flags, int maxLines, int anchor, int clipAlbumIndex) {
		short lineCount = lines[0];
		int spacing = getScaledLineHeight();

		if (maxLines == -1) {
			maxLines = lineCount;
		}

		if (maxLines > lineCount) {
			maxLines = lineCount;
		}

		int textHeight = getScaledHeight() + spacing;

		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= textHeight * (maxLines - 1);
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= textHeight * (maxLines - 1) >> 1;
		}

		savedBank = this.currentBank;
		boolean boldSave = this.boldFlag;
		boolean underlineSave = this.underlineFlag;
		int clipTop = GameEngine.getClipY(graphics);
		int clipBottom = clipTop + GameEngine.getClipHeight(graphics);
		int topBound = clipTop - textHeight;
		int bottomBound = clipBottom + textHeight;
		int drawnLines = 0;

		for (int line = 0; (line < lineCount) && (drawnLines <= maxLines - 1); line++, drawnLines++) {
			textStartIndex = line > 0 ? getLineEnd(lines, line - 1) : 0;
			textEndIndex = getLineEnd(lines, line);

			if (textStartIndex < text.length() && text.charAt(textStartIndex) == '\n') {
				textStartIndex++;
			}

			int lineX = x;
			int lineY = y + drawnLines * textHeight;

			if (lineY < topBound) {
				continue;
			}

			if (lineY > bottomBound) {
				break;
			}

			if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
				if (this.textScale >= 0) {
					if ((anchor & Graphics.RIGHT) != 0) {
						lineX = x - (getLineWidth(lines, line) * this.textScale >> 8);
					} else if ((anchor & Graphics.HCENTER) != 0) {
						lineX = x - (getLineWidth(lines, line) * this.textScale >> 9);
					}
				} else if ((anchor & Graphics.RIGHT) != 0) {
					lineX = x - getLineWidth(lines, line);
				} else if ((anchor & Graphics.HCENTER) != 0) {
					lineX = x - (getLineWidth(lines, line) >> 1);
				}

				if ((anchor & Graphics.BOTTOM) != 0) {
					lineY -= getScaledLineHeight();
				} else if ((anchor & Graphics.VCENTER) != 0) {
					lineY -= getScaledLineHeight() >> 1;
				}
			}

			short lineFlags = lines[line * 3 + 3];
			this.boldFlag = (lineFlags & 0x1000) != 0;
			this.underlineFlag = (lineFlags & 0x2000) != 0;
			setPaletteBank(lineFlags & 0xfff);
			drawTextInternal(graphics, text, lineX, lineY, 0, false);
		}

		textStartIndex = -1;
		textEndIndex = -1;
		textLimit = -1;
		this.currentBank = savedBank;
		this.boldFlag = boldSave;
		this.underlineFlag = underlineSave;
	}

	final void measureText(String text, char[] chars) {
		if ((text == null) && (chars == null)) {
			return;
		}

		maxLineWidth = 0;
		textBlockHeight = getScaledLineHeight();
		int lineWidth = 0;
		boolean isString = text != null;
		int start = (textStartIndex >= 0) ? textStartIndex : 0;
		int end;

		if (isString) {
			end = (textEndIndex >= 0) ? textEndIndex : text.length();
		} else {
			end = (textEndIndex >= 0) ? textEndIndex : chars.length;
		}

		boolean bold = this.boldFlag;

		for (int i = start; i < end; ++i) {
			char c1 = isString ? text.charAt(i) : chars[i];

			if (c1 == '\\') {
				i++;

				if ((isString ? text.charAt(i) : chars[i]) == '^') {
					bold = !bold;
				}
			} else {
				int glyph;

				if (c1 > ' ') {
					glyph = findFrameIndex(c1);
				} else {
					if (c1 == ' ') {
						lineWidth += getScaledWidth();
						continue;
					}

					if (c1 == ' ') {
						lineWidth += getScaledWidth();
						continue;
					}

					if (c1 == '\n') {
						if (lineWidth > maxLineWidth) {
							maxLineWidth = lineWidth;
						}

						lineWidth = 0;
						textBlockHeight += getScaledHeight() + getScaledLineHeight();
						continue;
					}

					if (c1 == '\u0001') {
						i++;
						continue;
					}

					if (c1 != '\u0002') {
						continue;
					}

					i++;
					glyph = isString ? text.charAt(i) : chars[i];
				}

				lineWidth += getCharWidth(glyph) + getZeroScaled();

				if (bold) {
					++lineWidth;
				}
			}
		}

		if (lineWidth > maxLineWidth) {
			maxLineWidth = lineWidth;
		}

		if (maxLineWidth > 0) {
			maxLineWidth -= getZeroScaled();
		}
	}

	public final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
		drawTextInternal(graphics, text, x, y, anchor, true);
	}

	private void drawTextInternal(Graphics graphics, String text, int x, int y, int anchor, boolean restoreBank) {
		drawTextChars(graphics, text, null, x, y, anchor, restoreBank, true);
	}

	final void drawTextChars(Graphics graphics, String text, char[] chars, int x, int y, int anchor, boolean restoreBank, boolean force) {
		if ((text == null) && (chars == null)) {
			return;
		}

		int adjustedY;
		if (this.textScale >= 0) {
			adjustedY = y + ((this.baseOffsetY * this.textScale) >> 8);
		} else {
			adjustedY = y + this.baseOffsetY;
		}

		boolean isString = text != null;
		measureText(text, chars);

		if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
			if ((anchor & Graphics.RIGHT) != 0) {
				x -= maxLineWidth;
			} else if ((anchor & Graphics.HCENTER) != 0) {
				x -= (maxLineWidth >> 1);
			}

			if ((anchor & Graphics.BOTTOM) != 0) {
				adjustedY -= textBlockHeight;
			} else if ((anchor & Graphics.VCENTER) != 0) {
				adjustedY -= (textBlockHeight >> 1);
			}
		}

		int penX = x;
		int penY = adjustedY;

		if (restoreBank) {
			savedBank = this.currentBank;
		}

		int start = (textStartIndex >= 0) ? textStartIndex : 0;
		int end;

		if (isString) {
			end = (textEndIndex >= 0) ? textEndIndex : text.length();
		} else {
			end = (textEndIndex >= 0) ? textEndIndex : chars.length;
		}

		if (textLimit >= 0 && end > textLimit) {
			end = textLimit;
		}

		for (int i = start; i < end; ++i) {
			char c1 = isString ? text.charAt(i) : chars[i];

			if (c1 == '\\') {
				i++;
				char c2 = isString ? text.charAt(i) : chars[i];

				if (c2 == '_') {
					this.underlineFlag = !this.underlineFlag;
				} else if (c2 == '^') {
					this.boldFlag = !this.boldFlag;
				} else {
					setPaletteBank((c2 & 0xff) - 48);
				}
			} else {
				int glyphIndex;

				if (c1 > ' ') {
					glyphIndex = findFrameIndex(c1);
				} else {
					if (c1 == ' ') {
						if (this.underlineFlag) {
							int underline = findFrameIndex(95);
							drawCell(graphics, underline, penX + (getScaledWidth() - getCharWidth(underline) >> 1), penY, 0, 0, 0);
						}

						penX += getScaledWidth();
						continue;
					}

					if (c1 == '\n') {
						penX = x;
						penY += getScaledHeight() + getScaledLineHeight();
						continue;
					}

					if (c1 == '\u0001') {
						// palette bank switch; 0xff restores the saved bank
						i++;
						char c2 = isString ? text.charAt(i) : chars[i];

						if (c2 < this.paletteBankCount) {
							setPaletteBank(c2);
						}

						if (c2 == '\u00ff') {
							this.currentBank = savedBank;
						}

						continue;
					}

					if (c1 != '\u0002') {
						continue;
					}

					i++;
					glyphIndex = isString ? text.charAt(i) : chars[i];
				}

				drawCell(graphics, glyphIndex, penX, penY, 0, 0, 0);

				if (this.underlineFlag) {
					int underline = findFrameIndex(95);
					drawCell(graphics, underline, penX + (getCharWidth(glyphIndex) - getCharWidth(underline) >> 1), penY, 0, 0, 0);
				}

				if (this.boldFlag) {
					++penX;
					drawCell(graphics, glyphIndex, penX, penY, 0, 0, 0);
				}

				penX += getCharWidth(glyphIndex) + getZeroScaled();
			}
		}

		if (restoreBank) {
			this.currentBank = savedBank;
		}
	}

	private final int getCharWidth(int index) {
		return (this.textScale >= 0) ? ((getCellDx(index, 0) * this.textScale) >> 8) : getCellDx(index, 0);
	}

	static int formatInt(char[] buffer, int value, int length, int i1) {
		if (buffer == null) {
			buffer = charScratch = new char[33];
		}

		int size = buffer.length;
		int pos = size - 1;
		boolean negative = value < 0;

		// digits are produced from the negative value so that Integer.MIN_VALUE works
		if (!negative) {
			value = -value;
		}

		for (; value <= -10; value /= 10) {
			buffer[pos--] = (char) ('0' - (value % 10));
		}

		buffer[pos] = (char) ('0' - value);

		while (size - pos < length) {
			pos--;
			buffer[pos] = '0';
		}

		if (negative) {
			pos--;
			buffer[pos] = '-';
		}

		return pos;
	}

	public final void setPaletteBank(int bank) {
		if (bank < this.paletteBankCount && bank >= 0) {
			this.currentBank = bank;
		}
	}

	final int getCurrentBank() {
		return this.currentBank;
	}

	final void resetVisited() {
		if (this.visited == null) {
			this.visited = new byte[this.tileCount];
			return;
		}

		int i = this.tileCount;

		while (--i >= 0) {
			this.visited[i] = 0;
		}
	}

	final void markVisited(int startIndex, int endIndex) {
		drawMode = 3;
		int last = getCellCount() - 1;
		int first = (startIndex < 0) ? 0 : startIndex;
		int stop = (endIndex >= 0 && endIndex < last) ? endIndex : last;

		for (int l = first; l <= stop; ++l) {
			drawCell(null, l, 0, 0, 0, 0, 0);
		}

		drawMode = 0;
	}

	private static int readShorts(byte[] src, int offset, short[] dest, int destOffset, int count, boolean isByte) {
		for (int i = 0; i < count; ++i) {
			dest[i] = isByte ? (short) src[offset++] : (short) ((src[offset++] & 0xff) + ((src[offset++] & 0xff) << 8));
		}

		return offset;
	}

	static final int[] rotateFlipInts(int[] buffer, int width, int height, int flags, int[] dummy) {
		if ((flags & 7) == 0) {
			return buffer;
		}

		int[] rotBuffer = getScratchInts(buffer);
		int dst = 0;
		int src = 0;

		switch (flags & 7) {
			case 1: {
				int dstPos = width * height;
				int srcRow = width * (height - 1);
				int rows = height;

				while (--rows >= 0) {
					int cols = width;

					while (--cols >= 0) {
						dstPos--;
						rotBuffer[dstPos] = buffer[srcRow++];
					}

					srcRow -= width << 1;
				}

				break;
			}

			case 2: {
				int dstPos = (height - 1) * width;
				int rows = height;

				while (--rows >= 0) {
					System.arraycopy(buffer, src, rotBuffer, dstPos, width);
					dstPos -= width;
					src += width;
				}

				break;
			}

			case 3: {
				int dstPos = width * height - 1;

				while (dstPos >= 0) {
					rotBuffer[dst++] = buffer[dstPos--];
				}

				break;
			}

			case 4: {
				int dstPos = width * height;
				int rows = height;

				while (--rows >= 0) {
					int srcPos = rows;
					int cols = width;

					while (--cols >= 0) {
						dstPos--;
						rotBuffer[dstPos] = buffer[srcPos];
						srcPos += height;
					}
				}

				break;
			}

			case 5: {
				int dstPos = width * height;
				int rows = height;

				while (--rows >= 0) {
					int srcPos = height - 1 - rows;
					int cols = width;

					while (--cols >= 0) {
						dstPos--;
						rotBuffer[dstPos] = buffer[srcPos];
						srcPos += height;
					}
				}

				break;
			}

			case 6: {
				int dstPos = width * height;
				int srcRow = dstPos - 1;
				int rows = height;

				while (--rows >= 0) {
					int srcPos = srcRow--;
					int cols = width;

					while (--cols >= 0) {
						dstPos--;
						rotBuffer[dstPos] = buffer[srcPos];
						srcPos -= height;
					}
				}

				break;
			}

			case 7: {
				int dstPos = width * height;
				int srcRow = dstPos - height;
				int rows = height;

				while (--rows >= 0) {
					int srcPos = srcRow++;
					int cols = width;

					while (--cols >= 0) {
						dstPos--;
						rotBuffer[dstPos] = buffer[srcPos];
						srcPos -= height;
					}
				}

				break;
			}

			default:
				break;
		}

		return rotBuffer;
	}

	static final int[] rotateInts(int[] buffer, int width, int height) {
		return getScratchInts(buffer);
	}

	static final byte[] rotateFlipBytes(byte[] source, int width, int height, int flag, byte[] buffer) {
		if ((flag & 7) == 0) {
			return source;
		}

		byte[] rotBuffer;

		if ((source != null) && (source == byteScratch)) {
			rotBuffer = null;
		} else {
			if (byteScratch == null) {
				byteScratch = new byte[16384];
			}

			rotBuffer = byteScratch;
		}

		int dst = 0;
		int src = 0;

		switch (flag & 7) {
			case 1: {
				int dstPos = width * height;
				int srcRow = width * (height - 1);
				int rows = height;

				while (--rows >= 0) {
					int cols = width;

					while (--cols >= 0) {
						dstPos--;
						rotBuffer[dstPos] = source[srcRow++];
					}

					srcRow -= width << 1;
				}

				break;
			}

			case 2: {
				int dstPos = (height - 1) * width;
				int rows = height;

				while (--rows >= 0) {
					System.arraycopy(source, src, rotBuffer, dstPos, width);
					dstPos -= width;
					src += width;
				}

				break;
			}

			case 3: {
				int dstPos = width * height - 1;

				while (dstPos >= 0) {
					rotBuffer[dst++] = source[dstPos--];
				}

				break;
			}

			case 4: {
				int dstPos = width * height;
				int rows = height;

				while (--rows >= 0) {
					int srcPos = rows;
					int cols = width;

					while (--cols >= 0) {
						dstPos--;
						rotBuffer[dstPos] = source[srcPos];
						srcPos += height;
					}
				}

				break;
			}

			case 5: {
				int dstPos = width * height;
				int rows = height;

				while (--rows >= 0) {
					int srcPos = height - 1 - rows;
					int cols = width;

					while (--cols >= 0) {
						dstPos--;
						rotBuffer[dstPos] = source[srcPos];
						srcPos += height;
					}
				}

				break;
			}

			case 6: {
				int dstPos = width * height;
				int srcRow = dstPos - 1;
				int rows = height;

				while (--rows >= 0) {
					int srcPos = srcRow--;
					int cols = width;

					while (--cols >= 0) {
						dstPos--;
						rotBuffer[dstPos] = source[srcPos];
						srcPos -= height;
					}
				}

				break;
			}

			case 7: {
				int dstPos = width * height;
				int srcRow = dstPos - height;
				int rows = height;

				while (--rows >= 0) {
					int srcPos = srcRow++;
					int cols = width;

					while (--cols >= 0) {
						dstPos--;
						rotBuffer[dstPos] = source[srcPos];
						srcPos -= height;
					}
				}

				break;
			}

			default:
				break;
		}

		return rotBuffer;
	}
}
