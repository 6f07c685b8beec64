import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Owns the static sprite tables, the instance pool, colour blending and binary resource readers;
 * all state is static, so every instance of this canvas shares it.
 */
public final class GameCanvas extends Canvas implements Runnable {
	private int hashD;


	private static byte[][][] frameIndices;
	private static Image[] imageSequence;
	private static int paletteCount;

	private static int pending;
	private static int created;
	private static int defaultOriginY;
	private static int defaultOriginX;
	private static int originX;
	private static int originY;
	
	private static int offsetX;
	private static int offsetY;

	/**
	 * Sizes the fixed slot pools that the loaders and createInstance fill; earlier frames,
	 * palettes and instances are dropped, and the base position is reset to defaultOriginX/defaultOriginY.
	 */
	private static void initTables(int frameCount, int layerCount, int paletteSize, int spareCount) {
		frameHeaders = new short[frameCount][];
		spriteFlags = new byte[frameCount][];
		frameIndices = new byte[frameCount][][];
		spriteParts = new short[frameCount][][];
		paletteData = new short[paletteSize][];
		imageSequence = new Image[paletteSize];
		paletteCount = 0;
		frameLayers = new short[layerCount][];
		pending = 0;
		created = 0;
		offsetX = 0;
		offsetY = 0;
		originX = defaultOriginX;
		originY = defaultOriginY;
	}

	/**
	 * Returns the first free frame slot, or -1 when every slot is taken or the stream ends early.
	 * On failure the slot is cleared again, so a half-read frame never stays visible.
	 */
	private static int loadFrame(DataInputStream stream, int paletteIndex) {
		int idx = -1;
		for (int i = 0; i < frameHeaders.length; i++) {
			if (frameHeaders[i] == null) {
				idx = i;
				break;
			}
		}
		if (idx >= 0) {
			try {
				byte partCount = stream.readByte();
				short delayTicks = stream.readShort();
				byte anchorIndex = stream.readByte();
				// Holds two halves: the first partCount bytes are per-part refs, read now, and the
				// second half holds per-part mode bytes, which are read only after the index
				// table.
				byte[] flags = spriteFlags[idx] = new byte[partCount << 1];
				for (int i = 0; i < partCount; i++) {
					flags[i] = stream.readByte();
				}
				byte frameCount = stream.readByte();
				// Header layout: [0] delay, [1] anchor/loop value, [2] part count, [3] first
				// palette slot of this frame.
				frameHeaders[idx] = new short[4];
				frameHeaders[idx][2] = partCount;
				frameHeaders[idx][1] = anchorIndex;
				frameHeaders[idx][0] = delayTicks;
				frameHeaders[idx][3] = (short) paletteIndex;
				frameIndices[idx] = new byte[frameCount][];
				for (int i = 0; i < frameCount; i++) {
					frameIndices[idx][i] = new byte[partCount];
					for (int j = 0; j < partCount; j++) {
						frameIndices[idx][i][j] = stream.readByte();
					}
				}
				for (int i = 0; i < partCount; i++) {
					flags[partCount + i] = stream.readByte();
				}
				// Per-part count of animation entries; each part's short array is that count times
				// its step.
				byte[] tmpUByte1 = new byte[partCount];
				for (int i = 0; i < partCount; i++) {
					tmpUByte1[i] = stream.readByte();
				}
				spriteParts[idx] = new short[partCount][];
				for (int i = 0; i < partCount; i++) {
					// entry size: 4 or 5 shorts, plus 2 for a movement offset
					int step = (((short) flags[partCount + i]) >> 1 & 0x03) == 1 ? 4 : 5;
					if ((flags[partCount + i] & 0x80) != 0) {
						step += 2;
					}
					spriteParts[idx][i] = new short[tmpUByte1[i] * step];
					for (int j = 0; j < spriteParts[idx][i].length; j++) {
						spriteParts[idx][i][j] = stream.readShort();
					}
				}
			} catch (Exception e) {
				frameHeaders[idx] = null;
				frameIndices[idx] = null;
				spriteFlags[idx] = null;
				spriteParts[idx] = null;
				idx = -1;
			}
		}
		return idx;
	}

	/**
	 * Each colour entry is 4 shorts, so 3 colours read 12 shorts; entries are later addressed as
	 * imageIdx << 2. Returns -1 when the pool is full or the read fails.
	 */
	private static int loadPalette(Image sheet, DataInputStream stream) {
		int idx = -1;
		for (int i = 0; i < paletteData.length; i++) {
			if (paletteData[i] == null) {
				idx = i;
				break;
			}
		}
		if (idx >= 0) {
			try {
				byte colorCount = stream.readByte();
				paletteData[idx] = new short[colorCount << 2];
				for (int i = 0; i < paletteData[idx].length; i++) {
					paletteData[idx][i] = stream.readShort();
				}
				imageSequence[idx] = sheet;
				paletteCount++;
			} catch (Exception e) {
				imageSequence[idx] = null;
				paletteData[idx] = null;
				idx = -1;
			}
		}
		return idx;
	}

	/**
	 * Takes the first empty instance slot, or -1 when none is free. Element [0] is the header size
	 * (1), so the per-frame data starts at index 1. A negative frameIdx leaves an instance with no
	 * frame data.
	 */
	private static int createInstance(int frameIdx, short[] prevState, int initFlags, int paletteIndex) {
		int idx = -1;
		for (int i = 0; i < frameLayers.length; i++) {
			if (frameLayers[i] == null) {
				idx = i;
				break;
			}
		}
		if (idx >= 0) {
			frameLayers[idx] = new short[11];
			frameLayers[idx][0] = 1;
			frameLayers[idx][5] = 0;
			frameLayers[idx][6] = 0;
			frameLayers[idx][1] = (short) frameIdx;
			if (frameIdx >= 0) {
				setInstanceFrame(idx, frameIdx);
			}
		}
		return idx;
	}

	/**
	 * The offset is relative to the end of the header, so offset 4 reads the x position.
	 */
	private static int readInstanceValue(int instanceIdx, int offset) {
		return frameLayers[instanceIdx][frameLayers[instanceIdx][0] + offset];
	}

	// Instance layout after the header: frame, delay scale, loop count, flags, x, y, bounds (4),
	// then one ref per part, two shorts of state per part and four shorts of bounds per part.
	private static void setInstanceFrame(int instanceIdx, int frameIdx) {
		// Position survives a frame change and everything else is rebuilt. With headerSize 1 and 3
		// parts the new array has 1 + 10 + 3*7 = 32 shorts.
		short[] oldState = frameLayers[instanceIdx];
		short headerSize = oldState == null ? (short) 1 : oldState[0];
		short curX = 0;
		short curY = 0;
		if (oldState != null) {
			curX = oldState[headerSize + 4];
			curY = oldState[headerSize + 5];
		}
		short[] spriteHeader = frameHeaders[frameIdx];
		byte[] spriteFlagsArr = spriteFlags[frameIdx];
		short partCount = spriteHeader[2];
		frameLayers[instanceIdx] = new short[headerSize + 10 + (partCount * 7)];
		System.arraycopy(oldState, 0, frameLayers[instanceIdx], 0, headerSize);
		int offset = headerSize + 10;
		frameLayers[instanceIdx][headerSize] = (short) frameIdx;
		frameLayers[instanceIdx][headerSize + 1] = spriteHeader[0];
		frameLayers[instanceIdx][headerSize + 2] = spriteHeader[1];
		frameLayers[instanceIdx][headerSize + 3] |= 0x04;
		frameLayers[instanceIdx][headerSize + 4] = (short) curX;
		frameLayers[instanceIdx][headerSize + 5] = (short) curY;
		// This overwrites the 0x04 set just above: bit 0x01 enables frame callbacks and 0x02 is
		// set only when the frame has index rows.
		frameLayers[instanceIdx][headerSize + 3] = (short) (0x01 | (frameIndices[frameIdx].length > 0 ? 0x02 : 0));
		for (int i = 0; i < partCount; i++) {
			frameLayers[instanceIdx][offset++] = (short) spriteFlagsArr[i];
		}
		for (int i = 0; i < partCount; i++) {
			// Timer starts at 0x7FFF, the largest short; the top bit is the per-part flip/visible
			// bit taken from mode bit 0x01.
			frameLayers[instanceIdx][offset] = (short) (0x7FFF | ((spriteFlagsArr[partCount + i] & 0x01) == 0x01 ? 0x8000 : 0));
			offset += 2;
		}
		for (int i = 0; i < partCount; i++) {
			// An empty box is min 0x7FFF and max -0x8000, so the first real part always replaces
			// it.
			frameLayers[instanceIdx][offset++] = 0x7FFF;
			frameLayers[instanceIdx][offset++] = 0x7FFF;
			frameLayers[instanceIdx][offset++] = -0x8000;
			frameLayers[instanceIdx][offset++] = -0x8000;
		}
		// Bit 0x08 marks a fresh frame; callers that see it after a callback stop working on the
		// old layout.
		frameLayers[instanceIdx][headerSize + 3] |= 0x08;
		updateInstance(instanceIdx, 0);
	}

	/**
	 * A negative newSize is a percentage of the frame's delay, so -50 with a delay of 200 gives
	 * 100. Part timers already running are rescaled by newSize/oldSize.
	 */
	private static void setInstanceScale(int instanceIdx, int newSize) {
		short headerSize = frameLayers[instanceIdx][0];
		short curIdx = frameLayers[instanceIdx][headerSize];
		short[] spriteHeader = frameHeaders[curIdx];
		short oldSize = spriteHeader[0];
		if (newSize < 0) {
			newSize = (oldSize * (-newSize)) / 100;
		}
		if (newSize == oldSize) {
			return;
		}
		frameLayers[instanceIdx][headerSize + 1] = (short) newSize;
		short partCount = (short) spriteHeader[2];
		for (int i = 0; i < partCount; i++) {
			boolean bigger = frameLayers[instanceIdx][headerSize + 10 + partCount + (i << 1) + 1] >= 0;
			frameLayers[instanceIdx][headerSize + 10 + partCount + (i << 1) + 1] = (short) ((frameLayers[instanceIdx][headerSize + 10 + partCount + (i << 1) + 1] * newSize) / oldSize);
			// A timer that was non-negative and wrapped negative is clamped to 0x7FFF, so the part
			// does not fire immediately.
			if (bigger && frameLayers[instanceIdx][headerSize + 10 + partCount + (i << 1) + 1] < 0) {
				frameLayers[instanceIdx][headerSize + 10 + partCount + (i << 1) + 1] = 0x7FFF;
			}
		}
	}

	/**
	 * A refIndex above 0 jumps every part to the entry named in row refIndex-1. A refIndex of -1
	 * parks the ref at 0x7FFF with timer 0, so the next update wraps it to entry 0. Any other
	 * value restarts at entry 0.
	 */
	private static void applyFrameRefs(int instanceIdx, int refIndex) {
		short headerSize = frameLayers[instanceIdx][0];
		short curIdx = frameLayers[instanceIdx][headerSize];
		byte[][] refTable = frameIndices[curIdx];
		short[] spriteHeader = frameHeaders[curIdx];
		short[][] sprite = spriteParts[curIdx];
		short partCount = (short) spriteHeader[2];
		byte[] refRow = null;
		if (refIndex > 0) {
			refRow = refTable[refIndex - 1];
		}
		int curOffset = headerSize + 10 + partCount;
		byte[] partFlags = spriteFlags[curIdx];
		frameLayers[instanceIdx][headerSize + 3] |= 0x08;
		for (int i = 0; i < partCount; i++) {
			int offset1 = 0;
			int offset2 = 0;
			if (refIndex > 0) {
				offset1 = refRow[i];
				int step = (((short) partFlags[partCount + i]) >> 1 & 0x03) == 1 ? 4 : 5;
				if ((partFlags[partCount + i] & 0x80) != 0) {
					step += 2;
				}
				boolean bigger = frameLayers[instanceIdx][headerSize + 1] >= 0;
				offset2 = (short) (frameLayers[instanceIdx][headerSize + 1] * sprite[i][offset1 * step]);
				if (bigger && offset2 < 0) {
					offset2 = 0x7FFF;
				}
			} else if (refIndex == -1) {
				offset1 = 0x7FFF;
				offset2 = 0;
			} else {
				boolean bigger = frameLayers[instanceIdx][headerSize + 1] >= 0;
				offset2 = (short) (frameLayers[instanceIdx][headerSize + 1] * sprite[i][0]);
				if (bigger && offset2 < 0) {
					offset2 = 0x7FFF;
				}
			}
			// Keeps the flip bit (0x8000) and replaces only the low 15-bit entry index.
			frameLayers[instanceIdx][curOffset] = (short) ((frameLayers[instanceIdx][curOffset] & 0x8000) + offset1);
			frameLayers[instanceIdx][curOffset + 1] = (short) offset2;
			curOffset += 2;
		}
	}

	private static void pauseInstance(int instanceIdx) {
		if (frameLayers[instanceIdx] == null || frameLayers[instanceIdx].length == 0) {
			return;
		}
		// Bit 0x10 makes updateInstance return without advancing.
		frameLayers[instanceIdx][frameLayers[instanceIdx][0] + 3] |= 0x10;
	}

	private static void resumeInstance(int instanceIdx) {
		if (frameLayers[instanceIdx] == null || frameLayers[instanceIdx].length == 0) {
			return;
		}
		frameLayers[instanceIdx][frameLayers[instanceIdx][0] + 3] = (short) (frameLayers[instanceIdx][frameLayers[instanceIdx][0] + 3] & ~0x10);
	}

	/**
	 * Advances each part's timer by elapsedTicks and steps to its next entry when the timer
	 * reaches 0. It then recomputes the union bounding box, or clears 0x04 when nothing changed.
	 */
	private static void updateInstance(int instanceIdx, int elapsedTicks) {
		if (frameLayers[instanceIdx] == null || frameLayers[instanceIdx].length == 0) {
			return;
		}
		// callbacks may replace the instance; the original array tells whether to stop
		short[] state = frameLayers[instanceIdx];
		short headerSize = frameLayers[instanceIdx][0];
		short curIdx = frameLayers[instanceIdx][headerSize];
		if (curIdx < 0) {
			return;
		}
		short[] spriteHeader = frameHeaders[curIdx];
		short[][] sprite = spriteParts[curIdx];
		short partCount = (short) spriteHeader[2];
		int curOffset = headerSize + 10 + partCount;
		boolean dirty = false;
		short flags = frameLayers[instanceIdx][headerSize + 3];
		if ((flags & 0x10) != 0) {
			return;
		}
		frameLayers[instanceIdx][headerSize + 3] = (short) (frameLayers[instanceIdx][headerSize + 3] & ~0x08);
		byte[] partFlags = spriteFlags[curIdx];
		for (int i = 0; i < partCount; i++) {
			frameLayers[instanceIdx][curOffset + 1] -= elapsedTicks;
			if (frameLayers[instanceIdx][curOffset + 1] <= 0) {
				boolean nextEnd = ((((short) partFlags[partCount + i]) >> 1 & 0x03) == 1);
				boolean nextLast = (partFlags[partCount + i] & 0x80) != 0;
				int step = nextEnd ? 4 : 5;
				if (nextLast) {
					step += 2;
				}
				dirty = true;
				boolean loopToStart = (frameLayers[instanceIdx][curOffset] & 0x8000) != 0;
				int nextRef = (frameLayers[instanceIdx][curOffset] & 0x7FFF) + 1;
				// A parked ref of 0x7FFF plus 1 wraps to entry 0 without counting as the end of
				// the sequence.
				if (nextRef == 0x8000) {
					nextRef = 0;
				} else if (nextRef >= (sprite[i].length / step)) {
					// The end-of-sequence callback is raised once, from part 0, and only when
					// callbacks are enabled and the sequence has not already finished.
					if (i == 0 && frameLayers[instanceIdx][headerSize + 2] != -2 && (flags & 0x01) != 0) {
						handleInput(instanceIdx, curIdx, -1);
						if (state != frameLayers[instanceIdx] || (frameLayers[instanceIdx][headerSize + 3] & 0x08) != 0) {
							return;
						}
					}
					// The loop counter at +2 works as follows: -1 repeats forever, 0 or below ends
					// the sequence (marked -2 and paused), and a positive value is decremented
					// once per full pass, on the last part.
					if (frameLayers[instanceIdx][headerSize + 2] <= 0 && frameLayers[instanceIdx][headerSize + 2] != -1) {
						frameLayers[instanceIdx][headerSize + 2] = -2;
						frameLayers[instanceIdx][headerSize + 3] = (short) (frameLayers[instanceIdx][headerSize + 3] | 0x10);
						return;
					}
					nextRef = 0;
					if (i == partCount - 1 && frameLayers[instanceIdx][headerSize + 2] > 0) {
						frameLayers[instanceIdx][headerSize + 2]--;
					}
				}
				if (i == 0) {
					if (nextRef == 0 && (flags & 0x01) != 0) {
						handleInput(instanceIdx, curIdx, 0);
						if (state != frameLayers[instanceIdx] || (frameLayers[instanceIdx][headerSize + 3] & 0x08) != 0) {
							return;
						}
					}
					if (nextRef > 0 && (flags & 0x02) != 0) {
						// Scans from the last row so that, when rows share a first entry, the
						// highest row wins; the callback receives row+1.
						for (int j = frameIndices[curIdx].length - 1; j >= 0; j--) {
							if (nextRef == frameIndices[curIdx][j][0]) {
								handleInput(instanceIdx, curIdx, j + 1);
								if (state != frameLayers[instanceIdx] || (frameLayers[instanceIdx][headerSize + 3] & 0x08) != 0) {
									return;
								}
								break;
							}
						}
					}
				}
				int offset1 = nextRef * step;
				// The render box of part i sits after the refs and timers: headerSize + 10 +
				// 3*partCount + 4*i.
				int renderOffset = headerSize + 10 + (partCount * 3) + (i << 2);
				boolean nullFrame = true;
				// Only the 5-short entry form carries an image; the 4-short form and cleared parts
				// get an empty box.
				if (loopToStart && !nextEnd) {
					short imageInfo = sprite[i][offset1 + 4];
					short imageIdx = sprite[i][offset1 + 1];
					if (imageIdx >= 0) {
						nullFrame = false;
						// Bits 4 to 6 of the info short choose one of up to 8 palettes, counted
						// from the frame's first palette slot.
						short[] nextImg = paletteData[spriteHeader[3] + ((imageInfo & 0x70) >> 4)];
						frameLayers[instanceIdx][renderOffset++] = (short) sprite[i][offset1 + 2];
						frameLayers[instanceIdx][renderOffset++] = (short) sprite[i][offset1 + 3];
						frameLayers[instanceIdx][renderOffset++] = (short) nextImg[(imageIdx << 2) + 2];
						frameLayers[instanceIdx][renderOffset++] = (short) nextImg[(imageIdx << 2) + 3];
					}
				}
				if (nullFrame) {
					frameLayers[instanceIdx][renderOffset++] = 0x7FFF;
					frameLayers[instanceIdx][renderOffset++] = 0x7FFF;
					frameLayers[instanceIdx][renderOffset++] = -0x8000;
					frameLayers[instanceIdx][renderOffset++] = -0x8000;
				}
				if (nextLast) {
					short nextX = sprite[i][offset1 + 5];
					short nextY = sprite[i][offset1 + 6];
					if ((nextX != 0 || nextY != 0)) {
						// The 7-short form moves the whole instance by the entry's dx/dy, wrapping
						// in 16 bits.
						frameLayers[instanceIdx][headerSize + 4] = (short) (frameLayers[instanceIdx][headerSize + 4] + nextX);
						frameLayers[instanceIdx][headerSize + 5] = (short) (frameLayers[instanceIdx][headerSize + 5] + nextY);
						if (state != frameLayers[instanceIdx] || (frameLayers[instanceIdx][headerSize + 3] & 0x08) != 0) {
							return;
						}
					}
				}
				frameLayers[instanceIdx][curOffset] = (short) ((loopToStart ? 0x8000 : 0) + nextRef);
				boolean next = frameLayers[instanceIdx][curOffset + 1] >= 0;
				// The overshoot below zero is carried into the next delay, so timing does not
				// drift; overflow is clamped to 0x7FFF.
				frameLayers[instanceIdx][curOffset + 1] += (short) ((frameLayers[instanceIdx][headerSize + 1] * sprite[i][offset1]));
				if (next && frameLayers[instanceIdx][curOffset + 1] < 0) {
					frameLayers[instanceIdx][curOffset + 1] = 0x7FFF;
				}
			}
			curOffset += 2;
		}
		if (dirty) {
			frameLayers[instanceIdx][headerSize + 3] |= 0x04;
			int rx1 = 0x7FFF;
			int ry1 = 0x7FFF;
			int rx2 = -0x8000;
			int ry2 = -0x8000;
			int offset = headerSize + 10 + (partCount * 3);
			for (int i = 0; i < partCount; i++) {
				int x = frameLayers[instanceIdx][offset++];
				int y = frameLayers[instanceIdx][offset++];
				int w = frameLayers[instanceIdx][offset++];
				int h = frameLayers[instanceIdx][offset++];
				if (rx1 > x)
					rx1 = x;
				if (ry1 > y)
					ry1 = y;
				if (rx2 < x + w)
					rx2 = x + w;
				if (ry2 < y + h)
					ry2 = y + h;
			}
			// Bounds are stored in absolute coordinates: the position plus the min corner, then
			// the width and height.
			frameLayers[instanceIdx][headerSize + 6] = (short) (frameLayers[instanceIdx][headerSize + 4] + rx1);
			frameLayers[instanceIdx][headerSize + 7] = (short) (frameLayers[instanceIdx][headerSize + 5] + ry1);
			frameLayers[instanceIdx][headerSize + 8] = (short) (rx2 - rx1);
			frameLayers[instanceIdx][headerSize + 9] = (short) (ry2 - ry1);
		} else {
			frameLayers[instanceIdx][headerSize + 3] = (short) (frameLayers[instanceIdx][headerSize + 3] & ~0x04);
		}
	}

	/**
	 * partIndex is a bit mask: bit j selects part j, so 0b101 affects parts 0 and 2. Only the
	 * first partCount bits are used.
	 */
	private static void setPartFlipped(int instanceIdx, int partIndex, boolean flipped) {
		short headerSize = frameLayers[instanceIdx][0];
		short frameIdx = frameLayers[instanceIdx][headerSize];
		short[] sprite = frameHeaders[frameIdx];
		short partCount = (short) sprite[2];
		for (int i = 1, j = 0; j < partCount; i <<= 1, j++) {
			if ((partIndex & i) != 0) {
				frameLayers[instanceIdx][headerSize + 10 + partCount + (j << 1)] = (short) ((frameLayers[instanceIdx][headerSize + 10 + partCount + (j << 1)] & ~0x8000) | (flipped ? 0x8000 : 0));
			}
		}
	}

	/**
	 * The inverse of setPartFlipped: bit j is set when part j has its top bit set.
	 */
	private static int getPartFlipBits(int instanceIdx) {
		short headerSize = frameLayers[instanceIdx][0];
		short frameIdx = frameLayers[instanceIdx][headerSize];
		short[] sprite = frameHeaders[frameIdx];
		short partCount = (short) sprite[2];
		int mask = 0;
		for (int i = 1, j = 0; j < partCount; i <<= 1, j++) {
			if ((frameLayers[instanceIdx][headerSize + 10 + partCount + (j << 1)] & 0x8000) != 0) {
				mask |= i;
			}
		}
		return mask;
	}

	/**
	 * blend runs from 0 (all color1) to 100 (all color2), per ARGB channel, truncating. For
	 * example, 0xFF000000 with 0 at blend 50 gives alpha 255*50/100 = 127. Values outside 0 to 100
	 * can spill between channels.
	 */
	private static int blendColors(int color1, int color2, int blend) {
		int a1 = (color1 >>> 24) * (100 - blend) + (color2 >>> 24) * blend;
		a1 = ((a1 / 100) << 24);
		int r1 = ((color1 >>> 16) & 0xFF) * (100 - blend) + ((color2 >>> 16) & 0xFF) * blend;
		r1 = ((r1 / 100) << 16);
		int g1 = ((color1 >>> 8) & 0xFF) * (100 - blend) + ((color2 >>> 8) & 0xFF) * blend;
		g1 = ((g1 / 100) << 8);
		int b1 = (color1 & 0xFF) * (100 - blend) + (color2 & 0xFF) * blend;
		b1 = (b1 / 100);
		return a1 + r1 + g1 + b1;
	}

	/**
	 * phase runs from 0 to 100: 0 to 50 goes color1→color2, above 50 goes color2→color3, each half
	 * stretched to 0 to 100.
	 */
	private static int blendColorsByPhase(int color1, int color2, int color3, int phase) {
		return phase > 50 ? blendColors(color2, color3, (phase - 50) << 1) : blendColors(color1, color2, phase << 1);
	}

	private static byte[] loadBytes(String path, int count) {
		// A negative count reads the whole resource; otherwise readPackEntry handles the request.
		return count >= 0 ? readPackEntry(path, count) : readResourceBytes(path);
	}

	private static final byte[] readResourceBytes(String path) {
		byte[] tmpFile = null;
		// Any read error is swallowed, so the caller gets the bytes read so far, possibly an empty
		// array, rather than an exception.
		requestRepaint(0);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = null;
		try {
			is = openResource(midlet.getClass(), path);
			int b;
			while ((b = is.read()) != -1) {
				baos.write(b);
			}
			is.close();
		} catch (Exception ex) {
		}
		requestRepaint(-1);
		tmpFile = baos.toByteArray();
		return tmpFile;
	}

	/**
	 * With index >= 0 this opens entry index of a packed file, using packOffsets as offsets, so
	 * entry i spans [sizes[i], sizes[i+1]). The shared reader state is saved first and restored on
	 * every path, so an ongoing sequential read is not disturbed.
	 */
	private static DataInputStream openStream(String name, int index) {
		requestRepaint(0);
		requestRepaint(-1);
		if (index >= 0) {
			DataInputStream tmpStream = packStream;
			String tmpPath = packName;
			int tmpOffset = packPosition;
			int[] tmpLimit = packOffsets;
			packStream = null;
			packName = null;
			packOffsets = null;
			openPack(name);
			int start = packOffsets[index];
			int end = packOffsets[index + 1];
			// An empty entry gives null instead of a stream.
			if (start == end) {
				packStream = tmpStream;
				packName = tmpPath;
				packPosition = tmpOffset;
				packOffsets = tmpLimit;
				return null;
			}
			try {
				// Skips from the reader's current offset to the entry start; a failed skip is
				// ignored. skipBytes repeats the skip: a buffered resource stream skips at most
				// what it holds.
				packStream.skipBytes(start - packPosition);
			} catch (Exception ex) {
			}
			DataInputStream opened = packStream;
			packStream = tmpStream;
			packName = tmpPath;
			packPosition = tmpOffset;
			packOffsets = tmpLimit;
			return opened;
		}
		InputStream tmpStream = openResource(midlet.getClass(), name);
		return new DataInputStream(tmpStream);
	}

	private static Image loadImage(String path, int count, int retryIndex, int maxRetry) {
		byte[] tmpFile = loadBytes(path, count);
		Image tmpImage = null;
		// Empty or missing data gives null rather than a decode error.
		tmpImage = (tmpFile != null && tmpFile.length != 0) ? Image.createImage(tmpFile, 0, tmpFile.length) : null;
		return tmpImage;
	}

	private static int readUnsigned(DataInputStream stream, int bytes) {
		try {
			switch (bytes) {
			case 1:
				return stream.readByte() & 0xFF;
			case 2:
				return stream.readShort() & 0xFFFF;
			case 4:
				// Four bytes are returned as a signed int, since no wider type is used. Any other
				// width returns 0 without consuming input.
				return stream.readInt();
			default:
				return 0;
			}
		} catch (Throwable ex) {
			throw _wrapCaughtException(ex);
		}
	}

	/**
	 * The format is an unsigned 16-bit length, then that many elements, each size2 bytes wide,
	 * stored into an array of size1-byte elements (wider values are truncated). Any read failure
	 * returns null; an unknown size1 returns null after consuming nothing but the length.
	 */
	private static Object readPrimitiveArray(DataInputStream stream, int size1, int size2) {
		byte[] tmpUByte = null;
		short[] tmpUShort = null;
		int[] tmpInt = null;
		Object tmpObj = null;
		try {
			int max = readUnsigned(stream, 2);
			switch (size1) {
			case 1:
				tmpUByte = new byte[max];
				tmpObj = tmpUByte;
				break;
			case 2:
				tmpUShort = new short[max];
				tmpObj = tmpUShort;
				break;
			case 4:
				tmpInt = new int[max];
				tmpObj = tmpInt;
				break;
			}
			for (int i = 0; i < max; i++) {
				switch (size1) {
				case 1:
					tmpUByte[i] = (byte) readUnsigned(stream, size2);
					break;
				case 2:
					tmpUShort[i] = (short) readUnsigned(stream, size2);
					break;
				case 4:
					tmpInt[i] = readUnsigned(stream, size2);
					break;
				}
			}
			return tmpObj;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * The format is a 16-bit row count followed by rows in the readPrimitiveArray format; a failed
	 * row is left as null instead of aborting the whole table.
	 */
	private static Object readArray2D(DataInputStream stream, int size1, int size2) {
		byte[][] tmpUByte2D = null;
		short[][] tmpUShort2D = null;
		int[][] tmpInt2D = null;
		Object[] tmpObj2D = null;
		try {
			int max = readUnsigned(stream, 2);
			switch (size1) {
			case 1:
				tmpUByte2D = new byte[max][];
				tmpObj2D = tmpUByte2D;
				break;
			case 2:
				tmpUShort2D = new short[max][];
				tmpObj2D = tmpUShort2D;
				break;
			case 4:
				tmpInt2D = new int[max][];
				tmpObj2D = tmpInt2D;
				break;
			}
			for (int i = 0; i < max; i++) {
				Object tmpObj = readPrimitiveArray(stream, size1, size2);
				switch (size1) {
				case 1:
					tmpUByte2D[i] = (byte[]) tmpObj;
					break;
				case 2:
					tmpUShort2D[i] = (short[]) tmpObj;
					break;
				case 4:
					tmpInt2D[i] = (int[]) tmpObj;
					break;
				}
			}
			return tmpObj2D;
		} catch (Exception ex) {
			return null;
		}
	}
}
