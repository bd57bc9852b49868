/*
 * Checks enemy behaviour by driving the running game through GameHarness. Each test loads a stage
 * with Player2Test.play or GameHarness.loadStage, takes an enemy from StageScene.enemies by its
 * index, and then alternates waiting on frames with state changes that GameHarness.run applies
 * between frames. The helpers build on each other: playUntil steps frames and presses KEY_5
 * through any dialog, touch moves the player and clears Player2.hitCooldown so contact can hurt,
 * fire adds a player shot, and shot and shotHurts find an enemy shot in effects and check that it
 * lowers the player's hp.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Enemy through the real MIDlet: each test loads a stage the game's way (Player2Test.play) and
 * watches the enemies that loadEnemies built while the frames run.
 */
public class EnemyTest {
    static StageScene scene() {
        return MainCanvas.instance.gameState;
    }

    static Player2 player() {
        return Player2Test.player();
    }

    /** Runs frames, reading through any dialog, until the condition holds. */
    static void playUntil(GameHarness.Condition c, int maxFrames) {
        // The condition is tested before each step, so a condition that already holds costs no
        // frames. A dialog press counts as one iteration even though press spans two frames, so
        // maxFrames bounds iterations rather than painted frames.
        for (int i = 0; !c.holds(); i++) {
            assertTrue("not reached in " + maxFrames + " frames", i < maxFrames);
            if (MainCanvas.currentState == MainCanvas.STATE_STAGE_DIALOG) {
                GameHarness.press(MainCanvas.KEY_5);
            } else {
                GameHarness.frames(1);
            }
        }
    }

    /** Keeps the player from being hurt for a while. */
    static void spare() {
        GameHarness.run(() -> Player2.hitCooldown = 10000);
    }

    /** The first enemy shot of this type in StageScene.effects, or null. */
    static int[] shot(int type) {
        // Effects are scanned in order, so an older shot of the same type wins. Element 2 holds
        // the type, and shotHurts reads elements 0 and 1 as the shot's position.
        for (int i = 0; i < scene().effects.size(); i++) {
            int[] e = (int[]) scene().effects.elementAt(i);
            if (e[2] == type) {
                return e;
            }
        }
        return null;
    }

    /** Puts the player on (x, y) with the damage cooldown over; returns its hp before. */
    static int touch(final int x, final int y) {
        // hp is read on the test thread before the move is queued, so the value returned predates
        // any contact the move causes.
        final int hp = player().hp;
        GameHarness.run(() -> {
            player().x = x;
            player().y = y;
            Player2.hitCooldown = 0;
        });
        return hp;
    }

    /** Lets the emitter's shot of this type fly and checks that it hurts the player it meets. */
    static void shotHurts(int type, int frames) {
        playUntil(() -> shot(type) != null, frames);
        int[] s = shot(type);
        // The shot is looked up again because playUntil only proves that one existed. The player
        // goes 10 left of and 10 below the shot's stored position, and damage must show within 5
        // frames.
        int hp = touch(s[0] - 10, s[1] + 10);
        GameHarness.waitFor(() -> player().hp < hp, 5);
    }

    /** A player shot of this type (99 air cannon, 22 reflected fireball, 41/34 darts) at (x, y). */
    static void fire(final int type, final int x, final int y) {
        // Queuing through run puts the shot into effects between frames. The remaining arguments
        // are the same for every type this helper fires.
        GameHarness.run(() -> player().addFx(x, y, type, 0, 0, 0, 16, 16, 0, 0));
    }

    @Test
    public void walkerPatrolsHurtsOnContactAndFallsToTheCannon() {
        Player2Test.play(2);
        final Enemy e = scene().enemies[8];
        int x = e.x;
        GameHarness.frames(10);
        assertNotEquals(x, e.x);
        // The walker moved within 10 frames but stayed within 72 of where it started.
        assertTrue(Math.abs(e.x - e.originX) <= 72);
        int hp = touch(e.x, e.y);
        GameHarness.waitFor(() -> player().hp < hp, 5);

        // The player is moved away so that firing the cannon cannot also bring it into contact
        // with the walker.
        Player2Test.placeAt(24, 240);
        fire(99, e.x, e.y);
        // The first cannon hit leaves 1 hp, then kind becomes 4; a second hit brings kind 7.
        GameHarness.waitFor(() -> e.hp == 1, 5);
        GameHarness.waitFor(() -> e.kind == 4, 10);
        fire(99, e.x, e.y);
        GameHarness.waitFor(() -> e.kind == 7, 10);
        fire(99, e.x, e.y);
        // The third shot lands while the player stands on the walker: after 3 frames the walker's
        // hp is 0 and the player has lost nothing.
        int hp2 = touch(e.x, e.y);
        GameHarness.frames(3);
        assertEquals(0, e.hp);
        assertEquals(hp2, player().hp);
    }

    @Test
    public void stompWorksOnTheBiterButNotOnTheIceWalker() {
        Player2Test.play(10);
        final Enemy ice = scene().enemies[0];
        // The player is dropped from 60 above the ice walker with no cooldown; once the player
        // reaches kind 6 the walker must still have all 3 hp.
        GameHarness.run(() -> {
            Player2.hitCooldown = 0;
            player().x = ice.x;
            player().y = ice.y - 60;
        });
        GameHarness.waitFor(() -> player().kind == 6, 30);
        assertEquals(3, ice.hp);

        Player2Test.play(0);
        final Enemy biter = scene().enemies[0];
        // The same drop onto the stage 0 biter must bring the player to kind 12 and leave the
        // biter at 1 hp.
        GameHarness.run(() -> {
            player().x = biter.x;
            player().y = biter.y - 60;
        });
        GameHarness.waitFor(() -> player().kind == 12, 30);
        assertEquals(1, biter.hp);
    }

    @Test
    public void leaperRisesFromBelowAndSinksBack() {
        Player2Test.play(2);
        final Enemy e = scene().enemies[0];
        // The leaper first climbs more than 48 above its origin, then settles at kind 5 exactly
        // its own height below the origin.
        playUntil(() -> e.y < e.originY - 48, 60);
        playUntil(() -> e.kind == 5, 60);
        assertEquals(e.originY + e.height, e.y);
    }

    @Test
    public void chaserRacesInOnlyItsFrontHurtsAndItLeaves() {
        Player2Test.play(5);
        // Contact with the chaser before the checks would spend hp; touch clears this cooldown
        // again later.
        spare();
        final Enemy e = scene().enemies[0];
        assertEquals(18, e.kind);
        playUntil(() -> e.kind == 8, 120);
        // The chaser must be more than 40 past the camera's left edge before the contact checks.
        playUntil(() -> e.x > MapCanvas.cameraX + 40, 40);
        // Standing on the chaser's own x and y does no harm in 2 frames, while 30 to the right and
        // 12 up it hurts within 3.
        int hp = touch(e.x, e.y);
        GameHarness.frames(2);
        assertEquals(hp, player().hp);
        int hp2 = touch(e.x + 30, e.y - 12);
        GameHarness.waitFor(() -> player().hp < hp2, 3);
        // touch left the cooldown at 0, so it is raised again to let the chaser leave and return
        // to kind 18 without further hits.
        spare();
        playUntil(() -> e.kind == 18, 400);
    }

    @Test
    public void diverHarmsOnlyAfterItsWindUpAndBurstsOnContact() {
        Player2Test.play(5);
        spare();
        final Enemy e = scene().enemies[13];
        playUntil(() -> e.kind == 8, 200);
        // On reaching kind 8 the diver's timer is still below 5; contact is tested only once it
        // reaches 5, and must switch the diver to kind 7 and cost the player hp.
        assertTrue(e.timer < 5);
        playUntil(() -> e.timer >= 5, 10);
        int hp = touch(e.x, e.y);
        GameHarness.waitFor(() -> e.kind == 7, 5);
        assertTrue(player().hp < hp);
    }

    @Test
    public void shooterOfStageSixFiresItsShot() {
        Player2Test.play(6);
        spare();
        playUntil(() -> shot(25) != null, 300);
        // aimed at the player from far away, the shot keeps its speed
        final Enemy e = scene().enemies[9];
        assertTrue(Math.abs(e.x - player().x) > 100);
        // With the player more than 100 away, the shooter's speed vector has length SHOT_25 times
        // 100, within a tolerance of 100.
        assertEquals(Enemy.SHOT_25 * 100, StageScene.sqrt(e.speedX * e.speedX + e.speedY * e.speedY), 100);
        shotHurts(25, 300);
    }

    /** Swings the sword at the monster from just out of its reach, hurt this many frames ago. */
    static void swing(final Enemy e, final int cooldown) {
        GameHarness.run(() -> {
            // The player stands its own width plus 10 left of the enemy, facing right, so only the
            // swing can reach it.
            player().x = e.x - player().width - 10;
            player().y = e.y;
            player().facingLeft = false;
            Player2.hitCooldown = cooldown;
        });
        GameHarness.press(MainCanvas.KEY_5);
        GameHarness.frames(4);
    }

    @Test
    public void swordTakesOneHpASwingAndLeavesTheHurtBlinkAlone() {
        Player2Test.play(2);
        final Enemy e = scene().enemies[8];
        // The star key is pressed and given 8 frames before any swing.
        GameHarness.press(MainCanvas.KEY_STAR);
        GameHarness.frames(8);
        // A swing made 40 frames into the hurt cooldown must not reset that cooldown.
        swing(e, 40);
        assertTrue(Player2.hitCooldown > 2);
        int hp = e.hp;
        // With the cooldown at 0, one swing removes exactly one hp.
        swing(e, 0);
        assertEquals(hp - 1, e.hp);
    }

    @Test
    public void fireBreatherBreathesAndOnlyItsReflectedFireballHurtsIt() {
        Player2Test.play(10);
        final Enemy e = scene().enemies[3];
        Player2Test.placeAt(920, 216);
        // The breather's own type 22 shot hurts the player; the cannon then leaves its hp at 2,
        // and a type 22 shot placed 6 right and 6 up lowers it to 1.
        shotHurts(22, 80);
        fire(99, e.x, e.y);
        GameHarness.frames(3);
        assertEquals(2, e.hp);
        fire(22, e.x + 6, e.y - 6);
        GameHarness.waitFor(() -> e.hp == 1, 5);
    }

    @Test
    public void stageThreeBossWakesTakesOnlyTheSwordAndItsDefeatEndsTheStage() {
        Player2Test.play(3);
        final Enemy e = scene().enemies[0];
        assertEquals(17, e.kind);
        // Clearing flag 11 and placing the player at 2184, 264 lets the boss leave kind 17 within
        // 60 frames.
        GameHarness.run(() -> {
            StageScene.stageFlags[11] = 0;
            player().x = 2184;
            player().y = 264;
            Player2.hitCooldown = 10000;
        });
        playUntil(() -> e.kind == 5 || e.kind == 8, 60);
        // shotHurts clears the long cooldown set above, so the boss's type -2 shot can land.
        shotHurts(-2, 60);
        fire(99, e.x, e.y);
        GameHarness.frames(3);
        assertEquals(10, e.hp);

        GameHarness.closeDialogs();
        Player2Test.placeAt(2160, 264);
        GameHarness.press(MainCanvas.KEY_STAR);
        GameHarness.frames(8);
        // Swings are repeated with the player flush against the boss's left edge, at most 20
        // times, until hp drops; exactly one hp may go.
        for (int i = 0; i < 20 && e.hp == 10; i++) {
            GameHarness.run(() -> {
                player().x = e.x - player().width;
                player().y = e.y;
                player().facingLeft = false;
            });
            GameHarness.press(MainCanvas.KEY_5);
            GameHarness.frames(4);
        }
        assertEquals(9, e.hp);
        // Forcing hp to 0 must bring state 15 within 5 frames and stage 4 within 200, with the
        // boss at kind 7.
        GameHarness.run(() -> e.hp = 0);
        GameHarness.waitFor(() -> MainCanvas.currentState == 15, 5);
        GameHarness.waitFor(() -> scene().stageId == 4, 200);
        assertEquals(7, e.kind);
    }

    @Test
    public void stageTwelveBossIsInvulnerableWhileCastingAndItsDefeatEndsTheStage() {
        Player2Test.play(12);
        final Enemy e = scene().enemies[0];
        GameHarness.run(() -> {
            StageScene.stageFlags[18] = 0;
            player().x = 1704;
            player().y = 240;
            Player2.hitCooldown = 10000;
        });
        // The boss passes through kind 4 into kind 8; a cannon hit then leaves its 15 hp intact,
        // while a hit once it is back at kind 4 takes one hp.
        playUntil(() -> e.kind == 4, 60);
        playUntil(() -> e.kind == 8, 40);
        fire(99, e.x, e.y);
        GameHarness.frames(3);
        assertEquals(15, e.hp);
        playUntil(() -> e.kind == 4, 20);
        fire(99, e.x, e.y);
        GameHarness.waitFor(() -> e.hp == 14, 3);
        shotHurts(35, 80);
        GameHarness.run(() -> e.hp = 0);
        GameHarness.waitFor(() -> MainCanvas.currentState == 15, 5);
        GameHarness.waitFor(() -> scene().stageId == 13, 200);
    }

    @Test
    public void cutsceneActorsActTheScriptsAndLeave() {
        // The stage is loaded without playing, so its opening script is watched from the first
        // frame: the phantom reaches its origin, walks off to x -100, and actor 0 returns to kind
        // 18.
        GameHarness.loadStage(14);
        final Enemy phantom = scene().enemies[1];
        playUntil(() -> phantom.x == phantom.originX, 60);
        playUntil(() -> phantom.x == -100, 200);
        playUntil(() -> scene().enemies[0].kind == 18, 200);

        Player2Test.play(16);
        final Enemy mother = scene().enemies[0];
        // Clearing flag 21 and standing at 2208, 264 lets the mother act: kind 7, then 18, then
        // off at -100 with kind 5.
        GameHarness.run(() -> StageScene.stageFlags[21] = 0);
        Player2Test.placeAt(2208, 264);
        playUntil(() -> mother.kind == 7, 300);
        playUntil(() -> mother.kind == 18, 300);
        playUntil(() -> mother.x == -100 && mother.kind == 5, 30);
    }

    @Test
    public void demonKingGuardsAndShootsAndTheBigDartInTheHeartEnds() {
        Player2Test.play(17);
        final Enemy king = scene().enemies[0];
        final Enemy heart = scene().enemies[1];
        int x = heart.x;
        GameHarness.frames(4);
        // The heart must move within 4 frames.
        assertNotEquals(x, heart.x);
        shotHurts(35, 80);
        // A type 34 dart on the king leaves its 3 hp and starts no stage transition.
        fire(34, king.x + 10, king.y + 20);
        GameHarness.frames(3);
        assertEquals(3, king.hp);
        assertFalse(scene().transitioning);
        GameHarness.run(() -> {
            // In one event-thread step the king is moved to x 200 and a dart with different size
            // arguments is placed 10 left of the heart and 20 below its bottom edge; the heart
            // must reach kind 7 while the king stays at kind 17.
            king.x = 200;
            player().addFx(heart.x - 10, heart.y + heart.height + 20, 34, 0, 0, 0, 12, 29, 0, 0);
        });
        playUntil(() -> heart.kind == 7, 40);
        assertEquals(17, king.kind);
    }
}
