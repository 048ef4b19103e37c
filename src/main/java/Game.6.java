import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Game extends BaseCanvas {
    static int[][] levelTable;

    public Display display;
    boolean dirty = false;
    PlayerState player;
    private int tick = 0;
    private int[] slots = new int[20];
    int selectedItem;
    private int iconIndex = 0;

    int[] counters = new int[3]; // 0/1 = index, 2 = timer/count

    private SpriteSheet sparkSprite;
    private SpriteSheet flashSprite;
    public static int[] choices = new int[5];
    private int shakeCell = 0;
    private int shakeTimer = 0;

    private int[] cellValues;
    private int[] cellFlags = null;

    private String message = null;

    SpriteSheet[] sprites;
    private static int[] iconFrames = {1, 8, 4, 5, 6, 7};
    private static int[] curveX = {0, -3, -4, -4, -3, -1, 2, 6, 7, 7, 6, 4};
    private static int[] curveY = {0, 2, 3, 4, 5, 6, 8, 10, 12, 13, 14, 16};
    private static int[] pathX = {14, 4, -7, -1, 8, 12, 16, 15};
    private static int[] pathY = {81, 77, 71, 63, 53, 48, 45, 46};
    private static int[] sparkX = {-25, 25, 5, 10, -10, -15, 20, 40, 60};
    private static int[] sparkY = {5, 35, 5, 25, 15, 50, 0, 0, 0};
    private static int[][] colorPairs = {{-1, -49088}, {-1, -16777216}, {-16777216, -11776}};

    private static int state;
    private static int lineSpacing = 7;
    public static int currentIndex;
    private int scrollX;
    private int scrollY;
    private static short[] locationX;
    private static short[] locationY;

    // ===================== Draw routines =====================

    private void drawMarks(Graphics graphics) {
        int mode = counters[1];
        int stage = counters[2];
        // screen position of the current location (cells are 85 pixels wide)
        int baseX = locationX[player.location] - cellX * 85 + scrollX;
        int baseY = locationY[player.location] - cellY * 85 + scrollY;
        int markSize = sprites[5].frameWidth(4);

        if (mode == 0) {
            // In mode 0 the stage indexes pathX/pathY, so it must stay below 8.
            sprites[5].drawFrame(graphics, baseX + pathX[stage], baseY + pathY[stage], 4, 0);
            // During the first three stages the clip is limited to the mark's square, so only the
            // part of frame 12 under the mark appears. The full-screen clip is restored before
            // returning.
            if (stage < 3) {
                graphics.setClip(baseX + pathX[stage], baseY + pathY[stage], markSize, markSize);
                sprites[9].drawFrame(graphics, baseX, baseY, 12, 0);
                graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                return;
            }
        } else {
            int endX = baseX + pathX[pathX.length - 1];
            int endY = baseY + pathY[pathY.length - 1];

            if (mode == 1) {
                sprites[5].drawFrame(graphics, endX, endY, 4, 0);
                return;
            }

            // eight marks around the end point
            for (int dir = 0; dir < 8; dir++) {
                int dx;
                int dy;
                // Even directions are the axes: 0 up, 2 left, 4 down, 6 right, each one markSize
                // from the end point.
                if (dir % 2 == 0) {
                    if (dir % 4 == 0) {
                        dx = 0;
                        dy = (1 - (dir >> 1)) * -markSize;
                    } else {
                        dx = (2 - (dir >> 1)) * -markSize;
                        dy = 0;
                    }
                } else {
                    // Odd directions are diagonals: 1 up-left, 3 down-left, 5 down-right, 7
                    // up-right. Scaling by 10/14 (about 1/√2) keeps the diagonal distance close to
                    // markSize. For example, markSize 14 gives dx = dy = ±10.
                    int diagX = dir < 4 ? -markSize : markSize;
                    int diagY = dir != 1 && dir != 7 ? markSize : -markSize;

                    dx = diagX * 10 / 14;
                    dy = diagY * 10 / 14;
                }

                // In mode 2 at stage 1 the ring is pushed out to 9/8 of its radius. The shift
                // floors, so negative offsets round away from zero.
                if (mode == 2 && stage == 1) {
                    dx = dx * 9 >> 3;
                    dy = dy * 9 >> 3;
                } else {
                    int spread;
                    // In mode 4 each direction starts two stages after the previous one. For
                    // direction 0 at stage 3, spread is 4 and the offset grows by 16/4, to five
                    // times its base.
                    if (mode == 4 && (spread = stage - (dir << 1) + 1) > 0) {
                        dx += dx * spread * spread >> 2;
                        dy += dy * spread * spread >> 2;
                    }
                }

                sprites[5].drawFrame(graphics, endX + dx, endY + dy, 4, 0);
            }
        }
    }

    private void drawTitle(Graphics graphics) {
        int stage = counters[2]; // stage

        selectFont(2);
        applyFontStyle(0);

        String title;
        int length = (title = BaseCanvas.getString(275)).length();
        int width = stringWidth(2, title);

        int shown = stage;
        if (stage > length) {
            shown = length;
        }

        String visible = title.substring(0, shown);

        int y = BaseCanvas.screenHeight - 10 >> 1;
        int x = BaseCanvas.screenWidth - width >> 1;

        drawLabel(graphics, visible, x, y, 20, false);

        // shown is capped at stage, so this only holds once stage >= length + 6, six stages after
        // the whole title is visible.
        if (stage >= shown + 6) {
            y += 15;

            sprites[10].drawFrame(graphics, x - 10, y, tick / 3, 5120);
            sprites[5].drawFrame(graphics, x - 10, y, 6, 5120);

            sprites[10].drawFrame(graphics, x + width + 10, y, tick / 3, 5120);
            sprites[5].drawFrame(graphics, x + width + 10, y, 6, 5120);

            return;
        }

        // With a title shorter than two characters the loop does not run, so the division by
        // length >> 1 is never reached.
        for (int i = 0; i < length >> 1; i++) {
            int age;
            // Each star starts two stages after the previous one and lives 8 stages. Its y follows
            // -8a + 3a²: a = 1 gives -5, a = 2 gives -4, a = 3 gives +3, so it rises and then
            // falls while drifting 5 px left per stage.
            if ((age = stage - (i << 1)) >= 0 && age < 8) {
                int starX = x + width * i / (length >> 1) - age * 5;
                sprites[5].drawFrame(graphics, starX, y - age * 8 + age * 3 * age, age < 3 ? 2 : 1, 0);
            }
        }
    }

    private void drawScore(Graphics graphics) {
        int stage = counters[2]; // stage
        int baseX = locationX[player.location] - cellX * 85 + scrollX;
        int baseY = locationY[player.location] - cellY * 85 + scrollY;
        int curveLength = curveX.length;
        int stepX = typeSizes[levelTable[currentIndex][0]][0] / 9;
        int height = typeSizes[levelTable[currentIndex][0]][1];

        // The three sprites follow the same 12-step curve at double scale, starting 3 and 6 stages
        // apart. Their frame advances once every 12 stages and cycles through 3 frames; the second
        // sprite counts down.
        sprites[19].drawFrame(graphics, baseX + stepX + (curveX[stage % curveLength] << 1),
                baseY + height * 30 / 85 - (curveY[stage % curveLength] << 1), stage / curveLength % 3, 0);

        if (stage > 3) {
            sprites[19].drawFrame(graphics, baseX + stepX * 4 + (curveX[(stage - 3) % curveLength] << 1),
                    baseY + height * 20 / 85 - (curveY[(stage - 3) % curveLength] << 1), 2 - (stage - 3) / curveLength % 3, 0);
        }

        if (stage > 6) {
            sprites[19].drawFrame(graphics, baseX + stepX * 6 + (curveX[(stage - 6) % curveLength] << 1),
                    baseY + height * 35 / 85 - (curveY[(stage - 6) % curveLength] << 1), (stage - 6) / curveLength % 3, 0);
        }

        int phase = stage >> 1;

        // The 47 px panel (lineSpacing + 40) is centred in the lower half, less 26 px. With a
        // screen height of 208: 104 + (104 - 73) / 2 = 119.
        int panelY = (BaseCanvas.screenHeight >> 1)
                + ((BaseCanvas.screenHeight >> 1) - 26 - (lineSpacing + 15 + 20 + 5) >> 1);

        drawPanel(graphics, BaseCanvas.screenWidth - 151 >> 1, panelY, 151, lineSpacing + 15 + 20 + 5);

        selectFont(1);
        applyFontStyle(2);

        int textY = lineSpacing;

        String caption = BaseCanvas.getString(214);

        drawLabel(graphics, caption, BaseCanvas.screenWidth >> 1, panelY + textY, 17, false);

        // difficulty stars on both sides of the caption
        int difficulty = levelTable[player.location][3] - 7 + 1;
        int starWidth = sprites[5].frameWidth(2) + 1 >> 1;
        int starHeight = sprites[5].frameHeight(2) + 1 >> 1;
        int starY = textY + (starHeight * 3 - 15 >> 1);
        int captionMargin = 151 - stringWidth(1, caption) >> 1;
        int starX = (captionMargin - (starWidth << 2) >> 1) + (BaseCanvas.screenWidth - 151 >> 1);

        // difficulty is column 3 of the level row minus 6. Above 3 a second row is drawn, so the
        // first row moves up half a star.
        if (difficulty > 3) {
            starY -= starHeight >> 1;
        }

        // Stars are drawn at half their width apart, so they overlap. Difficulty 1 draws the outer
        // star only, 2 draws both outer stars, and 3 or more draws all three, mirrored on both
        // sides.
        for (int i = 0; i < 3; i++) {
            if (i == 1) {
                if (difficulty == 1) {
                    break;
                }

                if (difficulty == 2) {
                    continue;
                }
            }

            sprites[5].drawFrame(graphics, starX + starWidth * i, panelY + starY, 2, 0);
            sprites[5].drawFrame(graphics, BaseCanvas.screenWidth - starX - (starWidth << 1) - starWidth * i, panelY + starY, 2, 0);
        }

        if (difficulty > 3) {
            difficulty -= 3;

            int secondRowY = starY + starHeight;

            for (int i = 0; i < difficulty; i++) {
                sprites[5].drawFrame(graphics, starX + (starWidth + 1 >> 1) + starWidth * i, panelY + secondRowY, 2, 0);
                sprites[5].drawFrame(graphics, BaseCanvas.screenWidth - starX - (starWidth << 1) - (starWidth + 1 >> 1) - starWidth * i,
                        panelY + secondRowY, 2, 0);
            }
        }

        int newCount = 0;
        int rowY = lineSpacing + 15 + 2;
        int pipWidth = starWidth + 1 >> 1;
        int oldCount = player.records[choices[0]][1];
        boolean dropping = false;
        boolean won = counters[0] == 3;

        // phase advances every two stages. Phases 1, 3 and 5 hide the left pips so they blink.
        // From phase 7 one pip moves right per phase, and after that the right side shows the
        // stored result for a win or a loss.
        if (phase != 1 && phase != 3 && phase != 5) {
            if (phase > 6 && phase <= oldCount + 6) {
                newCount = phase - 6;
                oldCount -= newCount;
            } else if (phase > oldCount + 6) {
                if (won) {
                    newCount = player.records[choices[0]][2];
                } else {
                    newCount = player.records[choices[0]][3];
                }

                // If the result is higher than the old count, the drop loop below draws nothing.
                if (newCount != oldCount) {
                    dropping = true;
                }
            }
        } else {
            oldCount = 0;
        }

        int leftX = (53 - pipWidth * 8 >> 1) + (BaseCanvas.screenWidth - 151 >> 1);

        sprites[5].drawFrame(graphics, leftX, panelY + rowY, 1, 0);

        for (int i = 0; i < oldCount; i++) {
            sprites[5].drawFrame(graphics, leftX + 22 + pipWidth * i, panelY + rowY, 2, 0);
        }

        int rightX = (53 - pipWidth * 8 >> 1) + (BaseCanvas.screenWidth >> 1);

        sprites[5].drawFrame(graphics, rightX, panelY + rowY, won ? 3 : 4, 0);

        for (int i = 0; i < newCount; i++) {
            sprites[5].drawFrame(graphics, rightX + 22 + pipWidth * i, panelY + rowY, 2, 0);
        }

        // lost pips fall out of the panel
        if (dropping) {
            // Pips are clipped 2 px above the panel bottom so they vanish as they fall out.
            graphics.setClip(0, 0, BaseCanvas.screenWidth, panelY + lineSpacing + 15 + 20 + 5 - 2);

            for (int i = newCount; i < oldCount; i++) {
                // The drop starts at half a star height in the first phase after the transfer and
                // grows by that much each phase.
                sprites[5].drawFrame(graphics, rightX + 22 + pipWidth * i,
                        panelY + rowY + (starHeight >> 1) * (phase - 6 - oldCount), 2, 0);
            }

            graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
    }

    private void drawStrings(Graphics graphics) {
        selectFont(2);
        applyFontStyle(0);

        int baseX = locationX[player.location] - cellX * 85 + scrollX;
        int baseY = locationY[player.location] - cellY * 85 + scrollY;
        int width = typeSizes[levelTable[currentIndex][0]][0];
        int rightX = baseX + width;

        sprites[16].draw(graphics, rightX - 35, baseY - 24, 0);
        int icon = iconFrames[iconIndex];
        sprites[5].drawFrame(graphics, rightX - 15, baseY - 8, icon, 1536);

        int textX = rightX - width;

        int first;
        // A counter of -1 hides its "Z". step indexes the 12-entry curve, so the counter must stay
        // below 36.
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
        int type = levelTable[currentIndex][0];
        int centerX = locationX[player.location] + (typeSizes[type][0] >> 1) - cellX * 85 + scrollX;
        int bottomY = locationY[player.location] + typeSizes[type][1] - cellY * 85 + scrollY;

        // Effect i starts i stages after the first. Index 5 is the 10-frame flash; the others are
        // 5-frame sparks.
        for (int i = 0; i < 9; i++) {
            if (i == 5) {
                if (stage - i >= 0 && stage - i < 10) {
                    flashSprite.drawFrame(graphics, centerX, bottomY, stage - i, 5120);
                }
            } else {
                if (stage - i >= 0 && stage - i < 5) {
                    sparkSprite.drawFrame(graphics, centerX + sparkX[i], bottomY - sparkY[i], stage - i, 5120);
                }

                // Slot 5 holds the flash, so its spark offset is drawn together with spark 2.
                if (i == 2 && stage - i >= 0 && stage - i < 5) {
                    sparkSprite.drawFrame(graphics, centerX + sparkX[5], bottomY - sparkY[5], stage - i, 5120);
                }

                // Sparks 6–8 are also mirrored to the left of the centre.
                if (i >= 6 && stage - i >= 0 && stage - i < 5) {
                    sparkSprite.drawFrame(graphics, centerX - sparkX[i], bottomY - sparkY[i], stage - i, 5120);
                }
            }
        }
    }

    private int cursorCol;
    private int cursorRow;

    private int cellX = -1;
    private int cellY = -1;

    // Draws the 3x3 area map with the location markers, the cursor, the player and the locked cells.
    private void drawCursors(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

        selectFont(1);
        applyFontStyle(0);

        int i3 = BaseCanvas.screenWidth - 154 >> 1;
        int space = BaseCanvas.screenHeight - 154 - 5 - 15;

        space -= 15;

        int i5 = getFontMetric(2);
        int i4;

        // The title is drawn only when it fits above the map; otherwise the map sits 5 px from the
        // top.
        if (space < i5) {
            i4 = 5;
        }
        else
        {
            selectFont(2);
            applyFontStyle(0);

            String text = BaseCanvas.getString(414);
            drawText(graphics, text, BaseCanvas.screenWidth >> 1, 0, 17);
            i4 = space + i5 >> 1;
        }

            //
            // map background
            //
        graphics.setColor(138, 138, 138);
        graphics.fillRect(
                i3,
                i4,
                154,
                154);

            //
            // location markers
            //
        for (int i = locationX.length - 1; i >= 0 ; i--)
        {
            int type;
            int col;
            int size;

            switch (type = levelTable[i][0])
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
                    // Unlisted types use their own type number as the marker size.
                    size = type - 2 + 2;
                    break;
            }

            // World coordinates span 1020 units and are scaled onto the 154 px map. Markers are
            // drawn from the last index down, so lower indices end up on top, each with a 1 px
            // black border.
            graphics.setColor( 0x000000 );
            graphics.fillRect(
                    i3 + locationX[i] * 154 / 1020 - 1,
                    i4 + locationY[i] * 154 / 1020 - 1,
                    size + 2,
                    size + 2);

            graphics.setColor( col );
            graphics.fillRect(
                    i3 + locationX[i] * 154 / 1020,
                    i4 + locationY[i] * 154 / 1020,
                    size,
                    size
                );
        }

            //
            // grid lines
            //
        graphics.setColor( 0 );
        graphics.drawLine( i3, i4 + 51 - 1, i3 + 154, i4 + 51 - 1);
        graphics.drawLine( i3, i4 + 102 - 1, i3+ 154, i4 + 102 - 1);

        graphics.drawLine( i3 + 51, i4, i3 + 51, i4 + 154);
        graphics.drawLine( i3 + 102, i4, i3 + 102, i4 + 154);

        selectFont(1);
        applyFontStyle(0);

        // 20 is LEFT | TOP, so each number sits in its cell's top-left corner.
        for (int i = 0; i < 9; i++) {
            drawText( graphics, String.valueOf(i + 1), i3 + i % 3 * 51, i4 + i / 3 * 51, 20);
        }

        // Frame 0 marks the cursor cell's top-left corner and frame 1 its bottom-right corner,
        // which is the next cell's origin.
        sprites[15].drawFrame(graphics, i3 + (cursorCol * 51), i4 + (cursorRow * 51), 0, 0);
        sprites[15].drawFrame(graphics, i3 + ((cursorCol + 1) * 51), i4 + ((cursorRow + 1) * 51), 1, 0);

        // Dividing by 340 world units per cell gives the player's row and column in the 3x3 grid.
        int l = locationY[player.location] * 3 / 1020;
        int col = locationX[player.location] * 3 / 1020;

        sprites[22].drawFrame(graphics, i3 + 25 + col * 51, i4 + (l + 1) * 51, player.iconFrame, 5120);

        int v13 = 51 - sprites[5].frameWidth(13) >> 1;
        int v12 = 51 - sprites[5].frameHeight(13)  >> 1;

        boolean[] redCells = new boolean[9];
        boolean[] pulsatingCells = new boolean[9];

        // Areas unlock in groups: cell 6 is never locked, then 3, then 4 and 7, then the rest.
        if (player.unlockedAreas < 4) {
            redCells[0] = redCells[1] = redCells[2] = redCells[5] = redCells[8] = true;
        }
        if (player.unlockedAreas < 3) {
            redCells[4] = redCells[7] = true;
        }
        if (player.unlockedAreas < 2) {
            redCells[3] = true;
        }

        int v = counters[2];

        if ((state == 1087) && (counters[0] == 9)) {

            // Only the group unlocked by the current count is animated.
            if (player.unlockedAreas == 4) {
                pulsatingCells[0] = pulsatingCells[1] = pulsatingCells[2] = pulsatingCells[5] = pulsatingCells[8] = true;
            }
            else if (player.unlockedAreas == 3) {
                pulsatingCells[4] = pulsatingCells[7] = true;
            }
            else if (player.unlockedAreas == 2) {
                pulsatingCells[3] = true;
            }
            else if (player.unlockedAreas == 1) {
                pulsatingCells[6] = true;
            }
        }

        int h, h2, w, w2;

        // The clip is saved because the cell loop changes it; it is restored before the caption.
        h = graphics.getClipX( );
        h2 = graphics.getClipY( );
        w = graphics.getClipWidth( );
        w2 = graphics.getClipHeight( );

        int i6 = sprites[24].tileWidth();
        int i7 = sprites[24].tileHeight();

        for( int k = 0; k < 9; k++ )
        {
            if ( !( redCells[k] || pulsatingCells[k] ))
                continue;

            //
            // cover the cell, unless it is already falling away
            //
            if (( !pulsatingCells[k] ) || ( v <= 10 )) {
                // This clip also limits the lock icon to its cell, and tiles crossing the cell
                // edge are cut off.
                graphics.setClip( i3 + k % 3 * 51, i4 + k / 3 * 51, 51, 51 );

                for( int jyy = 0; jyy < 51; jyy += i7 ) {
                    for (int jyz = 0; jyz < 51; jyz += i6) {
                        sprites[24].draw( graphics, i3 + jyz + k % 3
                                * 51, i4 + jyy + k / 3 * 51, 0 );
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
                    // Once falling, the lock may leave its cell and is clipped to the whole map.
                    // Its y follows -10f + 5f²/2: f = 2 gives -10, f = 4 gives 0, f = 6 gives +30,
                    // a hop and then a drop.
                    graphics.setClip(i3, i4, 154, 154);
                    int fall = v - 10;
                    offsetY = fall * -10 + (fall * 5 * fall >> 1);
                }
            }

            // A shake overrides the jitter on both axes for the selected cell.
            if (( shakeTimer > 0 ) && ( shakeCell == k ))
            {
                offsetX = randomRange(-1, 2);
                offsetY = randomRange(-1, 2);
            }
            sprites[5].drawFrame( graphics, i3 + v13 + offsetX + k % 3
                    * 51, i4 + v12 + offsetY + k / 3 * 51, 13, 0);
        }
        graphics.setClip(h, h2, w, w2);
        drawText( graphics, BaseCanvas.getString(419),
                BaseCanvas.screenWidth >> 1, i4 + 154 + 5,
                17);
    }
}
