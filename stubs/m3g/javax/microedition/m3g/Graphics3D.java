/* Stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this plain
 * version lets the game run in MicroEmulator. Only the members that the game calls. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/** Binds an lcdui Graphics and clears its viewport; render draws nothing. */
public class Graphics3D {
    private static Graphics3D instance;
    private Graphics target;
    private int x, y, width, height;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        this.target = (Graphics) target;
        setViewport(0, 0, this.target.getClipWidth(), this.target.getClipHeight());
    }

    public void releaseTarget() { target = null; }

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Nothing is drawn, so the camera is not kept. */
    public void setCamera(Camera camera, Transform transform) {
    }

    /** Fills the viewport with the background's colour where colour clearing is on; null clears to black. */
    public void clear(Background background) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
        if (background == null || background.colorClear) {
            target.setColor(background == null ? 0 : background.color);
            target.fillRect(x, y, width, height);
        }
    }

    public void render(Node node, Transform transform) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
        if (node == null) {
            throw new NullPointerException("node");
        }
    }
}
