import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest {

    @Before
    public void toMainMenu() {
        Phone.toMenu();
        // The high score is cleared before each test, so any score checked has been saved by that
        // test.
        Phone.act(() -> GameScreen.highScore = 0);
    }

    /**
     * Record 1 of "userdata": bytes 0-4 hold the score's five digits, byte 5 the sound flag. With
     * false, a store that does not exist throws instead of being made.
     */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("userdata", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static void open(int item) {
        // Sets the item directly, then selects it with left soft.
        Phone.act(() -> GameScreen.menuIndex = item);
        Phone.press(-6);
    }

    // job 3: up/left and down/right cycle the six items, select opens one
    @Test
    public void arrowsCycleTheSixItemsAndSelectOpensOne() {
        // Up from item 0 wraps to the last item, 5.
        Phone.press(-1);
        assertEquals(5, GameScreen.menuIndex);
        Phone.press(-4);
        assertEquals(0, GameScreen.menuIndex);
        // 56 and 54 are keys 8 and 6, moving like down and right: 0, 1, 0, 1, 2, 3.
        Phone.press(56);
        Phone.press(-3);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(54);
        assertEquals(3, GameScreen.menuIndex);
        // Key 5 selects, like the soft key.
        Phone.press(53);
        assertEquals(GameScreen.STATE_HELP, GameScreen.state);
    }

    // job 4: menu item 2 turns the music off and on, and saves the setting
    @Test
    public void soundItemTogglesAndSavesTheSetting() throws Exception {
        // Item 1 is the sound switch.
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(0, GameScreen.soundOn);
        assertEquals(0, record()[5]);
        Phone.press(-5);
        assertEquals(1, GameScreen.soundOn);
        assertEquals(1, record()[5]);
    }

    // job 5: a better score is shown, saved as five digits and read back at the next start
    @Test
    public void betterScoreIsSavedAndReadBack() throws Exception {
        Phone.act(() -> Player.score = 12345);
        open(2);
        assertEquals(GameScreen.STATE_SCORE, GameScreen.state);
        // 12345 is saved digit by digit, then the sound flag 1.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 1}, record());
        Phone.press(-7);
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.state);
        // Set outside act, since loadSettings then runs on this thread.
        GameScreen.highScore = 0;
        GameScreen.loadSettings();
        assertEquals(12345, GameScreen.highScore);
    }

    // the record keeps at most 99999 and the sound flag; a lower score leaves it alone
    @Test
    public void recordCapsTheScoreAndKeepsTheSoundFlag() throws Exception {
        // 123456 is over five digits and is saved as 99999.
        Phone.act(() -> Player.score = 123456);
        open(2);
        Phone.press(-7);
        // 500 is below the saved score, so the record keeps 99999.
        Phone.act(() -> Player.score = 500);
        open(2);
        Phone.press(-7);
        // Turning the sound off rewrites the record: the flag becomes 0, the score stays.
        open(1);
        assertArrayEquals(new byte[] {9, 9, 9, 9, 9, 0}, record());
        GameScreen.loadSettings();
        assertEquals(99999, GameScreen.highScore);
        assertEquals(0, GameScreen.soundOn);
        open(1); // the sound back on for the other tests
    }

    // job 6: help and about turn five lines a page, not past the last; right soft goes back
    @Test
    public void helpAndAboutTurnFiveLinesAPage() {
        open(3);
        Phone.press(-2);
        assertEquals(5, GameScreen.scrollOffset);
        // Key 6 turns a page on to 10, up turns it back to 5, key 4 back to 0.
        Phone.press(54);
        Phone.press(-1);
        assertEquals(5, GameScreen.scrollOffset);
        Phone.press(52);
        assertEquals(0, GameScreen.scrollOffset);
        Phone.press(-7);
        open(4);
        Phone.press(-2);
        // The second down does nothing: 5 is the about text's last page.
        Phone.press(-2);
        assertEquals(5, GameScreen.scrollOffset);
        Phone.press(-7);
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.state);
    }
}
