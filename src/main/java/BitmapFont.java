import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Class to handle the strings of the STG files and the bitmap fonts, and to draw strings of text with them. The characters '~' and '^' break the text into lines.
 * @see #currentFont
 */
public final class BitmapFont
{
	/**
	 * Strings loaded from the main STG file, addressable as [block][id].
	 */
	private static String[][] strings;

	/**
	 * Index to the current active font.
	 */
	private static int currentFont = 0;

	/**
	 * The list of available font names, main reference of loaded fonts.
	 */
	private static String[] fontNames = new String[10];

	/**
	 * The [IbsImage] of each font matching the same order in [#fontNames].
	 */
	private static IbsImage[] glyphs = new IbsImage[10];

	/**
	 * The character table of the opened fonts.
	 */
	private static char[][] chars = new char[10][];

	/**
	 * Table of the advances of the characters of the opened fonts: advances are set in the [#loadFont(String, String)] method as the width in pixels of the glyph of the character. The advance of any character can be retrieved by [#getAdvance(char)]. <BR>It is a bidimensional array, addressable as [font][character].
	 */
	private static byte[][] advances = new byte[10][];

	/**
	 * The index reference table of the glyphs of each font. It is an array addressable by character, containing the index of the corresponding glyph or -1 if not found in the font.
	 */
	private static short[][] indices = new short[10][];

	/**
	 * Table of the spacing between letters, or glyphs, in each font, common to any letter in a font.
	 */
	private static int[] letterSpacing = new int[10];

	/**
	 * Table of the spacing between lines of text, common to any character in a font.
	 */
	private static int[] lineSpacing = new int[10];

	/**
	 * The color applied to the text when displaying it, or a negative value for none.
	 */
	private static int[] colors = new int[10];

	/**
	 * The clip for the text.
	 */
	private static boolean clipSet = false;
	private static int clipLeft;
	private static int clipTop;
	private static int clipRight;
	private static int clipBottom;

	/**
	 * The length of the string of text to display.
	 */
	private static int textLength;

	/**
	 * The characters of the text being drawn.
	 */
	private static char[] textChars;

	/**
	 * The line height of the current font.
	 */
	private static int lineHeight;

	// ////////////////////////
	// MAIN RESOURCE HANDLING //
	// ////////////////////////

	/**
	 * Get a string stored in the main STG file.
	 * @param block The block where the string is to retrieve the string from.
	 * @param id An index assigned for each string in the STG file. Each block is independent of the others, so several blocks can map the same index to different strings.
	 * @return The string found in at the [block, id] cell of the values.
	 */
	public static final String getString(int block, int id)
	{
		return strings[block][id];
	}

	/**
	 * Read the strings from the given file, to be used by the calling game.
	 * @param file The path to the STG to be loaded.
	 * @throws Exception If the STG header is not valid, or I/O problems occur while reading the file.
	 */
	public static final void load(String file) throws Exception
	{
		strings = loadStrings(file);
	}

	/**
	 * Load a STG file, returning the strings block.
	 * @param file The name of the STG file to be loaded.
	 * @return The loaded strings block of the STG.
	 * @throws Exception If the STG header is not valid, or I/O problems occur while reading the file.
	 */
	public static final String[][] loadStrings(String file) throws Exception
	{
		DataInputStream input = ResourceLoader.open(file);

		checkHeader(input);

		String[][] matrix = new String[input.readShort()][];

		for (int i = 0; i < matrix.length; ++i)
		{
			matrix[i] = readStringArray(input);
		}

		input.close();

		return matrix;
	}

	/**
	 * Restore the original palette of the glyphs of the current font.
	 */
	public static final void resetGlyphs()
	{
		glyphs[currentFont].selectPalette(0);
	}

	/**
	 * Check if the given input file is a valid STG file.
	 * @param input A reference to an already-opened DataInputStream file.
	 * @throws Exception If the STG header is not valid.
	 */
	public static final void checkHeader(DataInputStream input) throws Exception
	{
		if (input.readByte() != 'S' ||
			input.readByte() != 'T' ||
			input.readByte() != 'G' ||
			input.readByte() != 0 ||
			input.readByte() != 1)
		{
			throw (new Exception("TextTools: Invalid STG format."));
		}
	}

	/**
	 * Read an array of strings from a STG file.
	 * @param input A reference to an already-opened DataInputStream file.
	 * @return The array of strings read from the file.
	 * @throws Exception If I/O errors occur while reading the file.
	 */
	private static String[] readStringArray(DataInputStream input) throws Exception
	{
		String[] strings = new String[input.readShort()];

		for (int i = 0; i < strings.length; ++i)
		{
			strings[i] = input.readUTF();
		}

		return strings;
	}

	/**
	 * Read a specific block of strings from a STG file.
	 * @param file STG file to read from.
	 * @param index Number of the matrix block that is desired to be read.
	 * @return The strings of a specific block read from the file.
	 * @throws Exception If I/O errors occur while reading the file.
	 */
	public static final String[] readStringBlock(String file, int index) throws Exception
	{
		DataInputStream input = ResourceLoader.open(file);
		String[] strings;

		checkHeader(input);

		input.readShort();

		for (int i = 0; i < index; ++i)
		{
			readStringArray(input);
		}

		strings = readStringArray(input);
		input.close();
		return strings;
	}

	// //////////////////////////
	// AUXILIARY FONT HANDLING //
	// //////////////////////////

	/**
	 * Open the font in the file with the path given in the arguments, and store it in the internal fonts bank. The FNT extension will be appended by the method. Nothing is loaded if a font with the same name is already loaded.
	 * @param path The file path of the font.
	 * @param name The name that will have the font inside the library.
	 * @throws Exception If the path does not exist, or any I/O errors occur while reading the file.
	 */
	public static final void loadFont(String path, String name) throws Exception
	{
		int id = -1;
		boolean needsLoad = true;

		for (int i = 0; i < fontNames.length; ++i)
		{
			if (fontNames[i] == null)
			{
				id = i;
				break;
			}
			else
			{
				if (name.equals(fontNames[i]))
				{
					needsLoad = false;
					break;
				}
			}
		}

		if (needsLoad)
		{
			DataInputStream input = ResourceLoader.open((new StringBuffer()).append(path).append(".fnt").toString());

			chars[id] = new char[input.readShort()];

			letterSpacing[id] = input.readByte();
			lineSpacing[id] = input.readByte();

			for (int i = 0; i < chars[id].length; ++i)
			{
				chars[id][i] = input.readChar();
			}

			glyphs[id] = new IbsImage(input);

			input.close();

			advances[id] = new byte[65536];

			indices[id] = new short[65536];

			for (int i = 0; i < 65536; ++i)
			{
				indices[id][i] = -1;
			}

			for (int i = (chars[id].length); --i >= 0;)
			{
				advances[id][chars[id][i]] = (byte) glyphs[id].getFrameWidth(i);
				indices[id][chars[id][i]] = (short) (i);
			}

			colors[id] = -1;
			fontNames[id] = name;
		}
	}

	/**
	 * Open the bitmap font with the given path, using the path as its name.
	 * @param path The file path of the font.
	 * @throws Exception If the path does not exist, or any I/O errors occur while reading the file.
	 */
	public static final void loadFontByName(String path) throws Exception
	{
		loadFont(path, path);
	}

	/**
	 * Activate the specified font. Further operations apply to the font specified by this method: drawing, measuring, etc.
	 * @param name The name of the font to be activated.
	 */
	public static final void selectFont(String name)
	{
		for (int i = 0; i < fontNames.length; ++i)
		{
			if (fontNames[i] != null &&
				fontNames[i].equals(name) == true)
			{
				currentFont = i;
				return;
			}
		}
	}

	/**
	 * Acquire the given color to paint in a future text drawing.
	 * @param color The color to paint the font.
	 */
	public static final void setColor(int color)
	{
		colors[currentFont] = color;
	}

	/**
	 * Replace the color palette of the glyphs of the current font by the given ARGB values.
	 * @param palette The ARGB values to be applied to the palette.
	 */
	public static final void setPalette(int[] palette)
	{
		glyphs[currentFont].setPaletteFromArgb(palette);
	}

	/**
	 * Set the clipping region when display the text in the canvas to deal with larger amounts of text than the actual screen dimensions.
	 * @param left Top left horizontal position of the clip.
	 * @param top Top left vertical position of the clip.
	 * @param width Horizontal length of the clip area.
	 * @param height Vertical length of the clip area.
	 */
	public static final void setClip(int left, int top, int width, int height)
	{
		clipLeft = left;
		clipTop = top;
		clipRight = left + width;
		clipBottom = top + height;

		clipSet = true;
	}

	/**
	 * Set the clipping region for text rendering to the full screen.
	 */
	public static final void resetClip()
	{
		setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Draw a string of text taken from the STG resource, using the active font ([#selectFont(String)]) and the alignment options as in [#drawText(Graphics, int, int, int, String)].
	 * @param graphics The graphical context to paint the text.
	 * @param x Horizontal position of the text.
	 * @param y Vertical position of the text.
	 * @param align The options for the text alignment.
	 * @param block Block containing the desired string in the STG resource.
	 * @param id ID of the string in the STG resource.
	 * @see #getString(int, int)
	 */
	public static final void drawTextAt(Graphics graphics, int x, int y, int align, int block, int id)
	{
		drawText(graphics, x, y, align, getString(block, id));
	}

	/**
	 * Draw a string of text with the active font ([#selectFont(String)]) in the position given by the two first arguments. The alignment flags are only honoured together with a set top byte (0xff000000): vertical center and bottom shift the whole text block up, horizontal center and right align each line around the x position.
	 * @param graphics The graphical context to paint the text.
	 * @param x Horizontal position of the text.
	 * @param y Vertical position of the text.
	 * @param align The options for the text alignment.
	 * @param text The text to be drawn, with '~' or '^' as line breaks.
	 */
	public static final void drawText(Graphics graphics, int x, int y, int align, String text)
	{
		if (text.length() == 0)
		{
			return;
		}

		if (clipSet == false)
		{
			resetClip();
		}

		textChars = text.toCharArray();
		textLength = textChars.length;
		lineHeight = getGlyphHeight();

		int newY = y;
		int currentLineSpacing = lineSpacing[currentFont];

		if ((align & (0xff000000 | Graphics.VCENTER)) == (0xff000000 | Graphics.VCENTER))
		{
			newY -= measureCharLines(textChars) / 2;
		}
		else if ((align & (0xff000000 | Graphics.BOTTOM)) == (0xff000000 | Graphics.BOTTOM))
		{
			newY -= measureCharLines(textChars);
		}

		if (colors[currentFont] >= 0)
		{
			graphics.setColor(colors[currentFont]);
		}

		graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);

		int lineStart = 0;
		boolean lastLine = false;

		boolean drawField = ((align & (0xff000000 | Graphics.HCENTER)) == (0xff000000 | Graphics.HCENTER)) ||
							((align & (0xff000000 | Graphics.RIGHT)) == (0xff000000 | Graphics.RIGHT));

		int charSpacing = letterSpacing[currentFont];

		while (newY <= clipBottom)
		{
			int lineCount = 0;
			int lineWidth = 0;

			do
			{
				char ch = textChars[lineStart + lineCount];

				if (lineStart + lineCount == textLength - 1)
				{
					lastLine = true;
				}

				if (ch == '~' || ch == '^')
				{
					break;
				}

				if (drawField)
				{
					lineWidth += advances[currentFont][ch] + charSpacing;
				}

				++lineCount;
			}
			while (!lastLine);

			if (lineCount > 0 && newY + lineHeight >= clipTop)
			{
				int newX = x;
				lineWidth -= charSpacing;

				if (drawField)
				{
					if ((align & (0xff000000 | Graphics.HCENTER)) == (0xff000000 | Graphics.HCENTER))
					{
						newX -= lineWidth / 2;
					}
					else if ((align & (0xff000000 | Graphics.RIGHT)) == (0xff000000 | Graphics.RIGHT))
					{
						newX -= lineWidth;
					}
				}

				drawChars(graphics, newX, newY, lineStart, lineCount);
			}

			lineStart += lineCount + 1;

			newY += lineHeight + currentLineSpacing;

			if (lastLine)
			{
				break;
			}
		}

		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Draw a given amount of characters from the text buffer to the screen, using the current font, starting at the indicated character index.
	 * @param graphics The graphical context to paint the text.
	 * @param x Initial horizontal position of the text block.
	 * @param y Initial vertical position of the text block.
	 * @param startId Starting index of the text to be printed.
	 * @param maxDisplayLineId Number of characters to be printed.
	 */
	private static void drawChars(Graphics graphics, int x, int y, int startId, int maxDisplayLineId)
	{
		IbsImage ibsImage = glyphs[currentFont];

		int charSpacing = letterSpacing[currentFont];
		int currentFontColor = colors[currentFont];
		int imageHeight = getGlyphHeight();

		for (int i = startId; i < startId + maxDisplayLineId; ++i)
		{
			char ch = textChars[i];

			int advance = advances[currentFont][ch];

			if (x >= clipLeft)
			{
				if (x > clipRight)
				{
					break;
				}

				short index = indices[currentFont][ch];

				if (index >= 0)
				{
					if (currentFontColor >= 0)
					{
						graphics.fillRect(x, y, advance, imageHeight);
					}

					ibsImage.drawFrame(graphics, index, x, y, 0xff000000 | Graphics.TOP | Graphics.LEFT, 0);
				}
			}

			x += advance + charSpacing;
		}
	}

	/**
	 * Determine the width in pixels of the longest line of the given text string. Newline characters break the text in logical lines.
	 * @param text The text string to be measured.
	 * @return The maximim number of pixels of any of the lines contained in the text.
	 */
	public static final int measureWidth(String text)
	{
		int max = 0;

		int current = 0;
		int i = 0;
		int totalImageWidth = text.length();

		boolean max1 = false;
		boolean max2 = false;

		do
		{
			if (i < totalImageWidth)
			{
				char ch = text.charAt(i++);

				if (ch == '~' || ch == '^')
				{
					max1 = true;
				}
				else
				{
					current += getAdvance(ch) +
								letterSpacing[currentFont];
				}
			}
			else
			{
				max1 = true;
				max2 = true;
			}

			if (max1)
			{
				current -= letterSpacing[currentFont];

				if (current > max)
				{
					max = current;
				}

				current = 0;
				max1 = false;
			}
		}
		while (max2 == false);

		return max;
	}

	/**
	 * Get the height in pixels of the lines of the text, according the current font.
	 * @param text The text whose height must be measured.
	 * @return The height of the text in pixels.
	 */
	public static final int measureHeight(String text)
	{
		return (measureCharLines(text.toCharArray()));
	}

	/**
	 * Return the height in pixels of the lines of the given characters, according the current font.
	 * @param charLines The array of characters whose height must be measured.
	 * @return The number of lines multiplied by the glyph height plus the line spacing.
	 */
	private static int measureCharLines(char[] charLines)
	{
		int count = 0;
		int strLength = charLines.length;

		for (int i = 0; i < strLength; ++i)
		{
			char ch = charLines[i];

			if (ch == '~' || ch == '^')
			{
				++count;
			}
			else if (i == strLength - 1)
			{
				++count;
			}
		}

		count *= (getGlyphHeight() +
					lineSpacing[currentFont]);

		return count;
	}

	/**
	 * Get the advance required by a certain character, using the current font.
	 * @param ch The character that must return the advance.
	 * @return The width in pixels of the glyph of ch, as set by the [#loadFont(String, String)] method.
	 */
	public static final int getAdvance(char ch)
	{
		return advances[currentFont][ch];
	}

	/**
	 * Get the height of the line of the current font.
	 * @return The height of the first glyph of the current font.
	 * @see [IbsImage#getFrameHeight(int)]
	 */
	public static final int getGlyphHeight()
	{
		return glyphs[currentFont].getFrameHeight(0);
	}

	/**
	 * Wrap the given text string to the given number of pixels, replacing spaces by the newline character ('^').
	 * @param text The text to be broken to new lines.
	 * @param width The maximum width in pixels of the text window.
	 * @return The reformated string with newlines inserted to fit the number of pixels in the text window.
	 */
	public static final String wrapText(String text, int width)
	{
		char[] str = text.toCharArray();
		int lastSpaceId = -1;
		int current = 0;
		int charSpacing = letterSpacing[currentFont];

		for (int i = 0; i < str.length; ++i)
		{
			char ch = str[i];

			if (ch == '~' || ch == '^')
			{
				lastSpaceId = -1;
				current = 0;
				continue;
			}
			else if (ch == ' ')
			{
				lastSpaceId = i;
			}

			current += advances[currentFont][ch] + charSpacing;

			if (current > width)
			{
				if (lastSpaceId != -1)
				{
					i = lastSpaceId;

					str[lastSpaceId] = '^';

					lastSpaceId = -1;
					current = 0;
				}
			}
		}

		return new String(str);
	}
}
