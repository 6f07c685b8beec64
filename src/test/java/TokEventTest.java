import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * TOK from the Training menu, played twice with real key presses through "try again": a jump that
 * clears every obstacle and comes to rest past the finish, then a weak flat jump that slides into
 * the first obstacle, breaks through it and stops short. Both reach the results with the scores
 * the play earned; "no" to "try again?" returns to the main menu.
 */
public class TokEventTest {
    private GameDriver game;
    private final List<Integer> states = new ArrayList<Integer>();
    private volatile boolean sampling = true;

    @Test
    public void clearingJumpAndFailingJumpReachTheResults() throws Exception {
        game = GameDriver.start();
        startSampler();
        bootToMainMenu();
        game.choose(27);
        waitFocused(-18);
        game.choose(-18);

        // First play: the loader builds the obstacle track, then the intro runs untouched.
        game.waitState(19, 30000);
        waitUntil("the intro pan out", 30000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 19 && game.getInt("gridWidth") == 3422;
            }
        });
        game.waitState(28, 20000);
        assertEquals("the camera pans back to the start, then the fade", 550, game.getInt("gridWidth"));
        game.waitState(20, 10000);
        int bp = game.getInt("bossPhase");
        int[] track = ((int[][]) game.get("cellRows"))[bp];
        byte[] kinds = (byte[]) game.get("hitKinds");
        int obstacles = 0;
        for (int i = 0; i < kinds.length; i++)
            if (kinds[i] >= 12 && kinds[i] <= 16 && track[i] == 512 && game.getInt("bossX", i) > 0)
                obstacles++;
        assertTrue("the track has obstacles of kinds 12 to 16", obstacles >= 3);

        // Run-up: fire stops the angle meter; the stopped value becomes the take-off angle.
        int col = runUp(51);
        assertTrue("take-off angle " + col, col >= 47 && col <= 51);
        // Wheel: on this track a jump clears every obstacle when its power is about the angle
        // less 6, so the taps aim there (the third tap makes up for the first two).
        int power = wheel(col - 6);
        game.waitState(22, 5000);
        assertEquals(power, game.getInt("choiceB"));
        int[] end = jump();
        assertTrue("came to rest past the finish: x " + end[0], end[0] > 12000);
        assertTrue("landing state 23 after the jump", seenAfter(22, 23));
        for (int i = 0; i < kinds.length; i++)
            if (kinds[i] >= 12 && kinds[i] <= 16)
                assertEquals("obstacle " + i + " was cleared, not hit", 512, track[i]);
        game.waitState(30, 20000);
        // Distance part: 4000 to 12000 mapped to 0 to 100 and capped; obstacle part: twice the
        // hit score, 5 per obstacle hit and 15 for coming to rest past 11000.
        assertEquals(15, game.getInt("bossState"));
        assertEquals(100, game.getInt("cursorX"));
        assertEquals(30, game.getInt("cursorY"));
        answerTryAgain(true);

        // Second play: the intro and fade are skipped with fire.
        game.waitState(19, 30000);
        waitUntil("the intro", 10000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 19 && game.getInt("subState") != 1;
            }
        });
        game.press(GameDriver.FIRE);
        game.waitState(20, 10000);
        assertEquals(0, game.getInt("bossState"));
        col = runUp(2);
        assertTrue("take-off angle " + col, col >= 10 && col <= 12);
        wheel(21);
        game.waitState(22, 5000);
        bp = game.getInt("bossPhase");
        track = ((int[][]) game.get("cellRows"))[bp];
        // A flat weak jump: its height is spent before the first obstacle (kind 16 at 5000), and
        // the slide breaks through it. The slide then stops and the attempt ends short of the
        // finish.
        end = jump();
        assertTrue("stopped short: x " + end[0], end[0] < 6000);
        assertFalse("no landing state 23 after a short jump", seenAfter(22, 23));
        assertEquals("the first obstacle was broken", 0, track[0]);
        game.waitState(30, 20000);
        assertEquals(5, game.getInt("bossState"));
        assertEquals(100 * (end[0] - 4000) / 8000, game.getInt("cursorX"));
        assertEquals(10, game.getInt("cursorY"));
        answerTryAgain(false);

        game.waitFor("the main menu", 20000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && game.getInt("menuStyle") != 3 && game.getInt("dataStart") >= 8;
            }
        });
        sampling = false;
    }

    private void bootToMainMenu() throws Exception {
        game.waitFor("the sound question", 30000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && game.getInt("menuStyle") == 3;
            }
        });
        game.press(GameDriver.FIRE);
        game.waitFor("the main menu", 30000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && game.getInt("menuStyle") != 3 && game.getInt("dataStart") >= 8;
            }
        });
    }

    private void waitFocused(final int id) throws Exception {
        waitUntil("menu item " + id, 10000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && game.get("dataShorts") != null && game.focusedItem() == id;
            }
        });
    }

    private void waitUntil(String what, long millis, GameDriver.Check check) throws Exception {
        game.waitFor(what, millis, check);
    }

    /** State 20: presses fire when the swinging meter (0 to 90 and back in 750 ms) is at value. */
    private int runUp(int value) throws Exception {
        game.waitFor("the run-up meter", 5000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 20 && game.getInt("animTo", 1) % 90 == 0 && game.getInt("animFrameCount", 1) == 750;
            }
        });
        while (true) {
            long start = ((long[]) game.get("timers"))[1];
            int from = game.getInt("counters", 1);
            int to = game.getInt("animTo", 1);
            int steps = from < to ? value : 90 - value;
            long at = start + (long) ((steps + 0.5) * 750 / 90);
            long wait = at - System.currentTimeMillis();
            if (wait > 20 && game.state() == 20) {
                Thread.sleep(wait);
                if (((long[]) game.get("timers"))[1] == start) {
                    game.press(GameDriver.FIRE);
                    break;
                }
            }
            Thread.sleep(5);
        }
        assertTrue("fire stops the meter", (Boolean) game.get("loadingDone"));
        game.waitState(21, 10000);
        return game.getInt("cursorCol");
    }

    /**
     * State 21: three taps near 30, 75 and 120 degrees of a needle that turns 160 degrees in 2500
     * ms; each adds 15 less its distance in degrees. Aims at a total, returns the total reached.
     */
    private int wheel(int total) throws Exception {
        game.waitFor("the wheel", 5000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 21 && game.getInt("animTo", 1) == 160;
            }
        });
        long start = ((long[]) game.get("timers"))[1];
        int[] targets = {30, 75, 120};
        for (int tap = 0; tap < 3; tap++) {
            int wanted = tap < 2 ? (total + 2 - tap) / (3 - tap) : total - game.getInt("bonus");
            wanted = Math.max(0, Math.min(15, wanted));
            int angle = targets[tap] - (15 - wanted);
            long at = start + (long) ((angle + 0.5) * 2500 / 160);
            long wait = at - System.currentTimeMillis();
            if (wait > 0)
                Thread.sleep(wait);
            final int taps = tap + 1;
            game.press(GameDriver.FIRE);
            game.waitFor("tap " + taps, 3000, new GameDriver.Check() {
                public boolean ok() throws Exception {
                    return game.getInt("bonusTimer") >= taps;
                }
            });
        }
        int bonus = game.getInt("bonus");
        assertTrue("wheel power " + bonus + " aimed at " + total, Math.abs(bonus - total) <= 2);
        return bonus;
    }

    /** State 22 until the jumper rests: its x and the state that follows. */
    private int[] jump() throws Exception {
        game.waitFor("the jump to end", 40000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() != 22;
            }
        });
        int[] end = {game.getInt("cursorX2", 1), game.state()};
        System.out.println("TOK jump: angle " + game.getInt("cursorCol") + ", power " + game.getInt("choiceB") + ", rest at x " + end[0]);
        return end;
    }

    private void answerTryAgain(boolean yes) throws Exception {
        // The results steps are hurried with fire until the "try again?" question.
        game.waitFor("try again?", 60000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                if (game.state() == 2 && game.getInt("menuStyle") == 3)
                    return true;
                if (game.state() == 31 || game.state() == 2)
                    game.press(GameDriver.FIRE);
                return false;
            }
        });
        char[] question = (char[]) java.lang.reflect.Array.get(game.get("stringLines"), 46);
        assertEquals(new String(question), new String((char[]) game.get("messageText")));
        // Fire takes "yes", the first choice; the back key (right soft key) answers "no".
        game.press(yes ? GameDriver.FIRE : GameDriver.SOFT_RIGHT);
    }

    private boolean seenAfter(int first, int next) {
        synchronized (states) {
            int at = states.lastIndexOf(first);
            return at >= 0 && at + 1 < states.size() && states.get(at + 1) == next;
        }
    }

    private void startSampler() {
        Thread sampler = new Thread() {
            public void run() {
                while (sampling) {
                    try {
                        int s = game.state();
                        synchronized (states) {
                            if (states.isEmpty() || states.get(states.size() - 1) != s)
                                states.add(s);
                        }
                        Thread.sleep(5);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        };
        sampler.setDaemon(true);
        sampler.start();
    }
}
