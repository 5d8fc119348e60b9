public class Projectile {
    public int originX; // Launch x-position
    /**
     * Fixed lower end of the string. Drawing and hit boxes span y to bottom.
     */
    public int bottom;  // Launch y-position (lower end of the string)
    public int x;       // Current x-position
    public int y;       // Current y-position
    public boolean active; // Is projectile in-flight?
    public boolean grounded; // Is projectile grounded (stuck)?
    /**
     * Ticks a grounded projectile stays before it is removed or returns.
     */
    public int timer;   // Animation or “return-to-hero” timer

    // Bullet movement anim index, and target tracking for moving projectiles
    public int frame;
    private int error;  // Used for bresenham algorithm
    private int lastTargetX;
    private int lastTargetY;

    public void launch(int x, int bottom, int timer) {
        active = true;
        grounded = false;
        this.x = x;
        this.originX = x;
        this.bottom = bottom;
        this.timer = timer;
        // Clears the remembered target so the next moveToward normally recomputes its error term.
        this.lastTargetY = 0;
        this.lastTargetX = 0;
        frame = 0;
        SoundCanvas.playSound(7);
    }

    /**
     * Moves this projectile one step towards (targetX,targetY) along a line.
     * Returns true once the target has been reached.
     */
    public boolean moveToward(int speed, int targetX, int targetY) {
        // Within one step on both axes it lands exactly on the target and reports arrival.
        if (Math.abs(this.x - targetX) < speed && Math.abs(this.y - targetY) < speed) {
            this.x = targetX;
            this.y = targetY;
            return true;
        }
        // Recompute error term if target changed
        boolean sameTarget;
        // The error term carries over between calls only while the target stays the same.
        if (lastTargetX == targetX && lastTargetY == targetY) {
            sameTarget = true;
        } else {
            lastTargetX = targetX;
            lastTargetY = targetY;
            sameTarget = false;
        }

        // Distances and step directions on both axes
        int dx;
        int stepX;
        if (targetX >= this.x) {
            dx = targetX - this.x;
            stepX = speed;
        } else {
            dx = this.x - targetX;
            stepX = -speed;
        }
        int dy;
        int stepY;
        if (targetY >= this.y) {
            dy = targetY - this.y;
            stepY = speed;
        } else {
            dy = this.y - targetY;
            stepY = -speed;
        }

        // Bresenham-like: shift by dominant axis
        if (dx >= dy) {
            int dy2 = dy << 1;
            if (!sameTarget) error = dy2 - dx;
            int dx2 = dx << 1;
            if (error >= 0) {
                y += stepY;
                error -= dx2;
            }
            error += dy2;
            x += stepX;
        } else {
            int dx2 = dx << 1;
            if (!sameTarget) error = dx2 - dy;
            int dy2 = dy << 1;
            if (error >= 0) {
                x += stepX;
                error -= dy2;
            }
            error += dx2;
            y += stepY;
        }
        return false;
    }
}
