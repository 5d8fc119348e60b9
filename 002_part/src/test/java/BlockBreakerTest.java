/*
 * Plays Block Breaker through its MIDlet from start to exit. Tests run in name order on one
 * running game, so each begins where the last left off. Progress is judged by GameScreen statics
 * such as currentScreen, phase, cash and lives. frameTick is what frames() waits on, so every key
 * press is followed by drawn frames before anything is read. Helpers walk the title menu, the
 * world map and the waiting screens by key codes, and shorten slow play by writing fields: balls
 * are dropped, the board is emptied, and the counters the bonus games check are set. The last
 * tests restart the MIDlet through the emulator to check the save, and run SmsTask against the
 * emulator's messaging.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.MIDletBridge;

import phone.Phone;

/** The jobs of Block Breaker, played through the MIDlet as the phone (the Siemens device file) starts it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlockBreakerTest {
    /**
     * Key codes for the device file named in start.
     */
    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, BACK = -1, OK = -4;
    static Class<?> game;

    @BeforeClass
    public static void start() {
        Phone.start("cMIDlet", "--device", "siemens-s65/device.xml", "--appclassloader", "relaxed");
        game = Phone.suiteClass("GameScreen");
        waitForScreen(20);
        frames(2);
    }

    static Object get(String field) {
        return Phone.get(game, field);
    }

    static void set(String field, Object value) {
        Phone.set(game, field, value);
    }

    /** The game's canvas (for its instance fields). */
    static Object canvas() {
        // The canvas instance is held in cMIDlet's static game field. winBonus and the message
        // checks read its instance fields.
        return Phone.get(Phone.suiteClass("cMIDlet"), "game");
    }

    static int screen() {
        return (Integer) get("currentScreen");
    }

    static long cash() {
        return (Long) get("cash");
    }

    /** Waits until the game loop has drawn n more frames. */
    static void frames(int n) {
        // Each pass records frameTick and waits up to 5 s for it to change, so n counts frames
        // actually drawn. It times out while the app is paused.
        for (int i = 0; i < n; i++) {
            Object tick = get("frameTick");
            Phone.waitUntil(() -> !get("frameTick").equals(tick), 5000);
        }
    }

    static void waitForScreen(int screen) {
        Phone.waitUntil(() -> screen() == screen, 20000);
        // One more frame after the switch, so the new screen has been drawn at least once.
        frames(1);
    }

    static void key(int code) {
        Phone.press(code);
        // Two frames after every press, so the key has been handled before the next read.
        frames(2);
    }

    /** Moves the title menu's highlight to the entry and chooses it. */
    static void choose(int entry) {
        // coinsCollected holds the highlighted entry here. The loop fails after 8 DOWN presses,
        // more than the title menu's 7 entries.
        for (int i = 0; (Integer) get("coinsCollected") != entry; i++) {
            assertTrue("menu entry " + entry + " on screen " + screen(), i < 8);
            key(DOWN);
        }
        key(FIRE);
    }

    /** From the world map: moves the cursor to the spot and chooses it. */
    static void spot(int slot) {
        // mapCursor holds the highlighted map spot, moved with RIGHT and bounded in the same way.
        for (int i = 0; (Integer) get("mapCursor") != slot; i++) {
            assertTrue("map spot " + slot, i < 8);
            key(RIGHT);
        }
        key(FIRE);
    }

    /** From the world map: plays the first level of the world under the cursor, up to the launched ball. */
    static void playFromMap() {
        key(FIRE);
        waitForScreen(49);
        key(FIRE);
        Phone.waitUntil(() -> screen() == 5 || screen() == 33, 10000);
        while ((Integer) get("phase") < 2) {
            key(FIRE);
        }
    }

    static Object[] balls() {
        return (Object[]) get("enemies");
    }

    /** Drops every ball in play below the paddle. */
    static void loseBalls() {
        // A posY of 50000 puts each ball below the paddle. The game then counts them lost on its
        // next frames.
        int count = (Integer) get("enemyCount");
        for (int i = 0; i < count; i++) {
            Phone.set(balls()[i], "posY", 50000);
        }
    }

    /** Breaks every brick of the board at once (as the last ball of a level would). */
    static void clearBoard() {
        Class<?> board = Phone.suiteClass("Board");
        for (int[] column : (int[][]) Phone.get(board, "levelLayout")) {
            Arrays.fill(column, 0);
        }
        // boardDirty makes the game notice the emptied layout on its next frame.
        Phone.set(board, "boardDirty", true);
    }

    /** The screens that wait for a key: stories, panels, message boxes, end screens. */
    static final java.util.List<Integer> WAITING = Arrays.asList(14, 27, 28, 33, 34, 38, 41, 42, 44, 61);

    /** Presses fire through stories, panels and end screens until the game shows the screen. */
    static void fireUntil(int screen) {
        // FIRE is pressed only on the listed waiting screens and only while the target is not
        // reached. Menus, the map and play therefore never receive a stray press.
        Phone.waitUntil(() -> {
            if (screen() != screen && WAITING.contains(screen())) {
                Phone.press(FIRE);
            }
            frames(3);
            return screen() == screen;
        }, 30000);
        frames(2);
    }

    @Test
    public void a_startGoesThroughIntroLoadingAndSplashToTheTitleMenu() {
        // At first start there is no save, so the second entry reads NO SAVED GAME.
        assertEquals(Arrays.asList("NEW GAME", "NO SAVED GAME", "OPTIONS", "HOW TO PLAY", "ABOUT", "BANK", "EXIT"),
                Arrays.asList((String[]) get("menuItems")));
        boolean highlighted = false;
        // Scans the area from x 60 to 119 and y 116 to 127 for the highlight colour 0xFFF040.
        for (int x = 60; x < 120; x++) {
            for (int y = 116; y < 128; y++) {
                highlighted |= Phone.pixel(x, y) == 0xFFF040;
            }
        }
        assertTrue("the chosen entry is drawn in the font's highlight colour", highlighted);
    }

    @Test
    public void b_newGameTeachesThenPlaysALevelToTheNext() {
        choose(0);
        waitForScreen(34);
        // New game shows four tutorial pages on screen 34. The world map (21), screen 49 and the
        // world's story (33) follow.
        for (int page = 0; page < 4; page++) {
            assertEquals(34, screen());
            key(FIRE);
        }
        waitForScreen(21);
        key(FIRE);
        waitForScreen(49);
        key(FIRE);
        waitForScreen(33);
        fireUntil(5);
        // phase 0 is the level's intro panel. launch() presses on until phase reaches 2.
        assertEquals("after the world's story, the level's intro panel", 0, get("phase"));
        assertEquals(false, get("bonusGiven"));
        launch();
        assertEquals(0, get("currentLevel"));
        long before = cash();
        // Waits up to 15 s for cash to rise, meaning the ball has broken a brick.
        Phone.waitUntil(() -> cash() > before, 15000);

        int lives = (Integer) get("lives");
        loseBalls();
        // Screen 51 follows the loss of every ball, then play resumes on screen 5 with one life
        // fewer.
        waitForScreen(51);
        assertEquals("losing every ball costs a life", lives - 1, get("lives"));
        waitForScreen(5);

        long played = cash();
        clearBoard();
        fireUntil(14);
        // On screen 14 the payout is cash plus timeLeft / 100. The delta of 10 in the assert
        // allows for a small difference between this read and the payout.
        long owed = cash() + (Long) get("timeLeft") / 100;
        key(FIRE);
        assertEquals("the time left is paid at $10 a second", owed, cash(), 10);
        assertTrue(owed > played);
        waitForScreen(5);
        assertEquals("the next level", 1, get("currentLevel"));
        assertEquals("a new level, a new chance of the no-life-lost bonus", false, get("lifeLostThisLevel"));
        // highestLevel becomes 1 once level 0 is cleared, and test m later relies on it being
        // above 0.
        assertEquals(1, get("highestLevel"));
    }

    @Test
    public void c_noLivesLeftTheContinueScreenChargesItsPrice() {
        // Continues the level left by test b, launching the ball first.
        while ((Integer) get("phase") < 2) {
            key(FIRE);
        }
        frames(10);
        assertEquals("the HUD is redrawn without losing a life", false, get("lifeLostThisLevel"));
        set("lives", 1);
        set("cash", 300000L);
        loseBalls();
        waitForScreen(8);
        long price = cash() - 200000;
        key(FIRE);
        waitForScreen(5);
        assertEquals("continuing costs $200000 of game cash", price, cash());
        assertEquals(10, get("lives"));
    }

    /** Plays on to the launched ball (past the level's story, intro panel and "press fire"). */
    static void launch() {
        Phone.waitUntil(() -> screen() == 5 || screen() == 33, 10000);
        frames(2);
        // Up to 30 FIRE presses, until play is on screen 5 with phase at least 2.
        for (int i = 0; screen() != 5 || (Integer) get("phase") < 2; i++) {
            assertTrue("launch on screen " + screen(), i < 30);
            key(FIRE);
        }
    }

    /** From play: the pause menu's entry. */
    static void pauseMenu(int entry) {
        // OK opens the pause menu, screen 7.
        key(OK);
        assertEquals(7, screen());
        choose(entry);
    }

    @Test
    public void d_thePauseMenuResumesSwitchesSoundAsksBeforeExitAndQuitsToTheMenu() {
        launch();
        pauseMenu(0);
        assertEquals("resume", 5, screen());
        pauseMenu(1);
        assertEquals(false, get("soundOn"));
        // Entry 1 stays highlighted after switching sound off, so one more FIRE switches it back
        // on.
        key(FIRE);
        assertEquals(true, get("soundOn"));
        choose(3);
        assertEquals("exit asks first", 40, screen());
        // On the question screen 40, FIRE alone answers no and returns to screen 7. The tests
        // answer yes with LEFT first.
        key(FIRE);
        assertEquals("no: back to the pause menu", 7, screen());
        choose(2);
        waitForScreen(20);
    }

    @Test
    public void e_thePhonePausingTheAppPausesTheGame() throws Exception {
        // Entry 1 now reads CONTINUE, because progress was saved during test b.
        choose(1);
        launch();
        // The frameTick read after 300 ms of pause must equal the one read 300 ms later.
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.pause(300);
        Object paused = get("frameTick");
        Phone.pause(300);
        assertEquals("nothing moves while the app is paused", paused, get("frameTick"));
        MIDletBridge.getMIDletAccess().startApp();
        frames(2);
        pauseMenu(2);
        waitForScreen(20);
    }

    @Test
    public void f_continueResumesTheSavedGameAtItsSavedLevel() {
        assertEquals("CONTINUE", ((String[]) get("menuItems"))[1]);
        set("currentLevel", 30);
        set("cash", 1L);
        choose(1);
        waitForScreen(5);
        assertEquals(1, get("currentLevel"));
        assertTrue(cash() > 1);
        launch();
        pauseMenu(2);
        waitForScreen(20);
    }

    @Test
    public void g_optionsSwitchSoundAndResetProgressAfterAskingAndTheHelpPagesReturnToTheMenu() {
        choose(2);
        assertEquals(47, screen());
        // On options screen 47, entry 0 switches sound off and on. Entry 1 resets progress once
        // LEFT and FIRE answer yes.
        key(FIRE);
        assertEquals(false, get("soundOn"));
        key(FIRE);
        choose(1);
        assertEquals("reset asks first", 40, screen());
        key(LEFT);
        key(FIRE);
        fireUntil(47);
        assertEquals(0, get("highestLevel"));
        // The reset leaves highestLevel at 0 and cash at $100, and the title menu loses its
        // CONTINUE.
        assertEquals(100L, cash());
        choose(2);
        assertEquals(20, screen());
        assertEquals("NO SAVED GAME", ((String[]) get("menuItems"))[1]);

        choose(3);
        assertEquals("how to play", 23, screen());
        key(BACK);
        choose(4);
        // About has five pages on screen 24. FIRE on the last one returns to the title screen 20.
        for (int page = 0; page < 5; page++) {
            assertEquals("about, page " + page, 24, screen());
            key(FIRE);
        }
        assertEquals(20, screen());
        choose(5);
        assertEquals("the bank page", 43, screen());
        key(BACK);
        assertEquals(20, screen());
    }

    @Test
    public void h_theShopSellsLivesTreasuresAndRandomLevelsForGameCashAfterAsking() {
        choose(0);
        fireUntil(21);
        // Map spot 1 is the shop, screen 37.
        spot(1);
        assertEquals(37, screen());
        int lives0 = (Integer) get("lives");
        set("cash", 9000L);
        key(FIRE);
        assertEquals("not enough cash: no life", lives0, get("lives"));
        assertEquals(9000L, cash());
        key(FIRE);
        set("cash", 3000000L);
        int lives = (Integer) get("lives");
        key(FIRE);
        assertEquals(lives + 1, get("lives"));
        assertEquals(2990000L, cash());
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertEquals("the treasure list", 39, screen());
        key(DOWN);
        key(FIRE);
        assertEquals(40, screen());
        key(LEFT);
        key(FIRE);
        // The second treasure marks levelCleared[1] and costs $3000.
        assertTrue(((boolean[]) get("levelCleared"))[1]);
        assertEquals("the second treasure costs $3000", 2987000L, cash());
        key(FIRE);
        key(BACK);
        // The random level is refused once with FIRE, then bought with LEFT and FIRE for $1500000.
        // Bit 0x80 of highScore is map spot 7, where test l plays it.
        key(DOWN);
        key(FIRE);
        key(FIRE);
        assertEquals("no: nothing bought", 2987000L, cash());
        key(FIRE);
        key(LEFT);
        key(FIRE);
        assertEquals(1487000L, cash());
        assertTrue(((Integer) get("highScore") & 0x80) != 0);
        key(FIRE);
        key(BACK);
        assertEquals(21, screen());
    }

    /** Ends the running bonus game of the world as won, through each game's own winning state. */
    static void winBonus(int world) {
        // The canvas is fetched once. Each case writes the fields that world's bonus game checks
        // to decide a win.
        Object canvas = canvas();
        switch (world) {
            case 0: // the creature was hit ten times
                set("animTick", 20);
                Phone.set(canvas, "subState", 3);
                break;
            case 1: // the catching hero was hit ten times: four bursts, then the end
                Phone.call(canvas, "initBalls");
                set("phaseTimer", 2);
                set("phase2", 2);
                // Waits for phaseTimer to reach 6, then expects the second ball to have been
                // placed by a later burst.
                Phone.waitUntil(() -> (Integer) get("phaseTimer") >= 6, 5000);
                assertNotEquals("the second burst", 0, Phone.get(((Object[]) get("balls"))[1], "posX"));
                break;
            case 3: // the slot machine was hit ten times
                set("phaseTimer", 10);
                set("phase2", 3);
                break;
            case 2: // the wall came down twenty rows and its bricks are gone
                set("hitCount", 20);
                clearBoard();
                break;
            default: // five points against the paddle
                set("hitCount", 5);
        }
    }

    @Test
    public void i_afterEachWorldsTenthLevelComeItsBonusGameAndThenTheNextWorld() {
        set("cash", 5000000L);
        // The map spots of worlds 0 to 4. The bits of highScore record which spots are open.
        int[] slots = {0, 2, 4, 5, 6};
        for (int world = 0; world < 5; world++) {
            // At $999999 the fifth world's spot shows text 211 and leaves currentLevel at 12. FIRE
            // dismisses the message, and the cash is raised before the spot is chosen again.
            if (world == 4) {
                set("cash", 999999L);
                set("currentLevel", 12);
                spot(slots[world]);
                assertEquals("the fifth world's fee is refused", ((String[]) get("texts"))[211], Phone.get(canvas(), "messageText"));
                assertEquals("and the game stays where it was", 12, get("currentLevel"));
                key(FIRE);
                assertEquals(21, screen());
                set("cash", 5000000L);
            }
            spot(slots[world]);
            fireUntil(49);
            key(FIRE);
            launch();
            set("currentLevel", world * 10 + 9);
            if (world == 4) { // the fifth world's collection is completed by this level's treasure
                // With levels 40 to 49 marked and clearedLevels[4] cleared, this level's treasure
                // completes the collection. Screen 38 then shows text 81.
                Arrays.fill((boolean[]) get("levelCleared"), 40, 50, true);
                ((boolean[]) get("clearedLevels"))[4] = false;
                set("nextSpawnTick", 0);
                clearBoard();
                fireUntil(38);
                assertEquals(((String[]) get("texts"))[81], Phone.get(canvas(), "messageText"));
            }
            clearBoard();
            // FIRE is pressed through every screen between the cleared board and bonusMode.
            Phone.waitUntil(() -> {
                if (!(Boolean) get("bonusMode")) {
                    Phone.press(FIRE);
                    frames(3);
                }
                return (Boolean) get("bonusMode");
            }, 30000);
            launch();
            assertEquals(world, get("worldIndex"));
            if (world != 2) { // the wall keeps its attack period there
                assertEquals("no lost balls or opponent points at the start", 0, get("bonusCounter"));
            }
            winBonus(world);
            fireUntil(21);
            // Winning worlds 0 to 3 opens the next world's bit in highScore. Winning world 4 shows
            // the ending.
            if (world < 4) {
                assertTrue("the next world is open", ((Integer) get("highScore") & 1 << slots[world + 1]) != 0);
            }
        }
        assertTrue("the ending was shown", (Boolean) get("endingShown"));
    }

    @Test
    public void j_theTitleKeyCombinationsUnlockEverythingAndGiveEndlessLives() {
        key(BACK);
        assertEquals(20, screen());
        // "*#13" typed on the title screen sets all eight bits of highScore (255) and allUnlocked.
        // "*#79" sets lifeLoss to 0.
        Phone.type("*#13");
        frames(2);
        assertEquals(255, get("highScore"));
        assertEquals(true, get("allUnlocked"));
        Phone.type("*#79");
        frames(2);
        assertEquals(0, get("lifeLoss"));
    }

    @Test
    public void k_theChallengeSeriesPlaysThePaddleMastersForPrizes() {
        choose(0);
        waitForScreen(21);
        // Spot 3 is the challenge series (screen 45), played in bonusMode against a boss paddle
        // from worldIndex 5.
        spot(3);
        assertEquals(45, screen());
        key(FIRE);
        launch();
        assertEquals(true, get("bonusMode"));
        assertEquals(5, get("worldIndex"));
        assertNotNull("the opponent's paddle", get("boss"));
        long before = cash();
        int prize = (Integer) get("bonusPoints");
        set("hitCount", 5);
        waitForScreen(61);
        assertEquals(before + prize, cash());
        key(FIRE);
        launch();
        assertEquals("the next master", 6, get("worldIndex"));
        pauseMenu(2);
        waitForScreen(20);
    }

    @Test
    public void l_boughtRandomLevelsAreGenerated() {
        choose(0);
        waitForScreen(21);
        // Spot 7 plays the random level bought in test h. The generator's ready flag and a
        // breakableCount of at least 30 show the board was generated.
        spot(7);
        launch();
        assertEquals(true, Phone.get(Phone.suiteClass("BoardGenerator"), "ready"));
        assertTrue((Integer) Phone.get(Phone.suiteClass("Board"), "breakableCount") >= 30);
        pauseMenu(2);
        waitForScreen(20);
    }

    @Test
    public void m_exitAsksThenSavesAndTheNextStartContinuesTheGame() throws Exception {
        int level = (Integer) get("highestLevel");
        assertTrue(level > 0);
        // Exit, entry 6, asks on screen 40. LEFT and FIRE answer yes, saving the game and
        // returning to the emulator's launcher.
        choose(6);
        assertEquals(40, screen());
        key(LEFT);
        Phone.press(FIRE);
        Phone.waitUntil(() -> Phone.midlet() != null && Phone.midlet().getClass().getSimpleName().equals("Launcher"), 5000);
        // start the game again, as the launcher's Start does
        Phone.call(Phone.get(Class.forName("org.microemu.app.Common"), "instance"), "initMIDlet", true);
        Phone.waitUntil(() -> Phone.midlet().getClass().getName().equals("cMIDlet"), 5000);
        Class<?> before = game;
        // game is reassigned, so every helper from here on reads the new copy, whose only source
        // of progress is the save.
        game = Phone.suiteClass("GameScreen");
        assertNotSame("a fresh copy of the game, which knows only the save", before, game);
        waitForScreen(20);
        frames(2);
        assertEquals("CONTINUE", ((String[]) get("menuItems"))[1]);
        assertEquals(level, get("highestLevel"));
    }

    @Test
    public void n_theSmsTaskReceivesOneMessageOnItsAddressAndSendsToAGivenOne() throws Exception {
        Class<?> sms = Phone.suiteClass("SmsTask");
        // Each pass starts SmsTask on its own thread and sends it one text message on port 5000.
        // It then waits for finished. Texts under five characters get resultCode -20, and the
        // others get 0.
        for (String text : new String[] {"HELLO PHONE", "HI"}) {
            Phone.set(sms, "finished", false);
            new Thread((Runnable) sms.getDeclaredConstructor().newInstance()).start();
            Phone.pause(300);
            MessageConnection out = (MessageConnection) Connector.open("sms://+5550100:5000");
            TextMessage message = (TextMessage) out.newMessage("text");
            message.setPayloadText(text);
            out.send(message);
            out.close();
            Phone.waitUntil(() -> (Boolean) Phone.get(sms, "finished"), 5000);
            assertEquals(text, Phone.get(sms, "received"));
            assertEquals("a message under five characters is refused", text.length() < 5 ? -20 : 0, Phone.get(sms, "resultCode"));
        }
        Phone.set(sms, "finished", false);
        // With address and payload set, the task sends instead. The message is then read back
        // through a server connection on port 5001.
        Phone.set(sms, "address", "sms://+5550100:5001");
        Phone.set(sms, "payload", "HELLO SERVER");
        new Thread((Runnable) sms.getDeclaredConstructor().newInstance()).start();
        Phone.waitUntil(() -> (Boolean) Phone.get(sms, "finished"), 5000);
        assertEquals("sent", 0, Phone.get(sms, "resultCode"));
        MessageConnection in = (MessageConnection) Connector.open("sms://:5001");
        assertEquals("HELLO SERVER", ((TextMessage) in.receive()).getPayloadText());
        in.close();
    }
}
