import javax.microedition.lcdui.Graphics;

/**
 * A text field of the server's form (state 204): a label line and, below it, a box with the text
 * typed on the phone keys. Input mode 1 takes letters by multi-tap (a digit key pressed again
 * within a second steps through its letters), mode 2 takes digits only; the clear key deletes.
 * Drawn in font 0; two lines of it plus 6 pixels high.
 */
final class MenuItem {

    /**
     * Indexed by key digit: each entry holds the key's letters, then the digit itself, which ends
     * the cycle.
     */
    private static final String[] LETTERS = {" 0", ".,-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    private static final int MULTI_TAP_MS = 1000;
    /** Caret blink counter, shared by all fields; tick() advances it. */
    private static int blink;

    private final Game owner;
    private final StringBuffer text = new StringBuffer();
    private int inputMode;
    private int maxLength;
    private int width;
    private String label;
    private int boxColor;
    private int textStyle;
    private int caretColor;
    private int borderColor;
    private int lastKey = -1;
    private long lastKeyTime;

    MenuItem(Game owner) {
        this.owner = owner;
    }

    void reset() {
        text.setLength(0);
        lastKey = -1;
    }

    /** (input mode, max length, width in pixels, label, then four values and a flag the form passes that change nothing here). */
    void setup(int inputMode, int maxLength, int width, String label, int a, int b, int c, boolean d, boolean e) {
        this.inputMode = inputMode;
        this.maxLength = maxLength;
        this.width = width;
        this.label = label;
    }

    /** (label colour, box colour, text colour, text font style, caret colour, border colour); the bitmap font draws the label and text in its styles. */
    void setColors(int labelColor, int boxColor, int textColor, int textStyle, int caretColor, int borderColor) {
        this.boxColor = boxColor;
        this.textStyle = textStyle;
        this.caretColor = caretColor;
        this.borderColor = borderColor;
    }

    String getText() {
        return text.toString();
    }

    void tick() {
        ++blink;
    }

    void handleKeys(int keysPressed) {
        // Bit 0x100000 is the clear key, handled before any digits pressed in the same call.
        // Setting lastKey to -1 makes the next tap start a new character instead of cycling the
        // one now last.
        if ((keysPressed & 0x100000) != 0 && text.length() > 0) {
            text.setLength(text.length() - 1);
            lastKey = -1;
        }
        // Bits 0..9 are the digit keys, taken in order when several arrive together.
        for (int d = 0; d <= 9; ++d) {
            if ((keysPressed & (1 << d)) == 0) {
                continue;
            }
            long now = System.currentTimeMillis();
            if (inputMode == 2) {
                append((char) ('0' + d));
            } else if (d == lastKey && now - lastKeyTime < MULTI_TAP_MS && text.length() > 0) {
                String letters = LETTERS[d];
                int next = (letters.indexOf(text.charAt(text.length() - 1)) + 1) % letters.length();
                text.setCharAt(text.length() - 1, letters.charAt(next));
            } else {
                append(LETTERS[d].charAt(0));
            }
            lastKey = d;
            // The one-second window runs from the previous tap, so steady tapping keeps cycling.
            lastKeyTime = now;
        }
    }

    private void append(char c) {
        // Characters past maxLength are dropped.
        if (text.length() < maxLength) {
            text.append(c);
        }
    }

    void paint(Graphics g, int x, int y, boolean focused) {
        int line = Game.getFontMetric(0);
        Game.selectFont(0);
        owner.applyFontStyle(0);
        Game.drawStyledText(g, label, x, y, Graphics.TOP | Graphics.LEFT, false);
        int boxY = y + line + 2;
        g.setColor(boxColor);
        g.fillRect(x, boxY, width, line + 4);
        if (focused) {
            g.setColor(borderColor);
            g.drawRect(x - 2, boxY - 2, width + 3, line + 7);
        }
        // The end of a text wider than the box stays in view.
        String shown = text.toString();
        // Keeping the text within width - 8 keeps the caret inside the box, since it is drawn 3
        // pixels past the text and is 2 pixels wide.
        while (shown.length() > 0 && Game.measureText(0, shown) > width - 8) {
            shown = shown.substring(1);
        }
        owner.applyFontStyle(textStyle);
        Game.drawStyledText(g, shown, x + 2, boxY + 2, Graphics.TOP | Graphics.LEFT, false);
        // The caret shows for 8 ticks and hides for 8, and all fields blink together.
        if (focused && (blink & 8) == 0) {
            g.setColor(caretColor);
            int caretX = x + 3 + Game.measureText(0, shown);
            g.fillRect(caretX, boxY + 2, 2, line);
        }
    }
}
