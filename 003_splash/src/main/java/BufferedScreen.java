import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Adds a back buffer to cut down on flickering while drawing
 */
public class BufferedScreen extends SpiderCanvas {

    /** The back buffer associated with the screen */
    private Image buffer;
    /**
     * Reassigned from the buffer on every paint. The buffer keeps the canvas size read at
     * construction, and it is copied whole to the screen's top-left corner only after the parent
     * has drawn into it.
     */
    private Graphics bufferGraphics;

    /**
     * Constructor, creating the back buffer in addition to SpiderCanvas
     */
    public BufferedScreen(Spiders mainApp, LevelData[] levelSet, ScoreStore scoreStorage) {
        /* Construct required objects */
        super(mainApp, levelSet, scoreStorage);
        /* Create the back buffer */
        buffer = Image.createImage(getWidth(), getHeight());
    }

    /**
     * Paint to the back buffer
     */
    public void paint(Graphics screen) {
        /* Get the back buffer graphics object */
        bufferGraphics = buffer.getGraphics();
        /* Paint to the buffer rather than the screen by calling parent with the buffer graphics */
        super.paint(bufferGraphics);
        /* Copy the back buffer to the screen */
        screen.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

}
