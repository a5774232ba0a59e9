/*
 * Checks the matrix and angle helpers against known values.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MathUtilTest {

    @Test
    public void lookAtFromTheOriginDownMinusZIsTheIdentity() {
        float[] m = MathUtil.lookAt(0, 0, 0, 0, 0, -1, 0, 1, 0, 1, 1, 1);
        assertArrayEquals(new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }, m, 1e-6f);
    }

    @Test
    public void atan2FollowsTheQuadrantAndTheAxes() {
        double quarter = Math.PI / 4;
        // Arguments go y first, then x: (1, -1) lies in the second quadrant, at 3π/4.
        assertEquals(quarter, MathUtil.atan2(1, 1), 1e-3);
        assertEquals(3 * quarter, MathUtil.atan2(1, -1), 1e-3);
        assertEquals(-3 * quarter, MathUtil.atan2(-1, -1), 1e-3);
        assertEquals(-quarter, MathUtil.atan2(-1, 1), 1e-3);
        // (0, 0) gives 0, points on the y axis give exactly ±π/2, and the negative x axis gives π.
        assertEquals(0.0, MathUtil.atan2(0, 0), 0);
        assertEquals(Math.PI / 2, MathUtil.atan2(2, 0), 0);
        assertEquals(-Math.PI / 2, MathUtil.atan2(-2, 0), 0);
        assertEquals(Math.PI, MathUtil.atan2(0, -3), 1e-3);
        // atanApprox is checked beyond 1, at 7, against the library value.
        assertEquals(Math.atan(7), MathUtil.atanApprox(7), 1e-3);
    }

    @Test
    public void nonZeroReplacesOnlyAnExactZero() {
        assertEquals(1e-9f, MathUtil.nonZero(0), 0);
        assertEquals(-0.5f, MathUtil.nonZero(-0.5f), 0);
    }
}
