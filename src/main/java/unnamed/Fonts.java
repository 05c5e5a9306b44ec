/*
 * Builds, lays out, draws and drives a framed dialog of menu rows. A caller first calls
 * setItemCount, then adds text and stepper rows, may set a header, and finally calls layout.
 * layout sizes and centres the box, selects the first selectable row, pauses the simulation and
 * installs the dialog as the current view and info box. handleAction turns key codes into
 * selection moves, scrolling, value steps or closing. close notifies the listener, releases the
 * rows and restores the game view. The static counter i is both the insertion index and a loop
 * variable, so all rows must be added before layout or paint runs.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Fonts implements MapControl
{

	public static Image topEdge;
	public static Image leftEdge;
	public static Image topCorners;
	public static Image bottomCorners;
	public static Image rightEdge;
	public static Image bottomEdge;
	public static Image centerFill;
	private Image headerImage;
	private int x;
	private int y;
	private int width;
	private int height;
	private int itemCount;
	private int scrollOffset;
	private int selectedIndex;
	/**
	 * Sum of the keys typed after the cheat prefix, each shifted by cheatShift; layout clears it
	 * and sets cheatShift to 4.
	 */
	private int cheatKeys;
	private byte cheatShift;
	private boolean cheatPending;
	private boolean wasSimulating;
	private boolean scrollable;
	private MenuListener listener;
	public static Font font;
	public static int maskWidth; // width of masked part
	private MenuItem[] items;
	/**
	 * addItem advances this as the next free slot, and layout, paint, moveSelection and close
	 * reuse it as a loop counter.
	 */
	private static int i;
	/**
	 * Number of rows shown at once; equals itemCount unless layout finds the box taller than the
	 * screen.
	 */
	private int visibleCount;
	private static int row;
	
	public Fonts(MenuListener listener)
	{
		scrollable = false;
		scrollOffset = 0;
		i = 0;
		width = 0;
		this.listener = listener;
		
		if (font == null)
		{
			setFontSize(0); // plain style
		}
	}
	
	/**
	 * Must come before any row is added: it allocates the row array and resets the width that
	 * addItem grows.
	 */
	public final void setItemCount(int count)
	{
		visibleCount = count;
		itemCount = count;
		items = new MenuItem[count];
		width = 0;
	}
	
	public final void addTextItem(String label, String value, int valueLength)
	{
		addItem(new TextItem(label, value, (byte) valueLength));
	}
	
	/**
	 * selectedIndex only ever holds a row whose select returned true, and among the shown rows
	 * only StepperItem does, so the cast holds; -1 means no selection.
	 */
	private final void stepSelected(boolean direction)
	{
		if (selectedIndex >= 0)
		{
			((StepperItem) items[selectedIndex]).step(direction);
		}
	}
	
	/**
	 * index must name a stepper row, or the cast fails. A listener can read values here in
	 * onClose, because close releases the rows only afterwards.
	 */
	public final int getValue(int index)
	{
		return ((StepperItem) items[index]).value;
	}
	
	public final void addStepperItem(String title, int item, String text)
	{
		addItem(new StepperItem(title, (byte) item, text));
	}
	
	/**
	 * x is only scratch here and layout overwrites it with the box position; width ends as the
	 * widest row.
	 */
	private final void addItem(MenuItem item)
	{
		items[i++] = item;
		x = item.getWidth();
		if (x > width)
		{
			width = x;
		}
	}
	
	private void close()
	{
		// Restores the default colour that setHeader may have replaced.
		TextItem.textColor = 0xc9c4ba;
		final Game game = Game.instance;
		
		game.screenManager.clearInfoBox();
		game.inGame = true;
		game.screenManager.redraw();
		
		game.currentView = Game.instance.screenManager;
		StepperItem.selectedItem = null;
		
		// The listener runs while the rows still exist, so it can read stepper values.
		if (listener != null) {
			listener.onClose(this);
		}
		
		// release
		for (i = 0; i < itemCount; ++i)
		{
			items[i] = null;
		}
		// Resets the slot index so the next dialog fills its rows from 0.
		i = 0;
		System.gc();
		
		// fix screen refresh
		if (wasSimulating) {
			CityView.needsRedraw = true;
			game.simulating = true;
		}
	}
	
	public static final void loadImages()
	{
		bottomEdge = Game.loadImage("/icons/dialog_bottom.png");
		bottomCorners = Game.loadImage("/icons/dialog_bottom_corners.png");
		
		topEdge = Game.loadImage("/icons/dialog_top.png");
		topCorners = Game.loadImage("/icons/dialog_top_corners.png");
		
		leftEdge = Game.loadImage("/icons/dialog_left.png");
		rightEdge = Game.loadImage("/icons/dialog_right.png");
		
		centerFill = Game.loadImage("/icons/dialog_center.png");
	}
	
	/**
	 * true moves up. The search stays inside the visible window [scrollOffset, scrollOffset +
	 * visibleCount). A false result tells handleAction to scroll instead.
	 */
	private boolean moveSelection(boolean direction)
	{
		if (!direction) // move down
		{
			int idx;
			// if we have some selection, move from it onwards
			if (selectedIndex < 0) {
				idx = scrollOffset;
			} else {
				idx = selectedIndex + 1;
			}
			
			for (i = idx; i - scrollOffset < visibleCount && i < items.length; ++i)
			{
				if (items[i].select()) {
					selectedIndex = i;
					return true;
				}
			}
		}
		else // move up
		{
			// Moving up needs a selection above index 0; with none, the search fails and
			// handleAction scrolls up instead.
			if (selectedIndex > 0)
			{
				i = selectedIndex;
				while (--i >= scrollOffset)
				{
					if (items[i].select()) {
						selectedIndex = i;
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * The normal key action runs first; then, if the prefix was seen earlier, the same key also
	 * feeds the cheat sum.
	 */
	public final void handleAction(byte key)
	{
		Game.instance.screenManager.redraw();
		
		switch (key)
		{
		// SELECT
		case 9:
			close();
			break;

		// UP
		case 7:
			if (!moveSelection(true))
			{
				if (scrollable)
				{
					if (scrollOffset > 0)
					{
						--scrollOffset;
					}
				}
			}
			break;

		// DOWN
		case 6:
			if (!moveSelection(false))
			{
				if (scrollable)
				{
					// Scrolls only while rows remain below; with 10 rows and 6 visible,
					// scrollOffset stops at 4.
					if (scrollOffset + visibleCount < itemCount)
					{
						++scrollOffset;
					}
				}
			}
			break;
			
		// LEFT
		case 5:
			stepSelected(false);
			break;
			
		// RIGHT
		case 8:
			stepSelected(true);
			break;
			
		case 12: // cheat prefix
			cheatPending = true;
			return;
		default:
			break;
		}
		
		if (cheatPending)
		{
			if (cheatShift > 0)
			{
				// Shifts run 4, 3, 2 and 1, so at most four keys are summed, the first counting 16
				// times its code; the next key finds cheatShift 0 and clears the sequence.
				cheatKeys += key << cheatShift--;
				
				if (cheatKeys == 202) // cheat: add 1000 to funds
				{
					Game.funds += 1000;
					CityView.needsRedraw = true;
					return;
				}
				if (cheatKeys  == 186) // cheat: win the level
				{
					Campaign.forceWin = true;
					return;
				}
				if (cheatKeys  == 198)
				{
					close();
					Game.cityMap.fillEmptyTiles();
					return;
				}
			}
			else
			{
				cheatPending = false;
				cheatKeys = 0;
				cheatShift = 4;
			}
		}
	}
	
	/**
	 * Fills the box with 22 px tiles and then frames it. Each corner image is drawn at both ends,
	 * anchored left and then right, and a narrow clip lets each end show only its own side.
	 */
	public final void paint(Graphics g)
	{
		// boxed
		g.setClip(x, y, width, height);
		for (int j = 0; j < height; j += 22)
		{
			for (int k = 1; k < width; k += 22) {
				g.drawImage(centerFill, x + k, y + j, Graphics.LEFT | Graphics.TOP);
			}
			g.drawImage(leftEdge, x, y + j, Graphics.LEFT | Graphics.TOP);
			g.drawImage(rightEdge, x + width, y + j, Graphics.RIGHT | Graphics.TOP);
		}
		
		// top
		g.setClip(x - 4, y - 5, 22, 8);
		g.drawImage(topCorners, x - 3, y - 5, Graphics.LEFT | Graphics.TOP);
		
		g.setClip(x, y - 5, width, 7);
		for (int j = 10; j < width; j += 22)
		{
			g.drawImage(topEdge, x + j, y - 5, Graphics.LEFT | Graphics.TOP);
		}
		
		g.setClip(x + width - 19, y - 5, 23, 8);
		g.drawImage(topCorners, x + width + 2, y - 5, Graphics.RIGHT | Graphics.TOP);
		
		// bottom
		g.setClip(x - 4, y + height - 2, 22, 7);
		g.drawImage(bottomCorners, x - 3, y + height - 2, Graphics.LEFT | Graphics.TOP);
		
		g.setClip(x, y + height, width, 6);
		for (int j = 10; j < width; j += 22)
		{
			g.drawImage(bottomEdge, x + j, y + height, Graphics.LEFT | Graphics.TOP);
		}
		
		g.setClip(x + width - 19, y + height - 2, 22, 7);
		g.drawImage(bottomCorners, x + width + 2, y + height - 2, Graphics.RIGHT | Graphics.TOP);
		
		g.setClip(x, y, width, height); // reset
		
		// header
		if (headerImage != null)
		{
			g.drawImage(headerImage, x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		
		g.setFont(font);
		// Rows start 5 px below the top, matching the top padding added in layout.
		row = y + 5;
		
		// Draws only the window that starts at scrollOffset, each row placed below the previous
		// one by that row's own height.
		for (i = 0; i < visibleCount; ++i)
		{
			if (i + scrollOffset >= items.length) {
				break;
			}
			
			items[i + scrollOffset].draw(g, row);
			row += items[i + scrollOffset].getHeight();
		}
		
		if (scrollable)
		{
			g.setColor(0xacacac);
			// up arrow
			if (scrollOffset > 0)
			{
				// i now holds the box's right edge for the arrow lines.
				i = x + width;
				
				g.drawLine(i - 5, y + 4, i - 5, y + 8);
				g.drawLine(i - 6, y + 5, i - 4, y + 5);
			}
			
			// down arrow
			if ((itemCount - scrollOffset) > visibleCount)
			{
				i = x + width;
				g.drawLine(i - 5, y + height - 3, i - 5, y + height - 7);
				g.drawLine(i - 6, y + height - 4, i - 4, y + height - 4);
			}
		}
	}
	
	/**
	 * A header image wider than the rows widens the box, so call this after setItemCount and
	 * before layout. color stays the text colour until close restores the default.
	 */
	public void setHeader(String path, int color)
	{
		if (path != null)
		{
			headerImage = Game.loadImage(path);
			
			if (headerImage != null && headerImage.getWidth() > width) {
				width = headerImage.getWidth();
			}
		}
		else
		{
			headerImage = null;
		}
		
		TextItem.textColor = color;
	}
	
	/**
	 * TextItem.lineHeight is the shared line height: the font height plus a 2 px gap. For example,
	 * a 12 px font gives 14 px rows, and stepper rows add 4 more.
	 */
	public static void setFontSize(int style)
	{
		font = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL);
		TextItem.lineHeight = font.getHeight() + 2;
	}
	
	public final void layout()
	{
		cheatPending = false;
		
		cheatShift = 4;
		height = 0;
		cheatKeys = 0; // sum of keys
		
		for (i = 0; i < itemCount; ++i)
		{
			height += items[i].getHeight();
		}
		
		// 5 px padding at the top and 5 px at the bottom.
		height += 5;
		height += 5;
		
		// image is bigger than text
		if (headerImage != null && headerImage.getHeight() > height) {
			height = headerImage.getHeight();
		}
		
		// Example: rows totalling 250 px on a 208 px screen make the box scrollable and 208 px
		// tall, and 14 px lines give 14 visible rows.
		scrollable = height > CityView.screenHeight;
		
		if (scrollable) // set reasonable bounds
		{
			height = CityView.screenHeight;
			visibleCount = height / TextItem.lineHeight;
		}
		
		x = (CityView.screenWidth - width) / 2;
		// Centred on the screen, then moved 25 px down.
		y = (CityView.screenHeight - height) / 2 + 25;
		
		selectedIndex = -1;
		scrollOffset = 0;
		i = 0;
		
		// Both value columns are measured from the screen centre plus half the box width; steppers
		// sit 45 px in from there.
		StepperItem.valueX = (CityView.centerX + (width / 2)) - 45;
		
		// maskWidth is measured only once, from the font in use at the first layout.
		if (maskWidth == 0) {
			maskWidth = font.stringWidth(" ***** ");
		}
		
		TextItem.valueX = (CityView.centerX + (width / 2)) - maskWidth;
		
		// Selects the first selectable visible row, if there is one; otherwise selectedIndex stays
		// -1.
		moveSelection(false);
		
		final Game game = Game.instance;
		CityView.needsRedraw = true;
		wasSimulating = false;
		
		game.inGame = false;
		game.currentView = this;
		
		// Pauses simulation while the dialog is open; wasSimulating tells close to resume it.
		if (game.simulating)
		{
			game.simulating = false;
			wasSimulating = true;
		}
		
		game.screenManager.setInfoBox(this);
	}
}
