import java.lang.reflect.Field;

import org.microemu.app.Common;
import org.microemu.app.Main;

/**
 * Starts MicroEmulator on the project's device with the suite's list of MIDlets. MicroEmulator
 * 2.0.4 remembers the URL it opened and, on each launch from the list, opens it again, which
 * resets the list and starts the first MIDlet whatever was picked; forgetting the URL once the
 * suite is open lets the list start the MIDlet picked.
 */
public class Start
{
    public static void main(String[] args) throws Exception
    {
        Main.main(new String[] { "--device", "touch/device.xml" });
        Common.openMIDletUrlSafe(new java.io.File(args[0]).toURI().toString());
        Field instance = Common.class.getDeclaredField("instance");
        Field url = Common.class.getDeclaredField("midletClassOrUrl");
        instance.setAccessible(true);
        url.setAccessible(true);
        url.set(instance.get(null), null);
    }
}
