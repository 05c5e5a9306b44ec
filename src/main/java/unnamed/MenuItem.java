/*
 * Contract for a dialog row: selectability, pixel size, and drawing at a row y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface MenuItem
{
	public boolean select();
	public int getHeight();
	public int getWidth();
	public void draw(Graphics g, int row);
}
