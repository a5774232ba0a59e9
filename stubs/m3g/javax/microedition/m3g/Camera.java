/* Stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this plain
 * version lets the game run in MicroEmulator. Only the members that the game calls. */
package javax.microedition.m3g;

public class Camera extends Node {
    float fovy, aspectRatio, near, far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
