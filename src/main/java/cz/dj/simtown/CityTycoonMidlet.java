/*
 * Entry point for the MIDlet. On the first start it shows a loading canvas. Pausing and resuming
 * only switch the shared Game's ticking flag. On destroy it stops the game, then saves the
 * campaign level and the music setting before exiting. The static instance set in the constructor
 * is how other classes reach the canvas and resume().
 */
package cz.dj.simtown;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.LoadingCanvas;
import unnamed.Game;

public class CityTycoonMidlet extends MIDlet {

    public LoadingCanvas canvas;
    public static CityTycoonMidlet instance;

    public CityTycoonMidlet() {
        instance = this;
    }

    public final void startApp() throws MIDletStateChangeException {
        // A null Game means nothing has launched yet. Otherwise startApp is a return from pause,
        // so only ticking is switched back on.
        if (Game.instance == null) {
            launch();
        }
        else {
            Game.instance.ticking = true;
        }
    }

    public final void pauseApp() {
        if (Game.instance != null) {
            Game.instance.ticking = false;
        }
        notifyPaused();
    }

    public final void resume() {
        canvas.resetMenu();
    }

    public final void launch() {
        // An existing LoadingCanvas is reused, so a later launch does not build a second one.
        if (canvas == null) {
            canvas = new LoadingCanvas(this);
        }
        canvas.start();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        saveAndQuit();
    }

    public final void saveAndQuit() {
        if (Game.instance != null) {
            Game.instance.stopGame();
        }
        try {
            RecordStore store = RecordStore.openRecordStore("saveStorage", true);
            // The music flag is read before setMusicEnabled(false) below, so the saved value is
            // the setting at quit time.
            byte musicFlag = (byte) (Game.isMusicPlaying() ? 1 : 0);
            // The store holds one two-byte record: level, then music flag. Record IDs start at 1,
            // so an existing record is overwritten in place and never added twice.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, new byte[] {Game.campaign.level, musicFlag}, 0, 2);
            } else {
                store.addRecord(new byte[] {Game.campaign.level, musicFlag}, 0, 2);
            }
            store.closeRecordStore();
        } catch (Exception error) {
            error.printStackTrace();
        }
        Game.setMusicEnabled(false);
        notifyDestroyed();
    }
}
