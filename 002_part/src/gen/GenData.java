/*
 * Reads strings.txt and levels.txt and draws every other resource with Java2D, writing binary
 * files into the output directory. main runs the builders in turn. Each builder serialises its
 * data into byte arrays, and pack() bundles them into one indexed file. showTiles() writes a
 * single PNG instead. Sprite sheets go through Sheet: mod() reserves an image region paired with a
 * Painter, frame() and anim() record layouts by index, and bytes() renders every painter once per
 * palette and serialises the result. The static out path, set by main before any builder runs, is
 * the only shared state.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Builds the game's resources: packs (see GameCanvas openPack/getPackData), the string table,
 * the levels, placeholder sprites in Sprite's format, silent sounds and the /show_tiles PNG.
 * Usage: java GenData.java <input dir> <output dir>
 */
public class GenData {
    // gem colours 0-5, also the colours of the gem palettes
    static final int[] GEM = {0xE03030, 0x30B040, 0x3070E0, 0xE0C020, 0xA040D0, 0xF08020};
    /**
     * Output directory. pack() and showTiles() resolve their file names against it, so it must be
     * set before either runs.
     */
    static Path out;

    public static void main(String[] args) throws IOException {
        // Set before any AWT class is used, so fonts, images and Graphics2D work without a
        // display.
        System.setProperty("java.awt.headless", "true");
        Path in = Path.of(args[0]);
        out = Path.of(args[1]);
        // Created before any builder writes, since Files.write does not create missing parent
        // directories.
        Files.createDirectories(out);
        strings(Files.readAllLines(in.resolve("strings.txt"), StandardCharsets.UTF_8));
        levels(Files.readAllLines(in.resolve("levels.txt"), StandardCharsets.UTF_8));
        fontsAndTables();
        sounds();
        showTiles();
        sprites();
    }

    /** Pack: u16 LE offset count N, N u32 LE offsets from the end of the table, then the entries. */
    static void pack(String name, List<byte[]> entries) throws IOException {
        // Offsets count from the end of the table, so entry i starts at byte 2 + 4N + offset[i] of
        // the file and is offset[i+1] - offset[i] bytes long.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // There is one offset more than there are entries; the last marks the end of the last
        // entry. For example, entries of 3 and 5 bytes give N = 3 and offsets 0, 3, 8.
        int n = entries.size() + 1;
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so these two writes give the
        // little-endian u16 count.
        b.write(n);
        b.write(n >> 8);
        int off = 0;
        for (int i = 0; i < n; i++) {
            writeInt(b, off);
            // A null entry adds no bytes, so it reads back as an empty entry and later entries
            // keep their indices. The bounds check covers the extra trailing offset.
            if (i < entries.size() && entries.get(i) != null) {
                off += entries.get(i).length;
            }
        }
        // Entries follow in the same order as their offsets. Nulls are skipped to match their zero
        // lengths.
        for (byte[] e : entries) {
            if (e != null) {
                b.write(e);
            }
        }
        Files.write(out.resolve(name), b.toByteArray());
    }

    /**
     * Little-endian u32: byte i is v shifted right by 8*i, with the low 8 bits kept by write(int).
     * Negative values come out as two's complement, so -1 gives FF FF FF FF.
     */
    static void writeInt(ByteArrayOutputStream b, int v) {
        for (int i = 0; i < 4; i++) {
            b.write(v >> 8 * i);
        }
    }

    /**
     * Little-endian u16 of the low 16 bits. Negative values such as a frame offset of -16 become
     * F0 FF.
     */
    static void writeShort(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >> 8);
    }

    // ---------------------------------------------------------------- strings

    /** strings.txt: "id text" per line, ids 0.. in order. Entry 0 = texts with 0 ends, entry 1 = end offsets. */
    static void strings(List<String> lines) throws IOException {
        // Texts and their end offsets build up side by side and become entries 0 and 1 of pack s.
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteArrayOutputStream ends = new ByteArrayOutputStream();
        // The end table starts with the string count, followed by one u16 end offset per string.
        writeShort(ends, lines.size());
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int sp = line.indexOf(' ');
            // A line without a space is an id alone and gives an empty string. The id must equal
            // the zero-based line index; a blank line fails parseInt.
            if (Integer.parseInt(sp < 0 ? line : line.substring(0, sp)) != i) {
                throw new IllegalStateException("strings.txt: id out of order at line " + (i + 1));
            }
            // Latin-1 gives one byte per character. getBytes replaces characters outside Latin-1
            // with '?'.
            text.write((sp < 0 ? "" : line.substring(sp + 1)).getBytes(StandardCharsets.ISO_8859_1));
            text.write(0);
            // Each end offset includes the terminating 0. For example, lines "0 Hi" and "1 Go"
            // give ends 3 and 6, so string 1 occupies bytes 3 to 5.
            writeShort(ends, text.size());
        }
        pack("s", List.of(text.toByteArray(), ends.toByteArray()));
    }

    // ---------------------------------------------------------------- levels

    /** levels.txt: blocks "pack [colours]" + rows of cells; see the file's header. */
    static void levels(List<String> lines) throws IOException {
        // Levels whose header starts "d7" are puzzles and go to d7. A header of "d8" goes to d8,
        // and every other header goes to d9.
        List<byte[]> d7 = new ArrayList<>(), d8 = new ArrayList<>(), d9 = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Blank and '#' lines between blocks are skipped. A block is a header line plus all
            // following non-empty lines, and those lines become rows even if they start with '#'.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] head = line.split(" ");
            List<String> rows = new ArrayList<>();
            // This advances the outer index past the rows, so the next iteration starts at the
            // blank line or the end after the block.
            while (i + 1 < lines.size() && !lines.get(i + 1).isEmpty()) {
                rows.add(lines.get(++i));
            }
            boolean puzzle = head[0].equals("d7");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Width is the first row's length and height is the row count, one byte each, so both
            // must stay below 256. A header with no following rows throws here.
            b.write(rows.get(0).length());
            b.write(rows.size());
            // Non-puzzle blocks carry one extra byte, the second header word parsed as an integer.
            // For example, "d8 3" with rows ".." and "0x" gives the bytes 2, 2, 3, 255, 255, 0, 5.
            if (!puzzle) {
                b.write(Integer.parseInt(head[1]));
            }
            // Cells are written row by row, one byte each, in the order they appear in the text.
            for (String r : rows) {
                for (char c : r.toCharArray()) {
                    b.write(puzzle ? puzzleCell(c) : cell(c));
                }
            }
            (puzzle ? d7 : head[0].equals("d8") ? d8 : d9).add(b.toByteArray());
        }
        pack("d7", d7);
        pack("d8", d8);
        pack("d9", d9);
    }

    /**
     * Unknown characters throw, so a typo in levels.txt stops generation.
     */
    static int cell(char c) {
        switch (c) {
            case '.': return 255;
            case 'x': return 5;
            case 'y': return 6;
            case 'z': return 7;
            case 'e': return 20;
            case '#': return 26;
            default:
                if (c >= '0' && c <= '4') {
                    return c - '0';
                }
                throw new IllegalArgumentException("level cell " + c);
        }
    }

    /**
     * Letters a to f map to 0 to 5 (for example 'c' gives 2), '.' maps to 25 and '#' to 26.
     * Anything else throws.
     */
    static int puzzleCell(char c) {
        if (c >= 'a' && c <= 'f') {
            return c - 'a';
        }
        if (c == '.') {
            return 25;
        }
        if (c == '#') {
            return 26;
        }
        throw new IllegalArgumentException("puzzle cell " + c);
    }

    // ---------------------------------------------------------------- /d1

    static final int[] TEXT_COLORS = {0xFFFFFF, 0xFFE040, 0x90FF90, 0x90D0FF};

    /**
     * The d1 entries are found by position: fonts at 0, 1, 3 and 4, empty entry 2, character map
     * 5, help demo 6, targets 7, energy 8 and sine table 9.
     */
    static void fontsAndTables() throws IOException {
        List<byte[]> e = new ArrayList<>();
        e.add(font(new Font("DejaVu Sans", Font.PLAIN, 10)));
        e.add(font(new Font("DejaVu Sans", Font.BOLD, 12)));
        e.add(null);
        e.add(font(new Font("DejaVu Sans", Font.BOLD, 11)));
        e.add(font(new Font("DejaVu Sans", Font.BOLD, 14)));
        // Maps each byte value to a glyph frame. ASCII 32 to 126 map to c - 32, matching font()'s
        // frame order, so 'A' (65) gives 33. Every other byte maps to 0xFF.
        byte[] map = new byte[256];
        for (int c = 0; c < 256; c++) {
            map[c] = (byte) (c >= 32 && c < 127 ? c - 32 : 0xFF);
        }
        e.add(map);
        e.add(helpDemo());
        // target score and energy budget of campaign level L at index 1+L; index 0 is unused
        ByteArrayOutputStream target = new ByteArrayOutputStream(), energy = new ByteArrayOutputStream();
        for (int i = 0; i <= 64; i++) {
            // Indexes 0 and 1 both get 300, index 2 gets 330 and index 64 gets 2190. Every energy
            // value is 120. Each table holds 65 u32 values.
            writeInt(target, 300 + 30 * Math.max(i - 1, 0));
            writeInt(energy, 120);
        }
        e.add(target.toByteArray());
        e.add(energy.toByteArray());
        // 181 values: sine of 0..180 degrees in 8.8 fixed point (no reader is visible in GameCanvas)
        ByteArrayOutputStream sine = new ByteArrayOutputStream();
        for (int i = 0; i <= 180; i++) {
            // Values are rounded to the nearest integer: 30 degrees gives 128 and 90 degrees gives
            // 256. The table is 362 bytes.
            writeShort(sine, (int) Math.round(Math.sin(Math.toRadians(i)) * 256));
        }
        e.add(sine.toByteArray());
        pack("d1", e);
    }

    /** Glyphs for ASCII 32..126 in frames 0..94, one palette per text colour. */
    static byte[] font(Font f) throws IOException {
        // The metrics are measured on a throwaway 1x1 image; only the font's sizes are needed from
        // it.
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(f);
        // Line height is ascent plus descent, with no leading.
        int h = fm.getAscent() + fm.getDescent();
        Sheet s = new Sheet(TEXT_COLORS.length);
        // Byte 0 holds the line height. Bytes 1 to 95 hold the advance widths of characters 32 to
        // 126, at index c - 31.
        s.metrics = new byte[96];
        s.metrics[0] = (byte) h;
        for (int c = 32; c < 127; c++) {
            String ch = String.valueOf((char) c);
            // One extra pixel leaves room for the shadow drawn one pixel to the right.
            int w = fm.charWidth(c) + 1;
            s.metrics[c - 31] = (byte) w;
            // Space gets an empty frame, so the frame index stays c - 32 for all 95 characters.
            if (c == ' ') {
                s.frame();
                continue;
            }
            // A black copy offset by (1,1) lies under the coloured glyph as a drop shadow. Palette
            // p uses TEXT_COLORS[p], so each of the four palettes renders the same glyphs in one
            // colour. Frames are anchored at their top-left.
            s.frame(s.mod(w, h, (g, p) -> {
                g.setFont(f);
                g.setColor(Color.BLACK);
                g.drawString(ch, 1, fm.getAscent() + 1);
                g.setColor(new Color(TEXT_COLORS[p]));
                g.drawString(ch, 0, fm.getAscent());
            }), 0, 0);
        }
        return s.bytes();
    }

    /**
     * Help page demo, records of {count, count x (gem, frame, dx, dy)}: a gem in the top row is
     * swapped with the one below it, completing three of a kind, which blink and vanish.
     */
    static byte[] helpDemo() {
        // Each row is {colour, x, y}, forming a 3x2 grid at x -100, 0, 100 and y -50, 50. The top
        // row has colours 2, 3, 0 and the bottom row 0, 0, 1.
        int[][] gems = {{2, -100, -50}, {3, 0, -50}, {0, 100, -50}, {0, -100, 50}, {0, 0, 50}, {1, 100, 50}};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // There are 64 ticks, one record per tick.
        for (int t = 0; t < 64; t++) {
            List<int[]> shown = new ArrayList<>();
            for (int k = 0; k < 6; k++) {
                int x = gems[k][1], y = gems[k][2];
                // From tick 16 the top-right gem moves down and the bottom-right gem moves up, 10
                // px per tick for 10 ticks. They finish trading rows at tick 26. At tick 20, for
                // example, the step is 4, so they sit at y -10 and y 10.
                if (t >= 16 && (k == 2 || k == 5)) {
                    int step = Math.min(t - 16, 10);
                    y += (k == 2 ? 10 : -10) * step;
                }
                // After the swap the bottom row holds gems 3, 4 and 2, all of colour 0.
                boolean matched = k == 2 || k == 3 || k == 4;
                // Matched gems are hidden on odd ticks 27 to 39, which makes them blink, and on
                // every tick from 40. Records therefore hold 6 gems before the swap completes, 3
                // or 6 while blinking, and 3 at the end.
                if (matched && t >= 26 && (t >= 40 || t % 2 == 1)) {
                    continue;
                }
                shown.add(new int[] {gems[k][0], 0, x, y});
            }
            // The count comes first, then four bytes per gem, with frame always 0. Negative
            // coordinates are written as their two's complement low byte, so -100 becomes 0x9C.
            b.write(shown.size());
            for (int[] g : shown) {
                for (int v : g) {
                    b.write(v);
                }
            }
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- sounds, /show_tiles

    /** 29 silent WAVs: 0.1 s of 8 kHz 8-bit mono PCM. */
    static void sounds() throws IOException {
        // 800 samples at 8000 Hz, one byte each, last 0.1 s.
        int n = 800;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size counts everything after this field: 4 bytes for "WAVE", 24 for the fmt
        // chunk with its header, 8 for the data header, then n samples.
        writeInt(b, 36 + n);
        b.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        // The fmt chunk is 16 bytes: format 1 (PCM), 1 channel, 8000 samples/s, 8000 bytes/s,
        // block align 1 and 8 bits per sample.
        writeInt(b, 16);
        writeShort(b, 1);
        writeShort(b, 1);
        writeInt(b, 8000);
        writeInt(b, 8000);
        writeShort(b, 1);
        writeShort(b, 8);
        b.write("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(b, n);
        for (int i = 0; i < n; i++) {
            // 8-bit WAV samples are unsigned, so 128 is the zero level.
            b.write(128);
        }
        List<byte[]> e = new ArrayList<>();
        // This makes 29 identical entries; each toByteArray call returns a new array.
        for (int i = 0; i < 29; i++) {
            e.add(b.toByteArray());
        }
        pack("snd", e);
    }

    /** The '#' button: 31x30, only the lower 22 px show. */
    static void showTiles() throws IOException {
        // The image is ARGB, so unpainted pixels stay transparent.
        BufferedImage img = new BufferedImage(31, 30, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        // Four gem-coloured ovals sit in a 2x2 grid, with columns at x 4 and 16 and rows at y 8
        // and 19. They lie inside the white frame from (1,8) to (29,29), and rows 0 to 7 stay
        // empty.
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(GEM[i]));
            g.fillOval(4 + i % 2 * 12, 8 + i / 2 * 11, 11, 10);
        }
        g.setColor(Color.WHITE);
        g.drawRect(1, 8, 28, 21);
        Files.write(out.resolve("show_tiles"), png(img));
    }

    /** Drawing without antialiasing keeps few colours, so png() can write a small palette image. */
    static Graphics2D graphics(BufferedImage img) {
        return img.createGraphics();
    }

    /**
     * Writes an 8-bit indexed PNG when the image has at most 256 distinct colours. Otherwise it
     * writes the ARGB image unchanged.
     */
    static byte[] png(BufferedImage img) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        int[] argb = img.getRGB(0, 0, w, h, null, 0, w);
        List<Integer> colors = new ArrayList<>();
        byte[] index = new byte[argb.length];
        // The scan stops once a 257th colour is found; the partial index array and the colour list
        // are then ignored.
        for (int i = 0; i < argb.length && colors.size() <= 256; i++) {
            // Fully transparent pixels collapse to 0 whatever their RGB, so they all share one
            // palette entry.
            int c = argb[i] >>> 24 == 0 ? 0 : argb[i];
            // The first-seen order, scanning rows from the top-left, decides each colour's index.
            int k = colors.indexOf(c);
            if (k < 0) {
                k = colors.size();
                colors.add(c);
            }
            // The byte cast keeps indices 128 to 255 as the unsigned pixel values of the byte
            // raster.
            index[i] = (byte) k;
        }
        BufferedImage small = img;
        if (colors.size() <= 256) {
            int[] cmap = colors.stream().mapToInt(Integer::intValue).toArray();
            // Each palette entry carries its own alpha (hasAlpha is true and there is no
            // transparent index). For example, a bordered box on a transparent background gives a
            // 3-entry palette.
            IndexColorModel cm = new IndexColorModel(8, cmap.length, cmap, 0, true, -1, DataBuffer.TYPE_BYTE);
            small = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, cm);
            // The whole index array is copied into the raster as one row-major w x h block.
            small.getRaster().setDataElements(0, 0, w, h, index);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(small, "png", b);
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- sprites

    static final int P8 = 8; // palettes of the sprites that change with the screen (city)

    /**
     * Each pack's entry order is its index scheme. Null entries keep later indices in place as
     * empty entries.
     */
    static void sprites() throws IOException {
        List<byte[]> e = new ArrayList<>();
        e.add(keyBar());
        e.add(splash());
        e.add(logo("WELCOME"));
        e.add(logo("MATCH 3"));
        // d14 holds the key bar at 0, the splash at 1, and the two logos at 2 and 3.
        pack("d14", e);

        e = new ArrayList<>();
        e.add(gemPop());
        e.add(null);
        e.add(null);
        e.add(bomb());
        pack("d12", e);

        pack("d2", uiSprites());

        e = new ArrayList<>();
        // d3 holds six single-frame number icons 1 to 6 and then a "?" icon, each in its own
        // entry.
        for (int i = 0; i < 6; i++) {
            e.add(icons(1, 32, String.valueOf(i + 1), 0x4060A0));
        }
        e.add(icons(1, 32, "?", 0x606060));
        pack("d3", e);
        // d4 is one sheet of seven icons, with the hue stepping 45 degrees per frame.
        pack("d4", List.of(icons(7, 40, "TSQLPMH", 0x805020)));
        pack("d5", gameSprites());

        // For each city i from 0 to 7, pack i<i> gets one large icon and pack c<i+1> gets the city
        // sprites, both using hue step i.
        for (int i = 0; i < 8; i++) {
            pack("i" + i, List.of(icons(1, 120, String.valueOf(i + 1), tint(0x3080C0, i))));
            pack("c" + (i + 1), citySprites(i));
        }
        pack("world", worldSprites());
    }

    /** Rotates the hue by 45 degrees per palette step. */
    static int tint(int rgb, int p) {
        // Hue is a fraction of a full turn, so adding p/8 gives 45 degrees per step. HSBtoRGB
        // discards the integer part of the hue, so p = 8 wraps back to the start. The mask clears
        // the alpha byte that HSBtoRGB sets.
        float[] hsb = Color.RGBtoHSB(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, null);
        return Color.HSBtoRGB(hsb[0] + p / 8f, hsb[1], hsb[2]) & 0xFFFFFF;
    }

    /** A filled box with a darker border and an optional centred label; colour tinted per palette. */
    static Painter box(int w, int h, int rgb, String label) {
        // Palette p shifts the hue by p steps, so a sheet with P8 palettes gets eight hue variants
        // of the same box. The border is drawn at w-1 and h-1 so it stays inside the module.
        return (g, p) -> {
            Color c = new Color(tint(rgb, p));
            g.setColor(c);
            g.fillRect(0, 0, w, h);
            g.setColor(c.darker());
            g.drawRect(0, 0, w - 1, h - 1);
            label(g, w, h, label);
        };
    }

    static void label(Graphics2D g, int w, int h, String label) {
        if (label != null) {
            // The font size follows the height, clamped to 8 to 14: h 18 gives 14, h 16 gives 12
            // and h 9 gives 8.
            g.setFont(new Font("DejaVu Sans", Font.BOLD, Math.max(8, Math.min(h - 4, 14))));
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Color.WHITE);
            // The text is centred horizontally by its measured width. Vertically, its line box is
            // centred and the baseline placed at its ascent.
            g.drawString(label, (w - fm.stringWidth(label)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
        }
    }

    /** A frame of one box centred on the origin. */
    static int centred(Sheet s, int w, int h, int rgb, String label) {
        // Returns the new frame's index, as frame() does.
        return s.frame(s.mod(w, h, box(w, h, rgb, label)), -w / 2, -h / 2);
    }

    static Painter outline(int w, int h, int rgb, int thick) {
        return (g, p) -> {
            g.setColor(new Color(tint(rgb, p)));
            g.setStroke(new BasicStroke(thick));
            // The stroke is centred on the path, so insetting by thick/2 keeps it inside the
            // module. For thick 4 on width 40, the rectangle runs from x 2 to 38 and the stroke
            // covers 0 to 40.
            g.drawRect(thick / 2, thick / 2, w - thick, h - thick);
        };
    }

    /** A full-screen backdrop: 16 horizontal bands from rgb to black, plus a few round spots. */
    static Painter backdrop(int w, int h, int rgb) {
        return (g, p) -> {
            Color c = new Color(tint(rgb, p));
            for (int i = 0; i < 16; i++) {
                // The brightness factor falls from 1 in the top band to 0.25 in the bottom band (1
                // - 15/20).
                float f = 1 - i / 20f;
                g.setColor(new Color((int) (c.getRed() * f), (int) (c.getGreen() * f), (int) (c.getBlue() * f)));
                // Each band starts at i*h/16 and is one pixel taller than h/16, so integer
                // rounding leaves no gaps. With h 298, band 15 starts at 279 and is 19 tall,
                // reaching 298.
                g.fillRect(0, i * h / 16, w, h / 16 + 1);
            }
            g.setColor(new Color(tint(rgb, p)).brighter());
            for (int i = 0; i < 6; i++) {
                // Spot positions wrap by the module size; for 240x298, spot 5 sits at (205, 37).
                g.drawOval(i * 41 % w, i * 67 % h, 30, 30);
            }
        };
    }

    /**
     * Frame i is a size x size*3/4 box with the hue stepped by i. Its label is the i-th character
     * of labels, repeating the last character when labels is shorter. The sheet has one palette.
     */
    static byte[] icons(int n, int size, String labels, int rgb) throws IOException {
        Sheet s = new Sheet(1);
        for (int i = 0; i < n; i++) {
            centred(s, size, size * 3 / 4, tint(rgb, i), labels.substring(Math.min(i, labels.length() - 1), Math.min(i + 1, labels.length())));
        }
        return s.bytes();
    }

    /** Adds count animations, each running through frames first.. in a loop, length frames long. */
    static void loops(Sheet s, int count, int first, int frames, int length) {
        // For example, first 0, frames 8 and length 45 give 0 to 7 five times, then 0 to 4.
        for (int a = 0; a < count; a++) {
            int[] f = new int[length];
            for (int i = 0; i < length; i++) {
                f[i] = first + i % frames;
            }
            s.anim(f);
        }
    }

    /** Gem shape of colour c, centred in a size x size square. */
    static void gem(Graphics2D g, int c, int size, int rgb) {
        // o centres the shape in a 32x32 area whose coordinates are fixed; size 26 gives o = 3.
        int o = (32 - size) / 2;
        g.setColor(new Color(rgb));
        switch (c) {
            case 0: g.fillOval(o, o, size, size); break;
            case 1: g.fillRect(o + 1, o + 1, size - 2, size - 2); break;
            case 2: g.fillPolygon(new int[] {16, 16 + size / 2, 16, 16 - size / 2}, new int[] {o, 16, o + size, 16}, 4); break;
            case 3: g.fillPolygon(new int[] {16, o + size, o}, new int[] {o, o + size, o + size}, 3); break;
            case 4: g.fillRoundRect(o, o + size / 6, size, size * 2 / 3, 8, 8); break;
            // Colours 5 and above all use this last shape.
            default: g.fillPolygon(new int[] {o, 16, o + size, 16}, new int[] {16 - size / 4, o, 16 - size / 4, o + size}, 4); break;
        }
        g.setColor(Color.WHITE);
        // The white highlight sits at a fixed spot whatever the shape's size.
        g.fillOval(12, 10, 4, 4);
    }

    static byte[] keyBar() throws IOException {
        // touch zones (GameCanvas touch code): left soft, up, right soft, fire, left, down, right
        int[][] zone = {{0, 0, 60, 24}, {60, 0, 60, 24}, {120, 0, 60, 24}, {180, 0, 60, 50}, {0, 24, 60, 26}, {60, 24, 60, 26}, {120, 24, 60, 26}};
        String[] names = {"L", "^", "R", "OK", "<", "v", ">"};
        // frame pairs (highlight, pressed) in zone order
        int[] pair = {10, 2, 12, 14, 6, 4, 8};
        Sheet s = new Sheet(1);
        // Frame 0 draws the whole 240x50 bar. Each zone shows a plate inset by 2 px with its name
        // centred on it.
        s.frame(s.mod(240, 50, (g, p) -> {
            g.setColor(new Color(0x202830));
            g.fillRect(0, 0, 240, 50);
            for (int i = 0; i < 7; i++) {
                int[] z = zone[i];
                g.setColor(new Color(0x405060));
                g.fillRect(z[0] + 2, z[1] + 2, z[2] - 4, z[3] - 4);
                // create() with a rectangle returns a Graphics translated to the zone and clipped
                // to it, so label() centres the name within the zone.
                Graphics2D t = (Graphics2D) g.create(z[0], z[1], z[2], z[3]);
                label(t, z[2], z[3], names[i]);
            }
        }), 0, 0);
        // Frame 1 is empty.
        s.frame();
        // The array is indexed by frame number. The pair values with their +1 partners fill 2 to
        // 15 exactly once, so zone 0 owns frame 10 (outline) and frame 11 (pressed box).
        int[][] frames = new int[16][];
        for (int i = 0; i < 7; i++) {
            int[] z = zone[i];
            // Each triple places the module at the zone's top-left corner.
            frames[pair[i]] = new int[] {s.mod(z[2], z[3], outline(z[2], z[3], 0xFFFF80, 2)), z[0], z[1]};
            frames[pair[i] + 1] = new int[] {s.mod(z[2], z[3], box(z[2], z[3], 0xA0A040, names[i])), z[0], z[1]};
        }
        // Appending frames 2 to 15 in order after frames 0 and 1 makes the returned frame indices
        // equal the array indices.
        for (int i = 2; i < 16; i++) {
            s.frame(frames[i]);
        }
        return s.bytes();
    }

    static byte[] splash() throws IOException {
        Sheet s = new Sheet(1);
        // One backdrop module is shared by all frames, so the image stores it only once.
        int bg = s.mod(240, 298, backdrop(240, 298, 0x203060));
        int dot = s.mod(12, 12, (g, p) -> gem(g, 0, 12, GEM[3]));
        for (int i = 0; i < 48; i++) {
            // There are 48 frames, with the dot stepping 4 px right from x 20 to 208 at y 250.
            s.frame(bg, 0, 0, dot, 20 + i * 4, 250);
        }
        return s.bytes();
    }

    static byte[] logo(String text) throws IOException {
        Sheet s = new Sheet(1);
        // The box is labelled with the logo text.
        int m = s.mod(160, 40, box(160, 40, 0x304080, text));
        int dot = s.mod(8, 8, box(8, 8, 0xFFFFFF, null));
        int[] a = new int[24];
        for (int i = 0; i < 24; i++) {
            // The dot slides under the box from x -80 to 72; for i = 12 it sits at -80 + 1824/23 =
            // -1. The box spans -80 to 80 and -20 to 20, so the origin is the logo's centre.
            a[i] = s.frame(m, -80, -20, dot, -80 + i * 152 / 23, 24);
        }
        s.anim(a);
        return s.bytes();
    }

    /** gem pop: palette = gem colour; anim 0 shrinks, anim 1 sparkles */
    static byte[] gemPop() throws IOException {
        // There are six palettes. Palette p paints shape p in GEM[p], so the palette chooses the
        // colour, not the frame.
        Sheet s = new Sheet(6);
        for (int i = 0; i < 4; i++) {
            // The sizes are 28, 21, 14 and 7.
            int size = 28 - i * 7;
            s.frame(s.mod(32, 32, (g, p) -> gem(g, p, size, GEM[p])), -16, -16);
        }
        s.anim(0, 1, 2, 3);
        s.anim(3, 2, 3, 2);
        return s.bytes();
    }

    /** bomb, and the gem flying to the colour counter: palette = gem colour (the fuse) */
    static byte[] bomb() throws IOException {
        Sheet s = new Sheet(6);
        for (int i = 0; i < 4; i++) {
            // The diameters are 20, 24, 28 and 32. The fuse colour comes from the palette.
            int r = 20 + i * 4;
            s.frame(s.mod(r, r, (g, p) -> {
                g.setColor(Color.DARK_GRAY);
                g.fillOval(0, 0, r, r);
                g.setColor(new Color(GEM[p]));
                g.fillOval(r / 2 - 2, 0, 5, 5);
            }), -r / 2, -r / 2);
        }
        s.anim(0, 1, 2, 3);
        // Anim 1 runs for 12 ticks, growing and shrinking twice.
        s.anim(0, 1, 2, 3, 2, 1, 0, 1, 2, 3, 2, 1);
        return s.bytes();
    }

    /**
     * The list order is the /d2 entry numbering.
     */
    static List<byte[]> uiSprites() throws IOException {
        List<byte[]> e = new ArrayList<>();
        // 0 title background, 1 screen background (palette per screen)
        for (int pal : new int[] {1, P8}) {
            Sheet s = new Sheet(pal);
            s.frame(s.mod(240, 298, backdrop(240, 298, pal == 1 ? 0x402060 : 0x205070)), 0, 0);
            e.add(s.bytes());
        }
        // 2: frames 0 and 1 give sizes, frame 2 slider
        Sheet s = new Sheet(1);
        centred(s, 32, 32, 0x406080, null);
        centred(s, 32, 32, 0x406080, null);
        centred(s, 100, 16, 0x406080, ">>");
        e.add(s.bytes());
        // 3 banner animation, 4 banner frames, 5 scene frames
        s = new Sheet(1);
        // This anim holds frame 0 for a single tick.
        s.anim(centred(s, 200, 40, 0x604020, null));
        e.add(s.bytes());
        s = new Sheet(1);
        centred(s, 200, 30, 0x604020, null);
        centred(s, 200, 16, 0x806040, null);
        e.add(s.bytes());
        s = new Sheet(1);
        for (int i = 0; i < 8; i++) {
            // Frame 0 is 120x40 and unlabelled. Frames 1 to 7 are 60x20, labelled 0 to 6.
            centred(s, i == 0 ? 120 : 60, i == 0 ? 40 : 20, 0x604020, i == 0 ? null : String.valueOf(i - 1));
        }
        e.add(s.bytes());
        e.add(uiKit());
        e.add(uiOverlay());
        // 8 band decorations: looping animations, periods from the code
        s = new Sheet(1);
        // One 4x4 dot module is placed by eight frames at x -100 to 96, 28 px apart.
        int dot = s.mod(4, 4, box(4, 4, 0xFFFFC0, null));
        for (int i = 0; i < 8; i++) {
            s.frame(dot, -100 + i * 28, 0);
        }
        int[] period = {45, 45, 45, 45, 45, 56, 45, 45, 45, 50, 50, 48, 49, 49, 45, 45, 45, 45, 45};
        for (int length : period) {
            // There are 19 animations, each cycling frames 0 to 7 for its listed length; 56 ticks
            // gives exactly seven cycles.
            loops(s, 1, 0, 8, length);
        }
        e.add(s.bytes());
        // 9 and 10: menu highlight bar; 10 adds palettes 1 and 2 to 9
        for (int[] colors : new int[][] {{0x305080}, {0xC08020, 0x30A040}}) {
            s = new Sheet(colors.length);
            s.frame(s.mod(210, 20, (g, p) -> {
                g.setColor(new Color(colors[p]));
                g.fillRoundRect(0, 0, 210, 20, 8, 8);
            }), -105, -10);
            e.add(s.bytes());
        }
        e.add(arrows());
        e.add(softKeys());
        e.add(cursor());
        // 14 effects, palettes 0 and 1
        s = new Sheet(2);
        for (int i = 0; i < 6; i++) {
            // Radii run from 6 to 26. Palette 0 is white and palette 1 is yellow.
            int r = 6 + i * 4;
            s.frame(s.mod(r, r, (g, p) -> {
                g.setColor(p == 0 ? Color.WHITE : Color.YELLOW);
                g.drawOval(0, 0, r - 1, r - 1);
                g.drawLine(r / 2, 0, r / 2, r);
                g.drawLine(0, r / 2, r, r / 2);
            }), -r / 2, -r / 2);
        }
        // Three identical six-tick loops run over frames 0 to 5.
        loops(s, 3, 0, 6, 6);
        e.add(s.bytes());
        // 15 falling particles, 16 bonus effect
        s = new Sheet(1);
        dot = s.mod(4, 4, box(4, 4, 0xFFFFFF, null));
        for (int i = 0; i < 8; i++) {
            // Three placements of one dot, whose y steps by 4, 5 and 3 per frame.
            s.frame(dot, -10, i * 4, dot, 8, i * 5, dot, 0, i * 3);
        }
        loops(s, 1, 0, 8, 8);
        e.add(s.bytes());
        s = new Sheet(1);
        for (int i = 0; i < 8; i++) {
            // The boxes grow from 16 to 44 px.
            centred(s, 16 + i * 4, 16 + i * 4, 0xE0C020, null);
        }
        loops(s, 1, 0, 8, 8);
        e.add(s.bytes());
        // 17 and 18: rating stars; 19 and 20: horizontal rule (18 and 20 add two palettes each)
        for (int pal : new int[] {1, 2}) {
            s = new Sheet(pal);
            int empty = s.mod(14, 14, (g, p) -> {
                g.setColor(Color.GRAY);
                g.drawOval(1, 1, 12, 12);
            });
            int full = s.mod(14, 14, (g, p) -> {
                g.setColor(p == 0 ? Color.YELLOW : Color.ORANGE);
                g.fillOval(1, 1, 12, 12);
            });
            // Frame k shows k filled stars out of five, 16 px apart, so frame 3 is full, full,
            // full, empty, empty. Each star is a (module, dx, dy) triple with dy left at 0.
            for (int k = 0; k <= 5; k++) {
                int[] f = new int[15];
                for (int i = 0; i < 5; i++) {
                    f[i * 3] = i < k ? full : empty;
                    f[i * 3 + 1] = i * 16;
                }
                s.frame(f);
            }
            e.add(s.bytes());
        }
        for (int pal : new int[] {1, 2}) {
            s = new Sheet(pal);
            s.frame(s.mod(230, 2, box(230, 2, 0xC0C0C0, null)), -115, 0);
            e.add(s.bytes());
        }
        // 21 title build-up, frames 0-10
        s = new Sheet(1);
        for (int i = 0; i <= 10; i++) {
            // Widths run from 20 to 180 in 16 px steps.
            centred(s, 20 + i * 16, 24, 0x806020, null);
        }
        e.add(s.bytes());
        return e;
    }

    /** /d2 6: boxes, bands, side frames, HUD buttons, progress bar (positions from the draw calls). */
    static byte[] uiKit() throws IOException {
        // Frames 0 to 2 are empty so that the following frames keep their numbers.
        Sheet s = new Sheet(P8);
        int panel = 0x304060;
        s.frame();
        s.frame();
        s.frame();
        centred(s, 230, 200, panel, null); // 3 plain box at (120,149)
        centred(s, 150, 240, panel, null); // 4 scene box at (120,157)
        s.frame(s.mod(56, 18, box(56, 18, 0x506080, null)), -116, 128); // 5 wide upper button, at (120,153)
        s.frame(s.mod(45, 18, box(45, 18, 0x506080, null)), 46, 140); // 6 lower button, at (120,141)
        s.frame(s.mod(116, 30, box(116, 30, 0x506080, null)), -118, -152); // 7 top-left panel under the HUD counters
        s.frame(s.mod(45, 18, box(45, 18, 0x506080, null)), 46, 140); // 8
        // Each band spans 240 px starting at -120. Heights are listed in frame order.
        int[] band = {34, 34, 6, 4, 4, 16, 16}; // frames 9..15
        for (int h : band) {
            s.frame(s.mod(240, h, box(240, h, 0x405880, null)), -120, 0);
        }
        s.frame(s.mod(5, 10, box(5, 10, 0x6080B0, null)), -120, 0); // 16 left side
        s.frame(s.mod(5, 10, box(5, 10, 0x6080B0, null)), 115, 0); // 17 right side
        s.frame(s.mod(5, 10, box(5, 10, 0x80A0D0, null)), -120, 0); // 18
        s.frame(s.mod(5, 10, box(5, 10, 0x80A0D0, null)), 115, 0); // 19
        int body = s.mod(200, 9, box(200, 9, 0x40C040, null));
        // Bar backs end past the longest fill (x 22, 111/119/191 px, 3 px end cap), clear of the text at the right.
        s.frame(s.mod(125, 13, box(125, 13, 0x202020, null)), -100, 141); // 20 bar back (119 px), drawn at (120,142)
        s.frame(body, 0, 0); // 21 bar body, drawn at (22,285)
        s.frame(s.mod(10, 9, box(10, 9, 0x40C040, null)), 0, 0); // 22 left cap
        s.frame(s.mod(3, 9, box(3, 9, 0x80FF80, null)), 0, 0); // 23 end cap
        // Widths run from 1 to 10 px.
        for (int i = 1; i <= 10; i++) {
            s.frame(s.mod(i, 9, box(i, 9, 0x40C040, null)), 0, 0); // 24-33 short bars
        }
        s.frame(s.mod(14, 14, box(14, 14, 0xC0A040, null)), 0, 0); // 34 counter icon at (16,5)
        s.frame(s.mod(117, 13, box(117, 13, 0x202020, null)), -100, 141); // 35 bar back (111 px)
        s.frame(s.mod(200, 9, box(200, 9, 0x4080E0, null)), 0, 0); // 36
        s.frame(s.mod(197, 13, box(197, 13, 0x202020, null)), -100, 141); // 37 bar back (191 px)
        s.frame(s.mod(200, 9, box(200, 9, 0xE08040, null)), 0, 0); // 38
        s.frame(s.mod(240, 4, box(240, 4, 0x405880, null)), -120, 0); // 39
        s.frame(s.mod(240, 4, box(240, 4, 0x405880, null)), -120, 0); // 40
        return s.bytes();
    }

    /** /d2 7: outlines drawn over /d2 6 frames 3-8. */
    static byte[] uiOverlay() throws IOException {
        // Frames 3 to 8 use the same numbering and offsets as uiKit, so each outline lies on its
        // box. Frames 0 to 2 are empty.
        Sheet s = new Sheet(P8);
        s.frame();
        s.frame();
        s.frame();
        s.frame(s.mod(230, 200, outline(230, 200, 0x90B0E0, 2)), -115, -100);
        s.frame(s.mod(150, 240, outline(150, 240, 0x90B0E0, 2)), -75, -120);
        s.frame(s.mod(56, 18, outline(56, 18, 0xFFFFFF, 1)), -116, 128);
        s.frame(s.mod(45, 18, outline(45, 18, 0xFFFFFF, 1)), 46, 140);
        // 7 is painted again before each counter text is drawn, so it is opaque
        s.frame(s.mod(116, 30, box(116, 30, 0x506080, null)), -118, -152);
        s.frame(s.mod(45, 18, outline(45, 18, 0xFFFFFF, 1)), 46, 140);
        return s.bytes();
    }

    /** /d2 11: arrows up, down, left, right in frames 0-3 and, moved out, 4-7; busy frames 8, 9; page arrows in anims 6-8. */
    static byte[] arrows() throws IOException {
        Sheet s = new Sheet(1);
        // These are the points of three-point triangles in 13x13 modules: up, down, left, right.
        int[][] xs = {{0, 6, 12}, {0, 12, 6}, {12, 12, 0}, {0, 0, 12}};
        int[][] ys = {{10, 0, 10}, {0, 0, 10}, {0, 12, 6}, {0, 12, 6}};
        int[] mods = new int[4];
        for (int i = 0; i < 4; i++) {
            int k = i;
            mods[i] = s.mod(13, 13, (g, p) -> {
                g.setColor(Color.WHITE);
                g.fillPolygon(xs[k], ys[k], 3);
            });
        }
        int[][] move = {{0, -2}, {0, 2}, {-2, 0}, {2, 0}};
        for (int j = 0; j < 2; j++) {
            for (int i = 0; i < 4; i++) {
                // j = 0 gives frames 0 to 3 at -6. j = 1 gives frames 4 to 7, each shifted 2 px in
                // its arrow's direction.
                s.frame(mods[i], -6 + j * move[i][0], -6 + j * move[i][1]);
            }
        }
        // These are frames 8 and 9.
        centred(s, 10, 10, 0xC0C0C0, null);
        centred(s, 10, 10, 0x606060, null);
        // page arrows either side of a page number: 10 at rest, 11 right pressed, 12 left pressed
        s.frame(mods[2], -45, -6, mods[3], 33, -6);
        s.frame(mods[2], -45, -6, mods[3], 35, -6);
        s.frame(mods[2], -47, -6, mods[3], 33, -6);
        // anims 0, 1 scroll arrows up, down; 2, 3 the same after a move up, down
        for (int a = 0; a < 6; a++) {
            // Even anims alternate frames 0 and 4 and odd anims alternate frames 1 and 5, each
            // over four ticks.
            s.anim(a % 2, a % 2 + 4, a % 2, a % 2 + 4);
        }
        for (int f = 10; f < 13; f++) {
            // Anims 6 to 8 hold page frames 10 to 12 for four ticks.
            s.anim(f, f, f, f);
        }
        return s.bytes();
    }

    /** /d2 12: soft key buttons drawn at (120,146): 0 left, 1 right; 2, 3 pressed. */
    static byte[] softKeys() throws IOException {
        Sheet s = new Sheet(1);
        // Normal and pressed plates share one size, so one module each serves both sides.
        int up = s.mod(86, 18, box(86, 18, 0x405070, null));
        int down = s.mod(86, 18, box(86, 18, 0xA0A040, null));
        // The left plate is at x -120 and the right at 34, both at y 134. Relative to (120,146),
        // they cover x 0 to 86 and 154 to 240, and y 280 to 298.
        s.frame(up, -120, 134);
        s.frame(up, 34, 134);
        s.frame(down, -120, 134);
        s.frame(down, 34, 134);
        // Each anim shows pressed for two ticks, then normal for one, twice.
        s.anim(2, 2, 0, 2, 2, 0);
        s.anim(3, 3, 1, 3, 3, 1);
        return s.bytes();
    }

    /** /d2 13: board cursor (centred anim 0, top-left anim 1), frame 10 selected, frame 19 "new". */
    static byte[] cursor() throws IOException {
        Sheet s = new Sheet(1);
        for (int i = 0; i < 4; i++) {
            // The widths 32, 34, 36, 34 pulse out and back.
            int w = 32 + (i == 3 ? 1 : i) * 2;
            s.frame(s.mod(w, w, outline(w, w, 0xFFFFFF, 2)), -w / 2, -w / 2);
        }
        for (int i = 0; i < 4; i++) {
            int w = 32 + (i == 3 ? 1 : i) * 2;
            // The same pulse in yellow, offset so its centre is at (16,16), the middle of a 32 px
            // cell whose top-left is the origin.
            s.frame(s.mod(w, w, outline(w, w, 0xFFFF40, 2)), 16 - w / 2, 16 - w / 2);
        }
        // Empty frames 8, 9 and 11 to 18 keep frames 10 and 19 at their indices.
        s.frame();
        s.frame();
        s.frame(s.mod(34, 34, outline(34, 34, 0xFFFF40, 4)), -17, -17);
        for (int i = 11; i < 19; i++) {
            s.frame();
        }
        centred(s, 28, 12, 0xD02020, "NEW");
        s.anim(0, 1, 2, 3);
        s.anim(4, 5, 6, 7);
        return s.bytes();
    }

    /** /d5: sprites 30-45. */
    static List<byte[]> gameSprites() throws IOException {
        List<byte[]> e = new ArrayList<>();
        // 30 pickup flash
        Sheet s = new Sheet(1);
        for (int i = 0; i < 6; i++) {
            int r = 8 + i * 5;
            s.frame(s.mod(r, r, (g, p) -> {
                g.setColor(Color.WHITE);
                g.drawOval(0, 0, r - 1, r - 1);
            }), -r / 2, -r / 2);
        }
        loops(s, 1, 0, 6, 6);
        e.add(s.bytes());
        // 31 line blast: anims 0-3, horizontal and vertical beams
        s = new Sheet(1);
        for (int i = 0; i < 4; i++) {
            int t = 8 - i * 2;
            s.frame(s.mod(224, t, box(224, t, 0xFFFFA0, null)), -112, -t / 2);
            s.frame(s.mod(t, 224, box(t, 224, 0xFFFFA0, null)), -t / 2, -112);
        }
        s.anim(0, 2, 4, 6);
        s.anim(1, 3, 5, 7);
        s.anim(0, 2, 4, 6);
        s.anim(1, 3, 5, 7);
        e.add(s.bytes());
        // 32 overlay of line gems (8 frames), 33 overlay of blast gems (13 frames)
        s = new Sheet(1);
        for (int i = 0; i < 8; i++) {
            int w = 16 + i % 4 * 4;
            s.frame(s.mod(w, 4, box(w, 4, 0xFFFFFF, null)), -w / 2, -2);
        }
        loops(s, 1, 0, 8, 8);
        e.add(s.bytes());
        s = new Sheet(1);
        for (int i = 0; i < 13; i++) {
            int r = 20 + i % 4 * 3;
            s.frame(s.mod(r, r, outline(r, r, 0xFF4040, 2)), -r / 2, -r / 2);
        }
        loops(s, 1, 0, 13, 13);
        e.add(s.bytes());
        // 34 goal items 1-5, then greyed
        s = new Sheet(1);
        for (int i = 0; i < 10; i++) {
            centred(s, 16, 16, i < 5 ? tint(0xC04080, i * 2) : 0x505050, String.valueOf(i % 5 + 1));
        }
        loops(s, 6, 0, 5, 5);
        e.add(s.bytes());
        // 35 cell base, top-left anchored: 0 layered, 3 plain, 9 empty
        s = new Sheet(P8);
        int plain = s.mod(32, 32, box(32, 32, 0x283848, null));
        int layer = s.mod(24, 24, box(24, 24, 0x506070, null));
        for (int i = 0; i < 10; i++) {
            if (i == 0) {
                s.frame(plain, 0, 0, layer, 4, 4);
            } else if (i == 9) {
                s.frame();
            } else {
                s.frame(plain, 0, 0);
            }
        }
        loops(s, 4, 0, 4, 4);
        e.add(s.bytes());
        // 36 energy item
        s = new Sheet(1);
        for (int i = 0; i < 8; i++) {
            centred(s, 18 + i % 4, 18 + i % 4, 0x20C060, "E");
        }
        loops(s, 1, 0, 8, 8);
        e.add(s.bytes());
        // 37 collectibles: 0-14 objects, 15 icon, 16-30 owned, 31-45 current page
        s = new Sheet(1);
        for (int i = 0; i < 46; i++) {
            int k = i < 15 ? i : i == 15 ? 0 : (i - 16) % 15;
            centred(s, 24, 24, i == 15 ? 0x808080 : tint(0xB06030, k), i == 15 ? "?" : String.valueOf((char) ('A' + k)));
        }
        for (int k = 0; k < 15; k++) {
            s.anim(k);
        }
        e.add(s.bytes());
        // 38 multiplier popups x2, x3, x4 (anims 0-2), anim 3 for help (16 frames)
        s = new Sheet(1);
        for (int i = 0; i < 3; i++) {
            centred(s, 30, 18, 0xD08000, "x" + (i + 2));
        }
        for (int i = 0; i < 3; i++) {
            loops(s, 1, i, 1, 8);
        }
        loops(s, 1, 0, 3, 16);
        e.add(s.bytes());
        // 39 bonus cell base (top-left) and its animations
        s = new Sheet(1);
        s.frame(s.mod(32, 32, box(32, 32, 0x806000, "x")), 0, 0);
        s.frame(s.mod(32, 32, box(32, 32, 0xA08000, "x")), 0, 0);
        loops(s, 3, 0, 2, 16);
        e.add(s.bytes());
        // 40-45 gems: 0 still, 1 colour changer, 2-4 pop, 5-6 highlight, 7 sparkle
        for (int c = 0; c < 6; c++) {
            int col = c;
            s = new Sheet(1);
            s.frame(s.mod(32, 32, (g, p) -> gem(g, col, 26, GEM[col])), -16, -16);
            s.frame(s.mod(32, 32, (g, p) -> {
                gem(g, col, 26, GEM[col]);
                g.setColor(Color.WHITE);
                g.setStroke(new BasicStroke(2));
                g.drawOval(4, 4, 23, 23);
            }), -16, -16);
            for (int i = 0; i < 3; i++) {
                int size = 20 - i * 6;
                s.frame(s.mod(32, 32, (g, p) -> gem(g, col, size, GEM[col])), -16, -16);
            }
            s.frame(s.mod(32, 32, (g, p) -> gem(g, col, 30, new Color(GEM[col]).brighter().getRGB())), -16, -16);
            s.frame(s.mod(32, 32, (g, p) -> gem(g, col, 28, GEM[col])), -16, -16);
            s.frame(s.mod(8, 8, box(8, 8, 0xFFFFFF, null)), -4, -4);
            s.anim(2, 3, 4);
            loops(s, 1, 5, 2, 12);
            s.anim(5, 6, 0, 6);
            s.anim(0);
            s.anim(7, 0, 7, 0);
            e.add(s.bytes());
        }
        return e;
    }

    /** /cN: 0 board frames and the hole cell, 1 slider and banner, 2 background and city title. */
    static List<byte[]> citySprites(int city) throws IOException {
        // board sizes (W, H) of frames 2.. per world; other frames are 7x7
        int[][] sizes = {{}, {6, 6, 5, 6, 6, 5}, {6, 7, 6, 6, 7, 6}, {6, 6, 7, 6}, {6, 6, 6, 5, 5, 6, 7, 6, 6, 7, 4, 4, 5, 4, 5, 5},
            {6, 6}, {6, 7}, {4, 4, 5, 4, 4, 5, 6, 4, 4, 6, 6, 6, 7, 6, 6, 7}};
        List<byte[]> e = new ArrayList<>();
        Sheet s = new Sheet(1);
        for (int f = 0; f < 10; f++) {
            int k = 2 * (f - 2);
            // k picks a (W, H) pair for frames 2 and up; frame 0 and any frame past the list use
            // 7x7. For city 1, frame 4 gets k = 4, so 6x5 cells and a 200x168 outline.
            int bw = f >= 2 && k < sizes[city].length ? sizes[city][k] : 7;
            int bh = f >= 2 && k < sizes[city].length ? sizes[city][k + 1] : 7;
            // Frame 1 is a dark 32x32 cell anchored at its top-left.
            if (f == 1) {
                s.frame(s.mod(32, 32, (g, p) -> {
                    g.setColor(new Color(0x101418));
                    g.fillRect(0, 0, 32, 32);
                }), 0, 0);
            } else {
                // The outline adds a 4 px border on each side of bw x bh cells of 32 px.
                int fw = bw * 32 + 8, fh = bh * 32 + 8;
                s.frame(s.mod(fw, fh, outline(fw, fh, tint(0xC0A060, city), 4)), -fw / 2, -fh / 2);
            }
        }
        e.add(s.bytes());
        s = new Sheet(1);
        // The slider and the banner both take the city's hue step.
        centred(s, 120, 16, tint(0x806040, city), ">>");
        centred(s, 160, 30, tint(0x806040, city), null);
        e.add(s.bytes());
        s = new Sheet(1);
        int bg = s.mod(240, 298, backdrop(240, 298, tint(0x306048, city)));
        // Frames 0 and 1 place the same backdrop 120 px to the left, so x 0 is its centre. Frame 2
        // is the title with the city number.
        s.frame(bg, -120, 0);
        s.frame(bg, -120, 0);
        centred(s, 180, 28, tint(0x806040, city), String.valueOf(city + 1));
        e.add(s.bytes());
        return e;
    }

    /** /world: 0 map (2 frames), 4 marker, 6 city icons; 1-3 and 5 unused. */
    static List<byte[]> worldSprites() throws IOException {
        List<byte[]> e = new ArrayList<>();
        Sheet s = new Sheet(1);
        // Two map backdrops, green and red, offset by -119 and -153.
        s.frame(s.mod(240, 298, backdrop(240, 298, 0x306030)), -119, -153);
        s.frame(s.mod(240, 298, backdrop(240, 298, 0x603030)), -119, -153);
        e.add(s.bytes());
        // Entries 1 to 3 and 5 are empty, so the marker stays at 4 and the icons at 6.
        e.add(null);
        e.add(null);
        e.add(null);
        s = new Sheet(1);
        // Frame 0 is the marker.
        centred(s, 16, 16, 0xE04040, null);
        int arrow = s.mod(10, 10, box(10, 10, 0xFFFFFF, null));
        for (int i = 0; i < 8; i++) {
            // Frames 1 to 8 bob the arrow 24 to 30 px above the marker in 2 px steps, twice.
            s.frame(arrow, -5, -24 - i % 4 * 2);
        }
        for (int i = 0; i < 5; i++) {
            // Frames 9 to 18 alternate a left arrow moving out from -30 to -38 and a right arrow
            // moving from 20 to 28.
            s.frame(arrow, -30 - i * 2, -5);
            s.frame(arrow, 20 + i * 2, -5);
        }
        s.anim(0);
        s.anim(1, 2, 3, 4, 5, 6, 7, 8);
        for (int a = 0; a < 4; a++) {
            int side = a % 2;
            // Anims 2 and 4 run the left arrows; anims 3 and 5 run the right ones.
            s.anim(9 + side, 11 + side, 13 + side, 15 + side, 17 + side);
        }
        e.add(s.bytes());
        e.add(null);
        s = new Sheet(1);
        // Frames 0 and 1 are lines through the origin, full height and full width. Frames 2 to 4
        // are rings, 5 to 12 city icons, 13 is "?", and 14 to 21 are the large icons.
        s.frame(s.mod(2, 298, box(2, 298, 0xFFFFFF, null)), -1, -149);
        s.frame(s.mod(240, 2, box(240, 2, 0xFFFFFF, null)), -120, -1);
        for (int i = 0; i < 3; i++) {
            int r = 20 + i * 4;
            s.frame(s.mod(r, r, outline(r, r, 0xFFFF40, 2)), -r / 2, -r / 2);
        }
        for (int i = 0; i < 8; i++) {
            centred(s, 20, 20, tint(0xC06020, i), String.valueOf(i + 1));
        }
        centred(s, 20, 20, 0x606060, "?");
        for (int i = 0; i < 8; i++) {
            centred(s, 64, 48, tint(0x3080C0, i), String.valueOf(i + 1));
        }
        // Anim 2 pulses the rings.
        s.anim(2, 3, 4, 3);
        e.add(s.bytes());
        return e;
    }
}

/** Paints one module of a sheet in palette p, in the module's own coordinates. */
interface Painter {
    /**
     * p ranges from 0 to palettes - 1. Sheet.bytes() calls paint once per palette with a fresh
     * Graphics already clipped and translated to the module.
     */
    void paint(Graphics2D g, int p);
}

/** A sprite in Sprite's data format (see Sprite.java): one image per palette holding every module. */
class Sheet {
    /**
     * One PNG is rendered per palette; all palettes share the module layout.
     */
    final int palettes;
    final List<int[]> mods = new ArrayList<>(); // x, y, w, h in the image
    final List<Painter> painters = new ArrayList<>();
    final List<int[]> frames = new ArrayList<>(); // (module, dx, dy)*
    final List<int[]> anims = new ArrayList<>(); // frame indices, one tick each
    /**
     * Written at the end of bytes(). Only font() fills it.
     */
    byte[] metrics = new byte[0];
    /**
     * Shelf-packing state: x and y are the next free position and rowH is the tallest module in
     * the current row. width starts at 256 and widens to the widest module.
     */
    int x, y, rowH, width = 256;

    Sheet(int palettes) {
        this.palettes = palettes;
    }

    /**
     * Modules are placed left to right with 1 px gaps, starting a new row when one would pass
     * width. A 240 px module at (0,0) leaves x at 241, so a 12 px module goes to (241,0). A 20 px
     * module after it starts a new row. Widening never moves earlier modules.
     */
    int mod(int w, int h, Painter p) {
        width = Math.max(width, w);
        if (x + w > width) {
            x = 0;
            y += rowH + 1;
            rowH = 0;
        }
        mods.add(new int[] {x, y, w, h});
        painters.add(p);
        x += w + 1;
        rowH = Math.max(rowH, h);
        return mods.size() - 1;
    }

    /**
     * parts are (module, dx, dy) triples, and calling with no arguments gives an empty frame. The
     * returned index is the number that later frames and anims use.
     */
    int frame(int... parts) {
        frames.add(parts);
        return frames.size() - 1;
    }

    /**
     * Each frame index in the anim lasts one tick.
     */
    void anim(int... f) {
        anims.add(f);
    }

    /**
     * The layout is: palette count, a fixed 1, then for each palette a u32 PNG length and the PNG,
     * then modules, frames, anims and metrics.
     */
    byte[] bytes() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(palettes);
        b.write(1);
        // The height is at least 1 px, since BufferedImage rejects a zero size when a sheet has no
        // modules.
        int h = Math.max(1, y + rowH);
        for (int p = 0; p < palettes; p++) {
            BufferedImage img = new BufferedImage(width, h, BufferedImage.TYPE_INT_ARGB);
            for (int m = 0; m < mods.size(); m++) {
                int[] r = mods.get(m);
                // A new Graphics per module keeps one painter's clip, translation, stroke and font
                // from reaching the next.
                Graphics2D g = GenData.graphics(img);
                g.clipRect(r[0], r[1], r[2], r[3]);
                g.translate(r[0], r[1]);
                painters.get(m).paint(g, p);
                g.dispose();
            }
            byte[] png = GenData.png(img);
            GenData.writeInt(b, png.length);
            b.write(png);
        }
        GenData.writeShort(b, mods.size());
        for (int[] r : mods) {
            // Each module is a 0 byte followed by x, y, w and h as u16.
            b.write(0);
            for (int v : r) {
                GenData.writeShort(b, v);
            }
        }
        GenData.writeShort(b, frames.size());
        for (int[] f : frames) {
            // The part count is one byte, followed by three u16 values per part.
            b.write(f.length / 3);
            for (int v : f) {
                GenData.writeShort(b, v);
            }
        }
        GenData.writeShort(b, anims.size());
        for (int[] a : anims) {
            // The length is one byte, then each frame index as a u16 followed by a duration byte
            // of 1.
            b.write(a.length);
            for (int f : a) {
                GenData.writeShort(b, f);
                b.write(1);
            }
        }
        // The metrics length is one byte: 0 for sprites and 96 for fonts.
        b.write(metrics.length);
        b.write(metrics);
        return b.toByteArray();
    }
}
