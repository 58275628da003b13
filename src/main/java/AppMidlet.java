/*
 * Connects the MIDlet lifecycle to a single GameScreen: the constructor builds it and starts its
 * thread, startApp shows it and clears the paused flag, pauseApp hides it and sets the flag, and
 * destroyApp stops the game and clears both static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AppMidlet extends MIDlet {
    public static GameScreen controller;
    public static Display display;

    public final void startApp() {
        display.setCurrent(controller);
        GameScreen.midletPaused = false;
    }

    public final void pauseApp() {
        controller.hideNotify();
        notifyPaused();
        GameScreen.midletPaused = true;
    }

    public final void destroyApp(boolean z) {
        // The controller is null if the constructor's GameScreen setup threw, so stopGame is
        // skipped then.
        if (controller != null) {
            GameScreen.stopGame();
        }
        controller = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public final void exit() {
        destroyApp(false);
    }

    public AppMidlet() {
    	display = Display.getDisplay(this);
    	try {
    		controller = new GameScreen(this);
    		// The thread starts only after the GameScreen constructor returns, since gameThread is
    		// read from GameScreen after construction.
    		GameScreen.gameThread.start();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }

}
