/*
 * Shows a centered modal box with a wrapped prompt and a one-line text editor, and holds the
 * caller inside runLogic until the user confirms or cancels. The constructor sizes and places the
 * box, then runLogic repaints every 100 ms while keyPressed, called from elsewhere, edits the text
 * and sets finished. state moves 1 to 4 and back to 1, and paint draws contents only in state 3.
 * getResult then gives the confirmed text or null.
 */
import javax.microedition.lcdui.Graphics;

/**
* Text input box
*/
public final class TextInputScreen extends ScrollItem {
	public TextInputScreen(String szInfo, int nMaxLength, int nInputType) throws Exception {
		BitmapFont.selectFont("fcont");
		prompt = BitmapFont.wrapText(szInfo, (GameCanvas.screenWidth * 4) / 5);
		lineHeight = BitmapFont.measureHeight(prompt);
		padding = BitmapFont.getGlyphHeight() * 2 / 3;
		// Width fits the wider of the prompt and nMaxLength 'm' advances, e.g. 8 × 6 = 48, and
		// then gains one space on each side.
		contentWidth = Math.max(BitmapFont.measureWidth(prompt), BitmapFont.getAdvance('m') * nMaxLength);
		contentWidth += BitmapFont.getAdvance(' ') * 2;
		// Padding is two thirds of a glyph height, e.g. 12 gives 8, and three paddings are added.
		contentHeight = BitmapFont.measureHeight(prompt) + BitmapFont.getGlyphHeight() + padding * 3;
		measure();
		// Center the box on screen
		setPosition(GameCanvas.screenWidth - itemWidth >> 1, GameCanvas.screenHeight - itemHeight >> 1);
		setRightIndex(1);
		// Input type 1 selects editor mode 0, and any other type selects mode 2.
		editor = new TextInput(nInputType == 1 ? 0 : 2, nMaxLength, true);
		state = 1;
	}

	public final String getResult() {
		return result;
	}

	public final void runLogic() throws Exception {
		if (state == 1) {
			state = 2;
			active = true;
			slideIn();
			editor.clear();
			state = 3;
			result = null;
			finished = false;
			do {
				ResourceLoader.startTimer();
				// The left key shows only when text exists, since confirming with no text does
				// nothing.
				if (editor.getText() != null)
					setLeftIndex(0);
				else
					setLeftIndex(-1);
				tick++;
				flushScreen();
				ResourceLoader.sleep(100L);
			} while (!finished);
			state = 4;
			slideOut();
			state = 1;
		}
	}

	public final void paint(Graphics g, boolean bUnpaintedByBlack) throws Exception {
		BitmapFont.selectFont("fcont");
		BitmapFont.setPalette(new int[] { 0, -16777216, -16711936, -16777216 });
		drawItem(g);
		switch (state) {
		case 3:
			BitmapFont.setClip(itemX, itemY, contentWidth, contentHeight);
			BitmapFont.drawText(g, GameCanvas.centerX, itemY + padding, -16777199, prompt);
			paintEditor(g);
			drawIcons(g);
			break;
		}
	}

	private void paintEditor(Graphics g) throws Exception {
		String szText = editor.getText();
		int nCurPos = editor.getCursor();
		int nCusorX = GameCanvas.centerX;
		int nCursorHeight = BitmapFont.getGlyphHeight();
		int nCursorY = itemY + lineHeight + padding * 2;
		if (szText != null) {
			// The text is centered, so the cursor sits at centre minus half the width plus the
			// prefix width, e.g. 120 − 20 + 10 = 110.
			nCusorX = (nCusorX - BitmapFont.measureWidth(szText) / 2) + BitmapFont.measureWidth(szText.substring(0, nCurPos));
			BitmapFont.drawText(g, GameCanvas.centerX, nCursorY, -16777199, szText);
		}
		// Blinking cursor: visible 3 of every 5 ticks
		if (tick % 5 < 3) {
			g.setColor(0xffffff);
			// While a multi-tap is pending, the last typed character is underlined instead of
			// drawing a bar.
			if (editor.isMultiTapPending()) {
				int nCursorWidth = BitmapFont.getAdvance(szText.charAt(nCurPos - 1));
				g.fillRect(nCusorX - nCursorWidth, nCursorY + nCursorHeight, nCursorWidth, 1);
			} else {
				g.fillRect(nCusorX, nCursorY, 1, nCursorHeight);
			}
		}
	}

	public final void keyPressed(int keyCode) {
		if (state == 3)
			switch (keyCode) {
				case 5 :
				case 6 :
					result = editor.getText();
					if (result != null)
						finished = true;
					break;

				// This key cancels on empty text and otherwise goes to the editor.
				case 7 :
					if (editor.getText() == null) {
						result = null;
						finished = true;
					} else
						editor.pressKey(keyCode);
					break;
				case 99 :
					result = null;
					finished = true;
					break;
				default :
					editor.pressKey(keyCode);
					break;
			}
	}

	public final void keyReleased(int keyCode) throws Exception {
		editor.releaseKey(keyCode);
	}

	

	private int state;
	private TextInput editor;
	private String result;
	private String prompt;
	private int lineHeight;
	private int padding;
	private int tick;
	private boolean finished;
}
