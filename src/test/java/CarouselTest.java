/*
 * Checks that the menu highlight wraps at both ends, and that a choice is recorded at once but
 * finishes only after the items animate away. paint drives that animation, so the test calls it in
 * loops.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class CarouselTest {

    @BeforeClass
    public static void startTheEmulator() {
        Phone.start();
    }

    @Test
    public void highlightMovesAndWrapsAtBothEnds() {
        Carousel menu = new Carousel(new String[] { "a", "b", "c" }, 3, 0, 176, 208);
        // From item 0, key code 1 wraps back to the last item, 2. Code 2 then wraps forward to 0
        // and moves on to 1.
        menu.onKey(1);
        assertEquals(2, Phone.get(menu, "selected"));
        menu.onKey(2);
        assertEquals(0, Phone.get(menu, "selected"));
        menu.onKey(2);
        assertEquals(1, Phone.get(menu, "selected"));
    }

    @Test
    public void choosingFinishesOnlyOnceTheItemsHaveScrolledOff() {
        Carousel menu = new Carousel(new String[] { "a", "b", "c" }, 3, 0, 176, 208);
        Graphics g = Image.createImage(176, 208).getGraphics();
        // Fifty paints let the items slide in before any key is sent.
        for (int i = 0; i < 50; i++) {
            menu.paint(g, 0.5f, 176, 208);
        }
        assertFalse(menu.finished);
        menu.onKey(2);
        menu.onKey(3);
        assertEquals(1, menu.chosenIndex);
        assertFalse(menu.finished);
        for (int i = 0; i < 200 && !menu.finished; i++) {
            menu.paint(g, 0.5f, 176, 208);
        }
        assertTrue(menu.finished);
    }
}
