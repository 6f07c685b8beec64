import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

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
    private static final File HOME = new File("target/continue-home").getAbsoluteFile();

    private static GameDriver game;

    @Test
    public void continueAfterARestartCarriesOnAtTheSavedEventAndNewGameAsksFirst() throws Exception {
        deleteTree(HOME);
        HOME.mkdirs();
        runFirstStartInOwnJvm();
        System.setProperty("user.home", HOME.getPath());
        boot();
        int[] saved = savedGame();
        assertEquals("the first run saved TMC done", "1 1 0", saved == null ? null : saved[0] + " " + saved[1] + " " + saved[2]);
        assertEquals("Continue is listed and focused", 15, game.focusedItem());

        // New game with a saved game asks first; "no" (the right soft key) keeps it.
        game.choose(20);
        waitQuestion(44);
        game.press(GameDriver.SOFT_RIGHT);
        waitMainMenu();
        assertEquals(15, game.focusedItem());
        assertArrayEquals(saved, savedGame());

        // Continue reads the saved game: the dispatcher goes on with TSB (event 2) for player 1,
        // with the saved totals.
        game.choose(15);
        game.waitState(25, 20000);
        assertEquals(2, game.getInt("itemPage"));
        assertEquals(0, game.getInt("currentEntry"));
        assertEquals(1, game.getInt("difficulty2"));
        assertEquals(saved[3], game.getInt("entryScoresA", 0));
        assertEquals(saved[4], game.getInt("entryScoresB", 0));
        assertEquals("after the event the results go back to the dispatcher", 33, game.getInt("bulletCount"));

        // TSB paused in play: New game asks again; "yes" starts a new tournament from TOK with
        // no scores, saved at once.
        pauseInPlay();
        int paused = game.getInt("resumeState");
        assertTrue("paused in TSB: " + paused, paused >= 26 && paused <= 29);
        game.choose(20);
        waitQuestion(44);
        game.press(GameDriver.FIRE);
        game.waitState(18, 20000);
        assertEquals(-1, game.getInt("resumeState"));
        assertEquals(0, game.getInt("itemPage"));
        assertEquals(0, game.getInt("currentEntry"));
        assertEquals(0, game.getInt("entryScoresA", 0));
        assertEquals(0, game.getInt("entryScoresB", 0));
        assertArrayEquals(new int[] {1, 0, -1, 0, 0}, savedGame());
    }

    /** The first start, run by runFirstStartInOwnJvm with the same user.home. */
    public static void main(String[] args) {
        try {
            boot();
            game.choose(20);
            game.waitState(18, 20000);
            // TOK and TMC played with fire presses through their results, until TSB is in play.
            long end = System.currentTimeMillis() + 150000;
            while (!(game.state() == 27 && game.getInt("itemPage") == 2)) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("no TSB after TOK and TMC (state " + game.state() + ")");
                if (game.state() == 2 && game.getInt("subState") == 2)
                    game.press(GameDriver.FIRE);
                else if (game.state() == 2 && (Boolean) game.get("listingOpen"))
                    game.press(GameDriver.SOFT_RIGHT);
                else if (game.state() != 5 && game.state() != 6)
                    game.press(GameDriver.FIRE);
                Thread.sleep(250);
            }
            int[] saved = savedGame();
            System.out.println("saved: " + java.util.Arrays.toString(saved));
            // TMC's throw scores 20 or more in its second part.
            assertTrue("totals saved", saved[4] >= 20);
            // Closed as the emulator closes a MIDlet: destroyApp, then the JVM ends.
            MIDletBridge.getMIDletAccess().destroyApp(true);
            System.out.println("SCENARIO PASSED");
            System.exit(0);
        } catch (Throwable t) {
            System.out.println("SCENARIO FAILED");
            t.printStackTrace(System.out);
            System.exit(1);
        }
    }

    private static void runFirstStartInOwnJvm() throws Exception {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        File out = new File(HOME.getParentFile(), "continue-first.log");
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + HOME.getPath(), "-cp", classPath, "ContinueTest")
                .redirectErrorStream(true).redirectOutput(out).start();
        if (!process.waitFor(200, TimeUnit.SECONDS))
            process.destroyForcibly();
        String log = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        int failed = log.indexOf("SCENARIO FAILED");
        assertTrue("first start: " + (failed >= 0 ? log.substring(failed) : "no result, see " + out), log.contains("SCENARIO PASSED"));
    }

    private static void boot() throws Exception {
        game = GameDriver.start(false, "TestMidlet");
        game.waitFor("the sound question", 30000, () -> game.state() == 2 && game.getInt("menuStyle") == 3);
        game.press(GameDriver.SOFT_RIGHT);
        waitMainMenu();
    }

    /** The pause key in a state that takes it (fire closes the event's title first), until the main menu is up. */
    private static void pauseInPlay() throws Exception {
        game.waitFor("the pause menu", 60000, () -> {
            int state = game.state();
            if (state == 2 && game.getInt("menuStyle") == 0 && game.getInt("dataStart") >= 8 && game.getInt("subState") == 0)
                return true;
            if (state == 2 && game.getInt("subState") == 1)
                game.press(GameDriver.FIRE);
            else if (state >= 9 && state <= 29 && state != 15 && state != 18 && state != 23 && state != 25)
                game.press(GameDriver.SOFT_RIGHT);
            return false;
        });
    }

    /** The saved game as saveSettings writes it: players, event, player, then each player's totals; null if none. */
    private static int[] savedGame() throws Exception {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("gamegdd", false);
        } catch (Exception e) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
            int players = in.readByte();
            int[] saved = new int[3 + 2 * players];
            saved[0] = players;
            saved[1] = in.readByte();
            saved[2] = in.readByte();
            for (int i = 3; i < saved.length; i++)
                saved[i] = in.readShort();
            return saved;
        } finally {
            store.closeRecordStore();
        }
    }

    private static void waitMainMenu() throws Exception {
        game.waitFor("the main menu", 30000, () -> game.state() == 2 && game.getInt("menuStyle") == 0 && game.getInt("dataStart") >= 8
                && !(Boolean) game.get("listingOpen") && game.getInt("subState") == 0);
    }

    private static void waitQuestion(final int textId) throws Exception {
        final String text = new String((char[]) Array.get(game.get("stringLines"), textId));
        game.waitFor("question " + textId, 15000, () -> game.state() == 2 && game.getInt("menuStyle") == 3
                && game.get("messageText") != null && text.equals(new String((char[]) game.get("messageText"))));
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteTree(c);
        f.delete();
    }
}
