import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas whose state is all static: channels 0-5 hold groups of moving sprites, and world
 * coordinates are mapped to the screen through per-layer scale divisors read in loadLevel.
 */
public final class GameCanvas extends Canvas implements Runnable{

    private static int gameMode;
    private static int[] ids;
    private static boolean[] actions;
    private static int[] animFrame;
    private static int[] columnSums;
    private static int[][] animTable;
    private static int bonus;
    private static int[] colors;
    private static Image[] frameImages;
    private static boolean bossSpawned;
    private static int bossState;
    private static int aimOffset;
    private static boolean[][] reversed;
    private static int[][] frameIndex;
    private static int[] baseX2;
    private static int[] baseY3;
    private static int[][] entityX;
    private static int[][] entityY;
    private static int[] counts;
    private static int[] elapsed;
    private static int[] itemKinds;
    private static int[][] entityFlagsA;
    private static int[][] entityX2;
    private static int[][] entityY2;
    private static int[][][] animationTable;
    private static int[][][] pathY;
    private static int[][] hitboxes;
    private static int[][] attackBoxes;
    private static int[][] pathKind;
    private static int[][][] frameTable;
    private static boolean cameraLocked;
    private static int cameraMinX;
    private static int cameraMaxX;
    private static int[] spawnX;
    private static int[] spawnY;
    private static int entityTotal;
    private static int[] hazardX;
    private static int[] hazardY;
    private static boolean allDone;
    private static int loopIndex;
    private static int hitDelta;
    private static long bestTime;
    private static boolean extraReady;
    private static int hudPadding;
    private static byte[][] itemIds;
    private static int[] menuX;
    private static byte[] levelFlags;
    private static int[][] gridCells;
    private static int[][] cellRows;
    private static int[][] gridCosts;
    private static int[][] gridLinks;
    private static int gridWidth;
    private static int[] laneBase;
    private static int[] layerOffsetY;
    private static int cameraX2;
    private static int pathSpeed;

    private static void drawWheel() {
        Graphics g = graphics;
        drawScene(g);
        Image img = frameImages[2];
        Image img2 = frameImages[3];
        int w = img.getWidth() / 2;
        int w2 = img2.getWidth() / 2;
        int w3 = w - 2;
        int d = w3 * 2;
        Image img3 = frameImages[4];
        Image img4 = frameImages[5];
        int w4 = img3.getWidth() + (3 * w / 2);
        int r = w4 / 2;
        int cx = screenWidth / 2;
        int cy = screenHeight - r - w;
        int rotation = animPhase;
        g.drawImage(img3, cx - (img3.getWidth() / 2), cy - (img3.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
        int k;
        // The highlight overlay shows only when the phase is past 150 and a bonus is pending.
        if (rotation > 150 && bonus > 0) {
            g.drawImage(img4, cx - (img4.getWidth() / 2), cy - (img4.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
        }
        for (k = 0; k < 3; k++) {
            int a = 30 + k * 45;
            // Places three marker circles on the wheel radius at 30, 75 and 120 degrees.
            // sine is scaled so that >>8 returns pixels.
            int x = cx - ((r * sine(a + 90)) >> 8);
            int y = cy + ((r * sine(a)) >> 8);
            g.setColor(colors[k]);
            g.fillArc(x - w3, y - w3, d, d, 0, 360);
            g.setColor(0xFFFFFF);
            g.drawImage(img, x - w, y - w, Graphics.TOP | Graphics.LEFT);
        }
        k = rotation;
        g.drawImage(img2, cx - w2 - ((r * sine(rotation + 90)) >> 8), cy - w2 + ((r * sine(rotation)) >> 8), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Per-frame scene update. Event pairs fire when the animation step n equals a value and the
     * current menu state matches.
     */
    private static void updateScene(int dt) {
        int menu = animValue[1];
        int n;
        if ((n = updateAnimation(1)) == 2 && menu == 1) {
            setScrollX(11176);
            setInstanceFrame(0, 7);
            resumeInstance(1);
            setInstanceScale(0, 250);
            setInstanceScale(1, 600);
        } else if (n == 12 && menu == 11) {
            setScrollX(3328);
        } else if (n == 13 && menu == 12) {
            playSound(16);
        }
        if (active[0]) {
            // Channel 0 runs at double speed and channel 1 at half speed.
            updateChannel(0, dt << 1);
        }
        if (active[1]) {
            updateChannel(1, dt >> 1);
        }
        if (active[2]) {
            updateChannel(2, dt);
        }
        if (active[3]) {
            updateChannel(3, dt);
        }
        if (active[4]) {
            updateShots(4, dt, n);
        }
        if (keyPressed[1]) {
            // Maps progress from 4000-12000 onto 0-100: 8000 gives 50. Values above the range are
            // capped at 100, but values below 4000 go negative.
            int i = 100 * (cursorX2[1] - 4000) / (12000 - 4000);
            if (i > 100) {
                i = 100;
            }
            beginScreen(37, 7, 8, i, 2 * bossState);
            // Releases the channels after starting the screen, and marks the boss so channel 3
            // shuts itself off.
            releaseChannels();
            bossSpawned = true;
        }
        updateInstance(0, dt);
        updateInstance(1, dt);
    }

    /**
     * The first call allocates the shared per-channel arrays for six channels. Later calls reuse
     * them until releaseChannels. c selects the channel, s is the curve base index and l is the
     * sprite count.
     */
    private static void initChannel(int c, int s, int l) {
        if (!bonusActive) {
            counts = new int[6];
            active = new boolean[6];
            for (loopIndex = 0; loopIndex < 6; loopIndex++)active[loopIndex] = false;
            baseX2 = new int[6];
            baseY3 = new int[6];
            entityX = new int[6][];
            entityX2 = new int[6][];
            entityY = new int[6][];
            entityY2 = new int[6][];
            reversed = new boolean[6][];
            frameIndex = new int[6][];
            elapsed = new int[6];
            itemKinds = new int[6];
            bonusActive = true;
        }
        switch (c) {
            case 4:
                entityTotal = 16;
                hazardX = new int[16];
                spawnX = new int[entityTotal];
                spawnY = new int[entityTotal];
                break;
            case 5:
                // Channel 5 has two rows of l slots, each with cameraX+3 (23) history entries.
                // cameraX doubles here as the divisor used in the spread maths.
                entityFlagsA = new int[2][l];
                cameraX = 20;
                animationTable = new int[2][l][cameraX + 3];
                pathY = new int[2][l][cameraX + 1];
                hitboxes = new int[2][l];
                attackBoxes = new int[2][l];
                pathKind = new int[2][l];
                frameTable = new int[2][l][cameraX + 1];
                break;
            case 0:
            case 1:
            case 2:
            case 3:
        }
        counts[c] = l;
        itemKinds[c] = s;
        switch (c) {
            case 4:
                entityX[c] = new int[entityTotal];
                entityY[c] = new int[entityTotal];
                hazardY = new int[entityTotal];
                frameIndex[c] = new int[entityTotal];
                return;
            default:
                entityX[c] = new int[counts[c]];
                entityX2[c] = new int[counts[c]];
                entityY[c] = new int[counts[c]];
                entityY2[c] = new int[counts[c]];
                reversed[c] = new boolean[counts[c]];
                frameIndex[c] = new int[counts[c]];
                return;
        }
    }

    /**
     * Does nothing unless the arrays exist and channel c is idle. m becomes the channel's starting
     * elapsed time.
     */
    private static void startChannel(int c, int b, int a, int m) {
        int z;
        if (bonusActive && !active[c]) {
            elapsed[c] = m;
            switch (c) {
                case 4:
                    for (loopIndex = 0; loopIndex < entityTotal; loopIndex++)entityX[c][loopIndex] = -10000;
                    baseX2[c] = b;
                    baseY3[c] = a;
                    break;
                case 2:
                    for (loopIndex = 0; loopIndex < counts[c]; loopIndex++) {
                        reversed[c][loopIndex] = false;
                        frameIndex[c][loopIndex] = 3;
                    }
                    baseX2[c] = b;
                    // Converts the start height to screen space, subtracts bannerOffsets[12] and
                    // converts back, so baseY3 ends up as a raised world height for this channel.
                    z = ((cameraX2 + layerOffsetY[particleLayer] - scaleCoord(false,a, 800)) - bannerOffsets[12]);
                    baseY3[c] = unscaleCoord(false,(cameraX2 + layerOffsetY[particleLayer] - z), 800);
                    break;
                case 1:
                    for (loopIndex = 0; loopIndex < counts[c]; loopIndex++) {
                        reversed[c][loopIndex] = false;
                        frameIndex[c][loopIndex] = 2;
                    }
                    break;
                case 3:
                    Object long1 = null;
                    long l = 0L;
                    Object long2 = null;
                    bestTime = currentTime();
                    for (loopIndex = 0; loopIndex < counts[c]; loopIndex++) {
                        // Sprite i flips direction when time bit i is set. Its frame comes from
                        // bit 2i, so this relies on the low bits of the current time.
                        reversed[c][loopIndex] = (bestTime & (long) (1 << loopIndex)) > 0L;
                        frameIndex[c][loopIndex] = (bestTime & (long) (1 << (loopIndex << 1))) > 0L ? 5 : 4;
                    }
                    extraReady = false;
                    // A new burst clears the mark left by the last ending, so channel 3 runs again.
                    bossSpawned = false;
                    baseX2[c] = b;
                    z = ((cameraX2 + layerOffsetY[particleLayer] - scaleCoord(false,a, 800)) - bannerOffsets[12]);
                    baseY3[c] = unscaleCoord(false,(cameraX2 + layerOffsetY[particleLayer] - z), 800);
                    break;
                case 0:
                    long1 = null;
                    l = 0L;
                    long2 = null;
                    bestTime = currentTime();
                    for (loopIndex = 0; loopIndex < counts[c]; loopIndex++) {
                        reversed[c][loopIndex] = (bestTime & (long) (1 << loopIndex)) > 0L;
                        frameIndex[c][loopIndex] = (bestTime & (long) (1 << (loopIndex << 1))) > 0L ? 1 : 0;
                    }
                    break;
                case 5:
                    baseX2[c] = b;
                    for (loopIndex = 0; loopIndex < counts[c]; loopIndex++) {
                        entityFlagsA[0][loopIndex] = 0;
                        entityFlagsA[1][loopIndex] = 0;
                        // Clears all cameraX+3 history entries of both rows to the -10000 free
                        // marker.
                        for (z = 0; z <= cameraX + 2; z++)
                            animationTable[0][loopIndex][z] = -10000;
                        for (z = 0; z <= cameraX + 2; z++)
                            animationTable[1][loopIndex][z] = -10000;
                    }
                    extraReady = false;
                    hudPadding = cameraX;
                    cameraLocked = true;
                    // Sets the batch interval to 256 and the batch size to 4, used by
                    // updateChannel.
                    cameraMinX = 256;
                    cameraMaxX = 4;
                    break;

            }
            active[c] = true;
        }
    }

    private static void updateChannel(int c, int s) {
        if (bonusActive && active[c]) {
            // For channel 5 only: when elapsed crosses the next multiple of cameraMinX (256) this
            // tick and slots remain (hudPadding > 0), request a fresh batch of launches below.
            if (!(c != 5 || elapsed[c] % cameraMinX + s < cameraMinX || hudPadding <= 0)) {
                cameraLocked = true;
            }
            // Added after the boundary test above, because that test needs the value from before
            // this tick.
            elapsed[c] += s;
            switch (c) {
                case 0:
                    for (loopIndex = 0; loopIndex < counts[c]; loopIndex++) {
                        if (!reversed[c][loopIndex]) {
                            entityX[c][loopIndex] = (cameraY - laneBase[particleLayer] + scaleCoord(true,(baseX2[c] + evaluateCurve(itemKinds[c] + loopIndex,elapsed[c])),800));
                        } else {
                            entityX[c][loopIndex] = (cameraY - laneBase[particleLayer] + scaleCoord(true,(baseX2[c] - evaluateCurve(itemKinds[c] + loopIndex,elapsed[c])),800));
                        }
                        entityY[c][loopIndex] = (cameraX2 + layerOffsetY[particleLayer] - scaleCoord(false,(baseY3[c] + evaluateCurve((itemKinds[c] + loopIndex) + counts[c],elapsed[c])),800));
                    }
                    // The channel stops once every sprite has left to the left (x <= 0).
                    allDone = true;
                    for (loopIndex = 0; loopIndex < counts[c]; loopIndex++) {
                        if (entityX[c][loopIndex] > 0) {
                            allDone = false;
                        }
                    }

                    if (allDone) {
                        active[c] = false;
                        return;
                    }
                    break;
                case 1:
                case 2:
                    for (loopIndex = 0; loopIndex < counts[c]; loopIndex++) {
                        entityX[c][loopIndex] = cameraY - laneBase[particleLayer] + scaleCoord(true,(baseX2[c] + evaluateCurve(itemKinds[c] + loopIndex,elapsed[c])),800);
                        entityY[c][loopIndex] = 0 + (cameraX2 + layerOffsetY[particleLayer] - scaleCoord(false,(baseY3[c] + evaluateCurve((itemKinds[c] + loopIndex) + counts[c],elapsed[c])),800));
                    }
                    // Channels 1 and 2 stop once every sprite has moved above the screen top (y <=
                    // 0).
                    allDone = true;
                    for (loopIndex = 0; loopIndex < counts[c]; loopIndex++) {
                        if (entityY[c][loopIndex] > 0) {
                            allDone = false;
                        }
                    }
                    if (allDone) {
                        active[c] = false;
                        return;
                    }
                    break;
                case 3:
                    // Every 1024 units the cycle wraps. All sprites except the last are
                    // re-randomised from the bits of the current time.
                    if (elapsed[c] > 1024) {
                        elapsed[c] -= 1024;
                        Object long1 = null;
                        long l = 0L;
                        Object long2 = null;
                        bestTime = currentTime();
                        for (loopIndex = 0; loopIndex < counts[c] - 1; loopIndex++) {
                            reversed[c][loopIndex] = (bestTime & (long) (1 << loopIndex)) > 0L;
                            frameIndex[c][loopIndex] = (bestTime & (long) (1 << (loopIndex << 1))) > 0L ? 5 : 4;
                        }

                    }
                    // The last sprite is enabled only in the middle window, 256 to 768. Outside
                    // that window it is parked at -10000 below until extraReady is set.
                    if (elapsed[c] > 256 && elapsed[c] < 768) {
                        if (!extraReady) {
                            extraReady = true;
                        }
                        reversed[c][counts[c] - 1] = (bestTime & (long) (1 << (counts[c] - 1))) > 0L;
                        frameIndex[c][counts[c] - 1] = (bestTime & (long) (1 << (loopIndex << 1))) > 0L ? 5 : 4;
                    }
                    for (loopIndex = 0; loopIndex < counts[c]; loopIndex++) {
                        // A non-positive curve value hides the sprite by parking it at -10000.
                        if ((hitDelta = evaluateCurve(itemKinds[c] + loopIndex,elapsed[c])) > 0) {
                            if (!reversed[c][loopIndex]) {
                                entityX[c][loopIndex] = (cameraY - laneBase[particleLayer] + scaleCoord(true,(baseX2[c] + hitDelta),800));
                            } else {
                                entityX[c][loopIndex] = (cameraY - laneBase[particleLayer] + scaleCoord(true,(baseX2[c] - hitDelta),800));
                            }
                            entityY[c][loopIndex] = (cameraX2 + layerOffsetY[particleLayer] - scaleCoord(false,(baseY3[c] + evaluateCurve((itemKinds[c] + loopIndex) + counts[c],elapsed[c])),800));
                        } else {
                            entityX[c][loopIndex] = -10000;
                        }

                    }
                    if (!extraReady) {
                        entityX[c][counts[c] - 1] = -10000;
                    }
                    if (bossSpawned) {
                        active[c] = false;
                        return;
                    }
                    break;
                case 5:
                    for (loopIndex = 0; loopIndex < counts[c]; loopIndex++) {
                        for (int i = 0; i < 2; i++) {
                            // A shot that reaches 512 time units is reset. Its end point is
                            // written into animationTable at index hitboxes only when that index
                            // and the next two are still free (-10000).
                            if (entityFlagsA[i][loopIndex] + s >= 512) {
                                entityFlagsA[i][loopIndex] = 0;
                                if (animationTable[i][loopIndex][hitboxes[i][loopIndex]] == -10000 && animationTable[i][loopIndex][hitboxes[i][loopIndex] + 1] == -10000 && animationTable[i][loopIndex][hitboxes[i][loopIndex] + 2] == -10000) {
                                    // Uses hitboxes[0] and attackBoxes[0] even when i is 1, so
                                    // both rows share row 0's spread.
                                    animationTable[i][loopIndex][hitboxes[i][loopIndex]] = (cameraY - laneBase[particleLayer] + scaleCoord(true,baseX2[c] + (evaluateCurve(itemKinds[c] + loopIndex,512) * hitboxes[0][loopIndex]) / cameraX,800));
                                    pathY[i][loopIndex][hitboxes[i][loopIndex]] = (cameraX2 + layerOffsetY[particleLayer] - scaleCoord(false,(baseY3[c] + (evaluateCurve((itemKinds[c] + loopIndex) + counts[c],512) * attackBoxes[0][loopIndex]) / cameraX),800));
                                    frameTable[i][loopIndex][hitboxes[i][loopIndex]] = pathKind[i][loopIndex] + 1;
                                }
                            }
                        }

                    }
                    if (cameraLocked) {
                        // Keeps drawing random slots until cameraMaxX of them have been started
                        loopIndex = 0;
                        // Loops until cameraMaxX slots are taken and retries on a busy slot. If
                        // fewer than cameraMaxX free slot pairs exist, this never ends.
                        while (loopIndex < cameraMaxX) {
                            int z1 = nextScaled(counts[c]);
                            int z2 = nextScaled(2);
                            if (entityFlagsA[z2][z1] != 0 || animationTable[z2][z1][hudPadding] != -10000) {
                                continue;
                            }
                            entityFlagsA[z2][z1] = 1;
                            hitboxes[z2][z1] = hudPadding;
                            // Vertical spread is hudPadding plus a value from -3 to +1, assuming
                            // nextScaled(5) returns 0 to 4.
                            attackBoxes[z2][z1] = hudPadding + nextScaled(5) - 3;
                            int index;
                            // Chooses an animTable row per slot: slots 10 and up map to 21 and
                            // above, slots 0-9 map to 35-44.
                            if (z1 > 9) {
                                index = z1 - 10 + 21;
                            } else {
                                index = z1 + 35;
                            }
                            int slope;
                            // A positive slope always uses path kind 0. Otherwise steeper negative
                            // slopes allow a wider random range of kinds.
                            if ((slope = (animTable[index][8] * attackBoxes[z2][z1]) / cameraX) > 0) {
                                pathKind[z2][z1] = 0;
                            } else {
                                if (slope > -120) {
                                    pathKind[z2][z1] = nextScaled(2);
                                } else {
                                    pathKind[z2][z1] = nextScaled(3);
                                }
                            }
                            loopIndex++;
                        }

                        cameraLocked = false;
                        // Each batch takes the next lower history index, so the batches stop
                        // once hudPadding reaches 0.
                        hudPadding--;
                    }
                    for (loopIndex = 0; loopIndex < counts[c]; loopIndex++) {
                        if (entityFlagsA[0][loopIndex] > 0) {
                            if (entityFlagsA[0][loopIndex] > 0) {
                                entityFlagsA[0][loopIndex] += s;
                            }
                            if (entityFlagsA[0][loopIndex] < 512) {
                                entityX[c][loopIndex] = (cameraY - laneBase[particleLayer] + scaleCoord(true,(baseX2[c] + (evaluateCurve(itemKinds[c] + loopIndex, entityFlagsA[0][loopIndex]) * hitboxes[0][loopIndex]) / cameraX),800));
                                entityY[c][loopIndex] = (cameraX2 + layerOffsetY[particleLayer] - scaleCoord(false,(baseY3[c] + (evaluateCurve((itemKinds[c] + loopIndex) + counts[c], entityFlagsA[0][loopIndex]) * attackBoxes[0][loopIndex]) / cameraX),800));
                            }
                        }
                        if (entityFlagsA[1][loopIndex] > 0) {
                            if (entityFlagsA[1][loopIndex] > 0) {
                                entityFlagsA[1][loopIndex] += s;
                            }
                            if (entityFlagsA[1][loopIndex] < 512) {
                                entityX2[c][loopIndex] = (cameraY - laneBase[particleLayer] + scaleCoord(true,(baseX2[c] - (evaluateCurve(itemKinds[c] + loopIndex, entityFlagsA[1][loopIndex]) * hitboxes[1][loopIndex]) / cameraX),800));
                                // The second row mirrors the horizontal offset (baseX2 minus) and
                                // sits 60 world units lower.
                                entityY2[c][loopIndex] = (cameraX2 + layerOffsetY[particleLayer] - scaleCoord(false,(baseY3[c] + (evaluateCurve((itemKinds[c] + loopIndex) + counts[c], entityFlagsA[1][loopIndex]) * attackBoxes[1][loopIndex]) / cameraX + 60),800));
                            }
                        }
                    }
                    break;

            }
        }
    }

    private static void updateShots(int c, int s, int alpha) {
        // An alpha of 1024 or more turns off the shot channel for good, and this must happen
        // before the slot index is computed.
        if (alpha >= 1024) {
            active[4] = false;
        }
        if (!bonusActive || !active[4]) {
            return;
        }
        int rate = aimAngle + aimOffset;
        if (rate > 2048) {
            rate = 2048;
        } else if (rate < 0) {
            rate = 0;
        }
        // Picks the shot slot from alpha and the clamped aim: with alpha 512 and rate 2048 the
        // slot is 512*8>>10 = 4. Alpha is kept below 1024 and rate is at most 2048, so the slot
        // stays under 16 (entityTotal).
        int specialMax = alpha * (rate >> 8) >> 10;
        if (entityX[4][specialMax] == -10000 && nextScaled(aimAngle >> 6) > 0) {
            spawnX[specialMax] = baseX2[4];
            spawnY[specialMax] = baseY3[4];
            entityX[4][specialMax] = 0;
            // Starts the shot's clock at -s so that the += s in the loop below makes its first
            // position time 0.
            hazardX[specialMax] = -s;
            hazardY[specialMax] = nextScaled(2);
            frameIndex[4][specialMax] = alpha > 512 ? 7 : 6;
        }
        for (loopIndex = 0; loopIndex < entityTotal; loopIndex++) {
            if (entityX[4][loopIndex] != -10000) {
                hazardX[loopIndex] += s;
                entityX[4][loopIndex] = (cameraY - laneBase[particleLayer] + scaleCoord(true,(spawnX[loopIndex] + evaluateCurve(itemKinds[4] + hazardY[loopIndex], hazardX[loopIndex])),800));
                entityY[4][loopIndex] = (cameraX2 + layerOffsetY[particleLayer] - scaleCoord(false,(spawnY[loopIndex] + evaluateCurve((itemKinds[4] + hazardY[loopIndex]) + counts[4],hazardX[loopIndex])),800));
                // A shot is removed when it falls into the bottom eighth of the screen or gets
                // older than 1024.
                if (entityY[4][loopIndex] > screenHeight - (screenHeight >> 3) || hazardX[loopIndex] > 1024) {
                    entityX[4][loopIndex] = -10000;
                }
            }
        }

    }

    /**
     * Drops the channel arrays and clears bonusActive, so the next initChannel allocates them
     * again. This must not run while an update loop is in progress.
     */
    private static void releaseChannels() {
        counts = null;
        baseX2 = null;
        baseY3 = null;
        entityX = null;
        entityX2 = null;
        entityY = null;
        entityY2 = null;
        reversed = null;
        frameIndex = null;
        elapsed = null;
        itemKinds = null;
        active = null;
        bonusActive = false;
        particleImages = null;
    }

    /**
     * Reads five tables for the level and precomputes the screen x of each grid entry (gridCosts)
     * and its y (gridLinks), each scaled by that layer's divisor.
     */
    private static void loadLevel(String name, int[] scales) {
        byte[] flags = (byte[]) readPrimitiveArray(openStream(name, 0),1,1);
        int[] scale = (int[]) readPrimitiveArray(openStream(name, 1), 4, 2);
        byte[][] z1 = (byte[][]) readArray2D(openStream(name, 2), 1, 1);
        int[][] z2 = (int[][]) readArray2D(openStream(name, 3), 4, 2);
        int[][] z3 = (int[][]) readArray2D(openStream(name, 4), 4, 2);
        int[] columnSums = scales;
        int[][] cellRows = z3;
        int[][] quantity = z2;
        byte[][] itemIds = z1;
        int[] hitSounds = scale;
        byte[] levelFlags = flags;
        pathSpeed = screenWidth * 4 / 3;
        GameCanvas.gridCells = quantity;
        GameCanvas.cellRows = cellRows;
        GameCanvas.itemIds = itemIds;
        GameCanvas.columnSums = columnSums;
        GameCanvas.hitSounds = hitSounds;
        GameCanvas.levelFlags = levelFlags;
        gridWidth = defaultY = 0;
        laneBase = new int[hitSounds.length];
        layerOffsetY = new int[hitSounds.length];
        cameraY = screenWidth >> 1;
        cameraX2 = screenHeight >> 2;
        gridCosts = new int[quantity.length][];
        gridLinks = new int[quantity.length][];
        for (int i = 0; i < hitSounds.length; i++) {
            int bgID = hitSounds[i];
            if (gridCells[i] != null) {
                int arrLen = gridCells[i].length;
                gridCosts[i] = new int[arrLen];
                for (int o = 0; o < arrLen; o++) {
                    gridCosts[i][o] = scaleCoord(true, quantity[i][o], bgID);
                }
            }
            if (cellRows[i] != null) {
                // The length comes from gridCells[i], so a cellRows row must be at least that
                // long.
                int arrLen = gridCells[i].length;
                gridLinks[i] = new int[arrLen];
                for (int o = 0; o < arrLen; o++) {
                    gridLinks[i][o] = scaleCoord(false, z3[i][o], bgID);
                }
            }

        }
        menuX = new int[hitSounds.length];
    }

    /**
     * Does nothing when x has not changed. Otherwise it rescales each layer's offset and moves
     * that layer's cursor menuX toward the column at the left edge of the screen.
     */
    private static void setScrollX(int x) {
        // The scan direction comes from comparing against the old width, so it must be read before
        // gridWidth is overwritten.
        int z = x < gridWidth ? 1 : 0;
        if (gridWidth == x) {
            return;
        }
        gridWidth = x;
        for (int loopIndex = 0; loopIndex < laneBase.length; loopIndex++) {
            laneBase[loopIndex] = scaleCoord(true,x,hitSounds[loopIndex]);
        }
        for (int loopIndex = 0; loopIndex < laneBase.length; loopIndex++) {
            int linc = laneBase[loopIndex] - cameraY - screenWidth;
            int c2 = menuX[loopIndex];
            if (z != 0) {
                while (c2 > 0 && gridCosts[loopIndex][c2] > linc) {
                    c2--;
                }
            } else {
                while (c2 < gridCosts[loopIndex].length - 1 && gridCosts[loopIndex][c2] < linc) {
                    c2++;
                }
            }
            menuX[loopIndex] = c2;
        }
    }

    private static void setScrollY(int y) {
        if (defaultY == y) {
            return;
        }
        defaultY = y;
        for (int i = 0; i < layerOffsetY.length; i++) {
            // The vertical parallax offset is pathSpeed*y divided by the layer divisor, so layers
            // with larger divisors move less.
            layerOffsetY[i] = (pathSpeed * y / hitSounds[i]);
        }
    }

    private static void setBaseY(int y) {
        cameraX2 = y;
    }

    /**
     * Maps a world value to screen pixels: width or pathSpeed times z1 over divisor z2. With
     * screenWidth 240, z1 400 and z2 800 this gives 120. The multiply happens before the divide,
     * so large z1 can overflow int. z2 of zero throws.
     */
    private static int scaleCoord(boolean horizontal, int z1, int z2) {
        int r;
        return (r = horizontal ? screenWidth : pathSpeed) * z1 / z2;
    }

    /**
     * Inverse of scaleCoord with the same axis choice. Integer division means a round trip can
     * lose up to one unit.
     */
    private static int unscaleCoord(boolean horizontal, int z1, int z2){
        return z1 * z2 / (horizontal ? screenWidth : pathSpeed);
    }
}
