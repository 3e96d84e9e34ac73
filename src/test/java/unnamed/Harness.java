package unnamed;

import static org.junit.Assert.fail;

import cz.dj.simtown.CityTycoonMidlet;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

// Starts the game as MicroEmulator does, without a window, and plays it through its canvases' keys.
final class Harness {
    /**
     * Soft, fire and clear keys use MIDP's negative key codes.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, CLEAR = -8, RIGHT = -4;

    private Harness() {
    }

    static void launch() {
        // RMS in memory: saves last only as long as this JVM.
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "cz.dj.simtown.CityTycoonMidlet"});
    }

    // Starts the MIDlet once in this JVM and waits for the main menu.
    static synchronized void start() {
        // Only the first call launches the MIDlet, so all tests share one game and one record
        // store.
        if (CityTycoonMidlet.instance == null) {
            launch();
        }
        awaitMenu();
    }

    static void awaitMenu() {
        await("the main menu", () -> CityTycoonMidlet.instance.canvas != null
                && !(Boolean) field(CityTycoonMidlet.instance.canvas, "showLogo")
                && !(Boolean) field(CityTycoonMidlet.instance.canvas, "loading"));
    }

    static void await(String what, Callable<Boolean> condition) {
        // Polls every 10 ms for up to 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            } catch (Exception e) {
                // the game's thread changes what the condition reads; ask again
            }
        }
        fail("timed out waiting for " + what);
    }

    // Keys to the main menu's canvas, which handles them at once.
    static void menu(int... keys) {
        for (int key : keys) {
            CityTycoonMidlet.instance.canvas.keyPressed(key);
        }
    }

    // Keys to the map's canvas; each waits until the game's thread has handled it.
    static void play(int... keys) {
        for (int key : keys) {
            Game.instance.canvas.keyPressed(key);
            await("the game to handle key " + key, Harness::idle);
        }
    }

    private static boolean idle() {
        // A key is handled once no action is pending and no thread runs inside Game.run. The one
        // exception is run itself sleeping between frames.
        if ((Byte) field(Game.instance.canvas, "pendingAction") != 0) {
            return false;
        }
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = entry.getValue();
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("unnamed.Game") && frame.getMethodName().equals("run")
                        && !(stack[0].getMethodName().equals("sleep") && stack[1] == frame)) {
                    return false;
                }
            }
        }
        return true;
    }

    // To the main menu's first item, from a game through what its Menu item does.
    static void mainMenu() {
        start();
        // A running game is paused first so the main menu's canvas is showing.
        if (Game.instance != null && !showing(CityTycoonMidlet.instance.canvas)) {
            Game.instance.pauseGame();
        }
        // Six moves up from anywhere in the seven items reach the first.
        menu('4', '2', '2', '2', '2', '2', '2');
    }

    // A new game on a campaign, chosen in the main menu.
    static void newGame(int campaign) {
        mainMenu();
        // The campaign must be unlocked before the menu can choose it.
        if (Game.campaign.level < campaign) {
            Game.campaign.setLevel(campaign);
        }
        menu('8', '5');
        for (int i = 0; i < campaign; i++) {
            menu('8');
        }
        menu('5', '5');
        await("the briefing", () -> Game.instance.alive && Game.instance.currentScene instanceof Dialog);
        play(FIRE);
    }

    // A new game whose thread is stopped, on an empty map: the rules then run only when a test calls them.
    static void quietGame(int campaign) {
        newGame(campaign);
        // Stops the game loop and waits until no thread is in Game.run.
        Game.instance.stopGame();
        await("the game's thread to end", () -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().equals("unnamed.Game") && frame.getMethodName().equals("run")) {
                        return false;
                    }
                }
            }
            return true;
        });
        // Then clears the map and sets 1000 so each test starts alike.
        Game.tileMap.resetTiles();
        Game.money = 1000;
    }

    // Chooses the build menu's item at an index.
    static void tool(int index) {
        play(LEFT_SOFT);
        for (int i = 0; i < index; i++) {
            play('8');
        }
        play('5');
    }

    // Moves the cursor to a cell and builds there with the current tool.
    static void buildAt(int row, int column) {
        // Each key moves the cursor one cell and waits for the game to handle it.
        while (Game.instance.canvas.selectorRow != row) {
            play(Game.instance.canvas.selectorRow < row ? '8' : '2');
        }
        while (Game.instance.canvas.selectorCol != column) {
            play(Game.instance.canvas.selectorCol < column ? '6' : '4');
        }
        play('5');
    }

    static Cell cell(int row, int column) {
        return Game.tileMap.tiles[row][column];
    }

    static boolean showing(Object canvas) {
        return Display.getDisplay(CityTycoonMidlet.instance).getCurrent() == canvas;
    }

    // The open dialog's lines: each label with its value.
    static String dialogText() {
        Object dialog = field(Game.instance.canvas, "dialog");
        if (dialog == null) {
            return "";
        }
        StringBuffer text = new StringBuffer();
        for (Object item : (Object[]) field(dialog, "items")) {
            if (item instanceof TextItem) {
                Object value = field(item, "value");
                text.append(field(item, "label")).append(value == null ? "" : value).append('\n');
            } else if (item instanceof ValueItem) {
                text.append(field(item, "label")).append(((ValueItem) item).value).append('\n');
            }
        }
        return text.toString();
    }

    static String[] pageLines() {
        return (String[]) field(Game.helpPager, "lines");
    }

    // The colour of a pixel of what the canvas paints.
    static int pixel(Canvas canvas, int x, int y) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        try {
            canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, image.getGraphics());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    static byte[][] records() throws Exception {
        RecordStore store = RecordStore.openRecordStore("saveStorage", true);
        byte[][] records = new byte[store.getNumRecords()][];
        for (int i = 0; i < records.length; i++) {
            // Record IDs start at 1.
            records[i] = store.getRecord(i + 1);
        }
        store.closeRecordStore();
        return records;
    }

    static Object field(Object target, String name) {
        try {
            Class type = target.getClass();
            while (true) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (NoSuchFieldException e) {
                    // Private fields may be declared in a superclass, so the search climbs until
                    // none is left.
                    type = type.getSuperclass();
                    if (type == null) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
