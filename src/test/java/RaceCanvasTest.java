/*
 * Tests RaceCanvas pieces that need no running loop: reading the track spline, the midpoint and
 * lane-point arithmetic, the effect flags for each quality, a car-rider collision, and the spark
 * pool. One emulator start is shared, and each test builds its own race.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceCanvasTest {
    private static HSpeed midlet;

    @BeforeClass
    public static void startTheEmulator() {
        midlet = Phone.start();
    }

    @Test
    public void splineDataIsReadWithEachPairSwapped() throws IOException {
        // asd.txt holds a short count, then that many floats for each of the three axes in turn.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/asd.txt"));
        float[][] raw = new float[3][in.readShort()];
        for (int axis = 0; axis < 3; axis++) {
            for (int i = 0; i < raw[axis].length; i++) {
                raw[axis][i] = in.readFloat();
            }
        }
        RaceCanvas race = new RaceCanvas(midlet, 0);
        assertEquals(91, race.segmentCount);
        assertEquals(45, race.opponentCount);
        for (int axis = 0; axis < 3; axis++) {
            for (int i = 0; i < raw[axis].length; i += 2) {
                assertEquals(raw[axis][i + 1], race.splinePoints[axis][i], 0);
                assertEquals(raw[axis][i], race.splinePoints[axis][i + 1], 0);
            }
        }
    }

    @Test
    public void segmentMidpointAndLanePoints() {
        RaceCanvas race = new RaceCanvas(midlet, 0);
        race.splinePoints = new float[][] { { 10, 20, 0, 0 }, { 0, 8, 0, 0 }, { -4, 4, 0, 0 } };
        // Segment 0's midpoint is the average of points 0 and 1 on each axis: (10 + 20) / 2 = 15,
        // 8 / 2 = 4, and (-4 + 4) / 2 = 0.
        assertEquals(15, race.segmentMidpoint(0, 0), 1e-6);
        assertEquals(4, race.segmentMidpoint(1, 0), 1e-6);
        assertEquals(0, race.segmentMidpoint(2, 0), 1e-6);
        // Lane points sit at fixed fractions between those same two points. Lane 0 is at 0.25 (10
        // + 2.5 = 12.5), lane 1 at 0.4 (0.4 × 8 = 3.2), and lane 3 at 0.75 (10 + 7.5 = 17.5).
        assertEquals(12.5, race.segmentPointAt(0, 0, 0), 1e-6);
        assertEquals(3.2, race.segmentPointAt(1, 0, 1), 1e-6);
        assertEquals(17.5, race.segmentPointAt(0, 0, 3), 1e-6);
    }

    @Test
    public void eachQualitySetsItsEffectFlags() {
        // sky, headlights, shadows, wheels, skid marks, spoiler, reflections, translucent ground
        boolean[][] expected = {
            { false, false, false, false, false, false, false, false },
            { true, false, false, true, true, true, false, false },
            { true, false, true, true, true, true, true, false },
            { true, true, true, true, true, true, true, false },
            { true, false, false, true, true, true, false, true },
            { false, false, false, false, false, false, false, false } };
        // No assets are loaded here, so the flags come from the constructor alone.
        for (int quality = 0; quality < expected.length; quality++) {
            RaceCanvas r = new RaceCanvas(midlet, quality);
            boolean[] flags = { r.hasSky, r.hasHeadlights, r.hasShadows, r.hasWheels, r.hasSkidMarks, r.hasSpoiler, r.hasReflections, r.translucentGround };
            assertArrayEquals("quality " + quality, expected[quality], flags);
        }
    }

    @Test
    public void aCollisionPushesBothApartAndSharesTheirMomentum() {
        RaceCanvas race = Phone.track(midlet, 0);
        Car car = race.car;
        Rider rider = race.opponents[0];
        rider.velocityX = 0;
        rider.velocityZ = 0;
        // The rider starts about 0.71 from the car's centre, the square root of 0.5² + 0.5².
        rider.setPosition(car.position[0] + 0.5f, car.position[1], car.position[2] + 0.5f);
        car.velX = 10;
        car.velZ = 0;
        race.canVibrate = true;
        Phone.call(race, "collideOpponent", rider, null, car.position[0], car.position[2], 0f, 0f, 0f, 1f, car.carWidth / 2, car.carLength / 2);
        float dx = rider.position[0] - car.position[0], dz = rider.position[2] - car.position[2];
        assertTrue(dx * dx + dz * dz > 4);
        // The car keeps 6.25 of its 10, so the rider's stored velocityX is -3.75, which means 3.75
        // along the car's travel.
        assertEquals(6.25f, car.velX, 0.01f);
        // Masses of 1: what the car loses the rider gains (the rider's velocity is held negated).
        assertEquals(10, car.velX - rider.velocityX, 1e-4);
        assertEquals(0, car.velZ + rider.velocityZ, 1e-4);
        // canVibrate is true before the collision and false after it, which shows the collision
        // used it up by vibrating.
        assertFalse("the phone vibrated", race.canVibrate);
    }

    @Test
    public void sparksFillTheWholePoolBeforeReusingASlot() {
        SparkEmitter sparks = new SparkEmitter(new RaceCanvas(midlet, 1), 6, 4, 500);
        float[] from = { 0, 0, 0 }, to = { 0, 0, 5 };
        // Two emit calls must mark every slot in this pool active, so no slot is reused while a
        // free one remains.
        sparks.emit(from, to, 1, 1);
        sparks.emit(from, to, 1, 1);
        for (boolean active : (boolean[]) Phone.get(sparks, "active")) {
            assertTrue(active);
        }
    }
}
