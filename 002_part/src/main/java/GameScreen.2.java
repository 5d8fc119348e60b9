import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static int[][] spotPositions = {{60, 24}, {22, 38}, {69, 61}, {11, 74}, {42, 120}, {87, 94}, {92, 126}, {100, 45}};
    static String[] texts;
    static Sprite primarySprite = new Sprite();
    static Sprite secondarySprite = new Sprite();
    static Image screenImage;
    static int mode = 0;
    static boolean active;
    static boolean alternateMode = false;
    static boolean allCollected = false;
    static Sprite logoSprite;
    static Sprite[] softKeys;
    static Image hudIcon;
    static Sprite statusSprite;
    static boolean[] collected;
    static Random random = new Random();
    static int messageIndex;
    static int level = 0;
    static int itemCount;
    static long money = 100L;
    static Graphics effectGraphics;
    static int loadedLevel = 0;
    static String[] levelMessages = new String[4];
    static int levelMessageIndex;
    static int phase = 0;
    static Image inventoryBackground;
    static Image levelImage = null;
    static byte[][] levelImageData = new byte[5][];
    static Image slideImage = null;
    static Image panelBackground;
    static Image portraitImage;
    static String firstLine = "";
    static String secondLine = "";
    static boolean drawingHud = false;
    static int slideX = 0;
    static int slideY = 0;
    static StringBuffer[] textBuffers = new StringBuffer[12];
    static boolean textPrepared = false;
    public static int textMode = 0;
    static long blinkCounter = 0L;
    int[] itemOffsets = {0, 28, 46, 66, 77};
    static int cachedImageIndex = -1;
    static int effectStep = -1;
    static int[] flameColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    static int[] flameLines = new int[320];
    static int frameDelay = 10;
    public static Image splashImage = null;
    public static long splashStartTime = 0L;

    // Draws a framed box centred on screen holding the space-separated lines of the text
    void drawMessageBox(String s1) {
        String[] ss = splitText(s1, 32);
        int i1 = 0;
        int i2 = 0;
        if (ss.length < 1) {
            return;
        }
        for (int i3 = 0; i3 < ss.length; i3++) {
            if (ss[i3].length() >= 1) {
                if (ss[i3].length() > i1) {
                    i1 = ss[i3].length();
                }
                i2++;
            }
        }
        int i3 = (i1 + 2) * 4 + 1;
        int i4 = 11 * i2 + 10;
        int i5 = 176 - i4 >> 1;
        Sprite.graphics.setColor(4456538);
        Sprite.graphics.fillRect(66 - i3 / 2 - 1, i5 + 2, i3, i4 - 5);
        blinkCounter += 1L;
        Sprite.graphics.setColor(7995628);
        Sprite.graphics.drawRect(66 - i3 / 2 - 3, i5, i3 + 4, i4 - 1);
        Sprite.graphics.setColor(3724031);
        Sprite.graphics.drawRect(66 - i3 / 2 - 2, i5 + 1, i3 + 2, i4 - 3);
        Sprite.graphics.setColor(2765820);
        Sprite.graphics.drawRect(66 - i3 / 2 - 1, i5 + 2, i3, i4 - 5);
        if (blinkCounter % 10 == 0) {
            softKeys[0].frame = 2;
        } else {
            softKeys[0].frame = 1;
        }
        for (int i6 = 0; i6 < i2; i6++) {
            drawText(Sprite.graphics, 0, 66, i5 + 7 + i6 * 11, ss[i6], 2);
        }
    }

    void drawPanel() {
        Sprite.graphics.setClip(0, 0, 132, 176);
        Sprite.graphics.setColor(14736818);
        Sprite.graphics.fillRect(0, 0, 132, 176);
        Sprite.graphics.setColor(0);
        Sprite.graphics.drawRect(1, 1, 129, 173);
        Sprite.graphics.drawImage(panelBackground, 0, 0, 20);
        Sprite.graphics.drawLine(1, 174, 130, 174);
        Sprite.graphics.setColor(0);
        Sprite.graphics.drawLine(1, 174, 130, 174);
        softKeys[1].frame = 2;
        softKeys[0].frame = 4;
    }

    void drawPurchaseScreen() {
        drawPanel();
        // the title text holds two lines separated by '*'
        int indexOf = texts[89].indexOf(42);
        drawText(Sprite.graphics, 1, 66, 63, texts[89].substring(0, indexOf), 2);
        drawText(Sprite.graphics, 1, 66, 73, texts[89].substring(indexOf + 1), 2);
        if (!textPrepared) {
            wrapText(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(texts[90]))).append("$")
                    .append(money).append(". "))), 32, 6);
        }
        String s1 = new String(textBuffers[6]);
        textMode = 2;
        drawWrappedText(s1, 66, 88);
        textMode = 0;
        textPrepared = true;
    }

    void drawPriceScreen() {
        drawPanel();
        drawText(Sprite.graphics, 1, 66, 45, texts[91], 2);
        int indexOf = texts[169].indexOf(42);
        drawText(Sprite.graphics, 1, 66, 55, texts[169].substring(0, indexOf), 2);
        drawText(Sprite.graphics, 1, 66, 65, texts[169].substring(indexOf + 1), 2);
        if (!textPrepared) {
            wrapText(texts[92], 32, 5);
        }
        drawText(Sprite.graphics, 2, 66, 143, "$".concat(String.valueOf(String.valueOf(money))), 2);
        String s1 = new String(textBuffers[5]);
        textMode = 2;
        drawWrappedText(s1, 66, 84);
        textMode = 0;
        textPrepared = true;
    }

    void clearSoftKeys() {
        softKeys[1].frame = 0;
        softKeys[0].frame = 0;
    }

    void drawInventory() {
        Sprite.graphics.drawImage(inventoryBackground, 0, 0, 0);
        softKeys[1].frame = 1;
        softKeys[0].frame = 3;
        int indexOf = texts[93].indexOf("*");
        drawText(Sprite.graphics, 1, 66, 32, texts[93].substring(0, indexOf), 2);
        drawText(Sprite.graphics, 1, 66, 42, texts[93].substring(indexOf + 1), 2);
        int indexOf1 = texts[94].indexOf(42);
        drawText(Sprite.graphics, 1, 66, 62, texts[94].substring(0, indexOf1), 2);
        drawText(Sprite.graphics, 1, 66, 72, texts[94].substring(indexOf1 + 1), 2);
        drawText(Sprite.graphics, 0, 36, 102, "...........  ......  .......", 0);
        drawText(Sprite.graphics, 0, 40, 114, "...  ....................", 0);
        int i1 = 5;
        for (int i2 = 0; i2 < 5; i2++) {
            if (collected[i2]) {
                drawText(Sprite.graphics, 0, (i2 > 2 ? -26 : 36) + 0 + itemOffsets[i2], i2 > 2 ? 111 : 99, texts[63 + i2], 0);
                i1--;
            }
        }
        if (i1 != 0) {
            if (i1 > 1) {
                drawText(Sprite.graphics, 1, 66, 132,
                        String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(texts[95])))
                        .append(" ").append(i1))), 2);
                drawText(Sprite.graphics, 1, 66, 142, texts[96], 2);
            } else {
                // a single remaining item: the '!' marker is cut out of the text
                int indexOf2 = texts[96].indexOf("!");
                drawText(Sprite.graphics, 1, 66, 132,
                        String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(texts[95])))
                        .append(" ").append(i1))), 2);
                drawText(Sprite.graphics, 1, 66, 142,
                        String.valueOf(String.valueOf(texts[96].substring(0, indexOf2)))
                        .concat(String.valueOf(String.valueOf(texts[96].substring(indexOf2 + 1)))), 2);
            }
        } else {
            int indexOf2 = texts[97].indexOf(42);
            drawText(Sprite.graphics, 1, 66, 132, texts[97].substring(0, indexOf2), 2);
            drawText(Sprite.graphics, 1, 66, 142, texts[97].substring(indexOf2 + 1), 2);
            allCollected = true;
        }
    }

    void drawPortraitScreen() {
        drawPanel();
        Sprite.graphics.drawImage(portraitImage, 26, 43, 20);
        drawText(Sprite.graphics, 1, 29, 111, texts[98], 0);
        if (!textPrepared) {
            wrapText(texts[85 + messageIndex], 32, 0);
        }
        textMode = 2;
        drawWrappedText(new String(textBuffers[0]), 66, 124);
        textPrepared = true;
        textMode = 0;
    }

    void drawHud() {
        drawingHud = true;
        drawText(Sprite.graphics, 2, 66, 2, "$".concat(String.valueOf(String.valueOf(money))), 2);
        drawText(Sprite.graphics, 2, 15, 2, "".concat(String.valueOf(String.valueOf(itemCount))), 0);
        drawingHud = false;
        Sprite.graphics.drawImage(hudIcon, 2, 2, 20);
    }

    void clearInput() {
        firstLine = "";
        secondLine = "";
    }

    // Decodes the image of the given level, reusing the cached one when it is already loaded
    static Image loadLevelImage(int i1) {
        if (i1 == cachedImageIndex && levelImage != null) {
            return levelImage;
        }
        cachedImageIndex = i1;
        if (levelImage != null) {
            levelImage = null;
        }
        return levelImage = Image.createImage(levelImageData[i1], 0, levelImageData[i1].length);
    }

    void drawLevelIntro(Graphics graphics) {
        int aZ1 = level;
        if (alternateMode) {
            if (levelImage != null && loadedLevel != level) {
                levelImage = null;
            }
            if (levelImage == null) {
                aZ1 = level + 1;
                if (aZ1 > 5) {
                    aZ1 = 5;
                }
                loadLevelImage(aZ1 - 1);
                loadedLevel = level;
            }
        } else {
            if (levelImage != null && loadedLevel != level) {
                levelImage = null;
            }
            if (levelImage == null) {
                aZ1 = level + 1;
                if (aZ1 > 5) {
                    aZ1 = 5;
                }
                loadLevelImage(aZ1 - 1);
                loadedLevel = level;
            }
        }
        // slide the level image in from the right until it reaches x = 73
        if (slideX > 73) {
            slideX -= 5;
            slideY += 6;
            if (slideX < 73) {
                slideX = 73;
            }
        }
        Sprite.graphics.drawImage(levelImage, slideX, 176 - levelImage.getHeight(), 20);
        Sprite.graphics.drawImage(slideImage, 0, slideY, 20);
        if (slideX <= 73) {
            softKeys[0].frame = 0;
            wrapText(levelMessages[levelMessageIndex], 32, 4);
            String s1 = new String(textBuffers[4]);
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
        int i1 = 0;
        for (int i2 = 0; i2 < 8; i2++) {
            for (int i3 = 0; i3 < 20; i3++) {
                int i4 = i3 - 10;
                if (i4 < 0) {
                    i4 = -i4;
                }
                int i5 = i4 * i4;
                flameLines[i1++] = Math.abs(random.nextInt() % 50) + i2 * 20 + i5;
                flameLines[i1++] = Math.abs(random.nextInt() % 50) + i2 * 20 + i5;
            }
        }
    }

    static void drawFlames(int i1, int i2) {
        int i3 = 0;
        for (int i4 = 0; i4 < i1; i4++) {
            effectGraphics.setColor(flameColors[i4]);
            for (int i5 = 0; i5 < 20; i5++) {
                int i6 = flameLines[i3++] - i2 * 10;
                int i7 = 132 - flameLines[i3++] + i2 * 10;
                if (i6 < i7) {
                    effectGraphics.drawLine(i6, 78 + i5, i7, 78 + i5);
                }
            }
        }
    }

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
            int i1 = (effectStep - 10) * 2;
            drawFlames(i1, 9 - i1);
        }
        if (effectStep >= 15 && effectStep <= 18) {
            int i1 = (effectStep - 14) * 2;
            drawFlames(i1, i1);
        }
        if (effectStep == 19) {
            logoSprite.draw(0, 3, (176 - logoSprite.getHeight()) / 2, 0);
        }
    }

    // Shows the splash image for three seconds, then drops it
    public static void drawSplash(Graphics graphics) {
        if (splashImage != null) {
            graphics.drawImage(splashImage, 0, 0, 20);
        }
        if (System.currentTimeMillis() - splashStartTime > 3000) {
            splashImage = null;
            messageIndex = 0;
            frameDelay = 20;
        }
    }
}
