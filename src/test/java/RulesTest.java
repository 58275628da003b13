import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the turns rest on: move errors, scores, the bag and the goals. */
public class RulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @After
    public void quit() throws Exception {
        Phone.quit();
    }

    private static void refused(int error, String word) throws Exception {
        Phone.submit();
        String text = GameScreen.strings[error];
        assertEquals(word == null ? text : text.replace("%1", word), Phone.message("text"));
        Phone.ok();
        assertEquals(0, GameScreen.phase);
        Phone.takeBack();
    }

    @Test
    public void movesThatBreakTheRulesAreRefused() throws Exception {
        Phone.newGame(25, new int[] {0, 0, 5, 5}, 0, 0);
        Phone.ok();
        Phone.setRack(0, "ATXQEEE");
        Phone.word(0, 0, true, "AT");
        refused(139, null); // the first word covers the centre
        Phone.place(7, 7, 'A', 'A');
        refused(140, null); // and has two letters at least
        Phone.place(7, 7, 'A', 'A');
        Phone.place(8, 8, 'T', 'T');
        refused(136, null); // in one line
        Phone.place(7, 7, 'A', 'A');
        Phone.place(9, 7, 'T', 'T');
        refused(137, null); // without a gap
        Phone.word(7, 7, true, "XQ");
        refused(141, "XQ"); // in the dictionary
        Phone.word(7, 7, true, "AT");
        Phone.submit();
        Phone.ok();
        Phone.setRack(1, "ATEEEEE");
        Phone.word(0, 0, true, "AT");
        refused(138, null); // touching the tiles on the board
        Method checkAndScoreWord = GameScreen.class.getDeclaredMethod("checkAndScoreWord", int.class, int.class, int.class, int.class, int.class);
        checkAndScoreWord.setAccessible(true);
        assertEquals(142, checkAndScoreWord.invoke(null, 0, 0, 1, 0, 16)); // at most 15 letters
    }

    @Test
    public void bonusSquaresAndAllSevenTilesScore() throws Exception {
        Phone.newGame(25, new int[] {0, 0, 5, 5}, 0, 0);
        Phone.ok();
        Phone.setRack(0, "RETAINS");
        Phone.word(1, 7, true, "RETAINS");
        Phone.submit();
        // the burst of all seven tiles loses life in step with the time, also on a slow frame
        int node = GameScreen.activeListB[0];
        int life = GameScreen.particleData[(node << 3) + 6];
        GameScreen.frameDelta = 128;
        Method update = GameScreen.class.getDeclaredMethod("updateParticleB", int.class);
        update.setAccessible(true);
        update.invoke(null, node);
        assertEquals(life - (128 << 1), GameScreen.particleData[(node << 3) + 6]);
        Phone.ok();
        // seven 1-point letters, T on a double letter, S on the centre's double word, and 50
        assertEquals((7 + 1) * 2 + 50, Phone.player(0, "score"));
        Phone.setRack(1, "RKEEEEE");
        Phone.word(5, 7, false, "IRK");
        Phone.submit();
        Phone.ok();
        // down from the I of RETAINS, the K on a triple letter
        assertEquals(1 + 1 + 5 * 3, Phone.player(1, "score"));
    }

    @Test
    public void theBagKeepsCount() throws Exception {
        Phone.newGame(25, new int[] {0, 0, 5, 5}, 0, 0);
        Phone.ok();
        assertEquals(100 - 14, GameScreen.bagCount);
        int tiles = 0;
        for (int i = 0; i < 27; i++) {
            tiles += (GameScreen.letterValues[i] >> 4) & 15;
        }
        assertEquals(GameScreen.bagCount, tiles);
        Phone.setRack(0, "TIDEXYZ");
        Phone.word(4, 7, true, "TIDE");
        Phone.submit();
        Phone.ok();
        assertEquals(100 - 14 - 4, GameScreen.bagCount);
    }

    @Test
    public void theTurnGoalEndsTheGame() throws Exception {
        Phone.newGame(27, new int[] {0, 5, 5, 5}, 0, 0); // best word: four rounds
        for (int round = 0; round < 4; round++) {
            Phone.ok();
            Phone.submit();
        }
        Phone.press(Phone.LSK);
        assertEquals(GameScreen.strings[168], Phone.message("text"));
        Phone.press(Phone.LSK);
        assertTrue((GameScreen.flags & 4) != 0);
    }

    @Test
    public void theTurnLimitEndsTheGame() throws Exception {
        Phone.newGame(26, null, 1, 0);
        Phone.ok();
        GameScreen.turnsPlayed = (short) (GameScreen.goalLimit - 1);
        Phone.setRack(0, "TIDEXYZ");
        Phone.word(4, 7, true, "TIDE");
        Phone.submit();
        Phone.press(Phone.FIRE, Phone.LSK);
        assertEquals(GameScreen.strings[169], Phone.message("text"));
    }

    @Test
    public void theScoreGoalEndsTheGame() throws Exception {
        Phone.newGame(25, new int[] {0, 0, 5, 5}, 2, 0);
        Phone.ok();
        Phone.setPlayer(0, "score", 95);
        Phone.setRack(0, "TIDEXYZ");
        Phone.word(4, 7, true, "TIDE");
        Phone.submit();
        Phone.press(Phone.FIRE, Phone.LSK, Phone.LSK);
        assertEquals(GameScreen.strings[170], Phone.message("text"));
        assertTrue((GameScreen.flags & 4) != 0);
    }

    @Test
    public void theTimeGoalEndsASoloGame() throws Exception {
        Phone.newGame(26, null, 3, 0);
        Phone.ok();
        Phone.setPlayer(0, "timeMs", GameScreen.goalLimit * 60000);
        Phone.setRack(0, "TIDEXYZ");
        Phone.word(4, 7, true, "TIDE");
        Phone.submit();
        Phone.press(Phone.FIRE, Phone.LSK);
        assertEquals(GameScreen.strings[171], Phone.message("text"));
    }
}
