/*
 * Sets up each kind of game through Phone.newGame and checks the fields it leaves: board size,
 * seats, goal and dealt racks. Phone.quit after each test goes back to the main menu, so the next
 * set-up starts from there. The best-word test also plays every round to check when the game ends
 * and that its scores are not changed at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The set-up of each kind of game, from the main menu. */
public class NewGameTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @After
    public void quit() throws Exception {
        Phone.quit();
    }

    @Test
    public void classicGameHasTheSeatsAndTheGoalSetUp() throws Exception {
        // The seats are human, computer, human and 5, which leaves the fourth seat out and gives
        // three players.
        Phone.newGame(25, new int[] {0, 1, 0, 5}, 1, 2);
        assertEquals(0, GameScreen.gameMode);
        assertEquals(15, GameScreen.boardWidth);
        assertEquals(15, GameScreen.boardHeight);
        assertEquals(3, GameScreen.playerCount);
        assertEquals(1, GameScreen.playerKinds[1]);
        assertEquals(1, GameScreen.goalType);
        assertEquals(GameScreen.scoreTable[2], GameScreen.goalLimit);
        for (int p = 0; p < 3; p++) {
            assertEquals(7, Phone.rack(p).trim().length());
        }
        // Three racks of seven leave 100 - 21 = 79 tiles in the bag.
        assertEquals(100 - 21, GameScreen.bagCount);
    }

    @Test
    public void soloGameIsOnePlayerWithTheGoalSetUp() throws Exception {
        Phone.newGame(26, null, 2, 1);
        assertEquals(1, GameScreen.gameMode);
        assertEquals(1, GameScreen.playerCount);
        assertEquals(2, GameScreen.goalType);
        // Goal 2 with lane 1 takes its limit from entry 12 + 4 + 1 = 17 of the score table.
        assertEquals(GameScreen.scoreTable[12 + 4 + 1], GameScreen.goalLimit);
    }

    @Test
    public void bestWordDealsEveryPlayerTheSameRackOnARowAndKeepsTheWordsScores() throws Exception {
        Phone.newGame(27, new int[] {0, 3, 0, 5}, 0, 0);
        assertEquals(2, GameScreen.gameMode);
        assertEquals(7, GameScreen.boardWidth);
        assertEquals(1, GameScreen.boardHeight);
        // The limit of 4 counts rounds: four rounds of three seats end after 12 turns.
        assertEquals(4, GameScreen.goalLimit);
        assertEquals(Phone.rack(0), Phone.rack(1));

        // round 1: a word, the computer's turn and a pass; round 2 deals a new rack to all
        Phone.ok();
        Phone.setRack(0, "TIDEXYZ");
        Phone.word(0, 0, true, "TIDE");
        Phone.submit();
        Phone.untilHumanTurn();
        // Player 0's word and the computer's turn make 2 turns; player 2's pass below makes 3 and
        // closes round 1.
        assertEquals(2, GameScreen.turnsPlayed);
        Phone.submit();
        Phone.untilHumanTurn();
        assertEquals(3, GameScreen.turnsPlayed);
        assertEquals(7, Phone.rack(0).trim().length());
        assertEquals(Phone.rack(0), Phone.rack(2));

        // the humans pass the other rounds; the game ends on the last seat's pass in round 4
        while (GameScreen.turnsPlayed < 11) {
            Phone.submit();
            Phone.untilHumanTurn();
        }
        int[] words = new int[3];
        for (int p = 0; p < 3; p++) {
            words[p] = Phone.player(p, "score");
        }
        assertTrue(words[0] > 0);
        Phone.submit();
        // Answers the end messages, at most 20 of them, until the message of string 168 shows.
        for (int i = 0; !GameScreen.strings[168].equals(Phone.message("text")); i++) {
            assertTrue(i < 20);
            Phone.waitFor(new Phone.Condition() {
                public boolean holds() {
                    return GameScreen.phase == 7 || GameScreen.phase == 12;
                }
            });
            Phone.press(GameScreen.phase == 12 ? Phone.FIRE : Phone.LSK);
        }
        assertEquals(12, GameScreen.turnsPlayed);
        Phone.press(Phone.LSK); // to the result pages, with no tiles-left page
        // Unlike the classic game, which shows string 155 after its end message, this game skips
        // that tiles-left page, so the scores stay as the words scored them.
        assertTrue(!GameScreen.strings[155].equals(Phone.message("text")));
        for (int p = 0; p < 3; p++) {
            assertEquals(words[p], Phone.player(p, "score"));
        }
    }

    @Test
    public void tutorialIsAgainstTheComputerWithAFixedFirstTile() throws Exception {
        Phone.select(0);
        Phone.select(28);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameScreen.inGame && GameScreen.phase == 7;
            }
        });
        assertTrue((GameScreen.flags & 0x10) != 0);
        assertEquals(2, GameScreen.playerCount);
        assertEquals(1, GameScreen.playerKinds[1]);
        assertEquals('G', Phone.rack(0).charAt(0));
        assertEquals(GameScreen.strings[196], Phone.message("text"));
    }
}
