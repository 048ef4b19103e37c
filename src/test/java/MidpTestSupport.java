import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Boots MicroEmulator's MIDP implementation in the test JVM (no window), gives it the game's
 * manifest as application properties, and drives a Game step by step behind the subscription
 * check: the test builds the Game itself, stops its loop thread and calls update/renderFrame.
 */
final class MidpTestSupport {
    private static EmulatorContext context;
    /** The URL of the last MIDlet.platformRequest. */
    static String lastPlatformRequest;
    private static Common common;

    private MidpTestSupport() {
    }

    /**
     * Runs once per JVM: later calls return at once and leave the properties as the last
     * properties call set them, so a test that overrides them must reset them itself. Synchronized
     * so two first calls cannot build two Commons.
     */
    static synchronized void boot() throws Exception {
        if (common != null) {
            return;
        }
        context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // A name without a leading slash is made absolute, so "x" and "/x" find the same
                // class-path resource.
                return MidpTestSupport.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            }

            public boolean platformRequest(String url) {
                lastPlatformRequest = url;
                // Nothing is opened; the URL is only kept so tests can check it.
                return false;
            }
        };
        common = new Common(context);
        // In memory, so clearRecordStores can cast the manager and wipe every store between tests.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        common.setDevice(DeviceImpl.create(context, MidpTestSupport.class.getClassLoader(),
                "org/microemu/device/default/device.xml", J2SEDevice.class));
        properties(Map.of());
    }

    /** The manifest's application properties, with the given ones replaced. */
    static void properties(Map<String, String> overrides) throws Exception {
        JadProperties jad = new JadProperties();
        // Read from the build output relative to the working directory, so the main classes must
        // be built into target/classes before the tests run.
        try (InputStream in = new java.io.FileInputStream("target/classes/META-INF/MANIFEST.MF")) {
            jad.read(in);
        }
        // putValue replaces a manifest value with the same key, so an override wins over the
        // manifest.
        overrides.forEach((k, v) -> jad.getMainAttributes().putValue(k, v));
        // Common keeps the application properties in the private field "jad"; replacing it is what
        // makes the overrides visible to the MIDlet without a JAD file.
        Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        f.set(common, jad);
    }

    static void clearRecordStores() {
        ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
    }

    /** A new Game for a fresh MIDlet, with its loop thread stopped so that the test steps it. */
    static Game newGame() throws Exception {
        boot();
        // Drops a context an earlier test left bound to this thread before the new MIDlet is made.
        MIDletBridge.setThreadMIDletContext(null);
        mrcMIDlet midlet = new mrcMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        // Taken before the loop thread ends, so it can be registered again below.
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        Game game = new Game(midlet);
        // exitRequested is static: set it, wait for the loop to leave, then clear it, or every
        // later update would see the exit request too.
        GameCanvas.exitRequested = true;
        game.thread.join();
        GameCanvas.exitRequested = false;
        // Leaving the loop ends the MIDlet's context; the test goes on with the same MIDlet.
        MIDletBridge.registerMIDletContext(context);
        MIDletBridge.setCurrentMIDlet(midlet);
        return game;
    }

    /** One tick of the game loop with the given newly pressed key bits, then one frame. */
    static void step(Game game, int keys) {
        game.keysPressed = keys;
        // 50 ms a tick; PlayScreenTest's note timings count in these ticks.
        game.update(50);
        // Pressed bits last one tick only, so a press is never seen twice.
        game.keysPressed = 0;
        // Every frame is drawn into the same off-screen image.
        game.renderFrame(frame().getGraphics());
    }

    /**
     * Made on first use at the screen size then; later size changes are not picked up.
     */
    private static Image frame;

    /** Writes the last frame as a PNG (for looking at it; not part of any assertion). */
    static void save(String file) throws Exception {
        int w = frame().getWidth();
        int h = frame().getHeight();
        int[] argb = new int[w * h];
        frame().getRGB(argb, 0, w, 0, 0, w, h);
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, h, argb, 0, w);
        javax.imageio.ImageIO.write(out, "png", new java.io.File(file));
    }

    static Image frame() {
        if (frame == null) {
            frame = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        return frame;
    }
}
