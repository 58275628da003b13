import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable 
{
	public static Image[] frames = new Image[432];
	public static int tick = 0;
	public static int frameCount = 0;
	public static Object[] objects;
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
	public static int cameraX;
	public static int cameraY;
	public static int targetX;
	public static int targetY;
	public static int scrollSpeed;
	public static int[] rect = new int[4];
	public static byte[] mapData;
	public static byte[] mapFlags;
	public static short[] offsets;
	public static int[] colors;
	public static boolean loading;
	public static boolean repaintNeeded;
	public static byte language;
	public static boolean running;
	public static int gameState;
	public static DataInputStream resourceStream;
	public static String[] texts = new String[216];
	public static int[] counters = new int[20];
	public static boolean[] unlocked = new boolean[111];
	public static boolean[] achieved = new boolean[20];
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
	public static GameData gameData;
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
	public static int elapsed;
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
	public static int bonus;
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
	public static int fadeLevel;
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
	public static byte difficulty;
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
	public static int currentPlayer;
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
	public static byte animFrame;
	public static int animDelay;
	public static byte[] animSequence;
	public static byte animLength;
	public static short animId;
	public static Entity[] entities;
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
	public static byte ammo;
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
	public static Marker[] markers;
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
	public static int hintTimer;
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

	public static byte[] buffer = new byte[4096];

	public static int crc;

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
		if (scores == null) 
		{
			buildCrcTable();
		}
		for (int n = 0; n < len; n++) 
		{
			crc = scores[(crc ^ buf[n]) & 0xff] ^ (crc >>> 8);
		}
	}

	private static void writeIntAt(int offset, int x) 
	{
		buffer[offset] = (byte) (x >>> 24);
		buffer[offset + 1] = ((byte) ((x >>> 16) & 0xff));
		buffer[offset + 2] = ((byte) ((x >>> 8) & 0xff));
		buffer[offset + 3] = ((byte) (x & 0xff));
	}

	public static final byte[] ihdrType = ("IHDR").getBytes();

	public static final byte[] chunkPlte = ("PLTE").getBytes();

	public static final byte[] chunkTrns = ("tRNS").getBytes();

	public static final byte[] endChunkType = ("IEND").getBytes(), dataChunkType = ("IDAT").getBytes();

	public static int bbn;

	private static void writeBytes(byte[] buf, int len) 
	{
		for (int n = 0; n < len; n++) 
		{
			bitmapData[bbn++] = buf[n];
		}
	}
	
	private static void writeInt(int x) 
	{
		bitmapData[bbn++] = (byte) (x >>> 24);
		bitmapData[bbn++] = (byte) (x >>> 16);
		bitmapData[bbn++] = (byte) (x >>> 8);
		bitmapData[bbn++] = (byte) (x);
	}
	
	private static void writeChunk(byte[] chunkType, int size) 
	{
		crc = 0xffffffff;
		writeInt(size);
		writeBytes(chunkType, 4);
		writeBytes(buffer, size);
		updateCrc(chunkType, 4);
		updateCrc(buffer, size);
		writeInt(~crc);
	}

	public static boolean trueColor;

	public static int palId;
	public static boolean flagDirty;
	public static short[][] palettes;
		
	// Encodes the raw pixels starting at offset i as a PNG at the start of bitmapData; returns the offset after the pixels
	private static int encodePng(int i) throws Exception 
	{
		bbn = 0;
		writeBytes(new byte[]
		{
			(byte) 137, (byte) 80, (byte) 78, (byte) 71, (byte) 13, (byte) 10, (byte) 26, (byte) 10
		}, 8);
		int w = flagDirty ? ph : pw;
		int h = flagDirty ? pw : ph;
		int pal = palId;
		writeIntAt(0, w);
		writeIntAt(4, h);
		buffer[8] = 8;
		trueColor = pal == 255;
		buffer[9] = trueColor ? ((byte) 6) : ((byte) 3);
		buffer[10] = 0;
		buffer[11] = 0;
		buffer[12] = 0;
		writeChunk(ihdrType, 13);
		if (pal != 255) 
		{
			// expand RGB565 palette entries to 8 bits per channel
			for (int row = 1; row < palettes[pal].length; row++) 
			{
				final int col = palettes[pal][row];
				final int r = (col >> 11) & ((1 << 5) - 1);
				buffer[row * 3] = (byte) ((r << 3) + (r >> 2));
				final int g = (col >> 5) & ((1 << 6) - 1);
				buffer[row * 3 + 1] = (byte) ((g << 2) + (g >> 4));
				final int b = col & ((1 << 5) - 1);
				buffer[row * 3 + 2] = (byte) ((b << 3) + (b >> 2));
			}
			writeChunk(chunkPlte, 3 * palettes[pal].length + 3);
			writeChunk(chunkTrns, 1);
		}
		pixelOffset = i - pind;
		buffer[0] = 0x78;
		buffer[1] = (byte) 0xda;
		writeChunk(dataChunkType, 2);
		int cnt = 0;
		int a1, a2, start;
		// Adler-32 sums of the uncompressed stream
		a1 = 1;
		a2 = 0;
		start = (w + 1) * h;
		do 
		{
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
			start -= cntC;
			// collect data (adding filter mode)
			if (pal == 255) 
			{
				int count = 0;
				for (int n = 0; n < cntC; n++) 
				{
					int last = 0;
					if (cnt % (w + 1) != 0) 
					{
						int c1 = bitmapData[i];
						i++;
						int c2 = bitmapData[i];
						i++;
						int c3 = bitmapData[i];
						i++;
						int c4 = bitmapData[i];
						i++;
						if (c4 < 0) 
						{
							c4 += 256;
						}
						if (c3 < 0) 
						{
							c3 += 256;
						}
						if (c2 < 0) 
						{
							c2 += 256;
						}
						if (c1 < 0) 
						{
							c1 += 256;
						}
						buffer[count + 5] = (byte) c3;
						a1 += c3;
						a2 += a1;
						a1 %= 65521;
						a2 %= 65521;
						count++;
						buffer[count + 5] = (byte) c2;
						a1 += c2;
						a2 += a1;
						a1 %= 65521;
						a2 %= 65521;
						count++;
						buffer[count + 5] = (byte) c1;
						a1 += c1;
						a2 += a1;
						a1 %= 65521;
						a2 %= 65521;
						count++;
						last = c4;
					} 
					cnt++;
					buffer[count + 5] = (byte) last;
					if (last < 0) 
					{
						last += 256;
					}
					a1 += last;
					a2 += a1;
					a1 %= 65521;
					a2 %= 65521;
					count++;
				}
				cntC = count;
			} 
			else 
			{
				for (int count = 0; count < cntC; count++) 
				{
					int c = 0;
					if (cnt % (w + 1) != 0) 
					{
						c = bitmapData[i];
						i++;
					} 
					cnt++;
					buffer[count + 5] = (byte) c;
					if (c < 0) 
					{
						c += 256;
					}
					a1 += c;
					a2 += a1;
					a1 %= 65521;
					a2 %= 65521;
				}
			}
			if (start == 0) 
			{
				buffer[0] = 1;
			} 
			else 
			{
				buffer[0] = 0;
			}
			buffer[1] = (byte) (cntC & 0xFF);
			buffer[2] = (byte) ((cntC >>> 8) & 0xFF);
			buffer[3] = (byte) ((0xFFFF - cntC) & 0xFF);
			buffer[4] = (byte) (((0xFFFF - cntC) >>> 8) & 0xFF);
			writeChunk(dataChunkType, cntC + 5);
		} 
		while (start > 0);
		writeIntAt(0, (a2 << 16) + a1);
		writeChunk(dataChunkType, 4);
		writeChunk(endChunkType, 0);
		pngLength = bbn;
		return i;
	}

	private static void loadPalettes() 
	{
		if (paletteLoaded) 
		{
			return;
		}
		try 
		{
			openResourceStream("p", 0L);
			int nombrePal;
			if ((nombrePal = (resourceStream.readByte())) < 0) 
			{
				nombrePal += 256;
			}
			palettes = new short[nombrePal][];
			for (int cnt = 0; cnt < nombrePal; cnt++) 
			{
				int cantidadColores;
				if ((cantidadColores = (resourceStream.readByte())) < 0) 
				{
					cantidadColores += 256;
				}
				palettes[cnt] = new short[cantidadColores];
				for (int p = 1; p < cantidadColores; p++) 
				{
					final short color = (resourceStream.readShort());
					palettes[cnt][p] = color;
				}
			}
			paletteLoaded = true;
		} 
		catch (Exception ex) 
		{
		}
	}

	public static boolean paletteLoaded = false;

	public static byte[] frameBackup = new byte[68958];

	public static byte[] bitmapData = new byte[68958];

	public static int pngLength;

	public static int pixelOffset;

	public static int pind;

	private static Image createImage(byte[] aByte, int i, int j) 
	{
		return Image.createImage(aByte, i, j);
	}

	private static void loadSource(int i, int j) 
	{
		pind = i;
		for (int pos = 0; pos < j; pos++) 
		{
			frameBackup[pos] = bitmapData[pos + i];
		}
	}

	private static void mirrorFrame(boolean h, boolean v) 
	{
		flagDirty = false;
		int inc = 1;
		int s = 0;
		int i = pind + pixelOffset;
		int len = pixelOffset;
		if (h) 
		{
			inc = -1;
			i += trueColor ? (pw - 1) * 4 : pw - 1;
			if (!v) 
			{
				s = pw * 2;
			}
		}
		if (v) 
		{
			i += trueColor ? pw * (ph - 1) * 4 : pw * (ph - 1);
			if (!h) 
			{
				s = -pw * 2;
			}
		}
		for (int y = 0; y < ph; y++) 
		{
			for (int x = 0; x < pw; x++) 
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

	private static void rotateFrame(boolean h, boolean v) 
	{
		flagDirty = true;
		int inc = ph;
		int s = -pw * ph + 1;
		int i = pind + pixelOffset;
		int len = pixelOffset;
		if (h && v) 
		{
			inc = -ph;
			s = pw * ph - 1;
			i += trueColor ? (pw * ph - 1) * 4 : pw * ph - 1;
		} 
		else if (h) 
		{
			s = -ph * pw - 1;
			i += trueColor ? (ph - 1) * 4 : ph - 1;
		} 
		else if (v) 
		{
			s = ph * pw + 1;
			inc = -ph;
			i += trueColor ? ph * (pw - 1) * 4 : ph * (pw - 1);
		}
		for (int y = 0; y < ph; y++) 
		{
			for (int x = 0; x < pw; x++) 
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

	private static void transformFrame(int trans) throws Exception 
	{
		for (int pos = 0; pos < pixelOffset; pos++) 
		{
			bitmapData[pos + pind] = frameBackup[pos];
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
		encodePng(pind);
	}

	private static int findFrameIndex(int frame, int transform) 
	{
		int index = offsets[567 + frame];
		if (transform == 0) 
		{
			return index;
		}
		int tmpTrans;
		do 
		{
			if ((tmpTrans = frameTags[index]) == 0xF) 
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
		frame = findFrameIndex(frame, 0);
		return frames[frame].getHeight();
	}

	private static int getFrameWidth(int frame) 
	{
		frame = findFrameIndex(frame, 0);
		return frames[frame].getWidth();
	}

	private static void loadFrames(int num) 
	{
		int currentFrame = offsets[561 + num];
		loadPalettes();
		if (frames[currentFrame] != null) 
		{
			return;
		}
		try 
		{
			openResourceStream("g" + num, 0L);
			for (; currentFrame < offsets[561 + (num + 1)]; currentFrame = readFrame(currentFrame)) 
			{
				updateLoading(2, currentFrame);
			}
			closeResourceStream();
		} 
		catch (Exception ex) 
		{
		}
	}

	private static void unloadFrames(int num) 
	{
		final int stop = offsets[561 + (num + 1)];
		for (int currentFrame = offsets[561 + num]; currentFrame < stop; currentFrame++) 
		{
			frames[currentFrame] = null;
		}
	}

	public static int[] frameTags = new int[432];

	public static int pw, ph;

	private static int readFrame(int index) 
	{
		try 
		{
			pw = resourceStream.readUnsignedShort();
			ph = resourceStream.readUnsignedShort();
			palId = (resourceStream.readUnsignedByte());
			int size = (palId == 255 ? pw * 4 : pw) * ph;
			int start = 68958 - size - 1;
			read(start, size, bitmapData);
			flagDirty = false;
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
					frameTags[index] = transformFrames[n];
					index++;
				}
				// 15 marks the end of this frame's transformed variants
				frameTags[index] = 15;
			}
		} 
		catch (Exception ex) 
		{
		}
		return index + 1;
	}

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

	public static byte[] dataBuf;

	private static String mimeType(int p) 
	{
		switch (p) 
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

	public static int volume = 100;

}
