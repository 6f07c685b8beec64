import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	// ── Globals ──────────────────────────────────────────────────────────────

	private static long lastTickTime;
	private static int subState;
	private static int defaultY;
	private static Image scriptCanvas;


	private static int menuStyle;
	private static int resultStep;
	private static int defaultResult;

	private static int resultValue;

	private static int bulletX;




	private static boolean paused2;
	private static int cursorX;
	private static int cursorY;

	private static boolean menuDone;
	private static int difficulty2;

	private static int enemyState[];


	private static int digitHalfWidth;
	private static Image digitImage;
	private static boolean introShown;
	private static int digitHalfHeight;
	private static long startTime;
	private static int explosionCount;
	private static int fallbackState;
	private static int bulletDir;
	private static int listWidth;
	private static int currentEntry;
	private static int goalValue;
	private static int cooldownValue;
	private static int chainCount;
	private static char[] hintText;
	private static int hintScroll;
	private static int hintScrollDir;

	private static Image arrowIcon;
	private static int layoutMetrics[];
	private static int messageTimer;
	private static int sfxTypes[];
	private static int sfxLens[];
	private static boolean[] active;
	private static boolean musicOn;
	private static int itemPage;
	private static int fillColor;
	private static byte[][] soundData;
	private static int maxVolume;
	private static int baseProgress;
	private static int totalProgress;
	private static int[] columnCounts;
	private static int animSeq[];
	private static int[] entryScoresB;
	private static int[] entryScoresA;
	private static char[][] entryNames;
	private static char[] messageText;
	private static boolean resultFlag;
	private static int offsetsX[];
	private static int offsetsY[];
	private static int frameCounts[];
    
    private static void drawSprite(Graphics graphics, int spriteIndex, int x, int y) {
        // Only slots 0 through 14 are drawn; a higher index or an unloaded slot draws nothing.
        if (spriteIndex > 14) {
            return;
        }
        if (animImages[spriteIndex] == null) {
            return;
        }
        Image image = animImages[spriteIndex];
        // The x coordinate is the horizontal centre and y is the bottom edge. For a 40-wide,
        // 30-high sprite at (100, 200), the image goes at (80, 170).
        int left = x - (baseWidths[spriteIndex] >> 1);
        int top = y - bannerOffsets[spriteIndex];
        // For sprite 2 the digit image is drawn first, clipped to an inset of the frame, so that
        // the frame image drawn after it lies on top. The digit position is pulled back by a
        // quarter of the frame's left and top, so it shifts as the frame moves.
        if (spriteIndex == 2) {
            int[] saved = saveClip(graphics);
            int insetX = baseWidths[spriteIndex] >> 3;
            int insetY = bannerOffsets[spriteIndex] >> 4;
            int digitX = left + (baseWidths[spriteIndex] >> 1) - digitHalfWidth - (left >> 2);
            int digitY = top + (bannerOffsets[spriteIndex] >> 1) - digitHalfHeight - (top >> 2);
            // The inset is one eighth of the width on each side and one sixteenth of the height on
            // each side. For a 64x32 frame the clip is 48x28, starting 8 pixels in from the left
            // and 2 pixels down from the top.
            graphics.setClip(left + insetX, top + insetY, baseWidths[spriteIndex] - (insetX << 1), bannerOffsets[spriteIndex] - (insetY << 1));
            graphics.drawImage(digitImage, digitX, digitY, 20);
            restoreClip(graphics, saved);
        }
        graphics.drawImage(image, left, top, 20);
        // The clip is saved after the main draw because the repeat loops below keep changing it.
        int[] saved = saveClip(graphics);
        if (spriteIndex == 5) {
            // For sprite 5 the image is repeated in 8-pixel strips from the top of the screen down
            // to the sprite. Each strip shows only the top 8 rows of the image, so those rows
            // stretch the sprite upward.
            for (int py = 0; py < top; py += 8) {
                graphics.setClip(0, py, screenWidth, 8);
                graphics.drawImage(image, left, py, 20);
            }
        } else if (spriteIndex == 3 || spriteIndex == 11) {
            // For sprites 3 and 11 the strips run from y down to the bottom of the screen. Each is
            // offset so it shows the image's last 8 rows, which extends the sprite's base
            // downward.
            for (int py = y; py < screenHeight; py += 8) {
                graphics.setClip(0, py, screenWidth, 8);
                graphics.drawImage(image, left, py - bannerOffsets[spriteIndex] + 8, 20);
            }
        }
        restoreClip(graphics, saved);
    }

    /**
     * The five values are kept in fields for the score screen to use later. Clearing resultStep
     * makes updateScoreScreen start again at its first step.
     */
    private static void beginScreen(int nextX, int nextY, int nextW, int nextH, int nextState) {
        bulletX = nextX;
        bulletDir = nextY;
        explosionCount = nextW;
        cursorX = nextH;
        cursorY = nextState;
        resultStep = 0;
        runSubScreen(2, gameState);
        // This is opaque black as a signed ARGB int (0xFF000000).
        fillColor = -16777216;
        // The results loader's total: setup, 4 slot steps, the sheets, the part pairs, the last step.
        mapSize = 5 + enemyState.length + columnCounts.length / 2;
        gameState = 5;
        setPendingState(30, false);
    }

    private static void advanceScreen() {
        int state;
        // Each call does one loading step, chosen by the progress value in animValue[1]. Step 0
        // releases the sound data before new images are loaded. Steps 1 to 4 load number images,
        // then one step per enemyState entry, then one per pair of columnCounts entries. The final
        // step builds the params and moves to state 31.
        if ((state = animValue[1]) == 0) {
            requestRepaint(0);
            soundData = null;
            collectGarbage();
            beginLoading(85);
            initTables(2, 2, 1, 1);
        } else if (state <= 4) {
            loadStep();
        } else if (state > 4 && state <= 4 + enemyState.length) {
            loadBinImage(enemyX, enemyState, state - 4 - 1);
        } else if (state > 4 + enemyState.length && state <= 4 + enemyState.length + columnCounts.length / 2) {
            int index = state - (4 + enemyState.length) - 1;
            loadBinData(animSeq, columnCounts, index);
        } else {
            finishLoading();
            int[] params;
            (params = new int[10])[6] = createInstance(0, null, 0, 0);
            params[7] = createInstance(1, null, 0, 0);
            loadLevel("/TJR.bin", params);
            setPendingState(31, false);
        }
        updateAnimation(1);
    }

    /**
     * This is a timed sequence driven by resultStep. Step 0 shows a popup; steps 1 and 3 show
     * popups; steps 2 and 4 animate one side each; step 5 commits the scores and leaves the
     * screen. Each step moves on after its delay runs out, or earlier on an action. A key press
     * equal to messageKey skips the popups of steps 1 and 3.
     */
    private static void updateScoreScreen() {
        Object unusedA = null;
        long unusedB = 0L;
        Object unusedC = null;
        long now = currentTime();
        switch (resultStep) {
            case 0:
                if (now - lastTickTime <= 1000L && !keyHit) {
                    break;
                }
                showMessage(bulletX, 3000, -1996226560);
                resultStep++;
                lastTickTime = now;
                break;
            case 1:
            case 3:
                if (now - lastTickTime <= 2000L && !keyHit && keyEvent3 != messageKey) {
                    updateInstance(0, 50);
                    updateInstance(1, 50);
                    break;
                }
                if (keyEvent3 != messageKey) {
                    showMessage(resultStep == 1 ? bulletDir : explosionCount, 3000, -1996488704);
                }
                resultStep++;
                lastTickTime = now;
                break;
            case 2:
            case 4: {
                if (now - lastTickTime <= 1000L && !keyHit && keyEvent3 != messageKey) {
                    break;
                }
                int side;
                applyFrameRefs(side = resultStep == 2 ? 0 : 1, 1);
                setInstanceScale(side, 100);
                applyFrameRefs(side, 1);
                resultStep++;
                lastTickTime = now;
                break;
            }
            case 5:
                if (now - lastTickTime <= 5000L && !keyHit) {
                    updateInstance(0, 50);
                    updateInstance(1, 50);
                    break;
                }
                // Setting messageKey to -999 stops any key from matching it while the results
                // are committed.
                messageKey = -999;
                int nextState = bulletCount;
                if (itemPage >= 0) {
                    int px = cursorX;
                    int py = cursorY;
                    int scoreX = px;
                    // Scores are rounded to the nearest 10 before being added, so 37 adds 40 and
                    // 34 adds 30.
                    entryScoresA[currentEntry] += (scoreX + 5) / 10 * 10;
                    entryScoresB[currentEntry] += (py + 5) / 10 * 10;
                    // After the last entry of the final page, the record store is deleted instead
                    // of saving settings. Any failure to delete it is ignored.
                    if (itemPage == 2 && currentEntry == difficulty2 - 1) {
                        try {
                            RecordStore.deleteRecordStore("gamegdd");
                        } catch (Exception e1) {}
                    } else {
                        saveSettings();
                    }
                    insertScore(itemPage, currentEntry, scoreX, py);
                    if (itemPage == 2) {
                        insertScore(3, currentEntry, entryScoresA[currentEntry], entryScoresB[currentEntry]);
                        if (currentEntry == difficulty2 - 1) {
                            textBuffer.setLength(0);
                            textBuffer.append("^1");
                            if (difficulty2 == 1) {
                                appendText(-1, false);
                                textBuffer.append("\\");
                            } else {
                                appendText(26, false);
                                textBuffer.append("^0\\");
                            }
                            // This ranks the entries by the sum of their two scores, each rounded
                            // to the nearest ten, from highest to lowest. After every swap it
                            // restarts from the front, so it is a bubble sort that takes quadratic
                            // time. It is cheap enough here only because there are difficulty2
                            // entries. Entries with equal sums keep their index order.
                            int[] order = new int[difficulty2];
                            for (int k = 0; k < difficulty2; k++) {
                                order[k] = k;
                            }
                            int k = 0;
                            while (k < difficulty2 - 1) {
                                if ((entryScoresA[order[k]] + 5) / 10 + (entryScoresB[order[k]] + 5) / 10
                                        < (entryScoresA[order[k + 1]] + 5) / 10 + (entryScoresB[order[k + 1]] + 5) / 10) {
                                    int swap = order[k];
                                    order[k] = order[k+1];
                                    order[k+1] = swap;
                                    k = 0;
                                    continue;
                                }
                                k++;
                            }
                            for (int r = 0; r < difficulty2; r++) {
                                if (difficulty2 > 1) {
                                    textBuffer.append(r + 1);
                                    textBuffer.append(". ");
                                }
                                textBuffer.append("^2");
                                appendChars(entryNames[order[r]], false);
                                textBuffer.append(": ^0");
                                textBuffer.append((entryScoresA[order[r]] + 5) / 10+ (entryScoresB[order[r]] + 5) / 10);
                                textBuffer.append('\\');
                            }
                            // This removes the '\\' line separator left after the last ranked
                            // entry.
                            textBuffer.setLength(textBuffer.length() - 1);
                            char[] formatted = formatMarkup(textBuffer.toString().toCharArray());
                            textBuffer.setLength(0);
                            textBuffer.append(formatted);
                            showMessage(-2, 45000, -2013265920);
                            // Formatting an empty array happens after the popup text has already
                            // been copied into textBuffer.
                            formatMarkup("".toCharArray());
                        }
                    }
                    if (itemPage == 2 && currentEntry == difficulty2 - 1) {
                        int best = 0;
                        for (int e = 0; e < entryScoresA.length; e++) {
                            int total = entryScoresA[e] + entryScoresB[e];
                            if (best < total) {
                                best = total;
                            }
                        }
                        if (best > 0) {
                            // Progress increases by one tenth of the best combined score and is
                            // capped at 100. For example, base 80 with a best of 350 gives 100,
                            // not 115.
                            if ((totalProgress = baseProgress + best / 10) > 100) {
                                totalProgress = 100;
                            }
                            runSubScreen(2, gameState);
                            setPendingState(34, false);
                            gameState = 5;
                            fillColor = -16777216;
                        } else {
                            setPendingState(7, false);
                        }
                        loading = false;
                        break;
                    }
                } else {
                    pointerX = -1;
                    pointerY = -1;
                    // A choice of 0 in the prompt goes to fallbackState instead of bulletCount.
                    // The pointer is cleared first so that an earlier tap cannot answer the
                    // prompt.
                    if (askYesNo((char[]) resolveText(46), (char[][]) null) == 0) {
                        nextState = fallbackState;
                    }
                }
                setPendingState(nextState, false);
                loading = false;
                break;
            default:
                break;
        }
        // Keys are kept while a skip key is still held during the early steps, and are always
        // cleared once step 5 has run.
        if (keyEvent3 != messageKey || resultStep == 5) {
            resetKeys();
        }
    }

    private static void setMessage(char[] text, int mode, int flags) {
        messageText = text;
        if (text == null) {
            layoutMetrics = null;
        } else {
            switch (mode) {
                case 0:
                    // Index 14 of the wrap result is used as the display time for each page of
                    // text.
                    messageTimer = (layoutMetrics = wrapText(text, '\0', screenWidth - 20, screenHeight >> 1, 0, 2, true))[14];
                    break;
                case 1:
                    layoutMetrics = wrapText(text, '\0', screenWidth - 20, screenHeight - 25, 0, 2, true);
                    break;
                case 2:
                    // With flag 0x20000, mode 2 wraps to half the screen width. Without it, mode 2
                    // falls through to the full-width layout of mode 3.
                    if ((flags & 0x20000) != 0) {
                        layoutMetrics = wrapText(text, '\0', (screenWidth >> 1) - 20, screenHeight >> 1, 0, 2, true);
                        break;
                    }
                    // otherwise falls through to the full-width layout
                case 3:
                    layoutMetrics = wrapText(text, '\0', screenWidth - 20, screenHeight >> 1, 0, 2, true);
                    break;
            }
            messageTimer = layoutMetrics[14];
            menuStyle = flags;
            layoutButtons(mode);
        }
    }

    private static void layoutButtons(int mode) {
        switch (mode) {
            case 2:
                // Bits 16 to 19 of menuStyle choose the box placement. 0x20000 and 0x40000 give
                // fixed margins; any other nonzero value centres the box and makes room for two
                // rows of arrow icons.
                switch (menuStyle & 0xf0000) {
                    case 0:
                        listWidth = screenWidth - 30;
                        goalValue = layoutMetrics[7];
                        cooldownValue = 15;
                        chainCount = screenHeight - goalValue - 15;
                        return;
                    case 131072:
                        listWidth  = layoutMetrics[5];
                        goalValue = layoutMetrics[7];
                        chainCount   = 10;
                        cooldownValue  = 10;
                        return;
                    case 262144:
                        listWidth  = screenWidth - 30;
                        goalValue = layoutMetrics[7];
                        chainCount   = 15;
                        cooldownValue  = 15;
                        return;
                    default:
                        listWidth  = layoutMetrics[5];
                        goalValue = layoutMetrics[7] + 2 * (arrowIcon == null ? 0 : arrowIcon.getHeight());
                        // Because >> binds looser than -, this is (screenWidth - listWidth) / 2,
                        // which centres the box.
                        cooldownValue  = screenWidth - listWidth >> 1;
                        chainCount   = 10;
                        return;
                }

            case 3:
                listWidth  = screenWidth - 20;
                goalValue = layoutMetrics[8] + 3 * charAdvance(0);
                cooldownValue  = screenWidth - listWidth >> 1;
                chainCount   = screenHeight - goalValue - 10;
                break;

        }
    }

    private static void updateMessage(int delta, int mode) {
        switch (mode) {
            case 0: {
                messageTimer -= delta;
                int rebuild = 1;
                // With menuStyle 3, key 1 or key 3 ends the current page at once. Key 1 steps
                // through the lines with advanceLines; key 3 rebuilds the layout.
                if (menuStyle == 3 && (keyEvent3 == 1 || keyEvent3  == 3)) {
                    messageTimer = 0;
                    if (keyEvent3 == 1) {
                        rebuild = 0;
                    }
                    resetKeys();
                }
                if (messageTimer <= 0) {
                    if (rebuild != 0) {
                        newLineNm(messageText, layoutMetrics);
                    } else {
                        advanceLines(messageText, layoutMetrics);
                    }
                    messageTimer = layoutMetrics[14];
                }
                break;
            }
            case 2: {
                if (keyEvent3 == messageKey) {
                    menuDone = true;
                    resultFlag = true;
                    return;
                }
                // Any key other than 9, 10, 3 or 1 only moves the page on once defaultResult
                // milliseconds have passed. A negative defaultResult disables this automatic
                // advance.
                if (keyEvent3 != 9 && keyEvent3 != 10 && keyEvent3 != 3 && keyEvent3 != 1) {
                    if (defaultResult < 0) {
                        break;
                    }
                    Object unusedA = null;
                    long unusedB = 0L;
                    Object unusedC = null;
                    if (currentTime() - startTime <= defaultResult) {
                        break;
                    }
                }
                int rebuild;
                // Key 1 never closes the box; it only advances. Other keys close it once the
                // layout is finished, and only keys 9 and 10 give a positive result.
                if ((rebuild = keyEvent3 != 1 ? 1 : 0) != 0 && isTextConsumed(layoutMetrics)) {
                    menuDone = true;
                    resultFlag = keyEvent3 == 9 || keyEvent3 == 10;
                } else {
                    if (rebuild != 0) {
                        newLineNm(messageText, layoutMetrics);
                    } else {
                        advanceLines(messageText, layoutMetrics);
                    }
                    layoutButtons(mode);
                    Object unusedA2 = null;
                    long unusedB2 = 0L;
                    Object unusedC2 = null;
                    startTime = currentTime();
                    // A value of -1 means the per-page display time is taken from the layout after
                    // the first page.
                    if (defaultResult == -1) {
                        defaultResult = layoutMetrics[14];
                    }
                }
                resetKeys();
                break;
            }
        }
    }

    private static void setPendingText(char[] text) {
        hintText = text;
        // The hint starts 20 pixels off its starting edge and scrolls 2 pixels per step.
        hintScroll = -20;
        hintScrollDir = -2;
    }

    private static void drawHeader(Graphics graphics, int side, int x, int y) {
        if (arrowIcon != null) {
            int[] saved = saveClip(graphics);
            // The arrow image holds four frames side by side, and side chooses which one. For a
            // 64-wide image each frame is 16 wide.
            int iconW = arrowIcon == null ? 0 : arrowIcon.getWidth() >> 2;
            if (side > 0) {
                x -= iconW >> 1;
            }
            setSavedClip(graphics, x, y, iconW, arrowIcon.getHeight());
            graphics.drawImage(arrowIcon, x - side * iconW, y, 20);
            restoreClip(graphics, saved);
        }
    }

    private static void drawSelector(Graphics graphics, int style, int color, int x, int y, int width, int height) {
        int dir = 0;
        int hit = 0;
        // The pointer tail is drawn only when bit 0x20000000 is set and a pointer position exists.
        // Its direction comes from the axis on which the pointer lies farther outside the box. The
        // dir values are 1 for right, 3 for left and 2 for below; 0 means above or inside.
        if ((menuStyle & 0x20000000) != 0 && (pointerX != -1 || pointerY != -1)) {
            hit = 1;
            int dx = 0;
            int dy = 0;
            if (pointerX > x + width) {
                dx = pointerX - x - width;
            } else if (pointerX < x) {
                dx = pointerX - x;
            }
            if (pointerY > y + height) {
                dy = pointerY - y - height;
            } else if (pointerY < y) {
                dy = pointerY - y;
            }
            if (dx >= absValue(dy)) {
                dir = 1;
            } else if (-dx >= absValue(dy)) {
                dir = 3;
            } else if (dy >= absValue(dx)) {
                dir = 2;
            }
            // In the rounded style, a pointer more than one eighth of the screen to the right, or
            // one sixth below, pushes the box and the stored layout offsets toward it.
            if ((menuStyle & 0x80000000) != 0) {
                int limitX = screenWidth / 8;
                if (dx > limitX) {
                    x += dx - limitX;
                    cooldownValue += dx - limitX;
                }
                int limitY = screenHeight / 6;
                if (dy > limitY) {
                    y += dy - limitY;
                    chainCount += dy - limitY;
                }
            }
        }
        if ((menuStyle & 0x80000000) == 0) {
            // The box geometry is packed into one value as the seed for bubble sizes. Fields wider
            // than 8 bits overlap.
            setRandomSeed(0, (long) (x + (y << 8) + (width << 16) + (height << 24)));
            for (int side = 0; side < 4; side++) {
                int endA;
                int endB;
                int stepA;
                int startA;
                int startB;
                if (side < 2) {
                    startA = x;
                    endA = x + width;
                    stepA = 1;
                    startB = side == 0 ? y : y + height;
                    endB = startB;
                } else {
                    startA = endA = side == 2 ? x : x + width;
                    stepA = 0;
                    startB = y;
                    endB = y + height;
                }
                int last = -1;
                while (startA < endA || startB < endB) {
                    int tries = 0;
                    int radius;
                    // Bubble sizes are 10 to 19, capped at the length left on the edge. The size
                    // is redrawn up to 5 times to avoid repeating the previous size, so
                    // neighbouring bubbles differ.
                    while ((radius = minValue(10 + nextScaled(10), stepA != 0 ? endA - startA : endB - startB)) == last && ++tries < 5) {
                    }
                    last = radius;
                    int offX = stepA != 0 ? 0 : radius >> 1;
                    int offY = stepA != 0 ? radius >> 1 : 0;
                    graphics.setColor(color);
                    graphics.fillArc(startA - offX, startB - offY, radius, radius, 0, 360);
                    graphics.setColor(0);
                    graphics.drawArc(startA - offX, startB - offY, radius, radius, 0, 360);
                    if (stepA != 0) {
                        startA += radius;
                        continue;
                    }
                    startB += radius;
                }
            }
            GameCanvas.graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
            if (hit != 0) {
                int px = 0;
                int py = 0;
                switch (dir) {
                    case 0:
                    case 2:
                        if (pointerX < x + (width >> 1)) {
                            px = x + 10;
                        } else {
                            px = x + width - 10;
                        }
                        py = dir == 2 ? y + height - 1 : y + 1;
                        break;
                    case 1:
                    case 3:
                        if (pointerY < y + (height >> 1)) {
                            py = y + 10;
                        } else {
                            py = y + height - 10;
                        }
                        px = dir == 1 ? x + width - 1 : x + 1;
                        break;
                }
                for (int step = 1; step <= 6; step++) {
                    int size;
                    // The tail bubbles shrink from 14 to 0 over six steps. The zero size at the
                    // pointer end is replaced by 4.
                    if ((size = 18 * (6 - step) / 5) <= 0) {
                        size = 4;
                    }
                    int ax = px + (pointerX - px) * step / 6 - (size >> 1);
                    int ay = py + (pointerY - py) * step / 6 - (size >> 1);
                    graphics.setColor(color);
                    graphics.fillArc(ax, ay, size, size, 0, 360);
                    graphics.setColor(0);
                    graphics.drawArc(ax, ay, size, size, 0, 360);
                }
            }
        } else {
            graphics.setColor(color);
            x -= 10;
            y -= 10;
            width += 20;
            height += 20;
            int arcW = minValue(30, (width << 1) / 3);
            int arcH = minValue(30, (height << 1) / 3);
            graphics.fillRoundRect(x + 1, y + 1, width - 2, height - 2, arcW, arcH);
            graphics.setColor(0);
            graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, arcW, arcH);
            if (hit != 0) {
                int[] xs = null;
                int[] ys = null;
                switch (dir) {
                    case 0:
                    case 2: {
                        int aimX = pointerX;
                        int pad = (arcW << 1) / 3;
                        // The tail's base is held clear of the rounded corners by two thirds of
                        // the arc size, with a margin of 5 pixels.
                        if (aimX - 5 < x + pad) {
                            aimX = x + pad + 5;
                        } else if (aimX + 5 > x + width - pad) {
                            aimX = x + width - pad - 5;
                        }
                        int edgeY = dir == 2 ? y + height - 1 : y + 1;
                        xs = new int[]{aimX - 5, pointerX, aimX + 5};
                        ys = new int[]{edgeY, pointerY, edgeY};
                        break;
                    }
                    case 1:
                    case 3: {
                        int aimY = pointerY;
                        int pad = (arcH << 1) / 3;
                        if (aimY - 5 < y + pad) {
                            aimY = y + pad + 5;
                        } else if (aimY + 5 > y + height - pad) {
                            aimY = y + height - pad - 5;
                        }
                        int edgeX = dir == 1 ? x + width - 1 : x + 1;
                        xs = new int[]{edgeX, pointerX, edgeX};
                        ys = new int[]{aimY - 5, pointerY, aimY + 5};
                        break;
                    }
                }
                graphics.setColor(color);
                graphics.fillTriangle(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2]);
                graphics.setColor(0);
                graphics.drawLine(xs[0], ys[0], xs[1], ys[1]);
                graphics.drawLine(xs[1], ys[1], xs[2], ys[2]);
            }
        }
    }

    private static void updateButtons(int delta) {
        if (subState == 2 && dataEnd == 0) {
            // In subState 2 with dataEnd 0, musicOn flips on every call, which makes it blink.
            musicOn = !musicOn;
        }
        if (subState == 1 && (menuStyle & 0x8000000) != 0 && frameLayers != null) {
            for (int i = 0; i < frameLayers.length; i++) {
                updateInstance(i, 50);
            }
            if (active == null) {
                return;
            }
            // Channel 0 runs at double speed and channel 1 at half speed.
            if (active[0]) {
                updateChannel(0, delta << 1);
            }
            if (active[1]) {
                updateChannel(1, delta >> 1);
            }
            if (active[2]) {
                updateChannel(2, delta);
            }
            if (active[3]) {
                updateChannel(3, delta);
            }
            int frame = animValue[1];
            if (active[4]) {
                updateShots(4, delta, frame);
            }
        }
    }

    private static void setOption(int kind, int value) {
        switch (kind) {
            case 0:
                difficulty2 = value;
                updateLevelLocks();
                return;
            case 1:
                maxVolume = value;
                setVolume(true, value);
                setVolume(false, value);
                break;
        }
    }

    private static void applyOption(int kind, int value) {
        switch (kind) {
            case 0:
                showScoreDetail(value);
                break;
        }
    }

    private static int swapScreenState(int newState, int newSubState) {
        int oldState = gameState;
        subState = newSubState;
        gameState = newState;
        return oldState;
    }

    private static void runIntro() {
        startAnimation(0, 0, 3, 160, -1, 0, false);
        // This loop spins until key 0 is pressed, and no delay is shown inside it.
        while (!keyPressed[0]) {
            musicOn = (advanceAnimation(0, 20) & 1) == 1;
            updateButtons(20);
        }
        musicOn = true;
    }

    private static void initMenu() {
        startAnimation(1, 1, 81, 3000, -1, 1, false);
        baseY = defaultY;
        introShown = false;
    }

    private static void refreshButtons(int delta, boolean flag) {
        if (active[1]) {
            updateChannel(1, delta >> 1);
        }
        if (active[2]) {
            updateChannel(2, delta);
        }
        if (active[3]) {
            updateChannel(3, delta);
        }
        for (int i = 1; i < frameLayers.length; i++) {
            updateInstance(i, delta);
        }
        int animLen = updateAnimation(1);
        int offset = 0;
        // While the animation value is 21 or less, the view shakes with a size of screenHeight/8
        // divided by that value, changing sign on even values. The value must not be 0 when this
        // runs.
        if (animLen <= 21) {
            offset = (screenHeight >> 3) / animLen;
            if (animLen % 2 == 0) {
                offset = -offset;
            }
        }
        setScrollY(baseY + offset);
        if (keyPressed[1]) {
            if (!flag) {
                // Distance from 1024 in choiceB gives a value from 100 down to 0, and cursorCol is
                // scaled by 80/720.
                beginScreen(36, 5, 6, 100 - absValue(1024 - choiceB) * 100 / 1024, cursorCol * 80 / 720);
            } else {
                setPendingState(24, false);
            }
        }
        // The sound and vibration play once for each initMenu.
        if (!introShown) {
            playSound(5);
            vibrate(400);
            introShown = true;
        }
    }
}
