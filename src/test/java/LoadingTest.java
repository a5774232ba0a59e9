/*
 * Walks the menus to a Low race and checks that every effect flag is off and that the loaded
 * counts, meshes and background image are in place.
 */
import static org.junit.Assert.*;

import javax.microedition.m3g.Mesh;

import org.junit.Test;

/** Job 4: quality 0 ("Low") loads the race from the resources and starts at segment 50. */
public class LoadingTest {

    @Test
    public void lowQualityLoadsTheRaceWithNoEffects() {
        RaceCanvas race = Phone.race(false, 0);
        assertFalse(race.hasSky || race.hasHeadlights || race.hasShadows || race.hasWheels || race.hasSkidMarks
                || race.hasSpoiler || race.hasReflections || race.translucentGround);
        assertEquals(91, race.segmentCount);
        assertEquals(45, race.opponentCount);
        assertNotNull(race.opponents[44]);
        assertNotNull(race.opponentMesh);
        assertNotNull(race.car.carMesh);
        Mesh[] track = (Mesh[]) Phone.get(race, "trackMeshes");
        assertEquals(29, track.length);
        assertNotNull(track[28]);
        assertNotNull(Phone.get(race.background, "image"));
        int segment = race.car.trackSegment;
        // The race is already running when this is read, so the car may have moved a segment or
        // two past 50.
        assertTrue("segment " + segment, segment >= 50 && segment <= 52);
    }
}
