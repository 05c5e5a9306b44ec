/*
 * Holds campaign progress: the current level (0 to 6, where 6 is a random scenario), its
 * population, income and year targets, and the highest level reached. setLevel fills the targets,
 * and loadLevel reads that level's map into a Board. showObjectives and showResults both fill one
 * shared Fonts message box, and onClose, run when that box closes, moves to the next level after a
 * win. save and restore write and read the same sequence of bytes and ints, so they must stay in
 * step.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Campaign implements MenuListener {
	/**
	 * setLevel keeps this in 0..6, but the field is public. loadLevel, showResults and
	 * showObjectives do nothing when it is 7 or more.
	 */
	public byte level = 0;
	/**
	 * Highest level unlocked, raised by onClose after a win and by updateMaxLevel and never
	 * lowered here.
	 */
	public byte maxReached;
	/**
	 * One message box serves both objectives and results, and this class is its listener, so
	 * closing either box calls onClose.
	 */
	private Fonts messageBox = new Fonts(this);
	private boolean won;
	/**
	 * True only while a result is on screen, so onClose ignores the closing of the objectives box.
	 */
	private boolean showResult = false;
	private int targetIncome, targetPopulation, deadline;
	private byte randomLevel;
	/**
	 * Markers in the level files: ROWEND_BYTE ends a level's terrain triples and STOP_BYTE ends
	 * its building pairs.
	 */
	public static byte STOP_BYTE = 127, ROWEND_BYTE = 126;
	public static boolean forceWin = false;

	/**
	 * Level data is a run of blocks, one per level. Each block holds (row, col, terrain) triples
	 * up to ROWEND_BYTE, then (row, col) pairs up to STOP_BYTE. Level 6 reads block randomLevel of
	 * the random file instead of block level. Any IOException, including reaching the end of the
	 * stream, ends loading silently, leaving the tiles already set in place.
	 */
	public final void loadLevel(Board board) {
		if (level >= 7) return;
		try {
			DataInputStream reader = new DataInputStream(getClass().getResourceAsStream(level == 6 ? "/levels_random.dat" : "/levels.dat"));

			// Skip previous levels
			if (level > 0) {
				byte levelNum = level == 6 ? randomLevel : level;
				while (levelNum > 0) {
					// Skipping a block means reading up to and including its STOP_BYTE, so for
					// level 3 three markers are consumed before reading starts.
					while (reader.readByte() != STOP_BYTE) {}
					levelNum--;
				}
			}

			byte row, col;
			while ((row = reader.readByte()) != ROWEND_BYTE) {
				col = reader.readByte();
				byte btype = reader.readByte();
				// An entry whose row or column is 24 or more is read and then dropped.
				if (row < 24 && col < 24)
					board.tiles[row][col].setTerrain(btype);
			}

			// Each pair in the second part places a new building of type 22 on that tile.
			while ((row = reader.readByte()) != STOP_BYTE) {
				col = reader.readByte();
				if (row < 24 && col < 24)
				 board.tiles[row][col].setBuilding(Building.create((byte) 22));
			}
			reader.close();
		} catch (IOException e) {}
	}

	/**
	 * Each level maps to a fixed int. Levels 5 and 6 and any other value return the same one.
	 */
	public final int getBuildMask() {
		switch (level) {
			case 0:
				return 1073579200;
			case 1:
				return 1073587420;
			case 2:
				return 1073587965;
			case 3:
				return 1073735421;
			case 4:
				return 1073735679;
			case 5:
			case 6:
				return 1073741823;
			default:
				return 1073741823;
		}
	}

	public final void showResults() {
		if (level < 7) {
			// Both targets must be met at once. For example, on level 1 a town with 2500 citizens
			// and 1100 income is not a win. A failure shows only once Game.year passes deadline,
			// which setLevel leaves at Integer.MAX_VALUE for levels with no time limit.
			won = Game.population >= targetPopulation && Game.income >= targetIncome;
			showResult = won || Game.year > deadline;
			// forceWin shows a victory even when the targets are unmet, and it is cleared so it
			// applies only once.
			if (showResult || forceWin) {
					if (forceWin) {
					forceWin = false;
					won = true;
					showResult = true;
				}
				// Six items are declared, and either branch adds exactly six.
				messageBox.setItemCount(6);
				Fonts.setFontSize(1);
				messageBox.addTextItem(" ", null, 0);
				messageBox.addTextItem(won ? "You are victorious!" : "You failed!", null, 0);
				messageBox.addTextItem(" ", null, 0);
				messageBox.addTextItem(" ", null, 0);
				if (won) {
					messageBox.addTextItem("You can continue", null, 0);
					messageBox.addTextItem("to next campaign.", null, 0);
				}
				else {
					messageBox.addTextItem("Play this campaign", null, 0);
					messageBox.addTextItem("once more.", null, 0);
				}
				if (won) messageBox.setHeader("/icons/scr_victory_" + (1+Game.randomInt(3)) + ".png", 0);
				else messageBox.setHeader("/icons/scr_lose.png", 0xe81212);
				// Simulation stops while the result is shown; this method does not restart it.
				Game.instance.simulating = false;
				messageBox.layout();
			}
		}
	}
	
	/**
	 * Only level 6 needs more than the level byte, because the fixed levels rebuild their targets
	 * in setLevel.
	 */
	public final void save(DataOutputStream writer) throws IOException {
		writer.writeByte(level);
		if (level == 6) {
			writer.writeInt(targetIncome);
			writer.writeInt(targetPopulation);
			writer.writeInt(deadline);
			writer.writeByte(randomLevel);
		}
	}
	
	public final void restore(DataInputStream reader) throws IOException {
		// setLevel runs first and, for level 6, draws fresh random targets, which the reads below
		// then overwrite with the saved ones. The read order must match save.
		setLevel(reader.readByte());
		if (level == 6) {
			targetIncome = reader.readInt();
			targetPopulation = reader.readInt();
			deadline = reader.readInt();
			randomLevel = reader.readByte();
		}
	}

	public final void onClose(Fonts sender) {
		if (showResult) {
			// A win calls setLevel(level+1). From level 6 that asks for 7, which setLevel rejects,
			// so the level stays 6 and its targets are not drawn again.
			if (won) {
				setLevel(level+1);
				if (level > maxReached) maxReached = level;
			}
			won = false;
			showResult = false;
			Fonts.setFontSize(0);
			Game.instance.screenManager.redraw();
			Game.instance.screenManager.toggleMapMode();
		}
	}

	public final void showObjectives() {
		if (level < 7) {
			messageBox.setHeader(null, 0xc9c4ba);
			switch (level) {
				case 0:
					// Each case declares its item count before adding exactly that many lines.
					messageBox.setItemCount(2);
					messageBox.addTextItem("Build village with:", null, 0);
					messageBox.addTextItem("1500 citizens", null, 0);
					break;
				case 1:
					messageBox.setItemCount(8);
					messageBox.addTextItem("Build small town with:", null, 0);
					messageBox.addTextItem("2500 citizens", null, 0);
					messageBox.addTextItem("and earn 1200$",null, 0);
					messageBox.addTextItem(" ", null, 0);
					messageBox.addTextItem("New buildings:", null, 0);
					messageBox.addTextItem("Bus station", null, 0);
					messageBox.addTextItem("Police station", null, 0);
					messageBox.addTextItem("Fire station", null, 0);
					break;
				case 2:
					messageBox.setItemCount(9);
					messageBox.addTextItem("Build town with:", null, 0);
					messageBox.addTextItem("3000 citizens", null, 0);
					messageBox.addTextItem("and earn 1500$",null, 0);
					messageBox.addTextItem("in " + "20" + " years",null, 0);
					messageBox.addTextItem(" ", null, 0);
					messageBox.addTextItem("New buildings:", null, 0);
					messageBox.addTextItem("Coal pow.plant", null, 0);
					messageBox.addTextItem("Incinerator", null, 0);
					messageBox.addTextItem("School", null, 0);
					break;
				case 3:
					messageBox.setItemCount(7);
					messageBox.addTextItem("Build big town with:", null, 0);
					messageBox.addTextItem("4000 citizens", null, 0);
					messageBox.addTextItem("and earn 1500$", null, 0);
					messageBox.addTextItem(" ", null, 0);
					messageBox.addTextItem("New buildings:", null, 0);
					messageBox.addTextItem("Pond",null, 0);
					messageBox.addTextItem("Highway", null, 0);
					break;
				case 4:
					messageBox.setItemCount(8);
					messageBox.addTextItem("Build city with:", null, 0);
					messageBox.addTextItem("5000 citizens", null, 0);
					messageBox.addTextItem("and earn 1800$",null, 0);
					messageBox.addTextItem("in " + "50" + " years",null, 0);
					messageBox.addTextItem(" ", null, 0);
					messageBox.addTextItem("New buildings:", null, 0);
					messageBox.addTextItem("Atomic pow.plant", null, 0);
					messageBox.addTextItem("Hospital", null, 0);
					break;
				case 5:
					messageBox.setItemCount(7);
					messageBox.addTextItem("Build capital" + " with:", null, 0);
					messageBox.addTextItem("10000 citizens", null, 0);
					messageBox.addTextItem("and earn 2000$",null, 0);
					messageBox.addTextItem(" ", null, 0);
					messageBox.addTextItem("New buildings:", null, 0);
					messageBox.addTextItem("Railways", null, 0);
					messageBox.addTextItem("Train station", null, 0);
					break;
				case 6:
					messageBox.setItemCount(4);
					messageBox.addTextItem("Build capital" + " with:", null, 0);
					messageBox.addTextItem(targetPopulation + " " + "citizens", null, 0);
					messageBox.addTextItem("and earn" + " " + targetIncome + "$", null, 0);
					// Years are counted from 1950, as on the fixed levels: level 2's deadline of
					// 1970 is shown as 20 years, and a random deadline of 2015 would show as 65.
					messageBox.addTextItem("in " + (deadline-1950) + " years", null, 0);
					break;
			}
			messageBox.layout();
			System.gc();
		}
	}

	/**
	 * Income is reset to 0 and the deadline to Integer.MAX_VALUE, so each case sets only what it
	 * uses. An out-of-range value leaves all state unchanged.
	 */
	public final void setLevel(int level) {
		if (level < 0 || level >= 7) return;
		this.level = (byte) level;
		targetIncome = 0;
		deadline = Integer.MAX_VALUE;
		switch(level) {
			case 0:
				targetPopulation = 1500;
			 	break;
			case 1:
				targetPopulation = 2500;
				targetIncome = 1200;
			 	break;
			case 2:
				targetPopulation = 3000;
				targetIncome = 1500;
				deadline = 1970;
			 	break;
			case 3:
				targetPopulation = 4000;
				targetIncome = 1500;
			 	break;
			case 4:
				targetPopulation = 5000;
				targetIncome = 1800;
				deadline = 2000;
			 	break;
			case 5:
				targetPopulation = 10000;
				targetIncome = 2000;
			 	break;
			case 6:
				// The three targets add Game.randomInt results to fixed bases. randomLevel chooses
				// which block loadLevel reads from the random level file.
				targetPopulation = 11000+Game.randomInt(4000);
				targetIncome = 2000+Game.randomInt(1000);
				deadline = 2010+Game.randomInt(10);
				randomLevel = (byte) Game.randomInt(4);
			 	break;
		}
	}

	/**
	 * Used when progress is read back from storage. It can only raise maxReached.
	 */
	public final void updateMaxLevel(int level) {
		if (level > maxReached) maxReached = (byte) level;
	}
}
