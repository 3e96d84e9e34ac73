/*
 * Plays one MIDI tune at a time: load creates and prefetches the background, catastrophe and menu
 * players and starts the menu tune, switchTrack stops the current player and starts another, and
 * release stops and frees them all. Track 0 means silence, 1 background, 2 catastrophe and 3 menu.
 * The catastrophe player alone is listened to, and its end brings back the background tune.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener {
    /**
     * Set only after all three players are built; switchTrack does nothing while it is false.
     */
    private boolean loaded;
    private Player catastrophePlayer;
    private Player bgmPlayer;
    private Player menuPlayer;
    private Player currentPlayer;
    private byte currentTrack = 0;

    public MusicPlayer() {
        loaded = false;
    }

    /**
     * Ignores tracks above 3, calls while not loaded, and the track already playing. The current
     * player is stopped first, so track 0 or a negative value leaves everything silent.
     */
    public final synchronized void switchTrack(byte track) {
        if(track > 3) {
            return;
        }
        if(!loaded || track == currentTrack) {
            return;
        }

        try 
        {
            if(currentPlayer != null) 
            {
                currentPlayer.stop();
            }
            currentPlayer = null;
        } 
        catch (MediaException ex) 
        {
        }
            
        currentTrack = track;
        switch(track) {
            case 0: 
            default:
                return;
            
            case 1:
                currentPlayer = bgmPlayer;
                break;

            case 2:
                currentPlayer = catastrophePlayer;
                break;

            case 3:
                currentPlayer = menuPlayer;
                break;
        }

        try {
            currentPlayer.start();            
        } catch (MediaException ex) {
        }
    }

    /**
     * Fires for the catastrophe player, which plays once; at its end the background tune resumes.
     */
    public final synchronized void playerUpdate(Player player, String event, Object object) {
        if(event == PlayerListener.END_OF_MEDIA) {
            currentTrack = 0;
            switchTrack((byte)1);
        }
    }

    public final void release() {
        if(loaded) {
            // Must run before loaded is cleared, because switchTrack ignores calls once it is
            // false.
            switchTrack((byte)0);
            loaded = false;

            bgmPlayer.deallocate();
            bgmPlayer.close();
            catastrophePlayer.deallocate();
            catastrophePlayer.close();
            menuPlayer.deallocate();
            menuPlayer.close();

            menuPlayer = null;
            catastrophePlayer = null;
            bgmPlayer = null;
            currentPlayer = null;

            System.gc();
        }
    }

    public final void load() {
        try {
            bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/sounds/background.mid"), "audio/midi");
            bgmPlayer.realize();
            bgmPlayer.prefetch();
            // -1 loops forever, while the catastrophe tune below plays once; volume levels use the
            // 0 to 100 scale.
            bgmPlayer.setLoopCount(-1);
            ((VolumeControl)bgmPlayer.getControl("VolumeControl")).setLevel(50);
            catastrophePlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/sounds/catastrophe.mid"), "audio/midi");
            catastrophePlayer.realize();
            catastrophePlayer.prefetch();
            catastrophePlayer.setLoopCount(1);
            catastrophePlayer.addPlayerListener(this);
            ((VolumeControl)catastrophePlayer.getControl("VolumeControl")).setLevel(70);
            menuPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/sounds/menu.mid"), "audio/midi");
            menuPlayer.realize();
            menuPlayer.prefetch();
            menuPlayer.setLoopCount(-1);
            ((VolumeControl)menuPlayer.getControl("VolumeControl")).setLevel(40);
            loaded = true;
            switchTrack((byte)3);
        } catch (Exception ex) {
            ex.printStackTrace();
            // a player that failed leaves the ones made before it: close them, as release() would
            if(!loaded) {
                if(bgmPlayer != null) {
                    bgmPlayer.close();
                }
                if(catastrophePlayer != null) {
                    catastrophePlayer.close();
                }
                if(menuPlayer != null) {
                    menuPlayer.close();
                }
            }
        }
    }
}
