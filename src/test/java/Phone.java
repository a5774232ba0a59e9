/*
 * Gives tests a handle on the game running in MicroEmulator. start launches it headless, the
 * button methods feed the emulated keypad, race walks the menus to a running race, and track
 * builds a race that is never shown. The reflective get, set and call reach private members, so
 * tests can read and force game state. waitFor polls against a time limit, so a stuck game fails
 * the test instead of hanging it.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertTrue;

/** Starts HSpeed in MicroEmulator's headless mode and presses the device's buttons, as a user would. */
final class Phone {

    static HSpeed start() {
        // Loading the MIDlet with the system class loader makes its classes the same ones the test
        // code names, so the HSpeed cast and the reads of game fields work.
        Headless.main(new String[] { "--appclassloader", "system", "HSpeed" });
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof HSpeed && current() != null);
        return (HSpeed) MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Button names of the emulator's default device: UP, DOWN, LEFT, RIGHT, SELECT, 0-9, ASTERISK, POUND. */
    static void hold(String name) { input().buttonPressed(button(name), '\0'); }

    static void release(String name) { input().buttonReleased(button(name), '\0'); }

    static void press(String name) {
        // The 150 ms hold and the 150 ms gap after it give the game's threads time to see the key
        // go down and then up.
        hold(name);
        pause(150);
        release(name);
        pause(150);
    }

    /** Waits on the menu until its items have slid in, then presses the keys. */
    static void choose(String... names) {
        pause(1500);
        for (String name : names) {
            press(name);
        }
    }

    /** Starts the game and takes the menus to the race at the given quality (0 Low to 4 MotionBlur). */
    static RaceCanvas race(boolean music, int quality) {
        start();
        Displayable first = current();
        // Music ON is the second item, one DOWN away; SELECT alone takes Music OFF.
        choose(music ? new String[] { "DOWN", "SELECT" } : new String[] { "SELECT" });
        waitFor(() -> current() != first);
        // The quality menu opens on High, index 2, so |quality - 2| presses of UP or DOWN reach
        // the wanted item. For example, quality 0 sends UP, UP, SELECT, and quality 4 sends DOWN,
        // DOWN, SELECT.
        String[] keys = new String[Math.abs(quality - 2) + 1];
        for (int i = 0; i < keys.length - 1; i++) {
            keys[i] = quality < 2 ? "UP" : "DOWN";
        }
        keys[keys.length - 1] = "SELECT";
        choose(keys);
        // Returns only once the race has its car and is in state 2, the running state.
        waitFor(() -> current() instanceof RaceCanvas && ((RaceCanvas) current()).car != null && (int) get(current(), "state") == 2);
        return (RaceCanvas) current();
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to 20 s, and the assert fails the test when the limit passes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            Field f = field(target.getClass(), name);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object target, String name, Object... args) {
        try {
            // Takes the first declared method with that name and argument count, ignoring
            // parameter types, and does not search superclasses. invoke unboxes arguments for
            // primitive parameters.
            for (Method m : target.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** A race at the given quality, loaded as its loading thread would but never shown, so no thread moves it. */
    static RaceCanvas track(HSpeed midlet, int quality) {
        RaceCanvas track = new RaceCanvas(midlet, quality);
        call(track, "loadAssets");
        // A fixed step makes each update call advance the game by the same 0.05, so tests can
        // predict the results.
        track.timeStep = 0.05f;
        return track;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Walks up the class chain, so fields declared in a superclass are found too.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(String name) {
        for (Enumeration<?> e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getName().equals(name)) {
                return b;
            }
        }
        throw new IllegalArgumentException(name);
    }
}
