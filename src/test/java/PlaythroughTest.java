import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * New game played through to the ending the way MainCanvas joins the stages: each stage's script
 * or hint, loading, circle wipe, banner, the stage and its end, the square wipe that saves the next
 * stage. Only the travel through a stage is cut short: the role is put next to its end.
 */
public class PlaythroughTest {
    static StageScene scene() {
        return MainCanvas.instance.gameState;
    }

    static Player2 player() {
        return Player2Test.player();
    }

    @Test
    public void newGamePlaysEveryStageInOrderToTheEnding() {
        GameHarness.toMainMenu();
        MenuTest.choose(1);
        // Stages 0 to 17 in turn; each must end with the next stage id set.
        for (int stage = 0; stage <= 17; stage++) {
            assertEquals(stage, scene().stageId);
            enter(stage);
            finish(stage);
            GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_CLOSING_WIPE, 5);
            GameHarness.waitFor(() -> MainCanvas.currentState != MainCanvas.STATE_CLOSING_WIPE, 100);
            assertEquals(stage + 1, scene().stageId);
            // the stage-7 puzzle moves on without saving
            assertEquals(stage == 7 ? 7 : stage + 1, savedStage());
        }
        // stage 18: the closing dialog, read through, returns to the main menu
        assertEquals(MainCanvas.STATE_STAGE_SCRIPT, MainCanvas.currentState);
        EnemyTest.playUntil(() -> MainCanvas.currentState == MainCanvas.STATE_RETURN_TO_MENU, 100);
        GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_MAIN_MENU, 20);
    }

    /** From the script or hint (skipped with 0) to play, or to the puzzle of stage 7. */
    static void enter(int stage) {
        // These stages open straight into loading, with no script or hint to skip.
        boolean noScript = stage == 3 || stage == 5 || stage == 6 || stage == 9 || stage == 11 || stage == 12 || stage == 16;
        if (!noScript) {
            assertTrue(MainCanvas.currentState == MainCanvas.STATE_STAGE_SCRIPT || MainCanvas.currentState == MainCanvas.STATE_STAGE_DIALOG);
            GameHarness.press(MainCanvas.KEY_0);
        }
        assertEquals(MainCanvas.STATE_STAGE_LOADING, MainCanvas.currentState);
        if (stage == 7) {
            GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_PUZZLE_REVEAL, 100);
            GameHarness.waitFor(() -> MainCanvas.currentState == PuzzleTest.PLAYING, 200);
            return;
        }
        GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_OPENING_WIPE, 100);
        GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_STAGE_TITLE, 20);
        GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_GAME, 30);
        assertEquals(stage, scene().camera.mapIndex);
        // Only stage 17 has no tile map.
        assertEquals(stage == 17, scene().camera.tiles == null);
        // the opening script; stage 14's is the whole stage
        GameHarness.frames(2);
        // Plays until play resumes. On stage 14 the opening script runs on to the closing wipe
        // instead.
        EnemyTest.playUntil(() -> MainCanvas.currentState == MainCanvas.STATE_GAME && !scene().transitioning
                || MainCanvas.currentState == MainCanvas.STATE_CLOSING_WIPE, 600);
    }

    /** Plays the stage's end, up to its square wipe. */
    static void finish(int stage) {
        // Stages 7, 13 and 17 have no row in POINTS. They get stage 0's row, and their cases do
        // not use it.
        int[] end = MapsTest.POINTS[0];
        for (int i = 0; i < MapsTest.POINTS.length; i++) {
            if (MapsTest.POINTS[i][0] == stage) {
                end = MapsTest.POINTS[i];
            }
        }
        // The last pair in a row is the exit or boss point.
        final int x = end[end.length - 2], y = end[end.length - 1];
        switch (stage) {
        case 3: // the boss in its pit, hit with the witch girl's sword
            placeAt(x + 24, y);
            GameHarness.press(MainCanvas.KEY_STAR);
            GameHarness.frames(8);
            GameHarness.press(GameHarness.LEFT);
            strike(MainCanvas.KEY_5);
            break;
        case 12: // the boss, shot with the air cannon
            placeAt(x - 48, y);
            strike(GameHarness.FIRE);
            break;
        case 4:
        case 5:
        case 6:
        case 8:
        case 9:
            GameHarness.run(() -> {
                // Moves the view together with the role: x - 220 puts the role, at x - 64, 156 px
                // into the view.
                scene().cameraTargetX = (short) (x - 100);
                MapCanvas.cameraX = (short) (x - 220);
                player().x = x - 64;
                player().y = y - 12;
                Player2.hitCooldown = 10000;
            });
            GameHarness.hold(GameHarness.RIGHT);
            GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_CLOSING_WIPE, 20);
            GameHarness.release(GameHarness.RIGHT);
            break;
        case 7:
            // One move from solved: swapping the 1 and the 0 puts 0 to 8 in order.
            GameHarness.run(() -> scene().board = new short[][] { { 1, 0, 2 }, { 3, 4, 5 }, { 6, 7, 8 } });
            GameHarness.press(GameHarness.RIGHT);
            GameHarness.waitFor(() -> MainCanvas.currentState == PuzzleTest.SOLVED, 3);
            GameHarness.waitFor(() -> MainCanvas.cursor >= 8, 10);
            GameHarness.press(MainCanvas.KEY_5);
            break;
        case 13: // one cell below the exit (264, 96)
            GameHarness.run(() -> {
                player().x = 264;
                player().y = 120;
            });
            GameHarness.press(GameHarness.UP);
            break;
        case 14:
            break;
        case 16: // the mother's script on the way to the exit ends the stage
            placeAt(2160, 120);
            GameHarness.hold(GameHarness.RIGHT);
            GameHarness.waitFor(() -> scene().transitioning, 20);
            GameHarness.release(GameHarness.RIGHT);
            EnemyTest.playUntil(() -> MainCanvas.currentState == MainCanvas.STATE_CLOSING_WIPE, 600);
            break;
        case 17:
            throwTheBigDart();
            break;
        default:
            int top = y;
            // Climbs a tile at a time while the spot 14 px left of x and 12 px above the feet is
            // solid, so the role is placed on top.
            while (scene().camera.isSolid(x - 14, top - 12)) {
                top -= 24;
            }
            placeAt(x - 24, top);
            walkIn(x);
            GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_CLOSING_WIPE, 5);
            break;
        }
    }

    /**
     * Puts the role there with contact damage off, lets it land, and reads through any script that
     * the skipped way would have started; twice, since a script may move the role.
     */
    static void placeAt(final int x, final int y) {
        for (int i = 0; i < 2; i++) {
            GameHarness.run(() -> {
                player().x = x;
                player().y = y;
                player().setAction((byte) 13);
                Player2.hitCooldown = 10000;
            });
            EnemyTest.playUntil(() -> MainCanvas.currentState == MainCanvas.STATE_GAME && !scene().transitioning && !scene().swapping
                    && player().kind == 5, 600);
        }
    }

    /**
     * Walks into the exit box: towards it, jumping where a step blocks, turning back after an
     * overshoot; a ledge above the box is stepped off.
     */
    static void walkIn(int exitX) {
        for (int i = 0; MainCanvas.currentState == MainCanvas.STATE_GAME; i++) {
            assertTrue("exit not reached", i < 60);
            int at = player().x;
            // Between exitX - 14 and exitX + 16 no key is held.
            int key = at < exitX - 14 ? GameHarness.RIGHT : at > exitX + 16 ? GameHarness.LEFT : 0;
            GameHarness.release(GameHarness.LEFT);
            GameHarness.release(GameHarness.RIGHT);
            if (key != 0) {
                GameHarness.hold(key);
            }
            GameHarness.frames(2);
            // Holding a key while walking in place means a step is in the way, so the role jumps.
            if (key != 0 && player().x == at && player().kind == 1) {
                GameHarness.press(GameHarness.UP);
            } else if (key == 0 && MainCanvas.currentState == MainCanvas.STATE_GAME && player().kind == 5) {
                // Standing inside the band without the stage ending: a tap right steps off the
                // ledge.
                GameHarness.press(GameHarness.RIGHT);
            }
        }
        GameHarness.release(GameHarness.LEFT);
        GameHarness.release(GameHarness.RIGHT);
    }

    /** The boss down to its last hp, then hit until its defeat ends the stage. */
    static void strike(int key) {
        final Enemy boss = scene().enemies[0];
        // With hp 1 a single hit is enough. The loop then runs until the defeat leaves STATE_GAME,
        // 60 rounds at most.
        GameHarness.run(() -> boss.hp = 1);
        for (int i = 0; MainCanvas.currentState == MainCanvas.STATE_GAME; i++) {
            assertTrue("boss not defeated", i < 60);
            GameHarness.press(key);
            GameHarness.frames(4);
        }
        assertEquals(7, boss.kind);
    }

    /**
     * Stage 17: a dart thrown while the beam shows becomes the big dart. It is thrown from under
     * the point the heart will reach, behind the demon king that follows the heart.
     */
    static void throwTheBigDart() {
        final Enemy heart = scene().enemies[1];
        for (int i = 0; !scene().transitioning; i++) {
            assertTrue("the heart was not hit", i < 10);
            GameHarness.waitFor(() -> !scene().showingEffect, 80);
            // heart.x of at least 100 keeps the throw point, heart.x - 90, at x 10 or more.
            GameHarness.waitFor(() -> scene().showingEffect && heart.facingLeft && heart.x >= 100, 600);
            GameHarness.run(() -> {
                player().x = heart.x - 90;
                Player2.hitCooldown = 10000;
            });
            GameHarness.press(GameHarness.FIRE);
            GameHarness.frames(30);
        }
        assertEquals(13, scene().pendingAction);
        EnemyTest.playUntil(() -> MainCanvas.currentState == MainCanvas.STATE_CLOSING_WIPE, 200);
        assertEquals(7, heart.kind);
    }

    /** The stage id in the save record (boolean, stage, lives). */
    static int savedStage() {
        final int[] stage = new int[1];
        GameHarness.run(() -> {
            try {
                RecordStore store = RecordStore.openRecordStore("AtlantisII", false);
                // Record 1 holds the stage id at byte 1. Any failure to read it returns -1.
                stage[0] = store.getRecord(1)[1];
                store.closeRecordStore();
            } catch (Exception e) {
                stage[0] = -1;
            }
        });
        return stage[0];
    }
}
