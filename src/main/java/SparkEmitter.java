/*
 * Keeps a fixed pool of short-lived spark triangles that share one mesh and differ only by
 * transform. emit overwrites spawnPerFrame slots in ring order from nextIndex and stamps each with
 * the current time. render draws each active slot until its age reaches lifetime, then frees it.
 * Once the pool is full, the least recently written slots are overwritten first.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class SparkEmitter
{
	private Mesh      mesh = null; 
	private Transform[]  transforms;
	private boolean[]  active;
	private long[]    startTimes;
	private int      count = 0;
	/**
	 * Sparks written per emit call; it must not exceed count, because the slot index wraps only
	 * once.
	 */
	private int      spawnPerFrame = 0;
	private int      lifetime = 0;
	private int      nextIndex = 0;
	private RaceCanvas  track;
	
	public  SparkEmitter ( RaceCanvas pTrack, int pCount, int pSpawnPerFrame, int pLifetime )
	{
		lifetime = pLifetime;
		track = pTrack;
		count = pCount;
		spawnPerFrame = pSpawnPerFrame;
		
		transforms = new Transform[count];
		active = new boolean[count];
		startTimes = new long[count];
		
		for ( int i = 0; i < count; ++i )
		{
			transforms[i] = new Transform();
			active[i] = false;
			startTimes[i] = 0;
		}
		
		createMesh();
	}
	
	
	public  final void render ( Graphics3D g3d )
	{
		for ( int i = 0; i < count; ++i )
		{
			if (active[i])
			{
				// Age is track.lastFrameTime minus the System.currentTimeMillis stamp taken in
				// emit, so lifetime is in the same units as that difference.
				if ( track.lastFrameTime-startTimes[i] < lifetime )
					g3d.render(mesh, transforms[i]);
				else
					active[i] = false;
			}
		}
	}
	
	
	public  final void emit ( float[] origin, float[] destination, float scatter, float lengthScale )
	{
		float[] m;
		float distance, rx, ry, rz, ox, oy, oz, dx, dy, dz;
		
		for ( int index, i = 0; i < spawnPerFrame; ++i )
		{
			index = nextIndex + i;
			if (index >= count)
				index -= count;
			
			float u = 0;
			float v = 1;
			// About half the sparks use up vector (0,1,0) and half (0,0,1), which varies how the
			// flat triangle is turned.
			if (MathUtil.nextRandom() > 0.5f) { u = 1; v = 0; }
			
			rx = MathUtil.nextRandom()-0.5f;
			ry = MathUtil.nextRandom()-0.5f;
			rz = MathUtil.nextRandom()-0.5f;
			
			// The same random offset in [-0.5, 0.5) shifts the origin directly and the destination
			// scaled by scatter, so a larger scatter spreads the far ends more.
			ox = origin[0] + rx;
			oy = origin[1] + ry;
			oz = origin[2] + rz;
			dx = destination[0] + (rx*scatter);
			dy = destination[1] + (ry*scatter);
			dz = destination[2] + (rz*scatter);
			distance = (float)Math.sqrt((ox-dx)*(ox-dx) + (oy-dy)*(oy-dy) + (oz-dz)*(oz-dz));
			// Length is the origin-to-destination distance times a random factor in [0.7, 1.7)
			// times lengthScale; distance 2 with a draw of 0.3 and lengthScale 1 stays 2.
			distance = distance * (MathUtil.nextRandom()+0.7f) * lengthScale;
			
			// Scaling the up axis by 0.015*distance keeps the spark thin, and the negative z scale
			// cancels lookAt's negated forward so the mesh's z axis stretches toward the
			// destination by the spark length.
			m = MathUtil.lookAt (		ox, oy, oz, 
                        				dx, dy, dz, 
                        				0, u, v, 1, 
                        				0.015f * distance, -distance);
                        				//sparkWidth,sparkLength
			transforms[index].set(m);
			active[index] = true;			
			startTimes[index] = System.currentTimeMillis();
		}
		// With count 20, spawnPerFrame 3 and nextIndex 18, slots 18, 19 and 0 are written and
		// nextIndex becomes 21 % 20 = 1.
		nextIndex = (nextIndex + spawnPerFrame) % count;
	}
	
	
	private void createMesh ()
	{
		byte[]  data =
		{
              0,-1, 1,
              0, 1, 1,
              0, 0, 0
        };
		
		VertexArray vertices = new VertexArray (data.length/3, 3, 1);
		vertices.set(0, data.length/3, data);
		
		// colors; -1 is full intensity
		data = new byte[]
		{
             -1,-1, 0,
             -1,-1, 0,
             -1, 0, 0
        };
		
		VertexArray colors = new VertexArray (data.length/3, 3, 1);
		colors.set(0, data.length/3, data);
		
		VertexBuffer    vertexBuffer = new VertexBuffer();
		
		vertexBuffer.setPositions(vertices, 1.0f, null);
		vertexBuffer.setColors(colors);
		
		int[]           indices = new int[] { 0,1,2 };
		int[]           stripLengths = new int[] { 3 };
		TriangleStripArray stripArray = new TriangleStripArray(indices, stripLengths);
		
		Appearance      appearance = new Appearance();
		// Layer 50 makes M3G draw the sparks after meshes on lower layers.
		appearance.setLayer(50);
		PolygonMode     polyMode = new PolygonMode();
		
		polyMode.setPerspectiveCorrectionEnable(false);
		// With culling off, the single triangle stays visible from either side, whatever its
		// random orientation.
		polyMode.setCulling(PolygonMode.CULL_NONE);
		polyMode.setShading(PolygonMode.SHADE_SMOOTH);
		appearance.setPolygonMode(polyMode);
		mesh = new Mesh (vertexBuffer, stripArray, appearance);
	}
	


}
