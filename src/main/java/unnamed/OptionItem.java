package unnamed;

public final class OptionItem extends Tool {

  private ToolListener listener;

  public OptionItem(String newName, ToolListener listener) {
    super(newName);
    this.listener = listener;
  }

  public final ToolListener getInfo() {
    return this.listener;
  }

}
