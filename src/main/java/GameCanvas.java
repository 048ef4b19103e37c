import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Base of the game canvas: the loop thread that calls update with the elapsed milliseconds and
 * paints through renderFrame, the key bits, the soft keys, the screen size, the texts of each
 * language, record helpers and the flags read from the application properties.
 */
public abstract class GameCanvas extends Canvas implements Runnable {

    /** Milliseconds between two ticks of the loop. */
    private static final int FRAME_MS = 50;
    /** Text id of soft-key label 0; label k is the text FIRST_SOFTKEY_TEXT + k. */
    private static final int FIRST_SOFTKEY_TEXT = 860;
    static final String LANGUAGE_RECORD = "language";

    MIDlet midlet;
    Thread thread;

    static int screenWidth;
    static int screenHeight;

    /** Keys that went down since the previous update, and keys held down now. */
    int keysPressed;
    int keysHeld;
    private int keysLatched;

    /** Current and saved soft-key ids, left and right; 0 shows no label. */
    int leftSoftKey;
    int rightSoftKey;
    int savedLeftSoftKey;
    int savedRightSoftKey;
    String leftKeyText;
    String rightKeyText;
    int leftKeyWidth;
    int rightKeyWidth;

    /** The online hub; null while online play is off. */
    ResourceLoader online;
    static String[] stageIds;
    static int stageIndex;

    static boolean exitRequested;
    static boolean demoMode;
    static boolean onlineEnabled;
    static boolean persistenceEnabled;
    static boolean soundSupported;
    static boolean vibrationSupported;
    static boolean showUpsell;
    static boolean showLink;
    static boolean showExitLink;
    static String linkLabel;
    static String appName;
    static String appVersion;
    boolean useAltKeys;

    static GameCanvas soundPlayer;

    static byte language;
    boolean[] languageAvailable;
    static String[] localeCodes = {"en-GB", "en-US", "de-DE"};
    private static String[][] texts = new String[localeCodes.length][];

    protected GameCanvas(MIDlet m) {
        midlet = m;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public abstract void update(int elapsedMs);

    public abstract void renderFrame(Graphics g);

    abstract void pushState();

    protected void paint(Graphics g) {
        renderFrame(g);
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (!exitRequested) {
            long now = System.currentTimeMillis();
            // Elapsed time is capped at 500 ms, so a long stall such as a pause does not jump the
            // game ahead.
            int elapsed = (int) Math.min(now - last, 500);
            last = now;
            synchronized (this) {
                // keyPressed runs on the event thread, so latched bits are moved under the lock. A
                // key pressed between two updates is seen once, even if it was already released.
                keysPressed = keysLatched;
                keysLatched = 0;
            }
            update(elapsed);
            // Cleared before painting, so only update sees a press.
            keysPressed = 0;
            repaint();
            serviceRepaints();
            try {
                // Sleeps the rest of the 50 ms frame but at least 5 ms: a 30 ms tick sleeps 20, a
                // 60 ms tick sleeps 5.
                Thread.sleep(Math.max(5, FRAME_MS - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
                break;
            }
        }
        // Reached on exitRequested or an interrupt.
        midlet.notifyDestroyed();
    }

    /** Reads the application properties and sets the screen size, capabilities and languages. */
    void initialize() {
        // Read again, since the size can change once full-screen mode takes effect.
        screenWidth = getWidth();
        screenHeight = getHeight();
        appName = midlet.getAppProperty("MIDlet-Name");
        appVersion = midlet.getAppProperty("MIDlet-Version");
        demoMode = flag("Demo-Mode");
        onlineEnabled = flag("Online-Enabled");
        showUpsell = flag("Show-Upsell");
        showLink = flag("Show-Link");
        showExitLink = flag("Show-Exit-Link");
        persistenceEnabled = flag("Hints-Enabled");
        linkLabel = midlet.getAppProperty("Link-Label");
        String servers = midlet.getAppProperty("Server-Address");
        // Holds at most one server address, from Server-Address; without it the list is empty.
        stageIds = servers == null ? new String[0] : new String[] {servers};
        // MIDP 2.0 always offers sound (at least tones); the phone's vibration is declared.
        soundSupported = true;
        soundPlayer = this;
        vibrationSupported = flag("Vibration");
        languageAvailable = new boolean[localeCodes.length];
        for (int i = 0; i < localeCodes.length; i++) {
            // A language counts as available only when its text file is in the jar.
            languageAvailable[i] = getClass().getResourceAsStream(textResource(i)) != null;
        }
    }

    private boolean flag(String name) {
        // Only the exact text "true" turns a flag on; an absent or any other value is false.
        return "true".equals(midlet.getAppProperty(name));
    }

    /** The sound player's switch and stop; the game ships no sound, so both have nothing to do. */
    void setEnabled(boolean on) {
    }

    void stopAll() {
    }

    /** Before the pause menu opens: drops keys that are still latched or held. */
    void pause() {
        synchronized (this) {
            keysLatched = 0;
        }
        keysHeld = 0;
    }

    /** An interruption (a call, another screen) during play shows the paused screen 156. */
    protected void hideNotify() {
        keysHeld = 0;
        if (Game.mainState >= 500) {
            pushState();
        }
    }

    void openLink() {
        try {
            midlet.platformRequest(midlet.getAppProperty("Link-URL"));
        } catch (Exception e) {
        }
    }

    void setSoftKeys(int left, int right) {
        leftSoftKey = left;
        rightSoftKey = right;
        // Label k reads text 860 + k, so label 3 reads text 863.
        leftKeyText = left > 0 ? getText(FIRST_SOFTKEY_TEXT + left) : null;
        rightKeyText = right > 0 ? getText(FIRST_SOFTKEY_TEXT + right) : null;
        leftKeyWidth = 0;
        rightKeyWidth = 0;
    }

    /** Draws a soft-key label in a box at the bottom-left (anchor 4) or bottom-right (8) corner. */
    void paintLabel(Graphics g, String text, int width, int anchor) {
        int h = Game.getFontMetric(3) + 4;
        int w = width + 8;
        // Any anchor other than LEFT puts the label on the right.
        int x = anchor == Graphics.LEFT ? 0 : screenWidth - w;
        int y = screenHeight - h;
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
        Game.drawStyledText(g, text, x + 4, y + 2, Graphics.TOP | Graphics.LEFT, false);
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (this) {
            keysLatched |= bit;
        }
        keysHeld |= bit;
    }

    protected void keyReleased(int keyCode) {
        keysHeld &= ~keyBit(keyCode);
    }

    /**
     * Digits are bits 0-9, '*' 10, '#' 11, fire 12, up 13, right 14, down 15, left 16, left soft
     * key 17, right soft key 18 and the clear key 20.
     */
    private int keyBit(int keyCode) {
        // Digits and the raw soft and clear codes are matched before game actions. A digit key the
        // platform also maps to a direction therefore keeps its digit bit; '5' gives 0x20.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            case KEY_STAR:
                return 0x400;
            case KEY_POUND:
                return 0x800;
            case -6:
                return 0x20000;
            case -7:
                return 0x40000;
            case -8:
                return 0x100000;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case FIRE:
                return 0x1000;
            case UP:
                return 0x2000;
            case RIGHT:
                return 0x4000;
            case DOWN:
                return 0x8000;
            case LEFT:
                return 0x10000;
        }
        return 0;
    }

    private static String textResource(int lang) {
        return "/text-" + localeCodes[lang] + ".txt";
    }

    /** Text id in the current language: line id of that language's UTF-8 text file. */
    static String getText(int id) {
        String[] table = texts[language];
        if (table == null) {
            // Loaded on first use per language and kept. A missing file caches an empty table, so
            // every id then gives an empty string.
            table = texts[language] = readTexts(textResource(language));
        }
        // Ids out of range give an empty string.
        return id >= 0 && id < table.length ? table[id] : "";
    }

    private static String[] readTexts(String name) {
        java.util.Vector lines = new java.util.Vector();
        try {
            // The path starts with '/', so looking it up through String's class finds it at the
            // jar root.
            InputStream in = name.getClass().getResourceAsStream(name);
            byte[] data = readAll(in);
            in.close();
            String all = new String(data, "UTF-8");
            int start = 0;
            while (start < all.length()) {
                // Lines split on '\n' only, so a '\r' stays at the end of each line. A final '\n'
                // adds no empty line.
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                lines.addElement(all.substring(start, end));
                start = end + 1;
            }
        } catch (Exception e) {
        }
        String[] table = new String[lines.size()];
        lines.copyInto(table);
        return table;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // read returns -1 at the end of the stream.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The stored language index, or -1 when none is stored; a stored one becomes current. */
    int readLanguage() {
        byte[] data = readRecord(LANGUAGE_RECORD);
        // Only the first byte is used; an index at or past the locale count counts as none stored.
        if (data == null || data.length == 0 || data[0] >= localeCodes.length) {
            return -1;
        }
        language = data[0];
        return language;
    }

    /** Loads the texts of the current language, unless getText has already read them. */
    void loadLanguage() {
        if (texts[language] == null) {
            texts[language] = readTexts(textResource(language));
        }
    }

    /** The first record of the record store name, or null when there is none. */
    static byte[] readRecord(String name) {
        try {
            // false: a missing store is not created and gives null.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                // A store written by writeRecord holds one record, whose id is 1.
                return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Replaces the record store name by one record holding data; null deletes it. */
    static void writeRecord(String name, byte[] data) {
        try {
            // Deleting first leaves exactly one record after the add, so readRecord finds it as id
            // 1. A missing store is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        if (data == null) {
            return;
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
