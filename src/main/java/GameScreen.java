import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas {
    public Display display;
    static int frameCount;
    private static Vector cachedItems;
    Vector items = new Vector();
    private Vector backupItems;
    GameState state2;
    static int counter;
    private int cursorAnim = 0;
    private int[] history = new int[20];
    private int historyIndex = 0;
    int cursorIndex;
    int columnDelta;
    int animDelay2;
    private int frameIndex = 0;
    int[] counters = new int[3];
    private int hoverIndex = -1;
    private Sprite backButton;
    private Sprite centerSprite;
    static int lastKey = -1;
    private int cellWidth;
    public static int cursor;
    private int startX;
    private int cursorRow;
    private int endX;
    private int endY;
    private int gapSize;
    boolean busy;
    private boolean finished;
    private int animStep = 0;
    private int animDelay = 0;
    private int cursorCol;
    private int cursorRow2;
    private int[] cellValues;
    private int[] cellFlags = null;
    Sprite[] sprites;
    private static int[] sortOrder = {1, 8, 4, 5, 6, 7};
    private static int[] tierValues = {100, 102, 67, 11};
    private static int[] offsetTable = {0, 24, 100};
    private static int[] curveTable2 = {0, -3, -4, -4, -3, -1, 2, 6, 7, 7, 6, 4};
    private static int[][] colorPairs = {{-1, -49088}, {-1, -16777216}, {-16777216, -11776}, {-16777216, -8355712}, {-16777216, -16711936}, {-16777216, -49088}};
    private static int[][] colorPairs2 = {{-1, -49088}, {-1, -16777216}, {-16777216, -11776}};
    int itemCount;
    int listOffset;
    private int gridX;
    private int gridY;
    int pageSize;
    int pageStart;
    private int frameWidth;
    private int frameHeight;
    private int scoreA = 0;
    private int scoreB = 0;
    private int scoreC = 0;
    private int scoreD = 0;
    private static int state;
    private static int nextState;
    int textWidth = 145;
    private boolean lockInput;
    private int lastCommand = -1;
    private int lastX;
    private int lastY;
    int delayFrames;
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
    private static int minLevel;
    private static int maxLevel;
    private static short[][] buildingCosts;
    private static int[] intTableA;
    static int[][] buildingTable;
    private static short[] minLevels;
    private static short[] maxLevels;

    private void startStage(int cell, int stage, int next) {
        this.cellWidth = cell;
        // stage is clamped to at most 5. Stage 0 returns early and never enters state 1021.
        if (stage > 5) {
            stage = 5;
        }
        if (GameCanvas.persistenceEnabled) {
            this.state2.prepareStage();
        }
        this.startX = stage;
        cursor = 0;
        this.cursorRow = -1;
        this.endX = 0;
        moveSelection2(1);
        this.busy = false;
        this.finished = false;
        if (stage == 0) {
            this.frameHeight = 103;
            setMode(0, 3);
            this.endY = 0;
            this.gapSize = 4;
            if (GameCanvas.persistenceEnabled) {
                // cursorRow was just reset to -1, so the load uses -1. A non-null result switches
                // to mode 7 and marks the stage finished.
                this.cellValues = this.state2.loadCellValues(this.cursorRow);
                if (this.cellValues != null) {
                    setMode(7, 3);
                    this.finished = true;
                    return;
                }
                return;
            }
            return;
        }
        // first and last row that hold a value for this cell
        this.endY = -1;
        // gapSize stays -1 when only one row has a value.
        this.gapSize = -1;
        for (int row = 0; row < 5; row++) {
            if (this.state2.levelGrid[row][this.cellWidth] > 0) {
                if (this.endY == -1) {
                    this.endY = row;
                } else {
                    this.gapSize = row;
                }
            }
        }
        // State 1021 sends updateTick straight to handleInput2. nextState is kept for a later
        // transition.
        state = 1021;
        nextState = next;
        this.frameHeight = 1002;
        setMode(1, 3);
    }

    private boolean isTargetReachable() {
        if (currentIndex > -1) {
            if (currentIndex == this.state2.currentBuilding) {
                return true;
            }
            int idx;
            // A negative cost index, no selection, or the current building all count as reachable
            // without any check.
            if ((idx = buildingTable[currentIndex][2]) > -1) {
                short[] sizes = buildingCosts[idx];
                // && binds tighter than ||. The resource check is skipped entirely while this same
                // building's upgrade has reached stage 6 or more.
                if (this.state2.upgradingBuilding == currentIndex && this.state2.upgradeState[0] >= 6 || sizes[0] <= this.state2.getFirstResource() && sizes[2] <= this.state2.getThirdResource() && sizes[1] <= this.state2.getSecondResource()) {
                    int threshold = buildingTable[currentIndex][3] - 7;
                    if (sizes[3] > 0) {
                        int count = 0;
                        for (int j = 0; j < 5; j++) {
                            if (this.state2.levelGrid[j][1] > threshold) {
                                count++;
                            }
                        }
                        if (count < sizes[3]) {
                            return false;
                        }
                    }
                    int typeIdx = buildingTable[currentIndex][0];
                    int kind;
                    int price;
                    // The price is read only when the kind's high nibble is 0x30, so threshold is
                    // used as an intTableA index only for those kinds. Funds are ignored under the
                    // same upgrade-stage exemption as above.
                    if (((kind = levelTable[typeIdx][2]) & 0xF0) == 48 && (price = intTableA[threshold]) > 0 && this.state2.funds < price && (this.state2.upgradingBuilding != currentIndex || this.state2.upgradeState[0] < 6)) {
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
            this.history[this.historyIndex] = this.centerX + (this.cellX * 85) - this.offsetX + randomRange(-2, 5);
            this.historyIndex++;
            this.history[this.historyIndex] = this.centerY + (this.cellY * 85) - this.offsetY + randomRange(-2, 5);
            this.historyIndex++;
            // Entries are written as x,y pairs. Because 20 is even, the wrap back to 0 happens
            // only after a full pair, so the x slots always stay at even indexes.
            if (this.historyIndex >= 20) {
                this.historyIndex = 0;
            }
        }
        // 15 is a multiple of 3, so sampling keeps landing on ticks 3, 6, 9, 12 and 15 after the
        // reset. Case 6 below also resets cursorAnim, and that shifts this cycle.
        if (this.cursorAnim >= 15) {
            this.cursorAnim = 0;
        }
        // State 1021 is handled before dragOffset advances, so that counter does not run while
        // this state is active.
        if (state == 1021) {
            handleInput2();
            return;
        }
        this.dragOffset++;
        switch (state) {
            case 1001:
                int moved = 0;
                if (this.scoreA != 0) {
                    this.scoreB--;
                    if (this.scoreB == 0) {
                        this.scoreA = 0;
                        this.scoreC = 0;
                        if (currentIndex != -1) {
                            int cost;
                            this.scoreD = measureText(2, GameCanvas.getText(buildingTable[currentIndex][1])) - ((cost = this.sprites[13].getFrameWidth(1)) + this.sprites[13].getFrameWidth(2));
                            if (this.scoreD < 0) {
                                this.scoreD = 0;
                            }
                        } else {
                            this.scoreD = 0;
                        }
                    }
                } else if (this.scoreD > 0) {
                    this.scoreC++;
                    // This is a marquee offset. It runs from -5 to scoreD + 5 and wraps, giving a
                    // five-step pause at each end. scoreD is how far the name text is wider than
                    // the space between the two frames of sprite 13, clamped at 0.
                    if (this.scoreC > this.scoreD + 5) {
                        this.scoreC = -5;
                    }
                }
                if (this.hoverIndex != -1) {
                    this.hoverIndex++;
                    if (this.hoverIndex >= 60) {
                        this.hoverIndex = -1;
                    }
                }
                if ((super.keysPressed & 1024) != 0) {
                    enterState(1085);
                } else if ((super.keysPressed & 2048) != 0 && this.state2.unlockedAreas > 0) {
                    enterState(1003);
                }
                if ((super.keysPressed & 135200) != 0 && currentIndex > -1) {
                    int pointX = this.centerX + (this.cellX * 85) - this.offsetX;
                    int pointY = this.centerY + (this.cellY * 85) - this.offsetY;
                    int hotX = xOf(currentIndex);
                    int hotY = yOf(currentIndex);
                    int typeIdx = buildingTable[currentIndex][0];
                    if (pointX > hotX && pointY > hotY && pointX < hotX + levelTable[typeIdx][0] && pointY < hotY + levelTable[typeIdx][1]) {
                        enterState(1002);
                    }
                }
                // move the cursor, scrolling the map by whole 85px cells near the screen edges
                if ((super.keysHeld & 8196) != 0) {
                    if (this.centerY < (GameCanvas.screenHeight + 52) >> 2 && (this.cellY * 85) - this.offsetY > minLevel) {
                        this.offsetY += 5;
                        // offsetY is kept in (-85, 0]. Crossing 0 rebases it by one 85 px cell and
                        // moves cellY the other way, so cellY*85 - offsetY stays the same.
                        // Example: -2 + 5 = 3 becomes -82, and cellY - 1 gives the same map
                        // position.
                        if (this.offsetY > 0) {
                            this.offsetY -= 85;
                            this.cellY--;
                            scrollBy(0, -1);
                        }
                        moved = 1;
                    } else if (this.centerY > 52) {
                        this.centerY -= 5;
                        moved = 1;
                    }
                } else if ((super.keysHeld & 33024) != 0) {
                    if (this.centerY > 3 * (GameCanvas.screenHeight >> 2) && (GameCanvas.screenHeight - 13) - this.offsetY < (12 - this.cellY) * 85) {
                        this.offsetY -= 5;
                        // This is the mirror rebase. offsetY gains 85 and cellY gains 1, which
                        // keeps the map position fixed while the row strip still covers the
                        // screen.
                        if (this.offsetY + (this.rows * 85) < GameCanvas.screenHeight) {
                            this.offsetY += 85;
                            this.cellY++;
                            scrollBy(0, 1);
                        }
                        moved = 1;
                    } else if (this.centerY < GameCanvas.screenHeight - 26) {
                        this.centerY += 5;
                        moved = 1;
                    }
                } else if ((super.keysHeld & 65552) != 0) {
                    if (this.centerX < GameCanvas.screenWidth >> 2 && (this.cellX * 85) - this.offsetX > 0) {
                        this.offsetX += 5;
                        if (this.offsetX > 0) {
                            this.offsetX -= 85;
                            this.cellX--;
                            scrollBy(-1, 0);
                        }
                        moved = 1;
                    } else if (this.centerX > 0) {
                        this.centerX -= 5;
                        moved = 1;
                    }
                } else if ((super.keysHeld & 16448) != 0) {
                    if (this.centerX > 3 * (GameCanvas.screenWidth >> 2) && (this.cellX * 85) - this.offsetX + GameCanvas.screenWidth < maxLevel) {
                        this.offsetX -= 5;
                        if (this.offsetX + (this.cols * 85) < GameCanvas.screenWidth) {
                            this.offsetX += 85;
                            this.cellX++;
                            scrollBy(1, 0);
                        }
                        moved = 1;
                    } else if (this.centerX < (GameCanvas.screenWidth - 5) - 5) {
                        this.centerX += 5;
                        moved = 1;
                    }
                }
                if (moved != 0) {
                    updateSelectedTile();
                    return;
                }
                return;
            case 1003:
                if (this.animDelay > 0) {
                    this.animDelay--;
                }
                if ((super.keysPressed & 8196) > 0) {
                    // The lowest row allowed depends on minLevel. Pushing past the top or right
                    // edge does not move the cursor and instead starts a 20-tick animDelay.
                    if (this.cursorRow2 > (minLevel + 52) / 340) {
                        this.cursorRow2--;
                        return;
                    } else {
                        this.animStep = this.cursorCol + (3 * (this.cursorRow2 - 1));
                        this.animDelay = 20;
                        return;
                    }
                }
                if ((super.keysPressed & 33024) > 0) {
                    if (this.cursorRow2 < 2) {
                        this.cursorRow2++;
                        return;
                    }
                    return;
                }
                if ((super.keysPressed & 65552) > 0) {
                    if (this.cursorCol > 0) {
                        this.cursorCol--;
                        return;
                    }
                    return;
                }
                if ((super.keysPressed & 16448) > 0) {
                    if (this.cursorCol < maxLevel / 340) {
                        this.cursorCol++;
                        return;
                    }
                    this.animStep = this.cursorCol + 1 + (3 * this.cursorRow2);
                    this.animDelay = 20;
                    return;
                }
                if ((super.keysPressed & 264192) != 0) {
                    this.animStep = 0;
                    this.animDelay = 0;
                    enterState(1001);
                    return;
                }
                if ((super.keysPressed & 135200) != 0) {
                    this.centerX = GameCanvas.screenWidth >> 1;
                    this.centerY = GameCanvas.screenHeight >> 1;
                    // Area cells are 340 px, so 170 + n*340 is the centre of the chosen cell. The
                    // cursor is put back at mid-screen first so the view is centred on it.
                    centerView(170 + (this.cursorCol * 340), 170 + (this.cursorRow2 * 340));
                    updateSelectedTile();
                    this.animStep = 0;
                    this.animDelay = 0;
                    enterState(1001);
                    return;
                }
                return;
            case 1053:
            case 1054:
                if (!isDelayOver() && (super.keysPressed & 135200) <= 0) {
                    return;
                }
                enterState(1001);
                return;
            case 1085:
                if (this.animDelay2 > 0) {
                    this.animDelay2--;
                }
                if ((super.keysPressed & 1024) != 0) {
                    enterState(1001);
                    return;
                } else {
                    handleInput();
                    return;
                }
            case 1087:
                int kind = this.counters[0];
                // The confirm key skips whatever animation is playing. Kind 8 still releases its
                // sprites and kind 6 still resets the round.
                if ((super.keysPressed & 135200) > 0) {
                    if (kind == 7) {
                        // Values of 1000 and above are entered through enterState, and lower ones
                        // through changeState.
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
                        this.backButton = null;
                        Sprite.unload(59);
                        this.centerSprite = null;
                    }
                    if (kind == 6) {
                        resetRound();
                    }
                    enterState(1001);
                    return;
                }
                if (kind == 1) {
                    int sub = this.counters[1];
                    // Sub-phases last 8, 3, 3 and 3 ticks. Phase 4 ends the state after 20 ticks.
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
                        enterState(1001);
                        return;
                    }
                    return;
                }
                if (kind == 2) {
                    this.counters[2] = this.counters[2] + 1;
                    // The duration grows with the length of text 275, plus 54 extra ticks.
                    if (this.counters[2] >= GameCanvas.getText(275).length() + 6 + 48) {
                        enterState(1001);
                        return;
                    }
                    return;
                }
                if (kind == 3 || kind == 4) {
                    this.counters[2] = this.counters[2] + 1;
                    int wait;
                    if ((wait = this.counters[2]) >= 60) {
                        enterState(1001);
                        return;
                    }
                    return;
                }
                if (kind == 6) {
                    if (isDelayOver()) {
                        resetRound();
                        enterState(1001);
                        return;
                    }
                    // There are two alternating counters. A value of -1 means idle and is not
                    // advanced. Each runs to 36 (twelve curve entries times three) and then goes
                    // idle. When either reaches 24 the other restarts at 0, so their runs overlap.
                    if (this.counters[1] >= 0) {
                        this.counters[1] = this.counters[1] + 1;
                    }
                    if (this.counters[2] >= 0) {
                        this.counters[2] = this.counters[2] + 1;
                    }
                    if (this.counters[1] >= curveTable2.length * 3) {
                        this.counters[1] = -1;
                    }
                    if (this.counters[2] >= curveTable2.length * 3) {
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
                        this.frameIndex = randomRange(0, sortOrder.length);
                        return;
                    }
                    return;
                }
                if (kind == 7) {
                    // slide in from the right, paying out the remaining travel cost in steps
                    this.counters[2] = this.counters[2] + 1;
                    int pos = this.counters[2];
                    int remaining;
                    if ((remaining = GameCanvas.screenWidth - pos * this.state2.speed * 3 * 20 / 20) <= GameCanvas.screenWidth / 3) {
                        // Once the slide reaches a third of the width, payouts stop. The state is
                        // left ten steps later, at remaining <= 80 - 60 = 20 for a 240 px screen
                        // at speed 2.
                        if (remaining <= (GameCanvas.screenWidth / 3) - 10 * (this.state2.speed * 3 * 20 / 20)) {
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
                    // The travel cost in lastX is paid out evenly over the steps left before the
                    // slide reaches a third of the screen. The step is speed*3 pixels, since
                    // *20/20 cancels. The divisor is those steps plus one, so the last step before
                    // the threshold has divisor 1 and pays whatever is left. Example: width 240,
                    // speed 2, pos 1 gives remaining 234 and divisor 154/6+1 = 26, so 52 becomes a
                    // payment of 2. speed must not be zero.
                    int divisor = ((remaining - (GameCanvas.screenWidth / 3)) / (this.state2.speed * 3 * 20 / 20)) + 1;
                    int stepY = this.lastY / divisor;
                    int stepX = this.lastX / divisor;
                    this.delayFrames += stepY;
                    this.lastY -= stepY;
                    this.lastX -= stepX;
                    this.state2.spend(stepX);
                    this.counters[1] = this.counters[1] + 1;
                    if (this.counters[1] >= 4) {
                        this.counters[1] = 0;
                        return;
                    }
                    return;
                }
                if (kind == 8) {
                    this.counters[2] = this.counters[2] + 1;
                    int frames;
                    if ((frames = this.counters[2]) > 20) {
                        Sprite.unload(57);
                        this.backButton = null;
                        Sprite.unload(59);
                        this.centerSprite = null;
                        enterState(1001);
                        this.animStep = 0;
                        this.animDelay = 0;
                        return;
                    }
                    // The shake gives the offsets random values for 20 ticks. When it ends, both
                    // sprites are unloaded, their references dropped, and the offsets set back to
                    // 0.
                    this.animStep = randomRange(-2, 3);
                    this.animDelay = randomRange(-2, 3);
                    return;
                }
                if (kind == 9) {
                    this.counters[2] = this.counters[2] + 1;
                    int fall;
                    // This waits 20 ticks, then follows the curve -10f + 5f²/2. At f = 10 it is
                    // 150, which does not pass 154. At f = 11 it is 192, so the state ends when
                    // the counter reaches 31.
                    if ((fall = this.counters[2] - 20) > 0 && (fall * (-10)) + ((fall * 5 * fall) >> 1) > 154) {
                        enterState(1001);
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
        int pointX = this.centerX + (this.cellX * 85) - this.offsetX;
        int pointY = this.centerY + (this.cellY * 85) - this.offsetY;
        if (currentIndex != -1) {
            int cur = currentIndex;
            short minX = minLevels[cur];
            int cur2 = currentIndex;
            short minY = maxLevels[cur2];
            int type = buildingTable[currentIndex][0];
            // Keeping the current selection uses inclusive edges, while picking a new one below
            // uses strict edges. A point on a border therefore keeps the building it already had.
            if (pointX < minX || pointY < minY || pointX > minX + levelTable[type][0] || pointY > minY + levelTable[type][1]) {
                currentIndex = -1;
            }
        }
        if (currentIndex == -1) {
            // The loop does not break, so among overlapping buildings the lowest index is the one
            // left selected.
            for (int idx = buildingTable.length - 1; idx >= 0; idx--) {
                short minX2 = minLevels[idx];
                short minY2 = maxLevels[idx];
                int type2 = buildingTable[idx][0];
                if (pointX > minX2 && pointY > minY2 && pointX < minX2 + levelTable[type2][0] && pointY < minY2 + levelTable[type2][1]) {
                    currentIndex = idx;
                }
            }
        }
        if (!this.state2.routeLocked) {
            // With the route unlocked and a building selected, distance is measured from the
            // building's centre instead of the cursor point.
            if (currentIndex != -1) {
                int type3 = buildingTable[currentIndex][0];
                int idx2 = currentIndex;
                pointX = minLevels[idx2] + (levelTable[type3][0] >> 1);
                int idy = currentIndex;
                pointY = maxLevels[idy] + (levelTable[type3][1] >> 1);
            }
            // Manhattan distance to the reference point, scaled by speed
            this.lastX = (pointX > this.dragStep ? pointX - this.dragStep : this.dragStep - pointX) + (pointY > this.focusY ? pointY - this.focusY : this.focusY - pointY);
            // This doubles the distance and divides by speed, so speed must be non-zero. Example:
            // 30 + 20 = 50 at speed 2 gives 50.
            this.lastX = (this.lastX << 1) / this.state2.speed;
            this.lastY = scaleToDegrees(this.delayFrames, this.lastX);
        }
        // A change of selection restarts the label countdown in state 1001. It waits 3 ticks after
        // losing a building and 2 after gaining one, the table lengths minus one.
        if (prevIndex != currentIndex) {
            if (currentIndex == -1) {
                this.scoreA = 1;
                this.scoreB = tierValues.length - 1;
            } else {
                this.scoreA = 2;
                this.scoreB = offsetTable.length - 1;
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
            int offset0 = 0;
            int avail;
            if (this.sprites[18] != null) {
                int sideH;
                // With the side sprite loaded, its height minus 80 is used. Otherwise three
                // quarters of the screen height is used.
                avail = (sideH = this.sprites[18].getHeight()) - 80;
            } else {
                avail = (GameCanvas.screenHeight * 3) >> 2;
            }
            int leftPad = 0;
            int topPad = 0;
            // gridX must be non-zero.
            this.pageSize = avail / this.gridX;
            int min = Math.min(this.itemCount, this.pageSize);
            int gridWidth = this.gridX;
            // The free space is spread into equal gaps around the visible items, capped at half
            // gridX rounded up. Example: avail 180, gridX 30, 4 items gives (180-120)/5 = 12,
            // under the cap of 15.
            this.gridY = Math.min((avail - (min * gridWidth)) / (min + 1), (gridWidth + 1) >> 1);
        } else {
            this.gridY = 0;
        }
        if (this.frameWidth == 0 && this.itemCount > 0) {
            activateItem();
        }
        // Locked text pages are always 5 rows, and the clearing for a negative listOffset is
        // skipped.
        if (this.lockInput) {
            this.pageSize = 5;
            return;
        }
        if (this.listOffset < 0) {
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
        // This is the same as showText without the call to layoutPages.
        this.lockInput = true;
        this.lastCommand = command;
        setText(text);
    }

    final void setText(String text) {
        this.items.removeAllElements();
        this.pageStart = 0;
        if (text != null) {
            // cachedItems refers to this same Vector, not a copy, before wrapping. Null text
            // leaves the list empty with pageStart at 0.
            cachedItems = this.items;
            wrapLines(text, this.textWidth, 1);
        }
    }
}
