/*
 * Checks GameMidlet's game rules by calling its canvas and current level directly with the game
 * loop stopped, so results do not depend on timing. Setup starts the MIDlet once, waits for the
 * canvas and for the static gameState to reach 2, then clears running; each test then starts a
 * fresh level 1 game and keeps its level object. Balls are told apart by which GameScreen image
 * array they share, and score and images live as statics on GameScreen. Tests cover ball splitting
 * and combos, items, time-up, loading all levels, the record-store layout, and the score upload
 * against a local HTTP server.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import phone.Phone;

/** The rules the jobs rest on, with the game loop stopped: balls, items, time-up, levels, the record store, the upload. */
public class EdEddEddyRulesTest {
    static Object canvas;
    static Class<?> screen;
    Object game;

    @BeforeClass
    public static void start() {
        Phone.start("GameMidlet");
        Phone.waitUntil(() -> Phone.get(Phone.midlet(), "game") != null, 5000);
        canvas = Phone.get(Phone.midlet(), "game");
        // gameState is static on the canvas class; once it reads 2, clearing running stops the
        // loop and the pause lets it notice before tests call in.
        Phone.waitUntil(() -> (Short) Phone.get(canvas.getClass(), "gameState") == 2, 10000);
        Phone.set(canvas, "running", false);
        Phone.pause(300);
        screen = Phone.suiteClass("GameScreen");
    }

    @Before
    public void newGame() {
        // Runs before each test, so every test gets a new level object at level 1.
        Phone.call(canvas, "startGame", 1);
        game = Phone.get(canvas, "currentLevel");
    }

    static int num(Object o, String field) {
        return (Integer) Phone.get(o, field);
    }

    List<Object> active(String images) {
        List<Object> found = new ArrayList<>();
        for (Object b : (Object[]) Phone.get(game, "balls")) {
            // A ball's size is its frames array, compared by identity with GameScreen's arrays;
            // inactive slots are skipped.
            if ((Boolean) Phone.get(b, "active") && Phone.get(b, "frames") == Phone.get(screen, images)) {
                found.add(b);
            }
        }
        return found;
    }

    void pop(Object ball, boolean byPlayer) {
        // byPlayer false stands for a pop not credited to the player, as the hedgehog case below
        // shows.
        Phone.call(game, "onBallHit", ball, true, byPlayer);
    }

    @Test
    public void ballsSplitBigToMediumToSmallToTinyAndScoreWithCombos() {
        // A big ball pays 50 and leaves two mediums.
        pop(active("ball1Images").get(0), true);
        assertEquals(50, Phone.get(screen, "score"));
        List<Object> medium = active("ball2Images");
        assertEquals(2, medium.size());
        pop(medium.get(0), true);
        pop(medium.get(1), true);
        // The first medium pays 100 and the second, as a combo, 200: 50 + 100 + 200 = 350, leaving
        // four small balls.
        assertEquals("the second medium pays double", 50 + 100 + 200, Phone.get(screen, "score"));
        List<Object> small = active("ball3Images");
        assertEquals(4, small.size());
        // A pop not by the player adds nothing, and the same ball object turns into a tiny one
        // instead of a new ball being made.
        pop(small.get(0), false);
        assertEquals("a hedgehog's pop scores nothing", 350, Phone.get(screen, "score"));
        Object tiny = small.get(0);
        assertTrue((Boolean) Phone.get(tiny, "active"));
        assertSame(Phone.get(screen, "ball4Images"), Phone.get(tiny, "frames"));
        // Popping the tiny ball pays 75, so 350 + 75 = 425, and the ball goes inactive with no
        // further split.
        pop(tiny, true);
        assertEquals(425, Phone.get(screen, "score"));
        assertFalse((Boolean) Phone.get(tiny, "active"));
    }

    @Test
    public void itemsChangeTheWeaponTimeLivesAndScore() {
        Object hero = Phone.get(game, "player");
        // Items 2 to 6 set the player's weapon mode to 0 to 4 in turn.
        int[][] weapons = {{2, 0}, {3, 1}, {4, 2}, {5, 3}, {6, 4}};
        for (int[] w : weapons) {
            Phone.call(game, "collectItem", w[0]);
            assertEquals(w[1], num(hero, "mode"));
        }
        int time = num(game, "timeLeft");
        // Item 7 adds 15000 to timeLeft.
        Phone.call(game, "collectItem", 7);
        assertEquals(time + 15000, num(game, "timeLeft"));
        // Items 8 to 12 add the paired points to GameScreen's score.
        int[][] points = {{8, 50}, {9, 25}, {10, 75}, {11, 10}, {12, 100}};
        for (int[] p : points) {
            int score = (Integer) Phone.get(screen, "score");
            Phone.call(game, "collectItem", p[0]);
            assertEquals(score + p[1], Phone.get(screen, "score"));
        }
        // Items 13 to 16 together set a freeze of 15, a shield flash of 30, a slow timer of 120,
        // and raise lives from the starting 3 to 4.
        Phone.call(game, "collectItem", 13);
        Phone.call(game, "collectItem", 14);
        Phone.call(game, "collectItem", 15);
        Phone.call(game, "collectItem", 16);
        assertEquals(15, num(game, "freezeTimer"));
        assertEquals("shield", 30, num(hero, "flashTimer"));
        assertEquals(4, num(game, "lives"));
        assertEquals(120, num(game, "slowTimer"));
    }

    @Test
    public void timeUpCostsALifeOnlyOutsideTheBonusStage() {
        // One time-up takes lives from the starting 3 to 2.
        Phone.call(game, "timeUp");
        assertEquals(2, num(game, "lives"));
        // In bonus mode time-up leaves lives at 2.
        Phone.set(game, "bonusMode", true);
        Phone.call(game, "timeUp");
        assertEquals(2, num(game, "lives"));
        Phone.set(game, "bonusMode", false);
        Phone.set(game, "lives", 1);
        Phone.call(game, "timeUp");
        // Fifty frames at step 0 let the time-up on the last life run through to game-over state
        // 5.
        for (int i = 0; i < 50; i++) {
            Phone.call(game, "update", 0);
        }
        assertEquals("the last life's time-up ends the game", 5, num(game, "state"));
    }

    @Test
    public void everyLevelReadsWholeWithBallsAndLevelOneHasNoBlocksForTheTutorial() {
        // Levels 1 to 25 are each loaded in turn; every wall must be read in, and level 1 has
        // none.
        for (int level = 1; level <= 25; level++) {
            Phone.call(game, "loadLevel", level);
            Object[] walls = (Object[]) Phone.get(game, "bouncers");
            for (Object w : walls) {
                assertNotNull("level " + level, w);
            }
            if (level == 1) {
                assertEquals(0, walls.length);
            }
            int big = active("ball1Images").size(), medium = active("ball2Images").size();
            assertTrue("level " + level, big + medium + active("ball3Images").size() > 0);
            // Each big ball can split into four and each medium into two, so two bigs and one
            // medium need ballCount of at least 10.
            assertTrue("level " + level + " has room for every split", num(game, "ballCount") >= 4 * big + 2 * medium);
            // Positions carry 8 fraction bits, so the floor at 120 is 120 << 8 = 30720.
            assertEquals("the hero stands on the floor", 120 << 8, num(Phone.get(game, "player"), "worldY"));
        }
    }

    @Test
    public void clearingTheLastLevelLeadsToTheEndingAndUnlocksNothing() {
        Phone.set(canvas, "maxLevel", 1);
        Phone.set(game, "level", 25);
        // endLevel on level 25 with stateTimer cut to 2 lets 30 frames reach the next state: level
        // 26 and ending state 8, with maxLevel left at 1.
        Phone.call(game, "endLevel");
        Phone.set(game, "stateTimer", 2);
        for (int i = 0; i < 30; i++) {
            Phone.call(game, "update", 0);
        }
        assertEquals(26, num(game, "level"));
        assertEquals("the ending", 8, num(game, "state"));
        assertEquals(1, num(canvas, "maxLevel"));
    }

    @Test
    public void recordStoreKeepsSoundUnlockNameBestScoreAndTheTable() throws Exception {
        // 950 and 5000 enter the table, and 100 is too low to count as a high score.
        Phone.call(canvas, "insertHighScore", 950, "Rolf");
        Phone.call(canvas, "insertHighScore", 5000, "Kevin");
        assertFalse((Boolean) Phone.call(canvas, "isHighScore", 100));
        Phone.set(canvas.getClass(), "musicEnabled", false);
        Phone.set(canvas, "maxLevel", 7);
        Phone.set(canvas.getClass(), "usingDefaultName", false);
        Phone.set(canvas, "bestScore", 5000);
        Phone.set(canvas, "playerName", "Kevin");
        Phone.call(canvas, "saveScores", "EdEddEddy");
        // Record 1 holds the settings and then the table; the store is closed once its bytes are
        // read.
        RecordStore store = RecordStore.openRecordStore("EdEddEddy", false);
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Fields in order: music flag false, a flag that reads true, maxLevel 7, usingDefaultName
        // false, best score 5000, then the player's name.
        assertFalse(in.readBoolean());
        assertTrue(in.readBoolean());
        assertEquals(7, in.readInt());
        assertFalse(in.readBoolean());
        assertEquals(5000, in.readInt());
        assertEquals("Kevin", in.readUTF());
        String[] names = new String[10];
        int[] scores = new int[10];
        // Ten name and score pairs follow, stored from the last rank to the first, so the loop
        // fills slot 9 first.
        for (int i = 9; i >= 0; i--) {
            names[i] = in.readUTF();
            scores[i] = in.readInt();
        }
        assertEquals("Kevin", names[0]);
        assertEquals(5000, scores[0]);
        assertEquals("Rolf", names[2]);
        assertEquals(950, scores[2]);
        // Ranks not taken by inserted scores hold the table's own values, and the lowest reads
        // 300.
        assertEquals(300, scores[9]);

        // Changing the fields first shows loadScores restores maxLevel, the music flag and the
        // table from the store.
        Phone.set(canvas, "maxLevel", 1);
        Phone.set(canvas.getClass(), "musicEnabled", true);
        Phone.set(canvas, "highScores", new int[10]);
        Phone.call(canvas, "loadScores", "EdEddEddy");
        assertEquals(7, num(canvas, "maxLevel"));
        assertFalse((Boolean) Phone.get(canvas.getClass(), "musicEnabled"));
        assertEquals(950, ((int[]) Phone.get(canvas, "highScores"))[2]);
    }

    @Test
    public void uploadSendsTheXoredRequestAndShowsTheRankAndListOrTheError() throws Exception {
        // One-element arrays let the handler read and change request and reply settings between
        // uploads.
        byte[][] request = new byte[1][];
        boolean[] empty = {false};
        int[][] answer = {{200, 1}};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int c; (c = exchange.getRequestBody().read()) != -1; ) {
                bytes.write(c);
            }
            request[0] = bytes.toByteArray();
            bytes.reset();
            DataOutputStream out = new DataOutputStream(bytes);
            // The reply is a long, a status int, the rank or -1, a message, a count of pairs, then
            // that many name and score pairs.
            out.writeLong(0);
            out.writeInt(answer[0][1]);
            out.writeInt(empty[0] ? -1 : 3);
            out.writeUTF("ok");
            out.writeInt(empty[0] ? 0 : 2);
            for (String s : empty[0] ? new String[0] : new String[] {"Nazz", "900", "Ann", "800"}) {
                out.writeUTF(s);
            }
            // answer[0][0] is the HTTP status and answer[0][1] the status int written in the body.
            exchange.sendResponseHeaders(answer[0][0], bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        server.start();
        // The server listens on a free local port, and the canvas is pointed at it.
        Phone.set(canvas, "uploadUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        Phone.set(canvas, "running", true);
        Phone.set(canvas, "selectedCharacter", 2);
        // Upload slot 1 with names "game" and "portal" and the entry Ann with 800; gameState 10
        // marks that the result lines are ready.
        Phone.call(canvas, "prepareUpload", 1, "game", "portal", "Ann", "800");
        Phone.waitUntil(() -> (Short) Phone.get(canvas.getClass(), "gameState") == 10, 5000);
        // Rank 3 is shown, then a blank line, then each pair numbered from 1.
        assertEquals("Your rank: 3,,1. Nazz 900,2. Ann 800", String.join(",", (String[]) Phone.get(canvas, "lines")));
        assertTrue((Boolean) Phone.get(canvas.getClass(), "usingDefaultName"));

        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(request[0]));
        assertEquals(1, in.readInt());
        assertEquals("portal", in.readUTF());
        assertEquals("game", in.readUTF());
        // After the int and two plain strings, every remaining byte is XORed with the key, indexed
        // by its position in the whole request; XOR again restores it in place, and the stream
        // reads the same array.
        byte[] key = "UPLOAD_KEY_PLACEHOLDER".getBytes();
        for (int i = request[0].length - in.available(); i < request[0].length; i++) {
            request[0][i] ^= key[i % key.length];
        }
        // The decoded body holds three name and value pairs: player name, score and character.
        for (String s : new String[] {"playerName", "Ann", "score", "800", "ep-gameCharacter", "2"}) {
            assertEquals(s, in.readUTF());
        }

        // A rank of -1 with no pairs gives no lines at all, not the error.
        empty[0] = true;
        Phone.set(canvas.getClass(), "gameState", (short) 3);
        Phone.call(canvas, "prepareUpload", 2, "game", "portal", "", "");
        Phone.waitUntil(() -> (Short) Phone.get(canvas.getClass(), "gameState") == 10, 5000);
        assertEquals("an empty board is no error", 0, ((String[]) Phone.get(canvas, "lines")).length);

        // Status 200 with body status 0, and status 201 with body status 1, both give the error
        // text.
        for (int[] refused : new int[][] {{200, 0}, {201, 1}}) {
            answer[0] = refused;
            Phone.set(canvas.getClass(), "gameState", (short) 3);
            Phone.call(canvas, "prepareUpload", 2, "game", "portal", "", "");
            Phone.waitUntil(() -> (Short) Phone.get(canvas.getClass(), "gameState") == 10, 5000);
            assertEquals("Could not reach the score server", String.join(" ", (String[]) Phone.get(canvas, "lines")));
        }

        // With the server stopped the connection fails and the same error text is shown.
        server.stop(0);
        Phone.set(canvas.getClass(), "gameState", (short) 3);
        Phone.call(canvas, "prepareUpload", 2, "game", "portal", "", "");
        Phone.waitUntil(() -> (Short) Phone.get(canvas.getClass(), "gameState") == 10, 5000);
        assertEquals("Could not reach the score server", String.join(" ", (String[]) Phone.get(canvas, "lines")));
        // running is cleared again so later tests find the loop stopped.
        Phone.set(canvas, "running", false);
    }
}
