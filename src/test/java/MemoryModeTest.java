import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Game;
import host.Host;

public class MemoryModeTest
{
    /** Moves the board cursor by arrow keys to cell (col + row * 7) and selects it. */
    private static void pick(int cell) throws Exception
    {
        for (int i = 0; i < 20 && !Game.get("cursorCol").equals(cell % 7); i++)
            Game.key((Integer) Game.get("cursorCol") < cell % 7 ? -4 : -3);
        for (int i = 0; i < 20 && !Game.get("cursorRow").equals(cell / 7); i++)
            Game.key((Integer) Game.get("cursorRow") < cell / 7 ? -2 : -1);
        Game.key(-5);
    }

    /** Memory (mode 5), unlocked for the test: its clock runs from 240 on the bar, and matching every pair clears the level; the counter shows the cards matched of all cards. */
    @Test
    public void memoryIsClearedByMatchingEveryPair() throws Exception
    {
        Game.toMainMenu();
        Host.type("GameCanvas").getDeclaredField("unlockedModeMask").setInt(null, 255);
        Game.key(-2);                                 // Free Play
        Game.key(-5);
        assertTrue(Game.await("currentMenuItems", Game.get("freeModeMenu")));
        for (int i = 0; i < 9 && !Game.get("menuCursor").equals(8); i++)
            Game.key(-2);                             // Memory
        Game.key(-5);
        for (int i = 0; i < 50 && !Game.get("playState").equals(35); i++)
            Game.key(-5);                             // its goal page
        assertEquals(5, Game.get("levelType"));
        Thread.sleep(1000);
        int left = (Integer) Game.get("energyLeft");
        assertTrue(left > 200 && left < 240);
        assertTrue((Integer) Game.get("iBarValue") > 900);
        int[] cards = (int[]) Game.get("cellMatchMarks");
        int w = (Integer) Game.get("boardColumns"), h = (Integer) Game.get("boardRows");
        boolean[] done = new boolean[49];
        for (int a = 0; a < 7 * h; a++)
            for (int b = a + 1; b < 7 * h && a % 7 < w && !done[a]; b++)
                if (!done[b] && b % 7 < w && cards[a] == cards[b]) {
                    done[a] = done[b] = true;
                    pick(a);
                    pick(b);
                    Thread.sleep(800);
                    assertTrue((String) Game.get("matchProgressText"), ((String) Game.get("matchProgressText")).endsWith("/" + w * h));
                }
        assertTrue(Game.await("playState", 6));        // cleared: the result panel
        assertEquals(0, Game.get("tilesLeft"));
    }
}
