/*
 * Static helpers for the 3D code: a shared random source, a guard against dividing by zero, a
 * look-at matrix builder, and an arctangent approximation that atan2 extends to all four
 * quadrants.
 */
import java.util.Random;

public final class MathUtil
{
	private static final Random random = new Random();
	public static float nextRandom () { return random.nextFloat(); }
    
    /**
     * Replaces an exact zero with 1e-9 so callers can divide by the result; every other value,
     * however tiny or negative, passes through unchanged.
     */
    public static final float nonZero ( float value )
    {
        if (value == 0)
            return 1e-9f;

        return value;
    }


    /**
     * Builds a row-major 4x4 matrix whose first three columns are the side, up and negated forward
     * axes scaled by sx, sy and sz, with the eye position as translation in elements 3, 7 and 11.
     * When target equals position, forward stays zero because nonZero only stops the division by
     * zero.
     */
    public static float[] lookAt ( 	float xpos, float ypos, float zpos, float xtar, float ytar, float ztar, float xup, float yup, 
              							float zup, float sx, float sy, float sz)
    {
        float[]   outArray = new float[16];
        
        float xdelta = xtar - xpos;
        float ydelta = ytar - ypos;
        float zdelta = ztar - zpos;

        float recipLen = (float)Math.sqrt(xdelta*xdelta + ydelta*ydelta + zdelta*zdelta);
        recipLen = 1 / nonZero(recipLen);
        xdelta *= recipLen;
        ydelta *= recipLen;
        zdelta *= recipLen;

        float sidex = ydelta*zup - zdelta*yup;
        float sidey = zdelta*xup - xdelta*zup;
        float sidez = xdelta*yup - ydelta*xup;
        recipLen = (float)Math.sqrt(sidex*sidex + sidey*sidey + sidez*sidez);
        recipLen = 1 / nonZero(recipLen);
        sidex *= recipLen;
        sidey *= recipLen;
        sidez *= recipLen;

        // Up is recomputed from side and forward, so the three axes stay perpendicular even when
        // the given up vector is not.
        float upx = sidey*zdelta - sidez*ydelta;
        float upy = sidez*xdelta - sidex*zdelta;
        float upz = sidex*ydelta - sidey*xdelta;

        outArray[0] = sidex * sx;
        outArray[1] = upx * sy;
        outArray[2] = -xdelta * sz;
        outArray[3] = xpos;
        outArray[4] = sidey * sx;
        outArray[5] = upy * sy;
        outArray[6] = -ydelta * sz;
        outArray[7] = ypos;
        outArray[8] = sidez * sx;
        outArray[9] = upz * sy;
        outArray[10] = -zdelta * sz;
        outArray[11] = zpos;
        outArray[12] = 0;
        outArray[13] = 0;
        outArray[14] = 0;
        outArray[15] = 1;
        
        return outArray;
    }

    		private static final double PI_OVER_TWELVE = 0.2617993877991494;
    	private static final double SQRTTHREE = 1.7320508075688772;
    	
    		/**
     	 * Returns an approximation of atan(x).
    	 */
   	public static double atanApprox(double x) {
    boolean flipped = false;boolean shifted = false;int shifts = 0;
    		if (x<0){x = -x;flipped = true;}
        	// Values above 1 use atan(x) = PI/2 - atan(1/x); this is undone at the end through
        	// shifted.
        	if (x>1){x = 1/x;shifted = true;}      
        	// Each pass applies atan(x) = PI/6 + atan((sqrt3*x - 1)/(sqrt3 + x)) until x is no
        	// larger than PI_OVER_TWELVE, counting the PI/6 steps to add back afterwards.
        	while (x>PI_OVER_TWELVE){shifts++;x = (1 / (SQRTTHREE + x)) * (SQRTTHREE * x -1);  }
          	double result;
        	double x2 = x * x;
        	result = 0.55913709/(1.4087812+x2)+0.60310579-(0.05160454*x2);
        	result *= x;
            while (shifts>0){result += Math.PI/6;shifts--;}
            if (shifted)result =   (Math.PI/2 - result);
            if (flipped)result =  -result;
   		return result;
	}
            
    public static double atan2(float y, float x) {
        if (x == 0.0 && y == 0.0)return 0.0d;                   
        else if (x > 0.0)return atanApprox(y/ x);
        else if (x < 0.0) {
            // For negative x the result moves into the left half-plane: x=-1, y=1 gives PI - PI/4,
            // and x=-1, y=-1 gives -(PI - PI/4).
            if (y < 0.0)return -(Math.PI - atanApprox(y / x));
            else return Math.PI - atanApprox(-y / x);
        }else{
            if (y < 0.0)return  -(Math.PI/2);
            else return (Math.PI/2);
        }	}	}
