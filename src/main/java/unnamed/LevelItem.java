/*
 * Menu entry that sets the shared Cell overlay type when chosen and switches the canvas to the
 * inspect tool.
 */
package unnamed;

public final class LevelItem extends Tool {

  private byte overlayType;

  public LevelItem(String newName, byte overlayType) {
    super(newName);
    this.overlayType = overlayType;
  }

  public final void choose() {
    Cell.overlayType = this.overlayType;
    Game.instance.canvas.setTool(Screen.inspectTool);
  }

}
