import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {

    // job 1: start screen, splash, intro, then the main menu with the music on
    @Test
    public void startsThroughSplashAndIntroToTheMenu() {
        Phone.launch();
        // This holds only if this test is the first to launch the game; later tests find it past
        // these screens.
        assertEquals(GameScreen.STATE_PASSWORD, GameScreen.state);
        Phone.waitFor(() -> GameScreen.state == GameScreen.STATE_SPLASH);
        Phone.waitFor(() -> GameScreen.state == GameScreen.STATE_INTRO);
        Phone.waitFor(() -> GameScreen.state == GameScreen.STATE_MAIN_MENU);
        assertNotNull(Phone.screen.music);
        assertEquals(1, GameScreen.soundOn);
        // The player and the game screen share one stage.
        assertSame(Phone.screen.stage, Phone.screen.player.stage);
    }
}
