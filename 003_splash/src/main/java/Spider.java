/*
 * Models one spider whose position, in thousandths of a pixel, and velocity stay inside the arena
 * shrunk by RADIUS. move applies the time not yet applied since lastUpdate, bounces off edges and,
 * for each whole 100 ms, randomly damps and jitters the velocity; pause and resume shift
 * lastUpdate so stopped time is not counted. draw picks one of eight facings from the velocity. A
 * spider starts stopped; move and the push methods do nothing until resume.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A Spider.
 *
 */
public class Spider {

    public GameScreen arena;            // The current Game Arena

    public int index = -1;
    public int prevX;
    public int prevY;
    public int x;
    public int y;
    public int dx;
    public int dy;
    public long lastUpdate;
    public long pending;
    public long pausedDuration;

    public static final int RADIUS = 7;

    public int minX;
    public int maxX;
    public int minY;
    public int maxY;

    private int pixelX;
    private int pixelY;
    public boolean stopped;
    private int facing = 0;
    public int color = 0;
    
    /**
     * Rows 2l and 2l+1 are the two end points of leg l, columns are facings 0 to 7 (column 8
     * repeats 0), and values are offsets in thousandths of a pixel.
     */
    public static int[][][] directionTable = { 
        {{-5000,-5000},{      0,-7071},{ 5000,-5000},{ 7071,     0},{5000,5000},{     0,7071},{-5000, 5000},{-7071,    0},{-5000,-5000}},
        {{ 5000, 5000},{      0, 7071},{-5000, 5000},{-7071,     0},{-5000,-5000},{     0,-7071},{ 5000,-5000},{ 7071,    0},{ 5000, 5000}},
        {{ 5000,-5000},{ 7071,     0},{ 5000, 5000},{    0, 7071},{-5000, 5000},{-7071,     0},{-5000,-5000},{    0,-7071},{ 5000,-5000}},
        {{-5000, 5000},{-7071,     0},{-5000,-5000},{    0,-7071},{ 5000,-5000},{ 7071,     0},{ 5000, 5000},{    0, 7071},{-5000, 5000}},
        {{-7000,-2000},{-3535, -6363},{ 2000,-7000},{ 6363,-3535},{ 7000, 2000},{ 3535, 6363},{-2000, 7000},{ -6363, 3535},{-7000,-2000}},
        {{ 7000, 2000},{ 3535,  6363},{-2000, 7000},{-6363, 3535},{-7000,-2000},{-3535,-6363},{ 2000,-7000},{  6363,-3535},{ 7000, 2000}},
        {{ 7000,-2000},{ 6363,  3535},{ 2000, 7000},{-3535, 6363},{-7000, 2000},{-6363,-3535},{-2000,-7000},{  3535,-6363},{ 7000,-2000}},
        {{-7000, 2000},{-6363, -3535},{-2000,-7000},{ 3535,-6363},{ 7000,-2000},{ 6363, 3535},{ 2000, 7000},{ -3535, 6363},{-7000, 2000}}
    };
    
    /**
     * Static, so all spiders draw from one random sequence.
     */
    public static SpiderRandom random = new SpiderRandom();
    public long energy = 0xffffff;

    public Spider(GameScreen g) {
        arena = g;
        reset(0, 0, 0, 0);
    }

    public Spider(int _x, int _y, GameScreen g) {
        arena = g;
        reset(_x, _y, 0, 0);
    }

    public Spider(int _x, int _y, int _dx, int _dy, GameScreen g) {
        arena = g;
        reset(_x, _y, _dx, _dy);
    }

    protected void reset(int _x, int _y, int _dx, int _dy) {
        x = _x * 1000;
        y = _y * 1000;
        dx = _dx;
        dy = _dy;
        minX = (arena.minX + RADIUS) * 1000;
        maxX = (arena.maxX - RADIUS) * 1000;
        minY = (arena.minY + RADIUS) * 1000;
        maxY = (arena.maxY - RADIUS) * 1000;
        lastUpdate = System.currentTimeMillis();
        pausedDuration = 0;
        stopped = true;
    }

    public int getColor() {
        return color;
    }

    public void pause() {
        stopped = true;
        // Saves how far into the current period the spider was; resume restores it.
        pausedDuration = System.currentTimeMillis() - lastUpdate;
    }

    public void resume() {
        lastUpdate = System.currentTimeMillis() - pausedDuration;
        stopped = false;
    }

    public void adjustEnergy(int energyBoost) {
        // Gain is energyBoost minus its rounded-up half scaled by energy/0xffffff, capped at
        // 0xffffff. E.g. energy 8388607, boost 100: 50*8388607/-16777215 = -24, so energy rises by
        // 76.
        energy = Math.min(energy + (energyBoost - (energyBoost / 2)) * energy / -0xffffff + energyBoost, 0xffffff);
    }

    public void setEnergy(int e) {
        energy = e;
    }

    public boolean isDepleted() {
        if (energy > 0) {
            return false;
        }
        return true;
    }

    public void move(int v, long now) {
        if (!stopped) {
            long elapsed = now - lastUpdate;
            prevX = x;
            prevY = y;
            // pending is the part of elapsed already applied, so only new time moves the spider.
            // E.g. elapsed 60, pending 20, dx 5000: x gains 40*5000/1000/50 = 4.
            x += (elapsed - pending) * dx / 1000 / 50;
            y += (elapsed - pending) * dy / 1000 / 50;
            pending = elapsed;

            if (x < minX) {
                // Reflects across the edge and halves the velocity: with minX 7000, x 6800 becomes
                // 7200.
                x = minX - (x - minX);
                dx = -(dx / 2);
            }

            if (x > maxX) {
                x = maxX - (x - maxX);
                dx = -(dx / 2);
            }

            if (y < minY) {
                y = minY - (y - minY);
                dy = -(dy / 2);
            }

            if (y > maxY) {
                y = maxY - (y - maxY);
                dy = -(dy / 2);
            }

            // Each whole 100 ms gives one velocity update; the leftover j ms, already applied to
            // the position, becomes both the lastUpdate offset and pending. E.g. elapsed 250: two
            // updates, lastUpdate = now - 50, pending 50.
            if (elapsed >= 100) {
                long i = (elapsed / 100);
                long j = (elapsed % 100);

                for (int k = 0; k < i; k++) {
                    // Keeps 4/5 of the velocity and adds a uniform term from -5000 to 4999 and a
                    // term near zero spanning |dx + dy|; dy's line uses the already updated dx.
                    dx = dx * 4 / 5 + random.nextInt(10000) - 5000 + (random.nextInt(Math.abs(dx + dy) + 1) - Math.abs((dx + dy) / 2));
                    dy = dy * 4 / 5 + random.nextInt(10000) - 5000 + (random.nextInt(Math.abs(dx + dy) + 1) - Math.abs((dx + dy) / 2));
                }

                lastUpdate = now - j;
                pending = j;

            }
        }

    }

    public void draw(Graphics g) {
        // Facing 0 is up and each step turns 45 degrees clockwise (2 right, 4 down, 6 left, with y
        // growing downward). When dx and dy are both 0 no branch matches and the previous facing
        // stays.
        int v = 0;
            // Slope ratios times 100: 41 ~ tan(22.5 deg), 241 ~ tan(67.5 deg)
            if (dx > 0 && dy >= 0) {
                v = dy * 100 / dx;
                if (v < 41) {
                    facing = 2;
                } else if (v > 241) {
                    facing = 4;
                } else {
                    facing = 3;
                }

            } else if (dx <= 0 && dy > 0) {
                v = -dx * 100 / dy;
                if (v < 41) {
                    facing = 4;
                } else if (v > 241) {
                    facing = 6;
                } else {
                    facing = 5;
                }

            } else if (dx < 0 && dy <= 0) {
                v = -dy * 100 / -dx;
                if (v < 41) {
                    facing = 6;
                } else if (v > 241) {
                    facing = 0;
                } else {
                    facing = 7;
                }

            } else if (dx >= 0 && dy < 0) {
                v = dx * 100 / -dy;
                if (v < 41) {
                    facing = 0;
                } else if (v > 241) {
                    facing = 2;
                } else {
                    facing = 1;
                }
            }
        g.setColor(color);
        pixelX = getX();
        pixelY = getY();
        
        // A 6-pixel circle whose top-left is 3 pixels up and left of the centre.
        g.fillArc((x - 3000) / 1000, (y - 3000) / 1000, 6, 6, 0, 360);

        for (int l = 0; l < 4; l++){
            g.drawLine(((x + directionTable[2 * l][facing][0]) / 1000), ((y + directionTable[2 * l] [facing][1]) / 1000),
                    ((x + directionTable[2 * l + 1][facing][0]) / 1000), ((y + directionTable[2 * l + 1][facing][1]) / 1000));
        }
    }

    public void pushX(int v) {
        if (!stopped) {
            dx += v;
        }
    }

    public void pushY(int v) {
        if (!stopped) {
            dy += v;
        }
    }

    public int getX() {
        return x / 1000;
    }

    public int getY() {
        return y / 1000;
    }

    public int getDx() {
        return dx;
    }

    public int getDy() {
        return dy;
    }
}
