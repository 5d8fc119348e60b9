/*
 * Short-lived animated effects. Each Ball plays frameCount images of the shared frames set,
 * starting at baseFrame, and is queued on GameScreen.effects by the spawn methods. After one
 * animation cycle it reports completion, so Sprite.updateAll drops it.
 */
package tordetor;

import game.SpriteSet;

final class Ball extends Sprite
{
	static SpriteSet frames;

  short baseFrame;

	private Ball(int x, int y, short baseFrame, short frameCount, short frameDelay)
	{
		this.x = x;
		this.y = y;
		
		this.baseFrame = baseFrame;
		this.frameCount = frameCount;
		this.frameDelay = frameDelay;
		
		updateFrame();
	}

	public static void spawnNormal(int x, int y)
	{
		spawnOfKind(x, y, 0);
	}

	public static void spawnSpecial(int x, int y)
  { 
		spawnOfKind(x, y, 1);
		Ball b = new Ball(x, y, (short)38, (short)6, (short)50);
		GameScreen.effects.addElement(b);
	}

	public static void spawnOfKind(int x, int y, int kind)
  { 
		int baseFrame;
		int frameCount;
		int frameDelay;
    
		// Kind 0 uses frames 32 to 37 and any other kind uses frames 38 to 43; both have six
		// frames with a delay of 50.
		if (kind == 0)
    {
			baseFrame = 32;
			frameCount = 6;
			frameDelay = 50;
    }
		else
    {
			baseFrame = 38;
			frameCount = 6;
			frameDelay = 50;
    }

		Ball b = new Ball(x, y, (short)baseFrame, (short)frameCount, (short)frameDelay);
		GameScreen.effects.addElement(b);
	}

	private void updateFrame()
  {   
		sprite = frames.get(baseFrame + frame);
	}

	public boolean update()
  {
		// This is true when the last frame wraps back to 0, so no image is picked on the tick the
		// ball is removed.
		if (stepAnimation())
			return true;
    else
      updateFrame();

		return false;
	}
}
