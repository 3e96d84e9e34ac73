/*
 * Checks campaign results, each level's build-menu unlocks, the free game's random goals and map,
 * the tax bands, and the yearly accounts. Each test runs on a fresh stopped game from
 * Harness.quietGame(0). Dialogs are read through Harness.dialogText and closed by sending event 9.
 * Private state is reached by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.cell;
import static unnamed.Harness.dialogText;
import static unnamed.Harness.field;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

// The campaign's goals, unlocks and results and the economy's rules, with the game thread stopped.
public class CampaignRulesTest {

    @Before
    public void emptyMap() {
        Harness.quietGame(0);
    }

    private static void closeDialog() {
        Game.instance.currentScene.handleEvent((byte) 9);
    }

    @Test
    public void resultIsWonOnTheGoalsFailedAfterTheDeadlineOrForced() {
        Game.campaign.setLevel(4);
        Game.population = 5000;
        // 1799 is one short of this level's money goal, so no dialog opens. 1800 wins, and after
        // the dialog closes both level and maxLevel are 5.
        Game.money = 1799;
        Game.year = 2000;
        Game.campaign.checkResult();
        assertEquals("", dialogText());
        Game.money = 1800;
        Game.campaign.checkResult();
        assertTrue(dialogText().contains("You are victorious!"));
        closeDialog();
        assertEquals(5, Game.campaign.level);
        assertEquals(5, Game.campaign.maxLevel);

        Game.campaign.setLevel(4);
        Game.population = 0;
        // Missing the goals in 2001 fails the level: it stays at 4 while maxLevel stays 5. A
        // forced victory then wins without any goals and clears the flag.
        Game.year = 2001;
        Game.campaign.checkResult();
        assertTrue(dialogText().contains("You failed!"));
        closeDialog();
        assertEquals(4, Game.campaign.level);
        assertEquals(5, Game.campaign.maxLevel);

        Campaign.victoryForced = true;
        Game.campaign.checkResult();
        assertTrue(dialogText().contains("You are victorious!"));
        assertFalse(Campaign.victoryForced);
    }

    @Test
    public void eachCampaignUnlocksTheBuildingsItsBriefingNames() {
        List<List<String>> named = Arrays.asList(
                Arrays.asList("Residential", "Commercial", "Industrial", "Road", "Electric line", "Wind pow.plant", "Demolish"),
                Arrays.asList("Bus station", "Police station", "Fire station"),
                Arrays.asList("Coal pow.plant", "Incinerator", "School"),
                Arrays.asList("Pond", "Highway"),
                Arrays.asList("Atomic pow.plant", "Hospital"),
                Arrays.asList("Railways", "Train station"));
        CityCanvas canvas = Game.instance.canvas;
        for (int level = 0; level < 6; level++) {
            Game.campaign.setLevel(level);
            canvas.buildMenu.setLevelCap(Game.campaign.getLevelCap());
            StringBuffer unlocked = new StringBuffer();
            // Each item is tried from a fresh start: the tool goes back to inspectTool and the
            // menu is reset, then the selection moves down and is chosen. A changed tool means the
            // level cap allowed that item.
            for (int index = 0; index < 20; index++) {
                canvas.setTool(Screen.inspectTool);
                canvas.buildMenu.hide();
                for (int i = 0; i < index; i++) {
                    canvas.buildMenu.handleEvent((byte) 2);
                }
                canvas.buildMenu.handleEvent((byte) 9);
                if (canvas.tool != Screen.inspectTool) {
                    unlocked.append(canvas.tool.name).append(',');
                }
            }
            for (String building : named.get(level)) {
                assertTrue(level + ": " + unlocked, unlocked.indexOf(building + ",") >= 0);
            }
            // Buildings from the next level must still be locked. Level 5 has no next level, so it
            // gets an empty list.
            for (String building : level < 5 ? named.get(level + 1) : named.get(0).subList(0, 0)) {
                assertFalse(level + ": " + unlocked, unlocked.indexOf(building + ",") >= 0);
            }
        }
    }

    @Test
    public void freeGameDrawsItsGoalsAndOneOfFourMaps() throws Exception {
        Game.campaign.setLevel(6);
        Game.campaign.showBriefing();
        Matcher goals = Pattern.compile("(\\d+) citizens\nand earn (\\d+)\\$\nin (\\d+) years").matcher(dialogText());
        assertTrue(dialogText(), goals.find());
        assertTrue(Integer.parseInt(goals.group(1)) >= 11000 && Integer.parseInt(goals.group(1)) < 15000);
        assertTrue(Integer.parseInt(goals.group(2)) >= 2000 && Integer.parseInt(goals.group(2)) < 3000);
        assertTrue(Integer.parseInt(goals.group(3)) >= 60 && Integer.parseInt(goals.group(3)) < 70);

        Game.tileMap.resetTiles();
        Game.campaign.loadLevel(Game.tileMap);
        DataInputStream map = new DataInputStream(getClass().getResourceAsStream("/levels_random.dat"));
        // Skips one block for each value of randomMap, every block ending in a 127 byte. The next
        // three bytes are the row, the column (Java reads arguments left to right) and the lake
        // value expected there.
        for (int block = (Byte) field(Game.campaign, "randomMap"); block > 0; block--) {
            while (map.readByte() != 127) {
            }
        }
        Cell lake = cell(map.readByte(), map.readByte());
        assertEquals(map.readByte(), lake.lake);
    }

    @Test
    public void taxRateFallsInBands() {
        // Paired values: tax rates of 5, 6, 8, 12, 15 and 16 should give growth rates of 4 down to
        // -1.
        byte[] rates = {5, 6, 8, 12, 15, 16};
        byte[] incomes = {4, 3, 2, 1, 0, -1};
        for (int i = 0; i < rates.length; i++) {
            Game.instance.setTaxRate(rates[i]);
            assertEquals(rates[i], Game.taxRate);
            assertEquals(incomes[i], Game.growthRate);
        }
    }

    @Test
    public void yearlyAccountsPayUpkeepPartForTheFirstYearAndTakeIncome() throws Exception {
        Screen.roadTool.onCellClick(cell(15, 15));
        Screen.roadTool.onCellClick(cell(15, 16));
        new BuildTool("Police station", (byte) 17).onCellClick(cell(15, 18));
        new PlantTool("Industrial", (byte) 3).onCellClick(cell(15, 20));
        cell(15, 20).building.load = 100;
        // startNewYear is private and is called by reflection.
        Method newYear = Game.class.getDeclaredMethod("startNewYear");
        newYear.setAccessible(true);
        newYear.invoke(Game.instance);
        assertEquals(32, Game.expenses);
        assertEquals(15, Game.revenue);
        // The net is revenue minus expenses, 15 - 32 = -17. Money also lost 70 to the four
        // buildings. Raising the industrial load to 300 turns the next year's net to +13.
        assertEquals("-17$", field(Game.instance.canvas, "message"));
        assertEquals(1000 - 70 - 17, Game.money);
        cell(15, 20).building.load = 300;
        newYear.invoke(Game.instance);
        assertEquals("+13$", field(Game.instance.canvas, "message"));
    }
}
