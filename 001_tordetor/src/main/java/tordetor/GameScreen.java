/*
 * Runs the game as a state machine. update advances the current screenState each frame, and
 * paintState draws the matching screen; subState gives some states a first step before their main
 * work. Play frames update every entity list and check for level completion and lost lives, while
 * the other states wait on time or keys before moving on. The static fields hold the paddle,
 * entity lists, level grid, renderer and sounds that the sprite classes read and change directly.
 * prepare must therefore run, and a level must be loaded, before any play frame.
 */
package tordetor;

import com.nokia.mid.sound.Sound;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import game.GameCanvas;
import game.GameMIDlet;
import game.GobBatch;
import game.Grid;
import game.GradientFill;
import game.Resources;
import game.SpriteSet;
import game.TextPainter;

final class GameScreen extends GameCanvas {
	/**
	 * Counts down from 8000 by 50 per play frame once one brick remains; at zero, the level counts
	 * as cleared.
	 */
	static int timeLeft;

	static int level = 0;

	static SpriteSet brickSprites;

	static Sound[] sounds;

	static Paddle paddle;

	static Vector/* <Ball2> */balls;
	static Vector/* <Enemy> */enemies;
	static Vector/* <Sprite> */effects;
	static Vector/* <PowerUp> */bonuses;
	static Vector/*<Bullet>*/shots;

	static Grid tileMap;

	static Level levelData;
	static BoardRenderer board;

	/**
	 * Holds the SPLASH_ constant being run. subState counts steps within that state and is zeroed
	 * by setState.
	 */
	static volatile int screenState;
	static volatile int subState;

	static GobBatch renderer;

	private int fgColor;
	private int bgColor;

	private int blinkTimer = 0;
	private int subTimer = 0;
	private boolean prevBlink;
	private boolean blinkOn;

	private TextPainter textRenderer;
	private Font largeFont;
	private Font smallFont;

	/**
	 * setState sets this through resetStateTimer. The wait states compare getStateElapsed against
	 * fixed millisecond limits.
	 */
	private volatile long stateStart;
	
	public void resetStateTimer() {
		stateStart = System.currentTimeMillis();		
	}
	
	public long getStateElapsed() {
		return System.currentTimeMillis() - stateStart;
	}
	
	BreakMMIDlet midlet;

	public GameScreen(BreakMMIDlet midlet) {
		// This 128 by 128 area matches the Sprite bounds set in initGame and the fill used in
		// paintState.
		super(midlet, 128, 128);
		this.midlet = midlet;
	}

	private void initGame() {
		Sprite.screen = this;
		Sprite.maxX = 128;
		Sprite.maxY = 128;

		textRenderer = new TextPainter();
		textRenderer.setCentered(true);
		textRenderer.setOutline(true);
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
		        Font.SIZE_LARGE);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
		        Font.SIZE_SMALL);

		renderer = new GobBatch(true);

		paddle = new Paddle();

		balls = new Vector();
		enemies = new Vector();
		effects = new Vector();
		bonuses = new Vector();
		shots = new Vector();
	}

	/**
	 * Must run before begin, which uses paddle, and before any level loads, which needs
	 * brickSprites.
	 */
	public void prepare() {
		initGame();
		loadResources();
	}

	public void begin() {
		fgColor = 0xff8080ff;
		bgColor = 0xff000000;
		paddle.initLevel();
		// Starts at the loading screen. Lives and paddle width come from the current
		// GameScreen.level.
		setState(SPLASH_START_NEW);
	}

	public int getFrameDelay() {
		return 50;
	}

	private void releaseLevel() {
		// Drops the previous level's data before the next level is loaded.
		if(renderer != null) renderer.clear();
		Enemy.frames = null;
		tileMap = null;
		levelData = null;
		board = null;
	}

	private void loadLevel() {
		releaseLevel();

		// Masking with 3 gives 0 to 3, so one of four enemy sprite sets is loaded.
		int enemyType = 1 + (Sprite.random.nextInt() & 3);
		Enemy.frames = Resources.loadSpriteSet("/Enemy" + enemyType + ".resourceJ2ME");

		// Each level number has three variants: (r & 7) / 3 is 0, 1 or 2. For example, level 2
		// with r & 7 = 7 gives 6 + 2 = 8.
		int levelType = level * 3 + (Sprite.random.nextInt() & 7) / 3;
		levelData = new Level("/Levels.tileGridJ2ME", levelType);
		tileMap = levelData.grid;

		board = new BoardRenderer();
		board.setTileSet(brickSprites);
		board.setLevel(levelData);
	}

	private void loadResources() {
		SpriteSet main = Resources.loadSpriteSet("/Main.resourceJ2ME");
		// One sheet is shared by these sprite classes through their static fields.
		Ball2.sprites = main;
		Ball.frames = main;
		PowerUp.sprites = main;
		Bullet.frames = main;
		Paddle.sprites = main;

		brickSprites = Resources.loadSpriteSet("/Bricks.resourceJ2ME");

		sounds = Resources.loadSounds("/tones.bin");
	}

	private void resetEntities() {
		paddle.resetPosition();
		Bullet.resetCounts();

		balls.removeAllElements();
		enemies.removeAllElements();
		effects.removeAllElements();
		bonuses.removeAllElements();
		shots.removeAllElements();

		// Each life starts with one ball resting on the paddle until the fire key releases it.
		Ball2 sprite = new Ball2();
		sprite.stuck = true;
		balls.addElement(sprite);
	}

	private void startLevel() {
		Enemy.configure(levelData.maxEnemies,
		        levelData.enemySeconds * 1000);

		// Determine text colors from level color.
		fgColor = 0xff000000 | (~levelData.topColor);
		bgColor = GradientFill.scaleColor(fgColor, 25);

		// Timer used when only one brick is left.
		timeLeft = 8000;

		resetEntities();
	}

	private void enterLevel() {
		loadLevel();
		startLevel();
		// One play frame runs at once, so entities are in place before the level screen is
		// painted.
		updateLevel();
	}

	private void updateLevel() {
		Sprite.resetSpeed();

		// Enemies move first, then the paddle, then the balls, so a stuck ball follows the
		// paddle's movement from this same frame.
		Enemy.spawn();

		Sprite.updateAll(enemies);
		
		paddle.update();
		
		Sprite.updateAll(balls);		
		Sprite.updateAll(bonuses);
		Sprite.updateAll(shots);		
		Sprite.updateAll(effects);

		int bricksLeft = levelData.getBrickCount();
		// With one brick left, timeLeft counts down; 8000 / 50 gives 160 frames before the level
		// counts as cleared.
		if (bricksLeft <= 1) {
			if (bricksLeft == 1) {
				timeLeft -= 50;
				if (timeLeft <= 0) {
					bricksLeft = 0;
				}
			}
			if (bricksLeft == 0) {
				// The last level ends the game. Otherwise a new best level is passed to
				// GameMIDlet.writeByte at index 0.
				if (level == levelData.levelCount - 1) {
					setState(SPLASH_FINISHED);
				} else {
					level++;
					if (BreakMMIDlet.maxLevel < level) {
						BreakMMIDlet.maxLevel = level;
						GameMIDlet.writeByte(0, (byte) BreakMMIDlet.maxLevel);
					}
					setState(SPLASH_NEW_LEVEL);
				}
			}
		}

		// A life is lost only when no ball, falling power-up or shot remains.
		if (balls.size() == 0 && bonuses.size() == 0 && shots.size() == 0) {
			paddle.lives--;
			if (paddle.lives >= 0) {
				// resetEntities adds a fresh ball, so the nested updateLevel call does not reach
				// this branch again.
				resetEntities();
				updateLevel();
				setState(SPLASH_RESTART);
			} else {
				setState(SPLASH_GAME_OVER);
			}
		}
	}

	/**
	 * Every transition resets the sub-step, state timer, keys and blink state and forces a full
	 * repaint, so the next screen is drawn from scratch. Four states also play one of the loaded
	 * tones.
	 */
	private void setState(int state) {
		screenState = state;
		subState = 0;

		serviceRepaints();
		requestFullRepaint();
		
		resetStateTimer();
		resetKeys();
		subTimer = 0;
		prevBlink = false;
		blinkOn = true;

		Sprite.resetSpeed();

		switch (state) {
		case SPLASH_GAME_OVER:
			GameMIDlet.playSound(sounds[2]);
			break;
		case SPLASH_FINISHED:
			GameMIDlet.playSound(sounds[0]);
			break;
		case SPLASH_LEVEL:
			GameMIDlet.playSound(sounds[1]);
			break;
		case SPLASH_RESTART:
			GameMIDlet.playSound(sounds[3]);
			break;
		}
	}

	private void doStartNewGame() {
		if (anyKeyPressed()) {
			setState(SPLASH_PLAY);
		}
	}

	private void doStartLevel() {
		if (anyKeyPressed()) {
			setState(SPLASH_PLAY);
		}
	}

	private void doLevelReady() {
		if (getStateElapsed() > 1500 || anyKeyPressed()) {
			setState(SPLASH_PLAY);
		}
	}

	private void doFinished() {
		// Both conditions must hold here, unlike the other wait states, where either one is
		// enough.
		if (getStateElapsed() > 3000 && anyKeyPressed()) {
			showGameOver();
		}
	}

	private void showScoreOnKey() {
		if (anyKeyPressed()) {
			showGameOver();
		}
	}

	private void showGameOver() {
		setState(SPLASH_EXIT);
		midlet.setInGame(false);

		// Show score on alert.
		int score = paddle.score;
		String scoreText = Resources.getString(36) + " "
		        + score + " " + Resources.getString(37) + "\n";
		// Scores under 20 get message 38, 51 to 300 get 39, over 300 get 40, and 20 to 50 get no
		// extra message; for example, 100 adds message 39.
		if (score < 20) {
			scoreText += Resources.getString(38);
		} else {
			if (score > 300) {
				scoreText += Resources.getString(40);
			} else if (score > 50) {
				scoreText += Resources.getString(39);
			}
		}
		midlet.showAlert(Resources.getString(50), scoreText, null);
	}

	private void runIntroStep() {
		switch (subState) {
		case 0:
			subState++;
			break;
		case 1:
			if (getStateElapsed() > 4000 || anyKeyPressed()) {
				setState(SPLASH_START_LEVEL);
			}
			break;
		}
	}

	private void updateStartState() {
		startLevelState();
	}

	private void startLevelState() {
		switch (subState) {
		// Loading waits one update after entering the state, giving the loading text a frame to be
		// drawn before enterLevel runs.
		case 0:
			subState++;
			break;
		case 1:
			enterLevel();
			setState(SPLASH_LEVEL);
			break;
		}
	}

	private void waitAfterDeath() {
		// After 3 seconds the restart screen moves to the ready screen; a key press goes straight
		// to play.
		if (getStateElapsed() > 3000) {
			setState(SPLASH_READY);
		} else if (anyKeyPressed()) {
			setState(SPLASH_PLAY);
		}
	}

	public void update() {
		// Adds 50 per update, so blinking toggles once the count passes 500, about every 11
		// updates.
		blinkTimer += getFrameDelay();
		switch (screenState) {
		case SPLASH_SPLASH:
			doStartNewGame();
			break;
		case SPLASH_PLAY:
			updateLevel();
			break;
		case SPLASH_GAME_OVER:
			showScoreOnKey();
			break;
		case SPLASH_FINISHED:
			doFinished();
			break;
		case SPLASH_START_LEVEL:
			startLevelState();
			break;
		case SPLASH_LEVEL:
			doStartLevel();
			break;
		case SPLASH_READY:
			doLevelReady();
			break;
		case SPLASH_RESTART:
			waitAfterDeath();
			break;
		case SPLASH_NEW_LEVEL:
			runIntroStep();
			break;
		case SPLASH_START_NEW:
			updateStartState();
			break;
		}
	}

	public void render(Graphics gr) {
		// A full repaint copies the whole board. Otherwise only the areas drawn last time are
		// restored from the board buffer before drawing again.
		if (isFullRepaint()) {
			board.drawBuffer(gr, 0, 0);
		} else {
			renderer.eraseGobs(gr, board.getBuffer());
		}

		// Draw order sets the layering: enemies are at the bottom and effects on top.
		Sprite.drawAll(renderer, enemies);
		Sprite.drawAll(renderer, bonuses);

		paddle.draw(renderer);

		Sprite.drawAll(renderer, balls);
		Sprite.drawAll(renderer, shots);
		Sprite.drawAll(renderer, effects);

		renderer.render(gr); 		
	}

	private void drawBlinkingText(Graphics graphics, String text,
	        boolean blinking, int x, int y) {
		// blinkTimer is shared by all text, so the first blinking call in each period does the
		// toggle. Turning the text off requests a full repaint so that the board redraw erases it.
		if (blinking && blinkTimer > 500) {
			blinkTimer = 0;
			blinkOn = !blinkOn;
			if (!blinkOn) {
				requestFullRepaint();
			}
		}
		// Draw only on full repaints or when the blink state changed.
		if ((isFullRepaint() || prevBlink != blinkOn) && blinkOn) {
			textRenderer.drawText(graphics, text, x, y);
		}
	}

	private void drawHeading(Graphics graphics, String text, boolean blinking) {
		drawColoredText(graphics, text, blinking, fgColor, bgColor);
	}

	private void drawColoredText(Graphics graphics, String text,
	        boolean blinking, int foreground, int background) {
		graphics.setFont(largeFont);
		textRenderer.setColors(foreground, background);
		drawBlinkingText(graphics, text, blinking, 50, 25);
	}

	private void drawSmallText(Graphics graphics, String text, boolean blinking) {
		graphics.setFont(smallFont);
		textRenderer.setColors(0xffffffff, 0xff000000);
		drawBlinkingText(graphics, text, blinking, 50, 50);
	}

	private final static int SPLASH_EXIT = 0;
	private final static int SPLASH_SPLASH = 1;
	private final static int SPLASH_PLAY = 2;
	private final static int SPLASH_GAME_OVER = 3;
	private final static int SPLASH_FINISHED = 4;
	private final static int SPLASH_START_LEVEL = 5;
	private final static int SPLASH_LEVEL = 6;
	private final static int SPLASH_READY = 7;
	private final static int SPLASH_RESTART = 8;
	private final static int SPLASH_NEW_LEVEL = 9;
	private final static int SPLASH_START_NEW = 10;
	
	public void paintState(Graphics g) {
		// prevBlink records the blink state before any toggle during this paint, which lets
		// drawBlinkingText see a change.
		boolean dirty = isFullRepaint();
		prevBlink = blinkOn;
		switch (screenState) {
		case SPLASH_PLAY:
			render(g);
			break;
		case SPLASH_START_LEVEL:
			if (dirty) {
				render(g);
			}
			drawHeading(g, Resources.getString(73), false);
			drawSmallText(g, Resources.getString(72), false);
			break;
		case SPLASH_READY:
			if (dirty) {
				render(g);
			}
			drawHeading(g, Resources.getString(64), true);
			break;
		case SPLASH_LEVEL:
			if (dirty) {
				render(g);
			}
			drawHeading(g, Resources.getString(32) + "  " + (level + 1), true);
			drawSmallText(g, Resources.getString(51), true);
			break;
		case SPLASH_NEW_LEVEL:
			if (dirty) {
				render(g);
			}
			drawHeading(g, Resources.getString(69), true);
			drawSmallText(g, Resources.getString(70) , true);
			break;
		case SPLASH_RESTART:
			if (dirty) {
				render(g);
			}
			drawHeading(g, Resources.getString(52), false);
			// The message index is 55 plus the remaining lives.
			drawSmallText(g, Resources.getString(55 + paddle.lives), false);
			break;
		case SPLASH_GAME_OVER:
			if (dirty) {
				render(g);
			}
			drawHeading(g, Resources.getString(50), true);
			drawSmallText(g, Resources.getString(51), true);
			break;
		case SPLASH_FINISHED:
			if (dirty) {
				render(g);
			}
			drawHeading(g, Resources.getString(65), true);
			drawSmallText(g, Resources.getString(66), true);
			break;
		case SPLASH_START_NEW:
			if (dirty) {
				// No board exists yet on this screen, so it is cleared to white instead of
				// rendered.
				resetClip(g);
				g.setColor(0xffffffff);
				g.fillRect(0, 0, 128, 128);
			}
			drawHeading(g, Resources.getString(73), false);
			drawSmallText(g, Resources.getString(72), false);
			break;
		}
	}
}
