/*
 * Runs one level of the spider game. loadLevel picks the rules from the level's sequence and order
 * codes, builds the sprite array and pointer, and sets the GameTimer's pacing; that timer's thread
 * then steers every live sprite toward the pointer through moveSprites. paint both draws and
 * advances the rules: it counts down the time limit, tests sprites against the target or the food,
 * and compacts the array after removeSprite has nulled entries. Game end goes through
 * showEndScreen, which stops everything before passing the score to the canvas. Pause, unpause,
 * stop and resume fan out to the sprites, GameTimer, the level timer and DelayedTask.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen implements Handler {
	public Spider[] sprites;
	public Pointer pointer;
	public int noItems;
	public SpiderCanvas canvas;
	private LevelData gameConfig;
	private SpiderRandom randomizer;
	public GameTimer timer;
	/**
	 * Play-area bounds. msgY is the bottom edge and cntY sits one smallFont line above it, so
	 * sequence 2 can shrink maxY and keep a row for the score.
	 */
	public int maxX, minX, maxY, minY, msgY, cntY;
	public int pushForce, reserveContinueX, insN, tapForce;

	public boolean showTimer	= false;
	public boolean showScore	= false;
	public Font smallFont;
	public int timerColor		= 0xFFFFFF;
	public int scoreColor		= 0xFFFFFF;
	public String timerLabel	= "";
	public String scoreLabel	= "";
	public long score		= 0;
	public long timeLeft		= 0;

	public boolean				  showingTarget = false;
	public int					  targetRadius = 10;
	/**
	 * targX/targY are the target centre and targL/targT the top-left of its bounding box for
	 * fillArc; all stay -1 until setupTarget runs.
	 */
	public int					  targX = -1;
	public int					  targY = -1;
	public int					  targL = -1;
	public int					  targT = -1;

	public boolean				  showingFood = false;
	public ElapsedTimer			  levelTimer;
	/**
	 * Set by removeSprite; paint compacts the array on its next pass and clears this flag.
	 */
	public boolean				  modified = false;
	public Cursor				  food;
	public boolean				  windowMode = false;
	public int					  sequence = 0, oldType = -1;
	public boolean				  gameEnded = false;
	/**
	 * Time limit for sequence 4, multiplied by 1000 and compared with the level timer's elapsed
	 * value.
	 */
	public long					  windowMs = 0;

	public ObjectPool			  pool, rPool;

	public GameScreen (SpiderCanvas cav, LevelData gc) {
		canvas = cav;
		levelTimer = new ElapsedTimer (this);
		randomizer = new SpiderRandom ();

		food = new Cursor (this);
		minX = 1;
		minY = 1;
		maxX = canvas.getWidth () - 1;
		maxY = canvas.getHeight () - 1;
		smallFont = Font.getFont (Font.FACE_MONOSPACE, Font.STYLE_BOLD,
			Font.SIZE_SMALL);
		msgY = maxY;		
		// Keeps one line of smallFont free above the bottom edge.
		cntY = msgY - smallFont.getHeight ();
		pushForce = 0;
		tapForce = 0;
		pool = new ObjectPool ();
		rPool = new ObjectPool ();
		// The timer must exist before loadLevel, which writes its pacing fields. It is paused
		// before start, so after one steering pass its loop idles until unpause.
		timer = new GameTimer (this);
		loadLevel (gc);
		timer.pause ();
		timer.start ();
	}
	
	public void paint (Graphics g) {
		// Background
		g.setColor (0xFF00FF);
		// The first fill shows only as the one-pixel border, because the play area is painted over
		// it.
		g.fillRect (0, 0, canvas.width, canvas.height);
		g.setColor (0xFFDDBB);
		g.fillRect (minX, minY, maxX - minX, maxY - minY);	
		g.setFont (smallFont);
		
		// Timer
		if (showTimer) {
			g.setColor (timerColor);
			timeLeft = levelTimer.getElapsed () / 1000;
			// In sequence 4 the label counts down. For example, windowMs 100 gives a limit of
			// 100000; with 40000 elapsed it shows 60, and once elapsed passes the limit, timeUp
			// ends the game.
			if (gameConfig.sequence == 4) {
				long timeLimitLeft = (windowMs * 1000
					- levelTimer.getElapsed ());
				timeLeft = timeLimitLeft / 1000;
				if (timeLimitLeft < 0)	   
					timeUp ();
			}
			g.drawString (timerLabel + String.valueOf (timeLeft),
				canvas.width - 1, canvas.height, Graphics.BOTTOM | Graphics.RIGHT);
		}

		// Score
		if (showScore) {
			g.setColor (scoreColor);
			g.drawString (scoreLabel + String.valueOf (score),
				1, canvas.height, Graphics.BOTTOM | Graphics.LEFT);
		}

		// Spider center target
		if (showingTarget) {
			g.setColor (0xFF00FF);
			// A squared-distance test avoids a square root. With targetRadius 30, a sprite 18
			// across and 24 down scores 324 + 576 = 900, exactly the limit, so it counts. Any hit
			// turns the whole target red and, in sequence 4, flags that sprite to bounce.
			for (int u = 0; u < noItems; u++)
				if ((sprites[u].getX() - targX) * (sprites[u].getX()
					- targX) + (sprites[u].getY() - targY) *
					(sprites[u].getY () - targY) <= targetRadius * targetRadius) {
					if (gameConfig.sequence == 4)
					((BouncySprite) sprites[u]).flagBounce();
					g.setColor (0xFF0000);
				}
			g.fillArc (targL, targT, targetRadius * 2,
				targetRadius * 2, 0, 360);
		}

		// Food
		if (showingFood) {
			for (int u = 0; u < noItems; u++) {
				// A sprite reaches the food when the centres are within Cursor.radius +
				// Spider.RADIUS. It then gains energyBoost and the food moves, so later sprites in
				// this pass are tested against the new spot.
				if ((sprites[u].getX () - food.x) * (sprites[u].getX()
					- food.x) + (sprites[u].getY () - food.y) *
					(sprites[u].getY () - food.y) <= (Cursor.radius + Spider.RADIUS) * (Cursor.radius + Spider.RADIUS)) {
					sprites[u].adjustEnergy (food.energyBoost);
					placeFood (food);
				}
				// Depleted sprites are only nulled here; the array keeps its length until
				// compactSprites runs below, so the loop bound stays valid.
				if (sprites[u].isDepleted ()) removeSprite (sprites[u]);
			}
			food.paint (g);
		}
		
		// If objects depleted or out of target, remove
		if (modified) {
			compactSprites ();
			// Only in window mode does an emptied array end the game.
			if (windowMode) {
				if (noItems <= 0)
					finishGame ();
			}
		}
	}

	/**
	 * Returns false for any sequence other than 2 or 4, before sprites are built. A null level
	 * falls back to fixed pacing, two random spiders and a default pointer, and still returns
	 * true.
	 */
	public boolean loadLevel (LevelData gc) {
		gameConfig = gc;
		if (gc != null) {
			gameConfig = gc;
			timer.framePause = gc.framePause;
			timer.lapTime = gc.lapTime;
			timer.minStep = gc.minStep;
			timer.maxStep = gc.maxStep;
			pushForce = gc.pushForce;
			timer.tick = pushForce;
			tapForce = gc.tapForce;
			sequence = 0;
			boolean err = false;
			switch (gc.sequence) {
			case 0:
				err = true;
				break;
			case 1:
				err = true;
				break;
			case 2:
				maxY = cntY;
				showTimer = false;
				showScore = true;
				timerColor = scoreColor = 0xFFFFFF;
				scoreLabel = "Score:";
				timerLabel = "";
				showingTarget = false;
				showingFood = true;
				windowMode = true;
				gameEnded = false;
				break;
			case 3:
				err = true;
				break;
			case 4:
				maxY = msgY;
				showTimer = true;
				showScore = true;
				timerColor = scoreColor = 0x2C05F1;					
				scoreLabel = "Score:";
				timerLabel = "Time:";
				showingTarget = true;
				showingFood = false;
				windowMode = false;	
				gameEnded = false;
				break;
			default:
				err = true;
			}
			if (err) return false;
				
			// Order 0 gives maxSpiders random Spiders, order 3 four BouncySprites (one per edge
			// index 0..3), and order 4 maxSpiders Wobblers.
			if (gc.order == 0) {	// Random;
				spawnRandomSprites(gc.maxSpiders); 
			}
			if (gc.order == 3) {	// Bouncers;
				sprites = new Spider[4];
				for (int u = 0; u < 4; u++)
					sprites[u] = createEdgeEnemy(u);
			}
			if (gc.order == 4) spawnSprites(gc.maxSpiders);
			noItems = sprites.length;
			// Reindex sprites so they know their location in the array
			reindexSprites();
			// A value of -1 centres the pointer on that axis; any other value puts it 3 pixels in
			// from the left or top. With minX 1 and maxX 175, hVal is (1 + 174) / 2 = 87.
			int px = gc.firstIndex, py = gc.lastIndex;
			int hVal, vVal;
			if (px == -1) hVal = (minX + (maxX - 1)) / 2;
			else hVal = minX + 3;
			if (py == -1) vVal = (minY + (maxY - 1)) / 2;
			else vVal = minY + 3;
			pointer = new Pointer (hVal, vVal, this);
			System.gc();
			
			// Runs after maxY and the pointer are set, since both setups centre on the current
			// play area.
			switch (gc.sequence) {
			case 2:
				setupFood ();
				break;
			case 4:
				setupTarget ();
				break;
			} // END SWITCH (GC.SEQUENCE)
		} // IF (GC != NULL)
		else {	
			// SET ALL DEFAULT LEVEL VARS
			timer.framePause = 775;
			timer.lapTime = 15000;
			timer.minStep = 6;
			timer.maxStep = 7;
			pushForce = 25;
			timer.tick = pushForce;
			tapForce = 50;
			spawnRandomSprites(2);
			pointer = new Pointer(this);
		}
		return true;
	}
	
	/**
	 * removeSprite trusts each sprite's index to match its slot, so this must follow every rebuild
	 * of the array.
	 */
	public void reindexSprites () {
		for (int i = 0; i < sprites.length; i++)
			sprites [i].index = i;
	}

	public void setupFood () {
		score = 0;		
		// The first food sits at the play-area centre.
		food.moveTo((minX + maxX) / 2, (minY + maxY) / 2);
	}
	
	public void setupTarget () {	
		score = 0;
		timeLeft = 0;
		windowMs = 100;
		targetRadius = 30;
		targX = (minX + maxX) / 2;
		targY = (minY + maxY) / 2;
		targL = targX - targetRadius;
		targT = targY - targetRadius;
	}

	/**
	 * Nulls the slot instead of shifting, so loops already running keep their indices; moveSprites
	 * skips the gap until paint compacts it.
	 */
	public void removeSprite (Spider sprite) {
		sprites [sprite.index] = null;
		modified = true;
	}

	/**
	 * Works in two passes: it counts the non-null slots, then copies them in order. p walks the
	 * old array while i counts the copies, stopping once noItems are copied; for example, [a,
	 * null, b] becomes [a, b] with indices 0 and 1.
	 */
	public void compactSprites () {
		// Count remaining sprites
		noItems = 0;
		for (int i = 0; i < sprites.length; i++)
			if (sprites[i] != null)
				noItems++;
		// Create an array for them
		Spider[] newSprites = new Spider [noItems];
		// Copy all original sprites into the new array
		for (int i = 0, p = 0; i < noItems; p++)
			if (sprites[p] != null) {
				newSprites[i] = sprites[p];
				i++;
			}
		sprites = newSprites;
		reindexSprites();
		modified = false;
	}

	public void placeFood (Cursor food) {
		// Offsets each axis by the radius from both edges so the whole dot lands inside the play
		// area.
		food.moveTo (minX + Cursor.radius + randomizer.nextInt(maxX - minX - 2 * Cursor.radius),
			minY + Cursor.radius + randomizer.nextInt(maxY - minY - 2 * Cursor.radius));
	}

	public void addScore (long delta) {
		score += delta;
	}

	public void finishGame () {
		showEndScreen (gameConfig.sequence);
	}

	public void timeUp () {
		showEndScreen (gameConfig.sequence);
	}


	public void addBonus (long b) {
		score += b;
	}

	public void showEndScreen (int sequence) {
		// Stops everything first so no frame or delayed task runs behind the score screen. win
		// stays false, and sequences other than 2 and 4 report score 0 with an empty message.
		stopGame ();
		long score = 0;
		String message = "";
		boolean win = false;
		if (sequence == 2) {
			score = this.score;
			message = String.valueOf (score);
		}
		if (sequence == 4) {
			score = this.score;
			message = String.valueOf(score);
		}
		canvas.showScore(gameConfig, score, message, win);
	}

	/**
	 * c values 0..3 give top-left, top-right, bottom-right and bottom-left, 7 pixels in; any other
	 * value gives (0, 0).
	 */
	public Spider createCornerSprite (int c) {
		int x = 0;
		int y = 0;
		if (c == 0) {
			x = minX + 7;
			y = minY + 7;
		}
		if (c == 1) {
			x = maxX - 7;
			y = minY + 7;
		}
		if (c == 2) {
			x = maxX - 7;
			y = maxY - 7;
		}
		if (c == 3) {
			x = minX + 7;
			y = maxY - 7;
		}
		return new Spider(x, y, this);
	}
	
	public Spider createNearCenterSprite (int shake) {
		int cX = (maxX + minX) / 2;
		int cY = (maxY + minY) / 2;
		// shake is a percentage of the centre coordinate. With cX 88 and shake 10, the offset is
		// nextInt(1760) - 880, then divided by 100, so x lands within about 9 pixels of 88.
		return new Spider((100 * cX + randomizer.nextInt(cX * (2 * shake))
			- cX * shake) / 100,
			(100 * cY + randomizer.nextInt(cY * (2 * shake))
			 - cY * shake) / 100, this);
	}
	
	public BouncySprite createEdgeEnemy (int c) {
		int x = 0;
		int y = 0;
		// An edge code of -1 picks an edge at random. Code 0 is top, 2 is bottom, 1 is left and
		// any other value is right; the free coordinate stays 7 pixels clear of each corner.
		if (c == -1) c = randomizer.nextInt(4);
		if (c == 0 || c == 2) {
			x = minX + 7 + randomizer.nextInt (maxX - minX - 14);
			if (c == 0) y = minY + 7;
			else y = maxY - 7;
		} else {
			y = minY + 7 + randomizer.nextInt (maxY - minY - 14);
			if (c == 1) x = minX + 7;
			else x = maxX - 7;	
		}
		return new BouncySprite(x, y, this);
	}

	/**
	 * Same placement as createEdgeEnemy, but builds a plain Spider.
	 */
	public Spider createEdgeSprite (int c) {
		int x = 0;
		int y = 0;
		if (c == -1) c = randomizer.nextInt(4);
		if (c == 0 || c == 2) {
			x = minX + 7 + randomizer.nextInt (maxX - minX - 14);
			if (c == 0) y = minY + 7;
			else y = maxY - 7;
		} else {
			y = minY + 7 + randomizer.nextInt (maxY - minY - 14);
			if (c == 1) x = minX + 7;
			else x = maxX - 7;
		}
		return new Spider(x, y, this);
	}

	public void spawnSprites (int number) {
		noItems = number;
		// The runtime array type is Wobbler[], so storing any other Spider subtype in it throws
		// ArrayStoreException.
		sprites = new Wobbler[number];
		for (int s = 0; s < number; s++)
			sprites[s] = new Wobbler (minX + 7 + randomizer.nextInt(maxX - minX - 14),
				minY + 7 + randomizer.nextInt (maxY - minY - 14), this);
	}

	public void spawnRandomSprites (int number) {
		noItems = number;
		sprites = new Spider[number];
		for (int s = 0; s < number; s++)
			sprites[s] = new Spider (minX + 7 + randomizer.nextInt (maxX - minX - 14),
				minY + 7 + randomizer.nextInt (maxY - minY - 14), this);
	}
	
	public void setSpritePositions (int[] xi, int[] yi) {
		// Extra entries in the longer array are ignored.
		noItems = Math.min (xi.length, yi.length);
		sprites = new Spider [noItems];
		for (int s = 0; s < noItems; s++)
			sprites[s] = new Spider(xi[s], yi[s], this);
	}

	public void stepMovement () {
		// An extra push at tapForce, on top of the timer's per-frame push at tick.
		moveSprites (tapForce);
	}
	
	public void moveSprites (int force) {
		// Takes a local reference because the timer thread calls this while paint may swap in a
		// compacted array; the null check covers slots removeSprite cleared before compaction.
		Spider[] currentSprites = sprites;
		for (int i = 0; i < currentSprites.length; i++) {
			Spider sprite = currentSprites[i];
			if (sprite != null) {
				long[] push = Steering.steer (pointer, sprite, force);
				sprite.pushX((int) push[0]);
				sprite.pushY((int) push[1]);
			}
		}
	}

	public void clearInputFlags () {
		pointer.movingNorth = false;
		pointer.movingSouth = false;
		pointer.movingWest = false;
		pointer.movingEast = false;
	}

	//////////////
	// HANDLING //
	//////////////
	public void handle (Object o) {
	}
	
	////////////////////////
	// TIMER MANIPULATION //
	////////////////////////
	public void pauseSprites() { 
		// Bounded by noItems, which compactSprites keeps equal to sprites.length.
		for(int i = 0; i < noItems; i++) sprites[i].pause(); }

	public void resumeSprites () { 
		for (int i = 0; i < noItems; i++) sprites[i].resume();		}
		
	public void resumeGame () {
		resumeSprites ();
		// requestReset makes the timer measure its next frame from now, and levelTimer.begin
		// starts the level clock; unpause is the counterpart of pauseGame.
		timer.requestReset ();
		timer.unpause ();
		levelTimer.begin ();
	} 

	/**
	 * Ends play for good with levelTimer.finish and DelayedTask.cancelAll, whereas pauseGame uses
	 * pause and pauseAll, which unpause undoes.
	 */
	public void stopGame () { 
		pauseSprites(); 
		timer.pause(); 
		clearInputFlags();
		levelTimer.finish(); 
		DelayedTask.cancelAll(); }
		
	public void pauseGame() {
		pauseSprites();			
		timer.pause();
		clearInputFlags();
		levelTimer.pause();
		DelayedTask.pauseAll(); }
	
	public void unpause () {
		resumeSprites ();	
		timer.unpause ();
		levelTimer.unpause ();
		DelayedTask.resumeAll(); } 
}
