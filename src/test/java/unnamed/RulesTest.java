/*
 * JUnit tests that check the city rules by placing buildings on a cleared 24 by 24 map, stepping
 * cells by hand with grow, and reading building fields, funds and population afterwards. The game
 * is booted once for the class, and a campaign is started at level 0. Before each test, the city
 * is brought back to the screen manager with simulation stopped, so every test starts from the
 * same static Game state. Buildings are placed either directly with put or through the build tool
 * with build, and only the build tool path charges funds.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Player.*;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, driven cell by cell on a cleared map while the game loop only
 * repaints.
 */
public class RulesTest
{
	/**
	 * Runs once for the whole class, so every test shares the same booted Game and campaign.
	 */
	@BeforeClass
	public static void start()
	{
		boot();
		newCampaign(0);
	}

	@Before
	public void stopTheCity()
	{
		// A results box left open by an earlier test is closed with key 5.
		if (Game.instance.currentView instanceof Fonts)
		{
			press('5');
		}
		if (Cell.mapMode)
		{
			Game.instance.screenManager.toggleMapMode(); // closing a result box opens the minimap
		}
		// If closing boxes still does not leave the city screen current, a fresh level-0 campaign
		// is started.
		if (!Game.instance.isCurrentScreen() || Game.instance.currentView != Game.instance.screenManager)
		{
			newCampaign(0);
		}
		Game.instance.simulating = false;
		sleep(3 * Game.frameDelay); // the frame under way ends its sweep
		// The tiles are cleared and the tax rate and spare-vehicle count are reset, because tests
		// assert exact funds, population and vehicle counts.
		Game.cityMap.resetTiles();
		Game.taxRate = 2;
		Road.spareVehicles = 0;
	}

	/**
	 * Places the building directly, without the build tool's placement checks or cost, and returns
	 * it so the test can set stock or read its fields.
	 */
	private static Building put(int row, int col, int type)
	{
		Building b = Building.create((byte) type);
		cell(row, col).setBuilding(b);
		return b;
	}

	/**
	 * What the build tool does with key 5 on the cell.
	 */
	private static void build(int row, int col, int type)
	{
		new BuildTool("", type, 0).useOn(cell(row, col));
	}

	@Test
	public void powerFlowsThroughLinesUntilTheOutputRunsOut()
	{
		// The plant at (3,3) feeds the line at (3,4), which reaches a straight north-south road at
		// (3,5). The three homes in column 6 sit beside that road.
		Building plant = put(3, 3, 15);
		put(3, 4, 21);
		Building road = put(3, 5, 8);
		put(2, 5, 8);
		put(4, 5, 8);
		Building first = put(2, 6, 5), second = put(3, 6, 5), third = put(4, 6, 5);
		assertFalse("a road carries no power", second.powered);

		build(3, 5, 21); // a line over the straight road
		assertSame(road, cell(3, 5).building);
		assertTrue(first.powered && second.powered && third.powered);

		// The road at (10,10) has neighbours on all four sides, so the line is refused there.
		Building junction = put(10, 10, 8);
		put(9, 10, 8);
		put(11, 10, 8);
		put(10, 11, 8);
		build(10, 10, 21);
		assertFalse("no line over a junction", junction.acceptsPower);

		plant.stock = 1; // 3% of capacity: output 2 for the road and the first home
		// Growing the plant recomputes its output. With output 2, only the road and the first home
		// get power.
		cell(3, 3).grow();
		assertEquals(2, plant.currentOutput);
		assertTrue(first.powered && road.powered);
		assertFalse(second.powered || third.powered);

		plant.stock = plant.capacity;
		cell(3, 3).grow();
		// The plant is refilled first, so the loss of power comes only from removing the line.
		cell(3, 4).setBuilding(null);
		assertFalse("no line, no power", first.powered || second.powered || third.powered);
	}

	@Test
	public void roadsLinkCrossAndLevel()
	{
		Building a = put(5, 5, 8), b = put(5, 6, 8), highway = put(5, 7, 9);
		// The link mask values are pinned for two same-type neighbours. The highway of type 9
		// links to neither road.
		assertEquals(8, a.linkMask); // south
		assertEquals(4, b.linkMask); // west only: a highway is another type
		assertEquals(0, highway.linkMask);

		put(8, 9, 8);
		Road road = (Road) put(8, 10, 8);
		put(8, 11, 8);
		int funds = Game.funds;
		build(8, 10, 10); // rails over a straight road: the road becomes the crossing
		assertSame(road, cell(8, 10).building);
		assertTrue(road.crossing);
		// The crossing costs 20, which shows that build charges for it while put does not.
		assertEquals(funds - 20, Game.funds);
		assertEquals(2, put(7, 10, 10).linkMask); // the rails link to the crossing
		// (8,9) is a straight road but sits beside the crossing at (8,10), so it stays a plain
		// road.
		build(8, 9, 10);
		assertFalse("no crossing beside a crossing", ((Road) cell(8, 9).building).crossing);

		put(12, 9, 10);
		put(12, 10, 10);
		put(12, 11, 10);
		// Building in the other order, a road over rails, also yields a type-8 road with the
		// crossing flag. The rails on both sides link to it.
		build(12, 10, 8); // a road over rails
		Road crossing = (Road) cell(12, 10).building;
		assertEquals(8, crossing.type);
		assertTrue(crossing.crossing);
		assertEquals(8, cell(12, 9).building.linkMask);
		assertEquals(4, cell(12, 11).building.linkMask);

		// This is a T junction with neighbours west, east and south, so rails cannot cross it.
		Road t = (Road) put(16, 10, 8);
		put(16, 9, 8);
		put(16, 11, 8);
		put(17, 10, 8);
		build(16, 10, 10);
		assertFalse("no crossing on a junction", t.crossing);

		((Road) a).residents = 7;
		((Road) b).residents = 2;
		((Road) highway).residents = 9;
		// Growing (5,5) levels residents between the two same-type roads: 7 + 2 = 9 becomes 5 and
		// 4. The type-9 highway keeps its 9.
		cell(5, 5).grow();
		assertEquals(5, ((Road) a).residents);
		assertEquals(4, ((Road) b).residents);
		cell(5, 6).grow();
		assertEquals(9, ((Road) highway).residents);
	}

	@Test
	public void roadBuiltBesideAnExistingHomeServesIt()
	{
		Building home = put(5, 5, 5);
		put(5, 6, 8);
		// The road is placed after the home, and growing the road is enough to give the home
		// access.
		cell(5, 6).grow();
		assertTrue(home.roadAccess);
	}

	@Test
	public void aDemolishedBuildingHandsItsStockToOneRoad()
	{
		Road beyondThePark = (Road) put(8, 10, 8);
		put(9, 10, 22);
		Road beside = (Road) put(11, 10, 8);
		put(10, 10, 17).stock = 20;
		// Type 0 through the build tool demolishes the building. Only the total of 20 across both
		// roads is checked, not which road received it.
		build(10, 10, 0);
		assertEquals(20, beyondThePark.residents + beside.residents);
	}

	@Test
	public void carsStayOnTheRoadWhenOthersLeaveIt()
	{
		Road road = (Road) put(1, 22, 8); // off screen: no frame moves the cars
		Vehicle first = new Vehicle(), second = new Vehicle(), third = new Vehicle();
		road.addVehicle(first);
		road.addVehicle(second);
		road.addVehicle(third);
		// Removing the middle car and then the first leaves only the third on the road.
		road.removeVehicle(second);
		road.removeVehicle(first);
		int spawns = Road.spareVehicles;
		cell(1, 22).setBuilding(null); // each car still on it frees a spawn
		assertEquals(spawns + 1, Road.spareVehicles);
	}

	@Test
	public void homesGrowInCleanAirAndDeclineInSmoke()
	{
		put(10, 11, 8);
		Building home = put(10, 10, 5);
		int before = Game.population;
		for (int i = 0; i < 10; ++i)
		{
			// The road is grown before the home in each round. Ten rounds add 20 people.
			cell(10, 11).grow();
			cell(10, 10).grow();
		}
		assertTrue(home.roadAccess);
		int grown = Game.population;
		assertEquals(before + 20, grown);

		// A plant placed next to the home adds pollution. Five rounds of growth take 10 people
		// away.
		put(9, 10, 15);
		for (int i = 0; i < 5; ++i)
		{
			cell(9, 10).grow();
			cell(10, 11).grow();
			cell(10, 10).grow();
		}
		assertTrue(cell(10, 10).pollution >= ((Warehouse) home).pollutionLimit);
		assertEquals(grown - 10, Game.population);
	}

	@Test
	public void servicesLowerCrimeAndFireHazardFadingWithDistance()
	{
		put(5, 4, 14);
		put(5, 5, 17).stock = 30;
		put(15, 4, 14);
		put(15, 5, 18).stock = 30;
		// Each row is grown cell by cell moving away from its service, and the crime and hazard at
		// each distance are recorded.
		int[] crime = new int[8], hazard = new int[8];
		for (int d = 0; d < 8; ++d)
		{
			cell(5, 5 + d).grow();
			cell(15, 5 + d).grow();
			crime[d] = cell(5, 5 + d).getCrime();
			hazard[d] = cell(15, 5 + d).getFireHazard();
		}
		// These are the coverage values on the service cells themselves.
		assertEquals(-300, cell(5, 5).policeCoverage);
		assertEquals(350, cell(15, 5).fireCoverage);
		assertEquals(0, crime[0]);
		assertEquals(0, hazard[0]);
		// Crime and hazard rise strictly over the first four distances.
		for (int d = 1; d < 4; ++d)
		{
			assertTrue("crime " + java.util.Arrays.toString(crime), crime[d - 1] < crime[d]);
			assertTrue("hazard " + java.util.Arrays.toString(hazard), hazard[d - 1] < hazard[d]);
		}
		assertEquals("out of reach", 0, cell(5, 12).policeCoverage | cell(15, 12).fireCoverage);
		// Column 12 is out of reach, so it gets the base value 7 + difficulty capped at 10. For
		// example, difficulty 1 gives 8 and difficulty 5 gives 10.
		assertEquals(Math.min(10, 7 + Cell.difficulty), crime[7]);
		assertEquals(Math.min(10, 7 + Cell.difficulty), hazard[7]);
	}

	@Test
	public void levelsLoadFromTheFileAndEndInResults() throws IOException
	{
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/levels.dat"));
		byte[] data = new byte[in.available()];
		in.readFully(data);
		int p = 0;
		for (int level = 0; level < 6; ++level)
		{
			Game.cityMap.resetTiles();
			Game.campaign.setLevel(level);
			Game.campaign.loadLevel(Game.cityMap);
			int terrain = 0, parks = 0;
			// Each level starts with (row, col, terrain) triples up to ROWEND_BYTE, followed by
			// (row, col) park pairs up to STOP_BYTE.
			for (; data[p] != Campaign.ROWEND_BYTE; p += 3, ++terrain)
			{
				assertEquals("level " + level, data[p + 2], cell(data[p], data[p + 1]).terrain);
			}
			for (++p; data[p] != Campaign.STOP_BYTE; p += 2, ++parks)
			{
				assertEquals("level " + level, 22, cell(data[p], data[p + 1]).building.type);
			}
			// Steps past STOP_BYTE to the next level's first triple.
			++p;
			// 576 = 24 × 24 cells. Each cell that has terrain or a building is counted back down,
			// so any cell not listed in the file leaves a nonzero count.
			for (int i = 0; i < 576; ++i)
			{
				Cell c = cell(i / 24, i % 24);
				terrain -= c.terrain != 0 ? 1 : 0;
				parks -= c.building != null ? 1 : 0;
			}
			assertEquals("level " + level + ": nothing else", 0, terrain | parks);
		}

		// maxReached is restored in finally as the larger value, so this test never lowers the
		// progress other tests see.
		byte reached = Game.campaign.maxReached;
		try
		{
			Game.campaign.maxReached = 0;
			Game.campaign.setLevel(0);
			Game.income = 0;
			Game.year = 1951;
			// In 1951 with no income, 1499 people gives no box and 1500 wins. Key 5 then moves to
			// level 1 and raises maxReached to 1.
			Game.population = 1499;
			Game.campaign.showResults();
			assertSame("targets unmet: no box", Game.instance.screenManager, Game.instance.currentView);
			Game.population = 1500;
			Game.campaign.showResults();
			assertEquals("You are victorious!", boxLine(1));
			press('5');
			assertSame(Game.instance.screenManager, Game.instance.currentView);
			assertEquals(1, Game.campaign.level);
			assertEquals(1, Game.campaign.maxReached);

			// Level 2 gives no box in 1970 but fails in 1971. After key 5 the level stays at 2 and
			// maxReached stays at 1.
			Game.campaign.setLevel(2);
			Game.population = 0;
			Game.year = 1970;
			Game.campaign.showResults();
			assertSame("deadline not yet passed", Game.instance.screenManager, Game.instance.currentView);
			Game.year = 1971;
			Game.campaign.showResults();
			assertEquals("You failed!", boxLine(1));
			press('5');
			assertEquals(2, Game.campaign.level);
			assertEquals(1, Game.campaign.maxReached);
		}
		finally
		{
			Game.campaign.maxReached = (byte) Math.max(reached, Game.campaign.maxReached);
		}
	}

	private static String boxLine(int i)
	{
		assertTrue("a box is open", Game.instance.currentView instanceof Fonts);
		// Reads the private items array of the open box and the label of item i reflectively.
		return (String) field(((MenuItem[]) field(Game.instance.currentView, "items"))[i], "label");
	}

	@Test
	public void everyBuildingKindSurvivesSaveAndLoad() throws ReflectiveOperationException
	{
		// Lists 24 building types, one per column of row 5, with 8, 9 and 10 appearing twice. The
		// stock col + 1 makes every stock distinct.
		int[] row = { 14, 21, 1, 3, 5, 11, 12, 13, 15, 16, 17, 18, 19, 20, 22, 23, 24, 25, 8, 8, 9, 9, 10, 10 };
		for (int col = 0; col < 24; ++col)
		{
			put(5, col, row[col]).stock = (short) (col + 1);
		}
		put(6, 1, 21);
		put(7, 0, 10);
		put(7, 1, 10);
		put(7, 2, 10);
		build(7, 1, 8); // crossing
		put(9, 0, 8);
		put(9, 1, 8);
		put(9, 2, 8);
		build(9, 1, 21); // line over a road
		cell(12, 12).setTerrain((byte) 1);
		Game.funds = 4321;
		String before = snapshot();
		// taxPercentSum is private, so it is set and read through reflection.
		java.lang.reflect.Field taxMonths = Game.class.getDeclaredField("taxPercentSum");
		taxMonths.setAccessible(true);
		taxMonths.setInt(Game.instance, 70);

		Game.instance.saveGame();
		Game.cityMap.resetTiles();
		Game.funds = 0;
		taxMonths.setInt(Game.instance, 0);
		// An empty snapshot proves the reset cleared everything before load.
		assertEquals("", snapshot());
		Game.instance.loadGame();
		assertEquals(before, snapshot());
		assertEquals(4321, Game.funds);
		assertEquals("the year's tax months so far", 70, taxMonths.getInt(Game.instance));
	}

	private static String snapshot()
	{
		// Lists every cell with terrain or a building together with its fields, so two equal
		// strings mean the map state matches.
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < 576; ++i)
		{
			Cell c = cell(i / 24, i % 24);
			Building b = c.building;
			if (c.terrain != 0)
			{
				s.append(i).append(" terrain ").append(c.terrain).append('\n');
			}
			if (b != null)
			{
				s.append(i).append(" type ").append(b.type).append(" stock ").append(b.stock).append(" link ")
						.append(b.linkMask).append(" powered ").append(b.powered).append(" output ").append(b.currentOutput)
						.append(" countdown ").append(b.ruinCountdown).append(" acceptsPower ").append(b.acceptsPower);
				if (b instanceof Road)
				{
					s.append(" crossing ").append(((Road) b).crossing);
				}
				s.append('\n');
			}
		}
		return s.toString();
	}

	@Test
	public void upgradedServiceKeepsItsTierThroughSaveAndLoad()
	{
		assertSame("a new school is in tier I", Building.schoolIcon, put(4, 8, 20).icon);
		assertSame("a new hospital is in tier I", Building.hospitalIcon, put(4, 10, 19).icon);
		put(4, 4, 14);
		Building station = put(4, 5, 18);
		station.stock = station.capacity;
		// With a full stock and 1000 grow steps, the station reaches capacity 45. The test then
		// checks that capacity and maxOutput survive save and load.
		for (int i = 0; i < 1000; ++i)
		{
			cell(4, 5).grow();
		}
		assertEquals("upgraded", 45, station.capacity);
		Game.instance.saveGame();
		Game.cityMap.resetTiles();
		Game.instance.loadGame();
		Building loaded = cell(4, 5).building;
		assertEquals(station.capacity, loaded.capacity);
		assertEquals(station.maxOutput, loaded.maxOutput);
	}
}
