/*
 * A dialog row with a byte value that the left and right keys step between 0 and 100. It draws as
 * a right-aligned title, a 30 px value box and a description. Only one stepper is highlighted at a
 * time, tracked through the static selectedItem.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StepperItem implements MenuItem
{
	private String title;
	private String description;
	public byte value;
	private String valueText;
	private boolean selected;
	
	public StepperItem(String title, byte value, String text)
	{
		selected = false;
		this.title = title;
		this.description = text;
		this.value = value;
		valueText = String.valueOf(value);
	}
	
	/**
	 * Stops at 0 and 100. The text is rebuilt after every call, even when the value is already at
	 * a limit.
	 */
	public void step(boolean direction)
	{
		if (direction) // right
		{
			if (value < 100) {
				++value;
			}
		}
		else // left
		{
			if (value > 0) {
				--value;
			}
		}
		
		valueText = String.valueOf(value);
	}
	
	public final int getHeight()
	{
		return TextItem.lineHeight + 4;
	}
	
	public final int getWidth()
	{
		// The 47 px leaves room for the value box and the gaps between the title and the
		// description.
		int size = Fonts.font.stringWidth(title) + 47;
		size += Fonts.font.stringWidth(description);
		
		return size;
	}
	
	public static StepperItem selectedItem;
	
	public final boolean select()
	{
		if (selectedItem != null)
		{
			selectedItem.selected = false;
		}
		
		// Clears the previous highlight and always returns true, so every stepper can take the
		// selection.
		return (selectedItem = this).selected = true;
	}
	
	public static int valueX;
	
	public final void draw(Graphics g, int row)
	{
		g.setColor(0xc9c4ba);
		// The title ends 2 px left of the box, and the description starts 5 px past the box's
		// right edge.
		g.drawString(title, (valueX - 2), row + 2, Graphics.RIGHT | Graphics.TOP);
		g.drawString(description, (valueX + 35), row + 2, Graphics.LEFT | Graphics.TOP);
		
		if (selected) {
			g.setColor(0xf9f28f);
		}
		
		g.fillRect(valueX, row, 30, TextItem.lineHeight);
		g.setColor(0);
		g.drawString(valueText, (valueX + 30), row + 2, Graphics.RIGHT | Graphics.TOP);
	}
}
