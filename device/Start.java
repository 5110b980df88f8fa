import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Main;
import org.microemu.app.launcher.Launcher;

/**
 * Starts MicroEmulator on the project's device with the suite's list of MIDlets. MicroEmulator
 * 2.0.4 remembers the URL it opened and, on each launch from the list, opens it again, which
 * resets the list and starts the first MIDlet whatever was picked; forgetting the URL once the
 * suite is open lets the list start the MIDlet picked. The suite is opened once, and again, with
 * new classes, whenever a MIDlet has ended and the list is back, so that each run starts as on a
 * device.
 */
public class Start
{
    public static void main(String[] args) throws Exception
    {
        Main.main(new String[] { "--device", "touch/device.xml" });
        Field instance = Common.class.getDeclaredField("instance");
        Field url = Common.class.getDeclaredField("midletClassOrUrl");
        instance.setAccessible(true);
        url.setAccessible(true);
        String suite = new java.io.File(args[0]).toURI().toString();
        Common.openMIDletUrlSafe(suite);
        url.set(instance.get(null), null);
        for (MIDlet last = MIDletBridge.getCurrentMIDlet();; Thread.sleep(200)) {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            if (current instanceof Launcher && ((Launcher) current).getCurrentMIDlet() == null) {
                continue; // the list is still starting; opening the suite now would destroy it
            }
            if (current instanceof Launcher && !(last instanceof Launcher)) {
                Common.openMIDletUrlSafe(suite);
                url.set(instance.get(null), null);
                current = MIDletBridge.getCurrentMIDlet();
            }
            last = current;
        }
    }
}
