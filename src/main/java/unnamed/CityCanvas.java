package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CityCanvas extends FullCanvas implements Callback {
    public static int screenWidth;
    public static int screenHeight;
    public static int cellSize;
    public static int centerX;
    public static int centerY;
    public static final Font smallFont = Font.getFont(64, 0, 8);
    private static final byte[] digitWidths = new byte[]{14, 27, 20, 22, 15};
    private byte pendingAction = 0;
    private TileMap map;
    public Screen mapOverlay;
    public Screen infoOverlay;
    public static byte overlayOffset = 0;
    private ClipGraphics buffer;
    private Image bufferImage;
    public static Image icon;
    private int tileWidth;
    private int tileHeight;
    private int halfTileWidth;
    private int halfTileHeight;
    private int originX;
    private int originY;
    private static boolean isInteractive;
    private static boolean overviewMode;
    public static boolean overlayOpen;
    public static boolean buildMode;
    public static boolean repaintAll;
    private boolean dirty;
    private boolean overlayIsMenu;
    private int bufferSize;
    private int rowIndex;
    private int scratchX;
    private int scratchY;
    private int tileOffset;
    private int clipEnd;
    private int cursorRow;
    private int cursorCol;
    private int viewRadius;
    private int viewStart;
    private int viewEnd;
    public int selectorRow;
    public int selectorCol;
    private Cell selectedCell;
    public Tool menu;
    private Dialog dialog;
    private String message;
    private byte messageTimer;

    public CityCanvas(TileMap map) {
        if (Screen.defaultMenu == null) {
            screenWidth = this.getWidth();
            screenHeight = this.getHeight();
            centerX = screenWidth / 2;
            centerY = screenHeight / 2;
            Screen.defaultMenu = new InfoPanel((String) null);
        }

        this.buffer = new ClipGraphics();
        this.buffer.setClipSize(screenWidth, screenHeight);
        this.bufferSize = 180;
        this.bufferImage = Image.createImage(this.bufferSize, this.bufferSize);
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
        overlayOpen = false;
        this.mapOverlay = new Screen((byte) 0, true);
        this.infoOverlay = new Screen((byte) 1, false);
        this.map = map;
    }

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
        isInteractive = buildMode && !overviewMode && !overlayOpen;
        switch (keyCode) {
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
                switch (canvas.getGameAction(keyCode)) {
                    case 1:
                        if (isInteractive) {
                            return 7;
                        }

                        return 1;
                    case 2:
                        if (isInteractive) {
                            return 5;
                        }

                        return 3;
                    case 5:
                        if (isInteractive) {
                            return 8;
                        }

                        return 4;
                    case 6:
                        if (isInteractive) {
                            return 6;
                        }

                        return 2;
                    case 8:
                        return 9;
                    default:
                        return 0;
                }
        }
    }

    public final byte takePendingAction() {
        byte action = this.pendingAction;
        this.pendingAction = 0;
        return action;
    }

    public final void clearDialog() {
        this.dialog = null;
    }

    public final void handleEvent(byte event) {
        switch (event) {
            case -8:
                this.setMenu(Screen.defaultMenu);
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
                if (overviewMode) {
                    this.toggleOverview();
                    return;
                }

                if (this.menu != null) {
                    this.pendingAction = 0;
                    this.menu.onCellClick(this.map.tiles[this.selectorRow][this.selectorCol]);
                    return;
                }
                break;
            case 12:
                this.setMenu(Game.campaign.level > 2 ? Screen.buildMenuLarge : Screen.buildMenuSmall);
                this.menu.setCursorMode();
                return;
            case 15:
                if (this.menu == Screen.toolMenu) {
                    this.setMenu(Screen.toolMenuAlt);
                } else {
                    this.setMenu(Screen.toolMenu);
                }

                this.menu.setCursorMode();
                return;
            case 16:
                this.setMenu(Screen.budgetMenu);
                this.menu.setCursorMode();
                return;
            case 17:
                this.setMenu(Screen.statsMenu);
                this.menu.setCursorMode();
                return;
            case 18:
                this.setMenu(Screen.helpMenu);
                this.menu.setCursorMode();
            default:
        }
    }

    public final void keyPressed(int keyCode) {
        this.pendingAction = keyToAction(keyCode, this);
    }

    public final void keyRepeated(int keyCode) {
        this.pendingAction = keyToAction(keyCode, this);
    }

    public final void paint(Graphics graphics) {
        if (this.dirty) {
            this.selectedCell = this.map.tiles[this.cursorRow][this.cursorCol];
            this.originX = centerX - this.selectedCell.getDrawX();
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
        graphics.fillRect(0, 25, screenWidth, screenHeight);
        if (repaintAll) {
            this.drawHeader(graphics);
            repaintAll = false;
        }

        graphics.translate(this.originX, this.originY);
        this.buffer.graphics = graphics;
        this.buffer.setClipOrigin(-this.originX, -this.originY + 25);
        if (overviewMode) {
            this.drawSelection(this.buffer);
            return;
        } else {
            this.selectedCell = this.map.tiles[this.selectorRow][this.selectorCol];
            this.selectedCell.selected = true;

            // Draw only the tiles around the cursor that can be visible on screen.
            for (this.bufferSize = this.viewStart; this.bufferSize < this.viewEnd; ++this.bufferSize) {
                this.tileOffset = this.tileHeight - (this.cursorRow - this.bufferSize);
                if (this.tileOffset > this.viewRadius) {
                    this.tileOffset = this.viewRadius;
                }

                this.clipEnd = this.cursorCol - this.tileOffset - 1;
                if (this.clipEnd < 0) {
                    this.clipEnd = 0;
                }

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
                this.bufferSize = this.selectedCell.getDrawX();
                this.rowIndex = this.selectedCell.getDrawY();
                this.buffer.setClip(this.bufferSize, this.rowIndex, 27, digitWidths[overlayOffset]);
                if (overlayOffset != 0) {
                    this.scratchY = 0;

                    for (this.scratchX = 0; this.scratchX < overlayOffset; ++this.scratchX) {
                        this.scratchY += digitWidths[this.scratchX];
                    }

                    this.rowIndex -= this.scratchY;
                }

                this.buffer.drawTopLeft(icon, this.bufferSize, this.rowIndex);
            }
        }

        this.buffer.restoreClip();
        if (overlayOpen) {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            if (this.overlayIsMenu) {
                this.mapOverlay.paint(graphics);
            } else {
                this.infoOverlay.paint(graphics);
            }
        }

        if (this.messageTimer > 0) {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setColor(16380559);
            graphics.setFont(Dialog.font);
            graphics.drawString(this.message, centerX, centerY - this.messageTimer / 2, 33);
            --this.messageTimer;
            if (this.messageTimer == 0) {
                this.message = null;
            }
        }

        if (this.dialog != null) {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            this.dialog.paint(graphics);
        }

        if (Game.helpPager.loaded) {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            Game.helpPager.paint(graphics);
        }
    }

    private final void drawSelection(ClipGraphics clip) {
        this.selectedCell = this.map.tiles[this.selectorRow][this.selectorCol];
        this.selectedCell.selected = true;
        clip.drawCentered(this.bufferImage, 0, centerY - 17);
        this.scratchX = (this.tileWidth + 2) * 5;
        this.scratchY = this.tileHeight * 5;
        clip.graphics.setColor(16380559);
        clip.graphics.drawRect(this.selectedCell.getDrawX() - this.scratchX / 2, this.selectedCell.getDrawY() - this.scratchY / 2, this.scratchX, this.scratchY);
        this.selectedCell.selected = false;
    }

    private final void drawHeader(Graphics graphics) {
        graphics.setFont(smallFont);
        graphics.setColor(3223857);
        graphics.fillRect(0, 0, screenWidth, 25);
        graphics.setColor(11316396);
        graphics.drawRect(0, 0, screenWidth - 1, 24);
        graphics.setColor(7105644);
        graphics.drawRect(1, 1, screenWidth - 3, 22);
        graphics.drawRect(5, 4, 26, 16);
        if (this.menu != null) {
            graphics.setClip(6, 5, 25, 15);
            this.menu.drawIcon(graphics, 18, 13);
            graphics.setClip(0, 0, screenWidth, 25);
            String label;
            if ((label = this.menu.getCostLabel()) != null) {
                graphics.setColor(16777215);
                graphics.drawString(label, 33, 20, 36);
            }
        }

        graphics.setColor(Game.instance.ticking ? 16777215 : 15208978);
        graphics.drawString(Game.instance.getDateString(), centerX - 10, 20, 33);
        graphics.setColor(Game.money > 0 ? 16777215 : 15208978);
        graphics.drawString(new StringBuffer().append("Cash: ").append(Game.money).append("$").toString(), screenWidth - 5, 20, 40);
    }

    public final void showMessage(String message) {
        this.message = message;
        this.messageTimer = 40;
    }

    public final void clearPendingAction() {
        this.pendingAction = 0;
    }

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

    public final void setMenu(Tool menu) {
        if (menu == Screen.defaultMenu) {
            menu.setCursorMode();
        }

        this.menu = menu;
        repaintAll = true;
    }

    public final void setDialog(Dialog dialog) {
        if (overviewMode) {
            this.toggleOverview();
        }

        this.dialog = dialog;
    }

    public final void showNotify() {
        super.showNotify();
        repaintAll = true;
    }

    public final void toggleOverview() {
        this.pendingAction = 0;
        if (overlayOpen) {
            this.toggleOverlay(true);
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

    public final Callback toggleOverlay(boolean useMenu) {
        if (overviewMode) {
            return this;
        } else {
            this.pendingAction = 0;
            overlayOpen = !overlayOpen;
            if (!overlayOpen) {
                if (this.overlayIsMenu) {
                    this.mapOverlay.hide();
                } else {
                    this.infoOverlay.hide();
                }

                return this;
            } else {
                this.overlayIsMenu = useMenu;
                return useMenu ? this.mapOverlay : this.infoOverlay;
            }
        }
    }

    public final void toggleBuildMode() {
        if (buildMode && this.menu != Screen.defaultMenu) {
            this.setMenu(Screen.defaultMenu);
        } else {
            buildMode = !buildMode;
            if (buildMode) {
                this.cursorRow = this.selectorRow;
                this.cursorCol = this.selectorCol;
                this.dirty = true;
            }

            this.setMenu(Screen.defaultMenu);
        }
    }

    public final void refresh() {
        this.repaint();
        this.serviceRepaints();
    }
}
