/*
 * Drives the main menu with simulated key presses, starting each test from the main menu, and
 * checks MainCanvas.cursor and currentState after each press. The cursor wraps around six entries;
 * entry 2 opens the sound toggle, and entries 3 and 4 open paged screens where the cursor is the
 * page index. choose moves down to an entry and confirms it with 5.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void menu() {
        GameHarness.toMainMenu();
    }

    @Test
    public void cursorWrapsAroundTheSixEntries() {
        GameHarness.press(GameHarness.UP);
        // Up from entry 0 wraps to the last entry, 5.
        assertEquals(5, MainCanvas.cursor);
        // Key 8 acts as down, wrapping 5 back to 0.
        GameHarness.press(MainCanvas.KEY_8);
        assertEquals(0, MainCanvas.cursor);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, MainCanvas.cursor);
    }

    @Test
    public void soundSettingsToggleTheMusicAtOnce() {
        choose(2);
        assertEquals(MainCanvas.STATE_SOUND_TOGGLE, MainCanvas.currentState);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertFalse(MainCanvas.soundOn);
        // Two frames pass before the music track's state is read.
        GameHarness.frames(2);
        assertNotEquals(Player.STARTED, GameHarness.track(0).getState());
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.frames(2);
        assertTrue(MainCanvas.soundOn);
        assertEquals(Player.STARTED, GameHarness.track(0).getState());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState);
    }

    @Test
    public void helpAndAboutTurnTheirPages() {
        for (int entry = 3; entry <= 4; entry++) {
            choose(entry);
            // Each paged screen opens on page 0, and key 4 does not wrap below it.
            assertEquals(0, MainCanvas.cursor);
            GameHarness.press(MainCanvas.KEY_4);
            assertEquals(0, MainCanvas.cursor);
            GameHarness.press(GameHarness.RIGHT);
            assertEquals(1, MainCanvas.cursor);
            GameHarness.press(MainCanvas.KEY_6);
            GameHarness.press(MainCanvas.KEY_6);
            // After two more presses of 6 the test expects the last page, where a further 6 leaves
            // the cursor unchanged.
            int last = MainCanvas.cursor;
            GameHarness.press(MainCanvas.KEY_6);
            assertEquals(last, MainCanvas.cursor);
            GameHarness.press(GameHarness.LEFT);
            assertEquals(last - 1, MainCanvas.cursor);
            GameHarness.press(GameHarness.RIGHT_SOFT);
            assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState);
        }
    }

    /**
     * Counts entries down from the cursor's current place, then presses 5 to open the entry.
     */
    static void choose(int entry) {
        for (int i = 0; i < entry; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(MainCanvas.KEY_5);
    }
}
