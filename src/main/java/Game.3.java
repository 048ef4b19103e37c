import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

// Main canvas of the game: switches between the game's states and builds their menus.
public final class Game extends GameCanvas {

    public Display display;
    /**
     * Holds the current state id; setState stores each new state here.
     */
    static int frameCount;
    private static int returnState;
    /**
     * Menu state (100, 102 or 103) that the shared submenus return to.
     */
    private static int actionCounter = 0;
    private static int languageIndex = 0;
    private static Vector cachedItems;
    Vector items = new Vector();
    private Vector backupItems;
    private boolean paused;
    private static Screen activeScene = null;
    boolean dirty = false;
    public static final String[] playerNames = new String[]{"AXEL", "JUDY"};
    GameState state2;
    static int counter;
    static short[][] scriptData;
    int columnCount2 = 1;
    int mode2 = 1;
    private int musicVolume = 0;
    private int pendingCost = 0;
    private int[] history = new int[20];
    int cursorIndex;
    int animDelay2;
    int[] counters = new int[3];
    private Sprite backButton;
    static int lastKey = -1;
    private Image background = null;
    public static int cursor;
    private int cursorRow;
    private boolean dirtyFlag;
    private boolean dirty2;
    private int[] cellValues;
    private MenuItem[] buttonList = null;
    private int[] cellFlags = null;
    private int listOffset = 0;
    private int lineCount;
    private Object[] messageArgs;
    private String message = null;
    private Sprite activeButton;
    private static boolean introShown = false;
    private static int[][] colorPairs = new int[][]{{-1, -49088}, {-1, -16777216}, {-16777216, -11776}, {-16777216, -8355712}, {-16777216, -16711936}, {-16777216, -49088}};
    private static int[][] colorPairs2 = new int[][]{{-1, -49088}, {-1, -16777216}, {-16777216, -11776}};
    private static int lastFocus;
    private int hoverIndex2;
    private long lastSeen;
    private int[] itemFlags;
    int[] itemValues;
    private String[] itemNames;
    private String[] columnLabels;
    private int[] itemCounts;
    /**
     * Per-menu selection, indexed by menu state minus 100.
     */
    private int[] columnHeights;
    int itemCount;
    int columnCount;
    int pageSize;
    int pageStart;
    boolean awaitingReturn;
    private static int state;
    private static int nextState;
    static int mode;
    int textWidth = 145;
    private boolean lockInput;
    private int cursorPhase;
    private int lastX;
    private int lastY;
    int delayFrames;
    public static int currentIndex;
    static int[][] buildingTable;
    static short[] keyCodes;
    static int[] colorRgb;
    static int[] extraColors;

    // Switches to a new state and sets up its screen or menu.
    private void setState(int newState) {
        // The previous state is read from frameCount before it is overwritten. Later code that
        // tests previousState depends on this value, so keep this first.
        int previousState = frameCount;
        frameCount = newState;
        lastFocus = 0;

        // Remember the selection of the menu being left (menu states 100 to 110)
        if (previousState >= 100 && previousState <= 110) {
            // columnHeights is indexed by menu state minus 100, so it needs at least 11 entries
            // for states 100 to 110.
            columnHeights[previousState - 100] = getSelectedIndex();
        }

        // This local shadows the static field state. Every branch below tests the state that was
        // requested, even when a case rewrites frameCount (140 becomes 516, 525 becomes 515).
        int state = frameCount;

        // Splash screens and language selection
        if (state == 1) {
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
            setTitle((String) null, 4, 5, 100, 100);
            awaitingReturn = true;
            setLocalizedTitle(449);
            layoutList();
        } else if (state == 20) {
            setTitle((String) null, 1, 0, 4, 0);

            // The language is switched before each entry is added, so text 518 is taken in that
            // entry's own language. The entry's value is i + 1.
            for (int i = 0; i < super.languageAvailable.length; ++i) {
                if (super.languageAvailable[i]) {
                    GameCanvas.language = (byte) i;
                    addLocalizedItem(518, 9, i + 1);
                }
            }

            columnCount = 0;
            // After the loop, the language follows the value of the first listed entry, because
            // columnCount was just set to 0.
            languageIndex = itemValues[columnCount];
            GameCanvas.language = (byte) languageIndex;
            layoutList();
        }

        // =============================================
        // Menus and screens of the main states
        switch (state) {

            case 90:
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
                // outside demo mode. Otherwise this falls through to 516 with frameCount already
                // set to 516.
                loadSprite(124);
                loadSprite(125);
                int selected = 0;
                setTitle((String) null, 1, 2, selected, 90);
                actionCounter = 100;
                if (state2 != null && !GameCanvas.demoMode) {
                    addLocalizedItem(512, 42, 143);
                }

                addLocalizedItem(512, 43, 140);
                if (GameCanvas.onlineEnabled && !GameCanvas.demoMode) {
                    addTextItem(512, GameCanvas.getText(771), 200);
                }

                addLocalizedItem(512, 45, 101);
                // The shared submenus (101, 104) use actionCounter as their back target. That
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
                // Cycles 0 to 4 each time the main menu is entered, so the menu theme rotates
                // through five variants.
                if (++musicVolume >= 5) {
                    musicVolume = 0;
                }

                setMenuTheme(musicVolume);
                break;
            case 101:
                addLocalizedOption(45, 0, 3, 0, actionCounter);
                if (GameCanvas.soundSupported) {
                    addLocalizedItem(1537, 52, 1);
                    // The shown setting text is 55 plus the setting value. The default of 1 gives
                    // text 56.
                    setItemText(55 + columnCount2);
                }

                if (GameCanvas.vibrationSupported) {
                    addLocalizedItem(1537, 53, 2);
                    setItemText(55 + mode2);
                }

                if (state2 != null) {
                    addLocalizedItem(512, 54, 152);
                }

                layoutList();
                break;
            case 102:
                loadSprite(121);
                loadSprite(122);
                loadSprite(123);
                loadSprite(124);
                addLocalizedOption(66, 1, 9, 0, 0);
                actionCounter = 102;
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
                addLocalizedOption(279, 1, 9, 0, 0);
                actionCounter = 103;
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
                if (state2 != null && !GameCanvas.demoMode) {
                    addLocalizedOption(43, 4, 5, 516, 100);
                    awaitingReturn = true;
                    setLocalizedTitle(62);
                    layoutList();
                    break;
                }

                frameCount = 516;
            case 516:
                resetList();
                // Drops the game in progress before a fresh one is built.
                state2 = null;
                setMenuActive(false);
                mode = 6;
                resetGame();
                activeScene = new PlayScreen(this);
                setUpdateRate(8);
                break;
            case 142:
                if (activeScene != null) {
                    activeScene.release();
                }

                // Requires a game in progress; state2 is read without a null check.
                currentIndex = state2.location;
                changeState(501);
                break;
            case 143:
                setMenuActive(false);
                unloadSprite(125);
                unloadSprite(123);
                unloadSprite(124);
                currentIndex = state2.location;
                lastY = 0;
                lastX = 0;
                setViewport(state2.viewport);
                // A negative scriptIndex means the saved game has no script to reload.
                if (state2.scriptIndex >= 0) {
                    state2.loadScript(scriptData[state2.scriptIndex]);
                }

                if (GameCanvas.onlineEnabled && state2.onlineEventIndex >= 0) {
                    state2.restoreOnlineEvent();
                }

                changeState(501);
                // delayFrames is 360 for a finished day or game. Otherwise it is minutes past
                // 8:00, scaled. For example, 10:30 gives (10 - 8) * 60 + 30 = 150 minutes before
                // scaling. An hour before 8 is clamped to 8 and leaves delayFrames as it was.
                if (state2.dayOver || state2.lost || state2.won) {
                    delayFrames = 360;
                } else if (state2.hour < 8) {
                    state2.hour = 8;
                } else {
                    delayFrames = scaleToDegrees(0, (state2.hour - 8) * 60 + state2.minute);
                }

                dirtyFlag = true;
                break;
            case 145:
                handleLeave(102);
                resetList();
                closeMenu();
                // Coming back from anywhere but 102 or 156 resumes play on 501. Returning from
                // those two menus goes back to returnState instead.
                if (previousState != 102 && previousState != 156) {
                    if (dirty) {
                        changeState(501);
                        break;
                    }

                    frameCount = 501;
                    setSoftKeys(super.savedLeftKey, super.savedRightKey);
                    // Game.state is the static field, not the local requested state, which is
                    // always 145 here.
                    if (Game.state == 1001) {
                        enterState(Game.state);
                    }
                    break;
                }

                frameCount = returnState;
                setSoftKeys(super.savedLeftKey, super.savedRightKey);
                // The list saved in backupItems replaces the current one. The current list is
                // emptied first.
                if (backupItems != null) {
                    items.removeAllElements();
                    items = null;
                    items = backupItems;
                    backupItems = null;
                }

                refreshMenu();
                break;
            case 150:
                // Back returns to the menu that asked. The wording differs when the request came
                // from 102.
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
                // Quitting from plain play (501) only saves the profile. Other activities are
                // first cancelled according to the state they were started from, then left.
                if (returnState != 501) {
                    if (returnState == 516) {
                        resetHitState();
                    } else if (returnState == 513) {
                        // Inside state 513, mode picks which activity is cancelled: 3 and 4 share
                        // one call, 1 another, and everything else a third.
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
                addLocalizedOption(54, 4, 5, 153, 101);
                awaitingReturn = true;
                setLocalizedTitle(430);
                layoutList();
                break;
            case 153:
                if (state2 != null) {
                    state2.reset();
                }

                addLocalizedOption(54, 6, 0, 101, 0);
                setLocalizedTitle(431);
                layoutList();
                break;
            case 156:
                loadSprite(121);
                loadSprite(122);
                loadSprite(123);
                loadSprite(124);
                setTitle((String) null, 6, 0, 145, 0);
                setLocalizedTitle(446);
                layoutList();
                break;
            default:
                break;
            case 520:
                setTitle((String) null, 0, 3, 0, actionCounter);
                itemCount = 5;
                // A sixth entry with an extra sprite appears when there is a bonus, or when skill,
                // charisma and fame are all 1000.
                if (state2.bonusCount > 0 || state2.getSkill() == 1000 && state2.getCharisma() == 1000 && state2.getFame() == 1000) {
                    backButton = Sprite.load(73);
                    backButton.prepare();
                    itemCount = 6;
                }

                pageStart = 0;
                // Rows of 32 pixels below a 34-pixel header. For example, a 320-pixel screen gives
                // 286 / 32 = 8 rows.
                pageSize = (GameCanvas.screenHeight - 34) / 32;
                // -1 leaves no entry selected.
                columnCount = -1;
                break;
            case 521:
                setTitle((String) null, 0, 3, 0, actionCounter);
                int savedWidth = textWidth;
                // Text is wrapped to the screen width minus 25 only while it is set, and textWidth
                // is put back afterwards. For example, 240 pixels gives 215.
                textWidth = GameCanvas.screenWidth - 20 - 5;
                // The target text is shown only when nothing is scheduled.
                if (state2.getScheduledCount() <= 0) {
                    if (state2.hasTarget) {
                        if (state2.targetState != 0) {
                            setText(GameCanvas.getText(422) + GameCanvas.getText(buildingTable[state2.targetIndex][1]));
                        } else {
                            setText(GameCanvas.getText(421) + GameCanvas.getText(buildingTable[state2.targetIndex][1]));
                        }
                    } else {
                        setText(GameCanvas.getText(288));
                    }
                }

                textWidth = savedWidth;
                break;
            case 522:
                setTitle((String) null, 0, 3, 0, actionCounter);
                String text = "";
                if (state2.headline != null) {
                    // Headline and summary are separated by a blank line. Text 289 is shown when
                    // both are missing.
                    text = text + state2.headline + "\n\n";
                }

                if (state2.summary != null) {
                    text = text + state2.summary;
                }

                if (text.length() == 0) {
                    text = GameCanvas.getText(289);
                }

                savedWidth = textWidth;
                textWidth = GameCanvas.screenWidth - 20 - 5;
                setText(text);
                textWidth = savedWidth;
                pageStart = 0;
                // Lines of 16 pixels after 76 pixels of header and soft keys. For example, a
                // 320-pixel screen gives 244 / 16 = 15 lines.
                pageSize = (GameCanvas.screenHeight - 50 - 26) / 16;
                break;
            case 523:
                loadSprite(136);
                startStage(0, 0, -1);
                break;
            case 524:
                setTitle((String) null, 0, 3, 0, actionCounter);
                pageStart = 0;
                // Rows of 48 pixels. For example, a 320-pixel screen gives 270 / 48 = 5 of the 10
                // entries per page.
                pageSize = (GameCanvas.screenHeight - 50) / 48;
                itemCount = 10;
                columnCount = -1;
                break;
            case 527:
                setTitle((String) null, 7, 3, 525, actionCounter);
                int guitar = state2.guitarIndex;
                savedWidth = textWidth;
                textWidth = GameCanvas.screenWidth - 20 - 5;
                // Guitars from 20 on are downloaded ones kept in a record store
                if (guitar >= 20) {
                    // Downloaded guitars are numbered from 0 in the online name list and the
                    // record names, so 20 is subtracted. For example, guitar 22 reads the record
                    // ending in "-2".
                    guitar -= 20;
                    setText(super.online.guitarNames[guitar]);

                    try {
                        String recordName = "GH3BSP-guitar-" + guitar;
                        byte[] data;
                        // The record is stored gzip-compressed. A missing record or any failure in
                        // reading or inflating leaves backButton as it was.
                        if ((data = readRecord(recordName)) != null) {
                            data = ByteUtil.inflateGzip(data);
                        }

                        if (data != null) {
                            backButton = Sprite.fromBytes(data, 32);
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    setText(GameCanvas.getText(135 + state2.guitarIndex));
                    short spriteId = keyCodes[guitar];
                    // colorRgb holds three values per guitar. For example, guitar 2 uses entries
                    // 6, 7 and 8 as the tint.
                    int colorBase = guitar * 3;
                    backButton = Sprite.fromResource(spriteId, 48);
                    backButton.tint(colorRgb[colorBase], colorRgb[colorBase + 1], colorRgb[colorBase + 2], 255);
                }

                int firstLine = 0;
                pageSize = (GameCanvas.screenHeight - 156) / 16;
                textWidth = savedWidth;
                backButton.prepare();
                backButton.setFrame(1);
                break;
            case 528:
                setTitle((String) null, 0, 3, 0, actionCounter);
                text = "";
                // Online status 2 appends text 836 to the title. Status 1 shows the title and the
                // online text. Any other status shows text 820 alone.
                if (state2.getOnlineStatus() == 2) {
                    if (state2.onlineTitle != null) {
                        text = text + state2.onlineTitle + "\n\n";
                    }

                    text = text + GameCanvas.getText(836);
                } else if (state2.getOnlineStatus() == 1) {
                    if (state2.onlineTitle != null) {
                        text = text + state2.onlineTitle + "\n\n";
                    }

                    if (state2.onlineText != null) {
                        text = text + state2.onlineText;
                    }
                } else {
                    text = GameCanvas.getText(820);
                }

                savedWidth = textWidth;
                textWidth = GameCanvas.screenWidth - 20 - 5;
                setText(text);
                textWidth = savedWidth;
                pageStart = 0;
                // Same 16-pixel line layout as state 522.
                pageSize = (GameCanvas.screenHeight - 50 - 26) / 16;
                break;
            case 529:
                setTitle((String) null, 1, 3, 0, 523);
                setLocalizedTitle(839);
                cursorPhase = 0;

                // The scan runs downwards, so the lowest index whose value matches the current
                // selection wins. It stays 0 when none match.
                for (int index = cellValues.length - 1; index >= 0; --index) {
                    if (cellValues[index] == state2.selections[cursorRow]) {
                        cursorPhase = index;
                    }
                }

                break;
            case 530:
                setTitle((String) null, 0, 3, 0, actionCounter);
        }

        // =============================================
        // Help and settings menus
        if (state == 104) {
            addLocalizedOption(46, 0, 3, 0, actionCounter);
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
                    // Maps states 170 to 178 onto option texts 76 to 84 and titles 102 to 110.
                    addLocalizedOption(76 + frameCount - 170, 0, 3, 0, 108);
                    setLocalizedTitle(frameCount - 170 + 102);
                    layoutList();
                }
            } else {
                // Maps states 163 to 169 onto option texts 67 to 73 and titles 95 to 101.
                addLocalizedOption(67 + frameCount - 163, 0, 3, 0, 107);
                setLocalizedTitle(frameCount - 163 + 95);
                layoutList();
            }
        } else {
            addLocalizedOption(frameCount == 161 ? 65 : 74, 0, 3, 0, 105);
            // Maps 161 and 162 to texts 93 and 94. frameCount still equals state in these help
            // branches.
            setLocalizedTitle(frameCount - 161 + 93);
            layoutList();
        }

        if (state == 106) {
            addLocalizedOption(64, 0, 3, 0, 104);
            addLocalizedItem(512, 86, 180);
            addLocalizedItem(512, 87, 109);
            layoutList();
        } else if (state == 159) {
            addLocalizedOption(843, 0, 3, 0, 104);
            setLocalizedTitle(844);
            layoutList();
        } else if (state == 179) {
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
            // Entries are listed out of state order, but each state still maps by offset. For
            // example, state 190 uses text 170.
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
                addLocalizedOption(47, 0, 3, 0, 100);
                showList(GameCanvas.appName + "\n");
                showList(GameCanvas.appVersion + "\n\n");
                setLocalizedTitle(4);
                setLocalizedTitle(5);
                setLocalizedTitle(6);
                layoutList();
            }
        } else {
            // Maps states 181 to 192 onto option texts 161 to 172 and titles 112 to 123.
            addLocalizedOption(161 + frameCount - 181, 0, 3, 0, 109);
            setLocalizedTitle(frameCount - 181 + 112);
            layoutList();
        }

        // =============================================
        // Link and exit screens
        switch (state) {

            case 70:
                setTitle(GameCanvas.linkLabel, 4, 5, 71, 100);
                awaitingReturn = true;
                setLocalizedTitle(125);
                layoutList();
                break;
            case 71:
                // Opening the link falls through into 99, so the game exits afterwards.
                openLink();
            case 99:
                GameCanvas.exitRequested = true;
                break;
            default:
                break;
            case 80:
                loadSprite(121);
                loadSprite(122);
                loadSprite(123);
                loadSprite(124);
                if (GameCanvas.showUpsell) {
                    setTitle((String) null, 16, 2, 71, 91);
                    awaitingReturn = true;
                    setLocalizedTitle(126);
                    showList("\n");
                    setLocalizedTitle(127);
                    showList("\n");
                    setLocalizedTitle(128);
                    layoutList();
                } else {
                    setTitle((String) null, 0, 2, 0, 91);
                    setLocalizedTitle(126);
                    showList("\n");
                    setLocalizedTitle(129);
                    layoutList();
                }

                // The demo end screen stays for 10 seconds in both variants.
                setDelay(10000);
                break;
            case 81:
                setTitle((String) null, 16, 3, 71, 100);
                awaitingReturn = true;
                setLocalizedTitle(126);
                showList("\n");
                setLocalizedTitle(127);
                showList("\n");
                setLocalizedTitle(128);
                layoutList();
                break;
            case 91:
                saveProfile();
                if (GameCanvas.soundSupported) {
                    GameCanvas.soundPlayer.stopAll();
                }

                loadSprite(0);
                setDelay(4000);
                if (GameCanvas.showExitLink) {
                    // Exit splash: with an exit link, one soft key opens it (71) and the other
                    // quits (99). Without one, no soft keys are offered.
                    setTitle((String) null, 15, 2, 71, 99);
                } else {
                    setTitle((String) null, 0, 0, 0, 0);
                }
        }

        // =============================================
        // Online screens
        if (state == 200) {
            setMenuActive(false);
            setTitle("", 0, 3, 0, 202);
            if (state2 != null) {
                addTextItem(512, GameCanvas.getText(772), 203);
            } else {
                setLocalizedTitle(788);
            }

            layoutList();
        } else if (state == 201) {
            setTitle("", 0, 0, 202, 0);
            awaitingReturn = true;
            showList(GameCanvas.getText(835));
            showList(super.online.getClient().getMessage());
            showList(GameCanvas.getText(12));
            layoutList();
        } else if (state == 202) {
            // Cancelling online play puts the client back in mode 0 and clears pending data before
            // returning to the main menu.
            super.online.getClient().setMode(0);
            super.online.pendingData = null;
            super.online.pendingReply = null;
            changeState(100);
        } else if (state == 203) {
            // The item arrays need at least 16 entries.
            for (int i = 0; i < 16; ++i) {
                itemNames[i] = "";
                columnLabels[i] = "";
                itemFlags[i] = -1;
                itemValues[i] = -1;
                itemCounts[i] = 0;
            }

            super.online.getClient().start();
            // The timeout is in milliseconds, so 60000 is 60 seconds.
            super.online.getClient().setTimeout(60000L);
            setSoftKeys(0, 3);
        } else if (state == 204) {
            loadSprite(125);
            setTitle("", 17, 3, 205, 202);
            awaitingReturn = true;
            message = null;

            // Build one input field per entry sent by the server (entries start at index 3)
            if (buttonList == null) {
                messageArgs = super.online.getClient().getFields();
                // Requires at least 3 entries from the server. Each entry from index 3 on is an
                // array of id, type, length and label.
                lineCount = messageArgs.length - 3;
                buttonList = new MenuItem[lineCount];
                listOffset = 0;
                cellFlags = new int[lineCount];

                for (int i = 0; i < lineCount; ++i) {
                    Object[] fields = (Object[]) messageArgs[i + 3];
                    buttonList[i] = new MenuItem(this);
                    buttonList[i].reset();
                    int fieldType = (Integer) fields[1];
                    int fieldLength = (Integer) fields[2];
                    int fieldId = (Integer) fields[0];
                    cellFlags[i] = fieldId;
                    String fieldLabel = fields[3].toString();
                    // Type 1 sets up the field in input mode 2; every other type uses mode 1.
                    // Width is the screen width minus 20.
                    buttonList[i].setup(fieldType == 1 ? 2 : 1, fieldLength, GameCanvas.screenWidth - 20, fieldLabel, 0, 1, 1, true, false);
                    buttonList[i].setColors(16777215, 16777215, 0, 2, 0, 16777215);
                }
            }
        } else {
            int index;
            if (state == 205) {
                Hashtable values = new Hashtable();

                for (index = 0; index < lineCount; ++index) {
                    // Answers are keyed by the field id sent by the server, not by their position.
                    values.put(new Integer(cellFlags[index]), buttonList[index].getText());
                }

                super.online.getClient().submit(values);
            } else if (state == 206) {
                hoverIndex2 = -1;
                // Sets lastSeen one second ahead.
                lastSeen = System.currentTimeMillis() + 1000L;
                ++state2.requestCount;
                super.online.getClient().setTimeout(60000L);
                setTitle("", 6, 0, 207, 0);
                layoutList();
                if (super.online.getClient() != null) {
                    super.online.getClient().setWaiting(false);
                }
            } else if (state == 207) {
                setTitle("", 0, 0, 0, 0);
                super.online.reset();
                super.online.send(state2);
                layoutList();
            }
        }

        // =============================================
        // Gameplay states
        if (state == 501) {
            setUpdateRate(5);
            // introShown is static, so this happens only once per run in demo mode.
            if (GameCanvas.demoMode && !introShown) {
                introShown = true;
                return;
            }
        } else if (state == 510) {
            endTurn();
            if (dirty2) {
                nextState = frameCount;
                counters[0] = 7;
                frameCount = 501;
                enterState(1087);
                return;
            }

            resetGame();
            mode = 7;
            activeScene = new PlayScreen(this);
            // Each gameplay state below runs endTurn first. If that sets dirty2, the requested
            // state goes into nextState, the game stays on 501, and state 1087 runs before it.
            setUpdateRate(8);
        } else if (state == 511) {
            lockInput = false;
            endTurn();
            if (dirty2) {
                nextState = frameCount;
                counters[0] = 7;
                frameCount = 501;
                enterState(1087);
                return;
            }

            resetGame();
            activeScene = new LevelScreen(this);
            setUpdateRate(5);
        } else if (state == 513) {
            // Coming back from 514 or 142 skips endTurn and the charge. pendingCost is charged
            // only on a fresh entry.
            if (previousState != 514 && previousState != 142) {
                endTurn();
                if (dirty2) {
                    nextState = frameCount;
                    counters[0] = 7;
                    frameCount = 501;
                    enterState(1087);
                    return;
                }

                state2.adjustBalance(-pendingCost);
            }

            resetGame();
            // In mode 1, a level screen is built only to generate the background. It is released,
            // and the background image is kept for the play screen.
            if (mode == 1) {
                activeScene = new LevelScreen(this);
                ((LevelScreen) activeScene).generate(10);
                background = ((LevelScreen) activeScene).background;
                activeScene.release();
                activeScene = null;
            }

            activeScene = new PlayScreen(this);
            setUpdateRate(8);
        } else if (state == 514) {
            endTurn();
            if (dirty2) {
                nextState = frameCount;
                frameCount = 501;
                counters[0] = 7;
                enterState(1087);
                return;
            }

            // A building whose first table value is 11 uses mode 3; all others use mode 4.
            if (buildingTable[currentIndex][0] == 11) {
                mode = 3;
            } else {
                mode = 4;
            }

            resetGame();
            activeScene = new CombinationLockScene(this);
            setUpdateRate(5);
        } else if (state == 515) {
            state2.advance(15);
            lastKey = -1;
            // A pending event runs first through 1060, and 515 is retried afterwards.
            if (state2.hasPendingEvent()) {
                frameCount = 501;
                nextState = 515;
                enterState(1060);
                return;
            }

            // Inside the schedule window, the game stays on 501 and 515 is kept as the next state.
            if (checkScheduleWindow()) {
                frameCount = 501;
                nextState = 515;
                return;
            }

            endTurn();
            if (dirty2) {
                nextState = frameCount;
                frameCount = 501;
                counters[0] = 7;
                enterState(1087);
                return;
            }

            resetGame();
            lockInput = false;
            activeScene = new PracticeScreen(this);
            ((PracticeScreen) activeScene).setStoryMode(false);
            setUpdateRate(5);
        } else if (state == 525) {
            dirty = false;
            resetGame();
            // Story practice is recorded as state 515.
            frameCount = 515;
            lockInput = false;
            activeScene = new PracticeScreen(this);
            ((PracticeScreen) activeScene).setStoryMode(true);
            setUpdateRate(5);
        }
    }
}
