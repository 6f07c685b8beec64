import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Multiplayer (main menu item 26), opened while a single-player tournament is paused: the setup
 * menu (the player count 2 to 4 and the names enabled for it; back, which leaves the paused
 * tournament its count; a name edited and kept in the preferences), then start, the overwrite
 * question, and a two-player tournament played with fire presses: the players take turns in each
 * event, each result goes to its player's totals and records under the player's name, and the
 * ranking of both ends it.
 */
public class MultiplayerTest {
    /** Loader state and title text of TOK, TMC and TSB. */
    private static final int[][] EVENTS = {{18, 37}, {8, 36}, {25, 38}};

    /**
     * Set by the test method itself, so the helper methods below can reach the running game.
     */
    private GameDriver game;

    @Test
    public void setupThenTwoNamedPlayersTakeTurnsThroughTheTournamentToTheRanking() throws Exception {
        game = GameDriver.start().bootToMainMenu(false);
        List<String> shown = game.shown;
        // Records of 0 and 0 everywhere, so each result that scores at all enters its table.
        for (int i = 0; i < 40; i++) {
            // Forty entries: four tables of ten, each with a first and second part. All are zeroed
            // so any scoring result is a record.
            Array.setInt(game.get("recordScoresA"), i, 0);
            Array.setInt(game.get("recordScoresB"), i, 0);
        }

        // A single-player tournament, paused in TOK.
        game.choose(20);
        game.waitState(18, 20000);
        game.pauseInPlay();
        // Taken before the multiplayer menu opens, so the check after back can show that the menu
        // left it unchanged.
        final int pausedState = game.getInt("resumeState");
        int[] paused = GameDriver.savedGame();
        // The saved game holds the player count, the event, the player (-1 before the first turn),
        // then two totals for each player. One player gives 5 values; two give 7.
        assertArrayEquals(new int[] {1, 0, -1, 0, 0}, paused);

        // Two players at least; fire on the count cycles 2, 3, 4, 2, right and left move it, and
        // only the names of those who play are enabled.
        game.choose(26);
        game.waitFocused(24);
        assertEquals("24 100 101 102 103 25 14", game.items());
        assertPlayers(2);
        game.press(GameDriver.FIRE);
        assertPlayers(3);
        game.press(GameDriver.FIRE);
        assertPlayers(4);
        game.press(GameDriver.FIRE);
        assertPlayers(2);
        Thread.sleep(400);
        game.press(GameDriver.RIGHT);
        assertPlayers(3);
        Thread.sleep(400);
        game.press(GameDriver.LEFT);
        assertPlayers(2);
        // Back returns to the main menu and leaves the paused tournament its count (else its next
        // turn would go to a second player it has no scores for).
        game.press(GameDriver.SOFT_RIGHT);
        game.waitMainMenu();
        assertEquals(1, game.getInt("playerCount"));
        assertEquals(pausedState, game.getInt("resumeState"));
        assertArrayEquals(paused, GameDriver.savedGame());

        // Player 2 is renamed "PO": left erases back to "P", right copies it on, up turns it to O.
        game.choose(26);
        game.waitFocused(24);
        game.choose(101);
        game.waitFor("the name editor", 15000, () -> game.state() == 2 && game.getInt("subState") == 2);
        assertEquals("Player 2", editedName());
        // "Player 2" has eight letters, so seven erasures leave "P".
        for (int i = 0; i < 7; i++)
            game.press(GameDriver.LEFT);
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.UP);
        assertEquals("PO", editedName());
        game.press(GameDriver.FIRE);
        game.waitFocused(101);
        assertEquals("PO", label(101));
        assertEquals("the name is saved", "PO", prefs()[2]);

        // Start, with a tournament paused, asks first (text 44); yes starts a tournament of two,
        // saved at once.
        game.choose(25);
        game.waitQuestion(44);
        game.press(GameDriver.FIRE);
        game.waitState(18, 20000);
        // Yes drops the paused single-player round; no state is left to resume.
        assertEquals(-1, game.getInt("resumeState"));
        assertArrayEquals(new int[] {2, 0, -1, 0, 0, 0, 0}, GameDriver.savedGame());
        String[] names = {"Player 1", "PO"};
        String[] tmc = new String[2];
        int[] totalA = new int[2];
        int[] totalB = new int[2];
        // Six turns: three events of two players each. turn / 2 gives the event and turn % 2 the
        // player, so turn 3 is event 1 (TMC) for player 1.
        for (int turn = 0; turn < 6; turn++) {
            final int event = turn / 2;
            final int player = turn % 2;
            game.drive("event " + event + " for player " + player, 60000, () -> game.state() == EVENTS[event][0] && game.getInt("currentPlayer") == player);
            assertEquals(event, game.getInt("eventIndex"));
            // Cleared so that shown.get(0) is the first text this turn shows, which is its title.
            shown.clear();
            game.drive("the results", 120000, () -> game.state() == 31);
            assertEquals("the title names whose turn it is", game.text(EVENTS[event][1]) + "\\" + names[player], shown.get(0));
            int partA = game.getInt("resultScoreA");
            int partB = game.getInt("resultScoreB");
            System.out.println("event " + event + ", player " + player + ": parts " + partA + " and " + partB);
            // Step 5 commits the result. The wait also lets the results screen (31) and any menu
            // or name editor (2) close before the totals are read.
            game.drive("the results committed", 90000, () -> game.getInt("resultStep") == 5 && game.state() != 31 && game.state() != 2);
            // Each part counts rounded to tens: 84 adds 80 and 85 adds 90.
            totalA[player] += (partA + 5) / 10 * 10;
            totalB[player] += (partB + 5) / 10 * 10;
            assertArrayEquals("totals after turn " + turn, totalA, (int[]) game.get("entryScoresA"));
            assertArrayEquals("totals after turn " + turn, totalB, (int[]) game.get("entryScoresB"));
            // The game is saved after every turn but the last, with the next event and player
            // still to play.
            if (turn < 5)
                assertArrayEquals("saved after turn " + turn, new int[] {2, event, player, totalA[0], totalB[0], totalA[1], totalB[1]}, GameDriver.savedGame());
            else
                assertNull("the saved game is deleted after the last turn", GameDriver.savedGame());
            // Event 1 is TMC in EVENTS. Its name and both raw parts are expected as its table
            // entry.
            if (event == 1)
                tmc[player] = names[player] + " " + partA + " " + partB;
        }
        // TMC's throws score 20 or more in their second part, so both entered the table (top two,
        // in either order), each under its player's name.
        assertEquals(new HashSet<String>(Arrays.asList(tmc)), new HashSet<String>(Arrays.asList(game.entry(10), game.entry(11))));

        // The ranking: both players by their rounded totals, the higher first (a tie keeps the
        // order of play).
        int[] sum = new int[2];
        for (int p = 0; p < 2; p++)
            sum[p] = (totalA[p] + 5) / 10 + (totalB[p] + 5) / 10;
        // Strictly greater, so a tie puts player 0 first.
        int first = sum[1] > sum[0] ? 1 : 0;
        assertEquals(game.text(26) + "\\1. " + names[first] + ": " + sum[first] + "\\2. " + names[1 - first] + ": " + sum[1 - first],
                shown.get(shown.size() - 1));
        game.drive("the progress screen", 30000, () -> game.state() == 34);
        game.press(GameDriver.FIRE);
        game.waitMainMenu();
        assertFalse("no Continue after the tournament", game.hasItem(15));
        // The multiplayer count stays set for the next start.
        assertEquals(2, game.getInt("playerCount"));
    }

    /** The count shown and kept in playerCount, and the player names enabled for it. */
    private void assertPlayers(final int count) throws Exception {
        // Waits until both the setting and the value shown on item 24 reach the count.
        game.waitFor(count + " players", 5000, () -> game.getInt("playerCount") == count && Array.getShort(game.get("dataExtra"), index(24)) == count);
        for (int p = 0; p < 4; p++)
            assertEquals("name " + p + " enabled", p < count, !Array.getBoolean(game.get("dataFlags"), index(100 + p)));
    }

    /** The preferences as savePrefs writes them: the player count (as a char), then the four names. */
    private static String[] prefs() throws Exception {
        RecordStore store = RecordStore.openRecordStore("prefsgdd", false);
        try {
            // getNextRecordID() - 1 is the ID most recently given, so this reads the last record
            // added.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
            // Index 0 holds the count and 1 to 4 hold the names, so prefs()[2] is player 2's name.
            String[] prefs = new String[5];
            prefs[0] = String.valueOf((char) in.readByte());
            for (int p = 1; p < 5; p++) {
                // Each name is a length byte followed by that many chars.
                char[] name = new char[in.readByte()];
                for (int i = 0; i < name.length; i++)
                    name[i] = in.readChar();
                prefs[p] = new String(name);
            }
            return prefs;
        } finally {
            store.closeRecordStore();
        }
    }

    private String editedName() throws Exception {
        char[] buffer = (char[]) Array.get(game.get("dataLines"), 0);
        // dataStep is the cursor. The name runs up to and including the letter under it.
        return new String(buffer, 0, game.getInt("dataStep") + 1);
    }

    private int index(int id) throws Exception {
        // Only the first dataStart entries of dataShorts are items of the current menu.
        for (int i = 0; i < game.getInt("dataStart"); i++)
            if (Array.getShort(game.get("dataShorts"), i) == id)
                return i;
        throw new AssertionError("no item " + id);
    }

    private String label(int id) throws Exception {
        return new String((char[]) Array.get(game.get("dataLines"), index(id)));
    }
}
