/*
 * Plays the town-map part of a career by stepping a Game and reads Game's private fields by
 * reflection to see the sub-state and the cursor. mainMenu and newCareerOnTheMap bring a new Game
 * to a known point. walkInto steers the cursor onto a building and enters it, and toIdle confirms
 * texts until the idle map state 1001 returns. Each test chains these helpers and then asserts
 * money, debt, time or ownership on game.gameState. Other test classes reuse the static helpers.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The career: the town map, building menus, the day, saving and continuing. */
class CareerTest implements Keys {

    Game game;

    @BeforeEach
    void boot() throws Exception {
        MidpTestSupport.boot();
        MidpTestSupport.clearRecordStores();
        game = mainMenu();
    }

    /**
     * Boots to state 4, the sound question, and answers it with LEFT_SOFT to reach the main menu,
     * 100.
     */
    static Game mainMenu() throws Exception {
        Game game = MidpTestSupport.newGame();
        BootTest.runTo(game, 4, FIVE);
        MidpTestSupport.step(game, LEFT_SOFT);
        assertEquals(100, Game.mainState);
        return game;
    }

    /**
     * getDeclaredField searches only Game itself, and a null target reads a static field. A
     * renamed field becomes an AssertionError, so the test fails at once.
     */
    static Object get(Object target, String name) {
        try {
            Field f = Game.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * state is the sub-state under mainState 501; 1001 is the idle map and 1002 a building's menu.
     */
    static int sub() {
        return (Integer) get(null, "state");
    }

    /**
     * A career needs the script at its own scriptIndex in Game.scriptData loaded before use.
     */
    static GameState career() {
        GameState s = new GameState(0);
        s.loadScript(Game.scriptData[s.scriptIndex]);
        return s;
    }

    /** A new career on the map, as the new-career intro leaves it, with the tips declined. */
    static void newCareerOnTheMap(Game game) {
        // Sets directly what the new-career intro would leave, so the intro does not have to be
        // played: a new career, view origin 0 and dirtyFlag true. Then it enters state 142.
        game.gameState = career();
        Game.setViewOrigin(0);
        try {
            Field f = Game.class.getDeclaredField("dirtyFlag");
            f.setAccessible(true);
            f.setBoolean(game, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        game.changeState(142);
        // Ten empty steps reach the map with the welcome question 1060. RIGHT_SOFT declines the
        // tips, and three more steps settle on 1001.
        steps(game, 10, 0);
        assertEquals(501, Game.mainState);
        assertEquals(1060, sub(), "the welcome question");
        MidpTestSupport.step(game, RIGHT_SOFT);
        steps(game, 3, 0);
        assertEquals(1001, sub());
    }

    /** Steps until the map is idle, confirming the texts and animations on the way. */
    static void toIdle(Game game) {
        for (int i = 0; i < 200 && !(Game.mainState == 501 && sub() == 1001); i++) {
            // Presses FIRE only on even steps, so two steps in a row never both press it, and
            // never while the sub-state is 1087.
            MidpTestSupport.step(game, i % 2 == 0 && sub() != 1087 ? FIRE : 0);
        }
        assertEquals(1001, sub());
    }

    static void steps(Game game, int n, int keys) {
        for (int i = 0; i < n; i++) {
            MidpTestSupport.step(game, keys);
        }
    }

    /** Holds the arrow keys until the map cursor is over building b, then enters it. */
    static void walkInto(Game game, int b) {
        short[] xs = (short[]) get(null, "objectX");
        short[] ys = (short[]) get(null, "objectY");
        // The target is the building's centre: its position plus half the width and height of its
        // type. For example, x 100 and width 60 give tx 130.
        int[] size = Game.buildingTypes[Game.buildingTable[b][0]];
        int tx = xs[b] + size[0] / 2;
        int ty = ys[b] + size[1] / 2;
        for (int i = 0; i < 400 && sub() == 1001; i++) {
            // The cursor's town position is cursorX plus cellX times 85 minus offsetX. For
            // example, cursorX 40, cellX 2 and offsetX 10 give 200.
            int x = (Integer) get(game, "cursorX") + (Integer) get(game, "cellX") * 85 - (Integer) get(game, "offsetX");
            int y = (Integer) get(game, "cursorY") + (Integer) get(game, "cellY") * 85 - (Integer) get(game, "offsetY");
            // Moves sideways first, then up or down, each until within 4 units of the target. held
            // is 0 only inside that box, and only then is FIRE pressed to enter.
            int held = x < tx - 4 ? RIGHT : x > tx + 4 ? LEFT : y < ty - 4 ? DOWN : y > ty + 4 ? UP : 0;
            game.keysHeld = held;
            MidpTestSupport.step(game, held == 0 ? FIRE : 0);
        }
        // Releases the held direction so later steps do not keep moving the cursor.
        game.keysHeld = 0;
        assertEquals(b, Game.currentIndex);
    }

    @Test
    void bankMenuPaysTheDebtAndTheClockRuns() throws Exception {
        newCareerOnTheMap(game);
        walkInto(game, 2);
        assertEquals(1002, sub());
        MidpTestSupport.step(game, FIRE);
        // A career starts with 2000 money and 2000 debt, so paying the debt leaves both at 0.
        assertEquals(1031, sub(), "pay debt asks");
        MidpTestSupport.step(game, FIRE);
        assertEquals(0, game.gameState.debt);
        assertEquals(0, game.gameState.money);
        toIdle(game);
        assertEquals(2, game.gameState.location);
        // The day starts at 8:00, which is 480 minutes.
        assertTrue(game.gameState.hour * 60 + game.gameState.minute > 8 * 60, "the walk took time");
    }

    @Test
    void theDayEndsAndTheNightAtHomeStartsTheNext() throws Exception {
        newCareerOnTheMap(game);
        // 16 hours from 8:00 reach midnight, which sets dayOver.
        game.gameState.advanceTime(16 * 60);
        assertTrue(game.gameState.dayOver);
        // Re-enters the idle map directly, so the sleep prompt 1065 appears.
        game.enterState(1001);
        assertEquals(1065, sub(), "time to sleep");
        MidpTestSupport.step(game, FIRE);
        walkInto(game, 0);
        assertEquals(1066, sub(), "at home the night is offered");
        MidpTestSupport.step(game, FIRE);
        toIdle(game);
        assertEquals(1, game.gameState.day);
        assertEquals(8, game.gameState.hour);
        assertFalse(game.gameState.dayOver);
        assertEquals(0, (Integer) get(game, "clockAngle"), "the clock pie starts empty");
    }

    static boolean offers(Game game, int target) {
        // Only the first itemCount entries count; the rest of itemValues is ignored.
        for (int i = 0; i < game.itemCount; i++) {
            if (game.itemValues[i] == target) {
                return true;
            }
        }
        return false;
    }

    @Test
    void eachKindOfBuildingOffersItsOptions() throws Exception {
        newCareerOnTheMap(game);
        game.gameState.unlockedAreas = 4;
        Game.setViewOrigin(4);
        // shop, bank, venue, studio, house, hotel, record label, lock building
        int[][] kinds = {{1, 515}, {2, 1031}, {3, 1071}, {4, 1047}, {5, 1019}, {6, 1014}, {8, 1041}, {9, 1037}};
        // After each check, RIGHT_SOFT leaves the menu back to 1001, so the next walk starts from
        // the map.
        for (int[] kind : kinds) {
            walkInto(game, kind[0]);
            assertEquals(1002, sub());
            assertTrue(offers(game, kind[1]), "building " + kind[0] + " offers " + kind[1]);
            MidpTestSupport.step(game, RIGHT_SOFT);
            assertEquals(1001, sub());
        }
    }

    @Test
    void aHouseIsBoughtAndSoldForHalfItsPrice() throws Exception {
        newCareerOnTheMap(game);
        game.gameState.unlockedAreas = 1;
        Game.setViewOrigin(1);
        // 2000 plus 8000 is 10000. Buying leaves 5000, so the price is 5000. Selling returns half
        // of it, 2500, which gives 7500.
        game.gameState.addMoney(8000);
        walkInto(game, 5);
        MidpTestSupport.step(game, FIRE);
        assertEquals(1019, sub(), "buy asks");
        MidpTestSupport.step(game, FIRE);
        toIdle(game);
        assertTrue(game.gameState.isOwned(5));
        assertEquals(5000, game.gameState.money);
        walkInto(game, 5);
        MidpTestSupport.step(game, FIRE);
        MidpTestSupport.step(game, FIRE);
        toIdle(game);
        assertFalse(game.gameState.isOwned(5));
        assertEquals(7500, game.gameState.money);
    }

    @Test
    void theAreaMapCentresTheTownOnTheChosenArea() throws Exception {
        newCareerOnTheMap(game);
        // While no area is unlocked, this key leaves the map at 1001.
        MidpTestSupport.step(game, 0x800);
        assertEquals(1001, sub(), "no area map before an area opens");
        game.gameState.unlockedAreas = 4;
        Game.setViewOrigin(4);
        MidpTestSupport.step(game, 0x800);
        assertEquals(1003, sub());
        MidpTestSupport.step(game, UP);
        MidpTestSupport.step(game, UP);
        MidpTestSupport.step(game, RIGHT);
        MidpTestSupport.save("target/area-map.png");
        MidpTestSupport.step(game, FIRE);
        assertEquals(1001, sub());
        int y = (Integer) get(game, "cursorY") + (Integer) get(game, "cellY") * 85 - (Integer) get(game, "offsetY");
        assertTrue(y < 340, "the view moved to the top row of areas");
    }

    /** The town's pause menu, its main-menu entry, yes. */
    static void quitToMenu(Game game) {
        MidpTestSupport.step(game, RIGHT_SOFT);
        assertEquals(103, Game.mainState, "the town's pause menu");
        // Presses DOWN at most 20 times to reach the main-menu entry, 150. LEFT_SOFT then confirms
        // it, and two steps land on 100.
        for (int i = 0; i < 20 && game.itemValues[game.selectedIndex] != 150; i++) {
            MidpTestSupport.step(game, DOWN);
        }
        MidpTestSupport.step(game, FIRE);
        assertEquals(150, Game.mainState);
        MidpTestSupport.step(game, LEFT_SOFT);
        steps(game, 2, 0);
        assertEquals(100, Game.mainState);
    }

    @Test
    void quittingSavesAndContinueResumesTheSameCareer() throws Exception {
        newCareerOnTheMap(game);
        walkInto(game, 2);
        MidpTestSupport.step(game, FIRE);
        MidpTestSupport.step(game, FIRE);
        toIdle(game);
        quitToMenu(game);
        // Snapshot taken after quitting, compared byte for byte after Continue resumes the career.
        byte[] saved = game.gameState.toBytes();

        Game again = mainMenu();
        assertEquals(143, again.itemValues[again.selectedIndex], "Continue is offered first");
        MidpTestSupport.step(again, FIRE);
        toIdle(again);
        assertArrayEquals(saved, again.gameState.toBytes());
        assertEquals(2, Game.currentIndex, "at the bank again");

        quitToMenu(again);
        for (int i = 0; i < 5 && again.itemValues[again.selectedIndex] != 140; i++) {
            MidpTestSupport.step(again, DOWN);
        }
        MidpTestSupport.step(again, FIRE);
        assertEquals(140, Game.mainState, "a new game asks first while a career exists");
        // With a career saved, New Game (140) asks first; RIGHT_SOFT declines it and returns to
        // 100.
        MidpTestSupport.step(again, RIGHT_SOFT);
        assertEquals(100, Game.mainState);
    }
}
