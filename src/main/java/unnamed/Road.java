package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.game.Sprite;

/**
 * Road tile. Each update it levels residents, goods, shoppers and income with adjacent roads and
 * exchanges them with buildings beside it. neighborMask lists neighbour directions in processing
 * order and ends at 0.
 */
public final class Road extends Building
{
	/**
	 * Counts non-highway roads. Every 8th one adds a spare vehicle, and each spare vehicle lets one
	 * update spawn it.
	 */
	public static int roadCount = 0;
	public static byte spareVehicles = 0;
	public static boolean spawnEnabled = false;
	private byte shoppers;
	private byte goods;
	public byte residents;
	private byte transportCapacity;
	public boolean crossing = false;
	
	private static Road mergeTarget;
	private byte[] neighborMask; // order of neighbor directions
	private Vehicle vehicles;
	private static Stack pending = new Stack();
	private int income;
	
	public Road(byte type)
	{
		super(type);
		neighborMask = new byte[4];
		
		icon = Building.trafficIcon;
		acceptsPower = false;
		roadAccess = true;
		cellType = 1; // road
		jobs = 22;
		
		spriteY = 2 * 84;
		spriteTransform = Sprite.TRANS_MIRROR;
		
		switch (type)
		{
			default:
				break;
			case 8: // cart road
				transportCapacity = 10;
				spriteX = 0;
				cost = 5;
				upkeep = 1;
				break;
			case 9: // road
				transportCapacity = 20;
				// Sprite columns step 45 px per type: 0, 45 and 90.
				spriteX = 150 / 10 * 3;
				cost = 10;
				upkeep = 5;
				break;
			case 10: // highway
				transportCapacity = 30;
				spriteX = 150 / 10 * 6;
				cost = 20;
				upkeep = 7;
				break;
		}
	}
	
	public final void attachTo(Cell tile)
	{
		super.attachTo(tile);
		computeNeighborMask();
		
		if (acceptsPower)
		{
			relink();
		}
		
		if (type != 10)
		{
			++roadCount;
			
			if (roadCount % 8 == 0) {
				++spareVehicles;
			}
		}
	}
	
	public final void addVehicle(Vehicle vehicle)
	{
		if (vehicles == null)
		{
			vehicles = vehicle;
		}
		else
		{
			vehicles.append(vehicle);
		}
	}
	
	public final void removeVehicle(Vehicle vehicle)
	{
		if (vehicles == vehicle)
		{
			vehicles = vehicle.next;
		}
		else if (vehicles != null)
		{
			vehicles.unlink(vehicle);
		}
	}
	
	/**
	 * Each unit counts as 33%. For example, a load of 6 on a type 9 road (capacity 20) gives 198 /
	 * 20 = 9%.
	 */
	public String getEfficiencyText()
	{
		return new StringBuffer().append((((residents + shoppers + goods) * 33) / transportCapacity)).append("%").toString();
	}
	
	/**
	 * dir is a bit mask: 1 north, 2 east, 4 west, 8 south. The first matching road in that order
	 * wins, and null is returned if none matches.
	 */
	public Road getNeighbor(byte dir)
	{
		if ((dir & 1) > 0 && northNeighbor != null && northNeighbor.cellType == 1)
		{
			return (Road) northNeighbor;
		}
		if ((dir & 2) > 0 && eastNeighbor != null && eastNeighbor.cellType == 1)
		{
			return (Road) eastNeighbor;
		}
		if ((dir & 4) > 0 && westNeighbor != null && westNeighbor.cellType == 1)
		{
			return (Road) westNeighbor;
		}
		if ((dir & 8) > 0 && southNeighbor != null && southNeighbor.cellType == 1)
		{
			return (Road) southNeighbor;
		}
		
		return null;
	}
	
	public int getStock()
	{
		return residents;
	}
	
	/**
	 * Write order must match load.
	 */
	public final void save(DataOutputStream out) throws IOException
	{
		super.save(out);
	
		out.writeByte(residents);
		out.writeByte(goods);
		out.writeByte(shoppers);
		
		out.writeInt(income);
		out.writeBoolean(crossing);
		out.writeBoolean(acceptsPower);
	}
	
	public final void payMaintenance()
	{
		// Pays only while funds strictly exceed the upkeep.
		if (Game.funds > upkeep) // maintain
		{
			maintenance = upkeep;
			Game.funds -= maintenance;
			Game.expenses += maintenance;
			ruinCountdown = 0;
		}
		else // decay
		{
			maintenance = 0;
			
			if (Game.randomInt(100) >= 5) // 1/20
			{
				return;
			}
			
			ruinCountdown = 100;
		}
	}
	
	/**
	 * Roads of the same type, or where either is a crossing, split each quantity evenly, and any odd
	 * unit stays here. For example, 7 and 2 give 4 to first and 5 here. Any other neighbour is
	 * supplied instead, and so is the tile beyond it when neither is a road.
	 */
	private void mergeWith(Building first, Building second)
	{
		if (first.cellType == 1 && (first.type == type || crossing || ((Road) first).crossing)) // match same type
		{
			mergeTarget = (Road) first;
			
			scratch = shoppers;
			scratch += mergeTarget.shoppers;
			
			mergeTarget.shoppers = (byte) (scratch / 2);
			shoppers = (byte) (scratch / 2 + (scratch % 2));
			
			scratch = goods;
			scratch += mergeTarget.goods;
			
			mergeTarget.goods = (byte) (scratch / 2);
			goods = (byte) (scratch / 2 + (scratch % 2));
			
			scratch = income;
			scratch += mergeTarget.income;
			
			mergeTarget.income = scratch / 2;
			income = (scratch / 2 + (scratch % 2));
			
			scratch = residents;
			scratch += mergeTarget.residents;
			
			mergeTarget.residents = (byte) (scratch / 2);
			residents = (byte) (scratch / 2 + (scratch % 2));
		}
		else // road to another kind of building
		{
			applyEffect(first);
		}
		
		if (second != null)
		{
			if (first.cellType != 1 && second.cellType != 1)
			{
				applyEffect(second);
			}
		}
	}
	
	public final void drawOn(Painter painter, int x, int y)
	{
		super.drawOn(painter, x, y);
	
		// Vehicles are drawn after the road so they appear on top.
		if (vehicles != null)
		{
			vehicles.update(painter, x, y, this, false); // draw the vehicles
		}
	}
	
	/**
	 * Unlinks from adjacent roads and hands all contents to one surviving road. It picks the first
	 * adjacent road in north, east, west, south order, else the nearest road.
	 */
	public final void demolish()
	{
		if (type != 10)
		{
			--roadCount;
		}
		
		mergeTarget = null;
		
		if (northNeighbor != null && northNeighbor.cellType == 1)
		{
			northNeighbor.eastNeighbor = null;
			mergeTarget =  (Road) northNeighbor;
			mergeTarget.computeNeighborMask(); // affected recompute
		}
		if (eastNeighbor != null && eastNeighbor.cellType == 1)
		{
			eastNeighbor.northNeighbor = null;
			((Road) eastNeighbor).computeNeighborMask(); // affected recompute
			
			if (mergeTarget == null)
			{
				mergeTarget = (Road) eastNeighbor;
			}
		}
		if (westNeighbor != null && westNeighbor.cellType == 1)
		{
			westNeighbor.southNeighbor = null;
			((Road) westNeighbor).computeNeighborMask(); // affected recompute
			
			if (mergeTarget == null)
			{
				mergeTarget = (Road) westNeighbor;
			}
		}
		if (southNeighbor != null && southNeighbor.cellType == 1)
		{
			southNeighbor.westNeighbor = null;
			((Road) southNeighbor).computeNeighborMask(); // affected recompute
			
			if (mergeTarget == null)
			{
				mergeTarget = (Road) southNeighbor;
			}
		}
		
		// no adjacent road, look further
		if (mergeTarget == null)
		{
			mergeTarget = (Road) findNearest((byte) 1, (byte) 0);
		}
		
		// hand the contents over to the remaining road
		if (mergeTarget != null)
		{
			mergeTarget.shoppers += shoppers;
			mergeTarget.goods += goods;
			mergeTarget.income += income;
			mergeTarget.residents += residents;
			mergeTarget = null;
		}
		
		tile = null;
		eastNeighbor = null;
		northNeighbor = null;
		southNeighbor = null;
		westNeighbor = null;
		
		if (vehicles != null)
		{
			if (type != 10)
			{
				// Vehicles on a removed non-highway road become spare vehicles again, so they can
				// spawn elsewhere.
				spareVehicles += vehicles.count();
			}
			vehicles.reset();
			vehicles = null;
		}
	}
	
	public final void load(DataInputStream in) throws IOException
	{
		super.load(in);
		residents = in.readByte();
		goods = in.readByte();
		shoppers = in.readByte();
		income = in.readInt();
		crossing = in.readBoolean();
		acceptsPower = in.readBoolean();
	}
	
	/**
	 * Exchanges stock with a neighbouring building and gives it road access. Warehouse types 1 and 5
	 * end here. Other buildings continue only while powered.
	 */
	private final void applyEffect(Building building)
	{
		// no supplies for highway
		if (type == 10 && building.tile.trainCoverage == 0) {
			return;
		}
		
		building.roadAccess = true;
		
		if (building.cellType == 4)
		{
			Warehouse warehouse = (Warehouse) building;
			
			switch (building.type)
			{
				case 1:
					if (warehouse.powered) {
						shoppers = warehouse.adjustOutput(shoppers);
					}
					
					residents += warehouse.drainStored(residents);
					income = warehouse.drainLevel();
					return;
				case 5:
					if (residents < transportCapacity)
					{
						residents = (byte) warehouse.consumeWithin(residents, transportCapacity);
					}
					
					if (shoppers < transportCapacity)
					{
						shoppers = warehouse.transferOutput(shoppers, transportCapacity);
					}
					income = warehouse.storeAmount(income);
					return;
				default:
					residents += warehouse.drainStored(residents);
					goods += warehouse.drainPending();
					break;
			}
		}
		
		if (!building.powered) {
			return;
		}
		
		// Old stock is removed and new stock added, so Game.employed follows the change.
		Game.employed -= building.stock;
		residents = (byte) building.fillStorage(residents);
		Game.employed += building.stock;
		
		if (building.type == 16 && building.stock > building.threshold)
		{
			goods = 0;
		}
	}

	/**
	 * Roads go to the bottom of the stack and other buildings onto the top. Pops therefore yield
	 * non-road neighbours first, then roads in north, east, west, south order. For example, a
	 * north road and an east shop give {2, 1, 0, 0}.
	 */
	public void computeNeighborMask()
	{
		pending.removeAllElements();

		// clear
		neighborMask[0] = neighborMask[1] = neighborMask[2] = neighborMask[3] = 0;
		linkMask = 0;
		
		collectNeighbor(pending, northNeighbor);
		collectNeighbor(pending, eastNeighbor);
		collectNeighbor(pending, westNeighbor);
		collectNeighbor(pending, southNeighbor);
		
		// order arrangement
		scratch = 0;
		while (!pending.empty())
		{
			Building neighbor = (Building) pending.pop();
			
			if (neighbor == northNeighbor) {
				neighborMask[scratch++] = 1;
			} else if (neighbor == eastNeighbor) {
				neighborMask[scratch++] = 2;
			} else if (neighbor == westNeighbor) {
				neighborMask[scratch++] = 4;
			} else if (neighbor == southNeighbor) {
				neighborMask[scratch++] = 8;
			}
		}
	}
	
	/**
	 * Roads of the same type link both ways. Mixed types link only when exactly one side is
	 * a crossing, and only for the type pairs listed.
	 */
	private final void collectNeighbor(Stack stack, Building neighbor)
	{
		if (neighbor != null)
		{
			if (neighbor.cellType == 1)
			{
				stack.insertElementAt(neighbor, 0);
				
				if (type == neighbor.type)
				{
					setLinkFlag(neighbor, true, true);
				}
				else
				{
					if (crossing && !((Road) neighbor).crossing)
					{
						if (type == 8 && neighbor.type == 10)
						{
							neighbor.setLinkFlag(this, false, true);
						}
						else if (type == 9 && neighbor.type == 8)
						{
							neighbor.setLinkFlag(this, false, true);
						}
					}
					else if (!crossing && ((Road) neighbor).crossing)
					{
						if (type == 10 && neighbor.type == 8)
						{
							setLinkFlag(neighbor, false, true);
						}
						else if (type == 8 && neighbor.type == 9)
						{
							setLinkFlag(neighbor, false, true);
						}
					}
				}
			}
			else
			{
				stack.push(neighbor); // non-road neighbor
			}
		}
	}
	
	/**
	 * Below city level 2, goods halve on every update. Neighbours are then visited in neighborMask
	 * order, stopping at the first 0.
	 */
	public final void update()
	{
		if (goods > 0 && Game.campaign.level < 2)
		{
			goods /= 2;
		}
		
		tile.setLoad(goods);
		
		// distribution
		for (byte i = 0; i < 4; ++i)
		{
			scratch = neighborMask[i];
			
			if (scratch == 0) { // empty element
				break;
			}
			
			if (scratch == 1 && northNeighbor != null)
			{
				mergeWith(northNeighbor, northNeighbor.northNeighbor);
			}
			else if (scratch == 2 && eastNeighbor != null)
			{
				mergeWith(eastNeighbor, eastNeighbor.eastNeighbor);
			}
			else if (scratch == 4 && westNeighbor != null)
			{
				mergeWith(westNeighbor, westNeighbor.westNeighbor);
			}
			else if (scratch == 8 && southNeighbor != null)
			{
				mergeWith(southNeighbor, southNeighbor.southNeighbor);
			}
		}
		
		// spawn vehicles
		if (spawnEnabled)
		{
			// At most one vehicle per update while spare vehicles remain. Highways never spawn.
			if (spareVehicles > 0 && type != 10)
			{
				--spareVehicles;
				Vehicle.createRandom().assignRoute(this, (byte) 0);
			}
		}
	}
	
	public String toString()
	{
		return new StringBuffer().append("TB ").append(type).append(" on (")
			.append(tile.row).append(",").append(tile.col).append(")").toString();
	}
}
