import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    /* bot levels */
    private static final byte LVL_EASY = 1;
    private static final byte LVL_MED  = 2;
    private static final byte LVL_HARD = 3;

    public static int[] scores;
    public static int bitBuffer;

    public static final byte[] endChunkType = "IEND".getBytes();
    public static byte[] backBuffer = new byte[68958];
    public static int clipY = 0;
    public static byte[] dataBytes;
    public static int[] animationFrames;
    public static boolean active;
    public static Object lock = new Object();
    public static String dialogText;
    public static int[] counters2 = new int[5];
    public static int counterY;
    public static int counterZ;
    public static Random random;
    public static byte playerCount;
    public static byte gameMode;
    public static byte activeLane;
    public static byte[] alive;
    public static short animFrame2;
    public static int boardWidth2;
    public static int boardHeight2;
    public static int anchorX;
    public static int anchorY;
    public static short bonusPoints;
    public static TileEntry[] players;
    public static String[] labels;
    public static byte[] letterValues;
    public static byte tilesLeft;
    /* two bytes per cell: letter in the low 5 bits (31 = empty), then the bonus in the high nibble */
    public static byte[] board;
    public static int[] cellScore;
    public static byte[] counts;
    public static byte currentPlayer;
    public static byte moveCount;
    public static byte[] racks;
    public static byte rackSize;
    public static byte[] wordLetters;
    public static byte[] trie;
    public static int bestScore;
    public static byte[] letterWeights;
    public static byte[] rackWeights;
    public static byte[] rackCounts;
    public static byte wordLength;
    public static byte tilesUsed;
    public static byte crossPoints;
    public static byte wordPoints;
    public static byte wordMultiplier;
    public static int bestScore2;
    public static byte crossCount;
    public static byte[] bestPath;
    public static byte bestWordLength;
    public static byte bestStartX;
    public static byte bestStartY;
    public static byte bestDirection;
    public static byte[] actions;
    public static byte actionCount;
    public static byte targetCrossCount;
    public static byte targetTier;

    /* try one more letter at (x,y) in dir (0=row,1=col) */
    private static void extendPath(int x, int y, int node, int dir)
    {
        if (y >= boardHeight2 || x >= boardWidth2 || (board[(y * boardWidth2 + x) << 1] & 0x1F) == 31)
        {
            if ((trie[node * bestScore] & 32) != 0 && tilesUsed > 0)
            {
                if (dir == 0) evaluateAndKeep(wordLetters, wordLength, x - wordLength, y, dir);
                else evaluateAndKeep(wordLetters, wordLength, x, y - wordLength, dir);
            }
        }
        else
        {
            byte cell = board[(y * boardWidth2 + x) << 1];
            int next = trieStep(childOffset(node), (byte)(cell & 0x1F));
            if (next == 0) return;

            wordLetters[wordLength++] = (byte)(cell & 0x1F);
            wordPoints += letterScore(cell, board[((y * boardWidth2) + x << 1) + 1] >> 4);

            byte tmpL = wordPoints;
            if (dir == 0) extendPath(x + 1, y, next, dir);
            else extendPath(x, y + 1, next, dir);

            wordPoints = (byte)tmpL;
            wordLength--;
            return;
        }

        if (x < boardWidth2 && y < boardHeight2)
        {
            int childOff = childOffset(node);
            if (childOff != 0)
            {
                do
                {
                    int childByte = trie[childOff * bestScore] & 31 & 0x1F;
                    if (rackCounts[childByte] > 0 || rackCounts[26] > 0)
                    {
                        if (rackCounts[childByte] <= 0) childByte |= 64;

                        int tmp = (crossCount << 24) | (crossPoints << 16) | (wordPoints << 8) | wordMultiplier;
                        int res = canPlace(x, y, childByte, 1 - dir) ? 1 : 0;
                        if (res == 0)
                        {
                            crossCount = (byte)(tmp >> 24);
                            crossPoints = (byte)((tmp >> 16) & 0xFF);
                            wordPoints = (byte)((tmp >> 8) & 0xFF);
                            wordMultiplier = (byte)(tmp & 0xFF);
                        }
                        else
                        {
                            if ((childByte & 64) != 0) rackCounts[26]--;
                            else rackCounts[childByte]--;

                            tilesUsed++;
                            wordLetters[wordLength++] = (byte)childByte;

                            if (dir == 0) extendPath(x + 1, y, childOff, dir);
                            else extendPath(x, y + 1, childOff, dir);

                            wordLength--;
                            if ((childByte & 64) != 0) rackCounts[26]++;
                            else rackCounts[childByte]++;

                            tilesUsed--;
                            crossPoints = (byte)((tmp >> 16) & 0xFF);
                            wordPoints = (byte)((tmp >> 8) & 0xFF);
                            wordMultiplier = (byte)(tmp & 0xFF);
                            crossCount = (byte)(tmp >> 24);
                        }
                    }
                }
                while ((trie[childOff++ * bestScore] & 128) != 0);
            }
        }
    }

    private static void applyCell(int cell, int letter, int side)
    {
        int bonus = board[(cell << 1) + 1] >> 4;
        int letterPts = letterScore(letter, bonus);
        int wordMult = letterMultiplier(bonus);

        wordPoints += letterPts;
        wordMultiplier *= wordMult;

        byte blocker;
        if ((blocker = counts[(cell << 1) + side]) > 0)
        {
            crossPoints += (blocker + letterPts) * wordMult;
            crossCount++;
        }
    }

    private static boolean canPlace(int x, int y, int letter, int side)
    {
        int cell = y * boardWidth2 + x;
        int mask = cellScore[(cell << 1) + side];

        applyCell(cell, letter, side);
        if ((mask & (1 << (letter & 0x1F))) == 0) return false;

        return true;
    }

    private static boolean canPlaceRow(int from, int to, int row)
    {
        int rowStart = row * boardWidth2;
        int k = 0;

        for (int x = from; x < to; x++)
        {
            int mask = cellScore[((rowStart + x) << 1) + 1];
            byte letter = wordLetters[k++];

            applyCell(rowStart + x, letter, 1);
            if ((mask & (1 << (letter & 0x1F))) == 0) return false;
        }

        return true;
    }

    private static boolean canPlaceColumn(int from, int to, int col)
    {
        int cell = from * boardWidth2 + col;
        int k = 0;
        byte letter;

        for (int y = from; y < to; y++)
        {
            int mask = cellScore[cell << 1];
            letter = wordLetters[k++];

            applyCell(cell, letter, 0);
            if ((mask & (1 << (letter & 0x1F))) == 0) return false;

            cell += boardWidth2;
        }

        return true;
    }

    /* try the current word through every free cell that has cross-check letters */
    private static void scanAllLines()
    {
        int rowBase = 0;
        for (int y = 0; y < boardHeight2; y++)
        {
            for (int x = 0; x < boardWidth2; x++)
            {
                int mask;
                if ((mask = cellScore[((rowBase + x) << 1) + 1]) != 0 && mask != 536870911)
                {
                    int rowFrom = x;
                    int rowTo = x;
                    int left = findRowEnd(rowFrom, y, 0, boardWidth2 - 1, -1);
                    int right = findRowEnd(rowTo, y, 0, boardWidth2 - 1, 1);

                    for (int k = 0; k < wordLength; k++)
                    {
                        int letter = wordLetters[k] & 0x1F;
                        int start;
                        int end = ((start = x - k) + wordLength) - 1;

                        if ((mask & 1 << letter) != 0 && start >= left && end <= right)
                        {
                            crossPoints = 0;
                            wordPoints = 0;
                            crossCount = 0;
                            wordMultiplier = 1;

                            if (canPlaceRow(start, end + 1, y)) evaluateAndKeep(wordLetters, wordLength, start, y, 0);
                        }
                    }
                }

                /* column */
                int vmask;
                if ((vmask = cellScore[(rowBase + x) << 1]) != 0 && vmask != 536870911)
                {
                    int colFrom = y;
                    int colTo = y;
                    int top = findColumnEnd(x, colFrom, 0, boardHeight2 - 1, -1);
                    int bottom = findColumnEnd(x, colTo, 0, boardHeight2 - 1, 1);

                    for (int k = 0; k < wordLength; k++)
                    {
                        int letter = wordLetters[k] & 0x1F;
                        int start;
                        int end = ((start = y - k) + wordLength) - 1;

                        if ((vmask & 1 << letter) != 0 && start >= top && end <= bottom)
                        {
                            crossPoints = 0;
                            wordPoints = 0;
                            crossCount = 0;
                            wordMultiplier = 1;

                            if (canPlaceColumn(start, end + 1, x)) evaluateAndKeep(wordLetters, wordLength, x, start, 1);
                        }
                    }
                }
            }
            rowBase += boardWidth2;
        }
    }

    private static void scanStarts(int node)
    {
        for (int y = 0; y < boardHeight2; y++)
        {
            for (int x = 0; x < boardWidth2; x++)
            {
                int cell;
                if ((cell = (board[(y * boardWidth2 + x) << 1] & 0x1F)) != 31)
                {
                    int xCopy = x;
                    int leftReach = x - findRowEnd(x, y, 0, boardWidth2 - 1, -1);
                    if (wordLength <= leftReach)
                    {
                        crossPoints = 0;
                        wordPoints = 0;
                        wordMultiplier = 1;
                        crossCount = 0;

                        if (canPlaceRow(x - wordLength, x, y)) extendPath(x, y, node, 0);
                    }

                    int upReach = y - findColumnEnd(x, y, 0, boardHeight2 - 1, -1);
                    if (wordLength <= upReach)
                    {
                        crossPoints = 0;
                        wordPoints = 0;
                        crossCount = 0;
                        wordMultiplier = 1;

                        if (canPlaceColumn(y - wordLength, y, x)) extendPath(x, y, node, 1);
                    }
                }
            }
        }
    }

    /* positional search over the trie */
    private static void searchWords(int node)
    {
        int child;
        if ((child = childOffset(node)) != 0)
        {
            do
            {
                int ch,
                j;

                j = ch = trie[child * bestScore] & 31;
                
                if (rackCounts[ch] > 0 || rackCounts[26] > 0)
                {
                    if (rackCounts[ch] <= 0)
                    {
                        j |= 64;
                        rackCounts[26]--;
                    }
                    else rackCounts[ch]--;

                    tilesUsed++;
                    wordLetters[wordLength++] = (byte) j;

                    if ((trie[child * bestScore] & 32) != 0)
                    {
                        if (moveCount == 0)
                        {
                            int startX = anchorX - (wordLength >> 1);
                            int startY = anchorY;

                            if (gameMode == 2)
                            {
                                int bestX = anchorX;
                                int bestPts = 0;
                                int x;
                                for (x = 0; x < boardWidth2; x++)
                                {
                                    if ((board[(x << 1) + 1] >> 4) != 0)
                                    {
                                        bestX = x;
                                        break;
                                    }
                                }

                                for (int k = 0; k < wordLength; k++)
                                {
                                    int pts = 0;
                                    if ((wordLetters[k] & 64) == 0) pts = letterValues[wordLetters[k] & 0x1F] & 15;

                                    int candidate = pts;
                                    if (pts >= bestPts)
                                    {
                                        int start;
                                        int end = (start = bestX - k) + wordLength;
                                        if (start > 0 && end < boardWidth2)
                                        {
                                            bestPts = candidate;
                                            startX = start;
                                        }
                                    }
                                }
                            }

                            wordPoints = (byte)scoreWord(wordLetters, wordLength, startX, startY, 0);
                            wordMultiplier = 1;
                            evaluateAndKeep(wordLetters, wordLength, startX, startY, 0);
                        }
                        else scanAllLines();
                    }

                    scanStarts(child);
                    searchWords(child);

                    if ((j & 64) != 0) rackCounts[26]++;
                    else rackCounts[j]++;

                    wordLength--;
                    tilesUsed--;
                }
            }
            while ((trie[child++ * bestScore] & 128) != 0);
        }
    }

    private static void allocActions()
    {
        actions = new byte[5];
    }

    private static void freeActions()
    {
        actions = null;
    }

    /* chance (out of 256) that each scoring strategy is picked at the given level */
    private static int levelThreshold(int level, int index)
    {
        switch (index)
        {
            case 0:
            {
                if (level == LVL_EASY) return 3;
                else if (level == LVL_MED) return 100;
                else return 200;
            }

            case 1:
            {
                if (level == LVL_EASY) return 230;
                else if (level == LVL_MED) return 110;
                else return 15;
            }

            case 2:
            {
                if (level == LVL_EASY) return 2;
                else if (level == LVL_MED) return 25;
                else return 110;
            }

            case 3:
            {
                if (level == LVL_EASY) return 3;
                else if (level == LVL_MED) return 3;
                else return 20;
            }

            case 4:
            {
                if (level == LVL_EASY) return 245;
                else if (level == LVL_MED) return 150;
                else return 50;
            }

            case 5:
            {
                if (level == LVL_EASY) return 245;
                else if (level == LVL_MED) return 245;
                else return 175;
            }

            case 6:
            {
                if (level == LVL_EASY) return 5;
                else if (level == LVL_MED) return 80;
                else return 180;
            }
        }

        return 0;
    }

    private static byte classifyLow(int level, int roll)
    {
        boolean flag;
        switch (level)
        {
            case LVL_EASY:
            {
                byte result = 0;
                if (roll < 192) return result;

                result = (byte)1;
                if (roll < 243) return result;

                flag = false;
                if (roll < 254) flag = true;

                return (byte)(3 - ((flag ? 1 : 0)));
            }

            case LVL_MED:
            {
                byte result = 0;
                if (roll < 165) return result;

                result = (byte)1;
                if (roll < 215) return result;

                flag = false;
                if (roll < 250) flag = true;

                return (byte)(3 - ((flag ? 1 : 0)));
            }

            case LVL_HARD:
            {
                byte result = 0;
                if (roll < 50) return result;

                result = (byte)1;
                if (roll < 120) return result;

                flag = false;
                if (roll < 200) flag = true;

                return (byte)(3 - ((flag ? 1 : 0)));
            }
        }

        return 0;
    }

    private static byte classifyHigh(int level, int roll)
    {
        boolean flag;
        switch (level)
        {
            case LVL_EASY:
            {
                byte result = 1;
                if (roll < 192) return result;
                if (roll < 243) return 2;

                flag = false;
                if (roll < 254) flag = true;

                return (byte)(4 - ((flag ? 1 : 0)));
            }

            case LVL_MED:
            {
                byte result = 1;
                if (roll < 165) return result;
                if (roll < 215) return 2;

                flag = false;
                if (roll < 250) flag = true;

                return (byte)(4 - ((flag ? 1 : 0)));
            }

            case LVL_HARD:
            {
                byte result = 1;
                if (roll < 50) return result;
                if (roll < 120) return 2;

                flag = false;
                if (roll < 200) flag = true;

                return (byte)(4 - ((flag ? 1 : 0)));
            }
        }

        return 0;
    }

    private static void initActionsStandard()
    {
        actions[0] = 3;
        actionCount = 1;
        targetTier = 4;
    }

    /* pick the scoring strategies for the current player's level at random */
    private static void chooseActions()
    {
        actionCount = 1;

        if ((randomPositive() & 0xFF) < (alive[currentPlayer] == 4 ? 256 : alive[currentPlayer] == 3 ? 110 : 0))
        {
            actions[0] = -1;
            actions[1] = 0;
            actions[2] = -2;
            actions[3] = 2;
            actionCount = 4;
            return;
        }

        byte count = 0;

        for (byte kind = 0; kind < 7; kind++)
        {
            if ((randomPositive() & 0xFF) < levelThreshold(alive[currentPlayer], kind))
            {
                actions[count++] = kind;
                actionCount = count;
                if (kind == 0) kind++;
            }
            if (actionCount >= 5) break;
        }

        targetCrossCount = classifyLow(alive[currentPlayer], randomPositive() & 0xFF);
        int roll = randomPositive() & 0xFF;

        targetTier = classifyHigh(alive[currentPlayer], roll);
    }

    /* score a candidate word with every chosen strategy and keep it if it is the best so far */
    private static void evaluateAndKeep(byte[] word, int length, int x, int y, int dir)
    {
        if (length == 1) return;

        int score = wordPoints * wordMultiplier + crossPoints;
        if (tilesUsed == 7) score += 50;

        int total = 0;
        for (int index = 0; index < actionCount; index++)
        {
            switch (actions[index])
            {
                case -1:
                {
                    if (tilesLeft != 0 || tilesUsed != rackSize) continue;

                    int bestOther = 0;
                    int otherSum = 0;
                    for (int p = 0; p < playerCount; p++)
                    {
                        if (p == currentPlayer) continue;
                        int penalty = 0;

                        for (int t = 0; t < 7; t++)
                        {
                            byte cell;
                            if (((cell = racks[p + t]) >> 7 & 1) == 1)
                            {
                                int prev = penalty;
                                int pts = 0;
                                if ((cell & 64) == 0) pts = letterValues[cell & 0x1F] & 15;

                                penalty = prev + pts;
                            }
                        }

                        if (players[p].score - penalty > bestOther) bestOther = players[p].score - penalty;
                        otherSum += penalty;
                    }

                    if (players[currentPlayer].score + score + otherSum >= bestOther) score += 50;
                    else score -= 50;
                    continue;
                }

                case -2:
                {
                    total = (total * (tilesUsed - 1) * 8) / 3;
                    continue;
                }

                case 0:
                case 1:
                {
                    int[] pos = {x, y};
                    int advance = 0;
                    if (dir == 0) advance = 1;
                    int other = 1 - advance;
                    int scale = 100 * score / tilesUsed;
                    int gain = 0;

                    for (int k = 0; k < length; k++)
                    {
                        byte letter = (byte)(wordLetters[k] & 0x1F);
                        byte cell;
                        if (((cell = board[(pos[1] * boardWidth2 + pos[0]) << 1]) & 0x1f) == 31)
                        {
                            if (actions[index] == 0)
                            {
                                gain += ((scale - ((letterWeights[letter * 3] & 0xFF) << 8 | letterWeights[letter * 3 + 1] & 0xFF))
                                    * (letterWeights[letter * 3 + 2] & 0xFF))
                                    / 100;
                            }
                            else
                            {
                                gain += ((((letterWeights[letter * 3] & 0xFF) << 8 | letterWeights[letter * 3 + 1] & 0xFF) - scale)
                                    * (letterWeights[letter * 3 + 2] & 0xFF))
                                    / 100;
                            }
                        }

                        pos[other]++;
                    }

                    total = gain / tilesUsed;
                    continue;
                }

                case 2:
                {
                    int pen = 10000;
                    for (int p = 0; p < 26; p++)
                    {
                        pen -= ((rackWeights[p * 2] & 0xFF) << 8 | rackWeights[(p * 2) + 1] & 0xFF) * rackCounts[p];
                    }

                    total = (total * total * 53) + (total * pen * 10) + (pen * 12);
                    continue;
                }

                case 6:
                {
                    int[] pos = {x, y};
                    int advance = 0;
                    if (dir == 0) advance = 1;
                    int other = 1 - advance;
                    int product = 1;

                    for (int k = 0; k < length; k++)
                    {
                        int cell = pos[1] * boardWidth2 + pos[0];
                        int wm = board[(cell << 1) + 1] >> 4;
                        product *= letterMultiplier(wm);
                        pos[other]++;
                    }

                    total += product * 2;
                    continue;
                }

                case 4:
                {
                    byte mult = crossCount < 3 ? crossCount : (byte)3;
                    int bonus = 50 - (mult * 10);
                    if (mult > targetCrossCount) total += score - bonus;
                    else if (mult == targetCrossCount) total += score + bonus;
                    else total += score;

                    continue;
                }

                case 5:
                {
                    int tier = 0;
                    boolean flag;

                    if (score >= 5)
                    {
                        tier = (byte)1;
                        if (score >= 12)
                        {
                            if (score < 22) tier = 2;
                            else
                            {
                                flag = false;
                                if (score < 45) flag = true;
                                tier = 4 - ((flag ? 1 : 0));
                            }
                        }
                    }

                    int tierLevel = tier;
                    int tierPenalty = 60 - (tierLevel * 10);
                    if (tierLevel == 0) tierPenalty = 0;

                    if (tierLevel > targetTier) total += score - tierPenalty;
                    else if (tierLevel == targetTier) total += score + tierPenalty;
                    else total += score;

                    continue;
                }

                default:
                {
                    total += score;
                    continue;
                }
            }
        }

        if (total > bestScore2)
        {
            bestScore2 = total;
            copyBytes(word, bestPath, length);
            bestWordLength = (byte)length;
            bestStartX = (byte)x;
            bestStartY = (byte)y;
            bestDirection = (byte)dir;
        }
    }
}
