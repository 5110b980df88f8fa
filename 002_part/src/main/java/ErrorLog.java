import javax.microedition.lcdui.Graphics;

/**
 * Debug log: keeps the last few messages, prints each to System.out and draws them over the
 * screen at the end of every paint.
 */
public class ErrorLog {
    private static String[] lines = new String[5];
    private static int count;

    public static void log(Exception e, String context) {
        String line = context + ": " + e;
        System.out.println(line);
        lines[count++ % lines.length] = line;
    }

    public static void draw(Graphics g) {
        int n = count < lines.length ? count : lines.length;
        g.setColor(0xff0000);
        for (int i = 0; i < n; i++) {
            g.drawString(lines[(count - n + i) % lines.length], 0, i * 12, Graphics.TOP | Graphics.LEFT);
        }
    }
}
