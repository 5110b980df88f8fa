import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for a third-party "more games" promotion service (a static screen the game runs as
 * its state 12). This stand-in never has a promotion: isEnabled() is false, so the main menu
 * keeps its default item and exit goes straight out. The other calls do nothing.
 */
public class OverlayScreen {
    public static void init(MIDlet midlet, Display display, int width, int height) {
    }

    public static boolean isEnabled() {
        return false;
    }

    public static int getMode() {
        return 0;
    }

    public static void show(String text, int mode) {
    }

    public static void draw(Graphics g) {
    }

    /** Returns true when the screen closes. */
    public static boolean update(int key) {
        return true;
    }

    public static void pointerPressed(int x, int y) {
    }

    public static void pointerReleased(int x, int y) {
    }

    public static void pointerDragged(int x, int y) {
    }
}
