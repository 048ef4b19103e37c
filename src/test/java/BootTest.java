/*
 * Steps a fresh Game through the boot states and checks which mainState each key press reaches and
 * what the loaded tables hold. runTo is the shared stepping helper; CareerTest reuses it too.
 * Record stores are cleared before each test so the first run starts without a saved profile.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Boot: splash screens, profile, sprites, fonts, tables, language choice, sound prompt, main menu. */
class BootTest implements Keys {

    @BeforeEach
    void fresh() throws Exception {
        MidpTestSupport.boot();
        // Clearing the stores is what makes the first test see a first run; anything saved by an
        // earlier test would skip the language question.
        MidpTestSupport.clearRecordStores();
    }

    /** Steps until mainState is state, pressing keys (5 skips the splash delays) on every step. */
    static void runTo(Game game, int state, int keys) {
        // The 400-step cap stops a state that is never reached from looping forever, and the
        // assertEquals after the loop turns that case into a failure.
        for (int i = 0; i < 400 && Game.mainState != state; i++) {
            MidpTestSupport.step(game, keys);
        }
        assertEquals(state, Game.mainState);
    }

    @Test
    void firstRunAsksTheLanguageThenSoundAndTheNextRunOnlySound() throws Exception {
        Game game = MidpTestSupport.newGame();
        runTo(game, 20, FIVE);
        // From state 20, two DOWN presses and LEFT_SOFT pick the third entry; the test then
        // expects state 4 and text 9 reading "Deutsch".
        MidpTestSupport.step(game, DOWN);
        MidpTestSupport.step(game, DOWN);
        MidpTestSupport.step(game, LEFT_SOFT);
        assertEquals(4, Game.mainState);
        assertEquals("Deutsch", GameCanvas.getText(9));
        MidpTestSupport.step(game, LEFT_SOFT);
        assertEquals(100, Game.mainState);

        // The stores are not cleared, so this second Game goes straight to state 4 with the
        // language kept.
        Game again = MidpTestSupport.newGame();
        runTo(again, 4, FIVE);
        assertEquals("Deutsch", GameCanvas.getText(9));
        MidpTestSupport.step(again, RIGHT_SOFT);
        assertEquals(100, Game.mainState);
        MidpTestSupport.save("target/main-menu.png");
    }

    @Test
    void theTablesAreReadInTheirByteOrderAndCounts() throws Exception {
        Game game = MidpTestSupport.newGame();
        runTo(game, 20, FIVE);
        assertArrayEquals(new int[] {100, 300, 800, 2000, 5000}, (int[]) CareerTest.get(null, "venuePrices"));
        // Index 1024 holds sin 90 degrees, and its value 1024 shows the table is scaled so that
        // 1.0 is 1024.
        assertEquals(1024, ((short[]) CareerTest.get(null, "sineTable"))[1024], "sin 90 degrees");
        assertEquals(20, Game.modelSprites.length);
        for (short model : Game.modelSprites) {
            assertTrue(model >= 45 && model <= 48);
        }
        assertEquals(60, Game.guitarTints.length);
        assertEquals(30, Game.tuning[12], "the street game's round length");
        // objectY has one entry per building.
        assertEquals(Game.buildingTable.length, ((short[]) CareerTest.get(null, "objectY")).length);
        assertEquals(1, Game.buildingTable[0][0], "building 0 is the home (type 1)");
        assertTrue(Game.scriptData.length > 0 && Game.scriptData[0].length % 4 == 0);
    }
}
