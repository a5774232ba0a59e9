/* Stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this plain
 * version lets the game run in MicroEmulator. Only the members that the game calls. */
package javax.microedition.m3g;

public class Background extends Object3D {
    public static final int BORDER = 32;
    public static final int REPEAT = 33;

    int color;
    boolean colorClear = true;
    Image2D image;
    int cropX, cropY, cropWidth, cropHeight;
    int modeX = BORDER, modeY = BORDER;

    public void setColor(int argb) { color = argb; }

    public void setColorClearEnable(boolean enable) { colorClear = enable; }

    public void setImage(Image2D image) { this.image = image; }

    public void setCrop(int x, int y, int width, int height) {
        cropX = x;
        cropY = y;
        cropWidth = width;
        cropHeight = height;
    }

    public void setImageMode(int modeX, int modeY) {
        this.modeX = modeX;
        this.modeY = modeY;
    }

    Object3D[] references() { return new Object3D[] { image }; }
}
