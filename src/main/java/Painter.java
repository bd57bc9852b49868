import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static renderer and image cache. Every draw call only queues an item with its layer; MainCanvas
 * sorts the queue by layer at the end of paint and hands each slot back to paintItem. Coordinates
 * are stored as given and drawn through the Graphics as it stands at flush time. Image id N is the
 * resource /img/N.png, and tile image 200 + type is the one named by the map's label for that type.
 */
public final class Painter {
	static final byte ITEM_IMAGE = 0;
	static final byte ITEM_RECT = 1;
	static final byte ITEM_ARC = 2;
	static final byte ITEM_TEXT = 3;
	static final byte ITEM_BORDERED_TEXT = 4;

	/**
	 * Transform byte to MIDP transform: bit 0 mirrors horizontally, bit 1 vertically.
	 */
	static final int[] TRANSFORMS = { 0, 2, 1, 3 };

	public static int itemCount = 0;
	public static int[] itemOrder = new int[512];
	public static int[] itemLayer = new int[512];
	static byte[] itemType = new byte[512];
	static int[][] itemData = new int[512][];
	static String[] itemText = new String[512];

	static Hashtable images = new Hashtable();
	/** Tile image id to the label that names its file. */
	static Hashtable tileNames = new Hashtable();

	/**
	 * Takes a new slot at the end of the queue, in identity order, growing the arrays when full.
	 */
	private static int addItem(byte type, int layer, int[] data, String text) {
		if (itemCount == itemOrder.length) {
			// The arrays double, so the first growth takes the queue from 512 to 1024 slots.
			int size = itemCount * 2;
			int[] order = new int[size];
			int[] layers = new int[size];
			byte[] types = new byte[size];
			int[][] datas = new int[size][];
			String[] texts = new String[size];
			System.arraycopy(itemOrder, 0, order, 0, itemCount);
			System.arraycopy(itemLayer, 0, layers, 0, itemCount);
			System.arraycopy(itemType, 0, types, 0, itemCount);
			System.arraycopy(itemData, 0, datas, 0, itemCount);
			System.arraycopy(itemText, 0, texts, 0, itemCount);
			itemOrder = order;
			itemLayer = layers;
			itemType = types;
			itemData = datas;
			itemText = texts;
		}
		int s = itemCount++;
		// Each slot starts as its own order entry, so the sort can permute itemOrder while the
		// data stays in place.
		itemOrder[s] = s;
		itemLayer[s] = layer;
		itemType[s] = type;
		itemData[s] = data;
		itemText[s] = text;
		return s;
	}

	public static void paintItem(Graphics g, int slot) {
		int[] d = itemData[slot];
		switch (itemType[slot]) {
		case ITEM_IMAGE:
			Image img = getImage(d[0]);
			// Empty frames and regions outside the image are drawn as nothing.
			if (d[5] <= 0 || d[6] <= 0 || d[3] < 0 || d[4] < 0 || d[3] + d[5] > img.getWidth() || d[4] + d[6] > img.getHeight()) {
				return;
			}
			// Masking with 3 keeps any transform byte inside the table.
			g.drawRegion(img, d[3], d[4], d[5], d[6], TRANSFORMS[d[8] & 3], d[1], d[2], d[7]);
			break;
		case ITEM_RECT:
			g.setColor(d[6]);
			if (d[4] != 0) {
				g.fillRect(d[0], d[1], d[2], d[3]);
			} else {
				g.drawRect(d[0], d[1], d[2], d[3]);
			}
			break;
		case ITEM_ARC:
			g.setColor(d[6]);
			if (d[7] != 0) {
				g.fillArc(d[0], d[1], d[2], d[3], d[4], d[5]);
			} else {
				g.drawArc(d[0], d[1], d[2], d[3], d[4], d[5]);
			}
			break;
		case ITEM_BORDERED_TEXT:
			g.setColor(d[4]);
			// Four copies shifted one pixel left, right, up and down form the outline.
			g.drawString(itemText[slot], d[0] - 1, d[1], d[2]);
			g.drawString(itemText[slot], d[0] + 1, d[1], d[2]);
			g.drawString(itemText[slot], d[0], d[1] - 1, d[2]);
			g.drawString(itemText[slot], d[0], d[1] + 1, d[2]);
			// fall through: the text itself on top of its outline
		case ITEM_TEXT:
			g.setColor(d[3]);
			g.drawString(itemText[slot], d[0], d[1], d[2]);
			break;
		}
	}

	/**
	 * Left and top edges of a box given at an anchor point.
	 */
	private static int[] topLeft(int x, int y, int w, int h, int anchor) {
		// RIGHT wins over HCENTER and BOTTOM over VCENTER. For example, a 10x6 box at (50, 20)
		// with HCENTER | BOTTOM starts at (45, 14).
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= h / 2;
		}
		return new int[] { x, y };
	}

	/** Whole image. */
	public static void draw(int id, int x, int y, int anchor, byte trans, int layer) {
		Image img = getImage(id);
		draw(id, x, y, 0, 0, img.getWidth(), img.getHeight(), anchor, trans, layer);
	}

	/** Region given as {sx, sy, sw, sh}. */
	public static void draw(int id, int x, int y, byte[] src, int anchor, byte trans, int layer) {
		draw(id, x, y, src[0], src[1], src[2], src[3], anchor, trans, layer);
	}

	/** Region given as {sx, sy, sw, sh}. */
	public static void draw(int id, int x, int y, short[] src, int anchor, byte trans, int layer) {
		draw(id, x, y, src[0], src[1], src[2], src[3], anchor, trans, layer);
	}

	/** Region (sx, sy, sw, sh) of an image. */
	public static void draw(int id, int x, int y, int sx, int sy, int sw, int sh, int anchor, byte trans, int layer) {
		addItem(ITEM_IMAGE, layer, new int[] { id, x, y, sx, sy, sw, sh, anchor, trans }, null);
	}

	/** Text in one colour. */
	public static void draw(byte kind, String s, int x, int y, int anchor, int color, int layer) {
		addItem(ITEM_TEXT, layer, new int[] { x, y, anchor, color }, s);
	}

	/** Text in textColor with a one-pixel outline in outlineColor. */
	public static void draw(byte kind, String s, int x, int y, int anchor, int outlineColor, int textColor, int layer) {
		addItem(ITEM_BORDERED_TEXT, layer, new int[] { x, y, anchor, textColor, outlineColor }, s);
	}

	/** Filled or outlined rectangle. */
	public static void draw(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int color, int layer) {
		// Graphics rectangles and arcs take no anchor, so it is resolved to the top-left corner
		// here. Images and text keep theirs for drawRegion and drawString.
		int[] p = topLeft(x, y, w, h, anchor);
		addItem(ITEM_RECT, layer, new int[] { p[0], p[1], w, h, fill ? 1 : 0, 0, color }, null);
	}

	/** Filled or outlined arc. */
	public static void draw(byte kind, int x, int y, int w, int h, int startAngle, int arcAngle, boolean fill, int anchor, int color, int layer) {
		int[] p = topLeft(x, y, w, h, anchor);
		addItem(ITEM_ARC, layer, new int[] { p[0], p[1], w, h, startAngle, arcAngle, color, fill ? 1 : 0 }, null);
	}

	/**
	 * Decimal number from the digit cells digitRects[0..9] of an image, bottom-left at (x, y), with
	 * gap pixels between digits.
	 */
	public static void draw(int value, int x, int y, byte[][] digitRects, int imageId, int gap, int layer) {
		String digits = String.valueOf(value);
		for (int i = 0; i < digits.length(); i++) {
			// value must not be negative, since each character indexes digitRects.
			byte[] rect = digitRects[digits.charAt(i) - '0'];
			draw(imageId, x, y, rect, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, layer);
			// Example: 305 with 6-pixel digits and gap 1 ends 21 pixels to the right.
			x += rect[2] + gap;
		}
	}

	public static void drawImage(int id, int x, int y, int anchor, byte trans, int layer) {
		draw(id, x, y, anchor, trans, layer);
	}

	public static void drawImageFrame(int id, int x, int y, byte[] src, int anchor, byte trans, int layer) {
		draw(id, x, y, src, anchor, trans, layer);
	}

	public static void drawRegion(int id, int x, int y, int sx, int sy, int sw, int sh, int anchor, byte trans, int layer) {
		draw(id, x, y, sx, sy, sw, sh, anchor, trans, layer);
	}

	public static void drawText(byte kind, String s, int x, int y, int anchor, int color, int layer) {
		draw(kind, s, x, y, anchor, color, layer);
	}

	public static void drawBorderedText(byte kind, String s, int x, int y, int anchor, int outlineColor, int textColor, int layer) {
		draw(kind, s, x, y, anchor, outlineColor, textColor, layer);
	}

	public static void drawRect(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int color, int layer) {
		draw(kind, x, y, w, h, fill, anchor, color, layer);
	}

	public static void drawArc(byte kind, int x, int y, int w, int h, int startAngle, int arcAngle, boolean fill, int anchor, int color, int layer) {
		draw(kind, x, y, w, h, startAngle, arcAngle, fill, anchor, color, layer);
	}

	/**
	 * Loads the image on first use and keeps it until released. A missing resource gives a 1x1
	 * image, so callers that measure it still work.
	 */
	public static Image getImage(int id) {
		Integer key = new Integer(id);
		Image img = (Image) images.get(key);
		if (img == null) {
			// A tile id bound by bindTileNames loads under its label; any other id loads under its
			// number.
			Object label = tileNames.get(key);
			String name = "/img/" + (label != null ? label : String.valueOf(id)) + ".png";
			try {
				img = Image.createImage(name);
			} catch (Exception e) {
				System.out.println("missing image " + name);
				// The fallback is cached too, so a missing file is reported once and not retried
				// every frame.
				img = Image.createImage(1, 1);
			}
			images.put(key, img);
		}
		return img;
	}

	public static Image loadImage(int id) {
		return getImage(id);
	}

	public static void releaseImage(int id) {
		images.remove(new Integer(id));
	}

	/**
	 * Drops every cached image whose id is not in keepIds; they load again on their next use.
	 */
	public static void releaseImages(int[] keepIds) {
		// Ids in keepIds that were never loaded stay unloaded; every other image is dropped.
		Hashtable kept = new Hashtable();
		for (int i = 0; i < keepIds.length; i++) {
			Integer key = new Integer(keepIds[i]);
			if (images.get(key) != null) {
				kept.put(key, images.get(key));
			}
		}
		images = kept;
	}

	public static void releaseSprites(int[] keepIds) {
		releaseImages(keepIds);
	}

	/** Loads the listed images ahead of their first use. */
	public static void preloadImages(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			getImage(ids[i]);
		}
	}

	public static void loadSprites(int[] ids) {
		preloadImages(ids);
	}

	/**
	 * Binds tile type i of a newly loaded map to image id 200 + i, named by labels[i]. The tile set
	 * of the previous map is dropped first, since every map reuses the same ids.
	 */
	public static void bindTileNames(String[] labels, int mode) {
		// Uses the old table's size before the table is replaced, so exactly the previous map's
		// tile images are released.
		for (int i = 0; i < tileNames.size(); i++) {
			releaseImage(200 + i);
		}
		tileNames = new Hashtable();
		for (int i = 0; i < labels.length; i++) {
			tileNames.put(new Integer(200 + i), labels[i]);
		}
	}

	/**
	 * Boxes are (left x, bottom y, width, height); true when they overlap.
	 */
	public static boolean checkHit(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		// y is the bottom edge, so the tops are ay - ah and by - bh. The tests are strict: boxes
		// that only touch, such as a at x 0 width 10 and b at x 10, do not hit.
		return ax < bx + bw && bx < ax + aw && ay - ah < by && by - bh < ay;
	}

	public static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		return checkHit(ax, ay, aw, ah, bx, by, bw, bh);
	}

	public static boolean hasFlag(short flags, byte bit) {
		// bit counts from 0, the lowest bit.
		return ((flags >> bit) & 1) != 0;
	}
}
