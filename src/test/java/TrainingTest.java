import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.rms.RecordStore;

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
        game = GameDriver.start();
        game.waitFor("the sound question", 30000, () -> game.state() == 2 && game.getInt("menuStyle") == 3);
        game.press(GameDriver.SOFT_RIGHT);
        waitMainMenu();
        // A tournament, saved at its start and paused in TOK.
        game.choose(20);
        game.waitState(18, 20000);
        pauseInPlay();
        final int paused = game.getInt("resumeState");
        assertTrue("paused in TOK: " + paused, paused >= 19 && paused <= 24);
        assertTrue(hasItem(15));
        assertNotNull(savedGame());

        // The event menu: TOK (37), TMC (36), TSB (38) and back, which returns to the main menu.
        game.choose(27);
        waitFocused(-18);
        assertEquals("-18 -8 -25 14", items());
        assertEquals(text(27), new String((char[]) game.get("messageText")));
        game.press(GameDriver.SOFT_RIGHT);
        waitMainMenu();
        assertEquals(paused, game.getInt("resumeState"));

        // An event with a tournament saved or paused asks first; no keeps both.
        game.choose(27);
        game.choose(-8);
        waitQuestion(44);
        game.press(GameDriver.SOFT_RIGHT);
        waitMainMenu();
        assertEquals(paused, game.getInt("resumeState"));
        assertNotNull(savedGame());

        // Yes drops them and loads TMC alone (no event, no player), which ends at the menu (7).
        String tables = tables();
        game.choose(27);
        game.choose(-8);
        waitQuestion(44);
        game.press(GameDriver.FIRE);
        game.waitState(8, 20000);
        assertEquals(-1, game.getInt("resumeState"));
        assertNull(savedGame());
        assertEquals(-1, game.getInt("itemPage"));
        assertEquals(-1, game.getInt("currentEntry"));
        assertEquals(7, game.getInt("bulletCount"));
        // The right soft key skips the results: the title closes at once, the two parts come
        // without their labels.
        assertEquals("", playToTryAgain(true));
        // Yes: the same event from its loader (fallbackState), played again; fire hurries the
        // results, which show the title and both labels.
        game.press(GameDriver.FIRE);
        game.waitState(8, 20000);
        game.waitState(11, 60000);
        assertEquals(text(36) + "|" + text(5) + "|" + text(6) + "|", playToTryAgain(false));
        // No: the main menu, with no Continue; no records were entered, nothing was saved.
        game.press(GameDriver.SOFT_RIGHT);
        waitMainMenu();
        assertFalse(hasItem(15));
        assertNull(savedGame());
        assertEquals(tables, tables());
    }

    /**
     * Fire presses in play and on message boxes until the results; there either one press of the
     * right soft key or fire on each box and step, until "try again?" is asked. Returns the texts
     * of the boxes the results showed for more than a frame or two, each followed by "|".
     */
    private String playToTryAgain(final boolean skip) throws Exception {
        game.waitFor("TMC's results", 90000, () -> {
            int state = game.state();
            if (state == 2 && game.getInt("subState") == 1 && game.getInt("menuStyle") != 3 || state >= 9 && state <= 17)
                game.press(GameDriver.FIRE);
            return state == 31;
        });
        assertEquals(text(36), new String(textOf(game.getInt("bulletX"))));
        if (skip)
            game.press(GameDriver.SOFT_RIGHT);
        final StringBuilder shown = new StringBuilder();
        game.waitFor("try again?", 60000, () -> {
            if (game.state() == 2 && game.getInt("subState") == 1 && game.getInt("menuStyle") != 3) {
                Object box = game.get("messageText");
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
        assertEquals(text(46), new String((char[]) game.get("messageText")));
        assertEquals(8, game.getInt("fallbackState"));
        return shown.toString();
    }

    private char[] textOf(int id) throws Exception {
        return (char[]) Array.get(game.get("stringLines"), id);
    }

    private String text(int id) throws Exception {
        return new String(textOf(id));
    }

    private String items() throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < game.getInt("dataStart"); i++)
            b.append(i > 0 ? " " : "").append(Array.getShort(game.get("dataShorts"), i));
        return b.toString();
    }

    private boolean hasItem(int id) throws Exception {
        return (" " + items() + " ").contains(" " + id + " ");
    }

    private String tables() throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 40; i++)
            b.append(new String((char[]) Array.get(game.get("itemNames"), i))).append(' ').append(game.getInt("priceValues", i))
                    .append(' ').append(game.getInt("stockValues", i)).append('\n');
        return b.toString();
    }

    private static byte[] savedGame() throws Exception {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("gamegdd", false);
        } catch (Exception e) {
            return null;
        }
        try {
            return store.getRecord(store.getNextRecordID() - 1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** The pause key in a state that takes it (fire closes the event's title first), until the main menu is up. */
    private void pauseInPlay() throws Exception {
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

    private void waitMainMenu() throws Exception {
        game.waitFor("the main menu", 30000, () -> game.state() == 2 && game.getInt("menuStyle") == 0 && game.getInt("dataStart") >= 8
                && !(Boolean) game.get("listingOpen") && game.getInt("subState") == 0);
    }

    private void waitFocused(final int id) throws Exception {
        game.waitFor("menu item " + id, 15000, () -> game.state() == 2 && game.get("dataShorts") != null && game.focusedItem() == id);
    }

    private void waitQuestion(final int textId) throws Exception {
        final String text = text(textId);
        game.waitFor("question " + textId, 15000, () -> game.state() == 2 && game.getInt("menuStyle") == 3
                && game.get("messageText") != null && text.equals(new String((char[]) game.get("messageText"))));
    }
}
