/*
 * Named Unicode code points kept as int constants. Values above 0xFFFF, such as BUBBLE at 0x1F5E8,
 * do not fit in one Java char and need two UTF-16 units, for example from Character.toChars, when
 * turned into a String.
 */
package ir.valvitra.lib;

public class EmojiUnicodes {
    public static final int CIRCLE = 0x26AB;
    public static final int CIRCLE_EMPTY = 0x26AA;
    public static final int DIAMOND_RED = 0x2666;
    public static final int SQUARE = 0x25AA;
    public static final int SQUARE_EMPTY = 0x25AB;
    public static final int BUBBLE = 0x1F5E8;
    public static final int BOOK = 0x1F4D6;
    public static final int CHECK_MARK  = 0x2714;
    public static final int CROSS_MARK  = 0x274C;
    public static final int STAR = 0x2b50;
    public static final int TRIANGLE_RED = 0x1F53A;
    public static final int DIAMOND_BLUE = 0x1F537;
    public static final int DIAMOND_ORANGE = 0x1F538;
    public static final int PEN = 0x1F58A;
    public static final int COMMENT = 0x1F4AC;
    public static final int NOTE = 0x1F4DD;
    public static final int ASTERISK = 0x2734;
    public static final int TRIANGLE_TO_LEFT = 0x25C0;
    public static final int TRIANGLE_TO_RIGHT = 0x25B6;
    public static final int POINT_FINGER_TO_LEFT = 0x1F448;
}
