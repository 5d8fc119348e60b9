import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    static boolean active = true;
    static boolean paused = false;
    static boolean musicOn = true;
    static boolean levelFailed = false;
    static int counter = 0;
    static int[] levelColors = {8726653, 2636423, 1998882, 10618627, 12343296};
    static String[] texts;
    static SpriteSheet birdSprite = new SpriteSheet();
    static Image titleImage;
    static Image levelBackground;
    static boolean cleared;
    static boolean finished;
    static boolean levelWon;
    static int highestLevel = 0;
    static int damageTaken = 0;
    static boolean allUnlocked = false;
    static SpriteSheet[] buttons;
    static int[] charIndex;
    static int gameMode2;
    static SpriteSheet hudSprite;
    static Walker[] fallingItems;
    static int fallingItemCount = 0;
    static boolean[] levelCleared2;
    static Animator[] debrisList;
    static int debrisCount;
    static boolean[] levelCleared;
    static boolean[] groupDone;
    static boolean[] clearedLevels;
    static SpriteSheet[] backgroundTiles = new SpriteSheet[5];
    static SpriteSheet currentBackground;
    static int ballX;
    static int ballY;
    static Random random = new Random();
    static int coinsCollected;
    static int animTick;
    static Board blockMap;
    static int currentLevel;
    static Vehicle paddle;
    static Vehicle boss;
    static int difficulty2 = 0;
    static int worldIndex = 0;
    static boolean bonusMode = false;
    static int enemyCount2 = 0;
    static int hitCount = 0;
    static Ball[] enemies;
    static int enemyCount;
    static int highScore = 0;
    Animator levelMap;
    int hitIndex = 0;
    static int lives;
    static long cash = 100L;
    static int difficulty = 1;
    static boolean soundOn = true;
    static boolean hintShown = true;
    static int hitsTaken;
    static boolean pauseInput = false;
    static int frameStep;
    static String highScoreText;
    static boolean slowMotion = false;
    static SpriteSheet hudRenderer = new SpriteSheet();
    static byte[][] frameBytes = new byte[5][];
    static boolean bossActive = false;
    static long timeLeft = 180000L;
    static boolean cheatsEnabled = false;
    static long lastShot;
    static int hoverIndex;
    static int bonusTimer;
    static boolean redrawNeeded = false;
    static boolean inHud = false;
    static boolean hasBonus = false;
    static boolean skipRequested = false;
    static int menuIndex = 0;
    static int scoreMultiplier = 1;
    static int menuHeight = 0;
    static int imageIndex = -1;
    static boolean bossAttackQueued;
    static boolean canContinue = true;
    static int cachedImageIndex = -1;
    static String message = null;
    static int messageTimer = 0;
    static int messageColor;
    static int dataPos = 0;
    static byte[] recordBuffer = new byte[150];
    static int jumpPower;
    static int keyBits;
    static int dpadState;
    static int endingStep;
    static int keysState;
    static int currentScreen = 10;
    static int savedScreen = 0;
    static boolean hidden = false;
    public static boolean loading = false;
    public static boolean loadFailed = false;
    public static boolean gameStarted = false;

    void resetState() {
        inHud = false;
        blockMap = null;
        currentBackground = null;
        paddle = null;
        boss = null;
        debrisList = null;
        debrisCount = 0;
        levelMap = null;
    }

    static void togglePause(boolean pause) {
        if (!active) {
            return;
        }
        if (pause) {
            savedScreen = currentScreen;
            currentScreen = 7;
            coinsCollected = 0;
        } else {
            if (enemies != null) {
                for (int i = 0; i < enemyCount; ++i) {
                    if (enemies[i] != null && paddle != null && enemies[i] != paddle.target) {
                        enemies[i].normalizeSpeed();
                    }
                }
            }
            currentScreen = savedScreen;
            hidden = false;
            if (savedScreen == 7) {
                savedScreen = 5;
            }
        }
    }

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

    protected void showNotify() {
        hidden = false;
        jumpPower = 0;
        keyBits = 0;
        resetRoundState();
        if (savedScreen == 20 || savedScreen == 47) return;
        if (currentScreen == 5 && hitsTaken > 1) {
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

    protected void startLevel(int level) {
        canContinue = true;
        resetState();
        paused = true;
        gameStarted = false;
        levelFailed = false;
        levelWon = false;
        pauseInput = false;
        counter = 0;
        inHud = false;
        bossAttackQueued = false;
        if (level > highestLevel && level < 50) {
            highestLevel = level;
            saveGame();
        }
        if (level >= 50 && !bonusMode && (level < 60 || level > 70)) {
            return;
        }
        if (currentLevel != -1 && currentLevel / 10 != level / 10 || level >= 60 && level < 70) {
            currentScreen = 5;
        }
        frameStep = 0;
        Vehicle.frozen = false;
        message = null;
        fallingItemCount = 0;
        enemyCount = 0;
        bossActive = false;
        slowMotion = false;
        timeLeft = 180000L;
        hasBonus = false;
        damageTaken = 0;
        skipRequested = false;
        menuIndex = 0;
        if (level < 50 || level >= 60 && level < 70) {
            currentLevel = level;
        }
        if (bonusMode) {
            if (gameMode2 == 3) {
                drawLevelBackground(Board.backgroundImage, Board.bufferGraphics, difficulty2, false);
                level = 55 + difficulty2;
            } else {
                drawLevelBackground(Board.backgroundImage, Board.bufferGraphics, level - 50, false);
            }
            enemyCount2 = 0;
            hitCount = 0;
        } else if (level >= 60 && level < 70) {
            drawLevelBackground(Board.backgroundImage, Board.bufferGraphics, 0, true);
        } else {
            drawLevelBackground(Board.backgroundImage, Board.bufferGraphics, level / 10, true);
        }
        blockMap = new Board();
        blockMap.loadLevel(level);
        paddle = new Vehicle();
        enemies = new Ball[9];
        debrisList = new Animator[60];
        fallingItems = new Walker[20];
        enemies[enemyCount] = new Ball(paddle.x, 0x9680, getScrollOffset() / 3, getScrollOffset());
        paddle.target = enemies[enemyCount++];
        hitsTaken = 0;
        animTick = 0;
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
            highScoreText = string(level);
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

    void drawLevelBackground(Image image, Graphics g, int index, boolean regular) {
        int i;
        if (index > 4 || index < 0) {
            index = 0;
        }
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

    void nextLevel() {
        if (currentLevel < 60) {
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

    static void drawText(Graphics graphics, int buttonIndex, int x, int y, String text, int anchor) {
        int anchorFlags = 4;
        if (buttonIndex >= 3) return;
        int originalFrame = buttons[buttonIndex].frameIndex;
        if (buttonIndex == 2) {
            buttons[buttonIndex].frameIndex = 3;
        }
        if (anchor != 0) {
            if (anchor == 1) {
                anchorFlags = 8;
            } else if (anchor == 2) {
                anchorFlags = 1;
            }
        }
        SpriteSheet.transform = 0;
        buttons[buttonIndex].drawText(SpriteSheet.screen, text, x, y, anchorFlags);
        buttons[buttonIndex].frameIndex = originalFrame;
    }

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

    static void spawnFallingItem(int type, int x, int y) {
        if (type == 0 || type >= 30 || type == 21) {
            return;
        }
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
        if (fallingItemCount >= 19) {
            return;
        }
        Walker item = new Walker(hudSprite);
        if (type != 20) {
            item.delay = type - 1;
        } else {
            item.delay = 1 + ((random.nextInt() & 0xFFF) % 13);
        }
        item.sprite.setSequence(item.delay);
        item.x = x;
        item.y = y;
        fallingItems[fallingItemCount++] = item;
        ++damageTaken;
    }

    static void updateBall(Graphics g) {
        if (ballY > -1) {
            ballY += 512;
            if ((paddle.activeFlags & 8192) == 0 && ballY < paddle.getBottom()) {
                SpriteSheet.frameStep = currentLevel % 10;
                int width = currentBackground.getWidth();
                int height = currentBackground.getHeight();
                if (ballX < paddle.getRight() && ballX + (width << 8) > paddle.getLeft() && ballY + (height << 8) > paddle.getTop()) {
                    setMusicTrack(14, 1);
                    if (currentLevel < 50) {
                        levelCleared[currentLevel] = true;
                    }
                    ballY = -1;
                    message = highScoreText;
                    messageColor = -2136993632;
                    messageTimer = 50;
                    cash += (long)(1500 * scoreMultiplier);
                }
            } else {
                ballY = -1;
            }
        }
        if (ballY > -1) {
            SpriteSheet.frameStep = currentLevel % 10;
            if ((ballY >> 8) + currentBackground.getHeight() < 157) {
                currentBackground.paintFrame(currentLevel % 10, ballX >> 8, ballY >> 8, 0);
            } else {
                ballY = -1;
            }
        }
    }

    static void updateFallingItems(boolean advance) {
        int i;
        for (i = 0; i < fallingItemCount; ++i) {
            if (fallingItems[i].y - 2560 > 45056) {
                if (--fallingItemCount <= 0) return;
                fallingItems[i] = fallingItems[fallingItemCount];
                fallingItems[fallingItemCount] = null;
                --i;
                continue;
            }
            if ((paddle.activeFlags & 8192) == 0 && fallingItems[i].collidesWith(paddle) && fallingItems[i].y < 45056) {
                setMusicTrack(10, 1);
                if (!levelCleared2[fallingItems[i].delay]) {
                    message = texts[8 + fallingItems[i].delay];
                    messageColor = Integer.MIN_VALUE;
                    messageTimer = 50;
                }
                cash += (long)(300 * scoreMultiplier);
                --damageTaken;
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
                        ++counter;
                        break;
                    }
                    case 2: {
                        for (int j = 0; j < enemyCount; ++j) {
                            enemies[j].speed -= 256;
                            enemies[j].normalizeSpeed();
                        }
                        --counter;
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
                            paddle.completeTarget();
                        }
                        spawnEnemies(2, false);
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

    static void readBytes(byte[] src, byte[] dest) {
        System.arraycopy(src, dataPos, dest, 0, dest.length);
        dataPos += dest.length;
    }

    static void readInts(byte[] src, int[] dest) {
        int i = 0;
        while (i < dest.length) {
            dest[i++] = src[dataPos++];
        }
    }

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

    static void loadGame() {
        loadProgress(false);
    }

    static void loadProgress(boolean partial) {
        try {
            RecordStore store = RecordStore.openRecordStore("BlockBreaker", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                unscrambleBytes(record);
                System.arraycopy(record, 0, recordBuffer, 0, record.length >> 1);
                int pos = 0;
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
                        highScore |= (recordBuffer[pos++] & 255) << 8 * i;
                    }
                }
                if (partial) {
                    pos += 4;
                } else {
                    cash = 0L;
                    for (int i = 0; i < 4; ++i) {
                        cash |= (long)((recordBuffer[pos++] & 255) << 8 * i);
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
                worldIndex = 0;
                for (int i = 0; i < 4; ++i) {
                    worldIndex |= (recordBuffer[pos++] & 255) << 8 * i;
                }
            } else {
                gameStarted = true;
            }
            store.closeRecordStore();
        }
        catch (Exception e) {}
    }

    // Output holds a nibble-swapped random key in the first half and each byte minus its key in the second half
    static byte[] scrambleBytes(byte[] data, int length) {
        Random keys = new Random();
        byte[] result = new byte[length << 1];
        for (int i = 0; i < length; ++i) {
            int key = keys.nextInt() & 0x7F;
            result[i + length] = (byte)(-key + data[i] & 0xFF);
            result[i] = (byte)((key << 4 | key >>> 4 & 0xF) & 0xFF);
        }
        return result;
    }

    static int unscrambleBytes(byte[] data) {
        int half = data.length >> 1;
        for (int i = 0; i < half; ++i) {
            data[i] = (byte)(((data[i] << 4 | data[i] >>> 4 & 0xF) & 0xFF) + data[i + half] & 0xFF);
        }
        return half;
    }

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
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e) {}
    }
}
