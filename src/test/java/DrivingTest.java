import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: at "High", UP drives the car forward through the gears and DOWN slows it. */
public class DrivingTest {

    @Test
    public void upAcceleratesAlongTheTrackAndDownSlows() {
        RaceCanvas race = Phone.race(false, 2);
        assertTrue(race.hasSky && race.hasShadows && race.hasTrail && race.hasSkidMarks && race.hasEffects && race.hasReflections);
        assertFalse(race.hasHeadlights || race.translucentGround);
        Car car = race.car;
        int start = car.trackSegment;
        Phone.hold("UP");
        Phone.pause(3000);
        float fast = car.speed;
        assertTrue("gear " + car.gear, car.gear >= 2);
        assertTrue("speed " + fast, fast > 10);
        assertTrue("segment " + car.trackSegment, car.trackSegment > start + 1);
        Phone.release("UP");
        Phone.hold("DOWN");
        Phone.pause(1000);
        assertTrue("speed " + car.speed, car.speed < fast);
        Phone.release("DOWN");
    }
}
