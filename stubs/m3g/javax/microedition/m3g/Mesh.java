/* Stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this plain
 * version lets the game run in MicroEmulator. Only the members that the game calls. */
package javax.microedition.m3g;

/** A VertexBuffer and, per submesh, an index buffer with its appearance. */
public class Mesh extends Node {
    VertexBuffer vertices;
    IndexBuffer[] submeshes;
    Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this(vertices, new IndexBuffer[] { submesh }, new Appearance[] { appearance });
    }

    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        this.vertices = vertices;
        this.submeshes = submeshes;
        this.appearances = appearances;
    }

    public VertexBuffer getVertexBuffer() { return vertices; }

    public Appearance getAppearance(int index) { return appearances[index]; }

    Object3D[] references() {
        Object3D[] refs = new Object3D[1 + submeshes.length + appearances.length];
        refs[0] = vertices;
        System.arraycopy(submeshes, 0, refs, 1, submeshes.length);
        System.arraycopy(appearances, 0, refs, 1 + submeshes.length, appearances.length);
        return refs;
    }
}
