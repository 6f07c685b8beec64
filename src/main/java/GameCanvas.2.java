import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

   private static Image imageBackground;
   private static Image backImage;
   private static Image iconImage;
   private static Image buttonImage;
   private static Image backgroundImage2;
   private static Image buttonImage2;
   private static Image backdropImage;
   private static Image bulletImage;
   private static Image backBuffer;

   private static Image[] animImages;
   private static int[] bannerOffsets;
   private static int[] baseWidths;
   private static int barLeft;
   private static int barRight;
   private static int barTop;
   private static int barY;
   private static int barHeaderX;
   private static int barHeaderY;
   private static int barPadding;
   private static int cursorIndex;
   private static int ammoValue;
   private static int barMaxWidth;
   private static int barFillWidth;

   private static int[][] tileMap2;
   private static int[][] tileFlags;
   private static int baseX;
   private static int choiceB;
   private static int cursorCol;
   private static int aimAngle;
   private static int[] cursorX2;
   private static int[] cameraOffsets;
   private static int[] effectRows;
   private static int[] hitSounds;
   private static short[][] frameLayers;
   private static int animStep;
   private static boolean isRecording;

   private static Image[] fontImages;
   private static String[] fontTexts;
   private static int[][] fontGlyphIds;
   private static int[][] fontKerning;
   private static short[] charMetrics;
   private static short[] fontHeights;
   private static int[][][] fontExtras;
   private static int[] colorOverrides;
   private static boolean[] fontHasWide;
   private static boolean[] charHasColor;

   private static long[] timers;
   private static int[] spriteX;
   private static int[] spriteY;
   private static int[] spriteFrame;
   private static int[] animFrameCount;
   private static int[] animStep2;
   private static int[] angles;
   private static boolean[] keyPressed;
   private static boolean[] keyHeld;
   private static boolean[] enabled;
   private static int[] counters;
   private static int[] animTo;
   private static int[] animValue;

   private static int phase;
   private static volatile int gameState;

   private static Graphics graphics;

   private int sessionB;

   private static void handleInput(int index, int frame, int event) {
      switch(phase) {
      case 0:
         switch(frame) {
         case 5:
            if(event == 2) {
               if(gameState != 2) {
                  setInstanceScale(0, -100);
                  applyFrameRefs(0, 2);
                  playSound(13);
                  showMessage(58, 5000, -1459486720);
                  // The first ratio peaks at 100 when choiceB is 1024 and falls linearly, e.g.
                  // choiceB 512 gives 100 - 512 * 100 / 1024 = 50. The second maps cursorCol onto
                  // 20 + (cursorCol + 8) * 80 / 720, e.g. 712 gives 100.
                  beginScreen(36, 5, 6, 100 - absValue(1024 - choiceB) * 100 / 1024, 20 + (cursorCol + 8) * 80 / 720);
                  releaseChannels();
               }
            } else if(event == 1) {
               applyFrameRefs(1, 2);
            }
            break;
         case 6:
         case 7:
         default:
            break;
         case 8:
            if(event == -1 && readInstanceValue(index, 2) == 0) {
               // Only this window of cursorCol and choiceB advances to frame 9; anything else
               // takes the screen-change path below.
               if(cursorCol > 200 && choiceB > 944 && choiceB <= 1104) {
                  setInstanceFrame(index, 9);
               } else {
                  setInstanceFrame(0, 4);
                  if(soundEnabled) {
                     setPendingState(17, false);
                  } else {
                     beginScreen(36, 5, 6, 100 - absValue(1024 - choiceB) * 100 / 1024, (cursorCol + 8) * 80 / 720);
                     releaseChannels();
                  }
               }

               resumeInstance(0);
            }
            break;
         case 9:
            if(event == 1) {
               if(gameState != 2) {
                  playSound(3);
                  // The unscaled width is quartered, and the same shift moves both baseX and
                  // cursorX2[0] so they stay aligned.
                  int shift = unscaleCoord(true, baseWidths[4], hitSounds[effectRows[0]]) >> 2;
                  baseX -= shift;
                  cursorX2[0] -= shift;
               }
            } else if(event == -1) {
               applyFrameRefs(index, 1);
               if(readInstanceValue(0, 1) != 200) {
                  setInstanceScale(0, 200);
                  applyFrameRefs(0, 0);
               }
            }
         }
         break;
      case 1:
         switch(frame) {
         case 2:
            if(event == -1) {
               if(aimAngle == 0) {
                  setInstanceFrame(index, 2);
               } else {
                  setInstanceFrame(index, 4);
               }
            }
            break;
         case 7:
            if(event == -1 && gameState != 2) {
               playSound(13);
               showMessage(58, 3000, -1459486720);
            }
         }
      // Case 1 reaches this default label after its inner switch and so ends here as well.
      default:
         break;
      case 2:
         switch(index) {
         case 0:
            if(event == 1) {
               if(average(0) + average(1) >= 100) {
                  setScrollX(cursorX2[0] + 640);
                  playSound(13);
                  setInstanceFrame(1, 6);
               } else {
                  setInstanceFrame(1, 7);
               }
            }
            break;
         case 1: {
            int current;
            // Continues only when value 0 is 6 or 7, the event is -1 and value 2 is 0.
            if((current = readInstanceValue(index, 0)) != 6 && current != 7 || event != -1 || readInstanceValue(index, 2) != 0) {
               break;
            }

            if(soundEnabled) {
               setPendingState(29, false);
            } else {
               beginScreen(38, 12, 11, average(0), average(1));
            }
            resetKeys();
            break;
         }
         case 2:
            if(event == -1 && frame != 0) {
               setInstanceFrame(index, 0);
               setPartFlipped(index, 32, true);
            }
            break;
         default:
            if(event == -1 && (frame == 9 || frame == 10) && (getPartFlipBits(index) & 1) != 0) {
               setPartFlipped(index, 13, false);
               int layer = readInstanceValue(index, 3) | 8;
               short[] layers;
               // the layer slot sits at an offset stored in the first element
               (layers = frameLayers[index])[layers[0] + 3] = (short) layer;
            }
            break;
         }
      }
   }

   /**
    * Each entry packs a file number in the top 8 bits and a resource index in the low 24 bits. The
    * image is read from slot index*2 and its companion stream from index*2+1, e.g. file 2 with
    * index 5 reads "/b<fileIds[2]>.bin" slots 10 and 11.
    */
   private static void loadBinImage(int[] fileIds, int[] entries, int index) {
      int entry = entries[index];
      int file = entry >> 24;
      entry &= 16777215;
      String path;
      openPack(path = String.valueOf((new StringBuffer("/b")).append(fileIds[file]).append(".bin")));
      Image image;
      loadPalette(image = loadImage(path, entry << 1, 0, 0), openStream(path, (entry << 1) + 1));
   }

   /**
    * Entries come in pairs: the packed file/offset word, then a value passed on with the stream.
    * The index is doubled to reach the pair.
    */
   private static void loadBinData(int[] fileIds, int[] entries, int index) {
      index <<= 1;
      int entry = entries[index];
      int file = entry >> 24;
      entry &= 16777215;
      String path;
      openPack(path = (new StringBuffer("/a")).append(fileIds[file]).append(".bin").toString());
      loadFrame(openStream(path, entry), entries[index + 1]);
   }

   /**
    * A repeat count of 0 becomes 1, meaning play once; -1 repeats forever. With steps > 0 the
    * animation advances a fixed amount per update call; otherwise it runs on wall-clock time over
    * duration ms.
    */
   private static void startAnimation(int slot, int from, int to, int duration, int steps, int repeats, boolean pingPong) {
      if(repeats == 0) {
         repeats = 1;
      }

      timers[slot] = currentTime();
      counters[slot] = from;
      animValue[slot] = from;
      animTo[slot] = to;
      keyPressed[slot] = enabled[slot] = false;
      animFrameCount[slot] = duration;
      spriteFrame[slot] = steps;
      spriteX[slot] = 0;
      animStep2[slot] = repeats;
      keyHeld[slot] = pingPong;
      // In step mode the per-step delta is truncated, e.g. 0 to 10 in 3 steps moves 3 per step.
      // The last step still lands on exactly `to`, because completion snaps to animTo.
      angles[slot] = steps > 0?(to - from) / steps:to - from;
   }

   /**
    * Each call counts one update. If finishAnimation marked the slot, it completes immediately.
    */
   private static int updateAnimation(int slot) {
      ++spriteX[slot];
      if(enabled[slot]) {
         keyPressed[slot] = true;
      } else {
         long now;
         if(spriteFrame[slot] > 0) {
            animValue[slot] += angles[slot];
            keyPressed[slot] = spriteX[slot] >= spriteFrame[slot];
         } else {
            // In time mode, elapsed time is clamped at 0 in case the clock reads earlier than the
            // start. The duration must be non-zero here, since it is the divisor.
            now = currentTime();
            spriteY[slot] = (int)(now - timers[slot]);
            if(spriteY[slot] < 0) {
               spriteY[slot] = 0;
            }

            keyPressed[slot] = spriteY[slot] >= animFrameCount[slot];
            // Linear in elapsed time, e.g. from 0 to 100 over 500 ms at 250 ms gives 0 + 250 * 100
            // / 500 = 50.
            animValue[slot] = counters[slot] + spriteY[slot] * angles[slot] / animFrameCount[slot];
         }
      }

      if(keyPressed[slot]) {
         animValue[slot] = animTo[slot];
         int repeats;
         // Only multi-repeat or endless animations restart; a single run stays at its end value.
         // Ping-pong swaps the end points so the next run plays backwards.
         if((repeats = animStep2[slot]) > 1 || repeats == -1) {
            int from = counters[slot];
            int to = animTo[slot];
            if(repeats > 1) {
               --repeats;
            }

            if(keyHeld[slot]) {
               to = counters[slot];
               from = animTo[slot];
            }

            startAnimation(slot, from, to, animFrameCount[slot], spriteFrame[slot], repeats, keyHeld[slot]);
         }
      }

      return animValue[slot];
   }

   /**
    * The slot argument is not used; this always drives slot 1. It takes the time from the caller
    * and does not clamp a negative elapsed value the way updateAnimation does.
    */
   private static int updateAnimationAt(int slot, long now) {
      if(spriteFrame[1] > 0) {
         return updateAnimation(1);
      } else {
         ++spriteX[1];
         spriteY[1] = (int)(now - timers[1]);
         animValue[1] = counters[1] + spriteY[1] * angles[1] / animFrameCount[1];
         keyPressed[1] = spriteY[1] >= animFrameCount[1];
         if(keyPressed[1]) {
            animValue[1] = animTo[1];
            int repeats;
            if((repeats = animStep2[1]) > 1 || repeats == -1) {
               int from = counters[1];
               int to = animTo[1];
               if(repeats > 1) {
                  --repeats;
               }

               if(keyHeld[1]) {
                  to = counters[1];
                  from = animTo[1];
               }

               startAnimation(1, from, to, animFrameCount[1], spriteFrame[1], repeats, keyHeld[1]);
            }
         }

         return animValue[1];
      }
   }

   /**
    * The frame is repainted after every step. A positive delay then paces the loop, so the
    * caller's thread blocks for that long.
    */
   private static int advanceAnimation(int slot, int delay) {
      int value = updateAnimation(slot);
      repaintNow();
      if(delay > 0) {
         sleepAdjusted(delay);
      }

      return value;
   }

   /**
    * Clearing the repeats stops any restart, and the enabled flag makes the next update report
    * completion and snap to the end value.
    */
   private static void finishAnimation(int slot) {
      ++spriteX[slot];
      animStep2[slot] = 0;
      enabled[slot] = true;
      if(spriteFrame[slot] > 0) {
         spriteY[slot] = (int)(currentTime() - timers[slot]);
         // Elapsed time past 60000 ms is folded back by moving the start time forward by the same
         // amount.
         if(spriteY[slot] > 60000) {
            spriteY[slot] -= 60000;
            timers[slot] += 60000L;
         }

         spriteX[slot] = spriteFrame[slot] - 1;
      } else {
         spriteY[slot] = animFrameCount[slot];
      }

   }

   private static void initCurves(int count) {
      tileMap2 = new int[count][];
      tileFlags = new int[count][];
   }

   private static void setCurve(int curve, int[] keys, int[] values) {
      tileMap2[curve] = keys;
      tileFlags[curve] = values;
   }

   // Piecewise-linear interpolation of a curve at x, clamped to its end points
   private static int evaluateCurve(int curve, int x) {
      int[] keys = tileMap2[curve];
      int[] values = tileFlags[curve];
      int count = keys.length < values.length?keys.length:values.length;
      if(x <= keys[0]) {
         return values[0];
      } else if(x >= keys[count - 1]) {
         return values[count - 1];
      } else {
         int pos;
         int step;
         for(pos = step = count - 1 >> 1; keys[pos] >= x || keys[pos + 1] < x; pos = keys[pos] < x?pos + step:pos - step) {
            if(step > 1) {
               step >>= 1;
            }
         }

         return values[pos] + (x - keys[pos]) * (values[pos + 1] - values[pos]) / (keys[pos + 1] - keys[pos]);
      }
   }

   private static void releaseImages() {
      // These images are always dropped; the animation tables only go when paused.
      backImage = iconImage = buttonImage = backgroundImage2 = cursorImage = buttonImage2 = backdropImage = imageBackground = bulletImage = null;
      if(paused) {
         animImages = null;
         bannerOffsets = baseWidths = null;
         collectGarbage();
      }

      backBuffer = null;
      System.gc();
   }

   // Moves the bar percentage toward target by step (negative step jumps); true once reached
   private static boolean setBarValue(int target, int step) {
      boolean reached = true;
      if(step < 0) {
         animStep = target;
         reached = true;
      } else if(animStep < target) {
         if(animStep + step <= target) {
            animStep += step;
            reached = false;
         } else {
            animStep = target;
         }
      } else if(animStep > target) {
         if(animStep - step >= target) {
            animStep -= step;
            reached = false;
         } else {
            animStep = target;
         }
      }

      // Fill width scales linearly with the percentage, e.g. barMaxWidth 200 at animStep 50 gives
      // 100. The bar is centred, so with a 240-wide screen and padding 4, barLeft = (240 - 100 >>
      // 1) - 4 = 66 and barRight = 66 + 100 + 4 = 170.
      barFillWidth = barMaxWidth * animStep / 100;
      barLeft = (screenWidth - barFillWidth >> 1) - barPadding;
      barRight = barLeft + barFillWidth + barPadding;
      return reached;
   }

   private static void drawHud() {
      // Nothing is drawn until the HUD images are loaded.
      if(imageBackground != null) {
         Graphics g;
         (g = graphics).setClip(0, 0, screenWidth, screenHeight);
         g.setColor(2589147);
         graphics.fillRect(0, 0, screenWidth, barTop + imageBackground.getHeight());
         graphics.drawImage(backBuffer, screenWidth - backBuffer.getWidth() >> 1, 0, 20);
         drawSprite(graphics, 2, screenWidth >> 1, 3 + backBuffer.getHeight() + bannerOffsets[2]);
         graphics.setColor(10518860);
         graphics.fillRect(0, barTop + imageBackground.getHeight(), screenWidth, screenHeight - (barTop + imageBackground.getHeight()));
         graphics.setColor(0);
         graphics.fillRect(0, barTop + imageBackground.getHeight(), screenWidth, 2);
         // Up to 95 percent the two-part bar is drawn; the strip appears only above 20 and the end
         // pieces only up to 40. Above 95 the finished layout is drawn instead.
         if(animStep <= 95) {
            if(animStep > 20) {
               int stripY = barHeaderY + (backgroundImage2.getHeight() >> 2);
               int overlap = cursorIndex / 3 + 15;

               // The strip is tiled one cursorIndex-wide clip at a time. The two end pieces below
               // are each clipped to their own half of the screen so they cannot overlap across
               // the centre.
               for(int x = barLeft + barPadding - overlap + (cursorIndex << 1); x < barRight + overlap - (cursorIndex << 1); x += cursorIndex) {
                  graphics.setClip(x, stripY, cursorIndex, ammoValue);
                  graphics.drawImage(cursorImage, x - cursorIndex, stripY, 20);
               }

               graphics.setClip(barLeft + barPadding - overlap, stripY, cursorIndex << 1, ammoValue);
               graphics.clipRect(0, 0, screenWidth >> 1, screenHeight);
               graphics.drawImage(cursorImage, barLeft + barPadding - overlap, stripY, 20);
               graphics.setClip(barRight - (cursorIndex << 1) + overlap, stripY, cursorIndex << 1, ammoValue);
               graphics.clipRect(screenWidth >> 1, 0, screenWidth >> 1, screenHeight);
               graphics.drawImage(cursorImage, barRight - (cursorIndex << 1) - cursorIndex + overlap, stripY, 20);
               graphics.setClip(0, 0, screenWidth, screenHeight);
               graphics.drawImage(backgroundImage2, barHeaderX, barHeaderY, 20);
            }

            graphics.drawImage(backImage, barLeft, barY, 20);
            graphics.drawImage(imageBackground, barRight, barTop, 20);
            if(animStep <= 40) {
               graphics.drawImage(buttonImage, barLeft + 3, barY, 20);
               graphics.drawImage(iconImage, barRight - (imageBackground.getWidth() >> 4), barTop, 20);
            }
         } else {
            graphics.drawImage(imageBackground, barHeaderX + imageBackground.getWidth(), barTop, 20);
            graphics.drawImage(buttonImage2, barHeaderX, barTop + imageBackground.getWidth() / 3, 20);
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
         int meterX = screenWidth - bulletImage.getWidth() >> 1;
         int meterY = screenHeight - (bulletImage.getHeight() << 2) / 3;
         graphics.drawImage(bulletImage, meterX, meterY, 20);
         // The meter overlay is clipped to the same percentage as the bar, e.g. a 60-wide image at
         // 50 shows 30 pixels.
         graphics.setClip(meterX, meterY, bulletImage.getWidth() * animStep / 100, bulletImage.getHeight());
         graphics.drawImage(backdropImage, meterX, meterY, 20);
      }
   }

   private static void loadFonts() {
      fontImages = new Image[3];
      fontTexts = new String[3];
      fontGlyphIds = new int[3][];
      fontHeights = new short[3];
      fontHasWide = new boolean[3];
      fontKerning = new int[3][];
      charMetrics = new short[3];
      charHasColor = new boolean[3];
      fontExtras = new int[3][][];
      textColors = new int[3];
      colorOverrides = new int[3];
      cameraOffsets = new int[3];

      for(int fontIndex = 0; fontIndex < 3; ++fontIndex) {
         // Font i takes its image from slot 2i and its metrics from slot 2i+1 of the same file.
         Image image = loadImage((new StringBuffer("/FNT")).append(".bin").toString(), fontIndex << 1, 0, 0);
         byte[] data = loadBytes("/FNT.bin", (fontIndex << 1) + 1);
         fontImages[fontIndex] = image;
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

         try {
            short count = stream.readShort();
            byte flags = stream.readByte();
            fontHasWide[fontIndex] = (flags & 1) == 1;
            charHasColor[fontIndex] = (flags & 2) == 2;
            fontHeights[fontIndex] = stream.readShort();
            charMetrics[fontIndex] = stream.readShort();
            int[] kerning = fontKerning[fontIndex] = new int[count];
            // fonts without wide glyphs store a lower/upper case pair per character
            int shift = fontHasWide[fontIndex]?0:1;
            // Without wide glyphs each character takes two positions: itself and its upper-case
            // form. Below 128 that form is derived; otherwise it is read from the stream.
            char[] chars = new char[count << shift];
            int[] glyphIds = fontGlyphIds[fontIndex] = new int[count];
            int[][] extras = fontExtras[fontIndex] = new int[count][];

            for(int c = 0; c < count; ++c) {
               chars[c << shift] = stream.readChar();
               if(shift > 0) {
                  if(chars[c << shift] < 128) {
                     chars[(c << shift) + 1] = Character.toUpperCase(chars[c << shift]);
                  } else {
                     chars[(c << shift) + 1] = stream.readChar();
                  }
               }

               if(charHasColor[fontIndex]) {
                  // A color record is a byte count followed by that many ints.
                  extras[c] = new int[stream.readByte()];

                  for(int k = 0; k < extras[c].length; ++k) {
                     extras[c][k] = stream.readInt();
                  }
               }

               glyphIds[c] = stream.readInt();
               kerning[c] = stream.readInt();
            }

            fontTexts[fontIndex] = String.valueOf(chars);
            stream.close();
         } catch (Exception e) {
            ;
         }

         colorOverrides[fontIndex] = 0;
         // cameraOffsets, allocated above, caches each font's advance.
         cameraOffsets[fontIndex] = charAdvance(fontIndex);
      }

   }

}
