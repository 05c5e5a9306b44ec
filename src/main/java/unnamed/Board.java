/*
 * Keeps the city as a 24 by 24 grid of cells and works on the grid as a whole: it creates and
 * clears the cells, saves and loads them in row order, finds a cell's four neighbours and grows
 * the cells one band of rows at a time. Each updateTiles call grows one band and moves the band
 * on, and after each full pass a random phase picks the next sweep direction. recalculateStats
 * turns the buildings on the grid and Game.population into electricity, labour and unemployment
 * figures. The loop counters and the sweep state are static, so all Board instances and methods
 * share them.
 */
package unnamed;

import cz.dj.simtown.CityTycoonMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Board {
    /**
     * getNeighbours returns this one shared cell for any side that lies past the grid edge, so
     * callers get a cell object instead of an index out of range.
     */
    private static Cell offMapTile = new Cell(0, 0);
    /**
     * Counters for the whole-grid loops; being static, they are shared by every method here that
     * loops with them, so two such loops must not run at the same time.
     */
    private static byte rowIndex;
    private static byte columnIndex;
    /**
     * Sweep state kept between updateTiles calls: each call takes the rows between rowStart and
     * rowEnd, rowEnd moves by step rows per call, and rowEnd 24 marks a finished pass.
     */
    private static byte rowStart;
    private static byte rowEnd;
    private static byte step;  //krok
    /**
     * Phases 0 and 1 sweep top to bottom and phases 2 and 3 bottom to top; phases 0 and 2 run left
     * to right along a row, phases 1 and 3 right to left.
     */
    private static byte fillPhase = 0;    //faze
    /**
     * Filled by recalculateStats; electricity stays 0 unless that call scans the grid.
     */
    public int labour;
    public int unemployment;
    public int electricity;
    /**
     * Indexed [row][col], matching the row and col stored in each cell.
     */
    public Cell[][] tiles;  //pole s policky

    /**
     * Each cell gets its own row and column, which getNeighbours reads back; an existing grid is
     * replaced.
     */
    public final void createTiles() {
        tiles = new Cell[24][24];
        for (rowIndex = 0; rowIndex < 24; ++rowIndex) {
            for (columnIndex = 0; columnIndex < 24; ++columnIndex) {
                tiles[rowIndex][columnIndex] = new Cell(rowIndex, columnIndex);
            }
        }
        System.gc();
    }

    // updates a band of rows per call; the sweep direction changes randomly after each full pass
    public final void updateTiles() {
        // Forward bands: with step 2 a pass takes 12 calls, where rowEnd 24 restarts at rows 0 and
        // 1, then rows 2 and 3 follow, up to rows 22 and 23, which bring rowEnd back to 24.
        if (fillPhase < 2) {   //pokud faze je mensi jak 2

            if (rowEnd == 24) {
                rowStart = 0;
                rowEnd = step;
            } else {
                rowStart = rowEnd;   //zacatek = konec
                rowEnd = (byte) (rowEnd + step);  //na konec pricti krok
            }

            switch (fillPhase) {
                case 0:
                    for (rowIndex = rowStart; rowIndex < rowEnd; ++rowIndex) { //od tad
                        for (columnIndex = 0; columnIndex < 24; ++columnIndex) {  //a do
                            tiles[rowIndex][columnIndex].grow();
                        }
                    }
                    break;
                case 1:
                    for (rowIndex = rowStart; rowIndex < rowEnd; ++rowIndex) {
                        for (columnIndex = 23; columnIndex >= 0; --columnIndex) {
                            tiles[rowIndex][columnIndex].grow();
                        }
                    }
                    break;
            }
            // rowEnd stays 24 after the last band, so whichever of the four phases is picked
            // starts from its own edge on the next call.
            if (rowEnd == 24) {
                fillPhase = (byte) Game.randomInt(4);
            }
        } else {
            // Backward bands: starting from rowEnd 24, the first call has rowStart 23 and rowEnd
            // 21 and grows rows 23 and 22; the last call has rowStart 1 and rowEnd -1 and grows
            // rows 1 and 0.
            if (rowEnd == 24) {
                rowStart = 23;
                rowEnd = rowStart;
            } else {
                rowStart = rowEnd;
            }

            rowEnd = (byte) (rowEnd - step);
            switch (fillPhase) {
                case 2:
                    for (rowIndex = rowStart; rowIndex > rowEnd; --rowIndex) {
                        for (columnIndex = 0; columnIndex < 24; ++columnIndex) {
                            tiles[rowIndex][columnIndex].grow();
                        }
                    }
                    break;
                case 3:
                    for (rowIndex = rowStart; rowIndex > rowEnd; --rowIndex) {
                        for (columnIndex = 23; columnIndex >= 0; --columnIndex) {
                            tiles[rowIndex][columnIndex].grow();
                        }
                    }
                    break;
            }

            // rowEnd below 0 means row 0 is done; setting it to 24 lets either branch recognise
            // the start of a new pass.
            if (rowEnd < 0) {
                rowEnd = 24;
                fillPhase = (byte) Game.randomInt(4);
            }
        }
    }

    /**
     * updateTiles relies on the step of 2, the rowEnd of 24 and the phase 0 set here.
     */
    public final void resetTiles() {
        for (rowIndex = 0; rowIndex < 24; ++rowIndex) {
            for (columnIndex = 0; columnIndex < 24; ++columnIndex) {
                tiles[rowIndex][columnIndex].clear();
            }
        }

        // Emptied together with the cells, so the list holds no buildings from the cleared map.
        Building.allBuildings.removeAllElements();
        step = 2;
        rowEnd = 24;
        fillPhase = 0;
    }

    /**
     * Sets powerVisited back to false on every building on the grid; empty cells are skipped.
     */
    public final void clearBuildingFlags() {
        for (byte row = 0; row < 24; row++) {
            for (byte col = 0; col < 24; col++) {
                Building buildingDetails;
                if ((buildingDetails = tiles[row][col].building) != null) {
                    buildingDetails.powerVisited = false;
                }
            }
        }
    }

    /**
     * Reads the cells row by row in the same order writeTiles writes them, so the two must change
     * together; the cells must already exist.
     */
    public final void readTiles(DataInputStream stream) throws IOException {
        for (rowIndex = 0; rowIndex < 24; ++rowIndex) {
            for (columnIndex = 0; columnIndex < 24; ++columnIndex) {
                tiles[rowIndex][columnIndex].read(stream);
            }
        }
    }

    /**
     * Fills the caller's array, which needs at least four slots, in the order right, down, left,
     * up, and returns that same array so it can be reused between calls.
     */
    public final Cell[] getNeighbours(Cell tile, Cell[] neighbours) {
        neighbours[0] = tile.col < 23 ? tiles[tile.row][tile.col + 1] : offMapTile;
        neighbours[1] = tile.row < 23 ? tiles[tile.row + 1][tile.col] : offMapTile;
        neighbours[2] = tile.col > 0 ? tiles[tile.row][tile.col - 1] : offMapTile;
        neighbours[3] = tile.row > 0 ? tiles[tile.row - 1][tile.col] : offMapTile;
        return neighbours;
    }


    /**
     * With countConnected false the grid is not scanned and electricity is left at 0.
     */
    public final void recalculateStats(boolean countConnected) {
        this.unemployment = 0;
        this.labour = 0;
        this.electricity = 0;

        int connectedCount = 0;
        if (countConnected) {
            byte row = 23;

            while (row >= 0) {
                byte col = 23;

                while (true) {
                    if (col >= 0) {
                        Cell tile;
                        if ((tile = this.tiles[row][col]).building != null) {
                            // Type 21 is not counted even when it accepts power.
                            if (tile.building.acceptsPower && tile.building.type != 21) {
                                ++connectedCount;
                            }

                            // A low four bits of 13 to 15 marks a building whose current output is
                            // added to the total.
                            if ((tile.building.type & 15) > 12) {
                                this.electricity += tile.building.currentOutput;
                            }
                        }

                        --col;
                        continue;
                    }

                    --row;
                    break;
                }
            }

            // Connected buildings as a percent of total output, in integer division; e.g. 30
            // connected with output 60 gives 50, and no output gives 0.
            this.electricity = this.electricity > 0 ? 100 * connectedCount / this.electricity : 0;
        }

        // e.g. population 200 with 40 employed gives labour 100 and unemployment 60. Zero labour
        // or more employed than labour give 0.
        this.labour = Game.population / 2;
        if (this.labour > 0) {
            this.unemployment = 100 * (this.labour - Game.employed) / this.labour;
            if (this.unemployment >= 0) {
                return;
            }
        }
        this.unemployment = 0;
    }

    public final void fillEmptyTiles() {
        System.out.println("Start filling: 24");

        for (rowIndex = 0; rowIndex < 24; ++rowIndex) {
            for (columnIndex = 0; columnIndex < 24; ++columnIndex) {
                if (tiles[rowIndex][columnIndex].building == null && tiles[rowIndex][columnIndex].terrain == 0) {
                    // Adds types 8 to 22 on empty cells without terrain. Memory is collected after
                    // each row.
                    tiles[rowIndex][columnIndex].setBuilding(Building.create((byte) (Game.randomInt(15) + 8)));
                }
            }

            System.out.println("index: " + rowIndex);
            System.gc();
            System.out.println("Used mem: " + CityTycoonMidlet.usedMemory());
        }
    }

    /**
     * Writes every cell row by row, the order readTiles expects.
     */
    public final void writeTiles(DataOutputStream stream) throws IOException {
        for (rowIndex = 0; rowIndex < 24; ++rowIndex) {
            for (columnIndex = 0; columnIndex < 24; ++columnIndex) {
                tiles[rowIndex][columnIndex].write(stream);
            }
        }
    }
}
