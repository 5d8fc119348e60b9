/*
 * A falling power-up. On touching the paddle it applies its type to the paddle and to every ball,
 * or adds a ball, then reports itself finished. It also finishes once it passes the bottom of the
 * screen.
 */
package tordetor;

import java.util.Vector;

import game.SpriteSet;

class PowerUp extends Sprite {
	static SpriteSet sprites;

	public final static int BONUS_EXTEND = 0;
	public final static int BONUS_SHRINK = 10;
	public final static int BONUS_CATCH = 5;
	public final static int BONUS_MULTIPLE_BALLS = 3;
	public final static int BONUS_BOOST = 7;
	public final static int BONUS_STOP = 13;
	public final static int BONUS_CONFUSE = 15;
	public final static int BONUS_EXTRA_LIFE = 4;
	public final static int BONUS_INCREASE_BALL = 1;
	public final static int BONUS_REDUCE_BALL = 11;
	public final static int BONUS_FAST_BALL = 12;
	public final static int BONUS_SLOW_BALL = 2;
	public final static int BONUS_GHOST_BALL = 14;
	public final static int BONUS_FIRE_BALL = 6;
	public final static int BONUS_RANDOM = 16;
	public final static int BONUS_CANNON = 8;
	public final static int BONUS_CANNON2 = 9;

	private int type;

	public PowerUp(int aX, int aY, int aType) {
		x = aX;
		y = aY;
		type = aType;
		dx = 0;
		dy = 2; // 2 pixels / frame
		loadSprite();
	}

	private void loadSprite() {
		// The type doubles as the sprite index.
		sprite = sprites.get(0 + type);
		updateBounds();
	}

	private boolean collidePaddle() {		
		Paddle paddle = GameScreen.paddle;
		if (sprite.hitsRect(x, y, 0, paddle.left, paddle.top,
		        paddle.width, paddle.height)) {

			if (type == PowerUp.BONUS_RANDOM) {
				// A random power-up resolves to 0 to 15, so it never stays random and can become
				// any other type, including multiple balls.
				type = Sprite.random.nextInt() & 0xf;
			}
			// Every type goes to the paddle first; types the paddle has no case for change nothing
			// there.
			paddle.applyBonus(type);

			Vector balls = GameScreen.balls;
			if (type == PowerUp.BONUS_MULTIPLE_BALLS) {
				// The new ball starts just above the paddle and is not stuck.
				GameScreen.balls.addElement(new Ball2());
			} else {			
				for (int i = balls.size() - 1; i >= 0; i--) {
					Ball2 ball = (Ball2) balls.elementAt(i);
					ball.applyBonus(type);
				}
			}
			return true;
		}
		return false;
	}

	public boolean update() {
		move();
		loadSprite();
		// dy is 2, so the power-up drops 2 px per update until its top passes maxY.
		if (top > maxY) {
			return true;
		}
		return collidePaddle();
	}
}
