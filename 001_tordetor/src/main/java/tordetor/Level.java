/*
 * Loads one level from a packed resource: a header with the level count and per-level entry size,
 * an info block with the enemy limit, spawn timing and three colours, and a block of 16-bit cells
 * turned into a Grid with 16 by 8 pixel cells. Bricks are counted while reading, and onBrickHit
 * lowers the count and raises the score. Static helpers pack and unpack cell codes.
 */
package tordetor;

import game.Grid;
import game.Resources;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class Level {
    Grid grid;
    int topColor;
    int middleColor;
    int bottomColor;
    short maxEnemies;
    short enemySeconds;
    int brickCount;
    int levelCount;

    public Level(String name, int levelIndex) {
        try {
            InputStream stream = Resources.open(name);
            DataInputStream dataIn = new DataInputStream(stream);

            short headerSize = dataIn.readShort();
            dataIn.readShort();
            // The third header short divided by 3 gives the level count.
            levelCount = dataIn.readShort() / 3;
            dataIn.readShort();
            dataIn.readShort();
            dataIn.readShort();
            dataIn.readShort();

            // jump to the info block of the requested level
            dataIn.skip(headerSize - 14 + levelIndex * dataIn.readShort());
            // The skip before this reads one more short, the size of one level's entry, and
            // multiplies it by levelIndex. infoSize counts the bytes after itself: the 20 read
            // below (four shorts, three ints) plus whatever the following skip passes over.
            short infoSize = dataIn.readShort();

            dataIn.readShort();
            dataIn.readShort();
            maxEnemies = dataIn.readShort();
            enemySeconds = dataIn.readShort();
            topColor = dataIn.readInt();
            middleColor = dataIn.readInt();
            bottomColor = dataIn.readInt();
            dataIn.skip(infoSize - 20);

            // The cell block starts with its byte length, so halving it gives the number of 16-bit
            // cells.
            int cellCount = dataIn.readShort() / 2;
            short[] cells = new short[cellCount];
            brickCount = 0;

            for (int k = 0; k < cellCount; k++) {
                short cell = dataIn.readShort();
                cells[k] = cell;

                if (isBrick(cell)) {
                    brickCount++;
                }

            }

            grid =new Grid(16, 8, cells);
            grid.setCellWidth(16);
            grid.setCellHeight(8);

            dataIn.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            // Read errors become an unchecked exception, so a bad level stops construction instead
            // of leaving grid null.
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * pack(5, 2) gives 0x205 = 517, and low8 and high take it apart again into 5 and 2.
     */
    public static int pack(int low, int high) {
        return low | high << 8;
    }

    public static int low8(int value) {
        return value & 255;
    }

    public static int index(int value) {
        return value & 63;
    }

    public static int high(int value) {
        return value >> 8;
    }

    public static int brickFrame(int value) {
        return 3 + (value & 63) - 1;
    }

    public static int count(int value) {
        return (value >> 6) + 1;
    }

    /**
     * The index keeps the low 6 bits and hits minus one goes above them: makeCode(5, 3) = 5 | 128
     * = 133, index(133) = 5, count(133) = 3, brickFrame(133) = 3 + 5 - 1 = 7.
     */
    public static int makeCode(int index, int hits) {
        return (index & 63) | ((hits - 1) << 6);
    }

    // empty cells and values 9..13 are not counted as bricks
    private static boolean isBrick(int cell) {
        return cell != 0 && (cell < 9 || cell > 13);
    }

    public int getBrickCount() {
        return brickCount;
    }

    public void onBrickHit(int cell) {
        // Non-brick cells change neither score nor count.
        if (isBrick(cell)) {
            GameScreen.paddle.score++;
            brickCount--;
        }
    }

}
