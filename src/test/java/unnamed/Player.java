package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Boots the MIDlet once in MicroEmulator's Headless mode (in-memory record store) and presses its
 * keys as a player does.
 */
public final class Player
{
	/**
	 * Star and hash are their MIDP key codes; the negative ones are this device's soft and clear
	 * keys.
	 */
	public static final int LEFT_SOFT = -22, RIGHT_SOFT = -21, CLEAR = -8, STAR = 42, HASH = 35;

	private static boolean booted;

	// The record store: "memory" in the suite, "file" (under user.home) in a run of its own.
	private static String store = "memory";

	/**
	 * No game class may be touched before: their statics need the device.
	 */
	public static void boot()
	{
		// Boots once per JVM; later calls return at once.
		if (!booted)
		{
			booted = true;
			// store has to be set before this call; main sets it to "file".
			Headless.main(new String[] { "--usesystemclassloader", "--rms", store, "--device",
					"cityTycoon/device.xml", "cz.dj.simtown.CityTycoonMidlet" });
			assertEquals("City Tycoon", DeviceFactory.getDevice().getName());
			// Allows up to 30 seconds for the MIDlet to start its loop.
			waitFor(() -> Game.instance != null && Game.instance.running, 30000);
		}
	}

	public static void waitFor(BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			// Fails the test once the time is up instead of waiting forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	public static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Presses and releases the phone button sending keyCode, then gives the game loop a few frames.
	 * Clear has no button on the phone: the emulator sends it for the PC's Backspace through the
	 * display, as done here.
	 */
	public static void press(int keyCode)
	{
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();)
		{
			J2SEButton button = (J2SEButton) e.nextElement();
			if (button.getKeyCode() == keyCode)
			{
				input.buttonPressed(button, '\0');
				input.buttonReleased(button, '\0');
				// Three frames plus 50 ms, so 170 ms at a frame delay of 40.
				sleep(3 * Game.frameDelay + 50);
				return;
			}
		}
		// Keys without a phone button, such as clear, go straight to the display.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		sleep(3 * Game.frameDelay + 50);
	}

	/**
	 * Presses digit keys, e.g. keys("58") for 5 then 8.
	 */
	public static void keys(String digits)
	{
		for (int i = 0; i < digits.length(); ++i)
		{
			// A digit char is its own key code: '5' is 53, the MIDP code of key 5.
			press(digits.charAt(i));
		}
	}

	/**
	 * The menu on screen: the main menu outside a game, else the open game or build menu.
	 */
	public static Actions menu()
	{
		if (Game.activeScreen instanceof LoadScreen)
		{
			// The main menu is a private field of the load screen.
			return (Actions) field(Game.activeScreen, "menu");
		}
		return (Actions) Game.instance.currentView;
	}

	public static Object field(Object owner, String name)
	{
		try
		{
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Moves the menu's selection to each label in turn with 2 and 8, as read off the screen, and
	 * presses 5 on it.
	 */
	public static void choose(String... labels)
	{
		for (String label : labels)
		{
			Actions menu = menu();
			// The selection stops at the ends, so six presses down then six up reach any entry of
			// a list up to seven long. Failing after 12 presses means the entry is missing or
			// disabled.
			for (int tries = 0; !label.equals(selectedLabel(menu)); ++tries)
			{
				assertTrue("no enabled entry " + label, tries < 12);
				press(tries < 6 ? '8' : '2');
			}
			press('5');
		}
	}

	public static String selectedLabel(Actions menu)
	{
		Command[] items = (Command[]) field(menu, "items");
		int selected = ((Integer) field(menu, "selected")).intValue();
		// Trimmed, as labels may carry padding.
		return selected < 0 ? null : items[selected].getLabel().trim();
	}

	/**
	 * From wherever the game is: closes what is open, goes through the game menu's Menu, and leaves
	 * a submenu of the main menu.
	 */
	public static void toMainMenu()
	{
		boot();
		if (!(Game.activeScreen instanceof LoadScreen))
		{
			if (Game.instance.currentView instanceof Fonts || Game.menuState.visible)
			{
				// The popup closes with clear, a dialog with 5.
				press(Game.menuState.visible ? CLEAR : '5');
			}
			if (Cell.mapMode)
			{
				press(HASH);
			}
			if (CityView.menuExpanded)
			{
				// The soft key that opened a menu also closes it.
				press(Game.instance.currentView == Game.instance.screenManager.buildMenu ? RIGHT_SOFT : LEFT_SOFT);
			}
			openGameMenu();
			choose("Menu");
			waitFor(() -> Game.activeScreen instanceof LoadScreen, 5000);
		}
		if (Game.menuState.visible)
		{
			press(CLEAR);
		}
		// Leaves a submenu; on the top list clear does nothing.
		press(CLEAR);
	}

	public static void openGameMenu()
	{
		// Gives up after four presses of the left soft key.
		for (int tries = 0; Game.instance.currentView != Game.instance.screenManager.gameMenu; ++tries)
		{
			assertTrue("no game menu", tries < 4);
			press(LEFT_SOFT);
		}
	}

	/**
	 * Starts campaign level from the main menu through New game and the popup's yes, and closes
	 * the objectives box.
	 */
	public static void newCampaign(int level)
	{
		toMainMenu();
		// The level's label is read from the New game submenu, entry 1 of the main menu's top
		// list.
		choose("New game", ((Command[]) field(((MenuScreen) ((Command[]) field(menu(), "top"))[1]), "items"))[level].label);
		assertTrue(Game.menuState.visible);
		press('5');
		// Waits for the objectives box, which the next 5 closes.
		waitFor(() -> Game.instance.isCurrentScreen() && Game.instance.currentView instanceof Fonts, 10000);
		press('5');
	}

	/**
	 * The labels of the dialog that has the keys, as shown.
	 */
	public static String dialogText()
	{
		StringBuilder text = new StringBuilder();
		// Only text items count, each followed by '|'.
		for (Object item : (MenuItem[]) field(Game.instance.currentView, "items"))
		{
			if (item instanceof TextItem)
			{
				text.append(field(item, "label")).append('|');
			}
		}
		return text.toString();
	}

	public static Cell cell(int row, int col)
	{
		return Game.cityMap.tiles[row][col];
	}

	/**
	 * One run of the MIDlet in a JVM of its own over the file record store under user.home:
	 * "save" pauses a new city, builds a road, a home, a shop and a factory and saves; "load"
	 * loads from the main menu of a fresh start. Each prints the city it holds, then exits (1 on a
	 * failure).
	 */
	public static void main(String[] args)
	{
		try
		{
			// Set before boot, which passes it to the emulator.
			store = "file";
			boot();
			if (args[0].equals("save"))
			{
				newCampaign(0);
				openGameMenu();
				choose("Continue");
				press(LEFT_SOFT);
				press(STAR);
				keys("5635675695");
				openGameMenu();
				choose("Save");
			}
			else
			{
				toMainMenu();
				choose("Load");
				waitFor(() -> Game.instance.isCurrentScreen(), 10000);
			}
			StringBuffer city = new StringBuffer("city ").append(Game.funds).append("$ ")
					.append(Game.instance.getDateString());
			for (int col = 12; col < 16; ++col)
			{
				city.append(' ').append(cell(12, col).building == null ? -1 : cell(12, col).building.type);
			}
			System.out.println(city);
			toMainMenu();
			choose("Exit");
			// Ends the JVM with code 0, which runAlone checks.
			System.exit(0);
		}
		catch (Throwable failure)
		{
			failure.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Runs main(step) in a new JVM with home as user.home and returns what it printed.
	 */
	public static String runAlone(String step, java.io.File home) throws Exception
	{
		Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Duser.home=" + home, "-Djava.awt.headless=true",
				Player.class.getName(), step).redirectErrorStream(true).start();
		// \A makes the whole output one token. Reading it before waitFor keeps a full pipe from
		// blocking the child.
		String log = new java.util.Scanner(run.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		assertEquals(log, 0, run.waitFor());
		return log;
	}

	/**
	 * The city line that main printed.
	 */
	public static String city(String log)
	{
		// Takes from "city " up to the end of that line.
		return log.substring(log.indexOf("city "), log.indexOf('\n', log.indexOf("city ")));
	}
}
