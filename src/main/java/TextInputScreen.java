import javax.microedition.lcdui.Graphics;

/**
* 文本输入框   
*/
public final class TextInputScreen extends ScrollItem {
	public TextInputScreen(String szInfo, int nMaxLength, int nInputType) throws Exception {
		TextRenderer.selectFont("fcont");
		prompt = TextRenderer.wrapText(szInfo, (ScreenInfo.width * 4) / 5);
		lineHeight = TextRenderer.textHeight(prompt);
		padding = TextRenderer.lineHeight() * 2 / 3;
		contentWidth = Math.max(TextRenderer.stringWidth(prompt), TextRenderer.charWidth('m') * nMaxLength);
		contentWidth += TextRenderer.charWidth(' ') * 2;
		contentHeight = TextRenderer.textHeight(prompt) + TextRenderer.lineHeight() + padding * 3;
		updateSize();
		// Center the box on screen
		setPosition(ScreenInfo.width - width >> 1, (ScreenInfo.height - height >> 1) + 0);
		setStyle(0);
		setCommandMode(1);
		editor = new TextInput(nInputType == 1 ? 0 : 2, nMaxLength, true);
		state3 = 1;
	}

	public final String getResult() {
		return result;
	}

	public final void showModal() throws Exception {
		if (state3 == 1) {
			state3 = 2;
			active = true;
			show();
			editor.start();
			state3 = 3;
			result = null;
			finished = false;
			do {
				Scheduler.tick();
				if (editor.getText() != null)
					setCommandMode(2);
				else
					setCommandMode(1);
				tick++;
				refresh();
				Scheduler.sleep(100L);
			} while (!finished);
			state3 = 4;
			hide();
			state3 = 1;
		}
	}

	public final void paint(Graphics g, boolean bUnpaintedByBlack) throws Exception {
		TextRenderer.selectFont("ft");
		TextRenderer.setColors(new int[] { 0, -16777216, -16711936, -16777216 });
		super.paint(g);
		switch (state3) {
		case 3: // '\003'
			TextRenderer.drawFrame(x, y, contentWidth, contentHeight);
			TextRenderer.drawString(g, ScreenInfo.centerX, y + padding, -16777199, prompt);
			paintEditor(g);
			paintSoftKeys(g);
			break;
		}
	}

	private void paintEditor(Graphics g) throws Exception {
		String szText = editor.getText();
		int nCurPos = editor.getCursor();
		int nCusorX = ScreenInfo.centerX;
		int nCursorHeight = TextRenderer.lineHeight();
		int nCursorY = y + lineHeight + padding * 2;
		if (szText != null) {
			nCusorX = (nCusorX - TextRenderer.stringWidth(szText) / 2) + TextRenderer.stringWidth(szText.substring(0, nCurPos));
			TextRenderer.drawString(g, ScreenInfo.centerX, nCursorY, -16777199, szText);
		}
		// Blinking cursor: visible 3 of every 5 ticks
		if (tick % 5 < 3) {
			g.setColor(0xffffff);
			if (editor.isPending()) {
				int nCursorWidth = TextRenderer.charWidth(szText.charAt(nCurPos - 1));
				g.fillRect(nCusorX - nCursorWidth, nCursorY + nCursorHeight, nCursorWidth, 1);
			} else {
				g.fillRect(nCusorX, nCursorY, 1, nCursorHeight);
			}
		}
	}

	public final void keyPressed(int keyCode) {
		if (state3 == 3)
			switch (keyCode) {
				case 5 : // '\005'
				case 6 : // '\006'
					result = editor.getText();
					if (result != null)
						finished = true;
					break;

				case 7 : // '\007'
					if (editor.getText() == null) {
						result = null;
						finished = true;
					} else
						editor.keyPressed(keyCode);
					break;
				case 99 : // 'c'
					result = null;
					finished = true;
					break;
				default :
					editor.keyPressed(keyCode);
					break;
			}
	}

	public final void keyReleased(int keyCode) throws Exception {
		editor.keyReleased(keyCode);
	}

	

	private int state3;
	private TextInput editor;
	private String result;
	private String prompt;
	private int lineHeight;
	private int padding;
	private int tick;
	private boolean finished;
}
