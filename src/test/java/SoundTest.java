import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sound behind the check, answered yes at boot, seen through the MMAPI players MicroEmulator makes
 * (MIDletBridge keeps each player until it is closed; no audio device is needed: without one a
 * MIDI player still reaches STARTED). Every test starts and ends at the main menu with music and
 * sound on.
 */
public class SoundTest {
    // TMC's sound set (loadSoundSet(73743)) and the global effects 5, 14 and 15.
    private static final int TMC_SOUNDS = 73743 | 1 << 5 | 1 << 14 | 1 << 15;

    private static GameDriver game;
    private static int firstRunVolume, firstRunMusicVolume, firstRunEffectVolume;

    @BeforeClass
    public static void bootWithSound() throws Exception {
        game = GameDriver.start();
        game.waitSoundQuestion();
        firstRunVolume = game.getInt("maxVolume");
        firstRunMusicVolume = game.getInt("savedVolume");
        firstRunEffectVolume = game.getInt("savedSfx");
        game.press(GameDriver.FIRE);
        game.waitMainMenu();
    }

    // A test that failed half way may have left a round, a sub-menu or the pause screen up.
    @Before
    public void backAtTheMainMenu() throws Exception {
        game.backToMainMenu();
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
        game.startTmc();
        assertClosed(music);
        assertNull(game.get("musicPlayer"));
        Object sounds = game.get("soundData");
        for (int id = 0; id < 18; id++)
            assertEquals("sound " + id + " loaded", (TMC_SOUNDS >> id & 1) != 0, Array.get(sounds, id) != null);
        // A tap on the meter plays effect 0.
        game.toTheMeter();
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
        game.waitMainMenu();
        assertClosed(effect);
        assertNull(game.get("sfxPlayer"));
        assertPlaying(game.get("musicPlayer"));
    }

    @Test
    public void optionsSwitchTheMusicAndTheEffectsAndSetTheVolume() throws Exception {
        game.choose(29);
        game.waitFocused(31);
        // The volume slider sets both players' levels (setVolume).
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN);
        game.waitFocused(35);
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
        game.waitFocused(33);
        game.press(GameDriver.FIRE);
        waitSound(false);
        game.press(GameDriver.UP);
        game.waitFocused(31);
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
        game.waitMainMenu();
        // Nothing plays: no menu music, no effect on a tap.
        game.startTmc();
        game.toTheMeter();
        game.press(GameDriver.FIRE);
        Thread.sleep(300);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitMainMenu();
        Thread.sleep(300);
        assertTrue("players " + GameDriver.players(), GameDriver.players().isEmpty());
        // Music and sound on again: the menu music starts at once.
        game.choose(29);
        game.waitFocused(31);
        game.press(GameDriver.FIRE);
        game.waitFor("the music", 5000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.get("musicPlayer") != null;
            }
        });
        assertPlaying(game.get("musicPlayer"));
        game.press(GameDriver.DOWN);
        game.waitFocused(33);
        game.press(GameDriver.FIRE);
        waitSound(true);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitMainMenu();
    }

    private static void waitSound(final boolean on) throws Exception {
        game.waitFor("sound " + (on ? "on" : "off"), 5000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return (Boolean) game.get("soundEnabled") == on;
            }
        });
    }

    private static void assertPlaying(Object player) throws Exception {
        assertNotNull(player);
        assertTrue("player known to MicroEmulator", GameDriver.players().contains(player));
        assertEquals("player started", Player.STARTED, ((Player) player).getState());
    }

    private static void assertClosed(Object player) throws Exception {
        assertNotNull(player);
        assertFalse("player closed", GameDriver.players().contains(player));
        assertEquals(Player.CLOSED, ((Player) player).getState());
    }
}
