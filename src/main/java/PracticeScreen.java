/*
 * Shows a horizontal carousel of items that the player either picks from (story mode: every entry
 * of Game.modelSprites plus up to four online custom slots) or buys and sells (shop mode: the
 * Game.shopStock list chosen by the current building). load is called for stages 1 to 5 to fetch
 * sprites, enter resets the phase and animation, then update and render run repeatedly until
 * release drops the sprites and the Game reference. update runs a small state machine: phase 0
 * browses, phase 1 shows a dialog built through Game, and phase 2 applies a purchase or sale to
 * gameState. unlockState values work as 1 owned, 0 purchasable and -1 locked, and update, render
 * and setLabel all branch on them.
 */
import javax.microedition.lcdui.Graphics;

public final class PracticeScreen implements Screen {
	/**
	 * Price per item key, the same index used in unlockState; a sale returns half, so key 3 is
	 * bought for 110 and sold for 55.
	 */
	private static int[] unlockCosts = { 0, 50, 75, 110, 135, 180, 220, 50, 100000, 40000, 250000, 500000, 50000, 120000, 500, 15000, 50000, 100000, 250000, 1000000 };
	private Game game;
	private Sprite[] noteSprites;
	private Sprite[] customNotes;
	private boolean[] customLoaded;
	private Sprite buyIcon;
	private Sprite lockedIcon;
	/**
	 * In story mode this is the item index itself; in shop mode it indexes the stock list, whose
	 * entry is the item key.
	 */
	private int selected;
	/**
	 * 0 browsing, 1 dialog open, 2 apply the confirmed purchase or sale on the next update.
	 */
	private int phase;
	/**
	 * 0 idle, 1 and 2 a half-step slide after moving left or right, 3 the letter-by-letter reveal
	 * of typedText, 4 the owned badge sliding in after a purchase.
	 */
	private int animMode;
	private int animTick;
	/**
	 * Cycles 0 to 14; paces key repeat and the equipped marker's animation.
	 */
	private int frameCounter;
	/**
	 * Shop status text drawn as tiles: a price, the owned text or "---".
	 */
	private String typedText;
	private boolean storyMode;
	/**
	 * True only while phase 1 offers a yes/no choice rather than a plain message.
	 */
	private boolean confirming;
	private boolean keyHeld;

	public PracticeScreen(Game game) {
		this.noteSprites = new Sprite[4];
		this.customNotes = new Sprite[4];
		this.customLoaded = new boolean[4];
		this.selected = 0;
		this.typedText = "";
		this.storyMode = false;
		this.confirming = false;
		this.keyHeld = false;
		this.game = game;
	}

	public final void setStoryMode(final boolean storyMode) {
		this.storyMode = storyMode;
	}

	/**
	 * Loads one resource stage; stages are independent and any other value does nothing.
	 */
	public final void load(final int state) {
		switch (state) {
		case 1: {
			// Flags for which sprite sets 45 to 48 the items need; each needed set is stored at
			// its id minus 45.
			int has45 = 0;
			int has46 = 0;
			int has47 = 0;
			int has48 = 0;
			if (storyMode) {
				has45 = 1;
				has46 = 1;
				has47 = 1;
				has48 = 1;
				// Story mode may show every model, so all four sets load; the carousel starts on
				// the equipped index, and indices from 20 take their names from the online list.
				this.selected = this.game.gameState.guitarIndex;
				if (this.selected >= 20) {
					this.game.setText(this.game.online.guitarNames[this.selected - 20]);
				} else {
					this.game.setText(GameCanvas.getText(135 + this.selected));
				}
			} else {
				// Column 3 of the current building row selects the stock list; notes[0] is read,
				// so the list must not be empty.
				final int song = Game.buildingTable[Game.currentIndex][3];
				final short[] notes = Game.shopStock[song];
				this.setLabel(notes[0]);
				for (int idx = notes.length - 1; idx >= 0; --idx) {
					final short key;
					if ((key = Game.modelSprites[notes[idx]]) == 45) {
						has45 = 1;
					}
					if (key == 46) {
						has46 = 1;
					}
					if (key == 47) {
						has47 = 1;
					}
					if (key == 48) {
						has48 = 1;
					}
				}
			}
			if (has45 != 0) {
				(this.noteSprites[0] = Sprite.create(45, 48)).setFrame(5);
				this.noteSprites[0].load();
			}
			if (has46 != 0) {
				(this.noteSprites[1] = Sprite.create(46, 48)).setFrame(5);
				this.noteSprites[1].load();
			}
			if (has47 != 0) {
				(this.noteSprites[2] = Sprite.create(47, 48)).setFrame(5);
				this.noteSprites[2].load();
			}
			if (has48 != 0) {
				(this.noteSprites[3] = Sprite.create(48, 48)).setFrame(5);
				this.noteSprites[3].load();
				break;
			}
			break;
		}
		case 2: {
			if (!GameCanvas.onlineEnabled || !this.storyMode) {
				break;
			}
			for (int i = 0; i < 4; ++i) {
				if (this.game.online.customPresent[i]) {
					// A missing record or any exception leaves customLoaded false for that slot,
					// so render skips it instead of failing.
					try {
						byte[] data;
						if ((data = Game.readRecord(new StringBuffer().append("GH3BSP-guitar-").append(i).toString())) != null) {
							data = ByteUtil.inflateGzip(data);
						}
						if (data != null) {
							(this.customNotes[i] = Sprite.create(data, 32)).load();
							this.customLoaded[i] = true;
						}
					} catch (Exception ex) {
					}
				}
			}
			break;
		}
		case 3: {
			this.buyIcon = Sprite.create(161);
			this.buyIcon.load();
			this.lockedIcon = Sprite.create(160);
			this.lockedIcon.load();
			break;
		}
		case 4: {
			this.game.loadSprite(126);
			if (this.storyMode) {
				this.game.loadSprite(131);
				// Lines of the story text list that fit below the 156 px carousel area at 16 px
				// each; a 320 px screen gives 10.
				this.game.pageSize = (GameCanvas.screenHeight - 156) / 16;
				break;
			}
			this.game.loadSprite(132);
			break;
		}
		case 5: {
			this.game.loadSprite(136);
			this.game.loadSprite(142);
			break;
		}
		}
	}

	/**
	 * Shop mode opens with the reveal of the label that load set.
	 */
	public final void enter() {
		this.phase = 0;
		this.animTick = 0;
		if (this.storyMode) {
			this.animMode = 0;
		} else {
			this.animMode = 3;
		}
		this.game.setSoftKeys(1, 3);
	}

	/**
	 * game is null afterwards, and update and render dereference it, so neither may run after
	 * this.
	 */
	public final void release() {
		this.game.stopMusic();
		Sprite.unload(45);
		this.noteSprites[0] = null;
		Sprite.unload(46);
		this.noteSprites[1] = null;
		Sprite.unload(47);
		this.noteSprites[2] = null;
		Sprite.unload(48);
		this.noteSprites[3] = null;
		this.buyIcon = null;
		this.lockedIcon = null;
		for (int i = 0; i < 4; ++i) {
			if (this.customNotes[i] != null) {
				this.customNotes[i].release();
				this.customNotes[i] = null;
			}
		}
		System.gc();
		this.selected = 0;
		this.game = null;
	}

	public final void update(final int keys) {
		++this.frameCounter;
		// 15 is a multiple of 3, so the every-third-update key repeat keeps its cadence across the
		// wrap.
		if (this.frameCounter >= 15) {
			this.frameCounter = 0;
		}
		if (this.phase == 0) {
			if (this.animMode != 0) {
				++this.animTick;
				if (this.animMode != 1 && this.animMode != 2) {
					if (this.animMode == 3) {
						// Length times 3 shifted once is length times 6; a three-character price
						// ends the reveal after 18 updates.
						if (this.animTick > this.typedText.length() * 3 << 1) {
							this.animMode = 0;
							this.animTick = 0;
						}
					} else if (this.animMode == 4 && this.animTick > 3) {
						this.animMode = 0;
						this.animTick = 0;
					}
				} else {
					// A slide lasts until the next update; shop mode then replays the reveal for
					// the new label.
					if (this.storyMode) {
						this.animMode = 0;
					} else {
						this.animMode = 3;
					}
					this.animTick = 0;
				}
			}
			short[] notes = null;
			if (!this.storyMode) {
				final int song = Game.buildingTable[Game.currentIndex][3];
				notes = Game.shopStock[song];
			}
			// Back: story mode marks the game dirty and switches to state 527, shop mode records
			// action 15 and returns.
			if ((this.game.keysPressed & 0x140000) != 0x0) {
				if (this.storyMode) {
					this.game.dirty = true;
					this.game.changeState(527);
				} else {
					this.game.gameState.registerAction(15);
					this.game.back();
				}
				return;
			}
			if ((this.game.keysPressed & 0x21020) != 0x0) {
				if (this.storyMode) {
					// Only owned items are equipped; selecting any other does nothing.
					if (this.game.gameState.unlockState[this.selected] == 1) {
						this.game.gameState.equip(this.selected);
					}
					return;
				}
				final short key = notes[this.selected];
				final int cost = PracticeScreen.unlockCosts[key];
				// Owned items get a sell offer at half cost (50000 gives 25000); locked ones and
				// unaffordable ones get a message only. Every case enters phase 1, but only the
				// two offers set confirming.
				if (this.game.gameState.unlockState[key] == 1) {
					this.game.setTitle(null, 1, 3, 0, 1028);
					this.game.showTextNoLayout(new StringBuffer().append(GameCanvas.getText(295)).append(this.game.formatNumber(cost >> 1, 0)).append(GameCanvas.getText(296)).toString(), 0);
					this.game.addLocalizedItem(512, 18, 1030);
					this.game.addLocalizedItem(512, 19, 1028);
					this.game.layoutPages();
					this.confirming = true;
				} else if (this.game.gameState.unlockState[key] == -1) {
					this.game.setTitle(null, 0, 3, 0, 1028);
					this.game.showText(GameCanvas.getText(297), 0);
				} else if (this.game.gameState.money >= cost) {
					this.game.setTitle(null, 1, 3, 0, 1028);
					this.game.showTextNoLayout(new StringBuffer().append(GameCanvas.getText(298)).append(this.game.formatNumber(cost, 0)).append(GameCanvas.getText(299)).toString(), 0);
					this.game.addLocalizedItem(512, 18, 1030);
					this.game.addLocalizedItem(512, 19, 1028);
					this.game.layoutPages();
					this.confirming = true;
				} else {
					this.game.setTitle(null, 0, 3, 0, 1028);
					this.game.showText(new StringBuffer().append(GameCanvas.getText(300)).append(this.game.formatNumber(cost, 0)).append(GameCanvas.getText(301)).toString(), 0);
				}
				this.phase = 1;
			} else if ((this.game.keysHeld & 0x10010) != 0x0) {
				// The first update of a hold zeroes frameCounter, so the move happens at once (0 %
				// 3 is 0) and then repeats every third update while held.
				if (!this.keyHeld) {
					this.frameCounter = 0;
					this.keyHeld = true;
				}
				if (this.frameCounter % 3 == 0 && this.selected > 0) {
					--this.selected;
					this.animMode = 1;
					this.animTick = 0;
					if (this.storyMode) {
						if (this.game.gameState.unlockState[this.selected] != 1) {
							this.game.setText("???");
						} else if (this.selected >= 20) {
							this.game.setText(this.game.online.guitarNames[this.selected - 20]);
						} else {
							this.game.setText(GameCanvas.getText(135 + this.selected));
						}
					} else {
						this.setLabel(notes[this.selected]);
					}
				}
			} else if ((this.game.keysHeld & 0x4040) != 0x0) {
				int max;
				if (this.storyMode) {
					// Story mode also counts the four custom slots when online is enabled.
					max = Game.modelSprites.length - 1;
					if (GameCanvas.onlineEnabled) {
						max += 4;
					}
				} else {
					max = notes.length - 1;
				}
				if (!this.keyHeld) {
					this.frameCounter = 0;
					this.keyHeld = true;
				}
				if (this.frameCounter % 3 == 0 && this.selected < max) {
					++this.selected;
					this.animMode = 2;
					this.animTick = 0;
					if (this.storyMode) {
						if (this.game.gameState.unlockState[this.selected] != 1) {
							this.game.setText("???");
						} else if (this.selected >= 20) {
							this.game.setText(this.game.online.guitarNames[this.selected - 20]);
						} else {
							this.game.setText(GameCanvas.getText(135 + this.selected));
						}
					} else {
						this.setLabel(notes[this.selected]);
					}
				}
			} else {
				this.keyHeld = false;
			}
			if (this.storyMode) {
				// Scrolls the story text list one line per update, stopping once the last line is
				// visible.
				if ((this.game.keysHeld & 0x2004) != 0x0) {
					if (this.game.pageStart > 0) {
						--this.game.pageStart;
					}
				} else if ((this.game.keysHeld & 0x8100) != 0x0 && this.game.pageStart + this.game.pageSize < this.game.items.size()) {
					++this.game.pageStart;
				}
			}
		} else if (this.phase == 1) {
			// The alternative key layout uses separate masks.
			final int confirmMask = this.game.useAltKeys ? 131072 : 135200;
			final int cancelMask = this.game.useAltKeys ? 262144 : 1310720;
			if ((this.game.keysPressed & cancelMask) != 0x0) {
				this.phase = 0;
				this.confirming = false;
				return;
			}
			if ((this.game.keysPressed & confirmMask) == 0x0) {
				// Other keys go to Game's menu navigation while the dialog is open.
				this.game.handleInput();
				return;
			}
			if (this.game.itemCount == 0) {
				return;
			}
			// Plain message dialogs keep confirming false, so confirm keys leave phase 1 open and
			// only cancel closes them.
			if (!this.confirming) {
				return;
			}
			// The offer items were added as 1030 with text 18 and 1028 with text 19; any value
			// other than 1028 proceeds, 1028 closes the dialog.
			if (this.game.itemValues[this.game.selectedIndex] != 1028) {
				this.phase = 2;
				return;
			}
			this.phase = 0;
			this.confirming = false;
		} else if (this.phase == 2) {
			// Confirmed: sell an owned item for half its cost, or buy a purchasable one
			final int song = Game.buildingTable[Game.currentIndex][3];
			// Only shop mode reaches phase 2, since story select never leaves phase 0; state and
			// money are read again here instead of relying on phase 0.
			final short key = Game.shopStock[song][this.selected];
			final int cost = PracticeScreen.unlockCosts[key];
			if (this.game.gameState.unlockState[key] == 1) {
				this.game.gameState.unlockState[key] = 0;
				this.game.gameState.addMoney(cost >> 1);
			} else if (this.game.gameState.unlockState[key] == 0 && this.game.gameState.money >= cost) {
				this.game.gameState.unlockState[key] = 1;
				this.game.gameState.addMoney(-cost);
				this.animTick = 0;
				// Starts the owned badge animation that render plays for the selected item.
				this.animMode = 4;
			}
			// Refreshes the status text to the owned text or the price.
			this.setLabel(key);
			this.game.gameState.registerAction(15);
			this.phase = 0;
		}
	}

	public final void render(final Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		this.game.paintBackground(g, 0, 0);
		short[] notes = null;
		if (!this.storyMode) {
			final int song = Game.buildingTable[Game.currentIndex][3];
			notes = Game.shopStock[song];
		}
		// Width 240 gives 115; the centre item is drawn at startX + 15, which is 130, the same
		// centre as the title.
		int startX = GameCanvas.screenWidth + 20 - 30 >> 1;
		if (this.animMode == 1) {
			// Half the 30 px item spacing, so a slide shows items midway between the old and new
			// positions.
			startX -= 15;
		} else if (this.animMode == 2) {
			startX += 15;
		}
		int last;
		if (this.storyMode) {
			last = Game.modelSprites.length - 1;
			if (GameCanvas.onlineEnabled) {
				last += 4;
			}
		} else {
			last = notes.length - 1;
		}
		// At most four items on each side of the selection are drawn, nine in all.
		if (last > this.selected + 4) {
			last = this.selected + 4;
		}
		int first = 0;
		if (0 < this.selected - 4) {
			first = this.selected - 4;
		}
		// Draw the carousel from the far end so nearer items overlap
		for (int index = last; index >= first; --index) {
			int spriteIndex;
			if (this.storyMode) {
				// Indices past the model list are custom slots 0 to 3; otherwise sprite ids 45 to
				// 48 map to sets 0 to 3.
				if (index >= Game.modelSprites.length) {
					spriteIndex = index - Game.modelSprites.length;
				} else {
					spriteIndex = Game.modelSprites[index] - 45;
				}
			} else {
				spriteIndex = Game.modelSprites[notes[index]] - 45;
			}
			// With selected 5, index 3 uses frame 17 and index 7 uses frame 2; items to the left
			// count down from 18.
			final int frame = (index < this.selected) ? ((19 - this.selected) + index) : (index - this.selected);
			int offset;
			// Items sink along a parabola: offset 2 drops 16 px. In a slide the drop is averaged
			// with the previous offset's, so (16 + 4) / 2 gives 10.
			int yOffset = (offset = index - this.selected) * offset << 2;
			if (this.animMode == 1) {
				yOffset = (yOffset + ((offset - 1) * (offset - 1) << 2) >> 1);
			} else if (this.animMode == 2) {
				yOffset = (yOffset + ((offset + 1) * (offset + 1) << 2) >> 1);
			}
			if (this.storyMode) {
				// Locked items show only the lock icon, placed 15 px left of where the item would
				// be.
				if (this.game.gameState.unlockState[index] == -1) {
					this.lockedIcon.draw(g, startX + offset * 30, yOffset + 63, 512);
				} else {
					if (index >= Game.modelSprites.length) {
						if (this.customLoaded[spriteIndex]) {
							this.customNotes[spriteIndex].draw(g, startX + 15 + offset * 30, yOffset + 63, frame, 0);
						}
					} else {
						// guitarTints holds an RGB triple per item, indexed by item index here and
						// by key in shop mode.
						this.noteSprites[spriteIndex].tint(Game.guitarTints[index * 3], Game.guitarTints[index * 3 + 1], Game.guitarTints[index * 3 + 2], 255);
						this.noteSprites[spriteIndex].draw(g, startX + 15 + offset * 30, yOffset + 63, frame, 0);
					}
					if (this.game.gameState.unlockState[index] == 0) {
						this.buyIcon.draw(g, startX + 5 + offset * 30, yOffset + 63, 512);
					}
					if (this.game.gameState.guitarIndex == index) {
						// frameCounter / 3 steps the equipped marker through frames 0 to 4.
						this.game.sprites[10].draw(g, startX + 15 + offset * 30, yOffset + 63, this.frameCounter / 3, 1536);
					}
				}
			} else {
				final short key = notes[index];
				this.noteSprites[spriteIndex].tint(Game.guitarTints[key * 3], Game.guitarTints[key * 3 + 1], Game.guitarTints[key * 3 + 2], 255);
				this.noteSprites[spriteIndex].draw(g, startX + 15 + offset * 30, yOffset + 63, frame, 0);
				if (this.game.gameState.unlockState[key] == -1) {
					this.game.sprites[5].draw(g, startX + 5 + offset * 30, yOffset + 63, 13, 512);
				}
				if (this.game.gameState.unlockState[key] == 1) {
					final int h = this.game.sprites[5].getFrameHeight(14);
					// The clip hides the badge below its resting place while it rises; with a
					// frame height of 20 it starts 13 px low and ends 2 px high at tick 3.
					if (this.animMode == 4 && index == this.selected) {
						g.setClip(0, 0, GameCanvas.screenWidth, 63 + (h >> 1));
						yOffset += (3 - this.animTick) * (h >> 2) - 2;
					}
					this.game.sprites[5].draw(g, startX + offset * 30, yOffset + 63, 14, 512);
					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
			}
		}
		// Arrow frames stay at the resting centre and do not slide with the carousel.
		this.game.sprites[15].draw(g, (GameCanvas.screenWidth + 20 - 30 >> 1) - 2, 25, 0, 0);
		this.game.sprites[15].draw(g, (GameCanvas.screenWidth + 20 + 30 >> 1) + 4, 99, 1, 0);
		Game.selectFont(1);
		this.game.applyFontStyle(2);
		int sel = this.selected;
		// The title number is counted within its group: key 9 gives text 303 followed by 3.
		if (!this.storyMode) {
			sel = notes[this.selected];
		}
		String label;
		if (sel >= 20) {
			if (this.game.gameState.unlockState[sel] == 1) {
				label = this.game.online.customTitles[sel - 20];
			} else {
				label = new StringBuffer().append(GameCanvas.getText(815)).append(sel - 20 + 1).toString();
			}
		} else if (sel < 7) {
			label = new StringBuffer().append(GameCanvas.getText(302)).append(sel + 1).toString();
		} else {
			label = new StringBuffer().append(GameCanvas.getText(303)).append(sel - 7 + 1).toString();
		}
		this.game.drawText(g, label, GameCanvas.screenWidth + 20 >> 1, 5, 17);
		if (this.storyMode) {
			int size;
			if ((size = this.game.items.size()) > 0) {
				int y = 130;
				if (this.game.pageStart > 0) {
					this.game.sprites[5].draw(g, GameCanvas.screenWidth + 20 >> 1, 130, 11, 5120);
				}
				// Arrows mark lines hidden above or below the visible page.
				if (size > this.game.pageStart + this.game.pageSize) {
					size = this.game.pageStart + this.game.pageSize;
					this.game.sprites[5].draw(g, GameCanvas.screenWidth + 20 >> 1, 132 + (this.game.pageSize << 4), 10, 1024);
				}
				for (int line = this.game.pageStart; line < size; ++line) {
					this.game.drawText(g, (String) this.game.items.elementAt(line), GameCanvas.screenWidth + 20 >> 1, y, 17);
					y += 16;
				}
			}
		} else {
			Game.selectFont(2);
			this.game.applyFontStyle(0);
			final int length = this.typedText.length();
			final int charWidth = this.game.sprites[5].getFrameWidth(16);
			// Centres the tiles; three 20 px tiles on a 240 px screen start at x 90.
			int x = GameCanvas.screenWidth - charWidth * length >> 1;
			// Clipped at 162 px so tiles sunk to 159 px are mostly hidden.
			g.setClip(0, 0, GameCanvas.screenWidth, 162);
			// Every 3 ticks the next tile pops up to 144 and shows its letter; tiles not yet
			// reached stay sunk and blank, and passed tiles rest at 146.
			final int slot = this.animTick / 3;
			for (int charIndex = 0; charIndex < length; ++charIndex) {
				int show = 1;
				int y;
				if (this.animMode == 3) {
					if (slot == charIndex + 1) {
						y = 144;
					} else if (slot < charIndex + 1) {
						show = 0;
						y = 159;
					} else {
						y = 146;
					}
				} else if (this.animMode == 1 || this.animMode == 2) {
					show = 0;
					y = 159;
				} else {
					y = 146;
				}
				this.game.sprites[5].draw(g, x, y, 16, 0);
				if (show != 0) {
					this.game.drawText(g, String.valueOf(this.typedText.charAt(charIndex)), x + (charWidth >> 1), y - 5, 17);
				}
				x += charWidth;
			}
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			// Current money line below the tiles.
			this.game.drawText(g, new StringBuffer().append(GameCanvas.getText(304)).append(this.game.formatNumber(this.game.gameState.money, 0)).toString(), GameCanvas.screenWidth >> 1, 167, 17);
		}
		if (this.phase == 1) {
			// Dims the carousel behind the open dialog.
			this.game.paintOverlay(g, 75);
		}
	}

	/**
	 * Sets typedText from the item's state: owned text, "---" for locked, otherwise the price
	 * formatted in style 1.
	 */
	private void setLabel(final int key) {
		if (this.game.gameState.unlockState[key] == 1) {
			this.typedText = GameCanvas.getText(305);
			return;
		}
		if (this.game.gameState.unlockState[key] == -1) {
			this.typedText = "---";
			return;
		}
		this.typedText = this.game.formatNumber(PracticeScreen.unlockCosts[key], 1);
	}
}
