import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import host.Game;
import host.Host;

public class ResetProgressTest
{
    /** Extras -> Reset asks first; No, tapped, keeps the progress; Yes clears the statistics and the unlocked modes. */
    @Test
    public void resetAsksThenClearsProgress() throws Exception
    {
        Game.toMainMenu();
        Field total = Host.type("GameCanvas").getDeclaredField("campaignTotalScore"), modes = Host.type("GameCanvas").getDeclaredField("unlockedModeMask");
        total.setAccessible(true);
        modes.setAccessible(true);
        total.set(null, 500);
        modes.set(null, 7);
        Game.key(-2);
        Game.key(-2);                                 // Extras
        Game.key(-5);
        assertTrue(Game.await("currentMenuItems", Game.get("extrasMenu")));
        for (int i = 0; i < 4; i++)                   // Reset
            Game.key(-2);
        Game.key(-5);
        assertTrue(Game.await("currentMenuItems", Game.get("resetConfirmMenu")));   // the question, on No
        Thread.sleep(500);
        // a tap on the middle of "No" as drawn keeps the progress: the rows lie 22 px apart from baseY, their letters 5 to 13 px below
        Game.touch(120, (Integer) Game.get("baseY") + 22 + 9);
        assertTrue(Game.await("currentMenuItems", Game.get("extrasMenu")));
        assertEquals(500, Game.get("campaignTotalScore"));
        Game.key(-5);
        assertTrue(Game.await("currentMenuItems", Game.get("resetConfirmMenu")));
        Game.key(-1);                                 // Yes
        Game.key(-5);
        assertTrue(Game.await("currentMenuItems", Game.get("extrasMenu")));
        assertEquals(0, Game.get("campaignTotalScore"));
        assertEquals(1, Game.get("unlockedModeMask"));
    }
}
