import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Game;

public class ModesTest
{
    /** One boot a JVM: the locked modes, then Endless, the one open at first, played past its goal page. */
    @Test
    public void lockedModesThenEndlessPlaysWithoutThePauseMenu() throws Exception
    {
        Game.toMainMenu();
        Game.key(-2);                                 // Free Play
        Game.key(-5);
        assertTrue(Game.await("currentMenuItems", Game.get("freeModeMenu")));
        int[] modes = (int[]) Game.get("freeModeMenu");
        assertEquals(15, modes[1]);                   // Endless
        assertEquals(14 | 0x10000, modes[2]);         // Hidden Objects, locked
        for (int i = 3; i <= 8; i++)
            assertEquals(0x10000, modes[i] & 0x10000);
        Game.key(-5);
        assertTrue(Game.await("playState", 45));       // the goal page
        assertEquals(7, Game.get("levelType"));
        Game.key(-5);
        Thread.sleep(2000);
        assertEquals(6, Game.get("gameState"));
        assertNotEquals(45, Game.get("playState"));
    }
}
