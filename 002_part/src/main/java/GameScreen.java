/*
 * Runs a single-screen brick-and-paddle game on a GameCanvas. A thread started by the constructor
 * loops in run, and each frame renderFrame samples keys, lets drawState draw and update the screen
 * named by currentScreen, adds the soft key labels and flushes, padded to about 55 ms. Key events
 * arrive on the event thread and touch only key bit fields, through synchronized methods;
 * everything else lives in static fields shared by all screens. Packed resource files /r0 to /r7
 * are loaded one at a time during the staged boot on screens 10, 36 and 11, so each resource must
 * be taken with getResource before the next pack replaces it. During play drawGameplay moves
 * balls, the paddle, falling items and the bonus-level figures, and hands over to result, story,
 * shop and map screens by setting currentScreen; saveGame and loadProgress keep progress in one
 * scrambled record store entry, and MIDI tracks play through one Player at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    static int screenMode = 0;
    /**
     * Title menu entries, built at load step 7; the options screen (47) overwrites the first three
     * and restoreMenu puts them back. The title screen shows 8 - skipCount of them.
     */
    static String[] menuItems;
    static String[] helpLines;
    /**
     * Graphics of bufferImage, created at load step 2 so drawLevelBackground can paint the framed
     * backdrop into the offscreen image that menu screens copy.
     */
    static Graphics bufferGraphics;
    /**
     * Stored in and restored from the save record; startLevel sets it to true each time a level
     * starts.
     */
    static boolean paused = false;
    static boolean soundEnabled = true;
    static boolean vibrationEnabled = false;
    static boolean firstRun = true;
    static int menuOffset = 0;
    /**
     * Per-second rise used while speedRamping: computeSpeed sets it to (target - floor) / 25, so
     * 25 seconds of ramping climb from the floor to about the target.
     */
    static int speedStep = 0;
    /**
     * Last speed computeSpeed settled on. It is returned again while less than 500 ms have passed,
     * and it limits how far the next value may jump.
     */
    static int currentSpeed = 0;
    /**
     * Speed reported during the ramp after a lost ball; drawGameplay seeds it with 1024 when the
     * last ball is lost.
     */
    static int rampedSpeed = 0;
    static int tickCount = 0;
    /**
     * Set when the last ball is lost. While true, computeSpeed grows the speed with time since
     * launch instead of from the block count, and it clears the flag after 25 seconds.
     */
    static boolean speedRamping = false;
    static boolean speedCapped = false;
    /**
     * Time in ms of the last speed refresh. 0 means no ball has been fired since the ramp began;
     * drawGameplay stamps it on the first fire press.
     */
    static long speedUpdatedAt = 0L;
    /**
     * Net count of speed-up minus slow-down items caught (item kinds 1 and 2). Each unit shifts
     * the computed speed by 256, and losing all balls clears it.
     */
    static int speedAdjust = 0;
    static int[] trackColors = {8726653, 2636423, 1998882, 10618627, 12343296};
    static int[] levelMarkers = {19, 22, 31, 35, 39};
    static int[][] spotPositions = {{52, 27}, {14, 48}, {65, 71}, {0, 84}, {33, 130}, {79, 104}, {88, 136}, {93, 55}};
    static int[][] spotLabelPositions = {{60, 24}, {22, 38}, {69, 61}, {11, 74}, {42, 120}, {87, 94}, {92, 126}, {100, 45}};
    /**
     * String table read by loadMessages from resource 1 of /r7. Nearly every label is picked by
     * index, for example levelName reads from 263 on and the stage overview reads 227 plus twice
     * the world.
     */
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
    static SpriteSheet capsuleSprite = new SpriteSheet();
    static SpriteSheet itemSprite = new SpriteSheet();
    static SpriteSheet obstacleSprite = new SpriteSheet();
    static SpriteSheet arrowSprite = new SpriteSheet();
    static SpriteSheet cursorSprite = new SpriteSheet();
    static int cursorX;
    static int cursorY;
    static int[] imageOffsets;
    static byte[] backgroundData;
    /**
     * Map picture from /r6 (resource 6), which drawWorldMap draws below its top bar.
     */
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
    static int carCount = 0;
    static boolean[] carActive;
    static SpriteSheet pickupSprite;
    static int pickupCount;
    static SpriteSheet bonusSprite = new SpriteSheet();
    static SpriteSheet shadowSprite;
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
    static boolean levelComplete = false;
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
    static int opponentCount;
    static int opponentIndex = 0;
    static boolean opponentReady;
    int pickupX = 0;
    int pickupY = 0;
    int pickupFrame;
    int pickupTicks = 0;
    int pickupState = 0;
    int pickupIndex = 0;
    /**
     * Lives left. drawState caps it at 99 every frame, and when it reaches zero drawGameplay opens
     * the continue offer with it reset to 10.
     */
    static int lives;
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
    /**
     * Used as a bit set: bit n unlocks map slot n for drawWorldMap, drawItemInfo and screen 21.
     * Load step 5 and deleteSaveData set bits 0 and 1, finishing a world sets the bit of the next
     * world's slot, and the 1500000 shop item sets 0x80, the bit of slot 7.
     */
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
    /**
     * Font for the outlined loading label drawn over the splash picture.
     */
    static Font loadingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Values last drawn on the HUD, together with the four fields below; hudNeedsRedraw compares
     * against them, so the bar is repainted only after something changes.
     */
    static long shownMoney;
    static int shownSecond;
    static int shownPlayerScore;
    static int shownOpponentScore;
    static int shownLives;
    /**
     * Time of the last one-second tick of the double bonus countdown in drawTimer.
     */
    static long bonusTickAt = 0L;
    static boolean hudDirty = false;
    static boolean hudLocked = false;
    /**
     * Lets hudNeedsRedraw report one repaint in bonus mode before any score has changed.
     */
    static boolean scoreHudShown = false;
    /**
     * Set when the double bonus runs out, so hudNeedsRedraw forces one more repaint that removes
     * the x2 line; drawTimer clears it on that repaint.
     */
    static boolean bonusEnded = false;
    static boolean drawingHudBar = false;
    static int bonusCount = 0;
    static int bonusType = 0;
    static int bonusX = 0;
    static int bonusY = 0;
    static int bonusLevel = 1;
    static String bonusText = "";
    static boolean bonusVisible = false;
    /**
     * True while the double bonus runs; drawTimer counts doubleBonusSeconds up once per second
     * while it is set.
     */
    static boolean doubleBonusActive = false;
    static int doubleBonusSeconds = 0;
    /**
     * Multiplies the cash paid for caught items (300) and caught pictures (1500). drawTimer puts
     * it back to 1 when the double bonus ends, and so does losing all balls.
     */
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
    /**
     * Output slots of wrapText. Callers keep fixed slots: 0 for splitLines and the intro pages, 4
     * for story pages, 5 for the price screen and 6 for the purchase screen.
     */
    static StringBuffer[] wrappedTexts = new StringBuffer[12];
    static boolean textWrapped = false;
    /**
     * Character at which drawWrappedText ends a line. wrapText always writes a backslash, which is
     * also the default here.
     */
    public static char lineBreak = '\\';
    /**
     * Anchor passed to drawText for each wrapped line: 0 left, 1 right, 2 centred.
     */
    public static int textMode = 0;
    /**
     * Text sheet index used by drawWrappedText; it also picks the line pitch from lineHeights.
     */
    public static int textFont = 0;
    /**
     * When true, drawWrappedText moves the block up by half its height so it centres on the given
     * y.
     */
    public static boolean centerVertically = false;
    /**
     * When true, drawWrappedText calls resetTextStyle after drawing, so the style fields apply to
     * one call only.
     */
    public static boolean autoResetStyle = true;
    /**
     * Line pitch in pixels for each text sheet index: 8 for sheet 0 and 10 for the other two.
     */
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
    /**
     * Plain save record. saveGame fills 107 of its 150 bytes, and loadProgress copies the
     * unscrambled half of the stored record back into it.
     */
    static byte[] recordBuffer = new byte[150];
    static int savedLevel;
    static int savedMoney;
    static int pressedKeys;
    static int heldKeys;
    static int releasedKeys;
    static int keyRepeat;
    static int gameKey;
    static int lastGameKey;
    static int gameState = 0;
    static boolean stateChanged = false;
    static int frameTimeMs = 55;
    static boolean running = false;
    /**
     * True while the canvas is hidden or rendering is paused; renderFrame still samples keys but
     * draws nothing.
     */
    static boolean hidden = false;
    static boolean exitRequested = false;
    static long hiddenAt = 0L;
    /**
     * The one canvas, set by the constructor.
     */
    static GameScreen instance;
    static byte[][] resourceData;
    /**
     * Byte offsets of the entries in the loaded pack; entry n spans resourceOffsets[n] to
     * resourceOffsets[n + 1].
     */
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
    /**
     * The one MIDI player in use; setMusicTrack stops it before creating another, so at most one
     * track sounds.
     */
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
    static int charKey = 0;
    static int charTicks = 0;
    static Image screenImage;
    static int mode = 0;
    static boolean alternateMode = false;
    static boolean allCollected = false;
    static Image hudIcon;
    static boolean[] collected;
    static int messageIndex;
    static int itemCount;
    /**
     * Target of the flame intro, set by screen 36 each frame before drawFlameEffect runs.
     */
    static Graphics effectGraphics;
    /**
     * World whose picture drawStoryPage loaded last; a different worldIndex makes it reload.
     */
    static int loadedLevel = 0;
    static String[] levelMessages = new String[4];
    static int levelMessageIndex;
    /**
     * Stage of the current level in drawGameplay: 0 shows the intro panel, 1 waits for the first
     * launch, 2 and up is play. Screen 49 uses 0 to repaint its backdrop once.
     */
    static int phase = 0;
    static Image inventoryBackground;
    /**
     * Cached decoded world picture; imageIndex names its world, and loadLevelImage reuses it when
     * that world is asked for again.
     */
    static Image levelImage = null;
    static Image slideImage = null;
    static Image panelBackground;
    static Image portraitImage;
    static String firstLine = "";
    static String secondLine = "";
    static boolean drawingHud = false;
    /**
     * Slide position of the story picture and banner, with slideY. resetPageState sets them to 100
     * and 1, and drawStoryPage moves them each frame until slideX reaches 73.
     */
    static int slideX = 0;
    static int slideY = 0;
    static StringBuffer[] textBuffers = new StringBuffer[12];
    /**
     * Set once a screen has wrapped its text; screens clear it when the text must be wrapped
     * again, such as on a new page.
     */
    static boolean textPrepared = false;
    /**
     * Free-running counter bumped by drawMessage and the level list, used to change a frame or
     * outline colour on every tenth or fifth call.
     */
    static long blinkCounter = 0L;
    /**
     * X offsets of the five item names on the inventory screen; drawInventory adds 36 for the
     * first three and -26 for the last two.
     */
    int[] itemOffsets = {0, 28, 46, 66, 77};
    /**
     * Frame counter of the boot flame intro. Screen 36 increments it from -1 and moves on to
     * loading once it passes 43.
     */
    static int effectStep = -1;
    /**
     * Colour of each flame layer; drawFlames uses the first 'layers' entries.
     */
    static int[] flameColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    /**
     * Inset pairs for the flames: 8 layers × 20 rows × 2 ends = 320 values, filled by initFlames.
     */
    static int[] flameLines = new int[320];
    public static long splashStartTime = 0L;
    static int levelEndType = 0;
    static String[] modeNames;
    static Graphics mainGraphics;
    static boolean introShown = false;
    static boolean active = true;
    static boolean isPaused = false;
    static boolean isResumed = false;
    static int menuMode = 0;
    /**
     * Backdrop colour for each world, also used for the two rules on the stage overview.
     */
    static int[] levelColors = {8726653, 2636423, 1998882, 10618627, 12343296};
    /**
     * Paddle width in pixels for paddle levels 0 to 4. upgradePaddle and downgradePaddle step
     * between them, and a held ball is kept within half of it from the paddle centre.
     */
    static int[] paddleWidths = {19, 22, 31, 35, 39};
    /**
     * Where drawWorldMap draws the bobbing marker for each of the 8 map slots.
     */
    static int[][] ballTargetPositions = {
            {60, 24}, {22, 38}, {69, 61}, {11, 74}, {42, 120}, {87, 94}, {92, 126}, {100, 45}};
    static SpriteSheet heroSprite = new SpriteSheet();
    static SpriteSheet menuSprite = new SpriteSheet();
    static SpriteSheet bubbleSprite = new SpriteSheet();
    static boolean chaseMode = false;
    static SpriteSheet cloudSprite = new SpriteSheet();
    static SpriteSheet birdSprite = new SpriteSheet();
    static SpriteSheet kiteSprite = new SpriteSheet();
    static SpriteSheet flagSprite = new SpriteSheet();
    static SpriteSheet buttonSprite = new SpriteSheet();
    /**
     * Encoded title picture (resource 15 of /r1); ensureImage decodes it again whenever titleImage
     * has been dropped.
     */
    static byte[] dataBuffer;
    static Image titleImage;
    static boolean shopFresh = true;
    static boolean fadeOut = true;
    int menuY = 130;
    int menuSpacing = 11;
    int titleY = 31;
    /**
     * Selected shop entry, 0 to 2, wrapping at both ends.
     */
    static int shopCursor = 0;
    /**
     * Row of the highlight in the five-row level list, worked out from shopIndex.
     */
    static int listCursor = 0;
    /**
     * Screen the message box (38) returns to when it is dismissed.
     */
    int exitCode = 0;
    /**
     * Screen that opened the yes/no box (40). For 20, 7 and 47 the box acts on the answer itself;
     * for the others it returns there.
     */
    static int confirmReturnState = 0;
    /**
     * Hand-off flag for confirmations: -1 means no answer pending. The yes/no box sets it to 0
     * when it returns, and the calling screen then reads confirmYes and sets it back to -1.
     */
    int lastKey = -1;
    /**
     * Text of the message box.
     */
    String messageText = null;
    /**
     * Answer chosen in the yes/no box; every opening of the box starts it at false (No).
     */
    static boolean confirmYes = false;
    static int shopGroup = 0;
    /**
     * Selected entry, 0 to 49, of the level list on screen 39. shopIndex / 10 is its group and
     * shopIndex % 10 its picture frame.
     */
    static int shopIndex = 0;
    /**
     * Group whose sheet is in currentBackground on the level list, so the sheet is switched only
     * when the group changes.
     */
    static int shopShownGroup = 0;
    /**
     * Set once the ending panel has been dismissed and saved; while true, screen 44 moves straight
     * on to the map.
     */
    static boolean endingShown;
    /**
     * True while story pages opened by completing a shop group are showing, which makes screen 33
     * skip its progress checks.
     */
    static boolean groupStory;
    static int previousWorld = 0;
    static boolean inStory = false;
    /**
     * Furthest regular level started, saved as four bytes. It enables Continue on the title menu
     * and gates the one-time 1000000 fee for level 40.
     */
    static int highestLevel = 0;
    /**
     * Stage of the boot loader on screen 11: -1 means not started, and the title screen sets it
     * back to -1.
     */
    static int loadStep = -1;
    static String[] bonusNames;
    /**
     * Cash promised by the random level challenge; screen 42 sets it to 0 when the chosen
     * condition failed.
     */
    static int bonusAmount;
    static int bonusFlag = 0;
    /**
     * Set once all five worlds show as cleared on the inventory screen, or by the first key
     * sequence; it lets that screen start the extra bonus tiers.
     */
    static boolean allUnlocked = false;
    /**
     * How many title menu entries are left out. The menu holds 8 - skipCount items, and choices
     * above 5 are shifted up by it so the last entry still reaches case 7.
     */
    static int skipCount = 0;
    static SpriteSheet loadingSprite;
    /**
     * Text sheets used by drawText: 0 and 1 are separate sheets and 2 reuses sheet 1 drawn with
     * frame 3. Their frameIndex is set before many calls, and drawText draws with whatever frame
     * is current.
     */
    static SpriteSheet[] buttons;
    /**
     * Life icon drawn beside the lives count in the HUD and shop, and as the preview of the life
     * item.
     */
    static Image iconImage;
    static Image logoImage;
    static int[] worldScores = new int[5];
    /**
     * Frame counter for the world map blink, incremented on every frame of screen 21.
     */
    static int animFrame;
    /**
     * Selected map slot, 0 to 7. Screen 21 wraps it, and startLevel reads slot 3 to pick the extra
     * bonus tiers.
     */
    static int mapCursor;
    /**
     * 23 flags indexed by falling item kind; the item's message shows on catch only while its flag
     * is false. The first 14 are saved.
     */
    static boolean[] levelCleared2;
    static SpriteSheet explosionSprite;
    static SpriteSheet tileSprite = new SpriteSheet();
    static SpriteSheet heroSprite2;
    static Animator[] effects = new Animator[5];
    /**
     * 50 flags, one per regular level, set when that level's falling picture is caught or its
     * entry is bought on screen 39; all ten of a group complete the group.
     */
    static boolean[] levelCleared;
    /**
     * Five per-world flags set when all ten levels of a world are marked; drawInventory counts
     * them.
     */
    static boolean[] clearedLevels;
    /**
     * Five per-group flags that stop each group's completion story from showing twice.
     */
    static boolean[] groupDone;
    /**
     * One sheet per world whose frames are the level pictures; level n uses frame n % 10.
     */
    static SpriteSheet[] backgroundTiles = new SpriteSheet[5];
    /**
     * Picture sheet of the current world, used for the falling picture and the shop previews.
     */
    static SpriteSheet currentBackground;
    static SpriteSheet ballSheet;
    /**
     * Gameplay frame counter: on every 129th frame all balls except the held one gain 64 in x
     * speed.
     */
    static int drawCounter;
    /**
     * General cursor. It holds the menu selection on several screens, the page on the about and
     * intro screens and the step on screen 13, and during play the paddle speed passed to ball
     * launches.
     */
    static int coinsCollected;
    /**
     * Frames spent on the current story page or in the pause menu; story screens ignore keys for
     * the first 10.
     */
    static int screenTicks;
    /**
     * Block field of the level in play, rebuilt by startLevel and dropped by resetState.
     */
    static Board blockMap;
    /**
     * Level in play: 0 to 49 are regular levels with world = level / 10, bonus levels start as 50
     * + worldIndex, and 60 to 69 is a further range startLevel accepts.
     */
    static int currentLevel;
    /**
     * Player paddle; boss below is the opposing paddle at the top in bonus levels.
     */
    static Vehicle paddle;
    static Vehicle boss;
    static int bonusStage = 0;
    static boolean hardMode = false;
    /**
     * World in play, 0 to 4 for regular worlds; 5 to 9 mark the extra bonus tiers (5 +
     * difficulty2). drawItemInfo rewrites it while the map cursor moves over world slots.
     */
    static int worldIndex = 0;
    /**
     * True while bonus levels run; it switches the HUD, the speed rule, the ball loss rule and the
     * per-world code in drawGameplay.
     */
    static boolean bonusMode = false;
    static int upgradeReward = 0;
    /**
     * True while the extra tiers reached from the inventory screen are being played.
     */
    static boolean bonusUnlocked = false;
    static boolean showPrompt = false;
    static int nextWorldSlot = 0;
    /**
     * Number of live balls in enemies: entries 0 to enemyCount - 1 are live, and a lost ball is
     * removed by moving the last one into its slot.
     */
    static int enemyCount;
    int frameCount = 0;
    /**
     * Money shown in the HUD. drawState caps it at 99999999, and saveGame stores only its low 32
     * bits.
     */
    static long cash = 100L;
    static boolean exitLeft;
    /**
     * Sound switch: setMusicTrack does nothing while it is false, and turning it off stops the
     * playing track.
     */
    static boolean soundOn = true;
    static Graphics gfx;
    /**
     * Set when the random challenge was offered at level start; screen 42 checks it before paying.
     */
    static boolean showBonusPanel = false;
    /**
     * Screen that story pages (33) go to when finished; it is set back to 5 afterwards.
     */
    static int returnScreen = 5;
    /**
     * Current story page; pageCount below is the number of pages placed in fieldParts.
     */
    static int pageIndex;
    static int pageCount;
    static boolean debugMode = false;
    static int pagesShown;
    /**
     * Name of the current level, shown as the caught-picture message and on the result screen.
     */
    static String highScoreText;
    /**
     * Offscreen framed backdrop made at load step 2; menu screens copy it instead of drawing the
     * frame again.
     */
    static Image bufferImage;
    /**
     * Sheet of frame border pieces; its frameIndex (world + 1) chooses the style.
     */
    static SpriteSheet hudRenderer = new SpriteSheet();
    /**
     * Encoded backdrop for each world, decoded on demand by drawLevelBackground.
     */
    static byte[][] frameBytes = new byte[5][];
    static SpriteSheet[] specialSprites = new SpriteSheet[8];
    /**
     * Milliseconds left in the level, starting at 180000. run subtracts frame time only on frames
     * after gameplay has set canAct.
     */
    static long timeLeft = 180000L;
    /**
     * Holds either a frame count or a time stamp. Screen 50 treats values under 1000 as its
     * block-removal stage and then stores the time; screens 14 and 42 store the time of arrival.
     */
    static long spawnCounter;
    /**
     * Keeps the cash doubling for finishing world 4 to a single time.
     */
    static boolean doubledCash = false;
    /**
     * Small picture for each world drawn on the stage overview.
     */
    static Image[] thumbImages = new Image[5];
    static byte[][] frameData = new byte[5][];
    /**
     * Panel image behind story text; drawStoryPage draws it at slideY.
     */
    static Image banner = null;
    static Image helpImage;
    /**
     * Icon drawn once for each hit still needed on the bonus HUD.
     */
    static Image logo;
    static SpriteSheet altBallSprite;
    /**
     * Label of the left soft key; caption below is the right one. drawSoftKeys draws them outside
     * gameplay and skips when both are empty.
     */
    static String hudText = "";
    static String caption = "";
    static long hudCacheTime;
    static int hudCacheA;
    static int hudCacheB;
    static int hudCacheC;
    static boolean finished = false;
    /**
     * Counter that wraps at 256; drawGameplay also loads the block count into it when a life is
     * lost.
     */
    static int frameTick = 0;
    /**
     * Progress, 0 to 4, through the first title-screen key sequence; secondComboStep tracks the
     * second.
     */
    static int comboStep = 0;
    static int secondComboStep = 0;
    /**
     * Frames left to show promptText on the title screen after a sequence is completed.
     */
    static int promptTimer = 0;
    /**
     * Lives taken per lost round; the second key sequence sets it to 0.
     */
    static int lifeLoss = 1;
    static String promptText = "";
    static boolean hasBonus = false;
    /**
     * Falling items dropped but not caught: spawnFallingItem adds one and each catch removes one.
     * The third challenge pays only when it is back to 0.
     */
    static int damageTaken = 0;
    /**
     * Marker drawn above the selected unlocked map slot.
     */
    static Image cornerImage;
    static int health = 0;
    static int selectedOffset = 0;
    static int menuHeight = 0;
    static boolean confirmLocked = false;
    public static int sharedCounter = 0;
    static int selectedSlot = -1;
    static int introStep = -1;
    /**
     * Raw key bits that went down since the previous frame, set by updateKeyState; the title
     * screen reads it for its key sequences.
     */
    static int jumpPower;
    /**
     * jumpPower passed through mapKeyMask, so digit keys 2, 8, 4, 6 and 5 also raise bits 1, 2, 4,
     * 8 and 16. Most screens test this field.
     */
    static int keyBits;
    static int rawKeys;
    /**
     * Screen state that drawState switches on each frame; -1 ends the run loop, which then saves
     * and ends the application.
     */
    static int currentScreen = 10;
    static int endingState = 0;
    static boolean storyPending = false;
    static byte[][] cachedData;
    public static boolean noSaveData = false;
    static String receiveAddress = "sms://:5000";
    /**
     * Adds up to 20 to the 80 percent loading bar while the splash shows on screen 48.
     */
    static int menuAnim = 0;
    /**
     * Time screen 12 entered the splash; drawSplash leaves for the title after 3000 ms.
     */
    public static long introStartTime = 0L;
    static boolean musicOn = true;
    static boolean levelFailed = false;
    static int counter = 0;
    /**
     * Decoded world backdrop; cachedImageIndex names its world, and drawLevelBackground decodes
     * again only when the world changes.
     */
    static Image levelBackground;
    /**
     * Saved flag set after the intro pages have been shown once; restart then goes straight to the
     * map.
     */
    static boolean cleared;
    static boolean levelWon;
    /**
     * Glyph number for each character code, filled by initCharIndex; characters left out stay 0.
     */
    static int[] charIndex;
    /**
     * Items falling toward the paddle, 20 slots; spawnFallingItem stops adding at 19 live items.
     */
    static Walker[] fallingItems;
    static int fallingItemCount = 0;
    /**
     * Short animations such as explosions, 60 slots; addDebris refuses new ones once more than 50
     * are live.
     */
    static Animator[] debrisList;
    static int debrisCount;
    /**
     * Position of the falling level picture in 1/256 pixel, with ballY; a ballY of -1 means none
     * is falling.
     */
    static int ballX;
    static int ballY;
    /**
     * Frames since the level started, reset by startLevel; the bonus routines also reset it to
     * time their sub-steps.
     */
    static int animTick;
    /**
     * Bonus tier, the index into the opponent tables scrollStepsPx, shakeTimes and scrollLimits;
     * the extra tiers count it up after each win.
     */
    static int difficulty2 = 0;
    static int enemyCount2 = 0;
    /**
     * Points scored in the current bonus level: most bonus worlds are won at 10, the opponent
     * match at 5, and the falling wall after 20 pushes.
     */
    static int hitCount = 0;
    /**
     * Balls in play, up to 9; enemies[0] is the ball the bonus routines track.
     */
    static Ball[] enemies;
    Animator levelMap;
    int hitIndex = 0;
    static boolean hintShown = true;
    static int hitsTaken;
    /**
     * Set once the level is cleared, which stops ball movement until the result sequence starts.
     */
    static boolean pauseInput = false;
    static int frame;
    /**
     * Set by falling item 9: the next ball to reach 163 px is bounced back up there, then it
     * clears. The coloured band at the bottom shows while it is set.
     */
    static boolean slowMotion = false;
    /**
     * True from the first launch until the balls are gone; while true, gameplay sets canAct each
     * frame so the level clock runs.
     */
    static boolean bossActive = false;
    static boolean cheatsEnabled = false;
    static long lastShot;
    static int hoverIndex;
    static int bonusTimer;
    /**
     * Requests a full board and HUD repaint on the next gameplay frame.
     */
    static boolean redrawNeeded = false;
    static boolean inHud = false;
    static boolean skipRequested = false;
    static int menuIndex = 0;
    static int imageIndex = -1;
    static boolean bossAttackQueued;
    static boolean canContinue = true;
    static int cachedImageIndex = -1;
    /**
     * Short message drawn at the bottom during play while messageTimer counts down.
     */
    static String message = null;
    static int messageTimer = 0;
    static int messageColor;
    /**
     * Read cursor shared by every byte reader. getResource resets it to 0, so each resource must
     * be parsed right after it is fetched.
     */
    static int dataPos = 0;
    /**
     * Mapped bits of the keys held now, the partner of keysState; both are written by key events
     * under the canvas lock.
     */
    static int dpadState;
    static int endingStep;
    /**
     * Raw bits of the keys held now, set on press and cleared on release or after a pending frame.
     */
    static int keysState;
    /**
     * Screen to return to when the pause menu is left or the canvas is shown again.
     */
    static int savedScreen = 0;
    public static boolean loading = false;
    public static boolean loadFailed = false;
    /**
     * Set when no save record exists or it was deleted; restoreMenu uses it to pick the label of
     * the second title entry.
     */
    public static boolean gameStarted = false;
    /**
     * Top-left pixel at which drawWorldMap draws each of the 8 map slot sprites.
     */
    static int[][] ballStartPositions = {
        {52, 27}, {14, 48}, {65, 71}, {0, 84}, {33, 130}, {79, 104}, {88, 136}, {93, 55}
    };
    /**
     * Vertical position in 1/256 pixel of the moving figure in bonus worlds 1 and 3; camX2 holds
     * the horizontal one.
     */
    static int camY2;
    /**
     * Horizontal direction, +1 or -1, of the bonus figure; it flips at 40 and 110 pixels.
     */
    static int level = 1;
    /**
     * Sub-stage of bonus worlds 1 and 3: 0 moving, 1 attack or spinning reels, 2 and 3 the later
     * sequences.
     */
    static int phase2;
    /**
     * Frames spent in the current phase2 stage.
     */
    static int phaseTimer;
    /**
     * Frame of heroSprite in bonus world 1.
     */
    static int frameIndex;
    /**
     * Frames of the three reels in bonus world 3.
     */
    static int[] levelOffsets;
    static int stepCounter = 0;
    
    // 游戏核心数据
    static int[] powerUpTimers = new int[5];
    static int gameMode;
    static SpriteSheet ballSprite;
    static SpriteSheet ballSprite2;
    /**
     * Five burst animators reused by spawnBallBurst when a bonus figure is defeated.
     */
    static Animator[] balls = new Animator[5];
    
    static boolean[] keyHeld = new boolean[5];
    /**
     * True when the player's paddle hit the ball last and false after the opponent did;
     * swapPaddleSizes grows the side it names.
     */
    static boolean playerHit;
    /**
     * Number of entries in the section tables read by loadSections from resource 0 of /r0.
     */
    static int sectionCount;
    static int[] sectionIds;
    static int[] sectionLoadBuffer;
    static int animStep;
    static int physicsMode;
    static SpriteSheet[] cursorSprites = new SpriteSheet[8];
    /**
     * Set by gameplay while the ball is in play; run subtracts the frame time from timeLeft only
     * then, and clears it again.
     */
    static boolean canAct = true;
    static int fadeStep = 0;
    public static int shownScore = 0;
    public static int shownLevel = 0;
    /**
     * Raw key bits as of the previous frame; comparing them with keysState gives presses and
     * releases.
     */
    static int keysPrev;
    static int keysPressed;
    static int keysPressedMapped;
    /**
     * Mapped held keys as of this frame; gameplay skips catching a ball while bit 16 is held.
     */
    static int keysPrevMapped;
    static int keysReleased;
    /**
     * Keys released before any frame saw them. They stay set in keysState for one frame so a quick
     * tap still counts, then clearPendingKeys removes them.
     */
    static int keysPending;
    /**
     * Target frame time in ms; run sleeps for whatever is left of it after drawing.
     */
    static int frameDelay = 55;
    static boolean leftHeld = false;
    static boolean rightHeld = false;
    static int[] sectionTypes;
    static int[] sectionRows;
    static int[] sectionWidths;
    static int[] sectionHeights;
    static int[] sectionFlags;
    static int[][] sectionTiles;
    static int[][] sectionTiles2;
    /**
     * Start time of the previous frame, used to work out how much to take off timeLeft.
     */
    static long lastFrameTime = 0L;
    /**
     * One in-memory stream per MIDI track, rewound before each play; midiBytes holds their bytes.
     */
    static ByteArrayInputStream[] midiStreams;
    static byte[][] midiBytes;
    static String resourceName;
    static int resourceCount;
    /**
     * Entries of the loaded pack, one byte array each; empty entries stay null.
     */
    static byte[][] resourceBuffers;
    static int lastKeyCode = 0;
    /**
     * Resource numbers in /r6 of the 8 map slot sprites, in slot order.
     */
    static final int[] uiSpriteOrder = new int[]{0, 8, 3, 5, 4, 2, 10, 1};
    public static int platformType;
    /**
     * What screen 50 leads to: 0 level result (42), 1 world complete (27), 2 back to the map, 4
     * next bonus tier (61).
     */
    static int resultScreenMode = 0;
    /**
     * Block count at the last speed refresh; a change makes drawGameplay recompute ball speeds.
     */
    static int lastCoins = 0;
    static int shakeSeed = 0;
    static int shakeAmount = 0;
    static boolean forceRefresh = false;
    static long lastTimeStampMillis = 0L;
    static int camX2;
    /**
     * Catch radius of the bonus world 1 figure: 5120 = 20 pixels.
     */
    static int hitRadius;
    /**
     * False for the first bonus world 1 frame, so the figure is drawn only from the second frame
     * on.
     */
    static boolean initialized;
    /**
     * Marks that the last touch in bonus world 1 scored a catch; it picks the figure's frame
     * during the attack.
     */
    static boolean hitFlag;
    static int swayFrame;
    static int cycleCounter;
    static boolean finalMessageShown = false;
    /**
     * Texts of the three level challenges, filled on first use; choiceIndex is the one drawn at
     * random.
     */
    static String[] choices;
    static int choiceIndex;
    static int[] slotValues = new int[5];
    static int randomRoll = 0;
    /**
     * Keeps the story for level 49 in bonus mode to a single showing.
     */
    static boolean finalLevelReached = false;
    /**
     * Opponent step per frame for each bonus tier, in 1/256 pixel: 832 is 3.25 px, 1024 is 4 px.
     */
    static int[] scrollStepsPx = {832, 832, 896, 896, 1024};
    /**
     * Frames the opponent waits after each player hit, by tier.
     */
    static int[] shakeTimes = {8, 7, 7, 6, 6};
    /**
     * How far beside the ball the opponent aims, by tier: 512 is 2 px, 1536 is 6 px.
     */
    static int[] scrollLimits = {512, 768, 1024, 1280, 1536};
    static int bossCooldown = 0;
    /**
     * Side the opponent aims to hit the ball with; it flips on every player hit, moving the aim
     * point by scrollLimits.
     */
    static boolean bossFacingRight = true;
    /**
     * Prize of an extra tier, (difficulty2 + 1) × 10000, set on its intro panel.
     */
    static int bonusPoints = 0;
    /**
     * In bonus levels, the opponent's points or ball losses; in the falling-wall world, the frames
     * between pushes.
     */
    static int bonusCounter = 0;
    /**
     * Walking figure of bonus world 0; camX and camY below are its position in 1/256 pixel.
     */
    Animator levelAnimator;
    int camX = 0;
    int camY = 0;
    /**
     * Sub-stage of bonus world 0: 0 waiting for launch, 1 block change, 2 hit reaction, 3 defeat,
     * 4 walking.
     */
    int subState;
    /**
     * Walking direction in bonus world 0: scrollDx 0 moves right, 1 moves left and 2 moves
     * vertically, where scrollDy 0 moves down and 1 moves up.
     */
    int scrollDx = 0;
    int scrollDy = 0;
    int scrollRate = 0;
    static boolean facingLeft;
    /**
     * True while the level-start challenge panel shows instead of the world name panel.
     */
    static boolean messageShown = false;
    static int messageDelay = 5;
    /**
     * Toggles over the two level-cleared frames: the first stops the balls and may open a story,
     * the second moves on to the result sequence.
     */
    static boolean shopOpen = false;
    static int lastMessageId;
    static long elapsedTicks = 0L;
    /**
     * Story stops taken this level. startLevel resets it, and drawGameplay opens a story only
     * while it is below 1, or below 2 for the group stories.
     */
    static int nextSpawnTick;
    static int blinkPeriod;
    static long resultTimer;
    static int actionIndex;
    static int lastRoll;
    static int colorPhase = 0;
    /**
     * Set when the balls run out; it drops the 2000 clearing bonus and fails the first challenge.
     */
    static boolean lifeLostThisLevel = false;
    static boolean forceRedraw = false;
    /**
     * Colours of the five rows of the slow-motion band, in four sets chosen by colorPhase.
     */
    static int[][] bandColors = {{3182832, 53488, 15790320, 53488, 3182832}, {61552, 11595824, 15790288, 11595824, 61552},
            {12644352, 15790112, 15790288, 15790112, 12644352}, {61552, 11595824, 15790288, 11595824, 61552}};
    /**
     * Column of the special cell in the newest wall row; nextSpawnLane is kept at least 2 columns
     * away from it.
     */
    int spawnLane;
    int nextSpawnLane;
    static int pendingAction = -1;
    /**
     * Set while the world intro story is up so drawGameplay's level panel is skipped; story
     * screens clear it.
     */
    static boolean bonusGiven = false;
    /**
     * Direction of the ball thrown by the bonus world 1 figure. A diagonal of 1448 on each axis is
     * as long as the straight 2048, since 1448 × √2 ≈ 2048.
     */
    int shotDx = 0;
    int shotDy = 0;

    // splitTextIntoFields 的拆分结果
    static String[] fieldParts = new String[4];

    static boolean dirty = false;
    // 拆分用临时缓冲
    static StringBuffer[] labelBuffers = new StringBuffer[12];
    /**
     * -1 until loadSplash runs, which picks 1 or 2; drawLoadingScreen uses its plain style while
     * it is -1.
     */
    public static int splashVariant = -1;
    public static long splashDeadline = 0L;
    /**
     * Splash picture; drawSplash drops it after three seconds.
     */
    public static Image splash = null;

    // Works out the ball speed from the share of blocks still standing, ramping it over time when needed.
    static int computeSpeed() {
        // The floor grows 5 per level: level 12 gives 1024 + 60 = 1084. 1945 is the ceiling in
        // both branches.
        int minSpeed = 1024 + 5 * currentLevel;
        if (!bonusMode && !BoardGenerator.ready) {
            int power = Board.breakableCount;
            // When some blocks are gone, each missing block counts for 4/5 of a block less: with
            // 40 tiles and 30 left, power = 30 - 10 × 4 / 5 = 22.
            if (power != Board.tileCount) {
                power = Board.breakableCount - (Board.tileCount - Board.breakableCount) * 4 / 5;
            }
            // Fewer standing blocks give a higher speed: floor 1084, power 22 of 40 gives 1945 -
            // 861 × 22 / 40 = 1945 - 473 = 1472.
            int speed = 1945 - (1945 - minSpeed) * power / Board.tileCount;
            if (speed > 1945) {
                speed = 1945;
            }
            // Outside a ramp the speed may rise by only one tile's share per refresh: (1945 -
            // 1084) / 40 = 21, so from 1400 the 1472 above is held to 1421.
            if (speed - currentSpeed > (1945 - minSpeed) / Board.tileCount && !speedRamping) {
                speed = currentSpeed + (1945 - minSpeed) / Board.tileCount;
                speedCapped = true;
            }
            // The rise per ramp second is a 25th of the gap between this target and the floor:
            // (1421 - 1084) / 25 = 13.
            speedStep = (speed - minSpeed) / 25;
            if (!speedRamping) {
                // Outside a ramp the speed is worked out again at most every 500 ms; in between
                // the stored value is returned, lifted to the floor if needed.
                if (System.currentTimeMillis() - speedUpdatedAt <= 500 && speedUpdatedAt != 0) {
                    if (currentSpeed < minSpeed) {
                        currentSpeed = minSpeed;
                    }
                    return currentSpeed;
                }
                speedUpdatedAt = System.currentTimeMillis();
                // Each caught speed item moves the result by 256, held within floor and ceiling.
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
            // During a ramp the floor is returned until a launch stamps speedUpdatedAt.
            if (speedUpdatedAt == 0) {
                return minSpeed;
            }
            int seconds = 1;
            if (speedUpdatedAt != 0) {
                seconds = (int) ((System.currentTimeMillis() - speedUpdatedAt) / 1000);
            }
            // The ramp adds speedStep per whole second since launch: step 13, 10 s, level 12 gives
            // 1084 + 130 = 1214. After 25 s the ramp ends and the normal rule takes over.
            if (seconds <= 25) {
                rampedSpeed = speedStep * seconds + 1024 + 5 * currentLevel;
                currentSpeed = rampedSpeed;
            } else {
                speedRamping = false;
                speedUpdatedAt = System.currentTimeMillis();
            }
            return rampedSpeed;
        }
        // Bonus levels use the fixed 2048; only when speed items have been caught is the value
        // clamped into floor and ceiling.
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

    /**
     * Returns 1 for zero and positive values and -1 for negative ones.
     */
    public static int signOf(int value) {
        return value >= 0 ? 1 : -1;
    }

    // Reads an unsigned little-endian 16-bit value.
    public static int readShortLE(byte[] data, int offset) {
        // Bytes 0x34 then 0x12 give 0x1234; both bytes are masked, so the result is always 0 to
        // 65535.
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
    }

    // Reads a little-endian 32-bit value.
    public static int readIntLE(byte[] data, int offset) {
        // The top byte is shifted by 24, so a top byte of 0x80 or more gives a negative int.
        return data[offset + 0] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }

    /**
     * Returns the image unchanged when it exists. When it is null, both cached backdrops are
     * dropped, and the title picture is decoded again from dataBuffer only when recreate is set;
     * otherwise null is returned.
     */
    static Image ensureImage(Image image, boolean recreate) {
        if (image == null) {
            levelBackground = null;
            titleImage = null;
            if (recreate) {
                titleImage = Image.createImage(dataBuffer, 0, dataBuffer.length);
                image = titleImage;
            }
        }
        return image;
    }

    // Moves the menu selection with the pressed keys; returns true when an item is chosen.
    static boolean handleMenuSelection(int itemCount) {
        // Bits 1 and 4 step the cursor back and bits 2 and 8 forward, each with the move sound;
        // the cursor lives in coinsCollected.
        if ((keyBits & 5) != 0) {
            setMusicTrack(3, 1);
            coinsCollected--;
        }
        if ((keyBits & 0xa) != 0) {
            setMusicTrack(3, 1);
            coinsCollected++;
        }
        // Wraps both ways: with 7 items, stepping back from 0 gives 6 and stepping on from 6 gives
        // 0.
        if (coinsCollected < 0) {
            coinsCollected = itemCount - 1;
        }
        if (coinsCollected == itemCount) {
            coinsCollected = 0;
        }
        // Either select bit (16 or 0x80000) chooses; the back bit also counts as chosen, and
        // softKeySelected tells the caller which one it was.
        boolean chosen = (keyBits & 0x80010) != 0;
        softKeySelected = false;
        if ((keyBits & 0x100000) != 0) {
            chosen = true;
            softKeySelected = true;
        }
        // The choose sound is left out on screen 5 so gameplay keys do not trigger it.
        if (chosen && currentScreen != 5) {
            setMusicTrack(4, 1);
        }
        return chosen;
    }

    /**
     * Draws the two soft key labels along the bottom row: hudText left-anchored at x 1 and caption
     * right-anchored at x 131. drawText draws on SpriteSheet.screen, so that is pointed at the
     * given graphics first.
     */
    static void drawSoftKeys(Graphics graphics) {
        if (hudText.compareTo("") == 0 && caption.compareTo("") == 0) {
            return;
        }
        SpriteSheet.screen = graphics;
        graphics.setClip(0, 0, 132, 176);
        buttons[0].frameIndex = 1;
        if (hudText.compareTo("") != 0) {
            drawText(graphics, 0, 1, 169, hudText, 0);
        }
        if (caption.compareTo("") != 0) {
            drawText(graphics, 0, 131, 169, caption, 1);
        }
    }

    /**
     * Draws a loading bar filled to percent. Both soft key labels are cleared so the frame ends
     * with no labels.
     */
    static void drawLoadingScreen(Graphics graphics, int percent) {
        caption = "";
        hudText = "";
        int offsetY = 0;
        int offsetX = 0;
        // Before loadSplash has run (variant -1), a plain filled screen with texts[82] is drawn;
        // afterwards the label is drawn over the splash, 80 px lower.
        if (splashVariant == -1) {
            graphics.setClip(0, 0, 132, 176);
            graphics.setColor(4456538);
            graphics.fillRect(0, 0, 132, 176);
            buttons[1].frameIndex = 1;
            drawText(graphics, 1, 66, 78, texts[82], 2);
            buttons[1].frameIndex = 0;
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
        // The bar sits 2 px higher than the label offset; the splash style also moves it 10 px
        // left.
        offsetY -= 2;
        if (splashVariant != -1) {
            offsetX -= 10;
            graphics.setColor(0);
            graphics.drawRect(offsetX - 1, 93 + offsetY - 1, 56, 4);
            graphics.setColor(16730112);
            graphics.drawRect(offsetX, 93 + offsetY, 54, 2);
            graphics.setColor(16777215);
            // percent × 54 / 100 is the fill width: 60 percent fills 32 of the 54 pixels. The
            // plain style draws 3 px less so the fill sits inside its triple frame.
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
        // Only the ones digit of the seconds is compared, which is enough to see each second
        // change; timeLeft is at most 180000, so the int cast cannot overflow.
        int secondDigit = (int) timeLeft / 1000 % 10;
        if (!bonusMode) {
            if (shownSecond == secondDigit && shownMoney == cash && shownLives == lives && !doubleBonusActive && !bonusEnded) {
                return false;
            }
        } else if (shownPlayerScore == hitCount && shownOpponentScore == bonusCounter) {
            if (!scoreHudShown) {
                scoreHudShown = true;
                return true;
            }
            return false;
        }
        // Any change marks the HUD dirty so drawGameplay repaints the bar.
        hudDirty = true;
        return true;
    }

    /**
     * Draws the clock, cash and lives either as the centred summary of the result screen or as the
     * HUD bar in the top 30 pixels; in bonus mode it draws the hit counters instead. It also runs
     * the double bonus countdown and records what it drew for hudNeedsRedraw.
     */
    static void drawTimer(Graphics graphics, boolean summary) {
        int totalSeconds = (int) timeLeft / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        int minutesTens = minutes / 10 % 10;
        int minutesOnes = minutes % 10;
        int secondsTens = seconds / 10 % 10;
        int secondsOnes = seconds % 10;
        if (!bonusMode) {
            if (summary) {
                drawingHudBar = false;
                // Minutes never exceed 3 here, so adding the tens digit (0) to the ones digit
                // still prints the minutes: 125 s gives "2:05".
                String timeText = String.valueOf(minutesTens + minutesOnes) + ":" + secondsTens + secondsOnes;
                buttons[0].frameIndex = 1;
                drawText(graphics, 0, 66, 52, texts[83] + timeText, 2);
                drawText(graphics, 0, 66, 83, texts[84] + "$" + cash, 2);
            } else {
                // The clip keeps the HUD text inside the 30-pixel bar at the top.
                graphics.setClip(0, 0, 132, 30);
                drawingHudBar = true;
                String timeText = String.valueOf(minutesTens + minutesOnes) + ":" + secondsTens + secondsOnes;
                if (bonusEnded) {
                    bonusEnded = false;
                }
                // While the double bonus runs, the clock moves up to make room for the "x2" line
                // showing the seconds left.
                if (doubleBonusActive) {
                    drawText(graphics, 2, 112, 1, timeText, 2);
                    drawText(graphics, 2, 112, 11, "x2: " + (10 - doubleBonusSeconds), 2);
                } else {
                    drawText(graphics, 2, 128, 3, timeText, 1);
                }
                drawText(graphics, 2, 66, 3, "$" + cash, 2);
                graphics.drawImage(iconImage, 4, 3, 20);
                drawText(graphics, 2, 17, 3, "" + lives, 0);
            }
            drawingHudBar = false;
            // The double bonus lasts ten seconds
            if (doubleBonusActive && System.currentTimeMillis() - bonusTickAt >= 1000) {
                bonusTickAt = System.currentTimeMillis();
                // The counter climbs 0 to 10, one step per second; the tick after it reaches 10
                // ends the bonus and puts the multiplier back to 1.
                if (doubleBonusSeconds < 10) {
                    doubleBonusSeconds++;
                } else {
                    doubleBonusSeconds = 0;
                    bonusEnded = true;
                    doubleBonusActive = false;
                    scoreMultiplier = 1;
                }
            }
            // These stored values are what hudNeedsRedraw compares against next frame.
            shownSecond = secondsOnes;
            shownMoney = cash;
            shownLives = lives;
        } else if (worldIndex != 2) {
            if (worldIndex != 4 && worldIndex < 5) {
                // An icon is drawn for each slot at or above hitCount: with 3 hits, slots 3 to 9
                // give 7 icons, 13 px apart.
                for (int slot = 0; slot < 10; slot++) {
                    if (hitCount <= slot) {
                        SpriteSheet.screen.drawImage(logo, 3 + 13 * slot, 3, 20);
                    }
                }
            } else {
                drawText(graphics, 2, 66, 3, "" + hitCount + " : " + bonusCounter, 2);
            }
            drawingHudBar = false;
            shownPlayerScore = hitCount;
            shownOpponentScore = bonusCounter;
        }
    }

    // Breaks the text into lines of at most the given width by turning spaces into line breaks;
    // underscores become spaces afterwards.
    void wrapText(String text, int width, int line) {
        // Works on wrappedTexts[line]: every width characters it turns the nearest space at or
        // before that point into a backslash. For "ab cd ef" with width 4, position 4 ('d') walks
        // back to the space at 2, position 6 ('e') walks back to 5, and the end appends one more,
        // giving "ab\cd\ef\".
        int position = 0;
        int length = text.length();
        wrappedTexts[line] = new StringBuffer(text);
        int done = 0;
        while (done == 0) {
            position += width;
            if (position >= length) {
                // The trailing break is always added because drawWrappedText draws a segment only
                // when it meets a break.
                wrappedTexts[line].append('\\');
                done = 1;
            }
            if (done == 0) {
                if (wrappedTexts[line].charAt(position) == ' ') {
                    wrappedTexts[line].setCharAt(position, '\\');
                    continue;
                }
                // The walk back stops only at a space, so each width-sized stretch must contain
                // one.
                for (; wrappedTexts[line].charAt(position) != ' '; position--) {}
                wrappedTexts[line].setCharAt(position, '\\');
            }
        }
        // Underscores stand for spaces that must not break a line; they become spaces only after
        // wrapping.
        for (int index = 0; index < wrappedTexts[line].length(); index++) {
            if (wrappedTexts[line].charAt(index) == '_') {
                wrappedTexts[line].setCharAt(index, ' ');
            }
        }
    }

    /**
     * Restores the defaults that drawWrappedText uses: backslash breaks, left anchor, sheet 0, no
     * vertical centring.
     */
    static void resetTextStyle() {
        lineBreak = '\\';
        textMode = 0;
        textFont = 0;
        centerVertically = false;
    }

    // Draws text split at the line break character, one line per segment.
    static void drawWrappedText(String text, int x, int y) {
        // Line pitch comes from the current sheet: 8 px for sheet 0, 10 for the others.
        int segmentStart = 0;
        int lineIndex = 0;
        int lineHeight = lineHeights[textFont];
        if (text != null && text.length() != 0) {
            // Counts the breaks (including one in the first character) and moves up by half the
            // block: 3 lines of 8 px move y up by 12.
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
            // Only text up to the last break is drawn, one drawText per segment, each lineHeight
            // lower.
            for (int index = 0; index < text.length(); index++) {
                if (text.charAt(index) == lineBreak) {
                    String segment = text.substring(segmentStart, index);
                    segmentStart = index + 1;
                    drawText(SpriteSheet.screen, textFont, x, y + lineIndex * lineHeight, segment, textMode);
                    lineIndex++;
                }
            }
            if (autoResetStyle) {
                resetTextStyle();
            }
        }
    }

    // Draws a framed box centred on screen holding the space-separated lines of the text
    void drawMessage(String text) {
        // Wraps to 32 characters; splitLines leaves an empty last entry after the final break,
        // which the counts below leave out.
        String[] lines = splitLines(text, 32);
        int longest = 0;
        int lineCount = 0;
        if (lines.length < 1) {
            return;
        }
        // Only non-empty lines set the width and count: ["ab", "cdef", ""] gives longest 4 and 2
        // lines.
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() >= 1) {
                if (lines[i].length() > longest) {
                    longest = lines[i].length();
                }
                lineCount++;
            }
        }
        // 4 px per character plus a character's margin each side: a 20-character line gives (20 +
        // 2) × 4 + 1 = 89 px.
        int boxWidth = (longest + 2) * 4 + 1;
        int boxHeight = 11 * lineCount + 10;
        // 3 lines give a 43 px box, so top = (176 - 43) >> 1 = 66, centring it on the 176-pixel
        // screen.
        int top = 176 - boxHeight >> 1;
        SpriteSheet.screen.setColor(4456538);
        SpriteSheet.screen.fillRect(66 - boxWidth / 2 - 1, top + 2, boxWidth, boxHeight - 5);
        blinkCounter += 1L;
        SpriteSheet.screen.setColor(7995628);
        SpriteSheet.screen.drawRect(66 - boxWidth / 2 - 3, top, boxWidth + 4, boxHeight - 1);
        SpriteSheet.screen.setColor(3724031);
        SpriteSheet.screen.drawRect(66 - boxWidth / 2 - 2, top + 1, boxWidth + 2, boxHeight - 3);
        SpriteSheet.screen.setColor(2765820);
        SpriteSheet.screen.drawRect(66 - boxWidth / 2 - 1, top + 2, boxWidth, boxHeight - 5);
        // Every tenth call draws the text with frame 2 of sheet 0 instead of 1, a brief flicker.
        if (blinkCounter % 10 == 0) {
            buttons[0].frameIndex = 2;
        } else {
            buttons[0].frameIndex = 1;
        }
        // Draws the first lineCount entries; since the only empty entry comes last, these are the
        // non-empty lines.
        for (int line = 0; line < lineCount; line++) {
            drawText(SpriteSheet.screen, 0, 66, top + 7 + line * 11, lines[line], 2);
        }
    }

    /**
     * Clears the whole screen to the panel colour with a one-pixel border and the logo at the top
     * left, then sets the frames the panel's text uses.
     */
    void drawPanel() {
        SpriteSheet.screen.setClip(0, 0, 132, 176);
        SpriteSheet.screen.setColor(14736818);
        SpriteSheet.screen.fillRect(0, 0, 132, 176);
        SpriteSheet.screen.setColor(0);
        SpriteSheet.screen.drawRect(1, 1, 129, 173);
        SpriteSheet.screen.drawImage(logoImage, 0, 0, 20);
        SpriteSheet.screen.drawLine(1, 174, 130, 174);
        SpriteSheet.screen.setColor(0);
        SpriteSheet.screen.drawLine(1, 174, 130, 174);
        buttons[1].frameIndex = 2;
        buttons[0].frameIndex = 4;
    }

    /**
     * Ending panel for screen 44: a two-line title and texts[90] followed by the current cash,
     * wrapped once into slot 6 and drawn centred.
     */
    void drawPurchaseScreen() {
        drawPanel();
        // the title text holds two lines separated by '*'
        int indexOf = texts[89].indexOf(42);
        drawText(SpriteSheet.screen, 1, 66, 63, texts[89].substring(0, indexOf), 2);
        drawText(SpriteSheet.screen, 1, 66, 73, texts[89].substring(indexOf + 1), 2);
        // Wrapping runs only on the first frame; textPrepared keeps the wrapped text until a
        // screen clears it.
        if (!textPrepared) {
            wrapText(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(texts[90]))).append("$")
                    .append(cash).append(". "))), 32, 6);
        }
        String s1 = new String(wrappedTexts[6]);
        textMode = 2;
        drawWrappedText(s1, 66, 88);
        textMode = 0;
        textPrepared = true;
    }

    /**
     * Screen 43 panel: a title, a two-line heading split at '*', texts[92] wrapped into slot 5,
     * and the cash near the bottom.
     */
    void drawPriceScreen() {
        drawPanel();
        drawText(SpriteSheet.screen, 1, 66, 45, texts[91], 2);
        int indexOf = texts[169].indexOf(42);
        drawText(SpriteSheet.screen, 1, 66, 55, texts[169].substring(0, indexOf), 2);
        drawText(SpriteSheet.screen, 1, 66, 65, texts[169].substring(indexOf + 1), 2);
        if (!textPrepared) {
            wrapText(texts[92], 32, 5);
        }
        drawText(SpriteSheet.screen, 2, 66, 143, "$".concat(String.valueOf(String.valueOf(cash))), 2);
        String s1 = new String(wrappedTexts[5]);
        textMode = 2;
        drawWrappedText(s1, 66, 84);
        textMode = 0;
        textPrepared = true;
    }

    /**
     * Sets both text sheets back to frame 0 before leaving for the title.
     */
    void clearSoftKeys() {
        buttons[1].frameIndex = 0;
        buttons[0].frameIndex = 0;
    }

    /**
     * Inventory screen 45 over the framed backdrop: the name of each cleared world's item goes at
     * its slot over the dotted rows, and the bottom lines say how many are still missing, or
     * announce completion and set allUnlocked.
     */
    void drawInventory() {
        SpriteSheet.screen.drawImage(bufferImage, 0, 0, 0);
        buttons[1].frameIndex = 1;
        buttons[0].frameIndex = 3;
        int indexOf = texts[93].indexOf("*");
        drawText(SpriteSheet.screen, 1, 66, 32, texts[93].substring(0, indexOf), 2);
        drawText(SpriteSheet.screen, 1, 66, 42, texts[93].substring(indexOf + 1), 2);
        int indexOf1 = texts[94].indexOf(42);
        drawText(SpriteSheet.screen, 1, 66, 62, texts[94].substring(0, indexOf1), 2);
        drawText(SpriteSheet.screen, 1, 66, 72, texts[94].substring(indexOf1 + 1), 2);
        drawText(SpriteSheet.screen, 0, 36, 102, "...........  ......  .......", 0);
        drawText(SpriteSheet.screen, 0, 40, 114, "...  ....................", 0);
        int i1 = 5;
        // The first three items go on the row at y 99 from x 36, the last two on y 111 from x -26,
        // so with itemOffsets they land at 36, 64, 82, 40 and 51. Each cleared item lowers the
        // missing count i1 from 5.
        for (int i2 = 0; i2 < 5; i2++) {
            if (clearedLevels[i2]) {
                drawText(SpriteSheet.screen, 0, (i2 > 2 ? -26 : 36) + 0 + itemOffsets[i2], i2 > 2 ? 111 : 99, texts[63 + i2], 0);
                i1--;
            }
        }
        // With 3 cleared, i1 is 2, so the lines read texts[95] followed by "2", then texts[96].
        if (i1 != 0) {
            if (i1 > 1) {
                drawText(SpriteSheet.screen, 1, 66, 132,
                        String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(texts[95])))
                        .append(" ").append(i1))), 2);
                drawText(SpriteSheet.screen, 1, 66, 142, texts[96], 2);
            } else {
                // a single remaining item: the '!' marker is cut out of the text
                int indexOf2 = texts[96].indexOf("!");
                drawText(SpriteSheet.screen, 1, 66, 132,
                        String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(texts[95])))
                        .append(" ").append(i1))), 2);
                drawText(SpriteSheet.screen, 1, 66, 142,
                        String.valueOf(String.valueOf(texts[96].substring(0, indexOf2)))
                        .concat(String.valueOf(String.valueOf(texts[96].substring(indexOf2 + 1)))), 2);
            }
        } else {
            int indexOf2 = texts[97].indexOf(42);
            drawText(SpriteSheet.screen, 1, 66, 132, texts[97].substring(0, indexOf2), 2);
            drawText(SpriteSheet.screen, 1, 66, 142, texts[97].substring(indexOf2 + 1), 2);
            allUnlocked = true;
        }
    }

    /**
     * Intro page of the new game sequence (screen 34): picture, heading and page text texts[85 +
     * page], with the page number kept in coinsCollected (0 to 3).
     */
    void drawPortraitScreen() {
        drawPanel();
        SpriteSheet.screen.drawImage(helpImage, 26, 43, 20);
        drawText(SpriteSheet.screen, 1, 29, 111, texts[98], 0);
        if (!textPrepared) {
            wrapText(texts[85 + coinsCollected], 32, 0);
        }
        textMode = 2;
        drawWrappedText(new String(wrappedTexts[0]), 66, 124);
        textPrepared = true;
        textMode = 0;
    }

    /**
     * Cash centred and lives beside the life icon in the top row of shop screens.
     */
    void drawShopStatus() {
        drawingHud = true;
        drawText(SpriteSheet.screen, 2, 66, 2, "$".concat(String.valueOf(String.valueOf(cash))), 2);
        drawText(SpriteSheet.screen, 2, 15, 2, "".concat(String.valueOf(String.valueOf(lives))), 0);
        drawingHud = false;
        SpriteSheet.screen.drawImage(iconImage, 2, 2, 20);
    }

    /**
     * Empties the two input lines.
     */
    void clearInput() {
        firstLine = "";
        secondLine = "";
    }

    // Decodes the image of the given level, reusing the cached one when it is already loaded
    static Image loadLevelImage(int i1) {
        // Only one picture is kept; asking for another world replaces it. The index must be 0 to
        // 4, the size of levelImageData.
        if (i1 == imageIndex && levelImage != null) {
            return levelImage;
        }
        imageIndex = i1;
        if (levelImage != null) {
            levelImage = null;
        }
        return levelImage = Image.createImage(levelImageData[i1], 0, levelImageData[i1].length);
    }

    /**
     * Draws one story page: the world picture slides in from the right while the banner moves
     * down, and once the slide ends, fieldParts[pageIndex] is wrapped into slot 4 and drawn
     * centred on the banner.
     */
    void drawStoryPage(Graphics graphics) {
        int aZ1 = worldIndex;
        if (alternateMode) {
            if (levelImage != null && loadedLevel != worldIndex) {
                levelImage = null;
            }
            if (levelImage == null) {
                // Worlds past 4 reuse the last picture: worldIndex 6 gives aZ1 6, capped to 5, so
                // picture 4 loads.
                aZ1 = worldIndex + 1;
                if (aZ1 > 5) {
                    aZ1 = 5;
                }
                loadLevelImage(aZ1 - 1);
                loadedLevel = worldIndex;
            }
        } else {
            if (levelImage != null && loadedLevel != worldIndex) {
                levelImage = null;
            }
            if (levelImage == null) {
                aZ1 = worldIndex + 1;
                if (aZ1 > 5) {
                    aZ1 = 5;
                }
                loadLevelImage(aZ1 - 1);
                loadedLevel = worldIndex;
            }
        }
        // slide the level image in from the right until it reaches x = 73
        if (slideX > 73) {
            // From the reset values 100 and 1 the slide takes 6 frames: x 95, 90, 85, 80, 75, then
            // 70 clamped to 73, while y reaches 37.
            slideX -= 5;
            slideY += 6;
            if (slideX < 73) {
                slideX = 73;
            }
        }
        SpriteSheet.screen.drawImage(levelImage, slideX, 176 - levelImage.getHeight(), 20);
        SpriteSheet.screen.drawImage(banner, 0, slideY, 20);
        // Text waits for the slide to finish; pictures of worlds 3 and up place it one pixel
        // higher.
        if (slideX <= 73) {
            buttons[0].frameIndex = 0;
            wrapText(fieldParts[pageIndex], 32, 4);
            String s1 = new String(wrappedTexts[4]);
            textMode = 2;
            if (aZ1 < 4) {
                drawWrappedText(s1, 66, slideY + 5 - 1);
            } else {
                drawWrappedText(s1, 66, slideY + 4 - 1);
            }
            textMode = 0;
        }
    }

    // Fills the flame line table with random line ends, widening towards the middle rows
    static void initFlames() {
        // Each pair is a left and right inset: 0 to 49 at random, plus 20 per layer, plus the
        // square of the row's distance from row 10, so the middle rows run widest. Layer 2, row 0
        // gives 40 + 100 plus the random part.
        int index = 0;
        for (int layer = 0; layer < 8; layer++) {
            for (int line = 0; line < 20; line++) {
                int distance = line - 10;
                if (distance < 0) {
                    distance = -distance;
                }
                int widening = distance * distance;
                flameLines[index++] = Math.abs(random.nextInt() % 50) + layer * 20 + widening;
                flameLines[index++] = Math.abs(random.nextInt() % 50) + layer * 20 + widening;
            }
        }
    }

    /**
     * Draws the first 'layers' flame layers on rows 78 to 97, each row a line between its two
     * insets; shrink widens every line by 10 px at each end.
     */
    static void drawFlames(int layers, int shrink) {
        int index = 0;
        for (int layer = 0; layer < layers; layer++) {
            effectGraphics.setColor(flameColors[layer]);
            for (int line = 0; line < 20; line++) {
                // With inset 60 and shrink 3, left = 30 and right = 132 - inset + 30; rows whose
                // ends cross are skipped.
                int left = flameLines[index++] - shrink * 10;
                int right = 132 - flameLines[index++] + shrink * 10;
                if (left < right) {
                    effectGraphics.drawLine(left, 78 + line, right, 78 + line);
                }
            }
        }
    }

    /**
     * Plays the boot flames by effectStep: step 10 clears the screen and seeds the insets, 11 to
     * 18 redraw the band, and 19 shows the loading sprite. Steps before 10 and after 19 draw
     * nothing, so the picture holds until step 43.
     */
    static void drawFlameEffect() {
        if (effectStep == 10) {
            effectGraphics.setColor(12593);
            effectGraphics.fillRect(0, 0, 132, 176);
        }
        if (effectStep == 10) {
            initFlames();
        }
        if (effectStep >= 11 && effectStep <= 19) {
            effectGraphics.setColor(12593);
            effectGraphics.fillRect(0, 68, 132, 40);
        }
        if (effectStep >= 11 && effectStep <= 14) {
            // Steps 11 to 14 draw 2, 4, 6 and 8 layers with shrink 7, 5, 3, 1, so the flames grow
            // inward.
            int layers = (effectStep - 10) * 2;
            drawFlames(layers, 9 - layers);
        }
        if (effectStep >= 15 && effectStep <= 18) {
            // Steps 15 to 18 draw 2, 4, 6 and 8 layers with shrink 2, 4, 6, 8, so the flames
            // spread outward again.
            int layers = (effectStep - 14) * 2;
            drawFlames(layers, layers);
        }
        if (effectStep == 19) {
            // The loading sprite is centred vertically at x 3.
            loadingSprite.advance(0, 3, (176 - loadingSprite.getHeight()) / 2, 0);
        }
    }

    // Shows the splash image for three seconds, then drops it
    public static void drawSplash(Graphics graphics) {
        if (splash != null) {
            graphics.drawImage(splash, 0, 0, 20);
        }
        if (System.currentTimeMillis() - introStartTime > 3000) {
            splash = null;
            coinsCollected = 0;
            // Leaving for the title (20) also sets its cursor to 0.
            currentScreen = 20;
        }
    }

    /**
     * Runs one frame of the screen named by currentScreen: each case draws its screen and reacts
     * to keyBits from this frame, moving to another screen by setting currentScreen. Cash and
     * lives are capped first so no screen ever shows more than 99999999 or 99.
     */
    void drawState(Graphics g) {
        frameTick = frameTick + 1 & 0xff;  // Animation frame counter: cycles 0-255
        if (cash > 99999999) {  // Cap cash at the largest value the HUD can show
            cash = 99999999L;
        }
        if (lives > 99) {
            lives = 99;
        }
        // Screens: 5 play, 7 pause, 8/60 continue offer, 10/36/11 boot, 12/48 splash, 13 level
        // load, 14 time bonus, 20 title, 21 map, 23/24 help pages, 27/28 world end, 33/41 stories,
        // 37/39 shop, 38 message, 40 yes/no, 42 challenge, 49 stage overview, 50/51/53/61 level
        // transitions.
        switch (currentScreen) {
            case 5:           // Gameplay
                // Every 129 frames the free balls speed up by 64 in x, except in bonus world 1.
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
                drawGameplay(g);
                break;
            case 7:           // Pause menu
                {
                    // Pause menu: the scene is drawn frozen behind four entries from modeNames,
                    // one at a time.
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

                    // screenTicks drives the bobbing of the two arrows: every 2 frames they move 3
                    // px toward or away from each other.
                    screenTicks++;
                    drawTimer(g, false);
                    // Entry 1 shows the sound switch with its on or off word appended.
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
                    // Entries: 0 resume, 1 toggle sound, 2 quit to the title through screen 12, 3
                    // ask to exit through the yes/no box, which returns here.
                    if (handleMenuSelection(4)) {
                        // Back counts as choosing, but the cursor is forced to 0 so it resumes.
                        if ((keyBits & 0x100000) != 0) {
                            coinsCollected = 0;
                        }
                        switch (coinsCollected) {
                            case 0:
                                hudText = "";
                                caption = "";
                                active = true;
                                togglePause(false);
                                // Clearing key state keeps the resuming press from firing the
                                // ball.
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
            // Continue offer after losing, also reached from bonus failures through 29: yes
            // restarts the level with 10 lives and no returns to the title. Both answers take the
            // cost from cash and save.
            case 8:
            case 60:
                {
                    int deltaY = 0;
                    int deltaX = 0;

                    blockMap.paint(g, true);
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

                    // Continuing a regular level costs 200000, or all the cash when there is less;
                    // in bonus mode it is free.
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

                        // The second line text is split at '*' into two lines when it has one.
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

                    // Bits 4 and 8 each toggle between the two buttons, whichever side was
                    // pressed.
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
            // First boot frame: loads /r0 for the section data and splash, builds the loading
            // sprite, then falls through to start the flames on the same frame.
            case 10:
                cachedData = null;

                SpriteSheet.screen = g;
                g.setClip(0, 0, 132, 176);
                g.setColor(16777215);
                g.fillRect(0, 0, 132, 176);

                loadResources("/r0");
                initDisplay();

                // The loading sprite comes from resource 1 of /r0 while that pack is still loaded.
                loadingSprite = new SpriteSheet();
                loadingSprite.loadBase(getResource(1), true, true, true);

                currentScreen = 36;
                // Lives start at 10 for a fresh run; loadGame at step 6 replaces this when a save
                // exists.
                lives = 10;
                // falls through into the intro animation
            case 36:
                // effectStep runs from -1 upward; after 44 frames the loader takes over.
                effectStep++;
                effectGraphics = g;
                drawFlameEffect();
                if (effectStep > 43) {
                    currentScreen = 11;
                }
                break;
            case 11:          // Staged resource loading
                // The loader does one step per frame so the bar can be drawn between steps. Each
                // loadResources replaces the previous pack, so every step takes what it needs
                // before the next pack loads.
                if (loadStep == -1) {
                    loadStep = 1;
                }

                switch (loadStep) {
                    case 1:
                        drawLoadingScreen(g, 10);
                        // The loading sprite is dropped here; the bar no longer needs it.
                        loadingSprite = null;

                        loadResources("/r1");
                        // From /r1: backdrops from entries 5 to 9, world pictures from 0 to 4 kept
                        // encoded, and thumbnails from 10 to 14 decoded.
                        for (int i = 0; i < 5; i++) {
                            frameBytes[i] = getResource(5 + i);
                            levelImageData[i] = getResource(0 + i);
                            thumbImages[i] = loadImage(getResource(10 + i));
                        }

                        dataBuffer = getResource(15);

                        loadStep++;
                        break;
                    case 2:
                        loadResources("/r2");
                        drawLoadingScreen(g, 20);
                        // The offscreen backdrop is framed with style 5, which drawLevelBackground
                        // treats as world 0.
                        bufferImage = Image.createImage(132, 176);            // Off-screen buffer
                        bufferGraphics = bufferImage.getGraphics();

                        // Marker arrays are created once and kept across later loads.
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
                        // Still reading /r2, loaded at step 2: board buffers, ball, capsule and
                        // explosion sheets, and the paddle's sheets.
                        drawLoadingScreen(g, 30);

                        helpImage = loadImage(getResource(10));
                        logo = loadImage(getResource(14));

                        Board.backgroundImage = Image.createImage(132, 176);
                        Board.bufferGraphics = Board.backgroundImage.getGraphics();
                        Board.source = Image.createImage(110, 110);
                        Board.graphics = Board.source.getGraphics();
                        Board.spriteSource = new SpriteSheet();
                        Board.spriteSource.loadBase(getResource(16), true, true, true);

                        ballSheet = new SpriteSheet();
                        ballSheet.loadBase(getResource(15), true, false, false);

                        capsuleSprite = new SpriteSheet();
                        capsuleSprite.loadBase(getResource(18), true, false, false);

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

                        explosionSprite = new SpriteSheet();
                        explosionSprite.loadBase(getResource(17), true, false, false);

                        loadStep++;
                        break;
                    case 4:
                        drawLoadingScreen(g, 40);

                        // Text sheets are built only once; drawText needs them for every later
                        // screen.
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
                        // Sprites for the bonus figures of worlds 1 and 3.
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
                        // Progress arrays must exist before loadGame at step 6 writes into them.
                        levelCleared = new boolean[50];
                        clearedLevels = new boolean[5];
                        groupDone = new boolean[5];
                        for (int i = 0; i < 50; i++) {
                            levelCleared[i] = false;
                        }
                        // Map slots 0 and 1 start unlocked.
                        highScore |= 1;
                        highScore |= 2;
                        loadStep++;
                        break;
                    case 6:
                        loadResources("/r6");
                        drawLoadingScreen(g, 60);
                        // levelCleared2 and the map sprites are created before loadGame so the
                        // loaded record has somewhere to go.
                        levelCleared2 = new boolean[23];
                        initUiSprites();
                        arrowSprite = new SpriteSheet();
                        arrowSprite.load(getResource(9), true);
                        cornerImage = loadImage(getResource(7));
                        backgroundImage = loadImage(getResource(6));
                        loadGame();
                        selectedOffset = 5;
                        menuHeight = 5;
                        slideX = 100;

                        loadStep++;
                        break;

                    // Last pack: music, banner, then the string table, from which the title and
                    // pause menus are built.
                    case 7:
                        loadResources("/r7");
                        drawLoadingScreen(g, 70);

                        loadMidis();

                        banner = loadImage(getResource(0));

                        loadStep++;

                        loadMessages(getResource(1));
                        initLanguage();

                        // With one entry skipped the title menu has 7 items; index 6 takes the
                        // exit text, which the title case reaches as 7 through the skipCount
                        // shift.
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
                        // Frees the last pack and moves to the title through screen 12.
                        releaseResources();
                        currentScreen = 12;
                        break;
                    default:
                        break;
                }
                break;
            // Return to the title: drops level objects and starts the splash and bar (48), or goes
            // straight to the title when endingState is 5.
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
                // coinsCollected counts the load steps: five frames of bar (step 1 also drops the
                // debris list), then the level starts in play.
                switch (coinsCollected) {
                    case 0:
                        drawLoadingScreen(g, 5);
                        coinsCollected++;
                        break;

                    case 1:
                        if (debrisList != null) {
                            for (int i = 0; i < debrisList.length; i++) {
                                debrisList[i] = null;
                            }
                            debrisList = null;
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
                    // When the level's picture was collected, the box grows by the picture's
                    // height plus 4 to make room for it.
                    if (levelCleared[currentLevel] && !BoardGenerator.ready) {
                        SpriteSheet.frameStep = currentLevel % 10;
                        round_ = currentBackground.getHeight() + 4;
                    }

                    // From 2 to 7 s after arrival, each frame turns 10 s of clock into 100 cash; a
                    // remainder under 10 s pays 10 per second. With 95 s left, nine frames pay 900
                    // and the last 5 s pay 50.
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

                    // A level finished without losing a life shows a two-line note split at '*'.
                    if (!lifeLostThisLevel) {
                        int starIndex = texts[109].indexOf('*');
                        drawText(g, 1, 66, 62, texts[109].substring(0, starIndex), 2);
                        drawText(g, 1, 66, 72, texts[109].substring(starIndex + 1), 2);
                    }

                    if (bonusAmount == 0 && showBonusPanel) {
                        drawText(g, 1, 66, 93, texts[104], 2);
                    }

                    // Collected levels show the level name and picture; regular levels without it
                    // show the time limit text.
                    if (currentLevel <= 50) {
                        if (levelCleared[currentLevel] && !BoardGenerator.ready) {
                            // Time record
                            drawText(g, 1, 66, 108, texts[110], 2);
                            drawText(g, 0, 66, 120, highScoreText, 2);

                            SpriteSheet.screen = g;
                            SpriteSheet.frameStep = currentLevel % 10;

                            int imgW = currentBackground.getWidth() / 2;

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

                    // Select pays 10 per remaining second at once and moves to screen 53, which
                    // starts the next level.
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
                    // Each visit clears the confirmation hand-off and the loader stage so both
                    // start fresh.
                    lastKey = -1;
                    menuAnim = 0;
                    loadStep = -1;
                    finished = false;

                    // The title music starts only the first time the title is shown.
                    if (!introShown) {
                        setMusicTrack(0, 1);
                        introShown = true;
                    }

                    // Two key sequences act as cheat codes
                    if (jumpPower != 0) {
                        // Sequence one is raw bits 0x20000, 0x40000, 0x80, 0x200 (keys star,
                        // pound, 1, 3) in a row; any other press resets it. Finishing it unlocks
                        // all map slots and marks all 50 levels.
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

                        // Sequence two is star, pound, 7, 9 (bits 0x20000, 0x40000, 0x2000,
                        // 0x8000); finishing it sets lifeLoss to 0.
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
                    // The title picture is decoded again when it has been dropped, for example by
                    // drawLevelBackground.
                    g.drawImage(ensureImage(titleImage, true), 0, 0, 20);

                    g.setClip(0, 0, 132, 176);
                    arrowSprite.paintFrame(1, 85, 100, 1);
                    arrowSprite.paintFrame(1, 85, 148, 0);
                    // With no regular level started yet, entry 1 shows texts[1]; choosing it then
                    // acts as entry 0.
                    if (highestLevel <= 0) {
                        menuItems[1] = texts[1];
                    } else {
                        menuItems[1] = texts[2];
                    }
                    int i = 0;

                    // Draw the previous, current and next menu entries
                    for (int end = -1; end < 2; end++) {
                        // The row above and below the cursor wrap around the 7 entries: cursor 0
                        // shows 6, 0 and 1.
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

                    // A completed sequence shows its prompt for 25 frames.
                    if (promptTimer > 0) {
                        buttons[1].frameIndex = 0;
                        buttons[0].frameIndex = 0;
                        drawText(g, 1, 66, 77, texts[113], 2);
                        drawText(g, 1, 66, 87, promptText, 2);

                        promptTimer--;
                    }
                    if (handleMenuSelection(8 - skipCount)) {
                        // With one entry skipped, choice 6 becomes 7, the exit entry.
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

                            // Entries: new game, continue, options (47), help (23), about (24),
                            // screen 43, and exit through the yes/no box.
                            switch (coinsCollected) {
                                case 0:
                                    restart();
                                    break;
                                case 1:
                                    continueGame();
                                    break;
                                case 2:
                                    coinsCollected = 0;
                                    currentScreen = 47;
                                    break;
                                case 3:
                                    textPrepared = false;
                                    currentScreen = 23;
                                    break;
                                case 4:
                                    currentScreen = 24;
                                    coinsCollected = 0;
                                    break;
                                case 5:
                                    textPrepared = false;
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
                        // Clearing the key bits keeps this press from acting again on the next
                        // screen this frame.
                        jumpPower = 0;
                        keyBits = 0;
                    }
                    break;
                }
            case 21:          // World selection
                {
                    hudText = texts[112];
                    // The right soft key label shows only on an unlocked slot.
                    caption = (highScore & 1 << mapCursor) == 0 ? "" : texts[116];
                    int highlightColor = 0;
                    animFrame++;

                    // The cursor wraps before drawing: -1 becomes 7 and 8 becomes 0.
                    if (mapCursor < 0) {
                        mapCursor = 7;
                    } else if (mapCursor > 7) {
                        mapCursor = 0;
                    }

                    drawWorldMap(g, animFrame);

                    int textX = 45;
                    int textY = 107;

                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.setColor(0x000000);

                    // drawItemInfo also sets worldIndex to the world under the cursor, which the
                    // level start below relies on.
                    drawItemInfo(g);

                    if ((keyBits & 0x80010) != 0) {
                        if ((highScore & 1 << mapCursor) != 0) {
                            // Slot 1 opens the shop.
                            if (mapCursor == 1) {
                                currentBackground = backgroundTiles[0];
                                currentScreen = 37;
                                shopFresh = true;
                                fadeOut = false;
                                break;
                            }
                            // Slot 7 starts a level with BoardGenerator.ready set, no bonus mode,
                            // and the board offsets cleared.
                            if (mapCursor == 7) {
                                coinsCollected = 0;
                                showPrompt = false;
                                bonusMode = false;
                                BoardGenerator.ready = true;
                                Board.levelXOffset = 0;
                                Board.levelYOffset = 0;
                                bonusUnlocked = false;
                                currentScreen = 13;
                                break;
                            }
                            // Slot 3 opens the inventory screen in hard mode.
                            if (mapCursor == 3) {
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
                            // World slots start at the world's first level, worldIndex × 10, and
                            // go to the stage overview (49).
                            int leftLevel = currentLevel;
                            currentLevel = worldIndex * 10;
                            currentScreen = 49;
                            showPrompt = false;
                            phase = 0;
                            // The last world costs a fee the first time it is entered
                            if (currentLevel == 40 && highestLevel < 40) {
                                // Without enough cash the level is put back and a message returns
                                // to the map; with enough, the fee is paid once, highestLevel
                                // becomes 40, and a message leads on to the overview.
                                if (cash < 1000000) {
                                    currentLevel = leftLevel;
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
                    // Bits 1 and 4 move the cursor back and bits 2 and 8 move it forward.
                    if ((keyBits & 5) != 0) {
                        setMusicTrack(3, 1);
                        mapCursor--;
                    }
                    if ((keyBits & 0xa) != 0) {
                        setMusicTrack(3, 1);
                        mapCursor++;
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
                    // Help screen: five fixed lines, then two texts wrapped to 29 characters and
                    // drawn 8 px apart.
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
                    String[] lines = splitLines(texts[menuState++], 29);

                    for (int j = 0; j < lines.length; j++) {
                        drawText(g, 0, 66, y1, lines[j], 2);
                        y1 += 8;
                    }

                    String[] lines2 = splitLines(texts[menuState], 29);
                    // Each wrapped text ends with an empty line that has already moved y on by 8;
                    // taking 7 off keeps the second text close to the first.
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
                // About pages 0 to 4 in coinsCollected: select goes forward and back goes back,
                // and stepping past either end returns to the title. The right soft label changes
                // on the last page.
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
                        // The version line appends the MIDlet-Version property from the
                        // application descriptor.
                        drawText(g, 0, 66, 117, texts[122] + " " + cMIDlet.instance.getAppProperty("MIDlet-Version"), 2);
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
                // Reached after a bonus level is won (result mode 1); finishing world 4 doubles
                // the cash once.
                caption = texts[117];
                blockMap.paint(g, true);
                buttons[0].frameIndex = 1;
                drawText(g, 1, 66, 95, texts[165], 2);
                if (worldIndex == 4 && !doubledCash) {
                    cash *= 2L;
                    doubledCash = true;
                }
                if ((keyBits & 0x80010) != 0) {
                    // worldBit is the map slot of the next world: world 0 unlocks slot 2, 1 slot
                    // 4, 2 slot 5, 3 slot 6, 4 slot 7.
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
                    // Finishing world 1 also unlocks slot 3, the inventory.
                    if (worldBit == 4) {
                        highScore |= 8;
                    }
                    // A new unlock plays the world's two end story texts (54 + 2w and 55 + 2w) and
                    // then screen 28; after world 4 the ending comes instead.
                    if ((highScore & 1 << worldBit) == 0) {
                        if (worldIndex < 4) {
                            setMusicTrack(2, 1);
                            pageCount = splitTextIntoFields(54 + worldIndex * 2, 0);
                            pageCount = splitTextIntoFields(54 + worldIndex * 2 + 1, pageCount);
                            currentScreen = 33;
                            returnScreen = 28;
                            inStory = true;
                            highScore |= 1 << worldBit;
                        } else {
                            textPrepared = false;
                            endingShown = false;
                            currentScreen = 44;
                        }
                    } else if (worldIndex < 4) {
                        boolean paidEntry = false;
                        // Leaving level 39 for the last world charges the one-time fee, as on the
                        // map.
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
                    // Shows the next world's name from the title table, then points the map cursor
                    // at its slot.
                    drawText(g, 1, 66, 70, texts[22 + spriteIndexForSlot(worldIndex + 1)], 2);
                    showPrompt = true;
                    nextWorldSlot = spriteIndexForSlot(worldIndex + 1);
                    mapCursor = nextWorldSlot;
                    // Select moves to the next world's first level on the map and saves.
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
                // Passes on to the continue offer, resetting the level phase.
                hudText = "";
                caption = "";
                currentScreen = 8;
                phase = 0;
                break;
            case 33:          // Story pages
                {
                    hudText = "";
                    caption = texts[117];
                    // lastUnlocked is the highest world whose map slot is open; levelWorld is the
                    // world of the current level.
                    int levelWorld = currentLevel / 10;
                    int lastUnlocked = 0;
                    for (int slot = 0; slot < 5; slot++) {
                        int slotBit = spriteIndexForSlot(slot);
                        if ((highScore & 1 << slotBit) != 0) {
                            lastUnlocked = slot;
                        }
                    }
                    // Stories already passed are skipped: behind the furthest world unless this is
                    // the furthest level, on the furthest world below highestLevel, or on
                    // generated levels. A group story always plays.
                    if ((!groupStory || BoardGenerator.ready)
                            && (lastUnlocked > levelWorld && highestLevel != currentLevel
                            || lastUnlocked == levelWorld && highestLevel > currentLevel
                            || BoardGenerator.ready)) {
                        // Off a world's first level the screen returns at once; pageIndex moves on
                        // by two and nextSpawnTick counts the stop so the story does not open
                        // again.
                        if (currentLevel % 10 != 0 || BoardGenerator.ready) {
                            currentScreen = returnScreen;
                            bonusGiven = false;
                            returnScreen = 5;
                            pageIndex += 2;
                            nextSpawnTick++;
                            resetPageState();
                            return;
                        }
                        // On a world's first level the pages are replaced with the short world
                        // start text 185 + world.
                        pageCount = splitTextIntoFields(185 + currentLevel / 10, 0);
                    }
                    blockMap.paint(g, true);
                    // Stories reached from play show the HUD; the clock reads 3 minutes while the
                    // level has not started.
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
                    // Keys are ignored for the first 10 frames; back jumps to the last page so the
                    // next step finishes.
                    if (screenTicks >= 10 && (keyBits & 0x100000) != 0) {
                        pageIndex = pageCount - 1;
                        skipAll = true;
                    }
                    if (screenTicks >= 10 && (keyBits & 0x80010) != 0 || skipAll) {
                        pageIndex++;
                        if (pageIndex == pageCount) {
                            nextSpawnTick++;
                            inStory = false;
                            bonusGiven = false;
                            // Finishing the story on the furthest world records the level as
                            // reached and saves.
                            if (lastUnlocked == levelWorld && currentLevel > highestLevel) {
                                highestLevel = currentLevel;
                                saveGame();
                            }
                            if (groupStory) {
                                groupStory = false;
                            }
                            currentScreen = returnScreen;
                            // After the story in bonus world 2, a toll of 250000, or all cash when
                            // less, is taken and announced before returning.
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
                // Intro pages of a new game: select turns the four pages, then opens the map; back
                // leaves for the title.
                caption = texts[117];
                hudText = texts[112];
                drawPortraitScreen();
                if ((keyBits & 0x80010) != 0) {
                    if (coinsCollected < 3) {
                        coinsCollected++;
                        textPrepared = false;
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
                    // The selected shop row is drawn with frame 3, the others with frame 1.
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
                    // The preview box shows the life icon, a level picture, or the slot 7 map
                    // sprite.
                    switch (shopCursor) {
                        case 0:
                            SpriteSheet.screen.drawImage(iconImage, 62, 103, 20);
                            break;
                        case 1:
                            if (currentBackground != null) {
                                SpriteSheet.frameStep = 2;
                                currentBackground.paintFrame(2, 60, 100, 0);
                            }
                            break;
                        case 2:
                            cursorSprites[7].frameIndex = 1;
                            cursorSprites[7].paintFrame(0, 55, 96, 0);
                            break;
                        default:
                            break;
                    }
                    arrowSprite.paintFrame(0, 11, menuY + shopCursor * menuSpacing - 1, 0);
                    // A returning confirmation (lastKey not -1) enters the same branch as a select
                    // press so the purchase completes.
                    if ((keyBits & 0x80010) != 0 || lastKey != -1) {
                        setMusicTrack(4, 1);
                        switch (shopCursor) {
                            case 0:
                                // A life costs 10000 and is refused at 99 lives or with too little
                                // cash; each outcome is reported in the message box, which returns
                                // here.
                                if (lives < 99) {
                                    if (cash >= 10000) {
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
                                // The 1500000 item unlocks map slot 7 (bit 0x80) after a yes in
                                // the yes/no box; when already owned, a message says so.
                                if (cash >= 1500000) {
                                    if ((highScore & 0x80) == 0) {
                                        // First pass asks for confirmation; the second pass, after
                                        // the box returns, resets lastKey and buys only on yes.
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
                    }
                    break;
                }
            case 38:          // Message box
                hudText = "";
                caption = texts[117];
                // The box stays until select, then returns to exitCode.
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
                    // Five rows show around the selection: index 10 shows 8 to 12 with the cursor
                    // on row 2, index 1 shows 0 to 4 on row 1, and index 48 shows 45 to 49 on row
                    // 3.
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
                        // The selected row gets frame 1 and the others frame 3: row 2 in the
                        // middle range, otherwise row shopIndex % 10 % 5.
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
                    // The picture sheet is swapped only when the selection crosses into another
                    // group of ten.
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
                    SpriteSheet.frameStep = shopIndex % 10;
                    int halfWidth = currentBackground.getWidth() / 2;
                    int halfHeight = currentBackground.getHeight() / 2;
                    SpriteSheet.screen.setClip(0, 0, 132, 176);
                    currentBackground.paintFrame(shopIndex % 10, 40 - halfWidth, 134 - halfHeight, 0);
                    // Price rises with the entry: index 9 costs 15000 and index 49 costs 75000.
                    int price = 1500 * (shopIndex + 1);
                    buttons[0].frameIndex = 3;
                    drawText(g, 0, 91, 116, texts[151], 2);
                    buttons[1].frameIndex = 3;
                    drawText(g, 1, 91, 126, "$" + price, 2);
                    // Entries can be bought only once their world's map slot is unlocked.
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
                    // Without a select press or a returning confirmation, the frame ends here.
                    if ((keyBits & 0x80010) == 0 && lastKey == -1) {
                        break;
                    }
                    setMusicTrack(4, 1);
                    // Buying needs the slot unlocked and enough cash, and is refused for entries
                    // already marked; the yes/no box is asked first, as in the shop.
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
                                // Completing a group for the first time plays its story (screen
                                // 41) for groups 0 to 3, while group 4 shows only a message;
                                // worldIndex temporarily becomes the group.
                                if (groupComplete && !groupDone[shopGroup]) {
                                    if (shopGroup != 4) {
                                        setMusicTrack(2, 1);
                                        groupStory = true;
                                        currentScreen = 41;
                                        pageCount = splitTextIntoFields(73 + shopGroup * 2, 0);
                                        pageCount = splitTextIntoFields(73 + shopGroup * 2 + 1, pageCount);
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
                    // The exit questions (from the title or pause) add a second line; the others
                    // end with " ?".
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
                    // Bits 4 and 8 toggle between yes and no.
                    if ((keyBits & 0xc) != 0) {
                        confirmYes = !confirmYes;
                        setMusicTrack(3, 1);
                    }
                    // Back from the pause or level list question acts as choosing no.
                    if ((keyBits & 0x100000) != 0 && (confirmReturnState == 7 || confirmReturnState == 39)) {
                        keyBits = 16;
                        confirmYes = false;
                    }
                    if ((keyBits & 0x80010) != 0) {
                        setMusicTrack(4, 1);
                        // Confirmations from the shop and level list go back to their screen,
                        // which reads confirmYes.
                        if (confirmReturnState != 20 && confirmReturnState != 7 && confirmReturnState != 47) {
                            currentScreen = confirmReturnState;
                        } else if (confirmYes) {
                            if (confirmReturnState == 47) {
                                drawMessage(texts[250]);
                                currentScreen = 52;
                            } else {
                                // Yes to exit from the title or pause sets -1, which ends the run
                                // loop, saves and closes the application.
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
                        // After the last page the level list shows again, on the group just
                        // finished.
                        if (pageIndex == pageCount) {
                            nextSpawnTick++;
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
                    // Challenge 0 needs no life lost, 1 needs at least 120 seconds left, 2 needs
                    // damageTaken at 0, meaning every dropped item was caught.
                    switch (choiceIndex) {
                        case 0:
                            if (lifeLostThisLevel) {
                                bonusAmount = 0;
                            }
                            break;
                        case 1:
                            if ((int) timeLeft / 1000 < 120) {
                                bonusAmount = 0;
                            }
                            break;
                        case 2:
                            if (damageTaken != 0) {
                                bonusAmount = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    // A failed challenge skips straight to the time bonus.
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
                    drawText(g, 0, 66, 85, choices[choiceIndex], 2);
                    drawText(g, 0, 66, 95, texts[163] + "$" + bonusAmount, 2);
                    buttons[0].frameIndex = 0;
                    // The paid bonus is added and the time stamp starts screen 14's 2 s and 7 s
                    // windows.
                    if ((keyBits & 0x80010) != 0) {
                        currentScreen = 14;
                        spawnCounter = System.currentTimeMillis();
                        resultScreenMode = 0;
                        cash += bonusAmount;
                    }
                    break;
                }
                // Without a challenge the result goes on to the time bonus, stamped the same way.
                currentScreen = 14;
                resultScreenMode = 0;
                spawnCounter = System.currentTimeMillis();
                break;
            case 43:
                drawPriceScreen();
                hudText = texts[112];
                caption = "";
                if ((keyBits & 0x100000) != 0) {
                    currentScreen = 20;
                    coinsCollected = 0;
                    clearSoftKeys();
                }
                if ((keyBits & 0x80010) != 0) {}
                break;
            case 44:          // Ending
                // Draws the ending panel until select, then marks it shown, saves and returns to
                // the map without its picture sheet.
                if (!endingShown) {
                    drawPurchaseScreen();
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
                drawInventory();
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
                // Select starts the extra bonus tiers only once every world is cleared: tier 0 is
                // worldIndex 5, loaded through screen 13.
                if ((keyBits & 0x80010) != 0 && allUnlocked) {
                    difficulty2 = 0;
                    worldIndex = 5 + difficulty2;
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

                    // The options screen shares menuItems with the title; leaving through Back
                    // restores the title entries and saves.
                    menuItems[0] = texts[102];
                    menuItems[1] = texts[170];
                    menuItems[2] = texts[172];

                    g.setClip(0, 0, 132, 176);
                    g.drawImage(ensureImage(titleImage, true), 0, 0, 20);

                    g.setClip(0, 0, 132, 176);
                    arrowSprite.paintFrame(1, 85, 100, 1);
                    arrowSprite.paintFrame(1, 85, 148, 0);

                    // Draw the previous, current and next entries
                    for (int row = -1; row < 2; row++) {
                        String lStr = "";

                        // Three entries wrapping the same way as the title menu; entry 0 shows the
                        // sound state.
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
                                // Entry 1 asks through the yes/no box whether to erase the save;
                                // yes runs screen 52.
                                if (lastKey == -1) {
                                    confirmYes = false;
                                    currentScreen = 40;
                                    confirmReturnState = 47;
                                }
                                break;
                            case 2:  // Back
                                currentScreen = 20;
                                restoreMenu(true);
                                coinsCollected = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            case 48:
                // Splash with the loading bar filling from 80 to 100 over 20 frames, until
                // drawSplash switches to the title.
                drawSplash(g);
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
                    // The framed backdrop of the world is drawn once into the board image, then
                    // copied every frame.
                    if (phase == 0) {
                        drawLevelBackground(Board.backgroundImage, Board.bufferGraphics, worldIndex, false);
                        SpriteSheet.screen = g;
                        phase++;
                    }
                    g.setClip(0, 0, 132, 176);
                    SpriteSheet.screen.drawImage(Board.backgroundImage, 0, 0, 0);

                    loadLevelImage(worldIndex);
                    int stageWidth = levelImage.getWidth();
                    int stageHeight = levelImage.getHeight();
                    g.drawImage(levelImage, 132 - stageWidth, 176 - stageHeight, 0);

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

                    // Ten cells, one per level, 4 px apart: white for marked levels, grey for the
                    // others. x counts the marked ones.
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
                    // Rating 3 when all ten are marked, else 2 or 1 when highestLevel is more than
                    // 10 or 5 past the world start: world 1 with highestLevel 17 gives 1.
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
                // Values of spawnCounter under 1000 mean the block removal stage, which starts at
                // 0.
                if (spawnCounter < 1000) {
                    // Remove one remaining block per frame, lowest row first
                    boolean allCleared = true;
                    for (int row = Board.rows - 1; row >= 0; row--) {
                        if (allCleared) {
                            for (int col = 0; col < Board.columns; col++) {
                                if (Board.levelLayout[col][row] != 0) {
                                    allCleared = false;
                                    Board.boardDirty = true;
                                    Board.levelLayout[col][row] = 0;
                                    Animator particle = new Animator(explosionSprite);
                                    // Board cells are 10 px wide and 5 px tall from the playfield
                                    // corner at 11, 21 px; 2816 and 5376 are those offsets in
                                    // 1/256 pixel.
                                    particle.setPosition((col + Board.levelXOffset) * 2560 + 2816, (row + Board.levelYOffset) * 1280 + 5376);
                                    addDebris(particle);
                                    break;
                                }
                            }
                        }
                    }
                    // When no block is left, the time is stored, which starts the 4-second message
                    // stage.
                    if (allCleared) {
                        spawnCounter = System.currentTimeMillis();
                    }
                    blockMap.paint(g, true);
                    paddle.paint(g, false);
                } else if (System.currentTimeMillis() - spawnCounter < 4000) {
                    blockMap.paint(g, true);
                    switch (resultScreenMode) {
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
                    // Incrementing the time stamp alternates the two particle sprites.
                    spawnCounter += 1L;
                    Animator particle;
                    if (spawnCounter % 2 == 0) {
                        particle = new Animator(explosionSprite);
                    } else {
                        particle = new Animator(altBallSprite);
                    }
                    particle.setPosition(16896 + random.nextInt() % 8960, 22528 + random.nextInt() % 8960);
                    addDebris(particle);
                    paddle.speed = 0;
                    paddle.paint(g, false);
                } else if (paddle.x >= 2816 && paddle.x <= 30720) {
                    // Paddle leaves the playfield
                    blockMap.paint(g, true);
                    // The paddle is moved sideways 24 px a frame until its centre leaves 11 to 120
                    // px.
                    int facing = 0;
                    int halfWidth = paddleWidths[paddle.level] << 8;
                    g.setClip(12, 30, 107, 176);
                    spawnCounter += 1L;
                    if (spawnCounter < 4) {
                        paddle.adjustSteer(!exitLeft);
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
                        paddle.adjustSteer(facing == 0);
                    } else {
                        paddle.adjustSteer(exitLeft);
                        if (!exitLeft) {
                            paddle.x -= 6144;
                        } else {
                            paddle.x += 6144;
                        }
                    }
                    paddle.paint(g, false);
                    SpriteSheet.screen.setClip(0, 0, 132, 176);
                    SpriteSheet.screen.setColor(levelColors[bonusUnlocked ? difficulty2 - 1 : worldIndex]);
                    SpriteSheet.screen.fillRect(0, 176, 5, 15);
                    SpriteSheet.screen.fillRect(170, 176, 7, 15);
                    hudRenderer.frameIndex = bonusUnlocked ? difficulty2 : worldIndex + 1;
                    for (int i = 31; i < 34; i++) {
                        hudRenderer.paintFrame(0, 4, 21 + i * 5, 0);
                        hudRenderer.paintFrame(0, 120, 21 + i * 5, 2);
                    }
                } else {
                    g.setClip(0, 0, 132, 176);
                    switch (resultScreenMode) {
                        case 0:
                            currentScreen = 42;
                            break;
                        case 1:
                            currentScreen = 27;
                            break;
                        case 2:
                            currentScreen = 21;
                            // Finishing the last extra tier ends the tiers, then the save is
                            // reloaded before the map.
                            if (bonusUnlocked) {
                                bonusUnlocked = false;
                                difficulty2--;
                            }
                            resetState();
                            loadGame();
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
                // Explosions keep running through all stages.
                updateDebris();
                // The result message is drawn again on top of the debris.
                switch (resultScreenMode) {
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
                    Animator particle = new Animator(explosionSprite);
                    particle.setPosition(paddle.x - 1024 + random.nextInt() % 2560, paddle.y + random.nextInt() % 1024);
                    addDebris(particle);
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
                    updateDebris();
                    break;
                }
            case 52:
                // The save is removed and the defaults just set are saved at once; the message
                // returns to the options screen.
                deleteSaveData();
                saveGame();
                messageText = texts[197];
                exitCode = confirmReturnState;
                currentScreen = 38;
                mapCursor = 0;
                break;
            case 53:
                // Starts the next level behind a 90 percent bar.
                drawLoadingScreen(g, 90);
                nextLevel();
                break;
            case 61:
                // Extra tier won: shows the prize, and select starts the next tier's level and
                // saves.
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
                drawText(g, 1, 66, 96, texts[163] + " $" + bonusPoints, 2);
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

    /**
     * Drops the level's board, paddles, picture sheet, debris and bonus figure so they can be
     * collected before another level is built.
     */
    void resetState() {
        inHud = false;
        blockMap = null;
        currentBackground = null;
        paddle = null;
        boss = null;
        debrisList = null;
        debrisCount = 0;
        levelAnimator = null;
    }

    /**
     * Opens or closes the pause menu. Nothing happens while active is false, which drawGameplay
     * sets while waiting for the first launch.
     */
    static void togglePause(boolean pause) {
        if (!active) {
            return;
        }
        if (pause) {
            savedScreen = currentScreen;
            currentScreen = 7;
            coinsCollected = 0;
        } else {
            // Ball speeds are normalised again on resume, except for the ball held on the paddle.
            if (enemies != null) {
                for (int i = 0; i < enemyCount; ++i) {
                    if (enemies[i] != null && paddle != null && enemies[i] != paddle.target) {
                        enemies[i].normalizeSpeed();
                    }
                }
            }
            currentScreen = savedScreen;
            hidden = false;
            // Pausing from the pause menu itself would store 7; play (5) is used then instead.
            if (savedScreen == 7) {
                savedScreen = 5;
            }
        }
    }

    /**
     * The canvas was hidden: music stops, progress is saved and drawing stops. The title and
     * options screens stay as they are, play switches to the pause menu, and other screens are
     * left where they were.
     */
    protected void hideNotify() {
        stopMidi();
        saveGame();
        hidden = true;
        savedScreen = currentScreen;
        if (currentScreen != 32) {
            if (savedScreen == 20 || savedScreen == 47) return;
            if (savedScreen != 5 && savedScreen != 7) {
                togglePause(false);
            } else {
                currentScreen = 7;
                redrawNeeded = true;
            }
        }
    }

    // Called when the MIDlet is destroyed: stops the music, saves and ends the game loop.
    void shutDown() {
        // Ending the run loop with -1 makes run save again and destroy the application.
        stopMidi();
        saveGame();
        currentScreen = -1;
    }

    /**
     * The canvas is visible again: key state from before is dropped so nothing fires. Play that
     * has started opens the pause menu; screen 32 waits here while a load is running.
     */
    protected void showNotify() {
        hidden = false;
        jumpPower = 0;
        keyBits = 0;
        resetRoundState();
        if (savedScreen == 20 || savedScreen == 47) return;
        if (currentScreen == 5 && phase > 1) {
            togglePause(true);
        }
        if (currentScreen != 32) return;
        if (!loadFailed && loading) return;
        while (loading) {
            try {
                Thread.sleep(100L);
            }
            catch (Exception e) {}
        }
    }

    /**
     * Builds and starts a level: resets play flags and counters, records progress, draws the world
     * backdrop, creates the board, paddle and one ball held on the paddle, then saves and starts
     * the level music.
     */
    protected void startLevel(int level) {
        canContinue = true;
        resetState();
        paused = true;
        gameStarted = false;
        speedRamping = false;
        levelWon = false;
        pauseInput = false;
        speedAdjust = 0;
        inHud = false;
        bossAttackQueued = false;
        // Only regular levels count as progress; saving here keeps it even if the game ends
        // mid-level.
        if (level > highestLevel && level < 50) {
            highestLevel = level;
            saveGame();
        }
        // Bonus level numbers (50 and up, outside 60 to 70) are refused outside bonus mode, after
        // the resets above.
        if (level >= 50 && !bonusMode && (level < 60 || level > 70)) {
            return;
        }
        // A change of world or a level in the 60s switches to play here; other callers set the
        // screen themselves.
        if (currentLevel != -1 && currentLevel / 10 != level / 10 || level >= 60 && level < 70) {
            currentScreen = 5;
        }
        frame = 0;
        Vehicle.frozen = false;
        message = null;
        fallingItemCount = 0;
        enemyCount = 0;
        bossActive = false;
        slowMotion = false;
        timeLeft = 180000L;
        lifeLostThisLevel = false;
        damageTaken = 0;
        skipRequested = false;
        nextSpawnTick = 0;
        // Bonus levels leave currentLevel at the last regular level, which later code uses to work
        // out the next one.
        if (level < 50 || level >= 60 && level < 70) {
            currentLevel = level;
        }
        if (bonusMode) {
            // On the extra tiers (map slot 3) the backdrop follows the tier and the board is 55 +
            // tier.
            if (mapCursor == 3) {
                drawLevelBackground(Board.backgroundImage, Board.bufferGraphics, difficulty2, false);
                level = 55 + difficulty2;
            } else {
                drawLevelBackground(Board.backgroundImage, Board.bufferGraphics, level - 50, false);
            }
            bonusCounter = 0;
            hitCount = 0;
        } else if (level >= 60 && level < 70) {
            drawLevelBackground(Board.backgroundImage, Board.bufferGraphics, 0, true);
        } else {
            drawLevelBackground(Board.backgroundImage, Board.bufferGraphics, level / 10, true);
        }
        blockMap = new Board();
        blockMap.loadNewLevel(level);
        paddle = new Vehicle();
        enemies = new Ball[9];
        debrisList = new Animator[60];
        fallingItems = new Walker[20];
        // The first ball starts at the paddle's x and 150.5 px, with a third of the speed across,
        // and is held by the paddle until fired.
        enemies[enemyCount] = new Ball(paddle.x, 0x9680, computeSpeed() / 3, computeSpeed());
        paddle.target = enemies[enemyCount++];
        phase = 0;
        animTick = 0;
        // Bonus levels add the opposing paddle at 23 px from the top.
        if (bonusMode && boss == null) {
            boss = new Vehicle();
            boss.y = 0x1700;
            boss.addFlag(1);
        }
        ballY = -1;
        hoverIndex = -1;
        bonusTimer = -1;
        lastShot = -1L;
        if (level < 50) {
            highScoreText = levelName(level);
            currentBackground = backgroundTiles[currentLevel / 10];
        }
        SpriteSheet.frameStep = 0;
        SpriteSheet.frameStep = 0;
        loadLevelImage(currentLevel / 10);
        saveGame();
        setMusicTrack(1, 1);
        keysState = 0;
        dpadState = 0;
        jumpPower = 0;
        keyBits = 0;
        endingStep = 0;
    }

    static Image loadImage(byte[] data) {
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Fills the screen with the world colour, draws the decoded backdrop at 11, 21 and frames the
     * playfield in the world's border style. Indexes outside 0 to 4 use world 0.
     */
    void drawLevelBackground(Image image, Graphics g, int index, boolean regular) {
        int i;
        if (index > 4 || index < 0) {
            index = 0;
        }
        // The backdrop is decoded only when the world changes; the ensureImage call does nothing
        // while the old image is set.
        if (levelBackground == null || cachedImageIndex != index) {
            cachedImageIndex = index;
            ensureImage(levelBackground, false);
            levelBackground = Image.createImage(frameBytes[index], 0, frameBytes[index].length);
        }
        SpriteSheet.screen = g;
        SpriteSheet.screen.setClip(0, 0, 0x84, 0xb0);
        SpriteSheet.screen.setColor(levelColors[index]);
        SpriteSheet.screen.fillRect(0, 0, 0x84, 0xb0);
        SpriteSheet.screen.drawImage(levelBackground, 11, 21, 0x14);
        hudRenderer.frameIndex = index + 1;
        // Frame border: side columns, top and bottom rows, then the corners
        for (i = 0; i < 29; ++i) {
            hudRenderer.paintFrame(0, 4, 21 + i * 5, 0);
            hudRenderer.paintFrame(0, 120, 21 + i * 5, 2);
        }
        for (i = 0; i < 19; ++i) {
            hudRenderer.paintFrame(1, 11 + i * 6, 14, 0);
            hudRenderer.paintFrame(1, 11 + i * 6, 162, 1);
        }
        hudRenderer.paintFrame(2, 4, 14, 0);
        hudRenderer.paintFrame(3, 120, 14, 0);
        hudRenderer.paintFrame(2, 4, 162, 1);
        hudRenderer.paintFrame(3, 120, 162, 1);
        hudRenderer.paintFrame(3, 120, 162, 1);
    }

    /**
     * Picks and starts the level after a cleared one, saves, and shows play.
     */
    void nextLevel() {
        if (currentLevel < 60) {
            // After the last level of a world (9, 19, ...) the world's bonus level follows;
            // generated levels replay the same number, and other levels go up by one, wrapping at
            // 50.
            if (!BoardGenerator.ready && (currentLevel + 1) % 10 == 0) {
                bonusMode = true;
                startLevel(50 + worldIndex);
            } else {
                startLevel((currentLevel + (BoardGenerator.ready ? 0 : 1)) % 50);
            }
        } else {
            startLevel(currentLevel + 1);
        }
        saveGame();
        currentScreen = 5;
    }

    /**
     * Builds the table that maps character codes to glyph numbers: A to Z are 1 to 26, digits 27
     * to 36, the nine listed marks 37 to 45, and a to z 46 to 71.
     */
    void initCharIndex() {
        // Glyph numbers start at 1: A-Z, 0-9, punctuation, then a-z
        charIndex = new int[256];
        int next = 0;
        for (int c = 65; c <= 90; ++c) {
            charIndex[c] = ++next;
        }
        for (int c = 48; c <= 57; ++c) {
            charIndex[c] = ++next;
        }
        charIndex[46] = ++next;
        charIndex[44] = ++next;
        charIndex[47] = ++next;
        charIndex[61] = ++next;
        charIndex[43] = ++next;
        charIndex[33] = ++next;
        charIndex[58] = ++next;
        charIndex[63] = ++next;
        charIndex[39] = ++next;
        for (int c = 97; c <= 122; ++c) {
            charIndex[c] = ++next;
        }
    }

    /**
     * Draws text with sheet buttonIndex on SpriteSheet.screen, not on the graphics argument, so
     * callers set that first. Anchor 0 is left, 1 right, 2 centred; indexes from 3 up draw
     * nothing.
     */
    static void drawText(Graphics graphics, int buttonIndex, int x, int y, String text, int anchor) {
        int anchorFlags = Graphics.LEFT;
        if (buttonIndex >= 3) return;
        int originalFrame = buttons[buttonIndex].frameIndex;
        // Index 2 reuses sheet 1 with frame 3 for this call; the frame is restored afterwards.
        if (buttonIndex == 2) {
            buttons[buttonIndex].frameIndex = 3;
        }
        if (anchor != 0) {
            if (anchor == 1) {
                anchorFlags = Graphics.RIGHT;
            } else if (anchor == 2) {
                anchorFlags = Graphics.HCENTER;
            }
        }
        SpriteSheet.transform = 0;
        buttons[buttonIndex].drawText(SpriteSheet.screen, text, x, y, anchorFlags);
        buttons[buttonIndex].frameIndex = originalFrame;
    }

    /**
     * Queues an animation that stops at its last frame. Nothing is added without a list or when
     * more than 50 are live, so at most 51 of the 60 slots are used.
     */
    static void addDebris(Animator animator) {
        if (debrisCount > 50) {
            return;
        }
        if (debrisList == null) {
            return;
        }
        animator.stopOnEnd = true;
        debrisList[debrisCount++] = animator;
    }

    /**
     * Draws each live animation; finished ones are replaced by the last entry, and that slot is
     * checked again by stepping i back.
     */
    static void updateDebris() {
        if (debrisList == null) {
            return;
        }
        for (int i = 0; i < debrisCount; ++i) {
            if (debrisList[i] == null) continue;
            if (debrisList[i].finished) {
                if (--debrisCount <= 0) return;
                debrisList[i] = debrisList[debrisCount];
                debrisList[debrisCount] = null;
                --i;
                continue;
            }
            debrisList[i].paint(0, 0, 0, true, false);
        }
    }

    /**
     * Drops a falling item of the given type at x, y in 1/256 pixel. Types 0, 21 and 30 up are
     * ignored, type 29 is the level picture, and the rest become capsules whose kind is type - 1.
     */
    static void spawnFallingItem(int type, int x, int y) {
        if (type == 0 || type >= 30 || type == 21) {
            return;
        }
        // x is kept inside the playfield: below 16 px it moves to 11 px, and from 105 px it moves
        // to 102 px.
        if (x - 1280 < 2816) {
            x = 2816;
        }
        if (x + 3840 >= 30720) {
            x = 0x6600;
        }
        if (type == 29) {
            ballX = x;
            ballY = y;
            return;
        }
        // The list holds 20, but new items stop at 19.
        if (fallingItemCount >= 19) {
            return;
        }
        Walker item = new Walker(capsuleSprite);
        // Type 20 drops a random kind from 1 to 13.
        if (type != 20) {
            item.delay = type - 1;
        } else {
            item.delay = 1 + ((random.nextInt() & 0xFFF) % 13);
        }
        item.animator.setSequence(item.delay);
        item.x = x;
        item.y = y;
        fallingItems[fallingItemCount++] = item;
        // Each dropped item counts toward damageTaken until it is caught.
        ++damageTaken;
    }

    /**
     * Moves the falling level picture 2 px a frame and draws it. Catching it while the paddle is
     * in play marks the level as collected, shows its name and pays 1500 × multiplier.
     */
    static void updateBall(Graphics g) {
        if (ballY > -1) {
            ballY += 512;
            if ((paddle.activeFlags & 8192) == 0 && ballY < paddle.getBottom()) {
                SpriteSheet.frameStep = currentLevel % 10;
                int width = currentBackground.getWidth();
                int height = currentBackground.getHeight();
                // The picture's frame size gives its box; it is caught when that box overlaps the
                // paddle between its left and right edges and reaches the paddle top.
                if (ballX < paddle.getRight() && ballX + (width << 8) > paddle.getLeft() && ballY + (height << 8) > paddle.getTop()) {
                    setMusicTrack(14, 1);
                    if (currentLevel < 50) {
                        levelCleared[currentLevel] = true;
                    }
                    ballY = -1;
                    message = highScoreText;
                    messageColor = -2136993632;
                    messageTimer = 50;
                    cash += 1500 * scoreMultiplier;
                }
            } else {
                // A picture past the paddle bottom, or any while the paddle is out of play (flag
                // 0x2000), is gone.
                ballY = -1;
            }
        }
        if (ballY > -1) {
            SpriteSheet.frameStep = currentLevel % 10;
            // It stops drawing once its bottom would pass 157 px.
            if ((ballY >> 8) + currentBackground.getHeight() < 157) {
                currentBackground.paintFrame(currentLevel % 10, ballX >> 8, ballY >> 8, 0);
            } else {
                ballY = -1;
            }
        }
    }

    /**
     * Moves falling items, removes ones that fell past the screen, and applies the effect of each
     * one the paddle catches. advance is passed to each item's step.
     */
    static void updateFallingItems(boolean advance) {
        int i;
        for (i = 0; i < fallingItemCount; ++i) {
            // Items below 186 px are removed by moving the last item into the slot and checking it
            // again.
            if (fallingItems[i].y - 2560 > 45056) {
                if (--fallingItemCount <= 0) return;
                fallingItems[i] = fallingItems[fallingItemCount];
                fallingItems[fallingItemCount] = null;
                --i;
                continue;
            }
            // Items are caught only while the paddle is in play and the item is above 176 px.
            if ((paddle.activeFlags & 8192) == 0 && fallingItems[i].collidesWith(paddle) && fallingItems[i].y < 45056) {
                setMusicTrack(10, 1);
                // An item's message shows while its flag in levelCleared2 is false.
                if (!levelCleared2[fallingItems[i].delay]) {
                    message = texts[8 + fallingItems[i].delay];
                    messageColor = Integer.MIN_VALUE;
                    messageTimer = 50;
                }
                cash += 300 * scoreMultiplier;
                --damageTaken;
                // Effects by kind: 0 life, 1 faster balls, 2 slower balls, 3 paddle flag 2 (which
                // lets the paddle hold balls), 4 smaller paddle, 5 two extra balls, 6 larger
                // paddle, 8 freeze, 9 slow motion, 11 500 cash, 13 paddle flag 8.
                switch (fallingItems[i].delay) {
                    case 0: {
                        if (lives < 99) {
                            ++lives;
                            drawTimer(SpriteSheet.screen, false);
                        }
                        break;
                    }
                    case 1: {
                        for (int j = 0; j < enemyCount; ++j) {
                            enemies[j].speed += 256;
                            enemies[j].normalizeSpeed();
                        }
                        ++speedAdjust;
                        break;
                    }
                    case 2: {
                        for (int j = 0; j < enemyCount; ++j) {
                            enemies[j].speed -= 256;
                            enemies[j].normalizeSpeed();
                        }
                        --speedAdjust;
                        break;
                    }
                    case 3: {
                        if ((paddle.activeFlags & 2) == 0) {
                            paddle.brakeOn = true;
                        }
                        paddle.addFlag(2);
                        break;
                    }
                    case 4: {
                        downgradePaddle(paddle);
                        break;
                    }
                    case 5: {
                        if (paddle.target != null) {
                            paddle.releaseBall();
                        }
                        spawnBalls(2, false);
                        break;
                    }
                    case 6: {
                        upgradePaddle(paddle);
                        break;
                    }
                    case 7: {
                        for (int j = 0; j < enemyCount; ++j) {
                            enemies[j].type = 2303;
                            enemies[j].halfSize = 1151;
                        }
                        break;
                    }
                    case 8: {
                        paddle.addFlag(16);
                        Vehicle.frozen = true;
                        break;
                    }
                    case 9: {
                        slowMotion = true;
                        break;
                    }
                    case 10: {
                        paddle.addFlag(16384);
                        break;
                    }
                    case 11: {
                        cash += 500L;
                        break;
                    }
                    case 12: {
                        for (int j = 0; j < enemyCount; ++j) {
                            enemies[j].type = 2304;
                            enemies[j].halfSize = 1152;
                        }
                        break;
                    }
                    case 13: {
                        if ((paddle.activeFlags & 8) == 0) {
                            paddle.boostOn = true;
                        }
                        paddle.addFlag(8);
                        break;
                    }
                    default:
                        break;
                }
                // The caught item is removed by moving the last one into its slot.
                if (fallingItemCount > 0) {
                    fallingItems[i] = fallingItems[--fallingItemCount];
                    fallingItems[fallingItemCount] = null;
                    --i;
                }
                continue;
            }
            fallingItems[i].step(advance);
        }
    }

    /**
     * Copies dest.length bytes from the shared cursor and moves it on.
     */
    static void readBytes(byte[] src, byte[] dest) {
        System.arraycopy(src, dataPos, dest, 0, dest.length);
        dataPos += dest.length;
    }

    /**
     * Each byte becomes one int with its sign, so bytes from 0x80 up give negative values.
     */
    static void readInts(byte[] src, int[] dest) {
        int i = 0;
        while (i < dest.length) {
            dest[i++] = src[dataPos++];
        }
    }

    /**
     * Reads a count and then each string as a 16-bit length and that many bytes, one char per
     * byte. Bytes from 0x80 up sign-extend to chars from 0xFF80 up.
     */
    static void loadMessages(byte[] data) {
        int count = readShortLE(data, dataPos);
        dataPos += 2;
        texts = new String[count];
        for (int i = 0; i < count; ++i) {
            int length = readShortLE(data, dataPos);
            dataPos += 2;
            byte[] bytes = new byte[length];
            readBytes(data, bytes);
            StringBuffer buffer = new StringBuffer();
            buffer.setLength(length);
            for (int j = 0; j < length; ++j) {
                buffer.setCharAt(j, (char)bytes[j]);
            }
            texts[i] = buffer.toString();
        }
    }

    /**
     * Loads the whole save record into the game state.
     */
    static void loadGame() {
        loadProgress(false);
    }

    /**
     * Reads the save record into the game state. With partial set, only the settings, completion
     * flags, highestLevel, bonusMode, cheatsEnabled and worldIndex are read. The layout must match
     * saveGame byte for byte.
     */
    static void loadProgress(boolean partial) {
        try {
            RecordStore store = RecordStore.openRecordStore("BlockBreaker", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                unscrambleBytes(record);
                // unscrambleBytes leaves the plain bytes in the first half, so half the record
                // length is the plain size: 214 bytes give 107.
                System.arraycopy(record, 0, recordBuffer, 0, record.length >> 1);
                int pos = 0;
                // The first byte must be 1; any other value deletes the save and resets the
                // defaults.
                if (recordBuffer[pos++] != 1) {
                    store.closeRecordStore();
                    deleteSaveData();
                    return;
                }
                currentLevel = recordBuffer[pos++];
                difficulty = recordBuffer[pos++];
                soundOn = recordBuffer[pos++] != 0;
                hintShown = recordBuffer[pos++] != 0;
                BoardGenerator.ready = recordBuffer[pos++] != 0;
                if (partial) {
                    pos += 4;
                } else {
                    for (int i = 0; i < 4; ++i) {
                        // highScore is ORed in, so bits already set, such as slots 0 and 1 from
                        // load step 5, survive the load.
                        highScore |= (recordBuffer[pos++] & 255) << 8 * i;
                    }
                }
                if (partial) {
                    pos += 4;
                } else {
                    // Cash and lives are cleared before their bytes are ORed in; highestLevel is
                    // ORed into its current value.
                    cash = 0L;
                    for (int i = 0; i < 4; ++i) {
                        cash |= (recordBuffer[pos++] & 255) << 8 * i;
                    }
                }
                // The skip of 13 here and 3 below together cover the 14 + 2 bytes read otherwise
                if (partial) {
                    pos += 13;
                } else {
                    for (int i = 0; i <= 13; ++i) {
                        levelCleared2[i] = recordBuffer[pos++] != 0;
                    }
                }
                if (partial) {
                    pos += 50;
                } else {
                    for (int i = 0; i < 50; ++i) {
                        levelCleared[i] = recordBuffer[pos++] != 0;
                    }
                }
                if (partial) {
                    pos += 3;
                } else {
                    musicOn = recordBuffer[pos++] != 0;
                    paused = recordBuffer[pos++] != 0;
                }
                if (partial) {
                    pos += 10;
                } else {
                    for (int i = 0; i < 5; ++i) {
                        groupDone[i] = recordBuffer[pos++] != 0;
                        clearedLevels[i] = recordBuffer[pos++] != 0;
                    }
                }
                allUnlocked = recordBuffer[pos++] != 0;
                if (partial) {
                    pos += 2;
                } else {
                    cleared = recordBuffer[pos++] != 0;
                    finished = recordBuffer[pos++] != 0;
                }
                for (int i = 0; i < 4; ++i) {
                    highestLevel |= (recordBuffer[pos++] & 255) << 8 * i;
                }
                bonusMode = recordBuffer[pos++] != 0;
                cheatsEnabled = recordBuffer[pos++] != 0;
                if (partial) {
                    pos += 4;
                } else {
                    lives = 0;
                    for (int i = 0; i < 4; ++i) {
                        lives |= (recordBuffer[pos++] & 255) << 8 * i;
                    }
                }
                // worldIndex is rebuilt from its four bytes; above 4 it marks play in the extra
                // tiers, which continueGame reads.
                worldIndex = 0;
                for (int i = 0; i < 4; ++i) {
                    worldIndex |= (recordBuffer[pos++] & 255) << 8 * i;
                }
            } else {
                // No record yet: the game counts as fresh.
                gameStarted = true;
            }
            store.closeRecordStore();
        }
        catch (Exception e) {}
    }

    // Output holds a nibble-swapped random key in the first half and each byte minus its key in the second half
    static byte[] scrambleBytes(byte[] data, int length) {
        // Keys are 0 to 127. Example: byte 10 with key 3 stores 7 in the second half and 0x30 in
        // the first; unscrambling swaps 0x30 back to 3 and adds 7.
        Random keys = new Random();
        byte[] result = new byte[length << 1];
        for (int i = 0; i < length; ++i) {
            int key = keys.nextInt() & 0x7F;
            result[i + length] = (byte)(-key + data[i] & 0xFF);
            result[i] = (byte)((key << 4 | key >>> 4 & 0xF) & 0xFF);
        }
        return result;
    }

    /**
     * Restores the plain bytes in place in the first half, taking the key from each nibble-swapped
     * byte, and returns the plain length.
     */
    static int unscrambleBytes(byte[] data) {
        int half = data.length >> 1;
        for (int i = 0; i < half; ++i) {
            data[i] = (byte)(((data[i] << 4 | data[i] >>> 4 & 0xF) & 0xFF) + data[i + half] & 0xFF);
        }
        return half;
    }

    /**
     * Writes the whole game state into recordBuffer in the layout loadProgress reads: version,
     * settings, highScore and cash as four little-endian bytes each, the completion flags,
     * highestLevel, lives and worldIndex. 107 bytes become a 214-byte scrambled record kept as
     * record 1.
     */
    static void saveGame() {
        int pos = 0;
        long cashLeft = cash;
        int score = highScore;
        int level = highestLevel;
        recordBuffer[pos++] = 1;
        try {
            RecordStore store = RecordStore.openRecordStore("BlockBreaker", true);
            recordBuffer[pos++] = (byte)currentLevel;
            recordBuffer[pos++] = (byte)difficulty;
            recordBuffer[pos++] = (byte)(soundOn ? 1 : 0);
            recordBuffer[pos++] = (byte)(hintShown ? 1 : 0);
            recordBuffer[pos++] = (byte)(BoardGenerator.ready ? 1 : 0);
            for (int i = 0; i < 4; ++i) {
                recordBuffer[pos++] = (byte)(score & 0xFF);
                score >>= 8;
            }
            for (int i = 0; i < 4; ++i) {
                // Only the low 32 bits of cash are stored.
                recordBuffer[pos++] = (byte)(cashLeft & 0xFFL);
                cashLeft >>= 8;
            }
            for (int i = 0; i <= 13; ++i) {
                recordBuffer[pos++] = (byte)(levelCleared2[i] ? 1 : 0);
            }
            for (int i = 0; i < 50; ++i) {
                recordBuffer[pos++] = (byte)(levelCleared[i] ? 1 : 0);
            }
            recordBuffer[pos++] = (byte)(musicOn ? 1 : 0);
            recordBuffer[pos++] = (byte)(paused ? 1 : 0);
            for (int i = 0; i < 5; ++i) {
                recordBuffer[pos++] = (byte)(groupDone[i] ? 1 : 0);
                recordBuffer[pos++] = (byte)(clearedLevels[i] ? 1 : 0);
            }
            recordBuffer[pos++] = (byte)(allUnlocked ? 1 : 0);
            recordBuffer[pos++] = (byte)(cleared ? 1 : 0);
            recordBuffer[pos++] = (byte)(finished ? 1 : 0);
            for (int i = 0; i < 4; ++i) {
                recordBuffer[pos++] = (byte)(level & 0xFF);
                level >>= 8;
            }
            recordBuffer[pos++] = (byte)(bonusMode ? 1 : 0);
            recordBuffer[pos++] = (byte)(cheatsEnabled ? 1 : 0);
            int lifeCount = lives;
            for (int i = 0; i < 4; ++i) {
                recordBuffer[pos++] = (byte)(lifeCount & 0xFF);
                lifeCount >>= 8;
            }
            long world = worldIndex;
            for (int i = 0; i < 4; ++i) {
                recordBuffer[pos++] = (byte)(world & 0xFFL);
                world >>= 8;
            }
            byte[] data = scrambleBytes(recordBuffer, pos);
            // The first save adds the record; later saves overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e) {}
    }

  
      /**
       * Deletes the record store and resets progress to the new-game defaults: level 0, cash 100,
       * 10 lives, map slots 0 and 1 open, nothing cleared. Deleting a store that does not exist
       * throws, so the resets run only when a save existed.
       */
      static void deleteSaveData() {
		try {
			RecordStore.deleteRecordStore("BlockBreaker");
			currentLevel = 0;//当前关卡
			difficulty = 0;
			soundOn = true;//声音
			hintShown = true;
			highScore = 0;
			highScore |= 1;
			highScore |= 2;
			cash = 100;
			coinsCollected = 0;
			bonusMode = false;
			cheatsEnabled = false;
			gameStarted = true;
			lives = 10;
			worldIndex = 0;
			for(int i=0; i<=13; i++){
				levelCleared2[i] = false;
			}
			 for (int n=0; n<50; n++){
			  levelCleared[n]=false;
			 }
			 for (int nn=0; nn<5; nn++){
			 groupDone[nn]=false;
	         clearedLevels[nn]=false;
			  }
			allUnlocked =false;
			cleared = false;
			finished= false;
			paused = false;
			highestLevel = 0;
		} catch (Exception ex) {
		}
	}
	// 整数平方根（递归计算）
	static int isqrt(int i) {
		// Takes the root of i / 4, doubles it, and adds 1 when that still fits. isqrt(10):
		// isqrt(2) is 1, the candidate 3 has 9 ≤ 10, so 3; isqrt(8) gives 2, since 9 > 8.
		if (i == 0) {
			return 0;
		} else {
			int temp =(i >> 2);
			if (temp < 0) {
				temp &= 0x3fffffff;
			}
			temp = isqrt(temp);
			int counttemp = (temp << 1) + 1;
		     if(i < counttemp * counttemp )
		     {
			return counttemp -1;
		} else {
			return counttemp;
}		
		}
	}
    /**
     * Clears every key field so a press from before a pause or hide does not act afterwards.
     */
    static void resetRoundState() {
        keysPrev = 0;
        keysPrevMapped = 0;//上一帧按键状态
        jumpPower = 0;
        keyBits = 0;
        keysReleased = 0;
        keysState = 0;
        dpadState = 0;
        keysPending = 0;
    } 
    /**
     * super(false) keeps key events coming to keyPressed and the others. The canvas takes the
     * display, goes full-screen and starts its own thread in run.
     */
    GameScreen() {
        super(false);
        instance = this;
        Display.getDisplay(cMIDlet.instance).setCurrent(this);//设置为当前显示
        this.setFullScreenMode(true);//设置全屏
        new Thread(this).start();
    }
    
    /**
     * Runs on the event thread: adds the key's bit to the held set and refreshes the mapped copy
     * under the canvas lock, which updateKeyState also takes.
     */
    protected synchronized void keyPressed(final int n) {
        lastKeyCode = n;
        keysState |= this.keyCodeToMask(n);
        dpadState = this.mapKeyMask(keysState);
    }
    
    /**
     * Repeats keep the bit set the same way as a press.
     */
    protected synchronized void keyRepeated(final int n) {
        keysState |= this.keyCodeToMask(n);
        dpadState = this.mapKeyMask(keysState);
    }
    
    /**
     * A key that a frame has already seen is cleared now. A key pressed and released between two
     * frames goes to keysPending, so the next frame still sees it pressed once and
     * clearPendingKeys removes it afterwards.
     */
    protected synchronized void keyReleased(final int n) {
        Vehicle.hidden = false;
        leftHeld = false;
        rightHeld = false;
        if ((keysPrev & this.keyCodeToMask(n)) != 0x0) {
            keysState &= ~this.keyCodeToMask(n);
        }
        else {
            keysPending |= this.keyCodeToMask(n);
        }
        dpadState = this.mapKeyMask(keysState);
    }
    
    /**
     * Gives one bit per key: the negative codes map to 1, 2, 4, 8 and 16 and to 0x80000 and
     * 0x100000, which the screens use as select and back. Digit keys 1 to 9 and 0 map to 128 up to
     * 65536, star and pound to 0x20000 and 0x40000, and unknown codes to 0.
     */
    private int keyCodeToMask(final int n) {
        switch (n) {
            case -62: {
                return 8;
            }
            case -61: {
                return 4;
            }
            case -60: {
                return 2;
            }
            case -59: {
                return 1;
            }
            case -26: {
                return 16;
            }
            case 49: {
                return 128;
            }
            case 50: {
                return 256;
            }
            case 51: {
                return 512;
            }
            case 52: {
                return 1024;
            }
            case 53: {
                return 2048;
            }
            case 54: {
                return 4096;
            }
            case 55: {
                return 8192;
            }
            case 56: {
                return 16384;
            }
            case 57: {
                return 32768;
            }
            case 48: {
                return 65536;
            }
            case 42: {
                return 131072;
            }
            case 35: {
                return 262144;
            }
            case -4: {
                return 524288;
            }
            case -1: {
                return 1048576;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Adds bits 1, 2, 4, 8 and 16 for digit keys 2, 8, 4, 6 and 5, so keypad digits act like the
     * low bits. On screen 32 with platformType 2 the bits pass unchanged.
     */
    private int mapKeyMask(final int n) {
        if (currentScreen == 32 && platformType == 2) {
            return n;
        }
        int n2 = n;
        if ((n & 0x100) != 0x0) {
            n2 |= 0x1;
        }
        if ((n & 0x4000) != 0x0) {
            n2 |= 0x2;
        }
        if ((n & 0x400) != 0x0) {
            n2 |= 0x4;
        }
        if ((n & 0x1000) != 0x0) {
            n2 |= 0x8;
        }
        if ((n & 0x800) != 0x0) {
            n2 |= 0x10;
        }
        return n2;
    }
    
    /**
     * Called once per frame from renderFrame: jumpPower gets the bits newly down since the last
     * frame, keyBits their mapped form, and keysReleased the bits that went up; then the snapshot
     * moves on.
     */
    private synchronized void updateKeyState() {
        jumpPower = (~keysPrev & keysState);
        keyBits = this.mapKeyMask(jumpPower);
        keysReleased = (keysPrev & ~keysState);
        keysPrev = keysState;
        keysPrevMapped = this.mapKeyMask(keysPrev);
    }
    
    /**
     * Drops the quick taps held over for one frame once that frame has seen them.
     */
    private synchronized void clearPendingKeys() {
        keysState &= ~keysPending;
        dpadState = this.mapKeyMask(keysState);
        keysPending = 0;
    }
    
    /**
     * Level names sit in the string table from 263 on, one per level number.
     */
    static String levelName(final int n) {
        return texts[263 + n];
    }
    
    /**
     * Returns entry n of the loaded pack itself, not a copy, and resets the shared read cursor.
     * null is returned for numbers outside the pack (the last offset only ends the list), for
     * empty entries and when no pack is loaded.
     */
    public static byte[] getResource(final int n) {
        dataPos = 0;
        if (n < 0 || n >= resourceCount - 1) {
            return null;
        }
        if (resourceOffsets[n + 1] - resourceOffsets[n] == 0) {
            return null;
        }
        if (resourceBuffers == null) {
            return null;
        }
        return resourceBuffers[n];
    }
    
    /**
     * Replaces the loaded pack with the named one: a 16-bit little-endian count, that many 32-bit
     * little-endian offsets, then the data. Offsets 0, 100, 100, 250 give entry 0 of 100 bytes, an
     * empty entry 1, and entry 2 of 150 bytes. Any failure returns false.
     */
    private static boolean loadResources(final String resourceName) {
        releaseResources();
        dataPos = 0;
        GameScreen.resourceName = resourceName;
        try {
            final InputStream resourceAsStream = "a".getClass().getResourceAsStream(resourceName);
            resourceCount = (resourceAsStream.read() & 0xFF);
            resourceCount += (resourceAsStream.read() & 0xFF) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; ++i) {
                resourceOffsets[i] = (resourceAsStream.read() & 0xFF);
                resourceOffsets[i] += (resourceAsStream.read() & 0xFF) << 8;
                resourceOffsets[i] += (resourceAsStream.read() & 0xFF) << 16;
                resourceOffsets[i] += (resourceAsStream.read() & 0xFF) << 24;
            }
            resourceBuffers = new byte[resourceCount][];
            for (int j = 0; j < resourceCount - 1; ++j) {
                final int n = resourceOffsets[j + 1] - resourceOffsets[j];
                if (n > 0) {
                    resourceBuffers[j] = new byte[n];
                    readFully(resourceAsStream, resourceBuffers[j]);
                }
            }
            resourceAsStream.close();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Fills the whole array from the stream.
     */
    private static void readFully(final InputStream inputStream, final byte[] array) throws IOException {
        readFully(inputStream, array, 0, array.length);
    }
    
    /**
     * Reads byte by byte; a read past the end returns -1, which is stored as 0xFF.
     */
    private static void readFully(final InputStream inputStream, final byte[] array, final int n, final int n2) throws IOException {
        for (int i = 0; i < n2; ++i) {
            array[n + i] = (byte)(0xFF & inputStream.read());
        }
    }
    
    /**
     * Drops every entry of the loaded pack and the pack itself.
     */
    public static void releaseResources() {
        resourceName = null;
        resourceOffsets = null;
        for (int i = 0; i < resourceCount; ++i) {
            resourceBuffers[i] = null;
        }
        resourceBuffers = null;
        resourceCount = 0;
    }
    
    /**
     * Parses the section tables from entry 0 of /r0, which must be the loaded pack: a 16-bit
     * count, a 32-bit id per section, then per section five header bytes and two width × height
     * grids of signed bytes. The id table is dropped afterwards.
     */
    public void loadSections() {
        final byte[] resource = getResource(0);
        sectionCount = readShortLE(resource, dataPos);
        dataPos += 2;
        sectionIds = new int[sectionCount];
        sectionTypes = new int[sectionCount];
        sectionRows = new int[sectionCount];
        sectionWidths = new int[sectionCount];
        sectionHeights = new int[sectionCount];
        sectionFlags = new int[sectionCount];
        sectionTiles = new int[sectionCount][];
        sectionTiles2 = new int[sectionCount][];
        for (int i = 0; i < sectionCount; ++i) {
            sectionIds[i] = readIntLE(resource, dataPos);
            dataPos += 4;
        }
        for (int j = 0; j < sectionCount; ++j) {
            sectionTypes[j] = (resource[dataPos++] & 0xFF);
            sectionRows[j] = (resource[dataPos++] & 0xFF);
            sectionWidths[j] = (resource[dataPos++] & 0xFF);
            sectionHeights[j] = (resource[dataPos++] & 0xFF);
            sectionFlags[j] = (resource[dataPos++] & 0xFF);
            sectionTiles[j] = new int[sectionWidths[j] * sectionHeights[j]];
            readInts(resource, sectionTiles[j]);
            sectionTiles2[j] = new int[sectionWidths[j] * sectionHeights[j]];
            readInts(resource, sectionTiles2[j]);
        }
        sectionIds = null;
        sectionLoadBuffer = null;
    }
    
    /**
     * Resumes drawing and asks for a repaint.
     */
    public void requestRepaint() {
        if (hidden) {
            hidden = false;
        }
        this.repaint();
    }
    
    /**
     * Stops drawing on the next frames while keys are still sampled.
     */
    public void pauseRendering() {
        hidden = true;
    }
    
    public void onShow() {
    }

    public void onHide() {
    }

    void initLanguage() {
    }

    // Boot step, /r0 loaded: the level data and the splash pictures (the loading screens draw over the splash style).
    void initDisplay() {
        loadSections();
        loadSplash();
    }

    // Puts back the title menu entries that the options screen uses, saving first when asked.
    static void restoreMenu(boolean save) {
        menuItems[0] = texts[0];
        if (gameStarted) {
            menuItems[1] = texts[1];
        } else {
            menuItems[1] = texts[2];
        }
        menuItems[2] = texts[171];
        if (save) {
            saveGame();
        }
    }

    // Lets the next story or stage overview start from its first page, sliding in again.
    static void resetPageState() {
        pageIndex = 0;
        screenTicks = 0;
        textPrepared = false;
        slideX = 100;
        slideY = 1;
    }
    
    /**
     * Frame loop on the canvas thread until currentScreen becomes -1. The level clock is reduced
     * only on frames after gameplay set canAct, by the time since the previous frame; that start
     * time is updated every frame, so time spent in menus is never subtracted.
     */
    public void run() {
        gfx = this.getGraphics();
        while (currentScreen != -1) {
            final long frameStart = System.currentTimeMillis();
            if (canAct) {
                int n = (int)(frameStart - lastFrameTime);
                // The first counted frame subtracts nothing.
                if (lastFrameTime == 0L) {
                    n = 0;
                    lastFrameTime = System.currentTimeMillis();
                }
                timeLeft -= n;
                if (timeLeft < 0L) {
                    timeLeft = 0L;
                }
                canAct = false;
            }
            lastFrameTime = frameStart;
            this.renderFrame();
            try {
                this.flushGraphics();
            }
            catch (Exception ex) {}
            try {
                // Sleeps the rest of the 55 ms frame: a frame that took 20 ms sleeps 35.
                if (System.currentTimeMillis() - frameStart < frameDelay) {
                    Thread.sleep(frameDelay - (System.currentTimeMillis() - frameStart));
                }
            }
            catch (Exception ex2) {}
        }
        // Leaving the loop saves and closes the application.
        saveGame();
        cMIDlet.instance.destroyApp(true);
    }
    
    /**
     * One frame: key sampling first, then nothing more while hidden; otherwise the current screen,
     * the play hint at the bottom when no message shows, and the soft keys outside play. Pending
     * taps are dropped last so this frame saw them.
     */
    void renderFrame() {
        this.updateKeyState();
        if (hidden) {
            return;
        }
        gfx.setClip(0, 0, 132, 176);
        SpriteSheet.screen = gfx;
        gfx.setClip(0, 0, 132, 176);
        this.drawState(gfx);
        if (phase > 1 && currentScreen == 5) {
            gfx.setClip(0, 0, 132, 176);
            buttons[0].frameIndex = 1;
            if (message == null || messageTimer == 0) {
                this.drawText(gfx, 0, 115, 169, texts[164], 2);
            }
        }
        if (currentScreen != 5 ) {
            drawSoftKeys(gfx);
        }
        this.clearPendingKeys();
    }
    /**
     * Reads /0.mid to /5.mid fully into memory so a track can be replayed from a stream; a track
     * that fails to load stays null.
     */
    static void loadMidis() {
        midiStreams = new ByteArrayInputStream[6];
        midiBytes = new byte[6][];
        for (int i = 0; i < 6; ++i) {
            try {
                final InputStream resourceAsStream = "".getClass().getResourceAsStream("/" + String.valueOf(i) + ".mid");
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                for (int b = resourceAsStream.read(); b != -1; b = resourceAsStream.read()) bytes.write(b);
                midiBytes[i] = bytes.toByteArray();
                resourceAsStream.close();
                midiStreams[i] = new ByteArrayInputStream(midiBytes[i]);
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * True only while a player exists and has started.
     */
    static boolean isMidiPlaying() {
        try {
            return player != null && player.getState() == Player.STARTED;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Rewinds the track's stream, creates a realized player at half volume and starts it; any
     * failure leaves the game silent.
     */
    static void playMidi(final int n) {
        try {
            midiStreams[n].reset();
            (GameScreen.player = Manager.createPlayer(midiStreams[n], "audio/midi")).realize();
            ((VolumeControl)GameScreen.player.getControl("VolumeControl")).setLevel(50);
            GameScreen.player.start();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Stops and releases the player, then asks for a collection to free its memory.
     */
    static void stopMidi() {
        try {
            if (GameScreen.player != null) {
                GameScreen.player.stop();
                GameScreen.player.deallocate();
                GameScreen.player.close();
            }
            GameScreen.player = null;
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Plays track n when sound is on, stopping the current one first. Only tracks 0 to 5 exist;
     * other numbers return without sound. The second argument is not read.
     */
    static void setMusicTrack(final int n, final int n2) {
        if (n >= 6 || n < 0) {
            return;
        }
        if (!soundOn) {
            return;
        }
        if (player != null) {
            stopMidi();
        }
        playMidi(n);
    }
    
    /**
     * Compares squared distances to avoid a square root: dx 3000, dy 4000 give 25,000,000, within
     * a radius of 5120 (26,214,400).
     */
    boolean isInsideCircle(final int x, final int y, final int centerX, final int centerY, final int radius) {
        final int dx = x - centerX;
        final int dy = y - centerY;
        return dx * dx + dy * dy <= radius * radius;
    }
    
    /**
     * Draws the map: top and bottom bars, the map picture, and the 8 slot sprites, frame 0 for
     * unlocked and 2 for locked. The cursor slot alternates every 4 frames: unlocked slots switch
     * to frame 1 with the marker moving up 3 px, and locked slots vanish.
     */
    void drawWorldMap(final Graphics graphics, int frame) {
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(0x4E026F);
        graphics.fillRect(0, 0, 132, 21);
        graphics.fillRect(0, 167, 132, 9);
        graphics.drawImage(backgroundImage, 0, 21, 20);
        menuHeight = 0;
        for (int i = 0; i < 8; i++) {
            boolean draw= true;
            if ((highScore & 1 << i) != 0) {
                cursorSprites[i].frameIndex = 0;
            } else {
                cursorSprites[i].frameIndex = 2;
            }
            int x = ballStartPositions[i][0];
            int y = ballStartPositions[i][1];
            if (i == mapCursor) {
                if ((highScore & (1 << i)) != 0) {
                    if ((frame % 8) < 4) {
                        cursorSprites[i].frameIndex = 0;
                        graphics.drawImage(cornerImage, ballTargetPositions[i][0], ballTargetPositions[i][1], 0);
                    } else {
                        cursorSprites[i].frameIndex = 1;
                        graphics.drawImage(cornerImage, ballTargetPositions[i][0], (ballTargetPositions[i][1] -3), 0);
                    }
                } else if ((frame % 8) < 4) {
                    draw = true;
                } else {
                    draw = false;
                }
            }
            if (draw) {
                cursorSprites[i].advance(0, x, y, 0);
            }
        }
    }
    
    /**
     * Prepares story pages on screen 33 with the slide reset; mode goes to physicsMode.
     */
    void startLevel2(final int mode) {
        animTick = 0;
        animStep = 0;
        physicsMode = mode;
        slideX = 100;
        slideY = 1;
        currentScreen = 33;
    }
    
    /**
     * World 0 to 4 to its map slot: 0, 2, 4, 5, 6; anything else gives 0. It undoes
     * spriteIndexForItem for these slots.
     */
    int spriteIndexForSlot(final int n) {
        switch (n) {
            case 0: {
                return 0;
            }
            case 1: {
                return 2;
            }
            case 2: {
                return 4;
            }
            case 3: {
                return 5;
            }
            case 4: {
                return 6;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Draws four 2-pixel-thick slanted lines offset from the figure: each starts one row lower and
     * n4 px further over, and runs n3 px down and n3 × n4 px sideways. n4 of 1 slants left and -1
     * right.
     */
    void drawDashedLine(final Graphics graphics, final int n, final int n2,final int n3, final int n4) {
        for (int i = 0; i < 4; ++i) {
            final int n5 = (camX2 >> 8) + n + i * n4;
            final int n6 = (camY2 >> 8) + n2 + i;
            graphics.drawLine(n5, n6, n5 - n3 * n4, n6 + n3);
            graphics.drawLine(n5, n6 + 1, n5 - n3 * n4, n6 + n3 + 1);
        }
    }

    /**
     * Makes five fresh burst animators for a defeat sequence.
     */
    void initBalls() {
        this.clearBalls();
        for (int i = 0; i < 5; i++) {
             balls[i] = new Animator(cloudSprite);
        }
    }
    
    /**
     * Starts burst n within 14 px of x, y and adds 10 particles alternating the two sprites. The
     * particles fall from 30 px before to 10 px after the burst on each axis, since the random
     * part is ±20 px around a point 10 px back.
     */
    void spawnBallBurst(final int n, final int n2, final int n3) {
        final int n4 = n2 - (GameScreen.random.nextInt() % 15 << 8);
        final int n5 = n3 - (GameScreen.random.nextInt() % 15 << 8);
        balls[n].frameIndex = 0;
        balls[n].setSequence(0);
        balls[n].setPosition(n4, n5);
        addDebris(balls[n]);
        for (int i = 0; i < 10; ++i) {
            ++spawnCounter;
            Animator ball;
            if (spawnCounter % 2L == 0L) {
                ball = new Animator(explosionSprite);
            }
            else {
                ball = new Animator(altBallSprite);
            }
            ball.setPosition(n4 - 2560 + GameScreen.random.nextInt() % 5120, n5 - 2560 + GameScreen.random.nextInt() % 5120);
            addDebris(ball);
        }
    }
    
    void updateEffects() {
    }
    
    void drawEffects() {
    }
    
    /**
     * Drops the five burst animators.
     */
    void clearBalls() {
        if (balls != null) {
            for (int i = 0; i < 5; ++i) {
                balls[i] = null;
            }
        }
    }
    /**
     * Loads the 8 map slot sprites from the pack in memory (/r6 at load step 6) in uiSpriteOrder;
     * slots already built are kept.
     */
    void initUiSprites() {
        for (int i = 0; i < 8; ++i) {
            if (cursorSprites[i] == null) {
                cursorSprites[i] = new SpriteSheet();
                cursorSprites[i].loadOnce(getResource(GameScreen.uiSpriteOrder[i]), 1, 1, true, true, true);
            }
        }
    }
    
    /**
     * Map slot to world: slots 0, 2, 4, 5, 6 give worlds 0 to 4. The other slots give 5, 6 and 7,
     * and drawItemInfo does not use those.
     */
    int spriteIndexForItem(final int n) {
        switch (n) {
            case 0: {
                return 0;
            }
            case 2: {
                return 1;
            }
            case 4: {
                return 2;
            }
            case 5: {
                return 3;
            }
            case 6: {
                return 4;
            }
            case 1: {
                return 5;
            }
            case 3: {
                return 6;
            }
            case 7: {
                return 7;
            }
            default: {
                return 5;
            }
        }
    }
    
    /**
     * Header for the map cursor. An unlocked slot shows its title with the marked level count of
     * its world, the cash on the shop slot, or fixed texts on slots 3 and 7; locked slots show a
     * locked text and a hint. For world slots this also sets worldIndex.
     */
    void drawItemInfo(final Graphics graphics) {
        buttons[1].frameIndex = 3;
        buttons[0].frameIndex = 1;
        if ((highScore & 1 << mapCursor) != 0x0) {
            if (mapCursor != 1 && mapCursor != 3 && mapCursor != 7) {
                int j = 0;
                worldIndex = spriteIndexForItem(mapCursor);
                for (int i = 0; i < 10; i++) {
                    j += levelCleared[i + worldIndex*  10] ? 1 : 0;
                }
                buttons[0].frameIndex = 1;
                this.drawText(graphics, 0, 63, 12, texts[167] + String.valueOf(j), 2);
            }
            if (mapCursor == 1) {
                buttons[0].frameIndex = 1;
                this.drawText(graphics, 0, 63, 12, "$" + String.valueOf(cash), 2);
            }
            if (mapCursor == 3) {
                buttons[0].frameIndex = 1;
                this.drawText(graphics, 0, 66, 12, texts[206], 2);
            }
            if (mapCursor == 7) {
                buttons[0].frameIndex = 1;
                this.drawText(graphics, 0, 66, 12, texts[205], 2);
            }
            buttons[1].frameIndex = 3;
            this.drawText(graphics, 1, 66, 2, texts[22 + mapCursor], 2);
        }
        else {
            buttons[0].frameIndex = 1;
            this.drawText(graphics, 1, 66, 2, texts[168], 2);
            if (mapCursor == 7 || mapCursor == 3) {
                if (mapCursor == 7) {
                    this.drawText(graphics, 0, 66, 12, texts[208], 2);
                }
                else {
                    this.drawText(graphics, 0, 66, 12, texts[209], 2);
                }
            }
            else {
                this.drawText(graphics, 0, 66, 12, texts[31], 2);
            }
        }
    }
    /**
     * Drops three items of one type around the bonus figure: 20 px left and 31 px down, straight
     * below at 23 px, and 15 px right at 38 px down.
     */
    void drawTripleLine(final int i){
	   spawnFallingItem(i, camX2-5120, camY2 + 5888+2048);
	   spawnFallingItem(i, camX2, camY2 + 5888);
	   spawnFallingItem(i, camX2+3840, camY2 + 5888+3840);

	    }
     /**
      * Beam hit test: the beams start 20 px below the figure, one straight down and two 26 px to
      * either side that spread one pixel sideways per pixel downward. If the paddle spans any of
      * them at its own depth, play ends: the paddle goes out, the balls vanish, and stage 3 leads
      * to the continue offer.
      */
     void checkPaddleHit() {
        final int n = camY2 + 5120;
        final int n2 = paddle.y;
        final int n3 = camX2;
        final int n4 = n3 - 6656 + n - n2;
        final int n5 = n2 - n + (n3 + 6656);
        if ((paddle.getRight() >= n3 && paddle.getLeft() <= n3) || (paddle.getRight() >= n4 && paddle.getLeft() <= n4) || (paddle.getRight() >= n5 && paddle.getLeft() <= n5) ) {
            paddle.addFlag(8192);
            enemyCount = 0;
            bossActive = false;
            phaseTimer = 0;
            phase2 = 3;
        }
       }
       
    // Spread of the x speed given to extra balls: a quarter of the first ball's speed.
    static int speedVariance() {
        // With a first ball at speed 2048 the spread is 513.
        return (enemies[0].speed >> 2) + 1;
    }

    /**
     * Adds up to n balls, staying within 9. Each copies the first ball and takes the x speed of a
     * random ball that existed before this call, plus a random jitter of about ± the spread, and
     * moves upward. fromSpawner marks its origin.
     */
    static void spawnBalls(final int n, final boolean fromSpawner) {
        for (int i = 0; i < n && enemyCount < 9; ++i) {
            enemies[enemyCount] = new Ball(enemies[0], 0);
            Ball ballPtr = enemies[enemyCount];
            // enemyCount - i stays at the count before the call, so only older balls are copied.
            ballPtr.velX = enemies[(GameScreen.random.nextInt() & 0xFFF) % (enemyCount - i)].velX + (speedVariance() - (GameScreen.random.nextInt() & 0xFFF) % (speedVariance() * 2));
            ballPtr.velY = -Math.abs(enemies[0].velY);
            ballPtr.normalizeSpeed();
            ballPtr.fromSpawner = fromSpawner;
            ++enemyCount;
        }
    }
    
    /**
     * Raises the paddle one level up to 4 and sets the flag of the level reached; the width comes
     * from paddleWidths.
     */
    static void upgradePaddle(final Vehicle vehicle) {
        if (vehicle.level < 4) {
            vehicle.level++;
        }
        switch (vehicle.level) {
            case 1: {
                vehicle.addFlag(4096);
                break;
            }
            case 2: {
                vehicle.addFlag(128);
                break;
            }
            case 3: {
                vehicle.addFlag(1024);
                break;
            }
            case 4: {
                vehicle.addFlag(512);
                break;
            }
        }
    }
    
    /**
     * Lowers the paddle one level down to 0 and sets the flag of the level reached.
     */
    static void downgradePaddle(final Vehicle vehicle) {
        if (vehicle.level > 0) {
            vehicle.level--;
        }
        switch (vehicle.level) {
            case 0: {
                vehicle.addFlag(32);
                break;
            }
            case 1: {
                vehicle.addFlag(64);
                break;
            }
            case 2: {
                vehicle.addFlag(2048);
                break;
            }
            case 3: {
                vehicle.addFlag(256);
                break;
            }
        }
    }

	/**
	 * The side that hit the ball last grows one level and the other shrinks.
	 */
	static void swapPaddleSizes() {
        if (playerHit) {
            upgradePaddle(paddle);
            downgradePaddle(boss);
        } else {
            upgradePaddle(boss);
            downgradePaddle(paddle);
        }
    }

    /**
     * One frame of play. It keeps ball speed in step with the blocks left, shows the level panels
     * in phase 0 and waits for launch in phase 1, then steers the paddle, moves balls with
     * bounces, runs falling items and debris, runs the per-world bonus routines, and finally
     * checks for a cleared level, lost balls, no lives and the pause key.
     */
    void drawGameplay(Graphics g) {
        // Speeds are recomputed when the block count changes, during a ramp, or when forced; the
        // held ball and balls flagged as hit keep theirs.
        if (lastCoins != Board.breakableCount || speedRamping || forceRefresh) {
            lastCoins = Board.breakableCount;
            // Keeping tileCount at least the breakable count keeps computeSpeed's block ratio at
            // or below one.
            if (Board.breakableCount > Board.tileCount) {
                Board.tileCount = Board.breakableCount;
            }
            for (int i = 0; i < enemyCount; i++) {
                if (enemies[i] != paddle.target && !enemies[i].hit && enemies[i] != null) {
                    enemies[i].speed = computeSpeed();
                }
            }
        }
        animTick++;
        active = true;
        // While the level panel shows, the clock stays at 3 minutes, and worldIndex is held at 4
        // except in hard mode.
        if (phase == 0) {
            timeLeft = 180000L;
            if (worldIndex > 4 && !hardMode) {
                worldIndex = 4;
            }
            hudText = "";
            if (!bonusMode) {
                caption = texts[117];
            } else {
                caption = "";
            }
        }
        if (!redrawNeeded) {
            redrawNeeded = hudNeedsRedraw();
        }
        blockMap.paint(g, phase == 0 || redrawNeeded);
        // A world's first level opens the world intro story once, through startLevel2 and the
        // texts 39 + 2w and 40 + 2w.
        if (currentLevel < 60 && !bonusMode && currentLevel % 10 == 0 && nextSpawnTick < 1) {
            startLevel2(2);
            bonusGiven = true;
            pageCount = splitTextIntoFields(39 + worldIndex * 2, 0);
            pageCount = splitTextIntoFields(39 + worldIndex * 2 + 1, pageCount);
            currentScreen = 33;
        }
        if (Board.hasTargets && animTick % blinkPeriod == 0 && bossActive) {
            Board.placeAtRandom(17);
        }
        if (Board.correctHits) {
            blockMap.calcChaseHits();
        }
        // The bottom message counts down; the freeze item shows texts[158] while it has no other
        // message.
        if (message != null && messageTimer != 0 || Vehicle.frozen) {
            if (message == null || messageTimer == 0) {
                message = texts[158];
            }
            buttons[0].frameIndex = 1;
            drawText(g, 0, 66, 169, message, 2);
            messageTimer--;
        }
        // level intro panel
        if (phase == 0 && !bonusGiven) {
            caption = "";
            if (!bonusMode) {
                buttons[0].frameIndex = 1;
                drawText(g, 0, 131, 169, texts[117], 1);
            }
            if (bonusMode) {
                // The extra tiers show their prize panel; in other bonus worlds the panel is
                // skipped.
                if (worldIndex > 4) {
                    drawText(g, 0, 131, 169, texts[117], 1);
                    bonusPoints = (difficulty2 + 1) * 10000;
                    showBonusPanel = false;
                    g.setColor(4456538);
                    g.fillRect(2, 62, 127, 75);
                    g.setColor(7995628);
                    g.drawRect(0, 60, 131, 79);
                    g.setColor(3724031);
                    g.drawRect(1, 61, 129, 77);
                    g.setColor(2765820);
                    g.drawRect(2, 62, 127, 75);
                    buttons[1].frameIndex = 3;
                    buttons[0].frameIndex = 1;
                    drawText(g, 1, 66, 80, texts[183], 2);
                    drawText(g, 0, 66, 106, texts[184] + "$" + bonusPoints, 2);
                    if (keyBits != 0) {
                        phase++;
                        messageShown = false;
                    }
                } else {
                    phase++;
                }
            } else {
                // Regular levels show the world and level number with the cash, or the
                // generated-level title.
                drawTimer(g, false);
                if (!messageShown) {
                    showBonusPanel = false;
                    g.setColor(4456538);
                    g.fillRect(2, 60, 127, 75);
                    g.setColor(7995628);
                    g.drawRect(0, 58, 131, 79);
                    g.setColor(3724031);
                    g.drawRect(1, 59, 129, 77);
                    g.setColor(2765820);
                    g.drawRect(2, 60, 127, 75);
                    if (!BoardGenerator.ready) {
                        buttons[1].frameIndex = 3;
                        drawText(g, 1, 66, 70, texts[22 + spriteIndexForSlot(worldIndex)], 2);
                    } else {
                        drawText(g, 1, 66, 70, texts[207], 2);
                    }
                    buttons[0].frameIndex = 1;
                    if (!BoardGenerator.ready) {
                        drawText(g, 1, 66, 81, texts[32] + " " + (currentLevel % 10 + 1), 2);
                    }
                    drawText(g, 0, 66, 106, texts[84] + "$" + cash, 2);
                    // On a key press, one regular level in three swaps to a random challenge panel
                    // instead of starting.
                    if (keyBits != 0) {
                        if (!bonusMode) {
                            randomRoll = Math.abs(random.nextInt() % 3);
                            if (randomRoll == 1) {
                                messageShown = true;
                                showBonusPanel = true;
                                if (choices == null) {
                                    choices = new String[3];
                                    choices[0] = texts[159];
                                    choices[1] = texts[160];
                                    choices[2] = texts[161];
                                }
                                choiceIndex = Math.abs(random.nextInt() % 3);
                            } else {
                                phase++;
                            }
                        } else {
                            phase++;
                        }
                    }
                } else {
                    g.setColor(4456538);
                    g.fillRect(2, 60, 127, 70);
                    g.setColor(7995628);
                    g.drawRect(0, 58, 131, 74);
                    g.setColor(3724031);
                    g.drawRect(1, 59, 129, 72);
                    g.setColor(2765820);
                    g.drawRect(2, 60, 127, 70);
                    buttons[1].frameIndex = 3;
                    buttons[0].frameIndex = 1;
                    drawText(g, 1, 66, 71, texts[162], 2);
                    // The challenge pays 500 + 100 × (level + world × 10): level 12 in world 1
                    // gives 500 + 100 × 22 = 2700.
                    bonusAmount = 500 + 100 * (currentLevel + worldIndex * 10);
                    drawText(g, 0, 66, 85, choices[choiceIndex] + " !", 2);
                    drawText(g, 1, 68, 100, texts[163], 2);
                    drawText(g, 0, 66, 113, "$" + bonusAmount, 2);
                    if (keyBits != 0) {
                        phase++;
                        messageShown = false;
                    }
                }
            }
            // Nothing moves while a panel is up.
            return;
        }
        // waiting for the first launch
        if (phase == 1) {
            drawTimer(g, false);
            buttons[0].frameIndex = 0;
            buttons[0].frameIndex = 3;
            drawText(g, 0, 66, 128, texts[33], 2);
            active = false;
            bossActive = false;
            // Firing starts play. jumpPower and keyBits are set to a fire press so the firing code
            // below releases the ball this same frame.
            if ((keyBits & 0x10) != 0) {
                elapsedTicks += 1L;
                bossActive = true;
                phase++;
                jumpPower = 2048;
                keyBits = 16;
                lastShot = -1L;
                lastRoll = -1;
                actionIndex = -1;
                bonusTimer = -1;
            }
        }
        // The HUD is repainted when asked, and every frame while the double bonus runs.
        if (redrawNeeded || doubleBonusActive) {
            hudDirty = true;
            drawTimer(g, false);
            redrawNeeded = false;
        }
        // Keeps the level clock running while a ball is in play.
        if (bossActive) {
            canAct = true;
        }
        // A changed node list is processed once, with its sound.
        if (Board.nodeList != Board.nodeList2) {
            blockMap.processChain();
            setMusicTrack(12, 1);
        }
        // With the paddle in play, bits 4 and 8 steer; holding both stops the paddle.
        if ((paddle.activeFlags & 0x2000) == 0) {
            if ((dpadState & 0xc) != 12) {
                if ((dpadState & 4) != 0) {
                    paddle.adjustSteer(false);
                } else if ((dpadState & 8) != 0) {
                    paddle.adjustSteer(true);
                }
            } else {
                paddle.speed = 0;
            }
            // Fire starts the speed timer on the first press and releases the held ball, marking
            // the player as the last hitter.
            if ((keyBits & 0x10) != 0) {
                if (speedUpdatedAt == 0) {
                    speedUpdatedAt = System.currentTimeMillis();
                }
                bossActive = true;
                Vehicle.hidden = true;
                paddle.fire();
                if (paddle.target != null) {
                    playerHit = true;
                    paddle.releaseBall();
                }
            }
        } else if (paddle.state == 0) {
            if ((paddle.activeFlags & 0x2000) != 0) {
                enemies[enemyCount] = new Ball(0x4200, 0x9100, computeSpeed() / 3, computeSpeed());
                paddle.target = enemies[enemyCount++];
            }
            paddle.activeFlags = 1;
            paddle.pressedFlags = 1;
            paddle.x = 16896;
        }
        // The paddle speed is kept in coinsCollected and passed, halved, to ball launches as spin.
        coinsCollected = paddle.speed;
        paddle.update();
        updateFallingItems(true);
        updateBall(g);
        updateDebris();
        blockMap.spreadWave();
        blockMap.updateTimedBlocks();
        // While pauseInput is off, each free ball moves in two half-steps, each checked against
        // the blocks so a fast ball cannot skip a block row.
        if (!pauseInput) {
            for (int i = 0; i < enemyCount; i++) {
                if (enemies[i] == paddle.target && !enemies[i].hit) {
                    enemies[i].updateAnimation();
                }
                if (enemies[i] != paddle.target && !enemies[i].hit) {
                    enemies[i].updateAnimation();
                    enemies[i].move();
                    Board.bounceOffBlocks(enemies[i]);
                    enemies[i].move();
                    Board.bounceOffBlocks(enemies[i]);
                    // A ball that has gone below the paddle top is marked flipped.
                    enemies[i].flipped |= enemies[i].posY + enemies[i].halfSize > paddle.y;
                    if (enemies[i].collidesWith(paddle)) {
                        bossFacingRight = !bossFacingRight;
                        bossCooldown = shakeTimes[difficulty2];
                        // A ball meeting the paddle from below reverses its x speed once, if still
                        // falling.
                        if (enemies[i].posY - enemies[i].halfSize > paddle.y) {
                            if (!enemies[i].flipped && enemies[i].velY > 0) {
                                enemies[i].flipped = true;
                                enemies[i].velX = -enemies[i].velX;
                            }
                        } else if ((paddle.activeFlags & 2) != 0 && paddle.target == null && (keysPrevMapped & 0x10) == 0) {
                            paddle.pendingSpawn = true;
                            paddle.bounceOffset = -3;
                            paddle.bounceStep = 1;
                            paddle.target = enemies[i];
                            enemies[i].velX = enemies[i].posX - paddle.x;
                            enemies[i].velY = 0;
                        } else {
                            enemies[i].flipped = false;
                            // Otherwise it is launched with an x speed from the hit offset,
                            // (offset × 2 × speed) / width, so a hit at the paddle edge gives the
                            // full speed sideways.
                            if (enemies[i].launch((enemies[i].posX - paddle.x) * 2 * enemies[i].speed / paddle.width, coinsCollected >> 1, true)) {
                                paddle.pendingSpawn = true;
                                if (i == 0) {
                                    playerHit = true;
                                }
                                paddle.bounceOffset = -3;
                                paddle.bounceStep = 1;
                            }
                        }
                    }
                    if (enemies[i] != null) {
                        enemies[i].paint(g);
                    }
                    // Slow motion turns back the first ball that reaches 163 px and then ends.
                    if (slowMotion && enemies[i].posY + enemies[i].halfSize > 0xa300) {
                        slowMotion = false;
                        enemies[i].velY = -enemies[i].velY;
                        enemies[i].posY = 0xa300 + enemies[i].halfSize;
                    }
                    // ball fell below the playfield
                    if (enemies[i].posY - enemies[i].halfSize > 45056) {
                        // In bonus mode losing the first ball ends the rally: the other balls go,
                        // and the opponent scores.
                        if (bonusMode && i == 0) {
                            for (int j = 1; j < enemyCount; j++) {
                                enemies[j] = null;
                            }
                            enemyCount = 0;
                            bossActive = false;
                            bonusCounter++;
                            setMusicTrack(5, 1);
                            return;
                        }
                        // Losing the last ball costs 1000 when blocks remain; otherwise the last
                        // ball moves into this slot and the slot is checked again.
                        if (--enemyCount <= 0) {
                            if (Board.breakableCount > 0) {
                                cash -= 1000L;
                            }
                            if (cash < 0L) {
                                cash = 0L;
                            }
                            break;
                        }
                        enemies[i] = enemies[enemyCount];
                        enemies[enemyCount] = null;
                        i--;
                    }
                } else if (enemies[i].hit) {
                    enemies[i].paint(g);
                } else {
                    // keep the held ball on the paddle
                    int h0 = paddle.x - (paddleWidths[paddle.level] / 2 << 8);
                    int h1 = paddle.x + (paddleWidths[paddle.level] / 2 << 8);
                    // The held ball follows the paddle but stays within half the paddle width of
                    // its centre.
                    if (h0 > enemies[i].posX) {
                        enemies[i].posX = h0;
                    }
                    if (h1 < enemies[i].posX) {
                        enemies[i].posX = h1;
                    }
                    enemies[i].paint(g);
                }
            }
        }
        // =============bonus levels======================
        bonusLevel: {
            if (bonusMode) {
                // In bonus mode level 49 opens the final story (text 62) once.
                if (currentLevel == 49 && !finalLevelReached) {
                    finalLevelReached = true;
                    startLevel2(1);
                    pageCount = splitTextIntoFields(62, 0);
                    currentScreen = 33;
                    messageDelay = 5;
                    finalMessageShown = true;
                }
                switch (worldIndex) {
                    case 0: {
                        // World 0: a figure starts at 12, 20 px and walks the board cell by cell;
                        // 10 ball hits defeat it.
                        if (levelAnimator == null) {
                            levelAnimator = new Animator(heroSprite2);
                            levelAnimator.setSequence(0);
                            scrollRate = 2;
                            camX = 3072;
                            camY = 5120;
                            scrollDx = 0;
                            scrollDy = 0;
                            subState = 0;
                        }
                        if (subState != 3) {
                            levelAnimator.setPosition(camX + 2816, camY + 5376 - 256);
                            levelAnimator.paint(0, 0, 0, true, false);
                        }
                        // Cells are 10 px wide (2560) and 5 px tall (1280).
                        int xBloxIdx = camX / 2560;
                        int yBloxIdx = camY / 1280;
                        switch (subState) {
                            case 0:
                                // The figure waits until the ball is launched.
                                if (bossActive) {
                                    subState = 4;
                                }
                                break;
                            case 1:
                                // After an empty cell, once 5 ticks pass, the cell one column left
                                // and four rows up is set to 1; at the left edge the figure steps
                                // right instead.
                                levelAnimator.setSequence(1);
                                if (animTick >= 5) {
                                    if (xBloxIdx - 1 >= 0) {
                                        Board.levelLayout[xBloxIdx - 1][yBloxIdx - 4] = 1;
                                    } else {
                                        camX += 1024;
                                    }
                                    Board.boardDirty = true;
                                    subState = 4;
                                }
                                break;
                            case 2:
                                levelAnimator.setSequence(2);
                                if (animTick >= 20) {
                                    subState = 4;
                                }
                                break;
                            case 3: // destroy ball and move on
                                // Defeat: bursts at ticks 4, 6, 8 and 10, then the result sequence
                                // with mode 1.
                                if (animTick == 4) {
                                    spawnBallBurst(0, camX + 0xb00, camY + 0x1500);
                                } else if (animTick == 6) {
                                    spawnBallBurst(1, camX + 0xb00, camY + 0x1500);
                                } else if (animTick == 8) {
                                    spawnBallBurst(2, camX + 0xb00, camY + 0x1500);
                                } else if (animTick == 10) {
                                    spawnBallBurst(3, camX + 0xb00, camY + 0x1500);
                                } else if (animTick >= 15) {
                                    setMusicTrack(2, 1);
                                    coinsCollected = 0;
                                    if (!bonusUnlocked) {
                                        cash += 0L;
                                    }
                                    levelAnimator = null;
                                    clearBalls();
                                    spawnCounter = 0L;
                                    resultScreenMode = 1;
                                    currentScreen = 50;
                                }
                                break;
                            case 4: // animate movement
                                // Once the opponent count is above 0 the level goes to the
                                // continue offer.
                                if (bonusCounter > 0) {
                                    setMusicTrack(5, 1);
                                    coinsCollected = 0;
                                    levelAnimator = null;
                                    currentScreen = 29;
                                    return;
                                }
                                levelAnimator.setSequence(0);
                                // Walks 2 px a step in the current direction.
                                if (scrollDx == 0) {
                                    camX += 512;
                                } else if (scrollDx == 1) {
                                    camX -= 512;
                                } else if (scrollDy == 0) {
                                    camY += 512;
                                } else if (scrollDy == 1) {
                                    camY -= 512;
                                }
                                // The walk zigzags: right to column 9 or left to column 1, then
                                // one row down (or up when climbing) before crossing back; it
                                // turns up near row 19 and down again at row 4.
                                if (scrollDx == 2 && scrollDy == 1 && camY == yBloxIdx * 1280) {
                                    scrollDx = xBloxIdx == 1 ? 0 : 1;
                                }
                                if (scrollDx == 0 && xBloxIdx >= 9) {
                                    scrollDx = 2;
                                }
                                if (scrollDx == 1 && xBloxIdx < 1) {
                                    xBloxIdx++;
                                    camX += 1024;
                                    scrollDx = 2;
                                }
                                if (scrollDx == 2 && scrollDy == 0 && yBloxIdx != camY / 1280) {
                                    scrollDx = xBloxIdx == 1 ? 0 : 1;
                                }
                                if (scrollDy == 0 && yBloxIdx + 1 >= 20) {
                                    scrollDy = 1;
                                }
                                if (scrollDx < 2 && scrollDy == 1 && yBloxIdx == 4) {
                                    scrollDy = 0;
                                }
                                // Stepping onto an empty cell starts the block change.
                                if (Board.blockAt(xBloxIdx, yBloxIdx) == 0) {
                                    subState = 1;
                                    animTick = 0;
                                }
                                // With no balls left the paddle goes out of play.
                                if (enemyCount == 0) {
                                    paddle.addFlag(8192);
                                }
                                break;
                            default:
                                break;
                        }
                        // A ball hitting the figure's 35 × 28 px box scores; the tenth hit starts
                        // the defeat bursts.
                        if (blockMap.bounceOffRect(enemies[0], camX - 4480, camY - 7168, 8960, 7168) && subState != 2 && subState != 3) {
                            hitCount++;
                            if (hitCount >= 10) {
                                subState = 3;
                                initBalls();
                                spawnBallBurst(0, camX + 0xb00, camY + 0x1500);
                            } else {
                                subState = 2;
                            }
                            animTick = 2;
                        }
                        animTick++;
                        break bonusLevel;
                    }
                    case 1:
                        // World 1 start: the figure begins at 40, 60 px with a 20 px catch radius
                        // and no hits.
                        if (phase == 1) {
                            heroSprite.frameIndex = 0;
                            redrawNeeded = true;
                            chaseMode = true;
                            camX2 = 10240;
                            camY2 = 15360;
                            hitRadius = 5120;
                            level = 1;
                            phase2 = 0;
                            scrollDy = 1;
                            hitCount = 0;
                            actionIndex = 1;
                            hitFlag = false;
                        }
                        // The shadow and figure are drawn from the second frame on; the shadow
                        // moves 2 px on even frames.
                        if (initialized) {
                            int shadowY = (camY2 >> 8) + 24;
                            int shadowFrame = 0;
                            if ((phaseTimer & 1) == 0) {
                                shadowY += 2;
                                shadowFrame++;
                            }
                            menuSprite.paintFrame(0, camX2 >> 8, shadowY, 0);
                            heroSprite.frameIndex = frameIndex;
                            heroSprite.paintFrame(0, camX2 >> 8, camY2 >> 8, 0);
                            if (phase2 == 1 && phaseTimer > 10) {
                                bubbleSprite.paintFrame(shadowFrame, camX2 >> 8, (camY2 >> 8) + 30, 0);
                            }
                        } else {
                            initialized = true;
                        }
                        phaseTimer++;
                        switch (phase2) {
                            case 0: // hero moves
                                if ((phaseTimer & 1) == 0) {
                                    frameIndex = 0;
                                } else {
                                    frameIndex = 1;
                                }
                                menuSprite.frameIndex = 0;
                                // Moves 0.5 px across and 1 px down or up per frame, turning
                                // between 40 and 110 px across and 70 and 110 px down.
                                camX2 += 128 * level;
                                camY2 += 256 * scrollDy;
                                // turn around at the edges of the area
                                if (level == 1 && camX2 >= 28160) {
                                    level = -1;
                                } else if (level == -1 && camX2 <= 10240) {
                                    level = 1;
                                }
                                if (scrollDy == 1 && camY2 >= 28160) {
                                    scrollDy = -1;
                                } else if (scrollDy == -1 && camY2 <= 17920) {
                                    scrollDy = 1;
                                }
                                // With no balls left the level goes to the continue offer.
                                if (enemyCount == 0) {
                                    paddle.addFlag(8192);
                                    phaseTimer = 0;
                                    phase2 = 3;
                                    coinsCollected = 0;
                                    currentScreen = 29;
                                }
                                if (enemies[0] != paddle.target) {
                                    // A free ball within the radius of the figure's centre (3.5 px
                                    // into the ball) is caught: it stops and counts a hit. The
                                    // tenth catch starts the defeat; earlier ones start the beam
                                    // attack.
                                    if (isInsideCircle(camX2, camY2, enemies[0].posX + 896, enemies[0].posY + 896, hitRadius)) {
                                        if (!enemies[0].hit) {
                                            frameIndex = 2;
                                            menuSprite.frameIndex = 1;
                                            enemies[0].velX = 0;
                                            enemies[0].velY = 0;
                                            enemies[0].hit = true;
                                            enemies[0].speed = 0;
                                            phaseTimer = 0;
                                            hitCount++;
                                            hitFlag = true;
                                            if (hitCount >= 10) {
                                                paddle.target = enemies[0];
                                                phase2 = 2;
                                                initBalls();
                                                spawnBallBurst(0, camX2, camY2);
                                            } else {
                                                phase2 = 1;
                                            }
                                        }
                                    } else if (isInsideCircle(camX2, camY2, enemies[0].posX + 896, enemies[0].posY + 896, hitRadius)) {
                                        if (!enemies[0].hit) {
                                            enemies[0].velX = 0;
                                            enemies[0].velY = 0;
                                            enemies[0].hit = true;
                                            phaseTimer = 0;
                                            hitFlag = false;
                                            phase2 = 1;
                                        }
                                    } else {
                                        // A ball outside the radius is free to be caught again.
                                        enemies[0].hit = false;
                                    }
                                }
                                break;
                            case 1:
                                // Frames 2 to 9 flash a small marker, frames 10 to 19 draw the
                                // three beams, and from 20 the beams blink and after frame 25 can
                                // hit the paddle.
                                if (phaseTimer >= 2 && phaseTimer < 10) {
                                    g.setColor(255, phaseTimer * 25, phaseTimer * 25);
                                    g.setClip(11, 21, 154, 170);
                                    g.fillRect((camX2 >> 8) - 4, (camY2 >> 8) + 20, 8, 4);
                                    for (int k1 = 0; k1 < 3; k1++) {
                                        g.drawLine((camX2 >> 8) - 19 + k1, (camY2 >> 8) + 16 - k1, (camX2 >> 8) - 14 + k1, (camY2 >> 8) + 20 - k1);
                                        g.drawLine((camX2 >> 8) - 19 + k1, (camY2 >> 8) + 16 - k1 - 1, (camX2 >> 8) - 14 + k1, (camY2 >> 8) + 20 - k1 - 1);
                                    }
                                    for (int l1 = 0; l1 < 3; l1++) {
                                        g.drawLine((camX2 >> 8) + 17 - l1, (camY2 >> 8) + 16 - l1, (camX2 >> 8) + 13 - l1, (camY2 >> 8) + 20 - l1);
                                        g.drawLine((camX2 >> 8) + 17 - l1, (camY2 >> 8) + 16 - l1 - 1, (camX2 >> 8) + 13 - l1, (camY2 >> 8) + 20 - l1 - 1);
                                    }
                                }
                                if (phaseTimer >= 10 && phaseTimer < 20) {
                                    if (hitFlag) {
                                        frameIndex = 3;
                                        menuSprite.frameIndex = 0;
                                    }
                                    g.setColor((phaseTimer - 10) * 25, 255, (phaseTimer - 10) * 25);
                                    g.setClip(11, 21, 109, 141);
                                    drawDashedLine(g, -19, 11, 120, 1);
                                    g.fillRect((camX2 >> 8) - 3, (camY2 >> 8) + 21, 6, 120);
                                    drawDashedLine(g, 18, 11, 120, -1);
                                }
                                if (phaseTimer >= 20 && phaseTimer < 30) {
                                    g.setColor(phaseTimer % 2 == 0 ? 16777215 : 16711680);
                                    g.setClip(11, 21, 109, 141);
                                    drawDashedLine(g, -19, 11, 120, 1);
                                    g.fillRect((camX2 >> 8) - 3, (camY2 >> 8) + 21, 6, 120);
                                    drawDashedLine(g, 18, 11, 120, -1);
                                    if (phaseTimer > 25) {
                                        checkPaddleHit();
                                    }
                                }
                                g.setClip(0, 0, 132, 176);
                                // pick the direction the ball is thrown back
                                if (phaseTimer == 1) {
                                    // On the attack's first frame the ball is placed beside the
                                    // figure and aimed down-left, straight down or down-right at
                                    // random.
                                    switch ((int) Math.abs(random.nextLong() % 3)) {
                                        case 0:
                                            enemies[0].posX = camX2 - 4352;
                                            enemies[0].posY = camY2 + 3584;
                                            shotDx = -1448;
                                            shotDy = 1448;
                                            break;
                                        case 1:
                                            enemies[0].posX = camX2;
                                            enemies[0].posY = camY2 + 4864;
                                            shotDx = 0;
                                            shotDy = 2048;
                                            break;
                                        case 2:
                                            enemies[0].posX = camX2 + 4608;
                                            enemies[0].posY = camY2 + 3584;
                                            shotDx = 1448;
                                            shotDy = 1448;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // At frame 40 the ball is thrown at 3/4 of that vector and the
                                // figure moves again.
                                if (phaseTimer >= 40) {
                                    enemies[0].velX = shotDx * 3 / 4;
                                    enemies[0].velY = shotDy * 3 / 4;
                                    phase2 = 0;
                                    enemies[0].speed = 2048;
                                }
                                enemies[0].paint(g);
                                break;
                            case 2:
                                // Defeat bursts at frames 3, 4, 5 and 7, then the result sequence.
                                initialized = false;
                                if (phaseTimer == 3) {
                                    spawnBallBurst(0, camX2, camY2);
                                } else if (phaseTimer == 4) {
                                    spawnBallBurst(1, camX2, camY2);
                                } else if (phaseTimer == 5) {
                                    spawnBallBurst(2, camX2, camY2);
                                } else if (phaseTimer == 7) {
                                    spawnBallBurst(3, camX2, camY2);
                                } else if (phaseTimer >= 7) {
                                    onShow();
                                    clearBalls();
                                    resultScreenMode = 1;
                                    spawnCounter = 0L;
                                    currentScreen = 50;
                                }
                                break;
                            case 3:
                                // After a beam hit, the level goes to the continue offer on frame
                                // 5.
                                if (phaseTimer == 5) {
                                    coinsCollected = 0;
                                    currentScreen = 29;
                                    phase = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break bonusLevel;
                    case 2:
                        // World 2: the wall pushes down on a timer that starts at 120 frames and
                        // shortens by 3 with each push.
                        if (phase <= 2) {
                            bonusCounter = 120;
                        }
                        // A push is queued every bonusCounter frames while a ball is in play, and
                        // once at tick 2.
                        if (!bossAttackQueued) {
                            bossAttackQueued = (animTick + 2) % bonusCounter == 0 && bossActive || animTick == 2;
                        }
                        // A queued push waits until the first ball is below 142 px.
                        if (bossAttackQueued && enemies[0].posY > 0x8e00) {
                            hitCount++;
                            bossAttackQueued = false;
                            bonusCounter -= 3;
                            // push every row of the wall down by one
                            for (int j3 = Board.rows - 1; j3 > 0; j3--) {
                                for (int i5 = 0; i5 < Board.columns; i5++) {
                                    Board.levelLayout[i5][j3] = Board.levelLayout[i5][j3 - 1];
                                    Board.levelLayout2[i5][j3] = Board.levelLayout2[i5][j3 - 1];
                                }
                            }
                            Board.boardDirty = true;
                            Board.status++;
                            // The first 19 pushes add a full new top row of kind 4, make one cell
                            // kind 9 every fourth push, and add one kind 24 cell at least two
                            // columns from the previous special lane; from the 20th push on the
                            // top row stays empty.
                            if (hitCount < 20) {
                                for (int i4 = 0; i4 < Board.columns; i4++) {
                                    Board.levelLayout[i4][0] = 4;
                                    Board.levelLayout2[i4][0] = 0;
                                }
                                int h0 = spawnLane;
                                spawnLane = (int) Math.abs(random.nextLong() % Board.columns);
                                if (hitCount % 4 == 0) {
                                    Board.levelLayout[spawnLane][0] = 9;
                                    Board.levelLayout2[spawnLane][0] = 4;
                                }
                                nextSpawnLane = spawnLane;
                                while (nextSpawnLane == spawnLane || Math.abs(nextSpawnLane - h0) < 2) {
                                    nextSpawnLane = (int) Math.abs(random.nextLong() % Board.columns);
                                }
                                Board.levelLayout[nextSpawnLane][0] = 24;
                            } else { // end of the wall reached, stop new rows
                                for (int i8 = 0; i8 < Board.columns; i8++) {
                                    Board.levelLayout[i8][0] = 0;
                                    Board.levelLayout2[i8][0] = 0;
                                }
                            }
                            Board.boardDirty = true;
                        }
                        // Losing every ball, or the wall reaching the bottom-left cell, leads to
                        // the continue offer.
                        if (enemyCount == 0 || Board.levelLayout[0][Board.rows - 1] != 0) {
                            paddle.addFlag(8192);
                            setMusicTrack(5, 1);
                            coinsCollected = 0;
                            currentScreen = 8;
                        }
                        // After 20 pushes with the board, items and picture all gone, the level is
                        // won.
                        if (hitCount >= 20 && Board.breakableCount == 0 && fallingItemCount == 0 && ballY == -1) {
                            setMusicTrack(2, 1);
                            cash += 0L;
                            coinsCollected = 0;
                            spawnCounter = 0L;
                            resultScreenMode = 1;
                            currentScreen = 50;
                        }
                        break bonusLevel;
                    case 3:
                        // World 3 start: a figure with three reels begins at 40, 85 px.
                        if (phase == 1) {
                            hitCount = 0;
                            actionIndex = 1;
                            redrawNeeded = true;
                            chaseMode = true;
                            camX2 = 10240;
                            camY2 = 21760;
                            phase2 = 0;
                            level = 1;
                            frameIndex = 0;
                            swayFrame = 0;
                            cycleCounter = 0;
                            levelOffsets = new int[3];
                            levelOffsets[0] = levelOffsets[1] = levelOffsets[2] = 2;
                        }
                        if (phase2 < 3) {
                            tileSprite.paintFrame(0, camX2 >> 8, camY2 >> 8, 0);
                            birdSprite.paintFrame(swayFrame, camX2 >> 8, (camY2 >> 8) - 11, 0);
                            kiteSprite.paintFrame(swayFrame, camX2 >> 8, (camY2 >> 8) - 20, 0);
                            buttonSprite.paintFrame(swayFrame, camX2 >> 8, (camY2 >> 8) - 4, 0);
                            flagSprite.paintFrame(cycleCounter / 2, (camX2 >> 8) + 19, (camY2 >> 8) - 6, 0);
                            cursorSprite.paintFrame(levelOffsets[0], (camX2 >> 8) - 9, (camY2 >> 8) + 2, 0);
                            cursorSprite.paintFrame(levelOffsets[1], (camX2 >> 8) - 3, (camY2 >> 8) + 2, 0);
                            cursorSprite.paintFrame(levelOffsets[2], (camX2 >> 8) + 3, (camY2 >> 8) + 2, 0);
                        }
                        phaseTimer++;
                        switch (phase2) {
                            case 0:
                                // Moves 1 px per frame between 40 and 110 px, swaying every 2
                                // frames.
                                if (phaseTimer % 4 < 2) {
                                    swayFrame = 0;
                                } else {
                                    swayFrame = 1;
                                }
                                camX2 += 256 * level;
                                if (level == 1 && camX2 >= 28160) {
                                    level = -1;
                                } else if (level == -1 && camX2 <= 10240) {
                                    level = 1;
                                }
                                break;
                            case 1:
                                // The reels spin from the third to the seventh step and stop on
                                // the eighth.
                                if (phaseTimer % 3 == 0) {
                                    cycleCounter++;
                                }
                                if (cycleCounter > 2 && cycleCounter < 8) {
                                    levelOffsets[0] = (levelOffsets[0] + 1) % 3;
                                    levelOffsets[1] = (levelOffsets[0] + 1) % 3;
                                    levelOffsets[2] = (levelOffsets[1] + 1) % 3;
                                } else if (cycleCounter == 8) { // the reels stop, pick the result
                                    // Roll out of 100: under 10 drops three of type 7 (item kind
                                    // 6, larger paddle), under 25 type 9 (freeze), under 50 type
                                    // 11, under 75 type 5 (smaller paddle), otherwise type 2
                                    // (faster balls).
                                    int roll = Math.abs(random.nextInt() % 100);
                                    if (roll < 10) {
                                        levelOffsets[0] = 2;
                                        levelOffsets[1] = 0;
                                        levelOffsets[2] = 2;
                                        drawTripleLine(7);
                                    } else if (roll < 25) {
                                        levelOffsets[0] = levelOffsets[1] = levelOffsets[2] = 2;
                                        drawTripleLine(9);
                                    } else if (roll < 50) {
                                        levelOffsets[0] = levelOffsets[1] = levelOffsets[2] = 0;
                                        drawTripleLine(11);
                                    } else if (roll < 75) {
                                        levelOffsets[0] = levelOffsets[1] = 0;
                                        levelOffsets[2] = 2;
                                        drawTripleLine(5);
                                    } else {
                                        levelOffsets[0] = 0;
                                        levelOffsets[1] = 2;
                                        levelOffsets[2] = 0;
                                        drawTripleLine(2);
                                    }
                                    cycleCounter = 0;
                                    phase2 = 0;
                                }
                                break;
                            case 2:
                                // After a hit the figure drops three type 12 items (kind 11, worth
                                // 500 each) and shakes for 20 frames.
                                if (phaseTimer == 1) {
                                    drawTripleLine(12);
                                }
                                if (phaseTimer % 4 < 2) {
                                    frameIndex = 0;
                                } else {
                                    frameIndex = 1;
                                }
                                if (phaseTimer > 20) {
                                    frameIndex = 0;
                                    phase2 = 0;
                                }
                                break;
                            case 3:
                                // Defeat bursts at frames 3 to 6, then a save and the result
                                // sequence.
                                if (phaseTimer == 3) {
                                    spawnBallBurst(0, camX2, camY2);
                                } else if (phaseTimer == 4) {
                                    spawnBallBurst(1, camX2, camY2);
                                } else if (phaseTimer == 5) {
                                    spawnBallBurst(2, camX2, camY2);
                                } else if (phaseTimer == 6) {
                                    spawnBallBurst(3, camX2, camY2);
                                } else if (phaseTimer > 7) {
                                    setMusicTrack(2, 1);
                                    coinsCollected = 0;
                                    saveGame();
                                    clearBalls();
                                    if (!bonusUnlocked) {
                                        cash += 0L;
                                    }
                                    resultScreenMode = 1;
                                    spawnCounter = 0L;
                                    currentScreen = 50;
                                }
                                break;
                            default:
                                break;
                        }
                        // Outside the reel stage a ball hitting the figure's box scores; the tenth
                        // hit starts the defeat, earlier ones spin the reels.
                        if (phase2 != 1 && blockMap.bounceOffRect(enemies[0], camX2 - 4224 - 2816, camY2 - 5888 - 5376, 8448, 11776)) {
                            hitCount++;
                            if (hitCount >= 10) {
                                phase2 = 3;
                                phaseTimer = 0;
                                initBalls();
                            } else {
                                phase2 = 1;
                            }
                        }
                        if (enemyCount == 0) {
                            coinsCollected = 0;
                            phase = 0;
                            currentScreen = 29;
                        }
                        break bonusLevel;
                    case 4:
                        // World 4 match: while the player leads, the tier is 3 with one or two
                        // points and 4 from three; before launch it is 3.
                        if (hitCount > bonusCounter) {
                            difficulty2 = 2;
                            if (hitCount > 0 && hitCount < 3) {
                                difficulty2 = 3;
                            }
                            if (hitCount > 2) {
                                difficulty2 = 4;
                            }
                            if (difficulty2 > 4) {
                                difficulty2 = 4;
                            }
                        }
                        if (phase == 1) {
                            difficulty2 = 3;
                        }
                        break;
                    // Worlds 5 to 9 (the extra tiers) run the match code below.
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        break;
                    default:
                        break bonusLevel;
                }
                // opponent paddle
                if (boss != null) {
                    // An opponent that is out of play gets the ball back to the player, held at
                    // 66, 145 px.
                    if (boss.state == 0 && boss.activeFlags == 8192) {
                        enemies[enemyCount] = new Ball(0x4200, 0x9100, computeSpeed() / 3, computeSpeed());
                        paddle.target = enemies[enemyCount++];
                        boss.activeFlags = boss.pressedFlags = 1;
                        boss.x = 0x4200;
                    }
                    boss.update();
                    // Between hits the opponent steps toward the ball's x, offset by its aim, at
                    // the tier's speed, and stays inside 11 to 120 px.
                    if (bossCooldown <= 0) {
                        if (boss.activeFlags != 8192) {
                            int j2 = bossFacingRight ? boss.x - scrollLimits[difficulty2] : boss.x + scrollLimits[difficulty2];
                            if (j2 - enemies[0].posX > 512) {
                                boss.x += -scrollStepsPx[difficulty2];
                                boss.speed = -1;
                            } else if (j2 - enemies[0].posX < -512) {
                                boss.x += scrollStepsPx[difficulty2];
                                boss.speed = 1;
                            }
                            if (boss.x - (boss.width >> 1) < 2816) {
                                boss.x = 2816 + (boss.width >> 1);
                                boss.speed = 0;
                            } else if (boss.x + (boss.width >> 1) > 30720) {
                                boss.x = 30720 - (boss.width >> 1);
                                boss.speed = 0;
                            }
                        }
                    } else {
                        bossCooldown--;
                    }
                    boss.paint(g, true);
                    // The opponent returns only a rising ball, taking over as last hitter.
                    if (enemyCount > 0 && enemies[0].velY < 0 && enemies[0].collidesWith(boss)
                            && enemies[0].launch((enemies[0].posX - boss.x) * 2 * enemies[0].speed / paddle.width, coinsCollected >> 1, false)) {
                        playerHit = false;
                        boss.pendingSpawn = true;
                        boss.bounceOffset = 3;
                        boss.bounceStep = -1;
                    }
                }
                // A ball passing the top at 23 px is the player's point; the rally restarts.
                if (enemyCount > 0 && enemies[0].posY - enemies[0].halfSize < 5888) {
                    for (int j = 1; j < enemyCount; j++) {
                        enemies[j] = null;
                    }
                    enemyCount = 0;
                    bossActive = false;
                    hitCount++;
                    boss.addFlag(8192);
                    setMusicTrack(5, 1);
                    return;
                }
                // With no ball, the player's paddle is placed at the centre when the opponent is
                // out; otherwise the paddle goes out.
                if (enemyCount == 0) {
                    if (boss.pressedFlags == 8192) {
                        paddle.x = 0x4200;
                    } else {
                        paddle.addFlag(8192);
                    }
                }
                // Five points win: a normal bonus level leads to the world result, the extra tiers
                // move on one tier (up to worldIndex 9) and pay the prize.
                if (hitCount >= 5) {
                    setMusicTrack(2, 1);
                    coinsCollected = 0;
                    if (!bonusUnlocked) {
                        spawnCounter = 0L;
                        resultScreenMode = 1;
                        currentScreen = 50;
                    } else {
                        if (worldIndex < 9) {
                            worldIndex++;
                            difficulty2++;
                            spawnCounter = 0L;
                            resultScreenMode = 4;
                            currentScreen = 50;
                        } else {
                            resultScreenMode = 2;
                            spawnCounter = 0L;
                            difficulty2++;
                            currentScreen = 50;
                        }
                        cash += bonusPoints;
                    }
                } else if (bonusCounter >= 5) {
                    setMusicTrack(5, 1);
                    coinsCollected = 0;
                    currentScreen = 29;
                }
            }
        }
        paddle.paint(g, false);
        // The slow-motion band is drawn across rows 161 to 165.
        if (slowMotion) {
            g.setColor(61440);
            g.drawLine(9, 163, 122, 163);
            int l0 = colorPhase >> 1 & 3;
            g.setColor(bandColors[l0][0]);
            g.drawLine(9, 161, 122, 161);
            g.setColor(bandColors[l0][1]);
            g.drawLine(9, 162, 122, 162);
            g.setColor(bandColors[l0][2]);
            g.drawLine(9, 163, 122, 163);
            g.setColor(bandColors[l0][3]);
            g.drawLine(9, 164, 122, 164);
            g.setColor(bandColors[l0][4]);
            g.drawLine(9, 165, 122, 165);
        }
        // level cleared
        if (Board.breakableCount == 0 && fallingItemCount == 0 && ballY == -1 && !bonusMode && Board.waveType < 0) {
            // A cleared level at position 4, 2, 6 or 8 of a world first shows its story (49 + w,
            // or 212 + 3w plus 0, 1 or 2) once.
            if (currentLevel % 10 == 4 && nextSpawnTick < 1) {
                startLevel2(1);
                pageCount = splitTextIntoFields(49 + worldIndex, 0);
                currentScreen = 33;
            } else if (currentLevel % 10 == 2 && nextSpawnTick < 1) {
                startLevel2(1);
                pageCount = splitTextIntoFields(212 + worldIndex * 3, 0);
                currentScreen = 33;
            } else if (currentLevel % 10 == 6 && nextSpawnTick < 1) {
                startLevel2(1);
                pageCount = splitTextIntoFields(212 + worldIndex * 3 + 1, 0);
                currentScreen = 33;
            } else if (currentLevel % 10 == 8 && nextSpawnTick < 1) {
                startLevel2(1);
                pageCount = splitTextIntoFields(212 + worldIndex * 3 + 2, 0);
                currentScreen = 33;
            } else if (currentLevel < 50 && !shopOpen) {
                // On the first cleared frame the balls stop; when this level's picture was
                // collected, the world or group story may open.
                pauseInput = true;
                shopOpen = true;
                // All ten collected opens the world's completion story once (or only a message for
                // world 4); otherwise a group story plays once.
                if (!bonusMode && levelCleared[currentLevel] && nextSpawnTick < 2) {
                    boolean flag = true;
                    for (int i = 0; i < 10; i++) {
                        flag &= levelCleared[i + worldIndex * 10];
                    }
                    levelWon = true;
                    if (flag) {
                        if (!clearedLevels[worldIndex]) {
                            if (worldIndex != 4) {
                                startLevel2(2);
                                pageCount = splitTextIntoFields(73 + worldIndex * 2, 0);
                                pageCount = splitTextIntoFields(73 + worldIndex * 2 + 1, pageCount);
                                currentScreen = 33;
                                levelWon = true;
                                clearedLevels[worldIndex] = true;
                                saveGame();
                            } else {
                                pageCount = splitTextIntoFields(73 + worldIndex * 2, 0);
                                messageText = texts[73 + worldIndex * 2];
                                exitCode = 5;
                                currentScreen = 38;
                                clearedLevels[worldIndex] = true;
                            }
                        }
                    } else if (!groupDone[worldIndex]) {
                        startLevel2(1);
                        pageCount = splitTextIntoFields(68 + worldIndex, 0);
                        currentScreen = 33;
                        levelWon = true;
                        groupDone[worldIndex] = true;
                        saveGame();
                    }
                }
            } else {
                // go to the level result screen
                shopOpen = false;
                // Next cleared frame: the result sequence starts from its block-removal stage,
                // paying 2000 when no life was lost.
                spawnCounter = 0L;
                setMusicTrack(2, 1);
                if (!lifeLostThisLevel) {
                    cash += 2000L;
                }
                resultScreenMode = 0;
                currentScreen = 50;
                // A paddle right of 88 px leaves by the other path than one on the left.
                if (paddle.x > 22528) {
                    exitLeft = false;
                } else {
                    exitLeft = true;
                }
                for (int i = 0; i < 4; i++) {
                    Vehicle.markerTimerA[i] = -1;
                    Vehicle.markerTimerB[i] = -1;
                }
                spawnCounter = 0L;
            }
        }
        // all balls lost
        if (enemyCount == 0 && (paddle.pressedFlags & 0x2000) == 0) {
            // All balls gone with the paddle in play: items and the picture vanish. Outside bonus
            // mode a life is lost while blocks remain, the speed ramps from the floor again,
            // paddle extras are cleared, and the paddle drops back in (51).
            setMusicTrack(5, 1);
            fallingItemCount = 0;
            ballY = -1;
            if (!bonusMode) {
                if (Board.breakableCount != 0) {
                    lives -= lifeLoss;
                    speedAdjust = 0;
                    currentSpeed = computeSpeed();
                    speedRamping = true;
                    rampedSpeed = 1024;
                    frameTick = Board.breakableCount;
                    speedUpdatedAt = 0L;
                }
                message = null;
                Vehicle.frozen = false;
                paddle.level = 2;
                doubleBonusActive = false;
                scoreMultiplier = 1;
                lifeLostThisLevel = true;
                for (int j1 = 0; j1 < 4; j1++) {
                    Vehicle.markerTimerA[j1] = -1;
                    Vehicle.markerTimerB[j1] = -1;
                }
                paddle.activeFlags &= ~0x2;
                paddle.activeFlags &= ~0x8;
                paddle.pressedFlags &= ~0x2;
                paddle.pressedFlags &= ~0x8;
                paddle.addFlag(8192);
                currentScreen = 51;
                bossActive = false;
            }
        }
        // Out of lives: the continue offer opens with 10 lives ready.
        if (lives == 0) {
            setMusicTrack(5, 1);
            coinsCollected = 0;
            lives = 10;
            currentScreen = 8;
        }
        // Bit 0x80000 opens the pause menu.
        if ((keyBits & 0x80000) != 0) {
            togglePause(true);
        }
    }

    /**
     * Makes the two node lists equal so no old chain runs, reloads the save, and loads the saved
     * level. A worldIndex of 7 resumes the extra tiers at tier 2.
     */
    static void continueGame() {
        Board.nodeList = Board.nodeList2;
        loadGame();
        BoardGenerator.ready = false;
        bonusUnlocked = false;
        // 世界下标大于 4 时进入额外关卡
        if (worldIndex > 4) {
            difficulty2 = worldIndex - 5;
            bonusMode = true;
            bonusUnlocked = true;
            hardMode = true;
            mapCursor = 3;
        }
        currentScreen = 13;
        coinsCollected = 0;
    }

    /**
     * New game from the title: the first time shows the intro pages and saves that they were seen,
     * later times go to the map. The clock and multiplier are reset.
     */
    static void restart() {
        coinsCollected = 0;
        bonusMode = false;
        BoardGenerator.ready = false;
        animFrame = -1;
        if (!cleared) {
            slideX = 100;
            slideY = 1;
            textPrepared = false;
            coinsCollected = 0;
            currentScreen = 34;
            cleared = true;
            saveGame();
        } else {
            currentScreen = 21;
        }
        timeLeft = 180000L; // 3分钟
        scoreMultiplier = 1;
    }

    // 随机选择启动画面变体（1 或 2），首次调用时加载图片
    public static void loadSplash() {
        // The variant comes from the parity of the current time. Variant 2 composes entries 3 and
        // 4 of /r0 into a new image; variant 1 uses entry 3 alone.
        splashDeadline = System.currentTimeMillis() + 6000L; // 6 秒后
        splashVariant = 1 + (int) (System.currentTimeMillis() % 2);
        if (splash != null) {
            return;
        }

        if (splashVariant == 2) {
            splash = Image.createImage(132, 176);
            Image lane = loadImage(getResource(3));
            Graphics frame = splash.getGraphics();
            frame.drawImage(lane, 0, 0, 0);
            frame.drawImage(loadImage(getResource(4)), 24, 28, 0);
            lane = null;
            frame = null;
        } else {
            splash = loadImage(getResource(2 + splashVariant));
        }
    }

    // 按 '|' 拆分 texts[index]，从 fieldParts[start] 起写入，返回下一个下标
    static int splitTextIntoFields(int index, int start) {
        // Example: "a|b|c" with start 1 fills fieldParts[1] to [3] and returns 4. The last search
        // returns -1, so the loop ends after the final part.
        int pos = 0;
        String text = texts[index];
        int out = start;
        int indexOf;
        do {
            indexOf = text.indexOf(124, pos);
            if (indexOf < 0) {
                fieldParts[out] = text.substring(pos);
            } else {
                fieldParts[out] = text.substring(pos, indexOf);
            }
            out++;
            pos = indexOf + 1;
        } while (indexOf != -1);
        return out;
    }

    // 用 wrapText 按 width 折行，然后按 '\' 拆成行数组
    String[] splitLines(String text, int width) {
        // Wraps into slot 0, shared with the intro pages, then splits at each backslash. Because
        // wrapText ends with a break, the last part is empty: "ab\cd\" gives ["ab", "cd", ""].
        int pos = 0;
        int count = 0;
        wrapText(text, width, 0);
        String flat = new String(wrappedTexts[0]);
        int indexOf;
        do {
            indexOf = flat.indexOf(92, pos);
            count++;
            pos = indexOf + 1;
        } while (indexOf != -1);
        String[] parts = new String[count];
        int n = 0;
        int indexOf1;
        do {
            indexOf1 = flat.indexOf(92, pos);
            if (indexOf1 < 0) {
                parts[n] = flat.substring(pos);
            } else {
                parts[n] = flat.substring(pos, indexOf1);
            }
            n++;
            pos = indexOf1 + 1;
        } while (indexOf1 != -1);
        return parts;
    }
}
