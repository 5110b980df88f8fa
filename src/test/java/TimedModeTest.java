import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Game;
import host.Host;

public class TimedModeTest
{
    /** Treasure Hunt (mode 0, /d8), unlocked for the test: its 120 s run down on the bar, and time up ends it. */
    @Test
    public void treasureHuntPlaysUntilItsTimeRunsOut() throws Exception
    {
        Game.toMainMenu();
        java.lang.reflect.Field time = Host.type("GameCanvas").getDeclaredField("energyLeft");
        Host.type("GameCanvas").getDeclaredField("unlockedModeMask").setInt(null, 255);
        Game.key(-2);                                 // Free Play
        Game.key(-5);
        assertTrue(Game.await("currentMenuItems", Game.get("freeModeMenu")));
        for (int i = 0; i < 9 && !Game.get("menuCursor").equals(3); i++)
            Game.key(-2);                             // Treasure Hunt
        Game.key(-5);
        for (int i = 0; i < 50 && !Game.get("playState").equals(45); i++)
            Game.key(-5);                             // the mode's first tip, then its goal page
        assertEquals(0, Game.get("levelType"));
        for (int i = 0; i < 50 && Game.get("playState").equals(45); i++)
            Game.key(-5);
        Thread.sleep(2000);
        assertEquals(0, Game.get("playState"));        // still playing, the clock running
        int left = time.getInt(null);
        assertTrue(left > 100 && left < 120);
        assertTrue((Integer) Game.get("iBarValue") > 800);
        time.setInt(null, 1);
        assertTrue(Game.await("playState", 7));        // time up
        assertTrue(Game.await("currentMenuItems", Game.get("gameOverMenu")));
    }
}
