/*
 * Controls the player's paddle. Each update counts down timed effects, turns key state into a
 * velocity, shifts the recent position history, moves and clamps the paddle, and handles the fire
 * key. Power-ups change its width, cannon, catch, boost, reversed controls, freeze and lives
 * through applyBonus. Ball2 reads catchActive and the position history when a ball lands on it.
 */
package tordetor;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import game.GameMIDlet;
import game.GobBatch;
import game.SpriteSet;

final class Paddle extends Sprite {
	static SpriteSet sprites;

	// State
	boolean catchActive;
	int score;
	int lives;

	// State for speed control
	int olderCenterX;
	int prevCenterX;

	// Current paddle width
	private int widthSteps;

	// 0: no cannon, otherwise cannon type
	private int fireMode;

	// State for specialized movement controls.
	private boolean boostActive;
	private boolean controlsReversed;
	private int reverseTimer;
	private boolean frozen;
	private int freezeTimer;

	// Speed x-axis speed state
	private int accel;

	// Speed y-axis speed state and boost animation toggle
	private int tableIndex;
	private boolean animFlag;

	// Speed up sequence for y-axis speed control (zig-zag).
	private static byte velocityTable[] = new byte[] { -1, 0, -1, 0, -1, 0,
	        -1, 0, -1, 0, -1, 0, -2, 0, -2, 0, 0, 0, -1, 0, -1, 0, -1, 0, 0, 0,
	        1, 0, 1, 0, 1, 0 };

	public Paddle() {
	}

	public void initLevel() {
		// Two extra lives on level 0, one on levels 1 to 6, and none from level 7.
		lives = GameScreen.level == 0 ? 2 : (GameScreen.level < 7 ? 1 : 0);
		score = 0;
		resetPosition();
		updateSprite();
	}

	public void resetPosition() {
		tableIndex = 0;
		accel = 0;

		int center = maxX / 2;
		x = center;
		prevX = center;
		prevCenterX = center;
		olderCenterX = center;

		y = maxY - 12;
		prevY = y;

		// Three width steps below level 3, two below level 8, otherwise one.
		widthSteps = GameScreen.level < 3 ? 3 : (GameScreen.level < 8 ? 2 : 1);
		fireMode = 0;
		catchActive = false;
		boostActive = false;
		controlsReversed = false;
		frozen = false;
	}

	private void updateSprite() {
		sprite = sprites.get(17);
		top = (short) y;
		// Two 8 px end pieces plus 8 px per step; for example, 3 steps gives 40 px, centred on x.
		width = (short) (8 + 8 * widthSteps + 8);
		left = (short) (x - width / 2);
		height = 6;
	}

	private void drawBody(int offset, GobBatch renderer) {
		int xx = x - width / 2;
		renderer.add(sprites.get(17 + offset), xx, y, 0);
		xx += 8;
		for (int i = 0; i < widthSteps; i++) {
			renderer
			        .add(sprites.get(18 + offset), xx, y, 0);
			xx += 8;
		}
		renderer.add(sprites.get(19 + offset), xx, y, 0);
	}

	public void draw(GobBatch renderer) {
		// The offset picks a variant of the three pieces: 0 is plain and 3 has the cannon, while 9
		// and 6 are overlays for catch and freeze.
		drawBody(fireMode == 0 ? 0 : 3, renderer);
		if (catchActive) {
			drawBody(9, renderer);
		}
		if (frozen) {
			drawBody(6, renderer);
		}
		if (fireMode != 0) {
			renderer.add(sprites.get(56 + fireMode - 1), x,
			        y, 0);
		}
		if (controlsReversed) {
			renderer.add(sprites.get(15), x - 6, y - 12, 0);
		}
		if (boostActive) {
			int index = 29 + (animFlag ? 0 : 1);
			animFlag = !animFlag;
			renderer.add(sprites.get(index), x, y, 0);
		}
	}

	public void moveFromInput() {
		// Velocity is rebuilt from the keys on every update, and a frozen paddle stays still.
		dy = dx = 0;

		if (frozen) {
			return;
		}	

		int dir = controlsReversed ? -1 : 1;

		if (boostActive) {
			if (screen.isKeyDown(Canvas.UP)) {
				dy = -8 * dir;
			} else if (screen.isKeyDown(Canvas.DOWN)) {
				dy = 8 * dir;
			} else {
				// Move paddle up and down bouncing on created barriers
				// in systematic way.
				dy += velocityTable[tableIndex];
				tableIndex += 2;
				if (tableIndex == velocityTable.length) {
					tableIndex = 16;
				}
			}
		}

		if (screen.isKeyDown(Canvas.LEFT)) {
			dir = -dir;
		} else if (!screen.isKeyDown(Canvas.RIGHT)) {
			accel = 0;
			return;
		}
		// Holding a direction ramps the speed through 2, 4, 6 and 8 px per frame; releasing both
		// keys resets it.
		if (accel < 8) {
			accel += 2;
		}
		dx += accel * dir;
	}

	public void fire() {
		if (screen.wasKeyPressed(Canvas.FIRE)) {
			Vector balls = GameScreen.balls;
			// One press releases only the first stuck ball in the list, and always sends it
			// upward.
			for (int i = 0, c = balls.size(); i < c; i++) {
				Ball2 ball = (Ball2) balls.elementAt(i);
				if (ball.stuck) {
					ball.stuck = false;
					if (ball.dy > 0) {
						ball.dy = -ball.dy;
					}
					break;
				}
			}

			if (fireMode != 0) {
				// Cannon mode 1 fires bullet kind 0, and mode 2 fires kind 1.
				int kind = fireMode == 1 ? 0 : 1;
				Bullet.fire(x, y, kind);
			}
		}
	}

	public void applyBonus(int bonus) {
		switch (bonus) {
		case PowerUp.BONUS_BOOST:
			if (!boostActive) {
				boostActive = true;
				// The paddle vibrates only when the effect is newly gained.
				GameMIDlet.vibrate(100, 500);
			}
			break;
		case PowerUp.BONUS_CANNON:
			if (fireMode != 1) {
				fireMode = 1;
				GameMIDlet.vibrate(50, 500);
			}
			break;
		case PowerUp.BONUS_CANNON2:
			if (fireMode != 2) {
				fireMode = 2;
				GameMIDlet.vibrate(50, 500);
			}
			break;
		case PowerUp.BONUS_CATCH:
			catchActive = true;
			break;
		case PowerUp.BONUS_CONFUSE:
			controlsReversed = true;
			reverseTimer = 10 * 1000;
			break;
		case PowerUp.BONUS_EXTRA_LIFE:			
			lives = Math.min(9, lives + 1);
			break;
		case PowerUp.BONUS_EXTEND:
			// Width steps stay within 1 to 12.
			if (widthSteps < 12) {
				widthSteps++;
			}
			break;
		case PowerUp.BONUS_SHRINK:
			if (widthSteps > 1) {
				widthSteps--;
			}
			break;
		case PowerUp.BONUS_STOP:
			GameMIDlet.vibrate(50, 500);
			frozen = true;
			freezeTimer = 20 * 60;
			break;
		}
	}

	protected boolean clampPosition() {
		// Adjust paddle position to keep it inside game area.
		boolean repositioned = false;
		// These bounds apply to the centre, so the whole paddle stays on screen.
		int minX = 0 + width / 2;			
		int maxX = Sprite.maxX - width / 2;
		if (x < minX) {
			x = minX;
			repositioned = true;
		} else if (x > maxX) {
			x = maxX;
			repositioned = true;
		}
		int minY = 0;
		int maxY = Sprite.maxY - 12;
		if (y < minY) {
			y = minY;
			repositioned = true;
		} else if (y > maxY) {
			y = maxY;
			repositioned = true;
		}

		if (repositioned) {
			updateSprite();
		}

		return repositioned;
	}

	private void updateTimers() {
		if (controlsReversed) {
			reverseTimer -= tickStep;
			if (reverseTimer <= 0) {
				controlsReversed = false;
			}
		}
		if (frozen) {
			freezeTimer -= tickStep;
			if (freezeTimer <= 0) {
				frozen = false;
			}
		}
	}

	public boolean update() {
		updateTimers();
		moveFromInput();
		// The history is shifted before the move; Ball2.bouncePaddle compares x with these values
		// to decide the speed change.
		olderCenterX = prevCenterX;
		prevCenterX = prevX;
		move();
		updateSprite();
		clampPosition();
		// Bullets start from the clamped position.
		fire();
		return false;
	}
}
