import javax.microedition.lcdui.Graphics;

/** The performance scene: the new-career intro (mode 6), rehearsal (7), busking (1), gigs (5), and after the lock (3, 4). */
public final class PlayScreen implements Screen {
    private Game game;

    public PlayScreen(Game game) {
        this.game = game;
    }

    public void load(int step) {
    }

    public void enter() {
    }

    public void update(int elapsedMs) {
    }

    public void render(Graphics g) {
    }

    public void release() {
        game = null;
    }
}
