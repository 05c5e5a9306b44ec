/*
 * Vehicles cross one road tile in seven frames: assignRoute fills frameOffsets with entry, turn
 * and exit offsets and picks the exit and next road, and update draws one frame per call,
 * rerouting the vehicle at frame 7. Vehicles on a road form a chain through next that the chain
 * methods walk recursively. A lifetime timer counts down toward removal, and type 2 vehicles stop
 * beside type 11 buildings to earn funds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Vehicle {
    // Per animation frame: {x offset, y offset, draw x shift, draw y shift}
    public byte[][] frameOffsets = new byte[7][4];
    /**
     * Sets size and draw shift in the constructor, the sprite rows in assignRoute, where 2 and
     * above share one set, and for type 2 the paid stops.
     */
    public byte type;
    /**
     * Exit bit chosen by the last assignRoute; at frame 7 its opposite is the side entered on
     * nextRoad.
     */
    public byte direction;
    public byte frame;
    public Road nextRoad;
    public Vehicle next;
    public int timer;
    public int posY;
    private static Image carsImage;

    /**
     * Each table holds a positive and a negative triple; assignRoute reads entry triples from
     * index 2 down to 0 and exit triples from 0 up.
     */
    private static final byte[][] turnTableA = {{4, 8, 12}, {-4, -8, -12}};
    private static final byte[][] turnTableB = {{2, 4, 6}, {-2, -4, -6}};
    private static final byte[][] turnTableC = {{6, 10, 14}, {-2, -6, -10}};
    private static final byte[][] turnTableD = {{6, 8, 10}, {2, 0, -2}};
    public int posX;
    private boolean nearBuilding = false;
    public byte width;
    /**
     * Stop countdown from 15; while above zero the frame does not advance.
     */
    public int waitTicks = 0;
    public byte height;

    public Vehicle(byte type) {
        this.type = type;
        // Lifetime in ticks, 130..229 when randomInt(n) yields 0..n-1; below 25 the vehicle
        // starts looking for a way out.
        this.timer = 130 + Game.randomInt(100);
        // Types 2 and 3 are 21 by 15 with shifts -10 and 11; all others are 10 by 7, shifted 26
        // for type 0 and -26 otherwise.
        byte drawShift;
        if (type == 3) {
            this.height = 15;
            this.width = 21;
            drawShift = 11;
        } else if (type == 2) {
            this.height = 15;
            this.width = 21;
            drawShift = -10;
        } else {
            this.height = 7;
            this.width = 10;
            drawShift = (byte) (type > 0 ? -26 : 26);
        }

        // Column 2 is written only here, so this shift holds for all seven frames of every route.
        for (byte i = 0; i < 7; i++) {
            this.frameOffsets[i][2] = drawShift;
        }

    }

    public Vehicle() {
    }

    /**
     * Recurses to the tail and attaches vehicle there; a vehicle that is this or any later link
     * stays put. With A→B, A.append(B) changes nothing and A.append(C) sets B.next to C.
     */
    public final void append(Vehicle vehicle) {
        if (vehicle != this && vehicle != this.next) {
            if (this.next != null) {
                this.next.append(vehicle);
            } else {
                this.next = vehicle;
            }

        }
    }

    /**
     * Sets nearBuilding once any neighbour has a cellType other than 1; it is never cleared here.
     */
    private final void checkBuilding(Building building) {
        if (building.northNeighbor != null && building.northNeighbor.cellType != 1
                || building.eastNeighbor != null && building.eastNeighbor.cellType != 1
                || building.westNeighbor != null && building.westNeighbor.cellType != 1
                || building.southNeighbor != null && building.southNeighbor.cellType != 1) {
            nearBuilding = true;
        }

    }

    /**
     * Type 11 neighbours put the vehicle on a 15-tick stop, and the stop adds 1 to the funds.
     */
    private final void checkStop(Building building) {
        if (building.northNeighbor != null && building.northNeighbor.type == 11
                || building.eastNeighbor != null && building.eastNeighbor.type == 11
                || building.westNeighbor != null && building.westNeighbor.type == 11
                || building.southNeighbor != null && building.southNeighbor.type == 11) {
            this.waitTicks = 15;
        }

        // update calls this only when waitTicks is 0, so funds grow by one when a stop starts
        // here.
        if (this.waitTicks > 0) {
            Game.funds++;
            CityView.needsRedraw = true;
        }

    }

    /**
     * Takes vehicle out of the chain; the vehicles after it stay. An absent vehicle changes nothing.
     */
    public final void unlink(Vehicle vehicle) {
        if (this.next != null && this.next != vehicle) {
            this.next.unlink(vehicle);
        } else if (this.next != null) {
            this.next = vehicle.next;
        }

    }

    /**
     * turnBits is the sum of entry and exit bits and sets the frame 3 offset: straight pairs 3 and
     * 12 get (0, 0) when startAxis is set, else (2, 4); turns 5, 6, 9 and 10 each get a fixed
     * offset; other sums leave row 3 as it was.
     */
    private final void setTurnOffsets(byte turnBits, boolean startAxis) {
        switch (turnBits) {
            case 3:
                if (startAxis) {
                    this.frameOffsets[3][1] = 0;
                    this.frameOffsets[3][0] = 0;
                } else {
                    this.frameOffsets[3][0] = 2;
                    this.frameOffsets[3][1] = 4;
                }
                break;
            case 5:
                this.frameOffsets[3][0] = 0;
                this.frameOffsets[3][1] = -2;
                break;
            case 6:
                this.frameOffsets[3][0] = -4;
                this.frameOffsets[3][1] = 0;
                break;
            case 9:
                this.frameOffsets[3][0] = 4;
                this.frameOffsets[3][1] = 0;
                break;
            case 10:
                this.frameOffsets[3][0] = 0;
                this.frameOffsets[3][1] = 2;
                break;
            case 12:
                if (startAxis) {
                    this.frameOffsets[3][1] = 0;
                    this.frameOffsets[3][0] = 0;
                } else {
                    this.frameOffsets[3][0] = 2;
                    this.frameOffsets[3][1] = 4;
                }
        }

    }

    public final byte count() {
        return this.next == null ? 1 : (byte) (this.next.count() + 1);
    }

    /**
     * True for link masks 0 to 4, 8 and 12, i.e. single links and the straight pairs 1+2 and 4+8;
     * assignRoute sends vehicles straight across such roads.
     */
    public static boolean isValidLane(int direction) {
        return direction <= 4 || direction == 8 || direction == 12;
    }

    public static byte opposite(byte direction) {
        return (byte) (direction == 1 ? 2 : (direction == 2 ? 1 : (direction == 4 ? 8
                : (direction == 8 ? 4 : 0))));

    }

    public static final void loadImage() {
        carsImage = Game.loadImage("/icons/cars.png");
    }

    /**
     * randomInt gets 2 at level 0, 3 at levels 1 and 2, and 4 from level 3, so more vehicle types
     * appear as the campaign advances.
     */
    public static final Vehicle createRandom() {
        byte maxType = 4;
        if (Game.campaign.level < 3) {
            maxType = 3;
        }

        if (Game.campaign.level == 0) {
            maxType--;
        }

        return new Vehicle((byte) Game.randomInt(maxType));
    }

    public void update(Painter painter, int w, int h, Road road, boolean drawOnly) {
        // The increment in the unblocked branch undoes this decrement, so the timer is held at 25
        // until a neighbouring building is found.
        if (--this.timer <= 25) {
            if (this.nearBuilding) {
                // Stepping the frame back cancels the advance further down, so the vehicle holds
                // its place while the timer runs to 0.
                if (this.frame > 0) {
                    this.frame--;
                }

                // At 0 the vehicle leaves the road, its followers go back to the road as their own
                // chain, and Road.spareVehicles rises by one.
                if (this.timer == 0) {
                    road.removeVehicle(this);
                    if (this.next != null) {
                        road.addVehicle(this.next);
                        this.next = null;
                    }

                    this.nextRoad = null;
                    Road.spareVehicles++;
                    return;
                }
            } else {
                this.checkBuilding(road);
                this.timer++;
            }
        }

        if (this.type == 2 && this.frame == 2 && this.waitTicks == 0) {
            this.checkStop(road);
        }

        // The dirty rectangle is taken around the unshifted point, centred horizontally and ending
        // at posY; columns 2 and 3 are added afterwards to place the image.
        this.posX = w + this.frameOffsets[this.frame][0];
        this.posY = h + this.frameOffsets[this.frame][1];
        painter.markDirty(this.posX - this.width / 2, this.posY - this.height, this.width, this.height);
        this.posX += this.frameOffsets[this.frame][2];
        this.posY += this.frameOffsets[this.frame][3];
        painter.drawImage(carsImage, this.posX, this.posY);
        if (this.waitTicks == 0) {
            this.frame++;
        }

        // Frame 7 means the crossing is done; the vehicle moves on to nextRoad entering from the
        // opposite side, or re-enters this road when none was found.
        if (this.frame == 7) {
            road.removeVehicle(this);
            // Followers return to the road first, because assignRoute adds this vehicle to the
            // road again with next cleared.
            if (this.next != null) {
                road.addVehicle(this.next);
                this.next = null;
            }

            if (this.nextRoad != null) {
                this.assignRoute(this.nextRoad, opposite(this.direction));
            } else {
                this.assignRoute(road, this.direction);
            }
        } else if (this.next != null) {
            this.next.update(painter, w, h, road, drawOnly);
        }

        if (this.type == 2 && this.waitTicks > 0) {
            painter.graphics.setColor(16380559);
            painter.graphics.setFont(Fonts.font);
            // The label rises as the stop runs down: labelY is h at waitTicks 15 and h - 14 at 1;
            // timer++ keeps the stop from shortening the lifetime, and the frame advances again
            // once waitTicks reaches 0.
            int labelY = h - (15 - this.waitTicks);
            painter.markDirty(w - 15, labelY - Fonts.font.getHeight() * 2, 30, Fonts.font.getHeight() * 2);
            painter.graphics.drawString("+1$", w, labelY, Graphics.HCENTER | Graphics.BOTTOM);
            this.waitTicks--;
            this.timer++;
            if (this.waitTicks == 0) {
                this.frame++;
            }
        }

    }

    public void assignRoute(Road road, byte direction) {
        byte spriteRow = 0;
        byte[] xTable;
        byte[] yTable;
        this.frame = 0;
        road.addVehicle(this);

        // A direction of 0 or less becomes the first link present in linkMask out of 1, 8 and 4,
        // else 2; linkMask 12 gives 8.
        if (direction <= 0) {
            direction = (byte) ((road.linkMask & 1) > 0 ? 1
                    : ((road.linkMask & 8) > 0 ? 8
                    : ((road.linkMask & 4) > 0 ? 4 : 2)));
        }

        switch (direction) {
            case 1:
                xTable = turnTableA[0];
                yTable = turnTableB[1];
                spriteRow = this.type >= 2 ? (byte) 43 : (byte) 50;
                break;
            case 2:
                xTable = turnTableC[1];
                yTable = turnTableD[0];
                spriteRow = this.type >= 2 ? (byte) 14 : (byte) 36;
                break;
            case 4:
                xTable = turnTableC[1];
                yTable = turnTableD[1];
                spriteRow = this.type >= 2 ? (byte) 28 : (byte) 43;
                break;
            case 8:
                xTable = turnTableA[0];
                yTable = turnTableB[0];
                spriteRow = this.type >= 2 ? (byte) 0 : (byte) 29;
                break;
            default:
                yTable = null;
                xTable = null;
                break;
        }

        // Entry frames run the tables backwards toward the anchor; entering from 8 gives x 12, 8,
        // 4 and y 6, 4, 2.
        this.frameOffsets[0][0] = xTable[2];
        this.frameOffsets[1][0] = xTable[1];
        this.frameOffsets[2][0] = xTable[0];
        // Row 3 column 0 briefly holds the entry direction so setTurnOffsets can combine it with the
        // exit; setTurnOffsets then overwrites it.
        this.frameOffsets[3][0] = direction;
        this.frameOffsets[0][1] = yTable[2];
        this.frameOffsets[1][1] = yTable[1];
        this.frameOffsets[2][1] = yTable[0];
        this.frameOffsets[3][1] = 0;
        this.frameOffsets[0][3] = spriteRow;
        this.frameOffsets[1][3] = spriteRow;
        this.frameOffsets[2][3] = spriteRow;
        this.frameOffsets[3][3] = spriteRow;
        byte exitDirection;
        if ((!road.crossing || road.type != 8) && (road.crossing || !isValidLane(road.linkMask))) {
            // Pick a random exit among the remaining links
            byte available = (byte) ((road.crossing ? 15 : road.linkMask) - direction);
            // On a crossing available is 15 minus the entry bit: entering from 4 leaves 11, so
            // shifts 0, 1 and 3 give exits 1, 2 and 8, and shift 2 is drawn again.
            int shift = Game.randomInt(4);
            byte candidate;
            while ((available & (candidate = (byte) (1 << shift))) == 0) {
                shift = Game.randomInt(4);
            }
            exitDirection = candidate;
        } else {
            exitDirection = opposite(direction);
        }

        // Row 3 column 0 still holds the entry bit, and startAxis is true for entries 1 and 8;
        // entering from 8 and leaving by 1 gives turnBits 9 and offset (4, 0).
        this.setTurnOffsets((byte) (exitDirection + this.frameOffsets[3][0]), (this.frameOffsets[3][0] & 9) > 0);
        this.nextRoad = road.getNeighbor(exitDirection);
        // Roads of type 10 are not entered; the vehicle turns back onto this road instead.
        if (this.nextRoad != null && this.nextRoad.type == 10) {
            this.nextRoad = null;
        }

        this.direction = exitDirection;
        // Each exit reuses the sprite rows of an entry from the opposite side; exit 1 takes entry
        // 2's rows, 14 or 36.
        switch (exitDirection) {
            case 1:
                xTable = turnTableC[0];
                yTable = turnTableD[1];
                spriteRow = this.type >= 2 ? (byte) 14 : (byte) 36;
                break;
            case 2:
                xTable = turnTableA[1];
                yTable = turnTableB[0];
                spriteRow = this.type >= 2 ? (byte) 43 : (byte) 50;
                break;
            case 4:
                xTable = turnTableA[1];
                yTable = turnTableB[1];
                spriteRow = this.type >= 2 ? (byte) 0 : (byte) 29;
                break;
            case 8:
                xTable = turnTableC[0];
                yTable = turnTableD[0];
                spriteRow = this.type >= 2 ? (byte) 28 : (byte) 43;
                break;
            default:
                break;
        }

        // Exit frames read the tables forward; leaving by 2 gives x -4, -8, -12 and y 2, 4, 6.
        this.frameOffsets[4][0] = xTable[0];
        this.frameOffsets[5][0] = xTable[1];
        this.frameOffsets[6][0] = xTable[2];
        this.frameOffsets[4][1] = yTable[0];
        this.frameOffsets[5][1] = yTable[1];
        this.frameOffsets[6][1] = yTable[2];
        this.frameOffsets[4][3] = spriteRow;
        this.frameOffsets[5][3] = spriteRow;
        this.frameOffsets[6][3] = spriteRow;
    }

    /**
     * Clears nextRoad and the link on every vehicle down the chain, leaving each one detached.
     */
    public void reset() {
        this.nextRoad = null;
        if (this.next != null) {
            this.next.reset();
        }

        this.next = null;
    }
}
