/* Stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this plain
 * version lets the game run in MicroEmulator. Only the members that the game calls. */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    final int[] indices;
    final int[] stripLengths;

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        this.indices = indices;
        this.stripLengths = stripLengths;
    }

    /** Indices run on from firstIndex. */
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        this(run(firstIndex, stripLengths), stripLengths);
    }

    private static int[] run(int firstIndex, int[] stripLengths) {
        int total = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            total += stripLengths[i];
        }
        int[] indices = new int[total];
        for (int i = 0; i < total; i++) {
            indices[i] = firstIndex + i;
        }
        return indices;
    }
}
