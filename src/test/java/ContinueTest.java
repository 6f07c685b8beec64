import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Continue after the game was closed and started again, and New game's overwrite question. A
 * first run (a JVM of its own) starts a single-player tournament, plays TOK and TMC to their
 * results (the saved game "gamegdd" then holds event 1 done and the totals) and is closed while
 * TSB is in play. The second start, on the same record store files, finds Continue; New game asks
 * first (text 44) and "no" keeps the saved game; Continue carries on at TSB with the saved totals;
 * "yes" to the question, with that round paused, starts a new tournament from TOK.
 */
public class ContinueTest {
    /**
     * Both JVMs use this as user.home, so the second start reads the record store files the first
     * one wrote.
     */
    private static final File HOME = new File("target/continue-home").getAbsoluteFile();

    private static GameDriver game;

    @Test
    public void continueAfterARestartCarriesOnAtTheSavedEventAndNewGameAsksFirst() throws Exception {
        // Emptied first, so no saved game from an earlier run is found.
        GameDriver.deleteTree(HOME);
        HOME.mkdirs();
        // The first start runs in a JVM of its own because destroyApp ends that MIDlet; this fails
        // unless that run printed SCENARIO PASSED.
        GameDriver.runInOwnJvm("ContinueTest", "first start", new File(HOME.getParentFile(), "continue-first.log"), "-Duser.home=" + HOME.getPath());
        boot();
        int[] saved = GameDriver.savedGame();
        // One player, event 1, player 0, in the order savedGame reads them.
        assertEquals("the first run saved TMC done", "1 1 0", saved == null ? null : saved[0] + " " + saved[1] + " " + saved[2]);
        assertEquals("Continue is listed and focused", 15, game.focusedItem());

        // New game with a saved game asks first; "no" (the right soft key) keeps it.
        game.choose(20);
        game.waitQuestion(44);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitMainMenu();
        assertEquals(15, game.focusedItem());
        // "No" leaves every saved value as it was.
        assertArrayEquals(saved, GameDriver.savedGame());

        // Continue reads the saved game: the dispatcher goes on with TSB (event 2) for player 1,
        // with the saved totals.
        game.choose(15);
        game.waitState(25, 20000);
        assertEquals(2, game.getInt("eventIndex"));
        assertEquals(0, game.getInt("currentPlayer"));
        assertEquals(1, game.getInt("playerCount"));
        assertEquals(saved[3], game.getInt("entryScoresA", 0));
        assertEquals(saved[4], game.getInt("entryScoresB", 0));
        assertEquals("after the event the results go back to the dispatcher", 33, game.getInt("resultsNextState"));

        // TSB paused in play: New game asks again; "yes" starts a new tournament from TOK with
        // no scores, saved at once.
        game.pauseInPlay();
        int paused = game.getInt("resumeState");
        assertTrue("paused in TSB: " + paused, paused >= 26 && paused <= 29);
        game.choose(20);
        game.waitQuestion(44);
        game.press(GameDriver.FIRE);
        game.waitState(18, 20000);
        assertEquals(-1, game.getInt("resumeState"));
        assertEquals(0, game.getInt("eventIndex"));
        assertEquals(0, game.getInt("currentPlayer"));
        assertEquals(0, game.getInt("entryScoresA", 0));
        assertEquals(0, game.getInt("entryScoresB", 0));
        // One player, event 0, player -1 and both totals 0.
        assertArrayEquals(new int[] {1, 0, -1, 0, 0}, GameDriver.savedGame());
    }

    /** The first start, run by runInOwnJvm with the same user.home. */
    public static void main(String[] args) {
        GameDriver.runScenario(() -> {
            boot();
            game.choose(20);
            game.waitState(18, 20000);
            // TOK and TMC played with fire presses through their results, until TSB is in play.
            long end = System.currentTimeMillis() + 150000;
            // Stops with TSB (eventIndex 2) in state 27, so the close below comes during the
            // round.
            while (!(game.state() == 27 && game.getInt("eventIndex") == 2)) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("no TSB after TOK and TMC (state " + game.state() + ")");
                // Results take fire and a record list takes back; in states 5 and 6 no key is
                // sent.
                if (game.state() == 2 && game.getInt("subState") == 2)
                    game.press(GameDriver.FIRE);
                else if (game.state() == 2 && (Boolean) game.get("listingOpen"))
                    game.press(GameDriver.SOFT_RIGHT);
                else if (game.state() != 5 && game.state() != 6)
                    game.press(GameDriver.FIRE);
                // A quarter second lets each key be handled before the next check.
                Thread.sleep(250);
            }
            int[] saved = GameDriver.savedGame();
            System.out.println("saved: " + java.util.Arrays.toString(saved));
            // TMC's throw scores 20 or more in its second part.
            assertTrue("totals saved", saved[4] >= 20);
            // Closed as the emulator closes a MIDlet: destroyApp, then the JVM ends.
            MIDletBridge.getMIDletAccess().destroyApp(true);
        });
    }

    private static void boot() throws Exception {
        // The sound question is answered no here.
        game = GameDriver.startWithFileStores(HOME).bootToMainMenu(false);
    }
}
