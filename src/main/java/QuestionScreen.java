/*
 * Shows a title across a bar at two thirds of the screen height and two labelled boxes in the
 * bottom corners, and blocks in runLogic until a key gives an answer. runLogic runs 100 ms frames
 * that flush the screen and then call update, which steps the phase: 1 grows the bars by 2 pixels
 * a frame, 3 waits for keyPressed to set answer, 2 shrinks the bars, and 4 ends the loop. paint
 * draws according to the same phase, and the caller reads getAnswer once runLogic returns.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class QuestionScreen extends BaseScreen {
	private FrameTimer timer;
	private byte answer;
	private String title;
	private String leftLabel;
	private String rightLabel;
	/**
	 * Current height of every bar in pixels. It starts at 0 and only moves in steps of 2, so it is
	 * always even.
	 */
	private int barHeight;
	/**
	 * 0 before runLogic, 1 opening, 3 open and waiting, 2 closing, 4 done. Both paint and update
	 * do nothing in 0.
	 */
	private int phase;
	private int targetHeight = 10;

	public QuestionScreen(String title, String leftLabel, String rightLabel) throws Exception {
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		this.title = title;
		answer = 0;
		phase = 0;
		barHeight = 0;
		BitmapFont.selectFont("fb");
		// The bars open to the glyph height of font "fb" plus 4, replacing the default of 10. For
		// example, a 10-pixel glyph gives 14, which is reached after 7 frames of 2 pixels.
		this.targetHeight = BitmapFont.getGlyphHeight() + 4;
	}

	public final void runLogic() throws Exception {
		timer = new FrameTimer();
		active = true;
		phase = 1;

		do {
			timer.start();
			flushScreen();
			update();
			timer.waitRemaining(100L);
		} while(phase != 4);
	}

	public final byte getAnswer() {
		return answer;
	}

	public final void update() {
		switch(phase) {
			case 0:
				return;
			case 1:
				// Growth stops at the first frame that reaches or passes targetHeight, so an odd
				// target such as 15 leaves the bar at 16.
				barHeight += 2;

				if(barHeight >= targetHeight) {
					phase = 3;
					return;
				}

				break;
			case 2:
				// Since the height is even, closing ends at exactly 0.
				barHeight -= 2;

				if(barHeight <= 0) {
					phase = 4;
					// Flushes once more after switching to phase 4, a phase that paint draws
					// nothing for, before runLogic sees phase 4 and returns.
					flushScreen();
					return;
				}

				break;
			case 3:
				// The panel stays open until keyPressed stores an answer. A key pressed while the
				// bars are still opening is kept, so the panel closes as soon as it is fully open.
				if(answer != 0)
					phase = 2;

				return;
			default:
				return;
		}
	}

	public final void paint(Graphics g, boolean first) {
		// Font "fd" and this palette are set on every paint; the constructor used "fb" only to
		// size the bars.
		BitmapFont.selectFont("fd");
		BitmapFont.setPalette(new int[]{0, -8814});
		int labelWidth = 0;

		switch(phase) {
			case 0:
				return;
			case 1:
			case 2:
				g.setColor(15641105);
				// An outer rectangle one pixel larger on each side is drawn first, then the inner
				// colour over it, leaving a 1-pixel frame. The bar stays centred on two thirds of
				// the screen height as barHeight changes.
				g.fillRect(0, GameCanvas.screenHeight * 2 / 3 - barHeight / 2 - 1, GameCanvas.screenWidth, barHeight + 2);
				g.setColor(9331978);
				g.fillRect(0, GameCanvas.screenHeight * 2 / 3 - barHeight / 2, GameCanvas.screenWidth, barHeight);
				// Text is clipped to the inner bar, so while opening or closing only the part of
				// the title inside the current bar shows.
				BitmapFont.setClip(0, GameCanvas.screenHeight * 2 / 3 - barHeight / 2, GameCanvas.screenWidth, barHeight);
				BitmapFont.drawText(g, GameCanvas.centerX, GameCanvas.screenHeight * 2 / 3, -16777213, title);
				// Each label box is as wide as its label plus one space and sits 3 pixels from the
				// bottom and from its side of the screen.
				labelWidth = BitmapFont.measureWidth(new StringBuffer().append(leftLabel).append(" ").toString());
				g.setColor(15641105);
				g.fillRect(2, GameCanvas.screenHeight - barHeight - 1 - 3, labelWidth + 2, barHeight + 2);
				g.setColor(9331978);
				g.fillRect(3, GameCanvas.screenHeight - barHeight - 3, labelWidth, barHeight);
				BitmapFont.setClip(3, GameCanvas.screenHeight - barHeight - 3, labelWidth, barHeight);
				BitmapFont.drawText(g, 6, GameCanvas.screenHeight - 6, -16777180, leftLabel);
				labelWidth = BitmapFont.measureWidth(new StringBuffer().append(rightLabel).append(" ").toString());
				g.setColor(15641105);
				g.fillRect(GameCanvas.screenWidth - 3 - labelWidth, GameCanvas.screenHeight - barHeight - 1 - 3, labelWidth + 2, barHeight + 2);
				g.setColor(9331978);
				g.fillRect(GameCanvas.screenWidth - 2 - labelWidth, GameCanvas.screenHeight - barHeight - 3, labelWidth, barHeight);
				BitmapFont.setClip(GameCanvas.screenWidth - 2 - labelWidth, GameCanvas.screenHeight - barHeight - 3, labelWidth, barHeight);
				BitmapFont.drawText(g, GameCanvas.screenWidth - 6, GameCanvas.screenHeight - 6, -16777176, rightLabel);
				// Restores the full-screen clip so later drawing is not cut to the last label box.
				BitmapFont.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				return;
			// Fully open: the same layout is drawn without clipping, since the bars are at full
			// height.
			case 3:
				g.setColor(15641105);
				g.fillRect(0, GameCanvas.screenHeight * 2 / 3 - barHeight / 2 - 1, GameCanvas.screenWidth, barHeight + 2);
				g.setColor(9331978);
				g.fillRect(0, GameCanvas.screenHeight * 2 / 3 - barHeight / 2, GameCanvas.screenWidth, barHeight);
				BitmapFont.setPalette(new int[]{0, -8814});
				BitmapFont.drawText(g, GameCanvas.centerX, GameCanvas.screenHeight * 2 / 3, -16777213, title);
				labelWidth = BitmapFont.measureWidth(new StringBuffer().append(leftLabel).append(" ").toString());
				g.setColor(15641105);
				g.fillRect(2, GameCanvas.screenHeight - barHeight - 1 - 3, labelWidth + 2, barHeight + 2);
				g.setColor(9331978);
				g.fillRect(3, GameCanvas.screenHeight - barHeight - 3, labelWidth, barHeight);
				BitmapFont.drawText(g, 6, GameCanvas.screenHeight - 6, -16777180, leftLabel);
				labelWidth = BitmapFont.measureWidth(new StringBuffer().append(rightLabel).append(" ").toString());
				g.setColor(15641105);
				g.fillRect(GameCanvas.screenWidth - 3 - labelWidth, GameCanvas.screenHeight - barHeight - 1 - 3, labelWidth + 2, barHeight + 2);
				g.setColor(9331978);
				g.fillRect(GameCanvas.screenWidth - 2 - labelWidth, GameCanvas.screenHeight - barHeight - 3, labelWidth, barHeight);
				BitmapFont.drawText(g, GameCanvas.screenWidth - 6, GameCanvas.screenHeight - 6, -16777176, rightLabel);

			default:
		}
	}

	public final void keyPressed(int code) {
		switch(code) {
			// Keys 6 and * give answer 2, keys 7 and # give answer 1, and any other key leaves the
			// answer as it is.
			case 6:
			case Canvas.KEY_STAR:
				answer = 2;
				return;
			case 7:
			case Canvas.KEY_POUND:
				answer = 1;
				return;
			default:
				return;
		}
	}

	/**
	 * Releases are ignored; the answer is taken on press.
	 */
	public final void keyReleased(int key) {}
}
