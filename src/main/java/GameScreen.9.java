import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	public static int[]			crcTable;

	public static int			chunkLength;

	public static int			chunkPos;

	public static final byte[]	endChunkType	= "IEND".getBytes();

	public static final byte[]	dataChunkType	= "IDAT".getBytes();

	public static byte[]		buffer			= new byte[4096];

	public static byte[]		bitmapData		= new byte[68958];

	public static int			bufferPos;

	public static int			dataPos			= 0;

	public static Object[]		resources;

	public static int			gameTime;

	public static int			frameDelta;

	public static int			activeScreen;

	public static int[]			lookupTable;

	public static boolean		keyHandled;

	public static String[]		strings			= new String[216];

	public static Graphics		graphics;

	public static boolean		running;

	public static int			lastKey;

	public static int			keyRepeat;

	public static int			pressedKeys;

	public static int			releasedKeys;

	public static int			keyTimer;

	public static int			frameCount;

	public static int			lastFrameTime;

	public static int			sleepTime;

	public static int			loadStep;

	public static int			loadProgress;

	public static int			textScroll;

	public static int			cardCount;

	public static int			hintCount;

	public static int			panelX;

	public static int			panelY;

	public static int			clipHeight;

	public static int			baseY;

	public static int			cellTotal;

	public static int			bannerX;

	public static int			pageIndex;

	public static byte			playerCount;

	public static byte			gameMode;

	public static byte			timerMode;

	public static short			animFrame2;

	public static int			boardWidth2;

	public static int			boardHeight2;

	public static short			bonusPoints;

	public static int			turnCount;

	public static int			moveCount;

	public static byte			selectedMenuItem;

	public static int			menuTimer;

	public static byte[]		menuItems;

	public static byte			menuItemCount;

	public static short			lastTile;

	public static TileEntry[]	players;

	public static byte			bagCount;

	public static byte[]		board;

	public static int[]			cellFlags;

	public static byte			tileSize;

	public static byte			effectX;

	public static byte			effectY;

	public static int			lastScore;

	public static short			offsetX;

	public static short			cachedSetting;

	public static int			scrollSpeed;

	public static int			scrollTimer;

	public static byte			currentPlayer;

	public static int			turnTimer;

	public static byte			flags;

	public static byte[]		racks;

	public static int			tileTotal;

	public static int			passCount;

	public static byte			handMode;

	public static String		statusText;

	public static short			bonus;

	public static byte[]		returnedTiles;

	public static byte			returnState;

	public static byte			cursorCol;

	public static byte			cursorRow;

	public static short			cursorPos;

	public static short			cursorDelta;

	public static short			chainLength;

	public static short[]		activeCells;

	public static byte			activeCount;

	public static byte			actionStep;

	public static int			hudTimer;

	public static Button[]		buttons;

	public static byte			dialogCount;

	public static byte			dialogIndex;

	public static int			drawTimer;

	public static int			phase2;

	public static byte			selectedCount;

	public static int			lastRefill;

	public static byte[]		moveQueue;

	public static byte			queuedCount;

	public static byte			playedCount;

	public static byte[]		burstData;

	public static byte			burstCount;

	public static byte			burstIndex;

	public static short			pitch;

	public static int			targetX;

	public static int			dialogTimer;

	public static byte			autoPlay;

	public static int			elapsed2;

	public static int			hintTicks;

	public static int			bgOffset;

	public static byte			nextTurnMessage;

	public static short			animTick;

	public static int			scoreX;

	public static int			scoreY;

	public static int			scoreWidth;

	public static int			scoreHeight;

	public static boolean		finished;

	public static int			bgmId;

	public static int			pendingMenu2;

	public static short[]		sineTable;

	private static void processPileInput(int keyCode)
	{
		Button button = buttons[dialogIndex & 3];

		switch (button.kind)
		{
			case 2:
				if (keyMatches(keyCode, 43))
				{
					discard(button.target);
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

				discard(button.target);
				button.target = -1;
				break;

			default:
				break;
		}

		if (button.target != -1)
			setState(button.target);
		else
			setState(returnState);

		button.alphaMode = null;
		setInputState(0, true);
		dialogCount--;
		dialogIndex++;

		if (dialogCount > 0)
		{
			showNextMessage();
			return;
		}

		if (timerMode == 3 && players[currentPlayer].time / 60000 >= animFrame2)
			playSound(24, 100, 1);

		// clear flag bit 3
		flags |= 8;
		flags ^= 8;
	}

	private static void updateAnimation()
	{
		if (dialogCount <= 0)
		{
			finished = true;
			return;
		}

		Button button = buttons[dialogIndex & 3];

		setInputState(-1, true);
		phase2 += frameDelta;
		phase2 &= Integer.MAX_VALUE;

		int i = sineTable[(phase2) & 511];

		i += 16384;
		i = ((i >> 8) * (drawTimer >> 6)) >> 16;

		for (int j = 0; j < frameDelta; j += 8)
			drawTimer = (drawTimer * 0xfc) >> 8;

		drawPanel(15 - (i >> 1), panelY - i, 210 + i, clipHeight + (i << 1), button.offsetY + 107, true);
		graphics.setColor(0xffffff);
		drawText(bannerX, baseY, cellTotal, textScroll >> 10);
		drawArrows(pageIndex > 0 || textScroll > 0, pageIndex < cardCount - 1);

		switch (button.kind)
		{
			case 0:
				bgmId = 32;
				pendingMenu2 = -1;
				break;

			case 2:
				bgmId = 29;
				pendingMenu2 = 30;
				break;

			case 4:
				bgmId = 31;
				pendingMenu2 = 8;
				break;
		}

		if (finished)
		{
			if (button.kind == 2)
				processPileInput(43);
			else
				processPileInput(103);
		}
	}

	private static void selectCell()
	{
		if ((board[(cursorCol + cursorRow * boardWidth2) << 1] & 31) != 31)
		{
			pickCell(cursorCol, cursorRow, true);
			return;
		}

		if (gameMode == 2 && cursorCol < 6)
			cursorDelta = 256;
		else
			cursorDelta = 0;

		setState(1);
	}

	private static void handleActionKey(int keyCode)
	{
		if (keyMatches(keyCode, 131083))
			selectCell();
		else if (keyMatches(keyCode, 44))
			drawStatusLine();
		else
		{
			drawSlots(keyCode, 0, 0, boardWidth2, boardHeight2, 1);
			playSound(5, 100, 1);
		}
	}

	private static void drawCursor()
	{
		cursorPos = (short) (cursorCol << 8 | cursorRow);
		drawCellSprite(cursorCol * tileSize - offsetX, cursorRow * tileSize - cachedSetting, 1, cursorRow * boardWidth2 + cursorCol);
	}

	private static void moveCursor()
	{
		if (cursorCol == 7)
			drawStatusLine();
		else if (cursorCol == 8)
			setState(6);
		else
		{
			int playerHit = cursorPos + cursorDelta;
			byte targetCol = (byte) (cursorPos >> 8);
			byte targetRow = (byte) (cursorPos & 255);
			byte m;

			if (((m = board[(targetCol + targetRow * boardWidth2) << 1]) & 31) != 31)
			{
				if (((m >> 7) & 1) == 0)
					return;

				pickCell(targetCol, targetRow, true);
			}

			int oldHit = lookupTile(targetCol, targetRow, cursorCol);

			cursorCol = (byte) targetCol;
			cursorRow = (byte) targetRow;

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

			int hit = scanDirection(playerHit);

			setState(0);
			cursorPos = (short) (hit - cursorDelta);
			finishMove(oldHit);
		}
	}

	private static void handleMoveKey(int keyCode)
	{
		if (keyMatches(keyCode, 131083))
			moveCursor();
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
				setState(0);
				cursorCol = (byte) x;
				cursorRow = (byte) y;
			}
			else
				walkPath(keyCode, 2);
		}
	}

	private static void undoMove()
	{
		byte x = (byte) (cursorPos >> 8);
		byte y = (byte) (cursorPos & 255);
		int left = x * tileSize - offsetX;
		int right = y * tileSize - cachedSetting;

		clearSelection();

		if (cursorPos != -1)
		{
			drawTileAt(cursorCol, left, right);
			drawCellSprite(left, right, 0, y * boardWidth2 + x);
		}
	}

	private static void handleDrop(int keyCode)
	{
		byte c = (byte) (activeCells[activeCount - 1] >> 8);
		byte r = (byte) (activeCells[activeCount - 1] & 255);

		if (keyMatches(keyCode, 44) || keyMatches(keyCode, 131072) || keyMatches(keyCode, 131074))
			cancelMove(false);
		else if (keyMatches(keyCode, 131083))
		{
			cursorCol = (byte) c;
			cursorRow = (byte) r;
			setState(returnState);
			scanDirection(cursorPos);
		}
		else
		{
			playSound(9, 100, 1);
			drawSlots(keyCode, 0, 0, 26, 0, 0);
		}
	}

	private static void finishMove(int i)
	{
		if (i == 26)
		{
			short pos = activeCells[activeCount - 1];
			byte c = (byte) (pos >> 8);
			byte r = (byte) (pos & 255);
			cursorCol = 0;
			cursorRow = 0;
			board[(c + r * boardWidth2) << 1] = -64;
			setState(5);
		}
	}

	private static void applyTileChoice()
	{
		short pos = activeCells[activeCount - 1];
		byte c = (byte) (pos >> 8);
		byte r = (byte) (pos & 255);
		int fieldIndex = (pos & 255) * boardWidth2 + (pos >> 8);
		int pieceValue = board[fieldIndex << 1] & 224;

		// keep the cell's upper flag bits and store the chosen tile
		board[fieldIndex << 1] = (byte) (cursorCol | pieceValue);

		int maxLeft = c * tileSize - offsetX;
		int maxTop = r * tileSize - cachedSetting;

		drawCellSprite(maxLeft, maxTop, 1, fieldIndex);

		int greenBlink = (gameTime >> 8) & 1;

		drawFrame(406, maxLeft - greenBlink, maxTop + (tileSize >> 1), 10, 0);
		drawFrame(407, maxLeft + greenBlink + tileSize, maxTop + (tileSize >> 1), 6, 0);
	}

	private static void handleMenuKey(int keyCode)
	{
		if (handleGlobalKey(keyCode))
			return;

		if (keyMatches(keyCode, 44))
			setState(returnState);
		else if (keyMatches(keyCode, 131083))
		{
			switch (menuItems[(selectedMenuItem << 2) + 3])
			{
				case 0:
					if (bagCount == 0)
						showMessage(0, -1, strings[130], 17, 0);
					else
					{
						flushMoves();
						setState(4);
						cursorCol = 2;
						walkPath(46, 1);
						actionStep = 0;
					}
					break;

				case 1:
					shuffleSlots();
					setState(returnState);
					cursorCol = 8;
					break;

				case 2:
					sortSlots();
					setState(returnState);
					cursorCol = 8;
					break;

				case 3:
					toggleMode();
					setState(returnState);
					cursorCol = 8;
					break;

				case 4:
					setState(returnState);
					cursorCol = 8;
					break;
			}
		}
	}

	private static void drawHud()
	{
		int lineHeight = fontHeight(3);
		int timeHeight = textWidth(3, "00:00") + 18;
		int queueHeight = 25 * ((playerCount + 1) >> 1);
		int top = 106 - queueHeight - lineHeight;

		drawPanel(7, top, 226, queueHeight + lineHeight * (menuItemCount + 1), 107, true);

		int timeSeconds = (gameTime >> 8) & 15;

		// blink the clock in timed mode
		if (timeSeconds < 8 && timerMode == 3)
			drawTextBox(120, top, timeHeight, 1);
		else
			drawGlyphBox(120, top, timeHeight, 1);

		setClip(7, 0, 226, 320);

		for (int i = 0; i < 226; i += 32)
			drawFrame(19, i + 7, 106 - (lineHeight >> 1), 20, 0);

		setClip(0, 0, 240, 320);
		drawProgressBar(120, 106, 113, lineHeight, 0xffffff, 20, -lastTile + 65);

		int y = 106;

		for (int i = 0; i < menuItemCount; i++)
		{
			if (i == selectedMenuItem)
				drawFrame(319 + menuItems[(i << 2) + 3], 120 - lastTile + 65, y, 24, 0);
			else
				drawFrame(314 + menuItems[(i << 2) + 3], 120 - lastTile + 65, y, 24, 0);

			y += lineHeight;
		}
	}

	private static void drawMenuBar()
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
		lastTile += 25;
	}

	private static void checkIdle()
	{
		if (gameTime - lastRefill < 1500)
			return;

		showTurnMessage(4);
	}

	private static void refillHand()
	{
		int newCount = 0;

		for (int i = 0; i < 7; i++)
		{
			byte m;

			if (((m = racks[(currentPlayer * 7) + i]) & 64) == 64)
			{
				returnedTiles[newCount++] = (byte) (m & 31);
				racks[(currentPlayer * 7) + i] = drawCard();
			}
		}

		for (int i = 0; i < newCount; i++)
			writeIntAt(returnedTiles[i], 1);

		playSound(6, 100, 1);
		lastRefill =
				gameTime;
		handMode = 0;
	}

	private static void countPlayable()
	{
		selectedCount = 0;

		for (int i = 0; i < 7; i++)
		{
			byte m;

			if (((m = racks[(currentPlayer * 7) + i]) & 64) == 64)
				selectedCount++;
		}
	}

	private static void resetHand(int selectedIndex)
	{
		// clear the selection bit of every rack tile
		for (int i = 0; i < 7; i++)
			racks[(currentPlayer * 7) + i] =
					(byte) (racks[(currentPlayer * 7) + i] | 64);

		for (int i = 0; i < 7; i++)
			racks[(currentPlayer * 7) + i] =
					(byte) (racks[(currentPlayer * 7) + i] ^ 64);

		setState(1);
		cursorCol = (byte) (selectedIndex);
		handMode = 0;
	}

	private static void handleFlip(int keyCode)
	{
		if (keyMatches(keyCode, 131072) || keyMatches(keyCode, 44))
		{
			resetHand(cursorCol);
		}
		else if (keyMatches(keyCode, 131083))
		{
			if (cursorCol == 8)
			{
				resetHand(8);
			}
			else if (cursorCol == 7)
			{
				drawStatusLine();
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
						showMessage(0, -1, strings[130], 17, 0);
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
			walkPath(keyCode, 2);
		}
	}

	private static void updateHintState()
	{
		if (bonusPoints == -1)
			showNotice(strings[167], 0);

		setInputState(0, true);
		clearSelection();

		if (selectedCount > 0)
			handMode = 3;
		else
			handMode = 0;
	}

	private static void initSound()
	{
		moveQueue = new byte[32];
		burstData = new byte[32];
		resetSoundState();
	}

	private static void releaseSound()
	{
		moveQueue = null;
		burstData = null;
	}

	private static void resetSoundState()
	{
		queuedCount = 0;
		playedCount = 0;
		pitch = 0;
		animTick = 0;
		burstCount = 0;
		burstIndex = 0;
		elapsed2 = 0;
		hintTicks = 0;
		bgOffset = 0;
	}

	private static void spawnBurst()
	{
		int centerX = 0;
		int centerY = 0;

		for (int i = 0; i < 4; i++)
		{
			int x = 288 - (randomPositive() & 63);
			int y = 16 + (randomPositive() & 63);

			spawnParticleB(bgOffset * 30, 279, x & 0x1ff, y, 1, (1 << 11) - 1, bgOffset & 1);
		}

		hintTicks = 160;
		elapsed2 = 0;
		bgOffset++;
	}

	private static void showFinalScore()
	{
		bonus += 50;
		animTick += 50;
		flags |= 0x20;
		playSound(19, 100, 1);
		vibrate(200);
		spawnParticleB(0, 279, 128, 25, 0, (1 << 11) - 1, 0x07);
	}

	private static void queueSound(int soundType, int direction, int timeType, int frequency, int noteLength)
	{
		int base = queuedCount << 2;

		moveQueue[base] = (byte) ((soundType << 4) | direction);
		moveQueue[base + 1] = (byte) ((timeType << 4) | noteLength);
		moveQueue[base + 2] = (byte) (frequency >> 8);
		moveQueue[base + 3] = (byte) (frequency & 0xff);
		queuedCount++;

		if (autoPlay == 1)
			startSound();

		resetBufferIndex();

	}

	private static void startSound()
	{
		animTick = bonus;
		clearStack();
		playedCount = queuedCount;
		elapsed2 = hintTicks;

	}

	private static void playNote(int col, int row, int noteId)
	{
		effectX = (byte) col;
		effectY = (byte) row;
		setPendingTarget(col, row, 0x03ff, 0, 336);

		if (noteId == 5)
			noteId = 3;

		boolean sphv = false;

		if (noteId == 1 || noteId == 2)
			sphv = true;

		if (sphv == false)
		{
			// mark the cells of the current queued entry
			int base = playedCount << 2;
			int si = moveQueue[base] & 0xff;
			int sm = moveQueue[base + 1] & 0xff;
			int ai = 0;
			int am = 0;
			int sx = (si >> 4) & 0xf;
			int sy = (si & 0xf);
			int tr = (sm >> 4) & 0xf;
			int cl = sm & 0xf;
			int vx = 1 - cl;
			int vy = cl;

			for (int i = 0; i < tr; i++)
			{
				int n = (sy * boardWidth2) + sx;

				cellFlags[(n << 1) + 1] = 0xfd800000 | (i * 48);
				sx += vx;
				sy += vy;
			}
		}
		else
		{
			cellFlags[(((row * boardWidth2) + col) << 1) + 1] = 0xfd800000;
		}

		int x = col * tileSize;
		int y = row * tileSize;
		int cx = x + (tileSize >> 1);
		int cy = y + (tileSize >> 1);

		spawnParticleA(cx, cy - tileSize, 0x100, 0x80, 0, 0x03ff, 0, noteId + 1);

		for (int i = 0; i < 12; i++)
		{
			int dirX = randomPositive();
			int dirY = 450 + (randomPositive() & 511);

			spawnParticleA(cx, cy, dirX & 511, 128 + (randomPositive() & 63), dirY, (1 << 11) - 1, 0, sphv == true ? 1 : 0);
		}
	}

	private static void updateSound()
	{
		elapsed2 += frameDelta;

		int dir;
		int len;
		int len2;
		int i;

		int sx;
		int sy;

		int n;

		if (burstIndex < burstCount)
		{
			i = burstIndex << 2;
			int time = ((burstData[i + 2] & 255) << 8) | (burstData[i + 3] & 255);

			if (elapsed2 >= time)
			{
				dir = burstData[i] & 255;
				sx = (dir >> 4) & 0xf;
				sy = dir & 0xf;
				n = burstData[i + 1] & 255;

				playNote(sx, sy, n);
				burstIndex++;
			}
		}

		if (elapsed2 < hintTicks)
		{
			dialogTimer -= frameDelta << 6;
			return;
		}

		if ((flags & 0x20) != 0 && bgOffset < 6)
		{
			spawnBurst();
			return;
		}

		if (playedCount >= queuedCount)
		{
			showTurnMessage(nextTurnMessage);
			autoPlay = 0;
			return;
		}

		i = playedCount << 2;
		int noteInfo = moveQueue[i] & 255;
		len = moveQueue[i + 1] & 255;
		dir = moveQueue[i + 2] & 255;
		len2 = moveQueue[i + 3] & 255;
		sx = (noteInfo >> 4) & 0xf;
		sy = noteInfo & 0xf;
		n = (len >> 4) & 0xf;
		len = len & 0xf;

		elapsed2 = 0;
		hintTicks = 0;

		int vx = 0;
		int vy = 0;
		boolean isHit = false;

		if (len == 0)
		{
			vx = 1;

			targetX = sx * tileSize + ((n * tileSize) >> 1) - offsetX;
			dialogTimer = sy * tileSize - (tileSize >> 1) - (tileSize >> 1) - cachedSetting;

			targetX <<= 12;
			dialogTimer <<= 12;
		}
		else
		{
			vy = 1;

			targetX = sx * tileSize + (tileSize >> 1) - (tileSize >> 1) - offsetX;
			dialogTimer = sy * tileSize + ((n * tileSize) >> 1) - (tileSize) - cachedSetting;

			targetX <<= 12;
			dialogTimer <<= 12;
		}

		int cx = sx;
		int cy = sy;

		if (burstCount == 0)
		{
			// collect the bonus cells along the entry before scoring it
			for (i = 0; i < n; i++)
			{
				int tn = (sy * boardWidth2) + sx;
				int bonusType = board[(tn << 1) + 1] >> 4;

				if (bonusType > 0)
				{
					int ai = burstCount << 2;
					int am = hintTicks;

					burstData[ai] = (byte) ((sx << 4) | sy);
					burstData[ai + 1] = (byte) bonusType;
					burstData[ai + 2] = (byte) ((am >> 8) & 0xff);
					burstData[ai + 3] = (byte) (am & 0xff);
					burstCount++;
					isHit = true;
					hintTicks += 300;
				}

				sx += vx;
				sy += vy;
			}

			if (isHit)
			{
				pitch = 0;
				hintTicks += 800;
				playSound(16, 100, 1);
				vibrate(70);
				return;
			}
		}

		burstCount = 0;
		burstIndex = 0;

		sx = cx;
		sy = cy;

		playSound(7, 100, 1);
		pitch = (short) ((dir << 8) | len2);

		int maxx = targetX;
		int maxy = dialogTimer;
		int maxz = pitch;
		int maxi = 0;

		scrollTo(maxx, maxy, maxz, maxi);

		for (i = 0; i < n; i++)
		{
			int tn = (sy * boardWidth2) + sx;

			cellFlags[(tn << 1) + 1] = 0xfd800000 | hintTicks;
			sx += vx;
			sy += vy;
		}

		hintTicks += 800;

		playedCount++;

	}

}
