/*
 * Runs a game loop that subclasses fill in: each frame, unless the midlet is paused, update runs,
 * then paintState draws into an offscreen buffer, and paint copies that buffer to the screen. Key
 * callbacks set one bit per game action. The keysPressed and anyKey flags hold presses made since
 * the last frame and are cleared right after update. The keysDown mask keeps held keys until they
 * are released. When the canvas is hidden or shown, the midlet's paused flag is set or cleared, so
 * the loop idles while the canvas is out of view.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends Canvas implements Runnable {
	
	/**
	 * These are static and set by each new canvas, so resetClip uses the size of the canvas built
	 * last.
	 */
	public static int screenWidth;
	public static int screenHeight;
	private GameMIDlet midlet;
	// frames are painted here by the game thread, so update and paint never overlap
	private Image buffer;
	private boolean fullRepaint;
	private boolean fullRepaintRequested = true;
	private int keysDown;
	private int keysPressed;
	private boolean anyKey;
	
	public GameCanvas(GameMIDlet midlet, int width, int height) {
		this.midlet = midlet;
		screenWidth = width;
		screenHeight = height;
		buffer = Image.createImage(width, height);
		setFullScreenMode(true);
	}
	
	public abstract void prepare();
	
	public abstract void begin();
	
	public abstract int getFrameDelay();
	
	public abstract void update();
	
	public abstract void paintState(Graphics g);
	
	public static void resetClip(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	
	public void requestFullRepaint() {
		fullRepaintRequested = true;
	}
	
	public boolean isFullRepaint() {
		return fullRepaint;
	}
	
	public void resetKeys() {
		keysPressed = 0;
		anyKey = false;
	}
	
	public boolean anyKeyPressed() {
		return anyKey;
	}
	
	public boolean isKeyDown(int gameAction) {
		// A game action picks a bit; for example, FIRE (8) tests the bit 1 << 8 = 256.
		return (keysDown & 1 << gameAction) != 0;
	}
	
	public boolean wasKeyPressed(int gameAction) {
		return (keysPressed & 1 << gameAction) != 0;
	}
	
	public void newGame() {
		GameMIDlet.stopSound();
		begin();
	}
	
	// leaves play for the main menu, where Continue resumes it
	public void pause() {
		midlet.showList();
	}
	
	public void run() {
		while (true) {
			long start = System.currentTimeMillis();
			if (!midlet.paused) {
				update();
				resetKeys();
				// A request made at any time stays pending until this point, and fullRepaint is
				// true only while paintState runs.
				fullRepaint = fullRepaintRequested;
				fullRepaintRequested = false;
				paintState(buffer.getGraphics());
				fullRepaint = false;
				repaint();
				serviceRepaints();
			}
			// This is the frame delay minus the time the frame took; with a 50 ms delay and a 70
			// ms frame it is -20, so the loop sleeps 1 ms instead.
			long rest = getFrameDelay() - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
	}
	
	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	// the soft keys leave play; other keys are kept by game action
	protected void keyPressed(int keyCode) {
		if (keyCode == -6 || keyCode == -7) {
			pause();
			return;
		}
		int bit = 1 << getGameAction(keyCode);
		keysDown |= bit;
		keysPressed |= bit;
		anyKey = true;
	}
	
	protected void keyReleased(int keyCode) {
		if (keyCode != -6 && keyCode != -7) {
			keysDown &= ~(1 << getGameAction(keyCode));
		}
	}
	
	protected void showNotify() {
		midlet.paused = false;
	}
	
	protected void hideNotify() {
		midlet.paused = true;
	}
}
