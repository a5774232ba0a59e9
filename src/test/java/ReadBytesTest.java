/*
 * Checks the resource reader: the optional header comes first, the stored bytes follow in their
 * true order, and a missing resource yields an empty array rather than an error.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** stored.bin holds bytes (7k + 3) mod 256, k = 0..299, in the stored form: length, reversed, three fillers. */
public class ReadBytesTest {
    private static HSpeed midlet;

    @BeforeClass
    public static void startTheEmulator() {
        midlet = Phone.start();
    }

    @Test
    public void headerThenTheBytesPutBackInOrderWithoutTheFillers() {
        byte[] data = midlet.readBytes("/stored.bin", new int[] { 137, 80 });
        // 302 is the 2 header bytes plus the 300 stored ones.
        assertEquals(302, data.length);
        assertEquals((byte) 137, data[0]);
        assertEquals((byte) 80, data[1]);
        for (int k = 0; k < 300; k++) {
            assertEquals("byte " + k, (byte) (7 * k + 3), data[2 + k]);
        }
    }

    @Test
    public void withoutAHeaderOnlyTheStoredLength() {
        // A null header adds nothing: 300 bytes, the first being 7·0 + 3 = 3 and the last 7·299 +
        // 3 cut to a byte.
        byte[] data = midlet.readBytes("/stored.bin", null);
        assertEquals(300, data.length);
        assertEquals((byte) 3, data[0]);
        assertEquals((byte) (7 * 299 + 3), data[299]);
    }

    @Test
    public void aMissingResourceGivesAnEmptyArray() {
        assertEquals(0, midlet.readBytes("/missing.clss", null).length);
    }
}
