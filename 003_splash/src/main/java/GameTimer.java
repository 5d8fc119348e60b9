/**
 * Thread that paces sprite movement. Each loop calls GameScreen.moveSprites with tick, yields
 * while paused, then busy-waits until framePause milliseconds have passed since frameBase.
 * Unpaused time is also counted in lapTime chunks from base, and each full lap scales framePause
 * by minStep / maxStep, so frames shorten as play goes on: 775 * 6 / 7 = 664. pause records how
 * far into the frame and lap it was, and unpause plus the post-pause restore shift base and
 * frameBase so paused time is not counted. requestReset restarts the frame wait from now.
 */
public class GameTimer extends Thread {
	private GameScreen parent;
	private SpiderRandom randomizer;
	public int tick;
	public int framePause;
	public int lapTime;
	public int minStep, maxStep;
	private long base;
	private long sysPauseTime;
	private long diff;
	public volatile boolean running;
	public volatile boolean paused;
	public volatile long frameBase;
	public volatile boolean resetRequested;

	public GameTimer (GameScreen p) {
		tick = 0;
		framePause = 775;
		lapTime = 2000;
		minStep = 19;
		maxStep = 20;
		running = true;
		paused = false;
		parent = p;
		randomizer = new SpiderRandom ();
		base = System.currentTimeMillis ();
		frameBase = System.currentTimeMillis ();
		resetRequested = false;
	}

	public void pause () {
		if (!paused) {
			paused = true;
			sysPauseTime = System.currentTimeMillis () - frameBase;
			diff = System.currentTimeMillis () - base;
		}
	}

	public void requestReset () {
		resetRequested = true;
	}

	public void unpause () {
		if (paused) {
			base = System.currentTimeMillis () - diff;
			paused = false;
		}
	}

	public void run () {
		long now, diff;
		long laps;
		while (running) {
			parent.moveSprites (tick);
			if (paused) {
				while (paused)
					try {
						Thread.yield ();
					} catch (Exception e) {
					}
				frameBase =
					System.currentTimeMillis () - sysPauseTime;
			}
			if (resetRequested) {
				frameBase = System.currentTimeMillis ();
				resetRequested = false;
			}
			while (System.currentTimeMillis () - frameBase <
						framePause)
				try {
					Thread.yield ();
				} catch (Exception e) {
				}
			frameBase = System.currentTimeMillis ();
			if (!paused) {
				now = frameBase;
				diff = now - base;
				if (diff >= lapTime) {
					laps = diff / lapTime;
					diff = diff % lapTime;
					base = now - diff;
					for (int i = 0; i < laps; i++) {
						framePause = framePause
							* minStep / maxStep;
					} 
				}	
			}
		}
	}
}
