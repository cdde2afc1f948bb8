/*
 * MIDlet lifecycle entry point for one shared Game canvas. The first start creates the canvas,
 * lays it out at 240 by 380, shows it and runs it on its own thread. Later starts reshow and
 * resume it, and destroy quits it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftASCR extends MIDlet {

    static GloftASCR instance;
    static Game gameView = null;
    static Display display = null;

    public GloftASCR() {
        instance = this;
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // A null gameView marks the first start, so the canvas and its thread are created only
        // once per instance.
        if (gameView == null) {
            gameView = new Game();
            ScreenLayout.init(instance, gameView, 240, 380);
            display.setCurrent(gameView);
            new Thread(gameView).start();
        } else {
            display.setCurrent(gameView);
            gameView.resume();
        }
    }

    public final void pauseApp() {
        notifyPaused();
        gameView.pause();
    }

    public final void destroyApp(boolean unconditional) {
        if (gameView != null) {
            Game.quit(true);
        }
        notifyDestroyed();
    }

}
