import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all game state in static fields; drawing and loading helpers are static, so only one
 * instance's state exists at a time.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static long[] times;
    private static int[] values;
    private static int[] status;
    private static boolean[] switches;
    private static int[][] grid;
    private static Image offscreen;
    private static int counter;
    private static Image[] titleImages;
    private static int anchorX;
    private static int anchorY;
    private static int particleIndex;
    private static int trailIndex;
    private static int[] imageLoadIds;
    private static int[] spriteLoadIds;
    private static int[] imageLoadList;
    private static int[] spriteLoadList;
    private static int clipHeight;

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
        setClipRect(graphics, left, top,
                (clipX + clipWidth < width + 0 ? clipX + clipWidth : width + 0) - left,
                (clipY + clipHeight < height + 0 ? clipY + clipHeight : height + 0) - top);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Layers are drawn from the farthest to the nearest
        for (int layer = hitSounds.length - 1; layer >= 0; layer--) {
            // The screen row where world height 0 meets this layer; the sky and ground bands below
            // are placed relative to it.
            int horizon = cameraX2 - (scaleCoord(false, 0, hitSounds[layer]) - layerOffsetY[layer]);
            switch (levelFlags[layer]) {
                // Style 2 draws the ground as stacked bands from this layer's depth to the next
                // nearer layer's depth, with the color stepping across the gradient on each band.
                // It reads hitSounds[layer - 1], so it must never be the style of layer 0.
                case 2:
                    {
                        int bandTop = cameraX2 - (scaleCoord(false, 512, hitSounds[layer]) - layerOffsetY[layer]);
                        startAnimation(2, 0, 100, 0, 2, 0, false);
                        startAnimation(3, hitSounds[layer], hitSounds[layer - 1], 0, 3, 0, false);
                        int firstTop = bandTop;
                        int bandBottom = 0;
                        graphics.setColor(gradientB[0]);
                        // Each pass draws one band from the previous bottom edge down to the edge
                        // at the next tweened depth, so the bands meet with no gaps.
                        while (!keyPressed[3]) {
                            int depth = updateAnimation(3);
                            int offset = scaleCoord(false, defaultY, depth);
                            bandBottom = cameraX2 - (scaleCoord(false, 512, depth) - offset);
                            graphics.fillRect(0, bandTop, screenWidth, bandBottom - bandTop);
                            bandTop = bandBottom;
                            // The color is set after the fill, so the first band always uses
                            // gradientB[0] and each later band uses the color computed in the
                            // pass before it.
                            graphics.setColor(blendColorsByPhase(gradientB[0], gradientB[1], gradientB[2], updateAnimation(2)));
                        }
                        // Closes the gradient with a 20-pixel strip, a 2-pixel black line at its
                        // top and bottom, and a black line at the first band's top edge.
                        graphics.setColor(gradientB[0]);
                        graphics.fillRect(0, bandBottom, screenWidth, 20);
                        graphics.setColor(0);
                        graphics.fillRect(0, bandBottom, screenWidth, 2);
                        graphics.fillRect(0, bandBottom + 20, screenWidth, 2);
                        graphics.setColor(0);
                        graphics.fillRect(0, firstTop, screenWidth, 2);
                        break;
                    }
                // Style 3 stacks two sky bands above the horizon, each one layer unit (512) tall
                // at this depth, fills everything above them with gradientA[0], and fills below
                // the horizon with a fixed color.
                case 3:
                    {
                        int bandHeight = scaleCoord(false, 512, hitSounds[layer]);
                        int bandY = horizon;
                        for (int band = 0; band < 2; band++) {
                            bandY -= bandHeight;
                            // band*100/3 gives blend amounts of 0 and 33, so the two bands fade
                            // from gradientA[2] toward gradientA[1].
                            graphics.setColor(blendColorsByPhase(gradientA[2], gradientA[1], gradientA[0], band * 100 / 3));
                            graphics.fillRect(0, bandY, screenWidth, bandHeight);
                        }
                        graphics.setColor(gradientA[0]);
                        graphics.fillRect(0, 0, screenWidth, bandY);
                        graphics.setColor(12611584);
                        graphics.fillRect(0, horizon, screenWidth, screenHeight - horizon);
                        break;
                    }
                default:
                    break;
            }
            int baseY = cameraX2 + layerOffsetY[layer];
            int baseX = cameraY - laneBase[layer];
            byte[] tiles = itemIds[layer];
            // Particles draw only when layer 1 is the one just behind the active layer, so they
            // appear between that layer and the nearer layers drawn after it.
            if (bonusActive && layer == particleLayer - 1 && layer == 1) {
                if (bonusActive) {
                    for (int emitter = 0; emitter < 6; emitter++) {
                        if (active[emitter]) {
                            switch (emitter) {
                                // Emitter 4 walks the full entityTotal instead of its own count
                                // and depends on the empty marker to skip unused slots.
                                case 4:
                                    particleIndex = 0;
                                    while (particleIndex < entityTotal) {
                                        // An x of -10000 marks an empty particle slot, which is
                                        // skipped.
                                        if (entityX[emitter][particleIndex] != -10000) {
                                            graphics.drawImage(particleImages[frameIndex[emitter][particleIndex]],
                                                    entityX[emitter][particleIndex] - (particleImages[frameIndex[emitter][particleIndex]].getWidth() >> 1),
                                                    entityY[emitter][particleIndex] - (particleImages[frameIndex[emitter][particleIndex]].getHeight() >> 1), 20);
                                        }
                                        particleIndex++;
                                    }
                                    break;
                                case 5:
                                    particleIndex = 0;
                                    while (particleIndex < counts[emitter]) {
                                        // Trail points are drawn from index 10 up to trailCount
                                        // inclusive; earlier indices are never drawn here. Both
                                        // trails use the frame indices of trail 0.
                                        trailIndex = 10;
                                        while (trailIndex <= trailCount) {
                                            if (animationTable[0][particleIndex][trailIndex] != -10000) {
                                                graphics.drawImage(particleImages[frameTable[0][particleIndex][trailIndex]],
                                                        animationTable[0][particleIndex][trailIndex] - (particleImages[frameTable[0][particleIndex][trailIndex]].getWidth() >> 1),
                                                        pathY[0][particleIndex][trailIndex] - (particleImages[frameTable[0][particleIndex][trailIndex]].getHeight() >> 1), 20);
                                            }
                                            trailIndex++;
                                        }
                                        trailIndex = 10;
                                        while (trailIndex <= trailCount) {
                                            if (animationTable[1][particleIndex][trailIndex] != -10000) {
                                                graphics.drawImage(particleImages[frameTable[0][particleIndex][trailIndex]],
                                                        animationTable[1][particleIndex][trailIndex] - (particleImages[frameTable[0][particleIndex][trailIndex]].getWidth() >> 1),
                                                        pathY[1][particleIndex][trailIndex] - (particleImages[frameTable[0][particleIndex][trailIndex]].getHeight() >> 1), 20);
                                            }
                                            trailIndex++;
                                        }
                                        // The trail heads are drawn with particle image 0 only
                                        // while their trail is active.
                                        if (entityFlagsA[0][particleIndex] > 0) {
                                            graphics.drawImage(particleImages[0], entityX[emitter][particleIndex] - (particleImages[0].getWidth() >> 1),
                                                    entityY[emitter][particleIndex] - (particleImages[0].getHeight() >> 1), 20);
                                        }
                                        if (entityFlagsA[1][particleIndex] > 0) {
                                            graphics.drawImage(particleImages[0], entityX2[emitter][particleIndex] - (particleImages[0].getWidth() >> 1),
                                                    entityY2[emitter][particleIndex] - (particleImages[0].getHeight() >> 1), 20);
                                        }
                                        particleIndex++;
                                    }
                                    break;
                                default:
                                    particleIndex = 0;
                                    while (particleIndex < counts[emitter]) {
                                        if (entityX[emitter][particleIndex] != -10000) {
                                            graphics.drawImage(particleImages[frameIndex[emitter][particleIndex]],
                                                    entityX[emitter][particleIndex] - (particleImages[frameIndex[emitter][particleIndex]].getWidth() >> 1),
                                                    entityY[emitter][particleIndex] - (particleImages[frameIndex[emitter][particleIndex]].getHeight() >> 1), 20);
                                        }
                                        particleIndex++;
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
            if (itemIds[layer] != null) {
                int tile = menuX[layer];
                // Tiles are sorted by x; drawing stops at the first tile past one and a half
                // screen widths to the right of the view, and starts at menuX.
                int limit = laneBase[layer] - cameraY + screenWidth * 3 / 2;
                int[] xs = gridCosts[layer];
                for (; tile < xs.length && limit > xs[tile]; tile++) {
                    int y = baseY - gridLinks[layer][tile];
                    int x = baseX + xs[tile];
                    drawObject(graphics, tiles[tile], x, y);
                }
            }
            if (cursorX2 != null && objectIndex < cursorX2.length) {
                // The depth comes from the layer of the next unread object, and that object may
                // belong to a different layer than the one being drawn.
                int depth = hitSounds[effectRows[objectIndex]];
                // The visible object window starts one layer unit (512) left of the view edge in
                // world units and spans 2048, so objects just off either side still draw.
                int start = unscaleCoord(true, laneBase[layer] - cameraY, hitSounds[layer]) - 512;
                for (; objectIndex < cursorX2.length && effectRows[objectIndex] == layer; objectIndex++) {
                    if (cursorX2[objectIndex] > start && cursorX2[objectIndex] < start + 2048) {
                        int y = baseY - scaleCoord(false, cursorY2[objectIndex], depth);
                        int x = baseX + scaleCoord(true, cursorX2[objectIndex], depth);
                        drawObject(graphics, effectKinds[objectIndex], x, y);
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
            if (type == 12 && trailVisible) {
                graphics.drawImage(imageIcon, x - (imageIcon.getWidth() >> 1), y - bannerOffsets[12] - (imageIcon.getHeight() >> 1), 20);
            }
            if (bonusActive && type == 9) {
                // Type 9 places emitter 5's height at the top of that object, converted back to
                // world units at depth 800, and ends the draw there.
                baseY3[5] = unscaleCoord(false, cameraX2 + layerOffsetY[particleLayer] - (y - bannerOffsets[9]), 800);
                return;
            }
        } else {
            // Types from 14 on are animated objects; remember how far they moved since the last frame
            int slot = columnSums[type - 14];
            // state[0] is the offset of this slot's record; record word +4/+5 holds the last
            // screen position and +6/+7 sums up the movement.
            short[] state = frameLayers[slot];
            short base = state[0];
            int dx = x - state[base + 4];
            int dy = y - state[base + 5];
            state[base + 4] = (short) x;
            state[base + 5] = (short) y;
            state[base + 6] += dx;
            state[base + 7] += dy;
            if (frameLayers != null) {
                short[] current = frameLayers[slot];
                short offset = current[0];
                short animation = current[offset];
                short[] info = frameHeaders[animation];
                short[][] partFrames = spriteParts[animation];
                short partCount = info[2];
                short originX = current[offset + 4];
                short originY = current[offset + 5];
                byte[] flags = spriteFlags[animation];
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
                                switch (phase) {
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
                                                baseX2[4] = unscaleCoord(true, -cameraY + laneBase[particleLayer] + markerX, 800);
                                                baseY3[4] = unscaleCoord(false, cameraX2 + layerOffsetY[particleLayer] - markerY, 800);
                                                continue;
                                            case 7:
                                                anchorX = markerX;
                                                anchorY = markerY;
                                                continue;
                                            case 9:
                                                baseX2[0] = unscaleCoord(true, -cameraY + laneBase[particleLayer] + markerX, 800);
                                                baseY3[0] = unscaleCoord(false, cameraX2 + layerOffsetY[particleLayer] - markerY, 800);
                                                continue;
                                            case 10:
                                                baseX2[1] = unscaleCoord(true, -cameraY + laneBase[particleLayer] + markerX, 800);
                                                baseY3[1] = unscaleCoord(false, cameraX2 + layerOffsetY[particleLayer] - markerY, 800);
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
                                                    String text = String.valueOf(charSet[debrisPositions[label][0] & 0xff]);
                                                    // A nonzero high byte in the style doubles the
                                                    // label's character.
                                                    if ((debrisPositions[label][0] & 0xff00) != 0) {
                                                        text = new StringBuffer(String.valueOf(text)).append(text)
                                                                .toString();
                                                    }
                                                    int halfWidth = measureString(2, text);
                                                    int lineHeight = charAdvance(2);
                                                    graphics.setColor(debrisPositions[label][1]);
                                                    graphics.fillRect(markerX - halfWidth, markerY, halfWidth << 1, lineHeight * 3 / 2);
                                                    graphics.setColor(-16777216);
                                                    graphics.drawRect(markerX - halfWidth, markerY, halfWidth << 1, lineHeight * 3 / 2);
                                                    // White labels get black text; other label colors
                                                    // get light grey text.
                                                    if (debrisPositions[label][1] == -1) {
                                                        textColors[2] = -16777216;
                                                    } else {
                                                        textColors[2] = -2894893;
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
                                                    textColors[2] = -16777216;
                                                    // Scores are rounded to the nearest tens, e.g. 47
                                                    // shows 5. A score of 10 adds the width of '1' so
                                                    // the two digits stay centered on the marker.
                                                    int score = animation == 0 ? (cursorX + 5) / 10 : (cursorY + 5) / 10;
                                                    int tensWidth = score == 10 ? measureChar('1') : 0;
                                                    drawNumber(2, score, 2, markerX - (tensWidth + measureChar((char) (48 + score % 10)) - 1 >> 1),
                                                            markerY - (charAdvance(2) >> 1), false, false);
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
                                short[] regions = paletteData[sheet];
                                short offsetX = frames[frameOffset + 2];
                                short offsetY = frames[frameOffset + 3];
                                short regionX = regions[region << 2];
                                short regionY = regions[(region << 2) + 1];
                                short regionWidth = regions[(region << 2) + 2];
                                short regionHeight = regions[(region << 2) + 3];
                                Image image = imageSequence[sheet];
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
    private static void advanceLoading() {
        int step = animValue[1];
        if (step == 0) {
            loading = true;
            beginLoading(12543);
            initTables(11, 18, 10, 10);
            // The step total follows the lengths of the load lists. The state-25 setup started
            // tween 1 before the total was known, so it is restarted here with the total.
            mapLimit = 16 + imageLoadList.length + spriteLoadList.length / 2;
            startAnimation(1, 0, mapLimit, 0, mapLimit, 1, false);
        } else if (step <= 15) {
            loadStep();
        } else if (step > 15 && step <= 15 + imageLoadList.length) {
            // Image steps are numbered from 16, so subtracting 15 and then 1 gives a zero-based
            // list index; step 16 loads entry 0.
            loadBinImage(imageLoadIds, imageLoadList, step - 15 - 1);
        } else if (step > 15 + imageLoadList.length && step <= 15 + imageLoadList.length + spriteLoadList.length / 2) {
            int index = step - (15 + imageLoadList.length) - 1;
            loadBinData(spriteLoadIds, spriteLoadList, index);
        } else {
            finishLoading();
            // Slots 8, 4 and 9 must be allocated before loadLevel reads the table, since it
            // receives this array.
            int[] slots = new int[25];
            slots[8] = createInstance(4, null, 0, 0);
            slots[4] = createInstance(8, null, 0, 0);
            slots[9] = createInstance(0, null, 0, 0);
            initFont(2, 32, true);
            loadLevel("/TSB.bin", slots);
            titleImages = new Image[2];
            finishScene(79872);
            setPendingState(26, false);
            // Clearing loading and showing the marker only on the last step keeps the marker
            // hidden while assets are still arriving.
            loading = false;
            trailVisible = true;
        }
        updateAnimation(1);
    }

    /**
     * Reads a sum/count pair stored at index*2 and index*2+1; e.g. index 3 uses slots 6 and 7, and
     * a sum of 90 over a count of 4 gives 22 after integer division. A zero sum returns 0 without
     * dividing, but a nonzero sum with a zero count would still divide by zero.
     */
    private static int average(int index) {
        if (colors[index << 1] == 0) {
            return 0;
        }
        return colors[index << 1] / colors[(index << 1) + 1];
    }

    /**
     * Readies text style styleId for the TSB target labels, which are measured and drawn in that
     * style. All styles draw through the one system font, so this only picks that font (of the
     * given face, bold or plain) when none is set yet; a font already in use is kept, so the other
     * screens keep their look.
     */
    private static void initFont(int styleId, int face, boolean bold) {
        if (font == null) {
            font = Font.getFont(face, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
    }
}
