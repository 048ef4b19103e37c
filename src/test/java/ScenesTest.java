/*
 * Drives a fresh career from the map into each building scene (the shop, story practice, the lock
 * and the street game) and checks the money, unlocks, chosen guitar, time and states each one
 * leaves behind. Every test starts on the map (state 501) in sub-menu 1001, after any opening
 * notices are confirmed. Helpers advance the Game one update at a time through
 * MidpTestSupport.step. They read the active scene's private fields by reflection and pick menu
 * entries by their itemValues target rather than by their position. Game.random is static, so a
 * test may seed or replace it, and it is reset after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The scenes from their building option (or 527) to their end: shop, story practice, lock, street game. */
class ScenesTest implements Keys {

    Game game;

    /**
     * Record stores are cleared so no saved career carries over between tests; the career's script
     * is loaded before state 142 runs it onto the map.
     */
    @BeforeEach
    void newCareerOnTheMap() throws Exception {
        MidpTestSupport.boot();
        MidpTestSupport.clearRecordStores();
        game = CareerTest.mainMenu();
        game.gameState = new GameState(0);
        game.gameState.loadScript(Game.scriptData[game.gameState.scriptIndex]);
        game.changeState(142);
        runTo(501, 0);
        untilMenu(1001);
    }

    /**
     * Without this reset, the seed 7 or the always-zero stub would keep deciding rolls in
     * whichever test runs next.
     */
    @AfterEach
    void randomAgain() {
        Game.random = new Random();
    }

    /**
     * Sends the same keys on every update, for at most 500 updates, and fails if the state is
     * never reached.
     */
    void runTo(int state, int keys) {
        for (int i = 0; i < 500 && Game.mainState != state; i++) {
            MidpTestSupport.step(game, keys);
        }
        assertEquals(state, Game.mainState);
    }

    /** Confirms notices and the like until the map's sub-state is menu. */
    void untilMenu(int menu) throws Exception {
        // Both conditions must hold: a notice can show while mainState is already 501, so
        // confirming goes on until the sub-state also matches, for at most 20 steps.
        for (int i = 0; i < 20 && (Game.mainState != 501 || CareerTest.sub() != menu); i++) {
            MidpTestSupport.step(game, CONFIRM);
        }
        assertEquals(501, Game.mainState);
        assertEquals(menu, CareerTest.sub());
    }

    /**
     * The field is static, so it is read with a null target; it is null whenever no scene is
     * active.
     */
    static Screen scene() {
        return (Screen) CareerTest.get(null, "activeScene");
    }

    /**
     * getDeclaredField searches only the object's own class, so a field inherited from a
     * superclass is not found this way.
     */
    static int intField(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    /** Standing at building, its menu (1002) runs the entry leading to target. */
    void choose(int building, int target) throws Exception {
        // Both the current index and the career's location are set so the 1002 menu is built for
        // that building.
        Game.currentIndex = building;
        game.gameState.location = building;
        game.enterState(1002);
        pick(target);
    }

    /** Moves the selection of the menu shown to the entry leading to target and runs it. */
    void pick(int target) {
        // Bounded by itemCount, so a target that never comes up ends the loop and fails the
        // assertion rather than wrapping forever.
        for (int i = 0; i < game.itemCount && game.itemValues[game.selectedIndex] != target; i++) {
            MidpTestSupport.step(game, DOWN);
        }
        assertEquals(target, game.itemValues[game.selectedIndex]);
        MidpTestSupport.step(game, CONFIRM);
    }

    /** Holds keys for one update, then lets go for one. */
    void hold(int keys) {
        // The key counts as held for exactly one update; the empty second update lets the scene
        // see the release before the next press.
        game.keysHeld = keys;
        MidpTestSupport.step(game, 0);
        game.keysHeld = 0;
        MidpTestSupport.step(game, 0);
    }

    /** Back on the map: the scene released and gone, and later updates run the map. */
    void backOnTheMap(int menu) throws Exception {
        // The scene must already be cleared when control returns here, before any further update
        // runs.
        assertNull(scene());
        runTo(501, 0);
        untilMenu(menu);
        MidpTestSupport.step(game, 0);
    }

    @Test
    void shopBuysAtThePriceSellsAtHalfRefusesWhatTheMoneyCannotPayAndBackReturnsToTheMap() throws Exception {
        game.gameState.hour = 10;
        choose(1, 515);
        runTo(515, 0);
        MidpTestSupport.save("target/scene-shop.png");
        int money = game.gameState.money;

        // One move right selects guitar 1; the first confirm opens the dialog (saved as a
        // picture), the second accepts it, and the empty update applies the purchase.
        hold(RIGHT);
        MidpTestSupport.step(game, CONFIRM);
        MidpTestSupport.save("target/scene-shop-dialog.png");
        MidpTestSupport.step(game, CONFIRM);
        MidpTestSupport.step(game, 0);
        assertEquals(1, game.gameState.unlockState[1]);
        assertEquals(money - 50, game.gameState.money, "guitar 1 costs 50");

        // Confirming twice on the guitar now owned sells it: half of 50 comes back, so the balance
        // ends 25 below the start.
        MidpTestSupport.step(game, CONFIRM);
        MidpTestSupport.step(game, CONFIRM);
        MidpTestSupport.step(game, 0);
        assertEquals(0, game.gameState.unlockState[1]);
        assertEquals(money - 50 + 25, game.gameState.money, "sold for half");

        // With 100 left, two more moves reach guitar 3 at 110; the purchase is refused, BACK
        // closes the dialog, and neither money nor ownership changes.
        game.gameState.money = 100;
        hold(RIGHT);
        hold(RIGHT);
        MidpTestSupport.step(game, CONFIRM);
        MidpTestSupport.step(game, CONFIRM);
        MidpTestSupport.step(game, 0);
        MidpTestSupport.step(game, BACK);
        assertEquals(0, game.gameState.unlockState[3], "guitar 3 costs 110");
        assertEquals(100, game.gameState.money);

        MidpTestSupport.step(game, BACK);
        backOnTheMap(1001);
    }

    @Test
    void storyPracticeEquipsOnlyAnOwnedGuitarAndGoesBackTo527ThenTheMap() throws Exception {
        // Guitar 2 is owned and guitar 1 is not, so the picker must skip past an entry it will not
        // equip.
        game.gameState.unlockState[2] = 1;
        // The right soft key opens the pause menu (103), where entry 527 leads to practice.
        MidpTestSupport.step(game, RIGHT_SOFT);
        assertEquals(103, Game.mainState);
        pick(527);
        assertEquals(527, Game.mainState);
        MidpTestSupport.step(game, CONFIRM);
        runTo(515, 0);
        MidpTestSupport.step(game, 0);
        MidpTestSupport.save("target/scene-practice.png");

        // Guitar 1 is selected but unowned, so confirming leaves index 0; one more move right
        // reaches the owned guitar 2, which confirming equips.
        hold(RIGHT);
        MidpTestSupport.step(game, CONFIRM);
        assertEquals(0, game.gameState.guitarIndex, "guitar 1 is not owned");
        hold(RIGHT);
        MidpTestSupport.step(game, CONFIRM);
        assertEquals(2, game.gameState.guitarIndex);

        MidpTestSupport.step(game, BACK);
        assertEquals(527, Game.mainState);
        assertNull(scene());
        assertEquals(GameCanvas.getText(137), game.items.elementAt(0));
        MidpTestSupport.step(game, BACK);
        assertEquals(103, Game.mainState);
        pick(145);
        runTo(501, 0);
        assertNull(scene());
        MidpTestSupport.step(game, 0);
    }

    @Test
    void storyPracticeListsAnOwnedDownloadedGuitarWhoseFileIsMissing() throws Exception {
        // Guitar index 20 is downloaded slot 0; it is marked owned and present without any file
        // behind it, and twenty moves right are taken to reach its entry.
        game.gameState.unlockState[20] = 1;
        game.online.customPresent[0] = true;
        game.online.customTitles[0] = "RED STAR";
        game.online.guitarNames[0] = "RED STAR (STUDIO)";
        game.changeState(527);
        MidpTestSupport.step(game, CONFIRM);
        runTo(515, 0);
        for (int i = 0; i < 20; i++) {
            hold(RIGHT);
        }
        assertEquals("RED STAR (STUDIO)", game.items.elementAt(0));
        MidpTestSupport.step(game, CONFIRM);
        assertEquals(20, game.gameState.guitarIndex);
    }

    @Test
    void lockHandsThePercentOfItsCodeTo513InTheSameModeWithoutASecondCharge() throws Exception {
        game.gameState.addStats(900, 900, 900);
        for (int row = 0; row < 5; row++) {
            game.gameState.slots[row][0] = row + 1;
            game.gameState.slots[row][1] = 4;
        }
        choose(15, 1037);
        untilMenu(1021);
        MidpTestSupport.step(game, CONFIRM);
        runTo(514, 0);
        assertEquals(3, Game.mode);
        Screen lock = scene();
        // Money and the clock are noted here so the later play screen can be checked for not
        // charging again and not spending time.
        int money = game.gameState.money;
        int minutes = game.gameState.hour * 60 + game.gameState.minute;

        // The first confirm starts the lock; once it reaches phase 1, a second confirm moves it to
        // phase 2, where the code is fixed.
        MidpTestSupport.step(game, CONFIRM);
        for (int i = 0; i < 100 && intField(lock, "phase") != 1; i++) {
            MidpTestSupport.step(game, 0);
        }
        MidpTestSupport.save("target/scene-lock.png");
        MidpTestSupport.step(game, CONFIRM);
        assertEquals(2, intField(lock, "phase"));
        int code = intField(lock, "code");
        assertTrue(code > 0 && code < 10000, "building tier 1: four digits");
        // Forty idle updates give the lock time to finish and hand over to the next screen.
        for (int i = 0; i < 40; i++) {
            MidpTestSupport.step(game, 0);
        }

        // four digits: code * 100 / 10^4
        assertEquals(code / 100, Game.lockResult);
        assertNotSame(lock, scene());
        // Calling finish again directly shows that a repeated finish keeps the result it already
        // recorded.
        game.finishStage(0);
        assertEquals(code / 100, Game.lockResult, "a second call changes nothing");
        runTo(513, 0);
        assertTrue(scene() instanceof PlayScreen);
        assertEquals(3, Game.mode);
        assertEquals(money, game.gameState.money);
        assertEquals(minutes, game.gameState.hour * 60 + game.gameState.minute);
    }

    /** Into LevelScreen from building 1 (leaf3), through the point chart and "Go!". */
    Screen startStreetGame() throws Exception {
        // Entry 1011 leads past the point chart to state 511; the two confirms there move the
        // level into phase 1.
        choose(1, 1011);
        MidpTestSupport.step(game, CONFIRM);
        runTo(511, 0);
        Screen level = scene();
        MidpTestSupport.step(game, CONFIRM);
        MidpTestSupport.step(game, CONFIRM);
        assertEquals(1, intField(level, "phase"));
        return level;
    }

    @Test
    void streetGamePaysTheTakingsLessTheMarkersAndEndsOnTheMap() throws Exception {
        Game.random = new Random(7);
        game.gameState.level = 1;
        Screen level = startStreetGame();
        int money = game.gameState.money;
        // Fires on every fourth update for 200 updates; the left soft key then ends the round.
        for (int i = 0; i < 200; i++) {
            MidpTestSupport.step(game, i % 4 == 0 ? FIRE : 0);
        }
        MidpTestSupport.save("target/scene-level.png");
        MidpTestSupport.step(game, LEFT_SOFT);
        int score = intField(level, "distance");
        int shots = intField(level, "collected");
        assertTrue(score > 0 && shots == 50);

        // 50 hundredths a marker, times upgrade level 2, rounded up
        assertEquals(money - 50 + score / 10, game.gameState.money);
        assertEquals(score, game.gameState.totalScore);
        MidpTestSupport.step(game, 0);
        MidpTestSupport.save("target/scene-level-results.png");
        MidpTestSupport.step(game, CONFIRM);
        backOnTheMap(1001);
    }

    @Test
    void caughtStreetGameOwesTheTakingsAsAFineAndTheMapShowsTheDebt() throws Exception {
        Game.random = new Random(7);
        Screen level = startStreetGame();
        int money = game.gameState.money;
        int debt = game.gameState.debt;
        for (int i = 0; i < 200; i++) {
            MidpTestSupport.step(game, i % 4 == 0 ? FIRE : 0);
        }
        // every roll from here on comes out 0: the first bust roll catches
        Game.random = new Random() {
            // Only the no-argument nextInt is overridden; the other Random methods still return
            // random values.
            public int nextInt() {
                return 0;
            }
        };
        // Waits for at most 400 updates while the round is still running in phase 1.
        for (int i = 0; i < 400 && intField(level, "phase") == 1; i++) {
            MidpTestSupport.step(game, 0);
        }
        assertEquals(4, intField(level, "phase"), "caught at the first roll past 60% of the round");
        MidpTestSupport.save("target/scene-level-caught.png");
        int score = intField(level, "distance");
        int shots = intField(level, "collected");
        assertTrue(score > 0);
        // For 50 markers this is (2500 + 99) / 100 = 25: markers are still paid, while the
        // takings, distance / 10, are added to the debt instead.
        assertEquals(money - (shots * 50 + 99) / 100, game.gameState.money, "the markers are paid, the takings are not");
        assertEquals(debt + score / 10, game.gameState.debt);
        // The notice is texts 273 and 274 around the formatted debt; after returning, the map
        // shows the same line in sub-menu 1080.
        String owed = GameCanvas.getText(273) + game.formatNumber(game.gameState.debt, 0) + GameCanvas.getText(274);
        assertEquals(owed, game.items.elementAt(0));

        MidpTestSupport.step(game, CONFIRM);
        MidpTestSupport.step(game, CONFIRM);
        backOnTheMap(1080);
        assertEquals(owed, game.items.elementAt(0));
    }
}
