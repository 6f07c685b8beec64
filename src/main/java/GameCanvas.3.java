import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {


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
  private static Image menuGlyphs;
  private static int menuGlyphWidth;
  private static int menuGlyphHeight;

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
    switch (keyEvent3) {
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
              Object timeSource = null;
              long elapsed = 0L;
              Object timeOwner = null;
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
            menuGlyphWidth = (menuGlyphs = loadImage("/g", -1, 0, 0)).getWidth();
            menuGlyphHeight = menuGlyphs.getHeight();
            menuShown = true;
            runSubScreen(1, 5);
            fillColor = -16777077;
            // Sound is on only when the yes/no prompt returns 0, the first choice; the requested
            // and active flags start equal.
            soundRequested = soundEnabled = askYesNo((char[]) resolveText(47), (char[][]) null) == 0;
            currentMusic = -1;
            setMusicMode(0);
            playSound(17);
            introActive = false;
            // The channel is restarted as a one-second timer; the menu follows when it finishes or
            // on a key press.
            startAnimation(1, 1, 1000, 1000, 0, 0, false);
            resetKeys();
          }
          if (!keyPressed[1] && !keyHit) {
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
            menuGlyphWidth = (menuGlyphs = loadImage("/g", -1, 0, 0)).getWidth();
            menuGlyphHeight = menuGlyphs.getHeight();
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
                  frameRate = -1;
                  resumeState = -1;
                  Object timeSource = null;
                  long elapsed = 0L;
                  Object timeOwner = null;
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
                if (!hasRecord("gamegdd") && resumeState == -1 || askYesNo((char[]) resolveText(44), (char[][]) null) == 0) {
                  resumeState = -1;
                  deleteSettings();
                  // A new game always begins with one player and no continuation.
                  difficulty2 = 1;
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
                showMenu = showInstructions() ? 0 : 1;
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
                  if (mode < 0 && (!hasRecord("gamegdd") && resumeState == -1 || askYesNo((char[]) resolveText(44), (char[][]) null) == 0)) {
                    releaseChannels();
                    deleteSettings();
                    savePrefs();
                    // After a single event, play returns to the menu (7) and does not move on to
                    // the next player.
                    bulletCount = 7;
                    currentEntry = -1;
                    itemPage = -1;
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
                    if ((option = runMenu(-1)) == 32 && askYesNo((char[]) resolveText(45), (char[][]) null) == 0) {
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
            if (askYesNo((char[]) resolveText(43), (char[][]) null) == 0) {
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
          menuGlyphs = null;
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
            finishScene(73743);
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
        if (keyHit && keyEvent3 == 11 || keyEvent3 == 9) {
          finishAnimation(4);
          finishAnimation(5);
        }
        // Once the pan finishes, the run-up state follows; until then channels 4 and 5 drive the
        // camera.
        if (keyPressed[4]) {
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
              if (keyEvent3 == 9) {
                finishAnimation(1);
              }
              resetKeys();
            }
            if (keyPressed[1]) {
              setPendingState(11, false);
            }
            break;
          }
          int tapped = 0;
          if (keyHit) {
            if (keyEvent3 == 9) {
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
              int newDuration = animFrameCount[1] - (gain << 1);
              int step = 1;
              int newElapsed = spriteY[1] * newDuration / animFrameCount[1];
              timers[1] += (long) (spriteY[1] - newElapsed);
              spriteY[1] = newElapsed;
              animFrameCount[1] = newDuration;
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
          if (loadingDone = keyPressed[1]) {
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
          if (keyEvent == 0 && !keyPressed[1]) {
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
          // A run that drains out before the throw key is held ends the attempt; with sound on the
          // cut-scene state 17 comes before the result screen.
          if (keyPressed[1]) {
            showMessage(1, 3000, -1996488704);
            if (soundEnabled) {
              setPendingState(17, false);
              break;
            }
            beginScreen(36, 5, 6, 0, 0);
            break;
          }
          // Holding the action key starts the throw with the power reached so far.
          if (keyEvent == 9) {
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
          if (keyEvent != 0 && !keyPressed[1]) {
            animPhase = updateAnimation(1);
          } else {
            if (!keyPressed[1]) {
              animPhase = updateAnimationAt(1, keyReleaseTime);
            }
            // The meter reading at release becomes the launch power; the throw frame depends on
            // whether it exceeds 40.
            choiceB = bonus = animPhase;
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
          switch (phase2) {
            case 0:
              {
                int x;
                // Example: with choiceA 2048 and curve 0 at 512, x is baseX plus 1024.
                cursorX2[2] = x = baseX + choiceA * evaluateCurve(0, elapsed) / 1024;
                cursorY2[2] = 512 + evaluateCurve(4, x);
                // After 4 seconds, landing between the first and third points of the ground curve
                // starts the roll-back phase.
                if (elapsed > 4000 && cursorX2[2] > tileMap2[4][0] && cursorX2[2] <= tileMap2[4][2]) {
                  phase2++;
                  phaseTime = elapsed;
                  break;
                }
                if (cursorX2[2] >= tileMap2[4][2]) {
                  int nextX;
                  // The curve is sampled 704 ms ahead; if the projected x stays under 2700 the
                  // object falls short and takes a fixed 512 ms hop towards object 3.
                  if ((nextX = baseX + choiceA * evaluateCurve(0, elapsed + 704) / 1024) < 2700) {
                    phase2 = 3;
                    lastSaveTime = frameStart;
                    baseX = x;
                    aimOffset = cursorX2[3] - x;
                    aimAngle = tileFlags[4][2];
                    choiceB = 700;
                    break;
                  }
                  phase2 = 4;
                  phaseTime = elapsed;
                  int peak = evaluateCurve(6, 320);
                  // The bounce height is scaled so that the peak of curve 6, at time 320, matches
                  // the ground curve's third Y value.
                  aimAngle = (tileFlags[4][2] << 10) / peak;
                }
                break;
              }
            case 1:
              {
                // Time is mirrored about the landing time, so the object retraces its path
                // backwards.
                int mirrored = 2 * phaseTime - elapsed;
                int x;
                cursorX2[2] = x = baseX + choiceA * evaluateCurve(0, mirrored) / 1024;
                cursorY2[2] = 512 + evaluateCurve(4, x);
                if (cursorX2[2] < tileMap2[4][0]) {
                  phase2++;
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
                cursorX2[2] = 2 * bounceX - (baseX + choiceA * evaluateCurve(0, time) / 1024);
                cursorY2[2] = 512;
                // The slide ends after just over 4 seconds; phase 10 then matches no case, so the
                // position stays frozen.
                if (time > 4090) {
                  phase2 = 10;
                }
                break;
              }
            case 3:
              // The hop is clamped at 512 ms, when it ends and starts the landing effect on
              // channel 5.
              if (elapsed >= 512) {
                elapsed = 512;
                phase2 = 10;
                startChannel(5, cursorX2[2], cursorY2[2], -frameDelta + 1);
              }
              cursorX2[2] = baseX + aimOffset * elapsed / 512;
              cursorY2[2] = 512 + aimAngle * evaluateCurve(6, elapsed + 512) / 1024;
              break;
            case 4:
              {
                cursorX2[2] = baseX + choiceA * evaluateCurve(0, elapsed) / 1024;
                int time = elapsed + 320 - phaseTime;
                cursorY2[2] = 512 + aimAngle * evaluateCurve(6, time) / 1024;
                // Phase 4 runs the arc of curve 6 from 320 to 1024, then phase 5 continues only
                // along x.
                if (time >= 1024) {
                  phase2 = 5;
                }
                break;
              }
            case 5:
              cursorX2[2] = baseX + choiceA * evaluateCurve(0, elapsed) / 1024;
              break;
            default:
              break;
          }
          // Past x 3000, instance 0 switches to frame 5 once and pauses, unless instance 3 is
          // already on frame 8.
          if (cursorX2[2] > 3000 && readInstanceValue(0, 0) != 5 && readInstanceValue(3, 0) != 8) {
            setInstanceFrame(0, 5);
            pauseInstance(0);
          }
          // Power falls linearly to 0 over 6 seconds. Example: cursorCol 600 at 1500 ms leaves
          // 450.
          gauge = (6000 - elapsed) * cursorCol / 6000;
          // During phases 1 to 4 power is kept at 10, so the object does not collapse while still
          // bouncing.
          if (phase2 > 0 && phase2 <= 4 && gauge <= 0) {
            gauge = 10;
          }
          // Past x 4300 the flight ends and the result state follows.
          if (cursorX2[2] > 4300) {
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
            if ((level = evaluateCurve(2, gauge)) != itemCount2) {
              itemCount2 = level;
              setInstanceScale(3, evaluateCurve(3, level));
            }
          }
          // Throws of 40 or less leave the camera still. Weak throws follow the object; strong
          // throws follow 256 ahead of it after 700 ms, until x 3450.
          if (choiceB > 40) {
            if (choiceB < 256) {
              setScrollX(cursorX2[2]);
            } else if (elapsed > 700 && cursorX2[2] < 3450) {
              int target;
              setScrollX(target = cursorX2[2] + 256);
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
        refreshButtons(delta, false);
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
          if (keyPressed[1]) {
            // The score uses how close choiceB is to 1024, in percent, and throw power scaled
            // so that 720 gives 80.
            beginScreen(36, 5, 6, 100 - absValue(1024 - choiceB) * 100 / 1024, cursorCol * 80 / 720);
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
            finishScene(79825);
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
          if (keyHit && keyEvent3 == 11 || keyEvent3 == 9) {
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
          if (keyPressed[4]) {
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
          cursorX2[0] = scrollX - 180;
          setScrollX(scrollX);
          setScrollY(updateAnimation(5));
          // Reaching 300 before object 1 ends the run-up: with the meter stopped it moves on to
          // the taps, otherwise the attempt fails.
          if (cursorX2[0] >= cursorX2[1] - 300) {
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
              if (keyEvent3 == 9) {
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
          loadingDone = keyPressed[1];
          // A missed tap window counts as a late tap
          if (animPhase > 45 && bonusTimer == 0 || animPhase > 90 && bonusTimer == 1 || animPhase > 135 && bonusTimer == 2) {
            keyHit = true;
            keyEvent3 = 9;
            Object timeSource = null;
            long elapsed = 0L;
            Object timeOwner = null;
            keyPressTime = currentTime();
            sound = 12;
          }
          if (keyHit) {
            if (keyEvent3 == 9) {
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
            choiceB = bonus;
            setPendingState(22, false);
            if (choiceB > 0) {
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
          // half the distance along curve 0, and stops at progress 512.
          if (aimAngle > 0) {
            x = baseX + aimOffset * progress / 1024;
            y = baseY2 + aimAngle * evaluateCurve(0, progress) / 1024 + evaluateCurve(2, x);
          } else {
            x = baseX + aimOffset / 2 * evaluateCurve(0, progress) / 1024;
            y = baseY2;
            if (progress == 512) {
              aimOffset = 0;
            }
          }
          cursorX2[1] = x;
          cursorY2[1] = y;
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
          int[] obstacles = gridCells[bossPhase];
          // The index only moves forward, so each obstacle is checked once per track.
          while (comboCount < obstacles.length && (cellRows[bossPhase][comboCount] != 512 || obstacles[comboCount] + 2 * bossX[comboCount] < x)) {
            comboCount++;
          }
          if (comboCount < obstacles.length && bossX[comboCount] > 0) {
            int obstacleCenter = obstacles[comboCount];
            int halfWidth = bossX[comboCount];
            int height = bossY[comboCount];
            // Boxes overlap horizontally, and y is below the obstacle top, which is its height
            // over the ground at 512.
            if (obstacleCenter - halfWidth < x + bossSpeed && x - bossSpeed < obstacleCenter + halfWidth && y < height + 512) {
              // Coming down from above the top counts as landing on it; the effect depends on the
              // obstacle type, 12 to 16.
              if (progress > 512 && lastY - 512 >= bossY[comboCount]) {
                // Landed on top of the obstacle
                vibrate(200);
                switch (hitKinds[comboCount]) {
                  case 12:
                    aimAngle += 64;
                    // Distance never falls below 20, so the object always moves on.
                    aimOffset = aimOffset < 250 ? 20 : aimOffset - 250;
                    bossState += 5;
                    startChannel(2, gridCells[bossPhase][comboCount], cellRows[bossPhase][comboCount], -frameDelta + 1);
                    startChannel(3, gridCells[bossPhase][comboCount], cellRows[bossPhase][comboCount], -frameDelta - 200);
                    trailVisible = false;
                    trailOrigin = gridCosts[bossPhase][comboCount];
                    break;
                  case 13:
                    aimAngle = aimAngle < 20 ? 10 : aimAngle - 20;
                    aimOffset = aimOffset < 80 ? 20 : aimOffset - 80;
                    bossState += 5;
                    break;
                  case 14:
                    aimAngle += 150;
                    aimOffset += 50;
                    bossState += 5;
                    startChannel(1, gridCells[bossPhase][comboCount], cellRows[bossPhase][comboCount], -(frameDelta >> 1) + 1);
                    break;
                  case 15:
                    aimAngle += 50;
                    aimOffset = aimOffset < 150 ? 20 : aimOffset - 150;
                    bossState += 5;
                    break;
                  case 16:
                    aimAngle = aimAngle < 80 ? 10 : aimAngle - 80;
                    aimOffset = aimOffset < 300 ? 20 : aimOffset - 300;
                    bossState += 5;
                    startChannel(0, gridCells[bossPhase][comboCount], cellRows[bossPhase][comboCount], -(frameDelta << 1) + 1);
                    break;
                  default:
                    break;
                }
                npcX[0] = x;
                npcX[1] = x + aimOffset;
                npcY[0] = y - baseY2;
                npcY[1] = 0;
                if (itemIds[bossPhase][comboCount] >= 14) {
                  int instance = columnSums[itemIds[bossPhase][comboCount] - 14];
                  if (hitKinds[comboCount] != 14) {
                    resumeInstance(instance);
                  } else {
                    setPartFlipped(instance, 2, false);
                  }
                }
                // The offset records the hit obstacle's displacement, taken from the track seed.
                gridLinks[bossPhase][comboCount] = scaleCoord(false, 517, hitSounds[bossPhase]);
              } else if (obstacleStrength[hitKinds[comboCount] - 12] > aimOffset + aimAngle) {
                // Too weak to break through: bounce back
                playSound(8);
                aimAngle += aimOffset >> 3;
                // The rebound places the object just before the obstacle's left edge, so the new
                // distance is negative.
                aimOffset = gridCells[bossPhase][comboCount] - bossX[comboCount] - (1 + aimOffset / 512) * bossSpeed - x;
                npcX[0] = x + aimOffset;
                npcX[1] = x;
                npcY[0] = 0;
                npcY[1] = y - baseY2;
              } else {
                // Breaks through the obstacle
                vibrate(200);
                activeHit = comboCount;
                int impact;
                // Damage is the impact divided by 256, and at least 1. Example: height 100 and
                // distance 300 give 800, so damage is 3.
                hitDamage = (impact = aimAngle * 5 + aimOffset) < 256 ? 1 : impact / 256;
                aimAngle = 3 * aimAngle / 2;
                aimOffset /= 3;
                npcX[0] = x;
                npcX[1] = x + aimOffset;
                npcY[0] = y - baseY2;
                npcY[1] = 0;
                bossState += 5;
              }
              switch (hitKinds[comboCount]) {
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
              cellRows[bossPhase][comboCount] = 0;
            }
          }
          if (activeHit != -1) {
            // The hit obstacle keeps being displaced while it is in view and its offset is above
            // -1000.
            if (laneBase[bossPhase] - cameraY - (screenWidth >> 2) < gridCosts[bossPhase][activeHit] && gridLinks[bossPhase][activeHit] > -1000) {
              gridLinks[bossPhase][activeHit] -= hitDamage;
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
          if (!trailVisible && cameraY - laneBase[bossPhase] + trailOrigin < -50) {
            trailVisible = true;
          }
          // Instance 0 is skipped here; only the others animate during the bounce.
          for (int index = 1; index < frameLayers.length; index++) {
            updateInstance(index, frameDelta);
          }
          return;
        }
      case 23:
        refreshButtons(delta, true);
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
        if (keyHit && keyEvent3 == 11 || keyEvent3 == 9) {
          finishAnimation(4);
          finishAnimation(5);
        }
        if (keyPressed[4]) {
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
          if (keyPressed[1] || keyEvent3 == 9) {
            setPendingState(stateAfterFade, false);
          }
          resetKeys();
          return;
        }
      case 29:
        checkRewards();
        return;
      case 30:
        advanceScreen();
        return;
      case 31:
        updateScoreScreen();
        return;
      case 32:
        currentEntry = -1;
        itemPage = 0;
        // Scores are allocated for each player when the game starts.
        entryScoresA = new int[difficulty2];
        entryScoresB = new int[difficulty2];
        initRound();
        setPendingState(33, false);
        return;
      case 33:
        {
          // Move on to the next player, or to the next event once all have played
          runSubScreen(2, gameState);
          // Players take turns within each event; after the last player the event advances, and
          // past event 2 play returns to the menu.
          if (currentEntry < difficulty2 - 1) {
            currentEntry++;
          } else {
            currentEntry = 0;
            itemPage++;
          }
          int nextState;
          // Events run in the order 18, 8, 25, and all three are loading states.
          switch (itemPage) {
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
          bulletCount = 33;
          setPendingState(nextState, false);
          break;
        }
      case 34:
        {
          updateAnimation(10);
          // The record bar animates until channel 10 finishes or a key is pressed.
          if (!keyPressed[10] && !keyHit) {
            setBarValue(totalProgress, 1);
            return;
          }
          runSubScreen(2, gameState);
          if (reloadMenuGraphics) {
            if (backgroundImage == null) {
              menuGlyphWidth = (menuGlyphs = loadImage("/g", -1, 0, 0)).getWidth();
              menuGlyphHeight = menuGlyphs.getHeight();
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

  // The pause menu opens (false): the round's sounds stop. The stage stays loaded, so
  // stageGraphicsFreed stays false; going back to play (true) needs nothing here.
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
   * it, left and right move it; setOption(0) stores it in difficulty2), items 100 to 103 open the
   * name editor for players 1 to 4 (only those who play are enabled), start (25) begins the
   * tournament as New game does and returns true, back (14) returns false.
   */
  private static boolean showInstructions() {
    if (difficulty2 < 2) {
      difficulty2 = 2;
    }
    int choice = 24;
    while (true) {
      resetMenu(0);
      setMenuTitle(resolveText(26));
      addSliderItem(24, resolveText(24), 2, 4, difficulty2, 0, true, choice == 24);
      for (int player = 0; player < 4; player++) {
        addMenuItem(100 + player, entryNames[player], choice == 100 + player);
      }
      updateLevelLocks();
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
        if (!hasRecord("gamegdd") && resumeState == -1 || askYesNo(resolveText(44), (char[][]) null) == 0) {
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
      savePrefs();
      return false;
    }
  }

  // After the player count (difficulty2) changes: only the names of those who play stay enabled.
  private static void updateLevelLocks() {
    for (int player = 0; player < 4; player++) {
      setItemEnabled(100 + player, player < difficulty2);
    }
  }

  // State 32, a new tournament whose score arrays were just made: it is saved at once, so
  // Continue can take it up from its first event.
  private static void initRound() {
    saveSettings();
  }

  // Training start (itemPage -1, one event alone): the menu is left with the out transition the
  // other menu exits use before the event's loader state runs.
  private static void startTraining() {
    runSubScreen(2, 5);
  }

}
