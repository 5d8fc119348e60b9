import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    static Graphics gfx = null;
    static boolean active = true;//是否激活
    static boolean paused = false;//是否暂停
    static int frameTick = 0;
    static int counter = 0;
    static int[][] ballStartPositions = {
        {52, 27}, {14, 48}, {65, 71}, {0, 84}, {33, 130}, {79, 104}, {88, 136}, {93, 55}
    };
    static int[][] ballTargetPositions = {
        {60, 24}, {22, 38}, {69, 61}, {11, 74}, {42, 120}, {87, 94}, {92, 126}, {100, 45}
    };
    static String[] texts;//文本
    static int camX2;
    static int camY2;
    static int level = 1;
    static int phase2;
    static int phaseTimer;
    static boolean chaseMode = false;
    static int frameIndex;
    static SpriteSheet kiteSprite = new SpriteSheet();
    static SpriteSheet buttonSprite = new SpriteSheet();
    static int[] levelOffsets;
    static byte[] dataBuffer;
    static Image screenImage;
    static int stepCounter = 0;
    int lastKey = -1;
    
    // 游戏核心数据
    static boolean cleared;
    static boolean finished;
    static int highestLevel = 0;
    static boolean allUnlocked = false;
    static SpriteSheet[] buttons;
    static int[] powerUpTimers = new int[5];
    static int gameMode;
    static boolean[] levelCleared2;
    static SpriteSheet ballSprite;
    static SpriteSheet ballSprite2;
    static Animator[] balls = new Animator[5];
    static boolean[] levelCleared;
    static boolean[] groupDone;
    static boolean[] clearedLevels;
    
    static Image backgroundImage;
    static SpriteSheet backPanel;
    static Random random = new Random();
    static int coinsCollected;
    static int animTick;
    static Board blockMap;
    static int currentLevel;
    static Vehicle paddle;
    static Vehicle boss;
    static int worldIndex = 0;
    static boolean[] keyHeld = new boolean[5];
    static boolean bonusMode = false;
    static Ball[] enemies;
    static int enemyCount;
    static int highScore = 0;
    static boolean playerHit;
    int hitIndex = 0;
    static int lives;
    static long cash = 100L;
    static int difficulty = 1;
    static boolean soundOn = true;
    static boolean hintShown = true;
    static int sectionCount;
    static int[] sectionIds;
    static int[] sectionLoadBuffer;
    static int hitsTaken;
    static int animStep;
    static int physicsMode;
    static SpriteSheet[] cursorSprites = new SpriteSheet[8];
    static boolean canAct = true;
    static boolean bossActive = false;
    static long timeLeft = 180000L;
    static long spawnCounter;
    static boolean cheatsEnabled = false;
    static SpriteSheet altBallSprite;
    static boolean inHud = false;
    static int menuHeight = 0;
    static Image cornerImage;
    static int health = 0;
    static int fadeStep = 0;
    public static int shownScore = 0;
    public static int shownLevel = 0;
    static int imageIndex = -1;
    static String message = null;
    static int messageTimer = 0;
    static int dataPos = 0;
    static int keysPrev;
    static int keysPressed;
    static int keysPressedMapped;
    static int dpadState;
    static int keysPrevMapped;
    static int keysReleased;
    static int keysState;
    static int keysPending;
    static int currentScreen = 10;
    static boolean hidden = false;
    static int frameDelay = 55;
    static boolean leftHeld = false;
    static boolean rightHeld = false;
    static GameScreen instance;
    static int[] sectionTypes;
    static int[] sectionRows;
    static int[] sectionWidths;
    static int[] sectionHeights;
    static int[] sectionFlags;
    static int[][] sectionTiles;
    static int[][] sectionTiles2;
    static long lastFrameTime = 0L;
    static Player player;
    static ByteArrayInputStream[] midiStreams;
    static byte[][] midiBytes;
    static String resourceName;
    static int resourceCount;
    static int[] resourceOffsets;
    static byte[][] resourceBuffers;
    static int lastKeyCode = 0;
    static final int[] uiSpriteOrder = new int[]{0, 8, 3, 5, 4, 2, 10, 1};
    public static boolean gameStarted = false;
    public static int platformType;
  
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
	static int levelUnlockCount(int i) {
		if (i == 0) {
			return 0;
		} else {
			int temp =(i >> 2);
			if (temp < 0) {
				temp &= 0x3fffffff;
			}
			temp = levelUnlockCount(temp);
			int counttemp = (temp << 1) + 1;
		     if(i < counttemp * counttemp )
		     {
			return counttemp -1;
		} else {
			return counttemp;
}		
		}
	}
    static void resetRoundState() {
        keysPrev = 0;
        keysPrevMapped = 0;//上一帧按键状态
        keysPressed = 0;
        keysPressedMapped = 0;
        keysReleased = 0;
        keysState = 0;
        dpadState = 0;
        keysPending = 0;
    } 
    GameScreen() {
        super(false);
        instance = this;
        Display.getDisplay(cMIDlet.instance).setCurrent(this);//设置为当前显示
        this.setFullScreenMode(true);//设置全屏
        new Thread(this).start();
        // 初始化各类的静态编号
        Ball.classId = 1;
        Level.classId = 2;
        Menu.classId = 3;
        Board.classId = 4;
        Vehicle.classId = 5;
        Item.classId = 6;
        SpriteSheet.classId = 7;
        Animator.classId = 8;
    }
    
    protected void keyPressed(final int n) {
        lastKeyCode = n;
        keysState |= this.keyCodeToMask(n);
        dpadState = this.mapKeyMask(keysState);
    }
    
    protected void keyRepeated(final int n) {
        keysState |= this.keyCodeToMask(n);
        dpadState = this.mapKeyMask(keysState);
    }
    
    protected void keyReleased(final int n) {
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
    
    private void updateKeyState() {
        keysPressed = (~keysPrev & keysState);
        keysPressedMapped = this.mapKeyMask(keysPressed);
        keysReleased = (keysPrev & ~keysState);
        keysPrev = keysState;
        keysPrevMapped = this.mapKeyMask(keysPrev);
    }
    
    private void clearPendingKeys() {
        keysState &= ~keysPending;
        dpadState = this.mapKeyMask(keysState);
        keysPending = 0;
    }
    
    static String string(final int n) {
        return texts[263 + n];
    }
    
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
            final InputStream inputStream = null;
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    private static void readFully(final InputStream inputStream, final byte[] array) throws IOException {
        readFully(inputStream, array, 0, array.length);
    }
    
    private static void readFully(final InputStream inputStream, final byte[] array, final int n, final int n2) throws IOException {
        for (int i = 0; i < n2; ++i) {
            array[n + i] = (byte)(0xFF & inputStream.read());
        }
    }
    
    public static void releaseResources() {
        resourceName = null;
        resourceOffsets = null;
        for (int i = 0; i < resourceCount; ++i) {
            resourceBuffers[i] = null;
        }
        resourceBuffers = null;
        resourceCount = 0;
    }
    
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
    
    public void requestRepaint() {
        if (hidden) {
            hidden = false;
        }
        ((Canvas)this).repaint();
    }
    
    public void pauseRendering() {
        hidden = true;
    }
    
    public void onShow() {
    }
    
    public void run() {
        gfx = this.getGraphics();
        while (currentScreen != -1) {
            final long frameStart = System.currentTimeMillis();
            if (canAct) {
                int n = (int)(frameStart - lastFrameTime);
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
                if (System.currentTimeMillis() - frameStart < frameDelay) {
                    Thread.sleep(frameDelay - (System.currentTimeMillis() - frameStart));
                }
            }
            catch (Exception ex2) {}
        }
        saveGame();
        cMIDlet.instance.destroyApp(true);
    }
    
    void renderFrame() {
        this.updateKeyState();
        if (hidden) {
            return;
        }
        gfx.setClip(0, 0, 132, 176);
        SpriteSheet.screen = gfx;
        gfx.setClip(0, 0, 132, 176);
        this.drawState(gfx);
        if (hitsTaken > 1 && currentScreen == 5) {
            gfx.setClip(0, 0, 132, 176);
            buttons[0].frameIndex = 1;
            if (message == null || messageTimer == 0) {
                this.drawText(gfx, 0, 115, 169, texts[164], 2);
            }
        }
        if (currentScreen != 5 ) {
            drawBannerText(gfx);
        }
        this.clearPendingKeys();
    }
    static void loadMidis() {
        midiStreams = new ByteArrayInputStream[6];
        midiBytes = new byte[6][];
        for (int i = 0; i < 6; ++i) {
            try {
                final InputStream resourceAsStream = "".getClass().getResourceAsStream("/" + String.valueOf(i) + ".mid");
                midiBytes[i] = new byte[resourceAsStream.available()];
                resourceAsStream.read(midiBytes[i]);
                resourceAsStream.close();
                midiStreams[i] = new ByteArrayInputStream(midiBytes[i]);
            }
            catch (Exception ex) {}
        }
    }
    
    static boolean isMidiPlaying() {
        try {
            return player != null && player.getState() == 400;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    static void playMidi(final int n) {
        try {
            midiStreams[n].reset();
            (GameScreen.player = Manager.createPlayer(midiStreams[n], "audio/midi")).realize();
            ((VolumeControl)((Controllable)GameScreen.player).getControl("VolumeControl")).setLevel(50);
            GameScreen.player.start();
        }
        catch (Exception ex) {}
    }
    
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
    
    static void setMusicTrack(final int n, final int n2) {
        if (n >= 6 || n < 0) {
            return;
        }
        if (!soundOn) {
            return;
        }
        if (isMidiPlaying()) {
            stopMidi();
        }
        playMidi(n);
    }
    
    boolean isInsideCircle(final int n, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = n - n3;
        final int n7 = n2 - n4;
        return n6 * n6 + n7 * n7 <= n5 * n5;
    }
    
    void drawHud(final Graphics graphics, int frame) {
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
            if (i == gameMode) {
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
    
    void startLevel2(final int mode) {
        animTick = 0;
        animStep = 0;
        physicsMode = mode;
        health = 100;
        fadeStep = 1;
        currentScreen = 33;
    }
    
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
    
    void drawDashedLine(final Graphics graphics, final int n, final int n2,final int n3, final int n4) {
        for (int i = 0; i < 4; ++i) {
            final int n5 = (camX2 >> 8) + n + i * n4;
            final int n6 = (camY2 >> 8) + n2 + i;
            graphics.drawLine(n5, n6, n5 - n3 * n4, n6 + n3);
            graphics.drawLine(n5, n6 + 1, n5 - n3 * n4, n6 + n3 + 1);
        }
    }

    void initBalls() {
        this.clearBalls();
        for (int i = 0; i < 5; i++) {
             balls[i] = new Animator(ballSprite2);
        }
    }
    
    void spawnBallBurst(final int n, final int n2, final int n3) {
        final int n4 = n2 - (GameScreen.random.nextInt() % 15 << 8);
        final int n5 = n3 - (GameScreen.random.nextInt() % 15 << 8);
        balls[n].counter = 0;
        balls[n].setSequence(0);
        balls[n].setPosition(n4, n5);
        addDebris(balls[n]);
        for (int i = 0; i < 10; ++i) {
            ++spawnCounter;
            Animator ball;
            if (spawnCounter % 2L == 0L) {
                ball = new Animator(ballSprite);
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
    
    void clearBalls() {
        if (balls != null) {
            for (int i = 0; i < 5; ++i) {
                balls[i] = null;
            }
        }
    }
    void initUiSprites() {
        for (int i = 0; i < 8; ++i) {
            if (cursorSprites[i] == null) {
                cursorSprites[i] = new SpriteSheet();
                cursorSprites[i].loadOnce(getResource(GameScreen.uiSpriteOrder[i]), 1, 1, true, true, true);
            }
        }
    }
    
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
    
    void drawItemInfo(final Graphics graphics) {
        buttons[1].frameIndex = 3;
        buttons[0].frameIndex = 1;
        if ((highScore & 1 << gameMode) != 0x0) {
            if (gameMode != 1 && gameMode != 3 && gameMode != 7) {
                int j = 0;
                worldIndex = spriteIndexForItem(gameMode);
                for (int i = 0; i < 10; i++) {
                    j += levelCleared[i + worldIndex*  10] ? 1 : 0;
                }
                buttons[0].frameIndex = 1;
                this.drawText(graphics, 0, 63, 12, texts[167] + String.valueOf(j), 2);
            }
            if (gameMode == 1) {
                buttons[0].frameIndex = 1;
                this.drawText(graphics, 0, 63, 12, "$" + String.valueOf(cash), 2);
            }
            if (gameMode == 3) {
                buttons[0].frameIndex = 1;
                this.drawText(graphics, 0, 66, 12, texts[206], 2);
            }
            if (gameMode == 7) {
                buttons[0].frameIndex = 1;
                this.drawText(graphics, 0, 66, 12, texts[205], 2);
            }
            buttons[1].frameIndex = 3;
            this.drawText(graphics, 1, 66, 2, texts[22 + gameMode], 2);
        }
        else {
            buttons[0].frameIndex = 1;
            this.drawText(graphics, 1, 66, 2, texts[168], 2);
            if (gameMode == 7 || gameMode == 3) {
                if (gameMode == 7) {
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
    void drawTripleLine(final int i){
	   spawnEffect(i, camX2-5120, camY2 + 5888+2048);
	   spawnEffect(i, camX2, camY2 + 5888);
	   spawnEffect(i, camX2+3840, camY2 + 5888+3840);

	    }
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
       
    static void spawnEnemies(final int n, final boolean isAI) {
        for (int i = 0; i < n && enemyCount < 9; ++i) {
            enemies[enemyCount] = new Ball(enemies[0], 0);
            Ball ballPtr = enemies[enemyCount];
            ballPtr.velX = enemies[(GameScreen.random.nextInt() & 0xFFF) % (enemyCount - i)].velX + (speedVariance() - (GameScreen.random.nextInt() & 0xFFF) % (speedVariance() * 2));
            ballPtr.velY = -Math.abs(enemies[0].velY);
            ballPtr.normalizeSpeed();
            ballPtr.isAI = isAI;
            ++enemyCount;
        }
    }
    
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

	static void swapPaddleSprites() {
        if (playerHit) {
            upgradePaddle(paddle);
            downgradePaddle(boss);
        } else {
            upgradePaddle(boss);
            downgradePaddle(paddle);
        }
    }
}
