package phone;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Drives one MIDlet in headless MicroEmulator, the way the phone starts it: {@link #start} runs
 * {@code Headless} with the suite on the test class path (one MIDlet per JVM: Surefire forks per test class).
 * The MIDlet's classes come from MicroEmulator's loader, so their objects are reached by reflection:
 * {@link #get}, {@link #set}, {@link #call}. Keys go through the display's event queue as the keypad's do;
 * {@link #command} fires a soft-key command by its label; {@link #screen} is the last painted screen.
 */
public final class Phone {
    private Phone() {
    }

    /** Starts the MIDlet class headless; extra MicroEmulator options (e.g. "--device", "file.xml") go first. */
    public static MIDlet start(String midletClass, String... options) {
        // The MIDlet class goes last, after the options.
        String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = midletClass;
        Headless.main(args);
        // Headless.main can return before the MIDlet is current.
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null, 5000);
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Points user.home, where the phone keeps its record stores, at the folder, emptied first. */
    public static void useEmptyHome(String folder) {
        File home = new File(folder);
        if (home.exists()) {
            try (Stream<Path> files = Files.walk(home.toPath())) {
                // Reverse order deletes the files before their folders. The folder itself goes
                // too.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // This must happen before start, because the record stores are opened under this folder.
        System.setProperty("user.home", home.getAbsolutePath());
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** The current MIDlet's display; null while one MIDlet ends and the next starts (so is {@link #current}). */
    static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // The access is null between one MIDlet ending and the next starting.
        return access == null ? null : access.getDisplayAccess();
    }

    public static Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /** Waits until the current screen is of the named class (simple name), and returns it. */
    public static Displayable waitFor(String screenClass, long millis) {
        waitUntil(() -> current() != null && current().getClass().getSimpleName().equals(screenClass), millis);
        return current();
    }

    /** Presses and releases the key on one display, even if the press ends its MIDlet (as Exit does). */
    public static void press(int keyCode) {
        DisplayAccess display = display();
        // The display is read once, so the release still reaches it after the press ends the
        // MIDlet and display() turns null.
        display.keyPressed(keyCode);
        // Each key is held 60 ms and followed by 60 ms, so one press takes about 120 ms.
        pause(60);
        display.keyReleased(keyCode);
        pause(60);
    }

    /** Presses each key in turn: digits, '*' and '#' as their characters. */
    public static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // The char widens to its code: '4' gives 52.
            press(keys.charAt(i));
        }
    }

    /** Fires the current screen's command with this label, as its soft key does. */
    public static void command(String label) {
        Displayable d = current();
        // MIDP's Displayable has no public method that lists its commands, so getCommands is
        // reached by reflection.
        Vector<?> commands = (Vector<?>) call(d, "getCommands");
        for (Object c : commands) {
            Command cmd = (Command) c;
            if (label.equals(cmd.getLabel())) {
                // The command goes through the display as a soft key would send it. The 100 ms
                // pause gives the handler time to run.
                display().commandAction(cmd, d);
                pause(100);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** The screen as last painted (the display image of the headless phone). */
    public static BufferedImage screen() {
        J2SEDeviceDisplay dd = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // These casts hold only for the J2SE device display.
        return (BufferedImage) ((J2SEMutableImage) dd.getDisplayImage()).getImage();
    }

    public static int pixel(int x, int y) {
        // Alpha is masked off, so results compare against 0xRRGGBB values.
        return screen().getRGB(x, y) & 0xffffff;
    }

    public static void waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is checked once more after the deadline is reached, and it is polled
            // every 20 ms.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            pause(20);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a field (of any visibility, declared on the class or a superclass); static if o is a Class. */
    public static Object get(Object o, String name) {
        try {
            // A Class argument means a static field, read with a null receiver.
            return field(o, name).get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o instanceof Class ? null : o, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method by name and argument count (static if o is a Class); boxed ints match int parameters. */
    public static Object call(Object o, String name, Object... args) {
        // The subclass is searched first, and the first method matching the name and count wins,
        // even among overloads.
        for (Class<?> c = type(o); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(o instanceof Class ? null : o, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // This unwraps the call, so the MIDlet's own exception becomes the cause.
                        throw new RuntimeException(e.getCause());
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name + " on " + type(o));
    }

    /** A class of the MIDlet's suite, loaded by the MIDlet's own class loader. */
    public static Class<?> suiteClass(String name) {
        try {
            // The suite's classes come from the MIDlet's loader. The same name on the test class
            // path would give a different class.
            return Class.forName(name, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static Class<?> type(Object o) {
        return o instanceof Class ? (Class<?>) o : o.getClass();
    }

    private static Field field(Object o, String name) throws NoSuchFieldException {
        // The nearest declaration wins, so a field it hides in a superclass cannot be reached by
        // name.
        for (Class<?> c = type(o); c != null; c = c.getSuperclass()) {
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
}
