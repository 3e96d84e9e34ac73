/*
 * Grows and shrinks a building of type 1, 3 or 5 through levels, driven once per tick by update.
 * computeLevelCount caps the level from coverage. A per-type score then moves a capacity or value,
 * and passing maxValue raises the level: maxValue grows by 100 and the old maximum becomes the
 * lower threshold unitCount. Falling below unitCount lowers the level. Other code moves amounts in
 * and out through takeUpTo, consumeAmount, moveTowards, limitStep and the take methods. The static
 * scratch is reused as a temporary, and save and load must keep the same field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Upgrade extends Building {

  /**
   * Shared phase compared with each building's blinkPhase; on a match, an operating building not
   * of type 3 swaps icon and altIcon.
   */
  public static byte blinkTick = -1;
  private byte level;
  /**
   * Highest reachable level, recomputed on each update to a value from 1 to 4.
   */
  private byte levelCount = 1;
  public int pollutionLimit;
  /**
   * For type 5, update sets these to a quarter of currentValue and a lower mark derived from it;
   * takeUpTo and getProgressPercent measure pendingRevenue against them.
   */
  private int upperBound;
  private int lowerBound;
  private int pendingRevenue;
  /**
   * Type 1 limit on accumulated: limitStep fills up to it, and update trims accumulated back down
   * to it.
   */
  private int levelCeiling;
  private int levelMin;
  private int accumulated;
  private int pendingBonus;
  private int spent;
  /**
   * Per-tick share set from level 2 up, handed out and cleared by takePendingBonus.
   */
  private int pendingTick;
  private byte blinkPhase;

  public Upgrade(byte newType) {
    super(newType);
    category = 4;
    spriteHeight = 30;
    buildCost = 10;

    if(newType != 3) {
      blinkPhase = (byte)Game.randomInt(20);
    }

    // reset branches on type, which the superclass constructor has already set.
    this.reset();
  }

  /**
   * Always returns null.
   */
  public final Building tryConnect(Building building) {
    return null;
  }

  /**
   * Keeps at most upperBound of the allotment as pendingRevenue and returns the rest; for example,
   * upperBound 12 with 20 allotted keeps 12 and returns 8, while 5 allotted keeps 5 and returns 0.
   */
  public final int takeUpTo(int alotedAmount) {
    if(alotedAmount < this.upperBound) {
      this.pendingRevenue = alotedAmount;
      return 0;
    } else {
      this.pendingRevenue = this.upperBound;
      return alotedAmount - this.upperBound;
    }
  }

  /**
   * Writes the level as I, II, III or IV (for level 4 and above), followed by the per-type value
   * as a percentage of maxValue. For example, type 1 at level 2 with accumulated 60 and maxValue
   * 219 gives "II/27%"; level 0 gives "None".
   */
  public final String getStatusText() {
    if(this.level > 0) {
      labelBuffer = new StringBuffer(5);
      if(this.level < 4) {
        scratch = 0;

        while(scratch < this.level) {
          labelBuffer.append('I');
          ++scratch;
        }
      } else {
        labelBuffer.append("IV");
      }

      labelBuffer.append("/");
      if(this.type == 5) {
        labelBuffer.append(this.currentValue * 100 / this.maxValue).append("%");
      } else if(this.type == 3) {
        labelBuffer.append(this.load * 100 / this.maxValue).append("%");
      } else {
        labelBuffer.append(this.accumulated * 100 / this.maxValue).append("%");
      }

      return labelBuffer.toString();
    } else {
      return "None";
    }
  }

  /**
   * This write order must match the read order in load exactly.
   */
  public final void save(DataOutputStream stream) throws IOException {
    super.save(stream);
    stream.writeByte(this.level);
    stream.writeByte(this.levelCount);
    stream.writeInt(this.pollution);
    stream.writeBoolean(this.isLinked);
    stream.writeInt(this.pendingRevenue);
    stream.writeInt(this.lowerBound);
    stream.writeInt(this.upperBound);
    stream.writeInt(this.unitCount);
    stream.writeInt(this.maxValue);
    stream.writeInt(this.accumulated);
    stream.writeInt(this.spent);
    stream.writeInt(this.levelMin);
    stream.writeInt(this.levelCeiling);
    stream.writeInt(this.minWorking);
    stream.writeInt(this.capacity);
    stream.writeInt(this.pendingBonus);
  }

  /**
   * Adds income to revenue and money for types other than 5, at (taxRate + 15) percent of their
   * value; for example, accumulated 40 at tax 10 adds 10.
   */
  public final void payUpkeep() {
    if(this.type != 5) {
      if(this.type == 1) {
        scratch = this.accumulated * (Game.taxRate + 15) / 100;
      } else {
        scratch = this.load * (Game.taxRate + 15) / 100;
      }

      Game.revenue += scratch;
      Game.money += scratch;
    }
  }

  /**
   * Gives where pendingRevenue sits between lowerBound and upperBound as a percentage, or 0 below
   * lowerBound or when the bounds are equal, which also avoids dividing by zero. For example,
   * bounds 2 and 12 with 7 pending give 50.
   */
  public final int getProgressPercent() {
    scratch = this.pendingRevenue - this.lowerBound;
    return scratch >= 0 && this.upperBound != this.lowerBound ? 100 * scratch / (this.upperBound - this.lowerBound) : 0;
  }

  /**
   * Type 1 reports accumulated, type 3 load and type 5 currentValue; other types use Building's
   * value.
   */
  public final int getLoad() {
    switch(this.type) {
    case 1:
      return this.accumulated;
    case 2:
    case 4:
    default:
      return super.getLoad();
    case 3:
      return this.load;
    case 5:
      return this.currentValue;
    }
  }

  /**
   * For a non-negative desired, draws (allotted - desired) from load, capped at what load holds,
   * adds it to desired and records it in pendingBonus. For example, desired 3, allotted 10 and
   * load 4 return 7 and empty load; a negative desired comes back unchanged.
   */
  public final int consumeAmount(int desired, int alotedAmount) {
    if(desired >= 0) {
      scratch = alotedAmount - desired;
      if(scratch < this.load) {
        desired += scratch;
        this.load -= scratch;
        this.pendingBonus += scratch;
      } else {
        desired += this.load;
        this.pendingBonus += this.load;
        this.load = 0;
      }
    }

    return desired;
  }

  /**
   * Returns to level 0 with each type's starting icons and limits, leaving accumulated, load and
   * unitCount as they are. For types 1 and 3, maxValue starts one below the ceiling or capacity,
   * so filling it triggers the first level-up.
   */
  private void reset() {
    this.level = 0;
    this.spent = 0;
    this.pendingBonus = 0;
    this.currentValue = 0;
    this.isLinked = false;
    switch(this.type) {
    case 1:
      this.icon = commercialIcons[0];
      this.altIcon = commercialOnIcons[0];
      this.pollutionLimit = 80;
      this.maxValue = 19;
      this.levelCeiling = 20;
      break;

    case 2:
    case 4:
    default:
      break;

    case 3:
      this.icon = factoryIcons[0];
      this.pollutionLimit = 300;
      this.maxValue = 9;
      this.capacity = 10;
      break;

    case 5:
      this.icon = residentIcons[0];
      this.altIcon = residentOnIcons[0];
      this.pollutionLimit = 50;
      this.maxValue = 30;
    }
  }

  /**
   * A type 5 building takes its currentValue out of Game.population, and its pendingBonus out of
   * the nearest match, before the base removal runs.
   */
  public final void remove() {
    if(this.type == 5) {
      Game.population -= this.currentValue;
      Settlement match;
      if((match = (Settlement)this.findNearestMatch((byte)1, (byte)0)) != null) {
        match.population -= this.pendingBonus;
      }
    }

    super.remove();
  }

  public final void load(DataInputStream stream) throws IOException {
    super.load(stream);
    this.level = stream.readByte();
    this.levelCount = stream.readByte();
    this.pollution = stream.readInt();
    this.isLinked = stream.readBoolean();
    this.pendingRevenue = stream.readInt();
    this.lowerBound = stream.readInt();
    this.upperBound = stream.readInt();
    this.unitCount = stream.readInt();
    this.maxValue = stream.readInt();
    this.accumulated = stream.readInt();
    this.spent = stream.readInt();
    this.levelMin = stream.readInt();
    this.levelCeiling = stream.readInt();
    this.minWorking = stream.readInt();
    this.capacity = stream.readInt();
    this.pendingBonus = stream.readInt();
    // Icons for level n sit at index n-1, and level 0 shares index 0 with level 1.
    scratch = this.level > 0 ? this.level - 1 : 0;
    switch(this.type) {
    case 1:
      this.icon = commercialIcons[scratch];
      this.altIcon = commercialOnIcons[scratch];
      this.spriteHeight = commercialSizes[scratch];
      break;

    case 2:
    case 4:
    default:
      break;

    case 3:
      this.icon = factoryIcons[scratch];
      this.spriteHeight = factorySizes[scratch];
      break;

    case 5:
      this.icon = residentIcons[scratch];
      this.altIcon = residentOnIcons[scratch];
      this.spriteHeight = residentSizes[scratch];
    }
  }

  /**
   * Moves up to (to - from) from accumulated into spent and returns from plus the amount moved, as
   * a byte; for example, from 0 and to 5 with accumulated 3 returns 3 and empties accumulated.
   */
  public final byte moveTowards(byte from, byte to) {
    scratch = to - from;
    byte load;
    if(scratch < this.accumulated) {
      load = (byte)(from + scratch);
      this.accumulated -= scratch;
      this.spent += scratch;
    } else {
      load = (byte)(from + this.accumulated);
      this.spent += this.accumulated;
      this.accumulated = 0;
    }

    return load;
  }

  /**
   * Returns the current pendingRevenue and resets it to 0.
   */
  public final int takePendingRevenue() {
    scratch = this.pendingRevenue;
    this.pendingRevenue = 0;
    return scratch;
  }

  /**
   * Returns the current pendingTick and resets it to 0.
   */
  public final int takePendingBonus() {
    scratch = this.pendingTick;
    this.pendingTick = 0;
    return scratch;
  }

  /**
   * Applies step to accumulated only while it is below levelCeiling, and returns the part that did
   * not fit: positive steps stop at the ceiling and negative ones at 0. For example, ceiling 20,
   * accumulated 17 and step 5 return 2, while accumulated 3 and step -5 return -2. At or above the
   * ceiling the step comes back unchanged.
   */
  public final byte limitStep(byte step) {
    if(this.accumulated < this.levelCeiling) {
      if(step > 0) {
        scratch = this.levelCeiling - this.accumulated;
        if(step > scratch) {
          step -= scratch;
          this.accumulated += scratch;
        } else {
          this.accumulated += step;
          step = 0;
        }
      } else if(step + this.accumulated >= 0) {
        this.accumulated += step;
        step = 0;
      } else {
        step += this.accumulated;
        this.accumulated = 0;
      }
    }
    return step;
  }

  public final void update() {
    // Publishes pollution to the tile and refreshes the level cap before the level checks below
    // use it.
    this.tile.setPollution(this.pollution);
    this.computeLevelCount();
    if(this.type != 3 && blinkTick == this.blinkPhase && this.operating) {
      tempImage = this.icon;
      this.icon = this.altIcon;
      this.altIcon = tempImage;
    }

    switch(this.type) {
    case 1:
      // Score is +1 with supply and pollution under the limit and -1 otherwise, one lower each for
      // crime above 4 or accumulated below levelMin, and -2 outright when linked but not
      // operating. It moves the ceiling only once the building is linked.
      scratch = this.hasSupply && this.tile.pollution < this.pollutionLimit ? 1 : -1;
      if(this.tile.getCrimeLevel() > 4) {
        --scratch;
      }

      if(this.accumulated < this.levelMin) {
        --scratch;
      }

      if(this.isLinked && !this.operating) {
        scratch = -2;
      }

      if(this.isLinked) {
        this.levelCeiling += scratch;
      }

      // Any excess over the ceiling moves into spent, so accumulated drops to the ceiling.
      if(this.accumulated > this.levelCeiling) {
        this.moveTowards((byte)0, (byte)(this.accumulated - this.levelCeiling));
      }

      // After reset, accumulated 20 exceeds maxValue 19, so level 1 starts with unitCount 19,
      // maxValue 119 and pollution 5. At the level cap the ceiling is pinned to maxValue instead,
      // and accumulated is trimmed to it on the next tick.
      if(this.accumulated > this.maxValue) {
        if(this.level < this.levelCount) {
          this.icon = commercialIcons[this.level];
          this.altIcon = commercialOnIcons[this.level];
          this.spriteHeight = commercialSizes[this.level];
          ++this.level;
          this.unitCount = this.maxValue;
          this.maxValue += 100;
          this.isLinked = true;
          this.pollution = this.level * 5;
        } else {
          this.levelCeiling = this.maxValue;
        }
      } else if(this.accumulated < this.unitCount || this.level > this.levelCount) {
        if(this.level <= 1) {
          this.reset();
        } else {
          --this.level;
          this.icon = commercialIcons[this.level - 1];
          this.altIcon = commercialOnIcons[this.level - 1];
          this.spriteHeight = commercialSizes[this.level - 1];
          this.levelCeiling = this.maxValue = this.unitCount;
          this.unitCount -= 100;
          this.pollution = this.level * 5;
        }
      }

      // The revenue offered each tick equals accumulated, and from level 2 a third of it also
      // becomes pendingTick.
      this.pendingRevenue = this.accumulated;
      if(this.level > 1) {
        this.pendingTick = this.accumulated / 3;
      }
      break;

    case 2:
    case 4:
    default:
      break;

    case 3:
      // Score is +1 or -1 by pollution and 5 lower when not operating or unsupplied. Capacity
      // follows it only once linked, and load above capacity drains into pendingBonus through
      // consumeAmount.
      scratch = this.tile.pollution < this.pollutionLimit ? 1 : -1;
      if(!this.operating || !this.hasSupply) {
        scratch -= 5;
      }

      if(this.isLinked) {
        this.capacity += scratch;
      }

      if(this.load > this.capacity) {
        this.consumeAmount(0, this.load - this.capacity);
      }

      // Same level steps as type 1, but driven by load and capacity, with pollution of 50 per
      // level.
      if(this.load > this.maxValue) {
        if(this.level < this.levelCount) {
          this.icon = factoryIcons[this.level];
          this.spriteHeight = factorySizes[this.level];
          ++this.level;
          this.unitCount = this.maxValue;
          this.maxValue += 100;
          this.isLinked = true;
          this.pollution = this.level * 50;
        } else {
          this.capacity = this.maxValue;
        }
      } else if(this.load < this.unitCount || this.level > this.levelCount) {
        if(this.level <= 1) {
          this.reset();
        } else {
          --this.level;
          this.icon = factoryIcons[this.level - 1];
          this.spriteHeight = factorySizes[this.level - 1];
          this.capacity = this.maxValue = this.unitCount;
          this.unitCount -= 100;
          this.pollution = this.level * 50;
        }
      }

      if(this.level > 1) {
        this.pendingTick = this.load / 4;
      }
      break;

    case 5:
      // Change per tick is Game.growthRate in either direction, one lower for a level 2+ building
      // earning under lowerBound or for crime above 4, and forced to -growthRate when linked but
      // not operating.
      scratch = this.hasSupply && this.tile.pollution < this.pollutionLimit ? Game.growthRate : -Game.growthRate;
      if(this.level > 1 && this.pendingRevenue < this.lowerBound) {
        --scratch;
      }

      if(this.tile.getCrimeLevel() > 4) {
        --scratch;
      }

      if(!this.operating && this.isLinked) {
        scratch = -Game.growthRate;
      }

      // Game.population stays in step by removing the old value here and adding the new one after
      // the level checks.
      Game.population -= this.currentValue;
      this.currentValue += scratch;
      if(this.currentValue > this.maxValue) {
        if(this.level < this.levelCount) {
          this.icon = residentIcons[this.level];
          this.altIcon = residentOnIcons[this.level];
          this.spriteHeight = residentSizes[this.level];
          ++this.level;
          this.unitCount = this.maxValue;
          this.maxValue += 100;
          this.isLinked = true;
        } else {
          this.currentValue = this.maxValue;
        }
      } else if(this.currentValue < this.unitCount || this.level > this.levelCount) {
        if(this.level > 1) {
          --this.level;
          this.icon = residentIcons[this.level - 1];
          this.altIcon = residentOnIcons[this.level - 1];
          this.spriteHeight = residentSizes[this.level - 1];
          this.maxValue = this.unitCount;
          this.unitCount -= 100;
        } else if(this.currentValue < 0) {
          this.reset();
        }
      }

      Game.population += this.currentValue;
      // Derives the per-tick amounts from half the value. For example, currentValue 80 at level 2
      // gives 40: load is 40 minus pendingBonus, accumulated is 40 minus spent, upperBound is 20
      // and lowerBound is 20 / 3 - 1 = 5. The level rises only while below levelCount, which is at
      // most 4, so 5 - level stays at least 1.
      scratch = this.currentValue / 2;
      this.load = scratch - this.pendingBonus;
      this.accumulated = scratch - this.spent;
      this.upperBound = scratch /= 2;
      this.lowerBound = scratch / (5 - this.level) - 1;
      // Crime grows by the gap between upperBound and the revenue actually received, plus twice
      // the tax rate when that rate is above 15.
      if(Game.taxRate > 15) {
        this.tile.addCrime(this.upperBound - this.pendingRevenue + 2 * Game.taxRate);
      } else {
        this.tile.addCrime(this.upperBound - this.pendingRevenue);
      }

      if(this.level > 1) {
        this.pendingTick = this.pendingRevenue / 2;
      }
    }
  }

  /**
   * Returns and clears pendingBonus; the argument is not read.
   */
  public final int takeBonus(int ignored) {
    int bonus = this.pendingBonus;
    this.pendingBonus = 0;
    return bonus;
  }

  /**
   * The cap is 1, plus one each for bus and train coverage, plus one for hospital or school
   * coverage, which only type 5 needs. For example, a type 1 building with only bus coverage gets
   * 3.
   */
  private final void computeLevelCount() {
    scratch = 1;
    if(this.tile.busCoverage > 0) {
      ++scratch;
    }

    if(this.tile.trainCoverage > 0) {
      ++scratch;
    }

    if(this.type != 5 || (this.tile.hospitalCoverage | this.tile.schoolCoverage) > 0) {
      ++scratch;
    }

    this.levelCount = (byte)scratch;
  }

}
