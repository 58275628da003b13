import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] scores;
    public static int frameWidth;
    public static int frameHeight;
    public static byte[] buffer = new byte[4096];
    public static int bitBuffer = 0;
    public static int volume = 100;
    public static Object[] objects;
    public static int accumulatedTime;
    public static int elapsedTicks;
    public static byte[] saveData;
    public static String[] strings = new String[216];
    public static boolean[] boolFlags = new boolean[111];
    public static Graphics graphics;
    public static boolean ready;
    public static boolean inputEnabled;
    public static AppMidlet midlet;
    public static int animFrame;
    public static int moveTarget;
    public static int introVelocity;
    public static int dialogTimer;
    public static int offsetX;
    public static int cursorDrawX;
    public static int introX;
    public static int loopCount;
    public static int endTime;
    public static int endTimer;
    public static int totalScore;
    public static int hintTimer;
    public static int aiDelay;
    public static int aiLevel;
    public static int aiMode;
    public static short[] mapTiles = new short[1050];
    public static int scrollY;
    public static int boardTop;
    public static int boardWidth;
    public static int clipX;
    public static int panelY;
    public static int bonusScore;
    public static int clipHeight;
    public static int baseY;
    public static int cellTotal;
    public static int bannerX;
    public static byte playerCount;
    public static byte gameMode;
    public static byte goalType;
    public static byte activeLane;
    public static byte[] alive;
    public static short timeLimit;
    public static int boardWidth2;
    public static int boardHeight2;
    public static int introTimer;
    public static int clipY;
    public static short bonusPoints;
    public static int anchorX;
    public static int anchorY;
    public static int fillCount;
    public static int clipHeight2;
    public static int fontId;
    public static int accumulator;
    public static int animStep;
    public static int spriteFrame;
    public static int introSpeed;
    public static TileEntry[] players;
    public static String[] labels;
    public static byte forceContinue;
    public static byte[] board;
    public static int[] cellScore;
    public static byte[] counts;
    public static byte tileSize;
    public static byte bonusType;
    public static short scoreLimit;
    public static int animTimer;
    public static short roundNumber;
    public static int selectionIndex;
    public static byte currentPlayer;
    public static byte nextPlayer;
    public static byte shownPlayer;
    public static short depth;
    public static byte missCount;
    public static byte passCount;
    public static byte flags;
    public static byte[] playerSlots;
    public static byte allowContinue;
    public static int menuIndex;
    public static int menuOffset;
    public static String currentName;
    public static byte extraTurns;
    public static short bonus;
    public static byte phase;
    public static byte cursorX;
    public static byte cursorY;
    public static short cursorPos;
    public static short cursorDelta;
    public static short chainLength;
    public static short[] activeCells;
    public static byte activeCount;
    public static short chainLength2;
    public static byte keyRepeatX;
    public static byte keyRepeatY;
    public static byte moveStartX;
    public static byte moveStartY;
    public static byte moveStepX;
    public static byte moveStepY;
    public static byte moveRange;
    public static int hudOffset;
    public static ButtonEntry[] buttons;
    public static byte messageCount;
    public static byte messageHead;
    public static int drawTimer;
    public static int phase2;
    public static byte stepCount;
    public static int bonusTimer;
    public static byte advanceRequested;
    public static int soundTimer;
    public static short recordValue;
    public static byte pendingEntry;

    private static final class ButtonEntry {
        byte kind;
        byte row;
        byte col;
        int sound;
        String text;
    }

    private static void drawCursor(int dir, int sx, int sy) {
        if (dir < 0 || dir >= 7) {
            return;
        }
        byte col = (byte) (cursorPos >> 8);
        byte row = (byte) (cursorPos & 255);
        int idx = (row * boardWidth2 + col) << 1;
        if ((board[idx] & 31) == 31) {
            idx = playerSlots[currentPlayer * 7 + dir] & 31;
            if (bonusType == 1) {
                drawFrame(79 + idx, sx, sy + 2, 20, 0);
            } else {
                drawFrame(52 + idx, sx, sy + 1, 20, 0);
            }
        }
        int anchor = 414;
        if (bonusType != 0) {
            anchor = 415;
        }
        drawFrame(anchor, sx, sy, 20, 0);
    }

    private static void clearActiveCells() {
        for (int cell = 0; cell < activeCount; ++cell) {
            int index = activeCells[cell];
            int row = index & 255;
            int idx = (row * boardWidth2 + (index >> 8)) << 1;
            index = board[idx];
            board[idx] = (byte) (index & 31 | index & 64);
            if ((index & 64) == 64) {
                board[idx + 1] = 9;
            } else {
                board[idx + 1] = 6;
            }

            cellScore[idx] = 0;
            cellScore[idx + 1] = 0;
            counts[idx] = 0;
            counts[idx + 1] = 0;
        }

        updateFrame2();
        if ((flags & 4) == 0) {
            refreshAnchor();
        }
    }

    private static int pickCell(int x, int y, boolean visual) {
        int idx = (y * boardWidth2 + x) << 1;
        int value = board[idx];
        if ((value & 128) != 128) {
            return -1;
        }
        if ((value & 64) == 64) {
            value = 26;
        }
        if (visual) {
            int midX = x * tileSize + (tileSize >> 1) - 1;
            int centerY = y * tileSize;
            int midY = centerY + (tileSize >> 1);
            drawPanel_spawn(midX, midY, 256, 999, 320, 256, 0, 6);
        }
        value &= 31;

        int result = -1;
        for (int cell = 0; cell < activeCount; ++cell) {
            int index = activeCells[cell];
            if ((byte) (index >> 8) == x && (byte) (index & 255) == y) {
                result = addSlot(value);
                index = y * boardWidth2 + x;
                idx = index << 1;
                board[idx] = 31;
                value = board[idx + 1] >> 4;
                board[idx + 1] = (byte) (value << 4 | value);
                activeCells[cell] = activeCells[activeCount - 1];
                --activeCount;
                recomputeScore();
                chainLength = 0;
                break;
            }
        }

        flushAnchor();
        playSound(11, 100, 1);
        return result;
    }

    // Walks from pos by cursorDelta until an empty cell is reached or the board edge stops it.
    private static int scanDirection(int pos) {
        int origin = pos;
        while (true) {
            byte x = (byte) (pos >> 8);
            byte y = (byte) (pos & 255);

            if (cursorDelta == 0 || x < 0 || y < 0
                    || x >= boardWidth2 || y >= boardHeight2) {
                break;
            }

            cursorX = x;
            cursorY = y;

            pos += cursorDelta;

            if ((board[(y * boardWidth2 + x) << 1] & 31) == 31) {
                return pos;
            }
        }

        cursorX = (byte) (origin >> 8);
        cursorY = (byte) (origin & 255);
        return origin;
    }

    private static void resetDirectionKeys(int key) {
        if (keyMatches(key, 131078) || keyMatches(key, 131076)) {
            keyRepeatX = 0;
        }

        if (keyMatches(key, 131072) || keyMatches(key, 131074)) {
            keyRepeatY = 0;
        }
    }

    private static void resetCursor() {
        cursorDelta = 0;
        cursorX = (byte) (cursorPos >> 8);
        cursorY = (byte) (cursorPos & 255);
    }

    private static void handleKeyAction(int key) {
        switch (phase) {
            case 0:
                handleActionKey(key);
                break;
            case 1:
                handleMoveKey(key);
                break;
            case 4:
                handleFlip(key);
                break;
            case 5:
                handleDrop(key);
                break;
            case 6:
                handleMenuKey(key);
                break;
            case 7:
                processPileInput(key);
                return;
            case 11:
                advanceRequested = 1;
                break;
            case 12:
                startSound();
                return;
        }
        if (pendingEntry >= 0) {
            removeEntries(pendingEntry, -1);
            pendingEntry = -1;
        }

        if (keyMatches(key, 43)) {

            restartGame();
            return;

        }

    }

    private static void renderFrame() {
        refreshLayout();
        drawListA();
        drawListB();
        switch (phase) {
            case 0:
                drawHud(true);
                drawCursor();
                break;
            case 1:
                drawHud(true);
                undoMove();
                break;
            case 4:
                drawHud(true);
                updateHintState();
                break;
            case 5:
                drawHud(true);
                highlightTarget();
                break;
            case 6:
                drawHud(true);
                drawHud();
                break;
            case 7:
                drawHud(true);
                updateAnimation();
                break;
            case 9:
                drawHud(false);
                checkIdle();
                break;
            case 11:
                flags |= 8;
                drawHud(false);
                break;
            case 12:
                drawHud(true);
                break;
        }
        if (bonusPoints >= 0) {
            drawPanel(clipX, panelY, bonusScore, clipHeight, 107, true);
            graphics.setColor(0xFFFFFF);
            drawText(bannerX, baseY, cellTotal, totalScore >> 10);
        }
        drawBanner();
        drawMap();
        if (messageCount == 0) {
            int frame;
            if (phase == 0) {
                frame = 313;
            } else {
                frame = 311;
            }
            drawFrame(frame, 1, 319, 36, 0);
            drawFrame(312, 239, 319, 40, 0);
        }
    }

    private static void drawStatusLine() {
        if (phase == 4) {
            int index = 129;
            if (stepCount == 0) {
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
            if (chainLength2 > 0) {
                prefix = replacePlaceholder(strings[125], new StringBuffer().append(chainLength2).toString(), 1);
            }
            index = 123;
        }
        enqueueMessage(2, 8, new StringBuffer().append((Object)prefix).append(strings[index]).toString(), 8, 0);
    }

    private static void stepUntilHuman() {
        while (true) {
            advanceDirection(keyRepeatX, keyRepeatY, moveStartX, moveStartY, moveStepX, moveStepY, moveRange);
            if (cursorX >= 7 || ((playerSlots[7 * currentPlayer + cursorX] >> 7) & 1) != 0) {
                break;
            }
        }
    }

    private static void walkPath(int idx, int step) {
        while (true) {
            sweepCells(idx, 0, 0, 7 + step, 1, 0);

            if (cursorX >= 7 || ((playerSlots[7 * currentPlayer + cursorX] >> 7) & 1) != 0) {
                return;
            }
        }
    }

    private static void showResultMessage(int mode) {
        updateRecord(26);
        players[currentPlayer].score += bonus;
        depth++;
        String text = "";
        int below = 10;

        switch (mode) {
            case 0:
                below = 0;

                text = new StringBuffer()
                        .append(modeText())
                        .append(depth == 0 ? strings[133] : "")
                        .append(bonusText())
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
                    first = replacePlaceholder(strings[174], new StringBuffer().append(depth).toString(), 1);
                }

                text = new StringBuffer().append(first).append(bonusText()).toString();

                if ((flags & 32) != 0) {
                    flags ^= 32;
                    text = new StringBuffer().append((Object)text)
                            .append(strings[176])
                            .toString();
                    break;
                }
                break;
            }
        }

        enqueueMessage(0, below, text, 8, 0);
        players[currentPlayer].score += -bonus;
        depth--;
    }

    private static void showTurnMessage(int mode) {
        if (extraTurns > 0) {
            passCount = 0;
        }

        if (gameMode == 2) {
            missCount = 0;
        } else if (passCount >= 2 * playerCount - 1) {
            enqueueMessage(0, 3, strings[172], 21, 0);
            pauseGame();
            return;
        }

        if (gameMode == 1) {
            showResultMessage(mode);
            return;
        }

        updateRecord(14);
        flags |= 8;
        players[currentPlayer].score += bonus;
        ++depth;

        boolean canContinue = !checkWinCondition(false);
        if (allowContinue == 0 && forceContinue == 0) {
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

        Object entry = null;

        switch (mode) {
            case 0:
                nextPlayer = currentPlayer;
                below2 = phase == 11 ? 11 : 0;
                if ((flags & 16) != 0) {
                    return;
                }
                text = new StringBuffer().append(modeText()).append(strings[132]).toString();
                if (depth == 1) {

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

                    labels[depth - 1] = currentName;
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
                                    .append(replacePlaceholder(strings[144], new StringBuffer().append(bonus).toString(), 1))
                                    .toString(), currentName, 2))
                            .toString();

                }

                if ((flags & 32) != 0) {
                    flags ^= 32;
                    text = new StringBuffer()
                            .append((Object)text)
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
                    text = new StringBuffer().append((Object)text).append(strings[176]).toString();
                }
                text = new StringBuffer()
                        .append((Object)text)
                        .append(replacePlaceholder(new StringBuffer()
                                .append(replacePlaceholder(strings[143], new StringBuffer().append(bonus).toString(), 1))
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
                        .append(replacePlaceholder(strings[145], new StringBuffer().append(stepCount).toString(), 1))
                        .toString();
                passCount = 0;
                break;
        }

        players[currentPlayer].score += -bonus;
        --depth;

        enqueueMessage(below, below2, text, below3, 0);
    }

    private static String formatTime(int t, boolean original) {
        String neg = "";

        if (original) {
            if (t <= 0) {
                int v = accumulatedTime >> 8 & 3;
                if (gameMode == 1) {
                    if (v > 1) {
                        return "";
                    }
                    return "0:00";
                }

                if ((t != 0 && t > -59) || (v & 1) != 0) {
                    if (t <= 0) {
                        t = 0;
                        players[currentPlayer].timeMs = 60 * (timeLimit - 1) * 1000;
                        players[currentPlayer].score -= 10;
                        pushStackEntry(880640, 16384, -10, 256);
                    } else {
                        neg = new StringBuffer().append(neg).append('-').toString();
                        t = -t;
                    }
                } else {
                    return "";
                }
            }
        } else if (t <= 0) {
            neg = new StringBuffer().append(neg).append('-').toString();
            t = -t;
        }

        int mm = t / 60;
        int ss = t % 60;

        String result = new StringBuffer().append(neg).append(mm).append(':').toString();
        if (ss < 10) {
            result = new StringBuffer().append(result).append('0').toString();
        }
        return new StringBuffer().append(result).append(ss).toString();
    }

    private static String buildSummary() {
        String s = strings[40];
        for (int i = 0; i < 4; ++i) {
            String str = labels[4 * playerCount + i];
            if (str.equals("")) {
                str = strings[39];
            }
            s = new StringBuffer().append(s).append(str).append('\n').toString();
        }

        return new StringBuffer()
                .append(s)
                .append(replacePlaceholder(strings[41], new StringBuffer().append(recordValue).toString(), 1))
                .toString();
    }

    private static String playerInfo(int player) {
        String str = replacePlaceholder(strings[33], new StringBuffer().append(player + 1).toString(), 1);
        TileEntry entry = players[player];

        str = new StringBuffer().append(str).append(strings[156 + entry.colorIndex]).toString();

        if (gameMode == 2) {
            for (int i = 0; i < 4; ++i) {
                String part = labels[i * playerCount + player];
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
                    .append(replacePlaceholder(strings[165], new StringBuffer().append(players[player].moves).toString(), 1))
                    .toString();

            str = new StringBuffer()
                    .append(str)
                    .append(replacePlaceholder(strings[164], new StringBuffer().append(players[player].misses).toString(), 1))
                    .toString();

            str = new StringBuffer()
                    .append(str)
                    .append(replacePlaceholder(strings[163], new StringBuffer().append(players[player].hits).toString(), 1))
                    .toString();
        }

        if (alive[player] == 0) {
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

    private static String bonusText() {
        int values = 0;
        int msgIndex = 0;
        switch (goalType) {
            case 1: {
                values = (((saveData[38 + 2 * activeLane] & 255) << 8)
                        | (saveData[38 + 2 * activeLane + 1] & 255));
                msgIndex = 187;
                break;
            }
            case 2: {
                values = (10000
                        - (((saveData[46 + 2 * activeLane] & 255) << 8)
                        | (saveData[46 + 2 * activeLane + 1] & 255)));
                msgIndex = 188;
                break;
            }
            case 3: {
                values = (((saveData[30 + 2 * activeLane] & 255) << 8)
                        | (saveData[30 + 2 * activeLane + 1] & 255));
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

    private static String modeText() {
        switch (goalType) {
            case 1: {
                if (gameMode == 2) {
                    return new StringBuffer().append(strings[38]).append('\n').toString();
                }
                return replacePlaceholder(strings[180], new StringBuffer().append(timeLimit).toString(), 1);
            }
            case 2:
                return replacePlaceholder(strings[181], new StringBuffer().append(timeLimit).toString(), 1);
            case 3: {
                int idx = 182;
                if (gameMode == 0) {
                    idx = 183;
                }
                int seconds = timeLimit * 60;
                return replacePlaceholder(strings[idx], new StringBuffer().append(formatTime(seconds, true)).toString(), 1);
            }
            case 0:
                if (gameMode == 0) {
                    return strings[178];
                }
                return strings[179];
        }
        return "";
    }

    private static void initPlayers() {
        buttons = new ButtonEntry[4];
        for (int i = 0; i < 4; ++i) {
            buttons[i] = new ButtonEntry();
        }
        messageCount = 0;
        messageHead = 0;
    }

    private static void releasePlayers() {
        if (buttons == null) {
            return;
        }
        for (int i = 0; i < 4; ++i) {
            buttons[i].text = null;
            buttons[i] = null;
        }
        buttons = null;
    }

    // Messages are kept in a ring of four entries; the first one queued is shown at once.
    private static void enqueueMessage(int kind, int row, String text, int sound, int col) {
        int idx = (messageHead & 3) + messageCount;
        messageCount++;

        ButtonEntry entry = buttons[idx & 3];
        entry.kind = (byte) kind;
        entry.row = (byte) row;
        entry.text = text;
        entry.sound = sound;
        entry.col = (byte) col;

        if (messageCount == 1) {
            showNextMessage();
        }
    }

    private static void showNextMessage() {
        drawTimer = 409600;
        phase2 = 0;

        int idx = messageHead & 3;
        ButtonEntry entry = buttons[idx];
        if (entry.row == 10) {
            shownPlayer = (byte) nextPlayer;
        }

        drawAlignedText(3, entry.text, 15, 35, 210, 232, 0, 0, 15, true);

        if (inputEnabled) {
            setInputState(-1, true);
        }

        setMenuState(7);

        if (entry.sound >= 0) {
            playSound(entry.sound, 100, 1);
            if (entry.sound == 18) {
                vibrate(200);
            }
        }
    }
}
