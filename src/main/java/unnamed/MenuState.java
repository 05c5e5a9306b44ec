package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The popup over a menu: a campaign start question, the help page or the about page. Key 5 closes
 * it (and answers yes to the listener), clear closes it alone.
 */
public final class MenuState implements MapControl
{
	private static final String[] HELP = { "2/4/6/8: move", "5: select/build/info",
		"left soft: game menu", "right soft: build menu", "1: summary/finances", "3/7/9: zones",
		"*: road  #: map", "0: scrolling on/off", "clear: back" };

	public boolean visible;
	private String[] lines;
	private MenuListener listener;
	// What had the keys before the popup took them in a game; null outside a game.
	private MapControl previous;

	/**
	 * kind 0..6 asks to start that campaign (listener is its BuildCommand), 7 is help, 8 about.
	 */
	public final void show(MenuListener listener, int kind)
	{
		this.listener = listener;

		if (kind == 7)
		{
			lines = HELP;
		}
		else if (kind == 8)
		{
			lines = new String[] { "City Tycoon", "Version 1.0.0" };
		}
		else
		{
			// The listener must be a Command here, since its label names the campaign.
			lines = new String[] { "Start", ((Command) listener).getLabel() + "?", "5: yes  clear: no" };
		}

		Game game = Game.instance;

		// As a Fonts dialog does, it leaves inGame off while open, so the soft keys, # and 0 do
		// not reach the map under it.
		if (game.active && game.isCurrentScreen())
		{
			previous = game.currentView;
			game.currentView = this;
			game.inGame = false;
		}

		visible = true;
		CityView.needsRedraw = true;
	}

	public final void handleAction(byte action)
	{
		if (action == 9 || action == -8)
		{
			visible = false;
			CityView.needsRedraw = true;

			// Gives the keys back only if show took them.
			if (previous != null)
			{
				Game.instance.currentView = previous;
				Game.instance.inGame = true;
				previous = null;
			}

			// Only 5 answers; clear closes without telling the listener.
			if (action == 9 && listener != null)
			{
				listener.onClose(null);
			}
		}
	}

	/**
	 * Draws in screen coordinates, centred on the 176x204 screen.
	 */
	public final void paint(Graphics g)
	{
		Font font = Fonts.font;
		int row = font.getHeight() + 2;
		int w = 0;
		int h = lines.length * row + 10;

		for (int i = 0; i < lines.length; ++i)
		{
			w = Math.max(w, font.stringWidth(lines[i]));
		}

		w += 12;
		// Example: a box 100 wide starts at x 38. The text is centred on 88, the middle of 176.
		int x = (176 - w) / 2;
		int y = (204 - h) / 2;

		paintBox(g, x, y, w, h);
		g.setColor(0xc9c4ba);

		for (int i = 0; i < lines.length; ++i)
		{
			g.drawString(lines[i], 88, y + 5 + i * row, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * The plain box of the menus and the popup; the clip is left on it.
	 */
	static void paintBox(Graphics g, int x, int y, int w, int h)
	{
		// drawRect covers w + 1 by h + 1 pixels, so the clip is one larger each way.
		g.setClip(x, y, w + 1, h + 1);
		g.setColor(0x302f31);
		g.fillRect(x, y, w, h);
		g.setColor(0xacacac);
		g.drawRect(x, y, w, h);
		// Set here for the drawString calls that follow.
		g.setFont(Fonts.font);
	}
}
