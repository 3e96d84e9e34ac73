/*
 * Base type for every placed structure on the 30 by 30 tile map, with the static routines that
 * power them; create() picks the Upgrade or Settlement subclass for low type codes. place() links
 * a new building to its four neighbours and registers power plants (types 13 to 15) in
 * allBuildings. updateOperatingStates() then flood-fills from every plant through connectable
 * neighbours and gives one unit of the plants' summed output to each reached consumer. update()
 * turns load into output and tile coverage, counts unpowered or burning buildings down into ruins,
 * and promotes or demotes service levels. The static scratch field is temporary storage that many
 * methods overwrite.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Building {
  /**
   * Shared images for every instance, filled by loadIcons(); each constructor copies one of them
   * into icon, so loadIcons() must run before any building is created.
   */
  public static Image trafficIcon, atomicPlant1Icon, atomicPlant2Icon, coalPlant1Icon, coalPlant2Icon,
      windPlant1Icon, windPlant2Icon, busIcon, fireIcon1, fireIcon2, fireStationIcon1, fireStationIcon2, hospitalIcon1,
      hospitalIcon2, incineratorIcon, parkLakeIcon, parkIcon, policeIcon1, policeIcon2, ruinIcon, schoolIcon1,
      schoolIcon2, trainStationIcon;
  public static Image flashIcon;
  public static Image tempImage;
  public static Image sparkleIcon;
  /**
   * Four size steps per zone kind; the byte arrays hold one number per step, in the same order as
   * the images.
   */
  public static Image[] residentIcons, residentOnIcons, commercialIcons, commercialOnIcons, factoryIcons;
  public static byte[] residentSizes, commercialSizes, factorySizes;
  /**
   * Temporary value shared by nearly every method here, including the column counter in
   * updateOperatingStates(); a value kept in it is lost after any call to another method that
   * writes it.
   */
  public static int scratch;
  /**
   * draw() starts a sparkle on an electric line whose row plus column equals this value.
   */
  public static byte sparkleDiagonal = 0;
  /**
   * Percentages set to 100 by loadIcons(); values below 100 scale service output in update() and
   * upkeep in getMaintenance() and payUpkeep().
   */
  public static byte transitEfficiency, policeEfficiency, fireEfficiency, healthEfficiency;
  /**
   * Holds just the power plants: place() and remove() add and drop a building only when the low
   * four bits of its type exceed 12, which among the types named here means 13, 14 and 15.
   */
  public static Vector allBuildings = new Vector(5);

  /**
   * Category 1 is treated as a Settlement and cast to one wherever it is tested; plain buildings
   * get 2.
   */
  public byte category;
  public byte type = 0;

  /**
   * Height of the draw clip in draw(), measured upward from 15 pixels below the anchor point.
   */
  public byte spriteHeight;
  /**
   * Offsets added to the anchor when the icon is drawn; updateConnection() changes spriteY to pick
   * which part of a tall icon falls inside the clip.
   */
  public int spriteX;
  public int spriteY;
  public int unitCount;

  /**
   * Counts up while a service runs at full output and down while it doesn't; reaching 1000 or -500
   * changes its level in update().
   */
  private int growthTicks;
  /**
   * Besides its name, this flag marks a service's first level (true) or second level (false), and
   * on electric lines it picks the sparkle side.
   */
  private boolean facingRight;

  /**
   * Months of the year left when the building was placed; the first upkeep is charged as
   * fraction/12 of a full one, then cleared.
   */
  public byte fraction;
  public byte upkeep;
  /**
   * Full monthly upkeep before efficiency scaling; only buildings with a positive value pay upkeep
   * or get a fraction.
   */
  public byte baseValue;
  /**
   * load is what the building holds, capacity its ceiling; addLoad() keeps load from rising past
   * capacity.
   */
  public int capacity;
  public int load;
  /**
   * currentValue is the output at the present load, maxValue the output at full load; for the
   * police station both are negative.
   */
  public int maxValue;
  public int currentValue;

  /**
   * Least load at which a service yields any output; below it update() sets currentValue to 0.
   */
  public int minWorking;
  public short buildCost;

  public Image icon;
  public Image altIcon;
  public Cell tile;
  public boolean animated = false;
  public byte animFrame;
  /**
   * Steps left before update() turns the building into a ruin; 0 means no countdown is running.
   */
  public byte countdown;
  /**
   * Set by updateOperatingStates(); draw() shows the flash icon over a connectable building that
   * is not operating.
   */
  public boolean operating;
  // bits of connected neighbours: 1 left, 2 right, 4 bottom, 8 top
  public byte connectionMask;
  /**
   * Links to the buildings on the four adjacent cells; place() sets both sides of each link and
   * remove() clears them.
   */
  public Building rightNeighbor;
  public Building leftNeighbor;
  public Building bottomNeighbor;
  public Building topNeighbor;
  /**
   * Flood-fill mark set by propagateVisit(); a connectable consumer gets power only if it is
   * marked.
   */
  public boolean visited;
  /**
   * Written to the cell in place() and on every update(); parks, the pond and a park under a line
   * give negative values.
   */
  public int pollution;
  /**
   * Whether power passes through this building; fire, ruin, park and pond start false.
   */
  public boolean isConnectable;
  public boolean isLinked;
  /**
   * Lets a power plant draw workers from the nearest apartment and lets a train station check its
   * path in update().
   */
  public boolean hasSupply;
  public StringBuffer labelBuffer;

  /**
   * Every building starts with default drawing offsets and no links; the switch then sets the
   * cost, output, size and icon for each known type, and unknown types keep the defaults with a
   * null icon.
   */
  public Building(byte cellType) {
    this.isLinked = true;
    this.isConnectable = true;
    this.hasSupply = false;
    this.category = 2;
    this.type = cellType;
    this.leftNeighbor = null;
    this.rightNeighbor = null;
    this.topNeighbor = null;
    this.bottomNeighbor = null;
    this.spriteHeight = 29;
    this.spriteX = 0;
    this.spriteY = 14;
    this.fraction = 0;
    this.upkeep = 0;
    this.baseValue = 0;
    this.growthTicks = 0;
    this.facingRight = true;
    this.animated = false;
    this.animFrame = 2;
    switch (cellType) {
      case 11:
        this.icon = busIcon;
        this.pollution = 70;
        this.minWorking = 5;
        this.baseValue = 30;
        this.capacity = 15;
        this.spriteHeight = 30;
        this.buildCost = 60;
        this.maxValue = 400;
        return;

      case 12:
        this.icon = trainStationIcon;
        this.pollution = 90;
        this.minWorking = 20;
        this.baseValue = 40;
        this.capacity = 40;
        this.spriteHeight = 43;
        this.buildCost = 70;
        this.maxValue = 500;
        return;

      case 19:
        this.icon = hospitalIcon1;
        this.minWorking = 50;
        this.baseValue = 80;
        this.capacity = 80;
        this.spriteHeight = 42;
        this.buildCost = 70;
        this.maxValue = 300;
        return;

      case 20:
        this.icon = schoolIcon1;
        this.minWorking = 10;
        this.baseValue = 40;
        this.capacity = 40;
        this.spriteHeight = 39;
        this.buildCost = 50;
        this.maxValue = 200;
        return;

      case 13:
        this.icon = atomicPlant1Icon;
        this.altIcon = atomicPlant2Icon;
        this.animated = true;
        this.minWorking = 20;
        this.capacity = 30;
        this.spriteHeight = 50;
        this.pollution = 300;
        this.maxValue = 100;
        this.currentValue = 100;
        this.buildCost = 500;
        return;

      case 14:
        this.icon = windPlant1Icon;
        this.altIcon = windPlant2Icon;
        this.animated = true;
        this.minWorking = 2;
        this.capacity = 5;
        this.spriteHeight = 39;
        this.pollution = 50;
        this.currentValue = 20;
        this.maxValue = 20;
        this.buildCost = 100;
        return;

      case 15:
        this.icon = coalPlant1Icon;
        this.altIcon = coalPlant2Icon;
        this.animated = true;
        this.minWorking = 20;
        this.capacity = 30;
        this.spriteHeight = 56;
        this.pollution = 500;
        this.maxValue = 70;
        this.currentValue = 70;
        this.buildCost = 300;
        return;

      case 16:
        this.icon = incineratorIcon;
        this.pollution = 200;
        this.minWorking = 8;
        this.maxValue = 10;
        this.capacity = 10;
        this.buildCost = 90;
        this.spriteHeight = 33;
        return;

      case 18:
        this.icon = fireStationIcon1;
        this.baseValue = 30;
        this.capacity = 30;
        this.minWorking = 10;
        this.spriteHeight = 38;
        this.maxValue = 350;
        this.buildCost = 50;
        return;

      case 17:
        this.icon = policeIcon1;
        this.baseValue = 30;
        this.capacity = 30;
        this.minWorking = 15;
        this.spriteHeight = 45;
        // Police output is negative, so both the percentage in getStatusText() and the level-up
        // step in update() treat it as a special case.
        this.maxValue = -300;
        this.buildCost = 50;
        return;

      // A fire is always operating yet never clears its countdown, so after 40 updates update()
      // replaces it with a ruin.
      case 25:
        this.icon = fireIcon1;
        this.altIcon = fireIcon2;
        this.animated = true;
        this.isConnectable = false;
        this.countdown = 40;
        this.spriteHeight = 46;
        return;

      case 24:
        this.icon = ruinIcon;
        this.isConnectable = false;
        return;

      case 23:
        this.icon = parkLakeIcon;
        this.isConnectable = false;
        this.pollution = -3;
        this.spriteHeight = 32;
        this.buildCost = 15;
        return;

      case 22:
        this.icon = parkIcon;
        this.isConnectable = false;
        this.pollution = -2;
        this.spriteHeight = 32;
        this.buildCost = 10;
        return;

      case 21:
        this.icon = trafficIcon;
        // The line icon is shifted 60 pixels left to show its own part of the image; a park under
        // the line moves it to -121 instead.
        this.spriteX = -60;
        this.spriteHeight++;
        this.capacity = 0;
        this.buildCost = 2;
        return;
    }
  }

  /**
   * Adds incoming to load and returns what did not fit. With capacity 15, load 10 and incoming 8,
   * five units fit, load becomes 15 and 3 is returned. A negative incoming withdraws load instead:
   * with load 10, -4 leaves 6 and returns 0, while -12 empties the load and returns -2.
   */
  public final int addLoad(int incoming) {
    if (incoming >= 0) {
      // A load already at or above capacity is clamped and its excess is passed back together with
      // the whole incoming amount.
      if (this.load >= this.capacity) {
        scratch = this.load - this.capacity;
        this.load = this.capacity;
        return scratch + incoming;
      }
      scratch = this.capacity - this.load;
      if (incoming <= scratch) {
        this.load += incoming;
        return 0;
      }
      incoming -= scratch;
      this.load += scratch;
    } else {
      // Withdrawal applies only when the low four bits of the type are under 12, so the train
      // station and the power plants never give load back; for them the negative amount comes back
      // unchanged.
      if (this.load > 0 && (this.type & 0xf) < 0xc) {
        if (this.load + incoming > 0) {
          this.load += incoming;
          return 0;
        }
        incoming += this.load;
        this.load = 0;
      }
    }
    return incoming;
  }

  /**
   * Needs cell to have all four neighbour cells, since each neighbourX field is dereferenced
   * without a check.
   */
  public void place(Cell cell) {
    if ((this.type & 0xf) > 0xc) {
      allBuildings.addElement(this);
    }
    if (this.type == 25) {
      // A fresh fire starts with output 2, which getStatusText() reports against a maxValue of 0
      // as "None".
      this.currentValue = 2;
    }
    this.tile = cell;
    cell.pollution = this.pollution;
    if (this.category != 1 && this.type < 21) {
      Settlement.animate = true;
    }
    // Each neighbour gets a back link to this building before linkNeighbor() runs, so the
    // electric-line masks updated there can find this building in the neighbour's links.
    this.leftNeighbor = cell.neighbourLeft.building;
    this.connectionMask = 0;
    if (this.leftNeighbor != null) {
      this.leftNeighbor.rightNeighbor = this;
      this.linkNeighbor(this.leftNeighbor);
    }
    this.rightNeighbor = cell.neighbourRight.building;
    if (this.rightNeighbor != null) {
      this.rightNeighbor.leftNeighbor = this;
      this.linkNeighbor(this.rightNeighbor);
    }
    this.bottomNeighbor = cell.neighbourBottom.building;
    if (this.bottomNeighbor != null) {
      this.bottomNeighbor.topNeighbor = this;
      this.linkNeighbor(this.bottomNeighbor);
    }
    this.topNeighbor = cell.neighbourTop.building;
    if (this.topNeighbor != null) {
      this.topNeighbor.bottomNeighbor = this;
      this.linkNeighbor(this.topNeighbor);
    }
    // A building placed in month m pays 13 - m twelfths of its first upkeep; placed in month 1 it
    // pays the full 12/12.
    if (this.baseValue > 0) {
      this.fraction = (byte) (13 - Game.instance.month);
    }
    // Power is recomputed last, after all four links exist, so the flood fill can pass through the
    // new building.
    Building.updateOperatingStates();
  }

  /**
   * Only the four service types change image; fire station, hospital and school also change clip
   * height to fit the larger second-level image.
   */
  private final void updateIcon(boolean isPositive) {
    switch (type) {
      case 17:
        icon = isPositive ? policeIcon2 : policeIcon1;
        return;
      case 18:
        icon = isPositive ? fireStationIcon2 : fireStationIcon1;
        spriteHeight = (byte) (isPositive ? 43 : 38);
        return;
      case 19:
        icon = isPositive ? hospitalIcon2 : hospitalIcon1;
        spriteHeight = (byte) (isPositive ? 54 : 42);
        return;
      case 20:
        icon = isPositive ? schoolIcon2 : schoolIcon1;
        spriteHeight = (byte) (isPositive ? 43 : 39);
        return;
    }
  }

  /**
   * Drops all links and the image without telling the neighbours; remove() is the variant that
   * also unlinks them.
   */
  public final void detach() {
    this.tile = null;
    this.bottomNeighbor = null;
    this.topNeighbor = null;
    this.rightNeighbor = null;
    this.leftNeighbor = null;
    this.icon = null;
  }

  /**
   * Electric-line bits are kept on the line's side: a line next to any connectable building
   * records it, and two adjacent lines record each other through the mirror flag.
   */
  public final void linkNeighbor(Building neighbor) {
    if (neighbor != null) {
      if (neighbor.category == 1) {
        ((Settlement) neighbor).collectFlags();
      }
      // A connectable building next to a line gets no bit of its own; the line records the
      // building through the second branch.
      if (this.type == 21 && neighbor.isConnectable) {
        this.updateConnection(neighbor, neighbor.type == 21, true);
      } else if (this.isConnectable && neighbor.type == 21) {
        neighbor.updateConnection(this, false, true);
      }
    }
  }

  /**
   * Rebuilds the mask from scratch, so a bit for a neighbour that stopped counting as connected is
   * dropped.
   */
  public final void refreshNeighbors() {
    this.connectionMask = 0;
    this.linkNeighbor(this.leftNeighbor);
    this.linkNeighbor(this.rightNeighbor);
    this.linkNeighbor(this.bottomNeighbor);
    this.linkNeighbor(this.topNeighbor);
  }

  /**
   * Handles placing building onto this one's cell. Returns the building the caller should keep, or
   * null when this one was changed in place or nothing applied. A mask below 5 or divisible by 4
   * (0 to 4, 8 or 12) means a dead end, a straight piece or no link, never a turn or a junction.
   */
  public Building tryConnect(Building building) {
    if (this.type == 21) {
      // A line over a straight road-type piece makes that piece connectable and hands it back.
      if (building.category == 1 && (building.connectionMask < 5 || building.connectionMask % 4 == 0)) {
        building.isConnectable = true;
        return building;
      }
      // A park placed under a line shows the line's park image and lowers its pollution, and the
      // park's cost is charged here.
      if (building.type == 22) {
        this.spriteX = -121;
        this.pollution = -2;
        Game.money -= building.buildCost;
        CityCanvas.repaintAll = true;
      }
    } else if (building.type == 21) {
      // A line placed over a straight, non-crossing piece makes the existing piece carry power;
      // its links are rebuilt and power is recomputed before the line's cost is charged.
      if (this.category == 1 && !((Settlement) this).isCrossing
          && (this.connectionMask < 5 || this.connectionMask % 4 == 0)) {
        this.isConnectable = true;
        this.refreshNeighbors();
        Building.updateOperatingStates();
        Game.money -= building.buildCost;
        CityCanvas.repaintAll = true;
      } else if (this.type == 22) {
        building.spriteX = -121;
        building.pollution = -2;
        return building;
      }
    } else {
      // A crossing needs both pieces to be straight (mask 3, left and right, or 12, bottom and
      // top) with no crossing already beside this one.
      if (this.category == 1 && building.category == 1 && (this.connectionMask == 3 || this.connectionMask == 12)
          && !this.hasConnectedRoad()) {
        if (this.type == 8 && building.type == 10) {
          ((Settlement) this).isCrossing = true;
          ((Settlement) this).collectFlags();
          Game.money -= building.buildCost;
          CityCanvas.repaintAll = true;
          return null;
        }
        if (this.type == 10 && building.type == 8) {
          ((Settlement) building).isCrossing = true;
          // The new piece turns across the old one: an existing horizontal run (mask 3, under 4)
          // gives the new piece mask 12, and a vertical run gives it 3. Passing the building as
          // its own neighbour changes no bit and only redraws it.
          building.connectionMask = this.connectionMask < 4 ? (byte) 12 : (byte) 3;
          building.updateConnection(building, false, true);
          return building;
        }
        if (this.type == 8 && building.type == 9) {
          ((Settlement) building).isCrossing = true;
          building.connectionMask = this.connectionMask < 4 ? (byte) 12 : (byte) 3;
          building.updateConnection(building, false, true);
          return building;
        }
        if (this.type == 9 && building.type == 8) {
          ((Settlement) this).isCrossing = true;
          ((Settlement) this).collectFlags();
          Game.money -= building.buildCost;
          CityCanvas.repaintAll = true;
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Recursive depth-first walk that marks every connectable building reachable from this one;
   * recursion depth grows with the size of the connected area.
   */
  public final void propagateVisit() {
    this.visited = true;
    if (this.leftNeighbor != null && this.leftNeighbor.isConnectable && !this.leftNeighbor.visited) {
      this.leftNeighbor.propagateVisit();
    }
    if (this.rightNeighbor != null && this.rightNeighbor.isConnectable && !this.rightNeighbor.visited) {
      this.rightNeighbor.propagateVisit();
    }
    if (this.bottomNeighbor != null && this.bottomNeighbor.isConnectable && !this.bottomNeighbor.visited) {
      this.bottomNeighbor.propagateVisit();
    }
    if (this.topNeighbor != null && this.topNeighbor.isConnectable && !this.topNeighbor.visited) {
      this.topNeighbor.propagateVisit();
    }
  }

  /**
   * Reports output as a percentage of maxValue, prefixed "I/" or "II/" by level for types above
   * 16. A hospital at 150 of 300 on its first level gives "I/50%". The police station's negative
   * values still give a positive percentage; zero or less gives "None".
   */
  public String getStatusText() {
    scratch = 0;
    if (this.maxValue != 0) {
      scratch = (100 * this.currentValue / this.maxValue);
    }
    if (scratch > 0) {
      if (this.type > 0x10) {
        this.labelBuffer = (new StringBuffer(this.facingRight ? "I" : "II")).append("/");
      } else {
        this.labelBuffer = new StringBuffer(4);
      }
      this.labelBuffer.append(scratch).append("%");
      return this.labelBuffer.toString();
    }
    return "None";
  }

  /**
   * unmarkBuildings() runs first, then the flood fill starts from every plant, and the grid scan
   * comes after both, so a building counts as reachable only if a plant reaches it in this pass.
   */
  public static final void updateOperatingStates() {
    int powerReserve = 0;
    Game.tileMap.unmarkBuildings();
    Enumeration e = allBuildings.elements();
    while (e.hasMoreElements()) {
      Building building = (Building) e.nextElement();
      // The reserve is the summed present output of all plants; each powered consumer other than
      // an electric line uses one unit of it.
      powerReserve += building.currentValue;
      building.propagateVisit();
    }
    // Cells are scanned column by column, so when the reserve runs short, buildings in lower
    // columns, then lower rows, are powered first. With a reserve of 2 and three connected
    // consumers, only the first two in scan order run.
    for (Building.scratch = 0; Building.scratch < 30; Building.scratch++) {
      for (byte row = 0; row < 30; row++) {
        Building building = Game.tileMap.tiles[scratch][row].building;
        if (building != null) {
          // Plants, parks, the pond, ruins and fires always count as operating.
          if (building.type >= 22 || (building.type & 0xf) > 0xc) {
            building.operating = true;
          } else {
            if (building.isConnectable) {
              if (powerReserve > 0 && building.visited) {
                building.operating = true;
                building.countdown = 0;
                if (building.type != 21) {
                  powerReserve--;
                }
              } else {
                building.operating = false;
                // Losing power starts a 100-step countdown to ruin once; a later pass with power
                // resets it to 0.
                if (building.countdown == 0) {
                  building.countdown = 100;
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Types below 8 become Upgrade, types 8 to 10 Settlement, and all others plain Building.
   */
  public static final Building create(byte type) {
    if (type < 8)
      return new Upgrade(type);
    else if (type < 11)
      return new Settlement(type);
    else
      return new Building(type);
  }

  /**
   * Also resets the four efficiencies to 100, so calling it again undoes any efficiency change.
   */
  public static final void loadIcons() {
    residentIcons = new Image[4];
    residentIcons[0] = Game.loadImage("/icons/resident1.png");
    residentIcons[1] = Game.loadImage("/icons/resident2.png");
    residentIcons[2] = Game.loadImage("/icons/resident3.png");
    residentIcons[3] = Game.loadImage("/icons/resident4.png");

    residentOnIcons = new Image[4];
    residentOnIcons[0] = Game.loadImage("/icons/resident1_on.png");
    residentOnIcons[1] = Game.loadImage("/icons/resident2_on.png");
    residentOnIcons[2] = Game.loadImage("/icons/resident3_on.png");
    residentOnIcons[3] = Game.loadImage("/icons/resident4_on.png");
    residentSizes = new byte[]{30, 30, 33, 38};

    commercialIcons = new Image[4];
    commercialIcons[0] = Game.loadImage("/icons/commercial1.png");
    commercialIcons[1] = Game.loadImage("/icons/commercial2.png");
    commercialIcons[2] = Game.loadImage("/icons/commercial3.png");
    commercialIcons[3] = Game.loadImage("/icons/commercial4.png");

    commercialOnIcons = new Image[4];
    commercialOnIcons[0] = Game.loadImage("/icons/commercial1_on.png");
    commercialOnIcons[1] = Game.loadImage("/icons/commercial2_on.png");
    commercialOnIcons[2] = Game.loadImage("/icons/commercial3_on.png");
    commercialOnIcons[3] = Game.loadImage("/icons/commercial4_on.png");
    commercialSizes = new byte[]{30, 36, 70, 111};

    factoryIcons = new Image[4];
    factoryIcons[0] = Game.loadImage("/icons/factory1.png");
    factoryIcons[1] = Game.loadImage("/icons/factory2.png");
    factoryIcons[2] = Game.loadImage("/icons/factory3.png");
    factoryIcons[3] = Game.loadImage("/icons/factory4.png");
    factorySizes = new byte[]{30, 30, 33, 45};
    atomicPlant1Icon = Game.loadImage("/icons/atomicpp1.png");
    atomicPlant2Icon = Game.loadImage("/icons/atomicpp2.png");
    coalPlant1Icon = Game.loadImage("/icons/coalpp1.png");
    coalPlant2Icon = Game.loadImage("/icons/coalpp2.png");
    windPlant1Icon = Game.loadImage("/icons/windpp1.png");
    windPlant2Icon = Game.loadImage("/icons/windpp2.png");
    busIcon = Game.loadImage("/icons/bus.png");
    fireIcon1 = Game.loadImage("/icons/fire1.png");
    fireIcon2 = Game.loadImage("/icons/fire2.png");
    fireStationIcon1 = Game.loadImage("/icons/firestation1.png");
    fireStationIcon2 = Game.loadImage("/icons/firestation2.png");
    hospitalIcon1 = Game.loadImage("/icons/hospital1.png");
    hospitalIcon2 = Game.loadImage("/icons/hospital2.png");
    incineratorIcon = Game.loadImage("/icons/incinerator.png");
    parkLakeIcon = Game.loadImage("/icons/parklake.png");
    parkIcon = Game.loadImage("/icons/park.png");
    policeIcon1 = Game.loadImage("/icons/police1.png");
    policeIcon2 = Game.loadImage("/icons/police2.png");
    ruinIcon = Game.loadImage("/icons/ruin.png");
    schoolIcon1 = Game.loadImage("/icons/school1.png");
    schoolIcon2 = Game.loadImage("/icons/school2.png");
    trainStationIcon = Game.loadImage("/icons/trainst.png");
    trafficIcon = Game.loadImage("/icons/traffic.png");
    flashIcon = Game.loadImage("/icons/flash.png");
    sparkleIcon = Game.loadImage("/icons/sparcle.png");
    transitEfficiency = 100;
    healthEfficiency = 100;
    policeEfficiency = 100;
    fireEfficiency = 100;
  }

  /**
   * Searches square rings of radius 1 to 28 around this tile, inside the 30 by 30 map, and returns
   * the first match. Each ring scans its bottom and top rows across the full width first, then the
   * side columns between them, so ties at one distance go to lower columns. A positive type is
   * matched exactly; otherwise category is matched.
   */
  public final Building findNearestMatch(byte category, byte type) {
    Cell[][] tiles = Game.tileMap.tiles;
    for (byte distance = 1; distance < 29; distance++) {
      for (int col = this.tile.column - distance; col <= this.tile.column + distance; col++) {
        if (col >= 0 && col < 0x1e) {
          int row = this.tile.row + distance;
          if (row < 0x1e) {
            if (matches(tiles[col][row].building, type, category)) {
              return tiles[col][row].building;
            }
          }
          row = this.tile.row - distance;
          if (row >= 0) {
            if (matches(tiles[col][row].building, type, category)) {
              return tiles[col][row].building;
            }
          }
        }
      }
      // The side columns skip the corner cells, which the row loop above already checked.
      for (int row = (this.tile.row - distance) + 1; row < (this.tile.row + distance); row++) {
        if (row >= 0 && row < 0x1e) {
          int col = this.tile.column + distance;
          if (col < 0x1e) {
            if (matches(tiles[col][row].building, type, category)) {
              return tiles[col][row].building;
            }
          }
          col = this.tile.column - distance;
          if (col >= 0) {
            if (matches(tiles[col][row].building, type, category)) {
              return tiles[col][row].building;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Upkeep this building would cost now, computed like payUpkeep() but without changing any state.
   * A fire station with base 30 at 80 percent efficiency costs 24, or 12 with a fraction of 6.
   * Hospital and school are both scaled by healthEfficiency.
   */
  public final int getMaintenance() {
    scratch = this.baseValue;
    switch (this.type) {
      case 18:
        scratch = scratch * fireEfficiency / 100;
        break;
      case 17:
        scratch = scratch * policeEfficiency / 100;
        break;
      case 12:
      case 11:
        scratch = scratch * transitEfficiency / 100;
        break;
      case 19:
      case 20:
        scratch = scratch * healthEfficiency / 100;
        break;
    }
    if (this.fraction > 0) {
      return (scratch * this.fraction / 12);
    }
    return scratch;
  }

  /**
   * A positive type overrides category; type 0 means match by category only.
   */
  private static boolean matches(Building building, byte type, byte category) {
    if (building != null) {
      if (type > 0) {
        return building.type == type;
      }
      return building.category == category;
    }
    return false;
  }

  /**
   * True when any neighbour is a Settlement marked as a crossing, which stops tryConnect() from
   * putting a second crossing next to it.
   */
  public final boolean hasConnectedRoad() {
    if (this.leftNeighbor != null) {
      if (this.leftNeighbor.category == 1) {
        if (((Settlement) this.leftNeighbor).isCrossing) {
          return true;
        }
      }
    }
    if (this.rightNeighbor != null) {
      if (this.rightNeighbor.category == 1) {
        if (((Settlement) this.rightNeighbor).isCrossing) {
          return true;
        }
      }
    }
    if (this.bottomNeighbor != null) {
      if (this.bottomNeighbor.category == 1) {
        if (((Settlement) this.bottomNeighbor).isCrossing) {
          return true;
        }
      }
    }
    if (this.topNeighbor != null) {
      if (this.topNeighbor.category == 1) {
        if (((Settlement) this.topNeighbor).isCrossing) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Map colour per type: road-like pieces and transit stations share one value, all plants and
   * services share another, and unlisted types get the last value.
   */
  public final int getColor() {
    switch (this.type) {
      case 8:
      case 9:
      case 11:
      case 12:
      case 21:
      case 10:
        return 10461087;
      case 1:
        return 4863;
      case 3:
        return 13427468;
      case 5:
        return 130835;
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
    return 8742182;
  }

  public final String getName() {
    switch (type) {
      case 1:
        return "Shopping place";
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
    return "None";
  }

  public int getLoad() {
    return this.load;
  }

  /**
   * The type goes first; load() does not read it, so the reader must consume that byte and build
   * the matching object before calling load().
   */
  public void save(DataOutputStream output) throws IOException {
    output.writeByte(this.type);
    output.writeBoolean(this.operating);
    output.writeInt(this.load);
    output.writeInt(this.currentValue);
    output.writeByte(this.baseValue);
    output.writeByte(this.upkeep);
    output.writeByte(this.countdown);
    output.writeBoolean(this.facingRight);
    output.writeInt(this.growthTicks);
    // Electric lines add one flag saying whether a park lies under them, taken from their negative
    // pollution.
    if (this.type == 21) {
      output.writeBoolean(this.pollution < 0);
    }
  }

  /**
   * Charges the month's upkeep to Game.money and records it in Game.expenses. Values are stored in
   * a byte, so the product is cast back after scaling. The first payment after place() is prorated
   * by fraction, which is then cleared so later months pay in full.
   */
  public void payUpkeep() {
    if (this.baseValue > 0) {
      switch (this.type) {
        case 12:
        case 11:
          this.upkeep = (byte)(this.baseValue * transitEfficiency / 100);
          break;
        case 17:
          this.upkeep = (byte)(this.baseValue * policeEfficiency / 100);
          break;
        case 18:
          this.upkeep = (byte)(this.baseValue * fireEfficiency / 100);
          break;
        case 20:
        case 19:
          this.upkeep = (byte)(this.baseValue * healthEfficiency / 100);
          break;
        default:
          this.upkeep = this.baseValue;
          break;
      }
      if (this.fraction > 0) {
        this.upkeep = (byte)(this.upkeep * this.fraction / 12);
        this.fraction = 0;
      }
      Game.money -= this.upkeep;
      Game.expenses += this.upkeep;
    }
  }

  /**
   * Steps one building: pollution and countdown first, then plant output, then service output,
   * coverage and level changes.
   */
  public void update() {
    this.tile.setPollution(this.pollution);
    if (this.countdown > 0) {
      if (this.countdown <= 1) {
        // countdown ran out: the building turns into a ruin
        Cell cell = this.tile;
        cell.setBuilding(null);
        cell.setBuilding(Building.create((byte) 0x18));
        return;
      }
      this.countdown--;
    }
    // Types above 20 (lines, parks, pond, ruin, fire) only take part in the pollution and
    // countdown steps.
    if (this.type > 0x14) {
      return;
    }
    if ((this.type & 0xf) > 0xc) {
      if (this.load < this.capacity) {
        Building upgrade;
        // A plant below capacity with hasSupply lets the nearest apartment (type 5) exchange
        // workers; the employed total is adjusted around the call so it tracks the new load.
        if (this.hasSupply && (upgrade = findNearestMatch((byte) 0, (byte) 5)) != null) {
          Game.employed -= this.load;
          this.load = ((Upgrade) upgrade).consumeAmount(this.load, this.capacity);
          Game.employed += this.load;
        }
        // Output grows with load in whole percent: a coal plant with 15 of 30 workers is at 50
        // percent and gives 70 * 50 / 100 = 35. A change in output recomputes power at once.
        scratch = 100 * this.load / this.capacity;
        scratch = this.maxValue * scratch / 100;
        if (scratch != this.currentValue) {
          this.currentValue = scratch;
          Building.updateOperatingStates();
          return;
        }
      } else {
        if (this.currentValue < this.maxValue) {
          this.currentValue = this.maxValue;
          Building.updateOperatingStates();
          return;
        }
      }
      return;
    }
    // Services give nothing below minWorking or without power; otherwise output grows with load. A
    // hospital with 40 of 80 and minWorking 50 gives 0; with 60 it gives 300 * 75 / 100 = 225.
    if (this.load >= this.minWorking && this.operating) {
      if (this.load == this.capacity) {
        this.currentValue = this.maxValue;
      } else {
        scratch = 100 * this.load / this.capacity;
        this.currentValue = this.maxValue * scratch / 100;
      }
    } else {
      this.currentValue = 0;
    }
    switch (this.type) {
      default:
        break;
      case 11:
        if (transitEfficiency < 100) {
          this.currentValue = this.currentValue * transitEfficiency / 100;
        }
        // Bus and train stations return here, so they never reach the level change below.
        this.tile.busCoverage = this.currentValue;
        return;
      case 12:
        // Train stations run the path check only while powered, supplied, and while Station.busy
        // is false.
        if (this.operating && this.hasSupply && !Station.busy) {
          Station.checkPath(this);
        }
        if (transitEfficiency < 100) {
          this.currentValue = this.currentValue * transitEfficiency / 100;
        }
        this.tile.trainCoverage = this.currentValue;
        return;
      case 17: // police station
        if (policeEfficiency < 100) {
          this.currentValue = this.currentValue * policeEfficiency / 100;
        }
        this.tile.crime = this.currentValue;
        break;
      case 18: // fire station
        if (fireEfficiency < 100) {
          this.currentValue = this.currentValue * fireEfficiency / 100;
        }
        this.tile.fireCoverage = this.currentValue;
        break;
      case 19: // hospital
        if (healthEfficiency < 100) {
          this.currentValue = this.currentValue * healthEfficiency / 100;
        }
        this.tile.hospitalCoverage = this.currentValue;
        break;
      case 20: // school
        if (healthEfficiency < 100) {
          this.currentValue = this.currentValue * healthEfficiency / 100;
        }
        this.tile.schoolCoverage = this.currentValue;
        break;
    }
    // A first-level service gains a tick for each update at full output; a second-level one loses
    // a tick each update below full. Since the count stays at 1000 after promotion, demotion takes
    // 1500 updates below full, and from -500 a new promotion takes 1500 at full.
    if (this.currentValue == this.maxValue) {
      if (this.facingRight) {
        this.growthTicks++;
      }
    } else {
      if (!this.facingRight) {
        this.growthTicks--;
      }
    }
    if (this.facingRight && this.growthTicks == 1000) {
      this.facingRight = false;
      this.minWorking += 10;
      this.baseValue += 15;
      this.capacity = this.baseValue;
      // Police output is negative, so its second level adds -150 to maxValue where the others add
      // 200.
      this.maxValue += this.type == 17 ? -150 : 200;
      updateIcon(true);
    } else if (!this.facingRight && this.growthTicks == -500) {
      this.facingRight = true;
      this.minWorking -= 10;
      this.baseValue -= 15;
      this.capacity = this.baseValue;
      this.maxValue -= this.type == 17 ? -150 : 200;
      updateIcon(false);
    }
  }

  /**
   * Each call advances animation, so the frame rate of animated buildings follows the draw rate:
   * icon and altIcon swap every second call.
   */
  public void draw(ClipGraphics g, int x, int y) {
    if (this.animated) {
      this.animFrame--;
      if (this.animFrame == 0) {
        tempImage = icon;
        icon = altIcon;
        altIcon = tempImage;
        this.animFrame = 2;
      }
    }  
    // The clip is 60 pixels wide and spriteHeight tall, ending 15 pixels below y, so only the
    // chosen part of the icon shows.
    g.setClip(x - 30, (y - this.spriteHeight) + 15, 60, spriteHeight);
    g.drawBottomCenter(icon, x + spriteX, y + spriteY);
    if (this.isConnectable && !this.operating) {
      g.drawCentered(flashIcon, x, y);
    } else {
      if (this.type == 21) {
        // A sparkle starts on the matching diagonal and then runs on its own for three draws,
        // alternating sides each time.
        if (this.animFrame > 0 || this.tile.row + this.tile.column == Building.sparkleDiagonal) {
          if (this.animFrame == 0) {
            this.animFrame = 3;
          }
          g.setClip(x - 4, y - 10, 8, 8);
          g.drawCentered(sparkleIcon, this.facingRight ? x + 4 : x - 4, y - 6);
          this.facingRight = !this.facingRight;
          this.animFrame--;
        }
      }
    }
  }

  /**
   * Plant images are drawn 10 pixels lower than other types.
   */
  public final void paintIcon(Graphics g, int x, int y) {
    if ((this.type & 0xf) > 0xc) {
      g.drawImage(this.icon, x + this.spriteX, y + this.spriteY + 10, Graphics.BOTTOM | Graphics.HCENTER);
    } else {
      g.drawImage(this.icon, x + this.spriteX, y + this.spriteY, Graphics.BOTTOM | Graphics.HCENTER);
    }
  }

  /**
   * Only a Settlement takes the load, as population; any other or null target ignores it.
   */
  public final void addLoadTo(Building building) {
    if (building != null && building.category == 1) {
      ((Settlement) building).population += this.load;
    }
  }

  /**
   * Unlinks the building from all four neighbours, passes its load on as population, charges a sum
   * based on the month and recomputes power.
   */
  public void remove() {
    if ((this.type & 0xf) > 0xc) {
      allBuildings.removeElement(this);
    }
    // The load counts as employed and is passed on for every type except 5; for type 5 the
    // settlement branches pass nothing.
    boolean cleanSheet = false;
    if (this.type != 5) {
      cleanSheet = true;
    }
    if (cleanSheet) {
      Game.employed -= this.load;
    }
    if (this.leftNeighbor != null) {
      if (this.leftNeighbor.type == 21) {
        this.leftNeighbor.updateConnection(this, false, false);
      }
      this.leftNeighbor.rightNeighbor = null;
      if (this.leftNeighbor.category == 1) {
        ((Settlement) this.leftNeighbor).collectFlags();
        // Only the first adjacent Settlement receives the load; the flag stops it from being added
        // again.
        if (cleanSheet) {
          this.addLoadTo(this.leftNeighbor);
          cleanSheet = false;
        }
      } else {
        // A neighbour that is not a Settlement passes the load on to the building beyond it in the
        // same direction, whatever the flag says.
        this.addLoadTo(this.leftNeighbor.leftNeighbor);
      }
    }
    if (this.rightNeighbor != null) {
      if (this.rightNeighbor.type == 21) {
        this.rightNeighbor.updateConnection(this, false, false);
      }
      this.rightNeighbor.leftNeighbor = null;
      if (this.rightNeighbor.category == 1) {
        ((Settlement) this.rightNeighbor).collectFlags();
        if (cleanSheet) {
          this.addLoadTo(this.rightNeighbor);
          cleanSheet = false;
        }
      } else {
        this.addLoadTo(this.rightNeighbor.rightNeighbor);
      }
    }
    if (this.bottomNeighbor != null) {
      if (this.bottomNeighbor.type == 21) {
        this.bottomNeighbor.updateConnection(this, false, false);
      }
      this.bottomNeighbor.topNeighbor = null;
      if (this.bottomNeighbor.category == 1) {
        ((Settlement) this.bottomNeighbor).collectFlags();
        if (cleanSheet) {
          this.addLoadTo(this.bottomNeighbor);
          cleanSheet = false;
        }
      } else {
        this.addLoadTo(this.bottomNeighbor.bottomNeighbor);
      }
    }
    if (this.topNeighbor != null) {
      if (this.topNeighbor.type == 21) {
        this.topNeighbor.updateConnection(this, false, false);
      }
      this.topNeighbor.bottomNeighbor = null;
      if (this.topNeighbor.category == 1) {
        ((Settlement) this.topNeighbor).collectFlags();
        if (cleanSheet) {
          this.addLoadTo(this.topNeighbor);
        }
      } else {
        this.addLoadTo(this.topNeighbor.topNeighbor);
      }
    }
    // Integer division runs first: base 30 in month 6 costs 30 / 12 * 6 = 12, and any base below
    // 12 costs nothing.
    if (this.baseValue > 0) {
      Game.money -= (this.baseValue / 12 * Game.instance.month);
    }
    this.rightNeighbor = null;
    this.leftNeighbor = null;
    this.bottomNeighbor = null;
    this.topNeighbor = null;
    this.tile = null;
    Building.updateOperatingStates();
  }

  /**
   * Reads fields in the same order save() wrote them after the type byte.
   */
  public void load(DataInputStream input) throws IOException {
    this.operating = input.readBoolean();
    this.load = input.readInt();
    this.currentValue = input.readInt();
    this.baseValue = input.readByte();
    this.upkeep = input.readByte();
    this.countdown = input.readByte();
    this.facingRight = input.readBoolean();
    this.growthTicks = input.readInt();
    // The flag save() wrote for lines restores the park image and pollution.
    if (this.type == 21) {
      if (input.readBoolean()) {
        this.spriteX = -121;
        this.pollution = -2;
      }
    } else if (!this.facingRight) {
      // a promoted service building: its second level as update() gave it
      this.minWorking += 10;
      this.capacity = this.baseValue;
      this.maxValue += this.type == 17 ? -150 : 200;
      updateIcon(true);
    }
  }

  /**
   * Sets or clears the bit for building, if it is one of the four linked neighbours, then picks
   * the image part from the mask. Clearing uses masks like 0x7e, which keep all other low bits.
   * The mirror flag makes the neighbour record this building too, without calling back again.
   */
  public final void updateConnection(Building building, boolean mirror, boolean add) {
    if (building == null) {
      return;
    }
    if (building == this.leftNeighbor) {
      this.connectionMask = add ? (byte)(this.connectionMask | 1) : (byte)(this.connectionMask & 0x7e);
    } else if (building == this.rightNeighbor) {
      this.connectionMask = add ? (byte)(this.connectionMask | 2) : (byte)(this.connectionMask & 0x7d);
    } else if (building == this.bottomNeighbor) {
      this.connectionMask = add ? (byte)(this.connectionMask | 4) : (byte)(this.connectionMask & 0x7b);
    } else if (building == this.topNeighbor) {
      this.connectionMask = add ? (byte)(this.connectionMask | 8) : (byte)(this.connectionMask & 0x77);
    }
    // Masks 0 to 3 (no link or horizontal only) and 4, 8 and 12 (vertical only) choose the
    // straight pieces; each other mask has its own offset for a turn, junction or cross.
    switch (this.connectionMask) {
      case 0:
      case 1:
      case 2:
      case 3:
        this.spriteY = 14;
        // A Settlement carrying power or marked as a crossing moves down 319 pixels to another set
        // of images; a crossing also shifts left 60, or 122 for a highway.
        if (this.category == 1) {
          if (this.isConnectable) {
            this.spriteY += 319;
          } else {
            if (((Settlement) this).isCrossing) {
              this.spriteY += 319;
              this.spriteX = -60;
              if (this.type == 9) {
                this.spriteX -= 62;
              }
            }
          }
        }
        break;
      case 4:
      case 8:
      case 12:
        this.spriteY = 43;
        if (this.category == 1) {
          if (this.isConnectable) {
            this.spriteY += 319;
          } else {
            if (((Settlement) this).isCrossing) {
              this.spriteY += 319;
              this.spriteX = -60;
              if (this.type == 9) {
                this.spriteX -= 62;
              }
            }
          }
        }
        break;
      case 5:
        this.spriteY = 159;
        break;
      case 6:
        this.spriteY = 101;
        break;
      case 7:
        this.spriteY = 217;
        break;
      case 9:
        this.spriteY = 188;
        break;
      case 10:
        this.spriteY = 130;
        break;
      case 11:
        this.spriteY = 246;
        break;
      case 13:
        this.spriteY = 275;
        break;
      case 14:
        this.spriteY = 304;
        break;
      case 0xf:
        this.spriteY = 72;
        break;
      default:
    }
    if (mirror) {
      building.updateConnection(this, false, add);
    }
  }
  
}
