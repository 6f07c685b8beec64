import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Options (main menu item 29): music 31, sound 33, volume 35, cut-scenes 30, reset records 32, saved
 * in "prefsgdd" on leaving and read at the next start. Record stores are files under a user.home of
 * this test's own, emptied first, so runs are independent; the restart is a second JVM on the same
 * stores.
 */
public class OptionsTest {
    /**
     * Absolute, so it names the same folder when handed to the second JVM as user.home.
     */
    private static final File HOME = new File("target/options-home").getAbsoluteFile();

    private static GameDriver game;
    /**
     * Read once at the first boot, because later tests move the volume and the tests run in any
     * order.
     */
    private static int firstRunVolume;
    private static int firstRunPlayerVolume;

    @BeforeClass
    public static void firstRun() throws Exception {
        // Emptied and recreated, so no store from an earlier run is read at boot.
        GameDriver.deleteTree(HOME);
        HOME.mkdirs();
        game = GameDriver.startWithFileStores(HOME).bootToMainMenu(true);
        waitForMenu(13);
        firstRunVolume = game.getInt("maxVolume");
        firstRunPlayerVolume = game.getInt("savedVolume");
    }

    /** Each test starts at the main menu: a menu or question left open by a failed test is closed with back. */
    @Before
    public void backToTheMainMenu() throws Exception {
        // Up to five backs, a second apart, each closing one level. waitForMenu then fails if the
        // main menu still is not up.
        for (int i = 0; i < 5 && !isMenu(13); i++) {
            Thread.sleep(1000);
            if (!isMenu(13))
                game.press(GameDriver.SOFT_RIGHT);
        }
        waitForMenu(13);
    }

    @Test
    public void togglesAndTheVolumeSliderSetTheirSettings() throws Exception {
        // A first run starts at volume 50, for the slider and the players.
        assertEquals(50, firstRunVolume);
        assertEquals(50, firstRunPlayerVolume);
        openOptions();
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < game.getInt("dataStart"); i++)
            ids.add((int) Array.getShort(game.get("dataShorts"), i));
        // -1 is the back item; choose(-1) leaves Options.
        assertEquals(Arrays.asList(31, 33, 35, 30, 32, -1), ids);
        // Fire flips music (31) and sound (33).
        boolean music = (Boolean) game.get("soundRequested");
        toggle(31, "soundRequested", !music);
        // Flipped twice, so the setting ends as it was found.
        toggle(31, "soundRequested", music);
        boolean sound = (Boolean) game.get("soundEnabled");
        toggle(33, "soundEnabled", !sound);
        toggle(33, "soundEnabled", sound);
        // Both are turned off, whatever they were before, so the disabled slider can be checked.
        setToggle(31, "soundRequested", false);
        setToggle(33, "soundEnabled", false);
        // With both off the slider is disabled and does not move; either one enables it.
        assertSliderDisabled(true);
        int volume = game.getInt("maxVolume");
        game.choose(35);
        // A step attempt on the disabled slider, which must leave maxVolume where it was.
        tap(GameDriver.RIGHT);
        assertEquals(volume, game.getInt("maxVolume"));
        toggle(31, "soundRequested", true);
        assertSliderDisabled(false);
        toggle(31, "soundRequested", false);
        toggle(33, "soundEnabled", true);
        assertSliderDisabled(false);
        // Music is back on, so the slider stays enabled for the steps below.
        toggle(31, "soundRequested", true);
        // Volume: 0 to 100 in steps of 10, held at both ends; the players' levels follow.
        game.choose(35);
        setVolume(0);
        tap(GameDriver.LEFT);
        assertVolume(0);
        tap(GameDriver.RIGHT);
        // The step is read from the game rather than assumed; it must be a positive multiple of
        // ten.
        int step = game.getInt("maxVolume");
        assertTrue("volume after one step: " + step, step > 0 && step % 10 == 0);
        assertVolume(step);
        setVolume(100);
        tap(GameDriver.RIGHT);
        assertVolume(100);
        // Option 30 switches the cut-scenes.
        boolean cutScenes = (Boolean) game.get("extraOptionEnabled");
        toggle(30, "extraOptionEnabled", !cutScenes);
        toggle(30, "extraOptionEnabled", cutScenes);
        // Leaving through the back item also saves the options.
        game.choose(-1);
        waitForMenu(13);
    }

    @Test
    public void optionsAreSavedOnLeavingAndReadAfterARestart() throws Exception {
        openOptions();
        game.choose(35);
        setVolume(30);
        // The cut-scenes are forced on, because main() expects them on after the restart.
        if (!(Boolean) game.get("extraOptionEnabled"))
            toggle(30, "extraOptionEnabled", true);
        // Back saves them.
        game.press(GameDriver.SOFT_RIGHT);
        waitForMenu(13);
        // The child JVM boots on the stores just saved. Its main() checks volume 30 and cut-scenes
        // on.
        runInOwnJvm("restart");
    }

    @Test
    public void cutScenesOptionBringsTheCutSceneAfterARunEvenWithSoundOff() throws Exception {
        openOptions();
        setToggle(33, "soundEnabled", false);
        setToggle(30, "extraOptionEnabled", true);
        game.press(GameDriver.SOFT_RIGHT);
        waitForMenu(13);
        // Training, Long Throw (TMC), no key pressed: the run-up drains out, then the cut-scene (17)
        // comes before the results (30).
        game.choose(27);
        // The Training menu, which holds TMC as item -8.
        waitForMenu(-8);
        game.choose(-8);
        final boolean[] cutScene = new boolean[1];
        game.waitFor("the cut-scene or the results", 90000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                int state = game.state();
                // Only the first of the two states reached counts: 17 means the cut-scene came
                // first.
                cutScene[0] = state == 17;
                return state == 17 || state == 30;
            }
        });
        // Fire turns the result boxes on; no to "try again?" goes back to the main menu.
        game.waitFor("the try-again question", 90000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                if (isQuestion(46))
                    return true;
                if (game.state() == 2 && game.getInt("subState") == 1)
                    game.press(GameDriver.FIRE);
                return false;
            }
        });
        // Back answers no to the try-again question.
        game.press(GameDriver.SOFT_RIGHT);
        waitForMenu(13);
        openOptions();
        // Sound is switched on again before the assertion, so a failure does not leave it off for
        // the other tests.
        setToggle(33, "soundEnabled", true);
        game.press(GameDriver.SOFT_RIGHT);
        waitForMenu(13);
        assertTrue("the results came without the cut-scene", cutScene[0]);
    }

    @Test
    public void resetRecordsAsksFirstThenBringsBackTheDefaultTables() throws Exception {
        Array.set(game.get("recordNames"), 0, "ZED".toCharArray());
        // Saved, so the store as well as memory holds a name that is not a default.
        game.call("saveScores", new Class<?>[0]);
        openOptions();
        // Options changed in the same visit are kept through the reset (saved before it).
        toggle(30, "extraOptionEnabled", !(Boolean) game.get("extraOptionEnabled"));
        int volume = game.getInt("maxVolume");
        boolean cutScenes = (Boolean) game.get("extraOptionEnabled");
        // No keeps the records.
        game.choose(32);
        waitForQuestion(45);
        game.press(GameDriver.SOFT_RIGHT);
        // Both answers return to Options, where the volume item 35 is listed.
        waitForMenu(35);
        assertEquals("ZED", firstName());
        // Yes brings back the default tables, in memory and in the store, and keeps the options.
        game.choose(32);
        waitForQuestion(45);
        game.press(GameDriver.FIRE);
        waitForMenu(35);
        assertEquals("Nostromo", firstName());
        // The name is spoiled in memory, then readScores reloads the store, which must hold the
        // defaults.
        Array.set(game.get("recordNames"), 0, "ZED".toCharArray());
        assertTrue((Boolean) game.call("readScores", new Class<?>[0]));
        assertEquals("Nostromo", firstName());
        assertEquals(volume, game.getInt("maxVolume"));
        assertEquals(cutScenes, game.get("extraOptionEnabled"));
        game.choose(-1);
        waitForMenu(13);
    }

    /** The second start, on the stores the first left: run by runInOwnJvm with the same user.home. */
    public static void main(String[] args) {
        GameDriver.runScenario(() -> {
            game = GameDriver.startWithFileStores(HOME);
            game.waitSoundQuestion();
            // loadPrefs ran at boot (state 0), before the sound question.
            assertEquals(30, game.getInt("maxVolume"));
            assertEquals(30, game.getInt("savedVolume"));
            assertEquals(30, game.getInt("savedSfx"));
            assertTrue((Boolean) game.get("extraOptionEnabled"));
            game.press(GameDriver.FIRE);
            waitForMenu(13);
            openOptions();
            assertEquals(30, shown(35));
            // A toggle shows 1 when on.
            assertEquals(1, shown(30));
        });
    }

    private static void openOptions() throws Exception {
        game.choose(29);
        waitForMenu(35);
    }

    /**
     * Fires a toggle item and checks the setting and the shown mark both follow. It also waits for the
     * menu frame to end (keys cleared): music off fades out for about 400 ms inside the frame, and a
     * key pressed meanwhile is cleared with the frame's own.
     */
    private static void toggle(final int id, final String setting, final boolean on) throws Exception {
        game.choose(id);
        game.waitFor(setting + " " + on + ", shown", 20000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.get(setting).equals(on) && shown(id) == (on ? 1 : 0) && game.getInt("lastKey") == 0;
            }
        });
    }

    private static void setToggle(int id, String setting, boolean on) throws Exception {
        if (!game.get(setting).equals(on))
            toggle(id, setting, on);
    }

    /** Moves the focused volume slider with left and right until it reads the value. */
    private static void setVolume(int value) throws Exception {
        // At most 30 taps. Going from 0 to 100 takes ten.
        for (int i = 0; i < 30 && game.getInt("maxVolume") != value; i++)
            tap(game.getInt("maxVolume") > value ? GameDriver.LEFT : GameDriver.RIGHT);
        assertVolume(value);
    }

    /** A short press: a held key moves the volume on by 10 every 50 ms. */
    private static void tap(int key) throws Exception {
        // Held for 1 ms, under the 50 ms repeat, so one step. The sleep lets a frame take the key
        // before the next read.
        game.hold(key, 1);
        Thread.sleep(150);
    }

    private static void assertVolume(int value) throws Exception {
        assertEquals(value, game.getInt("maxVolume"));
        assertEquals(value, shown(35));
        // The players' saved volume and sound-effect level follow the slider.
        assertEquals(value, game.getInt("savedVolume"));
        assertEquals(value, game.getInt("savedSfx"));
    }

    private static int index(int id) throws Exception {
        for (int i = 0; i < game.getInt("dataStart"); i++)
            if (Array.getShort(game.get("dataShorts"), i) == id)
                return i;
        throw new AssertionError("no item " + id);
    }

    /** The value the menu shows for an item (toggle 0/1, slider value). */
    private static int shown(int id) throws Exception {
        return Array.getShort(game.get("dataExtra"), index(id));
    }

    /** Waits for the volume slider to be disabled or enabled (the toggles set it after their sound calls). */
    private static void assertSliderDisabled(final boolean disabled) throws Exception {
        game.waitFor("the slider " + (disabled ? "disabled" : "enabled"), 20000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return Array.getBoolean(game.get("dataFlags"), index(35)) == disabled;
            }
        });
    }

    private static String firstName() throws Exception {
        return new String((char[]) Array.get(game.get("recordNames"), 0));
    }

    /** A menu (not a question) holding the item: 13 for the main menu, 35 for Options. */
    private static boolean isMenu(int id) throws Exception {
        // menuStyle 3 is a question, and no dataLines means no menu is built yet.
        if (game.state() != 2 || game.getInt("menuStyle") == 3 || game.get("dataLines") == null)
            return false;
        for (int i = 0; i < game.getInt("dataStart"); i++)
            if (Array.getShort(game.get("dataShorts"), i) == id)
                return true;
        return false;
    }

    private static void waitForMenu(final int id) throws Exception {
        game.waitFor("the menu with item " + id, 20000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return isMenu(id);
            }
        });
    }

    private static boolean isQuestion(int textId) throws Exception {
        Object text = game.get("messageText");
        // The question's text must match, char for char, string textId of the game's strings.
        return game.state() == 2 && game.getInt("menuStyle") == 3 && text != null
                && Arrays.equals((char[]) text, (char[]) Array.get(game.get("stringLines"), textId));
    }

    private static void waitForQuestion(final int textId) throws Exception {
        game.waitFor("question " + textId, 15000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return isQuestion(textId);
            }
        });
    }

    private static void runInOwnJvm(String scenario) throws Exception {
        File log = new File(HOME.getParentFile(), "options-" + scenario + ".log");
        GameDriver.runInOwnJvm("OptionsTest", scenario, log, "-Duser.home=" + HOME.getPath());
    }
}
