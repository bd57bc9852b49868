/*
 * Loads each stage listed in POINTS through the game's camera and checks every point in it: the
 * point lies inside the map, the pixel 12 above its feet is open, and solid ground lies somewhere
 * below it. The work runs inside GameHarness.run, where any assertion failure is caught and kept,
 * then rethrown once run returns. Stage 13 has no row and is checked by isOpenAt instead.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapsTest {
    /** Per stage: spawn, checkpoints (StageScene.enterStage), exit or boss; each an x, feet-y pair. */
    static final int[][] POINTS = {
        { 0, 24, 264, 672, 168, 2052, 264 },
        { 1, 24, 336, 24, 288, 624, 216, 1200, 48, 1944, 120, 2784, 48, 3552, 144 },
        { 2, 24, 240, 1224, 240, 2280, 360 },
        { 3, 24, 408, 1104, 288, 2088, 216, 2232, 264 },
        { 4, 24, 240, 24, 192, 2376, 216 },
        { 5, 24, 144, 24, 192, 2376, 216 },
        { 6, 24, 144, 24, 192, 2376, 168 },
        { 8, 24, 144, 24, 192, 2376, 240 },
        { 9, 24, 192, 24, 192, 2472, 192 },
        { 10, 24, 264, 1104, 192, 1920, 288, 2400, 264 },
        { 11, 24, 264, 1224, 264, 2088, 72, 2664, 312 },
        { 12, 24, 168, 744, 264, 1608, 240, 1752, 240 },
        { 14, 108, 180 },
        { 15, 24, 168, 1008, 96, 1776, 120, 2376, 96 },
        { 16, 24, 288, 1176, 216, 2376, 264 },
    };

    @Test
    public void everyMapLoadsWithGroundUnderSpawnCheckpointsAndExit() {
        GameHarness.toMainMenu();
        final StageScene scene = MainCanvas.instance.gameState;
        // A one-element array, because the lambda can only write to effectively final locals.
        final Throwable[] failure = { null };
        GameHarness.run(() -> {
          try {
            for (int[] p : POINTS) {
                scene.stageId = (byte) p[0];
                scene.camera.loadStage(p[0]);
                assertEquals(24, MapCanvas.tileWidth);
                assertTrue(MapCanvas.mapSize[0] >= 10 && MapCanvas.mapSize[1] >= 14);
                for (int i = 1; i < p.length; i += 2) {
                    // The x is shifted 10 pixels into the role's body, so stage 0's spawn at 24 is
                    // probed at 34.
                    int x = p[i] + 10, y = p[i + 1];
                    // The x must be strictly inside the map, while y may equal the bottom edge: 14
                    // rows allow y up to 336.
                    assertTrue("stage " + p[0] + " point " + x, x < MapCanvas.mapSize[0] * 24 && y <= MapCanvas.mapSize[1] * 24);
                    assertFalse("stage " + p[0] + " head room at " + x, scene.camera.isSolid(x, y - 12));
                    // Drops one 24-pixel tile at a time, probing the pixel just under y, until it
                    // finds a solid one or leaves the map.
                    while (y < MapCanvas.mapSize[1] * 24 && !scene.camera.isSolid(x, y + 1))
                        y += 24;
                    assertTrue("stage " + p[0] + " ground under " + x, y < MapCanvas.mapSize[1] * 24);
                }
            }
            // the top-down stage: open floor at the spawn and the exit, walls around
            scene.stageId = 13;
            scene.camera.loadStage(13);
            assertTrue(scene.camera.isOpenAt(228, 204) && scene.camera.isOpenAt(276, 84));
            assertFalse(scene.camera.isOpenAt(12, 12) || scene.camera.isOpenAt(300, 300));
          } catch (Throwable t) {
            failure[0] = t;
          }
        });
        // Wrapped so the test fails with the caught failure as its cause.
        if (failure[0] != null)
            throw new AssertionError(failure[0]);
    }
}
