/*
 * Models one placed map object of a city simulation on a 24 by 24 grid: its per-type figures, its
 * four links to neighbouring buildings, and its power, stock, output, upkeep, drawing and saving.
 * A building is made by create from a type code, and attachTo puts it on a cell, links it to the
 * buildings on the four neighbouring cells and reruns recalcPower; demolish undoes the links and
 * reruns recalcPower. recalcPower sums the output of the plants kept in the shared allBuildings
 * list, floods outward from each plant with propagatePower, and then hands out one unit per
 * powered building while scanning the grid. The shared icon holders must be created by
 * createIconHolders before loadIcons fills them and before any building is constructed. The static
 * scratch value and the budget percents are shared by every instance.
 */
package unnamed;

import cz.dj.simtown.CityTycoonMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Building
{
	// Holder for a shared icon image, so the images can be loaded and released in place
	public static class ImageHolder
	{
		public Image image;
	}

	/**
	 * A line sparkles in drawOn when the row plus column of its tile equals this value, so each
	 * value selects one anti-diagonal of tiles.
	 */
	public static byte sparkleDiagonal;
	/**
	 * Set by propagatePower when a flood from a plant reaches this building; recalcPower powers
	 * only buildings that have this set.
	 */
	public boolean powerVisited;
	public boolean canDemolish;

	/**
	 * Plants are added here by attachTo and removed by demolish, and recalcPower sums their
	 * currentOutput. Membership is decided by the low four bits of type being above 12, which
	 * among the codes up to 25 selects 13, 14 and 15.
	 */
	public static Vector allBuildings = new Vector(5);
	/**
	 * Sets shared defaults and then the figures for the given type. It neither places nor links
	 * the building, so attachTo has to follow.
	 */
	public Building(byte buildingType)
	{
		this.canDemolish = true;
		this.acceptsPower = true;
		this.roadAccess = false;

		this.type = 0;
		this.linkMask = 0;
		this.cellType = 2;
		this.type = buildingType;
		this.northNeighbor = null;
		this.eastNeighbor = null;
		this.southNeighbor = null;
		this.westNeighbor = null;
		this.jobs = 21;
		this.spriteX = 0;
		this.spriteY = 10;
		this.tierCounter = 0;
		this.monthsLeft = 0;
		this.maintenance = 0;
		this.upkeep = 0;
		this.flipped = true;
		this.hasAltIcon = false;
		this.blinkCounter = 2;

		// Codes without a case keep the defaults set above.
		switch (buildingType)
		{
			case 25:
				this.icon = fireIcon;
				this.altIcon = fireAltIcon;
				this.hasAltIcon = true;
				this.acceptsPower = false;
				// update counts this down and replaces the fire with a ruin on its 40th call.
				// recalcPower never resets it, because it only marks types 22 and above as powered
				// and leaves their countdown alone.
				this.ruinCountdown = 40;

				this.jobs = 46;
				break;
			case 21: // Elektromos vezeték
				// The starting sprite region (0, 189) is the same one that setLinkFlag chooses for
				// masks 4, 8 and 12.
				this.icon = electricLineIcon;
				this.spriteX = 0;
				this.spriteY = 189;
				this.jobs++;
				this.capacity = 0;
				this.cost = 2;
				break;
			case 20: // Iskola
				this.icon = schoolIcon;
				// At least 10 of the 40 stock units are needed before update gives any output, and
				// output then scales up to 200. updateIcon(false) sets the base-tier icon and jobs
				// once more.
				this.threshold = 10;
				this.capacity = 40;
				this.upkeep = 40;

				this.jobs = 39;
				this.maxOutput = 200;
				this.cost = 50;
				this.updateIcon(false);
				break;
			case 22: // Park
				this.icon = parkIcon;
				this.acceptsPower = false;
				// Negative pollution reaches the tile the same way as positive values, once in
				// attachTo and again on every update.
				this.pollutionOutput = -2;

				this.jobs = 31;
				this.cost = 10;
				break;
			case 19: // Kórház
				this.icon = hospitalIcon;
				this.threshold = 50;
				this.capacity = 80;
				this.upkeep = 80;

				this.jobs = 42;
				this.maxOutput = 300;
				this.cost = 70;
				this.updateIcon(false);
				break;
			case 17: // Rendőrség
				this.icon = policeIcon;
				this.capacity = 30;
				this.upkeep = 30;
				this.threshold = 15;

				this.jobs = 45;
				// A negative maximum makes the scaled output and the tile's police coverage
				// negative. For this type the tier step in update is -150 instead of +200, so the
				// size of the value still grows.
				this.maxOutput = -300;
				this.cost = 50;
				break;
			case 15: // Szénerőmő
				// currentOutput starts at maxOutput, so a new plant counts its full 70 in
				// recalcPower until update recomputes the output from stock.
				this.icon = coalPlantIcon;
				this.altIcon = coalPlantAltIcon;
				this.hasAltIcon = true;
				this.threshold = 20;
				this.capacity = 30;

				this.jobs = 56;
				this.pollutionOutput = 500;
				this.maxOutput = 70;
				this.currentOutput = 70;
				this.cost = 300;
				break;
			case 13: // Atomerőmő
				this.icon = atomicPlantIcon;
				this.altIcon = atomicPlantAltIcon;
				this.hasAltIcon = true;
				this.threshold = 20;
				this.capacity = 30;

				this.jobs = 50;
				this.pollutionOutput = 300;
				this.maxOutput = 100;
				this.currentOutput = 100;
				this.cost = 500;
				break;
			case 14: // Szélerőmű
				this.icon = windPlantIcon;
				this.altIcon = windPlantAltIcon;
				this.hasAltIcon = true;
				this.threshold = 2;
				this.capacity = 5;

				this.jobs = 39;
				this.pollutionOutput = 50;
				this.maxOutput = 20;
				this.currentOutput = 20;
				this.cost = 100;
				break;
			case 23: // Víztároló
				this.icon = parkLakeIcon;
				this.acceptsPower = false;
				this.pollutionOutput = -3;

				this.jobs = 32;
				this.cost = 15;
				break;
			case 18: // Tűzoltó
				this.icon = fireStationIcon;
				this.capacity = 30;
				this.upkeep = 30;
				this.threshold = 10;

				this.jobs = 38;
				this.maxOutput = 350;
				this.cost = 50;
				break;
			// Bus and train stations return from update before the tier logic, so they always stay
			// in the base tier. A bus station's capacity (15) also differs from its upkeep (30).
			case 11: // Buszmegálló
				this.icon = busIcon;
				this.pollutionOutput = 70;
				this.threshold = 5;
				this.capacity = 15;
				this.upkeep = 30;

				this.jobs = 30;
				this.maxOutput = 400;
				this.cost = 60;
				break;
			case 12: // Vonatállomás
				this.icon = trainStationIcon;
				this.pollutionOutput = 90;
				this.threshold = 20;

				this.jobs = 43;
				this.capacity = 40;
				this.upkeep = 40;
				this.maxOutput = 500;
				this.cost = 70;
				break;
			case 24:
				// A ruin only gets its icon and needs no power. All its other figures stay at the
				// defaults.
				this.icon = ruinIcon;
				this.acceptsPower = false;
				break;
			case 16: // Szemetelő
				this.icon = incineratorIcon;
				this.pollutionOutput = 200;
				this.threshold = 8;
				this.capacity = 10;
				this.maxOutput = 10;
				this.cost = 90;

				this.jobs = 33;
				break;
		}

	}

	/**
	 * Moves amount into or out of stock and returns the part that could not be moved. For example,
	 * with capacity 30, stock 25 and amount 10 the stock becomes 30 and 5 is returned. When stock
	 * is already above capacity it is cut back to capacity, and the excess plus the whole amount
	 * is returned. A negative amount withdraws stock: stock 5 with amount -8 leaves 0 and returns
	 * -3. The method uses the shared scratch value.
	 */
	public final int fillStorage(int amount)
	{
		short newStock;
		if (amount >= 0)
		{
			if (this.stock >= this.capacity)
			{
				scratch = this.stock - this.capacity;
				this.stock = this.capacity;
				return scratch + amount;
			}

			scratch = this.capacity - this.stock;
			if (amount <= scratch)
			{
				this.stock += amount;
				return 0;
			} else
			{
				amount -= scratch;
				newStock = (short) (this.stock + scratch);
			}
		} else
		{
			// Nothing is withdrawn from an empty stock or from a type whose low four bits are 12
			// or more (codes 12 to 15 among those up to 25). The negative amount comes back
			// unchanged.
			if (this.stock <= 0 || (this.type & 15) >= 12)
			{
				return amount;
			}

			// A withdrawal that empties the stock exactly, such as stock 5 with amount -5, falls
			// through and returns 0 with stock 0.
			if (this.stock + amount > 0)
			{
				this.stock += amount;
				return 0;
			}

			amount += this.stock;
			newStock = 0;
		}

		this.stock = newStock;
		return amount;
	}

	/**
	 * Places this building on cell and links it to the buildings on the four neighbouring cells.
	 * It reads cell.northCell, eastCell, westCell and southCell, so all four must be non-null.
	 */
	public void attachTo(Cell cell)
	{
		if ((this.type & 15) > 12)
		{
			allBuildings.addElement(this);
		}
		if ((this.type) == 25)
		{
			this.currentOutput = 2;
		}
		this.tile = cell;
		cell.pollutionOutput = this.pollutionOutput;
		// Every building that is not a road and has a code below 21 sets the shared
		// Road.spawnEnabled flag.
		if (this.cellType != 1 && this.type < 21)
		{
			Road.spawnEnabled = true;
		}

		// Links are paired crosswise: the north neighbour records this building as its east
		// neighbour, and the west neighbour records it as its south neighbour. demolish clears the
		// same pairs. Each side field is set before its refreshLink call because setLinkFlag finds
		// the side by comparing against these fields.
		this.northNeighbor = cell.northCell.building;
		// Cleared before the first refreshLink so that no bits from an earlier placement survive.
		this.linkMask = 0;
		if (this.northNeighbor != null)
		{
			this.northNeighbor.eastNeighbor = this;
			this.refreshLink(this.northNeighbor);
		}

		this.eastNeighbor = cell.eastCell.building;
		if (this.eastNeighbor != null)
		{
			this.eastNeighbor.northNeighbor = this;
			this.refreshLink(this.eastNeighbor);
		}

		this.westNeighbor = cell.westCell.building;
		if (this.westNeighbor != null)
		{
			this.westNeighbor.southNeighbor = this;
			this.refreshLink(this.westNeighbor);
		}

		this.southNeighbor = cell.southCell.building;
		if (this.southNeighbor != null)
		{
			this.southNeighbor.westNeighbor = this;
			this.refreshLink(this.southNeighbor);
		}

		if (this.upkeep > 0)
		{
			// Prorates the first year. In month 4 this gives 9 months left. computeCosts and
			// payMaintenance both use this value.
			this.monthsLeft = (byte) (13 - Game.instance.month);
		}

		// Rerun after linking so that the new building joins, or splits, the power network.
		recalcPower();
	}

	/**
	 * Switches the services 17 to 20 between the base and the upgraded icon. Types 18 to 20 also
	 * change jobs. Any other code is left as it is. It is called from the constructor, from the
	 * tier changes in update and from load.
	 */
	private final void updateIcon(boolean upgraded)
	{
		switch (this.type)
		{
			case 20:
				this.icon = upgraded ? schoolAltIcon : schoolIcon;
				this.jobs = (byte) (upgraded ? 43 : 39);
				break;
			case 19:
				this.icon = upgraded ? hospitalAltIcon : hospitalIcon;
				this.jobs = (byte) (upgraded ? 54 : 42);
				break;
			case 18:
				this.icon = upgraded ? fireStationAltIcon : fireStationIcon;
				this.jobs = (byte) (upgraded ? 43 : 38);
				break;
			case 17:
				this.icon = upgraded ? policeAltIcon : policeIcon;
		}

	}

	/**
	 * Drops this building's references to its neighbours, icon and tile. Unlike demolish, it
	 * leaves the neighbours' back references, the plant list and the power network as they are.
	 */
	public final void detachAll()
	{
		this.westNeighbor = null;
		this.southNeighbor = null;
		this.eastNeighbor = null;
		this.northNeighbor = null;
		this.icon = null;
		this.tile = null;
	}

	/**
	 * Updates the link mask of whichever building in the pair is an electric line (type 21). Two
	 * lines set each other's bits. A line next to any building that accepts power sets its own bit
	 * for that building. A building that accepts power next to a line makes the line set the bit.
	 * Any other pair changes no mask, although a road neighbour always recomputes its own mask
	 * first.
	 */
	public final void refreshLink(Building neighbor)
	{
		if (neighbor != null)
		{
			if (neighbor.cellType == 1)
			{
				((Road) neighbor).computeNeighborMask();
			}

			Building target;
			Building other;
			boolean mutual;
			if (this.type == 21 && neighbor.acceptsPower)
			{
				target = this;
				other = neighbor;
				mutual = neighbor.type == 21;
			} else
			{
				if (!this.acceptsPower || neighbor.type != 21)
				{
					return;
				}

				target = neighbor;
				other = this;
				mutual = false;
			}

			target.setLinkFlag(other, mutual, true);
		}
	}

	/**
	 * Rebuilds the mask from all four sides. acceptConnection uses it after a road starts to carry
	 * power.
	 */
	public final void relink()
	{
		this.linkMask = 0;
		this.refreshLink(this.northNeighbor);
		this.refreshLink(this.eastNeighbor);
		this.refreshLink(this.westNeighbor);
		this.refreshLink(this.southNeighbor);
	}

	/**
	 * Decides what happens when other is placed on this building's tile. It returns the building
	 * that should take the tile, or null when this building stays, either unchanged or changed
	 * here. Each case is chosen from the line, park and road codes of the two buildings.
	 */
	public Building acceptConnection(Building other)
	{
		if (this.type == 21)
		{
			// A road qualifies when its mask bits all lie in the north/east pair (0 to 3) or all
			// lie in the west/south pair (4, 8, 12). Masks that mix both pairs, such as 5, 6 or 9,
			// are refused.
			if (other.cellType == 1 && (other.linkMask < 5 || other.linkMask % 4 == 0))
			{
				other.acceptsPower = true;
				return other;
			}
			if (other.type != 22)
			{
				return null;
			}
			// A park on a line: the line stays and is charged the park's cost. hasAltIcon makes
			// drawOn draw the region at (0, 231) under the line instead of the plain base tile.
			this.hasAltIcon = true;
			System.out.println("Elektromosra akar parkot");
			Game.funds -= other.cost;
			CityView.needsRedraw = true;
			return null;
		}
		if (other.type == 21)
		{
			// A line on a road: the road stays and now carries power. This only works for a road
			// that is not a crossing and has a straight mask, and the line's cost is charged.
			if (this.cellType == 1 && !((Road) this).crossing && (this.linkMask < 5 || this.linkMask % 4 == 0))
			{
				this.acceptsPower = true;
				this.relink();
				this.recalcPower();
				Game.funds -= other.cost;
				CityView.needsRedraw = true;
				return null;
			}
			// A line on a park: the line takes the tile and is drawn over the alternative base
			// region.
			if (this.type == 22)
			{

				System.out.println("Parkba akar elektromost !!!!");

				other.hasAltIcon = true;
				return other;
			}

			return null;
		} else if (this.cellType == 1 && other.cellType == 1 && (this.linkMask == 3 || this.linkMask == 12)
				&& !this.hasCrossingNeighbor())
		{
			// Both buildings are roads, this one is straight (mask 3 or 12) and no crossing is
			// next to it. A Road placed on Railways, or a Highway placed on a Road, becomes the
			// crossing and replaces this building. Railways placed on a Road, or a Road placed on
			// a Highway, turns this building into the crossing, and the cost is charged. Every
			// other pair gives null.
			if (this.type != 8 || other.type != 10)
			{
				if (this.type == 10 && other.type == 8)
				{
					((Road) other).crossing = true;
					// The new crossing is set perpendicular to this road: mask 3 becomes 12 and 12
					// becomes 3. Passing other as its own neighbour matches no side, so
					// setLinkFlag only picks the sprite for that mask.
					other.linkMask = (byte) (this.linkMask < 4 ? 12 : 3);
					other.setLinkFlag(other, false, true);
					return other;
				}
				if (this.type == 8 && other.type == 9)
				{
					((Road) other).crossing = true;
					other.linkMask = (byte) (this.linkMask < 4 ? 12 : 3);
					other.setLinkFlag(other, false, true);
					return other;
				}
				if (this.type != 9 || other.type != 8)
				{
					return null;
				}
			}

			((Road) this).crossing = true;
			((Road) this).computeNeighborMask();
			Game.funds -= other.cost;
			CityView.needsRedraw = true;
			return null;
		} else
		{
			return null;
		}
	}

	/**
	 * Depth-first flood through the neighbours that accept power. The visited flag stops cycles,
	 * so the flags have to be reset between floods; recalcPower calls
	 * Game.cityMap.clearBuildingFlags before it floods. The starting building itself doesn't need
	 * to accept power.
	 */
	public final void propagatePower()
	{

		this.powerVisited = true;
		if (this.northNeighbor != null && this.northNeighbor.acceptsPower && !this.northNeighbor.powerVisited)
		{
			this.northNeighbor.propagatePower();
		}

		if (this.eastNeighbor != null && this.eastNeighbor.acceptsPower && !this.eastNeighbor.powerVisited)
		{
			this.eastNeighbor.propagatePower();
		}

		if (this.westNeighbor != null && this.westNeighbor.acceptsPower && !this.westNeighbor.powerVisited)
		{
			this.westNeighbor.propagatePower();
		}

		if (this.southNeighbor != null && this.southNeighbor.acceptsPower && !this.southNeighbor.powerVisited)
		{
			this.southNeighbor.propagatePower();
		}

	}

	/**
	 * Gives output as a percentage of the maximum. Types above 16 get an "I/" prefix in the base
	 * tier and "II/" when upgraded. For example, a school with 100 of 200 in the base tier gives
	 * "I/50%". Police has both values negative, so its ratio is still positive. A zero result, or
	 * a zero maximum, gives "None".
	 */
	public String getEfficiencyText()
	{
		scratch = 0;
		if (this.maxOutput != 0)
		{
			scratch = this.currentOutput * 100 / this.maxOutput;
		}

		if (scratch > 0)
		{
			this.labelBuffer = this.type > 16 ? (new StringBuffer(this.flipped ? "I" : "II")).append("/")
					: new StringBuffer(4);
			this.labelBuffer.append(scratch).append("%");
			return this.labelBuffer.toString();
		} else
		{
			return "None";
		}
	}

	/**
	 * Rebuilds the powered flag of every building. The plants' current output forms a budget, and
	 * the grid is scanned row by row. For example, if plants give 70 and 80 non-line buildings are
	 * reached, the first 70 in scan order get power and the last 10 lose it. Lines take no units.
	 * The shared scratch value is used as the row index and ends at 24.
	 */
	public static final void recalcPower()
	{

		int remainingPower = 0;
		Game.cityMap.clearBuildingFlags();

		for (Enumeration elements = allBuildings.elements(); elements.hasMoreElements();)
		{

			Building plant = (Building) elements.nextElement();
			remainingPower += plant.currentOutput;
			plant.propagatePower();
		}

		for (scratch = 0; scratch < 24; ++scratch)
		{
			for (byte column = 0; column < 24; ++column)
			{
				Building building;
				if ((building = Game.cityMap.tiles[scratch][column].building) != null)
				{
					// Types 22 and up, and plants, are always marked powered and keep their ruin
					// countdown.
					if (building.type >= 22 || (building.type & 15) > 12)
					{
						building.powered = true;
					} else if (building.acceptsPower)
					{
						// Power cancels a running ruin countdown. A building without power starts
						// at 100 only when it is not already counting, so repeated recalculations
						// don't restart a running countdown.
						if (remainingPower > 0 && building.powerVisited)
						{
							building.powered = true;
							building.ruinCountdown = 0;
							if (building.type != 21)
							{
								--remainingPower;
							}
						} else
						{
							building.powered = false;
							if (building.ruinCountdown == 0)
							{
								building.ruinCountdown = 100;
							}
						}

					}
				}
			}
		}

	}

	/**
	 * Codes below 8 become a Warehouse, 8 to 10 a Road, and all others a plain Building.
	 */
	public static final Building create(byte buildingType)
	{
		if (buildingType < 8)
		{
			return new Warehouse(buildingType);
		} else
		{
			return buildingType < 11 ? new Road(buildingType) : new Building(buildingType);
		}
	}

	/**
	 * Fills the holders made by createIconHolders, so that method must run first. The alt arrays
	 * are pointed at the same holders as the main arrays, which replaces the holders made for
	 * them. Each plant's alt holder gets the same image as its main holder, so the icon swap in
	 * drawOn shows no change for plants. The budget percents are reset to 100. If loading throws,
	 * the exception is printed and the method returns: holders filled before the failure keep
	 * their images, and the budget percents are not reset.
	 */
	public final static void loadIcons()
	{
		try
		{
			residentIcons[0].image = Game.loadImage("/icons/resident1.png");
			residentIcons[1].image = Game.loadImage("/icons/resident2.png");
			residentIcons[2].image = Game.loadImage("/icons/resident3.png");
			residentIcons[3].image = Game.loadImage("/icons/resident4.png");
			residentLevels = new byte[]
			{ 30, 30, 33, 38 };

			commercialIcons[0].image = Game.loadImage("/icons/commercial1.png");
			commercialIcons[1].image = Game.loadImage("/icons/commercial2.png");
			commercialIcons[2].image = Game.loadImage("/icons/commercial3.png");
			commercialIcons[3].image = Game.loadImage("/icons/commercial4.png");

			for (int i = 0; i < 4; i++)
			{
				residentIconsAlt[i] = residentIcons[i];
				commercialIconsAlt[i] = commercialIcons[i];
			}

			commercialLevels = new byte[]
			{ 30, 36, 70, 111 };

			factoryIcons[0].image = Game.loadImage("/icons/factory1.png");
			factoryIcons[1].image = Game.loadImage("/icons/factory2.png");
			factoryIcons[2].image = Game.loadImage("/icons/factory3.png");
			factoryIcons[3].image = Game.loadImage("/icons/factory4.png");
			factoryLevels = new byte[]
			{ 30, 30, 33, 45 };

			atomicPlantIcon.image = Game.loadImage("/icons/atomicpp1.png");
			atomicPlantAltIcon.image = atomicPlantIcon.image;
			coalPlantIcon.image = Game.loadImage("/icons/coalpp1.png");
			coalPlantAltIcon.image = coalPlantIcon.image;
			windPlantIcon.image = Game.loadImage("/icons/windpp1.png");
			windPlantAltIcon.image = windPlantIcon.image;
			busIcon.image = Game.loadImage("/icons/bus.png");

			fireIcon.image = Game.loadImage("/icons/fire1.png");
			fireAltIcon.image = Game.loadImage("/icons/fire2.png");
			fireStationIcon.image = Game.loadImage("/icons/firestation1.png");
			fireStationAltIcon.image = Game.loadImage("/icons/firestation2.png");
			hospitalIcon.image = Game.loadImage("/icons/hospital1.png");
			hospitalAltIcon.image = Game.loadImage("/icons/hospital2.png");
			incineratorIcon.image = Game.loadImage("/icons/incinerator.png");
			parkLakeIcon.image = Game.loadImage("/icons/parklake.png");
			parkIcon.image = Game.loadImage("/icons/park.png");
			policeIcon.image = Game.loadImage("/icons/police1.png");
			policeAltIcon.image = Game.loadImage("/icons/police2.png");
			ruinIcon.image = Game.loadImage("/icons/ruin.png");
			schoolIcon.image = Game.loadImage("/icons/school1.png");
			schoolAltIcon.image = Game.loadImage("/icons/school2.png");
			trainStationIcon.image = Game.loadImage("/icons/trainst.png");
			flashIcon.image = Game.loadImage("/icons/flash.png");
			sparkleIcon.image = Game.loadImage("/icons/sparcle.png");
			busPercent = 100;
			hospitalPercent = 100;
			policePercent = 100;
			firePercent = 100;

			System.out.println("InitGfx over");
		} catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Buildings keep references to these holders rather than to images, so loadIcons and
	 * releaseIcons can swap the images without touching any building. This must run before any
	 * building is constructed.
	 */
	public static void createIconHolders()
	{
		trafficIcon = new ImageHolder();
		atomicPlantIcon = new ImageHolder();
		atomicPlantAltIcon = new ImageHolder();
		coalPlantIcon = new ImageHolder();
		coalPlantAltIcon = new ImageHolder();
		windPlantIcon = new ImageHolder();
		windPlantAltIcon = new ImageHolder();
		busIcon = new ImageHolder();
		fireIcon = new ImageHolder();
		fireAltIcon = new ImageHolder();
		fireStationIcon = new ImageHolder();
		fireStationAltIcon = new ImageHolder();
		hospitalIcon = new ImageHolder();
		hospitalAltIcon = new ImageHolder();
		incineratorIcon = new ImageHolder();
		parkLakeIcon = new ImageHolder();
		parkIcon = new ImageHolder();
		policeIcon = new ImageHolder();
		policeAltIcon = new ImageHolder();
		ruinIcon = new ImageHolder();
		schoolIcon = new ImageHolder();
		schoolAltIcon = new ImageHolder();
		trainStationIcon = new ImageHolder();
		flashIcon = new ImageHolder();
		swapIcon = new ImageHolder();
		sparkleIcon = new ImageHolder();
		residentIcons = new ImageHolder[4];
		residentIconsAlt = new ImageHolder[4];
		commercialIcons = new ImageHolder[4];
		commercialIconsAlt = new ImageHolder[4];
		factoryIcons = new ImageHolder[4];
		for (int i = 0; i < 4; i++)
		{
			residentIcons[i] = new ImageHolder();
			residentIconsAlt[i] = new ImageHolder();
			commercialIcons[i] = new ImageHolder();
			commercialIconsAlt[i] = new ImageHolder();
			factoryIcons[i] = new ImageHolder();
		}
		electricLineIcon = new ImageHolder();
	}

	/**
	 * Clears the images but keeps the holders, so a later loadIcons can refill them in place. The
	 * collector is then asked to run and the used memory is printed.
	 */
	public final static void releaseIcons()
	{
		for (int i = 0; i < 4; i++)
		{
			residentIcons[i].image = null;
			residentIconsAlt[i].image = null;

			commercialIcons[i].image = null;
			commercialIconsAlt[i].image = null;
			factoryIcons[i].image = null;
		}

		atomicPlantIcon.image = null;
		atomicPlantAltIcon.image = null;
		coalPlantIcon.image = null;
		coalPlantAltIcon.image = null;
		windPlantIcon.image = null;
		windPlantAltIcon.image = null;
		busIcon.image = null;
		fireIcon.image = null;
		fireAltIcon.image = null;
		fireStationIcon.image = null;
		fireStationAltIcon.image = null;
		hospitalIcon.image = null;
		hospitalAltIcon.image = null;
		incineratorIcon.image = null;
		parkLakeIcon.image = null;
		parkIcon.image = null;
		policeIcon.image = null;
		policeAltIcon.image = null;
		ruinIcon.image = null;
		schoolIcon.image = null;
		schoolAltIcon.image = null;
		trainStationIcon.image = null;
		flashIcon.image = null;
		sparkleIcon.image = null;
		System.gc();
		System.out.println((new StringBuffer("After deallocation: ")).append(CityTycoonMidlet.usedMemory()).toString());
	}

	/**
	 * Searches square rings of growing radius, up to 22, around this tile. Each ring checks the
	 * side columns first, then the top and bottom rows without the corners. The first match in
	 * that order is returned. Cells are indexed [row][col], and the tile must be set.
	 */
	public final Building findNearest(byte wantedCellType, byte wantedType)
	{
		Cell[][] cells = Game.cityMap.tiles;

		// Radius 1 is the ring of eight cells around the tile. For a tile at row 5, column 5 it
		// checks columns 6 and then 4 for rows 4 to 6, and then rows 6 and 4 at column 5.
		for (byte radius = 1; radius < 23; ++radius)
		{
			for (int row = this.tile.row - radius; row <= this.tile.row + radius; ++row)
			{
				if (row >= 0 && row < 24)
				{
					int col;
					if ((col = this.tile.col + radius) < 24 && matches(cells[row][col].building, wantedType, wantedCellType))
					{
						return cells[row][col].building;
					}

					if ((col = this.tile.col - radius) >= 0 && matches(cells[row][col].building, wantedType, wantedCellType))
					{
						return cells[row][col].building;
					}
				}
			}

			// The corners were already checked as part of the side columns, so this loop runs
			// strictly between them.
			for (int col = this.tile.col - radius + 1; col < this.tile.col + radius; ++col)
			{
				if (col >= 0 && col < 24)
				{
					int row;
					if ((row = this.tile.row + radius) < 24 && matches(cells[row][col].building, wantedType, wantedCellType))
					{
						return cells[row][col].building;
					}

					if ((row = this.tile.row - radius) >= 0 && matches(cells[row][col].building, wantedType, wantedCellType))
					{
						return cells[row][col].building;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Yearly cost scaled by the budget percent, then prorated. For example, upkeep 40 at 50%
	 * gives 20, and with 9 months left gives 20*9/12 = 15.
	 */
	public final int computeCosts()
	{
		scratch = this.upkeep;
		// Bus and train stations share busPercent, and schools and hospitals share
		// hospitalPercent. Other types pay the full upkeep. monthsLeft is only read here;
		// payMaintenance is what clears it.
		switch (this.type)
		{
			case 11:
			case 12:
				scratch = scratch * busPercent / 100;
				break;
			case 17:
				scratch = scratch * policePercent / 100;
				break;
			case 18:
				scratch = scratch * firePercent / 100;
				break;
			case 19:
			case 20:
				scratch = scratch * hospitalPercent / 100;
		}

		return this.monthsLeft > 0 ? scratch * this.monthsLeft / 12 : scratch;
	}

	// A positive type is matched exactly, otherwise the cell type is compared
	private static boolean matches(Building building, byte wantedType, byte wantedCellType)
	{
		if (building != null)
		{
			if (wantedType > 0)
			{
				return building.type == wantedType;
			} else
			{
				return building.cellType == wantedCellType;
			}
		} else
		{
			return false;
		}
	}

	/**
	 * True when any neighbour is a road flagged as a crossing. cellType is checked before the Road
	 * cast. acceptConnection uses this so that no crossing is made next to an existing one.
	 */
	public final boolean hasCrossingNeighbor()
	{
		if (this.northNeighbor != null && this.northNeighbor.cellType == 1 && ((Road) this.northNeighbor).crossing)
		{
			return true;
		} else if (this.eastNeighbor != null && this.eastNeighbor.cellType == 1 && ((Road) this.eastNeighbor).crossing)
		{
			return true;
		} else if (this.westNeighbor != null && this.westNeighbor.cellType == 1 && ((Road) this.westNeighbor).crossing)
		{
			return true;
		} else
		{
			return this.southNeighbor != null && this.southNeighbor.cellType == 1
					&& ((Road) this.southNeighbor).crossing;
		}
	}

	/**
	 * Gives one fixed integer per group of type codes for the map. Codes without a case, such as
	 * 24 and 25, fall to the default.
	 */
	public final int getMapColor()
	{
		switch (this.type)
		{
			case 1:
				return 4863;
			case 2:
			case 4:
			case 6:
			case 7:
			default:
				return 8742182;
			case 3:
				return 13427468;
			case 5:
				return 130835;
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 21:
				return 10461087;
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				return 15208978;
			case 22:
				return 2524461;
			case 23:
				return 265870;
		}
	}

	/**
	 * Codes without a case, such as 2, 4, 6, 7 and 25, give "None".
	 */
	public final String getTypeName()
	{
		switch (this.type)
		{
			case 1:
				return "Shopping place";
			case 2:
			default:
				return "None";
			case 3:
				return "Factory";
			case 5:
				return "Apartment";
			case 8:
				return "Road";
			case 9:
				return "Highway";
			case 10:
				return "Railways";
			case 11:
				return "Bus station";
			case 12:
				return "Train station";
			case 13:
				return "Atomic pow.plant";
			case 14:
				return "Wind pow.plant";
			case 15:
				return "Coal pow.plant";
			case 16:
				return "Incinerator";
			case 17:
				return "Police station";
			case 18:
				return "Fire station";
			case 19:
				return "Hospital";
			case 20:
				return "School";
			case 21:
				return "Electric line";
			case 22:
				return "Park";
			case 23:
				return "Pond";
			case 24:
				return "Ruin";
		}
	}

	public int getStock()
	{
		return this.stock;
	}

	/**
	 * Writes the type first and then the state in a fixed order. load reads the same sequence but
	 * starts after the type byte, so whoever reads the stream must take that byte first. The
	 * per-type figures are not written; the constructor sets them again.
	 */
	public void save(DataOutputStream stream) throws IOException
	{
		stream.writeByte(this.type);
		stream.writeBoolean(this.powered);
		stream.writeShort(this.stock);
		stream.writeShort(this.currentOutput);
		stream.writeByte(this.upkeep);
		stream.writeByte(this.maintenance);
		stream.writeByte(this.ruinCountdown);
		stream.writeBoolean(this.flipped);
		stream.writeShort(this.tierCounter);
		if (this.type == 21)
		{
			// Only a line writes this extra flag. load turns it back into pollutionOutput -2 and
			// spriteX -90.
			stream.writeBoolean(this.pollutionOutput < 0);
		}

	}

	/**
	 * Runs once per tick. The pollution output is applied to the tile first.
	 */
	public void update()
	{
		this.tile.applyPollution(this.pollutionOutput);
		// For example, a building left without power gets 100 from recalcPower. Unless power
		// returns and resets the countdown to 0, it becomes a ruin on its 100th update.
		if (this.ruinCountdown > 0)
		{
			if (this.ruinCountdown <= 1)
			{
				// Countdown ran out: the building turns into a ruin
				Cell cell = this.tile;
				cell.setBuilding(null);
				cell.setBuilding(create((byte) 24));
				return;
			}

			--this.ruinCountdown;
		}

		// Lines, parks, ponds, ruins and fires have no stock or output logic.
		if (this.type > 20)
		{
			return;
		} else if ((this.type & 15) > 12)
		{
			short newOutput;
			if (this.stock < this.capacity)
			{
				Building warehouse;
				// A plant with road access refills its stock from the nearest type 5 building.
				// Game.employed is adjusted around the delivery so the total stays consistent.
				if (this.roadAccess && (warehouse = this.findNearest((byte) 0, (byte) 5)) != null)
				{
					Game.employed -= this.stock;
					this.stock = (short) ((Warehouse) warehouse).consumeWithin(this.stock, this.capacity);
					Game.employed += this.stock;
				}

				scratch = 100 * this.stock / this.capacity;
				scratch = this.maxOutput * scratch / 100;
				// The whole-grid recalcPower only runs when the output actually changes.
				if (scratch == this.currentOutput)
				{
					return;
				}

				newOutput = (short) scratch;
			} else
			{
				if (this.currentOutput >= this.maxOutput)
				{
					return;
				}

				newOutput = this.maxOutput;
			}

			this.currentOutput = newOutput;
			recalcPower();
		} else
		{
			short newOutput;
			// A service gives nothing until it has threshold stock and power. After that, output
			// scales with stock, and a full stock gives the exact maximum.
			if (this.stock >= this.threshold && this.powered)
			{
				if (this.stock == this.capacity)
				{
					newOutput = this.maxOutput;
				} else
				{
					scratch = 100 * this.stock / this.capacity;
					newOutput = (short) (this.maxOutput * scratch / 100);
				}
			} else
			{
				newOutput = 0;
			}

			this.currentOutput = newOutput;
			// The budget percent scales the output, and the result is written to the tile's
			// matching coverage field.
			switch (this.type)
			{
				case 11:
					if (busPercent < 100)
					{
						this.currentOutput = (short) (this.currentOutput * busPercent / 100);
					}

					this.tile.busCoverage = this.currentOutput;
					// Bus and train stations return here, so they never reach the tier logic
					// below.
					return;
				case 12:
					if (this.powered && this.roadAccess && !TrainStation.busy)
					{
						TrainStation.start(this);
					}

					if (busPercent < 100)
					{
						this.currentOutput = (short) (this.currentOutput * busPercent / 100);
					}

					this.tile.trainCoverage = this.currentOutput;
					return;
				case 17:
					if (policePercent < 100)
					{
						this.currentOutput = (short) (this.currentOutput * policePercent / 100);
					}

					this.tile.policeCoverage = this.currentOutput;
					break;
				case 18:
					if (firePercent < 100)
					{
						this.currentOutput = (short) (this.currentOutput * firePercent / 100);
					}

					this.tile.fireCoverage = this.currentOutput;
					break;
				case 19:
					if (hospitalPercent < 100)
					{
						this.currentOutput = (short) (this.currentOutput * hospitalPercent / 100);
					}

					this.tile.hospitalCoverage = this.currentOutput;
					break;
				case 20:
					if (hospitalPercent < 100)
					{
						this.currentOutput = (short) (this.currentOutput * hospitalPercent / 100);
					}

					this.tile.schoolCoverage = this.currentOutput;
			}

			// flipped is true in the base tier. The counter only rises in the base tier, on each
			// update at full output, and only falls in the upgraded tier, on each update below
			// full output.
			if (this.currentOutput == this.maxOutput)
			{
				if (this.flipped)
				{
					++this.tierCounter;
				}
			} else if (!this.flipped)
			{
				--this.tierCounter;
			}

			// An upgrade comes after 1000 updates at full output, which need not be in a row. A
			// downgrade then needs the counter to fall from 1000 to -500, which is 1500 updates
			// below full. After a downgrade the counter sits at -500, so the next upgrade needs
			// 1500 updates at full output. For a school, upkeep and capacity go from 40 to 55 and
			// the maximum from 200 to 400.
			if (this.flipped && this.tierCounter == 1000)
			{
				this.flipped = false;
				this.threshold = (short) (this.threshold + 10);
				// Capacity and upkeep rise together by 15. Police output is negative, so its
				// step is -150 instead of +200.
				this.capacity = (short) (this.upkeep += 15);
				this.maxOutput = (short) (this.maxOutput + (this.type == 17 ? -150 : 200));
				this.updateIcon(true);
			} else if (!this.flipped && this.tierCounter == -500)
			{
				this.flipped = true;
				this.threshold = (short) (this.threshold - 10);
				this.capacity = (short) (this.upkeep -= 15);
				this.maxOutput = (short) (this.maxOutput - (this.type == 17 ? -150 : 200));
				this.updateIcon(false);
			}

		}
	}

	/**
	 * Charges upkeep only for buildings with an upkeep above 0. The first charge is prorated by
	 * monthsLeft and then monthsLeft is cleared. Division happens before multiplication, so 40
	 * over 9 months gives 40/12*9 = 27.
	 */
	public void payMaintenance()
	{
		if (this.upkeep > 0)
		{
			// The budget percents are grouped the same way as in computeCosts.
			switch (this.type)
			{
				case 11:
				case 12:
					this.maintenance = (byte) (this.upkeep * busPercent / 100);
					break;
				case 17:
					this.maintenance = (byte) (this.upkeep * policePercent / 100);
					break;
				case 18:
					this.maintenance = (byte) (this.upkeep * firePercent / 100);
					break;
				case 19:
				case 20:
					this.maintenance = (byte) (this.upkeep * hospitalPercent / 100);
					break;
				default:
					this.maintenance = this.upkeep;
			}

			if (this.monthsLeft > 0)
			{
				this.maintenance = (byte) (this.maintenance / 12 * this.monthsLeft);
				this.monthsLeft = 0;
			}

			// The charge lowers funds and adds to the expenses total.
			Game.funds -= this.maintenance;
			Game.expenses += this.maintenance;
		}

	}

	/**
	 * Buildings with an alt icon swap icons every second frame. The static swapIcon serves as
	 * the swap holder.
	 */
	public void drawOn(Painter painter, int x, int y)
	{

		// Lines are left out because they use blinkCounter to drive the sparkle below.
		if (this.hasAltIcon && this.type != 21)
		{
			--this.blinkCounter;
			if (this.blinkCounter == 0)
			{
				swapIcon = this.icon;
				this.icon = this.altIcon;
				this.altIcon = swapIcon;
				this.blinkCounter = 2;
			}
		}

		// The dirty rectangle is 45 wide and ends at y + 11. Icons use their own height, while
		// road and line tiles are 21 high.
		if (this.type != 8 && this.type != 9 && this.type != 10 && this.type != 21)
		{
			painter.markDirty(x - 22, y - this.icon.image.getHeight() + 11, 45, this.icon.image.getHeight());
		} else
		{
			painter.markDirty(x - 22, y - 21 - 1 + 11, 45, 21);
		}

		switch (this.type)
		{
			case 8:
			case 9:
			case 10:
				painter.graphics.drawRegion(this.icon.image, this.spriteX, this.spriteY, 45, 21, this.spriteTransform, x - 22,
						y - 11, Graphics.LEFT | Graphics.TOP);
				// A road that doesn't carry power only gets the crossing overlay. That overlay is
				// taken at x 90 for a highway and 45 otherwise, and it is mirrored for masks up to
				// 3.
				if (this.type == 21 || !this.acceptsPower)
				{
					if (((Road) this).crossing)
					{
						int crossingX = this.type == 9 ? 90 : 45;
						byte crossingTransform = (byte) (this.linkMask <= 3 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
						painter.graphics.drawRegion(this.icon.image, crossingX, 0, 45, 21, crossingTransform,
								x - 22, y - 11, Graphics.LEFT | Graphics.TOP);
					}
					break;
				}

				// A road that carries power is drawn with the line overlay from region (0, 0). For
				// masks above 3 the overlay is mirrored and raised by one pixel.
				int lineShift = 0;
				byte lineTransform;
				if (this.linkMask <= 3)
				{
					lineTransform = Sprite.TRANS_NONE;
				} else
				{
					lineTransform = Sprite.TRANS_MIRROR;
					lineShift = -1;
				}

				painter.graphics.drawRegion(this.icon.image, 0, 0, 45, 21, lineTransform,
						x - 22, y - 11 + lineShift, Graphics.LEFT | Graphics.TOP);
				break;
			// The base is the plain tile, or the alternative region after a park was placed on the
			// line. The line sprite chosen by setLinkFlag is drawn on top.
			case 21:
				if (!this.hasAltIcon)
				{
					painter.graphics.drawImage(Cell.baseTile, x - 22, y - 11, Graphics.LEFT | Graphics.TOP);
				} else
				{
					painter.graphics.drawRegion(this.icon.image, 0, 231, 45, 21, Sprite.TRANS_NONE, x - 22, y - 11,
						Graphics.LEFT | Graphics.TOP);
				}

				painter.graphics.drawRegion(this.icon.image, this.spriteX, this.spriteY, 45, 21, this.spriteTransform, x - 22,
						y - 11, Graphics.LEFT | Graphics.TOP);
				break;
			default:
				// For other types, spriteX and spriteY are drawing offsets and not sprite-sheet
				// coordinates.
				painter.drawImage(this.icon.image, x + this.spriteX, y + this.spriteY);
		}

		// A building that needs power but has none gets the flash marker instead of anything else.
		if (this.acceptsPower && !this.powered)
		{
			painter.drawCentered(flashIcon.image, x, y);
		} else if (this.type == 21 && (this.blinkCounter > 0 || this.tile.col + this.tile.row == sparkleDiagonal))
		{
			// A sparkle that starts on the sparkleDiagonal runs for three frames, with counter
			// values 3, 2 and 1. flipped moves it 4 pixels left or right each frame; for lines it
			// only serves as the sparkle side, since lines never reach the tier logic.
			if (this.blinkCounter == 0)
			{
				this.blinkCounter = 3;
			}

			painter.markDirty(x - 4, y - 10, 8, 8);
			painter.drawCentered(sparkleIcon.image, this.flipped ? x + 4 : x - 4, y - 6);
			this.flipped = !this.flipped;
			--this.blinkCounter;
		}

	}

	/**
	 * Places the sprites the same way as drawOn, but without icon swapping, overlays, dirty marks
	 * or the power markers. Other types are anchored by their bottom centre.
	 */
	public final void drawSimple(Graphics g, int x, int y)
	{
		switch (this.type)
		{
			case 8:
			case 9:
			case 10:
				g.drawRegion(this.icon.image, this.spriteX, this.spriteY, 45, 21, this.spriteTransform,
						x - 22, y - 11, Graphics.LEFT | Graphics.TOP);
				return;
			case 21:
				g.drawImage(Cell.baseTile, x - 22, y - 11, Graphics.LEFT | Graphics.TOP);
				g.drawRegion(this.icon.image, this.spriteX, this.spriteY, 45, 21, this.spriteTransform,
						x - 22, y - 11, Graphics.LEFT | Graphics.TOP);
				return;
			default:
				g.drawImage(this.icon.image, x + this.spriteX, y + this.spriteY, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	/**
	 * Only roads can receive stock. Returns whether target took it.
	 */
	public final boolean addStockTo(Building target)
	{
		if (target != null && target.cellType == 1)
		{
			((Road) target).residents += this.stock;
			return true;
		}

		return false;
	}

	/**
	 * Unlinks this building from all four sides and hands its stock on to one road: the first
	 * road neighbour, or the road beyond a non-road neighbour in the same direction. Type 5 stock
	 * is neither taken from the total nor handed on. A building with yearly cost is also charged
	 * upkeep/12 per elapsed month.
	 */
	public void demolish()
	{
		if ((this.type & 15) > 12)
		{
			allBuildings.removeElement(this);
		}

		// Type 5 stock is neither subtracted from Game.employed nor handed on.
		boolean addStock = this.type != 5;
		if (addStock)
		{
			Game.employed -= this.stock;
		}

		if (this.northNeighbor != null)
		{
			// The line's bit has to be cleared before the back reference is nulled, because
			// setLinkFlag finds the side by comparing against its neighbour fields.
			if (this.northNeighbor.type == 21)
			{
				this.northNeighbor.setLinkFlag(this, false, false);
			}

			this.northNeighbor.eastNeighbor = null;
			if (this.northNeighbor.cellType == 1)
			{
				((Road) this.northNeighbor).computeNeighborMask();
				if (addStock)
				{
					this.addStockTo(this.northNeighbor);
					addStock = false;
				}
			} else if (addStock)
			{
				// If there is no second building, or it is not a road, the search goes on to the
				// next side.
				addStock = !this.addStockTo(this.northNeighbor.northNeighbor);
			}
		}

		if (this.eastNeighbor != null)
		{
			if (this.eastNeighbor.type == 21)
			{
				this.eastNeighbor.setLinkFlag(this, false, false);
			}

			this.eastNeighbor.northNeighbor = null;
			if (this.eastNeighbor.cellType == 1)
			{
				((Road) this.eastNeighbor).computeNeighborMask();
				if (addStock)
				{
					this.addStockTo(this.eastNeighbor);
					addStock = false;
				}
			} else if (addStock)
			{
				addStock = !this.addStockTo(this.eastNeighbor.eastNeighbor);
			}
		}

		if (this.westNeighbor != null)
		{
			if (this.westNeighbor.type == 21)
			{
				this.westNeighbor.setLinkFlag(this, false, false);
			}

			this.westNeighbor.southNeighbor = null;
			if (this.westNeighbor.cellType == 1)
			{
				((Road) this.westNeighbor).computeNeighborMask();
				if (addStock)
				{
					this.addStockTo(this.westNeighbor);
					addStock = false;
				}
			} else if (addStock)
			{
				addStock = !this.addStockTo(this.westNeighbor.westNeighbor);
			}
		}

		if (this.southNeighbor != null)
		{
			if (this.southNeighbor.type == 21)
			{
				this.southNeighbor.setLinkFlag(this, false, false);
			}

			this.southNeighbor.westNeighbor = null;
			if (this.southNeighbor.cellType == 1)
			{
				((Road) this.southNeighbor).computeNeighborMask();
				if (addStock)
				{
					this.addStockTo(this.southNeighbor);
				}
			} else if (addStock)
			{
				this.addStockTo(this.southNeighbor.southNeighbor);
			}
		}

		if (this.upkeep > 0)
		{
			// For example, upkeep 40 in month 6 costs 40/12*6 = 18.
			Game.funds -= this.upkeep / 12 * Game.instance.month;
		}

		this.eastNeighbor = null;
		this.northNeighbor = null;
		this.southNeighbor = null;
		this.westNeighbor = null;
		this.tile = null;
		// Run after this building has left the plant list and its links, so its output and
		// position no longer count.
		recalcPower();
	}

	public void load(DataInputStream stream) throws IOException
	{
		// Reads the same order that save writes, after the type byte.
		this.powered = stream.readBoolean();
		this.stock = stream.readShort();
		this.currentOutput = stream.readShort();
		this.upkeep = stream.readByte();
		this.maintenance = stream.readByte();
		this.ruinCountdown = stream.readByte();
		this.flipped = stream.readBoolean();
		this.tierCounter = stream.readShort();
		if (this.type == 21)
		{
			if (stream.readBoolean())
			{
				this.spriteX = -90;
				this.pollutionOutput = -2;
			}
		}

		// The tier's figures are not saved: an upgraded service takes them again, as update does.
		if (!this.flipped && this.type < 21)
		{
			// This has to run on a fresh building from create, so the tier step is added to the
			// constructor's base figures only once. capacity is taken from upkeep because the
			// saved upkeep already includes its +15.
			this.threshold = (short) (this.threshold + 10);
			this.capacity = this.upkeep;
			this.maxOutput = (short) (this.maxOutput + (this.type == 17 ? -150 : 200));
			this.updateIcon(true);
		}
	}

	/**
	 * Sets or clears the bit for the side where neighbour sits: 1 north, 2 east, 4 west, 8 south.
	 * The clear masks 126, 125, 123 and 119 keep the other low bits. The sprite is recomputed from
	 * the mask even when neighbour matches no side.
	 */
	public final void setLinkFlag(Building neighbor, boolean mutual, boolean linked)
	{
		if (neighbor == null)
		{
			return;
		}

		if (neighbor == this.northNeighbor)
		{
			this.linkMask =
					(byte) (linked ? (this.linkMask | 1) : (this.linkMask & 126));
		} else if (neighbor == this.eastNeighbor)
		{
			this.linkMask = (byte) (linked ? (this.linkMask | 2) : (this.linkMask & 125));
		} else if (neighbor == this.westNeighbor)
		{
			this.linkMask =
					(byte) (linked ? (this.linkMask | 4) : (this.linkMask & 123));
		} else if (neighbor == this.southNeighbor)
		{
			this.linkMask = (byte) (linked ? (this.linkMask | 8) : (this.linkMask & 119));
		}
		System.out.println("Graphrepresent :" + this.linkMask + " xoffs" + this.spriteX + " accep_el" + this.acceptsPower);
		// A line picks a row of its sprite sheet for each of the 16 masks. Other buildings, such
		// as roads given a crossing, pick a row and a mirroring.
		if (this.type == 21)
		{
			this.spriteTransform = Sprite.TRANS_NONE;
			switch (this.linkMask)
			{
				case 0:
				case 1:
				case 2:
				case 3:
					this.spriteY = 210;
					break;
				case 4:
				case 8:
				case 12:
					this.spriteY = 189;
					this.spriteTransform = Sprite.TRANS_NONE;
					break;
				case 5:
					this.spriteY = 105;
					break;
				case 6:
					this.spriteY = 147;
					break;
				case 7:
					this.spriteY = 63;
					break;
				case 9:
					this.spriteY = 84;
					break;
				case 10:
					this.spriteY = 126;
					break;
				case 11:
					this.spriteY = 42;
					break;
				case 13:
					this.spriteY = 21;
					break;
				case 14:
					this.spriteY = 0;
					break;
				case 15:
					this.spriteY = 168;
			}
		} else
		{
			switch (this.linkMask)
			{
				case 0:
				case 1:
				case 2:
				case 3:
					this.spriteY = 168;
					this.spriteTransform = Sprite.TRANS_MIRROR;
					break;
				case 4:
				case 8:
				case 12:
					this.spriteY = 168;
					this.spriteTransform = Sprite.TRANS_NONE;
					break;
				case 5:
					this.spriteY = 84;
					this.spriteTransform = Sprite.TRANS_NONE;
					break;
				case 6:
					this.spriteY = 126;
					this.spriteTransform = Sprite.TRANS_NONE;
					break;
				case 7:
					this.spriteY = 42;
					this.spriteTransform = Sprite.TRANS_MIRROR;
					break;
				case 9:
					this.spriteY = 63;
					this.spriteTransform = Sprite.TRANS_NONE;
					break;
				case 10:
					this.spriteY = 105;
					this.spriteTransform = Sprite.TRANS_NONE;
					break;
				case 11:
					this.spriteY = 21;
					this.spriteTransform = Sprite.TRANS_MIRROR;
					break;
				case 13:
					this.spriteY = 42;
					this.spriteTransform = Sprite.TRANS_NONE;
					break;
				case 14:
					this.spriteY = 21;
					this.spriteTransform = Sprite.TRANS_NONE;
					break;
				case 15:
					this.spriteY = 147;
					this.spriteTransform = Sprite.TRANS_NONE;
					break;
			}
		}

		// The inner call passes false, so the flag is copied back only once.
		if (mutual)
		{
			neighbor.setLinkFlag(this, false, linked);
		}
	}

	/**
	 * Set by attachTo and cleared by demolish and detachAll. findNearest, update and drawOn need
	 * it to be set.
	 */
	public Cell tile;
	/**
	 * Reused by getEfficiencyText on each call.
	 */
	public StringBuffer labelBuffer;
	public static ImageHolder electricLineIcon;
	public static ImageHolder trafficIcon;
	public static ImageHolder atomicPlantIcon;
	public static ImageHolder atomicPlantAltIcon;
	public static ImageHolder coalPlantIcon;
	public static ImageHolder coalPlantAltIcon;
	public static ImageHolder windPlantIcon;
	public static ImageHolder windPlantAltIcon;
	public static ImageHolder busIcon;
	public static ImageHolder fireIcon;
	public static ImageHolder fireAltIcon;
	public static ImageHolder fireStationIcon;
	public static ImageHolder fireStationAltIcon;
	public static ImageHolder hospitalIcon;
	public static ImageHolder hospitalAltIcon;
	public static ImageHolder incineratorIcon;
	public static ImageHolder parkLakeIcon;
	public static ImageHolder parkIcon;
	public static ImageHolder policeIcon;
	public static ImageHolder policeAltIcon;
	public static ImageHolder ruinIcon;
	public static ImageHolder schoolIcon;
	public static ImageHolder schoolAltIcon;
	public static ImageHolder trainStationIcon;
	public static ImageHolder flashIcon;
	public static ImageHolder swapIcon;
	public static ImageHolder sparkleIcon;
	public static ImageHolder[] residentIcons;
	public static ImageHolder[] residentIconsAlt;
	public static ImageHolder[] commercialIcons;
	public static ImageHolder[] commercialIconsAlt;
	public static ImageHolder[] factoryIcons;
	public static byte[] residentLevels;
	public static byte[] commercialLevels;
	public static byte[] factoryLevels;
	/**
	 * Swapped with altIcon by drawOn when hasAltIcon is set. For a line, hasAltIcon instead
	 * selects the alternative base region.
	 */
	public ImageHolder icon;
	public ImageHolder altIcon;
	public boolean hasAltIcon;
	public Building northNeighbor;
	public Building eastNeighbor;
	public Building southNeighbor;
	public Building westNeighbor;
	/**
	 * Building code. create chooses the class from it, and the constructor, update and drawing all
	 * switch on it.
	 */
	public byte type;
	/**
	 * 1 marks a road; the code casts to Road only after checking for it. The default is 2.
	 */
	public byte cellType;
	public boolean powered;
	public boolean acceptsPower;
	public boolean roadAccess;
	/**
	 * For lines, bits 1, 2, 4 and 8 mark linked north, east, west and south neighbours.
	 */
	public byte linkMask;
	/**
	 * Charged to Game.funds by acceptConnection in the cases where an existing building stays.
	 */
	public short cost;
	public byte jobs;
	/**
	 * For roads and lines this is the sprite-sheet source coordinate; for other types it is a
	 * drawing offset.
	 */
	public int spriteY;
	public int spriteX;
	/**
	 * Counts frames down for the icon swap, or for the sparkle on lines.
	 */
	public byte blinkCounter;
	public int spriteTransform;
	/**
	 * 0 means no countdown. A positive value counts the updates left before update replaces the
	 * building with a ruin.
	 */
	public byte ruinCountdown;
	/**
	 * Months left in the first year, set by attachTo and cleared by the first payMaintenance.
	 */
	public byte monthsLeft;
	public byte maintenance;
	/**
	 * Yearly cost before the budget percent. For types 17 to 20, the tier change keeps it equal to
	 * capacity.
	 */
	public byte upkeep;
	/**
	 * Minimum stock a service needs before it gives any output.
	 */
	public short threshold;
	/**
	 * Full stock. Output scales with stock divided by capacity, which is the maximum.
	 */
	public short capacity;
	public short stock;
	public short pollutionOutput;
	public short currentOutput;
	public short maxOutput;
	public short stageFloor;

	/**
	 * True in the base tier. For lines it serves only as the sparkle side.
	 */
	private boolean flipped;
	/**
	 * Rises in the base tier and falls in the upgraded tier; 1000 and -500 trigger the tier
	 * changes.
	 */
	private short tierCounter;

	/**
	 * Shared working value used by several methods. A caller can't rely on it keeping its value
	 * across calls.
	 */
	public static int scratch;
	/**
	 * Budget percent for bus and train stations. loadIcons sets it to 100, and values below 100
	 * scale output and upkeep down.
	 */
	public static byte busPercent;
	public static byte policePercent;
	public static byte firePercent;
	/**
	 * Budget percent shared by hospitals and schools.
	 */
	public static byte hospitalPercent;
}
