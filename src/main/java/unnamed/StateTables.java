/*
 * Constant tables shared by implementing classes such as ItemSlots: a six-entry widths array, a 6
 * by 6 byte transitions grid and two three-entry int arrays.
 */
package unnamed;

public interface StateTables {
    public static final int[] widths = new int[]{70, 11, 244, 659, 242, 10};
    public static final byte[][] transitions = new byte[][]{
        {3, 2, -1, -1, -1, 9},
        {-1, -1, -1, -1, 8, -1},
        {4, -1, 1, -1, -1, 10},
        {-1, -1, 0, 7, -1, -1},
        {-1, -1, -1, 6, -1, -1},
        {-1, 5, -1, -1, -1, 11},
    };
    public static final int[] colors = new int[]{-16632094, -16376238, -16603418};
    public static final int[] palette = new int[]{-6416360, -12776950, -874585};
}
