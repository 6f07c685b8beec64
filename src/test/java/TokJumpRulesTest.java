import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/**
 * The branches TOK's rounds rest on, played in one run through "try again": a run-up whose meter is
 * never stopped fails; a weak jump bounces back off the first obstacle; a later round's landing on
 * top of an obstacle scores and starts that obstacle's effect channel.
 */
public class TokJumpRulesTest {
    private GameDriver game;

    @Test
    public void failedRunUpBounceBackAndLandingOnTop() throws Exception {
        game = GameDriver.start();
        bootToMainMenu();
        game.choose(27);
        waitFocused(-18);
        game.choose(-18);

        // First round: the meter is left running, so the runner reaches the take-off unstopped.
        skipIntro();
        game.waitFor("the failure message", 10000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && textShown(1);
            }
        });
        assertFalse((Boolean) game.get("loadingDone"));
        game.waitState(24, 10000);
        int x = game.getInt("cursorX2", 1);
        game.waitState(30, 20000);
        assertEquals(0, game.getInt("bossState"));
        assertEquals(100 * (x - 4000) / 8000, game.getInt("cursorX"));
        assertEquals(0, game.getInt("cursorY"));

        // Then a weak jump at a middle angle, which reaches the first obstacle too low and too
        // weak to break it: it bounces back off it and comes to rest before it, with no hit
        // score. And a later round's landing on top: the first obstacle is made a kind 12 for it,
        // the kind whose landing starts effect channel 3, which the end of every round shuts off.
        // A jump at angle 43 to 45 with power 20 or 21 lands on top of it. A round whose timing
        // slipped (the machine is shared) is played again.
        boolean bounced = false;
        boolean landed = false;
        for (int round = 0; round < 5 && !(bounced && landed); round++) {
            answerTryAgain(true);
            skipIntro();
            int bp = game.getInt("bossPhase");
            final int[] track = ((int[][]) game.get("cellRows"))[bp];
            int left = ((int[][]) game.get("gridCells"))[bp][0] - game.getInt("bossX", 0);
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
            game.waitFor("the first obstacle or the end", 30000, new GameDriver.Check() {
                public boolean ok() throws Exception {
                    return track[0] != 512 || game.state() != 22;
                }
            });
            if (!bounced && col >= 20 && col <= 38 && power >= 15 && power <= 17) {
                bounced = true;
                assertEquals("bouncing back breaks nothing", -1, game.getInt("activeHit"));
                assertEquals(0, game.getInt("bossState"));
                x = jump();
                assertTrue("rests before the obstacle: x " + x + ", its left edge " + left, x < left);
            } else if (bounced && col >= 43 && col <= 45 && (power == 20 || power == 21) && game.state() == 22) {
                landed = true;
                assertEquals("landing on top breaks nothing", -1, game.getInt("activeHit"));
                assertEquals("landing on top scores", 5, game.getInt("bossState"));
                Thread.sleep(300);
                assertTrue("channel 3 runs after the landing", Array.getBoolean(game.get("active"), 3));
                x = jump();
            } else {
                x = jump();
            }
            game.waitState(30, 20000);
            assertEquals(2 * game.getInt("bossState"), game.getInt("cursorY"));
        }
        assertTrue("a jump bounced back", bounced);
        assertTrue("a later round landed on top", landed);
        answerTryAgain(false);
        game.waitFor("the main menu", 20000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && game.getInt("menuStyle") != 3 && game.getInt("dataStart") >= 8;
            }
        });
    }

    private boolean textShown(int id) throws Exception {
        char[] text = (char[]) Array.get(game.get("stringLines"), id);
        Object shown = game.get("messageText");
        return shown != null && new String(text).equals(new String((char[]) shown));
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
        game.waitFor("menu item " + id, 10000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && game.get("dataShorts") != null && game.focusedItem() == id;
            }
        });
    }

    /** Skips the intro (after the event's title) and the fade with fire. */
    private void skipIntro() throws Exception {
        game.waitFor("the intro to be skipped", 30000, new GameDriver.Check() {
            public boolean ok() throws Exception {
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
                return game.state() == 20 && game.getInt("animTo", 1) % 90 == 0 && game.getInt("animFrameCount", 1) == 750;
            }
        });
        while (game.state() == 20) {
            long start = ((long[]) game.get("timers"))[1];
            int steps = game.getInt("counters", 1) < game.getInt("animTo", 1) ? value : 90 - value;
            long at = start + (long) ((steps + 0.5) * 750 / 90);
            long wait = at - System.currentTimeMillis();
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

    /** State 21: three taps that aim at a total power (15 per tap, less the degrees off). */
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
            int wanted = tap == 0 ? (rest + 1) / 2 : tap == 1 ? rest - game.getInt("bonus") : total - game.getInt("bonus");
            wanted = Math.max(0, Math.min(15, wanted));
            int angle = targets[tap] - (wanted == 0 ? 20 : 15 - wanted);
            long wait = start + (long) ((angle + 0.5) * 2500 / 160) - System.currentTimeMillis();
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
        return game.getInt("bonus");
    }

    /** State 22 until the jumper rests: its x and the state that follows. */
    private int jump() throws Exception {
        game.waitFor("the jump to end", 30000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() != 22;
            }
        });
        int x = game.getInt("cursorX2", 1);
        System.out.println("TOK jump: angle " + game.getInt("cursorCol") + ", power " + game.getInt("choiceB") + ", rest at x " + x);
        return x;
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
        assertTrue(textShown(46));
        // Fire takes "yes", the first choice; the back key (right soft key) answers "no".
        game.press(yes ? GameDriver.FIRE : GameDriver.SOFT_RIGHT);
    }
}
