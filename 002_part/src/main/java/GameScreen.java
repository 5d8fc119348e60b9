import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

    static int screenMode = 0;
    static String[] menuItems;
    static String[] helpLines;
    static Graphics bufferGraphics;
    static boolean paused = false;
    static boolean soundEnabled = true;
    static boolean vibrationEnabled = false;
    static boolean firstRun = true;
    static int menuOffset = 0;
    static int speedStep = 0;
    static int currentSpeed = 0;
    static int rampedSpeed = 0;
    static int tickCount = 0;
    static boolean speedRamping = false;
    static boolean speedCapped = false;
    static long speedUpdatedAt = 0L;
    static int speedAdjust = 0;
    static int[] trackColors = {8726653, 2636423, 1998882, 10618627, 12343296};
    static int[] levelMarkers = {19, 22, 31, 35, 39};
    static int[][] spotPositions = {{52, 27}, {14, 48}, {65, 71}, {0, 84}, {33, 130}, {79, 104}, {88, 136}, {93, 55}};
    static int[][] spotLabelPositions = {{60, 24}, {22, 38}, {69, 61}, {11, 74}, {42, 120}, {87, 94}, {92, 126}, {100, 45}};
    static String[] texts;
    static SpriteSheet playerSprite = new SpriteSheet();
    static SpriteSheet opponentSprite = new SpriteSheet();
    static SpriteSheet effectSprite = new SpriteSheet();
    static int playerX;
    static int playerY;
    static int playerFrame;
    static int playerDirection = 1;
    static int targetX;
    static int targetY;
    static boolean targetReached;
    static boolean collided;
    static boolean crashed = false;
    static int crashTicks;
    static SpriteSheet backgroundSprite = new SpriteSheet();
    static SpriteSheet hudSprite = new SpriteSheet();
    static SpriteSheet itemSprite = new SpriteSheet();
    static SpriteSheet obstacleSprite = new SpriteSheet();
    static SpriteSheet arrowSprite = new SpriteSheet();
    static SpriteSheet cursorSprite = new SpriteSheet();
    static int cursorX;
    static int cursorY;
    static int[] imageOffsets;
    static byte[] backgroundData;
    static Image backgroundImage;
    static Image backgroundOverlay;
    static boolean redrawBackground = true;
    static boolean redrawHud = true;
    int viewWidth = 130;
    int viewTop = 11;
    int rowHeight = 31;
    int columnWidth = 20;
    static int animationFrame = 0;
    static int animationTicks = 0;
    static boolean showIntro = true;
    int introStep = 0;
    static int introTicks = 0;
    int selectedIndex = -1;
    String statusMessage = null;
    static long messageShownAt = 0L;
    static boolean messageVisible = false;
    static int scrollOffset = 0;
    static int scrollTarget = 0;
    static int listTop = 0;
    static int listCount = 0;
    static boolean keyLeftHeld;
    static boolean keyRightHeld;
    static boolean keyFireHeld;
    static int repeatDelay = 0;
    static int repeatTicks = 0;
    static boolean inputLocked = false;
    static int lockTicks = 0;
    static boolean softKeySelected = false;
    static int loadingStyle = -1;
    static String[] creditLines;
    static int creditsOffset;
    static int creditsTicks;
    static int popupTicks = 0;
    static boolean popupVisible = false;
    static int popupX = 0;
    static int popupY = 0;
    static int popupType = -1;
    static SpriteSheet popupSprite;
    static SpriteSheet[] fonts;
    static Image lifeIcon;
    static Image tokenIcon;
    static int[] palette;
    static int[] laneX = new int[5];
    static int[] laneY = new int[5];
    static int[] laneSpeed = new int[5];
    static int[] laneState = new int[5];
    static int laneCount;
    static int activeLane;
    static SpriteSheet carSprite;
    static Car[] cars;
    static int carCount = 0;
    static boolean[] carActive;
    static SpriteSheet pickupSprite;
    static Pickup[] pickups;
    static int pickupCount;
    static SpriteSheet bonusSprite = new SpriteSheet();
    static SpriteSheet shadowSprite;
    static Pickup[] bonuses = new Pickup[5];
    static boolean[] bonusTaken;
    static boolean[] laneBlocked;
    static boolean[] laneVisible;
    static SpriteSheet[] laneSprites = new SpriteSheet[5];
    static SpriteSheet finishSprite;
    static int finishY;
    static int distance;
    static Image finishImage;
    static SpriteSheet smokeSprite;
    static Random random = new Random();
    static int spawnTicks = 0;
    static int menuState;
    static int menuSelection;
    static int menuItemCount;
    static Engine engine;
    static int level;
    static boolean levelComplete = false;
    static Track track;
    static Track nextTrack;
    static int[] levelBaseSpeeds = {832, 832, 896, 896, 1024};
    static int[] levelSpawnRates = {8, 7, 7, 6, 6};
    static int[] levelSpeedSteps = {512, 768, 1024, 1280, 1536};
    static int levelIndex = 0;
    static boolean levelStarted = false;
    static int levelTicks = 0;
    static int matchType = 0;
    static boolean[] levelUnlocked = new boolean[5];
    static boolean firstLevel = true;
    static boolean matchMode = false;
    static int matchRound = 0;
    static boolean demoMode = false;
    static int opponentScore = 0;
    static int playerScore = 0;
    static boolean matchOver = false;
    static int matchTicks = 0;
    static Opponent[] opponents;
    static int opponentCount;
    static int opponentIndex = 0;
    static boolean opponentReady;
    Pickup currentPickup;
    int pickupX = 0;
    int pickupY = 0;
    int pickupFrame;
    int pickupTicks = 0;
    int pickupState = 0;
    int pickupIndex = 0;
    static int lives;
    static int lastKey = -1;
    static long keyPressedAt = -1L;
    static long money = 100L;
    static boolean moneyChanged;
    static int difficulty = 1;
    static boolean musicEnabled = true;
    static boolean effectsEnabled = true;
    static Graphics screenGraphics;
    static int screenWidth;
    static int[] rowOffsets;
    static int[] rowWidths;
    static boolean gameOver = false;
    static boolean gameWon = false;
    static int gameOverTicks;
    static int maxLives = 5;
    static int highScore = 0;
    static boolean highScoreBeaten = false;
    static boolean scoresLoaded = false;
    static String[] scoreNames = new String[4];
    static int scoreRank;
    static int scoreValue;
    static boolean enteringName = false;
    static int nameCursor = 0;
    static long nameKeyAt = 0L;
    static int nameKey;
    static int nameKeyPresses;
    static String playerName;
    static boolean nameConfirmed = false;
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    static SpriteSheet logoSprite = new SpriteSheet();
    static byte[][] levelData = new byte[5][];
    static SpriteSheet[] spotSprites = new SpriteSheet[8];
    static boolean timerEnabled = true;
    static boolean timerExpired = false;
    static long timeLeftMs = 180000L;
    static long timerStartedAt;
    static boolean timerPaused = false;
    static Image[] levelImages = new Image[5];
    static Image splashImage = null;
    static byte[][] levelImageData = new byte[5][];
    static Image menuImage = null;
    static Image frameImage;
    static Image arrowImage;
    static SpriteSheet frameSprite;
    static String leftSoftKeyLabel = "";
    static String rightSoftKeyLabel = "";
    static Font loadingFont = Font.getFont(64, 1, 0);
    static long shownMoney;
    static int shownSecond;
    static int shownPlayerScore;
    static int shownOpponentScore;
    static int shownLives;
    static long bonusTickAt = 0L;
    static boolean hudDirty = false;
    static boolean hudLocked = false;
    static boolean scoreHudShown = false;
    static boolean bonusEnded = false;
    static boolean drawingHudBar = false;
    static int bonusCount = 0;
    static int bonusType = 0;
    static int bonusX = 0;
    static int bonusY = 0;
    static int bonusLevel = 1;
    static String bonusText = "";
    static boolean bonusVisible = false;
    static boolean doubleBonusActive = false;
    static int doubleBonusSeconds = 0;
    static int scoreMultiplier = 1;
    static int comboCount = 0;
    static SpriteSheet comboSprite;
    static Image comboImage;
    static int shakeTicks = 0;
    static int shakeX = 0;
    static int shakeY = 0;
    static int blinkTicks = 0;
    static boolean blinkOn = true;
    static int[][] lightColors = {{3182832, 53488, 15790320, 53488, 3182832}, {61552, 11595824, 15790288, 11595824, 61552},
            {12644352, 15790112, 15790288, 15790112, 12644352}, {61552, 11595824, 15790288, 11595824, 61552}};
    int textX;
    int textY;
    static StringBuffer[] wrappedTexts = new StringBuffer[12];
    static boolean textWrapped = false;
    public static char lineBreak = '\\';
    public static int textAnchor = 0;
    public static int textFont = 0;
    public static boolean centerVertically = false;
    public static boolean autoResetStyle = true;
    public static final int[] lineHeights = {8, 10, 10};
    static long lastFrameAt = 0L;
    int[] tabStops = {0, 28, 46, 66, 77};
    static int pressedKey = -1;
    static int releasedKey = -1;
    static int[] fireColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    static int[] scanline = new int[320];
    static int fireTicks = 0;
    static boolean fireVisible;
    static boolean fireEnabled = true;
    static int dialogType = -1;
    static String dialogText = null;
    static int dialogTicks = 0;
    static int dialogResult;
    static int loadProgress = 0;
    static byte[] recordBuffer = new byte[150];
    static int savedLevel;
    static int savedMoney;
    static int pressedKeys;
    static int heldKeys;
    static int releasedKeys;
    static int keyRepeat;
    static int gameKey;
    static int lastGameKey;
    static int frameDelay = 10;
    static int gameState = 0;
    static boolean stateChanged = false;
    static int frameTimeMs = 55;
    static boolean running = false;
    static boolean hidden = false;
    static boolean exitRequested = false;
    static long hiddenAt = 0L;
    static GameScreen instance;
    static byte[][] resourceData;
    static int[] resourceOffsets;
    static int[] resourceSizes;
    static int[] frameX;
    static int[] frameY;
    static int[] frameWidths;
    static int[][] frameRects;
    static int[][] animations;
    static boolean profiling = false;
    static long frameStart = 0L;
    static long startTime = System.currentTimeMillis();
    static long elapsed = 0L;
    static long pauseStart = 0L;
    static long pausedTotal = 0L;
    static long lastUpdate = 0L;
    static Player player;
    static ByteArrayInputStream[] soundStreams;
    static byte[][] soundData;
    static String soundType;
    static int currentSound;
    static int[] soundLengths;
    static byte[][] musicData;
    int soundTicks = 0;
    int soundRepeat = 0;
    static int vibrateTicks = 0;
    static final int[] keyMap = {0, 8, 3, 5, 4, 2, 10, 1};
    static int queuedSound = -1;
    private static String serverAddress = null;
    static String gameId = null;
    static String versionText = null;
    static String operatorName = null;
    private static String deviceModel = null;
    private static String playerId = null;
    public static String shopUrl = null;
    private static String requestText = null;
    private static String responseText = null;
    private static String errorText = null;
    private static String titleText = null;
    private static String promptText = null;
    private static String okText = null;
    private static String cancelText = null;
    private static cMIDlet midlet = null;
    public static boolean connecting = false;
    public static boolean connected = false;
    public static boolean requestFailed = false;
    public static boolean requestDone = false;
    public static int responseCode = -1;
    public static int requestStep = 0;
    public static boolean waitingResponse = false;
    public static long requestStartedAt = 0L;
    private static int requestTimeout = 600;
    private static final int[] menuColumns = {0, 28, 37};
    private static Thread thread = null;
    private static GameScreen current = null;
    private static String formName = null;
    private static String formCode = null;
    private static String formStatus = null;
    private static String formHelp = null;
    private static boolean formShown = false;
    private static String formTitle = null;
    private static String formMessage = null;
    private static String[] formChoices = null;
    private static TextField nameField = null;
    private static ChoiceGroup choiceGroup = null;
    private static Command okCommand = null;
    private static Command backCommand = null;
    private static InputScreen inputScreen = null;
    public static boolean adShown = false;
    public static Image adImage = null;
    static boolean adLoaded = false;
    static boolean adEnabled = true;
    private static int adHeight = 160;
    public static int adX;
    public static int adTop = 30;
    static int adTicks = 0;
    public static long adShownAt = 0L;
    public static int adIndex = 0;
    private static int adCount = 0;
    private static int adClicks = 0;
    public static int adState = -1;
    static char[][] keypadChars = {{'0'}, {'1'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'},
            {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'},
            {'w', 'x', 'y', 'z', '9'}};
    static int nameMaxLength = 7;
    static int nameMinLength = 3;
    static char[] nameChars = new char[7];
    static String enteredName = "";
    static String enteredCode = "";
    static int charIndex = 0;
    static int charKey = 0;
    static int charTicks = 0;

    // Works out the current speed from the engine state, ramping it over time when needed.
    static int computeSpeed() {
        int minSpeed = 1024 + 5 * level;
        if (!matchMode && !demoMode && !Training.active) {
            int power = Engine.power;
            if (power != Engine.maxPower) {
                power = Engine.power - (Engine.maxPower - Engine.power) * 4 / 5;
            }
            int speed = 1945 - (1945 - minSpeed) * power / Engine.maxPower;
            if (speed > 1945) {
                speed = 1945;
            }
            if (speed - currentSpeed > (1945 - minSpeed) / Engine.maxPower && !speedRamping) {
                speed = currentSpeed + (1945 - minSpeed) / Engine.maxPower;
                speedCapped = true;
            }
            speedStep = (speed - 1024 + 5 * level) / 25;
            if (!speedRamping) {
                if (System.currentTimeMillis() - speedUpdatedAt <= 500 && speedUpdatedAt != 0) {
                    if (currentSpeed < minSpeed) {
                        currentSpeed = minSpeed;
                    }
                    return currentSpeed;
                }
                speedUpdatedAt = System.currentTimeMillis();
                if (speedAdjust != 0) {
                    speed += speedAdjust * 256;
                    if (speed < minSpeed) {
                        speed = minSpeed;
                    }
                    if (speed > 1945) {
                        speed = 1945;
                    }
                }
                currentSpeed = speed;
                return speed;
            }
            if (speedUpdatedAt == 0) {
                return minSpeed;
            }
            int seconds = 1;
            if (speedUpdatedAt != 0) {
                seconds = (int) ((System.currentTimeMillis() - speedUpdatedAt) / 1000);
            }
            if (seconds <= 25) {
                rampedSpeed = speedStep * seconds + 1024 + 5 * level;
                currentSpeed = rampedSpeed;
            } else {
                speedRamping = false;
                speedUpdatedAt = System.currentTimeMillis();
            }
            return rampedSpeed;
        }
        int speed = 2048;
        if (speedAdjust != 0) {
            speed += speedAdjust * 256;
            if (speed < minSpeed) {
                speed = minSpeed;
            }
            if (speed > 1945) {
                speed = 1945;
            }
        }
        return speed;
    }

    public static int sign(int value) {
        return value >= 0 ? 1 : -1;
    }

    // Reads an unsigned little-endian 16-bit value.
    public static int readShortLE(byte[] data, int offset) {
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
    }

    // Reads a little-endian 32-bit value.
    public static int readIntLE(byte[] data, int offset) {
        return data[offset + 0] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }

    static Image restoreImage(Image image, boolean recreate) {
        if (image == null) {
            backgroundOverlay = null;
            backgroundImage = null;
            if (recreate) {
                backgroundImage = Image.createImage(backgroundData, 0, backgroundData.length);
                image = backgroundImage;
            }
        }
        return image;
    }

    // Moves the menu selection with the pressed keys; returns true when an item is chosen.
    static boolean handleMenuKeys(int itemCount) {
        if ((pressedKeys & 5) != 0) {
            playSound(3, 1);
            menuSelection--;
        }
        if ((pressedKeys & 0xa) != 0) {
            playSound(3, 1);
            menuSelection++;
        }
        if (menuSelection < 0) {
            menuSelection = itemCount - 1;
        }
        if (menuSelection == itemCount) {
            menuSelection = 0;
        }
        boolean chosen = (pressedKeys & 0x80010) != 0;
        softKeySelected = false;
        if ((pressedKeys & 0x100000) != 0) {
            chosen = true;
            softKeySelected = true;
        }
        if (chosen && gameState != 5) {
            playSound(4, 1);
        }
        return chosen;
    }

    static void drawSoftKeys(Graphics graphics) {
        if (leftSoftKeyLabel.compareTo("") == 0 && rightSoftKeyLabel.compareTo("") == 0) {
            return;
        }
        SpriteSheet.screen = graphics;
        graphics.setClip(0, 0, 132, 176);
        fonts[0].style = 1;
        if (leftSoftKeyLabel.compareTo("") != 0) {
            drawText(graphics, 0, 1, 169, leftSoftKeyLabel, 0);
        }
        if (rightSoftKeyLabel.compareTo("") != 0) {
            drawText(graphics, 0, 131, 169, rightSoftKeyLabel, 1);
        }
    }

    static void drawLoadingScreen(Graphics graphics, int percent) {
        rightSoftKeyLabel = "";
        leftSoftKeyLabel = "";
        int offsetY = 0;
        int offsetX = 0;
        if (loadingStyle == -1) {
            graphics.setClip(0, 0, 132, 176);
            graphics.setColor(4456538);
            graphics.fillRect(0, 0, 132, 176);
            fonts[1].style = 1;
            drawText(graphics, 1, 66, 78, texts[82], 2);
            fonts[1].style = 0;
        } else {
            offsetY = 80;
            offsetX = 49;
            graphics.setColor(0);
            graphics.setFont(loadingFont);
            // Outline first, then the text itself
            graphics.drawString("Chargement", 65, 74 + offsetY, 17);
            graphics.drawString("Chargement", 67, 74 + offsetY, 17);
            graphics.drawString("Chargement", 66, 74 + offsetY - 1, 17);
            graphics.drawString("Chargement", 66, 74 + offsetY + 1, 17);
            graphics.setColor(16730112);
            graphics.drawString("Chargement", 66, 74 + offsetY, 17);
        }
        offsetY -= 2;
        if (loadingStyle != -1) {
            offsetX -= 10;
            graphics.setColor(0);
            graphics.drawRect(offsetX - 1, 93 + offsetY - 1, 56, 4);
            graphics.setColor(16730112);
            graphics.drawRect(offsetX, 93 + offsetY, 54, 2);
            graphics.setColor(16777215);
            graphics.fillRect(1 + offsetX, 94 + offsetY, percent * 54 / 100 - 1, 1);
        } else {
            graphics.setColor(7995628);
            graphics.drawRect(40, 98 + offsetY, 52, 7);
            graphics.setColor(3724031);
            graphics.drawRect(39, 97 + offsetY, 54, 9);
            graphics.setColor(2765820);
            graphics.drawRect(38, 96 + offsetY, 56, 11);
            graphics.setColor(16777215);
            graphics.fillRect(41, 101 + offsetY, percent * 54 / 100 - 3, 2);
            graphics.setColor(11534335);
            graphics.drawLine(41, 100 + offsetY, 40 + percent * 54 / 100 - 3, 100 + offsetY);
            graphics.drawLine(41, 103 + offsetY, 40 + percent * 54 / 100 - 3, 103 + offsetY);
            graphics.setColor(3724031);
            graphics.drawLine(41, 99 + offsetY, 40 + percent * 54 / 100 - 3, 99 + offsetY);
            graphics.drawLine(41, 104 + offsetY, 40 + percent * 54 / 100 - 3, 104 + offsetY);
        }
    }

    // Tells whether any value shown on the HUD changed since it was last drawn.
    static boolean hudNeedsRedraw() {
        int secondDigit = (int) timeLeftMs / 1000 % 10;
        if (!matchMode) {
            if (shownSecond == secondDigit && shownMoney == money && shownLives == lives && !doubleBonusActive && !bonusEnded) {
                return false;
            }
        } else if (shownPlayerScore == playerScore && shownOpponentScore == opponentScore) {
            if (!scoreHudShown) {
                scoreHudShown = true;
                return true;
            }
            return false;
        }
        hudDirty = true;
        return true;
    }

    static void drawHud(Graphics graphics, boolean summary) {
        int totalSeconds = (int) timeLeftMs / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        int minutesTens = minutes / 10 % 10;
        int minutesOnes = minutes % 10;
        int secondsTens = seconds / 10 % 10;
        int secondsOnes = seconds % 10;
        if (!matchMode) {
            if (summary) {
                drawingHudBar = false;
                String timeText = String.valueOf(minutesTens + minutesOnes) + ":" + secondsTens + secondsOnes;
                fonts[0].style = 1;
                drawText(graphics, 0, 66, 52, texts[83] + timeText, 2);
                drawText(graphics, 0, 66, 83, texts[84] + "$" + money, 2);
            } else {
                graphics.setClip(0, 0, 132, 30);
                drawingHudBar = true;
                String timeText = String.valueOf(minutesTens + minutesOnes) + ":" + secondsTens + secondsOnes;
                if (bonusEnded) {
                    bonusEnded = false;
                }
                if (doubleBonusActive) {
                    drawText(graphics, 2, 112, 1, timeText, 2);
                    drawText(graphics, 2, 112, 11, "x2: " + (10 - doubleBonusSeconds), 2);
                } else {
                    drawText(graphics, 2, 128, 3, timeText, 1);
                }
                drawText(graphics, 2, 66, 3, "$" + money, 2);
                graphics.drawImage(lifeIcon, 4, 3, 20);
                drawText(graphics, 2, 17, 3, "" + lives, 0);
            }
            drawingHudBar = false;
            // The double bonus lasts ten seconds
            if (doubleBonusActive && System.currentTimeMillis() - bonusTickAt >= 1000) {
                bonusTickAt = System.currentTimeMillis();
                if (doubleBonusSeconds < 10) {
                    doubleBonusSeconds++;
                } else {
                    doubleBonusSeconds = 0;
                    bonusEnded = true;
                    doubleBonusActive = false;
                    scoreMultiplier = 1;
                }
            }
            shownSecond = secondsOnes;
            shownMoney = money;
            shownLives = lives;
        } else if (matchType != 2) {
            if (matchType != 4 && matchType < 5) {
                for (int slot = 0; slot < 10; slot++) {
                    if (playerScore <= slot) {
                        SpriteSheet.screen.drawImage(tokenIcon, 3 + 13 * slot, 3, 20);
                    }
                }
            } else {
                drawText(graphics, 2, 66, 3, "" + playerScore + " : " + opponentScore, 2);
            }
            drawingHudBar = false;
            shownPlayerScore = playerScore;
            shownOpponentScore = opponentScore;
        }
    }

    // Breaks the text into lines of at most the given width by turning spaces into line breaks;
    // underscores become spaces afterwards.
    void wrapText(String text, int width, int line) {
        int position = 0;
        int length = text.length();
        wrappedTexts[line] = new StringBuffer(text);
        int done = 0;
        while (done == 0) {
            position += width;
            if (position >= length) {
                wrappedTexts[line].append('\\');
                done = 1;
            }
            if (done == 0) {
                if (wrappedTexts[line].charAt(position) == ' ') {
                    wrappedTexts[line].setCharAt(position, '\\');
                    continue;
                }
                for (; wrappedTexts[line].charAt(position) != ' '; position--) {}
                wrappedTexts[line].setCharAt(position, '\\');
            }
        }
        for (int index = 0; index < wrappedTexts[line].length(); index++) {
            if (wrappedTexts[line].charAt(index) == '_') {
                wrappedTexts[line].setCharAt(index, ' ');
            }
        }
    }

    static void resetTextStyle() {
        lineBreak = '\\';
        textAnchor = 0;
        textFont = 0;
        centerVertically = false;
    }

    // Draws text split at the line break character, one line per segment.
    static void drawMultilineText(String text, int x, int y) {
        int segmentStart = 0;
        int lineIndex = 0;
        int lineHeight = lineHeights[textFont];
        if (text != null && text.length() != 0) {
            if (centerVertically) {
                int searchFrom = 0;
                int lineCount = text.charAt(0) == lineBreak ? 1 : 0;
                while (searchFrom >= 0) {
                    if ((searchFrom = text.indexOf(lineBreak, searchFrom + 1)) > 0) {
                        lineCount++;
                    }
                }
                y -= lineCount * lineHeight >> 1;
            }
            for (int index = 0; index < text.length(); index++) {
                if (text.charAt(index) == lineBreak) {
                    String segment = text.substring(segmentStart, index);
                    segmentStart = index + 1;
                    drawText(SpriteSheet.screen, textFont, x, y + lineIndex * lineHeight, segment, textAnchor);
                    lineIndex++;
                }
            }
            if (autoResetStyle) {
                resetTextStyle();
            }
        }
    }
}
