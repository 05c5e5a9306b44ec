package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the map for CityView. The map area lies below the top bar; its origin is given in the
 * graphics' translated coordinates, and every drawing is clipped to a rectangle within it.
 */
public final class Painter
{
	public Graphics graphics;
	private int areaX;
	private int areaY;
	private int areaWidth;
	private int areaHeight;

	public final void setSize(int width, int height)
	{
		areaWidth = width;
		areaHeight = height;
	}

	public final void translate(int x, int y)
	{
		areaX = x;
		areaY = y;
	}

	/**
	 * Clips the next drawing to the rectangle, cut to the map area. setClip, not clipRect: the top
	 * bar leaves its own clip behind.
	 */
	public final void markDirty(int x, int y, int width, int height)
	{
		// Example: x -10, width 45 and areaX 0 give a clip starting at 0, 35 wide.
		int right = Math.min(x + width, areaX + areaWidth);
		int bottom = Math.min(y + height, areaY + areaHeight);
		x = Math.max(x, areaX);
		y = Math.max(y, areaY);
		// A rectangle wholly outside the area gets an empty clip rather than a negative size.
		graphics.setClip(x, y, Math.max(right - x, 0), Math.max(bottom - y, 0));
	}

	/**
	 * The cursor window, width wide and height high, standing on (x, y).
	 */
	public final void drawIcon(int x, int y, int width, int height)
	{
		// The window is centred on x with its bottom at y, as drawImage places an image.
		markDirty(x - width / 2, y - height, width, height);
	}

	public final void drawImage(Image image, int x, int y)
	{
		graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.BOTTOM);
	}

	public final void drawCentered(Image image, int x, int y)
	{
		graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void flush()
	{
		// Opens the clip back to the whole map area.
		graphics.setClip(areaX, areaY, areaWidth, areaHeight);
	}
}
