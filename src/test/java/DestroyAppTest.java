import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** destroyApp during a round: the loop ends, the players are closed, then the open pack and store. */
public class DestroyAppTest {
    @Test
    public void destroyAppEndsTheLoopAndReleasesPlayersPackAndStore() throws Exception {
        final GameDriver game = GameDriver.start().bootToMainMenu(true);
        game.startTmc();
        game.toTheMeter();
        // A tap plays an effect; the game's own pack and record store calls leave one of each open.
        game.press(GameDriver.FIRE);
        game.waitFor("an effect player", 5000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.get("sfxPlayer") != null;
            }
        });
        Player effect = (Player) game.get("sfxPlayer");
        // It is started now, so CLOSED below shows that destroyApp closed it.
        assertEquals(Player.STARTED, effect.getState());
        // The game's own calls open the pack and the store, so destroyApp finds both open.
        game.call("openPack", new Class<?>[] {String.class}, "/snd.bin");
        game.call("openRecordOutput", new Class<?>[] {String.class, boolean.class}, "destroygdd", false);
        RecordStore store = (RecordStore) game.get("recordStore");
        assertNotNull(game.get("packStream"));
        // This works while the store is open; the same call must throw once the store is closed.
        store.getNumRecords();
        Thread loop = (Thread) game.get("gameThread");

        MIDletBridge.getMIDletAccess().destroyApp(true);

        // The wait is bounded; isAlive then tells whether the loop really ended.
        loop.join(10000);
        assertFalse("the game loop ended", loop.isAlive());
        assertNull(game.get("gameThread"));
        assertEquals(Player.CLOSED, effect.getState());
        // MicroEmulator's list holds every player not yet closed.
        assertTrue("players " + GameDriver.players(), GameDriver.players().isEmpty());
        assertNull(game.get("sfxPlayer"));
        assertNull(game.get("musicPlayer"));
        assertNull(game.get("packStream"));
        try {
            store.getNumRecords();
            fail("the record store is still open");
        } catch (RecordStoreNotOpenException expected) {
        }
    }
}
