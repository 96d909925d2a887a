/*
 * Checks the rules behind the jobs one at a time by calling GameMidlet, sprite and catalog methods
 * through Phone's reflection, on a level started with play or on the menu after toMenu. Positions
 * are 16.16 fixed point measured in tiles and are built by at, so each expected number is the
 * game's result for those exact inputs. The sprite and count helpers scan the level's sprite array
 * by state. The record-store and catalog tests set up stores or system properties before the game
 * reads them, and the properties are cleared again afterwards.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on, each group on the level or screen where it applies. */
public class RulesTest {
    /**
     * One tile in 16.16 fixed point; at(2.5) is 163840.
     */
    private static final int TILE = 65536;

    private static int at(double tiles) {
        // The cast truncates: at(47.9) is 3139174 and at(0.05) is 3276.
        return (int) (tiles * TILE);
    }

    @Test
    public void collisionsStopOnFloorsSlopeOnStairsAndBlockWallsAndCeilings() throws Exception {
        Phone phone = Phone.start();
        phone.play(1);
        // Standing on the ground: ground flags, and the probe snaps back to the row top.
        assertEquals(1, phone.call("GameMidlet", "checkFloor", at(2.5), at(13), 5461, 32768));
        // hitDistance is -5461, the negated probe step, moving the body back to the top of row 13.
        assertEquals(-5461, phone.game("hitDistance"));
        // Surfaces return different flags: 4 for the floor at row 10 under column 14, and 0 in
        // open air at column 5, row 11.
        assertEquals(4, phone.call("GameMidlet", "checkFloor", at(14.5), at(10), 5461, 32768));
        assertEquals(0, phone.call("GameMidlet", "checkFloor", at(5.5), at(11), 5461, 32768));
        // A body already inside a tile is not stopped.
        assertEquals(0, phone.call("GameMidlet", "checkFloor", at(2.5), at(13.5), 5461, 32768));
        // The step of (10, 12) rises to the right: at x 10.25 its surface is at 12.75.
        assertEquals(2, phone.call("GameMidlet", "checkFloor", at(10.25), at(12.75), 5461, 0));
        assertEquals(-5461, phone.game("hitDistance"));
        // The map's edge is a wall; the turn marker at column 37 only turns walkers round.
        assertEquals(1, phone.call("GameMidlet", "checkHorizontal", at(47.9), at(13), 8192, 2 * TILE));
        // The offset is 6554 - 8192 - 2730 = -4368, pushing the body back before the map edge at
        // 48 tiles.
        assertEquals(at(48) - at(47.9) - 8192 - 2730, phone.game("hitOffset"));
        // The marker returns flag 0x10 with no offset, so it does not stop the body.
        assertEquals(0x10, phone.call("GameMidlet", "checkHorizontal", at(36.9), at(13), 8192, 2 * TILE));
        assertEquals(0, phone.game("hitOffset"));
        // Flying up through a floor is free; the top of the map is a ceiling.
        assertEquals(0, (int) phone.call("GameMidlet", "checkCeiling", at(14.5), at(11.05), -8192, 32768) & 1);
        // Here hitDistance is 0 - (3276 - 8192) = 4916, the distance from the probe's top back
        // down to row 0.
        assertEquals(1, phone.call("GameMidlet", "checkCeiling", at(5.5), at(0.05), -8192, 32768));
        assertEquals(at(0) - (at(0.05) - 8192), phone.game("hitDistance"));
        // Walkers step only where ground lies ahead.
        assertTrue((Boolean) phone.call("GameMidlet", "isSolid", at(5.5), at(13)));
        assertFalse((Boolean) phone.call("GameMidlet", "isSolid", at(5.5), at(10)));
    }

    @Test
    public void playerClimbsStairsDropsThroughFloorsAndFliesOnHisGauge() throws Exception {
        Phone phone = Phone.start();
        phone.play(1);
        Object player = phone.player();
        // From column 9 UP and RIGHT are held for 8 ticks, then DOWN twice; once moveMode is back
        // to 0 he stands on the stairs above row 13.
        phone.walkTo(9);
        int up = phone.code(Canvas.UP);
        int right = phone.code(Canvas.RIGHT);
        phone.hold(up);
        phone.hold(right);
        phone.tick(8);
        phone.release(up);
        phone.release(right);
        phone.pressAction(Canvas.DOWN);
        phone.pressAction(Canvas.DOWN);
        phone.tickUntil(() -> Phone.num(player, "moveMode") == 0, 60);
        assertTrue((Boolean) Phone.of(player, "onStairs"));
        assertTrue(Phone.num(player, "y") < at(13));
        phone.hold(right);
        // Walking right past column 14 leaves him on the floor at row 10.
        phone.tickUntil(() -> Phone.num(player, "x") > at(14), 60);
        phone.release(right);
        phone.tick();
        assertEquals(at(10), Phone.num(player, "y"));
        phone.walkTo(17);
        // One DOWN at column 17 drops him through the floor (moveMode 1) until he lands on row 13.
        phone.pressAction(Canvas.DOWN);
        assertEquals(1, Phone.num(player, "moveMode"));
        phone.tickUntil(() -> Phone.num(player, "moveMode") == 0, 60);
        assertEquals(at(13), Phone.num(player, "y"));
        // After 30 ticks, UP held for 11 ticks gives flight (moveMode 2) with flightTime 19 left,
        // above row 12.
        phone.tick(30);
        phone.hold(up);
        phone.tick(11);
        phone.release(up);
        assertEquals(2, Phone.num(player, "moveMode"));
        assertEquals(19, Phone.num(player, "flightTime"));
        assertTrue(Phone.num(player, "y") < at(12));
        // A single DOWN keeps him flying; a second one switches moveMode to 1.
        phone.pressAction(Canvas.DOWN);
        assertEquals(2, Phone.num(player, "moveMode"));
        phone.pressAction(Canvas.DOWN);
        assertEquals(1, Phone.num(player, "moveMode"));
        phone.tickUntil(() -> Phone.num(player, "moveMode") == 0, 60);
        // Holding UP until moveMode turns 1 shows that flight ends with flightTime at 0.
        phone.tick(30);
        phone.hold(up);
        phone.tickUntil(() -> Phone.num(player, "moveMode") == 1, 60);
        phone.release(up);
        assertEquals(0, Phone.num(player, "flightTime"));
    }

    @Test
    public void clockBonusAndHitsFollowTheirRules() throws Exception {
        Phone phone = Phone.start();
        phone.play(1);
        int time = phone.game("timeLeft");
        // The clock drops by one each tick.
        phone.tick(12);
        assertEquals(time - 12, phone.game("timeLeft"));
        Object player = phone.player();
        // A dog that bites on the first tick of its chase walks back and watches again.
        Object dog = sprite(phone, 246);
        // The player is set half a tile left of the dog at its height, so its chase (phase 2)
        // starts within 5 ticks; moving him back to 2.5, 13 lets the dog return to phase 0.
        Phone.put(player, "y", Phone.num(dog, "y"));
        Phone.put(player, "x", Phone.num(dog, "x") - 32768);
        phone.tickUntil(() -> Phone.num(dog, "phase") == 2, 5);
        Phone.put(player, "x", at(2.5));
        Phone.put(player, "y", at(13));
        phone.tickUntil(() -> Phone.num(dog, "phase") == 0, 80);
        Object hooligan = JobsTest.hooligan(phone);
        time = phone.game("timeLeft");
        int[] ticks = {0};
        // Each tick the player is set half a tile left of the hooligan until he is hit (phase 3);
        // the ++ticks < 0 part only counts ticks and never ends the wait.
        phone.tickUntil(() -> {
            Phone.put(player, "x", Phone.num(hooligan, "x") - 32768);
            return Phone.num(player, "phase") == 3 || ++ticks[0] < 0;
        }, 40);
        // A hit costs 60 ticks on top of those elapsed, and leaves the player not vulnerable with
        // velX -16384, a quarter tile.
        assertEquals(time - ticks[0] - 60, phone.game("timeLeft"));
        assertFalse((Boolean) phone.on(player, "isVulnerable"));
        assertEquals(-16384, Phone.num(player, "velX"));
        // Items: 100, 30 and 50 points; the second also gives 360 ticks.
        for (int variant = 0; variant < 3; variant++) {
            int bonus = phone.game("scoreBonus");
            time = phone.game("timeLeft");
            // A new Sprite is made an item of this variant with spawnItem, added to the level and
            // collected at once.
            Object item = phone.loader.loadClass("Sprite").getConstructor().newInstance();
            phone.on(item, "spawnItem", variant, 0, 0);
            phone.call("GameMidlet", "addSprite", item);
            phone.on(item, "collect");
            assertEquals(new int[] {100, 30, 50}[variant], phone.game("scoreBonus") - bonus);
            assertEquals(variant == 1 ? 360 : 0, phone.game("timeLeft") - time);
        }
        // A won level adds 5 points for each second left.
        phone.set("GameMidlet", "timeLeft", 600);
        int bonus = phone.game("scoreBonus");
        // 600 ticks are 50 seconds at 12 ticks a second, so 50 × 5 = 250 points.
        phone.call("GameMidlet", "targetRemoved");
        assertEquals(250, phone.game("scoreBonus") - bonus);
    }

    @Test
    public void superBlowNeedsFourForTheBigHooliganAndRollsTheCan() throws Exception {
        Phone phone = Phone.start();
        phone.play(7);
        Object big = JobsTest.hooligan(phone);
        // The big hooligan is the state-250 sprite with variant 1; the last such sprite is kept.
        for (Object sprite : (Object[]) phone.get("GameMidlet", "sprites")) {
            if (sprite != null && Phone.num(sprite, "state") == 250 && Phone.num(sprite, "variant") == 1) {
                big = sprite;
            }
        }
        Object player = phone.player();
        phone.on(player, "activate");
        int time = phone.game("timeLeft");
        int bonus = phone.game("scoreBonus");
        // The first three blows leave both targets standing; only the fourth removes one, adding
        // 20 points and 480 ticks, which is 40 seconds.
        for (int blow = 1; blow <= 4; blow++) {
            assertEquals(2, phone.game("targetsLeft"));
            phone.on(big, "takeBlow", player);
        }
        assertEquals(1, phone.game("targetsLeft"));
        assertEquals(20, phone.game("scoreBonus") - bonus);
        assertEquals(480, phone.game("timeLeft") - time);
        // The trash can rolls the way the player faces and drops an item six steps ahead.
        Object can = sprite(phone, 245);
        // Facing right (flipped false), the can moves 10922 per update, so six updates move it
        // 65532, just under one tile.
        Phone.put(player, "flipped", false);
        int x = Phone.num(can, "x");
        int items = count(phone, 247);
        phone.on(can, "onPlayerHit", player);
        for (int i = 0; i < 6; i++) {
            phone.on(can, "updatePopup");
        }
        assertEquals(2, Phone.num(can, "phase"));
        assertEquals(x + 6 * 10922, Phone.num(can, "x"));
        // One more sprite in state 247 exists after the roll.
        assertEquals(items + 1, count(phone, 247));
    }

    @Test
    public void hooligansDropPilesAndTheCameraFollows() throws Exception {
        Phone phone = Phone.start();
        phone.play(1);
        Object hooligan = JobsTest.hooligan(phone);
        assertEquals(0, phone.game("cameraX"));
        // Within 120 ticks the hooligan spawns once and the level holds 7 piles.
        phone.tick(120);
        assertEquals(1, Phone.num(hooligan, "spawnCount"));
        assertEquals(7, phone.game("trashPileCount"));
        phone.walkTo(24);
        // The camera works in pixels with 24-pixel tiles and is checked within 24 pixels; at its
        // far end the 240-pixel screen meets the 48-tile map's right edge: 1152 - 240 = 912.
        assertEquals(24 * 24 + 12 + 24 - 120, phone.game("cameraX"), 24);
        assertEquals(48 * 24 - 240, phone.i("GameMidlet", "maxCameraX"));
    }

    /** The last sprite of the level in the given state. */
    static Object sprite(Phone phone, int state) {
        // Later matches replace earlier ones, so the last sprite in that state is returned, or
        // null when none has it.
        Object found = null;
        for (Object sprite : (Object[]) phone.get("GameMidlet", "sprites")) {
            if (sprite != null && Phone.num(sprite, "state") == state) {
                found = sprite;
            }
        }
        return found;
    }

    /**
     * Counts the non-null sprites in the given state.
     */
    static int count(Phone phone, int state) {
        int n = 0;
        for (Object sprite : (Object[]) phone.get("GameMidlet", "sprites")) {
            if (sprite != null && Phone.num(sprite, "state") == state) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void highScoreTableAndNickEntryFollowTheirRules() throws Exception {
        Phone phone = Phone.start();
        phone.toMenu();
        // A tie does not qualify; a new best shifts the others down and drops the last.
        assertFalse((Boolean) phone.call("GameMidlet", "qualifiesHighScore", 750));
        // 3000 beats every score, so Zed goes first, the others move down and Bubu drops out.
        phone.call("GameMidlet", "addHighScore", 3000, "Zed");
        assertArrayEquals(new String[] {"Zed", "Red Nose", "Dyzio"}, (String[]) phone.get("GameMidlet", "highScoreNames"));
        assertArrayEquals(new int[] {3000, 2500, 1250}, (int[]) phone.get("GameMidlet", "highScores"));
        // Multi-tap: a key cycles its letters and its digit; the cursor moves on after 12 idle ticks.
        phone.call("GameMidlet", "createNameEntry", 3, "", 12, 12);
        // Five presses of 2 run through its three letters and its digit and come back round to A.
        for (int i = 0; i < 5; i++) {
            phone.call("GameMidlet", "nameEntryKey", (int) '2');
        }
        assertEquals("A", phone.call("GameMidlet", "getNameText"));
        // A sixth press gives B; 13 idle ticks pass the 12-tick limit, so the next 2 starts a
        // second letter instead of cycling B.
        phone.call("GameMidlet", "nameEntryKey", (int) '2');
        for (int i = 0; i < 13; i++) {
            phone.call("GameMidlet", "tickNameEntry");
        }
        phone.call("GameMidlet", "nameEntryKey", (int) '2');
        phone.call("GameMidlet", "nameEntryKey", (int) '0');
        phone.call("GameMidlet", "nameEntryKey", (int) '1');
        assertEquals("BA ", phone.call("GameMidlet", "getNameText"));
        // With the cursor set to 1, deleteChar leaves just B.
        phone.set("GameMidlet", "nameCursor", 1);
        phone.call("GameMidlet", "deleteChar");
        assertEquals("B", phone.call("GameMidlet", "getNameText"));
    }

    @Test
    public void recordStoresWhenAbsentOrShortKeepTheDefaults() throws Exception {
        Phone phone = Phone.start();
        RecordStore settings = RecordStore.openRecordStore("SettingsStore", true);
        // A one-byte settings record turns sound off and leaves music and vibration on; a scores
        // record holding only a name leaves the default table.
        settings.addRecord(new byte[] {0}, 0, 1);
        RecordStore scores = RecordStore.openRecordStore("HighScoresStore", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF("Only");
        scores.addRecord(bytes.toByteArray(), 0, bytes.size());
        phone.toMenu();
        assertFalse((Boolean) phone.get("GameMidlet", "soundOn"));
        assertTrue((Boolean) phone.get("GameMidlet", "musicOn"));
        assertTrue((Boolean) phone.get("GameMidlet", "vibrationOn"));
        assertArrayEquals(new String[] {"Red Nose", "Dyzio", "Bubu"}, (String[]) phone.get("GameMidlet", "highScoreNames"));
        assertEquals(0, phone.game("bestLevel"));
        // Saving twice leaves a single record, so a save replaces the previous one.
        phone.call("GameMidlet", "saveGame");
        phone.call("GameMidlet", "saveGame");
        assertEquals(1, RecordStore.openRecordStore("SaveGameStore", false).getNumRecords());
    }

    @Test
    public void loadingQueueRunsOneEventATickAndFillsTheBar() throws Exception {
        Phone phone = Phone.start();
        phone.toMenu();
        // Queuing switches mode to 1, and eventSpan counts the three queued events.
        phone.call("GameMidlet", "queueEvent", 0x80000);
        phone.call("GameMidlet", "queueEvent", 0x80000);
        phone.call("GameMidlet", "queueEvent", 0x10000 | 5);
        assertEquals(1, phone.game("mode"));
        assertEquals(3, phone.game("eventSpan"));
        phone.tick();
        // The bar starts at x 15, as the title test's pixel shows; after the first of three events
        // its colour reaches x 155 but not x 157.
        assertEquals(0x02A3E9, phone.pixel(15 + 140, 300));
        assertEquals(0xFFFFFF, phone.pixel(15 + 142, 300));
        phone.tick();
        assertEquals(1, phone.game("mode"));
        phone.tick();
        // The third tick runs the last event, mode returns to 2, and imageInfo holds 64 at index
        // 10 + 5.
        assertEquals(2, phone.game("mode"));
        assertEquals(64, ((int[]) phone.get("GameMidlet", "imageInfo"))[10 + 5]);
    }

    @Test
    public void resourceReadersFindPackedEntriesSheetsAndAnimations() throws Exception {
        Phone phone = Phone.start();
        phone.toMenu();
        // "/u:3" is the player's 12 animations; the sweep of mode 1 (animation 8) has 4 frames.
        int frames = (Integer) phone.call("GameMidlet", "ensureAnimations", 20);
        // Frame 3 of animation 8 is frame 8 of the set.
        assertEquals(4, phone.call("GameMidlet", "animationLength", frames, 8));
        assertEquals(8, phone.call("GameMidlet", "animationFrame", frames, 8, 3));
        // Sheet 11 is 24 pixels wide and holds 12 frame images.
        int sheet = (Integer) phone.call("GameMidlet", "ensureSpriteSheet", 11);
        assertEquals(24, phone.call("GameMidlet", "spriteWidth", sheet));
        assertEquals(12, ((Object[]) ((Object[]) phone.get("GameMidlet", "frameImages"))[sheet]).length);
        byte[] level = (byte[]) phone.call("GameMidlet", "readResourceBytes", 42);
        // The first two bytes, read big-endian, give 56.
        assertEquals(56, (level[0] & 0xFF) << 8 | level[1] & 0xFF);
        // Resource 27 opens to null.
        assertNull(phone.call("GameMidlet", "openResource", 27));
    }

    @Test
    public void catalogSyncModeThreeWithoutServerAndAfterReset() throws Exception {
        // The properties are set before start so the game reads them, and they are cleared in
        // finally so later tests run without them.
        System.setProperty("catalog.mode", "3");
        System.setProperty("catalog.fetchMode", "2");
        try {
            Phone phone = Phone.start();
            phone.tickUntil(() -> (Boolean) phone.get("Core", "loaded"), 200);
            assertEquals(1, phone.i("Core", "state"));
            assertFalse((Boolean) phone.get("Catalog", "syncing"));
            assertEquals("", ((String[]) phone.get("Catalog", "replies"))[9]);
            // After reset, Core is set back to unloaded and cached and a new SyncTask runs on the
            // test thread, which loads it again and leaves an empty reply at index 6.
            phone.call("SyncTask", "reset");
            phone.set("Core", "loaded", false);
            phone.set("Core", "mode", 1);
            phone.set("Core", "cached", true);
            phone.set("Core", "syncCount", 2);
            phone.on(phone.loader.loadClass("SyncTask").getConstructor().newInstance(), "run");
            assertTrue((Boolean) phone.get("Core", "loaded"));
            assertEquals("", ((String[]) phone.get("Catalog", "replies"))[6]);
        } finally {
            System.clearProperty("catalog.mode");
            System.clearProperty("catalog.fetchMode");
        }
    }
}
