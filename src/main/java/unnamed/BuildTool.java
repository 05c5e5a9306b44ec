package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Map panel that builds one building type on the selected cell. Type 0 demolishes. bit is the
 * type's place in the level's build mask.
 */
public final class BuildTool extends Command
{
	public byte type;
	public byte bit;
	// Made on first use: the icon holders exist only after loading.
	private Building sample;

	public BuildTool(String label, int type, int bit)
	{
		super(label);
		this.type = (byte) type;
		this.bit = (byte) bit;
	}

	/**
	 * An empty free cell takes the building. A built cell is asked through acceptConnection; a
	 * returned building replaces the old one, and null leaves the cell as it is.
	 */
	public final void useOn(Cell cell)
	{
		Building building = null;

		if (type == 0)
		{
			// setBuilding demolishes the old building. building stays null, so nothing is charged.
			cell.setBuilding(null);
		}
		else if (cell.building == null)
		{
			if (cell.terrain == 0)
			{
				building = Building.create(type);
			}
		}
		else
		{
			// The new building is offered to the existing one, which decides the result.
			building = cell.building.acceptConnection(Building.create(type));
		}

		if (building != null)
		{
			cell.setBuilding(building);
			// Charged only when a building is placed; a cost of 5 takes 1000 to 995.
			Game.funds -= building.cost;
		}

		CityView.needsRedraw = true;
	}

	public final String getTitle()
	{
		if (type == 0)
		{
			return label;
		}

		// A cost of 5 gives "Road 5$".
		return label + " " + sample().cost + "$";
	}

	public final void paintIcon(Graphics g, int x, int y)
	{
		if (type != 0)
		{
			sample().drawSimple(g, x, y);
		}
	}

	private Building sample()
	{
		if (sample == null)
		{
			sample = Building.create(type);
		}

		return sample;
	}
}
