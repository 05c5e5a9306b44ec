/*
 * Each test boots the MIDlet once, plays it only through Player's key presses, and then checks the
 * game's statics, its menus and the cells of the 24 x 24 map. Every test shares that one running
 * MIDlet, so each begins with toMainMenu or newCampaign(0) to leave whatever the test before it
 * opened. Cells and funds are read straight after the keys, because press waits a few frames for
 * the game loop to act.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Player.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job, played through the keys.
 */
public class JobsTest
{
	/**
	 * Boots on the first call only, so other classes in the same suite reuse the running MIDlet.
	 */
	@BeforeClass
	public static void start()
	{
		boot();
	}

	@Test
	public void startEndsOnTheMainMenu()
	{
		toMainMenu();
		assertNotNull(LoadScreen.splashImage);
		choose("New game");
		assertEquals("Build village", selectedLabel(menu()));
		press(CLEAR);
		choose("About");
		assertTrue(Game.menuState.visible);
		keys("5");
		assertFalse(Game.menuState.visible);
	}

	@Test
	public void newCampaignStartsWithItsLevelAndObjectives() throws Exception
	{
		// The tax field is private, so it is set through reflection; the check at the end shows
		// that a new campaign resets it to 0.
		java.lang.reflect.Field taxMonths = Game.class.getDeclaredField("taxPercentSum");
		taxMonths.setAccessible(true);
		taxMonths.setInt(Game.instance, 70); // the months of a game played before
		toMainMenu();
		choose("New game", "Build village");
		assertTrue(Game.menuState.visible);
		press('5');
		// The popup's yes starts loading the level, and the objectives dialog appears only once
		// that loading is done.
		waitFor(() -> Game.instance.currentView instanceof Fonts, 10000);
		assertTrue(dialogText().startsWith("Build village with:|1500 citizens|"));
		press('5');
		assertSame(Game.instance.screenManager, Game.instance.currentView);
		assertEquals(1000, Game.funds);
		assertEquals(1950, Game.year);
		assertEquals("no tax months of the game before", 0, taxMonths.getInt(Game.instance));

		// The first water cell and the first park of level 0.
		java.io.DataInputStream level = new java.io.DataInputStream(getClass().getResourceAsStream("/levels.dat"));
		// The level file opens with a row, a column and a terrain. Bytes are then skipped up to
		// ROWEND_BYTE, and the next two bytes give a cell that must hold type 22, the Park tool's
		// type.
		byte row = level.readByte(), col = level.readByte(), terrain = level.readByte();
		assertEquals(terrain, cell(row, col).terrain);
		while (level.readByte() != Campaign.ROWEND_BYTE)
		{
		}
		row = level.readByte();
		assertEquals(22, cell(row, level.readByte()).building.type);
	}

	@Test
	public void cursorScrollingAndMinimapKeys()
	{
		newCampaign(0);
		CityView view = Game.instance.screenManager;
		int row = view.selectedRow, col = view.selectedCol;
		// The 6 key moves one step along the column and 8 one step along the row; 2 and 4 undo
		// them.
		keys("68");
		assertEquals(row + 1, view.selectedRow);
		assertEquals(col + 1, view.selectedCol);
		keys("24");
		assertEquals(row, view.selectedRow);
		assertEquals(col, view.selectedCol);

		press(HASH);
		assertTrue(Cell.mapMode);
		press(HASH);
		assertFalse(Cell.mapMode);

		// The first 0 only returns to the default panel, the second stops scrolling.
		keys("00");
		assertFalse(CityView.scrollEnabled);
		keys("0");
		assertTrue(CityView.scrollEnabled);
	}

	@Test
	public void keyFiveDescribesTheSelectedCell()
	{
		newCampaign(0);
		// Star selects the road tool and 5 builds a road under the cursor. After clear, 5 opens
		// the info dialog for that cell instead of building.
		press(CLEAR);
		press(STAR);
		keys("5");
		press(CLEAR);
		keys("5");
		assertTrue(dialogText().contains("Building: Road|Utilization: 0%|Population: 0|"));
		keys("5");
		assertSame(Game.instance.screenManager, Game.instance.currentView);
	}

	@Test
	public void buildingFromTheMenusAndQuickToolsAndDemolish()
	{
		newCampaign(0);
		press(RIGHT_SOFT);
		assertSame(Game.instance.screenManager.buildMenu, Game.instance.currentView);
		choose("Transport");
		// Level 0 has no highway: the selection passes over it.
		for (int i = 0; i < 5; ++i)
		{
			assertNotEquals("Highway", selectedLabel(menu()));
			keys("8");
		}
		choose("Road");
		assertFalse(CityView.menuExpanded);
		keys("5");
		assertEquals(8, cell(12, 12).building.type);
		// The road costs 5, taken from the starting 1000.
		assertEquals(995, Game.funds);

		// 6 moves the cursor to (12,13) and 3 picks the apartment tool; 5 builds it for 10, which
		// leaves 985.
		keys("63");
		keys("5");
		assertEquals(5, cell(12, 13).building.type);
		assertEquals(985, Game.funds);

		press(RIGHT_SOFT);
		choose("Demolish");
		keys("5");
		assertNull(cell(12, 13).building);
	}

	@Test
	public void theCityRunsMonthsAndYears()
	{
		newCampaign(0);
		press(STAR);
		// Two roads at (12,12) and (12,13), then 2 moves to (11,13) for an apartment, and 4 moves
		// to (11,12) for the plant. The total is 5 + 5 + 10 + 100 = 120, so 1000 - 120 = 880.
		keys("565");
		keys("235");
		keys("4");
		press(RIGHT_SOFT);
		choose("Power", "Wind pow.plant");
		keys("5");
		assertEquals(880, Game.funds);

		openGameMenu();
		choose("Speed", "Fastest");
		press(LEFT_SOFT);
		waitFor(() -> Game.instance.month == 12, 30000);
		int funds = Game.funds;
		// The year turns just before its balance is paid: wait into the next month.
		waitFor(() -> Game.year == 1951 && Game.instance.month == 2, 10000);
		// Two roads of upkeep 1, and homes pay no tax.
		assertEquals(2, Game.expenses);
		assertEquals(funds + Game.income - Game.expenses, Game.funds);
		assertTrue(cell(11, 13).getPopulation() > 0);
		assertTrue(Game.population > 0);
	}

	@Test
	public void summaryAndFinances()
	{
		newCampaign(0);
		keys("1");
		assertTrue(dialogText().startsWith("Summary| |Cash: 1000$|"));
		keys("5");
		keys("1");
		assertTrue(dialogText().startsWith("Finances|"));
		// The tax stepper has the focus: right once; then the transport budget: left once.
		keys("6");
		keys("84");
		keys("5");
		assertEquals(11, Game.taxPercent);
		assertEquals(99, Building.busPercent);
		assertSame(Actions.defaultPanel, Game.instance.screenManager.currentPanel);
	}

	@Test
	public void gameMenuPausesSetsSpeedShowsObjectivesAndSaves() throws Exception
	{
		newCampaign(0);
		openGameMenu();
		choose("Continue");
		// Continue pauses the city; a month countdown that stays the same for 500 ms shows that
		// the simulation has stopped.
		assertTrue(Game.instance.paused);
		Object countdown = field(Game.instance, "monthCountdown");
		sleep(500);
		assertEquals(countdown, field(Game.instance, "monthCountdown"));
		choose("Pause");
		assertFalse(Game.instance.paused);

		choose("Speed", "Fast");
		// The chosen speed gets a mark after its label, which selectedLabel keeps because it only
		// trims the ends.
		assertEquals("Fast  x", selectedLabel(menu()));
		assertEquals(40, Game.frameDelay);
		assertEquals(70, Game.ticksPerMonth);
		press(CLEAR);

		choose("Difficulty", "Hard");
		assertEquals(2, Cell.difficulty);
		press(CLEAR);
		choose("Help");
		assertSame(Game.menuState, Game.instance.currentView);
		press(CLEAR);
		assertFalse(Game.menuState.visible);

		choose("Objectives");
		assertTrue(dialogText().startsWith("Build village with:"));
		keys("5");
		// The box took the keys from the menu: the menu is gone, and one press brings it back.
		assertFalse(CityView.menuExpanded);
		press(LEFT_SOFT);
		assertSame(Game.instance.screenManager.gameMenu, Game.instance.currentView);
		choose("Save");
		RecordStore store = RecordStore.openRecordStore("saveStorage", false);
		assertEquals(2, store.getNumRecords());
		store.closeRecordStore();
		assertTrue(MenuCommand.loadCommand.enabled);
	}

	@Test
	public void mainMenuContinuesAndLoads() throws Exception
	{
		newCampaign(0);
		press(STAR);
		keys("5");
		openGameMenu();
		choose("Save");
		// This second road at (12,13) is built after the save. Continue keeps it, and Load brings
		// back the saved city without it.
		press(LEFT_SOFT);
		press(STAR);
		keys("65");

		toMainMenu();
		choose("Continue");
		waitFor(() -> Game.instance.isCurrentScreen(), 10000);
		assertEquals(8, cell(12, 13).building.type);

		toMainMenu();
		choose("Load");
		waitFor(() -> Game.instance.isCurrentScreen(), 5000);
		assertEquals(8, cell(12, 12).building.type);
		assertNull(cell(12, 13).building);

		// Saved and exited in one run, loaded on a fresh start of the next, over a file store.
		java.io.File home = java.nio.file.Files.createTempDirectory("cityTycoon").toFile();
		String saved = city(runAlone("save", home)), loaded = runAlone("load", home);
		// The types 8, 5, 1 and 3 are road, apartment, shop and factory at columns 12 to 15. Funds
		// fall by 35 in all.
		assertEquals("city 965$ 1.1950 8 5 1 3", saved);
		assertEquals(saved, city(loaded));
		assertFalse(loaded, loaded.contains("Exception"));
	}

	@Test
	public void aWonCampaignUnlocksTheNext()
	{
		newCampaign(0);
		// forceWin makes the campaign count as won; 5 on the victory dialog moves on to level 1
		// and unlocks it in New game.
		Campaign.forceWin = true;
		waitFor(() -> Game.instance.currentView instanceof Fonts, 20000);
		assertTrue(dialogText().contains("You are victorious!"));
		keys("5");
		assertEquals(1, Game.campaign.level);
		assertTrue(Game.campaign.maxReached >= 1);

		toMainMenu();
		choose("New game", "Build small town");
		assertTrue(Game.menuState.visible);
		press(CLEAR);
	}

	@Test
	public void pauseAppAndStartAppStopAndResumeTheCity() throws Exception
	{
		newCampaign(0);
		// pauseApp and startApp are called through the emulator, as the platform would call them.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertFalse(Game.instance.simulating);
		Object countdown = field(Game.instance, "monthCountdown");
		sleep(500);
		assertEquals(countdown, field(Game.instance, "monthCountdown"));
		MIDletBridge.getMIDletAccess().startApp();
		assertTrue(Game.instance.simulating);
		sleep(500);
		assertNotEquals(countdown, field(Game.instance, "monthCountdown"));
	}

	@Test
	public void dialogCodes()
	{
		newCampaign(0);
		keys("1");
		// With a dialog open, star and four digits enter a code. This one sets funds to 2000.
		press(STAR);
		keys("6484");
		assertEquals(2000, Game.funds);
		keys("5");

		keys("1");
		press(STAR);
		keys("2484");
		assertTrue(Campaign.forceWin);
		// Reset at once, so that later tests do not win on their own.
		Campaign.forceWin = false;
		keys("5");

		keys("1");
		press(STAR);
		keys("6444");
		// This code builds over every free land cell; the wait ends once no empty cell with
		// terrain 0 is left.
		waitFor(() -> {
			for (int row = 0; row < 24; ++row)
			{
				for (int col = 0; col < 24; ++col)
				{
					if (cell(row, col).building == null && cell(row, col).terrain == 0)
					{
						return false;
					}
				}
			}
			return true;
		}, 20000);
	}
}
