import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends GameCanvas {
   Vector items = new Vector();
   private Vector queuedItems;
   static Utility utility = new Utility();
   private static Screen screen;
   private static Image sharedImage;
   public static final String[] CHARACTER_NAMES = new String[]{"AXEL", "JUDY"};
   GameState state;
   int mode;
   private Image screenBuffer;
   private boolean locationChanged;
   Sprite[] sprites;
   private static int[][] colorPairs = new int[][]{{-1, -49088}, {-1, -16777216}, {-16777216, -11776}, {-16777216, -8355712}, {-16777216, -16711936}, {-16777216, -49088}};
   int[] values;
   int counter;
   public static int currentObject = 0;
   private int tileColumn = -1;
   private int tileRow = -1;
   private int tileOffsetX;
   private int tileOffsetY;
   private int cursorX;
   private int cursorY;
   private int tilesAcross;
   private int tilesDown;
   private int targetX;
   private int targetY;
   private int targetHalfHeight;
   private static int minScrollY;
   private static int maxScrollX;
   private Image backgroundImage = null;
   private int[] objectOrder;
   public static int bufferHeight;
   private static DataInputStream input;
   private static short[][] tileMap;
   static int[][] objectData;
   private static short[] objectX;
   private static short[] objectY;

   // Redraws the tile background after the view moved by the given number of tiles.
   private void updateBackground(int columnDelta, int rowDelta) {
      if (this.backgroundImage == null) {
         // One extra tile covers the partial tile showing at the edges while scrolling. A 176 px
         // screen needs (176 + 84) / 85 + 1 = 4 tiles, which is 340 px.
         this.tilesAcross = (screenWidth + 85 - 1) / 85 + 1;
         this.tilesDown = (screenHeight + 85 - 1) / 85 + 1;
         this.backgroundImage = Image.createImage(this.tilesAcross * 85, this.tilesDown * 85);
         // a shift wider than the buffer forces a full redraw
         columnDelta = this.tilesAcross + 1;
         rowDelta = 0;
      }

      // Any non-zero delta repaints the whole buffer; a diagonal move is done as a column pass
      // followed by a row pass.
      if (columnDelta != 0 && rowDelta != 0) {
         this.updateBackground(columnDelta, 0);
         this.updateBackground(0, rowDelta);
      } else {
         if (columnDelta != 0 || rowDelta != 0) {
            Graphics g = this.backgroundImage.getGraphics();
            int columns = this.tilesAcross;
            int rows = this.tilesDown;
            Sprite.setClip(0, 0, this.tilesAcross * 85, this.tilesDown * 85);
            boolean overlay;
            if (!this.state.mapOverlay && !this.state.travelOverlay && !this.state.selectOverlay) {
               overlay = false;
            } else {
               overlay = true;
            }

            if (overlay) {
               g.setColor(0);
               g.fillRect(0, 0, columns * 85, rows * 85);
            } else {
               int row = this.tileRow;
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
                     // Sprite 6 goes under every cell, and cells outside the 12-by-12 map get
                     // sprite 7 on top.
                     this.sprites[6].draw(g, x * 85, y * 85, 0);
                     if (rowInMap && this.tileColumn + x >= 0 && this.tileColumn + x < 12) {
                        // Tile value t uses sprite t + 7, so tile 121 draws sprite 128.
                        this.sprites[128 + rowTiles[this.tileColumn + x] - 121].draw(g, x * 85, y * 85, 0);
                     } else {
                        this.sprites[7].draw(g, x * 85, y * 85, 0);
                     }
                  }

                  ++row;
               }
            }

            int top = this.tileRow * 85;
            int bottom = (this.tileRow + rows) * 85;
            int left = this.tileColumn * 85;
            int right = (this.tileColumn + columns) * 85;

            for(int index = 0; index < this.objectOrder.length; ++index) {
               int objectIndex = this.objectOrder[index];
               int objectTop = objectY[objectIndex];
               int type = objectData[objectIndex][0];
               // This is an overlap test in map pixels, with OBJECT_SIZES[type][0] as width and
               // [1] as height. Objects that only touch the buffer's edge are skipped.
               if (top < objectTop + OBJECT_SIZES[type][1] && right > objectX[objectIndex] && bottom > objectTop && left < objectX[objectIndex] + OBJECT_SIZES[type][0]) {
                  this.sprites[9].drawFrame(g, objectX[objectIndex] - this.tileColumn * 85, objectTop - this.tileRow * 85, type, 0);
                  // Only under an overlay, a marker is drawn at the bottom centre of each
                  // unvisited object other than type 3.
                  if (overlay && type != 3 && !this.state.isVisited(objectIndex)) {
                     this.sprites[5].drawFrame(g, objectX[objectIndex] + (OBJECT_SIZES[type][0] >> 1) - this.tileColumn * 85, objectTop + OBJECT_SIZES[type][1] - this.tileRow * 85, 13, 4096);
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

   private void centerOnCurrentObject() {
      // The cursor starts at the screen centre; scrollTo then shifts it by any clamping.
      cursorX = screenWidth >> 1;
      cursorY = screenHeight >> 1;
      int type = objectData[currentObject][0];
      int centerX = objectX[currentObject] + (OBJECT_SIZES[type][0] >> 1);
      int centerY = objectY[currentObject] + (OBJECT_SIZES[type][1] >> 1);
      this.scrollTo(centerX, centerY);
      targetX = centerX;
      targetY = centerY;
      targetHalfHeight = OBJECT_SIZES[type][1] >> 1;
      // locationChanged is true only when the centred object differs from the last one recorded.
      if (this.state.lastObject != currentObject) {
         this.state.lastObject = currentObject;
         this.locationChanged = true;
      } else {
         this.locationChanged = false;
      }

   }

   private static int getObjectX(int index) {
      return objectX[index];
   }

   private static int getObjectY(int index) {
      return objectY[index];
   }

   // Centers the view on the given map point, clamped to the map bounds.
   private void scrollTo(int x, int y) {
      int viewLeft = x - (screenWidth >> 1);
      int viewTop = y - (screenHeight >> 1);
      int wantedLeft = viewLeft;
      int wantedTop = viewTop;
      if (viewLeft < 0) {
         viewLeft = 0;
      }

      // The right clamp runs after the left one, so when the map is narrower than the screen,
      // viewLeft ends up negative.
      if (viewLeft + screenWidth > maxScrollX) {
         viewLeft = maxScrollX - screenWidth;
      }

      // 1020 is 12 rows of 85 px, and the bottom 13 px of the screen may extend past the map's
      // last row.
      if (viewTop + screenHeight - 13 > 1020) {
         viewTop = 1020 - screenHeight + 13;
      }

      // This is checked last, so minScrollY wins over the bottom limit.
      if (viewTop < minScrollY) {
         viewTop = minScrollY;
      }

      // The cursor moves by however far clamping shifted the view, so it stays over the requested
      // map point.
      this.cursorX += wantedLeft - viewLeft;
      this.cursorY += wantedTop - viewTop;
      int oldColumn = this.tileColumn;
      int oldRow = this.tileRow;
      if (viewLeft < 0) {
         // Java division truncates toward zero, so subtracting 84 first rounds down for negative
         // positions. For example, viewLeft -10 gives column -1 and tileOffsetX 10 - 85 = -75.
         this.tileColumn = (viewLeft - 85 + 1) / 85;
         this.tileOffsetX = -viewLeft % 85 - 85;
      } else {
         this.tileColumn = viewLeft / 85;
         this.tileOffsetX = -(viewLeft % 85);
      }

      // Any negative viewTop maps to row -1. For example, viewTop -20 gives tileOffsetY 20 - 85 =
      // -65.
      if (viewTop < 0) {
         this.tileRow = -1;
         this.tileOffsetY = -viewTop - 85;
      } else {
         this.tileRow = viewTop / 85;
         this.tileOffsetY = -(viewTop % 85);
      }

      // The background is repainted only when the top-left tile changes; scrolling within a tile
      // only changes the offsets.
      this.updateBackground(this.tileColumn - oldColumn, this.tileRow - oldRow);
   }

   public static int getCurrentObjectAttribute() {
      int type = objectData[currentObject][0];
      return OBJECT_SIZES[type][5];
   }

   public final Image getScreenBuffer() {
      // bufferHeight is reset on every call, but the image is created only once, at full screen
      // size.
      bufferHeight = screenHeight - 20;
      if (this.screenBuffer == null) {
         this.screenBuffer = Image.createImage(screenWidth, screenHeight);
      }

      return this.screenBuffer;
   }

   // Formats an amount of money; flag 1 abbreviates large amounts, flag 2 omits the '$'.
   public final String formatMoney(int amount, int flags) {
      int decimalSeparator = 46;
      int groupSeparator = 44;
      // English locales use '.' for decimals and ',' for grouping; every other locale swaps them.
      if (localeCodes[localeIndex].compareTo("en-GB") != 0 && localeCodes[localeIndex].compareTo("en-US") != 0) {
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
            // The fraction is truncated, not rounded. With '.' as separator, 2,345,678 gives
            // "2.34" followed by text 277; a zero fraction is left out.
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
            // This truncates, so 45,678 gives "45" followed by text 278.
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

      // Digits are grouped in threes from the right, so 1234567 gives "1,234,567".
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

      // The sign is inserted before the '$', so -1500 with flags 0 gives "$-1,500".
      if ((flags & 2) == 0) {
         buffer = buffer.insert(0, '$');
      }

      return buffer.toString();
   }

   // Reads a little-endian 16-bit value.
   private static short readShort() {
      try {
         // read() gives an unsigned byte, so bytes 0x34 0x12 give 0x1234. The cast makes values
         // from 0x8000 up negative, and a thrown exception yields 0.
         return (short)(input.read() + (input.read() << 8));
      } catch (Exception e) {
         return 0;
      }
   }

   // Reads a little-endian 32-bit value.
   private static int readInt() {
      try {
         return input.read() + (input.read() << 8) + (input.read() << 16) + (input.read() << 24);
      } catch (Exception e) {
         return 0;
      }
   }

   private static short[] readShortArray() {
      // The count is 16-bit, but each element is stored as 32 bits and truncated to short.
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

   /**
    * The layout is a row count, then for each row its own count and that many 32-bit values.
    */
   private static short[][] readShortTable() {
      short[][] result = new short[readShort()][];

      for(int i = 0; i < result.length; ++i) {
         result[i] = new short[readShort()];

         for(int j = 0; j < result[i].length; ++j) {
            result[i][j] = (short)readInt();
         }
      }

      return result;
   }

   private static int[][] readIntTable() {
      int[][] result = new int[readShort()][];

      for(int i = 0; i < result.length; ++i) {
         result[i] = new int[readShort()];

         for(int j = 0; j < result[i].length; ++j) {
            result[i][j] = readInt();
         }
      }

      return result;
   }
}
