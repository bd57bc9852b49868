import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Each test starts from the main menu and sets the stage directly, so tests do not depend on each
 * other's order.
 */
public class DialogTest {
    @Test
    public void newGameShowsStageZeroHintAndZeroGoesToLoading() {
        GameHarness.toMainMenu();
        MenuTest.choose(1);
        assertEquals(MainCanvas.STATE_STAGE_SCRIPT, MainCanvas.currentState);
        assertEquals(0, MainCanvas.instance.gameState.stageId);
        // The stage-zero hint does not advance on its own; after three frames it still waits for a
        // key.
        GameHarness.frames(3);
        assertEquals(MainCanvas.STATE_STAGE_SCRIPT, MainCanvas.currentState);
        GameHarness.press(MainCanvas.KEY_0);
        assertEquals(MainCanvas.STATE_STAGE_LOADING, MainCanvas.currentState);
    }

    @Test
    public void scriptTextRevealsTurnsPagesAndCanBeSkipped() {
        GameHarness.toMainMenu();
        GameHarness.run(() -> {
            MainCanvas.instance.gameState.stageId = 1;
            MainCanvas.setState(MainCanvas.STATE_STAGE_SCRIPT);
        });
        GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_STAGE_DIALOG, 5);
        assertEquals(0, MainCanvas.currentDialog);
        GameHarness.frames(6);
        int shown = MainCanvas.textReveal;
        // Text appears a few characters per frame, so mid-reveal it is above zero and below the
        // full 22.
        assertTrue(shown > 0 && shown < 22);
        GameHarness.frames(2);
        assertTrue(MainCanvas.textReveal > shown);

        // dialog 0 is long: 5 shows both lines, then turns to the next two
        GameHarness.press(MainCanvas.KEY_5);
        assertEquals(0, MainCanvas.textPage);
        assertEquals(22, MainCanvas.textReveal);
        // The page index counts lines, so turning a page moves it from 0 to 2.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(2, MainCanvas.textPage);
        GameHarness.waitFor(() -> MainCanvas.textReveal > 0, 5);
        // Each 5 either completes the reveal or turns the page, until dialog 0 runs out.
        while (MainCanvas.currentDialog == 0) {
            GameHarness.press(MainCanvas.KEY_5);
        }
        assertEquals(1, MainCanvas.currentDialog);
        assertEquals(MainCanvas.STATE_STAGE_DIALOG, MainCanvas.currentState);

        // 0 skips the rest of the script at once.
        GameHarness.press(MainCanvas.KEY_0);
        assertEquals(MainCanvas.STATE_STAGE_LOADING, MainCanvas.currentState);
        // as at the script's end, the next dialog is a stage's own
        assertFalse(MainCanvas.instance.inDialog);
        assertEquals(0, MainCanvas.instance.dialogIndex);
    }

    @Test
    public void skippingTheClosingDialogReturnsToTheMenu() {
        GameHarness.toMainMenu();
        GameHarness.run(() -> {
            MainCanvas.instance.gameState.stageId = 18;
            MainCanvas.setState(MainCanvas.STATE_STAGE_SCRIPT);
        });
        GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_STAGE_DIALOG, 5);
        // Skipping the last stage's dialog ends the game and goes back to the menu.
        GameHarness.press(MainCanvas.KEY_0);
        GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_MAIN_MENU, 20);
    }
}
