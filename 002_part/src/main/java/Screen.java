/**
 * A touch rectangle with an id (a menu row or a button), kept in GameCanvas.touchRects.
 */
public class Screen {
    public int x;
    public int y;
    public int width;
    public int height;
    public int id;

    public Screen(int x, int y, int width, int height, int id) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
    }

    public boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }
}
