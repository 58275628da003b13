/*
 * Checks that a computer seat plays a first word. The human passes, the game runs to the next
 * human turn, and then the centre cell, the computer's score and its full rack of seven show that
 * move.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ComputerTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @After
    public void quit() throws Exception {
        Phone.quit();
    }

    @Test
    public void theComputerPlaysAWordThroughTheCentre() throws Exception {
        Phone.newGame(25, new int[] {0, 2, 5, 5}, 0, 0);
        Phone.ok();
        Phone.submit(); // the human passes
        Phone.untilHumanTurn();
        assertEquals(1, GameScreen.moveCount);
        assertTrue(Phone.cell(7, 7) != '.');
        assertTrue(Phone.player(1, "score") > 0);
        assertEquals(7, Phone.rack(1).trim().length());
    }

    @Test
    public void anExpertPlaysAWordFromARackOfLowLetters() throws Exception {
        Phone.newGame(25, new int[] {0, 4, 5, 5}, 0, 0);
        Phone.ok();
        // Seat value 4, which the test name calls an expert, gets a rack of low letters and must
        // still put a word on the board.
        Phone.setRack(1, "CEOIEIE");
        Phone.submit(); // the human passes
        Phone.untilHumanTurn();
        assertTrue(Phone.cell(7, 7) != '.');
        assertTrue(Phone.player(1, "score") > 0);
    }
}
