import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Event TMC (Long Throw) chosen from Training and played with key presses through to its results
 * and back to the main menu; each test starts and ends at the main menu. The plays end with a
 * different distance and score: good taps and a release at the meter's mark reach the catcher;
 * no taps and no throw run out of time; the run-up's power is held by a key and drained without
 * one, and a throw too long lands past the field (state 16); a throw that just clears the ramp
 * hops onto the target and sets off the fireworks (effect channel 5) before the cut-scene (17).
 */
public class TmcEventTest {
    private static GameDriver game;

    @BeforeClass
    public static void boot() throws Exception {
        game = GameDriver.start().bootToMainMenu(true);
        // Cut-scenes on (Options item 30): a failed attempt then goes through state 17, and the
        // hop's round ends in it.
        game.set("extraOptionEnabled", Boolean.TRUE);
    }

    @Test
    public void goodTapsAndAReleaseAtTheMarkReachTheCatcher() throws Exception {
        startTmc();
        int taps = tapQuarterMiddles();
        assertTrue("taps " + taps + ", power " + game.getInt("bonus"), taps >= 4 && game.getInt("bonus") >= 4 * 60);
        game.waitState(12, 10000);
        // Fire held at once starts the throw with the power gathered; the release meter is let go
        // at its mark, 1024.
        int release = throwWithRelease(667);
        int power = game.getInt("cursorCol");
        assertTrue("power " + power, power > 200);
        assertTrue("release " + release, release > 944 && release <= 1104);
        // Up the ramp, a bounce, on past the catcher, who catches it and cheers (text 58).
        waitMessage(58, 30000);
        int distance = game.getInt("sceneObjectX", 2);
        assertTrue("distance " + distance, distance > 3000);
        // The cheer's speech bubble points at the catcher (instance 0, as last drawn).
        short[] catcher = ((short[][]) game.get("frameLayers"))[0];
        assertEquals(catcher[catcher[0] + 4], game.getInt("pointerX"));
        assertTrue(game.getInt("pointerY") < catcher[catcher[0] + 5]);
        int[] score = results();
        assertEquals(100 - Math.abs(1024 - release) * 100 / 1024, score[0]);
        assertEquals(20 + (power + 8) * 80 / 720, score[1]);
        backToMenu();
    }

    @Test
    public void noTapsAndNoThrowRunOutOfTime() throws Exception {
        startTmc();
        // The needle sweeps the dial twice; each quarter it leaves untapped turns red.
        game.waitState(12, 15000);
        assertEquals(0, game.getInt("bonus"));
        for (int quarter = 0; quarter < 3; quarter++)
            assertEquals(0xFFFF0000, game.getInt("colors", quarter));
        // The power's scale steps (-80 at 100, -100 below it) go back to the thrower's own delay.
        game.call("setInstanceScale", new Class<?>[] {int.class, int.class}, 3, -80);
        game.call("setInstanceScale", new Class<?>[] {int.class, int.class}, 3, -100);
        short[] thrower = ((short[][]) game.get("frameLayers"))[3];
        assertEquals(((short[][]) game.get("frameHeaders"))[thrower[thrower[0]]][0], thrower[thrower[0] + 1]);
        // A run-up that ends before fire is held fails the attempt (text 1): nothing was thrown.
        waitMessage(1, 10000);
        assertEquals(350, game.getInt("sceneObjectX", 2));
        game.waitState(17, 10000);
        int[] score = results();
        assertEquals(0, score[0]);
        assertEquals(0, score[1]);
        backToMenu();
    }

    @Test
    public void aKeyHeldKeepsThePowerAndATooLongThrowLandsPastTheField() throws Exception {
        startTmc();
        tapQuarterMiddles();
        game.waitState(12, 10000);
        // While a key is held the power stays; let go, it drains along its two seconds.
        down(GameDriver.UP);
        Thread.sleep(100);
        final int held = game.getInt("bonus");
        assertTrue("power " + held, held > 0);
        Thread.sleep(600);
        assertEquals(held, game.getInt("bonus"));
        up(GameDriver.UP);
        game.waitFor("the power to drain", 3000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.getInt("bonus") < held;
            }
        });
        int release = throwWithRelease(880);
        int power = game.getInt("cursorCol");
        assertTrue("power " + power + " of " + held, power > 0 && power < held);
        assertTrue("release " + release, release > 1180);
        // Past x 4300 the flight ends in the landing state, which shakes the view, then the results.
        game.waitState(16, 20000);
        assertTrue(game.getInt("sceneObjectX", 2) > 4300);
        int[] score = results();
        assertEquals(100 - (release - 1024) * 100 / 1024, score[0]);
        assertEquals(power * 80 / 720, score[1]);
        backToMenu();
    }

    @Test
    public void aThrowThatJustClearsTheRampHopsOntoTheTargetWithFireworks() throws Exception {
        startTmc();
        tapQuarterMiddles();
        game.waitState(12, 10000);
        int release = throwWithRelease(534);
        assertTrue("release " + release, release > 720 && release < 920);
        // Past the ramp but too slow to fly on: a hop onto the target (object 3), then fireworks.
        game.waitFor("the hop", 20000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.getInt("flightPhase") == 10 && game.getInt("trailStepsLeft") > 0;
            }
        });
        assertEquals(game.getInt("sceneObjectX", 3), game.getInt("sceneObjectX", 2));
        // The fireworks launch their batches down to the last, and the game goes on.
        game.waitFor("the last batch of fireworks", 15000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.getInt("trailStepsLeft") == 0;
            }
        });
        game.waitState(17, 20000);
        int power = game.getInt("cursorCol");
        int[] score = results();
        // The hop sets the launch value to 700.
        assertEquals(100 - (1024 - 700) * 100 / 1024, score[0]);
        assertEquals(power * 80 / 720, score[1]);
        backToMenu();
    }

    // Main menu, Training (27), Long Throw (-8); fire closes the title and skips the intro pan and
    // the filling dial.
    private static void startTmc() throws Exception {
        game.choose(27);
        game.choose(-8);
        game.waitFor("the intro pan", 30000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                closeMessage();
                return game.state() == 9;
            }
        });
        game.press(GameDriver.FIRE);
        game.waitState(11, 30000);
    }

    /**
     * Taps fire as the needle passes the middle of a quarter (45, 135, 225, 315 degrees) for as
     * long as the spinning dial (state 11) lasts. Each tap adds 0 to 90 power, the more the nearer
     * the middle. Returns the number of taps.
     */
    private static int tapQuarterMiddles() throws Exception {
        int taps = 0;
        while (game.state() == 11) {
            long start = ((long[]) game.get("timers"))[1];
            int sweep = game.getInt("animDuration", 1);
            long target = -1;
            for (int quarter = 0; quarter < 4 && target < 0; quarter++) {
                long time = start + (45L + 90 * quarter) * sweep / 359;
                if (time > System.currentTimeMillis() + 30)
                    target = time;
            }
            if (target < 0) {
                Thread.sleep(10);
                continue;
            }
            sleepUntil(target);
            if (game.state() != 11 || ((long[]) game.get("timers"))[1] != start)
                continue;
            final int before = game.getInt("bonus");
            down(GameDriver.FIRE);
            Thread.sleep(40);
            up(GameDriver.FIRE);
            game.waitFor("the tap", 3000, new GameDriver.Check() {
                public boolean ok() throws Exception {
                    return game.getInt("bonus") != before || game.state() != 11;
                }
            });
            int gain = game.getInt("bonus") - before;
            assertTrue("gain " + gain, gain >= 0 && gain <= 90);
            taps++;
        }
        return taps;
    }

    /**
     * Holds fire in the run-up (state 12) and lets go when the release meter (state 13, 0 to 1536
     * over one second) has run the given time. Returns the launch value sampled at the release.
     */
    private static int throwWithRelease(long millis) throws Exception {
        down(GameDriver.FIRE);
        game.waitState(13, 5000);
        sleepUntil(((long[]) game.get("timers"))[1] + millis);
        up(GameDriver.FIRE);
        game.waitState(14, 5000);
        return game.getInt("launchValue");
    }

    // The two score parts handed to the results (state 31): timing and power.
    private static int[] results() throws Exception {
        game.waitFor("the results", 40000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                closeMessage();
                return game.state() == 31;
            }
        });
        return new int[] {game.getInt("resultScoreA"), game.getInt("resultScoreB")};
    }

    // Fire moves the results on; Training then asks "try again?" (text 46), answered no.
    private static void backToMenu() throws Exception {
        game.waitFor("the try-again question", 60000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                if (game.state() == 2 && game.getInt("menuStyle") == 3)
                    return true;
                if (game.state() == 31 && game.getInt("resultStep") < 5)
                    game.press(GameDriver.FIRE);
                closeMessage();
                return false;
            }
        });
        assertEquals(game.text(46), String.valueOf((char[]) game.get("messageText")));
        // The right soft key answers the second choice, no.
        game.press(GameDriver.SOFT_RIGHT);
        game.waitMainMenu();
    }

    private static void waitMessage(final int textId, long millis) throws Exception {
        final String text = game.text(textId);
        game.waitFor("text " + textId, millis, new GameDriver.Check() {
            public boolean ok() throws Exception {
                Object shown = game.get("messageText");
                return game.state() == 2 && shown != null && text.equals(String.valueOf((char[]) shown));
            }
        });
    }

    // Fire closes a message box (not a yes/no question).
    private static void closeMessage() throws Exception {
        if (game.state() == 2 && game.getInt("subState") == 1 && game.getInt("menuStyle") != 3)
            game.press(GameDriver.FIRE);
    }

    private static void sleepUntil(long time) throws Exception {
        long wait = time - System.currentTimeMillis();
        if (wait > 20)
            Thread.sleep(wait - 20);
        while (System.currentTimeMillis() < time)
            Thread.yield();
    }

    private static void down(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    private static void up(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }
}
