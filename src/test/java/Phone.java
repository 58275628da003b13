import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import javax.microedition.rms.RecordStore;
import org.microemu.app.Headless;

/**
 * Runs AppMidlet in MicroEmulator's headless runner, in this JVM (one MIDlet a JVM; surefire
 * forks one a test class), presses keys on the GameScreen as MicroEmulator sends them and
 * reads the game through GameScreen's static fields.
 */
public class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    private static boolean started;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet, answers the sound question with yes and leaves the splash for the main menu. */
    static void boot() throws Exception {
        if (started) {
            return;
        }
        started = true;
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "AppMidlet", "--propertiesjad", "wordgame.jad"});
        waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.autoPlayActive && GameScreen.baseFramesLoaded;
            }
        });
        press(FIRE);
        waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.introStarted && GameScreen.timerValue > 1100;
            }
        });
        press(FIRE);
        waitFor(new Condition() {
            public boolean holds() {
                return !GameScreen.autoPlayEnabled && menu() == 0;
            }
        });
    }

    /**
     * Waits until the condition holds, read while the game's thread sleeps in the loop of a
     * paused MIDlet: a paint, or a frame half done, changes the fields the tests read.
     * The game stays paused until the next key or wait.
     */
    static void waitFor(Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        for (pause(); !c.holds(); pause()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting: menu " + menu() + " item " + GameScreen.selectedMenuRow + " step " + GameScreen.wizardStep
                        + " game " + GameScreen.gameInProgress + GameScreen.inGame + " phase " + GameScreen.phase);
            }
            resume();
            Thread.sleep(2);
        }
    }

    /** Lets the game's thread run n more frames. */
    static void frames(int n) throws InterruptedException {
        final int until = GameScreen.frameCount + n;
        waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.frameCount >= until || GameScreen.frameCount < until - n;
            }
        });
    }

    private static void pause() throws InterruptedException {
        Thread game = GameScreen.gameThread;
        for (long end = System.currentTimeMillis() + 20000; game != null; Thread.sleep(1)) {
            GameScreen.midletPaused = true;
            StackTraceElement[] stack = game.getStackTrace();
            if (stack.length > 1 && stack[0].getMethodName().equals("sleep") && stack[1].getMethodName().equals("run")
                    || !game.isAlive()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("the game does not pause");
            }
        }
    }

    private static void resume() {
        GameScreen.midletPaused = false;
        if (GameScreen.gameThread != null) {
            GameScreen.gameThread.interrupt(); // out of its sleep
        }
    }

    /** Keys go into the game's queue while its thread is paused, away from the queue. */
    private static void send(boolean press, int key) throws InterruptedException {
        pause();
        if (press) {
            AppMidlet.controller.keyPressed(key);
        } else {
            AppMidlet.controller.keyReleased(key);
        }
    }

    static void press(int key) throws InterruptedException {
        send(true, key);
        send(false, key);
        frames(3);
    }

    /** Presses a key that ends the MIDlet, and waits until it is gone. */
    static void pressLast(int key) throws InterruptedException {
        send(true, key);
        waitFor(new Condition() {
            public boolean holds() {
                return AppMidlet.controller == null;
            }
        });
    }

    static void press(int... keys) throws InterruptedException {
        for (int k : keys) {
            press(k);
        }
    }

    /** Holds a key down for ms milliseconds. */
    static void hold(int key, int ms) throws InterruptedException {
        send(true, key);
        resume();
        Thread.sleep(ms);
        send(false, key);
        frames(3);
    }

    /** The menu on top of the menu stack. */
    static int menu() {
        return GameScreen.menuDepth < 0 ? -1 : GameScreen.menuStack[GameScreen.menuDepth];
    }

    /** Moves the selection of the list menu to the item. */
    static void to(int item) throws InterruptedException {
        for (int i = 0; GameScreen.menuItems[GameScreen.selectedMenuRow] != item; i++) {
            assertTrue("item " + item + " in menu " + menu(), i < 12);
            press(DOWN);
        }
    }

    /** Moves the selection of the list menu to the item and selects it. */
    static void select(int item) throws InterruptedException {
        to(item);
        press(FIRE);
    }

    /** A field of one of the game's records (players, messages), which are private classes. */
    private static Field field(Object record, String name) throws Exception {
        Field f = record.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Reads a field of a player record. */
    static int player(int p, String name) throws Exception {
        return ((Number) field(GameScreen.players[p], name).get(GameScreen.players[p])).intValue();
    }

    static byte[] record(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /** Letter code of a tile or cell byte, as a character: A..Z, '?' for a blank, '.' for an empty cell. */
    static char letter(byte b) {
        int code = b & 31;
        return code == 31 ? '.' : code == 26 ? '?' : (char) ('A' + code);
    }

    static String rack(int p) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < 7; i++) {
            byte b = GameScreen.racks[7 * p + i];
            s.append((b & 0x80) == 0 ? ' ' : letter(b));
        }
        return s.toString();
    }

    /** Puts these tiles on the player's rack (blank = '?'). */
    static void setRack(int p, String tiles) {
        for (int i = 0; i < 7; i++) {
            char c = i < tiles.length() ? tiles.charAt(i) : ' ';
            GameScreen.racks[7 * p + i] = (byte) (c == ' ' ? 0 : 0x80 | (c == '?' ? 26 : c - 'A'));
        }
        GameScreen.handCount = (byte) tiles.trim().length();
    }

    /** From the main menu: a new game by its command (25 classic, 26 solo, 27 best word), seats and goal as set up. */
    static void newGame(int command, int[] seats, int goal, int lane) throws Exception {
        select(0);
        select(command);
        if (GameScreen.wizardStep == 0 || GameScreen.wizardStep == 4 || GameScreen.wizardStep == 7) {
            press(RSK); // a saved game waits: start a new one
        }
        if (GameScreen.wizardStep == 1 || GameScreen.wizardStep == 8) {
            for (int r = 0; r < 4; r++) {
                for (int i = 0; GameScreen.menuRows[4 * r + 1] != seats[r]; i++) {
                    assertTrue(i < 10);
                    press(RIGHT);
                }
                press(DOWN);
            }
            press(LSK);
        }
        if (GameScreen.wizardStep == 2 || GameScreen.wizardStep == 5) {
            for (int i = 0; GameScreen.menuRows[1] != goal; i++) {
                assertTrue(i < 10);
                press(RIGHT);
            }
            if (goal != 0) {
                press(DOWN);
                for (int i = 0; GameScreen.menuRows[5] != lane; i++) {
                    assertTrue(i < 10);
                    press(RIGHT);
                }
            }
            press(LSK);
        }
        waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.inGame && GameScreen.phase == 7;
            }
        });
    }

    /** Sets a field of a player record. */
    static void setPlayer(int p, String name, int value) throws Exception {
        Object record = GameScreen.players[p];
        Field f = field(record, name);
        if (f.getType() == short.class) {
            f.setShort(record, (short) value);
        } else {
            f.setInt(record, value);
        }
    }

    static Object message(String name) throws Exception {
        Object entry = GameScreen.messageQueue[GameScreen.messageHead & 3];
        return field(entry, name).get(entry);
    }

    /** Answers the messages shown with the left soft key until the game waits for something else. */
    static void ok() throws Exception {
        for (int i = 0; GameScreen.phase == 7 || GameScreen.phase == 12; i++) {
            assertTrue(i < 20);
            press(GameScreen.phase == 12 ? FIRE : LSK);
        }
    }

    /** Moves the board cursor to the cell, picks the tile from the rack and places it; a blank gets this letter. */
    static void place(int col, int row, char tile, char letter) throws Exception {
        for (int i = 0; GameScreen.cursorCol != col || GameScreen.cursorRow != row; i++) {
            assertTrue("cursor to " + col + "," + row + " in phase " + GameScreen.phase, i < 40);
            press(GameScreen.cursorCol < col ? RIGHT : GameScreen.cursorCol > col ? LEFT
                    : GameScreen.cursorRow < row ? DOWN : UP);
        }
        press(FIRE);
        assertTrue(GameScreen.phase == 1);
        for (int i = 0; GameScreen.cursorCol > 6
                || letter(GameScreen.racks[7 * GameScreen.currentPlayer + GameScreen.cursorCol]) != tile; i++) {
            assertTrue("tile " + tile + " on the rack " + rack(GameScreen.currentPlayer), i < 20);
            press(RIGHT);
        }
        press(FIRE);
        for (int i = 0; GameScreen.phase == 5 && GameScreen.cursorCol != letter - 'A'; i++) {
            assertTrue(i < 30);
            press(RIGHT);
        }
        if (GameScreen.phase == 5) {
            press(FIRE);
        }
    }

    /** Places a word from (col,row) across or down, with its tiles on the rack. */
    static void word(int col, int row, boolean across, String word) throws Exception {
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            int x = across ? col + i : col, y = across ? row : row + i;
            if (cell(x, y) == '.') {
                place(x, y, rack(GameScreen.currentPlayer).indexOf(c) >= 0 ? c : '?', c);
            }
        }
    }

    /** Plays the tiles placed (or passes when there are none): the left soft key and yes. */
    static void submit() throws Exception {
        press(LSK);
        press(LSK);
    }

    /** Leaves the game for the main menu: through the pause menu's save and quit, or past the result pages. */
    static void quit() throws Exception {
        for (int i = 0; (GameScreen.flags & 4) != 0 && GameScreen.gameInProgress; i++) {
            assertTrue(i < 30);
            press(GameScreen.phase == 7 && ((Number) message("kind")).intValue() == 4 ? RSK : LSK);
        }
        if (GameScreen.gameInProgress) {
            ok();
            press(RSK);
            select(10);
            press(FIRE);
        }
        waitFor(new Condition() {
            public boolean holds() {
                return !GameScreen.gameInProgress && (menu() == 11 || menu() == 0);
            }
        });
        if (menu() == 11) {
            press(FIRE); // "game saved"
        }
    }

    /** Plays the game's turns until it waits for a human on the board. */
    static void untilHumanTurn() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                int phase = GameScreen.phase;
                return phase == 7 || phase == 12 || phase == 0;
            }
        });
        for (int i = 0; GameScreen.phase != 0; i++) {
            assertTrue(i < 2000);
            ok();
            frames(3);
        }
    }

    /** Takes the tiles placed this turn back to the rack. */
    static void takeBack() throws Exception {
        for (int n = 0; GameScreen.activeCount > 0; n++) {
            assertTrue(n < 8);
            short pos = GameScreen.activeCells[GameScreen.activeCount - 1];
            for (int i = 0; GameScreen.cursorCol != pos >> 8 || GameScreen.cursorRow != (pos & 255); i++) {
                assertTrue(i < 40);
                press(GameScreen.cursorCol < pos >> 8 ? RIGHT : GameScreen.cursorCol > pos >> 8 ? LEFT
                        : GameScreen.cursorRow < (pos & 255) ? DOWN : UP);
            }
            press(FIRE);
        }
    }

    static char cell(int col, int row) {
        return letter(GameScreen.board[(row * GameScreen.boardWidth + col) << 1]);
    }
}
