/*
 * Holds one stage's playfield: a column-major tile grid read from a map resource, per-stage tables
 * of scenery sprites, monsters, objects, triggers and pushable blocks, and a camera that scrolls
 * over them. loadStage must run first; it clears the previous stage, loads the map and its
 * tile-type flags, and fills the tables from literal rows. On each frame, paint draws the backdrop
 * and the visible tiles, then advances and draws the entity tables in a fixed order. The collision
 * queries (isFloorAt, isSolid, findMonsterAt and the others) read the same tiles, flags and
 * tables. The camera, view size, tile size, map size and several tables are static, so every
 * instance and the static helpers such as drawBanner share them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MapCanvas {
	public static final byte KIND_0 = 0;
	public static final byte KIND_1 = 1;
	public static final byte KIND_2 = 2;
	public static final byte KIND_3 = 3;
	public static final byte KIND_4 = 4;
	public static final byte KIND_5 = 5;
	public static final byte ROLE_0 = 0;
	public static final byte ROLE_1 = 1;
	public static final byte ROLE_2 = 2;
	public static final byte ROLE_3 = 3;
	public static final byte ROLE_4 = 4;
	public static final byte ROLE_5 = 5;
	public static final byte SIDE_0 = 0;
	public static final byte SIDE_1 = 1;
	public static final byte SIDE_2 = 2;
	public static final byte SIDE_3 = 3;
	public static final byte SIDE_4 = 4;
	public static final byte ID_0 = 0;
	public static final byte ID_1 = 1;
	public static final byte ID_2 = 2;
	public static final byte ID_3 = 3;
	public static final byte ID_4 = 4;
	public static final byte ID_5 = 5;
	public static final byte ID_6 = 6;
	public static final byte ID_7 = 7;
	public static final byte ID_8 = 8;
	public static final byte ID_11 = 11;
	public static final byte ID_12 = 12;
	public static final byte ID_13 = 13;
	public static final byte ID_14 = 14;
	public static final byte ID_15 = 15;
	public static final byte ID_16 = 16;
	public static final byte ID_17 = 17;
	public static final byte ID_18 = 18;
	public static final byte ID_19 = 19;
	public static final byte ID_20 = 20;
	public static final byte ID_21 = 21;
	public static final byte ID_22 = 22;
	public static final byte ID_23 = 23;
	public static final byte ID_24 = 24;
	public static final byte ID_25 = 25;
	public static final byte ID_26 = 26;
	public static final byte ID_27 = 27;
	public static final byte ID_28 = 28;
	public static final byte CELL_0 = 0;
	public static final byte CELL_1 = 1;
	public static final byte CELL_2 = 2;
	public static final byte CELL_3 = 3;
	public static final byte CELL_4 = 4;
	public static final byte CELL_5 = 5;
	public static final byte CELL_6 = 6;
	public static final byte CELL_7 = 7;
	public static final byte CELL_8 = 8;
	public static final byte CELL_9 = 9;
	public static final byte CELL_10 = 10;
	public static final byte CELL_11 = 11;
	public static final byte CELL_12 = 12;
	public static final byte CELL_13 = 13;
	public static final byte CELL_14 = 14;
	public static final byte MARK_2 = 0x2;
	public static final byte MARK_3 = 0x3;
	public static final byte MARK_4 = 0x4;
	public static final byte MARK_0 = 0x0;
	public static final byte MARK_1 = 0x1;
	public static final byte MARK_5 = 0x5;
	public static final byte MARK_6 = 0x6;
	public static final byte MARK_7 = 0x7;
	public static final byte MARK_8 = 0x8;
	public static final byte MARK_9 = 0x9;

	/**
	 * Size in pixels of the visible window, set by the constructor. It bounds tile drawing, camera
	 * clamping and the flash border, and sets the distance at which displaced entities reset.
	 */
	static int viewWidth;
	static int viewHeight;
	/**
	 * Tile size in pixels as read from the map file. These are signed bytes, so a value above 127
	 * in the file would read as negative.
	 */
	static byte tileWidth;
	static byte tileHeight;
	/**
	 * Map size in tiles: [0] is the column count and [1] the row count. Both are read through
	 * toUnsigned, so each lies in 0..255.
	 */
	static int[] mapSize = new int[2];
	/**
	 * Flag word for each tile type, read from the map file. The low six bits of a tile byte index
	 * it, and Painter.hasFlag tests the flag numbers that the queries below use.
	 */
	short[] tileTypes;
	/**
	 * Label text for each tile type, in the same order as tileTypes. loadStage hands it to
	 * Painter.bindTileNames right after loadMap fills it.
	 */
	String[] labels;
	static short[][][] layers = new short[12][][];
	/**
	 * World pixel at the view's top-left corner. followTarget moves it, and every draw and every
	 * off-screen cull reads it.
	 */
	static int cameraX;
	static int cameraY;
	/**
	 * Scratch box size written by findMonsterAt for the kind being tested. A kind without a case
	 * in its first switch keeps the values from the previous call.
	 */
	int hitWidth;
	int hitHeight;
	/**
	 * Tile grid in column-major order: the cell at column c and row r sits at c * mapSize[1] + r.
	 * A value of -1 marks an empty cell; any other byte is split by tileType, tileKind and
	 * tileVariant.
	 */
	byte[] tiles;
	/**
	 * Scenery rows: x, y, kind, then per-kind values. Kind 8 uses [3] as direction (0 moves left),
	 * [4] as a respawn counter and [5] as speed class and frame. Kind 27 uses [5] as its frame
	 * column.
	 */
	public static short[][] sprites;
	/**
	 * Monster rows: x, y, kind, state, counter, and a home x in [5] for kind 9. The hit tests
	 * treat y as the bottom edge, and most kinds are only hit while in state 2.
	 */
	public static short[][] monsters;
	byte mapIndex;
	static StageScene game;
	String title;
	/**
	 * Largest step in pixels that followTarget moves the camera per call on each axis.
	 */
	public static byte scrollSpeed = 12;
	/**
	 * Where the followed point should sit inside the view. loadStage sets 120 across and 180 down.
	 */
	int offsetX;
	int offsetY;
	public static byte mapMode = 0;
	/**
	 * Trigger rows: x, y, start x, start y, state, frame, as laid out in loadTriggers. The field
	 * is static, so every instance shares it.
	 */
	public static int[][] triggers;
	/**
	 * Set outside this class to start the border flash. updateFlash clears it after its ninth
	 * colour.
	 */
	boolean flashing = false;
	byte flashFrame = 0;
	public static final byte EDGE_0 = 0;
	public static final byte EDGE_1 = 1;
	public static final byte EDGE_2 = 2;
	public static final byte EDGE_4 = 4;
	public static final byte EDGE_5 = 5;
	/**
	 * Object rows: x, y, kind, state, counter, then kind-specific values. Kind 4 keeps a step
	 * limit in [5] and its start position in [7] and [8]. Kind 2 keeps four part offsets in [5] to
	 * [8] and its total spread in [9].
	 */
	short[][] objects;
	/**
	 * Vertical step signs for kind-8 sprites. updateSprites indexes this table with
	 * game.randomInt(7) and multiplies the result by 3.
	 */
	byte[] moveDirs = { -1, -1, -1, -1, 1, 1, 1, 1 };
	/**
	 * Pushable block rows for stage 13: x, y, frame, width, height, start x, start y.
	 */
	short[][] blocks;

	/**
	 * Source rectangles {x, y, width, height} in the block image, indexed by a block's frame in
	 * [2]. Their sizes match the block rows: frames 0 and 1 are 24 by 24, frame 2 is 48 by 24,
	 * frame 3 is 72 by 24 and frame 4 is 24 by 72. Frame 1 marks a block locked onto a kind-14
	 * target.
	 */
	byte[][] frameRects = { { 24, 24, 24, 24 }, { 48, 24, 24, 24 }, { 24, 0, 48, 24 }, { 24, 48, 72, 24 }, { 0, 0, 24, 72 } };

	/**
	 * Drops the tile grid and asks the VM to collect it. paint skips tile drawing and the tile
	 * queries report nothing while the grid is null.
	 */
	public void clearMap() {
		tiles = null;
		System.gc();
	}

	/**
	 * The StageScene goes into the static game field. The last canvas constructed therefore
	 * decides which scene every instance reads stageId, players and randomInt from.
	 */
	public MapCanvas(StageScene stage, int width, int height) {
		viewWidth = width;
		viewHeight = height;
		setCamera(0, 0);
		game = stage;
	}

	public static void setCamera(int x, int y) {
		cameraX = x;
		cameraY = y;
	}

	/**
	 * Clears the stage tables and rebuilds them for the given stage index. Stage 7, and any index
	 * without a case, leaves the map cleared and every table null, while title and labels keep
	 * their previous values.
	 */
	public void loadStage(int stageIndex) {
		mapIndex = (byte) stageIndex;
		clearMap();
		// loadTriggers selects its rows by game.stageId, not by stageIndex, so the scene's stageId
		// must already name this stage when this runs.
		triggers = null;
		objects = null;
		monsters = null;
		sprites = null;
		loadTriggers();
		// The camera keeps the followed point 120 pixels from the left and 180 from the top of the
		// view; clampX, clampY and followTarget subtract these.
		offsetX = 120;
		offsetY = 180;
		switch (mapIndex) {
		case 0:
			// loadMap fills labels, so it must run before Painter.bindTileNames uses them.
			loadMap("map0.dat");
			Painter.bindTileNames(labels, 1);
			title = new String("新手教学");
			// Sprite row layout: x, y, kind, direction, counter, variant. The three kind-8 rows
			// start at the same x and differ in direction and in the speed class in [5].
			sprites = (new short[][] {
					new short[] { 24, 264, 11, 0, 0, 0 }, new short[] { 2064, 264, 11, 0, 0, 0 }, new short[] { 96, 264, 7, 0, 0, 0 }, new short[] { 840, 216, 7, 0, 0, 0 }, new short[] { 1200, 216, 7, 0, 0, 0 },
					new short[] { 2016, 264, 7, 0, 0, 0 }, new short[] { 144, 264, 6, 0, 0, 0 },
					new short[] { 24, 216, 15, 0, 0, 0 }, new short[] { 1944, 216, 15, 0, 0, 0 }, new short[] { 216, 216, 13, 0, 0, 0 }, new short[] { 456, 264, 16, 0, 0, 0 },
					new short[] { 1104, 264, 16, 0, 0, 0 },
					new short[] { 384, 216, 0, 0, 0, 0 }, new short[] { 600, 216, 0, 0, 0, 0 }, new short[] { 180, 216, 1, 0, 0, 0 }, new short[] { 636, 216, 1, 0, 0, 0 },
					new short[] { 936, 216, 2, 0, 0, 0 }, new short[] { 1920, 216, 2, 0, 0, 0 },
					new short[] { 168, 264, 19, 0, 0, 0 }, new short[] { 696, 168, 19, 0, 0, 0 }, new short[] { 1224, 216, 19, 0, 0, 0 }, new short[] { 1800, 192, 19, 0, 0, 0 },
					new short[] { 1008, 264, 20, 0, 0, 0 }, new short[] { 1416, 264, 20, 0, 0, 0 }, new short[] { 1968, 264, 20, 0, 0, 0 },
					new short[] { 432, 264, 18, 0, 0, 0 }, new short[] { 552, 264, 18, 0, 0, 0 }, new short[] { 600, 264, 18, 0, 0, 0 }, new short[] { 1368, 264, 18, 0, 0, 0 },
					new short[] { 1392, 264, 18, 0, 0, 0 }, new short[] { 1896, 264, 18, 0, 0, 0 }, new short[] { 1920, 264, 18, 0, 0, 0 },
					new short[] { 504, 264, 5, 0, 0, 0 },
					new short[] { 96, 96, 12, 0, 0, 0 },
					new short[] { 1000, 96, 8, 0, 33, 0 }, new short[] { 1000, 96, 8, 1, 66, 1 }, new short[] { 1000, 96, 8, 0, 0, 2 }, });

			// Monster row layout: x, y, kind, state, counter, home x. Both rows here start in the
			// live state 2.
			monsters = (new short[][] {
					new short[] { 1440, 264, 1, 2, 0, 0 },
					new short[] { 1248, 168, 3, 2, 0, 0 }, });

			// Object row layout starts x, y, kind, state, counter. Kind-0 rows start in state 2
			// and run through their grow, blink and shrink cycle; kind-1 rows are drawn without
			// change.
			objects = (new short[][] {
					new short[] { 1632, 192, 0, 2, 0, 0, 0 }, new short[] { 1704, 168, 0, 2, 0, 0, 0 },
					new short[] { 1320, 312, 1, 0, 0, 0, 0 }, new short[] { 1344, 312, 1, 0, 0, 0, 0 }, new short[] { 1608, 312, 1, 0, 0, 0, 0 }, new short[] { 1632, 312, 1, 0, 0, 0, 0 },
					new short[] { 1656, 312, 1, 0, 0, 0, 0 }, new short[] { 1680, 312, 1, 0, 0, 0, 0 }, new short[] { 1704, 312, 1, 0, 0, 0, 0 }, new short[] { 1728, 312, 1, 0, 0, 0, 0 },
					new short[] { 1752, 312, 1, 0, 0, 0, 0 }, });
			break;
		case 1:
			loadMap("map1.dat");
			Painter.bindTileNames(labels, 1);
			title = new String("进入魔法世界");
			sprites = (new short[][] {
					new short[] { 24, 360, 11, 0, 0, 0 }, new short[] { 3576, 144, 11, 0, 0, 0 }, new short[] { 72, 312, 13, 0, 0, 0 }, new short[] { 1752, 312, 15, 0, 0, 0 },
					new short[] { 3168, 360, 14, 0, 0, 0 }, new short[] { 1104, 360, 16, 0, 0, 0 },
					new short[] { 312, 312, 0, 0, 0, 0 }, new short[] { 1008, 312, 0, 0, 0, 0 }, new short[] { 1968, 312, 0, 0, 0, 0 }, new short[] { 36, 312, 1, 0, 0, 0 },
					new short[] { 948, 312, 1, 0, 0, 0 }, new short[] { 1548, 312, 1, 0, 0, 0 }, new short[] { 672, 312, 2, 0, 0, 0 }, new short[] { 1944, 312, 2, 0, 0, 0 },
					new short[] { 264, 360, 19, 0, 0, 0 }, new short[] { 792, 264, 19, 0, 0, 0 }, new short[] { 1392, 192, 19, 0, 0, 0 }, new short[] { 1656, 312, 19, 0, 0, 0 },
					new short[] { 2280, 240, 19, 0, 0, 0 }, new short[] { 2664, 192, 19, 0, 0, 0 }, new short[] { 3336, 216, 19, 0, 0, 0 }, new short[] { 1224, 312, 20, 0, 0, 0 },
					new short[] { 2088, 168, 20, 0, 0, 0 }, new short[] { 2640, 384, 20, 0, 0, 0 }, new short[] { 3120, 360, 20, 0, 0, 0 },
					new short[] { 288, 360, 18, 0, 0, 0 }, new short[] { 312, 360, 18, 0, 0, 0 }, new short[] { 792, 336, 18, 0, 0, 0 }, new short[] { 816, 336, 18, 0, 0, 0 },
					new short[] { 840, 336, 18, 0, 0, 0 }, new short[] { 1440, 264, 18, 0, 0, 0 }, new short[] { 1464, 264, 18, 0, 0, 0 }, new short[] { 2352, 192, 18, 0, 0, 0 },
					new short[] { 2376, 192, 18, 0, 0, 0 }, new short[] { 3168, 360, 18, 0, 0, 0 }, new short[] { 3192, 360, 18, 0, 0, 0 },
					new short[] { 768, 336, 6, 0, 0, 0 }, new short[] { 1728, 360, 6, 0, 0, 0 }, new short[] { 2736, 192, 6, 0, 0, 0 },
					new short[] { 864, 360, 17, 0, 0, 0 }, new short[] { 3096, 360, 17, 0, 0, 0 },
					new short[] { 3144, 360, 21, 0, 0, 0 },
					new short[] { 96, 168, 12, 0, 0, 0 },
					new short[] { 1000, 168, 8, 0, 33, 0 }, new short[] { 1000, 168, 8, 1, 66, 1 }, new short[] { 1000, 168, 8, 0, 0, 2 }, });

			monsters = (new short[][] {
					new short[] { 1560, 360, 1, 2, 0, 0 }, new short[] { 2712, 384, 1, 2, 0, 0 }, new short[] { 2688, 264, 1, 2, 0, 0 }, new short[] { 3504, 192, 1, 2, 0, 0 },
					new short[] { 1248, 240, 1, 2, 0, 0 },
					new short[] { 888, 216, 4, 2, 0, 0 }, new short[] { 1152, 120, 4, 2, 0, 0 }, new short[] { 1992, 144, 4, 2, 0, 0 }, new short[] { 3144, 360, 4, 2, 0, 0 },

					});

			objects = (new short[][] {
					new short[] { 888, 312, 0, 2, 0, 0, 0 }, new short[] { 1776, 384, 0, 2, 0, 0, 0 },
					new short[] { 1800, 384, 0, 2, 0, 0, 0 }, new short[] { 3216, 312, 0, 2, 0, 0, 0 }, new short[] { 3168, 264, 0, 2, 0, 0, 0 }, new short[] { 3120, 216, 0, 2, 0, 0, 0 },
					new short[] { 3168, 168, 0, 2, 0, 0, 0 }, new short[] { 3552, 264, 0, 2, 0, 0, 0 },

					});
			break;
		case 2:
			loadMap("map2.dat");
			Painter.bindTileNames(labels, 1);
			title = new String("无边森林冒险");
			sprites = (new short[][] {
					new short[] { 24, 240, 11, 0, 0, 0 }, new short[] { 2304, 360, 11, 0, 0, 0 },
					new short[] { 264, 216, 24, 0, 0, 0 }, new short[] { 1056, 360, 24, 0, 0, 0 }, new short[] { 1296, 240, 24, 0, 0, 0 }, new short[] { 2208, 264, 24, 0, 0, 0 },
					new short[] { 360, 240, 23, 0, 0, 0 }, new short[] { 1056, 192, 23, 0, 0, 0 }, new short[] { 1920, 192, 23, 0, 0, 0 },
					new short[] { 432, 360, 22, 0, 0, 0 }, new short[] { 1464, 312, 22, 0, 0, 0 }, new short[] { 2160, 360, 22, 0, 0, 0 }, });

			// Row 0 is a kind-4 monster in state 3, which updateMonsters does not draw. When a
			// kind-5 monster finishes its state-3 animation it may move row 0 to its own position
			// and make it live. The other stages that list kind-5 monsters also start with such a
			// row.
			monsters = (new short[][] {
					new short[] { 120, 192, 4, 3, 0, 0 },
					new short[] { 1296, 240, 5, 2, 0, 0 }, });

			// A kind-4 object row: x, y, kind, state, counter, step limit, an extra value, start
			// x, start y. With a limit of 54 steps of 4 pixels it travels 216 pixels while in
			// state 1 or 5.
			objects = (new short[][] {
					new short[] { 1512, 336, 4, 2, 0, 54, 1, 1512, 336 },
					new short[] { 1152, 336, 0, 2, 0, 0, 0 }, new short[] { 1176, 288, 0, 2, 0, 0, 0 }, });
			break;
		case 3:
			loadMap("map3.dat");
			Painter.bindTileNames(labels, 1);
			title = new String("无边森林冒险");
			sprites = (new short[][] {
					new short[] { 24, 408, 11, 0, 0, 0 },
					new short[] { 264, 360, 24, 0, 0, 0 }, new short[] { 264, 360, 24, 0, 0, 0 }, new short[] { 624, 96, 24, 0, 0, 0 }, new short[] { 1368, 240, 24, 0, 0, 0 },
					new short[] { 2208, 168, 24, 0, 0, 0 },
					new short[] { 144, 408, 22, 0, 0, 0 }, new short[] { 528, 264, 22, 0, 0, 0 }, new short[] { 1248, 360, 22, 0, 0, 0 }, new short[] { 1944, 240, 22, 0, 0, 0 },
					new short[] { 624, 312, 23, 0, 0, 0 }, new short[] { 984, 168, 23, 0, 0, 0 }, new short[] { 1656, 336, 23, 0, 0, 0 }, new short[] { 1656, 336, 23, 0, 0, 0 },

			});

			monsters = (new short[][] {
					new short[] { 120, 192, 4, 3, 0, 0 },
					new short[] { 1704, 192, 4, 2, 0, 0 },
					new short[] { 912, 264, 1, 2, 0, 0 },
					new short[] { 864, 316, 5, 2, 0, 0 },
					new short[] { 1800, 408, 5, 2, 0, 0 }, new short[] { 576, 96, 3, 2, 0, 0 },

			});

			objects = (new short[][] {
					new short[] { 1488, 360, 4, 2, 0, 18, 1, 1488, 360 },
					new short[] { 744, 216, 0, 2, 0, 0, 0 }, new short[] { 696, 144, 0, 2, 0, 0, 0 }, });
			break;
		case 4:
			loadMap("map4.dat");
			Painter.bindTileNames(labels, 1);
			title = new String("寻找魔界历程");
			sprites = (new short[][] {
					new short[] { 2376, 216, 11, 0, 0, 0 }, new short[] { 192, 144, 25, 0, 0, 0 }, new short[] { 648, 214, 25, 0, 0, 0 }, new short[] { 1152, 198, 25, 0, 0, 0 },
					new short[] { 1872, 192, 25, 0, 0, 0 }, new short[] { 2208, 234, 25, 0, 0, 0 },

					new short[] { 360, 72, 26, 0, 0, 0 }, new short[] { 336, 192, 26, 0, 0, 0 }, new short[] { 816, 168, 26, 0, 0, 0 }, new short[] { 984, 192, 26, 0, 0, 0 },
					new short[] { 1320, 216, 26, 0, 0, 0 }, new short[] { 1824, 192, 26, 0, 0, 0 }, new short[] { 2232, 216, 26, 0, 0, 0 }, });
			monsters = (new short[][] {
					new short[] { 1344, 216, 4, 2, 0, 0 },
					new short[] { 1608, 192, 3, 2, 0, 0 }, });
			break;
		case 5:
			loadMap("map5.dat");
			Painter.bindTileNames(labels, 1);
			title = new String("寻找魔界历程");
			sprites = (new short[][] {
					new short[] { 2376, 216, 11, 0, 0, 0 }, new short[] { 144, 192, 25, 0, 0, 0 }, new short[] { 528, 144, 25, 0, 0, 0 }, new short[] { 1008, 240, 25, 0, 0, 0 },
					new short[] { 1416, 192, 25, 0, 0, 0 }, new short[] { 2208, 216, 25, 0, 0, 0 },

					new short[] { 408, 144, 26, 0, 0, 0 }, new short[] { 720, 168, 26, 0, 0, 0 }, new short[] { 1128, 240, 26, 0, 0, 0 }, new short[] { 2016, 168, 26, 0, 0, 0 },
					new short[] { 1488, 144, 26, 0, 0, 0 },

			});
			monsters = (new short[][] {
					new short[] { 1104, 240, 4, 2, 0, 0 }, new short[] { 2064, 168, 4, 2, 0, 0 },

			});
			break;
		case 6:
			loadMap("map6.dat");
			Painter.bindTileNames(labels, 1);
			title = new String("寻找魔界历程");
			sprites = (new short[][] {
					new short[] { 2376, 168, 11, 0, 0, 0 }, new short[] { 600, 192, 25, 0, 0, 0 }, new short[] { 1704, 192, 25, 0, 0, 0 }, new short[] { 2256, 222, 25, 0, 0, 0 },
					new short[] { 384, 120, 26, 0, 0, 0 }, new short[] { 792, 192, 26, 0, 0, 0 }, new short[] { 1128, 240, 26, 0, 0, 0 }, new short[] { 1488, 192, 26, 0, 0, 0 },
					new short[] { 1488, 192, 26, 0, 0, 0 }, new short[] { 1896, 168, 26, 0, 0, 0 }, });
			monsters = (new short[][] {
					new short[] { 1680, 144, 4, 2, 0, 0 },

			});
			break;
		case 8:
			loadMap("map8.dat");
			Painter.bindTileNames(labels, 1);
			title = new String("突入魔界星");
			// Kind-27 rows take a random frame column in [5] from game.randomInt(4), which
			// updateSprites multiplies by 24 to pick the source x.
			sprites = (new short[][] {
					new short[] { 2376, 240, 11, 0, 0, 0 }, new short[] { 48, 264, 27, 0, 0, (short) game.randomInt(4) }, new short[] { 72, 264, 27, 0, 0, (short) game.randomInt(4) },
					new short[] { 288, 192, 27, 0, 0, (short) game.randomInt(4) }, new short[] { 864, 216, 27, 0, 0, (short) game.randomInt(4) }, new short[] { 1056, 168, 27, 0, 0, (short) game.randomInt(4) },
					new short[] { 1080, 168, 27, 0, 0, (short) game.randomInt(4) }, new short[] { 1464, 144, 27, 0, 0, (short) game.randomInt(4) }, new short[] { 2208, 240, 27, 0, 0, (short) game.randomInt(4) },

			});
			// Kind-5 objects cycle between states 7 and 9. The row with counter 10 starts ten
			// frames into its wait, so it runs out of step with the others.
			objects = (new short[][] {
					new short[] { 192, 192, 5, 7, 0, 0, 0 }, new short[] { 432, 240, 5, 7, 10, 0, 0 }, new short[] { 720, 168, 5, 7, 0, 0, 0 }, new short[] { 1080, 168, 5, 7, 0, 0, 0 },
					new short[] { 1080, 168, 5, 7, 0, 0, 0 }, new short[] { 1464, 144, 5, 7, 0, 0, 0 }, new short[] { 1560, 144, 5, 7, 0, 0, 0 }, new short[] { 1776, 264, 5, 7, 0, 0, 0 },
					new short[] { 1896, 264, 5, 7, 0, 0, 0 }, new short[] { 2088, 216, 5, 7, 0, 0, 0 }, });
			break;
		case 9:
			loadMap("map9.dat");
			Painter.bindTileNames(labels, 1);
			title = new String("突入魔界星");
			sprites = (new short[][] {
					new short[] { 2472, 192, 11, 0, 0, 0 }, new short[] { 72, 216, 27, 0, 0, (short) game.randomInt(4) }, new short[] { 288, 240, 27, 0, 0, (short) game.randomInt(4) },
					new short[] { 528, 168, 27, 0, 0, (short) game.randomInt(4) }, new short[] { 672, 120, 27, 0, 0, (short) game.randomInt(4) }, new short[] { 792, 216, 27, 0, 0, (short) game.randomInt(4) },
					new short[] { 984, 120, 27, 0, 0, (short) game.randomInt(4) }, new short[] { 1248, 120, 27, 0, 0, (short) game.randomInt(4) }, new short[] { 1152, 168, 27, 0, 0, (short) game.randomInt(4) },
					new short[] { 1752, 216, 27, 0, 0, (short) game.randomInt(4) }, new short[] { 2088, 120, 27, 0, 0, (short) game.randomInt(4) }, new short[] { 2256, 240, 27, 0, 0, (short) game.randomInt(4) },

			});
			objects = (new short[][] {
					new short[] { 168, 216, 5, 7, 0, 0, 0 }, new short[] { 456, 192, 5, 7, 10, 0, 0 }, new short[] { 648, 120, 5, 7, 0, 0, 0 }, new short[] { 864, 216, 5, 7, 0, 0, 0 },
					new short[] { 936, 120, 5, 7, 0, 0, 0 }, new short[] { 1128, 168, 5, 7, 0, 0, 0 }, new short[] { 1296, 120, 5, 7, 0, 0, 0 }, new short[] { 1344, 264, 5, 7, 0, 0, 0 },
					new short[] { 1560, 192, 5, 7, 0, 0, 0 }, new short[] { 1872, 216, 5, 7, 0, 0, 0 }, new short[] { 1800, 216, 5, 7, 0, 0, 0 }, new short[] { 2112, 120, 5, 7, 0, 0, 0 },
					new short[] { 2208, 240, 5, 7, 0, 0, 0 }

			});
			break;
		case 10:
			loadMap("map10.dat");
			Painter.bindTileNames(labels, 1);
			title = new String("穿越魔界冰山");
			sprites = (new short[][] {
					new short[] { 2400, 264, 11, 0, 0, 0 }, new short[] { 144, 264, 25, 0, 0, 0 }, new short[] { 528, 264, 25, 0, 0, 0 }, new short[] { 984, 264, 25, 0, 0, 0 },
					new short[] { 1632, 144, 25, 0, 0, 0 }, new short[] { 2184, 240, 25, 0, 0, 0 },

					new short[] { 312, 216, 26, 0, 0, 0 }, new short[] { 528, 264, 26, 0, 0, 0 }, new short[] { 1008, 264, 26, 0, 0, 0 }, new short[] { 1464, 96, 26, 0, 0, 0 },
					new short[] { 1968, 288, 26, 0, 0, 0 }, new short[] { 2304, 264, 26, 0, 0, 0 }, });
			monsters = (new short[][] {
					new short[] { 120, 192, 4, 3, 0, 0 },
					new short[] { 288, 240, 6, 2, 0, 0 }, new short[] { 1008, 288, 6, 2, 0, 0 }, new short[] { 2328, 288, 6, 2, 0, 0 },
					new short[] { 1320, 144, 7, 2, 0, 0 }, new short[] { 1728, 72, 7, 2, 0, 0 }, new short[] { 1752, 72, 7, 2, 0, 0 },
					new short[] { 1200, 240, 8, 2, 0, 0 },
					new short[] { 384, 168, 10, 2, 0, 0 }, new short[] { 1128, 144, 10, 2, 0, 0 }, new short[] { 1632, 48, 10, 2, 0, 0 }, new short[] { 2184, 144, 10, 2, 0, 0 },
					new short[] { 2040, 168, 9, 2, 0, 2040 },
					new short[] { 1968, 264, 1, 2, 0, 0 }, new short[] { 1008, 264, 5, 2, 0, 0 }, new short[] { 1944, 288, 5, 2, 0, 0 },

			});
			// A kind-2 object: four part offsets of -48, -24, 24 and 48 around x, and a total
			// spread of 96 in [9]. updateObjects shrinks these to zero and back.
			objects = (new short[][] {
					new short[] { 648, 216, 2, 7, 0, -48, -24, 24, 48, 96 }, });
			break;
		case 11:
			loadMap("map11.dat");
			Painter.bindTileNames(labels, 1);
			title = new String("穿越魔界冰山");
			sprites = (new short[][] {
					new short[] { 2664, 312, 11, 0, 0, 0 }, new short[] { 72, 264, 25, 0, 0, 0 }, new short[] { 720, 144, 25, 0, 0, 0 }, new short[] { 1392, 144, 25, 0, 0, 0 },
					new short[] { 1848, 240, 25, 0, 0, 0 }, new short[] { 2352, 168, 25, 0, 0, 0 },
					new short[] { 288, 264, 26, 0, 0, 0 }, new short[] { 672, 144, 26, 0, 0, 0 }, new short[] { 1248, 264, 26, 0, 0, 0 }, new short[] { 1608, 72, 26, 0, 0, 0 },
					new short[] { 2184, 312, 26, 0, 0, 0 }, new short[] { 2376, 72, 26, 0, 0, 0 }, new short[] { 2568, 312, 26, 0, 0, 0 }, });
			monsters = (new short[][] {
					new short[] { 120, 192, 4, 3, 0, 0 },
					new short[] { 528, 96, 6, 2, 0, 0 }, new short[] { 960, 288, 6, 2, 0, 0 }, new short[] { 1104, 168, 6, 2, 0, 0 }, new short[] { 1608, 288, 6, 2, 0, 0 },
					new short[] { 1680, 288, 6, 2, 0, 0 }, new short[] { 1872, 264, 6, 2, 0, 0 }, new short[] { 1944, 264, 6, 2, 0, 0 },
					new short[] { 264, 264, 8, 2, 0, 0 }, new short[] { 960, 72, 8, 2, 0, 0 }, new short[] { 2016, 240, 8, 2, 0, 0 },
					new short[] { 432, 72, 9, 2, 0, 432 }, new short[] { 2136, 72, 9, 2, 0, 2136 }, new short[] { 672, 48, 10, 2, 0, 0 }, new short[] { 1608, 48, 10, 2, 0, 0 },
					new short[] { 2208, 48, 10, 2, 0, 0 },
					new short[] { 1320, 240, 10, 2, 0, 0 }, new short[] { 2136, 312, 5, 2, 0, 0 }, new short[] { 1128, 144, 5, 2, 0, 0 },
					new short[] { 936, 72, 3, 2, 0, 0 }, new short[] { 360, 168, 1, 2, 0, 0 }, new short[] { 1800, 168, 1, 2, 0, 0 }, new short[] { 2208, 264, 1, 2, 0, 0 },

			});
			objects = (new short[][] {
					new short[] { 192, 240, 2, 7, 0, -48, -24, 24, 48, 96 }, new short[] { 1224, 168, 2, 7, 0, -48, -24, 24, 48, 96 },
					new short[] { 336, 240, 0, 2, 0, 0, 0 }, new short[] { 1032, 240, 0, 2, 0, 0, 0 }, new short[] { 1008, 96, 0, 2, 0, 0, 0 }, new short[] { 1488, 168, 0, 2, 0, 0, 0 },
					new short[] { 1464, 240, 0, 2, 0, 0, 0 }, new short[] { 1536, 216, 0, 2, 0, 0, 0 }, new short[] { 1608, 216, 0, 2, 0, 0, 0 }, new short[] { 1680, 216, 0, 2, 0, 0, 0 },
					new short[] { 1752, 216, 0, 2, 0, 0, 0 }, new short[] { 2040, 168, 0, 2, 0, 0, 0 }, new short[] { 2088, 216, 0, 2, 0, 0, 0 },

					new short[] { 1320, 288, 4, 2, 0, 42, 1, 1320, 288 }, });
			break;
		case 12:
			loadMap("map12.dat");
			Painter.bindTileNames(labels, 1);
			title = new String("穿越魔界冰山");
			sprites = (new short[][] {
					new short[] { 216, 240, 25, 0, 0, 0 }, new short[] { 504, 264, 25, 0, 0, 0 }, new short[] { 1056, 264, 25, 0, 0, 0 }, new short[] { 1368, 192, 25, 0, 0, 0 },
					new short[] { 1704, 240, 25, 0, 0, 0 },
					new short[] { 72, 168, 26, 0, 0, 0 }, new short[] { 576, 264, 26, 0, 0, 0 }, new short[] { 1008, 96, 26, 0, 0, 0 }, new short[] { 1512, 264, 26, 0, 0, 0 },
					new short[] { 1776, 240, 26, 0, 0, 0 }, });
			monsters = (new short[][] {
					new short[] { 120, 192, 4, 3, 0, 0 },
					new short[] { 528, 288, 6, 2, 0, 0 }, new short[] { 1008, 288, 6, 2, 0, 0 },
					new short[] { 312, 264, 8, 2, 0, 0 }, new short[] { 1632, 240, 8, 2, 0, 0 },
					new short[] { 528, 192, 10, 2, 0, 0 }, new short[] { 1032, 72, 10, 2, 0, 0 }, new short[] { 1800, 48, 10, 2, 0, 0 },
					new short[] { 1512, 264, 5, 2, 0, 0 }, new short[] { 1008, 96, 5, 2, 0, 0 },
					new short[] { 1776, 96, 1, 2, 0, 0 },
					new short[] { 432, 216, 7, 2, 0, 0 }, new short[] { 648, 216, 7, 2, 0, 0 }, new short[] { 1248, 144, 7, 2, 0, 0 },

			});
			objects = (new short[][] {
					new short[] { 1104, 168, 0, 2, 0, 0, 0 }, new short[] { 1704, 192, 0, 2, 0, 0, 0 }, new short[] { 1752, 144, 0, 2, 0, 0, 0 },
					new short[] { 816, 288, 4, 2, 0, 30, 1, 816, 288 }, });
			break;
		case 13:
			loadMap("map13.dat");
			Painter.bindTileNames(labels, 1);
			title = new String("进军魔王城堡");
			sprites = (new short[][] {
					new short[] { -216, -240, 25, 0, 0, 0 },

			});

			// Kind-11 rows block isOpenAt while live, kind-14 rows are block targets, and kind-12
			// rows reset the blocks while player 0 stands on them.
			monsters = (new short[][] {
					new short[] { 216, 288, 11, 2, 0, 0 }, new short[] { 240, 288, 11, 2, 0, 0 }, new short[] { 192, 312, 11, 2, 0, 0 }, new short[] { 240, 312, 11, 2, 0, 0 },
					new short[] { 192, 336, 11, 2, 0, 0 }, new short[] { 240, 336, 11, 2, 0, 0 }, new short[] { 192, 360, 11, 2, 0, 0 }, new short[] { 240, 360, 11, 2, 0, 0 },
					new short[] { 216, 384, 11, 2, 0, 0 }, new short[] { 240, 432, 11, 2, 0, 0 }, new short[] { 168, 480, 11, 2, 0, 0 }, new short[] { 168, 504, 11, 2, 0, 0 },
					new short[] { 144, 456, 11, 2, 0, 0 }, new short[] { 144, 432, 11, 2, 0, 0 }, new short[] { 48, 432, 11, 2, 0, 0 }, new short[] { 24, 456, 11, 2, 0, 0 },
					new short[] { 24, 360, 11, 2, 0, 0 }, new short[] { 24, 336, 11, 2, 0, 0 }, new short[] { 48, 336, 11, 2, 0, 0 }, new short[] { 96, 336, 11, 2, 0, 0 },
					new short[] { 120, 336, 11, 2, 0, 0 }, new short[] { 96, 312, 11, 2, 0, 0 }, new short[] { 120, 336, 11, 2, 0, 0 }, new short[] { 120, 288, 11, 2, 0, 0 },
					new short[] { 120, 264, 11, 2, 0, 0 }, new short[] { 120, 240, 11, 2, 0, 0 }, new short[] { 96, 240, 11, 2, 0, 0 }, new short[] { 72, 240, 11, 2, 0, 0 },
					new short[] { 48, 216, 11, 2, 0, 0 }, new short[] { 72, 216, 11, 2, 0, 0 }, new short[] { 96, 216, 11, 2, 0, 0 }, new short[] { 120, 216, 11, 2, 0, 0 },

					new short[] { 24, 144, 11, 2, 0, 0 }, new short[] { 24, 120, 11, 2, 0, 0 }, new short[] { 24, 96, 11, 2, 0, 0 }, new short[] { 96, 96, 11, 2, 0, 0 },
					new short[] { 120, 48, 11, 2, 0, 0 }, new short[] { 144, 96, 11, 2, 0, 0 }, new short[] { 120, 144, 11, 2, 0, 0 },
					new short[] { 240, 408, 14, 2, 0, 0 }, new short[] { 96, 288, 14, 2, 0, 0 }, new short[] { 24, 216, 14, 2, 0, 0 },
					new short[] { 240, 240, 12, 2, 0, 0 }, new short[] { 48, 456, 12, 2, 0, 0 }, new short[] { 48, 96, 12, 2, 0, 0 }, });

			// Each block row: x, y, frame, width, height, start x, start y.
			blocks = (new short[][] { new short[] { 216, 312, 0, 24, 24, 216, 312 }, new short[] { 216, 456, 2, 48, 24, 216, 456 }, new short[] { 192, 456, 0, 24, 24, 192, 456 },
					new short[] { 192, 480, 0, 24, 24, 192, 480 }, new short[] { 120, 456, 4, 24, 72, 120, 456 }, new short[] { 48, 360, 0, 24, 24, 48, 360 },
					new short[] { 96, 360, 0, 24, 24, 96, 360 }, new short[] { 24, 312, 2, 48, 24, 24, 312 }, new short[] { 72, 264, 2, 48, 24, 72, 264 }, new short[] { 120, 120, 0, 24, 24, 120, 120 },
					new short[] { 216, 120, 0, 24, 24, 216, 120 }, new short[] { 168, 48, 0, 24, 24, 168, 48 }, new short[] { 120, 72, 2, 48, 24, 120, 72 },
					new short[] { 192, 72, 2, 48, 24, 192, 72 }, new short[] { 168, 120, 4, 24, 72, 168, 120 }, new short[] { 144, 144, 3, 72, 24, 144, 144 }, });
			break;
		case 14:
			loadMap("map14.dat");
			Painter.bindTileNames(labels, 1);
			title = new String("潜入魔王城堡");
			sprites = (new short[][] {
					new short[] { 60, 144, 28, 0, 0, 0 }, new short[] { 156, 144, 28, 0, 0, 0 },

			});
			break;
		case 15:
			loadMap("map15.dat");
			Painter.bindTileNames(labels, 1);
			title = new String("阻止迈秋沙");
			sprites = (new short[][] {
					new short[] { 2376, 96, 11, 0, 0, 0 }, new short[] { 144, 168, 27, 0, 0, (short) game.randomInt(4) }, new short[] { 336, 96, 27, 0, 0, (short) game.randomInt(4) },
					new short[] { 720, 144, 27, 0, 0, (short) game.randomInt(4) }, new short[] { 1080, 216, 27, 0, 0, (short) game.randomInt(4) }, new short[] { 1272, 288, 27, 0, 0, (short) game.randomInt(4) },
					new short[] { 1800, 120, 27, 0, 0, (short) game.randomInt(4) }, new short[] { 2232, 96, 27, 0, 0, (short) game.randomInt(4) },

			});
			monsters = (new short[][] {
					new short[] { 120, 192, 4, 3, 0, 0 },
					new short[] { 696, 144, 8, 2, 0, 0 }, new short[] { 1440, 96, 8, 2, 0, 0 }, new short[] { 2040, 168, 8, 2, 0, 0 },
					new short[] { 1032, 96, 5, 2, 0, 0 }, new short[] { 1392, 96, 5, 2, 0, 0 },
					new short[] { 456, 144, 1, 2, 0, 0 }, new short[] { 624, 240, 1, 2, 0, 0 }, new short[] { 456, 144, 1, 2, 0, 0 },

			});

			objects = (new short[][] {
					new short[] { 1584, 168, 0, 2, 0, 0, 0 }, new short[] { 1656, 216, 0, 2, 0, 0, 0 }, new short[] { 1728, 264, 0, 2, 0, 0, 0 }, new short[] { 1920, 240, 0, 2, 0, 0, 0 },
					new short[] { 504, 312, 4, 2, 0, 42, 1, 504, 312 }, new short[] { 576, 168, 4, 2, 0, 24, 1, 576, 168 }, new short[] { 1512, 144, 4, 2, 0, 60, 1, 1512, 144 },
					new short[] { 936, 168, 2, 7, 0, -48, -24, 24, 48, 96 }, new short[] { 1488, 312, 2, 7, 0, -48, -24, 24, 48, 96 }, new short[] { 1680, 312, 2, 7, 0, -48, -24, 24, 48, 96 },
					new short[] { 2112, 120, 2, 7, 0, -48, -24, 24, 48, 96 }, });
			break;
		case 16:
			loadMap("map16.dat");
			Painter.bindTileNames(labels, 1);
			title = new String("阻止迈秋沙");
			sprites = (new short[][] {
					new short[] { 168, 216, 27, 0, 0, (short) game.randomInt(4) }, new short[] { 360, 96, 27, 0, 0, (short) game.randomInt(4) }, new short[] { 912, 144, 27, 0, 0, (short) game.randomInt(4) },
					new short[] { 1392, 120, 27, 0, 0, (short) game.randomInt(4) }, new short[] { 1848, 120, 27, 0, 0, (short) game.randomInt(4) }, new short[] { 2136, 264, 27, 0, 0, (short) game.randomInt(4) },

			});
			monsters = (new short[][] {
					new short[] { 120, 192, 4, 3, 0, 0 },
					new short[] { 1608, 216, 5, 2, 0, 0 }, new short[] { 1080, 96, 5, 2, 0, 0 },
					new short[] { 1152, 216, 8, 2, 0, 0 }, new short[] { 1200, 216, 8, 2, 0, 0 },
					new short[] { 1608, 48, 3, 2, 0, 0 }, new short[] { 216, 168, 1, 2, 0, 0 }, new short[] { 600, 168, 1, 2, 0, 0 }, new short[] { 984, 168, 1, 2, 0, 0 },
					new short[] { 624, 96, 9, 2, 0, 624 } });
			objects = (new short[][] {
					new short[] { 480, 264, 0, 2, 0, 0, 0 }, new short[] { 552, 240, 0, 2, 0, 0, 0 }, new short[] { 1584, 96, 0, 2, 0, 0, 0 },
					new short[] { 1104, 312, 4, 2, 0, 24, 5, 1104, 312 }, new short[] { 1296, 288, 4, 2, 0, 30, 5, 1296, 288 }, new short[] { 1416, 216, 4, 2, 0, 78, 1, 1416, 216 },
					new short[] { 552, 120, 2, 7, 0, -48, -24, 24, 48, 96 }, new short[] { 816, 168, 2, 7, 0, -48, -24, 24, 48, 96 }, new short[] { 984, 312, 2, 7, 0, -48, -24, 24, 48, 96 },
					new short[] { 1488, 216, 2, 7, 0, -48, -24, 24, 48, 96 }, });
			break;
		case 17:
			// Stage 17 loads no map file. tiles stays null, so no tiles are drawn and the tile
			// queries find nothing. mapSize is set to 10 by 15 for camera clamping, while
			// tileWidth and tileHeight keep the previous map's values.
			title = new String("瞄准魔王心脏");
			mapSize[0] = 10;
			mapSize[1] = 15;
			break;
		}
	}

	/**
	 * Fills a screen-sized rectangle at the camera position with black.
	 */
	public void drawBackground(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(cameraX, cameraY, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
	}

	public void drawTiles() {
		// Tiles are stored column by column.
		int start = cameraX / tileWidth * mapSize[1] + cameraY / tileHeight;
		// Two extra columns and two extra rows cover the partial tiles at both edges when the
		// camera is not aligned to the tile grid.
		int cols = viewWidth / tileWidth + 2;
		int rows = viewHeight / tileHeight + 2;
		for (int col = 0; col < cols; col++) {
			int first = start + col * mapSize[1];
			// Running past a column's last row reaches the top of the next column. Those cells
			// still draw in their right place, because the drawing position is computed from the
			// index alone.
			for (int index = first; index < first + rows; index++) {
				if (index < tiles.length && index >= 0) {
					if (tiles[index] != -1) {
						// Draws image 200 plus the tile type at column index / rows and row index
						// % rows, with the kind bits passed as the byte argument. For index 47
						// with 15 rows, the cell is column 3, row 2.
						Painter.draw(200 + tileType(tiles[index]), index / mapSize[1] * tileHeight, index % mapSize[1] * tileWidth, 0, 0, tileWidth, tileHeight, 20, (byte) tileKind(tiles[index]),
								20);
					}
				}
			}
		}
	}

	/**
	 * Draw order sets the layering: backdrop first, then tiles, then entities and the flash
	 * border.
	 */
	public void paint(Graphics graphics) {
		drawBackdrop();
		// Tiles are skipped while the grid is null, as on stage 17 or after clearMap.
		if (tiles != null)
			drawTiles();
		drawEntities();
	}

	/**
	 * Draws a horizontally repeating strip whose bottom sits on the map's bottom edge and which
	 * scrolls at scrollPercent percent of the camera's speed. It can also draw a solid sky band
	 * above the strip; a skyColor of -1 skips the band.
	 */
	public static void drawBanner(byte imageId, int skyColor, int scrollPercent, int layer) {
		int width = Painter.getImage(imageId).getWidth();
		int height = Painter.getImage(imageId).getHeight();
		if (skyColor != -1) {
			// The sky band covers the view width, from the camera top down to the strip's top at
			// mapSize[1] * tileWidth - height.
			Painter.draw((byte) 1, cameraX, cameraY, viewWidth, mapSize[1] * tileWidth - height, true, 20, skyColor, 0);
		}
		// One copy per image width across the view, plus two, so the strip still covers the view
		// after its start is shifted left of the camera.
		int count = viewWidth / width + 2;
		int x;
		// Advance the first strip until it lies less than one width left of the camera.
		for (x = cameraX * scrollPercent * 10 / 1000; cameraX - x >= width; x += width) {
		}
		for (int index = 0; index < count; index++) {
			Painter.draw(imageId, x + index * width, mapSize[1] * tileWidth - height, 0, 0, width, height, 20, (byte) 0, layer);
		}
	}

	/**
	 * Advances and draws the entity tables in a fixed order: scenery sprites, monsters, triggers,
	 * objects, then the blocks on stage 13 and the border flash. The update methods move counters
	 * and positions as they draw, so one call per frame sets the animation speed.
	 */
	public void drawEntities() {
		updateSprites();
		updateMonsters();
		updateTriggers();
		updateObjects();
		// Only stage 13 fills blocks, so the stage id check keeps drawBlocks away from a table
		// that may be null.
		if (game.stageId == 13)
			drawBlocks();
		if (flashing)
			updateFlash();
	}

	public void drawBackdrop() {
		// Chooses the background by game.stageId. Stages 7 and 13 have no case and draw no
		// backdrop.
		switch (game.stageId) {
		case 0:
		case 1:
			// A sky-coloured banner with 70 percent parallax on layer 0. The two extra images sit
			// at fixed heights and follow cameraX only.
			drawBanner((byte) 43, 9167359, 70, 0);
			Painter.draw(10, cameraX + 12, 35, 20, (byte) 0, 1);
			Painter.draw(12, cameraX + 30, 55, 20, (byte) 0, 1);
			break;
		case 2:
		case 3:
			drawBanner((byte) 44, 3654143, 70, 0);
			Painter.draw(10, cameraX + 12, 83, 20, (byte) 0, 1);
			Painter.draw(12, cameraX + 30, 103, 20, (byte) 0, 1);
			break;
		case 4:
		case 5:
		case 6:
		case 10:
		case 11:
		case 12:
			drawBanner((byte) 45, 6695707, 70, 0);
			break;
		case 8:
		case 9:
			Painter.draw(46, cameraX, cameraY, 20, (byte) 0, 1);
			drawBanner((byte) 47, 0, 70, 2);
			break;
		case 14:
			Painter.draw(-14, 78, 264, 36, (byte) 0, 100);
			break;
		case 15:
		case 16:
			// Six copies, 44 pixels apart, across the top of the view.
			for (int index = 0; index < 6; index++) {
				Painter.draw(-3, cameraX + index * 44, cameraY, 20, (byte) 0, 1);
			}
			Painter.draw(-4, cameraX + 102 + 50, cameraY + 83, 36, (byte) 0, 1);
			Painter.draw(-5, cameraX + 8, cameraY + 136, 36, (byte) 0, 1);
			Painter.draw(-6, cameraX + 143 + 50, cameraY + 104, 36, (byte) 0, 1);
			break;
		case 17:
			Painter.draw(34, cameraX, cameraY, 20, (byte) 0, 0);
			break;
		}
	}

	/**
	 * Camera x that puts world x at offsetX in the view, clamped to 0 at the left and to map pixel
	 * width minus view width at the right. With 100 columns of 24 pixels and a 240-pixel view, the
	 * right limit is 2160; x = 100 gives -20, which becomes 0.
	 */
	public int clampX(int x) {
		return (short) Math.min((short) Math.max((short) (x - offsetX), 0), mapSize[0] * tileWidth - viewWidth);
	}

	/**
	 * Same as clampX on the vertical axis, using offsetY, the row count and viewHeight.
	 */
	public int clampY(int y) {
		return (short) Math.min((short) Math.max((short) (y - offsetY), 0), mapSize[1] * tileHeight - viewHeight);
	}

	/**
	 * Moves the camera toward the target minus offset by at most scrollSpeed per axis, and snaps
	 * to it once within that step. With target x 500, offset 120 and camera 300, the gap is 80, so
	 * the camera moves to 312. With a gap of 10 it goes straight to 380.
	 */
	public void followTarget(int targetX, int targetY) {
		if (Math.abs(targetX - cameraX - offsetX) > scrollSpeed) {
			if (targetX - cameraX - offsetX >= scrollSpeed) {
				cameraX += scrollSpeed;
			} else {
				cameraX -= scrollSpeed;
			}
		} else {
			cameraX = (short) (targetX - offsetX);
		}
		// Clamps after stepping: the left limit is 0 and the right limit is map pixel width minus
		// view width. The vertical axis below follows the same steps.
		cameraX = (short) Math.max(cameraX, 0);
		cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth - viewWidth);
		if (Math.abs(targetY - cameraY - offsetY) > scrollSpeed) {
			if (targetY - cameraY - offsetY >= scrollSpeed) {
				cameraY += scrollSpeed;
			} else {
				cameraY -= scrollSpeed;
			}
		} else {
			cameraY = (short) (targetY - offsetY);
		}
		cameraY = (short) Math.max(cameraY, 0);
		cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight - viewHeight);
	}

	public boolean isFloorAt(int x, int y) {
		// The null check comes first because tileAt reads tiles.length.
		if (tiles == null)
			return false;
		// tileAt returns the tile byte, and -1 means either outside the map or an empty cell.
		if (tileAt(x, y) == -1)
			return false;
		// True only for a tile whose type has flag 1 and whose kind bits are 0. isSlopeAt below
		// makes the same test with kind 1.
		if (Painter.hasFlag(tileTypes[tileType(tileAt(x, y))], (byte) 1) && tileKind(tileAt(x, y)) == 0) {
			return true;
		}
		return false;
	}

	public boolean isSlopeAt(int x, int y) {
		if (tiles == null)
			return false;
		if (tileAt(x, y) == -1)
			return false;
		if (Painter.hasFlag(tileTypes[tileType(tileAt(x, y))], (byte) 1) && tileKind(tileAt(x, y)) == 1) {
			return true;
		}
		return false;
	}

	public boolean isHazardAt(int x, int y) {
		if (tiles == null)
			return false;
		if (tileAt(x, y) == -1)
			return false;
		// isHazardAt and isBlockedAt make the same test, flag 0 on the tile's type, whatever the
		// kind bits. isPlatformAt adds a check for kind 1.
		if (Painter.hasFlag(tileTypes[tileType(tileAt(x, y))], (byte) 0))
			return true;
		return false;
	}

	public boolean isBlockedAt(int x, int y) {
		if (tiles == null)
			return false;
		if (tileAt(x, y) == -1)
			return false;
		if (Painter.hasFlag(tileTypes[tileType(tileAt(x, y))], (byte) 0)) {
			return true;
		}
		return false;
	}

	public boolean isPlatformAt(int x, int y) {
		if (tiles == null)
			return false;
		if (tileAt(x, y) == -1)
			return false;
		if (Painter.hasFlag(tileTypes[tileType(tileAt(x, y))], (byte) 0) && tileKind(tileAt(x, y)) == 1) {
			return true;
		}
		return false;
	}

	public boolean isOpenAt(int x, int y) {
		// Because && binds tighter than ||, the result is false when a tile lacking flag 15 is
		// here, or when a live kind-11 monster covers the point, even with no map loaded.
		if (tiles != null && tileAt(x, y) != -1 && !Painter.hasFlag(tileTypes[tileType(tileAt(x, y))], (byte) 15) || findMonsterAt(x, y, 11) != -1) {
			return false;
		}
		return true;
	}

	public boolean isClearAt(int x, int y) {
		// Same tile test as isOpenAt, but the monster check looks for kinds 7, 8 and 9.
		if (tiles != null && tileAt(x, y) != -1 && !Painter.hasFlag(tileTypes[tileType(tileAt(x, y))], (byte) 15) || findMonsterAt(x, y, 7) != -1
				|| findMonsterAt(x, y, 8) != -1 || findMonsterAt(x, y, 9) != -1) {
			return false;
		}
		return true;
	}

	public boolean isFreeAt(int x, int y) {
		// Blocked by a tile whose type lacks flag 13, by any trigger box, or by a kind-7 monster.
		if (tiles != null && tileAt(x, y) != -1 && !Painter.hasFlag(tileTypes[tileType(tileAt(x, y))], (byte) 13) || findTriggerAt(x, y) != -1
				|| findMonsterAt(x, y, 7) != -1) {
			return false;
		}
		return true;
	}

	public boolean isPassable(int x, int y) {
		// False when a tile here lacks flag 0 and also lacks at least one of flags 15, 14 and 13,
		// or when any object box covers the point. An empty or out-of-map cell counts as passable
		// unless an object is there.
		if (tiles != null && tileAt(x, y) != -1 && !Painter.hasFlag(tileTypes[tileType(tileAt(x, y))], (byte) 0)
				&& (!Painter.hasFlag(tileTypes[tileType(tileAt(x, y))], (byte) 15) || !Painter.hasFlag(tileTypes[tileType(tileAt(x, y))], (byte) 14)
						|| !Painter.hasFlag(tileTypes[tileType(tileAt(x, y))], (byte) 13))
				|| findObjectAt(x, y) != -1) {
			return false;
		}
		return true;
	}

	public boolean isSolid(int x, int y) {
		// A tile lacking flag 14, or an object box, makes the point solid. A point inside a kind-0
		// object in state 3 makes findObjectAt return -1, so that object does not count.
		if (tiles != null && tileAt(x, y) != -1 && !Painter.hasFlag(tileTypes[tileType(tileAt(x, y))], (byte) 14) || findObjectAt(x, y) != -1) {
			return true;
		}
		return false;
	}

	public boolean isEmpty(int x, int y) {
		if (tiles == null)
			return true;
		// Out-of-map points, empty cells and tiles with flag 15 all count as empty, as does any
		// point when no map is loaded.
		if (tileAt(x, y) == -1 || Painter.hasFlag(tileTypes[tileType(tileAt(x, y))], (byte) 15))
			return true;
		return false;
	}

	private byte tileAt(int x, int y) {
		// The cell index comes from the same column-major layout as drawTiles, and tiles must be
		// non-null.
		int index = x / tileWidth * mapSize[1] + y / tileHeight;
		// The x < 0 and y < 0 tests are needed because integer division truncates toward zero: x =
		// -5 with 24-pixel tiles gives column 0 and would read a real cell. The y bound stops a
		// point below the bottom row from reading the top cell of the next column.
		if (index < 0 || index >= tiles.length || y < 0 || y >= mapSize[1] * tileHeight || x > mapSize[0] * tileWidth || x < 0)
			return -1;
		return tiles[index];
	}

	// Bits 6 and 7 of a tile byte.
	public static int tileKind(int i) {
		// The arithmetic shift keeps the sign of a negative byte, and & 3 removes it. Byte 0xC5
		// arrives as -59; -59 >> 6 is -1, and -1 & 3 gives kind 3. The &= -1 leaves i unchanged.
		return (i &= -1) >> 6 & 3;
	}

	// Bit 6 of a tile byte.
	public static int tileVariant(int i) {
		// Shifting left by one and then right by seven moves bit 6 into bit 0. For 0x45 (69) this
		// gives 138 >> 7 = 1.
		return (i &= -1) << 1 >> 7 & 1;
	}

	// Low six bits of a tile byte.
	public static int tileType(int i) {
		// For 0x45 the type is 5. It indexes tileTypes, and drawTiles adds 200 to it to pick the
		// tile image.
		return (i &= -1) & 0x3F;
	}

	/**
	 * Widens a byte to 0..255, so -56 becomes 200. loadMap uses it so that map dimensions above
	 * 127 read correctly.
	 */
	static int toUnsigned(byte value) {
		int i = value;
		if (value < 0)
			i += 256;
		return i;
	}

	/**
	 * Draws the image at each row's x and y multiplied by scale, skipping rows that lie wholly
	 * left of the view. The rows must be sorted by x, because the loop returns at the first row
	 * whose x lies past the view's right edge.
	 */
	public void drawSprites(int imageId, short[][] sprites, boolean flag, int layer, int scale) {
		short width = (short) Painter.getImage(imageId).getWidth();
		short height = (short) Painter.getImage(imageId).getHeight();
		for (int index = 0; index < sprites.length; index++) {
			int x = sprites[index][0] * scale;
			int y = sprites[index][1] * scale;
			if (x > cameraX + viewWidth) {
				return;
			}
			if (x + width >= cameraX) {
				Painter.draw(imageId, x, y, 0, 0, width, height, 20, (byte) 0, layer);
			}
		}
	}

	/**
	 * Draws each row as count copies of the image side by side. count comes from column 2, or is 1
	 * when the first row holds only x and y. Rows must be sorted by x for the same early return as
	 * drawSprites, and a row is drawn when any part of its run reaches the camera.
	 */
	public void drawSpriteRow(int imageId, short[][] sprites, boolean flag, int layer) {
		short width = (short) Painter.getImage(imageId).getWidth();
		short height = (short) Painter.getImage(imageId).getHeight();

		for (int index = 0; index < sprites.length; index++) {
			byte count;
			if (sprites[0].length == 2) {
				count = 1;
			} else {
				count = (byte) sprites[index][2];
			}
			if (sprites[index][0] > cameraX + viewWidth) {
				return;
			}
			if (sprites[index][0] + width * count >= cameraX) {
				for (int k = 0; k < count; k++) {
					Painter.draw(imageId, sprites[index][0] + k * width, sprites[index][1], 0, 0, width, height, 36, (byte) 0, layer);
				}
			}
		}
	}

	/**
	 * Same low-six-bit mask as tileType.
	 */
	public static int lowBits(int i) {
		return (i &= -1) & 0x3F;
	}

	public int tileTypeAt(int x, int y) {
		// Outside the map tileAt gives -1, so this returns 63 (-1 & 0x3F), the same as for an
		// empty cell.
		return lowBits(tileAt(x, y));
	}

	// Map file: column count, row count, tile width, tile height, tile bytes, then each tile type's label and flags.
	public void loadMap(String path) {
		// Nulling both arrays first means a read that fails before they are allocated leaves them
		// null instead of holding the previous map.
		tiles = null;
		tileTypes = null;
		// Class.getResourceAsStream resolves the path relative to this class's package.
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
		try {
			mapSize[0] = toUnsigned(stream.readByte());
			mapSize[1] = toUnsigned(stream.readByte());
			tileWidth = stream.readByte();
			tileHeight = stream.readByte();
			// Columns times rows bytes follow the four header bytes, in the column-major order
			// that drawTiles and tileAt index.
			tiles = new byte[mapSize[0] * mapSize[1]];
			stream.readFully(tiles);
			// The type count is a signed short. Each entry is a one-byte length, that many label
			// bytes, then a short flag word.
			short count = stream.readShort();
			labels = new String[count];
			tileTypes = new short[count];
			for (int index = 0; index < count; index++) {
				byte[] bytes = new byte[stream.readByte()];
				stream.readFully(bytes);
				// new String(byte[]) decodes with the platform's default encoding.
				labels[index] = new String(bytes);
				tileTypes[index] = stream.readShort();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { stream.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Sets a row's state in [3] and restarts its counter in [4], so the new state's animation
	 * begins at its first step.
	 */
	public void setSpriteState(byte state, int index, short[][] sprites) {
		sprites[index][4] = 0;
		sprites[index][3] = state;
	}

	/**
	 * Returns the index of the first monster of the given kind whose hit box contains the point
	 * strictly inside, or -1. The first switch sets hitWidth and hitHeight for the kind; the
	 * second applies the box shape. Kinds with no case in the second switch, such as 5 and 12,
	 * never match.
	 */
	public int findMonsterAt(int x, int y, int kind) {
		if (monsters == null)
			return -1;
		for (int index = 0; index < monsters.length; index++) {
			if (monsters[index][2] != kind)
				continue;
			switch (monsters[index][2]) {
			case 1:
				hitWidth = 22;
				hitHeight = 16;
				break;
			case 3:
				hitWidth = 21;
				hitHeight = 15;
				break;
			case 4:
			case 11:
			case 14:
				hitWidth = 24;
				hitHeight = 24;
				break;
			case 6:
				hitWidth = 96;
				hitHeight = 24;
				break;
			case 7:
				hitWidth = 24;
				hitHeight = 44;
				break;
			case 8:
				hitWidth = 24;
				hitHeight = 174;
				break;
			case 9:
				hitWidth = 48;
				hitHeight = 48;
				break;
			case 10:
				hitWidth = 20;
				hitHeight = 20;
				break;
			}
			switch (monsters[index][2]) {
			case 1:
			case 3:
			case 4:
			case 10:
				// Kinds 1, 3, 4 and 10 use a box centred across a tile-sized square that sits on
				// y. For kind 1 with 24-pixel tiles, the side gap is (24 - 22) / 2 = 1 and the top
				// gap is 24 - 16 = 8. So x must lie in (mx + 1, mx + 23) and y in (my - 16, my).
				byte halfGapX = (byte) ((tileHeight - hitWidth) / 2);
				byte gapY = (byte) (tileHeight - hitHeight);
				if (x > monsters[index][0] + halfGapX && x < monsters[index][0] + tileHeight - halfGapX && y < monsters[index][1]
						&& y > monsters[index][1] - tileHeight + gapY && monsters[index][3] == 2)
					return index;
				break;
			case 6:
				// Kind 6 spans 48 pixels on each side of x and 24 pixels up from y. This matches
				// the four 24-pixel segments that updateMonsters draws from x - 48.
				if (x > monsters[index][0] - 48 && x < monsters[index][0] + 48 && y < monsters[index][1] && y > monsters[index][1] - 24 && monsters[index][3] == 2)
					return index;
				break;
			case 7:
				// Kind 7 needs no live state. Its box runs from 29 above y to 15 below it, 44
				// pixels tall in total.
				if (x > monsters[index][0] && x < monsters[index][0] + hitWidth && y < monsters[index][1] + 15 && y > monsters[index][1] - 29)
					return index;
				break;
			case 8:
			case 9:
			case 11:
			case 14:
				// Kinds 8, 9, 11 and 14 extend hitWidth to the right of x and hitHeight up from y,
				// and must be live.
				if (x > monsters[index][0] && x < monsters[index][0] + hitWidth && y < monsters[index][1] && y > monsters[index][1] - hitHeight && monsters[index][3] == 2)
					return index;
				break;
			}
		}
		return -1;
	}

	/**
	 * Returns the index, as a byte, of the first object whose box strictly contains the point, or
	 * -1.
	 */
	public byte findObjectAt(int x, int y) {
		if (objects == null)
			return -1;
		for (int index = 0; index < objects.length; index++) {
			switch (objects[index][2]) {
			case 2:
				// Kind 2 widens a one-tile box by half its current spread [9] on each side. With a
				// spread of 96 the range is x0 - 48 to x0 + tileHeight + 48; fully collapsed, it
				// is one tile.
				if (x > objects[index][0] - objects[index][9] / 2 && x < objects[index][0] + tileHeight + objects[index][9] / 2 && y < objects[index][1] && y > objects[index][1] - tileHeight)
					return (byte) index;
				break;
			default:
				if (x > objects[index][0] && x < objects[index][0] + tileHeight && y < objects[index][1] && y > objects[index][1] - tileHeight) {
					// A kind-0 object in state 3 is reported as no object, and the search stops
					// there.
					if (objects[index][2] == 0 && objects[index][3] == 3)
						return -1;
					return (byte) index;
				}
				break;
			}
		}
		return -1;
	}

	public byte findTriggerAt(int x, int y) {
		if (triggers == null)
			return -1;
		for (int index = 0; index < triggers.length; index++) {
			// The box is one tile wide and 30 pixels tall above the trigger's y, the height of the
			// trigger frames in updateTriggers.
			if (x > triggers[index][0] && x < triggers[index][0] + tileHeight && y < triggers[index][1] && y > triggers[index][1] - 30) {
				return (byte) index;
			}
		}
		return -1;
	}

	// Each trigger row: x, y, start x, start y, state, frame.
	public void loadTriggers() {
		// Only stages 0 and 1 have triggers. Every row starts resting in state 7 at its start
		// position.
		switch (game.stageId) {
		case 0:
			triggers = (new int[][] { new int[] { 600, 264, 600, 264, 7, 0 } });
			break;
		case 1:
			triggers = (new int[][] { new int[] { 216, 288, 216, 288, 7, 0 }, new int[] { 1728, 192, 1728, 192, 7, 0 } });
			break;
		default:
			triggers = null;
			break;
		}
	}

	/**
	 * Draws the next colour of the border flash as two nested rectangles one pixel apart on layer
	 * 9000, then advances flashFrame. After nine calls it clears flashing and resets the frame, so
	 * the next flash starts from the first colour.
	 */
	public void updateFlash() {
		int[] colors = { 16711680, 12648448, 9306114, 12648448, 16711680, 12648448, 9306114, 12648448, 16711680 };
		Painter.draw((byte) 1, cameraX, cameraY, viewWidth - 1, viewHeight - 1, false, 20, colors[flashFrame], 9000);
		Painter.draw((byte) 1, cameraX + 1, cameraY + 1, viewWidth - 3, viewHeight - 3, false, 20, colors[flashFrame], 9000);
		if (++flashFrame >= colors.length) {
			flashing = false;
			flashFrame = 0;
		}
	}

	/**
	 * Advances and draws every object by kind. Each kind keeps its own state machine in [3], with
	 * the per-state step count in [4].
	 */
	public void updateObjects() {
		if (objects == null)
			return;
		for (int index = 0; index < objects.length; index++) {
			switch (objects[index][2]) {
			case 4: {
				switch (objects[index][3]) {
				case 1:
					// State 1 moves the object and the active player right together by 4 pixels
					// per frame. State 5 below lifts both by 4 pixels.
					objects[index][0] += 4;
					game.players[StageScene.activePlayer].x += 4;
					// Reaching the step limit in [5] ends the move: state 7, a reset counter and
					// unlocked input. With a limit of 54, that takes 54 frames and covers 216
					// pixels.
					if (++objects[index][4] >= objects[index][5]) {
						objects[index][3] = 7;
						objects[index][4] = 0;
						game.inputLocked = false;
					}
					break;
				case 5:
					game.players[StageScene.activePlayer].y -= 4;
					objects[index][1] -= 4;
					if (++objects[index][4] >= objects[index][5]) {
						objects[index][3] = 7;
						objects[index][4] = 0;
						game.inputLocked = false;
					}
					break;
				case 7:
					// In state 7 the object waits until the active player is at least viewWidth +
					// 50 pixels away horizontally, then returns to its start position in state 2.
					if (Math.abs(game.players[StageScene.activePlayer].x - objects[index][0]) >= viewWidth + 50) {
						objects[index][3] = 2;
						objects[index][0] = objects[index][7];
						objects[index][1] = objects[index][8];
					}
					break;
				}
				byte[] steps = { 0, 0, 1, 1 };
				// The source x follows MainCanvas.tick as 0, 0, 28, 28, switching every two ticks.
				Painter.draw(28, objects[index][0] - 2, objects[index][1] - 13, steps[MainCanvas.tick % 4] * 28, 0, 28, 11, 36, (byte) 0, 25);
				break;
			}
			case 5: {
				byte[][] frames = { { 0, 0, 24, 15 }, { 24, 0, 24, 15 }, { 48, 0, 24, 15 } };
				// Waits 20 frames in state 7, then plays a 12-step animation in state 9 that adds
				// an effect on its first step, then returns to state 7: a 32-frame cycle.
				switch (objects[index][3]) {
				case 7:
					Painter.draw(23, objects[index][0], objects[index][1] + 4, frames[0], 36, (byte) 0, 25);
					if (++objects[index][4] >= 20) {
						objects[index][3] = 9;
						objects[index][4] = 0;
					}
					break;
				case 9: {
					byte[] steps = { 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2 };
					if (objects[index][4] == 0)
						game.addFx(objects[index][0] + 12, objects[index][1] - 12, 24, false, 0, 9, 23, 0, 0);
					Painter.draw(23, objects[index][0], objects[index][1] + 4, frames[steps[objects[index][4]]], 36, (byte) 0, 25);
					if (++objects[index][4] >= steps.length) {
						objects[index][3] = 7;
						objects[index][4] = 0;
					}
					break;
				}
				}
				break;
			}
			case 0: {
				byte[][] frames = { { 0, 0, 24, 24 }, { 24, 0, 24, 24 }, { 48, 0, 16, 16 }, { 64, 0, 12, 12 }, { 0, 0, 0, 0 },
						{ 76, 0, 24, 24 } };
				// Kind 0 cycles through three states. In state 2 it grows and holds, and
				// findObjectAt reports it. In state 7 it blinks and shrinks. In state 3 it shows
				// an alternating frame, findObjectAt ignores it, and a projectile hit restarts
				// state 2.
				switch (objects[index][3]) {
				case 2: {
					byte[] steps = { 3, 3, 2, 2, 0 };
					byte[] offsets = { 6, 6, 4, 4, 0 };
					// Frames smaller than a tile are offset to stay centred on the 24-pixel cell:
					// the 12-pixel frame moves by (24 - 12) / 2 = 6 and the 16-pixel frame by 4. y
					// is reduced by the same amount because y is the bottom edge.
					Painter.draw(14, objects[index][0] + offsets[objects[index][4]], objects[index][1] - offsets[objects[index][4]], frames[steps[objects[index][4]]], 36, (byte) 0, 25);
					// The step counter stops on the last step, so the full-size frame stays up
					// while [5] counts to 110 frames.
					if (++objects[index][4] >= steps.length)
						objects[index][4] = (short) (steps.length - 1);
					if (++objects[index][5] >= 110) {
						objects[index][4] = 0;
						objects[index][5] = 0;
						objects[index][3] = 7;
					}
					break;
				}
				case 3: {
					byte[] steps = { 1, 1, 1, 5, 5, 5 };
					Painter.draw(14, objects[index][0], objects[index][1], frames[steps[objects[index][4]]], 36, (byte) 0, 25);
					// A projectile overlapping the 24-pixel box restarts the object in state 2. It
					// also moves the projectile to (-100, -100), sets projectile [3] to 0 and [2]
					// to 1, and sets game.bossPhase to 0.
					if (Painter.overlaps(objects[index][0], objects[index][1], 24, 24, StageScene.projectile[0] - 4, StageScene.projectile[1] + 4, 8, 8)) {
						objects[index][4] = 0;
						objects[index][3] = 2;
						StageScene.projectile[0] = -100;
						StageScene.projectile[1] = -100;
						StageScene.projectile[3] = 0;
						StageScene.projectile[2] = 1;
						game.bossPhase = 0;
					}
					if (++objects[index][4] >= steps.length)
						objects[index][4] = 0;
					break;
				}
				case 7: {
					// The steps alternate frame 0 with the empty frame 4 for ten frames, a blink,
					// then shrink through the 16- and 12-pixel frames before state 3.
					byte[] steps = { 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 2, 2, 3, 3 };
					byte[] offsets = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 6, 6 };
					Painter.draw(14, objects[index][0] + offsets[objects[index][4]], objects[index][1] - offsets[objects[index][4]], frames[steps[objects[index][4]]], 36, (byte) 0, 25);
					if (++objects[index][4] >= steps.length) {
						objects[index][4] = 0;
						objects[index][3] = 3;
					}
					break;
				}
				}
				break;
			}
			case 1:
				Painter.draw(4, objects[index][0], objects[index][1] - 5, 24, 0, 24, 19, 36, (byte) 0, 25);
				break;
			case 2:
				// Kind 2 runs a cycle of state 7 (wait 24), state 6 (collapse 24), state 4 (wait
				// 24) and state 5 (expand 24). During the collapse, [5] goes from -48 to 0, [8]
				// from 48 to 0 and [9] from 96 to 0, moving 2 or 4 pixels per frame.
				switch (objects[index][3]) {
				case 4:
					if (++objects[index][4] >= 24) {
						objects[index][4] = 0;
						objects[index][3] = 5;
					}
					break;
				case 5:
					objects[index][5] -= 2;
					objects[index][8] += 2;
					// The inner offsets move only while the counter, read before it is
					// incremented, is 0 to 11. Twelve steps of 2 pixels take -24 to 0, so they
					// reach the centre together with the outer ones.
					objects[index][6] += (objects[index][4] <= 11 ? -2 : 0);
					objects[index][7] += (objects[index][4] <= 11 ? 2 : 0);
					objects[index][9] += 4;
					if (++objects[index][4] >= 24) {
						objects[index][4] = 0;
						objects[index][3] = 7;
					}
					break;
				case 6:
					objects[index][5] += 2;
					objects[index][8] -= 2;
					objects[index][6] += (objects[index][4] <= 11 ? 2 : 0);
					objects[index][7] += (objects[index][4] <= 11 ? -2 : 0);
					objects[index][9] -= 4;
					if (++objects[index][4] >= 24) {
						objects[index][4] = 0;
						objects[index][3] = 4;
					}
					break;
				case 7:
					if (++objects[index][4] >= 24) {
						objects[index][4] = 0;
						objects[index][3] = 6;
					}
					break;
				}
				// The five parts are drawn at the four offsets and at x itself.
				Painter.draw(114, objects[index][0] + objects[index][5], objects[index][1] - 8, 36, (byte) 0, 25);
				Painter.draw(114, objects[index][0] + objects[index][6], objects[index][1] - 8, 36, (byte) 0, 25);
				Painter.draw(114, objects[index][0], objects[index][1] - 8, 36, (byte) 0, 25);
				Painter.draw(114, objects[index][0] + objects[index][7], objects[index][1] - 8, 36, (byte) 0, 25);
				Painter.draw(114, objects[index][0] + objects[index][8], objects[index][1] - 8, 36, (byte) 0, 25);
				break;
			}
		}
	}

	/**
	 * Advances and draws each trigger, then returns a displaced one to its start once the player
	 * is far away.
	 */
	public void updateTriggers() {
		if (triggers == null)
			return;
		byte[][] frames = { { 0, 0, 24, 30 }, { 24, 0, 26, 30 }, { 50, 0, 30, 30 } };

		for (int index = 0; index < triggers.length; index++) {
			switch (triggers[index][4]) {
			case 2: {
				byte[] steps = { 1, 2, 2, 1 };
				byte[] offsets = { -1, -3, -3, -1 };
				// Frames 1 and 2 are 26 and 30 pixels wide, so offsets -1 and -3 centre them on
				// the 24-pixel spot: (24 - 26) / 2 = -1.
				Painter.draw(6, triggers[index][0] + offsets[triggers[index][5]], triggers[index][1] + 4, frames[steps[triggers[index][5]]], 36, (byte) 0, 45);
				if (++triggers[index][5] >= steps.length) {
					triggers[index][5] = 0;
					triggers[index][4] = 7;
				}
				break;
			}
			case 6: {
				Painter.draw(6, triggers[index][0], triggers[index][1] + 4, frames[0], 36, (byte) 0, 45);
				// Falls 10 pixels per frame until either bottom corner, 2 pixels in from each
				// side, finds solid ground 5 pixels below.
				triggers[index][1] += 10;
				if (isSolid(triggers[index][0] + 2, triggers[index][1] + 5) || isSolid(triggers[index][0] + tileHeight - 2, triggers[index][1] + 5)) {
					// Snaps the bottom to a row boundary. With 24-pixel tiles and y = 270, (270 +
					// 5) / 24 = 11, so y becomes 264.
					triggers[index][1] = (triggers[index][1] + 5) / tileHeight * tileHeight;
					triggers[index][5] = 0;
					triggers[index][4] = 7;
				}
				break;
			}
			case 7: {
				Painter.draw(6, triggers[index][0], triggers[index][1] + 4, frames[0], 36, (byte) 0, 45);
				// A resting trigger with nothing solid under either corner starts to fall.
				if (!isSolid(triggers[index][0] + 2, triggers[index][1] + 5) && !isSolid(triggers[index][0] + tileHeight - 2, triggers[index][1] + 5)) {
					triggers[index][5] = 0;
					triggers[index][4] = 6;
				}
				break;
			}
			}
			// A trigger moved from its start returns there, resting, once the active player is at
			// least viewWidth pixels away horizontally.
			if (triggers[index][0] != triggers[index][2] || triggers[index][1] != triggers[index][3]) {
				if (Math.abs(game.players[StageScene.activePlayer].x - triggers[index][0]) >= viewWidth) {
					triggers[index][0] = triggers[index][2];
					triggers[index][1] = triggers[index][3];
					triggers[index][5] = 0;
					triggers[index][4] = 7;
				}
			}
		}
	}

	/**
	 * Puts every block back at its start, unlocks locked blocks and makes the kind-14 targets live
	 * again. Both blocks and monsters must be non-null, as they are on stage 13.
	 */
	public void resetBlocks() {
		for (int index = 0; index < blocks.length; index++) {
			if (blocks[index][0] != blocks[index][5]) {
				blocks[index][0] = blocks[index][5];
			}
			if (blocks[index][1] != blocks[index][6]) {
				blocks[index][1] = blocks[index][6];
			}
			// Only locked blocks (frame 1) go back to frame 0. The other frames are fixed shapes
			// and stay as they are.
			if (blocks[index][2] == 1) {
				blocks[index][2] = 0;
			}
		}
		for (int index = 0; index < monsters.length; index++) {
			if (monsters[index][2] == 14) {
				monsters[index][3] = 2;
			}
		}
	}

	/**
	 * Advances and draws every monster by kind. Live monsters are in state 2; other states play a
	 * reaction and most return to 2 once the active player is far enough away.
	 */
	public void updateMonsters() {
		if (monsters == null)
			return;
		// Both tables end with an empty rectangle, which is the last step of the kind-5 and kind-6
		// animations.
		byte[][] frames = { { 0, 0, 24, 24 }, { 24, 0, 24, 24 }, { 48, 0, 24, 24 }, { 0, 0, 0, 0 } };
		byte[][] partFrames = { { 0, 0, 24, 24 }, { 24, 0, 24, 24 }, { 48, 0, 24, 24 }, { 0, 0, 0, 0 } };
		// Source rectangles for kind 8: a 15-pixel-wide base and three 11-pixel-wide segment
		// frames.
		byte[][] sizes = { { 0, 0, 15, 22 }, { 15, 0, 11, 22 }, { 26, 0, 11, 22 }, { 37, 0, 11, 22 } };
		for (int index = 0; index < monsters.length; index++) {
			switch (monsters[index][2]) {
			case 1:
				if (monsters[index][3] == 2) {
					// Kind 1's counter advances in both branches. While live, it shows source x 66
					// on every third frame and 44 otherwise. While not live, it counts to 80, and
					// setSpriteState then makes it live again with the counter reset.
					Painter.draw(125, monsters[index][0] + 1, monsters[index][1] + 4, ++monsters[index][4] % 3 == 0 ? 66 : 44, 0, 22, 16, 36, (byte) 0, 50);
				} else if (++monsters[index][4] >= 80) {
					setSpriteState((byte) 2, index, monsters);
				}
				break;
			case 3:
				// Kind 3 animates only while live; nothing here returns it to state 2 once its
				// state changes.
				if (monsters[index][3] == 2) {
					Painter.draw(2, monsters[index][0] + 1, monsters[index][1] + 4, 0, ++monsters[index][4] % 3 == 0 ? 15 : 0, 21, 15, 36, (byte) 0, 50);
				}
				break;
			case 4:
				if (monsters[index][3] == 2)
					Painter.draw(58, monsters[index][0], monsters[index][1] + 4, 0, 0, 24, 24, 36, (byte) 0, 50);
				break;
			case 5:
				switch (monsters[index][3]) {
				case 2:
					Painter.draw(59, monsters[index][0], monsters[index][1] + 4, 0, 0, 24, 24, 36, (byte) 0, 35);
					break;
				case 3: {
					byte[] steps = { 1, 2, 2, 3, 2, 3, 2, 3 };
					Painter.draw(59, monsters[index][0], monsters[index][1] + 4, frames[steps[monsters[index][4]]], 36, (byte) 0, 35);

					if (++monsters[index][4] >= steps.length) {
						monsters[index][3] = 7;
						monsters[index][4] = 0;
						// When game.randomInt(100) returns 1 or more, row 0 of the table moves
						// here and becomes live. The stages that list kind-5 monsters keep a
						// kind-4 row in state 3 at index 0.
						if (game.randomInt(100) >= 1) {
							monsters[0][0] = monsters[index][0];
							monsters[0][1] = monsters[index][1];
							monsters[0][3] = 2;
						}
					}
					break;
				}
				}
				break;
			case 6:
				switch (monsters[index][3]) {
				case 2:
					Painter.draw(65, monsters[index][0] - 48, monsters[index][1], partFrames[0], 36, (byte) 0, 25);
					Painter.draw(65, monsters[index][0] - 24, monsters[index][1], partFrames[0], 36, (byte) 0, 25);
					Painter.draw(65, monsters[index][0], monsters[index][1], partFrames[0], 36, (byte) 0, 25);
					Painter.draw(65, monsters[index][0] + 24, monsters[index][1], partFrames[0], 36, (byte) 0, 25);
					break;
				case 3: {
					byte[] steps = { 0, 1, 2, 3 };
					Painter.draw(65, monsters[index][0] - 48, monsters[index][1], partFrames[steps[monsters[index][4]]], 36, (byte) 0, 25);
					Painter.draw(65, monsters[index][0] - 24, monsters[index][1], partFrames[steps[monsters[index][4]]], 36, (byte) 0, 25);
					Painter.draw(65, monsters[index][0], monsters[index][1], partFrames[steps[monsters[index][4]]], 36, (byte) 0, 25);
					Painter.draw(65, monsters[index][0] + 24, monsters[index][1], partFrames[steps[monsters[index][4]]], 36, (byte) 0, 25);
					// The collapse plays four steps and holds the last, empty one. Only once the
					// active player is viewWidth + 50 pixels away does the monster return to state
					// 2.
					if (++monsters[index][4] >= steps.length) {
						monsters[index][4] = (short) (steps.length - 1);
						if (Math.abs(game.players[StageScene.activePlayer].x - monsters[index][0]) >= viewWidth + 50) {
							monsters[index][4] = 0;
							monsters[index][3] = 2;
						}
					}
					break;
				}
				}
				break;
			case 7:
				Painter.draw(17, monsters[index][0], monsters[index][1] + 15, 36, (byte) 0, 45);
				break;
			case 8:
				switch (monsters[index][3]) {
				case 2: {
					byte[] steps = { 1, 1, 2, 2, 3, 3 };
					// Seven segments stacked 22 pixels apart upward from y - 15, cycling through
					// frames 1, 1, 2, 2, 3, 3.
					for (int k = 0; k < 7; k++) {
						Painter.draw(70, monsters[index][0] + 7, monsters[index][1] + 4 - 19 - k * 22, sizes[steps[monsters[index][4]]], 36, (byte) 0, 39);
					}
					if (++monsters[index][4] >= steps.length) {
						monsters[index][4] = 0;
					}
					break;
				}
				case 3:
					// Adds an effect once, on counter 1, then holds the counter at 3 until the
					// active player is viewWidth + 50 pixels away, when the monster returns to
					// state 2.
					if (monsters[index][4] == 1) {
						StageScene.addEffect(monsters[index][0] + 12, monsters[index][1] + 4 - 19, 9, 0);
					}
					if (++monsters[index][4] >= 4) {
						monsters[index][4] = 3;
					}
					if (Math.abs(game.players[StageScene.activePlayer].x - monsters[index][0]) >= viewWidth + 50) {
						monsters[index][4] = 0;
						monsters[index][3] = 2;
					}
					break;
				}
				// The base is drawn in every state.
				Painter.draw(70, monsters[index][0] + 5, monsters[index][1] + 4, sizes[0], 36, (byte) 0, 38);
				break;
			case 9:
				switch (monsters[index][3]) {
				case 2: {
					Painter.draw(126, monsters[index][0], monsters[index][1] + 4, 36, (byte) 0, 45);
					break;
				}
				case 3: {
					// The counter climbs to 6, which moves x to -100 so the hit box leaves the
					// map, and then holds at 5. Until then it is drawn only on the even counters 2
					// and 4, so it flickers. It goes back to its home x in [5] once the active
					// player is viewWidth + 100 pixels from home; home is used because [0] may
					// already be -100.
					if (++monsters[index][4] >= 6) {
						monsters[index][4] = 5;
						monsters[index][0] = -100;
					}
					if (monsters[index][4] % 2 == 0)
						Painter.draw(126, monsters[index][0], monsters[index][1] + 4, 36, (byte) 0, 45);
					if (Math.abs(game.players[StageScene.activePlayer].x - monsters[index][5]) >= viewWidth + 100) {
						monsters[index][4] = 0;
						monsters[index][3] = 2;
						monsters[index][0] = monsters[index][5];
					}
					break;
				}
				}
				break;
			case 10:
				// Live kind 10 alternates its frame on every third counter. Otherwise it waits for
				// the active player to be viewWidth + 100 pixels away before becoming live again.
				if (monsters[index][3] == 2) {
					Painter.draw(54, monsters[index][0], monsters[index][1], ++monsters[index][4] % 3 == 0 ? 20 : 0, 0, 20, 20, 36, (byte) 0, 50);
				} else {
					if (Math.abs(game.players[StageScene.activePlayer].x - monsters[index][0]) >= viewWidth + 100) {
						monsters[index][4] = 0;
						monsters[index][3] = 2;
					}
				}
				break;
			case 11:
				if (monsters[index][3] == 2)
					Painter.draw(-10, monsters[index][0], monsters[index][1], 0, 0, 24, 24, 36, (byte) 0, 25);
				break;
			case 12:
				Painter.draw(-9, monsters[index][0], monsters[index][1], monsters[index][3] == 2 ? 0 : 24, 0, 24, 24, 36, (byte) 0, 25);
				// Tests overlap with players[0], not the active player. While they overlap, the
				// switch stays in state 3 and calls resetBlocks on every frame, so any moved block
				// goes back to its start on the next frame.
				if (Painter.overlaps(monsters[index][0] + 2, monsters[index][1] - 2, 20, 20, game.players[0].x + 2, game.players[0].y - 2, 20, 20)) {
					monsters[index][3] = 3;
					resetBlocks();
				} else {
					monsters[index][3] = 2;
				}
				break;
			case 14:
				// A live target with an unlocked block at exactly its position locks that block
				// (frame 1). A live target with a locked block on it then leaves state 2, which
				// stops further locking and hides it from findMonsterAt. Both steps can happen in
				// the same pass.
				for (int k = 0; k < blocks.length; k++) {
					if (blocks[k][2] == 0 && monsters[index][3] == 2) {
						if (blocks[k][0] == monsters[index][0] && blocks[k][1] == monsters[index][1])
							blocks[k][2] = 1;
					}
					if (blocks[k][2] == 1 && monsters[index][3] == 2) {
						if (blocks[k][0] == monsters[index][0] && blocks[k][1] == monsters[index][1])
							monsters[index][3] = 3;
					}
				}
				// Drawn with the rectangle call that drawBanner uses for its sky band, here with
				// colour 0, in every state.
				Painter.draw((byte) 1, monsters[index][0], monsters[index][1], 24, 24, true, 36, 0, 21);
				break;
			}
		}
	}

	/**
	 * Draws every scenery sprite by kind. Kinds 8, 12 and 28 also move or animate; the rest are
	 * fixed images offset from x and y.
	 */
	public void updateSprites() {
		if (sprites == null)
			return;
		for (int index = 0; index < sprites.length; index++) {
			switch (sprites[index][2]) {
			case 0:
				Painter.draw(117, sprites[index][0] - 22, sprites[index][1], 36, (byte) 0, 15);
				break;
			case 1:
				Painter.draw(118, sprites[index][0] - 29, sprites[index][1], 36, (byte) 0, 15);
				break;
			case 2:
				Painter.draw(119, sprites[index][0] - 18, sprites[index][1], 36, (byte) 0, 15);
				break;
			case 5:
				Painter.draw(8, sprites[index][0] - 24, sprites[index][1] - 10, 36, (byte) 0, 25);
				break;
			case 6:
				Painter.draw(85, sprites[index][0] - 24, sprites[index][1], 36, (byte) 0, 25);
				break;
			case 7:
				Painter.draw(86, sprites[index][0] + 4, sprites[index][1], 36, (byte) 0, 25);
				break;
			case 8: {
				byte[][] frames = { { 0, 0, 42, 27 }, { 0, 27, 38, 20 }, { 0, 47, 38, 11 } };
				switch (sprites[index][5]) {
				case 0:
					// Kind 8 moves left when [3] is 0 and right otherwise. Its speed class [5]
					// picks a random step of 10 to 17, 4 to 7 or 6 to 15 pixels, assuming
					// randomInt(n) returns 0 to n - 1.
					sprites[index][0] += (sprites[index][3] == 0 ? -(game.randomInt(8) + 10) : game.randomInt(8) + 10);
					break;
				case 1:
					sprites[index][0] += (sprites[index][3] == 0 ? -(game.randomInt(4) + 4) : game.randomInt(4) + 4);
					break;
				case 2:
					sprites[index][0] += (sprites[index][3] == 0 ? -(game.randomInt(10) + 6) : game.randomInt(10) + 6);
					break;
				}
				// Vertical jitter of 3 pixels per frame, kept between 56 and 144.
				sprites[index][1] += moveDirs[game.randomInt(7)] * 3;
				sprites[index][1] = (short) Math.max(56, sprites[index][1]);
				sprites[index][1] = (short) Math.min(sprites[index][1], 144);
				// After 100 frames the sprite respawns off screen with a new direction. Direction
				// 0 starts 20 pixels past the view's right edge and direction 1 starts 60 pixels
				// left of the camera, so each enters moving inward.
				if (++sprites[index][4] >= 100) {
					sprites[index][3] = (short) (game.randomInt(1) == 0 ? 0 : 1);
					sprites[index][0] = (short) (sprites[index][3] == 0 ? cameraX + viewWidth + 20 : cameraX - 60);
					sprites[index][1] = (short) (game.randomInt(112) + 56);
					sprites[index][4] = 0;
				}
				Painter.draw(88, sprites[index][0], sprites[index][1], frames[sprites[index][5]], 36, (byte) (sprites[index][3] == 0 ? 0 : 1), 19);
				break;
			}
			case 11:
				Painter.draw(55, sprites[index][0] - 16, sprites[index][1], 36, (byte) 0, 25);
				break;
			case 12:
				sprites[index][0] -= 2;
				// Kind 12 drifts left 2 pixels per frame. Once it is 80 pixels left of the camera,
				// or more than 10 past the right edge, it reappears just past the right edge at y
				// = 100.
				if (sprites[index][0] <= cameraX - 80 || sprites[index][0] >= cameraX + viewWidth + 10) {
					sprites[index][1] = 100;
					sprites[index][0] = (short) (cameraX + viewWidth + 2);
				}
				Painter.draw(11, sprites[index][0], sprites[index][1], 36, (byte) 0, 2);
				break;
			case 13:
				Painter.draw(61, sprites[index][0] - 14, sprites[index][1], 36, (byte) 0, 10);
				break;
			case 14:
				Painter.draw(62, sprites[index][0], sprites[index][1], 36, (byte) 0, 10);
				break;
			case 15:
				Painter.draw(63, sprites[index][0] - 6, sprites[index][1], 36, (byte) 0, 10);
				break;
			case 16:
				Painter.draw(64, sprites[index][0], sprites[index][1], 36, (byte) 0, 10);
				break;
			case 17: {
				// Kind 17 is a column: a foot piece, six 24-pixel shaft pieces, a 40-pixel-wide
				// piece at 168 above y and a top piece at 192 above y.
				byte[][] frames = { { 0, 0, 12, 24 }, { 12, 0, 12, 24 }, { 24, 0, 12, 24 }, { 0, 24, 40, 24 } };
				Painter.draw(52, sprites[index][0] + 6, sprites[index][1], frames[2], 36, (byte) 0, 25);
				for (int k = 0; k < 6; k++) {
					Painter.draw(52, sprites[index][0] + 6, sprites[index][1] - 24 - k * 24, frames[1], 36, (byte) 0, 25);
				}
				Painter.draw(52, sprites[index][0] - 8, sprites[index][1] - 168, frames[3], 36, (byte) 0, 25);
				Painter.draw(52, sprites[index][0] + 6, sprites[index][1] - 192, frames[0], 36, (byte) 0, 25);
				break;
			}
			case 18:
				Painter.draw(53, sprites[index][0], sprites[index][1], 36, (byte) 0, 25);
				break;
			case 19:
				Painter.draw(89, sprites[index][0] + 3, sprites[index][1], 24, 0, 24, 19, 36, (byte) 0, 25);
				break;
			case 20:
				Painter.draw(89, sprites[index][0], sprites[index][1], 0, 0, 24, 19, 36, (byte) 0, 25);
				break;
			case 21:
				Painter.draw(19, sprites[index][0], sprites[index][1], 36, (byte) 0, 25);
				break;
			case 22:
				Painter.draw(90, sprites[index][0] - 24, sprites[index][1], 36, (byte) 0, 25);
				break;
			case 23:
				Painter.draw(91, sprites[index][0] - 24, sprites[index][1], 36, (byte) 0, 25);
				break;
			case 24:
				Painter.draw(92, sprites[index][0] - 34, sprites[index][1], 36, (byte) 0, 25);
				break;
			case 25:
				Painter.draw(94, sprites[index][0] - 21, sprites[index][1], 36, (byte) 0, 19);
				break;
			case 26:
				Painter.draw(95, sprites[index][0], sprites[index][1], 36, (byte) 0, 25);
				break;
			case 27:
				// Kind 27 takes its source x from the frame column in [5], so each row keeps the
				// random look it got in loadStage.
				Painter.draw(96, sprites[index][0], sprites[index][1], sprites[index][5] * 24, 0, 24, 24, 36, (byte) 0, 19);
				break;
			case 28: {
				byte[][] frames = { { 24, 0, 35, 37 }, { 59, 0, 36, 37 } };
				// The upper part switches frames every two calls, using [4] as the step counter.
				byte[] steps = { 0, 0, 1, 1 };
				Painter.draw(-15, sprites[index][0], sprites[index][1] - 8, 0, 0, 24, 33, 36, (byte) 0, 21);
				Painter.draw(-15, sprites[index][0] - 5, sprites[index][1] - 30, frames[steps[sprites[index][4]]], 36, (byte) 0, 21);

				if (++sprites[index][4] >= steps.length)
					sprites[index][4] = 0;
				break;
			}
			}
		}
	}

	/**
	 * Draws each block with the rectangle for its frame. Locked blocks (frame 1) use layer 21 and
	 * the others use layer 25.
	 */
	public void drawBlocks() {
		for (int index = 0; index < blocks.length; index++) {
			Painter.draw(-8, blocks[index][0], blocks[index][1], frameRects[blocks[index][2]], 36, (byte) 0, (blocks[index][2] == 1 ? 21 : 25));
		}
	}

	/**
	 * Returns the first unlocked block, other than index exclude, whose box strictly contains the
	 * point, or -1. The box runs width pixels right of x and height pixels up from y. Passing the
	 * index of the block being moved lets it be tested against the others.
	 */
	public int findBlockExcluding(int exclude, int x, int y) {
		if (blocks == null)
			return -1;
		for (int index = 0; index < blocks.length; index++) {
			if (blocks[index][2] != 1 && x > blocks[index][0] && x < blocks[index][0] + blocks[index][3] && y < blocks[index][1] && y > blocks[index][1] - blocks[index][4] && index != exclude)
				return index;
		}
		return -1;
	}

	/**
	 * Same test as findBlockExcluding without an excluded index. blocks must be non-null here, as
	 * it is only on stage 13.
	 */
	public byte findBlockAt(int x, int y) {
		for (int index = 0; index < blocks.length; index++) {
			if (blocks[index][2] != 1 && x > blocks[index][0] && x < blocks[index][0] + blocks[index][3] && y < blocks[index][1] && y > blocks[index][1] - blocks[index][4])
				return (byte) index;
		}
		return -1;
	}

}
