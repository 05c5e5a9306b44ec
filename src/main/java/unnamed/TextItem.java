/*
 * A row that can never be selected. It shows a centred label alone, or a label and a value that
 * meet at the shared valueX column.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextItem implements MenuItem
{
	/**
	 * Shared by all rows; setHeader changes it and Fonts.close restores this default.
	 */
	public static int textColor = 0xc9c4ba;
	
	private String label;
	private String value;
	private byte valueLength;
	
	public TextItem(String label, String value, byte valueLength)
	{
		this.label = label;
		this.value = value;
		this.valueLength = valueLength;
	}
	
	public final boolean select()
	{
		return false;
	}
	
	public final int getHeight()
	{
		return lineHeight;
	}
	
	public final int getWidth()
	{
		// A 12 px margin; rows with a value also reserve the shared maskWidth.
		int size = Fonts.font.stringWidth(label) + 12;
		
		if (value != null)
		{
			size += Fonts.maskWidth;
		}
		
		return size;
	}
	
	public static int lineHeight;
	public static int valueX;
	
	public final void draw(Graphics g, int row)
	{
		if (value == null)
		{
			g.setColor(textColor);
			g.drawString(label, CityView.centerX, row, Graphics.HCENTER | Graphics.TOP);
		}
		else
		{
			// The value turns red once its length equals valueLength; with valueLength 5, "12345"
			// draws in red.
			g.setColor(value.length() == valueLength ? 0xe81212 : textColor);
			g.drawString(label, valueX, row, Graphics.RIGHT | Graphics.TOP);
			g.drawString(value, valueX, row, Graphics.LEFT | Graphics.TOP);
		}
	}
}
