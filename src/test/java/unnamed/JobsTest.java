/*
 * Plays the game through its key presses and checks the results against the game's static state,
 * one method per job. Harness helpers start or reset a game, send keys with play on the map and
 * menu on menus, and poll with await until a slower change shows, such as a dialog or a grown
 * building. All methods share one running game, so the campaign level reached in job09 and the
 * music setting can carry into later methods. The name-ascending order makes the job number fix
 * the sequence, and it runs the city-growth job08 before the trains job08.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.CLEAR;
import static unnamed.Harness.LEFT_SOFT;
import static unnamed.Harness.RIGHT;
import static unnamed.Harness.RIGHT_SOFT;
import static unnamed.Harness.await;
import static unnamed.Harness.buildAt;
import static unnamed.Harness.cell;
import static unnamed.Harness.dialogText;
import static unnamed.Harness.field;
import static unnamed.Harness.menu;
import static unnamed.Harness.pageLines;
import static unnamed.Harness.play;
import static unnamed.Harness.showing;
import static unnamed.Harness.tool;

import cz.dj.simtown.CityTycoonMidlet;

import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One test a job of ../shared/JOBS.md, played through the game's canvases in one run of the game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    @Test
    public void job02NewGameShowsTheCampaignPageThenItsMapAndBriefing() throws Exception {
        Harness.start();
        menu('8', '5', '8', '5');
        assertFalse("a campaign above the reached level is greyed", Game.helpPager.visible);
        menu('2', '5');
        assertEquals("BUILD VILLAGE", pageLines()[0]);
        menu('5');
        await("the briefing", () -> Game.instance.currentScene instanceof Dialog);
        assertTrue(dialogText().startsWith("Build village with:\n1500 citizens"));

        // The first two bytes of levels.dat give a lake cell's row and column, and the third its
        // expected lake value. Byte-and-short pairs are then skipped until the byte 126, after
        // which two more bytes locate a cell whose building must be type 22.
        DataInputStream map = new DataInputStream(getClass().getResourceAsStream("/levels.dat"));
        Cell lake = cell(map.readByte(), map.readByte());
        assertEquals(map.readByte(), lake.lake);
        while (map.readByte() != 126) {
            map.readShort();
        }
        assertEquals(22, cell(map.readByte(), map.readByte()).building.type);
    }

    @Test
    public void job03MapMovesTheCursorSwitchesModesAndShowsTheHeader() {
        Harness.newGame(0);
        CityCanvas canvas = Game.instance.canvas;
        int row = canvas.selectorRow;
        int column = canvas.selectorCol;
        // RIGHT then '2' moves the selector one column right and one row up, so from (row, column)
        // it ends at (row - 1, column + 1).
        play(RIGHT, '2');
        assertEquals(column + 1, canvas.selectorCol);
        assertEquals(row - 1, canvas.selectorRow);

        // '0' leaves build mode, where '6' does not move the selector, as the unchanged column
        // shows. A second '0' returns to build mode, where '#' turns the zoom on and the next '#'
        // turns it off.
        play('0', '6');
        assertFalse(CityCanvas.buildMode);
        assertEquals(column + 1, canvas.selectorCol);
        play('0', '#');
        assertTrue(CityCanvas.buildMode);
        assertTrue(Cell.zoomed);
        play('#');
        assertFalse(Cell.zoomed);

        assertEquals("1.1950", Game.instance.getDateString());
        // The header pixel is polled until a paint shows it, first with the inspect cursor and
        // then after '*' has picked the road.
        await("the header with the inspect cursor", () -> header(canvas, 20, 10) == 0xF9F28F);
        play('*');
        await("the header with the road", () -> header(canvas, 20, 10) == 0x787878);
    }

    /**
     * Setting repaintAll makes the next paint redraw the whole canvas, so the sampled header shows
     * the current tool rather than an earlier frame.
     */
    private static int header(CityCanvas canvas, int x, int y) {
        CityCanvas.repaintAll = true;
        return Harness.pixel(canvas, x, y);
    }

    @Test
    public void job04BuildMenuMakesTheToolCurrentAndBuilds() {
        Harness.newGame(0);
        CityCanvas canvas = Game.instance.canvas;
        play(LEFT_SOFT, '5');
        // The build menu stays the current scene after '5' because the coal plant cannot be picked
        // in the village.
        assertSame("the coal plant is locked in the village", canvas.buildMenu, Game.instance.currentScene);
        play(LEFT_SOFT);
        tool(15);
        assertEquals("Road", canvas.tool.name);
        int row = canvas.selectorRow;
        int column = canvas.selectorCol;
        buildAt(row, column);
        buildAt(row, column + 1);
        // Two roads take the starting 1000$ to 990$, so each costs 5$. Each road's connection mask
        // records the other as its neighbour, giving 8 for the left one and 4 for the right one.
        assertEquals(990, Game.money);
        assertEquals(8, cell(row, column).building.connectionMask);
        assertEquals(4, cell(row, column + 1).building.connectionMask);
    }

    @Test
    public void job05InspectShowsTheCellsInfo() {
        Harness.newGame(0);
        tool(6);
        // '5' places the building of tool 6, CLEAR switches to the inspect tool and '5' opens the
        // dialog for that cell. The final '5' closes it so the next job starts on the map.
        play('5', CLEAR, '5');
        String info = dialogText();
        assertTrue(info, info.startsWith("Coverage: \nBus station: \n"));
        assertTrue(info, info.contains("Building: Apartment\nUtilization: None\nPopulation: 0\n"));
        assertTrue(info, info.contains("Electricity: No\n"));
        play('5');
    }

    @Test
    public void job06GameMenuPausesSummarizesBudgetsViewsSpeedsSavesAndLeaves() throws Exception {
        Harness.newGame(0);
        CityCanvas canvas = Game.instance.canvas;
        play(RIGHT_SOFT);
        assertSame(canvas.gameMenu, Game.instance.currentScene);
        // Choosing the first game-menu entry pauses the game, and choosing it again resumes it.
        play('5');
        assertFalse(Game.instance.ticking);
        play(RIGHT_SOFT, '5');
        assertTrue(Game.instance.ticking);

        // Each '8' steps one entry down the game menu before '5' picks it: one step for the
        // summary, two for the budget, three for the view, four for the speed, five for the
        // briefing, six for save and seven to leave.
        play(RIGHT_SOFT, '8', '5');
        assertTrue(dialogText().startsWith("Summary\n \nCash: 1000$\n"));
        play('5', RIGHT_SOFT, '8', '8', '5');
        assertTrue(dialogText().contains("Tax rate: 10\n"));
        // '6' raises the tax rate from 10 to 11, and the following '8', '4' leave
        // transitEfficiency at 99.
        play('6', '8', '4', '5');
        assertEquals(11, Game.taxRate);
        assertEquals(99, Building.transitEfficiency);

        play(RIGHT_SOFT, '8', '8', '8', '5', '8', '5');
        assertEquals(22, Cell.overlayType);
        play(RIGHT_SOFT, '8', '8', '8', '8', '5', '8', '5');
        assertEquals(40, Game.frameDelay);
        play(RIGHT_SOFT, '8', '8', '8', '8', '8', '5');
        assertTrue(dialogText().startsWith("Build village with:"));
        play('5', RIGHT_SOFT, '8', '8', '8', '8', '8', '8', '5');
        assertEquals(2, Harness.records().length);
        play(RIGHT_SOFT, '8', '8', '8', '8', '8', '8', '8', '5');
        await("the main menu", () -> showing(CityTycoonMidlet.instance.canvas));
    }

    @Test
    public void job07ShortcutsPickToolsAndOpenPages() {
        Harness.newGame(0);
        CityCanvas canvas = Game.instance.canvas;
        // '*' picks the road tool and each '1' steps to the next tool, demolish and then electric
        // line. CLEAR returns to inspect.
        play('*');
        assertSame(Screen.roadTool, canvas.tool);
        play('1');
        assertEquals("Demolish", canvas.tool.name);
        play('1');
        assertEquals("Electric line", canvas.tool.name);
        play(CLEAR);
        assertSame(Screen.inspectTool, canvas.tool);
        play('3');
        assertTrue(dialogText().startsWith("Finances\n"));
        play('5', '7');
        assertTrue(dialogText().startsWith("Summary\n"));
        play('5', '9');
        assertEquals("HELP", pageLines()[0]);
        play('5');
        assertFalse(Game.helpPager.visible);
        // At campaign level 3 the same '*' shortcut gives the highway instead of the road.
        Game.campaign.setLevel(3);
        play('*');
        assertEquals("Highway", canvas.tool.name);
    }

    // A road, a wind plant feeding apartments, shops and a factory beside it.
    private static void town(int campaign) {
        Harness.newGame(campaign);
        tool(15);
        for (int column = 10; column < 19; column++) {
            buildAt(16, column);
        }
        tool(18);
        buildAt(15, 12);
        tool(6);
        buildAt(15, 13);
        buildAt(15, 14);
        tool(7);
        buildAt(15, 15);
        tool(10);
        buildAt(15, 16);
    }

    @Test
    public void job08CityLivesGrowsAndKeepsAccounts() {
        town(0);
        // A short frame delay and four ticks per month speed up the simulation for the waits
        // below.
        Game.frameDelay = 10;
        Game.ticksPerMonth = 4;
        await("the apartments to grow", () -> Game.population > 0 && cell(15, 13).building.isLinked);
        assertTrue(cell(15, 13).building.operating);
        await("the shops to grow", () -> cell(15, 15).building.isLinked);
        // cars is read by reflection on each road cell, and a non-null value in any of columns 10
        // to 18 counts as a car.
        await("a car on the road", () -> {
            for (int column = 10; column < 19; column++) {
                if (field(cell(16, column).building, "cars") != null) {
                    return true;
                }
            }
            return false;
        });
        // The year is captured first so that only a later year's accounts message matches. It must
        // be an optional sign, digits and a dollar sign, such as -35$.
        int year = Game.year;
        await("a new year with its accounts",
                () -> Game.year > year && field(Game.instance.canvas, "message") != null);
        String accounts = (String) field(Game.instance.canvas, "message");
        assertNotNull(accounts);
        assertTrue(accounts, accounts.matches("[+-]?[0-9]+\\$"));
    }

    @Test
    public void job08TrainsRunOnRailwaysAndEarnFares() {
        town(5);
        // trains move where buildings are drawn: View > Buildings
        play(CLEAR, RIGHT_SOFT, '8', '8', '8', '5', '5');
        tool(16);
        buildAt(16, 15);
        tool(12);
        buildAt(17, 15);
        tool(11);
        buildAt(18, 15);
        buildAt(18, 16);
        Game.frameDelay = 10;
        await("a train", () -> Station.busy);
        // money is a one-element array because the lambda cannot assign a captured local. Each
        // poll stores the current cash, so the wait succeeds only when cash rose by exactly 5$
        // between two polls.
        int[] money = {Game.money};
        await("a fare of 5$", () -> {
            boolean fare = Game.money - money[0] == 5;
            money[0] = Game.money;
            return fare;
        });
        // '1' selects demolish, and removing both rail cells at row 18 must release the station.
        play('1');
        buildAt(18, 15);
        buildAt(18, 16);
        await("the demolished railway to free its train", () -> !Station.busy);
    }

    @Test
    public void job09CampaignResultLiftsTheLevelAndOpensTheNextCampaign() {
        Harness.newGame(0);
        // Setting population to the 1500 citizens the village briefing asks for lets the running
        // game reach the result dialog.
        Game.population = 1500;
        Game.frameDelay = 10;
        await("the result", () -> dialogText().contains("You are victorious!"));
        assertNotNull(field(field(Game.instance.canvas, "dialog"), "icon"));
        play('5');
        // Winning the first campaign moves both the current and the maximum level to 1, which
        // unlocks the campaign chosen below.
        assertEquals(1, Game.campaign.level);
        assertEquals(1, Game.campaign.maxLevel);
        await("the main menu", () -> showing(CityTycoonMidlet.instance.canvas));
        menu('2', '2', '8', '5', '8', '5');
        assertEquals("BUILD SMALL TOWN", pageLines()[0]);
        menu('5');
        await("the briefing", () -> dialogText().startsWith("Build small town with:"));
    }

    @Test
    public void job10SaveAndLoadBringTheCityBack() throws Exception {
        Harness.newGame(0);
        tool(15);
        buildAt(15, 15);
        // Six '8' steps from the top of the game menu reach save, as in job06.
        play(RIGHT_SOFT, CLEAR, RIGHT_SOFT, '8', '8', '8', '8', '8', '8', '5');
        // Cash is read after saving and before the demolition, so loading must bring back both the
        // road and this amount.
        int money = Game.money;
        play('1', '5');
        assertEquals(null, cell(15, 15).building);
        Harness.mainMenu();
        menu('8', '8', '5');
        // The loaded game opens with a dialog, and the wait uses that dialog to tell that loading
        // has finished.
        await("the loaded game", () -> Game.instance.alive && Game.instance.currentScene instanceof Dialog);
        assertEquals(8, cell(15, 15).building.type);
        assertEquals(money, Game.money);
    }

    @Test
    public void job11SoundSwitchesTheMusic() {
        Harness.mainMenu();
        // Only the change is checked, so the job holds whether music started on or off. The second
        // '5' switches it back.
        boolean playing = Game.isMusicPlaying();
        menu('8', '5', '4', '8', '8', '5');
        assertNotEquals(playing, Game.isMusicPlaying());
        menu('5');
        assertEquals(playing, Game.isMusicPlaying());
        // A checked item's name gets two spaces and an x appended.
        assertEquals("Sound  x", new MenuItem("Sound", true).getName());
    }

    @Test
    public void job12HelpAndAboutPagesScrollAndClose() {
        Harness.mainMenu();
        menu('8', '8', '8', '8', '5');
        assertEquals("HELP", pageLines()[0]);
        // '8' scrolls the page so the title leaves the first line, and '2' scrolls it back.
        menu('8');
        assertNotEquals("HELP", pageLines()[0]);
        menu('2');
        assertEquals("HELP", pageLines()[0]);
        menu('5', '8', '5');
        assertEquals("ABOUT", pageLines()[0]);
        menu('5');
        assertFalse(Game.helpPager.visible);
    }

    @Test
    public void job13ContinueReturnsToThePausedGame() {
        Harness.newGame(0);
        // Seven steps leave for the main menu, which pauses the game. The first main-menu entry
        // then continues the same game.
        play(RIGHT_SOFT, '8', '8', '8', '8', '8', '8', '8', '5');
        assertFalse(Game.instance.ticking);
        menu('5');
        await("the map", () -> showing(Game.instance.canvas));
        assertTrue(Game.instance.ticking);
    }

    @Test
    public void job15DialogKeyCodeAddsCash() {
        Harness.newGame(0);
        // This key sequence in the summary dialog opened by '7' adds 1000$ to the starting 1000$.
        play('7', '*', '8', '6', '2', '2');
        assertEquals(2000, Game.money);
    }
}
