/*
 * Lays out, steers and draws a scrolling list menu of Tool items, whose item set is chosen by a
 * type byte, with submenus held as further instances of this class. Events move the selection,
 * open a submenu on an OptionItem, or pass the chosen item to Game.instance.selectTool and then to
 * its own choose. While a submenu is open, every event and paint goes to it instead. The public
 * constructor also stores some build-menu and game-menu items in static fields for other code.
 * CityCanvas.smallFont must be set before any instance is built, because measure reads it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// The menus: 0 the build menu, 1 the game menu, 2 the main menu; a submenu is a Screen of its parent's kind.
public final class Screen implements Callback {
    public static Tool inspectTool;
    /**
     * This class sets these fields only in its public constructor: a type 0 instance sets the
     * road, highway, line and demolish tools, and a type 1 instance sets summary, finances and
     * help. Each new instance of that type replaces them.
     */
    public static Tool roadTool;
    public static Tool highwayTool;
    public static Tool demolishTool;
    public static Tool lineTool;
    public static Tool summaryItem;
    public static Tool financesItem;
    public static Tool helpItem;
    private byte type;
    /**
     * True puts the panel at the screen's left edge; false right-aligns it against
     * CityCanvas.screenWidth. Submenus copy this value.
     */
    private boolean left;
    private Tool[] items;
    private Screen submenu;
    /**
     * Bit mask over item indices, where bit i must be set for item i to be chosen. The default of
     * -1 has every bit set, and submenus keep that default.
     */
    private int levelCap = -1;
    private int selected;
    /**
     * Index of the first visible row. paint adjusts it and hide resets it.
     */
    private int top;
    private int width;
    private int rowHeight;

    public Screen(byte type, boolean left) {
        this.type = type;
        this.left = left;
        switch (type) {
            case 0:
                this.items = new Tool[]{
                        new BuildTool("Coal pow.plant", (byte) 15), new BuildTool("Atomic pow.plant", (byte) 13),
                        new BuildTool("Bus station", (byte) 11), new BuildTool("Police station", (byte) 17),
                        new BuildTool("Fire station", (byte) 18), new BuildTool("Incinerator", (byte) 16),
                        new PlantTool("Residential", (byte) 5), new PlantTool("Commercial", (byte) 1),
                        new BuildTool("Hospital", (byte) 19), new BuildTool("School", (byte) 20),
                        new PlantTool("Industrial", (byte) 3), new BuildTool("Railways", (byte) 10),
                        new BuildTool("Train station", (byte) 12), new BuildTool("Park", (byte) 22),
                        new BuildTool("Pond", (byte) 23), new BuildTool("Road", (byte) 8),
                        new BuildTool("Electric line", (byte) 21), new BuildTool("Highway", (byte) 9),
                        new BuildTool("Wind pow.plant", (byte) 14), new BuildTool("Demolish", (byte) 0)};
                // These are fixed positions in the array above (15 Road, 17 Highway, 16 Electric
                // line, 19 Demolish), so reordering the array breaks them.
                roadTool = this.items[15];
                highwayTool = this.items[17];
                lineTool = this.items[16];
                demolishTool = this.items[19];
                break;
            case 1:
                this.items = new Tool[]{
                        new MenuItem("Pause", true), new InfoPanel("Summary"), new InfoPanel("Finances"),
                        new OptionItem("View", new Screen(this, new Tool[]{
                                new LevelItem("Buildings", (byte) 21), new LevelItem("Crime", (byte) 22),
                                new LevelItem("Pollution", (byte) 23), new LevelItem("Fire hazard", (byte) 24)})),
                        new OptionItem("Speed", new Screen(this, new Tool[]{
                                new MenuItem("Normal", true), new MenuItem("Fast", true), new MenuItem("Fastest", true)})),
                        new MenuItem("Objectives", true), new MenuItem("Save", true), new MenuItem("Menu", true)};
                // Summary and Finances sit at indices 1 and 2. helpItem is a separate BuildOption
                // that is not in this menu's list.
                summaryItem = this.items[1];
                financesItem = this.items[2];
                helpItem = new BuildOption(7, true);
                break;
            default:
                Tool[] campaigns = new Tool[7];
                for (int i = 0; i < 7; i++) {
                    campaigns[i] = new BuildOption(i);
                }
                this.items = new Tool[]{
                        new MenuItem("Continue", false), new OptionItem("New game", new Screen(this, campaigns)),
                        new MenuItem("Load", false), new MenuItem("Sound", true), new MenuItem("Help", true),
                        new MenuItem("About", true), new MenuItem("Exit", true)};
        }
        this.measure();
    }

    /**
     * Submenu constructor: it copies the parent's type, so the submenu draws an icon column in the
     * build menu and skips selectTool in the main menu, just as its parent does.
     */
    private Screen(Screen parent, Tool[] items) {
        this.type = parent.type;
        this.left = parent.left;
        this.items = items;
        this.measure();
    }

    /**
     * width only grows here, so this runs once per instance. Example: a widest name of 90 px gives
     * a width of 110. In the build menu the width also gains 27 px for the icon column plus the
     * width of "000$" for the cost, and each row is at least 17 px high so the 15 px icon box
     * fits.
     */
    private final void measure() {
        this.rowHeight = CityCanvas.smallFont.getHeight() + 4;
        for (int i = 0; i < this.items.length; i++) {
            int nameWidth = CityCanvas.smallFont.stringWidth(this.items[i].getName());
            if (nameWidth > this.width) {
                this.width = nameWidth;
            }
        }
        this.width += 20;
        if (this.type == 0) {
            // room for the tool's icon and its cost
            this.width += 27 + CityCanvas.smallFont.stringWidth("000$");
            if (this.rowHeight < 17) {
                this.rowHeight = 17;
            }
        }
    }

    public final void setLevelCap(int levelCap) {
        this.levelCap = levelCap;
    }

    /**
     * Example: levelCap 5 (binary 101) allows only items 0 and 2, and only when their own
     * isEnabled also holds.
     */
    private final boolean isEnabled(int index) {
        return this.items[index].isEnabled() && (this.levelCap >> index & 1) != 0;
    }

    public final void hide() {
        this.submenu = null;
        this.selected = 0;
        this.top = 0;
    }

    public final void handleEvent(byte event) {
        if (this.submenu != null) {
            // This check runs before the event is handed down, so 3 or -8 closes the whole chain
            // of open submenus at once and returns to this menu.
            if (event == 3 || event == -8) {
                this.submenu = null;
            } else {
                this.submenu.handleEvent(event);
            }
            return;
        }
        switch (event) {
            case 1:
                // Moving up or down stops at the first and last item; it does not wrap.
                if (this.selected > 0) {
                    this.selected--;
                }
                return;
            case 2:
                if (this.selected < this.items.length - 1) {
                    this.selected++;
                }
                return;
            case 9:
                Tool item = this.items[this.selected];
                if (!this.isEnabled(this.selected)) {
                    return;
                }
                if (item instanceof OptionItem) {
                    // hide resets the submenu's selection and scroll and closes its own submenus,
                    // so it always opens at its first item.
                    this.submenu = item.getSubmenu();
                    this.submenu.hide();
                    return;
                }
                // Main-menu items only run choose. In other menus the game receives the tool
                // first, then the item acts.
                if (this.type != 2) {
                    Game.instance.selectTool(item);
                }
                item.choose();
                return;
            default:
        }
    }

    public final void paint(Graphics graphics) {
        if (this.submenu != null) {
            this.submenu.paint(graphics);
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // 29 px cover the panel's top offset of 25 plus its 4 px of borders. Example: with a
        // display height of 320 and rows 17 px high, 17 rows fit; with 20 items and 19 selected,
        // top becomes 3, so rows 3 to 19 show.
        int rows = (CityCanvas.displayHeight - 29) / this.rowHeight;
        if (rows > this.items.length) {
            rows = this.items.length;
        }
        if (this.selected < this.top) {
            this.top = this.selected;
        } else if (this.selected >= this.top + rows) {
            this.top = this.selected - rows + 1;
        }
        int x = this.left ? 0 : CityCanvas.screenWidth - this.width;
        int height = rows * this.rowHeight + 4;
        // The clip is narrowed so long names are cut at the panel's edge. The caller's clip, saved
        // above, is restored at the end.
        graphics.setClip(x, 25, this.width, height);
        graphics.setColor(3223857);
        graphics.fillRect(x, 25, this.width, height);
        graphics.setColor(11316396);
        graphics.drawRect(x, 25, this.width - 1, height - 1);
        graphics.setFont(CityCanvas.smallFont);
        for (int i = this.top; i < this.top + rows; i++) {
            int y = 27 + (i - this.top) * this.rowHeight;
            int textX = x + 6;
            if (this.type == 0) {
                // The icon is clipped to a 25x15 box, then the panel clip comes back so the cost
                // and name are not cut. The name moves right by the same 27 px that measure
                // reserved.
                graphics.setClip(x + 3, y + 1, 25, 15);
                this.items[i].drawIcon(graphics, x + 15, y + 9);
                graphics.setClip(x, 25, this.width, height);
                graphics.setColor(16777215);
                graphics.drawString(this.items[i].getCostLabel(), x + this.width - 4, y + 2, Graphics.TOP | Graphics.RIGHT);
                textX += 27;
            }
            if (i == this.selected) {
                graphics.setColor(16380559);
                graphics.drawRect(x + 2, y, this.width - 5, this.rowHeight - 1);
            }
            // Disabled items differ only in text colour, and they can still be selected.
            graphics.setColor(this.isEnabled(i) ? 16777215 : 7105644);
            graphics.drawString(this.items[i].getName(), textX, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
