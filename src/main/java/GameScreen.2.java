import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
	public Display display;
	static int frameCount;
	Vector items = new Vector<>();
	private boolean scrollable;
	PlayerState state2;
	static int defaultState;
	int primaryOption = 1;
	int secondaryOption = 1;
	private int cursorAnim = 0;
	private int[] history = new int[20];
	int activeValue;
	private Sprite backButton;
	static int selectedIndex = -1;
	private int cellWidth;
	public static int[] activeSlots = new int[5];
	public static int cursor;
	private int startX;
	private int cursorRow;
	private int endX;
	private int endY;
	private int gapSize;
	private int blinkFrame = 0;
	private boolean dirty2;
	boolean busy;
	private boolean finished;
	private int[] cellValues;
	private int[] cellFlags = null;
	private String message = null;
	Sprite[] sprites;
	private String[] itemNames;
	private String[] columnLabels;
	int itemCount;
	int columnCount;
	private int buildingWidth;
	private int buildingHeight;
	private int listTop;
	int pageSize;
	int pageStart;
	private String heading;
	private int frameHeight;
	private int panelWidth;
	private int panelX;
	private int headerHeight;
	private int itemHeight;
	private static int state;
	private static int nextState;
	static Random random = new Random();
	private int cell;

	/** Corner ornament positions as x/y pairs; negative values count from the right or bottom edge. */
	private static int[] ornamentPositions = { 17, 7, 0, 43, 16, 74, 8,
			-49, 2, -84, -52, 2 };

	private int bonusValue;
	private int lastX;
	private int lastY;
	int delayFrames;
	private int difficulty2;
	public static int currentIndex;
	private static int viewOriginX;
	private static int viewOriginY;
	static int[][] buildingTable;

	private void paintMenu(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int centerX = screenWidth >> 1;
		int labelX = panelX + 10;
		int valueX = panelX + panelWidth - 3;
		if (frameCount == 100) {
			sprites[4].draw(g, screenWidth >> 1, 0, 1024);
			if (helpShown) {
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
				// The row at index columnCount is highlighted, and the thumb is centred on it.
				// Line 113 overrides this when the list is paged.
				if (idx == columnCount) {
					scrollY = top + buildingHeight + (buildingWidth >> 1);
					applyFontStyle(1);
				} else {
					applyFontStyle(0);
				}
				if (columnLabels[idx] == null) {
					drawText(g, itemNames[idx], centerX, top, 17);
				} else {
					drawText(g, itemNames[idx], labelX, top, 20);
					drawText(g, columnLabels[idx], valueX, top, 24);
				}
				textY += buildingWidth + buildingHeight;
			}
			if (pageSize < itemCount) {
				// A paged list places the thumb by the highlighted row, not the page. "+ 146 -
				// 146" cancels out. For example, columnCount 3 of 7 items gives 3 * 146 / 6 = 73,
				// then half a row is added.
				scrollY = headerHeight + 146 - 146 + columnCount * 146
						/ (itemCount - 1) + (buildingWidth >> 1);
			}
		} else if (!items.isEmpty()) {
			int textCX = (2 + screenWidth + 6) >> 1;
			if (scrollable) {
				// items.size() - pageSize must be positive whenever scrollable is set, since it is
				// the divisor.
				scrollY = headerHeight + 146 - 146 + pageStart * 146
						/ (items.size() - pageSize) + (itemHeight >> 1);
			} else {
				// A list that fits on one page parks the thumb mid-track (73 is half of 146).
				scrollY = headerHeight + 146 - 73;
			}
			selectFont(0);
			applyFontStyle(0);
			for (int idx = pageStart; idx < pageStart + pageSize
					&& idx < items.size(); idx++) {
				drawText(g, (String) items.elementAt(idx), textCX,
						textY, 17);
				textY += itemHeight + buildingHeight;
			}
		}

		int arrowY = headerHeight + 73;
		sprites[2].draw(g, 8, arrowY, 0, 512);
		sprites[3].draw(g, 2, scrollY, 0, 512);
		sprites[1].drawAligned(g, screenWidth - 2, arrowY, 0, 2560);
		// Maps the thumb's height above the bottom of the 146-pixel track onto a 0..15 scale. For
		// example, scrollY = headerHeight + 73 gives 73 * 15 / 146 = 7.
		int yy = (headerHeight + 146 - scrollY) * 15 / 146;
		// Two 0..3 draws minus 5 shift the level by -5..+1, so the level flickers mostly downward.
		// It is clamped so the clip never starts below the track.
		int ff = yy + (randomRange(0, 4) + randomRange(0, 4) - 5);
		if (ff < 0) {
			ff = 0;
		}
		int fakeheight = headerHeight + 146 - ff * 146 / 15;
		// Only the part of sprites[0] below the jittered level is drawn. The full clip is restored
		// afterwards so later painting is not cut off.
		g.setClip(0, fakeheight, screenWidth, screenHeight - fakeheight);

		sprites[0].draw(g, screenWidth - 2 - 3, arrowY, 0, 2560);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Uses the low 10 bits of nextInt as a fraction of 1024, so the result lies in [start, end).
	 * Multiplication binds before the shift, so (0, 4) gives 0 to 3, never 4.
	 */
	static int randomRange(int start, int end) {
		return start + ((end - start) * (random.nextInt() & 1023) >> 10);
	}

	private void paintSummary(Graphics g) {
		paintBackground(g, 0, 0);
		String title = getText(68);
		selectFont(2);
		applyFontStyle(0);
		// + binds before >>, so this is (screenWidth + 20) / 2, ten pixels right of centre.
		drawText(g, title, screenWidth + 20 >> 1, 4, 17);
		selectFont(1);
		applyFontStyle(2);
		drawText(g, "" + getText(285) + state2.level,
				screenWidth + 20 >> 1, 34, 17);
		// The subtitle cycles through seven texts by level.
		drawText(g, getText(312 + state2.level % 7),
				screenWidth + 20 >> 1, 50, 17);
		if (state2.getBonusCount() > 0) {
			sprites[5].draw(g, 44, 89, 4, 1536);
			sprites[5].draw(g, 44, 89, 1, 1536);
			drawText(g,
					getText(buildingTable[state2.getBonusCount()][1]),
					60, 82, 20);
			sprites[5].draw(g, 44, 121, 4, 1536);
			drawText(g, "" + state2.score + getText(286), 60, 114, 20);
			sprites[5].draw(g, 44, 153, 8, 1536);
			// rank is 1-based.
			drawText(g, "" + PlayerState.rankNames[state2.rank - 1]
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
		// Entries from 20 on use gameData names, or a numbered placeholder while locked. Entries
		// 0..6 and 7..19 are numbered from 1 under two different texts.
		if (state2.selected >= 20) {
			if (state2.unlocked[state2.selected] == 1) {
				s = super.gameData.names[state2.selected - 20];
			} else {
				s = getText(815) + (state2.selected - 20 + 1);
			}
		} else if (state2.selected < 7) {
			s = getText(302) + (state2.selected + 1);
		} else {
			s = getText(303) + (state2.selected - 7 + 1);
		}
		drawText(g, s, screenWidth + 20 >> 1, 34, 17);
		if (backButton != null) {
			backButton.draw(g, screenWidth + 20 >> 1, 152, 0, 4096);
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
		int hintId = cellValues[cell];
		String hintText;
		// A negative id indexes gameData.hints with -1 - hintId (so -1 maps to 0) and shows
		// -hintId as its level. Other ids map to text hintId + 130.
		if (hintId < 0) {
			hintText = super.gameData.hints[-1 - hintId];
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
		if (cell > 0) {
			// The arrows sit 5 pixels outside the wider of the two lines.
			int arrowX = (screenWidth + 20 - textWidth >> 1) - 5;
			sprites[5].draw(g, arrowX, 57, 9, 2560);
		}
		if (cell < cellValues.length - 1) {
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
		// This loop has no item bound, so progress, titles and descriptions must hold pageStart +
		// pageSize entries. Each entry takes 48 pixels.
		for (int i = pageStart; i < pageStart + pageSize; i++) {
			if (state2.progress[i] == 0) {
				sprites[5].draw(g, -2, dy - 3, 1, 0);
			} else if (state2.progress[i] == i + 1) {
				sprites[5].draw(g, -2, dy - 3, 17, 0);
			} else if (state2.progress[i] <= i) {
				sprites[5].draw(g, -2, dy - 3, 18, 0);
			} else {
				sprites[5].draw(g, -2, dy - 3, 19, 0);
			}
			selectFont(2);
			drawText(g, "" + (i + 1) + ".", 18, dy - 3, 24);
			selectFont(1);
			drawText(g, state2.titles[i], 20, dy, 20);
			dy += 16;
			if (state2.descriptions[i].length() > 20) {
				drawText(g, state2.descriptions[i], screenWidth - 2, dy, 24);
			} else {
				drawText(g, state2.descriptions[i], screenWidth - 5, dy, 24);
			}
			dy += 16;
			dy += 16;
		}
		if (pageStart != 0) {
			sprites[5].draw(g, screenWidth + 20 >> 1, 50, 11, 5120);
		}
		// The checklist always has 10 entries.
		if (pageStart < 10 - pageSize) {
			sprites[5].draw(g, screenWidth + 20 >> 1,
					dy - 16 + 5, 10, 1024);
		}
	}

	private void paintSkillTree(Graphics g) {
		paintBackground(g, 0, 0);
		String title = getText(71);
		if (startX > 0) {
			title = getText(413) + startX;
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
		if (cursorRow > endY) {
			sprites[5].draw(g, screenWidth + 20 >> 1, 34, 11, 5120);
		}
		for (int i = endX; i < 5; i++) {
			int[] slot = state2.slots[i];
			if (slot[0] == 0) {
				if (i < 5) {
					drawText(g, getText(290), screenWidth + 20 >> 1, dy, 17);
					extra += 12;
				}
			} else {
				if (cellWidth == 0 && slot[1] == 0) {
					barCoord = true;
					applyFontStyle(3);
				}
				drawText(g, state2.slotLabel(i), screenWidth + 20 >> 1, dy, 17);
				if (barCoord) {
					barCoord = false;
					applyFontStyle(2);
				}
				extra += 12;
				// Stops before a bar row that would pass y = 200, leaving only the label drawn.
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
				// A slot that drew only its label gets 5 extra pixels under the cursor so the
				// bracket clears the text.
				if (extra == 12) {
					curAtBot += 5;
				}
			}
			// Rounds the block height up to a multiple of 16. For example, 12 becomes 16, 32 stays
			// 32 and 52 becomes 64.
			dy += (extra + 16 - 1) / 16 << 4;
			extra = 0;
			if (i != 4 && dy + 12 > 200) {
				break;
			}
		}
		if (curAtTop != -1) {
			// blinkFrame cycles 0..6, so the brackets pulse inward by 0 to 3 pixels.
			int out = blinkFrame >> 1;
			sprites[15].draw(g, out + 30, curAtTop, 0, 0);
			sprites[15].draw(g, screenWidth - 10 - out, curAtBot,
					1, 0);
		}
		if (gapSize > cursorRow) {
			if (extra > 0) {
				dy += (extra + 16 - 1) / 16 << 4;
			}
			sprites[5].draw(g, screenWidth + 20 >> 1,
					dy + 2, 10, 1024);
		}
	}

	final void paintBackground(Graphics g, int offsetX, int offsetY) {
		Sprite bg = sprites[21];
		int stepX = bg.getSlotValue(0);
		int stepY = bg.getSlotSize(0);
		for (int dy = offsetY; dy < screenHeight; dy += stepY) {
			for (int dx = offsetX; dx < screenWidth; dx += stepX) {
				bg.draw(g, dx, dy, 0, 0);
			}
		}
		// Slot i uses pair i - 2 of ornamentPositions. With six pairs, the sprite may have at most
		// 8 slots.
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
		int edgeX = bg.getSlotValue(1);
		// The edge piece is repeated at 1/8, 1/2 and 7/8 of the screen height.
		int h = screenHeight >> 3;
		bg.draw(g, edgeX, h, 1, 1536);
		bg.draw(g, edgeX, screenHeight >> 1, 1, 1536);
		bg.draw(g, edgeX, screenHeight - h, 1, 1536);
	}

	private void handleInput2() {
		blinkFrame++;
		if (blinkFrame > 6) {
			blinkFrame = 0;
		}
		// The switch requested by the previous frame runs here, one frame after the last pick was
		// recorded.
		if (busy) {
			busy = false;
			// Values of 1000 and above go through enterState, and smaller ones through
			// changeState. The same rule is applied at line 537.
			if (nextState >= 1000) {
				enterState(nextState);
			} else {
				changeState(nextState);
			}
		}
		boolean flag = false;
		if ((super.keyState & 0x140000) != 0) {
			if (frameHeight >= 1000) {
				enterState(frameHeight);
			} else {
				changeState(frameHeight);
			}
		} else if ((super.keyState & 0x21020) != 0) {
			// With startX 0 nothing can be picked; selecting only opens the hint screen, and only
			// when a hint exists.
			if (startX == 0) {
				if (hintsEnabled && finished) {
					changeState(529);
				}
				return;
			}
			if (state2.slots[cursorRow][cellWidth] > 0) {
				// Picking an already active row removes it and shifts later entries down, so the
				// picks keep their order.
				for (int i = 0; i < cursor; i++) {
					if (activeSlots[i] == cursorRow) {
						System.arraycopy(activeSlots, i + 1,
								activeSlots, i, cursor - i);
						cursor--;
						return;
					}
				}
				activeSlots[cursor] = cursorRow;
				// startX is the number of picks required, and reaching it schedules the switch to
				// nextState.
				if (++cursor >= startX) {
					busy = true;
				}
			}
		} else if ((super.keyState & 0x2004) != 0) {
			flag = moveSelection2(-1);
		} else if ((super.keyState & 0x8100) != 0) {
			flag = moveSelection2(1);
		}
		// In browse mode the hint lookup is refreshed on every move. setHintMode is called only
		// when hint availability changes.
		if (hintsEnabled && flag && startX == 0) {
			cellValues = state2.findSlot(cursorRow);
			boolean bool = cellValues != null;
			if (bool != finished) {
				finished = bool;
				((BaseCanvas) this).setHintMode(finished ? 7 : 0);
			}
		}
	}

	private boolean moveSelection2(int dir) {
		int target = cursorRow;
		while (true) {
			target += dir;
			if (target < 0) {
				target = 4;
			}
			if (target >= 5) {
				target = 0;
				// With no row selected (-1), the first wrap only selects row 0 and reports no
				// move.
				if (cursorRow == -1) {
					cursorRow = 0;
					return false;
				}
			}
			/* exhausted all options */
			if (target == cursorRow) {
				return false;
			}
			// Only slots whose value in column cellWidth reaches startX can take the cursor.
			if (state2.slots[target][cellWidth] >= startX
					&& (startX != 0 || target < 5
							|| state2.slots[target][cellWidth] != 0)) {
				break;
			}
		}
		// Wrapping from 4 to 0 counts as moving up, and line 630 then scrolls endX back to 0.
		boolean down = target > cursorRow;
		cursorRow = target;
		if (down) {
			// Repeats the height rules of paintSkillTree: label 12, +20 per bar row, rounded up to
			// 16, and 16 for an empty slot. It then advances endX until the rows from endX to
			// cursorRow fit within y = 200. Both methods must change together.
			while (true) {
				int y = 34;
				for (int i = endX; i <= cursorRow; i++) {
					int[] slot = state2.slots[i];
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
					endX++;
				}
				if (y <= 200) {
					break;
				}
			}
		}
		if (cursorRow < endX) {
			endX = cursorRow;
		}
		return true;
	}

	private void endTurn() {
		updateFocus();
		// While updateFocus leaves dirty2 set, the pending amounts are kept and applied on a later
		// call.
		if (dirty2) {
			return;
		}
		delayFrames += lastY + difficulty2;
		difficulty2 = 0;
		state2.addPoints(bonusValue + lastX);
		bonusValue = 0;
		lastY = 0;
		lastX = 0;
	}

	private boolean checkScheduleWindow() {
		int i = buildingTable[currentIndex][0];
		int startTime = levelTable[i][3];
		int endTime = levelTable[i][4];
		// Current hour = (seconds + lastX) / 60 + startHour. The window is [startTime, endTime).
		int curTime = (state2.seconds + lastX) / 60
				+ state2.startHour;
		// An end of 24 means open-ended: it is replaced by curTime + 1 so the upper bound always
		// passes.
		if (endTime == 24) {
			endTime = curTime + 1;
		}
		if (curTime >= startTime && curTime < endTime) {
			return false;
		}
		// The current state is saved so state 1075 can return to it. true means the window is
		// closed.
		nextState = state;
		enterState(1075);
		return true;
	}

	static int scaleToDegrees(int base, int value) {
		// base is ignored. 960 units make a full turn and the sign is flipped, so 240 gives -90.
		return -(value * 360 / 960);
	}

	/** Sets the view origin for the given map region. */
	public static void setViewOrigin(int region) {
		if (region == 0) {
			viewOriginX = 840;
			viewOriginY = 150;
		} else if (region == 1) {
			viewOriginX = 681;
			viewOriginY = 339;
		} else if (region == 2) {
			viewOriginX = 341;
			viewOriginY = 339;
		} else if (region == 3) {
			viewOriginX = 341;
			viewOriginY = 679;
		} else if (region == 4) {
			viewOriginX = 0;
			viewOriginY = 1019;
		}
		// Applies after any branch, so a region outside 0..4 keeps the previous origin but still
		// has 39 subtracted again.
		viewOriginX -= 39;
	}
}
