import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The pause key's menu and Continue, the pause screen, and the MIDlet paused and started again,
 * behind the check in one emulator run. Every test starts at the main menu (with or without
 * Continue) and leaves the game there with its round paused; the round is TMC (Training, -8).
 */
public class PauseAndResumeTest {
    private static GameDriver game;

    @BeforeClass
    public static void boot() throws Exception {
        game = GameDriver.start().bootToMainMenu(true);
    }

    // A test that failed half way may have left a round, a sub-menu or the pause screen up.
    @Before
    public void backAtTheMainMenu() throws Exception {
        game.backToMainMenu();
    }

    @Test
    public void pauseKeyOpensTheMenuAndContinueResumesTheMeterWhereItWas() throws Exception {
        game.startTmc();
        game.toTheMeter();
        Thread.sleep(300);
        // timers[1] is when the meter started. Pausing must shift it by the time spent away.
        long meterStart = Array.getLong(game.get("timers"), 1);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitMainMenu();
        assertEquals("Continue is focused", 15, game.focusedItem());
        assertEquals(11, game.getInt("resumeState"));
        // Read as a Number, so the check holds whatever numeric type the field has.
        long pausedAt = ((Number) game.get("pauseStartTime")).longValue();
        final int meter = game.getInt("animPhase");
        Thread.sleep(1500);
        // chosenAt and resumedBy bound the shift from both sides, with 50 ms slack for timing.
        long chosenAt = System.currentTimeMillis();
        game.choose(15);
        game.waitState(11, 20000);
        long resumedBy = System.currentTimeMillis();
        // The meter's start moved by the time spent in the menu, from the pause key to Continue.
        long shift = Array.getLong(game.get("timers"), 1) - meterStart;
        assertTrue("meter start shifted by " + shift + " ms", shift >= chosenAt - pausedAt - 50 && shift <= resumedBy - pausedAt + 50);
        game.waitFor("the next meter frame", 5000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.getInt("animPhase") != meter;
            }
        });
        int next = game.getInt("animPhase");
        // The meter must move on, and by less than 120, so the paused time is not counted as meter
        // time.
        assertTrue("meter went from " + meter + " to " + next, next > meter && next < meter + 120);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitMainMenu();
    }

    @Test
    public void pauseScreenComesOnStarOnAHiddenCanvasAndOnALongFrameAndAKeyResumes() throws Exception {
        game.startTmc();
        // '*' during the 5 s intro pan.
        game.press(GameDriver.STAR);
        pauseScreenThenKeyBackTo(9);
        // The canvas hidden. The real start's splash canvas takes the ignored first hide
        // (enableLevel 1 to 2); TestMidlet has no splash, so the level is raised as that hide does.
        if (game.getInt("enableLevel") == 1)
            game.set("enableLevel", 2);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        // Hiding the canvas brings up the pause screen (state 3).
        game.waitState(3, 10000);
        display.setCurrent(canvas);
        pauseScreenThenKeyBackTo(9);
        // A frame over one second, at the meter: the event thread is kept busy, so the frame's
        // repaint waits.
        game.toTheMeter();
        // The event thread sleeps 1.5 s in a serial call, so the next frame takes over a second.
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                }
            }
        });
        pauseScreenThenKeyBackTo(11);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitMainMenu();
    }

    @Test
    public void midletPausedAndStartedAgainComesBackThroughThePauseScreen() throws Exception {
        game.startTmc();
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        // resumeGame kept the running state in returnState and went through state 1 to the pause screen.
        game.waitState(3, 10000);
        // The state the game was in when paused; the key must bring it back.
        assertEquals(9, game.getInt("returnState"));
        pauseScreenThenKeyBackTo(9);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitMainMenu();
    }

    private static void pauseScreenThenKeyBackTo(int state) throws Exception {
        game.waitState(3, 10000);
        game.press(GameDriver.FIRE);
        game.waitFor("the end of the pause screen", 10000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() != 3;
            }
        });
        assertEquals("the state left", state, game.state());
    }
}
