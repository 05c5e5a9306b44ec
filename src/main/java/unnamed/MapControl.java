package unnamed;

/**
 * Whatever has the keys: the map, a dialog, a menu or the popup.
 */
public interface MapControl
{
	/**
	 * Gets the key actions, and Actions.REFRESH after an entry changes.
	 */
	public void handleAction(byte action);
}
