import javax.microedition.lcdui.Canvas;

/**
 * Class that handles character input with many different modes and configurations.
 */
public final class TextInput
{
	/**
	 * Array of predetermined punctuation characters for multi-tap input.
	 */
	private static final char[] punctuation =
	{ '.', ',', '-', (char) 191, '?', (char) 161, '!', '@', ':', '/', '(', ')', '1' };

	/**
	 * Array of arrays for numeric text input.
	 */
	private static final char[][]	numberKeys		= { new char[]
														{ '0' },
														new char[]
														{ '1' },
														new char[]
														{ '2' },
														new char[]
														{ '3' },
														new char[]
														{ '4' },
														new char[]
														{ '5' },
														new char[]
														{ '6' },
														new char[]
														{ '7' },
														new char[]
														{ '8' },
														new char[]
														{ '9' } };

	/**
	 * Array of arrays for non-numeric text input.
	 */
	private static final char[][]	noKeys			= new char[0][];

	/**
	 * Array of arrays for numeric or alphanumeric text input.
	 */
	private static final char[][]	multiTapKeys	=
													{
	{ ' ', '0' },
			punctuation,
			{ 'a', 'b', 'c', (char) 225, '2' },
			{ 'd', 'e', 'f', (char) 233, '3' },
			{ 'g', 'h', 'i', (char) 237, '4' },
			{ 'j', 'k', 'l', '5' },
			{ 'm', 'n', 'o', (char) 243, (char) 241, '6' },
			{ 'p', 'q', 'r', 's', '7' },
			{ 't', 'u', 'v', (char) 250, (char) 252, '8' },
			{ 'w', 'x', 'y', 'z', '9' },
			{ 'A', 'B', 'C', (char) 193, '2' },
			{ 'D', 'E', 'F', (char) 201, '3' },
			{ 'G', 'H', 'I', (char) 205, '4' },
			{ 'J', 'K', 'L', '5' },
			{ 'M', 'N', 'O', (char) 211, (char) 209, '6' },
			{ 'P', 'Q', 'R', 'S', '7' },
			{ 'T', 'U', 'V', (char) 218, '8' },
			{ 'W', 'X', 'Y', 'Z', '9' } };

	/**
	 * Reference to store the current key set for the input.
	 */
	private char[][]					keyTable;

	/**
	 * Size of the text buffer; the text holds at most one character less.
	 */
	private int						maxLength;

	/**
	 * The current text entered by the user.
	 */
	private char[]					text;

	/**
	 * The current position of the cursor for editing.
	 */
	private int						cursor;

	/**
	 * The current accumulated length of the text entered by the user.
	 */
	private int						length;

	/**
	 * Reference to the flag determining that a multitap input is pending, and thus the input cursor cannot be moved right.
	 */
	private boolean					pending;

	/**
	 * Reference to the flag determining that the uppercase letters of the key set are typed.
	 */
	private boolean					shifted;

	/**
	 * Reference to the flag determining that key code 7 deletes characters like key code 8.
	 */
	private boolean					softKeyDeletes;

	/**
	 * Reference to the array of characters permitted for the text input.
	 */
	private char[]					allowedChars;

	/**
	 * Reference to the [FrameTimer] used to measure the time since the last key press, for multi-tap input and long presses.
	 */
	private FrameTimer				timer;

	/**
	 * Create a new text input handler.
	 * @param mode The mode of the input: 0 for numbers, 2 for multi-tap, any other for no characters.
	 * @param maxLen The maximum size of the input.
	 * @param softKeyDeletes A flag indicating whether key code 7 deletes characters, or not.
	 */
	public TextInput(int mode, int maxLen, boolean softKeyDeletes)
	{
		this(mode, maxLen, softKeyDeletes, null);
	}

	/**
	 * Create a new text input handler.
	 * @param mode The mode of the input: 0 for numbers, 2 for multi-tap, any other for no characters.
	 * @param maxLen The maximum size of the input.
	 * @param softKeyDeletes A flag indicating whether key code 7 deletes characters, or not.
	 * @param allowedChars The list of allowed custom characters, or null to allow all.
	 */
	public TextInput(int mode, int maxLen, boolean softKeyDeletes, char[] allowedChars)
	{
		switch (mode)
		{
			case 2:
			{
				keyTable = multiTapKeys;
				break;
			}

			case 0:
			{
				keyTable = numberKeys;
				break;
			}

			default:
			{
				keyTable = noKeys;
				break;
			}
		}

		maxLength = Math.max(maxLen + 1, 1);
		this.softKeyDeletes = softKeyDeletes;
		this.allowedChars = allowedChars;

		timer = new FrameTimer();

		clear();
	}

	/**
	 * Clear the current text.
	 */
	public final synchronized void clear()
	{
		text = new char[maxLength];
		cursor = 0;
		length = 0;
		pending = false;
		shifted = false;
	}

	/**
	 * Get the current text.
	 * @return The text entered by the user, or null if empty.
	 */
	public final synchronized String getText()
	{
		if (length > 0)
		{
			return (new String(text, 0, length));
		}

		return null;
	}

	/**
	 * Get the current cursor position in the text.
	 * @return The position of the cursor for editing.
	 */
	public final synchronized int getCursor()
	{
		return cursor;
	}

	/**
	 * Check if a multi-tap input is pending, for visual cues or cursor movement.
	 * @return A flag indicating whether a key is being pushed to enter a character inline or not.
	 */
	public final synchronized boolean isMultiTapPending()
	{
		if (pending == true &&
			timer.elapsedMillis() < 1000)
		{
			return true;
		}

		return false;
	}

	/**
	 * Process a pressed key.
	 * @param key The number of the key constant that was pressed.
	 */
	public final synchronized void pressKey(int key)
	{
		switch (key)
		{
			case Canvas.KEY_NUM0:
			{
				cycleKey(0);
				break;
			}

			case Canvas.KEY_NUM1:
			{
				cycleKey(1);
				break;
			}

			case Canvas.KEY_NUM2:
			{
				cycleKey(shifted ? 10 : 2);
				break;
			}

			case Canvas.KEY_NUM3:
			{
				cycleKey(shifted ? 11 : 3);
				break;
			}

			case Canvas.KEY_NUM4:
			{
				cycleKey(shifted ? 12 : 4);
				break;
			}

			case Canvas.KEY_NUM5:
			{
				cycleKey(shifted ? 13 : 5);
				break;
			}

			case Canvas.KEY_NUM6:
			{
				cycleKey(shifted ? 14 : 6);
				break;
			}

			case Canvas.KEY_NUM7:
			{
				cycleKey(shifted ? 15 : 7);
				break;
			}

			case Canvas.KEY_NUM8:
			{
				cycleKey(shifted ? 16 : 8);
				break;
			}

			case Canvas.KEY_NUM9:
			{
				cycleKey(shifted ? 17 : 9);
				break;
			}

			default:
			{
				switch (key)
				{
					case 7:
					{
						if (!softKeyDeletes)
						{
							break;
						}
					}

					case 8:
					{
						deleteChar();
						break;
					}

					case Canvas.KEY_POUND:
					{
						handleHash();
						break;
					}

					case 4096:
					{
						moveLeft();
						break;
					}

					case 8192:
					{
						moveRight();
						break;
					}

					default:
					{
						break;
					}
				}

				pending = false;
				break;
			}
		}

		timer.start();
	}

	/**
	 * Process a released key.
	 * @param key The number of the key constant that was released.
	 */
	public final synchronized void releaseKey(int key)
	{
		switch (key)
		{
			case Canvas.KEY_NUM0:
			{
				cycleKeyLong(0);
				break;
			}

			case Canvas.KEY_NUM1:
			{
				cycleKeyLong(1);
				break;
			}

			case Canvas.KEY_NUM2:
			{
				cycleKeyLong(shifted ? 10 : 2);
				break;
			}

			case Canvas.KEY_NUM3:
			{
				cycleKeyLong(shifted ? 11 : 3);
				break;
			}

			case Canvas.KEY_NUM4:
			{
				cycleKeyLong(shifted ? 12 : 4);
				break;
			}

			case Canvas.KEY_NUM5:
			{
				cycleKeyLong(shifted ? 13 : 5);
				break;
			}

			case Canvas.KEY_NUM6:
			{
				cycleKeyLong(shifted ? 14 : 6);
				break;
			}

			case Canvas.KEY_NUM7:
			{
				cycleKeyLong(shifted ? 15 : 7);
				break;
			}

			case Canvas.KEY_NUM8:
			{
				cycleKeyLong(shifted ? 16 : 8);
				break;
			}

			case Canvas.KEY_NUM9:
			{
				cycleKeyLong(shifted ? 17 : 9);
				break;
			}

			default:
			{
				break;
			}
		}
	}

	/**
	 * Insert the character corresponding to a key, cycling through the key's characters on repeated presses within the multi-tap time.
	 * @param index The index in the key table of the pressed key.
	 */
	private void cycleKey(int index)
	{
		if (index >= keyTable.length)
		{
			return;
		}

		char[] keys = keyTable[index];

		if (keys.length == 1)
		{
			if (isAllowed(keys[0]))
			{
				putChar(keys[0], false);
			}

			return;
		}

		if (pending == true &&
			timer.elapsedMillis() <
				1000)
		{
			char ch = text[cursor - 1];

			for (int i = 0; i < keys.length; ++i)
			{
				if (ch == keys[i])
				{
					char c = nextAllowed(keys, i + 1);

					if (c != '\0')
					{
						insertChar(c, true);
					}

					return;
				}
			}
		}

		if (cursor == (maxLength - 1))
		{
			pending = false;
			return;
		}

		char c = nextAllowed(keys, 0);

		if (c != '\0')
		{
			insertChar(c, false);
		}
	}

	/**
	 * On the release of a key held longer than the multi-tap time, replace the pending character by the last character of the key.
	 * @param index The index in the key table of the released key.
	 */
	private void cycleKeyLong(int index)
	{
		if (pending == true &&
			timer.elapsedMillis() >
				1000)
		{
			char[] keys = keyTable[index];

			char ch = text[cursor - 1];

			for (int i = 0; i < keys.length; ++i)
			{
				if (ch == keys[i])
				{
					char c = keys[keys.length - 1];

					if (isAllowed(c))
					{
						putChar(c, true);
					}

					return;
				}
			}

			pending = false;
		}
	}

	/**
	 * Move the input cursor to the left.
	 */
	private void moveLeft()
	{
		if (cursor > 0)
		{
			--cursor;
		}
	}

	/**
	 * Move the input cursor to the right when no key is pending, otherwise the cursor is immovable between completion of a key and a new one is pressed.
	 */
	private void moveRight()
	{
		if (pending == false &&
			cursor < length)
		{
			++cursor;
		}
	}

	/**
	 * Switch the capitalization of the typed letters.
	 */
	private void handleHash()
	{
		toggleCase();
	}

	/**
	 * Insert the given character into the text, and set a multi-tap input pending to perform special character logic when the same key is pressed or released in the time limit.
	 * @param ch The character to be inserted.
	 * @param replace <CODE>true</CODE> is the character must replace the current one, or <CODE>false</CODE> otherwise.
	 */
	private void insertChar(char ch, boolean replace)
	{
		putChar(ch, replace);

		pending = true;
	}

	/**
	 * Put a character to the text buffer for input.
	 * @param ch The character to be put into the text.
	 * @param replace <CODE>true</CODE> to replace the character before the cursor, <CODE>false</CODE> to insert the character.
	 */
	private void putChar(char ch, boolean replace)
	{
		if (replace == true)
		{
			text[cursor - 1] = ch;
		}
		else
		{
			for (int i = Math.min(length, maxLength - 1); i > cursor; --i)
			{
				text[i] = text[i - 1];
			}

			text[cursor] = ch;
			cursor = Math.min(cursor + 1, maxLength - 1);
			length = Math.min(length + 1, maxLength - 1);
		}
	}

	/**
	 * Delete the character before the cursor, moving all following characters back one position.
	 */
	private void deleteChar()
	{
		if (cursor > 0)
		{
			for (int i = cursor; i < length; ++i)
			{
				text[i - 1] = text[i];
			}

			--cursor;
			--length;
		}
	}

	/**
	 * Switch between the lowercase and uppercase key sets, unless the input is numeric.
	 */
	private void toggleCase()
	{
		if (keyTable != numberKeys)
		{
			shifted = !shifted;
		}
	}

	/**
	 * Check if a character provided as an argument is in the allowed characters array.
	 * @param ch The character to be matched.
	 * @return A flag indicating if the provided character is allowed for input.
	 */
	private boolean isAllowed(char ch)
	{
		if (allowedChars != null)
		{
			for (int i = allowedChars.length; --i >= 0;)
			{
				if (allowedChars[i] == ch)
				{
					return true;
				}
			}

			return false;
		}

		return true;
	}

	/**
	 * Get the next allowed character from the key set, starting at the given position and wrapping around.
	 * @param keys The key set to retrieve the next allowed character from.
	 * @param start The start position for iteration within the given key set.
	 * @return The next allowed character, or zero if none is allowed.
	 */
	private char nextAllowed(char[] keys, int start)
	{
		int i = start;
		int checked = 0;

		do
		{
			if (i == keys.length)
			{
				i = 0;
			}

			if (isAllowed(keys[i]))
			{
				return keys[i];
			}

			++i;
		}
		while (++checked < keys.length);

		return '\0';
	}
}
