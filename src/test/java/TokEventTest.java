import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TOK from the Training menu, played with real key presses through "try again"; each test starts
 * and ends at the main menu. A jump that clears every obstacle and comes to rest past the finish,
 * and a weak flat jump that slides into the first obstacle, breaks through it and stops short:
 * each reaches the results with the scores the play earned; "no" to "try again?" returns to the
 * main menu. And the branches TOK's rounds rest on, played in one run: a run-up whose meter is
 * never stopped fails; a weak jump bounces back off the first obstacle; a later round's landing
 * on top of an obstacle scores and starts that obstacle's effect channel.
 */
public class TokEventTest {
    private static GameDriver game;
    /**
     * Filled by the sampler thread and read by seenAfter, so every access locks on the list
     * itself.
     */
    private final List<Integer> states = new ArrayList<Integer>();
    /**
     * Volatile so the sampler thread sees the test's stop.
     */
    private volatile boolean sampling = true;

    @BeforeClass
    public static void boot() throws Exception {
        // Booted once for the whole class, so each test must leave the game at the main menu for
        // the next one.
        game = GameDriver.start().bootToMainMenu(true);
    }

    @Test
    public void clearingJumpAndFailingJumpReachTheResults() throws Exception {
        startSampler();
        game.choose(27);
        game.waitFocused(-18);
        game.choose(-18);

        // The first play watches the intro: the camera pans out along the track to the take-off
        // point and back to the start, then the fade leads to the run-up.
        game.waitState(19, 30000);
        game.waitFor("the intro pan out", 30000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 19 && game.getInt("sceneScrollX") == 3422;
            }
        });
        game.waitState(28, 20000);
        assertEquals("the camera pans back to the start, then the fade", 550, game.getInt("sceneScrollX"));
        game.waitState(20, 10000);

        // A play whose timing slipped (the machine is shared) is played again through "try
        // again", until both jumps have been seen.
        boolean cleared = false;
        boolean failed = false;
        // At most four plays, and the loop stops as soon as both jumps have been seen.
        for (int play = 0; play < 4 && !(cleared && failed); play++) {
            if (play > 0) {
                answerTryAgain(true);
                skipIntro();
            }
            assertEquals(0, game.getInt("obstacleScore"));
            int bp = game.getInt("obstacleLayer");
            // The obstacle layer's row of cells. A cell still at 512 counts as an obstacle that
            // was not hit.
            int[] track = ((int[][]) game.get("cellRows"))[bp];
            byte[] kinds = (byte[]) game.get("hitKinds");
            int col;
            if (!cleared) {
                // Fire stops the angle meter; on this track a jump at angle 43 to 51 clears every
                // obstacle with a power of about 40 + (angle - 43) * 5 / 7, or one less.
                col = runUp(48);
                // For angle 48 this is 40 + 5 * 5 / 7 = 43. The cap of 45 is what angle 51 gives,
                // 40 + 40 / 7.
                wheel(Math.min(45, 40 + (col - 43) * 5 / 7));
            } else {
                // A flat weak jump spends its height before the first obstacle (kind 16 at 5000)
                // and the slide breaks through it.
                col = runUp(2);
                wheel(20);
            }
            game.waitState(22, 5000);
            int power = game.getInt("launchValue");
            assertEquals("the wheel's power launches the jump", power, game.getInt("bonus"));
            int x = jump();
            game.waitState(30, 20000);
            // The sampler must record state 23 right after the last 22 exactly when the jumper
            // rests past 12000.
            assertEquals("landing state 23 only past the finish", x > 12000, seenAfter(22, 23));
            // Distance part: 4000 to 12000 mapped to 0 to 100 and capped; obstacle part: twice
            // the hit score, 5 per obstacle hit and 15 for coming to rest past 11000.
            assertEquals(Math.min(100, 100 * (x - 4000) / 8000), game.getInt("resultScoreA"));
            assertEquals(2 * game.getInt("obstacleScore"), game.getInt("resultScoreB"));
            int hit = 0;
            for (int i = 0; i < kinds.length; i++)
                if (kinds[i] >= 12 && kinds[i] <= 16 && track[i] != 512)
                    hit++;
            // A play off its target window still has its scores checked above, but it counts for
            // neither jump.
            if (!cleared && col >= 43 && col <= 51 && x > 12000 && hit == 0) {
                cleared = true;
                // Coming to rest past 11000 with no obstacle hit scores 15, so part B is 30.
                assertEquals(15, game.getInt("obstacleScore"));
                assertEquals(100, game.getInt("resultScoreA"));
                assertEquals(30, game.getInt("resultScoreB"));
            } else if (cleared && col <= 14 && power >= 19 && power <= 21) {
                failed = true;
                assertTrue("stopped short: x " + x, x < 6000);
                assertEquals("the first obstacle was broken", 0, track[0]);
                // The one broken obstacle scores 5, so part B is 10.
                assertEquals(5, game.getInt("obstacleScore"));
                assertEquals(10, game.getInt("resultScoreB"));
            }
        }
        assertTrue("a jump cleared the track", cleared);
        assertTrue("a weak jump broke through in its slide and failed", failed);
        answerTryAgain(false);
        game.waitMainMenu();
        sampling = false;
    }

    @Test
    public void failedRunUpBounceBackAndLandingOnTop() throws Exception {
        game.choose(27);
        game.waitFocused(-18);
        game.choose(-18);

        // First round: the meter is left running, so the runner reaches the take-off unstopped.
        skipIntro();
        // State 2 showing text 1 is the failure message.
        game.waitFor("the failure message", 10000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && textShown(1);
            }
        });
        // The meter was never stopped; runUp's fire is what sets this flag.
        assertFalse((Boolean) game.get("loadingDone"));
        game.waitState(24, 10000);
        int x = game.getInt("sceneObjectX", 1);
        game.waitState(30, 20000);
        assertEquals(0, game.getInt("obstacleScore"));
        assertEquals(100 * (x - 4000) / 8000, game.getInt("resultScoreA"));
        assertEquals(0, game.getInt("resultScoreB"));

        // Then a weak jump at a middle angle, which reaches the first obstacle too low and too
        // weak to break it: it bounces back off it and comes to rest before it, with no hit
        // score. And a later round's landing on top: the first obstacle is made a kind 12 for it,
        // the kind whose landing starts effect channel 3, which the end of every round shuts off.
        // A jump at angle 43 to 45 with power 20 or 21 lands on top of it. A round whose timing
        // slipped (the machine is shared) is played again.
        boolean bounced = false;
        boolean landed = false;
        // The first round ends at the results, so every round here starts with "try again".
        for (int round = 0; round < 5 && !(bounced && landed); round++) {
            answerTryAgain(true);
            skipIntro();
            int bp = game.getInt("obstacleLayer");
            final int[] track = ((int[][]) game.get("cellRows"))[bp];
            // The first obstacle's left edge: its cell position less its half width.
            int left = ((int[][]) game.get("gridCells"))[bp][0] - game.getInt("obstacleHalfWidths", 0);
            int col;
            int power;
            if (!bounced) {
                col = runUp(30);
                power = wheel(16);
            } else {
                ((byte[]) game.get("hitKinds"))[0] = 12;
                col = runUp(44);
                power = wheel(21);
            }
            game.waitState(22, 5000);
            // Returns when the first obstacle's cell changes from 512 or the jump ends, whichever
            // comes first.
            game.waitFor("the first obstacle or the end", 30000, new GameDriver.Check() {
                public boolean ok() throws Exception {
                    return track[0] != 512 || game.state() != 22;
                }
            });
            if (!bounced && col >= 20 && col <= 38 && power >= 15 && power <= 17) {
                bounced = true;
                assertEquals("bouncing back breaks nothing", -1, game.getInt("activeHit"));
                assertEquals(0, game.getInt("obstacleScore"));
                x = jump();
                assertTrue("rests before the obstacle: x " + x + ", its left edge " + left, x < left);
            } else if (bounced && col >= 43 && col <= 45 && (power == 20 || power == 21) && game.state() == 22) {
                landed = true;
                assertEquals("landing on top breaks nothing", -1, game.getInt("activeHit"));
                assertEquals("landing on top scores", 5, game.getInt("obstacleScore"));
                // Gives the landing time to start the channel before it is read.
                Thread.sleep(300);
                assertTrue("channel 3 runs after the landing", Array.getBoolean(game.get("active"), 3));
                x = jump();
            } else {
                x = jump();
            }
            game.waitState(30, 20000);
            // Every round, on target or not, checks part B against twice the hit score.
            assertEquals(2 * game.getInt("obstacleScore"), game.getInt("resultScoreB"));
        }
        assertTrue("a jump bounced back", bounced);
        assertTrue("a later round landed on top", landed);
        answerTryAgain(false);
        game.waitMainMenu();
    }

    private boolean textShown(int id) throws Exception {
        Object shown = game.get("messageText");
        return shown != null && game.text(id).equals(new String((char[]) shown));
    }

    /** Skips the intro (after the event's title) and the fade with fire. */
    private void skipIntro() throws Exception {
        game.waitFor("the intro to be skipped", 30000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                // Fire only while the intro runs; the fade (28) or the run-up (20) ends the wait.
                if (game.state() == 19)
                    game.press(GameDriver.FIRE);
                return game.state() == 28 || game.state() == 20;
            }
        });
        game.waitState(20, 10000);
    }

    /**
     * State 20: presses fire when the swinging meter (0 to 90 and back in 750 ms) is at value,
     * and returns the take-off angle the stopped meter gives.
     */
    private int runUp(int value) throws Exception {
        game.waitFor("the run-up meter", 5000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                // A meter swing is a 750 ms animation in slot 1 toward 0 or 90.
                return game.state() == 20 && game.getInt("animTo", 1) % 90 == 0 && game.getInt("animDuration", 1) == 750;
            }
        });
        while (game.state() == 20) {
            long start = ((long[]) game.get("timers"))[1];
            // On the rising swing the value is reached after value steps, on the falling one after
            // 90 - value.
            int steps = game.getInt("animFrom", 1) < game.getInt("animTo", 1) ? value : 90 - value;
            // About 8.33 ms per step, aimed at the middle of the step. Falling to 48 is 42 steps:
            // start + 42.5 * 750 / 90 = start + 354 ms.
            long at = start + (long) ((steps + 0.5) * 750 / 90);
            long wait = at - System.currentTimeMillis();
            // With 20 ms or less left, this swing is passed up for the next.
            if (wait > 20) {
                Thread.sleep(wait);
                // Woken late or on another swing: wait for the next one.
                if (System.currentTimeMillis() - at <= 2 && ((long[]) game.get("timers"))[1] == start) {
                    game.press(GameDriver.FIRE);
                    assertTrue("fire stops the meter", (Boolean) game.get("loadingDone"));
                    break;
                }
            }
            Thread.sleep(5);
        }
        game.waitState(21, 10000);
        return game.getInt("cursorCol");
    }

    /**
     * State 21: three taps near 30, 75 and 120 degrees of a needle that turns 160 degrees in 2500
     * ms; each adds 15 less its distance in degrees. Aims at a total power; returns the power.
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
            // The first two taps share what the last tap, aimed dead on, leaves over: a late or
            // early press then costs at most one point, all in the last tap.
            int rest = Math.max(0, total - 15);
            // For total 40, rest is 25: tap one aims at 13, tap two at 25 less what the bonus
            // holds, and the last tap at the remainder, 15 when the first two hit.
            int wanted = tap == 0 ? (rest + 1) / 2 : tap == 1 ? rest - game.getInt("bonus") : total - game.getInt("bonus");
            wanted = Math.max(0, Math.min(15, wanted));
            // A tap wanting w points is pressed 15 - w degrees early, and a tap wanting none 20
            // degrees early. For 13 at target 30 that is angle 28.
            int angle = targets[tap] - (wanted == 0 ? 20 : 15 - wanted);
            // 2500 / 160 = 15.625 ms per degree, so angle 28 is pressed at start + 445 ms.
            long wait = start + (long) ((angle + 0.5) * 2500 / 160) - System.currentTimeMillis();
            if (wait > 0)
                Thread.sleep(wait);
            final int taps = tap + 1;
            game.press(GameDriver.FIRE);
            game.waitFor("tap " + taps, 3000, new GameDriver.Check() {
                public boolean ok() throws Exception {
                    // The tap counter must count this tap before the next tap's wait is computed.
                    return game.getInt("bonusTimer") >= taps;
                }
            });
        }
        return game.getInt("bonus");
    }

    /** State 22 until the jumper comes to rest: its x. */
    private int jump() throws Exception {
        game.waitFor("the jump to end", 30000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() != 22;
            }
        });
        int x = game.getInt("sceneObjectX", 1);
        System.out.println("TOK jump: angle " + game.getInt("cursorCol") + ", power " + game.getInt("launchValue") + ", rest at x " + x);
        return x;
    }

    private void answerTryAgain(boolean yes) throws Exception {
        // The results steps are hurried with fire until the "try again?" question.
        game.waitFor("try again?", 60000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                // The "try again?" question is a state 2 box drawn in menu style 3.
                if (game.state() == 2 && game.getInt("menuStyle") == 3)
                    return true;
                // Fire hurries the results steps (31) and their boxes (2).
                if (game.state() == 31 || game.state() == 2)
                    game.press(GameDriver.FIRE);
                return false;
            }
        });
        assertEquals(game.text(46), new String((char[]) game.get("messageText")));
        // Fire takes "yes", the first choice; the back key (right soft key) answers "no".
        game.press(yes ? GameDriver.FIRE : GameDriver.SOFT_RIGHT);
    }

    private boolean seenAfter(int first, int next) {
        synchronized (states) {
            // lastIndexOf, so a later play's 22 is the one checked when plays repeat.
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
                            // Only changes are added, so a state is recorded once per stretch. A
                            // state lasting under 5 ms can be missed.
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
        // A daemon thread, so a sampler left running cannot keep the JVM alive.
        sampler.setDaemon(true);
        sampler.start();
    }
}
