/*
 * Moves one ball each frame in 12-bit fixed point, bouncing it off the walls, the paddle, grid
 * bricks and enemies, and applying ball power-ups. update runs the vertical step and row brick
 * check first, then the horizontal step and column brick check, so each axis can bounce and roll
 * back on its own. While stuck, the ball copies the paddle's movement for the frame instead of
 * using its own velocity, and it skips wall, paddle and enemy handling. Brick hits go through the
 * static hitTile, which edits the level grid, spawns power-ups and fires cannons. The static hit
 * cache lets the column check reuse what the row check found.
 */
package tordetor;

import java.util.Vector;

import game.Grid;
import game.SpriteSet;

final class Ball2 extends Sprite {
	static SpriteSet sprites;

	private final static int TIER_COUNT = 3;
	private final static int EFFECT_COUNT = 3;

	private final static int EFFECT_NONE = 0;
	private final static int EFFECT_FIRE = 1;
	private final static int EFFECT_GHOST = 2;

	private int lastDx;
	private int lastDy;
	private int tier;
	private int effect;
	private int effectTimer;

	boolean stuck;

	/**
	 * Positions and velocities carry 12 fraction bits, so ONE is 4096 units per pixel, MAX_SPEED
	 * is 20480 (5 px) and SPEED_STEP 4915 is about 1.2 px.
	 */
	private final static int FIXED_SHIFT = 12;
	private final static int ONE = 1 << FIXED_SHIFT;
	private final static int MAX_SPEED = 5 * ONE;
	private final static int SPEED_STEP = 4915;

	/**
	 * Level 0 is slow, 1 normal and 2 fast; applyBonus moves it one level at a time so that a
	 * speed change can be undone.
	 */
	private short speedLevel = 1;

	private int fixedX, prevFixedX;
	private int fixedY, prevFixedY;

	/**
	 * These are shared by every ball. The row check stores which cells it tested and whether they
	 * were hit, and the column check that follows in the same update reads them back.
	 */
	private static boolean hitAtLast, hitAtNext;
	private static int lastRow, lastCol, nextRow, nextCol;

	public Ball2() {
		prevX = x = GameScreen.paddle.x;
		prevY = y = GameScreen.paddle.y - 4;
		// The fixed-point position must start equal to the pixel position, because the advance
		// steps add to the fixed value and derive x and y from it.
		prevFixedX = fixedX = x << FIXED_SHIFT;
		prevFixedY = fixedY = y << FIXED_SHIFT;
		selectSprite();
		dx = ONE * 2; // 2 pixels / frame
		dy = 3 * ONE; // 3 pixels / frame
	}

	private void advanceX() {
		prevX = x;
		prevFixedX = fixedX;
		Sprite paddle = GameScreen.paddle;
		if (stuck) {
			// A stuck ball moves by the paddle's movement in this frame, which is why balls must
			// update after the paddle.
			fixedX += (paddle.x - paddle.prevX) << FIXED_SHIFT;
		} else {
			fixedX += dx;
		}
		// The arithmetic shift rounds down; for example, fixedX 10240 (2.5 px) gives x = 2.
		x = fixedX >> FIXED_SHIFT;
		lastDx = dx;
	}

	private void advanceY() {
		prevY = y;
		prevFixedY = fixedY;
		Sprite paddle = GameScreen.paddle;
		if (stuck) {
			fixedY += (paddle.y - paddle.prevY) << FIXED_SHIFT;
		} else {
			fixedY += dy;
		}
		y = fixedY >> FIXED_SHIFT;
		lastDy = dy;
	}

	private void selectSprite() {
		// Sprites come in blocks of three per effect. For example, fire (1) at tier 2 picks 45 + 3
		// + 2 = 50. updateBounds then refreshes the bounds used by the collision checks.
		int index = 45 + EFFECT_COUNT * effect + tier;
		sprite = sprites.get(index);
		updateBounds();
	}

	protected boolean bounceWalls() {
		boolean hit = false;
		// The ball reflects only while moving toward the wall, so a ball still overlapping after a
		// bounce is not flipped back. There is no bottom wall; the ball falls out instead.
		if ((left - sprite.marginX < 0 && dx < 0)
				|| (left + width - 1 + sprite.marginX > maxX && dx > 0)) {
			dx = -dx;
			hit = true;
		}
		if (top - sprite.marginY < 0 && dy < 0) {
			dy = -dy;
			hit = true;
		}
		return hit;
	}

	private void adjustSpeed(boolean faster) {
		// Only the horizontal speed changes, clamped to ±MAX_SPEED. For example, dx 18000 made
		// faster gives min(22915, 20480) = 20480.
		if (faster) {
			if (dx < +MAX_SPEED) {
				dx = Math.min(dx + SPEED_STEP, +MAX_SPEED);				
			}
		} else {			
			if (dx > -MAX_SPEED) {
				dx = Math.max(dx - SPEED_STEP, -MAX_SPEED);				
			}
		}			
	}

	private void bouncePaddle() {
		// The paddle is tested only while the ball falls, so a ball that has already bounced
		// upward is not caught again on the next frame.
		if (dy > 0) {
			Paddle paddle = GameScreen.paddle;

			if (sprite.hitsRect(x, y, 0, paddle.left, paddle.top, paddle.width,
			        paddle.height)) {

				Ball.spawnSpecial(left + width / 2, y + height / 2);

				// Reverse vertical direction.
				dy = -dy;

				// Reverse horizontal direction on corner hit.
				if (sprite.hitsRect(x, y, 0, paddle.left, paddle.top, 4,
				        paddle.height)) {
					// The leftmost 4 px send the ball left and the rightmost 4 px send it right,
					// whatever its earlier direction.
					if (dx > 0) {
						dx = -dx;
					}
				} else if (sprite.hitsRect(x, y, 0, paddle.left + paddle.width - 4,
				        paddle.top, 4, paddle.height)) {
					if (dx < 0) {
						dx = -dx;
					}
				}

				// Speed up or down, if paddle moving.
				if (paddle.x != paddle.prevX) {
					// x is compared with positions one, two and three samples back, so a paddle
					// that has just stopped still pushes the ball's speed in the direction it was
					// moving.
					adjustSpeed(paddle.x > paddle.prevX);
				} else if (paddle.x != paddle.prevCenterX) {
					adjustSpeed(paddle.x > paddle.prevCenterX);
				} else if (paddle.x != paddle.olderCenterX) {
					adjustSpeed(paddle.x > paddle.olderCenterX);
				}

				// Catch ball if that functionality is active.
				if (paddle.catchActive) {
					// A caught ball waits for Paddle.fire to release it.
					stuck = true;
				}
			}
		}
	}

	private void reverseRandom() {
		// Bounces on a random axis, one axis only.
		if (Sprite.randomBool()) {
			dx = -dx;
		} else {
			dy = -dy;
		}
	}

	private void collideWithEnemies() {
		if (effect == EFFECT_GHOST) {
			return;
		}

		Vector enemies = GameScreen.enemies;
		// The loop walks backward so that removing the current enemy does not skip the next one.
		for (int e = enemies.size() - 1; e >= 0; e--) {
			Enemy enemy = (Enemy) enemies.elementAt(e);
			if (sprite.hitsFrame(x, y, 0, enemy.sprite, enemy.x, enemy.y, 0)) {

				// When onCollide returns true, the enemy is taken out of the list.
				if (enemy.onCollide(this)) {
					enemies.removeElementAt(e);
				}

				// Fire balls pass through enemies without bouncing or changing speed.
				if (effect != EFFECT_FIRE) {
					reverseRandom();
					adjustSpeed(Sprite.randomBool());
				}
			}
		}
	}

	/**
	 * Resolves a sprite touching grid cell (row, col) and returns whether it counts as a hit;
	 * empty cells never do. With breakable false, the brick loses all its hits at once. Cells 12
	 * and 13 read the passed sprite's dy, so any sprite can use this method.
	 */
	public static boolean hitTile(Sprite sprite, int row, int col,
	        boolean breakable) {
		Grid tileGrid = GameScreen.levelData.grid;
		int packed = tileGrid.get(col, row);
		if (packed == 0) {
			return false;
		}

		// Handle special bricks.
		switch (packed) {
		case 9:
			// When breakable, cells 9 and 10 report a hit without changing the grid. Otherwise
			// they fall through to the normal brick handling below.
			if (breakable) {
				return true;
			}
			break;
		case 10:
			if (breakable) {
				GameScreen.paddle.applyBonus(PowerUp.BONUS_SHRINK);
				return true;
			}
			break;
		case 12:
			// These cells block only one direction of travel and are never changed.
			return sprite.dy > 0;
		case 13:
			return sprite.dy < 0;
		}

		// Get brick type.
		int brickValue = Level.low8(packed);
		int kind = Level.index(brickValue);

		// Set to zero if the hit breaks the brick at once.
		int hitsLeft = Level.count(brickValue) - 1;
		// For example, a brick with count 3 drops to 2 hits left when breakable, but is cleared at
		// once when not.
		if (!breakable) {
			hitsLeft = 0;
		}

		// Get tile dimensions.
		int w = tileGrid.getCellWidth();
		int h = tileGrid.getCellHeight();

		// Get brick bonus and packed code for underlying tile/brick.
		int bonus = Level.high(packed);
		// This is the cell centre in pixels, where spawned power-ups and effects appear.
		int x = col * w + w / 2;
		int y = row * h + h / 2;

		// If brick gone, do some extra stuff.
		int newPacked;
		if (hitsLeft == 0) {
			GameScreen.levelData.onBrickHit(packed);
			if (packed == 11) {
				Ball.spawnOfKind(x, y, 0);
			}

			// Create power up if brick contains one.
			if (bonus != 0) {
				// The stored bonus is one more than the PowerUp type, so 0 can mean no bonus.
				GameScreen.bonuses.addElement(new PowerUp(x, y, bonus - 1));
			}

			// Any underlying tile gone along with brick.
			newPacked = 0;
		} else {
			// Construct new packed tile/brick.
			newPacked = Level
			        .pack(Level.makeCode(kind, hitsLeft), bonus);
		}

		// Update cell on board (perhaps with underlying tile) if
		// brick has changed.
		if (packed != newPacked) {
			tileGrid.setCell(newPacked, row, col);
			GameScreen.board.repaintCell(col, row);
		}

		// If brick had a cannon, fire it.
		if (packed == 11) {
			// The cannon fires on every hit of cell 11, not only when the cell breaks. The shot
			// starts one cell up and left of the cell's centre.
			Bullet.fire(x - w, y - h, 2);
		}

		return true;
	}

	public static void showEffect(int x, int y, int fx) {
		Ball.spawnOfKind(x, y, fx);
	}

	/**
	 * With hitRow true, this checks the leading horizontal edge after the vertical step, testing
	 * the cells under both its left and right ends. With false, it checks one corner of the
	 * leading vertical edge after the horizontal step.
	 */
	private void checkTileHit(boolean hitRow) {
		if (effect == EFFECT_GHOST || stuck) {
			return;
		}

		// Determine starting row and column.
		int x1 = left;
		int y1 = top;
		int x2 = left + width - 1;
		int y2 = top + height - 1;
		if (hitRow) {
			if (dy > 0) {
				y1 = y2;
			}
		} else {
			if (dx > 0) {
				x1 = x2;
			}
			// The column check uses the bottom edge when the last vertical step was upward, and
			// the top edge otherwise.
			if (lastDy < 0) {
				y1 = y2;
			}
		}

		boolean hit = false;
		// loadLevel sets tileMap to levelData.grid, so this is the same grid that hitTile edits.
		Grid tileGrid = GameScreen.tileMap;
		// Fire balls make hitTile clear bricks in one hit.
		boolean breakable = effect != EFFECT_FIRE;

		// Check last tile.
		boolean second = false;
		int tileRow = y1 / tileGrid.getCellHeight();
		int tileCol = x1 / tileGrid.getCellWidth();

		if (hitRow) {
			hitAtLast = false;
			lastRow = tileRow;
			lastCol = tileCol;
		} else if (tileRow == lastRow && tileCol == lastCol) {
			// Reuse result of the row check for the same tile.
			hit = hitAtLast;
			second = true;
		} else if (tileRow == nextRow && tileCol == nextCol) {
			hit = hitAtNext;
			second = true;
		}

		if (!second) {
			if (hitTile(this, tileRow, tileCol, breakable)) {
				hitAtLast = true;
				hit = true;
				showEffect(x1, y1, 1);
			}
		}

		// Do we need to check the last column?
		if (hitRow) {
			int tileCol2 = x2 / tileGrid.getCellWidth();

			hitAtNext = false;
			nextRow = tileRow;
			nextCol = tileCol2;
			// The second cell is skipped when both ends fall in the same column, so one brick is
			// not hit twice.
			if (nextCol != lastCol) {
				if (hitTile(this, tileRow, tileCol2, breakable)) {
					hitAtNext = true;
					hit = true;
					showEffect(x2, y1, 1);
				}
			}
		}

		// Bounce ball off the tile(s) unless it is a fire ball.
		if (hit) {
			if (effect != EFFECT_FIRE) {
				if (hitRow) {
					// Restoring the previous position on the bounced axis moves the ball back out
					// of the brick before it travels the other way.
					dy = -dy;
					fixedY = prevFixedY;
					y = prevY;
				} else {
					dx = -dx;
					fixedX = prevFixedX;
					x = prevX;
				}
			}
		}
	}

	private void updateEffect() {
		if (effect != EFFECT_NONE) {
			// tickStep is taken off each update. Once the timer reaches zero, the next
			// selectSprite picks the plain sprite.
			effectTimer -= tickStep;
			if (effectTimer <= 0) {
				effect = EFFECT_NONE;
			}
		}
	}

	/**
	 * Speed levels scale both axes, and each step down undoes a step up. For example, dx 8192 made
	 * fast becomes 10240, and made slow again becomes 10240 - 2048 = 8192. Integer division can
	 * round other values.
	 */
	public void applyBonus(int bonus) {
		switch (bonus) {
		case PowerUp.BONUS_FAST_BALL:
			if (speedLevel == 1) {
				speedLevel = 2;
				dx += dx / 4;
				dy += dy / 4;
			} else if (speedLevel == 0) {
				speedLevel = 1;
				dx += dx / 2;
				dy += dy / 2;
			}
			break;
		case PowerUp.BONUS_SLOW_BALL:
			if (speedLevel == 2) {
				speedLevel = 1;
				dx -= dx / 5;
				dy -= dy / 5;
			} else if (speedLevel == 1) {
				speedLevel = 0;
				dx -= dx / 3;
				dy -= dy / 3;
			}
			break;
		case PowerUp.BONUS_FIRE_BALL:
			effect = EFFECT_FIRE;
			effectTimer = 7 * 500;
			break;
		case PowerUp.BONUS_INCREASE_BALL:
			// tier stays within 0 to TIER_COUNT - 1 because it selects a sprite.
			if (tier + 1 < TIER_COUNT) {
				tier++;
			}
			break;
		case PowerUp.BONUS_REDUCE_BALL:
			if (tier > 0) {
				tier--;
			}
			break;
		case PowerUp.BONUS_GHOST_BALL:
			effect = EFFECT_GHOST;
			effectTimer = 7 * 1000;
			break;
		}
	}

	public boolean update() {
		updateEffect();
		advanceY();
		selectSprite();
		// Returns true once the ball is more than 64 px below the bottom edge, but never while
		// stuck.
		if (!stuck && y + sprite.frameHeight > maxY + 64) {
			return true;
		}
		// The selectSprite call before each check refreshes the bounds that the check reads.
		checkTileHit(true);
		advanceX();
		selectSprite();
		checkTileHit(false);
		if (stuck) {
			return false;
		}
		bounceWalls();
		bouncePaddle();
		collideWithEnemies();
		return false;
	}
}
