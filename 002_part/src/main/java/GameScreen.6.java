import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static int resultScreenMode = 0;
    static Graphics gfx;
    static boolean active = true;
    static int lastCoins = 0;
    static int shakeSeed = 0;
    static int shakeAmount = 0;
    static int frameTick = 0;
    static boolean levelFailed = false;
    static boolean forceRefresh = false;
    static long lastTimeStampMillis = 0L;
    static int counter = 0;
    static int[] laneOffsets = {19, 22, 31, 35, 39};
    static String[] texts;
    static Sprite heroSprite = new Sprite();
    static Sprite shadowSprite = new Sprite();
    static Sprite attackSprite = new Sprite();
    static int camX2;
    static int camY2;
    static int hitRadius;
    static int level = 1;
    static int phase2;
    static int phaseTimer;
    static boolean initialized;
    static boolean hitFlag;
    static boolean chaseMode = false;
    static int frameIndex;
    static Sprite tileSprite = new Sprite();
    static Sprite birdSprite = new Sprite();
    static Sprite kiteSprite = new Sprite();
    static Sprite flagSprite = new Sprite();
    static Sprite buttonSprite = new Sprite();
    static Sprite cursorSprite = new Sprite();
    static int swayFrame;
    static int cycleCounter;
    static int[] levelOffsets;
    static byte[] dataBuffer;
    static Image bufferImage;
    int exitCode = 0;
    int lastKey = -1;
    static boolean levelWon;
    static boolean finalMessageShown = false;
    static String[] choices;
    static int choiceIndex;
    static int bonusAmount;
    static Sprite[] horizontalBorders;
    static int[] slotValues = new int[5];
    static int fallingItemCount = 0;
    static Sprite bonusBalls = new Sprite();
    static boolean[] levelCleared;
    static boolean[] groupDone;
    static boolean[] clearedLevels;
    static int ballY;
    static Random random = new Random();
    static int randomRoll = 0;
    static int coinsCollected;
    static int animTick;
    static BlockMap blockMap;
    static int currentLevel;
    static boolean finalLevelReached = false;
    static Vehicle paddle;
    static Vehicle boss;
    static int[] scrollStepsPx = {832, 832, 896, 896, 1024};
    static int[] shakeTimes = {8, 7, 7, 6, 6};
    static int[] scrollLimits = {512, 768, 1024, 1280, 1536};
    static int difficulty2 = 0;
    static boolean hardMode = false;
    static int bossCooldown = 0;
    static int worldIndex = 0;
    static boolean[] keyHeld = new boolean[5];
    static boolean bossFacingRight = true;
    static boolean bonusMode = false;
    static int bonusPoints = 0;
    static boolean bonusUnlocked = false;
    static int bonusCounter = 0;
    static int hitCount = 0;
    static Ball[] enemies;
    static int enemyCount;
    static boolean playerHit;
    Animator levelAnimator;
    int camX = 0;
    int camY = 0;
    int subState;
    int scrollDx = 0;
    int scrollDy = 0;
    int scrollRate = 0;
    static int lives;
    static long cash = 100L;
    static boolean facingLeft;
    static boolean messageShown = false;
    static boolean showBonusPanel = false;
    static int phase;
    static int messageDelay = 5;
    static boolean shopOpen = false;
    static boolean pauseInput = false;
    static int lastMessageId;
    static long elapsedTicks = 0L;
    static int nextSpawnTick;
    static int blinkPeriod;
    static boolean slowMotion = false;
    static boolean canAct = true;
    static boolean bossActive = false;
    static long timeLeft = 180000L;
    static long resultTimer;
    static String hudText = "";
    static String caption = "";
    static long lastShot;
    static int actionIndex;
    static int bonusTimer;
    static int lastRoll;
    static boolean redrawNeeded = false;
    static boolean hasBonus = false;
    static int colorPhase = 0;
    static int lifeLoss = 1;
    static boolean lifeLostThisLevel = false;
    static boolean forceRedraw = false;
    static int scoreMultiplier = 1;
    static int[][] bandColors = {{3182832, 53488, 15790320, 53488, 3182832}, {61552, 11595824, 15790288, 11595824, 61552},
            {12644352, 15790112, 15790288, 15790112, 12644352}, {61552, 11595824, 15790288, 11595824, 61552}};
    int spawnLane;
    int nextSpawnLane;
    public static int gameMode = 0;
    static int pendingAction = -1;
    static boolean bossAttackQueued;
    static String message = null;
    static int messageTimer = 0;
    static int jumpPower;
    static int keyBits;
    static int dpadState;
    static int keysPrevMapped;
    static int currentScreen = 10;
    static boolean bonusGiven = false;
    int shotDx = 0;
    int shotDy = 0;

    void progressScreenPaint(Graphics g) {
        if (lastCoins != BlockMap.destroyedCount || levelFailed || forceRefresh) {
            lastCoins = BlockMap.destroyedCount;
            if (BlockMap.destroyedCount > BlockMap.bestDestroyedCount) {
                BlockMap.bestDestroyedCount = BlockMap.destroyedCount;
            }
            for (int i = 0; i < enemyCount; i++) {
                if (enemies[i] != paddle.heldBall && !enemies[i].captured && enemies[i] != null) {
                    enemies[i].speed = getScrollOffset();
                }
            }
        }
        animTick++;
        active = true;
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
            redrawNeeded = shouldRedrawClock();
        }
        blockMap.paint(g, phase == 0 || redrawNeeded);
        if (currentLevel < 60 && !bonusMode && currentLevel % 10 == 0 && nextSpawnTick < 1) {
            startLevel2(2);
            bonusGiven = true;
            lastMessageId = splitTextIntoFields(39 + worldIndex * 2, 0);
            lastMessageId = splitTextIntoFields(39 + worldIndex * 2 + 1, lastMessageId);
            currentScreen = 33;
        }
        if (BlockMap.blinking && animTick % blinkPeriod == 0 && bossActive) {
            BlockMap.triggerEffect(17);
        }
        if (BlockMap.needsRebuild) {
            blockMap.rebuild();
        }
        if (message != null && messageTimer != 0 || Vehicle.frozen) {
            if (message == null || messageTimer == 0) {
                message = texts[158];
            }
            horizontalBorders[0].frameIndex = 1;
            drawText(g, 0, 66, 169, message, 2);
            messageTimer--;
        }
        // level intro panel
        if (phase == 0 && !bonusGiven) {
            caption = "";
            if (!bonusMode) {
                horizontalBorders[0].frameIndex = 1;
                drawText(g, 0, 131, 169, texts[117], 1);
            }
            if (bonusMode) {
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
                    horizontalBorders[1].frameIndex = 3;
                    horizontalBorders[0].frameIndex = 1;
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
                drawBannerText(g, false);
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
                    if (!Board.customLevel) {
                        horizontalBorders[1].frameIndex = 3;
                        drawText(g, 1, 66, 70, texts[22 + spriteIndexForSlot(worldIndex)], 2);
                    } else {
                        drawText(g, 1, 66, 70, texts[207], 2);
                    }
                    horizontalBorders[0].frameIndex = 1;
                    if (!Board.customLevel) {
                        drawText(g, 1, 66, 81, texts[32] + " " + (currentLevel % 10 + 1), 2);
                    }
                    drawText(g, 0, 66, 106, texts[84] + "$" + cash, 2);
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
                    horizontalBorders[1].frameIndex = 3;
                    horizontalBorders[0].frameIndex = 1;
                    drawText(g, 1, 66, 71, texts[162], 2);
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
            return;
        }
        // waiting for the first launch
        if (phase == 1) {
            drawBannerText(g, false);
            horizontalBorders[0].frameIndex = 0;
            horizontalBorders[0].frameIndex = 3;
            drawText(g, 0, 66, 128, texts[33], 2);
            active = false;
            bossActive = false;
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
        if (redrawNeeded || forceRedraw) {
            hasBonus = true;
            drawBannerText(g, false);
            redrawNeeded = false;
        }
        if (bossActive) {
            canAct = true;
        }
        if (BlockMap.stage != BlockMap.loadedStage) {
            blockMap.loadStage();
            setMusicTrack(12, 1);
        }
        if ((paddle.state & 0x2000) == 0) {
            if ((dpadState & 0xc) != 12) {
                if ((dpadState & 4) != 0) {
                    paddle.move(false);
                } else if ((dpadState & 8) != 0) {
                    paddle.move(true);
                }
            } else {
                paddle.dx = 0;
            }
            if ((keyBits & 0x10) != 0) {
                if (lastTimeStampMillis == 0) {
                    lastTimeStampMillis = System.currentTimeMillis();
                }
                bossActive = true;
                Vehicle.hidden = true;
                paddle.fire();
                if (paddle.heldBall != null) {
                    playerHit = true;
                    paddle.releaseBall();
                }
            }
        } else if (paddle.respawnDelay == 0) {
            if ((paddle.state & 0x2000) != 0) {
                enemies[enemyCount] = new Ball(0x4200, 0x9100, getScrollOffset() / 3, getScrollOffset());
                paddle.heldBall = enemies[enemyCount++];
            }
            paddle.state = 1;
            paddle.pendingState = 1;
            paddle.x = 16896;
        }
        coinsCollected = paddle.dx;
        paddle.update();
        updateFallingItems(true);
        updateBall(g);
        updateDebris();
        blockMap.update();
        blockMap.updateEffects();
        if (!pauseInput) {
            for (int i = 0; i < enemyCount; i++) {
                if (enemies[i] == paddle.heldBall && !enemies[i].captured) {
                    enemies[i].update();
                }
                if (enemies[i] != paddle.heldBall && !enemies[i].captured) {
                    enemies[i].update();
                    enemies[i].moveStep();
                    BlockMap.collide(enemies[i]);
                    enemies[i].moveStep();
                    BlockMap.collide(enemies[i]);
                    enemies[i].belowPaddle |= enemies[i].y + enemies[i].radius > paddle.y;
                    if (enemies[i].intersects(paddle)) {
                        bossFacingRight = !bossFacingRight;
                        bossCooldown = shakeTimes[difficulty2];
                        if (enemies[i].y - enemies[i].hitMargin > paddle.y) {
                            if (!enemies[i].belowPaddle && enemies[i].dy > 0) {
                                enemies[i].belowPaddle = true;
                                enemies[i].dx = -enemies[i].dx;
                            }
                        } else if ((paddle.state & 2) != 0 && paddle.heldBall == null && (keysPrevMapped & 0x10) == 0) {
                            paddle.bouncing = true;
                            paddle.bounceOffset = -3;
                            paddle.bounceDir = 1;
                            paddle.heldBall = enemies[i];
                            enemies[i].dx = enemies[i].x - paddle.x;
                            enemies[i].dy = 0;
                        } else {
                            enemies[i].belowPaddle = false;
                            if (enemies[i].bounce((enemies[i].x - paddle.x) * 2 * enemies[i].speed / paddle.width, coinsCollected >> 1, true)) {
                                paddle.bouncing = true;
                                if (i == 0) {
                                    playerHit = true;
                                }
                                paddle.bounceOffset = -3;
                                paddle.bounceDir = 1;
                            }
                        }
                    }
                    if (enemies[i] != null) {
                        enemies[i].paint(g);
                    }
                    if (slowMotion && enemies[i].y + enemies[i].radius > 0xa300) {
                        slowMotion = false;
                        enemies[i].dy = -enemies[i].dy;
                        enemies[i].y = 0xa300 + enemies[i].radius;
                    }
                    // ball fell below the playfield
                    if (enemies[i].y - enemies[i].radius > 45056) {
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
                        if (--enemyCount <= 0) {
                            if (BlockMap.remainingBlocks > 0) {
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
                } else if (enemies[i].captured) {
                    enemies[i].paint(g);
                } else {
                    // keep the held ball on the paddle
                    int h0 = paddle.x - (laneOffsets[paddle.sizeIndex] / 2 << 8);
                    int h1 = paddle.x + (laneOffsets[paddle.sizeIndex] / 2 << 8);
                    if (h0 > enemies[i].x) {
                        enemies[i].x = h0;
                    }
                    if (h1 < enemies[i].x) {
                        enemies[i].x = h1;
                    }
                    enemies[i].paint(g);
                }
            }
        }
        // =============bonus levels======================
        bonusLevel: {
            if (bonusMode) {
                if (currentLevel == 49 && !finalLevelReached) {
                    finalLevelReached = true;
                    startLevel2(1);
                    lastMessageId = splitTextIntoFields(62, 0);
                    currentScreen = 33;
                    messageDelay = 5;
                    finalMessageShown = true;
                }
                switch (worldIndex) {
                    case 0: {
                        if (levelAnimator == null) {
                            levelAnimator = new Animator(bonusBalls);
                            levelAnimator.setAnimation(0);
                            scrollRate = 2;
                            camX = 3072;
                            camY = 5120;
                            scrollDx = 0;
                            scrollDy = 0;
                            subState = 0;
                        }
                        if (subState != 3) {
                            levelAnimator.setPosition(camX + 2816, camY + 5376 - 256);
                            levelAnimator.draw(0, 0, 0, true, false);
                        }
                        int xBloxIdx = camX / 2560;
                        int yBloxIdx = camY / 1280;
                        switch (subState) {
                            case 0:
                                if (bossActive) {
                                    subState = 4;
                                }
                                break;
                            case 1:
                                levelAnimator.setAnimation(1);
                                if (animTick >= 5) {
                                    if (xBloxIdx - 1 >= 0) {
                                        BlockMap.tiles[xBloxIdx - 1][yBloxIdx - 4] = 1;
                                    } else {
                                        camX += 1024;
                                    }
                                    BlockMap.dirty = true;
                                    subState = 4;
                                }
                                break;
                            case 2:
                                levelAnimator.setAnimation(2);
                                if (animTick >= 20) {
                                    subState = 4;
                                }
                                break;
                            case 3: // destroy ball and move on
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
                                    resultTimer = 0L;
                                    resultScreenMode = 1;
                                    currentScreen = 50;
                                }
                                break;
                            case 4: // animate movement
                                if (bonusCounter > 0) {
                                    setMusicTrack(5, 1);
                                    coinsCollected = 0;
                                    levelAnimator = null;
                                    currentScreen = 29;
                                    return;
                                }
                                levelAnimator.setAnimation(0);
                                if (scrollDx == 0) {
                                    camX += 512;
                                } else if (scrollDx == 1) {
                                    camX -= 512;
                                } else if (scrollDy == 0) {
                                    camY += 512;
                                } else if (scrollDy == 1) {
                                    camY -= 512;
                                }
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
                                if (BlockMap.tileAt(xBloxIdx, yBloxIdx) == 0) {
                                    subState = 1;
                                    animTick = 0;
                                }
                                if (enemyCount == 0) {
                                    paddle.setState(8192);
                                }
                                break;
                            default:
                                break;
                        }
                        if (blockMap.hitsRect(enemies[0], camX - 4480, camY - 7168, 8960, 7168) && subState != 2 && subState != 3) {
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
                        if (initialized) {
                            int shadowY = (camY2 >> 8) + 24;
                            int shadowFrame = 0;
                            if ((phaseTimer & 1) == 0) {
                                shadowY += 2;
                                shadowFrame++;
                            }
                            shadowSprite.paintFrame(0, camX2 >> 8, shadowY, 0);
                            heroSprite.frameIndex = frameIndex;
                            heroSprite.paintFrame(0, camX2 >> 8, camY2 >> 8, 0);
                            if (phase2 == 1 && phaseTimer > 10) {
                                attackSprite.paintFrame(shadowFrame, camX2 >> 8, (camY2 >> 8) + 30, 0);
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
                                shadowSprite.frameIndex = 0;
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
                                if (enemyCount == 0) {
                                    paddle.setState(8192);
                                    phaseTimer = 0;
                                    phase2 = 3;
                                    coinsCollected = 0;
                                    currentScreen = 29;
                                }
                                if (enemies[0] != paddle.heldBall) {
                                    if (isInsideCircle(camX2, camY2, enemies[0].x + 896, enemies[0].y + 896, hitRadius)) {
                                        if (!enemies[0].captured) {
                                            frameIndex = 2;
                                            shadowSprite.frameIndex = 1;
                                            enemies[0].dx = 0;
                                            enemies[0].dy = 0;
                                            enemies[0].captured = true;
                                            enemies[0].speed = 0;
                                            phaseTimer = 0;
                                            hitCount++;
                                            hitFlag = true;
                                            if (hitCount >= 10) {
                                                paddle.heldBall = enemies[0];
                                                phase2 = 2;
                                                initBalls();
                                                spawnBallBurst(0, camX2, camY2);
                                            } else {
                                                phase2 = 1;
                                            }
                                        }
                                    } else if (isInsideCircle(camX2, camY2, enemies[0].x + 896, enemies[0].y + 896, hitRadius)) {
                                        if (!enemies[0].captured) {
                                            enemies[0].dx = 0;
                                            enemies[0].dy = 0;
                                            enemies[0].captured = true;
                                            phaseTimer = 0;
                                            hitFlag = false;
                                            phase2 = 1;
                                        }
                                    } else {
                                        enemies[0].captured = false;
                                    }
                                }
                                break;
                            case 1:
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
                                        shadowSprite.frameIndex = 0;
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
                                    switch ((int) Math.abs(random.nextLong() % 3)) {
                                        case 0:
                                            enemies[0].x = camX2 - 4352;
                                            enemies[0].y = camY2 + 3584;
                                            shotDx = -1448;
                                            shotDy = 1448;
                                            break;
                                        case 1:
                                            enemies[0].x = camX2;
                                            enemies[0].y = camY2 + 4864;
                                            shotDx = 0;
                                            shotDy = 2048;
                                            break;
                                        case 2:
                                            enemies[0].x = camX2 + 4608;
                                            enemies[0].y = camY2 + 3584;
                                            shotDx = 1448;
                                            shotDy = 1448;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (phaseTimer >= 40) {
                                    enemies[0].dx = shotDx * 3 / 4;
                                    enemies[0].dy = shotDy * 3 / 4;
                                    phase2 = 0;
                                    enemies[0].speed = 2048;
                                }
                                enemies[0].paint(g);
                                break;
                            case 2:
                                initialized = false;
                                if (phaseTimer == 3) {
                                    spawnBallBurst(0, camX2, camY2);
                                } else if (phaseTimer == 3) {
                                    spawnBallBurst(1, camX2, camY2);
                                } else if (phaseTimer == 5) {
                                    spawnBallBurst(2, camX2, camY2);
                                } else if (phaseTimer == 7) {
                                    spawnBallBurst(3, camX2, camY2);
                                } else if (phaseTimer >= 7) {
                                    onShow();
                                    clearBalls();
                                    resultScreenMode = 1;
                                    resultTimer = 0L;
                                    currentScreen = 50;
                                }
                                break;
                            case 3:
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
                        if (phase <= 2) {
                            bonusCounter = 120;
                        }
                        if (!bossAttackQueued) {
                            bossAttackQueued = (animTick + 2) % bonusCounter == 0 && bossActive || animTick == 2;
                        }
                        if (bossAttackQueued && enemies[0].y > 0x8e00) {
                            hitCount++;
                            bossAttackQueued = false;
                            bonusCounter -= 3;
                            // push every row of the wall down by one
                            for (int j3 = BlockMap.rows - 1; j3 > 0; j3--) {
                                for (int i5 = 0; i5 < BlockMap.columns; i5++) {
                                    BlockMap.tiles[i5][j3] = BlockMap.tiles[i5][j3 - 1];
                                    BlockMap.tileData[i5][j3] = BlockMap.tileData[i5][j3 - 1];
                                }
                            }
                            BlockMap.dirty = true;
                            BlockMap.rowShift++;
                            if (hitCount < 20) {
                                for (int i4 = 0; i4 < BlockMap.columns; i4++) {
                                    BlockMap.tiles[i4][0] = 4;
                                    BlockMap.tileData[i4][0] = 0;
                                }
                                int h0 = spawnLane;
                                spawnLane = (int) Math.abs(random.nextLong() % BlockMap.columns);
                                if (hitCount % 4 == 0) {
                                    BlockMap.tiles[spawnLane][0] = 9;
                                    BlockMap.tileData[spawnLane][0] = 4;
                                }
                                nextSpawnLane = spawnLane;
                                while (nextSpawnLane == spawnLane || Math.abs(nextSpawnLane - h0) < 2) {
                                    nextSpawnLane = (int) Math.abs(random.nextLong() % BlockMap.columns);
                                }
                                BlockMap.tiles[nextSpawnLane][0] = 24;
                            } else { // end of the wall reached, stop new rows
                                for (int i8 = 0; i8 < BlockMap.columns; i8++) {
                                    BlockMap.tiles[i8][0] = 0;
                                    BlockMap.tileData[i8][0] = 0;
                                }
                            }
                            BlockMap.dirty = true;
                        }
                        if (enemyCount == 0 || BlockMap.tiles[0][BlockMap.rows - 1] != 0) {
                            paddle.setState(8192);
                            setMusicTrack(5, 1);
                            coinsCollected = 0;
                            currentScreen = 8;
                        }
                        if (hitCount >= 20 && BlockMap.remainingBlocks == 0 && fallingItemCount == 0 && ballY == -1) {
                            setMusicTrack(2, 1);
                            cash += 0L;
                            coinsCollected = 0;
                            resultTimer = 0L;
                            resultScreenMode = 1;
                            currentScreen = 50;
                        }
                        break bonusLevel;
                    case 3:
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
                                if (phaseTimer % 3 == 0) {
                                    cycleCounter++;
                                }
                                if (cycleCounter > 2 && cycleCounter < 8) {
                                    levelOffsets[0] = (levelOffsets[0] + 1) % 3;
                                    levelOffsets[1] = (levelOffsets[0] + 1) % 3;
                                    levelOffsets[2] = (levelOffsets[1] + 1) % 3;
                                } else if (cycleCounter == 8) { // the reels stop, pick the result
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
                                    resultTimer = 0L;
                                    currentScreen = 50;
                                }
                                break;
                            default:
                                break;
                        }
                        if (phase2 != 1 && blockMap.hitsRect(enemies[0], camX2 - 4224 - 2816, camY2 - 5888 - 5376, 8448, 11776)) {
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
                    if (boss.respawnDelay == 0 && boss.state == 8192) {
                        enemies[enemyCount] = new Ball(0x4200, 0x9100, getScrollOffset() / 3, getScrollOffset());
                        paddle.heldBall = enemies[enemyCount++];
                        boss.state = boss.pendingState = 1;
                        boss.x = 0x4200;
                    }
                    boss.update();
                    if (bossCooldown <= 0) {
                        if (boss.state != 8192) {
                            int j2 = bossFacingRight ? boss.x - scrollLimits[difficulty2] : boss.x + scrollLimits[difficulty2];
                            if (j2 - enemies[0].x > 512) {
                                boss.x += -scrollStepsPx[difficulty2];
                                boss.dx = -1;
                            } else if (j2 - enemies[0].x < -512) {
                                boss.x += scrollStepsPx[difficulty2];
                                boss.dx = 1;
                            }
                            if (boss.x - (boss.width >> 1) < 2816) {
                                boss.x = 2816 + (boss.width >> 1);
                                boss.dx = 0;
                            } else if (boss.x + (boss.width >> 1) > 30720) {
                                boss.x = 30720 - (boss.width >> 1);
                                boss.dx = 0;
                            }
                        }
                    } else {
                        bossCooldown--;
                    }
                    boss.paint(g, true);
                    if (enemyCount > 0 && enemies[0].dy < 0 && enemies[0].intersects(boss)
                            && enemies[0].bounce((enemies[0].x - boss.x) * 2 * enemies[0].speed / paddle.width, coinsCollected >> 1, false)) {
                        playerHit = false;
                        boss.bouncing = true;
                        boss.bounceOffset = 3;
                        boss.bounceDir = -1;
                    }
                }
                if (enemyCount > 0 && enemies[0].y - enemies[0].radius < 5888) {
                    for (int j = 1; j < enemyCount; j++) {
                        enemies[j] = null;
                    }
                    enemyCount = 0;
                    bossActive = false;
                    hitCount++;
                    boss.setState(8192);
                    setMusicTrack(5, 1);
                    return;
                }
                if (enemyCount == 0) {
                    if (boss.pendingState == 8192) {
                        paddle.x = 0x4200;
                    } else {
                        paddle.setState(8192);
                    }
                }
                if (hitCount >= 5) {
                    setMusicTrack(2, 1);
                    coinsCollected = 0;
                    if (!bonusUnlocked) {
                        resultTimer = 0L;
                        resultScreenMode = 1;
                        currentScreen = 50;
                    } else {
                        if (worldIndex < 9) {
                            worldIndex++;
                            difficulty2++;
                            resultTimer = 0L;
                            resultScreenMode = 4;
                            currentScreen = 50;
                        } else {
                            resultScreenMode = 2;
                            resultTimer = 0L;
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
        if (BlockMap.remainingBlocks == 0 && fallingItemCount == 0 && ballY == -1 && !bonusMode && BlockMap.explodingIndex < 0) {
            if (currentLevel % 10 == 4 && nextSpawnTick < 1) {
                startLevel2(1);
                lastMessageId = splitTextIntoFields(49 + worldIndex, 0);
                currentScreen = 33;
            } else if (currentLevel % 10 == 2 && nextSpawnTick < 1) {
                startLevel2(1);
                lastMessageId = splitTextIntoFields(212 + worldIndex * 3, 0);
                currentScreen = 33;
            } else if (currentLevel % 10 == 6 && nextSpawnTick < 1) {
                startLevel2(1);
                lastMessageId = splitTextIntoFields(212 + worldIndex * 3 + 1, 0);
                currentScreen = 33;
            } else if (currentLevel % 10 == 8 && nextSpawnTick < 1) {
                startLevel2(1);
                lastMessageId = splitTextIntoFields(212 + worldIndex * 3 + 2, 0);
                currentScreen = 33;
            } else if (currentLevel < 50 && !shopOpen) {
                pauseInput = true;
                shopOpen = true;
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
                                lastMessageId = splitTextIntoFields(73 + worldIndex * 2, 0);
                                lastMessageId = splitTextIntoFields(73 + worldIndex * 2 + 1, lastMessageId);
                                currentScreen = 33;
                                levelWon = true;
                                clearedLevels[worldIndex] = true;
                                showDialogOrSave();
                            } else {
                                lastMessageId = splitTextIntoFields(73 + worldIndex * 2, 0);
                                exitCode = 5;
                                currentScreen = 38;
                                clearedLevels[worldIndex] = true;
                            }
                        }
                    } else if (!groupDone[worldIndex]) {
                        startLevel2(1);
                        lastMessageId = splitTextIntoFields(68 + worldIndex, 0);
                        currentScreen = 33;
                        levelWon = true;
                        groupDone[worldIndex] = true;
                        showDialogOrSave();
                    }
                }
            } else {
                // go to the level result screen
                shopOpen = false;
                resultTimer = 0L;
                setMusicTrack(2, 1);
                if (!lifeLostThisLevel) {
                    cash += 2000L;
                }
                resultScreenMode = 0;
                currentScreen = 50;
                if (paddle.x > 22528) {
                    facingLeft = false;
                } else {
                    facingLeft = true;
                }
                for (int i = 0; i < 4; i++) {
                    Vehicle.markerTimerA[i] = -1;
                    Vehicle.markerTimerB[i] = -1;
                }
                resultTimer = 0L;
            }
        }
        // all balls lost
        if (enemyCount == 0 && (paddle.pendingState & 0x2000) == 0) {
            setMusicTrack(5, 1);
            fallingItemCount = 0;
            ballY = -1;
            if (!bonusMode) {
                if (BlockMap.remainingBlocks != 0) {
                    lives -= lifeLoss;
                    counter = 0;
                    shakeSeed = getScrollOffset();
                    levelFailed = true;
                    shakeAmount = 1024;
                    frameTick = BlockMap.destroyedCount;
                    lastTimeStampMillis = 0L;
                }
                message = null;
                Vehicle.frozen = false;
                paddle.sizeIndex = 2;
                forceRedraw = false;
                scoreMultiplier = 1;
                lifeLostThisLevel = true;
                for (int j1 = 0; j1 < 4; j1++) {
                    Vehicle.markerTimerA[j1] = -1;
                    Vehicle.markerTimerB[j1] = -1;
                }
                paddle.state &= ~0x2;
                paddle.state &= ~0x8;
                paddle.pendingState &= ~0x2;
                paddle.pendingState &= ~0x8;
                paddle.setState(8192);
                currentScreen = 51;
                bossActive = false;
            }
        }
        if (lives == 0) {
            setMusicTrack(5, 1);
            coinsCollected = 0;
            lives = 10;
            currentScreen = 8;
        }
        if ((keyBits & 0x80000) != 0) {
            togglePause(true);
        }
    }
}
