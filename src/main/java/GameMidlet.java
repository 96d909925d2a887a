/*
 * Runs a whole keypad phone game from static state. A loading queue builds images, grids, sprite
 * sheets, animations, fonts and sounds from resource files, one event per tick behind a progress
 * bar. A two-page stack of UI slots shows menus, text, choice lists, name entry and the level
 * summary. The level itself has a tile map, sprites, collision tests, a camera, a HUD and a tick
 * timer. The canvas drives everything through paintMode, updateMode, handleKeyPress and
 * handleSoftKey; queuing any load event switches to the loading mode, and emptying the queue
 * switches back to the pages. Page events reach handleMenuAction as (owner role, action) pairs,
 * often deferred by a 12-tick transition, and the best level, settings and high scores are kept in
 * three record stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Keeps nearly all game state in static fields; instance holds the one MIDlet. A resource id
 * indexes resourcePaths, and each resource kind maps ids onto its own slots by a fixed offset:
 * images 0, grids 6, sprite sheets 10, animations 20, fonts 27, sounds 43. A slot whose header,
 * magic or type entry is 0 counts as not loaded.
 */
public final class GameMidlet extends MIDlet {

    /**
     * Assigned in the constructor so that static code can reach the running MIDlet.
     */
    public static GameMidlet instance;
    /**
     * Created by createScreen. startApp tells a first start from a resume by whether this is null,
     * and reportLevelStart and startLevel synchronize on it.
     */
    public static GameCanvas screen;

    // Display modes
    private static final int MODE_LOADING = 1;
    private static final int MODE_PLAYING = 2;
    private static final int MODE_CHEAT = 3;
    /**
     * Stored display mode. currentMode reports MODE_CHEAT instead while cheatTimer is above 0,
     * without changing this field, so the old mode returns when the banner ends.
     */
    private static int mode;

    // Numeric image properties
    private static final int PROP_LOADED = 0;
    /**
     * imageInfo is three rows of ten: the header word at index, the width at 10 + index and the
     * height at 20 + index, so image slots run from 0 to 9.
     */
    private static final int PROP_WIDTH = 10;
    private static final int PROP_HEIGHT = 20;

    /**
     * A header word of 0 marks an empty image slot; ensureImageLoaded loads only such slots, and
     * unloadImage writes 0 back.
     */
    private static int[] imageInfo = new int[30];
    /**
     * Decoded images by slot, which equals the resource id.
     */
    private static Image[] images = new Image[10];

    // Font properties
    private static final int OFFSET_FONT = 27;

    private static final int PROP_FONT_TYPE = 0;     // -1 = system, -3 = sprite font, 0 = unloaded
    private static final int PROP_FONT_SPACING = 2;
    private static final int PROP_FONT_BASELINE = 4;
    private static final int PROP_FONT_IMAGE = 6;    // sprite sheet index

    /**
     * Four rows of two, one int per font slot: type at id, spacing at 2 + id, baseline at 4 + id
     * and sprite sheet slot at 6 + id. Font ids 0 and 1 come from resources 27 and 28.
     */
    private static int[] fontMetrics = new int[8];
    /**
     * Advance of each glyph of a sprite font, indexed by the glyph number from charIndex. When
     * null, every glyph advances by the sheet's cell width.
     */
    private static final byte[][] fontWidths = new byte[2][];
    /**
     * Maps a character's offset from space to a glyph number. When null, the offset itself is the
     * glyph number.
     */
    private static final byte[][] fontMap = new byte[2][];
    /**
     * System fonts, used only by slots whose type is -1.
     */
    private static final Font[] fonts = new Font[2];

    // Sound types
    private static final byte SOUND_TONE = 2;
    private static final byte SOUND_MIDI = 1;
    private static final byte SOUND_UNKNOWN = 0;

    /**
     * Compared with the first four bytes of a sound resource read as one big-endian int.
     */
    private static final int MIDI_HEADER = 1297377380;
    /**
     * Compared with the first int after its low byte is masked off, so only the top three bytes
     * must match.
     */
    private static final int TONE_HEADER = 38418944;

    /**
     * One entry per sound slot, where the slot is the resource id minus 43. SOUND_UNKNOWN (0)
     * counts as not loaded, so ensureSound tries again on each call.
     */
    private static final byte[] soundTypes = new byte[10];
    /**
     * Tone slots hold a Nokia Sound and MIDI slots an MMAPI Player. The casts in playSound,
     * stopSound and unloadSound rely on soundTypes matching what is stored here.
     */
    private static final Object[] sounds = new Object[10];
    /**
     * Slot of the Player last started. playSound stops and deallocates it before starting a
     * different slot, and stopSound sets this to -1 when it stops that slot.
     */
    private static int activeSound;

    /**
     * Two shorts per animation: its length, which animationLength returns, then its start index
     * into animationFrames.
     */
    private static final short[][] animationIndex = new short[7][];
    /**
     * Frame bytes per animation slot. animationFrame adds an animation's start index, the second
     * short of its pair, to the frame number.
     */
    private static final byte[][] animationFrames = new byte[7][];

    // Sprite sheet properties
    private static final int PROP_MAGIC = 0;
    /**
     * spriteSizes holds the magic word at index, the sheet cell width at 10 + index and the cell
     * height at 20 + index for sheet slot index.
     */
    private static final int PROP_SPRITE_WIDTH = 10;
    private static final int PROP_SPRITE_HEIGHT = 20;

    /**
     * Expected first int of a sprite sheet resource. loadSpriteSheet reads the rest only on a
     * match, and drawSpriteFrame takes its fast path only for slots holding this value.
     */
    private static final int SPRITE_MAGIC = 1397772851;
    /**
     * Introduces every block of frames; readSpriteSheet keeps reading blocks for as long as the
     * next int equals this.
     */
    private static final int FRAME_MAGIC = 1178878292;

    /**
     * Magic, width and height per sheet slot; a magic of 0 means the slot is empty.
     */
    private static final int[] spriteSizes = new int[40];
    /**
     * Four shorts per frame: image width, image height, origin x and origin y. Frame n starts at
     * index n * 4.
     */
    private static final short[][] frameRects = new short[10][];
    /**
     * One int per block of frames, read at the start of each block.
     */
    private static final int[][] frameOffsets = new int[10][];
    /**
     * Decoded frame images in block order, so a second block's frames follow the first block's.
     */
    private static final Image[][] frameImages = new Image[10][];

    // Grid properties
    private static final int PROP_GRID_MAGIC = 0;
    /**
     * gridData is six rows of four grid slots: magic, columns, rows, cell width, cell height and
     * image slot, at offsets 0, 4, 8, 12, 16 and 20.
     */
    private static final int PROP_GRID_COLS = 4;
    private static final int PROP_GRID_ROWS = 8;
    private static final int PROP_GRID_CELL_WIDTH = 12;
    private static final int PROP_GRID_CELL_HEIGHT = 16;
    private static final int PROP_GRID_IMAGE = 20;

    /**
     * Rows of each grid slot's image. loadGrid divides the image height by this, so grid slot 2
     * (resource 8) is a single row.
     */
    public static final int[] gridRows = new int[]{6, 6, 1, 1};
    /**
     * Columns of each grid slot's image. Grid slot 2 has 3 columns, matching the three cells
     * optionIconCell returns, and slot 3 has 4, matching the four cells paintChoice draws.
     */
    public static final int[] gridColumns = new int[]{8, 8, 3, 4};

    /**
     * Six properties times four grid slots.
     */
    private static final int[] gridData = new int[24];

    /**
     * Indexed by showTutorial's textId. replaceKeyNames turns %F, %U, %D and %R into key digits,
     * and each triple newline splits a text into separate screens.
     */
    public static final String[] tutorialTexts = new String[]{
        "Behold a pile of trash. Sweep it up using %F.",
        "Use %U to activate flying - it will help you get over the obstacle.\n\n\nYou can fly in any direction you like. \n\n\nThe remaining time of flight is shown in the bottom right corner of the screen.",
        "Collect cats, birds and watches which you will encounter on your adventure.",
        "To go down the stairs use %D. to go up stair fly onto the first step then use %U or %R.",
        "There is a hooligan nearby. You can only he sweep him up once you have transformed.\n\n\nSweeping up enough trash will allow the transformation to take place. Once transformed use %F to sweep up hooligans.\n\n\nRemember, your time as the transformed Red Nose is limited.",
        "When transformed you can destroy the trash can, you will always find something interesting inside.",
        "Great! The left top corner of the screen shows you how much trash you have swept up.\n\nIf the bar is full Red Nose automatically transforms into a super hero. During transformation time you can take out any hooligan or bad dog."
    };

    /**
     * Screens of the tutorial or pause message being shown. nextText walks them with textIndex and
     * sets this back to null after the last one.
     */
    private static String[] textLines;
    private static int textIndex;

    /**
     * Highest level reached, the only value in the save record. The level list offers bestLevel +
     * 1 levels unless cheat 2 is on.
     */
    public static int bestLevel;
    /**
     * Zero-based level index into levelIds. advanceLevel ends the game instead of starting a level
     * when it reaches 12.
     */
    public static int currentLevel;
    /**
     * Set by readObjects to the number of target objects; targetRemoved counts it down and the HUD
     * shows it.
     */
    public static int targetsLeft;
    /**
     * Running total across levels. The summary adds scoreTrash and scoreBonus to it when its count
     * finishes or is skipped.
     */
    public static int score;
    public static int scoreTrash;
    public static int scoreBonus;
    /**
     * One of the GS_ constants, and 0 before any level has started.
     */
    public static int gameState;
    /**
     * Countdown of the pause between the end of a level and its result, set to 36 ticks by
     * beginScoreCount.
     */
    private static int timer;
    /**
     * Level time in ticks at 12 per second, since paintHud shows timeLeft / 12 as seconds.
     */
    public static int timeLeft;
    /**
     * Ticks left for the clock icon to flash after time is added or lost; tickLevel counts it
     * down.
     */
    public static int flashTimer;

    /**
     * Two uses. While playing it is true until the first level tick requests sound 50; after
     * beginScoreCount it holds whether the level was won.
     */
    private static boolean newLevelPending;
    /**
     * 0 while menu assets are loaded and 1 while level assets are. Every finder returns null in
     * phase 0.
     */
    private static int gamePhase;
    /**
     * Level handed over by reportLevelStart and read by startLevel. Level 0 starts with all action
     * locks set.
     */
    private static int selectedLevel;

    public static final int GS_PLAYING = 1;
    public static final int GS_SCORE_PENDING = 2;
    public static final int GS_FINISHED = 3;
    public static final int GS_SHOWING_TUTORIAL = 4;

    /**
     * Typed on the number keys by letter: letterToDigit turns each letter into the key code that
     * carries it and checkCheat follows each code separately. Codes 0 to 2 switch a flag in
     * toggles, and codes 3 and 4 are one-shot actions.
     */
    private static final String[] cheatCodes = new String[]{
        "TIMESTOP",
        "MALYSZ",
        "FULLWYPAS",
        "DEMOLKA",
        "CARNAGE"
    };

    /**
     * Banner text per cheat, in the same order as cheatCodes.
     */
    private static final String[] cheatLabels = new String[]{
        "TIMESTOP",
        "MALYSZ",
        "FULLWYPAS",
        "DEMOLKA",
        "CARNAGE"
    };

    /**
     * Cheat flags read through isToggled. Flag 0 freezes decreaseTime and flag 2 makes
     * remainingLevels offer all 12 levels.
     */
    private static final boolean[] toggles = new boolean[3];
    /**
     * For each code, how many of its letters have been matched so far.
     */
    private static final int[] cheatProgress = new int[5];
    /**
     * Cheat whose banner drawCheatBanner shows.
     */
    private static int cheatIndex = -1;
    /**
     * Paints left for the cheat banner. currentMode reports MODE_CHEAT while it is above 0, which
     * also blocks keys and ticks.
     */
    private static int cheatTimer;

    /**
     * The two visible slot ids, -1 when empty. Index 0 is the main page; index 1 is an overlay
     * that is painted on top and offered soft keys first. Replacing an entry frees the old slot.
     */
    private static int[] pageSlots = new int[2];

    /**
     * Transition state. With transitionMode 1, handleMenuAction(transitionPage, transitionAction)
     * runs when transitionTimer reaches 0. Mode 0 only animates.
     */
    public static int transitionStyle;
    /**
     * Total ticks of the running transition; transitionProgress divides by it, so it must not be 0
     * while transitionTimer is above 0.
     */
    public static int transitionLength;
    private static int transitionPage;
    private static int transitionAction;
    private static int transitionMode;
    /**
     * Ticks left. While above 0, pages are neither ticked nor sent keys, and options and slides
     * watch it.
     */
    public static int transitionTimer;
    /**
     * Colour of the style 2 squares. startTransition resets it to 51 and startColorTransition
     * overrides it afterwards.
     */
    public static int transitionColor;

    /**
     * The walking figure shown in the menu background. Menu load event 4 creates it and
     * releaseWorld sets it to null.
     */
    public static Player2 stageView;

    /**
     * One row per panel style: the fill colour first, then each outline colour drawn by fillPanel
     * one pixel further out.
     */
    public static final int[][] panelColors = new int[][]{{51, 16737826, 16750865, 0}};
    /**
     * Track and thumb colours per panel style, used by drawScrollBar.
     */
    public static final int[][] scrollBarColors = new int[][]{{16737826, 16750865}};
    /**
     * Text colour per panel style that paintTextPage fades the body text towards.
     */
    public static final int[] accentColor = new int[]{16763904};

    /**
     * Image slot of the level backdrop, set by game load event 1 and read by paintGameBackground.
     */
    public static int stageImage;

    /**
     * Main menu labels, paired by position with menuIds.
     */
    private static final String[] menuLabels = new String[]{
        "Resume",
        "Start",
        "Scores",
        "Options",
        "Help",
        "About",
        "Quit"
    };

    /**
     * Action values for menuLabels in the same order, which handleMenuAction dispatches under role
     * 1. buildMenuChoices drops id 0 (Resume) unless a level is being played.
     */
    private static final int[] menuIds = {0, 1, 6, 2, 3, 4, 5};

    /**
     * Choice values of the sound and music toggles, handled under role 2.
     */
    private static final int[] soundMenuIds = {41, 42};

    /**
     * Choice slot of the main menu. Callers that come back to the menu reselect the entry they
     * came from through setChoiceValueAt.
     */
    private static int optionSlot;
    private static int soundOptionSlot;
    /**
     * Name entry slot created by openNickMenu.
     */
    private static int nickField;

    private static Random random = new Random();

    /**
     * Type of each of the eight UI slots, 0 when free; allocSlot hands out the highest free index.
     */
    private static final int[] slotTypes = new int[8];
    /**
     * Role that a slot's events are sent under to handleMenuAction; allocSlot sets it to -1 until
     * the owner is assigned.
     */
    public static final int[] slotOwners = new int[8];

    /**
     * Two option entries per frame slot, left (0) and right (1). A null text hides the entry, and
     * the shown menus pass an empty string so only the icon is drawn.
     */
    private static String[][] slotTexts = new String[8][2];
    /**
     * Icon of each option entry. It also serves as the action sent to the owner when that side's
     * soft key is pressed and the content does not take it.
     */
    private static int[][] slotIcons = new int[8][2];
    private static boolean[][] slotBlink = new boolean[8][2];
    /**
     * Shared by all frame slots: allocTextSlot resets it and tickTextSlot advances it.
     */
    private static int blinkTick;
    /**
     * Content slot shown inside each frame slot, or -1. freeSlot frees it together with the frame.
     */
    private static int[] slotRefs = new int[8];

    /**
     * Banner text of the most recently allocated frame. This and the next two fields are shared by
     * all frame slots, not kept per slot.
     */
    private static String hintText;
    private static boolean menuStripVisible;
    /**
     * 1 paints the menu stage view, 2 a white fill, and 0 nothing, so a frame used as the overlay
     * leaves the page below visible.
     */
    private static int frameBackground;

    /**
     * State of the single choice list. allocChoiceSlot resets all of it, so only one list can work
     * at a time.
     */
    private static String[] choiceLabels;
    private static int[] choiceValues;
    /**
     * Entry shown now. It can leave the list's range, because every reader folds it back with
     * wrapIndex.
     */
    private static int choiceIndex;
    /**
     * Entry the list is moving to; tickChoice steps choiceIndex one entry at a time towards it.
     */
    private static int choiceTarget;
    /**
     * 0 idle, 1 fading the old label out, 2 fading the new label in.
     */
    private static int choiceMode;
    /**
     * Ticks into the current fade, from 0 to 3.
     */
    private static int choiceAnim;

    /**
     * Titles of a multi-page text, or null for a single page.
     */
    private static String[] pageTitles;
    private static String[] pageTexts;
    private static int pageIndex;
    /**
     * Wanted scroll position in 16.16 rows, changed by one row per up or down press.
     */
    private static int scrollTarget;
    /**
     * Shown scroll position; tickTextPage moves it a quarter row per tick towards scrollTarget.
     */
    private static int scrollPos;
    /**
     * Whether the laid out text has more rows than fit, which also narrows the layout for the
     * scroll bar.
     */
    private static boolean scrollable;
    private static int panelStyle;
    /**
     * Ticks since the page was created, fading its text in over the first 12.
     */
    private static int pageTick;

    /**
     * Grid slot whose cells draw the tiles.
     */
    private static int tileGrid;
    private static int mapColumns;
    private static int mapRows;
    private static byte[] tileMap;
    /**
     * Two bytes per tile type: byte 0 is the grid cell plus one, so 0 draws nothing, and byte 1
     * holds the flags tileFlags reads.
     */
    private static byte[] tileInfo;

    /**
     * Font and size of the last layout done by layoutText, read by drawTextRows and the row
     * counters.
     */
    public static int textFont;
    public static int textWidth;
    public static int textHeight;
    public static String[] textRows;
    public static int textScroll;
    /**
     * Number of '|' characters in the last laid out text; those rows share the previous row and
     * add no height.
     */
    public static int rightAlignedRows;

    /**
     * Loaded from SettingsStore at startup, defaulting to true when the store is missing.
     */
    public static boolean soundOn;
    public static boolean musicOn;
    public static boolean vibrationOn;

    /**
     * Indexed by resource id. A path containing a colon names a packed file and an entry index
     * after the colon, which readPackedEntry extracts.
     */
    private static final String[] resourcePaths = new String[]{
        "/a", "/b", "/c", "/d", "/e", "/f", "/g", "/h", "/i", "/j", "/k:1", "/l", "/m", "/n", "/o",
        "/p", "/q", "/r", "/s", "/t", "/u:3", "/u:1", "/u:4", "/u:5", "/u:0", "/u:2", "/u:6", "", "", "/v:6",
        "/v:12", "/v:0", "/v:1", "/v:2", "/v:3", "/v:4", "/v:5", "/v:7", "/v:8", "/v:9", "/v:10", "/v:11",
        "/v:13", "/w:8", "/w:9", "/w:7", "/w:6", "/w:0", "/w:2", "/w:3", "/w:5", "/w:4", "/w:1", "/k:2", "/k:0"
    };

    /**
     * Hero of the current level, created for object kind 255. updateSprites updates it and
     * paintSprites draws it after all other sprites.
     */
    public static Player2 player;
    /**
     * Level sprites with null holes left by removeSprite; addSprite fills the first hole or
     * doubles the array.
     */
    public static Sprite[] sprites;
    public static int spriteCount;
    /**
     * Trash piles, kept apart from other sprites. paintSprites draws their counters and
     * findTrashPileNearby searches them.
     */
    public static Sprite[] trashPiles;
    public static int trashPileCount;
    /**
     * Rebuilt on each paint by collectVisibleSprites; the touch finders search only this list.
     */
    public static Sprite[] visibleSprites;
    public static int visibleCount;

    /**
     * Backdrop image resource per stage group.
     */
    public static final int[] backdropIds = {2, 3};
    /**
     * Sky fill above the backdrop, per stage group.
     */
    public static final int[] backgroundColors = {6732799, 5614318};
    /**
     * Ground fill below the backdrop, per stage group.
     */
    public static final int[] foregroundColors = {17425, 4486912};

    /**
     * Map resource of each level index 0 to 11. (id - 31) / 6 is the stage group: 42 gives group 1
     * and 31 gives group 0.
     */
    public static final int[] levelIds = {42, 31, 37, 32, 38, 33, 39, 34, 40, 35, 41, 36};
    /**
     * Time allowed in seconds, indexed by map resource minus 31 rather than by level. Level 0 uses
     * map 42, so index 11 and 180 seconds.
     */
    public static final int[] levelPar = {180, 220, 240, 200, 200, 240, 180, 240, 200, 240, 240, 180};

    /**
     * Map size in tiles; the Fixed fields hold the same sizes in 16.16.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int mapWidthFixed;
    public static int mapHeightFixed;
    /**
     * Grid resource of the tile set, 6 plus the stage group.
     */
    public static int stageGroup;
    /**
     * Stage group 0 or 1, indexing the backdrops and the colours.
     */
    public static int stageIndex;
    /**
     * One tile type byte per cell in row-major order.
     */
    public static byte[] mapTiles;
    /**
     * Tile info read from resource 29 plus the stage group, two bytes per tile type.
     */
    public static byte[] mapFlags;

    /**
     * 0 draws a dark screen with a bar for levels, 1 a white screen with image 0 for startup.
     */
    private static int loadScreenStyle;
    /**
     * Banner text over the loading screen, or null for none.
     */
    private static String loadingText;
    /**
     * Ring buffer of 48 load events. Head equal to tail means empty, so at most 47 can wait.
     */
    private static int[] eventQueue = new int[48];
    private static int eventHead;
    private static int eventTail;
    /**
     * Events run since the last queueEvent, which drives the bar.
     */
    private static int eventTicks;
    /**
     * Queue length right after the last queueEvent, the bar's full width in events.
     */
    private static int eventSpan;
    /**
     * Level index and object flag for load command 7, set by startLoadingLevel.
     */
    private static int stageIndexSaved;
    private static boolean stageLoadData;

    // Player actions that can be locked (tutorial level)
    public static int sweepLock = 1;
    public static int flyLock = 2;
    public static int extraLock = 4;
    /**
     * A set bit in lockedFlags blocks that action; resetLocks sets all three.
     */
    public static int allLocks = sweepLock | flyLock | extraLock;

    /**
     * Same object as player; the input code works through this reference.
     */
    public static Player2 playerRef;
    /**
     * Ticks since the last down press; updatePlayerInput disarms the double tap once it reaches 4.
     */
    public static int downTapTicks;
    public static boolean downTapArmed;
    /**
     * Bits of the actions that are blocked now.
     */
    private static int lockedFlags;

    /**
     * Resource id of the looping music, or -1 for none.
     */
    private static int currentMusic = -1;
    /**
     * Resource id of one effect for the next processSounds, or -1. A later request in the same
     * tick replaces an earlier one.
     */
    private static int pendingSound = -1;

    /**
     * Output of checkHorizontal: the 16.16 move that puts a blocked mover against the wall.
     */
    public static int hitOffset;
    /**
     * Output of checkFloor, checkCeiling and findStairs: the 16.16 move to the surface that was
     * hit.
     */
    public static int hitDistance;
    /**
     * Top left of the view in map pixels, used to translate the game view.
     */
    public static int cameraX;
    public static int cameraY;

    /**
     * Smoothed camera focus in 16.16 map units, eased towards the target in updateCamera.
     */
    private static int cameraPosY;
    private static int cameraPosX;
    /**
     * Point the camera eases towards, one tile ahead of the player.
     */
    private static int cameraTargetX;
    private static int cameraTargetY;
    /**
     * Largest camera offsets that keep the view inside the map, in pixels.
     */
    private static int maxCameraX;
    private static int maxCameraY;

    /**
     * Step of the summary count: even steps wait, odd steps count a value up, and 7 means done.
     */
    private static int summaryStage;
    private static int summaryTick;
    /**
     * Values shown so far and their end values for the trash, bonus and total rows.
     */
    private static int shownTrash;
    private static int targetTrash;
    private static int shownBonus;
    private static int targetBonus;
    private static int shownTotal;
    private static int targetTotal;

    /**
     * Up to eight short-lived texts in 16.16 map coordinates; the arrays exist only while a level
     * is loaded.
     */
    private static int floatCount;
    private static String[] floatTexts;
    private static int[] floatTimers;
    private static int[] floatY;
    private static int[] floatX;

    /**
     * Default high scores, used when the store cannot be read.
     */
    public static final int[] scoreTable = new int[]{2500, 1250, 750};
    public static final String[] defaultNames = new String[]{"Red Nose", "Dyzio", "Bubu"};
    /**
     * The table of three scores, best first, with their names alongside.
     */
    private static final int[] highScores = new int[3];
    private static final String[] highScoreNames = new String[3];

    /**
     * Letters of each number key, indexed by digit and ending with the digit itself; typeKey
     * cycles through them.
     */
    private static final String[] keypadLetters = new String[]{
        " 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
    };

    /**
     * Longest name the entry accepts.
     */
    private static int nameMaxLength;
    private static StringBuffer nameBuffer;
    /**
     * Position being edited. It equals the length when the next press should append a new letter.
     */
    private static int nameCursor;
    /**
     * Ticks since the last number key; after 12 the cursor moves on so the next press starts a new
     * letter.
     */
    private static int nameIdle;
    /**
     * Tick counter behind the cursor blink.
     */
    private static int nameBlink;
    /**
     * Action sent to the owner when a non-empty name is submitted.
     */
    private static int nameSubmitAction;

    static {
        // Quarter sine table in 16.16 fixed point; not referenced anywhere
        int[] sineTable = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557, 22078,
                23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806,
                44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212, 57022, 57797,
                58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043,
                65220, 65358, 65457, 65516, 65536};
    }

    /**
     * Publishes this MIDlet in instance for the static code.
     */
    public GameMidlet() {
        GameMidlet.instance = this;
    }

    /**
     * On a resume the screen already exists, so it is shown again and resumed. On the first start
     * only an exit check is scheduled; the screen is built by initGame, not here.
     */
    public final void startApp() {
        if (screen != null) {
            Display.getDisplay(this).setCurrent(screen);
            screen.resumeGame();
        } else {
            TaskScheduler.scheduleExitCheck();
        }
    }

    /**
     * Public entry that builds the screen and starts the startup loading.
     */
    public final void initGame() {
        createScreen();
    }

    /**
     * Public entry to startLevel.
     */
    public static void beginLevel() {
        startLevel();
    }

    /**
     * The order matters: the page slots are cleared before anything allocates pages, loadGame
     * reads bestLevel, and startLoading fills the queue and switches to the loading mode before
     * the screen is shown and its thread started.
     */
    private void createScreen() {
        screen = new GameCanvas();
        clearPageSlots();
        loadGame();
        startLoading();
        Display.getDisplay(this).setCurrent(screen);
        screen.startGameThread();
    }

    /**
     * Pausing is left to the canvas, and only when the screen exists.
     */
    public final void pauseApp() {
        if (screen != null) {
            GameCanvas.pauseGame();
        }
    }

    /**
     * Stops every sound slot before scheduling the quit.
     */
    private static void shutdown() {
        stopAllSounds();
        TaskScheduler.scheduleQuit();
    }

    /**
     * Only the canvas thread is stopped here.
     */
    public final void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stopGameThread();
        }
    }

    private static int currentMode() {
        return isCheatActive() ? MODE_CHEAT : mode;
    }

    private static void setMode(int newMode) {
        mode = newMode;
    }

    /**
     * In cheat mode only the banner is painted, and painting it counts cheatTimer down, so the
     * banner lasts 12 paints.
     */
    public static final void paintMode(Graphics g) {
        switch (currentMode()) {
            case MODE_LOADING: paintLoading(g);     break;
            case MODE_PLAYING: paintPages(g);       break;
            case MODE_CHEAT:   drawCheatBanner(g);  break;
        }
    }

    /**
     * Keys reach cheat matching and the pages only in the playing mode, so presses during loading
     * or the banner are dropped.
     */
    public static final void handleKeyPress(int key) {
        if (currentMode() == MODE_PLAYING) {
            checkCheat(key);
            sendKeyToPages(key);
        }
    }

    /**
     * The loading mode ticks the transition inside tickLoading. In the playing mode tickTransition
     * also ticks the pages, and the effect requested with requestSound plays here.
     */
    public static final void updateMode() {
        switch (currentMode()) {
            case MODE_LOADING: tickLoading();   break;
            case MODE_PLAYING:
                tickTransition();
                processSounds();
                break;
        }
    }

    /**
     * Soft keys are dropped outside the playing mode.
     */
    public static final void handleSoftKey(int key) {
        if (currentMode() == MODE_PLAYING) {
            sendSoftKeyToPages(key);
        }
    }

    // --- Drawing ---

    private static void drawClippedImage(Graphics g, Image img, int srcX, int srcY,
            int width, int height, int transform, int x, int y) {
        // Draws the width by height region at (srcX, srcY) of img with its top left at (x, y): the
        // clip is narrowed to the target rectangle and the whole image is drawn shifted by the
        // source offset. For transforms 4 to 7 the clip's width and height swap.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        final int savedClipX = g.getClipX();
        final int savedClipY = g.getClipY();
        final int savedClipW = g.getClipWidth();
        final int savedClipH = g.getClipHeight();

        // Transform 0 uses plain Graphics; any other goes through Nokia's DirectGraphics with the
        // manipulation value from rotationAngle.
        if (transform == 0) {
            g.clipRect(x, y, flipWidth(width, height, transform), flipHeight(width, height, transform));
            g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.clipRect(x, y, flipWidth(width, height, transform), flipHeight(width, height, transform));
            dg.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT, rotationAngle(transform));
        }

        // Restoring the saved clip keeps the clipRect above from cutting off later drawing.
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    private static void fillColorRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    // --- Images ---

    private static final void loadImageBytes(int index, byte[] data, int offset, int length) {
        // Decodes the bytes into the slot and caches width and height in imageInfo for imageWidth,
        // imageHeight and drawImage.
        images[index] = createImageFromBytes(data, offset, length);
        imageInfo[PROP_WIDTH + index] = images[index].getWidth();
        imageInfo[PROP_HEIGHT + index] = images[index].getHeight();
    }

    // The first four bytes are the image header; they are read separately and put back before decoding
    private static final void readImageStream(int index, InputStream stream) throws IOException {
        // The header word is stored in imageInfo, which makes the slot non-zero and so loaded for
        // ensureImageLoaded.
        imageInfo[PROP_LOADED + index] = readInt32(stream);
        byte[] raw = readAllBytes(stream);
        // raw goes after four spare bytes, and the next four lines write the header back
        // big-endian, so the decoder gets the resource bytes as stored.
        byte[] padded = new byte[4 + raw.length];
        System.arraycopy(raw, 0, padded, 4, raw.length);
        padded[0] = (byte) ((imageInfo[PROP_LOADED + index] & 0xFF000000) >> 24);
        padded[1] = (byte) ((imageInfo[PROP_LOADED + index] & 0x00FF0000) >> 16);
        padded[2] = (byte) ((imageInfo[PROP_LOADED + index] & 0x0000FF00) >> 8);
        padded[3] = (byte) ((imageInfo[PROP_LOADED + index] & 0x000000FF) >> 0);
        loadImageBytes(index, padded, 0, padded.length);
    }

    /**
     * Any failure, including a missing resource, is swallowed, and the slot keeps whatever was
     * written before the failure.
     */
    private static final void loadImageResource(int index, int resId) {
        try {
            InputStream stream = openResource(resId);
            readImageStream(index, stream);
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * The image slot equals the resource id, so only resources 0 to 9 fit. Unlike
     * ensureImageLoaded it loads even when the slot is filled.
     */
    private static int loadImage(int resId) {
        int index;
        loadImageResource(index = resId - 0, resId);
        return index;
    }

    /**
     * -1 stands for no image. Writing 0 to the header marks the slot for a reload by
     * ensureImageLoaded.
     */
    private static void unloadImage(int id) {
        if (id != -1) {
            imageInfo[PROP_LOADED + id] = 0;
            images[id] = null;
        }
    }

    private static int imageWidth(int id) {
        return imageInfo[PROP_WIDTH + id];
    }

    private static int imageHeight(int id) {
        return imageInfo[PROP_HEIGHT + id];
    }

    private static Image getImage(int id) {
        return images[id];
    }

    /**
     * Images whose header word is one of the three listed values are drawn with plain drawImage
     * and the anchor. Any other header goes through the clipped frame path with the full image
     * size.
     */
    private static void drawImage(int id, Graphics g, int x, int y, int anchor) {
        if (imageInfo[PROP_LOADED + id] != -1991225785
                && imageInfo[PROP_LOADED + id] != -2555936
                && imageInfo[PROP_LOADED + id] != -1) {
            drawImageFrame(id, g, 0, 0, imageInfo[PROP_WIDTH + id], imageInfo[PROP_HEIGHT + id], x, y, anchor);
            return;
        }
        g.drawImage(getImage(id), x, y, anchor);
    }

    /**
     * Passes transform 0.
     */
    private static void drawImageFrame(int id, Graphics g, int x, int y, int width, int height, int dstX, int dstY, int anchor) {
        drawImageRotated(id, g, x, y, width, height, 0, dstX, dstY, anchor);
    }

    /**
     * The anchor is not used here, so the region's top left goes to (dstX, dstY).
     */
    private static void drawImageRotated(int id, Graphics g, int x, int y, int width, int height, int transform, int dstX, int dstY, int anchor) {
        drawClippedImage(g, getImage(id), x, y, width, height, transform, dstX, dstY);
    }

    // --- Image slot helpers ---

    private static int ensureImageLoaded(int resId) {
        // Loads only when the header word is 0, which keeps the repeated calls from paint code
        // cheap. Returns the slot, equal to the resource id.
        int id = resId - 0;
        if (imageInfo[PROP_LOADED + id] == 0) {
            loadImageResource(id, resId);
        }
        return id;
    }

    private static void unloadImageSlot(int resId) {
        unloadImage(resId - 0);
    }

    // --- Fonts ---

    private static void loadFont(int id, int face, int style, int size) {
        // Spacing is the width of two spaces minus two single space widths, the extra gap the font
        // puts between characters. Type -1 marks a system font for the width and draw code.
        fonts[id] = Font.getFont(face, style, size);
        fontMetrics[PROP_FONT_SPACING + id] = fonts[id].stringWidth("  ") - 2 * fonts[id].charWidth(' ');
        fontMetrics[PROP_FONT_TYPE + id] = -1;
        fontMetrics[PROP_FONT_BASELINE + id] = fonts[id].getBaselinePosition();
    }

    /**
     * Builds a sprite font on sheet resource spriteRes. Type -3 makes unloadFont clear that sheet
     * too.
     */
    private static void setFontData(int id, int spriteRes, int spacing, int baseline,
            byte[] widths, byte[] map) {
        fontMetrics[PROP_FONT_SPACING + id] = spacing;
        fontMetrics[PROP_FONT_BASELINE + id] = baseline;
        fontWidths[id] = widths;
        fontMap[id] = map;
        fontMetrics[PROP_FONT_IMAGE + id] = loadSpriteSheetSlot(spriteRes);
        fontMetrics[PROP_FONT_TYPE + id] = -3;
    }

    /**
     * If a stream opens for resId it is closed and no font is built; otherwise createFont builds
     * the font from the resource id. Exceptions are swallowed.
     */
    private static final void loadFontSlot(int id, int resId) {
        try {
            InputStream stream;

            if ((stream = openResource(resId)) != null) {
                stream.close();
                return;
            }
            createFont(id, resId);
        } catch (Exception e) {
        }
    }

    /**
     * The type is read before it is reset to 0, since the sprite sheet is cleared only for sprite
     * fonts.
     */
    private static void unloadFont(int id) {
        int type = fontMetrics[PROP_FONT_TYPE + id];

        fontMetrics[PROP_FONT_TYPE + id] = 0;
        fonts[id] = null;

        if (type == -3) {
            clearSpriteSheet(fontMetrics[PROP_FONT_IMAGE + id]);
        }
    }

    /**
     * Cell width of the font's sprite sheet, the advance of every glyph when there is no width
     * table.
     */
    private static final int fontCharWidth(int id) {
        return spriteWidth(fontMetrics[PROP_FONT_IMAGE + id]);
    }

    /**
     * Cell height of the font's sprite sheet, used as a sprite font's line height.
     */
    private static final int fontLineHeight(int id) {
        return spriteHeight(fontMetrics[PROP_FONT_IMAGE + id]);
    }

    /**
     * System fonts measure themselves. A sprite font with no width table counts the sheet width
     * per character; otherwise it adds each glyph's width plus the spacing between each pair.
     * Example: "AB" with widths 5 and 6 and spacing 1 gives 1 + 6 + 5 = 12, and an empty string
     * gives minus the spacing.
     */
    private static int stringWidth(int id, String str) {
        if (fontMetrics[PROP_FONT_TYPE + id] == -1) {
            return fonts[id].stringWidth(str);
        }

        if (fontWidths[id] == null) {
            return str.length() * fontCharWidth(id);
        }

        int width = (str.length() - 1) * fontMetrics[PROP_FONT_SPACING + id];

        int i = str.length();
        while (--i >= 0) {
            width += charWidth(id, str.charAt(i));
        }

        return width;
    }

    /**
     * A character without a glyph measures 0, matching drawText, which skips it without advancing.
     */
    private static int charWidth(int id, char ch) {
        if (fontMetrics[PROP_FONT_TYPE + id] == -1) {
            return fonts[id].charWidth(ch);
        }

        if (fontWidths[id] == null) {
            return fontCharWidth(id);
        }

        int index;
        if ((index = charIndex(id, ch)) != -1) {
            return fontWidths[id][index];
        }

        return 0;
    }

    /**
     * Sprite fonts report the sheet cell height.
     */
    private static int fontHeight(int id) {
        return fontMetrics[PROP_FONT_TYPE + id] == -1
                ? fonts[id].getHeight()
                : fontLineHeight(id);
    }

    private static int fontSpacing(int id) {
        return fontMetrics[PROP_FONT_SPACING + id];
    }

    private static int fontBaseline(int id) {
        return fontMetrics[PROP_FONT_BASELINE + id];
    }

    /**
     * Glyph number of ch counted from the space character: 'A' is offset 33. With a map, offsets
     * past its end give -1 and others give the map's byte as stored; without a map any character
     * from space up is its own glyph.
     */
    private static final int charIndex(int id, char ch) {
        int index = ch - ' ';

        if (fontMap[id] != null) {
            return index >= 0 && index < fontMap[id].length ? fontMap[id][index] : -1;
        }

        return index >= 0 ? index : -1;
    }

    /**
     * System fonts go straight to Graphics.drawString. Sprite fonts work out the top left from the
     * anchor themselves, then draw glyph by glyph, advancing by spacing plus the glyph width;
     * characters without a glyph are skipped without advancing.
     */
    private static void drawText(int id, Graphics g, String str, int x, int y, int anchor) {
        if (fontMetrics[PROP_FONT_TYPE + id] == -1) {
            // System fonts do not support VCENTER, so it is turned into TOP
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= fontHeight(id) >> 1;
                anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            }

            g.setFont(fonts[id]);
            g.drawString(str, x, y, anchor);

            return;
        }

        // Example: a RIGHT anchor at x 228 with a 30-pixel string starts drawing at 198.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(id, str);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(id, str) >> 1;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fontHeight(id);
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= fontBaseline(id);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontHeight(id) >> 1;
        }

        int ch;

        int length = str.length();
        for (int i = 0; i < length; i++) {
            if ((ch = charIndex(id, str.charAt(i))) != -1) {
                drawSpriteFrame(fontMetrics[PROP_FONT_IMAGE + id], g, ch, x, y);

                x += fontMetrics[PROP_FONT_SPACING + id];

                if (fontWidths[id] == null) {
                    x += fontCharWidth(id);
                } else {
                    x += fontWidths[id][ch];
                }
            }
        }
    }

    /**
     * The font slot is the resource id minus 27, so 27 gives slot 0 and 28 slot 1. A type of 0
     * means not loaded.
     */
    private static int ensureFont(int resId) {
        int id = resId - OFFSET_FONT;
        if (fontMetrics[PROP_FONT_TYPE + id] == 0) {
            loadFontSlot(id, resId);
        }
        return id;
    }

    private static void unloadFontSlot(int resId) {
        unloadFont(resId - OFFSET_FONT);
    }

    /**
     * Big-endian read. At the end of the stream read() gives -1, whose low byte 0xFF is kept, so a
     * short stream yields 0xFF bytes rather than an exception.
     */
    private static int readInt32(InputStream stream) throws IOException {
        return ((stream.read() & 0xFF) << 24)
                | ((stream.read() & 0xFF) << 16)
                | ((stream.read() & 0xFF) << 8)
                | (stream.read() & 0xFF);
    }

    private static Image createImageFromBytes(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    /**
     * Transforms 4 to 7 swap the axes, so the drawn width is the source height.
     */
    private static int flipWidth(int a, int b, int transform) {
        switch (transform) {
            case 4:
            case 5:
            case 6:
            case 7:
                return b;
            default:
                return a;
        }
    }

    /**
     * Counterpart of flipWidth: for transforms 4 to 7 the drawn height is the source width.
     */
    private static int flipHeight(int a, int b, int transform) {
        switch (transform) {
            case 4:
            case 5:
            case 6:
            case 7:
                return a;
            default:
                return b;
        }
    }

    /**
     * Maps the transform codes 0 to 7 onto the manipulation values passed to
     * DirectGraphics.drawImage.
     */
    private static int rotationAngle(int transform) {
        switch (transform) {
            case 1:
                return 8372;
            case 2:
                return 8192;
            case 3:
                return 180;
            case 4:
                return 16474;
            case 5:
                return 270;
            case 6:
                return 90;
            case 7:
                return 16654;
            default:
                return 0;
        }
    }

    /**
     * Drops the fraction of a 16.16 value, rounding towards minus infinity: 2.5 gives 2.0 and -0.5
     * gives -1.0.
     */
    private static int integerPart(int v) {
        return v & 0xFFFF0000;
    }

    /**
     * Rounds a 16.16 value up to a whole unit: 2.25 gives 3.0 and 3.0 stays 3.0.
     */
    private static int ceilToTile(int v) {
        return ((v + 65536) - 1) & 0xFFFF0000;
    }

    /**
     * 16.16 product computed in a long so the intermediate does not overflow. With an integer and
     * a fraction it scales: 240 times 32768 (0.5) gives 120.
     */
    public static final int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    /**
     * a + (b - a) * t with t in 16.16. Example: fixedLerp(2, 66, 32768) gives 34.
     */
    private static int fixedLerp(int a, int b, int t) {
        return a + (int) ((long) (b - a) * t >> 16);
    }

    // --- Sounds ---

    private static final void loadSoundData(int id, byte[] data) {
        // Wraps the bytes in a Nokia Sound with type argument 1. A failure leaves the slot as it
        // was.
        try {
            sounds[id] = new Sound(data, 1);
        } catch (Exception e) {
        }
    }

    /**
     * Tone data is read whole; a failed read passes null, which the Sound constructor's exception
     * handler absorbs.
     */
    private static final void loadSoundResource(int id, int resId) {
        loadSoundData(id, readResourceBytes(resId));
    }

    /**
     * Creates an MMAPI Player on the resource stream; a failure leaves the slot as it was.
     */
    private static final void createPlayer(int id, int resId, String type) {
        try {
            Player player = Manager.createPlayer(openResource(resId), type);
            sounds[id] = player;
        } catch (Exception e) {
        }
    }

    /**
     * Reads only the first int: an exact header match is MIDI, a match in the top three bytes is a
     * tone sequence, and anything else is unknown.
     */
    private static byte sniffSoundType(InputStream input) throws IOException {
        int header;

        if ((header = new DataInputStream(input).readInt()) == MIDI_HEADER) {
            return SOUND_MIDI;
        }
        if ((header & ~0xff) == TONE_HEADER) {
            return SOUND_TONE;
        }

        return SOUND_UNKNOWN;
    }

    /**
     * The resource is opened again for the actual load. An unknown type loads nothing and stores
     * type 0, so the next ensureSound call tries again.
     */
    private static void loadSoundSlot(int id, int resId) {
        try {
            byte type = sniffSoundType(openResource(resId));

            switch (type) {
                case SOUND_TONE:
                    loadSoundResource(id, resId);
                    break;
                case SOUND_MIDI:
                    createPlayer(id, resId, "audio/midi");
                    break;
            }

            soundTypes[id] = type;
        } catch (Exception e) {
        }
    }

    /**
     * Tone slots are just dropped. Any other type, including unknown, is treated as a Player and
     * stopped, deallocated and closed if present; the slot's type is then reset to 0.
     */
    private static void unloadSound(int id) {
        switch (soundTypes[id]) {
            case SOUND_TONE:
                sounds[id] = null;
                break;
            default:
                if (sounds[id] != null) {
                    try {
                        Player player;
                        (player = (Player) sounds[id]).stop();

                        player.deallocate();
                        player.close();
                    } catch (Exception e1) {
                    }
                }

                sounds[id] = null;
                break;
        }

        soundTypes[id] = SOUND_UNKNOWN;
    }

    /**
     * One Player plays at a time: before a different slot starts, the active Player is stopped and
     * deallocated. A tone also stops a running Player but does not become the active sound. A
     * count of -1 is passed to setLoopCount for a Player and becomes 0 for a tone.
     */
    private static final void playSound(int id, int count) {
        switch (soundTypes[id]) {
            case SOUND_TONE:
                if (activeSound >= 0 && sounds[activeSound] != null
                        && soundTypes[activeSound] != SOUND_TONE
                        && id != activeSound) {
                    try {
                        ((Player) sounds[activeSound]).stop();
                    } catch (Exception e3) {
                    }

                    try {
                        ((Player) sounds[activeSound]).deallocate();
                    } catch (Exception e3) {
                    }

                    activeSound = -1;
                }

                try {
                    ((Sound) sounds[id]).play(count == -1 ? 0 : count);
                } catch (Exception e2) {
                }
                break;
            default:
                try {
                    if (activeSound >= 0 && sounds[activeSound] != null && id != activeSound) {
                        try {
                            ((Player) sounds[activeSound]).stop();
                        } catch (Exception e3) {
                        }

                        try {
                            ((Player) sounds[activeSound]).deallocate();
                        } catch (Exception e3) {
                        }

                        activeSound = -1;
                    }

                    // The Player is stopped before setLoopCount, because MMAPI refuses to change
                    // the loop count of a started Player.
                    try {
                        ((Player) sounds[id]).stop();
                    } catch (Exception e2) {
                    }

                    try {
                        ((Player) sounds[id]).setLoopCount(count);
                    } catch (Exception e2) {
                    }

                    ((Player) sounds[id]).start();
                    // Remembered so the next different sound stops it first.
                    activeSound = id;
                } catch (Exception e1) {
                }
                break;
        }
    }

    private static void playSoundLoop(int id, int loopCount) {
        playSound(id, loopCount);
    }

    private static void playSoundOnce(int id) {
        // A loop count of 1 plays the sound once.
        playSoundLoop(id, 1);
    }

    /**
     * Players are also deallocated, which releases their audio resources until the next start.
     */
    private static void stopSound(int id) {
        switch (soundTypes[id]) {
            case SOUND_TONE:
                if (sounds[id] != null) {
                    ((Sound) sounds[id]).stop();
                }
                break;
            default:
                if (sounds[id] != null) {
                    try {
                        ((Player) sounds[id]).stop();
                        ((Player) sounds[id]).deallocate();
                    } catch (Exception e1) {
                    }
                }
                break;
        }

        // Clears activeSound so playSound does not try to stop this slot again.
        if (activeSound == id) {
            activeSound = -1;
        }
    }

    /**
     * Walks all ten slots; stopSound passes over slots holding nothing.
     */
    public static final void stopAllSounds() {
        int i = 10;
        while (--i >= 0) {
            stopSound(i);
        }
    }

    /**
     * The sound slot is the resource id minus 43, so music 43 is slot 0 and effect 52 is slot 9.
     */
    private static int ensureSound(int resId) {
        int id = resId - 43;
        if (soundTypes[id] == 0) {
            loadSoundSlot(id, resId);
        }
        return id;
    }

    /**
     * Takes a resource id, not a slot.
     */
    private static void releaseSound(int resId) {
        unloadSound(resId - 43);
    }

    // --- Animations ---

    private static final void readAnimations(int id, InputStream stream) throws IOException {
        // Layout: animation count, frame byte count, two unsigned shorts per animation, then the
        // frame bytes.
        DataInputStream dis = new DataInputStream(stream);
        // The count is doubled because each animation has two shorts, its length and its start.
        animationIndex[id] = new short[dis.readUnsignedShort() << 1];
        animationFrames[id] = new byte[dis.readUnsignedShort()];
        for (int i = 0; i < animationIndex[id].length; i++) {
            animationIndex[id][i] = (short) dis.readUnsignedShort();
        }
        dis.readFully(animationFrames[id]);
    }

    private static final void loadAnimations(int id, int resId) {
        try {
            InputStream stream = openResource(resId);
            readAnimations(id, stream);
            stream.close();
        } catch (Exception e) {
        }
    }

    private static void clearAnimations(int id) {
        animationIndex[id] = null;
        animationFrames[id] = null;
    }

    /**
     * Reads the first short of the animation's pair, so animation 3 reads index 6.
     */
    public static final int animationLength(int id, int animation) {
        return animationIndex[id][animation << 1];
    }

    public static final int animationFrame(int id, int animation, int frame) {
        // frame is counted from the animation's own start in animationFrames.
        return animationFrames[id][animationIndex[id][(animation << 1) + 1] + frame];
    }

    public static final int ensureAnimations(int resId) {
        // Animation slot is the resource id minus 20. A null array means not loaded.
        int id = resId - 20;
        if (animationIndex[id] == null) {
            loadAnimations(id, resId);
        }
        return id;
    }

    private static void releaseAnimations(int resId) {
        clearAnimations(resId - 20);
    }

    // --- Sprite sheets ---

    // Appends one block of frames to the sheet, growing the arrays when a block is already present
    private static final void readFrameBlock(int index, DataInputStream input, int frameCount) throws IOException {
        // Each frame record is an origin x and y as signed bytes, then a length-prefixed encoded
        // image whose decoded width and height fill the first two shorts. Rects use four shorts
        // per frame, so prevRects is four times prevFrames.
        int prevFrames = frameImages[index] != null ? frameImages[index].length : 0;
        int prevRects = frameRects[index] != null ? frameRects[index].length : 0;
        int prevOffsets = frameOffsets[index] != null ? frameOffsets[index].length : 0;

        if (frameImages[index] == null) {
            frameImages[index] = new Image[frameCount];
            frameRects[index] = new short[frameCount << 2];
            frameOffsets[index] = new int[1];
        } else {
            Image[] newFrames = new Image[prevFrames + frameCount];
            System.arraycopy(frameImages[index], 0, newFrames, 0, prevFrames);
            frameImages[index] = newFrames;

            short[] newRects = new short[prevRects + (frameCount << 2)];
            System.arraycopy(frameRects[index], 0, newRects, 0, prevRects);
            frameRects[index] = newRects;

            int[] newOffsets = new int[prevOffsets + 1];
            System.arraycopy(frameOffsets[index], 0, newOffsets, 0, prevOffsets);
            frameOffsets[index] = newOffsets;
        }

        // One int per block, read before the block's frames.
        frameOffsets[index][prevOffsets] = input.readInt();

        for (int i = 0; i < frameCount; i++) {
            frameRects[index][prevRects + (i << 2) + 2] = input.readByte();
            frameRects[index][prevRects + (i << 2) + 3] = input.readByte();
            byte[] bytes = new byte[input.readInt()];
            input.readFully(bytes);
            frameImages[index][prevFrames + i] = createImageFromBytes(bytes, 0, bytes.length);
            frameRects[index][prevRects + (i << 2) + 0] = (short) frameImages[index][prevFrames + i].getWidth();
            frameRects[index][prevRects + (i << 2) + 1] = (short) frameImages[index][prevFrames + i].getHeight();
        }
    }

    /**
     * After the magic come the frame count and the sheet's cell width and height, then blocks that
     * each start with FRAME_MAGIC and all use the same frame count. An end of stream while reading
     * throws, and loadSpriteSheet swallows it, keeping the frames read so far.
     */
    private static final void readSpriteSheet(int index, InputStream stream) throws IOException {
        DataInputStream input;
        int frameCount = (input = new DataInputStream(stream)).readUnsignedShort();
        spriteSizes[PROP_SPRITE_WIDTH + index] = input.readUnsignedShort();
        spriteSizes[PROP_SPRITE_HEIGHT + index] = input.readUnsignedShort();

        while (input.readInt() == FRAME_MAGIC) {
            readFrameBlock(index, input, frameCount);
        }
    }

    /**
     * The first int is stored whether or not it matches, so any non-zero value marks the slot as
     * loaded for ensureSpriteSheet.
     */
    private static final void loadSpriteSheet(int index, int resId) {
        try {
            InputStream input = openResource(resId);
            spriteSizes[PROP_MAGIC + index] = readInt32(input);

            if (spriteSizes[PROP_MAGIC + index] == SPRITE_MAGIC) {
                readSpriteSheet(index, input);
            }

            input.close();
        } catch (Exception e) {
        }
    }

    private static int loadSpriteSheetSlot(int resId) {
        int id;
        // Sheet slot is the resource id minus 10. This call reads even when the slot already holds
        // frames, and readFrameBlock then appends to them.
        loadSpriteSheet(id = resId - 10, resId);
        return id;
    }

    /**
     * Zeroing the magic lets ensureSpriteSheet load the slot again.
     */
    private static void clearSpriteSheet(int id) {
        spriteSizes[PROP_MAGIC + id] = 0;
        frameRects[id] = null;
        frameImages[id] = null;
        frameOffsets[id] = null;
    }

    /**
     * Sheets with the right magic draw the frame image directly, shifted by its origin.
     */
    public static final void drawSpriteFrame(int id, Graphics g, int frame, int x, int y) {
        if (spriteSizes[PROP_MAGIC + id] == SPRITE_MAGIC) {
            // The origin is subtracted so that (x, y) is where the frame origin lands.
            int offsetX = x - frameRects[id][(frame << 2) + 2];
            int offsetY = y - frameRects[id][(frame << 2) + 3];
            g.drawImage(frameImages[id][frame], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        drawSpriteFrameRotated(id, g, frame, x, y, 0);
    }

    /**
     * Transformed frames take their offset from spriteOffsetX and spriteOffsetY, which mirror the
     * origin inside the sheet-sized cell before drawing through the clipped path.
     */
    public static final void drawSpriteFrameRotated(int id, Graphics g, int frame, int x, int y, int rotation) {
        int offsetX = x - spriteOffsetX(id, frame, rotation);
        int offsetY = y - spriteOffsetY(id, frame, rotation);

        drawClippedImage(g, frameImages[id][frame], 0, 0,
                frameImages[id][frame].getWidth(), frameImages[id][frame].getHeight(),
                rotation, offsetX, offsetY);
    }

    /**
     * Transforms 2 and 3 mirror the origin across the sheet width: with sheet width 20, frame
     * width 8 and origin x 3 the offset is -(20 - 8 + 3) = -15. Transforms 4 to 7 swap the axes
     * and take the offset from the y origin, mirrored for 5 and 7.
     */
    private static final int spriteOffsetX(int id, int frame, int flip) {
        short originX = frameRects[id][(frame << 2) + 2];
        short originY = frameRects[id][(frame << 2) + 3];
        short w = frameRects[id][(frame << 2) + 0];
        short h = frameRects[id][(frame << 2) + 1];

        switch (flip) {
            case 2:
            case 3:
                return -(spriteSizes[PROP_SPRITE_WIDTH + id] - w + originX);
            case 4:
            case 6:
                return originY;
            case 5:
            case 7:
                return -(spriteSizes[PROP_SPRITE_HEIGHT + id] - h + originY);
            default:
                return originX;
        }
    }

    /**
     * Counterpart of spriteOffsetX for the vertical offset: transforms 1 and 3 mirror across the
     * sheet height, and 4 to 7 use the x origin, mirrored for 6 and 7.
     */
    private static final int spriteOffsetY(int id, int frame, int flip) {
        short originX = frameRects[id][(frame << 2) + 2];
        short originY = frameRects[id][(frame << 2) + 3];
        short w = frameRects[id][(frame << 2) + 0];
        short h = frameRects[id][(frame << 2) + 1];

        switch (flip) {
            case 1:
            case 3:
                return -(spriteSizes[PROP_SPRITE_HEIGHT + id] - h + originY);
            case 4:
            case 5:
                return originX;
            case 6:
            case 7:
                return -(spriteSizes[PROP_SPRITE_WIDTH + id] - w + originX);
            default:
                return originY;
        }
    }

    /**
     * Cell width before any transform.
     */
    public static final int spriteWidth(int id) {
        return spriteSizes[PROP_SPRITE_WIDTH + id];
    }

    /**
     * Cell width after a transform; 4 to 7 swap the axes.
     */
    public static final int spriteDimension(int id, int flip) {
        switch (flip) {
            case 4:
            case 5:
            case 6:
            case 7:
                return spriteSizes[PROP_SPRITE_HEIGHT + id];
            default:
                return spriteSizes[PROP_SPRITE_WIDTH + id];
        }
    }

    private static int spriteHeight(int id) {
        return spriteSizes[PROP_SPRITE_HEIGHT + id];
    }

    /**
     * Cell height after a transform; 4 to 7 swap the axes.
     */
    public static final int spriteOtherDimension(int id, int flip) {
        switch (flip) {
            case 4:
            case 5:
            case 6:
            case 7:
                return spriteSizes[PROP_SPRITE_WIDTH + id];
            default:
                return spriteSizes[PROP_SPRITE_HEIGHT + id];
        }
    }

    /**
     * The sheet slot is the resource id minus 10: glyph sheet 10 is slot 0 and level sheets 12 to
     * 19 are slots 2 to 9. Loads only when the magic is 0.
     */
    public static final int ensureSpriteSheet(int resId) {
        int id = resId - 10;
        if (spriteSizes[PROP_MAGIC + id] == 0) {
            loadSpriteSheet(id, resId);
        }
        return id;
    }

    private static void releaseSpriteSheet(int resId) {
        clearSpriteSheet(resId - 10);
    }

    // --- Text formatting ---

    private static String[] splitString(String str, char separator) {
        // Counts the separators first so the array has the exact size: "a|b|c" gives three parts
        // and "a||b" gives an empty middle part. An empty input or a trailing separator leaves the
        // last entry null.
        int count = 1;

        int i = str.length();
        while (--i >= 0) {
            if (str.charAt(i) == separator) {
                count++;
            }
        }

        String[] result = new String[count];

        int last = 0;
        count = 0;
        while (last < str.length()) {
            if ((i = str.indexOf(separator, last)) == -1) {
                result[count] = str.substring(last);
                break;
            }

            result[count] = str.substring(last, i);

            last = i + 1;
            count++;
        }

        return result;
    }

    /**
     * Greedy wrap of one paragraph: it skips whitespace, takes the next word and starts a new line
     * when the word plus a space would pass maxWidth. A space costs its glyph width plus twice the
     * spacing, one gap on each side, and runs of whitespace collapse to one space.
     */
    private static final String wrapText(String str, int fontId, int maxWidth) {
        StringBuffer buffer = new StringBuffer(str.length());
        int spacing = fontSpacing(fontId);
        int lineW = 0;
        int end;
        for (int start = 0; start < str.length(); start = end) {
            for (; start < str.length() && " \t\n\r".indexOf(str.charAt(start)) != -1; start++) {
            }
            if ((end = indexOfAny(str, " \t\n\r", start)) == -1) {
                end = str.length();
            }
            String token;
            int w;
            // Words wider than the line are cut down until they fit
            while (true) {
                token = str.substring(start, end);
                if ((w = stringWidth(fontId, token)) <= maxWidth) {
                    break;
                }
                // Shortens the word one character at a time; the cut-off tail becomes the next
                // word, since start moves to end.
                end--;
            }
            // Example: with lineW 50, a 4-pixel space and a 30-pixel word at maxWidth 80, 84 is
            // over 80, so the word starts a new line.
            int spaceW = lineW > 0 ? charWidth(fontId, ' ') + 2 * spacing : 0;
            if (lineW + spaceW + w > maxWidth) {
                buffer.append('\n');
                lineW = 0;
            }
            if (lineW > 0) {
                buffer.append(' ');
                lineW += spaceW;
            }
            buffer.append(token);
            lineW += w;
        }
        return buffer.toString();
    }

    /**
     * Wraps each newline-separated paragraph on its own and keeps the newlines, so blank lines
     * survive. The loop runs while last is at most the length, so a text ending in a newline still
     * gets its final empty paragraph.
     */
    private static String wrapLines(String str, int fontId, int maxWidth) {
        StringBuffer buffer = new StringBuffer(str.length());
        int last = 0;

        while (last <= str.length()) {
            int i;
            if ((i = str.indexOf('\n', last)) == -1) {
                i = str.length();
            }

            buffer.append(wrapText(str.substring(last, i), fontId, maxWidth));
            if (i < str.length()) buffer.append(str.charAt(i));

            last = i + 1;
        }

        return buffer.toString();
    }

    /**
     * Earliest position at or after fromIndex of any character in chars, or -1 when none is found.
     */
    private static int indexOfAny(String s, String chars, int fromIndex) {
        int min = s.length();
        int n = chars.length();

        while (--n >= 0) {
            int idx;
            if ((idx = s.indexOf(chars.charAt(n), fromIndex)) > 0) {
                min = Math.min(idx, min);
            }
        }
        return (min < s.length()) ? min : -1;
    }

    /**
     * Replaces from left to right and recurses only on the rest after each match, so a replacement
     * that contains search is not replaced again.
     */
    private static String replaceAllText(String str, String search, String replace) {
        int i;
        if ((i = str.indexOf(search)) < 0) {
            return str;
        }
        return new StringBuffer().append(str.substring(0, i))
                                 .append(replace)
                                 .append(replaceAllText(str.substring(i + search.length()),
                                        search, replace)).toString();
    }

    /**
     * Pads on the left up to len; a string already that long or longer comes back unchanged.
     * Example: ("7", 3, '0') gives "007".
     */
    private static String padLeft(String str, int len, char pad) {
        StringBuffer buffer = new StringBuffer(len);
        int i = len - str.length();
        while (--i >= 0) {
            buffer.append(pad);
        }
        return buffer.append(str).toString();
    }

    /**
     * "%%" becomes "%" before "%1" is replaced by b.
     */
    private static String formatArg(String a, String b) {
        return replaceAllText(replaceAllText(a, "%%", "%"), "%1", b);
    }

    // --- Grid ---

    private static final void setGridInfo(int id, int imageId, int cols, int rows) {
        // Cell size is the image size divided by the layout: a 72-pixel-wide image with 3 columns
        // gives 24-pixel cells. The image must already be loaded.
        gridData[PROP_GRID_IMAGE + id] = imageId;

        gridData[PROP_GRID_COLS + id] = cols;
        gridData[PROP_GRID_ROWS + id] = rows;

        gridData[PROP_GRID_CELL_WIDTH + id] = imageWidth(imageId) / cols;
        gridData[PROP_GRID_CELL_HEIGHT + id] = imageHeight(imageId) / rows;
    }

    /**
     * The grid's first int goes into its magic entry to mark it loaded, then the same resource is
     * loaded again as an image into the slot equal to its resource id.
     */
    private static final void loadGrid(int id, int resId) {
        try {
            InputStream stream = openResource(resId);
            gridData[PROP_GRID_MAGIC + id] = readInt32(stream);
            stream.close();

            setGridInfo(id, loadImage(resId), gridColumns[id], gridRows[id]);
        } catch (Exception e) {
        }
    }

    /**
     * Zeroes the magic so ensureGrid reloads, and frees the grid's image.
     */
    private static void unloadGrid(int id) {
        gridData[PROP_GRID_MAGIC + id] = 0;
        unloadImage(gridData[PROP_GRID_IMAGE + id]);
    }

    private static int gridCellWidth(int id) {
        return gridData[PROP_GRID_CELL_WIDTH + id];
    }

    private static int gridCellHeight(int id) {
        return gridData[PROP_GRID_CELL_HEIGHT + id];
    }

    /**
     * Cells count left to right, then top to bottom: in an 8-column grid cell 10 is column 2 of
     * row 1.
     */
    private static void drawGridCell(int id, Graphics g, int index, int x, int y) {
        int offX = index % gridData[PROP_GRID_COLS + id] * gridData[PROP_GRID_CELL_WIDTH + id];
        int offY = index / gridData[PROP_GRID_COLS + id] * gridData[PROP_GRID_CELL_HEIGHT + id];

        drawImageFrame(gridData[PROP_GRID_IMAGE + id], g, offX, offY,
                       gridData[PROP_GRID_CELL_WIDTH + id], gridData[PROP_GRID_CELL_HEIGHT + id],
                       x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The grid slot is the resource id minus 6: tile sets 6 and 7 are slots 0 and 1, option icons
     * 8 slot 2 and the choice list cells 9 slot 3.
     */
    private static int ensureGrid(int resId) {
        int id = resId - 6;
        if (gridData[PROP_GRID_MAGIC + id] == 0) {
            loadGrid(id, resId);
        }
        return id;
    }

    private static void unloadGridSlot(int resId) {
        unloadGrid(resId - 6);
    }

    // --- Vibration ---

    private static void vibrate(int duration) {
        // Failures are ignored.
        try {
            DeviceControl.startVibra(1, duration);
        } catch (Exception e) {
        }
    }

    // --- Level progress ---

    private static void chooseLevel(int level) {
        // While a level is running the new level is stored and a delayed action gets the old
        // level's progress percentage (level * 100 / 12), the score and the old level. Otherwise
        // the level starts through a transition.
        if (isPlaying()) {
            int previousLevel = GameMidlet.currentLevel;
            GameMidlet.currentLevel = level;
            TaskScheduler.scheduleDelayedAction(2, previousLevel * 100 / 12, score, previousLevel);
            return;
        }

        GameMidlet.currentLevel = level;
        startNewGame();
    }

    /**
     * Deferred: after the 12-tick transition, role 13 action 216 runs resetLevel.
     */
    public static final void startNewGame() {
        startTransition(13, 216, 2);
    }

    /**
     * Stops the music and clears the score and flash before the start is reported.
     */
    private static void resetLevel() {
        playMusic(-1);
        score = 0;
        flashTimer = 0;
        reportLevelStart(currentLevel);
    }

    /**
     * Records the level for startLevel and schedules the start with the progress percentage, score
     * and level; level 6 gives 50.
     */
    private static final void reportLevelStart(int level) {
        synchronized (screen) {
            selectedLevel = level;
            TaskScheduler.scheduleLevelStart(currentLevel * 100 / 12, score, currentLevel);
        }
    }

    /**
     * Level 0 sets all three action locks, which the tutorial lifts with clearLock; other levels
     * lift them all. Object loading is requested, so the level starts with fresh sprites.
     */
    private static void startLevel() {
        synchronized (screen) {
            if (selectedLevel == 0) {
                resetLocks();
            } else {
                clearLock(allLocks);
            }

            gameState = GS_PLAYING;
            scoreTrash = 0;
            scoreBonus = 0;
            newLevelPending = true;
            // Level 0 maps to resource 42, par index 11 and 180 seconds, so timeLeft becomes 2160.
            timeLeft = levelPar[levelIds[selectedLevel] - 31] * 12;

            startLoadingLevel(selectedLevel, true);
        }
    }

    private static void setPhase(int flag) {
        gamePhase = flag;
    }

    private static boolean isMenuPhase() {
        return gamePhase == 0;
    }

    /**
     * After the last level (index 11) the game end is scheduled instead of a next level. A new
     * best level is saved before the next start is reported.
     */
    private static void advanceLevel() {
        if (++currentLevel == 12) {
            TaskScheduler.scheduleDelayedAction(0, currentLevel * 100 / 12, score, 11);
            return;
        }

        if (currentLevel > bestLevel) {
            bestLevel = currentLevel;
            saveGame();
        }

        reportLevelStart(currentLevel);
    }

    /**
     * Ends the level with the winning end message.
     */
    public static final void onWin() {
        finishLevel(true);
    }

    /**
     * Ends the level with the losing end message.
     */
    public static final void onLose() {
        finishLevel(false);
    }

    /**
     * Number of levels offered: all 12 with cheat 2, otherwise one more than the best reached.
     */
    private static int remainingLevels() {
        return isToggled(2) ? 12 : bestLevel + 1;
    }

    /**
     * Remaining time becomes bonus at 5 points per second: 60 seconds (720 ticks) give 300. Music
     * is stopped before the win or loss sound is requested, because requestSound ignores effects
     * while music plays. tickLevel acts after the 36-tick pause.
     */
    private static void beginScoreCount(boolean win) {
        GameMidlet.newLevelPending = win;

        scoreBonus += timeLeft * 5 / 12;
        gameState = GS_SCORE_PENDING;
        timer = 36;
        playMusic(-1);
        requestSound(win ? 51 : 52);
    }

    /**
     * Releases level assets and queues the menu assets, which switches to the loading mode; the
     * end page set here shows once loading is done.
     */
    private static void finishLevel(boolean won) {
        gameState = GS_FINISHED;

        releaseLevelAssets();
        queueMenuAssets();
        openEndMenu(won);
    }

    // --- Level tick ---

    private static void tickLevel() {
        // While playing, time drops by one tick per call, and sound 49 is requested on each whole
        // second of the last ten. When the score pause ends a win opens the summary, while a loss
        // adds the level's points to score and schedules action 1.
        if (flashTimer > 0) flashTimer--;

        if (gameState == GS_PLAYING) {
            if (newLevelPending) {
                newLevelPending = false;
                requestSound(50);
            }

            // Example: at timeLeft 120, 108 and so on down, timeLeft % 12 is 0, so the sound plays
            // once per second.
            if (timeLeft <= 10 * 12 && timeLeft % 12 == 0) {
                requestSound(49);
            }

            decreaseTime(1);
            return;
        }

        if (gameState == GS_SCORE_PENDING && --timer == 0) {
            if (newLevelPending) {
                openSummary();
                return;
            }

            // On a loss the summary is skipped and the points are added here.
            score += scoreTrash + scoreBonus;
            TaskScheduler.scheduleDelayedAction(1, currentLevel * 100 / 12, score, 11);
        }
    }

    public static final void targetRemoved() {
        // targetsLeft starts at the number of kind 250-251 objects. The last one completes the
        // level.
        if (--targetsLeft == 0) {
            beginScoreCount(true);
        }
    }

    /**
     * Adds ticks, so 12 is one second, and flashes the clock.
     */
    public static final void addTime(int value) {
        timeLeft += value;
        flashTimer = 12;
    }

    /**
     * Loses time and flashes the clock.
     */
    public static final void takeDamage(int value) {
        flashTimer = 12;
        decreaseTime(value);
    }

    /**
     * Cheat 0 freezes the clock. Time stops at 0, and reaching 0 ends the level as a loss.
     */
    private static void decreaseTime(int value) {
        if (!isToggled(0)) {
            timeLeft = maxInt(timeLeft - value, 0);
            if (timeLeft == 0) {
                beginScoreCount(false);
            }
        }
    }

    public static final void addPoints(int value) {
        scoreTrash += value;
    }

    public static final void addBonus(int value) {
        scoreBonus += value;
    }

    /**
     * Phase 1 marks level assets as loaded; after the transition, action 211 reloads the current
     * level's assets without its objects.
     */
    private static void resumeLevel() {
        setPhase(1);
        startTransition(13, 211, 2);
    }

    /**
     * Placeholders become key digits: %L 4, %R 6, %U 2, %D 8 and %F 5.
     */
    private static String replaceKeyNames(String text) {
        return replaceAllText(replaceAllText(replaceAllText(replaceAllText(replaceAllText(
                text, "%L", "4"), "%R", "6"), "%U", "2"), "%D", "8"), "%F", "5");
    }

    // --- Save/load ---

    private static boolean isPlaying() {
        return gameState == GS_PLAYING;
    }

    private static boolean isSaveEnabled() {
        return true;
    }

    /**
     * The save record is just bestLevel as one int.
     */
    private static void writeSave(DataOutputStream output) throws IOException {
        output.writeInt(bestLevel);
    }

    private static void readSave(DataInputStream input) throws IOException {
        bestLevel = input.readInt();
    }

    /**
     * Deletes the old record and then the whole store, creates a fresh store and adds the new
     * record to it, so the data lands as record 1, which loadGame reads. Each step's failure is
     * swallowed.
     */
    private static void saveGame() {
        try {
            RecordStore r = null;
            try  {
                r = RecordStore.openRecordStore("SaveGameStore", false);
                r.deleteRecord(1);

                r.closeRecordStore();
            } catch (Exception e) {
                try {
                    r.closeRecordStore();
                } catch  (Exception e2) {
                }
            }

            RecordStore.deleteRecordStore("SaveGameStore");
        } catch (Exception e) {
        }

        if (!isSaveEnabled()) return;

        RecordStore recordStore = null;
        try  {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output;
            writeSave(output = new DataOutputStream(bytes));
            output.close();

            byte[] data = bytes.toByteArray();

            recordStore = RecordStore.openRecordStore("SaveGameStore", true);
            recordStore.addRecord(data, 0, data.length);

            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * A missing store or record leaves bestLevel at its current value.
     */
    private static void loadGame() {
        RecordStore recordStore = null;
        try {
            byte[] data = (recordStore = RecordStore.openRecordStore("SaveGameStore", false)).getRecord(1);

            DataInputStream input;
            readSave(input = new DataInputStream(new ByteArrayInputStream(data)));
            input.close();

            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    // --- Sprites ---

    public static final void spawnEffect(Sprite parent) {
        // The effect starts at the parent's position and joins the sprite list, so it updates and
        // draws like any sprite.
        Sprite sprite = new Sprite();
        sprite.startEffect(parent.x, parent.y);
        addSprite(sprite);
    }

    // --- Text messages ---

    private static void showText(String text) {
        // Role 13 with no background (frameBackground 0), set as the second page, so the game page
        // beneath stays visible.
        int pageId = allocTextSlotAt(13, 0);
        hideMenuStrip();
        // The text page becomes the frame's content. Its left option with icon 14 sends action 14
        // to role 13, which calls nextText; fire does the same through textSlotKey.
        setSlotRef(pageId, createTextPage(null, new String[]{replaceKeyNames(text)}));
        setSlotText(pageId, 0, "", 14);
        setSecondPage(pageId);
    }

    /**
     * After the last screen the overlay is removed and play resumes.
     */
    private static void nextText() {
        if (++textIndex < textLines.length) {
            showText(textLines[textIndex]);
            return;
        }

        textLines = null;
        setSecondPage(-1);
        gameState = GS_PLAYING;
    }

    /**
     * Key names are replaced, then each triple newline becomes '|' and the text is split there,
     * one screen per part. tickGameSlot freezes the level while gameState is GS_SHOWING_TUTORIAL.
     */
    public static final void showTutorial(int textId) {
        textLines = splitString(replaceAllText(replaceKeyNames(
                tutorialTexts[textId]), "\n\n\n", "|"), '|');
        textIndex = 0;
        showText(textLines[0]);
        gameState = GS_SHOWING_TUTORIAL;
    }

    private static boolean isPausedLevel() {
        return gamePhase == 1 && gameState == GS_PLAYING;
    }

    /**
     * Works only during a running level. The Paused message uses the tutorial overlay, so
     * dismissing it resumes play through nextText.
     */
    public static final void pauseLevelPrompt() {
        if (isPausedLevel()) {
            textLines = new String[]{"Paused"};
            textIndex = 0;
            showText(textLines[0]);
            gameState = GS_SHOWING_TUTORIAL;
        }
    }

    // Maps a letter to the key code of the phone key carrying it
    private static final int letterToDigit(char letter) {
        // Key codes 50 to 57 are the keys 2 to 9: 'A' to 'C' give 50, 'M' gives 50 + 12 / 3 = 54,
        // 'S' gives 55 + 3 / 4 = 55 and 'T' gives 56.
        if (letter >= 'W') return 57;
        if (letter >= 'P') return 55 + (letter - 80) / 4;
        return 50 + (letter - 65) / 3;
    }

    // --- Cheats ---

    private static void checkCheat(int digit) {
        // Each code keeps its own progress: a matching key moves it on and any other key sets it
        // back to 0. A completed code starts over and runs, and its banner shows only when it took
        // effect.
        int i = 5;
        while (--i >= 0) {
            if (letterToDigit(cheatCodes[i].charAt(cheatProgress[i])) == digit) {
                if (++cheatProgress[i] == cheatCodes[i].length()) {
                    cheatProgress[i] = 0;
                    if (i < 3 ? toggleCheat(i) : runCheat(i)) {
                        cheatIndex = i;
                        cheatTimer = 12;
                    }
                }
                continue;
            }
            cheatProgress[i] = 0;
        }
    }

    private static boolean isCheatActive() {
        return cheatTimer > 0;
    }

    /**
     * Decrementing here ties the banner's length to paints, not to ticks. The banner covers the
     * whole screen in black.
     */
    private static void drawCheatBanner(Graphics g) {
        cheatTimer--;

        fillColorRect(g, 0, 0, 240, 320, 0);

        StringBuffer text = new StringBuffer(cheatLabels[cheatIndex]);
        if (cheatIndex < 3) {
            text.append(' ').append(toggles[cheatIndex] ? "On" : "Off");
        }

        g.setColor(0xFFFFFF);
        drawText(ensureFont(OFFSET_FONT + 0), g, text.toString(), 120, 160, Graphics.BASELINE | Graphics.HCENTER);
    }

    public static final boolean isToggled(int which) {
        return toggles[which];
    }

    /**
     * Works only during a running level: 3 activates the player and 4 ends the level as a win.
     * Otherwise nothing happens and no banner shows.
     */
    private static final boolean runCheat(int index) {
        if (gameState == GS_PLAYING) {
            if (index == 3) {
                player.activate();
                return true;
            }
            if (index == 4) {
                beginScoreCount(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Flips the flag and reports success for flags 0 to 2.
     */
    private static final boolean toggleCheat(int which) {
        if (which < 3) {
            toggles[which] = !toggles[which];
            return true;
        }
        return false;
    }

    // --- Pages ---

    private static int optionIconCell(int index) {
        // Grid cell of an option icon: icon 11 is cell 2, 14 is cell 0 and anything else, such as
        // 12 or 15, is cell 1.
        switch (index) {
            case 11:   return 2;
            case 14:   return 0;
            default: return 1;
        }
    }

    /**
     * Marks both pages empty.
     */
    private static void clearPageSlots() {
        int i = 2;
        while (--i >= 0) pageSlots[i] = -1;
    }

    /**
     * Frees the slot being replaced, which for a frame also frees its content, so an old slot id
     * must not be used afterwards.
     */
    private static final void setPageSlot(int slot, int pageId) {
        if (pageSlots[slot] != -1) {
            freeSlot(pageSlots[slot]);
        }

        pageSlots[slot] = pageId;
    }

    private static void setFirstPage(int pageId) {
        setPageSlot(0, pageId);
        // Setting transitionTimer to 0 cancels a running transition without running its action.
        transitionTimer = 0;
    }

    /**
     * Style 0 shows the page at once; any other style plays a non-dispatching transition of the
     * given length over it.
     */
    private static void showPage(int pageId, int style, int length) {
        setFirstPage(pageId);

        if (style != 0) {
            showTransition(style, length);
        }
    }

    /**
     * The overlay page; -1 removes it.
     */
    private static void setSecondPage(int pageId) {
        setPageSlot(1, pageId);
    }

    /**
     * Page 0 first, then the overlay, then the transition on top of both.
     */
    private static void paintPages(Graphics g) {
        for (int i = 0; i < 2; i++) {
            if (pageSlots[i] != -1) {
                paintSlot(pageSlots[i], g);
            }
        }

        paintTransition(g);
    }

    private static void paintTransition(Graphics g) {
        if (transitionTimer > 0) {
            drawTransition(g, transitionStyle, transitionProgress(), transitionColor);
        }
    }

    // The second page gets the key first; the first page only if the second did not take it
    private static void sendSoftKeyToPages(int key) {
        // Keys are ignored while a transition runs. The loop stops at the first page that reports
        // the key handled.
        if (transitionTimer <= 0) {
            int i = 2;
            while (--i >= 0 && (pageSlots[i] == -1 || !handleSlotAction(pageSlots[i], key))) {
            }
        }
    }

    /**
     * Unlike soft keys, ordinary keys go to both pages.
     */
    private static void sendKeyToPages(int key) {
        if (transitionTimer <= 0) {
            for (int i = 0; i < 2; i++) {
                if (pageSlots[i] != -1) {
                    sendSlotKey(pageSlots[i], key);
                }
            }
        }
    }

    /**
     * Pages are frozen while a transition runs. When a dispatching transition ends its action runs
     * in that same tick, and the pages tick again from the next one.
     */
    private static void tickTransition() {
        if (transitionTimer > 0) {
            if (--transitionTimer == 0 && transitionMode == 1) {
                dispatchPage(transitionPage, transitionAction);
            }
            return;
        }

        int i = 2;
        while (--i >= 0) {
            if (pageSlots[i] != -1) {
                tickSlot(pageSlots[i]);
            }
        }
    }

    private static void dispatchPage(int pageId, int action) {
        handleMenuAction(pageId, action);
    }

    /**
     * The colour is set after startTransition, which resets it.
     */
    private static void startColorTransition(int pageId, int action, int style, int color) {
        startTransition(pageId, action, style);
        transitionColor = color;
    }

    // Runs a transition and then sends the action to the page
    private static void startTransition(int pageId, int action, int style) {
        // pageId is the role the action will be sent to; the deferred actions in this class use
        // role 13.
        transitionStyle = style;

        transitionPage = pageId;
        transitionAction = action;

        transitionLength = 12;
        // 12 ticks. The colour is reset here; startColorTransition overrides it afterwards.
        transitionTimer = 12;
        transitionMode = 1;
        transitionColor = 51;
    }

    /**
     * Mode 0 only animates, so nothing is dispatched when it ends.
     */
    private static void showTransition(int style, int length) {
        transitionStyle = style;

        transitionLength = length;
        transitionTimer = length;

        transitionMode = 0;
    }

    private static boolean isTransitionRunning() {
        return transitionTimer > 0;
    }

    /**
     * Style 1 slides the choice panel in, which paintChoice checks.
     */
    private static boolean isSlideTransition() {
        return transitionTimer > 0 && transitionStyle == 1;
    }

    /**
     * Mode 0 runs from 65536 down to 0; mode 1 runs from 0 up. With total 12 and timer 3: mode 0
     * gives 16384, mode 1 gives 49152. transitionLength must not be 0 while the timer runs.
     */
    private static int transitionProgress() {
        if (transitionMode == 0) {
            return transitionTimer * 65536 / transitionLength;
        }
        if (transitionMode == 1) {
            return (transitionLength - transitionTimer) * 65536 / transitionLength;
        }

        return 0;
    }

    // --- Menu background level ---

    private static void loadBaseAssets() {
        // Queues menu events 0 to 4 (0x90000 plus the step): level 5's map without objects, its
        // tile grid, its backdrop, the tile map setup and the walking figure.
        queueEvent(589824);
        queueEvent(589825);
        queueEvent(589826);
        queueEvent(589827);
        queueEvent(589828);
    }

    /**
     * The steps depend on their order: step 0 sets stageGroup, stageIndex and the map that steps 1
     * to 3 read.
     */
    private static void handleMenuLoadEvent(int arg) {
        switch (arg) {
            case 0:
                loadLevel(5, false);
                return;
            case 1:
                ensureGrid(stageGroup);
                return;
            case 2:
                ensureImageLoaded(backdropIds[stageIndex]);
                return;
            case 3:
                setTileMap(mapWidth, mapHeight, ensureGrid(stageGroup), mapTiles, mapFlags, 240, 320);
                return;
            case 4:
                stageView = new Player2();
                // Placed at map position (25.5, 13) in 16.16, the same point paintStageView
                // centres the view on.
                stageView.reset(1671168, 851968);
                break;
        }
    }

    /**
     * Undoes the menu background steps.
     */
    private static void releaseWorld() {
        unloadImageSlot(backdropIds[stageIndex]);
        unloadGridSlot(stageGroup);
        clearTileMap();
        clearMap();

        stageView = null;
    }

    /**
     * Fills the sky above the backdrop, repeats the backdrop across the 240-pixel width and fills
     * the ground below. Example: a 100-pixel-high backdrop sits at top 110, with the ground from
     * 210.
     */
    private static void paintLevelBackground(Graphics g) {
        int world = ensureImageLoaded(backdropIds[stageIndex]);
        int top = (320 - imageHeight(world)) / 2;

        fillColorRect(g, 0, 0, 240, top, backgroundColors[stageIndex]);

        int t = 0;
        while (t < 240) {
            drawImage(world, g, t, top, Graphics.TOP | Graphics.LEFT);
            t += imageWidth(world);
        }

        t = top + imageHeight(world);
        fillColorRect(g, 0, t, 240, 320 - t, foregroundColors[stageIndex]);
    }

    /**
     * Centres the view on the figure's start point, clamped to the map, with viewY keeping it
     * above the bottom panel. The figure is updated from here, so it moves only while the stage
     * view is painted.
     */
    private static void paintStageView(Graphics g) {
        paintLevelBackground(g);

        int viewY = 296 - 5 * fontHeight(ensureFont(OFFSET_FONT + 0)) / 2;
        // 25.5 tiles times 24 pixels is 612, so mx is 492 when the map is wide enough.
        int mx = clampInt(toPixelX(1671168) - 120, 0, mapWidth * 24 - 240);
        int my = clampInt(toPixelY(851968) - viewY, 0, mapHeight * 24 - 320);

        g.translate(-mx, -my);
        paintTilesInClip(g);
        stageView.draw(g);
        stageView.update();
        g.translate(mx, my);
    }

    /**
     * Called when the choice list starts to move: the figure faces the direction of travel and
     * starts sweeping until stageTick stops it.
     */
    private static void resetStageView(boolean left) {
        stageView.setFlipped(left);
        stageView.startSweeping();
    }

    /**
     * Called when a choice step finishes.
     */
    private static void stageTick() {
        stageView.stopSweeping();
    }

    // --- Panels ---

    private static void fillPanel(Graphics g, int x, int y, int w, int h, int index) {
        // Fills the rectangle with the style's first colour, then draws each further colour as a
        // ring one pixel further out.
        g.setColor(panelColors[index][0]);
        g.fillRect(x, y, w, h);

        for (int i = 0; i < panelColors[index].length - 1; i++) {
            g.setColor(panelColors[index][1 + i]);
            g.drawRect(x - i - 1, y - i - 1, w + 2 * i, h + 2 * i);
        }
    }

    private static int panelColor(int index) {
        return panelColors[index][0];
    }

    /**
     * A panel one and a half font lines high across the screen, with the text centred in it.
     */
    private static void drawBanner(Graphics g, String text, int y) {
        int f = ensureFont(OFFSET_FONT + 0);
        int h = 3 * fontHeight(f) / 2;

        fillPanel(g, 8, y, 224, h, 0);

        g.setColor(16763904);
        drawText(f, g, text, 120, y + h / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

    private static void drawDefaultBanner(Graphics g, String text) {
        drawBanner(g, text, 8);
    }

    /**
     * Image 1 at the top centre of the screen.
     */
    private static void drawMenuBackground(Graphics g) {
        drawImage(ensureImageLoaded(1), g, 120, 0, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Progress bar with a two-pixel frame and shadow: progress + 1 pixels of fill, then the rest
     * of width w in the empty colour. paintLoading passes w 210, so progress runs from 0 to 210.
     */
    private static void drawBox(Graphics g, int x, int y, int w, int h, int progress,
            int outerColor, int shadowColor, int fillColor, int emptyColor) {
        g.setColor(outerColor);

        g.drawLine(x - 1, y - 2, x + w + 1, y - 2);
        g.drawLine(x - 1, y + h + 1, x + w + 1, y + h + 1);

        g.drawLine(x - 2, y, x - 2, y + h);
        g.drawLine(x + w + 2, y, x + w + 2, y + h);

        g.drawLine(x - 1, y - 1, x + w + 1, y - 1);
        g.drawLine(x - 1, y - 1, x - 1, y + h);

        g.setColor(shadowColor);

        g.drawLine(x, y + h, x + w, y + h);
        g.drawLine(x + w + 1, y, x + w + 1, y + h);

        g.setColor(fillColor);
        g.fillRect(x, y, progress + 1, h);

        g.setColor(emptyColor);
        g.fillRect(x + progress + 1, y, w - progress, h);
    }

    /**
     * The track runs from y 38 + offset down to 292, and the thumb from top to bottom measured
     * from the track's start.
     */
    private static void drawScrollBar(Graphics g, int index, int offset, int top, int bottom) {
        int y = 38 + offset;

        g.setColor(scrollBarColors[index][0]);
        g.fillRoundRect(222, y, 4, 254 - offset, 4, 4);

        g.setColor(scrollBarColors[index][1]);
        g.fillRoundRect(221, y + top, 6, bottom - top, 4, 4);
    }

    /**
     * Moves the icon 5 pixels in from the side and 4 pixels up for bottom anchors; y is the icon's
     * bottom edge.
     */
    private static final void drawOptionIcon(Graphics g, int icon, int x, int y, int anchor) {
        int grid;
        int cellW = gridCellWidth(grid = ensureGrid(8));

        if ((anchor & Graphics.RIGHT) != 0) {
            x -= 5 + cellW;
        } else {
            x += 5;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= 4;
        }

        drawGridCell(grid, g, optionIconCell(icon), x, y - gridCellHeight(grid));
    }

    private static void drawOption(Graphics g, int icon, String text, int position) {
        // Position 8 is the right corner and 4 the left corner. text is not drawn.
        if (position == 8) {
            drawOptionIcon(g, icon, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        if (position == 4) {
            drawOptionIcon(g, icon, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    // --- Game level ---

    private static void queueGameLoad() {
        // Queues game events 0 to 4 (0x70000 plus the step).
        queueEvent(458752);
        queueEvent(458753);
        queueEvent(458754);
        queueEvent(458755);
        queueEvent(458756);
    }

    /**
     * Step 3 needs the player and the map size, which load command 7 sets up before these steps
     * run.
     */
    private static void handleGameLoadEvent(int arg) {
        switch (arg) {
            case 0:
                ensureGrid(stageGroup);
                return;
            case 1:
                stageImage = ensureImageLoaded(backdropIds[stageIndex]);
                return;
            case 2:
                setTileMap(mapWidth, mapHeight, ensureGrid(stageGroup), mapTiles, mapFlags, 240, 320);
                return;
            case 3:
                initCamera();
                return;
            case 4:
                initFloatingTexts();
                break;
        }
    }

    /**
     * Undoes the game load steps.
     */
    private static void releaseGameAssets() {
        unloadGridSlot(stageGroup);
        unloadImageSlot(backdropIds[stageIndex]);
        clearTileMap();
        clearFloatingTexts();
    }

    /**
     * Like paintLevelBackground, but with the cached stageImage and, when TaskScheduler has one, a
     * header image at the top centre.
     */
    private static final void paintGameBackground(Graphics g) {
        int top = (320 - imageHeight(stageImage)) / 2;
        fillColorRect(g, 0, 0, 240, top, backgroundColors[stageIndex]);

        int t = 0;
        while (t < 240) {
            drawImage(stageImage, g, t, top, Graphics.TOP | Graphics.LEFT);
            t += imageWidth(stageImage);
        }

        if (TaskScheduler.headerImage != null) {
            g.drawImage(TaskScheduler.headerImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
        }

        t = top + imageHeight(stageImage);
        fillColorRect(g, 0, t, 240, 320 - t, foregroundColors[stageIndex]);
    }

    /**
     * The visible list is rebuilt before drawing, so finders used in the next update see what was
     * just painted. Tiles, sprites and floating texts are drawn in map pixels after translating by
     * the camera.
     */
    private static void paintGameView(Graphics g, int x, int y) {
        collectVisibleSprites();

        paintGameBackground(g);

        g.translate(-x, -y);
        paintTilesInClip(g);

        paintSprites(g);
        paintFloatingTexts(g);

        g.translate(x, y);
    }

    /**
     * Camera first, then the floating texts.
     */
    private static void tickGameView() {
        updateCamera();
        tickFloatingTexts();
    }

    /**
     * The game slot becomes page 0.
     */
    private static void showGamePage(int style, int length) {
        showPage(allocGameSlot(), style, length);
    }

    // --- Menus ---

    private static void showLevelList() {
        // Lists levels 1 to remainingLevels() with values 100 plus the index and preselects the
        // highest. The right option (icon 11) returns to the main menu.
        int pageId = allocTextSlot(7);
        int choiceId = allocChoiceSlot(7);

        int count;
        String[] labels = new String[count = remainingLevels()];
        int[] values = new int[count];
        int i = count;
        while (--i >= 0) {
            labels[i] = formatArg("Level %1", Integer.toString(i + 1));
            values[i] = 100 + i;
        }
        // Must follow allocChoiceSlot, which clears the list.
        setChoices(labels, values);

        setSlotRef(pageId, choiceId);
        setSlotText(pageId, 1, "", 11);

        // Needs the values set above.
        setChoiceValueAt(pageId, values[count - 1]);
        setFirstPage(pageId);
    }

    /**
     * Title page with a blinking left option, icon 14, that opens the main menu.
     */
    private static void showTitleScreen(int style, int length) {
        playMusic(43);

        int f;
        setSlotTextBlink(f = allocTextSlot(0), 0, "", 14, true);
        showPage(f, style, length);
    }

    /**
     * The summary slot becomes page 0.
     */
    private static void openSummary() {
        setFirstPage(allocSummarySlot(9));
    }

    /**
     * The choice list becomes the frame's content. A new list starts at entry 0, so callers
     * reselect the entry they came from with setChoiceValueAt afterwards.
     */
    private static void openMainMenu(int style, int length) {
        playMusic(43);

        int t = allocTextSlot(1);
        optionSlot = allocChoiceSlot(1);
        buildMenuChoices();

        setSlotRef(t, optionSlot);

        setSlotText(t, 1, "", 11);
        showPage(t, style, length);
    }

    /**
     * Resume (id 0) appears only while a level is playing, so the count drops by one otherwise.
     */
    private static final void buildMenuChoices() {
        int count = menuIds.length;

        if (!isPlaying()) {
            count--;
        }

        String[] labels = new String[count];
        int[] values = new int[count];
        int w = 0;
        for (int i = 0; i < menuLabels.length; i++) {
            if (menuIds[i] != 0 || isPlaying()) {
                labels[w] = menuLabels[i];
                values[w] = menuIds[i];
                w++;
            }
        }

        setChoices(labels, values);
    }

    /**
     * Replaces the labels but keeps choiceIndex, so the selected entry stays put after a toggle.
     */
    private static final void buildSoundMenuChoices() {
        setChoices(new String[]{
            formatArg("Sound: %1", soundOn ? "On" : "Off"),
            formatArg("Music: %1", musicOn ? "On" : "Off")
        }, soundMenuIds);
    }

    /**
     * Sound toggles with a right option, icon 11, that saves and goes back.
     */
    private static void openSoundSettings() {
        int t = allocTextSlot(2);
        soundOptionSlot = allocChoiceSlot(2);

        buildSoundMenuChoices();

        setSlotRef(t, soundOptionSlot);

        setSlotText(t, 1, "", 11);
        setFirstPage(t);
    }

    /**
     * Three titled pages, switched with left and right.
     */
    private static void openHelpMenu() {
        int pageId = allocTextSlot(3);
        setHint("Help");

        String[] labels = new String[]{
            "Game Rules 1/3",
            "Controls 2/3",
            "Hints 3/3"
        };

        String[] texts = new String[]{
                replaceKeyNames("Red Nose - by day his activities include sweeping the sidewalks, however he also has a secret identity - Red Nose The Sweeper: he sweeps away local hooligans and bandits!\n\nAs you wander the street you sweep up trash and garbage. Once you sweep up enough trash your transformation into a hero will take place.\nOnly then will you be able to sweep hooligans and bandits out of the city.\n\nThe object of the game is to rid the city of all hooligans and bandits."),
                replaceKeyNames("MOVEMENT:\n%L/%R - left/right;\n%U - activate flying, walking up stairs;\n%D - walking down stairs, %D x2 deactivate flying; \n\nDuring flight Red Nose can fly in all directions.\n\nACTIONS:\n%F - sweeping trash, when you're a regular Red Nose; \n%F - super-blow, after transformation;"),
                replaceKeyNames("Once transformed Red Nose can fly further then usual.\n\nIf possible try to incapacitate more then one hooligan or bandit at a time, you will get more point.")
        };

        setSlotRef(pageId, createTextPage(labels, texts));

        setSlotText(pageId, 1, "", 11);
        setFirstPage(pageId);
    }

    /**
     * Two titled pages, switched with left and right.
     */
    private static void openAboutMenu() {
        int pageId = allocTextSlot(4);
        setHint("About");

        String[] labels = new String[]{
            "Page 1/2",
            "Team 2/2"
        };

        String[] texts = new String[]{
            "Red Nose The Sweeper 1.0.7\n\nPowered by GEM Sapphire engine.\n\n(C) Example Games Ltd. 2005. All rights reserved.\n\nwww.games.example\n\nPlease write to info@games.example for distribution and licensing information.",
            "Design:\nAlex Carter\n\nCoding:\nSam Brooks\nChris Hale\n\nGraphics:\nJordan Reed\n\nSound:\nTaylor Quinn\n\nSpecial thanks to:\nMorgan Ellis\nCasey Dunn"
        };

        setSlotRef(pageId, createTextPage(labels, texts));

        setSlotText(pageId, 1, "", 11);
        setFirstPage(pageId);
    }

    /**
     * From the game, the left option (icon 14) leads to the title screen; from the menu, the right
     * option (icon 11) goes back to it.
     */
    private static void openScoresMenu(boolean fromGame) {
        int page = allocTextSlot(11);
        setHint("Scores");
        setSlotRef(page, createTextPage(null, new String[]{formatHighScores()}));

        if (fromGame) {
            setSlotText(page, 0, "", 14);
        } else {
            setSlotText(page, 1, "", 11);
        }

        setFirstPage(page);
    }

    /**
     * Left option 15 confirms and opens the level list; right option 11 goes back.
     */
    private static void openConfirmMenu() {
        int pageId = allocTextSlot(5);
        setHint("Confirmation");
        setSlotRef(pageId, createTextPage(null, new String[]{"Are you sure you want to start a new game? Current game will be lost."}));

        setSlotText(pageId, 1, "", 11);
        setSlotText(pageId, 0, "", 15);
        setFirstPage(pageId);
    }

    /**
     * Continuing (icon 14) leads to the high score prompt when the score qualifies, otherwise to
     * the main menu.
     */
    private static void openEndMenu(boolean largeEnd) {
        int pageId = allocTextSlot(8);
        setHint(largeEnd ? "Bravo!" : "Game Over");
        setSlotRef(pageId, createTextPage(null, new String[]{largeEnd
                ? "You have just become the best sweeper in the neighborhood, good has triumphed over evil again."
                : "Time's up. Things didn\u2019t go as well as you had hoped, try again."}));

        setSlotTextBlink(pageId, 0, "", 14, true);
        setFirstPage(pageId);
    }

    /**
     * Continuing (icon 14) opens the name entry.
     */
    private static void openHighScoreMenu() {
        int t = allocTextSlot(10);
        setHint("High Score");
        setSlotRef(t, createTextPage(null, new String[]{"You have just become the best sweeper in the neighborhood - you can eternize this with a short few words."}));

        setSlotText(t, 0, "", 14);
        setFirstPage(t);
    }

    /**
     * Up to 6 characters; submitting sends action 12 to role 12, which stores the score under the
     * name.
     */
    private static void openNickMenu() {
        int t = allocTextSlot(12);
        setHint("Enter Nick");

        nickField = createNameEntry(6, "", 12, 12);

        setSlotRef(t, nickField);

        setFirstPage(t);
    }

    // --- Menu events ---

    private static void handleMenuAction(int pageId, int action) {
        // pageId is the owner role of the slot that fired. action is an option icon, a choice
        // value, or a deferred transition action for role 13.
        if (pageId == 0) {
            if (action == 14) { openMainMenu(1, 12);  return; }
        } else if (pageId == 7) {
            if (action == 11) { openMainMenu(0, 0);   return; }
            if (action >= 100) { chooseLevel(action - 100); return; }
        } else if (pageId == 1) {
            // Back from the main menu returns to the title screen through action 202.
            if (action == 11) { startTransition(13, 202, 1); return; }
            if (action == 0) { resumeLevel();            return; }
            if (action == 1) {
                if (isPlaying()) { openConfirmMenu();    return; }
                showLevelList(); return;
            }
            if (action == 4) { openAboutMenu();          return; }
            if (action == 2) { openSoundSettings();      return; }
            if (action == 3) { openHelpMenu();           return; }
            if (action == 5) { shutdown();               return; }
            if (action == 6) { openScoresMenu(false);    return; }
        } else if (pageId == 2) {
            // Toggles, rebuilds the labels and requests the click; toggleMusic also restarts or
            // stops the music.
            if (action == 41) { toggleSound(); buildSoundMenuChoices(); requestSound(46); return; }
            if (action == 42) { toggleMusic(); requestSound(46); buildSoundMenuChoices(); return; }
            // Settings are saved only when leaving the sound menu.
            if (action == 11) { saveSettings(); openMainMenu(0, 0); setChoiceValueAt(optionSlot, 2); return; }
        } else if (pageId == 3) {
            // Help and About go back to the main menu on any soft key, reselecting their own
            // entry.
            openMainMenu(0, 0);
            setChoiceValueAt(optionSlot, 3);
            return;
        } else if (pageId == 4) {
            openMainMenu(0, 0);
            setChoiceValueAt(optionSlot, 4);
            return;
        } else if (pageId == 5) {
            // Confirmed: the level list replaces the menu, and a level chosen there is handled by
            // chooseLevel.
            if (action == 15) { showLevelList(); return; }
            if (action == 11) { openMainMenu(0, 0); setChoiceValueAt(optionSlot, 1); return; }
        } else if (pageId == 9) {
            // After the summary the level's assets go, and action 219 advances to the next level
            // once the transition ends.
            releaseLevelAssets();
            startTransition(13, 219, 2);
            return;
        } else if (pageId == 11) {
            if (action == 11) { openMainMenu(0, 0); setChoiceValueAt(optionSlot, 6); return;  }
            if (action == 14) { showTitleScreen(0, 0); return; }
        } else if (pageId == 8) {
            // Any soft key on the end page moves on.
            if (qualifiesHighScore(score)) { openHighScoreMenu();              return; }
            openMainMenu(0, 0); setChoiceValueAt(optionSlot, 1); return;
        } else if (pageId == 10) {
            openNickMenu(); return;
        } else if (pageId == 12) {
            // Stores the entered name with the score and shows the table with its title-screen
            // option.
            addHighScore(score, getNameText()); openScoresMenu(true); return;
        } else if (pageId == 13) {
            // Codes come from startTransition and startColorTransition calls in this class.
            if (action == 201) { showTitleScreen(2, 12); return; }
            else if (action == 202) { showTitleScreen(0, 0); return; }
            else if (action == 203) { openMainMenu(1, 12); return; }
            else if (action == 213) { returnToMenu(); return;  }
            else if (action == 215) { showTransition(2, 6); queueStartup(); return; }
            else if (action == 211) { resumeLevelLoad(); return; }
            else if (action == 216) { resetLevel(); return;  }
            else if (action == 219) { advanceLevel(); return;  }
            else if (action == 14)  { nextText(); return; }
        }
    }

    // --- Math helpers ---

    private static int wrapIndex(int a, int b, int c) {
        // Folds a into [b, c). Java's % can be negative, so a negative remainder is lifted by the
        // range: (-1, 0, 5) gives 4 and (7, 0, 5) gives 2.
        int result;
        if ((result = b + ((a - b) % (c - b))) >= b) {
            return result;
        } else {
            return result + (c - b);
        }
    }

    public static final int minInt(int x, int y) {
        return x < y ? x : y;
    }

    private static int maxInt(int x, int y) {
        return x > y ? x : y;
    }

    /**
     * When min is greater than max the result is min.
     */
    public static final int clampInt(int val, int min, int max) {
        return Math.max(min, Math.min(val, max));
    }

    /**
     * Closed ranges, so touching ends count: [0, 10] and [10, 20] overlap.
     */
    private static boolean rangesOverlap(int a1, int a2, int b1, int b2) {
        if ((b1 >= a1 && b1 <= a2) || (a1 >= b1 && a1 <= b2)) {
            return true;
        }

        return false;
    }

    /**
     * Touching edges count as overlap on each axis.
     */
    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (rangesOverlap(x1, x1 + w1, x2, x2 + w2) && rangesOverlap(y1, y1 + h1, y2, y2 + h2)) {
            return true;
        }

        return false;
    }

    public static final int absDiff(int a, int b) {
        return Math.abs(a - b);
    }

    /**
     * Value in [a, b): the remainder of a random int by the range loses its sign. b must be
     * greater than a.
     */
    public static final int randomRange(int a, int b) {
        return a + Math.abs(random.nextInt() % (b - a));
    }

    public static final boolean randomBoolean() {
        return (random.nextInt() & 1) == 1;
    }

    /**
     * True with chance percent probability.
     */
    public static final boolean randomChance(int chance) {
        return randomRange(0, 100) < chance;
    }

    /**
     * Copies as many entries as fit in the new array.
     */
    private static Sprite[] resizeSpriteArray(Sprite[] old, int newSize) {
        Sprite[] result = new Sprite[newSize];
        System.arraycopy(old, 0, result, 0, Math.min(old.length, newSize));
        return result;
    }

    // --- UI slots ---
    // Slot types: 1 game view, 2 choice list, 3 page frame, 4 name entry, 5 text page, 6 summary

    private static int allocSlot(int type) {
        // Searches from the top for a free slot and returns -1 when all eight are taken.
        int i = 8;
        while (--i >= 0) {
            if (slotTypes[i] == 0) {
                slotTypes[i] = type;
                slotOwners[i] = -1;
                break;
            }
        }

        return i;
    }

    /**
     * A frame also frees its content slot first.
     */
    private static void freeSlot(int id) {
        if (slotTypes[id] == 3) {
            freeTextSlot(id);
        }
        slotTypes[id] = 0;
    }

    /**
     * Choice lists, text pages, name entry and summary keep their state in single static fields,
     * so each of these types can show only one instance at a time.
     */
    private static void paintSlot(int pageId, Graphics g) {
        switch (slotTypes[pageId]) {
            case 1:  paintGameSlot(g);           break;
            case 2:  paintChoice(g);             break;
            case 3:  paintTextSlot(pageId, g);   break;
            case 4:  paintNameEntry(pageId, g);  break;
            case 5:  paintTextPage(g);           break;
            case 6:  paintSummary(g);            break;
        }
    }

    private static void sendSlotKey(int pageId, int keycode) {
        switch (slotTypes[pageId]) {
            case 1:  gameSlotKey(keycode);              break;
            case 2:  choiceKey(pageId, keycode);        break;
            case 3:  textSlotKey(pageId, keycode);      break;
            case 4:  nameEntryKey(keycode);             break;
            case 5:  textPageKey(pageId, keycode);      break;
            case 6:  summaryKey(pageId);                break;
        }
    }

    /**
     * Text pages take no soft keys, so the frame around them handles those.
     */
    private static boolean handleSlotAction(int pageId, int action) {
        switch (slotTypes[pageId]) {
            case 1:  return gameSlotAction();
            case 2:  return choiceAction(pageId, action);
            case 3:  return textSlotAction(pageId, action);
            case 4:  return nameEntryAction(pageId, action);
            case 6:  return summaryAction(pageId);
            default: return false;
        }
    }

    private static void tickSlot(int pageId) {
        switch (slotTypes[pageId]) {
            case 1:  tickGameSlot();          break;
            case 2:  tickChoice();            break;
            case 3:  tickTextSlot(pageId);    break;
            case 4:  tickNameEntry();         break;
            case 5:  tickTextPage();          break;
            case 6:  tickSummary();           break;
        }
    }

    /**
     * Sends the action under the slot's owner role.
     */
    private static void forwardSlotEvent(int pageId, int action) {
        dispatchPage(slotOwners[pageId], action);
    }

    private static int slotType(int pageId) {
        return slotTypes[pageId];
    }

    private static int allocGameSlot() {
        return allocSlot(1);
    }

    // --- Game slot ---

    private static void paintGameSlot(Graphics g) {
        // The HUD shows only while playing, not during the score pause or the tutorial.
        paintGameView(g, cameraX, cameraY);
        if (isPlaying()) {
            paintHud(g);
        }
    }

    /**
     * Tutorial text freezes the whole level; during the score pause sprites and the timer still
     * tick, but input does not.
     */
    private static void tickGameSlot() {
        if (gameState != GS_SHOWING_TUTORIAL) {
            if (isPlaying()) {
                updatePlayerInput();
            }
            updateSprites();
            tickGameView();
            tickLevel();
        }
    }

    /**
     * A soft key during play leaves for the menu through action 213.
     */
    private static boolean gameSlotAction() {
        startTransition(13, 213, 2);
        return true;
    }

    private static void gameSlotKey(int key) {
        if (isPlaying()) {
            handlePlayerKey(key);
        }
    }

    // --- Page frame slots ---

    private static int allocTextSlot(int role) {
        // Clears the frame's two options and content and sets the shared hint, strip, background
        // and blink for the new frame. The role is set last because allocSlot writes -1.
        int ui = allocSlot(3);
        slotTexts[ui][0] = slotTexts[ui][1] = null;
        slotIcons[ui][0] = slotIcons[ui][1] = -1;
        slotBlink[ui][0] = slotBlink[ui][1] = false;
        slotRefs[ui] = -1;

        hintText = null;

        menuStripVisible = true;
        frameBackground = 1;

        blinkTick = 0;

        slotOwners[ui] = role;

        return ui;
    }

    /**
     * frameBackground is set after allocTextSlot, which resets it to 1.
     */
    private static int allocTextSlotAt(int pageId, int background) {
        int pos = allocTextSlot(pageId);
        frameBackground = background;
        return pos;
    }

    private static void setHint(String hint) {
        hintText = hint;
    }

    private static void hideMenuStrip() {
        menuStripVisible = false;
    }

    private static void freeTextSlot(int pageId) {
        if (slotRefs[pageId] != -1) {
            freeSlot(slotRefs[pageId]);
            slotRefs[pageId] = -1;
        }
    }

    /**
     * Layers: background, menu strip image, hint banner, content, then the options once no
     * transition runs. A blinking option shows for 4 ticks out of every 8.
     */
    private static void paintTextSlot(int pageId, Graphics g) {
        if (frameBackground == 1) {
            paintStageView(g);
        } else if (frameBackground == 2) {
            fillColorRect(g, 0, 0, 240, 320, 16777215);
        }
        if (menuStripVisible) {
            drawMenuBackground(g);
        }
        if (hintText != null) {
            drawDefaultBanner(g, hintText);
        }
        if (slotRefs[pageId] != -1) {
            paintSlot(slotRefs[pageId], g);
        }
        if (transitionTimer == 0) {
            if (slotTexts[pageId][0] != null && (!slotBlink[pageId][0] || blinkTick / 4 % 2 != 0)) {
                drawOption(g, slotIcons[pageId][0], slotTexts[pageId][0], 4);
            }
            if (slotTexts[pageId][1] != null && (!slotBlink[pageId][1] || blinkTick / 4 % 2 != 0)) {
                drawOption(g, slotIcons[pageId][1], slotTexts[pageId][1], 8);
            }
        }
    }

    /**
     * Fire (mask 32) acts as the left soft key when there is no content or the content is a text
     * page or summary (type 5 or 6); choice lists and name entry get fire themselves.
     */
    private static void textSlotKey(int pageId, int key) {
        if (!isTransitionRunning()) {
            if (GameCanvas.keyToMask(key) == 32 && (slotRefs[pageId] == -1 || slotType(slotRefs[pageId]) >= 5)) {
                textSlotAction(pageId, 0);
                return;
            }
            if (slotRefs[pageId] != -1) {
                sendSlotKey(slotRefs[pageId], key);
            }
        }
    }

    private static void tickTextSlot(int pageId) {
        blinkTick++;
        if (slotRefs[pageId] != -1) {
            tickSlot(slotRefs[pageId]);
        }
    }

    /**
     * The content gets the soft key first; otherwise the side's icon goes to the owner. It reports
     * the key as handled in every case, so the page below never sees soft keys while a frame is
     * the overlay.
     */
    private static boolean textSlotAction(int pageId, int action) {
        if (!isTransitionRunning()) {
            if (slotRefs[pageId] != -1 && handleSlotAction(slotRefs[pageId], action)) {
                return true;
            }
            if (slotIcons[pageId][action] != -1) {
                forwardSlotEvent(pageId, slotIcons[pageId][action]);
            }
        }
        return true;
    }

    private static void setSlotText(int pageId, int index, String text, int icon) {
        slotTexts[pageId][index] = text;
        slotIcons[pageId][index] = icon;
    }

    private static void setSlotTextBlink(int pageId, int index, String text, int icon, boolean blink) {
        slotTexts[pageId][index] = text;
        slotIcons[pageId][index] = icon;
        slotBlink[pageId][index] = blink;
    }

    /**
     * Frees any earlier content first.
     */
    private static void setSlotRef(int pageId, int ref) {
        if (slotRefs[pageId] != -1) {
            freeSlot(slotRefs[pageId]);
            slotRefs[pageId] = -1;
        }
        slotRefs[pageId] = ref;
    }

    // --- Choices ---

    private static int allocChoiceSlot(int uiType) {
        // Resets the one shared choice list before taking a slot.
        choiceLabels = null;
        choiceValues = null;
        choiceIndex = 0;
        choiceTarget = 0;
        setChoiceMode(0);

        int ui = allocSlot(2);
        slotOwners[ui] = uiType;

        return ui;
    }

    private static final void setChoiceMode(int mode) {
        choiceMode = mode;
        choiceAnim = 0;
    }

    private static void setChoices(String[] labels, int[] values) {
        choiceLabels = labels;
        choiceValues = values;
    }

    /**
     * Clamps and also sets the target, so the list jumps without animating.
     */
    private static void setChoiceIndex(int index) {
        choiceIndex = clampInt(index, 0, choiceValues.length - 1);
        choiceTarget = choiceIndex;
    }

    /**
     * Selects by value, not by index; a value not in the list changes nothing.
     */
    private static void setChoiceValueAt(int pageId, int value) {
        int i = choiceValues.length;
        while (--i >= 0) {
            if (choiceValues[i] == value) {
                setChoiceIndex(i);
                break;
            }
        }
    }

    /**
     * During a style 1 transition the panel slides in from x = 240 times the progress. The label
     * fades over choiceAnim 0 to 3 with weight 65536 * anim / 3, so anim 3 gives the full blend.
     */
    private static void paintChoice(Graphics g) {
        int x = 8;
        if (isSlideTransition()) {
            x = fixedMul(240, transitionProgress());
        }

        int font = ensureFont(OFFSET_FONT + 0);
        int h = 2 * fontHeight(font);
        int y = 296 - h;
        fillPanel(g, x, y, 224, h, 0);

        int panel = panelColor(0);
        int color = 16763904;
        int value = 65536 * choiceAnim / 3;
        // Label fades out to the panel color and back in while switching
        if (choiceMode == 1) {
            color = blendColor(color, panel, value);
        } else if (choiceMode == 2) {
            color = blendColor(panel, color, value);
        }
        g.setColor(color);

        int midH = y + h / 2;
        int i = wrapIndex(choiceIndex, 0, choiceValues.length);
        drawText(font, g, choiceLabels[i], x + 112, midH, Graphics.VCENTER | Graphics.HCENTER);

        int grid = ensureGrid(9);
        int arrowY = midH - gridCellHeight(grid) / 2;
        x += 4;
        // Cells 0 and 1 while idle, 2 and 3 while moving.
        int frame = choiceMode == 0 ? 0 : 2;
        drawGridCell(grid, g, frame++, x, arrowY);
        drawGridCell(grid, g, frame, x + 216 - gridCellWidth(grid), arrowY);

        if (transitionTimer == 0) {
            drawOption(g, 15, "", 4);
        }
    }

    /**
     * Left and right only move the target and request the click; tickChoice animates towards it.
     * Fire selects only when idle.
     */
    private static void choiceKey(int pageId, int keycode) {
        int state;
        if ((state = GameCanvas.keyToMask(keycode)) == 32) {
            if (choiceMode == 0) {
                choiceAction(pageId, 0);
            }
        } else if (state == 4) {
            requestSound(45);
            choiceTarget--;
        } else if (state == 8) {
            requestSound(45);
            choiceTarget++;
        }
    }

    /**
     * Action 0 selects: the wrapped index picks the value, which is forwarded to the owner.
     */
    private static boolean choiceAction(int pageId, int action) {
        if (action == 0) {
            int value = choiceValues[wrapIndex(choiceIndex, 0, choiceValues.length)];
            requestSound(46);
            forwardSlotEvent(pageId, value);
            return true;
        }
        return false;
    }

    /**
     * Sign of the distance from choiceIndex to choiceTarget.
     */
    private static final int choiceDelta() {
        int delta;
        if ((delta = choiceTarget - choiceIndex) < 0) {
            return -1;
        }
        if (delta > 0) {
            return 1;
        }

        return 0;
    }

    /**
     * Each step takes 8 ticks: 4 fading out, a move of one entry, 4 fading in. Presses during a
     * step only move the target, and the list keeps stepping until it catches up.
     */
    private static void tickChoice() {
        int delta = choiceDelta();

        if (choiceMode == 0) {
            if (delta != 0) {
                setChoiceMode(1);
                resetStageView(delta == -1);
            }
        } else if (choiceMode == 1) {
            if (++choiceAnim > 3) {
                choiceIndex += delta == -1 ? -1 : 1;
                setChoiceMode(2);
            }
        } else if (choiceMode == 2 && ++choiceAnim > 3) {
            setChoiceMode(0);
            stageTick();
        }
    }

    // --- Text pages ---

    private static int createTextPage(String[] titles, String[] texts) {
        // Sets up the single shared text page.
        int ui = allocSlot(5);
        pageTitles = titles;
        pageTexts = texts;
        pageTick = 0;
        panelStyle = 0;
        showTextPage(0);
        return ui;
    }

    /**
     * Lays out at 216 pixels and, if that overflows, again at 209 to leave room for the scroll
     * bar. A title line takes one font height when there are several texts.
     */
    private static void showTextPage(int index) {
        pageIndex = index;
        scrollPos = 0;
        scrollTarget = 0;
        int height = 254 - (pageTexts.length > 1 ? fontHeight(textFont) : 0);
        layoutText(pageTexts[index], 216, height);
        scrollable = visibleRows() < rowCount();
        if (scrollable) {
            // Narrower layout leaves room for the scroll bar
            layoutText(pageTexts[index], 209, height);
        }
    }

    /**
     * The box is title plus text plus 8 pixels high, centred between y 34 and 296; title and text
     * fade in from the panel colour over 12 ticks. Example: textHeight 100 and no title give boxH
     * 108 and y 34 + 77 = 111.
     */
    private static void paintTextPage(Graphics g) {
        int titleH;
        int boxH = (titleH = pageTexts.length > 1 ? fontHeight(textFont) : 0) + textHeight + 8;
        int y = 34 + (262 - boxH) / 2;
        fillPanel(g, 8, y, 224, boxH, panelStyle);
        y += 4;
        if (pageTitles != null && pageTexts.length > 1) {
            g.setColor(blendColor(panelColors[panelStyle][0], 16711680, clampInt(pageTick * 65536 / 12, 0, 65536)));
            drawText(textFont, g, new StringBuffer().append("< ").append(pageTitles[pageIndex]).append(" >").toString(), 12, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(blendColor(panelColors[panelStyle][0], accentColor[panelStyle], clampInt(pageTick * 65536 / 12, 0, 65536)));
        setTextScroll(scrollPos);
        drawTextRows(g, 12, y + titleH);
        if (scrollable) {
            // The thumb's position and length are the visible window's share of all rows.
            int top = scrollTarget * textHeight / rowCountFixed();
            int bottom = (scrollTarget + visibleRowsFixed()) * textHeight / rowCountFixed();
            drawScrollBar(g, panelStyle, titleH, top, bottom);
        }
    }

    /**
     * Moves a quarter row (16384) per tick and stops exactly at the target.
     */
    private static void tickTextPage() {
        pageTick++;
        if (scrollPos < scrollTarget) {
            scrollPos = minInt(scrollPos + 16384, scrollTarget);
            return;
        }
        if (scrollPos > scrollTarget) {
            scrollPos = maxInt(scrollPos - 16384, scrollTarget);
        }
    }

    /**
     * Up and down scroll by one row within 0 to rows minus visible rows; left and right switch
     * pages when there are several titles.
     */
    private static void textPageKey(int pageId, int key) {
        int state = GameCanvas.keyToMask(key);
        if (scrollable) {
            int limit = rowCountFixed() - visibleRowsFixed();
            if (state == 1) {
                scrollTarget = clampInt(scrollTarget - 65536, 0, limit);
            } else if (state == 2) {
                scrollTarget = clampInt(scrollTarget + 65536, 0, limit);
            }
        }
        if (pageTitles != null && pageTitles.length > 1) {
            if (state == 4) {
                showTextPage(wrapIndex(pageIndex - 1, 0, pageTexts.length));
                return;
            }
            if (state == 8) {
                showTextPage(wrapIndex(pageIndex + 1, 0, pageTexts.length));
            }
        }
    }

    // --- Tile map ---

    private static void setTileMap(int columns, int rows, int grid, byte[] tiles, byte[] info, int width, int height) {
        // Keeps references to the given arrays.
        mapColumns = columns;
        mapRows = rows;
        tileGrid = grid;
        tileMap = tiles;
        tileInfo = info;
    }

    private static void clearTileMap() {
        tileMap = null;
        tileInfo = null;
    }

    /**
     * Draws only the cells that meet the view rectangle, clamped to the map. Example with 24-pixel
     * cells: view x 30 and width 240 give columns 1 to 11, the first drawn at x - 6.
     */
    private static final void paintTiles(Graphics g, int x, int y, int viewX, int viewY, int viewW, int viewH) {
        int cellW = gridCellWidth(tileGrid);
        int cellH = gridCellHeight(tileGrid);
        int firstCol = Math.max(viewX / cellW, 0);
        int lastCol = Math.min((viewX + viewW - 1) / cellW, mapColumns - 1);
        int firstRow = Math.max(viewY / cellH, 0);
        int lastRow = Math.min((viewY + viewH - 1) / cellH, mapRows - 1);
        int drawY = y + (firstRow * cellH - viewY);
        for (int row = firstRow; row <= lastRow; row++) {
            int drawX = x + (firstCol * cellW - viewX);
            int index = row * mapColumns + firstCol;
            for (int col = firstCol; col <= lastCol; col++) {
                int tile;
                // Byte 0 of the tile info is the cell plus one, so 0 leaves the cell empty.
                if ((tile = tileInfo[(tileMap[index] & 0xff) << 1] & 0xff) != 0) {
                    drawGridCell(tileGrid, g, tile - 1, drawX, drawY);
                }
                index++;
                drawX += cellW;
            }
            drawY += cellH;
        }
    }

    /**
     * After translating by the camera the clip is in map pixels, so it serves both as the view and
     * as the draw origin.
     */
    private static void paintTilesInClip(Graphics g) {
        paintTiles(g, g.getClipX(), g.getClipY(), g.getClipX(), g.getClipY(),
                g.getClipWidth(), g.getClipHeight());
    }

    // --- Text layout ---

    // Rows starting with '|' are drawn right-aligned on the previous row
    private static void layoutText(String s, int width, int maxHeight) {
        // textHeight is capped at maxHeight. Rows starting with '|' are counted from the source
        // text and add no height.
        textWidth = width;
        textFont = ensureFont(OFFSET_FONT + 0);
        textRows = splitString(wrapLines(s, textFont, width), '\n');
        rightAlignedRows = 0;
        int i = s.length();
        while (--i >= 0) {
            if (s.charAt(i) == '|') {
                rightAlignedRows++;
            }
        }
        textHeight = Math.min(maxHeight, fontHeight(textFont) * (textRows.length - rightAlignedRows));
        textScroll = 0;
    }

    /**
     * textScroll is in 16.16 rows: the whole part picks the first row and the fraction shifts it
     * up. Example: scroll 1.5 with 16-pixel rows starts at row 1, 8 pixels above y. Afterwards the
     * clip is set to the full 240 by 320 screen.
     */
    private static void drawTextRows(Graphics g, int x, int y) {
        g.setClip(x, y, textWidth, textHeight);
        int rowY = y - (textScroll & 0xffff) * fontHeight(textFont) / 65536;
        for (int row = textScroll >> 16; row < textRows.length; row++) {
            if (row >= 0) {
                String line;
                if ((line = textRows[row]).startsWith("|")) {
                    // Steps back a row.
                    rowY -= fontHeight(textFont);
                    drawText(textFont, g, line.substring(1), x + textWidth, rowY, Graphics.TOP | Graphics.RIGHT);
                } else {
                    drawText(textFont, g, line, x, rowY, Graphics.TOP | Graphics.LEFT);
                }
            }
            rowY += fontHeight(textFont);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Shown rows, not counting those that share a row.
     */
    private static int rowCount() {
        return textRows.length - rightAlignedRows;
    }

    private static int rowCountFixed() {
        return rowCount() << 16;
    }

    /**
     * Whole rows that fit in textHeight.
     */
    private static int visibleRows() {
        return textHeight / fontHeight(textFont);
    }

    /**
     * Fitting rows in 16.16, fractions included, for the scroll limit and thumb.
     */
    private static int visibleRowsFixed() {
        return textHeight * 65536 / fontHeight(textFont);
    }

    private static void setTextScroll(int scroll) {
        textScroll = scroll;
    }

    // --- Settings ---

    private static void toggleSound() {
        soundOn = !soundOn;
    }

    /**
     * Stops every sound, then resumeMusic restarts the current music only if music is now on.
     */
    private static void toggleMusic() {
        musicOn = !musicOn;
        stopAllSounds();
        resumeMusic();
    }

    /**
     * Defaults stay when the store or record is missing.
     */
    private static void loadSettings() {
        soundOn = true;
        musicOn = true;
        vibrationOn = true;
        RecordStore store = null;
        try {
            byte[] record = (store = RecordStore.openRecordStore("SettingsStore", false)).getRecord(1);
            store.closeRecordStore();
            DataInputStream input;
            soundOn = (input = new DataInputStream(new ByteArrayInputStream(record))).readBoolean();
            musicOn = input.readBoolean();
            vibrationOn = input.readBoolean();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Overwrites record 1 when one exists, so the store keeps a single record.
     */
    private static void saveSettings() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(bytes)).writeBoolean(soundOn);
            output.writeBoolean(musicOn);
            output.writeBoolean(vibrationOn);
            output.close();
            byte[] data = bytes.toByteArray();
            if ((store = RecordStore.openRecordStore("SettingsStore", true)).getNumRecords() >= 1) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    // --- Resources ---

    private static byte[] readAllBytes(InputStream input) throws IOException {
        // Reads in 256-byte chunks until read returns 0 or -1.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int read;
        while ((read = input.read(buffer, 0, 256)) > 0) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * getResourceAsStream gives null when the resource is absent.
     */
    private static final InputStream openPath(String path) {
        return resourcePaths.getClass().getResourceAsStream(path);
    }

    // Packed files start with a table of (offset, length) pairs, one per entry
    private static final byte[] readPackedEntry(String path, int index) throws IOException {
        // The table has two unsigned shorts per entry, an offset from the file's start and a
        // length. After entry index's pair, 4 * index + 4 bytes have been read, so the skip
        // reaches offset: index 2 reads at byte 8 and then skips offset - 12.
        DataInputStream stream;
        (stream = new DataInputStream(openPath(path))).skip(index << 2);
        int offset = stream.readUnsignedShort();
        int length = stream.readUnsignedShort();
        stream.skip(offset - (index << 2) - 4);
        byte[] data = new byte[length];
        stream.readFully(data);
        stream.close();
        return data;
    }

    /**
     * Packed entries are read whole and wrapped in memory; plain paths are streamed.
     */
    private static InputStream openResource(int resId) {
        String path;
        if ((path = resourcePaths[resId]).indexOf(':') != -1) {
            return new ByteArrayInputStream(readResourceBytes(resId));
        }
        return openPath(path);
    }

    /**
     * Returns null on any failure.
     */
    private static byte[] readResourceBytes(int resId) {
        try {
            String path;
            if ((path = resourcePaths[resId]).indexOf(':') != -1) {
                return readPackedEntry(path.substring(0, path.indexOf(':')),
                        Integer.parseInt(path.substring(path.indexOf(':') + 1)));
            }
            InputStream stream = openResource(resId);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int read;
            while ((read = stream.read(buffer, 0, buffer.length)) > 0) {
                output.write(buffer, 0, read);
            }
            stream.close();
            return output.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private static void createFont(int id, int resId) {
        // Resource 27 is a system font. Resource 28 is a sprite font with glyph sheet 10, widths 54,
        // map 53 and spacing 0.
        if (resId == 27) {
            // Resource 27 is a small bold proportional system font.
            loadFont(id, Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            return;
        }
        if (resId == 28) {
            setFontData(id, 10, 0, 0, readResourceBytes(54), readResourceBytes(53));
        }
    }

    // --- Level objects ---

    private static void readObjects(DataInputStream stream) throws IOException {
        // Each record is a kind byte and an x and y in tiles. x gets half a tile (32768) added to
        // centre it, and y becomes the tile's bottom edge: tile (3, 5) gives x 3.5 and y 6.0.
        // sprites and trashPiles start as large as the record count.
        short count = stream.readShort();
        int targets = 0;
        sprites = new Sprite[count];
        trashPiles = new Sprite[count];
        trashPileCount = 0;
        visibleCount = 0;
        spriteCount = 0;
        for (int i = 0; i < count; i++) {
            int kind = stream.readUnsignedByte();
            int x = (stream.readUnsignedShort() << 16) + 32768;
            int y = (stream.readUnsignedShort() + 1) << 16;
            // Kinds: 255 player, 253-254 trash piles, 252 standing actor, 250-251 targets, 247-249
            // items 0-2, 246 roaming actor, 245 object, 238-244 items 3-9. Kinds below 238 are
            // skipped.
            if (kind == 255) {
                player = new Player2();
                player.reset(x, y);
                playerRef = player;
            } else if (kind >= 253) {
                Sprite pile;
                (pile = new Sprite()).spawnWithOwner(kind - 253, x, y, null);
                addTrashPile(pile);
            } else {
                Sprite sprite;
                if (kind == 252) {
                    Enemy actor = new Enemy();
                    sprite = actor;
                    actor.initWalking(x, y);
                } else {
                    if (kind >= 250) {
                        Enemy actor;
                        (actor = new Enemy()).spawnType(kind - 250, x, y);
                        addSprite(actor);
                        // Only targets count toward targetsLeft.
                        targets++;
                        continue;
                    }
                    if (kind >= 247) {
                        sprite = new Sprite();
                        sprite.spawnItem(kind - 247, x, y);
                    } else if (kind == 246) {
                        Enemy actor = new Enemy();
                        sprite = actor;
                        actor.initChase(x, y);
                    } else if (kind == 245) {
                        (sprite = new Sprite()).startPopup(x, y);
                    } else {
                        if (kind < 238) {
                            continue;
                        }
                        sprite = new Sprite();
                        sprite.spawnItem(kind - 238 + 3, x, y);
                    }
                }
                addSprite(sprite);
            }
        }
        // Replaces targetsLeft, so the count is right only after a load with objects.
        targetsLeft = targets;
    }

    private static void paintSprites(Graphics g) {
        int i = visibleCount;
        while (--i >= 0) {
            // visibleSprites is in reverse array order, so walking it backward paints sprites in
            // array order, later ones on top. Trash piles follow, and the player is drawn last.
            visibleSprites[i].draw(g);
        }
        int j = trashPiles.length;
        while (--j >= 0) {
            if (trashPiles[j] != null) {
                trashPiles[j].drawCounter(g);
            }
        }
        player.drawBlinking(g);
    }

    /**
     * Grows visibleSprites to at least sprites.length and walks backwards, so the list is in
     * reverse array order.
     */
    private static void collectVisibleSprites() {
        if (visibleSprites == null || visibleSprites.length < sprites.length) {
            visibleSprites = new Sprite[sprites.length];
        }
        visibleCount = 0;
        int i = sprites.length;
        while (--i >= 0) {
            Sprite sprite;
            if ((sprite = sprites[i]) != null && sprite.isOnScreen()) {
                visibleSprites[visibleCount++] = sprite;
            }
        }
    }

    /**
     * Sprites update before the player; trash piles are not updated here.
     */
    private static void updateSprites() {
        int i = sprites.length;
        while (--i >= 0) {
            Sprite sprite;
            if ((sprite = sprites[i]) != null) {
                sprite.updateFrame();
            }
        }
        player.update();
    }

    /**
     * Fills the first null hole, doubling the array when it is full.
     */
    public static final void addSprite(Sprite sprite) {
        int i;
        for (i = 0; i < sprites.length && sprites[i] != null; i++) {
        }
        if (i >= sprites.length) {
            sprites = resizeSpriteArray(sprites, 2 * sprites.length);
        }
        spriteCount++;
        sprites[i] = sprite;
    }

    /**
     * Matches by identity and clears one entry.
     */
    public static final void removeSprite(Sprite sprite) {
        int i = sprites.length;
        while (--i >= 0) {
            if (sprites[i] != null && sprites[i] == sprite) {
                spriteCount--;
                sprites[i] = null;
                break;
            }
        }
    }

    /**
     * Fills the first null hole, doubling the array when it is full.
     */
    public static final void addTrashPile(Sprite sprite) {
        int i;
        for (i = 0; i < trashPiles.length && trashPiles[i] != null; i++) {
        }
        if (i >= trashPiles.length) {
            trashPiles = resizeSpriteArray(trashPiles, 2 * trashPiles.length);
        }
        trashPileCount++;
        trashPiles[i] = sprite;
    }

    /**
     * Matches by identity and clears one entry.
     */
    public static final void removeTrashPile(Sprite sprite) {
        int i = trashPiles.length;
        while (--i >= 0) {
            if (trashPiles[i] != null && trashPiles[i] == sprite) {
                trashPileCount--;
                trashPiles[i] = null;
                break;
            }
        }
    }

    // --- Map ---

    private static void loadLevel(int level, boolean withObjects) {
        // The level index gives the map resource, and its stage group (0 or 1) picks tile set grid
        // 6 plus the group and tile info resource 29 plus the group; level 5 maps to 33, group 0.
        // The map stream holds the map and then, when withObjects is set, the object list.
        // Failures are swallowed.
        int levelRes;
        int group = ((levelRes = levelIds[level]) - 31) / 6;
        stageGroup = 6 + group;
        stageIndex = group;
        try {
            DataInputStream tiles;
            readTileInfo(tiles = new DataInputStream(openResource(29 + group)));
            tiles.close();
            DataInputStream map;
            readMap(map = new DataInputStream(openResource(levelRes)));
            if (withObjects) {
                readObjects(map);
            }
            map.close();
        } catch (Exception e) {
        }
    }

    private static void clearMap() {
        mapTiles = null;
        mapFlags = null;
    }

    /**
     * Width and height in tiles, then one byte per cell.
     */
    private static final void readMap(DataInputStream stream) throws IOException {
        mapWidth = stream.readUnsignedShort();
        mapWidthFixed = mapWidth << 16;
        mapHeight = stream.readUnsignedShort();
        mapHeightFixed = mapHeight << 16;
        stream.readFully(mapTiles = new byte[mapWidth * mapHeight]);
    }

    /**
     * Count of tile types, then two bytes for each.
     */
    private static final void readTileInfo(DataInputStream stream) throws IOException {
        stream.readFully(mapFlags = new byte[2 * stream.readUnsignedShort()]);
    }

    // Cells outside the map count as solid
    private static int tileFlags(int col, int row) {
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
            // Flag bit 1 blocks in checkHorizontal and checkCeiling, and bit 2 marks the stair
            // tiles findStairs looks for.
            return mapFlags[((mapTiles[mapWidth * row + col] & 0xff) << 1) + 1] & 0xff;
        }
        return 1;
    }

    /**
     * 16.16 tile units to pixels at 24 pixels per tile: 2.5 tiles give 60.
     */
    public static final int toPixelX(int v) {
        return v * 24 >> 16;
    }

    public static final int toPixelY(int v) {
        return v * 24 >> 16;
    }

    // --- Loading queue ---

    private static void queueEvent(int event) {
        // Appends at the tail and resets the bar, so it measures the whole queue from now on.
        eventQueue[eventTail] = event;
        eventTail = (eventTail + 1) % 48;
        eventTicks = 0;
        eventSpan = wrapIndex(eventTail - eventHead, 0, 48);
        setMode(MODE_LOADING);
    }

    /**
     * Transitions count down here without running their action, so a deferred action fires only if
     * its timer reaches 0 in the playing mode.
     */
    private static void tickLoading() {
        if (transitionTimer > 0) {
            transitionTimer--;
        }
        processEvent();
    }

    /**
     * One event per tick; the switch back to the playing mode happens in the tick the last event
     * runs.
     */
    private static final void processEvent() {
        if (eventHead != eventTail) {
            runEvent(eventQueue[eventHead]);
            eventTicks++;
            eventHead = (eventHead + 1) % 48;
        }
        if (eventHead == eventTail) {
            setMode(MODE_PLAYING);
        }
    }

    /**
     * The bar is (eventTicks + 1) * 210 / eventSpan wide, so the first event already shows a step:
     * 3 of 10 done gives 84.
     */
    private static void paintLoading(Graphics g) {
        int progress = eventSpan > 0 ? (eventTicks + 1) * 210 / eventSpan : 0;
        if (loadScreenStyle == 0) {
            fillColorRect(g, 0, 0, 240, 320, 51);
            drawBox(g, 15, 299, 210, 6, progress, 16777215, 2307919, 16122422, 10160655);
        } else if (loadScreenStyle == 1) {
            fillColorRect(g, 0, 0, 240, 320, 16777215);
            drawImage(ensureImageLoaded(0), g, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            drawBox(g, 15, 299, 210, 6, progress, 491968, 7785976, 173033, 16777215);
        }
        if (loadingText != null) {
            drawBanner(g, loadingText, 160);
        }
        paintTransition(g);
    }

    // The high half of an event selects the resource kind, the low half the resource
    private static final void runEvent(int event) {
        // Kinds: 0x10000 image, 0x20000 sound, 0x30000 sprite sheet, 0x40000 animations,
        // 0x50000 font, 0x60000 grid, 0x70000 game event, 0x90000 menu event. 0x80000 does nothing
        // and only adds a step to the bar. Small values 1-7 are commands. 131115 is 0x2002B: sound
        // resource 43.
        if (event != 0) {
            if ((event & ~0xffff) == 65536) {
                ensureImageLoaded(event & 0xffff);
                return;
            }
            if ((event & ~0xffff) == 131072) {
                ensureSound(event & 0xffff);
                return;
            }
            if ((event & ~0xffff) == 196608) {
                ensureSpriteSheet(event & 0xffff);
                return;
            }
            if ((event & ~0xffff) == 262144) {
                ensureAnimations(event & 0xffff);
                return;
            }
            if ((event & ~0xffff) == 327680) {
                ensureFont(event & 0xffff);
                return;
            }
            if ((event & ~0xffff) == 458752) {
                handleGameLoadEvent(event & 0xffff);
                return;
            }
            if ((event & ~0xffff) == 589824) {
                handleMenuLoadEvent(event & 0xffff);
                return;
            }
            if ((event & ~0xffff) != 524288) {
                if ((event & ~0xffff) == 393216) {
                    ensureGrid(event & 0xffff);
                    return;
                }
                // Commands: 1 reads settings and save, 2 high scores, 3 queues startup again after
                // a transition, 4 drops image 0 and goes to the title, 5 shows the game page, 6
                // the main menu, 7 loads the saved level.
                if (event == 1) {
                    loadSettings();
                    loadGame();
                    return;
                }
                if (event == 2) {
                    loadHighScores();
                    return;
                }
                if (event == 3) {
                    startColorTransition(13, 215, 2, 51);
                    return;
                }
                if (event == 4) {
                    unloadImageSlot(0);
                    startTransition(13, 201, 2);
                    return;
                }
                if (event == 5) {
                    showGamePage(2, 12);
                    return;
                }
                if (event == 6) {
                    openMainMenu(2, 12);
                    return;
                }
                if (event == 7) {
                    loadLevel(stageIndexSaved, stageLoadData);
                }
            }
        }
    }

    /**
     * Menu image 1, choice grid 9, sounds 43, 45 and 46, then the menu background steps. Phase 0
     * makes the finders return null.
     */
    private static void queueMenuAssets() {
        queueEvent(65537);
        queueEvent(393225);
        queueEvent(131115);
        queueEvent(131117);
        queueEvent(131118);
        loadBaseAssets();
        setPhase(0);
    }

    /**
     * Undoes queueMenuAssets, stopping the music first.
     */
    private static final void releaseMenuAssets() {
        releaseWorld();
        playMusic(-1);
        unloadImageSlot(1);
        unloadGridSlot(9);
        releaseSound(43);
        releaseSound(45);
        releaseSound(46);
    }

    private static final void queueLevelAssets() {
        queueGameLoad();
        queueHudAssets();
        // Sprite sheets 12..19 and animations 21..26. releaseLevelAssets frees the same ranges.
        for (int i = 12; i <= 19; i++) {
            queueEvent(0x30000 | i);
        }
        for (int i = 21; i <= 26; i++) {
            queueEvent(0x40000 | i);
        }
        setPhase(1);
    }

    /**
     * Undoes queueLevelAssets and drops the map.
     */
    private static void releaseLevelAssets() {
        releaseGameAssets();
        releaseHudAssets();
        clearMap();
        for (int i = 12; i <= 19; i++) {
            releaseSpriteSheet(i);
        }
        for (int i = 21; i <= 26; i++) {
            releaseAnimations(i);
        }
    }

    private static void startLoading() {
        queueStartup();
    }

    /**
     * Splash screen, menu assets, then commands 1 and 2, font 27, sprite sheet 20, animations 20,
     * grid 8, and command 4 last to leave the splash.
     */
    private static void queueStartup() {
        loadScreenStyle = 1;
        loadingText = null;
        queueMenuAssets();
        queueEvent(1);
        queueEvent(2);
        queueEvent(327707);
        queueEvent(196628);
        queueEvent(262164);
        queueEvent(393224);
        queueEvent(4);
    }

    /**
     * Menu assets go and the heap is collected before queuing. Command 7 comes first so the map,
     * player and sprites exist before the game steps; then the level assets, sounds 44 and 47 to
     * 52, and command 5 last to show the game page.
     */
    private static void startLoadingLevel(int level, boolean withObjects) {
        loadScreenStyle = 0;
        loadingText = null;
        releaseMenuAssets();
        System.gc();
        stageIndexSaved = level;
        stageLoadData = withObjects;
        queueEvent(7);
        queueLevelAssets();
        queueEvent(131116);
        queueEvent(131119);
        queueEvent(131120);
        queueEvent(131121);
        queueEvent(131124);
        queueEvent(131123);
        queueEvent(131122);
        queueEvent(5);
    }

    private static void returnToMenu() {
        releaseLevelAssets();
        System.gc();
        queueMenuAssets();
        queueEvent(6);
    }

    /**
     * Reloading without objects keeps the sprites and player from before.
     */
    private static void resumeLevelLoad() {
        startLoadingLevel(currentLevel, false);
    }

    /**
     * Images 5 and 4, font 28, and one empty step that only lengthens the bar.
     */
    private static void queueHudAssets() {
        queueEvent(65541);
        queueEvent(65540);
        queueEvent(327708);
        queueEvent(524288);
    }

    /**
     * Undoes queueHudAssets.
     */
    private static void releaseHudAssets() {
        unloadImageSlot(5);
        unloadImageSlot(4);
        unloadFontSlot(28);
    }

    // --- HUD ---

    private static void paintHud(Graphics g) {
        // Image 4 holds four bar frames side by side: frames 0 and 1 normally, 2 and 3 in power
        // mode, the second drawn clipped to the fill width of 2 to 68 pixels. Example: trashLevel
        // 10 of 20 gives fill 32768 and width 2 + 33 = 35.
        Player2 hero = player;
        int icons;
        int iconSize = imageHeight(icons = ensureImageLoaded(5));
        int bars;
        int barW = imageWidth(bars = ensureImageLoaded(4)) / 4;
        int barH = imageHeight(bars);
        int barFrame = 0;
        int fill = hero.trashLevel * 65536 / 20;
        if (hero.powerMode == 1) {
            barFrame = 2;
            fill = hero.powerTimer * 65536 / 120;
        }
        int fillW = 2 + fixedLerp(0, 66, fill);
        drawImageFrame(bars, g, barW * barFrame, 0, barW, barH, 2, 2, Graphics.TOP | Graphics.LEFT);
        drawImageFrame(bars, g, barW * (barFrame + 1), 0, fillW, barH, 2, 2, Graphics.TOP | Graphics.LEFT);
        int font = ensureFont(28);
        // Leaves room for a three-digit clock at the right edge.
        int clockX = 238 - iconSize - stringWidth(font, "000");
        // While flashing, the clock icon shows only on even ticks.
        if (flashTimer == 0 || flashTimer % 2 == 0) {
            drawImageFrame(icons, g, iconSize * 3, 0, iconSize, iconSize, clockX, 2, Graphics.TOP | Graphics.LEFT);
        }
        // Whole seconds, three digits.
        drawText(font, g, padLeft(Integer.toString(timeLeft / 12), 3, '0'), clockX + iconSize, 2 + iconSize / 2, Graphics.VCENTER | Graphics.LEFT);
        int bottomY = 318 - iconSize;
        // The flight gauge appears below 30. Under 10 it shows empty unless the player is flying.
        if (hero.flightTime < 30) {
            int flightX = 238 - iconSize;
            int level = hero.flightTime < 10 ? 0 : hero.flightTime;
            if (hero.moveMode == 2) {
                level = hero.flightTime;
            }
            int fillH = fixedLerp(2, iconSize - 2, level * 65536 / 30);
            drawImageFrame(icons, g, iconSize * 1, 0, iconSize, iconSize, flightX, bottomY, Graphics.TOP | Graphics.LEFT);
            drawImageFrame(icons, g, iconSize * 0, iconSize - fillH, iconSize, fillH, flightX, bottomY + iconSize - fillH, Graphics.TOP | Graphics.LEFT);
        }
        // Icon cell 2 and the number of targets left, bottom left.
        drawImageFrame(icons, g, iconSize << 1, 0, iconSize, iconSize, 2, bottomY, Graphics.TOP | Graphics.LEFT);
        drawText(font, g, Integer.toString(targetsLeft), 2 + iconSize, bottomY + iconSize / 2, Graphics.VCENTER | Graphics.LEFT);
    }

    // --- Player input ---

    private static void resetLocks() {
        // Sets all three locks.
        lockedFlags = allLocks;
    }

    /**
     * Clears the given lock bits.
     */
    public static final void clearLock(int flag) {
        lockedFlags &= ~flag;
    }

    public static final boolean isUnlocked(int flag) {
        return (lockedFlags & flag) == 0;
    }

    /**
     * Disarms the down double tap after 4 ticks, then applies the held keys.
     */
    private static void updatePlayerInput() {
        if (++downTapTicks >= 4) {
            downTapArmed = false;
        }
        applyMovement();
    }

    /**
     * Down (mask 2) ends flight only on a second press within 4 ticks, and on the ground it moves
     * down. Fire on the ground toggles sweeping outside power mode and does a super blow in it.
     */
    private static void handlePlayerKey(int key) {
        int moveMode = playerRef.moveMode;
        int action;
        if ((action = GameCanvas.keyToMask(key)) == 2) {
            // A second quick press of down while flying ends the flight
            if (moveMode == 2) {
                if (downTapArmed) {
                    playerRef.fall();
                }
            } else if (moveMode == 0) {
                playerRef.moveDown();
            }
            downTapTicks = 0;
            downTapArmed = true;
            return;
        }
        if ((action & 0x20) != 0 && moveMode == 0) {
            if (playerRef.powerMode == 0 && isUnlocked(sweepLock)) {
                if (playerRef.isSweeping()) {
                    playerRef.stopSweeping();
                    return;
                }
                playerRef.startSweeping();
                return;
            }
            if (playerRef.powerMode == 1) {
                playerRef.superBlow();
            }
        }
    }

    /**
     * Key mask bits 8, 4, 1 and 2 become fly direction bits 2, 1, 4 and 8.
     */
    private static int directionBits(int keys) {
        int bits = 0;
        if ((keys & 8) != 0) {
            bits = 2;
        }
        if ((keys & 4) != 0) {
            bits |= 1;
        }
        if ((keys & 1) != 0) {
            bits |= 4;
        }
        if ((keys & 2) != 0) {
            bits |= 8;
        }
        return bits;
    }

    /**
     * Picks the input handler by movement mode: 0 walking, 1 stairs, 2 flying.
     */
    private static void applyMovement() {
        int moveMode;
        if ((moveMode = playerRef.moveMode) == 0) {
            walkInput();
            return;
        }
        if (moveMode == 1) {
            stairsInput();
            return;
        }
        if (moveMode == 2) {
            flyInput();
        }
    }

    /**
     * Walking needs exactly one of left or right held, since the mask is compared for equality; up
     * starts flying when it is unlocked.
     */
    private static void walkInput() {
        boolean right = GameCanvas.keyMask == 8;
        boolean left = GameCanvas.keyMask == 4;
        if (isUnlocked(flyLock) && (GameCanvas.keyMask & 1) != 0) {
            playerRef.startFlying();
            return;
        }
        if (!right && !left) {
            playerRef.stand();
            return;
        }
        playerRef.walk(right ? 2 : 1);
    }

    /**
     * Unlike walking, the bits are tested, so other keys held at the same time do not stop the
     * move.
     */
    private static void stairsInput() {
        boolean right = (GameCanvas.keyMask & 8) != 0;
        boolean left = (GameCanvas.keyMask & 4) != 0;
        if (isUnlocked(flyLock) && (GameCanvas.keyMask & 1) != 0) {
            playerRef.startFlying();
            return;
        }
        if (right || left) {
            playerRef.moveOnStairs(right ? 2 : 1);
        }
    }

    /**
     * Any held direction steers; with none held nothing is sent.
     */
    private static void flyInput() {
        int bits;
        if ((bits = directionBits(GameCanvas.keyMask)) != 0) {
            playerRef.fly(bits);
        }
    }

    // --- Music and sound effects ---

    // Sound effects are skipped while music is playing
    private static void processSounds() {
        // Runs once per playing tick and plays at most one effect.
        if (pendingSound != -1) {
            if (currentMusic != -1 && musicOn) {
                pendingSound = -1;
                return;
            }
            if (soundOn) {
                playSoundOnce(ensureSound(pendingSound));
            }
            pendingSound = -1;
        }
    }

    /**
     * Restarts the current music in an endless loop when music is on, otherwise stops it.
     */
    public static final void resumeMusic() {
        if (currentMusic != -1 && musicOn) {
            playSoundLoop(ensureSound(currentMusic), -1);
            return;
        }
        if (currentMusic != -1) {
            stopSound(ensureSound(currentMusic));
        }
    }

    /**
     * Vibrates for 100 ms when vibration is on.
     */
    public static final void vibrateIfEnabled() {
        if (vibrationOn) {
            vibrate(100);
        }
    }

    /**
     * Requests are dropped, not queued, while music plays.
     */
    public static final void requestSound(int soundId) {
        if (currentMusic == -1 || !musicOn) {
            pendingSound = soundId;
        }
    }

    /**
     * Changing the track stops the old one first, and -1 stops the music. Asking for the current
     * track does nothing, and a new track starts only when music is on.
     */
    public static final void playMusic(int music) {
        if (currentMusic != -1 && music != currentMusic) {
            stopSound(ensureSound(currentMusic));
        }
        if (currentMusic != music) {
            currentMusic = music;
            if (currentMusic != -1 && musicOn) {
                playSoundLoop(ensureSound(currentMusic), -1);
            }
        }
    }

    // Style 2 covers the screen with an 8x8 grid of growing squares
    private static void drawTransition(Graphics g, int style, int progress, int color) {
        // Cells nearer the bottom right grow faster: the scale is progress times (1 + row * col /
        // 32), capped at full size. At progress 0.5, cell (0, 0) is at half size, (4, 4) at three
        // quarters and (7, 7) full.
        if (style == 2) {
            g.setColor(color);
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    int x = col * 240 / 8;
                    int y = row * 320 / 8;
                    int w = (col + 1) * 240 / 8 - x;
                    int h = (row + 1) * 320 / 8 - y;
                    int scale = Math.min(progress + 2 * progress * (row * col) / 64, 65536);
                    g.fillRect(x, y, w * scale / 65536, h * scale / 65536);
                }
            }
        }
    }

    /**
     * Blends each RGB channel and keeps from's top byte. Example: from 0x000000 to 0xFF0000 at
     * 32768 gives 0x7F0000.
     */
    private static int blendColor(int from, int to, int t) {
        return from & ~0xffffff | fixedLerp((from & 0xff0000) >> 16, (to & 0xff0000) >> 16, t) << 16
                | fixedLerp((from & 0xff00) >> 8, (to & 0xff00) >> 8, t) << 8 | fixedLerp(from & 0xff, to & 0xff, t);
    }

    // --- Collisions ---

    public static final int checkHorizontal(int x, int y, int dx, int height) {
        // Tests the column being entered at three rows: the feet (y less a 2730 margin), the
        // middle and the head. On flag 1 hitOffset is the move back to the wall: moving left at
        // 5.25 gives 6.0 - 5.25 = 0.75, moving right goes to the column's left edge less the
        // margin. Only flags 1 and 16 are returned.
        int nextX = x + dx;
        int top = y - height;
        int bottom = y - 2730;
        int topRow = top < 0 ? 0 : top >> 16;
        int bottomRow;
        if ((bottomRow = bottom >= mapHeightFixed ? mapHeight - 1 : bottom >> 16) < 0) {
            bottomRow = 0;
        } else if (topRow >= mapHeight) {
            topRow = bottomRow;
        }
        int midRow = topRow + (bottomRow - topRow) / 2;
        hitOffset = 0;
        int col;
        int flags = (tileFlags(col = nextX >> 16, bottomRow) | tileFlags(col, midRow) | tileFlags(col, topRow)) & 0x11;
        if ((flags & 1) != 0) {
            if (dx < 0) {
                hitOffset = integerPart(nextX + 65536) - nextX;
            } else if (dx > 0) {
                hitOffset = integerPart(nextX) - nextX - 2730;
            }
        }
        return flags & ~2;
    }

    /**
     * In a stair tile the step surface is at row + 1 minus x's fraction within the column, so it
     * rises to the right: col 4 and row 7 at x 4.25 give 7.75. It returns true when the surface
     * lies between top and bottom, with hitDistance the move to it.
     */
    private static final boolean findStairs(int x, int top, int bottom) {
        int firstRow = top >> 16;
        int lastRow = bottom >> 16;
        int col = x >> 16;
        for (int row = firstRow; row <= lastRow; row++) {
            int stepY;
            if ((tileFlags(col, row) & 2) != 0
                    && ((stepY = (row << 16) + 65536 - (x - (col << 16))) > top || top == stepY)
                    && bottom >= stepY) {
                hitDistance = stepY - bottom;
                return true;
            }
        }
        hitDistance = 0;
        return false;
    }

    /**
     * Samples the left, middle and right columns at the row being entered. Solid flags count only
     * when y is at or above that row's top, and then hitDistance snaps to the top. Without a
     * blocking flag, stairs between y and y + dy are looked for, returning 2.
     */
    public static final int checkFloor(int x, int y, int dy, int width) {
        int nextY = y + dy;
        int left = x - width / 2;
        int right = x + width / 2;
        hitDistance = 0;
        int leftCol = left < 0 ? 0 : left >> 16;
        int rightCol;
        if ((rightCol = right >= mapWidthFixed ? mapWidth - 1 : right >> 16) < 0) {
            rightCol = 0;
        } else if (leftCol >= mapWidth) {
            leftCol = rightCol;
        }
        int midCol = leftCol + (rightCol - leftCol) / 2;
        int row = nextY >> 16;
        int flags = tileFlags(leftCol, row) | tileFlags(midCol, row) | tileFlags(rightCol, row);
        if (y <= integerPart(nextY)) {
            if ((flags & 0xd) != 0) {
                hitDistance = integerPart(nextY) - nextY;
            }
        } else {
            flags = 0;
        }
        if ((flags & ~2) != 0) {
            return flags & ~2;
        }
        if (findStairs(x, y, y + dy)) {
            return 2;
        }
        return 0;
    }

    /**
     * Samples three columns at the row being entered; flag 1 sets hitDistance to the bottom of
     * that row.
     */
    public static final int checkCeiling(int x, int y, int dy, int width) {
        int nextY = y + dy;
        int left = x - width / 2;
        int right = x + width / 2;
        hitDistance = 0;
        int leftCol = left < 0 ? 0 : left >> 16;
        int rightCol;
        if ((rightCol = right >= mapWidthFixed ? mapWidth - 1 : right >> 16) < 0) {
            rightCol = 0;
        } else if (leftCol >= mapWidth) {
            leftCol = rightCol;
        }
        int midCol = leftCol + (rightCol - leftCol) / 2;
        int row = nextY >> 16;
        int flags;
        if (((flags = tileFlags(leftCol, row) | tileFlags(midCol, row) | tileFlags(rightCol, row)) & 1) != 0) {
            hitDistance = integerPart(nextY + 65536) - nextY;
        }
        return flags & ~2;
    }

    /**
     * Uses the row of y rounded up to a whole tile.
     */
    public static final boolean isSolid(int x, int y) {
        return (tileFlags(x >> 16, ceilToTile(y) >> 16) & 0xf) != 0;
    }

    /**
     * Boxes are centred on x and stand on y.
     */
    private static boolean spritesOverlap(Sprite a, Sprite b) {
        return rectsOverlap(a.x - a.width / 2, a.y - a.height, a.width, a.height,
                b.x - b.width / 2, b.y - b.height, b.width, b.height);
    }

    public static final Sprite findTrashPileNearby() {
        // In the menu phase (gamePhase 0) every finder returns null.
        if (isMenuPhase()) {
            return null;
        }
        Sprite[] list = trashPiles;
        Sprite hero = player;
        int i = list.length;
        while (--i >= 0) {
            Sprite pile;
            // A pile counts when it is at the same y and less than one tile away in x.
            if ((pile = list[i]) != null && hero.y == pile.y && absDiff(hero.x, pile.x) < 65536) {
                return pile;
            }
        }
        return null;
    }

    /**
     * Searches the visible list for state 250, the kind readObjects gives targets.
     */
    public static final Enemy findTouchingTarget() {
        if (isMenuPhase()) {
            return null;
        }
        Sprite[] list = visibleSprites;
        Player2 hero = player;
        int i = visibleCount;
        while (--i >= 0) {
            Sprite sprite;
            if ((sprite = list[i]).state == 250 && spritesOverlap(hero, sprite)) {
                return (Enemy) sprite;
            }
        }
        return null;
    }

    /**
     * Searches the visible list for state 245 in phase 0.
     */
    public static final Sprite findTouchingObject() {
        if (isMenuPhase()) {
            return null;
        }
        Sprite[] list = visibleSprites;
        Player2 hero = player;
        int i = visibleCount;
        while (--i >= 0) {
            Sprite sprite;
            if ((sprite = list[i]).state == 245 && sprite.phase == 0 && spritesOverlap(hero, sprite)) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * Searches the visible list for state 247.
     */
    public static final Sprite findTouchingItem() {
        if (isMenuPhase()) {
            return null;
        }
        Sprite[] list = visibleSprites;
        Player2 hero = player;
        int i = visibleCount;
        while (--i >= 0) {
            Sprite sprite;
            if ((sprite = list[i]).state == 247 && spritesOverlap(hero, sprite)) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * Searches the visible list for state 246.
     */
    public static final Enemy findTouchingRoamer() {
        if (isMenuPhase()) {
            return null;
        }
        Sprite[] list = visibleSprites;
        Player2 hero = player;
        int i = visibleCount;
        while (--i >= 0) {
            Sprite sprite;
            if ((sprite = list[i]).state == 246 && spritesOverlap(hero, sprite)) {
                return (Enemy) sprite;
            }
        }
        return null;
    }

    // --- Camera ---

    private static void initCamera() {
        // Needs the player: position and target snap to it so the first frame does not glide.
        maxCameraX = mapWidth * 24 - 240;
        maxCameraY = mapHeight * 24 - 320;
        followPlayer(true);
        cameraX = cameraLimitX();
        cameraY = cameraLimitY();
    }

    /**
     * Centres the smoothed position, keeps the left edge within 210 pixels of the target on either
     * side, then clamps to 0 to maxCameraX.
     */
    private static final int cameraLimitX() {
        return clampInt(clampInt(toPixelX(cameraPosX) - 120, toPixelX(cameraTargetX) - 210, toPixelX(cameraTargetX) + 210), 0, maxCameraX);
    }

    /**
     * A map shorter than the screen gives a negative offset, which puts the map at the bottom of
     * the screen: 10 rows (240 pixels) give -80.
     */
    private static final int cameraLimitY() {
        if (mapHeight * 24 < 320) {
            return mapHeight * 24 - 320;
        }
        return clampInt(clampInt(toPixelY(cameraPosY) - 160, toPixelY(cameraTargetY) - 280, toPixelY(cameraTargetY) + 280), 0, maxCameraY);
    }

    private static final void setCameraTarget(int x, int y) {
        cameraTargetX = x;
        cameraTargetY = y;
    }

    private static final void setCameraPosition(int x, int y) {
        cameraPosX = x;
        cameraPosY = y;
        cameraTargetX = x;
        cameraTargetY = y;
    }

    // The camera looks one tile ahead of the player
    private static final void followPlayer(boolean snap) {
        int px = player.x;
        int py = player.y;
        if (snap) {
            setCameraPosition(px, py);
            return;
        }
        setCameraTarget(px + (player.flipped ? -65536 : 65536), py);
    }

    /**
     * Moves a sixth of the remaining distance per tick: 6 tiles away closes 1 tile this tick.
     */
    private static void updateCamera() {
        followPlayer(false);
        cameraPosX += (cameraTargetX - cameraPosX) / 6;
        cameraPosY += (cameraTargetY - cameraPosY) / 6;
        cameraX = cameraLimitX();
        cameraY = cameraLimitY();
    }

    // --- Level summary ---

    private static int allocSummarySlot(int pageId) {
        // Captures score, trash and bonus; the total counts up from the old score.
        int slot = allocSlot(6);
        slotOwners[slot] = pageId;
        summaryTick = 0;
        shownBonus = 0;
        shownTotal = score;
        targetTotal = shownTotal + scoreTrash + scoreBonus;
        shownTrash = 0;
        targetTrash = scoreTrash;
        targetBonus = scoreBonus;
        summaryStage = 0;
        return slot;
    }

    /**
     * Rows appear as their step begins: trash at 1, bonus at 3, total at 5. Step 0 shows a style 2
     * pattern shrinking over 12 ticks.
     */
    private static void paintSummary(Graphics g) {
        paintLevelBackground(g);
        drawBanner(g, "Summation", 8);
        int labelFont = ensureFont(27);
        int valueFont = ensureFont(28);
        int rowH = 3 * maxInt(fontHeight(labelFont), fontHeight(valueFont)) / 2;
        int boxH = 3 * rowH;
        int boxY = 34 + (262 - boxH) / 2;
        fillPanel(g, 8, boxY, 224, boxH, 0);
        int y = boxY + rowH / 2;
        g.setColor(16777215);
        if (summaryStage >= 1) {
            drawText(labelFont, g, "Trash", 12, y, Graphics.VCENTER | Graphics.LEFT);
            drawText(valueFont, g, Integer.toString(shownTrash), 228, y, Graphics.VCENTER | Graphics.RIGHT);
            y += rowH;
        }
        if (summaryStage >= 3) {
            drawText(labelFont, g, "Bonus", 12, y, Graphics.VCENTER | Graphics.LEFT);
            drawText(valueFont, g, Integer.toString(shownBonus), 228, y, Graphics.VCENTER | Graphics.RIGHT);
            y += rowH;
        }
        if (summaryStage >= 5) {
            drawText(labelFont, g, "Total", 12, y, Graphics.VCENTER | Graphics.LEFT);
            drawText(valueFont, g, Integer.toString(shownTotal), 228, y, Graphics.VCENTER | Graphics.RIGHT);
        }
        if (summaryStage == 0) {
            drawTransition(g, 2, (12 - summaryTick) * 65536 / 12, 0);
            return;
        }
        if (transitionTimer == 0) {
            drawOption(g, 14, "", 4);
        }
    }

    /**
     * The first key skips the count to the end; once it is done, a key continues.
     */
    private static void summaryKey(int pageId) {
        if (summaryStage != 0) {
            if (summaryStage != 7) {
                finishSummaryCount();
                summaryStage = 7;
                return;
            }
            summaryAction(pageId);
        }
    }

    // Even stages wait, odd stages count a value up
    private static void tickSummary() {
        switch (summaryStage) {
            case 0:
                if (++summaryTick >= 12) {
                    summaryStage++;
                }
                break;
            case 1:
                // Values count up by 100 per tick: 250 takes 3 ticks (100, 200, 250).
                shownTrash = minInt(shownTrash + 100, targetTrash);
                if (shownTrash == targetTrash) {
                    requestSound(46);
                    summaryTick = 0;
                    summaryStage = 2;
                }
                break;
            case 2:
            case 4:
            case 6:
                if (++summaryTick >= 12) {
                    summaryStage++;
                }
                break;
            case 3:
                shownBonus = minInt(shownBonus + 100, targetBonus);
                if (shownBonus == targetBonus) {
                    requestSound(46);
                    summaryTick = 0;
                    summaryStage = 4;
                }
                break;
            case 5:
                shownTotal = minInt(shownTotal + 100, targetTotal);
                if (shownTotal == targetTotal) {
                    requestSound(46);
                    summaryTick = 0;
                    summaryStage = 6;
                }
                break;
        }
    }

    /**
     * Also commits the total to score.
     */
    private static final void finishSummaryCount() {
        shownTrash = targetTrash;
        shownBonus = targetBonus;
        shownTotal = targetTotal;
        score = targetTotal;
    }

    /**
     * Sends action 14 to the owner only once the count is complete.
     */
    private static boolean summaryAction(int pageId) {
        if (summaryStage != 0) {
            if (summaryStage != 7) {
                finishSummaryCount();
                summaryStage = 7;
                return false;
            }
            score = targetTotal;
            forwardSlotEvent(pageId, 14);
            return true;
        }
        return false;
    }

    // --- Floating texts ---

    private static void initFloatingTexts() {
        // Room for eight texts.
        floatCount = 0;
        floatTexts = new String[8];
        floatTimers = new int[8];
        floatY = new int[8];
        floatX = new int[8];
    }

    private static void clearFloatingTexts() {
        floatTexts = null;
        floatTimers = null;
        floatY = null;
        floatX = null;
    }

    /**
     * Drops the text when all eight entries are used; each lasts 6 ticks.
     */
    public static final void addFloatingText(int x, int y, String text) {
        if (floatCount < floatTexts.length) {
            floatTexts[floatCount] = text;
            floatTimers[floatCount] = 6;
            floatX[floatCount] = x;
            floatY[floatCount] = y;
            floatCount++;
        }
    }

    /**
     * Drawn one font height above the given point, in map pixels.
     */
    private static void paintFloatingTexts(Graphics g) {
        int font = ensureFont(28);
        int i = floatCount;
        while (--i >= 0) {
            drawText(font, g, floatTexts[i], toPixelX(floatX[i]), toPixelY(floatY[i]) - fontHeight(font), Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    // Expired entries are replaced by the last one
    private static void tickFloatingTexts() {
        int i = floatCount;
        while (--i >= 0) {
            // Walking backwards means the last entry moved into this place has already been ticked
            // this round.
            if (--floatTimers[i] == 0) {
                floatCount--;
                floatTexts[i] = floatTexts[floatCount];
                floatTimers[i] = floatTimers[floatCount];
                floatY[i] = floatY[floatCount];
                floatX[i] = floatX[floatCount];
                floatTexts[floatCount] = null;
            }
        }
    }

    // --- High scores ---

    private static String formatHighScores() {
        // Each entry is a name line and a '|' line with the score padded to six digits, which
        // layoutText draws right-aligned on the name's row.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 3; i++) {
            buffer.append(i + 1);
            buffer.append(". ");
            buffer.append(highScoreNames[i]);
            buffer.append("\n|");
            buffer.append(padLeft(Integer.toString(highScores[i]), 6, '0'));
            if (i < 2) {
                buffer.append('\n');
            }
        }
        return buffer.toString();
    }

    /**
     * First place the value beats strictly, so a tie ranks below.
     */
    private static int highScoreRank(int value) {
        for (int i = 0; i < 3; i++) {
            if (value > highScores[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shifts the lower entries down one, dropping the last, then saves.
     */
    private static final void insertHighScore(int value, String name, int rank) {
        int i = 3;
        while (--i > rank) {
            highScoreNames[i] = highScoreNames[i - 1];
            highScores[i] = highScores[i - 1];
        }
        highScoreNames[rank] = name;
        highScores[rank] = value;
        saveHighScores();
    }

    private static void addHighScore(int value, String name) {
        int rank;
        if ((rank = highScoreRank(value)) != -1) {
            insertHighScore(value, name, rank);
        }
    }

    private static boolean qualifiesHighScore(int value) {
        return highScoreRank(value) != -1;
    }

    /**
     * Falls back to the default table when the store is missing or unreadable.
     */
    private static void loadHighScores() {
        boolean loaded = false;
        RecordStore store = null;
        try {
            byte[] record = (store = RecordStore.openRecordStore("HighScoresStore", false)).getRecord(1);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
            for (int i = 0; i < 3; i++) {
                highScoreNames[i] = input.readUTF();
                highScores[i] = input.readInt();
            }
            input.close();
            store.closeRecordStore();
            loaded = true;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        if (!loaded) {
            System.arraycopy(scoreTable, 0, highScores, 0, 3);
            System.arraycopy(defaultNames, 0, highScoreNames, 0, 3);
        }
    }

    /**
     * On failure the store is deleted, so the defaults come back on the next load.
     */
    private static void saveHighScores() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("HighScoresStore", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            for (int i = 0; i < 3; i++) {
                output.writeUTF(highScoreNames[i]);
                output.writeInt(highScores[i]);
            }
            output.close();
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() >= 1) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
            try {
                RecordStore.deleteRecordStore("HighScoresStore");
            } catch (Exception e2) {
            }
        }
    }

    // --- Name entry ---

    private static int createNameEntry(int maxLength, String text, int pageId, int action) {
        // Starts with the cursor after the given text.
        int slot = allocSlot(4);
        nameMaxLength = maxLength;
        nameBuffer = new StringBuffer(text);
        nameCursor = nameBuffer.length();
        nameIdle = 0;
        nameSubmitAction = action;
        slotOwners[slot] = pageId;
        return slot;
    }

    /**
     * The text is centred and the cursor is a block as wide as the character under it plus one, or
     * a space at the end. The left option (icon 12) shows only once there is text.
     */
    private static void paintNameEntry(int pageId, Graphics g) {
        int font;
        int lineH = fontHeight(font = ensureFont(27));
        int y = 34 + (262 - lineH) / 2;
        fillPanel(g, 8, y - 4, 224, lineH + 8, 0);
        String text = getNameText();
        int x = (240 - stringWidth(font, text)) / 2;
        g.setColor(16777215);
        drawText(font, g, text, x, y, Graphics.TOP | Graphics.LEFT);
        int cursor = nameCursor;
        int cursorW = charWidth(font, cursor < text.length() ? text.charAt(cursor) : ' ') + 1;
        int cursorX = x + stringWidth(font, text.substring(0, cursor));
        if (isCursorVisible()) {
            fillColorRect(g, cursorX, y, cursorW, lineH, 16777215);
        }
        if (getNameText().length() > 0) {
            drawOption(g, 12, "", 4);
        }
        drawOption(g, 11, "", 8);
    }

    private static String getNameText() {
        return nameBuffer.toString();
    }

    // Multi-tap input: repeated presses of a key cycle through its letters
    private static final void typeKey(int key) {
        // At the end a press appends the key's first letter. On an existing letter, a key whose
        // letters include it cycles to the next one, wrapping after the digit, while another key
        // appends its first letter and moves on. Pressing 2 three times gives A, B, C.
        int digit = key - Canvas.KEY_NUM0;
        if (nameCursor >= nameBuffer.length()) {
            if (nameBuffer.length() < nameMaxLength) {
                nameBuffer.append(keypadLetters[digit].charAt(0));
            }
            return;
        }
        for (int i = 0; i < keypadLetters[digit].length(); i++) {
            if (keypadLetters[digit].charAt(i) == nameBuffer.charAt(nameCursor)) {
                nameBuffer.setCharAt(nameCursor, keypadLetters[digit].charAt(wrapIndex(i + 1, 0, keypadLetters[digit].length())));
                return;
            }
        }
        if (nameBuffer.length() < nameMaxLength) {
            nameBuffer.append(keypadLetters[digit].charAt(0));
        }
        advanceCursor();
    }

    /**
     * Only the number keys type; each press resets the idle count.
     */
    private static void nameEntryKey(int key) {
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            typeKey(key);
            nameIdle = 0;
        }
    }

    /**
     * Left submits a non-empty name, and right deletes.
     */
    private static boolean nameEntryAction(int pageId, int action) {
        if (action == 0) {
            if (getNameText().length() > 0) {
                forwardSlotEvent(pageId, nameSubmitAction);
            }
        } else if (action == 1) {
            deleteChar();
        }
        return true;
    }

    /**
     * After 12 idle ticks the cursor moves past the letter, so the next press starts a new one.
     */
    private static void tickNameEntry() {
        nameBlink++;
        if (++nameIdle > 12) {
            advanceCursor();
        }
    }

    /**
     * At the end it removes the last character; in the middle it cuts from the cursor on, so "ABC"
     * with the cursor at 2 becomes "AB".
     */
    private static final void deleteChar() {
        if (nameCursor >= nameBuffer.length()) {
            nameCursor = Math.max(nameCursor - 1, 0);
        }
        nameBuffer.setLength(nameCursor);
    }

    private static final void advanceCursor() {
        if (nameCursor < nameBuffer.length()) {
            nameCursor++;
        }
    }

    /**
     * On for 4 ticks, off for 4.
     */
    private static final boolean isCursorVisible() {
        return (nameBlink >> 2 & 1) != 0;
    }
}
