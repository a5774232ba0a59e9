import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.Test;

/** Job 2: "Music ON" starts the looping MIDI player and the quality menu follows on "High". */
public class MusicChoiceTest {

    @Test
    public void musicOnStartsThePlayerAndOpensTheQualityMenu() {
        HSpeed midlet = Phone.start();
        Displayable first = Phone.current();
        Phone.choose("DOWN", "POUND");
        // The quality menu is built on the new screen's first paint.
        Phone.waitFor(() -> Phone.current() != first && Phone.get(Phone.current(), "menu") != null);
        Player player = (Player) Phone.get(midlet.music, "player");
        assertEquals(Player.STARTED, player.getState());
        // The emulator's player reports STARTED even where Java Sound has no device; its sequencer runs only where it has one.
        assertTrue(((Sequencer) Phone.get(player, "sequencer")).isRunning());
        Object menu = Phone.get(Phone.current(), "menu");
        assertArrayEquals(new String[] { "Low", "Middle", "High", "SuperLight", "MotionBlur", "Exit" }, (String[]) Phone.get(menu, "labels"));
        assertEquals(2, Phone.get(menu, "selected"));
    }
}
