/*
 * Drives the BreakM MIDlet end to end through the Phone harness. A temporary JAD supplies the
 * suite's name, version and vendor, and the MIDlet is started once for the whole class. Tests run
 * in name order (a_ to z_) against that one running game, so each test starts where the previous
 * one stopped. Most tests end back at the main menu, and h leaves its ball and paddle in place for
 * i. Helpers select menu entries, press keys and poll GameScreen.screenState. Later tests call the
 * suite's own methods by reflection to check brick, power-up and level-file rules.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Phone;

/** BreakM's jobs played through the MIDlet as the phone starts it, then the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BreakMTest {
    /**
     * Key codes as the MIDlet's canvas receives them. PLAY, GAME_OVER, LEVEL and NEW_LEVEL are the
     * screenState values these tests wait for.
     */
    static final int LEFT = -3, FIRE = -5, SOFT = -6;
    static final int PLAY = 2, GAME_OVER = 3, LEVEL = 6, NEW_LEVEL = 9;
    /**
     * game and base are classes looked up through the running suite, so Phone.get and Phone.set on
     * them reach the statics of the running MIDlet.
     */
    static Class<?> game;
    static Class<?> base;
    /**
     * Holds the simple class name of the first screen. It is captured in start() because that
     * screen has been replaced by the menu before test a runs.
     */
    static String splash;

    @BeforeClass
    public static void start() throws Exception {
        // The JAD gives the MIDlet-Name, MIDlet-Version and MIDlet-Vendor properties. Test g
        // expects the About text to begin with exactly these three values.
        File jad = File.createTempFile("breakm", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-Name: BreakM\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Tordetor\n");
        }
        Phone.start("tordetor.BreakMMIDlet", "--propertiesjad", jad.getPath());
        // Waits for the splash screen first and then for the main menu List, so every test can
        // assume the menu is up.
        splash = Phone.waitFor("SplashScreen", 5000).getClass().getSimpleName();
        Phone.waitFor("List", 10000);
        game = Phone.suiteClass("tordetor.GameScreen");
        base = Phone.suiteClass("game.GameMIDlet");
    }

    /**
     * Waits up to 3 s for a List to be current. Callers use it both to confirm a return to the
     * menu and to read its entries.
     */
    static List menu() {
        return (List) Phone.waitFor("List", 3000);
    }

    /** Highlights the item of the current list and selects it. */
    static void choose(int item) {
        ((List) Phone.current()).setSelectedIndex(item, true);
        // setSelectedIndex only moves the highlight. The FIRE press is what opens the entry.
        Phone.press(FIRE);
    }

    /**
     * Widens any Number field (byte, short or int) to int, so callers need not know the field's
     * declared type.
     */
    static int num(Object o, String field) {
        return ((Number) Phone.get(o, field)).intValue();
    }

    static int state() {
        return num(game, "screenState");
    }

    /**
     * Polls the static screenState for up to 10 s and fails if the state is never reached.
     */
    static void waitState(int state) {
        Phone.waitUntil(() -> state() == state, 10000);
    }

    static Object paddle() {
        return Phone.get(game, "paddle");
    }

    static Vector<?> vector(String name) {
        return (Vector<?>) Phone.get(game, name);
    }

    /** New game or Continue from the main menu, then any key until the game is in play. */
    static void play() {
        // Entry 0 reads "New game" on a fresh menu and "Continue" after SOFT has paused play, as
        // test b asserts, so play() serves both cases.
        choose(0);
        untilPlay();
    }

    static void untilPlay() {
        Phone.waitFor("GameScreen", 3000);
        // FIRE is pressed only while the state is not PLAY. Intro screens are therefore dismissed,
        // and no extra press reaches the game once play is running.
        Phone.waitUntil(() -> {
            if (state() != PLAY) {
                Phone.press(FIRE);
            }
            return state() == PLAY;
        }, 10000);
    }

    /** Gives up the last brick at once: the level is cleared on the next frame of play. */
    static void clearLevel() {
        // Both fields are written on the levelData and GameScreen objects of the running game. The
        // method then waits for NEW_LEVEL, so callers carry on from the level-cleared screen.
        Phone.set(Phone.get(game, "levelData"), "brickCount", 1);
        Phone.set(game, "timeLeft", 50);
        waitState(NEW_LEVEL);
    }

    static int stored() {
        // Reads byte 0 of the saved record through GameMIDlet.readByte. Test d writes 3 there and
        // then sees four levels on offer, so a stored value n opens levels 1 to n+1.
        return ((Number) Phone.call(base, "readByte", 0)).intValue();
    }

    @Test
    public void a_startShowsTheSplashThenTheMainMenuWithIcons() {
        assertEquals("SplashScreen", splash);
        List m = menu();
        assertEquals("BreakM", m.getTitle());
        String[] items = {"New game", "Select level", "Options", "Help", "About"};
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], m.getString(i));
            // Every one of the five menu entries must carry an icon image, not only its text.
            assertNotNull(items[i] + " has its icon", m.getImage(i));
        }
    }

    @Test
    public void b_newGameBreaksBricksPausesAndGoesOnToTheNextLevel() {
        play();
        assertEquals(0, num(game, "level"));
        // The first FIRE in play launches the ball. A score above 0 then shows that at least one
        // brick broke.
        Phone.press(FIRE);
        Phone.waitUntil(() -> num(paddle(), "score") > 0, 5000);

        Phone.press(SOFT);
        assertEquals("Continue", menu().getString(0));
        // blinkTimer is an instance field of the MIDlet's game screen and changes only while
        // frames run. Its value is compared across a 300 ms wait in the menu, then after play
        // resumes.
        Object screen = Phone.get(Phone.midlet(), "game");
        int frame = num(screen, "blinkTimer");
        Phone.pause(300);
        assertEquals("the game stands still in the menu", frame, num(screen, "blinkTimer"));
        play();
        assertNotEquals(frame, num(screen, "blinkTimer"));

        // After the level is cleared, FIRE moves from NEW_LEVEL to LEVEL with level index 1. The
        // saved byte becomes 1 at the same time.
        clearLevel();
        Phone.press(FIRE);
        waitState(LEVEL);
        assertEquals(1, num(game, "level"));
        assertEquals("progress is saved", 1, stored());
        Phone.press(SOFT);
        menu();
    }

    @Test
    public void c_losingTheLastBallEndsInGameOverAndTheScoreAlert() {
        play();
        // With lives at 0 the next lost ball ends the game. keyPressed and keyReleased are called
        // on the canvas directly, so LEFT stays held for the whole second before FIRE launches.
        Phone.set(paddle(), "lives", 0);
        Displayable canvas = Phone.current();
        Phone.call(canvas, "keyPressed", LEFT);
        Phone.pause(1000);
        Phone.call(canvas, "keyReleased", LEFT);
        Phone.press(FIRE);
        waitState(GAME_OVER);
        // The score is read in GAME_OVER, before the alert. The alert text must open with that
        // number as the count of broken bricks.
        int score = num(paddle(), "score");
        Phone.press(FIRE);
        Form alert = (Form) Phone.waitFor("Alert", 3000);
        assertEquals("Game over", alert.getTitle());
        assertTrue(((StringItem) alert.get(0)).getText().startsWith("You broke " + score + " bricks."));
        Phone.command("Back");
        assertEquals("New game", menu().getString(0));
    }

    @Test
    public void d_selectLevelOffersTheLevelsReachedAndKeepsTheHighest() {
        // Stores 3 as the reached level and calls startApp. The Select level list should then
        // offer levels 1 to 4.
        Phone.call(base, "writeByte", 0, (byte) 3);
        Phone.call(Phone.midlet(), "startApp");
        choose(1);
        List levels = (List) Phone.current();
        assertEquals(4, levels.size());
        assertEquals("Level 4", levels.getString(3));
        // Starting level 1 and clearing it must not lower the stored 3, because progress is only
        // ever raised.
        choose(0);
        untilPlay();
        assertEquals(0, num(game, "level"));
        clearLevel();
        assertEquals("a lower level keeps the saved progress", 3, stored());
        Phone.press(SOFT);
        menu();
    }

    @Test
    public void e_optionsAreSavedAndReadAtStart() {
        choose(2);
        ChoiceGroup options = (ChoiceGroup) ((Form) Phone.waitFor("Form", 3000)).get(0);
        assertEquals(3, options.size());
        // Clears options 1 and 2 and leaves option 0 (sound) set. itemStateChanged is called by
        // hand because, under MIDP, setSelectedIndex from code does not notify the listener.
        options.setSelectedIndex(1, false);
        options.setSelectedIndex(2, false);
        Phone.call(Phone.midlet(), "itemStateChanged", options);
        assertEquals(true, Phone.call(base, "isSound"));
        assertEquals(false, Phone.call(base, "isVibra"));
        assertEquals(false, Phone.call(base, "isFlash"));
        // The statics are set back to true and started is cleared, so startApp runs its start path
        // again. The false values read afterwards can only have come from the saved options.
        Phone.set(base, "vibraOn", true);
        Phone.set(base, "flashOn", true);
        Phone.set(Phone.midlet(), "started", false);
        Phone.call(Phone.midlet(), "startApp");
        assertEquals(false, Phone.call(base, "isVibra"));
        assertEquals(false, Phone.call(base, "isFlash"));
        Phone.command("Back");
        menu();
    }

    @Test
    public void f_helpShowsItsSevenTopicsWithTheirPictures() {
        choose(3);
        List help = (List) Phone.current();
        assertEquals(7, help.size());
        // Expected number of ImageItems with an image on each of the seven help pages, in list
        // order.
        int[] pictures = {0, 0, 5, 5, 5, 4, 3};
        for (int i = 0; i < 7; i++) {
            choose(i);
            Form page = (Form) Phone.current();
            assertEquals(help.getString(i), page.getTitle());
            int found = 0;
            for (int k = 0; k < page.size(); k++) {
                if (page.get(k) instanceof ImageItem && ((ImageItem) page.get(k)).getImage() != null) {
                    found++;
                }
            }
            assertEquals(pictures[i], found);
            // Page 1 lists the keys, so its first StringItem must contain a "Left: " label.
            if (i == 1) {
                assertTrue(((StringItem) page.get(0)).getText().contains("Left: "));
            }
            Phone.command("Back");
            // Back from a page must return the same help List instance, not a new one.
            assertSame(help, Phone.current());
        }
        Phone.command("Back");
        menu();
    }

    @Test
    public void g_aboutShowsNameVersionAndVendor() {
        choose(4);
        Form about = (Form) Phone.waitFor("Alert", 3000);
        assertEquals("About", about.getTitle());
        // The About text starts with the name, version and vendor taken from the JAD written in
        // start(), one per line.
        assertTrue(((StringItem) about.get(0)).getText().startsWith("BreakM\nVersion 1.0.0\nTordetor\n"));
        Phone.command("Back");
        menu();
    }

    /**
     * Calls the static Ball2.hitTile(sprite, row, col, breakable) and returns its boolean result.
     * Test h passes false for the last argument to stand for a fire ball.
     */
    static boolean hit(Object sprite, int row, int col, boolean breakable) {
        return (Boolean) Phone.call(Phone.suiteClass("tordetor.Ball2"), "hitTile", sprite, row, col, breakable);
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte, so pixels from an image and from the buffer compare by colour
        // alone.
        return pixel[0] & 0xffffff;
    }

    @Test
    public void h_bricksTakeTheirHitsCountOnceAndLeaveTheBoard() {
        // Enters play and then pauses with SOFT, so no frame moves the ball or changes the cells
        // while the test edits them.
        play();
        Phone.press(SOFT);
        Object grid = Phone.get(game, "tileMap");
        Object board = Phone.get(game, "board");
        Object ball = vector("balls").elementAt(0);
        Object paddle = paddle();
        // setCell takes (value, row, col), while get and repaintCell take (col, row). Cells are 16
        // by 8 pixels, so cell (2, 9) starts at pixel (32, 72). The value 2 | 2 << 6 is 130.
        Phone.call(grid, "setCell", 2 | 2 << 6, 9, 2);
        Phone.call(board, "repaintCell", 2, 9);
        Image buffer = (Image) Phone.call(board, "getBuffer");
        Object tile = Phone.call(Phone.get(game, "brickSprites"), "get", 4);
        int brick = rgb((Image) Phone.call(tile, "getImage"), 1, 1);
        assertEquals("drawn in its cell", brick, rgb(buffer, 2 * 16 + 1, 9 * 8 + 1));

        int score = num(paddle, "score");
        int bricks = num(Phone.get(game, "levelData"), "brickCount");
        // The first two hits on value 130 count as hits but leave the score alone. The third
        // clears the cell, adds 1 to the score and removes 1 from brickCount.
        assertTrue(hit(ball, 9, 2, true));
        assertTrue(hit(ball, 9, 2, true));
        assertEquals(score, num(paddle, "score"));
        assertTrue(hit(ball, 9, 2, true));
        assertEquals(0, Phone.call(grid, "get", 2, 9));
        assertEquals(score + 1, num(paddle, "score"));
        assertEquals(bricks - 1, num(Phone.get(game, "levelData"), "brickCount"));
        assertNotEquals("gone from the board", brick, rgb(buffer, 2 * 16 + 1, 9 * 8 + 1));

        // With breakable false the ball clears the 3 | 2 << 6 brick at once, without the three
        // hits.
        Phone.call(grid, "setCell", 3 | 2 << 6, 9, 3);
        assertTrue("a fire ball smashes through", hit(ball, 9, 3, false));
        assertEquals(0, Phone.call(grid, "get", 3, 9));

        // A brick with 6 in the bits from 8 up drops a bonus when hit. The test expects that bonus
        // to have type 5.
        Phone.call(grid, "setCell", 1 | 6 << 8, 10, 3);
        hit(ball, 10, 3, true);
        assertEquals(5, num(vector("bonuses").lastElement(), "type"));

        // Cell value 9 survives a normal hit and is cleared only by the fire-ball call, which adds
        // nothing to the score.
        Phone.call(grid, "setCell", 9, 11, 1);
        assertTrue(hit(ball, 11, 1, true));
        assertEquals("unbreakable", 9, Phone.call(grid, "get", 1, 11));
        score = num(paddle, "score");
        hit(ball, 11, 1, false);
        assertEquals(0, Phone.call(grid, "get", 1, 11));
        assertEquals("not counted", score, num(paddle, "score"));

        // Hitting cell value 10 shrinks the paddle from widthSteps 3 to 2 and leaves the cell in
        // place.
        Phone.set(paddle, "widthSteps", 3);
        Phone.call(grid, "setCell", 10, 11, 2);
        hit(ball, 11, 2, true);
        assertEquals(2, num(paddle, "widthSteps"));
        assertEquals(10, Phone.call(grid, "get", 2, 11));

        // Cell value 11 disappears on a hit and adds a shot of kind 2 to the shots vector.
        Phone.call(grid, "setCell", 11, 11, 3);
        hit(ball, 11, 3, true);
        assertEquals(0, Phone.call(grid, "get", 3, 11));
        assertEquals("the bomb's blast", 2, num(vector("shots").lastElement(), "kind"));

        Phone.call(grid, "setCell", 12, 11, 4);
        Phone.call(grid, "setCell", 13, 11, 5);
        // Cells 12 and 13 respond to the ball's direction. With dy 3 only 12 reports a hit, and
        // with dy -3 only 13 does.
        Phone.set(ball, "dy", 3);
        assertTrue(hit(ball, 11, 4, true));
        assertFalse(hit(ball, 11, 5, true));
        Phone.set(ball, "dy", -3);
        assertFalse(hit(ball, 11, 4, true));
        assertTrue(hit(ball, 11, 5, true));
    }

    @Test
    public void i_powerUpsChangeBallAndPaddleAndAreCaught() throws Exception {
        Object ball = vector("balls").elementAt(0);
        Object paddle = paddle();
        // Runs right after h on the same paused game. It reuses h's ball and paddle, with dx set
        // to 8192 and speedLevel set to 1.
        Phone.set(ball, "dx", 2 << 12);
        Phone.set(ball, "speedLevel", (short) 1);
        // Bonus 2 must lower dx. Bonus 12, applied twice, must raise it above the starting 8192.
        Phone.call(ball, "applyBonus", 2);
        assertTrue("slow ball", num(ball, "dx") < 2 << 12);
        Phone.call(ball, "applyBonus", 12);
        Phone.call(ball, "applyBonus", 12);
        assertTrue("fast ball", num(ball, "dx") > 2 << 12);

        Phone.set(paddle, "widthSteps", 3);
        Phone.call(paddle, "applyBonus", 0);
        assertEquals(4, num(paddle, "widthSteps"));
        // From 8 lives, two life bonuses give 9 and then stay at 9, so lives are capped at 9.
        Phone.set(paddle, "lives", 8);
        Phone.call(paddle, "applyBonus", 4);
        Phone.call(paddle, "applyBonus", 4);
        assertEquals("at most 9 lives", 9, num(paddle, "lives"));

        // A PowerUp(x, y, type) capsule of type 3 is placed on the paddle, and play resumes
        // through Continue. The capsule is caught on the first frames, which empties the bonuses
        // vector and adds a ball.
        Constructor<?> capsule = Phone.suiteClass("tordetor.PowerUp").getDeclaredConstructor(int.class, int.class, int.class);
        capsule.setAccessible(true);
        @SuppressWarnings("unchecked")
        Vector<Object> bonuses = (Vector<Object>) vector("bonuses");
        bonuses.removeAllElements();
        bonuses.addElement(capsule.newInstance(num(paddle, "x"), num(paddle, "y"), 3));
        int balls = vector("balls").size();
        play();
        Phone.waitUntil(() -> bonuses.isEmpty(), 2000);
        assertEquals("extra ball", balls + 1, vector("balls").size());
        Phone.press(SOFT);
        menu();
    }

    @Test
    public void j_everyLevelFileBlockHoldsItsBricks() throws Exception {
        // Level(path, index) reads one level from the resource. The levelCount read at index 0
        // bounds the loop below.
        Constructor<?> level = Phone.suiteClass("tordetor.Level").getDeclaredConstructor(String.class, int.class);
        level.setAccessible(true);
        int levels = num(level.newInstance("/Levels.tileGridJ2ME", 0), "levelCount");
        assertTrue(levels > 1);
        // Indexes up to three times levelCount are each read as a grid of 8 columns by 16 rows
        // (128 cells).
        for (int i = 0; i < 3 * levels; i++) {
            Object l = level.newInstance("/Levels.tileGridJ2ME", i);
            Object grid = Phone.get(l, "grid");
            int bricks = 0;
            for (int cell = 0; cell < 128; cell++) {
                int v = ((Number) Phone.call(grid, "get", cell % 8, cell / 8)).intValue();
                // Values 9 to 13 are the special cells that test h shows are not counted as
                // bricks. brickCount must match this tally.
                bricks += v != 0 && (v < 9 || v > 13) ? 1 : 0;
            }
            assertTrue(bricks > 0);
            assertEquals(bricks, num(l, "brickCount"));
        }
    }

    @Test
    public void z_exitEndsTheMidlet() {
        menu();
        // Exit must end the MIDlet. The wait accepts either no MIDlet at all or a different MIDlet
        // class taking its place.
        Phone.command("Exit");
        Phone.waitUntil(() -> Phone.midlet() == null
                || !Phone.midlet().getClass().getName().equals("tordetor.BreakMMIDlet"), 5000);
    }
}
