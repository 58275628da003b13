/*
 * From the main menu, the right soft key asks whether to exit. Confirming ends the MIDlet, clears
 * the game thread and leaves a 62-byte options record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExitTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Test
    public void exitIsConfirmedAndSavesTheOptions() throws Exception {
        Phone.press(Phone.RSK);
        assertEquals(5, GameScreen.dialogItem); // the exit question
        Phone.pressLast(Phone.FIRE);
        assertNull(GameScreen.gameThread);
        assertEquals(62, Phone.record("ropt").length);
    }
}
