import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
    private static boolean paused;
    private static Image splashImage;
    private static Image logoImage;
    private static Image titleImage;
    private static Image menuImage;
    private static Image backgroundImage;
    private static Image panelImage;
    private static Image iconsImage;
    private static Image fontImage;
    private static Image arrowImage;
    private static Image cursorImage;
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
    private static int cameraX;
    private static int cameraY;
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
    private static int bulletCount;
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
    private static boolean bonusActive;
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
    private static volatile int frameDelay;
    private static int frameRate = -1;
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
}
