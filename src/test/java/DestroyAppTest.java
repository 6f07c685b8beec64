import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** destroyApp during a round: the loop ends, the players are closed, then the open pack and store. */
public class DestroyAppTest {
    @Test
    public void destroyAppEndsTheLoopAndReleasesPlayersPackAndStore() throws Exception {
        final GameDriver game = GameDriver.start();
        game.waitFor("the sound question", 20000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && game.getInt("menuStyle") == 3;
            }
        });
        game.press(GameDriver.FIRE);
        game.waitFor("the main menu", 30000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && game.getInt("menuStyle") != 3 && game.getInt("dataStart") >= 8;
            }
        });
        game.choose(27);
        game.waitFor("the training menu", 15000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && game.focusedItem() == -18;
            }
        });
        game.choose(-8);
        game.waitState(9, 30000);
        game.waitFor("the meter", 20000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                if (game.state() == 9 || game.state() == 10)
                    game.press(GameDriver.FIRE);
                return game.state() == 11;
            }
        });
        // A tap plays an effect; the game's own pack and record store calls leave one of each open.
        game.press(GameDriver.FIRE);
        game.waitFor("an effect player", 5000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.get("sfxPlayer") != null;
            }
        });
        Player effect = (Player) game.get("sfxPlayer");
        assertEquals(Player.STARTED, effect.getState());
        game.call("openPack", new Class<?>[] {String.class}, "/snd.bin");
        game.call("openRecordOutput", new Class<?>[] {String.class, boolean.class}, "destroygdd", false);
        RecordStore store = (RecordStore) game.get("recordStore");
        assertNotNull(game.get("packStream"));
        store.getNumRecords();
        Thread loop = (Thread) game.get("gameThread");

        MIDletBridge.getMIDletAccess().destroyApp(true);

        loop.join(10000);
        assertFalse("the game loop ended", loop.isAlive());
        assertNull(game.get("gameThread"));
        assertEquals(Player.CLOSED, effect.getState());
        assertTrue("players " + players(), players().isEmpty());
        assertNull(game.get("sfxPlayer"));
        assertNull(game.get("musicPlayer"));
        assertNull(game.get("packStream"));
        try {
            store.getNumRecords();
            fail("the record store is still open");
        } catch (RecordStoreNotOpenException expected) {
        }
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
}
