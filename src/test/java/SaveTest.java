/*
 * Checks that a game saved with a set stage and health comes back through the main menu's FIRE
 * key: each row of saves is stored, the scene is reset to stage 0, then the save is reloaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest {
    @Test
    public void continueLoadsTheSavedStageAndAtLeastFiveLives() throws Exception {
        GameHarness.toMainMenu();
        final MainCanvas game = MainCanvas.instance;
        // Health loads as at least 5: a saved 3 comes back as 5, while a saved 7 stays 7.
        int[][] saves = { { 7, 7, 7 }, { 4, 3, 5 } }; // stage, lives saved, lives loaded
        for (int i = 0; i < saves.length; i++) {
            final int[] save = saves[i];
            GameHarness.run(() -> {
                game.gameState.stageId = (byte) save[0];
                StageScene.health = (byte) save[1];
                try {
                    game.saveGame();
                } catch (Exception e) {
                    // Rethrows the checked save failure unchecked so it can leave the lambda.
                    throw new RuntimeException(e);
                }
                game.gameState.resetState();
            });
            assertEquals(0, game.gameState.stageId);
            GameHarness.press(GameHarness.FIRE);
            assertEquals(save[0], game.gameState.stageId);
            assertEquals(save[2], StageScene.health);
            GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_STAGE_DIALOG, 5);
            GameHarness.toMainMenu();
        }
    }
}
