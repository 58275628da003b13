/*
 * Exercises a single human turn in a classic game of two human seats. It covers placing and taking
 * back tiles, giving a blank a letter, scoring a word, passing, exchanging marked tiles, sorting
 * and shuffling the rack, per-player zoom and the pause menu. Each test starts a new game and
 * leaves it through quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A human turn in a classic game of two humans. */
public class TurnTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Before
    public void newGame() throws Exception {
        Phone.newGame(25, new int[] {0, 0, 5, 5}, 0, 0);
        Phone.ok();
    }

    @After
    public void quit() throws Exception {
        Phone.quit();
    }

    @Test
    public void tilesArePlacedAndTakenBackAndABlankTakesALetter() throws Exception {
        Phone.setRack(0, "CAT?XYZ");
        Phone.place(7, 7, 'C', 'C');
        assertEquals('C', Phone.cell(7, 7));
        // The placed tile leaves a space in its rack slot, and taking it back fills that same slot
        // again.
        assertEquals(" AT?XYZ", Phone.rack(0));
        Phone.takeBack();
        assertEquals('.', Phone.cell(7, 7));
        assertEquals("CAT?XYZ", Phone.rack(0));
        Phone.place(7, 7, '?', 'S');
        // Each cell takes two bytes, so cell (7,7) starts at byte (7 * 15 + 7) << 1 = 224. The
        // 0x40 bit marks a blank, and the low bits hold S - A = 18.
        assertEquals(0x40 | 'S' - 'A', GameScreen.board[(7 * 15 + 7) << 1] & 0x7f);
        assertEquals("CAT XYZ", Phone.rack(0));
    }

    @Test
    public void aWordIsSubmittedAndScored() throws Exception {
        Phone.setRack(0, "TIDEXYZ");
        Phone.word(4, 7, true, "TIDE");
        Phone.submit();
        Phone.ok();
        // TIDE across from (4,7) covers the centre cell and scores 10, while XYZ keeps rack slots
        // 4 to 6.
        assertEquals(10, Phone.player(0, "score"));
        assertEquals(1, GameScreen.currentPlayer);
        assertEquals("XYZ", Phone.rack(0).substring(4));
    }

    @Test
    public void aTurnIsPassed() throws Exception {
        Phone.submit();
        Phone.press(Phone.LSK);
        assertEquals(GameScreen.strings[146], Phone.message("text"));
        Phone.ok();
        assertEquals(1, GameScreen.passCount);
        assertEquals(1, GameScreen.currentPlayer);
    }

    @Test
    public void markedTilesAreExchanged() throws Exception {
        Phone.setRack(0, "ABCDEFG");
        int bag = GameScreen.bagCount;
        // Holding fire for 700 ms, unlike a plain press, brings phase 6. Fire there moves to phase
        // 4, where rack tiles are marked.
        Phone.hold(Phone.FIRE, 700);
        assertEquals(6, GameScreen.phase);
        Phone.press(Phone.FIRE);
        assertEquals(4, GameScreen.phase);
        while (GameScreen.cursorCol != 0) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals(2, GameScreen.selectedCount);
        // Column 7 lies past the last rack slot, which is slot 6. Fire then the left soft key
        // there hands A and B in.
        while (GameScreen.cursorCol != 7) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE, Phone.LSK);
        assertEquals("CDEFG", Phone.rack(0).substring(2));
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameScreen.phase == 7;
            }
        });
        Phone.press(Phone.LSK);
        assertEquals(GameScreen.strings[145].replace("%1", "2"), Phone.message("text"));
        // Two tiles go back into the bag and two come out, so the bag count does not change.
        assertEquals(bag, GameScreen.bagCount);
        Phone.ok();
        assertEquals(1, GameScreen.currentPlayer);
    }

    @Test
    public void theRackIsSortedAndShuffled() throws Exception {
        Phone.setRack(0, "ZEBRA?Q");
        Phone.press('3');
        // Key 3 sorts the letters from A to Z and puts the blank last.
        assertEquals("ABEQRZ?", Phone.rack(0));
        Phone.press('1');
        char[] tiles = Phone.rack(0).toCharArray();
        Arrays.sort(tiles);
        // Key 1 shuffles the rack, so only the set of tiles can be checked.
        assertEquals("?ABEQRZ", new String(tiles));
    }

    @Test
    public void zoomIsKeptForEachPlayer() throws Exception {
        assertEquals(15, GameScreen.tileSize);
        Phone.hold(Phone.FIRE, 700);
        // Finds the row whose fourth entry is 3; choosing it changes the tile size from 15 to 24.
        while (GameScreen.menuRows[(GameScreen.selectedMenuItem << 2) + 3] != 3) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(24, GameScreen.tileSize);
        Phone.submit();
        Phone.ok();
        // Each player keeps a separate tile size: player 1 still has 15, and player 0 gets 24
        // back.
        assertEquals(15, GameScreen.tileSize);
        Phone.submit();
        Phone.ok();
        assertEquals(24, GameScreen.tileSize);
    }

    @Test
    public void thePauseMenuResumesTheGame() throws Exception {
        Phone.setRack(0, "TIDEXYZ");
        Phone.place(7, 7, 'T', 'T');
        Phone.press(Phone.RSK);
        assertEquals(2, Phone.menu());
        assertTrue(!GameScreen.inGame);
        Phone.select(9);
        Phone.frames(3);
        assertTrue(GameScreen.inGame);
        assertEquals('T', Phone.cell(7, 7));
        // Resuming returns to the board with the placed T still there, not to a message.
        assertNotEquals(7, GameScreen.phase);
    }
}
