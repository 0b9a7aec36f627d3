/*
 * Lays out and draws a bordered panel with an optional text label above its content, an optional
 * scrollbar on the right, and up to three icons along the bottom of the screen. One of measure,
 * setSize or setBounds must run first. Each loads the images on first use, reads border
 * thicknesses from frames of borderSprite, derives item and content sizes and sets state 2.
 * slideIn and slideOut then block while repainting through flushScreen, and drawItem reads state
 * and slideTimer to draw the panel growing from, or shrinking to, its center.
 */
import javax.microedition.lcdui.Graphics;

public abstract class ScrollItem extends BaseScreen {

        /**
         * 0 until sized, 2 when fully shown, 1 while sliding in and 3 while sliding out. The slide
         * methods and drawIcons act only in state 2.
         */
        private int state;
    protected int backColor = 0xbb7733;
	private IbsImage borderSprite;
	private int borderLeft, borderRight, arrowSize;
	private int borderTop, borderBottom, labelGap;
	protected String label;
	protected String fontName = "fcont";
    /**
     * contentTop is the content's top edge on screen.
     */
    protected int labelY, labelHeight, contentWidth, contentHeight, itemWidth, itemHeight, itemX, itemY, contentX, contentTop;
	protected IbsImage backSprite;
	/**
	 * Frame indexes into backSprite for the bottom-left, bottom-center and bottom-right icons; -1
	 * draws nothing.
	 */
	protected int leftIndex = -1, centerIndex = -1, rightIndex = -1;
	protected boolean scrollable;
	/**
	 * Scrollbar inputs. drawPanel divides by scrollTotal and by scrollTotal - scrollPosition,
	 * so neither may be 0 on a scrollable item.
	 */
	protected int scrollTotal, scrollPosition, scrollStep;
	protected FrameTimer animTimer = new FrameTimer();
	private FrameTimer slideTimer = new FrameTimer();
	private int animDuration;

    protected ScrollItem() {
    }

	/**
	 * Sizes the item from contentWidth and contentHeight. For example, content 100 wide with borders of
	 * 8 and 8 and a 6-pixel arrow on a scrollable item gives itemWidth 122. A label adds the
	 * font's glyph height plus labelGap to itemHeight.
	 */
	protected final void measure() throws Exception {
		if (this.borderSprite == null || this.backSprite == null) {
			this.borderSprite = ResourceLoader.loadImage("wb.is");
			this.backSprite = ResourceLoader.loadImage("bl.is");
		}
		this.borderLeft = this.borderSprite.getFrameWidth(0);
		this.borderRight = this.borderSprite.getFrameWidth(1);
		// The arrow width is the wider of frames 9 and 10, the two frames drawPanel tiles down
		// the right edge.
		this.arrowSize = Math.max(this.borderSprite.getFrameWidth(9), this.borderSprite.getFrameWidth(10));
		this.borderTop = this.borderSprite.getFrameHeight(0);
		this.borderBottom = this.borderSprite.getFrameHeight(2);
		this.labelGap = this.borderSprite.getFrameHeight(8);
		itemWidth = this.contentWidth + this.borderLeft + this.borderRight;
		itemHeight = this.contentHeight + this.borderTop + this.borderBottom;
		if (this.label != null) {
			BitmapFont.selectFont(this.fontName);
			labelHeight = BitmapFont.getGlyphHeight();
			itemHeight += labelHeight + this.labelGap;
		}
		if (this.scrollable) itemWidth += this.arrowSize;
		state = 2;
	}

	/**
	 * Takes the outer width and the content height. contentWidth is what remains inside the side
	 * borders, less arrowSize on a scrollable item. The label height here comes from
	 * BitmapFont.measureHeight(label) + 2.
	 */
	protected final void setSize(int width, int height) throws Exception {
		if (this.borderSprite == null || this.backSprite == null) {
			this.borderSprite = ResourceLoader.loadImage("wb.is");
			this.backSprite = ResourceLoader.loadImage("bl.is");
		}
		this.borderLeft = this.borderSprite.getFrameWidth(0);
		this.borderRight = this.borderSprite.getFrameWidth(1);
		this.arrowSize = Math.max(this.borderSprite.getFrameWidth(9), this.borderSprite.getFrameWidth(10));
		this.borderTop = this.borderSprite.getFrameHeight(0);
		this.borderBottom = this.borderSprite.getFrameHeight(2);
		this.labelGap = this.borderSprite.getFrameHeight(8);
		itemWidth = width;
		this.contentHeight = height;
		this.contentWidth = itemWidth - this.borderLeft - this.borderRight;
		itemHeight = this.contentHeight + this.borderTop + this.borderBottom;
		if (this.label != null) {
			BitmapFont.selectFont(this.fontName);
			labelHeight = BitmapFont.measureHeight(this.label) + 2;
			itemHeight += labelHeight + this.labelGap;
		}
		if (this.scrollable) this.contentWidth -= this.arrowSize;
		state = 2;
	}

	/**
	 * Takes the full rectangle and derives the content area from it. A label takes labelHeight
	 * and labelGap from it, and contentWidth always leaves room for the arrow.
	 */
	protected final void setBounds(int x, int y, int width, int height) throws Exception {
		if (this.borderSprite == null || this.backSprite == null) {
			this.borderSprite = ResourceLoader.loadImage("wb.is");
			this.backSprite = ResourceLoader.loadImage("bl.is");
		}
		this.borderLeft = this.borderSprite.getFrameWidth(0);
		this.borderRight = this.borderSprite.getFrameWidth(1);
		this.arrowSize = Math.max(this.borderSprite.getFrameWidth(9), this.borderSprite.getFrameWidth(10));
		this.borderTop = this.borderSprite.getFrameHeight(0);
		this.borderBottom = this.borderSprite.getFrameHeight(2);
		this.labelGap = this.borderSprite.getFrameHeight(8);
		itemWidth = width;
		itemHeight = height;
		if (this.label != null) {
			BitmapFont.selectFont(this.fontName);
			labelHeight = BitmapFont.measureHeight(this.label) + 2;
		}
		contentHeight = itemHeight - this.borderTop - this.borderBottom - (this.label != null ? labelHeight + this.labelGap : 0);
		contentWidth = itemWidth - this.borderLeft - this.borderRight - this.arrowSize;
		if (this.scrollable) itemWidth -= this.arrowSize;
		setPosition(x, y);
		state = 2;
	}

    /**
     * Moves the item without resizing. Content starts inside the left and top borders, and a label
     * takes the top of that area, pushing contentTop down by labelHeight + labelGap.
     */
    protected void setPosition(int x, int y) {
        itemX = x;
        contentX = itemX + borderLeft;
        itemY = y;
        contentTop = itemY + borderTop;
        if (label != null) {
            labelY = contentTop;
            contentTop += labelHeight + labelGap;
        }
	}

	/**
	 * Repaints only when the value changes and the screen is active.
	 */
	protected final void setLeftIndex(int value) {
		if (value != this.leftIndex) {
			this.leftIndex = value;
			if (this.active) this.flushScreen();
		}
	}

	protected final void setRightIndex(int value) {
		if (value != this.rightIndex) {
			this.rightIndex = value;
			if (this.active) this.flushScreen();
		}
	}

	/**
	 * Runs the whole animation synchronously and returns in state 2. An item not in state 2 is
	 * ignored.
	 */
	protected final void slideIn() {
        if (state == 2) {
		} else return;
		state = 1;
		animate();
		state = 2;
	}

	protected final void slideOut() {
        if (state == 2) {
		} else return;
		state = 3;
		animate();
		state = 2;
	}

	/**
	 * The duration in milliseconds scales with width relative to half the screen: itemWidth 200
	 * with centerX 120 gives 291. The do-while repaints at least once, pacing frames with
	 * animTimer, until slideTimer passes the duration. drawItem divides by animDuration, so it
	 * must come out above 0.
	 */
	private void animate() {
		animDuration = itemWidth * 175 / GameCanvas.centerX;
		slideTimer.start();
		do {
			animTimer.start();
			flushScreen();
			animTimer.waitRemaining(10L);
		} while (slideTimer.elapsedMillis() < animDuration);
	}

	protected final void drawItem(Graphics gc) {
		switch (state) {
			case 1: {
				// establishing from center to edges of scroll
				int currentWidth = Math.min(slideTimer.elapsedMillis(), animDuration);
				// Width grows linearly: with duration 300 and 150 ms elapsed, an itemWidth of 200
				// draws 100. Elapsed time is capped, so the last frame is exactly itemWidth.
				currentWidth = itemWidth * currentWidth / animDuration;
				drawPanel(gc, currentWidth, itemHeight);
				break;
			}
			case 2: {
				// normal, fully displayed scroll bar
				drawPanel(gc, itemWidth, itemHeight);
				break;
			}
			case 3: {
				// disappearing, edges to center scroll
				int currentWidth = Math.min(slideTimer.elapsedMillis(), animDuration);
				// Mirror of sliding in: at 225 of 300 ms, 200 - 150 = 50.
				currentWidth = itemWidth - itemWidth * currentWidth / animDuration;
				drawPanel(gc, currentWidth, itemHeight);
			}
		}
	}

	private void drawPanel(Graphics gc, int width, int height) {
		// Subtracts the fixed border overhead from the requested size, leaving the fill area.
		// During slides it can go negative, and nothing is drawn then.
		int middleWidth = width - (itemWidth - contentWidth - (scrollable ? arrowSize : 0));
		int middleHeight = height - (itemHeight - contentHeight - (label != null ? labelHeight + labelGap : 0));
		if (middleWidth < 0 || middleHeight < 0) return;
		// Centering the smaller box inside the full one makes the panel open from its middle.
		int middleX = itemX + (itemWidth - width) / 2;
		int middleY = itemY + (itemHeight - height) / 2;
		// leftY ends up at the top of the bottom border row.
		int leftY = middleY;
		leftY += borderTop + middleHeight;
		// The scrollbar and label appear only at full size, never mid-slide.
		boolean rightScrollVisible = scrollable && (width == itemWidth && height == itemHeight);
		boolean labelVisible = label != null && (width == itemWidth && height == itemHeight);
		// background
        gc.setColor(backColor);
        gc.fillRect(middleX + borderLeft, middleY + borderTop, middleWidth, middleHeight);
		// corners (four of them)
		borderSprite.drawFrame(gc, 0, middleX, middleY, 0xFF000000 | Graphics.TOP | Graphics.LEFT, 0);
		borderSprite.drawFrame(gc, 1, middleX + borderLeft + middleWidth, middleY, 0xFF000000 | Graphics.TOP | Graphics.LEFT, 0);
		borderSprite.drawFrame(gc, 2, middleX, leftY, 0xFF000000 | Graphics.TOP | Graphics.LEFT, 0);
		borderSprite.drawFrame(gc, 3, middleX + borderLeft + middleWidth, leftY, 0xFF000000 | Graphics.TOP | Graphics.LEFT, 0);
		// middle horizontal borders
		gc.setClip(middleX + borderLeft, 0, middleWidth, GameCanvas.screenHeight);
		// Edges are tiled frame by frame, and the clip keeps the last tile from spilling past the
		// corner.
		for (int i = middleX + borderLeft, j = borderSprite.getFrameWidth(6), n = i + middleWidth; i < n; i += j) {
			borderSprite.drawFrame(gc, 6, i, middleY, 0xFF000000 | Graphics.TOP | Graphics.LEFT, 0);
			borderSprite.drawFrame(gc, 7, i, leftY, 0xFF000000 | Graphics.TOP | Graphics.LEFT, 0);
			if (labelVisible) borderSprite.drawFrame(gc, 8, i, middleY + borderTop + labelHeight, 0xFF000000 | Graphics.TOP | Graphics.LEFT, 0);
		}
		// middle vertical borders
		gc.setClip(0, middleY + borderTop, GameCanvas.screenWidth, middleHeight);
		for (int i = middleY + borderTop, j = borderSprite.getFrameHeight(4), n = leftY; i < n; i += j) {
			borderSprite.drawFrame(gc, 4, middleX, i, 0xFF000000 | Graphics.TOP | Graphics.LEFT, 0);
			borderSprite.drawFrame(gc, 5, middleX + borderLeft + middleWidth, i, 0xFF000000 | Graphics.TOP | Graphics.LEFT, 0);
		}
		// scrollbar
		if (rightScrollVisible) {
			int itemTop = middleY + borderTop + (labelVisible ? labelHeight + labelGap : 0);
			// A local track height that shadows the field: the area below the label.
			int itemHeight = middleHeight - (labelVisible ? labelHeight + labelGap : 0);
			int scrollBarX = middleX + borderLeft + middleWidth;
			int scrollStripY = itemTop;
			gc.setClip(0, itemTop, GameCanvas.screenWidth, itemHeight);
			for (int i = scrollStripY, j = borderSprite.getFrameHeight(9); i < leftY; i += j) {
				borderSprite.drawFrame(gc, 9, scrollBarX, i, 0xFF000000 | Graphics.TOP | Graphics.RIGHT, 0);
			}
			// Thumb length and offset: with scrollTotal 10, scrollPosition 4 and a 100-pixel
			// track, the thumb is 40 long. scrollStep 3 then shifts it down by 3 * 60 / 6 = 30.
			int scrollHeight = scrollPosition * itemHeight / scrollTotal;
			itemTop += scrollStep * (itemHeight - scrollHeight) / (scrollTotal - scrollPosition);
			gc.setClip(0, itemTop, GameCanvas.screenWidth, scrollHeight);
			for (int i = itemTop, j = borderSprite.getFrameHeight(10), n = itemTop + scrollHeight; i < n; i += j) {
				borderSprite.drawFrame(gc, 10, scrollBarX, i, 0xFF000000 | Graphics.TOP | Graphics.RIGHT, 0);
			}
		}
		// Restores the full-screen clip so later drawing is not cut to the last strip.
		gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// label
		if (labelVisible && state == 2) {
			BitmapFont.setClip(contentX, labelY, GameCanvas.screenWidth, labelHeight);
			BitmapFont.selectFont(fontName);
			BitmapFont.drawText(gc, contentX + contentWidth / 2, labelY, 0xFF000000 | Graphics.TOP | Graphics.HCENTER, label);
		}
	}

	/**
	 * Icons sit at the screen's bottom-left, bottom-center and bottom-right, and are drawn only
	 * when the item is fully shown.
	 */
	protected final void drawIcons(Graphics gc) {
		if (state == 2) {
		} else return;
		if (backSprite == null) return;
		if (leftIndex != -1) backSprite.drawFrame(gc, leftIndex, 0, GameCanvas.screenHeight, 0xFF000000 | Graphics.BOTTOM | Graphics.LEFT, 0);
		if (centerIndex != -1) backSprite.drawFrame(gc, centerIndex, GameCanvas.centerX, GameCanvas.screenHeight, 0xFF000000 | Graphics.BOTTOM | Graphics.HCENTER, 0);
		if (rightIndex != -1) backSprite.drawFrame(gc, rightIndex, GameCanvas.screenWidth, GameCanvas.screenHeight, 0xFF000000 | Graphics.BOTTOM | Graphics.RIGHT, 0);
	}

}
