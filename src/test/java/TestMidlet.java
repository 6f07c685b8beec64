import java.lang.reflect.Field;

/**
 * Test-only MIDlet. It starts the game behind the protection check: it does what the splash thread
 * does once the check has passed (raise the enable level to 1, as enable() does, then
 * initController() and resumeApp(), as startGame() does). The shipped game holds nothing like it.
 */
public class TestMidlet extends MainMidlet {
    public void startApp() {
        if (startCount == 0) {
            startCount++;
            try {
                Field level = GameCanvas.class.getDeclaredField("enableLevel");
                level.setAccessible(true);
                level.setInt(null, 1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            initController();
            resumeApp();
        } else {
            resumeController();
        }
    }
}
