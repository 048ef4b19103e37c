import javax.microedition.lcdui.Graphics;

/** A scene that Game loads in steps, then enters, updates, renders and finally releases. */
public interface Screen {
    /** Loading step 1..n, one per update of the loading state 155. */
    void load(int step);

    /** Once, after the last load step. */
    void enter();

    void update(int elapsedMs);

    void render(Graphics g);

    /**
     * Last call for the screen; nothing is rendered or updated after it.
     */
    void release();
}
