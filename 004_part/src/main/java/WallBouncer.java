/*
 * Models a fixed wall block that moving sprites bounce off, in the same 8.8 fixed point as the
 * sprites. state is the frame shown. Values 0 to 3 form a short rebound cycle that starts after
 * collideWith reports an impact. Values from 4 up to the last frame form a one-way run that
 * overlapsRect or hitsBottomEdge starts. -1 means gone, after which every test reports no hit and
 * nothing is drawn. draw both paints and advances state, so the animation speed follows the draw
 * rate. collideWith pushes a sprite back to where its path crosses an expanded box, found with
 * segmentsIntersect and computeIntersection.
 */
import javax.microedition.lcdui.Graphics;

public class WallBouncer {
	private ImageTile[] frames;

	public final int originX, originY;
	public final int width;
	public final int height;
	private int contactX, contactY;
	private int state;
	public boolean animated;
	private int bounced;
	private final int centerX,centerY;

	public WallBouncer(ImageTile[] frames, int x,int y) {
		this.frames = frames;

		// Sizes and origin are stored shifted left by 8; e.g. a 16 px tile at x 10 gives width
		// 4096, originX 2560 and centerX 4608.
		width = this.frames[0].width << 8;
		height = this.frames[0].height << 8;
		originX = x<<8;
		originY = y<<8;
		centerX = originX+(width>>1);centerY = originY+(height>>1);
		// Only a wall with more than one frame runs the rebound and break animations.
		animated = this.frames.length > 1;
	}
	
	public void reset()  {
		state = 0;
		bounced = 0;
	}

	public void draw(Graphics g, final int cameraX, final int cameraY) {
		if (state == -1) return;
		// The camera is subtracted here, while AnimatedSprite adds it.
		frames[state].drawFrame(g, (originX >> 8) - cameraX, (originY >> 8) - cameraY);

		// If rebounding
		if ((animated) && (bounced == 1) && (state < 4)) {
		    // Do animation
		    state++;
		    // After an impact the rebound cycle shows frames 1, 2 and 3 on successive draws.
		    // Reaching 4 here returns to 0 and clears bounced, which leaves state 4 for the break
		    // run alone.
		    if (state == 4) {
		        state = 0;
		        bounced = 0;
		    }
		}
		// From 4 onward the state moves one frame per draw and becomes -1 after the last frame,
		// which removes the wall.
		if (state >= 4) {
			if (++state == frames.length) {
				state = -1;
			}
		}
	}
	
	public boolean overlapsRect(int xl, int yt, int xr, int yb) {
		if (state == -1)
			return false;

		// The comparisons are strict, so boxes that only touch along an edge do not overlap.
		if ((xl < originX + width) && (xr > originX) && (yt < originY + height) && (yb > originY)) {
		    // A hit starts the break run unless one is already going. intersectsRect runs the same
		    // test without changing state.
		    if ((animated) && (state < 4)) state = 4;
			return true;
		}

		return false;
	}

	public boolean intersectsRect(final int xl, final int yt, final int xr, final int yb) {
        if (state == -1)
            return false;

        if ((xl < originX + width) && (xr > originX) && (yt < originY + height) && (yb > originY)) {
            return true;
        }

        return false;
    }

	public boolean hitsBottomEdge(int x1,int y1, int x2, int y2) {
		if (state == -1)
			return false;

		// Tests the given segment against the wall's bottom edge, and a hit also starts the break
		// run. hitsTopEdge runs the same kind of test but never changes state.
		if (segmentsIntersect(x1, y1, x2, y2, originX, originY + height, originX + width, originY + height)) {
            if ((animated) && (state < 4)) state = 4;
			return true;
		}

		return false;
	}
	
	public boolean hitsTopEdge(int x1,int y1, int x2, int y2) {
		if (state == -1)
			return false;

		return segmentsIntersect(x1, y1, x2, y2, originX, originY, originX + width, originY);
	}

	public int collideWith(AnimatedSprite other) {
		// No collisions if the wall is gone
		if (state == -1)
			return 0;

		// The sprite's current position is the end of its move and startX, startY is its start.
		// The quick test skips sprites more than 16384 units (64 pixels) from the wall centre on
		// either axis.
		final int x1 = other.worldX;
		final int y1 = other.worldY;

		// Check if object will collide
		if ((Math.abs(x1 - centerX) <= 16384) && (Math.abs(y1 - centerY) <= 16384) ) {
		    
		    final int x0 = other.startX;
    		final int y0 = other.startY;
    		final int oExtent = other.speedX; // use SpeedX as radius
            // The box is grown by that extent on every side, then pulled in by 256, one pixel, on
            // the left, top and right but not on the bottom.
            final int xl = originX - oExtent + 256;
            final int yt = originY - oExtent + 256;
            final int xr = originX + width + oExtent - 256;
            final int yb = originY + height + oExtent;

    		// Results
    		int outcome  = 0;
    		// Top intersect
    		if (segmentsIntersect(x0, y0, x1, y1, xl, yt, xr, yt)) {
    			// Edges are tried in the order top, bottom, left, right, and the first one crossed
    			// wins, giving outcome 3, 4, 1 or 2. The contact is then moved one fixed-point
    			// unit outward, here upward, so it sits just outside that edge.
    			computeIntersection(x0, y0, x1, y1, xl, yt, xr, yt);
    			outcome = 3;
    			contactY--;
    		}	
			// Bottom intersect
			else if (segmentsIntersect(x0, y0, x1, y1, xl, yb, xr, yb)) {
				computeIntersection(x0, y0, x1, y1, xl, yb, xr, yb);
				outcome = 4;
				contactY++;
			}

			// Left side intersect
			else if (segmentsIntersect(x0, y0, x1, y1, xl, yt, xl, yb)) {
				computeIntersection(x0, y0, x1, y1, xl, yt, xl, yb);
				outcome = 1;
				contactX--;
			}

			// Right side intersect
			else if (segmentsIntersect(x0, y0, x1, y1, xr, yt, xr, yb)) {
				computeIntersection(x0, y0, x1, y1, xr, yt, xr, yb);
				outcome = 2;
				contactX++;
			}

			if (outcome!=0) { // We have an impact
			    // Moves the sprite onto the contact point. A wall with a single frame never sets
			    // bounced.
			    other.worldX = contactX;
			    other.worldY = contactY;
	            if (animated) {
	                // Do animation
	                bounced = 1;
	            }
			}
			return outcome;
		}
		
		return 0;
	}
	
	public static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		// Each segment's two ends must lie on opposite sides of the other segment's line, or on
		// it, so a product of zero counts as touching.
		int o1 = orientation(x1, y1, x2, y2, x3, y3);
		int o2 = orientation(x1, y1, x2, y2, x4, y4);		
		int o3 = orientation(x3, y3, x4, y4, x1, y1);
		int o4 = orientation(x3, y3, x4, y4, x2, y2);
		
		return ((o1 * o2) <= 0) && ((o3 * o4) <= 0);		
	}
	
	private static int orientation(int x1, int y1, int x2, int y2, int x3, int y3) {
		int r = 0;
		
		int dx1 = x2 - x1;
		int dy1 = y2 - y1;
		int dx2 = x3 - x1;
		int dy2 = y3 - y1;
		
	    // Each product is shifted right by 8 to bring it back to 8.8 scale. Comparing the two
	    // sides gives the sign of the cross product; e.g. (0,0)-(256,0) with point (0,256) gives
	    // 256 against 0, so the result is 1.
	    int crossProduct = (dx1 * dy2) >> 8;
	    int crossProductReverse = (dy1 * dx2) >> 8;
	    int dotProductX = (dx1 * dx2) >> 8;
	    int dotProductY = (dy1 * dy2) >> 8;
	    int sqrLength1 = ((dx1 * dx1) >> 8) + ((dy1 * dy1) >> 8);
	    int sqrLength2 = ((dx2 * dx2) >> 8) + ((dy2 * dy2) >> 8);
	    
		// For collinear points the result is -1 when either component of the dot product is
		// negative, 1 when the point lies farther away than the second end, and 0 otherwise.
		if (crossProduct > crossProductReverse)
			r = 1;
		else if (crossProduct < crossProductReverse)
			r = -1;
		else if ((dotProductX < 0) || (dotProductY < 0))
			r = -1;
		else if (sqrLength1 < sqrLength2)
			r = 1;
		
		return r;
	}

	private void computeIntersection(int x3, int y3, int x4, int y4, int x1, int y1, int x2, int y2) {
		// Computing the intersection between a pair of segments (x1, y1) - (x2, y2)
		// and (x3, y3) - (x4, y4); the contact point lies on (x3, y3) - (x4, y4).
		final int nx1 = x1 >> 8;
		final int ny1 = y1 >> 8;
		final int nx2 = x2 >> 8;
		final int ny2 = y2 >> 8;
		final int nx3 = x3 >> 8;
		final int ny3 = y3 >> 8;
		final int nx4 = x4 >> 8;
		final int ny4 = y4 >> 8;
		
		// Using whole-pixel values, factor is the 8.8 share of the path from (x3, y3) at which it
		// meets the edge's line; e.g. a path from (0,0) to (10,0) px and an edge x = 5 from (5,-5)
		// to (5,5) give den 100, num 50, factor 128 and contactX 1280, which is 5 px.
		int den = (ny2 - ny1) * (nx4 - nx3) - (nx2 - nx1) * (ny4 - ny3);		
		if (den != 0) {
			int num = (nx2 - nx1) * (ny3 - ny1) - (ny2 - ny1) * (nx3 - nx1);
			int factor = (num << 8) / den;
			contactX = (nx3 << 8) + factor * (nx4 - nx3);
			contactY = (ny3 << 8) + factor * (ny4 - ny3);
		} else {
			// Parallel lines have no single crossing, so the contact falls back to the path's end,
			// in whole pixels.
			contactX = nx4 << 8; 
			contactY = ny4 << 8; 
		}
	}
}
