/*
 * A modal list popup drawn over the city canvas. Callers call setItemCount, add text or value
 * items, optionally call setIcon, and then call layout(). layout() sizes and centres the box,
 * pauses game ticking and installs the dialog on the canvas. handleEvent moves the selection
 * between selectable rows, scrolls when the list is taller than the screen, adjusts the selected
 * ValueItem, or closes the dialog. Closing hands the canvas back, notifies the listener and
 * resumes ticking if layout paused it. The frame images, the font and the cursor scratch index are
 * static and shared by every dialog.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog implements Callback {

    public static Image topEdge;
    public static Image topCorner;
    public static Image leftEdge;
    public static Image rightEdge;
    public static Image bottomCorner;
    public static Image bottomEdge;
    public static Image centerFill;
    private int width;
    private int height;
    private int x;
    private int y;
    /**
     * Total number of items. visibleCount equals it unless layout turns scrolling on and caps it
     * at the rows that fit.
     */
    private int itemCount;
    private int visibleCount;
    /**
     * Index of the first item painted; it changes only when scrolling is enabled.
     */
    private int scrollOffset;
    /**
     * A value of -1 means no selectable item is in view. Only moveSelection sets it to a real
     * index.
     */
    private int selectedIndex;
    /**
     * Running sum of shifted event codes collected after event 12.
     */
    private int buttonCounter;
    /**
     * Static scratch index shared by all instances. It is the fill position for addItem and the
     * loop counter in close, paint, layout and moveSelection, so setItemCount or layout must reset
     * it before items are added.
     */
    private static int cursor;
    private static int drawY;
    public static Font font;
    /**
     * Width reserved for TextItem values. It is measured once, in layout, from a fixed sample
     * string.
     */
    public static int labelWidth;
    private ListItem[] items;
    /**
     * Set by event 12. While it is true, later events feed the accumulator at the end of
     * handleEvent.
     */
    private boolean scrollable;
    /**
     * True when layout paused a ticking game, so close knows to restart ticking.
     */
    private boolean reopen;
    private boolean scrollingEnabled = false;
    private DialogListener listener;
    /**
     * Shift amount for the next accumulated event. It counts down from 4.
     */
    private byte cheatCounter;
    private Image icon;

    public Dialog(DialogListener listener) {
        scrollOffset = 0;
        cursor = 0;
        width = 0;
        this.listener = listener;
        if (font == null) {
            loadFont(Font.STYLE_PLAIN);
        }
    }

    /**
     * Must be called before any item is added. The array size fixes how many items can be added,
     * and the width is rebuilt from the items added after this call.
     */
    public final void setItemCount(int count) {
        cursor = 0;
        visibleCount = count;
        itemCount = visibleCount;
        items = new ListItem[count];
        width = 0;
    }

    public final void addTextItem(String label, String value, int valueLength) {
        addItem(new TextItem(label, value, (byte) valueLength));
    }

    /**
     * selectedIndex is only set for an item whose select() returned true. TextItem never returns
     * true, so the cast expects a ValueItem.
     */
    private void changeSelected(boolean increase) {
        if (selectedIndex >= 0) {
            ((ValueItem) items[selectedIndex]).adjust(increase);
        }
    }

    /**
     * Reads back a value the user adjusted; the item at index must be a ValueItem.
     */
    public final int getValue(int index) {
        return ((ValueItem) items[index]).value;
    }

    public final void addValueItem(String label, int value, String valueLabel) {
        addItem(new ValueItem(label, (byte) value, valueLabel));
    }

    private void addItem(ListItem item) {
        // x is used here only as a temporary for the item width; layout recomputes it. The dialog
        // width grows to fit the widest item.
        items[cursor++] = item;
        x = item.getWidth();
        if (x > width) {
            width = x;
        }
    }

    private void close() {
        // Undoes the label colour set by setIcon. The listener is notified before the items are
        // nulled, so onMenuClosed can still call getValue.
        TextItem.labelColor = 0xc9c4ba;
        Game game;
        (game = Game.instance).canvas.clearDialog();
        game.started = true;
        game.canvas.clearPendingAction();
        game.currentScene = Game.instance.canvas;
        ValueItem.selectedItem = null;
        if (listener != null) {
            listener.onMenuClosed(this);
        }
        cursor = 0;
        while (cursor < itemCount) {
            items[cursor] = null;
            cursor++;
        }
        cursor = 0;
        System.gc();
        // Ticking resumes only if layout paused it. A dialog opened over a stopped game leaves it
        // stopped.
        if (reopen) {
            CityCanvas.repaintAll = true;
            game.ticking = true;
        }
    }

    public static final void loadImages() {
        Dialog.bottomEdge = Game.loadImage("/icons/dialog_bottom.png");
        Dialog.bottomCorner = Game.loadImage("/icons/dialog_bottom_corners.png");
        Dialog.topEdge = Game.loadImage("/icons/dialog_top.png");
        Dialog.topCorner = Game.loadImage("/icons/dialog_top_corners.png");
        Dialog.leftEdge = Game.loadImage("/icons/dialog_left.png");
        Dialog.rightEdge = Game.loadImage("/icons/dialog_right.png");
        Dialog.centerFill = Game.loadImage("/icons/dialog_center.png");
    }

    public final void handleEvent(byte event) {
        Game.instance.canvas.clearPendingAction();
        // Events 6 and 7 move the selection forward and back, and scroll one row only when no
        // selectable item is left in view in that direction. Events 5 and 8 decrease and increase
        // the selected value. Event 9 closes the dialog. Every event also reaches the accumulator
        // below except event 12, which returns early.
        switch (event) {
            case 6:
                if (!moveSelection(false)) {
                    if (scrollingEnabled && (scrollOffset + visibleCount < itemCount)) {
                        scrollOffset += 1;
                    }
                }
                break;
            case 7:
                if (!moveSelection(true) && scrollingEnabled && scrollOffset > 0) {
                    scrollOffset -= 1;
                }
                break;
            case 5:
                changeSelected(false);
                break;
            case 8:
                changeSelected(true);
                break;
            case 9:
                close();
                break;
            case 12:
                scrollable = true;
                return;
        }
        // after event 12, the next keys are accumulated into a cheat code
        if (scrollable) {
            if (cheatCounter > 0) {
                // Each accumulated event is shifted by 4, then 3, 2 and 1. Example: events 6 then
                // 7 give (6 << 4) + (7 << 3) = 96 + 56 = 152. The sum is checked after every
                // event, so a match can occur before all four shifts are used.
                buttonCounter += event << cheatCounter--;
                if (buttonCounter == 202) {
                    Game.money += 1000;
                    CityCanvas.repaintAll = true;
                    return;
                }
                if (buttonCounter == 186) {
                    Campaign.victoryForced = true;
                    return;
                }
                if (buttonCounter == 198) {
                    close();
                    Game.tileMap.fillEmptyTiles();
                    return;
                }
                return;
            }
            // After four accumulated events the counter is 0. The fifth event therefore ends
            // collection and resets the state for the next event 12.
            scrollable = false;
            buttonCounter = 0;
            cheatCounter = 4;
        }
    }

    public final void paint(Graphics graphics) {
        int row;
        int col;
        // The centre and side images are tiled in 22-pixel steps, inside a clip set to the box.
        graphics.setClip(x, y, width, height);
        for (row = 0; row < height; row += 22) {
            for (col = 1; col < width; col += 22) {
                graphics.drawImage(Dialog.centerFill, x + col, y + row, Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawImage(Dialog.leftEdge, x, y + row, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(Dialog.rightEdge, x + width, y + row, Graphics.TOP | Graphics.RIGHT);
        }
        // One image holds both top corners. It is drawn anchored left and then anchored right, and
        // each clip keeps only the matching end. The bottom corners are drawn the same way.
        graphics.setClip(x - 4, y - 5, 22, 8);
        graphics.drawImage(Dialog.topCorner, x - 3, y - 5, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x, y - 5, width, 7);
        for (col = 10; col < width; col += 22) {
            graphics.drawImage(Dialog.topEdge, x + col, y - 5, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(x + width - 19, y - 5, 23, 8);
        graphics.drawImage(Dialog.topCorner, x + width + 2, y - 5, Graphics.TOP | Graphics.RIGHT);
        graphics.setClip(x - 4, y + height - 2, 22, 7);
        graphics.drawImage(Dialog.bottomCorner, x - 3, y + height - 2, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x, y + height, width, 6);
        for (col = 10; col < width; col += 22) {
            graphics.drawImage(Dialog.bottomEdge, x + col, y + height, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(x + width - 19, y + height - 2, 22, 7);
        graphics.drawImage(Dialog.bottomCorner, x + width + 2, y + height - 2, Graphics.TOP | Graphics.RIGHT);
        // The clip is reset to the box so the icon and item text cannot spill onto the frame.
        graphics.setClip(x, y, width, height);
        if (icon != null) {
            graphics.drawImage(icon, x + width / 2, y + height / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
        graphics.setFont(font);
        drawY = y + 5;
        cursor = 0;
        // Paints visibleCount items starting at scrollOffset, stacking each by its own height.
        while (cursor < visibleCount) {
            items[cursor + scrollOffset].paintItem(graphics, drawY);
            drawY += items[cursor + scrollOffset].getHeight();
            cursor++;
        }
        // Small arrows at the right edge show that rows are hidden above or below.
        if (scrollingEnabled) {
            graphics.setColor(0xacacac);
            if (scrollOffset > 0) {
                cursor = x + width;
                graphics.drawLine(cursor - 5, y + 4, cursor - 5, y + 8);
                graphics.drawLine(cursor - 6, y + 5, cursor - 4, y + 5);
            }
            if (itemCount - scrollOffset > visibleCount) {
                cursor = x + width;
                graphics.drawLine(cursor - 5, y + height - 3, cursor - 5, y + height - 7);
                graphics.drawLine(cursor - 6, y + height - 4, cursor - 4, y + height - 4);
            }
        }
    }

    private boolean moveSelection(boolean backward) {
        // Searches only within the visible window, after the current selection when going forward
        // and before it when going back. With no selection, a forward search starts at
        // scrollOffset, and a backward search never starts unless selectedIndex > 0. It returns
        // false when nothing is found, so handleEvent can scroll instead.
        if (!backward) {
            for (cursor = selectedIndex < 0 ? scrollOffset : selectedIndex + 1; (cursor - scrollOffset) < visibleCount; cursor++) {
                if (items[cursor].select()) {
                    selectedIndex = cursor;
                    return true;
                }
            }
        }
        else {
            if (selectedIndex > 0) {
                for (cursor = selectedIndex - 1; cursor >= scrollOffset; cursor--) {
                    if (items[cursor].select()) {
                        selectedIndex = cursor;
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Must be called before layout: the icon can widen the dialog here and raise its height in
     * layout. The colour applies to every TextItem label until close resets it.
     */
    public final void setIcon(String path, int color) {
        if (path != null) {
            icon = Game.loadImage(path);
            if ((icon != null) && (icon.getWidth() > width)) {
                width = icon.getWidth();
            }
        } else {
            icon = null;
        }

        TextItem.labelColor = color;
    }

    public static void loadFont(int style) {
        Dialog.font = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL);
        // Every row height comes from this font: the line height plus two pixels.
        TextItem.rowHeight = font.getHeight() + 2;
    }

    /**
     * Must run after all items and any icon are added, because it sizes the box from them.
     */
    public final void layout() {
        scrollable = false;
        cheatCounter = 4;
        height = 0;
        buttonCounter = 0;
        cursor = 0;
        while (cursor < itemCount) {
            height += items[cursor].getHeight();
            cursor++;
        }
        // Five pixels of padding, matching drawY = y + 5 in paint.
        height += 5;
        if ((icon != null) && (icon.getHeight() > height)) {
            height = icon.getHeight();
        }
        // Example: with rowHeight 14 and screenHeight 180, a 200-pixel list is cut to 180 and
        // shows 180 / 14 = 12 rows.
        scrollingEnabled = (height > CityCanvas.screenHeight);
        if (scrollingEnabled) {
            height = CityCanvas.screenHeight;
            visibleCount = height / TextItem.rowHeight;
        }
        x = (CityCanvas.screenWidth - width) / 2;
        y = (CityCanvas.screenHeight - height) / 2 + 25;
        selectedIndex = -1;
        scrollOffset = 0;
        cursor = 0;
        // The dialog's right edge is taken as CityCanvas.centerX + width / 2. ValueItem boxes sit
        // 45 pixels left of that edge, and TextItem values start labelWidth left of it.
        ValueItem.x = CityCanvas.centerX + width / 2 - 45;
        if (labelWidth == 0) {
            labelWidth = font.stringWidth(" ***** ");
        }
        TextItem.valueX = CityCanvas.centerX + width / 2 - labelWidth;
        // Preselects the first selectable row in view, if there is one.
        moveSelection(false);
        Game game = Game.instance;
        CityCanvas.repaintAll = true;
        reopen = false;
        game.started = false;
        game.currentScene = this;
        // Ticking is paused while the dialog is open, and reopen remembers that close must restore
        // it.
        if (game.ticking) {
            game.ticking = false;
            reopen = true;
        }
        game.canvas.setDialog(this);
    }
}
