/*
 * Shows a panel of wrapped text that can scroll and be dismissed. setText wraps and measures the
 * text, then may shrink the panel to fit, recentre it, or turn on scrolling with an arrow margin
 * when the text is taller than the view. runLogic slides the panel in and, unless the box is
 * static, loops every 100 ms applying held up and down keys through updateScroll until a dismiss
 * key arrives. A static box returns after sliding in and is shut later with close. paint draws the
 * text only in state 3, clipped to the view and shifted by scrollOffset.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextBox extends ScrollItem
{
    private String text;
    /**
     * Set by a dismiss key; ends runLogic's loop.
     */
    private boolean dismissRequested;
    /**
     * Pixels of text scrolled past the top, moved one line at a time.
     */
    private int scrollOffset;
    private int textHeight;
    /**
     * Height of one line in font ft, used as the scroll step and as the minimum height.
     */
    private int scrollStep2;
    private int maxScroll;
    private boolean staticDisplay;
    private boolean autoSize;
    /**
     * 1 sliding in, 3 shown, 2 sliding out, 4 closed; text is drawn and keys are handled only in
     * 3.
     */
    private int state;
    public boolean upHeld;
    public boolean downHeld;
    public boolean hasMoreBelow;
    public boolean hasMoreAbove;
    /**
     * Six pixels below the content top when scrollable, leaving room for the upper arrow.
     */
    private int textTop;
    private int visibleHeight;
    
    public TextBox() {
        this(" ", null, GameCanvas.screenWidth, 10, false);
    }
    
    /**
     * Builds the box in font ft; any failure is printed and leaves the box partly set up.
     */
    public TextBox(final String text, final String label, final int contentWidth, final int height, final boolean autoSize) {
        super();
        try {
            this.autoSize = autoSize;
            this.label = label;
            this.hasMoreBelow = (this.hasMoreAbove = false);
            BitmapFont.selectFont("ft");
            this.contentHeight = (this.scrollStep2 = BitmapFont.measureHeight(" "));
            this.setBounds(0, 0, contentWidth, height);
            this.setText(text, false);
        }
        catch (Exception exc) {
            System.out.println("ERROR InfoScreen: creando UIWindow");
            exc.printStackTrace();
        }
    }
    
    public TextBox(final String text, final String label, final int x, final int y, final int contentWidth, final int height, final boolean autoSize) {
        this(text, label, contentWidth, height, autoSize);
        this.setPosition(x, y);
    }
    
    public TextBox(final String text, final String label) {
        // Limits the box to the screen less a 5-pixel margin on each side, auto-sizes it to the
        // text and centres it.
        this(text, label, 5, 5, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 10, true);
        this.setPosition(GameCanvas.centerX - this.itemWidth / 2, GameCanvas.centerY - this.itemHeight / 2);
    }
    
    public final int getState() {
        return this.state;
    }
    
    public final void setStaticDisplay(final boolean staticDisplay) {
        this.staticDisplay = staticDisplay;
    }
    
    /**
     * Wraps to ten pixels less than the content width, resets scrolling and floors both heights at
     * one line.
     */
    public final void setText(final String s, final boolean fitToText) throws Exception {
        this.text = BitmapFont.wrapText(s, this.contentWidth - 10);
        this.textHeight = BitmapFont.measureHeight(this.text);
        this.scrollOffset = 0;
        final int measureWidth = BitmapFont.measureWidth(this.text);
        this.visibleHeight = this.contentHeight;
        if (this.textHeight < this.scrollStep2) {
            this.textHeight = this.scrollStep2;
        }
        if (this.visibleHeight < this.scrollStep2) {
            this.visibleHeight = this.scrollStep2 + 2;
        }
        // autoSize shrinks the box to the text's height and to its width plus five pixels.
        if (this.autoSize) {
            if (this.textHeight < this.visibleHeight) {
                this.visibleHeight = this.textHeight;
                this.contentHeight = this.visibleHeight;
            }
            if (measureWidth < this.contentWidth) {
                this.contentWidth = measureWidth + 5;
            }
            this.measure();
        }
        if (fitToText) {
            this.contentHeight = this.textHeight;
            this.measure();
            this.setPosition(GameCanvas.centerX - this.itemWidth / 2, GameCanvas.centerY - this.itemHeight / 2);
            this.visibleHeight = this.contentHeight;
        }
        // Text still taller than the view turns on scrolling and gives 12 pixels to the arrows;
        // e.g. 100 pixels of text in 60 of content gives visibleHeight 48 and maxScroll 52.
        if (this.textHeight > this.visibleHeight) {
            this.measure();
            this.setPosition(GameCanvas.centerX - this.itemWidth / 2, GameCanvas.centerY - this.itemHeight / 2);
            this.visibleHeight = this.contentHeight - 12;
            this.scrollable = true;
            this.scrollTotal = this.textHeight;
            this.scrollPosition = this.visibleHeight;
            this.scrollStep = 0;
            this.maxScroll = this.scrollTotal - this.scrollPosition;
        }
    }
    
    @Override
    public final void setPosition(final int x, final int y) {
        super.setPosition(x, y);
        this.textTop = this.contentTop + (this.scrollable ? 6 : 0);
    }
    
    @Override
    public final void runLogic() {
        this.active = true;
        this.state = 1;
        this.slideIn();
        this.state = 3;
        // A static box returns here in state 3 and stays shown until close is called.
        if (!this.staticDisplay) {
            do {
                ResourceLoader.startTimer();
                this.updateScroll();
                this.flushScreen();
                ResourceLoader.waitFrame(100);
            } while (!this.dismissRequested);
            this.state = 2;
            this.slideOut();
            this.active = false;
        }
    }
    
    public final void close() {
        this.state = 2;
        this.slideOut();
        this.state = 4;
        this.active = false;
    }
    
    /**
     * Up moves back one line and stops at 0; down moves on only while the remaining text is taller
     * than the view; e.g. text 100, view 48 and step 12 go 0, 12, 24, 36, 48, 60, where 40 remains
     * and scrolling stops.
     */
    public final void updateScroll() {
        if (this.upHeld) {
            this.scrollOffset -= this.scrollStep2;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        }
        final int remaining = -this.scrollOffset + this.textHeight;
        if (this.downHeld && remaining > this.visibleHeight) {
            this.scrollOffset += this.scrollStep2;
        }
        if (this.scrollOffset > 0) {
            this.hasMoreAbove = true;
        }
        else {
            this.hasMoreAbove = false;
        }
        if (remaining > this.visibleHeight) {
            this.hasMoreBelow = true;
        }
        else {
            this.hasMoreBelow = false;
        }
        // The last step can overshoot maxScroll, so the base class gets the smaller value, e.g. 60
        // capped to 52.
        this.scrollStep = Math.min(this.maxScroll, this.scrollOffset);
    }
    
    @Override
    public final void paint(final Graphics g, final boolean fullPaint) {
        BitmapFont.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        super.drawItem(g);
        if (this.state == 3) {
            BitmapFont.selectFont("ft");
            BitmapFont.setColor(5842944);
            BitmapFont.setClip(this.contentX, this.textTop, this.contentWidth, this.visibleHeight);
            BitmapFont.drawText(g, this.contentX + this.contentWidth / 2 + 1, this.textTop - this.scrollOffset, -16777199, this.text);
            this.drawIcons(g);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (this.hasMoreAbove) {
                g.setColor(7623450);
                // Six lines of growing width form a small triangle at the top centre, and below at
                // the bottom.
                for (int i = 0; i < 6; ++i) {
                    g.drawLine(this.contentX + this.contentWidth / 2 - i, this.contentTop - 1 + i, this.contentX + this.contentWidth / 2 + i, this.contentTop - 1 + i);
                }
            }
            if (this.hasMoreBelow) {
                g.setColor(7623450);
                for (int i = 0; i < 6; ++i) {
                    g.drawLine(this.contentX + this.contentWidth / 2 - i, this.contentTop + this.contentHeight - i, this.contentX + this.contentWidth / 2 + i, this.contentTop + this.contentHeight - i);
                }
            }
        }
    }
    
    @Override
    public final void keyPressed(final int keyCode) {
        if (this.state != 3) {
            return;
        }
        switch (keyCode) {
            case 5:
            case 6:
            case 7:
            case Canvas.KEY_NUM5: {
                this.dismissRequested = true;
                break;
            }
            case Canvas.KEY_NUM2:
            case 12288: {
                this.upHeld = true;
                return;
            }
            case Canvas.KEY_NUM8:
            case 16384: {
                this.downHeld = true;
                return;
            }
            default: {
                break;
            }
        }
    }
    
    @Override
    public final void keyReleased(final int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM2:
            case 12288: {
                this.upHeld = false;
                break;
            }
            case Canvas.KEY_NUM8:
            case 16384: {
                this.downHeld = false;
                return;
            }
            default: {
                break;
            }
        }
    }
}
