/* Stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this plain
 * version lets the game run in MicroEmulator. Only the members that the game calls. */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_NONE = 162;
    public static final int SHADE_SMOOTH = 165;

    int culling = 160, shading = SHADE_SMOOTH;
    boolean perspectiveCorrection;

    public void setCulling(int mode) { culling = mode; }

    public void setShading(int mode) { shading = mode; }

    public void setPerspectiveCorrectionEnable(boolean enable) { perspectiveCorrection = enable; }
}
