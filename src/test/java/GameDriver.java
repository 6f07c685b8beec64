import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in headless MicroEmulator behind the check, presses keys and reads GameCanvas by reflection. */
public final class GameDriver {
    /**
     * UP to FIRE, STAR and POUND are the MIDP Canvas codes of keys 2, 6, 8, 4, 5, * and #; the
     * soft keys use negative codes.
     */
    public static final int UP = 50, RIGHT = 54, DOWN = 56, LEFT = 52, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;

    private final Class<?> canvas;
    /** The texts of the message boxes drive met, in order. */
    public final List<String> shown = new ArrayList<String>();

    private GameDriver(Class<?> canvas) {
        this.canvas = canvas;
    }

    /** Starts TestMidlet (or the descriptor given) with record stores in memory or in files. */
    public static GameDriver start(boolean memoryRms, String target) throws Exception {
        // Headless.main returns before the MIDlet is up; the loop below waits for it.
        Headless.main(memoryRms ? new String[] {"--rms", "memory", target} : new String[] {"--rms", "file", target});
        long end = System.currentTimeMillis() + 20000;
        // Until a subclass of MIDlet is current, the game's own MIDlet is not yet running.
        while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet().getClass() == MIDlet.class) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("MIDlet did not start");
            Thread.sleep(20);
        }
        // GameCanvas is loaded through the MIDlet's class loader, because a class of that name on
        // the test class path would be a different class with statics of its own.
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return new GameDriver(Class.forName("GameCanvas", true, loader));
    }

    public static GameDriver start() throws Exception {
        return start(true, "TestMidlet");
    }

    /** Starts TestMidlet with record stores in files, kept by MicroEmulator under the user.home given. */
    public static GameDriver startWithFileStores(File home) throws Exception {
        // Set before start, so the file stores are opened under this home.
        System.setProperty("user.home", home.getPath());
        return start(false, "TestMidlet");
    }

    /** The boot's sound question answered yes (fire, the first choice) or no (right soft key); then the main menu. */
    public GameDriver bootToMainMenu(boolean soundOn) throws Exception {
        waitSoundQuestion();
        press(soundOn ? FIRE : SOFT_RIGHT);
        waitMainMenu();
        return this;
    }

    public Object get(String name) throws Exception {
        Field f = canvas.getDeclaredField(name);
        f.setAccessible(true);
        // Static fields only: the instance passed is null.
        return f.get(null);
    }

    public int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public int getInt(String name, int index) throws Exception {
        // One element of a static array field, of any numeric element type.
        return ((Number) Array.get(get(name), index)).intValue();
    }

    public void set(String name, Object value) throws Exception {
        Field f = canvas.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = canvas.getDeclaredMethod(name, types);
        m.setAccessible(true);
        // A static method, found by its exact parameter types.
        return m.invoke(null, args);
    }

    public int state() throws Exception {
        return getInt("gameState");
    }

    /** A text of "/t". */
    public String text(int id) throws Exception {
        return new String((char[]) Array.get(get("stringLines"), id));
    }

    /** The menu engine's item ids, while a menu (state 2) is up. */
    public int focusedItem() throws Exception {
        // dataIndex is the slot of the focused item in dataShorts.
        return Array.getShort(get("dataShorts"), getInt("dataIndex"));
    }

    public void press(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        // Each pause gives the game loop time to see the key going down and coming up as separate
        // events.
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(120);
    }

    public void hold(int code, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        // For input that depends on how long a key is held down.
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(60);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            // Polled every 25 ms; the timeout error names the state the game was in.
            Thread.sleep(25);
        }
    }

    public void waitState(final int state, long millis) throws Exception {
        waitFor("state " + state, millis, new Check() {
            public boolean ok() throws Exception {
                return state() == state;
            }
        });
    }

    /** Waits for a menu (state 2) whose focused item has the given id, pressing down until it is focused. */
    public void choose(final int itemId) throws Exception {
        waitState(2, 15000);
        // At most 20 downs before the item counts as missing.
        for (int i = 0; i < 20 && focusedItem() != itemId; i++)
            press(DOWN);
        if (focusedItem() != itemId)
            throw new AssertionError("menu item " + itemId + " not found");
        press(FIRE);
    }

    /** The sound question at boot: a yes/no question (state 2, menuStyle 3). */
    public void waitSoundQuestion() throws Exception {
        waitFor("the sound question", 30000, () -> state() == 2 && getInt("menuStyle") == 3);
    }

    public void waitMainMenu() throws Exception {
        waitFor("the main menu", 30000, this::isMainMenu);
    }

    /** The main menu (the pause menu is the main menu with Continue) with no box, record list or name editor over it. */
    public boolean isMainMenu() throws Exception {
        // A dataStart of 8 or more tells it apart from shorter menus; listingOpen and subState 0
        // rule out a list or box over it.
        return state() == 2 && getInt("menuStyle") == 0 && getInt("dataStart") >= 8 && !(Boolean) get("listingOpen") && getInt("subState") == 0;
    }

    /** Leaves what a test that failed half way may have left up (a round, a sub-menu, the pause screen) for the main menu. */
    public void backToMainMenu() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!isMainMenu()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no way back to the main menu (state " + state() + ")");
            // Fire in state 3, back in any other state.
            press(state() == 3 ? FIRE : SOFT_RIGHT);
            Thread.sleep(300);
        }
    }

    /** The ids of the menu's items, separated by spaces. */
    public String items() throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < getInt("dataStart"); i++)
            b.append(i > 0 ? " " : "").append(Array.getShort(get("dataShorts"), i));
        return b.toString();
    }

    public boolean hasItem(int id) throws Exception {
        // Padded with spaces so that id 2 does not match inside 20 or -2.
        return (" " + items() + " ").contains(" " + id + " ");
    }

    /** Entry i of the four record tables (ten each): name, then both parts. */
    public String entry(int i) throws Exception {
        return new String((char[]) Array.get(get("recordNames"), i)) + " " + getInt("recordScoresA", i) + " " + getInt("recordScoresB", i);
    }

    public String tables() throws Exception {
        StringBuilder b = new StringBuilder();
        // 40 entries: four tables of ten.
        for (int i = 0; i < 40; i++)
            b.append(entry(i)).append('\n');
        return b.toString();
    }

    /** The saved game as saveSettings writes it: players, event, player, then each player's totals; null if none. */
    public static int[] savedGame() throws Exception {
        RecordStore store;
        try {
            // With false, a missing store is not created, and any failure to open counts as no
            // saved game.
            store = RecordStore.openRecordStore("gamegdd", false);
        } catch (Exception e) {
            return null;
        }
        try {
            // The record added last; getRecord throws if that one was deleted.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
            // Byte, byte, byte, then a short pair per player, all read signed: one player gives
            // five ints, such as {1, 0, -1, 0, 0}.
            int players = in.readByte();
            int[] saved = new int[3 + 2 * players];
            saved[0] = players;
            saved[1] = in.readByte();
            saved[2] = in.readByte();
            for (int i = 3; i < saved.length; i++)
                saved[i] = in.readShort();
            return saved;
        } finally {
            // Closed even when reading fails.
            store.closeRecordStore();
        }
    }

    /** Waits for a yes/no question (menuStyle 3) that asks text textId. */
    public void waitQuestion(final int textId) throws Exception {
        // The text is read once, before the wait.
        final String text = text(textId);
        waitFor("question " + textId, 15000, () -> state() == 2 && getInt("menuStyle") == 3
                && get("messageText") != null && text.equals(new String((char[]) get("messageText"))));
    }

    /** The pause key in a state that takes it (fire closes the event's title first), until the main menu is up. */
    public void pauseInPlay() throws Exception {
        waitFor("the pause menu", 60000, () -> {
            int state = state();
            // The pause menu passes isMainMenu, so reaching it ends the wait.
            if (isMainMenu())
                return true;
            if (state == 2 && getInt("subState") == 1)
                press(FIRE);
            else if (state >= 9 && state <= 29 && state != 15 && state != 18 && state != 23 && state != 25)
                press(SOFT_RIGHT);
            return false;
        });
    }

    /**
     * Plays on as a player who just keeps pressing fire: every 400 ms in play and in the results,
     * on each message box (whose text is kept in shown), on the offered name; record lists are
     * left with back. Returns as soon as until holds.
     */
    public void drive(String what, long millis, Check until) throws Exception {
        long end = System.currentTimeMillis() + millis;
        long lastPress = 0;
        while (true) {
            // The state is read before until is asked, so no key goes to the state until waits for.
            int state = state();
            if (until.ok())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            // Questions (menuStyle 3) are never answered here, so drive picks neither yes nor no.
            if (state == 2 && getInt("subState") == 1 && getInt("menuStyle") != 3) {
                Object text = get("messageText");
                if (text != null) {
                    shown.add(new String((char[]) text));
                    press(FIRE);
                    // The box closes on the key; wait so its text is not taken twice.
                    waitFor("the message box to close", 10000, () -> get("messageText") != text || state() != 2);
                }
            } else if (state == 2 && getInt("subState") == 2) {
                press(FIRE);
                Thread.sleep(300);
            } else if (state == 2 && (Boolean) get("listingOpen")) {
                press(SOFT_RIGHT);
                Thread.sleep(300);
            } else if (state != 2 && state != 5 && state != 6 && state != 34 && System.currentTimeMillis() - lastPress > 400) {
                press(FIRE);
                lastPress = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    public static void deleteTree(File f) {
        // listFiles is null for a file or a missing path; children are deleted first, since a
        // directory is only deleted once it is empty.
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteTree(c);
        f.delete();
    }

    /** Waits for a menu (state 2) with the given item focused. */
    public void waitFocused(final int id) throws Exception {
        // dataShorts is checked first, since focusedItem reads it as an array.
        waitFor("menu item " + id, 15000, () -> state() == 2 && get("dataShorts") != null && focusedItem() == id);
    }

    // Training, TMC, up to its intro pan (state 9 once its status text is gone and the pan has
    // started); a paused round makes the game ask first: yes.
    public void startTmc() throws Exception {
        final long started = System.currentTimeMillis();
        choose(27);
        waitFocused(-18);
        choose(-8);
        waitFor("TMC", 30000, () -> {
            if (state() == 2 && getInt("menuStyle") == 3)
                press(FIRE);
            // timers[4] at or after the start time marks a pan begun by this call, not one left
            // from before.
            return state() == 9 && Array.getLong(get("timers"), 4) >= started;
        });
    }

    // Fire skips the intro pan (9) and fills the meter (10): the tapping meter, state 11.
    public void toTheMeter() throws Exception {
        waitFor("the meter", 20000, () -> {
            if (state() == 9 || state() == 10)
                press(FIRE);
            return state() == 11;
        });
    }

    // The players MicroEmulator's Manager made (MIDletBridge.addMediaPlayer) and no close removed.
    public static List<Object> players() throws Exception {
        Field field = MIDletBridge.class.getDeclaredField("players");
        field.setAccessible(true);
        List<?> list = (List<?>) field.get(null);
        // The list changes as the game makes and closes players; a copy that meets a change is
        // tried again.
        while (true) {
            try {
                return new ArrayList<Object>(list);
            } catch (ConcurrentModificationException e) {
                Thread.sleep(5);
            }
        }
    }

    public interface Scenario {
        void run() throws Exception;
    }

    /** A scenario's main, for runInOwnJvm: prints SCENARIO PASSED, or SCENARIO FAILED and the trace, and exits. */
    public static void runScenario(Scenario scenario) {
        try {
            scenario.run();
            System.out.println("SCENARIO PASSED");
            // exit also ends the emulator's threads; runInOwnJvm reads the printed line, not the
            // exit code.
            System.exit(0);
        } catch (Throwable t) {
            System.out.println("SCENARIO FAILED");
            t.printStackTrace(System.out);
            System.exit(1);
        }
    }

    /**
     * Runs the class's main with the scenario in a JVM of its own (JVM options first), its output in
     * the log; fails unless the scenario printed SCENARIO PASSED.
     */
    public static void runInOwnJvm(String mainClass, String scenario, File log, String... options) throws Exception {
        // Surefire's own test class path is used first, and java.class.path outside Surefire.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(Arrays.asList(options));
        command.addAll(Arrays.asList("-cp", classPath, mainClass, scenario));
        // Errors and output go to the same log.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        if (!process.waitFor(200, TimeUnit.SECONDS)) {
            // A run past 200 s is killed; its log then lacks SCENARIO PASSED and the scenario
            // fails.
            process.destroyForcibly();
        }
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // On failure the message starts at the marker, so the printed trace follows it.
        int failed = text.indexOf("SCENARIO FAILED");
        if (!text.contains("SCENARIO PASSED"))
            throw new AssertionError(scenario + ": " + (failed >= 0 ? text.substring(failed) : "no result, see " + log));
    }
}
