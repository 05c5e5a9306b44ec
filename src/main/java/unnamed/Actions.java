package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu in a box at a screen edge: kind 0 is the build menu, 1 the game menu, 2 the main menu.
 * A submenu opens in the same box. The statics are the map panels the keys switch to.
 */
public final class Actions implements MapControl
{
	/**
	 * Sent by the menu entries after a change; only a menu acts on it, by re-reading its entries.
	 */
	public static final byte REFRESH = 100;

	public static Command defaultPanel;
	public static final InfoPanel menuView = new InfoPanel(null);
	public static final InfoPanel summaryPanel = new InfoPanel("Summary");
	public static final InfoPanel financesPanel = new InfoPanel("Finances");
	public static final BuildTool apartmentTool = new BuildTool("Apartment", 5, 6);
	public static final BuildTool shopTool = new BuildTool("Shopping place", 1, 7);
	public static final BuildTool factoryTool = new BuildTool("Factory", 3, 10);
	public static final BuildTool roadTool = new BuildTool("Road", 8, 15);
	public static final BuildTool highwayTool = new BuildTool("Highway", 9, 14);

	// The mask bits of the build menu's submenus, in the order of its top list.
	private static final byte[] MENU_BITS = { 20, 21, 22, 13, 23 };

	private byte kind;
	private boolean right;
	private Command[] top;
	private Command[] items;
	// Index in top of the open submenu, -1 on the top list.
	private int parent;
	private int selected;
	private int mask;

	public Actions(byte kind, boolean right)
	{
		this.kind = kind;
		this.right = right;

		if (kind == 0)
		{
			top = new Command[] {
				new MenuScreen("Zones", new Command[] { apartmentTool, shopTool, factoryTool }),
				new MenuScreen("Transport", new Command[] { roadTool, highwayTool,
					new BuildTool("Railways", 10, 11), new BuildTool("Bus station", 11, 2),
					new BuildTool("Train station", 12, 12) }),
				new MenuScreen("Power", new Command[] { new BuildTool("Wind pow.plant", 14, 16),
					new BuildTool("Coal pow.plant", 15, 0), new BuildTool("Atomic pow.plant", 13, 1),
					new BuildTool("Electric line", 21, 18) }),
				new MenuScreen("Services", new Command[] { new BuildTool("Police station", 17, 3),
					new BuildTool("Fire station", 18, 4), new BuildTool("Hospital", 19, 8),
					new BuildTool("School", 20, 9), new BuildTool("Incinerator", 16, 5) }),
				new MenuScreen("Parks", new Command[] { new BuildTool("Park", 22, 19),
					new BuildTool("Pond", 23, 17) }),
				new BuildTool("Demolish", 0, 24) };
		}
		else if (kind == 1)
		{
			top = new Command[] {
				new MenuCommand("Continue", true),
				new MenuCommand("Objectives", true),
				new MenuCommand("Save", true),
				new MenuScreen("Speed", new Command[] { new MenuCommand("Normal", true),
					new MenuCommand("Fast", true), new MenuCommand("Fastest", true) }),
				new MenuScreen("Difficulty", new Command[] { new DifficultyItem("Easy", (byte) 0),
					new DifficultyItem("Normal", (byte) 1), new DifficultyItem("Hard", (byte) 2) }),
				new MenuCommand("Help", true),
				new MenuCommand("Menu", true) };
		}
		else
		{
			top = new Command[] {
				new MenuCommand("Continue", true),
				new MenuScreen("New game", new Command[] { new BuildCommand(0), new BuildCommand(1),
					new BuildCommand(2), new BuildCommand(3), new BuildCommand(4),
					new BuildCommand(5), new BuildCommand(6) }),
				new MenuCommand("Load", false),
				new MenuCommand("Help", true),
				new MenuCommand("About", true),
				new MenuCommand("Exit", true) };
		}

		// With the mask still 0 every build entry is disabled, so the build menu has no selection
		// until setBuildMask runs.
		release();
	}

	/**
	 * A build entry needs its bit in the mask: a tool its own bit, a submenu its MENU_BITS one.
	 * Other menus ask the entry.
	 */
	private boolean isEnabled(int i)
	{
		if (kind != 0)
		{
			return items[i].isEnabled();
		}

		// Example: the Zones submenu sits at index 0 and needs mask bit 20, while Demolish, a
		// tool, needs its own bit 24. Submenus hold only tools, so MENU_BITS is read on the top
		// list alone.
		return (mask >> (items[i] instanceof BuildTool ? ((BuildTool) items[i]).bit : MENU_BITS[i]) & 1) != 0;
	}

	/**
	 * Moves the selection by step to the next enabled entry; without one it stays.
	 */
	private void move(int step)
	{
		// From selected -1 with step 1 the search starts at index 0. It stops at either end
		// without wrapping.
		for (int i = selected + step; i >= 0 && i < items.length; i += step)
		{
			if (isEnabled(i))
			{
				selected = i;
				return;
			}
		}
	}

	/**
	 * A disabled selection moves to the next enabled entry below, else above, else to none (-1).
	 */
	private void keepSelection()
	{
		if (selected < 0 || !isEnabled(selected))
		{
			int from = selected;
			move(1);

			// move leaves selected unchanged when it finds nothing, so an unchanged value means
			// there is no enabled entry that way.
			if (selected == from)
			{
				move(-1);
			}

			if (selected == from)
			{
				selected = -1;
			}
		}
	}

	public final void setBuildMask(int mask)
	{
		this.mask = mask;
		release();
	}

	public final void update()
	{
		keepSelection();
	}

	/**
	 * Back to the top list with the first enabled entry selected.
	 */
	public final void release()
	{
		items = top;
		parent = -1;
		selected = -1;
		keepSelection();
	}

	public final void handleAction(byte action)
	{
		switch (action)
		{
		// Both codes step toward the first entry, skipping disabled ones.
		case 1:
		case 7:
			move(-1);
			break;

		case 2:
		case 6:
			move(1);
			break;

		case 9:
			// Checked again, as a new mask or an entry change can disable the selection.
			if (selected >= 0 && isEnabled(selected))
			{
				Command entry = items[selected];

				if (entry instanceof MenuScreen)
				{
					items = ((MenuScreen) entry).items;
					parent = selected;
					selected = -1;
					keepSelection();
				}
				else if (kind == 0)
				{
					// The build menu does not execute a tool: the chosen tool becomes the map
					// panel.
					Game.instance.setScreen(entry);
				}
				else
				{
					entry.execute();

					// An entry that left a box with the keys closes the game menu, as its soft key does.
					if (kind == 1 && Game.instance.currentView instanceof Fonts)
					{
						Game.instance.screenManager.toggleMenu(false);
					}
				}
			}
			break;

		// Leaves a submenu with its own entry selected; on the top list this does nothing.
		case -8:
			if (parent >= 0)
			{
				items = top;
				selected = parent;
				parent = -1;
			}
			break;

		case REFRESH:
			keepSelection();
			break;
		}
	}

	/**
	 * Draws in screen coordinates; the box is as wide as the longest label.
	 */
	public final void paint(Graphics g)
	{
		Font font = Fonts.font;
		int row = font.getHeight() + 2;
		String title = parent < 0 ? null : top[parent].getLabel();
		int w = title == null ? 0 : font.stringWidth(title);
		// Example: a 12-pixel font gives rows of 14, so six entries under a title take 7 * 14 + 6
		// = 104 pixels.
		int h = (title == null ? items.length : items.length + 1) * row + 6;

		for (int i = 0; i < items.length; ++i)
		{
			w = Math.max(w, font.stringWidth(items[i].getLabel()));
		}

		// Six pixels of margin either side, matching the text drawn at x + 6.
		w += 12;
		int x = right ? CityView.screenWidth - w - 1 : 0;
		// Below the top bar in a game; over the lower right of the 176x204 splash in the main menu.
		int y = kind == 2 ? 200 - h : 25;

		MenuState.paintBox(g, x, y, w, h);
		y += 3;

		if (title != null)
		{
			g.drawString(title, x + 6, y, Graphics.LEFT | Graphics.TOP);
			y += row;
		}

		for (int i = 0; i < items.length; ++i)
		{
			g.setColor(!isEnabled(i) ? 0x6c6c6c : i == selected ? 0xf9f28f : 0xc9c4ba);
			g.drawString(items[i].getLabel(), x + 6, y, Graphics.LEFT | Graphics.TOP);
			y += row;
		}
	}
}
