/*
 * Base for modal screens. execute pushes the screen onto GameCanvas, clears active and runs the
 * subclass logic. The finally block pops the screen even when runLogic throws.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
	protected boolean active;

	public final void execute() throws Exception {
		GameCanvas.push(this);

		try {
			active = false;
			runLogic();
		} catch(Exception ex) {
			throw ex;
		} finally {
			GameCanvas.pop();
		}
	}

	protected abstract void runLogic() throws Exception;
	public abstract void paint(Graphics m_g, boolean first) throws Exception;
	public abstract void keyPressed(int key) throws Exception;
	public void keyReleased(int key) throws Exception {}

	public void onHide() {}

	public final boolean isActive() {
		return active;
	}

	protected final void flushScreen() {
		GameCanvas.refresh();
	}
}
