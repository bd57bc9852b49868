/*
 * Walks a fresh launch through the intro, loading and the sound prompt, where sound starts off;
 * the left soft key turns it on, starts track 0 and shows the title, and FIRE then opens the main
 * menu once MainCanvas.cursor has reached 8.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashScreensLoadingAndSoundQuestionLeadToTheMenu() {
        GameHarness.launch();
        GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_INTRO_1, 100);
        GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_LOADING, 100);
        GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_SOUND_PROMPT, 100);
        assertFalse(MainCanvas.soundOn);

        GameHarness.press(GameHarness.LEFT_SOFT);
        assertTrue(MainCanvas.soundOn);
        assertEquals(Player.STARTED, GameHarness.track(0).getState());
        assertEquals(MainCanvas.STATE_TITLE, MainCanvas.currentState);

        GameHarness.frames(10);
        GameHarness.waitFor(() -> MainCanvas.cursor >= 8, 20);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState);
    }
}
