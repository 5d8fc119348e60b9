/*
 * Shows an image centred on black while a thread started by the constructor runs the game canvas's
 * prepare. The thread then waits out what is left of the minimum display time and calls the
 * midlet's onReady.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas implements Runnable {
	
	private GameMIDlet midlet;
	private Image image;
	private int millis;
	
	public SplashScreen(GameMIDlet midlet, String imagePath, int millis) {
		this.midlet = midlet;
		this.millis = millis;
		setFullScreenMode(true);
		try {
			// If the image fails to load, image stays null and paint shows plain black.
			image = Image.createImage(imagePath);
		} catch (IOException e) {
		}
		new Thread(this).start();
	}
	
	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (image != null) {
			g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	
	// loads the game while the picture shows, then hands over to the midlet
	public void run() {
		long start = System.currentTimeMillis();
		midlet.getCanvas().prepare();
		// For example, with millis at 2000 and prepare taking 1500 ms, the thread sleeps 500 ms;
		// if prepare takes longer than millis, onReady follows at once.
		long rest = millis - (System.currentTimeMillis() - start);
		if (rest > 0) {
			try {
				Thread.sleep(rest);
			} catch (InterruptedException e) {
			}
		}
		midlet.onReady();
	}
}
