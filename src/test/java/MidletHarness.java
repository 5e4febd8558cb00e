/*
 * Runs the game MIDlet in MicroEmulator's headless mode inside the test JVM and gives tests keypad
 * presses, polling waits, the display image and reflective field access. start launches it on a
 * 128 by 160 display and returns only after two intro colours have appeared in turn at the
 * screen's centre; startAtMenu adds the SELECT that leaves the intro. Everything is static, so
 * tests in one JVM share one MIDlet and its state.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.fail;

/**
 * Starts the real MIDlet headless inside MicroEmulator (one a JVM) and works its keypad.
 */
final class MidletHarness {
    /**
     * A supplier that may throw, so conditions can call the reflective helpers directly.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        Headless.main(new String[] {"--logCallLocation", "false", "--usesystemclassloader",
                "--resizableDevice", "128", "160", "JurassicTennis_N40_128_160"});
        // Both colours must appear, in this order, at centre pixel (64, 80), so callers start with
        // the intro picture showing.
        waitFor("the intro's loading picture", () -> (screen().getRGB(64, 80) & 0xFFFFFF) == 0x3366CC);
        waitFor("the intro picture", () -> (screen().getRGB(64, 80) & 0xFFFFFF) == 0x224422);
    }

    /** Starts the game and goes through the intro to the main menu. */
    static void startAtMenu() throws Exception {
        start();
        press("SELECT");
        // Input must also be allowed, because the menu becomes current while its fade-in is still
        // running.
        waitFor("the main menu taking keys", () -> isCurrent(JurassicTennis_N40_128_160.menu) && GameCanvas.isInputAllowed());
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key of the keypad: SOFT1 SOFT2 UP DOWN LEFT RIGHT SELECT 0-9 ASTERISK POUND. */
    static void press(String name) throws Exception {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            J2SEButton button = (J2SEButton) b;
            if (button.getName().equals(name)) {
                // Single-character names such as digits pass their own character, ASTERISK and
                // POUND pass '*' and '#', and names such as SELECT or SOFT1 pass '\0'.
                char ch = name.length() == 1 ? name.charAt(0) : name.equals("ASTERISK") ? '*' : name.equals("POUND") ? '#' : '\0';
                im.buttonPressed(button, ch);
                // Holding the key 60 ms and waiting 150 ms after release gives the MIDlet time to
                // handle both events before the caller checks anything.
                Thread.sleep(60);
                im.buttonReleased(button, ch);
                Thread.sleep(150);
                return;
            }
        }
        // Reached only when no device button has this name.
        fail("no button " + name);
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Every call gets its own 15-second limit.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                fail("waited in vain for " + what);
            // Polls every 20 ms.
            Thread.sleep(20);
        }
    }

    static BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // Before the first paint there may be no display image; a new black image is returned
        // then, so pixel checks read black instead of throwing.
        return image == null ? new BufferedImage(128, 160, BufferedImage.TYPE_INT_RGB) : (BufferedImage) image.getImage();
    }

    static boolean isCurrent(Game game) throws Exception {
        // game is a static field of GameCanvas, so the class itself is passed as the owner.
        return field(GameCanvas.class, "game") == game;
    }

    static Object field(Object owner, String name) throws Exception {
        // A Class owner means a static field, which is read with a null receiver.
        return declared(owner, name).get(owner instanceof Class ? null : owner);
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        declared(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    private static Field declared(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (true) {
            try {
                // getDeclaredField sees private fields but only in one class, so the loop climbs
                // the superclasses to find inherited fields too.
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                // Past Object there is no superclass, so the last NoSuchFieldException is
                // rethrown.
                if (type == null)
                    throw e;
            }
        }
    }
}
