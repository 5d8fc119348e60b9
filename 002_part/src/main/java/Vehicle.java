/*
 * Models the player's paddle, in 1/256-pixel fixed point inside a play field spanning pixels 11 to
 * 120. Each frame, update moves it by speed, carries any held ball and runs updateTimers.
 * updateTimers counts down the enemy-redirect cooldown and advances the static shot slots, which
 * hit Board cells. Power-ups are bits in activeFlags, set through addFlag. fire starts shots or
 * the redirect, and paint draws the body, trails, side sprites and shots, clipped to the play
 * field.
 */
import javax.microedition.lcdui.Graphics;

class Vehicle
{

	static int counter;
	/**
	 * x is the centre and y the top edge, both in 1/256 pixel; width is the full paddle width in
	 * the same units.
	 */
	int x, y, speed, width;
	public int activeFlags, pressedFlags, stateTicks, animTick, state;
	static SpriteSheet frontCanvas, rearCanvas, brakeSheet, boostSheet, trailSheet;
	Animator trailSprite, brakeSprite;
	boolean brakeOn;
	boolean boostOn;
	Animator boostSprite;
	Ball target;
	static boolean hidden = false, frozen = false;
	boolean pendingSpawn = false;
	int bounceOffset = 0;
	int bounceStep = 0;
	int level;
	
	
	/**
	 * Two banks of four shot slots: markerX and markerXB hold fixed-point x, and the timers hold
	 * fixed-point y, with -1 marking a free slot.
	 */
	static int[] markerX, markerTimerA, markerXB, markerTimerB;
	static int spawnCount = 0, lastIndex = -1;
	static int spawnCooldown = 0;
	static boolean busy;
	
	static long lastSpawnTime = 0;
	static boolean side = false;
	static long lastTime = 0;
	
	
	Vehicle()
	{
		// Starts at pixel (66, 152) with width index 2.
		x = 66 << 8;
		y = 152 << 8;
		level = 2;
		width = GameScreen.paddleWidths[level] << 8;
		trailSprite = new Animator(trailSheet);
		brakeSprite = new Animator(brakeSheet);
		boostSprite = new Animator(boostSheet);
		brakeOn = false;
		boostOn = false;
		animTick = 0;
	}

	void adjustSteer(final boolean right)
	{
		// Wider paddles get a lower speed cap; with a width of 40 the cap is 2500 - 240 = 2260, so
		// repeated right presses give 512, 1536, then 2260.
		final int traction = 2500 - GameScreen.paddleWidths[level] * 6;

		if (right)
		{
			if (speed == 0) speed = 512;
			else
			{
				// Reversing direction keeps the magnitude and flips the sign before adding the
				// next step.
				if (speed < 0) speed = -speed;
				speed += 1024;
			}

			if (speed > traction) speed = traction;
		}
		else
		{
			if (speed == 0) speed = -512;
			else
			{
				if (speed > 0) speed = -speed;
				speed -= 1024;
			}

			if (speed < -traction) speed = -traction;
		}
	}

	void resetSteer(final boolean z)
	{
		speed = 0;
	}

	void releaseBall()
	{
		// Horizontal launch speed grows with the ball's offset from the centre: a ball a
		// quarter-width right of centre gets 2 * (width / 4) * speed / width = speed / 2. A
		// quarter of the paddle's own speed is also passed on.
		target.velY = target.speed;
		target.launch((target.posX - x) * 2 * target.speed / width, speed >> 2, true);
		target  = null;
		GameScreen.setMusicTrack(13, 1);
	}

	void update()
	{
		if (target != null)
		{
			// While held, velX stores the ball's offset from the paddle centre; it is clamped so
			// the ball stays between pixels 11 and 120.
			if (x + target.velX + target.halfSize >= 120 << 8) target.velX = (120 << 8) - x - target.halfSize - 256;
			if (x + target.velX - target.halfSize < 11 << 8) target.velX = (11 << 8) - x + target.halfSize;

			target.posX = x + target.velX;

			// These two ball types sit one pixel higher and switch animation, except while the
			// redirect cooldown runs or when frozen.
			if ((target.type == 2303 || target.type == 2304) && spawnCooldown <= 0 && !frozen)
			{
				if (target.type == 2303) target.animator.setSequence(2);
				else target.animator.setSequence(6);
				target.posY = y - target.halfSize - 512;
			}
			else target.posY = y - target.halfSize + 512;
		}
				
		width = GameScreen.paddleWidths[level] << 8;

		// About ten frames after addFlag, the state steps down: 2 becomes 1 if bit 1 was not
		// pressed, and otherwise the state returns to 0. The pressed flags then become the active
		// ones.
		if (state != 0 && ++stateTicks > 10)
		{
			stateTicks = 0;
			
			if (state == 2 && (pressedFlags & 1) == 0) state = 1;
			else state = 0;
			
			activeFlags = pressedFlags;
		}
		
		x += speed;

		// Hitting either wall pins the paddle's edge to the wall and stops it.
		if (x - width / 2 < 11 << 8)
		{
			x = (11 << 8) + width / 2;
			resetSteer(false);
		}	
		if (x + width / 2 > 30720) 
		{
			x = 30720 - width / 2;
			resetSteer(true);
		}

		// Speed only lasts while one of d-pad bits 4 or 8 is held.
		if ((GameScreen.dpadState & (4 | 8)) == 0 && speed != 0) speed = 0;

		updateTimers();
	}

	void updateTimers()
	{
		
		if (spawnCooldown == 10) // redirect enemies toward the paddle, keeping their speed
		{
			for (int i = 0; i < GameScreen.enemyCount; ++i) 
			{
				final int relX = GameScreen.paddle.x - GameScreen.enemies[i].posX,
				       relY = GameScreen.paddle.y - GameScreen.enemies[i].posY,
				       dist = GameScreen.isqrt(relX * relX + relY * relY),
				       magnitude = GameScreen.isqrt(GameScreen.enemies[i].velX * GameScreen.enemies[i].velX + GameScreen.enemies[i].velY * GameScreen.enemies[i].velY);
						
				// A zero distance is skipped because it would divide by zero.
				if (dist == 0) continue;
				
				GameScreen.enemies[i].velX = relX*magnitude/dist;
				GameScreen.enemies[i].velY = relY*magnitude/dist;
			}
		}
		
		// The redirect above runs only on the first tick after fire sets the cooldown to 10,
		// because the cooldown then counts down.
		if (spawnCooldown > 0) spawnCooldown--;

		for (int i = 0; i < 4; ++i)
		{
			if (markerTimerA[i] <= 0) markerTimerA[i] = -1;
			else
			{
				// Each tick a shot rises 1280 units, which is 5 pixels.
				final int normSpeed = 10 * 128;
				markerTimerA[i] -= normSpeed;
				// Cells are 10 by 5 pixels starting at pixel (11, 21): a shot at pixel x 31 and y
				// 46 hits column 2, row 5.
				final int gridX = (markerX[i] - 11 * 256) / (10 * 256), gridY = (markerTimerA[i] - 42 * 128) / normSpeed;

				int cell = Board.blockAt(gridX , gridY);
				// busy is true only while a shot's Board calls are running.
				busy = true;
				// Cell value 4 is hit with the second argument false, and any other positive cell
				// with true; either way the shot is freed.
				if (cell >0 && cell!= 4)
				{
					Board.hitBlock(gridX, gridY, true, 0, false, false);
					markerTimerA[i] = -1;
				}
				else if (cell > 0 && cell== 4)
				{
					Board.hitBlock(gridX, gridY, false, 0, false, false);
					markerTimerA[i] = -1;
				}
				busy = false;
			}

			if (markerTimerB[i] <= 0) markerTimerB[i] = -1;
			else
			{
				final int normSpeed = 10 * 128;
				markerTimerB[i] -= normSpeed;
				final int gridX = (markerXB[i] - 11 * 256) / (10 * 256), gridY = (markerTimerB[i] - 42 * 128) / normSpeed;

				int cell = Board.blockAt(gridX , gridY);
				busy = true;
				if (cell >0 && cell!= 4)
				{
					Board.hitBlock(gridX, gridY, true, 0, false, false);
					markerTimerB[i] = -1;
				}
				else if (cell > 0 && cell== 4)
				{
					Board.hitBlock(gridX, gridY, false, 0, false, false);
					markerTimerB[i]= -1;
				}
				busy = false;
			}
		}
	}

	void paintShots(final Graphics g)
	{
		if ((activeFlags & 8) != 0)
		{
			for (int i = 0; i < 4; ++i)
			{
				// Shots are drawn only below pixel row 21, the top of the play field, as a yellow
				// centre line with red lines on either side, six pixels tall.
				if (markerTimerA[i] > 0 && markerTimerA[i] >> 8 > 21)
				{
					g.setColor(255, 255, 0);
					g.drawLine(markerX[i] >> 8, markerTimerA[i] >> 8, markerX[i] >> 8, (markerTimerA[i] >> 8) + 5);
					g.setColor(255, 0, 0);
					g.drawLine(1 + (markerX[i] >> 8), markerTimerA[i] >> 8, 1 + (markerX[i] >> 8), (markerTimerA[i] >> 8) + 5);
					g.drawLine(-1 + (markerX[i] >> 8), markerTimerA[i] >> 8, -1 + (markerX[i] >> 8), (markerTimerA[i] >> 8) + 5);
				}
				if (markerTimerB[i] > 0 && markerTimerB[i] >> 8 > 21)
				{
					g.setColor(255, 255, 0);
					g.drawLine(markerXB[i] >> 8, markerTimerB[i] >> 8, markerXB[i] >> 8, (markerTimerB[i] >> 8) + 5);
					g.setColor(255, 0, 0);
					g.drawLine(1+(markerXB[i] >> 8), markerTimerB[i] >> 8, 1+(markerXB[i] >> 8), (markerTimerB[i] >> 8) + 5);
					g.drawLine(-1+(markerXB[i] >> 8), markerTimerB[i] >> 8, -1+(markerXB[i] >> 8), (markerTimerB[i] >> 8) + 5);
				}
			}
		}
	}
	void fire()
	{
	if ((activeFlags & 8) != 0)
	{	
		for (int i = 0; i < 4; ++i)
		{
			// A slot is reused only when both of its banks are free. Because lastSpawnTime is
			// updated inside the loop, at most one shot starts per call and shots are at least 200
			// ms apart.
			if (markerTimerA[i] == -1 && markerTimerB[i] == -1 && System.currentTimeMillis() - lastSpawnTime > 200)
			{
				GameScreen.setMusicTrack(7, 1);
				lastSpawnTime = System.currentTimeMillis();
				int exA =  (x >> 8) - GameScreen.paddleWidths[level] / 2,
				    exB =  (x >> 8) + GameScreen.paddleWidths[level] / 2;
				// Left-bank shots start 7 pixels inside the left end and right-bank shots 8 pixels
				// inside the right end; side alternates which bank fires.
				markerX[i] = (exA+5 + 2) << 8;
				markerXB[i] = (exB- 8) << 8;
				side = !side;
				markerTimerA[i] = -1;
				markerTimerB[i] = -1;
				if(side)markerTimerA[i]=y - 6;
				else markerTimerB[i]=y - 6+10*4*64;
				pendingSpawn = true;
				// A recoil of -3 pixels, which paint applies through pendingSpawn.
				bounceOffset = -3;
			}
		}
	}
		if ((activeFlags & 16) != 0 && spawnCooldown == 0)
		{
			if ((activeFlags & 2) != 0)
			{
				// With flag 2 also set, no redirect starts while the paddle holds a ball.
				if (GameScreen.paddle.target != null) return;
			}

			spawnCooldown = 10;
		}
	}

	void addFlag(final int flag)
	{
		// An already active flag is ignored, so its state and timer are not restarted.
		if ((flag & activeFlags) != 0) return;

		pressedFlags |= flag;
		activeFlags |= flag;
		
		if (flag >= 32) state = 1;
		else state = 2;
		
		stateTicks = 0;
	}
	
	
	void paint(final Graphics g, final boolean paddle)
	{
		if ((activeFlags & (1 << 14)) != 0) // blink while flag 1 << 14 is set
		{
			if (GameScreen.currentScreen == 5) ++animTick;

			// The blink repeats every 104 ticks: it flickers three ticks on and three off for
			// ticks 0 to 11, is hidden for 12 to 51, flickers again for 52 to 63, and is shown for
			// 64 to 103. It advances only on screen 5.
			if (animTick % 104 < 12)
			{
				if (animTick % 6 < 3) return;
			}
			else if (animTick % 104 < 52) return;
			else if (animTick % 104 < 64 && animTick % 6 < 3) return;
		}

		g.setColor(0xFFFFFF);
		
		int spawnTrigger = 0;
		if (pendingSpawn) //BOUNCE ON SPAWN
		{
			pendingSpawn = false;
			bounceOffset += bounceStep;	
			spawnTrigger = (bounceOffset << 8);
		}
		else if(bounceOffset != 0)
		{
			bounceOffset += bounceStep;	
			spawnTrigger = (bounceOffset << 8);
		}
	

		// y is reset each paint to the home row (23 for the paddle flag, 152 otherwise, except on
		// screens 50 and 51), shifted up by bounceOffset pixels; a negative offset draws it lower.
		if(paddle) y = (23 << 8) - spawnTrigger;
		else if(GameScreen.currentScreen != 50 && GameScreen.currentScreen != 51) y = (152 << 8) - spawnTrigger;
		

		g.setClip(11, 21, 109, 141);
		paintShots(g);
		
		int cm1 = 0, cm2 = 0, cm3 = 0; // colour order depends on whether the vehicle rests at its home row
		if( y == 152<<8 || (y == 23<<8 && paddle)) 
		{
			cm1 = 0x0444ff;
			cm2 = 0x12ffff;
			cm3 = 0x0444ff;
		}
		else
		{
			cm1 = 0x12ffff;
			cm2 = 0x0444ff;
			cm3 = 0x12ffff;
		}
			
			
		SpriteSheet.screen = g;
		SpriteSheet carSheet = paddle ? frontCanvas : rearCanvas;

		// A width index outside 0 to 4 draws nothing beyond the shots.
		if (level < 0 || level >= 5) return;

		SpriteSheet.frameStep = 0;
		final int exA =  (x >> 8) - GameScreen.paddleWidths[level] / 2,
		    exB =  (x >> 8) + GameScreen.paddleWidths[level] / 2,
		    py = y >> 8,
		    lineOffset = paddle ? 6 : 0,
			exy = paddle ? -2 : 2,
			exw = GameScreen.paddleWidths[level] - 24;

			g.setClip(11, 21, 109, 141);
			
			g.setColor(cm1);
			g.drawLine(exA + 5, py + lineOffset, exB - 5, py + lineOffset);
				
			g.setColor(cm2);
			g.drawLine(exA + 5, py + 1 + lineOffset, exB - 5, py + 1 + lineOffset);
			
			g.setColor(cm3);
			g.drawLine(exA + 5, py + 2 + lineOffset, exB - 5, py + 2 + lineOffset);
			
			int offX = 0, offY = 0;
			// Width index 0 draws only the two end frames; other widths also get the middle
			// stripes and inner frames 1 and 4.
			if (level != 0)
			{
				offX = 0;
				if (paddle)
				{	
					g.setColor(0x141a4c); 
					g.drawLine(exA + 5 + 5 + offX, py + exy + 8, exA + 5 + 8 + exw + offX, py + exy + 8);

					g.setColor(0x483c12); 
					g.drawLine(exA + 5 + 5 + offX, py + exy + 7, exA + 5 + 8 + exw + offX, py + exy + 7);

					g.setColor(0x837544); 
					g.drawLine(exA + 5 + 5 + offX, py + exy + 6, exA + 5 + 8 + exw + offX, py + exy + 6);

					g.setColor(0x5f492f);
					g.drawLine(exA + 5 + 5 + offX, py + exy + 5, exA + 5 + 8 + exw + offX, py + exy + 5);

				}
				else
				{
					g.setColor(0x141a4c);
					g.drawLine(exA + 5 + 7 + offX, py + exy, exA + 5 + 8 + exw + offX, py + exy);

					g.setColor(0x483c12);
					g.drawLine(exA + 5 + 7 + offX, py + exy + 1, exA + 5 + 8 + exw + offX, py + exy + 1);

					g.setColor(0x837544);
					g.drawLine(exA + 5 + 7 + offX, py + exy + 2, exA + 5 + 8 + exw + offX, py + exy + 2);

					g.setColor(0x5f492f);
					g.drawLine(exA + 5 + 7 + offX, py + exy + 3, exA + 5 + 8 + exw + offX, py + exy + 3);
				}

				g.setClip(11, 21, 109, 141);
				carSheet.paintFrame(1, exA + 5 + offX, py + exy, 0);

				g.setClip(11, 21, 109, 141);
				carSheet.paintFrame(4, exB - 6 - 6 + offX, py + exy, 0);
			}

			g.setClip(11, 21, 109, 141);
			carSheet.paintFrame(0, exA + offX, py + offY, 0);
			g.setClip(11, 21, 109, 141);
			carSheet.paintFrame(3, exB - 5 - 5 + offX, py + offY, 0);

			int particleAnchor = paddle ? -8 + 4 : -5 + 4;

			// The trail is drawn behind the direction of motion: at the left end when moving
			// right, and at the right end when moving left.
			if (speed > 0) //PARTICLE EFFECT ON SPEED
			{
				trailSprite.setSequence(1);
				trailSprite.setPosition(exA + 3 << 8, py + 5 + particleAnchor << 8);
				g.setClip(11, 21, 109, 141);
				trailSprite.paint(0, 0, 0, true, false);
			}

			if (speed < 0) //PARTICLE EFFECT ON SPEED
			{
				trailSprite.setSequence(0);
				trailSprite.setPosition(exB - 4 << 8, py + 5 + particleAnchor << 8);
				g.setClip(11, 21, 109, 141);
				trailSprite.paint(0, 0, 0, true, false);
			}

			if ((activeFlags & 2) != 0) // flag 2: side sprites and laser lines
			{
				did:
				{
					if(!brakeOn)
					{
						brakeSprite.stopOnEnd = false;
						brakeSprite.setSequence(0);
					}
					else
					{
						// A pending brake plays sequence 1 once and then clears the request.
						brakeSprite.stopOnEnd = true;
						brakeSprite.setSequence(1);
						brakeOn = false;

					}
					brakeSprite.setPosition(exA << 8, py - 1 << 8);
					g.setClip(11, 21, 109, 141);
					brakeSprite.paint(0, 0, 0, true, false);
					brakeSprite.setPosition(exB - 9 << 8, py - 1 << 8);
					g.setClip(11, 21, 109, 141);
					brakeSprite.paint(0, 0, 2, true, false);
					g.setClip(11, 21, 109, 141);

					// Breaking out of the labelled block skips the split lines; the full-width
					// lines below are drawn only when sequence 2 is not showing.
					if (brakeSprite.seqIndex != 2) break did; //DRAW DEFAULT

					final int LINE_DELAY = 3;
					final int lineTick = brakeSprite.frameIndex;
					if(lineTick < LINE_DELAY) break did;


					// Sequence 2 shows, from its fourth frame, two segments of a third of the
					// inner width, one at each end, leaving a gap in the middle.
					final int spacing = (GameScreen.paddleWidths[level] - 30) / 3;
					if(spacing <= 0) break did;

					g.setColor(0xFFFA2237);
					g.drawLine(exA + 9, py -1, exA + 9 + spacing, py -1);
					g.setColor(0xFFFA2237);
					g.drawLine(exB - 9 - spacing, py -1, exB - 9, py -1);

					g.setColor(0xFFFF9664);
					g.drawLine(exA + 9, py, exA + 9 + spacing, py);
					g.setColor(0xFFFF9664);
					g.drawLine(exB - 9 - spacing, py, exB - 9, py);

					g.setColor(0xFFFCDAFF);
					g.drawLine(exA + 9, py + 1, exA + 9 + spacing, py +1);
					g.setColor(0xFFFCDAFF);
					g.drawLine(exB - 9 - spacing, py +1, exB - 9, py +1);

					g.setColor(0xFFC13239);
					g.drawLine(exA + 9, py +2, exA + 9 + spacing, py +2);
					g.setColor(0xFFC13239);
					g.drawLine(exB - 9 - spacing, py +2, exB - 9, py +2);//DRAW LASER

				} 

				if (brakeSprite.seqIndex != 2) // default full-width lines
				{
					g.setColor(0xFFFA2237);
					g.drawLine(exA + 8, py -1, exB - 9, py -1);
					g.setColor(0xFFFF9664);
					g.drawLine(exA + 8, py, exB - 9, py);
					g.setColor(0xFFFCDAFF);
					g.drawLine(exA + 8, py +1, exB - 9, py +1);
					g.setColor(0xFFC13239);
					g.drawLine(exA + 8, py +2, exB - 9, py +2);

				} 


			}


			if ((activeFlags & (1 << 3)) != 0) // flag 8: side sprites
			{
				if(!boostOn)
				{
					boostSprite.stopOnEnd = false;
					boostSprite.setSequence(0);
				}
				else
				{
					// A pending boost plays sequence 1 once; the right-hand copy is painted with
					// transform 2.
					boostSprite.stopOnEnd = true;
					boostSprite.setSequence(1);
					boostOn = false;

				}
				boostSprite.setPosition(exA + 3 + 1 << 8, py - 4 << 8);
				g.setClip(11, 21, 109, 141);
				boostSprite.paint(0, 0, 0, true, false);
				boostSprite.setPosition(exB - 13 + 1 + 1 << 8, py - 4 << 8);
				g.setClip(11, 21, 109, 141);
				boostSprite.paint(0, 0, 2, true, false);
			}
		}


				/**
				 * Edges are in 1/256 pixel, like x and width.
				 */
				public final int getLeft()
		{
			return x - width / 2;
		}

		public final int getRight()
		{
			return x + width / 2;
		}

		public final int getTop()
		{
			return y;
		}

		public final int getBottom()
		{
			// The bottom is 2560 units, 10 pixels, below y.
			return y + 10 * 4 * 64;
		}
	}
