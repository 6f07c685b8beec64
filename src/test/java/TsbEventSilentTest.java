import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/**
 * Event TSB with sound and cut-scenes off and no key pressed: every target passes as a miss, both averages are
 * 0, the end goes to the results without state 29, and "try again?" loads the event anew.
 */
public class TsbEventSilentTest {
    private GameDriver game;

    @Test
    public void allTargetsPassedScoreZeroAndTryAgainLoadsTheEventAnew() throws Exception {
        game = GameDriver.start().bootToMainMenu(false);
        game.choose(27);
        game.choose(-25);
        // The first time the pan and the fade run to their ends.
        final Object targets = intro(null, false);

        // No key in the whole run: the end (the coach let down) and the results, with no state 29.
        boolean saw29 = false;
        long end = System.currentTimeMillis() + 60000;
        while (game.state() != 6 && game.state() < 30) {
            saw29 |= game.state() == 29;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no results (state " + game.state() + ")");
            Thread.sleep(10);
        }
        // modeFrame holds the state the results were entered from, so 27 means they came straight
        // from the run.
        assertTrue("no state 29 without cut-scenes", !saw29 && game.getInt("modeFrame") == 27);
        int singles = 0;
        for (int k = 0; k < 15; k++) {
            int[] target = (int[]) Array.get(targets, k);
            assertEquals("target " + k + " passed: a miss", 0xFFFF0000, target[1]);
            // A key code above 0xFF marks a double target; singles and doubles are counted apart,
            // in colors[1] and colors[3].
            if (target[0] <= 0xFF)
                singles++;
        }
        // colors holds the single sum, single count, double sum and double count; with every
        // target a miss, both sums stay 0.
        int[] scores = (int[]) game.get("colors");
        assertEquals(0, scores[0]);
        assertEquals(singles, scores[1]);
        assertEquals(0, scores[2]);
        assertEquals(15 - singles, scores[3]);
        game.waitState(31, 20000);
        assertEquals(0, game.getInt("resultScoreA"));
        assertEquals(0, game.getInt("resultScoreB"));

        // Try again: the loader runs again and the run starts with new targets and no score.
        game.waitFor("try again?", 45000, () -> game.state() == 2 && game.getInt("menuStyle") == 3);
        game.press(GameDriver.FIRE);
        game.waitState(25, 20000);
        Object again = intro(targets, true);
        // The loader builds a new target array rather than reusing the first run's.
        assertNotSame(targets, again);
        for (int k = 0; k < 15; k++)
            assertEquals(-1, ((int[]) Array.get(again, k))[1]);
        assertEquals(0, ((int[]) game.get("colors"))[1] + ((int[]) game.get("colors"))[3]);
    }

    /** Waits for the intro message over new targets, dismisses it, skips the pan or not; returns the targets. */
    private Object intro(final Object old, boolean skipPan) throws Exception {
        // Comparing with the old array keeps the previous run's targets from ending this wait
        // early.
        game.waitFor("the intro message", 30000,
                () -> game.state() == 2 && game.get("debrisPositions") != null && game.get("debrisPositions") != old);
        Object targets = game.get("debrisPositions");
        assertEquals(15, Array.getLength(targets));
        game.press(GameDriver.FIRE);
        game.waitFor("the intro", 15000, () -> game.state() >= 26 && game.state() <= 28);
        // Fire skips the pan (and the fade after it); else the pan ends in the fade (28).
        if (skipPan && game.state() == 26)
            game.press(GameDriver.FIRE);
        else if (!skipPan)
            game.waitState(28, 15000);
        game.waitState(27, 20000);
        return targets;
    }
}
