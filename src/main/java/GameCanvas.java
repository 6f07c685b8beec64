import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Nearly all state is static, so it is shared by every instance of this canvas rather than held
 * per object. Only the fields that lack the static modifier, such as drawMode and the key ring
 * counters, belong to a single canvas.
 */
public final class GameCanvas
extends Canvas implements Runnable
{
    private static Font font;
    private static int fontHeight;
    private static long[] timestamps;
    private static int[] velX;
    private static int[] velY;
    private static int[] objectStates;
    private static boolean[] objectActive;
    private static boolean[] objectVisible;
    private static boolean[] objectFlags;
    private static int[] objectFrames;
    private static int[] objectTimers;
    private static int[] objectValues;
    private static int[][] objectParams;
    private static int[][] objectExtra;
    private static boolean slotsLoadedForScreen;
    private static Image splashImage;
    private static Image logoImage;
    private static Image titleImage;
    private static Image menuImage;
    private static Image backgroundImage;
    private static Image panelImage;
    private static Image iconsImage;
    private static Image fontImage;
    private static Image arrowImage;
    private static Image barStripImage;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    private static int nextState;
    private static int previousState;
    private static int menuIndex;
    private static int menuCount;
    private static int menuTop;
    private static int level;
    private static int score;
    private static boolean soundEnabled;
    private static int[] highScores;
    private static boolean vibrationEnabled;
    private static boolean musicEnabled;
    private static String message;
    private static boolean messageVisible;
    private static int[][] tileMap;
    private static int mapWidth;
    private static int mapHeight;
    private static Image[] tileImages;
    private static boolean mapLoaded;
    private static int trailSteps;
    private static int sceneOriginX;
    private static boolean loading;
    private static long loadStartTime;
    private static int loadProgress;
    private static int loadStep;
    private static int loadTotal;
    private static long lastFrameTime;
    private static Image hudImage;
    private static Image lifeImage;
    private static Image digitsImage;
    private static boolean hudDirty;
    private static int lives;
    private static int timeLeft;
    private static int[] frameDurations;
    private static byte[][] animationData;
    private static int animationFrame;
    private static int animationTimer;
    private static Image[] spriteImages;
    private static int[] spriteWidths;
    private static int[] spriteHeights;
    private static int spriteCount;
    private static int activeSprite;
    private static Image shadowImage;
    private static int playerX;
    private static int playerY;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemyTypes;
    private static int[] enemyStates;
    private static int enemyCount;
    private static int playerState;
    private static int playerFrame;
    private static int playerDirection;
    private static int playerSpeed;
    private static int playerHealth;
    private static int playerPower;
    private static int playerTimer;
    private static int bonusCount;
    private static long bonusTime;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int targetX;
    private static int targetY;
    private static int combo;
    private static int multiplier;
    private static int bestCombo;
    private static int stageIndex;
    private static int stageCount;
    private static int worldIndex;
    private static int difficulty;
    private static int elapsedTicks;
    private static int shakeTimer;
    private static int shakeX;
    private static int shakeY;
    private static char[] textChars;
    private static int textLength;
    private static int textPosition;
    private static Image dialogImage;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int[] dialogLines;
    private static int dialogLineCount;
    private static boolean dialogOpen;
    private static long dialogTime;
    private static Image popupImage;
    private static int[] particleVelX;
    private static int[] particleVelY;
    private static int particleCount;
    private static int particleColor;
    private static int fadeLevel;
    private static int fadeStep;
    private static int fadeTarget;
    private static int transitionState;
    private static int transitionTimer;
    private static long transitionStart;
    private static int keyStates;
    private static int pressedKey;
    private static int releasedKey;
    private static boolean keyRepeat;
    private static int[] itemX;
    private static int[] itemY;
    private static int[] itemTimers;
    private static byte[] itemFlags;
    private static int[] bulletY;
    private static int resultsNextState;
    private static int bulletSpeed;
    private static int fireTimer;
    private static int weaponType;
    private static int ammo;
    private static int coins;
    private static int gems;
    private static int keysCollected;
    private static int totalCoins;
    private static int totalGems;
    private static int checkpoint;
    private static int[] unlockedLevels;
    private static int[] levelScores;
    private static int levelTime;
    private static int levelGoal;
    private static int levelResult;
    private static Image[] backgroundLayers;
    private static boolean[][] collisionMap;
    private static int[][] layerData;
    private static int[] layerOffsets;
    private static int[] layerSpeeds;
    private static int[][] pathPoints;
    private static int[][] waypoints;
    private static boolean[] triggerActive;
    private static int[] triggerX;
    private static int[] triggerY;
    private static int[] triggerTypes;
    private static int[][] spawnPoints;
    private static int[][] spawnTimers;
    private static int[][] spawnTypes;
    private static int[][][] frameRects;
    private static int[][][] frameOffsets;
    private static int[][] animationDelays;
    private static int[][] animationLoops;
    private static int[][][] hitBoxes;
    private static int animationCount;
    private static boolean animationsLoaded;
    private static int effectTimer;
    private static int effectType;
    private static int[] effectX;
    private static int[] effectY;
    private static int effectCount;
    private static int[] effectFrames;
    private static boolean gameOver;
    private static boolean levelComplete;
    private static int endTimer;
    private static int endState;
    private static int resultScore;
    private static int resultBonus;
    private static long resultTime;
    private static boolean newRecord;
    private static int recordIndex;
    private static byte[] saveData;
    private static int[] settings;
    private static int[] statistics;
    private static int[] achievements;
    private static int[] levelWidths;
    private static int[] levelHeights;
    private static byte[] levelBuffer;
    private static int[] levelOffsets;
    private static int[][] objectTable;
    private static int[][] enemyTable;
    private static int[][] itemTable;
    private static int[][] triggerTable;
    private static int tableRows;
    private static int tableColumns;
    private static int[] colorTable;
    private static int[] paletteTable;
    private static int paletteIndex;
    private static int colorIndex;
    private static int blinkTimer;
    private static int[] menuItems;
    private static int[] menuOffsets;
    private static int[] menuWidths;
    private static int[] menuStates;
    private static int[] menuActions;
    private static int[] menuStack;
    private static int menuDepth;
    private static int[][] menuLayouts;
    private static char[] inputChars;
    private static int[] inputCodes;
    private static int inputLength;
    private static int inputCursor;
    private static boolean inputActive;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int softKeyWidth;
    private static int softKeyHeight;
    private static Image softKeyImage;
    private static int helpPage;
    private static boolean helpOpen;
    private static int helpPageCount;
    private static boolean aboutOpen;
    private static boolean confirmOpen;
    private static long confirmTime;
    private static Image confirmImage;
    private static int confirmChoice;
    private static int textScroll;
    private static int textScrollMax;
    private static Image scrollBarImage;
    private static int lineHeight;
    private static int lineSpacing;
    private static String[] texts;
    private static int[] textOffsets;
    private static int[] textLengths;
    private static int[] textWidths;
    private static int[] textColors;
    private static long[] textTimes;
    private static char[][] textLines;
    private static char[][] wrappedLines;
    private static boolean textLoaded;
    private static boolean textWrapped;
    private static int language;
    private static boolean languageChosen;
    private static int languageCount;
    private static int tipIndex;
    private static long tipTime;
    private static boolean tipVisible;
    private static boolean tutorialActive;
    private static int tutorialStep;
    private static int[] charWidths;
    private static int[] charOffsets;
    private static int[] charX;
    private static int[] charY;
    private static short[][] glyphData;
    private static byte[][][] packedFrames;
    private static byte[][] packedData;
    private static short[][][] moduleData;
    private static short[][] moduleRects;
    private static Image[] moduleImages;
    private static int moduleCount;
    private static short[][] frameModules;
    private static int frameCount;
    private static int drawX;
    private static int drawY;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int[] clipStack;
    private static DataInputStream resourceStream;
    private static int resourceIndex;
    private static String resourceName;
    private static int resourceSize;
    private static char[] nameChars;
    private static char[][] nameTable;
    private static short[] stringIndices;
    private static boolean[] stringLoaded;
    private static byte[] stringBytes;
    private static short[] stringLengths;
    private static int[] numberDigits;
    private static int numberValue;
    private static int rankIndex;
    private static int rankCount;
    private static int rankScore;
    private static int rankPosition;
    private static int bonusTimer;
    private static int bonusType;
    private static boolean channelsAllocated;
    private static int warningTimer;
    private static boolean warningVisible;
    private static int timerValue;
    private static long timerStart;
    private static int countdown;
    private static int countdownStep;
    private static int countdownMax;
    private static boolean saveDirty;
    private static ByteArrayOutputStream saveStream;
    private static RecordStore recordStore;
    private static boolean saveLoaded;
    private static boolean saveExists;
    private static int volume;
    private static int currentSound;
    private static Player musicPlayer;
    private static Player soundPlayer;
    private static char[][] labels;
    private static StringBuffer stringBuffer;
    private static int randomSeed;
    private static int randomValue;
    private static int randomMin;
    private static int randomMax;
    private static int randomIndex;
    private static Random[] randoms;
    private static int[] randomTable;
    private static int[] shuffleTable;
    private static int shuffleIndex;
    private static int shuffleCount;
    private static Image[] buttonImages;
    private static String[] buttonLabels;
    private static int[][] buttonRects;
    private static int[][] touchRects;
    private static short[] touchX;
    private static short[] touchY;
    private static boolean[] touchDown;
    private static boolean[] touchMoved;
    private static int[][][] touchZones;
    private static int[] touchCodes;
    private static int[] touchStates;
    private static char[] numberChars;
    private static int[] tempValues;
    /**
     * A single static reference is shared by every instance. Assigning a new canvas to it replaces
     * the previous one.
     */
    private static GameCanvas instance;
    private static MainMidlet app;
    private static Display display;
    /**
     * The thread reference is volatile, so a value written by one thread is seen by others without
     * extra locking. Checking it and then acting on it is still two steps, not one atomic
     * operation.
     */
    private static volatile Thread gameThread;
    /**
     * The delay is volatile, so another thread can change it and the loop that reads it will see
     * the new value on its next read.
     */
    private static volatile int returnState;
    private static int queuedNextState = -1;
    private static int frameCounter;
    private static boolean initialized;
    /**
     * The visibility flag is volatile because it can be set from a different thread than the one
     * that reads it.
     */
    private static volatile boolean shownOnScreen;
    private static volatile boolean interrupted;
    private static boolean firstFrame;
    private static int fps;
    private static long fpsTime;
    private static int fpsFrames;
    private static long frameStart;
    private static long frameEnd;
    /**
     * The paint hand-off flags are volatile so that each thread sees the other's writes. Volatile
     * does not make a read followed by a write atomic.
     */
    private static volatile boolean repaintPending;
    private static volatile boolean paintDone;
    private static Graphics bufferGraphics;
    private static int bufferWidth;
    private static int bufferHeight;
    private static Image bufferImage;
    private static boolean useBuffer;
    /**
     * Pointer coordinates, the press state and the timestamps are each volatile. A reader can
     * still see values from two different events mixed together, because the group is not updated
     * atomically.
     */
    private static volatile int pointerX;
    private static volatile int pointerY;
    private static volatile int pointerStartX;
    private static volatile int pointerStartY;
    private static volatile boolean pointerDown;
    private static volatile long pointerPressTime;
    private static volatile long pointerReleaseTime;
    private static boolean hasPointer;
    private static int orientation;
    private static String[] stringTable;
    private static byte[] data;
    /**
     * This field is per instance and starts at 0 for every new canvas.
     */
    private int drawMode = 0;
    private int canvasWidth;
    private static long baseTime;
    private static MainMidlet midlet;
    private Image offscreenImage;
    /**
     * This field is per instance and starts at 2. It is a byte, so any value stored here must fit
     * in the range -128 to 127.
     */
    private byte displayMode = 2;
    /**
     * This 256-byte array is final, so the field always refers to the same array, although its
     * contents can change. If keyHead and keyTail are used as indices into it, they must stay
     * between 0 and 255. Masking a counter with 0xFF keeps it in that range, for example (255 + 1)
     * & 0xFF gives 0.
     */
    private final byte[] keyBuffer = new byte[256];
    /**
     * The count, head and tail are plain ints that are neither volatile nor synchronized. If
     * different threads write them, nothing in these declarations makes those writes visible to
     * each other.
     */
    private int keyCount;
    private int keyHead;
    private int keyTail;
    private int lastKeyCode;
    private int lastGameAction;
    private int repeatCount;
    private int repeatDelay;
    private long lastKeyTime;
    private int canvasHeight;
    private byte[] byteBuffer;
    private int[] pixelBuffer;
    /**
     * This counter is static and shared across all instances, not tracked per object.
     */
    private static int instanceCount;
    /**
     * These static values start out fixed by their initializers. magicInt0 and magicInt16 hold the
     * same number, and magicLong1 equals magicInt12. If one value of such a pair is edited, the
     * other does not change with it.
     */
    private static int magicInt0 = 1181748058;
    private static long magicLong1 = 19526;
    private static int magicInt2 = -598366446;
    private static long magicLong3 = 333655046;
    private static int magicInt4 = -2125584492;
    private static long magicLong5 = 1788025160;
    private static int magicInt6 = 1333439271;
    private static long magicLong7 = 3172577;
    private static int magicInt8 = -1256792633;
    private static long magicLong9 = -1671684058;
    private static int magicInt10 = 183730398;
    private static long magicLong11 = -956485776;
    private static int magicInt12 = 19526;
    private static long magicLong13 = 456141970;
    private static int magicInt14 = 987902690;
    private static long magicLong15 = -779149751;
    private static int magicInt16 = 1181748058;
    private static long magicLong17 = -1634563036;
    private static int magicInt18 = -1620181059;
    private static long magicLong19 = 1955452754;


   private static Image barRightImage;
   private static Image barLeftImage;
   private static Image barRightOverlayImage;
   private static Image barLeftOverlayImage;
   private static Image barHeaderImage;
   private static Image barFullImage;
   private static Image meterFillImage;
   private static Image meterFrameImage;
   private static Image progressTopImage;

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
   private static int stripTileWidth;
   private static int stripHeight;
   private static int barMaxWidth;
   private static int barFillWidth;

   private static int[][] curveKeys;
   private static int[][] curveValues;
   private static int baseX;
   private static int launchValue;
   private static int cursorCol;
   private static int aimAngle;
   private static int[] sceneObjectX;
   private static int[] cameraOffsets;
   private static int[] sceneObjectLayers;
   private static int[] layerDepths;
   private static short[][] frameLayers;
   private static int barPercent;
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
   private static int[] animUpdateCount;
   private static int[] animElapsed;
   private static int[] animSteps;
   private static int[] animDuration;
   private static int[] animRepeats;
   private static int[] animDelta;
   private static boolean[] animDone;
   private static boolean[] animPingPong;
   private static boolean[] animFinishRequested;
   private static int[] animFrom;
   private static int[] animTo;
   private static int[] animValue;

   private static int phase;
   private static volatile int gameState;

   private static Graphics graphics;

   private int sessionB;

   private static void handleFrameEvent(int index, int frame, int event) {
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
                  // The first ratio peaks at 100 when launchValue is 1024 and falls linearly, e.g.
                  // launchValue 512 gives 100 - 512 * 100 / 1024 = 50. The second maps cursorCol onto
                  // 20 + (cursorCol + 8) * 80 / 720, e.g. 712 gives 100.
                  beginResults(36, 5, 6, 100 - absValue(1024 - launchValue) * 100 / 1024, 20 + (cursorCol + 8) * 80 / 720);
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
               // Only this window of cursorCol and launchValue advances to frame 9; anything else
               // takes the screen-change path below.
               if(cursorCol > 200 && launchValue > 944 && launchValue <= 1104) {
                  setInstanceFrame(index, 9);
               } else {
                  setInstanceFrame(0, 4);
                  if(extraOptionEnabled) {
                     setPendingState(17, false);
                  } else {
                     beginResults(36, 5, 6, 100 - absValue(1024 - launchValue) * 100 / 1024, (cursorCol + 8) * 80 / 720);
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
                  // sceneObjectX[0] so they stay aligned.
                  int shift = unscaleCoord(true, baseWidths[4], layerDepths[sceneObjectLayers[0]]) >> 2;
                  baseX -= shift;
                  sceneObjectX[0] -= shift;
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
                  setScrollX(sceneObjectX[0] + 640);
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

            if(extraOptionEnabled) {
               setPendingState(29, false);
            } else {
               beginResults(38, 12, 11, average(0), average(1));
            }
            resetKeys();
            break;
         }
         case 2:
            if(event == -1 && frame != 0) {
               setInstanceFrame(index, 0);
               setPartsVisible(index, 32, true);
            }
            break;
         default:
            if(event == -1 && (frame == 9 || frame == 10) && (getVisibleParts(index) & 1) != 0) {
               setPartsVisible(index, 13, false);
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
      loadPalette(loadImage(path, entry << 1, 0, 0), openStream(path, (entry << 1) + 1));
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
      animFrom[slot] = from;
      animValue[slot] = from;
      animTo[slot] = to;
      animDone[slot] = animFinishRequested[slot] = false;
      animDuration[slot] = duration;
      animSteps[slot] = steps;
      animUpdateCount[slot] = 0;
      animRepeats[slot] = repeats;
      animPingPong[slot] = pingPong;
      // In step mode the per-step delta is truncated, e.g. 0 to 10 in 3 steps moves 3 per step.
      // The last step still lands on exactly `to`, because completion snaps to animTo.
      animDelta[slot] = steps > 0?(to - from) / steps:to - from;
   }

   /**
    * Each call counts one update. If finishAnimation marked the slot, it completes immediately.
    */
   private static int updateAnimation(int slot) {
      ++animUpdateCount[slot];
      if(animFinishRequested[slot]) {
         animDone[slot] = true;
      } else {
         long now;
         if(animSteps[slot] > 0) {
            animValue[slot] += animDelta[slot];
            animDone[slot] = animUpdateCount[slot] >= animSteps[slot];
         } else {
            // In time mode, elapsed time is clamped at 0 in case the clock reads earlier than the
            // start. The duration must be non-zero here, since it is the divisor.
            now = currentTime();
            animElapsed[slot] = (int)(now - timers[slot]);
            if(animElapsed[slot] < 0) {
               animElapsed[slot] = 0;
            }

            animDone[slot] = animElapsed[slot] >= animDuration[slot];
            // Linear in elapsed time, e.g. from 0 to 100 over 500 ms at 250 ms gives 0 + 250 * 100
            // / 500 = 50.
            animValue[slot] = animFrom[slot] + animElapsed[slot] * animDelta[slot] / animDuration[slot];
         }
      }

      if(animDone[slot]) {
         animValue[slot] = animTo[slot];
         int repeats;
         // Only multi-repeat or endless animations restart; a single run stays at its end value.
         // Ping-pong swaps the end points so the next run plays backwards.
         if((repeats = animRepeats[slot]) > 1 || repeats == -1) {
            int from = animFrom[slot];
            int to = animTo[slot];
            if(repeats > 1) {
               --repeats;
            }

            if(animPingPong[slot]) {
               to = animFrom[slot];
               from = animTo[slot];
            }

            startAnimation(slot, from, to, animDuration[slot], animSteps[slot], repeats, animPingPong[slot]);
         }
      }

      return animValue[slot];
   }

   /**
    * The slot argument is not used; this always drives slot 1. It takes the time from the caller
    * and does not clamp a negative elapsed value the way updateAnimation does.
    */
   private static int updateAnimationAt(int slot, long now) {
      if(animSteps[1] > 0) {
         return updateAnimation(1);
      } else {
         ++animUpdateCount[1];
         animElapsed[1] = (int)(now - timers[1]);
         animValue[1] = animFrom[1] + animElapsed[1] * animDelta[1] / animDuration[1];
         animDone[1] = animElapsed[1] >= animDuration[1];
         if(animDone[1]) {
            animValue[1] = animTo[1];
            int repeats;
            if((repeats = animRepeats[1]) > 1 || repeats == -1) {
               int from = animFrom[1];
               int to = animTo[1];
               if(repeats > 1) {
                  --repeats;
               }

               if(animPingPong[1]) {
                  to = animFrom[1];
                  from = animTo[1];
               }

               startAnimation(1, from, to, animDuration[1], animSteps[1], repeats, animPingPong[1]);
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
    * Clearing the repeats stops any restart, and the animFinishRequested flag makes the next update report
    * completion and snap to the end value.
    */
   private static void finishAnimation(int slot) {
      ++animUpdateCount[slot];
      animRepeats[slot] = 0;
      animFinishRequested[slot] = true;
      if(animSteps[slot] > 0) {
         animElapsed[slot] = (int)(currentTime() - timers[slot]);
         // Elapsed time past 60000 ms is folded back by moving the start time forward by the same
         // amount.
         if(animElapsed[slot] > 60000) {
            animElapsed[slot] -= 60000;
            timers[slot] += 60000L;
         }

         animUpdateCount[slot] = animSteps[slot] - 1;
      } else {
         animElapsed[slot] = animDuration[slot];
      }

   }

   private static void initCurves(int count) {
      curveKeys = new int[count][];
      curveValues = new int[count][];
   }

   private static void setCurve(int curve, int[] keys, int[] values) {
      curveKeys[curve] = keys;
      curveValues[curve] = values;
   }

   // Piecewise-linear interpolation of a curve at x, clamped to its end points
   private static int evaluateCurve(int curve, int x) {
      int[] keys = curveKeys[curve];
      int[] values = curveValues[curve];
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
      // These images are always dropped; the animation tables only go when slotsLoadedForScreen is set.
      barLeftImage = barRightOverlayImage = barLeftOverlayImage = barHeaderImage = barStripImage = barFullImage = meterFillImage = barRightImage = meterFrameImage = null;
      if(slotsLoadedForScreen) {
         animImages = null;
         bannerOffsets = baseWidths = null;
         collectGarbage();
         // slotsLoadedForScreen means the slots were loaded for this screen alone; a later visit that finds a
         // round's slots loaded (from the pause menu) must leave them.
         slotsLoadedForScreen = false;
      }

      progressTopImage = null;
      System.gc();
   }

   // Moves the bar percentage toward target by step (negative step jumps); true once reached
   private static boolean setBarValue(int target, int step) {
      boolean reached = true;
      if(step < 0) {
         barPercent = target;
         reached = true;
      } else if(barPercent < target) {
         if(barPercent + step <= target) {
            barPercent += step;
            reached = false;
         } else {
            barPercent = target;
         }
      } else if(barPercent > target) {
         if(barPercent - step >= target) {
            barPercent -= step;
            reached = false;
         } else {
            barPercent = target;
         }
      }

      // Fill width scales linearly with the percentage, e.g. barMaxWidth 200 at barPercent 50 gives
      // 100. The bar is centred, so with a 240-wide screen and padding 4, barLeft = (240 - 100 >>
      // 1) - 4 = 66 and barRight = 66 + 100 + 4 = 170.
      barFillWidth = barMaxWidth * barPercent / 100;
      barLeft = (screenWidth - barFillWidth >> 1) - barPadding;
      barRight = barLeft + barFillWidth + barPadding;
      return reached;
   }

   private static void drawRecordsProgress() {
      // Nothing is drawn until the HUD images are loaded.
      if(barRightImage != null) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(2589147);
         graphics.fillRect(0, 0, screenWidth, barTop + barRightImage.getHeight());
         graphics.drawImage(progressTopImage, screenWidth - progressTopImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
         drawSprite(graphics, 2, screenWidth >> 1, 3 + progressTopImage.getHeight() + bannerOffsets[2]);
         graphics.setColor(10518860);
         graphics.fillRect(0, barTop + barRightImage.getHeight(), screenWidth, screenHeight - (barTop + barRightImage.getHeight()));
         graphics.setColor(0);
         graphics.fillRect(0, barTop + barRightImage.getHeight(), screenWidth, 2);
         // Up to 95 percent the two-part bar is drawn; the strip appears only above 20 and the end
         // pieces only up to 40. Above 95 the finished layout is drawn instead.
         if(barPercent <= 95) {
            if(barPercent > 20) {
               int stripY = barHeaderY + (barHeaderImage.getHeight() >> 2);
               int overlap = stripTileWidth / 3 + 15;

               // The strip is tiled one stripTileWidth-wide clip at a time. The two end pieces below
               // are each clipped to their own half of the screen so they cannot overlap across
               // the centre.
               for(int x = barLeft + barPadding - overlap + (stripTileWidth << 1); x < barRight + overlap - (stripTileWidth << 1); x += stripTileWidth) {
                  graphics.setClip(x, stripY, stripTileWidth, stripHeight);
                  graphics.drawImage(barStripImage, x - stripTileWidth, stripY, Graphics.TOP | Graphics.LEFT);
               }

               graphics.setClip(barLeft + barPadding - overlap, stripY, stripTileWidth << 1, stripHeight);
               graphics.clipRect(0, 0, screenWidth >> 1, screenHeight);
               graphics.drawImage(barStripImage, barLeft + barPadding - overlap, stripY, Graphics.TOP | Graphics.LEFT);
               graphics.setClip(barRight - (stripTileWidth << 1) + overlap, stripY, stripTileWidth << 1, stripHeight);
               graphics.clipRect(screenWidth >> 1, 0, screenWidth >> 1, screenHeight);
               graphics.drawImage(barStripImage, barRight - (stripTileWidth << 1) - stripTileWidth + overlap, stripY, Graphics.TOP | Graphics.LEFT);
               graphics.setClip(0, 0, screenWidth, screenHeight);
               graphics.drawImage(barHeaderImage, barHeaderX, barHeaderY, Graphics.TOP | Graphics.LEFT);
            }

            graphics.drawImage(barLeftImage, barLeft, barY, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(barRightImage, barRight, barTop, Graphics.TOP | Graphics.LEFT);
            if(barPercent <= 40) {
               graphics.drawImage(barLeftOverlayImage, barLeft + 3, barY, Graphics.TOP | Graphics.LEFT);
               graphics.drawImage(barRightOverlayImage, barRight - (barRightImage.getWidth() >> 4), barTop, Graphics.TOP | Graphics.LEFT);
            }
         } else {
            graphics.drawImage(barRightImage, barHeaderX + barRightImage.getWidth(), barTop, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(barFullImage, barHeaderX, barTop + barRightImage.getWidth() / 3, Graphics.TOP | Graphics.LEFT);
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
         int meterX = screenWidth - meterFrameImage.getWidth() >> 1;
         int meterY = screenHeight - (meterFrameImage.getHeight() << 2) / 3;
         graphics.drawImage(meterFrameImage, meterX, meterY, Graphics.TOP | Graphics.LEFT);
         // The meter overlay is clipped to the same percentage as the bar, e.g. a 60-wide image at
         // 50 shows 30 pixels.
         graphics.setClip(meterX, meterY, meterFrameImage.getWidth() * barPercent / 100, meterFrameImage.getHeight());
         graphics.drawImage(meterFillImage, meterX, meterY, Graphics.TOP | Graphics.LEFT);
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




  // Animation channels
  private static int[] animFromValues;
  private static int[] animToValues;
  private static int[] animFlags;
  private static int[] animDelays;
  private static boolean[] animLooping;
  private static boolean[] animActive;
  private static int[] animMinValues;
  private static int[] animMaxValues;

  // Curve point tables
  private static boolean reloadMenuGraphics;

  // Images
  private static Image skyImage;
  private static Image groundImage;
  private static Image frameImage;
  private static Image barImage;

  // Screen metrics

  private static boolean stageGraphicsFreed;
  private static boolean menuShown;
  private static String moreGamesUrl;
  private static boolean openUrlOnExit;

  // Power meter

  // Menu and round progress
  private static int menuSelection;
  private static boolean continuing;
  private static int resumeState = -1;
  private static long pauseStartTime;
  private static boolean trailVisible;
  private static int trailOrigin;
  private static int stateAfterFade;
  private static int currentMusic;

  // Loading tables for "/TMC.bin"
  private static int[] tmcImageKeys;
  private static int[] tmcPartKeys;
  private static int[] tmcImageData;
  private static int[] tmcPartData;

  // Flight
  private static int startX;
  private static int phaseTime;
  private static int bounceX;

  // Loading tables for "/TOK.bin"
  private static int[] tokImageKeys;
  private static int[] tokPartKeys;
  private static int[] tokImageData;
  private static int[] tokPartData;

  // Obstacles and bouncing
  private static int[] obstacleStrength;
  private static int hitDamage;
  private static int baseY;
  private static int lastBounceValue;
  private static int lastX;
  private static int lastY;
  private static Image[] particleImages;
  private static int particleLayer;
  private static int trailCount;

  // Menu graphics
  private static Image menuTopImage;
  private static int menuTopImageWidth;
  private static int menuTopImageHeight;

  private static boolean soundRequested;
  private static StringBuffer textBuffer;

  // State machine
  private static int pendingState;
  private static int queuedState;
  private static boolean exitRequested;
  private static boolean introActive;
  private static volatile boolean running;

  // Key input
  private static volatile long keyPressTime;
  private static volatile long keyReleaseTime;
  private int canvasFlags;

  /**
   * Advances the state machine by one frame; delta is the frame time in milliseconds passed on to
   * instance and channel updates. Returns early when a state is fully handled and breaks where it
   * only needs to fall out of the switch.
   */
  private static void runState(int delta) {
    // A pause key pressed during play opens the menu and remembers the state to resume
    switch (lastKey) {
      case 11:
        switch (gameState) {
          case 9:
          case 10:
          case 11:
          case 12:
          case 13:
          case 14:
          case 16:
          case 17:
          case 19:
          case 20:
          case 21:
          case 22:
          case 24:
          case 26:
          case 27:
          case 28:
          case 29:
            {
              // The paused state is kept so the menu's resume item can restore it, and so the menu
              // shows that item while a round is in progress.
              resumeState = gameState;
              // The pause start is recorded so every timer can later be shifted forward by the
              // time spent in the menu.
              pauseStartTime = currentTime();
              setPendingState(7, false);
              resetKeys();
              setGameActive(false);
              return;
            }
          default:
            break;
        }
        break;
      default:
        break;
    }
    switch (gameState) {
      case 5:
        {
          int previousValue = animValue[1];
          int value = updateAnimation(1);
          // The intro ends on the first frame the channel moves off 0, either because it reached 1
          // or because a key cut it short.
          if (previousValue == 0 && (value == 1 || keyHit)) {
            runSubScreen(2, 5);
            setSceneImage(loadImage("/s", -1, 0, 0), -16777077);
            menuTopImageWidth = (menuTopImage = loadImage("/g", -1, 0, 0)).getWidth();
            menuTopImageHeight = menuTopImage.getHeight();
            menuShown = true;
            runSubScreen(1, 5);
            fillColor = -16777077;
            // Sound is on only when the yes/no prompt returns 0, the first choice; the requested
            // and active flags start equal.
            soundRequested = soundEnabled = askYesNo(resolveText(47), null) == 0;
            currentMusic = -1;
            setMusicMode(0);
            playSound(17);
            introActive = false;
            // The channel is restarted as a one-second timer; the menu follows when it finishes or
            // on a key press.
            startAnimation(1, 1, 1000, 1000, 0, 0, false);
            resetKeys();
          }
          if (!animDone[1] && !keyHit) {
            break;
          }
          setPendingState(7, false);
          return;
        }
      case 7:
        {
          setMusicMode(0);
          int reloaded = 0;
          // The menu graphics are dropped whenever a round resumes, so they are loaded again here;
          // reloaded makes the resume path swap the screen back.
          if (backgroundImage == null) {
            runSubScreen(2, gameState);
            menuTopImageWidth = (menuTopImage = loadImage("/g", -1, 0, 0)).getWidth();
            menuTopImageHeight = menuTopImage.getHeight();
            setSceneImage(loadImage("/s", -1, 0, 0), -16776961);
            reloaded = 1;
            runSubScreen(1, 5);
          }
          int showMenu = 1;
          while (showMenu != 0) {
            showMenu = 0;
            resetMenu(0);
            setMenuTitle(resolveText(19));
            int previousSelection = menuSelection;
            // The resume item appears when a saved game record exists or a round is paused, and it
            // becomes the default selection.
            if (hasRecord("gamegdd") || resumeState != -1) {
              menuSelection = 15;
              addMenuItem(15, resolveText(15), menuSelection == 15);
            }
            addMenuItem(20, resolveText(20), menuSelection == 20);
            addMenuItem(27, resolveText(27), menuSelection == 27);
            addMenuItem(26, resolveText(26), menuSelection == 26);
            // The more-games item is shown only when a non-empty URL is set.
            if (moreGamesUrl != null && moreGamesUrl.length() > 0) {
              addMenuItem(17, resolveText(17), menuSelection == 17);
            }
            addMenuItem(29, resolveText(29), menuSelection == 29);
            addMenuItem(28, resolveText(28), menuSelection == 28);
            addMenuItem(18, resolveText(18), menuSelection == 18);
            addMenuItem(13, resolveText(13), menuSelection == 13);
            addMenuItem(16, resolveText(16), menuSelection == 16);
            int choice;
            // The chosen item also becomes the highlighted item the next time the menu is drawn.
            menuSelection = choice = runMenu(-1);
            switch (choice) {
              case 13:
                {
                  clearBuffer();
                  appendText(52, false);
                  // The version goes in before formatMarkup measures the colour runs, so the last
                  // run covers all of it (the call below then finds no placeholder left).
                  replacePlaceholders(0, readProperty("MIDlet-Version"));
                  char[] formatted = formatMarkup(textBuffer.toString().toCharArray());
                  textBuffer.setLength(0);
                  textBuffer.append(formatted);
                  replacePlaceholders(0, readProperty("MIDlet-Version"));
                  messageKey = 11;
                  // Shows the text dialog with a 15000 ms limit; messageKey is set only around
                  // this call and reset to -999 afterwards.
                  showMessage(-2, 15000, -2080374784);
                  messageKey = -999;
                  // Formatting an empty text clears whatever the dialog had left formatted.
                  formatMarkup("".toCharArray());
                  showMenu = 1;
                  continue;
                }
              case 15:
                // The previous highlight is restored so the menu reopens on the same item after a
                // resume or a new round.
                menuSelection = previousSelection;
                if (resumeState != -1) {
                  int reloadedStage = 0;
                  // If stage graphics were freed while paused, the stage is rebuilt with the same
                  // mask its loading state uses: 8 to 17 for the first stage, 18 to 24 for the
                  // second, 25 to 29 for the third. Each load runs 15 steps, the same count the
                  // loading states use.
                  if (stageGraphicsFreed) {
                    if (resumeState >= 8 && resumeState < 18) {
                      beginLoading(4095);
                      for (int step = 0; step < 15; step++) {
                        loadStep();
                      }
                      reloadedStage = 1;
                    } else if (resumeState >= 18 && resumeState < 25) {
                      beginLoading(14589);
                      for (int step = 0; step < 15; step++) {
                        loadStep();
                      }
                      reloadedStage = 1;
                    } else if (resumeState >= 25 && resumeState < 30) {
                      beginLoading(12543);
                      for (int step = 0; step < 15; step++) {
                        loadStep();
                      }
                      reloadedStage = 1;
                    }
                    stageGraphicsFreed = false;
                  }
                  // The screen is swapped only when something was reloaded; the menu background is
                  // dropped and collected to free memory for play.
                  if (reloaded != 0 || reloadedStage != 0) {
                    runSubScreen(2, 5);
                    setMusicMode(1);
                    backgroundImage = null;
                    System.gc();
                    runSubScreen(1, resumeState);
                  }
                  // The state is set directly rather than queued, so pending and queued changes
                  // are cleared to keep a stale transition from overriding the resume.
                  gameState = resumeState;
                  queuedState = -1;
                  queuedNextState = -1;
                  resumeState = -1;
                  // Example: paused at 10000 ms and resumed at 13500 ms, so pausedFor is 3500 and
                  // every channel start moves 3500 ms later, keeping its progress where it
                  // stopped.
                  int pausedFor = (int) (currentTime() - pauseStartTime);
                  // Shift all timers by the time spent in the menu
                  if (timers != null) {
                    for (int index = 0; index < timers.length; index++) {
                      timers[index] += (long) pausedFor;
                    }
                  }
                  // The flight and cutscene phase clock is shifted the same way as the channels.
                  lastSaveTime += (long) pausedFor;
                  markFrameStart();
                  resetKeys();
                  continue;
                }
                // With no paused round, the resume item continues the saved game by going to the
                // per-player dispatch state.
                loadSettings();
                setMusicMode(1);
                setPendingState(33, false);
                continue;
              case 16:
                // Exit leaves the switch and reaches the confirmation prompt below.
                break;
              case 17:
                // More games also asks for exit confirmation; the URL is opened only if the exit
                // is confirmed, and the flag is cleared if it is not.
                openUrlOnExit = true;
                break;
              case 18:
                {
                  clearBuffer();
                  appendText(40, false);
                  // The inline markers wrap each label and value pair for formatMarkup; the double
                  // backslash separates the entries.
                  textBuffer.append("~^1");
                  appendText(37, false);
                  textBuffer.append("^0\\\\");
                  appendText(41, false);
                  textBuffer.append("~^1");
                  appendText(36, false);
                  textBuffer.append("^0\\\\");
                  appendText(39, false);
                  textBuffer.append("~^1");
                  appendText(38, false);
                  textBuffer.append("^0\\\\");
                  appendText(42, false);
                  char[] formatted = formatMarkup(textBuffer.toString().toCharArray());
                  textBuffer.setLength(0);
                  textBuffer.append(formatted);
                  messageKey = 11;
                  showMessage(-2, 15000, -2080374784);
                  messageKey = -999;
                  formatMarkup("".toCharArray());
                  showMenu = 1;
                  continue;
                }
              case 20:
                // A new game starts at once when there is nothing to lose; otherwise it needs the
                // overwrite prompt to return 0.
                if (!hasRecord("gamegdd") && resumeState == -1 || askYesNo(resolveText(44), null) == 0) {
                  resumeState = -1;
                  deleteSettings();
                  // A new game always begins with one player and no continuation.
                  playerCount = 1;
                  continuing = false;
                  savePrefs();
                  setMusicMode(1);
                  setPendingState(32, false);
                  showMenu = 0;
                  continue;
                }
                showMenu = 1;
                continue;
              case 26:
                showMenu = runMultiplayerMenu() ? 0 : 1;
                continue;
              case 27:
                {
                  resetMenu(0);
                  setMenuTitle(resolveText(27));
                  // Event items carry the negated target state (18, 8 or 25), so a negative result
                  // starts that event directly, while 14 is the back item.
                  addMenuItem(-18, resolveText(37), true);
                  addMenuItem(-8, resolveText(36), false);
                  addMenuItem(-25, resolveText(38), false);
                  addMenuItem(14, resolveText(14), false);
                  int mode = runMenu(14);
                  showMenu = 1;
                  // Training an event discards any saved or paused game, so it needs the same
                  // overwrite confirmation as a new game.
                  if (mode < 0 && (!hasRecord("gamegdd") && resumeState == -1 || askYesNo(resolveText(44), null) == 0)) {
                    releaseChannels();
                    deleteSettings();
                    savePrefs();
                    // After a single event, play returns to the menu (7) and does not move on to
                    // the next player.
                    resultsNextState = 7;
                    currentPlayer = -1;
                    eventIndex = -1;
                    resumeState = -1;
                    setPendingState(-mode, false);
                    setMusicMode(1);
                    startTraining();
                    showMenu = 0;
                  }
                  continue;
                }
              case 28:
                runSubScreen(2, 5);
                totalProgress = baseProgress;
                setPendingState(34, false);
                // The record screen swaps out the menu, so a flag tells state 34 to load the menu
                // graphics again on the way back.
                reloadMenuGraphics = true;
                showMenu = 0;
                continue;
              case 29:
                {
                  int option = 0;
                  // Options stay open until the back item returns -1; the records reset runs only
                  // after its own prompt is confirmed.
                  while (option >= 0) {
                    resetMenu(0);
                    setMenuTitle(resolveText(29));
                    addToggleItem(31, resolveText(31), false, 2, false);
                    addToggleItem(33, resolveText(33), false, 1, false);
                    addSliderItem(35, resolveText(35), 0, 100, 0, 1, false, false);
                    // The slider is usable only while music or sound is on, as the toggles keep it.
                    setItemEnabled(35, soundRequested || soundEnabled);
                    addToggleItem(30, resolveText(30), false, 3, false);
                    addMenuItem(32, resolveText(32), option == 32);
                    addMenuItem(-1, resolveText(14), false);
                    if ((option = runMenu(-1)) == 32 && askYesNo(resolveText(45), null) == 0) {
                      savePrefs();
                      resetScores();
                    }
                  }
                  // Preferences are saved once on leaving the options menu, whatever was changed.
                  savePrefs();
                  showMenu = 1;
                  continue;
                }
              default:
                // Any other result just redraws the menu.
                continue;
            }
            // Exit confirmation, reached by items 16 and 17
            if (askYesNo(resolveText(43), null) == 0) {
              runSubScreen(2, 5);
              // Exit is requested here; the loop then ends because showMenu stays 0.
              quit();
              exitRequested = true;
              continue;
            }
            openUrlOnExit = false;
            showMenu = 1;
          }
          // The menu graphics are released when the menu is left, so later states can use the
          // memory.
          menuTopImage = null;
          backgroundImage = null;
          return;
        }
      case 8:
        {
          int step;
          // Loading is spread across frames with channel 1 as the step counter: step 0 sets up,
          // steps 1 to 15 run loader steps, then one step per image, then the parts are loaded in
          // pairs, and the step after that finishes the scene.
          if ((step = animValue[1]) == 0) {
            loading = true;
            // The loading total (setup, 15 slot steps, the sheets, the part pairs, the last step)
            // is known only from the tables, so it is set here and channel 1 restarted on it as
            // state 8's setup does.
            cursorRow = 16 + tmcImageData.length + tmcPartData.length / 2;
            startAnimation(1, 0, cursorRow, -1, cursorRow, 1, false);
            beginLoading(4095);
            initTables(12, 10, 10, 10);
          } else if (step <= 15) {
            loadStep();
          } else if (step > 15 && step <= 15 + tmcImageData.length) {
            loadBinImage(tmcImageKeys, tmcImageData, step - 15 - 1);
          } else if (step <= 15 + tmcImageData.length || step > 15 + tmcImageData.length + tmcPartData.length / 2) {
            finishLoading();
            int[] instances;
            (instances = new int[10])[8] = createInstance(4, null, 0, 0);
            instances[4] = createInstance(6, null, 0, 0);
            instances[9] = createInstance(2, null, 0, 0);
            instances[5] = createInstance(11, null, 0, 0);
            loadLevel("/TMC.bin", instances);
            (frameImages = new Image[4])[0] = loadImage("/p1", -1, 0, 0);
            frameImages[1] = loadImage("/p2", -1, 0, 0);
            frameImages[2] = loadImage("/c0", -1, 0, 0);
            frameImages[3] = loadImage("/c1", -1, 0, 0);
            (particleImages = new Image[4])[0] = loadImage("/prt.bin", 3, 0, 0);
            particleImages[1] = loadImage("/prt.bin", 5, 0, 0);
            particleImages[2] = loadImage("/prt.bin", 4, 0, 0);
            particleImages[3] = loadImage("/prt.bin", 2, 0, 0);
            initCurves(33);
            // Curves 7 to 16 share X table 27 with Y tables 25 to 34; curves 17 to 19 use Y tables
            // 16 to 18; curves 20 to 29 use Y tables 35 to 44; curves 30 to 32 use Y tables 21 to
            // 23. All four groups share X table 27.
            for (int index = 0; index < 10; index++) {
              setCurve(index + 7, animTable[27], animTable[index + 25]);
            }
            for (int index = 0; index < 3; index++) {
              setCurve(index + 7 + 10, animTable[27], animTable[index + 16]);
            }
            for (int index = 0; index < 10; index++) {
              setCurve(index + 7 + 13, animTable[27], animTable[index + 35]);
            }
            for (int index = 0; index < 3; index++) {
              setCurve(index + 7 + 23, animTable[27], animTable[index + 21]);
            }
            initChannel(5, 7, 13);
            particleLayer = 2;
            // Curves 0, 1, 2, 3 and 6 are used below as the flight path, the power level, the
            // power scale, the ground profile and the bounce arc.
            setCurve(0, animTable[0], animTable[1]);
            setCurve(1, animTable[2], animTable[3]);
            setCurve(2, animTable[6], animTable[7]);
            setCurve(3, animTable[4], animTable[5]);
            setCurve(6, animTable[8], animTable[9]);
            loadSoundSet(73743);
            loading = false;
            setPendingState(9, false);
          } else {
            int index = step - (15 + tmcImageData.length) - 1;
            loadBinData(tmcPartKeys, tmcPartData, index);
          }
          updateAnimation(1);
          return;
        }
      case 9:
        // Skips the intro pan. Because of operator precedence, key 9 skips even without a pending
        // flag, while key 11 needs one.
        if (keyHit && lastKey == 11 || lastKey == 9) {
          finishAnimation(4);
          finishAnimation(5);
        }
        // Once the pan finishes, the run-up state follows; until then channels 4 and 5 drive the
        // camera.
        if (animDone[4]) {
          setPendingState(10, false);
        } else {
          setScrollX(updateAnimation(4));
          setBaseY(updateAnimation(5));
        }
        updateInstance(0, 50);
        return;
      case 10:
      case 11:
        {
          int frameDelta = delta;
          // State 10 only shows the meter filling; action key 9 jumps it to the end, and any other
          // key is thrown away.
          if (gameState == 10) {
            animPhase = updateAnimation(1);
            if (keyHit) {
              if (lastKey == 9) {
                finishAnimation(1);
              }
              resetKeys();
            }
            if (animDone[1]) {
              setPendingState(11, false);
            }
            break;
          }
          int tapped = 0;
          if (keyHit) {
            if (lastKey == 9) {
              playSound(0);
              tapped = 1;
              int angle;
              int quadrant;
              // The meter angle runs 0 to 359 and is folded into one of four 90 degree quadrants;
              // the tap is sampled at its press time, not the current frame.
              if ((angle = updateAnimationAt(1, keyPressTime)) >= 270) {
                quadrant = 3;
                angle -= 270;
              } else if (angle >= 180) {
                quadrant = 2;
                angle -= 180;
              } else if (angle >= 90) {
                quadrant = 1;
                angle -= 90;
              } else {
                quadrant = 0;
              }
              // Distance from the middle of the quadrant decides the gain
              int offset;
              if ((offset = angle - 45) < 0) {
                offset = -offset;
              }
              // Example: a tap at 45 degrees in the quadrant gives offset 0, a full gain of 90 and
              // the first colour; a tap at 0 or 90 gives offset 45, gain 0 and the last colour.
              colors[quadrant] = blendColorsByPhase(-7278960, -256, -65536, offset * 100 / 45);
              // Subtraction binds tighter than the shift, so this is (45 - offset) * 2, which runs
              // from 0 to 90.
              int gain = 45 - offset << 1;
              int oldPower = bonus;
              int newPower = bonus += gain;
              // Crossing 200 power switches instance 3 to frame 7 once; state 12 sets frame 10
              // when power falls back below 200.
              if (oldPower < 200 && newPower >= 200) {
                setInstanceFrame(3, 7);
              }
              if (oldPower != newPower) {
                int scale;
                // Each 100 power shrinks the instances more: 100, 80, 66, 50, and 33 from 400 up.
                // The scale is passed negated.
                switch (newPower / 100) {
                  case 0:
                    scale = 100;
                    break;
                  case 1:
                    scale = 80;
                    break;
                  case 2:
                    scale = 66;
                    break;
                  case 3:
                    scale = 50;
                    break;
                  default:
                    scale = 33;
                    break;
                }
                setInstanceScale(3, -scale);
                setInstanceScale(2, -scale);
              }
              // A good tap shortens the sweep by twice the gain. The elapsed time is rescaled and
              // the start time moved so the meter keeps its current fraction of the sweep instead
              // of jumping.
              int newDuration = animDuration[1] - (gain << 1);
              int step = 1;
              int newElapsed = animElapsed[1] * newDuration / animDuration[1];
              timers[1] += (long) (animElapsed[1] - newElapsed);
              animElapsed[1] = newElapsed;
              animDuration[1] = newDuration;
            }
            resetKeys();
          }
          int previousValue = animPhase;
          animPhase = updateAnimation(1);
          if (tapped == 0) {
            // Without a tap, the segment under the needle is highlighted; a segment left still
            // holding the highlight colour gets the miss colour. The mask keeps the index between
            // 0 and 3.
            int oldSegment = previousValue / 90 & 3;
            int newSegment = animPhase / 90 & 3;
            if (oldSegment != newSegment) {
              if (colors[oldSegment] == 16711935) {
                colors[oldSegment] = -65536;
              }
              colors[newSegment] = 16711935;
            }
          }
          // The stopped flag is set to the finished state on every frame, so it is true only once
          // the sweep ends.
          if (loadingDone = animDone[1]) {
            setPendingState(12, false);
          }
          updateInstance(2, frameDelta);
          updateInstance(3, frameDelta);
          return;
        }
      case 12:
        {
          int frameDelta = delta;
          updateInstance(2, frameDelta);
          updateInstance(3, frameDelta);
          // While no key is held, power drains along channel 1; dropping below 200 reverses the
          // frame change made when it crossed 200.
          if (heldKey == 0 && !animDone[1]) {
            int oldPower = bonus;
            int newPower = bonus = updateAnimation(1);
            if (oldPower != newPower) {
              int scale;
              switch (newPower / 100) {
                case 0:
                  scale = 100;
                  break;
                case 1:
                  scale = 80;
                  break;
                case 2:
                  scale = 66;
                  break;
                case 3:
                  scale = 50;
                  break;
                default:
                  scale = 33;
                  break;
              }
              setInstanceScale(3, -scale);
              if (oldPower >= 200 && newPower < 200) {
                setInstanceFrame(3, 10);
              }
            }
          }
          // A run that drains out before the throw key is held ends the attempt; with cut-scenes
          // on (option 30) the cut-scene state 17 comes before the result screen.
          if (animDone[1]) {
            showMessage(1, 3000, -1996488704);
            if (extraOptionEnabled) {
              setPendingState(17, false);
              break;
            }
            beginResults(36, 5, 6, 0, 0);
            break;
          }
          // Holding the action key starts the throw with the power reached so far.
          if (heldKey == 9) {
            setPendingState(13, false);
            cursorCol = bonus;
          }
          return;
        }
      case 13:
        {
          int frameDelta = delta;
          // While the key is held the meter moves. On release it is sampled at the release time,
          // so frame timing does not add to the value.
          if (heldKey != 0 && !animDone[1]) {
            animPhase = updateAnimation(1);
          } else {
            if (!animDone[1]) {
              animPhase = updateAnimationAt(1, keyReleaseTime);
            }
            // The meter reading at release becomes the launch power; the throw frame depends on
            // whether it exceeds 40.
            launchValue = bonus = animPhase;
            loadingDone = true;
            setPendingState(14, false);
            playSound(2);
            if (bonus > 40) {
              setInstanceFrame(2, 3);
            } else {
              setInstanceFrame(2, 2);
            }
          }
          updateInstance(2, frameDelta);
          updateInstance(3, frameDelta);
          return;
        }
      case 14:
        {
          int frameDelta = delta;
          // Elapsed is the time since the current phase began. Flight coordinates use 512 as
          // ground level, and curve results are fixed point with 1024 as 1.0.
          int elapsed = (int) (frameStart - lastSaveTime);
          switch (flightPhase) {
            case 0:
              {
                int x;
                // Example: with throwRange 2048 and curve 0 at 512, x is baseX plus 1024.
                sceneObjectX[2] = x = baseX + throwRange * evaluateCurve(0, elapsed) / 1024;
                sceneObjectY[2] = 512 + evaluateCurve(4, x);
                // After 4 seconds, landing between the first and third points of the ground curve
                // starts the roll-back phase.
                if (elapsed > 4000 && sceneObjectX[2] > curveKeys[4][0] && sceneObjectX[2] <= curveKeys[4][2]) {
                  flightPhase++;
                  phaseTime = elapsed;
                  break;
                }
                if (sceneObjectX[2] >= curveKeys[4][2]) {
                  // The curve is sampled 704 ms ahead; if the projected x stays under 2700 the
                  // object falls short and takes a fixed 512 ms hop towards object 3.
                  if (baseX + throwRange * evaluateCurve(0, elapsed + 704) / 1024 < 2700) {
                    flightPhase = 3;
                    lastSaveTime = frameStart;
                    baseX = x;
                    aimOffset = sceneObjectX[3] - x;
                    aimAngle = curveValues[4][2];
                    launchValue = 700;
                    break;
                  }
                  flightPhase = 4;
                  phaseTime = elapsed;
                  int peak = evaluateCurve(6, 320);
                  // The bounce height is scaled so that the peak of curve 6, at time 320, matches
                  // the ground curve's third Y value.
                  aimAngle = (curveValues[4][2] << 10) / peak;
                }
                break;
              }
            case 1:
              {
                // Time is mirrored about the landing time, so the object retraces its path
                // backwards.
                int mirrored = 2 * phaseTime - elapsed;
                int x;
                sceneObjectX[2] = x = baseX + throwRange * evaluateCurve(0, mirrored) / 1024;
                sceneObjectY[2] = 512 + evaluateCurve(4, x);
                if (sceneObjectX[2] < curveKeys[4][0]) {
                  flightPhase++;
                  phaseTime = elapsed - mirrored;
                  bounceX = x;
                }
                break;
              }
            case 2:
              {
                int time = elapsed - phaseTime;
                // Position is mirrored about bounceX, so the object slides on away from it along
                // the same curve.
                sceneObjectX[2] = 2 * bounceX - (baseX + throwRange * evaluateCurve(0, time) / 1024);
                sceneObjectY[2] = 512;
                // The slide ends after just over 4 seconds; phase 10 then matches no case, so the
                // position stays frozen.
                if (time > 4090) {
                  flightPhase = 10;
                }
                break;
              }
            case 3:
              // The hop is clamped at 512 ms, when it ends and starts the landing effect on
              // channel 5.
              if (elapsed >= 512) {
                elapsed = 512;
                flightPhase = 10;
                startChannel(5, sceneObjectX[2], sceneObjectY[2], -frameDelta + 1);
              }
              sceneObjectX[2] = baseX + aimOffset * elapsed / 512;
              sceneObjectY[2] = 512 + aimAngle * evaluateCurve(6, elapsed + 512) / 1024;
              break;
            case 4:
              {
                sceneObjectX[2] = baseX + throwRange * evaluateCurve(0, elapsed) / 1024;
                int time = elapsed + 320 - phaseTime;
                sceneObjectY[2] = 512 + aimAngle * evaluateCurve(6, time) / 1024;
                // Phase 4 runs the arc of curve 6 from 320 to 1024, then phase 5 continues only
                // along x.
                if (time >= 1024) {
                  flightPhase = 5;
                }
                break;
              }
            case 5:
              sceneObjectX[2] = baseX + throwRange * evaluateCurve(0, elapsed) / 1024;
              break;
            default:
              break;
          }
          // Past x 3000, instance 0 switches to frame 5 once and pauses, unless instance 3 is
          // already on frame 8.
          if (sceneObjectX[2] > 3000 && readInstanceValue(0, 0) != 5 && readInstanceValue(3, 0) != 8) {
            setInstanceFrame(0, 5);
            pauseInstance(0);
          }
          // Power falls linearly to 0 over 6 seconds. Example: cursorCol 600 at 1500 ms leaves
          // 450.
          gauge = (6000 - elapsed) * cursorCol / 6000;
          // During phases 1 to 4 power is kept at 10, so the object does not collapse while still
          // bouncing.
          if (flightPhase > 0 && flightPhase <= 4 && gauge <= 0) {
            gauge = 10;
          }
          // Past x 4300 the flight ends and the result state follows.
          if (sceneObjectX[2] > 4300) {
            gauge = 0;
            setPendingState(16, false);
            break;
          }
          if (gauge > 0) {
            // Example: 450 remaining power gives 17 trail pieces; the pieces stop when power runs
            // out.
            trailCount = gauge / 60 + 10;
          } else {
            trailCount = 0;
          }
          if (gauge <= 0) {
            int anim;
            if ((anim = readInstanceValue(3, 0)) != 8 && anim != 9) {
              setInstanceFrame(3, 8);
              applyFrameRefs(1, 1);
            }
          } else {
            if (gauge < 200 && readInstanceValue(3, 0) == 7) {
              setInstanceFrame(3, 10);
            }
            int level;
            // The scale is recalculated only when the power level curve changes step, not on every
            // frame.
            if ((level = evaluateCurve(2, gauge)) != powerLevel) {
              powerLevel = level;
              setInstanceScale(3, evaluateCurve(3, level));
            }
          }
          // Throws of 40 or less leave the camera still. Weak throws follow the object; strong
          // throws follow 256 ahead of it after 700 ms, until x 3450.
          if (launchValue > 40) {
            if (launchValue < 256) {
              setScrollX(sceneObjectX[2]);
            } else if (elapsed > 700 && sceneObjectX[2] < 3450) {
              setScrollX(sceneObjectX[2] + 256);
            }
          }
          updateChannel(5, frameDelta);
          updateInstance(3, frameDelta);
          if (readInstanceValue(3, 0) == 9) {
            updateInstance(0, frameDelta);
          }
          return;
        }
      case 16:
        updateShake(delta, false);
        return;
      case 17:
        {
          int frameDelta = delta;
          updateInstance(2, frameDelta);
          updateInstance(3, frameDelta);
          updateInstance(0, frameDelta);
          int previousValue = animValue[1];
          int value = updateAnimation(1);
          // The cutscene cues on channel 1 passing 1 and then 2: the camera moves at the first and
          // a sound plays at the second.
          if (previousValue == 1 && value > 1) {
            setScrollX(300);
          } else if (previousValue == 2 && value > 2) {
            playSound(16);
          }
          if (animDone[1]) {
            // The score uses how close launchValue is to 1024, in percent, and throw power scaled
            // so that 720 gives 80.
            beginResults(36, 5, 6, 100 - absValue(1024 - launchValue) * 100 / 1024, cursorCol * 80 / 720);
            releaseChannels();
          }
          return;
        }
      case 18:
        {
          int step;
          if ((step = animValue[1]) == 0) {
            loading = true;
            // The loading total is set here from the tables and channel 1 restarted on it, as
            // state 18's setup does.
            itemCount = 16 + tokImageData.length + tokPartData.length / 2;
            startAnimation(1, 0, itemCount, 0, itemCount, 1, false);
            beginLoading(14589);
            initTables(12, 15, 15, 15);
          } else if (step <= 15) {
            loadStep();
          } else if (step > 15 && step <= 15 + tokImageData.length) {
            loadBinImage(tokImageKeys, tokImageData, step - 15 - 1);
          } else if (step <= 15 + tokImageData.length || step > 15 + tokImageData.length + tokPartData.length / 2) {
            finishLoading();
            int[] instances;
            (instances = new int[10])[8] = createInstance(6, null, 0, 0);
            instances[4] = createInstance(8, null, 0, 0);
            instances[9] = createInstance(0, null, 0, 0);
            instances[3] = createInstance(5, null, 0, 0);
            // Instance 1 stays paused until it is resumed elsewhere.
            pauseInstance(1);
            loadLevel("/TOK.bin", instances);
            (frameImages = new Image[6])[0] = loadImage("/a5", -1, 0, 0);
            frameImages[1] = loadImage("/a6", -1, 0, 0);
            frameImages[2] = loadImage("/c0", -1, 0, 0);
            frameImages[3] = loadImage("/c1", -1, 0, 0);
            frameImages[4] = loadImage("/m0", -1, 0, 0);
            frameImages[5] = loadImage("/m1", -1, 0, 0);
            trailVisible = true;
            (particleImages = new Image[8])[0] = loadImage("/prt.bin", 7, 0, 0);
            particleImages[1] = loadImage("/prt.bin", 8, 0, 0);
            particleImages[2] = loadImage("/prt.bin", 1, 0, 0);
            particleImages[3] = loadImage("/prt.bin", 6, 0, 0);
            particleImages[4] = loadImage("/prt.bin", 9, 0, 0);
            particleImages[5] = loadImage("/prt.bin", 10, 0, 0);
            particleImages[6] = loadImage("/prt.bin", 12, 0, 0);
            particleImages[7] = loadImage("/prt.bin", 11, 0, 0);
            particleLayer = 2;
            initCurves(31);
            // Curves 5 to 14 go into group 0; 15 and 16 into group 1; 17 and 18 into group 2; 19
            // to 26 into group 3; 27 to 30 into group 4.
            for (int index = 0; index < 10; index++) {
              setCurve(index + 5, animTable[14], animTable[index + 15]);
            }
            initChannel(0, 5, 5);
            for (int index = 0; index < 2; index++) {
              setCurve(index + 15, animTable[46], animTable[index + 45]);
            }
            initChannel(1, 15, 1);
            for (int index = 0; index < 2; index++) {
              setCurve(index + 17, animTable[46], animTable[index + 45]);
            }
            initChannel(2, 17, 1);
            for (int index = 0; index < 8; index++) {
              setCurve(index + 19, animTable[47], animTable[index + 48]);
            }
            initChannel(3, 19, 4);
            for (int index = 0; index < 4; index++) {
              setCurve(index + 27, animTable[47], animTable[index + 56]);
            }
            initChannel(4, 27, 2);
            setCurve(0, animTable[8], animTable[9]);
            setCurve(1, animTable[10], animTable[11]);
            setCurve(3, animTable[12], animTable[13]);
            loadSoundSet(79825);
            loading = false;
            setPendingState(19, false);
          } else {
            int index = step - (15 + tokImageData.length) - 1;
            loadBinData(tokPartKeys, tokPartData, index);
          }
          updateAnimation(1);
          return;
        }
      case 19:
        {
          int elapsed = (int) (frameStart - lastSaveTime);
          // Skipping the intro jumps to a fixed camera position and fades to state 20; the
          // repeated lines only set the same values again.
          if (keyHit && lastKey == 11 || lastKey == 9) {
            stateAfterFade = 20;
            setPendingState(28, false);
            setInstanceFrame(0, 6);
            setScrollX(550);
            setScrollY(800);
            stateAfterFade = 20;
            setPendingState(28, false);
            break;
          }
          if (elapsed < 1000) {
            updateInstance(0, 50);
            break;
          }
          // From 1 to 9 seconds the camera pans out to 3422; the frame check makes the setup run
          // only on the first frame of this span.
          if (elapsed < 9000) {
            if (readInstanceValue(0, 0) != 7) {
              setInstanceFrame(0, 7);
              applyFrameRefs(0, 1);
              showMessage(2, 3000, -1459486720);
              startAnimation(4, 11176, 3422, 3000, 0, 1, false);
              startAnimation(5, 800, 800, 3000, 0, 1, false);
              break;
            }
            setScrollX(updateAnimation(4));
            setScrollY(updateAnimation(5));
            updateInstance(3, 50);
            break;
          }
          // After 9 seconds the camera pans back to 550, then fades into the run-up.
          if (readInstanceValue(0, 0) != 6) {
            setInstanceFrame(0, 6);
            startAnimation(4, 3422, 550, 3000, 0, 1, false);
            startAnimation(5, 800, 800, 3000, 0, 1, false);
          }
          updateInstance(3, 50);
          updateInstance(0, 50);
          if (animDone[4]) {
            stateAfterFade = 20;
            setPendingState(28, false);
            break;
          }
          setScrollX(updateAnimation(4));
          setScrollY(updateAnimation(5));
          return;
        }
      case 20:
        {
          int frameDelta = delta;
          updateInstance(2, frameDelta);
          updateInstance(3, frameDelta);
          int scrollX = updateAnimation(4);
          // The runner stays 180 units behind the camera scroll position.
          sceneObjectX[0] = scrollX - 180;
          setScrollX(scrollX);
          setScrollY(updateAnimation(5));
          // Reaching 300 before object 1 ends the run-up: with the meter stopped it moves on to
          // the taps, otherwise the attempt fails.
          if (sceneObjectX[0] >= sceneObjectX[1] - 300) {
            if (loadingDone) {
              // The stopped meter value is mapped through curve 3 and becomes the throw power.
              cursorCol = animPhase = evaluateCurve(3, animPhase);
              loadingDone = true;
              setPendingState(21, false);
              resetKeys();
              break;
            }
            pauseInstance(2);
            showMessage(1, 3000, -1996488704);
            setPendingState(24, true);
            break;
          }
          if (!loadingDone) {
            if (keyHit) {
              if (lastKey == 9) {
                animPhase = bonus = updateAnimationAt(1, keyPressTime);
                loadingDone = true;
              }
              resetKeys();
              break;
            }
            animPhase = updateAnimation(1);
          }
          return;
        }
      case 21:
        {
          int sound = 0;
          animPhase = updateAnimation(1);
          loadingDone = animDone[1];
          // A missed tap window counts as a late tap
          if (animPhase > 45 && bonusTimer == 0 || animPhase > 90 && bonusTimer == 1 || animPhase > 135 && bonusTimer == 2) {
            keyHit = true;
            lastKey = 9;
            keyPressTime = currentTime();
            sound = 12;
          }
          if (keyHit) {
            if (lastKey == 9) {
              int angle = updateAnimationAt(1, keyPressTime);
              // The target angles for the three taps are 30, 75 and 120 degrees.
              switch (bonusTimer) {
                case 0:
                  angle -= 30;
                  break;
                case 1:
                  angle -= 75;
                  break;
                default:
                  angle -= 120;
                  break;
              }
              if (bonusTimer >= 0 && bonusTimer < 3) {
                playSound(sound);
                int accuracy;
                // Accuracy is 15 minus the distance from the target, set to 0 outside 0 to 15.
                // Example: 8 degrees off gives 7 and adds 7 power.
                if ((accuracy = 15 - absValue(angle)) < 0 || accuracy > 15) {
                  accuracy = 0;
                }
                colors[bonusTimer] = blendColorsByPhase(-65536, -256, -7278960, accuracy * 100 / 15);
                bonus += accuracy;
                bonusTimer++;
              }
            }
            resetKeys();
          }
          // When the meter ends, the total power launches the jump; a result of zero power gives
          // no launch animation.
          if (loadingDone) {
            launchValue = bonus;
            setPendingState(22, false);
            if (launchValue > 0) {
              playSound(5);
              setInstanceFrame(2, 1);
              setInstanceFrame(3, 3);
            }
          }
          return;
        }
      case 22:
        {
          int frameDelta = delta;
          int progress = updateAnimation(1);
          int x;
          int y;
          // Progress runs from 0 to 1024 along one arc. With no height left, the object slides
          // half the distance along curve 0, and stops at progress 512 (or the first frame past
          // it: a hit while sliding restarts progress on 0 to 1024, which may skip 512).
          if (aimAngle > 0) {
            x = baseX + aimOffset * progress / 1024;
            y = jumpStartY + aimAngle * evaluateCurve(0, progress) / 1024 + evaluateCurve(2, x);
          } else {
            x = baseX + aimOffset / 2 * evaluateCurve(0, progress) / 1024;
            y = jumpStartY;
            if (progress >= 512) {
              aimOffset = 0;
            }
          }
          sceneObjectX[1] = x;
          sceneObjectY[1] = y;
          // The camera follows from x 3478 after 700 ms and stops at 11176.
          if (x > 3478 && frameStart - lastSaveTime > 700L && x <= 11176) {
            setScrollX(x);
          } else if (x > 11176) {
            setScrollX(11176);
          }
          // Finishing an arc past x 12000 stops all movement, which leads to the success state
          // below.
          if (x > 12000 && progress == 1024) {
            aimAngle = 0;
            aimOffset = 0;
          }
          // Skip obstacles that are inactive or already passed
          int[] obstacles = gridCells[obstacleLayer];
          // The index only moves forward, so each obstacle is checked once per track.
          while (nextObstacle < obstacles.length && (cellRows[obstacleLayer][nextObstacle] != 512 || obstacles[nextObstacle] + 2 * obstacleHalfWidths[nextObstacle] < x)) {
            nextObstacle++;
          }
          if (nextObstacle < obstacles.length && obstacleHalfWidths[nextObstacle] > 0) {
            int obstacleCenter = obstacles[nextObstacle];
            int halfWidth = obstacleHalfWidths[nextObstacle];
            int height = obstacleHeights[nextObstacle];
            // Boxes overlap horizontally, and y is below the obstacle top, which is its height
            // over the ground at 512.
            if (obstacleCenter - halfWidth < x + bossSpeed && x - bossSpeed < obstacleCenter + halfWidth && y < height + 512) {
              // Coming down from above the top counts as landing on it; the effect depends on the
              // obstacle type, 12 to 16.
              if (progress > 512 && lastY - 512 >= obstacleHeights[nextObstacle]) {
                // Landed on top of the obstacle
                vibrate(200);
                switch (hitKinds[nextObstacle]) {
                  case 12:
                    aimAngle += 64;
                    // Distance never falls below 20, so the object always moves on.
                    aimOffset = aimOffset < 250 ? 20 : aimOffset - 250;
                    obstacleScore += 5;
                    startChannel(2, gridCells[obstacleLayer][nextObstacle], cellRows[obstacleLayer][nextObstacle], -frameDelta + 1);
                    startChannel(3, gridCells[obstacleLayer][nextObstacle], cellRows[obstacleLayer][nextObstacle], -frameDelta - 200);
                    trailVisible = false;
                    trailOrigin = tileScreenX[obstacleLayer][nextObstacle];
                    break;
                  case 13:
                    aimAngle = aimAngle < 20 ? 10 : aimAngle - 20;
                    aimOffset = aimOffset < 80 ? 20 : aimOffset - 80;
                    obstacleScore += 5;
                    break;
                  case 14:
                    aimAngle += 150;
                    aimOffset += 50;
                    obstacleScore += 5;
                    startChannel(1, gridCells[obstacleLayer][nextObstacle], cellRows[obstacleLayer][nextObstacle], -(frameDelta >> 1) + 1);
                    break;
                  case 15:
                    aimAngle += 50;
                    aimOffset = aimOffset < 150 ? 20 : aimOffset - 150;
                    obstacleScore += 5;
                    break;
                  case 16:
                    aimAngle = aimAngle < 80 ? 10 : aimAngle - 80;
                    aimOffset = aimOffset < 300 ? 20 : aimOffset - 300;
                    obstacleScore += 5;
                    startChannel(0, gridCells[obstacleLayer][nextObstacle], cellRows[obstacleLayer][nextObstacle], -(frameDelta << 1) + 1);
                    break;
                  default:
                    break;
                }
                npcX[0] = x;
                npcX[1] = x + aimOffset;
                npcY[0] = y - jumpStartY;
                npcY[1] = 0;
                if (itemIds[obstacleLayer][nextObstacle] >= 14) {
                  int instance = columnSums[itemIds[obstacleLayer][nextObstacle] - 14];
                  if (hitKinds[nextObstacle] != 14) {
                    resumeInstance(instance);
                  } else {
                    setPartsVisible(instance, 2, false);
                  }
                }
                // The offset records the hit obstacle's displacement, taken from the track seed.
                tileScreenY[obstacleLayer][nextObstacle] = scaleCoord(false, 517, layerDepths[obstacleLayer]);
              } else if (obstacleStrength[hitKinds[nextObstacle] - 12] > aimOffset + aimAngle) {
                // Too weak to break through: bounce back
                playSound(8);
                aimAngle += aimOffset >> 3;
                // The rebound places the object just before the obstacle's left edge, so the new
                // distance is negative.
                aimOffset = gridCells[obstacleLayer][nextObstacle] - obstacleHalfWidths[nextObstacle] - (1 + aimOffset / 512) * bossSpeed - x;
                npcX[0] = x + aimOffset;
                npcX[1] = x;
                npcY[0] = 0;
                npcY[1] = y - jumpStartY;
              } else {
                // Breaks through the obstacle
                vibrate(200);
                activeHit = nextObstacle;
                int impact;
                // Damage is the impact divided by 256, and at least 1. Example: height 100 and
                // distance 300 give 800, so damage is 3.
                hitDamage = (impact = aimAngle * 5 + aimOffset) < 256 ? 1 : impact / 256;
                aimAngle = 3 * aimAngle / 2;
                aimOffset /= 3;
                npcX[0] = x;
                npcX[1] = x + aimOffset;
                npcY[0] = y - jumpStartY;
                npcY[1] = 0;
                obstacleScore += 5;
              }
              switch (hitKinds[nextObstacle]) {
                case 12:
                  playSound(7);
                  break;
                case 14:
                  playSound(8);
                  break;
                default:
                  playSound(9);
                  break;
              }
              // Every collision rebuilds the arc from the new points and restarts channel 1 with a
              // duration taken from curve 1.
              setCurve(2, npcX, npcY);
              baseX = x;
              startAnimation(1, 0, 1024, evaluateCurve(1, aimAngle), 0, 0, false);
              progress = 0;
              lastBounceValue = 0;
              setInstanceFrame(3, 4);
              // The state no longer holds the active marker 512, so this obstacle is never hit
              // again.
              cellRows[obstacleLayer][nextObstacle] = 0;
            }
          }
          if (activeHit != -1) {
            // The hit obstacle keeps being displaced while it is in view and its offset is above
            // -1000.
            if (laneBase[obstacleLayer] - sceneOriginX - (screenWidth >> 2) < tileScreenX[obstacleLayer][activeHit] && tileScreenY[obstacleLayer][activeHit] > -1000) {
              tileScreenY[obstacleLayer][activeHit] -= hitDamage;
            } else {
              activeHit = -1;
            }
          }
          if (aimAngle > 0 && progress == 1024 && lastBounceValue != 1024) {
            // Touched the ground: lose some height and distance
            playSound(6);
            baseX += aimOffset;
            // Each landing cuts 128 from the distance; height decays by 64, or by 128 once the
            // distance reaches 0.
            int decay = (aimOffset = aimOffset <= 128 ? 0 : aimOffset - 128) > 0 ? 64 : 128;
            int animId;
            int from;
            int to;
            int duration;
            if ((aimAngle = aimAngle <= decay ? 0 : aimAngle - decay) > 0) {
              setInstanceFrame(3, 4);
              animId = 1;
              from = 0;
              to = 1024;
              duration = evaluateCurve(1, aimAngle);
            } else {
              if (aimOffset > 400) {
                playSound(10);
              }
              setInstanceFrame(3, 2);
              animId = 1;
              from = 0;
              to = 512;
              // With no height left, the final slide lasts 4 ms per unit of distance, and at least
              // 1 ms.
              duration = aimOffset <= 0 ? 1 : 4 * aimOffset;
            }
            startAnimation(animId, from, to, duration, 0, 0, false);
            progress = 0;
          } else if (aimAngle > 0 && progress > 512 && lastBounceValue < 512) {
            setInstanceFrame(3, 3);
          } else if (aimAngle == 0 && aimOffset == 0) {
            // Coming to rest past x 12000 succeeds; anything short of it fails.
            if (x > 12000) {
              setPendingState(23, false);
            } else {
              setPendingState(24, false);
            }
          }
          // The progress and position are kept for the next frame's landing and crossing checks.
          lastBounceValue = progress;
          lastX = x;
          lastY = y;
          if (active[0]) {
            // Channels 0 and 1 run at double and half speed, matching the speed they were started
            // with.
            updateChannel(0, frameDelta << 1);
          }
          if (active[1]) {
            updateChannel(1, frameDelta >> 1);
          }
          if (active[2]) {
            updateChannel(2, frameDelta);
          }
          if (active[3]) {
            updateChannel(3, frameDelta);
          }
          if (active[4]) {
            updateShots(4, frameDelta, progress);
          }
          if (!trailVisible && sceneOriginX - laneBase[obstacleLayer] + trailOrigin < -50) {
            trailVisible = true;
          }
          // Instance 0 is skipped here; only the others animate during the bounce.
          for (int index = 1; index < frameLayers.length; index++) {
            updateInstance(index, frameDelta);
          }
          return;
        }
      case 23:
        updateShake(delta, true);
        return;
      case 24:
        updateScene(delta);
        return;
      case 25:
        advanceLoading();
        return;
      case 26:
        for (int index = 15; index >= 0; index--) {
          updateInstance(index + 2, 50);
        }
        if (keyHit && lastKey == 11 || lastKey == 9) {
          finishAnimation(4);
          finishAnimation(5);
        }
        if (animDone[4]) {
          stateAfterFade = 27;
          setPendingState(28, false);
          break;
        }
        setScrollX(updateAnimation(4));
        setScrollY(updateAnimation(5));
        return;
      case 27:
        updateSelection(delta);
        return;
      case 28:
        {
          updateAnimation(1);
          // The fade can be skipped with the action key.
          if (animDone[1] || lastKey == 9) {
            setPendingState(stateAfterFade, false);
          }
          resetKeys();
          return;
        }
      case 29:
        checkRewards();
        return;
      case 30:
        loadResultsStep();
        return;
      case 31:
        updateScoreScreen();
        return;
      case 32:
        currentPlayer = -1;
        eventIndex = 0;
        // Scores are allocated for each player when the game starts.
        entryScoresA = new int[playerCount];
        entryScoresB = new int[playerCount];
        initRound();
        setPendingState(33, false);
        return;
      case 33:
        {
          // Move on to the next player, or to the next event once all have played
          runSubScreen(2, gameState);
          // Players take turns within each event; after the last player the event advances, and
          // past event 2 play returns to the menu.
          if (currentPlayer < playerCount - 1) {
            currentPlayer++;
          } else {
            currentPlayer = 0;
            eventIndex++;
          }
          int nextState;
          // Events run in the order 18, 8, 25, and all three are loading states.
          switch (eventIndex) {
            case 0:
              nextState = 18;
              break;
            case 1:
              nextState = 8;
              break;
            case 2:
              nextState = 25;
              break;
            default:
              resumeState = -1;
              nextState = 7;
              break;
          }
          resultsNextState = 33;
          setPendingState(nextState, false);
          break;
        }
      case 34:
        {
          updateAnimation(10);
          // The record bar animates until channel 10 finishes or a key is pressed.
          if (!animDone[10] && !keyHit) {
            setBarValue(totalProgress, 1);
            return;
          }
          runSubScreen(2, gameState);
          if (reloadMenuGraphics) {
            if (backgroundImage == null) {
              menuTopImageWidth = (menuTopImage = loadImage("/g", -1, 0, 0)).getWidth();
              menuTopImageHeight = menuTopImage.getHeight();
              setSceneImage(loadImage("/s", -1, 0, 0), -16776961);
            }
            showScoreList(-1, 0);
          }
          reloadMenuGraphics = false;
          setPendingState(7, false);
          // Images are released after returning to the menu, and the frame clock is reset so the
          // loading time is not counted as one frame.
          releaseImages();
          markFrameStart();
          resetKeys();
          return;
        }
      default:
        break;
    }
  }

  // Sprite slots still to load: bit i is slot i of animImages (0 to 14), cleared as loadStep loads it.
  private static int slotQueue;

  /**
   * Starts the sprite-slot loader: bit i of mask asks for slot i (0 to 14) of animImages, which
   * drawSprite draws. The arrays are made on first use. Returns the number of slots queued, which
   * is the number of loadStep calls that load something.
   */
  private static int beginLoading(int mask) {
    if (animImages == null) {
      animImages = new Image[15];
      baseWidths = new int[15];
      bannerOffsets = new int[15];
    }
    slotQueue = mask & 32767;
    int count = 0;
    for (int slot = 0; slot < 15; slot++) {
      if ((slotQueue >> slot & 1) != 0) {
        count++;
      }
    }
    return count;
  }

  /**
   * Loads the lowest queued slot; slot i's picture is entry i of the pack "/n.bin", and its width
   * and height go to baseWidths and bannerOffsets. Slot 2 also gets the inset picture that
   * drawSprite draws behind its frame, entry 15. Does nothing once the queue is empty.
   */
  private static void loadStep() {
    if (slotQueue == 0) {
      return;
    }
    int slot = 0;
    while ((slotQueue >> slot & 1) == 0) {
      slot++;
    }
    slotQueue &= ~(1 << slot);
    Image image = loadImage("/n.bin", slot, 0, 0);
    animImages[slot] = image;
    if (image != null) {
      baseWidths[slot] = image.getWidth();
      bannerOffsets[slot] = image.getHeight();
    }
    if (slot == 2 && (digitImage = loadImage("/n.bin", 15, 0, 0)) != null) {
      digitHalfWidth = digitImage.getWidth() >> 1;
      digitHalfHeight = digitImage.getHeight() >> 1;
    }
  }

  // Ends a loader's steps: the queue is emptied, the pack the steps left open is closed and the
  // memory they used is collected before instances and the level are made.
  private static void finishLoading() {
    slotQueue = 0;
    closePack();
    collectGarbage();
  }

  // The pause menu opens (false): the round's sounds stop. The stage stays loaded (the records
  // screen frees only the sprite slots it loaded itself); going back to play (true) needs nothing.
  private static void setGameActive(boolean on) {
    if (!on) {
      stopSounds();
    }
  }

  /**
   * Exit, confirmed: when More games was chosen (openUrlOnExit) and a URL is set, the platform is
   * asked to open it; then the run loop is told to end.
   */
  private static void quit() {
    if (openUrlOnExit && moreGamesUrl != null && moreGamesUrl.length() > 0) {
      try {
        midlet.platformRequest(moreGamesUrl);
      } catch (Exception e) {
      }
    }
    exitRequested = true;
  }

  /**
   * Menu item 26, the game for several players. Item 24 sets how many play (2 to 4: fire cycles
   * it, left and right move it; setOption(0) stores it in playerCount), items 100 to 103 open the
   * name editor for players 1 to 4 (only those who play are enabled), start (25) begins the
   * tournament as New game does and returns true, back (14) returns false.
   */
  private static boolean runMultiplayerMenu() {
    // The count of a tournament that may still be continued (paused or saved): back gives it back,
    // or its next turn would go to a player it has no scores for.
    int playing = playerCount;
    if (playerCount < 2) {
      playerCount = 2;
    }
    int choice = 24;
    while (true) {
      resetMenu(0);
      setMenuTitle(resolveText(26));
      addSliderItem(24, resolveText(24), 2, 4, playerCount, 0, true, choice == 24);
      for (int player = 0; player < 4; player++) {
        addMenuItem(100 + player, entryNames[player], choice == 100 + player);
      }
      updatePlayerItems();
      addMenuItem(25, resolveText(25), choice == 25);
      addMenuItem(14, resolveText(14), false);
      choice = runMenu(14);
      if (choice >= 100 && choice < 104) {
        // Names are edited as the records' name entry does: title 23, alphabet text 0, 10 letters.
        entryNames[choice - 100] = editText(resolveText(23), resolveText(0), entryNames[choice - 100], 10);
        savePrefs();
        continue;
      }
      if (choice == 25) {
        if (!hasRecord("gamegdd") && resumeState == -1 || askYesNo(resolveText(44), null) == 0) {
          resumeState = -1;
          deleteSettings();
          continuing = false;
          savePrefs();
          setMusicMode(1);
          setPendingState(32, false);
          return true;
        }
        continue;
      }
      playerCount = playing;
      savePrefs();
      return false;
    }
  }

  // After the player count (playerCount) changes: only the names of those who play stay enabled.
  private static void updatePlayerItems() {
    for (int player = 0; player < 4; player++) {
      setItemEnabled(100 + player, player < playerCount);
    }
  }

  // State 32, a new tournament whose score arrays were just made: it is saved at once, so
  // Continue can take it up from its first event.
  private static void initRound() {
    saveSettings();
  }

  // Training start (eventIndex -1, one event alone): the menu is left with the out transition the
  // other menu exits use before the event's loader state runs.
  private static void startTraining() {
    runSubScreen(2, 5);
  }



	private static long lastTickTime;
	private static int subState;
	private static int sceneScrollY;
	private static Image scriptCanvas;


	private static int menuStyle;
	private static int resultStep;
	private static int defaultResult;

	private static int resultValue;

	private static int resultTitleText;




	private static boolean paused2;
	private static int resultScoreA;
	private static int resultScoreB;

	private static boolean menuDone;
	private static int playerCount;

	private static int enemyState[];


	private static int digitHalfWidth;
	private static Image digitImage;
	private static boolean introShown;
	private static int digitHalfHeight;
	private static long startTime;
	private static int resultScoreBText;
	private static int fallbackState;
	private static int resultScoreAText;
	private static int listWidth;
	private static int currentPlayer;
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
	private static boolean blinkPhase = true;
	private static int eventIndex;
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
            graphics.drawImage(digitImage, digitX, digitY, Graphics.TOP | Graphics.LEFT);
            restoreClip(graphics, saved);
        }
        graphics.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
        // The clip is saved after the main draw because the repeat loops below keep changing it.
        int[] saved = saveClip(graphics);
        if (spriteIndex == 5) {
            // For sprite 5 the image is repeated in 8-pixel strips from the top of the screen down
            // to the sprite. Each strip shows only the top 8 rows of the image, so those rows
            // stretch the sprite upward.
            for (int py = 0; py < top; py += 8) {
                graphics.setClip(0, py, screenWidth, 8);
                graphics.drawImage(image, left, py, Graphics.TOP | Graphics.LEFT);
            }
        } else if (spriteIndex == 3 || spriteIndex == 11) {
            // For sprites 3 and 11 the strips run from y down to the bottom of the screen. Each is
            // offset so it shows the image's last 8 rows, which extends the sprite's base
            // downward.
            for (int py = y; py < screenHeight; py += 8) {
                graphics.setClip(0, py, screenWidth, 8);
                graphics.drawImage(image, left, py - bannerOffsets[spriteIndex] + 8, Graphics.TOP | Graphics.LEFT);
            }
        }
        restoreClip(graphics, saved);
    }

    /**
     * The five values are kept in fields for the score screen to use later. Clearing resultStep
     * makes updateScoreScreen start again at its first step.
     */
    private static void beginResults(int titleText, int scoreAText, int scoreBText, int scoreA, int scoreB) {
        resultTitleText = titleText;
        resultScoreAText = scoreAText;
        resultScoreBText = scoreBText;
        resultScoreA = scoreA;
        resultScoreB = scoreB;
        resultStep = 0;
        runSubScreen(2, gameState);
        // This is opaque black as a signed ARGB int (0xFF000000).
        fillColor = -16777216;
        // The results loader's total: setup, 4 slot steps, the sheets, the part pairs, the last step.
        mapSize = 5 + enemyState.length + columnCounts.length / 2;
        gameState = 5;
        setPendingState(30, false);
    }

    private static void loadResultsStep() {
        int step;
        // Each call does one loading step, chosen by the progress value in animValue[1]. Step 0
        // releases the sound data before new images are loaded. Steps 1 to 4 load number images,
        // then one step per enemyState entry, then one per pair of columnCounts entries. The final
        // step builds the params and moves to state 31.
        if ((step = animValue[1]) == 0) {
            setWaitImage(0);
            soundData = null;
            collectGarbage();
            beginLoading(85);
            initTables(2, 2, 1, 1);
        } else if (step <= 4) {
            loadStep();
        } else if (step > 4 && step <= 4 + enemyState.length) {
            loadBinImage(enemyX, enemyState, step - 4 - 1);
        } else if (step > 4 + enemyState.length && step <= 4 + enemyState.length + columnCounts.length / 2) {
            int index = step - (4 + enemyState.length) - 1;
            loadBinData(animSeq, columnCounts, index);
        } else {
            finishLoading();
            int[] instances;
            (instances = new int[10])[6] = createInstance(0, null, 0, 0);
            instances[7] = createInstance(1, null, 0, 0);
            loadLevel("/TJR.bin", instances);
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
        long now = currentTime();
        switch (resultStep) {
            case 0:
                if (now - lastTickTime <= 1000L && !keyHit) {
                    break;
                }
                showMessage(resultTitleText, 3000, -1996226560);
                resultStep++;
                lastTickTime = now;
                break;
            case 1:
            case 3:
                if (now - lastTickTime <= 2000L && !keyHit && lastKey != messageKey) {
                    updateInstance(0, 50);
                    updateInstance(1, 50);
                    break;
                }
                if (lastKey != messageKey) {
                    showMessage(resultStep == 1 ? resultScoreAText : resultScoreBText, 3000, -1996488704);
                }
                resultStep++;
                lastTickTime = now;
                break;
            case 2:
            case 4: {
                if (now - lastTickTime <= 1000L && !keyHit && lastKey != messageKey) {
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
                int nextState = resultsNextState;
                if (eventIndex >= 0) {
                    int scoreA = resultScoreA;
                    int scoreB = resultScoreB;
                    // Scores are rounded to the nearest 10 before being added, so 37 adds 40 and
                    // 34 adds 30.
                    entryScoresA[currentPlayer] += (scoreA + 5) / 10 * 10;
                    entryScoresB[currentPlayer] += (scoreB + 5) / 10 * 10;
                    // After the last entry of the final page, the record store is deleted instead
                    // of saving settings. Any failure to delete it is ignored.
                    if (eventIndex == 2 && currentPlayer == playerCount - 1) {
                        try {
                            RecordStore.deleteRecordStore("gamegdd");
                        } catch (Exception e1) {}
                    } else {
                        saveSettings();
                    }
                    insertScore(eventIndex, currentPlayer, scoreA, scoreB);
                    if (eventIndex == 2) {
                        insertScore(3, currentPlayer, entryScoresA[currentPlayer], entryScoresB[currentPlayer]);
                        if (currentPlayer == playerCount - 1) {
                            textBuffer.setLength(0);
                            textBuffer.append("^1");
                            if (playerCount == 1) {
                                appendText(-1, false);
                                textBuffer.append("\\");
                            } else {
                                appendText(26, false);
                                textBuffer.append("^0\\");
                            }
                            // This ranks the entries by the sum of their two scores, each rounded
                            // to the nearest ten, from highest to lowest. After every swap it
                            // restarts from the front, so it is a bubble sort that takes quadratic
                            // time. It is cheap enough here only because there are playerCount
                            // entries. Entries with equal sums keep their index order.
                            int[] order = new int[playerCount];
                            for (int k = 0; k < playerCount; k++) {
                                order[k] = k;
                            }
                            int k = 0;
                            while (k < playerCount - 1) {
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
                            for (int r = 0; r < playerCount; r++) {
                                if (playerCount > 1) {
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
                    if (eventIndex == 2 && currentPlayer == playerCount - 1) {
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
                    // A choice of 0 in the prompt goes to fallbackState instead of resultsNextState.
                    // The pointer is cleared first so that an earlier tap cannot answer the
                    // prompt.
                    if (askYesNo(resolveText(46), null) == 0) {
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
        if (lastKey != messageKey || resultStep == 5) {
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
            layoutMessageBox(mode);
        }
    }

    private static void layoutMessageBox(int mode) {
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
                if (menuStyle == 3 && (lastKey == 1 || lastKey  == 3)) {
                    messageTimer = 0;
                    if (lastKey == 1) {
                        rebuild = 0;
                    }
                    resetKeys();
                }
                if (messageTimer <= 0) {
                    if (rebuild != 0) {
                        nextPage(messageText, layoutMetrics);
                    } else {
                        advanceLines(messageText, layoutMetrics);
                    }
                    messageTimer = layoutMetrics[14];
                }
                break;
            }
            case 2: {
                if (lastKey == messageKey) {
                    menuDone = true;
                    resultFlag = true;
                    return;
                }
                // Any key other than 9, 10, 3 or 1 only moves the page on once defaultResult
                // milliseconds have passed. A negative defaultResult disables this automatic
                // advance.
                if (lastKey != 9 && lastKey != 10 && lastKey != 3 && lastKey != 1) {
                    if (defaultResult < 0) {
                        break;
                    }
                    if (currentTime() - startTime <= defaultResult) {
                        break;
                    }
                }
                int rebuild;
                // Key 1 never closes the box; it only advances. Other keys close it once the
                // layout is finished, and only keys 9 and 10 give a positive result.
                if ((rebuild = lastKey != 1 ? 1 : 0) != 0 && isTextConsumed(layoutMetrics)) {
                    menuDone = true;
                    resultFlag = lastKey == 9 || lastKey == 10;
                } else {
                    if (rebuild != 0) {
                        nextPage(messageText, layoutMetrics);
                    } else {
                        advanceLines(messageText, layoutMetrics);
                    }
                    layoutMessageBox(mode);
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

    private static void setHintText(char[] text) {
        hintText = text;
        // The hint starts 20 pixels off its starting edge and scrolls 2 pixels per step.
        hintScroll = -20;
        hintScrollDir = -2;
    }

    private static void drawArrowIcon(Graphics graphics, int side, int x, int y) {
        if (arrowIcon != null) {
            int[] saved = saveClip(graphics);
            // The arrow image holds four frames side by side, and side chooses which one. For a
            // 64-wide image each frame is 16 wide.
            int iconW = arrowIcon == null ? 0 : arrowIcon.getWidth() >> 2;
            if (side > 0) {
                x -= iconW >> 1;
            }
            setSavedClip(graphics, x, y, iconW, arrowIcon.getHeight());
            graphics.drawImage(arrowIcon, x - side * iconW, y, Graphics.TOP | Graphics.LEFT);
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
            // In subState 2 with dataEnd 0, blinkPhase flips on every call, which makes it blink.
            blinkPhase = !blinkPhase;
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
                playerCount = value;
                updatePlayerItems();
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

    private static void blinkSelection() {
        startAnimation(0, 0, 3, 160, -1, 0, false);
        // This loop spins until key 0 is pressed, and no delay is shown inside it.
        while (!animDone[0]) {
            blinkPhase = (advanceAnimation(0, 20) & 1) == 1;
            updateButtons(20);
        }
        blinkPhase = true;
    }

    private static void startShake() {
        startAnimation(1, 1, 81, 3000, -1, 1, false);
        baseY = sceneScrollY;
        introShown = false;
    }

    private static void updateShake(int delta, boolean flag) {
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
        int shakeStep = updateAnimation(1);
        int offset = 0;
        // While the animation value is 21 or less, the view shakes with a size of screenHeight/8
        // divided by that value, changing sign on even values. The value must not be 0 when this
        // runs.
        if (shakeStep <= 21) {
            offset = (screenHeight >> 3) / shakeStep;
            if (shakeStep % 2 == 0) {
                offset = -offset;
            }
        }
        setScrollY(baseY + offset);
        if (animDone[1]) {
            if (!flag) {
                // Distance from 1024 in launchValue gives a value from 100 down to 0, and cursorCol is
                // scaled by 80/720.
                beginResults(36, 5, 6, 100 - absValue(1024 - launchValue) * 100 / 1024, cursorCol * 80 / 720);
            } else {
                setPendingState(24, false);
            }
        }
        // The sound and vibration play once for each startShake.
        if (!introShown) {
            playSound(5);
            vibrate(400);
            introShown = true;
        }
    }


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
    private static int obstacleScore;
    private static int aimOffset;
    private static boolean[][] reversed;
    private static int[][] frameIndex;
    private static int[] channelOriginX;
    private static int[] channelOriginY;
    private static int[][] entityX;
    private static int[][] entityY;
    private static int[] counts;
    private static int[] elapsed;
    private static int[] itemKinds;
    private static int[][] shotAges;
    private static int[][] entityMirrorX;
    private static int[][] entityMirrorY;
    private static int[][][] animationTable;
    private static int[][][] pathY;
    private static int[][] hitboxes;
    private static int[][] attackBoxes;
    private static int[][] pathKind;
    private static int[][][] frameTable;
    private static boolean batchPending;
    private static int batchInterval;
    private static int batchSize;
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
    private static int trailStepsLeft;
    private static byte[][] itemIds;
    private static int[] firstVisibleTile;
    private static byte[] levelFlags;
    private static int[][] gridCells;
    private static int[][] cellRows;
    private static int[][] tileScreenX;
    private static int[][] tileScreenY;
    private static int sceneScrollX;
    private static int[] laneBase;
    private static int[] layerOffsetY;
    private static int sceneOriginY;
    private static int pathSpeed;

    private static void drawWheel() {
        Graphics g = graphics;
        drawScene(g);
        Image markerImage = frameImages[2];
        Image pointerImage = frameImages[3];
        int w = markerImage.getWidth() / 2;
        int pointerHalfWidth = pointerImage.getWidth() / 2;
        int markerRadius = w - 2;
        int d = markerRadius * 2;
        Image wheelImage = frameImages[4];
        Image highlightImage = frameImages[5];
        int ringDiameter = wheelImage.getWidth() + (3 * w / 2);
        int r = ringDiameter / 2;
        int cx = screenWidth / 2;
        int cy = screenHeight - r - w;
        int rotation = animPhase;
        g.drawImage(wheelImage, cx - (wheelImage.getWidth() / 2), cy - (wheelImage.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
        int k;
        // The highlight overlay shows only when the phase is past 150 and a bonus is pending.
        if (rotation > 150 && bonus > 0) {
            g.drawImage(highlightImage, cx - (highlightImage.getWidth() / 2), cy - (highlightImage.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
        }
        for (k = 0; k < 3; k++) {
            int a = 30 + k * 45;
            // Places three marker circles on the wheel radius at 30, 75 and 120 degrees.
            // sine is scaled so that >>8 returns pixels.
            int x = cx - ((r * sine(a + 90)) >> 8);
            int y = cy + ((r * sine(a)) >> 8);
            g.setColor(colors[k]);
            g.fillArc(x - markerRadius, y - markerRadius, d, d, 0, 360);
            g.setColor(0xFFFFFF);
            g.drawImage(markerImage, x - w, y - w, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(pointerImage, cx - pointerHalfWidth - ((r * sine(rotation + 90)) >> 8), cy - pointerHalfWidth + ((r * sine(rotation)) >> 8), Graphics.TOP | Graphics.LEFT);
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
        if (animDone[1]) {
            // Maps progress from 4000-12000 onto 0-100: 8000 gives 50. Values above the range are
            // capped at 100, but values below 4000 go negative.
            int i = 100 * (sceneObjectX[1] - 4000) / (12000 - 4000);
            if (i > 100) {
                i = 100;
            }
            beginResults(37, 7, 8, i, 2 * obstacleScore);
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
     * them until releaseChannels. channelIndex selects the channel, curveBase is the curve base
     * index and slotCount is the sprite count.
     */
    private static void initChannel(int channelIndex, int curveBase, int slotCount) {
        if (!channelsAllocated) {
            counts = new int[6];
            active = new boolean[6];
            for (loopIndex = 0; loopIndex < 6; loopIndex++)active[loopIndex] = false;
            channelOriginX = new int[6];
            channelOriginY = new int[6];
            entityX = new int[6][];
            entityMirrorX = new int[6][];
            entityY = new int[6][];
            entityMirrorY = new int[6][];
            reversed = new boolean[6][];
            frameIndex = new int[6][];
            elapsed = new int[6];
            itemKinds = new int[6];
            channelsAllocated = true;
        }
        switch (channelIndex) {
            case 4:
                entityTotal = 16;
                hazardX = new int[16];
                spawnX = new int[entityTotal];
                spawnY = new int[entityTotal];
                break;
            case 5:
                // Channel 5 has two rows of l slots, each with trailSteps+3 (23) history entries.
                // trailSteps doubles here as the divisor used in the spread maths.
                shotAges = new int[2][slotCount];
                trailSteps = 20;
                animationTable = new int[2][slotCount][trailSteps + 3];
                pathY = new int[2][slotCount][trailSteps + 1];
                hitboxes = new int[2][slotCount];
                attackBoxes = new int[2][slotCount];
                pathKind = new int[2][slotCount];
                frameTable = new int[2][slotCount][trailSteps + 1];
                break;
            case 0:
            case 1:
            case 2:
            case 3:
        }
        counts[channelIndex] = slotCount;
        itemKinds[channelIndex] = curveBase;
        switch (channelIndex) {
            case 4:
                entityX[channelIndex] = new int[entityTotal];
                entityY[channelIndex] = new int[entityTotal];
                hazardY = new int[entityTotal];
                frameIndex[channelIndex] = new int[entityTotal];
                return;
            default:
                entityX[channelIndex] = new int[counts[channelIndex]];
                entityMirrorX[channelIndex] = new int[counts[channelIndex]];
                entityY[channelIndex] = new int[counts[channelIndex]];
                entityMirrorY[channelIndex] = new int[counts[channelIndex]];
                reversed[channelIndex] = new boolean[counts[channelIndex]];
                frameIndex[channelIndex] = new int[counts[channelIndex]];
                return;
        }
    }

    /**
     * Does nothing unless the arrays exist and channel channelIndex is idle. startElapsed becomes
     * the channel's starting elapsed time.
     */
    private static void startChannel(int channelIndex, int launchX, int launchY, int startElapsed) {
        int z;
        if (channelsAllocated && !active[channelIndex]) {
            elapsed[channelIndex] = startElapsed;
            switch (channelIndex) {
                case 4:
                    for (loopIndex = 0; loopIndex < entityTotal; loopIndex++)entityX[channelIndex][loopIndex] = -10000;
                    channelOriginX[channelIndex] = launchX;
                    channelOriginY[channelIndex] = launchY;
                    break;
                case 2:
                    for (loopIndex = 0; loopIndex < counts[channelIndex]; loopIndex++) {
                        reversed[channelIndex][loopIndex] = false;
                        frameIndex[channelIndex][loopIndex] = 3;
                    }
                    channelOriginX[channelIndex] = launchX;
                    // Converts the start height to screen space, subtracts bannerOffsets[12] and
                    // converts back, so channelOriginY ends up as a raised world height for this channel.
                    z = ((sceneOriginY + layerOffsetY[particleLayer] - scaleCoord(false,launchY, 800)) - bannerOffsets[12]);
                    channelOriginY[channelIndex] = unscaleCoord(false,(sceneOriginY + layerOffsetY[particleLayer] - z), 800);
                    break;
                case 1:
                    for (loopIndex = 0; loopIndex < counts[channelIndex]; loopIndex++) {
                        reversed[channelIndex][loopIndex] = false;
                        frameIndex[channelIndex][loopIndex] = 2;
                    }
                    break;
                case 3:
                    bestTime = currentTime();
                    for (loopIndex = 0; loopIndex < counts[channelIndex]; loopIndex++) {
                        // Sprite i flips direction when time bit i is set. Its frame comes from
                        // bit 2i, so this relies on the low bits of the current time.
                        reversed[channelIndex][loopIndex] = (bestTime & (long) (1 << loopIndex)) > 0L;
                        frameIndex[channelIndex][loopIndex] = (bestTime & (long) (1 << (loopIndex << 1))) > 0L ? 5 : 4;
                    }
                    extraReady = false;
                    // A new burst clears the mark left by the last ending, so channel 3 runs again.
                    bossSpawned = false;
                    channelOriginX[channelIndex] = launchX;
                    z = ((sceneOriginY + layerOffsetY[particleLayer] - scaleCoord(false,launchY, 800)) - bannerOffsets[12]);
                    channelOriginY[channelIndex] = unscaleCoord(false,(sceneOriginY + layerOffsetY[particleLayer] - z), 800);
                    break;
                case 0:
                    bestTime = currentTime();
                    for (loopIndex = 0; loopIndex < counts[channelIndex]; loopIndex++) {
                        reversed[channelIndex][loopIndex] = (bestTime & (long) (1 << loopIndex)) > 0L;
                        frameIndex[channelIndex][loopIndex] = (bestTime & (long) (1 << (loopIndex << 1))) > 0L ? 1 : 0;
                    }
                    break;
                case 5:
                    channelOriginX[channelIndex] = launchX;
                    for (loopIndex = 0; loopIndex < counts[channelIndex]; loopIndex++) {
                        shotAges[0][loopIndex] = 0;
                        shotAges[1][loopIndex] = 0;
                        // Clears all trailSteps+3 history entries of both rows to the -10000 free
                        // marker.
                        for (z = 0; z <= trailSteps + 2; z++)
                            animationTable[0][loopIndex][z] = -10000;
                        for (z = 0; z <= trailSteps + 2; z++)
                            animationTable[1][loopIndex][z] = -10000;
                    }
                    extraReady = false;
                    trailStepsLeft = trailSteps;
                    batchPending = true;
                    // Sets the batch interval to 256 and the batch size to 4, used by
                    // updateChannel.
                    batchInterval = 256;
                    batchSize = 4;
                    break;

            }
            active[channelIndex] = true;
        }
    }

    private static void updateChannel(int channelIndex, int tickDelta) {
        if (channelsAllocated && active[channelIndex]) {
            // For channel 5 only: when elapsed crosses the next multiple of batchInterval (256) this
            // tick and slots remain (trailStepsLeft > 0), request a fresh batch of launches below.
            if (!(channelIndex != 5 || elapsed[channelIndex] % batchInterval + tickDelta < batchInterval || trailStepsLeft <= 0)) {
                batchPending = true;
            }
            // Added after the boundary test above, because that test needs the value from before
            // this tick.
            elapsed[channelIndex] += tickDelta;
            switch (channelIndex) {
                case 0:
                    for (loopIndex = 0; loopIndex < counts[channelIndex]; loopIndex++) {
                        if (!reversed[channelIndex][loopIndex]) {
                            entityX[channelIndex][loopIndex] = (sceneOriginX - laneBase[particleLayer] + scaleCoord(true,(channelOriginX[channelIndex] + evaluateCurve(itemKinds[channelIndex] + loopIndex,elapsed[channelIndex])),800));
                        } else {
                            entityX[channelIndex][loopIndex] = (sceneOriginX - laneBase[particleLayer] + scaleCoord(true,(channelOriginX[channelIndex] - evaluateCurve(itemKinds[channelIndex] + loopIndex,elapsed[channelIndex])),800));
                        }
                        entityY[channelIndex][loopIndex] = (sceneOriginY + layerOffsetY[particleLayer] - scaleCoord(false,(channelOriginY[channelIndex] + evaluateCurve((itemKinds[channelIndex] + loopIndex) + counts[channelIndex],elapsed[channelIndex])),800));
                    }
                    // The channel stops once every sprite has left to the left (x <= 0).
                    allDone = true;
                    for (loopIndex = 0; loopIndex < counts[channelIndex]; loopIndex++) {
                        if (entityX[channelIndex][loopIndex] > 0) {
                            allDone = false;
                        }
                    }

                    if (allDone) {
                        active[channelIndex] = false;
                        return;
                    }
                    break;
                case 1:
                case 2:
                    for (loopIndex = 0; loopIndex < counts[channelIndex]; loopIndex++) {
                        entityX[channelIndex][loopIndex] = sceneOriginX - laneBase[particleLayer] + scaleCoord(true,(channelOriginX[channelIndex] + evaluateCurve(itemKinds[channelIndex] + loopIndex,elapsed[channelIndex])),800);
                        entityY[channelIndex][loopIndex] = 0 + (sceneOriginY + layerOffsetY[particleLayer] - scaleCoord(false,(channelOriginY[channelIndex] + evaluateCurve((itemKinds[channelIndex] + loopIndex) + counts[channelIndex],elapsed[channelIndex])),800));
                    }
                    // Channels 1 and 2 stop once every sprite has moved above the screen top (y <=
                    // 0).
                    allDone = true;
                    for (loopIndex = 0; loopIndex < counts[channelIndex]; loopIndex++) {
                        if (entityY[channelIndex][loopIndex] > 0) {
                            allDone = false;
                        }
                    }
                    if (allDone) {
                        active[channelIndex] = false;
                        return;
                    }
                    break;
                case 3:
                    // Every 1024 units the cycle wraps. All sprites except the last are
                    // re-randomised from the bits of the current time.
                    if (elapsed[channelIndex] > 1024) {
                        elapsed[channelIndex] -= 1024;
                        bestTime = currentTime();
                        for (loopIndex = 0; loopIndex < counts[channelIndex] - 1; loopIndex++) {
                            reversed[channelIndex][loopIndex] = (bestTime & (long) (1 << loopIndex)) > 0L;
                            frameIndex[channelIndex][loopIndex] = (bestTime & (long) (1 << (loopIndex << 1))) > 0L ? 5 : 4;
                        }

                    }
                    // The last sprite is enabled only in the middle window, 256 to 768. Outside
                    // that window it is parked at -10000 below until extraReady is set.
                    if (elapsed[channelIndex] > 256 && elapsed[channelIndex] < 768) {
                        if (!extraReady) {
                            extraReady = true;
                        }
                        reversed[channelIndex][counts[channelIndex] - 1] = (bestTime & (long) (1 << (counts[channelIndex] - 1))) > 0L;
                        frameIndex[channelIndex][counts[channelIndex] - 1] = (bestTime & (long) (1 << ((counts[channelIndex] - 1) << 1))) > 0L ? 5 : 4;
                    }
                    for (loopIndex = 0; loopIndex < counts[channelIndex]; loopIndex++) {
                        // A non-positive curve value hides the sprite by parking it at -10000.
                        if ((hitDelta = evaluateCurve(itemKinds[channelIndex] + loopIndex,elapsed[channelIndex])) > 0) {
                            if (!reversed[channelIndex][loopIndex]) {
                                entityX[channelIndex][loopIndex] = (sceneOriginX - laneBase[particleLayer] + scaleCoord(true,(channelOriginX[channelIndex] + hitDelta),800));
                            } else {
                                entityX[channelIndex][loopIndex] = (sceneOriginX - laneBase[particleLayer] + scaleCoord(true,(channelOriginX[channelIndex] - hitDelta),800));
                            }
                            entityY[channelIndex][loopIndex] = (sceneOriginY + layerOffsetY[particleLayer] - scaleCoord(false,(channelOriginY[channelIndex] + evaluateCurve((itemKinds[channelIndex] + loopIndex) + counts[channelIndex],elapsed[channelIndex])),800));
                        } else {
                            entityX[channelIndex][loopIndex] = -10000;
                        }

                    }
                    if (!extraReady) {
                        entityX[channelIndex][counts[channelIndex] - 1] = -10000;
                    }
                    if (bossSpawned) {
                        active[channelIndex] = false;
                        return;
                    }
                    break;
                case 5:
                    for (loopIndex = 0; loopIndex < counts[channelIndex]; loopIndex++) {
                        for (int i = 0; i < 2; i++) {
                            // A shot that reaches 512 time units is reset. Its end point is
                            // written into animationTable at index hitboxes only when that index
                            // and the next two are still free (-10000).
                            if (shotAges[i][loopIndex] + tickDelta >= 512) {
                                shotAges[i][loopIndex] = 0;
                                if (animationTable[i][loopIndex][hitboxes[i][loopIndex]] == -10000 && animationTable[i][loopIndex][hitboxes[i][loopIndex] + 1] == -10000 && animationTable[i][loopIndex][hitboxes[i][loopIndex] + 2] == -10000) {
                                    // The end point follows the row's own spread, as its live position below
                                    // does: row 1 is mirrored and sits 60 world units higher.
                                    animationTable[i][loopIndex][hitboxes[i][loopIndex]] = (sceneOriginX - laneBase[particleLayer] + scaleCoord(true,channelOriginX[channelIndex] + (1 - 2 * i) * (evaluateCurve(itemKinds[channelIndex] + loopIndex,512) * hitboxes[i][loopIndex]) / trailSteps,800));
                                    pathY[i][loopIndex][hitboxes[i][loopIndex]] = (sceneOriginY + layerOffsetY[particleLayer] - scaleCoord(false,(channelOriginY[channelIndex] + (evaluateCurve((itemKinds[channelIndex] + loopIndex) + counts[channelIndex],512) * attackBoxes[i][loopIndex]) / trailSteps + 60 * i),800));
                                    frameTable[i][loopIndex][hitboxes[i][loopIndex]] = pathKind[i][loopIndex] + 1;
                                }
                            }
                        }

                    }
                    if (batchPending) {
                        // Keeps drawing random slots until batchSize of them have been started
                        loopIndex = 0;
                        // Loops until batchSize slots are taken and retries on a busy slot. If
                        // fewer than batchSize free slot pairs exist, this never ends.
                        while (loopIndex < batchSize) {
                            int slotIndex = nextScaled(counts[channelIndex]);
                            int rowIndex = nextScaled(2);
                            if (shotAges[rowIndex][slotIndex] != 0 || animationTable[rowIndex][slotIndex][trailStepsLeft] != -10000) {
                                continue;
                            }
                            shotAges[rowIndex][slotIndex] = 1;
                            hitboxes[rowIndex][slotIndex] = trailStepsLeft;
                            // Vertical spread is trailStepsLeft plus a value from -3 to +1, assuming
                            // nextScaled(5) returns 0 to 4.
                            attackBoxes[rowIndex][slotIndex] = trailStepsLeft + nextScaled(5) - 3;
                            int index;
                            // Chooses an animTable row per slot: slots 10 and up map to 21 and
                            // above, slots 0-9 map to 35-44.
                            if (slotIndex > 9) {
                                index = slotIndex - 10 + 21;
                            } else {
                                index = slotIndex + 35;
                            }
                            int slope;
                            // A positive slope always uses path kind 0. Otherwise steeper negative
                            // slopes allow a wider random range of kinds.
                            if ((slope = (animTable[index][8] * attackBoxes[rowIndex][slotIndex]) / trailSteps) > 0) {
                                pathKind[rowIndex][slotIndex] = 0;
                            } else {
                                if (slope > -120) {
                                    pathKind[rowIndex][slotIndex] = nextScaled(2);
                                } else {
                                    pathKind[rowIndex][slotIndex] = nextScaled(3);
                                }
                            }
                            loopIndex++;
                        }

                        batchPending = false;
                        // Each batch takes the next lower history index, so the batches stop
                        // once trailStepsLeft reaches 0.
                        trailStepsLeft--;
                    }
                    for (loopIndex = 0; loopIndex < counts[channelIndex]; loopIndex++) {
                        if (shotAges[0][loopIndex] > 0) {
                            if (shotAges[0][loopIndex] > 0) {
                                shotAges[0][loopIndex] += tickDelta;
                            }
                            if (shotAges[0][loopIndex] < 512) {
                                entityX[channelIndex][loopIndex] = (sceneOriginX - laneBase[particleLayer] + scaleCoord(true,(channelOriginX[channelIndex] + (evaluateCurve(itemKinds[channelIndex] + loopIndex, shotAges[0][loopIndex]) * hitboxes[0][loopIndex]) / trailSteps),800));
                                entityY[channelIndex][loopIndex] = (sceneOriginY + layerOffsetY[particleLayer] - scaleCoord(false,(channelOriginY[channelIndex] + (evaluateCurve((itemKinds[channelIndex] + loopIndex) + counts[channelIndex], shotAges[0][loopIndex]) * attackBoxes[0][loopIndex]) / trailSteps),800));
                            }
                        }
                        if (shotAges[1][loopIndex] > 0) {
                            if (shotAges[1][loopIndex] > 0) {
                                shotAges[1][loopIndex] += tickDelta;
                            }
                            if (shotAges[1][loopIndex] < 512) {
                                entityMirrorX[channelIndex][loopIndex] = (sceneOriginX - laneBase[particleLayer] + scaleCoord(true,(channelOriginX[channelIndex] - (evaluateCurve(itemKinds[channelIndex] + loopIndex, shotAges[1][loopIndex]) * hitboxes[1][loopIndex]) / trailSteps),800));
                                // The second row mirrors the horizontal offset (channelOriginX minus) and
                                // sits 60 world units lower.
                                entityMirrorY[channelIndex][loopIndex] = (sceneOriginY + layerOffsetY[particleLayer] - scaleCoord(false,(channelOriginY[channelIndex] + (evaluateCurve((itemKinds[channelIndex] + loopIndex) + counts[channelIndex], shotAges[1][loopIndex]) * attackBoxes[1][loopIndex]) / trailSteps + 60),800));
                            }
                        }
                    }
                    break;

            }
        }
    }

    private static void updateShots(int channelIndex, int tickDelta, int alpha) {
        // An alpha of 1024 or more turns off the shot channel for good, and this must happen
        // before the slot index is computed.
        if (alpha >= 1024) {
            active[4] = false;
        }
        if (!channelsAllocated || !active[4]) {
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
        int shotSlot = alpha * (rate >> 8) >> 10;
        if (entityX[4][shotSlot] == -10000 && nextScaled(aimAngle >> 6) > 0) {
            spawnX[shotSlot] = channelOriginX[4];
            spawnY[shotSlot] = channelOriginY[4];
            entityX[4][shotSlot] = 0;
            // Starts the shot's clock at -s so that the += s in the loop below makes its first
            // position time 0.
            hazardX[shotSlot] = -tickDelta;
            hazardY[shotSlot] = nextScaled(2);
            frameIndex[4][shotSlot] = alpha > 512 ? 7 : 6;
        }
        for (loopIndex = 0; loopIndex < entityTotal; loopIndex++) {
            if (entityX[4][loopIndex] != -10000) {
                hazardX[loopIndex] += tickDelta;
                entityX[4][loopIndex] = (sceneOriginX - laneBase[particleLayer] + scaleCoord(true,(spawnX[loopIndex] + evaluateCurve(itemKinds[4] + hazardY[loopIndex], hazardX[loopIndex])),800));
                entityY[4][loopIndex] = (sceneOriginY + layerOffsetY[particleLayer] - scaleCoord(false,(spawnY[loopIndex] + evaluateCurve((itemKinds[4] + hazardY[loopIndex]) + counts[4],hazardX[loopIndex])),800));
                // A shot is removed when it falls into the bottom eighth of the screen or gets
                // older than 1024.
                if (entityY[4][loopIndex] > screenHeight - (screenHeight >> 3) || hazardX[loopIndex] > 1024) {
                    entityX[4][loopIndex] = -10000;
                }
            }
        }

    }

    /**
     * Drops the channel arrays and clears channelsAllocated, so the next initChannel allocates them
     * again. This must not run while an update loop is in progress.
     */
    private static void releaseChannels() {
        counts = null;
        channelOriginX = null;
        channelOriginY = null;
        entityX = null;
        entityMirrorX = null;
        entityY = null;
        entityMirrorY = null;
        reversed = null;
        frameIndex = null;
        elapsed = null;
        itemKinds = null;
        active = null;
        channelsAllocated = false;
        particleImages = null;
    }

    /**
     * Reads five tables for the level and precomputes the screen x of each grid entry (tileScreenX)
     * and its y (tileScreenY), each scaled by that layer's divisor.
     */
    private static void loadLevel(String name, int[] instanceSlots) {
        byte[] flags = (byte[]) readPrimitiveArray(openStream(name, 0),1,1);
        int[] scale = (int[]) readPrimitiveArray(openStream(name, 1), 4, 2);
        byte[][] tileTypes = (byte[][]) readArray2D(openStream(name, 2), 1, 1);
        int[][] tileX = (int[][]) readArray2D(openStream(name, 3), 4, 2);
        int[][] tileY = (int[][]) readArray2D(openStream(name, 4), 4, 2);
        int[] columnSums = instanceSlots;
        int[][] cellRows = tileY;
        int[][] quantity = tileX;
        byte[][] itemIds = tileTypes;
        int[] layerDepths = scale;
        byte[] levelFlags = flags;
        pathSpeed = screenWidth * 4 / 3;
        GameCanvas.gridCells = quantity;
        GameCanvas.cellRows = cellRows;
        GameCanvas.itemIds = itemIds;
        GameCanvas.columnSums = columnSums;
        GameCanvas.layerDepths = layerDepths;
        GameCanvas.levelFlags = levelFlags;
        sceneScrollX = sceneScrollY = 0;
        laneBase = new int[layerDepths.length];
        layerOffsetY = new int[layerDepths.length];
        sceneOriginX = screenWidth >> 1;
        sceneOriginY = screenHeight >> 2;
        tileScreenX = new int[quantity.length][];
        tileScreenY = new int[quantity.length][];
        for (int i = 0; i < layerDepths.length; i++) {
            int layerDepth = layerDepths[i];
            if (gridCells[i] != null) {
                int arrLen = gridCells[i].length;
                tileScreenX[i] = new int[arrLen];
                for (int o = 0; o < arrLen; o++) {
                    tileScreenX[i][o] = scaleCoord(true, quantity[i][o], layerDepth);
                }
            }
            if (cellRows[i] != null) {
                // The length comes from gridCells[i], so a cellRows row must be at least that
                // long.
                int arrLen = gridCells[i].length;
                tileScreenY[i] = new int[arrLen];
                for (int o = 0; o < arrLen; o++) {
                    tileScreenY[i][o] = scaleCoord(false, tileY[i][o], layerDepth);
                }
            }

        }
        firstVisibleTile = new int[layerDepths.length];
    }

    /**
     * Does nothing when x has not changed. Otherwise it rescales each layer's offset and moves
     * that layer's cursor firstVisibleTile toward the column at the left edge of the screen.
     */
    private static void setScrollX(int x) {
        // The scan direction comes from comparing against the old position, so it must be read before
        // sceneScrollX is overwritten.
        int scrollingBack = x < sceneScrollX ? 1 : 0;
        if (sceneScrollX == x) {
            return;
        }
        sceneScrollX = x;
        for (int loopIndex = 0; loopIndex < laneBase.length; loopIndex++) {
            laneBase[loopIndex] = scaleCoord(true,x,layerDepths[loopIndex]);
        }
        for (int loopIndex = 0; loopIndex < laneBase.length; loopIndex++) {
            int leftEdge = laneBase[loopIndex] - sceneOriginX - screenWidth;
            int tile = firstVisibleTile[loopIndex];
            if (scrollingBack != 0) {
                while (tile > 0 && tileScreenX[loopIndex][tile] > leftEdge) {
                    tile--;
                }
            } else {
                while (tile < tileScreenX[loopIndex].length - 1 && tileScreenX[loopIndex][tile] < leftEdge) {
                    tile++;
                }
            }
            firstVisibleTile[loopIndex] = tile;
        }
    }

    private static void setScrollY(int y) {
        if (sceneScrollY == y) {
            return;
        }
        sceneScrollY = y;
        for (int i = 0; i < layerOffsetY.length; i++) {
            // The vertical parallax offset is pathSpeed*y divided by the layer divisor, so layers
            // with larger divisors move less.
            layerOffsetY[i] = (pathSpeed * y / layerDepths[i]);
        }
    }

    private static void setBaseY(int y) {
        sceneOriginY = y;
    }

    /**
     * Maps a world value to screen pixels: width or pathSpeed times value over divisor depth. With
     * screenWidth 240, value 400 and depth 800 this gives 120. The multiply happens before the
     * divide, so a large value can overflow int. A depth of zero throws.
     */
    private static int scaleCoord(boolean horizontal, int value, int depth) {
        return (horizontal ? screenWidth : pathSpeed) * value / depth;
    }

    /**
     * Inverse of scaleCoord with the same axis choice. Integer division means a round trip can
     * lose up to one unit.
     */
    private static int unscaleCoord(boolean horizontal, int value, int depth){
        return value * depth / (horizontal ? screenWidth : pathSpeed);
    }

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
        for (int layer = layerDepths.length - 1; layer >= 0; layer--) {
            // The screen row where world height 0 meets this layer; the sky and ground bands below
            // are placed relative to it.
            int horizon = sceneOriginY - (scaleCoord(false, 0, layerDepths[layer]) - layerOffsetY[layer]);
            switch (levelFlags[layer]) {
                // Style 2 draws the ground as stacked bands from this layer's depth to the next
                // nearer layer's depth, with the color stepping across the gradient on each band.
                // It reads layerDepths[layer - 1], so it must never be the style of layer 0.
                case 2:
                    {
                        int bandTop = sceneOriginY - (scaleCoord(false, 512, layerDepths[layer]) - layerOffsetY[layer]);
                        startAnimation(2, 0, 100, 0, 2, 0, false);
                        startAnimation(3, layerDepths[layer], layerDepths[layer - 1], 0, 3, 0, false);
                        int firstTop = bandTop;
                        int bandBottom = 0;
                        graphics.setColor(groundColors[0]);
                        // Each pass draws one band from the previous bottom edge down to the edge
                        // at the next tweened depth, so the bands meet with no gaps.
                        while (!animDone[3]) {
                            int depth = updateAnimation(3);
                            int offset = scaleCoord(false, sceneScrollY, depth);
                            bandBottom = sceneOriginY - (scaleCoord(false, 512, depth) - offset);
                            graphics.fillRect(0, bandTop, screenWidth, bandBottom - bandTop);
                            bandTop = bandBottom;
                            // The color is set after the fill, so the first band always uses
                            // groundColors[0] and each later band uses the color computed in the
                            // pass before it.
                            graphics.setColor(blendColorsByPhase(groundColors[0], groundColors[1], groundColors[2], updateAnimation(2)));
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
                        int bandHeight = scaleCoord(false, 512, layerDepths[layer]);
                        int bandY = horizon;
                        for (int band = 0; band < 2; band++) {
                            bandY -= bandHeight;
                            // band*100/3 gives blend amounts of 0 and 33, so the two bands fade
                            // from skyColors[2] toward skyColors[1].
                            graphics.setColor(blendColorsByPhase(skyColors[2], skyColors[1], skyColors[0], band * 100 / 3));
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
            int baseY = sceneOriginY + layerOffsetY[layer];
            int baseX = sceneOriginX - laneBase[layer];
            byte[] tiles = itemIds[layer];
            // Particles draw only when layer 1 is the one just behind the active layer, so they
            // appear between that layer and the nearer layers drawn after it.
            if (channelsAllocated && layer == particleLayer - 1 && layer == 1) {
                if (channelsAllocated) {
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
                                                    entityY[emitter][particleIndex] - (particleImages[frameIndex[emitter][particleIndex]].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                                        }
                                        particleIndex++;
                                    }
                                    break;
                                case 5:
                                    particleIndex = 0;
                                    while (particleIndex < counts[emitter]) {
                                        // Trail points are drawn from index 10 up to trailCount
                                        // inclusive; earlier indices are never drawn here. Each
                                        // trail uses its own frame indices.
                                        trailIndex = 10;
                                        while (trailIndex <= trailCount) {
                                            if (animationTable[0][particleIndex][trailIndex] != -10000) {
                                                graphics.drawImage(particleImages[frameTable[0][particleIndex][trailIndex]],
                                                        animationTable[0][particleIndex][trailIndex] - (particleImages[frameTable[0][particleIndex][trailIndex]].getWidth() >> 1),
                                                        pathY[0][particleIndex][trailIndex] - (particleImages[frameTable[0][particleIndex][trailIndex]].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                                            }
                                            trailIndex++;
                                        }
                                        trailIndex = 10;
                                        while (trailIndex <= trailCount) {
                                            if (animationTable[1][particleIndex][trailIndex] != -10000) {
                                                graphics.drawImage(particleImages[frameTable[1][particleIndex][trailIndex]],
                                                        animationTable[1][particleIndex][trailIndex] - (particleImages[frameTable[1][particleIndex][trailIndex]].getWidth() >> 1),
                                                        pathY[1][particleIndex][trailIndex] - (particleImages[frameTable[1][particleIndex][trailIndex]].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                                            }
                                            trailIndex++;
                                        }
                                        // The trail heads are drawn with particle image 0 only
                                        // while their trail is active.
                                        if (shotAges[0][particleIndex] > 0) {
                                            graphics.drawImage(particleImages[0], entityX[emitter][particleIndex] - (particleImages[0].getWidth() >> 1),
                                                    entityY[emitter][particleIndex] - (particleImages[0].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                                        }
                                        if (shotAges[1][particleIndex] > 0) {
                                            graphics.drawImage(particleImages[0], entityMirrorX[emitter][particleIndex] - (particleImages[0].getWidth() >> 1),
                                                    entityMirrorY[emitter][particleIndex] - (particleImages[0].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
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
                                                    entityY[emitter][particleIndex] - (particleImages[frameIndex[emitter][particleIndex]].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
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
                int tile = firstVisibleTile[layer];
                // Tiles are sorted by x; drawing stops at the first tile past one and a half
                // screen widths to the right of the view, and starts at firstVisibleTile.
                int limit = laneBase[layer] - sceneOriginX + screenWidth * 3 / 2;
                int[] xs = tileScreenX[layer];
                for (; tile < xs.length && limit > xs[tile]; tile++) {
                    int y = baseY - tileScreenY[layer][tile];
                    int x = baseX + xs[tile];
                    drawObject(graphics, tiles[tile], x, y);
                }
            }
            if (sceneObjectX != null && objectIndex < sceneObjectX.length) {
                // The depth comes from the layer of the next unread object, and that object may
                // belong to a different layer than the one being drawn.
                int depth = layerDepths[sceneObjectLayers[objectIndex]];
                // The visible object window starts one layer unit (512) left of the view edge in
                // world units and spans 2048, so objects just off either side still draw.
                int start = unscaleCoord(true, laneBase[layer] - sceneOriginX, layerDepths[layer]) - 512;
                for (; objectIndex < sceneObjectX.length && sceneObjectLayers[objectIndex] == layer; objectIndex++) {
                    if (sceneObjectX[objectIndex] > start && sceneObjectX[objectIndex] < start + 2048) {
                        int y = baseY - scaleCoord(false, sceneObjectY[objectIndex], depth);
                        int x = baseX + scaleCoord(true, sceneObjectX[objectIndex], depth);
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
                graphics.drawImage(imageIcon, x - (imageIcon.getWidth() >> 1), y - bannerOffsets[12] - (imageIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            }
            if (channelsAllocated && type == 9) {
                // Type 9 places emitter 5's height at the top of that object, converted back to
                // world units at depth 800, and ends the draw there.
                channelOriginY[5] = unscaleCoord(false, sceneOriginY + layerOffsetY[particleLayer] - (y - bannerOffsets[9]), 800);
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
                                                pointerX = markerX;
                                                pointerY = markerY;
                                                continue;
                                            default:
                                                continue;
                                        }
                                    case 1:
                                        switch (animation) {
                                            case 2:
                                            case 3:
                                            case 4:
                                                channelOriginX[4] = unscaleCoord(true, -sceneOriginX + laneBase[particleLayer] + markerX, 800);
                                                channelOriginY[4] = unscaleCoord(false, sceneOriginY + layerOffsetY[particleLayer] - markerY, 800);
                                                continue;
                                            case 7:
                                                pointerX = markerX;
                                                pointerY = markerY;
                                                continue;
                                            case 9:
                                                channelOriginX[0] = unscaleCoord(true, -sceneOriginX + laneBase[particleLayer] + markerX, 800);
                                                channelOriginY[0] = unscaleCoord(false, sceneOriginY + layerOffsetY[particleLayer] - markerY, 800);
                                                continue;
                                            case 10:
                                                channelOriginX[1] = unscaleCoord(true, -sceneOriginX + laneBase[particleLayer] + markerX, 800);
                                                channelOriginY[1] = unscaleCoord(false, sceneOriginY + layerOffsetY[particleLayer] - markerY, 800);
                                                continue;
                                            default:
                                                continue;
                                        }
                                    case 2:
                                        switch (animation) {
                                            case 4:
                                                pointerX = markerX;
                                                pointerY = markerY;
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
                                                    int score = animation == 0 ? (resultScoreA + 5) / 10 : (resultScoreB + 5) / 10;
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
                                        transform = Sprite.TRANS_ROT90;
                                        regionWidth = regionHeight;
                                        regionHeight = regions[(region << 2) + 2];
                                        break;
                                    case 2:
                                        transform = Sprite.TRANS_ROT180;
                                        break;
                                    case 3:
                                        transform = Sprite.TRANS_ROT270;
                                        regionWidth = regionHeight;
                                        regionHeight = regions[(region << 2) + 2];
                                        break;
                                    default:
                                        if (mirrorX && !mirrorY) {
                                            transform = Sprite.TRANS_MIRROR;
                                            break;
                                        }
                                        if (!mirrorX && mirrorY) {
                                            transform = Sprite.TRANS_MIRROR_ROT180;
                                            break;
                                        }
                                        if (mirrorX && mirrorY) {
                                            transform = Sprite.TRANS_ROT180;
                                        }
                                        break;
                                }
                                // Any exception from drawRegion is ignored, so a region that falls
                                // outside its sheet skips that part and the frame keeps drawing.
                                try {
                                    graphics.drawRegion(image, regionX, regionY, regionWidth, regionHeight, transform,
                                            originX + offsetX, originY + offsetY, Graphics.TOP | Graphics.LEFT);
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
            initFont(2, Font.FACE_MONOSPACE, true);
            loadLevel("/TSB.bin", slots);
            titleImages = new Image[2];
            loadSoundSet(79872);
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

    private static int[] xPositions;
    private static int[] widths;
    private static int[] heights;
    private static boolean[] visible;
    private static int[][] cellValues;
    private static int[][] cellStates;
    private static boolean ready;
    private static int viewHeight;
    private static int viewX;
    private static int viewY;
    private static boolean dirty;
    private static int[] sceneObjectY;
    private static int[][] debrisPositions;
    private static int[] targetKeyCodes;
    private static int activeTarget;
    private static int targetKeyCode;
    private static boolean shiftPressed;
    private static int rumbleLevel;
    private static int blinkCount;
    private static boolean blinkOn;
    private static int modeFrame;
    private static boolean pausedFlag;
    // When the last sub-screen ended (runSubScreen); the pause menu keeps its own pauseStartTime.
    private static long subScreenTime;
    private static int backgroundWidth;
    private static int backgroundHeight;
    private static int[] imagePalette;
    private static int[] recordScoresA;
    private static int[] recordScoresB;
    private static long[] recordTimes;
    private static char[][] recordNames;
    private static boolean creditsScrolling;
    private static long creditsTime;
    private static boolean listingMode;
    private static boolean listingOpen;
    private static int[] dateFields;
    private static int[] dateOffsets;
    private static short[][] frameHeaders;
    private static byte[][] spriteFlags;
    private static short[][][] spriteParts;
    private static short[][] paletteData;
    private static char[][] dataLines;
    private static short[] dataShorts;
    private static byte[] dataBytes;
    private static short[] dataExtra;
    private static int[] dataValues;
    private static int dataCount;
    private static int dataIndex;
    private static int dataStart;
    private static int savedVolume;
    private static int savedSfx;
    private static volatile boolean stopRequested;
    private static boolean isDemo;

    private static void updateSelection( int frameTicks )
    {
	int scrollPos = updateAnimation( 4 );
	
	for ( int i = 0xF; i > 0; i-- )
	{
	    int slotX = sceneObjectX[ i ];
	    int cutoffX = sceneObjectX[ 0 ];
	    int instanceIndex = i + 2;
	    
	    updateInstance( instanceIndex, frameTicks );
	    
	    boolean slotFree = ( getVisibleParts( instanceIndex ) & 1 ) == 0;
	    
	    // An active slot that falls behind sceneObjectX[0] ends. If no color was assigned to it yet,
	    // it is marked red and counted as a miss.
	    if ( ( i == activeTarget ) && ( slotX < cutoffX ) )
	    {
		if ( activeTarget == 0xF )
		{
		    centerX = -1;
		}
		
		if ( debrisPositions[ activeTarget - 1 ][ 1 ] == -1 )
		{
		    debrisPositions[ activeTarget - 1 ][ 1 ] = 0xFFFF0000;
		    
		    playSound( 0xC );
		    colors[ ( rumbleLevel << 1 ) + 1 ]++;
		}
		
		targetKeyCode = -1;
		activeTarget = -1;
	    }
	    // A slot is picked up only when none is active, its part 0 is hidden, and it lies no
	    // more than 512 units past the scroll position.
	    if ( ( activeTarget == -1 ) && slotFree && ( slotX >= cutoffX ) && ( slotX < scrollPos + 512 ) )
	    {
		activeTarget = i;
		targetKeyCode = targetKeyCodes[ debrisPositions[ i - 1 ][ 0 ] & 0xFF ];
		shiftPressed = debrisPositions[ i - 1 ][ 0 ] > 0xFF;
		rumbleLevel = ( shiftPressed ) ? 1 : 0;
	    }
	}
	if ( activeTarget != -1 )
	{
	    if ( sceneObjectY[ activeTarget ] != 512 )
	    {
		int g = sceneObjectX[ activeTarget ] - sceneObjectX[ 0 ];
		int h = sceneObjectX[ activeTarget ] - scrollPos + 180;
		int i = sceneObjectY[ activeTarget ] - 512 - 200;
		// The y position is interpolated along the remaining distance. A zero distance is guarded
		// against, which avoids a division by zero.
		int j = ( g == 0 ) ? 0 : ( i * h ) / g;
		
		sceneObjectY[ activeTarget ] = 712 + j;
	    }
	    
	    int boundsTop = readInstanceValue( activeTarget + 2, 7 );
	    int boundsHeight = readInstanceValue( activeTarget + 2, 9 );
	    
	    if ( boundsTop + ( boundsHeight >> 1 ) >= 0 )
	    {
		centerY = boundsTop + ( boundsHeight >> 1 );
	    }
	}
	if ( !animDone[ 4 ] )
	{
	    setScrollX( scrollPos );
	}
	// Past 12538 the scroll stops and the end sequence starts. The frame check makes this start
	// only once.
	if ( ( scrollPos > 12538 ) && ( readInstanceValue( 0, 0 ) != 5 ) )
	{
	    setInstanceFrame( 0, 5 );
	    
	    pauseInstance( 0 );
	    applyFrameRefs( 2, 0 );
	    pauseInstance( 2 );
	}
	else if ( animDone[ 4 ] )  
	{
	    if ( readInstanceValue( 2, 0 ) != 0 )
	    {
		setInstanceFrame( 2, 0 );
	    }
	    
	    setPartsVisible( 2, 0x20, false );
	    resumeInstance( 0 );
	    updateInstance( 0, frameTicks );
	    updateInstance( 1, frameTicks );
	    
	    if ( keyHit )
	    {
		resetKeys();
		beginResults( 0x26, 12, 11, average( 0 ), average( 1 ) );
	    }
	}
	else
	{
	    if ( scrollPos <= 12538 )
	    {
		sceneObjectX[ 0 ] = scrollPos - 180;
	    }
	    if ( activeTarget != -1 )
	    {
		int instanceIndex;
		int visibleParts;
		
		if (
		    ( readInstanceValue( 2, 0 ) != 0 )     &&
		    ( ( ( visibleParts = getVisibleParts( instanceIndex = activeTarget + 2 ) ) & 1 ) == 0 ) &&
		    ( ( visibleParts & 4 ) != 0 )
		)
		{
		    int boxX = readInstanceValue( instanceIndex, 6 );
		    int boxY = readInstanceValue( instanceIndex, 7 );
		    int boxWidth = readInstanceValue( instanceIndex, 8 );
		    int boxHeight = readInstanceValue( instanceIndex, 9 );
		    
		    if ( readInstanceValue( instanceIndex, 0 ) == 9 )
		    {
			// For instance frame 9, the box is widened about its x origin and stretched
			// vertically, while the origin moves up by half the height.
			boxX -= boxWidth;
			boxWidth <<= 1;
			boxY -= boxHeight >> 1;
			boxHeight <<= 1;
		    }
		    
		    // Test the target box against the visible parts of the frame on layer 2
		    short[] layer = frameLayers[ 2 ];
		    short headerOffset = layer[ 0 ];
		    
		    short frameX = layer[ headerOffset + 6 ];
		    short frameY = layer[ headerOffset + 7 ];
		    short frameWidth = layer[ headerOffset + 8 ];
		    short frameHeight = layer[ headerOffset + 9 ];
		    
		    int hitMask;
		    
		    if (
			( frameX + frameWidth - 1 >= boxX ) &&
			( frameX <= boxX + boxWidth - 1 ) &&
			( frameY + frameHeight - 1 >= boxY ) &&
			( frameY <= boxY + boxHeight - 1 )
		    )
		    {
			short spriteIndex = layer[ headerOffset ];
			short[] header = frameHeaders[ spriteIndex ];
			short partCount = header[ 2 ];
			short[][] parts = spriteParts[ spriteIndex ];
			byte[] flags = spriteFlags[ spriteIndex ];
			
			int hits = 0;
			int bit = 1;
			int offset = headerOffset + 10 + partCount;
			short baseX = layer[ headerOffset + 4 ];
			short baseY = layer[ headerOffset + 5 ];
			int partIndex = 0;
			
			while ( true )
			{
			    if ( partIndex >= partCount )
			    {
				hitMask = hits;
				break;
			    }
			    
			    byte partFlags;
			    short partRef;
			    
			    if (
				( ( ~0 & bit ) != 0 ) &&
				( ( ( partFlags = flags[ partCount + partIndex ] ) >> 1 & 0x3 ) != 1 ) &&
				( ( ( partRef = layer[ offset ] ) & 0x8000 ) != 0 )
			    )
			    {
				int entry;
				
				if ( ( entry = partRef & 0x7FFF ) == 0x7FFF )
				{
				    // A part index of 0x7FFF cancels the whole hit test, even if earlier parts
				    // already registered hits.
				    hitMask = 0;
				    break;
				}
				
				int stride = 5;
				
				if ( ( partFlags & 0x80 ) != 0 )
				{
				    stride += 2;
				}
				
				short[] part = parts[ partIndex ];
				int base = entry * stride;
				short attr = part[ base + 4 ];
				short image;
				
				if ( ( image = part[ base + 1 ] ) >= 0 )
				{
				    short[] palette = paletteData[ header[ 3 ] + ( ( attr & 0x70 ) >> 4 ) ];
				    int px = part[ base + 2 ] + baseX;
				    int py = part[ base + 3 ] + baseY;
				    short pw = palette[ ( image << 2 ) + 2 ];
				    short ph = palette[ ( image << 2 ) + 3 ];
				    
				    if (
					( px + pw - 1 >= boxX ) &&
					( px <= boxX + boxWidth - 1 ) &&
					( py + ph - 1 >= boxY ) &&
					( py <= boxY + boxHeight - 1 )
				    )
				    {
					hits |= bit;
				    }
				}
			    }
			    partIndex++;
			    offset += 2;
			    bit <<= 1;
			}
		    }
		    else
		    {
			hitMask = 0;
		    }
		    if ( hitMask != 0 )
		    {
			applyFrameRefs( instanceIndex, 0 );
			setPartsVisible( instanceIndex, 0x1, true );
			vibrate( 200 );
			playSound( 0xB );
			setInstanceScale( instanceIndex, 150 );
			
			if ( activeTarget == 0xF )
			{
			    centerX = -1;
			}
			
			targetKeyCode = -1;
			activeTarget = -1;
		    }
		}
		if ( targetKeyCode != -1 )
		{
		    int i;
		    
		    for ( i = 0; i < targetKeyCodes.length; i++ )
		    {
			if ( targetKeyCodes[ i ] == rawKeyCode )
			{
			    break;
			}
		    }
		    
		    if ( i < targetKeyCodes.length )
		    {
			if ( rawKeyCode == targetKeyCode )
			{
			    if ( readInstanceValue( 2, 0 ) == 0 )
			    {
				resetKeys();
				
				if ( shiftPressed )
				{
				    shiftPressed = false;
				}
				else if ( debrisPositions[ activeTarget - 1 ][ 1 ] == -1 )
				{
				    int dist = absValue( scrollPos + 170 - sceneObjectX[ activeTarget ] );
				    // The distance is scaled so that 350 units map to 100. The result sets the
				    // blend color, and 100 - lateness is added to the score. A distance over 350 makes
				    // lateness exceed 100 and the score gain negative.
				    int lateness = ( dist * 100 ) / 350;
				    
				    debrisPositions[ activeTarget - 1 ][ 1 ] = blendColorsByPhase(
					0xFF90EE90,
					0xFFFFFF00,
					0xFFFF0000,
					lateness
				    );
				    colors[ rumbleLevel << 1 ] += 100 - lateness;
				    colors[ ( rumbleLevel << 1 ) + 1 ]++;
				    
				    setInstanceFrame( 2, ( sceneObjectY[ activeTarget ] == 512 ) ? 2 : 1 );
				}
			    }
			    else
			    {
				resetKeys();
			    }
			}
			else
			{
			    resetKeys();
			    debrisPositions[ activeTarget - 1 ][ 1 ] = 0xFFFF0000;
			    
			    playSound( 0xC );
			    colors[ ( rumbleLevel << 1 ) + 1 ]++;
			}
		    }
		}
	    }
	}
	resetKeys();
	updateInstance( 2, frameTicks );
    }

    private static void checkRewards()
    {
	// The previous value is read before updating, so the sound plays only on the transition from 0
	// to a positive value.
	int prevStep = animValue[ 1 ];
	int newStep = updateAnimation( 1 );

	updateAnimation( 1 );

	if ( ( newStep > 0 ) && ( prevStep == 0 ) )
	{
	    playSound( 0x10 );
	}

	resetKeys();

	if ( animDone[ 1 ] )
	{
	    beginResults( 0x26, 12, 11, average( 0 ), average( 1 ) );
	}
    }

    private static void setSceneImage( Image sceneImage, int sceneColor )
    {
	backgroundImage = sceneImage;
	backgroundWidth = backgroundImage.getWidth();
	backgroundHeight = backgroundImage.getHeight();
	
	fillColor = sceneColor;
    }

    private static void runSubScreen( int blinkStyle, int screenFrame )
    {
	// Modes 3 to 6 and 9 to 10 collapse to blink style 1 or 2 before the blink state is set.
	if ( blinkStyle == 3 || blinkStyle == 4 )
	{
	    blinkStyle = 1;
	}

	if ( blinkStyle == 5 )
	{
	    blinkStyle = 1;
	}
	else if ( blinkStyle == 6 )
	{
	    blinkStyle = 2;
	}

	if ( blinkStyle == 9 )
	{
	    blinkStyle = 1;
	}
	else if ( blinkStyle == 10 )
	{
	    blinkStyle = 2;
	}

	resetKeys();

	int savedState = gameState;

	modeFrame = screenFrame;
	gameState = 6;
	blinkCount = blinkStyle;

	animDone[ 8 ] = false;
	blinkOn = false;
	
	// The loading flag and the game state are saved here and restored after the loop, so the
	// caller's mode resumes unchanged.
	boolean wasLoading = loading;
	
	loading = true;

	currentTime();
	
	stopRequested = true;

	while ( !animDone[ 8 ] )
	{
	    repaintNow();
	    currentTime();
	    
	    // Key 9 always exits the loop. Any other key exits only while the game is paused, no exit
	    // is requested, and less than 300 ms have passed since the pause began.
	    if ( lastKey != 9 )
	    {
		if ( exitRequested || !pausedFlag )
		{
		    continue;
		}
		if ( currentTime() - subScreenTime >= 300L )
		{
		    continue;
		}
	    }
	    
	    resetKeys();
	    animValue[ 8 ] = animTo[ 8 ];

	    animDone[ 8 ] = true;
	    pausedFlag = exitRequested;
	}

	repaintNow();

	loading = wasLoading;
	
	// Restarting the pause timer keeps the sub-screen's closing key from also counting toward the
	// 300 ms window that follows.
	subScreenTime = currentTime();

	gameState = savedState;
	blinkCount = -1;
	blinkOn = false;
    }

    private static char[] formatMarkup( char[] markupText )
    {
	StringBuffer buffer = textBuffer;
	
	// There is room for 40 spans. A text with 40 or more markers overruns this array.
	int[] spans = new int[ 80 ];
	int spanColor = -16777216;
	int spanCount = 0;
	int spanStart = 0;

	buffer.setLength( 0 );
	buffer.append( markupText );

	int j;

	for ( j = 0; j < buffer.length(); j++ )
	{
	    if ( buffer.charAt( j ) == '^' )
	    {
		// A marker is '^' followed by a single digit. Both characters are deleted, so the next
		// character moves to index j. A '^' as the last character makes charAt(j + 1) throw.
		int colorDigit = buffer.charAt( j + 1 ) - 48;

		buffer.delete( j, j + 2 );

		// Each span packs its start in the high 16 bits and its length in the low 16 bits. Since j
		// is already an index into the buffer after the marker was removed, j - spanStart is the
		// length of the span that just ended.
		spans[ spanCount << 1 ] = ( spanStart << 16 ) + j - spanStart;
		spans[ ( spanCount << 1 ) + 1 ] = spanColor;

		spanStart = j;

		// If the digit has no entry in colorTable, the previous color is kept.
		if ( colorDigit < colorTable.length )
		{
		    spanColor = colorTable[ colorDigit ];
		}

		spanCount++;
		// The character after the marker now stands at j: look at it again, it may be a marker.
		j--;
	    }
	}
	if ( spanCount > 0 )
	{
	    spans[ spanCount << 1 ] = ( spanStart << 16 ) + j - spanStart;
	    spans[ ( spanCount << 1 ) + 1 ] = spanColor;
	    
	    // One extra span is added to cover the text after the last marker. When there are no
	    // markers, the palette is null and the text has one color.
	    imagePalette = new int[ ++spanCount << 1 ];
	    
	    System.arraycopy( spans, 0, imagePalette, 0, imagePalette.length );
	}
	else
	{
	    imagePalette = null;
	}

	char[] result = new char[ buffer.length() ];

	buffer.getChars( 0, result.length, result, 0 );
	buffer.setLength( 0 );

	return result;
    }

    private static void initScoreTable()
    {
	entryNames = new char[ 4 ][];
	
	if ( !( readScores() ) )
	{
	    recordScoresA = new int[ 40 ];
	    recordScoresB = new int[ 40 ];
	    recordTimes = new long[ 40 ];
	    recordNames = new char[ 40 ][];
	    
	    long createdTime = currentTime();
	    
	    for ( int i = 0; i < 40; i++ )
	    {
		recordNames[ i ] = "Nostromo".toCharArray();
		
		// Price is ((11 - i%10) / 2) * 10, and tables 30–39 get a further factor of 3. Example: i
		// = 0 gives 50, i = 9 gives 10, i = 30 gives 150.
		recordScoresA[ i ] = ( ( 10 - i % 10 + 1 ) / 2 ) * ( ( i >= 30 ) ? 3 : 1 ) * 10;
		// Stock is 10 on even slots and 0 on odd slots, and three times that for table 3.
		recordScoresB[ i ] = ( 1 - i % 2 ) * ( ( i >= 30 ) ? 3 : 1 ) * 10;
		
		recordTimes[ i ] = createdTime;
	    }
	    saveScores();
	}
	if ( !( loadPrefs() ) )
	{
	    playerCount = 1;
	    entryNames = new char[ 4 ][];
	    
	    char[] baseName = resolveText( 22 );
	    
	    for ( int i = 0; i < 4; i++ )
	    {
		char[] entryName;
		
		System.arraycopy( baseName, 0, entryName = entryNames[ i ] = new char[ baseName.length + 2 ], 0, baseName.length );
		
		entryName[ baseName.length ] = ' ';
		entryName[ baseName.length + 1 ] = (char) ( i + 49 );
	    }
	    
	    baseProgress = 0;
	    // The first run starts at loadPrefs' default volume, 50, for both players.
	    savedVolume = savedSfx = maxVolume = 0x32;
	    
	    savePrefs();
	}
    }

    private static void resetScores()
    {
	try
	{
	    closeStore( recordStore );
	    RecordStore.deleteRecordStore( "toptengdd" );
	    
	    initScoreTable();
	    
	    baseProgress = 0;
	    
	    savePrefs();
	}
	catch ( Exception a )
	{
	}
    }

    private static void saveScores()
    {
	setWaitImage( 2 );
	
	DataOutputStream recordOut = openRecordOutput( "toptengdd", false );
	
	try
	{
	    for ( int i = 0; i < 40; i++ )
	    {
		recordOut.writeInt( recordScoresA[ i ] );
	    }
	    for ( int i = 0; i < 40; i++ )
	    {
		recordOut.writeInt( recordScoresB[ i ] );
	    }
	    for ( int i = 0; i < 40; i++ )
	    {
		recordOut.writeLong( recordTimes[ i ] );
	    }
	    for ( int i = 0; i < 40; i++ )
	    {
		char[] itemName = recordNames[ i ];
		
		int nameLength;
		
		// The length is stored as one byte, so names longer than 127 characters will not read back
		// correctly.
		recordOut.writeByte( (byte) ( nameLength = itemName.length ) );
		
		for ( int j = 0; j < nameLength; j++ )
		{
		    recordOut.writeChar( itemName[ j ] );
		}
	    }
	    commitRecord();
	}
	catch ( Exception e )
	{
	    closeStore( recordStore );
	}
	
	setWaitImage( -1 );
    }

    private static boolean readScores()
    {
	DataInputStream recordIn;
	
	if ( ( recordIn = openRecordInput( "toptengdd" ) ) == null )
	{
	    return false;
	}
	
	setWaitImage( 0x1 );
	try
	{
	    int i;
		
	    recordScoresA = new int[ 40 ];
	    
	    for ( i = 0; i < 40; i++ )
	    {
		recordScoresA[ i ] = recordIn.readInt();
	    }
	    
	    recordScoresB = new int[ 40 ];
	    
	    for ( i = 0; i < 40; i++ )
	    {
		recordScoresB[ i ] = recordIn.readInt();
	    }
	    
	    recordTimes = new long[ 40 ];
	    
	    for ( i = 0; i < 40; i++ )
	    {
		recordTimes[ i ] = recordIn.readLong();
	    }
	    
	    recordNames = new char[ 40 ][];
	    
	    for ( i = 0; i < 40; i++ )
	    {
		// A length that was written as a byte above 127 reads back negative, and the array
		// allocation then throws. Any exception makes this method return false, which causes the
		// defaults to be rebuilt.
		char[] itemName = recordNames[ i ] = new char[ (int) recordIn.readByte() ];
		
		for ( int j = 0; j < itemName.length; j++ )
		{
		    itemName[ j ] = recordIn.readChar();
		}
	    }
		
	    closeStore( recordStore );
	}
	catch ( Exception e )
	{
	    closeStore( recordStore );
	    setWaitImage( -1 );
	    
	    return false;
	}
	
	setWaitImage( -1 );
	
	return true;
    }
    
    private static void saveSettings()
    {
	DataOutputStream recordOut = openRecordOutput( "gamegdd", false );
	
	setWaitImage( 2 );
	
	try
	{
	    recordOut.writeByte( playerCount );
	    recordOut.writeByte( eventIndex );
	    recordOut.writeByte( currentPlayer );
	    
	    // Only playerCount pairs are written. Each value is cut to a short, so it must fit in 16
	    // bits to round-trip.
	    for ( int i = 0; i < playerCount; i++ )
	    {
		recordOut.writeShort( entryScoresA[ i ] );
		recordOut.writeShort( entryScoresB[ i ] );
	    }
	    
	    commitRecord();
	}
	catch ( Exception e )
	{
	    closeStore( recordStore );
	}
	
	setWaitImage( -1 );
    }

    private static void deleteSettings()
    {
	try
	{
	    RecordStore.deleteRecordStore( "gamegdd" );
	}
	catch ( Exception a )
	{
	}
    }
    private static void loadSettings()
    {
	DataInputStream recordIn;
	
	if ( ( recordIn = openRecordInput( "gamegdd" ) ) == null )
	{
	    return;
	}
	
	setWaitImage( 0x1 );
	try
	{
	    playerCount = recordIn.readByte();
	    eventIndex = recordIn.readByte();
	    currentPlayer = recordIn.readByte();
	    entryScoresA = new int[ playerCount ];
	    entryScoresB = new int[ playerCount ];
	    
	    for ( int i = 0; i < playerCount; i++ )
	    {
		entryScoresA[ i ] = recordIn.readShort();
		entryScoresB[ i ] = recordIn.readShort();
	    }
	}
	catch ( Exception e )
	{
	}
	
	closeStore( recordStore );
	setWaitImage( -1 );
    }

    private static void insertScore( int tableIndex, int playerIndex, int scoreA, int scoreB )
    {
	// Each table has 10 slots, so table tableIndex fills indices tableIndex*10 to tableIndex*10+9.
	int tableStart = tableIndex * 10;
	int newRank;
	
	// Both parts are rounded to the nearest ten before they are added. Example: scoreA = 47 and
	// scoreB = 12 give 5 + 1 = 6.
	newRank = ( ( ( scoreA + 5 ) / 10 ) + ( ( scoreB + 5 ) / 10 ) );
	
	int insertedAt = -1;
	int j;
	
	for ( j = 0; j < 10; j++ )
	{
	    int slot = tableStart + j;
	    int slotRank = ( ( recordScoresA[ slot ] + 5 ) / 10 ) + ( ( recordScoresB[ slot ] + 5 ) / 10 );
	    
	    // A higher combined rank wins the slot. On a tie, the larger raw first part wins. An equal rank
	    // with an equal first part does not displace the entry that is already there.
	    if ( ( newRank > slotRank ) || ( ( newRank == slotRank ) && ( scoreA > recordScoresA[ slot ] ) ) )
	    {
		insertedAt = j;
		
		// Entries at and below j move down one place and the last of the ten is dropped. Name
		// references are moved, not copied, which is safe because the slot gets a fresh array just
		// below.
		for ( int n = 9; n > j; n-- )
		{
		    recordScoresA[ tableStart + n ] = recordScoresA[ ( tableStart + n ) - 1 ];
		    recordScoresB[ tableStart + n ] = recordScoresB[ ( tableStart + n ) - 1 ];
		    recordNames[ tableStart + n ] = recordNames[ ( tableStart + n ) - 1 ];
		    recordTimes[ tableStart + n ] = recordTimes[ ( tableStart + n ) - 1 ];
		}
		
		recordTimes[ slot ] = currentTime();
		
		recordScoresA[ slot ] = scoreA;
		recordScoresB[ slot ] = scoreB;
		
		// On the first score recorded while playerCount is 1, the first entry name is rebuilt
		// through editText. This happens once per run.
		if ( ( !dirty ) && ( playerCount == 1 ) )
		{
		    dirty = true;
		    entryNames[ 0 ] = editText( resolveText( 0x17 ), resolveText( 0 ), entryNames[ 0 ], 10 );
		}
		recordNames[ slot ] = new char[ entryNames[ playerIndex ].length ];
		
		System.arraycopy( entryNames[ playerIndex ], 0, recordNames[ slot ], 0, entryNames[ playerIndex ].length );
		
		break;
	    }
	}
	if ( insertedAt >= 0 )
	{
	    saveScores();
	    playSound( ( tableIndex == 3 ) ? 15 : 14 );
	    showScoreList( tableIndex, insertedAt );
	}
    }

    private static void showScoreList( int tableIndex, int highlightRow )
    {
	recordPage = tableIndex;
	
	if ( recordPage == -1 )
	{
	    recordPage = 3;
	}
	
	resetMenu( 0 );
	
	updateListTitle();
	
	for ( int i = recordPage * 10; i < ( recordPage * 10 ) + 10; i++ )
	{
	    char[] recordName = recordNames[ i ];
	    int rank = ( ( recordScoresA[ i ] + 5 ) / 10 ) + ( ( recordScoresB[ i ] + 5 ) / 10 );
	    boolean isHighlighted = i == ( ( recordPage * 10 ) + highlightRow );
	    
	    dataShorts[ dataStart ] = (short) i;
	    dataValues[ dataStart ] = -1;
	    dataLines[ dataStart ] = recordName;
	    dataBytes[ dataStart ] = 4;
	    dataExtra[ dataStart ] = (short) rank;
	    
	    if ( isHighlighted )
	    {
		dataIndex = dataStart;
	    }
	    
	    dataStart++;
	}
	
	addMenuItem( -1, resolveText( 14 ), false );

	dataCount = 0;
	listingOpen = true;

	if ( tableIndex == -1 )
	{
	    listingMode = true;
	}

	runMenu( -1 );

	listingMode = false;
	listingOpen = false;
    }

    private static void updateListTitle()
    {
	byte titleId;
		
	switch ( recordPage )
	{
	    case 0 :
	    {
		titleId = 0x25;
	    }
		
	    break;
		
	    case 1 :
	    {
		titleId = 0x24;
	    }
		
	    break;
		
	    case 2 :
	    {
		titleId = 0x26;
	    }
		
	    break;
		
	    case 3 :
	    {
		titleId = 0x30;
	    }
		
	    break;
		
	    default :
	    {
		return;
	    }
	}
	setMenuTitle( resolveText( titleId ) );
    }

    private static void showScoreDetail( int entryIndex )
    {
	int scoreALabel = -1;
	char[] detailText;
	
	if ( entryIndex != -1 )
	{
	    Calendar calendar = Calendar.getInstance();
	    
	    calendar.setTime( new Date( recordTimes[ entryIndex ] ) );
	    
	    textBuffer.setLength( 0 );
	    
	    appendText( 0x31, false );
	    
	    insertPadded( 8, ( ( recordScoresA[ entryIndex ] + 5 ) / 10 ), 0 );
	    insertPadded( 9, ( ( recordScoresB[ entryIndex ] + 5 ) / 10 ), 0 );

	    scoreALabel = -1;
	    
	    int scoreBLabel = -1;
	    
	    switch ( recordPage )
	    {
		case 0 :
		{
		    scoreALabel = 7;
		    scoreBLabel = 8;
		}
		    
		break;
		
		case 1 :
		{
		    scoreALabel = 5;
		    scoreBLabel = 6;
		}
		    
		break;
		    
		case 2 :
		{
		    scoreALabel = 12;
		    scoreBLabel = 11;
		}
	
		break;
		
		case 3 :
		{
		    scoreALabel = 9;
		    scoreBLabel = 10;
		}
	
		break;
	    }
	    insertText( 10, scoreALabel );
	    insertText( 11, scoreBLabel );

	    for ( int fieldIndex = dateFields.length - 1; fieldIndex >= 0; fieldIndex-- )
	    {
		if ( fieldIndex == 5 )
		{
		    StringBuffer amPmText = new StringBuffer();
		    
		    amPmText.append( ' ' );
		    amPmText.append( resolveText( 0x32 + calendar.get( dateFields[ fieldIndex ] ) ) );
			
		    replacePlaceholders( fieldIndex, amPmText.toString().toCharArray() );
		}
		else if ( fieldIndex == 1 )
		{
		    insertPadded( fieldIndex, ( calendar.get( dateFields[ fieldIndex ] ) + 1 ), dateOffsets[ fieldIndex ] );
		}
		else
		{
		    insertPadded( fieldIndex, calendar.get( dateFields[ fieldIndex ] ), dateOffsets[ fieldIndex ] );
		}
	    }
	    detailText = resolveText( -2 );
	}
	else
	{
	    detailText = resolveText( 14 );
	}
	setHintText( detailText );
    }

    private static void savePrefs()
    {
	setWaitImage( 2 );
		
	DataOutputStream recordOut = openRecordOutput( "prefsgdd", false );
		
	try
	{
	    recordOut.writeByte( playerCount );
			
	    for ( int i = 0; i < 4; i++ )
	    {
		char[] entryName;
		
		int nameLength;
		
		recordOut.writeByte( (byte) ( nameLength = ( entryName = entryNames[ i ] ).length ) );
		
		for ( int j = 0; j < nameLength; j++ )
		{
		    recordOut.writeChar( entryName[ j ] );
		}
	    }
	    recordOut.writeBoolean( isDemo );
	    recordOut.writeByte( maxVolume );
	    recordOut.writeBoolean( extraOptionEnabled );
	    recordOut.writeByte( baseProgress );
	    
	    creditsTime = currentTime();
	    recordOut.writeLong( creditsTime );
	    commitRecord();
	}
	catch ( Exception e )
	{
	    closeStore( recordStore );
	}
	
	setWaitImage( -1 );
    }

    private static boolean loadPrefs()
    {
	DataInputStream recordIn;
	
	if ( ( recordIn = openRecordInput( "prefsgdd" ) ) == null )
	{
	    return false;
	}
	
	setWaitImage( 0x1 );
	
	// A read that fails part way returns false, and the caller then rebuilds the defaults.
	maxVolume = 0x32;
	
	try
	{
	    playerCount = recordIn.readByte();
	    
	    for ( int i = 0; i < 4; i++ )
	    {
		char[] entryName = entryNames[ i ] = new char[ (int) recordIn.readByte() ];
		
		for ( int j = 0; j < entryName.length; j++ )
		{
		    entryName[ j ] = recordIn.readChar();
		}
	    }
	    isDemo = recordIn.readBoolean();
	    maxVolume = recordIn.readByte();
	    extraOptionEnabled = recordIn.readBoolean();
	    baseProgress = recordIn.readByte();
	    creditsTime = recordIn.readLong();
	    
	    // Progress drops by 100 for every three days since the last save
	    baseProgress = (int) ( baseProgress - ( currentTime() - creditsTime ) / 259200000L * 100L );
	    
	    if ( baseProgress < 0 )
	    {		    
		baseProgress = 0;
	    }
		
	    closeStore( recordStore );
	    // Saving again right away stamps the current time, so the same elapsed days are not
	    // subtracted a second time on the next load.
	    savePrefs();
	}
	catch ( Exception e )
	{
	    closeStore( recordStore );
	    setWaitImage( -1 );
	    
	    return false;
	}
	
	// Both saved levels are taken from the maxVolume just read.
	savedVolume = maxVolume;
	savedSfx = maxVolume;
	
	setWaitImage( -1 );
	
	return true;
    }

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
				byte[] entryCounts = new byte[partCount];
				for (int i = 0; i < partCount; i++) {
					entryCounts[i] = stream.readByte();
				}
				spriteParts[idx] = new short[partCount][];
				for (int i = 0; i < partCount; i++) {
					// entry size: 4 or 5 shorts, plus 2 for a movement offset
					int step = (((short) flags[partCount + i]) >> 1 & 0x03) == 1 ? 4 : 5;
					if ((flags[partCount + i] & 0x80) != 0) {
						step += 2;
					}
					spriteParts[idx][i] = new short[entryCounts[i] * step];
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
		frameLayers[instanceIdx][headerSize + 4] = curX;
		frameLayers[instanceIdx][headerSize + 5] = curY;
		// This overwrites the 0x04 set just above: bit 0x01 enables frame callbacks and 0x02 is
		// set only when the frame has index rows.
		frameLayers[instanceIdx][headerSize + 3] = (short) (0x01 | (frameIndices[frameIdx].length > 0 ? 0x02 : 0));
		for (int i = 0; i < partCount; i++) {
			frameLayers[instanceIdx][offset++] = (short) spriteFlagsArr[i];
		}
		for (int i = 0; i < partCount; i++) {
			// Timer starts at 0x7FFF, the largest short; the top bit is the per-part visible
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
	 * A negative newScale is a percentage of the frame's delay, so -50 with a delay of 200 gives
	 * 100. Part timers already running are rescaled by newScale/oldScale, oldScale being the
	 * instance's current scale.
	 */
	private static void setInstanceScale(int instanceIdx, int newScale) {
		short headerSize = frameLayers[instanceIdx][0];
		short curIdx = frameLayers[instanceIdx][headerSize];
		short[] spriteHeader = frameHeaders[curIdx];
		short oldScale = frameLayers[instanceIdx][headerSize + 1];
		if (newScale < 0) {
			newScale = (spriteHeader[0] * (-newScale)) / 100;
		}
		if (newScale == oldScale) {
			return;
		}
		frameLayers[instanceIdx][headerSize + 1] = (short) newScale;
		short partCount = spriteHeader[2];
		for (int i = 0; i < partCount; i++) {
			boolean bigger = frameLayers[instanceIdx][headerSize + 10 + partCount + (i << 1) + 1] >= 0;
			frameLayers[instanceIdx][headerSize + 10 + partCount + (i << 1) + 1] = (short) ((frameLayers[instanceIdx][headerSize + 10 + partCount + (i << 1) + 1] * newScale) / oldScale);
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
		short partCount = spriteHeader[2];
		byte[] refRow = null;
		if (refIndex > 0) {
			refRow = refTable[refIndex - 1];
		}
		int curOffset = headerSize + 10 + partCount;
		byte[] partFlags = spriteFlags[curIdx];
		frameLayers[instanceIdx][headerSize + 3] |= 0x08;
		for (int i = 0; i < partCount; i++) {
			int entryIndex = 0;
			int partTimer = 0;
			if (refIndex > 0) {
				entryIndex = refRow[i];
				int step = (((short) partFlags[partCount + i]) >> 1 & 0x03) == 1 ? 4 : 5;
				if ((partFlags[partCount + i] & 0x80) != 0) {
					step += 2;
				}
				boolean bigger = frameLayers[instanceIdx][headerSize + 1] >= 0;
				partTimer = (short) (frameLayers[instanceIdx][headerSize + 1] * sprite[i][entryIndex * step]);
				if (bigger && partTimer < 0) {
					partTimer = 0x7FFF;
				}
			} else if (refIndex == -1) {
				entryIndex = 0x7FFF;
				partTimer = 0;
			} else {
				boolean bigger = frameLayers[instanceIdx][headerSize + 1] >= 0;
				partTimer = (short) (frameLayers[instanceIdx][headerSize + 1] * sprite[i][0]);
				if (bigger && partTimer < 0) {
					partTimer = 0x7FFF;
				}
			}
			// Keeps the visible bit (0x8000) and replaces only the low 15-bit entry index.
			frameLayers[instanceIdx][curOffset] = (short) ((frameLayers[instanceIdx][curOffset] & 0x8000) + entryIndex);
			frameLayers[instanceIdx][curOffset + 1] = (short) partTimer;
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
		short partCount = spriteHeader[2];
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
				boolean isMarker = ((((short) partFlags[partCount + i]) >> 1 & 0x03) == 1);
				boolean moves = (partFlags[partCount + i] & 0x80) != 0;
				int step = isMarker ? 4 : 5;
				if (moves) {
					step += 2;
				}
				dirty = true;
				boolean partVisible = (frameLayers[instanceIdx][curOffset] & 0x8000) != 0;
				int nextRef = (frameLayers[instanceIdx][curOffset] & 0x7FFF) + 1;
				// A parked ref of 0x7FFF plus 1 wraps to entry 0 without counting as the end of
				// the sequence.
				if (nextRef == 0x8000) {
					nextRef = 0;
				} else if (nextRef >= (sprite[i].length / step)) {
					// The end-of-sequence callback is raised once, from part 0, and only when
					// callbacks are enabled and the sequence has not already finished.
					if (i == 0 && frameLayers[instanceIdx][headerSize + 2] != -2 && (flags & 0x01) != 0) {
						handleFrameEvent(instanceIdx, curIdx, -1);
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
						handleFrameEvent(instanceIdx, curIdx, 0);
						if (state != frameLayers[instanceIdx] || (frameLayers[instanceIdx][headerSize + 3] & 0x08) != 0) {
							return;
						}
					}
					if (nextRef > 0 && (flags & 0x02) != 0) {
						// Scans from the last row so that, when rows share a first entry, the
						// highest row wins; the callback receives row+1.
						for (int j = frameIndices[curIdx].length - 1; j >= 0; j--) {
							if (nextRef == frameIndices[curIdx][j][0]) {
								handleFrameEvent(instanceIdx, curIdx, j + 1);
								if (state != frameLayers[instanceIdx] || (frameLayers[instanceIdx][headerSize + 3] & 0x08) != 0) {
									return;
								}
								break;
							}
						}
					}
				}
				int entryOffset = nextRef * step;
				// The render box of part i sits after the refs and timers: headerSize + 10 +
				// 3*partCount + 4*i.
				int renderOffset = headerSize + 10 + (partCount * 3) + (i << 2);
				boolean emptyBox = true;
				// Only the 5-short entry form carries an image; the 4-short form and cleared parts
				// get an empty box.
				if (partVisible && !isMarker) {
					short imageInfo = sprite[i][entryOffset + 4];
					short imageIdx = sprite[i][entryOffset + 1];
					if (imageIdx >= 0) {
						emptyBox = false;
						// Bits 4 to 6 of the info short choose one of up to 8 palettes, counted
						// from the frame's first palette slot.
						short[] regions = paletteData[spriteHeader[3] + ((imageInfo & 0x70) >> 4)];
						frameLayers[instanceIdx][renderOffset++] = sprite[i][entryOffset + 2];
						frameLayers[instanceIdx][renderOffset++] = sprite[i][entryOffset + 3];
						frameLayers[instanceIdx][renderOffset++] = regions[(imageIdx << 2) + 2];
						frameLayers[instanceIdx][renderOffset++] = regions[(imageIdx << 2) + 3];
					}
				}
				if (emptyBox) {
					frameLayers[instanceIdx][renderOffset++] = 0x7FFF;
					frameLayers[instanceIdx][renderOffset++] = 0x7FFF;
					frameLayers[instanceIdx][renderOffset++] = -0x8000;
					frameLayers[instanceIdx][renderOffset++] = -0x8000;
				}
				if (moves) {
					short nextX = sprite[i][entryOffset + 5];
					short nextY = sprite[i][entryOffset + 6];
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
				frameLayers[instanceIdx][curOffset] = (short) ((partVisible ? 0x8000 : 0) + nextRef);
				boolean wasNonNegative = frameLayers[instanceIdx][curOffset + 1] >= 0;
				// The overshoot below zero is carried into the next delay, so timing does not
				// drift; overflow is clamped to 0x7FFF.
				frameLayers[instanceIdx][curOffset + 1] += (short) ((frameLayers[instanceIdx][headerSize + 1] * sprite[i][entryOffset]));
				if (wasNonNegative && frameLayers[instanceIdx][curOffset + 1] < 0) {
					frameLayers[instanceIdx][curOffset + 1] = 0x7FFF;
				}
			}
			curOffset += 2;
		}
		if (dirty) {
			frameLayers[instanceIdx][headerSize + 3] |= 0x04;
			int minX = 0x7FFF;
			int minY = 0x7FFF;
			int maxX = -0x8000;
			int maxY = -0x8000;
			int offset = headerSize + 10 + (partCount * 3);
			for (int i = 0; i < partCount; i++) {
				int x = frameLayers[instanceIdx][offset++];
				int y = frameLayers[instanceIdx][offset++];
				int w = frameLayers[instanceIdx][offset++];
				int h = frameLayers[instanceIdx][offset++];
				// An empty box (width -0x8000) adds nothing to the bounds.
				if (w < 0)
					continue;
				if (minX > x)
					minX = x;
				if (minY > y)
					minY = y;
				if (maxX < x + w)
					maxX = x + w;
				if (maxY < y + h)
					maxY = y + h;
			}
			// Bounds are stored in absolute coordinates: the position plus the min corner, then
			// the width and height.
			frameLayers[instanceIdx][headerSize + 6] = (short) (frameLayers[instanceIdx][headerSize + 4] + minX);
			frameLayers[instanceIdx][headerSize + 7] = (short) (frameLayers[instanceIdx][headerSize + 5] + minY);
			frameLayers[instanceIdx][headerSize + 8] = (short) (maxX - minX);
			frameLayers[instanceIdx][headerSize + 9] = (short) (maxY - minY);
		} else {
			frameLayers[instanceIdx][headerSize + 3] = (short) (frameLayers[instanceIdx][headerSize + 3] & ~0x04);
		}
	}

	/**
	 * partMask is a bit mask: bit j selects part j, so 0b101 affects parts 0 and 2. Only the
	 * first partCount bits are used.
	 */
	private static void setPartsVisible(int instanceIdx, int partMask, boolean makeVisible) {
		short headerSize = frameLayers[instanceIdx][0];
		short frameIdx = frameLayers[instanceIdx][headerSize];
		short[] spriteHeader = frameHeaders[frameIdx];
		short partCount = spriteHeader[2];
		for (int i = 1, j = 0; j < partCount; i <<= 1, j++) {
			if ((partMask & i) != 0) {
				frameLayers[instanceIdx][headerSize + 10 + partCount + (j << 1)] = (short) ((frameLayers[instanceIdx][headerSize + 10 + partCount + (j << 1)] & ~0x8000) | (makeVisible ? 0x8000 : 0));
			}
		}
	}

	/**
	 * The inverse of setPartsVisible: bit j is set when part j has its top bit set.
	 */
	private static int getVisibleParts(int instanceIdx) {
		short headerSize = frameLayers[instanceIdx][0];
		short frameIdx = frameLayers[instanceIdx][headerSize];
		short[] spriteHeader = frameHeaders[frameIdx];
		short partCount = spriteHeader[2];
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
		int alphaPart = (color1 >>> 24) * (100 - blend) + (color2 >>> 24) * blend;
		alphaPart = ((alphaPart / 100) << 24);
		int redPart = ((color1 >>> 16) & 0xFF) * (100 - blend) + ((color2 >>> 16) & 0xFF) * blend;
		redPart = ((redPart / 100) << 16);
		int greenPart = ((color1 >>> 8) & 0xFF) * (100 - blend) + ((color2 >>> 8) & 0xFF) * blend;
		greenPart = ((greenPart / 100) << 8);
		int bluePart = (color1 & 0xFF) * (100 - blend) + (color2 & 0xFF) * blend;
		bluePart = (bluePart / 100);
		return alphaPart + redPart + greenPart + bluePart;
	}

	/**
	 * phase runs from 0 to 100: 0 to 50 goes color1→color2, above 50 goes color2→color3, each half
	 * stretched to 0 to 100.
	 */
	private static int blendColorsByPhase(int color1, int color2, int color3, int phase) {
		return phase > 50 ? blendColors(color2, color3, (phase - 50) << 1) : blendColors(color1, color2, phase << 1);
	}

	private static byte[] loadBytes(String path, int entry) {
		// A negative entry reads the whole resource; otherwise readPackEntry handles the request.
		return entry >= 0 ? readPackEntry(path, entry) : readResourceBytes(path);
	}

	private static final byte[] readResourceBytes(String path) {
		// Any read error is swallowed, so the caller gets the bytes read so far, possibly an empty
		// array, rather than an exception.
		setWaitImage(0);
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
		setWaitImage(-1);
		return baos.toByteArray();
	}

	/**
	 * With index >= 0 this opens entry index of a packed file, using packOffsets as offsets, so
	 * entry i spans [sizes[i], sizes[i+1]). The shared reader state is saved first and restored on
	 * every path, so an ongoing sequential read is not disturbed.
	 */
	private static DataInputStream openStream(String name, int index) {
		setWaitImage(0);
		setWaitImage(-1);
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
		return new DataInputStream(openResource(midlet.getClass(), name));
	}

	private static Image loadImage(String path, int entry, int retryIndex, int maxRetry) {
		byte[] bytes = loadBytes(path, entry);
		// Empty or missing data gives null rather than a decode error.
		return (bytes != null && bytes.length != 0) ? Image.createImage(bytes, 0, bytes.length) : null;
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
			throw rethrowUnchecked(ex);
		}
	}

	/**
	 * The format is an unsigned 16-bit length, then that many elements, each valueSize bytes wide,
	 * stored into an array of elementSize-byte elements (wider values are truncated). Any read failure
	 * returns null; an unknown elementSize returns null after consuming nothing but the length.
	 */
	private static Object readPrimitiveArray(DataInputStream stream, int elementSize, int valueSize) {
		byte[] tmpUByte = null;
		short[] tmpUShort = null;
		int[] tmpInt = null;
		Object tmpObj = null;
		try {
			int max = readUnsigned(stream, 2);
			switch (elementSize) {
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
				switch (elementSize) {
				case 1:
					tmpUByte[i] = (byte) readUnsigned(stream, valueSize);
					break;
				case 2:
					tmpUShort[i] = (short) readUnsigned(stream, valueSize);
					break;
				case 4:
					tmpInt[i] = readUnsigned(stream, valueSize);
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
	private static Object readArray2D(DataInputStream stream, int elementSize, int valueSize) {
		byte[][] tmpUByte2D = null;
		short[][] tmpUShort2D = null;
		int[][] tmpInt2D = null;
		Object[] tmpObj2D = null;
		try {
			int max = readUnsigned(stream, 2);
			switch (elementSize) {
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
				Object tmpObj = readPrimitiveArray(stream, elementSize, valueSize);
				switch (elementSize) {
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

    private static int[] positionsX;
    private static int[] positionsY;
    private static int[] velocities;
    private static int[] flags;
    private static int[] scores;
    private static Image spriteSheet;
    private static int halfWidth;
    private static int halfHeight;
    private static int textColor;
    private static int tickCount;
    private static boolean needsRepaint;
    private static int pendingTrack;
    private static int yesTextId;
    private static int noTextId;
    private static int okTextId;
    private static int backTextId;

    static {
        // No music mode is chosen before the first setMusicMode. The yes/no box shows texts 3
        // "Yes" and 4 "No"; the name editor's soft keys show 21 "OK" and 14 "Back".
        pendingTrack = -1;
        yesTextId = 3;
        noTextId = 4;
        okTextId = 21;
        backTextId = 14;
    }
    private static int pressedItem;
    private static int defaultMessageTime;
    private static long lastSliderStepTime;
    // Option 30 (setting 3): the cut-scenes (state 17, state 29, the long TOK ending); kept in "prefsgdd".
    private static boolean extraOptionEnabled;
    private static int recordPage;
    private static int[] packOffsets;
    private static DataInputStream packStream;
    private static int packPosition;
    private static String packName;
    private static int menuAnimation;
    private static int menuResult;
    private static boolean backChosen;
    private static int messageKey = -999;
    private static boolean plainMenu;
    private static ByteArrayOutputStream saveBuffer;
    private static int frameSlack;

    // Opens a resource pack and reads its table of entry offsets.
    private static void openPack(String name) {
        if (name == null) {
            closePack();
            return;
        }
        // Reopening the pack already open is skipped, so the stream keeps its current read
        // position.
        if (name.equals(packName)) {
            return;
        }
        try {
            if (packStream != null) {
                packStream.close();
            }
            packName = name;
            Class owner = midlet.getClass();
            (packStream = new DataInputStream(openResource(owner, name))).skip(3L);
            (packOffsets = new int[(packPosition = packStream.readInt()) >> 2])[0] = packPosition;
            for (int i = 1; i < packOffsets.length; i++) {
                packOffsets[i] = packStream.readInt();
            }
        } catch (Exception e) {
        }
    }

    private static void closePack() {
        try {
            if (packStream != null) {
                packStream.close();
            }
            packStream = null;
            packOffsets = null;
            packName = null;
            // A position of -1 makes the next readPackEntry reopen the pack before reading.
            packPosition = -1;
        } catch (Exception e) {
        }
    }

    // Reads one entry of a pack; a pack opened only for this read is closed again and the previous one reopened.
    private static byte[] readPackEntry(String name, int index) {
        setWaitImage(0);
        byte[] data = null;
        try {
            boolean switched = false;
            String previousName = packName;
            // The pack is opened here when none is open, when its position is unknown or when
            // another pack is open; only in that case is it closed again after the read.
            if (packStream == null || packPosition == -1 || !name.equals(previousName)) {
                openPack(name);
                switched = true;
            }
            int start = packOffsets[index];
            int end = packOffsets[index + 1];
            // The stream only moves forward, so reading an entry that lies before the current
            // position needs a fresh open; clearing packName stops openPack from returning early.
            if (start < packPosition) {
                packName = null;
                openPack(name);
            }
            // Entries after the current one are reached by skipping the bytes in between, so
            // reading entries in ascending order avoids reopening. skipBytes repeats the skip: a
            // buffered resource stream skips at most what it holds.
            packStream.skipBytes(start - packPosition);
            // An entry's length is the gap to the next offset, so index must be below the table
            // length minus one.
            data = new byte[end - start];
            packStream.readFully(data);
            // The stream now rests at the end of this entry, which is where the next read starts
            // from.
            packPosition = end;
            if (switched) {
                closePack();
                // The pack that was open before the call is reopened from its start, so its read
                // position is lost.
                if (previousName != null) {
                    openPack(previousName);
                }
            }
        } catch (Exception e) {
        }
        // Entry data can be large, so memory is reclaimed before returning.
        System.gc();
        setWaitImage(-1);
        return data;
    }

    private static void resetMenu(int style) {
        setWaitImage(3);
        setWaitImage(-1);
        // Every menu holds at most 26 items; adding more overruns these arrays.
        dataLines = new char[26][];
        dataShorts = new short[26];
        dataBytes = new byte[26];
        dataExtra = new short[26];
        dataIds = new int[26];
        dataValues = new int[26];
        dataCount = -1;
        dataFlags = new boolean[26];
        dataIndex = -1;
        dataStart = 0;
        menuStyle = style;
        // Style 1 is shown as style 0.
        if (style == 1) {
            menuStyle = 0;
        }
        // Only menus made of plain items keep this flag; toggles and sliders clear it, and it
        // decides whether ids and values survive runMenu.
        plainMenu = true;
        fadeTimer = -1;
        listWidth = -1;
        dataMode = 0;
    }

    private static void setMenuTitle(char[] title) {
        setMessage(title, 0, menuStyle);
    }

    private static void addMenuItem(int id, char[] label, boolean selected) {
        dataShorts[dataStart] = (short) id;
        dataValues[dataStart] = -1;
        dataLines[dataStart] = label;
        if (selected) {
            dataIndex = dataStart;
        }
        dataStart++;
    }

    private static void addToggleItem(int id, char[] label, boolean checked, int setting, boolean focused) {
        dataShorts[dataStart] = (short) id;
        dataLines[dataStart] = label;
        dataBytes[dataStart] = 1;
        // A toggle always starts unchecked; the loop in runMenu copies the real setting into it on
        // the first frame.
        dataExtra[dataStart] = 0;
        dataValues[dataStart] = setting;
        dataStart++;
        plainMenu = false;
    }

    private static void addSliderItem(int id, char[] label, int min, int max, int value, int setting, boolean compact, boolean selected) {
        dataShorts[dataStart] = (short) id;
        dataLines[dataStart] = label;
        dataBytes[dataStart] = (byte) (compact ? 3 : 2);
        dataExtra[dataStart] = (short) value;
        // upper bound in the high half, lower bound in the low half
        dataIds[dataStart] = ((short) max << 16) + (short) min;
        dataValues[dataStart] = setting;
        if (selected) {
            dataIndex = dataStart;
        }
        dataStart++;
        plainMenu = false;
    }

    private static void setItemEnabled(int id, boolean enabled) {
        for (int i = 0; i < dataStart; i++) {
            if (dataShorts[i] == id) {
                dataFlags[i] = !enabled;
            }
        }
    }

    // Runs the menu built with the add methods until an item is chosen; returns the chosen item's id.
    private static int runMenu(int backId) {
        backChosen = false;
        if (arrowIcon == null) {
            imagePage = loadImage("/mb", -1, 0, 0);
            arrowIcon = loadImage("/ma", -1, 0, 0);
        }
        pressedItem = -1;
        int backIndex = -1;
        // Scanning backwards leaves backIndex at the first item whose id matches backId.
        for (int i = dataStart - 1; i >= 0; i--) {
            if (dataShorts[i] == backId) {
                backIndex = i;
            }
        }
        // An empty menu returns -1 without showing anything.
        if (dataStart <= 0) {
            return -1;
        }
        dataEnd = dataStart;
        if (dataIndex < 0) {
            // With no preselected item, focus goes to the first enabled one, or to item 0 when
            // every item is disabled.
            for (int i = 0; i < dataStart; i++) {
                if (!dataFlags[i]) {
                    dataIndex = i;
                    break;
                }
            }
            if (dataIndex < 0) {
                dataIndex = 0;
            }
        }
        applyOption(dataCount, dataShorts[dataIndex]);
        dataTotal = dataIndex % dataEnd;
        menuAnimation = 0;
        menuDone = false;
        menuResult = -1;
        resetKeys();
        dataBlock = swapScreenState(2, 0);
        int frameTime = 50;
        while (!menuDone) {
            frameStart = currentTime();
            stopRequested = false;
            int previousSelection = dataIndex;
            boolean clearInput = true;
            int savedLastKey = heldKey;
            int savedKey = lastKey;
            // In list view, left and right turn record pages and confirm or back keys close the
            // list with result -1, before the general key handling below.
            if ((lastKey != 0 || heldKey != 0) && listingOpen) {
                switch (lastKey) {
                    case 2:
                    case 4:
                        if (listingMode) {
                            int direction = lastKey == 4 ? -1 : 1;
                            if ((recordPage += direction) < 0) {
                                // There are four pages of ten records, wrapping at both ends, so
                                // the record arrays need at least 40 entries.
                                recordPage = 3;
                            } else if (recordPage > 3) {
                                recordPage = 0;
                            }
                            for (int i = 0; i < 10; i++) {
                                int entry = i + recordPage * 10;
                                dataShorts[i] = (short) entry;
                                dataLines[i] = recordNames[entry];
                                // Score and bonus are each rounded to tens before adding; e.g. 124
                                // and 57 give 12 plus 6, shown as 18.
                                dataExtra[i] = (short) ((recordScoresA[entry] + 5) / 10 + (recordScoresB[entry] + 5) / 10);
                            }
                            showScoreDetail(dataShorts[dataIndex]);
                            updateListTitle();
                            fadeTimer = -1;
                            listWidth = -1;
                            resetKeys();
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 14:
                        menuDone = true;
                        menuResult = -1;
                        resetKeys();
                        break;
                    default:
                        break;
                }
            }
            switch (lastKey) {
                case 1:
                    // Style 3 is the yes/no box, where up and down do not move the focus.
                    if (menuStyle != 3 && --dataIndex < 0) {
                        dataIndex = dataStart - 1;
                    }
                    break;
                case 2:
                case 4:
                    if (menuStyle != 3 && (dataBytes[dataIndex] == 2 || dataBytes[dataIndex] == 3) && !dataFlags[dataIndex]) {
                        // a held key keeps changing the slider
                        clearInput = false;
                        // A fresh press clears the input once so the first step is not repeated; a
                        // held key keeps its state for the next frame.
                        if (heldKey != lastKey) {
                            clearInput = true;
                        }
                        int value = dataExtra[dataIndex];
                        // The arithmetic shift keeps the sign of the upper bound.
                        int max = dataIds[dataIndex] >> 16;
                        short min = (short) dataIds[dataIndex];
                        short id = dataShorts[dataIndex];
                        int step = 0;
                        int repeatDelay = 300;
                        int stepSize = 1;
                        // Item 35 moves in steps of 10 every 50 ms instead of 1 every 300 ms.
                        switch (id) {
                            case 35:
                                repeatDelay = 50;
                                stepSize = 10;
                                break;
                            default:
                                break;
                        }
                        if (currentTime() - lastSliderStepTime > repeatDelay && (dataBytes[dataIndex] == 2 || dataBytes[dataIndex] == 3)) {
                            lastSliderStepTime = currentTime();
                            step = stepSize;
                        }
                        // The step is clamped so the value never leaves the range; e.g. 5 with a
                        // step of 10 and min 0 becomes 0.
                        if (lastKey == 4 && value > min && (value -= step) < min) {
                            value = min;
                        }
                        if (lastKey == 2 && value < max && (value += step) > max) {
                            value = max;
                        }
                        dataExtra[dataIndex] = (short) value;
                        if (dataValues[dataIndex] >= 0) {
                            setOption(dataValues[dataIndex], value);
                        }
                    }
                    break;
                case 3:
                    if (menuStyle != 3 && ++dataIndex >= dataStart) {
                        dataIndex = 0;
                    }
                    break;
                case 9:
                case 10:
                    {
                        short id = dataShorts[dataIndex];
                        byte type = dataBytes[dataIndex];
                        // Item 24 cycles through 2, 3 and 4 on every confirm.
                        if (id == 24) {
                            dataExtra[dataIndex]++;
                            if (dataExtra[dataIndex] > 4) {
                                dataExtra[dataIndex] = 2;
                            }
                            if (dataValues[dataIndex] >= 0) {
                                setOption(dataValues[dataIndex], dataExtra[dataIndex]);
                            }
                        }
                        // Sliders are never chosen by confirm, and in list view only the item with
                        // id -1 is.
                        if (type != 2 && type != 3 && !(listingOpen && id != -1)) {
                            if (menuStyle == 3) {
                                // In the yes/no box confirm always returns the first item's id,
                                // which askYesNo makes "yes".
                                if (!dataFlags[0]) {
                                    menuResult = dataShorts[0];
                                    menuDone = true;
                                }
                            } else {
                                switch (dataBytes[dataIndex]) {
                                    case 0:
                                    case 2:
                                    case 3:
                                    case 4:
                                        if (!dataFlags[dataIndex]) {
                                            menuResult = dataShorts[dataIndex];
                                            menuDone = true;
                                        }
                                        break;
                                    case 1:
                                        if (!dataFlags[dataIndex]) {
                                            // A toggle flips between 0 and 1 and does not close
                                            // the menu.
                                            dataExtra[dataIndex] = (short) (1 - dataExtra[dataIndex]);
                                            blinkChoice();
                                            if (dataValues[dataIndex] >= 0) {
                                                boolean on = dataExtra[dataIndex] == 1;
                                                switch (dataValues[dataIndex]) {
                                                    case 0:
                                                        vibrationEnabled = on;
                                                        if (on) {
                                                            vibrate(200);
                                                        }
                                                        break;
                                                    case 1:
                                                        soundEnabled = on;
                                                        // Item 35 is usable only while sound or music is on.
                                                        setItemEnabled(35, soundRequested || soundEnabled);
                                                        break;
                                                    case 2:
                                                        soundRequested = on;
                                                        if (on) {
                                                            // Clearing both tracks makes playSound start the
                                                            // track even if it was the last one played.
                                                            currentMusic = -1;
                                                            pendingTrack = -1;
                                                            setMusicMode(0);
                                                            playSound(17);
                                                        } else {
                                                            fadeOutAndStop();
                                                        }
                                                        setItemEnabled(35, soundRequested || soundEnabled);
                                                        break;
                                                    case 3:
                                                        extraOptionEnabled = on;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (menuDone) {
                                blinkChoice();
                            }
                        }
                        break;
                    }
                case 11:
                case 14:
                    // Back does nothing in a menu with no item carrying backId.
                    if (backIndex >= 0) {
                        menuResult = dataShorts[backIndex];
                        menuDone = true;
                        dataIndex = backIndex;
                        blinkChoice();
                        menuDone = true;
                    }
                    break;
                default:
                    break;
            }
            // dataEnd equals dataStart here, so dataTotal equals dataIndex.
            dataTotal = dataIndex % dataEnd;
            if (clearInput) {
                resetKeys();
            } else {
                heldKey = savedLastKey;
                lastKey = savedKey;
            }
            if (previousSelection != dataIndex) {
                applyOption(dataCount, dataShorts[dataIndex]);
            }
            // keep the shown values in step with the settings they are linked to
            for (int i = 0; i < dataStart; i++) {
                // Toggle settings 0 to 3 and slider settings 0 and 1 are mirrored; any other
                // setting shows 0.
                if (dataValues[i] >= 0) {
                    short value;
                    if (dataBytes[i] == 1) {
                        boolean on;
                        switch (dataValues[i]) {
                            case 0:
                                on = vibrationEnabled;
                                break;
                            case 1:
                                on = soundEnabled;
                                break;
                            case 2:
                                on = soundRequested;
                                break;
                            case 3:
                                on = extraOptionEnabled;
                                break;
                            default:
                                on = false;
                                break;
                        }
                        value = (short) (on ? 1 : 0);
                    } else {
                        switch (dataValues[i]) {
                            case 0:
                                value = (short) playerCount;
                                break;
                            case 1:
                                value = (short) maxVolume;
                                break;
                            default:
                                value = 0;
                                break;
                        }
                    }
                    dataExtra[i] = value;
                }
            }
            updateButtons(frameTime);
            if (!menuDone && messageText != null) {
                updateMessage(frameTime, 0);
            }
            repaintNow();
            frameTime = endFrame();
        }
        swapScreenState(dataBlock, -1);
        // The item arrays are dropped after each run, so a menu must be rebuilt with resetMenu
        // before the next run.
        dataLines = null;
        dataBytes = null;
        dataIds = null;
        dataValues = null;
        setMessage(null, -1, -1);
        setHintText(null);
        dataFlags = null;
        if (backIndex >= 0) {
            // backChosen tells callers whether the menu ended through the back item.
            backChosen = menuResult == dataShorts[backIndex];
        }
        // Ids and values are kept for non-plain menus so callers can read the final toggle and
        // slider values.
        if (plainMenu) {
            dataShorts = null;
            dataExtra = null;
            dataStart = 0;
        }
        frameStart = currentTime();
        return menuResult;
    }

    private static int askYesNo(char[] question, char[][] options) {
        resetMenu(3);
        setMessage(question, 1, 3);
        addMenuItem(0, resolveText(yesTextId), true);
        addMenuItem(1, resolveText(noTextId), false);
        // Back answers "no", id 1.
        return runMenu(1);
    }

    private static void showMessage(int textId, int duration, int style) {
        char[] text = resolveText(textId);
        setMessage(text, 2, style);
        defaultResult = duration;
        // A duration of -1 uses the default message time.
        if (duration == -1) {
            defaultResult = defaultMessageTime;
        }
        // A key held when the message opens stays held, so it is not taken as a fresh press that
        // dismisses the message at once.
        boolean keyHeld = lastKey == messageKey;
        resetKeys();
        if (keyHeld) {
            lastKey = messageKey;
        }
        dataBlock = swapScreenState(2, 1);
        subState = 1;
        startTime = currentTime();
        menuDone = false;
        backChosen = false;
        int frameTime = 50;
        while (!menuDone) {
            frameStart = currentTime();
            stopRequested = false;
            updateMessage(duration, 2);
            updateButtons(frameTime);
            repaintNow();
            frameTime = endFrame();
        }
        swapScreenState(dataBlock, -1);
        dataBlock = -1;
        setMessage(null, -1, -1);
        frameStart = currentTime();
        boolean keyStillHeld = lastKey == messageKey;
        resetKeys();
        if (keyStillHeld) {
            lastKey = messageKey;
        }
    }

    // Lets the player enter up to 10 characters from the given alphabet.
    private static char[] editText(char[] title, char[] alphabet, char[] initial, int flags) {
        resetMenu(0);
        setMessage(title, 3, -1);
        resetKeys();
        dataBlock = swapScreenState(2, 2);
        menuDone = false;
        resetKeys();
        // Text is limited to 10 characters; a longer initial text is cut off.
        char[] buffer = new char[10];
        int length;
        if ((length = initial.length) > 10) {
            length = 10;
        }
        System.arraycopy(initial, 0, buffer, 0, length);
        dataLines[0] = buffer;
        dataLines[1] = resolveText(okTextId);
        dataLines[2] = resolveText(backTextId);
        // An empty initial text leaves the cursor at -1, which the first buffer access does not
        // accept.
        dataStep = length - 1;
        dataIndex = 0;
        int letterIndex = 0;
        boolean resync = true;
        long nextRepeat = currentTime();
        int frameTime = 50;
        dataEnd = 0;
        while (!menuDone) {
            frameStart = currentTime();
            stopRequested = false;
            // Confirm and back keys are acted on in the next input frame even if they are released
            // meanwhile.
            if (lastKey == 10 || lastKey == 11 || lastKey == 9) {
                dataEnd = 1;
                heldKey = lastKey;
            }
            // input is handled on every second frame
            if (dataEnd == 0) {
                dataEnd = 1;
            } else {
                switch (heldKey) {
                    case 1:
                        {
                            long now = currentTime();
                            if (now >= nextRepeat) {
                                char letter;
                                if (letterIndex > 0) {
                                    letterIndex--;
                                    letter = alphabet[letterIndex];
                                } else {
                                    letter = alphabet[letterIndex = alphabet.length - 1];
                                }
                                buffer[dataStep] = letter;
                                // Holding up or down changes the letter at most every 300 ms.
                                nextRepeat = now + 300L;
                            }
                            break;
                        }
                    case 2:
                        if (dataStep < 9) {
                            // Moving right copies the current letter to the new position as a
                            // starting point.
                            buffer[++dataStep] = buffer[dataStep - 1];
                            resync = true;
                        }
                        break;
                    case 3:
                        {
                            long now = currentTime();
                            if (now >= nextRepeat) {
                                char letter;
                                if (letterIndex < alphabet.length - 1) {
                                    letterIndex++;
                                    letter = alphabet[letterIndex];
                                } else {
                                    letterIndex = 0;
                                    letter = alphabet[0];
                                }
                                buffer[dataStep] = letter;
                                nextRepeat = now + 300L;
                            }
                            break;
                        }
                    case 4:
                        if (dataStep > 0) {
                            // Moving left erases the current character, so the result ends at the
                            // cursor.
                            buffer[dataStep--] = '\0';
                            resync = true;
                        }
                        break;
                    case 11:
                        // Back restores the initial text and then falls through to end editing
                        // like confirm.
                        buffer = initial;
                        dataStep = initial.length - 1;
                    case 9:
                    case 10:
                        // dataIndex records how editing ended: 1 for ok, 2 for back.
                        dataIndex = heldKey == 11 ? 2 : 1;
                        menuDone = true;
                        break;
                    default:
                        break;
                }
                dataEnd = 0;
            }
            if (resync) {
                heldKey = 0;
                if (buffer[dataStep] != '\0') {
                    // The letter index is found again from the character under the cursor,
                    // ignoring case; an unknown character leaves it at the alphabet's length.
                    for (letterIndex = 0; letterIndex < alphabet.length
                            && (buffer[dataStep] != alphabet[letterIndex] && Character.toUpperCase(buffer[dataStep]) != Character.toUpperCase(alphabet[letterIndex])); letterIndex++) {}
                } else {
                    letterIndex = 0;
                }
                resync = false;
            }
            updateButtons(frameTime);
            repaintNow();
            frameTime = endFrame();
        }
        blinkChoice();
        swapScreenState(dataBlock, -1);
        setMessage(null, -1, -1);
        frameStart = currentTime();
        resetKeys();
        // The result covers the buffer up to the cursor, so with back it is the whole initial
        // text.
        char[] result = new char[dataStep + 1];
        System.arraycopy(buffer, 0, result, 0, dataStep + 1);
        resetMenu(0);
        return result;
    }

    // Sleeps out the rest of a 50 ms frame and returns the frame's length.
    private static int endFrame() {
        long before = currentTime();
        int delay;
        // Slack carried over from the last frame shortens or lengthens the sleep; a frame that
        // overran still sleeps 1 ms to let other threads run.
        if ((delay = (int) (50L - before + frameStart + frameSlack)) > 0) {
            sleepAdjusted(delay);
        } else {
            sleepAdjusted(1);
        }
        long after = currentTime();
        int elapsed = (int) (after - frameStart);
        // Slack is the planned sleep minus the time actually slept, capped at one second.
        if ((frameSlack = (int) (delay - (after - before))) > 1000) {
            frameSlack = 1000;
        }
        return accumulateFrameTime(elapsed);
    }

    private static void closeStore(RecordStore store) {
        if (store == null) {
            return;
        }
        boolean closed = false;
        // a store opened several times needs as many closes
        while (!closed) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                closed = true;
            } catch (Exception e) {}
        }
    }

    private static byte[] readLastRecord(String name) {
        try {
            // Only the record with the highest id ever given out is read; if that record was
            // deleted, the read fails and null is returned.
            return (recordStore = RecordStore.openRecordStore(name, false)).getRecord(recordStore.getNextRecordID() - 1);
        } catch (Exception e) {
            return null;
        }
    }

    private static DataInputStream openRecordInput(String name) {
        byte[] data;
        if ((data = readLastRecord(name)) == null) {
            return null;
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static DataOutputStream openRecordOutput(String name, boolean overwrite) {
        try {
            // A store with records is deleted and recreated, so it holds only the record added by
            // commitRecord.
            if ((recordStore = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
                closeStore(recordStore);
                RecordStore.deleteRecordStore(name);
                recordStore = RecordStore.openRecordStore(name, true);
            }
            saveBuffer = new ByteArrayOutputStream();
            return new DataOutputStream(saveBuffer);
        } catch (Exception e) {
            return null;
        }
    }

    private static void commitRecord() {
        // Nothing is written when no bytes were buffered, but the store is still closed.
        if (saveBuffer.size() > 0) {
            byte[] data = saveBuffer.toByteArray();
            try {
                recordStore.addRecord(data, 0, data.length);
                saveBuffer.reset();
            } catch (Exception e) {}
        }
        saveBuffer = null;
        closeStore(recordStore);
    }

    private static boolean hasRecord(String name) {
        boolean found = false;
        RecordStore store = null;
        try {
            (store = RecordStore.openRecordStore(name, false)).getRecord(store.getNextRecordID() - 1);
            closeStore(store);
            found = true;
        } catch (Exception e) {
            closeStore(store);
        }
        return found;
    }

    // The id holds the audio format in its middle bits; the top bit marks music.
    private static void loadSound(int id, byte[] data) {
        stopRequested = true;
        if (id != -1 && data != null) {
            try {
                int format;
                // Ids without bit 0x1000 are not loaded, so no player is made.
                if (((format = id & 0xffff00) & 0x1000) == 0) {
                    return;
                }
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                String type;
                // Each format value selects a content type; any other value leaves the type to the
                // platform.
                switch (format & 0xffff00) {
                    case 4352:
                        type = "audio/midi";
                        break;
                    case 4608:
                        type = "audio/x-wav";
                        break;
                    case 4864:
                        type = "audio/amr";
                        break;
                    case 5120:
                        type = "audio/x-smaf";
                        break;
                    default:
                        type = null;
                        break;
                }
                Player player = Manager.createPlayer(stream, type);
                try {
                    player.realize();
                } catch (Exception e) {}
                try {
                    player.prefetch();
                } catch (Exception e) {}
                VolumeControl control;
                if ((control = (VolumeControl) player.getControl("VolumeControl")) != null) {
                    // Music players get the music volume and all others the effect volume.
                    control.setLevel((id & 0x80000000) != 0 ? savedVolume : savedSfx);
                }
                if ((id & 0x80000000) != 0) {
                    // A new player replaces the last one of its kind.
                    musicPlayer = player;
                    return;
                }
                sfxPlayer = player;
            } catch (Exception e) {
            }
        }
    }

    private static void stopSounds() {
        stopPlayer(true);
        stopPlayer(false);
    }

    // Sound id i is entry i of this pack: 0 to 16 are effects, 17 is the menu music.
    private static final String SOUND_PACK = "/snd.bin";
    // Ids 5, 14, 15 and 17 belong to no event's set; they are read from the pack when played.
    private static final int GLOBAL_SOUNDS = (1 << 5) | (1 << 14) | (1 << 15) | (1 << 17);

    // Effects play when sound is on; the music (17) loops while music is on and is not restarted
    // while it already plays.
    private static void playSound(int id) {
        boolean music = id == 17;
        if (music ? !soundRequested || (currentMusic == id && musicPlayer != null) : !soundEnabled) {
            return;
        }
        byte[] data = soundData != null ? soundData[id] : null;
        if (data == null && (GLOBAL_SOUNDS & (1 << id)) != 0) {
            data = readPackEntry(SOUND_PACK, id);
        }
        if (data == null || data.length < 4) {
            return;
        }
        // The format comes from the file's header: "MThd" is MIDI, anything else is taken as WAV.
        int format = data[0] == 'M' && data[1] == 'T' ? 0x1100 : 0x1200;
        stopPlayer(music);
        loadSound(music ? format | 0x80000000 : format, data);
        Player player = music ? musicPlayer : sfxPlayer;
        if (music) {
            currentMusic = id;
        }
        if (player != null) {
            try {
                if (music) {
                    player.setLoopCount(-1);
                }
                player.start();
            } catch (Exception e) {
            }
        }
    }

    // Mode 0 is the menu, whose music is 17; in play (mode 1) no music runs. pendingTrack keeps the
    // music of the mode for the return from the pause screen.
    private static void setMusicMode(int mode) {
        pendingTrack = mode == 0 ? 17 : -1;
        if (pendingTrack >= 0) {
            playSound(pendingTrack);
        } else if (musicPlayer != null) {
            stopPlayer(true);
        }
    }

    // Loads an event's sound set: bit i of mask is sound id i. The set replaces the previous one.
    // The global effects are kept with it, so no pack read (and its wait screen) interrupts play;
    // the music is read when the menu starts it.
    private static void loadSoundSet(int mask) {
        int set = mask | (GLOBAL_SOUNDS & ~(1 << 17));
        soundData = new byte[18][];
        for (int id = 0; id < soundData.length; id++) {
            if ((set & (1 << id)) != 0) {
                soundData[id] = readPackEntry(SOUND_PACK, id);
            }
        }
    }

    // The feedback of a menu choice: the chosen row or soft key blinks for 160 ms (blinkSelection).
    private static void blinkChoice() {
        blinkSelection();
    }


	public GameCanvas(MIDlet midlet, Display display) {
		instance = this;
		GameCanvas.midlet = (MainMidlet) midlet;
		GameCanvas.display = display;
		gameState = 0;
		handleAction(0);
	}

	/**
	 * A running state is saved in returnState before switching to state 1; the game thread is created
	 * only once.
	 */
	public final synchronized void resumeGame() {
		if (gameState != 0) {
			returnState = gameState;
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
			lastKey = 0;
			int previousState = gameState;
			gameState = 3;
			while (lastKey == 0) {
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

	private static void insertText(int placeholderIndex, int resId) {
		replacePlaceholders(placeholderIndex, resolveText(resId));
	}

	private static void insertPadded(int placeholderIndex, int value, int width) {
		String padded = String.valueOf(value);
		for (; padded.length() < width;) {
			padded = new StringBuffer(String.valueOf('0'))
					.append(padded).toString();
		}
		replacePlaceholders(placeholderIndex, padded.toCharArray());
	}

	private static void replacePlaceholders(int placeholderIndex, char[] newText) {
		String buffer = textBuffer.toString();
		int offset = 0;
		String placeholder = new StringBuffer(":").append(placeholderIndex)
				.append(":").toString();
		int index = -1;
		// Positions come from the unchanged string copy, so offset shifts them by the net growth
		// of earlier replacements; e.g. replacing ":1:" (3 chars) with "42" moves later matches
		// left by one. The search itself goes on in the copy from the unshifted position.
		for (; (index = buffer.indexOf(placeholder, index + 1)) >= 0;) {
			textBuffer.delete(index + offset, index + offset + placeholder.length());
			textBuffer.insert(index + offset, newText);
			offset += newText.length - placeholder.length();
		}
	}

	private static char[] readProperty(String name) {
		String property;
		if ((property = midlet.getAppProperty(name)) == null) {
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

	private static int maxValue(int valueA, int valueB) {
		int result;
		if (valueA >= valueB) {
			result = valueA;
		} else {
			result = valueB;
		}
		return result;
	}

	private static int minValue(int valueA, int valueB) {
		int result;
		if (valueA <= valueB) {
			result = valueA;
		} else {
			result = valueB;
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
		setWaitImage(4);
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
			nextPage(chars, result);
			if (result[8] < result[7]) {
				result[8] = result[7];
			}
		}
		// Pages once more so the wrap index resets to the first page.
		nextPage(chars, result);
		setWaitImage(-1);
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
			nextPage(chars, format);
		}
	}

	/**
	 * Advances to the next page: format[3] is the first line, format[4] the line after it,
	 * format[2] the line count and format[7] the pixel height.
	 */
	private static void nextPage(char[] chars, int[] format) {
		int longWords = 0;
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
						longWords++;
					}
					lastBreakPos = j;
				}
			}
			if (currentPos + lineLength - lastBreakPos > 3) {
				longWords++;
			}
			i++;
			if (chars.length > currentPos + lineLength) {
				char breakChar;
				// '_' ends the page and cancels the extra delay; '~' only ends the page.
				if ((breakChar = chars[currentPos + lineLength]) == '_') {
					longWords = 0;
				}
				if (breakChar == '~' || breakChar == '_') {
					break;
				}
			}
		}
		format[4] = format[3] + i;
		format[2] = i;
		format[14] += longWords * longWordDelay;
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
			int alignOffset = 0;
			int lineStart = format[nextLine] >>> 16;
			int lineLength = format[nextLine] & 65535;
			for (; lineStart > nextStyleStart; nextStyleStart = (formatStyles[styleIndex] >>> 16)
					+ (formatStyles[styleIndex] & 65535)) {
				styleIndex += 2;
			}
			textColors[styleId] = formatStyles[styleIndex + 1];
			// Strips the soft-break flag so only the length is measured and drawn.
			if (lineLength >>> 15 == 1) {
				lineLength &= 0x7fff;
			}

			int calculatedWidth = measureChars(chars, lineStart, lineLength);
			switch (alignment & 3) {
			case 1:
				alignOffset = maxWidth - calculatedWidth >> 1;
				break;
			case 2:
				alignOffset = maxWidth - calculatedWidth;
			}
			if (alignOffset < 0)
				alignOffset = 0;
			int startOffset = 0;
			// Splits a line where a style run ends, drawing each part in its run's color; each
			// styles entry pair is a packed start/length and a color.
			for (; lineStart + lineLength > nextStyleStart;) {
				int charsToDraw;
				if ((charsToDraw = nextStyleStart - lineStart) > 0) {
					drawChars(styleId, chars, lineStart, charsToDraw, x
							+ alignOffset + startOffset, y);
					startOffset += measureChars(chars, lineStart,
							charsToDraw);
					lineStart += charsToDraw;
					lineLength -= charsToDraw;
				}
				styleIndex += 2;
				nextStyleStart = (formatStyles[styleIndex] >>> 16)
						+ (formatStyles[styleIndex] & 65535);
				textColors[styleId] = formatStyles[styleIndex + 1];
			}
			drawChars(styleId, chars, lineStart, lineLength, x + alignOffset
					+ startOffset, y);
			y += advance + spacing;
			nextLine++;
			format[4] = nextLine - 16;
			char breakChar;
			// Drawing stops after a line ending at '~' or '_', leaving format[4] at the next page
			// start.
			if (chars.length > lineStart + lineLength
					&& ((breakChar = chars[lineStart + lineLength]) == '~' || breakChar == '_'))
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

	private static int longWordDelay;

	static {
		// A wrapped page stays 2 s, plus 0.3 s for each word longer than three characters.
		textDelayBase = 2000;
		longWordDelay = 300;
	}



	
	private static char[] numberBuffer;

	private static int[] defaultTextStyles;







	private static boolean hintShown;


	private static volatile boolean pauseRequested;

	private static boolean quitting;

	private static long resumeTime;





	/**
	 * Life-cycle events: 0 created, 1 started, 3 destroyed, 4 hidden, 7 run loop entered, 8 run
	 * loop left. A restart asks for the pause screen and the end of the run loop stops the
	 * players: no player outlives it. Hiding is
	 * left to the pause screen that pauseRequested brings up (stopping a player here would set
	 * stopRequested, which cancels that pause), destroy releases the resources itself and state 1
	 * resumes a restarted MIDlet.
	 */
	private static void handleAction(int event) {
		switch (event) {
		case 1:
			// A start that finds a running game (resumeGame put it in state 1) asks for the pause
			// screen that state 1 shows on the way back, as a hide before it would have: a host
			// may pause the MIDlet without hiding the canvas.
			if (gameState == 1) {
				pauseRequested = true;
			}
			break;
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

    private static int[] yPositions;
    private static int animPhase;
    private static boolean loadingDone;
    private static Image imageIcon;
    private static int mapSize;
    private static int cursorRow;
    private static int gauge;
    private static int powerLevel;
    private static int throwRange;
    private static long lastSaveTime;
    private static int flightPhase;
    private static byte[] hitKinds;
    private static int[] obstacleHalfWidths;
    private static int[] obstacleHeights;
    private static int bossHealth;
    private static int obstacleLayer;
    private static int activeHit;
    private static int bossSpeed;
    private static int jumpStartY;
    private static int[] npcX;
    private static int[] npcY;
    private static int nextObstacle;
    private static byte[] effectKinds;
    private static int[] skyColors;
    private static int[] groundColors;
    private static int mapLimit;
    private static int itemCount;
    private static char[] charSet;
    private static int activeIndex;
    private static Image flashImage;
    private static int creditsSpeed;
    private static int connectState;
    private static boolean finishing;
    private static int clockResolution;
    private static int sleepSlack;
    private static volatile long releaseTime;
    private int blockSize;
    private long budget;
    private static long clockTicks;
    private byte fpsFactor = 2;
    private int heightHint;
    private int indexHint;
    private int clockBase;

    /**
     * queuedNextState is used as the pending-state slot, and -1 means nothing is pending. With applyNow
     * false, the switch waits until the next applyPendingState call.
     */
    private static void setPendingState(int state, boolean applyNow) {
        queuedNextState = state;
        if (applyNow) {
            applyPendingState();
        }
    }

    // Switches to the pending state, if any, and runs that state's setup.
    private static void applyPendingState() {
        // A negative value means no pending state. This makes repeated calls harmless: each
        // request runs its setup once.
        if (queuedNextState < 0) {
            return;
        }
        // returnState keeps the state being left, and state 1 uses it to return there. queuedNextState is
        // cleared before the setup runs, so a setup that calls setPendingState itself queues a new
        // state rather than having it overwritten.
        returnState = gameState;
        gameState = queuedNextState;
        queuedNextState = -1;
        // Cases that end with break also get requestRedraw below. Cases that return either redraw
        // themselves or need no redraw; states not listed change gameState with no setup.
        switch (gameState) {
        case 5:
            setSceneImage(loadImage("/kl0", -1, 0, 0), -1);
            runSubScreen(1, 5);
            sleepAdjusted(1000);
            setSceneImage(loadImage("/kl1", -1, 0, 0), -1);
            startAnimation(1, 0, 2, 3000, 0, 0, false);
            break;
        case 9:
            effectKinds = new byte[]{10, 8, 19, 9};
            final int layerDepth = layerDepths[2];
            int middleX = 2350;
            // rightX is measured from middleX by three eighths of the combined base widths of
            // kinds 10 and 8, converted out of screen units with the layerDepth scale.
            int rightX = middleX - unscaleCoord(true, 3 * (baseWidths[10] + baseWidths[8]) / 8, layerDepth);
            sceneObjectX = new int[]{ middleX, rightX, 350, 2350 };
            sceneObjectY = new int[]{512 + unscaleCoord(false, bannerOffsets[9], layerDepth) - 5, 507, 507, 507};
            sceneObjectLayers = new int[]{2, 2, 2, 2};
            final int halfW = unscaleCoord(true, baseWidths[8], layerDepth) >> 1;
            final int bannerH = unscaleCoord(false, bannerOffsets[8], layerDepth);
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
            sceneOriginY = sceneOriginY << 1;
            // Instances 0 and 1 are paused while the status text is rebuilt and resumed
            // afterwards.
            pauseInstance(0);
            pauseInstance(1);
            showEventTitle();
            resumeInstance(0);
            resumeInstance(1);
            startAnimation(4, 4096, 300, 5000, 0, 1, false);
            startAnimation(5, sceneOriginY, sceneOriginY / 2, 5000, 0, 1, false);
            setInstanceFrame(2, 2);
            setInstanceFrame(3, 11);
            break;
        case 23:
            startShake();
            return;
        case 17:
            if (sceneObjectX[2] > 3000) {
                startAnimation(1, 0, 5, 7000, 0, 1, false);
            } else if (launchValue > 40) {
                startAnimation(1, 1, 5, 5000, 0, 1, false);
            } else {
                startAnimation(1, 2, 10, 3000, 0, 1, false);
            }
            releaseChannels();
            return;
        case 8:
            initTables(0, 0, 0, 0);
            skyColors = new int[]{12421029, 11363468, 10376060};
            groundColors = new int[]{13080878, 14330685, 16764249};
            startAnimation(1, 0, cursorRow, -1, cursorRow, 1, false);
            phase = 0;
            fallbackState = 8;
            launchValue = 0;
            cursorCol = 0;
            runSubScreen(1, gameState);
            return;
        case 18:
            initTables(0, 0, 0, 0);
            skyColors = new int[]{8695229, 6526125, 5409948};
            groundColors = new int[]{8874807, 9402175, 10452807};
            fallbackState = 18;
            startAnimation(1, 0, itemCount, 0, itemCount, 1, false);
            phase = 1;
            obstacleScore = 0;
            runSubScreen(1, gameState);
            return;
        case 25:
            initTables(0, 0, 0, 0);
            skyColors = new int[]{10009991, 8105316, 7052883};
            groundColors = new int[]{8874807, 9402175, 10452807};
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
            effectKinds = new byte[16];
            sceneObjectX = new int[16];
            sceneObjectY = new int[16];
            sceneObjectLayers = new int[16];
            debrisPositions = new int[15][];
            effectKinds[0] = 23;
            sceneObjectX[0] = 350;
            sceneObjectY[0] = 512;
            sceneObjectLayers[0] = 1;
            setRandomSeed(0, currentTime());
            int previousChar = -1;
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
                sceneObjectX[slot] = x;
                sceneObjectY[slot] = spriteId == 10 ? 512 : yOffset + 512;
                sceneObjectLayers[slot] = 1;
                // Pick a character index different from the previous one
                int r;
                // This redraws until the character differs from the previous one. It needs a
                // charSet with at least two entries; with one entry it never ends.
                do {
                    r = nextScaled(5 * charSet.length);
                } while (r % charSet.length == previousChar);
                int charIndex = r % charSet.length;
                previousChar = charIndex;
                // Draws above three times the charSet length set bit 8 as a type flag above the
                // character index.
                int typeBonus = r > 3 * charSet.length ? 256 : 0;
                debrisPositions[i] = new int[]{charIndex | typeBonus, -1};
            }
            setScrollX(12388);
            setScrollY(800);
            pauseInstance(0);
            pauseInstance(1);
            showEventTitle();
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
            activeTarget = -1;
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
            startShake();
            return;
        case 13:
            animPhase = 0;
            startAnimation(1, 0, 1536, 1000, 0, 1, false);
            applyFrameRefs(2, 1);
            baseX = sceneObjectX[2] + 80;
            sceneObjectX[2] = baseX;
            releaseTime = currentTime();
            return;
        case 14:
            throwRange = evaluateCurve(1, launchValue);
            gauge = cursorCol;
            powerLevel = -1;
            lastSaveTime = frameStart;
            baseX = sceneObjectX[2];
            requestRedraw();
            flightPhase = 0;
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
            nextObstacle = 0;
            baseX = sceneObjectX[1];
            jumpStartY = sceneObjectY[1];
            // Both aim values are scaled by launchValue. The second one uses the sine of the angle
            // plus 90, which is the cosine component.
            aimAngle = (launchValue * sine(cursorCol)) / 20;
            aimOffset = (launchValue * sine(cursorCol + 90)) / 4;
            npcX = new int[2];
            npcY = new int[2];
            activeHit = -1;
            bossSpeed = unscaleCoord(true, readInstanceValue(3, 8), layerDepths[obstacleLayer]) >> 2;
            setCurve(2, npcX, npcY);
            startAnimation(1, 0, 1024, evaluateCurve(1, aimAngle), 0, 0, false);
            startChannel(4, 0, 0, 0);
            return;
        case 24:
            pauseInstance(3);
            if (sceneObjectX[1] > 11000) {
                obstacleScore += 15;
            }
            if (obstacleScore >= 25) {
                startAnimation(1, 0, 6, 6000, 0, 1, false);
            } else if (extraOptionEnabled) {
                startAnimation(1, 10, 16, 6000, 0, 1, false);
                if (sceneScrollX <= 3584) {
                    startAnimation(1, 12, 16, 3000, 0, 1, false);
                }
            } else {
                startAnimation(1, 0, 1, 2000, 0, 1, false);
            }
            return;
        case 19:
            effectKinds = new byte[]{0x17, 17};
            sceneObjectX = new int[]{350, 3422};
            sceneObjectY = new int[]{512, 512};
            sceneObjectLayers = new int[]{2, 2};
            sceneOriginY = 2 * screenHeight / 5;
            setScrollX(11176);
            setScrollY(800);
            obstacleLayer = 0;
            // This scans for the first level flagged 4 and never checks bounds. levelFlags must
            // contain a 4, or an ArrayIndexOutOfBoundsException is thrown.
            while (levelFlags[obstacleLayer] != 4) {
                obstacleLayer++;
            }
            hitKinds = itemIds[obstacleLayer];
            byte[] encodedKinds = new byte[hitKinds.length];
            itemIds[obstacleLayer] = encodedKinds;
            // columnSums is grown to hold one extra id per entry of hitKinds. Only the special
            // kinds fill the added slots, so any slot left over stays 0.
            int[] oldIds = columnSums;
            int[] newIds = new int[oldIds.length + hitKinds.length];
            obstacleHalfWidths = new int[hitKinds.length];
            obstacleHeights = new int[hitKinds.length];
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
                    encodedKinds[i] = (byte) (idx++ + 14);
                    obstacleHalfWidths[i] = readInstanceValue(itemId, 8);
                    obstacleHeights[i] = readInstanceValue(itemId, 9);
                } else {
                    encodedKinds[i] = hitKinds[i];
                    // Plain kinds below 14 take their base size only when their cell row is 512;
                    // everything else gets a size of zero.
                    if (encodedKinds[i] < 14 && cellRows[obstacleLayer][i] == 512) {
                        obstacleHalfWidths[i] = baseWidths[encodedKinds[i]];
                        obstacleHeights[i] = bannerOffsets[encodedKinds[i]];
                    } else {
                        obstacleHalfWidths[i] = 0;
                        obstacleHeights[i] = 0;
                    }
                }
                i++;
            }
            i = 0;
            while (i < obstacleHalfWidths.length) {
                // Only nonzero sizes are converted. The width is halved, converted out of screen
                // units, and both values are then scaled to three quarters.
                if (obstacleHalfWidths[i] > 0) {
                    obstacleHalfWidths[i] = 3 * unscaleCoord(true, obstacleHalfWidths[i] >> 1, layerDepths[obstacleLayer]) / 4;
                    obstacleHeights[i] = 3 * unscaleCoord(false, obstacleHeights[i], layerDepths[obstacleLayer]) / 4;
                }
                i++;
            }
            showEventTitle();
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
            startAnimation(1, 100, 0, 3000, 0, 0, false);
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
            setWaitImage(-1);
            effectKinds = null;
            sceneObjectX = null;
            sceneObjectLayers = null;
            sceneObjectY = null;
            setScrollX(512);
            setScrollY(800);
            requestRedraw();
            lastTickTime = currentTime();
            loading = true;
            // The right soft key (11) is the results' skip key until step 5 commits them.
            messageKey = 11;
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
            barRightImage = images[5];
            barLeftImage = images[7];
            barRightOverlayImage = images[6];
            barLeftOverlayImage = images[8];
            barHeaderImage = images[2];
            barStripImage = images[4];
            barFullImage = images[3];
            meterFillImage = images[1];
            meterFrameImage = images[0];
            // Number images are built only when they are missing. slotsLoadedForScreen is set before building
            // them.
            if (animImages == null || animImages[2] == null || animImages[6] == null) {
                slotsLoadedForScreen = true;
                resIndex = beginLoading(68);
                while (resIndex > 0) {
                    loadStep();
                    resIndex--;
                }
            }
            progressTopImage = loadImage("/g", -1, 0, 0);
            barPadding = barLeftImage.getWidth();
            stripTileWidth = (barStripImage.getWidth()) / 3;
            stripHeight = barStripImage.getHeight();
            barTop = (screenHeight - barRightImage.getHeight()) * 3 / 5;
            barY = barTop + barRightImage.getHeight() - (barLeftImage.getHeight());
            barHeaderY = barTop + barRightImage.getHeight() - (barHeaderImage.getHeight() << 2) / 5;
            // Shift binds more loosely than minus, so this is (screenWidth - width) / 2, which
            // centres the header.
            barHeaderX = screenWidth - barHeaderImage.getWidth() >> 1;
            barMaxWidth = (screenWidth * 9 / 10 - barRightImage.getWidth() - barPadding);
            barLeft = 0;
            barRight = 0;
            barFillWidth = 0;
            barPercent = 0;
            barPercent = baseProgress;
            setBarValue(totalProgress, 0);
            runSubScreen(1, 34);
            startAnimation(10, baseProgress, totalProgress, 6000, 0, 0, false);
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
        int frameMillis = 50;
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
                        clockResolution = 0;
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
                            clockResolution += tick;
                        }
                        // Shifting right by 3 divides by 8, which is only correct while
                        // warmupSamples stays 8. Example: eight ticks summing to 120 ms give an
                        // average of 15.
                        clockResolution >>= 3;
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
                                animUpdateCount = new int[tableSize];
                                animElapsed = new int[tableSize];
                                animSteps = new int[tableSize];
                                animDuration = new int[tableSize];
                                animRepeats = new int[tableSize];
                                animDelta = new int[tableSize];
                                animDone = new boolean[tableSize];
                                animPingPong = new boolean[tableSize];
                                animFinishRequested = new boolean[tableSize];
                                animFrom = new int[tableSize];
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
                                DataInputStream textIn = null;
                                try {
                                    // dis is wrapped again and only the wrapper is closed. If dis
                                    // is null, the wrapper throws an IOException on its first
                                    // read; that is swallowed, and stringLines keeps its previous
                                    // value.
                                    textIn = new DataInputStream(dis);
                                    int linesCount = textIn.readInt();
                                    stringLines = new char[linesCount][];
                                    int stringIndex = 0;
                                    while (stringIndex < linesCount) {
                                        // Each string is stored as a char array, preceded by a
                                        // count written with writeInt.
                                        stringLines[stringIndex] = textIn.readUTF().toCharArray();
                                        stringIndex++;
                                    }
                                } catch (IOException e) {
                                } finally {
                                    try {
                                        if (textIn != null) {
                                            textIn.close();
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
                                DataInputStream curveStream = openStream("/f.bin", -1);
                                animTable = (int[][]) readArray2D(curveStream, 4, 2);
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
                                // switch (returnState holds the previous gameState) and then
                                // restarts the game.
                                gameState = returnState;
                                resumeFromPause();
                                break;
                            default:
                                runState(frameMillis);
                                break;
                            }
                            repaintNow();
                            long frameEnd = System.currentTimeMillis();
                            // Aim for a 50 ms frame, carrying over the previous frame's slack
                            int sleepTime = (int) (50L - frameEnd + frameStart + sleepSlack);
                            // Even when the frame is over budget the loop still sleeps 1 ms, so
                            // other threads always get a turn.
                            if (sleepTime > 0) {
                                sleepAdjusted(sleepTime);
                            } else {
                                sleepAdjusted(1);
                            }
                            long sleepEnd = System.currentTimeMillis();
                            int frameDuration = (int) (sleepEnd - frameStart);
                            // sleepSlack is the planned sleep minus the time actually slept.
                            // Example: planned 20 ms but slept 25 ms leaves -5, so the next frame
                            // aims for 45 ms.
                            sleepSlack = sleepTime - ((int) (sleepEnd - frameEnd));
                            // Only the upper end is clamped, at 1000 ms. A long stall can still
                            // push sleepSlack far negative, which then forces 1 ms sleeps until it
                            // recovers.
                            if (sleepSlack > 1000) {
                                sleepSlack = 1000;
                            }
                            frameMillis = accumulateFrameTime(frameDuration);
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
                    } catch (Exception ignored) {
                    }
                }
            }
            display.setCurrent(this);
            try {
                Thread.sleep(20);
            } catch (Exception ignored) {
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
                g.drawImage(backgroundImage, screenWidth - backgroundWidth >> 1, screenHeight - backgroundHeight >> 1, Graphics.TOP | Graphics.LEFT);
                if (state == 7 && menuTopImage != null) {
                    g.drawImage(menuTopImage, screenWidth - menuTopImageWidth >> 1, 2, Graphics.TOP | Graphics.LEFT);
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
            // Records progress: drawRecordsProgress fills the whole screen once its images are loaded.
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawRecordsProgress();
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
                    g.drawImage(flashImage, centerX - activeIndex, centerY - (flashImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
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
            int closed = animDone[8] ? animValue[8] : updateAnimation(8);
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
    private static void showEventTitle() {
        clearBuffer();
        // phase is 0 for TMC, 1 for TOK and 2 for TSB, whose titles are texts 36, 37 and 38.
        appendText(36 + phase, false);
        if (playerCount > 1 && currentPlayer >= 0 && entryNames[currentPlayer] != null) {
            textBuffer.append('\\');
            appendChars(entryNames[currentPlayer], false);
        }
        showMessage(-2, 3000, -1996488704);
    }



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
	private static int sleepScale = 1024;
	private int decodeIndex = 0;
	private Image image;
	private long bootTime;

	private static void markFrameStart() {
		frameStart = currentTime();
	}

	private static int accumulateFrameTime(int frameLength) {
		// -1 means measure the frame from frameStart; any other value is taken as the frame length
		// as given.
		if(frameLength == -1) {
			frameLength = (int)(currentTime() - frameStart);
		}
		elapsedTime += frameLength;
		accumulatedTime2 += frameLength;
		// A frame over one second, or a pending pause, on the game thread while no hint is shown,
		// is treated as an interruption rather than real time.
		if((frameLength > 1000 || pauseRequested) && Thread.currentThread() == gameThread && !hintShown) {
			// A pending stop request clears both flags instead of restarting; either branch
			// reports a 50 ms frame so one long stall does not advance the game by seconds.
			if(stopRequested) {
				stopRequested = false;
				pauseRequested = false;
				frameLength = 50;
			} else {
				pauseRequested = true;
				resumeFromPause();
				frameLength = 50;
			}
		}
		return frameLength;
	}

	// Sleeps for a scaled time and recalibrates the scale from the time really slept.
	private static int sleepAdjusted(int ms) {
		long startedAt = currentTime();
		// Scales the request by sleepScale/1024, so 1024 sleeps exactly ms; 512 with ms=40 sleeps
		// 20.
		ms = ms * sleepScale >> 10;
		try {
			Thread.sleep(ms);
		} catch(Exception ex) {
		}
		long endedAt = currentTime();
		int diff = (int)(endedAt - startedAt);
		// A non-positive measured time is replaced by the scaled request, so callers never get
		// zero or a negative duration.
		if(diff > 0) {
			// Recalibrates only when the request exceeds clockResolution and the sleep overran
			// twice that; e.g. asking 40 and sleeping 80 gives 40*1024/80 = 512.
			if(ms > clockResolution && diff > (clockResolution << 1)) sleepScale = (ms << 10) / diff;
		} else diff = ms;
		return diff;
	}

	private static void setWaitImage(int mode) {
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
			graphics.drawImage(imageScratch, screenWidth - imageScratch.getWidth() >> 1, screenHeight - imageScratch.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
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
							g2.drawImage(backgroundImage, screenWidth - backgroundWidth >> 1, screenHeight - backgroundHeight >> 1, Graphics.TOP | Graphics.LEFT);
							g2.drawImage(menuTopImage, screenWidth - menuTopImageWidth >> 1, 2, Graphics.TOP | Graphics.LEFT);
						}
					} else {
						drawScene(g2);
					}
					int fontIndex = layoutMetrics[13];
					textColors[fontIndex] = titleColor;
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
						if(layoutMetrics[3] > 0) drawArrowIcon(g2, 1, boxX + (boxWidth >> 1), boxY - 8);
						if(layoutMetrics[4] <= layoutMetrics[0]) {
							int icon = 2;
							if(layoutMetrics[4] == layoutMetrics[0]) icon = 3;
							drawArrowIcon(g2, icon, boxX + (boxWidth >> 1), boxY + boxHeight - 2);
						}
					}
					break;
				}

				case 2: {
					Graphics g3;
					(g3 = graphics).setColor(fillColor);
					g3.fillRect(0, 0, screenWidth, screenHeight);
					if(backgroundImage != null) {
						g3.drawImage(backgroundImage, screenWidth - backgroundWidth >> 1, screenHeight - backgroundHeight >> 1, Graphics.TOP | Graphics.LEFT);
						g3.drawImage(menuTopImage, screenWidth - menuTopImageWidth >> 1, 2, Graphics.TOP | Graphics.LEFT);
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
					// The edit marks show only when row 0 is selected and blinkPhase is set.
					if(dataIndex == 0 && blinkPhase) {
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
					// A selected soft-key label is hidden while blinkPhase is false, giving a blink
					// when the flag toggles.
					if(dataIndex != 1 || blinkPhase) drawChars(fontIndex, dataLines[1], 0, dataLines[1].length, 2, screenHeight - fontHeight - 6);
					if(dataIndex != 2 || blinkPhase) {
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
							g1.drawImage(backgroundImage, screenWidth - backgroundWidth >> 1, screenHeight - backgroundHeight >> 1, Graphics.TOP | Graphics.LEFT);
							if(menuStyle != 3) g1.drawImage(menuTopImage, screenWidth - menuTopImageWidth >> 1, 2, Graphics.TOP | Graphics.LEFT);
						}
					} else drawScene(g1);
					int rowHeight = charAdvance(0) + 2;
					int textScroll = 0;
					// layout is computed once, the first time the list is shown
					if(listWidth < 0) {
						listWidth = screenWidth;
						dataStep = 0;
						if(scrollOffset == 0) {
							if(menuTopImage != null) {
								// Without a preset scrollOffset the list may reach above the dust
								// image less 15 pixels, or two thirds of the screen when there is
								// none.
								scrollOffset = screenHeight - menuTopImageHeight - 15;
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
							if(layoutMetrics[3] > 0) drawArrowIcon(g1, 1, cooldownValue + (listWidth >> 1), chainCount + 2);
							if(layoutMetrics[4] < layoutMetrics[0]) drawArrowIcon(g1, 2, cooldownValue + (listWidth >> 1), chainCount + goalValue - 10);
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
							drawArrowIcon(g1, 0, textX, itemY + (rowHeight + (charMetrics[0] & 0xff) - (arrowIcon == null ? 0 : arrowIcon.getHeight()) >> 1));
							if(listingMode) {
								int arrowWidth = imagePage.getWidth() >> 1;
								int arrowHeight = imagePage.getHeight();
								int arrowY = chainCount - arrowHeight + 1;
								g1.setClip(5, arrowY, arrowWidth, arrowHeight);
								g1.drawImage(imagePage, 5, arrowY, Graphics.TOP | Graphics.LEFT);
								g1.setClip(screenWidth - arrowWidth - 5, arrowY, arrowWidth, arrowHeight);
								g1.drawImage(imagePage, screenWidth - (arrowWidth << 1) - 5, arrowY, Graphics.TOP | Graphics.LEFT);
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
						if(row != dataIndex || blinkPhase) drawChars(0, line, 0, line.length, textX + (menuStyle != 3 ? 10 : 0) - (row == dataIndex ? textScroll : 0), itemY + 1);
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
								g1.drawImage(imagePage, spinX - arrowWidth, spinY + 5, Graphics.TOP | Graphics.LEFT);
								setSavedClip(g1, spinX + digitWidth + (arrowWidth >> 1), spinY + 5, (arrowWidth >> 1), arrowHeight);
								g1.drawImage(imagePage, spinX + digitWidth, spinY + 5, Graphics.TOP | Graphics.LEFT);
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


    private static volatile boolean repaintDone;
    private static volatile boolean repaintLocked;
    private static volatile boolean pause;
    private byte dataVersion = 2;
    private final byte[] hashKey = new byte[256];
    private int  j;
    private int  k;
    private static int enableLevel;
    private long seqBarCount;
    private int seqLength;
    private static  long checkOffset;
    private static int loopCount;
    private static String[] checkCodes;
    private static GameCanvas _this;
    private static volatile int  heldKey;
    private static volatile int  rawKeyCode;
    private static volatile int  lastKey;
    private static volatile int cache;
    private static volatile boolean keyHit;


    private static void repaintNow() {
        if (repaintLocked)
            return;
        // serviceRepaints blocks until paint finishes, so repaintDone is false only while a frame
        // is being drawn.
        repaintDone = false;
        instance.repaint();
        instance.serviceRepaints();
        repaintDone = true;
    }


    public final void sizeChanged(int width, int height) {

    }


    public final void keyPressed(int keyCode) {
        keyHit = true;
        rawKeyCode = keyCode;
        cache = keyCode;
        keyPressTime = currentTime();
        switch (keyCode) {
            case Canvas.KEY_POUND:
                heldKey = 13;
                break;

            case Canvas.KEY_STAR:
                heldKey = 12;
                break;

            default:
                try {
                    // MIDP game actions are UP=1, LEFT=2, RIGHT=5, DOWN=6 and FIRE=8. They map to
                    // the same codes as digits 2/4/6/8/5.
                    switch (instance.getGameAction(keyCode)) {
                        case Canvas.FIRE:
                            heldKey = 9;
                            break;

                        case Canvas.UP:
                            heldKey = 1;
                            break;

                        case Canvas.RIGHT:
                            heldKey = 2;
                            break;

                        case Canvas.DOWN:
                            heldKey = 3;
                            break;

                        case Canvas.LEFT:
                            heldKey = 4;
                            break;

                        default:
                            heldKey = 17;
                            break;
                    }
                } catch (Exception exception) {
                }
                break;

            case Canvas.KEY_NUM1:
                heldKey = 5;
                break;

            case Canvas.KEY_NUM2:
                heldKey = 1;
                break;

            case Canvas.KEY_NUM3:
                heldKey = 6;
                break;

            case Canvas.KEY_NUM4:
                heldKey = 4;
                break;

            case Canvas.KEY_NUM5:
                heldKey = 9;
                break;

            case Canvas.KEY_NUM6:
                heldKey = 2;
                break;

            case Canvas.KEY_NUM7:
                heldKey = 7;
                break;

            case Canvas.KEY_NUM8:
                heldKey = 3;
                break;

            case Canvas.KEY_NUM9:
                heldKey = 8;
                break;

            // Negative codes are device-specific soft keys.
            case -6:
                heldKey = 10;
                break;

            case -7:
                heldKey = 11;
                break;
        }
        // lastKey keeps the last press after release. '*' (12) also requests pause.
        if ((lastKey = heldKey) == 12)
            pauseRequested = true;
    }


    public final void keyReleased(int keyCode) {
        // lastKey and keyHit are not cleared here; only resetKeys clears them.
        heldKey = 0;
        cache = -99999;
        keyReleaseTime = currentTime();
    }


    private static void resetKeys() {
        lastKey = heldKey = 0;
        // -99999 marks "no key" for the raw key code.
        rawKeyCode = cache = -99999;
        keyHit = false;
    }

    private static void vibrate(int vibrateMs) {
        if (!vibrationEnabled)
            return;
        try {
            if (display == null)
                return;
            display.vibrate(vibrateMs);
        } catch (Exception exception) {
        }
    }

    private void  initRc4(byte[] i)
    {
        for (int j = 0; j < 256; j++)
            hashKey[j] = (byte)j;

        int k = 0;
        for (int l = 0; l < 256; l++)
        {
            // Bytes are signed, so the sum is masked back into 0..255. The key must be non-empty,
            // or l % i.length throws ArithmeticException.
            k = k + hashKey[l] + i[l % i.length] & 255;
            byte byte0 = hashKey[l];
            hashKey[l] = hashKey[k];
            hashKey[k] = byte0;
        }

        // Both counters restart with each new key. rc4Process continues from them, so consecutive
        // calls on the same key produce one continuous stream.
        j = 0;
        this.k = 0;
    }

    private static final int  hash(String s) {
        int i = 147;

        byte abyte0[] = s.getBytes();
        try {
            for (int j = abyte0.length; j > 0; )
                i = i * 147 ^ abyte0[--j];

        } catch (Exception exception) {
        }
        return i;
    }


    public static long currentTime() {
        // This returns 0 until enable() has run at least once. Key press and release times are 0
        // before then.
        if (enableLevel >= 1)
            return System.currentTimeMillis();

        return 0L;
    }


    public static InputStream openResource(Class ownerClass, String resourcePath) {
        // This returns null until enable() has run. Without a class, a leading '/' is added so the
        // lookup is absolute.
        if (enableLevel >= 1) {
            if (ownerClass != null)
                return ownerClass.getResourceAsStream(resourcePath);

            String path = resourcePath;
            if (!path.startsWith("/"))
                path = "/" + path;

            return "".getClass().getResourceAsStream(path);
        }
        return null;
    }


    private String decodeString(String str) {
        char[] ac = new char[str.length()];
        str.getChars(0, str.length(), ac, 0);
        char c1 = '\0';
        for (int j = 0; j < ac.length; j++)
            ac[j] = (char)(ac[j] - 1 ^ c1++);

        return new String(ac);
    }


    private void  rc4Process(byte[] as, int p0, byte[] i, int p1, int l)
    {
        int x = j;
        int y = k;
        for (int j1 = 0; j1 < l; j1++)
        {
            x = x + 1 & 255;
            y = y + hashKey[x] & 255;
            byte byte0 = hashKey[x];
            hashKey[x] = hashKey[y];
            hashKey[y] = byte0;
            i[p1 + j1] = (byte)(as[p0 + j1] ^ hashKey[hashKey[x] + hashKey[y] & 255]);
        }

        // The state is saved back so the next call continues the stream instead of restarting it.
        j = x;
        k = y;
    }

    private final void initSha1()
    {
        h0 = 0x67452301;
        h1 = 0xefcdab89;
        h2 = 0x98badcfe;
        h3 = 0x10325476;
        h4 = 0;
        bc = 0;
        bufferOffset = 0;
        h4 = 0xc3d2e1f0;
        buffer = new byte[64];
        chain = new int[80];
    }


    private static void writeInt(byte[] buffer, int outputOffset, int i)
    {
        buffer[outputOffset++] = (byte)(i >>> 24);
        buffer[outputOffset++] = (byte)(i >>> 16);
        buffer[outputOffset++] = (byte)(i >>> 8);
        buffer[outputOffset++] = (byte)i;
    }

    private void  processBlock(byte[] buffer, int offset)
    {
        int[] temp = chain;
        for (int i = 0; i < 16; i++)
        {
            temp[i] = (buffer[offset++] << 24) | (buffer[offset++] & 255) << 16 |
                    (buffer[offset++] & 255) << 8 | (buffer[offset++] & 255);
        }

        for (int i = 16; i < 80; i++)
        {
            int i2 = temp[i - 3] ^ temp[i - 8] ^ temp[i - 14] ^ temp[i - 16];
            temp[i] = i2 << 1 | i2 >>> 31;
        }

        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;
        int t;
        int i;
        for (i = 0; i < 20; i++)
        {
            t = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + temp[i] + 0x5a827999;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }

        for (; i < 40; i++)
        {
            t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + temp[i] + 0x6ed9eba1;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }

        for (; i < 60; i++)
        {
            // -0x70e44324 is the same 32-bit value as the SHA-1 round constant 0x8f1bbcdc, and
            // -0x359d3e2a below is 0xca62c1d6.
            t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + temp[i] - 0x70e44324;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }

        for (; i < 80; i++)
        {
            t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + temp[i] - 0x359d3e2a;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }

        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        // bc counts message bits already hashed: 512 per 64-byte block.
        bc += 512L;
    }

    private final void finishDigest(byte[] buffer, int offset)
    {
        if (this.buffer != null)
        {

            int i = bufferOffset;
            // Total bits = full blocks + pending bytes * 8. For example, 7 + 16 bytes in one
            // update gives 23 * 8 = 184.
            long bits = bc + (bufferOffset << 3);
            this.buffer[i++] = (byte)0x80;
            // Past byte 56 there is no room for the 8-byte length after the 0x80 marker, so an
            // extra zero-padded block is hashed first.
            if (i > 56)
            {
                while (i < 64)
                {
                    this.buffer[i++] = 0;
                }

                processBlock(this.buffer, 0);
                i = 0;
            }

            while (i < 56)
            {
                this.buffer[i++] = 0;
            }
            writeInt(this.buffer, 56, (int)(bits >> 32));
            writeInt(this.buffer, 60, (int)bits);
            processBlock(this.buffer, 0);
            // Dropping the buffer makes a repeat call just re-emit h0..h4. update() must not be
            // called again until initSha1().
            this.buffer = null;
            chain = null;
        }
        writeInt(buffer, offset, h0);
        writeInt(buffer, offset + 4, h1);
        writeInt(buffer, offset + 8, h2);
        writeInt(buffer, offset + 12, h3);
        writeInt(buffer, offset + 16, h4);
    }

    private final byte[] digest()
    {
        byte[] temp = new byte[20];
        finishDigest(temp, 0);
        return temp;
    }

    private final void update(byte[] buffer, int offset, int len)
    {
        // If the pending partial block cannot be filled, it falls through, and the bytes are
        // appended after the existing ones at the end.
        if (bufferOffset > 0)
        {
            int i = 64 - bufferOffset;
            if (len >= i)
            {
                System.arraycopy(buffer, offset, this.buffer, bufferOffset, i);
                processBlock(this.buffer, 0);
                bufferOffset = 0;
                offset += i;
                len -= i;
            }

        }

        while (len >= 64)
        {
            processBlock(buffer, offset);
            offset += 64;
            len -= 64;
        }

        System.arraycopy(buffer, offset, this.buffer, bufferOffset, len);
        bufferOffset += len;
    }


    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : enableLevel >= 1 ? Display.getDisplay(midlet).getCurrent() :
                null;
    }

    private void enable() {
        enableLevel++;
    }

    private static int readInt(byte[] buffer, int pos)
    {
        return ( buffer[pos]   & 0xff) << 24
                | (buffer[pos+1] & 0xff) << 16
                | (buffer[pos+2] & 0xff) << 8
                | (buffer[pos+3] & 0xff);
    }

    // RC4 with a SHA-1 derived key, followed by a SHA-1 integrity check of the plain text
    private byte[] decryptData(byte[] key, byte[] buf)
    {
        int len = buf.length;
        if ((len < 36) || (buf[0] != dataVersion))
        {
            throw new IllegalArgumentException();
        }
        byte[] buffer = null;
        initSha1();
        update(buf, 1, 7);
        update(key, 0, key.length);
        // The RC4 key is SHA-1(salt bytes 1-7 + key), so each salt gives a different key stream
        // for the same 16-byte key.
        initRc4(digest());
        buffer = new byte[len - 8];
        rc4Process(buf, 8, buffer, 0, len - 8);
        // The check hash covers the 8 clear header bytes plus the plain text up to its trailing
        // digest. Any change to version, salt or payload makes the loop below throw.
        initSha1();
        update(buf, 0, 8);
        update(buffer, 0, len - 28);
        byte[] digest = digest();
        for (int i = 0; i < 20; i++)
        {
            if (digest[i] != buffer[(len - 28 + i)])
            {
                throw new IllegalArgumentException();
            }
        }
        int padding = readInt(buffer, 0);
        int fileSize = readInt(buffer, 4);
        byte[] result;
        // The result is sized from the stored length, not from len. If the stored length is
        // smaller than len - 36, arraycopy throws. If it is larger, the tail stays zero.
        result = new byte[padding];
        // Only the marker -1 is accepted; every other value is rejected.
        if (fileSize == -1)
        {
            System.arraycopy(buffer, 8, result, 0, len - 36);
        }
        else
        {
            throw new IllegalArgumentException();
        }
        return result;
    }

    private byte[] unpackData()
    {
        try
        {
            byte[] arrayOfByte2 = new byte[16];
            // Each decoded string must give at least 8 bytes, or arraycopy throws and null is
            // returned.
            byte[] localObject = decodeString("154a7=f?").getBytes();
            System.arraycopy(localObject, 0, arrayOfByte2, 0, 8);
            localObject = decodeString("68873a33").getBytes();
            System.arraycopy(localObject, 0, arrayOfByte2, 8, 8);

            return decryptData(arrayOfByte2, data);
        }
        catch (Exception localException)
        {

        }
        return null;
    }

    private void loadResources()
    {
        int len = 0;
        try
        {
            data = unpackData();
            for (int i = 0; i < checkCodes.length; i++)
            {

                // Each code is 4 big-endian bytes from the start of the plain text, kept as a
                // decimal string. The image starts at byte 80, so at most 20 codes fit before it.
                checkCodes[i] = ("" + ((data[len] & 0xff) << 24 | (data[(len + 1)] & 0xff) << 16 | (data[(len + 2)] & 0xff) << 8 | data[(len + 3)] & 0xff));
                len += 4;
            }

            // If unpackData returned null or checkCodes is null, the exception path below ends the
            // MIDlet.
            image = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (image == null)
            {
                midlet.notifyDestroyed();
            }
        }
        catch (Exception localException)
        {
            data = null;
            midlet.notifyDestroyed();
        }
    }



    private static final void drawOutlinedText(Graphics g, String str, int x, int y) {
        g.setColor(0);
        // Drawing in black at four one-pixel offsets outlines the white text.
        g.drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void startGame() throws Exception {
        ((MainMidlet) midlet).initController();
        ((MainMidlet) midlet).resumeApp();
    }

    private void onReady() {

    }



    public GameCanvas(MIDlet midlet, int keyBufferSize, int size) {
        seqLength = 64;
        seqBarCount = 2048L;
        checkOffset = 0L;
        GameCanvas.midlet = (MainMidlet) midlet;
        // Resources are decrypted before the canvas is shown. A failure ends the MIDlet instead.
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
    }


    public void startThread() {
        Thread thread = new Thread(this);
        thread.start();
    }


    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        // The unchecked cast lets any Throwable, including checked ones, be rethrown without a
        // throws clause.
        throw (T) throwable;
    }

    private int  h0;

    private int  h1;

    private int  h2;

    private int  h3;

    private int   h4;

    private long bc;

    private byte[] buffer;

    private int bufferOffset;

    private int[] chain;

    private static int expectedHash0 = 1181748058;
    private static int expectedHash16 = 1181748058;


    public static boolean checkA()
    {
        // True means the code does not match, after checkOffset is subtracted.
        return expectedHash0 != (hash(checkCodes[0]) - checkOffset);
    }

    public static boolean recheckA()
    {
        return expectedHash0 != (hash(checkCodes[0]) - checkOffset);
    }

    public static boolean checkB()
    {
        // checkCodes needs at least 17 entries, or this throws ArrayIndexOutOfBoundsException.
        return expectedHash16 != (hash(checkCodes[16]) - checkOffset);
    }


    static {
        // Loader lists. Each entry packs a file slot (bits 24 to 31, an index into the ids table)
        // and an entry number (bits 0 to 23); the ids table gives the N of "/b<N>.bin" (sprite
        // sheets) or "/a<N>.bin" (animations). Part lists come in pairs: packed entry, then the
        // first sheet slot its parts use. All events share the one sheet of "/b0.bin", which
        // takes sheet slot 0; animation entry k becomes frame k, in load order.
        // TMC (state 8): frames 0 to 11 from "/a1.bin".
        tmcImageKeys = new int[]{0};
        tmcImageData = new int[]{0};
        tmcPartKeys = new int[]{1};
        tmcPartData = new int[]{0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0};
        // TOK (state 18): frames 0 to 11 from "/a2.bin".
        tokImageKeys = new int[]{0};
        tokImageData = new int[]{0};
        tokPartKeys = new int[]{2};
        tokPartData = new int[]{0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0};
        // TSB (state 25): frames 0 to 10 from "/a3.bin".
        imageLoadIds = new int[]{0};
        imageLoadList = new int[]{0};
        spriteLoadIds = new int[]{3};
        spriteLoadList = new int[]{0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0};
        // Results scene (state 30): frames 0 and 1, one per score side, from "/a4.bin".
        enemyX = new int[]{0};
        enemyState = new int[]{0};
        animSeq = new int[]{4};
        columnCounts = new int[]{0, 0, 1, 0};
        // TSB targets: the character shown and the raw key code that answers it (rawKeyCode is
        // the code keyPressed receives, which for these keys is the character itself). '*' is
        // left out, because that key also asks for the pause screen.
        charSet = new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '#'};
        targetKeyCodes = new int[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '#'};
        // Colours of the ^0, ^1 and ^2 text markers: plain text, headings, highlights.
        colorTable = new int[]{0xFF000000, 0xFF1E50A0, 0xFFC00000};
        // A record's date and time for text 49's :0: to :5:; MONTH is shown plus one, and the
        // last field picks text 0x32 + AM_PM ("AM" or "PM"). The widths pad with zeros.
        dateFields = new int[]{Calendar.DATE, Calendar.MONTH, Calendar.YEAR, Calendar.HOUR, Calendar.MINUTE, Calendar.AM_PM};
        dateOffsets = new int[]{2, 2, 4, 2, 2, 0};
        // TOK obstacles of kinds 12 to 16: a jump whose distance plus height is below this
        // bounces back off it; anything stronger breaks through.
        obstacleStrength = new int[]{500, 250, 750, 350, 1000};
    }
}
