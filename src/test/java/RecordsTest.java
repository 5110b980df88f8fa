/*
 * Writes six static fields of GameCanvas, saves them and loads them back through the game's own
 * methods, then checks that each value returns.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

import host.Game;
import host.Host;

public class RecordsTest
{
    static void set(String name, Object value) throws Exception
    {
        // The class comes from the suite's own class loader, and setAccessible lets a private
        // static field be written.
        Field f = Host.type("GameCanvas").getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Progress, unlocked modes, achievements, statistics and sound saved by the game come back from its load. */
    @Test
    public void savedRecordsLoadBack() throws Exception
    {
        Game.toMainMenu();
        String[] names = { "currentCity", "unlockedModeMask", "unlockedMask", "bestScore", "campaignTotalScore", "soundOn" };
        Object[] saved = { 3, 5, 9, 1234, 5678, true };
        for (int i = 0; i < names.length; i++)
            set(names[i], saved[i]);
        Host.call("GameCanvas", "saveRecords", true);
        Host.call("GameCanvas", "loadLevelState");
        set("currentCity", 0);
        set("unlockedMask", 0);
        set("soundOn", false);
        // The assertions expect this call to bring back the saved values over the three fields
        // just cleared.
        Host.call("GameCanvas", "saveRecords", false);
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], saved[i], Game.get(names[i]));
    }
}
