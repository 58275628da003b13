import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] intTable;
	public static int nWidth;
	public static int nHeight;
	public static byte[] bitmapData = new byte[68958];
	public static boolean flagDirty;
	public static int frameHeight;
	public static Image[] frames = new Image[216 << 1];
	public static int animStep = 0;
	public static int volume = 100;
	public static Object[] objects;
	public static int lastKey = -1;
	public static byte[] saveData;
	public static boolean running;
	public static boolean paused;
	public static int selection;
	public static String[] strings = new String[216];
	public static int clipX2 = 0;
	public static Graphics graphics;
	public static ByteArrayOutputStream byteBuffer;
	public static DataOutputStream outStream;
	public static ByteArrayInputStream inBuffer;
	public static DataInputStream dataIn;
	public static int scrollPos;
	public static int presetlistX;
	public static int presetlistY;
	public static int presetlistX2;
	public static int maxPixel;
	public static int endTimer;
	public static int levelIndex;
	public static int cardCount;
	public static int comboCount;
	public static int bgmId;
	public static int clipX;
	public static int panelY;
	public static int panelWidth;
	public static int clipHeight;
	public static int baseY;
	public static int cellTotal;
	public static int bannerX;
	public static int pageIndex;
	public static byte playerCount;
	public static byte gameMode;
	public static byte subMode;
	public static byte activeLane;
	public static byte[] alive;
	public static byte difficulty;
	public static short animFrame2;
	public static int boardWidth2;
	public static int boardHeight2;
	public static short bonusPoints;
	public static TileEntry[] players;
	public static String[] labels;
	public static byte[] board;
	public static byte tileSize;
	public static byte currentPlayer;
	public static byte previousPlayer;
	public static byte firstPlayer;
	public static short depth;
	public static byte roundState;
	public static byte flags;
	public static byte[] hands;
	public static short bonus;
	public static byte menuStep;
	public static byte summaryMode;
	public static byte[] entries;
	public static byte entryCount;
	public static byte entryMark;
	public static short[] scoreTable;
	public static int leftLabel;
	public static int rightLabel;

	private static void saveSlot(int slot) {
		String itemName = new StringBuffer("s").append(slot).toString();
		try {
			byteBuffer = new ByteArrayOutputStream();
			outStream = new DataOutputStream(byteBuffer);
			outStream.writeByte(subMode);
			outStream.writeByte(difficulty);
			outStream.writeByte(activeLane);
			outStream.writeShort(animFrame2);
			outStream.writeByte(currentPlayer);
			outStream.writeByte(roundState);
			outStream.writeShort(depth);
			outStream.writeByte(playerCount);
			for (int i = 0; i < playerCount; i++) {
				outStream.writeByte(alive[i]);
				outStream.writeShort(players[i].score);
				outStream.writeInt(players[i].time);
				outStream.writeByte(players[i].kind);
				outStream.writeByte(players[i].state);
				outStream.writeByte(players[i].level);
			}
			int i = 7 * playerCount;
			for (int a = 0; a < i; a++) {
				// bit 6 is cleared before saving
				int value = (hands[a] | 0x40) ^ 0x40;
				outStream.writeByte((byte) value);
			}

			i = boardWidth2 * boardHeight2;
			for (int b = 0; b < i; b++) {
				outStream.writeByte(board[b << 1]);
			}

			if (gameMode == 2)
				for (int a = 0; a < (playerCount << 2); a++) {
					outStream.writeUTF(labels[a]);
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

			subMode = dataIn.readByte();
			difficulty = dataIn.readByte();
			activeLane = dataIn.readByte();
			animFrame2 = dataIn.readShort();
			currentPlayer = dataIn.readByte();
			roundState = dataIn.readByte();
			depth = dataIn.readShort();
			firstPlayer = previousPlayer = currentPlayer;
			playerCount = dataIn.readByte();
			createPlayers(playerCount);
			allocSlots();
			for (int i = 0; i < playerCount; i++) {
				alive[i] = dataIn.readByte();
				players[i].score = dataIn.readShort();
				players[i].time = dataIn.readInt();
				players[i].kind = dataIn.readByte();
				players[i].state = dataIn.readByte();
				players[i].level = dataIn.readByte();
			}
			int i = 7 * playerCount;
			for (int b = 0; b < i; b++) {
				byte a = dataIn.readByte();
				if ((gameMode != 2) && ((a >> 7 & 1) == 1))
					adjustCardCount((byte) (a & 0x1f), -1);
				hands[b] = a;
			}

			i = boardWidth2 * boardHeight2;
			for (int a = 0; a < i; a++) {
				byte temp;
				// 31 in the low five bits marks an empty cell
				if (((temp = dataIn.readByte()) & 0x1f) != 31) {
					if (((temp >> 6) & 0x01) == 1) {
						adjustCardCount((byte) 26, -1);
						board[(a << 1) + 1] = 9;
					} else {
						adjustCardCount((byte) (temp & 0x1f), -1);
						board[(a << 1) + 1] = 6;
					}
				}
				board[a << 1] = temp;
			}
			if (gameMode == 2)
				for (int a = 0; a < (playerCount << 2); a++) {
					labels[a] = null;
					labels[a] = dataIn.readUTF();
				}

			inBuffer = null;
			dataIn = null;
			countActiveSlots();

		} catch (Exception err) {}

		computeCrosses();

		return true;
	}

	private static boolean isFlagSet(int bit) {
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

	private static void initDefaults() {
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
		if ((flags & 0x10) != 0) return false;
		if (difficulty == 1) return false;

		boolean bFound = false;
		if (gameMode == 2) {
			int i = readOptionInt(54);
			int j = readOptionInt(58);
			// high half: games played, then top three scores
			int k = (i >> 16) & 0xffff;
			int l = i & 0xffff;
			int i1 = (j >> 16) & 0xffff;
			int j1 = j & 0xffff;
			k++;

			for (int k1 = 0; k1 < playerCount; k1++) {

				if (alive[k1] != 0) continue;
				short l1 = players[k1].score;
				int pos = 0;
				if (l1 > l) {
					pos = 1;
					j1 = i1;
					i1 = l;
					l = l1;
				} else if (l1 > i1) {
					pos = 2;
					j1 = i1;
					i1 = l1;
				} else if (l1 > j1) {
					pos = 3;
					j1 = l1;
				}
				if (pos != 0) {
					String s1 = replacePlaceholder(strings[195], String.valueOf(l1),
					        1);
					enqueueMessage(0, 99,
					        replacePlaceholder(s1,
					            String.valueOf(pos), 2), 18, 0);
					bFound = true;
					break;
				}
			}

			i = (k << 16) | l;
			j = (i1 << 16) | j1;
			writeOptionInt(54, i);
			writeOptionInt(58, j);
			saveOptions();

		} else if (gameMode == 1) {
			int i = readOptionInt(18);
			int j = readOptionInt(22);
			int k = (i >> 16) & 0xffff;
			k++;
			int l = i & 0xffff;
			int i2 = (j >> 16) & 0xffff;
			int j2 = j & 0xffff;
			if (subMode == 0) {
				short k3 = players[currentPlayer].score;
				int pos = 0;
				if (k3 > l) {
					pos = 1;
					j2 = i2;
					i2 = l;
					l = k3;
				} else if (k3 > i2) {
					pos = 2;
					j2 = i2;
					i2 = k3;
				} else if (k3 > j2) {
					pos = 3;
					j2 = k3;
				}
				if (pos != 0) {
					String s1 = replacePlaceholder(strings[195], String.valueOf(k3),
					        1);
					enqueueMessage(0, 99,
					        replacePlaceholder(s1,
					            String.valueOf(pos), 2), 18, 0);
					bFound = true;
				}
			}
			int k2 = -1;
			int l2 = 0;
			int year = 0;
			if (subMode == 2) {
				k2 = 46 + activeLane * 2;
				l2 = 10000 - players[0].level;
				year = players[0].level;
			}
			if (subMode == 1) {
				k2 = 38 + activeLane * 2;
				l2 = players[currentPlayer].score;
				year = l2;
			}
			if (subMode == 3) {
				k2 = 30 + activeLane * 2;
				l2 = players[currentPlayer].score;
				year = l2;
			}
			if ((k2 >= 0) && (l2 > ((saveData[k2] << 8) | (saveData[k2 + 1] & 0xff)))) {
				saveData[k2] = (byte) (l2 >> 8);
				saveData[k2 + 1] = (byte) (l2 & 0xff);
				String s3 = replacePlaceholder(strings[194], String.valueOf(year), 1);
				enqueueMessage(0, 99,
				    new StringBuffer().append(s3)
				            .append(replacePlaceholder(strings[179 + subMode],
				                String.valueOf(animFrame2), 1)).toString(),
				    18, 0);
				bFound = true;
			}
			i = (k << 16) | l;
			j = (i2 << 16) | j2;
			writeOptionInt(18, i);
			writeOptionInt(22, j);
			saveOptions();

		} else if (gameMode == 0) {
			int i = readOptionInt(6);
			int j = readOptionInt(10);
			int k2 = (i >> 16) & 0xffff;
			k2++;
			int l = i & 0xffff;
			int i2 = (j >> 16) & 0xffff;
			int j2 = j & 0xffff;

			int i3 = -1;

			String s2 = "";
			String s3 = "";
			for (int j3 = 0; j3 < playerCount; j3++) {
				if (alive[j3] != 0) continue;
				short k3 = players[j3].score;
				byte basis = players[j3].group;
				if ((k3 > l) && (basis == 0)) {
					i3 = j3;
					l = k3;
				}
				if ((k3 >= j2) && (basis == 1)) {
					if ((k3 == j2) && (s3.equals(""))) continue;
					s3 = new StringBuffer().append(s3).append('\u0019').append(41 + j3).append(':').toString();
					j2 = k3;
				}
				if ((k3 >= i2) && ((basis == 2) || (basis == 3)) && ((k3 != i2) || (!s2.equals("")))) {
					s2 = new StringBuffer().append(s2).append('\u0019').append(41 + j3).append(':').toString();
					i2 = k3;
				}
			}
			if (i3 >= 0) {
				String s1 = replacePlaceholder(strings[191], String.valueOf(l), 2);
				enqueueMessage(0, 99,
				    replacePlaceholder(s1,
				        new StringBuffer("\u0019").append(41 + i3).append(':').toString(),
				        1),
				    18, 0);
				bFound = true;
			}
			if (!s3.equals("")) {
				String s1 = replacePlaceholder(strings[192], String.valueOf(j2), 2);
				enqueueMessage(0, 99,
				    replacePlaceholder(s1, s3, 1),
				    18, 0);
				bFound = true;
			}
			if (!s2.equals("")) {
				String s1 = replacePlaceholder(strings[193], String.valueOf(i2), 2);
				enqueueMessage(0, 99,
				    replacePlaceholder(s1, s2, 1),
				    18, 0);
				bFound = true;
			}
			i = (k2 << 16) | l;
			j = (i2 << 16) | j2;
			writeOptionInt(6, i);
			writeOptionInt(10, j);
			saveOptions();
		}
		return bFound;
	}

	private static void updateRecord(int i) {
		if ((flags & 0x10) != 0) return;

		if (difficulty == 1) return;

		if (alive[currentPlayer] != 0) return;

		if (gameMode == 2) return;

		int j = readOptionInt(i);
		int k = j >> 16;
		int l = j & 0xffff;
		boolean bFound = false;
		if ((depth == 0) && (bonus > k)) {
			enqueueMessage(0, -1, replacePlaceholder(strings[190],
			    String.valueOf(bonus), 1), 18, 0);
			k = bonus;
			bFound = true;
		}
		if (bonus > l) {
			enqueueMessage(0, -1, replacePlaceholder(strings[189],
			    String.valueOf(bonus), 1), 18, 0);
			l = bonus;
			bFound = true;
		}
		j = (k << 16) | l;
		writeOptionInt(i, j);

		if (bFound) saveOptions();
	}

	private static void splitPairs(short[] rs, int first, int second) {
		rs[0] = (short) ((first >> 16) & 0xffff);
		rs[1] = (short) ((first) & 0xffff);
		rs[2] = (short) ((second >> 16) & 0xffff);
		rs[3] = (short) (second & 0xffff);
	}

	private static void buildSummary2() {
		summaryMode = 2;
		int j1 = readOptionInt(54);
		int k1 = readOptionInt(58);
		int k = (j1 >> 16) & 0xffff;
		int l = j1 & 0xffff;
		int i1 = (k1 >> 16) & 0xffff;
		int j2 = k1 & 0xffff;

		String s = "";
		s = new StringBuffer().append(s).append(strings[38]).append('\n').toString();
		s = new StringBuffer().append(s).append(replacePlaceholder(strings[110],
		    String.valueOf(k), 1)).toString();
		s = new StringBuffer().append(s).append(strings[121]).toString();
		s = new StringBuffer().append(s).append(replacePlaceholder(strings[117],
		    String.valueOf(l), 1)).toString();
		s = new StringBuffer().append(s).append(replacePlaceholder(strings[118],
		    String.valueOf(i1), 1)).toString();
		s = new StringBuffer().append(s).append(replacePlaceholder(strings[119],
		    String.valueOf(j2), 1)).toString();
		setInputState(-1, true);
		showMessage(s, 68);
	}

	private static void buildSummary1() {
		summaryMode = 1;
		int i1 = readOptionInt(18);
		int j1 = readOptionInt(22);
		int k1 = readOptionInt(26);
		int l1 = readOptionInt(30);
		int i2 = readOptionInt(34);
		int j2 = readOptionInt(38);
		int k2 = readOptionInt(42);
		int l2 = readOptionInt(46);
		int i3 = readOptionInt(50);
		int j3 = (i1 >> 16) & 0xffff;
		int k3 = i1 & 0xffff;
		int l3 = (j1 >> 16) & 0xffff;
		int i4 = j1 & 0xffff;
		int j4 = k1 >> 16;
		int k4 = k1 & 0xffff;

		String s = "";
		s = new StringBuffer().append(s).append(strings[76]).append('\n').toString();
		s = new StringBuffer().append(s).append(replacePlaceholder(strings[110],
		    String.valueOf(j3), 1)).toString();
		s = new StringBuffer().append(s).append(strings[116]).toString();
		s = new StringBuffer().append(s).append(replacePlaceholder(strings[117],
		    String.valueOf(k3), 1)).toString();
		s = new StringBuffer().append(s).append(replacePlaceholder(strings[118],
		    String.valueOf(l3), 1)).toString();
		s = new StringBuffer().append(s).append(replacePlaceholder(strings[119],
		    String.valueOf(i4), 1)).toString();
		short[] rs = new short[4];

		for (int l4 = 0, l4a = 1; l4 < 3; l4++, l4a++) {
			if (l4 == 0) splitPairs(rs, j2, k2);
			if (l4 == 1) splitPairs(rs, l2, i3);
			if (l4 == 2) splitPairs(rs, l1, i2);
			for (int i5 = 0; i5 < 4; i5++) {
				String s1 = replacePlaceholder(strings[120], strings[34 + l4a],
				    1);
				short word = scoreTable[(l4a - 1) * 4 + i5 + 12];
				s1 = replacePlaceholder(s1,
				    String.valueOf(word), 2);
				int k5 = rs[i5];
				// the second table is stored as 10000 minus the value
				if (l4a == 2) k5 = 10000 - k5;
				s1 = replacePlaceholder(s1,
				    String.valueOf(k5), 3);
				s = new StringBuffer().append(s).append(s1).toString();
			}
			s = new StringBuffer().append(s).append('\n').toString();
		}
		s = new StringBuffer().append(s).append(replacePlaceholder(strings[111],
		    String.valueOf(j4), 1)).toString();
		s = new StringBuffer().append(s).append(replacePlaceholder(strings[112],
		    String.valueOf(k4), 1)).toString();
		setInputState(-1, true);
		showMessage(s, 68);
	}

	private static void buildSummary0() {
		summaryMode = 0;
		int j1 = readOptionInt(6);
		int k1 = readOptionInt(10);
		int l1 = readOptionInt(14);
		int k = (j1 >> 16) & 0xffff;
		int l = j1 & 0xffff;
		int i1 = (k1 >> 16) & 0xffff;
		int j2 = k1 & 0xffff;
		int i2 = l1 >> 16;
		int j3 = l1 & 0xffff;

		String s = "";
		s = new StringBuffer().append(s).append(strings[75]).append('\n').toString();
		s = new StringBuffer().append(s).append(replacePlaceholder(strings[110],
		    String.valueOf(k), 1)).toString();
		s = new StringBuffer().append(s).append(replacePlaceholder(strings[113],
		    String.valueOf(l), 1)).toString();
		s = new StringBuffer().append(s).append(replacePlaceholder(strings[114],
		    String.valueOf(i1), 1)).toString();
		s = new StringBuffer().append(s).append(replacePlaceholder(strings[115],
		    String.valueOf(j2), 1)).toString();
		s = new StringBuffer().append(s).append(replacePlaceholder(strings[111],
		    String.valueOf(i2), 1)).toString();
		s = new StringBuffer().append(s).append(replacePlaceholder(strings[112],
		    String.valueOf(j3), 1)).toString();
		setInputState(-1, true);
		showMessage(s, 68);
	}

	private static void drawPageArrows() {
		drawPanel(clipX, panelY, panelWidth, clipHeight, 0x6b, true);
		graphics.setColor(0xffffff);
		drawText(bannerX, baseY, cellTotal, scrollPos >> 10);
		boolean left = false, right = false;
		if ((pageIndex > 0) || (scrollPos > 0)) left = true;
		if (pageIndex < cardCount - 1) right = true;
		drawScrollArrows(left, right);
	}

	private static void handleKey(int key) {
		if (keyMatches(key, 43)) popMenu();
	}

	private static void initBuffer() {
		entries = new byte[32];
		resetBufferIndex();
	}

	private static void releaseBuffer() {
		entries = null;
	}

	private static void resetBufferIndex() {
		entryCount = 0;
		entryMark = -1;
	}

	private static void addTileRow(int i, int j, int k2, int k, int l) {
		spawnParticle(i * tileSize + ((k2 * l * tileSize) >> 1) + ((tileSize >> 1) * k),
		    j * tileSize + ((k * l * tileSize) >> 1) + ((tileSize >> 1) * k2) - 10,
		    0x100, 0x1869f, 0x26c, 0x7ff, 0, 0x08);
		entryMark = 1;
		for (int j1 = 0; j1 < l; j1++) {
			appendEntry(i, j, 0, entryMark);
			i += k2;
			j += k;
		}
	}

	private static void appendEntry(int i, int j, int k, int l) {
		int i4 = entryCount << 1;
		entries[i4] = (byte) ((i << 4) | j);
		entries[i4 + 1] = (byte) ((k << 4) | l);
		entryCount++;
	}

	private static void removeEntries(int i, int j1) {
		for (int j = 0; j < entryCount; j++) {
			int i4 = j << 1;
			if (((entries[i4 + 1] & 0xf) == i) && ((entries[i4 + 1] >> 4) != j1)) {
				// move the last entry into the freed place
				int j4 = (entryCount - 1) << 1;
				entries[i4] = entries[j4];
				entries[i4 + 1] = entries[j4 + 1];
				entryCount--;
				j--;
			}
		}
	}

	private static void setMenuState(int state) {
		int targetY = 68;
		menuStep = 0;

		bonusPoints = -1;

		setInputState(0, true);
		switch (state) {
			case 10:
			case 11: {
				int str = 51;
				if (state == 11) str = 62;
				drawAlignedText(3,
				    strings[str], 7,
				    targetY, 226, 225, 0, 0, 0xf, true);
			}
				break;
			case 14:
				initMenuScreen();
				return;
			default:
				break;
		}
	}

	private static void updateMenuMode(int mode) {
		rightLabel = -1;
		leftLabel = -1;
		switch (mode) {
			case 10:
			case 11:
				drawText(bannerX, baseY, cellTotal, scrollPos >> 10);
				leftLabel = 32;
				break;

			case 13:
				leftLabel = -1;
				rightLabel = 6;
				drawPageArrows();
				break;

			case 14:
				drawMenuTitle();
				break;

			default:
				break;
		}

		drawLabels(leftLabel, rightLabel);
	}

}
