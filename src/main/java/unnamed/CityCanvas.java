/*
 * Turns the phone's keys into small action codes and shows the 30 by 30 city grid on a full-screen
 * canvas. keyPressed stores the latest code, callers collect it with takePendingAction, and
 * handleEvent uses it to scroll, select or pick a tool. Two grid positions are kept: the selector,
 * which tools act on, and the cursor, which is drawn at screen center. In build mode the selector
 * moves first, and the cursor follows only once the selector leaves a band around it. paint draws
 * the 25-pixel header, the tiles near the cursor and the cursor sprite, then menus, a timed
 * message, a dialog and help on top. Overview mode replaces the tiles with a prerendered map
 * image.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CityCanvas extends FullCanvas implements Callback {
    /**
     * These screen metrics are static and are filled only while Screen.inspectTool is still null,
     * so later canvases reuse the first measurement.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int displayHeight;
    public static int centerX;
    public static int centerY;
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Heights of the cursor frames stacked top to bottom in icon, indexed by cursorType; paint
     * sums the heights of the frames above the chosen one to find its offset.
     */
    private static final byte[] cursorHeights = new byte[]{14, 27, 20, 22, 15};
    /**
     * Holds a single action: a second key before takePendingAction overwrites the first, and 0
     * means nothing is pending.
     */
    private byte pendingAction = 0;
    private TileMap map;
    public Screen buildMenu;
    public Screen gameMenu;
    public static byte cursorType = 0;
    private ClipGraphics buffer;
    /**
     * Overview image, 180 pixels square, filled with tile markers by toggleOverview and shown by
     * drawOverview.
     */
    private Image bufferImage;
    public static Image icon;
    private int tileWidth;
    private int tileHeight;
    private int halfTileWidth;
    private int halfTileHeight;
    private int originX;
    private int originY;
    /**
     * Recomputed on every keyToAction call; it is static because keyToAction is.
     */
    private static boolean isInteractive;
    private static boolean overviewMode;
    public static boolean menuOpen;
    public static boolean buildMode;
    public static boolean repaintAll;
    /**
     * Set whenever cursorRow or cursorCol changes, so the next paint recomputes the origin and the
     * visible row range.
     */
    private boolean dirty;
    private boolean buildMenuShown;
    /**
     * Holds the overview image size only in the constructor; paint then reuses it as the row
     * counter and as the cursor sprite x.
     */
    private int bufferSize;
    /**
     * Scratch values shared by the clash checks, paint and toggleOverview; they carry nothing from
     * one call to the next.
     */
    private int rowIndex;
    private int scratchX;
    private int scratchY;
    private int tileOffset;
    private int clipEnd;
    /**
     * The cursor is the cell drawn at screen center, and the selector is the cell tools act on;
     * the scroll methods keep both within 0..29.
     */
    private int cursorRow;
    private int cursorCol;
    private int viewRadius;
    private int viewStart;
    private int viewEnd;
    public int selectorRow;
    public int selectorCol;
    private Cell selectedCell;
    public Tool tool;
    private Dialog dialog;
    private String message;
    /**
     * Counts the paints left for message: showMessage sets 40, and each paint lowers it by one and
     * drops the text at zero.
     */
    private byte messageTimer;

    public CityCanvas(TileMap map) {
        // Guard so that only a canvas built while no inspect tool exists measures the screen and
        // creates the shared inspect tool, an InfoPanel with a null name.
        if (Screen.inspectTool == null) {
            screenWidth = this.getWidth();
            screenHeight = this.getHeight();
            centerX = screenWidth / 2;
            centerY = screenHeight / 2;
            Screen.inspectTool = new InfoPanel(null);
        }

        this.buffer = new ClipGraphics();
        this.buffer.setClipSize(screenWidth, screenHeight);
        this.bufferSize = 180;
        this.bufferImage = Image.createImage(this.bufferSize, this.bufferSize);
        // Example: a 176 by 208 screen gives tileWidth 2 and tileHeight 7, half values 1 and 4,
        // and viewRadius (7 + 2) / 2 + 1 = 5.
        this.tileWidth = screenWidth / 60;
        this.tileHeight = screenHeight / 29;
        this.halfTileWidth = (this.tileWidth + 1) / 2;
        this.halfTileHeight = (this.tileHeight + 1) / 2;
        this.selectorCol = 15;
        this.selectorRow = 15;
        this.cursorCol = 15;
        this.cursorRow = 15;
        this.viewRadius = (this.tileHeight + this.tileWidth) / 2 + 1;
        repaintAll = true;
        buildMode = true;
        this.dirty = true;
        overviewMode = false;
        menuOpen = false;
        this.buildMenu = new Screen((byte) 0, true);
        this.gameMenu = new Screen((byte) 1, false);
        this.map = map;
    }

    /**
     * True while the selector's column-minus-row difference stays within 2 × halfTileWidth − 1 of
     * the cursor's. forward only flips the sign before the absolute value, so both calls agree.
     * With halfTileWidth 1, a selector at (row 15, col 17) against a cursor at (15, 15) gives 2,
     * which is not below 2, so the result is false and the view follows.
     */
    private final boolean isHorizontalClash(boolean forward) {
        if (forward) {
            this.scratchY = this.selectorCol - this.selectorRow - (this.cursorCol - this.cursorRow);
        } else {
            this.scratchY = this.cursorCol - this.cursorRow - (this.selectorCol - this.selectorRow);
        }

        if (this.scratchY < 0) {
            this.scratchY *= -1;
        }

        return this.scratchY < 2 * this.halfTileWidth;
    }

    /**
     * Compares row-plus-column sums with no absolute value, so forward decides which side is
     * measured, and a selector on the other side always counts as inside. With halfTileHeight 4
     * and the cursor at (15, 15), forward stays true while the selector's sum is above 24; at 24
     * it gives 30 − 24 + 2 = 8, which is not below 8.
     */
    private final boolean isVerticalClash(boolean forward) {
        if (forward) {
            this.scratchX = this.cursorRow + this.cursorCol - (this.selectorRow + this.selectorCol) + 2;
        } else {
            this.scratchX = this.selectorRow + this.selectorCol - (this.cursorRow + this.cursorCol) + 2;
        }

        return this.scratchX < 2 * this.halfTileHeight;
    }

    // Number keys switch to menu shortcuts while the build cursor is active on the map.
    public static final byte keyToAction(int keyCode, Canvas canvas) {
        // While the map takes keys directly, digits 1, 3, 7 and 9 become tool shortcuts and 2, 4,
        // 6 and 8 move along one axis. Otherwise the digits around 5 scroll both axes.
        isInteractive = buildMode && !overviewMode && !menuOpen;
        switch (keyCode) {
            // Codes returned here are the ones handleEvent reads: 1 to 4 move both axes, 5 to 8
            // move one axis, 9 selects, and 12 and 15 to 18 pick tools.
            case -8:
                return -8;
            case -7:
                return 11;
            case -6:
                return 10;
            case '#':
                return 13;
            case '*':
                return 12;
            case '0':
                return 14;
            case '1':
                if (isInteractive) {
                    return 15;
                }

                return 5;
            case '2':
                if (isInteractive) {
                    return 7;
                }

                return 1;
            case '3':
                if (isInteractive) {
                    return 16;
                }

                return 7;
            case '4':
                if (isInteractive) {
                    return 5;
                }

                return 3;
            case '5':
                return 9;
            case '6':
                if (isInteractive) {
                    return 8;
                }

                return 4;
            case '7':
                if (isInteractive) {
                    return 17;
                }

                return 6;
            case '8':
                if (isInteractive) {
                    return 6;
                }

                return 2;
            case '9':
                if (isInteractive) {
                    return 18;
                }

                return 8;
            default:
                // Keys not listed fall back to the device game actions. Arrows mirror digits 2, 4,
                // 6 and 8, fire mirrors 5, and anything else yields 0.
                switch (canvas.getGameAction(keyCode)) {
                    case Canvas.UP:
                        if (isInteractive) {
                            return 7;
                        }

                        return 1;
                    case Canvas.LEFT:
                        if (isInteractive) {
                            return 5;
                        }

                        return 3;
                    case Canvas.RIGHT:
                        if (isInteractive) {
                            return 8;
                        }

                        return 4;
                    case Canvas.DOWN:
                        if (isInteractive) {
                            return 6;
                        }

                        return 2;
                    case Canvas.FIRE:
                        return 9;
                    default:
                        return 0;
                }
        }
    }

    /**
     * Returns the stored action once and resets it to 0, so one key press is not handled twice.
     */
    public final byte takePendingAction() {
        byte action = this.pendingAction;
        this.pendingAction = 0;
        return action;
    }

    public final void clearDialog() {
        this.dialog = null;
    }

    /**
     * Carries out one action code. Example: digit 2 outside map mode gives 1, which calls
     * scrollRow(false) and then scrollColumn(false); in map mode the same digit gives 7, a single
     * scrollColumn(false).
     */
    public final void handleEvent(byte event) {
        switch (event) {
            case -8:
                this.setTool(Screen.inspectTool);
                return;
            case 1:
                this.scrollRow(false);
                this.scrollColumn(false);
                return;
            case 2:
                this.scrollRow(true);
                this.scrollColumn(true);
                return;
            case 3:
                this.scrollRow(false);
                this.scrollColumn(true);
                return;
            case 4:
                this.scrollRow(true);
                this.scrollColumn(false);
                return;
            case 5:
                this.scrollRow(false);
                return;
            case 6:
                this.scrollColumn(true);
                return;
            case 7:
                this.scrollColumn(false);
                return;
            case 8:
                this.scrollRow(true);
                return;
            case 9:
                // In overview, select only leaves the overview. Otherwise the tool acts on the
                // selector cell, not on the centered cursor.
                if (overviewMode) {
                    this.toggleOverview();
                    return;
                }

                if (this.tool != null) {
                    this.pendingAction = 0;
                    this.tool.onCellClick(this.map.tiles[this.selectorRow][this.selectorCol]);
                    return;
                }
                break;
            case 12:
                // The star key picks the highway tool once Game.campaign.level is above 2, and the
                // road tool before that.
                this.setTool(Game.campaign.level > 2 ? Screen.highwayTool : Screen.roadTool);
                this.tool.choose();
                return;
            case 15:
                // Digit 1 toggles between the demolish and line tools; from any other tool it
                // picks demolish.
                if (this.tool == Screen.demolishTool) {
                    this.setTool(Screen.lineTool);
                } else {
                    this.setTool(Screen.demolishTool);
                }

                this.tool.choose();
                return;
            case 16:
                this.setTool(Screen.financesItem);
                this.tool.choose();
                return;
            case 17:
                this.setTool(Screen.summaryItem);
                this.tool.choose();
                return;
            case 18:
                this.setTool(Screen.helpItem);
                this.tool.choose();
            default:
        }
    }

    public final void keyPressed(int keyCode) {
        this.pendingAction = keyToAction(keyCode, this);
    }

    /**
     * Key repeats are stored the same way, so holding an arrow keeps producing a step each time an
     * action is taken.
     */
    public final void keyRepeated(int keyCode) {
        this.pendingAction = keyToAction(keyCode, this);
    }

    public final void paint(Graphics graphics) {
        // The origin puts the cursor cell's draw position at screen center, pushed down 25 pixels
        // for the header. The row window is cursorRow ± viewRadius clamped to 0..30, with the end
        // exclusive; cursorRow 2 with radius 5 gives rows 0 to 6.
        if (this.dirty) {
            this.selectedCell = this.map.tiles[this.cursorRow][this.cursorCol];
            this.originX = centerX - this.selectedCell.getDrawWidth();
            this.originY = centerY - this.selectedCell.getDrawY() + 25;
            this.viewStart = this.cursorRow - this.viewRadius;
            if (this.viewStart < 0) {
                this.viewStart = 0;
            }

            this.viewEnd = this.cursorRow + this.viewRadius;
            if (this.viewEnd >= 30) {
                this.viewEnd = 30;
            }

            this.dirty = false;
        }

        graphics.setColor(0);
        // Leaves the header strip untouched; drawHeader redraws it only when repaintAll is set,
        // and the flag is then cleared.
        graphics.fillRect(0, 25, screenWidth, screenHeight);
        if (repaintAll) {
            this.drawHeader(graphics);
            repaintAll = false;
        }

        // From here on, map drawing uses coordinates relative to the origin, and (−originX, 25 −
        // originY) is the screen point just under the header in those coordinates.
        graphics.translate(this.originX, this.originY);
        this.buffer.graphics = graphics;
        this.buffer.setClipOrigin(-this.originX, -this.originY + 25);
        // Overview returns early, so in that mode no menu, message, dialog or help is drawn and
        // the message timer does not count down.
        if (overviewMode) {
            this.drawOverview(this.buffer);
            return;
        } else {
            this.selectedCell = this.map.tiles[this.selectorRow][this.selectorCol];
            // The flag is set only for this frame so the selector cell draws highlighted, and it
            // is cleared after the loop.
            this.selectedCell.selected = true;

            // Draw only the tiles around the cursor that can be visible on screen.
            for (this.bufferSize = this.viewStart; this.bufferSize < this.viewEnd; ++this.bufferSize) {
                // The columns drawn on each side widen by one per row going down, from tileHeight
                // − viewRadius at the top row up to viewRadius. With tileHeight 7, radius 5 and
                // the cursor at (15, 15), row 10 gives offset 2 and columns 12 to 17, while row 15
                // is capped at 5 and gives columns 9 to 20.
                this.tileOffset = this.tileHeight - (this.cursorRow - this.bufferSize);
                if (this.tileOffset > this.viewRadius) {
                    this.tileOffset = this.viewRadius;
                }

                // The left side reaches one column further than the right, and both ends are
                // clamped to the grid.
                this.clipEnd = this.cursorCol - this.tileOffset - 1;
                if (this.clipEnd < 0) {
                    this.clipEnd = 0;
                }

                // Tiles go left to right within a row and rows go top to bottom, so later tiles
                // paint over earlier ones.
                for (this.rowIndex = this.clipEnd; this.rowIndex < this.cursorCol; ++this.rowIndex) {
                    this.map.tiles[this.bufferSize][this.rowIndex].draw(this.buffer);
                }

                this.map.tiles[this.bufferSize][this.cursorCol].draw(this.buffer);
                this.clipEnd = this.cursorCol + this.tileOffset;
                if (this.clipEnd >= 30) {
                    this.clipEnd = 29;
                }

                for (this.rowIndex = this.cursorCol + 1; this.rowIndex <= this.clipEnd; ++this.rowIndex) {
                    this.map.tiles[this.bufferSize][this.rowIndex].draw(this.buffer);
                }
            }

            this.selectedCell.selected = false;
            if (buildMode) {
                // The cursor sprite is clipped to a 27-pixel-wide window, as tall as the current
                // frame, at the selector's draw position. The sheet is then shifted up by the
                // frames above it: cursorType 2 clips 20 pixels high and draws icon 14 + 27 = 41
                // pixels higher.
                this.bufferSize = this.selectedCell.getDrawWidth();
                this.rowIndex = this.selectedCell.getDrawY();
                this.buffer.setClip(this.bufferSize, this.rowIndex, 27, cursorHeights[cursorType]);
                if (cursorType != 0) {
                    this.scratchY = 0;

                    for (this.scratchX = 0; this.scratchX < cursorType; ++this.scratchX) {
                        this.scratchY += cursorHeights[this.scratchX];
                    }

                    this.rowIndex -= this.scratchY;
                }

                this.buffer.drawTopLeft(icon, this.bufferSize, this.rowIndex);
            }
        }

        this.buffer.restoreClip();
        if (menuOpen) {
            // Each overlay first resets the translation to zero so it draws in screen coordinates.
            // Later overlays cover earlier ones in this order: menu, message, dialog, help.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            if (this.buildMenuShown) {
                this.buildMenu.paint(graphics);
            } else {
                this.gameMenu.paint(graphics);
            }
        }

        if (this.messageTimer > 0) {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setColor(16380559);
            graphics.setFont(Dialog.font);
            // y is centerY − timer / 2, so the text starts 20 pixels above center and slides down
            // toward center as the count drops.
            graphics.drawString(this.message, centerX, centerY - this.messageTimer / 2, Graphics.BOTTOM | Graphics.HCENTER);
            --this.messageTimer;
            if (this.messageTimer == 0) {
                this.message = null;
            }
        }

        if (this.dialog != null) {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            this.dialog.paint(graphics);
        }

        if (Game.helpPager.visible) {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            Game.helpPager.paint(graphics);
        }
    }

    /**
     * Shows the prerendered overview image and frames the selector with a rectangle centered on
     * its draw position. The rectangle is (tileWidth + 2) × 5 by tileHeight × 5 pixels, for
     * example 20 by 35 for tiles of 2 and 7; Cell.zoomed is set by toggleOverview while this mode
     * is on.
     */
    private final void drawOverview(ClipGraphics clip) {
        this.selectedCell = this.map.tiles[this.selectorRow][this.selectorCol];
        this.selectedCell.selected = true;
        clip.drawCentered(this.bufferImage, 0, centerY - 17);
        this.scratchX = (this.tileWidth + 2) * 5;
        this.scratchY = this.tileHeight * 5;
        clip.graphics.setColor(16380559);
        clip.graphics.drawRect(this.selectedCell.getDrawWidth() - this.scratchX / 2, this.selectedCell.getDrawY() - this.scratchY / 2, this.scratchX, this.scratchY);
        this.selectedCell.selected = false;
    }

    /**
     * Paints the 25-pixel status strip: a framed tool icon box with the tool's cost label, the
     * date and the cash. The icon is clipped to its 25 by 15 box, and the clip is then widened
     * back to the whole strip. The date changes color when the game is not ticking, and the cash
     * changes color when money is zero or below.
     */
    private final void drawHeader(Graphics graphics) {
        graphics.setFont(smallFont);
        graphics.setColor(3223857);
        graphics.fillRect(0, 0, screenWidth, 25);
        graphics.setColor(11316396);
        graphics.drawRect(0, 0, screenWidth - 1, 24);
        graphics.setColor(7105644);
        graphics.drawRect(1, 1, screenWidth - 3, 22);
        graphics.drawRect(5, 4, 26, 16);
        if (this.tool != null) {
            graphics.setClip(6, 5, 25, 15);
            this.tool.drawIcon(graphics, 18, 13);
            graphics.setClip(0, 0, screenWidth, 25);
            String label;
            if ((label = this.tool.getCostLabel()) != null) {
                graphics.setColor(16777215);
                graphics.drawString(label, 33, 20, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        graphics.setColor(Game.instance.ticking ? 16777215 : 15208978);
        graphics.drawString(Game.instance.getDateString(), centerX - 10, 20, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(Game.money > 0 ? 16777215 : 15208978);
        graphics.drawString(new StringBuffer().append("Cash: ").append(Game.money).append("$").toString(), screenWidth - 5, 20, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Shows the text for the next 40 paints; a new call replaces any current message and restarts
     * the count.
     */
    public final void showMessage(String message) {
        this.message = message;
        this.messageTimer = 40;
    }

    public final void clearPendingAction() {
        this.pendingAction = 0;
    }

    /**
     * Steps along rows despite its name. In build mode the selector moves first, and while it
     * stays inside both clash bands the view stays put; otherwise the cursor moves the same way.
     * At the first or last row the cursor slides one column instead, but only when the selector is
     * outside the horizontal band. The selector stops at 0 and 29 with no view change, and every
     * cursor change sets dirty.
     */
    private void scrollColumn(boolean forward) {
        if (buildMode) {
            if (forward) {
                if (this.selectorRow >= 29) {
                    return;
                }

                ++this.selectorRow;
                if (this.isHorizontalClash(true) && this.isVerticalClash(false)) {
                    return;
                }
            } else {
                if (this.selectorRow <= 0) {
                    return;
                }

                --this.selectorRow;
                if (this.isHorizontalClash(false) && this.isVerticalClash(true)) {
                    return;
                }
            }
        }

        if (forward) {
            if (this.cursorRow < 29) {
                ++this.cursorRow;
                this.dirty = true;
                return;
            }

            if (!this.isHorizontalClash(forward) && this.cursorCol > 0) {
                --this.cursorCol;
                this.dirty = true;
                return;
            }
        } else if (this.cursorRow > 0) {
            --this.cursorRow;
            this.dirty = true;
            return;
        } else if (!this.isHorizontalClash(forward) && this.cursorCol < 29) {
            ++this.cursorCol;
            this.dirty = true;
            return;
        }

    }

    /**
     * Mirrors scrollColumn on columns: selectorCol moves first in build mode, the cursor column
     * follows once the selector leaves the bands, and at a column edge the cursor row slides
     * instead.
     */
    private void scrollRow(boolean forward) {
        if (buildMode) {
            if (forward) {
                if (this.selectorCol >= 29) {
                    return;
                }

                ++this.selectorCol;
                if (this.isHorizontalClash(false) && this.isVerticalClash(false)) {
                    return;
                }
            } else {
                if (this.selectorCol <= 0) {
                    return;
                }

                --this.selectorCol;
                if (this.isHorizontalClash(true) && this.isVerticalClash(true)) {
                    return;
                }
            }
        }

        if (forward) {
            if (this.cursorCol < 29) {
                ++this.cursorCol;
                this.dirty = true;
                return;
            }

            if (!this.isHorizontalClash(forward) && this.cursorRow > 0) {
                --this.cursorRow;
                this.dirty = true;
                return;
            }
        } else if (this.cursorCol > 0) {
            --this.cursorCol;
            this.dirty = true;
            return;
        } else if (!this.isHorizontalClash(forward) && this.cursorRow < 29) {
            ++this.cursorRow;
            this.dirty = true;
            return;
        }

    }

    /**
     * Only the inspect tool gets choose here, which resets cursorType to 0; handleEvent calls
     * choose itself for the other tools. repaintAll makes the next paint redraw the header with
     * the new icon and cost.
     */
    public final void setTool(Tool tool) {
        if (tool == Screen.inspectTool) {
            tool.choose();
        }

        this.tool = tool;
        repaintAll = true;
    }

    /**
     * Leaves overview first, because paint returns early in that mode and would never draw the
     * dialog.
     */
    public final void setDialog(Dialog dialog) {
        if (overviewMode) {
            this.toggleOverview();
        }

        this.dialog = dialog;
    }

    /**
     * Marks the header for a full redraw when the canvas is shown again.
     */
    public final void showNotify() {
        super.showNotify();
        repaintAll = true;
    }

    /**
     * Closes any open menu first. Entering overview forces build mode and renders every tile's
     * marker once into bufferImage, translated to half its width and 3 pixels down, so
     * drawOverview only copies the image. Leaving recenters the cursor on the selector, which may
     * have moved during the overview.
     */
    public final void toggleOverview() {
        this.pendingAction = 0;
        if (menuOpen) {
            this.toggleMenu(true);
        }

        overviewMode = !overviewMode;
        Cell.zoomed = overviewMode;
        if (overviewMode) {
            if (!buildMode) {
                this.toggleBuildMode();
            }

            Graphics graphics;
            (graphics = this.bufferImage.getGraphics()).setColor(0);
            graphics.fillRect(0, 0, this.bufferImage.getWidth(), this.bufferImage.getHeight());
            graphics.translate(this.bufferImage.getWidth() / 2, 3);

            for (this.scratchX = 0; this.scratchX < 30; ++this.scratchX) {
                for (this.scratchY = 0; this.scratchY < 30; ++this.scratchY) {
                    this.map.tiles[this.scratchX][this.scratchY].drawMarker(graphics);
                }
            }
        } else {
            this.cursorRow = this.selectorRow;
            this.cursorCol = this.selectorCol;
        }

        this.dirty = true;
    }

    /**
     * Returns the Callback that should get input next: the chosen menu when opening, or this
     * canvas when closing or when overview blocks the menu. On close, build is ignored and the
     * menu recorded at opening is hidden.
     */
    public final Callback toggleMenu(boolean build) {
        if (overviewMode) {
            return this;
        } else {
            this.pendingAction = 0;
            menuOpen = !menuOpen;
            if (!menuOpen) {
                if (this.buildMenuShown) {
                    this.buildMenu.hide();
                } else {
                    this.gameMenu.hide();
                }

                return this;
            } else {
                this.buildMenuShown = build;
                return build ? this.buildMenu : this.gameMenu;
            }
        }
    }

    /**
     * In build mode with any tool other than inspect, the first call only returns to the inspect
     * tool, and a further call leaves build mode. Entering build mode recenters the cursor on the
     * selector.
     */
    public final void toggleBuildMode() {
        if (buildMode && this.tool != Screen.inspectTool) {
            this.setTool(Screen.inspectTool);
        } else {
            buildMode = !buildMode;
            if (buildMode) {
                this.cursorRow = this.selectorRow;
                this.cursorCol = this.selectorCol;
                this.dirty = true;
            }

            this.setTool(Screen.inspectTool);
        }
    }

    /**
     * serviceRepaints blocks until the requested paint has run, so the screen is current when this
     * returns.
     */
    public final void refresh() {
        this.repaint();
        this.serviceRepaints();
    }
}
