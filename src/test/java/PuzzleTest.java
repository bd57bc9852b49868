/*
 * Drives one puzzle stage through GameHarness: stage 7 loads and shuffles, the right soft key
 * toggles the picture view and back, then scene.board is overwritten with a near-solved layout to
 * test one slide, a KEY_0 reshuffle and a winning move that leads on to stage 8.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PuzzleTest {
    static final byte SHUFFLING = 28, PLAYING = 27, SOLVED = 33, VIEW = 34;

    @Test
    public void shuffledPictureIsPlayedViewedReshuffledAndSolved() {
        GameHarness.toMainMenu();
        final StageScene scene = MainCanvas.instance.gameState;
        GameHarness.run(() -> {
            scene.stageId = 7;
            MainCanvas.setState(MainCanvas.STATE_STAGE_LOADING);
        });
        GameHarness.waitFor(() -> MainCanvas.currentState == SHUFFLING, 150);
        GameHarness.waitFor(() -> MainCanvas.currentState == PLAYING, 200);
        assertFalse(solved(scene.board));

        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(VIEW, MainCanvas.currentState);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(PLAYING, MainCanvas.currentState);

        GameHarness.run(() -> scene.board = new short[][] { { 1, 0, 2 }, { 3, 4, 5 }, { 6, 7, 8 } });
        GameHarness.press(MainCanvas.KEY_4);
        // With the blank (0) at row 0, column 1, KEY_4 slides tile 2 left into it, so the blank
        // ends at column 2.
        assertArrayEquals(new short[] { 1, 2, 0 }, scene.board[0]);
        GameHarness.press(MainCanvas.KEY_0);
        GameHarness.waitFor(() -> MainCanvas.currentState == PLAYING, 200);
        assertFalse(solved(scene.board));

        GameHarness.run(() -> scene.board = new short[][] { { 1, 0, 2 }, { 3, 4, 5 }, { 6, 7, 8 } });
        // From the same layout, RIGHT slides tile 1 into the blank, leaving 0 to 8 in reading
        // order, which counts as solved.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.waitFor(() -> MainCanvas.currentState == SOLVED, 3);
        GameHarness.press(MainCanvas.KEY_5);
        assertEquals(SOLVED, MainCanvas.currentState);
        GameHarness.waitFor(() -> MainCanvas.cursor >= 8, 10);
        GameHarness.press(MainCanvas.KEY_5);
        GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_STAGE_DIALOG, 60);
        assertEquals(8, scene.stageId);
    }

    /**
     * Cell i sits at row i/3, column i%3 and must hold i, so i=5 checks board[1][2] and the blank
     * 0 belongs top-left.
     */
    static boolean solved(short[][] board) {
        for (int i = 0; i < 9; i++) {
            if (board[i / 3][i % 3] != i) {
                return false;
            }
        }
        return true;
    }
}
