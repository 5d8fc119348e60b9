package splash;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable {

    private MIDlet midlet;
    private Image logo;
    private int width;
    private int height;
    private int redLevel = 0;
    private int phase;
    private final long durationMillis = 3500;// millis
    private boolean finished = false;
    private Image offscreen; // used on non-double-buffered screens

    public SplashCanvas(MIDlet midlet) {

        this.midlet = midlet;
        this.width = getWidth();
        this.height = getHeight();

        // create offscreen image on non-double-buffered screens
        if (!isDoubleBuffered()) {
            offscreen = Image.createImage(getWidth(), getHeight());
        }

        //load logo image from PNG file, or draw a fallback logo
        try {
            this.logo = Image.createImage("/ssq/ssq.png");
        } catch (Exception e) {
            // A 64x64 image keeps the label offset the same as a logo of that size.
            this.logo = Image.createImage(64, 64);
            Graphics g = logo.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 64, 64);
            g.setColor(0xff0000);
            g.drawLine(32, 6, 58, 58);
            g.drawLine(58, 58, 6, 58);
            g.drawLine(6, 58, 32, 6);
            g.setColor(0xffff00);
            g.fillArc(21, 29, 22, 22, 30, 300);
        }

    }

    public void run() {

        Display.getDisplay(midlet).setCurrent(this);

        // initial repaint
        this.repaint();

        // wait one second before starting the animation
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        };

        // The following cycle draws the background with changing colors
        // The time spent in repainting is included in the total duration
        
        long startTime = System.currentTimeMillis();
        long elapsedTime =  System.currentTimeMillis() - startTime;

        while ( elapsedTime < durationMillis) {
            // red level rises from 0 to 255 and falls back, in a 512-step cycle
            phase = (int) (elapsedTime * 512 / 1154 % 512);
            // Mirroring keeps red in 0..255: at 577 ms phase is 256, giving red 255; at 1154 ms it
            // is back to 0, so 3500 ms spans about three pulses.
            if (phase >= 256) {
                redLevel = 511 - phase;
            } else {
                redLevel = phase;
            }
            repaint();
            // Blocks until paint completes, so each loop pass waits for one drawn frame instead of
            // queueing repaints.
            serviceRepaints();
            elapsedTime =  System.currentTimeMillis() - startTime;
        }

        // mark the animation as finished and repaint
        finished = true;
        phase = 0;
        repaint();
        // Only acts because finished was set first; this is what leaves the splash without a key
        // press.
        keyReleased(0); // switch to menu when done
    }

    // Draw directly, or through the offscreen image when not double-buffered
    public void paint(Graphics g) {
        if (isDoubleBuffered()) {
            drawScreen(g);
        } else {
            drawScreen(offscreen.getGraphics());
            g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

// draw background color and label
    public void drawScreen(Graphics g) {
        g.setColor(redLevel, 0, 0);
        g.fillRect(0, 0, width, height);
        
        // draw string 
        g.setColor(255 - redLevel, 0, 0);
        // The logo is centred on height/2, so this puts the label 6 px below its bottom edge.
        g.drawString("SSQ", width/2, height/2 + logo.getHeight()/2 + 6, Graphics.TOP | Graphics.HCENTER);

        // draw logo png
        g.drawImage(logo, width/2, height/2, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Key releases during the animation are ignored; the midlet must be a MidletLauncher for the
     * cast below.
     */
    public void keyReleased(int keyCode) {
        if (finished) {
            // request garbage collection before showing the menu
            System.gc();
            ((MidletLauncher) midlet).showMenu();
        }
    }
}
