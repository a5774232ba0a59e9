import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 3: "Exit", reached by UP wrapping from "High" past "Low", ends the MIDlet. */
public class QualityMenuTest {

    @Test
    public void exitEndsTheMidlet() {
        HSpeed midlet = Phone.start();
        Displayable first = Phone.current();
        Phone.choose("SELECT");
        Phone.waitFor(() -> Phone.current() != first);
        Phone.choose("UP", "UP", "UP", "SELECT");
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
