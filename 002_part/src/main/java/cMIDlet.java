/*
 * Creates the single GameScreen when the MIDlet is built and hands the start, pause and destroy
 * calls of the MIDlet lifecycle to it.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {

    public static cMIDlet instance;
    public static GameScreen game;
    public static long buildStamp = 23206309L;

    public cMIDlet() {
        instance = this;
        game = new GameScreen();
    }

    public void startApp() {
        game.requestRepaint();
    }

    public void pauseApp() {
        game.pauseRendering();
    }

    public void destroyApp(boolean arg) {
        game.shutDown();
        notifyDestroyed();
    }
}
