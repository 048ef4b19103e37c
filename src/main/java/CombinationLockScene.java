/*
 * Runs a timed code-reading scene. A random number of several digits is revealed box by box, then
 * a prompt scrolls across, and a key in the checked mask locks in the shown number; after five
 * reveals the number locks without a key. load must run with stages 1 to 5 in order, since later
 * stages read fields that earlier ones set (twoSided and mode from stage 1, panelSprite and
 * sideSprite from stage 2). update moves phase through 0 (reveal), 1 (scrolling prompt) and 2
 * (locked countdown), and render draws from the same fields. When the phase 2 countdown ends, the
 * code as a percentage of the largest possible value goes to finishStage.
 */
import javax.microedition.lcdui.Graphics;

public final class CombinationLockScene implements Screen
{
	private Game game;

	/**
	 * Copied from the game state in stage 1; 0 selects the four-sprite digit set with
	 * multiDigitTable, 1 the three-sprite set with singleDigitTable.
	 */
	private int mode;

	private Sprite panelSprite;
	private Sprite sideSprite;
	private Sprite stripSprite;
	private Sprite singleSprite;

	/**
	 * Indexed by eyeState (0 to 2) for the overlay, while entry 3 is drawn underneath on every
	 * frame.
	 */
	private Sprite[] buttonSprites = new Sprite[4];

	/**
	 * Indexed by blinkIndex (0 to 2); entry 3 is only created in mode 0 and only drawn when the
	 * active table's fourth x is positive.
	 */
	private Sprite[] digitSprites = new Sprite[4];

	private Sprite tickSprite;
	private Sprite cursorSprite;

	private int posX;
	private int centerX;
	private int centerY;

	private int sideX;
	private int sideY;
	private int sideW;
	private int sideH;

	private int bottomX;
	private int bottomY;

	private int messageY;

	private boolean twoSided;

	/**
	 * Each row is an x/y offset from posX/centerY for the digitSprites entry with the same index;
	 * the fourth row is for the extra sprite.
	 */
	private int[][] multiDigitTable =
	{
		{ 96, 30 }, { 88, 30 }, { 93, 31 }, { 108, 75 }
	};

	/**
	 * The zero fourth row makes render skip digitSprites[3], which mode 1 never creates.
	 */
	private int[][] singleDigitTable =
	{
		{ 105, 33 }, { 94, 33 }, { 98, 32 }, { 0, 0 }
	};

	private int[][] activeDigitTable;

	private int blinkIndex;
	private int blinkTimer;

	private int eyeState;
	private int eyeTimer;

	/**
	 * Set on entering phase 2; it stops the blink and eye toggling so the index 2 sprites stay
	 * shown.
	 */
	private boolean solved;

	/**
	 * 0 reveals the digits, 1 scrolls the prompt and accepts the key, 2 counts timer down before
	 * finishing.
	 */
	private int phase;
	private int timer;
	private int totalTime;

	/**
	 * Counts completed reveals; the fifth ends the round without a key press.
	 */
	private int strikeCount;
	private int digitCount;
	private int code;

	/**
	 * Counts frames, not milliseconds: in phase 0 it counts updates for the reveal, in phase 1 it
	 * is the x of the scrolling text.
	 */
	private int elapsed;
	/**
	 * Negative width of text 307, so phase 1 ends once the text has scrolled fully past the left
	 * edge.
	 */
	private int scrollEnd;
	private int labelWidth;

	/**
	 * True while the hint overlay from stage 4 is up; it blocks all phase logic until dismissed.
	 */
	private boolean waitingConfirm;

	public CombinationLockScene(Game game)
	{
		this.game = game;
	}

	public final void load(int stage)
	{
		switch (stage)
		{
			case 1:
			{
				mode = game.gameState.variant;
				twoSided = Game.mode == 3;

				totalTime = 2000;
				phase = 0;
				timer = 2000;

				strikeCount = 0;
				solved = false;

				blinkIndex = 0;
				blinkTimer = 100;

				eyeState = 0;
				eyeTimer = 200;

				// digit count
				digitCount = Game.buildingTable[Game.currentIndex][3] - 7 + 1 + 2;

				// max becomes 10 to the power digitCount, e.g. 100000 for five digits, so the code
				// stays below max.
				int max = 1;

				for (int k = 0; k < digitCount; ++k)
				{
					max *= 10;
				}

				// Above five digits the code is a leading part times 1000 plus a final part of 1
				// to 999; e.g. six digits give 1..999 then 1..999, so the last three digits are
				// never all zero.
				if (digitCount > 5)
				{
					code = Game.randomRange(1, max / 1000 - 1);
					code = code * 1000 + Game.randomRange(1, 999);
				}
				else
				{
					code = Game.randomRange(1, max - 1);
				}

				elapsed = 0;

				// Both widths are measured in font 2, the font that render selects before drawing
				// these texts.
				scrollEnd = -Game.measureText(2, GameCanvas.getText(307));
				labelWidth = Game.measureText(2, GameCanvas.getText(306));
			}
			break;

			case 2:
			{
				panelSprite = Sprite.create(89, 0x40 << 7);
				panelSprite.load();

				if (twoSided)
				{
					stripSprite = Sprite.create(91, 0x40 << 7);
					stripSprite.load();

					sideSprite = Sprite.create(90);
					sideSprite.load();
				}
				else
				{
					singleSprite = Sprite.create(92);
					singleSprite.load();
				}

				buttonSprites[0] = Sprite.create(94);
				buttonSprites[1] = Sprite.create(95);
				buttonSprites[2] = Sprite.create(96);
				buttonSprites[3] = Sprite.create(93);

				Sprite.loadAll(buttonSprites);
			}
			break;

			case 3:
			{
				switch (mode)
				{
					case 0:
					{
						digitSprites[0] = Sprite.create(98);
						digitSprites[1] = Sprite.create(99);
						digitSprites[2] = Sprite.create(100);
						digitSprites[3] = Sprite.create(97);

						activeDigitTable = multiDigitTable;

						Sprite.loadAll(digitSprites, 0, 3);
					}
					break;

					case 1:
					{
						digitSprites[0] = Sprite.create(101);
						digitSprites[1] = Sprite.create(102);
						digitSprites[2] = Sprite.create(103);

						activeDigitTable = singleDigitTable;

						Sprite.loadAll(digitSprites, 0, 2);
					}
					break;
				}
			}
			break;

			case 4:
			{
				tickSprite = Sprite.create(104, 32);
				tickSprite.setFrame(1);
				tickSprite.load();

				cursorSprite = Sprite.create(105, 32);
				cursorSprite.setFrame(1);
				cursorSprite.load();

				// showHint decides whether the hint overlay appears; its text joins text 403, the
				// mode's title and text 404.
				waitingConfirm = game.gameState.showHint(14);

				if (waitingConfirm)
				{
					game.loadSprite(145);
					game.setText(GameCanvas.getText(403) + (twoSided ? GameCanvas.getText(308) : GameCanvas.getText(309)) + GameCanvas.getText(404));
				}
			}
			break;

			case 5:
			{
				// Vertical space left between the 48-pixel top band and the 26-pixel bottom band,
				// clamped at zero; e.g. screenHeight 320 and panel height 200 give 46, so centerY
				// is 71.
				int height = GameCanvas.screenHeight - 26 - panelSprite.getHeight() - 48;

				if (height < 0)
				{
					height = 0;
				}

				centerY = 48 + (height >> 1);

				centerX = GameCanvas.screenWidth >> 1;
				// The panel is drawn twice, from posX and from centerX, so posX sits one panel
				// width left of the centre.
				posX = centerX - panelSprite.getWidth();

				if (twoSided)
				{
					sideW = sideSprite.getWidth();
					sideH = sideSprite.getHeight();

					// Subtraction binds tighter than shift, so this is (screenWidth - sideW) / 2,
					// centring the side sprite.
					sideX = GameCanvas.screenWidth - (sideW) >> 1;
					sideY = (centerY) + 6;

					bottomX = centerX - stripSprite.getWidth();
					bottomY = sideY + sideH + 4;
				}

				// Shared y for the strike ticks, the locked message and the scrolling prompt.
				messageY = centerY + 117;
			}
			break;
		}
	}

	public final void enter()
	{
		// The second soft key matches the one set when update dismisses the hint.
		game.setSoftKeys(waitingConfirm ? 17 : 0, 8);
	}

	public final void release()
	{
		game.unloadSprite(145);

		panelSprite = null;
		sideSprite = null;
		stripSprite = null;
		singleSprite = null;

		for (int k = 0; k < 4; ++k)
		{
			buttonSprites[k] = null;
			digitSprites[k] = null;
		}

		// Every reference including game is dropped, so update and render must not run after this.
		buttonSprites = null;
		digitSprites = null;

		Sprite.unload(104);

		tickSprite = null;

		Sprite.unload(105);

		cursorSprite = null;

		game = null;
	}

	public final void update(int delta)
	{
		if (!solved)
		{
			// Both toggles flip between 0 and 1 after random waits of 200 to 400 ms, choosing
			// which digit and button sprite render shows.
			blinkTimer -= delta;

			if (blinkTimer <= 0)
			{
				blinkIndex ^= 1;
				blinkTimer = Game.randomRange(200, 400);
			}

			eyeTimer -= delta;

			if (eyeTimer <= 0)
			{
				eyeState ^= 1;
				eyeTimer = Game.randomRange(200, 400);
			}
		}

		if (waitingConfirm)
		{
			// A key in this mask dismisses the hint; the return keeps the phase from advancing on
			// the same frame.
			if ((game.keysPressed & 0x21020) != 0)
			{
				waitingConfirm = false;
				game.setSoftKeys(0, 8);
			}

			return;
		}

		switch (phase)
		{
			case 0:
				timer -= delta;

				// Digit k appears at elapsed 20 + 2k, so with five digits the last appears at 28
				// and the round ends once elapsed exceeds 35.
				if (elapsed > 20 + 2 * digitCount + 5)
				{
					++strikeCount;

					if (strikeCount >= 5)
					{
						phase = 2;
						timer = 2000;

						solved = true;

						blinkIndex = 2;
						eyeState = 2;
					}
					else
					{
						phase = 1;

						// Starts the prompt at the right screen edge; phase 1 moves it left 5
						// pixels per update.
						elapsed = GameCanvas.screenWidth;
					}
				}
				else
				{
					++elapsed;
				}

				break;

			case 1:
				elapsed -= 5;

				// The text is fully off screen with no key press, so a fresh code is drawn by the
				// same rules as load and a new reveal starts.
				if (elapsed < scrollEnd)
				{
					int max = 1;

					for (int k = 0; k < digitCount; ++k)
					{
						max *= 10;
					}

					if (digitCount > 5)
					{
						code = Game.randomRange(1, max / 1000 - 1);
						code = code * 1000 + Game.randomRange(1, 999);
					}
					else
					{
						code = Game.randomRange(1, max - 1);
					}

					phase = 0;
					timer = 2000;
					elapsed = 0;
				}

				// A key in this mask during the scroll locks in the current code and starts the
				// 2000 ms countdown.
				if ((game.keysPressed & 0x21020) != 0)
				{
					phase = 2;
					timer = 2000;

					solved = true;

					blinkIndex = 2;
					eyeState = 2;
				}

				break;

			case 2:
				timer -= delta;

				if (timer <= 0)
				{
					int max = 1;

					for (int k = 0; k < digitCount; ++k)
					{
						max *= 10;
					}

					// Truncated percentage: e.g. three digits and code 742 give 742 * 100 / 1000 =
					// 74.
					int percentagePoints = code * 100 / max;
					game.finishStage(percentagePoints);
				}

				break;
		}
	}

	public final void render(Graphics g)
	{
		g.setColor(0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		if (twoSided)
		{
			// In two-sided mode the panel and its sprites are clipped to the side sprite's
			// rectangle, which is then drawn over them.
			g.setClip(sideX, sideY, sideW, sideH);
		}

		panelSprite.draw(g, posX, centerY, 0);
		panelSprite.draw(g, centerX, centerY, 1);

		// The base button sprite is always drawn; the eyeState sprite goes on top at the same
		// point.
		buttonSprites[3].draw(g, posX + 18, centerY + 56, 0);
		buttonSprites[eyeState].draw(g, posX + 18, centerY + 56, 4096);

		if (activeDigitTable[3][0] > 0)
		{
			digitSprites[3].draw(g, posX + activeDigitTable[3][0], centerY + activeDigitTable[3][1], 0);
		}

		digitSprites[blinkIndex].draw(g, posX + activeDigitTable[blinkIndex][0], centerY + activeDigitTable[blinkIndex][1], 0);

		if (twoSided)
		{
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			sideSprite.draw(g, sideX, sideY, 0);

			stripSprite.draw(g, bottomX, bottomY, 0);
			stripSprite.draw(g, centerX, bottomY, 1);

			if (phase == 2)
			{
				g.setColor(0);
				// Once locked, a small black bar is painted over part of the side sprite.
				g.fillRect(sideX + 57, sideY + 11, 29, 5);
			}
		}
		else
		{
			singleSprite.draw(g, centerX, centerY + 66, 0x10 << 6);
		}

		Game.selectFont(2);
		game.applyFontStyle(2);

		game.drawText(g, twoSided ? GameCanvas.getText(308) : GameCanvas.getText(309), GameCanvas.screenWidth >> 1, 5, 17);

		if (phase == 2)
		{
			game.applyFontStyle(5);

			int offsetY = messageY;

			// Moves both message lines up 15 pixels if the second would reach the 26-pixel bottom
			// band.
			if (offsetY + 15 + 15 > GameCanvas.screenHeight - 26)
			{
				offsetY -= 15;
			}

			game.drawText(g, GameCanvas.getText(310), GameCanvas.screenWidth >> 1, offsetY, 17);
			game.drawText(g, GameCanvas.getText(311), GameCanvas.screenWidth >> 1, offsetY + 15, 17);

			g.setColor(16, 225, 16);
		}
		else
		{
			// Centres the five ticks; a tick shows frame 1 once its strike has been used.
			int x = (GameCanvas.screenWidth - 65 - 20) >> 1;

			for (int k = 0; k < 5; ++k)
			{
				tickSprite.draw(g, x + k * 18, messageY, k >= strikeCount ? 0 : 1, 0);
			}

			game.applyFontStyle(0);

			g.setColor(192, 192, 192);
		}

		int digitCount = this.digitCount;

		// Boxes are 14 wide with 2-pixel gaps, stride 16; e.g. five digits on a 240-wide screen
		// span 70 + 8 = 78, so x is 81.
		int x = (GameCanvas.screenWidth - (digitCount * 14) - ((digitCount - 1) << 1)) >> 1;

		// Walks from the rightmost box leftward, taking the units digit off v on each pass, so box
		// k holds the k-th digit from the left.
		for (int k = digitCount - 1, v = code; k >= 0; --k)
		{
			// Boxes not yet revealed show the blinking cursor instead; outside phase 0 every digit
			// is shown.
			if (phase != 0 || elapsed >= 20 + (k << 1))
			{
				g.drawLine(x + (k << 4), 30, x + (k << 4) + 14 - 1, 30);
				g.drawLine(x + (k << 4), 47, x + (k << 4) + 14 - 1, 47);

				g.drawLine(x + (k << 4), 30, x + (k << 4), 47);
				g.drawLine(x + (k << 4) + 14 - 1, 30, x + (k << 4) + 14 - 1, 47);

				int offset = 0;

				// For four frames after a digit appears it is clipped to the box interior and
				// slides down with offsets 14, 7, 0 and -1; after that the offset stays 0.
				if (phase == 0 && elapsed < 20 + (k << 1) + 4)
				{
					g.setClip(x + (k << 4), 31, 14, 16);

					switch (elapsed - (20 + (k << 1)))
					{
						case 0:
							offset = 14;
							break;

						case 1:
							offset = 7;
							break;

						case 2:
							offset = 0;
							break;

						default:
							offset = -1;
							break;
					}
				}

				game.drawText(g, "" + (v % 10), x + (k << 4) + 3, 26 - offset, 20);

				if (phase == 0 && elapsed < 20 + (k << 1) + 4)
				{
					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
			}
			else
			{
				cursorSprite.draw(g, x + (k << 4), 30, elapsed % 2, 0);
			}

			v /= 10;
		}

		if (phase == 1)
		{
			game.applyFontStyle(5);
			game.drawText(g, GameCanvas.getText(307), elapsed, messageY + 13, 20);

			game.drawText(g, GameCanvas.getText(306), 2, GameCanvas.screenHeight + 4, 36);

			// The tick's frame follows the parity of the scroll position, which turns negative
			// once the text passes the left edge.
			tickSprite.draw(g, labelWidth + 4, GameCanvas.screenHeight - 7, elapsed >= 0 ? elapsed & 1 : (-elapsed) & 1, 0x02 << 8);
		}

		if (waitingConfirm)
		{
			// The hint overlay is drawn last so it covers the whole scene.
			drawMessages(g);
		}
	}

	private void drawMessages(Graphics g)
	{
		// Tiles sprite 24 across the screen as a backdrop when that sprite is loaded.
		if (game.sprites[24] != null)
		{
			int imageWidth = game.sprites[24].getWidth();
			int imageHeight = game.sprites[24].getHeight();

			int x;
			int y;

			for (y = 0; y < GameCanvas.screenHeight; y += imageHeight)
			{
				for (x = 0; x < GameCanvas.screenWidth; x += imageWidth)
				{
					game.sprites[24].draw(g, x, y, 0);
				}
			}
		}

		int x = GameCanvas.screenWidth / 2;

		Game.selectFont(2);
		game.applyFontStyle(2);

		// The hint lines in game.items are centred as a block, 15 pixels per line; e.g. four lines
		// on a 320-high screen start at y 130.
		game.applyFontStyle(0);

		int count = game.items.size();
		int startY = (GameCanvas.screenHeight - count * 15) / 2;

		for (int k = 0; k < count; ++k)
		{
			game.drawText(g, (String) game.items.elementAt(k), x, startY, 17);
			startY += 15;
		}
	}
}
