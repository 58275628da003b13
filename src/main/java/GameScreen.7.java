import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static int[] crcTable;
    public static int pngWidth;
    public static int pngHeight;
    public static final byte[] IEND_TAG = "IEND".getBytes();
    public static final byte[] IDAT_TAG = "IDAT".getBytes();
    public static byte[] pngBuffer = new byte[4096];
    public static int pngLength = 0;
    public static byte[] resourceBytes;
    public static Object[] imageCache;
    public static int gameState;
    public static int nextState;
    public static int accumulatedTime;
    public static int frameDelta;
    public static byte[] wordList;
    public static byte[] wordIndex;
    public static String[] strings = new String[216];
    public static int[] settings = new int[20];
    public static Graphics canvas;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream dataIn;
    public static GameData gameData;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    public static int pointerX;
    public static int pointerY;
    public static int menuIndex;
    public static int menuCount;
    public static int menuOffset;
    public static int menuTimer;
    public static String messageText;
    public static int messageTimer;
    public static int messageType;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static byte playerCount;
    public static byte gameMode;
    public static byte goalType;
    public static byte levelIndex;
    /*  per player: 0 for a human, otherwise the computer player's level */
    public static byte[] alive;
    public static short goalLimit;
    public static int boardWidth;
    public static int boardHeight;
    public static int anchorX;
    public static int anchorY;
    public static int boardOrigin;
    public static short bonusPoints;
    public static int scrollX;
    public static int scrollY;
    public static int scrollTargetX;
    public static int scrollTargetY;
    public static int scrollSpeed;
    public static int scrollTimer;
    public static short targetScore;
    public static Player[] players;
    public static byte[] letterValues;
    public static byte levelNumber;
    /*  two bytes per cell: letter in the low 5 bits (31 = empty), bonus kind in the high nibble of the second */
    public static byte[] board;
    public static byte[] counts;
    public static int[] cellFlags;
    public static byte tileSize;
    public static byte bonusType;
    public static byte hoverX;
    public static byte hoverY;
    public static byte currentPlayer;
    public static byte activeCell;
    public static short depth;
    public static byte hoverBlocked;
    public static int elapsed;
    public static byte flags;
    /*  seven rack slots per player */
    public static byte[] racks;
    public static short bonus;
    public static byte phase;
    public static byte previousPhase;
    public static byte cursorColumn;
    public static byte cursorRow;
    /*  column in the high byte, row in the low byte */
    public static short cursorPos;
    public static short cursorDelta;
    public static short chainLength;
    public static short[] activeCells;
    public static byte activeCount;
    public static short chainScore;
    public static byte repeatDx;
    public static byte repeatDy;
    public static byte moveMinX;
    public static byte moveMinY;
    public static byte moveMaxX;
    public static byte moveMaxY;
    public static byte moveClamp;
    public static int hintTimer;
    public static int effectX;
    public static int effectY;
    public static int effectWidth;
    public static int effectHeight;
    public static short animTick;
    public static int effectTimer;
    public static int effectStep;
    public static byte crossScore;
    public static byte wordScore;
    public static byte wordMultiplier;
    public static boolean finished;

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

    private static String buildStatusText() {
        bonus = 0;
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
            str = str + replacePlaceholder(strings[153], "" + depth / playerCount, 1);
        }

        return str + replacePlaceholder(strings[154], formatTime(elapsed / 1000, false), 1);
    }

    private static void drawPlayerCard(int x, int y, int tile) {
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

            drawFrame(alive[p] != 0 ? 9 + p : 5 + p, x, y, Graphics.TOP | Graphics.LEFT, 0);
            if (alive[p] >= 1) {
                drawFrame(14 + alive[p] - 1, x, y, Graphics.TOP | Graphics.LEFT, 0);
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

            drawFrame(alive[p] != 0 ? 9 + p : 5 + p, x, y, Graphics.TOP | Graphics.LEFT, 0);
            if (alive[p] >= 1) {
                drawFrame(14 + alive[p] - 1, x, y, Graphics.TOP | Graphics.LEFT, 0);
            }

            int score = players[p].score;
            if (currentPlayer == p) {
                score += bonus;
            }

            canvas.setColor(0x95C9FF);
            drawText(4, "" + score, x + colOffs, y + 1, Graphics.TOP | Graphics.RIGHT);
            if (line == gap) {
                y += 25;
            }
        }
    }

    private static void drawTopIcons() {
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
        canvas.setColor(0xFFFFFF);

        if (gameMode != 2) {
            drawFrame(307, 9, 6, Graphics.TOP | Graphics.LEFT, 0);
            if (levelNumber > 0 || blink < 2) {
                drawText(3, "" + levelNumber, 27, 5, Graphics.TOP | Graphics.LEFT);
            }
        }

        int realScore = players[activeCell].score;
        if (currentPlayer == activeCell) {
            realScore += animTick;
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

        drawFrame(alive[activeCell] != 0 ? 9 + activeCell : 5 + activeCell, endX, 4, Graphics.TOP | Graphics.RIGHT, 0);
        if (alive[activeCell] >= 1) {
            drawFrame(14 + alive[activeCell] - 1, endX, 4, Graphics.TOP | Graphics.RIGHT, 0);
        }

        if (goalType == 0) {
            return;
        }

        if (gameMode == 2) {
            int round = (depth / playerCount) + 1;
            if (round > 4) {
                round = 4;
            }

            drawText(3, round + "/4", 120, 5, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        switch (goalType) {
            case 1: {
                int turnsLeft = goalLimit - (depth / playerCount);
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

    private static void drawCursorIcon() {
        int x = 24 * cursorColumn + 9;
        if (cursorColumn >= 7) {
            x += 5;
        }

        drawFrame(382 + ((accumulatedTime >> 8) & 1), x - 2, 269, Graphics.TOP | Graphics.LEFT, 0);
    }

    private static void drawPlayerIcon(int x, int y, int mask, int ind) {
        if (bonusType != 0) {
            int f = 382;
            if ((board[ind << 1] & 0x1f) != 31) {
                f = 382 + ((board[(ind << 1) + 1] >> 4) << 1);
            }
            drawFrame(f + ((accumulatedTime >> 8) & mask), x - 3, y - 3, Graphics.TOP | Graphics.LEFT, 0);
            return;
        }

        int f = 394;
        if ((board[ind << 1] & 0x1f) != 31) {
            f = 394 + ((board[(ind << 1) + 1] >> 4) << 1);
        }
        drawFrame(f + ((accumulatedTime >> 8) & mask), x - 4, y - 4, Graphics.TOP | Graphics.LEFT, 0);
    }

    private static void setupGame() {
        bonusType = 1;
        if (gameMode == 2) {
            bonusType = 0;
        }

        toggleMode();

        activeCells = new short[7];

        initPlayers();
        initSound();
        initBuffer();
        allocStack();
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
        releaseBuffer();
        freeStack();
        releaseSound();
        releasePlayers();

        activeCells = null;
    }

    private static void handleSelectKey(int key) {
        if (key != 13) {
            playSound(17, 100, 1);
        }

        if (key == 10) {
            players[currentPlayer].displayScore = players[currentPlayer].score << 12;
            bonus = 0;
            animTick = 0;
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
                cursorColumn = (byte) findClosestSlot();
                cursorRow = 0;
                return;

            case 3:
                stepIntro();
                pauseGame();
                return;

            case 4:
                refillHand();
                return;

            case 8:
                if (!submitWord()) {
                    bonus = 0;
                }
                return;

            case 9:
                countPlayable();
                return;

            case 10:
                clearActiveCells();
                return;

            case 13:
                phase = 99;
                if (!checkNewRecords()) {
                    finished = true;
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

    private static void updateHoverTile() {
        if (hoverBlocked == 0 && gameMode != 2 && (board[(anchorY * boardWidth + anchorX) << 1] & 0x1f) == 31) {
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
        resetBufferIndex();
        updateHoverTile();

        if (gameMode == 2 && currentPlayer == 0 && depth < (playerCount * 4)) {
            buildWordMessage(depth / playerCount);
        }

        if (alive[currentPlayer] != 0) {
            setPhase(11);
            placeWordStep();
            setupRound(11);
            return;
        }

        cursorDelta = 0;
        setPhase(0);
        cursorPos = (short) (anchorX << 8 | anchorY);
        if (gameMode == 2) {
            cursorPos = 0;
        }
        cursorColumn = (byte) (cursorPos >> 8);
        cursorRow = (byte) (cursorPos & 0xff);
        repeatDx = 0;
        repeatDy = 0;
        moveClamp = 0;
        setupRound(0);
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
        hintTimer = accumulatedTime;

        if (colDelta != 0 || rowDelta != 0) {
            moveCursorBy(colDelta, rowDelta, minX, minY, maxX, maxY, clamp);
        }
    }

    private static void tickInput() {
        // held direction keys repeat every 150 time units
        if ((accumulatedTime - hintTimer) > 150) {
            hintTimer = accumulatedTime;
            if (repeatDx != 0 || repeatDy != 0) {
                if (phase != 1 && phase != 4) {
                    moveCursorBy(repeatDx, repeatDy, moveMinX, moveMinY, moveMaxX, moveMaxY, moveClamp);
                } else {
                    stepUntilHuman();
                }
            }
        }

        updateEffects();
        updateParticles();

        if (phase == 12) {
            updateSound();
            return;
        }

        if (phase != 7) {
            if (alive[currentPlayer] != 0 && phase == 11) {
                continueBotTurn();
            }

            players[currentPlayer].timeMs += frameDelta;
            return;
        }

        if ((flags & 8) == 0 && phase != 3) {
            players[currentPlayer].timeMs += frameDelta;
        }
    }

    /*  clamp == 0 wraps the cursor around the bounds, otherwise it stops at them */
    private static void moveCursorBy(int dColumn, int dRow, int colmin, int rowmin, int colmax, int rowmax, int clamp) {
        int newColumn = cursorColumn + (byte) dColumn;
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
        cursorColumn = (byte) newColumn;
        cursorRow = (byte) newRow;
    }

    private static void flushPendingMoves() {
        while (activeCount > 0) {
            popChainCell(true);
        }
    }

    /*  takes the last placed tile back to the rack; unless skip is set, the cursor returns to its cell */
    private static void popChainCell(boolean skip) {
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

        spawnParticles(ex * tileSize + (tileSize >> 1) - 1, ey * tileSize + (tileSize >> 1), 256, 999, 320, 256, 0, 6);

        addSlot(h & 0x1f);

        board[ind << 1] = 31;

        activeCount--;

        chainLength--;
        if (chainLength < 0) {
            chainLength = 0;
        }

        updateChainStats();

        if (skip) {
            return;
        }

        int k = activeCount;
        setPhase(1);
        e = activeCells[k];
        ex = (byte) (e >> 8);
        ey = (byte) (e & 0xff);
        cursorPos = e;
        if (phase != 1) {
            cursorColumn = (byte) ex;
            cursorRow = (byte) ey;
        }

        updateHoverTile();

        playSound(11, 100, 1);
    }

    private static void updateChainStats() {
        chainScore = 0;
        wordScore = 0;
        wordMultiplier = 1;
        crossScore = 0;

        if (activeCount == 1) {
            int ex = (byte) (activeCells[0] >> 8);
            int ey = (byte) (activeCells[0] & 0xff);
            int ind = ey * boardWidth + ex;
            byte h = board[ind << 1];
            int kind = board[(ind << 1) + 1] >> 4;

            int letterPoints = letterScore(h, kind);
            int multiplier = letterMultiplier(kind);
            byte statUp = counts[ind << 1];
            byte statDown = counts[(ind << 1) + 1];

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
                int first = findRowStart(xmin, ymin, 0, boardWidth - 1, -1);
                int last = findRowStart(xmax, ymin, 0, boardWidth - 1, 1);
                for (int x = first; x <= last; x++) {
                    int ind = ymin * boardWidth + x;
                    byte h = board[ind << 1];
                    if ((h & 0x1f) != 31) {
                        applyCell(ind, h, 1);
                    }
                }
            } else {
                int first = findColumnStart(xmin, ymin, 0, boardHeight - 1, -1);
                int last = findColumnStart(xmin, ymax, 0, boardHeight - 1, 1);
                for (int y = first; y <= last; y++) {
                    int ind = y * boardWidth + xmin;
                    byte h = board[ind << 1];
                    if ((h & 0x1f) != 31) {
                        applyCell(ind, h, 0);
                    }
                }
            }
        }

        chainScore = (short) (wordScore * wordMultiplier + crossScore);
    }

    private static int placeTile(int column, int row, int rackSlot) {
        activeCells[activeCount++] = cursorPos;
        chainLength++;
        byte a = racks[7 * currentPlayer + rackSlot];

        int ind = row * boardWidth + column;
        int ptr = board[(ind << 1) + 1] >> 4;

        if (ptr == 1 || ptr == 2) {
            setPendingTarget(column, row, 0x3ff, 2, 0x154);
        } else if (ptr == 4 || ptr == 3 || ptr == 5) {
            setPendingTarget(column, row, 0x3ff, 2, 0x158);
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

        updateChainStats();

        removeSlot(rackSlot);

        updateHoverTile();

        playSound(10, 100, 1);
        return lin;
    }
}
