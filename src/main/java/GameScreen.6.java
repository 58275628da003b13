import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static final int SCR_W = 240;
    private static final int SCR_H = 320;

    private static final int FLAG_GAME_OVER = 0x0004;
    private static final int FLAG_STATS     = 0x0008;
    private static final int FLAG_NORANDOM  = 0x0010;

    private static final int ANIM_DELAY = 4000;

    public static int[] intBuffer;
    public static int status;
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static byte[] dataBuffer = new byte[68958];
    public static int dataOffset;
    public static byte[] resourceData;
    public static int accumulatedTime;
    public static int frameDelta;
    public static byte[] chunkData;
    public static byte[] inflateBuffer;
    public static int[] pixels;
    public static String[] strings = new String[216];
    public static int[] counters = new int[20];
    public static boolean[] eventFlags = new boolean[111];
    public static int loadStep = 0;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static DataInputStream dataIn;
    public static Thread gameThread;
    public static int stateTimer;
    public static int menuState;
    public static int menuSelection;
    public static int listOffset;
    public static int listLength;
    public static String messageText;
    public static short[] textLines = new short[120];
    public static int pressedKey;
    public static int heldKeys;
    public static int releasedKeys;
    public static int pointerX;
    public static int pointerY;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int cursorRow;
    public static int cursorCol;
    public static int menuOffset;
    public static int menuLength;
    public static int animFrame;
    public static int animCounter;
    public static byte playerCount;
    public static byte gameMode;
    public static byte turnState;
    public static byte levelIndex;
    public static byte[] alive;
    public static byte difficulty;
    public static int boardWidth;
    public static int boardHeight;
    public static int anchorX;
    public static int anchorY;
    public static int fillCount;
    public static TileEntry[] players;
    // Per letter: low nibble is the score, high nibble the count left in the bag.
    public static byte[] letterTable;
    public static byte soundTheme;
    // Two bytes per cell: the letter (31 = empty, bit 7 = placed this turn), then the multiplier in the high nibble.
    public static byte[] board;
    public static byte tileSize;
    public static byte bonusType;
    public static byte currentPlayer;
    public static byte activeCell;
    public static short depth;
    public static byte moveCount;
    public static int elapsed;
    public static byte flags;
    // Seven tiles per player; bit 7 marks a held tile, the low five bits the letter.
    public static byte[] handTiles;
    public static byte handCount;
    public static int[] tileX;
    public static int accumulator;
    public static int moveTarget;
    public static int[] tileLift;
    public static byte selectedSlot;
    public static byte blinkMask;
    public static String currentName;
    public static byte wordCount;
    public static short bonus;
    public static byte[] wordLetters;
    public static byte phase;
    public static short[] activeCells;
    public static byte activeCount;
    public static ButtonEntry[] buttons;
    public static byte buttonIndex;
    public static int soundId;
    public static byte nextState;
    public static short animTick;
    public static int finalScore;
    public static byte[] alphabet;

    private static void updateFrame2() {
        updatePlayerStats();
        depth++;

        refillRow(currentPlayer);
        clearStack();
        animTick = 0;
        if (gameMode == 2) {
            moveCount = 0;
        }
        bonus = 0;
        wordCount = 0;
        if (handCount == 0) {
            enqueueMessage(0, 3, strings[173], 0x15, 0);
        } else {
            currentPlayer++;
            if (currentPlayer >= playerCount) {
                currentPlayer = 0;
            }
            activeCell = currentPlayer;
            countActiveSlots();
            checkWinCondition(true);
            if ((flags & FLAG_GAME_OVER) != 0) {
                return;
            }
            if (depth % playerCount == 0) {
                saveSlot(gameMode);
            }
            computeCrosses();
            if (bonusType != players[currentPlayer].alphaMode) {
                toggleMode();
            }
            accumulator = -12 << 12;
        }
    }

    private static void pauseGame() {
        if ((flags & FLAG_GAME_OVER) != 0) {
            return;
        }
        
        storeCells();
        markSaved(gameMode);
        
        flags |= FLAG_GAME_OVER;
        
        elapsed = accumulatedTime;
    }

    private static void allocSlots() {
        handTiles = new byte[7 * playerCount];
        tileX = new int[7 * playerCount];
        tileLift = new int[7 * playerCount];
        blinkMask = 0;
    }

    private static void freeSlots() {
        handTiles = null;
        tileX = null;
        tileLift = null;
    }

    private static void countActiveSlots() {
        int base = 7 * currentPlayer;
        handCount = 0;
        for (int i = 0; i < 7; i++) {
            if (((handTiles[base + i] >> 7) & 1) != 0) {
                handCount++;
            }
        }
    }

    private static void refillRow(int row) {
        int base = row * 7;
        int added = 0;
        int rank = 1;

        moveTarget = accumulatedTime;
        for (int k = 6; k >= 0; k--) tileLift[base + k] = 0;

        int shifted = 0;
        for (int k = 6; k >= 0; k--) {
            if (shifted > 0) {
                handTiles[base + k + shifted] = handTiles[base + k];
                tileX[base + k + shifted] = tileX[base + k];
            }
            if (((handTiles[base + k] >> 7) & 1) == 0) shifted++;
        }
        for (int k = 0; k < shifted; k++) handTiles[base + k] = 0;

        if ((flags & FLAG_NORANDOM) != 0) {
            if (depth == 0 && base == 0) {
                int[] seed = {6, 0, 12, 4, 10, 20, 0};
                for (int k = 0; k < 1; k++) {
                    int v = seed[k];
                    handTiles[k] = (byte) (v | 0x80);
                    adjustCardCount((byte) v, -1);
                    added++;
                }
            } else if (depth == 4 && handCount < 7) {
                byte raw = letterTable[26];
                int v = (raw >> 4) & 0xF;
                
                if (v > 0) {
                    adjustCardCount((byte) 26, -1);
                    for (int k = 0; k < 7; k++) {
                        if (((handTiles[k] >> 7) & 1) == 0) {
                            handTiles[k] = (byte) 0x9A;
                            break;
                        }
                    }
                }
            }
        }

        if (gameMode == 2 && depth < 4 * playerCount && depth % playerCount == 0) {
            for (int k = 6; k >= 0; k--) {
                byte card = drawCard();
                for (int j = 0; j < playerCount; j++) {
                    handTiles[j * 7 + k] = card;
                }
            }
        }

        for (int k = 6; k >= 0; k--) {
            if (((handTiles[base + k] >> 7) & 1) == 0) {
                byte card = drawCard();
                if (card != 0) added++;
                handTiles[base + k] = card;
                tileX[base + k] = (-rank * 96) << 12;
                rank++;
            } else {
                added++;
            }
        }
        
        if (soundTheme == 0) playSound(25, 100, 1);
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
            if (((handTiles[7 * currentPlayer + i] >> 7) & 1) != 0) {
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

    private static int takeKind(byte kind) {
        int base = 7 * currentPlayer;
        int wildIndex = -1;
        byte cell;
        
        for (int i = 0; i < 7; i++) {
            if (((cell = handTiles[base + i]) & 31) == kind && (cell & 0x80) == 0x80) {
                return removeSlot(i);
            }
            if ((handTiles[base + i] & 31) == 26 && (cell & 0x80) == 0x80) {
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
        int kind = (int) (handTiles[7 * currentPlayer + index] & 31);
        selectedSlot = (byte) index;
        
        handTiles[7 * currentPlayer + index] = (byte) (handTiles[7 * currentPlayer + index] ^ (1 << 7));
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
            byte cell = handTiles[base + i];
            int value = tileLift[base + i];
            int next;

            if (((cell >> 6) & 1) == 1) {
                next = value + ((value >> 4) + (frameDelta << 8));
            } else {
                next = value - ((value >> 4) + (frameDelta << 8));
            }

            if (next < 0) next = 0;
            if (next > (13 << 12)) next = (13 << 12);
            tileLift[base + i] = next;
        }

        if ((accumulatedTime - moveTarget) < ANIM_DELAY) {
            int chance = (randomPositive() & 1023);
            if (chance < frameDelta) {
                int x = randomPositive() & 15;
                int y = randomPositive() & 15;
                
                if ((x < boardWidth) && (y < boardHeight)) {
                    int idx = y * boardWidth + x;
                    if ((board[idx << 1] & 31) != 31) {
                        spawnParticle(x * tileSize, y * tileSize, 0, 9999, 1, 2047, 2, 9);
                    }
                }
            }
        }
    }

    private static int addSlot(int kind) {
        int slot;
        int spare = 0;
        byte taken, cellKind;

        for (slot = 0; slot < 7; slot++) {
            taken = (byte) ((handTiles[7 * currentPlayer + slot] >> 7) & 1);
            cellKind = (byte) (handTiles[7 * currentPlayer + slot] & 31);
            if ((taken == 0) && (kind == cellKind)) {
                handTiles[7 * currentPlayer + slot] = (byte) (handTiles[7 * currentPlayer + slot] | (1 << 7));
                handCount++;
                tileLift[7 * currentPlayer + slot] = (25 << 12);
                break;
            }
        }
        return slot;
    }

    private static boolean drawSlot(int slot, int base) {
        byte cell = handTiles[base + slot];
        int extra = (cell & 31 & 0x40) == 0 ? letterTable[(cell & 31 & 0x1F)] & 0x0F : 0;
        if (((cell >> 7) & 1) == 0) return false;
        int yPos = 271 + (tileLift[base + slot] >> 12);
        int xPos = tileX[base + slot] >> 12;
        
        if ((flags & FLAG_STATS) == 0) {
            drawFrame(36, xPos, yPos, 20, 0);
            drawFrame(79 + (cell & 31), xPos, yPos + 2, 20, 0);
            drawFrame(41 + extra, (xPos + 22) - 1, (yPos + 22) - 2, 40, 0);
        } else {
            drawFrame(40, xPos, yPos, 20, 0);
        }

        if ((accumulator < (9 << 12)) && ((accumulator >> 12) - slot >= 0) && ((accumulator >> 12) - slot < 3)) {
            drawFrame(348 + ((accumulator >> 12) - slot), xPos + 1, yPos + 2, 20, 0);
        }
        return true;
    }

    private static void drawHud(boolean withExtra) {
        clearTopBar();
        int base = 7 * currentPlayer;
        int y = 9;
        setClipRect(0, 0, SCR_W, SCR_H - 24);
        for (int i = 0; i < 7; i++) {
            drawSlot(i, base);
            y += 24;
        }
        accumulator += frameDelta << 6;
        setClipRect(0, 0, SCR_W, SCR_H);
        y += 5;
        int icon = 408;
        if (phase == 7) {
            ButtonEntry btn = buttons[(int) (buttonIndex & 3)];
            boolean selected = (btn.kind == 8) || (btn.kind == 9) || (btn.kind == 14);
            if (selected) icon = 411;
        } else {
            int variant = accumulatedTime >> 7 & blinkMask;
            if (variant == 3) variant = 1;
            icon = 408 + variant;
        }
        drawFrame(icon, y, 271, 20, 0);

        if (withExtra) {
            y += 24;
            int k = 0;
            if ((phase == 6) || (phase == 4)) {
                k++;
            }
            drawFrame(412 + k, y, 271, 20, 0);
        }
    }

    private static void shuffleSlots() {
        int base = 7 * currentPlayer;
        for (int i = 0; i < 7; i++) {
            int j = randomPositive() % 7;
            byte tmp = handTiles[base + i];
            handTiles[base + i] = handTiles[base + j];
            handTiles[base + j] = tmp;
            int swap = tileX[base + i];
            tileX[base + i] = tileX[base + j];
            tileX[base + j] = swap;
        }
        playSound(22, 100, 1);
    }

    private static void sortSlots() {
        int base = 7 * currentPlayer;
        byte first, second;
    
        for (int i = 0; i < 7; i++) {
            for (int j = i; j < 7; j++) {
                first = handTiles[base + i];
                second = handTiles[base + j];
                if ((second & 31) < (first & 31)) {
                    byte temp = first;
                    handTiles[base + i] = second;
                    handTiles[base + j] = temp;
                    int swap = tileX[base + i];
                    tileX[base + i] = tileX[base + j];
                    tileX[base + j] = swap;
                }
            }
        }
        playSound(23, 100, 1);
    }

    private static void allocBoard() {
        wordLetters = new byte[boardWidth];
        currentName = "";
    }

    private static void freeBoard() {
        wordLetters = null;
        currentName = null;
    }

    private static void resetCounters() {
        wordCount = 0;
        bonus = 0;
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
            mult *= letterMultiplier(mul);
            sum += letterScore(letters[k], mul);
            x += dx;
            y += dy;
        }
        
        int total = sum * mult;
        return total;
    }

    private static int letterMultiplier(int kind) {
        switch (kind) {
            case 3:
            case 5: return 2;
            case 4: return 3;
            default: return 1;
        }
    }

    private static int letterScore(int letter, int mult) {
        int score = ((letter & 0x40) == 0) ? letterTable[letter & 31] & 0x0F : 0;
        switch (mult) {
            case 1: return score * 2;
            case 2: return score * 3;
            default: return score;
        }
    }

    private static boolean submitWord() {
        currentName = null;
        currentName = "";
        wordCount = 0;
        bonus = 0;
        resetSoundState();
        
        if (activeCount == 0) {
            showTurnMessage(2);
            return true;
        }
        
        short s1 = activeCells[0];
        int firstX = s1 >> 8;
        int firstY = s1 & 0xff;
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
            minX = findRowStart(minX, firstY, 0, boardWidth - 1, -1);
            maxX = findRowStart(maxX, firstY, 0, boardWidth - 1, 1);
            horizontal = 1;
            len = maxX - minX + 1;
        }
        if (spreadY != 0) {
            minY = findColumnStart(firstX, minY, 0, boardHeight - 1, -1);
            maxY = findColumnStart(firstX, maxY, 0, boardHeight - 1, 1);
            vertical = 1;
            len = maxY - minY + 1;
        }
        if (len > 0) {
            if ((code = placeWord(minX, minY, horizontal, vertical, len)) != 0) {
                bonus = 0;
                resetCursor();
                enqueueMessage(0, 0, replacePlaceholder(strings[code], currentName, 1), 0x11, 0);
                return false;
            }
            wordCount += 1;
        }
        int placed;
        
        if (horizontal == 1) {
            placed = placeRowWords(minX, maxX, firstY);
        } else if (vertical == 1) {
            placed = placeColumnWords(minY, maxY, firstX);
        } else {
            placed = placeRowWords(minX, maxX, firstY);
            
            if (placed >= 0) {
                String previous = currentName;
                currentName = new StringBuffer().append(previous).append('\n').toString();
                placed += placeColumnWords(minY, maxY, firstX);
            }
            
            if (placed == 0) {
                resetCursor();
                enqueueMessage(0, 0, strings[138], 0x11, 0);
                return false;
            }
        }
        
        if (placed < 0) {
            bonus = 0;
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
        
        if ((difficulty == 1) && (alive[currentPlayer] == 0)) {
            resetCursor();
            setTimer(0);
            nextState = 3;
            setTimer(12);
            if (activeCount == 7) {
                showFinalScore();
            }
        } else {
            nextState = 1;
            setTimer(12);
            if (activeCount == 7) {
                showFinalScore();
            }
        }
        return true;
    }

    private static int placeRowWords(int from, int to, int row) {
        int count = 0;
        
        for (int x = from; x <= to; x++) {
            if ((board[(row * boardWidth + x << 1)] & 0x80) == 0x80) {
                int lo = findColumnStart(x, row, 0, boardHeight - 1, -1);
                int hi = findColumnStart(x, row, 0, boardHeight - 1, 1);
                
                if ((hi - lo) != 0) {
                    if (wordCount > 0) {
                        String previous = currentName;
                        currentName = new StringBuffer().append(previous).append('\n').toString();
                    }
                    if (placeWord(x, lo, 0, 1, hi - lo + 1) != 0) {
                        return -32;
                    }
                    count++;
                }
            }
        }
        return count;
    }

    private static int placeColumnWords(int from, int to, int col) {
        int count = 0;
        
        for (int y = from; y <= to; y++) {
            if ((board[(y * boardWidth + col << 1)] & 0x80) == 0x80) {
                int lo = findRowStart(col, y, 0, boardWidth - 1, -1);
                int hi = findRowStart(col, y, 0, boardWidth - 1, 1);
                
                if ((hi - lo) != 0) {
                    if (wordCount > 0) {
                        String previous = currentName;
                        currentName = new StringBuffer().append(previous).append('\n').toString();
                    }
                    if (placeWord(lo, y, 1, 0, hi - lo + 1) != 0) {
                        return -16;
                    }
                    count++;
                }
            }
        }
        return count;
    }

    private static int findRowStart(int x, int y, int lo, int hi, int step) {
        while (((x += step) >= lo) && (x <= hi) && ((board[(y * boardWidth + x << 1)] & 31) != 31)) {}
        return x - step;
    }

    private static int findColumnStart(int x, int y, int lo, int hi, int step) {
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

    private static int placeWord(int x, int y, int dx, int dy, int count) {
        int mult = 1;
        int sum = 0;
        int startX = x;
        int startY = y;
        byte cell;
        byte mul;
        
        if ((difficulty != 1) && (count > 15)) {
            currentName = null;
            currentName = "";
            return 142;
        }
        
        for (int k = 0; k < count; k++) {
            int idx = y * boardWidth + x;
            
            if (((cell = board[(idx << 1)]) & 31) == 31) {
                currentName = null;
                currentName = "";
                return 137;
            }
            
            mul = board[((idx << 1) + 1)];
            int points = letterScore(cell, mul >> 4);
            int letter = cell & 31;
            mult *= letterMultiplier(mul >> 4);
            sum += points;
            wordLetters[k] = (byte) letter;
            String previous = currentName;
            currentName = new StringBuffer().append(previous).append((char) (alphabet[letter] & 0xff)).toString();
            x += dx;
            y += dy;
        }
        
        if (((difficulty != 1) && !isWord(wordLetters, count))) {
            addTileRow(startX, startY, dx, dy, count);
            int indexOf = currentName.indexOf("\n");
            String s1 = currentName.substring(indexOf + 1);
            currentName = null;
            currentName = s1;
            return 141;
        }
        
        int total = sum * mult;
        bonus += total;
        String previous = currentName;
        currentName = new StringBuffer().append(previous).append("(\u00132:").append(total).append("\u00131:)").toString();
        
        queueSound(startX, startY, count, total, 1 - dx);
        expandBounds(startX, startY, dy, count);
        return 0;
    }

}
