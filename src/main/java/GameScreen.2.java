import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
	// image data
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

	// sound impl
	public static int clipX2 = 0;
	public static int clipY = 0;
	public static byte[] dataBuf;
	public static Player musicPlayer;
	public static int volume = 100;
	public static Object[] objects;
	public static boolean soundsInitialized = false;

	// graphics, text, etc.	
	public static Font smallFont = Font.getFont(64, 1, 8), 
			defaultFont = Font.getFont(64, 1, 0),
			largeFont = Font.getFont(64, 1, 16), 
			fontTiny = Font.getFont(0, 0, 8);
	public static int lastKey = -1;
	public static int lastFontFrame = -1;
	public static Graphics backGraphics = null;
	public static int clipX3;
	public static int clipY2;
	public static int clipWidth;
	public static int clipHeight2;
	public static Graphics graphics;

	// timer
	public static int frameCount, frameDelta;
	public static int cursorX3;
	public static int accumulatedTime;
	public static boolean blinkPhase;
	public static int lastBlinkTime;
	public static boolean timerPaused;
	public static int cameraX;
	public static int cursorY2;
	public static int cameraZoom;
	public static int averageDelta;
	public static int bannerHeight;
	public static int[] dirtyRects = new int[4];

	// resources
	public static byte[] dataBytes;
	public static short[] dataTable;
	public static int[] animationFrames;
	public static DataInputStream resourceStream;
	public static String[] strings = new String[216];

	// state
	public static boolean frameUpdatesEnabled;
	public static byte defaultOption;
	public static boolean showLoadingText;
	public static int selection;
	public static boolean inGame;
	public static boolean loading;
	public static boolean hidden;
	public static boolean resumed;
	public static boolean redrawNeeded;
	public static GameScreen instance;
	public static boolean autoPlayEnabled;
	public static boolean autoPlayActive;
	public static int screenMode;
	public static int keyFilterMode;
	public static int screenParam;
	public static int pendingAction;
	public static int actionParam;

	private static void setVolume(int level) {
		if (!soundsInitialized)
			initSounds();
		if ((volume = ((100 * level) >> 6) * 256 >> 8) > 100)
			volume = 100;
		else if (volume < 0)
			volume = 0;

		for (int i = 0; i < 26; i++)
			if (objects[i] instanceof Player)
				try {
					((VolumeControl) ((Player) objects[i])
							.getControl("VolumeControl")).setLevel(volume);
				} catch (Exception e) {
				}

		if (musicPlayer instanceof Player)
			try {
				((VolumeControl) musicPlayer.getControl("VolumeControl"))
						.setLevel(volume);
			} catch (Exception e) {
			}
	}

	private static void initSounds() {
		dataBuf = new byte[3];
		objects = new Object[26];
		for (int i = 0; i < 3; i++)
			dataBuf[i] = 0;
		soundsInitialized = true;
	}

	private static void loadSounds() {
		if (!soundsInitialized)
			initSounds();
		for (int i = 0; i < 3; i++) {
			if (dataBuf[i] != 1)
				continue;
			short first = dataTable[986 + i], count = dataTable[983 + i];
			openResourceStream("s", animationFrames[4 + first]);
			System.gc();
			for (int j = first; j < first + count; j++) {
				onFrame(3, j);
				byte type = dataBytes[1544 + j];
				int size = animationFrames[56 + j];
				short slot = dataTable[989 + j];
				try {
					byte[] cdata = new byte[size];
					readFully(0, size, cdata);
					try {
						if (type == 0)
							objects[slot] = null;
						else if (type == 3) {
							objects[slot] = Manager
									.createPlayer(
											new ByteArrayInputStream(cdata),
											mimeType(type));
							((Player) objects[slot]).prefetch();
							try {
								((VolumeControl) ((Player) objects[slot])
										.getControl("VolumeControl"))
										.setLevel(volume);
							} catch (Exception rex) {
							}
						} else
							objects[slot] = cdata;
					} catch (Exception ex) {
					}
				} catch (Exception ex) {
				}
			}
			dataBuf[i] = 2;
		}
	}

	private static void loadSoundGroup(int grp) {
		if (!soundsInitialized)
			initSounds();
		if (dataBuf[grp] > 0)
			return;
		dataBuf[grp] = 1;
		if (saveData[0] != 0)
			loadSounds();
	}

	private static void releaseSoundGroup(int grp) {
		if (!soundsInitialized)
			return;
		stopSoundGroup(grp);
		if (dataBuf[grp] == 2) {
			short first = dataTable[986 + grp], count = dataTable[983 + grp];
			for (int j = first; j < first + count; j++) {
				byte type;
				if ((type = dataBytes[1544 + j]) != 1 && type != 4 && type != 3
						&& type != 9 && type != 16 && type != 15)
					continue;
				short slot = dataTable[989 + j];
				try {
					if (objects[slot] instanceof Player)
						((Player) objects[slot]).close();
					objects[slot] = null;
				} catch (Exception ex) {
				}
			}
		}
		dataBuf[grp] = 0;
	}

	private static void playSound(int s, int vol, int loop) {
		byte type = dataBytes[1544 + s];

		if (saveData[0] == 0 || type == 0)
			return;

		if ((type != 3 && vol < clipY && cursorX3 < clipX2))
			return;

		if (type != 3) {
			clipX2 = loop == 0 ? 2147483647 : cursorX3 + (loop
					* animationFrames[30 + s]);
			clipY = vol;
		}

		int id = dataTable[989 + s];
		if (type != 1 && type != 4 && type != 3 && type != 9 && type != 16
				&& type != 15)
			return;
		try {
			if (objects[id] instanceof Player) {
				if (loop != 1)
					try {
						((Player) objects[id]).setLoopCount(loop == 0 ? -1
								: loop);
					} catch (Exception ex) {
					}
				((Player) objects[id]).setMediaTime(0);
				((Player) objects[id]).start();
			} else {
				if (musicPlayer != null)
					musicPlayer.close();
				musicPlayer = Manager.createPlayer(new ByteArrayInputStream(
						(byte[]) objects[id]), mimeType(type));
				musicPlayer.realize();
				try {
					((VolumeControl) musicPlayer.getControl("VolumeControl"))
							.setLevel(volume);
				} catch (Exception rex) {
				}
				musicPlayer.prefetch();
				if (loop != 1) {
					musicPlayer.setLoopCount(loop == 0 ? -1 : loop);
				}
				musicPlayer.setMediaTime(0);
				musicPlayer.start();
			}
		} catch (Exception ex) {
		}
	}

	private static void stopSound(int s) {
		short id = dataTable[989 + s];
		byte type = dataBytes[1544 + s];

		if (!soundsInitialized)
			return;

		if (type != 1 && type != 4 && type != 3 && type != 9 && type != 16
				&& type != 15)
			return;

		if (type != 3)
			clipX2 = -2147483647;

		try {
			if (objects[id] instanceof Player)
				((Player) objects[id]).stop();
			else if (musicPlayer != null)
				musicPlayer.close();
		} catch (Exception ex) {
		}
	}

	private static void stopSoundGroup(int grp) {
		if (dataBuf[grp] == 2) {
			short first = dataTable[986 + grp], count = dataTable[983 + grp];
			for (int j = first; j < first + count; j++)
				stopSound(j);
		}
	}

	private static void stopAllSounds() {
		if (soundsInitialized)
			for (int i = 0; i < 3; i++)
				stopSoundGroup(i);
	}

	private static int anchorOffsetX(int anchor, int dim) {
		if ((anchor & 1) != 0)
			return dim >> 1;
		if ((anchor & 8) != 0)
			return dim;
		return 0;
	}

	private static int anchorOffsetY(int anchor, int dim) {
		if ((anchor & 2) != 0)
			return dim >> 1;
		if ((anchor & 32) != 0)
			return dim;
		return 0;
	}

	private static void drawText(int f, String s, int x, int y, int anchor) {
		// fonts 3 and up are bitmap fonts positioned here by hand
		if ((f & 127) >= 3) {
			x -= anchorOffsetX(anchor, textWidth(f, s));
			y -= anchorOffsetY(anchor, fontHeight(f));
		}
		setGraphicsFont(graphics, f & 127);
		if ((f & 127) >= 3)
			drawBitmapText(f & 127, s, x, y);
		else
			graphics.drawString(s, x, y, anchor);
	}

	private static int textWidth(int f, String s) {
		if ((f & 127) >= 3)
			return measureText(f & 127, s);
		return selectFont(f).stringWidth(s);
	}

	private static Font selectFont(int f) {
		switch (f &= 127) {
		case 0:
			return smallFont;
		case 1:
			return defaultFont;
		case 2:
			return largeFont;
		case 16:
			return fontTiny;
		}
		return null;
	}

	private static void setGraphicsFont(Graphics g, int f) {
		f &= 127;
		if (backGraphics == g && lastFontFrame == frameCount && lastKey == f)
			return;
		backGraphics = g;
		lastFontFrame = frameCount;
		lastKey = f;
		g.setFont(selectFont(f));
	}

	private static int fontHeight(int f) {
		if ((f &= 127) >= 3)
			return dataBytes[1542 + (f - 3)];
		switch (f) {
		case 0:
			return smallFont.getHeight();
		case 1:
			return defaultFont.getHeight();
		case 2:
			return largeFont.getHeight();
		case 16:
			return fontTiny.getHeight();
		}
		return -1;
	}

	private static void setClipRect(int x, int y, int width, int height) {
		clipX3 = x;
		clipY2 = y;
		clipWidth = width;
		clipHeight2 = height;
		applyClip();
	}

	private static void applyClip() {
		graphics.setClip(clipX3, clipY2, clipWidth, clipHeight2);
	}

	private static void initTimer() {
		bannerHeight = (int) System.currentTimeMillis();
		cursorX3 = 0;
		cameraX = 0;
		cursorY2 = 0;
		resetTimer();
	}

	private static void resetTimer() {
		frameCount = 0;
		cameraZoom = 0;
		frameDelta = 0;
		accumulatedTime = 0;
		timerPaused = false;
		cursorX3 = (int) System.currentTimeMillis() - bannerHeight;
		for (int i = 0; i < 4; i++)
			dirtyRects[i] = 0;
		blinkPhase = true;
		lastBlinkTime = 0;
	}

	private static void updateTimer() {
		frameCount++;
		cursorY2 = cursorX3;
		cameraX = (int) System.currentTimeMillis() - bannerHeight;
		int elapsed = cameraX - cursorY2;
		for (int i = 0; i < 3; i++)
			dirtyRects[i] = dirtyRects[i + 1];
		dirtyRects[3] = cameraX;
		if (cameraZoom < 4)
			cameraZoom++;
		// average frame time over the last few frames
		if (cameraZoom > 1)
			averageDelta = (cameraX - dirtyRects[4 - cameraZoom])
					/ (cameraZoom - 1);
		else
			averageDelta = 0;
		frameDelta = cursorX3;
		cursorX3 += averageDelta;
		cursorX3 += cameraX - cursorX3 >> 2;
		frameDelta = cursorX3 - frameDelta;
		if (elapsed < -1000 || elapsed > 1000)
			frameDelta = 10;
		if (frameDelta < 0)
			frameDelta = 0;
		if (inGame)
			if (!timerPaused)
				accumulatedTime += frameDelta;
		if (cursorX3 - lastBlinkTime > 300) {
			blinkPhase = !blinkPhase;
			lastBlinkTime = cursorX3;
		}
	}

	// options
	public static byte[] saveData;
	private static void loadOptions() {
		saveData = readRecordStore("ropt");
		if (saveData == null || saveData.length != 62) {
			saveData = new byte[62];
			for (int i = 0; i < 62; i++)
				saveData[i] = 0;
			saveData[0] = 1;
			saveData[1] = 1;
			saveData[2] = 0;
		}
		saveData[0] = 0;
		defaultOption = saveData[2];
		saveData[2] = 0;
	}
	private static void saveOptions() {
		writeRecordStore("ropt", saveData);
	}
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

	private static void loadGameData() {
		try {
			openResourceStream("i", 0L);
			dataBytes = new byte[1570];
			readFully(0, 1570, dataBytes);
			dataTable = new short[1744];
			for (int i = 0; i < 1744; i++)
				dataTable[i] = resourceStream.readShort();
			animationFrames = new int[82];
			for (int i = 0; i < 82; i++)
				animationFrames[i] = resourceStream.readInt();
			closeResourceStream();
		} catch (IOException ex) {
		}
	}

	private static void drawScreen() {
		int i;
		if (loading) {
			if (showLoadingText) {
				String s = strings[19];
				for (i = 0; i < 1 + (selection % 3); i++)
					s = s + '.';
				selection++;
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
				drawText(0, s, 120 - (textWidth(0, strings[19]+"...") >> 1), 160, 36);
				showLoadingText = false;
			} else
				drawLoadingBar();
			return;
		}
		if (!inGame)
			paintScreen();
		else
			renderFrame2();
	}

	private static void onFrame(int stage, int progress) {
		if (!frameUpdatesEnabled) {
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

	public final void hideNotify() {
		if (autoPlayEnabled && !autoPlayActive)
			instance.keyPressed(dataTable[17] - 50);
		redrawNeeded = true;
		stopAllSounds();
		if (inGame)
			restartGame();
		hidden = true;
	}

	public final void showNotify() {
		resetKeys();
		redrawNeeded = true;
		resumed = true;
		if (autoPlayEnabled && !autoPlayActive)
			instance.keyPressed(dataTable[17] - 50);
		hidden = false;
	}

	private static byte[] readRecordStore(String name) {
		byte[] buffer = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			byte[] data = rs.getRecord(1);
			buffer = data;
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

	private static void openResourceStream(String file, long offset) {
		try {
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

	private static void readFully(int offset, int length, byte[] data)
			throws IOException {
		while (length > 0) {
			int read = resourceStream.read(data, offset, length);
			length -= read;
			offset += read;
		}
	}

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

	private static short[] loadShortArray(int index, int offset, int length,
			short[] buffer) {
		if (buffer == null || buffer.length < (length >> 1))
			buffer = new short[(length >> 1)];

		byte[] raw = loadBytes(index, offset, length, null);
		for (int i = 0; i < length; i += 2)
			buffer[(i >> 1)] = (short) (((0xff & raw[i]) << 8) + (0xff & raw[i + 1]));

		return buffer;
	}

	private static void vibrate(int ms) {
		if (saveData[1] != 0)
			try {
				DeviceControl.stopVibra();
				DeviceControl.startVibra(50, ms);
			} catch (Exception ex) {
			}
	}

	private static void clearStringRange(int g) {
		for (int i = dataTable[556 + g]; i < dataTable[556 + (g + 1)]; i++)
			strings[i] = null;
	}

	private static void loadStringRange(int g) {
		if (strings[dataTable[556 + g]] != null) {
			return;
		}
		try {
			openResourceStream("l", animationFrames[g]);
			for (int i = dataTable[556 + g]; i < dataTable[556 + (g + 1)]; i++)
				strings[i] = resourceStream.readUTF();
			closeResourceStream();
		} catch (Exception ex) {
		}
	}

	private static String replacePlaceholder(String text, String value, int num) {
		String s1 = '%' + Integer.toString(num);
		int j;
		if ((j = text.indexOf(s1)) == -1)
			return text;
		String ret = text.substring(0, j) + value + text.substring(j + s1.length(), text.length());
			return ret;
	}

	// input
	public static int[] counters = new int[20];
	public static boolean[] boolFlags = new boolean[111];
	public static boolean[] achieved = new boolean[20];
	public static int animStep = 0;
	public static boolean keyEventPending;
	public static int lastKeyTime;
	public static Object lock = new Object();
	
	private static void resetKeys() {
		animStep = 0;
		for (int i = 0; i < 111; i++)
			boolFlags[i] = false;
	}
	public final void keyPressed(int keyCode) {
		lastKeyTime = (int) System.currentTimeMillis();
		synchronized (lock) {
			lock.notifyAll();
		}
		if (keyCode + 50 >= 111 | keyCode < -50)
			return;
		int key = keyCode;
		keyEventPending = true;
		if (animStep >= 19)
			resetKeys();
		key += 50;
		counters[animStep] = key;
		achieved[animStep] = true;
		animStep++;
	}
	public final void keyReleased(int keyCode) {
		if (keyCode + 50 >= 111 | keyCode < -50)
			return;
		int key = keyCode;
		keyEventPending = true;
		if (animStep >= 19)
			resetKeys();
		key += 50;
		counters[animStep] = key;
		achieved[animStep] = false;
		animStep++;
	}

	private static void processKeyEvents() {
		for (int i = 0; i < animStep; i++) {
			int key = counters[i];
			if (achieved[i]) {
				boolFlags[key] = true;
				if (keyFilterMode == 0 || keyFilterMode != 0 && !consumeKey(key)) {
					if (!inGame) {
						handleKeyInput(key);
					} else {
						handleDirectionKey(key);
					}
				}
			} else if (boolFlags[key]) {
				boolFlags[key] = false;
				if (inGame)
					handleGameKey(key);
			}
		}
		animStep = 0;
	}

	// values of 65536 and up hold a key count in the high half and a
	// dataTable index of the key list in the low half
	private static boolean isKeyHeld(int k) {
		if (k >= 65536) {
			for (int i = 0; i < (k >> 16); i++) {
				short key = ((short) dataTable[(((char) k) + i)]);
				if (key < 111 && boolFlags[key])
					return true;
			}
			return false;
		}
		if (k < 111)
			return boolFlags[k];
		return false;
	}

	private static boolean keyMatches(int k1, int k2) {
		if (k2 < 65536) {
			boolean matches = false;
			if (k1 == k2)
				matches = true;
			return matches;
		}
		for (int i = 0; i < (k2 >> 16); i++)
			if (dataTable[(((char) k2) + i)] == k1)
				return true;
		return false;
	}

}
