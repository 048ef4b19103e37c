import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Online play against the game server stand-in (stubs/GameServer.java), from the main menu's
 * online entry through the server's form to the hub (state 207).
 */
class OnlineTest implements Keys {

    Game game;

    @BeforeEach
    void boot() throws Exception {
        MidpTestSupport.boot();
        MidpTestSupport.clearRecordStores();
        // The port start returns is the one the Server-Address property names.
        int port = GameServer.start(0);
        MidpTestSupport.properties(Map.of("Server-Address", "socket://localhost:" + port));
        game = CareerTest.mainMenu();
        // A career, as a new game leaves it; the main menu then offers to continue it.
        game.gameState = new GameState(0);
        game.changeState(100);
    }

    @AfterEach
    void stop() throws Exception {
        GameServer.stop();
        // boot does not reset the properties once it has run, so this keeps the server address out
        // of other test classes.
        MidpTestSupport.properties(Map.of());
    }

    void keys(int... bits) {
        for (int b : bits) {
            MidpTestSupport.step(game, b);
        }
    }

    /** Steps, with short sleeps for the socket threads, until done holds and no request is out. */
    void await(BooleanSupplier done) throws Exception {
        // At most 300 rounds of a 10 ms sleep and one step, about 3 s. A done screen with a
        // request still out keeps stepping; past the limit only done is asserted.
        for (int i = 0; i < 300 && !(done.getAsBoolean() && !game.online.getClient().isDirty()); i++) {
            Thread.sleep(10);
            keys(0);
        }
        assertTrue(done.getAsBoolean());
    }

    void awaitState(int state) throws Exception {
        await(() -> Game.mainState == state);
    }

    /** The text the current screen shows (its wrapped lines). */
    String text() {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < game.items.size(); i++) {
            // Each item's toString with a space after it; the last space is trimmed.
            s.append(game.items.elementAt(i)).append(' ');
        }
        return s.toString().trim();
    }

    /**
     * Main menu, the online entry, connect, the server's form typed with the phone keys (name
     * ROCK; a 2-digit PIN first, which the server refuses, then 1234), logged in, the hub.
     */
    void goOnline() throws Exception {
        keys(DOWN, DOWN, CONFIRM);
        assertEquals(200, Game.mainState);
        keys(CONFIRM);
        awaitState(204);
        MidpTestSupport.save("target/online-form.png");
        // Multi-tap: R is the third letter on 7, O the third on 6, C on 2, K the second on 5.
        keys(1 << 7, 1 << 7, 1 << 7, 1 << 6, 1 << 6, 1 << 6, 1 << 2, 1 << 2, 1 << 2, 1 << 5, 1 << 5);
        // DOWN to the PIN field, 1 and 2 make the PIN "12", the left soft key sends it. Below, 3
        // and 4 make it "1234".
        keys(DOWN, 1 << 1, 1 << 2, LEFT_SOFT);
        awaitState(204);
        // A refused form stays in state 204 and shows the server's text.
        assertEquals("THE PIN NEEDS 4 DIGITS", game.online.getClient().getServerText());
        MidpTestSupport.save("target/online-form-refused.png");
        keys(1 << 3, 1 << 4, LEFT_SOFT);
        awaitState(206);
        assertEquals("ROCK", game.online.getUserName());
        keys(LEFT_SOFT);
        awaitState(207);
        MidpTestSupport.save("target/online-hub.png");
    }

    @Test
    void careerUploadReachesTheServer() throws Exception {
        game.gameState.gamesWon = 7;
        goOnline();
        // HIGH SCORES ranks the careers the server has received, by games won.
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, CONFIRM);
        await(() -> game.online.getClient().songs.size() > 0);
        MidpTestSupport.save("target/online-scores.png");
        Object[] row = (Object[]) game.online.getClient().songs.elementAt(0);
        assertEquals("ROCK", row[0]);
        // The server sends the count as a long; an int 7 would not equal the boxed Long.
        assertEquals(7L, row[1]);
    }

    @Test
    void competitionMessageStartsTheCompetition() throws Exception {
        goOnline();
        keys(CONFIRM);
        await(() -> game.online.currentScreen == 1);
        // The second message carries the competition: open it, then take its task.
        keys(DOWN, CONFIRM, CONFIRM);
        await(() -> game.gameState.competitionState == 1);
        MidpTestSupport.save("target/online-competition.png");
        // Close the box, back to the menu, continue the career, pause on the map, competition page.
        keys(CONFIRM, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(100, Game.mainState);
        // UP, UP, CONFIRM continues the career from the main menu.
        keys(UP, UP, CONFIRM);
        // At most 20 right soft presses to reach state 103.
        for (int i = 0; i < 20 && Game.mainState != 103; i++) {
            keys(RIGHT_SOFT);
        }
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, CONFIRM);
        assertEquals(528, Game.mainState);
        MidpTestSupport.save("target/online-528.png");
        // Runs of spaces from the wrapped lines are collapsed to one.
        assertEquals("SCORE CHALLENGE WIN 5000 POINTS WHILE IT RUNS", text().replaceAll(" +", " "));
    }

    @Test
    void aTournamentPageFillsAListThatHoldsFewerRows() throws Exception {
        goOnline();
        // Asks for the tournament page directly rather than through a menu; the first list's first
        // entry must be the logged-in player.
        game.online.getClient().sendItemFlags(true, 0, 0, 10, false);
        await(() -> game.online.currentScreen == 10);
        Message entry = (Message) ((java.util.Vector) game.online.tournamentLists.elementAt(0)).elementAt(0);
        assertEquals("ROCK", entry.getSender());
    }

    @Test
    void downloadedGuitarIsOfferedInTheShop() throws Exception {
        goOnline();
        keys(DOWN, CONFIRM);
        await(() -> game.online.currentScreen == 9);
        keys(CONFIRM);
        await(() -> game.online.customPresent[0]);
        MidpTestSupport.save("target/online-guitar-downloaded.png");
        assertEquals("RED STAR (STUDIO)", game.online.guitarNames[0]);
        keys(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(100, Game.mainState);
        // The guitar shop of the career: slot 0 is guitar 20, past the built-in ones.
        game.changeState(525);
        for (int i = 0; i < 100 && !text().equals("RED STAR (STUDIO)"); i++) {
            // 0x4000 held for at most 100 steps scrolls the shop until the downloaded guitar
            // shows; it is let go after, so later steps do not scroll.
            game.keysHeld = 0x4000;
            keys(0);
        }
        game.keysHeld = 0;
        MidpTestSupport.save("target/online-guitar-shop.png");
        keys(CONFIRM);
        assertEquals(20, game.gameState.guitarIndex);
    }

    @Test
    void refusedConnectionShowsTheClientTextAndReturnsToTheMenu() throws Exception {
        // With no server listening the connection fails, and the client's state text is what the
        // screen shows.
        GameServer.stop();
        keys(DOWN, DOWN, CONFIRM, CONFIRM);
        awaitState(201);
        MidpTestSupport.save("target/online-refused.png");
        assertEquals("CANNOT REACH THE SERVER", game.online.getClient().getState());
        assertTrue(text().contains("CANNOT REACH THE SERVER"));
        // The 5 key leaves the refusal screen for the main menu.
        keys(1 << 5);
        assertEquals(100, Game.mainState);
    }
}
