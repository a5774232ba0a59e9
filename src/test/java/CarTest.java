/*
 * Exercises the car's step logic on a race that is loaded but never shown, so only the test moves
 * it. It covers which track segment a point falls in, slowing and skidding off the road, and gear
 * changes. All tests share one emulator start, and each test loads its own race from it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class CarTest {
    private static HSpeed midlet;

    @BeforeClass
    public static void startTheEmulator() {
        midlet = Phone.start();
    }

    /** The point fraction t of the way from segment s's centre to the next one's, pushed sideways by side. */
    private static float[] along(RaceCanvas race, int s, float t, float side) {
        // Points are (x, z) pairs taken from midpoint axes 0 and 2. The sideways push runs along
        // (-dz, dx) divided by the length, a unit vector square to the segment.
        int next = (s + 1) % race.segmentCount;
        float x0 = race.segmentMidpoint(0, s), z0 = race.segmentMidpoint(2, s);
        float dx = race.segmentMidpoint(0, next) - x0, dz = race.segmentMidpoint(2, next) - z0;
        float len = (float) Math.sqrt(dx * dx + dz * dz);
        return new float[] { x0 + dx * t - dz / len * side, z0 + dz * t + dx / len * side };
    }

    private static void moveTo(Car car, float[] p) {
        // The method is private, so it is found by name and given the boxed coordinates.
        Phone.call(car, "updateTrackSegment", p[0], p[1]);
    }

    @Test
    public void segmentAdvancesAndWrapsAtBothEnds() {
        RaceCanvas race = Phone.track(midlet, 0);
        Car car = race.car;
        moveTo(car, along(race, 50, 1.2f, 0));
        assertEquals(51, car.trackSegment);
        // Starting on the last segment, 1.1 of the way wraps the index to 0, while 0.5 of the way
        // keeps it on the last segment.
        car.trackSegment = race.segmentCount - 1;
        moveTo(car, along(race, race.segmentCount - 1, 1.1f, 0));
        assertEquals(0, car.trackSegment);
        moveTo(car, along(race, race.segmentCount - 1, 0.5f, 0));
        assertEquals(race.segmentCount - 1, car.trackSegment);
    }

    @Test
    public void offTheRoadSlowsAndPastTheEdgeSkidsBackTowardsTheTrack() {
        RaceCanvas race = Phone.track(midlet, 1);
        Car car = race.car;
        car.velX = 10;
        moveTo(car, along(race, 50, 0.5f, 20));
        assertTrue(car.offTrack);
        assertFalse(car.skidding);
        // With the 0.05 time step from Phone.track, velX falls from 10 to 9.8 in this one call.
        assertEquals(10 - 10 * 0.05f * 0.4f, car.velX, 1e-4);

        float[] out = along(race, 50, 0.5f, 26);
        // The car holds posZ with the opposite sign to the track's z, hence the negation here and
        // in the distance below.
        car.posX = out[0];
        car.posZ = -out[1];
        moveTo(car, out);
        assertTrue(car.skidding);
        float[] centre = along(race, 50, 0.5f, 0);
        float dx = car.posX - centre[0], dz = -car.posZ - centre[1];
        assertTrue(Math.sqrt(dx * dx + dz * dz) < 25.5);
    }

    /** One step on the ground, where the controls are read. */
    private static void drive(Car car, boolean[] keys) {
        car.airborne = false;
        car.update(keys);
    }

    @Test
    public void gearsShiftUpWithThrottleAndRevsAndDownToReverseWithTheBrake() {
        RaceCanvas race = Phone.track(midlet, 0);
        Car car = race.car;
        Phone.set(car, "shiftTimer", 6);
        boolean[] up = { true, false, false, false, false, false };
        boolean[] brake = { false, true, false, false, false, false };
        boolean[] none = new boolean[6];
        // Throttle takes gear 0 to 1. Each brake step then goes down one, to 0 and then to
        // reverse, -1, which does not go lower.
        drive(car, up);
        assertEquals(1, car.gear);
        drive(car, brake);
        assertEquals(0, car.gear);
        drive(car, brake);
        assertEquals(-1, car.gear);
        drive(car, brake);
        assertEquals(-1, car.gear);
        car.gear = 2;
        car.rpm = 7000;
        // With no keys pressed, 7000 rpm shifts gear 2 up to 3, and 1000 rpm shifts it back to 2.
        drive(car, none);
        assertEquals(3, car.gear);
        car.rpm = 1000;
        drive(car, none);
        assertEquals(2, car.gear);
    }
}
