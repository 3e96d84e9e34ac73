/*
 * Checks building, demolition, upkeep, power, traffic and growth rules by calling tools and
 * building methods directly. Each test starts from Harness.quietGame(0): the game's thread is
 * stopped, the map is empty and money is 1000. The helper build clicks one tool on one cell, so
 * every cost appears as a drop in Game.money. Tests that need traffic to move drive each frame by
 * painting the game canvas into an offscreen image.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.cell;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

// The rules the building jobs rest on, on an empty map whose game thread is stopped.
public class BuildingRulesTest {

    /**
     * Types 1 to 7 are zones placed with a PlantTool. Every other type goes through a BuildTool,
     * including 0, which demolishes.
     */
    private static void build(int type, int row, int column) {
        (type > 0 && type < 8 ? (Tool) new PlantTool("zone", (byte) type) : new BuildTool("building", (byte) type))
                .onCellClick(cell(row, column));
    }

    @Before
    public void emptyMap() {
        Harness.quietGame(0);
    }

    @Test
    public void addLoadFillsToCapacityAndPassesTheRestOn() {
        // Bus station: 10 fits, and the next 10 overflows by 5, so its capacity is 15. After
        // capacity drops to 12, adding 1 to 15 returns the 4 over the limit. Taking 15 from 12
        // stops at 0 and returns the 3 that could not be taken. An atomic plant's load of 10 is
        // left as it is by -4, and the whole -4 comes back.
        Building bus = Building.create((byte) 11);
        assertEquals(0, bus.addLoad(10));
        assertEquals(5, bus.addLoad(10));
        assertEquals(15, bus.load);
        bus.capacity = 12;
        assertEquals(4, bus.addLoad(1));
        assertEquals(12, bus.load);
        assertEquals(-3, bus.addLoad(-15));
        assertEquals(0, bus.load);
        Building plant = Building.create((byte) 13);
        plant.load = 10;
        assertEquals(-4, plant.addLoad(-4));
        assertEquals(10, plant.load);
    }

    @Test
    public void roadsJoinTheirNeighboursInTheMask() {
        build(8, 15, 15);
        Building road = cell(15, 15).building;
        assertEquals(14, road.spriteY);
        build(8, 15, 16);
        // A road in column +1 sets bit 8 and one in column -1 sets bit 4, so the two neighbours'
        // masks agree. All four neighbours give 15, and demolishing the east one clears bit 8,
        // leaving 7. Each mask has its own spriteY.
        assertEquals(8, road.connectionMask);
        assertEquals(4, cell(15, 16).building.connectionMask);
        assertEquals(43, road.spriteY);
        build(8, 16, 15);
        assertEquals(130, road.spriteY);
        build(8, 14, 15);
        assertEquals(246, road.spriteY);
        build(8, 15, 14);
        assertEquals(15, road.connectionMask);
        assertEquals(72, road.spriteY);
        Screen.demolishTool.onCellClick(cell(15, 16));
        assertEquals(7, road.connectionMask);
        assertEquals(217, road.spriteY);
    }

    @Test
    public void linesRailwaysAndHighwaysCrossStraightRoads() {
        for (int column = 11; column < 18; column++) {
            build(8, 15, column);
        }
        build(8, 16, 17);
        Game.money = 100;
        // A line on a straight road becomes a crossing for 2$. On the bend at column 17 it is
        // refused and nothing is charged.
        build(21, 15, 12);
        assertTrue(cell(15, 12).building.isConnectable);
        assertEquals(98, Game.money);
        build(21, 15, 17);
        assertFalse("no line across a bend", cell(15, 17).building.isConnectable);
        assertEquals(98, Game.money);

        // A railway keeps the road's type 8 and marks a crossing for 20$. A highway takes over as
        // type 9 and also marks a crossing, for 10$.
        build(10, 15, 14);
        assertEquals(8, cell(15, 14).building.type);
        assertTrue(((Settlement) cell(15, 14).building).isCrossing);
        assertEquals(78, Game.money);
        build(9, 15, 16);
        Settlement highway = (Settlement) cell(15, 16).building;
        assertEquals(9, highway.type);
        assertTrue(highway.isCrossing);
        assertEquals(68, Game.money);
    }

    @Test
    public void toolsRefuseWaterAnOccupiedCellAndAShortPurse() {
        // Water refuses both a school and a zone. The park costs 10, after which the occupied cell
        // refuses the rest. With only 10$ left, the 10$ residential zone is built, but the school
        // and the commercial zone are refused.
        cell(15, 15).setLake((byte) 2);
        build(20, 15, 15);
        build(5, 15, 15);
        assertNull(cell(15, 15).building);
        build(22, 15, 16);
        build(20, 15, 16);
        build(5, 15, 16);
        assertEquals(22, cell(15, 16).building.type);
        assertEquals(990, Game.money);
        Game.money = 10;
        build(20, 15, 17);
        build(5, 15, 18);
        build(1, 15, 19);
        assertNull(cell(15, 17).building);
        assertEquals(5, cell(15, 18).building.type);
        assertNull(cell(15, 19).building);
        assertEquals(0, Game.money);
    }

    @Test
    public void demolishClearsACellForTenDollars() {
        // The zone and the demolition cost 10 each, which gives 980. An empty cell costs nothing
        // to demolish. A type 25 building cannot be demolished, and with 9$ a park cannot be
        // either.
        build(5, 15, 15);
        build(0, 15, 15);
        assertNull(cell(15, 15).building);
        assertEquals(0, cell(15, 15).zone);
        assertEquals(980, Game.money);
        build(0, 15, 16);
        assertEquals(980, Game.money);
        cell(15, 17).setBuilding(Building.create((byte) 25));
        build(0, 15, 17);
        assertEquals("a fire stands", 25, cell(15, 17).building.type);
        build(22, 15, 18);
        Game.money = 9;
        build(0, 15, 18);
        assertEquals(22, cell(15, 18).building.type);
    }

    @Test
    public void powerReserveFeedsTheGridAndCountdownLeavesARuin() {
        // Only the police and fire stations touch the wind plant; the hospital at (20,20) is not
        // joined to it. When the plant's currentValue drops to 1, only the police station keeps
        // operating. The hospital's countdown of 100 updates then turns it into type 24.
        build(14, 15, 15);
        build(17, 15, 16);
        build(18, 15, 17);
        build(19, 20, 20);
        assertTrue(cell(15, 16).building.operating);
        assertTrue(cell(15, 17).building.operating);
        assertFalse("not joined to the plant", cell(20, 20).building.operating);
        assertEquals(100, cell(20, 20).building.countdown);

        cell(15, 15).building.currentValue = 1;
        Building.updateOperatingStates();
        assertTrue(cell(15, 16).building.operating);
        assertFalse(cell(15, 17).building.operating);

        for (int i = 0; i < 100; i++) {
            cell(20, 20).building.update();
        }
        assertEquals(24, cell(20, 20).building.type);
    }

    @Test
    public void unpaidRoadGetsACountdownAndAPaidOneLosesIt() {
        build(8, 15, 15);
        Building road = cell(15, 15).building;
        Game.money = 1;
        // The loop repeats until a countdown appears, at most 1000 calls. An unpaid call leaves
        // money at 1, and one paid call costs 1 and clears the countdown.
        for (int i = 0; i < 1000 && road.countdown == 0; i++) {
            road.payUpkeep();
        }
        assertEquals(100, road.countdown);
        assertEquals(1, Game.money);
        Game.money = 10;
        road.payUpkeep();
        assertEquals(0, road.countdown);
        assertEquals(9, Game.money);
    }

    @Test
    public void demolishingARailwayUnderWagonAndEngineRemovesTheTrain() {
        build(10, 15, 15);
        Settlement railway = (Settlement) cell(15, 15).building;
        Station engine = new Station();
        Station wagon = (Station) Harness.field(engine, "partner");
        Station.busy = true;
        wagon.placeOn(railway, (byte) 0);
        engine.placeOn(railway, (byte) 0);
        Screen.demolishTool.onCellClick(cell(15, 15));
        assertFalse(Station.busy);
        assertTrue((Boolean) Harness.field(wagon, "removed"));
        assertTrue((Boolean) Harness.field(engine, "removed"));

        // the engine leaves the map on the frame before its next cell: with its wagon's railway gone, or at its fare
        Graphics screen = Image.createImage(240, 320).getGraphics();
        build(10, 15, 15);
        build(10, 15, 16);
        // Train 0 loses its wagon's railway; train 1 has both cars on its route but a timer of 1.
        // In both cases one paint must remove the engine and clear Station.busy.
        for (int train = 0; train < 2; train++) {
            engine = new Station();
            wagon = (Station) Harness.field(engine, "partner");
            Station.busy = true;
            wagon.placeOn((Settlement) cell(15, 15 + train).building, (byte) 0);
            engine.placeOn((Settlement) cell(15, 16).building, (byte) 0);
            engine.frame = 6;
            if (train == 0) {
                Screen.demolishTool.onCellClick(cell(15, 15));
            } else {
                engine.timer = 1;
            }
            Game.instance.canvas.paint(screen);
            assertFalse(Station.busy);
            assertTrue((Boolean) Harness.field(engine, "removed"));
        }
    }

    @Test
    public void aStationSendsNoTrainOntoADemolishedRailway() {
        build(12, 15, 15);
        build(10, 16, 15);
        build(10, 17, 15);
        Station.busy = false;
        // Two railway cells from the station give a path, which sets busy. Demolishing the middle
        // one clears busy, and checkPath then leaves it false.
        Station.checkPath(cell(15, 15).building);
        assertTrue(Station.busy);
        Screen.demolishTool.onCellClick(cell(16, 15));
        assertFalse(Station.busy);
        Station.checkPath(cell(15, 15).building);
        assertFalse(Station.busy);
    }

    @Test
    public void aTrainOrCarWhoseNextCellIsDemolishedTurnsBack() {
        build(12, 15, 15);
        for (int row = 16; row < 19; row++) {
            build(10, row, 15);
            build(8, row - 4, 13);
        }
        Station.busy = false;
        Station.checkPath(cell(15, 15).building);
        // The engine is read from the first railway's cars field after checkPath. The cell named
        // by the car's cell field is demolished, and the car must end up on the road at (12,13).
        Station engine = (Station) Harness.field(cell(16, 15).building, "cars");
        Car car = Car.createRandom();
        car.placeOn((Settlement) cell(13, 13).building, (byte) 0);
        Screen.demolishTool.onCellClick(car.cell.tile);
        Graphics screen = Image.createImage(240, 320).getGraphics();
        for (int frame = 0; frame < 50 && engine.cell != cell(18, 15).building; frame++) {
            Game.instance.canvas.paint(screen);
        }
        assertEquals(cell(12, 13).building, car.cell);
        Screen.demolishTool.onCellClick(cell(18, 15));
        int money = Game.money;
        for (int frame = 0; frame < 50 && Station.busy; frame++) {
            Game.instance.canvas.paint(screen);
        }
        // Demolishing the last railway cell (18,15) still lets the train pay 5$ before
        // Station.busy clears.
        assertEquals(money + 5, Game.money);
        assertFalse(Station.busy);
    }

    @Test
    public void apartmentsGrowALevelAndFallBack() {
        build(5, 15, 15);
        Upgrade apartments = (Upgrade) cell(15, 15).building;
        apartments.hasSupply = true;
        apartments.operating = true;
        cell(15, 15).busCoverage = 10;
        for (int i = 0; i < 16; i++) {
            apartments.update();
        }
        assertEquals("I/", apartments.getStatusText().substring(0, 2));
        assertEquals(32, Game.population);
        for (int i = 0; i < 50; i++) {
            cell(15, 15).crime = 0;
            apartments.update();
        }
        assertEquals("II/", apartments.getStatusText().substring(0, 3));
        apartments.hasSupply = false;
        while (apartments.getStatusText().startsWith("II/")) {
            apartments.update();
        }
        assertTrue(apartments.currentValue < 130);
        assertEquals(apartments.currentValue, Game.population);
    }

    @Test
    public void statsCountUnemploymentAndElectricity() {
        build(14, 15, 15);
        build(5, 15, 16);
        build(5, 15, 17);
        build(21, 15, 18);
        Game.population = 100;
        Game.employed = 20;
        // 20 employed out of a labour of 50 leaves 30 without work, which is 60 percent. With 60
        // employed, more than the labour, the figure stays at 0.
        Game.tileMap.computeStats(true);
        assertEquals(50, Game.tileMap.labour);
        assertEquals(60, Game.tileMap.unemploymentPercent);
        assertEquals(15, Game.tileMap.powerUsePercent);
        Game.employed = 60;
        Game.tileMap.computeStats(false);
        assertEquals(0, Game.tileMap.unemploymentPercent);
    }
}
