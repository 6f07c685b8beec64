import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: runs the main game loop and sets up each game state
// when it is entered, using the shared state fields below.
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] yPositions;
    private static int animPhase;
    private static boolean loadingDone;
    private static Image imageIcon;
    private static int mapSize;
    private static int cursorRow;
    private static int gauge;
    private static int itemCount2;
    private static int choiceA;
    private static long lastSaveTime;
    private static int phase2;
    private static byte[] hitKinds;
    private static int[] bossX;
    private static int[] bossY;
    private static int bossHealth;
    private static int bossPhase;
    private static int activeHit;
    private static int bossSpeed;
    private static int baseY2;
    private static int[] npcX;
    private static int[] npcY;
    private static int comboCount;
    private static byte[] effectKinds;
    private static int[] gradientA;
    private static int[] gradientB;
    private static int mapLimit;
    private static int itemCount;
    private static char[] charSet;
    private static int activeIndex;
    private static Image flashImage;
    private static int creditsSpeed;
    private static int connectState;
    private static boolean finishing;
    private static int accumulatedTime;
    private static int fpsValue;
    private static volatile long releaseTime;
    private int blockSize;
    private long budget;
    private static long clockTicks;
    private byte fpsFactor = 2;
    private int heightHint;
    private int indexHint;
    private int clockBase;

    /**
     * frameRate is used as the pending-state slot, and -1 means nothing is pending. With applyNow
     * false, the switch waits until the next applyPendingState call.
     */
    private static void setPendingState(int state, boolean applyNow) {
        frameRate = state;
        if (applyNow) {
            applyPendingState();
        }
    }

    // Switches to the pending state, if any, and runs that state's setup.
    private static void applyPendingState() {
        // A negative value means no pending state. This makes repeated calls harmless: each
        // request runs its setup once.
        if (frameRate < 0) {
            return;
        }
        // frameDelay keeps the state being left, and state 1 uses it to return there. frameRate is
        // cleared before the setup runs, so a setup that calls setPendingState itself queues a new
        // state rather than having it overwritten.
        frameDelay = gameState;
        gameState = frameRate;
        frameRate = -1;
        // Cases that end with break also get requestRedraw below. Cases that return either redraw
        // themselves or need no redraw; states not listed change gameState with no setup.
        switch (gameState) {
        case 5:
            setSceneImage(loadImage("/kl0", -1, 0, 0), -1);
            int delay = 1000;
            int count = 5;
            int mode = 1;
            runSubScreen(mode, count);
            sleepAdjusted(delay);
            setSceneImage(loadImage("/kl1", -1, 0, 0), -1);
            startAnimation(1, 0, 2, 3000, 0, 0, false);
            break;
        case 9:
            effectKinds = new byte[]{10, 8, 19, 9};
            final int hitSound = hitSounds[2];
            int middleX = 2350;
            // rightX is measured from middleX by three eighths of the combined base widths of
            // kinds 10 and 8, converted out of screen units with the hitSound scale.
            int rightX = middleX - unscaleCoord(true, 3 * (baseWidths[10] + baseWidths[8]) / 8, hitSound);
            cursorX2 = new int[]{ middleX, rightX, 350, 2350 };
            cursorY2 = new int[]{512 + unscaleCoord(false, bannerOffsets[9], hitSound) - 5, 507, 507, 507};
            effectRows = new int[]{2, 2, 2, 2};
            final int halfW = unscaleCoord(true, baseWidths[8], hitSound) >> 1;
            final int bannerH = unscaleCoord(false, bannerOffsets[8], hitSound);
            int[] xs = new int[3];
            int[] ys = new int[3];
            // The three points are the left edge, one unit to its right, and the right edge, all
            // around rightX. With ys[0] at 0, the curve rises to a fifth of the banner height
            // right after the left edge and reaches the full height at the right edge.
            xs[0] = rightX - halfW;
            xs[1] = rightX - halfW + 1;
            xs[2] = rightX + halfW;
            ys[1] = bannerH / 5;
            ys[2] = bannerH;
            setCurve(4, xs, ys);
            setCurve(5, new int[2], new int[2]);
            setScrollX(4096);
            setScrollY(800);
            // The camera value is doubled before the animation below runs it back down to half.
            int doubledCam = cameraX2 << 1;
            cameraX2 = doubledCam;
            // Instances 0 and 1 are paused while the status text is rebuilt and resumed
            // afterwards.
            pauseInstance(0);
            pauseInstance(1);
            buildStatusText();
            resumeInstance(0);
            resumeInstance(1);
            startAnimation(4, 4096, 300, 5000, 0, 1, false);
            startAnimation(5, cameraX2, cameraX2 / 2, 5000, 0, 1, false);
            setInstanceFrame(2, 2);
            setInstanceFrame(3, 11);
            break;
        case 23:
            initMenu();
            return;
        case 17:
            if (cursorX2[2] > 3000) {
                startAnimation(1, 0, 5, 7000, 0, 1, false);
            } else if (choiceB > 40) {
                startAnimation(1, 1, 5, 5000, 0, 1, false);
            } else {
                startAnimation(1, 2, 10, 3000, 0, 1, false);
            }
            releaseChannels();
            return;
        case 8:
            initTables(0, 0, 0, 0);
            gradientA = new int[]{12421029, 11363468, 10376060};
            gradientB = new int[]{13080878, 14330685, 16764249};
            startAnimation(1, 0, cursorRow, -1, cursorRow, 1, false);
            phase = 0;
            fallbackState = 8;
            choiceB = 0;
            cursorCol = 0;
            runSubScreen(1, gameState);
            return;
        case 18:
            initTables(0, 0, 0, 0);
            gradientA = new int[]{8695229, 6526125, 5409948};
            gradientB = new int[]{8874807, 9402175, 10452807};
            fallbackState = 18;
            startAnimation(1, 0, itemCount, 0, itemCount, 1, false);
            phase = 1;
            bossState = 0;
            runSubScreen(1, gameState);
            return;
        case 25:
            initTables(0, 0, 0, 0);
            gradientA = new int[]{10009991, 8105316, 7052883};
            gradientB = new int[]{8874807, 9402175, 10452807};
            startAnimation(1, 0, mapLimit, 0, mapLimit, 1, false);
            phase = 2;
            fallbackState = 25;
            runSubScreen(1, gameState);
            return;
        case 30:
            initTables(0, 0, 0, 0);
            startAnimation(1, 0, mapSize, 0, mapSize, 1, false);
            phase = 3;
            return;
        case 26:
            cameraX2 = cameraX2;
            effectKinds = new byte[16];
            cursorX2 = new int[16];
            cursorY2 = new int[16];
            effectRows = new int[16];
            debrisPositions = new int[15][];
            effectKinds[0] = 23;
            cursorX2[0] = 350;
            cursorY2[0] = 512;
            effectRows[0] = 1;
            int lastType = 0;
            setRandomSeed(lastType, currentTime());
            int lastIndex2 = -1;
            for (int i = 0; i < 15; i++) {
                int slot = i + 1;
                // delta is drawn from nextScaled(256). Its lowest bit chooses between sprite 9 and
                // sprite 10, and the same value jitters both the x and y positions.
                int delta = nextScaled(256);
                int spriteId = (delta & 1) == 0 ? 9 : 10;
                int yOffset = 512 - 184 - delta;
                // The 15 items are spread evenly over 10240 units starting at 512. Example: slot
                // 15 gives 512 + 10240 + 128 - delta.
                int x = 512 + (slot * 10240 / 15) + 128 - delta;
                int itemId = createInstance(spriteId, null, 0, 0);
                effectKinds[slot] = (byte) (i + 10 + 14);
                // columnSums must have at least 25 entries, because slots 10 to 24 receive the new
                // instance ids.
                columnSums[i + 10] = itemId;
                cursorX2[slot] = x;
                cursorY2[slot] = spriteId == 10 ? 512 : yOffset + 512;
                effectRows[slot] = 1;
                // Pick a character index different from the previous one
                int r;
                // This redraws until the character differs from the previous one. It needs a
                // charSet with at least two entries; with one entry it never ends.
                do {
                    r = nextScaled(5 * charSet.length);
                } while (r % charSet.length == lastIndex2);
                int cIndex = r % charSet.length;
                lastIndex2 = cIndex;
                // Draws above three times the charSet length set bit 8 as a type flag above the
                // character index.
                int typeBonus = r > 3 * charSet.length ? 256 : 0;
                debrisPositions[i] = new int[]{cIndex | typeBonus, -1};
            }
            setScrollX(12388);
            setScrollY(800);
            pauseInstance(0);
            pauseInstance(1);
            buildStatusText();
            showMessage(59, 5000, -1459486720);
            resumeInstance(0);
            resumeInstance(1);
            startAnimation(4, 12388, 550, 5869, 0, 1, false);
            startAnimation(5, 800, 800, 5869, 0, 1, false);
            requestRedraw();
            frameImages = new Image[]{flashImage = loadImage("/c1", -1, 0, 0)};
            return;
        case 27:
            lastSaveTime = frameStart;
            startAnimation(4, 550, 12638, 35214, 0, 1, false);
            setInstanceFrame(0, 3);
            requestRedraw();
            debrisCount = -1;
            centerX = (2 * screenWidth) / 3;
            centerY = screenHeight >> 1;
            // The flash image is loaded in the setup for state 26. State 27 must come after 26, or
            // flashImage may be null here.
            activeIndex = (flashImage).getWidth() >> 1;
            colors = new int[4];
            return;
        case 10:
        case 11:
            if (gameState == 10) {
                int cameraCopy = cameraX2;
                cameraX2 = cameraCopy;
                startAnimation(1, 0, 359, 3000, 0, 1, false);
                colors = new int[]{0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
            } else {
                startAnimation(1, 0, 359, 3000, 0, 2, false);
                bonus = 0;
                animPhase = 0;
                colors = new int[]{0xFF00FF, 0xFF00FF, 0xFF00FF, 0xFF00FF};
                setInstanceFrame(2, 1);
                setInstanceFrame(3, 10);
            }
            requestRedraw();
            return;
        case 16:
            initMenu();
            return;
        case 13:
            animPhase = 0;
            startAnimation(1, 0, 1536, 1000, 0, 1, false);
            applyFrameRefs(2, 1);
            baseX = cursorX2[2] + 80;
            cursorX2[2] = baseX;
            releaseTime = currentTime();
            return;
        case 14:
            choiceA = evaluateCurve(1, choiceB);
            gauge = cursorCol;
            itemCount2 = -1;
            lastSaveTime = frameStart;
            baseX = cursorX2[2];
            requestRedraw();
            phase2 = 0;
            return;
        case 21:
            startAnimation(1, 0, 160, 2500, 0, 1, false);
            bonus = 0;
            animPhase = 0;
            colors = new int[]{479084, 479084, 479084};
            requestRedraw();
            bonusTimer = 0;
            pauseInstance(2);
            return;
        case 12:
            playSound(1);
            startAnimation(1, bonus, 0, 2000, 0, 1, false);
            setInstanceFrame(2, 0);
            break;
        case 22:
            lastSaveTime = frameStart;
            comboCount = 0;
            baseX = cursorX2[1];
            baseY2 = cursorY2[1];
            // Both aim values are scaled by choiceB. The second one uses the sine of the angle
            // plus 90, which is the cosine component.
            aimAngle = (choiceB * sine(cursorCol)) / 20;
            aimOffset = (choiceB * sine(cursorCol + 90)) / 4;
            npcX = new int[2];
            npcY = new int[2];
            activeHit = -1;
            bossSpeed = unscaleCoord(true, readInstanceValue(3, 8), hitSounds[bossPhase]) >> 2;
            setCurve(2, npcX, npcY);
            startAnimation(1, 0, 1024, evaluateCurve(1, aimAngle), 0, 0, false);
            startChannel(4, 0, 0, 0);
            return;
        case 24:
            pauseInstance(3);
            if (cursorX2[1] > 11000) {
                bossState += 15;
            }
            if (bossState >= 25) {
                startAnimation(1, 0, 6, 6000, 0, 1, false);
            } else if (soundEnabled) {
                startAnimation(1, 10, 16, 6000, 0, 1, false);
                if (gridWidth <= 3584) {
                    startAnimation(1, 12, 16, 3000, 0, 1, false);
                }
            } else {
                startAnimation(1, 0, 1, 2000, 0, 1, false);
            }
            return;
        case 19:
            effectKinds = new byte[]{0x17, 17};
            cursorX2 = new int[]{350, 3422};
            cursorY2 = new int[]{512, 512};
            effectRows = new int[]{2, 2};
            int halfHeight = 2 * screenHeight / 5;
            cameraX2 = halfHeight;
            setScrollX(11176);
            setScrollY(800);
            int cameraCopy = cameraX2;
            cameraX2 = cameraCopy;
            bossPhase = 0;
            // This scans for the first level flagged 4 and never checks bounds. levelFlags must
            // contain a 4, or an ArrayIndexOutOfBoundsException is thrown.
            while (levelFlags[bossPhase] != 4) {
                bossPhase++;
            }
            hitKinds = itemIds[bossPhase];
            byte[] arr = new byte[hitKinds.length];
            itemIds[bossPhase] = arr;
            // columnSums is grown to hold one extra id per entry of hitKinds. Only the special
            // kinds fill the added slots, so any slot left over stays 0.
            int[] oldIds = columnSums;
            int[] newIds = new int[oldIds.length + hitKinds.length];
            bossX = new int[hitKinds.length];
            bossY = new int[hitKinds.length];
            bossHealth = 0;
            int idx = 0;
            while (idx < oldIds.length) {
                newIds[idx] = oldIds[idx];
                idx++;
            }
            columnSums = newIds;
            int i = 0;
            while (i < hitKinds.length) {
                int spriteType = -1;
                switch (hitKinds[i]) {
                case 14:
                    spriteType = 10;
                    break;
                case 15:
                    spriteType = 11;
                    break;
                case 16:
                    spriteType = 9;
                    break;
                default:
                    break;
                }
                if (spriteType != -1) {
                    // Special kinds become new instances appended after the existing ones
                    int itemId = createInstance(spriteType, null, 0, 0);
                    newIds[idx] = itemId;
                    if (hitKinds[i] != 14) {
                        pauseInstance(itemId);
                    }
                    // The stored kind is the instance's index in columnSums plus 14, matching the
                    // encoding used for the items in state 26.
                    arr[i] = (byte) (idx++ + 14);
                    bossX[i] = readInstanceValue(itemId, 8);
                    bossY[i] = readInstanceValue(itemId, 9);
                } else {
                    arr[i] = hitKinds[i];
                    // Plain kinds below 14 take their base size only when their cell row is 512;
                    // everything else gets a size of zero.
                    if (arr[i] < 14 && cellRows[bossPhase][i] == 512) {
                        bossX[i] = baseWidths[arr[i]];
                        bossY[i] = bannerOffsets[arr[i]];
                    } else {
                        bossX[i] = 0;
                        bossY[i] = 0;
                    }
                }
                i++;
            }
            i = 0;
            while (i < bossX.length) {
                // Only nonzero sizes are converted. The width is halved, converted out of screen
                // units, and both values are then scaled to three quarters.
                if (bossX[i] > 0) {
                    bossX[i] = 3 * unscaleCoord(true, bossX[i] >> 1, hitSounds[bossPhase]) / 4;
                    bossY[i] = 3 * unscaleCoord(false, bossY[i], hitSounds[bossPhase]) / 4;
                }
                i++;
            }
            buildStatusText();
            setInstanceFrame(3, 5);
            requestRedraw();
            lastSaveTime = frameStart;
            return;
        case 20:
            playSound(4);
            startAnimation(1, 0, 90, 750, 0, -1, true);
            animPhase = 0;
            loadingDone = false;
            requestRedraw();
            startAnimation(4, 550, 3072 + 256, 4000, 0, 1, false);
            startAnimation(5, 800, 800, 4000, 0, 1, false);
            lastSaveTime = frameStart;
            return;
        case 28:
            int dValue = 100;
            startAnimation(1, dValue, 0, 3000, 0, 0, false);
            break;
        case 29:
            int gold = average(0);
            int wisdom = average(1);
            if (gold + wisdom >= 100) {
                startAnimation(1, 1, 1, 1, 0, 0, false);
            } else {
                startAnimation(1, 0, 1 * 20, 2000, 0, 0, false);
            }
            return;
        case 31:
            requestRepaint(-1);
            effectKinds = null;
            cursorX2 = null;
            effectRows = null;
            cursorY2 = null;
            int dxValue = 512;
            setScrollX(dxValue);
            setScrollY(800);
            requestRedraw();
            lastTickTime = currentTime();
            loading = true;
            connectState = 11;
            runSubScreen(1, gameState);
            return;
        case 34:
            System.gc();
            int resDir = 0;
            java.lang.String resFile = "/d.bin";
            int resIndex = 0;
            java.lang.String oldFile = packName;
            openPack(resFile);
            boolean close = false;
            // openPack was just called with resFile, so this reopens the file only if that
            // first call failed to leave it current.
            if (packStream == null || packPosition == -1 || !resFile.equals(packName)) {
                openPack(resFile);
                close = true;
            }
            // The last resourceSizes entry is not an image. With n entries, images 0 to n-2 are
            // loaded, and at least 9 are needed for the indexes below.
            int length = packOffsets.length - 1;
            if (close) {
                closePack();
            }
            resIndex = 0;
            Image[] resources = new Image[length];
            while (resIndex < length) {
                resources[resIndex] = loadImage(resFile, resDir++, 0, 0);
                resIndex++;
            }
            // The data file that was open before is restored, so the image loads do not disturb
            // other readers.
            openPack(oldFile);
            Image[] images = resources;
            imageBackground = images[5];
            backImage = images[7];
            iconImage = images[6];
            buttonImage = images[8];
            backgroundImage2 = images[2];
            cursorImage = images[4];
            buttonImage2 = images[3];
            backdropImage = images[1];
            bulletImage = images[0];
            // Number images are built only when they are missing. paused is set before building
            // them.
            if (animImages == null || animImages[2] == null || animImages[6] == null) {
                paused = true;
                int n = 68;
                resIndex = beginLoading(n);
                while (resIndex > 0) {
                    loadStep();
                    resIndex--;
                }
            }
            backBuffer = loadImage("/g", -1, 0, 0);
            barPadding = backImage.getWidth();
            cursorIndex = (cursorImage.getWidth()) / 3;
            ammoValue = cursorImage.getHeight();
            barTop = (screenHeight - imageBackground.getHeight()) * 3 / 5;
            barY = barTop + imageBackground.getHeight() - (backImage.getHeight());
            barHeaderY = barTop + imageBackground.getHeight() - (backgroundImage2.getHeight() << 2) / 5;
            // Shift binds more loosely than minus, so this is (screenWidth - width) / 2, which
            // centres the header.
            barHeaderX = screenWidth - backgroundImage2.getWidth() >> 1;
            barMaxWidth = (screenWidth * 9 / 10 - imageBackground.getWidth() - barPadding);
            barLeft = 0;
            barRight = 0;
            barFillWidth = 0;
            animStep = 0;
            animStep = baseProgress;
            setBarValue(totalProgress, 0);
            int subMode = 1;
            int subIndex = 34;
            runSubScreen(subMode, subIndex);
            int dv = 10;
            startAnimation(dv, baseProgress, totalProgress, 6000, 0, 0, false);
            // The new progress value is saved to the preferences only when it changed, which
            // avoids a needless write.
            if (totalProgress != baseProgress) {
                baseProgress = totalProgress;
                savePrefs();
            }
            break;
        default:
            return;
        }
        requestRedraw();
    }

    public final void run() {
        // When enableLevel is below 1, the method only paces onReady repaints in seqLength steps
        // until checkOffset reaches seqBarCount. It then calls enable and startGame and returns, never
        // entering the main loop.
        if (enableLevel < 1) {
            while (checkOffset < seqBarCount) {
                // While the canvas is hidden, checkOffset does not advance, so this loop spins
                // until the canvas is shown again.
                if (isShown()) {
                    long before = System.currentTimeMillis();
                    onReady();
                    repaint();
                    serviceRepaints();
                    long workTime = System.currentTimeMillis() - before;
                    // If the work took less than seqLength, the thread sleeps for the rest. Either
                    // way the tick counter moves by a full seqLength, so seqBarCount is counted in
                    // nominal ticks rather than in real time.
                    if (((int) workTime) < seqLength) {
                        try {
                            Thread.sleep(seqLength - ((int) workTime));
                        } catch (Exception exception) {
                        }
                        checkOffset += seqLength;
                    } else {
                        checkOffset += seqLength;
                    }
                }
            }
            enable();
            try {
                startGame();
            } catch (Exception exception0) {
            }
            return;
        }
        byte warmupSamples = 8;
        int dv = 50;
        long t0;
        long t1;
        setFullScreenMode(true);
        while (true) {
            // The loop does not start until this canvas is the current displayable. Until then it
            // keeps calling setCurrent every 20 ms.
            if (display.getCurrent() == this) {
                setFullScreenMode(true);
                while (true) {
                    // The loop waits in 100 ms steps until the canvas reports a nonzero size.
                    // Nothing else in this method runs until it does.
                    if (screenWidth != 0 && screenHeight != 0) {
                        repaintNow();
                        collectGarbage();
                        // Average the clock tick length over a few samples
                        accumulatedTime = 0;
                        for (int i = 0; i < warmupSamples; i++) {
                            t0 = System.currentTimeMillis();
                            // This waits for the clock value to change, so each sample starts
                            // exactly on a tick boundary.
                            while ((t1 = System.currentTimeMillis()) == t0) {
                                Thread.yield();
                            }
                            int tick;
                            // This measures the length of one full tick, from one change of the
                            // clock value to the next; the result is never zero.
                            while ((tick = (int) (System.currentTimeMillis() - t1)) == 0) {
                                Thread.yield();
                            }
                            accumulatedTime += tick;
                        }
                        // Shifting right by 3 divides by 8, which is only correct while
                        // warmupSamples stays 8. Example: eight ticks summing to 120 ms give an
                        // average of 15.
                        accumulatedTime >>= 3;
                        handleAction(7);
                        // The loop ends when gameThread is replaced or cleared, or when exitRequested
                        // is set. A thread that is no longer the current gameThread stops by
                        // itself.
                        while (Thread.currentThread() == gameThread && !exitRequested) {
                            frameStart = System.currentTimeMillis();
                            stopRequested = false;
                            switch (gameState) {
                            // State 0 loads everything once. Each advanceAnimation(1, 1) steps the
                            // loading progress, whose range was set to 0..10 just above.
                            case 0:
                                loading = true;
                                int tableSize = 12;
                                timers = new long[tableSize];
                                spriteX = new int[tableSize];
                                spriteY = new int[tableSize];
                                spriteFrame = new int[tableSize];
                                animFrameCount = new int[tableSize];
                                animStep2 = new int[tableSize];
                                angles = new int[tableSize];
                                keyPressed = new boolean[tableSize];
                                keyHeld = new boolean[tableSize];
                                enabled = new boolean[tableSize];
                                counters = new int[tableSize];
                                animTo = new int[tableSize];
                                animValue = new int[tableSize];
                                // Tables that the text, font, random and sine helpers use from here on; nothing
                                // else allocates them. The sine table holds sin(d) * 256 for d = 0 to 89.
                                textBuffer = new StringBuffer();
                                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                                defaultTextStyles = new int[2];
                                randomGenerators = new Random[]{new Random()};
                                sineTable = new int[90];
                                for (int degree = 0; degree < 90; degree++) {
                                    sineTable[degree] = (int) (Math.sin(Math.toRadians(degree)) * 256 + 0.5);
                                }
                                startAnimation(1, 0, 10, -1, 10, 1, false);
                                advanceAnimation(1, 1);
                                DataInputStream dis = openStream("/t", -1);
                                DataInputStream dos = null;
                                try {
                                    // dis is wrapped again and only the wrapper is closed. If dis
                                    // is null, the wrapper throws an IOException on its first
                                    // read; that is swallowed, and stringLines keeps its previous
                                    // value.
                                    dos = new DataInputStream(dis);
                                    int linesCount = dos.readInt();
                                    stringLines = new char[linesCount][];
                                    int lIndex = 0;
                                    while (lIndex < linesCount) {
                                        // Each string is stored as a char array, preceded by a
                                        // count written with writeInt.
                                        stringLines[lIndex] = dos.readUTF().toCharArray();
                                        lIndex++;
                                    }
                                } catch (IOException e) {
                                } finally {
                                    try {
                                        if (dos != null) {
                                            dos.close();
                                        }
                                    } catch (IOException e) {
                                    }
                                }
                                advanceAnimation(1, 1);
                                loadFonts();
                                advanceAnimation(1, 1);
                                frameImage = loadImage("/w", -1, 0, 0);
                                advanceAnimation(1, 1);
                                advanceAnimation(1, 1);
                                hudImage = loadImage("/p0", -1, 0, 0);
                                advanceAnimation(1, 1);
                                DataInputStream timesLocation = openStream("/f.bin", -1);
                                animTable = (int[][]) readArray2D(timesLocation, 4, 2);
                                // Values are stored unsigned; convert them back to signed 16-bit
                                int lineIndex = 0;
                                while (lineIndex < animTable.length) {
                                    int j = 0;
                                    while (j < animTable[lineIndex].length) {
                                        // Example: a stored 65535 becomes -1 and 32768 becomes
                                        // -32768, while 32767 stays as it is.
                                        if (animTable[lineIndex][j] > 32767) {
                                            animTable[lineIndex][j] -= 65536;
                                        }
                                        j++;
                                    }
                                    lineIndex++;
                                }
                                advanceAnimation(1, 1);
                                imageIcon = loadImage("/prt.bin", 0, 0, 0);
                                advanceAnimation(1, 1);
                                moreGamesUrl = (midlet).getAppProperty("GET_MORE_GAMES_URL");
                                // The application property may be absent. Only a value that is
                                // present gets trimmed; otherwise moreGamesUrl stays null.
                                if (moreGamesUrl != null) {
                                    moreGamesUrl = moreGamesUrl.trim();
                                }
                                advanceAnimation(1, 1);
                                initScoreTable();
                                advanceAnimation(1, 1);
                                animValue[1] = -1;
                                runSubScreen(2, 0);
                                // The call queues state 5 without applying it, and gameState is
                                // then set to 5 directly. The queued setup for state 5 is then
                                // applied by applyPendingState at the end of this frame.
                                setPendingState(5, false);
                                loading = false;
                                fillColor = 0xFF000000;
                                gameState = 5;
                                finishAnimation(9);
                                break;
                            case 1:
                                // State 1 goes back to the state that was active before the last
                                // switch (frameDelay holds the previous gameState) and then
                                // restarts the game.
                                gameState = frameDelay;
                                resumeFromPause();
                                break;
                            default:
                                runState(dv);
                                break;
                            }
                            repaintNow();
                            long frameEnd = System.currentTimeMillis();
                            // Aim for a 50 ms frame, carrying over the previous frame's slack
                            int sleepTime = (int) (50L - frameEnd + frameStart + fpsValue);
                            // Even when the frame is over budget the loop still sleeps 1 ms, so
                            // other threads always get a turn.
                            if (sleepTime > 0) {
                                sleepAdjusted(sleepTime);
                            } else {
                                sleepAdjusted(1);
                            }
                            long sleepEnd = System.currentTimeMillis();
                            int frameDuration = (int) (sleepEnd - frameStart);
                            // fpsValue is the planned sleep minus the time actually slept.
                            // Example: planned 20 ms but slept 25 ms leaves -5, so the next frame
                            // aims for 45 ms.
                            fpsValue = sleepTime - ((int) (sleepEnd - frameEnd));
                            // Only the upper end is clamped, at 1000 ms. A long stall can still
                            // push fpsValue far negative, which then forces 1 ms sleeps until it
                            // recovers.
                            if (fpsValue > 1000) {
                                fpsValue = 1000;
                            }
                            dv = accumulateFrameTime(frameDuration);
                            // A pending state is applied only here, after the frame has been drawn
                            // and timed. A state requested during runState therefore takes effect
                            // at the start of the next frame, not in the middle of one.
                            applyPendingState();
                        }
                        handleAction(8);
                        if (exitRequested) {
                            MainMidlet midlet = GameCanvas.midlet;
                            midlet.destroyApp(false);
                            midlet.notifyDestroyed();
                        }
                        return;
                    }
                    screenWidth = getWidth();
                    screenHeight = getHeight();
                    try {
                        Thread.sleep(100);
                    } catch (Exception exception1) {
                    }
                }
            }
            display.setCurrent(this);
            try {
                Thread.sleep(20);
            } catch (Exception exception2) {
            }
        }
    }

    /**
     * Draws the current state into graphics; paint calls it before any menu or message overlay.
     * State 6 draws the state it fades out of or into (modeFrame) and closes or opens a black
     * curtain over it on channel 8; the end of that channel lets runSubScreen return. State 2
     * draws the state it was opened from only where the overlay draws no backdrop of its own.
     */
    private static void paintScreen() {
        Graphics g = graphics;
        int state = gameState;
        if (state == 6) {
            state = modeFrame;
        } else if (state == 2 && subState == 0 && dataBlock != 31 && backgroundImage == null) {
            state = dataBlock;
        }
        switch (state) {
        case 0:
        case 8:
        case 18:
        case 25:
        case 30: {
            // Loading: a bar that shows channel 1 on its way to its end value.
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int width = screenWidth * 2 / 3;
            int left = screenWidth - width >> 1;
            int top = screenHeight * 3 / 4;
            g.setColor(0xFFFFFF);
            g.drawRect(left, top, width, 6);
            if (animValue != null && animTo[1] > 0 && animValue[1] > 0) {
                g.fillRect(left + 2, top + 2, (width - 3) * minValue(animValue[1], animTo[1]) / animTo[1], 3);
            }
            break;
        }
        case 5:
        case 7:
            // Logo screens and the menu: fillColor with backgroundImage centred; the menu adds its
            // title picture at the top.
            g.setColor(fillColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (backgroundImage != null) {
                g.drawImage(backgroundImage, screenWidth - backgroundWidth >> 1, screenHeight - backgroundHeight >> 1, 20);
                if (state == 7 && menuGlyphs != null) {
                    g.drawImage(menuGlyphs, screenWidth - menuGlyphWidth >> 1, 2, 20);
                }
            }
            break;
        case 3:
            // Pause screen, shown until a key is pressed: the pause picture on black.
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (hudImage != null) {
                g.drawImage(hudImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
        case 34:
            // Records progress: drawHud fills the whole screen once its images are loaded.
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawHud();
            break;
        default:
            // States 9 to 31, apart from the loaders above, play in the world.
            if (state < 9 || state > 31) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;
            }
            // The wheel of state 21 draws the world under itself.
            if (state == 21) {
                drawWheel();
            } else {
                drawScene(g);
            }
            switch (state) {
            case 10:
            case 11: {
                // TMC power meter: four quadrants in their colours around a needle at animPhase
                // (0 to 359, clockwise from the top); in state 10 the dial fills up to the needle.
                int r = screenWidth / 6;
                int cx = screenWidth >> 1;
                int cy = screenHeight - r - 8;
                int limit = state == 10 ? animPhase : 360;
                g.setColor(0);
                g.fillArc(cx - r - 2, cy - r - 2, (r + 2) << 1, (r + 2) << 1, 0, 360);
                for (int quarter = 0; quarter < 4; quarter++) {
                    int end = minValue(90 * quarter + 90, limit);
                    if (end > 90 * quarter) {
                        g.setColor(colors[quarter]);
                        g.fillArc(cx - r, cy - r, r << 1, r << 1, 90 - end, end - 90 * quarter);
                    }
                }
                g.setColor(0);
                g.drawLine(cx, cy, cx + (r * sine(animPhase) >> 8), cy - (r * sine(animPhase + 90) >> 8));
                if (state == 10) {
                    break;
                }
            }
            // falls through: state 11 also shows the power gathered so far
            case 12: {
                // Power (bonus) as a bar at the left edge, full at 400.
                int height = screenHeight / 3;
                int top = screenHeight - height - 8;
                g.setColor(0);
                g.drawRect(6, top, 8, height);
                g.setColor(0xFFFF00);
                int fill = height * minValue(maxValue(bonus, 0), 400) / 400;
                g.fillRect(7, top + height - fill, 7, fill);
                break;
            }
            case 13: {
                // TMC release meter: animPhase runs 0 to 1536, and the mark shows the best value
                // 1024.
                int width = screenWidth * 2 / 3;
                int left = screenWidth - width >> 1;
                int top = screenHeight - 20;
                g.setColor(0);
                g.drawRect(left, top, width, 10);
                g.setColor(0xFFFF00);
                g.fillRect(left + 1, top + 1, (width - 1) * minValue(animPhase, 1536) / 1536, 9);
                g.setColor(0xFF0000);
                g.drawLine(left + width * 1024 / 1536, top - 3, left + width * 1024 / 1536, top + 13);
                break;
            }
            case 20: {
                // TOK run-up: the take-off angle gauge, 0 (flat) to 90 (upright); the needle turns
                // red once the meter is stopped.
                int r = screenWidth / 5;
                int cx = 10;
                int cy = screenHeight - 10;
                g.setColor(0xFFFFFF);
                g.drawArc(cx - r, cy - r, r << 1, r << 1, 0, 90);
                g.setColor(loadingDone ? 0xFF0000 : 0xFFFFFF);
                g.drawLine(cx, cy, cx + (r * sine(animPhase + 90) >> 8), cy - (r * sine(animPhase) >> 8));
                break;
            }
            case 27:
                // TSB: the marker at the hit column, at the height of the target in range.
                if (centerX > 0 && flashImage != null) {
                    g.drawImage(flashImage, centerX - activeIndex, centerY - (flashImage.getHeight() >> 1), 20);
                }
                break;
            case 28: {
                // Fade: channel 1 runs 100 to 0, the part of the screen still covered.
                int lid = (screenHeight * animValue[1] + 199) / 200;
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, lid);
                g.fillRect(0, screenHeight - lid, screenWidth, lid);
                break;
            }
            default:
                break;
            }
            break;
        }
        if (gameState == 6) {
            // runSubScreen clears blinkOn; the first frame starts the curtain, 0 to 100 closed
            // over 400 ms. Mode 1 opens it (fade in), mode 2 closes it (fade out).
            if (!blinkOn) {
                startAnimation(8, 0, 100, 400, 0, 1, false);
                blinkOn = true;
            }
            int closed = keyPressed[8] ? animValue[8] : updateAnimation(8);
            if (blinkCount == 1) {
                closed = 100 - closed;
            }
            int lid = (screenHeight * closed + 199) / 200;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, lid);
            g.fillRect(0, screenHeight - lid, screenWidth, lid);
        }
    }

    // Draws the state just set up at once, so it shows before the next frame or a slow load.
    private static void requestRedraw() {
        repaintNow();
    }

    /**
     * Shows the event's title over the new scene before play starts, with the name of the player
     * whose turn it is when several play. Channels and the phase clock are started after it.
     */
    private static void buildStatusText() {
        clearBuffer();
        // phase is 0 for TMC, 1 for TOK and 2 for TSB, whose titles are texts 36, 37 and 38.
        appendText(36 + phase, false);
        if (difficulty2 > 1 && currentEntry >= 0 && entryNames[currentEntry] != null) {
            textBuffer.append('\\');
            appendChars(entryNames[currentEntry], false);
        }
        showMessage(-2, 3000, -1996488704);
    }

}
