/*
 * Three single-bit int flags with values 1, 2 and 4, which can be combined by OR.
 */
package app.depth;

public class BokehFlags {
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 1 << 1;
    public static final int FLAG_FOUR = 1 << 2;
}
