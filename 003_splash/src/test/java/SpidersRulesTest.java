/*
 * Drives the Spiders game through the Phone helper, reading and writing the canvas's fields and
 * calling its methods by name, so each rule is checked without going through the menus. The MIDlet
 * is started once and its SpiderCanvas is shared by every test. Helpers fetch a level object by
 * index, record a score through the name-entry screen, and read a level's five-rank table. Tests
 * that load a level call returnToMenu, and the name-entry test clears inNameEntry, so the canvas
 * is back out of play for the next test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

import phone.Phone;

/** The rules the jobs of Spiders rest on: the score table's order, the name-entry keys, feeding and pushing. */
public class SpidersRulesTest {
    /**
     * Set once in start and shared by all tests, so each test sees the state the previous one
     * left.
     */
    static Displayable canvas;

    @BeforeClass
    public static void start() {
        Phone.start("Spiders");
        // Waits up to 10000 ms for a displayable named SpiderCanvas and keeps it.
        canvas = Phone.waitFor("SpiderCanvas", 10000);
    }

    static Object level(int i) {
        return ((Object[]) Phone.get(canvas, "levels"))[i];
    }

    /**
     * Reuses the canvas's single nameEntryScreen: setResult fills it with the level, the score and
     * the score's text as the name, and saveScore files it into that level's table.
     */
    static void record(Object level, long score) {
        Object entry = Phone.get(canvas, "nameEntryScreen");
        Phone.call(entry, "setResult", level, score, String.valueOf(score), false);
        Phone.call(canvas, "saveScore", entry);
    }

    /**
     * Ranks run from 1 to 5, so rank r lands in slot r - 1; a rank with no score reads as an empty
     * string.
     */
    static String[] table(int level) {
        String[] values = new String[5];
        for (int rank = 1; rank <= 5; rank++) {
            values[rank - 1] = (String) Phone.get(Phone.call(Phone.get(canvas, "settings"), "getEntry", level, rank), "value");
        }
        return values;
    }

    @Test
    public void scoreTableKeepsTheBestFiveHigherFirstOrLowerFirstOnALockedLevel() {
        // Six scores go into level 2, which keeps the best five highest first, so 10 is dropped
        // and 60 leads.
        for (long score : new long[] {30, 10, 50, 20, 40, 60}) {
            record(level(2), score);
        }
        assertArrayEquals(new String[] {"60", "50", "40", "30", "20"}, table(2));
        // Level 0 sorts lowest first, so three scores fill ranks 1 to 3 as 10, 30, 50 and leave
        // ranks 4 and 5 empty.
        for (long score : new long[] {30, 10, 50}) {
            record(level(0), score);
        }
        assertArrayEquals(new String[] {"10", "30", "50", "", ""}, table(0));
    }

    @Test
    public void nameEntryKeysTapCaseDeleteAndStopAtTenLetters() {
        Phone.call(canvas, "showScore", level(2), 5L, "5", false);
        Object entry = Phone.get(canvas, "nameEntryScreen");
        Phone.type("22");
        // The pause lets the multi-tap letter from "22" settle, so the next 2 starts a new letter
        // instead of cycling on.
        Phone.pause(900);
        Phone.type("2*3#0");
        assertEquals("BAd +", Phone.call(entry, "getName"));
        // Key 1 deletes the last character, turning "BAd +" into "BAd ".
        Phone.type("1");
        assertEquals("BAd ", Phone.call(entry, "getName"));
        // Each key differs from the one before, so each adds a letter: "BAd " plus a, d, g, j, m,
        // p reaches ten characters, then t, w, a and d each replace the tenth, ending on d.
        Phone.type("2345678923");
        assertEquals("a letter past ten replaces the last", "BAd adgjmd", Phone.call(entry, "getName"));
        Phone.set(canvas, "inNameEntry", false);
    }

    @Test
    public void feederFoodRefillsASpiderInReachAndStarvedSpidersLeave() {
        // Level index 2 is the feeder game, which starts with three spiders, as the wait for two
        // shows.
        Phone.call(canvas, "loadLevelAt", 2);
        Object world = Phone.get(canvas, "world");
        Object[] spiders = (Object[]) Phone.get(world, "sprites");
        Object food = Phone.get(world, "food");
        // Moving the food to -100, -100 keeps every spider away from it while spider 1 starves.
        Phone.set(food, "x", -100);
        Phone.set(food, "y", -100);
        Phone.set(spiders[1], "energy", 1L);
        Phone.waitUntil(() -> ((Object[]) Phone.get(world, "sprites")).length == 2, 3000);
        // Spider 0 gets a huge energy so it cannot starve during the waits below; the food is then
        // placed on its position.
        Phone.set(spiders[0], "energy", 1000000L);
        Phone.set(food, "x", Phone.call(spiders[0], "getX"));
        Phone.set(food, "y", Phone.call(spiders[0], "getY"));
        Phone.waitUntil(() -> (Long) Phone.get(spiders[0], "energy") > 1000000L, 3000);
        assertTrue((Long) Phone.get(spiders[0], "energy") > 1000000L);
        // The eaten food jumps to a new spot, so it no longer sits on the spider.
        assertNotEquals(Phone.call(spiders[0], "getX") + "," + Phone.call(spiders[0], "getY"),
                Phone.get(food, "x") + "," + Phone.get(food, "y"));
        assertEquals(2, ((Object[]) Phone.get(world, "sprites")).length);
        Phone.call(canvas, "returnToMenu");
    }

    @Test
    public void feederSpidersStarveForTheTimeThatPassedOnce() {
        Phone.call(canvas, "loadLevelAt", 2);
        Object world = Phone.get(canvas, "world");
        // Returning to the menu stops the game loop, and the pause lets it settle, so only the two
        // move calls below change the spider.
        Phone.call(canvas, "returnToMenu");
        Phone.pause(100);
        Object spider = ((Object[]) Phone.get(world, "sprites"))[0];
        int framePause = (Integer) Phone.get(Phone.get(world, "timer"), "framePause");
        Phone.set(spider, "energy", 1000000L);
        Phone.set(spider, "lastUpdate", 0L);
        Phone.set(spider, "pending", 0L);
        Phone.set(spider, "stopped", false);
        // Two calls at times 150 and 200 must charge energy once for 200 time units in all, not
        // 150 + 200; with a framePause of 50 the energy would end at 1000000 - 5000.
        Phone.call(spider, "move", 1, 150L);
        Phone.call(spider, "move", 1, 200L);
        assertEquals(1000000L - 200 * framePause / 2, Phone.get(spider, "energy"));
    }

    @Test
    public void pusherScoresOnlyWhileASpiderIsOnTheButton() {
        // Level index 4 is the pusher; after 300 ms with no spider on the button the score must
        // still be 0.
        Phone.call(canvas, "loadLevelAt", 4);
        Object world = Phone.get(canvas, "world");
        Phone.pause(300);
        assertEquals(0L, Phone.get(world, "score"));
        Object spider = ((Object[]) Phone.get(world, "sprites"))[0];
        // Sprite coordinates are kept at 1000 times the target's units, so multiplying puts spider
        // 0 on the button.
        Phone.set(spider, "x", (Integer) Phone.get(world, "targX") * 1000);
        Phone.set(spider, "y", (Integer) Phone.get(world, "targY") * 1000);
        Phone.waitUntil(() -> (Long) Phone.get(world, "score") > 0, 3000);
        assertTrue((Long) Phone.get(world, "score") > 0);
        Phone.call(canvas, "returnToMenu");
    }
}
