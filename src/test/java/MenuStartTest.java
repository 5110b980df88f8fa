import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Game;
import host.Host;

public class MenuStartTest
{
    /** Splashes (which move on by themselves), sound question and "press any key" lead to the main menu with nothing logged or printed; Help pages both ways. */
    @Test
    public void startReachesTheMainMenuThenHelpPagesForwardAndBack() throws Exception
    {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(printed, true));
        try {
            Game.canvas = Host.current(Host.startSuite("GloftSTTH"));
            assertTrue(Game.await("gameState", 2));
            assertTrue(Game.await("gameState", 3));    // untouched, each splash page moves on after 4 s
            assertTrue(Game.await("gameState", 4));
            Game.onToMainMenu();
        } finally {
            System.setOut(out);
        }
        assertEquals(4, Game.get("gameState"));
        assertEquals(0, Host.field("ErrorLog", "count"));
        assertFalse(printed.toString().contains("Exception"));  // splashB is freed after the splashes; none is painted again
        for (int i = 0; i < 4; i++)                   // Free Play, Extras, Options, Help: the promotion is skipped
            Game.key(-2);
        Game.key(-5);
        assertTrue(Game.await("gameState", 14));
        assertEquals(0, Game.get("selectorMode"));        // Help's pages, not About's
        Game.key(-4);
        assertEquals(1, Game.get("pageIndex"));
        Game.key(-3);
        assertEquals(0, Game.get("pageIndex"));
        // the page arrows sit either side of the "1 / 16" drawn at their centre, not over it
        Object arrows = ((Object[]) Game.get("sprites"))[11];
        short[] frame = ((short[][]) Host.get(arrows, "frames"))[((short[][]) Host.get(arrows, "anims"))[6][0]];
        short[] modules = (short[]) Host.get(arrows, "modules");
        for (int i = 0; i < frame.length; i += 3)
            assertTrue(frame[i + 1] + modules[frame[i] * 5 + 3] < -15 || frame[i + 1] > 15);
    }
}
