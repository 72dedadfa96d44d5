import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class ExitTest {

    // job 7: in the exit dialog right soft goes back to the menu or the pause menu, left soft quits
    @Test
    public void exitDialogGoesBackOrQuits() {
        Phone.toMenu();
        Phone.press(-1);
        Phone.press(-6);
        assertEquals(GameScreen.STATE_EXIT_DIALOG, GameScreen.state);
        Phone.press(-7);
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.state);
        Phone.takeOff();
        Phone.press(-6);
        // In the pause menu, up twice from item 0 wraps past item 4 to item 3, which opens the
        // exit dialog.
        Phone.press(-1);
        Phone.press(-1);
        Phone.press(-5);
        assertEquals(GameScreen.STATE_EXIT_DIALOG, GameScreen.state);
        Phone.press(-7);
        assertEquals(GameScreen.STATE_PAUSED, GameScreen.state);
        Phone.press(-5);
        // Sent without press(): after quitting no frame comes, so press would wait for one until
        // its timeout fails.
        Phone.act(() -> Phone.screen.keyPressed(-6));
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertNull(Phone.screen.music);
    }
}
