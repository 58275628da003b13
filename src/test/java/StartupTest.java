/*
 * Checks the main menu that boot reaches, the help pages, the options kept in the ropt record
 * store, and the records page with its reset. The class boots the MIDlet only once, so record
 * stores and settings carry from one test to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStoreNotFoundException;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up and the menus outside a game. */
public class StartupTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Test
    public void theSoundQuestionAndTheSplashLeadToTheMainMenu() throws Exception {
        assertEquals(0, Phone.menu());
        assertEquals(1, GameScreen.saveData[0]); // answered yes: sound on at the last volume or 48
        assertEquals(48, GameScreen.saveData[2]);
        Phone.to(14); // "more games" is shown when the JAD names its address
    }

    @Test
    public void helpIsATextPageThatScrollsAndGoesBack() throws Exception {
        Phone.select(3);
        assertEquals(3, Phone.menu());
        assertEquals(1, GameScreen.boardTop);
        assertTrue(GameScreen.statusText.endsWith(GameScreen.strings[56]));
        // On a help page, down turns to the next page.
        Phone.press(Phone.DOWN);
        assertEquals(1, GameScreen.pageIndex);
        Phone.press(Phone.RSK);
        assertEquals(0, Phone.menu());
    }

    @Test
    public void optionsAreKeptInTheRecordStore() throws Exception {
        Phone.select(4);
        Phone.select(15);
        Phone.select(16);
        assertEquals(0, Phone.record("ropt")[0]);
        assertEquals(0, Phone.record("ropt")[1]);
        Phone.to(17);
        // One step right raises the volume from 48 to 56.
        Phone.press(Phone.RIGHT);
        assertEquals(56, Phone.record("ropt")[2]);
        assertEquals(1, Phone.record("ropt")[0]); // a volume turns the sound on
        Phone.select(21);
        Phone.press(Phone.FIRE); // yes, play without the word check
        assertEquals(1, GameScreen.saveData[4]);
        assertEquals(27, GameScreen.dataTable[1198]);
        Phone.press(Phone.RSK);
        // The options record holds the choice once the menu is left.
        assertEquals(1, Phone.record("ropt")[4]);
    }

    @Test
    public void recordsAreShownAndResetWithTheSavedGames() throws Exception {
        Phone.newGame(25, new int[] {0, 0, 5, 5}, 0, 0);
        Phone.quit();
        // Leaving a game through save and quit sets this entry to 1.
        assertEquals(1, GameScreen.saveData[5]);
        Phone.select(2);
        Phone.select(22);
        assertEquals(13, Phone.menu());
        assertTrue(GameScreen.statusText.startsWith(GameScreen.strings[75]));
        Phone.press(Phone.RSK);
        Phone.select(19);
        Phone.press(Phone.FIRE); // yes, reset
        assertEquals(10, Phone.menu());
        assertEquals(0, GameScreen.saveData[4]);
        assertEquals(0, GameScreen.saveData[5]);
        assertEquals(50, GameScreen.saveData[9]);
        try {
            Phone.record("s0");
            fail("reset deletes the saved games");
        } catch (RecordStoreNotFoundException e) {
        }
        // Leaves menu 10 and then the records menu, using fire and the right soft key.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RSK);
    }
}
