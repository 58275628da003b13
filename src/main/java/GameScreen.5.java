import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] scores;
    public static int pointerX;
    public static int pointerY;
    public static final byte[] chunkPlte;
    public static final byte[] endChunkType;
    public static final byte[] dataChunkType;
    public static byte[] buffer;
    public static int bufferPos;
    public static int frameLength;
    public static int frameIndex;
    public static int frameStart;
    public static int currentTick;
    public static int lastTick;
    public static int frameDelta;
    public static boolean keyPressed;
    public static int keyCode;
    public static boolean repaintPending;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZoom;
    public static byte[] dataBytes;
    public static short[] dataTable;
    public static int[] transforms;
    public static boolean showLoadingImage;
    public static byte defaultOption;
    public static DataInputStream resourceStream;
    public static String[] strings;
    public static Graphics graphics;
    public static boolean messageResetsInput;
    public static boolean fullRefresh;
    public static int scrollMin;
    public static int scrollMax;
    public static int contentWidth;
    public static int viewHeight;
    public static int scrollPos;
    public static int scrollVelocity;
    public static int colIndex;
    public static int dragStart;
    public static int dragTime;
    public static int scrollTarget;
    public static int actionCode;
    public static int scrollStep;
    public static int comboCount;
    public static int scrollSpeed;
    public static short[] itemAttributes;
    public static int fadeLevel;
    public static int fadeTimer;
    public static int contentHeight;
    public static int verticalAlign;
    public static int doorCount;
    public static int lowerSoftKey;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    public static int cursorX;
    public static int cursorY;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int bannerX;
    public static int bannerY;
    public static int drawTopBar;
    public static int textFont;
    public static int pageIndex;
    public static Random random;
    public static byte playerCount;
    public static byte channelState;
    public static byte activeLane;
    public static byte[] alive;
    public static short animFrame;
    public static int[] popupData;
    public static byte popupCount;
    public static byte[] freeList;
    public static byte[] activeListA;
    public static byte[] activeListB;
    public static byte[] listNodes;
    public static int[] particleData;
    public static int[] particleFrames;
    public static int hoverCol;
    public static byte loadingStep;
    public static short bonusPoints;
    public static int flushMoves;
    public static int recomputeScore;
    public static int clickCount;
    public static int fillCount;
    public static short offsetX;
    public static short cachedSetting;
    public static byte messageBlock;
    public static short animTick;
    public static byte topBorderFlag;
    public static short[] sineTable;

    private static void drawAlignedText(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean saveBox) {
        wrapText(font, text, width - (padX << 1), height - (padY << 1), saveBox);
        clipX = x + padX;
        clipY = y + padY;
        clipWidth = width - (padX << 1);
        clipHeight = height - (padY << 1);
        bannerX = clipX;
        bannerY = clipY;
        int textHeight = contentHeight;
        if (textHeight < clipHeight) {
            bannerY += clipHeight - textHeight >> 1;
        }

        if (align != 0) {
            if (verticalAlign == 1) {
                int spareHeight = height - (padY << 1) - textHeight;
                if ((align & 4) != 0 && (align & 8) != 0) {
                    clipY += spareHeight >> 1;
                    clipHeight -= spareHeight;
                } else if ((align & 4) != 0) {
                    bannerY = clipY + clipHeight - textHeight;
                    clipY = bannerY;
                    clipHeight = textHeight;
                } else if ((align & 8) != 0) {
                    bannerY = clipY;
                    clipHeight = textHeight;
                }
            }

            int spareWidth = width - (padX << 1) - drawTopBar;
            if ((align & 1) != 0 && (align & 2) != 0) {
                clipX += spareWidth >> 1;
                clipWidth -= spareWidth;
            } else if ((align & 1) != 0) {
                clipX += spareWidth >> 1;
                clipWidth -= spareWidth >> 1;
            } else if ((align & 2) != 0) {
                clipWidth -= spareWidth >> 1;
            }
        }

        clipX -= padX;
        clipY -= padY;
        clipWidth += padX << 1;
        clipHeight += padY << 1;
        textFont = font;
        pageIndex = 0;
        if (saveBox) {
            lowerSoftKey = clipX;
            savedClipY = clipY;
            savedClipWidth = clipWidth;
            savedClipHeight = clipHeight;
            cursorX = bannerX;
            cursorY = bannerY;
        }

    }

    private static boolean moveSelection(int direction) {
        if (direction == 4 && (scrollPos & 1023) != 0 && !isDragging()) {
            beginDrag(250, -(scrollPos - (itemAttributes[pageIndex] << 10)));
            return true;
        }
        if (direction == 2 && ++pageIndex > doorCount) {
            pageIndex = doorCount;
            return false;
        }
        if (direction == 4 && --pageIndex < 0) {
            pageIndex = 0;
            return false;
        }
        beginDrag(250, (itemAttributes[pageIndex] << 10) - scrollPos);
        return true;
    }

    private static boolean jumpSelection(int direction) {
        if (direction == 1) {
            int next = pageIndex + 1;

            while (next < fadeLevel) {
                if (itemAttributes[next] - itemAttributes[pageIndex] <= fadeTimer && next <= doorCount) {
                    ++next;
                    continue;
                }

                --next;
                if (pageIndex != next) {
                    pageIndex = next;
                } else {
                    ++pageIndex;
                }

                beginDrag(500, (itemAttributes[pageIndex] << 10) - scrollPos);
                return true;
            }
        }
        if (direction == 3) {
            if (pageIndex == 0) {
                return false;
            }
            int startIndex = pageIndex;

            do {
                if (pageIndex <= 0) {
                    pageIndex = 0;
                    beginDrag(500, (itemAttributes[pageIndex] << 10) - scrollPos);
                    return true;
                }

                --pageIndex;
            } while (itemAttributes[startIndex] - itemAttributes[pageIndex] <= fadeTimer);

            ++pageIndex;
            if (startIndex == pageIndex) {
                --pageIndex;
            }

            beginDrag(500, (itemAttributes[pageIndex] << 10) - scrollPos);
            return true;
        }
        return false;
    }

    private static int glyphIndex(int font, char ch) {
        for(int i = 0; i < dataTable[39 + (font + 1 - 3)] - dataTable[39 + (font - 3)]; ++i) {
            if (dataTable[42 + (dataTable[39 + (font - 3)] + i)] == ch) {
                return i;
            }
        }

        return 0;
    }

    private static int measureText(int font, String text) {
        int width = 0;

        for(int i = 0; i < text.length(); ++i) {
            int glyph = glyphIndex(font, text.charAt(i));
            width += dataBytes[dataTable[30 + (font - 3)] + glyph];
        }

        return width;
    }

    private static void drawGlyphs(int font, String text, int x, int y) {
        for(int i = 0; i < text.length(); ++i) {
            int glyph = glyphIndex(font, text.charAt(i));
            short frame;
            if ((frame = dataTable[1230 + (dataTable[1227 + (font - 3)] + glyph)]) > 0) {
                drawFrame(frame - 1, x + dataBytes[514 + (dataTable[33 + (font - 3)] + glyph)], y + dataBytes[1028 + (dataTable[36 + (font - 3)] + glyph)], 20, 0);
            }

            x += dataBytes[dataTable[30 + (font - 3)] + glyph];
        }

    }

    private static int absValue(int value) {
        if (value < 0) {
            value = -value;
        }

        return value;
    }

    private static int randomPositive() {
        if (random == null) {
            random = new Random();
        }

        return absValue(random.nextInt());
    }

    private static short[] buildSineTable(int precision, boolean quarterShift) {
        short[] table = new short[512];
        int scale = 30 - precision;
        int start = quarterShift ? 128 : 0;
        long previous = 1073741824L;
        long current = 1073660973L;
        table[start    ] = (short)((int)(previous >> scale));
        table[start + 1] = (short)((int)(current >> scale));

        // cosine recurrence in 2^30 fixed point: next = 2cos(step) * current - previous
        for(int i = 2; i < 128; ++i) {
            long next = (current * 2147321946L >> 30) - previous;
            table[start + i & 511] = (short)((int)(next >> scale));
            previous = current;
            current = next;
        }

        for(int i = 127; i >= 0; --i) {
            table[start + 256 - i & 511] = (short)(-table[start + i & 511]);
        }

        for(int i = 255; i > 0; --i) {
            table[start + 256 + i & 511] = (short)(-table[start + i & 511]);
        }

        return table;
    }

    private static void allocChannels() {
        alive = new byte[4];
    }

    private static void resetChannels() {
        playerCount = 1;
        channelState = 0;
        animFrame = 0;
        activeLane = 0;
        alive[0] = 0;
        alive[1] = 1;

        for(int i = 2; i < 4; ++i) {
            alive[i] = 5;
        }

    }

    private static void allocStack() {
        popupData = new int[20];
        popupCount = 0;
    }

    private static void freeStack() {
        popupData = null;
    }

    private static void removeStackEntry(int index) {
        if (popupCount == 1) {
            popupCount = 0;
        } else {
            int last = (popupCount - 1) * 5;
            int base = index * 5;
            popupData[base]     = popupData[last];
            popupData[base + 1] = popupData[last + 1];
            popupData[base + 2] = popupData[last + 2];
            popupData[base + 3] = popupData[last + 3];
            popupData[base + 4] = popupData[last + 4];
            --popupCount;
        }
    }

    private static void pushStackEntry(int x, int y, int value, int velocityY) {
        int base = popupCount * 5;
        popupData[base] = x;
        popupData[base + 1] = y;
        popupData[base + 2] = 0;
        popupData[base + 3] = velocityY << 2;
        popupData[base + 4] = value << 24;
        ++popupCount;
    }

    private static void clearStack() {
        popupCount = 0;
    }

    private static void drawScorePopups() {
        for(int i = 0; i < popupCount; ++i) {
            int base = i * 5;
            int x = popupData[base];
            int y = popupData[base + 1];
            int velocityX = popupData[base + 2];
            int velocityY = popupData[base + 3];
            int value = popupData[base + 4] >> 24;
            int age = popupData[base + 4] & 16777215;
            int newAge = age + frameDelta;
            if (newAge > 1024) {
                removeStackEntry(i);
                if (value > 0) {
                    animTick += value;
                }

                --i;
            } else {
                int newVelocityY = velocityY - frameDelta;
                int newX = x + velocityX * frameDelta;
                int newY = y + (newVelocityY * frameDelta >> 2);
                popupData[base] = newX;
                popupData[base + 1] = newY;
                popupData[base + 2] = velocityX;
                popupData[base + 3] = newVelocityY;
                popupData[base + 4] = value << 24 | newAge;
                graphics.setColor(16777215);
                drawText(3, (new StringBuffer()).append(value).toString(), newX >> 12, newY >> 12, 17);
            }
        }

    }

    // list head: [0] first node, [1] last node, [2] count
    private static void resetListHead(byte[] list) {
        list[0] = -1;
        list[1] = -1;
        list[2]         = 0;
    }

    // node record: [0] id, [1] next, [2] previous
    private static void listAppend(byte[] list, int node) {
        int offset = node << 2;
        if (list[0] == -1) {
            list[0] = (byte)node;
            list[1] = (byte)node;
            listNodes[offset + 1] = -1;
            listNodes[offset + 2] = -1;
        } else {
            int tailOffset = list[1] << 2;
            listNodes[tailOffset + 1] = (byte)node;
            listNodes[offset + 2] = list[1];
            listNodes[offset + 1] = -1;
            list[1] = (byte)node;
        }

        ++list[2];
    }

    private static void listUnlink(byte[] list, int node) {
        int offset = node << 2;
        byte prev = listNodes[offset + 2];
        byte next = listNodes[offset + 1];
        if (prev != -1) {
            listNodes[(prev << 2) + 1] = next;
        } else {
            list[0] = next;
        }

        if (next != -1) {
            listNodes[(next << 2) + 2] = prev;
        } else {
            list[1] = prev;
        }

        --list[2];
    }

    private static void initLinkedLists(int nodeCount) {
        freeList = new byte[3];
        activeListA = new byte[3];
        resetListHead(freeList);
        resetListHead(activeListA);
        activeListB = new byte[3];
        resetListHead(activeListB);
        listNodes = new byte[nodeCount << 2];
        particleData = new int[nodeCount << 3];

        for(int i = 0; i < nodeCount; ++i) {
            listNodes[i << 2] = (byte)i;
            listAppend(freeList, i);
        }

        particleFrames = new int[10];
        particleFrames[0] = 117440863;
        particleFrames[1] = 117440871;
        particleFrames[6] = 367;
        particleFrames[2] = 368;
        particleFrames[3] = 369;
        particleFrames[4] = 370;
        particleFrames[5] = 371;
        particleFrames[7] = 372;
        particleFrames[8] = 373;
        particleFrames[9] = 117440886;
    }

    private static void releaseLists() {
        listNodes = null;
        particleData = null;
        particleFrames = null;
        freeList = null;
        activeListA = null;
        activeListB = null;
    }

    private static int pollFreeNode(byte[] list) {
        // free list is empty
        byte tail;
        if((tail = freeList[1]) == -1) {
            return -1;
        }

        byte node = listNodes[tail << 2]; // last node of the free list
        listUnlink(freeList, node);  // unlink it from the free list
        listAppend(list, node); // append to target list

        return node;
    }

    private static void freeNode(byte[] list, int node) {
        listUnlink(list, node);
        listAppend(freeList, node);
    }

    private static void updateListA() {
        byte next;
        for(byte node = activeListA[0]; node != -1; node = next) {
            next = listNodes[(node << 2) + 1];
            updateParticleA(node);
        }

    }

    private static void updateListB() {
        byte next;
        for(byte node = activeListB[0]; node != -1; node = next) {
            next = listNodes[(node << 2) + 1];
            updateParticleB(node);
        }

    }

    private static void drawListA() {
        for(byte node = activeListA[0]; node != -1; node = listNodes[(node << 2) + 1]) {
            drawParticleA(node);
        }

    }

    private static void drawListB() {
        for(byte node = activeListB[0]; node != -1; node = listNodes[(node << 2) + 1]) {
            drawParticleB(node);
        }

    }

    // particle record: [0] x, [1] y, [2] z, [3] dx, [4] dy, [5] dz, [6] life, [7] frame set | decay shift << 8
    private static void spawnParticleA(int x, int y, int angle, int speed, int vz, int life, int decayShift, int frameSet) {
        // move the first free node into activeListA
        int node = pollFreeNode(activeListA);
        if(node == -1) {
            return;
        }
        particleData[ node << 3       ] = (x << 12); // x
        particleData[(node << 3) + 1 ] = (y << 12); // y
        particleData[(node << 3) + 2 ] = 0;         // z
        particleData[(node << 3) + 3 ] = sineTable[angle      ] / speed; // dx
        particleData[(node << 3) + 4 ] = sineTable[(angle + 128) & 511] / speed; // dy
        particleData[(node << 3) + 5 ] = vz;   // dz
        particleData[(node << 3) + 6 ] = life; // life
        particleData[(node << 3) + 7] &= -256; // clear frame set
        particleData[(node << 3) + 7] |= frameSet; // set frame set
        particleData[(node << 3) + 7] &= -65281; // clear decay shift
        particleData[(node << 3) + 7] |= decayShift << 8; // set decay shift
    }

    private static void updateParticleA(int node) {
        int life = particleData[(node << 3) + 6] - (frameDelta << (particleData[(node << 3) + 7] >> 8) & 255);
        particleData[(node << 3) + 6] = life;
        if(life > 2047)
            return;
        // get coordinates and velocities
        int x = particleData[ node << 3      ];
        int y = particleData[(node << 3) + 1];
        int z = particleData[(node << 3) + 2];
        int dx = particleData[(node << 3) + 3];
        int dy = particleData[(node << 3) + 4];
        int deltaZ = particleData[(node << 3) + 5];
        // update position
        int newX = x + dx * frameDelta;
        int newY = y + dy * frameDelta;

        // bounce off the ground, losing some speed
        int newZ;
        if((newZ = z + deltaZ * frameDelta) < 0) {
            deltaZ = -(deltaZ * 13 >> 4);
            newZ = 0;
        }
        // gravity
        int newDeltaZ = deltaZ - (frameDelta << 1);

        // life ran out: return node to the free list
        if(life <= 0)  {
            freeNode(activeListA, node);
            return;
        }

        // else save updated values
        particleData[ node << 3       ] = newX;
        particleData[(node << 3) + 1 ] = newY;
        particleData[(node << 3) + 2] = newZ;
        particleData[(node << 3) + 5] = newDeltaZ;
    }

    private static void drawParticleA(int node) {
        // get coordinates
        int x =  particleData[ node << 3       ] >> 12;
        int y = (particleData[(node << 3) + 1 ] >> 12) ;
        int z = (particleData[(node << 3) + 2 ] >> 12) ;
        int frameInfo = particleFrames[particleData[(node << 3) + 7] & 255];
        int frameMask = frameInfo >> 24 & 255;
        int baseFrame = frameInfo & 16777215;
        int step = particleData[(node << 3) + 6] >> 8;
        // too much life left: not drawn yet
        if ( step > 8 )
            return;
        // draw particle
        drawFrame(
                baseFrame + (step & frameMask),
                x - offsetX,
                y - z - cachedSetting,
                3,
                0
        );
    }

    private static void spawnParticleB(int x, int y, int angle, int speed, int accelY, int life, int frameSet) {
        // get new node from free list, if none return
        int node = pollFreeNode(activeListB);
        if(node == -1) {
            return;
        }
        particleData[ node << 3       ] = (x << 12); // x
        particleData[(node << 3) + 1 ] = (y << 12); // y
        particleData[(node << 3) + 3 ] = sineTable[angle      ] / speed; // dx
        particleData[(node << 3) + 4 ] = sineTable[(angle + 128) & 511] / speed; // dy
        particleData[(node << 3) + 5 ] = accelY;   // change of dy
        particleData[(node << 3) + 6 ] = life; // life
        particleData[(node << 3) + 7] &= -256; // clear frame set
        particleData[(node << 3) + 7] |= frameSet; // set frame set
        particleData[(node << 3) + 7] &= -65281; // clear decay shift
        particleData[(node << 3) + 7] |= 256; // decay shift 1
    }

    private static void updateParticleB(int node) {
        int life = particleData[(node << 3) + 6] - (frameDelta << (particleData[(node << 3) + 7] >> 8) & 255); // decrement life
        particleData[(node << 3) + 6] = life;
        if(life > 2047)
            return;

        int x   = particleData[ node << 3       ];//x
        int y   = particleData[(node << 3) + 1 ];//y
        int dx  = particleData[(node << 3) + 3 ];//dx
        int dy  = particleData[(node << 3) + 4 ];//dy

        int newX = x + dx * frameDelta;
        int newY = y + dy * frameDelta;
        int newDy = dy + particleData[(node << 3) + 5] * frameDelta;

        if (life > 0 && newX >> 12 >= -16 && newY >> 12 < 336) {
            particleData[ node << 3       ] = newX;
            particleData[(node << 3) + 1 ] = newY;
            particleData[(node << 3) + 4 ] = newDy;
            return;
        }
        freeNode(activeListB, node);
    }

    private static void drawParticleB(int node) {
        int mask;

        int x = particleData[ node << 3      ] >> 12;
        int y = particleData[(node << 3) + 1 ] >> 12;
        int frameInfo = particleFrames[particleData[(node << 3) + 7] & 255];
        int frameMask = frameInfo >> 24 & 255;
        mask = frameInfo & 16777215;

        int step;
        if(  
                ((step = particleData[(node << 3) + 6] >> 8) > 8)
        ) return;

        drawFrame(
                (step & frameMask) + mask,
                x,
                y,
                3,
                0
        );

    }

    private static void advanceAnimation() {
        // step the loading animation once more than 200 ticks have passed
        if(currentTick - hoverCol > 200) {
            waitForPaint();
            hoverCol = currentTick;
            ++loadingStep;
        }
    }

    private static void drawLoadingBar() {
        graphics.setColor(13107);

        if(fullRefresh) {
            graphics.fillRect(0,0,240,320);

        } else
            graphics.fillRect(0, 158, 240, 4);

        if(showLoadingImage)
            drawFrame(2,120,160,3,0);

        graphics.setColor(16777215);
        graphics.fillRect((120 - 8) + (loadingStep & 3) * 4,179,4,4);
    }

    private static void showMessage(String text, int y) {
        if(messageBlock > 0) {
            return;
        } else {
            if(y >= 0)
                bonusPoints = (short)y;
            drawAlignedText(3, text, 15, bonusPoints, 210, 320 - bonusPoints - 54, 0, 0, 15, true);
            if(messageResetsInput)
                setInputState(-1, true);
        }
    }

    private static void drawPanel(int posX, int posY, int w, int h, int style, boolean fill) {
        drawFrame(style, posX, posY, 40, 0); // TOP LEFT
        drawFrame(style, posX + w, posY, 36, 4); // TOP RIGHT
        drawFrame(style, posX, posY + h, 24, 3); // BOTTOM LEFT
        drawFrame(style, posX + w, posY + h, 20, 2); // BOTTOM RIGHT
        int frameWidth = getFrameWidth(style + 1);
        int frameHeight = getFrameHeight(style + 1);

        int i;
        // clip to the panel including the top and left edges
        setClipRect(
                posX - frameWidth,
                posY - frameHeight,
                frameWidth + w,
                frameHeight + h
        );

        for(i = posX; i < w + posX; i += frameWidth) {
            drawFrame(style + 1, i, posY, 36, 0); // TOP
        }
        for(i = posY; i < h + posY; i += frameWidth) {
            drawFrame(style + 1, posX, i, 24, 3); // LEFT
            if(fill)
                for(int j = posX; j < w + posX; j += frameWidth) {
                    drawFrame(106, j,i,20, 0); // FILL
                }
        }
        // right edge
        setClipRect(posX, posY, w + frameHeight, h);

        for(i = posY; i < h + posY; i += frameWidth) {
            drawFrame(style + 1, posX + w, i, 20, 1);
        }
        // bottom edge
        setClipRect(posX, posY, w, frameHeight + h);
        for(i = posX; i < w + posX; i += frameWidth) {
            drawFrame(style + 1, i, posY + h, 20, 5);
        }
        setClipRect(0, 0, 240, 320);
    }

    private static void drawBackground(int h) {
        graphics.setColor(10264);
        graphics.fillRect(0, 0, 240, h);
        if(h == 294) {
            setClipRect(0, 0, 240, 320);

            for(int i = 0; i < 240; i += 24) {
                drawFrame(0, i, 294, 20, 0);

                if(topBorderFlag == 1) {
                    drawFrame(1, i, 0, 20, 0);
                }
            }

            if(recomputeScore > 0)
                drawCredits();
        }
        setClipRect(0, 0, 240, 320);
    }
    
    private static void drawCredits() {
        int textHeight = fontHeight(3);
        setClipRect(0, 0, 240, 293);
        int textX;
        // restart the scroll once the text has left the screen
        if((textX = 240 - ((clickCount - flushMoves) * 368 >> 12)) < -fillCount)
            flushMoves = clickCount;

        int textY = 293 - textHeight;

        for(int i = 0; i < 240; i += 32) {
            // FILL
            drawFrame(106, i, textY, 20, 0);
        }
        graphics.setColor(16777215);
        drawText(3, strings[recomputeScore], textX, textY, 20);
        setClipRect(0, 0, 240, 320);
        int step;
        if((step = frameDelta) > 256) {
            step = 256;
        }
        clickCount += step;
        return;
    }

    private static void selectLabel(int label) {
        if(label != recomputeScore) {
            clickCount = 0;
            recomputeScore = label;
            flushMoves = clickCount;
            if(label != -1) {
                fillCount = textWidth(3, strings[recomputeScore]);
            }
        }
    }

    static {
        chunkPlte = "PLTE".getBytes();
        endChunkType = "IEND".getBytes();
        dataChunkType = "IDAT".getBytes();
        buffer = new byte[4096];
        frameIndex = 0;
        strings = new String[216];
        itemAttributes = new short[175];
    }
}
