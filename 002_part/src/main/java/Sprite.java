/*
 * Sprite: graphics loaded from a binary data entry (modules, frames, animations,
 * palettes) and, for the fonts, a bitmap font drawn from glyph frames.
 *
 * DATA FORMAT (this class's own; read by load(byte[] data, int offset) from
 * data[offset]). All numbers are little-endian. u8 = 1 unsigned byte,
 * u16 = 2 bytes unsigned, s16 = 2 bytes signed (two's complement),
 * u32 = 4 bytes unsigned.
 *
 *   u8   P            palette count (at least 1)
 *   u8   I            image count of each palette (at least 1)
 *   P*I times, palette 0's images 0..I-1 first, then palette 1's, and so on:
 *     u32  len        byte length of the PNG that follows
 *     len  bytes      a complete PNG file (Image.createImage(data, off, len))
 *   u16  M            module count
 *   M times:
 *     u8   image      image index 0..I-1
 *     u16  x, u16 y   top-left of the module's rectangle in that image (pixels)
 *     u16  w, u16 h   size of the rectangle (pixels, at least 1)
 *   u16  F            frame count
 *   F times:
 *     u8   n          number of modules in the frame (0 = empty frame)
 *     n times, drawn in this order (later ones on top):
 *       u16  module   module index 0..M-1
 *       s16  dx       x of the module's top-left relative to the frame origin
 *       s16  dy       y of the module's top-left relative to the frame origin
 *   u16  A            animation count
 *   A times:
 *     u8   n          number of frames in the animation (at least 1)
 *     n times:
 *       u16  frame    frame index 0..F-1
 *       u8   ticks    how many animation updates the frame stays (at least 1)
 *   u8   K            font metrics length (0 for a sprite that is not a font)
 *   K bytes           fontMetrics: byte 0 = glyph height in pixels (the line
 *                     height); byte 1+f = advance width in pixels of glyph
 *                     frame f. A font has K = 1 + F.
 *
 * Palettes: palette p is the set of images I*p .. I*p+I-1 above. Every palette's
 * image i must have the size of palette 0's image i, because all palettes share
 * the same modules. A frame is drawn with the current palette (setPalette).
 *
 * Frame origin: paintFrame(g, f, x, y, ...) draws each module of frame f with its
 * top-left at (x + dx, y + dy). Frame bounds are the union of its modules'
 * rectangles. A glyph frame's origin is the top-left of its character cell.
 *
 * Two-part sprites: load(data, off, data2, off2, n) reads data as above, then
 * takes the first n palettes of the sprite at data2 (its images only; its
 * modules, frames, animations and metrics are skipped) and appends them as
 * palettes P .. P+n-1. data2 must have the same I and image sizes as data.
 *
 * CHAR MAP (byte[] given to the charMap field; shared by all fonts): byte c is
 * the glyph frame of character code c (0..255, ISO-8859-1). 0xFF, or a code at or
 * past the array's length, means no glyph: the character is neither drawn nor
 * advanced over. The space needs a glyph (an empty frame with an advance).
 *
 * TEXT MARKUP in drawn strings: '\n' starts a new line. '\u0001' followed by one
 * character p switches to palette p; p = '\u00ff' switches back to the palette
 * that was current when the drawing call began. Markup takes no width.
 */

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    /** Results of measure and wrapText, shared by all fonts: read them right after the call. */
    public static int measuredWidth;
    public static int lineHeight;
    /** [0] = line count; line i ends (exclusive) at [2i+1] and is [2i+2] pixels wide. */
    public static short[] lineBreaks;

    public int currentPalette;
    public int paletteCount;
    /** frames[f] = {module, dx, dy, module, dx, dy, ...} */
    public short[][] frames;
    public byte[] fontMetrics;
    public byte[] charMap;
    public int lineSpacing;

    /** 5 per module: image, x, y, w, h */
    short[] modules;
    /** anims[a] = {frame, ticks, frame, ticks, ...} */
    short[][] anims;
    int imageCount;
    /** PNG source of image i of palette p at [p * imageCount + i] */
    byte[][] pngData;
    int[] pngOff;
    int[] pngLen;
    Image[][] cache;
    private int basePalette;

    public Sprite() {
    }

    public void load(byte[] data, int off) {
        load(data, off, null, 0, 0);
    }

    public void load(byte[] data, int off, byte[] data2, int off2, int n) {
        int p = data[off++] & 0xff;
        imageCount = data[off++] & 0xff;
        paletteCount = p + n;
        cache = new Image[paletteCount][];
        pngData = new byte[paletteCount * imageCount][];
        pngOff = new int[pngData.length];
        pngLen = new int[pngData.length];
        off = readImages(data, off, 0, p * imageCount);
        modules = new short[5 * u16(data, off)];
        off += 2;
        for (int i = 0; i < modules.length; i += 5) {
            modules[i] = (short) (data[off++] & 0xff);
            for (int j = 1; j < 5; j++, off += 2) {
                modules[i + j] = (short) u16(data, off);
            }
        }
        frames = new short[u16(data, off)][];
        off += 2;
        for (int f = 0; f < frames.length; f++) {
            frames[f] = new short[3 * (data[off++] & 0xff)];
            for (int j = 0; j < frames[f].length; j++, off += 2) {
                frames[f][j] = (short) u16(data, off);
            }
        }
        anims = new short[u16(data, off)][];
        off += 2;
        for (int a = 0; a < anims.length; a++) {
            anims[a] = new short[2 * (data[off++] & 0xff)];
            for (int j = 0; j < anims[a].length; j += 2, off += 3) {
                anims[a][j] = (short) u16(data, off);
                anims[a][j + 1] = (short) (data[off + 2] & 0xff);
            }
        }
        fontMetrics = new byte[data[off++] & 0xff];
        System.arraycopy(data, off, fontMetrics, 0, fontMetrics.length);
        if (n > 0) {
            readImages(data2, off2 + 2, p * imageCount, n * imageCount);
        }
    }

    private int readImages(byte[] data, int off, int first, int count) {
        for (int i = first; i < first + count; i++) {
            pngLen[i] = u16(data, off) | u16(data, off + 2) << 16;
            pngData[i] = data;
            pngOff[i] = off + 4;
            off += 4 + pngLen[i];
        }
        return off;
    }

    private static int u16(byte[] data, int off) {
        return (data[off] & 0xff) | (data[off + 1] & 0xff) << 8;
    }

    /** Decodes the images of a palette; the module range arguments are not needed here. */
    public void buildCache(int palette, int first, int last, int unused) {
        cache[palette] = new Image[imageCount];
        for (int i = 0; i < imageCount; i++) {
            int k = palette * imageCount + i;
            cache[palette][i] = Image.createImage(pngData[k], pngOff[k], pngLen[k]);
        }
    }

    /** The two-part sprite keeps its sources from load, so only the palette is used. */
    public void buildCache(byte[] data, int off, byte[] data2, int off2, int palette, int a, int b, int n) {
        buildCache(palette, 0, -1, -1);
    }

    public void releasePngData() {
        pngData = null;
    }

    public void freeCache(int palette) {
        cache[palette] = null;
    }

    public void release() {
        cache = null;
        pngData = null;
    }

    public void releaseFrames() {
        frames = null;
        anims = null;
        modules = null;
    }

    public void setPalette(int palette) {
        currentPalette = palette;
    }

    public void paintModule(Graphics g, int module, int x, int y, int flags) {
        if (cache[currentPalette] == null) {
            buildCache(currentPalette, 0, -1, -1);
        }
        int m = module * 5;
        g.drawRegion(cache[currentPalette][modules[m]], modules[m + 1], modules[m + 2], modules[m + 3], modules[m + 4],
                0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void paintFrame(Graphics g, int frame, int x, int y, int flags, int a, int b) {
        short[] f = frames[frame];
        for (int i = 0; i < f.length; i += 3) {
            paintModule(g, f[i], x + f[i + 1], y + f[i + 2], 0);
        }
    }

    public void paintAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int a, int b) {
        paintFrame(g, anims[anim][aframe * 2], x, y, flags, a, b);
    }

    /** rect = {left, top, right, bottom} of the frame drawn at (x, y), in 8.8 fixed point. */
    public void getFrameRect(int[] rect, int frame, int x, int y, int flags, int a, int b) {
        short[] f = frames[frame];
        int l = 0, t = 0, r = 0, btm = 0;
        for (int i = 0; i < f.length; i += 3) {
            int m = f[i] * 5;
            if (i == 0 || f[i + 1] < l) l = f[i + 1];
            if (i == 0 || f[i + 2] < t) t = f[i + 2];
            if (i == 0 || f[i + 1] + modules[m + 3] > r) r = f[i + 1] + modules[m + 3];
            if (i == 0 || f[i + 2] + modules[m + 4] > btm) btm = f[i + 2] + modules[m + 4];
        }
        rect[0] = x + l << 8;
        rect[1] = y + t << 8;
        rect[2] = x + r << 8;
        rect[3] = y + btm << 8;
    }

    public int getAnimFrameCount(int anim) {
        return anims[anim].length / 2;
    }

    // ---- bitmap font ----

    private int glyph(char c) {
        if (c >= charMap.length || (charMap[c] & 0xff) == 0xff) {
            return -1;
        }
        return charMap[c] & 0xff;
    }

    /** Width of s[start, end) in pixels; markup takes none. */
    private int width(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c == '\u0001') {
                i++;
            } else if (glyph(c) >= 0) {
                w += fontMetrics[1 + glyph(c)] & 0xff;
            }
        }
        return w;
    }

    /** Draws s[start, end) from (x, y) top-left, stopping before index limit. */
    private void drawRange(Graphics g, String s, int start, int end, int x, int y, int limit) {
        for (int i = start; i < end && i < limit; i++) {
            char c = s.charAt(i);
            if (c == '\u0001') {
                c = s.charAt(++i);
                setPalette(c == '\u00ff' ? basePalette : c);
            } else if (glyph(c) >= 0) {
                paintFrame(g, glyph(c), x, y, 0, 0, 0);
                x += fontMetrics[1 + glyph(c)] & 0xff;
            }
        }
    }

    private static int alignX(int x, int w, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - w;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        return x;
    }

    private int alignY(int y, int lines, int anchor) {
        int h = lines * (fontMetrics[0] & 0xff) + (lines - 1) * lineSpacing;
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            return y - h;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        return y;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        basePalette = currentPalette;
        int n = splitLines(s, 0, s.length(), '\n', null);
        y = alignY(y, n, anchor);
        for (int start = 0; start <= s.length(); y += (fontMetrics[0] & 0xff) + lineSpacing) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            drawRange(g, s, start, end, alignX(x, width(s, start, end), anchor), y, end);
            start = end + 1;
        }
    }

    public void drawLines(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor);
    }

    public void drawWrapped(Graphics g, String s, short[] wrap, int x, int y, int firstLine, int lineCount, int anchor) {
        drawWrapped(g, s, wrap, x, y, firstLine, lineCount, anchor, s.length());
    }

    /** Draws lines firstLine.. of a wrapText result (lineCount -1 = to the end), no character from index limit on. */
    public void drawWrapped(Graphics g, String s, short[] wrap, int x, int y, int firstLine, int lineCount, int anchor,
            int limit) {
        basePalette = currentPalette;
        int last = lineCount < 0 || firstLine + lineCount > wrap[0] ? wrap[0] : firstLine + lineCount;
        y = alignY(y, last - firstLine, anchor);
        for (int i = firstLine; i < last; i++, y += (fontMetrics[0] & 0xff) + lineSpacing) {
            drawRange(g, s, lineStart(s, wrap, i), wrap[2 * i + 1], alignX(x, wrap[2 * i + 2], anchor), y, limit);
        }
    }

    private static int lineStart(String s, short[] wrap, int line) {
        if (line == 0) {
            return 0;
        }
        int start = wrap[2 * line - 1];
        char c = s.charAt(start);
        return c == ' ' || c == '\n' ? start + 1 : start;
    }

    public void measure(String s) {
        measuredWidth = 0;
        for (int start = 0; start <= s.length();) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            if (width(s, start, end) > measuredWidth) {
                measuredWidth = width(s, start, end);
            }
            start = end + 1;
        }
        lineHeight = fontMetrics[0] & 0xff;
    }

    public short[] wrapText(String s, int width) {
        return wrap(s, width, null);
    }

    /** ISO-8859-1 text with its own width for each line. */
    public short[] wrapText(byte[] text, int[] widths) {
        char[] c = new char[text.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = (char) (text[i] & 0xff);
        }
        return wrap(new String(c), 0, widths);
    }

    /** Breaks at '\n' and at spaces; a word wider than the line stays whole. At most 100 lines. */
    private short[] wrap(String s, int width, int[] widths) {
        short[] out = new short[201];
        int n = 0;
        int len = s.length();
        for (int start = 0; start < len && n < 100; n++) {
            int max = widths == null ? width : widths[n];
            int end = start, brk = -1, w = 0, brkW = 0;
            while (end < len) {
                char c = s.charAt(end);
                if (c == '\n') {
                    break;
                }
                if (c == '\u0001') {
                    end += 2;
                    continue;
                }
                if (c == ' ') {
                    brk = end;
                    brkW = w;
                }
                if (glyph(c) >= 0) {
                    w += fontMetrics[1 + glyph(c)] & 0xff;
                }
                if (w > max && brk > start) {
                    end = brk;
                    w = brkW;
                    break;
                }
                end++;
            }
            if (end > len) {
                end = len;
            }
            out[2 * n + 1] = (short) end;
            out[2 * n + 2] = (short) w;
            start = end < len ? end + 1 : end;
        }
        out[0] = (short) n;
        lineHeight = fontMetrics[0] & 0xff;
        return lineBreaks = out;
    }

    /** Counts the lines of s[start, end) split at sep; out (if given) gets each line's start. */
    public static int splitLines(String s, int start, int end, char sep, int[] out) {
        int n = 0;
        for (int i = start; i <= end; i++) {
            if (i == end || s.charAt(i) == sep) {
                if (out != null) {
                    out[n] = start;
                }
                n++;
                start = i + 1;
            }
        }
        return n;
    }
}
