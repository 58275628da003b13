import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Test
    public void startsToTheMainMenuWithSoundOn() throws Exception {
        assertEquals(0, Phone.menu());
        assertEquals(0, GameScreen.boardTop);
        assertEquals(1, GameScreen.saveData[0]);
        assertEquals(48, GameScreen.saveData[2]);
        assertTrue(GameScreen.strings[19] != null);
    }
}
