/*
 * Base class for moving, animated game objects. Screen limits, the random source and the per-tick
 * time step are shared statics. Each instance keeps its position, the previous position, its
 * velocity, cached bounds and animation counters. Subclasses move, refresh their bounds, then
 * bounce. updateAll removes any sprite whose update returns true.
 */
package tordetor;

import java.util.Random;
import java.util.Vector;

import game.GameCanvas;
import game.GobBatch;
import game.Tile;

abstract class Sprite
{
	static GameCanvas screen;

	static int maxX;
	static int maxY;

  static Random random = new Random();
	static short tickStep;

	Tile sprite;
	int x; int y;
	int prevX; int prevY;
	int dx; int dy;

  short left;
  short top;
  short width;
  short height;
  
	short frame;
	short frameCount;
	short frameDelay;
	int tickAccum;

	public Sprite()
	{
	}

	public abstract boolean update();

	/**
	 * This must run after move and before bounce, because bounce tests these cached bounds rather
	 * than x and y.
	 */
	protected void updateBounds()
	{
		left = (short) (x + sprite.offsetX + sprite.originX);
		top = (short) (y + sprite.offsetY + sprite.originY);
		width = sprite.width;
		height = sprite.height;
	}

	protected void move()
	{
    prevX = x;
    prevY = y;
    
    x += dx;
		y += dy;
	}

	/**
	 * Leaving the area always counts as a hit, but the sprite is pulled back to the previous
	 * position only when it is still moving outward. maxX and maxY are inclusive, so the right
	 * edge is left + width - 1.
	 */
	protected boolean bounce(boolean reverse)
	{
		boolean hit = false;

		if (left < 0)
		{
			hit = true;
			if (dx < 0)
			{
				x = prevX;
				if (reverse)
					dx = -dx;
			}
		}
		else if (left + width - 1 > maxX)
		{
      hit = true;
      if (dx > 0)
      {
        x = prevX;
        if (reverse)
          dx = -dx;
      }
		}

		if (top < 0)
		{
			hit = true;
			if (dy < 0)
			{
				y = prevY;
				if (reverse)
					dy = -dy;
			}
		}
		else if (top + height - 1 > maxY)
		{
      hit = true;
      if (dy > 0)
      {
        y = prevY;
        if (reverse)
          dy = -dy;
      }
		}

		return hit;
	}

  /**
   * uses and updates tickAccum, frame.
   * @return true if animation finished a cycle.
   */
	protected boolean stepAnimation()
	{
		// Frames advance only when the accumulator strictly exceeds frameDelay. With step 50 and
		// delay 50, the first tick does nothing and each later tick advances one frame, so a
		// six-frame cycle completes on the seventh tick.
		tickAccum += tickStep;
		if (tickAccum > frameDelay)
		{
      tickAccum -= frameDelay;

			if (++frame >= frameCount)
			{
        frame = 0;
				return true;
			}
		}

    return false;
	}
  
	public void draw(GobBatch batch)
	{
		batch.add(sprite, x, y, 0);
	}

	public static void drawAll(GobBatch batch, Vector sprites)
	{
		int i = sprites.size() - 1;
		while (i >= 0)
		{
			Sprite s = (Sprite)sprites.elementAt(i);
			s.draw(batch);
			--i;
		}
	}

	public static void updateAll(Vector sprites)
	{
		// The loop walks backwards so that removing element i does not shift any element still to
		// be visited.
		for (int i = sprites.size() - 1; i >= 0; --i)
		{
      Sprite s = (Sprite)sprites.elementAt(i);
      if (s.update())
        sprites.removeElementAt(i);
		}
	}

	public static boolean randomBool()
	{
		// Only the lowest bit of the random int is used.
		return (random.nextInt() & 1) != 0;
	}

	public static void resetSpeed()
  {
    tickStep = 50;
  }
}
