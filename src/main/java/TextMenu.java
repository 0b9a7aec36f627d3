/*
 * Shows a framed, vertically scrolling list of text items and blocks until the user picks one or
 * cancels. setItems wraps and measures the items, then sizes and positions the box. runLogic
 * slides it in, then repeats selection updates and repaints every 100 ms until keyPressed sets
 * finished, then slides it out. state is 1 while sliding in, 3 while interactive and 2 while
 * sliding out, and the items are painted only in state 3. getSelectedIndex reports the outcome,
 * mapped through the optional values array.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextMenu extends ScrollItem {

    private boolean cancelable;
    private boolean finished;

    private int[] itemValues;

    private FrameTimer painter;

    private int yPos;

    private String[] items;
    private int[] itemHeights;

    private byte selected;

    private boolean upPressed, downPressed;
    private int alignment;
    private int offset;

    private int visibleCount;

    private int selectedHeight;

    private int totalHeight;
    private int lineHeight;

    private int state;

    /**
     * Each byte is used as an index into BitmapFont's string table 0.
     */
    public TextMenu(byte[] textIndices, int maxVisible, String title,
            int align, int[] values) throws Exception {
        this.selectedHeight = 1;
        this.offset = 0;
        this.visibleCount = 3;
        String[] strings = new String[textIndices.length];
        for (int i = 0; i < textIndices.length; i++) {
            strings[i] = BitmapFont.getString(0, textIndices[i]);
        }
        setItems(strings, maxVisible, title, align, values);
    }

    public TextMenu(String[] items, int maxVisible, String title, int align,
            int[] values) throws Exception {
        this.selectedHeight = 1;
        this.offset = 0;
        this.visibleCount = 3;
        setItems(items, maxVisible, title, align, values);
    }

    /**
     * setItems places the box bottom-centred first; this constructor then moves it to x 10 at the
     * given y.
     */
    public TextMenu(String[] items, int maxVisible, String title, int yPos,
            int align, int[] values) throws Exception {
        this.selectedHeight = 1;
        this.offset = 0;
        this.visibleCount = 3;
        setItems(items, maxVisible, title, align, values);
        this.yPos = yPos;
        setPosition(10, this.yPos);
    }

    /**
     * Disabling cancel also clears rightIndex, and enabling does not restore it. setItems resets
     * cancelable to true and rightIndex to 1, so this call must follow any setItems or insertItem.
     */
    public final void setCancelable(boolean enable) {
        cancelable = enable;
        if (!cancelable) {
            rightIndex = -1;
        }
    }

    private int maxItemWidth(String[] items) {
        int maxWidth = 0;
        for (int i = 0; i < items.length; i++) {
            int itemW;
            if ((itemW = BitmapFont.measureWidth(items[i])) > maxWidth) {
                maxWidth = itemW;
            }
        }
        return maxWidth;
    }

    /**
     * Inserts text before the old item at position, or appends it when position equals the item
     * count. Values are carried only when the menu has values. The heights computed here are
     * recomputed by setItems, which rebuilds the whole layout.
     */
    public final void insertItem(String text, int value, int position)
            throws Exception {
        if (text != null) {
            String[] newItems = new String[items.length + 1];
            int[] newValues = new int[items.length + 1];
            itemHeights = new int[newItems.length];
            totalHeight = 0;
            int newIndex = 0;
            for (int i = 0; i < items.length; i++) {
                if (newIndex == position) {
                    newItems[newIndex] = text;
                    if (itemValues != null) {
                        newValues[newIndex] = value;
                    }
                    itemHeights[newIndex] = (BitmapFont
                            .measureHeight(newItems[newIndex]) + 1);
                    totalHeight += itemHeights[newIndex];
                    ++newIndex;
                }
                newItems[newIndex] = items[i];
                if (itemValues != null) {
                    newValues[newIndex] = itemValues[i];
                }
                itemHeights[newIndex] = (BitmapFont.measureHeight(items[i]) + 1);
                totalHeight += itemHeights[newIndex];
                ++newIndex;
            }
            if (newIndex == position) {
                newItems[newIndex] = text;
                if (itemValues != null) {
                    newValues[newIndex] = value;
                }
            }
            items = newItems;
            if (itemValues != null) {
                itemValues = newValues;
            }
            setItems(items, visibleCount, label, alignment, itemValues);
        } else {
            System.out.println("EROOR: Cadena añadida nula");
        }
    }

    /**
     * The passed items array is wrapped in place and kept, not copied. The selection and cancel
     * state are reset through animate.
     */
    public final void setItems(String[] items, int maxVisible, String title,
            int align, int[] values) throws Exception {
        itemValues = values;
        fontName = "fcont";
        label = title;
        alignment = align;
        BitmapFont.selectFont("ft");
        lineHeight = BitmapFont.measureHeight(" ");
        this.items = items;
        itemHeights = new int[this.items.length];

        // Values above the item count clamp to it. Zero or less fills half the screen; for
        // example, centerY 160 with line height 10 gives 16 lines.
        if (maxVisible > this.items.length) {
            visibleCount = this.items.length;
        } else if (maxVisible <= 0) {
            visibleCount = GameCanvas.centerY / lineHeight;
        } else {
            visibleCount = maxVisible;
        }
        animate();
        // Temporary full-screen size, so contentWidth is known before the items are wrapped to it.
        setSize(GameCanvas.screenWidth - 5,
                GameCanvas.screenHeight - 20);
        totalHeight = 0;

        for (int i = 0; i < this.items.length; i++) {
            this.items[i] = BitmapFont.wrapText(items[i],
                    contentWidth - 4);
            BitmapFont.selectFont("ft");
            itemHeights[i] = (BitmapFont.measureHeight(this.items[i]) + 1);
            totalHeight += itemHeights[i];
        }

        // Each item adds one separator pixel; the last separator is removed. For example, 3 items
        // of height 10 total 32.
        totalHeight--;
        // Same formula for the visible window. When all items fit in less, the box shrinks to them
        // and visibleCount is recomputed.
        int menuHeight = visibleCount * (lineHeight + 1) - 1;

        if (menuHeight > totalHeight) {
            menuHeight = totalHeight;
            visibleCount = menuHeight / lineHeight;
        }

        // Widest item plus 10, plus the frame border (itemWidth - contentWidth). A wider title
        // replaces this with its own wrapped width plus 4.
        int menuWidth = maxItemWidth(this.items) + 10
                + (itemWidth - contentWidth);

        if (label != null && maxItemWidth(this.items) < BitmapFont
                .measureWidth(label) + 4) {
            BitmapFont.selectFont("fcont");
            label = BitmapFont.wrapText(label, contentWidth - 4);
            menuWidth = BitmapFont.measureWidth(label)
                    + (itemWidth - contentWidth) + 4;
        }

        setSize(menuWidth, menuHeight);

        if (totalHeight > contentHeight) {
            scrollable = true;
            scrollTotal = totalHeight;
            scrollPosition = (lineHeight * visibleCount);
            scrollStep = 0;
        }

        // The box sits above the bottom sprite, one pixel clear of it, and is centred
        // horizontally.
        yPos = GameCanvas.screenHeight
                - itemHeight
                - backSprite.getFrameHeight(0) - 1;

        setPosition(GameCanvas.centerX - (menuWidth / 2), yPos);
    }

    private void animate() {
        try {
            cancelable = true;
            fontName = "fcont";
            finished = false;
            painter = new FrameTimer();
            BitmapFont.selectFont("fb");
            upPressed = false;
            downPressed = false;
            selected = 0;
            rightIndex = 1;
            leftIndex = 0;
        } catch (Exception e) {
        }
    }

    public final void dispose() {
        painter = null;
        items = null;
        System.gc();
    }

    /**
     * After a cancel, the raw -1 is returned; otherwise the chosen position is mapped through
     * itemValues when given.
     */
    protected final int getSelectedIndex() {
        int result = this.selected;
        if (this.selected >= 0 && itemValues != null) {
            result = this.itemValues[this.selected];
        }
        return result;
    }

    public final void runLogic() throws Exception {
        finished = false;
        active = true;
        state = 1;
        slideIn();
        state = 3;
        while (true) {
            painter.start();
            updateSelection();
            flushScreen();
            painter.waitRemaining(100L);
            if (finished) {
                break;
            }
        }
        state = 2;
        slideOut();
        active = false;
    }

    /**
     * A press moves at most one step per tick, clamped to the list. The flags are consumed here,
     * so holding a key does not repeat.
     */
    private void updateSelection() {
        if (upPressed) {
            if (selected > 0) {
                --selected;
            }
            upPressed = false;
        } else if (downPressed) {
            if (selected < items.length - 1) {
                ++selected;
            }
            downPressed = false;
        }
        if (selected < 0) {
            return;
        }
        selectedHeight = itemHeights[selected];
        offset = 0;
        for (int i = 0; i < selected; i++) {
            offset += itemHeights[i];
        }
    }

    /**
     * The selected item is centred in the content area, then the list is clamped so no gap shows
     * above or below. Example: contentTop 20, contentHeight 60, every height 11 and selected 4
     * gives 20 + 30 - 5 - 44 = 1, and scrollStep 19. With selected 0, 45 is clamped to 20.
     */
    private void paintItems(Graphics canvas) {
        BitmapFont.selectFont("ft");
        offset = contentTop + (contentHeight / 2);
        if (offset < contentTop) {
            offset = contentTop;
        }
        if (offset + selectedHeight > contentTop + contentHeight) {
            offset = contentTop + contentHeight - selectedHeight;
        }
        BitmapFont.setClip(contentX, contentTop, contentWidth, contentHeight);
        int itemY = contentTop + contentHeight / 2 - (selectedHeight / 2);
        for (int i = 0; i < selected; i++) {
            itemY -= itemHeights[i];
        }
        if (itemY > contentTop) {
            itemY = contentTop;
        }
        if (itemY + totalHeight < contentTop + contentHeight) {
            itemY = contentTop + contentHeight - totalHeight;
        }
        scrollStep = contentTop - itemY;
        for (int i = 0; i < items.length; i++) {
            if (i == selected) {
                BitmapFont.setColor(15649860);
            } else {
                BitmapFont.setColor(5842944);
            }
            int itemWidth = BitmapFont.measureWidth(items[i]);
            int xPos = contentX + (contentWidth / 2);
            int anchor = -16777199;
            // Alignment 0 centres, 1 uses the left content edge and 2 the right edge; any other
            // value keeps the centred default.
            switch (alignment) {
                case 0: {
                    xPos = contentX + (contentWidth / 2);
                    anchor = -16777199;
                    break;
                }
                case 1: {
                    xPos = contentX;
                    anchor = -16777196;
                    break;
                }
                case 2: {
                    xPos = contentX + contentWidth;
                    anchor = -16777192;
                    break;
                }
            }

            BitmapFont.drawText(canvas, xPos, itemY, anchor,
                    items[i]);
            itemY += itemHeights[i];
        }
    }

    /**
     * The frame and icons are always drawn; the items are drawn only in the interactive state.
     */
    public final void paint(Graphics canvas, boolean skipFont) {
        BitmapFont.selectFont("fcont");
        BitmapFont.setPalette(
                new int[] {0, -16777216, -16711936, -16777216});
        super.drawItem(canvas);
        BitmapFont.setClip(contentX, contentTop, contentWidth, contentHeight);
        if (state == 3) {
            paintItems(canvas);
        }
        drawIcons(canvas);
    }

    /**
     * Confirm keys finish only while interactive with an item selected. Key 7 cancels, if allowed,
     * by setting selected to -1. Up and down only set flags for updateSelection.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case 5:
            case 6:
            case Canvas.KEY_NUM5: {
                if (state == 3 && selected >= 0) {
                    finished = true;
                    break;
                }
                break;
            }
            case 7: {
                if (state == 3 && cancelable) {
                    finished = true;
                    selected = -1;
                    return;
                }
                break;
            }
            case Canvas.KEY_NUM2:
            case 12288: {
                upPressed = true;
                return;
            }
            case Canvas.KEY_NUM8:
            case 16384: {
                downPressed = true;
            }
        }
    }

    public final void keyReleased(int keyCode) {
    }

    @Override
    public final void onHide() {
        // Pending moves are dropped so a press made before hiding is not applied later.
        upPressed = false;
        downPressed = false;
    }

}
