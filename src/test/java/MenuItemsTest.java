import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Main menu items Help, About, More games and Exit, started through a descriptor (MIDlet-Version and
 * GET_MORE_GAMES_URL) behind the check. The two endings (More games yes, Exit yes) each end the MIDlet,
 * so each runs in a JVM of its own.
 */
public class MenuItemsTest {
    /**
     * The version goes into both the manifest and the descriptor; About must end with it.
     */
    private static final String VERSION = "1.2.345";
    private static final String URL = "http://127.0.0.1:8765/more-games";
    private static final File DIR = new File("target/menu-items").getAbsoluteFile();
    /** URLs MicroEmulator was asked to open (headless platformRequest reports them as info messages). */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private static GameDriver game;

    @BeforeClass
    public static void startThroughTheDescriptor() throws Exception {
        // One boot serves the whole class; each test then starts from the main menu.
        game = boot(writeDescriptor(DIR));
    }

    /** Each test starts at the main menu: a box left open by a failed test is closed with back. */
    @Before
    public void backToTheMainMenu() throws Exception {
        // Up to five tries a second apart, then a wait that fails if the menu does not come.
        for (int i = 0; i < 5 && !isMainMenu(game); i++) {
            Thread.sleep(1000);
            if (!isMainMenu(game))
                game.press(GameDriver.SOFT_RIGHT);
        }
        waitForMainMenu(game);
    }

    @Test
    public void helpShowsTheIntroThenEachEventOnAPageOfItsOwn() throws Exception {
        game.choose(18);
        waitForTextBox();
        String text = new String((char[]) game.get("messageText"));
        int[] runs = (int[]) game.get("imagePalette");
        // Every ^ marker must be gone from the shown text.
        assertFalse("markup left in the text", text.indexOf('^') >= 0);
        // Down turns the pages until the last, where it closes the box.
        List<String> pages = new ArrayList<String>();
        // At most 15 pages; the loop also ends once down has closed the box.
        for (int i = 0; i < 15 && isTextBox(); i++) {
            pages.add(page());
            turn(GameDriver.DOWN);
        }
        waitForMainMenu(game);
        // Text 40 first, then a page for each event: its name (colour 1), then its help (colour 0).
        assertTrue(pages.get(0), flat(pages.get(0)).startsWith(plain(40).replace('\\', ' ').substring(0, 20)));
        // Pairs of name text and help text, in the order the pages come.
        int[][] events = {{37, 41}, {36, 39}, {38, 42}};
        int from = 1;
        for (int[] event : events) {
            int at = indexStartingWith(pages, plain(event[0]), from);
            assertTrue("no page for event text " + event[0] + " in " + pages, at >= from);
            String help = plain(event[1]);
            assertTrue(pages.get(at), flat(pages.get(at)).contains(help.substring(0, 25)));
            // lastIndexOf is used because the name may also appear earlier in the text.
            assertEquals(colour(1), colourAt(runs, text.lastIndexOf(plain(event[0]))));
            assertEquals(colour(0), colourAt(runs, text.indexOf(help)));
            from = at + 1;
        }
        // Up turns back a page; back closes the box at once.
        game.choose(18);
        waitForTextBox();
        turn(GameDriver.DOWN);
        // One down from the first page gives the second page seen above.
        assertEquals(pages.get(1), page());
        turn(GameDriver.UP);
        assertEquals(pages.get(0), page());
        game.press(GameDriver.SOFT_RIGHT);
        waitForMainMenu(game);
    }

    @Test
    public void aboutShowsTheVersionFromTheDescriptor() throws Exception {
        game.choose(13);
        waitForTextBox();
        String text = new String((char[]) game.get("messageText"));
        assertTrue(text, text.endsWith("Version " + VERSION));
        assertFalse(text.contains(":0:"));
        // The colour runs cover the whole text, so the version is drawn in full.
        int[] runs = (int[]) game.get("imagePalette");
        // The last run's packed start and length must add up to the text length; for example,
        // start 100 and length 15 end at 115 characters.
        int end = runs[runs.length - 2];
        assertEquals(text.length(), (end >>> 16) + (end & 0xFFFF));
        assertEquals(colour(1), colourAt(runs, text.indexOf(plain(13))));
        game.press(GameDriver.SOFT_RIGHT);
        waitForMainMenu(game);
    }

    @Test
    public void moreGamesYesHandsTheUrlToThePlatformAndEndsTheGame() throws Exception {
        // Both endings run in other JVMs, because each one ends the MIDlet.
        runInOwnJvm("moreGamesYes");
    }

    @Test
    public void exitAsksFirstNoReturnsToTheMenuYesEndsWithoutOpeningTheUrl() throws Exception {
        runInOwnJvm("exitNoThenYes");
    }

    /** Scenarios that end the MIDlet, run by runInOwnJvm. */
    public static void main(String[] args) {
        GameDriver.runScenario(() -> {
            // Each scenario gets a directory and log of its own under DIR.
            game = boot(writeDescriptor(new File(DIR, args[0])));
            if (args[0].equals("moreGamesYes")) {
                // Listed after Multiplayer (26), before Options (29), only because the URL is set.
                List<Integer> items = mainMenuItems(game);
                // Positions in the item list: 17 comes right after 26, and 29 right after 17.
                assertEquals(items.indexOf(26) + 1, items.indexOf(17));
                assertEquals(items.indexOf(17) + 1, items.indexOf(29));
                // Taken before the choice, because the ending sets gameThread to null.
                Thread loop = (Thread) game.get("gameThread");
                game.choose(17);
                waitForQuestion(43);
                game.press(GameDriver.FIRE);
                waitForEnd(loop);
                assertEquals(Collections.singletonList(URL), requests);
            } else {
                // No to More games, then no to Exit: each returns to the menu with the game going on.
                game.choose(17);
                waitForQuestion(43);
                game.press(GameDriver.SOFT_RIGHT);
                waitForMainMenu(game);
                game.choose(16);
                waitForQuestion(43);
                game.press(GameDriver.SOFT_RIGHT);
                waitForMainMenu(game);
                assertFalse((Boolean) game.get("exitRequested"));
                // Yes to Exit ends the game; the URL declined before is not opened.
                Thread loop = (Thread) game.get("gameThread");
                game.choose(16);
                waitForQuestion(43);
                game.press(GameDriver.FIRE);
                waitForEnd(loop);
                // Half a second for a late platformRequest message before checking that none came.
                Thread.sleep(500);
                assertEquals(Collections.<String>emptyList(), requests);
            }
        });
    }

    /** Yes ends the run loop, then destroyApp (GameCanvas.destroy drops gameThread) and notifyDestroyed. */
    private static void waitForEnd(final Thread loop) throws Exception {
        game.waitFor("the run loop to end", 15000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return !loop.isAlive();
            }
        });
        // The yes leaves exitRequested set and gameThread dropped.
        assertTrue((Boolean) game.get("exitRequested"));
        assertNull(game.get("gameThread"));
        game.waitFor("notifyDestroyed (MicroEmulator back at its launcher)", 15000, new GameDriver.Check() {
            public boolean ok() {
                // The launcher back as the current MIDlet shows the game's MIDlet was destroyed.
                return MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher;
            }
        });
    }

    private static void runInOwnJvm(String scenario) throws Exception {
        GameDriver.runInOwnJvm("MenuItemsTest", scenario, new File(DIR, scenario + ".log"));
    }

    /** A JAR of the game's classes and resources with TestMidlet, and a descriptor naming TestMidlet. */
    private static File writeDescriptor(File dir) throws IOException {
        dir.mkdirs();
        // The same attributes go into the manifest and the descriptor.
        String attributes = "MIDlet-1: Game, , TestMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: " + VERSION
                + "\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n";
        File jar = new File(dir, "game-test.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar),
                new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\n" + attributes).getBytes("UTF-8"))));
        // The game's classes and resources go at the JAR root, with TestMidlet from the test
        // classes beside them.
        addTree(out, new File("target/classes"), "");
        File testMidlet = new File("target/test-classes/TestMidlet.class");
        out.putNextEntry(new JarEntry("TestMidlet.class"));
        out.write(Files.readAllBytes(testMidlet.toPath()));
        out.close();
        File jad = new File(dir, "game-test.jad");
        Writer w = new FileWriter(jad);
        // jar.length is read after close, so MIDlet-Jar-Size is the final size.
        w.write(attributes + "MIDlet-Jar-URL: " + jar.getName() + "\nMIDlet-Jar-Size: " + jar.length()
                + "\nGET_MORE_GAMES_URL: " + URL + "\n");
        w.close();
        return jad;
    }

    private static void addTree(JarOutputStream out, File dir, String prefix) throws IOException {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                addTree(out, f, prefix + f.getName() + "/");
            } else {
                // Entry names use '/' and the path below target/classes.
                out.putNextEntry(new JarEntry(prefix + f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
            }
        }
    }

    private static GameDriver boot(File jad) throws Exception {
        // A platformRequest shows up as a message with the URL after this marker; that URL is kept
        // in requests.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                String marker = "following URL: ";
                if (text != null && text.contains(marker))
                    requests.add(text.substring(text.indexOf(marker) + marker.length()));
            }
        });
        // Record stores are kept in memory; the sound question is answered yes.
        GameDriver g = GameDriver.start(true, jad.getPath()).bootToMainMenu(true);
        waitForMainMenu(g);
        return g;
    }

    private static List<Integer> mainMenuItems(GameDriver g) throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        Object shorts = g.get("dataShorts");
        for (int i = 0; i < g.getInt("dataStart"); i++)
            ids.add((int) Array.getShort(shorts, i));
        return ids;
    }

    private static boolean isMainMenu(GameDriver g) throws Exception {
        // Questions and screens without dataLines are not the main menu; the main menu is known by
        // About (13) and Exit (16).
        if (g.state() != 2 || g.getInt("menuStyle") == 3 || g.get("dataLines") == null)
            return false;
        List<Integer> items = mainMenuItems(g);
        return items.contains(13) && items.contains(16);
    }

    private static void waitForMainMenu(final GameDriver g) throws Exception {
        g.waitFor("the main menu", 20000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return isMainMenu(g);
            }
        });
    }

    private static void waitForQuestion(final int textId) throws Exception {
        game.waitFor("question " + textId, 15000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                Object text = game.get("messageText");
                return game.state() == 2 && game.getInt("menuStyle") == 3 && text != null
                        && new String((char[]) text).equals(plain(textId));
            }
        });
    }

    private static void waitForTextBox() throws Exception {
        game.waitFor("the text box", 15000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return isTextBox();
            }
        });
    }

    private static boolean isTextBox() throws Exception {
        // A set layoutMetrics marks the text box among boxes with subState 1.
        return game.state() == 2 && game.getInt("subState") == 1 && game.get("layoutMetrics") != null;
    }

    /** Presses a key in the text box and waits until the page has changed or the box has closed. */
    private static void turn(int key) throws Exception {
        final String before = page();
        game.press(key);
        game.waitFor("the page to turn", 10000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                // Done once the page differs or the box has closed.
                return !isTextBox() || !page().equals(before);
            }
        });
    }

    private static String flat(String page) {
        return page.replace('\n', ' ');
    }

    /** The lines of the text box's current page. */
    private static String page() throws Exception {
        char[] text = (char[]) game.get("messageText");
        int[] layout = (int[]) game.get("layoutMetrics");
        StringBuilder b = new StringBuilder();
        // Lines layout[3] up to layout[4] are the page's lines; each layout[16 + line] packs start
        // << 16 and a length, e.g. 12 << 16 | 30 gives characters 12 to 41.
        for (int line = layout[3]; line < layout[4]; line++) {
            int v = layout[16 + line];
            b.append(text, v >>> 16, v & 0x7FFF).append('\n');
        }
        return b.toString();
    }

    private static int indexStartingWith(List<String> pages, String start, int from) {
        for (int i = from; i < pages.size(); i++)
            if (pages.get(i).startsWith(start))
                return i;
        return -1;
    }

    /** Text id's words with the colour markers taken out. */
    private static String plain(int id) throws Exception {
        // Only a ^ followed by one digit is taken out.
        return new String((char[]) Array.get(game.get("stringLines"), id)).replaceAll("\\^[0-9]", "");
    }

    private static int colour(int index) throws Exception {
        return game.getInt("colorTable", index);
    }

    /** The colour formatMarkup gives the character at position (runs: start << 16 | length, colour). */
    private static int colourAt(int[] runs, int position) {
        // Runs come in pairs; the first run holding the position gives its colour, e.g. 5 << 16 |
        // 10 covers positions 5 to 14.
        for (int i = 0; i < runs.length; i += 2) {
            int start = runs[i] >>> 16;
            if (position >= start && position < start + (runs[i] & 0xFFFF))
                return runs[i + 1];
        }
        throw new AssertionError("no colour run at " + position);
    }
}
