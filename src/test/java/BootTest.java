import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Boot behind the check: logos, the sound question, then the main menu, moved and opened. */
public class BootTest {
    @Test
    public void bootAsksForSoundThenShowsTheMainMenu() throws Exception {
        // State 5's yes/no question: fire takes the first choice, yes.
        GameDriver game = GameDriver.start().bootToMainMenu(true);
        assertTrue((Boolean) game.get("soundEnabled"));
        // New game, Training, Multiplayer, Options, Records, Help, About, Exit; no saved game, no URL.
        assertEquals(8, game.getInt("dataStart"));
        // Focus starts on item 20; one down reaches 27 and one up comes back to 20.
        assertEquals(20, game.focusedItem());
        game.press(GameDriver.DOWN);
        assertEquals(27, game.focusedItem());
        game.press(GameDriver.UP);
        assertEquals(20, game.focusedItem());
        // Help opens its text box over the menu.
        game.choose(18);
        // The box comes up only after the key is handled, so it is waited for: still state 2, now
        // with subState 1.
        game.waitFor("the help text", 10000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2 && game.getInt("subState") == 1;
            }
        });
    }
}
