import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** PlayScreen in each mode, from the menu that starts it to the career after it. */
class PlayScreenTest implements Keys {
    /** The lanes' keys, as the scene reads them; note n comes down lane n * 2 % 5. */
    static final int[] LANE_KEYS = {0x10010, 0x2004, 0x1020, 0x8100, 0x4040};

    Game game;

    @BeforeEach
    void boot() throws Exception {
        MidpTestSupport.boot();
        MidpTestSupport.clearRecordStores();
        game = CareerTest.mainMenu();
    }

    void step(int keys) {
        MidpTestSupport.step(game, keys);
    }

    /** Steps until mainState is state. */
    void runTo(int state) {
        for (int i = 0; i < 100 && Game.mainState != state; i++) {
            step(0);
        }
        assertEquals(state, Game.mainState);
    }

    /**
     * The career on the map, its notices read (the tips declined), standing at building at the
     * hour, in the building's menu.
     */
    void careerAt(GameState career, int building, int hour) {
        game.gameState = career;
        game.changeState(142);
        runTo(501);
        step(0);
        // At most 10 steps: while the right soft key is 5 it declines, otherwise the left soft key
        // confirms, until the right soft key is 8.
        for (int i = 0; i < 10 && ((GameCanvas) game).rightSoftKey != 8; i++) {
            step(((GameCanvas) game).rightSoftKey == 5 ? RIGHT_SOFT : LEFT_SOFT);
        }
        assertEquals(8, ((GameCanvas) game).rightSoftKey);
        // The map's index and the career's location are set together so both agree on the
        // building.
        Game.currentIndex = building;
        career.location = building;
        career.hour = hour;
        game.enterState(1002);
        step(0);
    }

    /** In the building menu: the item downs below the first one offered, then the band rows picked. */
    void pick(int downs, int rows) {
        for (int i = 0; i < downs; i++) {
            step(DOWN);
        }
        step(FIRE);
        for (int i = 0; i < rows; i++) {
            // rows = 2 gives FIRE, DOWN, FIRE: the first row is picked where the cursor stands,
            // each later one a DOWN below.
            step(i == 0 ? FIRE : DOWN);
            if (i > 0) {
                step(FIRE);
            }
        }
    }

    /**
     * Plays a run from the first update of the scene: per note, x = its key on time, l = 100 ms
     * late, e = 150 ms early, w = the next lane's key on time, . = nothing. Note n is due at
     * 2000 + 400 n ms, the update k (50 ms each) at 50 k.
     */
    void perform(String notes) {
        int scene = Game.mainState;
        perform(notes, 1000);
        // The run must have ended within 1000 ticks, 50 s.
        assertNotEquals(scene, Game.mainState);
    }

    /** The same, for at most ticks updates. */
    void perform(String notes, int ticks) {
        int scene = Game.mainState;
        // Stops as soon as the scene changes, so later keys do not reach the next screen.
        for (int k = 1; k <= ticks && Game.mainState == scene; k++) {
            int keys = 0;
            for (int n = 0; n < notes.length(); n++) {
                // 2000 + 400 n ms at 50 ms an update is update 40 + 8 n; note 2 is due at 2800 ms,
                // update 56. 'l' is 2 updates late (100 ms), 'e' 3 early (150 ms).
                int due = 40 + 8 * n;
                char c = notes.charAt(n);
                if (c == 'x' && k == due || c == 'l' && k == due + 2 || c == 'e' && k == due - 3) {
                    // Notes are 8 updates apart and offsets at most 3, so only one note sets the
                    // keys in any update.
                    keys = LANE_KEYS[n * 2 % 5];
                } else if (c == 'w' && k == due) {
                    // Note 1 comes down lane 2; 'w' presses lane 3's key, 0x8100.
                    keys = LANE_KEYS[(n * 2 + 1) % 5];
                }
            }
            step(keys);
        }
    }

    @Test
    void newCareerChoosesTheCharacterPlaysAndEntersTheMap() throws Exception {
        step(FIRE);
        runTo(516);
        assertNull(game.gameState);
        step(RIGHT);
        MidpTestSupport.save("target/play-choose.png");
        step(FIRE);
        // RIGHT moved the choice to character 1.
        assertEquals(1, game.gameState.variant);
        perform("xxx.xxxx");
        runTo(501);
        assertEquals(1, game.gameState.variant);
        assertEquals(GameState.START_MONEY, game.gameState.money);
        assertEquals(0, game.gameState.location);
    }

    /** Wrong lane, too early and no press miss; 100 ms late still hits. 5 of 8 is 62%. */
    @Test
    void rehearsalAtHomeCountsHitsIntoSkillAndTheRowLevel() {
        careerAt(new GameState(0), 0, 8);
        pick(0, 1);
        runTo(510);
        // Hits are notes 0, 2, 4, 5 and 6; 5 * 100 / 8 = 62.
        perform("xwxellx.");
        runTo(501);
        assertEquals(100 + 62, game.gameState.getSkill());
        assertEquals(2, game.gameState.slots[0][1]);
        assertEquals(GameState.START_MONEY, game.gameState.money);
        assertEquals(8 + 3, game.gameState.hour, "the rehearsal's 180 minutes, once");
    }

    @Test
    void buskingPaysHitsAndMovesMoraleByHitsLessMisses() {
        careerAt(new GameState(0), 0, 8);
        pick(2, 1);
        runTo(513);
        assertEquals(1, Game.mode);
        perform("xxxxxx..");
        runTo(501);
        assertEquals(GameState.START_MONEY + 6 * 20, game.gameState.money);
        // 6 hits, 2 misses: morale 100 + 5 * (6 - 2) = 120.
        assertEquals(100 + 5 * (6 - 2), game.gameState.getMorale());
        assertEquals(6, game.gameState.notesHit);
    }

    /** A confirm in the frame that carries out the row choice's switch leaves the pick as it is. */
    @Test
    void aSecondConfirmAsTheRowChoiceSwitchesKeepsThePick() {
        careerAt(new GameState(0), 0, 8);
        pick(2, 1);
        // The extra FIRE lands in the frame the row choice switches.
        step(FIRE);
        runTo(513);
        assertEquals(1, Game.cursor);
        perform("xxxxxxxx");
        runTo(501);
        assertEquals(GameState.START_MONEY + 8 * 20, game.gameState.money);
    }

    /** Riverside Club, tier 1: two rows picked make 16 notes; the fee is 300, a full house pays 600. */
    @Test
    void gigPlaysTwoRowsAndPaysByTheShareHit() {
        GameState career = new GameState(0);
        career.addStats(50, 0, 0);
        career.slots[0][1] = 2;
        careerAt(career, 7, 16);
        career.slots[1][1] = 2;
        pick(0, 2);
        runTo(513);
        assertEquals(5, Game.mode);
        assertEquals(2, Game.cursor);
        assertEquals(GameState.START_MONEY - 300, game.gameState.money);
        // 12 of 16 hit: 600 * 12 / 16 = 450 paid; streaks of 5 and 7, so the longest is 7, and 4
        // missed.
        perform("xxxxx..xxxxxxx..");
        runTo(501);
        assertEquals(GameState.START_MONEY - 300 + 600 * 12 / 16, game.gameState.money);
        assertEquals(150 + 5 * 12, game.gameState.getVitality());
        assertEquals(12 * 2 / 2, game.gameState.score);
        assertEquals(7, game.gameState.longestStreak);
        assertEquals(4, game.gameState.notesMissed);
    }

    /** Radio Station (mode 4, tier 0) after the lock: the audience is the share hit scaled by the lock. */
    @Test
    void onAirAfterTheLockAddsMoraleAndFameByTheAudience() {
        careerAt(new GameState(0), 9, 14);
        pick(0, 1);
        runTo(514);
        assertEquals(4, Game.mode);
        // At most 300 FIREs to get through the lock scene.
        for (int i = 0; i < 300 && Game.mainState == 514; i++) {
            step(FIRE);
        }
        runTo(513);
        assertEquals(4, Game.mode);
        // lockResult 59 gives 50 * 60 / 100 = 30: morale 130, score 3.
        int audience = 50 * (Game.lockResult + 1) / 100;
        perform("x.x.x.x.");
        runTo(501);
        assertEquals(100 + audience, game.gameState.getMorale());
        assertEquals(audience / 10, game.gameState.score);
    }

    /** Pause (right soft key "menu"), quit (downs below where the menu opens), yes. */
    void quit(int downs) {
        step(RIGHT_SOFT);
        assertEquals(102, Game.mainState);
        for (int i = 0; i < downs; i++) {
            step(DOWN);
        }
        step(FIRE);
        assertEquals(150, Game.mainState);
        step(LEFT_SOFT);
    }

    static String career(GameState s) {
        // One string, so a single assertion compares all these fields and names the start that
        // differs.
        return s.money + " " + s.getVitality() + " " + s.getSkill() + " " + s.getMorale() + " " + s.score + " "
                + s.notesHit + " " + s.gamesPlayed + " " + s.slots[0][1];
    }

    /** Mid-run, after two hits; mode 6 before the character was chosen still starts a career. */
    @Test
    void quittingFromThePauseMenuAppliesNothingInEveryMode() {
        step(FIRE);
        runTo(516);
        // In the character choice, three downs below where the pause menu opens is quit.
        quit(3);
        assertEquals(100, Game.mainState);
        assertEquals(0, game.gameState.variant);
        assertEquals(GameState.START_MONEY, game.gameState.money);

        // building, hour, downs to the item, the state the item enters
        int[][] starts = {{0, 8, 0, 510}, {0, 8, 2, 513}, {3, 16, 0, 513}, {9, 14, 0, 514}};
        for (int i = 0; i < starts.length; i++) {
            careerAt(new GameState(0), starts[i][0], starts[i][1]);
            pick(starts[i][2], 1);
            runTo(starts[i][3]);
            // Only a start that enters state 514 goes through the lock first.
            for (int k = 0; k < 300 && Game.mainState == 514; k++) {
                step(FIRE);
            }
            runTo(starts[i][3] == 514 ? 513 : starts[i][3]);
            String before = career(game.gameState);
            // Notes 0 and 1 are due at updates 40 and 48, so both hit inside 50 updates and the
            // run is still going.
            perform("xx", 50);
            // The pause menu opens where it was left: on quit.
            quit(0);
            assertEquals(100, Game.mainState);
            assertEquals(before, career(game.gameState), "start " + i);
        }
    }
}
