package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One square of the 24 x 24 grid: its terrain, its building, and the pollution and service
 * coverages that grow() spreads over the map.
 */
public final class Cell
{
	public static byte difficulty;
	public static boolean mapMode;
	public static Image baseTile;
	/**
	 * Shared by link(): Board fills it in the order right, down, left, up.
	 */
	private static final Cell[] neighbours = new Cell[4];
	public byte row;
	public byte col;
	/**
	 * Terrain from the level file; a non-zero terrain takes no building. 1 is water.
	 */
	public byte terrain;
	public boolean highlighted;
	public Building building;
	public Cell northCell;
	public Cell eastCell;
	public Cell westCell;
	public Cell southCell;
	public short pollutionOutput;
	public int pollution;
	public int busCoverage;
	public int trainCoverage;
	public int policeCoverage; // negative
	public int fireCoverage;
	public int hospitalCoverage;
	public int schoolCoverage;
	private int demand;

	public Cell(int row, int col)
	{
		this.row = (byte) row;
		this.col = (byte) col;
	}

	/**
	 * Linked on first use, as the cells are created before all of them exist. north is row - 1,
	 * east row + 1, west col - 1, south col + 1.
	 */
	private void link()
	{
		// northCell doubles as the linked flag, since all four are set together.
		if (northCell == null)
		{
			Game.cityMap.getNeighbours(this, neighbours);
			southCell = neighbours[0];
			eastCell = neighbours[1];
			westCell = neighbours[2];
			northCell = neighbours[3];
		}
	}

	/**
	 * The strongest of the four, three quarters of it less 25 per cell, so an output of 300
	 * reaches four cells. A cell never feeds itself, so a value dies out once its source goes.
	 */
	private static int fade(int a, int b, int c, int d)
	{
		// With integer maths, 300 gives 200, 125, 68, 26, then 0.
		a = Math.max(Math.max(a, b), Math.max(c, d)) * 3 / 4 - 25;
		return a > 0 ? a : 0;
	}

	/**
	 * Spreads the values from the four neighbours, then lets the building write its own.
	 */
	public final void grow()
	{
		link();
		// The fields are overwritten in place, so neighbours grown earlier in the same pass
		// already give their new values. The result therefore depends on the order in which cells
		// are grown.
		pollution = fade(northCell.pollution, eastCell.pollution, westCell.pollution, southCell.pollution);
		busCoverage = fade(northCell.busCoverage, eastCell.busCoverage, westCell.busCoverage, southCell.busCoverage);
		trainCoverage = fade(northCell.trainCoverage, eastCell.trainCoverage, westCell.trainCoverage,
				southCell.trainCoverage);
		// Police coverage is kept negative: -300 is fed in as 300, fades to 200 and is stored as
		// -200.
		policeCoverage = -fade(-northCell.policeCoverage, -eastCell.policeCoverage, -westCell.policeCoverage,
				-southCell.policeCoverage);
		fireCoverage = fade(northCell.fireCoverage, eastCell.fireCoverage, westCell.fireCoverage,
				southCell.fireCoverage);
		hospitalCoverage = fade(northCell.hospitalCoverage, eastCell.hospitalCoverage, westCell.hospitalCoverage,
				southCell.hospitalCoverage);
		schoolCoverage = fade(northCell.schoolCoverage, eastCell.schoolCoverage, westCell.schoolCoverage,
				southCell.schoolCoverage);
		// Cleared on every step; only the building's update can set it again through setDemand.
		demand = 0;

		if (building != null)
		{
			building.update();
		}
	}

	/**
	 * A source lifts the pollution to its output; a park or pond (negative) takes its output off.
	 */
	public final void applyPollution(short value)
	{
		pollutionOutput = value;
		// Example: pollution 150 with output -100 gives 50. With output 200 it gives 200, not 350.
		pollution = pollutionOutput < 0 ? Math.max(pollution + pollutionOutput, 0) : Math.max(pollution, pollutionOutput);
	}

	/**
	 * Road traffic: half the goods add to the pollution.
	 */
	public final void setLoad(int load)
	{
		pollution += load / 2;
	}

	/**
	 * A home's unmet demand, read by getCrime.
	 */
	public final void setDemand(int amount)
	{
		demand = amount;
	}

	/**
	 * 7 plus difficulty plus a tenth of the unmet demand, less a thirtieth of the police
	 * coverage (300 at the station), on 0..10.
	 */
	public final int getCrime()
	{
		// Example: difficulty 1, demand 30 and coverage -300 give 7 + 1 + 3 - 10 = 1.
		return Math.max(0, Math.min(10, 7 + difficulty + demand / 10 + policeCoverage / 30));
	}

	/**
	 * 7 plus difficulty, less a 35th of the fire coverage (350 at the station), on 0..10.
	 */
	public final int getFireHazard()
	{
		return Math.max(0, Math.min(10, 7 + difficulty - fireCoverage / 35));
	}

	/**
	 * The pollution the zone building tolerates, 0 for anything else.
	 */
	public final int getPollutionLimit()
	{
		return building != null && building.cellType == 4 ? ((Warehouse) building).pollutionLimit : 0;
	}

	public final String getName()
	{
		if (building != null)
		{
			return building.getTypeName();
		}
		return terrain == 1 ? "Water" : "None";
	}

	public final String getUtilization()
	{
		return building != null ? building.getEfficiencyText() : "None";
	}

	public final int getPopulation()
	{
		return building != null ? building.getStock() : 0;
	}

	/**
	 * Built cells among the eight around this one.
	 */
	public final int neighborCount()
	{
		Cell[][] tiles = Game.cityMap.tiles;
		int count = 0;
		// The bounds clamp at the map edge, so a corner cell counts at most three neighbours.
		for (int r = Math.max(row - 1, 0); r <= Math.min(row + 1, 23); ++r)
		{
			for (int c = Math.max(col - 1, 0); c <= Math.min(col + 1, 23); ++c)
			{
				if ((r != row || c != col) && tiles[r][c].building != null)
				{
					++count;
				}
			}
		}
		return count;
	}

	public final void setTerrain(byte type)
	{
		terrain = type;
	}

	public final void setBuilding(Building b)
	{
		link();
		// The old building is always demolished first, so setBuilding(null) demolishes too.
		if (building != null)
		{
			building.demolish();
		}
		building = b;
		if (b != null)
		{
			b.attachTo(this);
		}
	}

	/**
	 * Empties the cell without demolition costs (new game, before loading).
	 */
	public final void clear()
	{
		building = null;
		terrain = 0;
		highlighted = false;
		pollutionOutput = 0;
		pollution = 0;
		busCoverage = 0;
		trainCoverage = 0;
		policeCoverage = 0;
		fireCoverage = 0;
		hospitalCoverage = 0;
		schoolCoverage = 0;
		demand = 0;
	}

	/**
	 * Terrain, then the building's type byte and fields, or a single 0 for none.
	 */
	public final void write(DataOutputStream stream) throws IOException
	{
		stream.writeByte(terrain);
		if (building != null)
		{
			building.save(stream);
		}
		else
		{
			stream.writeByte(0);
		}
	}

	public final void read(DataInputStream stream) throws IOException
	{
		terrain = stream.readByte();
		byte type = stream.readByte();
		// Type 0 leaves any existing building in place, so clear() the cell before reading.
		if (type != 0)
		{
			Building b = Building.create(type);
			// Fields are loaded before setBuilding, so attachTo sees a filled building.
			b.load(stream);
			setBuilding(b);
		}
	}

	/**
	 * Isometric screen position: 45 x 21 tiles, or 3 pixels a step on the minimap.
	 */
	public final int getX()
	{
		// Example: row 2, col 5 gives x = 3 * 22 = 66 and y = 7 * 11 = 77.
		return (col - row) * (mapMode ? 3 : 22);
	}

	public final int getY()
	{
		return (row + col) * (mapMode ? 3 : 11);
	}

	public final void draw(Painter p)
	{
		int x = getX();
		int y = getY();
		// The clip and the tile share the 45 x 21 box centred on the cell point.
		p.markDirty(x - 22, y - 11, 45, 21);
		p.graphics.drawImage(baseTile, x - 22, y - 11, Graphics.TOP | Graphics.LEFT);
		if (building != null)
		{
			building.drawOn(p, x, y);
		}
	}

	/**
	 * The minimap square. Cells of one row+col band stand 6 pixels apart, so 6 x 3 tiles them.
	 */
	public final void draw(Graphics g)
	{
		if (highlighted)
		{
			g.setColor(0xffffff);
		}
		else if (building != null)
		{
			g.setColor(building.getMapColor());
		}
		else
		{
			g.setColor(terrain == 1 ? 0x040e8e : 0x857a26);
		}
		g.fillRect(getX() - 3, getY(), 6, 3);
	}

	public static void loadImages()
	{
		baseTile = Game.loadImage("/icons/tile.png");
		CityView.cursorImage = Game.loadImage("/icons/cursor.png");
	}

	public static void releaseImages()
	{
		baseTile = null;
		CityView.cursorImage = null;
	}
}
