/*
 * Plays an exit from a new game and expects the first record of the save store to hold level 2 and
 * sound off. It then starts the MIDlet again through MicroEmulator and checks that the level, the
 * sound setting and the enabled Load item all come back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.RIGHT_SOFT;
import static unnamed.Harness.menu;
import static unnamed.Harness.play;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class ExitTest {

    @Test
    public void job14ExitSavesTheLevelAndSoundWhichTheNextStartRestores() throws Exception {
        Harness.newGame(0);
        // Six downs from Pause reach Save in the game menu, so a saved game exists for the final
        // Load check.
        play(RIGHT_SOFT, '8', '8', '8', '8', '8', '8', '5');
        Game.campaign.setLevel(2);
        Harness.mainMenu();
        // Three downs from Continue reach Sound, which is toggled off. Three more reach Exit.
        menu('8', '8', '8', '5', '8', '8', '8', '5');
        assertArrayEquals(new byte[]{2, 0}, Harness.records()[0]);

        // the next start, as MicroEmulator's launcher makes it; a new process holds no game and no campaign
        Game.instance = null;
        Game.campaign = new Campaign();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Harness.awaitMenu();
        assertEquals(2, Game.campaign.level);
        assertFalse(Game.isMusicPlaying());
        assertTrue(MenuItem.loadItem.isEnabled());
    }
}
