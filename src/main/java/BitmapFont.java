import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in one of the game's fonts. The glyph art is missing, so the device font that the font file
 * names draws the text, one character at a time so that drawn and measured widths agree.
 *
 * Font file: one line "size face style cellWidth cellHeight", for example
 * "small proportional plain 3 4": size small/medium/large, face proportional/monospace/system,
 * style plain/bold, then how many pixels wider and taller each glyph cell of the font was than
 * its glyph. The callers' negative letterSpacing/lineSpacing were set against those cells.
 *
 * Style 0 draws white; style k >= 1 draws colorPairs[k - 1][1] over a shadow, one pixel down and
 * right, in colorPairs[k - 1][0].
 */
public class BitmapFont {

    public int letterSpacing;
    public int lineSpacing;

    private Font font;
    private int cellWidth;
    private int cellHeight;
    private int[][] colorPairs;
    private int style;

    public BitmapFont(String path) {
        this(path, null);
    }

    public BitmapFont(String path, int[][] colorPairs) {
        this.colorPairs = colorPairs;
        StringBuffer line = new StringBuffer();
        try {
            InputStream in = getClass().getResourceAsStream(path);
            // Only the first line is read. Any character below a space stops it, whether a line
            // end or the end of the stream (-1).
            for (int c = in.read(); c >= ' '; c = in.read()) {
                line.append((char) c);
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        String s = line.toString().trim();
        // Words are matched anywhere in the line. Missing ones give proportional, plain and small,
        // and monospace wins over system.
        font = Font.getFont(s.indexOf("monospace") >= 0 ? Font.FACE_MONOSPACE
                        : s.indexOf("system") >= 0 ? Font.FACE_SYSTEM : Font.FACE_PROPORTIONAL,
                s.indexOf("bold") >= 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                s.indexOf("large") >= 0 ? Font.SIZE_LARGE
                        : s.indexOf("medium") >= 0 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        // The two numbers are taken from the end: "small proportional plain 3 4" gives cellHeight
        // 4, then cellWidth 3.
        int space = s.lastIndexOf(' ');
        cellHeight = Integer.parseInt(s.substring(space + 1));
        s = s.substring(0, space);
        cellWidth = Integer.parseInt(s.substring(s.lastIndexOf(' ') + 1));
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public int getHeight() {
        // Both advances include the cell extra and the caller's spacing, which may be negative.
        return font.getHeight() + cellHeight + lineSpacing;
    }

    public int charWidth(char c) {
        return font.charWidth(c) + cellWidth + letterSpacing;
    }

    public int stringWidth(String s) {
        int w = 0;
        // Summed per character to match drawString, which places each character by charWidth;
        // Font.stringWidth could differ.
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    /** s itself when it fits maxWidth, else its longest start that fits with suffix appended. */
    public String truncate(String s, int maxWidth, String suffix) {
        if (stringWidth(s) <= maxWidth) {
            return s;
        }
        int end = s.length();
        // The start may shrink to nothing, returning the suffix alone, even when the suffix by
        // itself is wider than maxWidth.
        while (end > 0 && stringWidth(s.substring(0, end)) + stringWidth(suffix) > maxWidth) {
            end--;
        }
        return s.substring(0, end) + suffix;
    }

    /** One line at (x, y) placed by the Graphics anchor bits; highlighted lines are underlined. */
    public void drawString(Graphics g, String s, int x, int y, int anchor, boolean highlighted) {
        int w = stringWidth(s);
        int h = getHeight();
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        }
        int color = style > 0 ? colorPairs[style - 1][1] : 0xffffff;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (style > 0) {
                g.setColor(colorPairs[style - 1][0]);
                // The shadow is drawn first so the main colour lands over it.
                g.drawChar(c, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(color);
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            x += charWidth(c);
        }
        if (highlighted) {
            // x now sits w past the start, so the underline spans the drawn width on the line's
            // last pixel row.
            g.drawLine(x - w, y + h - 1, x - 1, y + h - 1);
        }
    }

    /**
     * Wraps s to width the way Game.wrapLines does and draws the lines as one block placed by
     * anchor. Returns the widest line's width << 10 | the block's height.
     */
    public int drawClipped(Graphics g, String s, int x, int y, int width, int anchor, boolean highlighted) {
        Vector lines = wrap(s, width);
        int h = getHeight();
        int height = lines.size() * h;
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        int widest = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // The vertical anchor was already applied to the whole block; each line gets only the
            // horizontal bits and TOP.
            drawString(g, line, x, y + i * h, (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP,
                    highlighted);
            widest = Math.max(widest, stringWidth(line));
        }
        // The height must stay below 1024 to be read back from the low 10 bits.
        return widest << 10 | height;
    }

    /**
     * Breaks at spaces; '|' and characters below 32 force a break; a word wider than width is
     * split. Lines are trimmed, and empty text gives no line.
     */
    private Vector wrap(String s, int width) {
        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        for (int i = 0; i <= s.length(); i++) {
            // A '|' past the end flushes the last line through the same break code.
            char c = i < s.length() ? s.charAt(i) : '|';
            // Spaces at the start of a line are skipped.
            if (c == ' ' && i == start) {
                start++;
            } else if (c <= ' ' || c == '|') {
                // While the pending text is too wide, it breaks at the last space seen. Failing
                // that, it is cut so that at least one character goes on the line.
                while (stringWidth(s.substring(start, i)) > width) {
                    if (space > start) {
                        lines.addElement(s.substring(start, space).trim());
                        start = space + 1;
                    } else {
                        int cut = i;
                        while (cut > start + 1 && stringWidth(s.substring(start, cut)) > width) {
                            cut--;
                        }
                        lines.addElement(s.substring(start, cut));
                        start = cut;
                    }
                    space = -1;
                }
                // Only a space moves the break point; any other break character ends the line. At
                // the end of the text an empty remainder adds no line, but an explicit '|' or line
                // end adds one even when empty.
                if (c == ' ') {
                    space = i;
                } else if (i < s.length() || start < i) {
                    lines.addElement(s.substring(start, i).trim());
                    start = i + 1;
                }
            }
        }
        return lines;
    }
}
