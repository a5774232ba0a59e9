/* Stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this plain
 * version lets the game run in MicroEmulator. Only the members that the game calls. */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int REPLACE = 68;

    int blending = REPLACE;
    float alphaThreshold;
    boolean depthTest = true, depthWrite = true, alphaWrite = true;

    public void setBlending(int mode) { blending = mode; }

    public void setAlphaThreshold(float threshold) { alphaThreshold = threshold; }

    public void setDepthTestEnable(boolean enable) { depthTest = enable; }

    public void setDepthWriteEnable(boolean enable) { depthWrite = enable; }

    public void setAlphaWriteEnable(boolean enable) { alphaWrite = enable; }
}
