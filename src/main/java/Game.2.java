import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Drives the game as a state machine keyed on frameCount. Each call to update does one step: codes
 * 500 and up are in-game states, lower codes are boot and menu states.
 */
public final class Game extends GameCanvas {
  public Display display;
  static int frameCount;
  private static int returnState;
  private static int languageIndex;
  private static Vector cachedItems;
  Vector items = new Vector();
  private Vector backupItems;
  private boolean paused;
  private static Screen activeScene;
  boolean dirty = false;
  GameState state2;
  static int counter;
  int columnCount2 = 1, mode2 = 1;
  private int[] history = new int[20];
  int cursorIndex, columnDelta;
  private int hoverIndex = -1;
  static int lastKey = -1;
  private int cursorRow;
  private boolean dirtyFlag, dirty2;
  private int[] cellValues;
  private MenuItem[] buttonList = null;
  private int[] cellFlags = null;
  private String message = null;
  Sprite[] sprites;

  private static int delay;
  private static int elapsedTime = 0;

  private static BitmapFont[] fontSets;
  private static BitmapFont activeMenu;
  private static int[][] colorPairs = {
    {-1, 0xffff4040},
    {-1, 0xff000000},
    {0xff000000, 0xffffd200},
    {0xff000000, 0xff808080},
    {0xff000000, 0xff00ff00},
    {0xff000000, 0xffff4040},
  };
  private static int[][] colorPairs2 = {
    {-1, 0xffff4040},
    {-1, 0xff000000},
    {0xff000000, 0xffffd200},
  };
  private static int lastFocus;
  private static String mutex = "gs_mutex";
  private int loadStep;
  private int loadStepCount;
  private int[] listIds;
  int[] listValues;
  private String[] listLabels;
  private String[] listTexts;
  private int[] listFlags;
  private int[] tabOffsets;
  int listIndex;
  private int mediumFontHeight;
  private int panelWidth;
  private int panelHeight;
  private int panelLeft;
  private int panelTop;
  private int innerTop;
  private int innerHeight;
  private int innerWidth;
  private int smallFontHeight;
  private static int nextState;

  private int cursorPhase2;

  public final void update(int i) {
    if(((GameCanvas)this).resourceLoader != null && ((GameCanvas)this).resourceLoader.getTask() != null && ((GameCanvas)this).resourceLoader.getTask().isPending())
      ((GameCanvas)this).resourceLoader.getTask().execute();
    // All state changes in update run while holding the lock on mutex, so code locking the same
    // object never sees a half-made transition.
    synchronized(mutex) {
      elapsedTime += i;
      if(delay > 0) {
        if((delay -= i) < 0) {
          delay = 0;
        }
        // In state 91 the wait cannot be skipped. In any other state, key bit 0x20 ends the
        // remaining delay at once.
        if(frameCount != 91) {
          if((((GameCanvas)this).pressedKeys & 0x20) != 0) {
            delay = 0;
          }
        }
      }
      if((frameCount == 103 || frameCount == 102) && (((GameCanvas)this).pressedKeys & 0x40000) != 0 && ((GameCanvas)this).focusIndex == 9) {
        changeState(145);
        return;
      }
      // Copies items before leaving. The cast means every element of items must be a String, or
      // the copy throws.
      if(frameCount >= 500 && (((GameCanvas)this).pressedKeys & 0x40000) != 0 && ((GameCanvas)this).focusIndex == 8) {
        ((GameCanvas)this).savedFocusGroup = ((GameCanvas)this).focusGroup;
        ((GameCanvas)this).savedFocusIndex = ((GameCanvas)this).focusIndex;
        int size;
        if(items.isEmpty() == false) {
          size = items.size();
          backupItems = new Vector(size);
          for(int k = 0; k < size; k++) {
            backupItems.addElement((String) items.elementAt(k));
          }

        }
        // With no active scene the return target is fixed at 501. Otherwise the current state is
        // kept as the return target and the canvas is paused first.
        if(activeScene == null) {
          returnState = 501;
          setState(103);
          return;
        }
        returnState = frameCount;
        ((GameCanvas)this).pause();
        setState(102);
      }
      if(frameCount == 151) {
        resetGame();
        changeState(100);
      } else if(frameCount == 155) {
        // loadStep counts one load step per call. The state switches only on the call after
        // loadStep passes loadStepCount.
        if(++loadStep > loadStepCount) {
          if(dirty) {
            dirty = false;
            frameCount = 501;
            ((GameCanvas)this).restoreFocus(((GameCanvas)this).savedFocusGroup, ((GameCanvas)this).savedFocusIndex);
          } else {
            frameCount = nextState;
            if(nextState == 501) {
              if(dirtyFlag) {
                updateFocus();
                dirtyFlag = dirty2 = false;
              }
              hoverIndex = 0;
              enterState(1001);
            } else {
              activeScene.enter();
            }
          }
        } else if(nextState == 501) {
          // Spreads sprites 126 to 144 over steps 1 to 5, so no single call loads them all.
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
      } else if(frameCount >= 500) {
        if(frameCount == 501) {
          updateTick();
        } else if(activeScene != null) {
          activeScene.update(i);
        } else if(frameCount == 523) {
          handleInput2();
        } else if(frameCount == 529) {
          if((((GameCanvas)this).pressedKeys & 0x140000) != 0) {
            changeState(523);
          } else if((((GameCanvas)this).pressedKeys & 0x21020) != 0) {
            state2.setValue(cursorRow, cellValues[cursorPhase2]);
            changeState(523);
          } else if((((GameCanvas)this).pressedKeys & 0x10010) != 0) {
            // cursorPhase2 stays within 0 to cellValues.length - 1; extra presses at either end
            // are ignored.
            if(cursorPhase2 > 0) {
              cursorPhase2--;
            }
          } else if((((GameCanvas)this).pressedKeys & 0x4040) != 0) {
            if(cursorPhase2 < cellValues.length - 1) {
              cursorPhase2++;
            }
          }
        } else {
          handleInput();
        }
      } else {
        switch(frameCount) {
          case 0:
            changeState(1);
            break;
          case 1:
            // lastFocus is a sub-step counter for states 1 to 3. Each call runs one setup step and
            // advances it, then waits for the delay before moving on.
            switch(lastFocus) {
              case 0:
                ((GameCanvas)this).initialize();
                ++lastFocus;
                break;
              case 1:
                if(!loadProfile()) {
                  state2 = null;
                }
                ++lastFocus;
                break;
              case 2:
                Sprite.init(8);
                Sprite.openArchive("/img.dat");
                Sprite.archiveOpen = true;
                sprites = new Sprite[25];
                ++lastFocus;
                break;
              case 3:
                fontSets = new BitmapFont[4];
                fontSets[0] = new BitmapFont("/fsmall", colorPairs2);
                fontSets[1] = new BitmapFont("/facme", colorPairs2);
                fontSets[2] = new BitmapFont("/fsqlr", colorPairs);
                fontSets[1].letterSpacing = -3;
                fontSets[1].lineSpacing = -4;
                fontSets[2].letterSpacing = -2;
                // Slot 3 is the same object as slot 1, so a style set through either font shows in
                // both.
                fontSets[3] = fontSets[1];
                activeMenu = fontSets[1];
                this.listIds = new int[16];
                this.listValues = new int[16];
                this.listLabels = new String[16];
                this.listTexts = new String[16];
                this.listFlags = new int[16];
                this.tabOffsets = new int[11];
                mediumFontHeight = getFontMetric(1);
                smallFontHeight = getFontMetric(0);
                panelTop = getFontMetric(2) + 22;
                int bottom = GameCanvas.screenHeight - 26;
                panelHeight = bottom - panelTop;
                // Cap the panel height and center it vertically
                if(panelHeight > 146) {
                  panelHeight = 146;
                  // Shift binds looser than addition, so this is (bottom - 146 + panelTop) >> 1.
                  // For example, panelTop 42 and bottom 294 give 95, and the panel then spans 95
                  // to 241.
                  panelTop = bottom - 146 + panelTop >> 1;
                  bottom = panelTop + 146;
                }
                panelWidth = GameCanvas.screenWidth - 50;
                // Always 25, since panelWidth is screenWidth - 50. For example, width 240 gives
                // panelWidth 190 and panelLeft 25.
                panelLeft = GameCanvas.screenWidth - panelWidth >> 1;
                innerTop = panelTop + 5;
                innerHeight = bottom - innerTop;
                innerWidth = panelWidth - 10;
                ++lastFocus;
                break;
              default:
                if(isDelayOver()) {
                  changeState(2);
                }
                break;
            }
            break;
          case 2:
            switch(lastFocus) {
              case 0:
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
                loadSprite(121);
                loadSprite(122);
                loadSprite(123);
                loadSprite(124);
                loadSprite(125);
                ++lastFocus;
                break;
              default:
                if(isDelayOver()) {
                  if(GameCanvas.loaderEnabled) {
                    ((GameCanvas)this).resourceLoader = new ResourceLoader(((GameCanvas)this).owner, this);
                    ((GameCanvas)this).resourceLoader.start();
                  }
                  // A negative index means no language is stored yet, so state 20 runs instead of
                  // loading one.
                  languageIndex = ((GameCanvas)this).readLanguage();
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
            // Key bit 0x20000 turns sound on and 0x40000 turns it off. The audio device follows
            // only when audio is available.
            if((((GameCanvas)this).pressedKeys & 0x20000) != 0) {
              columnCount2 = 1;
              if(GameCanvas.audioAvailable) {
                GameCanvas.audio.setEnabled(columnCount2 != 0);
              }
            }
            else if((((GameCanvas)this).pressedKeys & 0x40000) != 0) {
              columnCount2 = 0;
              if(GameCanvas.audioAvailable) {
                GameCanvas.audio.setEnabled(columnCount2 != 0);
              }
            }
            handleInput();
            break;
          case 80:
            handleInput();
            if(isDelayOver()) {
              changeState(91);
            }
            break;
          case 91:
            if(GameCanvas.inputWhileLoading) {
              handleInput();
            }
            if(isDelayOver()) {
              changeState(99);
            }
            break;
          case 201:
            if(((GameCanvas)this).pressedKeys != 0) {
              changeState(202);
            }
            break;
          case 203:
            ((GameCanvas)this).resourceLoader.poll();
            break;
          case 204:
            handleInput();
            if(buttonList != null) {
              buttonList[0].tick();
            }
            break;
          case 207:
            ((GameCanvas)this).resourceLoader.update(i);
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
   * suspended. The saved focus and returnState let the caller come back to it.
   */
  final void pushState() {
    ((GameCanvas)this).savedFocusGroup = ((GameCanvas)this).focusGroup;
    ((GameCanvas)this).savedFocusIndex = ((GameCanvas)this).focusIndex;
    ((GameCanvas)this).pause();
    returnState = frameCount;
    setState(156);
  }

  private static void setDelay(int value) {
    delay = value;
  }

  private static boolean isDelayOver() {
    return delay <= 0;
  }

  public static BitmapFont getCurrentFont() {
    return activeMenu;
  }

  static void selectFont(int fontSetId) {
    activeMenu = fontSets[fontSetId];
  }

  final void applyFontStyle(int color) {
    activeMenu.setStyle(color);
  }

  static void applyFontMode(int mode) {
    activeMenu.setStyle(mode);
  }

  static int getFontMetric(int fontId) {
    return fontSets[fontId].getHeight();
  }

  static int measureText(int modeId, String text) {
    return fontSets[modeId].stringWidth(text);
  }

  public static int measureSubstring(int fontId, String text, int start, int end) {
    return fontSets[fontId].stringWidth(text.substring(start, end));
  }

  public static int measureChar(int fontId, char ch) {
    return fontSets[fontId].charWidth(ch);
  }

  public static String clipText(int fontId, String text, int limit, String suffix) {
    return fontSets[fontId].truncate(text, limit, suffix);
  }

  final void drawText(Graphics g, String text, int x, int y, int align) {
    drawStyledText(g, text, x, y, align, false);
  }

  static void drawStyledText(Graphics g, String text, int x, int y, int align, boolean dynamic) {
    activeMenu.drawString(g, text, x, y, align, dynamic);
  }

  static int drawTextWidth(Graphics g, String text, int x, int y, int clipW, int align, boolean dataFlag) {
    return activeMenu.drawClipped(g, text, x, y, clipW, align, false);
  }

  public static void setLines(Vector textLines) {
    cachedItems = textLines;
  }

  // Splits text into lines no wider than availablePixelWidth; '|' and control characters force a break
  public static void wrapLines(String data, int availablePixelWidth, int fontId) {
    // Lines are appended to the vector last passed to setLines, which must be set first. Empty
    // text adds nothing.
    int index = 0;
    int lastTokenIndex = 0;
    int segmentStart = 0;
    boolean fontItalicFlag = false;
    while(segmentStart < data.length()) {
      char ch;
      if((ch = data.charAt(segmentStart)) <= 32 || ch == '|') {
        // Given ch <= 32, this is true only for a plain space, a soft break. Control characters
        // and '|' set the forced-break flag.
        if(ch >= 32 && ch != '|') {
          // Spaces at the start of a line are skipped by moving both line start and break point
          // past them.
          if(segmentStart == index) {
            index = ++segmentStart;
            lastTokenIndex = segmentStart;
            continue;
          }
        } else {
          fontItalicFlag = true;
        }

        int tokenEnd = segmentStart;
        int width = measureSubstring(fontId, data, index, segmentStart);
        while(width > availablePixelWidth) {
          // When no space lies inside the overlong line, the word is hard-split. The cut moves
          // back one character at a time until the piece fits.
          if(index == lastTokenIndex) {
            while(measureSubstring(fontId, data, index, segmentStart) > availablePixelWidth && segmentStart > index) {
              --segmentStart;
            }
            lastTokenIndex = segmentStart;
          }
          addLine(data, index, lastTokenIndex);
          index = lastTokenIndex;
          // Drops one space at the start of the next line after a soft break.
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
        // This separator becomes the latest break point for the following word.
        lastTokenIndex = tokenEnd;
        if(fontItalicFlag) {
          addLine(data, index, segmentStart);
          // Resumes after the forced-break character, so the '|' or control character is not kept
          // in any line.
          index = lastTokenIndex = segmentStart + 1;
          fontItalicFlag = false;
        }
      }
      ++segmentStart;
    }
    if(segmentStart > index) {
      int width;
      // If the last piece is too wide, it is split once at the last space, skipping that space.
      if((width = measureSubstring(fontId, data, index, segmentStart)) > availablePixelWidth && index < lastTokenIndex) {
        addLine(data, index, lastTokenIndex);
        index = lastTokenIndex + 1;
      }
      if(index < segmentStart) {
        addLine(data, index, segmentStart);
      }
    }
  }

  private static void addLine(String text, int start, int end) {
    String item = text.substring(start, end);
    // Trimmed, so stored lines never start or end with spaces or control characters.
    cachedItems.addElement(item.trim());
  }

  final void changeState(int stateId) {
    // handleLeave runs for the old state before the new one is set. Calls that use setState
    // directly skip it.
    handleLeave(frameCount);
    setState(stateId);
  }
}
