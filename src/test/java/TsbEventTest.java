import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Event TSB from Training (item -25), sound on: the loader (25), the intro with 15 targets each
 * showing a key (26), the run played with real key presses (27): the right keys, one wrong key,
 * one target let pass, then the end (29), the results (30, 31) and "try again?" answered no.
 */
public class TsbEventTest {
    private static final int RED = 0xFFFF0000;

    private GameDriver game;

    @Test
    public void trainingTsbPlayedWithRealKeysReachesResultsThatFollowThePlay() throws Exception {
        game = GameDriver.start().bootToMainMenu(true);
        // Cut-scenes on (Options item 30): the results then follow the end state 29.
        game.set("extraOptionEnabled", Boolean.TRUE);
        game.choose(27);
        game.choose(-25);

        // The loader ends in the state-26 setup, whose intro message shows over the 15 targets.
        game.waitFor("the intro message", 30000, () -> game.state() == 2 && game.get("debrisPositions") != null);
        assertEquals("referee, coach and runner", 4, frameOf(0));
        assertEquals(8, frameOf(1));
        assertEquals(0, frameOf(2));
        final Object targets = game.get("debrisPositions");
        final int[] codes = (int[]) game.get("targetKeyCodes");
        assertEquals(15, Array.getLength(targets));
        int previous = -1;
        int singles = 0;
        for (int k = 0; k < 15; k++) {
            int[] target = (int[]) Array.get(targets, k);
            int key = target[0] & 0xFF;
            assertTrue("target " + k + " shows a key", key < codes.length && key < ((char[]) game.get("charSet")).length);
            assertNotEquals("target " + k + " shows another key than the one before", previous, key);
            assertEquals("target " + k + " is not judged yet", -1, target[1]);
            // Instances 0 to 2 are the referee, coach and runner, so target k is instance k + 3.
            int frame = frameOf(k + 3);
            assertTrue("target " + k + " is a target sprite", frame == 9 || frame == 10);
            previous = key;
            if (target[0] <= 0xFF)
                singles++;
        }
        game.press(GameDriver.FIRE);
        game.waitFor("the intro", 15000, () -> game.state() >= 26 && game.state() <= 28);
        // Fire skips the pan (and the fade after it).
        if (game.state() == 26)
            game.press(GameDriver.FIRE);
        game.waitState(27, 15000);

        // One wrong key on the first single target, the first double target let pass, the right
        // keys on all others (a double target takes its key twice, and the second press counts).
        int wrong = -1;
        int missed = -1;
        for (int k = 0; k < 15; k++) {
            boolean single = ((int[]) Array.get(targets, k))[0] <= 0xFF;
            if (single && wrong < 0)
                wrong = k;
            else if (!single && missed < 0)
                missed = k;
        }
        // With no double target, the target after the wrong one is the one let pass: wrong is 0,
        // so missed is 1.
        if (missed < 0)
            missed = wrong + 1;
        int[] low = new int[2];
        int[] high = new int[2];
        for (int k = 0; k < 15; k++) {
            final int slot = k + 1;
            final int[] target = (int[]) Array.get(targets, k);
            final int x = game.getInt("sceneObjectX", slot);
            final boolean single = target[0] <= 0xFF;
            int code = codes[target[0] & 0xFF];
            if (k == missed)
                continue;
            // Target k is scene object k + 1; pressing only once the scroll is within 200 units of
            // it and the runner is back on frame 0 lets the press be judged.
            game.waitFor("target " + k + " in range and the runner free", 25000,
                    () -> game.getInt("activeTarget") == slot && anim4() >= x - 200 && frameOf(2) == 0);
            if (k == wrong) {
                // The next entry in the key table, wrapping at its end, gives a key other than the
                // target's when the table has more than one entry.
                pressUntil(codes[((target[0] & 0xFF) + 1) % codes.length], () -> target[1] != -1);
                assertEquals("a wrong key judges the target a miss", RED, target[1]);
                continue;
            }
            if (!single) {
                pressUntil(code, () -> !((Boolean) game.get("shiftPressed")));
                assertEquals("the first press of a double target does not judge it", -1, target[1]);
            }
            int[] when = pressUntil(code, () -> target[1] != -1);
            // Timing: 100 at 170 units ahead of the scroll position, 0 at 350 units off that.
            int a = score(when[0], x);
            int b = score(when[1], x);
            // The game judges at some scroll position between before and after, and the score
            // falls off on both sides of x - 170. So the bounds are the smaller end score and
            // either 100, when x - 170 lies in the range, or the larger end score.
            int best = when[0] <= x - 170 && x - 170 <= when[1] ? 100 : Math.max(a, b);
            low[single ? 0 : 1] += Math.min(a, b);
            high[single ? 0 : 1] += best;
        }

        // The end: the coach is pleased when both averages add up to 100, and with cut-scenes on
        // the results follow the end state 29.
        game.waitFor("the coach at the end", 40000, () -> game.state() == 27 && (frameOf(1) == 6 || frameOf(1) == 7));
        int[] scores = (int[]) game.get("colors");
        int average0 = average(scores[0], scores[1]);
        int average1 = average(scores[2], scores[3]);
        assertEquals("pleased or let down", average0 + average1 >= 100 ? 6 : 7, frameOf(1));
        game.waitFor("the way to the results", 20000, () -> game.state() == 6 || game.state() >= 30);
        // The cut-scene option makes the results come from the end state 29 and not straight from
        // 27.
        assertEquals("the results come from state 29", 29, game.getInt("modeFrame"));

        // Every target is judged once: the wrong key and the passed target as misses.
        assertEquals(singles, scores[1]);
        assertEquals(15 - singles, scores[3]);
        assertEquals(RED, ((int[]) Array.get(targets, missed))[1]);
        for (int k = 0; k < 15; k++)
            if (k != wrong && k != missed)
                assertNotEquals("target " + k + " hit", RED, ((int[]) Array.get(targets, k))[1]);
        assertTrue("single sum " + scores[0] + " in [" + low[0] + ", " + high[0] + "]", low[0] <= scores[0] && scores[0] <= high[0]);
        assertTrue("double sum " + scores[2] + " in [" + low[1] + ", " + high[1] + "]", low[1] <= scores[2] && scores[2] <= high[1]);

        game.waitState(31, 20000);
        assertEquals("results, single keys", average0, game.getInt("resultScoreA"));
        assertEquals("results, double keys", average1, game.getInt("resultScoreB"));
        game.waitFor("try again?", 45000, () -> game.state() == 2 && game.getInt("menuStyle") == 3);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitMainMenu();
        assertEquals(27, game.focusedItem());
    }

    private int anim4() throws Exception {
        return game.getInt("animValue", 4);
    }

    /** An instance's animation frame (read from the fields: repeated reflective calls into the MIDlet's loader fail). */
    private int frameOf(int instance) throws Exception {
        // layer[0] indexes the current frame within the layer: for {2, 5, 9} the frame is 9.
        short[] layer = (short[]) Array.get(game.get("frameLayers"), instance);
        return layer[layer[0]];
    }

    /**
     * A zero sum gives 0 without dividing, so a group with no scored targets averages 0.
     */
    private static int average(int sum, int count) {
        return sum == 0 ? 0 : sum / count;
    }

    /**
     * For example, with x = 1000, scroll 830 gives 100 and scroll 700 gives 100 - 130 * 100 / 350
     * = 63.
     */
    private static int score(int scroll, int x) {
        return 100 - Math.abs(scroll + 170 - x) * 100 / 350;
    }

    /**
     * Holds the key until the game reacts, and presses again should a press fall between a frame's
     * key check and its reset, as a player would. Returns the scroll position before and after.
     */
    private int[] pressUntil(int code, GameDriver.Check reacted) throws Exception {
        // Four tries of up to 1500 ms each before giving up.
        for (int attempt = 0; attempt < 4; attempt++) {
            int before = anim4();
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
            long end = System.currentTimeMillis() + 1500;
            while (!reacted.ok() && System.currentTimeMillis() < end)
                Thread.sleep(5);
            // The scroll is read before the release, so the range covers the whole time the key
            // was held.
            int after = anim4();
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
            // The pause lets the release register before the next press or check.
            Thread.sleep(60);
            if (reacted.ok())
                return new int[] {before, after};
        }
        throw new AssertionError("key " + code + " had no effect (state " + game.state() + ")");
    }
}
