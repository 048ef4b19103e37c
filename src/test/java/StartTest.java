/*
 * Starts the MIDlet with its validation address pointing at a local licence server, waits until
 * the subscription canvas leaves state 1 for state 2, and checks that # on that screen sets the
 * game's exit flag.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** The start: the subscription check against the refusing licence stand-in. */
class StartTest implements Keys {
    @AfterEach
    void tearDown() throws Exception {
        // GameCanvas.exitRequested and the MIDP properties are static, so they are reset here to
        // keep them from carrying into later tests.
        LicenceServer.stop();
        GameCanvas.exitRequested = false;
        MidpTestSupport.properties(Map.of());
    }

    @Test
    void refusedSubscriptionEndsOnTheRefusalScreenAndPoundEndsTheProgram() throws Exception {
        MidpTestSupport.boot();
        LicenceServer.start(0);
        MidpTestSupport.properties(Map.of("Validation-URL", "http://localhost:" + LicenceServer.port() + "/validate?id=1"));
        MIDletBridge.setThreadMIDletContext(null);
        mrcMIDlet midlet = new mrcMIDlet();
        MIDletBridge.getMIDletAccess(midlet).startApp();

        Field state = SubscriptionCanvas.class.getDeclaredField("state");
        state.setAccessible(true);
        // Polls every 20 ms for up to 10 seconds; a timeout leaves the state at 1 and fails the
        // assertion below.
        long end = System.currentTimeMillis() + 10000;
        while (state.getInt(null) == 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(2, state.getInt(null), "the refusal screen");
        Thread.sleep(300);
        // The cast throws if any other screen is current.
        SubscriptionCanvas check = (SubscriptionCanvas) Display.getDisplay(midlet).getCurrent();
        assertFalse(GameCanvas.exitRequested, "no game was started and nothing ended yet");

        check.keyPressed('#');
        assertTrue(GameCanvas.exitRequested, "# ends the program");
    }
}
