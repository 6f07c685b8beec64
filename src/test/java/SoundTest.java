import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Sound behind the check, answered yes at boot, seen through the MMAPI players MicroEmulator makes
 * (MIDletBridge keeps each player until it is closed; no audio device is needed: without one a
 * MIDI player still reaches STARTED). Every test starts and ends at the main menu with music and
 * sound on.
 */
public class SoundTest {
    // TMC's sound set (finishScene(73743)) and the global effects 5, 14 and 15.
    private static final int TMC_SOUNDS = 73743 | 1 << 5 | 1 << 14 | 1 << 15;

    private static GameDriver game;
    private static int firstRunVolume, firstRunMusicVolume, firstRunEffectVolume;

    @BeforeClass
    public static void bootWithSound() throws Exception {
        game = GameDriver.start();
        game.waitFor("the sound question", 20000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && game.getInt("menuStyle") == 3;
            }
        });
        firstRunVolume = game.getInt("maxVolume");
        firstRunMusicVolume = game.getInt("savedVolume");
        firstRunEffectVolume = game.getInt("savedSfx");
        game.press(GameDriver.FIRE);
        waitMainMenu();
    }

    // A test that failed half way may have left a round, a sub-menu or the pause screen up.
    @Before
    public void backAtTheMainMenu() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!(game.state() == 2 && game.getInt("menuStyle") != 3 && game.getInt("dataStart") >= 8)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no way back to the main menu (state " + game.state() + ")");
            game.press(game.state() == 3 ? GameDriver.FIRE : GameDriver.SOFT_RIGHT);
            Thread.sleep(300);
        }
    }

    @Test
    public void soundOnPlaysTheMenuMusicAndTheEventsEffects() throws Exception {
        // A first run (no "prefsgdd") starts at loadPrefs' default volume, 50.
        assertEquals("first-run volume", 50, firstRunVolume);
        assertEquals(50, firstRunMusicVolume);
        assertEquals(50, firstRunEffectVolume);
        assertTrue((Boolean) game.get("soundEnabled"));
        assertTrue((Boolean) game.get("soundRequested"));
        // The menu music, id 17, loops while the menu is up.
        Object music = game.get("musicPlayer");
        assertEquals(17, game.getInt("currentMusic"));
        assertPlaying(music);
        // Play stops the music and loads TMC's sound set.
        startTmc();
        assertClosed(music);
        assertNull(game.get("musicPlayer"));
        Object sounds = game.get("soundData");
        for (int id = 0; id < 18; id++)
            assertEquals("sound " + id + " loaded", (TMC_SOUNDS >> id & 1) != 0, Array.get(sounds, id) != null);
        // A tap on the meter plays effect 0.
        toTheMeter();
        game.press(GameDriver.FIRE);
        game.waitFor("an effect player", 5000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.get("sfxPlayer") != null;
            }
        });
        Object effect = game.get("sfxPlayer");
        assertPlaying(effect);
        // The pause key stops the round's sounds; the menu starts its music again.
        game.press(GameDriver.SOFT_RIGHT);
        waitMainMenu();
        assertClosed(effect);
        assertNull(game.get("sfxPlayer"));
        assertPlaying(game.get("musicPlayer"));
    }

    @Test
    public void optionsSwitchTheMusicAndTheEffectsAndSetTheVolume() throws Exception {
        game.choose(29);
        waitFocus(31);
        // The volume slider sets both players' levels (setVolume).
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN);
        waitFocus(35);
        final int before = game.getInt("maxVolume");
        game.press(GameDriver.RIGHT);
        game.waitFor("the slider to move", 5000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.getInt("maxVolume") != before;
            }
        });
        int volume = game.getInt("maxVolume");
        assertTrue("volume " + before + " to " + volume, volume > before && volume <= 100 && volume % 10 == 0);
        assertEquals(volume, game.getInt("savedVolume"));
        assertEquals(volume, game.getInt("savedSfx"));
        // Sound (33) off, then music (31) off: the music fades out and its player is closed.
        game.press(GameDriver.UP);
        waitFocus(33);
        game.press(GameDriver.FIRE);
        waitSound(false);
        game.press(GameDriver.UP);
        waitFocus(31);
        Object music = game.get("musicPlayer");
        game.press(GameDriver.FIRE);
        game.waitFor("the music to stop", 5000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.get("musicPlayer") == null;
            }
        });
        assertClosed(music);
        assertFalse((Boolean) game.get("soundRequested"));
        game.press(GameDriver.SOFT_RIGHT);
        waitMainMenu();
        // Nothing plays: no menu music, no effect on a tap.
        startTmc();
        toTheMeter();
        game.press(GameDriver.FIRE);
        Thread.sleep(300);
        game.press(GameDriver.SOFT_RIGHT);
        waitMainMenu();
        Thread.sleep(300);
        assertTrue("players " + players(), players().isEmpty());
        // Music and sound on again: the menu music starts at once.
        game.choose(29);
        waitFocus(31);
        game.press(GameDriver.FIRE);
        game.waitFor("the music", 5000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.get("musicPlayer") != null;
            }
        });
        assertPlaying(game.get("musicPlayer"));
        game.press(GameDriver.DOWN);
        waitFocus(33);
        game.press(GameDriver.FIRE);
        waitSound(true);
        game.press(GameDriver.SOFT_RIGHT);
        waitMainMenu();
    }

    // Training, TMC, up to its intro pan (state 9 once its status text is gone and the pan has
    // started); a paused round makes the game ask first: yes.
    private static void startTmc() throws Exception {
        final long started = System.currentTimeMillis();
        game.choose(27);
        game.waitFor("the training menu", 15000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && game.focusedItem() == -18;
            }
        });
        game.choose(-8);
        game.waitFor("TMC", 30000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                if (game.state() == 2 && game.getInt("menuStyle") == 3)
                    game.press(GameDriver.FIRE);
                return game.state() == 9 && Array.getLong(game.get("timers"), 4) >= started;
            }
        });
    }

    // Fire skips the intro pan (9) and fills the meter (10): the tapping meter, state 11.
    private static void toTheMeter() throws Exception {
        game.waitFor("the meter", 20000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                if (game.state() == 9 || game.state() == 10)
                    game.press(GameDriver.FIRE);
                return game.state() == 11;
            }
        });
    }

    private static void waitSound(final boolean on) throws Exception {
        game.waitFor("sound " + (on ? "on" : "off"), 5000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return (Boolean) game.get("soundEnabled") == on;
            }
        });
    }

    private static void waitMainMenu() throws Exception {
        game.waitFor("the main menu", 30000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && game.getInt("menuStyle") != 3 && game.getInt("dataStart") >= 8;
            }
        });
    }

    private static void waitFocus(final int item) throws Exception {
        game.waitFor("item " + item, 15000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && game.focusedItem() == item;
            }
        });
    }

    // The players MicroEmulator's Manager made (MIDletBridge.addMediaPlayer) and no close removed.
    private static List<Object> players() throws Exception {
        Field field = MIDletBridge.class.getDeclaredField("players");
        field.setAccessible(true);
        List<?> list = (List<?>) field.get(null);
        while (true) {
            try {
                return new ArrayList<Object>(list);
            } catch (ConcurrentModificationException e) {
                Thread.sleep(5);
            }
        }
    }

    private static void assertPlaying(Object player) throws Exception {
        assertNotNull(player);
        assertTrue("player known to MicroEmulator", players().contains(player));
        assertEquals("player started", Player.STARTED, ((Player) player).getState());
    }

    private static void assertClosed(Object player) throws Exception {
        assertNotNull(player);
        assertFalse("player closed", players().contains(player));
        assertEquals(Player.CLOSED, ((Player) player).getState());
    }
}
