import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

// Main game canvas: holds the game state and draws the current screen
public final class GameScreen extends GameCanvas implements Runnable {
    static int levelEndType = 0;
    static String[] menuItems;
    static String[] modeNames;
    static Graphics mainGraphics;
    static boolean introShown = false;
    static boolean active = true;
    static boolean isPaused = false;
    static boolean isResumed = false;
    static int menuMode = 0;
    static int[] levelColors = {8726653, 2636423, 1998882, 10618627, 12343296};
    static int[] laneOffsets = {19, 22, 31, 35, 39};
    static int[][] ballTargetPositions = {
            {60, 24}, {22, 38}, {69, 61}, {11, 74}, {42, 120}, {87, 94}, {92, 126}, {100, 45}};
    static String[] texts;
    static SpriteSheet heroSprite = new SpriteSheet();
    static SpriteSheet menuSprite = new SpriteSheet();
    static SpriteSheet bubbleSprite = new SpriteSheet();
    static boolean chaseMode = false;
    static SpriteSheet cloudSprite = new SpriteSheet();
    static SpriteSheet birdSprite = new SpriteSheet();
    static SpriteSheet kiteSprite = new SpriteSheet();
    static SpriteSheet flagSprite = new SpriteSheet();
    static SpriteSheet buttonSprite = new SpriteSheet();
    static SpriteSheet cursorSprite = new SpriteSheet();
    static byte[] dataBuffer;
    static Image titleImage;
    static boolean shopFresh = true;
    static boolean fadeOut = true;
    int menuY = 130;
    int menuSpacing = 11;
    int titleY = 31;
    static int shopCursor = 0;
    static int listCursor = 0;
    int exitCode = 0;
    static int confirmReturnState = 0;
    int lastKey = -1;
    String messageText = null;
    static long blinkCounter = 0L;
    static boolean confirmYes = false;
    static int shopGroup = 0;
    static int shopIndex = 0;
    static int shopShownGroup = 0;
    static boolean levelStarted;
    static boolean endingShown;
    static boolean groupStory;
    static int scrollOffset = 0;
    static int previousWorld = 0;
    static boolean inStory = false;
    static int highestLevel = 0;
    static int loadStep = -1;
    static String[] bonusNames;
    static int bonusType;
    static int bonusAmount;
    static int bonusFlag = 0;
    static boolean allUnlocked = false;
    static int skipCount = 0;
    static SpriteSheet loadingSprite;
    static SpriteSheet[] buttons;
    static Image iconImage;
    static Image logoImage;
    static int[] worldScores = new int[5];
    static int animFrame;
    static int gameMode2;
    static SpriteSheet hudSprite;
    static Pickup[] pickups;
    static boolean[] levelCleared2;
    static SpriteSheet heroSprite3;
    static Particle[] particles;
    static SpriteSheet tileSprite = new SpriteSheet();
    static SpriteSheet heroSprite2;
    static Particle[] effects = new Particle[5];
    static boolean[] levelCleared;
    static boolean[] clearedLevels;
    static boolean[] groupDone;
    static SpriteSheet[] backgroundTiles = new SpriteSheet[5];
    static SpriteSheet currentBackground;
    static Image backgroundImage;
    static SpriteSheet backPanel;
    static Random random = new Random();
    static int drawCounter;
    static int coinsCollected;
    static int screenTicks;
    static Board blockMap;
    static int currentLevel;
    static Vehicle paddle;
    static Vehicle boss;
    static int bonusStage = 0;
    static boolean hardMode = false;
    static int worldIndex = 0;
    static boolean bonusMode = false;
    static int upgradeReward = 0;
    static boolean bonusUnlocked = false;
    static boolean showPrompt = false;
    static int nextWorldSlot = 0;
    static Enemy[] enemies;
    static int enemyCount;
    static int highScore = 0;
    int frameCount = 0;
    static int lives;
    static long cash = 100L;
    static boolean exitLeft;
    static boolean soundOn = true;
    static Graphics gfx;
    static boolean showBonusPanel = false;
    static int phase;
    static int returnScreen = 5;
    static int pageIndex;
    static int pageCount;
    static boolean debugMode = false;
    static int pagesShown;
    static String highScoreText;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static SpriteSheet hudRenderer = new SpriteSheet();
    static byte[][] frameBytes = new byte[5][];
    static SpriteSheet[] specialSprites = new SpriteSheet[8];
    static long timeLeft = 180000L;
    static long spawnCounter;
    static boolean doubledCash = false;
    static Image[] thumbImages = new Image[5];
    static Image frameImage = null;
    static byte[][] frameData = new byte[5][];
    static Image banner = null;
    static Image helpImage;
    static Image logo;
    static SpriteSheet altBallSprite;
    static String hudText = "";
    static String caption = "";
    static long hudCacheTime;
    static int hudCacheA;
    static int hudCacheB;
    static int hudCacheC;
    static boolean finished = false;
    static int frameTick = 0;
    static int comboStep = 0;
    static int secondComboStep = 0;
    static int promptTimer = 0;
    static int lifeLoss = 1;
    static String promptText = "";
    static boolean hasBonus = false;
    static int damageTaken = 0;
    static SpriteSheet arrowSprite;
    static Image cornerImage;
    static int health = 0;
    static int selectedOffset = 0;
    static int menuHeight = 0;
    static boolean confirmLocked = false;
    public static int sharedCounter = 0;
    static int selectedSlot = -1;
    static int introStep = -1;
    static int jumpPower;
    static int keyBits;
    static int rawKeys;
    static int currentScreen = 10;
    static int endingState = 0;
    static boolean storyPending = false;
    static byte[][] cachedData;
    public static boolean noSaveData = false;
    static int menuAnim = 0;
    public static long introStartTime = 0L;

    void drawState(Graphics g) {
        frameTick = frameTick + 1 & 0xff;  // Animation frame counter: cycles 0-255
        if (cash > 99999999) {  // Cap cash at the largest value the HUD can show
            cash = 99999999L;
        }
        if (lives > 99) {
            lives = 99;
        }
        switch (currentScreen) {
            case 5:           // Gameplay
                if (worldIndex != 1 || !bonusMode) {
                    drawCounter++;
                    if (drawCounter > 128) {  // Periodically speed up the balls not held by the paddle
                        for (int i = 0; i < enemyCount; i++) {
                            if (paddle != null && enemies[i] != paddle.target) {
                                enemies[i].velX += 64;
                            }
                        }
                        drawCounter = 0;
                    }
                }
                renderFrame(g);
                break;
            case 7:           // Pause menu
                {
                    hudText = texts[112];
                    caption = texts[116];
                    lastKey = -1;
                    drawCounter = 0;
                    blockMap.paint(g, true);

                    if (boss != null && (worldIndex == 4 || worldIndex > 4)) {
                        boss.paint(g, true);
                    }

                    for (int i = 0; i < enemyCount; i++) {
                        enemies[i].paint(g);
                    }

                    paddle.paint(g, false);

                    screenTicks++;
                    drawTimer(g, false);
                    String soundSuffix = "";
                    if (coinsCollected == 1) {
                        soundSuffix = soundOn ? texts[3] : texts[4];
                    }
                    if (coinsCollected >= 0 && coinsCollected <= 4) {
                        buttons[1].frameIndex = 3;
                        SpriteSheet.screen = g;
                        drawText(g, 1, 66, 128, modeNames[coinsCollected] + soundSuffix, 2);
                    } else {
                        coinsCollected = 0;
                    }
                    int tPt;
                    if (screenTicks % 4 < 2) {
                        tPt = 3;
                    } else {
                        tPt = 0;
                    }
                    arrowSprite.paintFrame(0, 10 + tPt, 127, 2);
                    arrowSprite.paintFrame(0, 116 - tPt, 127, 0);
                    if (handleMenuSelection(4)) {
                        if ((keyBits & 0x100000) != 0) {
                            coinsCollected = 0;
                        }
                        switch (coinsCollected) {
                            case 0:
                                hudText = "";
                                caption = "";
                                active = true;
                                togglePause(false);
                                resetRoundState();
                                drawTimer(g, false);
                                break;
                            case 1:
                                soundOn = !soundOn;
                                if (!soundOn) {
                                    stopMidi();
                                }
                                break;
                            case 2:
                                currentScreen = 12;
                                coinsCollected = 0;
                                drawLoadingScreen(g, 100);
                                break;
                            case 3:
                                if (lastKey == -1) {
                                    confirmYes = false;
                                    currentScreen = 40;
                                    confirmReturnState = 7;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if ((keyBits & 0x100000) != 0) {
                        togglePause(false);
                    }
                    break;
                }
            case 8:
            case 60:
                {
                    int deltaY = 0;
                    int deltaX = 0;

                    blockMap.paint(g, true);
                    int yPer = 40;
                    caption = texts[116];
                    hudText = "";
                    g.setColor(4456538);
                    g.fillRect(35 - deltaX - 22, 62, 105 + (deltaX << 1), 65 + deltaY);
                    g.setColor(7995628);
                    g.drawRect(33 - deltaX - 22, 60, 109 + (deltaX << 1), 69 + deltaY);
                    g.setColor(3724031);
                    g.drawRect(34 - deltaX - 22, 61, 107 + (deltaX << 1), 67 + deltaY);
                    g.setColor(2765820);
                    g.drawRect(35 - deltaX - 22, 62, 105 + (deltaX << 1), 65 + deltaY);

                    buttons[0].frameIndex = 3;
                    buttons[1].frameIndex = 4;

                    int baseY = 74;
                    long coinCost;

                    if (!bonusMode) {
                        coinCost = 200000L;
                        if (coinCost > cash) {
                            coinCost = cash;
                        }
                    } else {
                        coinCost = 0L;
                    }
                    if (currentScreen == 8) {
                        drawText(g, 1, 66, baseY - 7, texts[34], 2);
                        if (coinCost != 0) {
                            drawText(g, 0, 66, baseY + 5, texts[150] + " $" + coinCost, 2);
                        }

                        int starIndex = texts[35].indexOf('*');
                        if (starIndex != -1) {
                            drawText(g, 1, 66, baseY + 10, texts[35].substring(0, starIndex), 2);
                            drawText(g, 1, 66, baseY + 20, texts[35].substring(starIndex + 1), 2);
                        } else {
                            drawText(g, 1, 66, baseY + 15, texts[35], 2);
                        }
                    }

                    // Yes/No buttons
                    buttons[1].frameIndex = 4;
                    if (coinsCollected == 0) {
                        drawText(g, 1, 43, baseY + 34 + deltaY, texts[36], 0);
                    } else {
                        drawText(g, 0, 43, baseY + 35 + deltaY, texts[36], 0);
                    }

                    if (coinsCollected == 1) {
                        drawText(g, 1, 88, baseY + 34 + deltaY, texts[37], 1);
                    } else {
                        drawText(g, 0, 88, baseY + 35 + deltaY, texts[37], 1);
                    }

                    if ((keyBits & 4) != 0) {
                        setMusicTrack(3, 1);
                        if (coinsCollected == 1) {
                            coinsCollected = 0;
                        } else {
                            coinsCollected = 1;
                        }
                    }
                    if ((keyBits & 8) != 0) {
                        setMusicTrack(3, 1);
                        if (coinsCollected == 1) {
                            coinsCollected = 0;
                        } else {
                            coinsCollected = 1;
                        }
                    }
                    if ((keyBits & 0x80010) != 0) {
                        setMusicTrack(4, 1);
                        cash -= coinCost;
                        if (coinsCollected == 1) {
                            currentScreen = 12;
                            onShow();
                            onHide();
                            clearBalls();
                        } else {
                            lives = 10;
                            if (bonusMode) {
                                startLevel(50 + worldIndex);
                            } else {
                                startLevel(currentLevel);
                            }
                            currentScreen = 5;
                        }
                        saveGame();
                    }
                    break;
                }
            case 10:
                cachedData = null;

                SpriteSheet.screen = g;
                g.setClip(0, 0, 132, 176);
                g.setColor(16777215);
                g.fillRect(0, 0, 132, 176);

                loadResources("/r0");
                initDisplay();

                loadingSprite = new SpriteSheet();
                loadingSprite.loadBase(getResource(1), true, true, true);

                currentScreen = 36;
                lives = 10;
                // falls through into the intro animation
            case 36:
                introStep++;
                gfx = g;
                drawPhase();
                if (introStep > 43) {
                    currentScreen = 11;
                }
                break;
            case 11:          // Staged resource loading
                if (loadStep == -1) {
                    loadStep = 1;
                }

                switch (loadStep) {
                    case 1:
                        drawLoadingScreen(g, 10);
                        loadingSprite = null;

                        loadResources("/r1");
                        for (int i = 0; i < 5; i++) {
                            frameBytes[i] = getResource(5 + i);
                            frameData[i] = getResource(0 + i);
                            thumbImages[i] = loadImage(getResource(10 + i));
                        }

                        dataBuffer = getResource(15);

                        loadStep++;
                        break;
                    case 2:
                        loadResources("/r2");
                        drawLoadingScreen(g, 20);
                        bufferImage = Image.createImage(132, 176);            // Off-screen buffer
                        bufferGraphics = bufferImage.getGraphics();

                        if (Vehicle.markerX == null) {
                            Vehicle.markerX = new int[4];
                            Vehicle.markerTimerA = new int[4];
                            Vehicle.markerXB = new int[4];
                            Vehicle.markerTimerB = new int[4];
                        }
                        hudRenderer.loadBase(getResource(0), true, true, true);
                        drawLevelBackground(bufferImage, bufferGraphics, 5, false);

                        iconImage = loadImage(getResource(7));
                        logoImage = loadImage(getResource(1));
                        for (int i = 0; i < 5; i++) {
                            backgroundTiles[i] = new SpriteSheet();
                            backgroundTiles[i].load(getResource(2 + i), true);
                        }

                        loadStep++;
                        break;
                    case 3:
                        drawLoadingScreen(g, 30);

                        helpImage = loadImage(getResource(10));
                        logo = loadImage(getResource(14));

                        Board.backgroundImage = Image.createImage(132, 176);
                        Board.bufferGraphics = Board.backgroundImage.getGraphics();
                        Board.tileImage = Image.createImage(110, 110);
                        Board.graphics = Board.tileImage.getGraphics();
                        Board.spriteSource = new SpriteSheet();
                        Board.spriteSource.loadBase(getResource(16), true, true, true);

                        backPanel = new SpriteSheet();
                        backPanel.loadBase(getResource(15), true, false, false);

                        hudSprite = new SpriteSheet();
                        hudSprite.loadBase(getResource(18), true, false, false);

                        heroSprite2 = new SpriteSheet();
                        heroSprite2.loadBase(getResource(8), true, true, false);

                        Vehicle.trailSheet = new SpriteSheet();
                        Vehicle.trailSheet.loadBase(getResource(13), true, true, false);

                        altBallSprite = new SpriteSheet();
                        altBallSprite.loadBase(getResource(20), true, false, false);

                        Vehicle.brakeSheet = new SpriteSheet();
                        Vehicle.brakeSheet.load(getResource(9), true);

                        Vehicle.frontCanvas = new SpriteSheet();
                        Vehicle.frontCanvas.load(getResource(11), true);

                        Vehicle.rearCanvas = new SpriteSheet();
                        Vehicle.rearCanvas.load(getResource(12), true);

                        Vehicle.boostSheet = new SpriteSheet();
                        Vehicle.boostSheet.load(getResource(19), true);

                        heroSprite3 = new SpriteSheet();
                        heroSprite3.loadBase(getResource(17), true, false, false);

                        loadStep++;
                        break;
                    case 4:
                        drawLoadingScreen(g, 40);

                        if (buttons == null) {
                            buttons = new SpriteSheet[3];
                            buttons[0] = new SpriteSheet(getResource(21), 4, 6, true, true, false);
                            buttons[1] = new SpriteSheet(getResource(22), 4, 6, true, true, false);
                            buttons[2] = buttons[1];
                            initCharIndex();
                        }
                        loadStep++;
                        break;
                    case 5:
                        drawLoadingScreen(g, 50);
                        tileSprite.loadBase(getResource(23), true, true, false);
                        heroSprite.loadGrid(getResource(30), 1, 1, true, true, true);
                        menuSprite.loadGrid(getResource(32), 1, 1, true, true, true);
                        bubbleSprite.load(getResource(31), true);
                        cloudSprite.loadGrid(getResource(24), 1, 1, true, true, true);
                        birdSprite.load(getResource(25), true);
                        kiteSprite.load(getResource(26), true);
                        flagSprite.load(getResource(27), true);
                        buttonSprite.load(getResource(29), true);
                        cursorSprite.load(getResource(28), true);
                        levelCleared = new boolean[50];
                        clearedLevels = new boolean[5];
                        groupDone = new boolean[5];
                        for (int i = 0; i < 50; i++) {
                            levelCleared[i] = false;
                        }
                        highScore |= 1;
                        highScore |= 2;
                        loadStep++;
                        break;
                    case 6:
                        loadResources("/r6");
                        drawLoadingScreen(g, 60);
                        levelCleared2 = new boolean[23];
                        initUnlocks();
                        arrowSprite = new SpriteSheet();
                        arrowSprite.load(getResource(9), true);
                        cornerImage = loadImage(getResource(7));
                        backgroundImage = loadImage(getResource(6));
                        initPlayerStats();
                        selectedOffset = 5;
                        menuHeight = 5;
                        health = 100;

                        loadStep++;
                        break;

                    case 7:
                        loadResources("/r7");
                        drawLoadingScreen(g, 70);

                        loadExtras();

                        banner = loadImage(getResource(0));

                        loadStep++;

                        parseStrings(getResource(1));
                        initLanguage();

                        skipCount = 1;
                        menuItems = new String[8 - skipCount];
                        menuItems[0] = texts[0];
                        menuItems[1] = texts[2];
                        menuItems[2] = texts[171];
                        menuItems[3] = texts[5];
                        menuItems[4] = texts[6];
                        menuItems[5] = texts[99];
                        menuItems[7 - skipCount] = texts[7];

                        modeNames = new String[4];
                        modeNames[0] = texts[101];
                        modeNames[1] = texts[102];
                        modeNames[2] = texts[103];
                        modeNames[3] = texts[7];
                        break;
                    case 8:
                        finishLoading();
                        currentScreen = 12;
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                hudText = "";
                caption = "";
                onShow();
                onHide();
                clearBalls();
                resetState();

                coinsCollected = 0;
                if (endingState == 5) {
                    currentScreen = 20;
                    coinsCollected = 0;
                    break;
                }

                currentScreen = 48;
                menuAnim = 0;
                introStartTime = System.currentTimeMillis();
                break;
            case 13:          // Level loading before play starts
                hudText = " ";
                caption = " ";
                switch (coinsCollected) {
                    case 0:
                        drawLoadingScreen(g, 5);
                        coinsCollected++;
                        break;

                    case 1:
                        if (particles != null) {
                            for (int i = 0; i < particles.length; i++) {
                                particles[i] = null;
                            }
                            particles = null;
                        }
                        drawLoadingScreen(g, 20);
                        coinsCollected++;
                        break;

                    case 2:
                        drawLoadingScreen(g, 40);
                        coinsCollected++;
                        break;

                    case 3:
                        drawLoadingScreen(g, 60);
                        coinsCollected++;
                        break;

                    case 4:
                        drawLoadingScreen(g, 80);
                        coinsCollected++;
                        break;

                    case 5:
                        if (bonusMode) {
                            startLevel(50 + worldIndex);
                        } else {
                            startLevel(currentLevel);
                        }
                        currentScreen = 5;
                        coinsCollected = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 14:          // Level cleared: time bonus is converted to cash
                {
                    blockMap.paint(g, true);
                    drawTimer(g, false);
                    caption = texts[117];
                    hudText = "";
                    int round_ = 0;
                    if (levelCleared[currentLevel] && !BoardGenerator.ready) {
                        SpriteSheet.currentFrame = currentLevel % 10;
                        round_ = currentBackground.frameHeight() + 4;
                    }

                    if (System.currentTimeMillis() - spawnCounter > 2000 && System.currentTimeMillis() - spawnCounter <= 7000) {
                        if ((int) (System.currentTimeMillis() - spawnCounter) > 0) {
                            int decrement = 10000;
                            if (timeLeft - decrement >= 0) {
                                timeLeft -= decrement;
                                cash += 100;
                            } else {
                                int iConvert = (int) (timeLeft / 1000);
                                cash += 10 * iConvert;
                                timeLeft = 0L;
                            }
                        } else {
                            timeLeft = 0L;
                        }
                    } else if (System.currentTimeMillis() - spawnCounter > 7000) {
                        cash += timeLeft / 10000 * 100;
                        timeLeft = 0L;
                    }

                    g.setColor(4456538);
                    g.fillRect(2, 30, 127, 100 + round_);

                    g.setColor(7995628);
                    g.drawRect(0, 28, 131, 100 + round_ + 4);

                    g.setColor(3724031);
                    g.drawRect(1, 29, 129, 100 + round_ + 2);

                    g.setColor(2765820);
                    g.drawRect(2, 30, 127, 100 + round_);

                    buttons[0].frameIndex = 1;
                    buttons[1].frameIndex = 3;

                    drawText(g, 1, 66, 40, texts[106], 2);

                    if (!hasBonus) {
                        int starIndex = texts[109].indexOf('*');
                        drawText(g, 1, 66, 62, texts[109].substring(0, starIndex), 2);
                        drawText(g, 1, 66, 72, texts[109].substring(starIndex + 1), 2);
                    }

                    if (bonusAmount == 0 && showBonusPanel) {
                        drawText(g, 1, 66, 93, texts[104], 2);
                    }

                    if (currentLevel <= 50) {
                        if (levelCleared[currentLevel] && !BoardGenerator.ready) {
                            // Time record
                            drawText(g, 1, 66, 108, texts[110], 2);
                            drawText(g, 0, 66, 120, highScoreText, 2);

                            SpriteSheet.screen = g;
                            SpriteSheet.currentFrame = currentLevel % 10;

                            int imgW = currentBackground.frameWidth() / 2;

                            currentBackground.paintFrame(currentLevel % 10, 66 - imgW, 130, 0);
                        } else if (!BoardGenerator.ready) {
                            // Time limit
                            int starIndex = texts[111].indexOf('*');
                            if (starIndex == -1) {
                                drawText(g, 1, 66, 108, texts[111], 2);
                            } else {
                                drawText(g, 1, 66, 108, texts[111].substring(0, starIndex), 2);
                                drawText(g, 1, 66, 118, texts[111].substring(starIndex + 1), 2);
                            }
                        }
                    }

                    drawTimer(g, true);

                    if ((keyBits & 0x80010) != 0) {
                        int iConvert = (int) (timeLeft / 1000);
                        cash += 10 * iConvert;
                        timeLeft = 0L;
                        currentScreen = 53;
                        drawLoadingScreen(g, 50);
                    }
                    break;
                }
            case 20:          // Title menu
                {
                    lastKey = -1;
                    menuAnim = 0;
                    loadStep = -1;
                    finished = false;

                    if (!introShown) {
                        setMusicTrack(0, 1);
                        introShown = true;
                    }

                    // Two key sequences act as cheat codes
                    if (jumpPower != 0) {
                        if ((jumpPower & 0x20000) != 0 && comboStep == 0) {
                            comboStep++;
                        } else if ((jumpPower & 0x40000) != 0 && comboStep == 1) {
                            comboStep++;
                        } else if ((jumpPower & 0x80) != 0 && comboStep == 2) {
                            comboStep++;
                        } else if ((jumpPower & 0x200) != 0 && comboStep == 3) {
                            comboStep++;
                        } else {
                            comboStep = 0;
                        }

                        if ((jumpPower & 0x20000) != 0 && secondComboStep == 0) {
                            secondComboStep++;
                        } else if ((jumpPower & 0x40000) != 0 && secondComboStep == 1) {
                            secondComboStep++;
                        } else if ((jumpPower & 0x2000) != 0 && secondComboStep == 2) {
                            secondComboStep++;
                        } else if ((jumpPower & 0x8000) != 0 && secondComboStep == 3) {
                            secondComboStep++;
                        } else {
                            secondComboStep = 0;
                        }

                        if (comboStep == 4) {
                            highScore = 255;
                            for (int idx = 0; idx < 50; idx++) {
                                levelCleared[idx] = true;
                            }
                            promptTimer = 25;
                            allUnlocked = true;
                            promptText = texts[114];
                        }
                        if (secondComboStep == 4) {
                            lifeLoss = 0;
                            promptTimer = 25;
                            promptText = texts[115];
                        }
                    }
                    hudText = "";
                    caption = texts[116];
                    damageTaken = 0;

                    SpriteSheet.screen = g;
                    g.setClip(0, 0, 132, 176);
                    g.drawImage(ensureImage(titleImage, true), 0, 0, 20);

                    g.setClip(0, 0, 132, 176);
                    arrowSprite.paintFrame(1, 85, 100, 1);
                    arrowSprite.paintFrame(1, 85, 148, 0);
                    if (highestLevel <= 0) {
                        menuItems[1] = texts[1];
                    } else {
                        menuItems[1] = texts[2];
                    }
                    int i = 0;

                    // Draw the previous, current and next menu entries
                    for (int end = -1; end < 2; end++) {
                        int menuState = coinsCollected + end;
                        if (menuState < 0) {
                            menuState = 8 - skipCount - 1;
                        } else if (menuState >= 8 - skipCount) {
                            menuState = 0;
                        }
                        if (menuItems[menuState] == null) {
                            menuItems[menuState] = "levels test (cheat)";
                        }
                        if (end == 0) {
                            buttons[1].frameIndex = 3;
                        } else {
                            buttons[1].frameIndex = 4;
                        }
                        drawText(g, 1, 90, 122 + end * 12, menuItems[menuState], 2);
                    }

                    if (promptTimer > 0) {
                        buttons[1].frameIndex = 0;
                        buttons[0].frameIndex = 0;
                        drawText(g, 1, 66, 77, texts[113], 2);
                        drawText(g, 1, 66, 87, promptText, 2);

                        promptTimer--;
                    }
                    if (handleMenuSelection(8 - skipCount)) {
                        if (skipCount != 0 && coinsCollected > 5) {
                            coinsCollected++;
                        }
                        if ((keyBits & 0x100000) != 0) {
                            coinsCollected = 0;
                        } else {
                            promptTimer = 0;
                            if (coinsCollected == 1 && highestLevel <= 0) {
                                coinsCollected = 0;
                            }

                            switch (coinsCollected) {
                                case 0:
                                    startNewGame();
                                    break;
                                case 1:
                                    loadGame();
                                    break;
                                case 2:
                                    coinsCollected = 0;
                                    currentScreen = 47;
                                    break;
                                case 3:
                                    confirmLocked = false;
                                    currentScreen = 23;
                                    break;
                                case 4:
                                    currentScreen = 24;
                                    coinsCollected = 0;
                                    break;
                                case 5:
                                    confirmLocked = false;
                                    currentScreen = 43;
                                    break;
                                case 7:
                                    if (lastKey == -1) {
                                        confirmYes = false;
                                        currentScreen = 40;
                                        confirmReturnState = 20;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        jumpPower = 0;
                        keyBits = 0;
                    }
                    break;
                }
            case 21:          // World selection
                {
                    hudText = texts[112];
                    caption = (highScore & 1 << gameMode2) == 0 ? "" : texts[116];
                    int highlightColor = 0;
                    animFrame++;

                    if (gameMode2 < 0) {
                        gameMode2 = 7;
                    } else if (gameMode2 > 7) {
                        gameMode2 = 0;
                    }

                    drawHud(g, animFrame);

                    int textX = 45;
                    int textY = 107;

                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.setColor(0x000000);

                    drawItemInfo(g);

                    if ((keyBits & 0x80010) != 0) {
                        if ((highScore & 1 << gameMode2) != 0) {
                            if (gameMode2 == 1) {
                                currentBackground = backgroundTiles[0];
                                currentScreen = 37;
                                shopFresh = true;
                                fadeOut = false;
                                break;
                            }
                            if (gameMode2 == 7) {
                                coinsCollected = 0;
                                showPrompt = false;
                                bonusMode = false;
                                BoardGenerator.ready = true;
                                Board.columnOffset = 0;
                                Board.rowOffset = 0;
                                bonusUnlocked = false;
                                currentScreen = 13;
                                break;
                            }
                            if (gameMode2 == 3) {
                                showPrompt = false;
                                currentScreen = 45;
                                hardMode = true;
                                break;
                            }
                            setMusicTrack(4, 1);

                            hardMode = false;
                            coinsCollected = 0;
                            bonusUnlocked = false;
                            bonusMode = false;
                            BoardGenerator.ready = false;
                            currentLevel = worldIndex * 10;
                            currentScreen = 49;
                            showPrompt = false;
                            phase = 0;
                            // The last world costs a fee the first time it is entered
                            if (currentLevel == 40 && highestLevel < 40) {
                                if (cash < 1000000) {
                                    messageText = texts[211];
                                    exitCode = 21;
                                    showPrompt = true;
                                    currentScreen = 38;
                                    break;
                                }
                                cash -= 1000000L;
                                highestLevel = 40;
                                messageText = texts[150] + " $1000000";
                                exitCode = 49;
                                currentScreen = 38;
                            }
                        }
                        break;
                    }
                    if ((keyBits & 5) != 0) {
                        setMusicTrack(3, 1);
                        gameMode2--;
                    }
                    if ((keyBits & 0xa) != 0) {
                        setMusicTrack(3, 1);
                        gameMode2++;
                    }
                    if ((keyBits & 0x100000) != 0) {
                        setMusicTrack(4, 1);
                        coinsCollected = 0;
                        currentScreen = 20;
                        restoreMenu(true);
                    }
                    break;
                }
            case 23:
                {
                    hudText = texts[112];
                    caption = "";

                    SpriteSheet.screen = g;
                    SpriteSheet.screen.drawImage(bufferImage, 0, 0, 0);
                    g.setClip(0, 0, 132, 176);

                    buttons[1].frameIndex = 3;
                    buttons[0].frameIndex = 0;

                    drawText(g, 1, 66, 3, texts[5], 2);

                    drawText(g, 0, 66, 23, texts[173], 2);
                    drawText(g, 0, 66, 31, texts[174], 2);
                    drawText(g, 0, 66, 39, texts[175], 2);
                    drawText(g, 0, 66, 47, texts[176], 2);
                    drawText(g, 0, 66, 55, texts[177], 2);

                    int menuState = 192;
                    int y1 = 64;
                    String[] lines = splitTextIntoFields(texts[menuState++], 29);

                    for (int j = 0; j < lines.length; j++) {
                        drawText(g, 0, 66, y1, lines[j], 2);
                        y1 += 8;
                    }

                    String[] lines2 = splitTextIntoFields(texts[menuState], 29);
                    y1 -= 7;

                    for (int j = 0; j < lines2.length; j++) {
                        drawText(g, 0, 66, y1, lines2[j], 2);
                        y1 += 8;
                    }

                    if ((keyBits & 0x100000) != 0) {
                        currentScreen = 20;
                        coinsCollected = 0;
                        jumpPower = 0;
                        keyBits = 0;
                    }
                    break;
                }
            case 24:
                hudText = texts[112];
                if (coinsCollected < 4) {
                    caption = texts[117];
                } else {
                    caption = texts[172];
                }

                SpriteSheet.screen = g;
                g.drawImage(bufferImage, 0, 0, 0);
                g.setClip(0, 0, 132, 176);

                buttons[1].frameIndex = 3;
                buttons[0].frameIndex = 0;

                switch (coinsCollected) {
                    case 0:
                        drawText(g, 1, 66, 43, texts[118], 2);
                        drawText(g, 0, 66, 59, texts[119], 2);
                        drawText(g, 0, 66, 75, texts[120], 2);
                        drawText(g, 1, 66, 101, texts[121], 2);
                        drawText(g, 0, 66, 117, texts[122] + " " + ((MIDlet) cMIDlet.instance).getAppProperty("MIDlet-Version"), 2);
                        drawText(g, 0, 66, 133, texts[123], 2);
                        break;
                    case 1:
                        drawText(g, 1, 66, 22, texts[124], 2);
                        drawText(g, 0, 66, 35, texts[125], 2);
                        drawText(g, 0, 66, 46, texts[126], 2);
                        drawText(g, 0, 66, 57, texts[127], 2);
                        drawText(g, 0, 66, 68, texts[129], 2);
                        drawText(g, 0, 66, 79, texts[128], 2);
                        drawText(g, 1, 66, 92, texts[253], 2);
                        drawText(g, 0, 66, 105, texts[254], 2);
                        drawText(g, 1, 66, 119, texts[130], 2);
                        drawText(g, 0, 66, 132, texts[131], 2);
                        drawText(g, 0, 66, 143, texts[178], 2);
                        drawText(g, 0, 66, 154, texts[179], 2);
                        break;
                    case 2:
                        drawText(g, 1, 66, 31, texts[132], 2);
                        drawText(g, 0, 66, 44, texts[133], 2);
                        drawText(g, 0, 66, 55, texts[190], 2);
                        drawText(g, 0, 66, 66, texts[191], 2);
                        drawText(g, 1, 66, 82, texts[134], 2);
                        drawText(g, 0, 66, 95, texts[135], 2);
                        drawText(g, 0, 66, 106, texts[180], 2);
                        drawText(g, 1, 66, 122, texts[136], 2);
                        drawText(g, 0, 66, 135, texts[252], 2);
                        drawText(g, 0, 66, 146, texts[137], 2);
                        break;
                    case 3:
                        {
                            int starIndex = texts[203].indexOf('*');

                            if (starIndex != -1) {
                                drawText(g, 1, 66, 22, texts[203].substring(0, starIndex), 2);
                                drawText(g, 1, 66, 33, texts[203].substring(starIndex + 1), 2);
                            } else {
                                drawText(g, 1, 66, 33, texts[203], 2);
                            }

                            drawText(g, 0, 66, 46, texts[204], 2);
                            drawText(g, 1, 66, 64, texts[181], 2);
                            drawText(g, 0, 66, 77, texts[194], 2);
                            drawText(g, 0, 66, 88, texts[195], 2);
                            drawText(g, 0, 66, 99, texts[196], 2);
                            drawText(g, 0, 66, 110, texts[199], 2);
                            drawText(g, 0, 66, 121, texts[200], 2);
                            drawText(g, 0, 66, 132, texts[201], 2);
                            drawText(g, 0, 66, 143, texts[202], 2);
                            break;
                        }
                    case 4:
                        drawText(g, 1, 66, 43, texts[181], 2);

                        for (int i = 0; i < 8; i++) {
                            drawText(g, 0, 66, 56 + i * 11, texts[255 + i], 2);
                        }
                        break;
                    default:
                        break;
                }

                if ((keyBits & 0x180010) != 0) {
                    if ((keyBits & 0x100000) != 0) {
                        coinsCollected--;
                    } else {
                        coinsCollected++;
                    }
                    if (coinsCollected == 5 || coinsCollected == -1) {
                        coinsCollected = 0;
                        currentScreen = 20;
                        jumpPower = 0;
                        keyBits = 0;
                    }
                }
                break;
            case 27:          // World completed
                hudText = "";
                caption = texts[117];
                blockMap.paint(g, true);
                buttons[0].frameIndex = 1;
                drawText(g, 1, 66, 95, texts[165], 2);
                if (worldIndex == 4 && !doubledCash) {
                    cash *= 2L;
                    doubledCash = true;
                }
                if ((keyBits & 0x80010) != 0) {
                    int worldBit = 2;
                    switch (worldIndex) {
                        case 0:
                            worldBit = 2;
                            break;
                        case 1:
                            worldBit = 4;
                            break;
                        case 2:
                            worldBit = 5;
                            break;
                        case 3:
                            worldBit = 6;
                            break;
                        case 4:
                            worldBit = 7;
                            break;
                        default:
                            break;
                    }
                    if (worldBit == 4) {
                        highScore |= 8;
                    }
                    if ((highScore & 1 << worldBit) == 0) {
                        if (worldIndex < 4) {
                            playJingle(2);
                            pageCount = countPages(54 + worldIndex * 2, 0);
                            pageCount = countPages(54 + worldIndex * 2 + 1, pageCount);
                            currentScreen = 33;
                            returnScreen = 28;
                            inStory = true;
                            highScore |= 1 << worldBit;
                        } else {
                            confirmLocked = false;
                            endingShown = false;
                            currentScreen = 44;
                        }
                    } else if (worldIndex < 4) {
                        boolean paidEntry = false;
                        if (currentLevel == 39 && highestLevel < 40) {
                            if (cash < 1000000) {
                                messageText = texts[211];
                                exitCode = 21;
                                showPrompt = true;
                                currentScreen = 38;
                                break;
                            }
                            cash -= 1000000L;
                            highestLevel = 40;
                            paidEntry = true;
                            messageText = texts[150] + " $1000000";
                        }
                        bonusMode = false;
                        BoardGenerator.ready = false;
                        startLevel(currentLevel + 1);
                        currentScreen = 5;
                        worldIndex++;
                        if (paidEntry) {
                            exitCode = currentScreen;
                            currentScreen = 38;
                        }
                    } else {
                        currentScreen = 44;
                    }
                    saveGame();
                }
                break;
            case 28:          // Next world unlocked
                {
                    blockMap.paint(g, true);
                    buttons[0].frameIndex = 1;
                    hudText = "";
                    caption = texts[117];
                    g.setColor(4456538);
                    g.fillRect(2, 36, 127, 60);
                    g.setColor(7995628);
                    g.drawRect(0, 34, 131, 64);
                    g.setColor(3724031);
                    g.drawRect(1, 35, 129, 62);
                    g.setColor(2765820);
                    g.drawRect(2, 36, 127, 60);
                    int starIndex = texts[166].indexOf('*');
                    drawText(g, 1, 66, 44, texts[166].substring(0, starIndex), 2);
                    drawText(g, 1, 66, 56, texts[166].substring(starIndex + 1), 2);
                    drawText(g, 1, 66, 70, texts[22 + spriteIndexForSlot(worldIndex + 1)], 2);
                    showPrompt = true;
                    nextWorldSlot = spriteIndexForSlot(worldIndex + 1);
                    gameMode2 = nextWorldSlot;
                    if ((keyBits & 0x80010) != 0) {
                        setMusicTrack(4, 1);
                        bonusMode = false;
                        worldIndex++;
                        currentLevel = worldIndex * 10;
                        BoardGenerator.ready = false;
                        currentScreen = 21;
                        saveGame();
                    }
                    break;
                }
            case 29:
                hudText = "";
                caption = "";
                currentScreen = 8;
                phase = 0;
                break;
            case 33:          // Story pages
                {
                    hudText = "";
                    caption = texts[117];
                    int levelWorld = currentLevel / 10;
                    int lastUnlocked = 0;
                    for (int slot = 0; slot < 5; slot++) {
                        int slotBit = spriteIndexForSlot(slot);
                        if ((highScore & 1 << slotBit) != 0) {
                            lastUnlocked = slot;
                        }
                    }
                    if ((!groupStory || BoardGenerator.ready)
                            && (lastUnlocked > levelWorld && highestLevel != currentLevel
                            || lastUnlocked == levelWorld && highestLevel > currentLevel
                            || BoardGenerator.ready)) {
                        if (currentLevel % 10 != 0 || BoardGenerator.ready) {
                            currentScreen = returnScreen;
                            storyPending = false;
                            returnScreen = 5;
                            pageIndex += 2;
                            pagesShown++;
                            resetPageState();
                            return;
                        }
                        pageCount = countPages(185 + currentLevel / 10, 0);
                    }
                    blockMap.paint(g, true);
                    if (returnScreen == 5) {
                        if (phase == 0) {
                            timeLeft = 180000L;
                        }
                        drawTimer(g, false);
                    }
                    hudText = texts[149];
                    caption = texts[198];
                    drawStoryPage(g);
                    boolean skipAll = false;
                    if (screenTicks >= 10 && (keyBits & 0x100000) != 0) {
                        pageIndex = pageCount - 1;
                        skipAll = true;
                    }
                    if (screenTicks >= 10 && (keyBits & 0x80010) != 0 || skipAll) {
                        pageIndex++;
                        if (pageIndex == pageCount) {
                            pagesShown++;
                            inStory = false;
                            storyPending = false;
                            if (lastUnlocked == levelWorld && currentLevel > highestLevel) {
                                highestLevel = currentLevel;
                                saveGame();
                            }
                            if (groupStory) {
                                groupStory = false;
                            }
                            currentScreen = returnScreen;
                            if (bonusMode && worldIndex == 2) {
                                currentScreen = 38;
                                int toll = 250000;
                                if (cash >= toll) {
                                    messageText = texts[150] + " $" + toll + " !";
                                    cash -= toll;
                                } else {
                                    messageText = texts[150] + " $" + cash + " !";
                                    cash = 0L;
                                }
                                exitCode = returnScreen;
                            }
                            returnScreen = 5;
                            resetPageState();
                        }
                    }
                    screenTicks++;
                    break;
                }
            case 34:
                caption = texts[117];
                hudText = texts[112];
                drawTutorialPage();
                if ((keyBits & 0x80010) != 0) {
                    if (coinsCollected < 3) {
                        coinsCollected++;
                        confirmLocked = false;
                    } else {
                        currentScreen = 21;
                    }
                }
                if ((keyBits & 0x100000) != 0) {
                    coinsCollected = 0;
                    currentScreen = 20;
                }
                break;
            case 37:          // Shop
                {
                    hudText = texts[112];
                    caption = texts[116];
                    SpriteSheet.screen = g;
                    SpriteSheet.screen.drawImage(bufferImage, 0, 0, 0);
                    g.setClip(0, 0, 132, 176);
                    buttons[1].frameIndex = 1;
                    drawText(g, 1, 66, titleY - 7, texts[139], 2);
                    int starIndex = texts[140].indexOf('*');
                    drawText(g, 1, 66, titleY + 4, texts[140].substring(0, starIndex), 2);
                    drawText(g, 1, 66, titleY + 15, texts[140].substring(starIndex + 1), 2);
                    buttons[1].frameIndex = 0;
                    drawShopStatus();
                    int starIndex2 = texts[141].indexOf("*");
                    drawText(g, 1, 66, titleY + 32, texts[141].substring(0, starIndex2), 2);
                    drawText(g, 1, 66, titleY + 43, texts[141].substring(starIndex2 + 1), 2);
                    buttons[0].frameIndex = shopCursor == 0 ? 3 : 1;
                    drawText(g, 0, 61, menuY, texts[142], 1);
                    drawText(g, 0, 71, menuY, "$10000", 0);
                    buttons[0].frameIndex = shopCursor == 1 ? 3 : 1;
                    drawText(g, 0, 61, menuY + menuSpacing, texts[143], 1);
                    drawText(g, 0, 71, menuY + menuSpacing, texts[145], 0);
                    buttons[0].frameIndex = shopCursor == 2 ? 3 : 1;
                    drawText(g, 0, 61, menuY + 2 * menuSpacing, texts[144], 1);
                    drawText(g, 0, 71, menuY + 2 * menuSpacing, "$1500000", 0);
                    buttons[0].frameIndex = 0;
                    g.setColor(6684792);
                    g.fillRect(50, 92, 31, 29);
                    g.setColor(12977379);
                    g.drawRect(48, 89, 35, 34);
                    g.setColor(16777215);
                    g.drawRect(49, 90, 33, 32);
                    g.setColor(16711925);
                    g.drawRect(50, 91, 31, 30);
                    switch (shopCursor) {
                        case 0:
                            SpriteSheet.screen.drawImage(iconImage, 62, 103, 20);
                            break;
                        case 1:
                            if (currentBackground != null) {
                                SpriteSheet.currentFrame = 2;
                                currentBackground.paintFrame(2, 60, 100, 0);
                            }
                            break;
                        case 2:
                            specialSprites[7].frameIndex = 1;
                            specialSprites[7].paintFrame(0, 55, 96, 0);
                            break;
                        default:
                            break;
                    }
                    arrowSprite.paintFrame(0, 11, menuY + shopCursor * menuSpacing - 1, 0);
                    if ((keyBits & 0x80010) != 0 || lastKey != -1) {
                        setMusicTrack(4, 1);
                        switch (shopCursor) {
                            case 0:
                                if (lives < 99) {
                                    if (cash > 10000) {
                                        caption = texts[117];
                                        hudText = "";
                                        cash -= 10000L;
                                        lives++;
                                        setMusicTrack(4, 0);
                                        messageText = texts[146];
                                        exitCode = 37;
                                        currentScreen = 38;
                                        saveGame();
                                        break;
                                    }
                                    caption = texts[117];
                                    hudText = "";
                                    messageText = texts[147];
                                    exitCode = 37;
                                    currentScreen = 38;
                                    break;
                                }
                                messageText = texts[251];
                                exitCode = 37;
                                currentScreen = 38;
                                break;
                            case 1:
                                currentBackground = backgroundTiles[0];
                                currentScreen = 39;
                                shopIndex = 0;
                                break;
                            case 2:
                                if (cash > 1500000) {
                                    if ((highScore & 0x80) == 0) {
                                        if (lastKey == -1) {
                                            confirmYes = false;
                                            currentScreen = 40;
                                            confirmReturnState = 37;
                                            break;
                                        }
                                        lastKey = -1;
                                        if (confirmYes) {
                                            caption = texts[117];
                                            hudText = "";
                                            cash -= 1500000L;
                                            setMusicTrack(4, 0);
                                            messageText = texts[148];
                                            exitCode = 37;
                                            currentScreen = 38;
                                            highScore |= 0x80;
                                            saveGame();
                                        }
                                        break;
                                    }
                                    caption = texts[117];
                                    hudText = "";
                                    messageText = texts[210];
                                    exitCode = 37;
                                    currentScreen = 38;
                                    break;
                                }
                                caption = texts[117];
                                hudText = "";
                                messageText = texts[147];
                                exitCode = 37;
                                currentScreen = 38;
                                break;
                            default:
                                break;
                        }
                    }
                    if ((keyBits & 1) != 0) {
                        setMusicTrack(3, 1);
                        if (shopCursor > 0) {
                            shopCursor--;
                        } else {
                            shopCursor = 2;
                        }
                    }
                    if ((keyBits & 2) != 0) {
                        setMusicTrack(3, 1);
                        if (shopCursor < 2) {
                            shopCursor++;
                        } else {
                            shopCursor = 0;
                        }
                    }
                    if ((keyBits & 0x100000) != 0) {
                        currentScreen = 21;
                        setMusicTrack(4, 1);
                        coinsCollected = coinsCollected;
                    }
                    break;
                }
            case 38:          // Message box
                hudText = "";
                caption = texts[117];
                drawMessage(messageText);
                if ((keyBits & 0x80010) != 0) {
                    currentScreen = exitCode;
                }
                break;
            case 39:          // Shop level list
                {
                    hudText = texts[112];
                    caption = texts[116];
                    SpriteSheet.screen.drawImage(bufferImage, 0, 0, 0);
                    drawShopStatus();
                    SpriteSheet.screen.setClip(0, 0, 132, 176);
                    buttons[1].frameIndex = 1;
                    drawText(g, 1, 66, 25, texts[38], 2);
                    if (shopIndex != 0) {
                        arrowSprite.paintFrame(1, 62, 40, 1);
                    }
                    if (shopIndex != 49) {
                        arrowSprite.paintFrame(1, 62, 99, 0);
                    }
                    int firstShown;
                    int lastShown;
                    if (shopIndex >= 2 && shopIndex <= 47) {
                        firstShown = shopIndex - 2;
                        lastShown = shopIndex + 2;
                        listCursor = 2;
                    } else if (shopIndex < 2) {
                        firstShown = 0;
                        lastShown = 4;
                        listCursor = shopIndex;
                    } else {
                        firstShown = 45;
                        lastShown = 49;
                        listCursor = shopIndex - 45;
                    }
                    int row = 0;
                    for (int level = firstShown; level <= lastShown; level++) {
                        if ((shopIndex >= 2 && shopIndex <= 47 || row != shopIndex % 10 % 5)
                                && (shopIndex < 2 || shopIndex > 47 || row != 2)) {
                            buttons[0].frameIndex = 3;
                            drawText(g, 0, 66, 49 + row * 10, levelName(level), 2);
                        } else {
                            buttons[0].frameIndex = 1;
                            drawText(g, 0, 66, 49 + row * 10, levelName(level), 2);
                        }
                        row++;
                    }
                    blinkCounter += 1L;
                    if (blinkCounter % 5 == 0) {
                        g.setColor(16777215);
                    } else {
                        g.setColor(16724471);
                    }
                    g.drawRect(11, 47 + listCursor * 10, 108, 10);
                    if (shopShownGroup != shopIndex / 10) {
                        shopShownGroup = shopIndex / 10;
                        currentBackground = backgroundTiles[shopShownGroup];
                    }
                    g.setColor(16711925);
                    g.drawRect(24, 113, 30, 40);
                    g.setColor(16777215);
                    g.drawRect(23, 112, 32, 42);
                    g.setColor(12977379);
                    g.drawRect(22, 111, 34, 44);
                    g.setColor(6684792);
                    g.fillRect(25, 114, 29, 39);
                    SpriteSheet.currentFrame = shopIndex % 10;
                    int halfWidth = currentBackground.frameWidth() / 2;
                    int halfHeight = currentBackground.frameHeight() / 2;
                    SpriteSheet.screen.setClip(0, 0, 132, 176);
                    currentBackground.paintFrame(shopIndex % 10, 40 - halfWidth, 134 - halfHeight, 0);
                    int price = 1500 * (shopIndex + 1);
                    buttons[0].frameIndex = 3;
                    drawText(g, 0, 91, 116, texts[151], 2);
                    buttons[1].frameIndex = 3;
                    drawText(g, 1, 91, 126, "$" + price, 2);
                    int groupBit = spriteIndexForSlot(shopIndex / 10);
                    if ((highScore & 1 << groupBit) == 0) {
                        buttons[0].frameIndex = 3;
                        drawText(g, 0, 91, 146, texts[152], 2);
                    } else {
                        buttons[0].frameIndex = 3;
                        if (levelCleared[shopIndex]) {
                            drawText(g, 0, 91, 146, texts[153], 2);
                        } else {
                            drawText(g, 0, 91, 146, texts[154], 2);
                        }
                    }
                    if ((keyBits & 1) != 0) {
                        setMusicTrack(3, 1);
                        if (shopIndex > 0) {
                            shopIndex--;
                        } else {
                            shopIndex = 49;
                        }
                    }
                    if ((keyBits & 2) != 0) {
                        setMusicTrack(3, 1);
                        if (shopIndex < 49) {
                            shopIndex++;
                        } else {
                            shopIndex = 0;
                        }
                    }
                    if ((keyBits & 0x100000) != 0) {
                        setMusicTrack(4, 1);
                        currentScreen = 37;
                        currentBackground = backgroundTiles[0];
                        jumpPower = 0;
                        keyBits = 0;
                    }
                    shopGroup = shopIndex / 10;
                    if ((keyBits & 0x80010) == 0 && lastKey == -1) {
                        break;
                    }
                    setMusicTrack(4, 1);
                    if ((highScore & 1 << groupBit) != 0) {
                        if (cash >= price) {
                            if (levelCleared[shopIndex]) {
                                caption = texts[117];
                                hudText = "";
                                messageText = texts[153];
                                exitCode = 39;
                                currentScreen = 38;
                                break;
                            }
                            if (lastKey == -1) {
                                confirmYes = false;
                                currentScreen = 40;
                                confirmReturnState = 39;
                                break;
                            }
                            lastKey = -1;
                            if (confirmYes) {
                                levelCleared[shopIndex] = true;
                                cash -= price;
                                messageText = texts[155] + levelName(shopIndex) + texts[156];
                                setMusicTrack(4, 0);
                                exitCode = 39;
                                caption = texts[117];
                                hudText = "";
                                currentScreen = 38;
                                // Buying the last entry of a group completes that group
                                boolean groupComplete = true;
                                for (int k = 0; k < 10; k++) {
                                    groupComplete &= levelCleared[k + shopGroup * 10];
                                }
                                if (groupComplete && !groupDone[shopGroup]) {
                                    if (shopGroup != 4) {
                                        playJingle(2);
                                        groupStory = true;
                                        currentScreen = 41;
                                        pageCount = countPages(73 + shopGroup * 2, 0);
                                        pageCount = countPages(73 + shopGroup * 2 + 1, pageCount);
                                        groupDone[shopGroup] = true;
                                        previousWorld = worldIndex;
                                        worldIndex = shopGroup;
                                    } else {
                                        messageText = texts[73 + shopGroup * 2];
                                        exitCode = 39;
                                        currentScreen = 38;
                                        groupDone[shopGroup] = true;
                                    }
                                }
                                saveGame();
                            }
                            break;
                        }
                        messageText = texts[147];
                        caption = texts[117];
                        hudText = "";
                        if (levelCleared[shopIndex]) {
                            messageText = texts[153];
                        }
                        exitCode = 39;
                        currentScreen = 38;
                        break;
                    }
                    caption = texts[117];
                    hudText = "";
                    messageText = texts[157];
                    exitCode = 39;
                    currentScreen = 38;
                    break;
                }
            case 40:          // Yes/No confirmation
                {
                    caption = texts[116];
                    hudText = "";
                    SpriteSheet.screen.setColor(4456538);
                    SpriteSheet.screen.fillRect(16, 70, 100, 50);
                    SpriteSheet.screen.setColor(16776960);
                    SpriteSheet.screen.drawRect(16, 70, 100, 50);
                    SpriteSheet.screen.setColor(7995628);
                    SpriteSheet.screen.drawRect(14, 68, 104, 54);
                    SpriteSheet.screen.setColor(3724031);
                    SpriteSheet.screen.drawRect(15, 69, 102, 52);
                    SpriteSheet.screen.setColor(2765820);
                    SpriteSheet.screen.drawRect(16, 70, 100, 50);
                    buttons[0].frameIndex = 3;
                    int offsetY = 0;
                    if (confirmReturnState != 20 && confirmReturnState != 7) {
                        drawText(SpriteSheet.screen, 0, 66, 80, texts[138] + " ?", 2);
                    } else {
                        drawText(SpriteSheet.screen, 0, 66, 80, texts[138], 2);
                        drawText(SpriteSheet.screen, 0, 66, 88, texts[182], 2);
                    }
                    if (confirmYes) {
                        buttons[1].frameIndex = 4;
                        drawText(g, 1, 43, 101 + offsetY, texts[36], 0);
                    } else {
                        drawText(g, 0, 43, 102 + offsetY, texts[36], 0);
                    }
                    if (!confirmYes) {
                        buttons[1].frameIndex = 4;
                        drawText(g, 1, 89, 101 + offsetY, texts[37], 1);
                    } else {
                        buttons[0].frameIndex = 3;
                        drawText(g, 0, 89, 102 + offsetY, texts[37], 1);
                    }
                    if ((keyBits & 0xc) != 0) {
                        confirmYes = !confirmYes;
                        setMusicTrack(3, 1);
                    }
                    if ((keyBits & 0x100000) != 0 && (confirmReturnState == 7 || confirmReturnState == 39)) {
                        keyBits = 16;
                        confirmYes = false;
                    }
                    if ((keyBits & 0x80010) != 0) {
                        setMusicTrack(4, 1);
                        if (confirmReturnState != 20 && confirmReturnState != 7 && confirmReturnState != 47) {
                            currentScreen = confirmReturnState;
                        } else if (confirmYes) {
                            if (confirmReturnState == 47) {
                                drawMessage(texts[250]);
                                currentScreen = 52;
                            } else {
                                currentScreen = -1;
                            }
                        } else {
                            if (confirmReturnState == 20) {
                                currentScreen = 20;
                                coinsCollected = 0;
                            } else {
                                currentScreen = 7;
                            }
                            if (confirmReturnState == 47) {
                                currentScreen = confirmReturnState;
                            }
                        }
                        lastKey = 0;
                    }
                    break;
                }
            case 41:          // Story pages after completing a shop group
                {
                    hudText = texts[149];
                    caption = texts[198];
                    SpriteSheet.screen = g;
                    SpriteSheet.screen.drawImage(bufferImage, 0, 0, 0);
                    drawStoryPage(g);
                    boolean skipAll = false;
                    if (screenTicks >= 10 && (keyBits & 0x100000) != 0) {
                        pageIndex = pageCount - 1;
                        skipAll = true;
                    }
                    if (screenTicks >= 10 && (keyBits & 0x80010) != 0 || skipAll) {
                        pageIndex++;
                        if (pageIndex == pageCount) {
                            pagesShown++;
                            resetPageState();
                            currentScreen = 39;
                            scrollOffset = 0;
                            shopGroup = worldIndex;
                        }
                    }
                    screenTicks++;
                    break;
                }
            case 42:          // Bonus panel after a level
                blockMap.paint(g, true);
                hudText = "";
                caption = texts[117];
                drawTimer(g, false);
                if (showBonusPanel) {
                    switch (bonusType) {
                        case 0:
                            if (hasBonus) {
                                bonusAmount = 0;
                            }
                            break;
                        case 1:
                            if ((int) timeLeft / 1000 < 120) {
                                bonusAmount = 0;
                            }
                            break;
                        case 2:
                            if (bonusFlag != 0) {
                                bonusAmount = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    if (bonusAmount == 0) {
                        currentScreen = 14;
                        break;
                    }
                    buttons[0].frameIndex = 1;
                    g.setColor(4456538);
                    g.fillRect(2, 60, 127, 50);
                    g.setColor(7995628);
                    g.drawRect(0, 58, 131, 54);
                    g.setColor(3724031);
                    g.drawRect(1, 59, 129, 52);
                    g.setColor(2765820);
                    g.drawRect(2, 60, 127, 50);
                    buttons[1].frameIndex = 3;
                    buttons[0].frameIndex = 1;
                    if (bonusAmount == 0) {
                        drawText(g, 1, 66, 71, texts[104], 2);
                    } else {
                        drawText(g, 1, 66, 71, texts[105], 2);
                    }
                    drawText(g, 0, 66, 85, bonusNames[bonusType], 2);
                    drawText(g, 0, 66, 95, texts[163] + "$" + bonusAmount, 2);
                    buttons[0].frameIndex = 0;
                    if ((keyBits & 0x80010) != 0) {
                        currentScreen = 14;
                        spawnCounter = 0L;
                        levelEndType = 0;
                        cash += bonusAmount;
                    }
                    break;
                }
                currentScreen = 14;
                levelEndType = 0;
                spawnCounter = 0L;
                break;
            case 43:
                drawExtraScreen();
                hudText = texts[112];
                caption = "";
                if ((keyBits & 0x100000) != 0) {
                    currentScreen = 20;
                    coinsCollected = 0;
                    closeExtraScreen();
                }
                if ((keyBits & 0x80010) != 0) {}
                break;
            case 44:          // Ending
                if (!endingShown) {
                    drawEnding();
                }
                hudText = "";
                caption = texts[117];
                if ((keyBits & 0x80010) == 0 && !endingShown) {
                    break;
                }
                endingShown = true;
                currentScreen = 21;
                saveGame();
                currentBackground = null;
                SpriteSheet.screen = g;
                break;
            case 45:
                drawBonusModeScreen();
                hudText = texts[112];
                if (allUnlocked) {
                    caption = texts[117];
                } else {
                    caption = "";
                }
                if ((keyBits & 0x100000) != 0) {
                    currentScreen = 21;
                    coinsCollected = 0;
                }
                if ((keyBits & 0x80010) != 0 && allUnlocked) {
                    bonusStage = 0;
                    worldIndex = 5 + bonusStage;
                    bonusMode = true;
                    BoardGenerator.ready = false;
                    bonusUnlocked = true;
                    currentScreen = 13;
                }
                break;
            case 47:          // Options menu
                {
                    hudText = "";
                    caption = texts[116];

                    lastKey = -1;

                    menuItems[0] = texts[102];
                    menuItems[1] = texts[170];
                    menuItems[2] = texts[172];

                    g.setClip(0, 0, 132, 176);
                    g.drawImage(ensureImage(titleImage, true), 0, 0, 20);

                    g.setClip(0, 0, 132, 176);
                    arrowSprite.paintFrame(1, 85, 100, 1);
                    arrowSprite.paintFrame(1, 85, 148, 0);

                    int startIdx = 0;
                    int endIdx = 0;

                    // Draw the previous, current and next entries
                    for (int row = -1; row < 2; row++) {
                        String lStr = "";

                        int menuState3 = coinsCollected + row;
                        if (menuState3 < 0) {
                            menuState3 = 2;
                        } else if (menuState3 >= 3) {
                            menuState3 = 0;
                        }
                        if (menuState3 == 0) {
                            lStr = soundOn ? texts[3] : texts[4];
                        }

                        if (row == 0) {
                            buttons[1].frameIndex = 3;
                        } else {
                            buttons[1].frameIndex = 4;
                        }
                        drawText(g, 1, 88, 122 + row * 12, menuItems[menuState3] + lStr, 2);
                    }

                    if ((keyBits & 2) != 0) {
                        setMusicTrack(3, 1);
                        if (coinsCollected < 2) {
                            coinsCollected++;
                        } else {
                            coinsCollected = 0;
                        }
                    }

                    if ((keyBits & 1) != 0) {
                        setMusicTrack(3, 1);
                        if (coinsCollected > 0) {
                            coinsCollected--;
                        } else {
                            coinsCollected = 2;
                        }
                    }

                    if ((keyBits & 0x80010) != 0) {
                        setMusicTrack(4, 1);
                        switch (coinsCollected) {
                            case 0:
                                soundOn = !soundOn;
                                if (!soundOn) {
                                    stopMidi();
                                }
                                break;
                            case 1:
                                if (lastKey == -1) {
                                    confirmYes = false;
                                    currentScreen = 40;
                                    confirmReturnState = 47;
                                }
                                break;
                            case 2:  // Back
                                currentScreen = 20;
                                menuItems[0] = texts[0];
                                if (noSaveData) {
                                    menuItems[1] = texts[1];
                                } else {
                                    menuItems[1] = texts[2];
                                }
                                menuItems[2] = texts[171];
                                saveGame();
                                coinsCollected = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            case 48:
                drawIntroScreen(g);
                if (menuAnim < 20) {
                    menuAnim++;
                }
                drawLoadingScreen(g, 80 + menuAnim);
                break;
            case 49:          // Stage overview
                {
                    hudText = texts[112];
                    caption = texts[117];
                    SpriteSheet.screen = g;
                    if (phase == 0) {
                        drawLevelBackground(Board.backgroundImage, Board.bufferGraphics, worldIndex, false);
                        SpriteSheet.screen = g;
                        phase++;
                    }
                    g.setClip(0, 0, 132, 176);
                    SpriteSheet.screen.drawImage(Board.backgroundImage, 0, 0, 0);

                    loadFrame(worldIndex);
                    int stageWidth = frameImage.getWidth();
                    int stageHeight = frameImage.getHeight();
                    g.drawImage(frameImage, 132 - stageWidth, 176 - stageHeight, 0);

                    g.drawImage(thumbImages[worldIndex], 11, 21, 0);

                    g.setColor(levelColors[worldIndex]);
                    g.drawLine(11, 96, 70, 96);
                    g.drawLine(11, 141, 70, 141);

                    // Stage name
                    buttons[1].frameIndex = 3;
                    drawText(g, 1, 66, 3, texts[22 + spriteIndexForSlot(worldIndex)], 2);

                    // Stage description
                    buttons[0].frameIndex = 0;
                    int starIndex = texts[227 + worldIndex * 2].indexOf("*");
                    int length = texts[227 + worldIndex * 2].length();

                    drawText(g, 0, 11, 78, texts[227 + worldIndex * 2].substring(0, starIndex), 0);
                    drawText(g, 0, 11, 87, texts[227 + worldIndex * 2].substring(starIndex + 1, length), 0);

                    // Cleared status bar
                    g.setColor(-1303574);
                    g.fillRect(11, 129, 44, 8);

                    g.setColor(16777215);
                    g.drawRect(11, 129, 44, 8);

                    int rating = 0;
                    int x = 0;

                    for (int cl = 0; cl < 10; cl++) {
                        if (levelCleared[worldIndex * 10 + cl]) {
                            x++;
                            g.setColor(16777215);
                            g.fillRect(13 + 4 * cl + 1, 131, 3, 5);
                        } else {
                            g.setColor(11512496);
                            g.fillRect(13 + 4 * cl + 1, 131, 3, 5);
                        }
                    }

                    drawText(g, 0, 11, 120, texts[237] + x, 0);
                    if (x == 10) {
                        rating = 3;
                    } else if (highestLevel - worldIndex * 10 > 10) {
                        rating = 2;
                    } else if (highestLevel - worldIndex * 10 > 5) {
                        rating = 1;
                    }

                    drawText(g, 0, 11, 99, texts[238], 0);
                    drawText(g, 0, 11, 108, texts[245 + rating], 0);

                    drawText(g, 0, 71, 145, texts[239], 1);
                    drawText(g, 0, 71, 154, texts[240 + worldIndex], 1);

                    if ((keyBits & 0x80010) != 0) {
                        resetPageState();
                        currentScreen = 13;
                    }

                    if ((keyBits & 0x100000) != 0) {
                        resetPageState();
                        currentScreen = 21;
                    }
                    break;
                }
            case 50:          // End-of-level sequence
                hudText = "";
                caption = "";
                if (spawnCounter < 1000) {
                    // Remove one remaining block per frame, lowest row first
                    boolean allCleared = true;
                    for (int row = Board.rows - 1; row >= 0; row--) {
                        if (allCleared) {
                            for (int col = 0; col < Board.columns; col++) {
                                if (Board.cells[col][row] != 0) {
                                    allCleared = false;
                                    Board.dirty = true;
                                    Board.cells[col][row] = 0;
                                    Particle particle = new Particle(heroSprite3);
                                    particle.setPosition((col + Board.columnOffset) * 2560 + 2816, (row + Board.rowOffset) * 1280 + 5376);
                                    addParticle(particle);
                                    break;
                                }
                            }
                        }
                    }
                    if (allCleared) {
                        spawnCounter = System.currentTimeMillis();
                    }
                    blockMap.paint(g, true);
                    paddle.paint(g, false);
                } else if (System.currentTimeMillis() - spawnCounter < 4000) {
                    blockMap.paint(g, true);
                    switch (levelEndType) {
                        case 0:
                            drawText(g, 1, 66, 90, texts[249], 2);
                            drawText(g, 1, 66, 100, texts[106], 2);
                            break;
                        case 1:
                        case 4:
                            drawText(g, 1, 66, 95, texts[165], 2);
                            break;
                        case 2:
                            drawText(g, 1, 66, 90, texts[249], 2);
                            drawText(g, 1, 66, 100, texts[107], 2);
                            drawText(g, 1, 66, 110, texts[108], 2);
                            break;
                        default:
                            break;
                    }
                    spawnCounter += 1L;
                    Particle particle;
                    if (spawnCounter % 2 == 0) {
                        particle = new Particle(heroSprite3);
                    } else {
                        particle = new Particle(altBallSprite);
                    }
                    particle.setPosition(16896 + random.nextInt() % 8960, 22528 + random.nextInt() % 8960);
                    addParticle(particle);
                    paddle.speed = 0;
                    paddle.paint(g, false);
                } else if (paddle.x >= 2816 && paddle.x <= 30720) {
                    // Paddle leaves the playfield
                    blockMap.paint(g, true);
                    int facing = 0;
                    int halfWidth = laneOffsets[paddle.sizeIndex] << 8;
                    g.setClip(12, 30, 107, 176);
                    spawnCounter += 1L;
                    if (spawnCounter < 4) {
                        paddle.setFacing(!exitLeft);
                        if (exitLeft) {
                            paddle.x -= 1536;
                            if (paddle.x - halfWidth > 2816) {
                                paddle.x = 2816 + halfWidth;
                                paddle.speed = 0;
                            }
                        } else {
                            paddle.x += 1536;
                            if (paddle.x + halfWidth < 30720) {
                                paddle.x = 30720 - halfWidth;
                                paddle.speed = 0;
                            }
                        }
                    } else if (spawnCounter < 10) {
                        paddle.setFacing(facing == 0);
                    } else {
                        paddle.setFacing(exitLeft);
                        if (!exitLeft) {
                            paddle.x -= 6144;
                        } else {
                            paddle.x += 6144;
                        }
                    }
                    paddle.paint(g, false);
                    SpriteSheet.screen.setClip(0, 0, 132, 176);
                    SpriteSheet.screen.setColor(levelColors[bonusUnlocked ? bonusStage - 1 : worldIndex]);
                    SpriteSheet.screen.fillRect(0, 176, 5, 15);
                    SpriteSheet.screen.fillRect(170, 176, 7, 15);
                    hudRenderer.frameIndex = bonusUnlocked ? bonusStage : worldIndex + 1;
                    for (int i = 31; i < 34; i++) {
                        hudRenderer.paintFrame(0, 4, 21 + i * 5, 0);
                        hudRenderer.paintFrame(0, 120, 21 + i * 5, 2);
                    }
                } else {
                    g.setClip(0, 0, 132, 176);
                    switch (levelEndType) {
                        case 0:
                            currentScreen = 42;
                            break;
                        case 1:
                            currentScreen = 27;
                            break;
                        case 2:
                            currentScreen = 21;
                            if (bonusUnlocked) {
                                bonusUnlocked = false;
                                bonusStage--;
                            }
                            resetState();
                            initPlayerStats();
                            setMusicTrack(4, 1);
                            break;
                        case 4:
                            currentScreen = 61;
                            break;
                        default:
                            break;
                    }
                    spawnCounter = System.currentTimeMillis();
                }
                updateParticles();
                switch (levelEndType) {
                    case 0:
                        drawText(g, 1, 66, 90, texts[249], 2);
                        drawText(g, 1, 66, 100, texts[106], 2);
                        break;
                    case 1:
                        drawText(g, 1, 66, 95, texts[165], 2);
                        break;
                    default:
                        break;
                }
                g.setClip(0, 0, 132, 176);
                drawTimer(g, false);
                break;
            case 51:          // Paddle drops back in
                {
                    blockMap.paint(g, true);
                    paddle.paint(g, false);
                    drawTimer(g, false);
                    Particle particle = new Particle(heroSprite3);
                    particle.setPosition(paddle.x - 1024 + random.nextInt() % 2560, paddle.y + random.nextInt() % 1024);
                    addParticle(particle);
                    paddle.speed = 0;
                    if (paddle.y < 48128) {
                        paddle.y += 384;
                    } else {
                        currentScreen = 5;
                        paddle.x = 16896;
                        hudCacheTime = -1L;
                        hudCacheC = -1;
                        hudCacheA = -1;
                        hudCacheB = -1;
                    }
                    updateParticles();
                    break;
                }
            case 52:
                resetSaveData();
                saveGame();
                messageText = texts[197];
                exitCode = confirmReturnState;
                currentScreen = 38;
                gameMode2 = 0;
                break;
            case 53:
                drawLoadingScreen(g, 90);
                continueAfterBonus();
                break;
            case 61:
                hudText = "";
                caption = texts[117];
                blockMap.paint(g, true);
                drawTimer(g, false);
                g.setColor(4456538);
                g.fillRect(2, 60, 127, 60);
                g.setColor(7995628);
                g.drawRect(0, 58, 131, 60);
                g.setColor(3724031);
                g.drawRect(1, 59, 129, 58);
                g.setColor(2765820);
                g.drawRect(2, 60, 127, 56);
                buttons[0].frameIndex = 1;
                buttons[1].frameIndex = 3;
                drawText(g, 1, 66, 70, texts[106], 2);
                drawText(g, 1, 66, 96, texts[163] + " $" + upgradeReward, 2);
                if ((keyBits & 0x80010) != 0) {
                    startLevel(50 + worldIndex);
                    saveGame();
                    currentScreen = 5;
                }
                break;
            default:
                break;
        }
    }
}
