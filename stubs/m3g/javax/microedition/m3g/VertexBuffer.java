/* Stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this plain
 * version lets the game run in MicroEmulator. Only the members that the game calls. */
package javax.microedition.m3g;

/** Positions, colours, a default colour and, per texture unit, coordinates with scale and bias. */
public class VertexBuffer extends Object3D {
    VertexArray positions, colors;
    float positionScale = 1;
    float[] positionBias;
    int defaultColor = 0xFFFFFFFF;
    final VertexArray[] texCoords = new VertexArray[2];
    final float[][] texScaleBias = new float[2][];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
        positionBias = bias;
    }

    public void setColors(VertexArray colors) { this.colors = colors; }

    public void setDefaultColor(int argb) { defaultColor = argb; }

    public void setTexCoords(int unit, VertexArray coords, float scale, float[] bias) {
        texCoords[unit] = coords;
        texScaleBias[unit] = new float[] { scale, 0, 0, 0 };
        if (bias != null) {
            System.arraycopy(bias, 0, texScaleBias[unit], 1, Math.min(bias.length, 3));
        }
    }

    /** Fills scaleBias with the scale, then the bias, as far as it reaches. */
    public VertexArray getTexCoords(int unit, float[] scaleBias) {
        if (scaleBias != null && texCoords[unit] != null) {
            System.arraycopy(texScaleBias[unit], 0, scaleBias, 0, Math.min(scaleBias.length, 4));
        }
        return texCoords[unit];
    }

    Object3D[] references() { return new Object3D[] { positions, colors, texCoords[0], texCoords[1] }; }
}
