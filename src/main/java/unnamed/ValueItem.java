/*
 * A selectable dialog row holding a number that Dialog adjusts one step at a time, within 0 to
 * 100. It is drawn as a filled box at the shared x column, with the label to its left and a unit
 * label to its right.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ValueItem implements ListItem {

    private String label;
    private String valueLabel;
    private String valueText;
    public byte value;
    private boolean selected = false;
    /**
     * Only one ValueItem is highlighted at a time across all dialogs. select() unhighlights the
     * previous one, and Dialog.close sets this to null.
     */
    public static ValueItem selectedItem;
    public static int x;

    public ValueItem(String label, byte value, String valueLabel) {
        this.label = label;
        this.valueLabel = valueLabel;
        this.value = value;
        valueText = String.valueOf(value);
    }

    public void adjust(boolean increase) {
        if (increase) {
            if (value < 100) {
                value++;
            }
        }
        else if (value > 0) {
            value--;
        }
        // The cached text must be refreshed after every change, because paintItem draws it.
        valueText = String.valueOf(value);
    }

    public int getHeight() {
        // Four pixels taller than a text row, to frame the value box.
        return TextItem.rowHeight + 4;
    }

    public int getWidth() {
        int width = Dialog.font.stringWidth(label) + 47;
        width = width + Dialog.font.stringWidth(valueLabel);
        return width;
    }

    /**
     * select() always succeeds, which is how Dialog tells selectable rows from plain ones.
     */
    public boolean select() {
        if (selectedItem != null) {
            selectedItem.selected = false;
        }
        selectedItem = this;
        selected = true;
        return selected;
    }

    public void paintItem(Graphics graphics, int y) {
        graphics.setColor(0xc9c4ba);
        graphics.drawString(label, x - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(valueLabel, x + 35, y + 2, Graphics.TOP | Graphics.LEFT);
        if (selected) {
            graphics.setColor(0xf9f28f);
        }
        // An unselected box is filled in the label colour; a selected one uses the highlight
        // colour.
        graphics.fillRect(x, y, 30, TextItem.rowHeight);
        graphics.setColor(0x0);
        graphics.drawString(valueText, x + 30, y + 2, Graphics.TOP | Graphics.RIGHT);
    }
}
