/*
 * Selects the more-games item and checks that the MIDlet passes its address to the headless phone
 * and then exits.
 */
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {
    /**
     * Volatile because the listener may append from a thread other than the one whose waitFor
     * condition reads it.
     */
    private static volatile String shown = "";

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Test
    public void moreGamesHandsTheAddressToThePhoneAndExits() throws Exception {
        // MicroEmulator's headless phone tells what the MIDlet asked it to open
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                shown += text;
            }
        });
        Phone.to(14);
        Phone.pressLast(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return shown.endsWith("http://localhost/");
            }
        });
        assertTrue(GameScreen.gameThread == null);
    }
}
