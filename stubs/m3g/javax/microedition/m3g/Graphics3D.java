/* Stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this plain
 * version lets the game run in MicroEmulator. Only the members that the game calls. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/** Binds an lcdui Graphics and clears its viewport; render draws nothing, and a frame takes 70 ms. */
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

    /** Hands the frame to the screen. A phone's renderer takes tens of milliseconds for a frame,
     * and the game's physics steps by the time between frames (70 ms is its own figure); this
     * stand-in draws nothing, so it waits those 70 ms here. */
    public void releaseTarget() {
        target = null;
        try {
            Thread.sleep(70);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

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
