import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private static int[][] valueTable;
	private static boolean flag;
	private static int barX;
	private static int barHeight;
	private static int bgColor = 0xFFFFFF;
	private static int titleColor = 0x000000;
	private static int scrollOffset;
	private static int jumpPower;
	private static int listControlX;
	private static int rowPadding;
	private static int fadeTimer;
	private static int currentLevel;
	private static int itemScrollDir;
	private static Image imagePage;
	private static Image imageDust;
	private static int imageWidth;
	private static int imageHeight;
	private static int dataLength;
	private static char[] dataChars;
	private static boolean[] dataFlags;
	private static int[] dataIds;
	private static int dataEnd;
	private static int dataStep;
	private static int dataMode;
	private static int dataRetries;
	private static int dataTotal;
	private static int dataBlock;
	private static long accumulatedTime2;
	private static long elapsedTime;
	private static volatile boolean keepRunning;
	private static Image imageScratch;
	private static int bufferSize = 1024;
	private int decodeIndex = 0;
	private Image image;
	private long bootTime;

	private static void markFrameStart() {
		Object obj = null;
		long tm = 0L;
		Object obj1 = null;
		frameStart = currentTime();
	}

	private static int accumulateFrameTime(int ft) {
		// -1 means measure the frame from frameStart; any other value is taken as the frame length
		// as given.
		if(ft == -1) {
			Object obj = null;
			long tm = 0L;
			Object obj1 = null;
			long nowTime = currentTime();
			ft = (int)(nowTime - frameStart);
		}
		elapsedTime += ft;
		accumulatedTime2 += ft;
		// A frame over one second, or a pending pause, on the game thread while no hint is shown,
		// is treated as an interruption rather than real time.
		if((ft > 1000 || pauseRequested) && Thread.currentThread() == gameThread && !hintShown) {
			// A pending stop request clears both flags instead of restarting; either branch
			// reports a 50 ms frame so one long stall does not advance the game by seconds.
			if(stopRequested) {
				stopRequested = false;
				pauseRequested = false;
				ft = 50;
			} else {
				pauseRequested = true;
				resumeFromPause();
				ft = 50;
			}
		}
		return ft;
	}

	// Sleeps for a scaled time and recalibrates the scale from the time really slept.
	private static int sleepAdjusted(int ms) {
		Object obj = null;
		long tm = 0L;
		Object obj1 = null;
		long nowTime1 = currentTime();
		// Scales the request by bufferSize/1024, so 1024 sleeps exactly ms; 512 with ms=40 sleeps
		// 20.
		ms = ms * bufferSize >> 10;
		try {
			Thread.sleep(ms);
		} catch(Exception ex) {
		}
		Object obj2 = null;
		long tm1 = 0L;
		Object obj3 = null;
		long nowTime2 = currentTime();
		int diff = (int)(nowTime2 - nowTime1);
		// A non-positive measured time is replaced by the scaled request, so callers never get
		// zero or a negative duration.
		if(diff > 0) {
			// Recalibrates only when the request exceeds accumulatedTime and the sleep overran
			// twice that; e.g. asking 40 and sleeping 80 gives 40*1024/80 = 512.
			if(ms > accumulatedTime && diff > (accumulatedTime << 1)) bufferSize = (ms << 10) / diff;
		} else diff = ms;
		return diff;
	}

	private static void requestRepaint(int mode) {
		// The flag is set even when the method returns early, so the next long frame in
		// accumulateFrameTime takes the stop branch.
		stopRequested = true;
		if(loading) return;
		// -1 clears the cached frame image, so paint goes back to drawing the full screen.
		if(mode == -1) {
			imageScratch = null;
			return;
		}
		// Drawing from another thread is refused; only the game thread may set imageScratch and
		// repaint.
		if(Thread.currentThread() != gameThread) return;
		imageScratch = frameImage;
		repaintNow();
	}

	public final void paint(Graphics g) {
		// Below debug level 1 only a black screen with the centred image is drawn, and the method
		// returns before the running flag is set.
		if(enableLevel < 1) {
			// one table string is decoded per frame while the start screen is shown
			if(decodeIndex < 20) {
				stringTable[decodeIndex] = decodeString(stringTable[decodeIndex]);
				decodeIndex++;
			}
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xFFFFFF);
			if(image != null) {
				g.drawImage(image, getWidth() / 2, getHeight() / 2, 3);
			}
			return;
		}
		// A paint that arrives while keepRunning is set is skipped entirely and leaves graphics
		// and running untouched.
		if(keepRunning) return;
		running = true;
		graphics = g;
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
		// The incoming clip is recorded in clipX to clipHeight before being replaced with the full
		// screen.
		setSavedClip(g, 0, 0, screenWidth, screenHeight);
		// When a cached frame exists it is drawn centred in place of the screen and nothing else
		// is painted.
		if(imageScratch != null) {
			graphics.drawImage(imageScratch, screenWidth - imageScratch.getWidth() >> 1, screenHeight - imageScratch.getHeight() >> 1, 20);
		} else {
			paintScreen();
			if(gameState == 2) {
				switch(subState) {
				case 1: {
					Graphics g2;
					(g2 = graphics).setClip(-100, -100, 1000, 1000);
					// Style bit 0x08000000 picks the world view as backdrop instead of the fill
					// colour and background images.
					if((menuStyle & 0x08000000) == 0) {
						g2.setColor(fillColor);
						g2.fillRect(0, 0, screenWidth, screenHeight);
						if(backgroundImage != null) {
							g2.drawImage(backgroundImage, screenWidth - backgroundWidth >> 1, screenHeight - backgroundHeight >> 1, 20);
							g2.drawImage(menuGlyphs, screenWidth - menuGlyphWidth >> 1, 2, 20);
						}
					} else {
						drawScene(g2);
					}
					int fontIndex = layoutMetrics[13];
					int color = titleColor;
					textColors[fontIndex] = color;
					int boxX = maxValue(cooldownValue - 3, 0);
					int boxY = chainCount - 3;
					int boxWidth = minValue(listWidth + 6, screenWidth);
					int boxHeight = goalValue + 6;
					// 16711935 serves as a "no colour" value here: the box is skipped and it is
					// passed as the colour to drawWrappedText.
					if(bgColor != 16711935) drawSelector(g2, 0, bgColor, boxX, boxY, boxWidth, boxHeight);
					int offsetX = boxWidth - layoutMetrics[5] >> 1;
					int offsetY = goalValue - layoutMetrics[7] >> 1;
					drawWrappedText(cooldownValue + offsetX, chainCount + offsetY, 16711935, 1, messageText, layoutMetrics, imagePalette);
					// Bit 0x01000000 hides the page icons; icon 1 shows when layoutMetrics[3] is
					// positive, and icon 3 replaces 2 when layoutMetrics[4] equals
					// layoutMetrics[0].
					if((menuStyle & 0x01000000) == 0) {
						if(layoutMetrics[3] > 0) drawHeader(g2, 1, boxX + (boxWidth >> 1), boxY - 8);
						if(layoutMetrics[4] <= layoutMetrics[0]) {
							int icon = 2;
							if(layoutMetrics[4] == layoutMetrics[0]) icon = 3;
							drawHeader(g2, icon, boxX + (boxWidth >> 1), boxY + boxHeight - 2);
						}
					}
					break;
				}

				case 2: {
					Graphics g3;
					(g3 = graphics).setColor(fillColor);
					g3.fillRect(0, 0, screenWidth, screenHeight);
					if(backgroundImage != null) {
						g3.drawImage(backgroundImage, screenWidth - backgroundWidth >> 1, screenHeight - backgroundHeight >> 1, 20);
						g3.drawImage(menuGlyphs, screenWidth - menuGlyphWidth >> 1, 2, 20);
					} else drawScene(g3);
					graphics.setClip(-100, -100, 1000, 1000);
					int titleFont = layoutMetrics[13];
					textColors[titleFont] = -16777216;
					int fontIndex;
					int fontHeight = charAdvance(fontIndex = layoutMetrics[13]);
					int savedStyle = menuStyle;
					// The style is forced for the text calls below and restored from savedStyle at
					// the end of this case.
					menuStyle = 1073741824;
					if(bgColor != 16711935) {
						g3.setColor(bgColor);
						int areaY = chainCount + 13;
						g3.fillRect(0, areaY, screenWidth, screenHeight - areaY);
						g3.setColor(-16777216);
						g3.drawLine(0, areaY - 1, screenWidth, areaY - 1);
						g3.drawLine(0, screenHeight, screenWidth, screenHeight);
					}
					textColors[fontIndex] = -11834152;
					drawWrappedText(cooldownValue + (listWidth >> 1), chainCount + 14, 16711935, 9, messageText, layoutMetrics, null);
					g3.setColor(-2894893);
					g3.drawLine(0, chainCount + 13 + layoutMetrics[8], screenWidth, chainCount + 13 + layoutMetrics[8]);
					textColors[fontIndex] = -16777216;
					int textWidth = measureChars(dataLines[0], 0, dataStep + 1);
					int textOffset;
					// A negative centring offset is doubled, so text wider than the field shifts
					// fully left and its end, with the edited character, stays visible.
					if((textOffset = listWidth - 10 - textWidth >> 1) < 0) textOffset <<= 1;
					int[] savedClip = saveClip(g3);
					// The edit marks show only when row 0 is selected and musicOn is set.
					if(dataIndex == 0 && musicOn) {
						// underline and overline the character being edited
						g3.setColor(-16777216);
						int charWidth = measureChar(dataLines[0][dataStep]);
						int markLeft;
						// Marks span the last drawn character, dataLines[0][dataStep], with one
						// pixel to spare on each side.
						int markRight = (markLeft = cooldownValue + 5 + textOffset + textWidth - charWidth - 1) + charWidth + 2;
						int markTop;
						int markBottom = (markTop = chainCount + 15 + layoutMetrics[8]) + fontHeight + 2;
						g3.drawLine(markLeft, markTop, markRight, markTop);
						g3.drawLine(markLeft, markBottom, markRight, markBottom);
					}
					setSavedClip(g3, cooldownValue + 5, chainCount + 15 + layoutMetrics[8], listWidth - 10, fontHeight);
					drawChars(fontIndex, dataLines[0], 0, dataStep + 1, cooldownValue + 5 + textOffset, chainCount + 15 + layoutMetrics[8]);
					restoreClip(g3, savedClip);
					// A selected soft-key label is hidden while musicOn is false, giving a blink
					// when the flag toggles.
					if(dataIndex != 1 || musicOn) drawChars(fontIndex, dataLines[1], 0, dataLines[1].length, 2, screenHeight - fontHeight - 6);
					if(dataIndex != 2 || musicOn) {
						drawChars(fontIndex, dataLines[2], 0, dataLines[2].length, screenWidth - measureChars(dataLines[2], 0, dataLines[2].length) - 2, screenHeight - fontHeight - 6);
					}
					menuStyle = savedStyle;
					break;
				}

				case 0: {
					if(dataLines == null) break;
					Graphics g1;
					setSavedClip(g1 = graphics, 0, 0, screenWidth, screenHeight);
					if(dataBlock != 31) {
						if(backgroundImage != null) {
							g1.setColor(fillColor);
							g1.fillRect(0, 0, screenWidth, screenHeight);
							g1.drawImage(backgroundImage, screenWidth - backgroundWidth >> 1, screenHeight - backgroundHeight >> 1, 20);
							if(menuStyle != 3) g1.drawImage(menuGlyphs, screenWidth - menuGlyphWidth >> 1, 2, 20);
						}
					} else drawScene(g1);
					int rowHeight = charAdvance(0) + 2;
					int textScroll = 0;
					// layout is computed once, the first time the list is shown
					if(listWidth < 0) {
						listWidth = screenWidth;
						dataStep = 0;
						if(scrollOffset == 0) {
							if(menuGlyphs != null) {
								// Without a preset scrollOffset the list may reach above the dust
								// image less 15 pixels, or two thirds of the screen when there is
								// none.
								scrollOffset = screenHeight - menuGlyphHeight - 15;
							} else {
								scrollOffset = 2 * screenHeight / 3;
							}
						}
						listControlX = 0;
						rowPadding = 5;
						int controlWidth = 0;
						// The cursor takes a quarter of arrowIcon's width, the image appearing
						// to hold four frames side by side, plus 2 pixels.
						int cursorWidth = menuStyle != 3 && arrowIcon != null ? (arrowIcon == null ? 0 : arrowIcon.getWidth() >> 2) + 2 : 0;
						int scrollBarWidth = 0;
						goalValue = 0;
						int maxTextWidth = 0;
						if(messageText != null) {
							goalValue += layoutMetrics[8];
							listWidth = maxValue(listWidth, layoutMetrics[5]);
						}
						if(hintText != null) goalValue += charAdvance(1);
						int visibleHeight = goalValue;
						if(menuStyle != 3) {
							for(int row = 0; row < dataStart; row++) {
								char[] line = dataLines[row];
								int textWidth = measureChars(line, 0, line.length);
								if(dataBytes[row] == 1) controlWidth = maxValue(controlWidth, 20);
								else if(dataBytes[row] == 2) controlWidth = maxValue(controlWidth, 40);
								else if(dataBytes[row] == 3) controlWidth = maxValue(controlWidth, 10 + (imagePage.getWidth() << 1));
								else if(dataBytes[row] == 4) controlWidth = maxValue(controlWidth, 20);
								listWidth = maxValue(listWidth, textWidth);
								maxTextWidth = maxValue(maxTextWidth, textWidth);
								goalValue += rowHeight + 1;
								// dataStep ends up as the number of rows that fit under
								// scrollOffset; visibleHeight is the height at that row.
								if(goalValue <= scrollOffset) {
									visibleHeight = goalValue;
									dataStep = row + 1;
								}
							}
							listWidth += cursorWidth + controlWidth;
							maxTextWidth += cursorWidth + controlWidth;
						}

						switch(menuStyle) {
						// Falls through on purpose: style 3 forces one row per column and then
						// takes the same width rule as style 2.
						case 3: dataEnd = 1;
						case 2: listWidth = minValue(listWidth + 10, screenWidth);
							break;
						default: listWidth = minValue(listWidth + (cursorWidth << 1), screenWidth);
								 // jumpPower centres the text inside the wider box but never goes
								 // below -4.
								 jumpPower = maxValue(((listWidth - maxTextWidth >> 1) - cursorWidth), -4);
								 break;
						}
						// At least one row is always visible, even when the first row alone
						// exceeds scrollOffset.
						if(dataStep == 0) {
							dataStep = 1;
							visibleHeight += rowHeight;
						}
						// More columns than visible rows adds a 10-pixel scroll bar and limits
						// height to the visible rows.
						if(dataEnd > dataStep) {
							scrollBarWidth = 10;
							listWidth = minValue(listWidth + 10, screenWidth);
							goalValue = visibleHeight;
						}
						cooldownValue = screenWidth - listWidth >> 1;
						goalValue = minValue(goalValue, scrollOffset);
						if(controlWidth > 0) {
							jumpPower /= 2;
							listControlX = listWidth - controlWidth - scrollBarWidth + 5 - jumpPower;
						}
						goalValue = minValue(goalValue + 10, screenHeight);
					}
					// Changing the selected row restarts the long-item scroll from zero moving
					// forward.
					if(fadeTimer != dataIndex) {
						fadeTimer = dataIndex;
						currentLevel = 0;
						itemScrollDir = 1;
					}

					switch(menuStyle) {
					case 0: chainCount = screenHeight - goalValue;
						break;
					case 3: if(backgroundImage != null) {
							chainCount = 10;
							cooldownValue = 10;
							listWidth = screenWidth - 20;
							// The pointer position is scaled from a 176 by 220 reference layout to
							// the real background size and then centred.
							pointerX = ((167 - 2) * backgroundWidth / 176) + (screenWidth - backgroundWidth >> 1);
							pointerY = ((140 - 3) * backgroundHeight / 220) + (screenHeight - backgroundHeight >> 1);
						} else {
							chainCount = screenHeight - goalValue >> 1;
						}
							break;
					default: chainCount = screenHeight - goalValue >> 1;

							 break;
					}
					int boxY = chainCount;
					int boxHeight = goalValue;
					if(menuStyle == 3) {
						int savedStyle = menuStyle;
						menuStyle = 0x60000000;
						drawSelector(g1, 0, -1, cooldownValue, boxY, listWidth, boxHeight);
						menuStyle = savedStyle;
					} else {
						g1.setColor(-1);
						g1.fillRect(0, boxY, screenWidth, boxHeight);
						g1.setColor(-16777216);
						g1.drawLine(0, boxY, cooldownValue + screenWidth, boxY);
						g1.drawLine(0, boxY + boxHeight, cooldownValue + screenWidth, boxY + boxHeight);
					}
					if(hintText != null) {
						textColors[1] = -2894893;
						int hintY = chainCount + goalValue - charAdvance(1);
						int hintWidth = measureChars(hintText, 0, hintText.length);
						int hintX, hintShift;
						if((hintX = listWidth - 6 - hintWidth >> 1) < 0) {
							// hint wider than the box: scroll it back and forth
							hintX = 0;
							hintScroll += hintScrollDir;
							// The scroll runs 35 pixels past each end before turning, but the
							// shift is clamped to 5 past the end, so the text pauses at both ends.
							if(hintScroll > hintWidth - listWidth + 35 || hintScroll <= -35) hintScrollDir = -hintScrollDir;
							hintShift = maxValue(minValue(hintScroll, hintWidth - listWidth + 5), -5);
						} else {
							hintShift = 0;
							hintScroll = 0;
						}
						int[] savedClip = saveClip(g1);
						setSavedClip(g1, cooldownValue + 3, hintY - 4, listWidth - 6, goalValue);
						drawChars(1, hintText, 0, hintText.length, cooldownValue + hintX - hintShift, hintY - 4);
						restoreClip(g1, savedClip);
					}
					if(messageText != null) {
						if(menuStyle != 3) {
							int fontIndex = layoutMetrics[13];
							textColors[fontIndex] = -11834152;
							graphics.setColor(-8014759);
							graphics.setColor(-16777216);
							int savedOverride = colorOverrides[fontIndex];
							// The override is set aside while the title is drawn and put back
							// right after.
							colorOverrides[fontIndex] = Integer.MIN_VALUE;
							drawWrappedText(cooldownValue + (listWidth >> 1), chainCount + 2, 16711935, 9, messageText, layoutMetrics, null);
							colorOverrides[fontIndex] = savedOverride;
						} else {
							int fontIndex = layoutMetrics[13];
							textColors[fontIndex] = -16777216;
							drawWrappedText(screenWidth >> 1, chainCount + rowPadding, 16711935, 9, messageText, layoutMetrics, imagePalette);
							if(layoutMetrics[3] > 0) drawHeader(g1, 1, cooldownValue + (listWidth >> 1), chainCount + 2);
							if(layoutMetrics[4] < layoutMetrics[0]) drawHeader(g1, 2, cooldownValue + (listWidth >> 1), chainCount + goalValue - 10);
						}
						chainCount += layoutMetrics[8];
					}
					int rowY = 0;
					int columnWidth = listWidth - 5;
					int columnX = -columnWidth;
					// Keeps the first visible row dataMode so the selected row dataTotal stays
					// inside the dataStep-row window.
					if(dataTotal >= dataMode + dataStep)
						dataMode = dataTotal - dataStep + 1;
					else if(dataMode > dataTotal) dataMode = dataTotal;
					int columnRow = 0;
					for(int row = 0; row < dataStart; row++) {
						// Every dataEnd rows start a new column one columnWidth further right;
						// columnX starts at -columnWidth so the first column is at 0.
						if(row % dataEnd == 0) {
							columnRow = 0;
							rowY = 0;
							columnX += columnWidth;
						}
						columnRow++;
						// Only rows after dataMode and up to dataMode+dataStep are drawn; the rest
						// still count toward column position.
						if(columnRow - 1 < dataMode || columnRow > dataMode + dataStep) continue;
						char[] line = dataLines[row];
						int itemX = cooldownValue + 5 + columnX + jumpPower;
						int textX = cooldownValue + 5 + columnX + jumpPower;
						int itemY = chainCount + rowPadding + rowY;
						switch(menuStyle) {
						case 2: textX += columnWidth - measureChars(line, 0, line.length) >> 1;
								break;
						case 3: itemY = screenHeight - charAdvance(0) - 2;
								columnWidth = measureChars(line, 0, line.length) + 4;
								// In style 3 rows sit on the bottom line, row 0 on the left and
								// row 1 flush right; higher rows would go off screen.
								itemX = row * (screenWidth - columnWidth);
								textX = itemX + 2;
								break;
						default: break;
						}
						if(row == dataIndex && menuStyle != 3) {
							g1.setColor(-2894893);
							int cursorX = textX + ((arrowIcon == null ? 0 : arrowIcon.getWidth() >> 2) >> 1);
							g1.drawLine(0, chainCount + 2, screenWidth, chainCount + 2);
							g1.drawLine(cursorX, chainCount + 2, cursorX, itemY + (arrowIcon == null ? 0 : arrowIcon.getHeight()));
							drawHeader(g1, 0, textX, itemY + (rowHeight + (charMetrics[0] & 0xff) - (arrowIcon == null ? 0 : arrowIcon.getHeight()) >> 1));
							if(listingMode) {
								int arrowWidth = imagePage.getWidth() >> 1;
								int arrowHeight = imagePage.getHeight();
								int arrowY = chainCount - arrowHeight + 1;
								g1.setClip(5, arrowY, arrowWidth, arrowHeight);
								g1.drawImage(imagePage, 5, arrowY, 20);
								g1.setClip(screenWidth - arrowWidth - 5, arrowY, arrowWidth, arrowHeight);
								g1.drawImage(imagePage, screenWidth - (arrowWidth << 1) - 5, arrowY, 20);
							}
							int lineWidth = measureChars(dataLines[row], 0, dataLines[row].length);
							// Text must stop before the control column, or the box edge, and
							// before the 8-pixel scroll bar when one is shown.
							int availableWidth = (listControlX > 0 ? (listControlX + cooldownValue) : (listWidth + cooldownValue)) - (textX + 10) - 3 - (dataEnd > dataStep ? 8 : 0);
							if(listControlX > 0 && dataBytes[row] == 0) availableWidth += listWidth - listControlX;
							boolean scrolling = lineWidth > availableWidth;
							if(scrolling) {
								currentLevel += itemScrollDir;
								// Same ping-pong as the hint, with a 25-pixel overshoot and
								// 5-pixel clamp.
								if(currentLevel > lineWidth - availableWidth + 25 || currentLevel <= -25) itemScrollDir = -itemScrollDir;
								textScroll = maxValue(minValue(currentLevel, lineWidth - availableWidth + 5), -5);
							} else {
								currentLevel = 0;
								textScroll = 0;
							}
						}
						int textColor = row == dataIndex ? -3511040 : -16777216;
						int markColor = -8676104;
						// Rows with dataFlags set are drawn grey as text and control.
						if(dataFlags[row]) {
							markColor = -8947849;
							textColor = -8947849;
						}
						if(menuStyle == 3) {
							textColor = -16777216;
							drawSelector(g1, 0, -1, itemX, itemY, columnWidth, rowHeight);
							if(dataFlags[row]) textColor = -8947849;
						}
						textColors[0] = textColor;
						rowY += rowHeight + 1;
						if(menuStyle != 3) {
							setSavedClip(g1, textX + 10, itemY, (listControlX > 0 && dataBytes[row] != 0 ? listControlX + cooldownValue : listWidth + cooldownValue) - (textX + 10) - 3 - (dataEnd > dataStep ? 8 : 0), goalValue << 1);
						} else setSavedClip(g1, 0, 0, screenWidth, screenHeight);
						if(dataShorts[row] == 17 && row != dataIndex && hintText == null) textColors[0] = -11834152;
						if(row != dataIndex || musicOn) drawChars(0, line, 0, line.length, textX + (menuStyle != 3 ? 10 : 0) - (row == dataIndex ? textScroll : 0), itemY + 1);
						setSavedClip(g1, 0, 0, screenWidth, screenHeight);
						graphics.setColor(markColor);
						int markSize = minValue(rowHeight, 12) - 2;
						int markOffset = maxValue(rowHeight - markSize, 0) >> 1;
						switch(dataBytes[row]) {
						case 1: {
								// check box
								int checkShift = listWidth - listControlX > 40 ? 20 : 0;
								g1.drawRect(listControlX + cooldownValue + checkShift, itemY + markOffset, markSize, markSize);
								if(dataExtra[row] != 0) {
									g1.drawLine(listControlX + cooldownValue + 2 + checkShift, itemY + 2 + markOffset, (listControlX + cooldownValue - 2 + markSize) + checkShift, (itemY - 2 + markSize) + markOffset);
									g1.drawLine(listControlX + cooldownValue + 2 + checkShift, (itemY - 2 + markSize) + markOffset, (listControlX + cooldownValue - 2 + markSize) + checkShift, (itemY + 2) + markOffset);
								}
								break;
						}
						case 2: {
								// slider: value between the low and high halves of dataIds
								g1.drawRect(listControlX + cooldownValue, itemY + markOffset, 30, markSize);
								short current = dataExtra[row];
								int upper = dataIds[row] >> 16;
								short lower = (short)dataIds[row];
								// dataIds packs the upper limit in its high 16 bits and the lower
								// limit in its low 16 bits; e.g. 0..10 with value 5 fills 13 of 27
								// pixels. Equal limits divide by zero.
								g1.fillRect(listControlX + cooldownValue + 2, itemY + 2 + markOffset, 27 * (current - lower) / (upper - lower), markSize - 3);
								break;
						}
						case 3: {
								// number with arrows on both sides
								int spinX = listControlX + cooldownValue;
								int spinY = itemY;
								int arrowWidth = imagePage.getWidth();
								int arrowHeight = imagePage.getHeight();
								int digitWidth = measureString(0, "0");
								// Each clip shows one half of imagePage, left arrow before the
								// digit and right arrow after it.
								setSavedClip(g1, spinX - arrowWidth, spinY + 5, (arrowWidth >> 1), arrowHeight);
								g1.drawImage(imagePage, spinX - arrowWidth, spinY + 5, 20);
								setSavedClip(g1, spinX + digitWidth + (arrowWidth >> 1), spinY + 5, (arrowWidth >> 1), arrowHeight);
								g1.drawImage(imagePage, spinX + digitWidth, spinY + 5, 20);
								setSavedClip(g1, 0, 0, screenWidth, screenHeight);
								drawNumber(0, dataExtra[row], 1, spinX + 1, spinY, false, false);
								break;
						}
						case 4: textColors[1] = markColor;
								// Digit count is how many '0' glyphs fit in 30 pixels.
								drawNumber(1, dataExtra[row], 30 / measureChar('0'), listControlX + cooldownValue, itemY + 4, false, false);
								break;
						default: break;
						}
					}
					if(dataEnd > dataStep) {
						// scroll bar
						g1.setColor(-11834152);
						int barAreaHeight = goalValue;
						if(messageText != null) barAreaHeight -= layoutMetrics[8];
						if(hintText != null) barAreaHeight -= charAdvance(1);
						g1.drawRect(cooldownValue + listWidth - 9, chainCount + 5, 6, barAreaHeight - 10);
						// Thumb height is rounded up so it never drops to zero while any rows are
						// visible; e.g. 50 px track, 3 of 10 shown gives 15.
						int thumbHeight = ((barAreaHeight - 13) * dataStep + dataEnd - 1) / dataEnd;
						int thumbY = (barAreaHeight - 13) * dataMode / dataEnd;
						g1.setColor(-11834152);
						g1.fillRect(cooldownValue + listWidth - 7, chainCount + 7 + thumbY, 3, thumbHeight);
					}
					break;
				}
				default: break;
				}
			}
		}
		graphics = null;
		running = false;
	}

}
