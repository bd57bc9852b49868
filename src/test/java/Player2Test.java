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

    /**
     * Read anew on each call, since StageScene.activePlayer can change during a stage.
     */
    static Player2 player() {
        return scene().players[StageScene.activePlayer];
    }

    /** Loads the stage and closes its opening dialogs; the scripts further on stay armed. */
    static void load(final int stage) {
        GameHarness.loadStage(stage);
        GameHarness.closeDialogs();
    }

    /** Loads the stage, closes its opening dialogs and marks its scripts as done. */
    static void play(final int stage) {
        load(stage);
        GameHarness.run(() -> {
            for (int i = 0; i < StageScene.stageFlags.length; i++) {
                StageScene.stageFlags[i] = 1;
            }
        });
        // Two frames so the game runs with the flags set before the test plays.
        GameHarness.frames(2);
    }

    static void placeAt(final int x, final int y) {
        GameHarness.run(() -> {
            player().x = x;
            player().y = y;
            player().setAction((byte) 13);
            // A large hitCooldown keeps contact damage off while the role is moved.
            Player2.hitCooldown = 10000;
        });
        // Up to 40 frames for the role to land and stand, kind 5.
        GameHarness.waitFor(() -> player().kind == 5, 40);
    }

    /** placeAt, then waits until the view has followed the role there. */
    static void placeInView(final int x, final int y) {
        placeAt(x, y);
        int cameraX;
        // The view follows over several frames. It has settled once cameraX is the same across one
        // frame.
        do {
            cameraX = MapCanvas.cameraX;
            GameHarness.frames(1);
        } while (cameraX != MapCanvas.cameraX);
    }

    /** Arms the stage's script of this flag again, walks right into it and reads its dialogs. */
    static void walkIntoScript(final int flag) {
        // A flag of 0 arms the script again. The walk right ends once it shows as
        // scene().transitioning.
        GameHarness.run(() -> StageScene.stageFlags[flag] = 0);
        GameHarness.hold(GameHarness.RIGHT);
        GameHarness.waitFor(() -> scene().transitioning, 60);
        GameHarness.release(GameHarness.RIGHT);
        GameHarness.closeDialogs();
    }

    /** Presses the key of a jump and waits until the role stands or walks again. */
    static void jump(int key) {
        GameHarness.press(key);
        GameHarness.waitFor(() -> player().kind == 5 || player().kind == 1, 60);
    }

    /**
     * Walks right as a player would, up to x: reads the dialogs, holds 6 again after a script,
     * jumps when a wall stops the role, and stands to fire the air cannon at a monster near it.
     */
    static void walkRight(int x) {
        GameHarness.hold(GameHarness.RIGHT);
        // still counts frames in which a walking role kept the same x. The second such frame means
        // a wall, so it jumps.
        int last = -1;
        int still = 0;
        for (int i = 0; player().x < x; i++) {
            // 600 frames is the limit before the walk counts as stuck.
            assertTrue("stuck at " + player().x, i < 600);
            if (MainCanvas.currentState == MainCanvas.STATE_STAGE_DIALOG) {
                GameHarness.press(MainCanvas.KEY_5);
            } else if (!scene().transitioning) {
                int side = monsterSide();
                if (player().skill > 0 && side != 0) {
                    GameHarness.release(GameHarness.RIGHT);
                    // Turns first so the role faces the monster when it fires.
                    if (player().facingLeft != side < 0) {
                        GameHarness.press(side < 0 ? GameHarness.LEFT : GameHarness.RIGHT);
                    }
                    GameHarness.press(GameHarness.FIRE);
                } else if (!player().keys[Player2.KEY_RIGHT]) {
                    GameHarness.release(GameHarness.RIGHT);
                    GameHarness.hold(GameHarness.RIGHT);
                }
                still = player().kind == 1 && player().x == last ? still + 1 : 0;
                if (still == 2) {
                    GameHarness.press(GameHarness.UP);
                }
                last = player().x;
            }
            GameHarness.frames(1);
        }
        GameHarness.release(GameHarness.RIGHT);
    }

    /** 1 or -1 when a live monster is near on the ground the role stands on, ahead or behind; else 0. */
    static int monsterSide() {
        for (int i = 0; i < scene().enemies.length; i++) {
            Enemy e = scene().enemies[i];
            // Kind 7 is skipped: a shot-down monster has kind 7 in the tutorial test. Equal y
            // means the monster stands on the role's ground.
            if (e.kind != 7 && e.y == player().y && Math.abs(e.x - player().x) < 100 && (player().kind == 1 || player().kind == 5)) {
                return e.x > player().x ? 1 : -1;
            }
        }
        return 0;
    }

    /** Frames until the role stands again, returning the highest feet y on the way. */
    static int jumpTop() {
        int top = player().y;
        // One frame first, so the role has left kind 5 before the loop tests for it.
        GameHarness.frames(1);
        while (player().kind != 5) {
            top = Math.min(top, player().y);
            GameHarness.frames(1);
        }
        return top;
    }

    @Test
    public void walksOnTheGroundAndStopsAtAWall() {
        play(0);
        assertEquals(264, player().y);
        GameHarness.hold(GameHarness.RIGHT);
        GameHarness.waitFor(() -> player().x >= 120, 60);
        assertEquals(1, player().kind);
        assertEquals(264, player().y);
        // the two-tile step at x 192
        GameHarness.frames(30);
        GameHarness.release(GameHarness.RIGHT);
        assertEquals(192 - player().width, player().x);
    }

    @Test
    public void jumpClearsTwoTilesAndLandsOnTheStep() {
        play(0);
        placeAt(150, 264);
        GameHarness.hold(GameHarness.RIGHT);
        GameHarness.press(GameHarness.UP);
        int top = jumpTop();
        GameHarness.release(GameHarness.RIGHT);
        // A rise of 56 px clears two 24 px tiles, 48 px, and the role lands on the step at 264 -
        // 48 = 216.
        assertTrue(264 - top >= 56);
        assertEquals(216, player().y);
    }

    @Test
    public void springJumpGoesHigher() {
        play(0);
        int[] spring = MapCanvas.triggers[0];
        // Dropped 60 px above the spring, the role lands with its feet at spring[1] - 30.
        placeAt(spring[0] + 2, spring[1] - 60);
        assertEquals(spring[1] - 30, player().y);
        GameHarness.press(GameHarness.UP);
        int top = jumpTop();
        // At least 120 px, more than twice the 56 px of a plain jump.
        assertTrue(spring[1] - 30 - top >= 120);
    }

    @Test
    public void secondJumpOfTheWitchGirlReachesHigher() {
        play(2);
        // KEY_STAR changes to the witch girl, roleId 1, within 8 frames.
        GameHarness.press(MainCanvas.KEY_STAR);
        GameHarness.frames(8);
        assertEquals(1, player().roleId);
        int ground = player().y;
        GameHarness.press(GameHarness.UP);
        // The second UP comes 8 frames into the first jump, while the role is still in the air.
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
        for (int i = 0; i < Player2.shots.size(); i++) {
            // Index 2 of a shot holds its type. The test counts the type 99 shell.
            if (((int[]) Player2.shots.elementAt(i))[2] == 99) {
                shells++;
            }
        }
        assertEquals(1, shells);
    }

    @Test
    public void zeroCyclesTheItems() {
        play(0);
        GameHarness.run(() -> player().skill = 2);
        assertEquals(0, scene().selectedItem);
        // With skill 2 there are two items, so the second press of 0 wraps back to 0.
        GameHarness.press(MainCanvas.KEY_0);
        assertEquals(1, scene().selectedItem);
        GameHarness.press(MainCanvas.KEY_0);
        assertEquals(0, scene().selectedItem);
    }

    @Test
    public void snowCloudBaseLobsTheShotWhenFiveIsReleased() {
        play(0);
        GameHarness.run(() -> {
            player().skill = 2;
            scene().selectedItem = 1;
        });
        GameHarness.hold(GameHarness.FIRE);
        GameHarness.frames(4);
        // While 5 is held the role aims, kind 10, and aim is locked. Nothing is thrown until 5 is
        // released.
        assertEquals(10, player().kind);
        assertTrue(Player2.aimLocked);
        GameHarness.release(GameHarness.FIRE);
        GameHarness.frames(1);
        // projectile[2] is still 0 one frame after the release. It must turn 1 within 40 frames.
        assertEquals(0, StageScene.projectile[2]);
        GameHarness.waitFor(() -> StageScene.projectile[2] == 1, 40);
    }

    @Test
    public void fallingOnAMonsterStompsIt() {
        play(0);
        final Enemy e = scene().enemies[0];
        GameHarness.run(() -> {
            player().x = e.x;
            // 60 px above the monster, so the role falls onto it and then reaches kind 12.
            player().y = e.y - 60;
        });
        GameHarness.waitFor(() -> player().kind == 12, 30);
        assertEquals(4, player().hp);
    }

    @Test
    public void losingALifeRespawnsAndTheLastOneEndsTheStage() {
        play(0);
        // x 700 is past stage 0's checkpoint at 672 = 28 * 24 in MapsTest.POINTS. A lost life
        // brings the role back there.
        placeAt(700, 168);
        GameHarness.run(() -> player().hp = 0);
        GameHarness.waitFor(() -> player().kind == 7, 5);
        GameHarness.waitFor(() -> player().kind == 5, 60);
        assertEquals(4, StageScene.health);
        assertEquals(28 * 24, player().x);
        assertEquals(player().maxHp, player().hp);

        GameHarness.run(() -> {
            // With health 0 as well, the next loss ends the stage: state 15 first, then a return
            // to the menu.
            StageScene.health = 0;
            player().hp = 0;
        });
        GameHarness.waitFor(() -> MainCanvas.currentState == 15, 60);
        GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_RETURN_TO_MENU || MainCanvas.currentState == MainCanvas.STATE_MAIN_MENU, 200);
    }

    @Test
    public void levitationMovesTheCarpet() {
        play(2);
        GameHarness.press(MainCanvas.KEY_STAR);
        GameHarness.frames(8);
        final short[] carpet = scene().camera.objects[0];
        placeAt(carpet[0] + 2, carpet[1] - 30);
        GameHarness.run(() -> scene().selectedItem = 1);
        GameHarness.press(GameHarness.FIRE);
        // carpet[3] reaches 7 when the move ends. The carpet is then at carpet[7] + 4 * carpet[5],
        // and the role is still 2 px in from its left edge, as placed.
        GameHarness.waitFor(() -> carpet[3] == 7, 120);
        assertEquals(carpet[7] + carpet[5] * 4, carpet[0]);
        assertEquals(carpet[0] + 2, player().x);
        assertFalse(scene().inputLocked);
    }

    @Test
    public void topDownRoleStepsOneCellAndPushesBlocks() {
        play(13);
        // On stage 13 each press moves the role one 24 px cell, so one UP goes from 216 to 192.
        assertEquals(216, player().x);
        assertEquals(216, player().y);
        GameHarness.press(GameHarness.UP);
        GameHarness.waitFor(() -> player().kind == 5, 20);
        assertEquals(192, player().y);
        // a block on the left moves on with the role
        GameHarness.run(() -> {
            short[] b = scene().camera.blocks[0];
            // Puts block 0 just left of the role, so the step left pushes it from 192 to 168.
            b[0] = 192;
            b[1] = 192;
        });
        GameHarness.press(GameHarness.LEFT);
        GameHarness.waitFor(() -> player().kind == 5, 20);
        assertEquals(192, player().x);
        assertEquals(168, scene().camera.blocks[0][0]);
        // the wall above stops it
        GameHarness.press(GameHarness.UP);
        GameHarness.frames(8);
        assertEquals(192, player().y);
    }

    @Test
    public void dartThrownThroughTheShiningBeamBecomesTheBigDart() {
        play(17);
        // Fires at frame 6 of the loop so the dart is still climbing when the beam shines at frame
        // 8. The second press must not add a second dart.
        GameHarness.waitFor(() -> scene().animFrame == 6, 100);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, Player2.shots.size());
        int[] dart = (int[]) Player2.shots.elementAt(0);
        assertEquals(41, dart[2]);
        assertTrue(dart[5] < 0);
        // the beam shines from frame 8 of its loop while the dart climbs through it
        GameHarness.waitFor(() -> Player2.shots.size() == 1 && ((int[]) Player2.shots.elementAt(0))[2] == 34, 10);

        // a dart that meets the king inside the beam becomes the big dart all the same
        final Enemy king = scene().enemies[0];
        GameHarness.waitFor(() -> scene().showingEffect, 100);
        GameHarness.run(() -> {
            Player2.shots.removeAllElements();
            king.y = 175;
            // Puts a new type 41 dart at the king's middle x, 10 px above his y of 175, while the
            // effect shows.
            player().addFx(king.x + king.width / 2, 165, 41, 0, 0, 0, 7, 15, 0, 0);
        });
        GameHarness.frames(1);
        assertEquals(1, Player2.shots.size());
        assertEquals(34, ((int[]) Player2.shots.elementAt(0))[2]);
    }

    @Test
    public void flyingRoleScrollsAndSteers() {
        play(5);
        int y = player().y;
        GameHarness.hold(GameHarness.DOWN);
        // DOWN moves the role lower, and the view keeps carrying it right with no key held.
        GameHarness.frames(5);
        GameHarness.release(GameHarness.DOWN);
        assertTrue(player().y > y);
        int x = player().x;
        GameHarness.frames(5);
        assertTrue(player().x > x);
    }

    @Test
    public void iceSlidesTheRobotAndTheFourSeasonsBadgeMeltsIt() {
        play(10);
        walkIntoScript(14);
        assertEquals(3, player().skill);
        // the ice on the step ahead carries the robot across, 25, and off its end, 26
        final short[] ice = MapCanvas.monsters[scene().camera.findMonsterAt(260, 230, 6)];
        GameHarness.press(MainCanvas.KEY_3);
        GameHarness.waitFor(() -> player().kind == 25, 30);
        GameHarness.waitFor(() -> player().kind == 26, 40);
        GameHarness.waitFor(() -> player().kind == 5, 30);
        // The slide must leave the role at least two tiles, 48 px, past the ice's left x.
        assertTrue(player().x >= ice[0] + 48);
        // back down in front of it, 0 0 selects the badge and 5 melts it
        GameHarness.hold(GameHarness.LEFT);
        // y 264 is back on the lower ground, in front of the ice.
        GameHarness.waitFor(() -> player().y == 264, 60);
        GameHarness.release(GameHarness.LEFT);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(MainCanvas.KEY_0);
        GameHarness.press(MainCanvas.KEY_0);
        GameHarness.press(GameHarness.FIRE);
        // One press of 5 must set the ice's state, index 3, to 3.
        assertEquals(3, ice[3]);
    }

    @Test
    public void reflectCapeSendsTheFireballBackAtTheFireBreather() {
        play(10);
        // Starts at x 440 so the walk right meets script 15.
        placeAt(440, 240);
        walkIntoScript(15);
        assertEquals(4, player().skill);
        // on the breather's block, facing it, with the cape selected
        placeInView(900, 216);
        GameHarness.press(GameHarness.LEFT);
        for (int i = 0; i < 3; i++) {
            GameHarness.press(MainCanvas.KEY_0);
        }
        final Enemy breather = scene().enemies[3];
        assertEquals(12, breather.roleId);
        // hitCooldown back to 0, so the fireball can reach the role. Full hp afterwards shows the
        // cape, kind 27, sent it back.
        GameHarness.run(() -> Player2.hitCooldown = 0);
        GameHarness.waitFor(() -> breather.kind == 8, 100);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(27, player().kind);
        GameHarness.waitFor(() -> breather.hp == 1, 30);
        assertEquals(player().maxHp, player().hp);
    }

    @Test
    public void releaseBarrierClearsTheBarrier() {
        play(10);
        placeInView(1104, 192);
        walkIntoScript(17);
        // Script 17 passes control to player 1.
        assertEquals(1, StageScene.activePlayer);
        assertEquals(3, player().skill);
        GameHarness.press(MainCanvas.KEY_0);
        GameHarness.press(MainCanvas.KEY_0);
        final short[] barrier = MapCanvas.monsters[scene().camera.findMonsterAt(1210, 200, 8)];
        // the script's camera pan comes back first: a shot fired outside the view is gone at once
        GameHarness.waitFor(() -> player().x + 20 < MapCanvas.cameraX + MapCanvas.viewWidth, 100);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> barrier[3] == 3, 20);
        GameHarness.hold(GameHarness.RIGHT);
        // Walking a tile past the barrier's left x shows it no longer blocks.
        GameHarness.waitFor(() -> player().x > barrier[0] + 24, 40);
        GameHarness.release(GameHarness.RIGHT);
    }

    @Test
    public void transpositionMovesTheObstacleOffTheLedge() {
        play(10);
        placeInView(1992, 264);
        walkIntoScript(16);
        assertEquals(1, StageScene.activePlayer);
        assertEquals(4, player().skill);
        for (int i = 0; i < 3; i++) {
            GameHarness.press(MainCanvas.KEY_0);
        }
        // up the step under the ledge that the obstacle fills
        GameHarness.hold(GameHarness.RIGHT);
        jump(GameHarness.UP);
        GameHarness.release(GameHarness.RIGHT);
        // The two jumps climb 48 px each: 264 to 216, then up to the ledge at 168.
        assertEquals(216, player().y);
        final short[] obstacle = MapCanvas.monsters[scene().camera.findMonsterAt(2050, 150, 9)];
        // jumping up to it, 5 sends it away, and the ledge is free
        GameHarness.press(GameHarness.UP);
        // Four frames into the jump, 5 must send the obstacle away at once, state 3.
        GameHarness.frames(4);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(3, obstacle[3]);
        GameHarness.waitFor(() -> player().kind == 5, 40);
        GameHarness.hold(GameHarness.RIGHT);
        jump(GameHarness.UP);
        GameHarness.release(GameHarness.RIGHT);
        assertEquals(168, player().y);
    }

    @Test
    public void tutorialStageIsPlayedFromItsStartToItsExit() {
        load(0);
        // the spring: pushed to the wall, then stood on for the high jump onto the plateau
        walkRight(560);
        final int[] spring = MapCanvas.triggers[0];
        GameHarness.hold(GameHarness.RIGHT);
        // Pushes the spring until its x is 624.
        GameHarness.waitFor(() -> spring[0] == 624, 30);
        GameHarness.release(GameHarness.RIGHT);
        jump(MainCanvas.KEY_3);
        GameHarness.hold(GameHarness.LEFT);
        // Holds LEFT only until kind 13, then lets go so the role lands on the spring, at
        // spring[1] - 30.
        GameHarness.waitFor(() -> player().kind == 13, 20);
        GameHarness.release(GameHarness.LEFT);
        GameHarness.waitFor(() -> player().kind == 5, 20);
        assertEquals(spring[1] - 30, player().y);
        GameHarness.hold(GameHarness.RIGHT);
        GameHarness.press(GameHarness.UP);
        GameHarness.release(GameHarness.RIGHT);
        // script 1 gives the air cannon; it shoots the monsters on the way
        walkRight(712);
        GameHarness.closeDialogs();
        assertEquals(1, player().skill);
        walkRight(1296);
        // The first three monsters must all have been shot down, kind 7.
        for (int i = 0; i < 3; i++) {
            assertEquals(7, scene().enemies[i].kind);
        }
        // over the spikes, and the copter over the step, where script 2 gives the snow-cloud base
        jump(MainCanvas.KEY_3);
        walkRight(1420);
        GameHarness.hold(GameHarness.RIGHT);
        GameHarness.waitFor(() -> player().kind == 21, 10);
        GameHarness.release(GameHarness.RIGHT);
        GameHarness.hold(GameHarness.RIGHT);
        GameHarness.hold(GameHarness.UP);
        GameHarness.waitFor(() -> scene().transitioning, 60);
        GameHarness.release(GameHarness.UP);
        GameHarness.release(GameHarness.RIGHT);
        GameHarness.closeDialogs();
        assertEquals(2, player().skill);
        // its shot, lobbed level ahead, freezes the snow cloud over the pit into a foothold
        final short[] cloud = scene().camera.objects[0];
        GameHarness.press(MainCanvas.KEY_0);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> cloud[3] == 2, 20);
        jump(MainCanvas.KEY_3);
        // Landing on the frozen cloud puts the feet one tile, 24 px, above its y.
        assertEquals(cloud[1] - 24, player().y);
        jump(MainCanvas.KEY_3);
        // standing at the exit ends the stage, and stage 1 begins
        walkRight(2040);
        // The exit starts the closing wipe, then stage 1 opens with a dialog.
        GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_CLOSING_WIPE, 10);
        GameHarness.waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_STAGE_DIALOG, 100);
        assertEquals(1, scene().stageId);
    }
}
