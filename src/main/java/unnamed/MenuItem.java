/*
 * Menu entries whose behaviour depends on their name. choose runs the game action for that name,
 * getName marks the active sound and speed settings with a trailing "  x", and isEnabled swaps a
 * Pause/Continue entry between the two names to match whether the game is ticking. Names are
 * compared by reference against string literals, so each item must be built with the same literal.
 */
package unnamed;

import cz.dj.simtown.CityTycoonMidlet;

public final class MenuItem extends Tool {

  public static boolean soundOverride = false;
  /**
   * Kept so that Save can enable the Load entry.
   */
  public static MenuItem loadItem;

  public MenuItem(String newName, boolean enabled) {
    super(newName);
    this.enabled = enabled;

    if(newName == "Load") {
      loadItem = this;
    }
  }

  public final void choose() {
    if(this.name == "Exit") {
      CityTycoonMidlet.instance.saveAndQuit();
    } else if(this.name == "Pause") {
      Game.instance.ticking = false;
      Game.instance.canvas.setTool(Screen.inspectTool);
      CityCanvas.repaintAll = true;
    } else if(this.name == "Continue") {
      // Continue does nothing before a game exists. It resumes ticking directly when the game
      // canvas is showing; otherwise it first repaints, resumes the game and resumes the MIDlet.
      if(Game.instance == null) {
        return;
      }

      CityCanvas.menuOpen = false;

      if(Game.instance.isCanvasCurrent()) {
        Game.instance.ticking = true;
      } else {
        Game.instance.canvas.repaint();
        Game.instance.resumeGame();
        CityTycoonMidlet.instance.resume();
      }

      Game.instance.canvas.setTool(Screen.inspectTool);
      Game.playTrack((byte)1);
      CityCanvas.repaintAll = true;
    } else if(this.name == "Menu") {
      Game.instance.pauseGame();
    } else if(this.name == "Objectives") {
      Game.campaign.showBriefing();
      Game.instance.canvas.setTool(Screen.inspectTool);
    } else if(this.name == "Load") {
      // Load replaces any running game: the old one is stopped, and the new Game is then reached
      // through Game.instance to set up, read saved state and start.
      if(Game.instance != null) {
        Game.instance.stopGame();
      }

      new Game(CityTycoonMidlet.instance);
      Game.instance.newGame();
      Game.instance.loadGame();
      Game.instance.startGame();
      CityTycoonMidlet.instance.resume();
      Game.playTrack((byte)1);
    } else if(this.name == "Save") {
      Game.instance.saveGame();
      loadItem.enabled = true;
      Game.instance.canvas.setTool(Screen.inspectTool);
    } else if(this.name == "Sound") {
      Game.setMusicEnabled(!Game.isMusicPlaying());
      CityTycoonMidlet.instance.canvas.repaint();
      Game.playTrack((byte)3);
    } else if(this.name == "Help") {
      Game.helpPager.open(null, 7);
    } else if(this.name == "About") {
      Game.helpPager.open(null, 8);
    } else if(this.name == "Normal") {
      // Each speed option changes the delay and the month length together, so a faster setting
      // also makes months pass in fewer ticks.
      Game.frameDelay = 70;
      Game.ticksPerMonth = 120;
      Game.instance.canvas.setTool(Screen.inspectTool);
    } else if(this.name == "Fast") {
      Game.frameDelay = 40;
      Game.ticksPerMonth = 70;
      Game.instance.canvas.setTool(Screen.inspectTool);
    } else if(this.name == "Fastest") {
      Game.frameDelay = 30;
      Game.ticksPerMonth = 40;
      Game.instance.canvas.setTool(Screen.inspectTool);
    }
  }

  /**
   * Appends "  x" to Sound while music plays or soundOverride is set, and to the speed entry whose
   * delay matches frameDelay; for example, with frameDelay 40 only Fast reads "Fast  x".
   */
  public final String getName() {
    return (this.name != "Sound" || !Game.isMusicPlaying() && !soundOverride) &&
        (this.name != "Normal" || Game.frameDelay != 70) &&
        (this.name != "Fast" || Game.frameDelay != 40) &&
        (this.name != "Fastest" || Game.frameDelay != 30) ?
        this.name :
        this.name.concat("  x");
  }

  /**
   * With the canvas showing, Continue becomes Pause while ticking and otherwise follows its
   * enabled flag; without the canvas it is enabled only for a live game that is not ticking. Pause
   * turns back into Continue once ticking stops.
   */
  public final boolean isEnabled() {
    if(this.name == "Continue") {
      if(Game.instance != null && Game.instance.isCanvasCurrent()) {
        if(Game.instance.ticking) {
          this.name = "Pause";
          return true;
        }

        return this.enabled;
      }

      return Game.instance != null && Game.instance.alive && !Game.instance.ticking;

    } else if(this.name == "Pause" && Game.instance != null && !Game.instance.ticking) {
      this.name = "Continue";
      return true;
    } else {
      return this.enabled;
    }
  }

}
