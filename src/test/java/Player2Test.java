import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Player2 through the real MIDlet: each test loads a stage the way the game does (state 1,
 * loading) and plays it with the phone keys.
 */
public class Player2Test {
    static StageScene scene() {
        return MainCanvas.instance.gameState;
    }

    static Player2 player() {
        return scene().players[StageScene.activePlayer];
    }

    /** Loads the stage, closes its opening dialogs and marks its scripts as done. */
    static void play(final int stage) {
        GameHarness.toMainMenu();
        GameHarness.run(() -> {
            scene().stageId = (byte) stage;
            MainCanvas.setState((byte) 1);
        });
        GameHarness.waitFor(() -> MainCanvas.currentState == 7 || MainCanvas.currentState == 10, 600);
        closeDialogs();
        GameHarness.run(() -> {
            for (int i = 0; i < StageScene.stageFlags.length; i++) {
                StageScene.stageFlags[i] = 1;
            }
        });
        GameHarness.frames(2);
    }

    static void closeDialogs() {
        GameHarness.frames(2);
        while (MainCanvas.currentState == 10 || scene().transitioning) {
            if (MainCanvas.currentState == 10) {
                GameHarness.press(MainCanvas.KEY_5);
            } else {
                GameHarness.frames(1);
            }
        }
    }

    static void placeAt(final int x, final int y) {
        GameHarness.run(() -> {
            player().width = x;
            player().height = y;
            player().setAction((byte) 13);
            Player2.hitCooldown = 10000;
        });
        GameHarness.waitFor(() -> player().kind == 5, 40);
    }

    /** Frames until the role stands again, returning the highest feet y on the way. */
    static int jumpTop() {
        int top = player().height;
        GameHarness.frames(1);
        while (player().kind != 5) {
            top = Math.min(top, player().height);
            GameHarness.frames(1);
        }
        return top;
    }

    @Test
    public void walksOnTheGroundAndStopsAtAWall() {
        play(0);
        assertEquals(264, player().height);
        GameHarness.hold(GameHarness.RIGHT);
        GameHarness.waitFor(() -> player().width >= 120, 60);
        assertEquals(1, player().kind);
        assertEquals(264, player().height);
        // the two-tile step at x 192
        GameHarness.frames(30);
        GameHarness.release(GameHarness.RIGHT);
        assertEquals(192 - player().posX, player().width);
    }

    @Test
    public void jumpClearsTwoTilesAndLandsOnTheStep() {
        play(0);
        placeAt(150, 264);
        GameHarness.hold(GameHarness.RIGHT);
        GameHarness.press(GameHarness.UP);
        int top = jumpTop();
        GameHarness.release(GameHarness.RIGHT);
        assertTrue(264 - top >= 56);
        assertEquals(216, player().height);
    }

    @Test
    public void springJumpGoesHigher() {
        play(0);
        int[] spring = MapCanvas.triggers[0];
        placeAt(spring[0] + 2, spring[1] - 60);
        assertEquals(spring[1] - 30, player().height);
        GameHarness.press(GameHarness.UP);
        int top = jumpTop();
        assertTrue(spring[1] - 30 - top >= 120);
    }

    @Test
    public void walkingIntoTheSpringPushesIt() {
        play(0);
        int[] spring = MapCanvas.triggers[0];
        int x = spring[0];
        placeAt(x - 40, spring[1]);
        GameHarness.hold(GameHarness.RIGHT);
        GameHarness.frames(12);
        GameHarness.release(GameHarness.RIGHT);
        assertTrue(spring[0] > x);
        assertEquals(spring[0] + 1, player().width + player().posX);
    }

    @Test
    public void secondJumpOfTheWitchGirlReachesHigher() {
        play(2);
        GameHarness.press(MainCanvas.KEY_STAR);
        GameHarness.frames(8);
        assertEquals(1, player().roleId);
        int ground = player().height;
        GameHarness.press(GameHarness.UP);
        GameHarness.frames(8);
        GameHarness.press(GameHarness.UP);
        assertTrue(ground - jumpTop() >= 96);
    }

    @Test
    public void airCannonFiresOneShellAtATime() {
        play(0);
        GameHarness.run(() -> player().skill = 1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        int shells = 0;
        for (int i = 0; i < Player2.pendingEffects.size(); i++) {
            if (((int[]) Player2.pendingEffects.elementAt(i))[2] == 99) {
                shells++;
            }
        }
        assertEquals(1, shells);
    }

    @Test
    public void zeroCyclesTheItems() {
        play(0);
        GameHarness.run(() -> player().skill = 2);
        assertEquals(0, scene().rowIndex);
        GameHarness.press(MainCanvas.KEY_0);
        assertEquals(1, scene().rowIndex);
        GameHarness.press(MainCanvas.KEY_0);
        assertEquals(0, scene().rowIndex);
    }

    @Test
    public void snowCloudBaseLobsTheShotWhenFiveIsReleased() {
        play(0);
        GameHarness.run(() -> {
            player().skill = 2;
            scene().rowIndex = 1;
        });
        GameHarness.hold(GameHarness.FIRE);
        GameHarness.frames(4);
        assertEquals(10, player().kind);
        assertTrue(Player2.aimLocked);
        GameHarness.release(GameHarness.FIRE);
        GameHarness.frames(1);
        assertEquals(0, StageScene.projectile[2]);
        GameHarness.waitFor(() -> StageScene.projectile[2] == 1, 40);
    }

    @Test
    public void fallingOnAMonsterStompsIt() {
        play(0);
        final Enemy e = scene().enemies[0];
        GameHarness.run(() -> {
            player().width = e.width;
            player().height = e.height - 60;
        });
        GameHarness.waitFor(() -> player().kind == 12, 30);
        assertEquals(4, player().hp);
    }

    @Test
    public void losingALifeRespawnsAndTheLastOneEndsTheStage() {
        play(0);
        placeAt(700, 168);
        GameHarness.run(() -> player().hp = 0);
        GameHarness.waitFor(() -> player().kind == 7, 5);
        GameHarness.waitFor(() -> player().kind == 5, 60);
        assertEquals(4, StageScene.health);
        assertEquals(28 * 24, player().width);
        assertEquals(player().maxHp, player().hp);

        GameHarness.run(() -> {
            StageScene.health = 0;
            player().hp = 0;
        });
        GameHarness.waitFor(() -> MainCanvas.currentState == 15, 60);
        GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_UPDATE || MainCanvas.currentState == MainCanvas.STATE_MAIN_MENU, 200);
    }

    @Test
    public void levitationMovesTheCarpet() {
        play(2);
        GameHarness.press(MainCanvas.KEY_STAR);
        GameHarness.frames(8);
        final short[] carpet = scene().camera.objects[0];
        placeAt(carpet[0] + 2, carpet[1] - 30);
        GameHarness.run(() -> scene().rowIndex = 1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> carpet[3] == 7, 120);
        assertEquals(carpet[7] + carpet[5] * 4, carpet[0]);
        assertEquals(carpet[0] + 2, player().width);
        assertFalse(scene().inputLocked);
    }

    @Test
    public void topDownRoleStepsOneCellAndPushesBlocks() {
        play(13);
        assertEquals(216, player().width);
        assertEquals(216, player().height);
        GameHarness.press(GameHarness.UP);
        GameHarness.waitFor(() -> player().kind == 5, 20);
        assertEquals(192, player().height);
        // a block on the left moves on with the role
        GameHarness.run(() -> {
            short[] b = scene().camera.blocks[0];
            b[0] = 192;
            b[1] = 192;
        });
        GameHarness.press(GameHarness.LEFT);
        GameHarness.waitFor(() -> player().kind == 5, 20);
        assertEquals(192, player().width);
        assertEquals(168, scene().camera.blocks[0][0]);
        // the wall above stops it
        GameHarness.press(GameHarness.UP);
        GameHarness.frames(8);
        assertEquals(192, player().height);
    }

    @Test
    public void dartThrowerThrowsOneDartUpward() {
        play(17);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, Player2.pendingEffects.size());
        int[] dart = (int[]) Player2.pendingEffects.elementAt(0);
        assertEquals(41, dart[2]);
        assertTrue(dart[5] < 0);
    }

    @Test
    public void flyingRoleScrollsAndSteers() {
        play(5);
        int y = player().height;
        GameHarness.hold(GameHarness.DOWN);
        GameHarness.frames(5);
        GameHarness.release(GameHarness.DOWN);
        assertTrue(player().height > y);
        int x = player().width;
        GameHarness.frames(5);
        assertTrue(player().width > x);
    }
}
