import javax.microedition.lcdui.Graphics;

/**
 * A popup of the online hub: a title and a wrapped text in a white box over the hub screen, one
 * soft-key label, and a table of what the keys do. The hub draws the open popup it holds in
 * popup (or challengeBox) and passes it the keys until it is closed.
 * Constructor: (owner, kind, mode, title, text, text anchor, soft-key label, p8, p9, open now);
 * kind, mode, p8 and p9 are passed by the callers but change nothing here.
 */
final class AlertBox {

    /** Keys of the 11 table slots: up, down, left, right, 2, 8, *, #, select (fire, 5, left soft), right soft, clear. */
    private static final int[] KEY_BITS = {0x2000, 0x8000, 0x10000, 0x4000, 0x4, 0x100, 0x400, 0x800, 0x21020, 0x40000, 0x100000};
    /** Key actions: scroll the text up or down one line, close the box. */
    private static final int SCROLL_UP = 1;
    private static final int SCROLL_DOWN = 2;
    private static final int CLOSE = 16;
    /** Flag: the box is done with; it no longer counts as active. */
    private static final int DONE = 0x40000;

    private final Game owner;
    private final String title;
    private final String text;
    private final int anchor;
    private final int softKey;
    /**
     * Default table: up and 2 scroll up, down and 8 scroll down, select and right soft close; the
     * other slots do nothing.
     */
    private int[] keys = {SCROLL_UP, SCROLL_DOWN, -1, -1, SCROLL_UP, SCROLL_DOWN, -1, -1, CLOSE, CLOSE, -1};
    private boolean open;
    private boolean shown;
    private boolean modal;
    private int flags;
    private int selected = -1;
    private int scroll;
    /** Top-left corner of the box where it was drawn last. */
    public int offsetX;
    public int offsetY;

    AlertBox(Game owner, int kind, int mode, String title, String text, int anchor, int softKey, int p8, int p9, boolean openNow) {
        this.owner = owner;
        this.title = title;
        this.text = text;
        this.anchor = anchor;
        this.softKey = softKey;
        this.open = openNow;
    }

    /** The box has been on screen. */
    boolean isShown() {
        return shown;
    }

    /** Still open and not marked done. */
    boolean isActive() {
        return open && (flags & DONE) == 0;
    }

    /** Closes the box with the given button; the hub reads it back through getSelected(). */
    void select(int button) {
        selected = button;
        open = false;
    }

    int getSelected() {
        return selected;
    }

    /** One action per key slot (see KEY_BITS), -1 for none. */
    void setKeys(int up, int down, int left, int right, int two, int eight, int star, int pound, int select, int rightSoft, int clear) {
        keys = new int[] {up, down, left, right, two, eight, star, pound, select, rightSoft, clear};
    }

    /** A modal box stays when the hub changes screen; others close then. */
    void setModal(boolean modal) {
        this.modal = modal;
    }

    boolean isModal() {
        return modal;
    }

    void addFlags(int flags) {
        this.flags |= flags;
    }

    int getSoftKey() {
        return softKey;
    }

    void handleKeys(int keysPressed) {
        // The loop stops as soon as the box is no longer active, so keys later in the table are
        // ignored in that same press.
        for (int i = 0; i < KEY_BITS.length && isActive(); ++i) {
            if ((keysPressed & KEY_BITS[i]) != 0) {
                // Scrolling up stops at the first line. Scrolling down has no bound here; paint
                // clamps it to the last line.
                if (keys[i] == SCROLL_UP && scroll > 0) {
                    --scroll;
                } else if (keys[i] == SCROLL_DOWN) {
                    ++scroll;
                } else if (keys[i] == CLOSE) {
                    // Closing by key always reports button 0.
                    select(0);
                }
            }
        }
    }

    /** Draws the box centred on the screen, title over text; the text scrolls by lines. */
    void paint(Graphics g) {
        shown = true;
        // The box is four fifths of the screen wide, with the text inset 4 px on each side: a 240
        // px screen gives 192 and 184.
        int width = GameCanvas.screenWidth - GameCanvas.screenWidth / 5;
        int textWidth = width - 8;
        int line = Game.getFontMetric(1);
        int maxHeight = GameCanvas.screenHeight - 40;
        Game.selectFont(1);
        owner.applyFontStyle(2);
        // This is a measuring pass. The text starts at the screen's bottom edge, below what is
        // seen, and the low 10 bits of the result are used as the height. A title adds half a line
        // of gap; an empty title takes no room.
        int titleHeight = title.length() == 0 ? 0 : (Game.drawTextWidth(g, title, 0, GameCanvas.screenHeight, textWidth, 20, false) & 0x3ff) + (line >> 1);
        int textHeight = Game.drawTextWidth(g, text, 0, GameCanvas.screenHeight, textWidth, 20, false) & 0x3ff;
        // The body shrinks so that the whole box, with title and 8 px of padding, fits in the
        // screen height less 40 px.
        int bodyHeight = Math.min(textHeight, maxHeight - titleHeight - 8);
        // Counts the lines hidden below the body, rounded up: 100 px of text in a 60 px body with
        // 15 px lines gives (40 + 14) / 15 = 3.
        int maxScroll = (textHeight - bodyHeight + line - 1) / line;
        if (scroll > maxScroll) {
            scroll = maxScroll;
        }
        int height = titleHeight + bodyHeight + 8;
        offsetX = (GameCanvas.screenWidth - width) >> 1;
        offsetY = (GameCanvas.screenHeight - height) >> 1;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        // A black rim 2 px wide around the white box.
        g.fillRoundRect(offsetX - 2, offsetY - 2, width + 4, height + 4, 8, 8);
        g.setColor(0xffffff);
        g.fillRoundRect(offsetX, offsetY, width, height, 8, 8);
        // Centred text is anchored on the screen middle, which is also the box middle; otherwise
        // it starts 4 px inside the left edge.
        int x = (anchor & Graphics.HCENTER) != 0 ? GameCanvas.screenWidth >> 1 : offsetX + 4;
        if (titleHeight > 0) {
            Game.drawTextWidth(g, title, x, offsetY + 4, textWidth, anchor, false);
        }
        int top = offsetY + 4 + titleHeight;
        // Only the body area shows text, so lines scrolled above or below it are cut off; the
        // full-screen clip is restored after.
        g.setClip(offsetX, top, width, bodyHeight);
        Game.drawTextWidth(g, text, x, top - scroll * line, textWidth, anchor, false);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
