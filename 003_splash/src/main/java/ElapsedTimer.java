import java.util.Vector;

/**
 * The timer object representing the time elapsed since the timer was started
 */
public class ElapsedTimer extends Thread {

    /** The screen that owns the timer */
    private GameScreen owner;

    /** The time when the timer started */
    public long startTime = -1;
    /** The time when the timer was last paused */
    public long stopTime = -1;
    /** The end time, or -1 if not finished */
    public long endTime = -1;

    /** True while the timer is active */
    public boolean running = false;
    /** True while the timer is paused */
    public boolean paused = false;

    /** Duration in milliseconds */
    public long duration = 60000;

    /** Tasks to be done after a certain time */
    private Vector tasks = new Vector();

    /**
     * Constructor, attaching the timer to an owner screen
     * 
     * @param screen the parent screen that owns the timer
     */
    public ElapsedTimer(GameScreen screen) {
        owner = screen;
    }

    /**
     * Schedules a certain task to execute after a delay
     * 
     * @param taskParam the task to be executed
     * @param delay the delay in milliseconds before executing
     */
    public void schedule(Handler taskParam, long delay, Object param) {
        // The DelayedTask thread starts here, so the delay counts from scheduling, not from
        // begin(). The task also enters DelayedTask.all.
        tasks.addElement(new DelayedTask(taskParam, delay, param));
    }

    public void run() {
    }

    /**
     * Start the timer
     */
    public void begin() {
        // Clearing endTime makes getElapsed() count live again after an earlier finish.
        paused = false;
        endTime = -1;
        running = true;
        startTime = System.currentTimeMillis();
    }

    /**
     * Set the duration in milliseconds
     */
    public void setDuration(long time) {
        duration = time;
    }

    /**
     * Retrieve the elapsed time, excluding time spent paused
     */
    public long getElapsed() {
        // Returns 0 until begin() has been called.
        if (!running)
            return 0;

        if (endTime == -1) {
            /* Not finished yet */
            if (!paused)
                return System.currentTimeMillis() - startTime;
            else
                return stopTime - startTime;
        }
        /* Timer has already stopped */
        return endTime - startTime;
    }

    /**
     * Pause the timer, ignoring duplicate calls, to restart use {@link #unpause()}
     */
    public void pause() {
        if (!paused) { /* Not already stopped */
            stopTime = System.currentTimeMillis();
            paused = true;
        }
    }

    /**
     * Resume counting after a pause, no effect if not currently paused
     */
    public void unpause() {
        if (paused) {
            /* Shift the start time by the paused span */
            startTime = System.currentTimeMillis() - (stopTime - startTime);
            paused = false; /* Take the timer off pause */
        }
    }

    /**
     * Finishes off the timer
     */
    public void finish() {
        if (running) {
            endTime = System.currentTimeMillis();
            // Clearing a pause shifts startTime past the paused span, so endTime - startTime
            // leaves that span out.
            unpause(); /* Clear any pause */
        }
    }

}
