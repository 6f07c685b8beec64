import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all game state in static fields; drawing and loading helpers are static, so only one
 * instance's state exists at a time.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int currentScene;
    private static long[] times;
    private static int[] values;
    private static int[] status;
    private static boolean[] tweenFinished;
    private static boolean[] switches;
    private static int[] tweenValues;
    private static int[][] grid;
    private static Image offscreen;
    private static int counter;
    private static int[] accumulators;
    private static Image[] titleImages;
    private static Image markerImage;
    private static boolean markerVisible;
    private static int[] objectOffsetsY;
    private static int leftScore;
    private static int rightScore;
    private static int anchorX;
    private static int anchorY;
    private static int[][] particleFrames;
    private static int[] emitterX;
    private static int[] emitterY;
    private static int[][] particleX;
    private static int[][] particleY;
    private static boolean[] emitterActive;
    private static int[] particleCounts;
    private static int[][] trailActive;
    private static int[][] altParticleX;
    private static int[][] altParticleY;
    private static int[][][] trailX;
    private static int[][][] trailY;
    private static int[][][] trailFrames;
    private static int trailLength;
    private static int particleLimit;
    private static boolean particlesEnabled;
    private static int particleIndex;
    private static int trailIndex;
    private static int activeLayer;
    private static byte[] objectTypes;
    private static int[] objectPositions;
    private static int[] objectHeights;
    private static int[] objectLayers;
    private static byte[][] layerTiles;
    private static int[] layerStartIndex;
    private static int[] animationSlots;
    private static byte[] layerStyles;
    private static int[] layerDepths;
    private static int[][] tileX;
    private static int[][] tileY;
    private static int horizonDepth;
    private static int[] layerOffsetX;
    private static int[] skyColors;
    private static int[] groundColors;
    private static int[] imageLoadIds;
    private static int[] spriteLoadIds;
    private static int[] imageLoadList;
    private static int[] spriteLoadList;
    private static int[][] labelStyles;
    private static char[] charset;
    private static short[][] animationInfo;
    private static byte[][] animationFlags;
    private static short[][][] animationFrames;
    private static short[][] imageRegions;
    private static Image[] spriteSheets;
    private static short[][] animationStates;
    private static int clipHeight;
    private static int[] fontColors;

    /**
     * Draws the whole frame: clips to the part of the dirty rectangle that lies on screen, clears
     * to black, then draws each layer back to front with its background bands, particles, tiles
     * and objects. The objects arrays must be sorted by layer in descending order, because one
     * shared cursor moves forward through them as layers count down.
     */
    private static void drawScene(Graphics graphics) {
        int objectIndex = 0;
        int width = screenWidth;
        int height = screenHeight;
        // A negative clip origin is raised to 0, and the far edge is limited to the screen, so the
        // clip never reaches off screen.
        int left = clipX > 0 ? clipX : 0;
        int top = clipY > 0 ? clipY : 0;
        clipTo(graphics, left, top,
                (clipX + clipWidth < width + 0 ? clipX + clipWidth : width + 0) - left,
                (clipY + clipHeight < height + 0 ? clipY + clipHeight : height + 0) - top);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Layers are drawn from the farthest to the nearest
        for (int layer = layerDepths.length - 1; layer >= 0; layer--) {
            // The screen row where world height 0 meets this layer; the sky and ground bands below
            // are placed relative to it.
            int horizon = cameraY - (toScreen(false, 0, layerDepths[layer]) - layerOffsetY[layer]);
            switch (layerStyles[layer]) {
                // Style 2 draws the ground as stacked bands from this layer's depth to the next
                // nearer layer's depth, with the color stepping across the gradient on each band.
                // It reads layerDepths[layer - 1], so it must never be the style of layer 0.
                case 2:
                    {
                        int bandTop = cameraY - (toScreen(false, 512, layerDepths[layer]) - layerOffsetY[layer]);
                        startTween(2, 0, 100, 0, 2, 0, false);
                        startTween(3, layerDepths[layer], layerDepths[layer - 1], 0, 3, 0, false);
                        int firstTop = bandTop;
                        int bandBottom = 0;
                        graphics.setColor(groundColors[0]);
                        // Each pass draws one band from the previous bottom edge down to the edge
                        // at the next tweened depth, so the bands meet with no gaps.
                        while (!tweenFinished[3]) {
                            int depth = stepTween(3);
                            int offset = toScreen(false, horizonDepth, depth);
                            bandBottom = cameraY - (toScreen(false, 512, depth) - offset);
                            graphics.fillRect(0, bandTop, screenWidth, bandBottom - bandTop);
                            bandTop = bandBottom;
                            // The color is set after the fill, so the first band always uses
                            // groundColors[0] and each later band uses the color computed in the
                            // pass before it.
                            graphics.setColor(blendColor(groundColors[0], groundColors[1], groundColors[2], stepTween(2)));
                        }
                        // Closes the gradient with a 20-pixel strip, a 2-pixel black line at its
                        // top and bottom, and a black line at the first band's top edge.
                        graphics.setColor(groundColors[0]);
                        graphics.fillRect(0, bandBottom, screenWidth, 20);
                        graphics.setColor(0);
                        graphics.fillRect(0, bandBottom, screenWidth, 2);
                        graphics.fillRect(0, bandBottom + 20, screenWidth, 2);
                        graphics.setColor(0);
                        graphics.fillRect(0, firstTop, screenWidth, 2);
                        break;
                    }
                // Style 3 stacks two sky bands above the horizon, each one layer unit (512) tall
                // at this depth, fills everything above them with skyColors[0], and fills below
                // the horizon with a fixed color.
                case 3:
                    {
                        int bandHeight = toScreen(false, 512, layerDepths[layer]);
                        int bandY = horizon;
                        for (int band = 0; band < 2; band++) {
                            bandY -= bandHeight;
                            // band*100/3 gives blend amounts of 0 and 33, so the two bands fade
                            // from skyColors[2] toward skyColors[1].
                            graphics.setColor(blendColor(skyColors[2], skyColors[1], skyColors[0], band * 100 / 3));
                            graphics.fillRect(0, bandY, screenWidth, bandHeight);
                        }
                        graphics.setColor(skyColors[0]);
                        graphics.fillRect(0, 0, screenWidth, bandY);
                        graphics.setColor(12611584);
                        graphics.fillRect(0, horizon, screenWidth, screenHeight - horizon);
                        break;
                    }
                default:
                    break;
            }
            int baseY = cameraY + layerOffsetY[layer];
            int baseX = cameraX - layerOffsetX[layer];
            byte[] tiles = layerTiles[layer];
            // Particles draw only when layer 1 is the one just behind the active layer, so they
            // appear between that layer and the nearer layers drawn after it.
            if (particlesEnabled && layer == activeLayer - 1 && layer == 1) {
                if (particlesEnabled) {
                    for (int emitter = 0; emitter < 6; emitter++) {
                        if (emitterActive[emitter]) {
                            switch (emitter) {
                                // Emitter 4 walks the full particleLimit instead of its own count
                                // and depends on the empty marker to skip unused slots.
                                case 4:
                                    particleIndex = 0;
                                    while (particleIndex < particleLimit) {
                                        // An x of -10000 marks an empty particle slot, which is
                                        // skipped.
                                        if (particleX[emitter][particleIndex] != -10000) {
                                            graphics.drawImage(particleImages[particleFrames[emitter][particleIndex]],
                                                    particleX[emitter][particleIndex] - (particleImages[particleFrames[emitter][particleIndex]].getWidth() >> 1),
                                                    particleY[emitter][particleIndex] - (particleImages[particleFrames[emitter][particleIndex]].getHeight() >> 1), 20);
                                        }
                                        particleIndex++;
                                    }
                                    break;
                                case 5:
                                    particleIndex = 0;
                                    while (particleIndex < particleCounts[emitter]) {
                                        // Trail points are drawn from index 10 up to trailLength
                                        // inclusive; earlier indices are never drawn here. Both
                                        // trails use the frame indices of trail 0.
                                        trailIndex = 10;
                                        while (trailIndex <= trailLength) {
                                            if (trailX[0][particleIndex][trailIndex] != -10000) {
                                                graphics.drawImage(particleImages[trailFrames[0][particleIndex][trailIndex]],
                                                        trailX[0][particleIndex][trailIndex] - (particleImages[trailFrames[0][particleIndex][trailIndex]].getWidth() >> 1),
                                                        trailY[0][particleIndex][trailIndex] - (particleImages[trailFrames[0][particleIndex][trailIndex]].getHeight() >> 1), 20);
                                            }
                                            trailIndex++;
                                        }
                                        trailIndex = 10;
                                        while (trailIndex <= trailLength) {
                                            if (trailX[1][particleIndex][trailIndex] != -10000) {
                                                graphics.drawImage(particleImages[trailFrames[0][particleIndex][trailIndex]],
                                                        trailX[1][particleIndex][trailIndex] - (particleImages[trailFrames[0][particleIndex][trailIndex]].getWidth() >> 1),
                                                        trailY[1][particleIndex][trailIndex] - (particleImages[trailFrames[0][particleIndex][trailIndex]].getHeight() >> 1), 20);
                                            }
                                            trailIndex++;
                                        }
                                        // The trail heads are drawn with particle image 0 only
                                        // while their trail is active.
                                        if (trailActive[0][particleIndex] > 0) {
                                            graphics.drawImage(particleImages[0], particleX[emitter][particleIndex] - (particleImages[0].getWidth() >> 1),
                                                    particleY[emitter][particleIndex] - (particleImages[0].getHeight() >> 1), 20);
                                        }
                                        if (trailActive[1][particleIndex] > 0) {
                                            graphics.drawImage(particleImages[0], altParticleX[emitter][particleIndex] - (particleImages[0].getWidth() >> 1),
                                                    altParticleY[emitter][particleIndex] - (particleImages[0].getHeight() >> 1), 20);
                                        }
                                        particleIndex++;
                                    }
                                    break;
                                default:
                                    particleIndex = 0;
                                    while (particleIndex < particleCounts[emitter]) {
                                        if (particleX[emitter][particleIndex] != -10000) {
                                            graphics.drawImage(particleImages[particleFrames[emitter][particleIndex]],
                                                    particleX[emitter][particleIndex] - (particleImages[particleFrames[emitter][particleIndex]].getWidth() >> 1),
                                                    particleY[emitter][particleIndex] - (particleImages[particleFrames[emitter][particleIndex]].getHeight() >> 1), 20);
                                        }
                                        particleIndex++;
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
            if (layerTiles[layer] != null) {
                int tile = layerStartIndex[layer];
                // Tiles are sorted by x; drawing stops at the first tile past one and a half
                // screen widths to the right of the view, and starts at layerStartIndex.
                int limit = layerOffsetX[layer] - cameraX + screenWidth * 3 / 2;
                int[] xs = tileX[layer];
                for (; tile < xs.length && limit > xs[tile]; tile++) {
                    int y = baseY - tileY[layer][tile];
                    int x = baseX + xs[tile];
                    drawObject(graphics, tiles[tile], x, y);
                }
            }
            if (objectPositions != null && objectIndex < objectPositions.length) {
                // The depth comes from the layer of the next unread object, and that object may
                // belong to a different layer than the one being drawn.
                int depth = layerDepths[objectLayers[objectIndex]];
                // The visible object window starts one layer unit (512) left of the view edge in
                // world units and spans 2048, so objects just off either side still draw.
                int start = toWorld(true, layerOffsetX[layer] - cameraX, layerDepths[layer]) - 512;
                for (; objectIndex < objectPositions.length && objectLayers[objectIndex] == layer; objectIndex++) {
                    if (objectPositions[objectIndex] > start && objectPositions[objectIndex] < start + 2048) {
                        int y = baseY - toScreen(false, objectHeights[objectIndex], depth);
                        int x = baseX + toScreen(true, objectPositions[objectIndex], depth);
                        drawObject(graphics, objectTypes[objectIndex], x, y);
                    }
                }
            }
        }
    }

    /**
     * Types 0-13 are plain sprites with optional overlays; other types are animated, with type -
     * 14 naming the animation slot.
     */
    private static void drawObject(Graphics graphics, int type, int x, int y) {
        if (type >= 0 && type < 14) {
            drawSprite(graphics, type, x, y);
            if (type == 12 && markerVisible) {
                graphics.drawImage(markerImage, x - (markerImage.getWidth() >> 1), y - objectOffsetsY[12] - (markerImage.getHeight() >> 1), 20);
            }
            if (particlesEnabled && type == 9) {
                // Type 9 places emitter 5's height at the top of that object, converted back to
                // world units at depth 800, and ends the draw there.
                emitterY[5] = toWorld(false, cameraY + layerOffsetY[activeLayer] - (y - objectOffsetsY[9]), 800);
                return;
            }
        } else {
            // Types from 14 on are animated objects; remember how far they moved since the last frame
            int slot = animationSlots[type - 14];
            // state[0] is the offset of this slot's record; record word +4/+5 holds the last
            // screen position and +6/+7 sums up the movement.
            short[] state = animationStates[slot];
            short base = state[0];
            int dx = x - state[base + 4];
            int dy = y - state[base + 5];
            state[base + 4] = (short) x;
            state[base + 5] = (short) y;
            state[base + 6] += dx;
            state[base + 7] += dy;
            if (animationStates != null) {
                short[] current = animationStates[slot];
                short offset = current[0];
                short animation = current[offset];
                short[] info = animationInfo[animation];
                short[][] partFrames = animationFrames[animation];
                short partCount = info[2];
                short originX = current[offset + 4];
                short originY = current[offset + 5];
                byte[] flags = animationFlags[animation];
                for (int index = 0; index < partCount; index++) {
                    short part = current[offset + 10 + index];
                    // Each part has two frame words after the part list; only words with bit 15
                    // set are live, and a frame value of 32767 stops drawing the whole animation.
                    short frameWord = current[offset + 10 + partCount + (part << 1)];
                    if ((frameWord & 0x8000) != 0) {
                        int frame = frameWord & 0x7fff;
                        if (frame == 32767) {
                            return;
                        }
                        byte partFlags = flags[partCount + part];
                        // Flag bits 1-2 equal to 1 mark a part as a marker, whose frames are 4
                        // shorts long instead of 5; bit 7 adds 2 more shorts to each frame.
                        boolean isMarker = (partFlags >> 1 & 3) == 1;
                        int stride = isMarker ? 4 : 5;
                        if ((partFlags & 0x80) != 0) {
                            stride += 2;
                        }
                        short[] frames = partFrames[part];
                        int frameOffset = frame * stride;
                        // Marker parts draw nothing of their own. Depending on the scene and
                        // animation they record an anchor, set emitter positions in world units at
                        // depth 800, or draw labels and scores.
                        if (isMarker) {
                            // Marker parts only report positions or draw overlays for the current scene
                            if (frames[frameOffset + 1] > 0) {
                                int markerX = originX + frames[frameOffset + 2];
                                int markerY = originY + frames[frameOffset + 3];
                                switch (currentScene) {
                                    case 0:
                                        switch (animation) {
                                            case 5:
                                                anchorX = markerX;
                                                anchorY = markerY;
                                                continue;
                                            default:
                                                continue;
                                        }
                                    case 1:
                                        switch (animation) {
                                            case 2:
                                            case 3:
                                            case 4:
                                                emitterX[4] = toWorld(true, -cameraX + layerOffsetX[activeLayer] + markerX, 800);
                                                emitterY[4] = toWorld(false, cameraY + layerOffsetY[activeLayer] - markerY, 800);
                                                continue;
                                            case 7:
                                                anchorX = markerX;
                                                anchorY = markerY;
                                                continue;
                                            case 9:
                                                emitterX[0] = toWorld(true, -cameraX + layerOffsetX[activeLayer] + markerX, 800);
                                                emitterY[0] = toWorld(false, cameraY + layerOffsetY[activeLayer] - markerY, 800);
                                                continue;
                                            case 10:
                                                emitterX[1] = toWorld(true, -cameraX + layerOffsetX[activeLayer] + markerX, 800);
                                                emitterY[1] = toWorld(false, cameraY + layerOffsetY[activeLayer] - markerY, 800);
                                                continue;
                                            default:
                                                continue;
                                        }
                                    case 2:
                                        switch (animation) {
                                            case 4:
                                                anchorX = markerX;
                                                anchorY = markerY;
                                                continue;
                                            case 9:
                                            case 10:
                                                {
                                                    if (part == 3) {
                                                        graphics.setColor(-1);
                                                        graphics.drawLine(markerX, 0, markerX, markerY);
                                                        continue;
                                                    }
                                                    // Slot numbers from 3 on map to label style rows
                                                    // from 0 on.
                                                    int label = slot - 2 - 1;
                                                    String text = String.valueOf(charset[labelStyles[label][0] & 0xff]);
                                                    // A nonzero high byte in the style doubles the
                                                    // label's character.
                                                    if ((labelStyles[label][0] & 0xff00) != 0) {
                                                        text = new StringBuffer(String.valueOf(text)).append(text)
                                                                .toString();
                                                    }
                                                    int halfWidth = textWidth(2, text);
                                                    int lineHeight = fontHeight(2);
                                                    graphics.setColor(labelStyles[label][1]);
                                                    graphics.fillRect(markerX - halfWidth, markerY, halfWidth << 1, lineHeight * 3 / 2);
                                                    graphics.setColor(-16777216);
                                                    graphics.drawRect(markerX - halfWidth, markerY, halfWidth << 1, lineHeight * 3 / 2);
                                                    // White labels get black text; other label colors
                                                    // get light grey text.
                                                    if (labelStyles[label][1] == -1) {
                                                        fontColors[2] = -16777216;
                                                    } else {
                                                        fontColors[2] = -2894893;
                                                    }
                                                    int textY = markerY + lineHeight / 3;
                                                    int textX = markerX - (halfWidth >> 1);
                                                    char[] chars = text.toCharArray();
                                                    drawChars(2, chars, 0, chars.length, textX, textY);
                                                    continue;
                                                }
                                            default:
                                                continue;
                                        }
                                    case 3:
                                        switch (animation) {
                                            case 0:
                                            case 1:
                                                if (frame > 0) {
                                                    fontColors[2] = -16777216;
                                                    // Scores are rounded to the nearest tens, e.g. 47
                                                    // shows 5. A score of 10 adds the width of '1' so
                                                    // the two digits stay centered on the marker.
                                                    int score = animation == 0 ? (leftScore + 5) / 10 : (rightScore + 5) / 10;
                                                    int tensWidth = score == 10 ? charWidth('1') : 0;
                                                    drawNumber(2, score, 2, markerX - (tensWidth + charWidth((char) (48 + score % 10)) - 1 >> 1),
                                                            markerY - (fontHeight(2) >> 1), false, false);
                                                }
                                                continue;
                                            default:
                                                continue;
                                        }
                                    default:
                                        break;
                                }
                            }
                        } else {
                            short drawFlags = frames[frameOffset + 4];
                            short region = frames[frameOffset + 1];
                            if (region >= 0) {
                                // Drawing flag bits 4-6 pick a sheet offset from the animation's
                                // first sheet, and bits 0-3 pick the transform.
                                int sheet = info[3] + ((drawFlags & 0x70) >> 4);
                                int transformBits = drawFlags & 0xf;
                                short[] regions = imageRegions[sheet];
                                short offsetX = frames[frameOffset + 2];
                                short offsetY = frames[frameOffset + 3];
                                short regionX = regions[region << 2];
                                short regionY = regions[(region << 2) + 1];
                                short regionWidth = regions[(region << 2) + 2];
                                short regionHeight = regions[(region << 2) + 3];
                                Image image = spriteSheets[sheet];
                                int transform = 0;
                                boolean mirrorX = (transformBits & 1) != 0;
                                boolean mirrorY = (transformBits & 2) != 0;
                                // The upper two transform bits select a rotation and the lower two
                                // select mirroring. Rotations 1 and 3 swap the region's width and
                                // height.
                                switch (transformBits >> 2) {
                                    case 1:
                                        transform = 5;
                                        regionWidth = regionHeight;
                                        regionHeight = regions[(region << 2) + 2];
                                        break;
                                    case 2:
                                        transform = 3;
                                        break;
                                    case 3:
                                        transform = 6;
                                        regionWidth = regionHeight;
                                        regionHeight = regions[(region << 2) + 2];
                                        break;
                                    default:
                                        if (mirrorX && !mirrorY) {
                                            transform = 2;
                                            break;
                                        }
                                        if (!mirrorX && mirrorY) {
                                            transform = 1;
                                            break;
                                        }
                                        if (mirrorX && mirrorY) {
                                            transform = 3;
                                        }
                                        break;
                                }
                                // Any exception from drawRegion is ignored, so a region that falls
                                // outside its sheet skips that part and the frame keeps drawing.
                                try {
                                    graphics.drawRegion(image, regionX, regionY, regionWidth, regionHeight, transform,
                                            originX + offsetX, originY + offsetY, 20);
                                } catch (Exception e) {}
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Performs one loading step per call, chosen by tween 1's current value, and advances that
     * tween at the end so the next call does the next step. Step 0 starts loading, steps 1-15 load
     * common data, the next imageLoadList.length steps load one image each, the next
     * spriteLoadList.length/2 steps load one sprite each, and every later step finishes setup.
     */
    private static void loadStep() {
        int step = tweenValues[1];
        if (step == 0) {
            loading = true;
            startLoading(12543);
            initLoadingBar(11, 18, 10, 10);
        } else if (step <= 15) {
            loadCommon();
        } else if (step > 15 && step <= 15 + imageLoadList.length) {
            // Image steps are numbered from 16, so subtracting 15 and then 1 gives a zero-based
            // list index; step 16 loads entry 0.
            loadImage(imageLoadIds, imageLoadList, step - 15 - 1);
        } else if (step > 15 + imageLoadList.length && step <= 15 + imageLoadList.length + spriteLoadList.length / 2) {
            int index = step - (15 + imageLoadList.length) - 1;
            loadSprite(spriteLoadIds, spriteLoadList, index);
        } else {
            loadLevel();
            // Slots 8, 4 and 9 must be allocated before loadTable reads the table, since it
            // receives this array.
            int[] slots = new int[25];
            slots[8] = allocateSlot(4, null, 0, 0);
            slots[4] = allocateSlot(8, null, 0, 0);
            slots[9] = allocateSlot(0, null, 0, 0);
            initFont(2, 32, true);
            loadTable("/TSB.bin", slots);
            titleImages = new Image[2];
            loadResource(79872);
            setScreen(26, false);
            // Clearing loading and showing the marker only on the last step keeps the marker
            // hidden while assets are still arriving.
            loading = false;
            markerVisible = true;
        }
        stepTween(1);
    }

    /**
     * Reads a sum/count pair stored at index*2 and index*2+1; e.g. index 3 uses slots 6 and 7, and
     * a sum of 90 over a count of 4 gives 22 after integer division. A zero sum returns 0 without
     * dividing, but a nonzero sum with a zero count would still divide by zero.
     */
    private static int average(int index) {
        if (accumulators[index << 1] == 0) {
            return 0;
        }
        return accumulators[index << 1] / accumulators[(index << 1) + 1];
    }
}
