/*
 * Drives the game MIDlet in a headless emulator through Phone, reading and setting its fields by
 * reflection and steering it with key presses and commands. The tests run in name order and share
 * one MIDlet, started once with an empty record-store folder, so each test starts where the last
 * one ended. b ends on the high-score Form that c fills in, and g restarts the MIDlet to check
 * that scores, the unlocked level and the sound setting saved earlier come back. Helpers wait on
 * the canvas's gameState numbers instead of sleeping for fixed times.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.Manifest;

import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import phone.Phone;

/** The jobs of Ed, Edd n Eddy, played through the MIDlet as the phone starts it; each test ends at the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EdEddEddyTest {
    /**
     * Negative key codes go through Phone.press to the canvas's key handler; BACK is the soft-key
     * code that FullCanvas passes on.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    /**
     * The object in the MIDlet's "game" field; start() rebinds it on each launch, including g's
     * restart.
     */
    static Object canvas;

    @BeforeClass
    public static void startWithNoRecords() {
        // Emptying the folder means the first start finds no saved records.
        Phone.useEmptyHome("target/home");
        start();
    }

    static void start() {
        // With "--rms file" the record stores are files under user.home, so they survive g's exit
        // and restart.
        Phone.start("GameMidlet", "--rms", "file");
        Phone.waitUntil(() -> Phone.get(Phone.midlet(), "game") != null, 5000);
        canvas = Phone.get(Phone.midlet(), "game");
    }

    static int state() {
        // gameState is a static Short on the canvas class, unboxed here to an int.
        return (Short) Phone.get(canvas.getClass(), "gameState");
    }

    static void waitState(int s) {
        Phone.waitUntil(() -> state() == s, 15000);
    }

    static int num(Object o, String field) {
        return (Integer) Phone.get(o, field);
    }

    /** The colour in the middle of the screen (-1 before the first paint). */
    static int middle() {
        try {
            // pixel() masks to 24 bits, so the -1 from the catch never matches a tested colour and
            // the waits keep polling.
            return Phone.pixel(88, 104);
        } catch (NullPointerException e) {
            return -1;
        }
    }

    static String page() {
        // Lines are joined with single spaces, so an empty line shows as a double space, as in
        // "Your rank: 1  1. Ann 4000".
        return String.join(" ", (String[]) Phone.get(canvas, "lines"));
    }

    /** Moves the shown menu to the item and fires it. */
    static void choose(String item) {
        String[] menu = (String[]) Phone.get(canvas, "currentMenu");
        assertTrue(item, Arrays.asList(menu).contains(item));
        // The menu may wrap, so at most twice its length in DOWN presses are allowed (12 for a
        // six-item menu) before the assertion fails.
        for (int i = 0; !menu[num(canvas, "menuIndex")].equals(item); i++) {
            assertTrue(item + " in state " + state(), i < 2 * menu.length);
            Phone.press(DOWN);
        }
        Phone.press(FIRE);
    }

    /** Starts a game from the main menu with the chosen character and waits until it runs. */
    static Object play(int character) {
        choose("Play");
        // State 4 is where RIGHT cycles selectedCharacter; at most six presses are allowed to
        // reach the wanted one.
        waitState(4);
        for (int i = 0; num(canvas, "selectedCharacter") != character; i++) {
            assertTrue("character " + character, i < 6);
            Phone.press(RIGHT);
        }
        Phone.press(FIRE);
        // The level object exists only once state 3 is reached; its own state 0 is then treated as
        // live play.
        Phone.waitUntil(() -> state() == 3 && Phone.get(canvas, "currentLevel") != null, 5000);
        Object game = Phone.get(canvas, "currentLevel");
        Phone.waitUntil(() -> num(game, "state") == 0, 5000);
        return game;
    }

    static Object ball(Object game) {
        // Returns the first active ball, or null when none is active.
        for (Object b : (Object[]) Phone.get(game, "balls")) {
            if ((Boolean) Phone.get(b, "active")) {
                return b;
            }
        }
        return null;
    }

    /** Repeats the action (which races the game loop) until the condition holds. */
    static void until(Runnable action, java.util.function.BooleanSupplier done) {
        // Up to 20 tries, 300 ms apart, about 6 s in all; the condition is checked once more
        // afterwards so a late success still passes.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            action.run();
            Phone.pause(300);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Puts the first ball above the hero: dy pixels above his feet. */
    static void ballOverHero(Object game, int dy) {
        Object hero = Phone.get(game, "player");
        Object b = ball(game);
        Phone.set(b, "worldX", num(hero, "worldX"));
        // World coordinates are in 1/256 pixel, hence the shift: dy 20 puts the ball 5120 units
        // above the hero's feet.
        Phone.set(b, "worldY", num(hero, "worldY") - (dy << 8));
        Phone.set(b, "lastX", 0);
    }

    /** Drops the first ball onto the hero and waits for the life to go. */
    static void hitHero(Object game) {
        int lives = num(game, "lives");
        // Waits for exactly one life fewer than before the drop.
        until(() -> ballOverHero(game, 20), () -> num(game, "lives") == lives - 1);
    }

    /** Types the name into the high-score form, checks the local table it leads to, and goes back to the menu. */
    static void enterName(String name, String table) {
        waitState(1000);  // shown the form, the game thread sets 1000 next: an OK before that would be overwritten
        ((TextField) Phone.get(canvas, "nameField")).setString(name);
        Phone.command("OK");
        waitState(13);
        // The name leads to state 13, whose page must begin with the expected table.
        assertTrue(page(), page().startsWith(table));
        Phone.press(FIRE);
        waitState(7);
    }

    /** The highest level reached as the record store holds it; 0 until the game has saved it. */
    static int savedMaxLevel() {
        try {
            RecordStore store = RecordStore.openRecordStore("EdEddEddy", false);
            try {
                // Byte 2 + 3 of record 1 holds the level; any failure, such as the store not
                // existing yet, yields 0.
                return store.getRecord(1)[2 + 3];
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception notYet) {
            return 0;
        }
    }

    static void clearBalls(Object game) {
        for (Object b : (Object[]) Phone.get(game, "balls")) {
            // With no active ball left, the level can finish; callers then wait for the level's
            // state 3.
            Phone.set(b, "active", false);
        }
    }

    @Test
    public void a_startShowsTheTwoLogosTheSplashTheTitleThenTheMenu() {
        // The three colours must appear in this order, one after another, at the screen's middle.
        Phone.waitUntil(() -> middle() == 0x3060c0, 3000);
        Phone.waitUntil(() -> middle() == 0xc03030, 3000);
        Phone.waitUntil(() -> middle() == 0xf0a020, 5000);
        waitState(2);
        Phone.pause(500);
        Phone.press(FIRE);
        waitState(7);
        assertEquals(Arrays.asList("Play", "Tutorial", "Help", "High scores", "About", "Exit"),
                Arrays.asList((String[]) Phone.get(canvas, "currentMenu")));
    }

    @Test
    public void b_playWalkFirePopTakeItemsLoseLivesEndLevelsBonusAndGameOver() {
        Object game = play(1);
        Object hero = Phone.get(game, "player");
        int x = num(hero, "worldX");
        until(() -> Phone.press(RIGHT), () -> num(hero, "worldX") != x);  // he walks only while the key is held
        assertTrue("walks", num(hero, "worldX") > x);
        // A ball placed 70 px above the hero is fired at until the static score reaches 50.
        until(() -> {
            ballOverHero(game, 70);
            Phone.press(FIRE);
        }, () -> (Integer) Phone.get(game.getClass(), "score") >= 50);
        // Sprite 5 is moved onto the hero and activated, and the test waits for the hero's mode to
        // become 3.
        Object yoyo = ((Object[]) Phone.get(game, "sprites"))[5];
        Phone.set(yoyo, "worldX", num(hero, "worldX"));
        Phone.set(yoyo, "worldY", num(hero, "worldY") - (8 << 8));
        Phone.set(yoyo, "elapsed", 150);
        Phone.set(yoyo, "active", true);
        Phone.waitUntil(() -> num(hero, "mode") == 3, 3000);

        hitHero(game);
        Phone.waitUntil(() -> num(game, "state") == 0, 15000);
        // Running the clock down to 100 costs another life, leaving one.
        Phone.set(game, "timeLeft", 100);
        Phone.waitUntil(() -> num(game, "lives") == 1, 3000);
        Phone.waitUntil(() -> num(game, "state") == 0, 15000);

        clearBalls(game);
        Phone.waitUntil(() -> num(game, "state") == 3, 3000);
        Phone.press(FIRE);
        // Waits for both level 2 and the saved record, so the assertions below do not race the
        // save.
        Phone.waitUntil(() -> num(game, "level") == 2 && savedMaxLevel() == 2, 15000);
        assertEquals("reaching a level unlocks it", 2, num(canvas, "maxLevel"));
        assertEquals("and saves it at once", 2, savedMaxLevel());

        Phone.waitUntil(() -> num(game, "state") == 0, 15000);
        // Clearing level 5 leads to the bonus stage (state 7) instead of the next ordinary level.
        Phone.set(game, "level", 5);
        clearBalls(game);
        Phone.waitUntil(() -> num(game, "state") == 3, 3000);
        Phone.press(FIRE);
        Phone.waitUntil(() -> num(game, "state") == 7, 15000);
        assertTrue((Boolean) Phone.get(game, "bonusMode"));
        assertEquals(3, num(hero, "mode"));
        // startBonus sets state 7 before its time and its READY: the stage runs once its time counts down in state 7
        Phone.waitUntil(() -> num(game, "timeLeft") > 0 && num(game, "timeLeft") < 15000 && num(game, "state") == 7, 15000);
        Phone.set(game, "timeLeft", 100);
        Phone.waitUntil(() -> num(game, "state") == 0, 15000);
        assertEquals("the bonus time-up is free", 1, num(game, "lives"));
        assertEquals(6, num(game, "level"));

        // The last life goes with a score of 4000, leading to state 5 and the name Form that c
        // fills in.
        Phone.set(game.getClass(), "score", 4000);
        hitHero(game);
        Phone.waitUntil(() -> num(game, "state") == 5, 15000);
        Phone.waitFor("Form", 15000);
    }

    @Test
    public void c_highScoreNameGoesIntoTheLocalTableAndTheSoundToggles() {
        // Relies on the Form left open by b.
        enterName("Ann", "1. Ann 4000 2. Ed 1000");
        choose("High scores");
        waitState(10);
        assertTrue(page().startsWith("1. Ann 4000"));
        Phone.press(FIRE);
        waitState(7);
        // LEFT on the main menu turns musicEnabled off; g checks that this survives a restart.
        Phone.press(LEFT);
        Phone.waitUntil(() -> !(Boolean) Phone.get(canvas.getClass(), "musicEnabled"), 2000);
    }

    @Test
    public void d_tutorialPlaysItsScriptWithFiveMessagesAndPopsBalls() {
        choose("Tutorial");
        Phone.waitUntil(() -> state() == 3 && Phone.get(canvas, "currentLevel") != null, 5000);
        Object game = Phone.get(canvas, "currentLevel");
        Set<String> messages = new HashSet<>();
        int popped = 0;
        long end = System.currentTimeMillis() + 60000;
        // Polls every 20 ms while the tutorial runs, for at most 60 s, collecting each page shown
        // while stateTimer is positive.
        while (state() == 3) {
            assertTrue("the tutorial ends", System.currentTimeMillis() < end);
            assertNotEquals("the demo hero is never hit", 1, num(game, "state"));
            if (num(game, "stateTimer") > 0) {
                messages.add(page());
            }
            // The score can only grow here, so its maximum is the total scored by the tutorial.
            popped = Math.max(popped, (Integer) Phone.get(game.getClass(), "score"));
            Phone.pause(20);
        }
        waitState(7);
        assertEquals(messages.toString(), 5, messages.size());
        assertTrue(messages.contains("Press 4 and 6 to walk"));
        assertTrue(popped >= 350);
    }

    @Test
    public void e_helpNamesTheKeysAndAboutShowsItsPage() {
        choose("Help");
        waitState(8);
        assertTrue(page(), page().contains("4 left, 6 right 2 up, 8 down"));
        Phone.press(FIRE);
        waitState(7);
        choose("About");
        waitState(6);
        assertTrue(page().startsWith("Ed, Edd n Eddy"));
        Phone.press(FIRE);
        waitState(7);
    }

    @Test
    public void f_onlineScoresSubmitTheBestScoreThenShowTheTable() throws Exception {
        // One life and a score of 3005 make the next hit end the game with a score that ranks
        // second locally.
        Object game = play(0);
        Phone.set(game, "lives", 1);
        Phone.set(game.getClass(), "score", 3005);
        hitHero(game);
        Phone.waitFor("Form", 8000);
        enterName("Bob", "1. Ann 4000 2. Bob 3005");
        int port;
        // Binding port 0 and closing the socket gives a port the server can then take.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        provisionx.HighscoreServer.main(new String[] {String.valueOf(port)});
        // The canvas reads these JAD attributes only in readUploadProps, so they are changed first
        // and then reread.
        Manifest jad = (Manifest) Phone.get(MIDletBridge.getMicroEmulator(), "jad");
        jad.getMainAttributes().putValue("ms-highscoreUpload", "1");
        jad.getMainAttributes().putValue("ProvisionX-Highscore-Url", "http://127.0.0.1:" + port + "/highscore");
        jad.getMainAttributes().putValue("ProvisionX-Highscore-gameCode", "eddneddy");
        jad.getMainAttributes().putValue("ProvisionX-Highscore-portalCode", "local");
        Phone.call(canvas, "readUploadProps");
        choose("High scores");
        choose("Submit score");
        waitState(10);
        // Only Ann's 4000 is posted, so the server's table holds her alone, at rank 1.
        assertEquals("Your rank: 1  1. Ann 4000", page());
        Phone.press(FIRE);
        // Compares references to know the score menu is back on show.
        Phone.waitUntil(() -> Phone.get(canvas, "currentMenu") == Phone.get(canvas, "scoreMenu"), 3000);
        choose("Online scores");
        waitState(10);
        assertEquals("Your rank: 1  1. Ann 4000", page());
        Phone.press(FIRE);
        Phone.pause(200);
        Phone.press(BACK);
        Phone.waitUntil(() -> Phone.get(canvas, "currentMenu") == Phone.get(canvas, "mainMenu"), 3000);
    }

    @Test
    public void g_pauseResumesShowsHelpAndQuitsThenExitSavesForTheNextStart() {
        Object game = play(0);
        // BACK during play opens the pause menu (state 11); its Help is state 12.
        Phone.press(BACK);
        waitState(11);
        choose("Help");
        waitState(12);
        Phone.press(FIRE);
        waitState(11);
        Phone.press(BACK);
        waitState(3);
        // Resuming keeps the same level object rather than starting a new game.
        assertSame(game, Phone.get(canvas, "currentLevel"));
        // Pausing the MIDlet from the emulator also opens the pause menu.
        MIDletBridge.getMIDletAccess().pauseApp();
        waitState(11);
        choose("Quit game");
        waitState(7);

        choose("Exit");
        // Once the MIDlet ends, the current screen becomes a List.
        Phone.waitFor("List", 5000);
        // Same JVM and home folder, so the new MIDlet reads the records that the last one saved.
        start();
        Phone.waitUntil(() -> Phone.get(canvas, "highNames") != null && "Ann".equals(((String[]) Phone.get(canvas, "highNames"))[0]), 5000);
        assertEquals(6, num(canvas, "maxLevel"));
        assertFalse((Boolean) Phone.get(canvas.getClass(), "musicEnabled"));
    }
}
