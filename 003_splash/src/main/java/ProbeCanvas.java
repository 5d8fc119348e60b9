import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** A throw-away canvas, used only to ask the device whether canvases are double-buffered. */
public class ProbeCanvas extends Canvas {
    public void paint(Graphics g) {
    }
}
