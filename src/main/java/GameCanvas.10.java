import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	public GameCanvas(MIDlet midlet, Display display) {
		instance = this;
		GameCanvas.midlet = (MainMidlet) midlet;
		GameCanvas.display = display;
		gameState = 0;
		handleAction(0);
	}

	/**
	 * A running state is saved in frameDelay before switching to state 1; the game thread is created
	 * only once.
	 */
	public final synchronized void startGame2() {
		if (gameState != 0) {
			frameDelay = gameState;
			gameState = 1;
		}

		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}

		handleAction(1);
	}

	/**
	 * The first hide after enableLevel reaches 1 is ignored and only bumps the level.
	 */
	public final void hideNotify() {
		if (enableLevel == 1) {
			enableLevel++;
			return;
		}
		if (!hintShown && !pauseRequested) {
			pauseRequested = true;
			handleAction(4);
		}
	}

	public static void destroy()
	{
		gameThread = null;
		handleAction(3);
		releaseResources();
	}

	// Shows the pause loop until a key is pressed, then restores the previous state.
	private static void resumeFromPause() {
		// Blocks this thread polling every 200 ms until a key arrives; gameState 3 is shown
		// meanwhile and the prior state is restored afterwards.
		if (!hintShown && pauseRequested) {
			pauseRequested = false;
			quitting = true;
			hintShown = true;
			setSuspended(true);
			keyEvent3 = 0;
			int previousState = gameState;
			gameState = 3;
			while (keyEvent3 == 0) {
				repaintNow();
				sleepAdjusted(200);
			}
			restoreAfterPause();
			gameState = previousState;
			setSuspended(false);
			// Resets the time base so the paused interval is not counted as game time.
			resumeTime = currentTime();
			pauseRequested = false;
			hintShown = false;
			quitting = false;
		}
	}

	/**
	 * The player field is cleared before teardown so no other path reuses it; each teardown step
	 * is attempted even if an earlier one throws.
	 */
	private static void stopPlayer(boolean isMusic) {
		stopRequested = true;
		Player targetPlayer;
		if (isMusic) {
			targetPlayer = musicPlayer;
			musicPlayer = null;
		} else {
			targetPlayer = sfxPlayer;
			sfxPlayer = null;
		}
		if (targetPlayer != null) {
			try {
				targetPlayer.stop();
			} catch (Exception e) {
			}
			try {
				targetPlayer.deallocate();
			} catch (Exception e) {
			}
			try {
				targetPlayer.close();
			} catch (Exception e) {
			}
		}
	}

	private static void fadeOutAndStop() {
		stopRequested = true;
		int savedMusicVolume = savedVolume;
		if (savedVolume > 0) {
			// Spreads the fade over about 400 ms; integer division means volumes above 400 use no
			// delay.
			int delay = 400 / savedVolume;
			for (int level = savedVolume; level >= 0; --level) {
				setVolume(true, level);
				try {
					Thread.sleep(delay);
				} catch (Exception e) {
				}
			}
		}
		// Restored because each setVolume step overwrote savedVolume, so the next start uses the
		// pre-fade level.
		savedVolume = savedMusicVolume;
		stopPlayer(true);
	}

	private static void setVolume(boolean isMusic, int level) {
		stopRequested = true;
		Controllable targetPlayer;
		if (isMusic) {
			targetPlayer = musicPlayer;
		} else {
			targetPlayer = sfxPlayer;
		}
		VolumeControl volume;
		if (targetPlayer != null
				&& (volume = (VolumeControl) targetPlayer
						.getControl("VolumeControl")) != null) {
			volume.setLevel(level);
		}
		if (isMusic) {
			savedVolume = level;
		} else {
			savedSfx = level;
		}
	}
	
	private static char[] resolveText(int resId) {
		char[] result;

		// -2 takes the whole buffer content and empties it; -3 and lower index manifestKeys from
		// 0; other ids outside stringLines yield an empty array.
		if (resId == -2) {
			result = new char[textBuffer.length()];
			textBuffer.getChars(0, result.length, result, 0);
			textBuffer.setLength(0);
		} else if (resId <= -3) {
			result = readProperty(manifestKeys[(-resId - 3)]);
		} else if ((resId >= 0) && (resId < stringLines.length)) {
			result = stringLines[resId];
		} else {
			result = new char[0];
		}
		return result;
	}

	private static void clearBuffer() {
		textBuffer.setLength(0);
	}

	private static void appendText(int resId, boolean addRef) {
		textBuffer.append(resolveText(resId));
	}

	private static void appendChars(char[] chars, boolean addRef) {
		textBuffer.append(chars);
	}

	private static void insertText(int position, int resId) {
		replacePlaceholders(position, resolveText(resId));
	}

	private static void insertPadded(int position, int value, int width) {
		String padded = String.valueOf(value);
		for (; padded.length() < width;) {
			padded = new StringBuffer(String.valueOf('0'))
					.append(padded).toString();
		}
		replacePlaceholders(position, padded.toCharArray());
	}

	private static void replacePlaceholders(int startArgIndex, char[] newText) {
		String buffer = textBuffer.toString();
		int offset = 0;
		String placeholder = new StringBuffer(":").append(startArgIndex)
				.append(":").toString();
		int index = -1;
		// Positions come from the unchanged string copy, so offset shifts them by the net growth
		// of earlier replacements; e.g. replacing ":1:" (3 chars) with "42" moves later matches
		// left by one.
		for (; (index = buffer.indexOf(placeholder, index + 1)) >= 0;) {
			index += offset;
			textBuffer.delete(index, index + placeholder.length());
			textBuffer.insert(index, newText);
			offset += newText.length - placeholder.length();
		}
	}

	private static char[] readProperty(String name) {
		String property;
		if ((property = ((MIDlet) midlet).getAppProperty(name)) == null) {
			property = "";
		}
		return property.toCharArray();
	}

	/**
	 * Negative origins are clipped to the screen edge by shrinking the size; sizes never go below
	 * zero.
	 */
	private static void setClipRect(Graphics g, int x, int y, int w, int h) {
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (y < 0) {
			h += y;
			y = 0;
		}
		if (w < 0) {
			w = 0;
		}
		if (h < 0) {
			h = 0;
		}
		g.setClip(x, y, w, h);
	}

	private static void setSavedClip(Graphics g, int x, int y, int width,
			int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		setClipRect(g, x, y, width, height);
	}

	private static int[] saveClip(Graphics g) {
		int[] saved = new int[8];
		saved[0] = g.getClipX();
		saved[1] = g.getClipY();
		saved[2] = g.getClipWidth();
		saved[3] = g.getClipHeight();
		saved[4] = clipX;
		saved[5] = clipY;
		saved[6] = clipWidth;
		saved[7] = clipHeight;
		return saved;
	}

	/**
	 * The saved logical clip is restored first, then the actual graphics clip, since setSavedClip
	 * also overwrites the graphics clip.
	 */
	private static void restoreClip(Graphics g, int[] saved) {
		setSavedClip(g, saved[4], saved[5], saved[6], saved[7]);
		setClipRect(g, saved[0], saved[1], saved[2], saved[3]);
	}

	private static int absValue(int value) {
		int result;
		if (value >= 0) {
			result = value;
		} else {
			result = -value;
		}
		return result;
	}

	private static int maxValue(int minValue, int maxValue) {
		int result;
		if (minValue >= maxValue) {
			result = minValue;
		} else {
			result = maxValue;
		}
		return result;
	}

	private static int minValue(int minValue, int maxValue) {
		int result;
		if (minValue <= maxValue) {
			result = minValue;
		} else {
			result = maxValue;
		}
		return result;
	}

	private static void setRandomSeed(int index, long value) {
		randomGenerators[index].setSeed(value);
	}
	
	// Scales an unsigned 32-bit random value into the range [0, maxValue).
	private static int nextScaled(int maxValue) {
		// The unsigned 32-bit value times maxValue, shifted right 32, stays below maxValue; e.g.
		// 0x80000000 * 10 >> 32 = 5. maxValue must be non-negative, and the long product avoids
		// overflow.
		return (int) (((long) (randomGenerators[0].nextInt()) & 4294967295L)
				* maxValue >> 32);
	}

	/**
	 * Expects degrees in [-360, 720); only one wrap of 360 is applied, so anything outside that
	 * range indexes past the table.
	 */
	private static int sine(int degrees) {
		int result;
		if (degrees < 0) {
			degrees += 360;
		} else if (degrees >= 360) {
			degrees -= 360;
		}
		// Each quadrant mirrors into the 90-entry table; e.g. 100 reads sineTable[79] and 200
		// reads -sineTable[20].
		if (degrees < 90) {
			result = sineTable[degrees];
		} else if (degrees < 180) {
			result = sineTable[(179 - degrees)];
		} else if (degrees < 270) {
			result = -sineTable[(degrees - 180)];
		} else {
			result = -sineTable[(359 - degrees)];
		}
		return result;
	}

	private static void collectGarbage() {
		for (int i = 0; i < 4; i++) {
			System.gc();
		}
	}

	private static int measureChars(char[] chars, int offset, int length) {
		return font.stringWidth(String.valueOf(chars, offset, length));
	}

	private static int measureChar(char ch) {
		return font.stringWidth(String.valueOf(ch));
	}

	private static int charAdvance(int styleId) {
		return 
		(charMetrics[styleId] >>> 8) - (charMetrics[styleId] & 255);
	}

	private static void drawChars(int styleId, char[] chars, int offset,
			int length, int x, int y) {
		if (length <= 0)
			return;
		Graphics g = graphics;
		int color = textColors[styleId];
		boolean hasColor = charHasColor[styleId];
		if (hasColor) {
			graphics.setColor(color);
		}
		String text = String.valueOf(chars, offset, length);
		g.setFont(font);
		g.drawString(text, x, y, 0);
	}

	private static int measureString(int styleId, String text) {
		char[] chars = text.toCharArray();
		return measureChars(chars, 0, chars.length);
	}

	private static void drawNumber(int styleId, int value, int minDigits,
			int x, int y, boolean signed, boolean leadingZeros) {
		boolean isNegative = false;
		if (value < 0) {
			isNegative = true;
			value = -value;
		}
		// -1 means use exactly as many digits as the value has; 0 still yields one digit.
		if (minDigits == -1) {
			minDigits = 0;
			int i = value;
			while (i >= 0) {
				minDigits++;
				if ((i /= 10) == 0) {
					break;
				}
			}
		}
		int numLen = minDigits + (isNegative ? 1 : 0);
		if (numberBuffer == null || numberBuffer.length < numLen) {
			numberBuffer = new char[numLen];
		}
		for (int i = numLen - 1; i >= 0; i--) {
			numberBuffer[i] = '0';
			numberBuffer[i] = (char) 
			(numberBuffer[i] + value % 10);
			// Leading zeros beyond the last significant digit become spaces; the rightmost digit
			// is always printed.
			if (value == 0 && i < numLen - 1) {
				numberBuffer[i] = ' ';
			}
			value /= 10;
		}
		if (isNegative) {
			numberBuffer[0] = isNegative ? '-' : '+';
		}
		drawChars(styleId, numberBuffer, 0, numLen, x, y);
	}

	// Builds a layout array: a 16-entry header followed by one entry per line,
	// packed as (start << 16) + length, with bit 15 marking a forced break.
	private static int[] wrapText(char[] chars, char separator, int maxWidth,
			int maxHeight, int offsetX, int offsetY, boolean forceNewline) {
		requestRepaint(4);
		int textLen = chars.length;
		int numLines = 0;
		int widestLine = 0;
		int[] lineStarts = new int[100];
		int charWidth;
		// A zero-width font would divide by zero, so 2 pixels per char is assumed instead.
		if ((charWidth = measureChar('i')) <= 0) {
			charWidth = 2;
		}
		int maxCharsPerLine = Math.max(maxWidth / charWidth, 1);
		int currentPos = 0;
		int remainingLength = chars.length;
		// At most 100 lines are recorded; any text beyond that is dropped.
		while (textLen >= 0 && numLines < 100) {
			int lineWidth = 0;
			textLen = Math.min(maxCharsPerLine, (remainingLength - currentPos));
			int breakPoint = -1;
			int breakAtEnd = -1;
			int breakAtAlt = -1;
			int breakAtMarker = -1;
			int breakAtSpace = -1;
			boolean softBreak = false;
			if (textLen <= 0)
				break;
			for (int i = 0; i < textLen && breakAtEnd == -1
					&& breakAtMarker == -1; ++i) {
				if (lineWidth <= maxWidth) {
					breakPoint = i + 1;
				} else if (breakAtSpace >= 0) {
					break;
				}
				char c;
				if ((c = chars[currentPos + i]) == ' ') {
					breakAtSpace = i;
				} else if (breakAtMarker == -1 && c == '\\') {
					breakAtMarker = i;
				} else if (breakAtAlt == -1 && c == '~') {
					breakAtAlt = i;
				} else if (breakAtAlt == -1 && c == '_') {
					breakAtAlt = i;
				} else if (breakAtEnd == -1 && i == textLen - 1
						&& currentPos + textLen == chars.length) {
					breakAtEnd = i + 1;
				} else if (c == '|') {
					chars[currentPos + i] = c = ' ';
				}
				lineWidth += measureChar(c);
			}
			if (breakAtSpace > -1) {
				textLen = breakAtSpace;
			}
			if (breakAtMarker > -1) {
				textLen = breakAtMarker;
			}
			if (breakAtEnd > -1) {
				textLen = breakAtEnd;
			}
			if (breakAtAlt > -1) {
				textLen = breakAtAlt;
			}
			boolean hasContent = true;
			// When no break fits in maxWidth, the line is cut three characters before the overflow
			// point and the next line starts at the cut character itself, since no separator is
			// consumed.
			if (breakPoint < textLen) {
				textLen = breakPoint - 3;
				hasContent = false;
				softBreak = true;
			}
			int measuredWidth;
			if ((measuredWidth = measureChars(chars, currentPos, textLen)) > widestLine) {
				widestLine = measuredWidth;
			}
			// Start sits in the high 16 bits, so text positions must stay below 65536 and lengths
			// below 32768, or the soft-break bit is corrupted.
			lineStarts[numLines] = (currentPos << 16) + textLen
					+ (softBreak ? 32768 : 0);
			// Skips the separator character that ended the line, except after a soft break.
			currentPos += textLen + (hasContent ? 1 : 0);
			++numLines;
		}
		int[] result = new int[numLines + 16];
		// Two pixels of line spacing; this matches result[15] below.
		int lineHeight = charAdvance(0) + 2;
		int maxLinesOnScreen = maxHeight / lineHeight;
		result[0] = numLines;
		result[15] = 2;
		result[1] = maxLinesOnScreen;
		result[3] = -1;
		result[4] = 0;
		result[5] = widestLine;
		result[6] = (numLines * lineHeight);
		if (numLines > 0) {
			// Vertical slack spread per line: quotient here, remainder in result[12]; e.g. 5
			// visible lines of 12 px over 4 lines gives 15 and 0.
			result[11] = (maxLinesOnScreen * lineHeight / numLines);
			result[12] = (maxLinesOnScreen * lineHeight % numLines);
		}
		result[10] = -1;
		result[9] = 0;
		result[13] = 0;
		System.arraycopy(lineStarts, 0, result,
				16, numLines);
		result[8] = 0;
		// Pages through every screenful once to find the tallest page height, kept in result[8].
		for (; !isTextConsumed(result);) {
			newLineNm(chars, result);
			if (result[8] < result[7]) {
				result[8] = result[7];
			}
		}
		// Pages once more so the wrap index resets to the first page.
		newLineNm(chars, result);
		requestRepaint(-1);
		return result;
	}

	private static void advanceLines(char[] chars, int[] format) {
		if (format[3] <= 0)
			return;
		int originalScrollOffset = format[3];
		format[3] = -1;
		format[4] = 0;
		// Replays pages from the start until the page end reaches the previous page start,
		// re-deriving the layout after changes.
		for (; format[4] < originalScrollOffset || format[3] == -1;) {
			newLineNm(chars, format);
		}
	}

	/**
	 * Advances to the next page: format[3] is the first line, format[4] the line after it,
	 * format[2] the line count and format[7] the pixel height.
	 */
	private static void newLineNm(char[] chars, int[] format) {
		int linesAdded = 0;
		// After the last page this wraps back to line 0.
		if (isTextConsumed(format)) {
			format[3] = -1;
			format[4] = 0;
		}
		format[3] = format[4];
		int maxLinesOnScreen;
		if ((maxLinesOnScreen = format[1]) > format[0]
				- format[3]) {
			maxLinesOnScreen = format[0]
					- format[3];
		}
		int i = 0;
		int maxLineWidth = 0;
		format[14] = textDelayBase;
		for (; i < maxLinesOnScreen;) {
			int lineData = format[16
					+ format[3] + i];
			int currentPos = lineData >>> 16;
			int lineLength = lineData & 0x7fff;
			int lastBreakPos = currentPos;
			int lineWidth;
			if ((lineWidth = measureChars(chars, currentPos,
					lineLength)) > maxLineWidth) {
				maxLineWidth = lineWidth;
			}
			for (int j = currentPos; j < currentPos + lineLength; ++j) {
				char currentChar;
				if ((currentChar = chars[j]) == ' ') {
					// Words longer than three characters add to the display delay in format[14].
					if (j - lastBreakPos > 3) {
						linesAdded++;
					}
					lastBreakPos = j;
				}
			}
			if (currentPos + lineLength - lastBreakPos > 3) {
				linesAdded++;
			}
			i++;
			if (chars.length > currentPos + lineLength) {
				char breakChar;
				// '_' ends the page and cancels the extra delay; '~' only ends the page.
				if ((breakChar = chars[currentPos + lineLength]) == '_') {
					linesAdded = 0;
				}
				if (breakChar == '~' || breakChar == '_') {
					break;
				}
			}
		}
		format[4] = format[3] + i;
		format[2] = i;
		format[14] += linesAdded * numberOfBytes;
		format[7] = (i * (charAdvance(format[13]) + format[15]));
		format[5] = maxLineWidth;
		format[10]++;
	}

	private static boolean isTextConsumed(int[] format) {
		if (format == null) {
			return true;
		}
		if (format[4] >= format[0]) {
			return true;
		}
		return false;
	}

	private static void drawWrappedText(int x, int y, int maxHeight,
			int alignment, char[] chars, int[] format, int[] formatStyles) {
		if (format == null) {
			format = wrapText(chars, '\000', screenWidth, 1000, 0, 2, true);
		}
		int styleId = format[13];
		if (formatStyles == null) {
			formatStyles = defaultTextStyles;
			formatStyles[0] = chars.length;
			formatStyles[1] = textColors[styleId];
		}
		int advance = charAdvance(styleId);
		int spacing = format[15];
		int nextLine = 16 + format[3];
		int maxWidth = format[5];
		switch (alignment & 12) {
		case 4:
			x -= format[5];
			break;
		case 8:
			x -= format[5] >> 1;
		}
		switch (alignment & 48) {
		case 16:
			y -= format[7];
			break;
		case 32:
			y -= format[7] >> 1;
		}
		if ((alignment & 64) != 0) {
			int width = screenWidth;
			if (x < 0) {
				x = 0;
			} else if (x + format[5] > width) {
				x = width - format[5];
			}
			if (y < 0) {
				y = 0;
			}
		}
		int endY = y + format[7];
		int styleIndex = 0;
		int nextStyleStart = (formatStyles[styleIndex] >>> 16)
				+ (formatStyles[styleIndex] & 65535);
		while (nextLine < format.length && y + advance + spacing <= endY) {
			int endX = 0;
			int startX = format[nextLine] >>> 16;
			int lineLength = format[nextLine] & 65535;
			for (; startX > nextStyleStart; nextStyleStart = (formatStyles[styleIndex] >>> 16)
					+ (formatStyles[styleIndex] & 65535)) {
				styleIndex += 2;
			}
			textColors[styleId] = formatStyles[styleIndex + 1];
			// Strips the soft-break flag so only the length is measured and drawn.
			if (lineLength >>> 15 == 1) {
				lineLength &= 0x7fff;
			}

			int calculatedWidth = measureChars(chars, startX, lineLength);
			switch (alignment & 3) {
			case 1:
				endX = maxWidth - calculatedWidth >> 1;
				break;
			case 2:
				endX = maxWidth - calculatedWidth;
			}
			if (endX < 0)
				endX = 0;
			int startOffset = 0;
			// Splits a line where a style run ends, drawing each part in its run's color; each
			// styles entry pair is a packed start/length and a color.
			for (; startX + lineLength > nextStyleStart;) {
				int charsToDraw;
				if ((charsToDraw = nextStyleStart - startX) > 0) {
					drawChars(styleId, chars, startX, charsToDraw, x
							+ endX + startOffset, y);
					startOffset += measureChars(chars, startX,
							charsToDraw);
					startX += charsToDraw;
					lineLength -= charsToDraw;
				}
				styleIndex += 2;
				nextStyleStart = (formatStyles[styleIndex] >>> 16)
						+ (formatStyles[styleIndex] & 65535);
				textColors[styleId] = formatStyles[styleIndex + 1];
			}
			drawChars(styleId, chars, startX, lineLength, x + endX
					+ startOffset, y);
			y += advance + spacing;
			nextLine++;
			format[4] = nextLine - 16;
			char breakChar;
			// Drawing stops after a line ending at '~' or '_', leaving format[4] at the next page
			// start.
			if (chars.length > startX + lineLength
					&& ((breakChar = chars[startX + lineLength]) == '~' || breakChar == '_'))
				return;
		}
	}




	private static int[] levelData;

	private static int[] objectData;

	private static int[][] spriteFrames;

	private static int[][] spriteOffsets;






	private static Image overlayImage;

	private static int posX;

	private static int posY;








	private static String[] manifestKeys;




	private static Player sfxPlayer;

	private static char[][] stringLines;






	private static Random[] randomGenerators;

	private static int[] sineTable;

	private static int textDelayBase;

	private static int numberOfBytes;

	static {
		// A wrapped page stays 2 s, plus 0.3 s for each word longer than three characters.
		textDelayBase = 2000;
		numberOfBytes = 300;
	}



	
	private static char[] numberBuffer;

	private static int[] defaultTextStyles;







	private static boolean hintShown;


	private static volatile boolean pauseRequested;

	private static boolean quitting;

	private static long resumeTime;





	/**
	 * Life-cycle events: 0 created, 1 started, 3 destroyed, 4 hidden, 7 run loop entered, 8 run
	 * loop left. Only the end of the run loop needs work here: no player outlives it. Hiding is
	 * left to the pause screen that pauseRequested brings up (stopping a player here would set
	 * stopRequested, which cancels that pause), destroy releases the resources itself and state 1
	 * resumes a restarted MIDlet.
	 */
	private static void handleAction(int event) {
		switch (event) {
		case 8:
			stopSounds();
			break;
		default:
			break;
		}
	}

	// The pause screen silences both players; leaving it starts the music of the current mode again.
	private static void setSuspended(boolean suspended) {
		if (suspended) {
			stopSounds();
		} else if (pendingTrack >= 0) {
			playSound(pendingTrack);
		}
	}

	// The key that ended the pause is dropped, so the restored state does not act on it, and the
	// frame clock restarts, so the paused time does not count as one long frame.
	private static void restoreAfterPause() {
		resetKeys();
		markFrameStart();
	}

	// On destroyApp: both players are stopped and closed, then the open pack and the record store.
	private static void releaseResources() {
		stopSounds();
		closePack();
		closeStore(recordStore);
	}
}
