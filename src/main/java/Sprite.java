import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * A sheet of frames, from the archive /img.dat by id or from an in-memory blob.
 *
 * The art is missing, so a sprite holds only the size of each frame and draws every frame as a
 * blank placeholder: the outline of the frame's rectangle, in grey or in the tint colour.
 *
 * Sprite blob (one archive entry, or a downloaded guitar after ByteUtil.inflateGzip), big-endian:
 *   u8  frame count n
 *   n times: s16 width, s16 height, s16 left, s16 top
 * left/top place the frame's top-left corner relative to the point given to draw (0, 0 for a
 * top-left pivot, -w/2, -h/2 for a centred one); the anchor flags then move it further. There is
 * no pixel data. An optional s32 after the last frame is a colour that fills each frame (tiles and
 * panels that the game draws text or other sprites on); without it only the outline is drawn.
 *
 * Archive /img.dat, big-endian: u16 entry count, then per entry u16 id, u16 blob length, blob.
 * It is written by data/img.py.
 *
 * Draw flags: 512 y is the vertical centre, 1024 x is the horizontal centre, 2048 x is the right
 * edge, 4096 y is the bottom edge. 1 (mirror) and 0x8000 change nothing on a blank frame.
 */
public class Sprite {

    public static boolean archiveOpen;

    /** Sprites created by id, so unload(id) can free them. */
    private static Hashtable registry = new Hashtable();
    /** Archive blobs by id. */
    private static Hashtable archive = new Hashtable();

    /** The cull rectangle of setClip; frames wholly outside it are skipped. */
    private static boolean clipped;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;

    private byte[] data;
    /** Decoded frames, four ints each: width, height, left, top; null until load. */
    private int[] frames;
    /** Frame drawn by the 4-argument draw. */
    private int frame;
    private int color = 0x808080;
    /** Fill colour of the frames, or -1 for outlines only. */
    private int fill = -1;

    private Sprite(byte[] data) {
        this.data = data;
    }

    /**
     * Replaces the registry, so sprites registered before this can no longer be freed by unload.
     * Slots is only the starting capacity.
     */
    public static void init(int slots) {
        registry = new Hashtable(slots);
    }

    /**
     * Reads every entry into memory at once. A repeated id keeps its last blob. A read failure is
     * rethrown unchecked, carrying only the message text.
     */
    public static void openArchive(String path) {
        try {
            DataInputStream in = new DataInputStream(Sprite.class.getResourceAsStream(path));
            for (int n = in.readUnsignedShort(); n > 0; n--) {
                Integer id = new Integer(in.readUnsignedShort());
                byte[] blob = new byte[in.readUnsignedShort()];
                in.readFully(blob);
                archive.put(id, blob);
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static Sprite create(int id) {
        return create(id, 0);
    }

    /** The creation flags (0x10, 0x20, 0x2000) only concern decoding real art; they are ignored. */
    public static Sprite create(int id, int flags) {
        // An id missing from the archive gives a sprite with null data, which throws
        // NullPointerException on its first decode. Creating the same id twice leaves only the
        // later sprite in the registry.
        Sprite s = new Sprite((byte[]) archive.get(new Integer(id)));
        registry.put(new Integer(id), s);
        return s;
    }

    /**
     * Never registered, so unload(id) never reaches it.
     */
    public static Sprite create(byte[] data, int flags) {
        return new Sprite(data);
    }

    public static void loadAll(Sprite[] sprites) {
        // An empty array gives to = -1, so nothing loads.
        loadAll(sprites, 0, sprites.length - 1);
    }

    public static void loadAll(Sprite[] sprites, int from, int to) {
        // From and to are both inclusive, and null slots are skipped.
        for (int i = from; i <= to; i++) {
            if (sprites[i] != null) {
                sprites[i].load();
            }
        }
    }

    public static void unload(int id) {
        // An unknown or already unloaded id does nothing.
        Sprite s = (Sprite) registry.remove(new Integer(id));
        if (s != null) {
            s.release();
        }
    }

    /** Nothing is buffered between decodes, so there is nothing to flush. */
    public static void flushAll() {
    }

    /**
     * This only culls whole frames in draw. The Graphics clip is left unchanged, so a partly
     * visible frame is drawn whole.
     */
    public static void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
        clipped = true;
    }

    public static void resetClip() {
        clipped = false;
    }

    /** Decodes the frame table; does nothing when already decoded. */
    public void load() {
        decode();
    }

    private int[] decode() {
        int[] f = frames;
        if (f == null) {
            // Four s16 values per frame. For example, 3 frames give 12 ints, read from bytes
            // 1..24.
            f = new int[(data[0] & 0xff) << 2];
            for (int i = 0; i < f.length; i++) {
                // The cast to short sign-extends, so negative left and top offsets keep their
                // sign.
                f[i] = (short) ((data[1 + 2 * i] << 8) | (data[2 + 2 * i] & 0xff));
            }
            // First byte after the frame table; 3 frames give end = 25.
            int end = 1 + 2 * f.length;
            // With fewer than four trailing bytes, fill stays -1. A stored 0xFFFFFFFF also reads
            // as -1 and so means outlines only.
            if (data.length >= end + 4) {
                fill = ((data[end] & 0xff) << 24) | ((data[end + 1] & 0xff) << 16) | ((data[end + 2] & 0xff) << 8) | (data[end + 3] & 0xff);
            }
            // Stored last, so frames stays null if a short blob throws partway through.
            frames = f;
        }
        return f;
    }

    public void setFrame(int n) {
        frame = n;
    }

    /** Frames are always drawn by index, so there is nothing to run. */
    public void start() {
    }

    /** Sets the colour of the following draws; the alpha (always 255) is ignored. */
    public void tint(int r, int g, int b, int a) {
        // Components are not masked, so each must be 0..255.
        color = (r << 16) | (g << 8) | b;
    }

    /** Drops the decoded frames; a later draw decodes them again. */
    public void release() {
        // The blob is kept, so the sprite can still be drawn.
        frames = null;
    }

    public void draw(Graphics g, int x, int y, int flags) {
        draw(g, x, y, frame, flags);
    }

    public void draw(Graphics g, int x, int y, int f, int flags) {
        int[] fr = decode();
        // Start of the frame's four ints; f is not range-checked.
        f <<= 2;
        int w = fr[f];
        int h = fr[f + 1];
        x += fr[f + 2];
        y += fr[f + 3];
        // The right edge wins over the centre when both flags are set, and bottom wins over centre
        // below. Centring a width of 11 moves x by 5.
        if ((flags & 2048) != 0) {
            x -= w;
        } else if ((flags & 1024) != 0) {
            x -= w >> 1;
        }
        if ((flags & 4096) != 0) {
            y -= h;
        } else if ((flags & 512) != 0) {
            y -= h >> 1;
        }
        // The clip's right and bottom edges are exclusive, so a frame that only touches one from
        // outside is skipped.
        if (clipped && (x >= clipX + clipW || y >= clipY + clipH || x + w <= clipX || y + h <= clipY)) {
            return;
        }
        if (fill != -1) {
            g.setColor(fill);
            g.fillRect(x, y, w, h);
        }
        g.setColor(color);
        // drawRect covers one pixel more than its size, so w - 1 and h - 1 keep the outline inside
        // the w by h fill.
        g.drawRect(x, y, w - 1, h - 1);
    }

    public int getWidth() {
        return getFrameWidth(0);
    }

    public int getHeight() {
        return getFrameHeight(0);
    }

    public int getFrameWidth(int f) {
        return decode()[f << 2];
    }

    public int getFrameHeight(int f) {
        return decode()[(f << 2) + 1];
    }

    public int getSlotCount() {
        return decode().length >> 2;
    }
}
