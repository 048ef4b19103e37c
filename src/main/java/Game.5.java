import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends GameCanvas {
    
    // State IDs
    public static final int STATE_VILLAGE_INTRO = 1001;
    public static final int STATE_MENU = 1002;
    public static final int STATE_OPTIONS = 1003;
    
    public static final int STATE_STATS = 1085;
    public static final int STATE_VILLAGE_VIEW = 1087;

    public Display display;
    static int frameCount;
    private static Vector sharedItems;
    Vector items = new Vector();
    private Vector backupItems;
    boolean refreshNeeded = false;
    GameState state2;
    static int stepCount;
    private int cursorAnim = 0;
    private int[] history = new int[20];
    private int historyIndex = 0;
    int offsetX2;
    int offsetY3;
    int cursorIndex;
    int columnDelta;
    private int focusIndex;
    int animDelay2;
    int[] counters = new int[3];
    private int hoverIndex = -1;
    static int lastKey = -1;
    public static int[] slotValues = new int[5];
    public static int selectedSlot;
    private int viewX = 0;
    private int viewY = 0;
    private int[] markers;
    private int[] cachedValues = null;
    private String pendingText = null;
    Sprite[] sprites;
    private Sprite activeButton;
    private static int[] palette = {8771965, 12434877, 16777215, 13082367, 7505380, 16777215, 0, 0, 0, 0};
    private static int[] tierValues = {100, 102, 67, 11};
    private static int[] offsetTable = {0, 24, 100};
    private static int[][] comboTable = {{23, 46, 13, 44, 35, 44, 5, 37, 42, 37}, {18, 45, 30, 45, 9, 40, 37, 40}};
    private static BitmapFont activeMenu;
    private static int[][] fontColors = {{-1, -49088}, {-1, -16777216}, {-16777216, -11776}, {-16777216, -8355712},
            {-16777216, -16711936}, {-16777216, -49088}};
    private static int[][] shortFontColors = {{-1, -49088}, {-1, -16777216}, {-16777216, -11776}};
    private int[] itemFlags;
    private String[] itemNames;
    int itemCount;
    int columnCount;
    private int gridX;
    private int gridY;
    int pageSize;
    int pageStart;
    private int fullItemHeight;
    private int scoreA = 0;
    private int scoreB = 0;
    private int scoreC = 0;
    private int scoreD = 0;
    private static int state;
    private boolean lockInput;
    private int lastCommand = -1;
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
    private int dragStep;
    private int focusY;
    private int focusHalfHeight;
    private Image gameImage = null;
    static int[][] buildingTable;
    private static short[] minLevels;
    private static short[] maxLevels;

    private void paintScene(Graphics g) {
        if (state == STATE_VILLAGE_VIEW && counters[0] == 7) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int progress = counters[2];
            // This equals progress * walkSpeed * 3. Example: width 240, speed 2 and progress 10
            // put the walker at 180. It is clamped so it stops at one third of the width.
            int walkerX = screenWidth - progress * state2.walkSpeed * 3 * 20 / 20;
            if (walkerX < screenWidth / 3) {
                walkerX = screenWidth / 3;
            }
            // The baseline is three quarters of the screen height.
            int baseY = (screenHeight * 3) >> 2;
            int building = Game.buildingTable[Game.currentIndex][0];
            int buildingX = (screenWidth << 1) / 3 - walkerX;
            Game.sprites[9].renderFrame(g, buildingX - (Game.levelTable[building][0] >> 1), baseY - Game.levelTable[building][1], building, 0);
            int bob;
            if (state2.pose == 0) {
                // The walking bob maps phase 0 to 0, 2 to 3, and any other phase to 2 px.
                bob = counters[1];
                if (bob == 2) {
                    bob = 3;
                } else if (bob != 0) {
                    bob = 2;
                }
            } else {
                bob = randomRange(0, 1);
                if (state2.pose == 3) {
                    bob += 20;
                }
            }
            Sprite sprite = sprites[22];
            int pose = state2.pose;
            sprite.renderFrame(g, walkerX, baseY - bob + 5, pose, 5120);
            Game.selectFont(1);
            applyFontStyle(0);
            drawText(g, getText(405), screenWidth >> 1, 15, 17);
            
            paintCellInfo(g, false, 50, 35);
            // Paint Footer
            paintFooter(g);
            return;
            
        }
        if ((state == STATE_VILLAGE_VIEW && counters[0] == 9) || state == STATE_OPTIONS) {
            drawBoard(g);
        } else {
            // This translate must be undone before leaving this branch, which happens at the end.
            // The early-return branch above never translates.
            g.translate(viewX, viewY);
            // Anchor 20 is TOP | LEFT in MIDP Graphics.
            g.drawImage(gameImage, offsetX, offsetY, 20);
            // Cells are 85 px, so this converts the cell origin and pixel offset into the scroll
            // in pixels.
            int scrollX = (cellX * 85) - offsetX;
            int scrollY = (cellY * 85) - offsetY;
            int walkerX = dragStep - scrollX;
            int walkerY = focusY + focusHalfHeight - scrollY;
            if (state2.pose == 3) {
                walkerY += randomRange(-1, 2) - 20;
            }
            Sprite sprite2 = sprites[22];
            int pose = state2.pose;
            sprite2.renderFrame(g, walkerX, walkerY, pose, 5120);
            Game.selectFont(2);
            if (state != STATE_VILLAGE_VIEW) {
                boolean busy = state2.isTalking || state2.isWorking || state2.isResting;
                if (!busy && state2.targetTask >= 0 && state2.targetIndex >= 0) {
                    int building = buildingTable[state2.targetIndex][0];
                    int x = minLevels[state2.targetIndex] + (Game.levelTable[building][0] >> 1) - scrollX;
                    int y = maxLevels[state2.targetIndex] - scrollY;
                    // The blink phase flips every 4 ticks of cursorAnim. The marker is then lifted
                    // 15 or 10 px.
                    boolean blink = ((cursorAnim >> 2) % 2) == 0;
                    if (x < 0 || x >= screenWidth || y < 36 || y >= screenHeight - 26) {
                        // Target is off screen: point an arrow at it from the screen edge
                        int topRange = (screenHeight >> 1) - 52;
                        int bottomRange = (screenHeight >> 1) - 26;
                        int halfWidth = screenWidth >> 1;
                        int dx = (x - (screenWidth >> 1));
                        int dy = (y - (screenHeight >> 1));
                        int absDx = dx < 0 ? -dx : dx;
                        // The direction from screen centre to the target is projected onto a box
                        // whose top lies topRange above centre and whose bottom lies bottomRange
                        // below it. If the projected point falls within half the screen width, the
                        // arrow sits on that top or bottom edge. Example: a 240x320 screen gives
                        // topRange 108; a target at dx 60, dy -200 gives 60*108/200 = 32, so the
                        // arrow is at (152, 52).
                        if ((dy < 0) && ((absDx * topRange) / (-dy)) < halfWidth) {
                            int arrowX = (screenWidth >> 1) + ((dx * topRange) / (-dy));
                            int arrowY = (screenHeight >> 1) + ((dy * topRange) / (-dy));
                            sprites[5].renderFrame(g, arrowX, arrowY, 11, 1024);
                            sprites[5].renderFrame(g, arrowX, ((arrowY + 8) - 2) + 15 - (blink ? 15 : 10), 21, 0);
                        } else if ((dy > 0) && ((absDx * bottomRange) / dy) < halfWidth) {
                            int arrowX = (screenWidth >> 1) + ((dx * bottomRange) / dy);
                            int arrowY = (screenHeight >> 1) + ((dy * bottomRange) / dy);
                            sprites[5].renderFrame(g, arrowX, arrowY, 10, 5120);
                            sprites[5].renderFrame(g, arrowX, (arrowY - 8) - (blink ? 15 : 10), 21, 0);
                        } else {
                            // This side-edge branch is reached with dy nonzero only when
                            // absDx*range/|dy| is at least halfWidth, so absDx is nonzero there
                            // and the division is defined.
                            int arrowY = (screenHeight >> 1) + (((dy * halfWidth) / absDx));
                            int edgeX = (dx * halfWidth) / absDx;
                            if (edgeX > 0) {
                                int n = edgeX + (screenWidth >> 1);
                                sprites[5].renderFrame(g, n, arrowY, 12, 2560);
                                sprites[5].renderFrame(g, ((n - 8) + 2), arrowY - (blink ? 15 : 10), 21, 2048);
                            } else {
                                int n = edgeX + (screenWidth >> 1);
                                sprites[5].renderFrame(g, n, arrowY, 9, 512);
                                sprites[5].renderFrame(g, ((n + 8) - 2), arrowY - (blink ? 15 : 10), 21, 0);
                            }
                        }
                    } else {
                        sprites[5].renderFrame(g, x, y - (blink ? 15 : 10), 21, 0);
                    }
                }
                
                if (state2.getExcitement() >= 25) {
                    sprites[10].renderFrame(g, centerX + 7, centerY - 5, cursorAnim / 3, 5120);
                    sprites[10].renderFrame(g, centerX - 13, centerY - 5, cursorAnim / 3, 5120);
                    if (state2.getExcitement() >= 50) {
                        // history is a ring of 10 (x, y) pairs in 20 ints. The trail walks
                        // backwards two ints at a time and wraps to 18, so trailIndex + 1 never
                        // passes 19. Ten steps visit every stored pair once.
                        int trailIndex = historyIndex;
                        // Below excitement 95 only the last 5 positions are drawn, from 95 up all
                        // 10. Even steps shift the frame by 2 so neighbouring dots do not animate
                        // in step.
                        int trailLength = state2.getExcitement() < 95 ? 5 : 10;
                        for (int step = 0; step < trailLength; step++) {
                            trailIndex -= 2;
                            if (trailIndex < 0) {
                                trailIndex = 18;
                            }
                            Game.sprites[10].renderFrame(g, history[trailIndex] - scrollX, history[trailIndex + 1] - scrollY, ((cursorAnim / 3) + step + ((step % 2) == 0 ? 2 : 0)) % 5, 5120);
                        }
                    }
                }
                sprites[23].renderFrame(g, centerX - 20, centerY - 20, 0, 0);
            }
            paintCellInfo(g, true, 2, 2);
            if (hoverIndex >= 0 && state == STATE_VILLAGE_INTRO) {
                String label = getText(417);
                int w = measureText(1, label);
                Game.selectFont(1);
                applyFontStyle(2);
                int offY = 46;
                // The hint slides up over the first 10 ticks and back down after 50. Example:
                // hoverIndex 5 or 55 both give offY 23, and 60 gives 0.
                if (hoverIndex < 10) {
                    offY = (46 * hoverIndex) / 10;
                } else if (hoverIndex > 50) {
                    offY = (46 * (60 - hoverIndex)) / 10;
                }
                drawFrame(g, 0, screenHeight - offY, w + 5, 20);
                drawText(g, label, 2, screenHeight - offY, 20);
                
                if (state2.pendingCount > 0) {
                     label = getText(418);
                     w = measureText(1, label);
                     drawFrame(g, screenWidth - (w + 5), screenHeight - offY, w + 5, 20);
                     drawText(g, label, screenWidth - (w + 5) + 2, screenHeight - offY, 20);
                }
            }
            
           
            paintFooter(g);
            if (state == STATE_MENU) {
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
                    // The row at columnCount is the highlighted one. Rows flagged 516 are nudged 2
                    // px down instead of using the selected style.
                    if (row == columnCount) {
                        if (itemFlags[row] == 516) {
                            shift = 2;
                        } else {
                            selected = true;
                        }
                    }
                    drawStyledText(g, itemNames[row], x, y + shift, 17, selected);
                    y += gridX + gridY;
                }
            } else if (state == STATE_STATS) {
                paintStats(g, screenWidth);
            } else if (state == STATE_VILLAGE_VIEW) {
                switch (counters[0]) {
                    case 1:
                        drawCellMarks(g);
                        break;
                    case 2:
                        drawHeading(g);
                        break;
                    case 3:
                    case 4:
                        drawCounters(g);
                        break;
                    case 6:
                        drawSelectors(g);
                        break;
                    case 8:
                        drawRangeRings(g);
                        break;
                }
            }
            
            if (lockInput) {
                paintOverlay(g, 75);
            }

            g.translate(-viewX, -viewY);
        }
    }
    
    private void paintFooter(Graphics g) {
        int rem = 0;
        int spriteW = sprites[20].getWidth();
        // The footer sprite is tiled until it covers the whole width. The last tile may run past
        // the right edge.
        while (rem < screenWidth) {
            sprites[20].render(g, rem, screenHeight, 4096);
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
                // lastKey picks the header icon. 59..68 spans sprites 11 and 12 at five frames
                // each, so 65 becomes sprite 12 frame 1. The outer lastKey > 0 test means key 0
                // never draws a header even though the 0..21 range includes it.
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
                        activeButton.prepare();
                    }
                    // -2 marks the lazily created button sprite
                    spriteIdx = -2;
                    frame = 0;
                    headerHeight = activeButton.getFrameHeight(0) + 5;
                }
            }
            // The 26 px bottom margin matches the band kept clear in the arrow test. Five rows is
            // the hard cap. fullItemHeight must be nonzero here.
            pageSize = (screenHeight - 26 - 5 - top - headerHeight) / fullItemHeight;
            if (pageSize > 5) {
                pageSize = 5;
            }
            int textOffset = 0;
            // A short list is centred vertically in the page. A full page instead reserves 16 px
            // and an 8 px text offset for the scroll arrows drawn below.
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
                    sprites[spriteIdx].renderFrame(g, screenWidth >> 1, top + 4, frame, 1024);
                } else if (spriteIdx == -2) {
                    activeButton.renderFrame(g, screenWidth >> 1, top + 4, frame, 1024);
                }
                textOffset += headerHeight;
            }
            int lineY = textOffset + top;
            // Lines are drawn only from pageStart to the end of the visible page.
            if (size > pageStart + pageSize) {
                size = pageStart + pageSize;
            }
            Game.selectFont(1);
            applyFontStyle(2);
            for (int line = pageStart; line < size; line++) {
                drawText(g, (String) items.elementAt(line), screenWidth >> 1, lineY, 17);
                lineY += fullItemHeight;
            }
            // The up arrow shows when earlier lines are hidden, the down arrow when later ones
            // are.
            if (pageStart > 0) {
                sprites[5].renderFrame(g, screenWidth >> 1, top + headerHeight + 2, 11, 1024);
            }
            if (pageStart < items.size() - pageSize) {
                sprites[5].renderFrame(g, screenWidth >> 1, top + boxHeight - 2, 10, 5120);
            }
        }
        if (lastCommand != -1) {
            int iconSize = sprites[11].getHeight();
            int iconX = ((screenWidth - (screenWidth / 9)) - iconSize) - 6;
            int iconY = (((top - iconSize) - 6) - 1) - 3;
            g.setColor(0);
            g.fillRect(iconX, iconY, iconSize + 6, iconSize + 6);
            // lastCommand indexes the 10-entry palette. Icons 0..4 come from sprite 11 and 5
            // upward from sprite 12.
            g.setColor(palette[lastCommand]);
            g.fillRect(iconX + 3, iconY + 3, iconSize, iconSize);
            if (lastCommand < 5) {
                sprites[11].renderFrame(g, iconX + 3, iconY + 3, lastCommand, 0);
            } else {
                sprites[12].renderFrame(g, iconX + 3, iconY + 3, lastCommand - 5, 0);
            }
        }
        // These are two buttons in the left and right screen halves. columnCount 0 or 1 highlights
        // one, and itemNames must hold at least two entries.
        if (itemCount > 0) {
            int y = top + boxHeight + 2;
            g.setColor(0xFF, 0xFF, 0xFF);
            g.fillRoundRect(5, y - 1, (screenWidth >> 1) - 5 - 5, this.gridX - 2, 5, 5);
            g.fillRoundRect((screenWidth >> 1) + 5, y - 1, (screenWidth >> 1) - 5 - 5, this.gridX - 2, 5, 5);
            if (0 == columnCount) {
                applyFontStyle(1);
            } else {
                applyFontStyle(2);
            }
            drawStyledText(g, itemNames[0], screenWidth >> 2, y - 2, 17, false);
            if (1 == columnCount) {
                applyFontStyle(1);
            } else {
                applyFontStyle(2);
            }
            drawStyledText(g, itemNames[1], (3 * screenWidth) >> 2, y - 2, 17, false);
        }
    }

    /**
     * Positions are in 85 px cells, grouped four cells per tile, three tiles per row, numbered
     * from 1. Example: minLevels 400 and maxLevels 700 give column 1 + (4 >> 2) = 2 and row (8 >>
     * 2) = 2, so tile 2 + 6 = 8.
     */
    static int tileIndex(int index) {
        int column = 1 + ((minLevels[index] / 85) >> 2);
        return column + (((maxLevels[index] / 85) >> 2) * 3);
    }
    
    private void paintCellInfo(Graphics g, boolean showName, int x, int y) {
        applyFontStyle(0);
        int labelX = x + sprites[13].getFrameWidth(0);
        int midWidth = sprites[13].getFrameWidth(1);
        int barWidth = midWidth + sprites[13].getFrameWidth(2);
        if (scoreA == 0) {
            if (currentIndex == -1 || !showName) {
                sprites[13].renderFrame(g, labelX, y, 3, 0);
                if (showName) {
                    // This uses the same 85 px cell and four-cell tile grouping as tileIndex, but
                    // for the cell under the view centre. Numbers above 9 are pulled back by one
                    // row of 3.
                    int row = (cellY + ((centerY - offsetY) / 85)) >> 2;
                   
                    int rowStart = 3 * row;
                    
                    int cellNumber = rowStart + 1;
                    if (cellNumber > 9) {
                        cellNumber -= 3;
                    }
                    if (cellX >= 0) {
                        cellNumber += (cellX + ((centerX - offsetX) / 85)) >> 2;
                    }
                    drawText(g, String.valueOf(cellNumber), 2 + labelX, 23 + y, 6);
                }
            } else {
                sprites[13].renderFrame(g, (labelX - 2) + 0, y, 1, 0);
                sprites[13].renderFrame(g, ((labelX - 2) + 0) + midWidth, y, 2, 0);
                sprites[13].renderFrame(g, ((labelX - 2) + 0) + barWidth, y, 3, 0);
                int nameId = buildingTable[currentIndex][1];
                String name = getText(nameId);
                if (scoreD > 0) {
                    // The marquee scroll is clamped to 0..scoreD before drawing.
                    int scroll = scoreC > scoreD ? scoreD : scoreC < 0 ? 0 : scoreC;
                    if (scroll >= 0) {
                        int clipHeight = 2 + activeMenu.getHeight();
                        int clipX = labelX + 2;
                        // The clip keeps the scrolling name inside the bar. It is reset to the
                        // full screen afterwards because later drawing assumes no clip.
                        g.setClip(clipX, (y + ((47 - clipHeight) >> 1)), barWidth, clipHeight);
                        drawText(g, name, clipX - scroll, y + 23, 6);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                } else {
                    drawText(g, name, labelX + 2, y + 23, 6);
                }
                Game.selectFont(1);
                applyFontStyle(0);
                drawText(g, getText(levelTable[buildingTable[currentIndex][0]][6]), labelX + midWidth, y + 31, 17);
                Game.selectFont(2);
            }
        } else {
            // While scoreA is nonzero the bar slides left by a table offset picked by scoreB. A
            // segment is skipped once the slide has passed its width.
            int slide = scoreA == 1 ? tierValues[scoreB] : offsetTable[scoreB];
            if (slide < midWidth) {
                sprites[13].renderFrame(g, labelX - slide, y, 1, 0);
            }
            if (slide < barWidth) {
                sprites[13].renderFrame(g, (labelX - slide) + midWidth, y, 2, 0);
            }
            sprites[13].renderFrame(g, (labelX - slide) + barWidth, y, 3, 0);
        }
        sprites[14].render(g, x + 7, y + 11, 0);
        // The three arcs stack clockwise-adjacent from 90 degrees (the top). Each one starts where
        // the previous one ended, so the red, yellow and green spans together form one pie.
        if (delayFrames != 0) {
            g.setColor(0xFF, 0, 0);
            g.fillArc((x + 24) - 18, (y + 28) - 18, 36, 36, 90, delayFrames);
        }
        if (lastY != 0) {
            g.setColor(0xFF, 0xFF, 0);
            g.fillArc((x + 24) - 18, (y + 28) - 18, 36, 36, 90 + delayFrames, lastY);
        }
        if (difficulty2 != 0) {
            g.setColor(0, 0xFF, 0);
            g.fillArc((x + 24) - 18, (y + 28) - 18, 36, 36, 90 + delayFrames + lastY, difficulty2);
        }
        sprites[13].renderFrame(g, x, y, 0, 0);
        if (scoreA == 0 && currentIndex >= 0) {
            // Rank is column 3 of the building row minus 7; only 0..4 draws marks, and rank + 1 of
            // them. Even ranks use comboTable row 0 (5 coordinate pairs) and odd ranks row 1 (4
            // pairs), so the largest even rank 4 and odd rank 3 stay within their rows.
            int rank = buildingTable[currentIndex][3] - 7;
            if (rank >= 0 && rank < 5) {
                int[] marks = comboTable[rank & 1];
                for (int mark = 0; mark <= rank; mark++) {
                    sprites[5].renderFrame(g, x + marks[mark << 1], y + marks[(mark << 1) + 1], 2, 1536);
                }
            }
        }
        drawText(g, state2.getTimeText(), x + 26, (y + 52) - 2, 17);
    }
    final int paintHeader(Graphics g, int x, int y) {
        
        int h = sprites[18].getHeight();
        // The header is centred in the height left above the 13 px footer band and kept at least 5
        // px from the top.
        y = y + ((screenHeight - 13 - h) >> 1);
        if (y < 5) {
            y = 5;
        }
        sprites[18].render(g, x, y, 0);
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
        int valT = state2.getVitality();
        if (offsetY3 != 0) {
             applyFontStyle(offsetY3 > 0 ? 5 : 6);
        }
        if (valT == 1000 && (this.animDelay2 == 0 || offsetY3 == 0)) applyFontStyle(3);
        // The shown value lags the real one by delta * animDelay2 / 60, so it counts toward the
        // real value as animDelay2 runs down. Example: delta 30 with animDelay2 60 shows value -
        // 30. Style 5 marks a gain, 6 a loss, and 3 a value resting at the 1000 cap.
        drawStyledText(g, String.valueOf(valT - (offsetY3 * this.animDelay2) / 60), x + spriteW - 6, y, 24, false);
        y += 15;
        
        applyFontStyle(0);
        drawStyledText(g, getText(281), x + 6, y, 20, false);
        int valF = state2.getMorale();
        if (cursorIndex != 0) {
            applyFontStyle(cursorIndex > 0 ? 5 : 6);
        }
        if (valF == 1000 && (this.animDelay2 == 0 || cursorIndex == 0)) applyFontStyle(3);
        drawStyledText(g, String.valueOf(valF - (cursorIndex * this.animDelay2) / 60), x + spriteW - 6, y, 24, false);
        y += 15;
        
        applyFontStyle(0);
        drawStyledText(g, getText(282), x + 6, y, 20, false);
        int valE = state2.getSkill();
        if (columnDelta != 0) {
            applyFontStyle(columnDelta > 0 ? 5 : 6);
        }
        if (valE == 1000 && (this.animDelay2 == 0 || columnDelta == 0)) applyFontStyle(3);
        drawStyledText(g, String.valueOf(valE - (columnDelta * this.animDelay2) / 60), x + spriteW - 6, y, 24, false);
        y += 15;
        
        applyFontStyle(0);
        drawStyledText(g, getText(283), x + 6, y, 20, false);
        int valH = state2.age;
        if (focusIndex != 0) {
            applyFontStyle(6);
        }
        // Age always uses the loss style while it animates, whatever the sign of focusIndex.
        int sub = (focusIndex * this.animDelay2) / 60;
        drawStyledText(g, formatNumber(valH - sub, 1), x + spriteW - 6, y, 24, false);
        y += 15;
        
        applyFontStyle(0);
        drawStyledText(g, getText(304), x + (spriteW >> 1), y, 17, false);
        y += 15;
        int valJ = state2.coins;
        if (offsetX2 != 0) {
            applyFontStyle(offsetX2 > 0 ? 5 : 6);
        }
        drawStyledText(g, formatNumber(valJ - (offsetX2 * this.animDelay2) / 60, 0), x + (spriteW >> 1), y, 17, false);
    }
}
