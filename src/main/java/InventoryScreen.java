/*
 * Shows a grid of held items drawn from an image strip, lets the player move a cursor over it, and
 * hands a chosen item and an action code back to the caller. The constructor loads the strip and a
 * shared table of item combinations, sizes the panel to two slot rows and fills the grid from the
 * boolean availability array. runLogic slides the panel in, then calls updateState on a 100 ms
 * tick until inv_end is set, while keyPressed only sets flags that updateState consumes. State 2
 * is browsing, 3 is an action menu and 5 is picking a second item to combine with. After runLogic
 * returns, callers read getResultType and getSelectedItem.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class InventoryScreen extends ScrollItem
{
    private String message;
    /**
     * Set by the back key or by a menu choice that finishes the screen; runLogic's loop stops on
     * it.
     */
    private boolean inv_end;
    /**
     * These four flags and act are set by keyPressed and cleared when updateState or
     * applyCursorMoves handles them, so one press moves the cursor one slot on the next tick.
     */
    private boolean inv_up;
    private boolean inv_down;
    private boolean inv_left;
    private boolean inv_right;
    private boolean act;
    /**
     * Screen phase: 1 sliding in, 2 browsing, 3 action menu, 5 choosing a second item, 6 sliding
     * out; paint and keyPressed branch on it.
     */
    private int state;
    /**
     * Item indices by row and column, with -1 for an empty slot.
     */
    private int[][] slots;
    /**
     * Indexed by item number and holding the caller's own array, so combining items changes what
     * the caller sees.
     */
    private boolean[] availability;
    private IbsImage items_is;
    private int slotWidth;
    private int slotHeight;
    private int columns;
    private int inv_col;
    private int inv_row;
    private int mode;
    private String targetName;
    /**
     * Stays 4 while no action is chosen and becomes 2 or 3 after a mode-specific menu entry; the
     * four-argument constructor can preset it.
     */
    private int resultType;
    private int option;
    private int selectedItem;
    private TextBox tb;
    /**
     * Combination table shared by all instances, rows of first item, second item and result,
     * reloaded from the data file whenever a screen is built.
     */
    private static int[][] l_inv;
    
    /**
     * itemTypes marks which item indices are held; mode decides which extra menu entry appears,
     * and targetName is appended to that entry's text.
     */
    public InventoryScreen(final boolean[] itemTypes, final int mode, final String targetName) throws Exception {
        this.slotWidth = 1;
        this.slotHeight = 1;
        this.inv_col = 0;
        this.inv_row = 0;
        this.availability = itemTypes;
        this.mode = mode;
        this.targetName = targetName;
        this.state = 0;
        this.label = BitmapFont.getString(0, 51);
        this.fontName = "fcont";
        this.loadInventory();
        // All slot geometry uses the size of frame 0.
        this.slotWidth = this.items_is.getFrameWidth(0);
        this.slotHeight = this.items_is.getFrameHeight(0);
        // Two slot rows plus three pixels for the grid lines between and around them.
        final int contentHeight = this.items_is.getFrameHeight(0) * 2 + 3;
        this.setSize(GameCanvas.screenWidth, contentHeight);
        // Puts the panel above the bottom edge, leaving room for the back sprite's height.
        final int topY = GameCanvas.screenHeight - this.itemHeight - this.backSprite.getFrameHeight(0);
        this.setPosition(0, topY);
        // Fits as many frames plus one-pixel separators as the width allows, then trims the width
        // to that count; e.g. a width of 100 with 15-pixel frames gives 6 columns and a width of
        // 96.
        this.columns = this.contentWidth / (this.items_is.getFrameWidth(0) + 1);
        this.contentWidth = this.columns * (this.items_is.getFrameWidth(0) + 1);
        this.contentHeight = 2 * this.items_is.getFrameHeight(0) + 2;
        this.measure();
        // Recentres horizontally once measure has worked out the final item width.
        this.setPosition((GameCanvas.screenWidth - this.itemWidth) / 2, topY);
        this.rebuildGrid();
        if (this.slots[0][0] != -1) {
            BitmapFont.wrapText(BitmapFont.getString(3, this.slots[0][0]), this.contentWidth);
        }
        (this.tb = new TextBox()).setStaticDisplay(true);
        this.tb.setPosition(0, 0);
    }
    
    /**
     * Like the three-argument form, but presets resultType over the 4 set while loading; any value
     * other than 4 makes activating an item end the screen at once instead of opening the menu.
     */
    public InventoryScreen(final boolean[] itemTypes, final int mode, final String s, final int type) throws Exception {
        this(itemTypes, mode, s);
        this.resultType = type;
    }
    
    /**
     * Loads the item image and the combination table and resets the input and result fields; any
     * exception is swallowed, keeping whatever was loaded before it.
     */
    private void loadInventory() {
        try {
            this.items_is = ResourceLoader.loadImage("items.is");
            this.fontName = "fcont";
            this.inv_end = false;
            this.animTimer = new FrameTimer();
            BitmapFont.selectFont("fb");
            this.resultType = 4;
            this.option = 0;
            this.inv_right = false;
            this.inv_left = false;
            this.inv_down = false;
            this.inv_up = false;
            this.selectedItem = -1;
            {
                // each row: first item, second item, item resulting from combining them
                final DataInputStream in = ResourceLoader.open("l_inv.dat");
                // Two leading shorts give the row count and then the column count, read left to
                // right; the cells follow row by row.
                InventoryScreen.l_inv = new int[in.readShort()][in.readShort()];
                for (int y = 0; y < InventoryScreen.l_inv.length; ++y) {
                    for (int x = 0; x < InventoryScreen.l_inv[y].length; ++x) {
                        InventoryScreen.l_inv[y][x] = in.readShort();
                    }
                }
                in.close();
                this.rightIndex = 1;
                this.leftIndex = 0;
            }
        }
        catch (Exception exc) {
            return;
        }
    }
    
    /**
     * Packs held items left to right and top to bottom in ascending index order, leaving no gaps;
     * e.g. with 6 columns, held items 2, 5 and 9 land at [0][0], [0][1] and [0][2]. It also clears
     * the selection and cursor, so it is called after every change to availability.
     */
    public final void rebuildGrid() {
        // One more row than the frame count fills completely; e.g. 20 frames over 6 columns gives
        // 4 rows.
        this.slots = new int[this.items_is.getFrameCount() / this.columns + 1][this.columns];
        for (int j = 0; j < this.slots.length; ++j) {
            for (int i = 0; i < this.slots[j].length; ++i) {
                this.slots[j][i] = -1;
            }
        }
        int k = 0;
        for (int i = 0; i < this.availability.length; ++i) {
            if (this.availability[i]) {
                final int row;
                // The k-th held item goes to row k / columns and column k mod columns.
                this.slots[row = k / this.columns][k - row * this.columns] = i;
                ++k;
            }
        }
        this.selectedItem = -1;
        this.inv_row = 0;
        this.inv_col = 0;
    }
    
    @Override
    public final void runLogic() throws Exception {
        this.active = true;
        this.state = 1;
        this.slideIn();
        this.state = 2;
        this.tb.execute();
        do {
            this.animTimer.start();
            this.updateState();
            this.flushScreen();
            this.animTimer.waitRemaining(100L);
        } while (!this.inv_end);
        this.tb.close();
        this.state = 6;
        this.slideOut();
        this.active = false;
    }
    
    /**
     * Read after runLogic returns: 4 means no action, 2 or 3 the mode-specific menu action, or the
     * preset value from the four-argument constructor.
     */
    public final int getResultType() {
        return this.resultType;
    }
    
    /**
     * The item last activated, or -1 if none; a successful combine resets it to -1 through
     * rebuildGrid.
     */
    public final int getSelectedItem() {
        return this.selectedItem;
    }
    
    /**
     * Runs one tick of the current state; states 3 and 5 can block inside nested menus or text
     * boxes before returning.
     */
    private void updateState() throws Exception {
        switch (this.state) {
            case 2: {
                this.applyCursorMoves();
                if (this.act) {
                    this.act = false;
                    // Activating an empty slot reads -1 and leaves the state unchanged.
                    this.selectedItem = this.slots[this.inv_row][this.inv_col];
                    if (this.selectedItem != -1) {
                        // With resultType still 4 the action menu opens on the next tick;
                        // otherwise the preset action applies at once and the screen closes.
                        if (this.resultType == 4) {
                            this.state = 3;
                        }
                        else {
                            this.inv_end = true;
                        }
                    }
                }
                if (this.inv_col != -1 && this.inv_row != -1 && this.slots[this.inv_row][this.inv_col] != -1) {
                    // Only mode 1 with resultType 3, or mode 2 with resultType 2, names the
                    // target; e.g. mode 1 joins string 0/21, the item name, string 0/24 and
                    // targetName with spaces.
                    if (this.mode == 1 && this.resultType == 3) {
                        this.message = BitmapFont.wrapText(new StringBuffer().append(BitmapFont.getString(0, 21)).append(" ").append(BitmapFont.getString(2, this.slots[this.inv_row][this.inv_col])).append(" ").append(BitmapFont.getString(0, 24)).append(" ").append(this.targetName).toString(), this.contentWidth);
                    }
                    else if (this.mode == 2 && this.resultType == 2) {
                        this.message = BitmapFont.wrapText(new StringBuffer().append(BitmapFont.getString(0, 23)).append(" ").append(BitmapFont.getString(2, this.slots[this.inv_row][this.inv_col])).append(" ").append(BitmapFont.getString(0, 25)).append(" ").append(this.targetName).toString(), this.contentWidth);
                    }
                    else {
                        this.message = BitmapFont.wrapText(BitmapFont.getString(2, this.slots[this.inv_row][this.inv_col]), this.contentWidth);
                    }
                }
                else {
                    this.message = null;
                }
                this.showText(this.message);
                return;
            }
            case 3: {
                // Only modes 1 and 2 add a fourth entry; each menu index is remapped onto one
                // option code: 0 description, 1 combine, 2 mode-2 action, 3 mode-1 action, 4
                // cancel.
                if (this.mode == 1) {
                    final String[] options;
                    (options = new String[4])[0] = BitmapFont.getString(0, 19);
                    options[1] = BitmapFont.getString(0, 20);
                    options[2] = new StringBuffer().append(BitmapFont.getString(0, 21)).append(" ").append(BitmapFont.getString(0, 24)).append(" ").append(this.targetName).toString();
                    options[3] = BitmapFont.getString(0, 23);
                    final TextMenu menu;
                    (menu = new TextMenu(options, 4, null, 0, 50, null)).setPosition(this.itemX, this.itemY - menu.itemHeight);
                    menu.execute();
                    this.option = menu.getSelectedIndex();
                    // Mode 1's third entry becomes code 3 and its last becomes 4, so one switch
                    // below serves every mode.
                    if (this.option == 2) {
                        this.option = 3;
                    }
                    else if (this.option == 3) {
                        this.option = 4;
                    }
                    menu.dispose();
                }
                else if (this.mode == 2) {
                    final String[] options;
                    (options = new String[4])[0] = BitmapFont.getString(0, 19);
                    options[1] = BitmapFont.getString(0, 20);
                    options[2] = new StringBuffer().append(BitmapFont.getString(0, 22)).append(" ").append(BitmapFont.getString(0, 25)).append(" ").append(this.targetName).toString();
                    options[3] = BitmapFont.getString(0, 23);
                    final TextMenu menu;
                    (menu = new TextMenu(options, 4, null, 0, 50, null)).setPosition(this.itemX, this.itemY - menu.itemHeight);
                    menu.execute();
                    this.option = menu.getSelectedIndex();
                    // Mode 2's third entry keeps code 2.
                    if (this.option == 3) {
                        this.option = 4;
                    }
                    menu.dispose();
                }
                else {
                    final String[] options;
                    (options = new String[3])[0] = BitmapFont.getString(0, 19);
                    options[1] = BitmapFont.getString(0, 20);
                    options[2] = BitmapFont.getString(0, 23);
                    final TextMenu menu;
                    (menu = new TextMenu(options, 3, null, 0, 50, null)).setPosition(this.itemX, this.itemY - menu.itemHeight);
                    menu.execute();
                    this.option = menu.getSelectedIndex();
                    // Without the extra entry, index 2 is the last one and means cancel.
                    if (this.option == 2) {
                        this.option = 4;
                    }
                    menu.dispose();
                }
                // A -1 index from the menu is handled as cancel.
                if (this.option == -1) {
                    this.option = 4;
                }
                switch (this.option) {
                    case 0: {
                        final TextBox description;
                        (description = new TextBox(BitmapFont.getString(3, this.selectedItem), null, this.contentWidth, GameCanvas.screenHeight - this.tb.itemHeight - this.itemHeight, true)).setPosition(GameCanvas.centerX - description.itemWidth / 2, this.itemY - description.itemHeight);
                        description.execute();
                        this.state = 2;
                        this.resultType = 4;
                        this.option = 0;
                        break;
                    }
                    case 1: {
                        // Keeps selectedItem so the player can pick a partner item in state 5.
                        this.state = 5;
                        this.resultType = 4;
                        this.option = 0;
                        break;
                    }
                    case 2: {
                        this.state = 2;
                        this.resultType = 2;
                        this.option = 0;
                        // Ends the screen with resultType 2, leaving selectedItem set for the
                        // caller.
                        this.inv_end = true;
                        break;
                    }
                    case 3: {
                        this.resultType = 3;
                        // State 6 blocks further key input right away; runLogic sets it again
                        // after the loop.
                        this.state = 6;
                        this.inv_end = true;
                        break;
                    }
                    case 4: {
                        this.state = 2;
                        this.resultType = 4;
                        this.option = 0;
                        break;
                    }
                }
                return;
            }
            case 5: {
                // The cursor moves as in browsing; the message pairs the selected item with the
                // one under the cursor.
                this.applyCursorMoves();
                if (this.slots[this.inv_row][this.inv_col] >= 0) {
                    this.message = BitmapFont.wrapText(new StringBuffer().append(BitmapFont.getString(0, 20)).append(" ").append(BitmapFont.getString(2, this.selectedItem)).append(" ").append(BitmapFont.getString(0, 27)).append(" ").append(BitmapFont.getString(2, this.slots[this.inv_row][this.inv_col])).toString(), this.contentWidth);
                }
                else {
                    this.message = "";
                }
                if (this.act) {
                    this.act = false;
                    // look for a combination of the selected item with the one under the cursor
                    boolean combined = false;
                    // A row matches only when its first id is the selected item and its second is
                    // the cursor's item, so order matters: picking A then B does not match a row
                    // listed as B, A.
                    for (int i = 0; i < InventoryScreen.l_inv.length && !combined; ++i) {
                        if (InventoryScreen.l_inv[i][0] == this.selectedItem && InventoryScreen.l_inv[i][1] == this.slots[this.inv_row][this.inv_col]) {
                            // Removes both ingredients and adds the result in the shared
                            // availability array, then repacks the grid, which also resets the
                            // cursor and selectedItem.
                            this.availability[this.selectedItem] = false;
                            this.availability[this.slots[this.inv_row][this.inv_col]] = false;
                            this.availability[InventoryScreen.l_inv[i][2]] = true;
                            this.rebuildGrid();
                            combined = true;
                        }
                    }
                    if (!combined) {
                        new TextBox(BitmapFont.getString(0, 44), null).execute();
                    }
                    // Whether or not a match was found, the screen goes back to browsing.
                    this.state = 2;
                }
                this.showText(this.message);
                return;
            }
            default: {}
        }
    }
    
    /**
     * Applies and clears each pending move once: up stops at row 0, down wraps from the last row
     * to 0, and left and right wrap across columns; e.g. with 6 columns, left from column 0 goes
     * to 5.
     */
    private void applyCursorMoves() {
        if (this.inv_up) {
            this.inv_up = false;
            --this.inv_row;
            if (this.inv_row < 0) {
                this.inv_row = 0;
            }
        }
        if (this.inv_down) {
            this.inv_down = false;
            ++this.inv_row;
            if (this.inv_row >= this.slots.length) {
                this.inv_row = 0;
            }
        }
        if (this.inv_left) {
            this.inv_left = false;
            --this.inv_col;
            if (this.inv_col < 0) {
                this.inv_col = this.columns - 1;
            }
        }
        if (this.inv_right) {
            this.inv_right = false;
            ++this.inv_col;
            if (this.inv_col >= this.columns) {
                this.inv_col = 0;
            }
        }
    }
    
    /**
     * Null becomes an empty string; setText with fitToText recentres the box, so the box is moved
     * back to the corner afterwards.
     */
    private void showText(final String s) throws Exception {
        this.tb.setText((s != null) ? s : "", true);
        this.tb.setPosition(0, 0);
    }
    
    public final void paint(final Graphics g, final boolean fullPaint) {
        BitmapFont.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        BitmapFont.selectFont("fcont");
        BitmapFont.setPalette(new int[] { 0, -16777216, -476416, -16777216 });
        super.drawItem(g);
        switch (this.state) {
            case 2:
            case 3:
            case 5: {
                int drawn = 0;
                // the grid shows two rows at a time
                final int firstRow = this.inv_row / 2 * 2;
                // Each slot step adds a one-pixel separator and the +1 skips the leading line;
                // e.g. with 16-pixel slots, column 2 starts at contentX + 35.
                final int cursorY = (this.inv_row - firstRow) * this.slotHeight + this.contentTop + (this.inv_row - firstRow) + 1;
                final int cursorX = this.inv_col * this.slotWidth + this.contentX + this.inv_col + 1;
                g.setColor(10066176);
                g.fillRect(cursorX, cursorY, this.slotWidth, this.slotHeight);
                for (int i = firstRow; i < firstRow + 2 && i < this.slots.length; ++i) {
                    for (int j = 0; j < this.slots[i].length; ++j) {
                        // Icons are placed by how many were drawn in the row rather than by
                        // column; because rebuildGrid packs rows, the two agree.
                        if (this.slots[i][j] != -1) {
                            this.items_is.drawFrame(g, this.slots[i][j], this.contentX + drawn * this.slotWidth + drawn + 1, this.contentTop + (i - firstRow) * this.items_is.getFrameHeight(0) + 1, -16777196, 0);
                            ++drawn;
                        }
                    }
                    drawn = 0;
                }
                g.setColor(0);
                // Draws columns + 1 vertical lines and three horizontal ones around the two
                // visible rows.
                for (int i = 0; i <= this.columns; ++i) {
                    g.drawLine(this.contentX + i * this.slotWidth + i, this.contentTop, this.contentX + i * this.slotWidth + i, this.contentTop + this.contentHeight);
                }
                g.setColor(0);
                for (int i = 0; i <= 2; ++i) {
                    g.drawLine(this.contentX, this.contentTop + i * this.slotHeight + i, this.contentX + this.contentWidth, this.contentTop + i * this.slotHeight + i);
                }
                this.tb.paint(g, fullPaint);
            }
            // The grid states fall through, so icons are drawn in every state.
            default: {
                this.drawIcons(g);
            }
        }
    }
    
    @Override
    public final void keyPressed(final int keyCode) {
        if (this.state != 2 && this.state != 5) {
            return;
        }
        switch (keyCode) {
            case 5:
            case 6:
            case Canvas.KEY_NUM5: {
                this.act = true;
                break;
            }
            case 7: {
                // Ends the screen at once, keeping resultType and selectedItem as they are.
                this.inv_end = true;
                return;
            }
            case Canvas.KEY_NUM2:
            case 12288: {
                this.inv_up = true;
                return;
            }
            case Canvas.KEY_NUM4:
            case 4096: {
                this.inv_left = true;
                return;
            }
            case Canvas.KEY_NUM6:
            case 8192: {
                this.inv_right = true;
                return;
            }
            case Canvas.KEY_NUM8:
            case 16384: {
                this.inv_down = true;
                return;
            }
            default: {
                break;
            }
        }
    }
    
    @Override
    public final void keyReleased(final int keyCode) {
    }
    
    /**
     * Discards moves and activation that keyPressed queued but updateState has not yet handled.
     */
    public final void clearInput() {
        this.inv_up = false;
        this.inv_down = false;
        this.inv_left = false;
        this.inv_right = false;
        this.act = false;
    }
    
    static {
        InventoryScreen.l_inv = null;
    }
}
