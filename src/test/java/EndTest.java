/*
 * Plays classic games of two humans to their end and checks the final scoring. Tiles left on a
 * rack count against their owner, and a player who empties the rack while the bag is empty gains
 * the others' tiles. The first test also follows the result pages back to the main menu, then
 * checks the kept record and that the save was deleted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

/** A classic game of two humans that ends after too many passes. */
public class EndTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Test
    public void leftTilesCountAgainstThePlayersWhoAreRankedAndTheRecordsKept() throws Exception {
        Phone.newGame(25, new int[] {0, 0, 5, 5}, 0, 0);
        Phone.ok();
        Phone.setRack(0, "TIDEXYZ");
        Phone.word(4, 7, true, "TIDE");
        Phone.submit();
        Phone.ok();
        // Player 1, player 0 and player 1 pass in turn, so player 0's submit below is the fourth
        // pass in a row, and that pass ends the game.
        for (int i = 0; i < 3; i++) {
            Phone.submit();
            Phone.ok();
        }
        assertTrue(Phone.record("s0") != null); // saved after each full round
        Phone.setRack(0, "E");
        Phone.setRack(1, "ZX");
        Phone.submit();
        assertEquals(GameScreen.strings[172], Phone.message("text"));
        // Player 0 had 10 for TIDE and loses the 1 of its E, giving 9. Player 1 loses 18 for Z and
        // X, but its score stays at 0.
        assertEquals(9, Phone.player(0, "score"));
        assertEquals(-1, Phone.player(0, "delta"));
        assertEquals(0, Phone.player(1, "score"));
        assertEquals(-18, Phone.player(1, "delta"));
        assertEquals(0, Phone.player(0, "rank"));
        assertEquals(2, Phone.player(1, "rank"));

        Phone.press(Phone.LSK);
        assertEquals(GameScreen.strings[155], Phone.message("text"));
        Phone.press(Phone.LSK);
        String ranks = (String) Phone.message("text");
        assertTrue(ranks.startsWith(GameScreen.strings[147]));
        assertTrue(ranks.contains(GameScreen.strings[153].replace("%1", "2")));
        Phone.press(Phone.RSK);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !GameScreen.gameInProgress && Phone.menu() == 0;
            }
        });
        // Bytes 6 and 7 of the options record, read as a big-endian short, must hold 1 after this
        // one finished game.
        assertEquals(1, (Phone.record("ropt")[6] << 8) | (Phone.record("ropt")[7] & 0xff));
        try {
            Phone.record("s0");
            fail("the saved game of a gameExitPending game is deleted");
        } catch (RecordStoreNotFoundException e) {
        }
    }

    @Test
    public void aPlayerWhoUsesAllTilesWhenTheBagIsEmptyEndsTheGameAndGetsTheOthersTiles() throws Exception {
        Phone.newGame(25, new int[] {0, 0, 5, 5}, 0, 0);
        Phone.ok();
        for (int i = 0; i < 27; i++) {
            // Keeps only the low four bits of each of the 27 letter values.
            GameScreen.letterValues[i] &= 15;
        }
        GameScreen.bagCount = 0;
        Phone.setRack(0, "AT");
        Phone.setRack(1, "QZ");
        Phone.word(7, 7, true, "AT");
        Phone.submit();
        Phone.press(Phone.FIRE, Phone.LSK, Phone.LSK);
        assertEquals(GameScreen.strings[173], Phone.message("text"));
        Phone.press(Phone.LSK);
        // AT scores 4, and the 20 of player 1's Q and Z moves to player 0.
        assertEquals(4 + 20, Phone.player(0, "score"));
        assertEquals(20, Phone.player(0, "delta"));
        assertEquals(0, Phone.player(1, "score"));
        Phone.quit();
    }
}
