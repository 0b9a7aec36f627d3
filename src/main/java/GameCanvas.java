import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extension of [FullCanvas] to represent the entity of the application in the underyling device: does the interface to the keyboard, the screen painting and the retrieval of device information, mainly. The class keeps a stack of [BaseScreen]s to support the paint and key event dispatching.
 */
public final class GameCanvas extends FullCanvas
{
	/**
	 * The instance of the calling game display: there is only one possible, singleton pattern.
	 */
	private static GameCanvas instance = null;

	/**
	 * The default width of the screen.
	 */
	public static int screenWidth;

	/**
	 * The center position of the horizontal screen dimension.
	 */
	public static int centerX;

	/**
	 * The default height of the screen.
	 */
	public static int screenHeight;

	/**
	 * The center position of the vertical screen dimension.
	 */
	public static int centerY;

	/**
	 * The stack of [BaseScreen]s that receive the paint and key events.
	 */
	private static BaseScreen[] stack;

	/**
	 * The number of [BaseScreen]s in the current stack.
	 */
	private static int stackSize;

	/**
	 * The screen update flag to force the repainting of the canvas and all the entities on its stack.
	 */
	private static boolean dirty;

	/**
	 * The captured shot of the screen.
	 */
	private static Image snapshot;

	/**
	 * The left-origin where the snapshot must be drawn.
	 */
	private static int snapshotX;

	/**
	 * The top-origin where the snapshot must be drawn.
	 */
	private static int snapshotY;

	/**
	 * The indicator of the snapshot state, to support its restore.
	 */
	private static boolean snapshotTaken;

	/**
	 * The flag to indicate that the snapshot must be drawn on the canvas.
	 */
	private static boolean snapshotRequested;

	/**
	 * The indicator that painting is redirected to a buffer which is then drawn rotated.
	 */
	private static boolean rotated;

	/**
	 * The buffered [Image] used to store redirection of the canvas painting when the rotation was set.
	 */
	private static Image rotatedImage;

	/**
	 * The [Graphics] context used to paint on the buffered image when the rotation was set.
	 */
	private static Graphics rotatedGraphics;

	/**
	 * The message of the current modal information to be painted.
	 */
	private static String message;

	// ////////////////////
	// GLOBAL ATTRIBUTE ACCESS METHODS //
	// ////////////////////

	/**
	 * Generate and set as current the display for the calling game.
	 */
	public static final void show()
	{
		if (instance == null)
		{
			instance = new GameCanvas();

			setSize(instance.getWidth(), instance.getHeight());

			rotated = false;

			stack = new BaseScreen[10];
			stackSize = 0;

			snapshot = null;

			snapshotX = 0;
			snapshotY = 0;

			snapshotTaken = false;
			snapshotRequested = false;

			dirty = true;

			rotatedImage = null;
			rotatedGraphics = null;
		}

		Display.getDisplay(AppLink.instance).setCurrent(instance);
	}

	/**
	 * Set the screen dimension related values.
	 */
	private static void setSize(int width, int height)
	{
		screenWidth = width;
		centerX = screenWidth / 2;

		screenHeight = height;
		centerY = screenHeight / 2;
	}

	/**
	 * Push a [BaseScreen] into the stack of the canvas.
	 * @param screen Screen to be pushed into the stack.
	 */
	public static final void push(BaseScreen screen)
	{
		stack[stackSize++] = screen;
	}

	/**
	 * Pop out the upper [BaseScreen] from the stack of the canvas.
	 */
	public static final void pop()
	{
		stack[--stackSize] = null;
	}

	/**
	 * Force the redraw of the whole screen.
	 */
	public static final void refresh()
	{
		instance.repaint();
		instance.serviceRepaints();
	}

	/**
	 * Check the availability of a screen snapshot that can be later restored.
	 * @return A flag indicating whether a snapshot is available or not.
	 */
	public static final boolean hasSnapshot()
	{
		return snapshot != null;
	}

	/**
	 * Consume the current snapshot of the canvas. After consuming the snapshot, this method will return <CODE>false</CODE> until [resetSnapshot()] is called.
	 * @return A flag indicating whether the snapshot was consumed or not.
	 */
	public static final boolean consumeSnapshot()
	{
		if (hasSnapshot() && snapshotTaken == false)
		{
			snapshotTaken = true;
			return true;
		}

		return false;
	}

	/**
	 * Reset current snapshot flag, so the snapshot can be consumed again.
	 */
	public static final void resetSnapshot()
	{
		snapshotTaken = false;
	}

	// ////////////////
	// MIDP EVENTS //
	// ////////////////

	/**
	 * Handler for the case when the midlet is hidden: notifies the screens in the stack and forces a refresh of the canvas.
	 */
	protected final void hideNotify()
	{
		for (int i = 0; i < stackSize; ++i)
		{
			stack[i].onHide();
		}

		dirty = true;
	}

	/**
	 * Handler for the case when the midlet is returned to the screen.
	 */
	protected final void showNotify()
	{
	}

	// ///////////////////
	// MODAL INFORMATION //
	// ///////////////////

	/**
	 * Show a message on screen and pause the execution for a determined time.
	 * @param text The text to show.
	 * @param time The stop time.
	 */
	public static final void showMessage(String text, int time)
	{
		message = text;
		refresh();
		message = null;

		ResourceLoader.sleep(time);
	}

	/**
	 * Repaint the canvas, delegating the event to the active [BaseScreen]s.
	 * @param graphics Graphical context for the canvas.
	 */
	public final synchronized void paint(Graphics graphics)
	{
		try
		{
			Graphics originalGraphics = graphics;

			if (rotated)
			{
				graphics = rotatedGraphics;
			}

			graphics.setClip(0, 0, screenWidth, screenHeight);

			if (snapshot != null && snapshotRequested)
			{
				if (consumeSnapshot())
				{
					graphics.drawImage(snapshot, snapshotX, snapshotY, Graphics.TOP | Graphics.LEFT);

					snapshotX = 0;
					snapshotY = 0;

					resetSnapshot();
				}
			}

			for (int index = 0; index < stackSize; ++index)
			{
				if (stack[index].isActive() == true)
				{
					stack[index].paint(graphics, dirty);
				}
			}

			if (rotated)
			{
				DirectGraphics direct;
				direct = DirectUtils.getDirectGraphics(originalGraphics);

				direct.drawImage(rotatedImage, 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);
			}

			dirty = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (message != null)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, 25);
			graphics.setColor(255);
			graphics.drawString(message, 5, 5, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Delegate the key pressing to the uppermost node in the stack.
	 * @param keyCode The code representing the activated key.
	 */
	public final synchronized void keyPressed(int keyCode)
	{
		try
		{
			if (stackSize > 0 && stack[stackSize - 1].isActive())
			{
				stack[stackSize - 1].keyPressed(mapKey(keyCode));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Delegate the key release to the uppermost node in the stack.
	 * @param keyCode The code representing the activated key.
	 */
	public final synchronized void keyReleased(int keyCode)
	{
		try
		{
			if (stackSize > 0 && stack[stackSize - 1].isActive())
			{
				stack[stackSize - 1].keyReleased(mapKey(keyCode));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Map the device key code to the code used by the screens.
	 * @param keyCode The received key code, possibly negative.
	 * @return The positive key code for the number, star, pound and a few device keys; 12288, 4096, 8192 or 16384 for the up, left, right and down game actions; zero otherwise.
	 */
	private int mapKey(int keyCode)
	{
		int code = (keyCode < 0) ? -keyCode : keyCode;

		switch (code)
		{
			case 5:
			case 8:
			case Canvas.KEY_POUND:
			case Canvas.KEY_STAR:
			case Canvas.KEY_NUM0:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
			case 99:
			{
				return code;
			}

			case 6:
			case 7:
			{
				return code;
			}
		}

		switch (getGameAction(keyCode))
		{
			case Canvas.UP:
			{
				return 12288;
			}

			case Canvas.LEFT:
			{
				return 4096;
			}

			case Canvas.RIGHT:
			{
				return 8192;
			}

			case Canvas.DOWN:
			{
				return 16384;
			}
		}

		if (keyCode == -5)
		{
			return 5;
		}
		else if (keyCode == -6)
		{
			return 6;
		}
		else if (keyCode == -7)
		{
			return 7;
		}

		return 0;
	}
}
