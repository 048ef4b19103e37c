import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that picks what to draw from frameCount and holds the lookup tables read from the
 * "/script.bin" and "/tab" resources.
 */
public final class Game extends GameCanvas {

    public Display display;
    static int frameCount;
    private static int returnState;
    private static int actionCounter;
    private static int languageIndex;
    private static Vector cachedItems;
    Vector items = new Vector();
    private Vector backupItems;
    private boolean paused;
    static Utility helperUtil = new Utility();
    private static Screen activeScene;
    private static Image logoImage;
    boolean dirty = false;
    static int frameCount2 = 0;
    private static int tickCounter = 0;
    public static final String[] playerNames = new String[]{"AXEL", "JUDY"};

    GameState state2;

    private int difficulty = 1;
    int columnCount2 = 1;
    int mode2 = 1;
    private int musicVolume = 0;
    private int pendingCost = 0;
    private int cursorAnim = 0;
    private int[] history = new int[20];
    private int scrollPos = 0;
    int offsetX2;

    int offsetY3;
    int cursorIndex;
    int columnDelta;
    private int focusIndex;
    int animDelay2;
    private int frameIndex = 0;
    int[] counters = new int[3];
    private int hoverIndex = -1;
    private Sprite backButton;
    private Sprite centerSprite;

    static int scriptIndex[]; static int counter; static short scriptData[][];
    static int lastKey = -1;
    private Image background = null;
    private int cellWidth;
    public static int[] activeSlots = new int[5];
    public static int cursor;
    private int startX;
    private int cursorRow;
    private int endX;
    private int endY;
    private int gapSize;
    private int blinkFrame = 0;
    private boolean dirtyFlag;
    private boolean dirty2;
    boolean busy;
    private boolean finished;
    private int animStep = 0;
    private int animDelay = 0;
    private int cursorCol;
    private int cursorRow2;
    private int[] cellValues;
    private MenuItem[] buttonList = null;
    private int[] cellFlags = null;
    private int listOffset = 0;
    private int lineCount;
    private Object[] messageArgs;
    private String message = null;
    private long elapsedMillis = 0L;
    private int cachedHeight1 = -1;
    private int cachedHeight2 = -1;
    Sprite sprites[];
    private Sprite activeButton;

    private static int[] creditColorsTop = new int[]{8771965, 12434877, 0xffffff, 13082367, 7505380, 0xffffff, 0, 0, 0, 0};
    private static String[] creditImageNames = new String[]{"handsonlogo", "actlogo", "ghlogo"};
    private static int[] sortOrder = new int[]{1, 8, 4, 5, 6, 7};
    public static final int[][] levelTable = {{51, 38, 33, 10, 17, 50, 525, 0}, {43, 34, 18, 0, 24, 20, 522, 4}, {54, 46, 49, 16, 24, 30, 523, 1}, {40, 68, 20, 0, 24, 60, 526, 0}, {81, 70, 97, 0, 24, 90, 524, 5}, {77, 65, 18, 0, 24, 20, 522, 3}, {55, 49, 18, 0, 24, 20, 522, 2}, {73, 53, 50, 16, 24, 30, 523, 1}, {72, 48, 51, 16, 24, 30, 523, 1}, {88, 80, 52, 16, 24, 30, 523, 1}, {114, 95, 53, 16, 24, 30, 523, 1}, {85, 110, 66, 6, 12, 80, 527, 2}, {92, 122, 82, 9, 17, 70, 528, 3}, {89, 85, 81, 10, 16, 40, 529, 2}, {62, 52, 34, 10, 17, 50, 525, 0}, {97, 86, 65, 14, 20, 80, 527, 3}};
    private static int[] minAFactors = new int[]{100, 102, 67, 11};
    private static int[] maxAFactors = new int[]{0, 24, 100};
    private static int[] curveTable2 = new int[]{0, -3, -4, -4, -3, -1, 2, 6, 7, 7, 6, 4};
    private static int[] offsetY2 = new int[]{0, 2, 3, 4, 5, 6, 8, 10, 12, 13, 14, 16};
    private static int[] stepX = new int[]{14, 4, -7, -1, 8, 12, 16, 15};
    private static int[] stepY = new int[]{81, 77, 71, 63, 53, 48, 45, 46};
    private static int[] hitX = new int[]{-25, 25, 5, 10, -10, -15, 20, 40, 60};
    private static int[] hitY = new int[]{5, 35, 5, 25, 15, 50, 0, 0, 0};
    private static int[][] comboTable = new int[][]{{23, 46, 13, 44, 35, 44, 5, 37, 42, 37}, {18, 45, 30, 45, 9, 40, 37, 40}};
    private boolean confirmed = false;

    private static int delay;
    private static int elapsed = 0;
    private static boolean introShown = false;
    private static BitmapFont[] fontSets;
    private static BitmapFont activeMenu;
    private static int[][] colorPairs = new int[][]{{-1, -49088}, {-1, -16777216}, {-16777216, -11776}, {-16777216, -8355712}, {-16777216, -16711936}, {-16777216, -49088}};
    private static int[][] colorPairs2 = new int[][]{{-1, -49088}, {-1, -16777216}, {-16777216, -11776}};
    private static int lastFocus;
    /**
     * String literals are interned, so any code that synchronizes on this same literal shares the
     * lock with renderFrame.
     */
    private static String mutex = "gs_mutex";

    private int pendingAction;
    private int actionArg;
    private int hoverIndex2;
    private long lastSeen;
    private int[] itemFlags;
    int[] itemValues;
    
    private String[] itemNames;
    private String[] columnLabels;
    private int[] itemCounts;
    private int[] columnHeights;
    int itemCount;
    int columnCount;
    private int gridX;
    private int gridY;
    private int listTop;
    int pageSize;
    int pageStart;
    private int firstSelectable;
    boolean awaitingReturn;

    private String heading;
    private int frameWidth;
    private int frameHeight;
    private int panelWidth;
    private int frameY;
    private int panelX;
    private int headerHeight;
    private int fullLeft;
    private int fullWidth;
    private int innerWidth;
    private int fullItemHeight;
    private int scoreA = 0;
    private int scoreB = 0;
    private int scoreC = 0;
    private int scoreD = 0;
    private static int state;
    private static int nextState;
    static int mode;
    int missCount;
    int textWidth = 145;
    private boolean lockInput;

    private int lastCommand = -1;
    private static int rowHeight = 7;
    static Random random = new Random();
    private int cursorPhase;
    private static int[] ornamentPositions = new int[]{17, 7, 0, 43, 16, 74, 8, -49, 2, -84, -52, 2};
    private int bonusValue;
    private int lastX;
    private int lastY;

    int delayFrames;
    private int difficulty2;
    public static int currentIndex;

    private int cellX = -1;
    private int cellY = -1;
    private int offsetX;
    private int offsetY;
    private int centerX;
    private int centerY;
    private int cols;
    private int rows;
    private int dragOffset;
    private int dragStep;
    private int focusY;
    private int focusHalfHeight;
    private static int minLevel;
    private static int maxLevel;

    private Image gameImage = null;
    private int[] sortedIndex;
    public static int panelY;

    private static InputStream resourceStream;
    private static DataInputStream dataStream;
    private static short[] curveTable;
    private static short[][] rowMaps;
    private static short[][] buildingCosts;
    private static int[] intTableA;
    static short[][] shortTableD;
    static int[][] buildingTable;
    static short[] keyCodes;
    static int[] colorRgb;
    static short[] shortTableF;
    static int[] extraColors;
    private static short[] minLevels;
    private static short[] maxLevels;

    /**
     * Field initializers have already run when this body starts, so the thread started below sees
     * all instance fields set up.
     */
    public Game(MIDlet parentMIDlet)
    {
        super(parentMIDlet);
        super.midlet = parentMIDlet;
        display = Display.getDisplay(super.midlet);
        display.setCurrent(this);
        frameCount = 0;
        languageIndex = -1;
        // The thread starts before the constructor returns, so frameCount and languageIndex must
        // be set before this line.
        super.thread = new Thread(this);
        super.thread.start();
    }

    private void fillBackground(Graphics g, int color)
    {
        g.setColor(color);
        int h = getHeight();
        int w = getWidth();
        // On a device larger than the logical screen the whole device area is cleared so no stale
        // pixels show outside it.
        if(h > screenHeight || w > screenWidth) {
            g.setClip(0, 0, w, h);
            g.fillRect(0, 0, w, h);
        } else
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }


    public final void renderFrame(Graphics g) {
        synchronized(mutex) {
            if(frameCount == 103 || frameCount == 102)
            {
                paintMenu(g);
            } else
            if(frameCount == 155)
            {
                // loading screen: a row of bars filled according to progress, with some jitter
                Graphics g1 = g;
                Game game = this;
                loadSprite(121);
                game.loadSprite(122);
                int spriteIndex = 1;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                selectFont(2);
                game.applyFontStyle(0);
                game.drawText(g, getString(10), screenWidth >> 1, 5, 17);
                // actionArg must be non-zero. With pendingAction 3 and actionArg 6 the level is 5
                // + 30 / 6 = 10; it runs from 5 to 15 while pendingAction stays within actionArg.
                int level = 5 + (game.pendingAction * 0xa) / game.actionArg;
                // Bars sit 30 px apart. A 240 px screen gives (240 - 15) / 30 = 7 bars.
                int barCount = (screenWidth - 0xf) / 0x1e;
                // Centers the run of bars: (barCount - 1) spacings plus the width of one frame
                // sprite.
                int barX = (screenWidth - (barCount - spriteIndex) * 0x1e - game.sprites[spriteIndex].getWidth()) >> 1;
                int barY = game.headerHeight + 0x49;
                int bar = 0;
                do
                {
                    if(bar >= barCount)
                        break;
                    g1.setClip(0, 0, screenWidth, screenHeight);
                    game.sprites[spriteIndex].paint(g1, barX + bar * 0x1e, barY, 0, 512);
                    int fill;
                    // The jitter can push fill below 0. It is clamped so the clip top never falls
                    // below the empty-bar line.
                    if((fill = level + (randomRange(0, 4) + randomRange(0, 4) - 5)) < 0)
                        fill = 0;
                    // Only the clip top moves, so fill 0 to 15 maps onto 146 px. Fill 10 puts the
                    // top at headerHeight + 146 - 97 = headerHeight + 49.
                    g1.setClip(0, (game.headerHeight + 0x92) - (fill * 0x92) / 15, screenWidth, screenHeight);
                    // The fill sprite is drawn 3 px in from its frame and is cut off by the clip
                    // set above.
                    game.sprites[0].paint(g1, barX + 3 + bar * 0x1e, barY, 0, 512);
                    bar++;
                    spriteIndex = 1;
                } while(true);
            } else if(frameCount >= 500) {
                if(frameCount == 501) {
                    if(state == 1021)
                        paintSkillTree(g);
                    else
                        paintMainScreen(g);
                } else if(frameCount == 520) {
                    Graphics g1 = g;
                    Game game = this;
                    String lines[] = {
                                        new StringBuffer().append(getString(280)).append(game.state2.getNameA()).toString(),
                                        new StringBuffer().append(getString(281)).append(game.state2.getNameC()).toString(),
                                        new StringBuffer().append(getString(282)).append(game.state2.getNameB()).toString(),
                                        game.formatNumber(game.state2.valueB, 0),
                                        new StringBuffer().append(getString(283)).append(game.formatNumber(game.state2.valueF, 1)).toString(),
                                        new StringBuffer().append(getString(284)).append(game.state2.valueM).toString()
                                    };
                    Sprite icons[] = {
                                                game.sprites[5], game.sprites[5], game.sprites[5], game.sprites[5], game.sprites[5], game.backButton
                    };
                    int iconFrames[] = {
                                         1, 6, 7, 8, 15, 2
                    };
                    int y = 34;
                    game.paintBackground(g1, 0, 0);
                    String title = getString(67);
                    selectFont(2);
                    game.applyFontStyle(0);
                    // (screenWidth + 20) / 2 is the midpoint of the area right of a 20 px margin.
                    // On a 240 px screen that is x = 130.
                    game.drawText(g1, title, (screenWidth + 20) >> 1, 4, 17);
                    selectFont(1);
                    game.applyFontStyle(2);
                    // lines, icons and iconFrames hold six entries, so itemCount must not exceed
                    // 6.
                    for(int row = game.pageStart; row < game.pageStart + game.pageSize && row < game.itemCount; row++)
                    {
                        icons[row].paint(g1, 44, y + 7, iconFrames[row], 1536);
                        game.drawText(g1, lines[row], 60, y, 20);
                        y += 32;
                    }
                    // Up arrow only when rows are hidden above the page.
                    if(game.pageStart != 0)
                        game.sprites[5].paint(g1, (screenWidth + 20) >> 1, 34, 11, 5120);
                    // Down arrow only when rows remain below the page.
                    if(game.pageStart < game.itemCount - game.pageSize)
                        game.sprites[5].paint(g1, (screenWidth + 20) >> 1, (y - 16) + 5, 10, 1024);
                } else if (frameCount == 521) {
                    paintSummary(g);
                } else if (frameCount == 527) {
                    paintPagedList(g);
                } else if (frameCount == 522) {
                    paintList(g);
                } else if(frameCount == 524) {
                    paintChecklist(g);
                } else if(frameCount == 523) {
                    paintSkillTree(g);
                } else if(frameCount == 529) {
                    paintItemDetail(g);
                } else if (frameCount == 528) {
                    paintTitledList(g);
                } else if(frameCount == 530) {
                    Graphics g1 = g;
                    Game game = this;
                    game.paintBackground(g1, 0, 0);
                    selectFont(2);
                    game.applyFontStyle(0);
                    game.drawText(g1, getString(845), (screenWidth + 20) >> 1, 4, 17);
                    selectFont(1);
                    game.applyFontStyle(2);
                    game.drawText(g1, getString(280), 20, 34, 20);
                    // Stored times are shown divided by 10 with truncation, so 1234 shows as 123.
                    game.drawText(g1, new StringBuffer().append("").append(game.state2.timeA / 10L).toString(), 20, 50, 20);
                    game.drawText(g1, getString(281), screenWidth - 2, 66, 24);
                    game.drawText(g1, new StringBuffer().append("").append(game.state2.timeB / 10L).toString(), screenWidth - 2, 82, 24);
                    game.drawText(g1, getString(282), 20, 98, 20);
                    game.drawText(g1, new StringBuffer().append("").append(game.state2.timeC / 10L).toString(), 20, 114, 20);
                    game.drawText(g1, new StringBuffer().append(getString(185)).append(": ").toString(), screenWidth - 2, 130, 24);
                    game.drawText(g1, new StringBuffer().append("").append(game.state2.total).toString(), screenWidth - 2, 146, 24);
                } else {
                    activeScene.render(g);
                }
            } else {
                paintState(g);
            }
            if(super.alertBox != null && super.alertBox.getMessage() != null && super.alertBox.getMessage().isActive())
            {
                // centered message box with an animated "...." wait line
                Graphics g1 = g;
                Game game = this;
                selectFont(1);
                game.applyFontStyle(2);
                int lineHeight = getFontMetric(1) >> 1;
                int boxX = (10 * screenWidth) / 100;
                int boxWidth = screenWidth - (boxX << 1);
                String text;
                if((text = ((GameCanvas) (game)).alertBox.getMessage().getText()) == null)
                    text = getString(773);
                // Heights are measured only while cachedHeight1 is -1 and are kept until something
                // resets it. Measuring draws at y = screenHeight, off the visible area, and the
                // low 10 bits of the result hold the height.
                if(game.cachedHeight1 == -1)
                {
                    game.cachedHeight1 = drawStyledText(g1, text, screenWidth >> 1, screenHeight, boxWidth, 17, false) & 0x3ff;
                    game.cachedHeight2 = drawStyledText(g1, getString(774), screenWidth >> 1, screenHeight, boxWidth, 17, false) & 0x3ff;
                }
                // Box height is the message, the wait line and three half-line gaps used as
                // padding.
                int boxHeight = game.cachedHeight1 + 3 * lineHeight + game.cachedHeight2;
                int boxY = (screenHeight - boxHeight) >> 1;
                g1.setColor(0);
                // The black rectangle is 2 px larger on each side and forms the border of the
                // white box.
                g1.fillRoundRect(boxX - 2, boxY - 2, boxWidth + 4, boxHeight + 4, 8, 8);
                g1.setColor(0xffffff);
                g1.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 8, 8);
                int textY = boxY + lineHeight;
                drawStyledText(g1, text, screenWidth >> 1, textY, boxWidth, 17, false);
                int waitY = textY + (lineHeight + game.cachedHeight1);
                // Gives 0 to 3 dots, one more every 256 ms, in a 1024 ms cycle. A clock ending in
                // 700 ms gives 700 >> 8 = 2.
                int dotCount = (int)(System.currentTimeMillis() & 1023L) >> 8;
                StringBuffer stringbuffer = new StringBuffer();
                String waitText;
                int waitWidth;
                // x is taken from the width of the text without dots, so the label does not shift
                // as dots are added. Anchor 20 is TOP|LEFT, 17 is TOP|HCENTER and 24 is TOP|RIGHT.
                drawStyledText(g1, stringbuffer.append(waitText = getString(774)).append("....".substring(0, dotCount)).toString(), (screenWidth - (waitWidth = measureText(1, waitText.toString()))) >> 1, waitY, boxWidth, 20, false);
                // Restores the full clip so the labels below are not cut off.
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            int fontStyle = 0;
            if(frameCount == 501 || frameCount == 520 || frameCount == 521 || frameCount == 527 || frameCount == 522 || frameCount == 523 || frameCount == 529 || frameCount == 524 || frameCount == 530 || frameCount == 528 || frameCount == 515) {
                fontStyle = 2;
            }

            Graphics g1 = g;
            Game game = this;
            // Labels are drawn only when at least one of the two counts is non-zero.
            if((((GameCanvas) (game)).topCount | ((GameCanvas) (game)).bottomCount) != 0)
            {
                selectFont(3);
                game.applyFontStyle(fontStyle);
                if(((GameCanvas) (game)).topCount > 0)
                {
                    // A width of 0 means the text has not been measured yet. It is measured once
                    // and then reused.
                    if(((GameCanvas) (game)).topWidth == 0)
                        ((GameCanvas) (game)).topWidth = measureText(3, ((GameCanvas) (game)).topText);
                    game.paintLabel(g1, ((GameCanvas) (game)).topText, ((GameCanvas) (game)).topWidth, 4);
                }
                if(((GameCanvas) (game)).bottomCount > 0)
                {
                    if(((GameCanvas) (game)).bottomWidth == 0)
                        ((GameCanvas) (game)).bottomWidth = measureText(3, ((GameCanvas) (game)).bottomText);
                    game.paintLabel(g1, ((GameCanvas) (game)).bottomText, ((GameCanvas) (game)).bottomWidth, 8);
                }
            }
        }
    }

    private void loadScriptData() {
        // Room for 129 entries. A count above that in the file throws, and only IOException is
        // caught.
        scriptIndex = new int[129];
        DataInputStream dis;
        try {
            // Fills scriptIndex, then reads a count of rows, each row prefixed by its length. If
            // reading fails, the arrays stay partly filled.
            InputStream is = "".getClass().getResourceAsStream("/script.bin");
            dis = new DataInputStream(is);
            short bs = dis.readShort();
            for (int i = 0; i < bs; ++i) {
                scriptIndex[i] = dis.readShort();
            }
            counter = dis.readShort();
            scriptData = new short[counter][];
            for (int i = 0; i < counter; ++i) {
                short bs2 = dis.readShort();
                scriptData[i] = new short[bs2];
                for (int j = 0; j < bs2; ++j) {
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
            curveTable = readShortArray();
            rowMaps = readShortMatrix();
            buildingCosts = readShortMatrix();
            intTableA = readIntArray();
            shortTableD = readShortMatrix();
            buildingTable = readIntMatrix();
            keyCodes = readShortArray();
            colorRgb = readIntArray();
            shortTableF = readShortArray();
            extraColors = readIntArray();
            minLevels = readShortArray();
            maxLevels = readShortArray();
            dataStream.close();
        } catch (Exception exception) {
        }
        // The stream references are dropped once the tables are read.
        dataStream = null;
        resourceStream = null;
        // maxLevels must have at least as many entries as minLevels.
        int length = minLevels.length;
        sortedIndex = new int[length];
        // insertion sort of the indices by ascending maxLevels value
        for(int j = 0; j < length; j++)
        {
            sortedIndex[j] = j;
            if(j > 0)
            {
                short word0 = maxLevels[j];
                for(int k = j - 1; k >= 0 && maxLevels[sortedIndex[k]] > word0; k--)
                {
                    sortedIndex[k + 1] = sortedIndex[k];
                    // Writing j directly works because the element being inserted is always index
                    // j.
                    sortedIndex[k] = j;
                }
            }
        }
    }

}
