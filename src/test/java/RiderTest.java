/*
 * Checks a rider's segment tracking and lane changes on a race that is loaded but not shown, so
 * only explicit update calls move riders. The race, its car and its opponents are shared by all
 * tests, so car fields set in one test stay set for the tests after it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RiderTest {
    private static RaceCanvas race;

    @BeforeClass
    public static void startTheEmulator() {
        race = Phone.track(Phone.start(), 0);
    }

    /** A still rider at fraction t from segment s's centre towards the neighbouring centre in its direction. */
    private static Rider rider(int s, int direction, float t) {
        Rider rider = new Rider(race);
        rider.riderIndex = 99;
        rider.direction = direction;
        rider.segmentIndex = s;
        rider.velocityX = 0;
        rider.velocityZ = 0;
        // Adding segmentCount keeps the index non-negative when going backward: from segment 0
        // with direction -1 it gives (0 - 1 + 91) % 91 = 90.
        int next = (s + direction + race.segmentCount) % race.segmentCount;
        rider.setPosition(race.segmentMidpoint(0, s) + (race.segmentMidpoint(0, next) - race.segmentMidpoint(0, s)) * t, 0,
                race.segmentMidpoint(2, s) + (race.segmentMidpoint(2, next) - race.segmentMidpoint(2, s)) * t);
        return rider;
    }

    @Test
    public void segmentAdvancesInItsDirectionAndWraps() {
        // 1.1 of the way past the last segment wraps to 0, backward from 0 wraps to the last
        // segment, and 0.5 of the way keeps the rider on 30.
        Rider forward = rider(race.segmentCount - 1, 1, 1.1f);
        forward.update(false);
        assertEquals(0, forward.segmentIndex);
        Rider backward = rider(0, -1, 1.1f);
        backward.update(false);
        assertEquals(race.segmentCount - 1, backward.segmentIndex);
        Rider inside = rider(30, 1, 0.5f);
        inside.update(false);
        assertEquals(30, inside.segmentIndex);
    }

    @Test
    public void changesLaneAroundTheNearbyPlayer() {
        // With the car on segment 51, a rider at 0.2 of that segment moves to state 3, and one at
        // 0.9 that is already in state 3 goes back to state 2.
        race.car.trackSegment = 51;
        race.car.nearestTrackPoint[3] = 0.6f;
        race.car.trackDistSq = 10;
        Rider behind = rider(51, 1, 0.2f);
        behind.active = true;
        behind.update(true);
        assertEquals(3, behind.state);
        Rider ahead = rider(51, 1, 0.9f);
        ahead.active = true;
        ahead.state = 3;
        ahead.update(true);
        assertEquals(2, ahead.state);
    }

    @Test
    public void movesOverWhenAnotherRiderHoldsItsLane() {
        Rider other = race.opponents[25];
        assertEquals(50, other.segmentIndex);
        other.state = 2;
        Rider rider = rider(50, 1, 0.5f);
        rider.active = true;
        rider.updateSegment();
        assertEquals(3, rider.state);
    }
}
