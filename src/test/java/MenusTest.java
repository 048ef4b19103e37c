/*
 * Walks Game's menus by key steps, checking mainState, headings and body text after each press.
 * choose moves the highlight down to the entry with a given value and confirms it, and heading and
 * body read what the screen shows. reset clears the static exit flag and the application
 * properties after each test, since both would otherwise carry over into the next test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The menus: main menu, options, help, about, exit and its variants, pause menu, records. */
class MenusTest implements Keys {

    Game game;

    @BeforeEach
    void boot() throws Exception {
        MidpTestSupport.boot();
        MidpTestSupport.clearRecordStores();
    }

    @AfterEach
    void reset() throws Exception {
        GameCanvas.exitRequested = false;
        // Sets the application properties back to an empty map, undoing the variants test.
        MidpTestSupport.properties(Map.of());
    }

    /** Moves the selection to the entry that leads to target and confirms it. */
    static void choose(Game game, int target) {
        // At most 20 DOWN presses; the assertEquals after the loop names the entry that was never
        // reached.
        for (int i = 0; i < 20 && game.itemValues[game.selectedIndex] != target; i++) {
            MidpTestSupport.step(game, DOWN);
        }
        assertEquals(target, game.itemValues[game.selectedIndex], "entry to " + target);
        MidpTestSupport.step(game, FIRE);
    }

    static String heading(Game game) {
        return (String) CareerTest.get(game, "heading");
    }

    /** The wrapped body text, its lines joined again. */
    static String body(Game game) {
        StringBuilder b = new StringBuilder();
        // items holds the wrapped lines; they are joined with single spaces, leaving a trailing
        // space.
        for (Object line : game.items) {
            b.append(line).append(' ');
        }
        return b.toString();
    }

    @Test
    void optionsSwitchTheSettingsAndResetClearsTheCareer() throws Exception {
        game = CareerTest.mainMenu();
        // Money 99 marks this career, so the reset can be seen to restore 2000.
        game.gameState = CareerTest.career();
        game.gameState.money = 99;
        game.changeState(100);
        choose(game, 101);
        assertEquals(GameCanvas.getText(45), heading(game));
        // values is read once, yet the later asserts see values[0] change, so Game updates this
        // same array in place.
        String[] values = (String[]) CareerTest.get(game, "valueTexts");
        assertEquals(GameCanvas.getText(56), values[0], "sound on");
        choose(game, 1);
        assertEquals(0, game.soundOn);
        assertEquals(GameCanvas.getText(55), values[0], "sound off");
        choose(game, 2);
        assertEquals(0, game.vibrationOn, "vibration off");
        // Reset (152) asks; LEFT_SOFT confirms to 153, and FIRE returns to the options, 101.
        choose(game, 152);
        assertEquals(152, Game.mainState);
        MidpTestSupport.step(game, LEFT_SOFT);
        assertEquals(153, Game.mainState);
        assertEquals(2000, game.gameState.money, "the career starts over");
        MidpTestSupport.step(game, FIRE);
        assertEquals(101, Game.mainState);
        MidpTestSupport.step(game, RIGHT_SOFT);
        assertEquals(100, Game.mainState);
    }

    @Test
    void helpOpensEachPageAndBackReturnsToTheMenuThatOpenedIt() throws Exception {
        game = CareerTest.mainMenu();
        choose(game, 104);
        // menu path from 104, the page, the text id of its body
        int[][] pages = {{105, 161, 93}, {105, 107, 163, 95}, {105, 108, 170, 102}, {106, 180, 111}, {106, 109, 181, 112}, {159, 844}};
        for (int[] page : pages) {
            int n = page.length;
            // For {105, 107, 163, 95}, the loop chooses 105, 107 and 163, checks that state 163's
            // body starts with text 95, then backs out through 107 and 105 to 104.
            for (int k = 0; k < n - 1; k++) {
                choose(game, page[k]);
            }
            assertEquals(page[n - 2], Game.mainState);
            assertTrue(body(game).startsWith(GameCanvas.getText(page[n - 1])), "page " + page[n - 2]);
            for (int k = n - 3; k >= 0; k--) {
                MidpTestSupport.step(game, RIGHT_SOFT);
                assertEquals(page[k], Game.mainState);
            }
            MidpTestSupport.step(game, RIGHT_SOFT);
            assertEquals(104, Game.mainState);
        }
        MidpTestSupport.step(game, RIGHT_SOFT);
        assertEquals(100, Game.mainState);
    }

    @Test
    void aboutShowsTheApplicationNameAndVersion() throws Exception {
        game = CareerTest.mainMenu();
        choose(game, 30);
        assertEquals("MRC", game.items.elementAt(0));
        assertEquals("1.0", game.items.elementAt(1));
        MidpTestSupport.step(game, RIGHT_SOFT);
        assertEquals(100, Game.mainState);
    }

    @Test
    void exitAsksThenShowsTheExitSplashAndEndsTheProgram() throws Exception {
        game = CareerTest.mainMenu();
        choose(game, 90);
        // RIGHT_SOFT declines the exit, so the menu stays.
        MidpTestSupport.step(game, RIGHT_SOFT);
        assertEquals(100, Game.mainState, "no returns to the menu");
        choose(game, 90);
        MidpTestSupport.step(game, LEFT_SOFT);
        assertEquals(91, Game.mainState);
        // Holding FIVE for 79 steps does not end this splash; two more steps reach 99 and set
        // exitRequested.
        CareerTest.steps(game, 79, FIVE);
        assertEquals(91, Game.mainState, "the exit splash stays 4 s");
        CareerTest.steps(game, 2, 0);
        assertEquals(99, Game.mainState);
        assertTrue(GameCanvas.exitRequested);
    }

    @Test
    void demoUpsellAndLinkVariantsFollowTheApplicationProperties() throws Exception {
        // Set before mainMenu, so the new Game reads these properties.
        MidpTestSupport.properties(Map.of("Demo-Mode", "true", "Show-Upsell", "true", "Show-Link", "true",
                "Link-Label", "Visit us", "Link-URL", "http://localhost/more"));
        game = CareerTest.mainMenu();
        boolean online = false;
        // Searches every entry for 200, the online-play entry.
        for (int i = 0; i < game.itemCount; i++) {
            online |= game.itemValues[i] == 200;
        }
        assertFalse(online, "no online play in the demo");
        choose(game, 81);
        assertEquals(81, Game.mainState, "the upsell screen");
        MidpTestSupport.step(game, RIGHT_SOFT);
        choose(game, 90);
        MidpTestSupport.step(game, LEFT_SOFT);
        assertEquals(80, Game.mainState, "the demo ends on its own screen");
        MidpTestSupport.step(game, RIGHT_SOFT);
        assertEquals(91, Game.mainState);
        // A new Game, so the link entry 70 is reached from a fresh main menu.
        game = CareerTest.mainMenu();
        choose(game, 70);
        assertEquals("Visit us", heading(game));
        MidpTestSupport.step(game, LEFT_SOFT);
        // lastPlatformRequest records the URL handed to the platform.
        assertEquals("http://localhost/more", MidpTestSupport.lastPlatformRequest);
        assertTrue(GameCanvas.exitRequested, "the link is opened, then the program ends");
    }

    @Test
    void theTownsPauseMenuOpensTheRecordsAndComesBackToItself() throws Exception {
        game = CareerTest.mainMenu();
        CareerTest.newCareerOnTheMap(game);
        MidpTestSupport.step(game, RIGHT_SOFT);
        assertEquals(103, Game.mainState);
        // Every page is checked to return to the pause menu, 103.
        for (int page : new int[] {101, 104, 520, 521, 522, 527, 528, 530}) {
            choose(game, page);
            assertEquals(page, Game.mainState);
            MidpTestSupport.step(game, RIGHT_SOFT);
            assertEquals(103, Game.mainState, "back from " + page);
        }
        choose(game, 524);
        // 12 DOWN presses are more than enough; pageStart stops at 10 minus pageSize, the last
        // page. The 0x2000 steps, the UP key, take it back to 0.
        CareerTest.steps(game, 12, DOWN);
        assertEquals(10 - game.pageSize, game.pageStart, "the last page of the ten goals");
        CareerTest.steps(game, 12, 0x2000);
        assertEquals(0, game.pageStart);
        MidpTestSupport.step(game, RIGHT_SOFT);
        // 145 resumes the map at 1001.
        choose(game, 145);
        assertEquals(501, Game.mainState);
        assertEquals(1001, CareerTest.sub());
    }

    @Test
    void theSkillTreeOpensTheChoiceOfARow() throws Exception {
        game = CareerTest.mainMenu();
        CareerTest.newCareerOnTheMap(game);
        game.gameState.slots[0][1] = 3;
        MidpTestSupport.step(game, RIGHT_SOFT);
        choose(game, 523);
        assertEquals(523, Game.mainState);
        MidpTestSupport.step(game, FIRE);
        assertEquals(529, Game.mainState, "the choices of the first row");
        // 0x4000 is RIGHT; it moves to the second choice, which the test then expects as selection
        // 1.
        MidpTestSupport.step(game, 0x4000);
        MidpTestSupport.step(game, FIRE);
        assertEquals(523, Game.mainState);
        assertEquals(1, game.gameState.selections[0]);
        MidpTestSupport.step(game, RIGHT_SOFT);
        assertEquals(103, Game.mainState);
    }

    @Test
    void duringPlayThePauseMenuOrAnInterruptionResumesTheScene() throws Exception {
        game = CareerTest.mainMenu();
        choose(game, 140);
        CareerTest.steps(game, 10, 0);
        assertEquals(516, Game.mainState, "the new-career intro");
        MidpTestSupport.step(game, RIGHT_SOFT);
        assertEquals(102, Game.mainState);
        choose(game, 101);
        MidpTestSupport.step(game, RIGHT_SOFT);
        assertEquals(102, Game.mainState, "options come back to the pause menu");
        MidpTestSupport.step(game, RIGHT_SOFT);
        assertEquals(516, Game.mainState, "resumed");
        // Calling hideNotify stands for an interruption and moves to 156; LEFT_SOFT resumes 516.
        game.hideNotify();
        assertEquals(156, Game.mainState, "an interruption pauses");
        MidpTestSupport.step(game, LEFT_SOFT);
        assertEquals(516, Game.mainState);
    }
}
