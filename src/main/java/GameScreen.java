import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The whole game runs on one canvas. The game thread runs menus and play, while the UI thread only
 * queues keys and paints on request. Nearly all state is static and shared. Resources are loaded
 * in numbered groups and addressed by fixed offsets into dataTable, dataBytes and dataInts.
 */
public final class GameScreen extends GameCanvas implements Runnable 
{
	/**
	 * Image slots for every frame and its transformed variants, grouped by resource file.
	 */
	public static Image[] frames = new Image[432];
	public static int tick = 0;
	public static int frameCount = 0;
	public static Object[] soundObjects;
	public static boolean paused = false;
	public static Font boldSmallFont = Font.getFont(64, 1, 8);
	public static Font boldMediumFont = Font.getFont(64, 1, 0);
	public static Font boldLargeFont = Font.getFont(64, 1, 16);
	public static Font plainSmallFont = Font.getFont(0, 0, 8);
	public static int pressedKey = -1;
	public static int releasedKey = -1;
	public static Graphics screenGraphics = null;
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static boolean soundOn;
	public static int keyState;
	public static boolean vibrationOn;
	public static int rawTime;
	public static int cameraY;
	public static int targetX;
	public static int targetY;
	public static int scrollSpeed;
	public static int[] rect = new int[4];
	public static byte[] mapData;
	public static byte[] mapFlags;
	public static short[] dataTable;
	public static int[] colors;
	public static boolean loading;
	public static boolean repaintNeeded;
	public static byte language;
	public static boolean running;
	public static int gameState;
	public static DataInputStream resourceStream;
	public static String[] texts = new String[216];
	public static int[] keyEventCodes = new int[20];
	public static boolean[] unlocked = new boolean[111];
	public static boolean[] keyEventPressed = new boolean[20];
	public static int menuIndex = 0;
	public static boolean menuOpen;
	public static Graphics graphics;
	public static boolean saveLoaded = false;
	public static boolean saveDirty;
	public static ByteArrayOutputStream byteOut;
	public static DataOutputStream dataOut;
	public static ByteArrayInputStream byteIn;
	public static DataInputStream dataIn;
	public static boolean keyUp;
	public static boolean keyDown;
	public static boolean keyLeft;
	public static boolean keyRight;
	public static boolean keyFire;
	public static boolean keySoft;
	public static Thread thread;
	public static GameScreen instance;
	public static int sleepTime;
	public static Object lock = new Object();
	public static boolean started;
	public static boolean paintDone;
	public static boolean shown;
	public static boolean hidden;
	public static boolean exiting;
	public static boolean interrupted;
	public static int finalGameTime;
	public static String message;
	public static int[] optionsX = new int[5];
	public static int[] optionsY = new int[5];
	public static int[] keyCodes = new int[9];
	public static int posX;
	public static int posY;
	public static int speedX;
	public static int speedY;
	public static int dirX;
	public static int dirY;
	public static int accel;
	public static int friction;
	public static int lives;
	public static int score;
	public static int bestScore;
	public static int level;
	public static int stage;
	public static int timeLeft;
	public static short turnScore;
	public static int combo;
	public static int hits;
	public static int misses;
	public static int shots;
	public static int kills;
	public static int coins;
	public static String title;
	public static short[] tileMap = new short[1050];
	public static short[] layerData = new short[175];
	public static short[] pathData = new short[120];
	public static int mapWidth;
	public static int mapHeight;
	public static int tileWidth;
	public static int tileHeight;
	public static int mapOffsetX;
	public static int mapOffsetY;
	public static int drawStartX;
	public static int drawStartY;
	public static int drawEndX;
	public static int drawEndY;
	public static int scrollX;
	public static int scrollY;
	public static int lastScrollX;
	public static int lastScrollY;
	public static String subtitle;
	public static boolean mapLoaded;
	public static int cursorX;
	public static int cursorY;
	public static int cursorFrame;
	public static int blinkTimer;
	public static int layoutLineCount;
	public static int fadeStep;
	public static int shakeTimer;
	public static int shakeX;
	public static int shakeY;
	public static int popupTimer;
	public static int popupX;
	public static int popupY;
	public static int popupWidth;
	public static int popupHeight;
	public static int popupType;
	public static boolean popupVisible;
	public static Random random;
	public static byte dictCheckOff;
	public static byte chapter;
	public static byte round;
	public static byte turn;
	public static byte[] roundData;
	public static byte phase;
	public static short budget;
	public static int totalTime;
	public static int bestTime;
	public static int startTime;
	public static int lastTime;
	public static int[] timers;
	public static byte playerCount;
	public static byte[] playerTypes;
	public static byte[] playerStates;
	public static byte[] playerDirs;
	public static byte[] playerFrames;
	public static int[] playerX;
	public static int[] playerY;
	public static byte currentPlayer;
	public static byte selectedItem;
	public static short itemCount;
	public static int itemX;
	public static int itemY;
	public static int itemWidth;
	public static int itemHeight;
	public static int listTop;
	public static int listHeight;
	public static int listScroll;
	public static int listSize;
	public static byte listMode;
	public static int animTimer;
	public static int menuDepth;
	public static int savedCardType;
	public static byte[] animSequence;
	public static byte animLength;
	public static short animId;
	public static String[] names;
	public static byte[] entityTypes;
	public static byte entityCount;
	public static byte[] entityStates;
	public static byte[] entityDirs;
	public static int[] entityX;
	public static byte[] entityFrames;
	public static int[] entityY;
	public static byte enemyCount;
	public static byte enemyType;
	public static byte enemyState;
	public static byte enemyDir;
	public static byte enemyFrame;
	public static short enemyEnergy;
	public static byte weapon;
	public static int savedWidth;
	public static byte shield;
	public static int energy;
	public static short maxEnergy;
	public static short minEnergy;
	public static int hudX;
	public static int hudY;
	public static byte[] inventory;
	public static byte inventoryCount;
	public static byte inventorySlot;
	public static byte inventoryPage;
	public static short money;
	public static byte shopItem;
	public static byte shopPage;
	public static int price;
	public static byte dialogId;
	public static byte dialogLine;
	public static byte[] dialogData;
	public static byte dialogSpeaker;
	public static int[] dialogOffsets;
	public static int textX;
	public static int textY;
	public static int[] lineWidths;
	public static byte lineCount;
	public static byte lineIndex;
	public static String currentText;
	public static byte textSpeed;
	public static short textLength;
	public static byte[] questFlags;
	public static byte questId;
	public static byte questStep;
	public static byte questGoal;
	public static byte questReward;
	public static short questTimer;
	public static short questProgress;
	public static short questTarget;
	public static short[] questItems;
	public static byte eventId;
	public static short eventTimer;
	public static byte eventType;
	public static byte eventState;
	public static byte eventTarget;
	public static byte eventDir;
	public static byte eventStep;
	public static byte eventFlag;
	public static byte eventResult;
	public static int eventValue;
	public static byte markerCount;
	public static byte markerIndex;
	public static int markerX;
	public static int markerY;
	public static byte weather;
	public static int weatherTimer;
	public static byte[] weatherData;
	public static byte windDir;
	public static byte windSpeed;
	public static byte[] particles;
	public static byte particleCount;
	public static byte particleType;
	public static short particleTimer;
	public static int particleX;
	public static int particleY;
	public static byte effectType;
	public static int effectX;
	public static int effectY;
	public static int effectTimer;
	public static byte effectFrame;
	public static short effectDuration;
	public static byte tutorialStep;
	public static byte tutorialPage;
	public static byte hintId;
	public static byte hintState;
	public static int lastRepeatTime;
	public static byte[] hintFlags;
	public static int hintCount;
	public static byte[] statValues;
	public static byte[] statLimits;
	public static byte[] statBonuses;
	public static byte strength;
	public static byte agility;
	public static byte defense;
	public static byte magic;
	public static byte luck;
	public static int experience;
	public static int nextLevel;
	public static int playerLevel;
	public static short health;
	public static byte[] skills;
	public static byte skillId;
	public static byte skillLevel;
	public static byte skillPoints;
	public static byte skillCost;
	public static byte skillSlot;
	public static int skillTimer;
	public static byte spellId;
	public static byte[] spells;
	public static byte spellLevel;
	public static byte spellCost;
	public static byte spellTarget;
	public static byte spellState;
	public static byte[] equipment;
	public static byte equipSlot;
	public static byte equipType;
	public static byte equipLevel;
	public static byte equipState;
	public static byte[] recordData;
	public static byte recordId;
	public static byte recordSlot;
	public static byte recordState;
	public static byte recordType;
	public static byte recordVersion;
	public static int[] recordValues;
	public static byte recordCount;
	public static short[] routeData;
	public static boolean routeActive;
	public static int routeX;
	public static int routeY;
	public static short[] routeSteps;
	public static int routeIndex;

	public static int[] scores;

	/**
	 * Chunk data buffer; its 4096 bytes bound the stored-block size in encodePng.
	 */
	public static byte[] pngChunkData = new byte[4096];

	public static int crc;

	/**
	 * Fills `scores` with the 256-entry table for the reflected CRC-32 that PNG chunks use
	 * (polynomial 0xEDB88320). Entry n is the CRC of the single byte n, built by shifting it
	 * through eight bit steps.
	 */
	private static void buildCrcTable() 
	{
		scores = new int[256];
		for (int n = 0; n < 256; n++) 
		{
			int c = n;
			for (int k = 0; k < 8; k++) 
			{
				if ((c & 1) != 0) 
				{
					c = 0xedb88320 ^ (c >>> 1);
				} 
				else 
				{
					c = c >>> 1;
				}
			}
			scores[n] = c;
		}
	}

	private static void updateCrc(byte[] buf, int len) 
	{
		// The table is built on first use, so the first frame decoded pays for it once.
		if (scores == null) 
		{
			buildCrcTable();
		}
		for (int n = 0; n < len; n++) 
		{
			// Byte-at-a-time table step. crc is not reset here: writeChunk primes it with all ones
			// before the first call and inverts it afterwards. The two calls per chunk chain
			// through the shared field.
			crc = scores[(crc ^ buf[n]) & 0xff] ^ (crc >>> 8);
		}
	}

	/**
	 * Stores x big-endian at offset in pngChunkData, the order PNG uses for every multi-byte
	 * integer. Used for the IHDR sizes and the Adler-32 trailer.
	 */
	private static void writeIntAt(int offset, int x) 
	{
		pngChunkData[offset] = (byte) (x >>> 24);
		pngChunkData[offset + 1] = ((byte) ((x >>> 16) & 0xff));
		pngChunkData[offset + 2] = ((byte) ((x >>> 8) & 0xff));
		pngChunkData[offset + 3] = ((byte) (x & 0xff));
	}

	public static final byte[] ihdrType = "IHDR".getBytes();

	public static final byte[] chunkPlte = "PLTE".getBytes();

	public static final byte[] chunkTrns = "tRNS".getBytes();

	public static final byte[] endChunkType = "IEND".getBytes(), dataChunkType = "IDAT".getBytes();

	public static int pngWritePos;

	/**
	 * Appends to the PNG being built at the front of bitmapData. pngWritePos only grows until
	 * encodePng resets it for the next image.
	 */
	private static void writeBytes(byte[] buf, int len) 
	{
		for (int n = 0; n < len; n++) 
		{
			bitmapData[pngWritePos++] = buf[n];
		}
	}
	
	/**
	 * Big-endian like writeIntAt, but written straight into the output.
	 */
	private static void writeInt(int x) 
	{
		bitmapData[pngWritePos++] = (byte) (x >>> 24);
		bitmapData[pngWritePos++] = (byte) (x >>> 16);
		bitmapData[pngWritePos++] = (byte) (x >>> 8);
		bitmapData[pngWritePos++] = (byte) (x);
	}
	
	/**
	 * Writes one PNG chunk: the length, the four-byte type, size bytes of data taken from
	 * pngChunkData, then the CRC. The CRC covers the type and the data but not the length, which
	 * is why the length is written before crc is fed.
	 */
	private static void writeChunk(byte[] chunkType, int size) 
	{
		crc = 0xffffffff;
		writeInt(size);
		writeBytes(chunkType, 4);
		writeBytes(pngChunkData, size);
		updateCrc(chunkType, 4);
		updateCrc(pngChunkData, size);
		// The standard CRC-32 final inversion.
		writeInt(~crc);
	}

	public static boolean trueColor;

	public static int framePalette;
	public static boolean frameRotated;
	public static short[][] palettes;
		
	// Encodes the raw pixels starting at offset pixelPos as a PNG at the start of bitmapData; returns the offset after the pixels
	private static int encodePng(int pixelPos) throws Exception 
	{
		// The image is written uncompressed: a zlib stream made only of deflate stored blocks,
		// each sent as its own IDAT chunk. Decoders join IDAT chunks back into one stream, so the
		// PNG ends up slightly larger than the raw pixels.
		pngWritePos = 0;
		// The fixed eight-byte PNG file signature.
		writeBytes(new byte[]
		{
			(byte) 137, (byte) 80, (byte) 78, (byte) 71, (byte) 13, (byte) 10, (byte) 26, (byte) 10
		}, 8);
		// Rotated variants swap width and height. frameRotated is set by rotateFrame and cleared
		// by mirrorFrame and readFrame.
		int w = frameRotated ? sourceHeight : sourceWidth;
		int h = frameRotated ? sourceWidth : sourceHeight;
		int pal = framePalette;
		writeIntAt(0, w);
		writeIntAt(4, h);
		// IHDR fields: bit depth 8, then colour type 6 (RGBA, four bytes per pixel) for palette
		// 255 or 3 (indexed, one byte per pixel) otherwise, then compression, filter and interlace
		// methods all 0.
		pngChunkData[8] = 8;
		trueColor = pal == 255;
		pngChunkData[9] = trueColor ? ((byte) 6) : ((byte) 3);
		pngChunkData[10] = 0;
		pngChunkData[11] = 0;
		pngChunkData[12] = 0;
		writeChunk(ihdrType, 13);
		// Palette 255 means direct colour with no PLTE. Otherwise index 0 is the transparent
		// colour: the loop never fills it, and the one-byte tRNS chunk takes its alpha from
		// pngChunkData[0]. That byte still holds the top byte of the IHDR width, which is 0 for
		// any width read as an unsigned short.
		if (pal != 255) 
		{
			// expand RGB565 palette entries to 8 bits per channel
			for (int row = 1; row < palettes[pal].length; row++) 
			{
				final int col = palettes[pal][row];
				final int r = (col >> 11) & ((1 << 5) - 1);
				// The top bits are repeated into the low ones so full intensity stays full. r = 31
				// gives 248 + 7 = 255, and g = 63 gives 252 + 3 = 255.
				pngChunkData[row * 3] = (byte) ((r << 3) + (r >> 2));
				final int g = (col >> 5) & ((1 << 6) - 1);
				pngChunkData[row * 3 + 1] = (byte) ((g << 2) + (g >> 4));
				final int b = col & ((1 << 5) - 1);
				pngChunkData[row * 3 + 2] = (byte) ((b << 3) + (b >> 2));
			}
			writeChunk(chunkPlte, 3 * palettes[pal].length + 3);
			writeChunk(chunkTrns, 1);
		}
		// Where the pixels begin relative to frameSourceOffset. Both callers pass
		// frameSourceOffset itself, so this is 0, and mirrorFrame and rotateFrame start copying at
		// the beginning of frameBackup.
		pixelOffset = pixelPos - frameSourceOffset;
		// The zlib header, sent as its own two-byte IDAT chunk.
		pngChunkData[0] = 0x78;
		pngChunkData[1] = (byte) 0xda;
		writeChunk(dataChunkType, 2);
		int cnt = 0;
		int adlerA, adlerB, start;
		// Adler-32 sums of the uncompressed stream
		adlerA = 1;
		adlerB = 0;
		// Units of the filtered image: each row gets one filter-type byte in front of its w
		// pixels. A 10 by 2 frame has 11 * 2 = 22 units, which fits in one stored block.
		start = (w + 1) * h;
		do 
		{
			// Each block must fit pngChunkData together with its five-byte header: 4087 + 5 = 4092
			// bytes. In direct colour a unit can expand to four bytes, so the cap drops to 1015
			// units, at most 4060 + 5 bytes.
			int cntC = start;
			// determine byte count for this block
			if ((pal == 255) && (cntC > 1015)) 
			{
				cntC = 1015;
			} 
			else if (cntC > 4087) 
			{
				cntC = 4087;
			}
			// start now counts the units left after this block. Reaching 0 marks the final block
			// below.
			start -= cntC;
			// collect data (adding filter mode)
			if (pal == 255) 
			{
				int count = 0;
				for (int n = 0; n < cntC; n++) 
				{
					int last = 0;
					// A unit at the start of a row is the filter byte: it writes 0 (filter None)
					// and reads no pixel.
					if (cnt % (w + 1) != 0) 
					{
						// The source stores each pixel as blue, green, red, alpha; PNG wants red,
						// green, blue, alpha.
						int blue = bitmapData[pixelPos];
						pixelPos++;
						int green = bitmapData[pixelPos];
						pixelPos++;
						int red = bitmapData[pixelPos];
						pixelPos++;
						int alpha = bitmapData[pixelPos];
						pixelPos++;
						// Java bytes are signed, and the Adler sums need 0..255.
						if (alpha < 0) 
						{
							alpha += 256;
						}
						if (red < 0) 
						{
							red += 256;
						}
						if (green < 0) 
						{
							green += 256;
						}
						if (blue < 0) 
						{
							blue += 256;
						}
						pngChunkData[count + 5] = (byte) red;
						adlerA += red;
						adlerB += adlerA;
						// Reducing after every byte keeps both sums below 65521, so they never
						// overflow an int.
						adlerA %= 65521;
						adlerB %= 65521;
						count++;
						pngChunkData[count + 5] = (byte) green;
						adlerA += green;
						adlerB += adlerA;
						adlerA %= 65521;
						adlerB %= 65521;
						count++;
						pngChunkData[count + 5] = (byte) blue;
						adlerA += blue;
						adlerB += adlerA;
						adlerA %= 65521;
						adlerB %= 65521;
						count++;
						last = alpha;
					} 
					cnt++;
					// For a pixel this is its alpha; for a row start it is the filter byte 0. Both
					// go into the checksum.
					pngChunkData[count + 5] = (byte) last;
					if (last < 0) 
					{
						last += 256;
					}
					adlerA += last;
					adlerB += adlerA;
					adlerA %= 65521;
					adlerB %= 65521;
					count++;
				}
				// From here on cntC is the number of output bytes, which the stored-block header
				// has to state.
				cntC = count;
			} 
			else 
			{
				for (int count = 0; count < cntC; count++) 
				{
					int c = 0;
					if (cnt % (w + 1) != 0) 
					{
						c = bitmapData[pixelPos];
						pixelPos++;
					} 
					cnt++;
					pngChunkData[count + 5] = (byte) c;
					if (c < 0) 
					{
						c += 256;
					}
					adlerA += c;
					adlerB += adlerA;
					adlerA %= 65521;
					adlerB %= 65521;
				}
			}
			// BFINAL is set only on the last block. BTYPE 00 (stored) sits in the same byte.
			if (start == 0) 
			{
				pngChunkData[0] = 1;
			} 
			else 
			{
				pngChunkData[0] = 0;
			}
			// LEN little-endian, then NLEN, its ones' complement, as deflate stored blocks
			// require.
			pngChunkData[1] = (byte) (cntC & 0xFF);
			pngChunkData[2] = (byte) ((cntC >>> 8) & 0xFF);
			pngChunkData[3] = (byte) ((0xFFFF - cntC) & 0xFF);
			pngChunkData[4] = (byte) (((0xFFFF - cntC) >>> 8) & 0xFF);
			writeChunk(dataChunkType, cntC + 5);
		} 
		while (start > 0);
		// The zlib trailer is the Adler-32 of the uncompressed bytes, big-endian with the B sum in
		// the high half. It goes out as a last four-byte IDAT.
		writeIntAt(0, (adlerB << 16) + adlerA);
		writeChunk(dataChunkType, 4);
		writeChunk(endChunkType, 0);
		// The finished PNG occupies bitmapData[0 .. pngLength).
		pngLength = pngWritePos;
		// Returns the read position just past the source pixels.
		return pixelPos;
	}

	/**
	 * Reads resource "p" once. Layout: a count byte, then per palette a colour-count byte followed
	 * by that many minus one RGB565 shorts. Entry 0 is not stored and stays 0. Counts are unsigned
	 * bytes, so each is at most 255.
	 */
	private static void loadPalettes() 
	{
		if (paletteLoaded) 
		{
			return;
		}
		try 
		{
			openResourceStream("p", 0L);
			int paletteCount;
			if ((paletteCount = (resourceStream.readByte())) < 0) 
			{
				paletteCount += 256;
			}
			palettes = new short[paletteCount][];
			for (int cnt = 0; cnt < paletteCount; cnt++) 
			{
				int colorCount;
				if ((colorCount = (resourceStream.readByte())) < 0) 
				{
					colorCount += 256;
				}
				palettes[cnt] = new short[colorCount];
				for (int p = 1; p < colorCount; p++) 
				{
					palettes[cnt][p] = resourceStream.readShort();
				}
			}
			// Set only after a full read. After a failure the next call tries again, with palettes
			// possibly half built.
			paletteLoaded = true;
		} 
		catch (Exception ex) 
		{
		}
	}

	public static boolean paletteLoaded = false;

	/**
	 * Keeps an untouched copy of the current frame's pixels. encodePng overwrites the front of
	 * bitmapData, and each transformed variant is rebuilt from this copy.
	 */
	public static byte[] frameBackup = new byte[68958];

	/**
	 * Shared work buffer: raw pixels are read into its tail and the PNG is built at its head.
	 */
	public static byte[] bitmapData = new byte[68958];

	public static int pngLength;

	public static int pixelOffset;

	public static int frameSourceOffset;

	private static Image createImage(byte[] data, int offset, int length) 
	{
		return Image.createImage(data, offset, length);
	}

	/**
	 * Copies length bytes of pixels from bitmapData[offset] to the start of frameBackup. offset is
	 * remembered because the variants are written back there.
	 */
	private static void loadSource(int offset, int length) 
	{
		frameSourceOffset = offset;
		for (int pos = 0; pos < length; pos++) 
		{
			frameBackup[pos] = bitmapData[pos + offset];
		}
	}

	/**
	 * Writes the backed-up pixels into bitmapData at frameSourceOffset, flipped horizontally (h),
	 * vertically (v) or both. i is the destination, inc its step per pixel and s the jump after
	 * each row. With h only, a row is written right to left and ends one pixel before its own
	 * start, so s = 2 * width reaches the last pixel of the next row. For width 3, the first row
	 * goes to 2, 1, 0 and the second to 5, 4, 3.
	 */
	private static void mirrorFrame(boolean h, boolean v) 
	{
		// The size stays width by height.
		frameRotated = false;
		int inc = 1;
		int s = 0;
		int i = frameSourceOffset + pixelOffset;
		int len = pixelOffset;
		if (h) 
		{
			inc = -1;
			i += trueColor ? (sourceWidth - 1) * 4 : sourceWidth - 1;
			if (!v) 
			{
				s = sourceWidth * 2;
			}
		}
		if (v) 
		{
			i += trueColor ? sourceWidth * (sourceHeight - 1) * 4 : sourceWidth * (sourceHeight - 1);
			if (!h) 
			{
				s = -sourceWidth * 2;
			}
		}
		for (int y = 0; y < sourceHeight; y++) 
		{
			for (int x = 0; x < sourceWidth; x++) 
			{
				bitmapData[i] = frameBackup[len];
				if (trueColor) 
				{
					bitmapData[i + 1] = frameBackup[len + 1];
					bitmapData[i + 2] = frameBackup[len + 2];
					bitmapData[i + 3] = frameBackup[len + 3];
					i += inc * 4;
					len += 4;
				} 
				else 
				{
					i += inc;
					len += 1;
				}
			}
			// Offsets count pixels; direct colour uses four bytes per pixel.
			i += trueColor ? s * 4 : s;
		}
	}

	/**
	 * Writes the backed-up pixels into bitmapData as a rotation or transpose, giving an image
	 * sourceHeight wide and sourceWidth tall. One source pixel along a row moves one destination
	 * row, hence inc = sourceHeight. s brings i back to the first row, one column over. With
	 * neither flag set this is a transpose: for a 3 by 2 source, row 0 goes to 0, 2, 4 and row 1
	 * to 1, 3, 5.
	 */
	private static void rotateFrame(boolean h, boolean v) 
	{
		// Makes encodePng swap width and height.
		frameRotated = true;
		int inc = sourceHeight;
		int s = -sourceWidth * sourceHeight + 1;
		int i = frameSourceOffset + pixelOffset;
		int len = pixelOffset;
		if (h && v) 
		{
			inc = -sourceHeight;
			s = sourceWidth * sourceHeight - 1;
			i += trueColor ? (sourceWidth * sourceHeight - 1) * 4 : sourceWidth * sourceHeight - 1;
		} 
		else if (h) 
		{
			s = -sourceHeight * sourceWidth - 1;
			i += trueColor ? (sourceHeight - 1) * 4 : sourceHeight - 1;
		} 
		else if (v) 
		{
			s = sourceHeight * sourceWidth + 1;
			inc = -sourceHeight;
			i += trueColor ? sourceHeight * (sourceWidth - 1) * 4 : sourceHeight * (sourceWidth - 1);
		}
		for (int y = 0; y < sourceHeight; y++) 
		{
			for (int x = 0; x < sourceWidth; x++) 
			{
				bitmapData[i] = frameBackup[len];
				if (trueColor) 
				{
					bitmapData[i + 1] = frameBackup[len + 1];
					bitmapData[i + 2] = frameBackup[len + 2];
					bitmapData[i + 3] = frameBackup[len + 3];
					i += inc * 4;
					len += 4;
				} 
				else 
				{
					i += inc;
					len += 1;
				}
			}
			i += trueColor ? s * 4 : s;
		}
	}

	/**
	 * Builds one variant of the current frame from frameBackup and encodes it as a PNG at the
	 * front of bitmapData. The codes are the ones stored after each frame in the resource. Codes
	 * 1, 3, 6 and 7 rotate, and drawFrame relies on that when it swaps the size for anchoring.
	 */
	private static void transformFrame(int trans) throws Exception 
	{
		for (int pos = 0; pos < pixelOffset; pos++) 
		{
			bitmapData[pos + frameSourceOffset] = frameBackup[pos];
		}
		switch (trans) 
		{
			case 1:
				rotateFrame(true, false);
				break;
			case 2:
				mirrorFrame(true, true);
				break;
			case 3:
				rotateFrame(false, true);
				break;
			case 4:
				mirrorFrame(true, false);
				break;
			case 5:
				mirrorFrame(false, true);
				break;
			case 6:
				rotateFrame(false, false);
				break;
			case 7:
				rotateFrame(true, true);
				break;
		}
		encodePng(frameSourceOffset);
	}

	/**
	 * Finds the image slot for a logical frame. dataTable[567 + frame] is the slot of the plain
	 * image, and its variants follow in the order they were read. frameTransforms[k] holds the
	 * code of the image in slot k + 1, and 15 ends the list, so a code that is not listed resolves
	 * to the last variant.
	 */
	private static int findFrameIndex(int frame, int transform) 
	{
		int index = dataTable[567 + frame];
		if (transform == 0) 
		{
			return index;
		}
		int tmpTrans;
		do 
		{
			if ((tmpTrans = frameTransforms[index]) == 0xF) 
			{
				return index;
			}
			index++;
		} 
		while (tmpTrans != transform);
		return index;
	}

	private static int getFrameHeight(int frame) 
	{
		return frames[findFrameIndex(frame, 0)].getHeight();
	}

	private static int getFrameWidth(int frame) 
	{
		return frames[findFrameIndex(frame, 0)].getWidth();
	}

	/**
	 * Loads frame group num from resource "g" + num. dataTable[561 + num] and dataTable[561 + num
	 * + 1] bound its slot range, and a filled first slot means the group is already loaded. Errors
	 * are swallowed, leaving the rest of the group null.
	 */
	private static void loadFrames(int num) 
	{
		int currentFrame = dataTable[561 + num];
		loadPalettes();
		if (frames[currentFrame] != null) 
		{
			return;
		}
		try 
		{
			openResourceStream("g" + num, 0L);
			for (; currentFrame < dataTable[561 + (num + 1)]; currentFrame = readFrame(currentFrame)) 
			{
				// Keeps the loading screen animated during long loads.
				onFrame(2, currentFrame);
			}
			closeResourceStream();
		} 
		catch (Exception ex) 
		{
		}
	}

	/**
	 * Drops the group's images so they can be collected; loadFrames reloads them on demand.
	 */
	private static void unloadFrames(int num) 
	{
		final int stop = dataTable[561 + (num + 1)];
		for (int currentFrame = dataTable[561 + num]; currentFrame < stop; currentFrame++) 
		{
			frames[currentFrame] = null;
		}
	}

	public static int[] frameTransforms = new int[432];

	public static int sourceWidth, sourceHeight;

	/**
	 * Reads one frame in this order: width and height as unsigned shorts, a palette byte (255 for
	 * direct colour with four bytes per pixel), the pixel bytes, then a byte whose low nibble
	 * counts the transformed variants, then one code per variant. The plain image goes to slot
	 * index and the variants to the slots after it. Returns the next free slot; after an exception
	 * that is still index + 1, so a bad frame costs one slot.
	 */
	private static int readFrame(int index) 
	{
		try 
		{
			sourceWidth = resourceStream.readUnsignedShort();
			sourceHeight = resourceStream.readUnsignedShort();
			framePalette = (resourceStream.readUnsignedByte());
			int size = (framePalette == 255 ? sourceWidth * 4 : sourceWidth) * sourceHeight;
			// The pixels go to the tail of bitmapData, one byte short of the end, and the PNG
			// written from index 0 grows towards them. The encoded output must stay behind the
			// read position.
			int start = 68958 - size - 1;
			readFully(start, size, bitmapData);
			frameRotated = false;
			loadSource(start, size);
			encodePng(start);
			frames[index] = createImage(bitmapData, 0, pngLength);
			int numTransforms;
			if ((numTransforms = (resourceStream.readByte()) & 0xF) > 0) 
			{
				int transformFrames[] = new int[numTransforms];
				for (int n = 0; n < numTransforms; n++) 
				{
					transformFrames[n] = (resourceStream.readByte());
				}
				for (int n = 0; n < numTransforms; n++) 
				{
					transformFrame(transformFrames[n]);
					frames[index + 1] = createImage(bitmapData, 0, pngLength);
					// frameTransforms is indexed one slot behind the image it describes, which
					// findFrameIndex expects.
					frameTransforms[index] = transformFrames[n];
					index++;
				}
				// 15 marks the end of this frame's transformed variants
				frameTransforms[index] = 15;
			}
		} 
		catch (Exception ex) 
		{
		}
		return index + 1;
	}

	/**
	 * Draws a logical frame with the given MIDP anchor and transform. The anchor is resolved here
	 * from the plain image's size, swapped for rotated codes, and drawImage gets anchor 0, which
	 * MIDP takes as top-left.
	 */
	private static void drawFrame(int frame, int x, int y, int anchor, int trans) 
	{
		int w = getFrameWidth(frame);
		int h = getFrameHeight(frame);
		// rotated variants swap width and height
		if (trans == 1 || trans == 3 || trans == 6 || trans == 7) 
		{
			int t = w;
			w = h;
			h = t;
		}
		int lx = x - anchorOffsetX(anchor, w);
		int ly = y - anchorOffsetY(anchor, h);
		frame = findFrameIndex(frame, trans);
		graphics.drawImage(frames[frame], (lx), ly, 0);
	}

	/**
	 * Per sound group: 0 not loaded, 1 requested, 2 loaded.
	 */
	public static byte[] soundGroupState;

	/**
	 * Maps the resource's sound type code to a MIME type for Manager.createPlayer; unknown codes
	 * give null.
	 */
	private static String mimeType(int type) 
	{
		switch (type) 
		{
			case 0x01:
				return "audio/midi";
			case 0x03:
				return "audio/x-wav";
			case 0x09:
				return "audio/mpeg";
			case 0x04:
				return "audio/amr";
			case 0x0F:
				return "audio/aac";
			case 0x10:
				return "audio/mp4";
		}
		return null;
	}

	public static Player musicPlayer;

	/**
	 * Player volume 0..100, derived from the 0..64 option in saveData[2].
	 */
	public static int volume = 100;

	public static int[] crcTable;
	public static int imageWidth;
	public static int imageHeight;
	public static final byte[] IHDR_CHUNK = "IHDR".getBytes();
	public static final byte[] IEND_CHUNK = "IEND".getBytes();
	public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
	public static short[][] shortTables;
	public static boolean imagesLoaded = false;
	public static byte[] chunkBuffer = new byte[4096];
	public static byte[] imageBuffer = new byte[68958];
	public static boolean imageDecoded;
	public static int bufferOffset;
	public static int bufferLength;
	public static byte[] decodeBuffer = new byte[68958];
	public static Image[] images = new Image[432];

	public static int soundEndTime = 0;
	public static int soundPriority = 0;
	public static boolean soundsInitialized = false;

	public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 
			defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
			largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 
			fontTiny = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int lastKey = -1;
	public static int lastFontFrame = -1;
	public static Graphics backGraphics = null;
	public static int clipRectX;
	public static int clipRectY;
	public static int clipRectWidth;
	public static int clipRectHeight;

	public static int frameDelta;
	public static int currentTime;
	public static int accumulatedTime;
	public static boolean blinkPhase;
	public static int lastBlinkTime;
	public static boolean timerPaused;
	public static int previousTime;
	public static int sampleCount;
	public static int averageDelta;
	public static int startMillis;
	public static int[] frameTimes = new int[4];

	public static byte[] dataBytes;
	public static int[] dataInts;
	public static String[] strings = new String[216];

	public static boolean baseFramesLoaded;
	public static byte defaultOption;
	public static boolean showLoadingText;
	public static int loadingDots;
	public static boolean inGame;
	public static boolean loadingScreenActive;
	public static boolean resumed;
	public static boolean redrawNeeded;
	public static boolean autoPlayEnabled;
	public static boolean autoPlayActive;
	public static int screenMode;
	public static int inputState;
	public static int screenParam;
	public static int pendingAction;
	public static int actionParam;

	/**
	 * Converts the option level 0..64 to a player volume 0..100 and applies it to every loaded
	 * Player and to the music player. Example: 48 gives 100 * 48 >> 6 = 75, which the * 256 >> 8
	 * step leaves at 75; 64 gives 100.
	 */
	private static void setVolume(int level) {
		if (!soundsInitialized)
			initSounds();
		if ((volume = ((100 * level) >> 6) * 256 >> 8) > 100)
			volume = 100;
		else if (volume < 0)
			volume = 0;

		// Only wav clips (type 3) are kept as Player objects; the other types stay raw byte arrays
		// until played.
		for (int i = 0; i < 26; i++)
			if (soundObjects[i] instanceof Player)
				try {
					((VolumeControl) ((Player) soundObjects[i])
							.getControl("VolumeControl")).setLevel(volume);
				} catch (Exception e) {
				}

		if (musicPlayer != null)
			try {
				((VolumeControl) musicPlayer.getControl("VolumeControl"))
						.setLevel(volume);
			} catch (Exception e) {
			}
	}

	/**
	 * Sound state is set up on first use from any entry point. soundObjects has 26 slots, indexed
	 * by the slot number in dataTable[989 + sound].
	 */
	private static void initSounds() {
		soundGroupState = new byte[3];
		soundObjects = new Object[26];
		for (int i = 0; i < 3; i++)
			soundGroupState[i] = 0;
		soundsInitialized = true;
	}

	/**
	 * Loads every group in state 1 from resource "s". For group i, dataTable[986 + i] is its first
	 * sound and dataTable[983 + i] its count. Per sound, dataBytes[1544 + j] is the type,
	 * dataInts[56 + j] the byte size and dataTable[989 + j] the slot. The stream is positioned
	 * only once, at dataInts[4 + first], so a group's sounds must be stored back to back.
	 */
	private static void loadSounds() {
		if (!soundsInitialized)
			initSounds();
		for (int i = 0; i < 3; i++) {
			if (soundGroupState[i] != 1)
				continue;
			short first = dataTable[986 + i], count = dataTable[983 + i];
			openResourceStream("s", dataInts[4 + first]);
			// Frees memory before the clip buffers are allocated.
			System.gc();
			for (int j = first; j < first + count; j++) {
				onFrame(3, j);
				byte type = dataBytes[1544 + j];
				int size = dataInts[56 + j];
				short slot = dataTable[989 + j];
				try {
					byte[] cdata = new byte[size];
					readFully(0, size, cdata);
					try {
						// Type 0 is a silent placeholder and type 3 becomes a prefetched Player
						// kept ready. Every other type stays as bytes for the single music player.
						if (type == 0)
							soundObjects[slot] = null;
						else if (type == 3) {
							soundObjects[slot] = Manager
									.createPlayer(
											new ByteArrayInputStream(cdata),
											mimeType(type));
							((Player) soundObjects[slot]).prefetch();
							try {
								((VolumeControl) ((Player) soundObjects[slot])
										.getControl("VolumeControl"))
										.setLevel(volume);
							} catch (Exception rex) {
							}
						} else
							soundObjects[slot] = cdata;
					} catch (Exception ex) {
					}
				} catch (Exception ex) {
				}
			}
			// Marked loaded even if some clips failed; those slots stay null or hold raw bytes.
			soundGroupState[i] = 2;
		}
	}

	/**
	 * Marks a group as wanted. With sound off (saveData[0] == 0) nothing is read now; loadSounds
	 * picks the group up when sound is turned on.
	 */
	private static void loadSoundGroup(int group) {
		if (!soundsInitialized)
			initSounds();
		if (soundGroupState[group] > 0)
			return;
		soundGroupState[group] = 1;
		if (saveData[0] != 0)
			loadSounds();
	}

	/**
	 * Stops the group, closes its Players and clears its slots, so the next loadSoundGroup reads
	 * it again.
	 */
	private static void releaseSoundGroup(int group) {
		if (!soundsInitialized)
			return;
		stopSoundGroup(group);
		if (soundGroupState[group] == 2) {
			short first = dataTable[986 + group], count = dataTable[983 + group];
			for (int j = first; j < first + count; j++) {
				byte type;
				if ((type = dataBytes[1544 + j]) != 1 && type != 4 && type != 3
						&& type != 9 && type != 16 && type != 15)
					continue;
				short slot = dataTable[989 + j];
				try {
					if (soundObjects[slot] instanceof Player)
						((Player) soundObjects[slot]).close();
					soundObjects[slot] = null;
				} catch (Exception ex) {
				}
			}
		}
		soundGroupState[group] = 0;
	}

	/**
	 * Plays a sound with a priority; loops 0 means endless, 1 plays once. Non-wav sounds share one
	 * channel: while one is still running (currentTime < soundEndTime), a request with lower
	 * priority is dropped. Wav clips bypass this check and do not claim the channel.
	 */
	private static void playSound(int sound, int priority, int loops) {
		byte type = dataBytes[1544 + sound];

		if (saveData[0] == 0 || type == 0)
			return;

		if ((type != 3 && priority < soundPriority && currentTime < soundEndTime))
			return;

		if (type != 3) {
			// End time of the new sound is loops times the per-loop length dataInts[30 + sound].
			// Example: 2 loops of 1500 end 3000 after now. Endless sounds hold the channel until
			// stopSound.
			soundEndTime = loops == 0 ? Integer.MAX_VALUE : currentTime + (loops
					* dataInts[30 + sound]);
			soundPriority = priority;
		}

		int id = dataTable[989 + sound];
		if (type != 1 && type != 4 && type != 3 && type != 9 && type != 16
				&& type != 15)
			return;
		try {
			if (soundObjects[id] instanceof Player) {
				if (loops != 1)
					try {
						((Player) soundObjects[id]).setLoopCount(loops == 0 ? -1
								: loops);
					} catch (Exception ex) {
					}
				((Player) soundObjects[id]).setMediaTime(0);
				((Player) soundObjects[id]).start();
			} else {
				// Only one music player exists; starting another sound of this kind closes the
				// previous one.
				if (musicPlayer != null)
					musicPlayer.close();
				musicPlayer = Manager.createPlayer(new ByteArrayInputStream(
						(byte[]) soundObjects[id]), mimeType(type));
				// Player.getControl throws IllegalStateException on an unrealized Player, so the
				// player is realized first.
				musicPlayer.realize();
				try {
					((VolumeControl) musicPlayer.getControl("VolumeControl"))
							.setLevel(volume);
				} catch (Exception rex) {
				}
				musicPlayer.prefetch();
				if (loops != 1) {
					musicPlayer.setLoopCount(loops == 0 ? -1 : loops);
				}
				musicPlayer.setMediaTime(0);
				musicPlayer.start();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Stopping any non-wav sound frees the channel for any priority, and closes the music player
	 * whatever it is playing.
	 */
	private static void stopSound(int sound) {
		short id = dataTable[989 + sound];
		byte type = dataBytes[1544 + sound];

		if (!soundsInitialized)
			return;

		if (type != 1 && type != 4 && type != 3 && type != 9 && type != 16
				&& type != 15)
			return;

		// Lowest start value, so the next playSound always passes the priority check.
		if (type != 3)
			soundEndTime = -2147483647;

		try {
			if (soundObjects[id] instanceof Player)
				((Player) soundObjects[id]).stop();
			else if (musicPlayer != null)
				musicPlayer.close();
		} catch (Exception ex) {
		}
	}

	private static void stopSoundGroup(int group) {
		if (soundGroupState[group] == 2) {
			short first = dataTable[986 + group], count = dataTable[983 + group];
			for (int j = first; j < first + count; j++)
				stopSound(j);
		}
	}

	private static void stopAllSounds() {
		if (soundsInitialized)
			for (int i = 0; i < 3; i++)
				stopSoundGroup(i);
	}

	/**
	 * Offset to subtract from x for a MIDP anchor: half the width for HCENTER, all of it for
	 * RIGHT, none for LEFT.
	 */
	private static int anchorOffsetX(int anchor, int dim) {
		if ((anchor & Graphics.HCENTER) != 0)
			return dim >> 1;
		if ((anchor & Graphics.RIGHT) != 0)
			return dim;
		return 0;
	}

	private static int anchorOffsetY(int anchor, int dim) {
		if ((anchor & Graphics.VCENTER) != 0)
			return dim >> 1;
		if ((anchor & Graphics.BOTTOM) != 0)
			return dim;
		return 0;
	}

	/**
	 * Bit 7 of fontIndex is ignored by every font call. Indexes 0..2 and 16 are system fonts drawn
	 * by drawString with the anchor. Indexes 3 and up are bitmap fonts, whose anchor is resolved
	 * here from the measured size.
	 */
	private static void drawText(int fontIndex, String text, int x, int y, int anchor) {
		// fonts 3 and up are bitmap fonts positioned here by hand
		if ((fontIndex & 127) >= 3) {
			x -= anchorOffsetX(anchor, textWidth(fontIndex, text));
			y -= anchorOffsetY(anchor, fontHeight(fontIndex));
		}
		setGraphicsFont(graphics, fontIndex & 127);
		if ((fontIndex & 127) >= 3)
			drawGlyphs(fontIndex & 127, text, x, y);
		else
			graphics.drawString(text, x, y, anchor);
	}

	private static int textWidth(int fontIndex, String text) {
		if ((fontIndex & 127) >= 3)
			return measureText(fontIndex & 127, text);
		return selectFont(fontIndex).stringWidth(text);
	}

	private static Font selectFont(int fontIndex) {
		switch (fontIndex &= 127) {
		case 0:
			return smallFont;
		case 1:
			return defaultFont;
		case 2:
			return largeFont;
		case 16:
			return fontTiny;
		}
		// the bitmap fonts draw with the default font set, which MicroEmulator will not take as null
		return Font.getDefaultFont();
	}

	/**
	 * Skips setFont when the same Graphics already got this font in the same frame. paint resets
	 * lastKey to -1, so a new Graphics always gets its font set; lastKey serves here as the font
	 * cache key.
	 */
	private static void setGraphicsFont(Graphics g, int fontIndex) {
		fontIndex &= 127;
		if (backGraphics == g && lastFontFrame == frameCount && lastKey == fontIndex)
			return;
		backGraphics = g;
		lastFontFrame = frameCount;
		lastKey = fontIndex;
		g.setFont(selectFont(fontIndex));
	}

	private static int fontHeight(int fontIndex) {
		if ((fontIndex &= 127) >= 3)
			return dataBytes[1542 + (fontIndex - 3)];
		switch (fontIndex) {
		case 0:
			return smallFont.getHeight();
		case 1:
			return defaultFont.getHeight();
		case 2:
			return largeFont.getHeight();
		case 16:
			return fontTiny.getHeight();
		}
		// Unknown indexes give -1.
		return -1;
	}

	private static void setClipRect(int x, int y, int width, int height) {
		clipRectX = x;
		clipRectY = y;
		clipRectWidth = width;
		clipRectHeight = height;
		applyClip();
	}

	private static void applyClip() {
		graphics.setClip(clipRectX, clipRectY, clipRectWidth, clipRectHeight);
	}

	/**
	 * All times are milliseconds since startMillis, kept as int. Only differences are used, so the
	 * int cast of currentTimeMillis just has to be applied the same way everywhere.
	 */
	private static void initTimer() {
		startMillis = (int) System.currentTimeMillis();
		currentTime = 0;
		rawTime = 0;
		previousTime = 0;
		resetTimer();
	}

	private static void resetTimer() {
		frameCount = 0;
		sampleCount = 0;
		frameDelta = 0;
		accumulatedTime = 0;
		timerPaused = false;
		currentTime = (int) System.currentTimeMillis() - startMillis;
		for (int i = 0; i < 4; i++)
			frameTimes[i] = 0;
		blinkPhase = true;
		lastBlinkTime = 0;
	}

	/**
	 * Advances the smoothed clock once per frame. currentTime moves by the average of the last up
	 * to three frame intervals, then a quarter of the way towards the real time. Example: samples
	 * 0, 40, 80, 120 average 40; from currentTime 100 with rawTime 120 that gives 140, then 140 +
	 * ((120 - 140) >> 2) = 135, so frameDelta is 35.
	 */
	private static void updateTimer() {
		frameCount++;
		previousTime = currentTime;
		rawTime = (int) System.currentTimeMillis() - startMillis;
		int elapsed = rawTime - previousTime;
		for (int i = 0; i < 3; i++)
			frameTimes[i] = frameTimes[i + 1];
		frameTimes[3] = rawTime;
		if (sampleCount < 4)
			sampleCount++;
		// average frame time over the last few frames
		if (sampleCount > 1)
			averageDelta = (rawTime - frameTimes[4 - sampleCount])
					/ (sampleCount - 1);
		else
			averageDelta = 0;
		frameDelta = currentTime;
		currentTime += averageDelta;
		// The shift binds after the subtraction: (rawTime - currentTime) >> 2.
		currentTime += rawTime - currentTime >> 2;
		frameDelta = currentTime - frameDelta;
		// A jump of more than a second either way (device paused, clock changed) counts as a 10 ms
		// frame, so animations and game clocks do not leap.
		if (elapsed < -1000 || elapsed > 1000)
			frameDelta = 10;
		if (frameDelta < 0)
			frameDelta = 0;
		// Game time, used by the board animations and the players' clocks; it only runs in game.
		if (inGame)
			if (!timerPaused)
				accumulatedTime += frameDelta;
		// blinkPhase flips every 300 ms. Menus set it back to true on key presses so the highlight
		// shows at once.
		if (currentTime - lastBlinkTime > 300) {
			blinkPhase = !blinkPhase;
			lastBlinkTime = currentTime;
		}
	}

	/**
	 * The 62-byte options record "ropt": [0] sound on, [1] vibration on, [2] volume 0..64, [4]
	 * dictionary option, [5] one bit per saved game slot, and from 6 the big-endian record pairs
	 * read by readOptionInt.
	 */
	public static byte[] saveData;
	private static void loadOptions() {
		saveData = readRecordStore("ropt");
		// A missing record, or one of another length, is replaced by defaults: sound and vibration
		// on, volume 0.
		if (saveData == null || saveData.length != 62) {
			saveData = new byte[62];
			for (int i = 0; i < 62; i++)
				saveData[i] = 0;
			saveData[0] = 1;
			saveData[1] = 1;
			saveData[2] = 0;
		}
		// Sound always starts off, and the stored volume is parked in defaultOption; the startup
		// question (item 7) puts it back and turns sound on. Until then saveData[0] and
		// saveData[2] are 0, and saveOptions would store them that way.
		saveData[0] = 0;
		defaultOption = saveData[2];
		saveData[2] = 0;
	}
	private static void saveOptions() {
		writeRecordStore("ropt", saveData);
	}
	/**
	 * Four bytes big-endian at offset; records keep two 16-bit values per int.
	 */
	private static void writeOptionInt(int offset, int value) {
		saveData[offset] = (byte) (value >> 24);
		saveData[offset + 1] = (byte) ((value >> 16) & 0xff);
		saveData[offset + 2] = (byte) ((value >> 8) & 0xff);
		saveData[offset + 3] = (byte) (value & 0xff);
	}
	private static int readOptionInt(int offset) {
		return ((saveData[offset] & 0xff) << 24)
				| ((saveData[offset + 1] & 0xff) << 16)
				| ((saveData[offset + 2] & 0xff) << 8)
				| (saveData[offset + 3] & 0xff);
	}

	/**
	 * Reads resource "i": 1570 bytes into dataBytes, 1744 shorts into dataTable and 82 ints into
	 * dataInts. The sizes are fixed and must match the file; every table index in this class is an
	 * offset into these arrays.
	 */
	private static void loadGameData() {
		try {
			openResourceStream("i", 0L);
			dataBytes = new byte[1570];
			readFully(0, 1570, dataBytes);
			dataTable = new short[1744];
			for (int i = 0; i < 1744; i++)
				dataTable[i] = resourceStream.readShort();
			dataInts = new int[82];
			for (int i = 0; i < 82; i++)
				dataInts[i] = resourceStream.readInt();
			closeResourceStream();
		} catch (IOException ex) {
		}
	}

	private static void drawScreen() {
		int i;
		// While loading, paints either a one-off loading box (right after showLoadingScreen) or
		// the animated loading bar.
		if (loadingScreenActive) {
			if (showLoadingText) {
				String loadingText = strings[19];
				// One to three dots, cycling on each paint.
				for (i = 0; i < 1 + (loadingDots % 3); i++)
					loadingText = loadingText + '.';
				loadingDots++;
				// Width is measured with three dots so the box keeps its size as the dots change.
				// The box is centred on (120, 160), the middle of the 240 by 320 screen, with a
				// dark shadow one pixel left and two down.
				int lw = textWidth(0, strings[19]+"..."),
						blockWidth = lw + (lw >> 2), 
						lh = smallFont.getHeight();
				int y = 160 - (lh >> 1) - lh;
				graphics.setColor(0);
				graphics.fillRect(120 - (blockWidth >> 1) - 1, y + 2,
						blockWidth, lh << 1);
				graphics.setColor(0x3333);
				graphics
						.fillRect(120 - (blockWidth >> 1), y, blockWidth, lh << 1);
				graphics.setColor(16777215);
				graphics.drawRect(120 - (blockWidth >> 1), y, blockWidth,
						lh << 1);
				drawText(0, loadingText, 120 - (textWidth(0, strings[19]+"...") >> 1), 160, Graphics.BOTTOM | Graphics.LEFT);
				showLoadingText = false;
			} else
				drawLoadingBar();
			return;
		}
		if (!inGame)
			paintScreen();
		else
			paintGameScreen();
	}

	/**
	 * Called from inside long loads. Before the base frames exist it does nothing, because the
	 * loading bar draws frame 2; afterwards it keeps the clock and the loading animation running.
	 */
	private static void onFrame(int stage, int progress) {
		if (!baseFramesLoaded) {
			return;
		}
		updateTimer();
		advanceAnimation();
		redrawNeeded = true;
	}

	private static void showLoadingScreen() {
		showLoadingText = true;
		waitForPaint();
	}

	/**
	 * When the canvas is hidden, sound stops and a running game drops to the pause menu. During
	 * the splash a synthetic key press is sent: dataTable[17] is the first key of the list
	 * 0x30011, and 50 is subtracted because keyPressed adds it back.
	 */
	public final void hideNotify() {
		if (autoPlayEnabled && !autoPlayActive)
			instance.keyPressed(dataTable[17] - 50);
		redrawNeeded = true;
		stopAllSounds();
		if (inGame)
			showPauseMenu();
		hidden = true;
	}

	public final void showNotify() {
		// Keys held when the canvas was hidden are forgotten, so nothing stays stuck down.
		resetKeys();
		redrawNeeded = true;
		resumed = true;
		if (autoPlayEnabled && !autoPlayActive)
			instance.keyPressed(dataTable[17] - 50);
		hidden = false;
	}

	/**
	 * Reads record 1 of the named store, or returns null if the store or record is missing. The
	 * store is closed either way.
	 */
	private static byte[] readRecordStore(String name) {
		byte[] buffer = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			buffer = rs.getRecord(1);
		} catch (Exception ex) {
		}
		try {
			if (rs != null)
				rs.closeRecordStore();
			rs = null;
		} catch (Exception ex) {
		}
		return buffer;
	}

	/**
	 * Each store holds a single record: added the first time, overwritten after that. Returns
	 * false if anything failed; the store is closed either way.
	 */
	private static boolean writeRecordStore(String name, byte[] data) {
		RecordStore rs = null;
		boolean success = true;

		try {
			rs = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream buff = new ByteArrayOutputStream();
			buff.write(data, 0, data.length);
			byte[] buffer = buff.toByteArray();
			if (rs.getNumRecords() == 0)
				rs.addRecord(buffer, 0, buffer.length);
			else
				rs.setRecord(1, buffer, 0, buffer.length);
		} catch (Exception e) {
			success = false;
		}

		try {
			if (rs != null)
				rs.closeRecordStore();
			rs = null;
		} catch (Exception ex) {
		}

		return success;
	}

	/**
	 * Deleting a store that does not exist is not treated as an error.
	 */
	private static void deleteRecordStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception ex) {
		}
	}

	private static void closeResourceStream() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception ex) {
			}
			resourceStream = null;
		}
	}

	/**
	 * Opens resource "/" + file and skips to offset. skip may skip fewer bytes than asked, hence
	 * the loop. On failure resourceStream stays null, and the next read throws, which the callers
	 * swallow.
	 */
	private static void openResourceStream(String file, long offset) {
		try {
			// Keeps the loading screen alive.
			onFrame(4, (int) offset);
			closeResourceStream();
			DataInputStream stream = new DataInputStream(instance.getClass()
					.getResourceAsStream("/" + file));
			long skipOffset = offset;
			while (skipOffset > 0L)
				skipOffset -= stream.skip(skipOffset);
			resourceStream = stream;
		} catch (Exception ex) {
		}
	}

	/**
	 * read may return fewer bytes than requested, so this repeats until length bytes are in data
	 * from offset.
	 */
	private static void readFully(int offset, int length, byte[] data)
			throws IOException {
		while (length > 0) {
			int read = resourceStream.read(data, offset, length);
			length -= read;
			offset += read;
		}
	}

	/**
	 * Reads length bytes at offset from resource "b" + index. The given buffer is reused only if
	 * it is large enough; otherwise a new one is returned, so callers must use the return value.
	 */
	private static byte[] loadBytes(int index, int offset, int length,
			byte[] buffer) {
		if (buffer == null || buffer.length < length)
			buffer = new byte[length];
		try {
			openResourceStream("b" + index, offset);
			readFully(0, length, buffer);
			closeResourceStream();
		} catch (IOException ex) {
		}
		return buffer;
	}

	/**
	 * Decodes length bytes as big-endian ints; length is in bytes and should be a multiple of 4.
	 */
	private static int[] loadIntArray(int index, int offset, int length,
			int[] buffer) {
		if (buffer == null || buffer.length < (length >> 2))
			buffer = new int[(length >> 2)];
		byte[] raw = loadBytes(index, offset, length, null);
		for (int i = 0; i < length; i += 4)
			buffer[(i >> 2)] = ((0xff & raw[i]) << 24) + ((0xff & raw[i + 1]) << 16)
					+ ((0xff & raw[i + 2]) << 8) + (0xff & raw[i + 3]);
		return buffer;
	}

	/**
	 * Same for big-endian shorts; length is in bytes and should be a multiple of 2.
	 */
	private static short[] loadShortArray(int index, int offset, int length,
			short[] buffer) {
		if (buffer == null || buffer.length < (length >> 1))
			buffer = new short[(length >> 1)];

		byte[] raw = loadBytes(index, offset, length, null);
		for (int i = 0; i < length; i += 2)
			buffer[(i >> 1)] = (short) (((0xff & raw[i]) << 8) + (0xff & raw[i + 1]));

		return buffer;
	}

	/**
	 * Only when the vibration option is on. A running vibration is stopped first, so calls do not
	 * queue.
	 */
	private static void vibrate(int ms) {
		if (saveData[1] != 0)
			try {
				DeviceControl.stopVibra();
				DeviceControl.startVibra(50, ms);
			} catch (Exception ex) {
			}
	}

	/**
	 * String group g spans strings[dataTable[556 + g]] up to, but not including,
	 * strings[dataTable[556 + g + 1]].
	 */
	private static void clearStringRange(int group) {
		for (int i = dataTable[556 + group]; i < dataTable[556 + (group + 1)]; i++)
			strings[i] = null;
	}

	/**
	 * A non-null first string means the group is loaded. The group's UTF strings start at
	 * dataInts[group] in resource "l".
	 */
	private static void loadStringRange(int group) {
		if (strings[dataTable[556 + group]] != null) {
			return;
		}
		try {
			openResourceStream("l", dataInts[group]);
			for (int i = dataTable[556 + group]; i < dataTable[556 + (group + 1)]; i++)
				strings[i] = resourceStream.readUTF();
			closeResourceStream();
		} catch (Exception ex) {
		}
	}

	/**
	 * Replaces only the first "%num" in text; text is returned unchanged if the placeholder is
	 * missing.
	 */
	private static String replacePlaceholder(String text, String value, int num) {
		String placeholder = '%' + Integer.toString(num);
		int placeholderPos;
		if ((placeholderPos = text.indexOf(placeholder)) == -1)
			return text;
		return text.substring(0, placeholderPos) + value + text.substring(placeholderPos + placeholder.length(), text.length());
	}

	/**
	 * Indexed by key code + 50, so codes -50..60 fit the 111 entries.
	 */
	public static boolean[] keysDown = new boolean[111];
	public static int keyEventCount = 0;
	public static boolean keyEventPending;
	public static int lastKeyTime;
	
	/**
	 * Clears the event queue and all held keys.
	 */
	private static void resetKeys() {
		synchronized (lock) {
			keyEventCount = 0;
			for (int i = 0; i < 111; i++)
				keysDown[i] = false;
		}
	}
	/**
	 * Runs on the UI thread and queues the event for the game thread. It also wakes the game
	 * thread from its idle wait in run. Codes outside -50..60 are ignored.
	 */
	public final void keyPressed(int keyCode) {
		lastKeyTime = (int) System.currentTimeMillis();
		synchronized (lock) {
			lock.notifyAll();
		}
		if (keyCode + 50 >= 111 || keyCode < -50)
			return;
		int key = keyCode;
		synchronized (lock) {
			keyEventPending = true;
			// A full queue is emptied rather than overrun, and its pending events are lost.
			if (keyEventCount >= 19)
				resetKeys();
			key += 50;
			keyEventCodes[keyEventCount] = key;
			keyEventPressed[keyEventCount] = true;
			keyEventCount++;
		}
	}
	public final void keyReleased(int keyCode) {
		if (keyCode + 50 >= 111 || keyCode < -50)
			return;
		int key = keyCode;
		synchronized (lock) {
			keyEventPending = true;
			if (keyEventCount >= 19)
				resetKeys();
			key += 50;
			keyEventCodes[keyEventCount] = key;
			keyEventPressed[keyEventCount] = false;
			keyEventCount++;
		}
	}

	/**
	 * Runs on the game thread. Each event is copied under the lock and handled outside it, so
	 * handlers may call resetKeys; that zeroes keyEventCount and ends this loop. A release only
	 * counts if the press was seen.
	 */
	private static void processKeyEvents() {
		for (int i = 0;; i++) {
			int key;
			boolean pressed;
			synchronized (lock) { // the UI thread queues keys
				if (i >= keyEventCount) {
					keyEventCount = 0;
					break;
				}
				key = keyEventCodes[i];
				pressed = keyEventPressed[i];
			}
			if (pressed) {
				keysDown[key] = true;
				if (inputState == 0 || !consumeKey(key)) {
					if (!inGame) {
						handleKeyInput(key);
					} else {
						handleGameKeyPress(key);
					}
				}
			} else if (keysDown[key]) {
				keysDown[key] = false;
				if (inGame)
					handleGameKeyRelease(key);
			}
		}
	}

	// values of 65536 and up hold a key count in the high half and a
	// dataTable index of the key list in the low half
	private static boolean isKeyHeld(int keyOrList) {
		if (keyOrList >= 65536) {
			for (int i = 0; i < (keyOrList >> 16); i++) {
				short key = dataTable[(char) keyOrList + i];
				if (key < 111 && keysDown[key])
					return true;
			}
			return false;
		}
		if (keyOrList < 111)
			return keysDown[keyOrList];
		return false;
	}

	private static boolean keyMatches(int key, int keyOrList) {
		if (keyOrList < 65536) {
			boolean matches = false;
			if (key == keyOrList)
				matches = true;
			return matches;
		}
		for (int i = 0; i < (keyOrList >> 16); i++)
			if (dataTable[(((char) keyOrList) + i)] == key)
				return true;
		return false;
	}

    public static int[] rgbData;
    public static final byte[] chunkIend = "IEND".getBytes();
    public static final byte[] chunkIdat = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] pngBuffer = new byte[68958];
    public static byte[] unpackBuffer = new byte[68958];
    public static int unpackLength;
    public static int[] colorTable = new int[432];
    public static int progressValue = 0;
    public static int progressStage = 0;
    public static int progressMax = 100;
    public static Object[] resourceCache;
    public static boolean dataReady = false;
    public static Font fontLarge = Font.getFont(64, 1, 8);
    public static Font fontMedium = Font.getFont(64, 1, 0);
    public static Font fontSmall = Font.getFont(64, 1, 16);
    public static int pendingKey = -1;
    public static Graphics bufferGraphics = null;
    public static int areaWidth;
    public static int areaHeight;
    public static int scrollLimit;
    public static int timerStart;
    public static int timerValue;
    public static int frameDelay;
    public static int lastTick;
    public static boolean gameInitialized;
    public static boolean hideArrowsAndLabels;
    public static boolean[] keyFlags = new boolean[20];
    public static int keyCount = 0;
    public static boolean repaintAgain;
    public static boolean repaintRequested = false;
    public static boolean paintFinished;
    public static boolean gameInProgress;
    public static boolean midletPaused;
    public static boolean fullClearNeeded;
    public static AppMidlet midlet;
    public static Thread gameThread;
    public static boolean drawing;
    public static boolean exitRequested;
    public static boolean introStarted;
    public static boolean resourcesInitialized;
    public static int dialogItem;
    public static String dialogText;
    public static int[] menuStack = new int[5];
    public static int[] menuSelectionStack = new int[5];
    public static int[] menuItems = new int[9];
    public static int selectedMenuRow;
    public static int menuItemCount;
    public static int boardTop;
    public static int menuTitleString;
    public static int firstVisibleRow;
    public static int pendingMainSubmenu;
    public static int pendingPauseSubmenu;
    public static int visibleMenuRows;
    public static int menuBarY;
    public static int dialogPage;
    public static int scrollPos;
    public static int counterY;
    public static int actionCode;
    public static int comboCount;
    public static int savedInputState;
    public static String statusText;
    public static short[] textOffsets = new short[175];
    public static int firstCard;
    public static int scrollLineCount;
    public static int savedFont;
    public static int savedHeight;
    public static String savedText;
    public static boolean savedCentered;
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    public static int savedBannerX;
    public static int savedBannerY;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int bannerX;
    public static int bannerY;
    public static int pageIndex;
    public static short pendingSound;

    private void requestRepaint() {
        paintFinished = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        lastKey = -1;
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        DirectUtils.getDirectGraphics(g);
        graphics = g;
        drawScreen();
        paintFinished = true;
    }

    private static void waitForPaint() {
        if (!paintFinished) {
            return;
        }
        redrawNeeded = false;
        loadingScreenActive = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!paintFinished);
        loadingScreenActive = false;
        fullClearNeeded = true;
    }

    private static boolean launchUrl(String url) {
        try {
            if (midlet.platformRequest(url)) {
                destroyMidlet();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void initGame() {
        if (gameInitialized) {
            return;
        }
        initEngine();
        loadOptions();
        loadSoundGroup(0);
        initMenuState();
        initGameState();
        loadStringRange(0);
        gameInitialized = true;
        loadFrames(0);
        baseFramesLoaded = true;
    }

    public final void run() {
        gameInitialized = false;
        paintFinished = true;
        inputState = 0;
        beginDrag(0, 0);
        scrollPos = 0;
        actionCode = 0;
        counterY = 0;
        statusText = null;
        loadGameData();
        initGame();
        gameInProgress = false;
        inGame = false;
        loadingScreenActive = false;
        redrawNeeded = false;
        fullClearNeeded = true;
        hideArrowsAndLabels = false;
        midletPaused = false;
        refreshMenu();
        resetKeys();
        while (gameThread != null) {
            drawing = false;
            // paused: idle until resumed or stopped
            while (midletPaused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                if (gameThread == null) {
                    return;
                }
            }

            updateTimer();
            processKeyEvents();
            if (gameThread == null) {
                return;
            }
            if (inputState != 0) {
                handleScrollKeys();
            }
            if (inGame) {
                if (!updateGameFrame()) {
                    if (gameThread == null) {
                        return;
                    }
                    unloadGame();
                    resetTimer();
                    gameInProgress = false;
                    inGame = false;
                    fullClearNeeded = true;
                    redrawNeeded = false;
                    refreshMenu();
                    resetKeys();
                }
            } else if (!updateMenuFrame()) {
                if (gameThread == null) {
                    return;
                }
                redrawNeeded = false;
                fullClearNeeded = true;
                inGame = true;
                if (!gameInProgress) {
                    unloadMenuResources();
                    resetTimer();
                    gameInProgress = true;
                    startGame();
                } else if (savedText != null) {
                    layoutTextRuns(savedCardType, savedFont, savedText, savedWidth, savedHeight, false, savedCentered);
                    clipX = savedClipX;
                    clipY = savedClipY;
                    clipWidth = savedClipWidth;
                    clipHeight = savedClipHeight;
                    bannerX = savedBannerX;
                    bannerY = savedBannerY;
                    inputState = savedInputState;
                }
                resetKeys();
            }
            if (gameThread == null) {
                return;
            }
            updateScroll();
            if (redrawNeeded) {
                instance.requestRepaint();
                do {
                    repaintAgain = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {
                    }
                } while (!paintFinished || repaintAgain);
                redrawNeeded = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            }
            // idle wait when nothing is drawn for a while
            if (!inGame && drawing
                    && lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (lock) {
                    try {
                        lock.wait(10000L);
                    } catch (Exception e) {
                        lastKeyTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void stopGame() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void destroyMidlet() {
        midlet.exit();
    }

    private static void leaveGameForMenu(boolean stopSounds) {
        if (stopSounds) {
            stopAllSounds();
        }
        inGame = false;
        fullClearNeeded = true;
        refreshMenu();
    }

    private static void showPauseMenu() {
        leaveGameForMenu(true);
    }

    private static void initMenuState() {
        autoPlayEnabled = true;
        pendingMainSubmenu = -1;
        introStarted = false;
        resourcesInitialized = false;
        menuTitleString = -1;
        pendingPauseSubmenu = -1;
        menuBarY = -1;
        autoPlayActive = false;
    }

    private static void refreshMenu() {
        if (autoPlayEnabled) {
            loadFrames(1);
            loadStringRange(1);
            saveData[0] = 0;
            openDialogForItem(7);
            return;
        }
        exitRequested = false;
        clearMenuStack();
        if (gameInProgress) {
            if (pendingPauseSubmenu != -1) {
                pushMenu(pendingPauseSubmenu);
                pendingPauseSubmenu = -1;
            } else {
                pushMenu(2);
            }
            stopAllSounds();
            return;
        }
        loadFrames(2);
        loadStringRange(2);
        if (!resourcesInitialized) {
            setupMoreGamesItem();
            if (!resourcesInitialized) {
                loadResources();
                resourcesInitialized = true;
            }
        }
        pushMenu(0);
        if (pendingMainSubmenu != -1) {
            pushMenu(pendingMainSubmenu);
            pendingMainSubmenu = -1;
        }
    }

    private static void unloadMenuResources() {
        unloadFrames(2);
        clearStringRange(2);
        dialogText = null;
    }

    private static boolean updateMenuFrame() {
        if (autoPlayEnabled) {
            if (!autoPlayActive) {
                if (!introStarted) {
                    startSplashTimer();
                    introStarted = true;
                }
                updateSplashTimer();
            }
            redrawNeeded = true;
            return true;
        }
        if (exitRequested) {
            return false;
        }
        // keep the selected item inside the visible window
        for (; firstVisibleRow > selectedMenuRow; firstVisibleRow--) {
        }
        for (; firstVisibleRow + visibleMenuRows <= selectedMenuRow; firstVisibleRow++) {
        }
        updateCursorPosition();
        redrawNeeded = true;
        return true;
    }

    private static boolean openDialogForItem(int itemId) {
        short itemValue = dataTable[1111 + (itemId * 4 + 1)];
        if (!autoPlayActive && itemValue == 1) {
            autoPlayActive = true;
            dialogItem = itemId;
            comboCount = inputState;
            dialogText = getCommandLabel(itemId);
            if (dialogText == null) {
                dialogText = replacePlaceholder(strings[4],
                        strings[dataTable[1111 + (itemId * 4 + 3)]], 1);
            }
            drawAlignedText(3,
                    new StringBuffer().append('\026').append(dialogText).toString(),
                    7, 68, 226, 225, 0, 0, 0, false);
            setInputState(-1, false);
            dialogPage = 0;
            return false;
        }
        return true;
    }

    private static void handleItemAction(int itemId, int action) {
        short itemType = dataTable[1111 + itemId * 4];
        short itemValue = dataTable[1111 + (itemId * 4 + 1)];
        if (!checkKeyAction(itemId, action)) {
            return;
        }
        if (itemType == 1 && action == 1) {
            pushMenu(itemValue);
        }
        if (itemType == 4 && action == 1) {
            saveData[itemValue] = (byte) (1 - saveData[itemValue]);
            saveOptions();
            if (itemValue == 0) {
                stopAllSounds();
                playSound(3, 128, 1);
            }
            if (itemValue == 1 && saveData[1] != 0) {
                vibrate(200);
            }
        }
        if (itemType == 5) {
            if (action == 1) {
                adjustVolume(itemValue, 100);
            }
            if (action == 2) {
                adjustVolume(itemValue, 1);
            }
            if (action == 3) {
                adjustVolume(itemValue, -1);
            }
            if (itemValue == 0 && saveData[itemValue] == 0) {
                stopAllSounds();
            }
            saveOptions();
        }
        if (itemType == 2 && action == 1 && openDialogForItem(itemId)) {
            handleDialogCommand(itemId);
        }
        if (itemType == 3 && action == 1 && openDialogForItem(itemId)) {
            handleMenuCommand(itemId);
        }
    }

    private static void handleDialogCommand(int itemId) {
        if (itemId == 9) {
            exitRequested = true;
        }
        if (itemId == 5) {
            destroyMidlet();
        }
        if (itemId == 11) {
            popMenu();
        }
        if (itemId == 12) {
            handleItemAction(dialogItem, 1);
            autoPlayActive = false;
            setInputState(comboCount, false);
        }
        if (itemId == 13) {
            autoPlayActive = false;
            setInputState(comboCount, false);
        }
        if (itemId == 7) {
            saveData[2] = defaultOption;
            if (saveData[2] == 0) {
                saveData[2] = 48;
            }
            saveData[0] = 1;
            setVolume(saveData[2]);
            loadSounds();
        }
    }

    private static void handleKeyInput(int key) {
        if (exitRequested) {
            return;
        }
        if (autoPlayActive) {
            if (keyMatches(key, 196625)) {
                playSound(1, 128, 1);
                handleItemAction(12, 1);
            }
            if (keyMatches(key, 43)) {
                playSound(1, 128, 1);
                handleItemAction(13, 1);
            }
            if (keyMatches(key, 131085) && --dialogPage < 0) {
                dialogPage = 0;
            }
            if (keyMatches(key, 131087)
                    && ++dialogPage >= cursorY - 1) {
                dialogPage = cursorY - 1;
            }
            return;
        }
        if (autoPlayEnabled) {
            if (introStarted && !isLocked()) {
                autoPlayEnabled = false;
                unloadFrames(1);
                clearStringRange(1);
                refreshMenu();
                resetKeys();
            }
            return;
        }

        int itemId = 0;
        switch (boardTop) {
            case 0:
                int rowStep = 0;
                if (keyMatches(key, 131085)) {
                    rowStep = -1;
                    playSound(2, 128, 1);
                }
                if (keyMatches(key, 131087)) {
                    rowStep = 1;
                    playSound(2, 128, 1);
                }
                // skip entries that are not selectable, wrapping around
                while (rowStep != 0) {
                    blinkPhase = true;
                    lastBlinkTime = currentTime;
                    selectedMenuRow += rowStep;
                    if (selectedMenuRow < 0) {
                        selectedMenuRow = menuItemCount - 1;
                    }
                    if (selectedMenuRow >= menuItemCount) {
                        selectedMenuRow = 0;
                    }
                    short itemState;
                    if ((itemState = dataTable[1111 + (menuItems[selectedMenuRow] * 4 + 2)]) == 0) {
                        rowStep = 0;
                    }
                }
                itemId = menuItems[selectedMenuRow];
                if (keyMatches(key, 196625) || keyMatches(key, 131098) || keyMatches(key, 131100)) {
                    int action = 1;
                    if (keyMatches(key, 196625)) {
                        playSound(1, 128, 1);
                    } else if (keyMatches(key, 131098)) {
                        action = 2;
                    } else if (keyMatches(key, 131100)) {
                        action = 3;
                    }
                    handleItemAction(itemId, action);
                }
                break;

            case 1:
                if (handleTextPageKey(key, menuStack[menuDepth])) {
                    return;
                }
                break;

            case 2:
                handleCustomScreenKey(key, menuStack[menuDepth]);
                if (keyMatches(key, 131085) || keyMatches(key, 131087)) {
                    blinkPhase = true;
                    lastBlinkTime = currentTime;
                }
                return;
        }

        if (keyMatches(key, 43)) {
            playSound(0, 128, 1);
            if (menuDepth == 0) {
                if (gameInProgress) {
                    handleItemAction(9, 1);
                } else {
                    handleItemAction(5, 1);
                }
            } else {
                handleItemAction(11, 1);
            }
        }
    }

    private static void clearMenuStack() {
        menuDepth = -1;
    }

    private static void loadMenu() {
        int menuId = menuStack[menuDepth];
        short menuBase = dataTable[1094 + menuId];
        boardTop = dataTable[1015 + menuBase];
        menuTitleString = dataTable[1015 + (menuBase + 1)];
        menuItemCount = 0;
        firstVisibleRow = 0;
        setInputState(0, false);
        visibleMenuRows = 225 / fontHeight(3);
        if (isItemHidden(menuId)) {
            return;
        }
        if (boardTop == 0) {
            int firstSelectableRow = -1;
            for (int k = 3; k < dataTable[1015 + (menuBase + 2)] + 3; k++) {
                short itemId;
                if ((itemId = dataTable[1015 + (menuBase + k)]) != -1
                        && dataTable[1111 + (itemId * 4 + 2)] != 2) {
                    menuItems[menuItemCount] = itemId;
                    if (firstSelectableRow == -1 && dataTable[1111 + (itemId * 4 + 2)] == 0) {
                        firstSelectableRow = menuItemCount;
                    }
                    menuItemCount++;
                }
            }

            if (dataTable[1111 + (menuItems[selectedMenuRow] * 4 + 2)] != 0
                    && firstSelectableRow > -1) {
                selectedMenuRow = firstSelectableRow;
            }
        } else if (boardTop == 1) {
            String pageText = "";
            short textSource = dataTable[1015 + (menuBase + 2)];
            short textIndex = dataTable[1015 + (menuBase + 3)];
            if (textSource == 1) {
                pageText = strings[textIndex];
                if (menuId == 3) {
                    pageText = new StringBuffer().append(pageText).append("\n\n").append(
                            strings[56]).toString();
                }
            }
            drawAlignedText(3, pageText, 7, 68, 226, 225, 0, 0, 0, false);
            setInputState(-1, false);
            menuItemCount++;
        } else if (boardTop == 2) {
            openCustomScreen(menuId);
        }
        onMenuOpened(menuId);
        updateCursorPosition();
    }

    private static void pushMenu(int menuId) {
        if (menuDepth >= 0) {
            menuSelectionStack[menuDepth] = selectedMenuRow;
        }
        menuDepth++;
        menuStack[menuDepth] = menuId;
        selectedMenuRow = 0;
        loadMenu();
    }

    private static void popMenu() {
        menuDepth--;
        selectedMenuRow = menuSelectionStack[menuDepth];
        loadMenu();
    }

    private static int findItemIndex(int menuId, int itemId) {
        short menuBase = dataTable[1094 + menuId];
        for (int k = 0; k < dataTable[1015 + (menuBase + 2)]; k++) {
            if (dataTable[1015 + (menuBase + 3 + k)] == itemId) {
                return k;
            }
        }

        return -1;
    }

    private static void insertItemAt(int menuId, int itemId, int index) {
        short menuBase = dataTable[1094 + menuId];
        for (int l = dataTable[1015 + (menuBase + 2)] - 1; l > index; l--) {
            dataTable[1015 + (menuBase + l + 3)] = dataTable[1015 + (menuBase + l + 2)];
        }

        dataTable[1015 + (menuBase + index + 3)] = (short) itemId;
    }

    private static void insertItemBefore(int menuId, int itemId, int beforeItemId) {
        insertItemAt(menuId, itemId, findItemIndex(menuId, beforeItemId));
    }

    private static void insertItemAfter(int menuId, int itemId, int afterItemId) {
        int afterIndex = findItemIndex(menuId, afterItemId);
        short menuBase = dataTable[1094 + menuId];
        insertItemBefore(menuId, itemId,
                dataTable[1015 + (menuBase + 4 + afterIndex)]);
    }

    private static int getMenuHeight() {
        if (boardTop != 0) {
            return 0;
        }
        int lineHeight = fontHeight(3);
        int totalHeight;
        if ((totalHeight = menuItemCount * lineHeight) > 225) {
            totalHeight = 225;
        }
        return totalHeight;
    }

    private static int getMaxItemWidth() {
        if (boardTop != 0) {
            return 0;
        }
        int savedRow = selectedMenuRow;
        int maxWidth = 0;
        for (int l = 0; l < menuItemCount; l++) {
            selectedMenuRow = l;
            int rowWidth;
            if ((rowWidth = measureItemWidth(3)) > maxWidth) {
                maxWidth = rowWidth;
            }
        }

        selectedMenuRow = savedRow;
        return maxWidth;
    }

    private static int measureItemWidth(int fontIndex) {
        int itemBase = menuItems[selectedMenuRow] * 4;
        short optionIndex = dataTable[1111 + (itemBase + 1)];
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(strings[dataTable[1111 + (itemBase + 3)]]);
        int totalWidth;
        if (dataTable[1111 + itemBase] == 4) {
            stringbuffer.append(" : ");
            stringbuffer.append(saveData[optionIndex] != 0 ? strings[10]
                    : strings[11]);
            totalWidth = textWidth(fontIndex, stringbuffer.toString());
        } else if (dataTable[1111 + itemBase] == 5) {
            stringbuffer.append(" : ");
            int prefixWidth = textWidth(fontIndex, stringbuffer.toString()) + rowHeight() + 2 + 3;
            // arrow half-size, forced odd
            int arrowHalf;
            if (((arrowHalf = fontHeight(3) >> 1) & 1) == 0) {
                arrowHalf++;
            }
            totalWidth = prefixWidth + 2 * arrowHalf;
        } else {
            totalWidth = textWidth(fontIndex, stringbuffer.toString());
        }
        return totalWidth;
    }

    private static boolean handleTextPageKey(int key, int menuId) {
        if (menuId == 5) {
            handleNavKey(key, menuStack[menuDepth]);
            return true;
        }

        return false;
    }

    private static boolean checkKeyAction(int itemId, int action) {
        if (action == 1) {
            if (itemId == 14) {
                openMoreGames();
            }
            return true;
        }
        return true;
    }

    private static void handleNavKey(int key, int menuId) {
        if (keyMatches(key, 131087)) {
            if (pageIndex < scrollLineCount - 1) {
                scrollTextLine(2);
            }
            return;
        }
        if (keyMatches(key, 131085)) {
            if (pageIndex > 0 || scrollPos > 0) {
                scrollTextLine(4);
            }
            return;
        }
        if (keyMatches(key, 43)) {
            popMenu();
            return;
        }
        if (keyMatches(key, 196625)) {
            runTextPageSelect(menuId);
        }
    }

    private static void runTextPageSelect(int menuId) {
        if (menuId == 5) {
            openAppUrlThenExit();
            return;
        } else {
            exitGame();
            return;
        }
    }

    private static boolean isItemHidden(int menuId) {
        return false;
    }

    private static void exitGame() {
        destroyMidlet();
    }

    private static void openAppUrlThenExit() {
        int i = 0;
        boolean flag;
        if (flag = launchUrl(midlet
                .getAppProperty("X-Mrg-GMG-URL"))) {
            destroyMidlet();
        }
    }

    private static void openMoreGames() {
        openAppUrlThenExit();
    }

    private static void setupMoreGamesItem() {
        // hide the entry when no URL is configured
        try {
            String moreGamesUrl;
            if ((moreGamesUrl = midlet
                    .getAppProperty("X-Mrg-GMG-URL")) == null
                    || moreGamesUrl.equals("")) {
                dataTable[1169] = 2;
            }
        } catch (Exception exception) {
            dataTable[1169] = 2;
        }
        insertItemAfter(0, 14, 3);
    }

    private static void updateCursorPosition() {
        if (boardTop == 0) {
            menuBarY = 68 + (selectedMenuRow - firstVisibleRow) * fontHeight(3);
        } else {
            menuBarY = -1;
        }
        if (autoPlayActive) {
            menuBarY = -1;
        }
    }

    private static void drawScrollArrows(boolean showUp, boolean showDown) {
        if (hideArrowsAndLabels) {
            return;
        } else {
            drawArrows(showUp, showDown);
            return;
        }
    }

    private static void drawArrowPair(boolean showLeft, boolean showRight, int width, int rowY) {
        if (hideArrowsAndLabels) {
            return;
        }
        int arrowMidY = rowY + (fontHeight(3) >> 1);
        int arrowHalfHeight = fontHeight(3) >> 1;
        int halfWidth = width >> 1;
        int leftX = 120 - halfWidth;
        int rightX = 120 + halfWidth;
        int arrowWidth = (arrowHalfHeight & 1) == 0 ? arrowHalfHeight + 1 : arrowHalfHeight;
        int clipped = 0;
        if (leftX - arrowWidth < 0) {
            clipped = 1;
            leftX = arrowWidth;
        }
        if (rightX + arrowWidth >= 240) {
            clipped = 1;
            rightX = 240 - arrowWidth;
        }
        if (clipped == 0 || blinkPhase) {
            graphics.setColor(4748867);
            if (showLeft) {
                DirectUtils
                        .getDirectGraphics(graphics)
                        .fillTriangle(leftX - 1, arrowMidY - arrowHalfHeight,
                                leftX - arrowWidth, arrowMidY, leftX - 1, arrowMidY + arrowHalfHeight,
                                0xff000000 | graphics.getColor() & 0xffffff);
            }
            if (showRight) {
                DirectUtils
                        .getDirectGraphics(graphics)
                        .fillTriangle(rightX + 1, arrowMidY - arrowHalfHeight,
                                rightX + arrowWidth, arrowMidY, rightX + 1, arrowMidY + arrowHalfHeight,
                                0xff000000 | graphics.getColor() & 0xffffff);
            }
        }
    }

    private static void drawSoftKeyLabels(int leftLabel, int rightLabel) {
        if (hideArrowsAndLabels) {
            return;
        }
        graphics.setColor(0xffffff);
        if (leftLabel != -1) {
            drawText(3, strings[leftLabel], 3, 319 - fontHeight(3), Graphics.TOP | Graphics.LEFT);
        }
        if (rightLabel != -1) {
            drawText(3, strings[rightLabel], 237, 319 - fontHeight(3), Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static void initEngine() {
        initTimer();
        allocSeatTypes();
    }

    private static void startSplashTimer() {
        timerStart = currentTime;
        timerValue = 0;
    }

    private static void updateSplashTimer() {
        timerValue = currentTime - timerStart;
    }

    // keys are ignored until the splash has been shown for a second
    private static boolean isLocked() {
        return timerValue < 1000;
    }


    public static int[] intTable;
    public static int bitBuffer;
    public static int bufferPos;
    public static int bitmapLength;
    public static byte[] backBuffer = new byte[68958];
    public static int bufferIndex = 0;
    public static boolean layoutPending;
    public static boolean optionFlag;
    public static int menuParam;
    public static int menuCursor;
    public static int dragStartScroll;
    public static int dragDuration;
    public static int dragStartTime;
    public static int dragDistance;
    public static int scrollVelocity;
    public static short[] textRuns = new short[1050];
    public static short[] lineTops = new short[175];
    public static short[] objectRuns = new short[120];
    public static int glyphDataLength;
    public static int objectRunLength;
    public static int textViewHeight;
    public static int contentHeight;
    public static int layoutType;
    public static int lastScrollLine;
    public static int maxLineWidth;
    public static boolean layoutReady;


    private static void paintScreen() {
        setClipRect(0, 0, SCR_W, SCR_H);

        if (autoPlayActive) {
            renderHud();
            graphics.setColor(0xFFFFFF);
            drawWrappedText(3, bannerX, bannerY, scrollPos >> 10);
            boolean hasUp = false;
            if (pageIndex > 0 || scrollPos > 0) hasUp = true;
            boolean hasDown = false;
            if (pageIndex < scrollLineCount - 1) hasDown = true;

            drawScrollArrows(hasUp, hasDown);
            drawSoftKeyLabels(2, 3);

        } else if (autoPlayEnabled) {
            drawSplash();
            drawSoftKeyLabels(53, -1);

        } else {
            drawing = true;
            renderHud();

            int textY = 68;
            int labelMode = -1;
            int cmd;

            boolean hasUp = false;
            boolean hasDown = false;

            // Right soft key label depends on menu depth
            if (menuDepth > 0) cmd = 6;
            else if (gameInProgress) cmd = 9;
            else cmd = 8;

            switch (boardTop) {

                case 0: // Menu Mode

                    for (int i = firstVisibleRow; i < menuItemCount && i - firstVisibleRow < visibleMenuRows; i++) {
                        int idx = menuItems[i] * 4;
                        short type = dataTable[1111 + idx];
                        short arg1 = dataTable[1111 + (idx + 1)];
                        short arg2 = dataTable[1111 + (idx + 2)];
                        short strIdx = dataTable[1111 + (idx + 3)];

                        String text = strings[strIdx];
                        int renderColor = 0xFFFFFF;

                        if (type == 4) { // Toggle
                            text = new StringBuffer().append(text).append(" : ").toString();
                            if (saveData[arg1] == 1) text = new StringBuffer().append(text).append(strings[10]).toString();
                            else text = new StringBuffer().append(text).append(strings[11]).toString();
                        }
                        int xOff = 120;
                        if (type == 5) { // Bar
                            text = new StringBuffer().append(text).append(" : ").toString();
                            int twPrefix = textWidth(3, text);
                            int barX = 120 - (twPrefix + rowHeight() >> 1) + twPrefix;
                            xOff = barX - (twPrefix >> 1);
                            if (arg1 == 0) drawProgressBar(barX, textY, rowHeight(), fontHeight(3), saveData[2]);
                            else drawProgressBar(barX, textY, rowHeight(), fontHeight(3), saveData[arg1]);
                        }

                        if (arg2 == 1) { // Disabled
                            renderColor = 0x555555;
                        } else if (i == selectedMenuRow) {
                            renderColor = 0xFFFFFF;
                            if (type == 4) labelMode = 7;
                            else if (type == 5) {
                                int valFlag = 0;
                                if (arg1 == 0) { if (saveData[2] != 0) valFlag = 1; }
                                else { if (saveData[arg1] != 0) valFlag = 1; }
                                labelMode = valFlag + 10;
                            }
                            else labelMode = 5;
                        }

                        graphics.setColor(renderColor);
                        drawText(3, text, xOff, textY, Graphics.TOP | Graphics.HCENTER);

                        if ((type == 5 || type == 6) && i == selectedMenuRow) {
                            String suffix = "";
                            if (type == 5) suffix = " : ";
                            int twStr = textWidth(3, new StringBuffer().append(strings[dataTable[1111 + ((idx >> 2) * 4 + 3)]]).append(suffix).toString());
                            int off = 1;
                            if (type == 5) off = rowHeight();
                            drawArrowPair(true, true, twStr + off + 2 + 3, textY);
                        }

                        textY += fontHeight(3);
                    }

                    if (firstVisibleRow > 0) hasUp = true;
                    if (firstVisibleRow < menuItemCount - visibleMenuRows) hasDown = true;
                    drawScrollArrows(hasUp, hasDown);
                    drawSoftKeyLabels(labelMode, cmd);
                    break;

                case 1: // TextBox Mode
                    graphics.setColor(0xFFFFFF);
                    drawWrappedText(3, 7, 68, scrollPos >> 10);
                    hasUp = false;
                    if (pageIndex > 0 || scrollPos > 0) hasUp = true;
                    hasDown = false;
                    if (pageIndex < scrollLineCount - 1) hasDown = true;

                    drawScrollArrows(hasUp, hasDown);
                    drawSoftKeyLabels(-1, cmd);
                    break;

                case 2:
                    drawCustomScreen(menuStack[menuDepth]);
                    break;

                default:
                    break;
            }
        }
    }

    private static void adjustVolume(int optionIndex, int step) {
        if (optionIndex == 0) { // Volume
            if (step == 100) { // Toggle Mute/Max
                if (saveData[2] > 0) saveData[2] = 0;
                else saveData[2] = 64;
            } else if (step > 0) { // Increase
                saveData[2] += 8;
                if (saveData[2] > 64) saveData[2] = 0;
            } else { // Decrease
                saveData[2] -= 8;
                if (saveData[2] < 0) saveData[2] = 64;
            }

            if (saveData[2] == 0) saveData[0] = 0;
            else { saveData[0] = 1; loadSounds(); }

            setVolume(saveData[2]);
            playSound(3, 0x80, 1);
        }
    }

    private static int rowHeight() { return 60; }

    private static void drawProgressBar(int x, int y, int width, int height, int value) {
        int blockTotal = 8;
        int step16 = (width << 8) / blockTotal;

        for (int i = 0; i < blockTotal; i++) {
            if (((value * blockTotal) >> 6) > i) graphics.setColor(0xFFFFFF);
            else graphics.setColor(0x444444);
            graphics.fillRect(x + (i * (step16 >> 8)), y + 1, (step16 >> 8) - 1, height - 2);
        }
    }

    /**
     * True while an eased scroll started by beginDrag is running.
     */
    private static boolean isDragging() {
        boolean dragging = false;
        if (dragStartTime + dragDuration > currentTime) dragging = true;
        return dragging;
    }

    /**
     * Starts an eased scroll. The first argument is the duration in ms, the second the distance in
     * 1/1024 pixels; both count from the current scrollPos.
     */
    private static void beginDrag(int startX, int startY) {
        dragStartScroll = scrollPos;
        dragStartTime = currentTime;
        dragDistance = startY;
        dragDuration = startX;
        scrollVelocity = 0;
    }

    /**
     * A fling adds velocity in 1/1024 pixels per 10 ms step and drops the pending drag distance.
     */
    private static void applyFling(int velocity) {
        scrollVelocity += velocity;
        dragDistance = 0;
    }

    /**
     * scrollPos is in 1/1024 pixels. The top may range from 0 to the top of the last scrollable
     * line.
     */
    private static void clampScroll() {
        if (scrollPos < 0) scrollPos = 0;
        else if (scrollPos > (lineTops[scrollLineCount - 1] << 10)) scrollPos = lineTops[scrollLineCount - 1] << 10;
    }

    /**
     * Moves the text: an eased animation first, else a fling, else rest at dragStartScroll +
     * dragDistance. Afterwards pageIndex becomes the line at the top.
     */
    private static void updateScroll() {
        if (statusText == null) return;
        if (dragStartTime + dragDuration > currentTime && dragDuration != 0) {
            // Eased movement towards the drag target
            int offset = (currentTime - dragStartTime) - (dragDuration >> 1);
            int distFromCenter = offset < 0 ? -offset : offset;
            int half = (dragDuration >> 1);
            int distValue = half - distFromCenter;
            // Quadratic ease in and out, half way at mid time. Example: with duration 250, t = 125
            // gives xStep = 125, half the distance, and t = 0 gives 0.
            int xStep = distValue * distValue / (dragDuration >> 1);
            xStep = half - xStep;
            if (offset < 0) xStep = -xStep;
            xStep = xStep + (dragDuration >> 1);
            scrollPos = dragStartScroll + (xStep * dragDistance / dragDuration);
            return;
        } else if (scrollVelocity != 0) {
            // Fling with friction in 10 ms steps
            for (actionCode += frameDelta; actionCode > 10; actionCode -= 10) {
                scrollPos += scrollVelocity;
                dragStartScroll = scrollPos;
                // Friction keeps 920/1024 of the speed per 10 ms step; below 10 the text stops.
                scrollVelocity = (scrollVelocity * 920) >> 10;
                if (scrollVelocity > -10 && scrollVelocity < 10) scrollVelocity = 0;
                clampScroll();
            }
        } else scrollPos = dragStartScroll + dragDistance;
        clampScroll();
        for (int i = 0; i < scrollLineCount; i++) {
            // lineTops needs an entry after the last line, which layoutTextRuns always writes.
            if (lineTops[i] <= scrollPos >> 10 && lineTops[i + 1] > scrollPos >> 10) {
                pageIndex = i;
                break;
            }
        }
    }

    /**
     * permanent also stores the state so it is restored after a resumed game.
     */
    private static void setInputState(int state, boolean permanent) {
        if (permanent) savedInputState = state;
        inputState = state;
    }

    /**
     * Bit 0 of inputState lets held up and down keys fling the text, 48 units per ms.
     */
    private static void handleScrollKeys() {
        if ((inputState & 1) != 0) {
            if (isKeyHeld(131085) && !isDragging() && (pageIndex > 0 || scrollPos > 0)) {
                applyFling(-frameDelta * 48);
            }
            if (isKeyHeld(131087) && !isDragging() && pageIndex < scrollLineCount - 1) {
                applyFling(frameDelta * 48);
            }
        }
    }

    /**
     * With scrollable text, up and down move it one line and are not passed on.
     */
    private static boolean consumeKey(int keyCode) {
        if ((inputState & 1) == 1) {
            if (keyMatches(keyCode, 131085)) { scrollTextLine(4); return true; }
            else if (keyMatches(keyCode, 131087)) { scrollTextLine(2); return true; }
        }
        return false;
    }


    /**
     * Lays out text for a box of the given width and height (direction is the height). cursorX
     * becomes how many lines of this font fit and cursorY the number of pages. pageIndex is used
     * here as scratch; drawAlignedText resets it.
     */
    private static void wrapText(int fontId, String text, int lineWidth, int direction, boolean saveParams) {
        layoutTextRuns(-1, fontId, text, lineWidth - 2, direction, saveParams, true);
        cursorX = direction / fontHeight(fontId);
        if (cursorX < 1) cursorX = 1;
        cursorY = 1;
        for (int line = 1; line < layoutLineCount; ++line) {
            if (lineTops[line] - lineTops[pageIndex] >= textViewHeight) {
                pageIndex = line - 1;
                cursorY++;
            }
        }
        lastScrollLine = scrollLineCount - 1;
    }

    /**
     * Splits text into positioned runs. Control codes: 19 font, 25 inline object,
     * 27 colour, 28 floating object (each followed by a number and ':'),
     * 20..22 alignment (left, right, centre).
     */
    private static void layoutTextRuns(int cardType, int fontId, String text, int width, int lineSpacing,
            boolean saveParams, boolean centered) {
        // Output: textRuns holds six shorts per text run (start, length, x, y, width, height) and
        // single negative entries for commands: -(code + 1) for a font, -(code + 1 + 0x3FFF) for a
        // colour. objectRuns holds four shorts per object (code, x, y, height), and lineTops the
        // top of each line. Capacities: 1050 shorts of runs, 30 objects, 175 lines.
        pageIndex = 0;
        layoutLineCount = 0;
        prepareTextLayout();
        scrollPos = 0;
        beginDrag(0, 0);
        int lastPaintTime = (int) System.currentTimeMillis();
        layoutReady = false;

        // Saved so a resumed game can lay out its message box again.
        if (saveParams) {
            savedCardType = cardType;
            savedFont = fontId;
            savedWidth = width;
            savedHeight = lineSpacing;
            savedText = text;
            savedCentered = centered;
        }

        layoutType = cardType;
        statusText = text;
        textViewHeight = lineSpacing;
        glyphDataLength = 0;
        scrollLineCount = 0;
        maxLineWidth = 0;

        int runPos = 0;
        int charPos = 0;
        int runX = 0;
        int lineY = 0;
        int lineHeight = fontHeight(fontId);
        int spaceWidth = textWidth(fontId, " ");
        int lineMax = 0;
        int align = centered ? 2 : 0;
        lineTops[0] = 0;
        int linesDrawn = 1;
        int penX = 0;
        int rightEdge = width;
        int rectPos = 0;
        int indentLeft = 0;
        int indentRight = rightEdge;
        int floatBottom = -1;
        int rectLineStart = 0;
        int rectAlignStart = 0;
        int wordWidth = 0;
        int runLineStart = 0;
        boolean alignChanged = false;
        int runAlignStart = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;
        int textLen = text.length();

        while (charPos < textLen) {
            // Keep the loading screen alive during long layouts
            if ((!gameInProgress || !inGame) && (int) (System.currentTimeMillis() - lastPaintTime) > 250) {
                showLoadingScreen();
                lastPaintTime = (int) System.currentTimeMillis();
            }

            char c = text.charAt(charPos);
            charPos++;
            boolean endLine = false;
            boolean hardBreak = false;

            switch (c) {
                case 10: // NewLine
                    if (lineY < floatBottom - lineMax) {
                        lineY = floatBottom - lineMax;
                    }
                    floatBottom = -1;
                    endLine = true;
                    hardBreak = true;
                    break;

                case 19: // Set Font
                case 25: // Inline object
                case 27: // Set Colour
                case 28: // Floating object
                {
                    int tagStart = charPos - 1;
                    int code = 0;
                    // The number after the control code is decimal up to ':' ('0' is 48). Example:
                    // char 25 followed by "41:" gives object 41.
                    for (; text.charAt(charPos) != ':'; charPos++) {
                        code = code * 10 + (text.charAt(charPos) - 48);
                    }
                    charPos++;

                    if (c != 25 && c != 28) {
                        if (c == 27) {
                            textRuns[runPos++] = (short) -(code + 1 + 0x3FFF);
                            break;
                        }
                        textRuns[runPos++] = (short) -(code + 1);
                        fontId = fontForCode(code);
                        spaceWidth = textWidth(fontId, " ");
                        lineHeight = fontHeight(fontId);
                        // On a line with nothing on it yet, the new font sets the line height.
                        if (penX == lineStartX) lineMax = lineHeight;
                        break;
                    }

                    int size = inlineObjectSize(code);
                    int codeWidth = (size >> 16) & 0xFFFF;
                    int codeHeight = size & 0xFFFF;

                    if (c == 25) {
                        runX = penX;
                        // A new line is started only if the object fits on an empty one; a wider
                        // object stays and overflows. The tag is parsed again on the next line.
                        if ((penX += codeWidth) > rightEdge && width >= codeWidth) {
                            charPos = tagStart;
                            endLine = true;
                            break;
                        }
                        objectRuns[rectPos++] = (short) code;
                        objectRuns[rectPos++] = (short) runX;
                        objectRuns[rectPos++] = (short) lineY;
                        objectRuns[rectPos++] = (short) codeHeight;
                        if (lineMax < codeHeight) lineMax = codeHeight;
                        lineEndX = penX;
                        if (charPos == textLen) endLine = true;
                        break;
                    }

                    // Floating objects start only at the start of a line. A left float indents the
                    // following lines, a right float narrows them, and a centred float takes whole
                    // lines of its own. Text runs beside the float until floatBottom, two pixels
                    // below it.
                    if (penX == 0) {
                        switch (align) {
                            case 0: // Left Align
                                runX = 0;
                                indentLeft = codeWidth;
                                penX = codeWidth;
                                break;
                            case 1: // Right Align
                            {
                                int left = width - codeWidth;
                                runX = left;
                                indentRight = left;
                                rightEdge = left;
                                break;
                            }
                            case 2: // Center Align
                                runX = (width - codeWidth) / 2;
                                lineMax = codeHeight;
                                endLine = true;
                                hardBreak = true;
                                for (int y = lineHeight; y < codeHeight; y += lineHeight) {
                                    lineTops[linesDrawn] = (short) (lineY + y);
                                    linesDrawn++;
                                }
                                break;
                            default:
                                break;
                        }
                        lineStartX = penX;
                        floatBottom = lineY + codeHeight + 2;
                        objectRuns[rectPos++] = (short) code;
                        objectRuns[rectPos++] = (short) runX;
                        objectRuns[rectPos++] = (short) lineY;
                        objectRuns[rectPos++] = (short) codeHeight;
                        rectLineStart = rectPos;
                        rectAlignStart = rectPos;
                        break;
                    }
                    // A float in mid-line ends the line and is parsed again at the start of the
                    // next.
                    endLine = true;
                    hardBreak = true;
                    charPos = tagStart;
                    break;
                }

                case 20: // Left Align
                case 21: // Right Align
                case 22: // Center Align
                    alignChanged = true;
                    nextAlign = c - 20;
                    // Changing alignment inside a line flushes the part already set, so each part
                    // is aligned on its own.
                    if (centered && align == 1 && nextAlign == 0 && penX > lineStartX) endLine = true;
                    if (align == 2 && nextAlign != 2 && penX > lineStartX) endLine = true;
                    break;

                case 32: // Space
                    // Spaces at the start of a line are dropped, and a run of spaces counts as
                    // one.
                    if (penX > lineStartX) penX += spaceWidth;
                    while (charPos < textLen && text.charAt(charPos) == ' ') charPos++;
                    break;

                default: // Word Wrapping
                {
                    charPos--;
                    int wordStart = charPos;
                    int wordBreak = -1;
                    int currentLineWidth = rightEdge - penX;
                    boolean breakAfter = false;
                    int realLineWidth = indentRight - indentLeft;

                    // Scans to the next break character. wordBreak remembers the last place where
                    // the text so far still fitted.
                    for (; charPos <= textLen; charPos++) {
                        int nextChar = (charPos == textLen) ? -1 : text.charAt(charPos);

                        // Break words on space/line break/control chars
                        if (nextChar == 32 || nextChar == 10 || nextChar == 9
                                || nextChar >= 19 && nextChar <= 28 || nextChar == -1) {
                            int wordW = textWidth(fontId, text.substring(wordStart, charPos));

                            // If the text is too wide, it breaks at the last place that fitted.
                            // Failing that, the word moves to the next line if it fits on an empty
                            // line; otherwise it is split by characters.
                            if (wordW > currentLineWidth) {
                                if (wordBreak >= 0) {
                                    charPos = wordBreak;
                                    if (nextChar == 32 && wordW - wordWidth < realLineWidth) breakAfter = true;
                                    break;
                                }
                                if (currentLineWidth < realLineWidth && wordW < realLineWidth) {
                                    charPos = wordStart;
                                    endLine = true;
                                    break;
                                }

                                // Word longer than a line: split it by characters
                                charPos = wordStart + 1;
                                int wordFit;
                                int lastFit = wordFit = textWidth(fontId, text.substring(wordStart, charPos));
                                for (; wordFit < currentLineWidth; wordFit = textWidth(fontId, text.substring(wordStart, charPos))) {
                                    charPos++;
                                    lastFit = wordFit;
                                }
                                wordWidth = lastFit;
                                // Not even one character fits. On a line narrower than a full one
                                // the line is ended; on a full line one character is taken anyway,
                                // so the layout always advances.
                                if (wordStart == --charPos) {
                                    if (wordFit < realLineWidth) {
                                        endLine = true;
                                        break;
                                    }
                                    charPos++;
                                    wordWidth = textWidth(fontId, text.substring(wordStart, charPos));
                                }
                                break;
                            }

                            wordBreak = charPos;
                            wordWidth = wordW;
                            // The word ended at a line break or control code, so trailing spaces
                            // are trimmed from its width.
                            if (nextChar != 32) {
                                while (text.charAt(charPos - 1) == ' ') charPos--;
                                int trimmed = 0;
                                if (charPos > wordStart) trimmed = textWidth(fontId, text.substring(wordStart, charPos));
                                wordWidth = trimmed;
                                break;
                            }
                        }
                    }

                    if (!endLine) {
                        runX = penX;
                        lineEndX = penX += wordWidth;
                        textRuns[runPos++] = (short) wordStart;
                        textRuns[runPos++] = (short) (charPos - wordStart);
                        textRuns[runPos++] = (short) runX;
                        textRuns[runPos++] = (short) lineY;
                        textRuns[runPos++] = (short) wordWidth;
                        textRuns[runPos++] = (short) lineHeight;

                        if (breakAfter) endLine = true;
                        if (lineMax < lineHeight) lineMax = lineHeight;
                    }
                    break;
                }
            }

            if (charPos == textLen) endLine = true;

            // Apply horizontal alignment to the finished segment
            if (alignChanged || endLine) {
                if (maxLineWidth < penX) maxLineWidth = penX;

                // Alignment of the finished part: runs are shifted right by the free space, or
                // half of it when centred (rounded up). Command entries are one short and text
                // runs six, which is how the loop steps.
                if (align != 0) {
                    int shift = rightEdge - lineEndX;
                    if (align == 2) shift = (shift + 1) / 2;

                    while (runAlignStart < runPos) {
                        if (textRuns[runAlignStart] >= 0) {
                            textRuns[runAlignStart + 2] += shift;
                            runAlignStart += 6;
                        } else {
                            runAlignStart++;
                        }
                    }

                    while (rectAlignStart < rectPos) {
                        objectRuns[rectAlignStart + 1] += shift;
                        rectAlignStart += 4;
                    }

                    if (align == 1) {
                        maxLineWidth = rightEdge;
                        penX = lineStartX;
                        rightEdge = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        penX = lineEndX;
                    } else {
                        penX = lineStartX;
                        rightEdge -= lineEndX;
                    }
                } else {
                    runAlignStart = runPos;
                    rectAlignStart = rectPos;
                }

                lineStartX = penX;
                alignChanged = false;
                align = nextAlign;
            }

            // Finish the line: centre runs vertically and advance
            if (endLine) {
                while (runLineStart < runPos) {
                    if (textRuns[runLineStart] >= 0) {
                        // Each run is centred vertically in the height of the line's tallest item.
                        textRuns[runLineStart + 3] += (lineMax - textRuns[runLineStart + 5]) / 2;
                        runLineStart += 6;
                    } else {
                        runLineStart++;
                    }
                }

                while (rectLineStart < rectPos) {
                    objectRuns[rectLineStart + 2] += (lineMax - objectRuns[rectLineStart + 3]) / 2;
                    rectLineStart += 4;
                }

                lineY += lineMax;

                lineMax = lineHeight;
                // Past the float's bottom the line returns to full width.
                if (lineY > floatBottom) {
                    penX = 0;
                    rightEdge = width;
                    indentLeft = 0;
                    indentRight = width;
                } else {
                    penX = indentLeft;
                    rightEdge = indentRight;
                }

                lineStartX = penX;
                lineEndX = penX;
                lineTops[linesDrawn] = (short) lineY;
                linesDrawn++;
            }
        }

        // The content is extended so a float at the end is covered by whole lines.
        while (lineY <= floatBottom) {
            lineY += lineHeight;
            lineTops[linesDrawn] = (short) lineY;
            linesDrawn++;
        }

        contentHeight = lineY;
        glyphDataLength = runPos;
        objectRunLength = rectPos;

        layoutLineCount = linesDrawn;
        // Counts the lines that may be scrolled to the top, working back from the end to the first
        // line from which the rest no longer fits lineSpacing. Example: tops 0, 10, 20, 30, 40
        // with a view of 25 give 3, so the top can be at 0, 10 or 20.
        while (linesDrawn > 1) {
            linesDrawn--;
            if (lineTops[layoutLineCount - 1] - lineTops[linesDrawn - 1] > lineSpacing) {
                linesDrawn++;
                break;
            }
        }

        scrollLineCount = linesDrawn;
        layoutReady = true;
        layoutPending = false;
    }

    /**
     * Draws the layout at (x, y) with the view scrolled down by scroll pixels, clipped to the
     * current clip and the message box. Runs are stored top to bottom, so drawing stops at the
     * first run below the view.
     */
    private static void drawWrappedText(int fontId, int x, int y, int scroll) {
        if (!layoutReady) return;

        int currentColor = graphics.getColor();
        int baseFont = fontId;
        int runPos = 0;

        int guiClipX = clipRectX;
        int guiClipY = clipRectY;
        int guiClipW = clipRectWidth;
        int guiClipH = clipRectHeight;
        int maxRight = guiClipX + guiClipW;
        int maxBottom = guiClipY + guiClipH;
        int top = y - 1;
        // The bottom of the view: the box height minus the margins around the text, from clipY and
        // bannerY.
        int maxY = top + clipHeight - (bannerY - clipY << 1) + 2;

        int drawClipX = 0 > guiClipX ? 0 : guiClipX;
        int drawClipY = top > guiClipY ? top : guiClipY;
        setClipRect(drawClipX, drawClipY, (240 < maxRight ? 240 : maxRight) - drawClipX,
                (maxY < maxBottom ? maxY : maxBottom) - drawClipY);

        int offsetY = scroll;

        // Render text runs; negative entries switch font or colour
        while (runPos < glyphDataLength) {
            if (textRuns[runPos] >= 0) {
                int virtualY = textRuns[runPos + 3] - offsetY;
                if (virtualY > -textRuns[runPos + 5] && virtualY <= textViewHeight) {
                    int drawY = virtualY + y;
                    int drawX = x + textRuns[runPos + 2];
                    short start = textRuns[runPos];
                    drawText(fontId, statusText.substring(start, start + textRuns[runPos + 1]), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                } else if (virtualY >= 0) {
                    break;
                }
                runPos += 6;
                continue;
            }

            int cmd = -textRuns[runPos] - 1;
            if (cmd < 0x3FFF) { // Font Command
                // Font code 0 goes back to the font the caller passed.
                fontId = cmd == 0 ? baseFont : fontForCode(cmd);
            } else { // Colour Command
                cmd -= 0x3FFF;
                // Colour code 0 goes back to the caller's colour; any other code gives white.
                graphics.setColor(cmd == 0 ? currentColor : getWhiteColor());
            }
            runPos++;
        }

        for (int r = 0; r < objectRunLength; r += 4) {
            int virtualY = objectRuns[r + 2] - offsetY;
            if (virtualY >= -objectRuns[r + 3] && virtualY < textViewHeight) {
                int drawX = x + objectRuns[r + 1];
                drawInlineObject(objectRuns[r], drawX, virtualY + y);
            } else if (virtualY >= 0) {
                break;
            }
        }

        // Restores the caller's clip and colour.
        setClipRect(guiClipX, guiClipY, guiClipW, guiClipH);
        graphics.setColor(currentColor);
    }

    private static void prepareTextLayout() {
        layoutReady = false;
        layoutPending = true;
    }

    // the splash: its picture drops in from above the screen
    private static void drawSplash() {
        drawBackground(294);
        int y = 160;
        if (timerValue < 512) {
            y -= (512 - timerValue) * 5 >> 3;
        }
        drawFrame(18, 120, y, Graphics.VCENTER | Graphics.HCENTER, 0);
    }

    public static int pointerX;
    public static int pointerY;
    public static int frameLength;
    public static int frameIndex;
    public static int frameStart;
    public static boolean keyPressed;
    public static int keyCode;
    public static boolean repaintPending;
    public static int[] transforms;
    public static boolean messageResetsInput;
    public static int scrollMin;
    public static int scrollMax;
    public static int contentWidth;
    public static int dragStart;
    public static int dragTime;
    public static int scrollTarget;
    public static int scrollStep;
    public static int textFont;
    public static byte goalType;
    public static byte goalOption;
    /*  per player: 0 for a human, otherwise the computer player's level */
    public static byte[] playerKinds;
    public static short goalLimit;
    public static int[] popupData;
    public static byte popupCount;
    public static byte[] freeList;
    public static byte[] activeListA;
    public static byte[] activeListB;
    public static byte[] listNodes;
    public static int[] particleData;
    public static int[] particleFrames;
    public static int loadingStepTime;
    public static byte loadingStep;
    public static short bonusPoints;
    public static int tickerStart;
    public static int tickerLabel;
    public static int tickerTime;
    public static int tickerWidth;
    public static short offsetX;
    public static short boardOffsetY;
    public static byte messageBlock;
    public static short talliedScore;
    public static byte topBorderFlag;
    public static short[] sineTable;

    /**
     * Lays out text in a box at (x, y), width by height, with padding. Align bits 1 and 2 shrink
     * the box to the text horizontally (both together centre it); bits 4 and 8 do the same
     * vertically, but only when the text fits on one page. bannerX and bannerY are where the text
     * starts, and clipX..clipHeight is the box drawn around it. Text shorter than the box is
     * centred vertically.
     */
    private static void drawAlignedText(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean saveBox) {
        wrapText(font, text, width - (padX << 1), height - (padY << 1), saveBox);
        clipX = x + padX;
        clipY = y + padY;
        clipWidth = width - (padX << 1);
        clipHeight = height - (padY << 1);
        bannerX = clipX;
        bannerY = clipY;
        int textHeight = contentHeight;
        if (textHeight < clipHeight) {
            bannerY += clipHeight - textHeight >> 1;
        }

        if (align != 0) {
            if (cursorY == 1) {
                int spareHeight = height - (padY << 1) - textHeight;
                if ((align & 4) != 0 && (align & 8) != 0) {
                    clipY += spareHeight >> 1;
                    clipHeight -= spareHeight;
                } else if ((align & 4) != 0) {
                    bannerY = clipY + clipHeight - textHeight;
                    clipY = bannerY;
                    clipHeight = textHeight;
                } else if ((align & 8) != 0) {
                    bannerY = clipY;
                    clipHeight = textHeight;
                }
            }

            int spareWidth = width - (padX << 1) - maxLineWidth;
            if ((align & 1) != 0 && (align & 2) != 0) {
                clipX += spareWidth >> 1;
                clipWidth -= spareWidth;
            } else if ((align & 1) != 0) {
                clipX += spareWidth >> 1;
                clipWidth -= spareWidth >> 1;
            } else if ((align & 2) != 0) {
                clipWidth -= spareWidth >> 1;
            }
        }

        clipX -= padX;
        clipY -= padY;
        clipWidth += padX << 1;
        clipHeight += padY << 1;
        textFont = font;
        pageIndex = 0;
        if (saveBox) {
            savedClipX = clipX;
            savedClipY = clipY;
            savedClipWidth = clipWidth;
            savedClipHeight = clipHeight;
            savedBannerX = bannerX;
            savedBannerY = bannerY;
        }

    }

    /**
     * Scrolls one line: 4 up, 2 down. Going up first snaps back to the top of the current line if
     * the view is in mid-line. Returns false at either end.
     */
    private static boolean scrollTextLine(int direction) {
        if (direction == 4 && (scrollPos & 1023) != 0 && !isDragging()) {
            beginDrag(250, -(scrollPos - (lineTops[pageIndex] << 10)));
            return true;
        }
        if (direction == 2 && ++pageIndex > lastScrollLine) {
            pageIndex = lastScrollLine;
            return false;
        }
        if (direction == 4 && --pageIndex < 0) {
            pageIndex = 0;
            return false;
        }
        beginDrag(250, (lineTops[pageIndex] << 10) - scrollPos);
        return true;
    }

    /**
     * Scrolls a page: 1 down, 3 up, to the furthest line whose top is within the view height, and
     * at least one line either way.
     */
    private static boolean scrollTextPage(int direction) {
        if (direction == 1) {
            int next = pageIndex + 1;

            while (next < layoutLineCount) {
                if (lineTops[next] - lineTops[pageIndex] <= textViewHeight && next <= lastScrollLine) {
                    ++next;
                    continue;
                }

                --next;
                if (pageIndex != next) {
                    pageIndex = next;
                } else {
                    ++pageIndex;
                }

                beginDrag(500, (lineTops[pageIndex] << 10) - scrollPos);
                return true;
            }
        }
        if (direction == 3) {
            if (pageIndex == 0) {
                return false;
            }
            int startIndex = pageIndex;

            do {
                if (pageIndex <= 0) {
                    pageIndex = 0;
                    beginDrag(500, (lineTops[pageIndex] << 10) - scrollPos);
                    return true;
                }

                --pageIndex;
            } while (lineTops[startIndex] - lineTops[pageIndex] <= textViewHeight);

            ++pageIndex;
            if (startIndex == pageIndex) {
                --pageIndex;
            }

            beginDrag(500, (lineTops[pageIndex] << 10) - scrollPos);
            return true;
        }
        return false;
    }

    private static int glyphIndex(int font, char ch) {
        for(int i = 0; i < dataTable[39 + (font + 1 - 3)] - dataTable[39 + (font - 3)]; ++i) {
            if (dataTable[42 + (dataTable[39 + (font - 3)] + i)] == ch) {
                return i;
            }
        }

        return 0;
    }

    private static int measureText(int font, String text) {
        int width = 0;

        for(int i = 0; i < text.length(); ++i) {
            int glyph = glyphIndex(font, text.charAt(i));
            width += dataBytes[dataTable[30 + (font - 3)] + glyph];
        }

        return width;
    }

    private static void drawGlyphs(int font, String text, int x, int y) {
        for(int i = 0; i < text.length(); ++i) {
            int glyph = glyphIndex(font, text.charAt(i));
            short frame;
            if ((frame = dataTable[1230 + (dataTable[1227 + (font - 3)] + glyph)]) > 0) {
                drawFrame(frame - 1, x + dataBytes[514 + (dataTable[33 + (font - 3)] + glyph)], y + dataBytes[1028 + (dataTable[36 + (font - 3)] + glyph)], Graphics.TOP | Graphics.LEFT, 0);
            }

            x += dataBytes[dataTable[30 + (font - 3)] + glyph];
        }

    }

    private static int absValue(int value) {
        if (value < 0) {
            value = -value;
        }

        return value;
    }

    private static int randomPositive() {
        if (random == null) {
            random = new Random();
        }

        return absValue(random.nextInt());
    }

    private static short[] buildSineTable(int precision, boolean quarterShift) {
        short[] table = new short[512];
        int scale = 30 - precision;
        int start = quarterShift ? 128 : 0;
        long previous = 1073741824L;
        long current = 1073660973L;
        table[start    ] = (short)((int)(previous >> scale));
        table[start + 1] = (short)((int)(current >> scale));

        // cosine recurrence in 2^30 fixed point: next = 2cos(step) * current - previous
        for(int i = 2; i < 128; ++i) {
            long next = (current * 2147321946L >> 30) - previous;
            table[start + i & 511] = (short)((int)(next >> scale));
            previous = current;
            current = next;
        }

        for(int i = 127; i >= 0; --i) {
            table[start + 256 - i & 511] = (short)(-table[start + i & 511]);
        }

        for(int i = 255; i > 0; --i) {
            table[start + 256 + i & 511] = (short)(-table[start + i & 511]);
        }

        return table;
    }

    private static void allocSeatTypes() {
        playerKinds = new byte[4];
    }

    private static void resetSeatDefaults() {
        playerCount = 1;
        goalType = 0;
        goalLimit = 0;
        goalOption = 0;
        playerKinds[0] = 0;
        playerKinds[1] = 1;

        for(int i = 2; i < 4; ++i) {
            playerKinds[i] = 5;
        }

    }

    private static void allocPopups() {
        popupData = new int[20];
        popupCount = 0;
    }

    private static void freePopups() {
        popupData = null;
    }

    private static void removePopup(int index) {
        if (popupCount == 1) {
            popupCount = 0;
        } else {
            int last = (popupCount - 1) * 5;
            int base = index * 5;
            popupData[base]     = popupData[last];
            popupData[base + 1] = popupData[last + 1];
            popupData[base + 2] = popupData[last + 2];
            popupData[base + 3] = popupData[last + 3];
            popupData[base + 4] = popupData[last + 4];
            --popupCount;
        }
    }

    private static void addScorePopup(int x, int y, int value, int velocityY) {
        int base = popupCount * 5;
        popupData[base] = x;
        popupData[base + 1] = y;
        popupData[base + 2] = 0;
        popupData[base + 3] = velocityY << 2;
        popupData[base + 4] = value << 24;
        ++popupCount;
    }

    private static void clearPopups() {
        popupCount = 0;
    }

    private static void drawScorePopups() {
        for(int i = 0; i < popupCount; ++i) {
            int base = i * 5;
            int x = popupData[base];
            int y = popupData[base + 1];
            int velocityX = popupData[base + 2];
            int velocityY = popupData[base + 3];
            int value = popupData[base + 4] >> 24;
            int age = popupData[base + 4] & 16777215;
            int newAge = age + frameDelta;
            if (newAge > 1024) {
                removePopup(i);
                if (value > 0) {
                    talliedScore += value;
                }

                --i;
            } else {
                int newVelocityY = velocityY - frameDelta;
                int newX = x + velocityX * frameDelta;
                int newY = y + (newVelocityY * frameDelta >> 2);
                popupData[base] = newX;
                popupData[base + 1] = newY;
                popupData[base + 2] = velocityX;
                popupData[base + 3] = newVelocityY;
                popupData[base + 4] = value << 24 | newAge;
                graphics.setColor(16777215);
                drawText(3, (new StringBuffer()).append(value).toString(), newX >> 12, newY >> 12, Graphics.TOP | Graphics.HCENTER);
            }
        }

    }

    // list head: [0] first node, [1] last node, [2] count
    private static void resetListHead(byte[] list) {
        list[0] = -1;
        list[1] = -1;
        list[2]         = 0;
    }

    // node record: [0] id, [1] next, [2] previous
    private static void listAppend(byte[] list, int node) {
        int offset = node << 2;
        if (list[0] == -1) {
            list[0] = (byte)node;
            list[1] = (byte)node;
            listNodes[offset + 1] = -1;
            listNodes[offset + 2] = -1;
        } else {
            int tailOffset = list[1] << 2;
            listNodes[tailOffset + 1] = (byte)node;
            listNodes[offset + 2] = list[1];
            listNodes[offset + 1] = -1;
            list[1] = (byte)node;
        }

        ++list[2];
    }

    private static void listUnlink(byte[] list, int node) {
        int offset = node << 2;
        byte prev = listNodes[offset + 2];
        byte next = listNodes[offset + 1];
        if (prev != -1) {
            listNodes[(prev << 2) + 1] = next;
        } else {
            list[0] = next;
        }

        if (next != -1) {
            listNodes[(next << 2) + 2] = prev;
        } else {
            list[1] = prev;
        }

        --list[2];
    }

    private static void initLinkedLists(int nodeCount) {
        freeList = new byte[3];
        activeListA = new byte[3];
        resetListHead(freeList);
        resetListHead(activeListA);
        activeListB = new byte[3];
        resetListHead(activeListB);
        listNodes = new byte[nodeCount << 2];
        particleData = new int[nodeCount << 3];

        for(int i = 0; i < nodeCount; ++i) {
            listNodes[i << 2] = (byte)i;
            listAppend(freeList, i);
        }

        particleFrames = new int[10];
        particleFrames[0] = 117440863;
        particleFrames[1] = 117440871;
        particleFrames[6] = 367;
        particleFrames[2] = 368;
        particleFrames[3] = 369;
        particleFrames[4] = 370;
        particleFrames[5] = 371;
        particleFrames[7] = 372;
        particleFrames[8] = 373;
        particleFrames[9] = 117440886;
    }

    private static void releaseLists() {
        listNodes = null;
        particleData = null;
        particleFrames = null;
        freeList = null;
        activeListA = null;
        activeListB = null;
    }

    private static int pollFreeNode(byte[] list) {
        // free list is empty
        byte tail;
        if((tail = freeList[1]) == -1) {
            return -1;
        }

        byte node = listNodes[tail << 2]; // last node of the free list
        listUnlink(freeList, node);  // unlink it from the free list
        listAppend(list, node); // append to target list

        return node;
    }

    private static void freeNode(byte[] list, int node) {
        listUnlink(list, node);
        listAppend(freeList, node);
    }

    private static void updateListA() {
        byte next;
        for(byte node = activeListA[0]; node != -1; node = next) {
            next = listNodes[(node << 2) + 1];
            updateParticleA(node);
        }

    }

    private static void updateListB() {
        byte next;
        for(byte node = activeListB[0]; node != -1; node = next) {
            next = listNodes[(node << 2) + 1];
            updateParticleB(node);
        }

    }

    private static void drawListA() {
        for(byte node = activeListA[0]; node != -1; node = listNodes[(node << 2) + 1]) {
            drawParticleA(node);
        }

    }

    private static void drawListB() {
        for(byte node = activeListB[0]; node != -1; node = listNodes[(node << 2) + 1]) {
            drawParticleB(node);
        }

    }

    // particle record: [0] x, [1] y, [2] z, [3] dx, [4] dy, [5] dz, [6] life, [7] frame set | decay shift << 8
    private static void spawnParticleA(int x, int y, int angle, int speed, int vz, int life, int decayShift, int frameSet) {
        // move the first free node into activeListA
        int node = pollFreeNode(activeListA);
        if(node == -1) {
            return;
        }
        particleData[ node << 3       ] = (x << 12); // x
        particleData[(node << 3) + 1 ] = (y << 12); // y
        particleData[(node << 3) + 2 ] = 0;         // z
        particleData[(node << 3) + 3 ] = sineTable[angle      ] / speed; // dx
        particleData[(node << 3) + 4 ] = sineTable[(angle + 128) & 511] / speed; // dy
        particleData[(node << 3) + 5 ] = vz;   // dz
        particleData[(node << 3) + 6 ] = life; // life
        particleData[(node << 3) + 7] &= -256; // clear frame set
        particleData[(node << 3) + 7] |= frameSet; // set frame set
        particleData[(node << 3) + 7] &= -65281; // clear decay shift
        particleData[(node << 3) + 7] |= decayShift << 8; // set decay shift
    }

    private static void updateParticleA(int node) {
        int life = particleData[(node << 3) + 6] - (frameDelta << (particleData[(node << 3) + 7] >> 8 & 255));
        particleData[(node << 3) + 6] = life;
        if(life > 2047)
            return;
        // get coordinates and velocities
        int x = particleData[ node << 3      ];
        int y = particleData[(node << 3) + 1];
        int z = particleData[(node << 3) + 2];
        int dx = particleData[(node << 3) + 3];
        int dy = particleData[(node << 3) + 4];
        int deltaZ = particleData[(node << 3) + 5];
        // update position
        int newX = x + dx * frameDelta;
        int newY = y + dy * frameDelta;

        // bounce off the ground, losing some speed
        int newZ;
        if((newZ = z + deltaZ * frameDelta) < 0) {
            deltaZ = -(deltaZ * 13 >> 4);
            newZ = 0;
        }
        // gravity
        int newDeltaZ = deltaZ - (frameDelta << 1);

        // life ran out: return node to the free list
        if(life <= 0)  {
            freeNode(activeListA, node);
            return;
        }

        // else save updated values
        particleData[ node << 3       ] = newX;
        particleData[(node << 3) + 1 ] = newY;
        particleData[(node << 3) + 2] = newZ;
        particleData[(node << 3) + 5] = newDeltaZ;
    }

    private static void drawParticleA(int node) {
        // get coordinates
        int x =  particleData[ node << 3       ] >> 12;
        int y = (particleData[(node << 3) + 1 ] >> 12) ;
        int z = (particleData[(node << 3) + 2 ] >> 12) ;
        int frameInfo = particleFrames[particleData[(node << 3) + 7] & 255];
        int frameMask = frameInfo >> 24 & 255;
        int baseFrame = frameInfo & 16777215;
        int step = particleData[(node << 3) + 6] >> 8;
        // too much life left: not drawn yet
        if ( step > 8 )
            return;
        // draw particle
        drawFrame(
                baseFrame + (step & frameMask),
                x - offsetX,
                y - z - boardOffsetY,
                Graphics.VCENTER | Graphics.HCENTER,
                0
        );
    }

    private static void spawnParticleB(int x, int y, int angle, int speed, int accelY, int life, int frameSet) {
        // get new node from free list, if none return
        int node = pollFreeNode(activeListB);
        if(node == -1) {
            return;
        }
        particleData[ node << 3       ] = (x << 12); // x
        particleData[(node << 3) + 1 ] = (y << 12); // y
        particleData[(node << 3) + 3 ] = sineTable[angle      ] / speed; // dx
        particleData[(node << 3) + 4 ] = sineTable[(angle + 128) & 511] / speed; // dy
        particleData[(node << 3) + 5 ] = accelY;   // change of dy
        particleData[(node << 3) + 6 ] = life; // life
        particleData[(node << 3) + 7] &= -256; // clear frame set
        particleData[(node << 3) + 7] |= frameSet; // set frame set
        particleData[(node << 3) + 7] &= -65281; // clear decay shift
        particleData[(node << 3) + 7] |= 256; // decay shift 1
    }

    private static void updateParticleB(int node) {
        int life = particleData[(node << 3) + 6] - (frameDelta << (particleData[(node << 3) + 7] >> 8 & 255)); // decrement life
        particleData[(node << 3) + 6] = life;
        if(life > 2047)
            return;

        int x   = particleData[ node << 3       ];//x
        int y   = particleData[(node << 3) + 1 ];//y
        int dx  = particleData[(node << 3) + 3 ];//dx
        int dy  = particleData[(node << 3) + 4 ];//dy

        int newX = x + dx * frameDelta;
        int newY = y + dy * frameDelta;
        int newDy = dy + particleData[(node << 3) + 5] * frameDelta;

        if (life > 0 && newX >> 12 >= -16 && newY >> 12 < 336) {
            particleData[ node << 3       ] = newX;
            particleData[(node << 3) + 1 ] = newY;
            particleData[(node << 3) + 4 ] = newDy;
            return;
        }
        freeNode(activeListB, node);
    }

    private static void drawParticleB(int node) {
        int mask;

        int x = particleData[ node << 3      ] >> 12;
        int y = particleData[(node << 3) + 1 ] >> 12;
        int frameInfo = particleFrames[particleData[(node << 3) + 7] & 255];
        int frameMask = frameInfo >> 24 & 255;
        mask = frameInfo & 16777215;

        int step;
        if(  
                ((step = particleData[(node << 3) + 6] >> 8) > 8)
        ) return;

        drawFrame(
                (step & frameMask) + mask,
                x,
                y,
                Graphics.VCENTER | Graphics.HCENTER,
                0
        );

    }

    private static void advanceAnimation() {
        // step the loading animation once more than 200 ticks have passed
        if(currentTime - loadingStepTime > 200) {
            waitForPaint();
            loadingStepTime = currentTime;
            ++loadingStep;
        }
    }

    private static void drawLoadingBar() {
        graphics.setColor(13107);

        if(fullClearNeeded) {
            graphics.fillRect(0, 0, SCR_W, SCR_H);

        } else
            graphics.fillRect(0, 158, 240, 4);

        if(baseFramesLoaded)
            drawFrame(2,120,160,Graphics.VCENTER | Graphics.HCENTER,0);

        graphics.setColor(16777215);
        graphics.fillRect((120 - 8) + (loadingStep & 3) * 4,179,4,4);
    }

    private static void showMessage(String text, int y) {
        if(messageBlock > 0) {
            return;
        } else {
            if(y >= 0)
                bonusPoints = (short)y;
            drawAlignedText(3, text, 15, bonusPoints, 210, 320 - bonusPoints - 54, 0, 0, 15, true);
            if(messageResetsInput)
                setInputState(-1, true);
        }
    }

    private static void drawPanel(int posX, int posY, int w, int h, int style, boolean fill) {
        drawFrame(style, posX, posY, Graphics.BOTTOM | Graphics.RIGHT, 0); // top-left corner
        drawFrame(style, posX + w, posY, Graphics.BOTTOM | Graphics.LEFT, 4); // top-right corner
        drawFrame(style, posX, posY + h, Graphics.TOP | Graphics.RIGHT, 3); // bottom-left corner
        drawFrame(style, posX + w, posY + h, Graphics.TOP | Graphics.LEFT, 2); // bottom-right corner
        int frameWidth = getFrameWidth(style + 1);
        int frameHeight = getFrameHeight(style + 1);

        int i;
        // clip to the panel including the top and left edges
        setClipRect(
                posX - frameWidth,
                posY - frameHeight,
                frameWidth + w,
                frameHeight + h
        );

        for(i = posX; i < w + posX; i += frameWidth) {
            drawFrame(style + 1, i, posY, Graphics.BOTTOM | Graphics.LEFT, 0); // top edge
        }
        for(i = posY; i < h + posY; i += frameWidth) {
            drawFrame(style + 1, posX, i, Graphics.TOP | Graphics.RIGHT, 3); // left edge
            if(fill)
                for(int j = posX; j < w + posX; j += frameWidth) {
                    drawFrame(106, j,i,Graphics.TOP | Graphics.LEFT, 0); // fill
                }
        }
        // right edge
        setClipRect(posX, posY, w + frameHeight, h);

        for(i = posY; i < h + posY; i += frameWidth) {
            drawFrame(style + 1, posX + w, i, Graphics.TOP | Graphics.LEFT, 1);
        }
        // bottom edge
        setClipRect(posX, posY, w, frameHeight + h);
        for(i = posX; i < w + posX; i += frameWidth) {
            drawFrame(style + 1, i, posY + h, Graphics.TOP | Graphics.LEFT, 5);
        }
        setClipRect(0, 0, SCR_W, SCR_H);
    }

    private static void drawBackground(int height) {
        graphics.setColor(10264);
        graphics.fillRect(0, 0, 240, height);
        if(height == 294) {
        setClipRect(0, 0, SCR_W, SCR_H);

            for(int i = 0; i < 240; i += 24) {
                drawFrame(0, i, 294, Graphics.TOP | Graphics.LEFT, 0);

                if(topBorderFlag == 1) {
                    drawFrame(1, i, 0, Graphics.TOP | Graphics.LEFT, 0);
                }
            }

            if(tickerLabel > 0)
                drawTicker();
        }
        setClipRect(0, 0, SCR_W, SCR_H);
    }
    
    private static void drawTicker() {
        int textHeight = fontHeight(3);
        setClipRect(0, 0, 240, 293);
        int textX;
        // restart the scroll once the text has left the screen
        if((textX = 240 - ((tickerTime - tickerStart) * 368 >> 12)) < -tickerWidth)
            tickerStart = tickerTime;

        int textY = 293 - textHeight;

        for(int i = 0; i < 240; i += 32) {
            // FILL
            drawFrame(106, i, textY, Graphics.TOP | Graphics.LEFT, 0);
        }
        graphics.setColor(16777215);
        drawText(3, strings[tickerLabel], textX, textY, Graphics.TOP | Graphics.LEFT);
            setClipRect(0, 0, SCR_W, SCR_H);
        int step;
        if((step = frameDelta) > 256) {
            step = 256;
        }
        tickerTime += step;
        return;
    }

    private static void setTicker(int label) {
        if(label != tickerLabel) {
            tickerTime = 0;
            tickerLabel = label;
            tickerStart = tickerTime;
            if(label != -1) {
                tickerWidth = textWidth(3, strings[tickerLabel]);
            }
        }
    }

    static {
        pngChunkData = new byte[4096];
        frameIndex = 0;
        strings = new String[216];
        lineTops = new short[175];
    }

    private static final int SCR_W = 240;
    private static final int SCR_H = 320;

    private static final int FLAG_GAME_OVER = 0x0004;
    private static final int FLAG_STATS     = 0x0008;
    private static final int FLAG_TUTORIAL  = 0x0010;

    private static final int ANIM_DELAY = 4000;

    public static int[] intBuffer;
    public static int status;
    public static byte[] dataBuffer = new byte[68958];
    public static int dataOffset;
    public static byte[] resourceData;
    public static byte[] chunkData;
    public static byte[] inflateBuffer;
    public static int[] pixels;
    public static boolean[] eventFlags = new boolean[111];
    public static int loadStep = 0;
    public static int stateTimer;
    public static int menuState;
    public static int menuSelection;
    public static int listOffset;
    public static int listLength;
    public static String messageText;
    public static short[] textLines = new short[120];
    public static int heldKeys;
    public static int releasedKeys;
    public static byte cursorRow;
    public static byte cursorCol;
    public static int menuOffset;
    public static int menuLength;
    public static int animCounter;
    public static byte gameMode;
    public static byte turnState;
    public static byte levelIndex;
    public static int boardWidth;
    public static int boardHeight;
    public static int anchorX;
    public static int anchorY;
    public static PlayerEntry[] players;
    // Per letter: low nibble is the score, high nibble the count left in the bag.
    public static byte[] letterValues;
    // Two bytes per cell: the letter (31 = empty, bit 7 = placed this turn), then the multiplier in the high nibble.
    public static byte[] board;
    public static byte tileSize;
    public static byte bonusType;
    public static byte activeCell;
    public static short turnsPlayed;
    public static byte moveCount;
    public static byte flags;
    // Seven tiles per player; bit 7 marks a held tile, the low five bits the letter.
    public static byte[] racks;
    public static byte handCount;
    public static int[] tileX;
    public static int rackShinePos;
    public static int rackRefillTime;
    public static int[] tileOffsetY;
    public static byte selectedSlot;
    public static byte blinkMask;
    public static String currentName;
    public static byte wordCount;
    public static byte[] wordLetters;
    public static short[] activeCells;
    public static byte activeCount;
    public static MessageEntry[] messageQueue;
    public static byte messageHead;
    public static int soundId;
    public static byte turnMessageMode;
    public static int finalScore;
    public static byte[] alphabet;

    private static void endTurn() {
        updatePlayerStats();
        turnsPlayed++;

        refillRack(currentPlayer);
        clearPopups();
        talliedScore = 0;
        if (gameMode == 2) {
            moveCount = 0;
        }
        turnScore = 0;
        wordCount = 0;
        if (handCount == 0) {
            enqueueMessage(0, 3, strings[173], 0x15, 0);
        } else {
            currentPlayer++;
            if (currentPlayer >= playerCount) {
                currentPlayer = 0;
            }
            activeCell = currentPlayer;
            countRackTiles();
            checkWinCondition(true);
            if ((flags & FLAG_GAME_OVER) != 0) {
                return;
            }
            if (turnsPlayed % playerCount == 0) {
                saveSlot(gameMode);
            }
            computeCrosses();
            if (bonusType != players[currentPlayer].alphaMode) {
                toggleZoom();
            }
            rackShinePos = -12 << 12;
        }
    }

    private static void finishGame() {
        if ((flags & FLAG_GAME_OVER) != 0) {
            return;
        }
        
        computeRanks();
        deleteSlot(gameMode);
        
        flags |= FLAG_GAME_OVER;
        
        finalGameTime = accumulatedTime;
    }

    private static void allocSlots() {
        racks = new byte[7 * playerCount];
        tileX = new int[7 * playerCount];
        tileOffsetY = new int[7 * playerCount];
        blinkMask = 0;
    }

    private static void freeSlots() {
        racks = null;
        tileX = null;
        tileOffsetY = null;
    }

    private static void countRackTiles() {
        int base = 7 * currentPlayer;
        handCount = 0;
        for (int i = 0; i < 7; i++) {
            if (((racks[base + i] >> 7) & 1) != 0) {
                handCount++;
            }
        }
    }

    private static void refillRack(int playerIndex) {
        int base = playerIndex * 7;
        int added = 0;
        int rank = 1;

        rackRefillTime = accumulatedTime;
        for (int k = 6; k >= 0; k--) tileOffsetY[base + k] = 0;

        int shifted = 0;
        for (int k = 6; k >= 0; k--) {
            if (shifted > 0) {
                racks[base + k + shifted] = racks[base + k];
                tileX[base + k + shifted] = tileX[base + k];
            }
            if (((racks[base + k] >> 7) & 1) == 0) shifted++;
        }
        for (int k = 0; k < shifted; k++) racks[base + k] = 0;

        if ((flags & FLAG_TUTORIAL) != 0) {
            if (turnsPlayed == 0 && base == 0) {
                int[] seed = {6, 0, 12, 4, 10, 20, 0};
                for (int k = 0; k < 1; k++) {
                    int v = seed[k];
                    racks[k] = (byte) (v | 0x80);
                    adjustBagCount((byte) v, -1);
                    added++;
                }
            } else if (turnsPlayed == 4 && handCount < 7) {
                byte raw = letterValues[26];
                int v = (raw >> 4) & 0xF;
                
                if (v > 0) {
                    adjustBagCount((byte) 26, -1);
                    for (int k = 0; k < 7; k++) {
                        if (((racks[k] >> 7) & 1) == 0) {
                            racks[k] = (byte) 0x9A;
                            break;
                        }
                    }
                }
            }
        }

        if (gameMode == 2 && turnsPlayed < 4 * playerCount && turnsPlayed % playerCount == 0) {
            for (int k = 6; k >= 0; k--) {
                byte card = drawTileFromBag();
                for (int j = 0; j < playerCount; j++) {
                    racks[j * 7 + k] = card;
                }
            }
        }

        for (int k = 6; k >= 0; k--) {
            if (((racks[base + k] >> 7) & 1) == 0) {
                byte card = drawTileFromBag();
                if (card != 0) added++;
                racks[base + k] = card;
                tileX[base + k] = (-rank * 96) << 12;
                rank++;
            } else {
                added++;
            }
        }
        
        if (bagCount == 0) playSound(25, 100, 1);
        else playSound(6, 100, 1);

        handCount = (byte) added;
        selectedSlot = -1;
    }

    private static int findClosestSlot() {
        if (handCount == 0) return 7;
        
        if (selectedSlot < 0) selectedSlot = (byte) (handCount >> 1);
        
        int best = 1337;
        int index = -1;
        
        for (int i = 0; i < 7; i++) {
            if (((racks[7 * currentPlayer + i] >> 7) & 1) != 0) {
                int dist = absValue(selectedSlot - i);
                if (dist <= best) {
                    best = dist;
                    index = i;
                }
            }
        }
        
        if (index == -1) index = 7;
        return index;
    }

    private static int takeRackLetter(byte kind) {
        int base = 7 * currentPlayer;
        int wildIndex = -1;
        byte cell;
        
        for (int i = 0; i < 7; i++) {
            if (((cell = racks[base + i]) & 31) == kind && (cell & 0x80) == 0x80) {
                return removeSlot(i);
            }
            if ((racks[base + i] & 31) == 26 && (cell & 0x80) == 0x80) {
                wildIndex = i;
            }
        }
        
        if (wildIndex != -1) {
            removeSlot(wildIndex);
            return -2;
        }
        return -1;
    }
    
    private static int removeSlot(int index) {
        int kind = racks[7 * currentPlayer + index] & 31;
        selectedSlot = (byte) index;
        
        racks[7 * currentPlayer + index] = (byte) (racks[7 * currentPlayer + index] ^ (1 << 7));
        handCount -= 1;
        
        return kind;
    }

    private static void updateSlots() {
        int base = 7 * currentPlayer;
        
        int target = 9;
        for (int i = 0; i < 7; i++) {
            int cur = tileX[base + i];
            int goal = (target << 12);
            
            int delta = ((goal - cur) * frameDelta) >> 7;
            int next = cur + delta;
            
            if ((delta > 0) && next > goal) next = goal;
            if ((delta < 0) && next < goal) next = goal;
            if (absValue(goal - next) < 1024) next = goal;
            
            tileX[base + i] = next;
            target += 24;
        }
        
        for (int i = 0; i < 7; i++) {
            byte cell = racks[base + i];
            int value = tileOffsetY[base + i];
            int next;

            if (((cell >> 6) & 1) == 1) {
                next = value + ((value >> 4) + (frameDelta << 8));
            } else {
                next = value - ((value >> 4) + (frameDelta << 8));
            }

            if (next < 0) next = 0;
            if (next > (13 << 12)) next = (13 << 12);
            tileOffsetY[base + i] = next;
        }

        if ((accumulatedTime - rackRefillTime) < ANIM_DELAY) {
            int chance = (randomPositive() & 1023);
            if (chance < frameDelta) {
                int x = randomPositive() & 15;
                int y = randomPositive() & 15;
                
                if ((x < boardWidth) && (y < boardHeight)) {
                    int idx = y * boardWidth + x;
                    if ((board[idx << 1] & 31) != 31) {
                        spawnParticleA(x * tileSize, y * tileSize, 0, 9999, 1, 2047, 2, 9);
                    }
                }
            }
        }
    }

    private static int addSlot(int kind) {
        int slot;
        byte taken, cellKind;

        for (slot = 0; slot < 7; slot++) {
            taken = (byte) ((racks[7 * currentPlayer + slot] >> 7) & 1);
            cellKind = (byte) (racks[7 * currentPlayer + slot] & 31);
            if ((taken == 0) && (kind == cellKind)) {
                racks[7 * currentPlayer + slot] = (byte) (racks[7 * currentPlayer + slot] | (1 << 7));
                handCount++;
                tileOffsetY[7 * currentPlayer + slot] = (25 << 12);
                break;
            }
        }
        return slot;
    }

    private static boolean drawRackTile(int slot, int base) {
        byte cell = racks[base + slot];
        int extra = (cell & 31 & 0x40) == 0 ? letterValues[(cell & 31 & 0x1F)] & 0x0F : 0;
        if (((cell >> 7) & 1) == 0) return false;
        int yPos = 271 + (tileOffsetY[base + slot] >> 12);
        int xPos = tileX[base + slot] >> 12;
        
        if ((flags & FLAG_STATS) == 0) {
            drawFrame(36, xPos, yPos, Graphics.TOP | Graphics.LEFT, 0);
            drawFrame(79 + (cell & 31), xPos, yPos + 2, Graphics.TOP | Graphics.LEFT, 0);
            drawFrame(41 + extra, (xPos + 22) - 1, (yPos + 22) - 2, Graphics.BOTTOM | Graphics.RIGHT, 0);
        } else {
            drawFrame(40, xPos, yPos, Graphics.TOP | Graphics.LEFT, 0);
        }

        if ((rackShinePos < (9 << 12)) && ((rackShinePos >> 12) - slot >= 0) && ((rackShinePos >> 12) - slot < 3)) {
            drawFrame(348 + ((rackShinePos >> 12) - slot), xPos + 1, yPos + 2, Graphics.TOP | Graphics.LEFT, 0);
        }
        return true;
    }

    private static void drawRack(boolean showMenuIcon) {
        drawRackBar();
        int base = 7 * currentPlayer;
        int y = 9;
        setClipRect(0, 0, SCR_W, SCR_H - 24);
        for (int i = 0; i < 7; i++) {
            drawRackTile(i, base);
            y += 24;
        }
        rackShinePos += frameDelta << 6;
        setClipRect(0, 0, SCR_W, SCR_H);
        y += 5;
        int icon = 408;
        if (phase == 7) {
            MessageEntry btn = messageQueue[messageHead & 3];
            if (btn.kind == 8 || btn.kind == 9 || btn.kind == 14) icon = 411;
        } else {
            int variant = accumulatedTime >> 7 & blinkMask;
            if (variant == 3) variant = 1;
            icon = 408 + variant;
        }
        drawFrame(icon, y, 271, Graphics.TOP | Graphics.LEFT, 0);

        if (showMenuIcon) {
            y += 24;
            int menuIconVariant = 0;
            if ((phase == 6) || (phase == 4)) {
                menuIconVariant++;
            }
            drawFrame(412 + menuIconVariant, y, 271, Graphics.TOP | Graphics.LEFT, 0);
        }
    }

    private static void shuffleSlots() {
        int base = 7 * currentPlayer;
        for (int i = 0; i < 7; i++) {
            int swapIndex = randomPositive() % 7;
            byte tmp = racks[base + i];
            racks[base + i] = racks[base + swapIndex];
            racks[base + swapIndex] = tmp;
            int swap = tileX[base + i];
            tileX[base + i] = tileX[base + swapIndex];
            tileX[base + swapIndex] = swap;
        }
        playSound(22, 100, 1);
    }

    private static void sortSlots() {
        int base = 7 * currentPlayer;
        byte first, second;
    
        for (int i = 0; i < 7; i++) {
            for (int j = i; j < 7; j++) {
                first = racks[base + i];
                second = racks[base + j];
                if ((second & 31) < (first & 31)) {
                    racks[base + i] = second;
                    racks[base + j] = first;
                    int swap = tileX[base + i];
                    tileX[base + i] = tileX[base + j];
                    tileX[base + j] = swap;
                }
            }
        }
        playSound(23, 100, 1);
    }

    private static void allocWordScratch() {
        wordLetters = new byte[boardWidth];
        currentName = "";
    }

    private static void freeWordScratch() {
        wordLetters = null;
        currentName = null;
    }

    private static void resetCounters() {
        wordCount = 0;
        turnScore = 0;
    }

    private static int scoreWord(byte[] letters, int count, int x, int y, int dir) {
        int mult = 1;
        int sum = 0;
        int dx = 0;
        int dy = 0;
        
        if (dir == 0) {
            dx = 1;
        } else {
            dy = 1;
        }
        
        for (int k = 0; k < count; k++) {
            int mul = board[((y * boardWidth + x) << 1) + 1] >> 4;
            mult *= wordBonusFactor(mul);
            sum += letterScore(letters[k], mul);
            x += dx;
            y += dy;
        }
        
        return sum * mult;
    }

    private static int wordBonusFactor(int bonusKind) {
        switch (bonusKind) {
            case 3:
            case 5: return 2;
            case 4: return 3;
            default: return 1;
        }
    }

    private static int letterScore(int letter, int bonusKind) {
        int score = ((letter & 0x40) == 0) ? letterValues[letter & 31] & 0x0F : 0;
        switch (bonusKind) {
            case 1: return score * 2;
            case 2: return score * 3;
            default: return score;
        }
    }

    private static boolean submitWord() {
        currentName = "";
        wordCount = 0;
        turnScore = 0;
        resetScoreTally();
        
        if (activeCount == 0) {
            showTurnMessage(2);
            return true;
        }
        
        short firstCell = activeCells[0];
        int firstX = firstCell >> 8;
        int firstY = firstCell & 0xff;
        int maxX = firstX;
        int maxY = firstY;
        int minX = firstX;
        int minY = firstY;
        int spreadX = 0;
        int spreadY = 0;

        for (int k = 1; k < activeCount; k++) {
            short cell = activeCells[k];
            int cx = cell >> 8;
            int cy = cell & 0xff;
            
            if (cx < minX) minX = cx;
            if (cx > maxX) maxX = cx;
            if (cy < minY) minY = cy;
            if (cy > maxY) maxY = cy;
            
            spreadX += absValue(firstX - cx);
            spreadY += absValue(firstY - cy);
        }

        if (moveCount == 0) {
            if ((gameMode != 2) && ((board[anchorY * boardWidth + anchorX << 1] & 31) == 31)) {
                resetCursor();
                enqueueMessage(0, 0, strings[139], 0x11, 0);
                return false;
            }
            if (activeCount == 1) {
                resetCursor();
                enqueueMessage(0, 0, strings[140], 0x11, 0);
                return false;
            }
        }

        if ((spreadX != 0) && (spreadY != 0)) {
            resetCursor();
            enqueueMessage(0, 0, strings[136], 0x11, 0);
            return false;
        }
        
        int horizontal = 0;
        int vertical = 0;
        int len = 0;
        int code;
        
        if (spreadX != 0) {
            minX = findRowWordEdge(minX, firstY, 0, boardWidth - 1, -1);
            maxX = findRowWordEdge(maxX, firstY, 0, boardWidth - 1, 1);
            horizontal = 1;
            len = maxX - minX + 1;
        }
        if (spreadY != 0) {
            minY = findColumnWordEdge(firstX, minY, 0, boardHeight - 1, -1);
            maxY = findColumnWordEdge(firstX, maxY, 0, boardHeight - 1, 1);
            vertical = 1;
            len = maxY - minY + 1;
        }
        if (len > 0) {
            if ((code = checkAndScoreWord(minX, minY, horizontal, vertical, len)) != 0) {
                turnScore = 0;
                resetCursor();
                enqueueMessage(0, 0, replacePlaceholder(strings[code], currentName, 1), 0x11, 0);
                return false;
            }
            wordCount += 1;
        }
        int placed;
        
        if (horizontal == 1) {
            placed = checkCrossWordsAlongRow(minX, maxX, firstY);
        } else if (vertical == 1) {
            placed = checkCrossWordsAlongColumn(minY, maxY, firstX);
        } else {
            placed = checkCrossWordsAlongRow(minX, maxX, firstY);
            
            if (placed >= 0) {
                currentName = new StringBuffer().append(currentName).append('\n').toString();
                placed += checkCrossWordsAlongColumn(minY, maxY, firstX);
            }
            
            if (placed == 0) {
                resetCursor();
                enqueueMessage(0, 0, strings[138], 0x11, 0);
                return false;
            }
        }
        
        if (placed < 0) {
            turnScore = 0;
            String message = replacePlaceholder(strings[141], currentName, 1);
            resetCursor();
            enqueueMessage(0, 0, message, 0x11, 0);
            return false;
        }
        
        wordCount += placed;
        
        if ((placed == 0) && (activeCount == len) && (moveCount > 0)) {
            resetCursor();
            enqueueMessage(0, 0, strings[138], 0x11, 0);
            return false;
        }
        
        if ((dictCheckOff == 1) && (playerKinds[currentPlayer] == 0)) {
            resetCursor();
            setPhase(0);
            turnMessageMode = 3;
            setPhase(12);
            if (activeCount == 7) {
                awardBingoBonus();
            }
        } else {
            turnMessageMode = 1;
            setPhase(12);
            if (activeCount == 7) {
                awardBingoBonus();
            }
        }
        return true;
    }

    private static int checkCrossWordsAlongRow(int from, int to, int row) {
        int count = 0;
        
        for (int x = from; x <= to; x++) {
            if ((board[(row * boardWidth + x << 1)] & 0x80) == 0x80) {
                int lo = findColumnWordEdge(x, row, 0, boardHeight - 1, -1);
                int hi = findColumnWordEdge(x, row, 0, boardHeight - 1, 1);
                
                if ((hi - lo) != 0) {
                    if (wordCount > 0) {
                        currentName = new StringBuffer().append(currentName).append('\n').toString();
                    }
                    if (checkAndScoreWord(x, lo, 0, 1, hi - lo + 1) != 0) {
                        return -32;
                    }
                    count++;
                }
            }
        }
        return count;
    }

    private static int checkCrossWordsAlongColumn(int from, int to, int col) {
        int count = 0;
        
        for (int y = from; y <= to; y++) {
            if ((board[(y * boardWidth + col << 1)] & 0x80) == 0x80) {
                int lo = findRowWordEdge(col, y, 0, boardWidth - 1, -1);
                int hi = findRowWordEdge(col, y, 0, boardWidth - 1, 1);
                
                if ((hi - lo) != 0) {
                    if (wordCount > 0) {
                        currentName = new StringBuffer().append(currentName).append('\n').toString();
                    }
                    if (checkAndScoreWord(lo, y, 1, 0, hi - lo + 1) != 0) {
                        return -16;
                    }
                    count++;
                }
            }
        }
        return count;
    }

    private static int findRowWordEdge(int x, int y, int lo, int hi, int step) {
        while (((x += step) >= lo) && (x <= hi) && ((board[(y * boardWidth + x << 1)] & 31) != 31)) {}
        return x - step;
    }

    private static int findColumnWordEdge(int x, int y, int lo, int hi, int step) {
        while (((y += step) >= lo) && (y <= hi) && ((board[(y * boardWidth + x << 1)] & 31) != 31)) {}
        return y - step;
    }

    private static int findRowEnd(int x, int y, int lo, int hi, int step) {
        while (true) {
            if (((x += step) < lo) || (x > hi)) {
                return x - step;
            }
            if ((board[(y * boardWidth + x << 1)] & 31) != 31) {
                return x - (step << 1);
            }
        }
    }

    private static int findColumnEnd(int x, int y, int lo, int hi, int step) {
        while (true) {
            int next = y + step;
            if (next < lo || next > hi) {
                return next - step;
            }
            y = next;
            if ((board[(y * boardWidth + x << 1)] & 31) != 31) {
                return y - (step << 1);
            }
        }
    }

    private static int checkAndScoreWord(int x, int y, int dx, int dy, int count) {
        int mult = 1;
        int sum = 0;
        int startX = x;
        int startY = y;
        byte cell;
        byte mul;
        
        if ((dictCheckOff != 1) && (count > 15)) {
            currentName = "";
            return 142;
        }
        
        for (int k = 0; k < count; k++) {
            int idx = y * boardWidth + x;
            
            if (((cell = board[(idx << 1)]) & 31) == 31) {
                currentName = "";
                return 137;
            }
            
            mul = board[((idx << 1) + 1)];
            int points = letterScore(cell, mul >> 4);
            int letter = cell & 31;
            mult *= wordBonusFactor(mul >> 4);
            sum += points;
            wordLetters[k] = (byte) letter;
            currentName = new StringBuffer().append(currentName).append((char) (alphabet[letter] & 0xff)).toString();
            x += dx;
            y += dy;
        }
        
        if (((dictCheckOff != 1) && !isWord(wordLetters, count))) {
            markWrongWord(startX, startY, dx, dy, count);
            currentName = currentName.substring(currentName.indexOf("\n") + 1);
            return 141;
        }
        
        int total = sum * mult;
        turnScore += total;
        currentName = new StringBuffer().append(currentName).append("(\u00132:").append(total).append("\u00131:)").toString();
        
        queueWordScore(startX, startY, count, total, 1 - dx);
        expandBounds(startX, startY, dy, count);
        return 0;
    }

    // Ends the turn for good: the word's score and the counters of the result pages.
    private static void updatePlayerStats() {
        PlayerEntry player = players[currentPlayer];
        player.score += turnScore;
        player.turnsTaken++;
        if (activeCount == 0) {
            player.turnsWithoutWord++;
        } else {
            player.wordsMade += wordCount;
            moveCount++;
        }
        // best word: every player starts on the empty row
        if (gameMode == 2) {
            createBoard();
        }
    }

    // Whether the game is over: the goal is reached, the rounds are played or bag and rack are empty.
    private static boolean checkWinCondition(boolean end) {
        boolean over = bagCount == 0 && handCount == 0;
        if (gameMode == 2) {
            over = turnsPlayed >= 4 * playerCount;
        } else if (goalType == 1) {
            over |= turnsPlayed / playerCount >= goalLimit;
        } else if (goalType == 2) {
            for (int p = 0; p < playerCount; p++) {
                over |= players[p].score >= goalLimit;
            }
        } else if (goalType == 3 && gameMode == 1) {
            over |= players[currentPlayer].timeMs >= goalLimit * 60000;
        }
        if (over && end) {
            enqueueMessage(0, 3, strings[gameMode == 2 ? 168 : 168 + goalType], 0x15, 0);
            if (gameMode == 2) {
                flags |= 2;
            }
            finishGame();
        }
        return over;
    }

    private static void fillBag() {
        letterValues = new byte[27];
        bagCount = 0;
        for (int i = 0; i < 27; i++) {
            letterValues[i] = letterDistribution[i];
            bagCount += (letterDistribution[i] >> 4) & 0xF;
        }
    }

    // Takes a random tile out of the bag; 0 when the bag is empty.
    private static byte drawTileFromBag() {
        if (bagCount <= 0) {
            return 0;
        }
        int left = randomPositive() % bagCount;
        byte letter = 0;
        while ((left -= (letterValues[letter] >> 4) & 0xF) >= 0) {
            letter++;
        }
        adjustBagCount(letter, -1);
        return (byte) (letter | 0x80);
    }

    private static void adjustBagCount(byte letter, int delta) {
        letterValues[letter] += delta << 4;
        bagCount += delta;
    }

    public static int pngWidth;
    public static int pngHeight;
    public static final byte[] IEND_TAG = "IEND".getBytes();
    public static final byte[] IDAT_TAG = "IDAT".getBytes();
    public static byte[] resourceBytes;
    public static Object[] imageCache;
    public static byte[] wordList;
    public static byte[] wordIndex;
    public static int keyReleased;
    public static int menuCount;
    public static int menuTimer;
    public static int messageTimer;
    public static int messageType;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int boardOrigin;
    public static int scrollTargetX;
    public static int scrollTargetY;
    public static int scrollTimer;
    public static short targetScore;
    public static byte bagCount;
    public static byte[] crossSums;
    public static int[] cellFlags;
    public static byte hoverX;
    public static byte hoverY;
    public static byte previousPhase;
    /*  column in the high byte, row in the low byte */
    public static short cursorPos;
    public static short cursorDelta;
    public static short chainLength;
    public static short chainScore;
    public static byte repeatDx;
    public static byte repeatDy;
    public static byte moveMinX;
    public static byte moveMinY;
    public static byte moveMaxX;
    public static byte moveMaxY;
    public static byte moveClamp;
    public static int effectBaseFrame;
    public static int effectLength;
    public static int effectStep;
    public static byte crossPoints;
    public static byte wordPoints;
    public static byte wordMultiplier;
    public static boolean gameExitPending;

    /*  subtracts the letters left on each rack, hands the total to a player with an empty rack,
     *  then ranks the players; the rank is stored shifted left, the low bit marks a tie
     */
    private static void computeRanks() {
        int award = 0;
        int emptyRackPlayer = -1;
        if ((flags & 2) == 0) {
            for (int p = 0; p < playerCount; p++) {
                int base = p * 7;
                int penalty = 0;
                for (int i = 0; i < 7; i++) {
                    byte h = racks[base + i];
                    if (((h >> 7) & 1) == 1) {
                        int v = 0;
                        if ((h & 0x40) == 0) {
                            v = (letterValues[h & 0x1f] & 0xf);
                        }
                        penalty += v;
                    }
                }
                if (penalty == 0) {
                    emptyRackPlayer = p;
                }
                players[p].delta = (byte) (-penalty);
                players[p].score -= penalty;
                if (players[p].score < 0) {
                    players[p].score = 0;
                }

                award += penalty;
            }
            if (emptyRackPlayer >= 0) {
                players[emptyRackPlayer].score += award;
                players[emptyRackPlayer].delta = (byte) award;
            }
        }

        byte[] ranks = new byte[playerCount];
        for (int i = 0; i < playerCount; i++) {
            ranks[i] = (byte) (i << 1);
            players[i].rank = 0;
        }

        short lastScore = -1;
        int lastRank = -1;
        int lastPlayer = -1;
        for (int rank = 0; rank < playerCount; rank++) {
            int curPlayer = 0;
            short curScore = -1;
            for (int i = 0; i < playerCount; i++) {
                if (players[i].rank != -1 && players[i].score > curScore) {
                    curScore = players[i].score;
                    curPlayer = i;
                }
            }

            if (curScore == lastScore) {
                ranks[lastPlayer] |= 1;
                ranks[curPlayer] = (byte) (lastRank | 1);
            } else {
                ranks[curPlayer] = (byte) (rank << 1);
                lastRank = rank << 1;
            }
            players[curPlayer].rank = -1;
            lastScore = curScore;
            lastPlayer = curPlayer;
        }

        for (int i = 0; i < playerCount; i++) {
            players[i].rank = ranks[i];
        }
    }

    private static String buildRankingPage() {
        turnScore = 0;
        String str = strings[147];
        int current = -1;
        byte lastRank = -1;
        for (int round = 0; round < playerCount; round++) {
            for (int i = 0; i < playerCount; i++) {
                byte owner = players[i].rank;
                if ((owner >> 1) == round) {
                    if (lastRank != owner) {
                        current++;
                    }

                    String name = "\u0019" + (41 + i) + ":";
                    String result = replacePlaceholder(strings[148 + current], name, 1);

                    str = str + replacePlaceholder(result, "" + players[i].score, 2);
                    lastRank = owner;
                }
            }
        }

        str = str + "\u0019200:";
        if (gameMode != 2) {
            str = str + replacePlaceholder(strings[153], "" + turnsPlayed / playerCount, 1);
        }

        return str + replacePlaceholder(strings[154], formatTime(finalGameTime / 1000, false), 1);
    }

    private static void drawTile(int x, int y, int tile) {
        int league = 0;
        if ((tile & 0x1f & 0x40) == 0) {
            league = (letterValues[tile & 0x1f & 0x1f] & 0xf);
        }

        drawFrame(36, x, y, Graphics.TOP | Graphics.LEFT, 0);
        drawFrame(79 + (tile & 0x1f), x, y + 2, Graphics.TOP | Graphics.LEFT, 0);
        drawFrame(41 + league, x + 22 - 1, y + 22 - 2, Graphics.BOTTOM | Graphics.RIGHT, 0);
    }

    private static void drawPlayerTimers(int col, int y, int colOffs, int gap) {
        for (int p = 0; p < playerCount; p++) {
            int line = p & gap;
            int x = col - colOffs + line * colOffs;
            if (line == 0) {
                x -= 18;
            } else {
                x += 18;
            }

            drawFrame(playerKinds[p] != 0 ? 9 + p : 5 + p, x, y, Graphics.TOP | Graphics.LEFT, 0);
            if (playerKinds[p] >= 1) {
                drawFrame(14 + playerKinds[p] - 1, x, y, Graphics.TOP | Graphics.LEFT, 0);
            }

            int sec = players[p].timeMs / 1000;
            drawText(3, formatTime((goalLimit * 60) - sec, false), x + colOffs, y + 1, Graphics.TOP | Graphics.RIGHT);

            if (line == gap) {
                y += 25;
            }
        }
    }

    private static void drawPlayerScores(int col, int y, int colOffs, int gap) {
        for (int p = 0; p < playerCount; p++) {
            int line = p & gap;
            int x = col - colOffs + line * colOffs;

            if (line == 0) {
                x -= 18;
            } else {
                x += 18;
            }

            drawFrame(playerKinds[p] != 0 ? 9 + p : 5 + p, x, y, Graphics.TOP | Graphics.LEFT, 0);
            if (playerKinds[p] >= 1) {
                drawFrame(14 + playerKinds[p] - 1, x, y, Graphics.TOP | Graphics.LEFT, 0);
            }

            int score = players[p].score;
            if (currentPlayer == p) {
                score += turnScore;
            }

            graphics.setColor(0x95C9FF);
            drawText(4, "" + score, x + colOffs, y + 1, Graphics.TOP | Graphics.RIGHT);
            if (line == gap) {
                y += 25;
            }
        }
    }

    private static void drawRackBar() {
        int x = 0;
        drawFrame(301, 0, 267, Graphics.TOP | Graphics.LEFT, 0);
        x += 16;
        for (; x < 177; x += 84) {
            drawFrame(302, x, 267, Graphics.TOP | Graphics.LEFT, 0);
        }
        drawFrame(303, 177, 267, Graphics.TOP | Graphics.LEFT, 0);

        for (int i = 193; i < 240; i += 42) {
            drawFrame(304, i, 267, Graphics.TOP | Graphics.LEFT, 0);
        }

        if (phase != 7) {
            drawFrame(305, 120, 315, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
    }

    private static void drawStatusBar() {
        int blink = (accumulatedTime >> 8) & 3;
        graphics.setColor(0xFFFFFF);

        if (gameMode != 2) {
            drawFrame(307, 9, 6, Graphics.TOP | Graphics.LEFT, 0);
            if (bagCount > 0 || blink < 2) {
                drawText(3, "" + bagCount, 27, 5, Graphics.TOP | Graphics.LEFT);
            }
        }

        int realScore = players[activeCell].score;
        if (currentPlayer == activeCell) {
            realScore += talliedScore;
        }

        // the shown score moves towards the real one in 20.12 fixed point
        int animatedScore = players[activeCell].displayScore;
        int target = realScore << 12;

        int dv = frameDelta << 6;
        if (animatedScore < target) {
            animatedScore += dv;
            if (animatedScore > target) {
                animatedScore = target;
            }
        } else if (animatedScore > target) {
            animatedScore -= dv;
            if (animatedScore < target) {
                animatedScore = target;
            }
        }

        players[activeCell].displayScore = animatedScore;

        String text = "" + (animatedScore >> 12);
        drawText(3, text, 231, 5, Graphics.TOP | Graphics.RIGHT);
        int width = textWidth(3, text);
        int endX = 231 - width;

        drawFrame(playerKinds[activeCell] != 0 ? 9 + activeCell : 5 + activeCell, endX, 4, Graphics.TOP | Graphics.RIGHT, 0);
        if (playerKinds[activeCell] >= 1) {
            drawFrame(14 + playerKinds[activeCell] - 1, endX, 4, Graphics.TOP | Graphics.RIGHT, 0);
        }

        if (goalType == 0) {
            return;
        }

        if (gameMode == 2) {
            int round = (turnsPlayed / playerCount) + 1;
            if (round > 4) {
                round = 4;
            }

            drawText(3, round + "/4", 120, 5, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        switch (goalType) {
            case 1: {
                int turnsLeft = goalLimit - (turnsPlayed / playerCount);
                if ((turnsLeft <= 1) && (blink >= 2)) {
                    text = "";
                } else {
                    text = "" + turnsLeft;
                }
                width = textWidth(3, "0");
                break;
            }

            case 2:
                text = "" + (goalLimit - players[activeCell].score);
                width = textWidth(3, "00");
                break;

            case 3:
                text = formatTime((goalLimit * 60) - (players[activeCell].timeMs / 1000), true);
                width = textWidth(3, "0:00");
                break;

            default:
                break;
        }

        int icon = 308 + (goalType - 1);
        int iconWidth = getFrameWidth(icon);
        int centerX = 120 - ((width + iconWidth) >> 1);

        drawFrame(icon, centerX, 4, Graphics.TOP | Graphics.LEFT, 0);
        drawText(3, text, centerX + iconWidth, 5, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawRackCursor() {
        int x = 24 * cursorCol + 9;
        if (cursorCol >= 7) {
            x += 5;
        }

        drawFrame(382 + ((accumulatedTime >> 8) & 1), x - 2, 269, Graphics.TOP | Graphics.LEFT, 0);
    }

    private static void drawCellCursor(int x, int y, int blinkBits, int cell) {
        if (bonusType != 0) {
            int f = 382;
            if ((board[cell << 1] & 0x1f) != 31) {
                f = 382 + ((board[(cell << 1) + 1] >> 4) << 1);
            }
            drawFrame(f + ((accumulatedTime >> 8) & blinkBits), x - 3, y - 3, Graphics.TOP | Graphics.LEFT, 0);
            return;
        }

        int f = 394;
        if ((board[cell << 1] & 0x1f) != 31) {
            f = 394 + ((board[(cell << 1) + 1] >> 4) << 1);
        }
        drawFrame(f + ((accumulatedTime >> 8) & blinkBits), x - 4, y - 4, Graphics.TOP | Graphics.LEFT, 0);
    }

    private static void setupGame() {
        bonusType = 1;
        if (gameMode == 2) {
            bonusType = 0;
        }

        toggleZoom();

        activeCells = new short[7];

        allocMessageQueue();
        allocScoreTally();
        allocMarkedCells();
        allocPopups();
        initLinkedLists(32);

        bonusPoints = -1;
        setInputState(0, true);

        phase = 1;
        resetTurn();
        previousPhase = 0;
        showTurnMessage(0);
    }

    private static void teardownGame() {
        releaseLists();
        freeMarkedCells();
        freePopups();
        freeScoreTally();
        freeMessageQueue();

        activeCells = null;
    }

    private static void handleSelectKey(int target) {
        if (target != 13) {
            playSound(17, 100, 1);
        }

        if (target == 10) {
            players[currentPlayer].displayScore = players[currentPlayer].score << 12;
            turnScore = 0;
            talliedScore = 0;
            activeCell = currentPlayer;

            enqueueMessage(0, 0, replacePlaceholder(strings[135], "\u0019" + (41 + currentPlayer) + ":", 1), 8, 0);
        }
    }

    private static void setPhase(int newPhase) {
        resetKeys();

        repeatDy = 0;
        repeatDx = 0;

        if (newPhase == 99) {
            return;
        }

        if (phase <= 5) {
            previousPhase = phase;
        }
        phase = (byte) newPhase;
        bonusPoints = -1;
        setInputState(0, true);

        switch (newPhase) {
            case 1:
                cursorCol = (byte) findClosestSlot();
                cursorRow = 0;
                return;

            case 3:
                finishGame();
                showNextResultPage();
                return;

            case 4:
                countMarkedTiles();
                return;

            case 6:
                buildTileMenu();
                return;

            case 8:
                if (!submitWord()) {
                    turnScore = 0;
                }
                return;

            case 9:
                exchangeMarkedTiles();
                return;

            case 10:
                commitPlacedTiles();
                return;

            case 13:
                phase = 99;
                if (!checkNewRecords()) {
                    gameExitPending = true;
                }
                return;

            case 14:
                flags |= 2;
                enqueueMessage(2, 3, strings[128], 8, 0);
                break;

            default:
                break;
        }
    }

    private static void updateStartMarker() {
        if (moveCount == 0 && gameMode != 2 && (board[(anchorY * boardWidth + anchorX) << 1] & 0x1f) == 31) {
            hoverX = (byte) anchorX;
            hoverY = (byte) anchorY;
            return;
        }

        hoverX = -1;
    }

    private static void resetTurn() {
        activeCount = 0;
        chainLength = 0;
        chainScore = 0;
        clearMarkedCells();
        updateStartMarker();

        if (gameMode == 2 && currentPlayer == 0 && turnsPlayed < (playerCount * 4)) {
            findBestWordForRound(turnsPlayed / playerCount);
        }

        if (playerKinds[currentPlayer] != 0) {
            setPhase(11);
            startBotTurn();
            showTutorialHints(11);
            return;
        }

        cursorDelta = 0;
        setPhase(0);
        cursorPos = (short) (anchorX << 8 | anchorY);
        if (gameMode == 2) {
            cursorPos = 0;
        }
        cursorCol = (byte) (cursorPos >> 8);
        cursorRow = (byte) (cursorPos & 0xff);
        repeatDx = 0;
        repeatDy = 0;
        moveClamp = 0;
        showTutorialHints(0);
    }

    private static void readInputs(int key, int minX, int minY, int maxX, int maxY, int clamp) {
        int colDelta = 0;
        int rowDelta = 0;

        if (keyMatches(key, 131072)) {
            rowDelta = -1;
        }
        if (keyMatches(key, 131074)) {
            rowDelta = 1;
        }
        if (keyMatches(key, 131076)) {
            colDelta = -1;
        }
        if (keyMatches(key, 131078)) {
            colDelta = 1;
        }

        if (colDelta != 0) {
            repeatDx = (byte) colDelta;
        }
        if (rowDelta != 0) {
            repeatDy = (byte) rowDelta;
        }

        moveMinX = (byte) minX;
        moveMinY = (byte) minY;
        moveMaxX = (byte) maxX;
        moveMaxY = (byte) maxY;
        moveClamp = (byte) clamp;
        lastRepeatTime = accumulatedTime;

        if (colDelta != 0 || rowDelta != 0) {
            moveCursorBy(colDelta, rowDelta, minX, minY, maxX, maxY, clamp);
        }
    }

    private static void tickGame() {
        // held direction keys repeat every 150 time units
        if ((accumulatedTime - lastRepeatTime) > 150) {
            lastRepeatTime = accumulatedTime;
            if (repeatDx != 0 || repeatDy != 0) {
                if (phase != 1 && phase != 4) {
                    moveCursorBy(repeatDx, repeatDy, moveMinX, moveMinY, moveMaxX, moveMaxY, moveClamp);
                } else {
                    repeatRackCursorMove();
                }
            }
        }

        updateListB();
        updateListA();

        if (phase == 12) {
            updateScoreTally();
            return;
        }

        if (phase != 7) {
            if (playerKinds[currentPlayer] != 0 && phase == 11) {
                placeWordStep();
            }

            players[currentPlayer].timeMs += frameDelta;
            return;
        }

        if ((flags & FLAG_STATS) == 0 && phase != 3) {
            players[currentPlayer].timeMs += frameDelta;
        }
    }

    /*  clamp == 0 wraps the cursor around the bounds, otherwise it stops at them */
    private static void moveCursorBy(int dColumn, int dRow, int colmin, int rowmin, int colmax, int rowmax, int clamp) {
        int newColumn = cursorCol + (byte) dColumn;
        int newRow = cursorRow + (byte) dRow;

        if (clamp == 0) {
            if (newColumn < colmin) {
                newColumn = colmax - 1;
            }
            if (newColumn >= colmax) {
                newColumn = colmin;
            }
            if (newRow < rowmin) {
                newRow = rowmax - 1;
            }
            if (newRow >= rowmax) {
                newRow = rowmin;
            }
        } else {
            if (newColumn < colmin) {
                newColumn = colmin;
            }
            if (newColumn >= colmax) {
                newColumn = colmax - 1;
            }
            if (newRow < rowmin) {
                newRow = rowmin;
            }
            if (newRow >= rowmax) {
                newRow = rowmax - 1;
            }
        }
        cursorCol = (byte) newColumn;
        cursorRow = (byte) newRow;
    }

    private static void flushPendingMoves() {
        while (activeCount > 0) {
            popChainCell(true);
        }
    }

    /*  takes the last placed tile back to the rack; unless skip is set, the cursor returns to its cell */
    private static void popChainCell(boolean silent) {
        if (activeCount == 0) {
            return;
        }

        short e = activeCells[activeCount - 1];
        int ex = (byte) (e >> 8);
        int ey = (byte) (e & 0xff);
        int ind = ey * boardWidth + ex;
        byte h = board[ind << 1];
        int mod = (board[(ind << 1) + 1] >> 4);
        board[(ind << 1) + 1] = (byte) (mod << 4 | mod);

        if ((h & 0x40) == 64) {
            h = 26;
        }

        spawnParticleA(ex * tileSize + (tileSize >> 1) - 1, ey * tileSize + (tileSize >> 1), 256, 999, 320, 256, 0, 6);

        addSlot(h & 0x1f);

        board[ind << 1] = 31;

        activeCount--;

        chainLength--;
        if (chainLength < 0) {
            chainLength = 0;
        }

        updatePreviewScore();

        if (silent) {
            return;
        }

        int removedIndex = activeCount;
        setPhase(1);
        e = activeCells[removedIndex];
        ex = (byte) (e >> 8);
        ey = (byte) (e & 0xff);
        cursorPos = e;
        if (phase != 1) {
            cursorCol = (byte) ex;
            cursorRow = (byte) ey;
        }

        updateStartMarker();

        playSound(11, 100, 1);
    }

    private static void updatePreviewScore() {
        chainScore = 0;
        wordPoints = 0;
        wordMultiplier = 1;
        crossPoints = 0;

        if (activeCount == 1) {
            int ex = (byte) (activeCells[0] >> 8);
            int ey = (byte) (activeCells[0] & 0xff);
            int ind = ey * boardWidth + ex;
            byte h = board[ind << 1];
            int kind = board[(ind << 1) + 1] >> 4;

            int letterPoints = letterScore(h, kind);
            int multiplier = wordBonusFactor(kind);
            byte statUp = crossSums[ind << 1];
            byte statDown = crossSums[(ind << 1) + 1];

            if (statUp > 0) {
                chainScore += (statUp + letterPoints) * multiplier;
            }

            if (statDown > 0) {
                chainScore += (statDown + letterPoints) * multiplier;
            }
            return;
        }

        if (activeCount > 1) {
            int xmin = boardWidth;
            int xmax = 0;
            int ymin = boardHeight;
            int ymax = 0;

            for (int i = 0; i < activeCount; i++) {
                int ex = (byte) (activeCells[i] >> 8);
                int ey = (byte) (activeCells[i] & 0xff);
                if (ex < xmin) {
                    xmin = ex;
                }
                if (ey < ymin) {
                    ymin = ey;
                }
                if (ex > xmax) {
                    xmax = ex;
                }
                if (ey > ymax) {
                    ymax = ey;
                }
            }

            int dx = xmax - xmin;
            int dy = ymax - ymin;

            // tiles that are not in one line score nothing
            if (dx != 0 && dy != 0) {
                return;
            }

            if (dy == 0) {
                int first = findRowWordEdge(xmin, ymin, 0, boardWidth - 1, -1);
                int last = findRowWordEdge(xmax, ymin, 0, boardWidth - 1, 1);
                for (int x = first; x <= last; x++) {
                    int ind = ymin * boardWidth + x;
                    byte h = board[ind << 1];
                    if ((h & 0x1f) != 31) {
                        applyCell(ind, h, 1);
                    }
                }
            } else {
                int first = findColumnWordEdge(xmin, ymin, 0, boardHeight - 1, -1);
                int last = findColumnWordEdge(xmin, ymax, 0, boardHeight - 1, 1);
                for (int y = first; y <= last; y++) {
                    int ind = y * boardWidth + xmin;
                    byte h = board[ind << 1];
                    if ((h & 0x1f) != 31) {
                        applyCell(ind, h, 0);
                    }
                }
            }
        }

        chainScore = (short) (wordPoints * wordMultiplier + crossPoints);
    }

    /**
     * Puts the tile from rack slot rackSlot on the cell. The cell's first byte gets the letter
     * with bit 7 (placed this turn), and the low nibble of the second byte becomes 7, or 8 for a
     * blank. The tile drops in from 7 pixels above (-28672 >> 12 = -7) and rises 128 units per ms,
     * so it lands after 224 ms.
     */
    private static int placeTile(int column, int row, int rackSlot) {
        activeCells[activeCount++] = cursorPos;
        chainLength++;
        byte a = racks[7 * currentPlayer + rackSlot];

        int ind = row * boardWidth + column;
        int ptr = board[(ind << 1) + 1] >> 4;

        if (ptr == 1 || ptr == 2) {
            startCellEffect(column, row, 0x3ff, 2, 0x154);
        } else if (ptr == 4 || ptr == 3 || ptr == 5) {
            startCellEffect(column, row, 0x3ff, 2, 0x158);
        }

        int lin = (a & 0x1f);
        board[ind << 1] = (byte) (lin | 0x80);
        if (lin == 26) {
            board[(ind << 1) + 1] = (byte) (ptr << 4 | 8);
        } else {
            board[(ind << 1) + 1] = (byte) (ptr << 4 | 7);
        }

        cellFlags[ind << 1] = -28672;
        cellFlags[(ind << 1) + 1] = 0;

        updatePreviewScore();

        removeSlot(rackSlot);

        updateStartMarker();

        playSound(10, 100, 1);
        return lin;
    }

    /*  the zoom: big tiles like the rack, or small ones that show the whole board; each player keeps his own */
    private static void toggleZoom() {
        bonusType ^= 1;
        tileSize = (byte) (bonusType == 1 ? 24 : 15);
        players[currentPlayer].alphaMode = bonusType;
    }

    /*  a one-shot animation on a cell: frames baseFrame.. for duration ms, rising mode pixels per step */
    private static void startCellEffect(int column, int row, int duration, int mode, int baseFrame) {
        effectX = column;
        effectY = row;
        effectTimer = duration;
        effectLength = duration;
        effectStep = mode;
        effectBaseFrame = baseFrame;
    }

    public static int frameWidth;
    public static int frameHeight;
    public static int elapsedTicks;
    public static boolean ready;
    public static boolean inputEnabled;
    public static int introVelocity;
    public static int popupTargetY;
    public static int cursorDrawX;
    public static int introX;
    public static int botStepTime;
    public static int endTime;
    public static int aiDelay;
    public static int aiLevel;
    public static int menuArrowTime;
    public static int introTimer;
    public static int fontId;
    public static int spriteFrame;
    public static int introSpeed;
    public static String[] bestWordTexts;
    public static int[] crossMasks;
    public static short scoreLimit;
    public static short roundNumber;
    public static int selectionIndex;
    public static byte nextPlayer;
    public static byte passCount;
    public static int hudOffset;
    public static byte messageCount;
    public static int messageBounce;
    public static int messagePulseTime;
    public static byte selectedCount;
    public static int bonusTimer;
    public static int soundTimer;
    public static short totalScore;
    public static byte pendingEntry;

    private static final class MessageEntry {
        byte kind;
        byte target;
        byte style;
        int sound;
        String text;
    }

    private static void drawTilePreview(int rackSlot, int screenX, int screenY) {
        if (rackSlot < 0 || rackSlot >= 7) {
            return;
        }
        byte col = (byte) (cursorPos >> 8);
        byte row = (byte) (cursorPos & 255);
        int idx = (row * boardWidth + col) << 1;
        if ((board[idx] & 31) == 31) {
            idx = racks[currentPlayer * 7 + rackSlot] & 31;
            if (bonusType == 1) {
                drawFrame(79 + idx, screenX, screenY + 2, Graphics.TOP | Graphics.LEFT, 0);
            } else {
                drawFrame(52 + idx, screenX, screenY + 1, Graphics.TOP | Graphics.LEFT, 0);
            }
        }
        int anchor = 414;
        if (bonusType != 0) {
            anchor = 415;
        }
        drawFrame(anchor, screenX, screenY, Graphics.TOP | Graphics.LEFT, 0);
    }

    /**
     * Makes the turn's tiles permanent: bit 7 is cleared and the square's bonus kind is dropped,
     * leaving 6 for a letter or 9 for a blank in the second byte. Bonuses therefore count only in
     * the turn a tile is laid.
     */
    private static void commitPlacedTiles() {
        for (int cell = 0; cell < activeCount; ++cell) {
            int index = activeCells[cell];
            int row = index & 255;
            int idx = (row * boardWidth + (index >> 8)) << 1;
            index = board[idx];
            board[idx] = (byte) (index & 31 | index & 64);
            if ((index & 64) == 64) {
                board[idx + 1] = 9;
            } else {
                board[idx + 1] = 6;
            }

            crossMasks[idx] = 0;
            crossMasks[idx + 1] = 0;
            crossSums[idx] = 0;
            crossSums[idx + 1] = 0;
        }

        endTurn();
        if ((flags & FLAG_GAME_OVER) == 0) {
            resetTurn();
        }
    }

    /**
     * Takes back a tile placed this turn and returns its rack slot; a tile from an earlier turn
     * gives -1. The last entry of activeCells fills the gap, so their order changes, and
     * chainLength restarts so the next placement sets no direction.
     */
    private static int takeBackTileAt(int col, int row, boolean withParticles) {
        int idx = (row * boardWidth + col) << 1;
        int value = board[idx];
        if ((value & 128) != 128) {
            return -1;
        }
        if ((value & 64) == 64) {
            value = 26;
        }
        if (withParticles) {
            int midX = col * tileSize + (tileSize >> 1) - 1;
            int midY = row * tileSize + (tileSize >> 1);
            spawnParticleA(midX, midY, 256, 999, 320, 256, 0, 6);
        }
        value &= 31;

        int result = -1;
        for (int cell = 0; cell < activeCount; ++cell) {
            int index = activeCells[cell];
            if ((byte) (index >> 8) == col && (byte) (index & 255) == row) {
                result = addSlot(value);
                index = row * boardWidth + col;
                idx = index << 1;
                board[idx] = 31;
                value = board[idx + 1] >> 4;
                board[idx + 1] = (byte) (value << 4 | value);
                activeCells[cell] = activeCells[activeCount - 1];
                --activeCount;
                updatePreviewScore();
                chainLength = 0;
                break;
            }
        }

        updateStartMarker();
        playSound(11, 100, 1);
        return result;
    }

    // Walks from pos by cursorDelta until an empty cell is reached or the board edge stops it.
    private static int skipToNextEmptyCell(int pos) {
        int origin = pos;
        while (true) {
            byte x = (byte) (pos >> 8);
            byte y = (byte) (pos & 255);

            if (cursorDelta == 0 || x < 0 || y < 0
                    || x >= boardWidth || y >= boardHeight) {
                break;
            }

            cursorCol = x;
            cursorRow = y;

            // The returned position is one step past the empty cell found; cursorCol and cursorRow
            // are left on that cell.
            pos += cursorDelta;

            if ((board[(y * boardWidth + x) << 1] & 31) == 31) {
                return pos;
            }
        }

        cursorCol = (byte) (origin >> 8);
        cursorRow = (byte) (origin & 255);
        return origin;
    }

    private static void resetDirectionKeys(int key) {
        if (keyMatches(key, 131078) || keyMatches(key, 131076)) {
            repeatDx = 0;
        }

        if (keyMatches(key, 131072) || keyMatches(key, 131074)) {
            repeatDy = 0;
        }
    }

    private static void resetCursor() {
        cursorDelta = 0;
        cursorCol = (byte) (cursorPos >> 8);
        cursorRow = (byte) (cursorPos & 255);
    }

    private static void dispatchGameKey(int key) {
        switch (phase) {
            case 0:
                handleBoardCursorKey(key);
                break;
            case 1:
                handleRackKey(key);
                break;
            case 4:
                handleExchangeKey(key);
                break;
            case 5:
                handleBlankLetterKey(key);
                break;
            case 6:
                handleTileMenuKey(key);
                break;
            case 7:
                handleMessageKey(key);
                return;
            case 11:
                skipTallyRequested = 1;
                break;
            case 12:
                skipScoreTally();
                return;
        }
        if (pendingEntry >= 0) {
            removeMarkedCells(pendingEntry, -1);
            pendingEntry = -1;
        }

        if (keyMatches(key, 43)) {

            showPauseMenu();
            return;

        }

    }

    private static void drawGameScreen() {
        refreshLayout();
        drawListA();
        drawListB();
        switch (phase) {
            case 0:
                drawRack(true);
                drawBoardCursor();
                break;
            case 1:
                drawRack(true);
                drawRackSelection();
                break;
            case 4:
                drawRack(true);
                drawExchangeHint();
                break;
            case 5:
                drawRack(true);
                drawBlankLetterChoice();
                break;
            case 6:
                drawRack(true);
                drawTileMenu();
                break;
            case 7:
                drawRack(true);
                drawMessageBox();
                break;
            case 9:
                drawRack(false);
                finishExchangeAfterDelay();
                break;
            case 11:
                flags |= FLAG_STATS;
                drawRack(false);
                break;
            case 12:
                drawRack(true);
                break;
        }
        if (bonusPoints >= 0) {
            drawPanel(clipX, clipY, clipWidth, clipHeight, 107, true);
            graphics.setColor(0xFFFFFF);
            drawWrappedText(textFont, bannerX, bannerY, scrollPos >> 10);
        }
        drawStatusBar();
        drawScorePopups();
        if (messageCount == 0) {
            int frame;
            if (phase == 0) {
                frame = 313;
            } else {
                frame = 311;
            }
            drawFrame(frame, 1, 319, Graphics.BOTTOM | Graphics.LEFT, 0);
            drawFrame(312, 239, 319, Graphics.BOTTOM | Graphics.RIGHT, 0);
        }
    }

    private static void askConfirmTurn() {
        if (phase == 4) {
            int index = 129;
            if (selectedCount == 0) {
                index = 126;
            }
            enqueueMessage(2, 9, strings[index], 8, 0);
            return;
        }

        String prefix = "";
        int index;

        if (activeCount == 0) {
            if (gameMode == 1) {
                enqueueMessage(2, 14, strings[127], 8, 0);
                return;
            }
            index = 126;
        } else {
            if (chainScore > 0) {
                prefix = replacePlaceholder(strings[125], new StringBuffer().append(chainScore).toString(), 1);
            }
            index = 123;
        }
        enqueueMessage(2, 8, new StringBuffer().append(prefix).append(strings[index]).toString(), 8, 0);
    }

    private static void repeatRackCursorMove() {
        while (true) {
            moveCursorBy(repeatDx, repeatDy, moveMinX, moveMinY, moveMaxX, moveMaxY, moveClamp);
            if (cursorCol >= 7 || ((racks[7 * currentPlayer + cursorCol] >> 7) & 1) != 0) {
                break;
            }
        }
    }

    private static void moveRackCursor(int key, int extraSlots) {
        while (true) {
            readInputs(key, 0, 0, 7 + extraSlots, 1, 0);

            if (cursorCol >= 7 || ((racks[7 * currentPlayer + cursorCol] >> 7) & 1) != 0) {
                return;
            }
        }
    }

    private static void showResultMessage(int mode) {
        updateMoveRecords(26);
        players[currentPlayer].score += turnScore;
        turnsPlayed++;
        String text = "";
        int below = 10;

        switch (mode) {
            case 0:
                below = 0;

                text = new StringBuffer()
                        .append(goalText())
                        .append(turnsPlayed == 0 ? strings[133] : "")
                        .append(recordText())
                        .toString();
                break;

            case 1:
            case 2:
            case 3:
            case 4: {
                String first;
                if (goalType == 1 || goalType == 3) {
                    first = replacePlaceholder(strings[175], new StringBuffer().append(players[currentPlayer].score).toString(), 1);
                } else {
                    first = replacePlaceholder(strings[174], new StringBuffer().append(turnsPlayed).toString(), 1);
                }

                text = new StringBuffer().append(first).append(recordText()).toString();

                if ((flags & 32) != 0) {
                    flags ^= 32;
                    text = new StringBuffer().append(text)
                            .append(strings[176])
                            .toString();
                    break;
                }
                break;
            }
        }

        enqueueMessage(0, below, text, 8, 0);
        players[currentPlayer].score += -turnScore;
        turnsPlayed--;
    }

    private static void showTurnMessage(int mode) {
        if (wordCount > 0) {
            passCount = 0;
        }

        if (gameMode == 2) {
            moveCount = 0;
        } else if (passCount >= 2 * playerCount - 1) {
            enqueueMessage(0, 3, strings[172], 21, 0);
            finishGame();
            return;
        }

        if (gameMode == 1) {
            showResultMessage(mode);
            return;
        }

        updateMoveRecords(14);
        flags |= FLAG_STATS;
        players[currentPlayer].score += turnScore;
        ++turnsPlayed;

        boolean canContinue = !checkWinCondition(false);
        if (handCount == 0 && bagCount == 0) {
            canContinue = false;
        }

        int next = currentPlayer + 1;
        if (next >= playerCount) {
            next = 0;
        }
        nextPlayer = (byte) next;

        String text = null;
        int below = 0;
        int below2 = 10;
        int below3 = 8;

        switch (mode) {
            case 0:
                nextPlayer = currentPlayer;
                below2 = phase == 11 ? 11 : 0;
                if ((flags & FLAG_TUTORIAL) != 0) {
                    return;
                }
                text = new StringBuffer().append(goalText()).append(strings[132]).toString();
                if (turnsPlayed == 1) {

                    text = new StringBuffer().append(text).append(gameMode == 2 ? strings[134] : strings[133]).toString();

                }
                below3 = 20;
                break;

            case 1:
                text = new StringBuffer().append(strings[122]).append(turnLabel()).toString();
                if (canContinue) {
                    text = new StringBuffer().append(text).append(strings[131]).toString();
                }
                if (gameMode == 2) {

                    bestWordTexts[turnsPlayed - 1] = currentName;
                    if (!canContinue) {

                        enqueueMessage(0, 3, strings[168], 21, 0);
                        flags |= 2;
                        return;

                    }
                } else {

                    enqueueMessage(0, -1, text, 8, 0);
                    text = new StringBuffer()
                            .append("")
                            .append(replacePlaceholder(new StringBuffer()
                                    .append(replacePlaceholder(strings[144], new StringBuffer().append(turnScore).toString(), 1))
                                    .toString(), currentName, 2))
                            .toString();

                }

                if ((flags & 32) != 0) {
                    flags ^= 32;
                    text = new StringBuffer()
                            .append(text)
                            .append(strings[176])
                            .toString();
                }
                passCount = 0;
                break;

            case 2:
                text = new StringBuffer().append(strings[122]).append(turnLabel()).toString();
                if (canContinue) {
                    text = new StringBuffer().append(text).append(strings[131]).toString();
                }
                if (gameMode != 2) {
                    enqueueMessage(0, -1, text, 8, 0);
                    text = new StringBuffer().append("").append(strings[146]).toString();
                    ++passCount;
                    break;
                }
                break;

            case 3:
                below = 2;
                text = new StringBuffer().append(strings[122]).append(turnLabel()).toString();
                if (canContinue) {
                    text = new StringBuffer().append(text).append(strings[131]).toString();
                }
                enqueueMessage(0, -1, text, 8, 0);
                text = "";
                if ((flags & 32) != 0) {
                    flags ^= 32;
                    text = new StringBuffer().append(text).append(strings[176]).toString();
                }
                text = new StringBuffer()
                        .append(text)
                        .append(replacePlaceholder(new StringBuffer()
                                .append(replacePlaceholder(strings[143], new StringBuffer().append(turnScore).toString(), 1))
                                .toString(), currentName, 2))
                        .toString();
                break;

            case 4:
                text = new StringBuffer().append(strings[122]).append(turnLabel()).toString();
                if (canContinue) {
                    text = new StringBuffer().append(text).append(strings[131]).toString();
                }
                enqueueMessage(0, -1, text, 8, 0);
                text = new StringBuffer()
                        .append("")
                        .append(replacePlaceholder(strings[145], new StringBuffer().append(selectedCount).toString(), 1))
                        .toString();
                passCount = 0;
                break;
        }

        players[currentPlayer].score += -turnScore;
        --turnsPlayed;

        enqueueMessage(below, below2, text, below3, 0);
    }

    private static String formatTime(int seconds, boolean countdown) {
        String neg = "";

        if (countdown) {
            if (seconds <= 0) {
                int v = accumulatedTime >> 8 & 3;
                if (gameMode == 1) {
                    if (v > 1) {
                        return "";
                    }
                    return "0:00";
                }

                if ((seconds != 0 && seconds > -59) || (v & 1) != 0) {
                    if (seconds <= 0) {
                        seconds = 0;
                        players[currentPlayer].timeMs = 60 * (goalLimit - 1) * 1000;
                        players[currentPlayer].score -= 10;
                        addScorePopup(880640, 16384, -10, 256);
                    } else {
                        neg = new StringBuffer().append(neg).append('-').toString();
                        seconds = -seconds;
                    }
                } else {
                    return "";
                }
            }
        } else if (seconds <= 0) {
            neg = new StringBuffer().append(neg).append('-').toString();
            seconds = -seconds;
        }

        int mm = seconds / 60;
        int ss = seconds % 60;

        String result = new StringBuffer().append(neg).append(mm).append(':').toString();
        if (ss < 10) {
            result = new StringBuffer().append(result).append('0').toString();
        }
        return new StringBuffer().append(result).append(ss).toString();
    }

    private static String buildBestWordsPage() {
        String pageText = strings[40];
        for (int i = 0; i < 4; ++i) {
            String str = bestWordTexts[4 * playerCount + i];
            if (str.equals("")) {
                str = strings[39];
            }
            pageText = new StringBuffer().append(pageText).append(str).append('\n').toString();
        }

        return new StringBuffer()
                .append(pageText)
                .append(replacePlaceholder(strings[41], new StringBuffer().append(totalScore).toString(), 1))
                .toString();
    }

    private static String playerInfo(int player) {
        String str = replacePlaceholder(strings[33], new StringBuffer().append(player + 1).toString(), 1);
        str = new StringBuffer().append(str).append(strings[156 + players[player].rank]).toString();

        if (gameMode == 2) {
            for (int i = 0; i < 4; ++i) {
                String part = bestWordTexts[i * playerCount + player];
                if (part.equals("")) {
                    part = strings[39];
                }
                str = new StringBuffer().append(str).append(part).append('\n').toString();
            }

            str = new StringBuffer()
                    .append(str)
                    .append(replacePlaceholder(strings[175], new StringBuffer().append(players[player].score).toString(), 1))
                    .toString();
        } else {
            str = new StringBuffer()
                    .append(str)
                    .append(replacePlaceholder(strings[165], new StringBuffer().append(players[player].turnsTaken).toString(), 1))
                    .toString();

            str = new StringBuffer()
                    .append(str)
                    .append(replacePlaceholder(strings[164], new StringBuffer().append(players[player].turnsWithoutWord).toString(), 1))
                    .toString();

            str = new StringBuffer()
                    .append(str)
                    .append(replacePlaceholder(strings[163], new StringBuffer().append(players[player].wordsMade).toString(), 1))
                    .toString();
        }

        if (playerKinds[player] == 0) {
            str = new StringBuffer()
                    .append(str)
                    .append(replacePlaceholder(strings[166], formatTime(players[player].timeMs / 1000, false), 1))
                    .toString();
        }

        return str;
    }

    private static String turnLabel() {
        if (playerCount == 1) {
            return replacePlaceholder(strings[175], new StringBuffer().append(players[0].score).toString(), 1);
        }
        return strings[177];
    }

    private static String recordText() {
        int values = 0;
        int msgIndex = 0;
        switch (goalType) {
            case 1: {
                values = (((saveData[38 + 2 * goalOption] & 255) << 8)
                        | (saveData[38 + 2 * goalOption + 1] & 255));
                msgIndex = 187;
                break;
            }
            case 2: {
                values = (10000
                        - (((saveData[46 + 2 * goalOption] & 255) << 8)
                        | (saveData[46 + 2 * goalOption + 1] & 255)));
                msgIndex = 188;
                break;
            }
            case 3: {
                values = (((saveData[30 + 2 * goalOption] & 255) << 8)
                        | (saveData[30 + 2 * goalOption + 1] & 255));
                msgIndex = 187;
                break;
            }
            case 0:
                break;
        }

        if (msgIndex != 0) {
            return replacePlaceholder(strings[msgIndex], new StringBuffer().append(values).toString(), 1);
        }
        return "";
    }

    private static String goalText() {
        switch (goalType) {
            case 1: {
                if (gameMode == 2) {
                    return new StringBuffer().append(strings[38]).append('\n').toString();
                }
                return replacePlaceholder(strings[180], new StringBuffer().append(goalLimit).toString(), 1);
            }
            case 2:
                return replacePlaceholder(strings[181], new StringBuffer().append(goalLimit).toString(), 1);
            case 3: {
                int idx = 182;
                if (gameMode == 0) {
                    idx = 183;
                }
                return replacePlaceholder(strings[idx], new StringBuffer().append(formatTime(goalLimit * 60, true)).toString(), 1);
            }
            case 0:
                if (gameMode == 0) {
                    return strings[178];
                }
                return strings[179];
        }
        return "";
    }

    private static void allocMessageQueue() {
        messageQueue = new MessageEntry[4];
        for (int i = 0; i < 4; ++i) {
            messageQueue[i] = new MessageEntry();
        }
        messageCount = 0;
        messageHead = 0;
    }

    private static void freeMessageQueue() {
        if (messageQueue == null) {
            return;
        }
        for (int i = 0; i < 4; ++i) {
            messageQueue[i].text = null;
            messageQueue[i] = null;
        }
        messageQueue = null;
    }

    // Messages are kept in a ring of four entries; the first one queued is shown at once.
    private static void enqueueMessage(int kind, int target, String text, int sound, int style) {
        int idx = (messageHead & 3) + messageCount;
        messageCount++;

        MessageEntry entry = messageQueue[idx & 3];
        entry.kind = (byte) kind;
        entry.target = (byte) target;
        entry.text = text;
        entry.sound = sound;
        entry.style = (byte) style;

        if (messageCount == 1) {
            showNextMessage();
        }
    }

    private static void showNextMessage() {
        messageBounce = 409600;
        messagePulseTime = 0;

        MessageEntry entry = messageQueue[messageHead & 3];
        if (entry.target == 10) {
            activeCell = nextPlayer;
        }

        drawAlignedText(3, entry.text, 15, 35, 210, 232, 0, 0, 15, true);

        if (inputEnabled) {
            setInputState(-1, true);
        }

        setPhase(7);

        if (entry.sound >= 0) {
            playSound(entry.sound, 100, 1);
            if (entry.sound == 18) {
                vibrate(200);
            }
        }
    }

    private static final class PlayerEntry {
        short score;
        byte delta;
        byte rank;
        int timeMs;
        int displayScore;
        byte alphaMode;
        byte wordsMade;
        byte turnsWithoutWord;
        byte turnsTaken;
    }

    // Draws the board; the camera keeps the cursor in view, or centres a board that fits.
    private static void refreshLayout() {
        int size = boardWidth * tileSize;
        // A board up to 240 pixels wide is centred; a wider one centres the cursor column, clamped
        // to the board. Example: 15 small 15-pixel tiles are 225 wide, giving offsetX -8; with
        // 24-pixel tiles, column 7 gives 7 * 24 + 12 - 120 = 60.
        int pos = (cursorPos >> 8) * tileSize + (tileSize >> 1) - 120;
        offsetX = (short) (size <= 240 ? (size - 240) >> 1 : pos < 0 ? 0 : pos > size - 240 ? size - 240 : pos);
        size = boardHeight * tileSize;
        pos = (cursorPos & 255) * tileSize + (tileSize >> 1) - 121;
        // Vertically the board area is 243 pixels tall from y = 24. The 24 is subtracted so the
        // top bar stays clear.
        boardOffsetY = (short) ((size <= 243 ? (size - 243) >> 1 : pos < 0 ? 0 : pos > size - 243 ? size - 243 : pos) - 24);

        setClipRect(0, 24, 240, 243);
        for (int row = 0; row < boardHeight; row++) {
            for (int col = 0; col < boardWidth; col++) {
                int x = col * tileSize - offsetX;
                int y = row * tileSize - boardOffsetY;
                if (x <= -tileSize || x >= 240 || y <= 24 - tileSize || y >= 267) {
                    continue;
                }
                int cellPos = (row * boardWidth + col) << 1;
                drawFrame((bonusType == 1 ? 20 : 27) + ((board[cellPos + 1] >> 4) & 15), x, y, Graphics.TOP | Graphics.LEFT, 0);
                byte cell = board[cellPos];
                if ((cell & 31) == 31) {
                    continue;
                }
                // a new tile drops into its cell, a scored one jumps with the wave
                if (cellFlags[cellPos] < 0 && (cellFlags[cellPos] += frameDelta << 7) > 0) {
                    cellFlags[cellPos] = 0;
                }
                int lift = cellFlags[cellPos] >> 12;
                int wave = cellFlags[cellPos + 1];
                // cellFlags[cell + 1]: the low 16 bits delay the jump in ms, and the high 16 bits
                // count up from -640 to 0, lifting the tile along half a sine up to 6 pixels.
                // Example: at -320 the table index is 128 and the tile is 6 pixels up.
                if ((wave & 0xffff) != 0) {
                    int delay = (wave & 0xffff) - frameDelta;
                    wave = (wave & 0xffff0000) | (delay > 0 ? delay : 0);
                } else if (wave < 0) {
                    lift -= sineTable[(((wave >> 16) + 640) << 8) / 640] * 6 >> 14;
                    wave += frameDelta << 16;
                    if (wave > 0) {
                        wave = 0;
                    }
                }
                cellFlags[cellPos + 1] = wave;
                if (bonusType == 1) {
                    drawFrame(36, x, y + lift, Graphics.TOP | Graphics.LEFT, 0);
                    drawFrame(79 + (cell & 31), x, y + 2 + lift, Graphics.TOP | Graphics.LEFT, 0);
                    if ((cell & 0x40) == 0) {
                        drawFrame(41 + (letterValues[cell & 31] & 15), x + 21, y + 20 + lift, Graphics.BOTTOM | Graphics.RIGHT, 0);
                    }
                } else {
                    drawFrame(26, x, y + lift, Graphics.TOP | Graphics.LEFT, 0);
                    drawFrame(52 + (cell & 31), x, y + 1 + lift, Graphics.TOP | Graphics.LEFT, 0);
                }
            }
        }
        if (hoverX >= 0) {
            drawFrame(33, hoverX * tileSize + (tileSize >> 1) - offsetX, hoverY * tileSize + (tileSize >> 1) - boardOffsetY, Graphics.VCENTER | Graphics.HCENTER, 0);
        }
        if (effectTimer > 0) {
            int elapsed = effectLength - effectTimer;
            // Effect frames advance every 256 ms and rise effectStep pixels per 256 ms.
            drawFrame(effectBaseFrame + (elapsed >> 8), effectX * tileSize + (tileSize >> 1) - offsetX,
                    effectY * tileSize + (tileSize >> 1) - boardOffsetY - (elapsed * effectStep >> 8), Graphics.VCENTER | Graphics.HCENTER, 0);
            effectTimer -= frameDelta;
        }
        setClipRect(0, 0, SCR_W, SCR_H);
    }

	public static int			chunkLength;

	public static int			chunkPos;






	public static int			dataPos			= 0;

	public static Object[]		resources;



	public static int			activeScreen;

	public static int[]			lookupTable;

	public static boolean		keyHandled;





	public static int			keyRepeat;

	public static int			pressedKeys;


	public static int			keyTimer;


	public static int			lastFrameTime;



	public static int			loadProgress;




	public static int			panelX;














	public static int			turnCount;


	public static byte			selectedMenuItem;


	public static byte[]		menuRows;

	public static byte			visibleRows;

	public static short			menuHalfWidth;








	public static int			lastScore;






	public static int			turnTimer;



	public static int			tileTotal;





	public static byte[]		returnedTiles;









	public static byte			actionStep;

	public static int			hudTimer;







	public static int			exchangeTime;

	public static byte[]		wordScoreQueue;

	public static byte			queuedCount;

	public static byte			talliedWordCount;

	public static byte[]		bonusFlashQueue;

	public static byte			bonusFlashCount;

	public static byte			bonusFlashIndex;

	public static short			tallyWordScore;



	public static byte			skipTallyRequested;

	public static int			tallyStepTime;

	public static int			tallyStepEnd;

	public static int			bingoBurstCount;



	public static int			scoreX;

	public static int			scoreY;

	public static int			scoreWidth;

	public static int			scoreHeight;


	public static int			leftSoftKeyLabel;

	public static int			rightSoftKeyLabel;


	private static void handleMessageKey(int keyCode)
	{
		MessageEntry button = messageQueue[messageHead & 3];

		switch (button.kind)
		{
			case 2:
				if (keyMatches(keyCode, 43))
				{
					handleSelectKey(button.target);
					button.target = -1;
					break;
				}

			case 0:
				if (keyMatches(keyCode, 43))
					return;

				if (!keyMatches(keyCode, 44) && !keyMatches(keyCode, 131083))
					return;

				break;

			case 4:
				if (!keyMatches(keyCode, 44) && !keyMatches(keyCode, 131083))
				{
					if (!keyMatches(keyCode, 43))
						return;

					break;
				}

				handleSelectKey(button.target);
				button.target = -1;
				break;

			default:
				break;
		}

		if (button.target != -1)
			setPhase(button.target);
		else
			setPhase(previousPhase);

		button.text = null;
		setInputState(0, true);
		messageCount--;
		messageHead++;

		if (messageCount > 0)
		{
			showNextMessage();
			return;
		}

		if (goalType == 3 && players[currentPlayer].timeMs / 60000 >= goalLimit)
			playSound(24, 100, 1);

		flags &= ~FLAG_STATS;
	}

	private static void drawMessageBox()
	{
		if (messageCount <= 0)
		{
			gameExitPending = true;
			return;
		}

		MessageEntry button = messageQueue[messageHead & 3];

		setInputState(-1, true);
		messagePulseTime += frameDelta;
		messagePulseTime &= Integer.MAX_VALUE;

		int pulseSize = sineTable[(messagePulseTime) & 511];

		pulseSize += 16384;
		pulseSize = ((pulseSize >> 8) * (messageBounce >> 6)) >> 16;

		for (int j = 0; j < frameDelta; j += 8)
			messageBounce = (messageBounce * 0xfc) >> 8;

		drawPanel(15 - (pulseSize >> 1), clipY - pulseSize, 210 + pulseSize, clipHeight + (pulseSize << 1), button.style + 107, true);
		graphics.setColor(0xffffff);
		drawWrappedText(textFont, bannerX, bannerY, scrollPos >> 10);
		drawArrows(pageIndex > 0 || scrollPos > 0, pageIndex < scrollLineCount - 1);

		switch (button.kind)
		{
			case 0:
				leftSoftKeyLabel = 32;
				rightSoftKeyLabel = -1;
				break;

			case 2:
				leftSoftKeyLabel = 29;
				rightSoftKeyLabel = 30;
				break;

			case 4:
				leftSoftKeyLabel = 31;
				rightSoftKeyLabel = 8;
				break;
		}

		if (gameExitPending)
		{
			if (button.kind == 2)
				handleMessageKey(43);
			else
				handleMessageKey(103);
		}
	}

	private static void selectCell()
	{
		if ((board[(cursorCol + cursorRow * boardWidth) << 1] & 31) != 31)
		{
			takeBackTileAt(cursorCol, cursorRow, true);
			return;
		}

		if (gameMode == 2 && cursorCol < 6)
			cursorDelta = 256;
		else
			cursorDelta = 0;

		setPhase(1);
	}

	private static void handleBoardCursorKey(int keyCode)
	{
		if (keyMatches(keyCode, 131083))
			selectCell();
		else if (keyMatches(keyCode, 44))
			askConfirmTurn();
		else
		{
			readInputs(keyCode, 0, 0, boardWidth, boardHeight, 1);
			playSound(5, 100, 1);
		}
	}

	private static void drawBoardCursor()
	{
		cursorPos = (short) (cursorCol << 8 | cursorRow);
		drawCellCursor(cursorCol * tileSize - offsetX, cursorRow * tileSize - boardOffsetY, 1, cursorRow * boardWidth + cursorCol);
	}

	private static void useRackSlot()
	{
		if (cursorCol == 7)
			askConfirmTurn();
		else if (cursorCol == 8)
			setPhase(6);
		else
		{
			int playerHit = cursorPos + cursorDelta;
			byte targetCol = (byte) (cursorPos >> 8);
			byte targetRow = (byte) (cursorPos & 255);
			byte m;

			if (((m = board[(targetCol + targetRow * boardWidth) << 1]) & 31) != 31)
			{
				if (((m >> 7) & 1) == 0)
					return;

				takeBackTileAt(targetCol, targetRow, true);
			}

			int oldHit = placeTile(targetCol, targetRow, cursorCol);

			cursorCol = targetCol;
			cursorRow = targetRow;

			if (chainLength > 1)
			{
				byte prevCol = (byte) (activeCells[activeCount - 1] >> 8);
				byte prevRow = (byte) (activeCells[activeCount - 1] & 255);
				byte prevCol2 = (byte) (activeCells[activeCount - 2] >> 8);
				byte prevRow2 = (byte) (activeCells[activeCount - 2] & 255);
				int dx = prevCol - prevCol2;
				int dy = prevRow - prevRow2;

				if (dx < -1)
					dx = -1;

				if (dx > 1)
					dx = 1;

				if (dy < -1)
					dy = -1;

				if (dy > 1)
					dy = 1;

				if (dx == 0 || dy == 0)
					cursorDelta = (short) (dx << 8 | dy);
			}

			int hit = skipToNextEmptyCell(playerHit);

			setPhase(0);
			cursorPos = (short) (hit - cursorDelta);
			chooseLetterIfBlank(oldHit);
		}
	}

	private static void handleRackKey(int keyCode)
	{
		if (keyMatches(keyCode, 131083))
			useRackSlot();
		else
		{
			// the back key is handled like key 49
			if (keyMatches(keyCode, 44))
				keyCode = 49;

			playSound(9, 100, 1);

			int x = cursorPos >> 8;
			int y = cursorPos & 255;

			if (keyMatches(keyCode, 131072))
			{
				setPhase(0);
				cursorCol = (byte) x;
				cursorRow = (byte) y;
			}
			else
				moveRackCursor(keyCode, 2);
		}
	}

	private static void drawRackSelection()
	{
		byte x = (byte) (cursorPos >> 8);
		byte y = (byte) (cursorPos & 255);
		int left = x * tileSize - offsetX;
		int right = y * tileSize - boardOffsetY;

		drawRackCursor();

		if (cursorPos != -1)
		{
			drawTilePreview(cursorCol, left, right);
			drawCellCursor(left, right, 0, y * boardWidth + x);
		}
	}

	private static void handleBlankLetterKey(int keyCode)
	{
		byte c = (byte) (activeCells[activeCount - 1] >> 8);
		byte r = (byte) (activeCells[activeCount - 1] & 255);

		if (keyMatches(keyCode, 44) || keyMatches(keyCode, 131072) || keyMatches(keyCode, 131074))
			popChainCell(false);
		else if (keyMatches(keyCode, 131083))
		{
			cursorCol = c;
			cursorRow = r;
			setPhase(previousPhase);
			skipToNextEmptyCell(cursorPos);
		}
		else
		{
			playSound(9, 100, 1);
			readInputs(keyCode, 0, 0, 26, 0, 0);
		}
	}

	private static void chooseLetterIfBlank(int letter)
	{
		if (letter == 26)
		{
			short pos = activeCells[activeCount - 1];
			byte c = (byte) (pos >> 8);
			byte r = (byte) (pos & 255);
			cursorCol = 0;
			cursorRow = 0;
			board[(c + r * boardWidth) << 1] = -64;
			setPhase(5);
		}
	}

	private static void drawBlankLetterChoice()
	{
		short pos = activeCells[activeCount - 1];
		byte c = (byte) (pos >> 8);
		byte r = (byte) (pos & 255);
		int fieldIndex = (pos & 255) * boardWidth + (pos >> 8);
		int pieceValue = board[fieldIndex << 1] & 224;

		// keep the cell's upper flag bits and store the chosen tile
		board[fieldIndex << 1] = (byte) (cursorCol | pieceValue);

		int maxLeft = c * tileSize - offsetX;
		int maxTop = r * tileSize - boardOffsetY;

		drawCellCursor(maxLeft, maxTop, 1, fieldIndex);

		int greenBlink = (accumulatedTime >> 8) & 1;

		drawFrame(406, maxLeft - greenBlink, maxTop + (tileSize >> 1), Graphics.VCENTER | Graphics.RIGHT, 0);
		drawFrame(407, maxLeft + greenBlink + tileSize, maxTop + (tileSize >> 1), Graphics.VCENTER | Graphics.LEFT, 0);
	}

	private static void handleTileMenuKey(int keyCode)
	{
		if (handleMenuRowKey(keyCode))
			return;

		if (keyMatches(keyCode, 44))
			setPhase(previousPhase);
		else if (keyMatches(keyCode, 131083))
		{
			switch (menuRows[(selectedMenuItem << 2) + 3])
			{
				case 0:
					if (bagCount == 0)
						enqueueMessage(0, -1, strings[130], 17, 0);
					else
					{
						flushPendingMoves();
						setPhase(4);
						cursorCol = 2;
						moveRackCursor(46, 1);
						actionStep = 0;
					}
					break;

				case 1:
					shuffleSlots();
					setPhase(previousPhase);
					cursorCol = 8;
					break;

				case 2:
					sortSlots();
					setPhase(previousPhase);
					cursorCol = 8;
					break;

				case 3:
					toggleZoom();
					setPhase(previousPhase);
					cursorCol = 8;
					break;

				case 4:
					setPhase(previousPhase);
					cursorCol = 8;
					break;
			}
		}
	}

	private static void drawTileMenu()
	{
		int lineHeight = fontHeight(3);
		int timeHeight = textWidth(3, "00:00") + 18;
		int queueHeight = 25 * ((playerCount + 1) >> 1);
		int top = 106 - queueHeight - lineHeight;

		drawPanel(7, top, 226, queueHeight + lineHeight * (visibleRows + 1), 107, true);

		int timeSeconds = (accumulatedTime >> 8) & 15;

		// blink the clock in timed mode
		if (timeSeconds < 8 && goalType == 3)
			drawPlayerTimers(120, top, timeHeight, 1);
		else
			drawPlayerScores(120, top, timeHeight, 1);

		setClipRect(7, 0, 226, 320);

		for (int i = 0; i < 226; i += 32)
			drawFrame(19, i + 7, 106 - (lineHeight >> 1), Graphics.TOP | Graphics.LEFT, 0);

		setClipRect(0, 0, SCR_W, SCR_H);
		drawMenu(120, 106, 113, lineHeight, 0xffffff, Graphics.TOP | Graphics.LEFT, -menuHalfWidth + 65);

		int y = 106;

		for (int i = 0; i < visibleRows; i++)
		{
			if (i == selectedMenuItem)
				drawFrame(319 + menuRows[(i << 2) + 3], 120 - menuHalfWidth + 65, y, Graphics.TOP | Graphics.RIGHT, 0);
			else
				drawFrame(314 + menuRows[(i << 2) + 3], 120 - menuHalfWidth + 65, y, Graphics.TOP | Graphics.RIGHT, 0);

			y += lineHeight;
		}
	}

	private static void buildTileMenu()
	{
		int menuCount = 5;

		if (gameMode == 2)
			menuCount -= 2;

		int menuPos = 0;

		resetMenu(menuCount);

		if (gameMode != 2)
		{
			addMenuItem(menuPos, 1, 0, 212, 0, 15);
			menuPos++;
		}

		addMenuItem(menuPos, 1, 0, 213, 1, 15);
		menuPos++;

		addMenuItem(menuPos, 1, 0, 214, 2, 15);
		menuPos++;

		if (gameMode != 2)
		{
			addMenuItem(menuPos, 1, 0, 215, 3, 15);
			menuPos++;
		}

		addMenuItem(menuPos, 1, 0, 6, 4, 15);
		menuHalfWidth += 25;
	}

	private static void finishExchangeAfterDelay()
	{
		if (accumulatedTime - exchangeTime < 1500)
			return;

		showTurnMessage(4);
	}

	private static void exchangeMarkedTiles()
	{
		int newCount = 0;

		for (int i = 0; i < 7; i++)
		{
			byte m;

			if (((m = racks[(currentPlayer * 7) + i]) & 64) == 64)
			{
				returnedTiles[newCount++] = (byte) (m & 31);
				racks[(currentPlayer * 7) + i] = drawTileFromBag();
			}
		}

		for (int i = 0; i < newCount; i++)
			adjustBagCount(returnedTiles[i], 1);

		playSound(6, 100, 1);
		exchangeTime =
				accumulatedTime;
		blinkMask = 0;
	}

	private static void countMarkedTiles()
	{
		selectedCount = 0;

		for (int i = 0; i < 7; i++)
		{
			byte m;

			if (((m = racks[(currentPlayer * 7) + i]) & 64) == 64)
				selectedCount++;
		}
	}

	private static void cancelExchange(int cursorSlot)
	{
		// clear the selection bit of every rack tile
		for (int i = 0; i < 7; i++)
			racks[(currentPlayer * 7) + i] =
					(byte) (racks[(currentPlayer * 7) + i] | 64);

		for (int i = 0; i < 7; i++)
			racks[(currentPlayer * 7) + i] =
					(byte) (racks[(currentPlayer * 7) + i] ^ 64);

		setPhase(1);
		cursorCol = (byte) (cursorSlot);
		blinkMask = 0;
	}

	private static void handleExchangeKey(int keyCode)
	{
		if (keyMatches(keyCode, 131072) || keyMatches(keyCode, 44))
		{
			cancelExchange(cursorCol);
		}
		else if (keyMatches(keyCode, 131083))
		{
			if (cursorCol == 8)
			{
				cancelExchange(8);
			}
			else if (cursorCol == 7)
			{
				askConfirmTurn();
			}
			else
			{
				int transformed = (currentPlayer * 7) + cursorCol;
				byte m;

				if (((m = racks[transformed]) & 64) != 64)
				{
					if (bagCount > selectedCount)
					{
						racks[transformed] = (byte) (racks[transformed] ^ 64);
						selectedCount++;
					}
					else
					{
						enqueueMessage(0, -1, strings[130], 17, 0);
					}

					playSound(12, 100, 1);
				}
				else
				{
					racks[transformed] =
							(byte) (racks[transformed] ^ 64);
					selectedCount--;
					playSound(13, 100, 1);
				}
			}
		}
		else
		{
			playSound(9, 100, 1);
			moveRackCursor(keyCode, 2);
		}
	}

	private static void drawExchangeHint()
	{
		if (bonusPoints == -1)
			showMessage(strings[167], 0);

		setInputState(0, true);
		drawRackCursor();

		if (selectedCount > 0)
			blinkMask = 3;
		else
			blinkMask = 0;
	}

	/**
	 * Word queue: four bytes per word (col << 4 | row, length << 4 | vertical, score high byte,
	 * score low byte), at most 8 words. The nibbles limit the board to 16 by 16.
	 */
	private static void allocScoreTally()
	{
		wordScoreQueue = new byte[32];
		bonusFlashQueue = new byte[32];
		resetScoreTally();
	}

	private static void freeScoreTally()
	{
		wordScoreQueue = null;
		bonusFlashQueue = null;
	}

	private static void resetScoreTally()
	{
		queuedCount = 0;
		talliedWordCount = 0;
		tallyWordScore = 0;
		talliedScore = 0;
		bonusFlashCount = 0;
		bonusFlashIndex = 0;
		tallyStepTime = 0;
		tallyStepEnd = 0;
		bingoBurstCount = 0;
	}

	/**
	 * Six bursts, one every 160 ms, spread along the rack.
	 */
	private static void spawnBingoBurst()
	{
		for (int i = 0; i < 4; i++)
		{
			int x = 288 - (randomPositive() & 63);
			int y = 16 + (randomPositive() & 63);

			spawnParticleB(bingoBurstCount * 30, 279, x & 0x1ff, y, 1, (1 << 11) - 1, bingoBurstCount & 1);
		}

		tallyStepEnd = 160;
		tallyStepTime = 0;
		bingoBurstCount++;
	}

	/**
	 * 50 points for using all seven tiles.
	 */
	private static void awardBingoBonus()
	{
		turnScore += 50;
		talliedScore += 50;
		flags |= 0x20;
		playSound(19, 100, 1);
		vibrate(200);
		spawnParticleB(0, 279, 128, 25, 0, (1 << 11) - 1, 0x07);
	}

	private static void queueWordScore(int col, int row, int length, int wordScore, int vertical)
	{
		int base = queuedCount << 2;

		wordScoreQueue[base] = (byte) ((col << 4) | row);
		wordScoreQueue[base + 1] = (byte) ((length << 4) | vertical);
		wordScoreQueue[base + 2] = (byte) (wordScore >> 8);
		wordScoreQueue[base + 3] = (byte) (wordScore & 0xff);
		queuedCount++;

		if (skipTallyRequested == 1)
			skipScoreTally();

		clearMarkedCells();

	}

	/**
	 * Jumps to the end: the whole turn score counts and all queued words are marked done.
	 */
	private static void skipScoreTally()
	{
		talliedScore = turnScore;
		clearPopups();
		talliedWordCount = queuedCount;
		tallyStepTime = tallyStepEnd;

	}

	/**
	 * Flashes a bonus square. A word bonus makes the whole queued word jump in a wave, 48 ms apart
	 * per tile; a letter bonus moves only that tile.
	 */
	private static void flashBonusCell(int col, int row, int bonusKind)
	{
		startCellEffect(col, row, 0x03ff, 0, 336);

		// Kind 5 uses the effect of kind 3.
		if (bonusKind == 5)
			bonusKind = 3;

		boolean letterBonus = false;

		if (bonusKind == 1 || bonusKind == 2)
			letterBonus = true;

		if (!letterBonus)
		{
			// mark the cells of the current queued entry
			int base = talliedWordCount << 2;
			int startCell = wordScoreQueue[base] & 0xff;
			int lengthAndDir = wordScoreQueue[base + 1] & 0xff;
			int sx = (startCell >> 4) & 0xf;
			int sy = (startCell & 0xf);
			int length = (lengthAndDir >> 4) & 0xf;
			int vertical = lengthAndDir & 0xf;
			int vx = 1 - vertical;
			int vy = vertical;

			for (int i = 0; i < length; i++)
			{
				int n = (sy * boardWidth) + sx;

				cellFlags[(n << 1) + 1] = 0xfd800000 | (i * 48);
				sx += vx;
				sy += vy;
			}
		}
		else
		{
			cellFlags[(((row * boardWidth) + col) << 1) + 1] = 0xfd800000;
		}

		int cx = col * tileSize + (tileSize >> 1);
		int cy = row * tileSize + (tileSize >> 1);

		spawnParticleA(cx, cy - tileSize, 0x100, 0x80, 0, 0x03ff, 0, bonusKind + 1);

		for (int i = 0; i < 12; i++)
		{
			int dirX = randomPositive();
			int dirY = 450 + (randomPositive() & 511);

			spawnParticleA(cx, cy, dirX & 511, 128 + (randomPositive() & 63), dirY, (1 << 11) - 1, 0, letterBonus ? 1 : 0);
		}
	}

	/**
	 * Runs the score tally a step at a time. For each word, its bonus squares flash 300 ms apart
	 * followed by an 800 ms pause, then its score pops up over the word and the tiles jump; the
	 * next word follows 800 ms later. After all words come the bingo bursts, then the turn
	 * message.
	 */
	private static void updateScoreTally()
	{
		tallyStepTime += frameDelta;

		int dir;
		int len;
		int len2;
		int i;

		int sx;
		int sy;

		int n;

		if (bonusFlashIndex < bonusFlashCount)
		{
			i = bonusFlashIndex << 2;
			int time = ((bonusFlashQueue[i + 2] & 255) << 8) | (bonusFlashQueue[i + 3] & 255);

			if (tallyStepTime >= time)
			{
				dir = bonusFlashQueue[i] & 255;
				sx = (dir >> 4) & 0xf;
				sy = dir & 0xf;
				n = bonusFlashQueue[i + 1] & 255;

				flashBonusCell(sx, sy, n);
				bonusFlashIndex++;
			}
		}

		if (tallyStepTime < tallyStepEnd)
		{
			popupTargetY -= frameDelta << 6;
			return;
		}

		if ((flags & 0x20) != 0 && bingoBurstCount < 6)
		{
			spawnBingoBurst();
			return;
		}

		if (talliedWordCount >= queuedCount)
		{
			showTurnMessage(turnMessageMode);
			skipTallyRequested = 0;
			return;
		}

		i = talliedWordCount << 2;
		int noteInfo = wordScoreQueue[i] & 255;
		len = wordScoreQueue[i + 1] & 255;
		dir = wordScoreQueue[i + 2] & 255;
		len2 = wordScoreQueue[i + 3] & 255;
		sx = (noteInfo >> 4) & 0xf;
		sy = noteInfo & 0xf;
		n = (len >> 4) & 0xf;
		len = len & 0xf;

		tallyStepTime = 0;
		tallyStepEnd = 0;

		int vx = 0;
		int vy = 0;
		boolean isHit = false;

		// len holds the vertical flag here; 0 means across.
		if (len == 0)
		{
			vx = 1;

			targetX = sx * tileSize + ((n * tileSize) >> 1) - offsetX;
			popupTargetY = sy * tileSize - (tileSize >> 1) - (tileSize >> 1) - boardOffsetY;

			targetX <<= 12;
			popupTargetY <<= 12;
		}
		else
		{
			vy = 1;

			targetX = sx * tileSize + (tileSize >> 1) - (tileSize >> 1) - offsetX;
			popupTargetY = sy * tileSize + ((n * tileSize) >> 1) - (tileSize) - boardOffsetY;

			targetX <<= 12;
			popupTargetY <<= 12;
		}

		int cx = sx;
		int cy = sy;

		// Bonus flashes are collected on the first visit of a word; the second visit scores it.
		if (bonusFlashCount == 0)
		{
			// collect the bonus cells along the entry before scoring it
			for (i = 0; i < n; i++)
			{
				int tn = (sy * boardWidth) + sx;
				int bonusType = board[(tn << 1) + 1] >> 4;

				if (bonusType > 0)
				{
					int ai = bonusFlashCount << 2;
					int am = tallyStepEnd;

					bonusFlashQueue[ai] = (byte) ((sx << 4) | sy);
					bonusFlashQueue[ai + 1] = (byte) bonusType;
					bonusFlashQueue[ai + 2] = (byte) ((am >> 8) & 0xff);
					bonusFlashQueue[ai + 3] = (byte) (am & 0xff);
					bonusFlashCount++;
					isHit = true;
					tallyStepEnd += 300;
				}

				sx += vx;
				sy += vy;
			}

			if (isHit)
			{
				tallyWordScore = 0;
				tallyStepEnd += 800;
				playSound(16, 100, 1);
				vibrate(70);
				return;
			}
		}

		bonusFlashCount = 0;
		bonusFlashIndex = 0;

		sx = cx;
		sy = cy;

		playSound(7, 100, 1);
		tallyWordScore = (short) ((dir << 8) | len2);

		addScorePopup(targetX, popupTargetY, tallyWordScore, 0);

		for (i = 0; i < n; i++)
		{
			int tn = (sy * boardWidth) + sx;

			cellFlags[(tn << 1) + 1] = 0xfd800000 | tallyStepEnd;
			sx += vx;
			sy += vy;
		}

		tallyStepEnd += 800;

		talliedWordCount++;

	}

	private static void resetMenu(int rows)
	{
		menuRows = new byte[rows << 2];
		visibleRows = (byte) rows;
		selectedMenuItem = 0;
		menuHalfWidth = 0;
	}

	// one row: type (1 action, 4 option, 6 player), value (-1 keeps it), label string, id; widens the panel to fit
	private static void addMenuItem(int row, int type, int value, int label, int id, int pad)
	{
		int base = row << 2;

		menuRows[base] = (byte) type;

		if (value != -1)
			menuRows[base + 1] = (byte) value;

		menuRows[base + 2] = (byte) label;
		menuRows[base + 3] = (byte) id;

		if (type != 1)
			label += menuRows[base + 1];

		int half = (textWidth(3, strings[label]) >> 1) + pad;

		if (half > menuHalfWidth)
			menuHalfWidth = (short) half;
	}

	private static void drawMenu(int x, int y, int w, int lineHeight, int color, int anchor, int xOffset)
	{
		for (int i = 0; i < visibleRows; i++)
		{
			int base = i << 2;
			int label = menuRows[base + 2] & 0xff;

			if (menuRows[base] != 1)
				label += menuRows[base + 1];

			if (i == selectedMenuItem)
			{
				// the bar spans the panel, at most w either side of x
				int half = menuHalfWidth < w ? menuHalfWidth : w;

				graphics.setColor(0x487643);
				graphics.fillRect(x - half, y, half << 1, lineHeight);

				// the value of an option row changes with left and right
				if (menuRows[base] != 1)
					drawArrowPair(true, true, half << 1, y);
			}

			graphics.setColor(color);
			drawText(3, strings[label], x + xOffset, y, anchor);
			y += lineHeight;
		}
	}

	// up and down move the selected row, left and right change its value; true when the key was used
	private static boolean handleMenuRowKey(int keyCode)
	{
		int move = 0;

		if (keyMatches(keyCode, 131085))
			move = -1;
		else if (keyMatches(keyCode, 131087))
			move = 1;

		if (move != 0)
		{
			selectedMenuItem = (byte) ((selectedMenuItem + move + visibleRows) % visibleRows);
			playSound(2, 128, 1);
			return true;
		}

		int base = selectedMenuItem << 2;
		int count = menuRows[base] == 6 ? 6 : 4;

		if (keyMatches(keyCode, 131098))
			move = 1;
		else if (keyMatches(keyCode, 131100))
			move = count - 1;

		if (move == 0 || menuRows[base] == 1)
			return false;

		menuRows[base + 1] = (byte) ((menuRows[base + 1] + move) % count);
		playSound(2, 128, 1);
		return true;
	}

    public static int state;
    public static byte[] workBuffer = new byte[68958];
    public static byte[] spareBuffer = new byte[68958];
    public static boolean loadPending;
    public static short[] cellData = new short[1050];
    public static byte turnIndex;
    public static byte[] lineBuffer;
    public static short introDepth;
    public static byte introStep;
    public static byte revealIndex;
    public static byte revealPlayer;
    public static byte revealTotal;
    public static byte[] trieData;
    public static int nodeSize;
    public static byte[] dictTable;
    public static byte[] dictIndex;
    public static byte dirtyMinX;
    public static byte dirtyMaxX;
    public static byte dirtyMinY;
    public static byte dirtyMaxY;
    public static byte crossSum;
    public static int stepDelay;
    public static int botLetterIndex;
    public static byte[] letterCounts;
    public static byte wordLength;
    public static byte tilesUsed;
    public static int bestWordScore;
    public static byte[] bestWord;
    public static byte bestLength;
    public static byte bestX;
    public static byte bestY;
    public static byte bestDirection;
    public static int searchX;
    public static int searchY;
    public static int searchScore;

    private static void showNextResultPage() {
        introDepth = 0;
        turnScore = 0;
        if (gameMode == 1 && introStep > 1) {
            setPhase(13);
            return;
        }
        if ((flags & FLAG_TUTORIAL) != 0) {
            enqueueMessage(0, -1, strings[211], 8, 0);
            flags ^= FLAG_TUTORIAL;
            return;
        }
        if (introStep == 0) {
            lastTick = accumulatedTime;
            revealIndex = 1;
            revealPlayer = 0;
            revealTotal = 0;
            if ((flags & 0x2) == 0) {
                enqueueMessage(4, 13, strings[155], 8, 0);
                introStep++;
                activeCell = currentPlayer = (byte) (playerCount - 1);
                flags |= 0x2;
                return;
            }
            introStep++;
        }
        if (introStep == 1) {
            enqueueMessage(4, 13, buildRankingPage(), 8, 0);
            introStep++;
            activeCell = currentPlayer = (byte) (playerCount - 1);
            return;
        }
        if (introStep >= 2 && introStep <= playerCount + 1) {
            byte slot = (byte) (introStep - 2);
            currentPlayer = slot;
            nextPlayer = slot;
            activeCell = slot;
            enqueueMessage(4, 13, playerInfo(currentPlayer), 8, 0);
            introStep++;
            if (introStep > playerCount + 1) {
                if (gameMode == 2) {
                    enqueueMessage(4, 13, buildBestWordsPage(), 8, 0);
                } else {
                    introStep = 0;
                }
            }
            return;
        }
        introStep = 0;
    }

    private static int drawLeftoverRack(int x, int y, int playerIndex) {
        if (playerIndex >= playerCount) {
            return 0;
        }
        drawFrame(playerKinds[playerIndex] != 0 ? 9 + playerIndex : 5 + playerIndex, x, y, Graphics.TOP | Graphics.LEFT, 0);
        if (playerKinds[playerIndex] >= 1) {
            drawFrame(14 + playerKinds[playerIndex] - 1, x, y, Graphics.TOP | Graphics.LEFT, 0);
        }
        x += 18;
        x += 4;
        if (players[playerIndex].delta > 0) {
            drawText(3, strings[124], x, y, Graphics.TOP | Graphics.LEFT);
        }
        int base = 7 * playerIndex;
        if (revealPlayer < playerCount && playerIndex == revealPlayer) {
            if (players[revealPlayer].delta > 0) {
                revealIndex = 6;
            }
            if (accumulatedTime - lastTick > 250) {
                byte cell;
                if (((cell = racks[base + revealIndex]) >> 7 & 0x1) != 0) {
                    int value = 0;
                    if ((cell & 0x1f & 0x40) == 0) {
                        value = letterValues[cell & 0x1f & 0x1f] & 0xf;
                    }
                    revealTotal = (byte) (revealTotal + value);
                }
                lastTick = accumulatedTime;
                revealIndex++;
                if (revealIndex >= 7) {
                    revealIndex = 0;
                    revealPlayer++;
                }
            }
        }
        if (playerIndex > revealPlayer && players[playerIndex].delta < 0) {
            return 0;
        }
        for (int bit = 0; bit < 7; bit++) {
            byte cell;
            if (((cell = racks[base + bit]) >> 7 & 0x1) != 0) {
                if (bit >= revealIndex && playerIndex == revealPlayer) {
                    return 0;
                }
                drawFrame(26, x, y + 5, Graphics.TOP | Graphics.LEFT, 0);
                int frameIdx;
                drawFrame(frameIdx = 52 + (cell & 0x1f), x, y + 5 + 1, Graphics.TOP | Graphics.LEFT, 0);
                x += 15;
            }
        }
        return 0;
    }

    private static int drawLeftoverPoints(int x, int y, int playerIndex) {
        if (playerIndex >= playerCount) {
            return 0;
        }
        if (playerIndex > revealPlayer && players[playerIndex].delta < 0) {
            return 0;
        }
        int base = 7 * playerIndex;
        int total = 0;
        for (int bit = 0; bit < 7; bit++) {
            byte cell;
            if (((cell = racks[base + bit]) >> 7 & 0x1) != 0) {
                if (bit >= revealIndex && playerIndex == revealPlayer) {
                    break;
                }
                int value = 0;
                if ((cell & 0x1f & 0x40) == 0) {
                    value = letterValues[cell & 0x1f & 0x1f] & 0xf;
                }
                total += value;
            }
        }
        int scoreX = x + textWidth(3, "+99");
        byte status = players[playerIndex].delta;
        String prefix = "";
        int shown;
        if (status < 0) {
            shown = -total;
        } else {
            shown = revealTotal;
            prefix = prefix + '+';
        }
        if (players[playerIndex].delta > 0) {
            drawText(4, prefix + shown, scoreX, y, Graphics.TOP | Graphics.RIGHT);
        } else {
            drawText(3, prefix + shown, scoreX, y, Graphics.TOP | Graphics.RIGHT);
        }
        return total;
    }

    private static void setupTutorial() {
        gameMode = 0;
        playerCount = 2;
        playerKinds[0] = 0;
        playerKinds[1] = 1;
        turnIndex = 0;
        moveCount = 0;
        flags = 0;
        boardWidth = 15;
        boardHeight = 15;
        anchorX = boardWidth >> 1;
        anchorY = boardHeight >> 1;
        flags |= FLAG_TUTORIAL;
    }

    private static void resetCurrentPlayer() {
        currentPlayer = 0;
    }

    private static void showTutorialHints(int target) {
        if ((flags & FLAG_TUTORIAL) == 0) {
            return;
        }
        if (turnsPlayed == 0) {
            enqueueMessage(0, target, strings[196], 8, 2);
            enqueueMessage(0, target, strings[197], 8, 2);
            enqueueMessage(0, target, strings[198], 8, 2);
            return;
        }
        if (turnsPlayed == 1) {
            enqueueMessage(0, target, strings[199], 8, 2);
            enqueueMessage(0, target, strings[200], 8, 2);
            enqueueMessage(0, target, strings[201], 8, 2);
            return;
        }
        if (turnsPlayed == 2) {
            enqueueMessage(0, target, strings[202], 8, 2);
            enqueueMessage(0, target, strings[203], 8, 2);
            return;
        }
        if (turnsPlayed == 3) {
            enqueueMessage(0, target, strings[204], 8, 2);
            return;
        }
        if (turnsPlayed == 4) {
            enqueueMessage(0, target, strings[205], 8, 2);
            enqueueMessage(0, target, strings[206], 8, 2);
            return;
        }
        if (turnsPlayed == 5) {
            enqueueMessage(0, target, strings[207], 8, 2);
            return;
        }
        if (turnsPlayed == 6) {
            enqueueMessage(0, target, strings[208], 8, 2);
            return;
        }
        if (turnsPlayed == 7) {
            enqueueMessage(0, target, strings[209], 8, 2);
            enqueueMessage(0, target, strings[210], 8, 2);
            return;
        }
    }

    // Index of the node's first child, stored after its flag byte in 3 or 2 bytes.
    private static int childOffset(int node) {
        if (nodeSize == 4) {
            return (trieData[node * nodeSize + 1] & 0xff) << 16 | (trieData[node * nodeSize + 2] & 0xff) << 8 | trieData[node * nodeSize + 3] & 0xff;
        }
        return (trieData[node * nodeSize + 1] & 0xff) << 8 | trieData[node * nodeSize + 2] & 0xff;
    }

    /**
     * Loads the dictionary trie from offset 367 of resource b0. Each node is nodeSize bytes: a
     * flag byte (letter in the low five bits, 0x20 ends a word, 0x80 means another sibling
     * follows), then the first child's index in two or three bytes. Byte 0 of the file gives
     * nodeSize; node 0 is then rewritten as the root, with no letter and its first child at node
     * 1.
     */
    private static void loadTrieTables() {
        trieData = loadBytes(0, 367, 1014080, null);
        alphabet = loadBytes(0, 340, 27, null);
        dictTable = loadBytes(0, 1014447, 81, null);
        dictIndex = loadBytes(0, 1014528, 52, null);
        nodeSize = trieData[0];
        trieData[0] = 0;
        trieData[1] = 0;
        trieData[2] = 1;
        if (nodeSize == 4) {
            trieData[2] = 0;
            trieData[3] = 1;
        }
    }

    private static void unloadTrieTables() {
        trieData = null;
        alphabet = null;
        clearTrieTables();
    }

    /**
     * True when the letters follow a path from the root that ends on a node flagged as a word end.
     */
    private static boolean isWord(byte[] word, int length) {
        int node = 0;
        for (int pos = 0; pos < length; pos++) {
            if ((node = trieStep(childOffset(node), word[pos])) == 0) {
                return false;
            }
        }
        boolean result = false;
        if ((trieData[node * nodeSize] & 0x20) != 0) {
            result = true;
        }
        return result;
    }

    // Walks the sibling list from node until the letter matches; bit 0x80 marks a following sibling.
    private static int trieStep(int node, byte letter) {
        // A node without children has child index 0. Stepping from there tests the root, whose
        // flag byte is 0, and the result is 0 either way, so 0 always means no match.
        do {
            if (letter == (trieData[node * nodeSize] & 0x1f)) {
                return node;
            }
        } while ((trieData[node++ * nodeSize] & 0x80) != 0);
        return 0;
    }

    private static void clearTrieTables() {
        dictTable = null;
        dictIndex = null;
    }

    /**
     * Copies count board letters into dst. srcPos counts cells and each cell is two bytes, hence
     * srcPos << 1.
     */
    private static void copyStrided(byte[] src, byte[] dst, int srcPos, int stride, int dstPos, int count) {
        for (int k = 0; k < count; k++) {
            dst[dstPos + k] = src[srcPos << 1];
            srcPos += stride;
        }
    }

    private static void copyBytes(byte[] src, byte[] dst, int count) {
        for (int k = 0; k < count; k++) {
            dst[k] = src[k];
        }
    }

    /**
     * Recomputes cross checks only inside the dirty rectangle, then empties it.
     */
    private static void computeCrosses() {
        for (int col = dirtyMinX; col <= dirtyMaxX; col++) {
            scanColumn(dirtyMinY, dirtyMaxY, col);
        }
        for (int row = dirtyMinY; row <= dirtyMaxY; row++) {
            scanRow(dirtyMinX, dirtyMaxX, row);
        }
        resetBounds();
    }

    /**
     * An empty rectangle: min above max.
     */
    private static void resetBounds() {
        dirtyMaxX = 0;
        dirtyMaxY = 0;
        dirtyMinX = (byte) boardWidth;
        dirtyMinY = (byte) boardHeight;
    }

    private static void setBoundsFull() {
        dirtyMinX = 0;
        dirtyMinY = 0;
        dirtyMaxX = (byte) (boardWidth - 1);
        dirtyMaxY = (byte) (boardHeight - 1);
    }

    /**
     * Grows the dirty rectangle to cover a word and the cells around it, clamped to the board.
     */
    private static void expandBounds(int x, int y, int vertical, int length) {
        int top;
        int bottom;
        int left;
        int right;
        if (vertical != 0) {
            top = y - 1;
            bottom = y + length;
            left = x - 1;
            right = x + 1;
        } else {
            top = y - 1;
            bottom = y + 1;
            left = x - 1;
            right = x + length;
        }
        if (top < 0) {
            top = 0;
        }
        if (bottom > boardHeight - 1) {
            bottom = boardHeight - 1;
        }
        if (left < 0) {
            left = 0;
        }
        if (right > boardWidth - 1) {
            right = boardWidth - 1;
        }
        if (dirtyMinY > (byte) top) {
            dirtyMinY = (byte) top;
        }
        if (dirtyMaxY < (byte) bottom) {
            dirtyMaxY = (byte) bottom;
        }
        if (dirtyMinX > (byte) left) {
            dirtyMinX = (byte) left;
        }
        if (dirtyMaxX < (byte) right) {
            dirtyMaxX = (byte) right;
        }
    }

    /**
     * For each empty cell in the row, stores the letters that form a word with the tiles left and
     * right of it (crossMasks[cell * 2]) and those tiles' points (crossSums). An empty cell with
     * no neighbours allows every letter (mask 0x1FFFFFFF). The column scan fills the second entry
     * of each pair the same way.
     */
    private static void scanRow(int fromCol, int toCol, int row) {
        for (int col = fromCol; col <= toCol; col++) {
            int rowBase = row * boardWidth;
            if ((board[rowBase + col << 1] & 0x1f) == 31) {
                int leftEdge = findRowWordEdge(col, row, 0, boardWidth - 1, -1);
                int rightEdge = findRowWordEdge(col, row, 0, boardWidth - 1, 1);
                if (leftEdge == rightEdge) {
                    crossMasks[rowBase + col << 1] = 536870911;
                    crossSums[rowBase + col << 1] = 0;
                } else {
                    int length = rightEdge - leftEdge + 1;
                    int offset = col - leftEdge;
                    copyStrided(board, lineBuffer, rowBase + leftEdge, 1, 0, length);
                    crossMasks[rowBase + col << 1] = letterMask(lineBuffer, length, offset);
                    crossSums[rowBase + col << 1] = crossSum;
                    // Jumps past the tiles to the right, which need no check.
                    col += length - offset - 1;
                }
            }
        }
    }

    private static void scanColumn(int fromRow, int toRow, int col) {
        for (int row = fromRow; row <= toRow; row++) {
            int cellIdx = row * boardWidth + col;
            if ((board[cellIdx << 1] & 0x1f) == 31) {
                int topEdge = findColumnWordEdge(col, row, 0, boardHeight - 1, -1);
                int bottomEdge = findColumnWordEdge(col, row, 0, boardHeight - 1, 1);
                if (topEdge == bottomEdge) {
                    crossMasks[(cellIdx << 1) + 1] = 536870911;
                    crossSums[(cellIdx << 1) + 1] = 0;
                } else {
                    int length = bottomEdge - topEdge + 1;
                    int offset = row - topEdge;
                    copyStrided(board, lineBuffer, topEdge * boardWidth + col, boardWidth, 0, length);
                    crossMasks[(cellIdx << 1) + 1] = letterMask(lineBuffer, length, offset);
                    crossSums[(cellIdx << 1) + 1] = crossSum;
                    row += length - offset - 1;
                }
            }
        }
    }

    // Bitmask of letters that complete a word at position split; crossSum receives the neighbours' tile values.
    private static int letterMask(byte[] word, int length, int split) {
        int node = 0;
        int mask = 0;
        int sum = 0;
        crossSum = 0;
        for (int k = 0; k < split; k++) {
            byte tile = word[k];
            int value = 0;
            if ((tile & 0x40) == 0) {
                value = letterValues[tile & 0x1f] & 0xf;
            }
            sum += value;
            node = trieStep(childOffset(node), (byte) (tile & 0x1f));
        }
        crossSum = (byte) sum;
        for (int k = split + 1; k < length; k++) {
            byte tile = word[k];
            int value = 0;
            if ((tile & 0x40) == 0) {
                value = letterValues[tile & 0x1f] & 0xf;
            }
            crossSum = (byte) (crossSum + value);
        }
        // The letters left of the cell are no word prefix, so nothing fits.
        if (node == 0) {
            return 0;
        }
        // Example: with tiles C and T around the gap, bit 0 is set if C, letter 0, T is a word.
        for (int letter = 0; letter < 26; letter++) {
            int next;
            if ((next = trieStep(childOffset(node), (byte) letter)) != 0) {
                for (int k = split + 1; k < length; k++) {
                    byte tile;
                    byte code = (byte) ((tile = word[k]) & 0x1f);
                    if ((next = trieStep(childOffset(next), code)) == 0) {
                        break;
                    }
                }
                if (next != 0 && (trieData[next * nodeSize] & 0x20) != 0) {
                    mask |= 1 << letter;
                }
            }
        }
        return mask;
    }

    private static void startBotTurn() {
        countRackLetters();
        botStepTime = 0;
        stepDelay = 0;
        botLetterIndex = -1;
    }

    /**
     * In best-word mode the computer finds the best word of the round on an empty row; it is shown
     * after the game.
     */
    private static void findBestWordForRound(int roundIndex) {
        if (roundIndex == 0) {
            totalScore = 0;
        }
        countRackLetters();
        initActionsStandard();
        searchWords(0);
        String text = "";
        for (int k = 0; k < bestLength; k++) {
            int idx = bestWord[k] & 0x1f;
            text = text + (char) (alphabet[idx] & 0xff);
        }
        if (bestLength == 0) {
            bestWordScore = 0;
            text = strings[39];
        }
        bestWordTexts[playerCount * 4 + roundIndex] = null;
        bestWordTexts[playerCount * 4 + roundIndex] = text + "(\u00132:" + bestWordScore + "\u00131:)";
        totalScore += bestWordScore;
    }

    /**
     * Best-word mode: the word is laid, scored by submitWord and removed again, since the board
     * starts empty each turn.
     */
    private static void placeWordOnGrid() {
        flags |= FLAG_STATS;
        if (bestLength == 0) {
            showTurnMessage(2);
            return;
        }
        int x = bestX;
        byte y = bestY;
        for (int k = 0; k < bestLength; k++) {
            int extra = 0;
            byte letter;
            if (takeRackLetter(letter = bestWord[k]) == -2) {
                extra = 64;
            }
            board[y * boardWidth + x << 1] = (byte) (letter | 0x80 | extra);
            activeCells[activeCount++] = (short) (x << 8 | y);
            x++;
        }
        submitWord();
        int clearX = bestX;
        byte clearY = bestY;
        for (int k = 0; k < bestLength; k++) {
            board[clearY * boardWidth + clearX << 1] = 31;
            clearX++;
        }
    }

    /**
     * Runs the computer's turn one step per call. The first call searches; after that one tile is
     * placed every 100 ms with a 300 ms pause after the last, then submitWord. Tiles already on
     * the board are stepped over.
     */
    private static void placeWordStep() {
        botStepTime += frameDelta;
        if (botStepTime < stepDelay) {
            return;
        }
        if (botLetterIndex == -1) {
            chooseActions();
            scanStarts(0);
            searchWords(0);
            if (bestDirection == 0) {
                cursorPos = (short) (((bestX + (bestLength >> 1)) << 8) | bestY);
            } else {
                cursorPos = (short) ((bestX << 8) | (bestY + (bestLength >> 1)));
            }
            botStepTime = 0;
            stepDelay = 500;
            botLetterIndex = 0;
            return;
        }
        if (gameMode == 2) {
            placeWordOnGrid();
            return;
        }
        if (botLetterIndex >= bestLength) {
            submitWord();
            stepDelay = Integer.MAX_VALUE;
            return;
        }
        if (bestLength > 0) {
            int x = bestX;
            int y = bestY;
            playSound(10, 100, 1);
            int step = botLetterIndex;
            botLetterIndex++;
            int extra = 0;
            byte letter = bestWord[step];
            byte cell;
            if (((cell = board[y * boardWidth + x << 1]) & 0x1f) == 31) {
                if (takeRackLetter(letter) == -2) {
                    extra = 64;
                }
                int idx = y * boardWidth + x;
                cellFlags[idx << 1] = -28672;
                cellFlags[(idx << 1) + 1] = 0;
                board[idx << 1] = (byte) (letter | 0x80 | extra);
                int nibble = board[(idx << 1) + 1] >> 4;
                board[(idx << 1) + 1] = (byte) (nibble << 4 | 0x7);
                activeCells[activeCount++] = (short) (x << 8 | y);
            }
            if (bestDirection == 0) {
                x++;
            } else {
                y++;
            }
            bestX = (byte) x;
            bestY = (byte) y;
            if (actionStep != 1) {
                botStepTime = 0;
            }
            stepDelay = 100;
            if (botLetterIndex == bestLength) {
                stepDelay += 300;
            }
            return;
        }
        showTurnMessage(2);
    }

    private static void allocWordBuffers() {
        letterCounts = new byte[27];
        bestWord = new byte[15];
    }

    private static void freeWordBuffers() {
        letterCounts = null;
        bestWord = null;
    }

    private static void countRackLetters() {
        int base = 7 * currentPlayer;
        for (int k = 0; k < 27; k++) {
            letterCounts[k] = 0;
        }
        for (int k = 0; k < 7; k++) {
            byte tile;
            if (((tile = racks[base + k]) & 0x80) == 128) {
                int idx;
                if ((idx = tile & 0x1f) != 26) {
                    letterCounts[idx]++;
                } else {
                    letterCounts[26]++;
                }
            }
        }
        wordLength = 0;
        bestLength = 0;
        tilesUsed = 0;
        // Any word found beats -100.
        bestWordScore = -100;
    }

    /* bot levels */
    private static final byte LVL_EASY = 1;
    private static final byte LVL_MED  = 2;
    private static final byte LVL_HARD = 3;


    public static boolean active;
    public static int counterZ;
    public static byte crossCount;
    public static byte[] actions;
    public static byte actionCount;
    public static byte targetCrossCount;
    public static byte targetTier;

    /* try one more letter at (x,y) in dir (0=row,1=col) */
    private static void extendPath(int x, int y, int node, int dir)
    {
        // Reached an empty cell or the edge. The path so far is a candidate if it ends a word and
        // uses at least one rack tile. The empty cell is then also tried with every child letter
        // below.
        if (y >= boardHeight || x >= boardWidth || (board[(y * boardWidth + x) << 1] & 0x1F) == 31)
        {
            if ((trieData[node * nodeSize] & 32) != 0 && tilesUsed > 0)
            {
                if (dir == 0) evaluateAndKeep(wordLetters, wordLength, x - wordLength, y, dir);
                else evaluateAndKeep(wordLetters, wordLength, x, y - wordLength, dir);
            }
        }
        else
        {
            byte cell = board[(y * boardWidth + x) << 1];
            int next = trieStep(childOffset(node), (byte)(cell & 0x1F));
            if (next == 0) return;

            wordLetters[wordLength++] = (byte)(cell & 0x1F);
            // The tile's points count for the word; its bonus nibble is 0 once committed.
            wordPoints += letterScore(cell, board[((y * boardWidth) + x << 1) + 1] >> 4);

            byte tmpL = wordPoints;
            if (dir == 0) extendPath(x + 1, y, next, dir);
            else extendPath(x, y + 1, next, dir);

            wordPoints = tmpL;
            wordLength--;
            return;
        }

        if (x < boardWidth && y < boardHeight)
        {
            int childOff = childOffset(node);
            if (childOff != 0)
            {
                do
                {
                    int childByte = trieData[childOff * nodeSize] & 31 & 0x1F;
                    if (letterCounts[childByte] > 0 || letterCounts[26] > 0)
                    {
                        // A letter not on the rack is played with the blank (bit 6).
                        if (letterCounts[childByte] <= 0) childByte |= 64;

                        // The four running scores are packed into one int to restore after the
                        // try, so each must fit a byte. canPlace adds the cell's score before
                        // testing the mask, so a refused letter has to be undone too.
                        int tmp = (crossCount << 24) | (crossPoints << 16) | (wordPoints << 8) | wordMultiplier;
                        int res = canPlace(x, y, childByte, 1 - dir) ? 1 : 0;
                        if (res == 0)
                        {
                            crossCount = (byte)(tmp >> 24);
                            crossPoints = (byte)((tmp >> 16) & 0xFF);
                            wordPoints = (byte)((tmp >> 8) & 0xFF);
                            wordMultiplier = (byte)(tmp & 0xFF);
                        }
                        else
                        {
                            if ((childByte & 64) != 0) letterCounts[26]--;
                            else letterCounts[childByte]--;

                            tilesUsed++;
                            wordLetters[wordLength++] = (byte)childByte;

                            if (dir == 0) extendPath(x + 1, y, childOff, dir);
                            else extendPath(x, y + 1, childOff, dir);

                            wordLength--;
                            if ((childByte & 64) != 0) letterCounts[26]++;
                            else letterCounts[childByte]++;

                            tilesUsed--;
                            crossPoints = (byte)((tmp >> 16) & 0xFF);
                            wordPoints = (byte)((tmp >> 8) & 0xFF);
                            wordMultiplier = (byte)(tmp & 0xFF);
                            crossCount = (byte)(tmp >> 24);
                        }
                    }
                }
                while ((trieData[childOff++ * nodeSize] & 128) != 0);
            }
        }
    }

    /**
     * Adds the cell's letter to the word score. If a cross word runs through the cell (crossSums
     * on that side), its score is added too: the neighbours plus the letter, times the cell's word
     * bonus.
     */
    private static void applyCell(int cell, int letter, int side)
    {
        int bonus = board[(cell << 1) + 1] >> 4;
        int letterPts = letterScore(letter, bonus);
        int wordMult = wordBonusFactor(bonus);

        wordPoints += letterPts;
        wordMultiplier *= wordMult;

        byte blocker;
        if ((blocker = crossSums[(cell << 1) + side]) > 0)
        {
            crossPoints += (blocker + letterPts) * wordMult;
            crossCount++;
        }
    }

    /**
     * side 0 is the mask from the row scan, 1 the mask from the column scan; a word laid across
     * needs the column-scan mask. The scores are added even when the letter is refused.
     */
    private static boolean canPlace(int x, int y, int letter, int side)
    {
        int cell = y * boardWidth + x;
        int mask = crossMasks[(cell << 1) + side];

        applyCell(cell, letter, side);
        if ((mask & (1 << (letter & 0x1F))) == 0) return false;

        return true;
    }

    /**
     * Lays wordLetters over cells from..to-1 of the row, checking each against its column-scan
     * mask.
     */
    private static boolean canPlaceRow(int from, int to, int row)
    {
        int rowStart = row * boardWidth;
        int letterIndex = 0;

        for (int x = from; x < to; x++)
        {
            int mask = crossMasks[((rowStart + x) << 1) + 1];
            byte letter = wordLetters[letterIndex++];

            applyCell(rowStart + x, letter, 1);
            if ((mask & (1 << (letter & 0x1F))) == 0) return false;
        }

        return true;
    }

    private static boolean canPlaceColumn(int from, int to, int col)
    {
        int cell = from * boardWidth + col;
        int letterIndex = 0;
        byte letter;

        for (int y = from; y < to; y++)
        {
            int mask = crossMasks[cell << 1];
            letter = wordLetters[letterIndex++];

            applyCell(cell, letter, 0);
            if ((mask & (1 << (letter & 0x1F))) == 0) return false;

            cell += boardWidth;
        }

        return true;
    }

    /* try the current word through every free cell that has cross-check letters */
    private static void scanAllLines()
    {
        int rowBase = 0;
        for (int y = 0; y < boardHeight; y++)
        {
            for (int x = 0; x < boardWidth; x++)
            {
                int mask;
                // Only cells next to tiles have a mask other than all letters, and 0 means no
                // letter fits. Each letter of the word that fits here is tried on this cell. The
                // word is kept within the gap that leaves one empty cell before other tiles in its
                // line.
                if ((mask = crossMasks[((rowBase + x) << 1) + 1]) != 0 && mask != 536870911)
                {
                    int left = findRowEnd(x, y, 0, boardWidth - 1, -1);
                    int right = findRowEnd(x, y, 0, boardWidth - 1, 1);

                    for (int k = 0; k < wordLength; k++)
                    {
                        int letter = wordLetters[k] & 0x1F;
                        int start;
                        int end = ((start = x - k) + wordLength) - 1;

                        if ((mask & 1 << letter) != 0 && start >= left && end <= right)
                        {
                            crossPoints = 0;
                            wordPoints = 0;
                            crossCount = 0;
                            wordMultiplier = 1;

                            if (canPlaceRow(start, end + 1, y)) evaluateAndKeep(wordLetters, wordLength, start, y, 0);
                        }
                    }
                }

                /* column */
                int vmask;
                if ((vmask = crossMasks[(rowBase + x) << 1]) != 0 && vmask != 536870911)
                {
                    int top = findColumnEnd(x, y, 0, boardHeight - 1, -1);
                    int bottom = findColumnEnd(x, y, 0, boardHeight - 1, 1);

                    for (int k = 0; k < wordLength; k++)
                    {
                        int letter = wordLetters[k] & 0x1F;
                        int start;
                        int end = ((start = y - k) + wordLength) - 1;

                        if ((vmask & 1 << letter) != 0 && start >= top && end <= bottom)
                        {
                            crossPoints = 0;
                            wordPoints = 0;
                            crossCount = 0;
                            wordMultiplier = 1;

                            if (canPlaceColumn(start, end + 1, x)) evaluateAndKeep(wordLetters, wordLength, x, start, 1);
                        }
                    }
                }
            }
            rowBase += boardWidth;
        }
    }

    /**
     * Finds words that run through tiles already on the board. The letters so far (wordLetters)
     * are put in the empty cells before a tile, and the search continues through the tile with
     * extendPath. A tile with another tile before it gives a negative reach, so only the first
     * tile of a run starts a search.
     */
    private static void scanStarts(int node)
    {
        for (int y = 0; y < boardHeight; y++)
        {
            for (int x = 0; x < boardWidth; x++)
            {
                int cell;
                if ((cell = (board[(y * boardWidth + x) << 1] & 0x1F)) != 31)
                {
                    int leftReach = x - findRowEnd(x, y, 0, boardWidth - 1, -1);
                    if (wordLength <= leftReach)
                    {
                        crossPoints = 0;
                        wordPoints = 0;
                        wordMultiplier = 1;
                        crossCount = 0;

                        if (canPlaceRow(x - wordLength, x, y)) extendPath(x, y, node, 0);
                    }

                    int upReach = y - findColumnEnd(x, y, 0, boardHeight - 1, -1);
                    if (wordLength <= upReach)
                    {
                        crossPoints = 0;
                        wordPoints = 0;
                        crossCount = 0;
                        wordMultiplier = 1;

                        if (canPlaceColumn(y - wordLength, y, x)) extendPath(x, y, node, 1);
                    }
                }
            }
        }
    }

    /* positional search over the trieData */
    private static void searchWords(int node)
    {
        int child;
        if ((child = childOffset(node)) != 0)
        {
            do
            {
                int ch,
                j;

                // j is the letter as played; bit 6 marks the blank standing in for it.
                j = ch = trieData[child * nodeSize] & 31;
                
                if (letterCounts[ch] > 0 || letterCounts[26] > 0)
                {
                    if (letterCounts[ch] <= 0)
                    {
                        j |= 64;
                        letterCounts[26]--;
                    }
                    else letterCounts[ch]--;

                    tilesUsed++;
                    wordLetters[wordLength++] = (byte) j;

                    if ((trieData[child * nodeSize] & 32) != 0)
                    {
                        // First move: across the start row, centred on the start square. In
                        // best-word mode the word is shifted so the most valuable letter that fits
                        // lands on the first bonus square of the row.
                        if (moveCount == 0)
                        {
                            int startX = anchorX - (wordLength >> 1);
                            int startY = anchorY;

                            if (gameMode == 2)
                            {
                                int bestX = anchorX;
                                int bestPts = 0;
                                int x;
                                for (x = 0; x < boardWidth; x++)
                                {
                                    if ((board[(x << 1) + 1] >> 4) != 0)
                                    {
                                        bestX = x;
                                        break;
                                    }
                                }

                                for (int k = 0; k < wordLength; k++)
                                {
                                    int pts = 0;
                                    if ((wordLetters[k] & 64) == 0) pts = letterValues[wordLetters[k] & 0x1F] & 15;

                                    if (pts >= bestPts)
                                    {
                                        int start;
                                        int end = (start = bestX - k) + wordLength;
                                        if (start > 0 && end < boardWidth)
                                        {
                                            bestPts = pts;
                                            startX = start;
                                        }
                                    }
                                }
                            }

                            wordPoints = (byte)scoreWord(wordLetters, wordLength, startX, startY, 0);
                            wordMultiplier = 1;
                            evaluateAndKeep(wordLetters, wordLength, startX, startY, 0);
                        }
                        else scanAllLines();
                    }

                    // Every prefix is also tried before each tile on the board, then extended.
                    scanStarts(child);
                    searchWords(child);

                    if ((j & 64) != 0) letterCounts[26]++;
                    else letterCounts[j]++;

                    wordLength--;
                    tilesUsed--;
                }
            }
            while ((trieData[child++ * nodeSize] & 128) != 0);
        }
    }

    private static void allocActions()
    {
        actions = new byte[5];
    }

    private static void freeActions()
    {
        actions = null;
    }

    /* chance (out of 256) that each scoring strategy is picked at the given level */
    private static int levelThreshold(int level, int index)
    {
        switch (index)
        {
            case 0:
            {
                if (level == LVL_EASY) return 3;
                else if (level == LVL_MED) return 100;
                else return 200;
            }

            case 1:
            {
                if (level == LVL_EASY) return 230;
                else if (level == LVL_MED) return 110;
                else return 15;
            }

            case 2:
            {
                if (level == LVL_EASY) return 2;
                else if (level == LVL_MED) return 25;
                else return 110;
            }

            case 3:
            {
                if (level == LVL_EASY) return 3;
                else if (level == LVL_MED) return 3;
                else return 20;
            }

            case 4:
            {
                if (level == LVL_EASY) return 245;
                else if (level == LVL_MED) return 150;
                else return 50;
            }

            case 5:
            {
                if (level == LVL_EASY) return 245;
                else if (level == LVL_MED) return 245;
                else return 175;
            }

            case 6:
            {
                if (level == LVL_EASY) return 5;
                else if (level == LVL_MED) return 80;
                else return 180;
            }
        }

        return 0;
    }

    /**
     * Target number of cross words (0..3) for strategy 4, drawn from roll according to the level.
     */
    private static byte classifyLow(int level, int roll)
    {
        boolean flag;
        switch (level)
        {
            case LVL_EASY:
            {
                byte result = 0;
                if (roll < 192) return result;

                result = 1;
                if (roll < 243) return result;

                flag = false;
                if (roll < 254) flag = true;

                return (byte)(3 - ((flag ? 1 : 0)));
            }

            case LVL_MED:
            {
                byte result = 0;
                if (roll < 165) return result;

                result = 1;
                if (roll < 215) return result;

                flag = false;
                if (roll < 250) flag = true;

                return (byte)(3 - ((flag ? 1 : 0)));
            }

            case LVL_HARD:
            {
                byte result = 0;
                if (roll < 50) return result;

                result = 1;
                if (roll < 120) return result;

                flag = false;
                if (roll < 200) flag = true;

                return (byte)(3 - ((flag ? 1 : 0)));
            }
        }

        return 0;
    }

    /**
     * Target score tier (1..4) for strategy 5.
     */
    private static byte classifyHigh(int level, int roll)
    {
        boolean flag;
        switch (level)
        {
            case LVL_EASY:
            {
                byte result = 1;
                if (roll < 192) return result;
                if (roll < 243) return 2;

                flag = false;
                if (roll < 254) flag = true;

                return (byte)(4 - ((flag ? 1 : 0)));
            }

            case LVL_MED:
            {
                byte result = 1;
                if (roll < 165) return result;
                if (roll < 215) return 2;

                flag = false;
                if (roll < 250) flag = true;

                return (byte)(4 - ((flag ? 1 : 0)));
            }

            case LVL_HARD:
            {
                byte result = 1;
                if (roll < 50) return result;
                if (roll < 120) return 2;

                flag = false;
                if (roll < 200) flag = true;

                return (byte)(4 - ((flag ? 1 : 0)));
            }
        }

        return 0;
    }

    /**
     * Best-word mode uses strategy 3 only, the plain score.
     */
    private static void initActionsStandard()
    {
        actions[0] = 3;
        actionCount = 1;
        targetTier = 4;
    }

    /* pick the scoring strategies for the current player's level at random */
    private static void chooseActions()
    {
        actionCount = 1;

        // Level 4 always, and level 3 with a chance of 110 in 256, plays the endgame set: -1
        // (finish the game if that wins), 0, -2 and 2.
        if ((randomPositive() & 0xFF) < (playerKinds[currentPlayer] == 4 ? 256 : playerKinds[currentPlayer] == 3 ? 110 : 0))
        {
            actions[0] = -1;
            actions[1] = 0;
            actions[2] = -2;
            actions[3] = 2;
            actionCount = 4;
            return;
        }

        byte count = 0;

        for (byte kind = 0; kind < 7; kind++)
        {
            if ((randomPositive() & 0xFF) < levelThreshold(playerKinds[currentPlayer], kind))
            {
                actions[count++] = kind;
                actionCount = count;
                // Strategies 0 and 1 pull opposite ways, so after 0 is picked, 1 is skipped.
                if (kind == 0) kind++;
            }
            // actions has room for five.
            if (actionCount >= 5) break;
        }

        targetCrossCount = classifyLow(playerKinds[currentPlayer], randomPositive() & 0xFF);
        targetTier = classifyHigh(playerKinds[currentPlayer], randomPositive() & 0xFF);
    }

    /* score a candidate word with every chosen strategy and keep it if it is the best so far */
    private static void evaluateAndKeep(byte[] word, int length, int x, int y, int dir)
    {
        // One-letter words are never played.
        if (length == 1) return;

        int score = wordPoints * wordMultiplier + crossPoints;
        if (tilesUsed == 7) score += 50;

        int total = 0;
        for (int index = 0; index < actionCount; index++)
        {
            switch (actions[index])
            {
                // Applies only when the bag is empty and the move empties the rack: +50 if the
                // player then leads after the others' leftovers, else -50. It changes score rather
                // than total, so only the strategies after it see it.
                case -1:
                {
                    if (bagCount != 0 || tilesUsed != handCount) continue;

                    int bestOther = 0;
                    int otherSum = 0;
                    for (int p = 0; p < playerCount; p++)
                    {
                        if (p == currentPlayer) continue;
                        int penalty = 0;

                        for (int t = 0; t < 7; t++)
                        {
                            byte cell;
                            if (((cell = racks[p * 7 + t]) >> 7 & 1) == 1)
                            {
                                int pts = 0;
                                if ((cell & 64) == 0) pts = letterValues[cell & 0x1F] & 15;

                                penalty += pts;
                            }
                        }

                        if (players[p].score - penalty > bestOther) bestOther = players[p].score - penalty;
                        otherSum += penalty;
                    }

                    if (players[currentPlayer].score + score + otherSum >= bestOther) score += 50;
                    else score -= 50;
                    continue;
                }

                case -2:
                {
                    total = (total * (tilesUsed - 1) * 8) / 3;
                    continue;
                }

                case 0:
                case 1:
                {
                    int[] pos = {x, y};
                    int advance = 0;
                    if (dir == 0) advance = 1;
                    int other = 1 - advance;
                    // Points per tile used, times 100. Strategy 0 rewards letters whose dictTable
                    // value lies below it, 1 those above. Only cells that are empty now, the tiles
                    // being played, count.
                    int scale = 100 * score / tilesUsed;
                    int gain = 0;

                    for (int k = 0; k < length; k++)
                    {
                        byte letter = (byte)(wordLetters[k] & 0x1F);
                        byte cell;
                        if (((cell = board[(pos[1] * boardWidth + pos[0]) << 1]) & 0x1f) == 31)
                        {
                            if (actions[index] == 0)
                            {
                                gain += ((scale - ((dictTable[letter * 3] & 0xFF) << 8 | dictTable[letter * 3 + 1] & 0xFF))
                                    * (dictTable[letter * 3 + 2] & 0xFF))
                                    / 100;
                            }
                            else
                            {
                                gain += ((((dictTable[letter * 3] & 0xFF) << 8 | dictTable[letter * 3 + 1] & 0xFF) - scale)
                                    * (dictTable[letter * 3 + 2] & 0xFF))
                                    / 100;
                            }
                        }

                        pos[other]++;
                    }

                    total = gain / tilesUsed;
                    continue;
                }

                case 2:
                {
                    // 10000 minus the dictIndex weights of the letters left on the rack.
                    int pen = 10000;
                    for (int p = 0; p < 26; p++)
                    {
                        pen -= ((dictIndex[p * 2] & 0xFF) << 8 | dictIndex[(p * 2) + 1] & 0xFF) * letterCounts[p];
                    }

                    total = (total * total * 53) + (total * pen * 10) + (pen * 12);
                    continue;
                }

                case 6:
                {
                    int[] pos = {x, y};
                    int advance = 0;
                    if (dir == 0) advance = 1;
                    int other = 1 - advance;
                    int product = 1;

                    for (int k = 0; k < length; k++)
                    {
                        int cell = pos[1] * boardWidth + pos[0];
                        int wm = board[(cell << 1) + 1] >> 4;
                        product *= wordBonusFactor(wm);
                        pos[other]++;
                    }

                    total += product * 2;
                    continue;
                }

                // Prefers a move with as many cross words as targetCrossCount, counted up to 3;
                // more than that costs points.
                case 4:
                {
                    byte mult = crossCount < 3 ? crossCount : 3;
                    int bonus = 50 - (mult * 10);
                    if (mult > targetCrossCount) total += score - bonus;
                    else if (mult == targetCrossCount) total += score + bonus;
                    else total += score;

                    continue;
                }

                case 5:
                {
                    // Score tiers: under 5 is 0, under 12 is 1, under 22 is 2, under 45 is 3, else
                    // 4.
                    int tier = 0;
                    boolean flag;

                    if (score >= 5)
                    {
                        tier = 1;
                        if (score >= 12)
                        {
                            if (score < 22) tier = 2;
                            else
                            {
                                flag = false;
                                if (score < 45) flag = true;
                                tier = 4 - ((flag ? 1 : 0));
                            }
                        }
                    }

                    int tierLevel = tier;
                    int tierPenalty = 60 - (tierLevel * 10);
                    if (tierLevel == 0) tierPenalty = 0;

                    if (tierLevel > targetTier) total += score - tierPenalty;
                    else if (tierLevel == targetTier) total += score + tierPenalty;
                    else total += score;

                    continue;
                }

                default:
                {
                    total += score;
                    continue;
                }
            }
        }

        if (total > bestWordScore)
        {
            bestWordScore = total;
            copyBytes(word, bestWord, length);
            bestLength = (byte)length;
            bestX = (byte)x;
            bestY = (byte)y;
            bestDirection = (byte)dir;
        }
    }

	public static int nWidth;
	public static int nHeight;
	public static ByteArrayOutputStream byteBuffer;
	public static DataOutputStream outStream;
	public static ByteArrayInputStream inBuffer;
	public static int presetlistX;
	public static int presetlistY;
	public static int presetlistX2;
	public static int maxPixel;
	public static byte screenStep;
	public static byte shownRecordsPage;
	public static byte[] entries;
	public static byte entryCount;
	public static byte entryMark;
	public static short[] scoreTable;

	private static void saveSlot(int slot) {
		String itemName = new StringBuffer("s").append(slot).toString();
		try {
			byteBuffer = new ByteArrayOutputStream();
			outStream = new DataOutputStream(byteBuffer);
			outStream.writeByte(goalType);
			outStream.writeByte(dictCheckOff);
			outStream.writeByte(goalOption);
			outStream.writeShort(goalLimit);
			outStream.writeByte(currentPlayer);
			outStream.writeByte(moveCount);
			outStream.writeShort(turnsPlayed);
			outStream.writeByte(playerCount);
			for (int i = 0; i < playerCount; i++) {
				outStream.writeByte(playerKinds[i]);
				outStream.writeShort(players[i].score);
				outStream.writeInt(players[i].timeMs);
				outStream.writeByte(players[i].wordsMade);
				outStream.writeByte(players[i].turnsWithoutWord);
				outStream.writeByte(players[i].turnsTaken);
			}
			int i = 7 * playerCount;
			for (int a = 0; a < i; a++) {
				// bit 6 is cleared before saving
				int value = (racks[a] | 0x40) ^ 0x40;
				outStream.writeByte((byte) value);
			}

			i = boardWidth * boardHeight;
			for (int b = 0; b < i; b++) {
				outStream.writeByte(board[b << 1]);
			}

			if (gameMode == 2)
				for (int a = 0; a < (playerCount << 2); a++) {
					outStream.writeUTF(bestWordTexts[a]);
				}

		} catch (Exception err) {}

		byte[] bytes = byteBuffer.toByteArray();
		byteBuffer = null;
		outStream = null;

		writeRecordStore(itemName, bytes);
		// saveData[5] holds one "slot used" bit per slot
		saveData[5] = (byte) (saveData[5] | 1 << slot);
		saveOptions();
	}

	private static boolean loadSlot(int slot) {
		String itemName = new StringBuffer("s").append(slot).toString();
		byte[] bytes = readRecordStore(itemName);
		if (bytes == null) {
			saveData[5] = (byte) (saveData[5] | 1 << slot);
			saveData[5] = (byte) (saveData[5] ^ 1 << slot);
			return false;
		}
		try {
			inBuffer = new ByteArrayInputStream(bytes);
			dataIn = new DataInputStream(inBuffer);

			goalType = dataIn.readByte();
			dictCheckOff = dataIn.readByte();
			goalOption = dataIn.readByte();
			goalLimit = dataIn.readShort();
			currentPlayer = dataIn.readByte();
			moveCount = dataIn.readByte();
			turnsPlayed = dataIn.readShort();
			activeCell = nextPlayer = currentPlayer;
			playerCount = dataIn.readByte();
			createPlayers(playerCount);
			allocSlots();
			for (int i = 0; i < playerCount; i++) {
				playerKinds[i] = dataIn.readByte();
				players[i].score = dataIn.readShort();
				players[i].timeMs = dataIn.readInt();
				players[i].wordsMade = dataIn.readByte();
				players[i].turnsWithoutWord = dataIn.readByte();
				players[i].turnsTaken = dataIn.readByte();
			}
			int i = 7 * playerCount;
			for (int b = 0; b < i; b++) {
				byte a = dataIn.readByte();
				if ((gameMode != 2) && ((a >> 7 & 1) == 1))
					adjustBagCount((byte) (a & 0x1f), -1);
				racks[b] = a;
			}

			i = boardWidth * boardHeight;
			for (int a = 0; a < i; a++) {
				byte temp;
				// 31 in the low five bits marks an empty cell
				if (((temp = dataIn.readByte()) & 0x1f) != 31) {
					if (((temp >> 6) & 0x01) == 1) {
						adjustBagCount((byte) 26, -1);
						board[(a << 1) + 1] = 9;
					} else {
						adjustBagCount((byte) (temp & 0x1f), -1);
						board[(a << 1) + 1] = 6;
					}
				}
				board[a << 1] = temp;
			}
			if (gameMode == 2)
				for (int a = 0; a < (playerCount << 2); a++) {
					bestWordTexts[a] = null;
					bestWordTexts[a] = dataIn.readUTF();
				}

			inBuffer = null;
			dataIn = null;
			countRackTiles();

		} catch (Exception err) {}

		computeCrosses();

		return true;
	}

	private static boolean hasSavedGame(int bit) {
		boolean rt = false;
		if ((saveData[5] & 1 << bit) != 0) rt = true;

		return rt;
	}

	private static void deleteSlot(int slot) {
		String itemName = new StringBuffer("s").append(slot).toString();
		deleteRecordStore(itemName);

		saveData[5] = (byte) (saveData[5] | 1 << slot);
		saveData[5] = (byte) (saveData[5] ^ 1 << slot);
		saveOptions();
	}

	private static void initRecordDefaults() {
		writeOptionInt(6, 50);
		writeOptionInt(10, 3276850);
		writeOptionInt(14, 655380);
		writeOptionInt(18, 200);
		writeOptionInt(22, 6553650);
		writeOptionInt(26, 655380);
		writeOptionInt(30, 1310760);
		writeOptionInt(34, 3932240);
		writeOptionInt(38, 1638450);
		writeOptionInt(42, 6553725);
		writeOptionInt(46, 654386930);
		writeOptionInt(50, 652420820);
		writeOptionInt(54, 10);
		writeOptionInt(58, 655370);
	}

	private static boolean checkNewRecords() {
		if ((flags & FLAG_TUTORIAL) != 0) return false;
		if (dictCheckOff == 1) return false;

		boolean bFound = false;
		if (gameMode == 2) {
			int playedTopPair = readOptionInt(54);
			int otherScoresPair = readOptionInt(58);
			// high half: games played, then top three scores
			int gamesPlayed = (playedTopPair >> 16) & 0xffff;
			int topScore = playedTopPair & 0xffff;
			int secondScore = (otherScoresPair >> 16) & 0xffff;
			int thirdScore = otherScoresPair & 0xffff;
			gamesPlayed++;

			for (int k1 = 0; k1 < playerCount; k1++) {

				if (playerKinds[k1] != 0) continue;
				short candidateScore = players[k1].score;
				int pos = 0;
				if (candidateScore > topScore) {
					pos = 1;
					thirdScore = secondScore;
					secondScore = topScore;
					topScore = candidateScore;
				} else if (candidateScore > secondScore) {
					pos = 2;
					thirdScore = secondScore;
					secondScore = candidateScore;
				} else if (candidateScore > thirdScore) {
					pos = 3;
					thirdScore = candidateScore;
				}
				if (pos != 0) {
					String recordMsg = replacePlaceholder(strings[195], String.valueOf(candidateScore),
					        1);
					enqueueMessage(0, 99,
					        replacePlaceholder(recordMsg,
					            String.valueOf(pos), 2), 18, 0);
					bFound = true;
					break;
				}
			}

			playedTopPair = (gamesPlayed << 16) | topScore;
			otherScoresPair = (secondScore << 16) | thirdScore;
			writeOptionInt(54, playedTopPair);
			writeOptionInt(58, otherScoresPair);
			saveOptions();

		} else if (gameMode == 1) {
			int playedTopPair = readOptionInt(18);
			int otherScoresPair = readOptionInt(22);
			int gamesPlayed = (playedTopPair >> 16) & 0xffff;
			gamesPlayed++;
			int topScore = playedTopPair & 0xffff;
			int i2 = (otherScoresPair >> 16) & 0xffff;
			int j2 = otherScoresPair & 0xffff;
			if (goalType == 0) {
				short playerScore = players[currentPlayer].score;
				int pos = 0;
				if (playerScore > topScore) {
					pos = 1;
					j2 = i2;
					i2 = topScore;
					topScore = playerScore;
				} else if (playerScore > i2) {
					pos = 2;
					j2 = i2;
					i2 = playerScore;
				} else if (playerScore > j2) {
					pos = 3;
					j2 = playerScore;
				}
				if (pos != 0) {
					String recordMsg = replacePlaceholder(strings[195], String.valueOf(playerScore),
					        1);
					enqueueMessage(0, 99,
					        replacePlaceholder(recordMsg,
					            String.valueOf(pos), 2), 18, 0);
					bFound = true;
				}
			}
			int k2 = -1;
			int recordValue = 0;
			int year = 0;
			if (goalType == 2) {
				k2 = 46 + goalOption * 2;
				recordValue = 10000 - players[0].turnsTaken;
				year = players[0].turnsTaken;
			}
			if (goalType == 1) {
				k2 = 38 + goalOption * 2;
				recordValue = players[currentPlayer].score;
				year = recordValue;
			}
			if (goalType == 3) {
				k2 = 30 + goalOption * 2;
				recordValue = players[currentPlayer].score;
				year = recordValue;
			}
			if ((k2 >= 0) && (recordValue > ((saveData[k2] << 8) | (saveData[k2 + 1] & 0xff)))) {
				saveData[k2] = (byte) (recordValue >> 8);
				saveData[k2 + 1] = (byte) (recordValue & 0xff);
				String s3 = replacePlaceholder(strings[194], String.valueOf(year), 1);
				enqueueMessage(0, 99,
				    new StringBuffer().append(s3)
				            .append(replacePlaceholder(strings[179 + goalType],
				                String.valueOf(goalLimit), 1)).toString(),
				    18, 0);
				bFound = true;
			}
			playedTopPair = (gamesPlayed << 16) | topScore;
			otherScoresPair = (i2 << 16) | j2;
			writeOptionInt(18, playedTopPair);
			writeOptionInt(22, otherScoresPair);
			saveOptions();

		} else if (gameMode == 0) {
			int playedTopPair = readOptionInt(6);
			int otherScoresPair = readOptionInt(10);
			int k2 = (playedTopPair >> 16) & 0xffff;
			k2++;
			int topScore = playedTopPair & 0xffff;
			int i2 = (otherScoresPair >> 16) & 0xffff;
			int j2 = otherScoresPair & 0xffff;

			int winRecordPlayer = -1;

			String noWinPlayers = "";
			String s3 = "";
			for (int j3 = 0; j3 < playerCount; j3++) {
				if (playerKinds[j3] != 0) continue;
				short playerScore = players[j3].score;
				byte basis = players[j3].rank;
				if ((playerScore > topScore) && (basis == 0)) {
					winRecordPlayer = j3;
					topScore = playerScore;
				}
				if ((playerScore >= j2) && (basis == 1)) {
					if ((playerScore == j2) && (s3.equals(""))) continue;
					s3 = new StringBuffer().append(s3).append('\u0019').append(41 + j3).append(':').toString();
					j2 = playerScore;
				}
				if ((playerScore >= i2) && ((basis == 2) || (basis == 3)) && ((playerScore != i2) || (!noWinPlayers.equals("")))) {
					noWinPlayers = new StringBuffer().append(noWinPlayers).append('\u0019').append(41 + j3).append(':').toString();
					i2 = playerScore;
				}
			}
			if (winRecordPlayer >= 0) {
				String recordMsg = replacePlaceholder(strings[191], String.valueOf(topScore), 2);
				enqueueMessage(0, 99,
				    replacePlaceholder(recordMsg,
				        new StringBuffer("\u0019").append(41 + winRecordPlayer).append(':').toString(),
				        1),
				    18, 0);
				bFound = true;
			}
			if (!s3.equals("")) {
				String recordMsg = replacePlaceholder(strings[192], String.valueOf(j2), 2);
				enqueueMessage(0, 99,
				    replacePlaceholder(recordMsg, s3, 1),
				    18, 0);
				bFound = true;
			}
			if (!noWinPlayers.equals("")) {
				String recordMsg = replacePlaceholder(strings[193], String.valueOf(i2), 2);
				enqueueMessage(0, 99,
				    replacePlaceholder(recordMsg, noWinPlayers, 1),
				    18, 0);
				bFound = true;
			}
			playedTopPair = (k2 << 16) | topScore;
			otherScoresPair = (i2 << 16) | j2;
			writeOptionInt(6, playedTopPair);
			writeOptionInt(10, otherScoresPair);
			saveOptions();
		}
		return bFound;
	}

	private static void updateMoveRecords(int recordOffset) {
		if ((flags & FLAG_TUTORIAL) != 0) return;

		if (dictCheckOff == 1) return;

		if (playerKinds[currentPlayer] != 0) return;

		if (gameMode == 2) return;

		int moveRecordPair = readOptionInt(recordOffset);
		int bestFirstMove = moveRecordPair >> 16;
		int bestMove = moveRecordPair & 0xffff;
		boolean bFound = false;
		if ((turnsPlayed == 0) && (turnScore > bestFirstMove)) {
			enqueueMessage(0, -1, replacePlaceholder(strings[190],
			    String.valueOf(turnScore), 1), 18, 0);
			bestFirstMove = turnScore;
			bFound = true;
		}
		if (turnScore > bestMove) {
			enqueueMessage(0, -1, replacePlaceholder(strings[189],
			    String.valueOf(turnScore), 1), 18, 0);
			bestMove = turnScore;
			bFound = true;
		}
		moveRecordPair = (bestFirstMove << 16) | bestMove;
		writeOptionInt(recordOffset, moveRecordPair);

		if (bFound) saveOptions();
	}

	private static void splitPairs(short[] rs, int first, int second) {
		rs[0] = (short) ((first >> 16) & 0xffff);
		rs[1] = (short) ((first) & 0xffff);
		rs[2] = (short) ((second >> 16) & 0xffff);
		rs[3] = (short) (second & 0xffff);
	}

	private static void showBestWordRecords() {
		shownRecordsPage = 2;
		int playedFirstPair = readOptionInt(54);
		int secondThirdPair = readOptionInt(58);
		int gamesPlayed = (playedFirstPair >> 16) & 0xffff;
		int firstScore = playedFirstPair & 0xffff;
		int secondScore = (secondThirdPair >> 16) & 0xffff;
		int thirdScore = secondThirdPair & 0xffff;

		String recordsText = "";
		recordsText = new StringBuffer().append(recordsText).append(strings[38]).append('\n').toString();
		recordsText = new StringBuffer().append(recordsText).append(replacePlaceholder(strings[110],
		    String.valueOf(gamesPlayed), 1)).toString();
		recordsText = new StringBuffer().append(recordsText).append(strings[121]).toString();
		recordsText = new StringBuffer().append(recordsText).append(replacePlaceholder(strings[117],
		    String.valueOf(firstScore), 1)).toString();
		recordsText = new StringBuffer().append(recordsText).append(replacePlaceholder(strings[118],
		    String.valueOf(secondScore), 1)).toString();
		recordsText = new StringBuffer().append(recordsText).append(replacePlaceholder(strings[119],
		    String.valueOf(thirdScore), 1)).toString();
		setInputState(-1, true);
		showMessage(recordsText, 68);
	}

	private static void showSoloRecords() {
		shownRecordsPage = 1;
		int playedFirstPair = readOptionInt(18);
		int secondThirdPair = readOptionInt(22);
		int moveRecordPair = readOptionInt(26);
		int timeRecords01 = readOptionInt(30);
		int timeRecords23 = readOptionInt(34);
		int turnRecords01 = readOptionInt(38);
		int turnRecords23 = readOptionInt(42);
		int targetRecords01 = readOptionInt(46);
		int targetRecords23 = readOptionInt(50);
		int gamesPlayed = (playedFirstPair >> 16) & 0xffff;
		int firstScore = playedFirstPair & 0xffff;
		int secondScore = (secondThirdPair >> 16) & 0xffff;
		int thirdScore = secondThirdPair & 0xffff;
		int bestFirstMove = moveRecordPair >> 16;
		int bestMove = moveRecordPair & 0xffff;

		String recordsText = "";
		recordsText = new StringBuffer().append(recordsText).append(strings[76]).append('\n').toString();
		recordsText = new StringBuffer().append(recordsText).append(replacePlaceholder(strings[110],
		    String.valueOf(gamesPlayed), 1)).toString();
		recordsText = new StringBuffer().append(recordsText).append(strings[116]).toString();
		recordsText = new StringBuffer().append(recordsText).append(replacePlaceholder(strings[117],
		    String.valueOf(firstScore), 1)).toString();
		recordsText = new StringBuffer().append(recordsText).append(replacePlaceholder(strings[118],
		    String.valueOf(secondScore), 1)).toString();
		recordsText = new StringBuffer().append(recordsText).append(replacePlaceholder(strings[119],
		    String.valueOf(thirdScore), 1)).toString();
		short[] rs = new short[4];

		for (int l4 = 0, goalKind = 1; l4 < 3; l4++, goalKind++) {
			if (l4 == 0) splitPairs(rs, turnRecords01, turnRecords23);
			if (l4 == 1) splitPairs(rs, targetRecords01, targetRecords23);
			if (l4 == 2) splitPairs(rs, timeRecords01, timeRecords23);
			for (int i5 = 0; i5 < 4; i5++) {
				String recordLine = replacePlaceholder(strings[120], strings[34 + goalKind],
				    1);
				short word = scoreTable[(goalKind - 1) * 4 + i5 + 12];
				recordLine = replacePlaceholder(recordLine,
				    String.valueOf(word), 2);
				int recordValue = rs[i5];
				// the second table is stored as 10000 minus the value
				if (goalKind == 2) recordValue = 10000 - recordValue;
				recordLine = replacePlaceholder(recordLine,
				    String.valueOf(recordValue), 3);
				recordsText = new StringBuffer().append(recordsText).append(recordLine).toString();
			}
			recordsText = new StringBuffer().append(recordsText).append('\n').toString();
		}
		recordsText = new StringBuffer().append(recordsText).append(replacePlaceholder(strings[111],
		    String.valueOf(bestFirstMove), 1)).toString();
		recordsText = new StringBuffer().append(recordsText).append(replacePlaceholder(strings[112],
		    String.valueOf(bestMove), 1)).toString();
		setInputState(-1, true);
		showMessage(recordsText, 68);
	}

	private static void showClassicRecords() {
		shownRecordsPage = 0;
		int playedWinPair = readOptionInt(6);
		int noWinTiePair = readOptionInt(10);
		int moveRecordPair = readOptionInt(14);
		int gamesPlayed = (playedWinPair >> 16) & 0xffff;
		int bestWinScore = playedWinPair & 0xffff;
		int bestNoWinScore = (noWinTiePair >> 16) & 0xffff;
		int bestTieScore = noWinTiePair & 0xffff;
		int bestFirstMove = moveRecordPair >> 16;
		int bestMove = moveRecordPair & 0xffff;

		String recordsText = "";
		recordsText = new StringBuffer().append(recordsText).append(strings[75]).append('\n').toString();
		recordsText = new StringBuffer().append(recordsText).append(replacePlaceholder(strings[110],
		    String.valueOf(gamesPlayed), 1)).toString();
		recordsText = new StringBuffer().append(recordsText).append(replacePlaceholder(strings[113],
		    String.valueOf(bestWinScore), 1)).toString();
		recordsText = new StringBuffer().append(recordsText).append(replacePlaceholder(strings[114],
		    String.valueOf(bestNoWinScore), 1)).toString();
		recordsText = new StringBuffer().append(recordsText).append(replacePlaceholder(strings[115],
		    String.valueOf(bestTieScore), 1)).toString();
		recordsText = new StringBuffer().append(recordsText).append(replacePlaceholder(strings[111],
		    String.valueOf(bestFirstMove), 1)).toString();
		recordsText = new StringBuffer().append(recordsText).append(replacePlaceholder(strings[112],
		    String.valueOf(bestMove), 1)).toString();
		setInputState(-1, true);
		showMessage(recordsText, 68);
	}

	private static void drawRecordsPage() {
		drawPanel(clipX, clipY, clipWidth, clipHeight, 0x6b, true);
		graphics.setColor(0xffffff);
		drawWrappedText(textFont, bannerX, bannerY, scrollPos >> 10);
		boolean left = false, right = false;
		if ((pageIndex > 0) || (scrollPos > 0)) left = true;
		if (pageIndex < scrollLineCount - 1) right = true;
		drawScrollArrows(left, right);
	}

	private static void handleRecordsKey(int key) {
		if (keyMatches(key, 43)) popMenu();
	}

	private static void allocMarkedCells() {
		entries = new byte[32];
		clearMarkedCells();
	}

	private static void freeMarkedCells() {
		entries = null;
	}

	private static void clearMarkedCells() {
		entryCount = 0;
		entryMark = -1;
	}

	private static void markWrongWord(int col, int row, int dx, int dy, int length) {
		spawnParticleA(col * tileSize + ((dx * length * tileSize) >> 1) + ((tileSize >> 1) * dy),
		    row * tileSize + ((dy * length * tileSize) >> 1) + ((tileSize >> 1) * dx) - 10,
		    0x100, 0x1869f, 0x26c, 0x7ff, 0, 0x08);
		entryMark = 1;
		for (int j1 = 0; j1 < length; j1++) {
			appendMarkedCell(col, row, 0, entryMark);
			col += dx;
			row += dy;
		}
	}

	private static void appendMarkedCell(int col, int row, int kind, int mark) {
		int entryPos = entryCount << 1;
		entries[entryPos] = (byte) ((col << 4) | row);
		entries[entryPos + 1] = (byte) ((kind << 4) | mark);
		entryCount++;
	}

	private static void removeMarkedCells(int mark, int keepKind) {
		for (int j = 0; j < entryCount; j++) {
			int entryPos = j << 1;
			if (((entries[entryPos + 1] & 0xf) == mark) && ((entries[entryPos + 1] >> 4) != keepKind)) {
				// move the last entry into the freed place
				int lastPos = (entryCount - 1) << 1;
				entries[entryPos] = entries[lastPos];
				entries[entryPos + 1] = entries[lastPos + 1];
				entryCount--;
				j--;
			}
		}
	}

	private static void openCustomScreen(int menuId) {
		screenStep = 0;

		bonusPoints = -1;

		setInputState(0, true);
		switch (menuId) {
			case 10:
			case 11: {
				int str = 51;
				if (menuId == 11) str = 62;
				drawAlignedText(3,
				    strings[str], 7,
				    68, 226, 225, 0, 0, 0xf, true);
			}
				break;
			case 14:
				startNewGameWizard();
				return;
			default:
				break;
		}
	}

	private static void drawCustomScreen(int menuId) {
		rightSoftKeyLabel = -1;
		leftSoftKeyLabel = -1;
		switch (menuId) {
			case 10:
			case 11:
				drawWrappedText(textFont, bannerX, bannerY, scrollPos >> 10);
				leftSoftKeyLabel = 32;
				break;

			case 13:
				leftSoftKeyLabel = -1;
				rightSoftKeyLabel = 6;
				drawRecordsPage();
				break;

			case 14:
				drawWizardStep();
				break;

			default:
				break;
		}

		drawSoftKeyLabels(leftSoftKeyLabel, rightSoftKeyLabel);
	}

	private static void createPlayers(byte count) {
		players = new PlayerEntry[count];
		for (int i = 0; i < count; i++) {
			players[i] = new PlayerEntry();
			// best word is played zoomed in, the other modes show the whole board
			players[i].alphaMode = (byte) (gameMode == 2 ? 1 : 0);
		}
		// the words of best-word mode, four per player and the computer's best four
		bestWordTexts = new String[(count + 1) << 2];
		for (int i = 0; i < bestWordTexts.length; i++)
			bestWordTexts[i] = "";
	}

    public static int resultCode;
    public static int resultValue;
    public static final byte[] PLTE_CHUNK = "PLTE".getBytes();
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static int readOffset;
    public static int readLength;
    public static Player player;
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static int selectedIndex = -1;
    public static boolean soundEnabled;
    public static int x;
    public static int y;
    public static int z;
    public static boolean keyLocked;
    public static byte keyMode;
    public static boolean gameOver;
    public static int stateCounter = 0;
    public static boolean listDirty;
    public static boolean inputBlocked;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int itemIndex;
    public static int scrollOffset;
    public static int lineSpacing;
    public static int firstLine;
    public static int lastLine;
    public static int labelX;
    public static int labelY;
    public static int initTime;
    public static byte animStep4;
    public static int moveIndex;
    public static byte[] letterDistribution;
    public static short scoreValue;
    public static byte currentSlot;
    public static int bonusTotal;
    public static byte recordsPage;
    public static byte wizardStep;
    public static byte menuMusicStarted;
    public static byte logoShown;
    public static int[] charWidths;
    public static byte resourcesLoaded;
    public static int lastPauseTime;

    public GameScreen()
    {
        super(false);
    }

    public GameScreen(AppMidlet app)
    {
        super(false);
        midlet = app;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    private static void handleCustomScreenKey(int key, int menuId)
    {
        switch (menuId)
        {
        case 13:
            handleRecordsKey(key);
            break;

        case 14:
            handleWizardKey(key);
            break;

        case 10:
        case 11:
            if (keyMatches(key, 0x2000d))
                scrollTextPage(3);
            if (keyMatches(key, 0x2000f))
                scrollTextPage(1);
            if (keyMatches(key, 0x30011))
                popMenu();
            break;

        default:
            return;
        }
    }

    private static void startNewGameWizard()
    {
        setTicker(-1);
        gameMode = 0;
        boardWidth = 15;
        boardHeight = 15;
        if (wizardStep >= 7)
        {
            gameMode = 2;
            boardWidth = 7;
            boardHeight = 1;
            goalType = 1;
            goalLimit = 4;
        } else
        if (wizardStep >= 4)
        {
            gameMode = 1;
            playerCount = 1;
            playerKinds[0] = 0;
        }
        anchorX = boardWidth >> 1;
        anchorY = boardHeight >> 1;
        flags = 0;
        int startStep = wizardStep;
        wizardStep = -1;
        goToWizardStep(startStep);
    }

    private static void goToWizardStep(int step)
    {
        switch (wizardStep)
        {
        case 1:
        case 8:
            applySeatChoices();
            break;

        case 2:
        case 5:
            applyGoalChoice();
            break;

        default:
            break;
        }
        wizardStep = (byte)step;
        switch (wizardStep)
        {
        case 1:
        case 8:
            setupSeatRows();
            return;

        case 5:
            setupGoalRows(34);
            setTicker(106);
            return;

        case 2:
            setupGoalRows(82);
            setTicker(102);
            return;

        case 3:
        case 6:
        case 9:
            startGameFromMenu();
            return;

        case 0:
        case 4:
        case 7:
            askContinueSavedGame();
            return;
        }
    }

    private static void drawWizardStep()
    {
        switch (wizardStep)
        {
        case 1:
        case 8:
            drawText(3, strings[65], 120, 34 - (fontHeight(3) >> 1) - (fontHeight(3) >> 2), Graphics.TOP | Graphics.HCENTER);
            drawSeatRows();
            break;

        case 2:
        case 5:
            drawText(3, strings[66], 120, 34 - (fontHeight(3) >> 1) - (fontHeight(3) >> 2), Graphics.TOP | Graphics.HCENTER);
            drawGoalRows();
            break;

        case 0:
        case 4:
        case 7:
            drawText(3, strings[80], 120, 34 - (fontHeight(3) >> 1) - (fontHeight(3) >> 2), Graphics.TOP | Graphics.HCENTER);
            drawPromptText();
            leftSoftKeyLabel = 9;
            rightSoftKeyLabel = 68;
            return;

        default:
            break;
        }
        leftSoftKeyLabel = 67;
        rightSoftKeyLabel = 6;
    }

    private static void handleWizardKey(int key)
    {
        switch (wizardStep)
        {
        case 1:
        case 8:
            handleSeatKey(key);
            break;

        case 0:
        case 4:
        case 7:
            handleContinueKey(key);
            return;

        case 2:
        case 5:
            handleGoalKey(key);
            break;

        default:
            break;
        }
        if (keyMatches(key, 43))
        {
            if (wizardStep == 1 || wizardStep == 8 || wizardStep == 5)
            {
                setTicker(-1);
                popMenu();
            } else
            {
                setInputState(0, true);
                goToWizardStep(wizardStep - 1);
            }
            return;
        }
        if (keyMatches(key, 44) || keyMatches(key, 0x2000b))
        {
            setInputState(0, true);
            goToWizardStep(wizardStep + 1);
        }
    }

    private static void applyGoalChoice()
    {
        goalType = menuRows[1];
        goalLimit = 0;
        if (goalType != 0)
        {
            goalLimit = scoreTable[gameMode * 12 + (goalType - 1) * 4 + menuRows[5]];
            goalOption = menuRows[5];
        }
    }

    private static void setupGoalRows(int goalLabel)
    {
        resetMenu(2);
        addMenuItem(0, 4, 0, goalLabel, 0, 30);
        addMenuItem(1, 4, 0, 86, 1, 30);
        visibleRows = 1;
    }

    private static void setupSeatRows()
    {
label0:
        {
            resetMenu(4);
            addMenuItem(0, 6, playerKinds[0], 69, 0, 30);
            addMenuItem(1, 6, playerKinds[1], 69, 1, 30);
            addMenuItem(2, 6, playerKinds[2], 69, 2, 30);
            addMenuItem(3, 6, playerKinds[3], 69, 3, 30);
            setTicker(79);
            menuHalfWidth += 13;
            if (menuHalfWidth > 120)
                menuHalfWidth = 120;
            if (gameMode != 2)
                break label0;
            for (int i = 0; i < 4; i++)
                if (menuRows[(i << 2) + 1] == 2 || menuRows[(i << 2) + 1] == 4)
                    menuRows[(i << 2) + 1] = 3;

        }
    }

    private static void applySeatChoices()
    {
        playerCount = 0;
        for (int i = 0; i < 4; i++)
            if (menuRows[(i << 2) + 1] != 5)
            {
                playerCount++;
                playerKinds[i] = menuRows[(i << 2) + 1];
            }

    }

    private static void drawSeatRows()
    {
        int rowY = 68;
        int lineHeight = fontHeight(3);
        int labelOffset = 13 - (textWidth(3, strings[74]) >> 1);
        drawPanel(120 - menuHalfWidth, 68, menuHalfWidth << 1, lineHeight * 4, 107, true);
        drawMenu(120, 68, 105, lineHeight, 0xffffff, Graphics.TOP | Graphics.LEFT, labelOffset);
        for (int i = 0; i < 4; i++)
        {
            int seatFrameBase = 5;
            if (menuRows[(i << 2) + 1] != 0)
                seatFrameBase = 9;
            if (menuRows[(i << 2) + 1] == 5)
                seatFrameBase = 13 - i;
            int iconX = 93 + labelOffset;
            drawFrame(seatFrameBase + i, iconX, rowY - 1, Graphics.TOP | Graphics.LEFT, 0);
            if (menuRows[(i << 2) + 1] >= 1 && menuRows[(i << 2) + 1] <= 4)
                drawFrame(14 + menuRows[(i << 2) + 1] - 1, iconX, rowY - 1, Graphics.TOP | Graphics.LEFT, 0);
            rowY += lineHeight;
        }

    }

    private static void enforceSeatRules(int key)
    {
        if (menuRows[1] == 5)
            handleMenuRowKey(key);
        if (gameMode == 2)
        {
            for (int j = 0; j < 4; j++)
                if (menuRows[(j << 2) + 1] == 2 || menuRows[(j << 2) + 1] == 4)
                    handleSeatKey(key);

        }
        if (gameMode != 2)
        {
            if (menuRows[5] == 5)
                handleMenuRowKey(key);
        } else
        if (menuRows[5] == 5)
        {
            menuRows[9] = 5;
            menuRows[13] = 5;
        }
        if (menuRows[9] == 5)
            menuRows[13] = 5;
    }

    private static void handleSeatKey(int key)
    {
        handleMenuRowKey(key);
        enforceSeatRules(key);
    }

    private static void drawPromptText()
    {
        drawWrappedText(textFont, bannerX, bannerY, scrollPos >> 10);
    }

    private static void askContinueSavedGame()
    {
        if (!hasSavedGame(gameMode))
        {
            goToWizardStep(wizardStep + 1);
            return;
        } else
        {
            showMessage(strings[81], 0);
            return;
        }
    }

    private static void handleContinueKey(int key)
    {
        if (keyMatches(key, 43))
        {
            goToWizardStep(wizardStep + 1);
            return;
        }
        if (keyMatches(key, 0x30008))
        {
            flags |= 1;
            exitRequested = true;
            return;
        }
    }

    private static void drawGoalRows()
    {
        int lineHeight = fontHeight(3);
        drawPanel(120 - menuHalfWidth, 68, menuHalfWidth << 1, lineHeight * visibleRows, 107, true);
        drawMenu(120, 68, 105, lineHeight, 0xffffff, Graphics.TOP | Graphics.HCENTER, 0);
    }

    private static void handleGoalKey(int key)
    {
        handleMenuRowKey(key);
        updateGoalLimitRow();
    }

    private static void updateGoalLimitRow()
    {
        switch (menuRows[1])
        {
        case 0:
            visibleRows = 1;
            break;

        case 1:
            visibleRows = 2;
            addMenuItem(1, 4, -1, 86, 1, 30);
            break;

        case 2:
            visibleRows = 2;
            addMenuItem(1, 4, -1, 90, 1, 30);
            break;

        case 3:
            visibleRows = 2;
            int timeLabelId = 94;
            if (gameMode == 1)
                timeLabelId = 98;
            addMenuItem(1, 4, -1, timeLabelId, 1, 30);
            break;
        }
        setTicker(102 + (gameMode << 2) + menuRows[1]);
    }

    private static void drawBagCountRow(int startX, int startY, int rowIndex)
    {
        int firstTile = rowIndex * 3;
        int rowStartX = startX;
        int columnCount = 0;
        for (int k1 = 0; k1 < 3; k1++)
        {
            if (firstTile + k1 >= 27)
                return;
            // the item count sits in the high nibble
            int tileCount = letterDistribution[firstTile + k1] >> 4 & 0xf;
            drawTile(startX, startY, firstTile + k1);
            drawText(3, (new StringBuffer()).append("x").append(tileCount).toString(), startX + 22, startY, Graphics.TOP | Graphics.LEFT);
            startX += 66;
            if (++columnCount >= 3)
            {
                columnCount = 0;
                startY += 26;
                startX = rowStartX;
            }
        }

    }

    private static void startGameFromMenu()
    {
        stopAllSounds();
        exitRequested = true;
    }

    private static void loadResources()
    {
        alphabet = loadBytes(0, 340, 27, null);
        letterDistribution = loadBytes(0, 313, 27, null);
        int classicGames = readOptionInt(6) >> 16;
        int soloGames = readOptionInt(18) >> 16;
        int bestWordGames = readOptionInt(54) >> 16;
        int totalGames = classicGames + soloGames + bestWordGames;
        if (totalGames == 0)
            initRecordDefaults();
        fillBag();
        resetSeatDefaults();
        updateDictionaryItem();
        charWidths = loadIntArray(0, 273, 40, null);
        scoreTable = loadShortArray(0, 0, 48, null);
        resourcesLoaded = 1;
    }

    private static void onMenuOpened(int menuId)
    {
        logoShown = 0;
        if (menuId == 0 && resourcesLoaded == 1)
        {
            logoShown = 1;
            if (menuMusicStarted == 0)
            {
                menuMusicStarted = 1;
                loadSoundGroup(1);
                playSound(4, 120, 0);
            }
            if ((flags & 0x40) != 0)
            {
                flags ^= 0x40;
                pushMenu(11);
            }
            saveOptions();
        }
        if (menuId == 15)
            setTicker(78);
        else
        if (menuId != 14)
            setTicker(-1);
        if (menuId == 13)
            switch (recordsPage)
            {
            case 0:
                showClassicRecords();
                break;

            case 1:
                showSoloRecords();
                break;

            case 2:
                showBestWordRecords();
                break;
            }
    }

    private static void updateDictionaryItem()
    {
        if (saveData[4] == 1)
        {
            dataTable[1196] = 0;
            dataTable[1198] = 27;
        } else
        {
            dataTable[1196] = 1;
            dataTable[1198] = 26;
        }
    }

    private static void handleMenuCommand(int itemId)
    {
        switch (itemId)
        {
        case 10:
            exitRequested = true;
            handleQuit();
            break;

        case 1:
            pushMenu(15);
            break;

        case 23:
            recordsPage = 1;
            pushMenu(13);
            break;

        case 22:
            recordsPage = 0;
            pushMenu(13);
            break;

        case 24:
            recordsPage = 2;
            pushMenu(13);
            break;

        case 25:
            wizardStep = 0;
            pushMenu(14);
            break;

        case 26:
            wizardStep = 4;
            pushMenu(14);
            break;

        case 27:
            wizardStep = 7;
            pushMenu(14);
            break;

        case 21:
            saveData[4] = (byte)(1 - saveData[4]);
            updateDictionaryItem();
            break;

        case 19:
            resetSaveData();
            pushMenu(10);
            break;

        case 28:
            setupTutorial();
            startGameFromMenu();
            break;
        }
    }

    private static void renderHud()
    {
        drawBackground(294);
        if (resourcesLoaded == 1)
            if (logoShown == 1)
            {
                drawFrame(300, 120, 9, Graphics.TOP | Graphics.HCENTER, 0);
            } else
            if (menuTitleString >= 0)
            {
                textWidth(3, strings[menuTitleString]);
                int i = 0;
                drawText(3, strings[menuTitleString], 120, 34 - (fontHeight(3) >> 1) - (fontHeight(3) >> 2), Graphics.TOP | Graphics.HCENTER);
            }
        if (boardTop == 0 && !autoPlayActive)
        {
            int panelWidth = getMaxItemWidth() + 7;
            int menuPanelX = 120 - (getMaxItemWidth() >> 1) - 3;
            drawPanel(menuPanelX, 68, panelWidth, getMenuHeight(), 107, true);
            graphics.setColor(0x487643);
            graphics.fillRect(menuPanelX, menuBarY, panelWidth, fontHeight(3));
            int barCenterY = menuBarY + (fontHeight(3) >> 1);
            menuArrowTime += frameDelta;
            menuArrowTime &= Integer.MAX_VALUE;
            int bobY = barCenterY + (sineTable[menuArrowTime & 0x1ff] >> 13);
            drawFrame(4, menuPanelX + 2, bobY, Graphics.VCENTER | Graphics.RIGHT, 0);
            drawFrame(4, (menuPanelX - 2) + panelWidth, bobY, Graphics.VCENTER | Graphics.LEFT, 0);
        }
    }

    private static String getCommandLabel(int itemId)
    {
        switch (itemId)
        {
        default:
            break;
        case 21:
            if (saveData[4] == 0)
                return strings[63];
            break;

        case 19:
            return strings[28];
        }
        return null;
    }

    private static int inlineObjectSize(int code)
    {
        if (code == 32 || code >= 41 && code <= 44)
            return getFrameWidth(5) << 16 | getFrameHeight(5);
        if (code == 33)
            return (210 << 16 | getFrameHeight(5) * (playerCount + 1 >> 1));
        if (code == 200)
            return 13762564;
        if (code >= 37 && code <= 40)
            return 0x7f0000 | getFrameHeight(5);
        if (code >= 137 && code <= 140)
            return textWidth(3, "+99") << 16 | getFrameHeight(5);
        if (code >= 64 && code < 91)
        {
            int bagRow;
            if ((bagRow = code - 64) * 3 > 27)
                return 0;
            return 183 << 16 | 0x1a;
        } else
        {
            return getFrameWidth(charWidths[code - 100]) << 16 | getFrameHeight(charWidths[code - 100]);
        }
    }

    private static void drawInlineObject(int code, int drawX, int drawY)
    {
        if (code == 32)
        {
            drawFrame(playerKinds[currentSlot] != 0 ? 9 + currentSlot : 5 + currentSlot, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
            if (playerKinds[currentSlot] >= 1)
                drawFrame(14 + playerKinds[currentSlot] - 1, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
            return;
        }
        if (code == 33)
        {
            drawPlayerTimers(120, drawY, textWidth(3, "00:00") + 18, 1);
            return;
        }
        if (code == 200)
        {
            int oldClipX = clipRectX;
            int oldClipY = clipRectY;
            int oldClipW = clipRectWidth;
            int oldClipH = clipRectHeight;
            setClipRect(drawX, drawY, clipWidth, 1);
            for (int i1 = 0; i1 < 210; i1 += 32)
                drawFrame(19, drawX + i1, drawY, Graphics.TOP | Graphics.LEFT, 0);

            setClipRect(oldClipX, oldClipY, oldClipW, oldClipH);
            return;
        }
        if (code >= 37 && code <= 40)
        {
            drawLeftoverRack(drawX, drawY, code - 37);
            return;
        }
        if (code >= 137 && code <= 140)
        {
            drawLeftoverPoints(drawX, drawY, code - 137);
            return;
        }
        if (code >= 41 && code <= 44)
        {
            drawFrame(playerKinds[code -= 41] != 0 ? 9 + code : 5 + code, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
            if (playerKinds[code] >= 1)
                drawFrame(14 + playerKinds[code] - 1, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
            return;
        }
        if (code >= 64 && code < 91)
        {
            drawBagCountRow(drawX, drawY, code - 64);
            return;
        } else
        {
            drawFrame(charWidths[code - 100], drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
            return;
        }
    }

    private static int fontForCode(int code)
    {
        if (code == 2)
            return 4;
        return 3;
    }

    private static int getWhiteColor()
    {
        return 0xffffff;
    }

    private static void drawArrows(boolean showUp, boolean showDown)
    {
        int upY = clipY - 17 - 6 + 1;
        int downY = clipY + clipHeight + 6 - 1;
        if (!inGame)
        {
            upY = 32;
            downY = 294;
        }
        if (showUp)
            drawFrame(3, 105, upY, Graphics.TOP | Graphics.LEFT, 0);
        if (showDown)
            drawFrame(3, 105, downY, Graphics.TOP | Graphics.LEFT, 5);
    }

    private static void initGameState()
    {
        logoShown = 0;
        loadTrieTables();
        resetKeys();
        initTime = currentTime;
        animStep4 = 0;
        lastPauseTime = accumulatedTime;
        sineTable = buildSineTable(14, true);
        flags = 0;
    }

    private static void startGame()
    {
        stopAllSounds();
        menuMusicStarted = 0;
        dataTable[1197] = 2;
        if ((flags & FLAG_TUTORIAL) != 0)
            dictCheckOff = 0;
        else
        if (gameMode == 2)
            dictCheckOff = 0;
        else
            dictCheckOff = saveData[4];
        loadStringRange(3);
        loadFrames(4);
        loadSoundGroup(2);
        gameExitPending = false;
        resetGameProgress();
        createBoard();
        allocGameBuffers();
        boolean flag = false;
        if ((flags & 1) != 0)
            flag = true;
        initPlayersAndRacks(playerCount, flag);
        if ((flags & 1) != 0)
        {
            if (!loadSlot(gameMode))
            {
                gameExitPending = true;
                return;
            }
            flags ^= 1;
        }
        setupGame();
        fullClearNeeded = true;
    }

    private static void unloadGame()
    {
        clearStringRange(3);
        unloadFrames(4);
        releaseSoundGroup(2);
        releaseBoard();
        freeGameBuffers();
        teardownGame();
        unloadTrieTables();
        dataTable[1197] = 0;
    }

    private static void resetSaveData()
    {
        initRecordDefaults();
        saveData[4] = 0;
        saveData[5] = 0;
        deleteSlot(0);
        deleteSlot(1);
        deleteSlot(2);
        updateDictionaryItem();
    }

    private static void handleQuit()
    {
        if ((flags & FLAG_TUTORIAL) != 0)
            gameExitPending = true;
        else
        if (gameMode != 2)
        {
            flushPendingMoves();
            flags |= 0x40;
            saveSlot(gameMode);
            gameExitPending = true;
        } else
        {
            gameExitPending = true;
        }
    }

    private static void handleGameKeyPress(int key)
    {
        if (keyMatches(key, 0x20000) || keyMatches(key, 0x20002) || keyMatches(key, 0x20004) || keyMatches(key, 0x20006))
            dispatchGameKey(key);
    }

    private static void handleGameKeyRelease(int key)
    {
        if (playerKinds[activeCell] == 0)
        {
            if (keyMatches(key, 101))
            {
                sortSlots();
                return;
            }
            if (keyMatches(key, 99))
            {
                shuffleSlots();
                return;
            }
        }
        if (keyMatches(key, 0x20000) || keyMatches(key, 0x20002) || keyMatches(key, 0x20004) || keyMatches(key, 0x20006))
            resetDirectionKeys(key);
        else
            dispatchGameKey(key);
    }

    private static boolean updateGameFrame()
    {
        if (gameExitPending)
            return false;
        rightSoftKeyLabel = -1;
        leftSoftKeyLabel = -1;
        // holding the key for half a second opens the pause menu
        if (isKeyHeld(0x2000b))
        {
            if (accumulatedTime - lastPauseTime >= 500)
            {
                openTileMenu();
                resetKeys();
            }
        } else
        {
            lastPauseTime = accumulatedTime;
        }
        tickGame();
        updateSlots();
        redrawNeeded = true;
        return true;
    }

    private static void paintGameScreen()
    {
        drawBackground(267);
        drawGameScreen();
        drawSoftKeyLabels(leftSoftKeyLabel, rightSoftKeyLabel);
        fullClearNeeded = false;
    }

    // the tile menu opens from the rack, where it returns
    private static void openTileMenu()
    {
        if (phase == 0)
            setPhase(1);
        if (phase == 1)
            setPhase(6);
    }

    private static void resetGameProgress()
    {
        resetCurrentPlayer();
        activeCell = 0;
        nextPlayer = 0;
        turnsPlayed = 0;
        moveCount = 0;
        passCount = 0;
        introStep = 0;
    }

    // The board for the mode's size, its bonus squares cut from the middle of the 15x15 map.
    private static void createBoard()
    {
        int cells = boardWidth * boardHeight;
        board = new byte[cells << 1];
        crossSums = new byte[cells << 1];
        crossMasks = new int[cells << 1];
        cellFlags = new int[cells << 1];
        lineBuffer = new byte[boardWidth > boardHeight ? boardWidth : boardHeight];
        byte map[] = loadBytes(0, 48, 225, null);
        for (int y = 0; y < boardHeight; y++)
        {
            for (int x = 0; x < boardWidth; x++)
            {
                int kind = map[(y + (15 - boardHeight >> 1)) * 15 + x + (15 - boardWidth >> 1)];
                board[y * boardWidth + x << 1] = 31;
                board[(y * boardWidth + x << 1) + 1] = (byte)(kind << 4 | kind);
            }
        }
        // the next computeCrosses covers the whole board
        setBoundsFull();
    }

    private static void releaseBoard()
    {
        board = null;
        crossSums = null;
        crossMasks = null;
        cellFlags = null;
        lineBuffer = null;
    }

    private static void allocGameBuffers()
    {
        allocWordScratch();
        allocWordBuffers();
        allocActions();
        returnedTiles = new byte[7];
        // the dictionary is unloaded after every game
        if (trieData == null)
            loadTrieTables();
    }

    private static void freeGameBuffers()
    {
        freeWordScratch();
        freeWordBuffers();
        freeActions();
        freeSlots();
        players = null;
        bestWordTexts = null;
        returnedTiles = null;
    }

    private static void initPlayersAndRacks(byte count, boolean loading)
    {
        fillBag();
        createPlayers(count);
        allocSlots();
        if (loading)
            return;
        // in best-word mode one deal gives every player the same rack
        for (int i = 0; i < (gameMode == 2 ? 1 : count); i++)
            refillRack(i);
    }
}
