/**
 * A sprite that has a predefined velocity and is made for constant
 * bouncing around a defined area.
 */
public class BouncySprite extends Spider
{
    // set when the next move should report its elapsed time to the arena
    public boolean pendingBounce=false;

    public BouncySprite(GameScreen S)
    {
	super(S);
    }

    public BouncySprite(int x, int y, GameScreen S)
    {
	super(x, y, S);
    }

    public BouncySprite(int x, int y, int dx, int dy, GameScreen S)
    {
	super(x, y, dx, dy, S);
    }

    /**
     * Flags the sprite so that its next move reports the elapsed time
     * to the arena.
     */
    public void flagBounce()
    {
	pendingBounce = true;
    }

    /**
     * Clears the flag set by flagBounce.
     */
    public void clearBounce()
    {
	pendingBounce = false;
    }

    /**
     * Move, rebounding off the area's edges.
     */
    public void move(int freezes, long time)
    {
	if(!stopped) {
	    // get the elapsed time, discounting the part already applied
	    long elapsed = time - lastUpdate;
	    // pending holds the milliseconds of elapsed already applied to x and y, so only the new
	    // part moves the sprite.
	    long addition = elapsed-pending;

	    prevX=x; prevY=y;
	    
	    // move at the velocity predefined for this object
	    x = (int)(x + (addition*dx/1000)/50);
	    y = (int)(y + (addition*dy/1000)/50);

	    pending = elapsed;

	    if(pendingBounce) {
		arena.addBonus(addition);
	    }
	    // The flag covers one move only, whether or not it was set.
	    pendingBounce = false;

	    // reflect off the edges, halving the velocity
	    if(x<minX) { x=minX-(x-minX); dx=-(dx/2); } // x before minX: set it backwards from minX by how far it went beyond
	    if(x>maxX) { x=maxX-(x-maxX); dx=-(dx/2); }
	    if(y<minY) { y=minY-(y-minY); dy=-(dy/2); }
	    if(y>maxY) { y=maxY-(y-maxY); dy=-(dy/2); }

	    // once per 100ms elapsed, change the velocity and restart the clock
	    if(elapsed>=100) {
		long times = elapsed/100;
		long leftover = elapsed % 100;

		for(int z=0; z<times; z++) {
		    // random fluctuation in both velocities
		    dx=(dx*4)/5+random.nextInt(10000) - 5000 + (random.nextInt(Math.abs(dx+dy)+1)-Math.abs((dx+dy)/2));
		    dy=(dy*4)/5+random.nextInt(10000) - 5000 + (random.nextInt(Math.abs(dx+dy)+1)-Math.abs((dx+dy)/2));
		}

		lastUpdate = time - leftover;
		// elapsed=250 gives two changes and leftover 50. lastUpdate moves to time-50 and pending
		// to 50, so those 50 ms are not applied twice.
		pending = leftover;
	    }
	}
    }
}
