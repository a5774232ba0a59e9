import javax.microedition.m3g.Transform;

public final class Rider
{
    public int riderIndex = 0;              // this rider's index in the opponent list

    public boolean active = false;          // true to avoid other riders and react to the player
    public float maxDistance = 1000.0f;


    private float   segStartX;              // way-point of current & next segment
    private float   segEndX;
    private float   segStartY;
    private float   segEndY;
    private float   segStartZ;
    private float   segEndZ;
    private float stiffness = 40;
    public int      segmentIndex = 0;       // current track segment
    public int      state = 2;              // current offset from center line
    public int      direction = 1;          // usually 1. -1 if we're reversing.

    public float     velocityX = .1f;
    public float     velocityZ = .1f;
    public float     mass = 1.0f;          // weighs the momentum exchanged with the car

    public float[]   position = { 0.0f, 0.0f, 0.0f };
    public float[]    prevPosition = { 0.0f, 0.0f, 0.0f };

    public float    backX = 0.0f;           // unit direction away from the steering point
    public float    backZ = 1.0f;
    public float     bodyWidth = 1.85f;
    public float    bodyLength = 4.4f;
    
    // The return value of projectOntoSegment() is a float[] containing
    // x,y,z coordinates in numbers 0..2, and the scale of the 
    // direction vector in number 3. A scale of 0 means it projects onto
    // the start way point, 1 means the end way point and numbers in between
    // on a line between.
    public float[]   segmentPoint = { 0.0f, 0.0f, 0.0f, 0.0f };

    public RaceCanvas track;
    public Transform   transform = new Transform();

    
    public Rider (RaceCanvas pTrack)  { track = pTrack; }


    

    public final void setPosition ( float x, float y, float z )
    {
        position[0] = x;
        position[1] = y;
        position[2] = z;
    }

    
    /**
     * Position moves opposite to velocity. The steering below therefore adds the negated direction
     * to the target to move toward it.
     */
    public final void update ( boolean inRace)
    {
        // remember the previous position
    	prevPosition[0] = position[0];  prevPosition[1] = position[1];
    	prevPosition[2] = position[2];
    	
    	// move by the current velocity
    	position[0] -= velocityX * track.timeStep;
        position[2] -= velocityZ * track.timeStep;

        // Now project onto path. We only need to track the segment we're on,
        // and indicate when we have reached the next segment. 
        segmentPoint = projectOntoSegment (position[0], position[2], segmentIndex);
        // A parameter of 1 or more means the end waypoint has been passed. Advance one segment in
        // the travel direction, wrapping at both ends, and carry the overshoot over.
        if (segmentPoint[3] >= 1)
        {
        	// we've reached the end point of this segment.
            segmentPoint[3] -= 1;
            segmentIndex = segmentIndex + direction;
            
            if (segmentIndex >= track.segmentCount)
                segmentIndex = 0;
            else
                if (segmentIndex < 0)
                    segmentIndex = track.segmentCount-1;
                
            updateSegment();
        }
        
        // switch lane depending on the player's position on the same segment
        if (active && direction == 1  && segmentIndex == track.car.trackSegment )
        {
        	if(segmentPoint[3]<track.car.nearestTrackPoint[3]){ 
        		if(state == 2  &&  track.car.trackDistSq<40 ) {
        			state=3;updateSegment();
        		} 
        		else if(state == 3 &&  track.car.trackDistSq > 40 ){
        			state=2; updateSegment();
        		}
        	}else{
        		if(state == 3 &&  track.car.trackDistSq < 40 ){
        			state=2;updateSegment();
        		} 
        		else if(state == 2  &&  track.car.trackDistSq > 40 ){
        			state=3; updateSegment();
        		}
        	}
        }
        
        position[1] = segmentPoint[1];
        // Steering point on the current waypoint pair, interpolated with the projection parameter.
        float segmentX = segStartX + segmentPoint[3]*(segEndX - segStartX);
        float segmentZ = segStartZ + segmentPoint[3]*(segEndZ - segStartZ);
        
        if (inRace)
        {
            float segmentY = segStartY + segmentPoint[3]*(segEndY - segStartY);

            // Column 2 of the lookAt matrix (m[2], m[6], m[10]) is the negated unit direction
            // toward the steering point. Because position is decreased by velocity, adding it
            // pulls the rider toward that point.
            float[] m = MathUtil.lookAt (
                position[0], position[1], position[2], 
                segmentX, segmentY, segmentZ, 
                0, 1, 0, 1, 1, 1);
            
            transform.set(m);
            
            backX=m[2];
            backZ = m[10];
            
            velocityX = velocityX+m[2]*track.timeStep*stiffness;
            velocityZ = velocityZ+m[10]*track.timeStep*stiffness;

        }
        else
        {
            // Outside a race this is a spring toward the steering point: 0.02 × offset × timeStep
            // × stiffness per step.
            velocityX += 0.02f * (position[0] - segmentX) * track.timeStep * stiffness;
            velocityZ += 0.02f * (position[2] - segmentZ) * track.timeStep * stiffness;
        }

        // Damping: velocity is scaled by (1 - 2 × timeStep), so with timeStep 0.05 it loses 10%
        // per step.
        velocityX -= velocityX * 2.0f * track.timeStep;
        velocityZ -= velocityZ * 2.0f * track.timeStep;
    }

    
    /**
     * Recomputes the steering waypoints after a segment or lane change; call it whenever state or
     * segmentIndex changes.
     */
    public final void updateSegment ( )
    {
    	int index1 = 0;
        int index2 = 0;
        
        if ( active )
        {
        	// When reversing, use lanes 0 and 1 instead of 2 and 3, picking 0 when the player is
        	// within squared distance 40.
        	if (direction == -1) 
            {
            	if (track.car.trackDistSq < 40 )
                	state = 0;
            	else
                	state = 1;
            }
            // avoid collisions with other riders
        	for ( int i = 0; i != track.opponentCount; ++i )
            {
                // Another rider in the same lane on the same segment flips this rider to the
                // paired lane (0↔1, 2↔3). Several matches can flip it more than once.
                if (i==riderIndex||track.opponents[i].state != state ||track.opponents[i].segmentIndex != segmentIndex) {}
                else
                switch ( state )
                {
                    case 0:state = 1;break;
                    case 1:state = 0;break;
                    case 2:state = 3;break;
                    case 3:state = 2;break;
                }
            }
        }

        // Steering targets lie one and two segments ahead in the travel direction, wrapped to
        // 0..segmentCount-1.
        if ( (index1 = segmentIndex + direction) >= track.segmentCount )
            index1 = 0;
        else
            if ( index1 < 0 )
                index1 = track.segmentCount-1;
        
        if ( (index2 = index1 + direction) >= track.segmentCount )
            index2 = 0;
        else
            if ( index2 < 0 )
                index2 = track.segmentCount-1;

        segStartX = track.segmentPointAt(0, index1, state);
        segEndX   = track.segmentPointAt(0, index2, state);
        segStartY = track.segmentPointAt(1, index1, state);
        segEndY   = track.segmentPointAt(1, index2, state);
        segStartZ = track.segmentPointAt(2, index1, state);
        segEndZ   = track.segmentPointAt(2, index2, state);
    }


    /**
     * Projects (x, z) onto the line from this segment's midpoint to the neighbouring midpoint in
     * the travel direction, with wrapping at the ends. A new array is returned on each call.
     */
    private float[] projectOntoSegment ( float x, float z, int segIndex )
    {
        float   bx, by, bz, dx, dz;
        if (direction == 1)
        {
            if (segIndex+1 < track.segmentCount)
            {
                bx = track.segmentMidpoint(0, segIndex+1);
                by = track.segmentMidpoint(1, segIndex+1);
                bz = track.segmentMidpoint(2, segIndex+1);
            }
            else
            {
                bx = track.segmentMidpoint(0, 0);
                by = track.segmentMidpoint(1, 0);
                bz = track.segmentMidpoint(2, 0);
            }
        }
        else 
        {
            if (segIndex-1 >= 0)
            {
                bx = track.segmentMidpoint(0, segIndex-1);
                by = track.segmentMidpoint(1, segIndex-1);
                bz = track.segmentMidpoint(2, segIndex-1);
            }
            else
            {

                bx = track.segmentMidpoint(0, track.segmentCount-1);
                by = track.segmentMidpoint(1, track.segmentCount-1);
                bz = track.segmentMidpoint(2, track.segmentCount-1);
            }
        }   
        
        dx = bx - track.segmentMidpoint(0, segIndex);
        dz = bz - track.segmentMidpoint(2, segIndex);
        x = (x - track.segmentMidpoint(0, segIndex));
        z = (z - track.segmentMidpoint(2, segIndex));


        float[] outArray = new float[4];
        // projection factor along the segment in the XZ plane
        outArray[3] = (x*dx + z*dz) / (dx*dx + dz*dz);
        outArray[0] = track.segmentMidpoint(0, segIndex) + (outArray[3] * dx);
        // Y is not part of the projection; it is interpolated with the same XZ parameter.
        outArray[1] = track.segmentMidpoint(1, segIndex) + (outArray[3] * (by-track.segmentMidpoint(1, segIndex)));
        outArray[2] = track.segmentMidpoint(2, segIndex) + (outArray[3] * dz);
        return outArray;
    }



}
