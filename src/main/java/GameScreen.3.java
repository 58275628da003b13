import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] rgbData;
    public static int imageWidth;
    public static int imageHeight;
    public static final byte[] chunkTrns = "tRNS".getBytes();
    public static final byte[] chunkIend = "IEND".getBytes();
    public static final byte[] chunkIdat = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] pngBuffer = new byte[68958];
    public static int pngLength;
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
    public static int lastKey = -1;
    public static int pendingKey = -1;
    public static Graphics bufferGraphics = null;
    public static int posX;
    public static int posY;
    public static int areaWidth;
    public static int areaHeight;
    public static int scrollX;
    public static int cursorX3;
    public static int scrollY;
    public static int scrollLimit;
    public static boolean blinkPhase;
    public static int counterA;
    public static int timerStart;
    public static int timerValue;
    public static int frameCount;
    public static int frameDelay;
    public static int lastTick;
    public static int[] keyCodes = new int[4];
    public static byte[] saveData;
    public static short[] dataTable;
    public static boolean flagD;
    public static boolean flagE;
    public static byte defaultOption;
    public static boolean flagF;
    public static int keyState;
    public static String[] strings = new String[216];
    public static boolean[] keyFlags = new boolean[20];
    public static int keyCount = 0;
    public static boolean flagG;
    public static Graphics graphics;
    public static boolean flagH = false;
    public static boolean flagI;
    public static boolean flagJ;
    public static boolean flagK;
    public static boolean flagL;
    public static boolean flagM;
    public static boolean flagN;
    public static boolean flagO;
    public static AppMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int counterI;
    public static Object lock = new Object();
    public static boolean drawing;
    public static boolean exitRequested;
    public static boolean autoPlayEnabled;
    public static boolean autoPlayActive;
    public static boolean flagT;
    public static boolean flagU;
    public static int animStep2;
    public static String dialogText;
    public static int[] counters2 = new int[5];
    public static int[] scrollStack = new int[5];
    public static int[] menuItems = new int[9];
    public static int animFrame;
    public static int counterL;
    public static int counterM;
    public static int boardTop;
    public static int counterO;
    public static int counterP;
    public static int counterQ;
    public static int counterR;
    public static int counterS;
    public static int boardWidth;
    public static int boardHeight;
    public static int counterV;
    public static int counterY;
    public static int actionCode;
    public static int counterAC;
    public static int comboCount;
    public static int counterAE;
    public static String statusText;
    public static short[] textOffsets = new short[175];
    public static int firstCard;
    public static int cardCount;
    public static int animDelay;
    public static int cursorX;
    public static int cursorY;
    public static int fontId;
    public static int ammo;
    public static int cursorX2;
    public static String statusText2;
    public static boolean flagV;
    public static int mediaPosA;
    public static int mediaPosB;
    public static int levelIndex;
    public static int colOffset;
    public static int endTimer;
    public static int mediaPosF;
    public static int clipX;
    public static int panelY;
    public static int bonusScore;
    public static int clipHeight;
    public static int baseY;
    public static int cellTotal;
    public static int pageIndex;
    public static short pendingSound;

    private void requestRepaint() {
        flagI = false;
        flagH = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        lastKey = -1;
        if (!flagH) {
            return;
        }
        flagH = false;
        DirectUtils.getDirectGraphics(g);
        graphics = g;
        drawScreen();
        flagI = true;
    }

    private static void waitForPaint() {
        if (!flagI) {
            return;
        }
        flagN = false;
        flagL = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!flagI);
        flagL = false;
        flagO = true;
    }

    private static boolean launchUrl(String s) {
        try {
            if (midlet.platformRequest(s)) {
                destroyMidlet();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void initGame() {
        if (flagD) {
            return;
        }
        initEngine();
        loadSettings();
        loadResourceGroup(0);
        initMenuState();
        initGameState();
        loadStringRange(0);
        flagD = true;
        loadFrames(0);
        flagE = true;
    }

    public final void run() {
        flagD = false;
        flagI = true;
        counterAC = 0;
        beginDrag(0, 0);
        counterV = 0;
        actionCode = 0;
        counterY = 0;
        statusText = null;
        loadGameData();
        initGame();
        flagJ = false;
        flagK = false;
        flagL = false;
        flagN = false;
        flagO = true;
        flagF = false;
        flagM = false;
        refreshMenu();
        resetKeys();
        while (gameThread != null) {
            drawing = false;
            // paused: idle until resumed or stopped
            while (flagM) {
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
            if (counterAC != 0) {
                handleScrollKeys();
            }
            if (flagK) {
                if (!updateFrame3()) {
                    if (gameThread == null) {
                        return;
                    }
                    resetLevelCounters();
                    resetTimer();
                    flagJ = false;
                    flagK = false;
                    flagO = true;
                    flagN = false;
                    refreshMenu();
                    resetKeys();
                }
            } else if (!updateFrame()) {
                if (gameThread == null) {
                    return;
                }
                flagN = false;
                flagO = true;
                flagK = true;
                if (!flagJ) {
                    resetDialogState();
                    resetTimer();
                    flagJ = true;
                    startLevel();
                } else if (statusText2 != null) {
                    layoutTextRuns(animDelay, fontId, statusText2, ammo, cursorX2, false, flagV);
                    clipX = mediaPosA;
                    panelY = mediaPosB;
                    bonusScore = levelIndex;
                    clipHeight = colOffset;
                    baseY = endTimer;
                    cellTotal = mediaPosF;
                    counterAC = counterAE;
                }
                resetKeys();
            }
            if (gameThread == null) {
                return;
            }
            updateScroll();
            if (flagN) {
                instance.requestRepaint();
                do {
                    flagG = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {
                    }
                } while (!flagI || flagG);
                flagN = false;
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
            if (!flagK & drawing
                    && counterI + 10000 < (int) System.currentTimeMillis()) {
                synchronized (lock) {
                    try {
                        lock.wait(10000L);
                    } catch (Exception e) {
                        counterI = (int) System.currentTimeMillis();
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

    private static void resetState(boolean flag) {
        if (flag) {
            stopAllSounds();
        }
        flagK = false;
        flagO = true;
        refreshMenu();
    }

    private static void restartGame() {
        resetState(true);
    }

    private static void initMenuState() {
        autoPlayEnabled = true;
        counterQ = -1;
        flagT = false;
        flagU = false;
        counterO = -1;
        counterR = -1;
        boardWidth = -1;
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
        clearMenuLevel();
        if (flagJ) {
            if (counterR != -1) {
                pushMenu(counterR);
                counterR = -1;
            } else {
                pushMenu(2);
            }
            stopAllSounds();
            return;
        }
        loadFrames(2);
        loadStringRange(2);
        if (!flagU) {
            readAppProperty();
            if (!flagU) {
                loadResources();
                flagU = true;
            }
        }
        pushMenu(0);
        if (counterQ != -1) {
            pushMenu(counterQ);
            counterQ = -1;
        }
    }

    private static void resetDialogState() {
        unloadFrames(2);
        clearStringRange(2);
        dialogText = null;
    }

    private static boolean updateFrame() {
        if (autoPlayEnabled) {
            if (!autoPlayActive) {
                if (!flagT) {
                    resetIntro();
                    flagT = true;
                }
                updateCountdown();
            }
            flagN = true;
            return true;
        }
        if (exitRequested) {
            return false;
        }
        // keep the selected item inside the visible window
        for (; counterP > counterL; counterP--) {
        }
        for (; counterP + counterS <= counterL; counterP++) {
        }
        updateCursorPosition();
        flagN = true;
        return true;
    }

    private static boolean openDialogForItem(int i) {
        short itemValue = dataTable[1111 + (i * 4 + 1)];
        if (!autoPlayActive && itemValue == 1) {
            autoPlayActive = true;
            animStep2 = i;
            comboCount = counterAC;
            dialogText = getCommandLabel(i);
            if (dialogText == null) {
                dialogText = replacePlaceholder(strings[4],
                        strings[dataTable[1111 + (i * 4 + 3)]], 1);
            }
            drawAlignedText(3,
                    new StringBuffer().append('\026').append(dialogText).toString(),
                    7, 68, 226, 225, 0, 0, 0, false);
            setInputState(-1, false);
            boardHeight = 0;
            return false;
        }
        return true;
    }

    private static void handleItemAction(int i, int j) {
        short itemType = dataTable[1111 + i * 4];
        short itemValue = dataTable[1111 + (i * 4 + 1)];
        if (!checkKeyAction(i, j)) {
            return;
        }
        if (itemType == 1 && j == 1) {
            pushMenu(itemValue);
        }
        if (itemType == 4 && j == 1) {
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
            if (j == 1) {
                adjustVolume(itemValue, 100);
            }
            if (j == 2) {
                adjustVolume(itemValue, 1);
            }
            if (j == 3) {
                adjustVolume(itemValue, -1);
            }
            if (itemValue == 0 && saveData[itemValue] == 0) {
                stopAllSounds();
            }
            saveOptions();
        }
        if (itemType == 2 && j == 1 && openDialogForItem(i)) {
            handleDialogCommand(i);
        }
        if (itemType == 3 && j == 1 && openDialogForItem(i)) {
            handleMenuCommand(i);
        }
    }

    private static void handleDialogCommand(int i) {
        if (i == 9) {
            exitRequested = true;
        }
        if (i == 5) {
            destroyMidlet();
        }
        if (i == 11) {
            popMenu();
        }
        if (i == 12) {
            handleItemAction(animStep2, 1);
            autoPlayActive = false;
            setInputState(comboCount, false);
        }
        if (i == 13) {
            autoPlayActive = false;
            setInputState(comboCount, false);
        }
        if (i == 7) {
            saveData[2] = defaultOption;
            if (saveData[2] == 0) {
                saveData[2] = 48;
            }
            saveData[0] = 1;
            setVolume(saveData[2]);
            loadSounds();
        }
    }

    private static void handleKeyInput(int i) {
        if (exitRequested) {
            return;
        }
        if (autoPlayActive) {
            if (keyMatches(i, 196625)) {
                playSound(1, 128, 1);
                handleItemAction(12, 1);
            }
            if (keyMatches(i, 43)) {
                playSound(1, 128, 1);
                handleItemAction(13, 1);
            }
            if (keyMatches(i, 131085) && --boardHeight < 0) {
                boardHeight = 0;
            }
            if (keyMatches(i, 131087)
                    && ++boardHeight >= cursorY - 1) {
                boardHeight = cursorY - 1;
            }
            return;
        }
        if (autoPlayEnabled) {
            if (flagT && !isLocked()) {
                autoPlayEnabled = false;
                unloadFrames(1);
                clearStringRange(1);
                refreshMenu();
                resetKeys();
            }
            return;
        }

        int c = 0;
        switch (boardTop) {
            case 0:
                int j = 0;
                if (keyMatches(i, 131085)) {
                    j = -1;
                    playSound(2, 128, 1);
                }
                if (keyMatches(i, 131087)) {
                    j = 1;
                    playSound(2, 128, 1);
                }
                // skip entries that are not selectable, wrapping around
                while (j != 0) {
                    blinkPhase = true;
                    counterA = cursorX3;
                    counterL += j;
                    if (counterL < 0) {
                        counterL = counterM - 1;
                    }
                    if (counterL >= counterM) {
                        counterL = 0;
                    }
                    short itemState;
                    if ((itemState = dataTable[1111 + (menuItems[counterL] * 4 + 2)]) == 0) {
                        j = 0;
                    }
                }
                c = menuItems[counterL];
                if (keyMatches(i, 196625) || keyMatches(i, 131098) || keyMatches(i, 131100)) {
                    int k1 = 1;
                    if (keyMatches(i, 196625)) {
                        playSound(1, 128, 1);
                    } else if (keyMatches(i, 131098)) {
                        k1 = 2;
                    } else if (keyMatches(i, 131100)) {
                        k1 = 3;
                    }
                    handleItemAction(c, k1);
                }
                break;

            case 1:
                if (handleSpecialKey(i, counters2[animFrame])) {
                    return;
                }
                break;

            case 2:
                handleKeyAction(i, counters2[animFrame]);
                if (keyMatches(i, 131085) || keyMatches(i, 131087)) {
                    blinkPhase = true;
                    counterA = cursorX3;
                }
                return;
        }

        if (keyMatches(i, 43)) {
            playSound(0, 128, 1);
            if (animFrame == 0) {
                if (flagJ) {
                    handleItemAction(9, 1);
                } else {
                    handleItemAction(5, 1);
                }
            } else {
                handleItemAction(11, 1);
            }
        }
    }

    private static void clearMenuLevel() {
        animFrame = -1;
    }

    private static void loadMenu() {
        int i = counters2[animFrame];
        short j1 = dataTable[1094 + i];
        boardTop = dataTable[1015 + j1];
        counterO = dataTable[1015 + (j1 + 1)];
        counterM = 0;
        counterP = 0;
        setInputState(0, false);
        counterS = 225 / fontHeight(3);
        if (isItemHidden(i)) {
            return;
        }
        if (boardTop == 0) {
            int j = -1;
            for (int k = 3; k < dataTable[1015 + (j1 + 2)] + 3; k++) {
                short itemId;
                if ((itemId = dataTable[1015 + (j1 + k)]) != -1
                        && dataTable[1111 + (itemId * 4 + 2)] != 2) {
                    menuItems[counterM] = itemId;
                    if (j == -1 && dataTable[1111 + (itemId * 4 + 2)] == 0) {
                        j = counterM;
                    }
                    counterM++;
                }
            }

            if (dataTable[1111 + (menuItems[counterL] * 4 + 2)] != 0
                    && j > -1) {
                counterL = j;
            }
        } else if (boardTop == 1) {
            String s = "";
            short textSource = dataTable[1015 + (j1 + 2)];
            short textIndex = dataTable[1015 + (j1 + 3)];
            if (textSource == 1) {
                s = strings[textIndex];
                if (i == 3) {
                    s = new StringBuffer().append(s).append("\n\n").append(
                            strings[56]).toString();
                }
            }
            drawAlignedText(3, s, 7, 68, 226, 225, 0, 0, 0, false);
            setInputState(-1, false);
            counterM++;
        } else if (boardTop == 2) {
            setMenuState(i);
        }
        handleCommandInput(i);
        updateCursorPosition();
    }

    private static void pushMenu(int i) {
        if (animFrame >= 0) {
            scrollStack[animFrame] = counterL;
        }
        animFrame++;
        counters2[animFrame] = i;
        counterL = 0;
        loadMenu();
    }

    private static void popMenu() {
        animFrame--;
        counterL = scrollStack[animFrame];
        loadMenu();
    }

    private static int findItemIndex(int i, int j) {
        short k1 = dataTable[1094 + i];
        for (int k = 0; k < dataTable[1015 + (k1 + 2)]; k++) {
            if (dataTable[1015 + (k1 + 3 + k)] == j) {
                return k;
            }
        }

        return -1;
    }

    private static void insertItemAt(int i, int j, int k) {
        short k1 = dataTable[1094 + i];
        for (int l = dataTable[1015 + (k1 + 2)] - 1; l > k; l--) {
            dataTable[1015 + (k1 + l + 3)] = dataTable[1015 + (k1 + l + 2)];
        }

        dataTable[1015 + (k1 + k + 3)] = (short) j;
    }

    private static void insertItemBefore(int i, int j, int k) {
        insertItemAt(i, j, findItemIndex(i, k));
    }

    private static void replaceItem(int i, int j, int k) {
        int i1 = findItemIndex(i, k);
        short j1 = dataTable[1094 + i];
        insertItemBefore(i, j,
                dataTable[1015 + (j1 + 4 + i1)]);
    }

    private static int getMenuHeight() {
        if (boardTop != 0) {
            return 0;
        }
        int i = fontHeight(3);
        int j;
        if ((j = counterM * i) > 225) {
            j = 225;
        }
        return j;
    }

    private static int getMaxItemWidth() {
        if (boardTop != 0) {
            return 0;
        }
        int j = counterL;
        int k = 0;
        for (int l = 0; l < counterM; l++) {
            counterL = l;
            int i1;
            if ((i1 = measureItemWidth(3)) > k) {
                k = i1;
            }
        }

        counterL = j;
        return k;
    }

    private static int measureItemWidth(int j) {
        int k = menuItems[counterL] * 4;
        short optionIndex = dataTable[1111 + (k + 1)];
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(strings[dataTable[1111 + (k + 3)]]);
        int i;
        if (dataTable[1111 + k] == 4) {
            stringbuffer.append(" : ");
            stringbuffer.append(saveData[optionIndex] != 0 ? strings[10]
                    : strings[11]);
            i = textWidth(j, stringbuffer.toString());
        } else if (dataTable[1111 + k] == 5) {
            stringbuffer.append(" : ");
            int l = textWidth(j, stringbuffer.toString()) + rowHeight() + 2 + 3;
            // arrow half-size, forced odd
            int j1;
            if (((j1 = fontHeight(3) >> 1) & 1) == 0) {
                j1++;
            }
            i = l + 2 * j1;
        } else {
            i = textWidth(j, stringbuffer.toString());
        }
        return i;
    }

    private static boolean handleSpecialKey(int i, int j) {
        if (j == 5) {
            handleNavKey(i, counters2[animFrame]);
            return true;
        }

        return false;
    }

    private static boolean checkKeyAction(int i, int j) {
        if (j == 1) {
            if (i == 14) {
                openHelp();
            }
            return true;
        }
        return true;
    }

    private static void handleNavKey(int i, int j) {
        if (keyMatches(i, 131087)) {
            if (pageIndex < cardCount - 1) {
                moveSelection(2);
            }
            return;
        }
        if (keyMatches(i, 131085)) {
            if (pageIndex > 0 || counterV > 0) {
                moveSelection(4);
            }
            return;
        }
        if (keyMatches(i, 43)) {
            popMenu();
            return;
        }
        if (keyMatches(i, 196625)) {
            handleSoftKey(j);
        }
    }

    private static void handleSoftKey(int i) {
        if (i == 5) {
            openAppUrlThenExit();
            return;
        } else {
            exitGame();
            return;
        }
    }

    private static boolean isItemHidden(int i) {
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

    private static void openHelp() {
        openAppUrlThenExit();
    }

    private static void readAppProperty() {
        // hide the entry when no URL is configured
        try {
            String s;
            if ((s = midlet
                    .getAppProperty("X-Mrg-GMG-URL")) == null
                    || s.equals("")) {
                dataTable[1169] = 2;
            }
        } catch (Exception exception) {
            dataTable[1169] = 2;
        }
        replaceItem(0, 14, 3);
    }

    private static void updateCursorPosition() {
        if (boardTop == 0) {
            int i = fontHeight(3);
            boardWidth = 68 + (counterL - counterP)
                    * i;
        } else {
            boardWidth = -1;
        }
        if (autoPlayActive) {
            boardWidth = -1;
        }
    }

    private static void drawScrollArrows(boolean flag, boolean flag1) {
        if (flagF) {
            return;
        } else {
            drawArrows(flag, flag1);
            return;
        }
    }

    private static void drawArrowPair(boolean flag, boolean flag1, int i, int j) {
        if (flagF) {
            return;
        }
        int k = j + (fontHeight(3) >> 1);
        int l = fontHeight(3) >> 1;
        int i1 = i >> 1;
        int j1 = 120 - i1;
        int k1 = 120 + i1;
        int l1 = (l & 1) == 0 ? l + 1 : l;
        int clipped = 0;
        if (j1 - l1 < 0) {
            clipped = 1;
            j1 = l1;
        }
        if (k1 + l1 >= 240) {
            clipped = 1;
            k1 = 240 - l1;
        }
        if (clipped == 0 || blinkPhase) {
            graphics.setColor(4748867);
            if (flag) {
                DirectUtils
                        .getDirectGraphics(graphics)
                        .fillTriangle(j1 - 1, k - l,
                                j1 - l1, k, j1 - 1, k + l,
                                0xff000000 | graphics.getColor() & 0xffffff);
            }
            if (flag1) {
                DirectUtils
                        .getDirectGraphics(graphics)
                        .fillTriangle(k1 + 1, k - l,
                                k1 + l1, k, k1 + 1, k + l,
                                0xff000000 | graphics.getColor() & 0xffffff);
            }
        }
    }

    private static void drawLabels(int i, int j) {
        if (flagF) {
            return;
        }
        graphics.setColor(0xffffff);
        if (i != -1) {
            drawText(3, strings[i], 3, 319 - fontHeight(3), 20);
        }
        if (j != -1) {
            drawText(3, strings[j], 237, 319 - fontHeight(3), 24);
        }
    }
}
