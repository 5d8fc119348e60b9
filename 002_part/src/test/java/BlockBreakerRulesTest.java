/*
 * Checks Block Breaker's rules by calling the suite's Board, GameScreen, BoardGenerator and
 * related classes directly. Setup waits for the title screen and presses FIRE until play is
 * running, then pauses the MIDlet, so no frame changes a field between a write and an assert. Each
 * test writes board arrays, counters or positions by reflection, calls one game method such as
 * hitBlock, processChain, updateFallingItems, scrambleBytes or generate, and compares the result.
 * Method order is not fixed here, so each test sets up the fields it reads on the one shared
 * paused game.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import phone.Phone;

/** The rules the jobs rest on, run on the game's own code inside the phone, with the game loop paused. */
public class BlockBreakerRulesTest {
    /**
     * FIRE key code for the device file named in the start arguments.
     */
    static final int FIRE = -26;
    static Class<?> game, board;
    static Object paddle;

    @BeforeClass
    public static void startALevelAndPause() throws Exception {
        Phone.start("cMIDlet", "--device", "siemens-s65/device.xml", "--appclassloader", "relaxed");
        game = Phone.suiteClass("GameScreen");
        board = Phone.suiteClass("Board");
        // Screen 20 is the title menu. FIRE is then pressed every 150 ms until screen 5 (play) is
        // reached with phase at least 1.
        Phone.waitUntil(() -> screen() == 20, 20000);
        Phone.waitUntil(() -> {
            Phone.press(FIRE);
            Phone.pause(150);
            return screen() == 5 && (Integer) Phone.get(game, "phase") >= 1;
        }, 30000);
        // pauseApp through the emulator bridge stops the game loop, and the 300 ms wait lets a
        // frame already running finish.
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.pause(300);
        paddle = Phone.get(game, "paddle");
    }

    static int screen() {
        return (Integer) Phone.get(game, "currentScreen");
    }

    static int[][] layout() {
        return (int[][]) Phone.get(board, "levelLayout");
    }

    /**
     * A plain hit on cell (x, y), with the remaining flags false and 0. The int result is not used
     * by these tests.
     */
    static int hit(int x, int y) {
        return (Integer) Phone.call(board, "hitBlock", x, y, false, 0, false, false);
    }

    @Test
    public void bricksTakeTheirHitsAndExplosivesDestroyTheirNeighbours() {
        // Sets an 11 by 22 board, so every cell used below lies inside it.
        Phone.set(board, "columns", 11);
        Phone.set(board, "rows", 22);
        int[][] cells = layout();
        // Every cell is emptied, so only the cells placed below can break or join a chain. The
        // layout is indexed [column][row].
        for (int[] column : cells) {
            Arrays.fill(column, 0);
        }
        cells[0][12] = 2;
        cells[2][12] = 23;
        cells[4][12] = 4;
        ((int[][]) Phone.get(board, "levelHitCount"))[4][12] = 25;
        cells[6][12] = 1;
        long cash = (Long) Phone.get(game, "cash");
        // A plain brick (value 1) is cleared by one hit and adds 300 to the long cash field.
        hit(6, 12);
        assertEquals("a plain brick breaks", 0, cells[6][12]);
        assertEquals("and pays $300", cash + 300, Phone.get(game, "cash"));
        // A type 2 brick becomes 6 after one hit. Type 23 becomes 6 only after two hits, so both
        // end as the same cracked brick.
        hit(0, 12);
        assertEquals("a double brick cracks", 6, cells[0][12]);
        hit(0, 12);
        assertEquals(0, cells[0][12]);
        hit(2, 12);
        hit(2, 12);
        assertEquals("a triple brick takes three hits", 6, cells[2][12]);
        hit(2, 12);
        assertEquals(0, cells[2][12]);
        for (int i = 0; i < 24; i++) {
            hit(4, 12);
        }
        assertEquals("a hard brick takes 25 hits", 4, cells[4][12]);
        hit(4, 12);
        assertEquals(0, cells[4][12]);

        // Two explosive bricks (3) sit above a plain brick and a type 28 cell. Each processChain
        // call spreads the blast one wave, so three calls are enough for the whole cluster. Cell
        // (7, 17) touches none of these cells and must survive.
        cells[8][14] = 3;
        cells[9][14] = 3;
        cells[8][15] = 1;
        cells[9][15] = 28;
        cells[7][17] = 1;
        hit(8, 14);
        Object map = Phone.get(game, "blockMap");
        for (int wave = 0; wave < 3; wave++) {
            Phone.call(map, "processChain");
        }
        assertEquals(0, cells[8][14] + cells[9][14] + cells[8][15]);
        assertEquals("even the ball spawner goes", 0, cells[9][15]);
        assertEquals("out of reach", 1, cells[7][17]);
    }

    @Test
    public void capsulesChangeLivesPaddleBallsAndCash() throws Exception {
        Class<?> sheet = Phone.suiteClass("SpriteSheet");
        Object capsules = Phone.get(game, "capsuleSprite");
        int y = (Integer) Phone.get(paddle, "y");
        int x = (Integer) Phone.get(paddle, "x");
        Object[] items = (Object[]) Phone.get(game, "fallingItems");
        java.lang.reflect.Constructor<?> walker = Phone.suiteClass("Walker").getDeclaredConstructor(sheet);
        walker.setAccessible(true);
        // One capsule per type, 0 to 13. Each Walker uses the capsule sprite sheet, keeps its type
        // in delay and is placed at the paddle's height, to the left of the paddle's x by 1280. It
        // is made the only falling item, so a single updateFallingItems call must catch it.
        for (int type = 0; type < 14; type++) {
            Object item = walker.newInstance(capsules);
            Phone.set(item, "delay", type);
            Phone.set(item, "x", x - 1280);
            Phone.set(item, "y", y);
            items[0] = item;
            Phone.set(game, "fallingItemCount", 1);
            // Lives, paddle level, ball count and cash are saved before each catch. The switch
            // compares them with their values after the catch.
            int lives = (Integer) Phone.get(game, "lives");
            int size = (Integer) Phone.get(paddle, "level");
            int balls = (Integer) Phone.get(game, "enemyCount");
            long cash = (Long) Phone.get(game, "cash");
            Phone.call(game, "updateFallingItems", false);
            assertEquals("capsule " + type + " is caught", 0, Phone.get(game, "fallingItemCount"));
            switch (type) {
                case 0: assertEquals(lives + 1, Phone.get(game, "lives")); break;
                case 1: assertEquals(1, Phone.get(game, "speedAdjust")); break;
                case 2: assertEquals(0, Phone.get(game, "speedAdjust")); break;
                // Types 3, 10 and 13 set separate bits in the paddle's activeFlags: 2, 16384 and
                // 8.
                case 3: assertTrue("catch", ((Integer) Phone.get(paddle, "activeFlags") & 2) != 0); break;
                case 4: assertEquals(size - 1, Phone.get(paddle, "level")); break;
                case 5: assertEquals(balls + 2, Phone.get(game, "enemyCount")); break;
                case 6: assertEquals(size + 1, Phone.get(paddle, "level")); break;
                case 7: assertEquals(2303, Phone.get(((Object[]) Phone.get(game, "enemies"))[0], "type")); break;
                case 8: assertEquals(true, Phone.get(Phone.suiteClass("Vehicle"), "frozen")); break;
                case 9: assertEquals(true, Phone.get(game, "slowMotion")); break;
                case 10: assertTrue("blink", ((Integer) Phone.get(paddle, "activeFlags") & 16384) != 0); break;
                case 11: assertEquals(cash + 300 + 500, Phone.get(game, "cash")); break;
                case 12: assertEquals(2304, Phone.get(((Object[]) Phone.get(game, "enemies"))[0], "type")); break;
                default: assertTrue("missiles", ((Integer) Phone.get(paddle, "activeFlags") & 8) != 0);
            }
        }
    }

    @Test
    public void thePacksLevelsAndTextsAreRead() {
        // At least 60 sections must be read. In each of the first 50, some tile must be a brick
        // other than 0, 4, 16 or 17.
        assertTrue((Integer) Phone.get(game, "sectionCount") >= 60);
        int[][] tiles = (int[][]) Phone.get(game, "sectionTiles");
        for (int level = 0; level < 50; level++) {
            int breakable = 0;
            for (int tile : tiles[level]) {
                breakable += tile > 0 && tile != 4 && tile != 16 && tile != 17 ? 1 : 0;
            }
            assertTrue("level " + level + " has bricks to break", breakable > 0);
        }
        String[] texts = (String[]) Phone.get(game, "texts");
        assertTrue(texts.length >= 313);
        // In the listed texts, a '*' after the first character splits the text into two lines.
        for (int i : new int[] {89, 93, 94, 97, 109, 140, 141, 166, 169, 227, 229, 231, 233, 235}) {
            assertTrue("text " + i + " has two lines", texts[i].indexOf('*') > 0);
        }
        // Pack /r6 holds 12 entries. getResource returns an object for 10 and null for 11, and
        // loadResources reports false for a pack that does not exist.
        assertTrue((Boolean) Phone.call(game, "loadResources", "/r6"));
        assertEquals(12, Phone.get(game, "resourceCount"));
        assertNotNull(Phone.call(game, "getResource", 10));
        assertNull("past the last entry", Phone.call(game, "getResource", 11));
        assertFalse("no such pack", (Boolean) Phone.call(game, "loadResources", "/r3"));
    }

    @Test
    public void aSoundThatHasFinishedIsClosedWhenTheNextStarts() {
        // Stopping the first player leaves it as a player that has reached its end. Starting track
        // 4 must close it, and 0 is Player.CLOSED in the Mobile Media API.
        Phone.call(game, "setMusicTrack", 3, 1);
        Object first = Phone.get(game, "player");
        Phone.call(first, "stop"); // where a phone leaves a player that has played to its end
        Phone.call(game, "setMusicTrack", 4, 1);
        assertEquals("closed", 0, Phone.call(first, "getState"));
    }

    @Test
    public void theSaveRecordIsScrambledAndRestored() {
        byte[] plain = {1, 2, 3, 100, -5};
        // Scrambling 5 bytes gives a 10-byte record whose second half differs from the input.
        // Unscrambling returns the length 5 and puts the plain bytes back into the first half of
        // the same array.
        byte[] stored = (byte[]) Phone.call(game, "scrambleBytes", plain, 5);
        assertEquals(10, stored.length);
        assertFalse(Arrays.equals(plain, Arrays.copyOfRange(stored, 5, 10)));
        assertEquals(5, Phone.call(game, "unscrambleBytes", stored));
        assertArrayEquals(plain, Arrays.copyOf(stored, 5));

        // The save round trip: write cash and a levelCleared flag, save, zero both, load, and
        // expect the saved values back.
        Phone.set(game, "cash", 123456L);
        ((boolean[]) Phone.get(game, "levelCleared"))[7] = true;
        Phone.call(game, "saveGame");
        Phone.set(game, "cash", 0L);
        ((boolean[]) Phone.get(game, "levelCleared"))[7] = false;
        Phone.call(game, "loadGame");
        assertEquals(123456L, Phone.get(game, "cash"));
        assertTrue(((boolean[]) Phone.get(game, "levelCleared"))[7]);
    }

    @Test
    public void randomLevelsHaveThirtyBricksAndAtMostFourTargets() {
        Class<?> generator = Phone.suiteClass("BoardGenerator");
        int[] cells = (int[]) Phone.get(generator, "cells");
        int[] items = (int[]) Phone.get(generator, "tileTypes");
        Phone.set(board, "columns", 11);
        Phone.set(board, "rows", 13);
        Object weights = Phone.get(generator, "weightTable");
        // With one weight entry of {20, 100}, every clue would become a target (a cell of 9
        // holding item 21). Over 300 boards, the highest count seen must be exactly 4. The
        // original table is restored afterwards.
        Phone.set(generator, "weightTable", new int[][] {{20, 100}}); // every clue would be a target
        int most = 0;
        for (int n = 0; n < 300; n++) {
            Arrays.fill(cells, 0);
            Arrays.fill(items, 0);
            Phone.call(generator, "generate");
            int targets = 0;
            for (int i = 0; i < cells.length; i++) {
                targets += cells[i] == 9 && items[i] == 21 ? 1 : 0;
            }
            most = Math.max(most, targets);
        }
        Phone.set(generator, "weightTable", weights);
        assertEquals("targets are capped", 4, most);
        Arrays.fill(cells, 1);
        // On a full board, the placement starting at 5, 8 fits, but the one at 5, 9 would run past
        // the end of its row.
        assertTrue((Boolean) Phone.call(generator, "canPlaceHorizontal", 5, 8));
        assertFalse("a ship would wrap into the next row", (Boolean) Phone.call(generator, "canPlaceHorizontal", 5, 9));
        Arrays.fill(cells, 0);
        // Boards are generated over the previous one, without clearing. An item must sit in a cell
        // exactly when that cell is a clue (9). Indexes from 143 (11 columns by 13 rows) up must
        // stay empty.
        for (int n = 0; n < 300; n++) { // each new board over the last one, as loadNewLevel asks for them
            Phone.call(generator, "generate");
            boolean oneSided = false;
            for (int i = 0; i < cells.length; i++) {
                assertEquals("a clue and only a clue holds an item, at " + i, cells[i] == 9, items[i] != 0);
                assertTrue("nothing below the board's 13 rows", i < 143 || cells[i] == 0);
                // Every board needs a one-sided wall (cells 12 to 15) or one of the items 8 or 13.
                oneSided |= cells[i] >= 12 && cells[i] <= 15 || items[i] == 8 || items[i] == 13;
            }
            assertTrue("a one-sided wall, or the capsule that stands in for it", oneSided);
        }
        // With ready set, loadNewLevel fills the board from the generator, and each of 20 boards
        // must hold at least 30 bricks. ready is cleared again so later level loads are not
        // generated.
        Phone.set(generator, "ready", true);
        Object map = Phone.get(game, "blockMap");
        for (int n = 0; n < 20; n++) {
            Phone.call(map, "loadNewLevel", 0);
            int bricks = 0;
            for (int[] column : layout()) {
                for (int tile : column) {
                    bricks += tile > 0 ? 1 : 0;
                }
            }
            assertTrue(bricks >= 30);
        }
        Phone.set(generator, "ready", false);
    }
}
