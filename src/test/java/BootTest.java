import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Boot: splash screens, profile, sprites, fonts, tables, language choice, sound prompt, main menu. */
class BootTest {
    static final int LEFT_SOFT = 0x20000;
    static final int RIGHT_SOFT = 0x40000;
    static final int FIVE = 0x20;
    static final int DOWN = 0x8000;

    @BeforeEach
    void fresh() throws Exception {
        MidpTestSupport.boot();
        MidpTestSupport.clearRecordStores();
    }

    /** Steps until frameCount is state, pressing keys (5 skips the splash delays) on every step. */
    static void runTo(Game game, int state, int keys) {
        for (int i = 0; i < 400 && Game.frameCount != state; i++) {
            MidpTestSupport.step(game, keys);
        }
        assertEquals(state, Game.frameCount);
    }

    @Test
    void firstRunAsksTheLanguageThenSoundAndTheNextRunOnlySound() throws Exception {
        Game game = MidpTestSupport.newGame();
        runTo(game, 20, FIVE);
        MidpTestSupport.step(game, DOWN);
        MidpTestSupport.step(game, DOWN);
        MidpTestSupport.step(game, LEFT_SOFT);
        assertEquals(4, Game.frameCount);
        assertEquals("Deutsch", GameCanvas.getText(9));
        MidpTestSupport.step(game, LEFT_SOFT);
        assertEquals(100, Game.frameCount);

        Game again = MidpTestSupport.newGame();
        runTo(again, 4, FIVE);
        assertEquals("Deutsch", GameCanvas.getText(9));
        MidpTestSupport.step(again, RIGHT_SOFT);
        assertEquals(100, Game.frameCount);
        MidpTestSupport.save("target/main-menu.png");
    }
}
