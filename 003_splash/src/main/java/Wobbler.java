/**
 * Behaves like Spider, but with wobbling speed and changing direction
 */
public class Wobbler extends Spider {

    /**
     * Constructor, as in Spider
     * 
     * @param arena the arena in which the spider roams
     */
    public Wobbler(GameScreen arena) {
        super(arena);
    }

    /**
     * Constructor, as in Spider with a start position
     * 
     * @param startX the start horizontal position
     * @param startY the start vertical position
     * @param arena the arena in which the spider roams
     */
    public Wobbler(int startX, int startY, GameScreen arena) {
        super(startX, startY, arena);
    }

    /**
     * Constructor, as in Spider with four position values
     * 
     * @param startX the start horizontal position
     * @param startY the start vertical position
     * @param moveX the horizontal movement range
     * @param moveY the vertical movement range
     * @param arena the arena in which the spider roams
     */
    public Wobbler(int startX, int startY, int moveX, int moveY, GameScreen arena) {
        super(startX, startY, moveX, moveY, arena);
    }

    /*
     * Resets as Spider does, then restores full energy
     */
    public void reset(int startX, int startY, int moveX, int moveY) {
        super.reset(startX, startY, moveX, moveY);
        // Full energy after the Spider reset.
        energy = 0xffffff; /* Full energy */
    }

    /**
     * Change the position based on the movement speed.
     * 
     * @param timeframe not used here
     * @param sysTime the current system time in milliseconds
     */
    public void move(int timeframe, long sysTime) {
        if (!stopped) {
            long elapsed = sysTime - lastUpdate;
            // pending holds the part of elapsed already applied, so clock is the time since the
            // previous move. Example: pending 60 and elapsed 90 give clock 30.
            long clock = elapsed - pending;

            /* Drain energy and pass the consumed amount to the arena */
            long prevEnergy = energy;
            energy = Math.max(energy - (int) (clock * arena.timer.framePause / 2), 0);
            // Scores the mean of old and new energy times clock, divided by 1,000,000. Example:
            // 1,000,000 and 800,000 over 50 ms give 45.
            arena.addScore((prevEnergy + energy) * clock / 2000000);

            // Subtraction binds before &, so red rises as energy drains, from 0 at full energy to
            // 0xff0000 at none.
            color = (int) (0xffffff - energy & 0xff0000);

            prevX = x;
            prevY = y;

            /* Compute the positions */
            x += (clock * dx / 1000) / 50;
            y += (clock * dy / 1000) / 50;
            pending = elapsed;

            /* Reflect off the walls, halving the speed */
            if (x < minX) { /* Left */
                // Mirrors the overshoot back inside. Example: minX 0 and x -6 give 6.
                x = minX - (x - minX);
                dx = -(dx / 2);
            }
            if (x > maxX) { /* Right */
                x = maxX - (x - maxX);
                dx = -(dx / 2);
            }
            if (y < minY) { /* Top */
                y = minY - (y - minY);
                dy = -(dy / 2);
            }
            if (y > maxY) { /* Bottom */
                y = maxY - (y - maxY);
                dy = -(dy / 2);
            }

            /* Action done every 100 ms */
            if (elapsed >= 100) {
                // Each whole 100 ms applies one damping step. Example: elapsed 250 gives two
                // steps, and 50 ms is carried into lastUpdate and pending.
                long q = elapsed / 100; /* Quotient */
                long r = elapsed % 100; /* Remainder */

                for (int i = 0; i < q; i++) {
                    /* Damp the speeds and add random changes */
                    dx = dx * 4 / 5 + random.nextInt(10000) - 5000
                        + (random.nextInt(Math.abs(dx + dy) + 1) - Math.abs((dx + dy) / 2));
                    dy = dy * 4 / 5 + random.nextInt(10000) - 5000
                        + (random.nextInt(Math.abs(dx + dy) + 1) - Math.abs((dx + dy) / 2));
                }

                lastUpdate = sysTime - r;
                pending = r;
            }
        }
    }

}
