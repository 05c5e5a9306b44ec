/*
 * Draws and steers the city map screen: a 24 by 24 grid of cells, a movable selection cursor and a
 * view centre that follows it. Key codes become action bytes in mapKeyToAction. The key handlers
 * park them in pendingAction, takeAction reads each one once, and handleAction carries it out by
 * scrolling or switching the current panel. Scrolling moves selectedRow/selectedCol. Once the
 * cursor leaves a margin around the view, it also moves viewRow/viewCol and sets dirty, so the
 * next paint recomputes the offsets and the band of visible rows. Static flags such as mapMode,
 * menuExpanded, scrollEnabled and needsRedraw are shared with other classes, and several int
 * fields double as scratch space across methods.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CityView extends BaseScreen implements MapControl {

    public static final Font font;
    public static int screenWidth;
    public static int screenHeight;
    public static int tileCount;
    public static int centerX;
    public static int centerY;
    private Board grid;
    private Painter renderer;
    private static boolean allowAlt;
    private static boolean mapMode;
    public static boolean menuExpanded;
    public static boolean scrollEnabled;
    public static boolean needsRedraw;
    public static boolean menuOpen;
    /**
     * Set whenever viewRow or viewCol changes; paint then recomputes offsetX/offsetY and the row
     * band minRow..maxRow once and clears it.
     */
    private boolean dirty;
    /**
     * Records which menu was last expanded: true for buildMenu, false for gameMenu. Read by paint
     * and by toggleMenu when collapsing.
     */
    private boolean rightSide;
    /**
     * rowIndex, colIndex, rowSpan and colSpan are loop counters and scratch values shared by
     * paint, paintGrid and the isAligned checks, so calling one of those methods overwrites what
     * another left there.
     */
    private int rowIndex;
    private int colIndex;
    private int rowSpan;
    private int colSpan;
    private int visibleRange;
    private int edgeCol;
    /**
     * Grid cell drawn at the screen centre; the selection moves freely inside a margin around it.
     */
    private int viewRow;
    private int viewCol;
    /**
     * Number of rows drawn above and below viewRow, and the cap on cells drawn to each side of
     * viewCol.
     */
    private int radius;
    private int minRow;
    private int maxRow;
    public int selectedRow;
    public int selectedCol;
    public Command currentPanel;
    private Fonts infoBox;
    /**
     * Action byte set by the latest key event and consumed by takeAction; 0 means none.
     */
    private byte pendingAction;
    private int cellWidth;
    private int cellHeight;
    private int paddingX;
    private int paddingY;
    private int offsetX;
    private int offsetY;
    private Cell selectedCell;
    private byte messageTimer;
    private String message;
    public Actions buildMenu;
    public Actions gameMenu;
    public static byte cursorIndex = 0;
    public static Image cursorImage;
    /**
     * Heights passed to drawIcon for each cursorIndex; the cursor image is also raised by the sum
     * of the entries before the current index.
     */
    private static final byte[] cursorHeights;

    static {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        cursorHeights = new byte[]{14, 27, 20, 22, 15};
    }

    public CityView(Board board) {
        this.pendingAction = 0;
        // Only the first construction fixes the shared 176 by 204 screen geometry and creates the
        // default panel; later instances reuse both.
        if (Actions.defaultPanel == null) {
            screenWidth = 176;
            screenHeight = 204;
            centerX = screenWidth / 2;
            centerY = screenHeight / 2;
            Actions.defaultPanel = new InfoPanel(null);
        }

        this.renderer = new Painter();
        this.renderer.setSize(screenWidth, screenHeight);
        this.rowIndex = 144;
        // With the 176 by 204 screen this gives cellWidth 3, cellHeight 9, paddingX 2, paddingY 5
        // and radius (9 + 3) / 2 + 1 = 7.
        this.cellWidth = screenWidth / 45;
        this.cellHeight = screenHeight / 21;
        this.paddingX = (this.cellWidth + 1) / 2;
        this.paddingY = (this.cellHeight + 1) / 2;
        // Selection and view both start at cell 12, 12, so the cursor begins at the screen centre.
        this.selectedCol = this.selectedRow = this.viewCol = this.viewRow = 12;
        this.radius = (this.cellHeight + this.cellWidth) / 2 + 1;
        needsRedraw = true;
        scrollEnabled = true;
        this.dirty = true;
        mapMode = false;
        menuExpanded = false;
        this.buildMenu = new Actions((byte)0, true);
        this.gameMenu = new Actions((byte)1, false);
        this.grid = board;
    }

    /**
     * Measures how far selection and view differ along the col minus row diagonal and keeps the
     * absolute value in colSpan. Returns true while that is below 2 * paddingX, which is 4 with
     * the default screen. The flag only picks which side is subtracted, and the absolute value
     * makes it irrelevant to the result.
     */
    private boolean isAlignedX(boolean forward) {
        if (forward) {
            this.colSpan = this.selectedCol - this.selectedRow - (this.viewCol - this.viewRow);
        } else {
            this.colSpan = this.viewCol - this.viewRow - (this.selectedCol - this.selectedRow);
        }

        if (this.colSpan < 0) {
            this.colSpan *= -1;
        }

        if (this.colSpan < 2 * this.paddingX) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the row plus col sums of view and selection, adds 2, and keeps the result in
     * rowSpan. There is no absolute value, so forward true limits how far the selection's sum may
     * fall short of the view's, and false limits how far it may exceed it. Example: with view
     * 12,12, selection 14,15 and forward false, the span is 29 - 24 + 2 = 7, below 10, so the
     * result is true.
     */
    private boolean isAlignedY(boolean forward) {
        if (forward) {
            this.rowSpan = this.viewRow + this.viewCol - (this.selectedRow + this.selectedCol) + 2;
        } else {
            this.rowSpan = this.selectedRow + this.selectedCol - (this.viewRow + this.viewCol) + 2;
        }

        if (this.rowSpan < 2 * this.paddingY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps a key to an action byte; 0 means no action. When the map can scroll and no menu or
     * map mode is active, the digit keys shift: 1, 3, 7 and 9 open panels 15 to 18, and 2, 4, 6
     * and 8 use the alternate scroll codes. Also updates the static allowAlt.
     */
    public static final byte mapKeyToAction(int keyCode) {
        // With allowAlt, the direction codes 5 to 8 make handleAction move along one grid axis.
        // Without it, codes 1 to 4 move row and col together, and the corner digits give the
        // single-axis codes.
        allowAlt = (scrollEnabled && !mapMode) & !menuExpanded;
        switch (keyCode) {
            case -8:
                return -8;
            case 21:
                return 10;
            case 22:
                return 11;
            case Canvas.KEY_POUND:
                return 13;
            case Canvas.KEY_STAR:
                return 12;
            case Canvas.KEY_NUM0:
                return 14;
            case Canvas.KEY_NUM1:
                return (byte)(allowAlt ? 15 : 5);
            case Canvas.KEY_NUM2:
                return (byte)(allowAlt ? 7 : 1);
            case Canvas.KEY_NUM3:
                return (byte)(allowAlt ? 16 : 7);
            case Canvas.KEY_NUM4:
                return (byte)(allowAlt ? 5 : 3);
            case Canvas.KEY_NUM5:
                return 9;
            case Canvas.KEY_NUM6:
                return (byte)(allowAlt ? 8 : 4);
            case Canvas.KEY_NUM7:
                return (byte)(allowAlt ? 17 : 6);
            case Canvas.KEY_NUM8:
                return (byte)(allowAlt ? 6 : 2);
            case Canvas.KEY_NUM9:
                return (byte)(allowAlt ? 18 : 8);
            default:
                // Other keys fall back to the device game action, so the arrow and fire keys match
                // digits 2, 4, 6, 8 and 5; unknown keys give 0.
                switch (Game.instance.getGameAction(keyCode)) {
                    case Canvas.UP:
                        return (byte)(allowAlt ? 7 : 1);
                    case Canvas.LEFT:
                        return (byte)(allowAlt ? 5 : 3);
                    case Canvas.RIGHT:
                        return (byte)(allowAlt ? 8 : 4);
                    case Canvas.DOWN:
                        return (byte)(allowAlt ? 6 : 2);
                    case Canvas.FIRE:
                        return 9;
                    default:
                        return 0;
                }
        }
    }

    /**
     * Hands out the pending action once; a second call before another key event returns 0.
     */
    public final byte takeAction() {
        byte action = this.pendingAction;
        this.pendingAction = 0;
        return action;
    }

    public final void clearInfoBox() {
        this.infoBox = null;
    }

    /**
     * Scroll codes 1 to 8 return at once. Panel codes 12 and 15 to 18 select a panel and fall
     * through to refresh it. -8 switches to the default panel, which setPanel refreshes itself.
     * Codes such as 10, 11, 13 and 14 do nothing here.
     */
    public final void handleAction(byte action) {
        switch (action) {
            case -8:
                this.setPanel(Actions.defaultPanel);
                return;
            case 1:
                this.scrollHorizontal(false);
                this.scrollVertical(false);
                return;
            case 2:
                this.scrollHorizontal(true);
                this.scrollVertical(true);
                return;
            case 3:
                this.scrollHorizontal(false);
                this.scrollVertical(true);
                return;
            case 4:
                this.scrollHorizontal(true);
                this.scrollVertical(false);
                return;
            case 5:
                this.scrollHorizontal(false);
                return;
            case 6:
                this.scrollVertical(true);
                return;
            case 7:
                this.scrollVertical(false);
                return;
            case 8:
                this.scrollHorizontal(true);
                return;
            case 9:
                // Fire leaves map mode if it is open; otherwise it applies the current panel to
                // the selected cell.
                if (mapMode) {
                    this.toggleMapMode();
                } else if (this.currentPanel != null) {
                    this.pendingAction = 0;
                    this.currentPanel.useOn(this.grid.tiles[this.selectedRow][this.selectedCol]);
                }

                return;
            case 12:
                // Campaign levels above 2 get the highway tool in place of the road tool.
                if (Game.campaign.level > 2) {
                    this.setPanel(Actions.highwayTool);
                } else {
                    this.setPanel(Actions.roadTool);
                }
                break;
            case 15:
                // Key 1 switches from the summary to finances, and from any other panel opens the
                // summary.
                this.setPanel(this.currentPanel == Actions.summaryPanel ? Actions.financesPanel : Actions.summaryPanel);
                break;
            case 16:
                this.setPanel(Actions.apartmentTool);
                break;
            case 17:
                this.setPanel(Actions.shopTool);
                break;
            case 18:
                this.setPanel(Actions.factoryTool);
                break;
            default:
                return;
        }

        // Reached only after one of the panel cases has set currentPanel.
        this.currentPanel.refresh();
    }

    public final void onKeyPressed(int keyCode) {
        this.pendingAction = mapKeyToAction(keyCode);
    }

    /**
     * A repeat overwrites any action not yet taken, so a held key keeps scrolling without building
     * a queue.
     */
    public final void onKeyRepeated(int keyCode) {
        this.pendingAction = mapKeyToAction(keyCode);
    }

    /**
     * Each frame clears the area below the 25-pixel top bar and repaints the bar only when
     * needsRedraw is set. It then draws either the whole map or the local band of cells with the
     * cursor and overlays, and the overlays are skipped in map mode.
     */
    public final void paint() {
        if (this.dirty) {
            this.selectedCell = this.grid.tiles[this.viewRow][this.viewCol];
            // The offsets place the view cell's pixel position at the screen centre, shifted 25
            // pixels down below the top bar.
            this.offsetX = centerX - this.selectedCell.getX();
            this.offsetY = centerY - this.selectedCell.getY() + 25;
            // Keeps rows within radius of viewRow, clamped to 0..24, and the draw loop stops
            // before maxRow. Example: viewRow 12 and radius 7 give rows 5 to 18.
            this.minRow = this.viewRow - this.radius;
            if (this.minRow < 0) {
                this.minRow = 0;
            }

            this.maxRow = this.viewRow + this.radius;
            if (this.maxRow >= 24) {
                this.maxRow = 24;
            }

            this.dirty = false;
        }

        graphics.setColor(0);
        graphics.fillRect(0, 25, screenWidth, screenHeight);
        if (needsRedraw) {
            this.paintTopBar(graphics);
            needsRedraw = false;
        }

        graphics.translate(this.offsetX, this.offsetY);
        this.renderer.graphics = graphics;
        this.renderer.translate(-this.offsetX, -this.offsetY + 25);
        if (mapMode) {
            this.paintGrid(this.renderer);
        } else {
            this.selectedCell = this.grid.tiles[this.selectedRow][this.selectedCol];
            // The selected cell is flagged only while the band is drawn and is cleared afterwards,
            // so no other cell is left highlighted.
            this.selectedCell.highlighted = true;

            // Rows go from low index to high. In each row, columns left of viewCol are drawn, then
            // viewCol, then the right side, so later cells are drawn over earlier ones.
            for(this.rowIndex = this.minRow; this.rowIndex < this.maxRow; ++this.rowIndex) {
                // Rows above viewRow narrow with distance: visibleRange is cellHeight minus that
                // distance, capped at radius. Example with cellHeight 9, radius 7 and viewRow 12:
                // row 5 gives 2 and row 10 gives 7.
                this.visibleRange = this.cellHeight - (this.viewRow - this.rowIndex);
                if (this.visibleRange > this.radius) {
                    this.visibleRange = this.radius;
                }

                // The left side reaches one column further than the right; both edges are clamped
                // to 0..23.
                this.edgeCol = this.viewCol - this.visibleRange - 1;
                if (this.edgeCol < 0) {
                    this.edgeCol = 0;
                }

                for(this.colIndex = this.edgeCol; this.colIndex < this.viewCol; ++this.colIndex) {
                    this.grid.tiles[this.rowIndex][this.colIndex].draw(this.renderer);
                }

                this.grid.tiles[this.rowIndex][this.viewCol].draw(this.renderer);
                this.edgeCol = this.viewCol + this.visibleRange;
                if (this.edgeCol >= 24) {
                    this.edgeCol = 23;
                }

                for(this.colIndex = this.viewCol + 1; this.colIndex <= this.edgeCol; ++this.colIndex) {
                    this.grid.tiles[this.rowIndex][this.colIndex].draw(this.renderer);
                }
            }

            this.selectedCell.highlighted = false;
            if (scrollEnabled) {
                // rowIndex and colIndex are reused here as the selected cell's pixel x and y.
                this.rowIndex = this.selectedCell.getX();
                this.colIndex = this.selectedCell.getY();
                // Example: with cursorIndex 2, the image is lifted by 14 + 27 = 41 pixels.
                this.renderer.drawIcon(this.rowIndex, this.colIndex, 27, cursorHeights[cursorIndex]);
                if (cursorIndex != 0) {
                    // lift the image above the bars drawn before the current one
                    this.colSpan = 0;
                    for(this.rowSpan = 0; this.rowSpan < cursorIndex; ++this.rowSpan) {
                        this.colSpan += cursorHeights[this.rowSpan];
                    }

                    this.colIndex = this.colIndex - this.colSpan;
                }

                this.renderer.drawImage(cursorImage, this.rowIndex, this.colIndex);
            }

            this.renderer.flush();
            if (menuExpanded) {
                // Overlays are drawn in screen coordinates, so the accumulated translation is
                // undone first. Each later overlay does the same and draws over the earlier ones.
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                (this.rightSide ? this.buildMenu : this.gameMenu).paint(graphics);
            }

            if (this.messageTimer > 0) {
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                graphics.setColor(16380559);
                graphics.setFont(Fonts.font);
                // The text starts messageTimer / 2 = 20 pixels above centre and sinks one pixel
                // every two frames.
                graphics.drawString(this.message, centerX, centerY - this.messageTimer / 2,
                        Graphics.HCENTER | Graphics.BOTTOM);
                --this.messageTimer;
                if (this.messageTimer == 0) {
                    this.message = null;
                }
            }

            if (this.infoBox != null) {
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                this.infoBox.paint(graphics);
            }

            // The game menu is drawn last, on top of every other overlay.
            if (Game.menuState.visible) {
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                Game.menuState.paint(graphics);
            }

        }
    }

    /**
     * Draws all 576 cells at once through the Graphics overload of draw, over a cleared 144 by 144
     * square. It then frames the selection with a rectangle that is 5 * (3 + 2) = 25 wide and 5 *
     * 9 = 45 high with the default screen. The translations add up to zero, so the caller's origin
     * is unchanged on return; rowSpan and colSpan are overwritten.
     */
    private void paintGrid(Painter painter) {
        this.selectedCell = this.grid.tiles[this.selectedRow][this.selectedCol];
        this.selectedCell.highlighted = true;
        Graphics g = painter.graphics;
        g.translate(-72, 0);
        g.setColor(0);
        g.fillRect(0, 0, 144, 144);
        g.translate(72, 3);

        for(this.rowSpan = 0; this.rowSpan < 24; ++this.rowSpan) {
            for(this.colSpan = 0; this.colSpan < 24; ++this.colSpan) {
                this.grid.tiles[this.rowSpan][this.colSpan].draw(g);
            }
        }

        g.translate(0, -3);
        this.rowSpan = 5 * (this.cellWidth + 2);
        this.colSpan = 5 * this.cellHeight;
        painter.graphics.setColor(16380559);
        painter.graphics.drawRect(this.selectedCell.getX() - this.rowSpan / 2, this.selectedCell.getY() - this.colSpan / 2, this.rowSpan, this.colSpan);
        this.selectedCell.highlighted = false;
    }

    /**
     * The top bar is 25 pixels high. It holds the panel icon (clipped to its 25x15 box), the panel
     * title, the date, and the cash. The date turns red while the city is stopped, the cash when
     * it is not positive.
     */
    private void paintTopBar(Graphics g) {
        g.setFont(font);
        g.setColor(3223857);
        g.fillRect(0, 0, screenWidth, 25);
        g.setColor(11316396);
        g.drawRect(0, 0, screenWidth - 1, 24);
        g.setColor(7105644);
        g.drawRect(1, 1, screenWidth - 3, 22);
        g.drawRect(5, 4, 26, 16);
        if (this.currentPanel != null) {
            g.setClip(6, 5, 25, 15);
            this.currentPanel.paintIcon(g, 18, 13);
            // Widening the clip back to the whole bar lets the title, date and cash draw outside
            // the icon box.
            g.setClip(0, 0, screenWidth, 25);
            String title = this.currentPanel.getTitle();
            if (title != null) {
                g.setColor(16777215);
                g.drawString(title, 33, 20, Graphics.LEFT | Graphics.BOTTOM);
            }
        }

        g.setColor((Game.instance.simulating ? 16777215 : 15208978));
        g.drawString(Game.instance.getDateString(), centerX - 10, 20, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor((Game.funds > 0 ? 16777215 : 15208978));
        g.drawString("Cash: " + Game.funds + "$", screenWidth - 5, 20, Graphics.RIGHT | Graphics.BOTTOM);
    }

    public final void showMessage(String text) {
        this.message = text;
        // Shown for 40 frames; see paint.
        this.messageTimer = 40;
    }

    public final void clearPending() {
        this.pendingAction = 0;
    }

    /**
     * Moves the selection one row within 0..23 and returns at a border without touching the view.
     * The view moves only when the selection leaves the margin tested by isAlignedX and
     * isAlignedY; when scrolling is off, the view itself moves. At the last view row, the view
     * slides one column the other way instead, unless the selection is within the X margin. With
     * nothing to move, it returns without setting dirty.
     */
    private void scrollVertical(boolean forward) {
        if (scrollEnabled) {
            if (forward) {
                if (this.selectedRow >= 23) {
                    return;
                }

                ++this.selectedRow;
                if (this.isAlignedX(true) && this.isAlignedY(false)) {
                    return;
                }
            } else {
                if (this.selectedRow <= 0) {
                    return;
                }

                --this.selectedRow;
                if (this.isAlignedX(false) && this.isAlignedY(true)) {
                    return;
                }
            }
        }

        if (forward) {
            if (this.viewRow < 23) {
                ++this.viewRow;
            } else if (!this.isAlignedX(forward) && this.viewCol > 0) {
                --this.viewCol;
            } else {
                return;
            }
        } else if (this.viewRow > 0) {
            --this.viewRow;
        } else if (!this.isAlignedX(forward) && this.viewCol < 23) {
            ++this.viewCol;
        } else {
            return;
        }

        this.dirty = true;
    }

    /**
     * Mirrors scrollVertical for columns: the selection moves one column, the view follows once
     * past the margin, and at the last view column the view slides one row instead.
     */
    private void scrollHorizontal(boolean forward) {
        if (scrollEnabled) {
            if (forward) {
                if (this.selectedCol >= 23) {
                    return;
                }

                ++this.selectedCol;
                if (this.isAlignedX(false) && this.isAlignedY(false)) {
                    return;
                }
            } else {
                if (this.selectedCol <= 0) {
                    return;
                }

                --this.selectedCol;
                if (this.isAlignedX(true) && this.isAlignedY(true)) {
                    return;
                }
            }
        }

        if (forward) {
            if (this.viewCol < 23) {
                ++this.viewCol;
            } else if (!this.isAlignedX(forward) && this.viewRow > 0) {
                --this.viewRow;
            } else {
                return;
            }
        } else if (this.viewCol > 0) {
            --this.viewCol;
        } else if (!this.isAlignedX(forward) && this.viewRow < 23) {
            ++this.viewRow;
        } else {
            return;
        }

        this.dirty = true;
    }

    /**
     * Only the default panel is refreshed here; handleAction refreshes the others after this call.
     * needsRedraw makes the next paint redraw the top bar with the new icon and title.
     */
    public final void setPanel(Command panel) {
        if (panel == Actions.defaultPanel) {
            panel.refresh();
        }

        this.currentPanel = panel;
        needsRedraw = true;
    }

    public final void setInfoBox(Fonts box) {
        // Info boxes are painted only outside map mode, so map mode is left first.
        if (mapMode) {
            this.toggleMapMode();
        }

        this.infoBox = box;
    }

    public final void redraw() {
        needsRedraw = true;
    }

    /**
     * Closes an expanded menu first. Entering map mode re-enables scrolling; leaving it
     * recentres the view on the selection. Cell.mapMode is kept equal to the static flag.
     */
    public final void toggleMapMode() {
        System.out.println("ToggleMap");
        this.pendingAction = 0;
        if (menuExpanded) {
            // toggleMenu collapses the menu here because mapMode is still false; its argument is
            // ignored when collapsing.
            this.toggleMenu(true);
        }

        if (!mapMode) {
            if (!scrollEnabled) {
                this.toggleScrolling();
            }
        } else {
            this.viewRow = this.selectedRow;
            this.viewCol = this.selectedCol;
        }

        this.dirty = true;
        Cell.mapMode = mapMode = !mapMode;
    }

    /**
     * Returns the control that should receive further input: the expanded menu, or this screen
     * when collapsed or in map mode.
     */
    public final MapControl toggleMenu(boolean right) {
        // Menus cannot open or close in map mode.
        if (mapMode) {
            return this;
        } else {
            this.pendingAction = 0;
            menuExpanded = !menuExpanded;
            if (!menuExpanded) {
                (this.rightSide ? this.buildMenu : this.gameMenu).release();
                return this;
            } else if (this.rightSide = right) {
                return this.buildMenu;
            } else {
                return this.gameMenu;
            }
        }
    }

    /**
     * With scrolling on and another panel active, the first call only returns to the default
     * panel. A call on the default panel, or with scrolling off, flips scrollEnabled, and
     * re-enabling recentres the view on the selection. Every path ends on the default panel.
     */
    public final void toggleScrolling() {
        if (scrollEnabled && this.currentPanel != Actions.defaultPanel) {
            this.setPanel(Actions.defaultPanel);
        } else {
            scrollEnabled = !scrollEnabled;
            if (scrollEnabled) {
                this.viewRow = this.selectedRow;
                this.viewCol = this.selectedCol;
                this.dirty = true;
            }

            this.setPanel(Actions.defaultPanel);
        }

    }
}
