/*
 * Plays the game end to end through Phone, each test starting a fresh headless run and stepping it
 * tick by tick with key presses, then reading GameMidlet's static fields, painted pixels, record
 * stores and printed output by reflection. Most tests reach their starting point with Phone's
 * toMenu, play and choose, which depend on the page and choice values read back from the game.
 * Restarts through Phone.start(Phone.stores()) reuse the record stores of the run before, so saved
 * data can be checked. The helpers at the end locate piles and the hooligan by scanning the game's
 * arrays, and the catalog test serves stub files from a local HTTP server run as a child process.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of the game, played from where a player starts it. */
public class JobsTest {
    private static final int FIRE = Canvas.FIRE;
    /**
     * Soft keys are sent as raw key codes through press, while FIRE and the arrows go through
     * pressAction, which maps a game action to this canvas's code first.
     */
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    @Test
    public void startLoadsThenShowsTheTitle() throws Exception {
        // One tick after start the game is in mode 1 and the sampled pixels already match fixed
        // colours; the title page (page 0) comes only after loading, so up to 100 ticks are
        // allowed.
        Phone phone = Phone.start();
        phone.tick();
        assertEquals(1, phone.game("mode"));
        assertEquals(0xCC3322, phone.pixel(120, 160));
        assertEquals(0x02A3E9, phone.pixel(15, 300));
        // tickUntil also wakes the emulator's timer on every turn, so tasks scheduled during
        // loading run while the test ticks.
        phone.tickUntil(() -> phone.page() == 0, 100);
        assertEquals(43, phone.game("currentMusic"));
        assertNotNull(phone.get("TaskScheduler", "headerImage"));
        // pageSlots[0] is the slot of the base page, the same index page() reads, and the title's
        // slot has its first blink flag set.
        assertTrue(((boolean[][]) phone.get("GameMidlet", "slotBlink"))[((int[]) phone.get("GameMidlet", "pageSlots"))[0]][0]);
    }

    @Test
    public void mainMenuCyclesPicksAndGoesBack() throws Exception {
        Phone phone = Phone.start();
        phone.toMenu();
        assertEquals(1, phone.page());
        assertEquals(Arrays.asList("Start", "Scores", "Options", "Help", "About", "Quit"),
                Arrays.asList((String[]) phone.get("GameMidlet", "choiceLabels")));
        // One RIGHT starts a choice change: choiceMode is 1 and the stage figure shows phase 2,
        // not flipped, until the change ends and choiceMode falls back to 0.
        phone.pressAction(Canvas.RIGHT);
        assertEquals(1, phone.game("choiceMode"));
        Object figure = phone.get("GameMidlet", "stageView");
        assertEquals(2, Phone.num(figure, "phase"));
        assertFalse((Boolean) Phone.of(figure, "flipped"));
        phone.tickUntil(() -> phone.game("choiceMode") == 0, 20);
        // From the first entry one RIGHT lands on value 6, which opens page 11; RIGHT_SOFT returns
        // to the menu with the cursor still on 6, and a second RIGHT_SOFT goes back to the title.
        assertEquals(6, phone.choice());
        phone.pressAction(FIRE);
        phone.settle();
        assertEquals(11, phone.page());
        phone.press(RIGHT_SOFT);
        phone.settle();
        assertEquals(1, phone.page());
        assertEquals(6, phone.choice());
        phone.press(RIGHT_SOFT);
        phone.settle();
        assertEquals(0, phone.page());
    }

    @Test
    public void levelListReportsAndLoadsTheLevel() throws Exception {
        Phone phone = Phone.start();
        phone.toMenu();
        phone.choose(1);
        assertEquals(7, phone.page());
        // A fresh run lists a single level.
        assertArrayEquals(new String[] {"Level 1"}, (String[]) phone.get("GameMidlet", "choiceLabels"));
        // Called only to empty the output buffer, so the later contains check sees what this level
        // start printed.
        Phone.output();
        phone.pressAction(FIRE);
        phone.tickUntil(() -> phone.game("mode") == 1, 100);
        // The load runs in mode 1 with screen style 0, and the level is ready when the page is -1
        // and mode is 2.
        assertEquals(0, phone.game("loadScreenStyle"));
        phone.tickUntil(() -> phone.page() == -1 && phone.game("mode") == 2, 200);
        // The first list entry reports as level 0 with 0% progress and no score.
        assertTrue(Phone.output().contains("Portal: progress 0%, score 0, level 0"));
        assertEquals(1, phone.game("gameState"));
        // The clock counts ticks; RulesTest shows 12 ticks per second, so 180 * 12 = 2160 ticks is
        // 180 seconds.
        assertEquals(180 * 12, phone.game("timeLeft"));
    }

    @Test
    public void playSweepsTransformsAndBlowsTheHooliganAway() throws Exception {
        Phone phone = Phone.start();
        phone.play(1);
        Object player = phone.player();
        int ground = Phone.num(player, "y");
        // Piles are swept from column 25 rightwards, every second column, until powerMode leaves
        // 0; sweeping leaves the player at the height he started on.
        for (int x = 25; Phone.num(player, "powerMode") == 0; x += 2) {
            sweep(phone, x);
        }
        assertEquals(ground, Phone.num(player, "y"));
        assertEquals(0xEE3322, phone.pixel(3, 4));
        assertEquals(1, Phone.num(player, "powerMode"));
        assertEquals(44, phone.game("currentMusic"));
        assertEquals(100, phone.game("scoreTrash"));
        Object hooligan = hooligan(phone);
        // While player and hooligan are more than half a tile apart (32768 in 16.16 fixed point)
        // the player steps one tick towards him, otherwise he strikes with FIRE and four ticks
        // pass; 200 rounds are the limit.
        for (int i = 0; phone.game("targetsLeft") > 0; i++) {
            assertTrue("hooligan still standing", i < 200);
            int dx = Phone.num(hooligan, "x") - Phone.num(player, "x");
            if (Math.abs(dx) > 32768) {
                // The key is held for exactly one tick, so each round moves the player a single
                // step.
                int key = phone.code(dx > 0 ? Canvas.RIGHT : Canvas.LEFT);
                phone.hold(key);
                phone.tick();
                phone.release(key);
            } else {
                phone.pressAction(FIRE);
                phone.tick(4);
            }
        }
        // Knocking out the last target wins: gameState 2 with newLevelPending set, where the
        // time-out test sees gameState 2 with it clear.
        assertEquals(0, Phone.num(hooligan, "hitsLeft"));
        assertTrue(Arrays.asList((String[]) phone.get("GameMidlet", "floatTexts")).contains("10"));
        assertEquals(2, phone.game("gameState"));
        assertTrue((Boolean) phone.get("GameMidlet", "newLevelPending"));
    }

    @Test
    public void tutorialBoxesUnlockSweepingAndFlying() throws Exception {
        Phone phone = Phone.start();
        // play(0) starts the first level, where sweeping (1) and flying (2) are still locked.
        phone.play(0);
        assertFalse((Boolean) phone.call("GameMidlet", "isUnlocked", 1));
        assertFalse((Boolean) phone.call("GameMidlet", "isUnlocked", 2));
        // Reaching column 4 opens a text box (gameState 4) and takes a second page slot; FIRE
        // closes it and unlocks sweeping.
        phone.walkTo(4);
        assertEquals(4, phone.game("gameState"));
        assertTrue(((String[]) phone.get("GameMidlet", "textLines"))[0].startsWith("Behold a pile of trash. Sweep it up using 5."));
        assertNotEquals(-1, ((int[]) phone.get("GameMidlet", "pageSlots"))[1]);
        phone.pressAction(FIRE);
        assertEquals(1, phone.game("gameState"));
        assertTrue((Boolean) phone.call("GameMidlet", "isUnlocked", 1));
        // Sweeping the pile at column 6 brings a second box within 20 ticks.
        sweep(phone, 6);
        phone.tickUntil(() -> phone.game("gameState") == 4, 20);
        assertTrue(((String[]) phone.get("GameMidlet", "textLines"))[0].startsWith("Great!"));
        phone.pressAction(FIRE);
        // Boxes at column 11 are closed one FIRE at a time and counted; the walk repeats until
        // flying is unlocked, and the last run must have taken three presses.
        int boxes = 0;
        while (!(Boolean) phone.call("GameMidlet", "isUnlocked", 2)) {
            phone.walkTo(11);
            for (boxes = 0; phone.game("gameState") == 4; boxes++) {
                phone.pressAction(FIRE);
            }
        }
        assertEquals(3, boxes);
    }

    @Test
    public void winCountsTheSummaryAndTheTwelfthEndsWithBravo() throws Exception {
        Phone phone = Phone.start();
        // play(11) starts the twelfth and last level.
        phone.play(11);
        int trash = 25;
        // scoreTrash is set directly so the expected total is known: 25 plus whatever bonus the
        // game adds at the win.
        phone.set("GameMidlet", "scoreTrash", trash);
        // These digits end the level and bring up the summary (page 9), as
        // progressIsSavedAndReadAtStart also relies on.
        phone.type("2276243");
        phone.tickUntil(() -> phone.page() == 9, 100);
        int bonus = phone.game("scoreBonus");
        // By summaryStage 4 trash and bonus have been counted up but the total is still 0; one
        // FIRE jumps to stage 7 with the total filled in.
        phone.tickUntil(() -> phone.game("summaryStage") == 4, 100);
        assertEquals(trash, phone.game("shownTrash"));
        assertEquals(bonus, phone.game("shownBonus"));
        assertEquals(0, phone.game("shownTotal"));
        phone.pressAction(FIRE);
        assertEquals(7, phone.game("summaryStage"));
        assertEquals(trash + bonus, phone.game("shownTotal"));
        // Empties the buffer so only what follows the summary is searched.
        Phone.output();
        phone.pressAction(FIRE);
        // After the last level the end page (8) says Bravo, the summary total becomes the score,
        // and the portal hears 100% at level 11.
        phone.tickUntil(() -> phone.page() == 8, 200);
        assertEquals("Bravo!", phone.get("GameMidlet", "hintText"));
        assertEquals(trash + bonus, phone.game("score"));
        assertTrue(Phone.output().contains("Portal: progress 100%, score " + (trash + bonus) + ", level 11"));
    }

    @Test
    public void loseOnTimeEndsWithGameOverThenTheMenu() throws Exception {
        Phone phone = Phone.start();
        phone.play(1);
        // With 13 ticks left the clock runs out within the 20 ticks allowed.
        phone.set("GameMidlet", "timeLeft", 13);
        phone.tickUntil(() -> phone.game("gameState") == 2, 20);
        // A loss on time leaves no new level pending, unlike a win.
        assertFalse((Boolean) phone.get("GameMidlet", "newLevelPending"));
        phone.tickUntil(() -> phone.page() == 8, 200);
        phone.settle();
        assertEquals("Game Over", phone.get("GameMidlet", "hintText"));
        // FIRE on Game Over returns to the main menu with the cursor on Start (value 1).
        phone.pressAction(FIRE);
        phone.settle();
        assertEquals(1, phone.page());
        assertEquals(1, phone.choice());
    }

    @Test
    public void highScoreTakesANickThenShowsTheScores() throws Exception {
        Phone phone = Phone.start();
        phone.play(1);
        // A bonus of 1000 beats the default table's lowest score of 750, and one tick left ends
        // the level at once.
        phone.set("GameMidlet", "scoreBonus", 1000);
        phone.set("GameMidlet", "timeLeft", 1);
        phone.tickUntil(() -> phone.page() == 8, 200);
        phone.settle();
        // FIRE on the end page shows High Score (page 10); another FIRE opens nick entry (page
        // 12).
        phone.pressAction(FIRE);
        assertEquals(10, phone.page());
        assertEquals("High Score", phone.get("GameMidlet", "hintText"));
        phone.pressAction(FIRE);
        assertEquals(12, phone.page());
        // LEFT_SOFT with an empty nick stays on the entry page.
        phone.press(LEFT_SOFT);
        assertEquals(12, phone.page());
        // One press of 2 gives A, and RIGHT_SOFT deletes it.
        phone.type("2");
        assertEquals("A", phone.call("GameMidlet", "getNameText"));
        phone.press(RIGHT_SOFT);
        assertEquals("", phone.call("GameMidlet", "getNameText"));
        // Two quick presses of 2 cycle A to B, and 3 starts the next letter, D.
        phone.type("223");
        assertEquals("BD", phone.call("GameMidlet", "getNameText"));
        // LEFT_SOFT with a nick saves it: the scores page (11) shows BD third, and the store holds
        // one record. Each row is rank and name, a newline and a bar, then the score padded to six
        // digits.
        phone.press(LEFT_SOFT);
        assertEquals(11, phone.page());
        assertEquals("1. Red Nose\n|002500\n2. Dyzio\n|001250\n3. BD\n|001000", ((String[]) phone.get("GameMidlet", "pageTexts"))[0]);
        assertEquals(1, RecordStore.openRecordStore("HighScoresStore", false).getNumRecords());
    }

    @Test
    public void scoresShowDefaultsThenTheStoredTable() throws Exception {
        Phone phone = Phone.start();
        phone.toMenu();
        phone.choose(6);
        assertEquals("1. Red Nose\n|002500\n2. Dyzio\n|001250\n3. Bubu\n|000750", ((String[]) phone.get("GameMidlet", "pageTexts"))[0]);
        // The record follows the layout the game reads: per row a writeUTF name, then a writeInt
        // score, here 3000, 3000 and 2000 from name lengths 3, 3 and 2.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(bytes);
        for (String name : new String[] {"Ann", "Bob", "Cy"}) {
            table.writeUTF(name);
            table.writeInt(name.length() * 1000);
        }
        RecordStore store = RecordStore.openRecordStore("HighScoresStore", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        // Restarting with the same record-store manager makes the second run read this record; the
        // tie between Ann and Bob keeps the record's order.
        Phone again = Phone.start(Phone.stores());
        again.toMenu();
        again.choose(6);
        assertEquals("1. Ann\n|003000\n2. Bob\n|003000\n3. Cy\n|002000", ((String[]) again.get("GameMidlet", "pageTexts"))[0]);
    }

    @Test
    public void optionsAreSavedOnLeavingAndReadAtStart() throws Exception {
        Phone phone = Phone.start();
        phone.toMenu();
        phone.choose(2);
        assertEquals("Sound: On", ((String[]) phone.get("GameMidlet", "choiceLabels"))[0]);
        // FIRE on the first entry flips sound from On to Off in its label.
        phone.pressAction(FIRE);
        assertEquals("Sound: Off", ((String[]) phone.get("GameMidlet", "choiceLabels"))[0]);
        // choose(42) steps to the entry with value 42 and picks it, which turns music off.
        phone.choose(42);
        assertFalse((Boolean) phone.get("GameMidlet", "musicOn"));
        // Leaving with RIGHT_SOFT returns to the menu on Options (value 2), and the restart on the
        // same stores reads both flags back as off.
        phone.press(RIGHT_SOFT);
        phone.settle();
        assertEquals(2, phone.choice());
        Phone again = Phone.start(Phone.stores());
        again.toMenu();
        assertFalse((Boolean) again.get("GameMidlet", "soundOn"));
        assertFalse((Boolean) again.get("GameMidlet", "musicOn"));
    }

    @Test
    public void helpAndAboutTurnPages() throws Exception {
        Phone phone = Phone.start();
        phone.toMenu();
        phone.choose(3);
        assertEquals(3, phone.page());
        assertEquals(3, ((String[]) phone.get("GameMidlet", "pageTitles")).length);
        // Page turning wraps: LEFT from the first of three pages goes to index 2, and RIGHT from
        // there back to 0.
        phone.pressAction(Canvas.LEFT);
        assertEquals(2, phone.game("pageIndex"));
        phone.pressAction(Canvas.RIGHT);
        assertEquals(0, phone.game("pageIndex"));
        // Back on the menu the cursor stays on Help (value 3); About (value 4) has two pages.
        phone.press(RIGHT_SOFT);
        phone.settle();
        assertEquals(3, phone.choice());
        phone.choose(4);
        assertEquals(4, phone.page());
        assertEquals(2, ((String[]) phone.get("GameMidlet", "pageTitles")).length);
    }

    @Test
    public void inGameMenuResumesWhereItWasAndStartAsksFirst() throws Exception {
        Phone phone = Phone.start();
        phone.play(1);
        // Walking to column 5 first means a reset position would show after resuming.
        phone.walkTo(5);
        Object player = phone.player();
        int x = Phone.num(player, "x");
        phone.press(RIGHT_SOFT);
        phone.settle();
        assertEquals(1, phone.page());
        assertEquals("Resume", ((String[]) phone.get("GameMidlet", "choiceLabels"))[0]);
        phone.pressAction(FIRE);
        phone.toGame();
        // Resuming keeps the same player object where he stood; mapWidth 48 is the level's width
        // in tiles.
        assertSame(player, phone.player());
        assertEquals(x, Phone.num(player, "x"));
        assertEquals(48, phone.game("mapWidth"));
        phone.press(RIGHT_SOFT);
        phone.settle();
        // Start from the in-game menu asks first (page 5), and FIRE confirms into the level list
        // (page 7).
        phone.choose(1);
        assertEquals(5, phone.page());
        phone.pressAction(FIRE);
        assertEquals(7, phone.page());
    }

    @Test
    public void hidingPausesTheLevelAndShowingResumes() throws Exception {
        Phone phone = Phone.start();
        phone.play(1);
        // hideNotify pauses the canvas and opens a Paused box (gameState 4); showNotify clears the
        // pause flag, but play resumes only when FIRE closes the box.
        phone.on(phone.canvas, "hideNotify");
        assertTrue((Boolean) phone.get("GameCanvas", "paused"));
        assertEquals(4, phone.game("gameState"));
        assertEquals("Paused", ((String[]) phone.get("GameMidlet", "textLines"))[0]);
        phone.on(phone.canvas, "showNotify");
        assertFalse((Boolean) phone.get("GameCanvas", "paused"));
        phone.pressAction(FIRE);
        assertEquals(1, phone.game("gameState"));
    }

    @Test
    public void cheatsToggleWithABannerAndActOnlyInALevel() throws Exception {
        Phone phone = Phone.start();
        phone.toMenu();
        phone.choose(3);
        boolean[] toggles = (boolean[]) phone.get("GameMidlet", "toggles");
        // Each code, typed on the Help page, switches on its toggle and shows a banner
        // (currentMode 3), and 12 ticks pass before the next code.
        String[] codes = {"84637867", "625979", "385599727"};
        for (int i = 0; i < 3; i++) {
            phone.type(codes[i]);
            assertTrue(toggles[i]);
            assertEquals(3, phone.call("GameMidlet", "currentMode"));
            phone.tick(12);
        }
        // Outside a level this code has no effect: cheatTimer stays 0.
        phone.type("3366552");
        assertEquals(0, phone.game("cheatTimer"));
        phone.press(RIGHT_SOFT);
        phone.settle();
        phone.choose(1);
        // With the toggles on, the level list holds 12 entries; choose(111) picks the entry with
        // value 111.
        assertEquals(12, ((String[]) phone.get("GameMidlet", "choiceLabels")).length);
        phone.choose(111);
        phone.toGame();
        // Inside the level the same code switches powerMode to 1, and with these cheats on the
        // clock stays still over 20 ticks.
        phone.type("3366552");
        assertEquals(1, Phone.num(phone.player(), "powerMode"));
        int time = phone.game("timeLeft");
        phone.tick(20);
        assertEquals(time, phone.game("timeLeft"));
    }

    @Test
    public void progressIsSavedAndReadAtStart() throws Exception {
        Phone phone = Phone.start();
        phone.play(1);
        // The typed digits end level 1 at once; after 13 ticks on the summary, two FIREs go on to
        // the next level.
        phone.type("2276243");
        phone.tickUntil(() -> phone.page() == 9, 100);
        phone.tick(13);
        phone.pressAction(FIRE);
        phone.pressAction(FIRE);
        phone.tickUntil(() -> phone.game("currentLevel") == 2, 100);
        // Reaching level 2 raises bestLevel to 2.
        assertEquals(2, phone.game("bestLevel"));
        Phone again = Phone.start(Phone.stores());
        again.toMenu();
        again.choose(1);
        // The restart reads the saved progress: with two levels beaten the list has three entries,
        // where a fresh run has one.
        assertEquals(3, ((String[]) again.get("GameMidlet", "choiceLabels")).length);
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        Phone phone = Phone.start();
        phone.toMenu();
        Object game = MIDletBridge.getCurrentMIDlet();
        phone.choose(5);
        // The test polls for up to five seconds, 10 ms at a time, until the emulator no longer
        // reports this MIDlet as current.
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == game && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void portalHearsEachLevelStartAndEnd() throws Exception {
        Phone phone = Phone.start();
        phone.play(1);
        // Starting level 1 through play reports 8% progress and no score.
        assertTrue(Phone.output().contains("Portal: progress 8%, score 0, level 1"));
        // Back to the menu, Start, confirm, one LEFT to the first level and FIRE start it, so a
        // second report for level 0 follows.
        phone.press(RIGHT_SOFT);
        phone.settle();
        phone.choose(1);
        phone.pressAction(FIRE);
        phone.pressAction(Canvas.LEFT);
        phone.tickUntil(() -> phone.game("choiceMode") == 0, 20);
        phone.pressAction(FIRE);
        phone.toGame();
        String reports = Phone.output();
        // The regex drops every line not starting with Portal, leaving the two reports in order.
        assertEquals("Portal: progress 8%, score 0, level 1\nPortal: progress 0%, score 0, level 0\n",
                reports.replaceAll("(?m)^(?!Portal).*\n", ""));
    }

    @Test
    public void catalogSyncStoresListsAndImagesThenRestartsCached() throws Exception {
        // A free port is found by binding port 0 and closing that socket; Python's http.server
        // then serves the stub catalog directory on it.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process server = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(port), "--bind", "127.0.0.1",
                "--directory", new File("stubs/catalog").getAbsolutePath()).redirectErrorStream(true).start();
        try {
            // catalog.url points the game at this server, and the loop waits up to 100 × 50 ms for
            // it to accept connections.
            System.setProperty("catalog.url", "http://127.0.0.1:" + port + "/");
            for (int i = 0; i < 100 && !serving(port); i++) {
                Thread.sleep(50);
            }
            // Empties the buffer so only this run's catalog lines are collected.
            Phone.output();
            Phone phone = Phone.start();
            // Filtered as a whole: a line the sync thread is still printing may be split between two reads.
            StringBuilder output = new StringBuilder();
            StringBuilder log = new StringBuilder();
            phone.tickUntil(() -> {
                // The log is rebuilt from all output so far, keeping only lines starting with
                // Catalog, and the wait ends on 16 lines with the last one complete.
                log.replace(0, log.length(), output.append(Phone.output()).toString().replaceAll("(?m)^(?!Catalog).*\n", ""));
                return log.toString().split("\n").length == 16 && log.toString().endsWith("\n");
            }, 400);
            // The first entry has both images; the second has no "ai" image, so it stores its own alone.
            String fresh = slot(8) + list(2, 2) + list(2, 1) + slot(7) + list(1, 2) + list(1, 1);
            // The expected log is the six fresh lines, then a cached pass over slot 6 with an
            // items line, then the fresh lines again: 6 + 10 = 16 lines.
            String cached = slot(6) + list(0, 2) + list(0, 1) + "Catalog: items, 2 images, 198 bytes\n" + fresh;
            assertEquals(fresh + cached, log.toString());
            assertTrue((Boolean) phone.get("Core", "loaded"));
        } finally {
            System.clearProperty("catalog.url");
            server.destroy();
        }
    }

    /**
     * Every slot in the stub catalog is logged with 2 entries in 65 bytes.
     */
    static String slot(int slot) {
        return "Catalog: slot " + slot + ", 2 entries, 65 bytes\n";
    }

    /**
     * Each image counts 99 bytes, so list(2, 2) expects 198 bytes and list(2, 1) 99.
     */
    static String list(int list, int images) {
        return "Catalog: list " + list + ", " + images + " images, " + 99 * images + " bytes\n";
    }

    /**
     * True once a TCP connection to the port succeeds; the socket is closed straight away by
     * try-with-resources.
     */
    static boolean serving(int port) {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** Sweeps the pile at tile column x until it is gone. */
    static void sweep(Phone phone, int x) throws Exception {
        // Stops when the pile is gone or powerMode leaves 0, failing after 20 tries; each try
        // walks to the pile, fires and waits up to 100 ticks for the player's phase to leave 2.
        for (int i = 0; pileAt(phone, x) && Phone.num(phone.player(), "powerMode") == 0; i++) {
            assertTrue("pile at " + x + " left", i < 20);
            phone.walkTo(x);
            phone.pressAction(FIRE);
            phone.tickUntil(() -> Phone.num(phone.player(), "phase") != 2, 100);
        }
    }

    static boolean pileAt(Phone phone, int x) {
        for (Object pile : (Object[]) phone.get("GameMidlet", "trashPiles")) {
            // Pile x is 16.16 fixed point, so shifting right by 16 gives the tile column: a pile
            // at 25.5 tiles counts for column 25.
            if (pile != null && Phone.num(pile, "x") >> 16 == x) {
                return true;
            }
        }
        return false;
    }

    static Object hooligan(Phone phone) {
        for (Object sprite : (Object[]) phone.get("GameMidlet", "sprites")) {
            // The first sprite in state 250 is taken; the test fails when no sprite has that
            // state.
            if (sprite != null && Phone.num(sprite, "state") == 250) {
                return sprite;
            }
        }
        throw new AssertionError("no hooligan");
    }
}
