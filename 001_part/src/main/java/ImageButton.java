/*
 * Wraps an image as a tappable rectangle: its size is taken from the source image, and paint draws
 * it with its top-left corner at the stored position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageButton extends HitBox
{
	private Image image;
	private Image sourceImage;
		
	public ImageButton(Image source, Image defaultImage, int x, int y) {
		sourceImage = source;
		image = sourceImage;
		this.x = x;
		this.y = y;
		width = image.getWidth();
		height = image.getHeight();
	}

	public final void paint(Graphics graphics)
	{
		graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
	}
}
