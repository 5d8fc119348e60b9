import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static String[] texts;
    static SpriteSheet bubbleSprite = new SpriteSheet();
    static Image titleImage;
    static boolean cleared;
    static int animFrame;
    static int gameMode2;
    static int coinsCollected;
    static Vehicle paddle;

    static int difficulty2 = 0;
    static boolean hardMode = false;
    static int worldIndex = 0;
    static boolean bonusMode = false;
    static boolean bonusUnlocked = false;

    static Ball[] enemies;
    // splitTextIntoFields 的拆分结果
    static String[] fieldParts = new String[4];
    int hitIndex = 0;

    static long timeLeft = 180000L;

    static int scoreMultiplier = 1;
    static boolean dirty = false;
    static int menuHeight = 0;
    static int health = 0;
    static int fadeStep = 0;
    // 拆分用临时缓冲
    static StringBuffer[] labelBuffers = new StringBuffer[12];
    static boolean confirmLocked = false;
    static int imageIndex = -1;
    static int currentScreen = 10;
    public static int splashVariant = -1;
    public static long splashDeadline = 0L;
    public static Image splash = null;

    static void reset2() {
        Board.queueHead = Board.queueTail;
        loadGame();
        BoardGenerator.ready = false;
        bonusUnlocked = false;
        // 世界下标大于 4 时进入额外关卡
        if (worldIndex > 4) {
            difficulty2 = worldIndex - 5;
            bonusMode = true;
            bonusUnlocked = true;
            hardMode = true;
            gameMode2 = 3;
        }
        currentScreen = 13;
        coinsCollected = 0;
    }

    static void restart() {
        coinsCollected = 0;
        bonusMode = false;
        BoardGenerator.ready = false;
        animFrame = -1;
        if (!cleared) {
            health = 100;
            fadeStep = 1;
            confirmLocked = false;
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
        int pos = 0;
        String text = texts[index];
        int unused = 0;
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
        int pos = 0;
        int spare = 0;
        int count = 0;
        wrapText(text, width, 0);
        String flat = new String(labelBuffers[0]);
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
