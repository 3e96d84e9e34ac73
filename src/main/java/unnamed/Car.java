/*
 * Moves and draws small vehicles along road tiles: each car walks a seven-frame path across one
 * Settlement, drawn through a clip window. placeOn fills the offsets table: frames 0 to 2 enter, 3
 * is the middle and 4 to 6 leave. It also picks the exit, at random at junctions. update reads
 * that table on each call, advancing frame and timer, and re-enters the car through placeOn on the
 * neighbour it leaves toward. Cars linked through next are updated recursively at the same cell
 * position, and the chain behind a departing car is handed to the settlement. carImage is static
 * and must be loaded by loadCarImage before any drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Car {

  private static Image carImage;
  /**
   * Row 0 and row 1 of each table hold three step values; placeOn reads entering rows from back to
   * front and leaving rows from front to back, choosing the table and row by side.
   */
  private static final byte[][] OFFSETS_A = { {  4,  8, 12 }, { -4, -8, -12 } };
  private static final byte[][] OFFSETS_B = { {  2,  4,  6 }, { -2, -4,  -6 } };
  private static final byte[][] OFFSETS_C = { {  6, 10, 14 }, { -2, -6, -10 } };
  private static final byte[][] OFFSETS_D = { {  6,  8, 10 }, {  2,  0,  -2 } };

  /**
   * Types 0 and 1 are 10x7, types 2 and 3 are 21x15, and only type 2 can earn the bonus in update.
   */
  public byte type;
  public byte frame;
  public byte direction;
  public byte height;
  public byte width;
  public Settlement cell;
  public int x;
  public int y;
  /**
   * Counts down on each update; it waits at 25 until checkPath marks the car blocked, and the car
   * disappears when it reaches 0.
   */
  public int timer;
  /**
   * Countdown for the "+1$" animation; while it is positive the frame does not advance.
   */
  public int bonus = 0;
  public Car next;
  private boolean blocked = false;
  /**
   * Seven rows, one per frame: columns 0 and 1 are the car's pixel offset from the cell origin,
   * and columns 2 and 3 shift the image inside the clip box. Inside placeOn, row 3 column 0
   * briefly holds the entry direction.
   */
  public byte[][] offsets = new byte[7][4];

  public Car(byte newType) {
    type = newType;
    timer = 130 + Game.randomInt(100);

    byte spawnOffset;
    if(newType == 3) {
      height = 15;
      width = 21;
      spawnOffset = 11;
    } else if(newType == 2) {
      height = 15;
      width = 21;
      spawnOffset = -10;
    } else {
      height = 7;
      width = 10;
      // Type 0 gets 26 and type 1 gets -26.
      spawnOffset = (byte)(newType > 0 ? -26 : 26);
    }

    // placeOn never writes column 2, so this value fixes the horizontal image shift for every
    // frame of this car.
    for(byte i = 0; i < 7; i++) {
      this.offsets[i][2] = spawnOffset;
    }
  }

  public Car() {
  }

  /**
   * Walks to the tail recursively; every level compares car with itself, so a car already anywhere
   * in the chain is not added twice.
   */
  public final void append(Car car) {
    if(car == this || car == this.next) {
      return;
    }

    if(this.next != null) {
      this.next.append(car);
    } else {
      this.next = car;
    }
  }

  /**
   * Sets blocked when any neighbour exists whose category is not 1; with all four neighbours
   * absent or of category 1, the car keeps going.
   */
  private final void checkPath(Building building) {
    if(building.leftNeighbor == null || building.leftNeighbor.category == 1) {
      if(building.rightNeighbor == null || building.rightNeighbor.category == 1) {
        if(building.bottomNeighbor == null || building.bottomNeighbor.category == 1) {
          if(building.topNeighbor == null || building.topNeighbor.category == 1) {
            return;
          }
        }
      }
    }

    this.blocked = true;
  }

  /**
   * Checks the neighbours left, right, bottom, then top for a type-11 building; the first match
   * sets bonus to 15, pays one unit of money and forces a full repaint.
   */
  private final void applyBonus(Building building) {
    if(building.leftNeighbor != null && building.leftNeighbor.type == 11) {
      this.bonus = 15;
    } else if(building.rightNeighbor != null && building.rightNeighbor.type == 11) {
      this.bonus = 15;
    } else if(building.bottomNeighbor != null && building.bottomNeighbor.type == 11) {
      this.bonus = 15;
    } else if(building.topNeighbor != null && building.topNeighbor.type == 11) {
      this.bonus = 15;
    }

    if(this.bonus > 0) {
      Game.money++;
      CityCanvas.repaintAll = true;
    }
  }

  /**
   * Cuts the chain at car: the link pointing to car becomes null, dropping car and every car after
   * it. If car is absent, only the tail's null link is cleared again, and the receiver itself
   * cannot be removed this way.
   */
  public final void remove(Car car) {
    if(this.next != null && this.next != car) {
      this.next.remove(car);
    } else {
      this.next = null;
    }
  }

  /**
   * direction is the sum of the entry and exit bits and sets the middle frame's offset. 3 and 12
   * are straight passes, where flag (entry 1 or 8) chooses (0,0) or (2,4); 5, 6, 9 and 10 are the
   * turns. For example, entry 1 and exit 4 give 5 and an offset of (0,-2).
   */
  private final void setOffsets(byte direction, boolean flag) {
    switch(direction) {
    case 3:
      if(flag) {
        this.offsets[3][0] = 0;
        this.offsets[3][1] = 0;
      } else {
        this.offsets[3][0] = 2;
        this.offsets[3][1] = 4;
      }
      break;

    case 5:
      this.offsets[3][0] = 0;
      this.offsets[3][1] = -2;
      break;

    case 6:
      this.offsets[3][0] = -4;
      this.offsets[3][1] = 0;
      break;

    case 9:
      this.offsets[3][0] = 4;
      this.offsets[3][1] = 0;
      break;

    case 10:
      this.offsets[3][0] = 0;
      this.offsets[3][1] = 2;
      break;

    case 12:
      if(flag) {
        this.offsets[3][0] = 0;
        this.offsets[3][1] = 0;
      } else {
        this.offsets[3][0] = 2;
        this.offsets[3][1] = 4;
      }
    }
  }

  /**
   * Counts this car plus every car linked after it, by recursion.
   */
  public final byte chainLength() {
    return (byte)(this.next == null ? 1 : this.next.chainLength() + 1);
  }

  /**
   * True for masks 0 to 4, 8 and 12, meaning no side, one side, or the straight pairs 1+2 and 4+8;
   * placeOn treats any other mask as a junction. For example, 5 (1+4) gives false.
   */
  public static boolean isValidTurn(int turn) {
    return !(turn > 4 && turn != 8 && turn != 12);
  }

  /**
   * Swaps 1 with 2 and 4 with 8; any other value gives 0.
   */
  public static byte opposite(byte direction) {
    return (byte)(direction == 1 ? 2 : (direction == 2 ? 1 : (direction == 4 ? 8 : (direction == 8 ? 4 : 0))));
  }

  public static final void loadCarImage() {
    carImage = Game.loadImage("/icons/cars.png");
  }

  /**
   * The bound passed to randomInt is 4, lowered to 3 below level 3 and to 2 at level 0, so early
   * levels draw from fewer types.
   */
  public static final Car createRandom() {
    byte maxType = 4;
    if(Game.campaign.level < 3) {
      maxType = 3;
    }
    if(Game.campaign.level == 0) {
      maxType--;
    }

    return new Car((byte)Game.randomInt(maxType));
  }

  /**
   * Draws this car at cell origin (x, y) and advances it one frame, then recurses into next at the
   * same origin unless this car leaves the cell during this call.
   */
  public void update(ClipGraphics clip, int x, int y, Settlement settlement, boolean flag) {
    this.timer--;
    // From 25 down, an unblocked car re-checks its path and the increment below cancels the
    // decrement, so the timer waits.
    if(this.timer <= 25) {
      if(this.blocked) {
        // While blocked, this decrement cancels the frame increment further down, so the car holds
        // still until the timer reaches 0; a car at frame 0 still moves forward.
        if(this.frame > 0) {
          this.frame--;
        }

        // On expiry the car leaves the settlement, passes the cars behind it to the settlement and
        // raises Settlement.waitingCars.
        if(this.timer == 0) {
          settlement.removeCar(this);
          if(this.next != null) {
            settlement.addCar(this.next);
            this.next = null;
          }
          this.cell = null;
          Settlement.waitingCars++;
          return;
        }
      } else {
        this.checkPath(settlement);
        this.timer++;
      }
    }

    // Type 2 cars check for the bonus once, on reaching frame 2.
    if(this.type == 2 && this.frame == 2 && this.bonus == 0) {
      this.applyBonus(settlement);
    }

    // The clip box sits above the car's base point, and the image is then drawn shifted by columns
    // 2 and 3, so those columns choose which part of the image shows through the box.
    this.x = x + this.offsets[this.frame][0];
    this.y = y + this.offsets[this.frame][1];
    clip.setClip(this.x - this.width / 2, this.y - this.height, this.width, this.height);
    this.x += this.offsets[this.frame][2];
    this.y += this.offsets[this.frame][3];
    clip.drawBottomCenter(carImage, this.x, this.y);

    if(this.bonus == 0) {
      this.frame++;
    }

    // Frame 7 ends the path. The car re-enters its exit neighbour from the opposite side, or turns
    // back onto the same settlement when there is no neighbour with a tile. removeCar must run
    // first because placeOn adds the car again.
    if(this.frame == 7) {
      settlement.removeCar(this);
      if(this.next != null) {
        settlement.addCar(this.next);
        this.next = null;
      }
      if(this.cell != null && this.cell.tile != null) {
        this.placeOn(this.cell, opposite(this.direction));
      } else {
        this.placeOn(settlement, this.direction);
      }
    } else if(this.next != null) {
      this.next.update(clip, x, y, settlement, flag);
    }

    // The text rises one pixel per call, from y at bonus 15 to 14 pixels up at bonus 1. The timer
    // is held meanwhile, and when bonus reaches 0 the frame finally moves past 2.
    if(this.type == 2 && this.bonus > 0) {
      clip.graphics.setColor(16380559);
      clip.graphics.setFont(Dialog.font);
      y = y - (15 - this.bonus);
      clip.setClip(x - 15, y - 20, 30, 20);
      clip.graphics.drawString("+1$", x, y, Graphics.BOTTOM | Graphics.HCENTER);
      this.bonus--;
      this.timer++;
      if(this.bonus == 0) {
        this.frame++;
      }
    }
  }

  /**
   * Restarts the car at frame 0 on cell, entering from direction, and builds the whole offsets
   * table and the next cell. A non-positive direction takes the first connected side in the order
   * 1, 8, 4, and otherwise 2.
   */
  public void placeOn(Settlement cell, byte direction) {
    byte offset = 0;
    byte[] offsetA;
    byte[] offsetB;

    this.frame = 0;
    cell.addCar(this);

    if(direction <= 0) {
      if((cell.connectionMask & 1) > 0) {
        direction = 1;
      } else if((cell.connectionMask & 8) > 0) {
        direction = 8;
      } else if((cell.connectionMask & 4) > 0) {
        direction = 4;
      } else {
        direction = 2;
      }
    }

    switch(direction) {
    case 1:
      // Cars of type 2 and 3 use a different vertical image shift from the small ones, and the
      // value depends on the entry side.
      offset = (byte)(this.type >= 2 ? 43 : 50);
      offsetA = OFFSETS_A[0];
      offsetB = OFFSETS_B[1];
      break;

    case 2:
      offset = (byte)(this.type >= 2 ? 14 : 36);
      offsetA = OFFSETS_C[1];
      offsetB = OFFSETS_D[0];
      break;

    case 4:
      offset = (byte)(this.type >= 2 ? 28 : 43);
      offsetA = OFFSETS_C[1];
      offsetB = OFFSETS_D[1];
      break;

    case 8:
      offset = (byte)(this.type >= 2 ? 0 : 29);
      offsetA = OFFSETS_A[0];
      offsetB = OFFSETS_B[0];
      break;

    default:
      offsetA = offsetB = null;
    }

    // The entering frames read the row in reverse, so magnitudes shrink toward frame 3 (12, 8, 4
    // for OFFSETS_A[0]) and grow again in the leaving frames.
    this.offsets[0][0] = offsetA[2];
    this.offsets[1][0] = offsetA[1];
    this.offsets[2][0] = offsetA[0];
    // Holds the entry direction until setOffsets overwrites it below.
    this.offsets[3][0] = direction;

    this.offsets[0][1] = offsetB[2];
    this.offsets[1][1] = offsetB[1];
    this.offsets[2][1] = offsetB[0];
    this.offsets[3][1] = 0;

    this.offsets[0][3] = offset;
    this.offsets[1][3] = offset;
    this.offsets[2][3] = offset;
    this.offsets[3][3] = offset;

    boolean junction;

    // A crossing of type 8, or a non-crossing cell whose mask passes isValidTurn, goes straight
    // through; every other cell is a junction.
    if(cell.isCrossing && cell.type == 8) {
      junction = false;
    } else {
      if(!cell.isCrossing) {
        if(isValidTurn(cell.connectionMask)) {
          junction = false;
        } else {
          junction = true;
        }
      } else {
        junction = true;
      }
    }

    byte exit;
    byte availableMask;

    if(!junction) {
      exit = opposite(direction);
    } else {
      if(cell.isCrossing) {
        availableMask = 15;
      } else {
        availableMask = cell.connectionMask;
      }

      // Subtracting the entry bit removes it from the random choices when it is set, and the loop
      // below draws bits until one lies in the mask.
      availableMask = (byte)(availableMask - direction);

      // pick a random direction among the remaining exits
      for(exit = (byte)(1 << Game.randomInt(4)); (availableMask & exit) == 0; exit = (byte)(1 << Game.randomInt(4)))
        ;
    }

    // Passes entry plus exit as the turn code, and whether the entry was 1 or 8; for example,
    // entry 2 and exit 8 give 10 and an offset of (0,2).
    this.setOffsets((byte)(exit + this.offsets[3][0]), (this.offsets[3][0] & 9) > 0);
    // A type-10 neighbour counts as none, which makes update send the car back onto this cell at
    // frame 7.
    this.cell = cell.findNeighbor(exit);
    if(this.cell != null && this.cell.type == 10) {
      this.cell = null;
    }
    this.direction = exit;

    switch(exit) {
    case 1:
      offset = (byte)(this.type >= 2 ? 14 : 36);
      offsetA = OFFSETS_C[0];
      offsetB = OFFSETS_D[1];
      break;

    case 2:
      offset = (byte)(this.type >= 2 ? 43 : 50);
      offsetA = OFFSETS_A[1];
      offsetB = OFFSETS_B[0];
      break;

    case 4:
      offset = (byte)(this.type >= 2 ? 0 : 29);
      offsetA = OFFSETS_A[1];
      offsetB = OFFSETS_B[1];
      break;

    case 8:
      offset = (byte)(this.type >= 2 ? 28 : 43);
      offsetA = OFFSETS_C[0];
      offsetB = OFFSETS_D[0];
      break;

    default:
      break;
    }

    // Leaving frames read the exit rows forward; exit is 1, 2, 4 or 8 at this point, so the
    // default case never keeps the entry rows.
    this.offsets[4][0] = offsetA[0];
    this.offsets[5][0] = offsetA[1];
    this.offsets[6][0] = offsetA[2];
    this.offsets[4][1] = offsetB[0];
    this.offsets[5][1] = offsetB[1];
    this.offsets[6][1] = offsetB[2];
    this.offsets[4][3] = offset;
    this.offsets[5][3] = offset;
    this.offsets[6][3] = offset;
  }

  /**
   * Clears cell and next on this car and, recursively, on every car after it, leaving each one
   * unlinked.
   */
  public void detach() {
    this.cell = null;
    if(this.next != null) {
      this.next.detach();
    }

    this.next = null;
  }
}
