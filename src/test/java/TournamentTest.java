import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * A whole single-player tournament from New game to the records, played with plain fire presses:
 * TOK, TMC and TSB in turn, each ending in its results (title and both score parts shown, the
 * parts added to the player's totals, the saved game "gamegdd" written), the last one deleting
 * the saved game and entering the overall records, then the ranking, the progress screen and
 * the main menu. Record stores are files under a user.home of this test's own, emptied first.
 */
public class TournamentTest {
    private static final File HOME = new File("target/tournament-home").getAbsoluteFile();
    /** Loader state, title text and the texts of the two score parts of TOK, TMC and TSB. */
    private static final int[][] EVENTS = {{18, 37, 7, 8}, {8, 36, 5, 6}, {25, 38, 12, 11}};

    private GameDriver game;
    private final List<String> shown = new ArrayList<String>();

    @Test
    public void newGamePlaysTokTmcTsbThroughTheirResultsToTheRecords() throws Exception {
        deleteTree(HOME);
        System.setProperty("user.home", HOME.getPath());
        game = GameDriver.start(false, "TestMidlet");
        game.waitFor("the sound question", 30000, () -> game.state() == 2 && game.getInt("menuStyle") == 3);
        game.press(GameDriver.SOFT_RIGHT);
        waitMainMenu();
        assertFalse("no Continue without a saved game", hasItem(15));
        // Records of 0 and 0 everywhere, so each result that scores at all enters its table on top.
        for (int i = 0; i < 40; i++) {
            Array.setInt(game.get("priceValues"), i, 0);
            Array.setInt(game.get("stockValues"), i, 0);
        }
        int progress = game.getInt("baseProgress");

        // Nothing saved or paused: New game starts without the overwrite question, one player; the
        // new tournament is saved at once (state 32), before its first event.
        game.choose(20);
        game.waitFor("the first event", 20000, () -> game.state() == 18);
        assertEquals(1, game.getInt("difficulty2"));
        assertArrayEquals(new int[] {1, 0, -1, 0, 0}, savedGame());

        int totalA = 0;
        int totalB = 0;
        for (int event = 0; event < 3; event++) {
            final int[] e = EVENTS[event];
            drive("the loader of event " + event, 30000, () -> game.state() == e[0]);
            assertEquals("event", event, game.getInt("itemPage"));
            assertEquals("player", 0, game.getInt("currentEntry"));
            // The results scene is loaded (30), then shown (31) with the event's two parts.
            drive("the results of event " + event, 120000, () -> game.state() == 31);
            int partA = game.getInt("cursorX");
            int partB = game.getInt("cursorY");
            System.out.println("event " + event + ": parts " + partA + " and " + partB);
            shown.clear();
            // Step 5 commits them; the name entry, the record lists and the ranking it opens
            // (state 2) are over when the game moves on.
            drive("the results of event " + event + " committed", 90000,
                    () -> game.getInt("resultStep") == 5 && game.state() != 31 && game.state() != 2);
            assertEquals("title and both parts shown in turn", text(e[1]) + "|" + text(e[2]) + "|" + text(e[3]),
                    String.join("|", shown.subList(0, Math.min(3, shown.size()))));
            // Each part is rounded to ten before it adds to the totals.
            totalA += (partA + 5) / 10 * 10;
            totalB += (partB + 5) / 10 * 10;
            assertEquals(totalA, game.getInt("entryScoresA", 0));
            assertEquals(totalB, game.getInt("entryScoresB", 0));
            if (event < 2)
                assertArrayEquals("saved after event " + event, new int[] {1, event, 0, totalA, totalB}, savedGame());
            else
                assertNull("the saved game is deleted after the last event", savedGame());
            // The event's result enters its table when it scores at all (the tables start at 0).
            int i = event * 10;
            if ((partA + 5) / 10 + (partB + 5) / 10 > 0 || partA > 0)
                assertEquals("Player 1 " + partA + " " + partB, entry(i));
            else
                assertEquals("Nostromo 0 0", entry(i));
        }
        // The totals enter the overall table; the ranking shows the player's name and total.
        final int total = (totalA + 5) / 10 + (totalB + 5) / 10;
        assertEquals("the ranking", "\\Player 1: " + total, shown.get(shown.size() - 1));
        if (total > 0 || totalA > 0)
            assertEquals("Player 1 " + totalA + " " + totalB, entry(30));
        // Then the progress screen: the bar climbs by a tenth of the best combined totals.
        drive("the progress screen", 30000, () -> game.state() == 34);
        assertEquals(Math.min(100, progress + (totalA + totalB) / 10), game.getInt("totalProgress"));
        game.press(GameDriver.FIRE);
        waitMainMenu();
        assertFalse("no Continue after the tournament", hasItem(15));
        assertEquals(Math.min(100, progress + (totalA + totalB) / 10), game.getInt("baseProgress"));
    }

    /**
     * Plays on as a player who just keeps pressing fire: every 400 ms in play and in the results,
     * on each message box (whose text is kept in shown), on the offered name; record lists are
     * left with back. Returns as soon as until holds.
     */
    private void drive(String what, long millis, GameDriver.Check until) throws Exception {
        long end = System.currentTimeMillis() + millis;
        long lastPress = 0;
        while (!until.ok()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (state " + game.state() + ")");
            int state = game.state();
            if (state == 2 && game.getInt("subState") == 1 && game.getInt("menuStyle") != 3) {
                Object text = game.get("messageText");
                if (text != null) {
                    shown.add(new String((char[]) text));
                    game.press(GameDriver.FIRE);
                    // The box closes on the key; wait so its text is not taken twice.
                    game.waitFor("the message box to close", 10000, () -> game.get("messageText") != text || game.state() != 2);
                }
            } else if (state == 2 && game.getInt("subState") == 2) {
                game.press(GameDriver.FIRE);
                Thread.sleep(300);
            } else if (state == 2 && (Boolean) game.get("listingOpen")) {
                game.press(GameDriver.SOFT_RIGHT);
                Thread.sleep(300);
            } else if (state != 2 && state != 5 && state != 6 && state != 34 && System.currentTimeMillis() - lastPress > 400) {
                game.press(GameDriver.FIRE);
                lastPress = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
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

    private String entry(int i) throws Exception {
        return new String((char[]) Array.get(game.get("itemNames"), i)) + " " + game.getInt("priceValues", i) + " " + game.getInt("stockValues", i);
    }

    private boolean hasItem(int id) throws Exception {
        for (int i = 0; i < game.getInt("dataStart"); i++)
            if (Array.getShort(game.get("dataShorts"), i) == id)
                return true;
        return false;
    }

    private void waitMainMenu() throws Exception {
        game.waitFor("the main menu", 30000, () -> game.state() == 2 && game.getInt("menuStyle") == 0 && game.getInt("dataStart") >= 8
                && !(Boolean) game.get("listingOpen") && game.getInt("subState") == 0);
    }

    private String text(int id) throws Exception {
        return new String((char[]) Array.get(game.get("stringLines"), id));
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteTree(c);
        f.delete();
    }
}
