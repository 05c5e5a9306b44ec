/*
 * Animates a two-car train over track tiles (road type 10). The public constructor builds a head
 * (type 10) that owns a trailer (type 11), and start places the head on track next to a building.
 * Each tile is crossed in seven frames, whose pixel offsets assignRoute fills from the entry and
 * exit directions. The head's tick advances both cars, passes them to the next track tile or turns
 * them back, and stops them beside a type 12 building to pay out before reset removes them. The
 * static busy flag is set by start and cleared when the head is reset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrainStation extends Vehicle {
	/**
	 * One sprite shared by every car, set by loadImages.
	 */
	private static Image trainImage;

	/**
	 * The road tile this car is currently registered on.
	 */
	private Road owner;

	/**
	 * Counts down on the head only; the trailer starts at 0.
	 */
	private byte trailerDelay;
	/**
	 * The exit bit the head chose at a junction, handed to the trailer so it takes the same turn.
	 * A value of -1 means none is pending.
	 */
	private byte nextDirection;

	private TrainStation trailer;
	/**
	 * The frame clamped to 0..6 so it can index frameOffsets.
	 */
	private byte shownFrame;
	/**
	 * Lets reset do its cleanup only once per car.
	 */
	private boolean removed = false;
	
	/**
	 * Set when a head starts and cleared only when a head is reset.
	 */
	public static boolean busy = false;

	// Stops the train for a while next to a building of type 12
	private final void checkStop(Road road) {
		// Any earlier countdown is cleared first. A timer of 13 gives three more moving ticks (12
		// to 10), then nine ticks of the +5$ label, then removal.
		timer = 0;
		if ((road.northNeighbor != null && road.northNeighbor.type == 12) ||
			(road.southNeighbor != null && road.southNeighbor.type == 12) ||
			(road.eastNeighbor != null && road.eastNeighbor.type == 12) ||
			(road.westNeighbor != null && road.westNeighbor.type == 12)
		)
			timer = 13;
		// The trailer gets the same countdown, so both cars halt together.
		if (this.trailer != null) this.trailer.timer = timer;
	}

	/**
	 * Checks the neighbours in the order north, south, east, west and takes the first track tile.
	 * A track tile with no links starts nothing.
	 */
	public static final void start(Building building) {
		Road road = null;
		if (building.northNeighbor != null && building.northNeighbor.type == 10) road = (Road) building.northNeighbor;
		else if (building.southNeighbor != null && building.southNeighbor.type == 10) road = (Road) building.southNeighbor;
		else if (building.eastNeighbor != null && building.eastNeighbor.type == 10) road = (Road) building.eastNeighbor;
		else if (building.westNeighbor != null && building.westNeighbor.type == 10) road = (Road) building.westNeighbor;
		if (road != null && road.linkMask > 0) {
			busy = true;
			TrainStation train = new TrainStation();
			train.assignRoute(road, (byte) 0);
		}
	}

	public TrainStation() {
	    this((byte) 10, (byte) 0);
		// The head is built first so its random lateral offset, frameOffsets[0][2], can be passed to
		// the trailer. The trailer then runs in the same lane.
		this.trailer = new TrainStation((byte) 11, this.frameOffsets[0][2]);
	}
	private TrainStation(byte type, byte segmentOffsetX) {
		this.type = type;
		// The head's trailerDelay of 6 counts down in tick(). At 1, the trailer is placed on the head's
		// road, a few frames behind.
		this.trailerDelay = (byte) (this.type == 11 ? 0 : 6);
		this.nextDirection = -1;
		// Zero means no offset was passed, so the car picks +12 or -12 at random.
		if (segmentOffsetX == 0) segmentOffsetX = (byte) (Game.randomInt(100) > 50 ? 12 : -12);
		this.height = 16;
		this.width = 24;
		// The lateral offset sits in column 2 of every frame row, and assignRoute never changes
		// it.
		for (byte i = 0; i < 7; i++)
			this.frameOffsets[i][2] = segmentOffsetX;
	}

	/**
	 * Adjusts the middle frame's x and y for a given sum of entry and exit bits. For example,
	 * entering by 1 and leaving by 2 gives 3 and offsets (2, 4). Any other sum leaves x as the
	 * entry bit and y as 0, as assignRoute set them.
	 */
	private final void setLinkOffsets(byte link) {
		switch (link) {
			case 3:
				this.frameOffsets[3][0] = 2;
				this.frameOffsets[3][1] = 4;
				return;
			case 5:
				this.frameOffsets[3][0] = 2;
				this.frameOffsets[3][1] = 2;
				return;
			case 6:
				this.frameOffsets[3][0] = -2;
				this.frameOffsets[3][1] = 2;
				return;
			case 9:
				this.frameOffsets[3][0] = 6;
				this.frameOffsets[3][1] = 2;
				return;
			case 10:
				this.frameOffsets[3][0] = 2;
				this.frameOffsets[3][1] = 6;
				return;
			case 12:
				this.frameOffsets[3][0] = 2;
				this.frameOffsets[3][1] = 4;
				return;
			default:
				return;
		}
	}

	public static final void loadImages() {
		trainImage = Game.loadImage("/icons/train.png");
	}

	public final void update(Painter painter, int placeCornerX, int placeCornerY, Road road, boolean drawOnly) {
		// frame reaches 7 on the tick a car leaves its tile, so it is drawn at the last exit
		// position.
		this.shownFrame = this.frame < 7 ? this.frame : 6;
		
		this.posX = placeCornerX + this.frameOffsets[this.shownFrame][0];
		this.posY = placeCornerY + this.frameOffsets[this.shownFrame][1];
        // The dirty area is marked at the position from columns 0 and 1. The shifts in columns 2
        // and 3 are added afterwards, for drawing only.
        painter.markDirty(this.posX-this.width/2, this.posY-this.height, this.width, this.height);
		this.posX += this.frameOffsets[this.shownFrame][2];
		this.posY += this.frameOffsets[this.shownFrame][3];
		painter.drawImage(trainImage, this.posX, this.posY);
		// The trailer is ticked only from the head's update, so it never advances on its own.
		// Calls with drawOnly set skip both ticks.
		if (!drawOnly) {
			if (this.type == 10) this.tick(painter, placeCornerX, placeCornerY);
			if (this.trailer != null) this.trailer.tick(painter, placeCornerX, placeCornerY);
		}
		// The vehicles on a road form a chain through next, so each one draws the rest of the
		// chain.
		if (this.next != null) this.next.update(painter, placeCornerX, placeCornerY, road, drawOnly);
	}

	public final void assignRoute(Road road, byte parentDirection) {
		this.owner = road;
		this.frame = 0;
		road.addVehicle(this);

		// Zero means the entry side is unknown. A straight lane enters opposite its link mask;
		// otherwise the first of bits 1, 8, 4 and 2 that is set is used.
		if (parentDirection <= 0) {
			if (Vehicle.isValidLane(road.linkMask)) {
				parentDirection = Vehicle.opposite(road.linkMask);
			}
			if (parentDirection == 0)
				parentDirection = (road.linkMask & 1) > 0 ? (byte) 1 : ((road.linkMask & 8) > 0 ? (byte) 8 : ((road.linkMask & 4) > 0 ? (byte) 4 : (byte) 2));
		}
		// Frames 0 to 2 run from the entry edge toward the middle, so the chosen table rows are
		// read backwards (index 2, then 1, then 0).
		byte baseY = 0;
		byte[] xOffsets = trackOffsetsA[0];
		byte[] yOffsets = trackOffsetsB[0];
		switch (parentDirection) {
			case 1:
				// The column 3 shift depends on direction and car: 48 or 32 for the head, 16 or 0
				// for the trailer.
				baseY = (byte) (this.type == 10 ? 48 : 16);
				yOffsets = trackOffsetsB[1];
				break;
			case 2:
				baseY = (byte) (this.type == 10 ? 48 : 16);
				xOffsets = trackOffsetsA[1];
				break;
			case 4:
				baseY = (byte) (this.type == 10 ? 32 : 0);
				xOffsets = trackOffsetsA[1];
				yOffsets = trackOffsetsB[1];
				break;
			case 8:
				baseY = (byte) (this.type == 10 ? 32 : 0);
				break;
		}

		this.frameOffsets[0][0] = xOffsets[2];
		this.frameOffsets[1][0] = xOffsets[1];
		this.frameOffsets[2][0] = xOffsets[0];
		// The middle frame holds the entry bit here only so that setLinkOffsets can add the exit
		// bit to it.
		this.frameOffsets[3][0] = parentDirection;
		this.frameOffsets[0][1] = yOffsets[2];
		this.frameOffsets[1][1] = yOffsets[1];
		this.frameOffsets[2][1] = yOffsets[0];
		this.frameOffsets[3][1] = 0;
		this.frameOffsets[0][3] = baseY;
		this.frameOffsets[1][3] = baseY;
		this.frameOffsets[2][3] = baseY;
		this.frameOffsets[3][3] = baseY;
		byte junctionDirection;

		// Only a tile that is neither a crossing nor a straight lane chooses an exit. Every other
		// tile sends the car out of the side opposite its entry.
		if (!road.crossing && !Vehicle.isValidLane(road.linkMask)) {
			// The head always draws a new exit. A trailer uses the exit the head passed it, or
			// draws its own when none is pending.
			if (type == 10 || nextDirection < 0) {
				// The entry bit is subtracted, so mask holds the other exits. A single link is a
				// straight lane and takes the else branch below, so mask is never 0 here.
				byte mask = (byte) (road.linkMask - parentDirection);

				// Pick a random free direction other than the one we came from
				int startIndex = Game.randomInt(4);
				byte resultBit = 0;
				do {
					resultBit = (byte) (1 << startIndex);
					if ((mask & resultBit) != 0) break;
					else {
						startIndex = Game.randomInt(4);
					}
				}
				while (true);
				junctionDirection = resultBit;
				if (this.trailer != null) this.trailer.nextDirection = junctionDirection;
			}
			else {
				junctionDirection = nextDirection;
				nextDirection = -1;
			}
		}
		else junctionDirection = Vehicle.opposite(parentDirection);
		// For example, entry 1 and exit 8 give 9, which places the middle frame at (6, 2).
		this.setLinkOffsets((byte) (junctionDirection + this.frameOffsets[3][0]));
		this.nextRoad = road.getNeighbor(junctionDirection);
		// The next road is kept only when it is track (type 10) or a type 8 crossing. Otherwise
		// the train turns back on its own road.
		if (this.nextRoad != null && this.nextRoad.type != 10 && (!this.nextRoad.crossing || this.nextRoad.type != 8)) this.nextRoad = null;
		// Exit frames 4 to 6 read the table rows forward, from the middle toward the exit edge.
		this.direction = junctionDirection;
		switch (junctionDirection) {
			case 1:
				baseY = (byte) (this.type == 10 ? 48 : 16);
				xOffsets = trackOffsetsA[0];
				yOffsets = trackOffsetsB[1];
				break;
			case 2:
				baseY = (byte) (this.type == 10 ? 48 : 16);
				xOffsets = trackOffsetsA[1];
				yOffsets = trackOffsetsB[0];
				break;
			case 4:
				baseY = (byte) (this.type == 10 ? 32 : 0);
				xOffsets = trackOffsetsA[1];
				yOffsets = trackOffsetsB[1];
				break;
			case 8:
				baseY = (byte) (this.type == 10 ? 32 : 0);
				xOffsets = trackOffsetsA[0];
				yOffsets = trackOffsetsB[0];
				break;
		}
		
        this.frameOffsets[4][0] = xOffsets[0];
		this.frameOffsets[5][0] = xOffsets[1];
		this.frameOffsets[6][0] = xOffsets[2];
		this.frameOffsets[4][1] = yOffsets[0];
		this.frameOffsets[5][1] = yOffsets[1];
		this.frameOffsets[6][1] = yOffsets[2];
		this.frameOffsets[4][3] = baseY;
		this.frameOffsets[5][3] = baseY;
		this.frameOffsets[6][3] = baseY;
	}

	public final void reset() {
	    // A car can be reset both by its own tick and through the head, so this flag makes repeat
	    // calls reach only the trailer.
	    if (!this.removed) {
	    	super.reset();
    		
	    	this.removed = true;
	    	// The head clears busy but leaves removal from its road to the caller. The trailer
	    	// removes itself from its own road.
	    	if (this.type == 10) {
	    		busy = false;
	    	} else if (owner != null) {
	    		this.owner.removeVehicle(this);
	    	}
	    	this.owner = null;
    	}
    		
    	// Runs even when this car is already removed, so resetting the head always reaches the
    	// trailer.
    	if (trailer != null) this.trailer.reset();
	}

	private final void tick(Painter painter, int placeCornerX, int placeCornerY) {
		// A timer above 9 keeps the car moving, a timer from 1 to 9 shows a rising +5$ label and
		// skips movement, and reaching 0 pays out and removes the car.
		if (this.timer > 0) {
			if (--this.timer == 0) {
				if (this.type == 10) {
					// Only the head pays, so each stop earns 5 per train.
					Game.funds += 5;
					CityView.needsRedraw = true;
				}
				this.owner.removeVehicle(this);
				this.reset();
			}
			else if (this.timer < 10) {
				painter.graphics.setColor(0xf9f28f);
				painter.graphics.setFont(Fonts.font);
				// The label climbs one pixel per tick: at timer 9 it is drawn 4 pixels above the
				// tile corner, and at timer 1 it is 12 pixels above.
				int y = placeCornerY - (13 - this.timer);
				painter.markDirty(placeCornerX-15, y-Fonts.font.getHeight()*2, 30,
						Fonts.font.getHeight()*2);
				painter.graphics.drawString("+5$", placeCornerX, y, Graphics.BOTTOM | Graphics.HCENTER);
				return;
			}
		}

		if (type == 10) {
			// If the trailer was removed first, the head removes itself too.
			if (trailer != null && trailer.removed && !removed) {
				this.owner.removeVehicle(this);
				this.reset();
			}
			
			this.frame++;
			// The head drives both frame counters. The trailer's counter stops at 7, so it never
			// goes past its last frame before the trailer's own tick moves it on.
			if (trailer != null && trailer.frame < 7) trailer.frame++;
		}
		// At frame 7 the car leaves this tile. The rest of its chain is registered on the road and
		// drawn once. The car then enters the next track tile from the side facing its exit, or
		// turns back on this tile when there is no next tile.
		if (this.frame == 7) {
			this.owner.removeVehicle(this);
			if (this.next != null) {
				this.owner.addVehicle(this.next);
				this.next.update(painter, placeCornerX, placeCornerY, this.owner, true);
				this.next = null;
			}
			if (this.nextRoad != null) {
				this.checkStop(this.nextRoad);
				this.assignRoute(this.nextRoad, Vehicle.opposite(this.direction));
			}
			else {
				this.assignRoute(this.owner, this.direction);
			}
		}
		// The counter runs 6, 5, 4, 3, 2 and fires at 1, so the trailer joins the head's current
		// road five ticks after the head starts. It then drops to 0 and never fires again.
		if (this.trailerDelay > 0 && --this.trailerDelay == 1) {
			this.trailer.assignRoute(owner, (byte) 0);
		}
	}
	/**
	 * Per-frame offsets from a tile corner: row 0 steps in the positive direction and row 1 in the
	 * negative. Table A is used for x and table B for y.
	 */
	private static final byte[][] trackOffsetsA = { {6, 10, 14}, {-2, -6, -10}},
		trackOffsetsB = { {6, 8, 10}, {2, 0, -2}};
}
