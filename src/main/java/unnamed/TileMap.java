/*
 * Holds the 30 by 30 grid of cells and the work done over it: creating and resetting cells, saving
 * and loading them row by row, computing unemployment and power use, and spreading
 * averageNeighbours across frames. Once resetTiles sets rowStep to 3, updateTiles handles three
 * rows per call, so a sweep takes ten calls before a random one of four directions is picked for
 * the next. The loop counters row and col are static and shared by several methods, so two of
 * those loops must not run at the same time.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TileMap {
    /**
     * Returned for neighbours that fall outside the grid.
     */
    private static Cell emptyTile = new Cell(0, 0);
    private static byte row;
    private static byte col;
    private static byte startRow;
    private static byte rowStep;
    /**
     * Exclusive end of the current band; 30 means the next call starts a fresh sweep.
     */
    private static byte scanRange;
    private static byte scanDirection = 0;

    /**
     * Consumers per 100 units of supply, updated only when computeStats counts power.
     */
    public int powerUsePercent;
    public int unemploymentPercent;
    public int labour;
    public Cell[][] tiles;

    public TileMap() 
    {
    }
    
    public final void initTiles() 
    {
        tiles = new Cell[30][30];

        for(row = 0; row < 30; row++) {
            for(col = 0; col < 30; col++) {
                tiles[row][col] = new Cell(row, col);
            }
        }

        System.gc();
    }

    // Updates a band of rowStep rows per call; directions 0 and 1 sweep downwards, 2 and 3 upwards.
    public final void updateTiles() {
        // A finished pass restarts at row 0, otherwise the band continues where the last ended:
        // rows 0 to 2, then 3 to 5, up to 27 to 29.
        if(scanDirection < 2) {
            if(scanRange == 30) {
                startRow = 0;
                scanRange = rowStep;
            } else {
                startRow = scanRange;
                scanRange += rowStep;
            }

            // Direction 0 walks each row left to right, direction 1 right to left.
            if(scanDirection == 0) {
                for(row = startRow; row < scanRange; row++) {
                    for(col = 0; col < 30; col++) {
                        tiles[row][col].averageNeighbours();
                    }
                }
            } else {
                for (row = startRow; row < scanRange; row++) {
                    for (col = 29; col >= 0; col--) {
                        tiles[row][col].averageNeighbours();
                    }
                }
            }

            if(scanRange == 30) {
                scanDirection = (byte)Game.randomInt(4);
            }
            return;
        }

        // Bands run 29 to 27, 26 to 24 and so on down to 2 to 0, where scanRange becomes -1 and
        // the pass ends.
        if(scanRange == 30) {
            startRow = 29;
            scanRange = (byte)(startRow - rowStep);
        } else {
            startRow = scanRange;
            scanRange -= rowStep;
        }

        if(scanDirection == 2) {
            for(row = startRow; row > scanRange; row--) {
                for(col = 0; col < 30; col++) {
                    tiles[row][col].averageNeighbours();
                }
            }
        } else {
            for(row = startRow; row > scanRange; row--) {
                for(col = 29; col >= 0; col--) {
                    tiles[row][col].averageNeighbours();
                }
            }
        }

        if(scanRange < 0) {
            // Setting 30 makes the next call, in whichever direction, start a fresh sweep.
            scanRange = 30;
            scanDirection = (byte)Game.randomInt(4);
        }
    }

    /**
     * Also rewinds the sweep to start fresh downward at three rows per call.
     */
    public final void resetTiles() {
        for(row = 0; row < 30; row++) {
            for(col = 0; col < 30; col++) {
                tiles[row][col].reset();
            }
        }

        Building.allBuildings.removeAllElements();
        rowStep = 3;
        scanRange = 30;
        scanDirection = 0;
    }

    public final void unmarkBuildings() {
        for(byte row = 0; row < 30; row++) {
            for(byte col = 0; col < 30; col++) {
                Building building = tiles[row][col].building;
                if(building != null) {
                    building.visited = false;
                }
            }
        }
    }

    /**
     * Cells must be read in the row-major order writeTiles uses.
     */
    public final void readTiles(DataInputStream in) throws IOException {
        for(row = 0; row < 30; row++) {
            for(col = 0; col < 30; col++) {                
                tiles[row][col].load(in);
            }
        }
    }

    /**
     * Fills and returns the caller's array of at least four slots, so nothing is allocated per
     * call; a side beyond the edge gets emptyTile rather than null.
     */
    public final Cell[] getNeighbours(Cell tile, Cell[] neighbours) {
        neighbours[0] = tile.row < 29 ? this.tiles[tile.column][tile.row + 1] : emptyTile;
        neighbours[1] = tile.column < 29 ? this.tiles[tile.column + 1][tile.row] : emptyTile;
        neighbours[2] = tile.row > 0 ? this.tiles[tile.column][tile.row - 1] : emptyTile;
        neighbours[3] = tile.column > 0 ? this.tiles[tile.column - 1][tile.row] : emptyTile;
        return neighbours;
    }

    /**
     * Example: 30 consumers and supply 60 give powerUsePercent 50; population 200 with 40 employed
     * gives labour 100 and unemploymentPercent 60.
     */
    public final void computeStats(boolean countPower) {
        unemploymentPercent = 0;
        labour = 0;
        powerUsePercent = 0;

        int consumers = 0;
        int supply = 0;

        if(countPower) 
        {
            for(byte row = 0x1d; row >= 0; row--) {
                for(byte col = 0x1d; col >= 0; col--) {
                    Cell cell = this.tiles[row][col];
                    if(cell.building != null) {
                        if(cell.building.isConnectable && cell.building.type != 21) {
                            consumers++;
                        }
                        // Buildings whose type's low four bits exceed 12 add their currentValue to
                        // supply.
                        if((cell.building.type & 0xf) > 12) {
                            supply += cell.building.currentValue;
                        }
                    }
                }
            }
        
            // No supply reports 0 instead of dividing by zero.
            powerUsePercent = supply > 0 ? (100 * consumers) / supply : 0;
        }


        labour = Game.population / 2;
        if(labour > 0) {
            unemploymentPercent = 100 * (labour - Game.employed) / labour;
            // More employed than labour gives a negative value and no labour leaves nothing to
            // divide; both end at 0.
            if(unemploymentPercent >= 0) 
            {
                return;
            }
        } 
        unemploymentPercent = 0;
    }

    public final void fillEmptyTiles() {
        for(row = 0; row < 30; row++) {
            for(col = 0; col < 30; col++) {
                if(tiles[row][col].building == null && tiles[row][col].lake == 0) {
                    // Each empty non-lake cell gets a random building type from 8 to 22.
                    tiles[row][col].setBuilding(Building.create((byte)(Game.randomInt(15) + 8)));
                }
            }
        }
    }

    public final void writeTiles(DataOutputStream out) throws IOException {
        for(row = 0; row < 30; row++) {
            for(col = 0; col < 30; col++) {
                tiles[row][col].save(out);
            }
        }
    }
}
