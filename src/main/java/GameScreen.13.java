import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen
    extends GameCanvas
    implements Runnable
{

    public static int[] intBuffer;
    public static int resultCode;
    public static int resultValue;
    public static final byte[] PLTE_CHUNK = "PLTE".getBytes();
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] dataBuffer = new byte[68958];
    public static int readOffset;
    public static int readLength;
    public static Player player;
    public static int volume = 100;
    public static Object[] objects;
    public static Font font = Font.getFont(64, 1, 0);
    public static int selectedIndex = -1;
    public static int clipX3;
    public static int clipY2;
    public static int clipWidth;
    public static int clipHeight2;
    public static int cursorX3;
    public static int accumulatedTime;
    public static int frameDelta;
    public static boolean soundEnabled;
    public static int x;
    public static int y;
    public static int z;
    public static byte[] settings;
    public static short[] dataTable;
    public static boolean keyLocked;
    public static boolean menuOpen;
    public static byte keyMode;
    public static boolean gameOver;
    public static String[] strings = new String[216];
    public static int stateCounter = 0;
    public static Graphics graphics;
    public static boolean scrollList;
    public static boolean listDirty;
    public static boolean inputBlocked;
    public static boolean repaintNeeded;
    public static boolean needsFullRedraw;
    public static AppMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static boolean exitRequested;
    public static boolean autoPlayActive;
    public static int menuX;
    public static int menuY;
    public static int mapY;
    public static int colIndex;
    public static int menuWidth;
    public static int menuHeight;
    public static int boardTop;
    public static int counterV;
    public static int itemCount;
    public static int itemIndex;
    public static int scrollOffset;
    public static int scrollTarget;
    public static int textX;
    public static int textY;
    public static int lineSpacing;
    public static int lineCount;
    public static int firstLine;
    public static int lastLine;
    public static int keyCode;
    public static int keyRepeat;
    public static int keyTimer;
    public static int cursorX;
    public static int cursorY;
    public static int cursorFrame;
    public static int labelX;
    public static int labelY;
    public static int viewTop;
    public static int viewWidth;
    public static int viewHeight;
    public static int baseY;
    public static int cellTotal;
    public static int bannerX;
    public static byte playerCount;
    public static byte gameMode;
    public static byte selectedOption;
    public static byte activeLane;
    public static byte[] alive;
    public static byte difficulty;
    public static short animFrame2;
    public static int boardWidth2;
    public static int boardHeight2;
    public static int anchorX;
    public static int anchorY;
    public static int savedCursor;
    public static byte animStep4;
    public static int moveCount;
    public static int moveIndex;
    public static int aiMode;
    public static byte[] slotConfig;
    public static byte visibleRows;
    public static short lastTile;
    public static byte[] itemCounts;
    public static short scoreValue;
    public static byte activePlayer;
    public static byte currentSlot;
    public static byte flags;
    public static short[] scoreTable;
    public static byte[] alphabet;
    public static int bonusTotal;
    public static byte summaryType;
    public static byte menuStep;
    public static byte menuMusicStarted;
    public static byte logoShown;
    public static int[] charWidths;
    public static byte resourcesLoaded;
    public static short[] activeCells;
    public static boolean finished;
    public static int bgmId;
    public static int pendingMenu2;
    public static short[] sineTable;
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

    private static void handleKeyAction(int i, int j)
    {
        switch (j)
        {
        case 13: // '\r'
            handleKey(i);
            break;

        case 14: // '\016'
            handleMenuInput(i);
            break;

        case 10: // '\n'
        case 11: // '\013'
            if (keyMatches(i, 0x2000d))
                jumpSelection(3);
            if (keyMatches(i, 0x2000f))
                jumpSelection(1);
            if (keyMatches(i, 0x30011))
                popMenu();
            break;

        default:
            return;
        }
    }

    private static void initMenuScreen()
    {
        selectLabel(-1);
        gameMode = 0;
        boardWidth2 = 15;
        boardHeight2 = 15;
        if (menuStep >= 7)
        {
            gameMode = 2;
            boardWidth2 = 7;
            boardHeight2 = 1;
            selectedOption = 1;
            animFrame2 = 4;
        } else
        if (menuStep >= 4)
        {
            gameMode = 1;
            playerCount = 1;
            alive[0] = 0;
        }
        anchorX = boardWidth2 >> 1;
        anchorY = boardHeight2 >> 1;
        flags = 0;
        int i = menuStep;
        menuStep = -1;
        setMenuState2(i);
    }

    private static void setMenuState2(int i)
    {
        switch (menuStep)
        {
        case 1: // '\001'
        case 8: // '\b'
            countActiveSlots2();
            break;

        case 2: // '\002'
        case 5: // '\005'
            loadSelectedSlot();
            break;

        default:
            break;
        }
        menuStep = (byte)i;
        switch (menuStep)
        {
        case 1: // '\001'
        case 8: // '\b'
            layoutFourRows();
            return;

        case 5: // '\005'
            setupOptionRows(34);
            selectLabel(106);
            return;

        case 2: // '\002'
            setupOptionRows(82);
            selectLabel(102);
            return;

        case 3: // '\003'
        case 6: // '\006'
        case 9: // '\t'
            resetToMain();
            return;

        case 0: // '\0'
        case 4: // '\004'
        case 7: // '\007'
            updateFirstState();
            return;
        }
    }

    private static void drawMenuTitle()
    {
        switch (menuStep)
        {
        case 1: // '\001'
        case 8: // '\b'
            drawText(3, strings[65], 120, 34 - (fontHeight(3) >> 1) - (fontHeight(3) >> 2), 17);
            drawSlotRow();
            break;

        case 2: // '\002'
        case 5: // '\005'
            drawText(3, strings[66], 120, 34 - (fontHeight(3) >> 1) - (fontHeight(3) >> 2), 17);
            drawRowHighlight();
            break;

        case 0: // '\0'
        case 4: // '\004'
        case 7: // '\007'
            drawText(3, strings[80], 120, 34 - (fontHeight(3) >> 1) - (fontHeight(3) >> 2), 17);
            drawScoreBox();
            bgmId = 9;
            pendingMenu2 = 68;
            return;

        default:
            break;
        }
        bgmId = 67;
        pendingMenu2 = 6;
    }

    private static void handleMenuInput(int i)
    {
        switch (menuStep)
        {
        case 1: // '\001'
        case 8: // '\b'
            updateRowsAndStates(i);
            break;

        case 0: // '\0'
        case 4: // '\004'
        case 7: // '\007'
            handleStartInput(i);
            return;

        case 2: // '\002'
        case 5: // '\005'
            handleOptionInput(i);
            break;

        default:
            break;
        }
        if (keyMatches(i, 43))
        {
            if (menuStep == 1 || menuStep == 8 || menuStep == 5)
            {
                selectLabel(-1);
                popMenu();
            } else
            {
                setInputState(0, true);
                setMenuState2(menuStep - 1);
            }
            return;
        }
        if (keyMatches(i, 44) || keyMatches(i, 0x2000b))
        {
            setInputState(0, true);
            setMenuState2(menuStep + 1);
        }
    }

    private static void loadSelectedSlot()
    {
        selectedOption = slotConfig[1];
        animFrame2 = 0;
        if (selectedOption != 0)
        {
            animFrame2 = activeCells[gameMode * 12 + (selectedOption - 1) * 4 + slotConfig[5]];
            activeLane = slotConfig[5];
        }
    }

    private static void setupOptionRows(int i)
    {
        resetMenu(2);
        addMenuItem(0, 4, 0, i, 0, 30);
        addMenuItem(1, 4, 0, 86, 1, 30);
        visibleRows = 1;
    }

    private static void layoutFourRows()
    {
label0:
        {
            resetMenu(4);
            addMenuItem(0, 6, alive[0], 69, 0, 30);
            addMenuItem(1, 6, alive[1], 69, 1, 30);
            addMenuItem(2, 6, alive[2], 69, 2, 30);
            addMenuItem(3, 6, alive[3], 69, 3, 30);
            selectLabel(79);
            lastTile += 13;
            if (lastTile > 120)
                lastTile = 120;
            if (gameMode != 2)
                break label0;
            for (int i = 0; i < 4; i++)
                if (slotConfig[(i << 2) + 1] == 2 || slotConfig[(i << 2) + 1] == 4)
                    slotConfig[(i << 2) + 1] = 3;

        }
    }

    private static void countActiveSlots2()
    {
        playerCount = 0;
        for (int i = 0; i < 4; i++)
            if (slotConfig[(i << 2) + 1] != 5)
            {
                playerCount++;
                alive[i] = slotConfig[(i << 2) + 1];
            }

    }

    private static void drawSlotRow()
    {
        int k = 68;
        int l1 = fontHeight(3);
        int j = 13 - (textWidth(3, strings[74]) >> 1);
        drawPanel(120 - lastTile, 68, lastTile << 1, l1 * 4, 107, true);
        drawMenu(120, 68, 105, l1, 0xffffff, 20, j);
        for (int i = 0; i < 4; i++)
        {
            int i1 = 5;
            if (slotConfig[(i << 2) + 1] != 0)
                i1 = 9;
            if (slotConfig[(i << 2) + 1] == 5)
                i1 = 13 - i;
            int i2 = 93 + j;
            drawFrame(i1 + i, i2, k - 1, 20, 0);
            if (slotConfig[(i << 2) + 1] >= 1 && slotConfig[(i << 2) + 1] <= 4)
                drawFrame(14 + slotConfig[(i << 2) + 1] - 1, i2, k - 1, 20, 0);
            k += l1;
        }

    }

    private static void updateRowStates(int i)
    {
        if (slotConfig[1] == 5)
            handleMenuKey2(i);
        if (gameMode == 2)
        {
            for (int j = 0; j < 4; j++)
                if (slotConfig[(j << 2) + 1] == 2 || slotConfig[(j << 2) + 1] == 4)
                    updateRowsAndStates(i);

        }
        if (gameMode != 2)
        {
            if (slotConfig[5] == 5)
                handleMenuKey2(i);
        } else
        if (slotConfig[5] == 5)
        {
            slotConfig[9] = 5;
            slotConfig[13] = 5;
        }
        if (slotConfig[9] == 5)
            slotConfig[13] = 5;
    }

    private static void updateRowsAndStates(int i)
    {
        handleMenuKey2(i);
        updateRowStates(i);
    }

    private static void drawScoreBox()
    {
        drawScoreValue(bannerX, baseY, cellTotal, counterV >> 10);
    }

    private static void updateFirstState()
    {
        if (!isFlagSet(gameMode))
        {
            setMenuState2(menuStep + 1);
            return;
        } else
        {
            showMessage(strings[81], 0);
            return;
        }
    }

    private static void handleStartInput(int i)
    {
        if (keyMatches(i, 43))
        {
            setMenuState2(menuStep + 1);
            return;
        }
        if (keyMatches(i, 0x30008))
        {
            flags |= 1;
            exitRequested = true;
            return;
        }
    }

    private static void drawRowHighlight()
    {
        int i = fontHeight(3);
        drawPanel(120 - lastTile, 68, lastTile << 1, i * visibleRows, 107, true);
        drawMenu(120, 68, 105, i, 0xffffff, 17, 0);
    }

    private static void handleOptionInput(int i)
    {
        handleMenuKey2(i);
        selectOptionAnimation();
    }

    private static void selectOptionAnimation()
    {
        switch (slotConfig[1])
        {
        case 0: // '\0'
            visibleRows = 1;
            break;

        case 1: // '\001'
            visibleRows = 2;
            addMenuItem(1, 4, -1, 86, 1, 30);
            break;

        case 2: // '\002'
            visibleRows = 2;
            addMenuItem(1, 4, -1, 90, 1, 30);
            break;

        case 3: // '\003'
            visibleRows = 2;
            int i = 94;
            if (gameMode == 1)
                i = 98;
            addMenuItem(1, 4, -1, i, 1, 30);
            break;
        }
        selectLabel(102 + (gameMode << 2) + slotConfig[1]);
    }

    private static void drawIconGrid(int i, int j, int k)
    {
        int i1 = k * 3;
        int j1 = i;
        int l = 0;
        for (int k1 = 0; k1 < 3; k1++)
        {
            if (i1 + k1 >= 27)
                return;
            // the item count sits in the high nibble
            int l1 = itemCounts[i1 + k1] >> 4 & 0xf;
            drawSlotFrame(i, j, i1 + k1);
            drawText(3, (new StringBuffer()).append("x").append(l1).toString(), i + 22, j, 20);
            i += 66;
            if (++l >= 3)
            {
                l = 0;
                j += 26;
                i = j1;
            }
        }

    }

    private static void resetToMain()
    {
        stopAllSounds();
        exitRequested = true;
    }

    private static void loadResources()
    {
        alphabet = loadBytes(0, 340, 27, null);
        itemCounts = loadBytes(0, 313, 27, null);
        int i = readOptionInt(6) >> 16;
        int j = readOptionInt(18) >> 16;
        int k = readOptionInt(54) >> 16;
        int l = i + j + k;
        if (l == 0)
            initDefaults();
        resetDeck();
        resetChannels();
        updateSoundToggle();
        charWidths = loadIntArray(0, 273, 40, null);
        activeCells = loadShortArray(0, 0, 48, null);
        resourcesLoaded = 1;
    }

    private static void toggleMode(int i)
    {
        logoShown = 0;
        if (i == 0 && resourcesLoaded == 1)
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
        if (i == 15)
            selectLabel(78);
        else
        if (i != 14)
            selectLabel(-1);
        if (i == 13)
            switch (summaryType)
            {
            case 0: // '\0'
                buildSummary0();
                break;

            case 1: // '\001'
                buildSummary1();
                break;

            case 2: // '\002'
                buildSummary2();
                break;
            }
    }

    private static void updateSoundToggle()
    {
        if (settings[4] == 1)
        {
            dataTable[1196] = 0;
            dataTable[1198] = 27;
        } else
        {
            dataTable[1196] = 1;
            dataTable[1198] = 26;
        }
    }

    private static void handleMenuCommand(int i)
    {
        switch (i)
        {
        case 10: // '\n'
            exitRequested = true;
            handleQuit();
            break;

        case 1: // '\001'
            pushMenu(15);
            break;

        case 23: // '\027'
            summaryType = 1;
            pushMenu(13);
            break;

        case 22: // '\026'
            summaryType = 0;
            pushMenu(13);
            break;

        case 24: // '\030'
            summaryType = 2;
            pushMenu(13);
            break;

        case 25: // '\031'
            menuStep = 0;
            pushMenu(14);
            break;

        case 26: // '\032'
            menuStep = 4;
            pushMenu(14);
            break;

        case 27: // '\033'
            menuStep = 7;
            pushMenu(14);
            break;

        case 21: // '\025'
            settings[4] = (byte)(1 - settings[4]);
            updateSoundToggle();
            break;

        case 19: // '\023'
            resetSaveData();
            pushMenu(10);
            break;

        case 28: // '\034'
            resetGame();
            resetToMain();
            break;
        }
    }

    private static void renderHud()
    {
        drawBackground(294);
        if (resourcesLoaded == 1)
            if (logoShown == 1)
            {
                drawFrame(300, 120, 9, 17, 0);
            } else
            if (colIndex >= 0)
            {
                textWidth(3, strings[colIndex]);
                int i = 0;
                drawText(3, strings[colIndex], 120, 34 - (fontHeight(3) >> 1) - (fontHeight(3) >> 2), 17);
            }
        if (mapY == 0 && !autoPlayActive)
        {
            int j = getMaxItemWidth() + 7;
            int j1 = 120 - (getMaxItemWidth() >> 1) - 3;
            drawPanel(j1, 68, j, getMenuHeight(), 107, true);
            graphics.setColor(0x487643);
            graphics.fillRect(j1, boardTop, j, boardTop + fontHeight(3) - boardTop);
            int k1 = boardTop + (boardTop + fontHeight(3) - boardTop >> 1);
            aiMode += frameDelta;
            aiMode &= 0x7fffffff;
            int l = k1 + (sineTable[aiMode & 0x1ff] >> 13);
            drawFrame(4, j1 + 2, l, 10, 0);
            drawFrame(4, (j1 - 2) + j, l, 6, 0);
        }
    }

    private static String getCommandLabel(int i)
    {
        switch (i)
        {
        default:
            break;
        case 21: // '\025'
            if (settings[4] == 0)
                return strings[63];
            break;

        case 19: // '\023'
            return strings[28];
        }
        return null;
    }

    private static int getColorForCode(int i)
    {
        if (i == 32 || i >= 41 && i <= 44)
            return frameWidth(5) << 16 | frameHeight(5);
        if (i == 33)
            return (210 << 16 | frameHeight(5) * (playerCount + 1 >> 1));
        if (i == 200)
            return 13762564;
        if (i >= 37 && i <= 40)
            return 0x7f0000 | frameHeight(5);
        if (i >= 137 && i <= 140)
            return textWidth(3, "+99") << 16 | frameHeight(5);
        if (i >= 64 && i < 91)
        {
            int j;
            if ((j = i - 64) * 3 > 27)
                return 0;
            return 183 << 16 | 0x1a;
        } else
        {
            return frameWidth(charWidths[i - 100]) << 16 | frameHeight(charWidths[i - 100]);
        }
    }

    private static void drawCode(int i, int j, int k)
    {
        if (i == 32)
        {
            drawFrame(alive[currentSlot] != 0 ? 9 + currentSlot : 5 + currentSlot, j, k, 20, 0);
            if (alive[currentSlot] >= 1)
                drawFrame(14 + alive[currentSlot] - 1, j, k, 20, 0);
            return;
        }
        if (i == 33)
        {
            drawTimeText(120, k, textWidth(3, "00:00") + 18, 1);
            return;
        }
        if (i == 200)
        {
            int l = clipX3;
            int l1 = clipY2;
            int k2 = clipWidth;
            int l2 = clipHeight2;
            setClipRect(j, k, viewWidth, 1);
            for (int i1 = 0; i1 < 210; i1 += 32)
                drawFrame(19, j + i1, k, 20, 0);

            setClipRect(l, l1, k2, l2);
            return;
        }
        if (i >= 37 && i <= 40)
        {
            drawSlotBadge(j, k, i - 37);
            return;
        }
        if (i >= 137 && i <= 140)
        {
            drawSlotScore(j, k, i - 137);
            return;
        }
        if (i >= 41 && i <= 44)
        {
            drawFrame(alive[i -= 41] != 0 ? 9 + i : 5 + i, j, k, 20, 0);
            if (alive[i] >= 1)
                drawFrame(14 + alive[i] - 1, j, k, 20, 0);
            return;
        }
        if (i >= 64 && i < 91)
        {
            drawIconGrid(j, k, i - 64);
            return;
        } else
        {
            drawFrame(charWidths[i - 100], j, k, 20, 0);
            return;
        }
    }

    private static int getSideCount(int i)
    {
        if (i == 2)
            return 4;
        return 3;
    }

    private static int getWhiteColor()
    {
        return 0xffffff;
    }

    private static void drawArrows(boolean flag, boolean flag1)
    {
        int i = viewTop - 17 - 6 + 1;
        int j = viewTop + viewHeight + 6 - 1;
        if (!scrollList)
        {
            i = 32;
            j = 294;
        }
        if (flag)
            drawFrame(3, 105, i, 20, 0);
        if (flag1)
            drawFrame(3, 105, j, 20, 5);
    }

    private static void initGameState()
    {
        logoShown = 0;
        loadTrieTables();
        resetKeys();
        savedCursor = cursorX3;
        animStep4 = 0;
        lastPauseTime = accumulatedTime;
        sineTable = buildSineTable(14, true);
        flags = 0;
    }

    private static void startLevel()
    {
        stopAllSounds();
        menuMusicStarted = 0;
        dataTable[1197] = 2;
        if ((flags & 0x10) != 0)
            difficulty = 0;
        else
        if (gameMode == 2)
            difficulty = 0;
        else
            difficulty = settings[4];
        loadStringRange(3);
        loadFrames(4);
        loadSoundGroup(2);
        finished = false;
        updateRowsAndStates2();
        initDefaultsAndMap();
        initLevelData();
        boolean flag = false;
        if ((flags & 1) != 0)
            flag = true;
        initPlayers(playerCount, flag);
        if ((flags & 1) != 0)
        {
            if (!loadSlot(gameMode))
            {
                finished = true;
                return;
            }
            flags ^= 1;
        }
        resetPieces();
        needsFullRedraw = true;
    }

    private static void resetLevelCounters()
    {
        clearStringRange(3);
        unloadFrames(4);
        releaseSoundGroup(2);
        releaseMap();
        stopLevel();
        releasePieces();
        unloadTrieTables();
        dataTable[1197] = 0;
    }

    private static void resetSaveData()
    {
        initDefaults();
        settings[4] = 0;
        settings[5] = 0;
        markSaved(0);
        markSaved(1);
        markSaved(2);
        updateSoundToggle();
    }

    private static void handleQuit()
    {
        if ((flags & 0x10) != 0)
            finished = true;
        else
        if (gameMode != 2)
        {
            flushMoveList();
            flags |= 0x40;
            saveSlot(gameMode);
            finished = true;
        } else
        {
            finished = true;
        }
    }

    private static void handleDirectionKey(int i)
    {
        if (keyMatches(i, 0x20000) || keyMatches(i, 0x20002) || keyMatches(i, 0x20004) || keyMatches(i, 0x20006))
            handleBoardKey(i);
    }

    private static void handleGameKey(int i)
    {
        if (alive[activePlayer] == 0)
        {
            if (keyMatches(i, 101))
            {
                sortSlots();
                return;
            }
            if (keyMatches(i, 99))
            {
                shuffleSlots();
                return;
            }
        }
        if (keyMatches(i, 0x20000) || keyMatches(i, 0x20002) || keyMatches(i, 0x20004) || keyMatches(i, 0x20006))
            resetDirectionKeys(i);
        else
            handleBoardKey(i);
    }

    private static boolean updateFrame3()
    {
        if (finished)
            return false;
        pendingMenu2 = -1;
        bgmId = -1;
        // holding the key for half a second opens the pause menu
        if (isKeyHeld(0x2000b))
        {
            if (accumulatedTime - lastPauseTime >= 500)
            {
                openPauseMenu();
                clearInput();
            }
        } else
        {
            lastPauseTime = accumulatedTime;
        }
        updateHover();
        updateSlots();
        repaintNeeded = true;
        return true;
    }

    private static void renderFrame2()
    {
        drawBackground(267);
        renderFrame();
        drawLabels(bgmId, pendingMenu2);
        needsFullRedraw = false;
    }

}
