/*
 * MIDlet entry point that builds the score store and game canvas, shows a splash screen on first
 * start and the game canvas afterwards, and saves scores once on exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import splash.MidletLauncher;
import splash.SplashCanvas;

public class Spiders extends MIDlet implements MidletLauncher {

    private Display display;
    private SpiderCanvas gameView;
    private boolean firstStart = true;
    private boolean destroyed = false;

    private ScoreStore scores = new ScoreStore();
    public Spiders() {
        display = Display.getDisplay(this);

        // BufferedScreen is chosen when the device reports no double buffering.
        if (new ProbeCanvas().isDoubleBuffered()) {
            gameView = new SpiderCanvas(this, Levels.loadLevels(), scores);
        } else {
            gameView = new BufferedScreen(this, Levels.loadLevels(), scores);
        }

        System.gc();
    }

    public void startApp() {
        if (firstStart) {
            SplashCanvas splash = new SplashCanvas(this);
            // The splash runs on its own thread; firstStart then sends later startApp calls to the
            // game view.
            new Thread(splash).start();
            firstStart = false;
        } else {
            System.gc();
            display.setCurrent(gameView);
        }
    }

    public void showMenu() {
        startApp();
    }

    public void pauseApp() {
        if (!firstStart) {
            gameView.returnToMenu();
        }
    }

    public void destroyApp(boolean unc) {
        // The flag makes saving, closing and notifyDestroyed happen only once.
        if (!destroyed) {
            destroyed = true;
            scores.saveScores();
            scores.close();
            notifyDestroyed();
        }
    }
}
