/*
 * A dialog row that shows a centred label on its own, or a label and a value meeting at the shared
 * valueX column; it can never be selected. Row height, valueX and label colour are statics that
 * Dialog sets in loadFont, layout and setIcon, and they apply to every text row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextItem implements ListItem {

    public static int rowHeight;
    public static int valueX;
    private String label;
    private String value;
    private byte valueLength;
    public static int labelColor = 0xc9c4ba;

    public TextItem(String label, String value, byte valueLength) {
        this.label = label;
        this.value = value;
        this.valueLength = valueLength;
    }

    public boolean select() {
        return false;
    }

    public int getHeight() {
        return rowHeight;
    }

    public int getWidth() {
        // Rows with a value reserve Dialog.labelWidth extra, so that values line up at valueX.
        int width = Dialog.font.stringWidth(label) + 12;
        if (value != null) {
            width += Dialog.labelWidth;
        }
        return width;
    }

    public void paintItem(Graphics graphics, int y) {
        if (value == null) {
            graphics.setColor(labelColor);
            graphics.drawString(label, CityCanvas.centerX, y, Graphics.TOP | Graphics.HCENTER);
        }
        else {
            // The whole row turns red when the value's length equals valueLength.
            graphics.setColor((value.length() == valueLength) ? 0xe81212 : labelColor);
            graphics.drawString(label, valueX, y, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString(value, valueX, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
