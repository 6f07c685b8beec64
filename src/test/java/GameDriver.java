import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in headless MicroEmulator behind the check, presses keys and reads GameCanvas by reflection. */
public final class GameDriver {
    public static final int UP = 50, RIGHT = 54, DOWN = 56, LEFT = 52, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;

    private final Class<?> canvas;

    private GameDriver(Class<?> canvas) {
        this.canvas = canvas;
    }

    /** Starts TestMidlet (or the descriptor given) with record stores in memory or in files. */
    public static GameDriver start(boolean memoryRms, String target) throws Exception {
        Headless.main(memoryRms ? new String[] {"--rms", "memory", target} : new String[] {"--rms", "file", target});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet().getClass() == MIDlet.class) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("MIDlet did not start");
            Thread.sleep(20);
        }
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return new GameDriver(Class.forName("GameCanvas", true, loader));
    }

    public static GameDriver start() throws Exception {
        return start(true, "TestMidlet");
    }

    public Object get(String name) throws Exception {
        Field f = canvas.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public int getInt(String name, int index) throws Exception {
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
        return m.invoke(null, args);
    }

    public int state() throws Exception {
        return getInt("gameState");
    }

    /** The menu engine's item ids, while a menu (state 2) is up. */
    public int focusedItem() throws Exception {
        return Array.getShort(get("dataShorts"), getInt("dataIndex"));
    }

    public void press(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(120);
    }

    public void hold(int code, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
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
        for (int i = 0; i < 20 && focusedItem() != itemId; i++)
            press(DOWN);
        if (focusedItem() != itemId)
            throw new AssertionError("menu item " + itemId + " not found");
        press(FIRE);
    }
}
