import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** Job 1: the splash and the music menu, whose highlight wraps. */
public class StartTest {

    @Test
    public void showsTheMusicMenuAndDownWrapsToTheFirstItem() {
        HSpeed midlet = Phone.start();
        Displayable first = Phone.current();
        assertTrue(first instanceof GameCanvas);
        assertEquals(128, midlet.image.getWidth());
        // Two items: DOWN twice comes back to "Music OFF".
        Phone.choose("DOWN", "DOWN", "SELECT");
        Phone.waitFor(() -> Phone.current() != first);
        assertTrue(Phone.current() instanceof GameCanvas);
        assertNull(midlet.music);
    }
}
