import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

    // -- FIELDS --

    public static int[] intTable;
    public static int bitBuffer;
    public static int bufferPos;
    public static final byte[] dataChunkType = "IDAT".getBytes();
    public static byte[] bitmapData = new byte[68958];
    public static int bitmapLength;
    public static byte[] backBuffer = new byte[68958];
    public static int bufferIndex = 0;
    public static Player musicPlayer;
    public static Object[] objects;
    public static Font fontTiny = Font.getFont(0, 0, 8);
    public static int lastKey = -1;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int currentTime;
    public static int frameDelta;
    public static boolean blinkPhase;
    public static byte[] saveData;
    public static short[] dataTable;
    public static boolean layoutPending;
    public static String[] strings = new String[216];
    public static Graphics graphics;
    public static boolean cacheFonts;
    public static boolean fontsLoaded;
    public static boolean optionFlag;
    public static boolean drawing;
    public static boolean autoPlayEnabled;
    public static boolean autoPlayActive;
    public static int[] menuStack = new int[5];
    public static int[] menuItems = new int[9];
    public static int animFrame;
    public static int selectedItem;
    public static int itemCount;
    public static int boardTop;
    public static int menuParam;
    public static int firstVisibleItem;
    public static int menuCursor;
    public static int visibleItems;
    public static int scrollPos;
    public static int dragStartScroll;
    public static int colIndex;
    public static int dragStartTime;
    public static int dragDistance;
    public static int scrollVelocity;
    public static int actionCode;
    public static int inputState;
    public static int savedInputState;
    public static String statusText;
    public static short[] mapTiles = new short[1050];
    public static short[] itemAttributes = new short[175];
    public static short[] rectRuns = new short[120];
    public static int glyphDataLength;
    public static int mapY;
    public static int cardCount;
    public static int fadeLevel;
    public static int fadeTimer;
    public static int contentHeight;
    public static int layoutType;
    public static int animDelay;
    public static int cursorX;
    public static int cursorY;
    public static int doorCount;
    public static int savedFont;
    public static int ammo;
    public static int savedHeight;
    public static String savedText;
    public static boolean savedCentered;
    public static int panelMargin;
    public static int panelHeight;
    public static int baseY;
    public static int cellTotal;
    public static int maxLineWidth;
    public static int pageIndex;
    public static boolean layoutReady;
    public static byte screenMode;

    // -- RENDERING --

    private static void paintScreen() {
        setClipRect(0, 0, 240, 320);

        if (autoPlayActive) {
            renderHud();
            graphics.setColor(0xFFFFFF);
            drawWrappedText(3, baseY, cellTotal, scrollPos >> 10);
            boolean hasUp = false;
            if (pageIndex > 0 || scrollPos > 0) hasUp = true;
            boolean hasDown = false;
            if (pageIndex < cardCount - 1) hasDown = true;

            drawScrollArrows(hasUp, hasDown);
            drawLabels(2, 3);

        } else if (autoPlayEnabled) {
            updateDrop();
            drawLabels(53, -1);

        } else {
            drawing = true;
            renderHud();

            int textY = 68;
            int labelMode = -1;
            int reserved = 0;
            int cmd;

            boolean hasUp = false;
            boolean hasDown = false;

            // Right soft key label depends on menu depth
            if (animFrame > 0) cmd = 6;
            else if (cacheFonts) cmd = 9;
            else cmd = 8;

            switch (boardTop) {

                case 0: // Menu Mode

                    // Draw Menu Items
                    for (int i = firstVisibleItem; i < itemCount && i - firstVisibleItem < visibleItems; i++) {
                        int idx = menuItems[i] * 4;
                        short type = dataTable[1111 + idx];
                        short arg1 = dataTable[1111 + (idx + 1)];
                        short arg2 = dataTable[1111 + (idx + 2)];
                        short strIdx = dataTable[1111 + (idx + 3)];

                        String text = strings[strIdx];
                        int renderColor = 0xFFFFFF;

                        // Build Text Logic
                        if (type == 4) { // Toggle
                            text = new StringBuffer().append(text).append(" : ").toString();
                            if (saveData[arg1] == 1) text = new StringBuffer().append(text).append(strings[10]).toString();
                            else text = new StringBuffer().append(text).append(strings[11]).toString();
                        }
                        int xOff = 120;
                        if (type == 5) { // Bar
                            text = new StringBuffer().append(text).append(" : ").toString();
                            int twPrefix = textWidth(3, text);
                            int barX = 120 - (twPrefix + rowHeight() >> 1) + twPrefix;
                            xOff = barX - (twPrefix >> 1);
                            if (arg1 == 0) drawProgressBar(barX, textY, rowHeight(), fontHeight(3), saveData[2]);
                            else drawProgressBar(barX, textY, rowHeight(), fontHeight(3), saveData[arg1]);
                        }

                        // Check Selection Logic
                        if (arg2 == 1) { // Disabled
                            renderColor = 0x555555;
                        } else if (i == selectedItem) {
                            renderColor = 0xFFFFFF;
                            if (type == 4) labelMode = 7;
                            else if (type == 5) {
                                int valFlag = 0;
                                if (arg1 == 0) { if (saveData[2] != 0) valFlag = 1; }
                                else { if (saveData[arg1] != 0) valFlag = 1; }
                                labelMode = valFlag + 10;
                            }
                            else labelMode = 5;
                        }

                        // Draw Text
                        graphics.setColor(renderColor);
                        drawText(3, text, xOff, textY, 17);

                        // Draw Sliding Arrows
                        if ((type == 5 || type == 6) && i == selectedItem) {
                            String suffix = "";
                            if (type == 5) suffix = " : ";
                            int twStr = textWidth(3, new StringBuffer().append(strings[dataTable[1111 + ((idx >> 2) * 4 + 3)]]).append(suffix).toString());
                            int off = 1;
                            if (type == 5) off = rowHeight();
                            drawArrowPair(true, true, twStr + off + 2 + 3, textY);
                        }

                        textY += fontHeight(3);
                    }

                    // Draw Scroll Arrows (Fixed Position)
                    if (firstVisibleItem > 0) hasUp = true;
                    if (firstVisibleItem < itemCount - visibleItems) hasDown = true;
                    drawScrollArrows(hasUp, hasDown);
                    drawLabels(labelMode, cmd);
                    break;

                case 1: // TextBox Mode
                    graphics.setColor(0xFFFFFF);
                    drawWrappedText(3, 7, 68, scrollPos >> 10);
                    hasUp = false;
                    if (pageIndex > 0 || scrollPos > 0) hasUp = true;
                    hasDown = false;
                    if (pageIndex < cardCount - 1) hasDown = true;

                    drawScrollArrows(hasUp, hasDown);
                    drawLabels(-1, cmd);
                    break;

                case 2:
                    updateMenuMode(menuStack[animFrame]);
                    break;

                default:
                    break;
            }
        }
    }

    private static void adjustVolume(int state, int direction) {
        if (state == 0) { // Volume
            if (direction == 100) { // Toggle Mute/Max
                if (saveData[2] > 0) saveData[2] = 0;
                else saveData[2] = 64;
            } else if (direction > 0) { // Increase
                saveData[2] += 8;
                if (saveData[2] > 64) saveData[2] = 0;
            } else { // Decrease
                saveData[2] -= 8;
                if (saveData[2] < 0) saveData[2] = 64;
            }

            if (saveData[2] == 0) saveData[0] = 0;
            else { saveData[0] = 1; loadSounds(); }

            setVolume(saveData[2]);
            playSound(3, 0x80, 1);
        }
    }

    private static int rowHeight() { return 60; }

    private static void drawProgressBar(int x, int y, int width, int height, int value) {
        int blockTotal = 8;
        int step16 = (width << 8) / blockTotal;

        for (int i = 0; i < blockTotal; i++) {
            if (((value * blockTotal) >> 6) > i) graphics.setColor(0xFFFFFF);
            else graphics.setColor(0x444444);
            graphics.fillRect(x + (i * (step16 >> 8)), y + 1, (step16 >> 8) - 1, height - 2);
        }
    }

    // ----- TOUCH LOGIC -----
    private static boolean isDragging() {
        boolean dragging = false;
        if (dragStartTime + colIndex > currentTime) dragging = true;
        return dragging;
    }

    private static void beginDrag(int startX, int startY) {
        dragStartScroll = scrollPos;
        dragStartTime = currentTime;
        dragDistance = startY;
        colIndex = startX;
        scrollVelocity = 0;
    }

    private static void applyFling(int velocity) {
        scrollVelocity += velocity;
        dragDistance = 0;
    }

    private static void clampScroll() {
        if (scrollPos < 0) scrollPos = 0;
        else if (scrollPos > (itemAttributes[cardCount - 1] << 10)) scrollPos = itemAttributes[cardCount - 1] << 10;
    }

    private static void updateScroll() {
        if (statusText == null) return;
        if (dragStartTime + colIndex > currentTime && colIndex != 0) {
            // Eased movement towards the drag target
            int offset = (currentTime - dragStartTime) - (colIndex >> 1);
            int distFromCenter = offset < 0 ? -offset : offset;
            int half = (colIndex >> 1);
            int distValue = half - distFromCenter;
            int xStep = distValue * distValue / (colIndex >> 1);
            xStep = half - xStep;
            if (offset < 0) xStep = -xStep;
            xStep = xStep + (colIndex >> 1);
            scrollPos = dragStartScroll + (xStep * dragDistance / colIndex);
            return;
        } else if (scrollVelocity != 0) {
            // Fling with friction in 10 ms steps
            for (actionCode += frameDelta; actionCode > 10; actionCode -= 10) {
                scrollPos += scrollVelocity;
                dragStartScroll = scrollPos;
                scrollVelocity = (scrollVelocity * 920) >> 10;
                if (scrollVelocity > -10 && scrollVelocity < 10) scrollVelocity = 0;
                clampScroll();
            }
        } else scrollPos = dragStartScroll + dragDistance;
        clampScroll();
        for (int i = 0; i < cardCount; i++) {
            if (itemAttributes[i] <= scrollPos >> 10 && itemAttributes[i + 1] > scrollPos >> 10) {
                pageIndex = i;
                break;
            }
        }
    }

    private static void setInputState(int state, boolean permanent) {
        if (permanent) savedInputState = state;
        inputState = state;
    }

    private static void handleScrollKeys() {
        boolean canMove = (inputState & 1) != 0;
        if (canMove) {
            if (isKeyHeld(131085) && !isDragging() && (pageIndex > 0 || scrollPos > 0)) {
                applyFling(-frameDelta * 48);
            }
            if (isKeyHeld(131087) && !isDragging() && pageIndex < cardCount - 1) {
                applyFling(frameDelta * 48);
            }
        }
    }

    private static boolean consumeKey(int keyCode) {
        if ((inputState & 1) == 1) {
            if (keyMatches(keyCode, 131085)) { moveSelection(4); return true; }
            else if (keyMatches(keyCode, 131087)) { moveSelection(2); return true; }
        }
        return false;
    }

    // ----- TEXT LAYOUT -----

    private static void wrapText(int fontId, String text, int lineWidth, int direction, boolean saveParams) {
        layoutTextRuns(-1, fontId, text, lineWidth - 2, direction, saveParams, true);
        cursorX = direction / fontHeight(fontId);
        if (cursorX < 1) cursorX = 1;
        cursorY = 1;
        for (int line = 1; line < fadeLevel; ++line) {
            if (itemAttributes[line] - itemAttributes[pageIndex] >= fadeTimer) {
                pageIndex = line - 1;
                cursorY++;
            }
        }
        doorCount = cardCount - 1;
    }

    /**
     * Splits text into positioned runs. Control codes: 19 font, 25 inline object,
     * 27 colour, 28 floating object (each followed by a number and ':'),
     * 20..22 alignment (left, right, centre).
     */
    private static void layoutTextRuns(int cardType, int fontId, String text, int width, int lineSpacing,
            boolean saveParams, boolean centered) {
        pageIndex = 0;
        fadeLevel = 0;
        prepareTextLayout();
        scrollPos = 0;
        beginDrag(0, 0);
        int lastPaintTime = (int) System.currentTimeMillis();
        layoutReady = false;

        if (saveParams) {
            animDelay = cardType;
            savedFont = fontId;
            ammo = width;
            savedHeight = lineSpacing;
            savedText = text;
            savedCentered = centered;
        }

        layoutType = cardType;
        statusText = null;
        statusText = text;
        fadeTimer = lineSpacing;
        glyphDataLength = 0;
        cardCount = 0;
        maxLineWidth = 0;

        int runPos = 0;
        int charPos = 0;
        int runX = 0;
        int lineY = 0;
        int lineHeight = fontHeight(fontId);
        int spaceWidth = textWidth(fontId, " ");
        int lineMax = 0;
        int align = centered ? 2 : 0;
        itemAttributes[0] = 0;
        int linesDrawn = 1;
        int penX = 0;
        int rightEdge = width;
        int rectPos = 0;
        int reservedA = 0;
        int reservedB = 0;
        int indentLeft = 0;
        int indentRight = rightEdge;
        int floatBottom = -1;
        int rectLineStart = 0;
        int rectAlignStart = 0;
        int wordWidth = 0;
        int runLineStart = 0;
        boolean alignChanged = false;
        int runAlignStart = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;
        int textLen = text.length();

        while (charPos < textLen) {
            // Keep the loading screen alive during long layouts
            if ((!cacheFonts || !fontsLoaded && cacheFonts) && (int) (System.currentTimeMillis() - lastPaintTime) > 250) {
                showLoadingScreen();
                lastPaintTime = (int) System.currentTimeMillis();
            }

            char c = text.charAt(charPos);
            charPos++;
            boolean endLine = false;
            boolean hardBreak = false;

            switch (c) {
                case 10: // NewLine
                    if (lineY < floatBottom - lineMax) {
                        lineY = floatBottom - lineMax;
                    }
                    floatBottom = -1;
                    endLine = true;
                    hardBreak = true;
                    break;

                case 19: // Set Font
                case 25: // Inline object
                case 27: // Set Colour
                case 28: // Floating object
                {
                    int tagStart = charPos - 1;
                    int code = 0;
                    for (; text.charAt(charPos) != ':'; charPos++) {
                        code = code * 10 + (text.charAt(charPos) - 48);
                    }
                    charPos++;

                    if (c != 25 && c != 28) {
                        if (c == 27) {
                            mapTiles[runPos++] = (short) -(code + 1 + 0x3FFF);
                            break;
                        }
                        mapTiles[runPos++] = (short) -(code + 1);
                        fontId = getSideCount(code);
                        spaceWidth = textWidth(fontId, " ");
                        lineHeight = fontHeight(fontId);
                        if (penX == lineStartX) lineMax = lineHeight;
                        break;
                    }

                    int size = getColorForCode(code);
                    int codeWidth = (size >> 16) & 0xFFFF;
                    int codeHeight = size & 0xFFFF;

                    if (c == 25) {
                        runX = penX;
                        if ((penX += codeWidth) > rightEdge && width >= codeWidth) {
                            charPos = tagStart;
                            endLine = true;
                            break;
                        }
                        rectRuns[rectPos++] = (short) code;
                        rectRuns[rectPos++] = (short) runX;
                        rectRuns[rectPos++] = (short) lineY;
                        rectRuns[rectPos++] = (short) codeHeight;
                        if (lineMax < codeHeight) lineMax = codeHeight;
                        lineEndX = penX;
                        if (charPos == textLen) endLine = true;
                        break;
                    }

                    if (penX == 0) {
                        switch (align) {
                            case 0: // Left Align
                                runX = 0;
                                indentLeft = codeWidth;
                                penX = codeWidth;
                                break;
                            case 1: // Right Align
                            {
                                int left = width - codeWidth;
                                runX = left;
                                indentRight = left;
                                rightEdge = left;
                                break;
                            }
                            case 2: // Center Align
                                runX = (width - codeWidth) / 2;
                                lineMax = codeHeight;
                                endLine = true;
                                hardBreak = true;
                                for (int y = lineHeight; y < codeHeight; y += lineHeight) {
                                    itemAttributes[linesDrawn] = (short) (lineY + y);
                                    linesDrawn++;
                                }
                                break;
                            default:
                                break;
                        }
                        lineStartX = penX;
                        floatBottom = lineY + codeHeight + 2;
                        rectRuns[rectPos++] = (short) code;
                        rectRuns[rectPos++] = (short) runX;
                        rectRuns[rectPos++] = (short) lineY;
                        rectRuns[rectPos++] = (short) codeHeight;
                        rectLineStart = rectPos;
                        rectAlignStart = rectPos;
                        break;
                    }
                    endLine = true;
                    hardBreak = true;
                    charPos = tagStart;
                    break;
                }

                case 20: // Left Align
                case 21: // Right Align
                case 22: // Center Align
                    alignChanged = true;
                    nextAlign = c - 20;
                    if (centered && align == 1 && nextAlign == 0 && penX > lineStartX) endLine = true;
                    if (align == 2 && nextAlign != 2 && penX > lineStartX) endLine = true;
                    break;

                case 32: // Space
                    if (penX > lineStartX) penX += spaceWidth;
                    while (charPos < textLen && text.charAt(charPos) == ' ') charPos++;
                    break;

                default: // Word Wrapping
                {
                    charPos--;
                    int wordStart = charPos;
                    int wordBreak = -1;
                    int currentLineWidth = rightEdge - penX;
                    boolean breakAfter = false;
                    int realLineWidth = indentRight - indentLeft;

                    for (; charPos <= textLen; charPos++) {
                        int nextChar = (charPos == textLen) ? -1 : (int) text.charAt(charPos);

                        // Break words on space/line break/control chars
                        if (nextChar == 32 || nextChar == 10 || nextChar == 9
                                || nextChar >= 19 && nextChar <= 28 || nextChar == -1) {
                            int wordW = textWidth(fontId, text.substring(wordStart, charPos));

                            if (wordW > currentLineWidth) {
                                if (wordBreak >= 0) {
                                    charPos = wordBreak;
                                    if (nextChar == 32 && wordW - wordWidth < realLineWidth) breakAfter = true;
                                    break;
                                }
                                if (currentLineWidth < realLineWidth && wordW < realLineWidth) {
                                    charPos = wordStart;
                                    endLine = true;
                                    break;
                                }

                                // Word longer than a line: split it by characters
                                charPos = wordStart + 1;
                                int wordFit;
                                int lastFit = wordFit = textWidth(fontId, text.substring(wordStart, charPos));
                                for (; wordFit < currentLineWidth; wordFit = textWidth(fontId, text.substring(wordStart, charPos))) {
                                    charPos++;
                                    lastFit = wordFit;
                                }
                                wordWidth = lastFit;
                                if (wordStart == --charPos) {
                                    if (wordFit < realLineWidth) {
                                        endLine = true;
                                        break;
                                    }
                                    charPos++;
                                    wordWidth = textWidth(fontId, text.substring(wordStart, charPos));
                                }
                                break;
                            }

                            wordBreak = charPos;
                            wordWidth = wordW;
                            if (nextChar != 32) {
                                while (text.charAt(charPos - 1) == ' ') charPos--;
                                int trimmed = 0;
                                if (charPos > wordStart) trimmed = textWidth(fontId, text.substring(wordStart, charPos));
                                wordWidth = trimmed;
                                break;
                            }
                        }
                    }

                    if (!endLine) {
                        runX = penX;
                        lineEndX = penX += wordWidth;
                        mapTiles[runPos++] = (short) wordStart;
                        mapTiles[runPos++] = (short) (charPos - wordStart);
                        mapTiles[runPos++] = (short) runX;
                        mapTiles[runPos++] = (short) lineY;
                        mapTiles[runPos++] = (short) wordWidth;
                        mapTiles[runPos++] = (short) lineHeight;

                        if (breakAfter) endLine = true;
                        if (lineMax < lineHeight) lineMax = lineHeight;
                    }
                    break;
                }
            }

            if (charPos == textLen) endLine = true;

            // Apply horizontal alignment to the finished segment
            if (alignChanged || endLine) {
                if (maxLineWidth < penX) maxLineWidth = penX;

                if (align != 0) {
                    int shift = rightEdge - lineEndX;
                    if (align == 2) shift = (shift + 1) / 2;

                    while (runAlignStart < runPos) {
                        if (mapTiles[runAlignStart] >= 0) {
                            mapTiles[runAlignStart + 2] += shift;
                            runAlignStart += 6;
                        } else {
                            runAlignStart++;
                        }
                    }

                    while (rectAlignStart < rectPos) {
                        rectRuns[rectAlignStart + 1] += shift;
                        rectAlignStart += 4;
                    }

                    if (align == 1) {
                        maxLineWidth = rightEdge;
                        penX = lineStartX;
                        rightEdge = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        penX = lineEndX;
                    } else {
                        penX = lineStartX;
                        rightEdge -= lineEndX;
                    }
                } else {
                    runAlignStart = runPos;
                    rectAlignStart = rectPos;
                }

                lineStartX = penX;
                alignChanged = false;
                align = nextAlign;
            }

            // Finish the line: centre runs vertically and advance
            if (endLine) {
                while (runLineStart < runPos) {
                    if (mapTiles[runLineStart] >= 0) {
                        mapTiles[runLineStart + 3] += (lineMax - mapTiles[runLineStart + 5]) / 2;
                        runLineStart += 6;
                    } else {
                        runLineStart++;
                    }
                }

                while (rectLineStart < rectPos) {
                    rectRuns[rectLineStart + 2] += (lineMax - rectRuns[rectLineStart + 3]) / 2;
                    rectLineStart += 4;
                }

                lineY += lineMax;
                if (hardBreak) lineY += 0;

                lineMax = lineHeight;
                if (lineY > floatBottom) {
                    penX = 0;
                    rightEdge = width;
                    indentLeft = 0;
                    indentRight = width;
                } else {
                    penX = indentLeft;
                    rightEdge = indentRight;
                }

                lineStartX = penX;
                lineEndX = penX;
                itemAttributes[linesDrawn] = (short) lineY;
                linesDrawn++;
            }
        }

        while (lineY <= floatBottom) {
            lineY += lineHeight;
            itemAttributes[linesDrawn] = (short) lineY;
            linesDrawn++;
        }

        contentHeight = lineY;
        glyphDataLength = runPos;
        mapY = rectPos;

        fadeLevel = linesDrawn;
        while (linesDrawn > 1) {
            linesDrawn--;
            if (itemAttributes[fadeLevel - 1] - itemAttributes[linesDrawn - 1] > lineSpacing) {
                linesDrawn++;
                break;
            }
        }

        cardCount = linesDrawn;
        layoutReady = true;
        layoutPending = false;
    }

    private static void drawWrappedText(int fontId, int x, int y, int scroll) {
        if (!layoutReady) return;

        // Cache current graphics state
        int currentColor = graphics.getColor();
        int baseFont = fontId;
        int i = 0;
        int reservedA = 0;

        int guiClipX = clipX;
        int guiClipY = clipY;
        int guiClipW = clipWidth;
        int guiClipH = clipHeight;
        int maxRight = guiClipX + guiClipW;
        int maxBottom = guiClipY + guiClipH;
        int reservedB = 0;
        int top = y - 1;
        int reservedC = 0;
        int maxY = top + panelHeight - (cellTotal - panelMargin << 1) + 2;

        // Apply temporary cropping
        int drawClipX = 0 > guiClipX ? 0 : guiClipX;
        int drawClipY = top > guiClipY ? top : guiClipY;
        setClipRect(drawClipX, drawClipY, (240 < maxRight ? 240 : maxRight) - drawClipX,
                (maxY < maxBottom ? maxY : maxBottom) - drawClipY);

        int offsetY = scroll;

        // Render text runs; negative entries switch font or colour
        while (i < glyphDataLength) {
            if (mapTiles[i] >= 0) {
                int virtualY = mapTiles[i + 3] - offsetY;
                if (virtualY > -mapTiles[i + 5] && virtualY <= fadeTimer) {
                    int drawY = virtualY + y;
                    int drawX = x + mapTiles[i + 2];
                    short start = mapTiles[i];
                    drawText(fontId, statusText.substring(start, start + mapTiles[i + 1]), drawX, drawY, 20);
                } else if (virtualY >= 0) {
                    break;
                }
                i += 6;
                continue;
            }

            int cmd = -mapTiles[i] - 1;
            if (cmd < 0x3FFF) { // Font Command
                fontId = cmd == 0 ? baseFont : getSideCount(cmd);
            } else { // Colour Command
                cmd -= 0x3FFF;
                graphics.setColor(cmd == 0 ? currentColor : getWhiteColor());
            }
            i++;
        }

        // Draw embedded objects
        for (int r = 0; r < mapY; r += 4) {
            int virtualY = rectRuns[r + 2] - offsetY;
            if (virtualY >= -rectRuns[r + 3] && virtualY < fadeTimer) {
                int drawX = x + rectRuns[r + 1];
                drawCode(rectRuns[r], drawX, virtualY + y);
            } else if (virtualY >= 0) {
                break;
            }
        }

        // Restore Clip
        setClipRect(guiClipX, guiClipY, guiClipW, guiClipH);
        graphics.setColor(currentColor);
    }
}
