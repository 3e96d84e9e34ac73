/*
 * A menu entry that starts a new campaign at a chosen tier. choose() opens the help pager with
 * this option as its listener. When that dialog closes, onMenuClosed() stops any running Game,
 * builds a fresh one at the chosen level, starts it and resumes the menu canvas. Tiers above the
 * campaign's current level report themselves disabled.
 */
package unnamed;

import cz.dj.simtown.CityTycoonMidlet;

public final class BuildOption extends Tool implements DialogListener {

    private byte buildType;
    private boolean confirmed = false;

    public BuildOption(int type) {
        super(null);
        buildType = (byte) type;
        // Types 0 to 6 pick the label. Any other value leaves name as the Tool constructor set it.
        switch (type) {
            case 0:
                name = "Build village";
                return;
            case 1:
                name = "Build small town";
                return;
            case 2:
                name = "Build town";
                return;
            case 3:
                name = "Build big town";
                return;
            case 4:
                name = "Build city";
                return;
            case 5:
                name = "Build capital";
                return;
            case 6:
                name = "Free";
                return;
        }
    }

    /**
     * A confirmed option returns at once from onMenuClosed, so closing its dialog never restarts
     * the game.
     */
    public BuildOption(int type, boolean confirmed) {
        this(type);
        this.confirmed = confirmed;
    }

    public void onMenuClosed(Dialog dialog) {
        // Runs only after the pager dialog closes. The old game is stopped before the new Game is
        // created, and the level is set before newGame() and startGame() are called.
        if (confirmed) {
            return;
        }
        CityTycoonMidlet.instance.canvas.refresh();
        if (Game.instance != null) {
            Game.instance.stopGame();
        }
        new Game(CityTycoonMidlet.instance);
        Game.campaign.setLevel(buildType);
        Game.instance.newGame();
        Game.instance.startGame();
        CityTycoonMidlet.instance.resume();
        Game.playTrack((byte) 1);
    }

    public void choose() {
        Game.helpPager.open(this, buildType);
        if (Game.instance != null) {
            Game.instance.canvas.setTool(Screen.inspectTool);
        }
    }

    public boolean isEnabled() {
        // Type 0 is always available; any other type needs buildType <= level. Example: at
        // campaign level 2, types 0, 1 and 2 are enabled, but type 3 is not, since 3 - 2 = 1 is
        // not below 1.
        if (buildType == 0) {
            return true;
        } else if ((buildType - Game.campaign.level) < 1) {
            return true;
        }
        return false;
    }
}
