/*
 * Builds two ready-to-add M3G meshes from fixed byte tables. Each factory method packs positions
 * into a VertexArray, wraps it in a VertexBuffer, describes triangles with a TriangleStripArray
 * and attaches an Appearance whose layer and compositing set how it draws over other geometry.
 * Neither mesh tests or writes depth, so draw order comes from the layers: M3G renders lower
 * layers first.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class MeshFactory {

    public static Mesh createTriangleMesh() {
        byte[] points = {-1, 0, 0, 1, 0, 0, -1, 0, 1, 1, 0, 1};

        VertexArray posArray = new VertexArray(points.length / 3, 3, 1);
        posArray.set(0, points.length / 3, points);

        VertexBuffer vBuff = new VertexBuffer();
        vBuff.setPositions(posArray, 1.0f, null);
        vBuff.setDefaultColor(0xff333333);

        int[] indices = {0, 1, 2, 3};
        // One strip of four indices gives two triangles, a quad.
        int[] stripLengths = {indices.length};
        TriangleStripArray triangles = new TriangleStripArray(indices, stripLengths);

        Appearance app = new Appearance();
        app.setLayer(5);

        CompositingMode compositing = new CompositingMode();
        // Replace blending with alpha writes off copies the colour without blending or touching
        // destination alpha.
        compositing.setBlending(CompositingMode.REPLACE);
        compositing.setDepthTestEnable(false);
        compositing.setDepthWriteEnable(false);
        compositing.setAlphaWriteEnable(false);
        app.setCompositingMode(compositing);

        return new Mesh(vBuff, triangles, app);
    }

    public static Mesh createRibbonMesh() {
        byte[] points = {-10, -8, 0, -10, -6, 0, -10, -7, 10, 10, -8, 0, 10, -6, 0, 10, -7, 10, -10, 2, 0, -10, 0, 0, -10, 1, 10, 10, 2, 0, 10, 0, 0, 10, 1, 10};

        VertexArray posArray = new VertexArray(points.length / 3, 3, 1);
        posArray.set(0, points.length / 3, points);

        byte[] colors = {-1, 0, -33, 0, 0, -1, 0, 0, 0, -1, 0, -33, 0, 0, -1, 0, 0, 0, -1, 0, -33, 0, 0, -1, 0, 0, 0, -1, 0, -33, 0, 0, -1, 0, 0, 0};

        VertexArray colorArray = new VertexArray(colors.length / 3, 3, 1);
        colorArray.set(0, colors.length / 3, colors);

        VertexBuffer vBuff = new VertexBuffer();
        // Byte positions are scaled by 0.1, so each unit in the table is a tenth of a scene unit.
        vBuff.setPositions(posArray, 0.1f, null);
        vBuff.setColors(colorArray);

        int[] indices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        // Four strips of three indices each, so the twelve vertices form four separate triangles.
        int[] stripLengths = {3, 3, 3, 3};
        TriangleStripArray triangles = new TriangleStripArray(indices, stripLengths);

        Appearance app = new Appearance();
        app.setLayer(30);

        CompositingMode compositing = new CompositingMode();
        compositing.setBlending(CompositingMode.ALPHA_ADD);
        compositing.setDepthTestEnable(false);
        compositing.setDepthWriteEnable(false);
        app.setCompositingMode(compositing);

        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setPerspectiveCorrectionEnable(false);
        // Culling is off so each triangle is drawn from both sides.
        polygonMode.setCulling(PolygonMode.CULL_NONE);
        polygonMode.setShading(PolygonMode.SHADE_SMOOTH);
        app.setPolygonMode(polygonMode);

        return new Mesh(vBuff, triangles, app);
    }

}
