/*
 * Chooses main-menu entry 5 and checks for STATE_EXIT, that music track 0 has stopped, and that
 * GameMIDlet.instance clears within 30 frames.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitStopsTheMusicAndEndsTheMidlet() {
        GameHarness.toMainMenu();
        MenuTest.choose(5);
        assertEquals(MainCanvas.STATE_EXIT, MainCanvas.currentState);
        assertNotEquals(Player.STARTED, GameHarness.track(0).getState());
        GameHarness.waitFor(() -> GameMIDlet.instance == null, 30);
    }
}
