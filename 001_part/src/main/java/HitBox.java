/**
 * Stores a rectangle's position and size for subclasses to set, and reports whether a point lies
 * strictly inside it.
 */
public abstract class HitBox
{
	protected int x;
    protected int y;
    protected int width;
    protected int height;
    private int rotation;
    
    private int reserved1, reserved2;
    private int reserved3 = 0;

	public HitBox() {
		reserved2 = reserved1 = rotation = height = width = y = x = 0;
	}
    
    public final int getX() { return x; }
    public final int getY() { return y; }
    public final int getWidth() { return width; }
    public final int getHeight() { return height; }
    
	public final boolean contains(int px, int py) {
		// Edges do not count: with x=16 and width=40, only px from 17 to 55 passes.
		if(px>x&&px<x+width&&py>y&&py<y+height)
			return true;
		else
			return false;
	}
    
}
