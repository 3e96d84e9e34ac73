package unnamed;

public final class OptionItem extends Tool {

  private Screen listener;

  public OptionItem(String newName, Screen listener) {
    super(newName);
    this.listener = listener;
  }

  public final Screen getInfo() {
    return this.listener;
  }

}
