import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: at "High", UP drives the car through the gears round the track; over the crest it leaves the ground while time slows, lands, and DOWN slows it. */
public class DrivingTest {

    @Test
    public void drivesOverTheCrestAndLandsBackOnTheRoad() {
        RaceCanvas race = Phone.race(false, 2);
        assertTrue(race.hasSky && race.hasShadows && race.hasWheels && race.hasSkidMarks && race.hasSpoiler && race.hasReflections);
        assertFalse(race.hasHeadlights || race.translucentGround);
        // Riders are job 6; here they leave the road, so that none blocks the car at random.
        race.opponentCount = 0;
        Car car = race.car;
        assertEquals(50, car.trackSegment);
        Phone.hold("UP");
        boolean jumped = false;
        String steering = null;
        long end = System.currentTimeMillis() + 40000;
        while (car.trackSegment <= 70 || car.airborne) {
            assertTrue("segment " + car.trackSegment + " height " + car.position[1], System.currentTimeMillis() < end);
            jumped |= race.jumping && race.timeStep < 0.05f;
            // Steer toward the middle of the road four segments ahead, as a player would: the
            // wheel turn that curves the car through that point is 4 (the steering ratio) times
            // the curvature 2 sin(a) / distance, where a is the angle from the car's heading,
            // positive to the right. LEFT and RIGHT turn the wheel until it is near that.
            int ahead = (car.trackSegment + 4) % race.segmentCount;
            float toX = race.segmentMidpoint(0, ahead) - car.position[0];
            float toZ = race.segmentMidpoint(2, ahead) - car.position[2];
            float distanceSq = toX * toX + toZ * toZ;
            float wanted = (float) (8 * (Math.sin(car.heading) * toZ + Math.cos(car.heading) * toX) / distanceSq);
            float steer = (float) Phone.get(car, "steer");
            String side = steer < wanted - 0.005f ? "RIGHT" : steer > wanted + 0.005f ? "LEFT" : null;
            if (steering != null && !steering.equals(side)) {
                Phone.release(steering);
            }
            if (side != null && !side.equals(steering)) {
                Phone.hold(side);
            }
            steering = side;
            Phone.pause(50);
        }
        if (steering != null) {
            Phone.release(steering);
        }
        assertTrue("no jump", jumped);
        assertTrue("gear " + car.gear, car.gear >= 3);
        Phone.release("UP");
        float fast = car.speed;
        Phone.hold("DOWN");
        Phone.pause(1000);
        assertTrue("speed " + car.speed, car.speed < fast);
        Phone.release("DOWN");
    }
}
