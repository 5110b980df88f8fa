package host;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs a MIDlet of the suite in MicroEmulator's headless host on the suite's 240x400 device. */
public final class Host
{
    public static MIDlet start(String midletClass) throws InterruptedException
    {
        Headless.main(new String[] { "--device", "touch/device.xml", "--appclassloader", "system", midletClass });
        for (int i = 0; i < 500 && (MIDletBridge.getCurrentMIDlet() == null || current(MIDletBridge.getCurrentMIDlet()) == null); i++)
            Thread.sleep(10);
        return MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Runs a MIDlet from target/classes in the host's own MIDlet class loader, as the emulator
     * does: it serves the suite's resources to every getResourceAsStream call, which the game's
     * packs need. The test reaches that loader's classes by name, through field and call.
     */
    public static MIDlet startSuite(String midletClass) throws InterruptedException
    {
        Headless.main(new String[] { "--device", "touch/device.xml", "--appclasspath", "target/classes", midletClass });
        for (int i = 0; i < 500 && (MIDletBridge.getCurrentMIDlet() == null || current(MIDletBridge.getCurrentMIDlet()) == null); i++)
            Thread.sleep(10);
        suite = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return MIDletBridge.getCurrentMIDlet();
    }

    /** The started suite's class loader; it stays after the MIDlet ends. */
    private static ClassLoader suite;

    /** A class of the started suite. */
    public static Class<?> type(String className) throws ClassNotFoundException
    {
        return suite.loadClass(className);
    }

    /** A static field of a class of the running suite. */
    public static Object field(String className, String name) throws Exception
    {
        Field f = type(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Calls the method of that name and argument count: static on a class name, else on the object. */
    public static Object call(Object target, String name, Object... args) throws Exception
    {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass())
            for (java.lang.reflect.Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
        throw new NoSuchMethodException(name);
    }

    public static Displayable current(MIDlet midlet)
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Reads a private field of the object under test. */
    public static Object get(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Polls until the field holds the value, then lets the frame end; fails after 5 s. */
    public static void await(Object o, String name, Object value) throws Exception
    {
        await(o, name, value, null);
    }

    /**
     * As await, repeating the input every 50 ms meanwhile: an input that lands while a loop draws
     * its frame is cleared with the frame's input flags, as on the device.
     */
    public static void await(Object o, String name, Object value, Runnable input) throws Exception
    {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (input != null)
                input.run();
            if (value.equals(get(o, name))) {
                Thread.sleep(100);
                return;
            }
        }
        throw new AssertionError(name + " never became " + value + ", is " + get(o, name));
    }
}
