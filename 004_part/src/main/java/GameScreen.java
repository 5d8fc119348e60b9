/*
 * Runs one play session of a ball-splitting game whose 256 px field scrolls under a 176 px screen.
 * The constructor loads images and a level layout, update() advances a per-tick state machine, and
 * paint() draws the scene that matches the current state. World positions are fixed-point with 8
 * fractional bits, so 65536 is the right edge of the field and 30720 is the ground line at 120 px.
 * The state field picks the mode: 0 play, 1 death blink, 2 time up, 3 level tally, 4 READY slide,
 * 5 game over, 6 tutorial, 7 bonus, 8 ending. Transitions go through helpers such as showReady,
 * endLevel, timeUp and gameOver, which reuse the shared stateTimer, timerStep and stageStep
 * counters. Ball hits go through onBallHit, which scores, drops items, splits balls and queues the
 * hit frames and particles that paintEffects animates later.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Static image fields are loaded only while they are still null, so every GameScreen instance
 * shares them; the instance image fields are loaded again on each construction.
 */
public class GameScreen {
    private GameCanvas canvas;
    /**
     * Read by the canvas as well as by update() and paint(); the meaning of each value is set out
     * in the switch in update().
     */
    public int state;
    /**
     * Ten digit glyphs of 8x7 px, indexed by digit value; the field is static so that the static
     * drawText can use it before any GameScreen exists.
     */
    public static ImageTile[] fontImages;
    private ImageTile[] ladderImages;
    private ImageTile[] pickupImages;
    private ImageTile[] fireImages;
    private ImageTile lifeImage;
    private ImageTile readyImage;
    public ImageTile[] arrowImages;
    public ImageTile[] plungerImages;
    public ImageTile[] blockImages;   // block.png (1 image), used for type 2 bouncers
    public ImageTile[] block2Images;  // block2.png (1 image), used for type 3 bouncers
    public ImageTile[] block3Images;  // block3.png (6 frames), used for type 4 bouncers
    public ImageTile[] stoneImages;
    public ImageTile stringImage;
    public ImageTile string2Image;
    public ImageTile string3Image;
    public ImageTile string4Image;
    public ImageTile yoyoImage;
    public ImageTile largeShadowImage;
    public ImageTile smallShadowImage;
    public static ImageTile[] shieldImages;
    private static ImageTile[] ball1Images;
    private static ImageTile[] ball2Images;
    private static ImageTile[] ball3Images;
    private static ImageTile[] ball4Images;
    private static ImageTile[] hitImages; // hit.png
    private static ImageTile[] itemImages; // items.png
    private static ImageTile[] fenceImages;
    private static ImageTile[] groundImages;
    private static ImageTile[] edImages;
    private static ImageTile[] eddImages;
    private static ImageTile[] eddyImages;
    private static ImageTile treeImage;
    private static ImageTile shrubImage;
    private static ImageTile cloudImage;
    private static ImageTile gameOverImage; // gameover.png
    private static ImageTile timeUpImage; // timeup.png
    private static ImageTile topPanelImage;
    private static ImageTile[] ground2Images;  // ground2.png split 32x32
    private Hero player;
    /**
     * Created once and kept across sessions; the constructor resets it and places it on the ground
     * line for each new game.
     */
    private static AnimatedSprite hedgehog;
    /**
     * Slot 0 is the poo, slot 1 the duck, and slots 2..16 each hold item image k-2; collectItem
     * and hitSprite switch on these slot numbers.
     */
    private AnimatedSprite[] sprites;  // collectible items and enemies
    /**
     * Ball sprites reuse AnimatedSprite fields in their own way: speedY is the horizontal
     * velocity, lastX the vertical velocity, lastY the rebound speed set on each floor bounce, and
     * speedX the collision radius in fixed-point.
     */
    public AnimatedSprite[] balls;
    /**
     * Equals balls.length and also sizes the three hit-effect arrays, so there is one hit-effect
     * slot per ball slot.
     */
    public int ballCount;
    /**
     * hitOffsetX, hitOffsetY and hitFrame are parallel slots for hit animations; hitFrame -1 marks
     * a free slot, any other value is the hitImages frame to draw next.
     */
    private int[] hitOffsetX;
    private int[] hitOffsetY;
    private int[] hitFrame;
    /**
     * Flat store of 32 particles, 6 ints each: x, y, size, x velocity, y velocity, colour; an x of
     * -1 marks a free slot.
     */
    private int[] particles;
    private int effectX; // effect x
    private int effectY; // effect y
    /**
     * -1 means no pickup effect is running; 0..2 is the pickupImages frame that paintGame draws
     * next.
     */
    private int effectFrame; // effect frame
    private int level; // level
    public static int score;
    /**
     * Doubles each time the score passes it, so extra lives come at 25000, 50000, 100000 and so
     * on.
     */
    private int nextExtraLife = 25000; // next score for extra life
    private int lives;
    /**
     * Its meaning depends on the state: death and time-up countdowns, the READY x position or
     * shutter height, the tally sub-state, the tutorial message pause, or the ending colour pulse.
     */
    private int stateTimer; // state timer
    /**
     * Also used as the READY slide velocity, the game-over drop velocity, the frame saved while a
     * tutorial message shows, and the ending pulse step of +5 or -5.
     */
    private int timerStep; // timer step
    /**
     * Also used as the READY phase and pause counter, the tally panel slide offset, a
     * once-per-pass poo-drop flag for the duck, the tutorial message index, and the game-over
     * target height.
     */
    private int stageStep; // stage step
    private int bonusValue; // enemy score bonus
    private int spawnTimer; // enemy spawn timer
    /**
     * During play it counts down to the next hedgehog entry; in the bonus stage it is the bob
     * offset that swings between -2 and 2.
     */
    private int waveTimer; // wave timer
    /**
     * During play it cycles 100..0 and sets the fire-spot phases; in the bonus stage it is the bob
     * step of +1 or -1.
     */
    private int waveStep; // wave step
    /**
     * Ticks left of slow motion, set to 120 by item 16; while it is non-zero only ball4 sprites
     * move.
     */
    private int slowTimer; // slow timer
    /**
     * Ball type (1..3) of the last player hit that counts toward the combo, or -1 after a level
     * reset.
     */
    private int comboType; // combo type
    private int comboCount; // combo count
    /**
     * Counts down by 60 each play tick; the HUD shows timeLeft / 1000, so 100000 shows as 100.
     */
    private int timeLeft; // timeleft
    /**
     * Set to 15 by item 13 and decremented once per tick after updateBalls has run.
     */
    private int freezeTimer; // freeze timer
    private boolean clearNext; // clear display on the next frame
    private int textX; // floating text x pos
    private int textY; // floating text y pos
    private int textTimer; // floating text timer
    private String text; // floating text
    /**
     * x and y are fixed-point and the type is the ladder image index (0 or 1), so the length is
     * always three times the ladder count.
     */
    public int[] platforms; // ladders: x, y, type
    public WallBouncer[] bouncers;
    /**
     * x positions in whole pixels, not fixed-point; each spot is a 9 px wide strip of ground.
     */
    private int[] fireSpots;
    /**
     * One key mask per tutorial frame, 57 entries, fed to player.update; an entry of 1024 is also
     * pushed to the key queue so that the fire press is seen too.
     */
    private final short[] stepPattern = {  // auto-play sequence for tutorial
            16, 16, 16, 16, 16, 16, 16, 16, 16, 1024, 1024, 0, 0, 0, 0, 0, 16, 16, 16, 16, 16, 16,
            16, 16, 16, 16, 16, 0, 0, 0, 0, 0, 1024, 1024, 0, 16, 16, 16, 16, 16, 16, 16, 16, 16, 0, 0, 0, 0, 0, 16, 16,
            16, 0, 0, 0, 0, 1024};

    /**
     * True from startBonus until the time-up wait ends; it picks bonus.png for READY and makes
     * READY lead into state 7 instead of 0.
     */
    private boolean bonusMode;
    /**
     * The three rows of the bonus stage use plain pixel coordinates, not fixed-point, both when
     * moving and when drawn.
     */
    public AnimatedSprite[] rowA;
    public AnimatedSprite[] rowB;
    public AnimatedSprite[] rowC;

    /**
     * Level 0 starts the tutorial: it skips creating sprites, blocks and the other item images,
     * which is why hitSprite and the item drops in onBallHit test for state 6 before they touch
     * sprites.
     */
    public GameScreen(GameCanvas canvas, int type, int level) {
        this.canvas = canvas;
        this.level = level;
        this.initLevel(type);
        // The tutorial plays the level 1 layout in state 6, with its own scripted input.
        if (this.level == 0) {
            this.state = 6;
            this.loadLevel(1);
            GameCanvas.clearKeys();
            this.player.reset();
            // Set to -1 before the first tick; updateTutorial reads this counter as its script
            // position.
            GameCanvas.frameCounter = -1;
        } else {
            blockImages = new ImageTile[]{new ImageTile("block.png")};
            block2Images = new ImageTile[]{new ImageTile("block2.png")};
            block3Images = new ImageTile("block3.png").split(16, 6);
            ImageTile[] duckImages = new ImageTile("duck.png").split(19, 15);
            fireImages = new ImageTile("fire.png").split(9, 19);
            if (hedgehog == null) {
                hedgehog = new AnimatedSprite(new ImageTile("hedgehog.png").split(18, 10));
            }
            if (itemImages == null) {
                itemImages = new ImageTile("items.png").split(16, 16);
            }
            this.ladderImages = new ImageTile("ladder.png").split(14, 16);
            this.lifeImage = new ImageTile("life.png");
            this.pickupImages = new ImageTile("pickupfx.png").split(16, 16);
            this.plungerImages = new ImageTile("plunger.png").split(9, 16);
            ImageTile[] pooImages = new ImageTile("poo.png").split(8, 8);
            if (shieldImages == null) {
                shieldImages = new ImageTile("shield.png").split(24, 30);
            }
            this.stoneImages = new ImageTile("stone.png").split(5, 5);
            this.yoyoImage = new ImageTile("yoyo.png");
            // init hedgehog
            hedgehog.reset();
            // The hedgehog stands on the ground line (120 px), moved down by its own offset.
            hedgehog.worldY = 30720 + hedgehog.offsetY;
            // init sprites
            sprites = new AnimatedSprite[17];  // 0-1 reserved for poo/duck
            sprites[1] = new AnimatedSprite(duckImages);
            // Horizontal margins of 2048 (8 px) on each side of the duck.
            sprites[1].marginLeft = 2048;
            sprites[1].marginRight = 2048;
            sprites[0] = new AnimatedSprite(pooImages);
            int spriteIndex = 2;
            // Item sprite k gets the single frame itemImages[k-2], which keeps the slot numbers
            // used in collectItem lined up with the images.
            for (int itemIndex = 0; itemIndex < 15; itemIndex++) {
                sprites[spriteIndex++] = new AnimatedSprite(new ImageTile[]{itemImages[itemIndex]});
            }
            // Score is static, so it has to be cleared here for a new game.
            this.lives = 3;
            score = 0;
            this.resetLevel();
        }
    }

    /**
     * Starts bonus stage after certain levels
     */
    private void startBonus() {
        // Set before showReady so that it loads bonus.png and the READY animation leads into state
        // 7.
        bonusMode = true;
        GameCanvas.clearKeys();
        this.player.reset();
        // Player centred at 128 px on the ground line.
        this.player.worldX = 32768;
        this.player.worldY = 30720;
        this.player.mode = 3;
        this.state = 7;
        waveStep = 1;  // oscillation speed
        // Empty arrays make the shared bouncer and ladder loops do nothing in the bonus stage.
        bouncers = new WallBouncer[0];
        platforms = new int[0];
        rowA = new AnimatedSprite[9];
        rowB = new AnimatedSprite[9];
        rowC = new AnimatedSprite[9];
        int x = 0;
        int spacing = 24;  // vertical spacing between rows
        int index = 9;
        // Counting down means index 8 gets x 0 and index 0 gets x 256, so a lower index sits
        // further right; row B is moved 8 px right, and rows sit at y 64, 40 and 16 px.
        while (index-- != 0) {
            rowA[index] = new AnimatedSprite(new ImageTile[]{itemImages[7]});
            rowA[index].worldX = x;
            rowA[index].worldY = 64;
            rowA[index].reset();
            rowB[index] = new AnimatedSprite(new ImageTile[]{itemImages[6]});
            rowB[index].worldX = x + 8;
            rowB[index].worldY = 64 - spacing;
            rowB[index].reset();
            rowC[index] = new AnimatedSprite(new ImageTile[]{itemImages[8]});
            rowC[index].worldX = x;
            rowC[index].worldY = 64 - (spacing << 1);
            rowC[index].reset();
            x += 32;
        }
        // 15000 shows as 15 on the HUD and lasts 250 ticks at 60 per tick.
        timeLeft = 15000;
        this.showReady();
    }

    /**
     * Type 0, 1 or 2 picks the sprite sheet and the number passed to Hero; the shared scenery and
     * ball sheets are loaded only once across sessions.
     */
    private void initLevel(int characterType) {
        arrowImages = new ImageTile("arrow.png").split(7, 13);
        if (ball1Images == null) {
            ball1Images = new ImageTile("ball1.png").split(24, 24);
        }
        if (ball2Images == null) {
            ball2Images = new ImageTile("ball2.png").split(16, 16);
        }
        if (ball3Images == null) {
            ball3Images = new ImageTile("ball3.png").split(8, 8);
        }
        if (ball4Images == null) {
            ball4Images = new ImageTile("ball4.png").split(6, 6);
        }
        if (cloudImage == null) {
            cloudImage = new ImageTile("cloud.png");
        }
        if (characterType == 0) {
            if (edImages == null) {
                edImages = new ImageTile("ed.png").split(21, 32);
            }
            this.player = new Hero(this, edImages, 768);
        } else if (characterType == 1) {
            if (eddImages == null) {
                eddImages = new ImageTile("edd.png").split(21, 30);
            }
            this.player = new Hero(this, eddImages, 738);
        } else if (characterType == 2) {
            if (eddyImages == null) {
                eddyImages = new ImageTile("eddy.png").split(19, 29);
            }
            this.player = new Hero(this, eddyImages, 708);
        }
        if (fenceImages == null) {
            fenceImages = new ImageTile("fence.png").split(32, 32);
        }
        if (groundImages == null) {
            groundImages = new ImageTile("ground.png").split(16, 16);
        }
        if (ground2Images == null) {
            ground2Images = new ImageTile("ground2.png").split(32, 32);
        }
        if (hitImages == null) {
            hitImages = new ImageTile("hit.png").split(16, 16);
        }
        largeShadowImage = new ImageTile("largeshadow.png");
        if (shrubImage == null) {
            shrubImage = new ImageTile("shrub.png");
        }
        smallShadowImage = new ImageTile("smallshadow.png");
        stringImage = new ImageTile("string.png");
        string2Image = new ImageTile("string2.png");
        string3Image = new ImageTile("string3.png");
        string4Image = new ImageTile("string4.png");
        if (topPanelImage == null) {
            topPanelImage = new ImageTile("toppanel.png");
        }
        if (treeImage == null) {
            treeImage = new ImageTile("tree.png");
        }
    }

    /**
     * Initialises a level (the character is set up by initLevel(int))
     */
    private void resetLevel() {
        // Level 26 is the ending: it allocates 10 balls, all inactive, and updateEnding fills them
        // with rising balls.
        if (this.level == 26) {  // ending scene
            this.state = 8;
            this.stateTimer = 0;
            this.timerStep = 5;
            allocBalls(10);
            int index = this.balls.length;
            while (index-- != 0) {
                this.balls[index].active = false;
            }
        } else {  // normal gameplay levels
            // Normal levels: loadLevel sets the player position, the ladders, blocks, fire spots
            // and balls, then every piece of per-level state is put back to its starting value.
            this.player.reset();
            this.loadLevel(this.level);
            int index = this.bouncers.length;
            while (index-- != 0) {
                this.bouncers[index].reset();
            }
            index = this.sprites.length;
            while (index-- != 0) {
                this.sprites[index].reset();
                this.sprites[index].active = false;
            }
            // A poo elapsed of 5 is the "ready to drop" mark that updateDuck needs before the duck
            // can drop a new one.
            this.sprites[0].elapsed = 5;
            // Duck flies at 15 px; startY keeps this height so that updateDuck can put the duck
            // back after it has been shot.
            this.sprites[1].startY = this.sprites[1].worldY = 3840;  // starts near the top
            // duck starts at the right edge
            this.sprites[1].worldX = 65536 - this.sprites[1].offsetX;
            this.slowTimer = 0;
            this.freezeTimer = 0;
            // Value of the first shot duck; updateDuck doubles it after each one (250, 500, 1000).
            this.bonusValue = 250;
            this.comboType = -1;
            this.clearNext = false;
            this.spawnTimer = 0;
            this.textTimer = 0;
            hedgehog.active = false;
            // A zero waveTimer makes updateHedgehog start a new countdown once timeLeft drops
            // below 80000.
            this.waveTimer = 0;
            this.waveStep = 100;
            // 100000 lasts about 1667 ticks at 60 per tick.
            this.timeLeft = 100000;
            this.effectFrame = -1;
            this.showReady();
            GameCanvas.clearKeys();
        }
    }

    /**
     * Loads font images
     */
    public static void loadFont() {
        // Loaded only once, because fontImages is static.
        if (fontImages == null) {
            fontImages = new ImageTile("font.png").split(8, 7);
        }
    }

    /**
     * Draws a string
     */
    public static void drawText(Graphics graphics, String str, int x, int y) {
        // Only the characters between '/' and ':' (the digits 0-9) are drawn and advance the pen;
        // any other character is skipped with no gap.
        char[] chars = str.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            char ch = chars[index];
            if (ch > '/' && ch < ':') {
                fontImages[ch - '0'].drawClipped(graphics, x, y);
                // A '1' advances 6 px and any other digit 7 px, so "150" moves the pen 6+7+7 = 20
                // px.
                x += ch != '1' ? 7 : 6;
            }
        }
    }

    /**
     * Displays a value above a position
     */
    private void showScore(String text, int x, int y) {
        this.text = text;
        // Centres using 8 px per character, so "300" starts 12 px left of x.
        this.textX = x - (text.length() * 8 >> 1);
        this.textY = y - 3;
        // paintGame draws the text only once the timer is below 20, so the first 5 of these ticks
        // show nothing.
        this.textTimer = 25;  // show for 25 ticks
    }

    private void allocBalls(int count) {
        this.ballCount = count;
        this.balls = new AnimatedSprite[this.ballCount];
        this.hitOffsetX = new int[this.ballCount];
        this.hitOffsetY = new int[this.ballCount];
        this.hitFrame = new int[this.ballCount];
        // Always 192 ints, no matter how many balls, and all slots start free (-1).
        this.particles = new int[192];  // 32 particles of 6 values each
        int index = this.particles.length;
        while (index-- != 0) {
            this.particles[index] = -1;
        }
        index = this.ballCount;
        while (index-- != 0) {
            this.hitFrame[index] = -1;
            // Placeholder sprites with no frames; fireBall sets frames and motion when it brings a
            // slot into use.
            this.balls[index] = new AnimatedSprite(null);
            this.balls[index].active = false;
        }
    }

    /**
     * Fires a ball and starts the animation
     */
    private void fireBall(int ballType, int x, int y, boolean rightToLeft) {
        // Takes the highest-numbered inactive slot; if every slot is active the ball is not
        // created.
        int index = this.ballCount;
        while (index-- != 0) {
            if (!this.balls[index].active) {
                AnimatedSprite anim = this.balls[index];
                anim.worldX = x;
                anim.startX = x;
                anim.worldY = y;
                anim.startY = y;
                // Radius (speedX) follows the image size: 3072 is 12 px for the 24 px ball1, 2048
                // is 8 px, and 1024 is 4 px.
                if (ballType == 0) {
                    anim.frames = ball1Images;
                    // true gives +384 (1.5 px per tick toward larger x), false gives -384.
                    anim.speedY = rightToLeft ? 384 : -384;
                    anim.lastX = 0;
                    // Big balls start with no vertical speed; smaller ones start with an upward
                    // pop of -750, and lastY is the rebound speed each floor bounce restores.
                    anim.lastY = 1900;
                    anim.speedX = 3072;
                } else if (ballType == 1) {
                    anim.frames = ball2Images;
                    anim.speedY = rightToLeft ? 384 : -384;
                    anim.lastX = -750;
                    anim.lastY = 1550;
                    anim.speedX = 2048;
                } else if (ballType == 2) {
                    anim.frames = ball3Images;
                    anim.speedY = rightToLeft ? 384 : -384;
                    anim.lastX = -750;
                    anim.lastY = 1200;
                    anim.speedX = 1024;
                }
                anim.reset();
                return;
            }
        }
    }

    /**
     * Shared logic for when a ball is hit
     */
    public void onBallHit(AnimatedSprite ball, boolean playerInitiated, boolean hitByPlayer) {
        // The ball is switched off first; the ball3 branch turns the same sprite back on as a
        // ball4.
        ball.active = false;
        int hitEffect = 0;
        int hitColour = 0x2380FF;
        if (ball.frames == ball1Images) {
            // hitEffect is the first hitImages frame of a 3-frame effect (3, 6 or 9); it stays 0
            // for ball4, which also means no particles.
            hitEffect = 3;
            hitColour = 0xFF657D;
        } else if (ball.frames == ball2Images) {
            hitEffect = 6;
            hitColour = 0xFC7826;
        } else if (ball.frames == ball3Images) {
            hitEffect = 9;
            hitColour = 0x3B8D23;
        }
        // Contact with the player and the ending bursts pass false, so only the hit animation and
        // particles run.
        if (playerInitiated) {
            int scoreGain;
            if (ball.frames == ball1Images) {
                if (hitByPlayer) {
                    // Consecutive player hits on the same ball type raise the multiplier: a third
                    // ball1 in a row scores 50*3 = 150 and shows "150"; hitting any other type
                    // starts again at 1.
                    if (comboType == 1) {
                        comboCount++;
                    } else {
                        comboType = 1;
                        comboCount = 1;
                    }
                    score += scoreGain = 50 * comboCount;
                    if (comboCount > 1) {
                        this.showScore(String.valueOf(scoreGain), ball.worldX >> 8, ball.worldY >> 8);
                    }
                }
                // A 1 in 2 chance to drop a random item from slots 2..16; if that item is already
                // out, nothing drops. lastX -900 pops it upward and elapsed 150 is its lifetime in
                // ticks.
                if (this.state != 6 && GameCanvas.randomNonNegative(2) == 0) {
                    int spriteIndex = GameCanvas.randomNonNegative(15) + 2;
                    AnimatedSprite sprite = this.sprites[spriteIndex];
                    if (!sprite.active) {
                        sprite.active = true;
                        sprite.worldX = ball.worldX;
                        sprite.worldY = ball.worldY;
                        sprite.lastX = -900;
                        sprite.elapsed = 150;
                    }
                }
                // splits into left and right versions
                if (this.slowTimer != 0) {
                    this.fireBall(1, ball.worldX - 2048, ball.worldY, false);
                    this.fireBall(1, ball.worldX + 4096, ball.worldY, true);
                } else {
                    this.fireBall(1, ball.worldX, ball.worldY, true);
                    this.fireBall(1, ball.worldX, ball.worldY, false);
                }
                SoundCanvas.playSound(4);
            } else if (ball.frames == ball2Images) {
                if (hitByPlayer) {
                    if (comboType == 2) {
                        comboCount++;
                    } else {
                        comboType = 2;
                        comboCount = 1;
                    }
                    score += scoreGain = 100 * comboCount;
                    if (comboCount > 1) {
                        this.showScore(String.valueOf(scoreGain), ball.worldX >> 8, ball.worldY >> 8);
                    }
                }
                // Medium balls drop an item with a 1 in 3 chance.
                if (this.state != 6 && GameCanvas.randomNonNegative(3) == 0) {
                    int spriteIndex = GameCanvas.randomNonNegative(15) + 2;
                    AnimatedSprite sprite = this.sprites[spriteIndex];
                    if (!sprite.active) {
                        sprite.active = true;
                        sprite.worldX = ball.worldX;
                        sprite.worldY = ball.worldY;
                        sprite.lastX = -900;
                        sprite.elapsed = 150;
                    }
                }
                // splits into left and right versions
                if (this.slowTimer != 0) {
                    this.fireBall(2, ball.worldX - 1024, ball.worldY, false);
                    this.fireBall(2, ball.worldX + 2048, ball.worldY, true);
                } else {
                    this.fireBall(2, ball.worldX, ball.worldY, true);
                    this.fireBall(2, ball.worldX, ball.worldY, false);
                }
                SoundCanvas.playSound(5);
            } else if (ball.frames == ball3Images) {
                if (hitByPlayer) {
                    if (this.comboType == 3) {
                        comboCount++;
                    } else {
                        comboType = 3;
                        comboCount = 1;
                    }
                    score += scoreGain = 200 * comboCount;
                    if (comboCount > 1) {
                        this.showScore(String.valueOf(scoreGain), ball.worldX >> 8, ball.worldY >> 8);
                    }
                }
                // The smallest ball does not split; it turns into a ball4 that pops up with no
                // horizontal speed, a 3 px radius and a rebound speed of 1000.
                ball.active = true;
                ball.frames = ball4Images;
                ball.speedY = 0;
                ball.lastX = -750;
                ball.lastY = 1000;
                ball.speedX = 768;
                SoundCanvas.playSound(6);
            } else if (ball.frames == ball4Images) {
                SoundCanvas.playSound(9);
                score += 75;
            }
        }
        // Uses the first free hit-effect slot, centred on the ball by taking 8 from a 16 px frame;
        // when no slot is free the animation is skipped.
        int index = this.ballCount;
        while (index-- != 0) {
            if (this.hitFrame[index] == -1) {
                this.hitOffsetX[index] = (ball.worldX >> 8) - 8;
                this.hitOffsetY[index] = (ball.worldY >> 8) - 8;
                this.hitFrame[index] = hitEffect;
                break;
            }
        }
        if (hitEffect != 0) {
            spawnParticles(ball.worldX, ball.worldY, hitColour);
        }
    }

    private void spawnParticles(int x, int y, int color) {
        // Fills at most 8 free slots, so fewer appear when the pool is nearly full.
        int remaining = 8;  // can spawn up to 8 at once
        for (int index = 0; index < this.particles.length; index += 6) {
            if (this.particles[index] == -1) {
                this.particles[index] = x;
                this.particles[index + 1] = y;
                // Size is 1 plus randomNonNegative(2); y velocity starts upward at -200 less up to
                // 600 more, and paintEffects adds gravity.
                this.particles[index + 2] = 1 + GameCanvas.randomNonNegative(2);
                this.particles[index + 3] = GameCanvas.randomSigned(500);
                this.particles[index + 4] = -200 - GameCanvas.randomNonNegative(600);
                this.particles[index + 5] = color;
                if (--remaining == 0) {
                    break;
                }
            }
        }
    }

    private void paintTutorial(Graphics graphics, int playerX, int playerY) {
        // Subtracting half the 176 px screen centres the player; the x clamp 0..80 keeps the 176
        // px view inside the 256 px field.
        playerX -= 88;
        playerY -= 104;
        if (playerX > 80) {
            playerX = 80;
        } else if (playerX < 0) {
            playerX = 0;
        }
        // Any y above -80 becomes -80 and any other becomes 0; callers pass 0, so -104 ends as 0.
        if (playerY > -80) {
            playerY = -80;
        } else if (playerY < 0) {
            playerY = 0;
        }
        this.paintBackground(graphics, playerX, playerY);
        this.paintBalls(graphics, -playerX, -playerY);
        this.player.draw(graphics, -playerX, -playerY);
        // While a tutorial message pause runs, the canvas text page is drawn over the scene.
        if (this.stateTimer > 0) {
            this.canvas.paintTextPage(graphics);
        }
    }

    private void paintBackground(Graphics graphics, int scrollX, int scrollY) {
        graphics.setClip(0, 0, 176, 208);
        // Light blue sky, RGB (186, 219, 233).
        graphics.setColor((186 << 16) + (219 << 8) + 233);
        graphics.fillRect(0, 0, 176, 208);
        // Parallax: the cloud moves at 1/8 of the scroll, while the tree and shrub move at 3/4
        // (1/4 + 1/2).
        cloudImage.drawClipped(graphics, 64 - (scrollX >> 3), 10);
        treeImage.drawClipped(graphics, 128 - (scrollX >> 2) - (scrollX >> 1), 50);
        shrubImage.drawClipped(graphics, 32 - (scrollX >> 2) - (scrollX >> 1), 67);
        // In the ending the rising balls are drawn here, behind the fence and ground.
        if (this.state == 8) {
            int index = this.ballCount;
            while (index-- != 0) {
                AnimatedSprite ball = this.balls[index];
                if (ball.active) {
                    ball.draw(graphics, -scrollX, -scrollY);
                }
            }
        }
        // Each tile row starts at the scroll modulo the tile size and covers 208 px, so the tiles
        // wrap without gaps across the 176 px screen.
        for (int x = 0; x < 208; x += 32) {
            // The fence style changes every two levels, the ground style every level, and the
            // lower ground always takes the other style.
            fenceImages[(this.level >> 1) & 1].drawClipped(graphics, x - (scrollX & 0x1f), 80);
        }
        for (int x = 0; x < 192; x += 16) {
            groundImages[this.level & 1].drawFrame(graphics, x - (scrollX & 0xf), 112);
        }
        for (int x = 0; x < 208; x += 32) {
            ground2Images[(this.level & 1) ^ 1].drawFrame(graphics, x - (scrollX & 0x1f), 128);
        }
    }

    private void paintGame(Graphics graphics, int playerX, int playerY) {
        // The freeze burst sets clearNext, and the next frame is plain white instead of the scene.
        if (this.clearNext) {
            this.clearNext = false;
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor((255 << 16) + (255 << 8) + 255);
            graphics.fillRect(0, 0, 176, 208);
        } else {
            playerX -= 88;
            playerY -= 104;
            if (playerX > 80) {
                playerX = 80;
            } else if (playerX < 0) {
                playerX = 0;
            }
            if (playerY > -80) {
                playerY = -80;
            } else if (playerY < 0) {
                playerY = 0;
            }
            this.paintBackground(graphics, playerX, playerY);
            int index = this.fireSpots.length;
            while (index-- != 0) {
                int fireX = this.fireSpots[index] - playerX;
                // Each fire spot swaps in a scorched ground tile of the level's style.
                groundImages[2 + (this.level & 1)].drawFrame(graphics, fireX, 112);
                // Burning while waveStep is below 25, the same window in which updateHazards
                // hurts; from 25 to 49 a flicker on odd frames warns of it.
                if (this.waveStep < 25) {
                    fireImages[(GameCanvas.frameCounter >> 1) & 1].drawClipped(graphics, fireX + 3, 99);
                } else if (this.waveStep < 50 && (GameCanvas.frameCounter & 1) != 0) {
                    fireImages[2].drawClipped(graphics, fireX + 3, 99);
                }
            }
            index = this.bouncers.length;
            while (index-- != 0) {
                this.bouncers[index].draw(graphics, playerX, playerY);
            }
            index = this.platforms.length;
            while (index != 0) {
                // Walks the triples from the end: index-3 is x, index-2 is y and index-1 is the
                // ladder image.
                this.ladderImages[this.platforms[index - 1]].drawIfVisible(graphics, (this.platforms[index - 3] >> 8) - playerX, (this.platforms[index - 2] >> 8) - playerY);
                index -= 3;
            }
            index = this.sprites.length;
            while (index-- != 0) {
                // Items (slots 2 and up) with fewer than 15 ticks left are hidden on alternate
                // pairs of frames; the poo and duck never blink.
                if (!(index > 1 && this.sprites[index].elapsed < 15 && (GameCanvas.frameCounter & 2) != 0)) {  // blinks near end of life
                    this.sprites[index].draw(graphics, -playerX, -playerY);
                }
            }
            this.paintBalls(graphics, -playerX, -playerY);
            hedgehog.draw(graphics, -playerX, -playerY);
            if (this.effectFrame != -1) {
                this.pickupImages[this.effectFrame].drawIfVisible(graphics, this.effectX - playerX, this.effectY - playerY);
                // The pickup effect moves forward here during painting and shows frames 0, 1 and
                // 2.
                if (++this.effectFrame == 3) {  // end once next frame hits 3
                    this.effectFrame = -1;
                }
            }
            this.player.draw(graphics, -playerX, -playerY);
            // The floating text timer counts down in paint, not in update.
            if (this.textTimer > 0) {
                this.textTimer--;
                if (this.textTimer < 20) {  // blinks near end
                    // Subtracting frameCounter & 2 lifts the text by 2 px on alternate pairs of
                    // frames.
                    drawText(graphics, this.text, this.textX - playerX, this.textY - playerY - (GameCanvas.frameCounter & 2));
                }
            }
        }
    }

    /**
     * Renders the top panel
     */
    private void paintHud(Graphics graphics) {
        topPanelImage.drawClipped(graphics, 0, 0);
        // In the ending and the tutorial only the bare panel is drawn.
        if (this.level != 26 && this.state != 6) {
            // The icon for the current player mode uses the same image as the item that sets it.
            itemImages[this.player.mode].drawClipped(graphics, 22, 13);
            // During the tally everything slides down with stageStep, up to 96 px.
            if (this.state == 3) {  // level end tally
                drawText(graphics, String.valueOf(score), 45, 15 + this.stageStep);
                itemImages[5].drawIfVisible(graphics, 128, 11 + this.stageStep);
                drawText(graphics, String.valueOf(this.timeLeft / 1000), 144, 15 + this.stageStep);
                // The level message appears once the slide is done, while sub-states 1 and 2 run.
                if (this.stateTimer > 0) {
                    graphics.setClip(0, 0, 176, 208);
                    GameCanvas.drawShadowText(graphics, GameMidlet.getFormatted(19, new String[]{String.valueOf(this.level)}), 88, 80, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                drawText(graphics, String.valueOf(score), 45, 12);
                // The clock is always drawn above 15000 and only on odd frames at or below it.
                if (this.timeLeft > 15000 || this.timeLeft <= 15000 && (GameCanvas.frameCounter & 1) != 0) {
                    itemImages[5].drawIfVisible(graphics, 128, 11);
                }
                drawText(graphics, String.valueOf(this.timeLeft / 1000), 144, 15);
            }
            // One icon per life, placed side by side at the icon's width.
            for (int index = 0; index < this.lives; index++) {
                this.lifeImage.drawClipped(graphics, 45 + index * this.lifeImage.width, 20);
            }
        }
    }

    public void paint(Graphics graphics) {
        // Moves the origin below the top panel, so scene painters work in play-area coordinates;
        // it is undone before the HUD is drawn.
        graphics.translate(0, topPanelImage.height);
        switch (this.state) {
            case 0:
            case 1:
            case 3:
                this.paintGame(graphics, this.player.worldX >> 8, 0);
                break;
            case 2:
                if (!bonusMode) {
                    this.paintGame(graphics, this.player.worldX >> 8, 0);
                } else {
                    this.paintBonus(graphics, this.player.worldX >> 8, 0);
                }
                // Centred in the 128 px play area and bobbing 1 px every other pair of frames.
                timeUpImage.drawClipped(graphics, (176 - timeUpImage.width) >> 1, ((128 - timeUpImage.height) >> 1) + ((GameCanvas.frameCounter >> 1) & 1));
                break;
            case 4:
                if (!bonusMode) {
                    this.paintGame(graphics, this.player.worldX >> 8, 0);
                } else {
                    this.paintBonus(graphics, this.player.worldX >> 8, 0);
                }
                this.paintReady(graphics);
                break;
            case 5:
                this.paintGame(graphics, this.player.worldX >> 8, 0);
                // textY is fixed-point and animated by updateGameOverWait.
                gameOverImage.drawClipped(graphics, (176 - gameOverImage.width) >> 1, this.textY >> 8);
                break;
            case 6:
                this.paintTutorial(graphics, this.player.worldX >> 8, 0);
                break;
            case 7:
                this.paintBonus(graphics, this.player.worldX >> 8, 0);
                break;
            case 8:
                this.paintEnding(graphics, 0, 0);
                break;
        }
        graphics.translate(0, -topPanelImage.height);
        this.paintHud(graphics);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0x000000);
        // Fills black below the lower ground row (panel height + 128 + the 32 px tile) to the
        // bottom of the screen.
        graphics.fillRect(0, topPanelImage.height + 128 + ground2Images[0].height, 176, 208);
        // The last argument is true only outside the tutorial and while the canvas game state is
        // 3.
        this.canvas.drawArrows(graphics, false, this.state != 6 && GameCanvas.gameState == 3);
    }

    /**
     * Game tick
     */
    public void update(int keys) {
        // Key 2048 pauses in every state but the tutorial, and consumeKey removes the press so it
        // fires only once.
        if (this.state != 6 && GameCanvas.consumeKey(2048)) {
            this.canvas.pauseGame();
        } else {
            switch (this.state) {
                case 0:
                    // Order matters: updateBalls sees freezeTimer before it is decremented, so its
                    // 15 and 1 checks fall on the first and last ticks of a freeze.
                    this.updateBalls();
                    this.updateHedgehog();
                    if (this.freezeTimer > 0) {
                        this.freezeTimer--;
                    }
                    this.updateSprites();
                    this.updateDuck();
                    this.player.update(keys);
                    this.updateHazards();
                    this.timeLeft -= 60;
                    if (this.timeLeft < 0) {
                        this.timeUp();
                    }
                    // Checked after each play tick; one life per check, with the threshold
                    // doubled.
                    if (score > this.nextExtraLife) {
                        this.lives++;
                        this.nextExtraLife <<= 1;
                    }
                    break;
                case 1:
                    // Blinks the player for the 20 ticks set by loseLife, then restarts the level
                    // or ends the game.
                    this.player.active = (GameCanvas.frameCounter & 2) != 0;  // blink
                    if (--this.stateTimer == 0) {
                        if (this.lives > 0) {
                            this.resetLevel();
                        } else {
                            this.gameOver();
                        }
                    }
                    break;
                case 2:
                    this.updateTimeUpWait();
                    break;
                case 3:
                    this.updateLevelEnd(keys);
                    break;
                case 4:
                    // In the bonus READY phase, only the row bob runs, because updateBonus returns
                    // early in state 4.
                    if (this.bonusMode) {
                        this.updateBonus(0);
                    }
                    this.updateReadyAnim();
                    break;
                case 5:
                    this.updateGameOverWait();
                    break;
                case 6:
                    this.updateTutorial();
                    break;
                case 7:
                    this.updateBonus(keys);
                    break;
                case 8:
                    this.updateEnding();
                    break;
            }
        }
    }

    /**
     * Updates the end game scene
     */
    private void updateEnding() {
        // Fire (1024) leaves the ending for canvas game state 9.
        if (GameCanvas.consumeKey(1024)) {
            GameCanvas.gameState = 9;
        } else {
            int index = this.balls.length;
            while (index-- != 0) {
                AnimatedSprite ball = this.balls[index];
                // The scan runs downward and fills every inactive slot, so all higher slots are
                // already active and fireBall takes this very slot, which the next lines then
                // adjust.
                if (!ball.active) {
                    // Spawns at a random x and at 92 px (23552), with a random ball type 0..2.
                    this.fireBall(GameCanvas.randomNonNegative(3), GameCanvas.randomNonNegative(176) << 8, 23552, false);
                    // speedY is used here as the burst height: (24 + randomNonNegative(50)) px in
                    // fixed-point.
                    this.balls[index].speedY = (24 + GameCanvas.randomNonNegative(50)) << 8;
                    this.balls[index].lastX = -(100 + GameCanvas.randomNonNegative(300));
                } else if (ball.active) {
                    ball.worldY += ball.lastX;
                    // lastX starts between -100 and -399 and drops by 75 each tick, so the ball
                    // rises faster and faster.
                    ball.lastX -= 75;
                    if (ball.worldY < ball.speedY) {
                        // Bursts with no score once it is above its burst height; onBallHit then
                        // queues the hit frames and particles.
                        this.onBallHit(ball, false, false);
                    }
                }
            }
            // Pulses between 0 and 255 in steps of 5, so each sweep takes 51 ticks.
            this.stateTimer += this.timerStep;
            if (this.stateTimer >= 255) {
                this.timerStep = -this.timerStep;
                this.stateTimer = 255;
            } else if (this.stateTimer <= 0) {
                this.timerStep = -this.timerStep;
                this.stateTimer = 0;
            }
        }
    }

    /**
     * Renders end game scene
     */
    private void paintEnding(Graphics graphics, int playerX, int playerY) {
        playerX -= 88;
        playerY -= 104;
        if (playerX > 80) {
            playerX = 80;
        } else if (playerX < 0) {
            playerX = 0;
        }
        if (playerY > -80) {
            playerY = -80;
        } else if (playerY < 0) {
            playerY = 0;
        }
        this.paintBackground(graphics, playerX, playerY);
        // Only particles and hit animations are drawn here; the balls themselves are drawn in
        // paintBackground.
        this.paintEffects(graphics, -playerX, -playerY);
        graphics.setClip(0, 0, 176, 208);
        // pulse the text's green channel
        graphics.setColor((31 << 16) + 255 + (this.stateTimer << 8));
        graphics.setFont(GameCanvas.font);
        graphics.drawString(GameMidlet.strings[20], 88, 20, Graphics.TOP | Graphics.HCENTER);
    }

    private void updateBonus(int keys) {
        // The bob offset walks 0, 1, 2, then 1, 0, -1, -2 and back, reversing at ±2.
        this.waveTimer += this.waveStep;
        if (this.waveTimer > 2) {
            this.waveTimer = 2;
            this.waveStep = -this.waveStep;
        } else if (this.waveTimer < -2) {
            this.waveTimer = -2;
            this.waveStep = -this.waveStep;
        }
        if (this.state == 4) {
            return;
        }
        this.player.update(keys);
        int index = 9;
        while (index-- != 0) {
            // An item whose elapsed has reached 1 switches to the pickup frames, and paintBonus
            // plays them once.
            if (this.rowA[index].active && this.rowA[index].elapsed == 1) {
                this.rowA[index].frames = pickupImages;
            }
            if (this.rowB[index].active && this.rowB[index].elapsed == 1) {
                this.rowB[index].frames = pickupImages;
            }
            if (this.rowC[index].active && this.rowC[index].elapsed == 1) {
                this.rowC[index].frames = pickupImages;
            }
            {
                int nextIndex;
                // A row-A item that passes -16 px goes 32 px right of its cyclic neighbour
                // (index+1, or index 0 after 8), which is the rightmost item at that point, so the
                // ring keeps its 32 px spacing.
                if ((this.rowA[index].worldX) < -16) {  // wrap around to end
                    if ((nextIndex = index + 1) == 9) {
                        this.rowA[index].worldX = this.rowA[0].worldX + (32);
                    } else {
                        this.rowA[index].worldX = this.rowA[nextIndex].worldX + (32);
                    }
                } else {
                    this.rowA[index].worldX -= 2;
                }
                // Row B moves right, so it wraps the other way: past 256 px it goes 32 px left of
                // index-1, or of index 8 when index is 0.
                if ((this.rowB[index].worldX) > 256) {  // wrap around to start
                    if ((nextIndex = index - 1) < 0) {
                        this.rowB[index].worldX = this.rowB[8].worldX - (32);
                    } else {
                        this.rowB[index].worldX = this.rowB[nextIndex].worldX - (32);
                    }
                } else {
                    this.rowB[index].worldX += 2;
                }
                if ((this.rowC[index].worldX) < -16) {  // wrap around to end
                    if ((nextIndex = index + 1) == 9) {
                        this.rowC[index].worldX = this.rowC[0].worldX + (32);
                    } else {
                        this.rowC[index].worldX = this.rowC[nextIndex].worldX + (32);
                    }
                } else {
                    // Row C uses the same wrap as row A but moves 3 px per tick instead of 2.
                    this.rowC[index].worldX -= 3;
                }
            }
        }
        // The bonus ends only on time; timeUp does not take a life here.
        this.timeLeft -= 60;
        if (this.timeLeft < 0) {
            this.timeUp();
        }
    }

    private void paintBonus(Graphics graphics, int x, int y) {
        int scrollX;
        int scrollY;
        scrollX = x - 88;
        scrollY = y - 104;
        if (scrollX > 80) {
            scrollX = 80;
        } else if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollY > -80) {
            scrollY = -80;
        } else if (scrollY < 0) {
            scrollY = 0;
        }
        this.paintBackground(graphics, scrollX, scrollY);
        int index = 9;
        while (index-- != 0) {
            AnimatedSprite itemA = this.rowA[index];
            AnimatedSprite itemB = this.rowB[index];
            AnimatedSprite itemC = this.rowC[index];
            // Only items with a running pickup animation advance, and an item switches off when
            // nextFrame() returns true.
            if (itemA.elapsed != 0 && itemA.nextFrame()) {
                itemA.active = false;
            }
            if (itemB.elapsed != 0 && itemB.nextFrame()) {
                itemB.active = false;
            }
            if (itemC.elapsed != 0 && itemC.nextFrame()) {
                itemC.active = false;
            }
            if (itemA.active) {
                // Items at even and odd indexes bob in opposite phase, and row B is inverted
                // against rows A and C.
                itemA.frames[itemA.frameIndex].drawIfVisible(graphics, (itemA.worldX) - scrollX, (itemA.worldY - scrollY) + ((index & 1) == 0 ? this.waveTimer : -this.waveTimer));
            }
            if (itemB.active) {
                itemB.frames[itemB.frameIndex].drawIfVisible(graphics, (itemB.worldX) - scrollX, (itemB.worldY - scrollY) + ((index & 1) != 0 ? this.waveTimer : -this.waveTimer));
            }
            if (itemC.active) {
                itemC.frames[itemC.frameIndex].drawIfVisible(graphics, (itemC.worldX) - scrollX, (itemC.worldY - scrollY) + ((index & 1) == 0 ? this.waveTimer : -this.waveTimer));
            }
        }
        this.player.draw(graphics, -scrollX, -scrollY);
    }

    /**
     * Paints "READY" scroll
     */
    private void paintReady(Graphics graphics) {
        // Phase 0: the top half (y below 64) slides in from the left at stateTimer >> 8 and the
        // bottom half mirrors it from the right; because of precedence the y is (128 - height) >>
        // 1.
        if (this.stageStep == 0) {
            graphics.setClip(0, 0, 176, 64);
            this.readyImage.draw(graphics, this.stateTimer >> 8, 128 - this.readyImage.height >> 1);
            graphics.setClip(0, 64, 176, 208);
            this.readyImage.draw(graphics, 176 - this.readyImage.width - (this.stateTimer >> 8), 128 - this.readyImage.height >> 1);
        } else {
            // Shutter phase: as stateTimer shrinks, each half slides toward the 64 px line and
            // under its clip, closing the image into a line.
            graphics.setClip(0, 0, 176, 64);
            this.readyImage.draw(graphics, 176 - this.readyImage.width >> 1, 64 - this.stateTimer - 1);
            graphics.setClip(0, 64, 176, 208);
            this.readyImage.draw(graphics, 176 - this.readyImage.width >> 1, 64 + this.stateTimer - this.readyImage.height);
        }
    }

    /**
     * Runs the tutorial's scripted moves and messages
     */
    private void updateTutorial() {
        // Any pending key quits the tutorial with the score cleared.
        if (GameCanvas.hasPendingKeys()) {
            score = 0;
            GameCanvas.clearKeys();
            GameCanvas.gameState = 9;
        } else {
            // While a message shows, the script waits; at the end it sets frameCounter one below
            // the saved frame (the same -1 start the constructor uses) and moves stageStep on so
            // that the message is not shown again.
            if (this.stateTimer > 0) {
                if (--this.stateTimer == 0) {
                    GameCanvas.frameCounter = this.timerStep - 1;
                    this.stageStep++;
                }
                return;
            }
            // Messages fire at script frames 0, 12, 30, 50 and 75, each only when stageStep
            // matches its position in the sequence.
            if (GameCanvas.frameCounter == 0) {
                if (this.stageStep == 0) {  // left/right
                    this.canvas.showMessage(null, GameMidlet.getFormatted(23, new String[]{this.canvas.getKeyName(SoundCanvas.keyLeftCode), this.canvas.getKeyName(SoundCanvas.keyRightCode)}));
                    this.timerStep = GameCanvas.frameCounter;
                    this.stateTimer = 35;
                    return;
                }
            } else if (GameCanvas.frameCounter == 12) {
                if (this.stageStep == 1) {
                    this.canvas.showMessage(null, GameMidlet.getFormatted(24, new String[]{this.canvas.getKeyName(SoundCanvas.keyFireCode)}));
                    this.timerStep = GameCanvas.frameCounter;
                    this.stateTimer = 35;
                    return;
                }
            } else if (GameCanvas.frameCounter == 30) {
                if (this.stageStep == 2) {
                    this.canvas.showMessage(null, GameMidlet.strings[25]);
                    this.timerStep = GameCanvas.frameCounter;
                    this.stateTimer = 35;
                    return;
                }
            } else if (GameCanvas.frameCounter == 50) {
                if (this.stageStep == 3) {
                    this.canvas.showMessage(null, GameMidlet.strings[26]);
                    this.timerStep = GameCanvas.frameCounter;
                    this.stateTimer = 35;
                    return;
                }
            } else if (GameCanvas.frameCounter == 75) {
                if (this.stageStep == 4) {
                    this.canvas.showMessage(null, GameMidlet.strings[27]);
                    this.timerStep = GameCanvas.frameCounter;
                    this.stateTimer = 35;
                    return;
                }
            } else if (GameCanvas.frameCounter > 110) {
                score = 0;
                GameCanvas.gameState = 9;
            }
            this.updateBalls();
            // Inside the 57-entry pattern the scripted mask drives the player; past its end the
            // player gets no keys.
            if (GameCanvas.frameCounter >= 0 && GameCanvas.frameCounter < this.stepPattern.length) {
                short pattern = this.stepPattern[GameCanvas.frameCounter];
                if (pattern == 1024) {
                    GameCanvas.pushKey(1024);
                }
                this.player.update(pattern);
            } else {
                this.player.update(0);
            }
        }
    }

    private void endLevel() {
        GameCanvas.clearKeys();
        // stateTimer is the tally sub-state: 0 slides the panel, 1 drains time into score, 2 and
        // up is the final pause.
        this.stateTimer = 0;  // counter for sub-state
        this.timerStep = 0;
        this.stageStep = 0;
        this.state = 3;
        SoundCanvas.playSound(3);
    }

    /**
     * Runs end of level rollup
     */
    private void updateLevelEnd(int keys) {
        // Fire skips the count and pays 10 per whole second at once: 37500 left gives 37 * 10 =
        // 370.
        if (GameCanvas.consumeKey(1024)) {
            // add 10 points for each second remaining
            score += (this.timeLeft / 1000) * 10;
            if (score > this.nextExtraLife) {
                this.lives++;
                this.nextExtraLife <<= 1;
            }
            this.timeLeft = 0;
            this.stageStep = 96;
            this.stateTimer = 2;  // skip to the final pause
        } else {
            this.player.frameIndex = 0;
            // The panel slides 2 px per tick, so it takes 48 ticks to reach 96.
            if (this.stateTimer == 0) {  // slide the panel down
                if (this.stageStep < 96) {
                    this.stageStep += 2;
                } else {
                    this.stateTimer = 1;
                    this.stageStep = 96;
                }
            } else if (this.stateTimer == 1) {
                // Each tick drains 2000 and pays 20, about 10 per second; 37500 pays 18 times
                // (360) before 37500 - 38000 leaves less than 1000.
                this.timeLeft -= 2000;
                if (this.timeLeft / 1000 <= 0) {
                    this.stateTimer = 2;
                    this.timeLeft = 0;
                } else {
                    score += 20;
                    if (score > this.nextExtraLife) {
                        this.lives++;
                        this.nextExtraLife <<= 1;
                    }
                }
            } else if (++this.stateTimer > 30) {
                // The highest level reached is saved, but only for levels up to 25.
                if (++this.level <= 25 && this.level > this.canvas.maxLevel) {
                    this.canvas.maxLevel = this.level;
                    this.canvas.saveScores("EdEddEddy");
                }
                // When the new level number is a multiple of 6 (6, 12, 18, 24), the bonus stage
                // runs first and the time-up wait then starts that level.
                if (this.level % 6 == 0) {
                    this.startBonus();
                } else {
                    this.resetLevel();
                }
            }
        }
    }

    /**
     * Enters "Time's up!" state
     */
    private void timeUp() {
        // Loaded on first use and kept, because the field is static.
        if (timeUpImage == null) {
            timeUpImage = new ImageTile("timeup.png");
        }
        this.player.frameIndex = 0;
        this.stateTimer = 50;
        this.timeLeft = 0;
        if (!this.bonusMode) {
            // Running out of time costs a life in normal play but not in the bonus stage.
            this.lives--;
        }
        this.state = 2;
    }

    private void updateTimeUpWait() {
        this.player.frameIndex = 0;
        // Waits the 50 ticks set by timeUp; bonusMode is cleared before resetLevel, so the next
        // READY loads ready.png and leads into normal play.
        if (--this.stateTimer <= 0) {
            if (this.lives > 0) {
                if (this.bonusMode) {
                    this.bonusMode = false;
                }
                this.resetLevel();
            } else {
                this.gameOver();
            }
        } else if (this.bonusMode) {
            // During the bonus wait the items fall 1 px per tick faster each tick and bounce at
            // 104 px, losing half their speed on each bounce.
            int index = 9;
            while (index-- != 0) {
                this.rowA[index].lastX++;
                this.rowB[index].lastX++;
                this.rowC[index].lastX++;
                this.rowA[index].worldY += this.rowA[index].lastX;
                this.rowB[index].worldY += this.rowB[index].lastX;
                this.rowC[index].worldY += this.rowC[index].lastX;
                if (this.rowA[index].worldY > 104) {
                    this.rowA[index].worldY = 104;
                    this.rowA[index].lastX >>= 1;
                    this.rowA[index].lastX = -this.rowA[index].lastX;
                }
                if (this.rowB[index].worldY > 104) {
                    this.rowB[index].worldY = 104;
                    this.rowB[index].lastX >>= 1;
                    this.rowB[index].lastX = -this.rowB[index].lastX;
                }
                if (this.rowC[index].worldY > 104) {
                    this.rowC[index].worldY = 104;
                    this.rowC[index].lastX >>= 1;
                    this.rowC[index].lastX = -this.rowC[index].lastX;
                }
            }
        }
    }

    private void gameOver() {
        if (gameOverImage == null) {
            gameOverImage = new ImageTile("gameover.png");
        }
        this.state = 5;
        this.player.active = true;
        // The banner starts fully above the play area, and stageStep holds the fixed-point y that
        // centres it in the 128 px area.
        this.textY = -(gameOverImage.height << 8);
        this.stateTimer = 60;
        this.timerStep = 0;
        this.stageStep = ((128 - gameOverImage.height) << 8) >> 1;
        SoundCanvas.playSound(2);
    }

    private void updateGameOverWait() {
        // Passing the target clamps the banner there and reverses half the velocity, so a drop at
        // 3500 bounces back at -1750 before gravity of 350 per tick pulls it down again.
        if (this.textY > this.stageStep) {
            this.textY = this.stageStep;
            this.timerStep >>= 1;
            this.timerStep = -this.timerStep;
        }
        this.timerStep += 350;
        this.textY += this.timerStep;
        // Counts from 60 below zero, so the screen holds for 61 ticks before canvas game state 9.
        if (--this.stateTimer < 0) {
            GameCanvas.gameState = 9;
        }
    }

    /**
     * Tests a bounding box for collision with any of the active sprites
     */
    public boolean hitSprite(int left, int top, int right, int bottom) {
        // In the tutorial nothing can be hit, since sprites is never created there.
        if (this.state == 6) {
            return false;
        }
        int collected = -1;
        int index = this.sprites.length;
        // The scan runs from the highest slot, so only the first overlapping active sprite is
        // handled per call.
        while (index-- != 0) {
            if (this.sprites[index].active && this.sprites[index].overlapsRect(left, top, right, bottom)) {
                collected = index;
                break;
            }
        }
        if (collected == -1) {
            return false;
        }
        switch (collected) {
            case 0:  // poo
                this.sprites[0].active = false;
                // Setting elapsed to 5 right away marks the poo as ready, so the duck can drop
                // another one.
                this.sprites[0].elapsed = 5;
                this.spawnParticles(this.sprites[0].worldX, this.sprites[0].worldY, 0x2380FF);
                break;
            case 1:  // duck
                // An elapsed of 20 sends updateDuck into the falling branch, which pays bonusValue
                // when the duck lands; the value shown here is what it will pay.
                this.sprites[1].elapsed = 20;
                this.sprites[1].frameIndex = 2;
                this.showScore(String.valueOf(this.bonusValue), this.sprites[1].worldX >> 8, this.sprites[1].worldY >> 8);
                break;
            default:
                this.collectItem(collected);
                break;
        }
        return true;
    }

    private void updateSprites() {
        int hitIndex = -1;
        int index = this.sprites.length;
        // Stops before slot 1, so only the items in slots 16..2 are moved here.
        while (--index != 1) {
            AnimatedSprite sprite = this.sprites[index];
            if (sprite.active) {
                // Gravity of 160 per tick; at the ground the item's vertical speed is halved and
                // reversed, so it bounces lower each time.
                sprite.lastX += 160;
                sprite.worldY += sprite.lastX;
                if (sprite.worldY > 30720 - (sprite.halfHeight >> 1)) {
                    sprite.worldY = 30720 - (sprite.halfHeight >> 1);
                    sprite.lastX >>= 1;
                    sprite.lastX = -sprite.lastX;
                }
                // A touched item is not aged, and since the scan runs downward hitIndex ends as
                // the lowest touched slot; at most one item is collected per tick.
                if (this.player.collidesWith(sprite)) {
                    SoundCanvas.playSound(9);
                    hitIndex = index;
                } else if (--sprite.elapsed <= 0) {
                    sprite.active = false;
                }
            }
        }
        if (hitIndex != -1) {
            this.collectItem(hitIndex);
        }
    }

    /**
     * Collects an item by index and plays particle effects, etc
     */
    private void collectItem(int index) {
        // Slots 2-6 set player mode to slot-2, 7 adds 15 seconds, 8-12 add fixed points with a
        // floating label, 13 freezes, 14 sets the 30-tick shield, 15 adds a life and 16 starts
        // slow.
        this.sprites[index].active = false;
        this.effectX = this.sprites[index].worldX >> 8;
        this.effectY = this.sprites[index].worldY >> 8;
        this.effectFrame = 0;  // play pickup fx
        switch (index) {
            case 2:
                this.player.mode = 0;
                break;
            case 16:
                this.slowTimer = 120;
                break;
            case 14:
                this.player.flashTimer = 30;
                break;
            case 7:
                this.timeLeft += 15000;
                break;
            case 4:
                this.player.mode = 2;
                break;
            case 3:
                this.player.mode = 1;
                break;
            case 5:
                this.player.mode = 3;
                break;
            case 6:
                this.player.mode = 4;
                break;
            case 13:
                this.freezeTimer = 15;
                break;
            case 15:
                this.lives++;
                break;
            case 8:
                this.showScore(String.valueOf(50), this.effectX, this.effectY);
                score += 50;
                break;
            case 9:
                this.showScore(String.valueOf(25), this.effectX, this.effectY);
                score += 25;
                break;
            case 10:
                this.showScore(String.valueOf(75), this.effectX, this.effectY);
                score += 75;
                break;
            case 11:
                this.showScore(String.valueOf(10), this.effectX, this.effectY);
                score += 10;
                break;
            case 12:
                this.showScore(String.valueOf(100), this.effectX, this.effectY);
                score += 100;
                break;
        }
        // Moved to a 16 px frame's corner only after the switch, so the score labels above were
        // centred on the item itself.
        this.effectX -= 8;  // center pickup fx
        this.effectY -= 8;
    }

    private void updateHazards() {
        // The cycle runs 101 ticks; fire hurts only during the 25 ticks while waveStep is 24 or
        // below.
        if (--this.waveStep < 0) {
            this.waveStep = 100;
        }
        // Only a player standing exactly on the ground line can be hurt.
        if (this.fireSpots.length != 0 && this.waveStep <= 24 && this.player.worldY == 30720) {
            int playerRight = this.player.getRight() >> 8;
            int playerLeft = this.player.getLeft() >> 8;
            int spotIndex = this.fireSpots.length;
            while (spotIndex-- != 0) {
                // Checks if the player overlaps the fire spot on the X axis
                if (playerRight < this.fireSpots[spotIndex] + 9 && playerLeft > this.fireSpots[spotIndex]) {
                    // A fresh shield (flashTimer exactly 30) absorbs the hit and is decremented,
                    // so it does not absorb a second one.
                    if (this.player.flashTimer == 30) {
                        this.player.flashTimer--;
                    } else {
                        this.loseLife();
                    }
                    return;
                }
            }
        }
    }

    private void updateHedgehog() {
        if (hedgehog.active) {
            // speedY is the hedgehog's horizontal speed; once it walks past an edge it is parked
            // at the opposite edge and switched off.
            if (hedgehog.speedY < 0 && hedgehog.worldX < hedgehog.offsetX) {
                hedgehog.worldX = 65536 - hedgehog.offsetX;
                hedgehog.active = false;
                return;
            }
            if (hedgehog.speedY > 0 && hedgehog.worldX > 65536 - hedgehog.offsetX) {
                hedgehog.worldX = hedgehog.offsetX;
                hedgehog.active = false;
                return;
            }
            // A positive elapsed shows the stunned frame (2 or 5) and counts down.
            if (hedgehog.elapsed > 0) {
                hedgehog.frameIndex = hedgehog.speedY < 0 ? 2 : 5;
                hedgehog.elapsed--;
            } else if (hedgehog.elapsed > -60) {
                // Walking shows frames 0-1 or 3-4. At the normal speed of 256, elapsed runs down
                // to -60 and is then set to 15-29, which gives a short stun-like pause.
                hedgehog.frameIndex = (hedgehog.speedY < 0 ? 0 : 3) + ((GameCanvas.frameCounter >> 1) & 1);
                if (Math.abs(hedgehog.speedY) == 256 && --hedgehog.elapsed == -60) {
                    hedgehog.elapsed = 15 + GameCanvas.randomNonNegative(15);
                }
                hedgehog.worldX += hedgehog.speedY;
                if (this.player.walker.active) {
                    // Reverses when the getRight/getLeft test against the walker's x, widened by
                    // 1152 (4.5 px), holds; the bullets use 896 (3.5 px).
                    if (hedgehog.getRight() < this.player.walker.x - 1152 && hedgehog.getLeft() > this.player.walker.x + 1152) {
                        hedgehog.speedY = -hedgehog.speedY;
                    }
                }
                if (this.player.bulletLeft.active && hedgehog.getRight() < this.player.bulletLeft.x - 896 && hedgehog.getLeft() > this.player.bulletLeft.x + 896) {
                    hedgehog.speedY = -hedgehog.speedY;
                }
                if (this.player.bulletRight.active && hedgehog.getRight() < this.player.bulletRight.x - 896 && hedgehog.getLeft() > this.player.bulletRight.x + 896) {
                    hedgehog.speedY = -hedgehog.speedY;
                }
            }
            int hedgeRight = hedgehog.getRight() >> 8;
            int hedgeBottom = hedgehog.getBottom() >> 8;
            int hedgeLeft = hedgehog.getLeft() >> 8;
            int hedgeTop = hedgehog.getTop() >> 8;
            int index = this.balls.length;
            while (index-- != 0) {
                AnimatedSprite ball = this.balls[index];
                // Each ball's radius comes from speedX; a ball hitting the hedgehog bursts as
                // player-initiated but not by the player, so no score or combo is added.
                if (ball.active && this.circleHitsSquare(hedgeRight, hedgeBottom, hedgeLeft, hedgeTop, ball.worldX >> 8, ball.worldY >> 8, ball.speedX >> 8)) {
                    this.onBallHit(ball, true, false);
                    hedgehog.elapsed = 25;
                    // The first hit doubles and reverses the speed (256 becomes -512); after that
                    // the size is no longer 256, so it does not double again and no longer pauses.
                    if (Math.abs(hedgehog.speedY) == 256) {
                        hedgehog.speedY = -(hedgehog.speedY << 1);
                    }
                    return;
                }
            }
        } else if (this.timeLeft < 80000) {
            // waveTimer is the spawn countdown here: it waits 250-749 ticks, then enters from a
            // random side.
            if (waveTimer > 0) {
                if (--waveTimer == 0) {
                    if (GameCanvas.randomNonNegative(2) == 0) {
                        hedgehog.speedY = -256;
                        hedgehog.worldX = 65536 - hedgehog.offsetX;
                    } else {
                        hedgehog.speedY = 256;
                        hedgehog.worldX = hedgehog.offsetX;
                    }
                    waveTimer = 0;
                    hedgehog.active = true;
                }
            } else {
                waveTimer = 250 + GameCanvas.randomNonNegative(500);
            }
        }
    }

    private void updateDuck() {
        // The duck and its poo appear only from level 6 on.
        if (this.level < 6) {
            return;
        }
        AnimatedSprite poo = this.sprites[0];
        int index;
        if (poo.active) {
            // elapsed 0 means falling at 900 (about 3.5 px) per tick; hitting the player costs a
            // life unless a fresh shield absorbs it.
            if (poo.elapsed == 0) {
                poo.worldY += 900;
                if (poo.collidesWith(this.player)) {
                    if (this.player.flashTimer == 30) {
                        this.player.flashTimer--;
                    } else {
                        this.loseLife();
                    }
                    return;
                }
                // On landing it shows the splash frame, sets elapsed 1 to start lingering, and
                // throws up to 8 blue drops.
                if (poo.worldY > 30720) {
                    poo.worldY = 30720 - poo.halfHeight;
                    poo.frameIndex = 1;
                    poo.elapsed = 1;
                    int remaining = 8;
                    for (index = 0; index < this.particles.length; index += 6) {
                        if (this.particles[index] == -1) {
                            this.particles[index] = poo.worldX;
                            this.particles[index + 1] = poo.worldY;
                            this.particles[index + 2] = 1 + GameCanvas.randomNonNegative(2);
                            this.particles[index + 3] = GameCanvas.randomSigned(200);
                            this.particles[index + 4] = -600 - GameCanvas.randomNonNegative(600);
                            this.particles[index + 5] = 0x2360FF;
                            if (--remaining == 0) {
                                break;
                            }
                        }
                    }
                }
            } else {
                // lingers a few frames before disappearing
                if (++poo.elapsed == 5) {
                    poo.active = false;
                }
            }
        }
        AnimatedSprite duck = this.sprites[1];
        if (duck.active) {
            // Below 20, the duck flies left 3 px per tick; past the left edge it is parked at the
            // right edge and switched off.
            if (duck.elapsed < 20) {
                duck.startX = duck.worldX;
                duck.worldX -= 768;
                if (duck.worldX < duck.offsetX) {
                    duck.worldX = 65536 - duck.offsetX;
                    duck.active = false;
                    return;
                }
                // Over the player (by the getRight/getLeft span test) it shows frame 2, and drops
                // at most one poo per pass because stageStep goes to 1 and is cleared only when
                // the duck respawns.
                if (duck.elapsed < 19 && duck.getRight() < this.player.getLeft() && duck.getLeft() > this.player.getRight()) {
                    duck.elapsed++;
                    duck.frameIndex = 2;
                    if (!poo.active && poo.elapsed == 5 && this.stageStep == 0) {
                        this.stageStep = 1;
                        duck.elapsed = 0;
                        poo.frameIndex = 0;
                        poo.elapsed = 0;
                        poo.active = true;
                        poo.worldX = duck.worldX - (duck.halfWidth >> 1);
                        poo.worldY = duck.worldY;
                    }
                } else {
                    duck.frameIndex = (GameCanvas.frameCounter & 2) >> 1;
                }
            } else if (duck.worldY > 8192) {
                score += this.bonusValue;
                this.bonusValue <<= 1;
                duck.active = false;
                duck.elapsed = 0;
                duck.worldX = 65536 - duck.offsetX;
                duck.worldY = duck.startY;
                duck.lastX = 0;
            } else {
                duck.lastX += 80;
                duck.worldY += duck.lastX;
            }
        } else if (this.timeLeft < 80000) {
            // Respawns after 250-999 ticks, or at once when the player has been idle for more than
            // 250 ticks.
            if (this.spawnTimer > 0) {
                if (this.player.idleTicks > 250 || --this.spawnTimer == 0) {
                    this.stageStep = 0;
                    this.spawnTimer = 0;
                    duck.active = true;
                }
            } else {
                this.spawnTimer = 250 + GameCanvas.randomNonNegative(750);
            }
        }
    }

    private void paintEffects(Graphics graphics, int scrollX, int scrollY) {
        graphics.setClip(0, 0, 176, 208);
        // Particles move while they are drawn, so they only advance on painted frames.
        for (int index = 0; index < this.particles.length; index += 6) {
            if (this.particles[index] != -1) {
                graphics.setColor(this.particles[index + 5]);
                // Adding 512 raises the colour's green byte by 2 each frame.
                this.particles[index + 5] += 512;
                // Width and height swap a 1 px jitter on alternate frames.
                graphics.fillRect((this.particles[index] >> 8) + scrollX, (this.particles[index + 1] >> 8) + scrollY, this.particles[index + 2] + (GameCanvas.frameCounter & 1), this.particles[index + 2] + ((GameCanvas.frameCounter & 1) ^ 1));
                this.particles[index] += this.particles[index + 3];
                this.particles[index + 1] += this.particles[index + 4];
                // Gravity of 60 per frame; a particle is freed once it falls below the ground
                // line.
                this.particles[index + 4] += 60;
                if (this.particles[index + 1] > 30720) {
                    this.particles[index] = -1;
                }
            }
        }
        int index = this.ballCount;
        while (index-- != 0) {
            if (this.hitFrame[index] != -1) {
                hitImages[this.hitFrame[index]].drawIfVisible(graphics, scrollX + this.hitOffsetX[index], scrollY + this.hitOffsetY[index]);
                if ((GameCanvas.frameCounter & 1) != 0) {  // advance every 2 frames
                    this.hitFrame[index]++;
                    // Every effect starts on a multiple of 3, so the slot is freed after its third
                    // frame, for example 6, 7, 8 and then 9.
                    if (this.hitFrame[index] % 3 == 0) {  // each effect has 3 frames
                        this.hitFrame[index] = -1;  // reached end; deactivate
                    }
                }
            }
        }
    }

    /**
     * Paints balls and shadows
     */
    private void paintBalls(Graphics graphics, int scrollX, int scrollY) {
        int index = this.ballCount;
        AnimatedSprite ball;
        while (index-- != 0) {
            ball = this.balls[index];
            if (ball.active) {
                // Shadows sit on the ground at 118 px: large for ball1 and ball2, small for ball3,
                // none for ball4.
                if (ball.frames == ball1Images || ball.frames == ball2Images) {
                    largeShadowImage.drawIfVisible(graphics, scrollX - (largeShadowImage.width >> 1) + (ball.worldX >> 8), scrollY + 120 - 2);
                } else if (ball.frames != ball3Images) {
                    // A ball4 with a rebound below 400 (after three bounces from 1000) is skipped
                    // on even frames, so it flickers before it vanishes.
                    if (ball.lastY < 400 && (GameCanvas.frameCounter & 1) == 0) {
                        continue;
                    }
                } else {
                    smallShadowImage.drawIfVisible(graphics, scrollX - (smallShadowImage.width >> 1) + (ball.worldX >> 8), scrollY + 120 - 2);
                }
                // draw the ball; blinks near end of slow
                if (this.slowTimer != 0 && ball.frames != ball4Images) {
                    // During slow, non-ball4 balls are drawn every frame until the last 50 ticks,
                    // then only on odd frames.
                    if (this.slowTimer < 50 && (GameCanvas.frameCounter & 1) != 0) {
                        ball.drawOffset(graphics, scrollX, scrollY);
                    } else if (this.slowTimer >= 50) {
                        ball.drawOffset(graphics, scrollX, scrollY);
                    }
                } else {
                    ball.drawOffset(graphics, scrollX, scrollY);
                }
            }
        }
        this.paintEffects(graphics, scrollX, scrollY);
    }

    /**
     * Player has died!
     */
    private void loseLife() {
        // State 1 blinks the player for 20 ticks; lives may reach 0 here, and update then calls
        // gameOver.
        this.stateTimer = 20;
        this.lives--;
        this.player.restart();
        this.state = 1;
    }

    public boolean lineHitsCircle(int x1, int y1, int x2, int y2, int centerX, int centerY, int radius) {
        // projection is the parameter of the centre's closest point along the segment, scaled so
        // that 256 is the second endpoint.
        int projection = 256 * ((centerX - x1) * (x2 - x1) + (centerY - y1) * (y2 - y1)) / ((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
        // Only a closest point strictly between the endpoints counts, so circles near an endpoint
        // return false.
        if (projection > 0 && projection < 256) {
            int a = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
            int b = 2 * ((x2 - x1) * (x1 - centerX) + (y2 - y1) * (y1 - centerY));
            // Non-negative discriminant b^2 - 4ac of the squared-distance quadratic, meaning the
            // line through the points meets the circle.
            return b * b - 4 * a * (centerX * centerX + centerY * centerY + x1 * x1 + y1 * y1 - 2 * (centerX * x1 + centerY * y1) - radius * radius) >= 0;
        }
        return false;
    }

    public boolean circleHitsSquare(int rightX, int bottomY, int leftX, int topY, int centerX, int centerY, int radius) {
        // The signs of the four edge offsets from the centre pick the test: a corner case compares
        // a squared corner distance with the squared radius, a single-axis case compares one
        // offset with the radius, and if no branch applies the result is true.
        int radiusSq = radius * radius;
        int relLeft = leftX - centerX;
        int relTop = topY - centerY;
        int relRight = rightX - centerX;
        int relBottom = bottomY - centerY;
        if (relLeft < 0) {
            if (relTop < 0) {
                return relLeft * relLeft + relTop * relTop < radiusSq;
            }
            if (relBottom > 0) {
                return relLeft * relLeft + relBottom * relBottom < radiusSq;
            }
            return Math.abs(relLeft) < radius;
        }
        if (relRight > 0) {
            if (relTop < 0) {
                return relRight * relRight + relTop * relTop < radiusSq;
            }
            if (relBottom > 0) {
                return relRight * relRight + relBottom * relBottom < radiusSq;
            }
            return relRight < radius;
        }
        if (relTop < 0) {
            return Math.abs(relTop) < radius;
        }
        if (relBottom > 0) {
            return relBottom < radius;
        }
        return true;
    }

    /**
     * Finds a WallBouncer hit by a given rectangular hitbox
     *
     * @return index of the hit block, or -1
     */
    public int findBlockerHit(int left, int top, int right, int bottom) {
        // Searches from the last bouncer and returns the first overlap, so when several overlap
        // the highest index wins.
        int index = this.bouncers.length;
        while (index-- != 0) {
            if (this.bouncers[index].overlapsRect(left, top, right, bottom)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Finds a ladder at the player's position (-1 if none)
     */
    public int findPlatformUnder(int offsetY) {
        int playerX = this.player.worldX;
        // Tests one point: the player's x and a y raised by a quarter of the height (half of
        // halfHeight), moved by offsetY.
        int playerY = this.player.worldY - (this.player.halfHeight >> 1) + offsetY;
        for (int index = 0; index < this.platforms.length; index += 3) {
            int platformX = this.platforms[index];
            int platformY = this.platforms[index + 1];
            // A ladder counts from 3 px inside each side of its 14 px width and over 16 px of
            // height; a ladder at x 40 px accepts player x from 43 to 51 px.
            if (playerX >= platformX + 768 && playerX <= platformX + 3584 - 768 && playerY >= platformY && playerY <= platformY + 4096) {
                // Returns the index of the triple's x entry, not the ladder number.
                return index;
            }
        }
        return -1;
    }

    /**
     * Starts "READY" state
     */
    private void showReady() {
        // Loaded only when null; updateReadyAnim clears it at the end, so each READY picks
        // bonus.png or ready.png from bonusMode.
        if (this.readyImage == null) {
            this.readyImage = new ImageTile(bonusMode ? "bonus.png" : "ready.png");
        }
        this.state = 4;
        // The slide starts with the image fully off the left edge, in fixed-point.
        this.stateTimer = -(this.readyImage.width << 8);
        this.timerStep = 0;  // used for velocity
        this.stageStep = 0;  // state (slide / pause / shutter)
        SoundCanvas.playSound(1);
    }

    /**
     * Updates "READY" state
     */
    private void updateReadyAnim() {
        if (this.stageStep == 0) {
            // The x that centres the image; a 96 px image gives (80 << 8) >> 1 = 10240, reached
            // from -24576 in 20 ticks of speed rising by 180.
            int endX = ((176 - this.readyImage.width) << 8) >> 1;
            if (this.stateTimer < endX) {
                this.timerStep += 180;  // acceleration
                this.stateTimer += this.timerStep;
                if (this.stateTimer >= endX) {
                    this.stateTimer = endX;
                    this.stageStep = 1;
                    this.stateTimer = this.readyImage.height >> 1;
                    this.timerStep = 0;
                }
            }
        } else {
            // The pause runs while stageStep goes from 1 to 10, about 9 ticks, and the shutter
            // then takes height / 2 ticks.
            if (this.stageStep < 10) {  // pause state (10 ticks)
                this.stageStep++;
            } else {
                if (this.stateTimer > 0) {
                    this.stateTimer--;
                    this.timerStep++;
                    if (this.stateTimer == 0) {
                        this.state = bonusMode ? 7 : 0;
                        this.readyImage = null;  // release graphic
                    }
                }
            }
        }
    }

    /**
     * Updates enemy balls
     * <p/>
     * Also handles collision with player, blocks and walls
     */
    private void updateBalls() {
        // Player box in pixels; the top is taken straight from worldY.
        int right = this.player.getRight() >> 8;
        int left = this.player.getLeft() >> 8;
        int bottom = this.player.getBottom() >> 8;
        int top = this.player.worldY >> 8;
        // Set when any ball is active; if none is, the level ends after the loop.
        int active = 0;
        if (this.slowTimer > 0) {
            this.slowTimer--;
        }
        AnimatedSprite ball;
        int ballLeft;
        int ballTop;
        int halfWidth;
        int index = this.ballCount;
        while (index-- != 0) {
            ball = this.balls[index];
            ballLeft = ball.worldX >> 8;
            ballTop = ball.worldY >> 8;
            halfWidth = ball.speedX >> 8;
            if (ball.active) {
                active = 1;
                // hit me?
                if (this.circleHitsSquare(right, bottom, left, top, ballLeft, ballTop, halfWidth)) {
                    // Without a shield, a ball costs a life, but a ball4 is collected. The early
                    // return also skips the level-end check for this tick.
                    if (this.player.flashTimer <= 0 || ball.frames == ball4Images) {
                        if (ball.frames != ball4Images) {
                            this.onBallHit(ball, false, false);
                            this.loseLife();
                        } else {
                            this.onBallHit(ball, true, true);
                        }
                        return;
                    }
                    // A fresh shield bursts the ball without score and drops to 29; from 1 to 29
                    // balls pass through the player untouched.
                    if (this.player.flashTimer == 30) {
                        this.onBallHit(ball, true, false);
                        this.player.flashTimer--;
                        continue;
                    }
                }
                // don't move for a moment when hit by stopper
                if (!(this.freezeTimer == 15 || this.freezeTimer == 1)) {
                    // slow motion when on slow
                    if (this.slowTimer == 0 || ball.frames == ball4Images) {
                        // startX and startY keep the position before the move, and gravity adds 80
                        // to the vertical speed each tick.
                        ball.startX = ball.worldX;
                        ball.startY = ball.worldY;
                        ball.worldX += ball.speedY;
                        ball.worldY += ball.lastX;
                        ball.lastX += 80;
                    }
                    // A floor bounce sets elapsed to 1 and shows frame 1, which is held for one
                    // more tick before frame 0 comes back.
                    if (ball.elapsed > 0 && ball.elapsed < 2) {  // flash once
                        ball.elapsed++;
                    } else if (ball.elapsed == 2) {
                        ball.frameIndex = 0;
                    }
                    // hit the wall?
                    if (ball.worldX < ball.halfWidth) {
                        ball.worldX = ball.halfWidth;
                        ball.speedY = -ball.speedY;
                    } else if (ball.worldX > 65536 - ball.halfWidth) {
                        ball.worldX = 65536 - ball.halfWidth;
                        ball.speedY = -ball.speedY;
                    }
                    // hit the ceiling or bounced on the ground?
                    if (ball.worldY < ball.halfHeight) {
                        // At the ceiling the upward speed is dropped to zero, so the ball falls
                        // from there.
                        ball.worldY = ball.halfHeight;
                        ball.lastX = 0;
                    } else if (ball.worldY > 30720 - ball.halfHeight) {
                        ball.frameIndex = 1;
                        ball.elapsed = 1;
                        ball.worldY = 30720 - ball.halfHeight;
                        // Every floor bounce launches at the fixed rebound speed, so each ball
                        // type always bounces to the same height.
                        ball.lastX = -ball.lastY;
                        if (ball.frames == ball4Images) {  // die on floor
                            // A ball4 loses 200 rebound per bounce, so from 1000 it vanishes on
                            // its fifth bounce on the floor or a block.
                            if (ball.lastY > 0) {
                                ball.lastY -= 200;
                            }
                            if (ball.lastY <= 0) {
                                ball.lastY = 0;
                                ball.active = false;
                            }
                        }
                    }
                    int wallIndex = this.bouncers.length;
                    while (wallIndex-- != 0) {
                        // collideWith returns which side of a bouncer was struck; each case flips
                        // only the velocity heading into the block, and vertical flips are capped
                        // at the rebound speed.
                        switch (this.bouncers[wallIndex].collideWith(ball)) {
                            case 1:  // hit left of center
                                if (ball.speedY > 0) {
                                    ball.speedY = -ball.speedY;
                                }
                                break;
                            case 2:  // hit right of center
                                if (ball.speedY < 0) {
                                    ball.speedY = -ball.speedY;
                                }
                                break;
                            case 3:  // hit bottom of center
                                if (ball.lastX > 0) {
                                    ball.lastX = -ball.lastX;
                                    if (ball.lastX < -ball.lastY) {
                                        ball.lastX = -ball.lastY;
                                    }
                                }
                                if (ball.frames == ball4Images) {  // die on block
                                    if (ball.lastY > 0) {
                                        ball.lastY -= 200;
                                    }
                                    if (ball.lastY <= 0) {
                                        ball.lastY = 0;
                                        ball.active = false;
                                    }
                                }
                                break;
                            case 4:  // hit top of center
                                if (ball.lastX < 0) {
                                    ball.lastX = -ball.lastX;
                                    if (ball.lastX > ball.lastY) {
                                        ball.lastX = ball.lastY;
                                    }
                                }
                                break;
                        }
                    }
                } else {  // frozen: large and medium balls burst
                    // Frozen ticks burst every big and medium ball as player hits, splitting them,
                    // and trigger the one-frame white flash.
                    if (ball.frames == ball1Images || ball.frames == ball2Images) {
                        this.clearNext = true;
                        this.onBallHit(ball, true, true);
                    }
                }
            }
        }
        if (active == 0) {
            this.endLevel();
        }
    }

    /**
     * Loads a level pack data entry
     */
    private void loadLevel(int level) {
        // The layout comes from the pack entry named by the level number.
        ByteArrayInputStream bis = new ByteArrayInputStream(GameCanvas.readPackEntry(String.valueOf(level)));
        DataInputStream dis = new DataInputStream(bis);
        try {
            // header: total entries, ladder count, bouncer count, ball count, fire spot count
            short totalEntries = dis.readShort();
            short platformCount = dis.readShort();
            short bouncerCount = dis.readShort();
            short fireballCount = dis.readShort();
            short fireSpotCount = dis.readShort();
            // Arrays are sized from the header, and allocBalls frees all effect and particle slots
            // for the new level.
            this.platforms = new int[platformCount * 3];
            this.bouncers = new WallBouncer[bouncerCount];
            this.fireSpots = new int[fireSpotCount];
            this.allocBalls(fireballCount);
            int bouncerCounter = 0;
            int platformCounter = 0;
            int fireSpotCounter = 0;
            // each entry: entity type (byte), x (short), y (short)
            for (int rowIndex = 0; rowIndex < totalEntries; rowIndex++) {
                byte entityType = dis.readByte();
                short posX = dis.readShort();
                short posY = dis.readShort();
                switch (entityType) {
                    case 0:
                    case 1:  // ladder
                        this.platforms[platformCounter++] = posX << 8;  // platformX
                        this.platforms[platformCounter++] = posY << 8;  // platformY
                        this.platforms[platformCounter++] = entityType;  // ladder image index
                        break;
                    case 2:
                        this.bouncers[bouncerCounter++] = new WallBouncer(blockImages, posX, posY);  // blocker
                        break;
                    case 3:
                        this.bouncers[bouncerCounter++] = new WallBouncer(block2Images, posX, posY);  // blocker type 2 (block2.png, 1 frame)
                        break;
                    case 4:
                        this.bouncers[bouncerCounter++] = new WallBouncer(block3Images, posX, posY);  // blocker type 3 (block3.png, 6 frames)
                        break;
                    case 5:
                        // offsets slightly to show type 0 image centered
                        this.fireBall(0, posX + 12 << 8, posY + 12 << 8, this.state == 6 ? true : GameCanvas.randomNonNegative(2) == 0);
                        break;
                    case 6:
                        // offsets slightly to show type 1 image centered
                        this.fireBall(1, posX + 8 << 8, posY + 8 << 8, GameCanvas.randomNonNegative(2) == 0);
                        break;
                    case 7:
                        // offsets slightly to show type 2 image centered
                        this.fireBall(2, posX + 4 << 8, posY + 4 << 8, GameCanvas.randomNonNegative(2) == 0);
                        break;
                    case 8:
                        // The player's x is aligned by its offset, and y is 29 px below posY,
                        // again by precedence.
                        this.player.worldX = (posX << 8) - this.player.offsetX;  // player
                        this.player.worldY = posY + 29 << 8;
                        break;
                    case 9:
                        // Fire spots stay in plain pixels, which paintGame and updateHazards both
                        // expect.
                        this.fireSpots[fireSpotCounter++] = posX;  // fire spot
                        break;
                }
            }
            // Other record types are ignored; any read failure stops loading and keeps whatever
            // was read so far.
            dis.close();
        } catch (Exception e) {
        }
    }
}
