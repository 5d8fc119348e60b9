/*
 * Tracks a pointer image whose position is held in thousandths of a pixel, so slow movement builds
 * up across frames. Every change, from moveBy and shift or from update, which moves along the four
 * direction flags in proportion to the time since its last call, is clamped to stay 3 pixels
 * inside the arena's min/max box. draw centres the image on the truncated pixel position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Pointer is the image that moves on the screen.
 */
public class Pointer {

    public GameScreen arena;            // The current Game Arena
    public long xMilli;
    public long yMilli;
    public long lastTime;
    public static final int ANCHOR = Graphics.HCENTER | Graphics.VCENTER;
    public boolean movingNorth = false;
    public boolean movingSouth = false;
    public boolean movingWest = false;
    public boolean movingEast = false;

    /**
     * Milliseconds to cross 128 pixels, shared by every pointer. With 1500, 30 ms adds
     * 1000*30*128/1500 = 2560, about 2.6 pixels.
     */
    public static long SPEED = 1500;

    public Image image;

    public Pointer(GameScreen g) {
        arena = g;
        setup((g.maxX + g.minX) * 1000 / 2, (g.maxY + g.minY) * 1000 / 2);
    }

    public Pointer(final int x, final int y, GameScreen g) {
        arena = g;
        setup(x * 1000, y * 1000);
    }

    private void setup(int x, int y) {
        try {
            image = Image.createImage("/images/pointer.png");
        } catch (Exception e) {
            // If the image cannot be loaded, a blank 7-by-7 image keeps draw working.
            image = Image.createImage(7, 7);
        }
        xMilli = x;
        yMilli = y;
        lastTime = System.currentTimeMillis();
    }

    public void moveByX(int value) {
        shiftX(value * 1000);
    }

    public void moveByY(int value) {
        shiftY(value * 1000);
    }

    public void moveBy(int valueX, int valueY) {
        shiftX(valueX * 1000);
        shiftY(valueY * 1000);
    }

    public void shiftX(long value) {
        // Math.min caps at maxX-3 pixels, then Math.max raises to minX+3, both scaled by 1000.
        xMilli = Math.max(Math.min(xMilli + value, 1000 * (arena.maxX - 3)), 1000 * (arena.minX + 3));
    }

    public void shiftY(long value) {
        yMilli = Math.max(Math.min(yMilli + value, 1000 * (arena.maxY - 3)), 1000 * (arena.minY + 3));
    }

    public void shift(long valueX, long valueY) {

        xMilli = Math.max(Math.min(xMilli + valueX,  1000 * (arena.maxX - 3)), 1000 * (arena.minX + 3));
        yMilli = Math.max(Math.min(yMilli + valueY,  1000 * (arena.maxY - 3)), 1000 * (arena.minY + 3));
    }

    public void update(long time) {
        long elapsed = time - lastTime;
        if (movingNorth) {
            shiftY(-1000 * elapsed * 128 / SPEED);
        }
        if (movingSouth) {
            shiftY(1000 * elapsed * 128 / SPEED);
        }
        if (movingWest) {
            shiftX(-1000 * elapsed * 128 / SPEED);
        }
        if (movingEast) {
            shiftX(1000 * elapsed * 128 / SPEED);
        }
        // Recorded even when no flag is set, so a direction turned on later does not count idle
        // time.
        lastTime = time;
    }

    public void draw(Graphics g) {
        g.setColor(0, 255, 0);
        g.drawImage(image, getX(), getY(), ANCHOR);
    }

    public int getX() {
        return (int) ((xMilli) / 1000);
    }

    public int getY() {
        return (int) ((yMilli) / 1000);
    }

}
