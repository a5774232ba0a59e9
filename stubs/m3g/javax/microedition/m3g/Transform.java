/* Stand-in for the JSR 184 (M3G) class of this name: no registry serves M3G, so this plain
 * version lets the game run in MicroEmulator. Only the members that the game calls. */
package javax.microedition.m3g;

/** A 4x4 matrix, row-major in set and get. */
public class Transform {
    final float[] m = new float[16];

    public Transform() { setIdentity(); }

    public Transform(Transform other) { set(other); }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = i % 5 == 0 ? 1 : 0;
        }
    }

    void set(Transform other) { System.arraycopy(other.m, 0, m, 0, 16); }

    public void set(float[] matrix) { System.arraycopy(matrix, 0, m, 0, 16); }

    public void get(float[] matrix) { System.arraycopy(m, 0, matrix, 0, 16); }

    void postMultiply(Transform right) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += m[row * 4 + k] * right.m[k * 4 + col];
                }
                r[row * 4 + col] = sum;
            }
        }
        set(r);
    }

    public void postTranslate(float tx, float ty, float tz) {
        Transform t = new Transform();
        t.m[3] = tx;
        t.m[7] = ty;
        t.m[11] = tz;
        postMultiply(t);
    }

    void postScale(float sx, float sy, float sz) {
        Transform t = new Transform();
        t.m[0] = sx;
        t.m[5] = sy;
        t.m[10] = sz;
        postMultiply(t);
    }

    /** Multiplies on the right by a rotation of angle degrees about the axis (ax, ay, az). */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0) {
            return;
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        float x = ax / len, y = ay / len, z = az / len;
        float c = (float) Math.cos(Math.toRadians(angle));
        float s = (float) Math.sin(Math.toRadians(angle));
        float t = 1 - c;
        Transform r = new Transform();
        r.set(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
            0, 0, 0, 1 });
        postMultiply(r);
    }
}
