import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The menus: main menu, options, help, about, exit and its variants, pause menu, records. */
class MenusTest {
    static final int CONFIRM = 0x1000;
    static final int BACK = 0x40000;
    static final int DOWN = 0x8000;

    Game game;

    @BeforeEach
    void boot() throws Exception {
        MidpTestSupport.boot();
        MidpTestSupport.clearRecordStores();
    }

    @AfterEach
    void reset() throws Exception {
        GameCanvas.exitRequested = false;
        MidpTestSupport.properties(Map.of());
    }

    /** Moves the selection to the entry that leads to target and confirms it. */
    static void choose(Game game, int target) {
        for (int i = 0; i < 20 && game.itemValues[game.columnCount] != target; i++) {
            MidpTestSupport.step(game, DOWN);
        }
        assertEquals(target, game.itemValues[game.columnCount], "entry to " + target);
        MidpTestSupport.step(game, CONFIRM);
    }

    static String heading(Game game) {
        return (String) CareerTest.get(game, "heading");
    }

    static String body(Game game) {
        StringBuilder b = new StringBuilder();
        for (Object line : game.items) {
            b.append(line).append('\n');
        }
        return b.toString();
    }

    @Test
    void optionsSwitchTheSettingsAndResetClearsTheCareer() throws Exception {
        game = CareerTest.mainMenu();
        game.state2 = CareerTest.career();
        game.state2.money = 99;
        game.changeState(100);
        choose(game, 101);
        assertEquals(GameCanvas.getText(45), heading(game));
        String[] values = (String[]) CareerTest.get(game, "columnLabels");
        assertEquals(GameCanvas.getText(56), values[0], "sound on");
        choose(game, 1);
        assertEquals(0, game.columnCount2);
        assertEquals(GameCanvas.getText(55), values[0], "sound off");
        choose(game, 152);
        assertEquals(152, Game.frameCount);
        MidpTestSupport.step(game, BootTest.LEFT_SOFT);
        assertEquals(153, Game.frameCount);
        assertEquals(2000, game.state2.money, "the career starts over");
        MidpTestSupport.step(game, CONFIRM);
        assertEquals(101, Game.frameCount);
        MidpTestSupport.step(game, BACK);
        assertEquals(100, Game.frameCount);
    }
}
