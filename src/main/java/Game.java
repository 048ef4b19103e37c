/*
 * Runs the whole game on one canvas as a state machine. update advances one tick and renderFrame
 * paints one frame; both hold the mutex lock and both branch on mainState: below 500 the splash,
 * menu, help and online screens, 155 the stepwise loader, 500 and up the career. changeState and
 * setState switch mainState and build each screen's list, text and soft-key targets. enterState
 * switches a second-level state that drives the city map, its building menus and the animated
 * result screens. The map view is an 85 px tile buffer scrolled under a cursor, with travel and
 * action time drawn as arcs on a clock. Tables that loadScriptData reads once from /script.bin and
 * /tab describe the buildings, tiles, prices and requirements.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that picks what to draw from mainState and holds the lookup tables read from the
 * "/script.bin" and "/tab" resources.
 */
public final class Game extends GameCanvas {

    public Display display;
    /**
     * Top-level state read by update and renderFrame: 0 to 3 are startup, other values below 500
     * the menu, help and online screens, 155 the loader, and 500 up the career screens. setState
     * writes it, and so do the loader and a few branches that redirect a request.
     */
    static int mainState;
    /**
     * Where the pause menus and the notice screen 156 lead back to. It is set before 102, 103 and
     * 156 open, and read by 145 and 151.
     */
    private static int returnState;
    /**
     * Back target of the shared option, help and career pages (101, 104, 520 to 530). It is 100,
     * 102 or 103, whichever menu opened them, or the map when the map's redirect opens 524.
     */
    private static int menuBackState;
    /**
     * Index into localeCodes and the game's language number. It is -1 until readLanguage finds a
     * saved choice, and it changes while the language list's selection moves.
     */
    private static int languageIndex;
    /**
     * The Vector that wrapLines appends its lines to; setText and showList point it at items
     * before they wrap.
     */
    private static Vector cachedItems;
    /**
     * Wrapped lines of the current text screen, painted by paintMenu, paintOverlay and the career
     * pages; resetList and setText empty it.
     */
    Vector items = new Vector();
    /**
     * Copy of items taken when the pause menu opens over a career screen; state 145 puts it back
     * as items, so the paused text page returns.
     */
    private Vector backupItems;
    private boolean paused;
    static Utility helperUtil = new Utility();
    /**
     * The running scene, or null on the map and the menus. update hands ticks to it, and
     * renderFrame paints it for career states that have no painter of their own.
     */
    private static Screen activeScene;
    /**
     * Logo of the splash states, loaded by loadSprite for ids below 121; null when the image could
     * not be created.
     */
    private static Image logoImage;
    /**
     * When set, the loader returns to the map (501) with the saved soft keys instead of entering
     * nextState, and state 145 resumes through changeState. Both places clear it, and so does 525.
     */
    boolean dirty = false;
    static int frameCount2 = 0;
    private static int tickCounter = 0;
    public static final String[] playerNames = new String[]{"AXEL", "JUDY"};

    GameState gameState;

    private int difficulty = 1;
    /**
     * Sound switch, 1 or 0; the options entry shows text 55 + soundOn.
     */
    int soundOn = 1;
    /**
     * Vibration switch, 1 or 0, toggled only from the options screen.
     */
    int vibrationOn = 1;
    /**
     * Cycles 0 to 4, one step each time main menu 100 is built, and is passed to setMenuTheme.
     */
    private int musicVolume = 0;
    /**
     * Fee taken from money when state 513 starts from anywhere but 514 or 142. State 1071 sets it
     * to a venue's price (0 for a venue upgraded to stage 6 or more), and 1014 sets it to 0.
     */
    private int pendingCost = 0;
    /**
     * Tick counter that wraps from 15 to 0. Divided by 3 it gives sparkle frames 0 to 4, and every
     * third tick it stores a trail point.
     */
    private int cursorAnim = 0;
    /**
     * Ring of ten map points stored as x, y pairs. updateTick writes one every third tick, with a
     * little jitter, and paintScene draws them as the cursor's trail when excitement is 50 or
     * more.
     */
    private int[] history = new int[20];
    /**
     * Next free entry in history; always even, wrapping to 0 at 20.
     */
    private int historyIndex = 0;
    /**
     * Change amounts of the stats panel. paintStats shows each value minus delta * deltaCountdown
     * / 60, and entering STATE_MAP without a redirect clears them.
     */
    int moneyDelta;

    int vitalityDelta;
    int moraleDelta;
    int skillDelta;
    private int debtDelta;
    /**
     * Set to 60 when a stats notice opens and lowered by one per tick on the stats screen, so the
     * shown deltas fade out over 60 ticks.
     */
    int deltaCountdown;
    /**
     * Index into sleepIconFrames for result kind 6, rerolled every 12 ticks.
     */
    private int iconIndex = 0;
    /**
     * counters[0] picks the result kind: 1 marks at the location, 2 typed text 275, 3 and 4 the
     * two paid options, 6 floating Z letters, 7 the walk to a new location, 8 sparks, 9 an area
     * unlock. counters[1] and counters[2] are that kind's animation counters and are reset when
     * STATE_RESULT is entered.
     */
    int[] counters = new int[3];
    /**
     * -1 when idle. The loader sets it to 0 on arrival at the map, and it counts up to 59 while
     * the bottom hint labels slide in, rest, and slide out.
     */
    private int hoverIndex = -1;
    /** The current screen's sprite besides sprites[]: the stats icon, the shown guitar, the sparks. */
    private Sprite extraSprite;
    /**
     * Ten-frame flash of result kind 8. It is created together with extraSprite and unloaded when
     * that result ends.
     */
    private Sprite flashSprite;

    /**
     * scriptIndex holds the first block of /script.bin (room for 129 entries), scriptData the rows
     * that follow, and counter their number; state 143 hands gameState one row, chosen by
     * gameState.scriptIndex.
     */
    static int scriptIndex[]; static int counter; static short scriptData[][];
    /**
     * Header icon of the text overlay. paintOverlay maps ranges of values to a sprite and frame,
     * and -1 or 0 shows none. Entering the map and each visit state reset it to -1.
     */
    static int lastKey = -1;
    /**
     * Full-screen image handed out by getScreenBuffer. In mode 1, state 513 keeps a LevelScreen
     * background here, and shiftSong drops it.
     */
    private Image screenBuffer = null;
    /**
     * Column of the gameState.slots rows that the pick screen tests and counts.
     */
    private int slotColumn;
    /**
     * Rows picked on the pick screen, in pick order; only the first cursor entries are valid.
     */
    public static int[] activeSlots = new int[5];
    /**
     * Number of rows picked so far.
     */
    public static int cursor;
    /**
     * Both the number of picks the pick screen needs and the lowest value a row must have in
     * slotColumn for the cursor to reach it. 0 makes the screen view-only.
     */
    private int picksRequired;
    /**
     * Highlighted row of the pick list, 0 to 4; it is -1 only just before startStage's first move.
     */
    private int cursorRow;
    /**
     * First row painted by paintSkillTree; moveSlotSelection advances it so the cursor row stays
     * above y 200.
     */
    private int topRow;
    /**
     * First and last rows that hold a value in slotColumn; they decide whether the up and down
     * arrows are drawn. View mode sets them to 0 and 4.
     */
    private int firstFilledRow;
    private int lastFilledRow;
    /**
     * Cursor bracket animation, 0 to 6; halved, it moves the brackets up to 3 px inward.
     */
    private int blinkFrame = 0;
    /**
     * Asks the loader to recentre the view on currentIndex the next time the map is reached;
     * cleared once that is done.
     */
    private boolean dirtyFlag;
    /**
     * Set by updateFocus when gameState.location had to change to currentIndex. While it is set,
     * endTurn leaves the pending time unpaid and the actions detour through the walk result.
     */
    private boolean locationChanged;
    /**
     * On the pick screen, set when the last required pick is made, so the next tick leaves the
     * screen. Entering the map clears it.
     */
    boolean busy;
    /**
     * In view mode, whether gameState has hints for the highlighted row. It decides the left soft
     * key and whether selecting opens state 529.
     */
    private boolean finished;
    /**
     * Shared by two screens. Result kind 8 shakes the map by translating it by animStep and
     * animDelay. The area map keeps the cell to shake in animStep and the ticks left in animDelay.
     */
    private int animStep = 0;
    private int animDelay = 0;
    /**
     * Highlighted cell of the 3 by 3 area map; each cell is 340 map pixels, four 85 px tiles.
     */
    private int mapCol;
    private int mapRow;
    /**
     * Hint ids that gameState.findSlot returns for the highlighted row; state 529 steps through
     * them with cursorPhase.
     */
    private int[] cellValues;
    /**
     * One editable field per entry of the server's form in state 204, with their ids kept for
     * state 205. The fields are dropped when 202 or 206 is left.
     */
    private MenuItem[] formFields = null;
    private int[] fieldIds = null;
    private int fieldIndex = 0;
    private int fieldCount;
    private Object[] formData;
    private String message = null;
    private long elapsedMillis = 0L;
    /**
     * Cached heights of the online status message and of the wait line; -1 means not measured yet.
     */
    private int messageHeight = -1;
    private int waitLineHeight = -1;
    /**
     * Loaded sprites for ids 121 to 145, at index id - 121. loadSprite fills a slot and
     * unloadSprite empties it.
     */
    Sprite sprites[];
    /**
     * Sprite 108, created the first time paintOverlay needs header icon 93 and cleared on entry to
     * the map.
     */
    private Sprite activeButton;

    /**
     * Background colours of splash states 1 to 3 (state 91 reuses entry 0), and the fill behind
     * paintOverlay's command icon, indexed by lastCommand.
     */
    private static int[] palette = new int[]{8771965, 12434877, 0xffffff, 13082367, 7505380, 0xffffff, 0, 0, 0, 0};
    /**
     * Names of the splash logos; loadSprite opens them as PNG resources for ids 0 to 2.
     */
    private static String[] creditImageNames = new String[]{"handsonlogo", "actlogo", "ghlogo"};
    /**
     * Frames of sprite 5 shown one at a time beside the Z letters of result kind 6.
     */
    private static int[] sleepIconFrames = new int[]{1, 8, 4, 5, 6, 7};
    /**
     * One row per building type, as this class reads the columns. Columns 0 and 1 are width and
     * height in map pixels, and 2 is a kind whose high nibble picks the building menu. Columns 3
     * and 4 are the opening and closing hour, where 24 is shown as 00. Column 5 is returned by
     * getCurrentObjectAttribute, and column 6 is the text id of the type's label.
     */
    public static final int[][] buildingTypes = {{51, 38, 33, 10, 17, 50, 525, 0}, {43, 34, 18, 0, 24, 20, 522, 4}, {54, 46, 49, 16, 24, 30, 523, 1}, {40, 68, 20, 0, 24, 60, 526, 0}, {81, 70, 97, 0, 24, 90, 524, 5}, {77, 65, 18, 0, 24, 20, 522, 3}, {55, 49, 18, 0, 24, 20, 522, 2}, {73, 53, 50, 16, 24, 30, 523, 1}, {72, 48, 51, 16, 24, 30, 523, 1}, {88, 80, 52, 16, 24, 30, 523, 1}, {114, 95, 53, 16, 24, 30, 523, 1}, {85, 110, 66, 6, 12, 80, 527, 2}, {92, 122, 82, 9, 17, 70, 528, 3}, {89, 85, 81, 10, 16, 40, 529, 2}, {62, 52, 34, 10, 17, 50, 525, 0}, {97, 86, 65, 14, 20, 80, 527, 3}};
    /**
     * Slide distances of the name bar, read from the last entry down to entry 1 while slideStep
     * counts down. The closing table pushes the bar further out each tick, and the opening table
     * brings it back.
     */
    private static int[] closeOffsets = new int[]{100, 102, 67, 11};
    private static int[] openOffsets = new int[]{0, 24, 100};
    /**
     * A 12-point curve. The Z letters of result kind 6 move one point every 3 ticks along it, and
     * drawScore's three sprites loop along it at double size.
     */
    private static int[] curveX = new int[]{0, -3, -4, -4, -3, -1, 2, 6, 7, 7, 6, 4};
    private static int[] curveY = new int[]{0, 2, 3, 4, 5, 6, 8, 10, 12, 13, 14, 16};
    /**
     * Eight offsets from the location's corner that the mark of result kind 1 walks along; the
     * ring forms around the last one.
     */
    private static int[] pathX = new int[]{14, 4, -7, -1, 8, 12, 16, 15};
    private static int[] pathY = new int[]{81, 77, 71, 63, 53, 48, 45, 46};
    /**
     * Offsets of the nine sparks of result kind 8 from the building's bottom centre. Entry 5 is
     * also drawn for spark 2, and entries 6 to 8 are drawn a second time mirrored.
     */
    private static int[] sparkX = new int[]{-25, 25, 5, 10, -10, -15, 20, 40, 60};
    private static int[] sparkY = new int[]{5, 35, 5, 25, 15, 50, 0, 0, 0};
    /**
     * Offsets of the rank marks in paintCellInfo, as x, y pairs: row 0 for even ranks, row 1 for
     * odd ones.
     */
    private static int[][] rankMarks = new int[][]{{23, 46, 13, 44, 35, 44, 5, 37, 42, 37}, {18, 45, 30, 45, 9, 40, 37, 40}};
    private boolean confirmed = false;

    /**
     * Milliseconds left on the current wait. update lowers it by the tick length, and key bit 0x20
     * cuts it short except in state 91.
     */
    private static int delay;
    private static int elapsed = 0;
    /**
     * Set on the first arrival at the map in demo mode.
     */
    private static boolean introShown = false;
    /**
     * Fonts 0, 1 and 2 are loaded from resources; font 3 is the same object as font 1.
     */
    private static BitmapFont[] fonts;
    private static BitmapFont currentFont;
    /**
     * Colour pairs handed to the title font; shortFontColors goes to the other two fonts.
     */
    private static int[][] fontColors = new int[][]{{-1, -49088}, {-1, -16777216}, {-16777216, -11776}, {-16777216, -8355712}, {-16777216, -16711936}, {-16777216, -49088}};
    private static int[][] shortFontColors = new int[][]{{-1, -49088}, {-1, -16777216}, {-16777216, -11776}};
    /**
     * Sub-step of startup states 1 to 3, so that each tick does one slice of loading; setState
     * resets it to 0.
     */
    private static int lastFocus;
    /**
     * Lock shared by update and renderFrame, so that no frame is painted halfway through a tick.
     */
    private static String mutex = "gs_mutex";

    /**
     * Progress of state 155: loadStep counts the steps done, and loadStepCount says how many there
     * are.
     */
    private int loadStep;
    private int loadStepCount;
    private int hoverIndex2;
    private long lastSeen;
    /**
     * Parallel arrays for up to 16 entries of the current list, filled by addTextItem: flags,
     * target, label, optional value text, and the minutes an action takes.
     */
    private int[] itemFlags;
    int[] itemValues;
    
    private String[] itemNames;
    private String[] valueTexts;
    private int[] itemMinutes;
    /**
     * Selected entry of each menu state 100 to 110. setState saves it when a menu is left, and
     * layoutList restores it.
     */
    private int[] savedSelections;
    /**
     * Entries in the current list; 0 on pure text screens.
     */
    int itemCount;
    /**
     * Highlighted entry. It is -1 when nothing is selectable, which also makes the scroll keys
     * page through the text.
     */
    int selectedIndex;
    /**
     * Height of one entry and the gap between entries, set by layoutList or layoutPages.
     */
    private int menuRowHeight;
    private int rowGap;
    /**
     * Top of the first entry or line in paintMenu, which centres the block in the panel.
     */
    private int listTop;
    /**
     * Rows per page and the first row shown.
     */
    int pageSize;
    int pageStart;
    /**
     * First selectable entry, as found by layoutList.
     */
    private int firstSelectable;
    boolean awaitingReturn;

    /**
     * Title painted at the top of paintMenu, or the server's form heading in state 204.
     */
    private String heading;
    private int frameWidth;
    /**
     * Where the pick screen's back key goes: 103 in view mode, the building menu otherwise.
     */
    private int backState;
    /**
     * Menu panel geometry, computed in startup step 3: a panel at most 146 px tall below the
     * title, with 25 px side margins and its text area set 5 px in.
     */
    private int panelWidth;
    private int panelHeight;
    private int panelLeft;
    private int panelTop;
    private int innerTop;
    private int innerHeight;
    private int innerWidth;
    /**
     * Height of one text line of font 0.
     */
    private int fullItemHeight;
    /**
     * Name bar slide: 0 at rest, 1 closing, 2 opening. slideStep indexes the matching offset
     * table.
     */
    private int labelSlide = 0;
    private int slideStep = 0;
    /**
     * Scroll position of a building name wider than its bar, and how far the name must scroll; see
     * updateTick.
     */
    private int marqueeOffset = 0;
    private int marqueeRange = 0;
    /**
     * Second-level state set by enterState: the map and its sub-screens (1001 up), or 1021 while
     * the pick screen runs inside the map state.
     */
    private static int state;
    /**
     * State to go to after the loader, a notice, a wait, the pick screen or a result. Values below
     * 1000 go through changeState, the rest through enterState.
     */
    private static int nextState;
    /**
     * PlayScreen mode: 6 from a new career (516), 7 from 510, 1 from 1014, 3 or 4 after the lock,
     * 5 from a venue menu.
     */
    static int mode;
    /**
     * State the map goes to the next time it is entered; cleared after the redirect.
     */
    int pendingRedirect;
    /**
     * Wrap width used by setText. Screens that need wider text change it around the call and then
     * put it back.
     */
    int textWidth = 145;
    /**
     * Set while a text page from showText is up. The page is drawn over the map, the scroll keys
     * page the text, and left and right choose between two buttons.
     */
    private boolean lockInput;

    /**
     * Icon shown above the text overlay, 0 to 9 (frames of sprites 11 and 12 on a palette colour),
     * or -1 for none.
     */
    private int lastCommand = -1;
    /**
     * Line offset inside drawScore's panel.
     */
    private static int rowHeight = 7;
    static Random random = new Random();
    /**
     * Position in cellValues on the hint screen 529.
     */
    private int cursorPhase;
    /**
     * Positions of sprite 21's ornament frames from 2 up, as x, y pairs; a negative value counts
     * back from the right or bottom edge.
     */
    private static int[] ornamentPositions = new int[]{17, 7, 0, 43, 16, 74, 8, -49, 2, -84, -52, 2};
    /**
     * Minutes of the highlighted building action and of the walk to the cursor, with their clock
     * angles; endTurn pays them into the game clock.
     */
    private int actionMinutes;
    private int travelMinutes;
    private int travelAngle;

    /**
     * Angle of the time already spent today, from scaleToDegrees. It is negative, so fillArc draws
     * it clockwise from 12 o'clock, and 360 fills the clock at day's end.
     */
    int clockAngle;
    private int actionAngle;
    /**
     * Building under the cursor or being visited, -1 for none. It indexes buildingTable, objectX
     * and objectY.
     */
    public static int currentIndex;

    /**
     * Map cell (85 px) at the tile buffer's top left; -1 until the first centerView.
     */
    private int cellX = -1;
    private int cellY = -1;
    /**
     * Where the buffer is drawn on screen, from -85 to 0.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Cursor position on screen; cursor + cell * 85 - offset is its position on the map.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Size of the tile buffer in cells: enough to cover the screen plus one.
     */
    private int cols;
    private int rows;
    private int dragOffset;
    /**
     * Centre of the building at the current location in map pixels, and half its height. The
     * walker is drawn there, and travel is measured from there.
     */
    private int targetX;
    private int targetY;
    private int targetHalfHeight;
    /**
     * Bounds set by setViewOrigin for the unlocked region: the view may not scroll above
     * minScrollY or past maxScrollX on the right.
     */
    private static int minScrollY;
    private static int maxScrollX;

    /**
     * Tile buffer image, created on the first scrollBy and redrawn whenever the view moves by
     * whole cells.
     */
    private Image backgroundImage = null;
    /**
     * Object indexes ordered by objectY, built in loadScriptData so that scrollBy can draw from
     * back to front and stop early.
     */
    private int[] sortedIndex;
    /**
     * Height set by getScreenBuffer for the scenes that draw into that buffer.
     */
    public static int bufferHeight;

    /**
     * Streams over /tab while loadScriptData reads it; null afterwards.
     */
    private static InputStream resourceStream;
    private static DataInputStream dataStream;
    /**
     * Tables of /tab in file order; each is stored as a little-endian count followed by its
     * values.
     */
    private static short[] sineTable;
    private static short[][] tileMap;
    private static short[][] tierRequirements;
    private static int[] venuePrices;
    static short[][] shopStock;
    /**
     * One row per building. Column 0 is its type (a row of buildingTypes), 1 its name text id, and
     * 2 a row of tierRequirements or -1. Column 3 is used as the price by 1019 and 1066, and
     * column 3 minus 7 is the tier used for venuePrices, ranks and stars.
     */
    static int[][] buildingTable;
    static short[] modelSprites;
    static int[] guitarTints;
    static short[] tuning;
    static int[] extraColors;
    /**
     * Top-left corner of each building in map pixels, on a map 1020 px square.
     */
    private static short[] objectX;
    private static short[] objectY;
    
    // State IDs
    public static final int STATE_MAP = 1001;
    public static final int STATE_BUILDING_MENU = 1002;
    public static final int STATE_AREA_MAP = 1003;
    
    public static final int STATE_STATS = 1085;
    public static final int STATE_RESULT = 1087;
	/**
	 * Whether the text of a paintMenu screen is longer than one page.
	 */
	private boolean scrollable;
    /** States the left and right soft keys lead to; 0 on the left runs the selected entry. */
    private int leftTarget;
    private int rightTarget;
    /**
     * Record name of the saved career.
     */
    private static final String PROFILE_RECORD = "profile";

    /**
     * Shows this canvas at once and starts the game thread; mainState 0 sends the first tick on to
     * splash state 1.
     */
    public Game(MIDlet parentMIDlet)
    {
        super(parentMIDlet);
        super.midlet = parentMIDlet;
        display = Display.getDisplay(super.midlet);
        display.setCurrent(this);
        mainState = 0;
        languageIndex = -1;
        // The thread starts before the constructor returns, so mainState and languageIndex must
        // be set before this line.
        super.thread = new Thread(this);
        super.thread.start();
    }

    /**
     * Fills the whole canvas when it is larger than the logical screen, so no border is left
     * unpainted; otherwise it fills just the logical screen.
     */
    private void fillBackground(Graphics g, int color)
    {
        g.setColor(color);
        int h = getHeight();
        int w = getWidth();
        if(h > screenHeight || w > screenWidth) {
            g.setClip(0, 0, w, h);
            g.fillRect(0, 0, w, h);
        } else
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }


    /**
     * Paints one frame under the mutex: the state's own painter first, then the online wait box,
     * then the soft-key labels on top.
     */
    public final void renderFrame(Graphics g) {
        synchronized(mutex) {
            // The pause menus are drawn by the main menu painter.
            if(mainState == 103 || mainState == 102)
            {
                paintMenu(g);
            } else
            if(mainState == 155)
            {
                // loading screen: a row of bars filled according to progress, with some jitter
                loadSprite(121);
                loadSprite(122);
                int spriteIndex = 1;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                selectFont(2);
                applyFontStyle(0);
                drawText(g, getText(10), screenWidth >> 1, 5, 17);
                // loadStepCount must be non-zero. With loadStep 3 and loadStepCount 6 the level is 5
                // + 30 / 6 = 10; it runs from 5 to 15 while loadStep stays within loadStepCount.
                int level = 5 + (loadStep * 0xa) / loadStepCount;
                // Bars are 30 px apart, as many as fit in the width less 15; a 240 px screen gives
                // 225 / 30 = 7. barX centres the row from the first bar's left edge to the last
                // bar's right edge.
                int barCount = (screenWidth - 0xf) / 0x1e;
                int barX = (screenWidth - (barCount - spriteIndex) * 0x1e - sprites[spriteIndex].getWidth()) >> 1;
                int barY = panelTop + 0x49;
                int bar = 0;
                do
                {
                    if(bar >= barCount)
                        break;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // The empty bar is drawn first, then the full bar over it under a clip whose
                    // top follows the fill level.
                    sprites[spriteIndex].draw(g, barX + bar * 0x1e, barY, 0, 512);
                    int fill;
                    // Each bar wobbles: two random values of 0 to 3, less 5, move it from -5 to +1
                    // around level, and it never goes below 0.
                    if((fill = level + (randomRange(0, 4) + randomRange(0, 4) - 5)) < 0)
                        fill = 0;
                    // Only the clip top moves, so fill 0 to 15 maps onto 146 px. Fill 10 puts the
                    // top at panelTop + 146 - 97 = panelTop + 49.
                    g.setClip(0, (panelTop + 0x92) - (fill * 0x92) / 15, screenWidth, screenHeight);
                    sprites[0].draw(g, barX + 3 + bar * 0x1e, barY, 0, 512);
                    bar++;
                    spriteIndex = 1;
                } while(true);
            } else if(mainState >= 500) {
                if(mainState == 501) {
                    if(state == 1021)
                        paintSkillTree(g);
                    else
                        paintScene(g);
                } else if(mainState == 520) {
                    // Six rows, paged by pageStart and pageSize. itemCount (5, or 6 when state 520
                    // made extraSprite) caps the rows drawn, so the row that uses extraSprite is
                    // reached only when that sprite exists.
                    String lines[] = {
                                        new StringBuffer().append(getText(280)).append(gameState.getVitalityRating()).toString(),
                                        new StringBuffer().append(getText(281)).append(gameState.getMoraleRating()).toString(),
                                        new StringBuffer().append(getText(282)).append(gameState.getSkillRating()).toString(),
                                        formatNumber(gameState.money, 0),
                                        new StringBuffer().append(getText(283)).append(formatNumber(gameState.debt, 1)).toString(),
                                        new StringBuffer().append(getText(284)).append(gameState.recordsReleased).toString()
                                    };
                    Sprite icons[] = {
                                                sprites[5], sprites[5], sprites[5], sprites[5], sprites[5], extraSprite
                    };
                    int iconFrames[] = {
                                         1, 6, 7, 8, 15, 2
                    };
                    int y = 34;
                    paintBackground(g, 0, 0);
                    String title = getText(67);
                    selectFont(2);
                    applyFontStyle(0);
                    drawText(g, title, (screenWidth + 20) >> 1, 4, 17);
                    selectFont(1);
                    applyFontStyle(2);
                    // Rows are 32 px apart from y 34, which matches pageSize = (screenHeight - 34)
                    // / 32 as set by state 520.
                    for(int row = pageStart; row < pageStart + pageSize && row < itemCount; row++)
                    {
                        icons[row].draw(g, 44, y + 7, iconFrames[row], 1536);
                        drawText(g, lines[row], 60, y, 20);
                        y += 32;
                    }
                    // Up and down arrows appear when rows lie above or below the page.
                    if(pageStart != 0)
                        sprites[5].draw(g, (screenWidth + 20) >> 1, 34, 11, 5120);
                    if(pageStart < itemCount - pageSize)
                        sprites[5].draw(g, (screenWidth + 20) >> 1, (y - 16) + 5, 10, 1024);
                } else if (mainState == 521) {
                    paintSummary(g);
                } else if (mainState == 527) {
                    paintPagedList(g);
                } else if (mainState == 522) {
                    paintList(g);
                } else if(mainState == 524) {
                    paintChecklist(g);
                } else if(mainState == 523) {
                    paintSkillTree(g);
                } else if(mainState == 529) {
                    paintItemDetail(g);
                } else if (mainState == 528) {
                    paintTitledList(g);
                } else if(mainState == 530) {
                    paintBackground(g, 0, 0);
                    selectFont(2);
                    applyFontStyle(0);
                    drawText(g, getText(845), (screenWidth + 20) >> 1, 4, 17);
                    selectFont(1);
                    applyFontStyle(2);
                    drawText(g, getText(280), 20, 34, 20);
                    // These career totals are divided by 10 for display.
                    drawText(g, new StringBuffer().append("").append(gameState.vitalityGained / 10L).toString(), 20, 50, 20);
                    drawText(g, getText(281), screenWidth - 2, 66, 24);
                    drawText(g, new StringBuffer().append("").append(gameState.moraleGained / 10L).toString(), screenWidth - 2, 82, 24);
                    drawText(g, getText(282), 20, 98, 20);
                    drawText(g, new StringBuffer().append("").append(gameState.skillGained / 10L).toString(), 20, 114, 20);
                    drawText(g, new StringBuffer().append(getText(185)).append(": ").toString(), screenWidth - 2, 130, 24);
                    drawText(g, new StringBuffer().append("").append(gameState.fans).toString(), screenWidth - 2, 146, 24);
                } else {
                    // The remaining career states are painted by the running scene.
                    activeScene.render(g);
                }
            } else {
                paintState(g);
            }
            // While the online client reports isDirty, a box with its status message (or text 773)
            // and a line of up to four growing dots covers the frame.
            if(super.online != null && super.online.getClient() != null && super.online.getClient().isDirty())
            {
                // centered message box with an animated "...." wait line
                selectFont(1);
                applyFontStyle(2);
                int lineHeight = getFontMetric(1) >> 1;
                // The box leaves a 10 % margin on each side, and its text is wrapped to the box
                // width.
                int boxX = (10 * screenWidth) / 100;
                int boxWidth = screenWidth - (boxX << 1);
                String text;
                if((text = online.getClient().getStatusMessage()) == null)
                    text = getText(773);
                // Heights are measured only while messageHeight is -1 and are kept until something
                // resets it. Measuring draws at y = screenHeight, off the visible area, and the
                // low 10 bits of the result hold the height.
                if(messageHeight == -1)
                {
                    messageHeight = drawTextWidth(g, text, screenWidth >> 1, screenHeight, boxWidth, 17, false) & 0x3ff;
                    waitLineHeight = drawTextWidth(g, getText(774), screenWidth >> 1, screenHeight, boxWidth, 17, false) & 0x3ff;
                }
                int boxHeight = messageHeight + 3 * lineHeight + waitLineHeight;
                int boxY = (screenHeight - boxHeight) >> 1;
                g.setColor(0);
                g.fillRoundRect(boxX - 2, boxY - 2, boxWidth + 4, boxHeight + 4, 8, 8);
                g.setColor(0xffffff);
                g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 8, 8);
                int textY = boxY + lineHeight;
                drawTextWidth(g, text, screenWidth >> 1, textY, boxWidth, 17, false);
                int waitY = textY + (lineHeight + messageHeight);
                // The low 10 bits of the clock shifted right by 8 give 0 to 3 dots, one more every
                // 256 ms.
                int dotCount = (int)(System.currentTimeMillis() & 1023L) >> 8;
                StringBuffer stringbuffer = new StringBuffer();
                String waitText;
                // The line is placed by the width of the text without dots, so the words stay
                // still while the dots appear.
                drawTextWidth(g, stringbuffer.append(waitText = getText(774)).append("....".substring(0, dotCount)).toString(), (screenWidth - measureText(1, waitText.toString())) >> 1, waitY, boxWidth, 20, false);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            // Career screens draw their soft-key labels in style 2, all other screens in style 0.
            int fontStyle = 0;
            if(mainState == 501 || mainState == 520 || mainState == 521 || mainState == 527 || mainState == 522 || mainState == 523 || mainState == 529 || mainState == 524 || mainState == 530 || mainState == 528 || mainState == 515) {
                fontStyle = 2;
            }

            // Labels are drawn only when at least one of the two soft keys is set.
            if((leftSoftKey | rightSoftKey) != 0)
            {
                selectFont(3);
                applyFontStyle(fontStyle);
                if(leftSoftKey > 0)
                {
                    // A label's width is measured once and kept until it is reset to 0.
                    if(leftKeyWidth == 0)
                        leftKeyWidth = measureText(3, leftKeyText);
                    paintLabel(g, leftKeyText, leftKeyWidth, 4);
                }
                if(rightSoftKey > 0)
                {
                    if(rightKeyWidth == 0)
                        rightKeyWidth = measureText(3, rightKeyText);
                    paintLabel(g, rightKeyText, rightKeyWidth, 8);
                }
            }
        }
    }

    /**
     * Reads /script.bin with DataInputStream's big-endian shorts, then /tab with this class's
     * little-endian readers, then orders the objects by y. Errors in either file are swallowed and
     * leave the tables read up to that point.
     */
    private void loadScriptData() {
        // Room for 129 index entries; the file's first short says how many are filled.
        scriptIndex = new int[129];
        DataInputStream dis;
        try {
            InputStream is = "".getClass().getResourceAsStream("/script.bin");
            dis = new DataInputStream(is);
            // Layout: a count and that many shorts, then a row count, then each row as a length
            // followed by its shorts.
            short rowCount = dis.readShort();
            for (int i = 0; i < rowCount; ++i) {
                scriptIndex[i] = dis.readShort();
            }
            counter = dis.readShort();
            scriptData = new short[counter][];
            for (int i = 0; i < counter; ++i) {
                short rowLength = dis.readShort();
                scriptData[i] = new short[rowLength];
                for (int j = 0; j < rowLength; ++j) {
                    scriptData[i][j] = dis.readShort();
                }
            }
            dis.close();
            is.close();
        } catch (IOException exception){

        }
        String path = "/tab";
        try {
            resourceStream = path.getClass().getResourceAsStream(path);
            (dataStream = new DataInputStream(resourceStream)).read();
            // These reads must follow the file's order. Counts are 16 bits and values 32 bits,
            // also in the short tables.
            sineTable = readShortArray();
            tileMap = readShortMatrix();
            tierRequirements = readShortMatrix();
            venuePrices = readIntArray();
            shopStock = readShortMatrix();
            buildingTable = readIntMatrix();
            modelSprites = readShortArray();
            guitarTints = readIntArray();
            tuning = readShortArray();
            extraColors = readIntArray();
            objectX = readShortArray();
            objectY = readShortArray();
            dataStream.close();
        } catch (Exception exception) {
        }
        // Both stream fields are dropped once reading ends.
        dataStream = null;
        resourceStream = null;
        // objectY must have at least as many entries as objectX.
        int length = objectX.length;
        sortedIndex = new int[length];
        // insertion sort of the indices by ascending objectY value
        for(int j = 0; j < length; j++)
        {
            // Example: objectY values 30, 10, 20 give sortedIndex 1, 2, 0. Equal values keep file
            // order, because only a strictly greater y moves an entry.
            sortedIndex[j] = j;
            if(j > 0)
            {
                short y = objectY[j];
                for(int k = j - 1; k >= 0 && objectY[sortedIndex[k]] > y; k--)
                {
                    sortedIndex[k + 1] = sortedIndex[k];
                    sortedIndex[k] = j;
                }
            }
        }
    }

  /**
   * One game tick of i milliseconds. Pending online work runs before the lock is taken. The rest
   * runs under the mutex: waits and key shortcuts, the loader, then the tick of the current career
   * or menu state.
   */
  public final void update(int i) {
    if(online != null && online.getTask() != null && online.getTask().isPending())
      online.getTask().execute();
    synchronized(mutex) {
      elapsed += i;
      // The wait runs down by the tick length and stops at 0. Key bit 0x20 ends it early except on
      // the exit screen 91.
      if(delay > 0) {
        if((delay -= i) < 0) {
          delay = 0;
        }
        if(mainState != 91) {
          if((keysPressed & 0x20) != 0) {
            delay = 0;
          }
        }
      }
      // In a pause menu, key 0x40000 with right soft key 9 resumes play through state 145.
      if((mainState == 103 || mainState == 102) && (keysPressed & 0x40000) != 0 && rightSoftKey == 9) {
        changeState(145);
        return;
      }
      // Key 0x40000 on a career screen whose right soft key is 8 opens the pause menu. The soft
      // keys and the text lines are kept so that state 145 can put them back.
      if(mainState >= 500 && (keysPressed & 0x40000) != 0 && rightSoftKey == 8) {
        savedLeftSoftKey = leftSoftKey;
        savedRightSoftKey = rightSoftKey;
        int size;
        if(items.isEmpty() == false) {
          size = items.size();
          backupItems = new Vector(size);
          for(int k = 0; k < size; k++) {
            backupItems.addElement((String) items.elementAt(k));
          }

        }
        // Without a scene (the map and its pages) the career pause menu 103 opens and returnState
        // becomes 501. With a scene, pause() is called and menu 102 opens.
        if(activeScene == null) {
          returnState = 501;
          setState(103);
          return;
        }
        returnState = mainState;
        pause();
        // No return follows here, so menu 102's own input runs on this same tick. Its right target
        // is 0, so the key that opened it does nothing more.
        setState(102);
      }
      // State 151 stays current when quitting only saved a map career. This tick then releases any
      // scene and goes to the main menu.
      if(mainState == 151) {
        resetGame();
        changeState(100);
      } else if(mainState == 155) {
        // The loader runs one step per tick. After the last step it enters the saved state: the
        // map through STATE_MAP, anything else through the scene's enter.
        if(++loadStep > loadStepCount) {
          if(dirty) {
            dirty = false;
            mainState = 501;
            setSoftKeys(savedLeftSoftKey, savedRightSoftKey);
          } else {
            mainState = nextState;
            if(nextState == 501) {
              if(dirtyFlag) {
                updateFocus();
                dirtyFlag = locationChanged = false;
              }
              // hoverIndex 0 starts the slide of the hint labels.
              hoverIndex = 0;
              enterState(STATE_MAP);
            } else {
              activeScene.enter();
            }
          }
        } else if(nextState == 501) {
          // For the map, steps 1 to 5 load sprites 126 to 144. Step 1 also calls scrollBy(0, 0),
          // which builds the tile buffer only when none exists yet. Other states let the new scene
          // load its own parts step by step.
          switch(loadStep) {
            case 1:
              loadSprite(126);
              loadSprite(127);
              loadSprite(128);
              loadSprite(129);
              loadSprite(130);
              scrollBy(0, 0);
              break;
            case 2:
              loadSprite(131);
              loadSprite(132);
              loadSprite(133);
              loadSprite(134);
              break;
            case 3:
              loadSprite(135);
              loadSprite(136);
              loadSprite(137);
              loadSprite(138);
              break;
            case 4:
              loadSprite(139);
              loadSprite(140);
              loadSprite(141);
              loadSprite(142);
              break;
            case 5:
              loadSprite(143);
              loadSprite(144);
          }
        } else {
          activeScene.load(loadStep);
        }
      } else if(mainState >= 500) {
        // Career ticks: the map runs updateTick, a scene gets the tick, the pick and hint screens
        // read their own keys, and text pages use the shared handleInput.
        if(mainState == 501) {
          updateTick();
        } else if(activeScene != null) {
          activeScene.update(i);
        } else if(mainState == 523) {
          handleSlotInput();
        } else if(mainState == 529) {
          // Hint screen: back returns to the pick list, and select stores the shown hint as the
          // row's value before returning.
          if((keysPressed & 0x140000) != 0) {
            changeState(523);
          } else if((keysPressed & 0x21020) != 0) {
            gameState.setValue(cursorRow, cellValues[cursorPhase]);
            changeState(523);
          } else if((keysPressed & 0x10010) != 0) {
            // cursorPhase stays within 0 to cellValues.length - 1; extra presses at either end
            // are ignored.
            if(cursorPhase > 0) {
              cursorPhase--;
            }
          } else if((keysPressed & 0x4040) != 0) {
            if(cursorPhase < cellValues.length - 1) {
              cursorPhase++;
            }
          }
        } else {
          handleInput();
        }
      } else {
        // Startup and menu states. Splash states 1 to 3 do one slice of loading per tick, counted
        // by lastFocus, and then wait for their delay.
        switch(mainState) {
          case 0:
            changeState(1);
            break;
          case 1:
            switch(lastFocus) {
              case 0:
                // State 1 steps: initialize, then the saved profile, then the sprite archive with
                // 25 sprite slots, then the fonts and the menu layout.
                initialize();
                ++lastFocus;
                break;
              case 1:
                // Without a readable profile there is no career, so menu 100 does not offer entry
                // 143.
                if(!loadProfile()) {
                  gameState = null;
                }
                ++lastFocus;
                break;
              case 2:
                Sprite.init(8);
                Sprite.openArchive("/img.dat");
                Sprite.archiveOpen = true;
                // One slot for each id from 121 to 145.
                sprites = new Sprite[25];
                ++lastFocus;
                break;
              case 3:
                // Font 3 shares font 1. Letter and line spacing are tightened after loading.
                fonts = new BitmapFont[4];
                fonts[0] = new BitmapFont("/fsmall", shortFontColors);
                fonts[1] = new BitmapFont("/facme", shortFontColors);
                fonts[2] = new BitmapFont("/fsqlr", fontColors);
                fonts[1].letterSpacing = -3;
                fonts[1].lineSpacing = -4;
                fonts[2].letterSpacing = -2;
                fonts[3] = fonts[1];
                currentFont = fonts[1];
                this.itemFlags = new int[16];
                this.itemValues = new int[16];
                this.itemNames = new String[16];
                this.valueTexts = new String[16];
                this.itemMinutes = new int[16];
                this.savedSelections = new int[11];
                // The menu panel starts below the title font and ends above the soft-key labels,
                // with the height cap below.
                menuRowHeight = getFontMetric(1);
                fullItemHeight = getFontMetric(0);
                panelTop = getFontMetric(2) + 22;
                int bottom = GameCanvas.screenHeight - 26;
                panelHeight = bottom - panelTop;
                // Cap the panel height and center it vertically
                if(panelHeight > 146) {
                  panelHeight = 146;
                  // Example: panelTop 42 and bottom 294 make the panel (294 - 146 + 42) / 2 = 95
                  // to 241, centred on the same midpoint 168.
                  panelTop = bottom - 146 + panelTop >> 1;
                  bottom = panelTop + 146;
                }
                // 25 px margins on each side; the text area is inset 5 px from the panel.
                panelWidth = GameCanvas.screenWidth - 50;
                panelLeft = GameCanvas.screenWidth - panelWidth >> 1;
                innerTop = panelTop + 5;
                innerHeight = bottom - innerTop;
                innerWidth = panelWidth - 10;
                ++lastFocus;
                break;
              default:
                // Once every step is done, the splash waits out the rest of its 4.5 s delay.
                if(isDelayOver()) {
                  changeState(2);
                }
                break;
            }
            break;
          case 2:
            switch(lastFocus) {
              case 0:
                // State 2 loads the tables, then waits out its 2 s.
                loadScriptData();
                ++lastFocus;
                break;
              default:
                if(isDelayOver()) {
                  changeState(3);
                }
                break;
            }
            break;
          case 3:
            switch(lastFocus) {
              case 0:
                ++lastFocus;
                break;
              case 1:
                // State 3 loads the menu sprites. After its delay it starts the online loader when
                // enabled and reads the saved language: a known one leads to the sound question 4,
                // none to the language list 20.
                loadSprite(121);
                loadSprite(122);
                loadSprite(123);
                loadSprite(124);
                loadSprite(125);
                ++lastFocus;
                break;
              default:
                if(isDelayOver()) {
                  if(GameCanvas.onlineEnabled) {
                    online = new ResourceLoader(midlet, this);
                    online.start();
                  }
                  languageIndex = readLanguage();
                  if(languageIndex >= 0) {
                    loadLanguage();
                    changeState(4);
                  } else {
                    changeState(20);
                  }
                }
                break;
            }
            break;
          case 4:
            // Key bit 0x20000 turns sound on and 0x40000 turns it off. The soundPlayer device follows
            // only when soundPlayer is available.
            if((keysPressed & 0x20000) != 0) {
              soundOn = 1;
              if(GameCanvas.soundSupported) {
                GameCanvas.soundPlayer.setEnabled(soundOn != 0);
              }
            }
            else if((keysPressed & 0x40000) != 0) {
              soundOn = 0;
              if(GameCanvas.soundSupported) {
                GameCanvas.soundPlayer.setEnabled(soundOn != 0);
              }
            }
            handleInput();
            break;
          // Demo end screen: after its 10 s delay the game goes on to the exit screen 91.
          case 80:
            handleInput();
            if(isDelayOver()) {
              changeState(91);
            }
            break;
          // Exit screen: keys work only when it shows a link, and after 4 s state 99 ends the
          // game.
          case 91:
            if(GameCanvas.showExitLink) {
              handleInput();
            }
            if(isDelayOver()) {
              changeState(99);
            }
            break;
          case 201:
            // Any key leaves the online result screen 201 through 202, which disconnects.
            if(keysPressed != 0) {
              changeState(202);
            }
            break;
          // While the online session starts, only the loader is polled.
          case 203:
            online.poll();
            break;
          case 204:
            // The form screen passes keys to handleInput and lets its first field tick.
            handleInput();
            if(formFields != null) {
              formFields[0].tick();
            }
            break;
          case 207:
            online.update(i);
            break;
          default:
            handleInput();
            break;
        }
      }
    }
  }

  /**
   * Uses setState rather than changeState, so handleLeave is not called for the state being
   * suspended. The saved soft keys and returnState let the caller come back to it.
   */
  final void pushState() {
    savedLeftSoftKey = leftSoftKey;
    savedRightSoftKey = rightSoftKey;
    pause();
    returnState = mainState;
    setState(156);
  }

  private static void setDelay(int value) {
    delay = value;
  }

  private static boolean isDelayOver() {
    return delay <= 0;
  }

  public static BitmapFont getCurrentFont() {
    return currentFont;
  }

  /**
   * Makes one of the four fonts current for the following draw and measure calls.
   */
  static void selectFont(int fontSetId) {
    currentFont = fonts[fontSetId];
  }

  final void applyFontStyle(int color) {
    currentFont.setStyle(color);
  }

  static void applyFontMode(int mode) {
    currentFont.setStyle(mode);
  }

  /**
   * Height of a font, used as its line height.
   */
  static int getFontMetric(int fontId) {
    return fonts[fontId].getHeight();
  }

  static int measureText(int modeId, String text) {
    return fonts[modeId].stringWidth(text);
  }

  public static int measureSubstring(int fontId, String text, int start, int end) {
    return fonts[fontId].stringWidth(text.substring(start, end));
  }

  public static int measureChar(int fontId, char ch) {
    return fonts[fontId].charWidth(ch);
  }

  public static String clipText(int fontId, String text, int limit, String suffix) {
    return fonts[fontId].truncate(text, limit, suffix);
  }

  final void drawText(Graphics g, String text, int x, int y, int align) {
    drawStyledText(g, text, x, y, align, false);
  }

  static void drawStyledText(Graphics g, String text, int x, int y, int align, boolean dynamic) {
    currentFont.drawString(g, text, x, y, align, dynamic);
  }

  /**
   * Draws text wrapped to clipW with the current font and returns drawClipped's result; dataFlag
   * is not passed on.
   */
  static int drawTextWidth(Graphics g, String text, int x, int y, int clipW, int align, boolean dataFlag) {
    return currentFont.drawClipped(g, text, x, y, clipW, align, false);
  }

  /**
   * Points addLine at another list.
   */
  public static void setLines(Vector textLines) {
    cachedItems = textLines;
  }

  // Splits text into lines no wider than availablePixelWidth; '|' and control characters force a break
  public static void wrapLines(String data, int availablePixelWidth, int fontId) {
    // index is the start of the line being built, lastTokenIndex the last place it may break (the
    // end of the last whole word), and segmentStart scans forward.
    int index = 0;
    int lastTokenIndex = 0;
    int segmentStart = 0;
    boolean fontItalicFlag = false;
    while(segmentStart < data.length()) {
      char ch;
      // Only spaces, control characters and '|' end a word; every other character just advances
      // the scan.
      if((ch = data.charAt(segmentStart)) <= 32 || ch == '|') {
        if(ch >= 32 && ch != '|') {
          // A space at the start of a line is dropped.
          if(segmentStart == index) {
            index = ++segmentStart;
            lastTokenIndex = segmentStart;
            continue;
          }
        } else {
          // A control character or '|' forces a break after the text before it.
          fontItalicFlag = true;
        }

        int tokenEnd = segmentStart;
        // While the line up to here is too wide, it is cut at the last word end. A single word
        // wider than the line is cut by characters, moving segmentStart back until the text fits.
        int width = measureSubstring(fontId, data, index, segmentStart);
        while(width > availablePixelWidth) {
          if(index == lastTokenIndex) {
            while(measureSubstring(fontId, data, index, segmentStart) > availablePixelWidth && segmentStart > index) {
              --segmentStart;
            }
            lastTokenIndex = segmentStart;
          }
          addLine(data, index, lastTokenIndex);
          index = lastTokenIndex;
          // The space at the cut is not carried over to the next line.
          if(data.charAt(index) == 32) {
            ++index;
          }
          lastTokenIndex = segmentStart;
          if(segmentStart > index) {
            width = measureSubstring(fontId, data, index, segmentStart);
          } else {
            width = 0;
          }
          if(width == 0) {
            fontItalicFlag = false;
          }
        }
        // This space becomes the next possible break.
        lastTokenIndex = tokenEnd;
        // Forced break: the line is emitted and the break character skipped, so two breaks in a
        // row give an empty line, as the "\n\n" in the screen texts does. Example: "AB CD|E" gives
        // "AB CD" and "E".
        if(fontItalicFlag) {
          addLine(data, index, segmentStart);
          index = lastTokenIndex = segmentStart + 1;
          fontItalicFlag = false;
        }
      }
      ++segmentStart;
    }
    // The tail after the last break is cut once more at the last word end if it is too wide, then
    // emitted.
    if(segmentStart > index) {
      if(measureSubstring(fontId, data, index, segmentStart) > availablePixelWidth && index < lastTokenIndex) {
        addLine(data, index, lastTokenIndex);
        index = lastTokenIndex + 1;
      }
      if(index < segmentStart) {
        addLine(data, index, segmentStart);
      }
    }
  }

  /**
   * Lines are stored trimmed.
   */
  private static void addLine(String text, int start, int end) {
    String item = text.substring(start, end);
    cachedItems.addElement(item.trim());
  }

  /**
   * Leaves the current state through handleLeave, then enters the new one; setState alone skips
   * that clean-up.
   */
  final void changeState(int stateId) {
    handleLeave(mainState);
    setState(stateId);
  }

    // Switches to a new state and sets up its screen or menu.
    private void setState(int newState) {
        // The previous state is read from mainState before it is overwritten. Later code that
        // tests previousState depends on this value, so keep this first.
        int previousState = mainState;
        mainState = newState;
        // Startup states count their sub-steps from 0 again.
        lastFocus = 0;

        // Remember the selection of the menu being left (menu states 100 to 110)
        if (previousState >= 100 && previousState <= 110) {
            // savedSelections is indexed by menu state minus 100, so it needs at least 11 entries
            // for states 100 to 110.
            savedSelections[previousState - 100] = getSelectedIndex();
        }

        // This local shadows the static field state. Every branch below tests the state that was
        // requested, even when a case rewrites mainState (140 becomes 516, 525 becomes 515).
        int state = mainState;

        // Splash screens and language selection
        if (state == 1) {
            // Splash 1 shows logo 0 for 4.5 s. Splashes 2 and 3 show logos 1 and 2 for 2 s each,
            // and 2 also clears the soft keys.
            loadSprite(0);
            setDelay(4500);
        } else if (state == 2) {
            setSoftKeys(0, 0);
            loadSprite(1);
            setDelay(2000);
        } else if (state == 3) {
            loadSprite(2);
            setDelay(2000);
        } else if (state == 4) {
            // Sound question: once update has set soundOn, both soft keys lead to main menu 100.
            setTitle(null, 4, 5, 100, 100);
            awaitingReturn = true;
            setLocalizedTitle(449);
            layoutList();
        } else if (state == 20) {
            // Language list, one entry per available language. Each entry's text 518 is read while
            // that language is current, so each shows its own name. The left key goes to 4, and
            // handleLeave(20) then loads and stores the choice.
            setTitle(null, 1, 0, 4, 0);

            for (int i = 0; i < super.languageAvailable.length; ++i) {
                if (super.languageAvailable[i]) {
                    GameCanvas.language = (byte) i;
                    addLocalizedItem(518, 9, i + 1);
                }
            }

            selectedIndex = 0;
            // After the loop, the language follows the first listed entry, because selectedIndex was
            // just set to 0; an entry's value is its language index plus one.
            languageIndex = itemValues[selectedIndex] - 1;
            GameCanvas.language = (byte) languageIndex;
            layoutList();
        }

        // =============================================
        // Menus and screens of the main states
        switch (state) {

            case 90:
                // Quit confirmation: yes goes to 91, or to the demo end 80 in demo mode; no goes
                // back to 100.
                addLocalizedOption(50, 4, 5, GameCanvas.demoMode ? 80 : 91, 100);
                awaitingReturn = true;
                setLocalizedTitle(124);
                layoutList();
                break;
            case 100:
                loadSprite(121);
                loadSprite(122);
                loadSprite(123);
                // Starting a new game asks for confirmation only when a game in progress exists
                // outside demo mode. Otherwise this falls through to 516 with mainState already
                // set to 516.
                loadSprite(124);
                loadSprite(125);
                int selected = 0;
                setTitle(null, 1, 2, selected, 90);
                menuBackState = 100;
                if (gameState != null && !GameCanvas.demoMode) {
                    addLocalizedItem(512, 42, 143);
                }

                addLocalizedItem(512, 43, 140);
                if (GameCanvas.onlineEnabled && !GameCanvas.demoMode) {
                    // The online entry 200 appears only when online play is on and the game is not
                    // in demo mode.
                    addTextItem(512, GameCanvas.getText(771), 200);
                }

                addLocalizedItem(512, 45, 101);
                // The shared submenus (101, 104) use menuBackState as their back target. That
                // returns them to 100, 102 or 103, whichever menu opened them.
                addLocalizedItem(512, 46, 104);
                addLocalizedItem(512, 47, 30);
                if (GameCanvas.showUpsell) {
                    addTextItem(512, GameCanvas.linkLabel, 81);
                }

                if (GameCanvas.showLink) {
                    addTextItem(512, GameCanvas.linkLabel, 70);
                }

                addLocalizedItem(512, 50, 90);
                layoutList();
                if (++musicVolume >= 5) {
                    musicVolume = 0;
                }

                setMenuTheme(musicVolume);
                break;
            case 101:
                // Options: the sound and vibration switches appear only on devices that support
                // them, and the reset entry 152 only when a career exists.
                addLocalizedOption(45, 0, 3, 0, menuBackState);
                if (GameCanvas.soundSupported) {
                    addLocalizedItem(1537, 52, 1);
                    setItemText(55 + soundOn);
                }

                if (GameCanvas.vibrationSupported) {
                    addLocalizedItem(1537, 53, 2);
                    setItemText(55 + vibrationOn);
                }

                if (gameState != null) {
                    addLocalizedItem(512, 54, 152);
                }

                layoutList();
                break;
            case 102:
                loadSprite(121);
                loadSprite(122);
                loadSprite(123);
                loadSprite(124);
                // Pause menu over a scene: resume (145), options, help, and quit (150). update
                // answers its right soft key 9 by resuming.
                addLocalizedOption(66, 1, 9, 0, 0);
                menuBackState = 102;
                addLocalizedItem(512, 58, 145);
                addLocalizedItem(512, 45, 101);
                addLocalizedItem(512, 46, 104);
                addLocalizedItem(512, 59, 150);
                layoutList();
                break;
            case 103:
                loadSprite(121);
                loadSprite(122);
                loadSprite(123);
                loadSprite(124);
                // Pause menu over the map: as 102, plus the career pages 520 to 524 and 527, and
                // 528 and 530 when online.
                addLocalizedOption(279, 1, 9, 0, 0);
                menuBackState = 103;
                addLocalizedItem(512, 58, 145);
                addLocalizedItem(512, 67, 520);
                addLocalizedItem(512, 68, 521);
                addLocalizedItem(512, 69, 527);
                addLocalizedItem(512, 70, 522);
                addLocalizedItem(512, 71, 523);
                addLocalizedItem(512, 72, 524);
                if (GameCanvas.onlineEnabled) {
                    addLocalizedItem(512, 819, 528);
                    addLocalizedItem(512, 845, 530);
                }

                addLocalizedItem(512, 45, 101);
                addLocalizedItem(512, 46, 104);
                addLocalizedItem(512, 57, 150);
                layoutList();
                break;
            case 140:
                if (gameState != null && !GameCanvas.demoMode) {
                    addLocalizedOption(43, 4, 5, 516, 100);
                    awaitingReturn = true;
                    setLocalizedTitle(62);
                    layoutList();
                    break;
                }

                mainState = 516;
            case 516:
                // A new career: the old one is dropped, PlayScreen runs in mode 6, and
                // resetHitState later creates the career and goes to the map. setUpdateRate turns
                // mainState into the loader for 8 steps.
                resetList();
                gameState = null;
                setMenuActive(false);
                mode = 6;
                resetGame();
                activeScene = new PlayScreen(this);
                setUpdateRate(8);
                break;
            case 142:
                // Return from a scene to the map: release it, point the map at the career's
                // location, and re-enter 501 through the loader.
                if (activeScene != null) {
                    activeScene.release();
                }

                // Requires a game in progress; gameState is read without a null check.
                currentIndex = gameState.location;
                changeState(501);
                break;
            case 143:
                // Continue a saved career: the menu sprites are freed, the view bounds follow the
                // unlocked areas, the saved script row and online event are restored, and the
                // clock pie is rebuilt from the saved time.
                setMenuActive(false);
                unloadSprite(125);
                unloadSprite(123);
                unloadSprite(124);
                currentIndex = gameState.location;
                travelAngle = 0;
                travelMinutes = 0;
                setViewOrigin(gameState.unlockedAreas);
                if (gameState.scriptIndex >= 0) {
                    // gameState.scriptIndex picks the row of scriptData to resume; a negative
                    // value means none.
                    gameState.loadScript(scriptData[gameState.scriptIndex]);
                }

                if (GameCanvas.onlineEnabled && gameState.onlineEventIndex >= 0) {
                    gameState.restoreOnlineEvent();
                }

                changeState(501);
                // clockAngle is 360 for a finished day or game. Otherwise it is minutes past
                // 8:00, scaled. For example, 10:30 gives (10 - 8) * 60 + 30 = 150 minutes before
                // scaling. An hour before 8 is clamped to 8 and leaves clockAngle as it was.
                if (gameState.dayOver || gameState.lost || gameState.won) {
                    clockAngle = 360;
                } else if (gameState.hour < 8) {
                    gameState.hour = 8;
                } else {
                    clockAngle = scaleToDegrees(0, (gameState.hour - GameState.DAY_START) * 60 + gameState.minute);
                }

                dirtyFlag = true;
                break;
            case 145:
                // Resume: leaving 102 is cleaned up here whichever pause menu was open, then the
                // pause list and its sprites are freed.
                handleLeave(102);
                resetList();
                closeMenu();
                // From the map's pause menu 103, play goes straight back to 501 without the loader
                // and re-enters the map sub-state if that was current. From 102 or 156 it returns
                // to the saved state with its saved text lines.
                if (previousState != 102 && previousState != 156) {
                    if (dirty) {
                        changeState(501);
                        break;
                    }

                    mainState = 501;
                    setSoftKeys(super.savedLeftSoftKey, super.savedRightSoftKey);
                    if (Game.state == STATE_MAP) {
                        enterState(Game.state);
                    }
                    break;
                }

                mainState = returnState;
                setSoftKeys(super.savedLeftSoftKey, super.savedRightSoftKey);
                if (backupItems != null) {
                    items.removeAllElements();
                    items = null;
                    items = backupItems;
                    backupItems = null;
                }

                refreshMenu();
                break;
            case 150:
                // The quit text depends on the pause menu, 102 over a scene or 103 over the map,
                // and answering no returns to that menu.
                if (previousState == 102) {
                    addLocalizedOption(59, 4, 5, 151, previousState);
                    setLocalizedTitle(61);
                } else {
                    addLocalizedOption(57, 4, 5, 151, previousState);
                    setLocalizedTitle(60);
                }

                awaitingReturn = true;
                layoutList();
                break;
            case 151:
                // Quitting over a scene first runs the matching result method with zeros, then
                // releases the scene, saves and enters menu 100. Quitting from the map only saves
                // here, and update finishes the way to 100.
                if (returnState != 501) {
                    if (returnState == 516) {
                        resetHitState();
                    } else if (returnState == 513) {
                        if (mode == 3 || mode == 4) {
                            adjustTrack(0);
                        } else if (mode == 1) {
                            shiftSong(0, 0);
                        } else {
                            moveNote(0, 0, 0, 0);
                        }
                    } else if (returnState == 510) {
                        setSongLimit(0);
                    }

                    handleLeave(returnState);
                    saveAndGoMenu();
                    break;
                }

                saveProfile();
                break;
            case 152:
                // Reset confirmation: yes goes to 153, which resets the career, reports it, and
                // leads back to the options.
                addLocalizedOption(54, 4, 5, 153, 101);
                awaitingReturn = true;
                setLocalizedTitle(430);
                layoutList();
                break;
            case 153:
                if (gameState != null) {
                    gameState.reset();
                }

                addLocalizedOption(54, 6, 0, 101, 0);
                setLocalizedTitle(431);
                layoutList();
                break;
            case 156:
                // Notice shown by pushState, with one key that returns through 145 to the saved
                // state.
                loadSprite(121);
                loadSprite(122);
                loadSprite(123);
                loadSprite(124);
                setTitle(null, 6, 0, 145, 0);
                setLocalizedTitle(446);
                layoutList();
                break;
            default:
                break;
            case 520:
                setTitle(null, 0, 3, 0, menuBackState);
                // Five stat rows, or six when a building is active or all three stats are at their
                // maximum; the sixth row needs sprite 73.
                itemCount = 5;
                if (gameState.getActiveBuilding() > 0 || gameState.getSkill() == GameState.STAT_MAX && gameState.getVitality() == GameState.STAT_MAX && gameState.getMorale() == GameState.STAT_MAX) {
                    extraSprite = Sprite.create(73);
                    extraSprite.load();
                    itemCount = 6;
                }

                pageStart = 0;
                pageSize = (GameCanvas.screenHeight - 34) / 32;
                selectedIndex = -1;
                break;
            case 521:
                setTitle(null, 0, 3, 0, menuBackState);
                // The target text is wrapped only when no building is active; otherwise
                // paintSummary shows the building's details.
                int savedWidth = textWidth;
                textWidth = GameCanvas.screenWidth - 20 - 5;
                if (gameState.getActiveBuilding() <= 0) {
                    if (gameState.targetIndex >= 0) {
                        if (gameState.targetState != 0) {
                            setText(GameCanvas.getText(422) + GameCanvas.getText(buildingTable[gameState.targetIndex][1]));
                        } else {
                            setText(GameCanvas.getText(421) + GameCanvas.getText(buildingTable[gameState.targetIndex][1]));
                        }
                    } else {
                        setText(GameCanvas.getText(288));
                    }
                }

                textWidth = savedWidth;
                break;
            case 522:
                setTitle(null, 0, 3, 0, menuBackState);
                // Headline and summary, or text 289 when neither exists, wrapped to the page
                // width.
                String text = "";
                if (gameState.headline != null) {
                    text = text + gameState.headline + "\n\n";
                }

                if (gameState.summary != null) {
                    text = text + gameState.summary;
                }

                if (text.length() == 0) {
                    text = GameCanvas.getText(289);
                }

                savedWidth = textWidth;
                textWidth = GameCanvas.screenWidth - 20 - 5;
                setText(text);
                textWidth = savedWidth;
                pageStart = 0;
                pageSize = (GameCanvas.screenHeight - 50 - 26) / 16;
                break;
            case 523:
                // Career slots page: the pick screen in view mode, needing no picks.
                loadSprite(136);
                startStage(0, 0, -1);
                break;
            case 524:
                setTitle(null, 0, 3, 0, menuBackState);
                pageStart = 0;
                // Ten checklist entries, each 48 px tall.
                pageSize = (GameCanvas.screenHeight - 50) / 48;
                itemCount = 10;
                selectedIndex = -1;
                break;
            case 527:
                // Left key 7 leads to state 525; the right key returns to the menu that opened the
                // page.
                setTitle(null, 7, 3, 525, menuBackState);
                int guitar = gameState.guitarIndex;
                savedWidth = textWidth;
                textWidth = GameCanvas.screenWidth - 20 - 5;
                // Guitars from 20 on are downloaded ones kept in a record store
                if (guitar >= 20) {
                    guitar -= 20;
                    setText(super.online.guitarNames[guitar]);
                    extraSprite = null;

                    try {
                        String recordName = "GH3BSP-guitar-" + guitar;
                        byte[] data;
                        // The record is stored gzip-compressed. A missing record or any failure in
                        // reading or inflating leaves no guitar shown.
                        if ((data = readRecord(recordName)) != null) {
                            data = ByteUtil.inflateGzip(data);
                        }

                        if (data != null) {
                            extraSprite = Sprite.create(data, 32);
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    setText(GameCanvas.getText(135 + gameState.guitarIndex));
                    short spriteId = modelSprites[guitar];
                    // guitarTints holds three values per guitar. For example, guitar 2 uses entries
                    // 6, 7 and 8 as the tint.
                    int colorBase = guitar * 3;
                    extraSprite = Sprite.create(spriteId, 48);
                    extraSprite.tint(guitarTints[colorBase], guitarTints[colorBase + 1], guitarTints[colorBase + 2], 255);
                }

                // The text lines fit between y 130 and the guitar picture.
                pageSize = (GameCanvas.screenHeight - 156) / 16;
                textWidth = savedWidth;
                if (extraSprite != null) {
                    extraSprite.load();
                    extraSprite.setFrame(1);
                }
                break;
            case 528:
                // Online event page: for status 2 the event's title and text 836, for status 1 its
                // title and body, otherwise text 820.
                setTitle(null, 0, 3, 0, menuBackState);
                text = "";
                if (gameState.getOnlineStatus() == 2) {
                    if (gameState.onlineTitle != null) {
                        text = text + gameState.onlineTitle + "\n\n";
                    }

                    text = text + GameCanvas.getText(836);
                } else if (gameState.getOnlineStatus() == 1) {
                    if (gameState.onlineTitle != null) {
                        text = text + gameState.onlineTitle + "\n\n";
                    }

                    if (gameState.onlineText != null) {
                        text = text + gameState.onlineText;
                    }
                } else {
                    text = GameCanvas.getText(820);
                }

                savedWidth = textWidth;
                textWidth = GameCanvas.screenWidth - 20 - 5;
                setText(text);
                textWidth = savedWidth;
                pageStart = 0;
                pageSize = (GameCanvas.screenHeight - 50 - 26) / 16;
                break;
            case 529:
                // Hint detail, opened from view mode; back returns to 523.
                setTitle(null, 1, 3, 0, 523);
                setLocalizedTitle(839);
                cursorPhase = 0;

                for (int index = cellValues.length - 1; index >= 0; --index) {
                    if (cellValues[index] == gameState.selections[cursorRow]) {
                        cursorPhase = index;
                    }
                }

                break;
            case 530:
                setTitle(null, 0, 3, 0, menuBackState);
        }

        // =============================================
        // Help and settings menus
        if (state == 104) {
            // Help menu 104, leading to 160 in demo mode, to 179, 105 and 106, and to 159 when
            // online.
            addLocalizedOption(46, 0, 3, 0, menuBackState);
            if (GameCanvas.demoMode) {
                addLocalizedItem(512, 88, 160);
            }

            addLocalizedItem(512, 85, 179);
            addLocalizedItem(512, 63, 105);
            addLocalizedItem(512, 64, 106);
            if (GameCanvas.onlineEnabled) {
                addLocalizedItem(512, 843, 159);
            }

            layoutList();
        } else if (state == 160) {
            addLocalizedOption(88, 0, 3, 0, 104);
            setLocalizedTitle(92);
            layoutList();
        } else if (state == 105) {
            addLocalizedOption(63, 0, 3, 0, 104);
            addLocalizedItem(512, 65, 161);
            addLocalizedItem(512, 66, 107);
            addLocalizedItem(512, 74, 162);
            addLocalizedItem(512, 75, 108);
            layoutList();
        } else if (state != 161 && state != 162) {
            if (state == 107) {
                addLocalizedOption(66, 0, 3, 0, 105);
                addLocalizedItem(512, 67, 163);
                addLocalizedItem(512, 68, 164);
                addLocalizedItem(512, 69, 165);
                addLocalizedItem(512, 70, 166);
                addLocalizedItem(512, 71, 167);
                addLocalizedItem(512, 72, 168);
                if (GameCanvas.onlineEnabled) {
                    addLocalizedItem(512, 819, 208);
                    addLocalizedItem(512, 845, 209);
                }

                addLocalizedItem(512, 73, 169);
                layoutList();
            } else if (state != 163 && state != 164 && state != 165 && state != 166 && state != 167 && state != 168 && state != 169) {
                if (state == 208) {
                    addLocalizedOption(819, 0, 3, 0, 107);
                    setLocalizedTitle(851);
                    layoutList();
                } else if (state == 209) {
                    addLocalizedOption(845, 0, 3, 0, 107);
                    setLocalizedTitle(852);
                    layoutList();
                } else if (state == 108) {
                    addLocalizedOption(75, 0, 3, 0, 105);
                    addLocalizedItem(512, 76, 170);
                    addLocalizedItem(512, 77, 171);
                    addLocalizedItem(512, 78, 172);
                    addLocalizedItem(512, 79, 173);
                    addLocalizedItem(512, 80, 174);
                    addLocalizedItem(512, 81, 175);
                    addLocalizedItem(512, 82, 176);
                    addLocalizedItem(512, 83, 177);
                    addLocalizedItem(512, 84, 178);
                    layoutList();
                } else if (state == 170 || state == 171 || state == 172 || state == 173 || state == 174 || state == 175 || state == 176 || state == 177 || state == 178) {
                    // States 170 to 178 show option text 76 to 84 as heading and text 102 to 110
                    // as body; for 172 that is 78 and 104.
                    addLocalizedOption(76 + mainState - 170, 0, 3, 0, 108);
                    setLocalizedTitle(mainState - 170 + 102);
                    layoutList();
                }
            } else {
                // States 163 to 169 map the same way to headings 67 to 73 and bodies 95 to 101.
                addLocalizedOption(67 + mainState - 163, 0, 3, 0, 107);
                setLocalizedTitle(mainState - 163 + 95);
                layoutList();
            }
        } else {
            addLocalizedOption(mainState == 161 ? 65 : 74, 0, 3, 0, 105);
            // Maps 161 and 162 to texts 93 and 94. mainState still equals state in these help
            // branches.
            setLocalizedTitle(mainState - 161 + 93);
            layoutList();
        }

        if (state == 106) {
            // Section 106 leads to 180 and to the list 109.
            addLocalizedOption(64, 0, 3, 0, 104);
            addLocalizedItem(512, 86, 180);
            addLocalizedItem(512, 87, 109);
            layoutList();
        } else if (state == 159) {
            addLocalizedOption(843, 0, 3, 0, 104);
            setLocalizedTitle(844);
            layoutList();
        } else if (state == 179) {
            // Body text 842 when online, then 89, then the link label with text 90 or 91 when a
            // link is shown.
            addLocalizedOption(85, 0, 3, 0, 104);
            if (GameCanvas.onlineEnabled) {
                setLocalizedTitle(842);
            }

            setLocalizedTitle(89);
            if (GameCanvas.showLink) {
                showList("\n\n" + GameCanvas.linkLabel);
                setLocalizedTitle(90);
            }

            if (GameCanvas.showUpsell) {
                showList("\n\n" + GameCanvas.linkLabel);
                setLocalizedTitle(91);
            }

            layoutList();
        } else if (state == 180) {
            addLocalizedOption(86, 0, 3, 0, 106);
            setLocalizedTitle(111);
            layoutList();
        } else if (state == 109) {
            addLocalizedOption(87, 0, 3, 0, 106);
            addLocalizedItem(512, 161, 181);
            addLocalizedItem(512, 162, 182);
            addLocalizedItem(512, 163, 183);
            addLocalizedItem(512, 170, 190);
            addLocalizedItem(512, 164, 184);
            addLocalizedItem(512, 168, 188);
            addLocalizedItem(512, 165, 185);
            addLocalizedItem(512, 166, 186);
            addLocalizedItem(512, 167, 187);
            addLocalizedItem(512, 171, 191);
            addLocalizedItem(512, 169, 189);
            addLocalizedItem(512, 172, 192);
            layoutList();
        } else if (state != 181 && state != 182 && state != 183 && state != 184 && state != 185 && state != 186 && state != 187 && state != 188 && state != 189 && state != 190 && state != 191 && state != 192) {
            if (state == 30) {
                // About screen: the app name and version, then texts 4 to 6.
                addLocalizedOption(47, 0, 3, 0, 100);
                showList(GameCanvas.appName + "\n");
                showList(GameCanvas.appVersion + "\n\n");
                setLocalizedTitle(4);
                setLocalizedTitle(5);
                setLocalizedTitle(6);
                layoutList();
            }
        } else {
            // States 181 to 192 show headings 161 to 172 and bodies 112 to 123; for 190 that is
            // 170 and 121.
            addLocalizedOption(161 + mainState - 181, 0, 3, 0, 109);
            setLocalizedTitle(mainState - 181 + 112);
            layoutList();
        }

        // =============================================
        // Link and exit screens
        switch (state) {

            case 70:
                // Link confirmation: 71 opens the link and falls through to 99, which asks the
                // game to exit.
                setTitle(GameCanvas.linkLabel, 4, 5, 71, 100);
                awaitingReturn = true;
                setLocalizedTitle(125);
                layoutList();
                break;
            case 71:
                openLink();
            case 99:
                GameCanvas.exitRequested = true;
                break;
            default:
                break;
            case 80:
                // Demo end: with the upsell the left key opens the link (71), otherwise only the
                // right key works, leading to 91. Either way 91 follows after 10 s.
                loadSprite(121);
                loadSprite(122);
                loadSprite(123);
                loadSprite(124);
                if (GameCanvas.showUpsell) {
                    setTitle(null, 16, 2, 71, 91);
                    awaitingReturn = true;
                    setLocalizedTitle(126);
                    showList("\n");
                    setLocalizedTitle(127);
                    showList("\n");
                    setLocalizedTitle(128);
                    layoutList();
                } else {
                    setTitle(null, 0, 2, 0, 91);
                    setLocalizedTitle(126);
                    showList("\n");
                    setLocalizedTitle(129);
                    layoutList();
                }

                setDelay(10000);
                break;
            case 81:
                setTitle(null, 16, 3, 71, 100);
                awaitingReturn = true;
                setLocalizedTitle(126);
                showList("\n");
                setLocalizedTitle(127);
                showList("\n");
                setLocalizedTitle(128);
                layoutList();
                break;
            case 91:
                // Exit screen: the career is saved and sounds stop before logo 0 shows for 4 s.
                saveProfile();
                if (GameCanvas.soundSupported) {
                    GameCanvas.soundPlayer.stopAll();
                }

                loadSprite(0);
                setDelay(4000);
                if (GameCanvas.showExitLink) {
                    setTitle(null, 15, 2, 71, 99);
                } else {
                    setTitle(null, 0, 0, 0, 0);
                }
        }

        // =============================================
        // Online screens
        if (state == 200) {
            // Online menu: entry 203 starts a session when a career exists; otherwise the menu
            // shows only text 788.
            setMenuActive(false);
            setTitle("", 0, 3, 0, 202);
            if (gameState != null) {
                addTextItem(512, GameCanvas.getText(772), 203);
            } else {
                setLocalizedTitle(788);
            }

            layoutList();
        } else if (state == 201) {
            // Result of a session: the server's state between texts 835 and 12, with the left key
            // disconnecting through 202.
            setTitle("", 0, 0, 202, 0);
            awaitingReturn = true;
            showList(GameCanvas.getText(835));
            showList(super.online.getClient().getState());
            showList(GameCanvas.getText(12));
            layoutList();
        } else if (state == 202) {
            // Disconnects, drops the pending data and reply, and returns to the main menu.
            super.online.getClient().disconnect(0);
            super.online.pendingData = null;
            super.online.pendingReply = null;
            changeState(100);
        } else if (state == 203) {
            // All 16 entries are blanked before the session starts, so no stale list shows.
            for (int i = 0; i < 16; ++i) {
                itemNames[i] = "";
                valueTexts[i] = "";
                itemFlags[i] = -1;
                itemValues[i] = -1;
                itemMinutes[i] = 0;
            }

            super.online.getClient().clearServerText();
            super.online.getClient().startSession();
            super.online.getClient().updateTime(60000L);
            setSoftKeys(0, 3);
        } else if (state == 204) {
            loadSprite(125);
            super.online.getClient().setDirty(false);
            setTitle("", 17, 3, 205, 202);
            awaitingReturn = true;
            message = null;

            // Build one input field per entry sent by the server (entries start at index 3)
            if (formFields == null) {
                // formData entries 0 and 1 hold the heading and the instruction. Each entry from 3
                // on is an array of id, type, length and label.
                formData = super.online.getClient().takePendingResult();
                fieldCount = formData.length - 3;
                formFields = new MenuItem[fieldCount];
                fieldIndex = 0;
                fieldIds = new int[fieldCount];

                for (int i = 0; i < fieldCount; ++i) {
                    Object[] fields = (Object[]) formData[i + 3];
                    formFields[i] = new MenuItem(this);
                    formFields[i].reset();
                    // Type 1 fields are set up with kind 2, others with kind 1. Each field is as
                    // wide as the screen less 20 and uses the server's length.
                    int fieldType = (Integer) fields[1];
                    int fieldLength = (Integer) fields[2];
                    int fieldId = (Integer) fields[0];
                    fieldIds[i] = fieldId;
                    String fieldLabel = fields[3].toString();
                    formFields[i].setup(fieldType == 1 ? 2 : 1, fieldLength, GameCanvas.screenWidth - 20, fieldLabel, 0, 1, 1, true, false);
                    formFields[i].setColors(16777215, 16777215, 0, 2, 0, 16777215);
                }
            }
            // The server's first text heads the form; a refused answer comes back to the same form.
            heading = formData[0].toString();
        } else {
            int index;
            if (state == 205) {
                // Sends each field's text under its server id.
                Hashtable values = new Hashtable();

                for (index = 0; index < fieldCount; ++index) {
                    values.put(new Integer(fieldIds[index]), formFields[index].getText());
                }

                super.online.getClient().sendParams(values);
            } else if (state == 206) {
                // After sending, the request is counted, 60000 ms is passed to updateTime, and a
                // one-key screen leads to 207.
                hoverIndex2 = -1;
                lastSeen = System.currentTimeMillis() + 1000L;
                ++gameState.requestCount;
                super.online.getClient().updateTime(60000L);
                setTitle("", 6, 0, 207, 0);
                layoutList();
                if (super.online.getClient() != null) {
                    super.online.getClient().setDirty(false);
                }
            } else if (state == 207) {
                // Hands the career to the loader's send; the loader's paint and update then run
                // this state.
                setTitle("", 0, 0, 0, 0);
                super.online.reset();
                super.online.send(gameState);
                layoutList();
            }
        }

        // =============================================
        // Gameplay states
        if (state == 501) {
            // The map loads in 5 steps.
            setUpdateRate(5);
            if (GameCanvas.demoMode && !introShown) {
                introShown = true;
                return;
            }
        } else if (state == 510) {
            // Rehearsal state 510, like the gameplay states below, first settles any pending walk.
            endTurn();
            if (locationChanged) {
                nextState = mainState;
                counters[0] = 7;
                mainState = 501;
                enterState(STATE_RESULT);
                return;
            }

            resetGame();
            mode = 7;
            activeScene = new PlayScreen(this);
            // Each gameplay state below runs endTurn first. If that sets locationChanged, the requested
            // state goes into nextState, the game stays on 501, and state 1087 runs before it.
            setUpdateRate(8);
        } else if (state == 511) {
            // LevelScreen state 511, loaded in 5 steps.
            lockInput = false;
            endTurn();
            if (locationChanged) {
                nextState = mainState;
                counters[0] = 7;
                mainState = 501;
                enterState(STATE_RESULT);
                return;
            }

            resetGame();
            activeScene = new LevelScreen(this);
            setUpdateRate(5);
        } else if (state == 513) {
            // 513 charges pendingCost unless it comes from the lock (514) or from 142.
            if (previousState != 514 && previousState != 142) {
                endTurn();
                if (locationChanged) {
                    nextState = mainState;
                    counters[0] = 7;
                    mainState = 501;
                    enterState(STATE_RESULT);
                    return;
                }

                gameState.addMoney(-pendingCost);
            }

            resetGame();
            // In mode 1, a level screen is built only to loadLevel the background. It is released,
            // and the background image is kept for the play screen.
            if (mode == 1) {
                activeScene = new LevelScreen(this);
                ((LevelScreen) activeScene).loadLevel(10);
                screenBuffer = ((LevelScreen) activeScene).background;
                activeScene.release();
                activeScene = null;
            }

            activeScene = new PlayScreen(this);
            setUpdateRate(8);
        } else if (state == 514) {
            endTurn();
            if (locationChanged) {
                nextState = mainState;
                mainState = 501;
                counters[0] = 7;
                enterState(STATE_RESULT);
                return;
            }

            // Building type 11 plays after the lock in mode 3, all other types in mode 4.
            if (buildingTable[currentIndex][0] == 11) {
                mode = 3;
            } else {
                mode = 4;
            }

            resetGame();
            activeScene = new CombinationLockScene(this);
            setUpdateRate(5);
        } else if (state == 515) {
            // Practice state 515: a new notice or closed hours send the player to the map first,
            // with 515 kept in nextState.
            gameState.registerVisit(15);
            lastKey = -1;
            if (gameState.hasNotice()) {
                mainState = 501;
                nextState = 515;
                enterState(1060);
                return;
            }

            if (checkScheduleWindow()) {
                mainState = 501;
                nextState = 515;
                return;
            }

            endTurn();
            if (locationChanged) {
                nextState = mainState;
                mainState = 501;
                counters[0] = 7;
                enterState(STATE_RESULT);
                return;
            }

            resetGame();
            lockInput = false;
            activeScene = new PracticeScreen(this);
            ((PracticeScreen) activeScene).setStoryMode(false);
            setUpdateRate(5);
        } else if (state == 525) {
            // Story practice (525) runs as 515 with story mode on and skips the visit, notice,
            // opening-hours and travel checks.
            dirty = false;
            resetGame();
            mainState = 515;
            lockInput = false;
            activeScene = new PracticeScreen(this);
            ((PracticeScreen) activeScene).setStoryMode(true);
            setUpdateRate(5);
        }
    }

     // Switches to the given menu state and sets up what it shows.
     final void enterState(int newState) {
    	// Every sub-state starts without a locked text page.
    	state = newState;
        lockInput = false;
        switch(state)
        {
            case STATE_MAP:
            	  // No header icon on the map.
            	  lastKey = -1;

                  // A nonzero pendingRedirect is a state to go to, consumed the next time this state
                  // is entered. Values of 1000 or more are menu states for enterState; smaller
                  // ones go to changeState. It is cleared only after the redirect call returns.
                  if (this.pendingRedirect != 0)
                  {
                      if (this.pendingRedirect >= 1000)
                      {
                          enterState(this.pendingRedirect);
                      }
                      else
                      {
                          if (this.pendingRedirect == 524)
                          {
                              // State 524 is the only redirect that sets menuBackState first.
                              menuBackState = STATE_MAP;
                          }
                          changeState(this.pendingRedirect);
                      }
                      this.pendingRedirect = 0;
                  }
                  else
                  {
                      // Clears the action arc of the clock and the changes of the stats panel.
                      this.actionAngle = 0;
                      this.moneyDelta = 0;
                      this.moraleDelta = 0;
                      this.skillDelta = 0;
                      this.debtDelta = 0;
                      this.vitalityDelta = 0;
                      // A pending event is shown first (1065) and made active. scrollBy with more
                      // than the buffer's width forces a full redraw of the tiles.
                      if (this.gameState.eventPending)
                      {
                          enterState(1065);
                          this.gameState.eventActive = true;
                          this.gameState.eventPending = false;
                          scrollBy(this.cols + 1, 0);
                      }
                      else
                      {
                          this.busy = false;
                          // Waiting notices come before the map's keys, and registerVisit(17) may
                          // raise one more.
                          if (this.gameState.hasNotice())
                          {
                              nextState = STATE_MAP;
                              enterState(1060);
                          }
                          else
                          {
                              this.gameState.registerVisit(17);
                              if (this.gameState.hasNotice())
                              {
                                  nextState = STATE_MAP;
                                  enterState(1060);
                              }
                              else
                              {
                                  if (this.activeButton != null)
                                  {
                                      this.activeButton = null;
                                  }
                                  resetList();
                                  // Right soft key 8 is the one update answers by opening the
                                  // pause menu.
                                  setSoftKeys(1, 8);
                                  // Demo mode ends at level 2 with the demo end screen.
                                  if (demoMode && this.gameState.level >= 2)
                                  {
                                      changeState(80);
                                  }
                              }
                          }
                      }
                  }
                  break;
            case STATE_BUILDING_MENU:
                {
                	// The building's type and kind. During an event only some buildings take part
                	// (1066); the rest show text 260 (1067).
                	int typeIndex=Game.buildingTable[currentIndex][0];
                    int kind = buildingTypes[typeIndex][2];
                    if (this.gameState.eventActive)
                    {
                        if (((kind & 0xF0) == 16) && ((kind == 20) || (this.gameState.isOwned(currentIndex) )))
                        {
                            enterState(1066);
                        }
                        else
                        {
                            enterState(1067);
                        }
                    }
                    else
                    {
                        // The view is centred so that the building's centre lands a fifth of the
                        // width from the left edge, leaving the right side for the menu. The
                        // cursor is put there too, and centerView shifts it by any clamping.
                        int slotW = screenWidth / 5;
                        int x = xOf(currentIndex) + (buildingTypes[typeIndex][0] >> 1) - slotW + (screenWidth >> 1);
                        int y = yOf(currentIndex) + (buildingTypes[typeIndex][1] >> 1);
                        this.cursorX = slotW;
                        this.cursorY = screenHeight >> 1;
                        this.centerView(x, y);
                        this.setTitle(null, 1, 3, 0, STATE_MAP);
                        // The kind's high nibble picks the actions. Each entry carries the minutes
                        // it costs, and entries with flag 516 are shown disabled.
                        switch(kind & 0xF0)
                        {
                            case 48:
                                {
                                    // Venue: mode 5 is set for the gig. When the building has
                                    // requirements, either the requirements entry 1026 or the gig
                                    // 1071 is enabled, depending on isTargetReachable.
                                    mode = 5;
                                    int buttonX = 512;
                                    if (buildingTable[currentIndex][2] > -1)
                                    {
                                        if (isTargetReachable())
                                        {
                                            this.addLocalizedItem(516, 210, 1026);
                                            this.setItemValue(30);
                                        }
                                        else
                                        {
                                            this.addLocalizedItem(512, 210, 1026);
                                            this.setItemValue(30);
                                            buttonX = 516;
                                        }
                                    }
                                    this.addLocalizedItem(buttonX, 211, 1071);
                                    this.setItemValue(360);
                                    break;
                                }
                            case 32:
                                // Practice room: one entry, leading to state 515.
                                this.addLocalizedItem(512, 209, 515);
                                this.setItemValue(30);
                                break;
                            case 16:
                                // Kind 20 offers nothing here. Other homes offer buy or sell
                                // (1019, disabled for building 0) and rehearsal (1010, enabled
                                // only when owned).
                                if (kind != 20)
                                {
                                    boolean flag = this.gameState.isOwned(currentIndex) ;
                                    this.addLocalizedItem(currentIndex == 0 ? 516 : 512, (flag ? 208 : 207), 1019);
                                    this.setItemValue(120);
                                    this.addLocalizedItem(flag ? 512 : 516, 161, 1010);
                                    this.setItemValue(180);
                                }
                                break;
                            case 64:
                                {
                                    // Kind 64: requirements as for venues, then 1037.
                                    int buttonX = 512;
                                    if (buildingTable[currentIndex][2] > -1)
                                    {
                                        if (isTargetReachable())
                                        {
                                            this.addLocalizedItem(516, 212, 1026);
                                            this.setItemValue(30);
                                        }
                                        else
                                        {
                                            this.addLocalizedItem(512, 212, 1026);
                                            this.setItemValue(30);
                                            buttonX = 516;
                                        }
                                    }
                                    this.addLocalizedItem(buttonX, 213, 1037);
                                    this.setItemValue(90);
                                    break;
                                }
                            case 80:
                                {
                                    // Kind 81 offers 1047. Kind 82 offers 1041, labelled with text
                                    // 215 at the active building.
                                    int buttonX = 512;
                                    if (buildingTable[currentIndex][2] > -1)
                                    {
                                        if (isTargetReachable())
                                        {
                                            this.addLocalizedItem(516, 212, 1026);
                                            this.setItemValue(30);
                                        }
                                        else
                                        {
                                            this.addLocalizedItem(512, 212, 1026);
                                            this.setItemValue(30);
                                            buttonX = 516;
                                        }
                                    }
                                    if (kind == 81)
                                    {
                                        this.addLocalizedItem(buttonX, 214, 1047);
                                        this.setItemValue(240);
                                    }
                                    else if (kind == 82)
                                    {
                                        this.addLocalizedItem(buttonX, this.gameState.getActiveBuilding() == currentIndex ? 215 : 68, 1041);
                                        this.setItemValue(90);
                                    }
                                    break;
                                }
                            case 96:
                                // Debt payment (1031) is disabled when there is no debt.
                                this.addLocalizedItem(0 >= this.gameState.debt ? 516 : 512, 216, 1031);
                                this.setItemValue(30);
                                break;
                        }
                        this.addLocalizedItem(this.gameState.purchaseEnabled ? 512 : 516, 217, 1011);
                        this.setItemValue(60);
                        this.addLocalizedItem(this.gameState.serviceEnabled ? 512 : 516, 218, 1014);
                        this.setItemValue(120);
                        this.layoutPages();
                        // Starts at the last item so that moveSelection(1) begins from there.
                        // actionMinutes and actionAngle then read the counts at the index it leaves.
                        this.selectedIndex = this.itemCount - 1;
                        this.moveSelection(1);
                        actionMinutes = itemMinutes[this.selectedIndex];
                        this.actionAngle = scaleToDegrees(this.clockAngle + this.travelAngle, itemMinutes[selectedIndex]);
                    }
                    break;
                }
            case STATE_AREA_MAP:
                resetList();
                loadSprite(136);
                setSoftKeys(1, 9);
                loadSprite(145);
                this.mapCol = (this.cellX + (this.cursorX - this.offsetX) / 85) >> 2;
                if (this.cellX < 0)
                {
                    this.mapCol = 0;
                }
                this.mapRow = (this.cellY + (this.cursorY - this.offsetY) / 85) >> 2;
                if (this.mapRow > 2)
                {
                    this.mapRow = 2;
                }
                break;
            case 1026:
                {

                    endTurn();

                    // endTurn may set locationChanged. In that case the result screen is shown first, with
                    // nextState set to this state so the action is entered again afterwards.
                    if (locationChanged)
                    {
                        nextState = state;
                        counters[0] = 7;
                        enterState(STATE_RESULT);

                    }
                    else
                    {
                        gameState.registerAction(13);
                        int costIndex;
                        if ((costIndex = buildingTable[currentIndex][2]) > -1)
                        {
                        	 String missing;
                            short[] cost = tierRequirements[costIndex];
                             missing = "";
                            if (cost[0] > gameState.getVitality())
                            {
                                missing = (missing + "\n") + (cost[0] - gameState.getVitality()) + GameCanvas.getText(249);
                            }
                            if (cost[2] > gameState.getMorale())
                            {
                                missing = (missing + "\n") + (cost[2] - gameState.getMorale()) + GameCanvas.getText(250);
                            }
                            if (cost[1] > gameState.getSkill())
                            {
                                missing = (missing + "\n") + (cost[1] - gameState.getSkill()) + GameCanvas.getText(251);
                            }
                            int typeIndex=Game.buildingTable[currentIndex][0];
                            int kind;
                            if ((kind=buildingTypes[typeIndex][2] & 0xF0) == 48)
                            {
                            	// Buildings in the 48 group must have column 3 of at least 7 to
                            	// index venuePrices. For example, a value of 9 gives tier 2.
                            	int tier= buildingTable[currentIndex][3] - 7;

                            	int tier_cost = venuePrices[tier];
                                if (gameState.money < tier_cost)
                                {
                                    missing = missing + GameCanvas.getText(257) + formatNumber(tier_cost, 0);
                                }
                            }
                            if (missing.length() < 3)
                            {
                                enterState(1027);
                            }
                            else
                            {
                                String text = GameCanvas.getText(248) + missing;
                                setTitle(null, 17, 0, 1027, 0);
                                
                                int lines = 2;
                                if ((kind & 0xF0 ) == 48)
                                {
                                    lines = 5;
                                }
                                showText(text, lines);
                            }
                        }
                    }
                    break;
                }
            case 1027:
                {
                	 int costIndex;
                    if ((costIndex = buildingTable[currentIndex][2]) > -1)
                    {
                        short[] cost = tierRequirements[costIndex];
                        int tier = buildingTable[currentIndex][3] - 7;
                        String msg = null;
                        int sold = 0;
                        short maxCount;
                        if ((maxCount = cost[3]) > 0)
                        {
                            for (int i = 0; i < 5; i++)
                            {
                                if (gameState.slots[i][1] > tier)
                                {
                                    sold++;
                                }
                            }
                            int remaining;
                            if ((remaining = maxCount - sold) > 0)
                            {
                                String head = GameCanvas.getText(252) + remaining;
                                // This locale uses a per-tier text instead of a tier number. The
                                // other localeCodes pick singular or plural text from the remaining
                                // count.
                                if ((localeCodes[languageIndex]).compareTo("de-DE") == 0)
                                {
                                    msg = head + ' ' + GameCanvas.getText(tier + 450) + GameCanvas.getText(255);
                                }
                                else if (remaining > 1)
                                {
                                    msg = (head + GameCanvas.getText(253)) + (tier + 1) + GameCanvas.getText(255);
                                }
                                else
                                {
                                    msg = (head + GameCanvas.getText(254)) + (tier + 1) + GameCanvas.getText(256);
                                }
                            }
                        }
                        if (msg == null)
                        {
                            enterState(STATE_MAP);
                        }
                        else
                        {
                            setTitle(null, 17, 0, STATE_MAP, 0);
                            String text = msg;
                            
                             int lines = 2;
                            
                             
                             if ((buildingTypes[Game.buildingTable[currentIndex][0]][2] & 0xF0) == 48)
                             {
                                 lines = 5;
                             }
                             showText(text, lines);
                             

                        }
                    }
                    break;
                }
          case 1031:
              {
            	  gameState.registerVisit(16);
                  lastKey = -1;

                  if (gameState.hasNotice())
                  {
                	  nextState = 1031;
                      enterState(1060);
                  }
                  else
                  {
                      if (gameState.money >= gameState.debt)
                      {
                          this.setTitle(null, 1, 3, 0, STATE_BUILDING_MENU);
                          this.showTextNoLayout(GameCanvas.getText(258) + formatNumber(gameState.debt, 0), 4);

                          addLocalizedItem(512, 18, 1032);
                          addLocalizedItem(512, 19,  STATE_MAP);
                          this.layoutPages();

                      }
                      else
                      {
                          this.setTitle(null, 0, 3, 0, STATE_BUILDING_MENU);
                          this.showText(GameCanvas.getText(219), 4);
                      }
                  }


                break;}
          case 1032:


              this.gameState.payDebt();
              this.endTurn();
              if (this.locationChanged)
              {
                  nextState = STATE_MAP;
                  this.counters[0] = 7;
                  this.enterState(STATE_RESULT);
              }
              else
              {
                  this.enterState(STATE_MAP);
              }
              break;
            case 1037:
                this.gameState.registerVisit(5);
                this.lastKey = -1;
                if (this.gameState.hasNotice())
                {
                    nextState = 1037;
                    enterState(1060);
                }
                else if (!this.checkScheduleWindow())
                {
                    this.startStage(1, 1, 514);
                }
                break;

            case 1010:

                this.gameState.registerVisit(1);
                this.lastKey = -1;
                if (this.gameState.hasNotice())
                {
                    nextState = 1010;
                    enterState(1060);
                }
                else
                {
                    this.startStage(0, 1, 510);
                }
                break;
            case 1011:
                this.gameState.registerVisit(3);
                this.lastKey = -1;
                if (this.gameState.hasNotice())
                {
                    nextState = 1011;
                    enterState(1060);
                }
                else if (this.gameState.money <= 0)
                {
                    this.setTitle(null, 0, 3, 0, STATE_BUILDING_MENU);
                    this.showText(GameCanvas.getText(219), -1);
                }
                else
                {
                    this.setTitle(null, 1, 3, 0, STATE_BUILDING_MENU);
                    this.showTextNoLayout(GameCanvas.getText(220), -1);
                    this.addLocalizedItem(512, 18, 511);
                    this.addLocalizedItem(512, 19, STATE_BUILDING_MENU);
                    this.layoutPages();
                }
                break;
            case 1014:
                this.gameState.registerVisit(2);
                this.lastKey = -1;
                if (this.gameState.hasNotice())
                {
                    nextState = 1014;
                    enterState(1060);
                }
                else
                {
                    this.pendingCost = 0;
                    mode = 1;
                    this.startStage(1, 1, 513);
                }
                break;
            case 1019:
                if (this.gameState.isOwned(currentIndex))
                {
                    if (currentIndex != 0)
                    {
                        // selling returns half of the price
                        int price = buildingTable[currentIndex][3] >> 1;
                        this.setTitle(null, 1, 3, 0, STATE_BUILDING_MENU);
                        this.showTextNoLayout(GameCanvas.getText(221) + formatNumber(price, 0) + GameCanvas.getText(222), -1);
                        this.addLocalizedItem(512, 18, 1020);
                        this.addLocalizedItem(512, 19, STATE_BUILDING_MENU);
                        this.layoutPages();
                    }
                }
                else
                {
                    int price = buildingTable[currentIndex][3];
                    if (this.gameState.money < price)
                    {
                        this.setTitle(null, 0, 3, 0, STATE_BUILDING_MENU);
                        this.showText(GameCanvas.getText(225) + formatNumber(price, 0) + GameCanvas.getText(226), 2);
                    }
                    else
                    {
                        this.setTitle(null, 1, 3, 0, STATE_BUILDING_MENU);
                        this.showTextNoLayout(GameCanvas.getText(223) + formatNumber(price, 0) + GameCanvas.getText(224), -1);
                        this.addLocalizedItem(512, 18, 1020);
                        this.addLocalizedItem(512, 19, STATE_BUILDING_MENU);
                        this.layoutPages();
                    }
                }
                break;
            case 1020:
                this.endTurn();
                if (this.locationChanged)
                {
                    nextState = state;
                    this.counters[0] = 7;
                    this.enterState(STATE_RESULT);
                }
                else
                {
                    // The trade happens only when endTurn left locationChanged unset. Otherwise 1087
                    // returns here through nextState.
                    this.gameState.tradeProperty(currentIndex);
                    this.enterState(STATE_MAP);
                }
                break;
            case 1041:
                this.gameState.registerVisit(6);
                this.lastKey = -1;
                if (this.gameState.hasNotice())
                {
                    nextState = 1041;
                    enterState(1060);
                }
                else if (!this.checkScheduleWindow())
                {
                    this.endTurn();
                    if (this.locationChanged)
                    {
                        nextState = state;
                        this.counters[0] = 7;
                        this.enterState(STATE_RESULT);
                    }
                    else if (this.gameState.questActive)
                    {
                        if (this.gameState.questBuilding != currentIndex)
                        {
                            this.setTitle(null, 17, 0, STATE_MAP, 0);
                            this.showText(GameCanvas.getText(236), 1);
                        }
                        else if (this.gameState.questResult == 0)
                        {
                            this.setTitle(null, 17, 0, STATE_MAP, 0);
                            this.showText(GameCanvas.getText(237), 1);
                        }
                        else if (this.gameState.questResult < 0)
                        {
                            this.gameState.questActive = false;
                            this.gameState.questBuilding = -1;
                            this.gameState.registerAction(6);
                            this.gameState.status = 3;
                            this.setTitle(null, 17, 0, STATE_MAP, 0);
                            String text = GameCanvas.getText(this.gameState.questResult == -1 ? 234 : 235);
                            this.showText(text, 1);
                            this.gameState.questResult = 0;
                        }
                        else
                        {
                            this.gameState.questActive = false;
                            this.setTitle(null, 1, 0, 0, 0);
                            this.showTextNoLayout(((GameCanvas.getText(238) + this.gameState.questResult) + GameCanvas.getText(this.gameState.questResult > 1 ? 239 : 240)), 1);
                            this.addLocalizedItem(512, 18, 1055);
                            this.addLocalizedItem(512, 19, 1056);
                            this.layoutPages();
                        }
                    }
                    else if (this.gameState.getActiveBuilding() == currentIndex)
                    {
                        int found = 0;
                        for (int j = 0; j < 5; j++)
                        {
                            if (this.gameState.slots[j][3] > 0)
                            {
                                found = 1;
                                break;
                            }
                        }
                        if (found != 0)
                        {
                            this.enterState(1044);
                        }
                        else
                        {
                            this.setTitle(null, 17, 0, STATE_MAP, 0);
                            this.showText(GameCanvas.getText(241), 1);
                        }
                    }
                    else if (this.gameState.getActiveBuilding() == -1)
                    {
                        int found = 0;
                        for (int j = 0; j < 5; j++)
                        {
                            if (this.gameState.slots[j][2] > 0)
                            {
                                found = 1;
                                break;
                            }
                        }
                        if (found != 0)
                        {

                            this.setTitle(null, 6, 0, 1042, 0);
                            this.showText(GameCanvas.getText(242), 1);
                        }
                        else
                        {
                            this.setTitle(null, 17, 0, STATE_MAP, 0);
                            this.showText(GameCanvas.getText(243), 1);
                        }
                    }
                    else
                    {
                        this.setTitle(null, 17, 0, STATE_MAP, 0);
                        this.showText(GameCanvas.getText(236), 1);
                    }
                }
                break;
            case 1042:
                this.startStage(2, 1, 1043);
                break;
            case 1043:
                {
                    this.gameState.registerAction(6);
                    int slot = activeSlots[0];
                   int  msgKey;
                    if (this.gameState.slots[slot][2] >= buildingTable[currentIndex][3] - 7 + 1)
                    {
                        msgKey = 245;
                        this.gameState.status = 1;
                        this.gameState.questActive = true;
                        this.gameState.questBuilding = currentIndex;
                        this.gameState.questResult = 0;
                        this.gameState.slots[slot][2] = 0;
                    }
                    else
                    {
                        msgKey = 244;
                        this.gameState.status = 0;
                    }
                    this.setTitle(null, 17, 0, STATE_MAP, 0);
                    this.showText(GameCanvas.getText(msgKey), 1);
                    break;
                }
            case 1044:
                this.setTitle(null, 6, 0, 1045, 0);
                this.showText(GameCanvas.getText(247), 1);
                break;
            case 1045:
                this.startStage(3, 1, 1046);
                break;
            case 1046:
                this.gameState.completeTask();
                this.counters[0] = 1;
                enterState(STATE_RESULT);
                break;
            case 1047:
                {
                    this.gameState.registerVisit(10);
                    this.lastKey = -1;
                    if (this.gameState.hasNotice())
                    {
                        nextState = 1047;
                        enterState(1060);
                    }
                    else if (!this.checkScheduleWindow())
                    {
                        this.setTitle(null, 1, 3, 0, STATE_BUILDING_MENU);
                        this.showTextNoLayout(GameCanvas.getText(227), 3);
                        this.addLocalizedItem(512, 228, 1050);
                        this.addLocalizedItem(this.gameState.getActiveBuilding() > 0 ? 512 : 516, 229, 1049);
                        this.layoutPages();
                        this.selectedIndex = -1;
                        this.moveSelection(1);
                    }
                    break;
                }
            case 1049:
                {
                	 int cost;
                    if ((cost = 2000 * (buildingTable[currentIndex][3] - 7 + 1)) > this.gameState.money)
                    {
                        this.setTitle(null, 0, 3, 0, STATE_BUILDING_MENU);
                        this.showText(GameCanvas.getText(219), 3);
                    }
                    else
                    {
                        String msg = GameCanvas.getText(232) + formatNumber(cost, 0) + GameCanvas.getText(233);
                        this.setTitle(null, 1, 3, 0, STATE_BUILDING_MENU);
                        this.showTextNoLayout(msg, 3);
                        this.addLocalizedItem(512, 18,1051);
                        this.addLocalizedItem(512, 19, STATE_BUILDING_MENU);
                        this.layoutPages();
                    }
                    break;
                }
            case 1050:
                {
                    int cost;
                    if ((cost = 1000 * (buildingTable[currentIndex][3] - 7 + 1)) > this.gameState.money)
                    {
                        this.setTitle(null, 17, 0, STATE_MAP, 0);
                        this.showText(GameCanvas.getText(219), 3);
                    }
                    else
                    {
                    	String msg = GameCanvas.getText(230) + formatNumber(cost, 0) + GameCanvas.getText(231);
                        this.setTitle(null, 1, 3, 0, STATE_BUILDING_MENU);
                        this.showTextNoLayout(msg, 3);
                        this.addLocalizedItem(512, 18,1052);
                        this.addLocalizedItem(512, 19, STATE_BUILDING_MENU);
                        this.layoutPages();
                    }
                    break;
                }
            case 1051:
                this.startStage(1, 1, 1053);
                break;
            case 1052:
                this.startStage(1, 1, 1054);
                break;
            case 1053:
            case 1054:
                this.endTurn();
                if (this.locationChanged)
                {
                    nextState = state;
                    this.counters[0] = 7;
                    this.enterState(STATE_RESULT);
                }
                else
                {
                	int amount;
                    amount = buildingTable[currentIndex][3];
                    if (state == 1054)
                    {
                        this.gameState.applyCheapOption(activeSlots[0], amount);
                        this.counters[0] = 3;
                    }
                    else
                    {
                        this.gameState.applyExpensiveOption(activeSlots[0], amount);
                        this.counters[0] = 4;
                    }
                    
                    this.enterState(STATE_RESULT);
                }
                break;
            case 1055:
                this.gameState.registerAction(6);
                this.gameState.status = 5;
                this.counters[0] = 2;
                this.setTitle(null, 17, 0, STATE_RESULT, 0);
                this.showText(GameCanvas.getText(246), 1);
                break;
            case 1056:
                this.gameState.registerAction(6);
                this.gameState.status = 4;
                this.gameState.questBuilding = -1;
                enterState(STATE_MAP);
                break;
            case 1060:
                if (this.gameState.noticeType == 6)
                {
                    this.deltaCountdown = 60;
                    enterState(STATE_STATS);
                }
                else
                {
                    if (this.gameState.noticeType == 4)
                    {
                    	this.setTitle(null, 4, 5, nextState, 1061);
                    }
                    else
                    {
                    	this.setTitle(null, 6, 0, nextState, 0);
                    }
                    this.showText(this.gameState.getNoticeText(), -1);
                }
                break;
            case 1061:
                this.gameState.acknowledgeNotice();
                this.enterState(nextState);
                break;
            case 1065:
                this.setTitle(null, 17, 0, STATE_MAP, 0);
                String msgs = GameCanvas.getText(259);
                this.showText(msgs, -1);
                break;
            case 1066:
                {
                	 String msg = GameCanvas.getText(261);
                    if (buildingTypes[buildingTable[currentIndex][0]][2] == 20)
                    {
                        int cost = Game.buildingTable[currentIndex][3] * this.gameState.getMultiplier();
                       
                       
                        if (this.gameState.money < cost)
                        {
                            this.setTitle(null, 0, 3, 0, STATE_MAP);
                            this.showText(GameCanvas.getText(262), 4);
                            break;
                        }
                        msg = ((msg + GameCanvas.getText(263)) + formatNumber(cost, 0)) + GameCanvas.getText(264);
                    }
                    this.setTitle(null, 1, 3, 0, STATE_MAP);
                    this.showTextNoLayout(msg, -1);
                    this.addLocalizedItem(512, 18,1068);
                    this.addLocalizedItem(512, 19, STATE_MAP);
                    this.layoutPages();
                    break;
                }
            case 1067:
                this.setTitle(null, 17, 0, STATE_MAP, 0);
                this.showText(GameCanvas.getText(260), 4);
                break;
            case 1068:
                {
                    if (buildingTypes[buildingTable[currentIndex][0]][2] == 20)
                    {
                        this.gameState.addMoney(-buildingTable[currentIndex][3] * this.gameState.getMultiplier());
                    }
                    String msg = null;
                    this.gameState.runEvent();
                    if (gameState.phase > 3)
                    {
                        int before = this.gameState.fans;
                        this.gameState.advancePhase();
                        for (int i = 0; i < buildingTable.length; i++)
                        {
                            // Picks the first building with column 0 equal to 4 whose level range
                            // overlaps minScrollY..maxScrollX, using strict bounds on both sides. If
                            // none matches, currentIndex keeps its old value.
                            if (buildingTable[i][0] == 4 && objectX[i] < maxScrollX && objectY[i] > minScrollY)
                            {
                                currentIndex = i;
                                break;
                            }
                        }
                        int gained = this.gameState.fans - before;
                        msg = ((GameCanvas.getText(267) + gained) + (gained > 1 ? GameCanvas.getText(268) : GameCanvas.getText(269)));
                       
                    }
                    else if (this.gameState.debt > 0)
                    {
                       
                        msg = (GameCanvas.getText(265) + formatNumber(this.gameState.debt, 0)) + GameCanvas.getText(266);
                    }
                    this.gameState.eventActive = true;
                    this.updateFocus();
                    this.locationChanged = false;
                    this.gameState.eventActive = false;
                    this.counters[0] = 6;
                    if (msg != null)
                    {
                        this.setTitle(null, 17, 0, STATE_RESULT, 0);
                        this.showText(msg, 4);
                    }
                    else
                    {
                        this.enterState(STATE_RESULT);
                    }
                    break;
                }
            case 1071:
                {
                    this.gameState.registerVisit(4);
                    this.lastKey = -1;
                    if (this.gameState.hasNotice())
                    {
                        nextState = 1071;
                        enterState(1060);
                    }
                    else
                    {
                        if (!this.checkScheduleWindow())
                        {
                        	 int tier= buildingTable[currentIndex][3] - 7;
                            pendingCost = venuePrices[tier];
                            if (this.gameState.upgradingBuilding == currentIndex && this.gameState.upgradeState[0] >= 6)
                            {
                                this.pendingCost = 0;
                            }
                            this.startStage(1, tier + 1, 513);
                        }
                        
                    }
                    break;
                }
            case 1075:
                {
                    int typeIndex = buildingTable[currentIndex][0];
                    int required = buildingTypes[typeIndex][3];
                    // The hour reached once travelMinutes extra minutes are added. For example, hour 8,
                    // minute 50 and travelMinutes 20 give 8 + 70 / 60 = 9.
                    if ((this.gameState.minute + this.travelMinutes) / 60 + this.gameState.hour < required)
                    {
                        this.setTitle(null, 1, 3, 0, STATE_MAP);
                        this.showTextNoLayout((GameCanvas.getText(270) + required) + GameCanvas.getText(271), -1);
                        this.addLocalizedItem(512, 18,1076);
                        this.addLocalizedItem(512, 19, STATE_MAP);
                        this.layoutPages();
                    }
                    else
                    {
                        int endHour = buildingTypes[typeIndex][4];

                        this.setTitle(null, 17, 0, STATE_MAP, 0);
                        String text = ((GameCanvas.getText(272) + required) + ":00-") + (endHour < 24 ? ("" + endHour) : "00") + ":00";
                        this.showText(text, -1);
                    }
                    break;
                }
            case 1076:
                {
                    int typeIndex = buildingTable[currentIndex][0];
                    int required = buildingTypes[typeIndex][3];
                    // minutes left until the opening hour
                    int minutes = ((60 - this.gameState.minute) + 60 * ((required - this.gameState.hour) - 1)) - this.travelMinutes;
                    this.clockAngle += this.travelAngle;
                    this.clockAngle += scaleToDegrees(this.clockAngle, minutes);
                    this.gameState.advanceTime(minutes + this.travelMinutes);
                    this.travelMinutes = 0;
                    this.travelAngle = 0;
                    
                    this.updateFocus();
                    // Targets below 1000 are not menu states, so they go through changeState as in
                    // the pendingRedirect.
                    if (nextState == 515)
                    {
                        this.changeState(515);
                    }
                    else
                    {
                        this.enterState(nextState);
                    }


                    break;
                }
            case 1080:
                
                
                this.setTitle(null, 17, 0, STATE_STATS, 0);
                String text = (GameCanvas.getText(273) + formatNumber(this.gameState.debt, 0)) + GameCanvas.getText(274);
                this.showText(text, -1);
                break;
            case 1083:
                {
                	 int wait = this.gameState.getExcitement();
                     int key;
                    if (wait < 20)
                    {
                        key = 379;
                    }
                    else if (wait < 40)
                    {
                        key = 378;
                    }
                    else if (wait < 60)
                    {
                        key = 377;
                    }
                    else if (wait < 80)
                    {
                        key = 376;
                    }
                    else
                    {
                        key = 375;
                    }

                    this.setTitle(null, 17, 0, STATE_STATS, 0);
                    this.showText(GameCanvas.getText(key), -1);
                    break;
                }
            case STATE_STATS:
            	this.setTitle(null, 17, 0, STATE_MAP, 0);
                break;
            case STATE_RESULT:
                resetList();
                setSoftKeys(26, 0);
                this.counters[1] = 0;
                if (this.counters[0] == 6)
                {
                    this.counters[2] = -1;
                    this.setDelay(4000);
                }
                else
                {
                    this.counters[2] = 0;
                }
                if (this.counters[0] == 8)
                {
                    this.extraSprite = Sprite.create(57);
                    this.flashSprite = Sprite.create(59, 32);
                    this.flashSprite.start();
                }
                if (this.counters[0] == 9)
                {
                    loadSprite(136);
                    loadSprite(145);
                    this.mapCol = (this.cellX + (this.cursorX - this.offsetX) / 85) >> 2;
                    this.mapRow = (this.cellY + (this.cursorY - this.offsetY) / 85) >> 2;
                }
                this.layoutPages();
                break;

        }
	  }

    private void paintScene(Graphics g) {
        if (state == STATE_RESULT && counters[0] == 7) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int progress = counters[2];
            int walkerX = screenWidth - progress * gameState.speed * 3 * 20 / 20;
            if (walkerX < screenWidth / 3) {
                walkerX = screenWidth / 3;
            }
            int baseY = (screenHeight * 3) >> 2;
            int building = Game.buildingTable[Game.currentIndex][0];
            int buildingX = (screenWidth << 1) / 3 - walkerX;
            sprites[9].draw(g, buildingX - (Game.buildingTypes[building][0] >> 1), baseY - Game.buildingTypes[building][1], building, 0);
            int bob;
            if (gameState.pose == 0) {
                bob = counters[1];
                if (bob == 2) {
                    bob = 3;
                } else if (bob != 0) {
                    bob = 2;
                }
            } else {
                bob = randomRange(0, 1);
                if (gameState.pose == 3) {
                    bob += 20;
                }
            }
            Sprite sprite = sprites[22];
            int pose = gameState.pose;
            sprite.draw(g, walkerX, baseY - bob + 5, pose, 5120);
            Game.selectFont(1);
            applyFontStyle(0);
            drawText(g, getText(405), screenWidth >> 1, 15, 17);
            
            paintCellInfo(g, false, 50, 35);
            // Paint Footer
            paintFooter(g);
            return;
            
        }
        if ((state == STATE_RESULT && counters[0] == 9) || state == STATE_AREA_MAP) {
            drawCursors(g);
        } else {
            g.translate(animStep, animDelay);
            g.drawImage(backgroundImage, offsetX, offsetY, 20);
            int scrollX = (cellX * 85) - offsetX;
            int scrollY = (cellY * 85) - offsetY;
            int walkerX = targetX - scrollX;
            int walkerY = targetY + targetHalfHeight - scrollY;
            if (gameState.pose == 3) {
                walkerY += randomRange(-1, 2) - 20;
            }
            sprites[22].draw(g, walkerX, walkerY, gameState.pose, 5120);
            Game.selectFont(2);
            if (state != STATE_RESULT) {
                boolean busy = gameState.isTalking || gameState.isWorking || gameState.isResting;
                if (!busy && gameState.targetIndex >= 0) {
                    int building = buildingTable[gameState.targetIndex][0];
                    int x = objectX[gameState.targetIndex] + (Game.buildingTypes[building][0] >> 1) - scrollX;
                    int y = objectY[gameState.targetIndex] - scrollY;
                    boolean blink = ((cursorAnim >> 2) % 2) == 0;
                    if (x < 0 || x >= screenWidth || y < 36 || y >= screenHeight - 26) {
                        // Target is off screen: point an arrow at it from the screen edge
                        int topRange = (screenHeight >> 1) - 52;
                        int bottomRange = (screenHeight >> 1) - 26;
                        int halfWidth = screenWidth >> 1;
                        int dx = (x - (screenWidth >> 1));
                        int dy = (y - (screenHeight >> 1));
                        int absDx = dx < 0 ? -dx : dx;
                        if ((dy < 0) && ((absDx * topRange) / (-dy)) < halfWidth) {
                            int arrowX = (screenWidth >> 1) + ((dx * topRange) / (-dy));
                            int arrowY = (screenHeight >> 1) + ((dy * topRange) / (-dy));
                            sprites[5].draw(g, arrowX, arrowY, 11, 1024);
                            sprites[5].draw(g, arrowX, ((arrowY + 8) - 2) + 15 - (blink ? 15 : 10), 21, 0);
                        } else if ((dy > 0) && ((absDx * bottomRange) / dy) < halfWidth) {
                            int arrowX = (screenWidth >> 1) + ((dx * bottomRange) / dy);
                            int arrowY = (screenHeight >> 1) + ((dy * bottomRange) / dy);
                            sprites[5].draw(g, arrowX, arrowY, 10, 5120);
                            sprites[5].draw(g, arrowX, (arrowY - 8) - (blink ? 15 : 10), 21, 0);
                        } else {
                            int arrowY = (screenHeight >> 1) + (((dy * halfWidth) / absDx));
                            int edgeX = (dx * halfWidth) / absDx;
                            if (edgeX > 0) {
                                int n = edgeX + (screenWidth >> 1);
                                sprites[5].draw(g, n, arrowY, 12, 2560);
                                sprites[5].draw(g, ((n - 8) + 2), arrowY - (blink ? 15 : 10), 21, 2048);
                            } else {
                                int n = edgeX + (screenWidth >> 1);
                                sprites[5].draw(g, n, arrowY, 9, 512);
                                sprites[5].draw(g, ((n + 8) - 2), arrowY - (blink ? 15 : 10), 21, 0);
                            }
                        }
                    } else {
                        sprites[5].draw(g, x, y - (blink ? 15 : 10), 21, 0);
                    }
                }
                
                if (gameState.getExcitement() >= 25) {
                    sprites[10].draw(g, cursorX + 7, cursorY - 5, cursorAnim / 3, 5120);
                    sprites[10].draw(g, cursorX - 13, cursorY - 5, cursorAnim / 3, 5120);
                    if (gameState.getExcitement() >= 50) {
                        int trailIndex = historyIndex;
                        int trailLength = gameState.getExcitement() < 95 ? 5 : 10;
                        for (int step = 0; step < trailLength; step++) {
                            trailIndex -= 2;
                            if (trailIndex < 0) {
                                trailIndex = 18;
                            }
                            sprites[10].draw(g, history[trailIndex] - scrollX, history[trailIndex + 1] - scrollY, ((cursorAnim / 3) + step + ((step % 2) == 0 ? 2 : 0)) % 5, 5120);
                        }
                    }
                }
                sprites[23].draw(g, cursorX - 20, cursorY - 20, 0, 0);
            }
            paintCellInfo(g, true, 2, 2);
            if (hoverIndex >= 0 && state == STATE_MAP) {
                String label = getText(417);
                int w = measureText(1, label);
                Game.selectFont(1);
                applyFontStyle(2);
                int offY = 46;
                if (hoverIndex < 10) {
                    offY = (46 * hoverIndex) / 10;
                } else if (hoverIndex > 50) {
                    offY = (46 * (60 - hoverIndex)) / 10;
                }
                drawFrame(g, 0, screenHeight - offY, w + 5, 20);
                drawText(g, label, 2, screenHeight - offY, 20);
                
                if (gameState.unlockedAreas > 0) {
                     label = getText(418);
                     w = measureText(1, label);
                     drawFrame(g, screenWidth - (w + 5), screenHeight - offY, w + 5, 20);
                     drawText(g, label, screenWidth - (w + 5) + 2, screenHeight - offY, 20);
                }
            }
            
           
            paintFooter(g);
            if (state == STATE_BUILDING_MENU) {
                Game.selectFont(2);
                int blockW = sprites[18].getWidth();
                int px = screenWidth - blockW - 5;
                int y = paintHeader(g, px, 0) + 50;
                int x = px + (blockW >> 1);
                for (int row = pageStart; row < pageStart + pageSize && row < itemCount; row++) {
                    if (itemFlags[row] == 516) {
                        applyFontStyle(4);
                    } else {
                        applyFontStyle(0);
                    }
                    boolean selected = false;
                    int shift = 0;
                    // The row at selectedIndex is the highlighted one. Rows flagged 516 are nudged 2
                    // px down instead of using the selected style.
                    if (row == selectedIndex) {
                        if (itemFlags[row] == 516) {
                            shift = 2;
                        } else {
                            selected = true;
                        }
                    }
                    drawStyledText(g, itemNames[row], x, y + shift, 17, selected);
                    y += menuRowHeight + rowGap;
                }
            } else if (state == STATE_STATS) {
                paintStats(g, screenWidth);
            } else if (state == STATE_RESULT) {
                switch (counters[0]) {
                    case 1:
                        drawMarks(g);
                        break;
                    case 2:
                        drawTitle(g);
                        break;
                    case 3:
                    case 4:
                        drawScore(g);
                        break;
                    case 6:
                        drawStrings(g);
                        break;
                    case 8:
                        drawAreas(g);
                        break;
                }
            }
            
            if (lockInput) {
                paintOverlay(g, 75);
            }

            g.translate(-animStep, -animDelay);
        }
    }
    
    private void paintFooter(Graphics g) {
        int rem = 0;
        int spriteW = sprites[20].getWidth();
        while (rem < screenWidth) {
            sprites[20].draw(g, rem, screenHeight, 4096);
            rem += spriteW;
        }
    }

    
    final void paintOverlay(Graphics g, int top) {
        int size = items.size();
        int boxHeight = 0;
        int headerHeight = 0;
        int spriteIdx = -1;
        int frame = -1;
        if (size > 0) {
            if (lastKey > 0) {
                if (lastKey >= 59 && lastKey <= 68) {
                    spriteIdx = 11;
                    frame = lastKey - 59;
                    if (frame >= 5) {
                        spriteIdx++;
                        frame -= 5;
                    }
                    headerHeight = sprites[spriteIdx].getFrameHeight(0) + 5;
                } else if (lastKey >= 37 && lastKey <= 40) {
                    spriteIdx = 22;
                    frame = lastKey - 37;
                    headerHeight = sprites[22].getFrameHeight(frame) + 5;
                } else if (lastKey >= 26 && lastKey <= 29) {
                    spriteIdx = 17;
                    frame = lastKey - 26;
                    headerHeight = sprites[17].getFrameHeight(frame) + 5;
                } else if (lastKey >= 0 && lastKey <= 21) {
                    spriteIdx = 5;
                    frame = lastKey;
                    headerHeight = sprites[5].getFrameHeight(frame) + 5;
                } else if (lastKey == 22) {
                    spriteIdx = 23;
                    frame = 0;
                    headerHeight = sprites[23].getFrameHeight(0) + 5;
                } else if (lastKey == 30) {
                    spriteIdx = 19;
                    frame = 0;
                    headerHeight = sprites[19].getFrameHeight(0) + 5;
                } else if (lastKey == 93) {
                    if (activeButton == null) {
                        activeButton = Sprite.create(108, 32);
                        activeButton.load();
                    }
                    // -2 marks the lazily created button sprite
                    spriteIdx = -2;
                    frame = 0;
                    headerHeight = activeButton.getFrameHeight(0) + 5;
                }
            }
            pageSize = (screenHeight - 26 - 5 - top - headerHeight) / fullItemHeight;
            if (pageSize > 5) {
                pageSize = 5;
            }
            int textOffset = 0;
            if (size < pageSize) {
                top += (pageSize - size) * fullItemHeight >> 1;
                boxHeight = headerHeight + (size * fullItemHeight + 5);
            } else {
                textOffset = 8;
                boxHeight = headerHeight + (pageSize * fullItemHeight + 5 + 16);
            }
            drawFrame(g, (screenWidth - 151) >> 1, top - 3, 151, boxHeight + 3);
            if (lastKey > 0) {
                if (spriteIdx >= 0) {
                    sprites[spriteIdx].draw(g, screenWidth >> 1, top + 4, frame, 1024);
                } else if (spriteIdx == -2) {
                    activeButton.draw(g, screenWidth >> 1, top + 4, frame, 1024);
                }
                textOffset += headerHeight;
            }
            int lineY = textOffset + top;
            if (size > pageStart + pageSize) {
                size = pageStart + pageSize;
            }
            Game.selectFont(1);
            applyFontStyle(2);
            for (int line = pageStart; line < size; line++) {
                drawText(g, (String) items.elementAt(line), screenWidth >> 1, lineY, 17);
                lineY += fullItemHeight;
            }
            if (pageStart > 0) {
                sprites[5].draw(g, screenWidth >> 1, top + headerHeight + 2, 11, 1024);
            }
            if (pageStart < items.size() - pageSize) {
                sprites[5].draw(g, screenWidth >> 1, top + boxHeight - 2, 10, 5120);
            }
        }
        if (lastCommand != -1) {
            int iconSize = sprites[11].getHeight();
            int iconX = ((screenWidth - (screenWidth / 9)) - iconSize) - 6;
            int iconY = (((top - iconSize) - 6) - 1) - 3;
            g.setColor(0);
            g.fillRect(iconX, iconY, iconSize + 6, iconSize + 6);
            g.setColor(palette[lastCommand]);
            g.fillRect(iconX + 3, iconY + 3, iconSize, iconSize);
            if (lastCommand < 5) {
                sprites[11].draw(g, iconX + 3, iconY + 3, lastCommand, 0);
            } else {
                sprites[12].draw(g, iconX + 3, iconY + 3, lastCommand - 5, 0);
            }
        }
        // These are two buttons in the left and right screen halves. selectedIndex 0 or 1 highlights
        // one, and itemNames must hold at least two entries.
        if (itemCount > 0) {
            int y = top + boxHeight + 2;
            g.setColor(0xFF, 0xFF, 0xFF);
            g.fillRoundRect(5, y - 1, (screenWidth >> 1) - 5 - 5, this.menuRowHeight - 2, 5, 5);
            g.fillRoundRect((screenWidth >> 1) + 5, y - 1, (screenWidth >> 1) - 5 - 5, this.menuRowHeight - 2, 5, 5);
            if (0 == selectedIndex) {
                applyFontStyle(1);
            } else {
                applyFontStyle(2);
            }
            drawStyledText(g, itemNames[0], screenWidth >> 2, y - 2, 17, false);
            if (1 == selectedIndex) {
                applyFontStyle(1);
            } else {
                applyFontStyle(2);
            }
            drawStyledText(g, itemNames[1], (3 * screenWidth) >> 2, y - 2, 17, false);
        }
    }

    /**
     * Positions are in 85 px cells, grouped four cells per tile, three tiles per row, numbered
     * from 1. Example: objectX 400 and objectY 700 give column 1 + (4 >> 2) = 2 and row (8 >>
     * 2) = 2, so tile 2 + 6 = 8.
     */
    static int tileIndex(int index) {
        int column = 1 + ((objectX[index] / 85) >> 2);
        return column + (((objectY[index] / 85) >> 2) * 3);
    }
    
    private void paintCellInfo(Graphics g, boolean showName, int x, int y) {
        applyFontStyle(0);
        int labelX = x + sprites[13].getFrameWidth(0);
        int midWidth = sprites[13].getFrameWidth(1);
        int barWidth = midWidth + sprites[13].getFrameWidth(2);
        if (labelSlide == 0) {
            if (currentIndex == -1 || !showName) {
                sprites[13].draw(g, labelX, y, 3, 0);
                if (showName) {
                    int row = (cellY + ((cursorY - offsetY) / 85)) >> 2;
                   
                    int rowStart = 3 * row;
                    
                    int cellNumber = rowStart + 1;
                    if (cellNumber > 9) {
                        cellNumber -= 3;
                    }
                    if (cellX >= 0) {
                        cellNumber += (cellX + ((cursorX - offsetX) / 85)) >> 2;
                    }
                    drawText(g, String.valueOf(cellNumber), 2 + labelX, 23 + y, 6);
                }
            } else {
                sprites[13].draw(g, (labelX - 2) + 0, y, 1, 0);
                sprites[13].draw(g, ((labelX - 2) + 0) + midWidth, y, 2, 0);
                sprites[13].draw(g, ((labelX - 2) + 0) + barWidth, y, 3, 0);
                int nameId = buildingTable[currentIndex][1];
                String name = getText(nameId);
                if (marqueeRange > 0) {
                    // The marquee scroll is clamped to 0..marqueeRange before drawing.
                    int scroll = marqueeOffset > marqueeRange ? marqueeRange : marqueeOffset < 0 ? 0 : marqueeOffset;
                    if (scroll >= 0) {
                        int clipHeight = 2 + currentFont.getHeight();
                        int clipX = labelX + 2;
                        g.setClip(clipX, (y + ((47 - clipHeight) >> 1)), barWidth, clipHeight);
                        drawText(g, name, clipX - scroll, y + 23, 6);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                } else {
                    drawText(g, name, labelX + 2, y + 23, 6);
                }
                Game.selectFont(1);
                applyFontStyle(0);
                drawText(g, getText(buildingTypes[buildingTable[currentIndex][0]][6]), labelX + midWidth, y + 31, 17);
                Game.selectFont(2);
            }
        } else {
            // While labelSlide is nonzero the bar slides left by a table offset picked by slideStep. A
            // segment is skipped once the slide has passed its width.
            int slide = labelSlide == 1 ? closeOffsets[slideStep] : openOffsets[slideStep];
            if (slide < midWidth) {
                sprites[13].draw(g, labelX - slide, y, 1, 0);
            }
            if (slide < barWidth) {
                sprites[13].draw(g, (labelX - slide) + midWidth, y, 2, 0);
            }
            sprites[13].draw(g, (labelX - slide) + barWidth, y, 3, 0);
        }
        sprites[14].draw(g, x + 7, y + 11, 0);
        if (clockAngle != 0) {
            g.setColor(0xFF, 0, 0);
            g.fillArc((x + 24) - 18, (y + 28) - 18, 36, 36, 90, clockAngle);
        }
        if (travelAngle != 0) {
            g.setColor(0xFF, 0xFF, 0);
            g.fillArc((x + 24) - 18, (y + 28) - 18, 36, 36, 90 + clockAngle, travelAngle);
        }
        if (actionAngle != 0) {
            g.setColor(0, 0xFF, 0);
            g.fillArc((x + 24) - 18, (y + 28) - 18, 36, 36, 90 + clockAngle + travelAngle, actionAngle);
        }
        sprites[13].draw(g, x, y, 0, 0);
        if (labelSlide == 0 && currentIndex >= 0) {
            // Rank is column 3 of the building row minus 7; only 0..4 draws marks, and rank + 1 of
            // them. Even ranks use rankMarks row 0 (5 coordinate pairs) and odd ranks row 1 (4
            // pairs), so the largest even rank 4 and odd rank 3 stay within their rows.
            int rank = buildingTable[currentIndex][3] - 7;
            if (rank >= 0 && rank < 5) {
                int[] marks = rankMarks[rank & 1];
                for (int mark = 0; mark <= rank; mark++) {
                    sprites[5].draw(g, x + marks[mark << 1], y + marks[(mark << 1) + 1], 2, 1536);
                }
            }
        }
        drawText(g, gameState.getTimeText(), x + 26, (y + 52) - 2, 17);
    }
    final int paintHeader(Graphics g, int x, int y) {
        
        int h = sprites[18].getHeight();
        y = y + ((screenHeight - 13 - h) >> 1);
        if (y < 5) {
            y = 5;
        }
        sprites[18].draw(g, x, y, 0);
        return y;
    }
    
    final void paintStats(Graphics g, int screenW) {
        int spriteW = sprites[18].getWidth();
        int x = screenW - spriteW - 5;
        int y = paintHeader(g, x, 0);
        
        Game.selectFont(0);
        applyFontStyle(0);
        drawStyledText(g, getText(447), x + (spriteW >> 1), y + 40, 17, false);

        Game.selectFont(2);
        applyFontStyle(0);
        y += 50;
        
        drawStyledText(g, getText(280), x + 6, y, 20, false);
        int valT = gameState.getVitality();
        if (vitalityDelta != 0) {
             applyFontStyle(vitalityDelta > 0 ? 5 : 6);
        }
        if (valT == GameState.STAT_MAX && (this.deltaCountdown == 0 || vitalityDelta == 0)) applyFontStyle(3);
        // The shown value lags the real one by delta * deltaCountdown / 60, so it counts toward the
        // real value as deltaCountdown runs down. Example: delta 30 with deltaCountdown 60 shows value -
        // 30. Style 5 marks a gain, 6 a loss, and 3 a value resting at the 1000 cap.
        drawStyledText(g, String.valueOf(valT - (vitalityDelta * this.deltaCountdown) / 60), x + spriteW - 6, y, 24, false);
        y += 15;
        
        applyFontStyle(0);
        drawStyledText(g, getText(281), x + 6, y, 20, false);
        int valF = gameState.getMorale();
        if (moraleDelta != 0) {
            applyFontStyle(moraleDelta > 0 ? 5 : 6);
        }
        if (valF == GameState.STAT_MAX && (this.deltaCountdown == 0 || moraleDelta == 0)) applyFontStyle(3);
        drawStyledText(g, String.valueOf(valF - (moraleDelta * this.deltaCountdown) / 60), x + spriteW - 6, y, 24, false);
        y += 15;
        
        applyFontStyle(0);
        drawStyledText(g, getText(282), x + 6, y, 20, false);
        int valE = gameState.getSkill();
        if (skillDelta != 0) {
            applyFontStyle(skillDelta > 0 ? 5 : 6);
        }
        if (valE == GameState.STAT_MAX && (this.deltaCountdown == 0 || skillDelta == 0)) applyFontStyle(3);
        drawStyledText(g, String.valueOf(valE - (skillDelta * this.deltaCountdown) / 60), x + spriteW - 6, y, 24, false);
        y += 15;
        
        applyFontStyle(0);
        drawStyledText(g, getText(283), x + 6, y, 20, false);
        int valH = gameState.debt;
        if (debtDelta != 0) {
            applyFontStyle(6);
        }
        // Debt always uses the loss style while it animates, whatever the sign of debtDelta.
        int sub = (debtDelta * this.deltaCountdown) / 60;
        drawStyledText(g, formatNumber(valH - sub, 1), x + spriteW - 6, y, 24, false);
        y += 15;
        
        applyFontStyle(0);
        drawStyledText(g, getText(304), x + (spriteW >> 1), y, 17, false);
        y += 15;
        int valJ = gameState.money;
        if (moneyDelta != 0) {
            applyFontStyle(moneyDelta > 0 ? 5 : 6);
        }
        drawStyledText(g, formatNumber(valJ - (moneyDelta * this.deltaCountdown) / 60, 0), x + (spriteW >> 1), y, 17, false);
    }

    // ===================== Draw routines =====================

    private void drawMarks(Graphics graphics) {
        int mode = counters[1];
        int stage = counters[2];
        // screen position of the current location (cells are 85 pixels wide)
        int baseX = objectX[gameState.location] - cellX * 85 + offsetX;
        int baseY = objectY[gameState.location] - cellY * 85 + offsetY;
        int markSize = sprites[5].getFrameWidth(4);

        if (mode == 0) {
            sprites[5].draw(graphics, baseX + pathX[stage], baseY + pathY[stage], 4, 0);
            if (stage < 3) {
                graphics.setClip(baseX + pathX[stage], baseY + pathY[stage], markSize, markSize);
                sprites[9].draw(graphics, baseX, baseY, 12, 0);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                return;
            }
        } else {
            int endX = baseX + pathX[pathX.length - 1];
            int endY = baseY + pathY[pathY.length - 1];

            if (mode == 1) {
                sprites[5].draw(graphics, endX, endY, 4, 0);
                return;
            }

            // eight marks around the end point
            for (int dir = 0; dir < 8; dir++) {
                int dx;
                int dy;
                if (dir % 2 == 0) {
                    if (dir % 4 == 0) {
                        dx = 0;
                        dy = (1 - (dir >> 1)) * -markSize;
                    } else {
                        dx = (2 - (dir >> 1)) * -markSize;
                        dy = 0;
                    }
                } else {
                    int diagX = dir < 4 ? -markSize : markSize;
                    int diagY = dir != 1 && dir != 7 ? markSize : -markSize;

                    dx = diagX * 10 / 14;
                    dy = diagY * 10 / 14;
                }

                if (mode == 2 && stage == 1) {
                    dx = dx * 9 >> 3;
                    dy = dy * 9 >> 3;
                } else {
                    int spread;
                    if (mode == 4 && (spread = stage - (dir << 1) + 1) > 0) {
                        dx += dx * spread * spread >> 2;
                        dy += dy * spread * spread >> 2;
                    }
                }

                sprites[5].draw(graphics, endX + dx, endY + dy, 4, 0);
            }
        }
    }

    private void drawTitle(Graphics graphics) {
        int stage = counters[2]; // stage

        selectFont(2);
        applyFontStyle(0);

        String title;
        int length = (title = GameCanvas.getText(275)).length();
        int width = measureText(2, title);

        int shown = stage;
        if (stage > length) {
            shown = length;
        }

        String visible = title.substring(0, shown);

        int y = GameCanvas.screenHeight - 10 >> 1;
        int x = GameCanvas.screenWidth - width >> 1;

        drawStyledText(graphics, visible, x, y, 20, false);

        if (stage >= shown + 6) {
            y += 15;

            sprites[10].draw(graphics, x - 10, y, cursorAnim / 3, 5120);
            sprites[5].draw(graphics, x - 10, y, 6, 5120);

            sprites[10].draw(graphics, x + width + 10, y, cursorAnim / 3, 5120);
            sprites[5].draw(graphics, x + width + 10, y, 6, 5120);

            return;
        }

        for (int i = 0; i < length >> 1; i++) {
            int age;
            if ((age = stage - (i << 1)) >= 0 && age < 8) {
                int starX = x + width * i / (length >> 1) - age * 5;
                sprites[5].draw(graphics, starX, y - age * 8 + age * 3 * age, age < 3 ? 2 : 1, 0);
            }
        }
    }

    private void drawScore(Graphics graphics) {
        int stage = counters[2]; // stage
        int baseX = objectX[gameState.location] - cellX * 85 + offsetX;
        int baseY = objectY[gameState.location] - cellY * 85 + offsetY;
        int curveLength = curveX.length;
        int stepX = buildingTypes[buildingTable[currentIndex][0]][0] / 9;
        int height = buildingTypes[buildingTable[currentIndex][0]][1];

        sprites[19].draw(graphics, baseX + stepX + (curveX[stage % curveLength] << 1),
                baseY + height * 30 / 85 - (curveY[stage % curveLength] << 1), stage / curveLength % 3, 0);

        if (stage > 3) {
            sprites[19].draw(graphics, baseX + stepX * 4 + (curveX[(stage - 3) % curveLength] << 1),
                    baseY + height * 20 / 85 - (curveY[(stage - 3) % curveLength] << 1), 2 - (stage - 3) / curveLength % 3, 0);
        }

        if (stage > 6) {
            sprites[19].draw(graphics, baseX + stepX * 6 + (curveX[(stage - 6) % curveLength] << 1),
                    baseY + height * 35 / 85 - (curveY[(stage - 6) % curveLength] << 1), (stage - 6) / curveLength % 3, 0);
        }

        int phase = stage >> 1;

        // The 47 px panel (rowHeight + 40) is centred in the lower half, less 26 px. With a
        // screen height of 208: 104 + (104 - 73) / 2 = 119.
        int panelY = (GameCanvas.screenHeight >> 1)
                + ((GameCanvas.screenHeight >> 1) - 26 - (rowHeight + 15 + 20 + 5) >> 1);

        drawFrame(graphics, GameCanvas.screenWidth - 151 >> 1, panelY, 151, rowHeight + 15 + 20 + 5);

        selectFont(1);
        applyFontStyle(2);

        int textY = rowHeight;

        String caption = GameCanvas.getText(214);

        drawStyledText(graphics, caption, GameCanvas.screenWidth >> 1, panelY + textY, 17, false);

        // difficulty stars on both sides of the caption
        int difficulty = buildingTable[gameState.location][3] - 7 + 1;
        int starWidth = sprites[5].getFrameWidth(2) + 1 >> 1;
        int starHeight = sprites[5].getFrameHeight(2) + 1 >> 1;
        int starY = textY + (starHeight * 3 - 15 >> 1);
        int captionMargin = 151 - measureText(1, caption) >> 1;
        int starX = (captionMargin - (starWidth << 2) >> 1) + (GameCanvas.screenWidth - 151 >> 1);

        if (difficulty > 3) {
            starY -= starHeight >> 1;
        }

        for (int i = 0; i < 3; i++) {
            if (i == 1) {
                if (difficulty == 1) {
                    break;
                }

                if (difficulty == 2) {
                    continue;
                }
            }

            sprites[5].draw(graphics, starX + starWidth * i, panelY + starY, 2, 0);
            sprites[5].draw(graphics, GameCanvas.screenWidth - starX - (starWidth << 1) - starWidth * i, panelY + starY, 2, 0);
        }

        if (difficulty > 3) {
            difficulty -= 3;

            int secondRowY = starY + starHeight;

            for (int i = 0; i < difficulty; i++) {
                sprites[5].draw(graphics, starX + (starWidth + 1 >> 1) + starWidth * i, panelY + secondRowY, 2, 0);
                sprites[5].draw(graphics, GameCanvas.screenWidth - starX - (starWidth << 1) - (starWidth + 1 >> 1) - starWidth * i,
                        panelY + secondRowY, 2, 0);
            }
        }

        int newCount = 0;
        int rowY = rowHeight + 15 + 2;
        int pipWidth = starWidth + 1 >> 1;
        int oldCount = gameState.slots[activeSlots[0]][1];
        boolean dropping = false;
        boolean won = counters[0] == 3;

        if (phase != 1 && phase != 3 && phase != 5) {
            if (phase > 6 && phase <= oldCount + 6) {
                newCount = phase - 6;
                oldCount -= newCount;
            } else if (phase > oldCount + 6) {
                if (won) {
                    newCount = gameState.slots[activeSlots[0]][2];
                } else {
                    newCount = gameState.slots[activeSlots[0]][3];
                }

                if (newCount != oldCount) {
                    dropping = true;
                }
            }
        } else {
            oldCount = 0;
        }

        int leftX = (53 - pipWidth * 8 >> 1) + (GameCanvas.screenWidth - 151 >> 1);

        sprites[5].draw(graphics, leftX, panelY + rowY, 1, 0);

        for (int i = 0; i < oldCount; i++) {
            sprites[5].draw(graphics, leftX + 22 + pipWidth * i, panelY + rowY, 2, 0);
        }

        int rightX = (53 - pipWidth * 8 >> 1) + (GameCanvas.screenWidth >> 1);

        sprites[5].draw(graphics, rightX, panelY + rowY, won ? 3 : 4, 0);

        for (int i = 0; i < newCount; i++) {
            sprites[5].draw(graphics, rightX + 22 + pipWidth * i, panelY + rowY, 2, 0);
        }

        // lost pips fall out of the panel
        if (dropping) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, panelY + rowHeight + 15 + 20 + 5 - 2);

            for (int i = newCount; i < oldCount; i++) {
                sprites[5].draw(graphics, rightX + 22 + pipWidth * i,
                        panelY + rowY + (starHeight >> 1) * (phase - 6 - oldCount), 2, 0);
            }

            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    private void drawStrings(Graphics graphics) {
        selectFont(2);
        applyFontStyle(0);

        int baseX = objectX[gameState.location] - cellX * 85 + offsetX;
        int baseY = objectY[gameState.location] - cellY * 85 + offsetY;
        int width = buildingTypes[buildingTable[currentIndex][0]][0];
        int rightX = baseX + width;

        sprites[16].draw(graphics, rightX - 35, baseY - 24, 0);
        int icon = sleepIconFrames[iconIndex];
        sprites[5].draw(graphics, rightX - 15, baseY - 8, icon, 1536);

        int textX = rightX - width;

        int first;
        if ((first = counters[1]) > -1) {
            int step = first / 3;
            drawText(graphics, "Z", textX + curveX[step], baseY - curveY[step], 20);
        }

        int second;
        if ((second = counters[2]) > -1) {
            int step = second / 3;
            drawText(graphics, "Z", textX + curveX[step], baseY - curveY[step], 20);
        }
    }

    private void drawAreas(Graphics graphics) {
        int stage = counters[2]; // timer/count/stage
        int type = buildingTable[currentIndex][0];
        int centerX = objectX[gameState.location] + (buildingTypes[type][0] >> 1) - cellX * 85 + offsetX;
        int bottomY = objectY[gameState.location] + buildingTypes[type][1] - cellY * 85 + offsetY;

        for (int i = 0; i < 9; i++) {
            if (i == 5) {
                if (stage - i >= 0 && stage - i < 10) {
                    flashSprite.draw(graphics, centerX, bottomY, stage - i, 5120);
                }
            } else {
                if (stage - i >= 0 && stage - i < 5) {
                    extraSprite.draw(graphics, centerX + sparkX[i], bottomY - sparkY[i], stage - i, 5120);
                }

                if (i == 2 && stage - i >= 0 && stage - i < 5) {
                    extraSprite.draw(graphics, centerX + sparkX[5], bottomY - sparkY[5], stage - i, 5120);
                }

                if (i >= 6 && stage - i >= 0 && stage - i < 5) {
                    extraSprite.draw(graphics, centerX - sparkX[i], bottomY - sparkY[i], stage - i, 5120);
                }
            }
        }
    }

    // Draws the 3x3 area map with the location markers, the cursor, the player and the locked cells.
    private void drawCursors(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        selectFont(1);
        applyFontStyle(0);

        int mapX = GameCanvas.screenWidth - 154 >> 1;
        int space = GameCanvas.screenHeight - 154 - 5 - 15;

        space -= 15;

        int titleHeight = getFontMetric(2);
        int mapY;

        if (space < titleHeight) {
            mapY = 5;
        }
        else
        {
            selectFont(2);
            applyFontStyle(0);

            String text = GameCanvas.getText(414);
            drawText(graphics, text, GameCanvas.screenWidth >> 1, 0, 17);
            mapY = space + titleHeight >> 1;
        }

            //
            // map background
            //
        graphics.setColor(138, 138, 138);
        graphics.fillRect(
                mapX,
                mapY,
                154,
                154);

            //
            // location markers
            //
        for (int i = objectX.length - 1; i >= 0 ; i--)
        {
            int type;
            int col;
            int size;

            switch (type = buildingTable[i][0])
            {
                case 1:
                    col = 0xf8abab;
                    size = 2;
                    break;

                case 15:
                    col = 0xfed166;
                    size = 4;
                    break;

                case 3:
                    col = 0xf8abab;
                    size = 5;
                    break;

                case 12:
                    col = 0xb2b2b2;
                    size = 8;
                    break;

                case 13:
                    col = 0xaa79b4;
                    size = 6;
                    break;

                case 14:
                    col = 0x9ee3a1;
                    size = 4;
                    break;

                case 0:
                    col = 0x9ee3a1;
                    size = 6;
                    break;

                case 5:
                    col = 0xf8abab;
                    size = 8;
                    break;

                case 11:
                    col = 0xfed166;
                    size = 6;
                    break;

                case 6:
                    col = 0xf8abab;
                    size = 3;
                    break;

                case 2:
                    col = 0xf9fcac;
                    size = 4;
                    break;

                case 4:
                    col = 0x9492c0;
                    size = 6;
                    break;

                default:
                    col = 0xf9fcac;
                    size = type - 2 + 2;
                    break;
            }

            graphics.setColor( 0x000000 );
            graphics.fillRect(
                    mapX + objectX[i] * 154 / 1020 - 1,
                    mapY + objectY[i] * 154 / 1020 - 1,
                    size + 2,
                    size + 2);

            graphics.setColor( col );
            graphics.fillRect(
                    mapX + objectX[i] * 154 / 1020,
                    mapY + objectY[i] * 154 / 1020,
                    size,
                    size
                );
        }

            //
            // grid lines
            //
        graphics.setColor( 0 );
        graphics.drawLine( mapX, mapY + 51 - 1, mapX + 154, mapY + 51 - 1);
        graphics.drawLine( mapX, mapY + 102 - 1, mapX+ 154, mapY + 102 - 1);

        graphics.drawLine( mapX + 51, mapY, mapX + 51, mapY + 154);
        graphics.drawLine( mapX + 102, mapY, mapX + 102, mapY + 154);

        selectFont(1);
        applyFontStyle(0);

        for (int i = 0; i < 9; i++) {
            drawText( graphics, String.valueOf(i + 1), mapX + i % 3 * 51, mapY + i / 3 * 51, 20);
        }

        sprites[15].draw(graphics, mapX + (mapCol * 51), mapY + (mapRow * 51), 0, 0);
        sprites[15].draw(graphics, mapX + ((mapCol + 1) * 51), mapY + ((mapRow + 1) * 51), 1, 0);

        int l = objectY[gameState.location] * 3 / 1020;
        int col = objectX[gameState.location] * 3 / 1020;

        sprites[22].draw(graphics, mapX + 25 + col * 51, mapY + (l + 1) * 51, gameState.pose, 5120);

        int lockInsetX = 51 - sprites[5].getFrameWidth(13) >> 1;
        int lockInsetY = 51 - sprites[5].getFrameHeight(13)  >> 1;

        boolean[] redCells = new boolean[9];
        boolean[] pulsatingCells = new boolean[9];

        if (gameState.unlockedAreas < 4) {
            redCells[0] = redCells[1] = redCells[2] = redCells[5] = redCells[8] = true;
        }
        if (gameState.unlockedAreas < 3) {
            redCells[4] = redCells[7] = true;
        }
        if (gameState.unlockedAreas < 2) {
            redCells[3] = true;
        }

        int v = counters[2];

        if ((state == STATE_RESULT) && (counters[0] == 9)) {

            if (gameState.unlockedAreas == 4) {
                pulsatingCells[0] = pulsatingCells[1] = pulsatingCells[2] = pulsatingCells[5] = pulsatingCells[8] = true;
            }
            else if (gameState.unlockedAreas == 3) {
                pulsatingCells[4] = pulsatingCells[7] = true;
            }
            else if (gameState.unlockedAreas == 2) {
                pulsatingCells[3] = true;
            }
            else if (gameState.unlockedAreas == 1) {
                pulsatingCells[6] = true;
            }
        }

        int clipX, clipY, clipWidth, clipHeight;

        clipX = graphics.getClipX( );
        clipY = graphics.getClipY( );
        clipWidth = graphics.getClipWidth( );
        clipHeight = graphics.getClipHeight( );

        int tileWidth = sprites[24].getWidth();
        int tileHeight = sprites[24].getHeight();

        for( int k = 0; k < 9; k++ )
        {
            if ( !( redCells[k] || pulsatingCells[k] ))
                continue;

            //
            // cover the cell, unless it is already falling away
            //
            if (( !pulsatingCells[k] ) || ( v <= 10 )) {
                graphics.setClip( mapX + k % 3 * 51, mapY + k / 3 * 51, 51, 51 );

                for( int dy = 0; dy < 51; dy += tileHeight ) {
                    for (int dx = 0; dx < 51; dx += tileWidth) {
                        sprites[24].draw( graphics, mapX + dx + k % 3
                                * 51, mapY + dy + k / 3 * 51, 0 );
                    }
                }
            }

            //
            // lock icon
            //
            int offsetX = 0;
            int offsetY = 0;

            if (pulsatingCells[k]) {

                if( v < 10 )
                    offsetY = randomRange(-1, 2);
                else
                {
                    graphics.setClip(mapX, mapY, 154, 154);
                    int fall = v - 10;
                    offsetY = fall * -10 + (fall * 5 * fall >> 1);
                }
            }

            if (( animDelay > 0 ) && ( animStep == k ))
            {
                offsetX = randomRange(-1, 2);
                offsetY = randomRange(-1, 2);
            }
            sprites[5].draw( graphics, mapX + lockInsetX + offsetX + k % 3
                    * 51, mapY + lockInsetY + offsetY + k / 3 * 51, 13, 0);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        drawText( graphics, GameCanvas.getText(419),
                GameCanvas.screenWidth >> 1, mapY + 154 + 5,
                17);
    }

   // Redraws the tile background after the view moved by the given number of tiles.
   private void scrollBy(int columnDelta, int rowDelta) {
      if (this.backgroundImage == null) {
         this.cols = (screenWidth + 85 - 1) / 85 + 1;
         this.rows = (screenHeight + 85 - 1) / 85 + 1;
         this.backgroundImage = Image.createImage(this.cols * 85, this.rows * 85);
         // a shift wider than the buffer forces a full redraw
         columnDelta = this.cols + 1;
         rowDelta = 0;
      }

      if (columnDelta != 0 && rowDelta != 0) {
         this.scrollBy(columnDelta, 0);
         this.scrollBy(0, rowDelta);
      } else {
         if (columnDelta != 0 || rowDelta != 0) {
            Graphics g = this.backgroundImage.getGraphics();
            int columns = this.cols;
            int rows = this.rows;
            Sprite.setClip(0, 0, this.cols * 85, this.rows * 85);
            boolean overlay;
            if (!this.gameState.mapOverlay && !this.gameState.travelOverlay && !this.gameState.selectOverlay) {
               overlay = false;
            } else {
               overlay = true;
            }

            if (overlay) {
               g.setColor(0);
               g.fillRect(0, 0, columns * 85, rows * 85);
            } else {
               int row = this.cellY;
               short[] rowTiles = null;

               for(int y = 0; y < rows; ++y) {
                  boolean rowInMap;
                  if (row >= 0 && row < 12) {
                     rowInMap = true;
                  } else {
                     rowInMap = false;
                  }

                  if (rowInMap) {
                     rowTiles = tileMap[row];
                  }

                  for(int x = 0; x < columns; ++x) {
                     this.sprites[6].draw(g, x * 85, y * 85, 0);
                     if (rowInMap && this.cellX + x >= 0 && this.cellX + x < 12) {
                        this.sprites[128 + rowTiles[this.cellX + x] - 121].draw(g, x * 85, y * 85, 0);
                     } else {
                        this.sprites[7].draw(g, x * 85, y * 85, 0);
                     }
                  }

                  ++row;
               }
            }

            int top = this.cellY * 85;
            int bottom = (this.cellY + rows) * 85;
            int left = this.cellX * 85;
            int right = (this.cellX + columns) * 85;

            for(int index = 0; index < this.sortedIndex.length; ++index) {
               int objectIndex = this.sortedIndex[index];
               int objectTop = objectY[objectIndex];
               int type = buildingTable[objectIndex][0];
               // This is an overlap test in map pixels, with buildingTypes[type][0] as width and
               // [1] as height. Objects that only touch the buffer's edge are skipped.
               if (top < objectTop + buildingTypes[type][1] && right > objectX[objectIndex] && bottom > objectTop && left < objectX[objectIndex] + buildingTypes[type][0]) {
                  this.sprites[9].draw(g, objectX[objectIndex] - this.cellX * 85, objectTop - this.cellY * 85, type, 0);
                  if (overlay && type != 3 && !this.gameState.isVisited(objectIndex)) {
                     this.sprites[5].draw(g, objectX[objectIndex] + (buildingTypes[type][0] >> 1) - this.cellX * 85, objectTop + buildingTypes[type][1] - this.cellY * 85, 13, 4096);
                  }
               }

               // objects are ordered by y, so nothing further down is visible
               if (bottom < objectTop) {
                  break;
               }
            }

            Sprite.resetClip();
         }

      }
   }

   private void updateFocus() {
      // The cursor starts at the screen centre; centerView then shifts it by any clamping.
      this.cursorX = screenWidth >> 1;
      this.cursorY = screenHeight >> 1;
      int type = buildingTable[currentIndex][0];
      int centerX = objectX[currentIndex] + (buildingTypes[type][0] >> 1);
      int centerY = objectY[currentIndex] + (buildingTypes[type][1] >> 1);
      this.centerView(centerX, centerY);
      targetX = centerX;
      targetY = centerY;
      targetHalfHeight = buildingTypes[type][1] >> 1;
      if (this.gameState.location != currentIndex) {
         this.gameState.location = currentIndex;
         this.locationChanged = true;
      } else {
         this.locationChanged = false;
      }

   }

   private static int xOf(int index) {
      return objectX[index];
   }

   private static int yOf(int index) {
      return objectY[index];
   }

   // Centers the view on the given map point, clamped to the map bounds.
   private void centerView(int x, int y) {
      int viewLeft = x - (screenWidth >> 1);
      int viewTop = y - (screenHeight >> 1);
      int wantedLeft = viewLeft;
      int wantedTop = viewTop;
      if (viewLeft < 0) {
         viewLeft = 0;
      }

      if (viewLeft + screenWidth > maxScrollX) {
         viewLeft = maxScrollX - screenWidth;
      }

      if (viewTop + screenHeight - 13 > 1020) {
         viewTop = 1020 - screenHeight + 13;
      }

      if (viewTop < minScrollY) {
         viewTop = minScrollY;
      }

      this.cursorX += wantedLeft - viewLeft;
      this.cursorY += wantedTop - viewTop;
      int oldColumn = this.cellX;
      int oldRow = this.cellY;
      if (viewLeft < 0) {
         // Java division truncates toward zero, so subtracting 84 first rounds down for negative
         // positions. For example, viewLeft -10 gives column -1 and offsetX 10 - 85 = -75.
         this.cellX = (viewLeft - 85 + 1) / 85;
         this.offsetX = -viewLeft % 85 - 85;
      } else {
         this.cellX = viewLeft / 85;
         this.offsetX = -(viewLeft % 85);
      }

      // Any negative viewTop maps to row -1. For example, viewTop -20 gives offsetY 20 - 85 =
      // -65.
      if (viewTop < 0) {
         this.cellY = -1;
         this.offsetY = -viewTop - 85;
      } else {
         this.cellY = viewTop / 85;
         this.offsetY = -(viewTop % 85);
      }

      this.scrollBy(this.cellX - oldColumn, this.cellY - oldRow);
   }

   public static int getCurrentObjectAttribute() {
      int type = buildingTable[currentIndex][0];
      return buildingTypes[type][5];
   }

   public final Image getScreenBuffer() {
      bufferHeight = screenHeight - 20;
      if (this.screenBuffer == null) {
         this.screenBuffer = Image.createImage(screenWidth, screenHeight);
      }

      return this.screenBuffer;
   }

   // Formats an amount of money; flag 1 abbreviates large amounts, flag 2 omits the '$'.
   public final String formatNumber(int amount, int flags) {
      int decimalSeparator = 46;
      int groupSeparator = 44;
      if (localeCodes[languageIndex].compareTo("en-GB") != 0 && localeCodes[languageIndex].compareTo("en-US") != 0) {
         decimalSeparator = 44;
         groupSeparator = 46;
      }

      boolean negative = false;
      if (amount < 0) {
         amount = -amount;
         negative = true;
      }

      boolean fullFormat = true;
      StringBuffer buffer = new StringBuffer();
      if ((flags & 1) > 0) {
         int fraction;
         if (amount >= 1000000) {
            fraction = amount / 10000 % 100;
            amount /= 1000000;
            StringBuffer result;
            result = buffer.append(amount);
            if (fraction > 0) {
               result = result.append((char)decimalSeparator).append(GameState.padNumber(fraction, 2));
            }

            buffer = result.append(getText(277));
            fullFormat = false;
         } else if (amount >= 10000) {
            amount /= 1000;
            buffer = buffer.append(amount).append(getText(278));
            fullFormat = false;
         } else if (amount >= 1000 && screenWidth <= 132) {
            fraction = amount / 1000;
            int hundreds = amount % 1000 / 100;
            amount /= 1000;
            buffer.append(fraction);
            buffer.append((char)decimalSeparator);
            buffer.append(hundreds);
            buffer.append(getText(278));
            fullFormat = false;
         }
      }

      if (fullFormat) {
         while(amount > 999) {
            buffer = buffer.insert(0, GameState.padNumber(amount % 1000, 3));
            buffer = buffer.insert(0, (char)groupSeparator);
            amount /= 1000;
         }

         buffer = buffer.insert(0, amount);
      }

      if (negative) {
         buffer = buffer.insert(0, '-');
      }

      if ((flags & 2) == 0) {
         buffer = buffer.insert(0, '$');
      }

      return buffer.toString();
   }

   // Reads a little-endian 16-bit value.
   private static short readShort() {
      try {
         return (short)(dataStream.read() + (dataStream.read() << 8));
      } catch (Exception e) {
         return 0;
      }
   }

   // Reads a little-endian 32-bit value.
   private static int readInt() {
      try {
         return dataStream.read() + (dataStream.read() << 8) + (dataStream.read() << 16) + (dataStream.read() << 24);
      } catch (Exception e) {
         return 0;
      }
   }

   private static short[] readShortArray() {
      short[] result = new short[readShort()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (short)readInt();
      }

      return result;
   }

   private static int[] readIntArray() {
      int[] result = new int[readShort()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = readInt();
      }

      return result;
   }

   private static short[][] readShortMatrix() {
      short[][] result = new short[readShort()][];

      for(int i = 0; i < result.length; ++i) {
         result[i] = new short[readShort()];

         for(int j = 0; j < result[i].length; ++j) {
            result[i][j] = (short)readInt();
         }
      }

      return result;
   }

   private static int[][] readIntMatrix() {
      int[][] result = new int[readShort()][];

      for(int i = 0; i < result.length; ++i) {
         result[i] = new int[readShort()];

         for(int j = 0; j < result[i].length; ++j) {
            result[i][j] = readInt();
         }
      }

      return result;
   }

    private void startStage(int cell, int stage, int next) {
        this.slotColumn = cell;
        if (stage > 5) {
            stage = 5;
        }
        if (GameCanvas.persistenceEnabled) {
            this.gameState.prepareStage();
        }
        this.picksRequired = stage;
        cursor = 0;
        this.cursorRow = -1;
        this.topRow = 0;
        moveSlotSelection(1);
        this.busy = false;
        this.finished = false;
        if (stage == 0) {
            this.backState = 103;
            setSoftKeys(0, 3);
            this.firstFilledRow = 0;
            this.lastFilledRow = 4;
            if (GameCanvas.persistenceEnabled) {
                this.cellValues = this.gameState.findSlot(this.cursorRow);
                if (this.cellValues != null) {
                    setSoftKeys(7, 3);
                    this.finished = true;
                    return;
                }
                return;
            }
            return;
        }
        // first and last row that hold a value for this cell
        this.firstFilledRow = -1;
        // lastFilledRow stays -1 when only one row has a value.
        this.lastFilledRow = -1;
        for (int row = 0; row < 5; row++) {
            if (this.gameState.slots[row][this.slotColumn] > 0) {
                if (this.firstFilledRow == -1) {
                    this.firstFilledRow = row;
                } else {
                    this.lastFilledRow = row;
                }
            }
        }
        // State 1021 sends updateTick straight to handleSlotInput. nextState is kept for a later
        // transition.
        state = 1021;
        nextState = next;
        this.backState = STATE_BUILDING_MENU;
        setSoftKeys(1, 3);
    }

    private boolean isTargetReachable() {
        if (currentIndex > -1) {
            if (currentIndex == this.gameState.getActiveBuilding()) {
                return true;
            }
            int idx;
            if ((idx = buildingTable[currentIndex][2]) > -1) {
                short[] sizes = tierRequirements[idx];
                if (this.gameState.upgradingBuilding == currentIndex && this.gameState.upgradeState[0] >= 6 || sizes[0] <= this.gameState.getVitality() && sizes[2] <= this.gameState.getMorale() && sizes[1] <= this.gameState.getSkill()) {
                    int threshold = buildingTable[currentIndex][3] - 7;
                    if (sizes[3] > 0) {
                        int count = 0;
                        for (int j = 0; j < 5; j++) {
                            if (this.gameState.slots[j][1] > threshold) {
                                count++;
                            }
                        }
                        if (count < sizes[3]) {
                            return false;
                        }
                    }
                    int typeIdx = buildingTable[currentIndex][0];
                    int price;
                    // The price is read only when the kind's high nibble is 0x30, so threshold is
                    // used as a venuePrices index only for those kinds. Funds are ignored under the
                    // same upgrade-stage exemption as above.
                    if ((buildingTypes[typeIdx][2] & 0xF0) == 48 && (price = venuePrices[threshold]) > 0 && this.gameState.money < price && (this.gameState.upgradingBuilding != currentIndex || this.gameState.upgradeState[0] < 6)) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
            return true;
        }
        return true;
    }

    private void updateTick() {
        this.cursorAnim++;
        // every third tick record the jittered cursor position in map coordinates
        if (this.cursorAnim % 3 == 0) {
            this.history[this.historyIndex] = this.cursorX + (this.cellX * 85) - this.offsetX + randomRange(-2, 5);
            this.historyIndex++;
            this.history[this.historyIndex] = this.cursorY + (this.cellY * 85) - this.offsetY + randomRange(-2, 5);
            this.historyIndex++;
            if (this.historyIndex >= 20) {
                this.historyIndex = 0;
            }
        }
        if (this.cursorAnim >= 15) {
            this.cursorAnim = 0;
        }
        if (state == 1021) {
            handleSlotInput();
            return;
        }
        this.dragOffset++;
        switch (state) {
            case STATE_MAP:
                int moved = 0;
                if (this.labelSlide != 0) {
                    this.slideStep--;
                    if (this.slideStep == 0) {
                        this.labelSlide = 0;
                        this.marqueeOffset = 0;
                        if (currentIndex != -1) {
                            this.marqueeRange = measureText(2, GameCanvas.getText(buildingTable[currentIndex][1])) - (this.sprites[13].getFrameWidth(1) + this.sprites[13].getFrameWidth(2));
                            if (this.marqueeRange < 0) {
                                this.marqueeRange = 0;
                            }
                        } else {
                            this.marqueeRange = 0;
                        }
                    }
                } else if (this.marqueeRange > 0) {
                    this.marqueeOffset++;
                    // This is a marquee offset. It runs from -5 to marqueeRange + 5 and wraps, giving a
                    // five-step pause at each end. marqueeRange is how far the name text is wider than
                    // the space between the two frames of sprite 13, clamped at 0.
                    if (this.marqueeOffset > this.marqueeRange + 5) {
                        this.marqueeOffset = -5;
                    }
                }
                if (this.hoverIndex != -1) {
                    this.hoverIndex++;
                    if (this.hoverIndex >= 60) {
                        this.hoverIndex = -1;
                    }
                }
                if ((super.keysPressed & 1024) != 0) {
                    enterState(STATE_STATS);
                } else if ((super.keysPressed & 2048) != 0 && this.gameState.unlockedAreas > 0) {
                    enterState(STATE_AREA_MAP);
                }
                if ((super.keysPressed & 135200) != 0 && currentIndex > -1) {
                    int pointX = this.cursorX + (this.cellX * 85) - this.offsetX;
                    int pointY = this.cursorY + (this.cellY * 85) - this.offsetY;
                    int hotX = xOf(currentIndex);
                    int hotY = yOf(currentIndex);
                    int typeIdx = buildingTable[currentIndex][0];
                    if (pointX > hotX && pointY > hotY && pointX < hotX + buildingTypes[typeIdx][0] && pointY < hotY + buildingTypes[typeIdx][1]) {
                        enterState(STATE_BUILDING_MENU);
                    }
                }
                // move the cursor, scrolling the map by whole 85px cells near the screen edges
                if ((super.keysHeld & 8196) != 0) {
                    if (this.cursorY < (GameCanvas.screenHeight + 52) >> 2 && (this.cellY * 85) - this.offsetY > minScrollY) {
                        this.offsetY += 5;
                        if (this.offsetY > 0) {
                            this.offsetY -= 85;
                            this.cellY--;
                            scrollBy(0, -1);
                        }
                        moved = 1;
                    } else if (this.cursorY > 52) {
                        this.cursorY -= 5;
                        moved = 1;
                    }
                } else if ((super.keysHeld & 33024) != 0) {
                    if (this.cursorY > 3 * (GameCanvas.screenHeight >> 2) && (GameCanvas.screenHeight - 13) - this.offsetY < (12 - this.cellY) * 85) {
                        this.offsetY -= 5;
                        if (this.offsetY + (this.rows * 85) < GameCanvas.screenHeight) {
                            this.offsetY += 85;
                            this.cellY++;
                            scrollBy(0, 1);
                        }
                        moved = 1;
                    } else if (this.cursorY < GameCanvas.screenHeight - 26) {
                        this.cursorY += 5;
                        moved = 1;
                    }
                } else if ((super.keysHeld & 65552) != 0) {
                    if (this.cursorX < GameCanvas.screenWidth >> 2 && (this.cellX * 85) - this.offsetX > 0) {
                        this.offsetX += 5;
                        if (this.offsetX > 0) {
                            this.offsetX -= 85;
                            this.cellX--;
                            scrollBy(-1, 0);
                        }
                        moved = 1;
                    } else if (this.cursorX > 0) {
                        this.cursorX -= 5;
                        moved = 1;
                    }
                } else if ((super.keysHeld & 16448) != 0) {
                    if (this.cursorX > 3 * (GameCanvas.screenWidth >> 2) && (this.cellX * 85) - this.offsetX + GameCanvas.screenWidth < maxScrollX) {
                        this.offsetX -= 5;
                        if (this.offsetX + (this.cols * 85) < GameCanvas.screenWidth) {
                            this.offsetX += 85;
                            this.cellX++;
                            scrollBy(1, 0);
                        }
                        moved = 1;
                    } else if (this.cursorX < (GameCanvas.screenWidth - 5) - 5) {
                        this.cursorX += 5;
                        moved = 1;
                    }
                }
                if (moved != 0) {
                    updateSelectedTile();
                    return;
                }
                return;
            case STATE_AREA_MAP:
                if (this.animDelay > 0) {
                    this.animDelay--;
                }
                if ((super.keysPressed & 8196) > 0) {
                    // The lowest row allowed depends on minScrollY. Pushing past the top or right
                    // edge does not move the cursor and instead starts a 20-tick animDelay.
                    if (this.mapRow > (minScrollY + 52) / 340) {
                        this.mapRow--;
                        return;
                    } else {
                        this.animStep = this.mapCol + (3 * (this.mapRow - 1));
                        this.animDelay = 20;
                        return;
                    }
                }
                if ((super.keysPressed & 33024) > 0) {
                    if (this.mapRow < 2) {
                        this.mapRow++;
                        return;
                    }
                    return;
                }
                if ((super.keysPressed & 65552) > 0) {
                    if (this.mapCol > 0) {
                        this.mapCol--;
                        return;
                    }
                    return;
                }
                if ((super.keysPressed & 16448) > 0) {
                    if (this.mapCol < maxScrollX / 340) {
                        this.mapCol++;
                        return;
                    }
                    this.animStep = this.mapCol + 1 + (3 * this.mapRow);
                    this.animDelay = 20;
                    return;
                }
                if ((super.keysPressed & 264192) != 0) {
                    this.animStep = 0;
                    this.animDelay = 0;
                    enterState(STATE_MAP);
                    return;
                }
                if ((super.keysPressed & 135200) != 0) {
                    this.cursorX = GameCanvas.screenWidth >> 1;
                    this.cursorY = GameCanvas.screenHeight >> 1;
                    centerView(170 + (this.mapCol * 340), 170 + (this.mapRow * 340));
                    updateSelectedTile();
                    this.animStep = 0;
                    this.animDelay = 0;
                    enterState(STATE_MAP);
                    return;
                }
                return;
            case 1053:
            case 1054:
                if (!isDelayOver() && (super.keysPressed & 135200) <= 0) {
                    return;
                }
                enterState(STATE_MAP);
                return;
            case STATE_STATS:
                if (this.deltaCountdown > 0) {
                    this.deltaCountdown--;
                }
                if ((super.keysPressed & 1024) != 0) {
                    enterState(STATE_MAP);
                    return;
                } else {
                    handleInput();
                    return;
                }
            case STATE_RESULT:
                int kind = this.counters[0];
                if ((super.keysPressed & 135200) > 0) {
                    if (kind == 7) {
                        if (nextState >= 1000) {
                            enterState(nextState);
                            return;
                        } else {
                            changeState(nextState);
                            return;
                        }
                    }
                    if (kind == 8) {
                        this.animStep = 0;
                        this.animDelay = 0;
                        Sprite.unload(57);
                        this.extraSprite = null;
                        Sprite.unload(59);
                        this.flashSprite = null;
                    }
                    if (kind == 6) {
                        resetRound();
                    }
                    enterState(STATE_MAP);
                    return;
                }
                if (kind == 1) {
                    int sub = this.counters[1];
                    this.counters[2] = this.counters[2] + 1;
                    int tick = this.counters[2];
                    if (sub == 0) {
                        if (tick >= 8) {
                            this.counters[1] = this.counters[1] + 1;
                            this.counters[2] = 0;
                            return;
                        }
                        return;
                    }
                    if (sub == 1) {
                        if (tick >= 3) {
                            this.counters[1] = this.counters[1] + 1;
                            this.counters[2] = 0;
                            return;
                        }
                        return;
                    }
                    if (sub == 2) {
                        if (tick >= 3) {
                            this.counters[1] = this.counters[1] + 1;
                            this.counters[2] = 0;
                            return;
                        }
                        return;
                    }
                    if (sub == 3) {
                        if (tick >= 3) {
                            this.counters[1] = this.counters[1] + 1;
                            this.counters[2] = 0;
                            return;
                        }
                        return;
                    }
                    if (sub == 4 && tick >= 20) {
                        enterState(STATE_MAP);
                        return;
                    }
                    return;
                }
                if (kind == 2) {
                    this.counters[2] = this.counters[2] + 1;
                    if (this.counters[2] >= GameCanvas.getText(275).length() + 6 + 48) {
                        enterState(STATE_MAP);
                        return;
                    }
                    return;
                }
                if (kind == 3 || kind == 4) {
                    this.counters[2] = this.counters[2] + 1;
                    if (this.counters[2] >= 60) {
                        enterState(STATE_MAP);
                        return;
                    }
                    return;
                }
                if (kind == 6) {
                    if (isDelayOver()) {
                        resetRound();
                        enterState(STATE_MAP);
                        return;
                    }
                    if (this.counters[1] >= 0) {
                        this.counters[1] = this.counters[1] + 1;
                    }
                    if (this.counters[2] >= 0) {
                        this.counters[2] = this.counters[2] + 1;
                    }
                    if (this.counters[1] >= curveX.length * 3) {
                        this.counters[1] = -1;
                    }
                    if (this.counters[2] >= curveX.length * 3) {
                        this.counters[2] = -1;
                    }
                    if (this.counters[1] == 24) {
                        this.counters[2] = 0;
                    }
                    if (this.counters[2] == 24) {
                        this.counters[1] = 0;
                    }
                    if (this.cursorAnim % 12 == 0) {
                        this.cursorAnim = 0;
                        this.iconIndex = randomRange(0, sleepIconFrames.length);
                        return;
                    }
                    return;
                }
                if (kind == 7) {
                    // slide in from the right, paying out the remaining travel cost in steps
                    this.counters[2] = this.counters[2] + 1;
                    int pos = this.counters[2];
                    int remaining;
                    if ((remaining = GameCanvas.screenWidth - pos * this.gameState.speed * 3 * 20 / 20) <= GameCanvas.screenWidth / 3) {
                        if (remaining <= (GameCanvas.screenWidth / 3) - 10 * (this.gameState.speed * 3 * 20 / 20)) {
                            if (nextState >= 1000) {
                                enterState(nextState);
                                return;
                            } else {
                                changeState(nextState);
                                return;
                            }
                        }
                        return;
                    }
                    // The travel cost in travelMinutes is paid out evenly over the steps left before the
                    // slide reaches a third of the screen. The step is speed*3 pixels, since
                    // *20/20 cancels. The divisor is those steps plus one, so the last step before
                    // the threshold has divisor 1 and pays whatever is left. Example: width 240,
                    // speed 2, pos 1 gives remaining 234 and divisor 154/6+1 = 26, so 52 becomes a
                    // payment of 2. speed must not be zero.
                    int divisor = ((remaining - (GameCanvas.screenWidth / 3)) / (this.gameState.speed * 3 * 20 / 20)) + 1;
                    int stepY = this.travelAngle / divisor;
                    int stepX = this.travelMinutes / divisor;
                    this.clockAngle += stepY;
                    this.travelAngle -= stepY;
                    this.travelMinutes -= stepX;
                    this.gameState.advanceTime(stepX);
                    this.counters[1] = this.counters[1] + 1;
                    if (this.counters[1] >= 4) {
                        this.counters[1] = 0;
                        return;
                    }
                    return;
                }
                if (kind == 8) {
                    this.counters[2] = this.counters[2] + 1;
                    if (this.counters[2] > 20) {
                        Sprite.unload(57);
                        this.extraSprite = null;
                        Sprite.unload(59);
                        this.flashSprite = null;
                        enterState(STATE_MAP);
                        this.animStep = 0;
                        this.animDelay = 0;
                        return;
                    }
                    this.animStep = randomRange(-2, 3);
                    this.animDelay = randomRange(-2, 3);
                    return;
                }
                if (kind == 9) {
                    this.counters[2] = this.counters[2] + 1;
                    int fall;
                    if ((fall = this.counters[2] - 20) > 0 && (fall * (-10)) + ((fall * 5 * fall) >> 1) > 154) {
                        enterState(STATE_MAP);
                        return;
                    }
                    return;
                }
                return;
            default:
                handleInput();
                return;
        }
    }

    private void updateSelectedTile() {
        int prevIndex = currentIndex;
        int pointX = this.cursorX + (this.cellX * 85) - this.offsetX;
        int pointY = this.cursorY + (this.cellY * 85) - this.offsetY;
        if (currentIndex != -1) {
            short minX = objectX[currentIndex];
            short minY = objectY[currentIndex];
            int type = buildingTable[currentIndex][0];
            if (pointX < minX || pointY < minY || pointX > minX + buildingTypes[type][0] || pointY > minY + buildingTypes[type][1]) {
                currentIndex = -1;
            }
        }
        if (currentIndex == -1) {
            for (int idx = buildingTable.length - 1; idx >= 0; idx--) {
                short minX = objectX[idx];
                short minY = objectY[idx];
                int type = buildingTable[idx][0];
                if (pointX > minX && pointY > minY && pointX < minX + buildingTypes[type][0] && pointY < minY + buildingTypes[type][1]) {
                    currentIndex = idx;
                }
            }
        }
        if (!this.gameState.routeLocked) {
            if (currentIndex != -1) {
                int type = buildingTable[currentIndex][0];
                pointX = objectX[currentIndex] + (buildingTypes[type][0] >> 1);
                pointY = objectY[currentIndex] + (buildingTypes[type][1] >> 1);
            }
            // Manhattan distance to the reference point, scaled by speed
            this.travelMinutes = (pointX > this.targetX ? pointX - this.targetX : this.targetX - pointX) + (pointY > this.targetY ? pointY - this.targetY : this.targetY - pointY);
            this.travelMinutes = (this.travelMinutes << 1) / this.gameState.speed;
            this.travelAngle = scaleToDegrees(this.clockAngle, this.travelMinutes);
        }
        if (prevIndex != currentIndex) {
            if (currentIndex == -1) {
                this.labelSlide = 1;
                this.slideStep = closeOffsets.length - 1;
            } else {
                this.labelSlide = 2;
                this.slideStep = openOffsets.length - 1;
            }
        }
    }

    // white box with a 2px black border and cut corners
    static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(16777215);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(0);
        graphics.fillRect(x + 3, y, width - 6, 2);
        graphics.fillRect(x + 3, y + height - 2, width - 6, 2);
        graphics.fillRect(x, y + 3, 2, height - 6);
        graphics.fillRect(x + width - 2, y + 3, 2, height - 6);
        graphics.fillRect(x + 2, y + 1, 2, 2);
        graphics.fillRect(x + 1, y + 2, 2, 2);
        graphics.fillRect(x + width - 4, y + 1, 2, 2);
        graphics.fillRect(x + width - 3, y + 2, 2, 2);
        graphics.fillRect(x + 2, y + height - 3, 2, 2);
        graphics.fillRect(x + 1, y + height - 4, 2, 2);
        graphics.fillRect(x + width - 4, y + height - 3, 2, 2);
        graphics.fillRect(x + width - 3, y + height - 4, 2, 2);
    }

    public final void layoutPages() {
        if (this.itemCount > 0) {
            int avail;
            if (this.sprites[18] != null) {
                avail = this.sprites[18].getHeight() - 80;
            } else {
                avail = (GameCanvas.screenHeight * 3) >> 2;
            }
            // menuRowHeight must be non-zero.
            this.pageSize = avail / this.menuRowHeight;
            int min = Math.min(this.itemCount, this.pageSize);
            // The free space is spread into equal gaps around the visible items, capped at half
            // menuRowHeight rounded up. Example: avail 180, menuRowHeight 30, 4 items gives (180-120)/5 = 12,
            // under the cap of 15.
            this.rowGap = Math.min((avail - (min * menuRowHeight)) / (min + 1), (menuRowHeight + 1) >> 1);
        } else {
            this.rowGap = 0;
        }
        if (this.frameWidth == 0 && this.itemCount > 0) {
            activateItem();
        }
        // Locked text pages are always 5 rows, and the clearing for a negative selectedIndex is
        // skipped.
        if (this.lockInput) {
            this.pageSize = 5;
            return;
        }
        if (this.selectedIndex < 0) {
            this.items.removeAllElements();
        }
    }

    final void showText(String text, int command) {
        this.lockInput = true;
        this.lastCommand = command;
        setText(text);
        layoutPages();
    }

    final void showTextNoLayout(String text, int command) {
        this.lockInput = true;
        this.lastCommand = command;
        setText(text);
    }

    final void setText(String text) {
        this.items.removeAllElements();
        this.pageStart = 0;
        if (text != null) {
            cachedItems = this.items;
            wrapLines(text, this.textWidth, 1);
        }
    }

	private void paintMenu(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int centerX = screenWidth >> 1;
		int labelX = panelLeft + 10;
		int valueX = panelLeft + panelWidth - 3;
		if (mainState == 100) {
			sprites[4].draw(g, screenWidth >> 1, 0, 1024);
			if (demoMode) {
				selectFont(1);
				applyFontStyle(0);
				int fy = sprites[4].getHeight();
				drawText(g, getText(88), centerX, fy, 17);
			}
		}
		selectFont(2);
		applyFontStyle(0);
		if (heading != null) {
			drawText(g, heading, screenWidth >> 1, 5, 17);
		}
		int scrollY = 0;
		int textY = listTop;
		if (itemCount > 0) {
			for (int idx = pageStart; idx < pageStart + pageSize
					&& idx < itemCount; idx++) {
				int top = textY;
				// The row at index selectedIndex is highlighted, and the thumb is centred on it.
				// Line 113 overrides this when the list is paged.
				if (idx == selectedIndex) {
					scrollY = top + rowGap + (menuRowHeight >> 1);
					applyFontStyle(1);
				} else {
					applyFontStyle(0);
				}
				if (valueTexts[idx] == null) {
					drawText(g, itemNames[idx], centerX, top, 17);
				} else {
					drawText(g, itemNames[idx], labelX, top, 20);
					drawText(g, valueTexts[idx], valueX, top, 24);
				}
				textY += menuRowHeight + rowGap;
			}
			if (pageSize < itemCount) {
				// A paged list places the thumb by the highlighted row, not the page. "+ 146 -
				// 146" cancels out. For example, selectedIndex 3 of 7 items gives 3 * 146 / 6 = 73,
				// then half a row is added.
				scrollY = panelTop + 146 - 146 + selectedIndex * 146
						/ (itemCount - 1) + (menuRowHeight >> 1);
			}
		} else if (!items.isEmpty()) {
			int textCX = (2 + screenWidth + 6) >> 1;
			if (scrollable) {
				scrollY = panelTop + 146 - 146 + pageStart * 146
						/ (items.size() - pageSize) + (fullItemHeight >> 1);
			} else {
				scrollY = panelTop + 146 - 73;
			}
			selectFont(0);
			applyFontStyle(0);
			for (int idx = pageStart; idx < pageStart + pageSize
					&& idx < items.size(); idx++) {
				drawText(g, (String) items.elementAt(idx), textCX,
						textY, 17);
				textY += fullItemHeight + rowGap;
			}
		}

		int arrowY = panelTop + 73;
		sprites[2].draw(g, 8, arrowY, 0, 512);
		sprites[3].draw(g, 2, scrollY, 0, 512);
		sprites[1].draw(g, screenWidth - 2, arrowY, 0, 2560);
		// Maps the thumb's height above the bottom of the 146-pixel track onto a 0..15 scale. For
		// example, scrollY = panelTop + 73 gives 73 * 15 / 146 = 7.
		int yy = (panelTop + 146 - scrollY) * 15 / 146;
		int ff = yy + (randomRange(0, 4) + randomRange(0, 4) - 5);
		if (ff < 0) {
			ff = 0;
		}
		int fakeheight = panelTop + 146 - ff * 146 / 15;
		g.setClip(0, fakeheight, screenWidth, screenHeight - fakeheight);

		sprites[0].draw(g, screenWidth - 2 - 3, arrowY, 0, 2560);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	static int randomRange(int start, int end) {
		return start + ((end - start) * (random.nextInt() & 1023) >> 10);
	}

	private void paintSummary(Graphics g) {
		paintBackground(g, 0, 0);
		String title = getText(68);
		selectFont(2);
		applyFontStyle(0);
		drawText(g, title, screenWidth + 20 >> 1, 4, 17);
		selectFont(1);
		applyFontStyle(2);
		drawText(g, "" + getText(285) + gameState.level,
				screenWidth + 20 >> 1, 34, 17);
		drawText(g, getText(312 + gameState.level % 7),
				screenWidth + 20 >> 1, 50, 17);
		if (gameState.getActiveBuilding() > 0) {
			sprites[5].draw(g, 44, 89, 4, 1536);
			sprites[5].draw(g, 44, 89, 1, 1536);
			drawText(g,
					getText(buildingTable[gameState.getActiveBuilding()][1]),
					60, 82, 20);
			sprites[5].draw(g, 44, 121, 4, 1536);
			drawText(g, "" + gameState.score + getText(286), 60, 114, 20);
			sprites[5].draw(g, 44, 153, 8, 1536);
			drawText(g, "" + GameState.rankNames[gameState.rank - 1]
					+ getText(287), 60, 146, 20);
		} else {
			int cnt = items.size();
			int dy = 82;
			for (int i = 0; i < cnt; i++) {
				drawText(g, (String) items.elementAt(i),
						screenWidth + 20 >> 1, dy, 17);
				dy += 15;
			}
		}
	}

	private void paintPagedList(Graphics g) {
		paintBackground(g, 0, 0);
		String title = getText(36);
		selectFont(2);
		applyFontStyle(0);
		drawText(g, title, screenWidth + 20 >> 1, 4, 17);
		selectFont(1);
		applyFontStyle(2);
		String s;
		// Entries from 20 on use online names, or a numbered placeholder while locked. Entries
		// 0..6 and 7..19 are numbered from 1 under two different texts.
		if (gameState.guitarIndex >= 20) {
			if (gameState.unlockState[gameState.guitarIndex] == 1) {
				s = super.online.customTitles[gameState.guitarIndex - 20];
			} else {
				s = getText(815) + (gameState.guitarIndex - 20 + 1);
			}
		} else if (gameState.guitarIndex < 7) {
			s = getText(302) + (gameState.guitarIndex + 1);
		} else {
			s = getText(303) + (gameState.guitarIndex - 7 + 1);
		}
		drawText(g, s, screenWidth + 20 >> 1, 34, 17);
		if (extraSprite != null) {
			extraSprite.draw(g, screenWidth + 20 >> 1, 152, 0, 4096);
		}
		int cnt = items.size();
		if (cnt > 0) {
			int dy = 130;
			if (pageStart != 0) {
				sprites[5].draw(g, screenWidth + 20 >> 1, 125, 11, 5120);
			}
			for (int i = pageStart; i < pageStart + pageSize
					&& i < items.size(); i++) {
				drawText(g, (String) items.elementAt(i),
						screenWidth + 20 >> 1, dy, 17);
				dy += 16;
			}
			if (pageStart + pageSize < items.size()) {
				sprites[5].draw(g, screenWidth + 20 >> 1,
						dy + 5, 10, 1024);
			}
		}
	}

	private void paintList(Graphics g) {
		paintBackground(g, 0, 0);
		String title = getText(70);
		selectFont(2);
		applyFontStyle(0);
		drawText(g, title, screenWidth + 20 >> 1, 4, 17);
		selectFont(1);
		applyFontStyle(2);
		if (!items.isEmpty()) {
			int dy = 50;
			if (pageStart != 0) {
				sprites[5].draw(g, screenWidth + 20 >> 1, 45, 11, 5120);
			}
			for (int i = pageStart; i < pageStart + pageSize
					&& i < items.size(); i++) {
				drawText(g, (String) items.elementAt(i),
						screenWidth + 20 >> 1, dy, 17);
				dy += 16;
			}
			if (pageStart + pageSize < items.size()) {
				sprites[5].draw(g, screenWidth + 20 >> 1,
						dy + 5, 10, 1024);
			}
		}
	}

	private void paintTitledList(Graphics g) {
		paintBackground(g, 0, 0);
		String title = getText(819);
		selectFont(2);
		applyFontStyle(0);
		drawText(g, title, screenWidth + 20 >> 1, 4, 17);
		selectFont(1);
		applyFontStyle(2);
		if (!items.isEmpty()) {
			int dy = 50;
			if (pageStart != 0) {
				sprites[5].draw(g, screenWidth + 20 >> 1, 45, 11, 5120);
			}
			for (int i = pageStart; i < pageStart + pageSize
					&& i < items.size(); i++) {
				drawText(g, (String) items.elementAt(i),
						screenWidth + 20 >> 1, dy, 17);
				dy += 15;
			}
			if (pageStart + pageSize < items.size()) {
				sprites[5].draw(g, screenWidth + 20 >> 1,
						dy + 5, 10, 1024);
			}
		}
	}

	private void paintItemDetail(Graphics g) {
		paintBackground(g, 0, 0);
		selectFont(2);
		applyFontStyle(0);
		drawText(g, getText(71), screenWidth + 20 >> 1, 4, 17);
		selectFont(1);
		applyFontStyle(2);
		int hintId = cellValues[cursorPhase];
		String hintText;
		// A negative id indexes online.hints with -1 - hintId (so -1 maps to 0) and shows
		// -hintId as its level. Other ids map to text hintId + 130.
		if (hintId < 0) {
			hintText = super.online.hints[-1 - hintId];
		} else {
			hintText = getText(hintId + 130);
		}
		int textWidth = measureText(1, hintText);
		drawText(g, hintText, screenWidth + 20 >> 1, 50, 17);
		String levelStr;
		if (hintId < 0) {
			levelStr = "(" + getText(840) + (-hintId) + ")";
		} else {
			levelStr = "(" + getText(841) + ")";
		}
		int levelWidth = measureText(1, levelStr);
		drawText(g, levelStr, screenWidth + 20 >> 1, 66, 17);
		if (levelWidth > textWidth) {
			textWidth = levelWidth;
		}
		if (cursorPhase > 0) {
			int arrowX = (screenWidth + 20 - textWidth >> 1) - 5;
			sprites[5].draw(g, arrowX, 57, 9, 2560);
		}
		if (cursorPhase < cellValues.length - 1) {
			int arrowX = (screenWidth + 20 + textWidth >> 1) + 5;
			sprites[5].draw(g, arrowX, 57, 12, 512);
		}
		int cnt = items.size();
		if (cnt > 0) {
			int dy = 130;
			for (int i = 0; i < cnt; i++) {
				drawText(g, (String) items.elementAt(i),
						screenWidth + 20 >> 1, dy, 17);
				dy += 15;
			}
		}
	}

	private void paintChecklist(Graphics g) {
		paintBackground(g, 0, 0);
		selectFont(2);
		applyFontStyle(0);
		drawText(g, getText(72), screenWidth + 20 >> 1, 4, 17);
		selectFont(1);
		applyFontStyle(2);
		int dy = 50;
		for (int i = pageStart; i < pageStart + pageSize; i++) {
			if (gameState.progress[i] == 0) {
				sprites[5].draw(g, -2, dy - 3, 1, 0);
			} else if (gameState.progress[i] == i + 1) {
				sprites[5].draw(g, -2, dy - 3, 17, 0);
			} else if (gameState.progress[i] <= i) {
				sprites[5].draw(g, -2, dy - 3, 18, 0);
			} else {
				sprites[5].draw(g, -2, dy - 3, 19, 0);
			}
			selectFont(2);
			drawText(g, "" + (i + 1) + ".", 18, dy - 3, 24);
			selectFont(1);
			drawText(g, gameState.titles[i], 20, dy, 20);
			dy += 16;
			if (gameState.descriptions[i].length() > 20) {
				drawText(g, gameState.descriptions[i], screenWidth - 2, dy, 24);
			} else {
				drawText(g, gameState.descriptions[i], screenWidth - 5, dy, 24);
			}
			dy += 16;
			dy += 16;
		}
		if (pageStart != 0) {
			sprites[5].draw(g, screenWidth + 20 >> 1, 50, 11, 5120);
		}
		if (pageStart < 10 - pageSize) {
			sprites[5].draw(g, screenWidth + 20 >> 1,
					dy - 16 + 5, 10, 1024);
		}
	}

	private void paintSkillTree(Graphics g) {
		paintBackground(g, 0, 0);
		String title = getText(71);
		if (picksRequired > 0) {
			title = getText(413) + picksRequired;
		}
		selectFont(2);
		applyFontStyle(0);
		drawText(g, title, screenWidth + 20 >> 1, 4, 17);
		selectFont(1);
		applyFontStyle(2);
		int dy = 34;
		int extra = 0;
		int curAtTop = -1;
		int curAtBot = -1;
		boolean barPrinted = false;
		boolean barCoord = false;
		if (cursorRow > firstFilledRow) {
			sprites[5].draw(g, screenWidth + 20 >> 1, 34, 11, 5120);
		}
		for (int i = topRow; i < 5; i++) {
			int[] slot = gameState.slots[i];
			if (slot[0] == 0) {
				if (i < 5) {
					drawText(g, getText(290), screenWidth + 20 >> 1, dy, 17);
					extra += 12;
				}
			} else {
				if (slotColumn == 0 && slot[1] == 0) {
					barCoord = true;
					applyFontStyle(3);
				}
				drawText(g, gameState.slotLabel(i), screenWidth + 20 >> 1, dy, 17);
				if (barCoord) {
					barCoord = false;
					applyFontStyle(2);
				}
				extra += 12;
				if (dy + 12 + 20 > 200
						&& (slot[1] > 0 || slot[6] > 0)) {
					break;
				}
				if (slot[1] > 0) {
					sprites[5].draw(g, 55, dy + 12, 1, 0);
					for (int k = 0; k < slot[1]; k++) {
						sprites[5].draw(g, 77 + k * 4, dy + 12 + 2,
								2, 0);
					}
					barPrinted = true;
				}
				if (slot[6] > 0) {
					barPrinted = true;
					sprites[5].draw(g, 110, dy + 12, 5, 0);
					for (int k = 0; k < slot[6]; k++) {
						sprites[5].draw(g, 129 + k * 4, dy + 12 + 2,
								2, 0);
					}
				}
				if (barPrinted) {
					extra += 20;
					barPrinted = false;
				}
				if (dy + extra + 20 > 200
						&& (slot[2] > 0 || slot[3] > 0)) {
					break;
				}
				if (slot[2] > 0) {
					barPrinted = true;
					sprites[5].draw(g, 55, dy + extra, 3, 0);
					for (int k = 0; k < slot[2]; k++) {
						sprites[5].draw(g, 77 + k * 4, dy + extra + 2,
								2, 0);
					}
				}
				if (slot[3] > 0) {
					barPrinted = true;
					sprites[5].draw(g, 110, dy + extra + 2, 4,
							0);
					for (int k = 0; k < slot[3]; k++) {
						sprites[5].draw(g, 129 + k * 4, dy + extra + 2,
								2, 0);
					}
				}
				if (barPrinted) {
					extra += 20;
					barPrinted = false;
				}

				for (int k = 0; k < cursor; k++) {
					if (activeSlots[k] == i) {
						sprites[10].draw(g, 30, dy + extra - 5,
								cursorAnim / 3, 5120);
						sprites[10].draw(g, screenWidth - 10,
								dy + extra - 5, cursorAnim / 3, 5120);
					}
				}
			}
			if (i == cursorRow) {
				curAtTop = dy - 1;
				curAtBot = dy + extra;
				if (extra == 12) {
					curAtBot += 5;
				}
			}
			dy += (extra + 16 - 1) / 16 << 4;
			extra = 0;
			if (i != 4 && dy + 12 > 200) {
				break;
			}
		}
		if (curAtTop != -1) {
			int out = blinkFrame >> 1;
			sprites[15].draw(g, out + 30, curAtTop, 0, 0);
			sprites[15].draw(g, screenWidth - 10 - out, curAtBot,
					1, 0);
		}
		if (lastFilledRow > cursorRow) {
			if (extra > 0) {
				dy += (extra + 16 - 1) / 16 << 4;
			}
			sprites[5].draw(g, screenWidth + 20 >> 1,
					dy + 2, 10, 1024);
		}
	}

	final void paintBackground(Graphics g, int offsetX, int offsetY) {
		Sprite bg = sprites[21];
		int stepX = bg.getFrameWidth(0);
		int stepY = bg.getFrameHeight(0);
		for (int dy = offsetY; dy < screenHeight; dy += stepY) {
			for (int dx = offsetX; dx < screenWidth; dx += stepX) {
				bg.draw(g, dx, dy, 0, 0);
			}
		}
		for (int i = 2; i < bg.getSlotCount(); i++) {
			int px;
			if ((px = ornamentPositions[(i << 1) - 4]) < 0) {
				px += screenWidth;
			}
			int py;
			if ((py = ornamentPositions[(i << 1) - 3]) < 0) {
				py += screenHeight;
			}
			bg.draw(g, px, py, i, 0);
		}
		int edgeX = bg.getFrameWidth(1);
		int h = screenHeight >> 3;
		bg.draw(g, edgeX, h, 1, 1536);
		bg.draw(g, edgeX, screenHeight >> 1, 1, 1536);
		bg.draw(g, edgeX, screenHeight - h, 1, 1536);
	}

	private void handleSlotInput() {
		blinkFrame++;
		if (blinkFrame > 6) {
			blinkFrame = 0;
		}
		// The switch requested by the previous frame runs here, one frame after the last pick was
		// recorded; that frame takes no more input for the list it leaves.
		if (busy) {
			busy = false;
			if (nextState >= 1000) {
				enterState(nextState);
			} else {
				changeState(nextState);
			}
			return;
		}
		boolean flag = false;
		if ((super.keysPressed & 0x140000) != 0) {
			if (backState >= 1000) {
				enterState(backState);
			} else {
				changeState(backState);
			}
		} else if ((super.keysPressed & 0x21020) != 0) {
			// With picksRequired 0 nothing can be picked; selecting only opens the hint screen, and only
			// when a hint exists.
			if (picksRequired == 0) {
				if (persistenceEnabled && finished) {
					changeState(529);
				}
				return;
			}
			if (gameState.slots[cursorRow][slotColumn] > 0) {
				for (int i = 0; i < cursor; i++) {
					if (activeSlots[i] == cursorRow) {
						System.arraycopy(activeSlots, i + 1,
								activeSlots, i, cursor - i - 1);
						cursor--;
						return;
					}
				}
				activeSlots[cursor] = cursorRow;
				// picksRequired is the number of picks required, and reaching it schedules the switch to
				// nextState.
				if (++cursor >= picksRequired) {
					busy = true;
				}
			}
		} else if ((super.keysPressed & 0x2004) != 0) {
			flag = moveSlotSelection(-1);
		} else if ((super.keysPressed & 0x8100) != 0) {
			flag = moveSlotSelection(1);
		}
		if (persistenceEnabled && flag && picksRequired == 0) {
			cellValues = gameState.findSlot(cursorRow);
			boolean bool = cellValues != null;
			if (bool != finished) {
				finished = bool;
				setSoftKeys(finished ? 7 : 0, 3);
			}
		}
	}

	private boolean moveSlotSelection(int dir) {
		int target = cursorRow;
		while (true) {
			target += dir;
			if (target < 0) {
				target = 4;
			}
			if (target >= 5) {
				target = 0;
				if (cursorRow == -1) {
					cursorRow = 0;
					return false;
				}
			}
			/* exhausted all options */
			if (target == cursorRow) {
				return false;
			}
			// Only slots whose value in column slotColumn reaches picksRequired can take the cursor.
			if (gameState.slots[target][slotColumn] >= picksRequired
					&& (picksRequired != 0 || target < 5
							|| gameState.slots[target][slotColumn] != 0)) {
				break;
			}
		}
		// Wrapping from 4 to 0 counts as moving up, and line 630 then scrolls topRow back to 0.
		boolean down = target > cursorRow;
		cursorRow = target;
		if (down) {
			// Repeats the height rules of paintSkillTree: label 12, +20 per bar row, rounded up to
			// 16, and 16 for an empty slot. It then advances topRow until the rows from topRow to
			// cursorRow fit within y = 200. Both methods must change together.
			while (true) {
				int y = 34;
				for (int i = topRow; i <= cursorRow; i++) {
					int[] slot = gameState.slots[i];
					int extra = 12;
					if (slot[0] > 0) {
						if (slot[1] > 0 || slot[6] > 0) {
							extra += 20;
						}
						if (slot[2] > 0 || slot[3] > 0) {
							extra += 20;
						}
						y += (extra + 16 - 1) / 16 << 4;
					} else if (i < 5) {
						y += 16;
					}
				}
				if (y > 200) {
					topRow++;
				}
				if (y <= 200) {
					break;
				}
			}
		}
		if (cursorRow < topRow) {
			topRow = cursorRow;
		}
		return true;
	}

	private void endTurn() {
		updateFocus();
		// While updateFocus leaves locationChanged set, the pending amounts are kept and applied on a later
		// call.
		if (locationChanged) {
			return;
		}
		clockAngle += travelAngle + actionAngle;
		actionAngle = 0;
		gameState.advanceTime(actionMinutes + travelMinutes);
		actionMinutes = 0;
		travelAngle = 0;
		travelMinutes = 0;
	}

	private boolean checkScheduleWindow() {
		int i = buildingTable[currentIndex][0];
		int startTime = buildingTypes[i][3];
		int endTime = buildingTypes[i][4];
		// Current hour = (seconds + travelMinutes) / 60 + startHour. The window is [startTime, endTime).
		int curTime = (gameState.minute + travelMinutes) / 60
				+ gameState.hour;
		if (endTime == 24) {
			endTime = curTime + 1;
		}
		if (curTime >= startTime && curTime < endTime) {
			return false;
		}
		nextState = state;
		enterState(1075);
		return true;
	}

	static int scaleToDegrees(int base, int value) {
		return -(value * 360 / 960);
	}

	/** Sets the view origin for the given map region. */
	public static void setViewOrigin(int region) {
		if (region == 0) {
			minScrollY = 840;
			maxScrollX = 150;
		} else if (region == 1) {
			minScrollY = 681;
			maxScrollX = 339;
		} else if (region == 2) {
			minScrollY = 341;
			maxScrollX = 339;
		} else if (region == 3) {
			minScrollY = 341;
			maxScrollX = 679;
		} else if (region == 4) {
			minScrollY = 0;
			maxScrollX = 1019;
		}
		minScrollY -= 39;
	}


    // =============================================
    // Menu, list and text screens

    /**
     * Starts a new menu or text screen: its heading (null for none), the soft-key labels and the
     * states the two soft keys lead to. Values of 1000 and up are entered through enterState.
     */
    final void setTitle(String title, int leftKey, int rightKey, int leftTarget, int rightTarget) {
        resetList();
        awaitingReturn = false;
        heading = title;
        this.leftTarget = leftTarget;
        this.rightTarget = rightTarget;
        setSoftKeys(leftKey, rightKey);
    }

    final void addLocalizedOption(int textId, int leftKey, int rightKey, int leftTarget, int rightTarget) {
        setTitle(getText(textId), leftKey, rightKey, leftTarget, rightTarget);
    }

    /** Flags: 512 normal, 516 disabled, 518 a language, 1537 an on/off setting. */
    final void addLocalizedItem(int flags, int textId, int target) {
        addTextItem(flags, getText(textId), target);
    }

    final void addTextItem(int flags, String text, int target) {
        itemNames[itemCount] = text;
        valueTexts[itemCount] = null;
        itemFlags[itemCount] = flags;
        itemValues[itemCount] = target;
        itemMinutes[itemCount] = 0;
        itemCount++;
    }

    /** The value text shown right of the last entry. */
    final void setItemText(int textId) {
        valueTexts[itemCount - 1] = getText(textId);
    }

    /** The time in minutes that the last entry costs. */
    final void setItemValue(int minutes) {
        itemMinutes[itemCount - 1] = minutes;
    }

    /** Appends the text to the body of the screen. */
    final void setLocalizedTitle(int textId) {
        showList(getText(textId));
    }

    final void showList(String text) {
        cachedItems = items;
        wrapLines(text, innerWidth, 0);
    }

    /** Lays out a screen drawn by paintMenu inside the panel below the heading. */
    final void layoutList() {
        int step = menuRowHeight;
        int count = itemCount;
        if (itemCount > 0) {
            pageSize = panelHeight / menuRowHeight;
            int shown = Math.min(itemCount, pageSize);
            rowGap = Math.min((panelHeight - shown * menuRowHeight) / (shown + 1), (menuRowHeight + 1) >> 1);
            step += rowGap;
            firstSelectable = -1;
            selectedIndex = -1;
            moveSelection(1);
            firstSelectable = selectedIndex;
            if (mainState >= 100 && mainState <= 110) {
                int saved = savedSelections[mainState - 100];
                if (saved > 0 && saved < itemCount && itemFlags[saved] != 516) {
                    selectedIndex = saved;
                    moveSelection(0);
                }
            }
        } else {
            rowGap = 0;
            step = fullItemHeight;
            pageSize = panelHeight / fullItemHeight;
            count = items.size();
        }
        scrollable = count > pageSize;
        listTop = panelTop + (panelHeight - Math.min(count, pageSize) * step + rowGap) / 2;
    }

    /** Empties the list and its selection. */
    final void resetList() {
        items.removeAllElements();
        itemCount = 0;
        selectedIndex = -1;
        pageStart = 0;
        lockInput = false;
        lastCommand = -1;
    }

    /** Frees the pause-menu sprites when play resumes. */
    final void closeMenu() {
        unloadSprite(121);
        unloadSprite(122);
        unloadSprite(123);
        unloadSprite(124);
    }

    /** Shows the screen resumed by 145 again. */
    final void refreshMenu() {
        if (mainState == 501) {
            enterState(STATE_MAP);
        } else if (activeScene == null) {
            setState(mainState);
        }
    }

    final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Moves the selection by dir to the next entry that is not disabled, wrapping, and keeps it
     * on the visible page. A language entry makes its language current.
     */
    final void moveSelection(int dir) {
        for (int i = 0; i < itemCount; i++) {
            selectedIndex = (selectedIndex + dir + itemCount) % itemCount;
            if (itemFlags[selectedIndex] != 516) {
                break;
            }
            if (dir == 0) {
                dir = 1;
            }
        }
        if (selectedIndex < pageStart) {
            pageStart = selectedIndex;
        } else if (selectedIndex >= pageStart + pageSize) {
            pageStart = selectedIndex - pageSize + 1;
        }
        if (itemFlags[selectedIndex] == 518) {
            languageIndex = itemValues[selectedIndex] - 1;
            GameCanvas.language = (byte) languageIndex;
        }
    }

    /** Selects the first entry that can be chosen. */
    final void activateItem() {
        selectedIndex = -1;
        pageStart = 0;
        moveSelection(1);
    }

    /** Goes to a state: 1000 and up through enterState, others through changeState. */
    private void goTo(int target) {
        if (target >= 1000) {
            enterState(target);
        } else {
            changeState(target);
        }
    }

    /**
     * Input of the menu, list, text and dialog screens: up and down move the selection or page
     * the text, left and right pick one of two buttons, confirm runs the left soft key or the
     * selected entry, and back runs the right soft key.
     */
    final void handleInput() {
        int keys = keysPressed;
        int confirm = 0x21020;
        int cancel = 0x140000;
        if (mainState == 204 && formFields != null) {
            confirm = 0x20000;
            cancel = 0x40000;
            if ((keys & 0x2000) != 0 && fieldIndex > 0) {
                fieldIndex--;
            } else if ((keys & 0x8000) != 0 && fieldIndex < formFields.length - 1) {
                fieldIndex++;
            } else {
                formFields[fieldIndex].handleKeys(keys);
            }
        } else if ((keys & 0x2004) != 0) {
            scrollList(-1);
        } else if ((keys & 0x8100) != 0) {
            scrollList(1);
        } else if (lockInput && itemCount > 1 && (keys & 0x14050) != 0) {
            selectedIndex = (keys & 0x10010) != 0 ? 0 : 1;
        }
        if ((keys & confirm) != 0) {
            if (leftTarget != 0) {
                goTo(leftTarget);
            } else if (itemCount > 0 && selectedIndex >= 0) {
                runItem(selectedIndex);
            }
        } else if ((keys & cancel) != 0 && rightSoftKey != 0 && rightTarget != 0) {
            goTo(rightTarget);
        }
    }

    private void scrollList(int dir) {
        if (itemCount > 0 && selectedIndex >= 0) {
            moveSelection(dir);
            if (mainState == 501) {
                actionMinutes = itemMinutes[selectedIndex];
                actionAngle = scaleToDegrees(clockAngle + travelAngle, actionMinutes);
            }
            return;
        }
        int count = items.isEmpty() ? itemCount : items.size();
        pageStart += dir;
        if (pageStart > count - pageSize) {
            pageStart = count - pageSize;
        }
        if (pageStart < 0) {
            pageStart = 0;
        }
    }

    /** Runs entry index: an on/off setting switches, a disabled entry does nothing. */
    private void runItem(int index) {
        int flags = itemFlags[index];
        if (flags == 1537) {
            int value;
            if (itemValues[index] == 1) {
                value = soundOn = 1 - soundOn;
                GameCanvas.soundPlayer.setEnabled(value != 0);
            } else {
                value = vibrationOn = 1 - vibrationOn;
            }
            valueTexts[index] = getText(55 + value);
        } else if (flags != 516) {
            goTo(itemValues[index]);
        }
    }

    /** Clean-up when a state is left: the scene of a play state, the chosen language, the form. */
    final void handleLeave(int state) {
        if (state == 20) {
            loadLanguage();
            writeRecord(LANGUAGE_RECORD, new byte[] {GameCanvas.language});
        } else if (state == 206 || state == 202) {
            formFields = null;
        } else if (state > 501 && activeScene != null) {
            resetGame();
        } else if (state == 142) {
            activeScene = null;
        }
    }

    /**
     * Releases the scene before a new one is built or the game returns to the menu, and empties the
     * list of the menu that led there.
     */
    final void resetGame() {
        if (activeScene != null) {
            activeScene.release();
            activeScene = null;
        }
        resetList();
    }

    /** Loads the next scene in steps: state 155 runs steps 1..steps, then enters mainState. */
    final void setUpdateRate(int steps) {
        nextState = mainState;
        mainState = 155;
        loadStep = 0;
        loadStepCount = steps;
    }

    /** Ids 121..145 go to sprites[id - 121]; ids 0..2 are the splash logo images. */
    final void loadSprite(int id) {
        if (id < 121) {
            try {
                logoImage = Image.createImage("/" + creditImageNames[id] + ".png");
            } catch (Exception e) {
                logoImage = null;
            }
        } else if (sprites[id - 121] == null) {
            sprites[id - 121] = Sprite.create(id);
            sprites[id - 121].load();
        }
    }

    final void unloadSprite(int id) {
        Sprite.unload(id);
        sprites[id - 121] = null;
    }

    /** Paints the states below 500 that renderFrame does not paint itself. */
    final void paintState(Graphics g) {
        if (mainState == 0 || mainState == 99) {
            fillBackground(g, 0);
        } else if (mainState <= 3 || mainState == 91) {
            fillBackground(g, palette[mainState == 91 ? 0 : mainState - 1]);
            if (logoImage != null) {
                g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (mainState == 207) {
            super.online.paint(g);
        } else {
            paintMenu(g);
            if (mainState == 204 && formFields != null) {
                int y = panelTop;
                for (int i = 0; i < formFields.length; i++) {
                    formFields[i].paint(g, 10, y, i == fieldIndex);
                    y += (fullItemHeight << 1) + 6;
                }
                // Below the fields: why the server refused the last answer, else its instruction.
                String note = super.online.getClient().getServerText();
                selectFont(1);
                applyFontStyle(0);
                drawTextWidth(g, note != null ? note : formData[1].toString(), 10, y, screenWidth - 20, 20, false);
            }
        }
    }

    // =============================================
    // Profile

    /** Reads the saved career; false when there is none. */
    final boolean loadProfile() {
        gameState = GameState.fromBytes(readRecord(PROFILE_RECORD));
        return gameState != null;
    }

    /** Stores the career, or drops the stored one when there is no career. */
    final void saveProfile() {
        writeRecord(PROFILE_RECORD, gameState == null ? null : gameState.toBytes());
    }

    final void saveAndGoMenu() {
        saveProfile();
        changeState(100);
    }

    /** Menu music; the game ships no sound, so there is nothing to start or stop. */
    final void setMenuTheme(int theme) {
    }

    final void setMenuActive(boolean active) {
    }


    // =============================================
    // Results of the scenes

    // Each one applies what PlayScreen counted (zeros when 151 quits: nothing earned) and returns to
    // the map while the scene's state is still current; 151 leaves for the main menu itself.

    /** PlayScreen mode 6 ended or was quit: the new career (character 0 if none was chosen) starts. */
    final void resetHitState() {
        if (gameState == null) {
            gameState = new GameState(0);
        }
        if (mainState == 516) {
            // As 143 enters the map, for a career at 8:00 that has not moved yet.
            setViewOrigin(gameState.unlockedAreas);
            clockAngle = 0;
            travelMinutes = 0;
            travelAngle = 0;
            dirtyFlag = true;
            changeState(142);
        }
    }

    /** PlayScreen mode 7: rehearsal at home. Skill grows by the percent hit; 50% lifts the row a level (to 5). */
    final void setSongLimit(int percent) {
        int[] row = gameState.slots[activeSlots[0]];
        if (percent >= 50 && row[1] < 5) {
            row[1]++;
        }
        gameState.addStats(0, percent, 0);
        gameState.registerAction(1);
        if (mainState == 510) {
            changeState(142);
        }
    }

    /** PlayScreen mode 1: busking. Passers-by give $20 a hit; morale moves 5 a hit and -5 a miss. */
    final void shiftSong(int hits, int misses) {
        screenBuffer = null;
        gameState.addMoney(20 * hits);
        gameState.addStats(0, 0, 5 * (hits - misses));
        gameState.notesHit += hits;
        gameState.notesMissed += misses;
        gameState.registerAction(2);
        if (mainState == 513) {
            changeState(142);
        }
    }

    /**
     * PlayScreen mode 5: a gig of total notes at a venue. A full house pays twice the tier's price
     * (the fee Game charged on entering), hits add 5 vitality each and fame (score) by the tier.
     */
    final void moveNote(int hits, int misses, int streak, int total) {
        if (total > 0) {
            int tier = buildingTable[currentIndex][3] - 7;
            gameState.addMoney(2 * venuePrices[tier] * hits / total);
            gameState.addStats(5 * hits, 0, 0);
            gameState.addScore(hits * (tier + 1) / 2);
            gameState.notesHit += hits;
            gameState.notesMissed += misses;
            gameState.longestStreak = Math.max(gameState.longestStreak, streak);
            gameState.gamesPlayed++;
            gameState.restoreOnlineEvent();
            gameState.registerAction(4);
        }
        if (mainState == 513) {
            changeState(142);
        }
    }

    /**
     * PlayScreen modes 3 and 4: on air after the lock. The audience (0..100) is the percent hit
     * scaled by lockResult; it adds morale, and fame (score) by the tier.
     */
    final void adjustTrack(int percent) {
        int audience = percent * (lockResult + 1) / 100;
        gameState.addStats(0, 0, audience);
        gameState.addScore(audience * (buildingTable[currentIndex][3] - 7 + 1) / 10);
        gameState.restoreOnlineEvent();
        gameState.registerAction(5);
        if (mainState == 513) {
            changeState(142);
        }
    }

    /** After the night's sleep (result kind 6): the clock pie starts the new day empty. */
    final void resetRound() {
        clockAngle = scaleToDegrees(0, (gameState.hour - GameState.DAY_START) * 60 + gameState.minute);
    }

    /** CombinationLockScene's result (0..99) for PlayScreen modes 3 and 4. */
    static int lockResult;

    /**
     * CombinationLockScene's result, 0..99: kept in lockResult, then 513 follows with the mode kept
     * (coming from 514 it charges no time or fee). The scene calls this on every update until the
     * switch; the switch happens here, so a later call finds another state and does nothing.
     */
    final void finishStage(int percent) {
        if (mainState != 514) {
            return;
        }
        lockResult = percent;
        changeState(513);
    }

    /**
     * LevelScreen's result: score is the takings in tenths, shots the markers fired. The markers
     * are paid as the scene showed them; a run not caught is paid its takings, a caught one owes
     * them as a fine on the debt and shows the debt (the scene sets pendingRedirect to show it again on
     * the map). The score counts in the career's totals, also kept in tenths.
     */
    final void recordResult(int score, int shots, boolean caught) {
        int level = gameState.upgradeLevel();
        if (level < 1) {
            level = 1;
        }
        gameState.addMoney(-((shots * tuning[13] * level + 99) / 100));
        if (caught) {
            gameState.debt += score / 10;
            setText(GameCanvas.getText(273) + formatNumber(gameState.debt, 0) + GameCanvas.getText(274));
        } else {
            gameState.addMoney(score / 10);
        }
        gameState.totalScore += score;
        if (score > gameState.bestScore) {
            gameState.bestScore = score;
        }
        ++gameState.gamesPlayed;
    }

    /** Leaves LevelScreen: 142 releases it and returns to the map. */
    final void endLevel() {
        changeState(142);
    }

    /** LevelScreen's release has dropped its own sprites and background. */
    final void unloadAll() {
        System.gc();
    }

    final void stopMusic() {
        if (GameCanvas.soundSupported) {
            GameCanvas.soundPlayer.stopAll();
        }
    }

    /** Leaves the shop: 142 releases it and returns to the map. */
    final void back() {
        changeState(142);
    }

    /** Share of LevelScreen's round, in percent, left when its bust rolls begin. */
    static int goalPercent() {
        return 40;
    }

    /** Sine of a (0..1024 = 0..90 degrees), scaled by 1024. */
    static int sin(int a) {
        return sineTable[a];
    }

}
