/*
 * Shows an optional animation with an optional text box, below the animation or centred without
 * one. A black bar over the animation first shrinks to reveal it, then, after a confirm key, grows
 * back before the screen returns. state runs 0 when built, 1 while revealing, 2 while waiting and
 * 3 while closing. paint, not the loop, moves fade and switches 1 to 2 and 3 to done. checkExit
 * turns a confirm key from keyPressed into the closing state, and runLogic repeats timer, exit
 * check, repaint and frame advance until done.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends BaseScreen {

    private TextBox textBox;
    private Animation animation;

    private boolean loop;
    private boolean done;
    private boolean exitRequested;
    private int frame;

    private int state;

    private String text;
    private int fade;
    private int width;

    /**
     * width is measured at entry 0, part 0 before frame is explicitly reset. If the animation
     * cannot be built, animation stays null and width is 0, so the reveal finishes after one
     * paint.
     */
    public SplashScreen(String animFile, boolean loopAnim, String description) throws Exception {
        state = 0;
        text = description;
        if (animFile != null) {
            try {
                animation = new Animation(animFile, false);
                width = animation.getWidth(0, frame);
            } catch (Exception e) {
                width = 0;
            }
        } else {
            width = 0;
        }
        frame = 0;
        done = false;
        loop = loopAnim;
        if (text != null) {
            textBox = new TextBox(description, null, 3, GameCanvas.centerY,
                    (GameCanvas.screenWidth - 6),
                    GameCanvas.centerY - 10, true);
            textBox.setStaticDisplay(true);
            if (animation != null) {
                textBox.setPosition(GameCanvas.centerX - (textBox.itemWidth / 2),
                        GameCanvas.screenHeight - textBox.itemHeight - 1);
            } else {
                textBox.setPosition(GameCanvas.centerX - (textBox.itemWidth / 2),
                        GameCanvas.centerY - (textBox.itemHeight / 2));
            }
        }
    }

    public final void release() {
        if (animation != null) {
            animation.release();
            animation = null;
        }
    }

    /**
     * Ticks are 10 ms while revealing or closing and 100 ms while waiting for input.
     */
    public final void runLogic() throws Exception {
        active = true;
        state = 1;

        if (textBox != null) {
            textBox.execute();
        }

        do {
            ResourceLoader.startTimer();

            checkExit();

            flushScreen();

            advanceFrame();

            if (state != 1 && state != 3) {
                ResourceLoader.sleep(100);
            } else {
                ResourceLoader.sleep(10);
            }
        } while (!done);

        active = false;
    }

    /**
     * Only the waiting state reacts: a pending exit request starts closing and closes the text
     * box, and the text box scroll is updated on every waiting tick.
     */
    public final void checkExit() {
        if (state == 2) {
            if (exitRequested) {
                state = 3;
                if (textBox != null) textBox.close();
            }
            if (textBox != null) textBox.updateScroll();
        }
    }

    /**
     * Past the last entry, playback wraps to 0 when looping or holds the last one. For example,
     * with 5 entries, frame 5 becomes 0 or 4.
     */
    public final void advanceFrame() {
        if (animation != null) {
            frame++;
            if (frame >= animation.getFrameCount(0)) {
                if (loop) {
                    frame = 0;
                } else {
                    frame = animation.getFrameCount(0) - 1;
                }
            }
        }
    }

    /**
     * Each paint moves fade by a thirtieth of the screen width. For example, with screen width 240
     * and animation width 60, the step is 8, so fade reaches 64 >= 60 after 8 paints and state
     * becomes 2.
     */
    public final void paint(Graphics g, boolean sprite) {

        if (state == 3) {
            fade -= GameCanvas.screenWidth / 30;
            if (fade <= 0) {
                done = true;
            }
        } else if (state == 1) {
            fade += GameCanvas.screenWidth / 30;
            if (fade >= width) {
                state = 2;
            }
        }
        if (animation != null) {
            if (text != null) {
                // With text present, the animation sits near the top, its anchor one pixel below
                // its own height, leaving the bottom for the text box.
                animation.draw(g, 0, frame,
                        GameCanvas.centerX
                        , animation.getHeight(0, frame) + 1, false);
            } else {
                animation.draw(g, 0, frame,
                        GameCanvas.centerX, GameCanvas.centerY
                        + (animation.getHeight(0, frame) / 2), false);
            }
            g.setColor(0x000000);
            // The bar stays centred and is width - fade wide. For example, fade 24 leaves a
            // 36-pixel bar starting 18 pixels left of centre.
            g.fillRect(GameCanvas.centerX - width / 2
                    + fade / 2, 0, width - fade, GameCanvas.screenHeight);
        }

        // The text box is no longer painted once it reports state 4.
        if (text != null && textBox.getState() != 4) {
            textBox.paint(g, sprite);
        }

        g.setColor(0xEECC44);
        g.drawRect(0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1);
    }

    /**
     * Confirm keys only register an exit while waiting. The up and down keys set held flags on the
     * text box that keyReleased clears.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case 5:
            case 6:
            case 7:
            case Canvas.KEY_NUM5: {
                if (state == 2) {
                    exitRequested = true;
                    return;
                }
                break;
            }
            case Canvas.KEY_NUM2:
            case 12288: {
                if (textBox != null) textBox.upHeld = true;
                break;
            }
            case Canvas.KEY_NUM8:
            case 16384: {
                if (textBox != null) textBox.downHeld = true;
                break;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM2:
            case 12288: {
                if (textBox != null) textBox.upHeld = false;
                break;
            }
            case Canvas.KEY_NUM8:
            case 16384: {
                if (textBox != null) textBox.downHeld = false;
                break;
            }
        }
    }
}
