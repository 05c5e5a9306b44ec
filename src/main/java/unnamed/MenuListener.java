/*
 * Callback the dialog runs on close, before it releases its rows.
 */
package unnamed;

public interface MenuListener
{
	public void onClose(Fonts menu);
}
