import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ComputerTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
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
}
