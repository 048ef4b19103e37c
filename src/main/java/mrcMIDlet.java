import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the subscription check first; only a valid subscription starts the game.
 */
public class mrcMIDlet extends MIDlet {
    static mrcMIDlet instance;
    private SubscriptionCanvas check;
    private Game game;

    protected void startApp() {
        // A resume after a pause only shows the game again.
        if (game != null) {
            Display.getDisplay(this).setCurrent(game);
            return;
        }
        // The check is already running and is not started twice.
        if (check != null) {
            return;
        }
        instance = this;
        check = new SubscriptionCanvas();
        check.fontPath = getAppProperty("Font-Path");
        SubscriptionCanvas.imagePath = getAppProperty("Image-Path");
        SubscriptionCanvas.validationUrl = getAppProperty("Validation-URL");
        check.autoRotate = "true".equals(getAppProperty("Auto-Rotate"));
        check.setFullScreenMode(true);
        // Read after full-screen mode is set, so the size includes the area that mode frees.
        check.screenWidth = check.getWidth();
        check.screenHeight = check.getHeight();
        Display.getDisplay(this).setCurrent(check);
        // Started only once it is the current display.
        check.start2();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.exitRequested = true;
    }

    /** Called once the subscription is valid. */
    void resumeGame() {
        if (game == null) {
            game = new Game(this);
        }
    }

    /** Called when the user leaves the refusal screen. */
    void destroyGame() {
        // notifyDestroyed does not call destroyApp, so it is called here first.
        destroyApp(true);
        notifyDestroyed();
    }
}
