/*
 * Simulates a growing building of type 1, 3 or 5, each driven by its own value: production, stock
 * or currentOutput. Each update applies pollution and recomputes the stage cap from the tile's
 * coverage. It then nudges the driving value and climbs or drops a stage, with the matching icons,
 * jobs and pollution. The transfer and drain methods move amounts in and out, with the amounts
 * taken kept in pending and accumulated. scratch is only a temporary that helper calls overwrite.
 * save and load must keep one field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Warehouse extends Building
{

	private short level;

	private short floor;

	/**
	 * Total taken from stock by consumeWithin, cleared by drainStored. Type 5 subtracts it from
	 * half its output when rebuilding stock, and accumulated from production likewise.
	 */
	private short pending;
	public short pollutionLimit;

	private short accumulated;


	private short goodsDemand;
	/**
	 * Set by update from stage 2 onward and handed out once by drainPending.
	 */
	private short pendingOutput;
	private short production;

	private byte maxStage=1;

	private short minLevel;
	private short ceiling;


	private byte stage;


	private byte variant;
	public static byte blinkVariant = -1;


	/**
	 * Type 3 keeps variant 0, while every other type draws a random variant that update compares
	 * with blinkVariant.
	 */
	public Warehouse(byte buildingType)
	{
		super(buildingType);
		cellType = 4;
		jobs = 30;
		cost = 10;
		if (buildingType != 3)
			variant = (byte) Game.randomInt(20);
		resetStage();
	}

	public final Building acceptConnection(Building oth)
	{
		return null;
	}

	public final int drainPending()
	{
		int out = pendingOutput;
		pendingOutput = 0;
		return out;
	}

	/**
	 * Replaces the level with the amount, capped at goodsDemand, and returns the overflow. For
	 * example, goodsDemand 40 and amount 55 give level 40 and return 15.
	 */
	public final int storeAmount(int amount)
	{
		if (amount < goodsDemand)
		{
			level = (short) amount;
			return 0;
		}
		level = goodsDemand;
		return amount - goodsDemand;
	}

	public final String getEfficiencyText()
	{

		if (stage > 0)
		{
			labelBuffer = new StringBuffer(5);
			if (stage < 4)
				for (scratch = 0; scratch < stage; ++scratch) labelBuffer.append('I');
			else
				labelBuffer.append("IV");

			labelBuffer.append("/");


			if (type == 5)
				labelBuffer.append((currentOutput*100)/maxOutput).append("%");
			else
				if (type == 3)
					labelBuffer.append((stock*100)/maxOutput).append("%");
				else
					labelBuffer.append((production*100)/maxOutput).append("%");

			return labelBuffer.toString();
		}

		return "None";

	}

	/**
	 * Writes two bytes, a short, a boolean and twelve shorts after the base fields, which load
	 * reads back in this exact order.
	 */
	public final void save(DataOutputStream os) throws IOException
	{
		super.save(os);
		os.writeByte(stage);
		os.writeByte(maxStage);
		os.writeShort(pollutionOutput);

		os.writeBoolean(canDemolish);

		os.writeShort(level);
		os.writeShort(minLevel);
		os.writeShort(goodsDemand);
		os.writeShort(stageFloor);
		os.writeShort(maxOutput);
		os.writeShort(production);
		os.writeShort(accumulated);
		os.writeShort(floor);
		os.writeShort(ceiling);

		os.writeShort(threshold);
		os.writeShort(capacity);
		os.writeShort(pending);
	}

	/**
	 * Type 1 pays from production and other non-residential types pay from stock, scaled by
	 * (taxPercent+15)%. For example, 200 at a tax percent of 5 adds 40 to income and funds.
	 */
	public final void payMaintenance()
	{
		if (type != 5)
		{
			scratch = (type == 1 ? production : stock);
			scratch = (scratch *(Game.taxPercent + 15))/100;
			Game.income += scratch;
			Game.funds += scratch;
		}
	}

	/**
	 * Position of level between minLevel and goodsDemand. For example, 10, 30 and level 20 give 50.
	 * The result is 0 below the range or when the range is empty.
	 */
	public final int progressPercent()
	{
		scratch = level - minLevel;
		if (scratch < 0 || goodsDemand == minLevel) return 0;
		return (100*scratch)/(goodsDemand-minLevel);
	}

	public final int getStock()
	{
		switch (type)
		{
			case 1:
				return production;
			case 3:
				return stock;
			case 5:
				return currentOutput;
			default:
				return super.getStock();
		}
	}

	/**
	 * Moves stock into amount until amount reaches limit or stock runs out, adding what moved to
	 * pending. For example, amount 3, limit 10 and stock 4 return 7 and empty the stock; a
	 * negative amount comes back unchanged.
	 */
	public final int consumeWithin(int amount, int limit)
	{
		if (amount >= 0)
		{
			scratch = limit - amount;
			if (scratch < stock)
			{
				amount += scratch;
				stock -= scratch;
				pending += scratch;
			}
			else
			{
				amount += stock;
				pending += stock;
				stock = 0;
			}
		}
		return amount;
	}

	/**
	 * Returns to stage 0 with zeroed counters and the first icons; stageFloor, level and
	 * production keep their values.
	 */
	private void resetStage()
	{
		pending = 0;
		accumulated = 0;
		canDemolish = false;
		currentOutput = 0;
		stage = 0;
		switch (type)
		{
			
			case 3:
				capacity = 10;
				pollutionLimit = 300;
				maxOutput = 9;
				icon = factoryIcons[0];
				break;
			case 5:
				icon = residentIcons[0];
				altIcon = residentIconsAlt[0];
				pollutionLimit = 50;
				maxOutput = 30;
				break;
			case 1:
				icon = commercialIcons[0];
				altIcon = commercialIconsAlt[0];

				pollutionLimit = 80;
				maxOutput = 19;
				ceiling = 20;

				break;
			default:

		}

	}


	public final void demolish()
	{
		Road road;

		// Removes this building's output from the population, and its pending total from the
		// residents of the Road that findNearest(1, 0) returns, before the base demolition.
		if (type == 5)
		{
			Game.population -= currentOutput;

			road = (Road) findNearest(((byte) 1),((byte) 0));
			if (road != null)
				road.residents -= pending;
		}

		super.demolish();
	}

	public final void load(DataInputStream is) throws IOException
	{
		super.load(is);

		stage = is.readByte();
		maxStage = is.readByte();

		pollutionOutput = is.readShort();

		canDemolish = is.readBoolean();

		level = is.readShort();
		minLevel = is.readShort();
		goodsDemand = is.readShort();
		stageFloor = is.readShort();
		maxOutput = is.readShort();
		production = is.readShort();
		accumulated = is.readShort();
		floor = is.readShort();
		ceiling = is.readShort();

		threshold = is.readShort();
		capacity = is.readShort();
		pending = is.readShort();

		// Stages 0 and 1 both use the first icon and jobs entry.
		scratch = stage > 0 ? stage - 1 : 0;

		switch (type)
		{
			case 1:
				icon = commercialIcons[scratch];
				altIcon = commercialIconsAlt[scratch];
				jobs = commercialLevels[scratch];

				break;
			case 3:
				icon = factoryIcons[scratch];
				jobs = factoryLevels[scratch];
				break;
			case 5:
				icon = residentIcons[scratch];
				altIcon = residentIconsAlt[scratch];
				jobs = residentLevels[scratch];
				break;
			default:
		}
	}

	/**
	 * Same rule as consumeWithin, drawing from production into accumulated with b as the limit.
	 * For example, a 2, b 10 and production 5 return 7 and leave production 0.
	 */
	public final byte transferOutput(byte a, byte b)
	{
		scratch = b - a;
		if (scratch < production)
		{
			a += scratch;
			accumulated += scratch;
			production -= scratch;
		}
		else
		{
			a += production;
			accumulated += production;
			production = 0;
		}

		return a;
	}

	public final int drainLevel()
	{
		int lv = level;
		level = 0;
		return lv;
	}

	/**
	 * Returns the pending total and clears it, so each amount is handed out once.
	 */
	public final int drainStored(int amount)
	{
		int pend = pending;
		pending = 0;
		return pend;
	}

	/**
	 * Positive amounts fill production up to ceiling and return the overflow, while negative ones
	 * drain production no lower than 0 and return the shortfall. For example, ceiling 20,
	 * production 15 and amount 8 give production 20 and return 3. At or above ceiling, a positive
	 * amount comes back untouched.
	 */
	public final byte adjustOutput(byte amount)
	{

		if (production < ceiling || amount < 0)
			if (amount > 0)
			{
				scratch = ceiling - production;
				if (amount <= scratch)
				{
					production += amount;
					amount = 0;
				}
				else
				{
					amount -= scratch;
					production += scratch;
				}
			}
			else
				if (amount + production < 0)
				{
					amount += production;
					production = 0;
				}
				else
				{
					production += amount;
					amount = 0;
				}


		return amount;
	}

	public final void update()
	{
		// Pollution and the stage cap are refreshed for every type, including those the switch
		// skips.
		tile.applyPollution(pollutionOutput);
		updateMaxStage();

		// the chosen variant alternates between its two icons while powered
		if (type != 3 && blinkVariant == variant && powered)
		{
			swapIcon = icon;
			icon = altIcon;
			altIcon = swapIcon;
		}

		switch (type)
		{
			case 1:

					// Growth step is +1 with road access and pollution under the limit, else -1,
					// then one less with more than four neighbours or production below floor, and
					// -2 once staged but unpowered.
					if (roadAccess && tile.pollution < pollutionLimit)
					{
						scratch = 1;
					}
					else scratch = -1;


					if ((tile.neighborCount()) > 4) --scratch;

					if (production < floor) --scratch;

					if (canDemolish && !powered) scratch = -2;


					// The ceiling moves only after the first stage is reached, and production
					// above it goes into accumulated.
					if (canDemolish) ceiling += scratch;

					if (production > ceiling) transferOutput(((byte) 0),((byte) (production - ceiling)));


					// Each stage owns the band stageFloor..maxOutput. Passing maxOutput climbs one
					// stage if maxStage allows, so 19 becomes the band 19..119. Falling below
					// the band, or exceeding maxStage, drops one stage per update.
					if (production > maxOutput)
					{

						if (stage < maxStage)
						{

							icon = commercialIcons[stage];
							altIcon = commercialIconsAlt[stage];

							jobs = commercialLevels[stage];

							++stage;

							stageFloor = maxOutput;
							maxOutput += 100;

							canDemolish = true;
							pollutionOutput = (short) ((stage)*5);

						}
						else
							ceiling = maxOutput;
					}
					else
						if (production < stageFloor || stage > maxStage)
					{

						if (stage > 1)
						{
							--stage;

							icon = commercialIcons[stage-1];
							altIcon = commercialIconsAlt[stage-1];
							jobs = commercialLevels[stage-1];

							ceiling = maxOutput = stageFloor;
							stageFloor -= 100;
							pollutionOutput = (short) ((stage)*5);
						}
						else
							resetStage();
					}


				// Level mirrors production, and from stage 2 a third of production is offered
				// through pendingOutput.
				level = production;

					if (stage > 1)
						pendingOutput = (short) (production/3);


				break;
			case 3:
				// Step is +1 or -1 by pollution, minus 5 without power or road access, and once
				// staged it shifts capacity.
				scratch = (tile.pollution < pollutionLimit ? 1 : -1);

				if (!powered || !roadAccess) scratch -= 5;

				if (canDemolish) capacity += scratch;

				// Excess stock goes to pending: stock 15 with capacity 10 moves 5 and leaves 10.
				if (stock > capacity) consumeWithin(0,stock - capacity);


					if (stock > maxOutput)
					{

						if (stage < maxStage)
						{

							icon = factoryIcons[stage];
							jobs =  factoryLevels[stage];

							++stage;

							stageFloor = maxOutput;
							maxOutput += 100;

							canDemolish = true;
							pollutionOutput = (short) ((stage)*50);

						}
						else
							capacity = maxOutput;
					}
					else
						if (stock < stageFloor || stage > maxStage)
					{

						if (stage > 1)
						{
							--stage;

							icon = factoryIcons[stage-1];
							jobs = factoryLevels[stage-1];

							capacity = maxOutput = stageFloor;
							stageFloor -= 100;
							pollutionOutput = (short) ((stage)*50);
						}
						else
							resetStage();
					}


				// From stage 2, a quarter of stock is offered through pendingOutput.
				if (stage > 1)
					pendingOutput = (short) (stock/4);


				break;
			case 5:
				// Output moves by the tax rate, up in good conditions and down otherwise. It loses
				// one more when level is under minLevel at stage 2 or above, and one more with
				// over four neighbours. It is exactly minus the tax rate once staged but
				// unpowered.
				scratch = (roadAccess && tile.pollution < pollutionLimit ? Game.taxRate : -Game.taxRate);


					if (stage > 1 && level < minLevel) --  scratch;


					if ((tile.neighborCount()) > 4) --scratch;


					if (!powered && canDemolish) scratch = -Game.taxRate;


				// The old output is removed before the change and the new one added after, so
				// Game.population holds this building's share once.
				Game.population -= currentOutput;


				currentOutput += scratch;
				if (currentOutput > maxOutput)
				{

					if (stage < maxStage)
					{

						icon = residentIcons[stage];
						altIcon = residentIconsAlt[stage];
						jobs = residentLevels[stage];
						stage+=1;
						stageFloor = maxOutput;
						maxOutput += 100;
						canDemolish = true;

					}
					else
						currentOutput = maxOutput;
				}
				else
					if (currentOutput < stageFloor || stage > maxStage)
				{

					// At stage 1 or below, falling under the floor resets only once output turns
					// negative.
					if (stage > 1)
					{
						--stage;

						icon = residentIcons[stage-1];
						altIcon = residentIconsAlt[stage-1];
						jobs = residentLevels[stage-1];
						maxOutput = stageFloor;
						stageFloor -= 100;
					}
					else
						if (currentOutput < 0) resetStage();
				}


				Game.population += currentOutput;

				// For example, output 120 at stage 2 gives goodsDemand 30 and minLevel 30/3-1=9.
				// Stage never exceeds 4, so the divisor stays at least 1.
				scratch = currentOutput/2;
				stock = (short) (scratch - pending);
				production = (short) (scratch - accumulated);
				goodsDemand = (short) (scratch /= 2);
				minLevel = (short) (scratch / (5 - stage) - 1);

					// Demand is goodsDemand minus level, plus twice taxPercent when it exceeds 15:
					// goodsDemand 30, level 10 and taxPercent 20 give 60.
					if (Game.taxPercent > 15)
						tile.setDemand(goodsDemand - level + Game.taxPercent*2);
					else
						tile.setDemand(goodsDemand - level);

					if (stage > 1)
					       pendingOutput = (short)(level/2);


				break;
			default:
				return;
		}
	}

	/**
	 * The result is 1 to 4. Non-residential buildings always get the last layer, while residential
	 * buildings need a school or hospital in reach.
	 */
	private final void updateMaxStage()
	{
		maxStage = 1;
		if (tile.busCoverage > 0) ++maxStage;
		if (tile.trainCoverage > 0 ) ++maxStage;

		if (type != 5 || (tile.schoolCoverage | tile.hospitalCoverage) > 0) ++maxStage;
	}
}
