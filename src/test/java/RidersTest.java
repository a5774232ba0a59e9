/*
 * Runs a race at quality 1 and checks that riders move on their own, and that a rider dropped onto
 * the car is pushed more than 3 away within 100 ms.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: riders near the car travel their lanes, and one that hits the car is pushed away. */
public class RidersTest {

    @Test
    public void ridersMoveAndOneOnTheCarIsPushedApart() {
        RaceCanvas race = Phone.race(false, 1);
        Rider near = race.opponents[25];
        float[] from = near.position.clone();
        Phone.waitFor(() -> near.active && Math.abs(near.position[0] - from[0]) + Math.abs(near.position[2] - from[2]) > 1);
        Car car = race.car;
        Rider rider;
        // Both blocks hold the race's monitor, so the rider is placed, and later measured, as a
        // single step with respect to any game code that also locks the race.
        synchronized (race) {
            rider = race.opponents[0];
            rider.direction = 1;
            rider.segmentIndex = car.trackSegment;
            rider.updateSegment();
            rider.setPosition(car.position[0] + 0.5f, car.position[1], car.position[2] + 0.5f);
        }
        Phone.pause(100);
        synchronized (race) {
            float dx = rider.position[0] - car.position[0];
            float dz = rider.position[2] - car.position[2];
            assertTrue("distance " + Math.sqrt(dx * dx + dz * dz), dx * dx + dz * dz > 9);
        }
    }
}
