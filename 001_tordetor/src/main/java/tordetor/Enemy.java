/*
 * Roaming enemies that spawn at the top centre, wander with random direction changes and bounce,
 * and are destroyed when they touch the paddle or a bullet, releasing a ball where the other
 * sprite is. Spawning is paced by a shared countdown that only runs while fewer than the
 * configured maximum exist.
 */
package tordetor;

import game.SpriteSet;

final class Enemy
        extends Sprite {
    static SpriteSet frames;
    private static int spawnTimer;
    private int moveTimer;
    private static int maxCount;
    private static int spawnDelay;

    Enemy(int startX, int startY) {
        this.x = startX;
        this.y = startY;
        this.loadFrame();
        this.frameCount = 4;
        this.frameDelay = 600;
        this.moveTimer = 700;
        this.dx = -2;
        this.dy = 2;
    }

    public static void configure(int max, int delay) {
        maxCount = max;
        spawnDelay = delay;
        spawnTimer = delay;
    }

    public static void spawn() {
        if (GameScreen.enemies.size() < maxCount) {
            // The timer pauses while the limit is reached, so after a slot frees up it resumes
            // from where it stopped and resets to the full delay after each spawn.
            spawnTimer -= Sprite.tickStep;
            if (spawnTimer <= 0) {
                // Starts 32 pixels above the top, horizontally centred.
                Enemy enemy = new Enemy(Sprite.maxX / 2, -32);
                GameScreen.enemies.addElement(enemy);
                spawnTimer = spawnDelay;
            }
        }
    }

    public boolean onCollide(Sprite other) {
        // Always reports the enemy as destroyed.
        Ball.spawnNormal(other.x, other.y);
        return true;
    }

    private void loadFrame() {
        this.sprite = frames.get(0 + this.frame);
        this.updateBounds();
    }

    private boolean hitTest() {
        Paddle paddle = GameScreen.paddle;
        if (this.sprite.hitsRect(this.x, this.y, 0, paddle.left, paddle.top, paddle.width, paddle.height)) {
            // Touching the paddle applies the stop bonus to it before the enemy is destroyed.
            paddle.applyBonus(PowerUp.BONUS_STOP);
            return this.onCollide(paddle);
        }
        return false;
    }

    private void updateMotion() {
        this.moveTimer -= Sprite.tickStep;
        if (this.moveTimer <= 0) {
            // The next change comes after 700 plus 0..2047 time units, the mask also making the
            // random value non-negative; each axis flips independently, so the speed stays 2 on
            // both axes.
            this.moveTimer = 700 + (Sprite.random.nextInt() & 2047);
            this.dx = Sprite.randomBool() ? -this.dx : this.dx;
            this.dy = Sprite.randomBool() ? -this.dy : this.dy;
        }
    }

    public boolean update() {
        this.updateMotion();
        this.stepAnimation();
        this.move();
        this.loadFrame();
        this.bounce(true);
        // The result comes from hitTest, so it is true only when the enemy touched the paddle.
        return this.hitTest();
    }
}
