import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class CameraRigTest {
    private static RaceCanvas race;

    @BeforeClass
    public static void startTheEmulator() {
        race = Phone.track(Phone.start(), 0);
    }

    @Test
    public void headingChangeWrapsAcrossTheSeamAt180() {
        CameraRig rig = race.cameraRig;
        rig.setCameraPosition(0, 0, 0);
        rig.heading = 170;
        rig.scrollX = 0;
        Phone.set(rig, "firstFrame", false);
        // A car along (0.985, 0.174) from the camera gives a heading of -170°: a change of +20, not -340.
        rig.update(new float[] { 98.48f, 0, 17.36f });
        assertEquals(-170, rig.heading, 0.5);
        assertEquals(40, rig.scrollX, 1);
    }
}
