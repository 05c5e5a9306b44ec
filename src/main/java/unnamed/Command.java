package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A menu entry and a map panel. Every hook does nothing unless overridden.
 */
public class Command
{
	public String label;

	public Command(String label)
	{
		this.label = label;
	}

	public void execute()
	{
	}

	/**
	 * Asked only by the game and main menus; the build menu goes by its mask.
	 */
	public boolean isEnabled()
	{
		return true;
	}

	/**
	 * Menus show this; the top bar shows getTitle.
	 */
	public String getLabel()
	{
		return label;
	}

	/**
	 * The text shown in the top bar while this is the map panel.
	 */
	public String getTitle()
	{
		return label;
	}

	/**
	 * What key 5 does on the selected cell.
	 */
	public void useOn(Cell cell)
	{
	}

	public void refresh()
	{
	}

	public void paintIcon(Graphics g, int x, int y)
	{
	}
}
