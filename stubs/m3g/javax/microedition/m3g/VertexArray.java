/* Stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this plain
 * version lets the game run in MicroEmulator. Only the members that the game calls. */
package javax.microedition.m3g;

/** numVertices vertices of numComponents components each, kept as shorts. */
public class VertexArray extends Object3D {
    final int numComponents, componentSize;
    final short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        this.numComponents = numComponents;
        this.componentSize = componentSize;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, byte[] data) {
        for (int i = 0; i < numVertices * numComponents; i++) {
            values[firstVertex * numComponents + i] = data[i];
        }
    }

    public void set(int firstVertex, int numVertices, short[] data) {
        System.arraycopy(data, 0, values, firstVertex * numComponents, numVertices * numComponents);
    }
}
