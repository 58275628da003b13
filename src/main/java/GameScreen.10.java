import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] scores;
    public static int state;
    public static byte[] workBuffer = new byte[68958];
    public static byte[] spareBuffer = new byte[68958];
    public static int bufferPos = 0;
    public static int accumulatedTime;
    public static int frameDelta;
    public static String[] gameStrings = new String[216];
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream dataIn;
    public static boolean loadPending;
    public static Thread thread;
    public static GameScreen instance;
    public static int keyState;
    public static int keyPressed;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewX;
    public static int viewY;
    public static String messageText;
    public static short[] cellData = new short[1050];
    public static byte playerCount;
    public static byte gameMode;
    public static byte turnIndex;
    public static byte[] playerTypes;
    public static short moveCount;
    public static int boardWidth;
    public static int boardHeight;
    public static int anchorX;
    public static int anchorY;
    public static Player[] players;
    public static String[] labels;
    public static byte[] letterValues;
    public static byte[] board;
    public static int[] cellScore;
    public static byte[] counts;
    public static int[] cellFlags;
    public static byte currentPlayer;
    public static byte shownPlayer;
    public static byte activePlayer;
    public static short helpPage;
    public static byte flags;
    public static byte[] racks;
    public static short bonus;
    public static byte[] lineBuffer;
    public static short cursorPos;
    public static short[] activeCells;
    public static byte activeCount;
    public static byte speedSetting;
    public static short depth;
    public static byte introStep;
    public static byte revealIndex;
    public static byte revealPlayer;
    public static byte revealTotal;
    public static int lastTick;
    public static byte[] trieData;
    public static int nodeSize;
    public static byte[] alphabet;
    public static byte[] dictTable;
    public static byte[] dictIndex;
    public static byte dirtyMinX;
    public static byte dirtyMaxX;
    public static byte dirtyMinY;
    public static byte dirtyMaxY;
    public static byte crossSum;
    public static int loopCount;
    public static int stepDelay;
    public static int placeStep;
    public static short totalScore;
    public static byte[] letterCounts;
    public static byte searchDepth;
    public static byte searchIndex;
    public static int bestWordScore;
    public static byte[] bestWord;
    public static byte bestLength;
    public static byte bestX;
    public static byte bestY;
    public static byte bestDirection;
    public static int searchX;
    public static int searchY;
    public static int searchScore;

    private static void stepIntro() {
        depth = 0;
        bonus = 0;
        if (gameMode == 1 && introStep > 1) {
            showNotice(13);
            return;
        }
        if ((flags & 0x10) != 0) {
            enqueueMessage(0, -1, gameStrings[211], 8, 0);
            flags ^= 0x10;
            return;
        }
        if (introStep == 0) {
            lastTick = accumulatedTime;
            revealIndex = 1;
            revealPlayer = 0;
            revealTotal = 0;
            if ((flags & 0x2) == 0) {
                enqueueMessage(4, 13, gameStrings[155], 8, 0);
                introStep++;
                activePlayer = currentPlayer = (byte) (playerCount - 1);
                flags |= 0x2;
                return;
            }
            introStep++;
        }
        if (introStep == 1) {
            enqueueMessage(4, 13, buildStatusText(), 8, 0);
            introStep++;
            activePlayer = currentPlayer = (byte) (playerCount - 1);
            return;
        }
        if (introStep >= 2 && introStep <= playerCount + 1) {
            byte slot = (byte) (introStep - 2);
            currentPlayer = slot;
            shownPlayer = slot;
            activePlayer = slot;
            enqueueMessage(4, 13, playerInfo(currentPlayer), 8, 0);
            introStep++;
            if (introStep > playerCount + 1) {
                if (gameMode == 2) {
                    enqueueMessage(4, 13, buildSummary(), 8, 0);
                } else {
                    introStep = 0;
                }
            }
            return;
        }
        introStep = 0;
    }

    private static int drawSlotRow(int x, int y, int index) {
        if (index >= playerCount) {
            return 0;
        }
        drawFrame(playerTypes[index] != 0 ? 9 + index : 5 + index, x, y, 20, 0);
        if (playerTypes[index] >= 1) {
            drawFrame(14 + playerTypes[index] - 1, x, y, 20, 0);
        }
        x += 18;
        x += 4;
        int textX = x;
        if (players[index].status > 0) {
            drawText(3, gameStrings[124], textX, y, 20);
        }
        int base = 7 * index;
        if (revealPlayer < playerCount && index == revealPlayer) {
            if (players[revealPlayer].status > 0) {
                revealIndex = 6;
            }
            if (accumulatedTime - lastTick > 250) {
                byte cell;
                if (((cell = racks[base + revealIndex]) >> 7 & 0x1) != 0) {
                    byte prevTotal = revealTotal;
                    int value = 0;
                    if ((cell & 0x1f & 0x40) == 0) {
                        value = letterValues[cell & 0x1f & 0x1f] & 0xf;
                    }
                    revealTotal = (byte) (prevTotal + value);
                }
                lastTick = accumulatedTime;
                revealIndex++;
                if (revealIndex >= 7) {
                    revealIndex = 0;
                    revealPlayer++;
                }
            }
        }
        if (index > revealPlayer && players[index].status < 0) {
            return 0;
        }
        for (int bit = 0; bit < 7; bit++) {
            byte cell;
            if (((cell = racks[base + bit]) >> 7 & 0x1) != 0) {
                if (bit >= revealIndex && index == revealPlayer) {
                    return 0;
                }
                drawFrame(26, x, y + 5, 20, 0);
                int frameIdx;
                drawFrame(frameIdx = 52 + (cell & 0x1f), x, y + 5 + 1, 20, 0);
                x += 15;
            }
        }
        return 0;
    }

    private static int drawSlotScore(int x, int y, int index) {
        if (index >= playerCount) {
            return 0;
        }
        if (index > revealPlayer && players[index].status < 0) {
            return 0;
        }
        int base = 7 * index;
        int total = 0;
        for (int bit = 0; bit < 7; bit++) {
            byte cell;
            if (((cell = racks[base + bit]) >> 7 & 0x1) != 0) {
                if (bit >= revealIndex && index == revealPlayer) {
                    break;
                }
                int prev = total;
                int value = 0;
                if ((cell & 0x1f & 0x40) == 0) {
                    value = letterValues[cell & 0x1f & 0x1f] & 0xf;
                }
                total = prev + value;
            }
        }
        int scoreX = x + textWidth(3, "+99");
        byte status = players[index].status;
        String prefix = "";
        int shown;
        if (status < 0) {
            shown = -total;
        } else {
            shown = revealTotal;
            prefix = prefix + '+';
        }
        if (players[index].status > 0) {
            drawText(4, prefix + shown, scoreX, y, 24);
        } else {
            drawText(3, prefix + shown, scoreX, y, 24);
        }
        return total;
    }

    private static void resetGame() {
        gameMode = 0;
        playerCount = 2;
        playerTypes[0] = 0;
        playerTypes[1] = 1;
        turnIndex = 0;
        moveCount = 0;
        flags = 0;
        boardWidth = 15;
        boardHeight = 15;
        anchorX = boardWidth >> 1;
        anchorY = boardHeight >> 1;
        flags |= 0x10;
    }

    private static void resetCurrentPlayer() {
        currentPlayer = 0;
    }

    private static void showStateMessage(int y) {
        if ((flags & 0x10) == 0) {
            return;
        }
        if (helpPage == 0) {
            enqueueMessage(0, y, gameStrings[196], 8, 2);
            enqueueMessage(0, y, gameStrings[197], 8, 2);
            enqueueMessage(0, y, gameStrings[198], 8, 2);
            return;
        }
        if (helpPage == 1) {
            enqueueMessage(0, y, gameStrings[199], 8, 2);
            enqueueMessage(0, y, gameStrings[200], 8, 2);
            enqueueMessage(0, y, gameStrings[201], 8, 2);
            return;
        }
        if (helpPage == 2) {
            enqueueMessage(0, y, gameStrings[202], 8, 2);
            enqueueMessage(0, y, gameStrings[203], 8, 2);
            return;
        }
        if (helpPage == 3) {
            enqueueMessage(0, y, gameStrings[204], 8, 2);
            return;
        }
        if (helpPage == 4) {
            enqueueMessage(0, y, gameStrings[205], 8, 2);
            enqueueMessage(0, y, gameStrings[206], 8, 2);
            return;
        }
        if (helpPage == 5) {
            enqueueMessage(0, y, gameStrings[207], 8, 2);
            return;
        }
        if (helpPage == 6) {
            enqueueMessage(0, y, gameStrings[208], 8, 2);
            return;
        }
        if (helpPage == 7) {
            enqueueMessage(0, y, gameStrings[209], 8, 2);
            enqueueMessage(0, y, gameStrings[210], 8, 2);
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

    private static void loadTrieTables() {
        trieData = loadBytes(0, 367, 1014080, (byte[]) null);
        alphabet = loadBytes(0, 340, 27, (byte[]) null);
        dictTable = loadBytes(0, 1014447, 81, (byte[]) null);
        dictIndex = loadBytes(0, 1014528, 52, (byte[]) null);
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
        do {
            int current = node;
            if (letter == (trieData[current * nodeSize] & 0x1f)) {
                return current;
            }
        } while ((trieData[node++ * nodeSize] & 0x80) != 0);
        return 0;
    }

    private static void clearTrieTables() {
        dictTable = null;
        dictIndex = null;
    }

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

    private static void computeCrosses() {
        for (int col = dirtyMinX; col <= dirtyMaxX; col++) {
            scanColumn(dirtyMinY, dirtyMaxY, col);
        }
        for (int row = dirtyMinY; row <= dirtyMaxY; row++) {
            scanRow(dirtyMinX, dirtyMaxX, row);
        }
        resetBounds();
    }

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

    private static void scanRow(int fromCol, int toCol, int row) {
        for (int col = fromCol; col <= toCol; col++) {
            int start = col;
            int end = col;
            int rowBase = row * boardWidth;
            if ((board[rowBase + start << 1] & 0x1f) == 31) {
                int leftEdge = findRowEdge(start, row, 0, boardWidth - 1, -1);
                int rightEdge = findRowEdge(end, row, 0, boardWidth - 1, 1);
                if (leftEdge == rightEdge) {
                    cellScore[rowBase + col << 1] = 536870911;
                    counts[rowBase + col << 1] = 0;
                } else {
                    int length = rightEdge - leftEdge + 1;
                    int offset = col - leftEdge;
                    copyStrided(board, lineBuffer, rowBase + leftEdge, 1, 0, length);
                    int mask = letterMask(lineBuffer, length, offset);
                    cellScore[rowBase + col << 1] = mask;
                    counts[rowBase + col << 1] = crossSum;
                    col += length - offset - 1;
                }
            }
        }
    }

    private static void scanColumn(int fromRow, int toRow, int col) {
        for (int row = fromRow; row <= toRow; row++) {
            int start = row;
            int end = row;
            int cellIdx = row * boardWidth + col;
            if ((board[cellIdx << 1] & 0x1f) == 31) {
                int topEdge = findColumnEdge(col, start, 0, boardHeight - 1, -1);
                int bottomEdge = findColumnEdge(col, end, 0, boardHeight - 1, 1);
                if (topEdge == bottomEdge) {
                    cellScore[(cellIdx << 1) + 1] = 536870911;
                    counts[(cellIdx << 1) + 1] = 0;
                } else {
                    int length = bottomEdge - topEdge + 1;
                    int offset = row - topEdge;
                    copyStrided(board, lineBuffer, topEdge * boardWidth + col, boardWidth, 0, length);
                    int mask = letterMask(lineBuffer, length, offset);
                    cellScore[(cellIdx << 1) + 1] = mask;
                    counts[(cellIdx << 1) + 1] = crossSum;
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
            int prev = sum;
            int value = 0;
            if ((tile & 0x40) == 0) {
                value = letterValues[tile & 0x1f] & 0xf;
            }
            sum = prev + value;
            node = trieStep(childOffset(node), (byte) (tile & 0x1f));
        }
        crossSum = (byte) sum;
        for (int k = split + 1; k < length; k++) {
            byte tile = word[k];
            byte prevSum = crossSum;
            int value = 0;
            if ((tile & 0x40) == 0) {
                value = letterValues[tile & 0x1f] & 0xf;
            }
            crossSum = (byte) (prevSum + value);
        }
        if (node == 0) {
            return 0;
        }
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

    private static void initPlacement() {
        loadWordLetters();
        loopCount = 0;
        stepDelay = 0;
        placeStep = -1;
    }

    private static void buildWordMessage(int slot) {
        if (slot == 0) {
            totalScore = 0;
        }
        loadWordLetters();
        initActionsStandard();
        searchWords(0);
        String text = "";
        for (int k = 0; k < bestLength; k++) {
            int idx = bestWord[k] & 0x1f;
            text = text + (char) (alphabet[idx] & 0xff);
        }
        if (bestLength == 0) {
            bestWordScore = 0;
            text = gameStrings[39];
        }
        labels[playerCount * 4 + slot] = null;
        labels[playerCount * 4 + slot] = text + "(\u00132:" + bestWordScore + "\u00131:)";
        totalScore += bestWordScore;
    }

    private static void placeWordOnGrid() {
        flags |= 0x8;
        if (bestLength == 0) {
            showTurnMessage(2);
            return;
        }
        int x = bestX;
        byte y = bestY;
        for (int k = 0; k < bestLength; k++) {
            int extra = 0;
            byte letter;
            if (takeKind(letter = bestWord[k]) == -2) {
                extra = 64;
            }
            board[y * boardWidth + x << 1] = (byte) (letter | 0x80 | extra);
            activeCells[activeCount++] = (short) (x << 8 | y);
            x++;
        }
        submitWord();
        int x2 = bestX;
        byte y2 = bestY;
        for (int k = 0; k < bestLength; k++) {
            board[y2 * boardWidth + x2 << 1] = 31;
            x2++;
        }
    }

    private static void placeWordStep() {
        loopCount += frameDelta;
        if (loopCount < stepDelay) {
            return;
        }
        if (placeStep == -1) {
            chooseActions();
            scanStarts(0);
            searchWords(0);
            if (bestDirection == 0) {
                cursorPos = (short) (((bestX + (bestLength >> 1)) << 8) | bestY);
            } else {
                cursorPos = (short) ((bestX << 8) | (bestY + (bestLength >> 1)));
            }
            loopCount = 0;
            stepDelay = 500;
            placeStep = 0;
            return;
        }
        if (gameMode == 2) {
            placeWordOnGrid();
            return;
        }
        if (placeStep >= bestLength) {
            submitWord();
            stepDelay = Integer.MAX_VALUE;
            return;
        }
        if (bestLength > 0) {
            int x = bestX;
            int y = bestY;
            playSound(10, 100, 1);
            int step = placeStep;
            placeStep++;
            int extra = 0;
            byte letter = bestWord[step];
            byte cell;
            if (((cell = board[y * boardWidth + x << 1]) & 0x1f) == 31) {
                if (takeKind(letter) == -2) {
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
            if (speedSetting != 1) {
                loopCount = 0;
            }
            stepDelay = 100;
            if (placeStep == bestLength) {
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

    private static void loadWordLetters() {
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
        searchDepth = 0;
        bestLength = 0;
        searchIndex = 0;
        bestWordScore = -100;
    }
}
