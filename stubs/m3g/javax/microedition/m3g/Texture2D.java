/* Stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this plain
 * version lets the game run in MicroEmulator. Only the members that the game calls. */
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int FUNC_ADD = 224;
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_REPEAT = 241;

    Image2D image;
    int blending = 227, wrapS = WRAP_REPEAT, wrapT = WRAP_REPEAT;

    public Texture2D(Image2D image) { this.image = image; }

    public void setImage(Image2D image) { this.image = image; }

    public void setBlending(int func) { blending = func; }

    public void setWrapping(int wrapS, int wrapT) {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    Object3D[] references() { return new Object3D[] { image }; }
}
