import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Records: the tables built at boot, the records screen (progress bar, then the four tables with
 * the focused entry's details), a new entry with a typed name that is still there after a restart,
 * and reset records. Record stores are kept in files under target/records-home (a MicroEmulator
 * home of its own, so runs are independent and no other run's stores are touched).
 */
public class RecordsTest {
    /**
     * Absolute, so the child JVM given it as user.home uses the same folder.
     */
    private static final File HOME = new File("target/records-home").getAbsoluteFile();

    private static GameDriver game;
    /** The 40 entries and the preferences as boot left them, with no stores present. */
    private static String bootTables;
    private static String bootNames;
    private static long bootStart;
    private static boolean bootSavedScores;
    private static boolean bootSavedPrefs;
    /**
     * Starts true, and the &= keeps it true only if every stamp falls between the boot start and
     * the check.
     */
    private static boolean bootStamped = true;

    @BeforeClass
    public static void bootWithoutStores() throws Exception {
        // The stores are deleted before boot so that initScoreTable builds the defaults. If no
        // suite folder exists yet, nothing is there to delete.
        for (String store : new String[] {"toptengdd", "prefsgdd", "gamegdd"})
            new File(suiteFolder(), store + ".rs").delete();
        bootStart = System.currentTimeMillis();
        game = GameDriver.startWithFileStores(HOME).bootToMainMenu(true);
        // Taken before any test changes the tables, since the tests run in any order and compare
        // against these.
        bootTables = game.tables();
        bootNames = names(game);
        for (long t : (long[]) game.get("recordTimes"))
            bootStamped &= t >= bootStart && t <= System.currentTimeMillis();
        bootSavedScores = new File(suiteFolder(), "toptengdd.rs").isFile();
        bootSavedPrefs = new File(suiteFolder(), "prefsgdd.rs").isFile();
    }

    @Test
    public void bootBuildsFourDefaultTablesOfTenAndSavesThem() throws Exception {
        // With no "toptengdd", initScoreTable builds four tables of ten, each in falling order of
        // the shown value, stamped now; with no "prefsgdd", one player and "Player 1" to "Player 4".
        String[] rows = bootTables.split("\n");
        assertEquals(40, rows.length);
        for (int t = 0; t < 4; t++) {
            for (int r = 0; r < 10; r++) {
                int i = t * 10 + r;
                assertTrue(rows[i], rows[i].startsWith("Nostromo "));
                if (r > 0)
                    assertTrue("table " + t + " falls at rank " + r, shown(rows[i - 1]) >= shown(rows[i]));
            }
            // The first entry of each table must be strictly above the tenth, so a table of equal
            // values fails.
            assertTrue(shown(rows[t * 10]) > shown(rows[t * 10 + 9]));
        }
        assertTrue("stamped at boot", bootStamped);
        assertEquals("Player 1|Player 2|Player 3|Player 4|1", bootNames);
        assertTrue("toptengdd saved", bootSavedScores);
        assertTrue("prefsgdd saved", bootSavedPrefs);
    }

    @Test
    public void recordsScreenShowsProgressThenTurnsTheFourTablesWithDetails() throws Exception {
        final int progress = game.getInt("baseProgress");
        game.choose(28);
        game.waitState(34, 15000);
        // drawRecordsProgress paints the record screen: blue above the bar line, brown below; the bar stays at
        // the player's progress, since Records shows it without a new result.
        game.waitFor("the record screen drawn", 10000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                // One pixel near the top and one near the bottom edge, read back from the display
                // image.
                return game.state() == 34 && rgb(2, 2) == 0x2781DB && rgb(2, game.getInt("screenHeight") - 3) == 0xA0814C;
            }
        });
        assertEquals(progress, game.getInt("barPercent"));
        assertEquals(progress, game.getInt("totalProgress"));
        // After the bar's six seconds the overall table opens by itself, its first entry focused.
        game.waitFor("the records list", 20000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && (Boolean) game.get("listingOpen");
            }
        });
        // Page 3 (the overall table) opens first, with title text 48.
        assertPage(3, 48, 0, "Skill", "Bonus");
        game.press(GameDriver.RIGHT);
        assertPage(0, 37, 0, "Distance", "Obstacles");
        game.press(GameDriver.DOWN);
        assertPage(0, 37, 1, "Distance", "Obstacles");
        game.press(GameDriver.RIGHT);
        assertPage(1, 36, 1, "Timing", "Power");
        game.press(GameDriver.RIGHT);
        assertPage(2, 38, 1, "Single keys", "Double keys");
        game.press(GameDriver.LEFT);
        game.press(GameDriver.LEFT);
        game.press(GameDriver.LEFT);
        assertPage(3, 48, 1, "Skill", "Bonus");
        game.press(GameDriver.SOFT_RIGHT);
        game.waitMainMenu();
    }

    @Test
    public void resultEntersItsTablesWithATypedNameAndIsStillThereAfterARestart() throws Exception {
        // Rows 20 to 39 are the TSB and overall tables this test writes into.
        assertEquals("precondition: TSB and overall tables hold the defaults", rows(bootTables, 20, 40), rows(game.tables(), 20, 40));
        // The progress the bar climbs from.
        game.set("baseProgress", 80);
        // New game plays TOK first; fire now and then takes it to its results.
        newGame();
        long end = System.currentTimeMillis() + 90000;
        // Fire is pressed, then state 31 is polled for up to a second (20 x 50 ms), until the 90 s
        // deadline.
        while (game.state() != 31) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("TOK did not reach its results (state " + game.state() + ")");
            game.press(GameDriver.FIRE);
            for (int i = 0; i < 20 && game.state() != 31; i++)
                Thread.sleep(50);
        }
        // The result as the last event's results screen holds it: TSB (table 2) of one player,
        // parts 90 and 80. Step 5 of the results enters it.
        game.set("eventIndex", 2);
        game.set("resultScoreA", 90);
        game.set("resultScoreB", 80);
        game.waitFor("the name editor", 60000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && game.getInt("subState") == 2;
            }
        });
        assertEquals("Player 1", editedName());
        // Kept to show that the fanfare gets a new player rather than reusing this one.
        Object playerBefore = game.get("sfxPlayer");
        // Left erases back to "P"; right copies the letter on; up and down turn it: "PRO".
        for (int i = 0; i < 7; i++)
            game.press(GameDriver.LEFT);
        assertEquals("P", editedName());
        game.press(GameDriver.RIGHT);
        turnLetterTo('R', GameDriver.DOWN);
        game.press(GameDriver.RIGHT);
        turnLetterTo('O', GameDriver.UP);
        assertEquals("PRO", editedName());
        game.press(GameDriver.FIRE);

        // The TSB table, with the entry at the top and focused; the fanfare got a new player.
        waitList(2);
        assertEquals(0, game.getInt("dataIndex"));
        assertEquals("PRO", row(0));
        assertEquals("PRO 90 80", game.entry(20));
        // Default rows 20 to 28 move down one place, to 21 to 29, and the old tenth drops out.
        assertEquals(rows(bootTables, 20, 29), rows(game.tables(), 21, 30));
        Object fanfare = game.get("sfxPlayer");
        assertNotNull(fanfare);
        assertNotSame(playerBefore, fanfare);
        game.press(GameDriver.SOFT_RIGHT);
        // The overall table: 9 + 8 = 17 is second to the default 15 + 3; no second name entry.
        waitList(3);
        assertEquals(1, game.getInt("dataIndex"));
        assertEquals("PRO", row(1));
        // The default first entry of the overall table stays first.
        assertEquals(rows(bootTables, 30, 31), rows(game.tables(), 30, 31));
        assertEquals("PRO 90 80", game.entry(31));
        assertNotSame(fanfare, game.get("sfxPlayer"));
        game.press(GameDriver.SOFT_RIGHT);
        // The ranking closes on a key; then the progress screen climbs from 80 to 80 + 170 / 10.
        game.waitFor("the ranking", 20000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && game.getInt("subState") == 1;
            }
        });
        game.press(GameDriver.FIRE);
        game.waitState(34, 20000);
        // The parts 90 and 80 sum to 170, so 80 + 170 / 10 = 97.
        assertEquals(97, game.getInt("totalProgress"));
        game.waitFor("the bar at 97", 20000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.getInt("barPercent") == 97;
            }
        });
        assertEquals(97, game.getInt("baseProgress"));
        game.press(GameDriver.FIRE);
        game.waitMainMenu();

        // A second JVM starts the game on the same stores and must read back what this one holds.
        assertEquals("", restart(game.tables() + times(game), names(game), game.getInt("baseProgress")));
    }

    @Test
    public void recordsFromThePauseMenuLeaveThePausedRoundItsSprites() throws Exception {
        // With no sprite slots loaded, as after boot, Records loads slots 2 and 6 for its own
        // screen and drops them on leaving; a key cuts the bar short.
        game.set("animImages", null);
        game.choose(28);
        game.waitFor("slots 2 and 6 for the record screen", 15000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 34 && game.get("animImages") != null;
            }
        });
        game.press(GameDriver.FIRE);
        waitList(3);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitMainMenu();
        assertNull(game.get("animImages"));
        // A TOK round paused from play keeps its slots through a visit to Records.
        newGame();
        game.waitFor("TOK in play", 60000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 19 || game.state() == 20;
            }
        });
        final Object slots = game.get("animImages");
        pause();
        assertEquals(15, game.focusedItem());
        game.choose(28);
        game.waitState(34, 15000);
        game.press(GameDriver.FIRE);
        waitList(3);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitMainMenu();
        // The very same array, so Records neither reloaded nor dropped the round's slots.
        assertSame(slots, game.get("animImages"));
        game.choose(15);
        game.waitFor("the round again", 15000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() != 2 && game.state() != 6 && game.state() != 7;
            }
        });
        assertSame(slots, game.get("animImages"));
        pause();
    }

    @Test
    public void resetRecordsBringsBackTheDefaults() throws Exception {
        // Records as a played game leaves them, and some progress.
        Array.set(game.get("recordScoresA"), 5, 990);
        Array.set(game.get("recordNames"), 5, "X".toCharArray());
        game.set("baseProgress", 50);
        game.choose(29);
        // Answered no, the prompt leaves the records alone.
        game.choose(32);
        waitYesNo();
        game.press(GameDriver.SOFT_RIGHT);
        game.waitFor("the options", 10000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && game.getInt("menuStyle") != 3 && game.focusedItem() == 32;
            }
        });
        // The entry's second part is left as it was, so it is read from the game.
        assertEquals("X 990 " + game.getInt("recordScoresB", 5), game.entry(5));
        // Every stamp rebuilt by the reset must be this late or later.
        long start = System.currentTimeMillis();
        game.choose(32);
        waitYesNo();
        game.press(GameDriver.FIRE);
        game.waitFor("the options", 10000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && game.getInt("menuStyle") != 3 && game.focusedItem() == 32;
            }
        });
        assertEquals(bootTables, game.tables());
        for (int i = 0; i < 40; i++)
            assertTrue("entry " + i + " rebuilt", ((long[]) game.get("recordTimes"))[i] >= start);
        // Reset also sets the progress back to 0.
        assertEquals(0, game.getInt("baseProgress"));
        game.choose(-1);
        game.waitMainMenu();
    }

    @Test
    public void aPrefsRecordCutShortBringsBackTheDefaultPlayers() throws Exception {
        // Two players, then a first name of three letters that ends after one.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two players, then a name of length 3 with only one char, so the record ends after 4
        // bytes and reading the name runs past its end.
        out.writeByte(2);
        out.writeByte(3);
        out.writeChar('A');
        RecordStore.deleteRecordStore("prefsgdd");
        RecordStore store = RecordStore.openRecordStore("prefsgdd", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        // initScoreTable reads the preferences. On the short record it must fall back to one
        // player and the default names, not keep the count of 2.
        game.call("initScoreTable", new Class<?>[0]);
        assertEquals(bootNames, names(game));
    }

    @Test
    public void aPlaceholderThatStandsTwiceIsFilledBothTimes() throws Exception {
        StringBuffer text = (StringBuffer) game.get("textBuffer");
        text.setLength(0);
        text.append(":8: of :8:");
        // Both :8: markers must take the value 5.
        game.call("insertPadded", new Class<?>[] {int.class, int.class, int.class}, 8, 5, 0);
        assertEquals("5 of 5", text.toString());
    }

    /** The check a second JVM runs: boot on the stores the first left, compare what was read. */
    public static class AfterRestart {
        @Test
        public void tablesAndProgressReadBack() throws Exception {
            GameDriver game = GameDriver.startWithFileStores(HOME).bootToMainMenu(true);
            // The newlines were replaced by '/' to pass the tables as one system property.
            assertEquals(System.getProperty("records.tables"), (game.tables() + times(game)).replace('\n', '/'));
            assertEquals(System.getProperty("records.names"), names(game));
            assertEquals(Integer.getInteger("records.progress").intValue(), game.getInt("baseProgress"));
        }
    }

    // Runs AfterRestart in a child JVM on the same MicroEmulator home; returns its failure output.
    private static String restart(String tables, String names, int progress) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The class path surefire gives the test, if present, so the child finds JUnit and the
        // game.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder builder = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=" + HOME.getPath(),
                "-Drecords.tables=" + tables.replace('\n', '/'), "-Drecords.names=" + names, "-Drecords.progress=" + progress,
                "-cp", classPath, "org.junit.runner.JUnitCore", AfterRestart.class.getName());
        builder.redirectErrorStream(true);
        Process child = builder.start();
        final StringBuilder out = new StringBuilder();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(child.getInputStream()));
        // Drains the child's output as it comes, so the child never blocks on a full pipe. Stack
        // lines and sound or MIDI messages are left out of the report.
        Thread pump = new Thread() {
            public void run() {
                try {
                    for (String line; (line = reader.readLine()) != null;)
                        if (!line.startsWith("\tat ") && !line.contains("Sound") && !line.contains("Midi") && !line.startsWith("\t..."))
                            out.append(line).append('\n');
                } catch (Exception e) {
                }
            }
        };
        pump.start();
        // After 120 s the child is killed and the output so far is returned as the failure.
        if (!child.waitFor(120, TimeUnit.SECONDS)) {
            child.destroyForcibly();
            return "the restarted game did not finish\n" + out;
        }
        pump.join(5000);
        // Passing needs both exit code 0 and JUnit's "OK (1 test)".
        return child.exitValue() == 0 && out.indexOf("OK (1 test)") >= 0 ? "" : out.toString();
    }

    private static File suiteFolder() {
        // MicroEmulator keeps each suite's stores in a "suite-" folder under .microemulator.
        // Before the first boot there may be none, so a suite-null path is returned.
        File[] suites = new File(HOME, ".microemulator").listFiles();
        if (suites != null)
            for (File f : suites)
                if (f.isDirectory() && f.getName().startsWith("suite-"))
                    return f;
        return new File(HOME, ".microemulator/suite-null");
    }

    // The pause key, until the main menu (with Continue) is up.
    private static void pause() throws Exception {
        game.waitFor("the pause menu", 90000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                if (game.isMainMenu())
                    return true;
                // The pause key is pressed only outside states 2, 6 and 7.
                if (game.state() != 2 && game.state() != 6 && game.state() != 7)
                    game.press(GameDriver.SOFT_RIGHT);
                return false;
            }
        });
    }

    // New game; with a saved or paused game (Continue listed) it asks first, and yes goes on.
    private static void newGame() throws Exception {
        boolean asks = game.hasItem(15);
        game.choose(20);
        if (asks) {
            waitYesNo();
            game.press(GameDriver.FIRE);
        }
    }

    private static void waitYesNo() throws Exception {
        game.waitFor("a yes/no question", 10000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && game.getInt("menuStyle") == 3;
            }
        });
    }

    private static void waitList(final int page) throws Exception {
        game.waitFor("table " + page, 20000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && (Boolean) game.get("listingOpen") && game.getInt("recordPage") == page;
            }
        });
    }

    // The list shows a page: its title, its ten entries in order, the focus, and the focused
    // entry's details in the footer (date, both parts with their labels).
    private static void assertPage(final int page, int title, final int focus, String labelA, String labelB) throws Exception {
        game.waitFor("table " + page + " focused on " + focus, 5000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.getInt("recordPage") == page && game.getInt("dataIndex") == focus;
            }
        });
        assertEquals(game.text(title), new String((char[]) game.get("messageText")));
        for (int r = 0; r < 10; r++) {
            String[] e = game.entry(page * 10 + r).split(" ");
            assertEquals(e[0], row(r));
            // The list shows each part rounded to tens, summed: 90 and 80 show 17.
            assertEquals((Integer.parseInt(e[1]) + 5) / 10 + (Integer.parseInt(e[2]) + 5) / 10, Array.getShort(game.get("dataExtra"), r));
        }
        int i = page * 10 + focus;
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(((long[]) game.get("recordTimes"))[i]);
        String details = new String((char[]) game.get("hintText"));
        // The footer date is day/month/year. Calendar.MONTH counts from 0, hence the + 1.
        String day = String.format("%02d/%02d/%04d", date.get(Calendar.DATE), date.get(Calendar.MONTH) + 1, date.get(Calendar.YEAR));
        assertTrue(details, details.startsWith(day + " "));
        assertTrue(details, details.contains(labelA + " " + (game.getInt("recordScoresA", i) + 5) / 10 + " "));
        assertTrue(details, details.endsWith(labelB + " " + (game.getInt("recordScoresB", i) + 5) / 10));
    }

    private static String editedName() throws Exception {
        char[] buffer = (char[]) Array.get(game.get("dataLines"), 0);
        return new String(buffer, 0, game.getInt("dataStep") + 1);
    }

    private static void turnLetterTo(char letter, int key) throws Exception {
        // At most 40 presses, enough to turn through the letters either way.
        for (int i = 0; i < 40 && editedName().charAt(game.getInt("dataStep")) != letter; i++)
            game.press(key);
    }

    private static String row(int r) throws Exception {
        return new String((char[]) Array.get(game.get("dataLines"), r));
    }

    // A pixel of the emulator's display image, which the canvas paints into.
    private static int rgb(int x, int y) {
        int[] p = new int[1];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(p, 0, 1, x, y, 1, 1);
        // Masked to drop the alpha byte, leaving 0xRRGGBB.
        return p[0] & 0xFFFFFF;
    }

    private static String times(GameDriver game) throws Exception {
        StringBuilder b = new StringBuilder();
        for (long t : (long[]) game.get("recordTimes"))
            b.append(t).append(' ');
        return b.toString();
    }

    private static String names(GameDriver game) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 4; i++)
            b.append(new String((char[]) Array.get(game.get("entryNames"), i))).append('|');
        // For example, "Player 1|Player 2|Player 3|Player 4|1", with the player count last.
        return b.append(game.getInt("playerCount")).toString();
    }

    private static String rows(String tables, int from, int to) {
        String[] rows = tables.split("\n");
        StringBuilder b = new StringBuilder();
        for (int i = from; i < to; i++)
            b.append(rows[i]).append('\n');
        return b.toString();
    }

    private static int shown(String row) {
        String[] e = row.split(" ");
        // The value a table is ordered by: 84 and 85 give 8 + 9 = 17.
        return (Integer.parseInt(e[1]) + 5) / 10 + (Integer.parseInt(e[2]) + 5) / 10;
    }
}
