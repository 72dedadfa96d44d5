import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

// Runs the game in MicroEmulator's headless host and plays it as a player would
class Phone {
    static MIDlet midlet;
    static GameScreen screen;

    // the host starts GameMIDlet (once a JVM); the game is then on its start screen
    static void launch() {
        // The game is launched once and shared by all tests in the JVM; later calls return at
        // once.
        if (screen != null) return;
        Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        midlet = MIDletBridge.getCurrentMIDlet();
        // The display may have no screen yet just after the MIDlet appears.
        waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    // types a bonus code on the start screen (the next start, if the game has started), waits until it has started
    static void start(String code) {
        launch();
        // Once past the start screen, that screen is set up again by hand so another code can be
        // typed.
        if (GameScreen.state != GameScreen.STATE_PASSWORD) {
            waitStarted();
            act(() -> {
                screen.passwordInput = "";
                screen.splashImage = screen.loadImage("/logo/china_mobile.png");
                screen.stateTimer = 0;
                // Each digit below waits for lastKeyCode to be -50, so the game takes one key
                // before the next is sent.
                GameScreen.lastKeyCode = -50;
                GameScreen.state = GameScreen.STATE_PASSWORD;
            });
        }
        for (int i = 0; i < code.length(); i++) {
            // The digit's char code is its keypad key code: '2' is 50, '8' is 56.
            int key = code.charAt(i);
            waitFor(() -> GameScreen.lastKeyCode == -50);
            act(() -> screen.keyPressed(key));
        }
        waitStarted();
    }

    static void waitStarted() {
        waitFor(() -> GameScreen.state != GameScreen.STATE_PASSWORD && GameScreen.state != GameScreen.STATE_SPLASH
                && GameScreen.state != GameScreen.STATE_INTRO);
    }

    // the main menu, wherever the game was
    static void toMenu() {
        launch();
        waitStarted();
        act(() -> {
            GameScreen.submenuIndex = -1;
            GameScreen.menuIndex = 0;
            GameScreen.state = GameScreen.STATE_MAIN_MENU;
        });
    }

    // from the main menu: start, choose the first helicopter, take off into level 1
    static void takeOff() {
        toMenu();
        press(-6);
        waitFor(() -> GameScreen.arrived);
        press(-5);
        waitFor(() -> GameScreen.engaged);
        press(-5);
        waitFor(() -> GameScreen.state == GameScreen.STATE_PLAYING);
    }

    // a key pressed and let go between two frames; returns when the next frame has taken it
    static void press(int key) {
        // Press and release land between the same two frames; the frame after them handles the
        // key.
        act(() -> {
            screen.keyPressed(key);
            screen.keyReleased(key);
        });
        frames(1);
    }

    /**
     * The key stays down for count frames, as for moving.
     */
    static void hold(int key, int count) {
        act(() -> screen.keyPressed(key));
        frames(count);
        act(() -> screen.keyReleased(key));
    }

    // runs between two frames of the game's loop
    static void act(Runnable action) {
        // Waits for a frame to end, then runs the action at once, before the next frame.
        frames(1);
        action.run();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // frameEnd changes once a frame, so a change means one frame has passed.
            long last = GameScreen.frameEnd;
            waitFor(() -> GameScreen.frameEnd != last);
        }
    }

    // the boss on the stage, once it has come
    static Enemy boss() {
        for (Enemy enemy : screen.stage.enemies)
            if (enemy.deathMode == 3) return enemy;
        return null;
    }

    static void waitFor(BooleanSupplier condition) {
        // Fails after 30 seconds, polling every 2 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("the game did not get there in time");
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
