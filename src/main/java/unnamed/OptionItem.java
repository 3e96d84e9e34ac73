/*
 * Named menu entry that stores a submenu Screen and returns it through getSubmenu.
 */
package unnamed;

public final class OptionItem extends Tool {

  private Screen submenu;

  public OptionItem(String newName, Screen submenu) {
    super(newName);
    this.submenu = submenu;
  }

  public final Screen getSubmenu() {
    return this.submenu;
  }

}
