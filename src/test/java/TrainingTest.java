import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Training (main menu item 27): the event menu and its back item, the overwrite question (text 44)
 * while a tournament is saved and paused, one event (TMC, played with fire presses) that leaves
 * the records and the tournament alone, and "try again?" (text 46): yes plays the same event
 * again from its loader, no returns to the main menu.
 */
public class TrainingTest {
    private GameDriver game;

    @Test
    public void trainingAsksBeforeDroppingTheTournamentAndTryAgainPlaysTheEventAgain() throws Exception {
        game = GameDriver.start().bootToMainMenu(false);
        // A tournament, saved at its start and paused in TOK.
        game.choose(20);
        game.waitState(18, 20000);
        game.pauseInPlay();
        final int paused = game.getInt("resumeState");
        // States 19 to 24 are TOK's play, intro to jump.
        assertTrue("paused in TOK: " + paused, paused >= 19 && paused <= 24);
        assertTrue(game.hasItem(15));
        assertNotNull(GameDriver.savedGame());

        // The event menu: TOK (37), TMC (36), TSB (38) and back, which returns to the main menu.
        game.choose(27);
        game.waitFocused(-18);
        assertEquals("-18 -8 -25 14", game.items());
        assertEquals(game.text(27), new String((char[]) game.get("messageText")));
        game.press(GameDriver.SOFT_RIGHT);
        game.waitMainMenu();
        // Leaving by back keeps the paused state as it was.
        assertEquals(paused, game.getInt("resumeState"));

        // An event with a tournament saved or paused asks first; no keeps both.
        game.choose(27);
        game.choose(-8);
        game.waitQuestion(44);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitMainMenu();
        assertEquals(paused, game.getInt("resumeState"));
        assertNotNull(GameDriver.savedGame());

        // Yes drops them and loads TMC alone (no event, no player), which ends at the menu (7).
        String tables = game.tables();
        game.choose(27);
        game.choose(-8);
        game.waitQuestion(44);
        game.press(GameDriver.FIRE);
        game.waitState(8, 20000);
        // Yes cleared the pause and the saved game before loading.
        assertEquals(-1, game.getInt("resumeState"));
        assertNull(GameDriver.savedGame());
        assertEquals(-1, game.getInt("eventIndex"));
        assertEquals(-1, game.getInt("currentPlayer"));
        assertEquals(7, game.getInt("resultsNextState"));
        // The right soft key skips the results: the title closes at once, the two parts come
        // without their labels.
        assertEquals("", playToTryAgain(true));
        // Yes: the same event from its loader (fallbackState), played again; fire hurries the
        // results, which show the title and both labels.
        game.press(GameDriver.FIRE);
        game.waitState(8, 20000);
        // The loader (8) leads into play (11) again.
        game.waitState(11, 60000);
        assertEquals(game.text(36) + "|" + game.text(5) + "|" + game.text(6) + "|", playToTryAgain(false));
        // No: the main menu, with no Continue; no records were entered, nothing was saved.
        game.press(GameDriver.SOFT_RIGHT);
        game.waitMainMenu();
        assertFalse(game.hasItem(15));
        assertNull(GameDriver.savedGame());
        assertEquals(tables, game.tables());
    }

    /**
     * Fire presses in play and on message boxes until the results; there either the right soft key,
     * pressed until the game holds it, or fire on each box and step, until "try again?" is asked. Returns the texts
     * of the boxes the results showed for more than a frame or two, each followed by "|".
     */
    private String playToTryAgain(final boolean skip) throws Exception {
        game.drive("TMC's results", 90000, () -> game.state() == 31);
        assertEquals(game.text(36), game.text(game.getInt("resultTitleText")));
        // A skip pressed before the results' loop has begun is dropped by its resetKeys: pressed
        // again until the game holds it, up to the first step (the title box, state 2).
        if (skip)
            game.waitFor("the skip key held", 10000, () -> {
                if (game.getInt("resultStep") > 0 || game.state() == 2)
                    return true;
                // Pressed again as long as the last key seen is not 11.
                if (game.getInt("lastKey") != 11)
                    game.press(GameDriver.SOFT_RIGHT);
                return false;
            });
        final StringBuilder shown = new StringBuilder();
        game.waitFor("try again?", 60000, () -> {
            if (game.state() == 2 && game.getInt("subState") == 1 && game.getInt("menuStyle") != 3) {
                Object box = game.get("messageText");
                // A box counts only if the same array object is still shown 150 ms later. Boxes
                // the skip closes at once are not counted.
                Thread.sleep(150);
                if (box != null && box == game.get("messageText")) {
                    shown.append(new String((char[]) box)).append('|');
                    game.waitFor("the box to close", 10000, () -> {
                        if (game.get("messageText") != box)
                            return true;
                        if (!skip)
                            game.press(GameDriver.FIRE);
                        return false;
                    });
                }
            } else if (game.state() == 31 && game.getInt("resultStep") < 5 && !skip) {
                game.press(GameDriver.FIRE);
            }
            return game.state() == 2 && game.getInt("menuStyle") == 3;
        });
        assertEquals(game.text(46), new String((char[]) game.get("messageText")));
        // Yes returns to state 8, TMC's loader.
        assertEquals(8, game.getInt("fallbackState"));
        return shown.toString();
    }
}
