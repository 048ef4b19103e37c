import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The performance scene: the new-career intro (mode 6), rehearsal (7), busking (1), gigs (5), and after the lock (3, 4).
 * Notes fall down five lanes; a lane's key pressed within WINDOW ms of a note's time hits it, a note
 * whose window closes unhit is a miss. The run is NOTES_PER_ROW notes per band row picked (one row in
 * mode 6, which first lets the player choose the character of the new career). At the end the count
 * goes to the mode's result method in Game, which applies it and returns to the map.
 */
public final class PlayScreen implements Screen {
    /**
     * One band row picked gives 8 notes, so three rows give 24.
     */
    private static final int NOTES_PER_ROW = 8;
    /** A note falls for LEAD ms from the top to the hit line; note n is due at LEAD + n * SPACING. */
    private static final int LEAD = 2000;
    private static final int SPACING = 400;
    /**
     * A hit counts from WINDOW ms before a note is due until WINDOW ms after. Note 0 is due at
     * 2000 and takes a hit from 1900 to 2100 ms.
     */
    private static final int WINDOW = 100;
    /** The count stays on screen this long after the last note was due. */
    private static final int END_WAIT = 1000;
    /** Keys of the lanes, left to right: 4 or left, 2 or up, 5 or fire, 8 or down, 6 or right. */
    private static final int[] LANE_KEYS = {0x10010, 0x2004, 0x1020, 0x8100, 0x4040};
    private static final String[] LANE_LABELS = {"4", "2", "5", "8", "6"};

    private Game game;
    private Sprite guitar;
    /** The busk1 picture Game keeps for mode 1. */
    private Image background;
    /** Mode 6, before the character is chosen. */
    private boolean choosing;
    private int character;
    private int notes;
    /** The first note whose window is still open. */
    private int next;
    private int clock;
    private int hits;
    private int misses;
    private int streak;
    private int longestStreak;

    public PlayScreen(Game game) {
        this.game = game;
    }

    /** Note n comes down lane n * 2 % 5: 0, 2, 4, 1, 3, then again. */
    private static int laneOf(int note) {
        return note * 2 % 5;
    }

    public void load(int step) {
        if (step == 1) {
            choosing = Game.mode == 6;
            // Mode 6 plays one row whatever the cursor is; the other modes play one row per
            // Game.cursor.
            notes = NOTES_PER_ROW * (choosing ? 1 : Game.cursor);
            if (Game.mode == 1) {
                background = game.getScreenBuffer();
            }
        } else if (step == 2) {
            // The equipped guitar as state 527 shows it; a new career has guitar 0.
            int g = game.gameState == null ? 0 : game.gameState.guitarIndex;
            // Guitars 20 and up are downloaded slots, kept as gzip Sprite blobs in record
            // GH3BSP-guitar-(g - 20). If loading fails, guitar stays null and nothing is drawn for
            // it.
            if (g >= 20) {
                try {
                    byte[] data = Game.readRecord("GH3BSP-guitar-" + (g - 20));
                    guitar = Sprite.create(ByteUtil.inflateGzip(data), 32);
                } catch (Exception ignored) {
                }
            } else {
                guitar = Sprite.create(Game.modelSprites[g], 48);
                // guitarTints holds three values per guitar, so guitar 2 uses entries 6, 7 and 8,
                // drawn at alpha 255.
                guitar.tint(Game.guitarTints[g * 3], Game.guitarTints[g * 3 + 1], Game.guitarTints[g * 3 + 2], 255);
            }
            if (guitar != null) {
                guitar.load();
            }
        }
    }

    public void enter() {
        game.setSoftKeys(0, 8);
    }

    public void update(int elapsedMs) {
        int keys = game.keysPressed;
        if (choosing) {
            // Left or right (4 or 6) flips between characters 0 and 1; fire confirms and starts
            // the new career with that character.
            if ((keys & 0x14050) != 0) {
                character = 1 - character;
            } else if ((keys & 0x1020) != 0) {
                game.gameState = new GameState(character);
                choosing = false;
            }
            // The clock is stopped while the player chooses, so the first note is still LEAD ms
            // away when play starts.
            return;
        }
        clock += elapsedMs;
        // One long frame can close several windows, and each one counts as a miss. This has to run
        // before the hit test, so a press can never hit a note whose window is already closed.
        while (next < notes && clock > LEAD + next * SPACING + WINDOW) {
            misses++;
            streak = 0;
            next++;
        }
        // Only the oldest open note can be hit, and at most one per frame. A key for the wrong
        // lane is ignored rather than counted as a miss.
        if (next < notes && clock >= LEAD + next * SPACING - WINDOW && (keys & LANE_KEYS[laneOf(next)]) != 0) {
            hits++;
            next++;
            if (++streak > longestStreak) {
                longestStreak = streak;
            }
        }
        // With 8 notes the last one is due at 4800 ms, and the result comes at 2000 + 8 * 400 +
        // 1000 = 6200 ms.
        if (next == notes && clock >= LEAD + notes * SPACING + END_WAIT) {
            // The result method releases this scene, so it is the last thing done here.
            int percent = hits * 100 / notes;
            if (Game.mode == 6) {
                game.resetHitState();
            } else if (Game.mode == 7) {
                game.setSongLimit(percent);
            } else if (Game.mode == 1) {
                game.shiftSong(hits, misses);
            } else if (Game.mode == 5) {
                game.moveNote(hits, misses, longestStreak, notes);
            } else {
                game.adjustTrack(percent);
            }
        }
    }

    public void render(Graphics g) {
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        g.setClip(0, 0, w, h);
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
        }
        if (guitar != null) {
            guitar.draw(g, 16, h >> 1, 1, 0);
        }
        // Five lanes right of the guitar, the hit line above the soft keys, the lane keys below it.
        int laneWidth = (w - 32) / 5;
        int hitY = h - 40;
        Game.selectFont(2);
        game.applyFontStyle(0);
        g.setColor(0x808080);
        g.drawLine(32, hitY, w, hitY);
        for (int lane = 0; lane < 5; lane++) {
            int x = 32 + lane * laneWidth + (laneWidth >> 1);
            g.setColor(0x808080);
            g.drawLine(x, 0, x, hitY);
            game.drawText(g, LANE_LABELS[lane], x, hitY + 2, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xffffff);
        for (int n = next; n < notes; n++) {
            // A note sits on the hit line when it is due, and at the top LEAD ms before that. With
            // hitY 168 and a note due in 600 ms, y = 168 - 600 * 168 / 2000 = 118. Later notes are
            // higher up, so drawing stops at the first one above the screen.
            int y = hitY - (LEAD + n * SPACING - clock) * hitY / LEAD;
            if (y < 0) {
                break;
            }
            g.fillRect(32 + laneOf(n) * laneWidth + (laneWidth >> 1) - 6, y - 3, 12, 6);
        }
        game.drawText(g, hits + "/" + notes, w >> 1, 4, Graphics.TOP | Graphics.HCENTER);
        if (choosing) {
            game.drawText(g, "< " + Game.playerNames[character] + " >", w >> 1, h >> 1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void release() {
        guitar = null;
        background = null;
        game = null;
    }
}
