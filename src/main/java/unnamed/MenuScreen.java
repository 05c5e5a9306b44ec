package unnamed;

/**
 * A submenu entry; its commands open in the same box.
 */
public final class MenuScreen extends Command
{
	/**
	 * Actions shows this same array while the submenu is open.
	 */
	public Command[] items;

	public MenuScreen(String label, Command[] items)
	{
		super(label);
		this.items = items;
	}
}
