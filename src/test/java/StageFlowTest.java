/*
 * Plays into stage 0 from a new game and checks the in-stage menus and music: the options menu
 * with its sound and help entries, pausing by soft key or by hideNotify, and quitting to the main
 * menu; a second test breaks one track's loading and checks that the other tracks still play, stop
 * and close.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class StageFlowTest {
    /** New game from the menu, through the stage-0 hint, loading, the wipe and the banner. */
    static StageScene playStageZero() {
        GameHarness.toMainMenu();
        MenuTest.choose(1);
        GameHarness.press(MainCanvas.KEY_0);
        GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_OPENING_WIPE, 100);
        GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_GAME, 60);
        GameHarness.closeDialogs();
        return MainCanvas.instance.gameState;
    }

    @Test
    public void optionsMenuPauseAndHidingInAStage() {
        playStageZero();
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(MainCanvas.STATE_OPTIONS, MainCanvas.currentState);
        GameHarness.press(MainCanvas.KEY_5);
        assertEquals(MainCanvas.STATE_GAME, MainCanvas.currentState);

        // Options entries 1 and 2 open these states; each returns to options on the right soft
        // key, and KEY_5 closes options before the next round.
        byte[] entries = { MainCanvas.STATE_SOUND_TOGGLE, MainCanvas.STATE_HELP };
        for (int i = 0; i < entries.length; i++) {
            GameHarness.press(GameHarness.LEFT_SOFT);
            MenuTest.choose(i + 1);
            assertEquals(entries[i], MainCanvas.currentState);
            GameHarness.press(GameHarness.RIGHT_SOFT);
            assertEquals(MainCanvas.STATE_OPTIONS, MainCanvas.currentState);
            GameHarness.press(MainCanvas.KEY_5);
        }

        assertEquals(Player.STARTED, GameHarness.track(0).getState());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(MainCanvas.STATE_PAUSE, MainCanvas.currentState);
        // Pausing stops track 0, and the second right soft press resumes it.
        assertNotEquals(Player.STARTED, GameHarness.track(0).getState());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(MainCanvas.STATE_GAME, MainCanvas.currentState);
        assertEquals(Player.STARTED, GameHarness.track(0).getState());

        // hideNotify pauses the stage just as the soft key does; the right soft press after it
        // resumes play before option 3 quits.
        GameHarness.run(() -> MainCanvas.instance.hideNotify());
        assertEquals(MainCanvas.STATE_PAUSE, MainCanvas.currentState);
        GameHarness.press(GameHarness.RIGHT_SOFT);

        GameHarness.press(GameHarness.LEFT_SOFT);
        MenuTest.choose(3);
        GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_MAIN_MENU, 20);
    }

    @Test
    public void aTrackThatFailsToLoadLeavesTheOthersWorking() {
        GameHarness.toMainMenu();
        // the host has no player for this type, so track 1 fails to load
        MusicPlayer.mimeTypes[1] = "audio/x-none";
        new MusicPlayer();
        // mimeTypes is static, so the real type is put back once the broken player set has been
        // built.
        MusicPlayer.mimeTypes[1] = "audio/midi";
        MusicPlayer.play(2);
        assertEquals(Player.STARTED, GameHarness.track(2).getState());
        MusicPlayer.stopAll();
        assertNotEquals(Player.STARTED, GameHarness.track(2).getState());
        MusicPlayer.closeAll();
        // closeAll leaves the tracks closed, so a new MusicPlayer is built afterwards.
        assertEquals(Player.CLOSED, GameHarness.track(3).getState());
        new MusicPlayer();
    }
}
