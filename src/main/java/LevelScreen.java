/*
 * Runs one timed aiming round. loadLevel bakes a tile background and reads the player, spawner and
 * pickup positions, load(1..5) builds the sprites and round values, update drives a phase machine
 * (intro, start message, play, results, message pages), and render draws each frame. During play
 * the player turns a heading and fires markers from a fixed point. advanceObjects spawns and moves
 * objects that cross the screen, and moveMarkers scores a marker's first contact with an unclaimed
 * object. Object and marker positions are pixels shifted left by 12, moved by velocity times
 * elapsed milliseconds, and every update that reaches its end rebuilds sortOrder so render can
 * draw back to front by Y. Load state 1 must run before state 5, and state 2 before state 4.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements the Screen lifecycle: the load steps, then enter, then repeated update and render.
 * release clears game, so update and render cannot run after it.
 */
public final class LevelScreen implements Screen
{
    /**
     * Screen-sized image that loadLevel fills with tiles, decorations and level 10's extras.
     * render copies it first each frame, so anything baked into it never needs redrawing.
     */
    public Image background;
    private Game game;
    /**
     * Indexed by object kind 0..5. Load states 2 and 3 fill all six, and render, the chart and the
     * results panel use them.
     */
    private Sprite[] sprites = new Sprite[6];
    /**
     * wheelSprite and ringSprite come from one of two id pairs chosen by variant in load state 4.
     * fillSprite draws both the markers and the pickups.
     */
    private Sprite wheelSprite, ringSprite, fillSprite, coinSprite, iconSprite, hudBarSprite;
    /**
     * Drawn on either side of the bonus text in the start message while the hint blink is on.
     */
    private Sprite leftArrow, rightArrow;

    /**
     * Animation frames per kind. render also adds this count to an object's base frame to get its
     * hit frame. For example, kind 0 entering from the right has base 5, animation frames 5..8 and
     * hit frame 9.
     */
    static final int[] frameCounts = {4, 4, 4, 4, 3, 3};
    // Base frame per kind for objects entering from the left or right
    static final int[] frameDelays = {5, 5, 5, 5, 4, 4};
    // Base frame per kind for objects entering from the top
    private static int[] frameSizes = {10, 10, 10, 10, 8, 8};
    // Base frame per kind for objects entering from the bottom
    private static int[] speedBoosts = {0, 0, 0, 0, 0, 0};

    /**
     * Player anchor in pixels. It starts at the screen centre, and loadLevel replaces it with the
     * tile code 1 position and clamps it to the screen. Markers start here, and update orders the
     * player layer by this Y.
     */
    private int screenCenterX;
    private int screenCenterY;

    /**
     * variant picks the wheel and ring pair and shifts the aiming wheel frame. timeLeft counts
     * round time down in milliseconds. stepTimer is a 2500 ms countdown in phases 5, 0 and 2, but
     * from the start of play it holds the full round time as the timer bar's divisor. phase
     * selects the update and render branch: 5 intro, 0 start message, 1 play, 2 results, 4 message
     * pages.
     */
    private int variant, timeLeft, stepTimer, phase;

    // Facing mode after a throw: 0=up, 1=right, 2=down, 3=left; 5=aiming
    private int mode, modeTicks;
    /**
     * heading runs 0..4095 with 1024 per quarter turn; 0 is up and 1024 is right, matching the
     * facing modes. dirX and dirY are its vector from Game.sin and become each new marker's
     * velocity. distance is the score, which render shows divided by 10. lastDistance is its value
     * before the latest scoring hit.
     */
    private int heading, dirX, dirY, distance, lastDistance;
    /**
     * Key-repeat state for turning. A step fires once bumpTicks exceeds bumpLimit >> 1, and each
     * step lowers bumpLimit, so holding a key turns faster. From bumpTicks 0 the steps take 4
     * updates, then 3, 3, 2, 2, 1, 1, then one every update once the limit goes negative.
     */
    private int bumpTicks, bumpLimit;
    /**
     * boosting and boostStart record a first press of either turn-around key set. A second press
     * while the flag is set adds 2048 to heading, a half turn.
     */
    private int boostStart;
    private boolean boosting;
    /**
     * cash is the player's money at round start, shown minus the marker cost. rateA..rateD are the
     * points per hit for kinds 0, 1/5, 2/4 and 3, raised by half the bonus percent and rounded
     * down to a multiple of 10.
     */
    private int cash, rateA, rateB, rateC, rateD;
    /**
     * Result of showHint(11), taken once when the intro ends. It makes the start message add the
     * bonus hint with blinking arrows.
     */
    private boolean hasBonus;

    /**
     * Once timeLeft drops below threshold, every further 750 ms of play raises alarmLevel by 3 and
     * rolls a chance of about alarmLevel in 1000 to end the round early.
     */
    private int alarmLevel, threshold;
    /**
     * Percent of round time remaining at which the alarm starts. It also places the timer bar's
     * marker and is the point where the bar turns red.
     */
    private int goalPercent;

    /**
     * Number of markers fired; each fire adds one, and render charges this count against cash.
     */
    private int collected;

    /**
     * Object pool in parallel arrays, with positions in pixels shifted left by 12. The spawner
     * caps objectCount at 14, so removeObject's shift, which reads the slot after the last one,
     * stays inside the 15 entries.
     */
    private int[] objX = new int[15], objY = new int[15];
    /**
     * Velocities in position units per millisecond. A speed of 96 moves 96 * deltaTime / 4096
     * pixels, about 1.2 pixels in a 51 ms step.
     */
    private int[] objVelX = new int[15], objVelY = new int[15];
    /**
     * objKind indexes sprites, hitCounts and the rates. objAge counts updates and clears objHit
     * after 6.
     */
    private int[] objKind = new int[15], objAge = new int[15];
    // Base sprite frame; 500 is added for objects entering from the left
    private int[] objValue = new int[15];
    /**
     * objHit marks a fresh hit for 6 updates, which shows the hit frame and the icon. objClaimed
     * stays set for the object's life, so each object scores once.
     */
    private boolean[] objHit = new boolean[15], objClaimed = new boolean[15];

    /**
     * Fired markers, at most 9, so removeMarker's read of the next slot stays inside the 10
     * entries. markerFrame toggles between 0 and 1 every update.
     */
    private int[] markerX = new int[10], markerY = new int[10];
    private int[] markerVelX = new int[10], markerVelY = new int[10], markerFrame = new int[10];

    /**
     * objectCount and markerCount are the live sizes of the two pools. tickCount counts
     * advanceObjects calls between spawn attempts.
     */
    private int objectCount, markerCount, tickCount;

    /**
     * Scoring hits per object kind, grouped into the rows of the results panel.
     */
    private int[] hitCounts = new int[6];
    /**
     * Draw order for render: 200 stands for the player layer (markers, ring and wheel), 300 + i
     * for pickup i, and 0..14 for object slots. update rebuilds it; the first objectCount +
     * pickupCount + 1 entries are valid, at most 21.
     */
    private int[] sortOrder = new int[32];

    /**
     * Pickups in plain pixels with kind 1..6. loadLevel sorts them by Y. They stop markers but are
     * never removed.
     */
    private int[] pickupX = new int[6], pickupY = new int[6], pickupKind = new int[6];
    private int pickupCount;

    /**
     * Spawners read from the level data. One coordinate is moved just off screen (-1 or size + 1)
     * and the other is clamped inside. spawnKind is the object kind 0..3.
     */
    private int[] spawnX = new int[4], spawnY = new int[4], spawnKind = new int[4];
    private int spawnCount;

    // Sprite animation timers (3 ticks per frame)
    private int[] frameTicks = new int[6];

    /**
     * Layout id from the building tables. It picks the data files, which spawners are kept and
     * which chart rows are drawn.
     */
    private int level;
    /**
     * Countdown for the blinking warning text. It is set to 20 when the alarm first starts and
     * lowered by one on each play update that does not cross the threshold.
     */
    private int flashTicks;
    
    /**
     * Only records the game and a default player position; the sprites and round values come from
     * load.
     */
    public LevelScreen(Game game) {
        flashTicks = 0;
        this.game = game;
        this.screenCenterX = GameCanvas.screenWidth >> 1;
        this.screenCenterY = GameCanvas.screenHeight >> 1;
    }

    /**
     * Runs one preparation step per state. State 1 loads the layout and sets level; 2 reads
     * variant and loads kinds 2, 3 and 4 plus the marker sprite; 3 loads kinds 0, 1 and 5; 4 loads
     * the variant's wheel and ring and the HUD pieces; 5 resets the round values. Any other state
     * does nothing.
     */
    public final void load(int state) {
        switch (state) {
            case 1:
                // The building table entry gives a building type, and column 7 of that type is the
                // layout id.
                level = Game.buildingTable[Game.currentIndex][0];
                level = Game.buildingTypes[level][7];
                loadLevel(level);
                break;
            case 2:
                variant = game.gameState.variant;
                fillSprite = Sprite.create(108, 8224); fillSprite.load(); fillSprite.setFrame(4);
                sprites[3] = Sprite.create(109, 8224); sprites[3].load(); sprites[3].setFrame(1);
                sprites[2] = Sprite.create(110, 8224); sprites[2].load(); sprites[2].setFrame(1);
                sprites[4] = Sprite.create(111, 8224); sprites[4].load(); sprites[4].setFrame(1);
                break;
            case 3:
                sprites[1] = Sprite.create(112, 8224); sprites[1].load(); sprites[1].setFrame(1);
                sprites[5] = Sprite.create(113, 8224); sprites[5].load(); sprites[5].setFrame(1);
                sprites[0] = Sprite.create(114, 8224); sprites[0].load(); sprites[0].setFrame(1);
                break;
            case 4:
                // variant 0 uses ids 116/115 and any other variant uses 118/117; release unloads
                // both pairs.
                if (variant == 0) {
                    wheelSprite = Sprite.create(116, 48); ringSprite = Sprite.create(115, 48);
                } else {
                    wheelSprite = Sprite.create(118, 48); ringSprite = Sprite.create(117, 48);
                }
                wheelSprite.setFrame(2);
                ringSprite.setFrame(1);
                wheelSprite.load();
                ringSprite.load();

                coinSprite = Sprite.create(119, 0); coinSprite.load();
                iconSprite = Sprite.create(120, 0); iconSprite.load();
                hudBarSprite = Sprite.create(147); hudBarSprite.load();
                leftArrow = Sprite.create(158); leftArrow.load();
                rightArrow = Sprite.create(159); rightArrow.load();

                game.loadSprite(126);
                Sprite.flushAll();
                break;
            case 5:
                // Round length in milliseconds from the tuning table. For example, tuning[12] = 60
                // gives 60000, and with goalPercent 40 the threshold below is 24000.
                timeLeft = Game.tuning[12] * 1000;
                stepTimer = 2500;
                collected = 0;
                objectCount = 0;
                mode = 0;
                // Seeding slot 0 with the player layer gives render a valid entry before update
                // first rebuilds the list.
                sortOrder[0] = 200;
                modeTicks = 0;
                goalPercent = Game.goalPercent();
                alarmLevel = 0;
                threshold = timeLeft * goalPercent / 100;

                // Pre-runs the object simulation 300 times with a 51 ms step, so objects are
                // already on screen when play starts. Starting from tickCount 0, that makes 14
                // spawn attempts.
                for (int idx = 0; idx < 300; idx++)
                    advanceObjects(51);

                // Levels 0 and 2 start facing right (1024); the others face up.
                heading = 0;
                if (level == 0 || level == 2)
                    heading = 1024;
                computeHeading();

                distance = 0;
                lastDistance = 0;

                // Resets the turn repeat to its slowest rate.
                bumpLimit = 6;
                cash = game.gameState.money;

                rateA = Game.tuning[17];
                rateB = Game.tuning[16];
                rateC = Game.tuning[15];
                rateD = Game.tuning[14];

                // Adds half of the bonus percent. For example, rate 150 with bonus 20 gives 150 +
                // 3000 / 200 = 165.
                rateA += rateA * game.gameState.bonusPercent() / 200;
                rateB += rateB * game.gameState.bonusPercent() / 200;
                rateC += rateC * game.gameState.bonusPercent() / 200;
                rateD += rateD * game.gameState.bonusPercent() / 200;

                // Rounds down to a multiple of 10, so 165 becomes 160. Every score change is then
                // a multiple of 10, and the results rows, count * (rate / 10), add up exactly to
                // the shown total distance / 10.
                rateA = rateA / 10 * 10;
                rateB = rateB / 10 * 10;
                rateC = rateC / 10 * 10;
                rateD = rateD / 10 * 10;
            	break;
        }
    }

    /**
     * Starts the intro phase. After load state 5, stepTimer holds 2500, so the intro ends on a key
     * or after that time. The text width is set to 90 only while the intro text is laid out, then
     * restored.
     */
    public final void enter() {
        phase = 5; // level intro - waiting for key
        int oldY = game.textWidth;
        game.textWidth = 90;
        game.setText(GameCanvas.getText(387));
        game.textWidth = oldY;
        game.setSoftKeys(17, 0);
    }
    
    /**
     * Drops the sprite references and unloads their ids, including both wheel and ring pairs
     * whatever variant was used. Because game is cleared, nothing else in this screen may run
     * afterwards.
     */
    public final void release() {
        ringSprite = wheelSprite = fillSprite = coinSprite =
        rightArrow = leftArrow = iconSprite = hudBarSprite = null;

        for (int idx = 0; idx < 6; idx++)
            sprites[idx] = null;

        Sprite.unload(116); Sprite.unload(115);
        Sprite.unload(118); Sprite.unload(117);
        Sprite.unload(108); Sprite.unload(109);
        Sprite.unload(111);
        Sprite.unload(112); Sprite.unload(110);
        Sprite.unload(113); Sprite.unload(114);
        Sprite.unload(119); Sprite.unload(120);

        background = null;
        game.unloadAll();
        game = null;
    }

    /**
     * Advances one frame of deltaTime milliseconds: it updates the throw pose timer, runs the
     * current phase, then moves objects and rebuilds sortOrder. The early returns (leaving
     * results, the alarm ending the round, leaving message pages) skip that last part for this
     * frame.
     */
    public final void update(int deltaTime) {

        // After a throw, the pose (mode 0..3) lasts 3 updates before mode 5 returns. While aiming,
        // modeTicks cycles 0..23, which drives the idle wheel wiggle in render.
        modeTicks++;
        if (mode == 5) {
        	if (modeTicks >= 24)
        		modeTicks = 0;
        } else if (3 <= modeTicks) {
            modeTicks = 0;
            mode = 5;
        }

        int input;
        switch (phase) {
            case 0:
                stepTimer -= deltaTime;
                // The start message ends on a key in the 0x21020 set or after 2500 ms. The text is
                // cleared, and stepTimer takes the full round time for the timer bar's ratio.
                if ((input = game.keysPressed & 0x21020) != 0
                        || stepTimer < 0) {
                    game.setText(null);
                    phase = 1;
                    stepTimer = timeLeft;
                }
                break;
            case 1: // playing
                // The round ends when time runs out or key bit 131072 is pressed. The result is
                // recorded without the alarm flag, and the results show for up to 2500 ms.
                timeLeft -= deltaTime;
                input = game.keysPressed;
                if (timeLeft <= 0 || (input & 131072) != 0) {
                    game.recordResult(distance, collected, false);
                    phase = 2;
                    stepTimer = 2500;
                    game.setSoftKeys(17, 8);
                    break;
                }

                // Each crossing moves the threshold 750 ms lower, so checks repeat every 750 ms of
                // play with chances of 3, 6, 9 and so on in about 1000. Only the first crossing
                // sets flashTicks.
                if (timeLeft < threshold) {
                    if (alarmLevel == 0)
                    	flashTicks = 20;
                    alarmLevel += 3;
                    threshold -= 750;
                    // On a caught roll, the result is recorded with the flag set, a pending
                    // redirect value is stored and the message phase follows. Returning here skips
                    // moving markers and objects this frame.
                    if (Game.randomRange(0, 1000) < alarmLevel) {
                        game.recordResult(distance, collected, true);
                        game.pendingRedirect = 1080;
                        phase = 4;
                        flashTicks = 0;
                        game.setSoftKeys(17, 8);
                        return;
                    }
                } else if (flashTicks > 0) {
                    flashTicks--;
                }

                // Input is only handled while aiming
                if (mode == 5) {
                    // Held keys in 0x4040 add 128 to heading (clockwise) and 0x10010 subtract 128,
                    // an eighth of a quarter turn, at the repeat rate set by bumpLimit.
                    if ((game.keysHeld & 0x4040) != 0) {
                        bumpTicks++;
                        if (bumpTicks > bumpLimit >> 1) {
                            bumpTicks = 0;
                            bumpLimit--;
                            heading += 128;
                            computeHeading();
                        }
                    } else if ((game.keysHeld & 0x10010) != 0) {
                        bumpTicks++;
                        if (bumpTicks > bumpLimit >> 1) {
                            bumpTicks = 0;
                            bumpLimit--;
                            heading -= 128;
                            computeHeading();
                        }
                    } else if ((input & 4128) != 0) {
                        // Confirm - fire marker and switch facing mode
                        if (heading > 512 && heading <= 1536)
                            mode = 1;
                        else if (heading > 1536 && heading <= 2560)
                            mode = 2;
                        else if (heading > 2560 && heading <= 3584)
                            mode = 3;
                        else
                            mode = 0;
                        // Firing picks the throw pose from the nearest quarter: headings above 512
                        // up to 1536 face right, up to 2560 down, up to 3584 left, and the rest
                        // up. For example, heading 1600 gives mode 2. The pose timer restarts for
                        // its 3 updates.
                        modeTicks = 0;
                        // A marker starts at the player anchor, converted to position units, with
                        // the heading vector as its velocity. With 9 in flight the press still
                        // changes the pose, but fires nothing and adds no cost.
                        if (this.markerCount < 9) {
                            this.markerX[this.markerCount] = this.screenCenterX << 12;
                            this.markerY[this.markerCount] = this.screenCenterY << 12;
                            this.markerVelX[this.markerCount] = this.dirX;
                            this.markerVelY[this.markerCount] = this.dirY;
                            this.markerFrame[this.markerCount] = 0;
                            this.markerCount++;
                            this.collected++;
                        }
                    } else if ((input & 33024) != 0) {
                        // A second press turns around
                        if (boosting) {
                            heading += 2048;
                            computeHeading();
                            boosting = false;
                            boostStart = 0;
                        } else {
                            boosting = true;
                            // Recording timeLeft opens the window in which a second press of
                            // either key set turns around.
                            boostStart = timeLeft;
                        }
                    } else if ((input & 8196) != 0) {
                        // The 8196 key set acts exactly like the 33024 set and shares the same
                        // flag, so one press of each also turns around.
                        if (boosting) {
                            heading += 2048;
                            computeHeading();
                            boosting = false;
                            boostStart = 0;
                        } else {
                            boosting = true;
                            boostStart = timeLeft;
                        }
                    } else {
                        // Auto-expire boost after 500ms
                        if (boosting && boostStart - 500 > timeLeft) {
                            // For example, boostStart 30000 expires once timeLeft falls below
                            // 29500.
                            boosting = false;
                            boostStart = 0;
                        }
                        // bumpLimit returns to 6 only on an update with none of the aiming keys,
                        // and bumpTicks keeps its count.
                        bumpLimit = 6;
                    }
                }
                // Markers move after input is handled, so a marker fired this update already moves
                // by deltaTime.
                moveMarkers(deltaTime);
                break;
            case 2: // results
                // Results close on a key or after 2500 ms. The return after endLevel keeps
                // anything else in this screen from running this frame.
                input = game.keysPressed & 0x21020;
                stepTimer -= deltaTime;
                if (input != 0 || stepTimer < 0)
                {
	                game.endLevel();
	                return;
                } else {
                    if (markerCount > 0)
                        moveMarkers(deltaTime);
                }
                break;
            case 4: // scrollable messages
                // On message pages, the 0x21020 set goes to results, 0x8100 scrolls down while
                // pageStart is below items.size() - pageSize, and 0x2004 scrolls up to 0.
                if (((input = game.keysPressed) & 0x21020) != 0) {
                    phase = 2; stepTimer = 2500;
                    return;
                }
                else if ((input & 0x8100) != 0) {
                    if (game.pageStart < game.items.size() - game.pageSize) game.pageStart++;
                }
                else if ((input & 0x2004) != 0 && game.pageStart > 0) game.pageStart--;
                break;
            case 5: // level intro - waiting for key
                // When the intro ends on a key or timeout, the start message gets a fresh 2500 ms
                // and hasBonus is decided once.
                stepTimer -= deltaTime;
                if ((input = game.keysPressed & 0x21020) != 0
                        || stepTimer < 0) {
                    stepTimer = 2500;
                    hasBonus = game.gameState.showHint(11);
                    phase = 0;
                    game.setText(GameCanvas.getText(291));
                    game.setSoftKeys(23, 8);
                }
                break;
        }

        // Objects keep moving and spawning in every phase that reaches this point, including the
        // intro and the results.
        advanceObjects(deltaTime);
        // Rebuilds the draw order: the player layer first, then the pickups in their pre-sorted
        // index order, then each object insertion-sorted by Y. The player and the pickups are
        // never compared with each other; only objects move past them.
        sortOrder[0] = 200;
        for (int idx = 0; idx < pickupCount; idx++)
            sortOrder[idx + 1] = idx + 300;

        if (objectCount > 0) {
            int objKey;
            for (int idx = 0; idx < objectCount; idx++) {
                int keyY = objY[idx];
                sortOrder[idx + 1 + pickupCount] = idx;
                // The new object, placed at slot idx + 1 + pickupCount, swaps left while the entry
                // before it has a greater Y: screenCenterY for the player, objY for an object,
                // pickupY for a pickup, all compared as pixels << 12. The assignment to objKey
                // sits in the first test, so every branch sees it.
                for (int pos = idx + pickupCount;
                        pos >= 0 && ((objKey = sortOrder[pos]) == 200
                        && screenCenterY << 12 > keyY || objKey < 200
                        && objY[objKey] > keyY || objKey >= 300
                        && pickupY[objKey - 300] << 12 > keyY);
                        pos--) {
                    sortOrder[pos] = sortOrder[pos + 1];
                    sortOrder[pos + 1] = objKey;
                }
            }
        }
    }

    // Update heading direction vectors using trig lookup (1024 = 90 degrees)
    private void computeHeading() {
        // Wraps heading into 0..4095. One add or subtract is enough because each change is at most
        // 2048.
        if (heading < 0)
            heading += 4096;
        if (heading >= 4096)
            heading -= 4096;

        // Each quadrant reflects its angle into 0..1024 for Game.sin. Heading 1024 gives dirX =
        // sin(1024) and dirY = sin(0), pointing right; heading 2048 gives dirX = -sin(0) and dirY
        // = sin(1024), pointing down.
        if (heading < 1024) {
            dirX = Game.sin(heading);
            dirY = -Game.sin(1024 - heading);
        } else if (heading < 2048) {
            dirX = Game.sin(2048 - heading);
            dirY = Game.sin(heading - 1024);
        } else if (heading < 3072) {
            dirX = -Game.sin(heading - 2048);
            dirY = Game.sin(3072 - heading);
        } else {
            dirX = -Game.sin(4096 - heading);
            dirY = -Game.sin(heading - 3072);
        }

        dirX = (dirX << 5) / 32;
        dirY = (dirY << 5) / 32;
    }

    /**
     * One simulation step of deltaTime ms. It advances the shared animation timers, moves each
     * object and drops those more than 32 pixels off screen, ages the hit flags, and on every 21st
     * call tries to spawn one object at a matching spawner.
     */
    private void advanceObjects(int deltaTime) {
        for (int idx = 0; idx < 6; idx++) {
            frameTicks[idx]++;
            // Kind 3 wraps at frameCounts * 3 ticks and so loops forward. The others run to twice
            // that, so render can play the second half backwards; kind 0 runs 12 ticks forward and
            // wraps at 24.
            if (frameTicks[idx] >= frameCounts[idx] * 3) {
                if (idx == 3) {
                    frameTicks[idx] = 0;
                } else if (frameTicks[idx] >= (frameCounts[idx] * 3) << 1) {
                    frameTicks[idx] = 0;
                }
            }
        }

        for (int idx = 0; idx < objectCount; idx++) {
            boolean alive = true;
            int nextX;

            // An object leaves once its coordinate is below -32 pixels (-131072) or beyond the
            // screen size + 32 pixels. removeObject shifts the next object into this slot, so idx
            // steps back to visit it.
            if (objVelX[idx] != 0) {
                nextX = objX[idx] + objVelX[idx] * deltaTime;
                if (nextX < -131072 || nextX > GameCanvas.screenWidth + 32 << 12) {
                    removeObject(idx);
                    idx--;
                    alive = false;
                } else {
                    objX[idx] = nextX;
                }
            }

            // alive guards the rest of the loop body, because after a removal idx no longer names
            // this object.
            if (alive && objVelY[idx] != 0) {
                nextX = objY[idx] + objVelY[idx] * deltaTime;
                if (nextX < -131072 || nextX > GameCanvas.screenHeight + 32 << 12) {
                    removeObject(idx);
                    idx--;
                    alive = false;
                } else {
                    objY[idx] = nextX;
                }
            }

            if (alive) {
                // A hit flag clears after 6 updates, which ends the object's hit frame and its
                // icon.
                objAge[idx]++;
                if (objHit[idx] && objAge[idx] >= 6) {
                    objAge[idx] = 0;
                    objHit[idx] = false;
                }
            }
        }

        tickCount++;
        // tickCount resets once it passes 20, so a spawn is tried on every 21st call.
        if (tickCount > 20) {
            tickCount = 0;
            int kind;
            int slot = Game.randomRange(0, 100);
            int kindToFind = -1;
            int spawnType = 0;

            // Object kind distribution: 30% kind 1, 40% kind 2, 15% kind 3, 15% kind 0
            if (slot < 30)
                kind = 1;
            else if (slot < 70)
                kind = 2;
            else if (slot < 85)
                kind = 3;
            else
                kind = 0;

            // The first spawner of the drawn kind is used. If the level has none for that kind,
            // this attempt spawns nothing.
            for (int slotIdx = 0; slotIdx < spawnCount; slotIdx++) {
                if (spawnKind[slotIdx] == kind) {
                    kindToFind = slotIdx;
                    break;
                }
            }

            // Half of kind 2 become kind 4, half of kind 1 become kind 5
            if (kind == 2 && Game.randomRange(0, 2) == 0)
                spawnType = 4;
            else if (kind == 1 && Game.randomRange(0, 2) == 0)
                spawnType = 5;
            else
                spawnType = kind;

            if (kindToFind > -1) {
                int slotIdx = kindToFind;
                // Live objects are capped at 14; an attempt at the cap is lost.
                if (this.objectCount < 14) {
                    this.objKind[this.objectCount] = spawnType;
                    this.objAge[this.objectCount] = 0;
                    int spawnXPos = this.spawnX[slotIdx];
                    int spawnYPos = this.spawnY[slotIdx];

                    // Enter from the screen edge the spawner sits on
                    if (spawnYPos < 0) {
                        // The other coordinate gets randomRange(-2, 2) << 2 pixels of jitter
                        // before the shift to position units, so objects enter in lanes 4 pixels
                        // apart. They start 16 pixels outside the edge at speed 96. The edge tests
                        // run top, left, right, bottom.
                        this.objX[this.objectCount] = spawnXPos + (Game.randomRange(-2, 2) << 2) << 12;
                        this.objY[this.objectCount] = -65536;
                        this.objVelX[this.objectCount] = 0;
                        this.objVelY[this.objectCount] = 96;
                        this.objValue[this.objectCount] = frameSizes[spawnType];
                    } else if (spawnXPos < 0) {
                        this.objX[this.objectCount] = -65536;
                        this.objY[this.objectCount] = spawnYPos + (Game.randomRange(-2, 2) << 2) << 12;
                        this.objVelX[this.objectCount] = 96;
                        this.objVelY[this.objectCount] = 0;
                        // Left entries add 500 to the base frame. render strips it and flips the
                        // sprite, and moveMarkers shifts the hit box left for them.
                        this.objValue[this.objectCount] = 500 + frameDelays[spawnType];
                    } else if (spawnXPos > GameCanvas.screenWidth) {
                        this.objX[this.objectCount] = GameCanvas.screenWidth + 16 << 12;
                        this.objY[this.objectCount] = spawnYPos + (Game.randomRange(-2, 2) << 2) << 12;
                        this.objVelX[this.objectCount] = -96;
                        this.objVelY[this.objectCount] = 0;
                        this.objValue[this.objectCount] = frameDelays[spawnType];
                    } else if (spawnYPos > GameCanvas.screenHeight) {
                        this.objX[this.objectCount] = spawnXPos + (Game.randomRange(-2, 2) << 2) << 12;
                        this.objY[this.objectCount] = GameCanvas.screenHeight + 16 << 12;
                        this.objVelX[this.objectCount] = 0;
                        this.objVelY[this.objectCount] = -96;
                        this.objValue[this.objectCount] = speedBoosts[spawnType];
                    }

                    // Kind 3 moves twice as fast, kinds 1 and 5 a quarter faster
                    if (spawnType == 3) {
                        // Kind 3's speed of 96 becomes 192. Kinds 1 and 5 become 96 * 5 >> 2 =
                        // 120, and -96 becomes -120.
                        this.objVelX[this.objectCount] <<= 1;
                        this.objVelY[this.objectCount] <<= 1;
                    } else if (spawnType == 1 || spawnType == 5) {
                        this.objVelX[this.objectCount] = this.objVelX[this.objectCount] * 5 >> 2;
                        this.objVelY[this.objectCount] = this.objVelY[this.objectCount] * 5 >> 2;
                    }

                    this.objectCount++;
                }
            }
            return;
        }
    }

    /**
     * Deletes slot slotIdx by shifting every later object down one place, which keeps the pool
     * dense in 0..objectCount - 1; out-of-range slots are ignored. The loop copies from slot
     * objectCount, which the spawn cap of 14 keeps inside the arrays.
     */
    private void removeObject(int slotIdx) {
        if (objectCount == 0)
            return;
        if (slotIdx < 0 || slotIdx >= 15 || slotIdx >= objectCount)
            return;

        for (int idx = slotIdx; idx < objectCount; idx++) {
            objX[idx] = objX[idx + 1];
            objY[idx] = objY[idx + 1];
            objVelX[idx] = objVelX[idx + 1];
            objVelY[idx] = objVelY[idx + 1];
            objKind[idx] = objKind[idx + 1];
            objAge[idx] = objAge[idx + 1];
            objValue[idx] = objValue[idx + 1];
            objHit[idx] = objHit[idx + 1];
            objClaimed[idx] = objClaimed[idx + 1];
        }
        objectCount--;
    }

    /**
     * Moves each marker, drops it more than 32 pixels off screen, then tests it against objects
     * and pickups. A marker is removed by the first object that stops it or the first pickup it
     * touches. Its first contact with an unclaimed object adds that kind's rate to distance.
     */
    private void moveMarkers(int deltaTime) {
        int nextY = 0;
        int nextX = 0;

        for (int idx = 0; idx < markerCount; idx++) {
            boolean alive = true;
            int prevX = markerX[idx];
            // nextX and nextY end up as the marker's current position whether or not it moves on
            // that axis, and the hit tests below use them.
            if (markerVelX[idx] != 0) {
                nextX = prevX + markerVelX[idx] * deltaTime;
                if (nextX < -131072 || nextX > GameCanvas.screenWidth + 32 << 12) {
                    removeMarker(idx);
                    idx--;
                    alive = false;
                } else {
                    markerX[idx] = nextX;
                }
            } else {
                nextX = prevX;
            }

            if (alive) {
                prevX = markerY[idx];
                if (markerVelY[idx] != 0) {
                    nextY = prevX + markerVelY[idx] * deltaTime;
                    if (nextY < -131072 || nextY > GameCanvas.screenHeight + 32 << 12) {
                        removeMarker(idx);
                        idx--;
                        alive = false;
                    } else {
                        markerY[idx] = nextY;
                    }
                } else {
                    nextY = prevX;
                }
            }

            if (alive) {
                markerFrame[idx]++;
                if (markerFrame[idx] >= 2)
                    markerFrame[idx] = 0;

                for (int objIdx = 0; objIdx < objectCount; objIdx++) {
                    int objPX = objX[objIdx];
                    int objPY = objY[objIdx];
                    // The hit box is 32 pixels wide (131072 = 32 << 12), or 21 pixels (86016) for
                    // kinds 1 and 5.
                    int hitBoxW = 131072;

                    // kinds 1 and 5 have a narrower hit box
                    if (objKind[objIdx] == 1 || objKind[objIdx] == 5)
                        hitBoxW = 86016;

                    if (objValue[objIdx] >= 500)
                        objPX -= hitBoxW; // flipped sprites shift left

                    // Overlap test in position units: the marker's Y must be less than 8 pixels
                    // above and less than 16 pixels below the object's Y. Its X must lie between
                    // 16 pixels left of the box start and the box width right of it. For an object
                    // at x 100 with a 32-pixel box, marker x 85..131 hits.
                    if (objPY + 65536 > nextY && nextY + 32768 > objPY
                            && objPX + hitBoxW > nextX && nextX + 65536 > objPX) {
                        int objIdxCopy = objIdx;
                        int kind = this.objKind[objIdxCopy];
                        boolean hit;

                        if (this.objClaimed[objIdxCopy]) {
                            // Already claimed: only kinds 1 and 5 still stop the marker
                            hit = kind == 1 || kind == 5;
                        } else {
                            // First contact claims the object for good, counts it for the results,
                            // starts its 6-update hit display and saves the old score, from which
                            // render picks the score's font style.
                            this.hitCounts[kind]++;
                            this.objHit[objIdxCopy] = true;
                            this.objAge[objIdxCopy] = 0;
                            this.objClaimed[objIdxCopy] = true;
                            this.lastDistance = this.distance;

                            int prevDistance = this.distance;
                            // Kinds share rates in pairs: 1 and 5 use rateB, and 2 and 4 use
                            // rateC, matching the chart and results rows.
                            switch (kind) {
                                case 0:
                                    this.distance = prevDistance + this.rateA;
                                    break;
                                case 1:
                                case 5:
                                    this.distance = prevDistance + this.rateB;
                                    break;
                                case 2:
                                case 4:
                                    this.distance = prevDistance + this.rateC;
                                    break;
                                case 3:
                                    this.distance = prevDistance + this.rateD;
                                    break;
                            }

                            // Hit objects speed away: kind 0 four times, others except 1 and 5 twice
                            if (kind == 0) {
                                this.objVelX[objIdxCopy] <<= 2;
                                this.objVelY[objIdxCopy] <<= 2;
                            } else if (kind != 1 && kind != 5) {
                                this.objVelX[objIdxCopy] <<= 1;
                                this.objVelY[objIdxCopy] <<= 1;
                            }
                            hit = true;
                        }

                        // Any stopping contact removes the marker and ends the object loop.
                        // Stepping idx back makes the outer loop visit the marker shifted into
                        // this slot.
                        if (hit) {
                            removeMarker(idx);
                            idx--;
                            alive = false;
                            break;
                        }
                    }
                }
            }

            if (alive) {
                // Pickups are stored in pixels and scaled here. The marker stops if its Y is less
                // than 24 pixels above the pickup's Y and its X lies between 16 pixels left and 32
                // pixels right of the pickup's X. The pickup stays.
                for (int pickupIdx = 0; pickupIdx < pickupCount; pickupIdx++) {
                    int pickPX = pickupX[pickupIdx] << 12;
                    int pickPY = pickupY[pickupIdx] << 12;
                    if (pickPY > nextY && nextY + 32768 > pickPY - 65536
                            && pickPX + 131072 > nextX && nextX + 65536 > pickPX) {
                        removeMarker(idx);
                        idx--;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Uses the same dense shift as removeObject for the marker pool. Firing stops at 9 markers, so
     * reading slot markerCount stays within the 10 entries.
     */
    private void removeMarker(int slotIdx) {
        if (markerCount == 0)
            return;
        if (slotIdx < 0 || slotIdx >= 10 || slotIdx >= markerCount)
            return;

        for (int idx = slotIdx; idx < markerCount; idx++) {
            markerX[idx] = markerX[idx + 1];
            markerY[idx] = markerY[idx + 1];
            markerVelX[idx] = markerVelX[idx + 1];
            markerVelY[idx] = markerVelY[idx + 1];
            markerFrame[idx] = markerFrame[idx + 1];
        }
        markerCount--;
    }

    /**
     * Draws the baked background, the aim wedge, every sortOrder entry back to front, the score
     * and cash HUD, then one phase panel. The intro chart and the results panel return early, so
     * the warning text and the hit icons appear only in the other phases.
     */
    public final void render(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; 17 below is TOP | HCENTER and 24 is TOP |
        // RIGHT.
        graphics.drawImage(background, 0, 0, 20);
        int centerX = 0, centerY = 0;

        // The wedge tip lies dirX >> 3 and dirY >> 3 pixels from the player anchor.
        int lineEndX = screenCenterX + (dirX >> 3);
        int lineEndY = screenCenterY + (dirY >> 3);

        // Draw facing direction lines (5 pixels offset cross-hair)
        for (int step = 0; step < 10; step++) {
            // Each step draws lines to the tip from one point on each side of a 10-pixel square
            // spanning x - 5 to x + 5 and Y - 10 to Y. Over ten steps they fill a wedge from that
            // square toward the heading.
            graphics.setColor(39, 47, 107);
            graphics.drawLine(screenCenterX + 5 - step, screenCenterY, lineEndX, lineEndY);
            graphics.drawLine(screenCenterX + 5 - 10, screenCenterY - step, lineEndX, lineEndY);
            graphics.drawLine(screenCenterX + 5, screenCenterY - step, lineEndX, lineEndY);
            graphics.drawLine(screenCenterX + 5 - step, screenCenterY - 10, lineEndX, lineEndY);
        }

        // Main sort-order render loop - draws everything in Y-order
        for (int slot = 0; slot < objectCount + 1 + pickupCount; slot++) {
            int sortKey;
            // The slot count equals the entries update wrote: the player, every pickup and every
            // live object.
            if ((sortKey = sortOrder[slot]) == 200) {
                // Draw markers
                for (int mi = 0; mi < markerCount; mi++) {
                    // Each marker is a 5-pixel black square with fillSprite drawn 35 pixels above
                    // it. The last draw argument alternates with markerFrame.
                    centerX = markerX[mi] >> 12;
                    centerY = markerY[mi] >> 12;
                    graphics.setColor(0);
                    graphics.fillRect(centerX - 1, centerY - 1, 5, 5);
                    fillSprite.draw(graphics, centerX, centerY - 35, 0,
                                    markerFrame[mi] == 0 ? 1 : 0);
                }

                // Draw ring rotated to the heading
                int ringFrame = (heading + 256) % 4096 * 7 >> 12;
                // The ring has 7 frames around the circle, from ((heading + 256) mod 4096) * 7 >>
                // 12. Heading 1024 gives 1280 * 7 >> 12 = 2, and heading 3840 wraps to 0.
                ringSprite.draw(graphics, screenCenterX, screenCenterY, ringFrame, 0);

                // Draw wheel; while aiming the frame follows the heading
                int wheelFrame;
                // While aiming, the wheel has 16 frames, one per 256 of heading, offset by 2 -
                // variant. With no turn in progress (bumpLimit 6), modeTicks / 6 runs 0..3 and the
                // odd values add +1 and then -1. For heading 1024 and variant 0 that gives frames
                // 6, 7, 6, 5. During a throw pose, frames 16..19 follow mode.
                if (mode == 5) {
                    int bounceOffset = 0;
                    if (bumpLimit == 6) {
                        int bumpAnim = modeTicks / 6;
                        if (bumpAnim % 2 > 0)
                            bounceOffset = 2 - bumpAnim;
                    }
                    wheelFrame = ((heading >> 8) + 2 - variant + bounceOffset) % 16;
                } else {
                    wheelFrame = 16 + mode;
                }
                wheelSprite.draw(graphics, screenCenterX, screenCenterY, wheelFrame, 0);

            } else if (sortKey >= 300) {
                // Draw pickups
                centerX = pickupX[sortKey - 300];
                // Pickups draw from fillSprite with their kind 1..6 as the frame. A failing draw
                // is printed and skipped, so the rest of the frame still renders.
                centerY = pickupY[sortKey - 300];
                int pickKind = pickupKind[sortKey - 300];
                try {
                    fillSprite.draw(graphics, centerX, centerY, pickKind, 4096);
                } catch (Exception pickEx) {
                    pickEx.printStackTrace();
                }

            } else {
                // Draw collectible objects
                int frameDelay = objValue[sortKey];
                // objValue above 500 marks a left entry: subtracting 500 gives the base frame, and
                // the sprite is flipped.
                boolean flipH = false;
                if (frameDelay > 500) {
                    flipH = true;
                    frameDelay -= 500;
                }

                int objSpriteKind = objKind[sortKey];
                int animFrame;

                if (objHit[sortKey]) {
                    // Hit objects use the frame after their animation frames
                    sprites[objSpriteKind].draw(graphics, objX[sortKey] >> 12, objY[sortKey] >> 12,
                                    frameDelay + frameCounts[objSpriteKind], flipH ? 1 : 0);
                } else {
                    // Ping-pong animation
                    if ((animFrame = frameTicks[objSpriteKind]) >= frameCounts[objSpriteKind] * 3)
                        animFrame = (frameCounts[objSpriteKind] * 3 << 1) - animFrame - 1;

                    // Kind 0 with timer 14 is past 12, so it maps to 24 - 14 - 1 = 9, and 9 / 3
                    // gives frame 3 on the way back. Kind 3's timer never reaches its mirror
                    // range.
                    sprites[objSpriteKind].draw(graphics, objX[sortKey] >> 12, objY[sortKey] >> 12,
                                    frameDelay + animFrame / 3, flipH ? 1 : 0);
                }
            }
        }

        // Draw distance score (color indicates change direction)
        Game.selectFont(2);
        // Before any hit both values are 0 and style 0 is used. lastDistance changes only on a
        // hit, so afterwards the style shows whether the last hit raised or lowered the score.
        if (lastDistance == distance)
            game.applyFontStyle(0);
        else if (lastDistance < distance)
            game.applyFontStyle(5);
        else
            game.applyFontStyle(6);

        // The score is right-aligned 5 pixels from the screen edge, with a game.sprites[5] image 2
        // pixels left of the text.
        String distStr = String.valueOf(distance / 10);
        int distStrWidth = Game.measureText(2, distStr);
        centerX = 0;

        game.drawText(graphics, distStr, GameCanvas.screenWidth - 5 - distStrWidth, 30,
                           20);
        game.sprites[5].draw(graphics, GameCanvas.screenWidth - 2 - 5 - distStrWidth, 33, 6, 2048);

        // Draw running cash total (minus the cost of markers used)
        centerY = game.gameState.upgradeLevel();

        // The upgrade level multiplies the per-marker cost and counts as at least 1.
        if (centerY < 1)
            centerY = 1;

        // The shown cash is cash minus collected * tuning[13] * level / 100, rounded up. For
        // example, 3 markers with tuning[13] 50 at level 2 give (300 + 99) / 100 = 3.
        String fishStr = game.formatNumber(cash - (collected * Game.tuning[13] * centerY + 99)
                                      / 100, 2);
        int fishStrWidth = Game.measureText(2, fishStr);

        // The cash text switches to style 6 once any marker has been fired.
        if (collected > 0)
            game.applyFontStyle(6);
        else
            game.applyFontStyle(0);

        game.drawText(graphics, fishStr, GameCanvas.screenWidth - 5 - fishStrWidth, 45,
                           20);
        game.sprites[5].draw(graphics, GameCanvas.screenWidth - 2 - 5 - fishStrWidth, 48, 8, 2048);

        // Draw state-specific UI panels
        if (phase == 4) {
            // Scrollable message panel
            centerX = (GameCanvas.screenHeight - 88) >> 1;
            // paintOverlay gets (screenHeight - 88) / 2 as its Y, which centres an 88-pixel band;
            // centerX is reused for that Y.
            game.paintOverlay(graphics, centerX);
        } else if (phase == 0) {
            // Start message with bonus hint
            if (hasBonus) {
                // The hint is visible while stepTimer / 500 is even, so it toggles every 500 ms of
                // the start message's 2500 ms.
                int hintVisible = stepTimer / 500 % 2 == 0 ? 1 : 0;
                centerX = GameCanvas.screenHeight >> 1;
                game.applyFontStyle(0);

                // The bonus text is centred horizontally at the screen's middle height. While the
                // hint is visible, arrows sit 5 pixels outside each end.
                String bonusMsg = GameCanvas.getText(385);
                int msgWidth = Game.measureText(2, bonusMsg);

                game.drawText(graphics, bonusMsg,
                                   GameCanvas.screenWidth - msgWidth >> 1, centerX, 20);

                if (hintVisible != 0) {
                    leftArrow.draw(graphics, (GameCanvas.screenWidth - msgWidth >> 1) - 5, centerX - 5,
                                    2048);
                    rightArrow.draw(graphics, (GameCanvas.screenWidth + msgWidth >> 1) + 5, centerX - 5,
                                     0);
                }

                String hintStr = GameCanvas.getText(386);
                int hintWidth = Game.measureText(2, hintStr);
                // The second hint line sits 30 pixels lower. Of the two game.sprites[5] images 20
                // pixels left of it, the upper one sits 15 pixels above the lower while the hint
                // is visible and 10 when hidden, so it hops on each blink.
                centerX += 30;
                game.drawText(graphics, hintStr, GameCanvas.screenWidth - hintWidth >> 1, centerX,
                                   20);

                centerY = (GameCanvas.screenWidth - hintWidth >> 1) - 20;
                game.sprites[5].draw(graphics, centerY, centerX + 15, 20, 0);

                game.sprites[5].draw(graphics, centerY, (centerX + 15) - (hintVisible != 0 ? 15 : 10),
                                 21, 0);

                // With the hint shown, the overlay starts 93 pixels above the screen's middle,
                // clear of the hint.
                centerY = (GameCanvas.screenHeight >> 1) - 88 - 5;
                game.paintOverlay(graphics, centerY);
            } else {
                // Without the hint, the overlay is centred as in the message phase.
                centerY = (GameCanvas.screenHeight - 88) >> 1;
                game.paintOverlay(graphics, centerY);
            }
        } else {
            int rowY;
            // The intro chart shows the item lines from game.items, then one 35-pixel row per
            // scoring group. The base 105 covers three rows, and the fourth row's 35 is added
            // unless level 3, 4 or 5 drops a row. The frame adds 5 pixels above and below.
            if (phase == 5) {
                // Reference chart showing all point values
                centerX = 0;
                centerY = game.items.size();
                int chartHeight = 105 + centerY * 15;
                if (level != 4 && level != 5 && level != 3)
                    chartHeight += 35;

                rowY = GameCanvas.screenHeight - chartHeight >> 1;
                // The chart box is 90 pixels wide and centred. Values are right-aligned at
                // screenWidth - chartLeft, 5 pixels inside its right side.
                int chartLeft = GameCanvas.screenWidth - 90 >> 1;
                Game.drawFrame(graphics, chartLeft, rowY - 5, 90, chartHeight + 10);
                chartLeft += 5;

                Game.selectFont(1);
                game.applyFontStyle(2);

                // Chart title lines
                if (centerY > 0) {
                    for (centerY = 0; centerY < game.items.size(); centerY++) {
                        game.drawText(graphics, (String) game.items.elementAt(centerY),
                                           GameCanvas.screenWidth >> 1, rowY, 17);
                        rowY += 15;
                    }
                }

                Game.selectFont(2);
                game.applyFontStyle(5);

                // Row1: D points (kind 3), not on level 4
                if (level != 4) {
                    // Each row is clipped to 30 pixels, so any part of a sprite drawn around rowY
                    // + 33 that falls outside the row is cut. Values are the rate divided by 10,
                    // as on the score. Level 4 drops this row because loadLevel drops kind 3
                    // spawners there.
                    graphics.setClip(0, rowY, GameCanvas.screenWidth, 30);
                    sprites[3].draw(graphics, chartLeft + 12, rowY + 33, frameSizes[3], 0);
                    game.drawText(graphics, String.valueOf(rateD / 10),
                                       GameCanvas.screenWidth - chartLeft, rowY, 24);
                    rowY += 35;
                }

                // Row2: C points (kinds 2 and 4)
                graphics.setClip(0, rowY, GameCanvas.screenWidth, 30);
                sprites[2].draw(graphics, chartLeft, rowY + 38, frameSizes[2], 0);
                sprites[4].draw(graphics, chartLeft + 25, rowY + 37, frameSizes[4], 0);
                game.drawText(graphics, String.valueOf(rateC / 10),
                                   GameCanvas.screenWidth - chartLeft, rowY, 24);
                rowY += 35;

                // Row3: B points (kinds 1 and 5)
                game.applyFontStyle(0);
                graphics.setClip(0, rowY, GameCanvas.screenWidth, 30);
                sprites[1].draw(graphics, chartLeft, rowY + 38, frameSizes[1], 0);
                sprites[5].draw(graphics, chartLeft + 25, rowY + 38, frameSizes[5], 0);
                game.drawText(graphics, String.valueOf(rateB / 10),
                                   GameCanvas.screenWidth - chartLeft, rowY, 24);
                rowY += 35;

                // Row4: A points (kind 0)
                if (level != 5 && level != 3) {
                    // loadLevel drops kind 0 spawners on levels 3 and 5, so their chart leaves out
                    // this row.
                    game.applyFontStyle(6);
                    graphics.setClip(0, rowY, GameCanvas.screenWidth, 30);
                    sprites[0].draw(graphics, chartLeft + 12, rowY + 27, frameSizes[0], 0);
                    game.drawText(graphics, String.valueOf(rateA / 10),
                                       GameCanvas.screenWidth - chartLeft, rowY, 24);
                }

                // Restores the full clip. Returning here skips the warning text and the hit icons
                // during the intro.
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                return;
            } else if (phase == 2) {
                // Results panel showing collected items breakdown
                int[] countGroups = new int[4];
                // rowHeight is the icon spacing: it starts at 90 and shrinks to 40 / count for the
                // fullest group, so 3 hits give 13 pixels and 1 hit gives 40. rowCount ends as the
                // number of groups with any hits.
                int rowHeight = 90;
                int rowCount = 4;

                // Group counts: 0=kind 3, 1=kinds 2+4, 2=kinds 1+5, 3=kind 0
                countGroups[0] = hitCounts[3];
                countGroups[1] = hitCounts[2] + hitCounts[4];
                countGroups[2] = hitCounts[1] + hitCounts[5];
                countGroups[3] = hitCounts[0];

                // Icon spacing shrinks when a row holds many items
                for (int row = 0; row < 4; row++) {
                    if (countGroups[row] == 0) {
                        rowCount--;
                    } else {
                        int maxRowHeight;
                        if ((maxRowHeight = 40 / countGroups[row]) < rowHeight)
                            rowHeight = maxRowHeight;
                    }
                }

                // The panel is 35 pixels per non-empty row plus 15 for the total line; with no
                // hits only the total shows.
                int panelHeight = rowCount * 35 + 15;
                rowY = GameCanvas.screenHeight - panelHeight >> 1;
                int resultsHeaderY = GameCanvas.screenWidth - 90 >> 1;

                // Draw results frame
                Game.drawFrame(graphics, resultsHeaderY, rowY - 5, 90, panelHeight + 10);
                resultsHeaderY += 5;
                Game.selectFont(2);
                game.applyFontStyle(5);

                // Row 0: kind 3 (D value)
                centerX = countGroups[0];
                if (centerX > 0) {
                    graphics.setClip(0, rowY, GameCanvas.screenWidth, 30);
                    for (centerY = 0; centerY < centerX; centerY++)
                        sprites[3].draw(graphics, resultsHeaderY + centerY * rowHeight, rowY + 33,
                                        frameSizes[3], 0);
                    // Icons step right by rowHeight from the panel's inner left, and the row value
                    // is right-aligned 5 pixels inside the panel.
                    game.drawText(graphics, String.valueOf(centerX * (rateD / 10)),
                                       GameCanvas.screenWidth - resultsHeaderY, rowY, 24);
                    rowY += 35;
                }

                // Row 1: kinds 2 and 4 (C value)
                if (countGroups[1] > 0) {
                    // Kind 4 icons continue after the kind 2 icons, so both kinds share one line
                    // at the same spacing.
                    centerX = hitCounts[2];
                    centerY = hitCounts[4];
                    graphics.setClip(0, rowY, GameCanvas.screenWidth, 30);
                    for (int idx = 0; idx < centerX; idx++)
                        sprites[2].draw(graphics, resultsHeaderY + idx * rowHeight, rowY + 38,
                                        frameSizes[2], 0);
                    for (int idx = 0; idx < centerY; idx++)
                        sprites[4].draw(graphics, resultsHeaderY + (centerX + idx) * rowHeight, rowY + 37,
                                         frameSizes[4], 0);
                    game.drawText(graphics, String.valueOf((centerX + centerY) * (rateC / 10)),
                                       GameCanvas.screenWidth - resultsHeaderY, rowY, 24);
                    rowY += 35;
                }

                // Row 2: kinds 1 and 5 (B value)
                if (countGroups[2] > 0) {
                    centerX = hitCounts[1];
                    centerY = hitCounts[5];
                    game.applyFontStyle(0);
                    graphics.setClip(0, rowY, GameCanvas.screenWidth, 30);
                    for (int idx = 0; idx < centerX; idx++)
                        sprites[1].draw(graphics, resultsHeaderY + idx * rowHeight, rowY + 38,
                                        frameSizes[1], 0);
                    for (int idx = 0; idx < centerY; idx++)
                        sprites[5].draw(graphics, resultsHeaderY + (centerX + idx) * rowHeight, rowY + 38,
                                         frameSizes[5], 0);
                    game.drawText(graphics, String.valueOf((centerX + centerY) * (rateB / 10)),
                                       GameCanvas.screenWidth - resultsHeaderY, rowY, 24);
                    rowY += 35;
                }

                // Row 3: kind 0 (A value)
                centerX = countGroups[3];
                if (centerX > 0) {
                    game.applyFontStyle(6);
                    graphics.setClip(0, rowY, GameCanvas.screenWidth, 30);
                    for (int idx = 0; idx < centerX; idx++)
                        sprites[0].draw(graphics, resultsHeaderY + idx * rowHeight, rowY + 27,
                                        frameSizes[0], 0);
                    game.drawText(graphics, String.valueOf(centerX * (rateA / 10)),
                                       GameCanvas.screenWidth - resultsHeaderY, rowY, 24);
                    rowY += 35;
                }

                // Total score row
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                Game.selectFont(1);
                game.applyFontStyle(2);
                // The total line shows distance / 10 after text 293, right-aligned below the last
                // row.
                game.drawText(graphics, GameCanvas.getText(293) + ' '
                                   + distance / 10, GameCanvas.screenWidth - resultsHeaderY, rowY, 24);
                return;
            } else {
                // Time bar with goal marker
                int timerBarLeft = GameCanvas.screenWidth - 127 >> 1;

                // The timer bar is drawn during play. Its fill is 101 * timeLeft / stepTimer
                // pixels wide, green while the remaining share is above goalPercent and red from
                // then on. For example, 30000 of 60000 ms gives 50 pixels, and goalPercent 40 puts
                // the marker at 13 + 40 - 6 pixels from the bar's left.
                if (100 * timeLeft / stepTimer > goalPercent)
                    graphics.setColor(0, 255, 0);
                else
                    graphics.setColor(255, 0, 0);

                graphics.fillRect(timerBarLeft + 13, 11, 101 * timeLeft / stepTimer, 10);
                hudBarSprite.draw(graphics, timerBarLeft, 2, 0);

                // Marker at the goal threshold position
                coinSprite.draw(graphics, (timerBarLeft + 13 + 101 * goalPercent / 100) - 6, 2, 0, 0);

                graphics.setColor(0);
            }
        }

        // Flashing warning after the goal threshold is passed
        if (flashTicks > 0) {
            // Blinks in groups of 4 updates: the text shows while flashTicks is 16..19, 8..11 and
            // 1..3, and is hidden at 20 and in 12..15 and 4..7.
            if ((flashTicks >> 2) % 2 == 0) {
                game.applyFontStyle(0);
                game.drawText(graphics, GameCanvas.getText(292),
                                   GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 18 >> 1, 17);
            }
        }

        // Second pass render: icons above hit objects
        for (int slot = 0; slot < objectCount + 1 + pickupCount; slot++) {
            int sortKey;
            // This pass runs after all sprites and panels, which keeps the icons on top of every
            // object and the HUD.
            if ((sortKey = sortOrder[slot]) < 200) {
                int kind = objKind[sortKey];

                // Only render icons for objects that have been hit
                if (objHit[sortKey]) {
                    int iconFrame = 2;
                    int iconOffsetY = 38;
                    int iconOffsetX = 20;

                    // These Y offsets are the same 33, 27 and 38 that the chart uses to place each
                    // kind's sprite below its row top.
                    if (kind == 3) {
                        iconOffsetY = 33; iconOffsetX = 0;
                    } else if (kind == 0) {
                        iconFrame = 3; iconOffsetY = 27; iconOffsetX = 20;
                    } else if (kind == 1 || kind == 5) {
                        iconFrame = 0; iconOffsetY = 38; iconOffsetX = 0;
                    }

                    iconSprite.draw(graphics, (objX[sortKey] >> 12) + iconOffsetX,
                                     (objY[sortKey] >> 12) - iconOffsetY, iconFrame, 5120);
                }
            }
        }
    }

    // Load level layout and place objects at spawn points

    public final void loadLevel(int level) {
        // Builds the background and level data from two resources named by level. Levels 0, 2, 3
        // and 10 have their own names, and every other id uses leaf1. The parameter shadows the
        // level field, which load state 1 sets to the same value first.
        String levelName = "leaf1";
        if (level == 0)
            levelName = "leaf3";
        else if (level == 2)
            levelName = "leaf2";
        else if (level == 3)
            levelName = "leaf4";
        else if (level == 10)
            levelName = "busk1";

        // The grid is 7 rows by 6 columns of 32-pixel tiles, a 192 by 224 pixel area.
        int[][] backgroundGrid = new int[7][6];

        // Load background tile grid
        try {
            InputStream layoutStream = this.getClass().getResourceAsStream(levelName + ".dat");
            DataInputStream layoutReader = new DataInputStream(layoutStream);
            // Two leading bytes are skipped, then the cells follow column by column, one byte
            // each. A missing resource makes read throw on a null stream and leaves all cells 0; a
            // short file fills the rest with -1, the end-of-stream value.
            layoutReader.read();
            layoutReader.read();
            for (int col = 0; col < 6; col++) {
                for (int row = 0; row < 7; row++) {
                    int cell = layoutReader.read();
                    backgroundGrid[row][col] = cell;
                }
            }
            layoutReader.close();
        } catch (Exception layoutEx) {
        }

        // The grid is centred horizontally, and vertically too except on level 10, where it sits
        // on the bottom edge. A 240 by 320 screen gives offsets 24 and 48, or 96 for level 10.
        int gridOffsetX = GameCanvas.screenWidth - 192 >> 1;
        int gridOffsetY = GameCanvas.screenHeight - 224;
        if (level != 10)
            gridOffsetY >>= 1;

        // Everything drawn into this image is baked in: tiles, decorations and level 10's extras.
        // Black shows wherever the grid does not reach.
        background = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        Graphics bgGraphics = background.getGraphics();
        bgGraphics.setColor(0);
        bgGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Draw tile grid onto background image
        Sprite tileSprite = Sprite.create(106, 0);
        tileSprite.load();

        // The do-while loops draw every cell at 32-pixel spacing, walking the grid's own
        // dimensions.
        int py = 0;
        do {
            int px = 0;
            do {
                tileSprite.draw(bgGraphics, gridOffsetX + (px << 5), gridOffsetY + (py << 5),
                        backgroundGrid[py][px], 32768);
            } while (++px < backgroundGrid[0].length);
        } while (++py < backgroundGrid.length);

        // The tile sprite is unloaded right after baking, since only the image is kept.
        Sprite.unload(106);

        // Load decoration sprites
        Sprite objSprite = Sprite.create(107, 8224);
        objSprite.load();

        // The counts restart, so loading a layout again replaces the old pickups and spawners.
        pickupCount = 0;
        spawnCount = 0;
        // Room for 16 entries of grid-space x, y and tile code.
        int[][] objList = new int[16][3];
        int objCount = 0;

        // Load object positions from level-specific data file
        try {
            InputStream objStream = this.getClass().getResourceAsStream(levelName
                        + "_object_data.dat");
            DataInputStream objReader = new DataInputStream(objStream);
            // The first byte is the entry count, then three bytes per entry, each coordinate one
            // byte in grid pixels. A missing file leaves objCount 0, so nothing is placed.
            objCount = objReader.read();

            for (int idx = 0; idx < objCount; idx++) {
                int objX = objReader.read();
                int objY = objReader.read();
                int objTile = objReader.read();

                objList[idx][0] = (objX << 5) / 32;
                objList[idx][1] = (objY << 5) / 32;
                objList[idx][2] = objTile;
            }
            objReader.close();
        } catch (Exception objEx) {
        }

        // Process each object entry: route by tile type code
        for (int idx = 0; idx < objCount; idx++) {
            // Tile codes: 1 is the player anchor, 2..5 spawners, 6..9 decorations and 10..15
            // pickups; other codes are ignored.
            int kind = objList[idx][2];
            switch (kind) {
                case 1:
                    // A later code 1 entry overrides an earlier one; without any, the screen
                    // centre from the constructor stays.
                    screenCenterX = objList[idx][0] + gridOffsetX;
                    screenCenterY = objList[idx][1] + gridOffsetY;
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    // Skip if spawn type not supported by this level
                    if (level == 4 && kind == 5
                            || (level == 5 || level == 3) && kind == 2)
                        continue;

                    // Spawners skipped above are never stored, so a spawn attempt that draws that
                    // kind on those levels finds no spawner.
                    int spawnObjX = objList[idx][0];
                    int spawnObjY = objList[idx][1];
                    // A y below 16 or above 208 makes a top or bottom spawner, with x moved to
                    // screen space and kept within 8..screenWidth - 24. Only otherwise is x tested
                    // for a left or right spawner, with y moved and clamped the same way. On a
                    // 240-wide screen, grid (100, 5) becomes (124, -1), a top spawner at x 124.
                    boolean isPositional = false;

                    // Spawners near a border are moved just outside the screen
                    if (spawnObjY < 16) {
                        spawnObjY = -1;
                        isPositional = true;
                    } else if (spawnObjY > 208) {
                        spawnObjY = GameCanvas.screenHeight + 1;
                        isPositional = true;
                    }

                    if (isPositional) {
                        spawnObjX += gridOffsetX;
                        if (spawnObjX < 8)
                            spawnObjX = 8;
                        if (spawnObjX > GameCanvas.screenWidth - 24)
                            spawnObjX = GameCanvas.screenWidth - 24;
                    } else {
                        if (spawnObjX < 16) {
                            spawnObjX = -1;
                            isPositional = true;
                        } else if (spawnObjX > 192) {
                            spawnObjX = GameCanvas.screenWidth + 1;
                            isPositional = true;
                        }

                        if (isPositional) {
                            spawnObjY += gridOffsetY;
                            if (spawnObjY < 8)
                                spawnObjY = 8;
                            if (spawnObjY > GameCanvas.screenHeight - 24)
                                spawnObjY = GameCanvas.screenHeight - 24;
                        }
                    }

                    spawnX[spawnCount] = spawnObjX;
                    spawnY[spawnCount] = spawnObjY;

                    // Tile codes 2..5 map to object kinds 0..3
                    spawnKind[spawnCount] = kind - 2;
                    spawnCount++;
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    // Background decoration
                    if (kind == 7)
                        kind = 6;
                    // Codes 6 and 7 share frame 0, and 8 and 9 use frames 2 and 3. Decorations are
                    // drawn into the background at grid position plus offset and keep no other
                    // state.
                    objSprite.draw(bgGraphics, gridOffsetX + objList[idx][0], gridOffsetY + objList[idx][1],
                            kind - 6, 36864);
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    // Pickups
                    pickupX[pickupCount] = objList[idx][0] + gridOffsetX;
                    // Pickups keep screen-pixel positions and kind = code - 9 (1..6), the frame
                    // render draws from fillSprite. The arrays hold 6.
                    pickupY[pickupCount] = objList[idx][1] + gridOffsetY;
                    pickupKind[pickupCount] = kind - 10 + 1;
                    pickupCount++;
            }
        }

        // Extra decoration for level 10
        if (level == 10) {
            // Level 10 gets two extra copies of decoration 4 at the screen's horizontal centre,
            // 160 pixels below the grid top, drawn with different flag values.
            objSprite.draw(bgGraphics, GameCanvas.screenWidth >> 1, gridOffsetY + 160, 4, 34816);
            objSprite.draw(bgGraphics, GameCanvas.screenWidth >> 1, gridOffsetY + 160, 4, 32769);
        }

        Sprite.unload(107);

        // Clamp the player position to the screen
        if (screenCenterX < 0)
            screenCenterX = 0;
        else if (screenCenterX > GameCanvas.screenWidth)
            screenCenterX = GameCanvas.screenWidth;

        // Together with the X clamp, this keeps the anchor, and so every new marker's start, on
        // screen even when the data places the player outside it.
        if (screenCenterY < 0)
            screenCenterY = 0;
        else if (screenCenterY > GameCanvas.screenHeight)
            screenCenterY = GameCanvas.screenHeight;

        // Sort pickups by Y
        for (int idx = 1; idx < pickupCount; idx++) {
            // Insertion sort by Y that carries x and kind along. update appends pickups to
            // sortOrder in this order without comparing them, so this sort is what layers pickups
            // against each other. The strict test keeps entries with equal Y in file order.
            int objKey = pickupY[idx];
            int sortIdx = idx - 1;
            while (pickupY[sortIdx] > objKey) {
                int swapX = pickupX[sortIdx];
                int swapY = pickupY[sortIdx];
                int swapKind = pickupKind[sortIdx];
                pickupX[sortIdx] = pickupX[sortIdx + 1];
                pickupY[sortIdx] = pickupY[sortIdx + 1];
                pickupKind[sortIdx] = pickupKind[sortIdx + 1];
                pickupX[sortIdx + 1] = swapX;
                pickupY[sortIdx + 1] = swapY;
                pickupKind[sortIdx + 1] = swapKind;
                // Stops at the front, so sortIdx never goes below 0.
                if (--sortIdx < 0)
                    break;
            }
        }
    }
}
