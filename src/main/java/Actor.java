/**
 * Abstract base for game objects, holding the public fields a subclass reads and writes each
 * frame: position and size, speed, hit offsets, animation frame, state, timers, level, group,
 * score and byte buffers. Subclasses supply update and draw. The KIND and VARIANT constants are
 * byte codes of the same type as the kind field, but nothing here ties them to any field.
 */
public abstract class Actor {
    /**
     * Kind codes run from 0 to 28 plus 30, with no 29. They are declared out of numeric order, so
     * compare them by value, not by where they appear.
     */
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte KIND_6 = 6;
    public static final byte KIND_7 = 7;
    public static final byte KIND_8 = 8;
    public static final byte KIND_9 = 9;
    public static final byte KIND_10 = 10;
    public static final byte KIND_11 = 11;
    public static final byte KIND_12 = 12;
    public static final byte KIND_13 = 13;
    public static final byte KIND_22 = 22;
    public static final byte KIND_14 = 14;
    public static final byte KIND_23 = 23;
    public static final byte KIND_30 = 30;
    public static final byte KIND_15 = 15;
    public static final byte KIND_16 = 16;
    public static final byte KIND_17 = 17;
    public static final byte KIND_18 = 18;
    public static final byte KIND_19 = 19;
    public static final byte KIND_20 = 20;
    public static final byte KIND_21 = 21;
    public static final byte KIND_24 = 24;
    public static final byte KIND_25 = 25;
    public static final byte KIND_27 = 27;
    public static final byte KIND_26 = 26;
    public static final byte KIND_28 = 28;
    
    /**
     * VARIANT_NONE is -1, below the 0 to 4 range of the other variants, so it can mark "no
     * variant" without clashing with a real one.
     */
    public static final byte VARIANT_NONE = -1;
    public static final byte VARIANT_0 = 0;
    public static final byte VARIANT_1 = 1;
    public static final byte VARIANT_2 = 2;
    public static final byte VARIANT_3 = 3;
    public static final byte VARIANT_4 = 4;
    
    public byte kind;
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * Unlike its neighbours, flags has package access, so only classes in the same package can
     * read or change it.
     */
    byte flags;
    public short speedX;
    public short speedY;
    public short frame;
    public short hitX;
    public short hitY;
    public boolean active;
    public boolean visible;
    public byte state;
    public int timer;
    public int tick;
    public byte level;
    public byte group;
    public byte[] data;
    public byte[][] grid;
    public short score;
    public byte phase;
    
    public abstract void update();
    public abstract void draw();
}
