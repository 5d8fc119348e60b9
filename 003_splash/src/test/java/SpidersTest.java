/*
 * Plays Spiders through its menus as a user would, starting the MIDlet with file-backed record
 * stores in an empty home so no earlier scores exist. Tests run in name order and depend on one
 * another: b_ records a feeder score, e_ clears the table, so f_ plays the feeder again before
 * reading the high scores, and g_ restarts the MIDlet to check that score was kept. Each test ends
 * back at the main menu, which the helpers expect. Helpers move the highlight with DOWN and fire,
 * pick a level, wait for play, and end a feeder game by starving every spider.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Phone;

/** The jobs of Spiders, played through the MIDlet as the phone starts it; each test begins and ends at the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpidersTest {
    /**
     * Negative key codes passed to Phone.press for the four directions and fire.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static Displayable canvas;

    @BeforeClass
    public static void startWithNoRecords() {
        // An empty home means the file record store starts with no scores, which a_ and b_ rely
        // on.
        Phone.useEmptyHome("target/home");
        start();
    }

    static void start() {
        // With "--rms file" the record stores live in files, which is what lets g_ find the scores
        // again after a restart.
        Phone.start("Spiders", "--rms", "file");
        // Waiting for the splash first makes start cover the splash-to-menu path before the canvas
        // is taken.
        Phone.waitFor("SplashCanvas", 5000);
        canvas = Phone.waitFor("SpiderCanvas", 10000);
    }

    static Object menu() {
        return Phone.get(canvas, "menu");
    }

    static String[] items() {
        return (String[]) Phone.get(menu(), "mText");
    }

    /** Moves the main menu's highlight to the item and fires it. */
    static void choose(String item) {
        // indexOf gives -1 for a missing item, which the assert turns into a clear failure instead
        // of an endless loop.
        int target = java.util.Arrays.asList(items()).indexOf(item);
        assertTrue(item + " is on the menu", target >= 0);
        // The menu object is read again on each step, so the loop sees the highlight move after
        // every DOWN.
        while ((Integer) Phone.get(menu(), "current") != target) {
            Phone.press(DOWN);
        }
        Phone.press(FIRE);
    }

    /** Chooses Play and the level, and waits through the countdown until the game runs. */
    static Object play(String level) {
        choose("Play");
        // After Play the same menu lists the level names, so choose picks the level the same way.
        choose(level);
        Phone.waitUntil(() -> (Boolean) Phone.get(canvas, "playing"), 5000);
        return world();
    }

    static Object world() {
        return Phone.get(canvas, "world");
    }

    /** Plays Spider Feeder until every spider has starved (starving them at once), up to the name entry. */
    static void playFeederToEnd() {
        Object world = play("Spider Feeder");
        // The half-second of play gives the spiders time to score before they are starved.
        Phone.pause(500);
        for (Object spider : (Object[]) Phone.get(world, "sprites")) {
            Phone.set(spider, "energy", 1L);
        }
        Phone.waitUntil(() -> (Boolean) Phone.get(canvas, "inNameEntry"), 5000);
    }

    @Test
    public void a_startShowsTheMainMenuAfterTheSplash() {
        assertArrayEquals(new String[] {"Play", "Continue", "Options", "High Scores", "Exit"}, items());
        // Continue, the second item, starts disabled because no game has been played yet.
        assertFalse(((boolean[]) Phone.get(menu(), "mEnabled"))[1]);
    }

    @Test
    public void b_feederGameEndsInTheNameEntryThatRecordsTheScore() {
        playFeederToEnd();
        long score = (Long) Phone.get(world(), "score");
        assertTrue("the fed spiders scored", score > 0);
        // 22 gives B and the different key 3 starts D at once; the pause settles D so "777" gives
        // R, making the name BDR.
        Phone.type("22" + "3");
        Phone.pause(800);
        Phone.type("777");
        // The Menu command saves the entry and returns to the main menu, where rank 1 of level 2
        // now holds the name and score.
        Phone.command("Menu");
        Object entry = Phone.call(Phone.get(canvas, "settings"), "getEntry", 2, 1);
        assertEquals("BDR", Phone.get(entry, "name"));
        assertEquals(String.valueOf(score), Phone.get(entry, "value"));
        assertEquals("Play", items()[0]);
    }

    @Test
    public void c_pusherCountsDownToTheEndOfTheGame() {
        Object world = play("Spider Pusher");
        assertEquals(4, ((Object[]) Phone.get(world, "sprites")).length);
        Phone.pause(1500);
        // After 1.5 s of play timeLeft is expected at 98, give or take 1.
        assertEquals(98, (long) (Long) Phone.get(world, "timeLeft"), 1);
        // The test expects this setting to bring the game to its end and the name entry within
        // five seconds.
        Phone.set(world, "windowMs", 2L);
        Phone.waitUntil(() -> (Boolean) Phone.get(canvas, "inNameEntry"), 5000);
        Phone.command("Menu");
        assertNotNull(Phone.call(Phone.get(canvas, "settings"), "getEntry", 4, 1));
    }

    @Test
    public void d_menuDuringPlayPausesAndContinueResumesTheSameGame() {
        Object world = play("Spider Pusher");
        Phone.pause(500);
        Phone.command("Menu");
        // The Menu command stops play; timeLeft is noted before 2.5 s are spent in the menu.
        assertFalse((Boolean) Phone.get(canvas, "playing"));
        long left = (Long) Phone.get(world, "timeLeft");
        Phone.pause(2500);
        choose("Continue");
        assertSame(world, world());
        assertTrue((Boolean) Phone.get(canvas, "playing"));
        Phone.pause(300);
        // After Continue the same world resumes and timeLeft is still within 1 of its value at the
        // pause, so menu time is not charged.
        assertEquals("paused time does not count", left, (long) (Long) Phone.get(world, "timeLeft"), 1);
        Phone.command("Menu");
    }

    @Test
    public void e_optionsKeepThePointerSpeedClearScoresAndShowHelp() {
        choose("Options");
        assertTrue((Boolean) Phone.get(canvas, "inHelp"));
        Object options = Phone.get(canvas, "helpScreen");
        // Eighty LEFT presses bring the pointer speed down to its lowest step, which is stored
        // under MS as "500" and also set on Pointer.SPEED.
        for (int i = 0; i < 80; i++) {
            Phone.press(LEFT);
        }
        Phone.command("Menu");
        Object store = Phone.get(canvas, "settings");
        assertEquals("500", Phone.call(store, "loadSetting", "MS"));
        assertEquals(500L, Phone.get(Phone.suiteClass("Pointer"), "SPEED"));

        choose("Options");
        // The second options item clears the scores, so level 2's rank 1 name reads empty.
        Phone.press(DOWN);
        Phone.press(FIRE);
        assertEquals("", Phone.get(Phone.call(store, "getEntry", 2, 1), "name"));
        // The third item shows the help, and the next FIRE leaves it.
        Phone.press(DOWN);
        Phone.press(FIRE);
        assertTrue((Boolean) Phone.get(options, "helpDisplayed"));
        Phone.press(FIRE);
        Phone.command("Menu");
    }

    @Test
    public void f_highScoresPageThroughTheLevels() {
        playFeederToEnd();
        Phone.command("Menu");
        choose("High Scores");
        Object table = Phone.get(canvas, "highScoresScreen");
        assertEquals("Spider Hider", Phone.get(table, "title"));
        Phone.press(RIGHT);
        Phone.press(RIGHT);
        // Two RIGHT presses from Spider Hider reach Spider Feeder, whose first description is the
        // score f_ just played.
        assertEquals("Spider Feeder", Phone.get(table, "title"));
        assertEquals(String.valueOf(Phone.get(world(), "score")), ((String[]) Phone.get(table, "descriptions"))[0]);
        Phone.press(LEFT);
        Phone.press(LEFT);
        // From Spider Feeder three LEFT presses wrap past the first page to Spider Pusher.
        Phone.press(LEFT);
        assertEquals("Spider Pusher", Phone.get(table, "title"));
        Phone.command("Menu");
    }

    @Test
    public void g_exitSavesTheScoresForTheNextStart() {
        Object score = Phone.get(Phone.call(Phone.get(canvas, "settings"), "getEntry", 2, 1), "value");
        choose("Exit");
        // Exit ends the MIDlet and leaves a List displayable; start then runs the MIDlet again on
        // the same record files.
        Phone.waitFor("List", 5000);
        start();
        assertEquals(score, Phone.get(Phone.call(Phone.get(canvas, "settings"), "getEntry", 2, 1), "value"));
    }
}
