/*
 * Row contract for Dialog: painting, size for layout, and whether the row can be selected.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface ListItem {

    public void paintItem(Graphics graphics, int y);

    public int getHeight();

    public int getWidth();

    public boolean select();
}
