/*
 * Covers three areas on a fresh stopped game: key sequences sent to the Summary dialog, the help
 * pager's wrapping and paging over page 7 of help_texts.dat, and a save, clear and load round trip
 * that must give back the same state and the same saved bytes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.cell;
import static unnamed.Harness.field;
import static unnamed.Harness.pageLines;

import java.io.InputStreamReader;

import org.junit.Before;
import org.junit.Test;

// Dialog key codes, the help pages' paging and wrapping, and a save and load round trip.
public class DialogHelpAndSaveTest {

    @Before
    public void emptyMap() {
        Harness.quietGame(0);
    }

    private static void send(int... events) {
        for (int event : events) {
            Game.instance.currentScene.handleEvent((byte) event);
        }
    }

    @Test
    public void keyCodesForceVictoryOrFillTheMapAndOthersDoNothing() {
        // Summary makes its dialog the current scene. 12 followed by five 1s changes nothing. 12,
        // 5, 8, 7, 7 forces victory. 12, 6, 8, 7, 5 closes the dialog and fills every cell with a
        // building or a lake.
        Screen.summaryItem.choose();
        send(12, 1, 1, 1, 1, 1);
        assertFalse(Campaign.victoryForced);
        assertEquals(1000, Game.money);
        send(12, 5, 8, 7, 7);
        assertTrue(Campaign.victoryForced);
        Campaign.victoryForced = false;
        send(1, 12, 6, 8, 7, 5);
        assertEquals(Game.instance.canvas, Game.instance.currentScene);
        for (int row = 0; row < 30; row++) {
            for (int column = 0; column < 30; column++) {
                assertTrue(cell(row, column).building != null || cell(row, column).lake > 0);
            }
        }
    }

    private static String shown() {
        StringBuffer text = new StringBuffer();
        for (String line : pageLines()) {
            // Every line must fit charsPerLine. Joining the lines with spaces and collapsing runs
            // of spaces makes the text comparable with the raw page.
            assertTrue(line, line.length() <= (Byte) field(Game.helpPager, "charsPerLine"));
            text.append(line).append(' ');
        }
        return text.toString().replaceAll(" +", " ").trim();
    }

    // On the main menu, as Help opens it there: no paint of the map's canvas runs beside the pager.
    @Test
    public void helpPagesWrapAtSpacesAndPageOn() throws Exception {
        char[] buffer = new char[4096];
        int length = new InputStreamReader(getClass().getResourceAsStream("/help_texts.dat")).read(buffer);
        // Page 7 is the eighth CRLF-separated line. Each '|' becomes a space, and runs of spaces
        // are collapsed to match shown.
        String page = new String(buffer, 0, length).split("\r\n")[7].replace('|', ' ').replaceAll(" +", " ");

        Harness.mainMenu();
        Game.helpPager.open(null, 7);
        String first = shown();
        assertTrue(first, page.startsWith(first));
        // Event 2 turns the page forward and 1 turns it back to the same lines. Event 9 closes the
        // pager.
        Game.helpPager.handleEvent((byte) 2);
        String next = shown();
        assertTrue(next, page.indexOf(next) > 0);
        assertNotEquals(first, next);
        Game.helpPager.handleEvent((byte) 1);
        assertEquals(first, shown());
        Game.helpPager.handleEvent((byte) 9);
        assertFalse(Game.helpPager.visible);
    }

    @Test
    public void saveAndLoadBringBackTheSameGame() throws Exception {
        Game.campaign.setLevel(6);
        for (int column = 13; column < 18; column++) {
            Screen.roadTool.onCellClick(cell(15, column));
        }
        Screen.lineTool.onCellClick(cell(15, 15));
        new PlantTool("Residential", (byte) 5).onCellClick(cell(16, 15));
        cell(16, 15).building.hasSupply = true;
        for (int i = 0; i < 20; i++) {
            cell(16, 15).building.update();
        }
        new BuildTool("Park", (byte) 22).onCellClick(cell(14, 14));
        new BuildTool("School", (byte) 20).onCellClick(cell(10, 10));
        new BuildTool("Wind pow.plant", (byte) 14).onCellClick(cell(10, 11));
        Building school = cell(10, 10).building;
        // Keeping the school full for 1001 updates brings it to "II/100%", so the save holds a
        // grown building.
        for (int i = 0; i <= 1000; i++) {
            school.load = school.capacity;
            school.update();
        }
        assertEquals("II/100%", school.getStatusText());
        cell(20, 20).setLake((byte) 3);
        Game.money = 1234;
        Game.instance.month = 5;
        Game.year = 1960;
        Game.instance.saveGame();
        // The game save is the store's second record. The first holds the level and sound
        // settings, as ExitTest reads them.
        byte[] saved = Harness.records()[1];
        // The free game draws random goals, so after loading the goal must come from the save and
        // must not be drawn again.
        int goal = (Integer) field(Game.campaign, "requiredMoney");

        Game.tileMap.resetTiles();
        Game.campaign.setLevel(0);
        Game.money = 0;
        Game.instance.loadGame();
        assertEquals(6, Game.campaign.level);
        assertEquals(goal, field(Game.campaign, "requiredMoney"));
        assertEquals(1234, Game.money);
        assertEquals(5, Game.instance.month);
        assertTrue(cell(15, 15).building.isConnectable);
        assertEquals(3, cell(20, 20).lake);
        assertNull(cell(20, 21).building);
        school = cell(10, 10).building;
        assertEquals("II/100%", school.getStatusText());
        assertEquals(55, school.capacity);
        assertEquals(20, school.minWorking);
        // Saving again must give identical bytes, so loading restores everything the save writes.
        Game.instance.saveGame();
        assertArrayEquals(saved, Harness.records()[1]);
    }
}
