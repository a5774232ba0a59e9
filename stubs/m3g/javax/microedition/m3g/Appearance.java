/* Stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this plain
 * version lets the game run in MicroEmulator. Only the members that the game calls. */
package javax.microedition.m3g;

public class Appearance extends Object3D {
    int layer;
    CompositingMode compositingMode;
    PolygonMode polygonMode;
    final Texture2D[] textures = new Texture2D[2];

    public void setLayer(int layer) { this.layer = layer; }

    public void setCompositingMode(CompositingMode mode) { compositingMode = mode; }

    public CompositingMode getCompositingMode() { return compositingMode; }

    public void setPolygonMode(PolygonMode mode) { polygonMode = mode; }

    public void setTexture(int unit, Texture2D texture) { textures[unit] = texture; }

    public Texture2D getTexture(int unit) { return textures[unit]; }

    Object3D[] references() {
        return new Object3D[] { compositingMode, polygonMode, textures[0], textures[1] };
    }
}
