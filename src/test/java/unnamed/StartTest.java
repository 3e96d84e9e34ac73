/*
 * Launches the midlet and checks that the loading canvas first draws its logo. Once the main menu
 * is up, it checks full progress, the menu's colours, that music is playing and that Load is
 * disabled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.field;
import static unnamed.Harness.pixel;

import cz.dj.simtown.CityTycoonMidlet;

import org.junit.Test;

public class StartTest {

    @Test
    public void job01StartShowsLogoLoadsAndOpensTheMainMenu() {
        Harness.launch();
        LoadingCanvas canvas = CityTycoonMidlet.instance.canvas;
        assertTrue((Boolean) field(canvas, "showLogo"));
        assertEquals(0xFFFFFF, pixel(canvas, 2, 2));
        assertEquals(0xE81212, pixel(canvas, canvas.getWidth() / 2, canvas.getHeight() / 2));

        // Pixels are sampled again only after the menu appears, since the same canvas then draws
        // the menu instead of the logo.
        Harness.awaitMenu();
        assertEquals(100, field(canvas, "progress"));
        assertEquals(0x313131, pixel(canvas, 3, 30));
        assertEquals(0x14283C, pixel(canvas, canvas.getWidth() - 6, 150));
        assertTrue(Game.isMusicPlaying());
        assertFalse(MenuItem.loadItem.isEnabled());
    }
}
