import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: '*' steps through the three preset views and back to the first. */
public class CameraTest {

    @Test
    public void asteriskStepsThroughThePresetViews() {
        RaceCanvas race = Phone.race(false, 0);
        assertEquals(2.5f, race.cameraRig.heightOffset, 0);
        Phone.press("ASTERISK");
        assertEquals(0.0f, race.cameraRig.heightOffset, 0);
        Phone.press("ASTERISK");
        assertEquals(15.2f, race.cameraRig.heightOffset, 0);
        Phone.press("ASTERISK");
        assertEquals(2.5f, race.cameraRig.heightOffset, 0);
    }
}
