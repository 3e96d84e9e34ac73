package unnamed;

public final class LevelItem extends Tool {

  private byte level;

  public LevelItem(String newName, byte level) {
    super(newName);
    this.level = level;
  }

  public final void setCursorMode() {
    Cell.overlayType = this.level;
    Game.instance.canvas.setMenu(Screen.defaultMenu);
  }

}
