/*
 * Base for map tools; each hook does nothing, returns null or reports the stored name and enabled
 * flag until a subclass overrides it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Tool {
	public String name;
	public boolean enabled = true;
	
	public Tool(String name) {
		this.name = name;
	}
	
	public void onCellClick(Cell cell) {}
	public void choose() {}

	public String getName() {
		return name;
	}
	
	public Screen getSubmenu() {
		return null;
	}

	public boolean isEnabled() {
		return enabled;
	}
	public String getCostLabel() {
		return null;
	}

	public void drawIcon(Graphics graphics, int x, int y) {}
}
