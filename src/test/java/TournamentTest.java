import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.util.List;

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

    @Test
    public void newGamePlaysTokTmcTsbThroughTheirResultsToTheRecords() throws Exception {
        // Emptied first, so the run starts with no saved game and no stored records.
        GameDriver.deleteTree(HOME);
        game = GameDriver.startWithFileStores(HOME).bootToMainMenu(false);
        List<String> shown = game.shown;
        assertFalse("no Continue without a saved game", game.hasItem(15));
        // Records of 0 and 0 everywhere, so each result that scores at all enters its table on top.
        for (int i = 0; i < 40; i++) {
            // Four tables of ten entries each: the three events at 0, 10 and 20, and the overall
            // table at 30.
            Array.setInt(game.get("recordScoresA"), i, 0);
            Array.setInt(game.get("recordScoresB"), i, 0);
        }
        int progress = game.getInt("baseProgress");

        // Nothing saved or paused: New game starts without the overwrite question, one player; the
        // new tournament is saved at once (state 32), before its first event.
        game.choose(20);
        game.waitFor("the first event", 20000, () -> game.state() == 18);
        assertEquals(1, game.getInt("playerCount"));
        assertArrayEquals(new int[] {1, 0, -1, 0, 0}, GameDriver.savedGame());

        int totalA = 0;
        int totalB = 0;
        for (int event = 0; event < 3; event++) {
            final int[] e = EVENTS[event];
            game.drive("the loader of event " + event, 30000, () -> game.state() == e[0]);
            assertEquals("event", event, game.getInt("eventIndex"));
            assertEquals("player", 0, game.getInt("currentPlayer"));
            // The results scene is loaded (30), then shown (31) with the event's two parts.
            game.drive("the results of event " + event, 120000, () -> game.state() == 31);
            int partA = game.getInt("resultScoreA");
            int partB = game.getInt("resultScoreB");
            System.out.println("event " + event + ": parts " + partA + " and " + partB);
            // Cleared so that shown holds only this event's results.
            shown.clear();
            // Step 5 commits them; the name entry, the record lists and the ranking it opens
            // (state 2) are over when the game moves on.
            game.drive("the results of event " + event + " committed", 90000,
                    () -> game.getInt("resultStep") == 5 && game.state() != 31 && game.state() != 2);
            assertEquals("title and both parts shown in turn", game.text(e[1]) + "|" + game.text(e[2]) + "|" + game.text(e[3]),
                    String.join("|", shown.subList(0, Math.min(3, shown.size()))));
            // Each part is rounded to ten before it adds to the totals.
            totalA += (partA + 5) / 10 * 10;
            totalB += (partB + 5) / 10 * 10;
            assertEquals(totalA, game.getInt("entryScoresA", 0));
            assertEquals(totalB, game.getInt("entryScoresB", 0));
            if (event < 2)
                assertArrayEquals("saved after event " + event, new int[] {1, event, 0, totalA, totalB}, GameDriver.savedGame());
            else
                assertNull("the saved game is deleted after the last event", GameDriver.savedGame());
            // The event's result enters its table when it scores at all (the tables start at 0).
            int i = event * 10;
            // An event's result enters its table when its parts, rounded to tens, add to more than
            // zero, or when part A is above zero. Otherwise the table's old top entry stays.
            if ((partA + 5) / 10 + (partB + 5) / 10 > 0 || partA > 0)
                assertEquals("Player 1 " + partA + " " + partB, game.entry(i));
            else
                assertEquals("Nostromo 0 0", game.entry(i));
        }
        // The totals enter the overall table; the ranking shows the player's name and total.
        final int total = (totalA + 5) / 10 + (totalB + 5) / 10;
        assertEquals("the ranking", "\\Player 1: " + total, shown.get(shown.size() - 1));
        if (total > 0 || totalA > 0)
            assertEquals("Player 1 " + totalA + " " + totalB, game.entry(30));
        // Then the progress screen: the bar climbs by a tenth of the best combined totals.
        game.drive("the progress screen", 30000, () -> game.state() == 34);
        // A base of 10 with totals of 120 and 80 gives 10 + 20 = 30. The bar never passes 100.
        assertEquals(Math.min(100, progress + (totalA + totalB) / 10), game.getInt("totalProgress"));
        game.press(GameDriver.FIRE);
        game.waitMainMenu();
        assertFalse("no Continue after the tournament", game.hasItem(15));
        assertEquals(Math.min(100, progress + (totalA + totalB) / 10), game.getInt("baseProgress"));
    }
}
