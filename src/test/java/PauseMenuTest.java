/*
 * Pauses a running race with '#', checks that the car stays put while the menu is up, and resumes
 * through the menu's first item.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: '#' freezes the race behind the Back/Exit menu, and "Back" resumes it. */
public class PauseMenuTest {

    @Test
    public void poundPausesAndBackResumes() {
        RaceCanvas race = Phone.race(false, 0);
        Phone.press("POUND");
        // State 4 is the state that pausing sets; state 2, as in Phone.race, is the running state.
        Phone.waitFor(() -> (int) Phone.get(race, "state") == 4);
        Object menu = Phone.get(race, "menu");
        assertArrayEquals(new String[] { "Back", "Exit" }, (String[]) Phone.get(menu, "labels"));
        float[] frozen = race.car.position.clone();
        Phone.pause(300);
        assertArrayEquals(frozen, race.car.position, 0);
        Phone.choose("SELECT");
        Phone.waitFor(() -> (int) Phone.get(race, "state") == 2);
        Phone.waitFor(() -> race.car.position[0] != frozen[0]);
    }
}
