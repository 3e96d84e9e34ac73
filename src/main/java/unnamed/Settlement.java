/*
 * A tile building of category 1, type 8, 9 or 10, that carries population, shops, factories and
 * wealth and trades them with adjacent buildings. collectFlags rebuilds the ordered list of
 * neighbour directions in mergeFlags. update() walks that list: linked neighbouring settlements
 * share stats evenly, and other buildings receive supply, upgrade effects and employment. Static
 * counters tie placement to car spawning: every eighth placed non-type-10 settlement queues a car,
 * and update releases queued cars while animate is set. remove() hands this tile's stats to a
 * neighbouring or nearest settlement and returns its cars to the queue.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;

public final class Settlement extends Building {

    /**
     * Count of placed settlements other than type 10; place and remove keep it in step.
     */
    public static int turns = 0;
    /**
     * Cars waiting to spawn. Every eighth placement and the cars left on removed tiles add to it;
     * update takes one at a time.
     */
    public static byte waitingCars = 0;
    public static boolean animate = false;
    private byte shops;
    private byte factories;
    /**
     * Per-type limit of 10, 20 or 30. It is the base of the status percentage and the fill limit
     * in applyEffect.
     */
    private byte capacity2;
    private int wealth;
    public byte population;
    public boolean isCrossing = false;
    /**
     * Static scratch shared by mergeWith and remove; remove sets it to null before and after use.
     */
    private static Settlement mergeTarget;
    /**
     * Up to four direction bits (1 left, 2 right, 4 bottom, 8 top) in processing order; the first
     * 0 ends the list.
     */
    private byte[] mergeFlags = new byte[4];
    /**
     * Static and reused by every collectFlags call, which empties it first.
     */
    private static Stack stack = new Stack();
    /**
     * Head of the linked chain of cars on this tile.
     */
    private Car cars;

    public Settlement(byte type) {
        super(type);
        icon = Building.trafficIcon;
        isConnectable = false;
        hasSupply = true;
        category = 1;
        spriteHeight = 30;
        // baseValue is also the upkeep that payUpkeep charges.
        switch (type) {
            case 8:
                capacity2 = 10;
                spriteX = 122;
                buildCost = 5;
                baseValue = 1;
                return;
            case 9:
                capacity2 = 20;
                spriteX = 61;
                buildCost = 10;
                baseValue = 5;
                return;
            case 10:
                capacity2 = 30;
                spriteX = 0;
                buildCost = 20;
                baseValue = 7;
                return;
        }
    }

    public void place(Cell cell) {
        super.place(cell);
        if (isConnectable) {
            refreshNeighbors();
        }
        // Example: the 8th, 16th and 24th placed non-type-10 settlements each queue one car. Type
        // 10 neither counts nor queues.
        if (type != 10) {
            turns++;
            if ((turns % 8) == 0) {
                waitingCars++;
            }
        }
    }

    public void addCar(Car car) {
        // The first car becomes the chain head; later cars are appended through it.
        if (cars == null) {
            cars = car;
            return;
        }
        cars.append(car);
    }

    public void removeCar(Car car) {
        // When car is the head, the tile's chain reference is cleared; any other car is removed by
        // the chain itself.
        if ((cars == null) || (cars == car)) {
            cars = null;
            return;
        }
        cars.remove(car);
    }

    public String getStatusText() {
        // The byte counts are summed as ints. Example: population 10, shops 5 and factories 5 on a
        // type 9 tile (limit 20) give 20 * 33 / 20 = 33%.
        return new StringBuffer().append(((population + shops + factories) * 33 / capacity2)).append("%").toString();
    }

    public Settlement findNeighbor(byte direction) {
        // direction is a bit mask tested in the order left, right, bottom, top. The first set bit
        // whose neighbour is a settlement wins; otherwise the result is null.
        if (((direction & 1) > 0) && (leftNeighbor != null) && (leftNeighbor.category == 1)) {
            return (Settlement) leftNeighbor;
        }
        if (((direction & 2) > 0) && (rightNeighbor != null) && (rightNeighbor.category == 1)) {
            return (Settlement) rightNeighbor;
        }
        if (((direction & 4) > 0) && (bottomNeighbor != null) && (bottomNeighbor.category == 1)) {
            return (Settlement) bottomNeighbor;
        }
        if (((direction & 8) > 0) && (topNeighbor != null) && (topNeighbor.category == 1)) {
            return (Settlement) topNeighbor;
        }
        return null;
    }

    public int getLoad() {
        return population;
    }

    public void save(DataOutputStream stream) throws IOException {
        // The field order must match load().
        super.save(stream);
        stream.writeByte(population);
        stream.writeByte(factories);
        stream.writeByte(shops);
        stream.writeInt(wealth);
        stream.writeBoolean(isCrossing);
        stream.writeBoolean(isConnectable);
    }

    public void payUpkeep() {
        // Charges baseValue only when money strictly exceeds it. Otherwise nothing is charged, and
        // countdown becomes 100 when Game.randomInt(100) returns below 5.
        if (Game.money > baseValue) {
            upkeep = baseValue;
            Game.money -= upkeep;
            Game.expenses += upkeep;
            countdown = 0;
            return;
        }

        upkeep = 0;
        if (Game.randomInt(100) < 5) {
            countdown = 100;
        }
    }

    // a linked settlement splits its stats evenly with this one; anything else applies its effect
    private void mergeWith(Building neighbour, Building next) {
        // Settlements link when they share a type or either one is a crossing. For odd totals this
        // tile keeps the extra unit: shops 3 and 4 total 7, so the neighbour gets 3 and this tile
        // 4.
        if ((neighbour.category == 1) && ((neighbour.type == type) || isCrossing || ((Settlement) neighbour).isCrossing)) {
            mergeTarget = (Settlement) neighbour;
            Building.scratch = shops + mergeTarget.shops;
            shops = mergeTarget.shops = (byte) (Building.scratch / 2);
            shops += Building.scratch % 2;
            Building.scratch = factories + mergeTarget.factories;
            factories = mergeTarget.factories = (byte) (Building.scratch / 2);
            factories += Building.scratch % 2;
            Building.scratch = wealth + mergeTarget.wealth;
            wealth = mergeTarget.wealth = Building.scratch / 2;
            wealth += Building.scratch % 2;
            Building.scratch = population + mergeTarget.population;
            population = mergeTarget.population = (byte) (Building.scratch / 2);
            population += (Building.scratch % 2);
        } else {
            applyEffect(neighbour);
        }
        // next is the building two steps away in the same direction. Its effect applies only when
        // neither it nor the direct neighbour is a settlement.
        if ((next != null) && (neighbour.category != 1) && (next.category != 1)) {
            applyEffect(next);
        }
    }

    public void draw(ClipGraphics graphics, int x, int y) {
        super.draw(graphics, x, y);
        // Cars are drawn after the building, so they appear on top of it.
        if (cars != null) {
            cars.update(graphics, x, y, this, false);
        }
    }

    public void remove() {
        if (type != 10) {
            turns--;
        }
        mergeTarget = null;
        // Each neighbour is unlinked from this tile first, so an adjacent settlement's
        // collectFlags rebuilds without it. The first settlement found, in the order left, right,
        // bottom, top, inherits this tile's stats; findNearestMatch is the fallback.
        if (leftNeighbor != null) {
            leftNeighbor.rightNeighbor = null;
        }
        if ((leftNeighbor != null) && (leftNeighbor.category == 1)) {
            mergeTarget = (Settlement) leftNeighbor;
            mergeTarget.collectFlags();
        }
        if (rightNeighbor != null) {
            rightNeighbor.leftNeighbor = null;
        }
        if ((rightNeighbor != null) && (rightNeighbor.category == 1)) {
            ((Settlement) rightNeighbor).collectFlags();
            if (mergeTarget == null) {
                mergeTarget = (Settlement) rightNeighbor;
            }
        }
        if (bottomNeighbor != null) {
            bottomNeighbor.topNeighbor = null;
        }
        if ((bottomNeighbor != null) && (bottomNeighbor.category == 1)) {
            ((Settlement) bottomNeighbor).collectFlags();
            if (mergeTarget == null) {
                mergeTarget = (Settlement) bottomNeighbor;
            }
        }
        if (topNeighbor != null) {
            topNeighbor.bottomNeighbor = null;
        }
        if ((topNeighbor != null) && (topNeighbor.category == 1)) {
            ((Settlement) topNeighbor).collectFlags();
            if (mergeTarget == null) {
                mergeTarget = (Settlement) topNeighbor;
            }
        }
        if (mergeTarget == null) {
            mergeTarget = (Settlement) findNearestMatch((byte) 1, (byte) 0);
        }
        if (mergeTarget != null) {
            // These are byte compound additions with implicit narrowing, so totals above 127 wrap.
            mergeTarget.shops += shops;
            mergeTarget.factories += factories;
            mergeTarget.wealth += wealth;
            mergeTarget.population += population;
            mergeTarget = null;
        }
        tile = null;
        rightNeighbor = null;
        leftNeighbor = null;
        topNeighbor = null;
        bottomNeighbor = null;
        if (cars != null) {
            // Cars on a removed tile go back to the spawn queue unless the tile is type 10; type
            // 10 cars are only detached.
            if (type != 10) {
                waitingCars += cars.chainLength();
            }
            cars.detach();
            cars = null;
        }
    }

    public void load(DataInputStream stream) throws IOException {
        // Reads in the same order that save() writes.
        super.load(stream);
        population = stream.readByte();
        factories = stream.readByte();
        shops = stream.readByte();
        wealth = stream.readInt();
        isCrossing = stream.readBoolean();
        isConnectable = stream.readBoolean();
    }

    private void applyEffect(Building neighbour) {
        // A type 10 tile affects only neighbours on tiles with train coverage.
        if ((type == 10) && (neighbour.tile.trainCoverage == 0)) {
            return;
        }
        neighbour.hasSupply = true;
        if (neighbour.category == 4) {
            Upgrade upgrade = (Upgrade) neighbour;
            // Upgrade types 1 and 5 return early, so they skip the employment step below. Other
            // upgrade types fall through to it.
            switch (neighbour.type) {
                case 1:
                    if (upgrade.operating) {
                        shops = upgrade.limitStep(shops);
                    }
                    population += upgrade.takeBonus(population);
                    wealth = upgrade.takePendingRevenue();
                    return;
                case 5:
                    // Type 5 fills population and shops toward capacity2 only while they are below
                    // it.
                    if (population < capacity2) {
                        population = (byte) upgrade.consumeAmount(population, capacity2);
                    }
                    if (shops < capacity2) {
                        shops = upgrade.moveTowards(shops,capacity2);
                    }
                    wealth = upgrade.takeUpTo(wealth);
                    return;
                default:
                    population += upgrade.takeBonus(population);
                    factories += upgrade.takePendingBonus();
                    break;
            }
        }
        if (!neighbour.operating) {
            return;
        }
        // Employment changes by the difference in the neighbour's load: the old load is
        // subtracted, addLoad absorbs population, and the new load is added back.
        Game.employed -= neighbour.load;
        population = (byte) neighbour.addLoad(population);
        Game.employed += neighbour.load;
        // A type 16 neighbour loaded past its minimum clears this tile's factories.
        if ((neighbour.type == 16) && (neighbour.load > neighbour.minWorking)) {
            factories = 0;
        }
    }

    public void collectFlags() {
        // pushNeighbor puts other buildings on top of the stack and settlements at the bottom. The
        // pop order therefore lists other buildings first (top, bottom, right, left) and
        // settlements after (left, right, bottom, top), and update applies building effects before
        // sharing stats.
        stack.removeAllElements();
        mergeFlags[0] = mergeFlags[1] = mergeFlags[2] = mergeFlags[3] = 0;
        // Links are rebuilt from zero by the updateConnection calls in pushNeighbor.
        connectionMask = 0;
        pushNeighbor(stack, leftNeighbor);
        pushNeighbor(stack, rightNeighbor);
        pushNeighbor(stack, bottomNeighbor);
        pushNeighbor(stack, topNeighbor);
        // The shared static scratch serves as the write index into mergeFlags.
        Building.scratch = 0;
        while (!stack.empty()) {
            Building neighbour = (Building) stack.pop();
            if (neighbour == leftNeighbor) {
                mergeFlags[Building.scratch++] = 1;
            } else if (neighbour == rightNeighbor) {
                mergeFlags[Building.scratch++] = 2;
            } else if (neighbour == bottomNeighbor) {
                mergeFlags[Building.scratch++] = 4;
            } else if (neighbour == topNeighbor) {
                mergeFlags[Building.scratch++] = 8;
            }

        }
    }

    private void pushNeighbor(Stack stack, Building neighbour) {
        if (neighbour != null) {
            if (neighbour.category == 1) {
                stack.insertElementAt(neighbour, 0);
                // Same-type settlements always link. A crossing and a non-crossing settlement link
                // only when a non-crossing 10 sits beside a crossing 8, or a non-crossing 8 beside
                // a crossing 9. In both cases the link is recorded on the non-crossing side.
                if (type == neighbour.type) {
                    updateConnection(neighbour, true, true);
                } else if (isCrossing && !((Settlement) neighbour).isCrossing) {
                    if ((type == 8) && (neighbour.type == 10)) {
                        neighbour.updateConnection(this, false, true);
                    } else if ((type == 9) && (neighbour.type == 8)) {
                        neighbour.updateConnection(this, false, true);
                    }
                } else if (!isCrossing && ((Settlement) neighbour).isCrossing) {
                    if ((type == 10) && (neighbour.type == 8)) {
                        updateConnection(neighbour, false, true);
                    } else if ((type == 8) && (neighbour.type == 9)) {
                        updateConnection(neighbour, false, true);
                    }
                }
            } else {
                stack.push(neighbour);
            }
        }
    }

    public void update() {
        // Below campaign level 2, factories halve on every update, for example 9, 4, 2, 1, 0.
        if ((factories > 0) && (Game.campaign.level < 2)) {
            factories /= 2;
        }

        tile.setPollution(factories);
        for (byte index = 0; index < 4; index++) {
            Building.scratch = mergeFlags[index];
            // Flags are packed from index 0, so the first zero ends the walk.
            if (Building.scratch == 0) {
                break;
            }
            if ((Building.scratch == 1) && (leftNeighbor != null)) {
                // The building two steps away is passed as next for the far-reaching effect in
                // mergeWith.
                mergeWith(leftNeighbor, leftNeighbor.leftNeighbor);
            } else if ((Building.scratch == 2) && (rightNeighbor != null)) {
                mergeWith(rightNeighbor, rightNeighbor.rightNeighbor);
            } else if ((Building.scratch == 4) && (bottomNeighbor != null)) {
                mergeWith(bottomNeighbor, bottomNeighbor.bottomNeighbor);
            } else if ((Building.scratch == 8) && (topNeighbor != null)) {
                mergeWith(topNeighbor, topNeighbor.topNeighbor);
            }
        }
        // One queued car spawns per update while animate is set, and never from a type 10 tile.
        if (animate && ((waitingCars > 0) && (type != 10))) {
            waitingCars--;
            Car.createRandom().placeOn(this, (byte) 0);
        }
    }

    public String toString() {
        return new StringBuffer().append("TB ").append(type).append(" on (").append(tile.column).append(",").append(tile.row).append(")").toString();
    }
}
