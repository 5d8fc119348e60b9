import java.util.Enumeration;
import java.util.Vector;

/**
 * This thread allows for tasks that may be deleted to be executed at some later
 * time
 */
public class DelayedTask extends Thread {
    /** The function that may be called after enough time has passed */
    public Handler callback;
    /** Milliseconds to wait before running the callback */
    public long delay;
    /** Parameter to pass to the callback */
    public Object payload;

    /** Initially false, set to true when stopped until resumed */
    public boolean paused;
    /** True when the task is not currently running */
    public boolean finished;
    /** True until cancelled, ensuring it gets called only once ever */
    public boolean active;

    /** Start and end times of the last run */
    public long startedAt = 0;
    /**
     * Used by unpause() to take off the time that passed after a finished run ended.
     */
    public long endedAt = 0;
    /** Time when the tasks were paused, if currently paused */
    public long pausedAt = -1;
    /** Updated remaining time to wait if resuming */
    public long remaining = 0;

    /** Maintain a record of all active handlers to cancel or pause */
    public static Vector all = new Vector(1);
    /** True when iterating through the tasks to cancel or pause them all */
    public static volatile boolean iterating = false;

    /**
     * Register and start a task for processing
     * 
     * @param callbackParam the callback to handle
     * @param delayParam the delay in milliseconds that must expire after the callback
     *            is registered
     * @param payloadParam the payload to hand to the callback
     */
    public DelayedTask(Handler callbackParam, long delayParam, Object payloadParam) {
        /* Set values */
        this.callback = callbackParam;
        this.delay = delayParam;
        this.payload = payloadParam;
        paused = false;
        finished = true;
        active = true;

        // Registration and start happen in the constructor, so the delay counts from construction.
        register(this);
        start();
    }

    public void run() {
        startedAt = System.currentTimeMillis();
        finished = false;
        try {
            // Zeroed before sleeping so that a later rerun from unpause() waits only for
            // remaining, not the initial delay again.
            long temp = delay;
            delay = 0;
            Thread.sleep(temp);
        } catch (Exception exc) {
        }
        // unpause() may add to remaining while this thread sleeps, which extends the wait. A pause
        // stops the loop, and the callback is then skipped.
        while (!paused && remaining > 0) {
            try {
                long temp = remaining;
                remaining = 0;
                Thread.sleep(temp);
            } catch (Exception exc) {
            }
        }
        // cancel() right after the callback makes it run at most once, even if the task is resumed
        // later.
        if (active && !paused) {
            callback.handle(payload);
            cancel();
        }
        endedAt = System.currentTimeMillis();
        finished = true;
    }

    /** Remove the callback from the timer queue */
    public void cancel() {
        active = false;
    }

    /**
     * Pause the task, preventing the waiting from ending, the remaining time is
     * stored
     */
    public void pause() {
        if (active && !paused) {
            pausedAt = System.currentTimeMillis();
            /* Will be used to calculate how much to add when resumed */
            paused = true;
        }
    }

    /**
     * Resume the task, starting a new run if the waiting already finished
     */
    public void unpause() {
        if (active && paused) {
            // Adds the paused span. Example: paused at 1000 and resumed at 1500 adds 500.
            remaining += System.currentTimeMillis() - pausedAt;
            paused = false;
            if (finished) {
                // Example: if the run ended at 1200, 300 is taken off, leaving 200. At zero or
                // below, the new run fires at once.
                remaining -= System.currentTimeMillis() - endedAt;
                /* Could not stop waiting in time */
                new Thread(this).start();
            }
        }
    }

    /**
     * Register a new ticking task to the queue
     * 
     * @param handler the task to register
     */
    public static void register(DelayedTask handler) {
        all.addElement(handler);
    }

    /**
     * Cancel the specified task
     * 
     * @param task the task to cancel
     */
    public static void cancelTask(DelayedTask task) {
        // Waits for a running pauseAll, resumeAll or cancelEach before the Vector is changed.
        while (iterating) {
            try {
                Thread.yield();
            } catch (Exception exc) {
            }
        }
        task.cancel();
        all.removeElement(task);
    }

    /** Remove all tasks that may be made to execute */
    public static void cancelAll() {
        while (iterating) {
            /* Wait for the current iteration to finish */
            try {
                Thread.yield();
            } catch (Exception exc) {
            }
        }
        // Cancelled before removal so that threads still sleeping do not fire afterwards.
        cancelEach();
        all.removeAllElements();
    }

    /**
     * Retrieve the number of tasks registered
     * 
     * @return the number of tasks currently in processing
     */
    public static int count() {
        // Includes tasks that have already fired. run() only cancels them and never removes them
        // from the Vector.
        return all.size();
    }

    /**
     * Helper function to cancel each task within Vector all
     */
    private static void cancelEach() {
        // While set, cancelTask and cancelAll hold off changing the Vector.
        iterating = true;
        Enumeration iterator = all.elements();
        while (iterator.hasMoreElements())
            ((DelayedTask) iterator.nextElement()).cancel();
        iterating = false;
    }

    /**
     * Pause all tasks
     */
    public static void pauseAll() {
        iterating = true;
        Enumeration iterator = all.elements();
        while (iterator.hasMoreElements())
            ((DelayedTask) iterator.nextElement()).pause();
        iterating = false;
    }

    /** Resume all paused tasks */
    public static void resumeAll() {
        iterating = true;
        Enumeration iterator = all.elements();
        while (iterator.hasMoreElements())
            ((DelayedTask) iterator.nextElement()).unpause();
        iterating = false;
    }
}
