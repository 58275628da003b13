import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/** Save and quit from the pause menu, then resume from the new-game screen. */
public class SaveTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Test
    public void aSavedGameIsResumedAsItWasLeft() throws Exception {
        Phone.newGame(25, new int[] {0, 0, 5, 5}, 1, 3);
        Phone.ok();
        Phone.setRack(0, "TIDEXYZ");
        Phone.word(4, 7, true, "TIDE");
        Phone.submit();
        Phone.ok();
        String rack = Phone.rack(1);
        int bag = GameScreen.bagCount;
        Phone.quit();

        // the save: goal, word check, lane, limit, player, state, turns, players, then per player
        // kind, score, time, 3 counters; the racks and the board's letters
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("s0")));
        assertEquals(1, in.readByte());
        in.readByte();
        assertEquals(3, in.readByte());
        assertEquals(20, in.readShort());
        assertEquals(1, in.readByte());
        in.readByte();
        assertEquals(1, in.readShort());
        assertEquals(2, in.readByte());
        assertEquals(0, in.readByte());
        assertEquals(10, in.readShort());
        in.skipBytes(4 + 3 + 1 + 2 + 4 + 3 + 7 + 7); // the second player, the racks
        in.skipBytes(7 * 15 + 4);
        assertEquals('T', Phone.letter(in.readByte()));

        Phone.select(0);
        Phone.select(25);
        assertEquals(0, GameScreen.wizardStep);
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameScreen.inGame && GameScreen.phase == 7;
            }
        });
        assertEquals(1, GameScreen.currentPlayer);
        assertEquals(1, GameScreen.activeCell); // the top bar shows the player to play
        assertEquals(10, Phone.player(0, "score"));
        assertEquals("TIDE", "" + Phone.cell(4, 7) + Phone.cell(5, 7) + Phone.cell(6, 7) + Phone.cell(7, 7));
        assertEquals(rack, Phone.rack(1));
        assertEquals(bag, GameScreen.bagCount);
        assertEquals(1, GameScreen.goalType);
        assertEquals(20, GameScreen.goalLimit);
    }
}
