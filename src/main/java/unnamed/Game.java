/*
 * Runs the city simulation: one game thread loops in run(), dispatching queued canvas commands
 * and, while ticking, stepping random fires, the month and year calendar, yearly upkeep and the
 * tile map, then redrawing and sleeping out the rest of frameDelay. Money, population, tax and
 * date live mostly in static fields shared with other classes through the static instance and
 * tileMap. newGame or loadGame must fill that state before startGame spawns the thread; pauseGame
 * and resumeGame only flip ticking, and stopGame ends the loop. saveGame and loadGame use one
 * field order for record 2 of the saveStorage record store.
 */
package unnamed;

import cz.dj.simtown.CityTycoonMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Game implements Runnable {
    /**
     * Ticks left until the next fire check; reset to 500 to 999 after each check.
     */
    private int eventTimer;
    /**
     * Growth from the tax rate alone, set by setTaxRate before the unemployment penalty is
     * subtracted.
     */
    private byte taxGrowth;
    /**
     * taxRate is added once per month; at the year's turn the sum divided by 12 is used as taxRate
     * while buildings pay upkeep.
     */
    private int taxRateSum;
    /**
     * Ticks left in the current month; reloaded from ticksPerMonth.
     */
    private int monthTimer;
    /**
     * 1 when unemployment is above 50 percent, otherwise 0.
     */
    private byte penalty;
    /**
     * Milliseconds per frame of the run loop; newGame lowers it to 70.
     */
    public static int frameDelay = 200;
    public static byte ticksPerMonth = 120;
    private static MusicPlayer music;
    public boolean ticking;
    public boolean alive;
    public boolean started;
    public static Game instance;
    private CityTycoonMidlet midlet;
    public CityCanvas canvas;
    public static Campaign campaign = new Campaign();
    public static HelpPager helpPager = new HelpPager();
    public static byte growthRate;
    public Callback currentScene;
    public static byte taxRate;
    /**
     * The fixed seed gives the same random sequence on every launch.
     */
    private static Random random = new Random(0x10L);
    public static int money;
    public static int revenue;
    public static int expenses;
    public static int year;
    public static int population;
    public static int employed;
    private StringBuffer textBuffer;
    public byte month;
    public static TileMap tileMap;

    public Game(CityTycoonMidlet midlet) {
        textBuffer = new StringBuffer(7);
        instance = this;
        this.midlet = midlet;
        // Only the first Game creates and fills the grid; later instances reuse the static one.
        if(tileMap == null) {
            tileMap = new TileMap();
            tileMap.initTiles();
        }
        canvas = new CityCanvas(tileMap);
    }

    /**
     * Temporarily sets taxRate to the yearly average, truncated, while every building pays upkeep,
     * then restores the player's rate through setTaxRate, which also recomputes growthRate.
     * Example: twelve months at 10 give 120 / 12 = 10.
     */
    private final void startNewYear() {
        byte currentRate = taxRate;

        // Cleared first so the difference shown at the end covers only this settlement.
        revenue = 0;
        expenses = 0;
        taxRate = (byte)(taxRateSum / 12);

        for(byte row = 0x1d; row >= 0; row--) {
            for(byte col = 0x1d; col >= 0; col--) {
                Building building = tileMap.tiles[row][col].building;
                if(building != null) {
                    building.payUpkeep();
                }
            }
        }
        setTaxRate(currentRate);

        CityCanvas.repaintAll = true;

        int delta = revenue - expenses;
        // Positive results get an explicit plus sign: 150 shows "+150$", while zero and losses
        // show "0$" or "-20$".
        String text = delta > 0 ? "+" + delta : String.valueOf(delta);
        canvas.showMessage(text + "$");
    }

    /**
     * Monthly update: unemployment is recomputed without the power count. Example: taxGrowth 2
     * with 60 percent unemployment gives growthRate 1.
     */
    private final void updateFinances() {
        tileMap.computeStats(false);
        penalty = (byte)(tileMap.unemploymentPercent > 50 ? 1 : 0);
        growthRate = (byte)(taxGrowth - penalty);
    }

    /**
     * Produces "month.year", e.g. "3.1951", with no leading zero on the month.
     */
    public final String getDateString() {
        textBuffer = textBuffer.delete(0, textBuffer.length());
        return textBuffer.append(month).append(".").append(year).toString();
    }

    /**
     * Once started, commands 10, 11, 13 and 14 go straight to the canvas; every other command, and
     * every command before start, goes to the current scene.
     */
    private final void dispatchCommand(byte command) {
        if(started) {
            switch(command) {
                case 10:
                    currentScene = canvas.toggleMenu(true);
                    return;
                // Closes the menu while the inspect tool is active; otherwise drops the pending
                // action and selects the inspect tool.
                case 11:
                    if (canvas.tool == Screen.inspectTool) {
                        currentScene = canvas.toggleMenu(false);
                        return;
                    }
                    canvas.clearPendingAction();
                    canvas.setTool(Screen.inspectTool);
                    return;
                case 12:
                case 15:
                default:
                    break;
                case 13:
                    canvas.toggleOverview();
                    return;
                case 14:
                    canvas.toggleBuildMode();
                    return;
            }
        }
        currentScene.handleEvent(command);
    }

    public final boolean isCanvasCurrent() {
        return Display.getDisplay(midlet).getCurrent() == canvas;
    }

    /**
     * Record 2 is read only when the store holds exactly two records; otherwise, or if the store
     * cannot be opened, nothing changes. Fields are read in the order saveGame writes them, then
     * campaign state and all 900 cells.
     */
    public final void loadGame() {
        byte[] saveData = null;
        try {
            RecordStore save;
            save = RecordStore.openRecordStore("saveStorage", false);
            if(save.getNumRecords() == 0x2) {
                saveData = save.getRecord(2);
            }
             save.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if(saveData != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(saveData));
            try {
                monthTimer = in.readInt();
                month = in.readByte();
                year = in.readInt();
                eventTimer = in.readInt();
                money = in.readInt();
                expenses = in.readInt();
                revenue = in.readInt();
                growthRate = in.readByte();
                population = in.readInt();
                employed = in.readInt();
                taxRate = in.readByte();

                campaign.readState(in);
                // Resetting also clears the global building list, so loaded tiles start from an
                // empty map.
                tileMap.resetTiles();
                tileMap.readTiles(in);
                canvas.buildMenu.setLevelCap(campaign.getLevelCap());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Option items are ignored; any other tool calls toggleMenu(true) and becomes the active tool.
     */
    public final void selectTool(Tool tool) {
        if(tool != null && !(tool instanceof OptionItem)) {
            currentScene = canvas.toggleMenu(true);
            canvas.setTool(tool);
        }
    }

    public static final Image loadImage(String picture) {
        try {
            return Image.createImage(picture);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Returns 0 to max - 1, since the remainder lies strictly between -max and max before its
     * absolute value is taken; max of zero throws ArithmeticException.
     */
    public static final int randomInt(int max) {
        return Math.abs(random.nextInt() % max);
    }

    /**
     * Commands and the redraw run every frame even while paused; only the simulation steps need
     * ticking.
     */
    public final void run() {
        long time;
        byte action;

        while(alive) {
            time = System.currentTimeMillis();
            if((action = canvas.takePendingAction()) != 0) {
                dispatchCommand(action);
            }

            if(ticking) {
                if(--eventTimer == 0) 
                {
                    eventTimer = 500 + randomInt(0x1f4);
                    // A random cell burns only if its building has type below 22, is linked and
                    // has fire hazard above 6; it becomes type 25 and track 2, the catastrophe
                    // tune, plays.
                    Cell cell = tileMap.tiles[randomInt(30)][randomInt(30)];
                    if(cell.building != null && cell.building.type < 22 && cell.getFireHazard() > 6 && cell.building.isLinked) {
                        cell.setBuilding(null);
                        cell.setBuilding(Building.create((byte)25));
                        playTrack((byte)2);
                    }
                }

                if(--monthTimer == 0) {
                    monthTimer = ticksPerMonth;
                    month++;

                    // Month 13 becomes month 1 of the next year; the sum is cleared only after
                    // startNewYear has read it.
                    if(month == 13) {
                        year++;
                        month = 1;
                        startNewYear();
                        taxRateSum = 0;
                    } else {
                        updateFinances();
                    }

                    // Added after the reset, so the new year's sum already holds month 1 and has
                    // twelve entries by the next rollover.
                    taxRateSum += taxRate;
                    CityCanvas.repaintAll = true;
                    campaign.checkResult();
                }
                
                Building.sparkleDiagonal = (byte)randomInt(60);
                Upgrade.blinkTick = (byte)randomInt(20);

                tileMap.updateTiles();
            }

            canvas.refresh();

            // A frame that took 30 ms at frameDelay 70 sleeps 40 ms; a slower frame starts the
            // next at once.
            if((time = System.currentTimeMillis() - time) < frameDelay) {
                try {
                    Thread.sleep(frameDelay - time);
                } catch (InterruptedException ex) {

                }
            }
        }
    }

    /**
     * An empty store first gets record 1, one byte holding campaign.maxLevel, so game data always
     * lands at id 2; a store with two records is overwritten in place.
     */
    public final void saveGame() {
        RecordStore save;
        save = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeInt(monthTimer);
            out.writeByte(month);
            out.writeInt(year);
            out.writeInt(eventTimer);
            out.writeInt(money);
            out.writeInt(expenses);
            out.writeInt(revenue);
            out.writeByte(growthRate);
            out.writeInt(population);
            out.writeInt(employed);
            out.writeByte(taxRate);
            campaign.writeState(out);
            tileMap.writeTiles(out);

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        byte[] saveData = buffer.toByteArray();
        try {
            save = RecordStore.openRecordStore("saveStorage", true);
            if(save.getNumRecords() == 2) {
                save.setRecord(2, saveData, 0, saveData.length);
            } else {
                if(save.getNumRecords() == 0) {
                    save.addRecord(new byte[] {
                        campaign.maxLevel
                    }, 0, 1);
                }
                save.addRecord(saveData, 0, saveData.length);
            }
        } catch (Exception ex) {
            showMessage("Cannot save game.");
        } finally {
            try {
                // Close errors are ignored, including when the store never opened.
                save.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Rate up to 5 gives growth 4, 6 to 7 gives 3, 8 to 11 gives 2, 12 to 14 gives 1, 15 gives 0
     * and above 15 gives -1. Example: rate 10 with penalty 1 gives growthRate 1.
     */
    public final void setTaxRate(byte rate) {
        taxRate = rate;
        taxGrowth = 2;
        if(taxRate > 11) {
            if(taxRate > 15) {
                taxGrowth = -1;
            } else {
                taxGrowth = (byte)(taxRate != 15 ? 1 : 0);
            }
        } else if(taxRate < 8) {
            taxGrowth = (byte)(taxRate < 6 ? 4 : 3);
        }
        growthRate = (byte)(taxGrowth - penalty);
    }

    /**
     * Acts only when the request differs from whether a player exists.
     */
    public static final void setMusicEnabled(boolean enabled) {
        if(enabled != (music != null)) {
            if(enabled) {
                music = new MusicPlayer();
                music.load();
            } else {
                music.release();
                music = null;
            }
        }
    }

    /**
     * True whenever a player object exists, even if loading its sounds failed.
     */
    public static final boolean isMusicPlaying() {
        return music != null;
    }

    public static final void playTrack(byte track) {
        if(music != null) {
            music.switchTrack(track);
        }
    }

    /**
     * The map height is the canvas height minus 25. ticking is already true only when called from
     * startGame, so a fresh start shows the briefing while a return from pause just restarts
     * ticking.
     */
    public final void resumeGame() {
        CityCanvas.screenHeight = canvas.getHeight() - 25;
        Display.getDisplay(midlet).setCurrent(canvas);
        canvas.setTool(Screen.inspectTool);

        if(ticking) {
            campaign.showBriefing();
        } else {
            ticking = true;
        }
    }

    private static void showMessage(String text) {
        Dialog dialog = new Dialog(null);
        dialog.setItemCount(1);
        dialog.addTextItem(text, null, 0);
        dialog.layout();
    }

    /**
     * Stops ticking, restores the full canvas height, hands control to the midlet's menu and plays
     * the menu tune.
     */
    public final void pauseGame() {
        CityCanvas.menuOpen = true;
        ticking = false;
        CityCanvas.screenHeight = canvas.getHeight();
        CityTycoonMidlet.instance.launch();
        playTrack((byte)3);
    }

    /**
     * Each call starts a new thread running run().
     */
    public final void startGame() {
        started = true;
        ticking = true;
        alive = true;
        Station.busy = false;
        resumeGame();
        new Thread(this).start();
    }

    /**
     * Fresh city: 1000 money, month 1 of 1950, tax rate 10, first fire check after 100 ticks, 70
     * ms frames and 120 ticks per month.
     */
    public final void newGame() {
        tileMap.resetTiles();
        currentScene = canvas;
        taxGrowth = 2;
        growthRate = 2;
        revenue = 0;
        expenses = 0;
        employed = 0;
        population = 0;
        taxRate = 10;
        money = 0x3e8;
        eventTimer = 0x64;
        year = 1950;
        month = 0x1;
        monthTimer = ticksPerMonth;
        penalty = 0;
        frameDelay = 0x46;
        ticksPerMonth = 0x78;
        Settlement.turns = 0;

        campaign.loadLevel(tileMap);
        canvas.buildMenu.setLevelCap(campaign.getLevelCap());
    }

    /**
     * The run loop exits after its current frame.
     */
    public final void stopGame() {
        alive = false;
        canvas.serviceRepaints();
    }
}
