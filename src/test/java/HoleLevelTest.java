import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Game;

/** Issue 12: Harbor Town's sixth level has holes (26) in its corners; moves by touch next to them. */
public class HoleLevelTest extends Play
{
    /** Colours 0..2 on diagonals, so no line stands and none of the swaps below makes one; the holes stay. */
    static int[] plant()
    {
        int[] t = (int[]) f("tileTypes");
        for (int k = 0; k < 49; k++)
            if (t[k] != 26)
                t[k] = (k % 7 + k / 7) % 3;
        return t;
    }

    @Test
    public void swapsNextToTheHolesGoBackOrClearAndTheHolesStayEmpty() throws Exception
    {
        Game.toMainMenu();
        Game.key(-5);                                 // New Journey
        awaitTrue(() -> i("gameState") == 15, () -> key(-6));
        byte[] cleared = (byte[]) f("cellTypes");
        for (int k = 0; k < 5; k++)
            cleared[k] = 1;
        Game.key(-5);
        assertTrue(Game.await("gameState", 22));
        awaitTrue(() -> i("gameState") == 6, () -> key(-6));
        awaitTrue(() -> i("cityType") == 0, () -> key(-5));    // past the goal page
        assertEquals(5, i("levelIndex"));
        KeyPlayTest.set("actionCount", -100000);     // the level's target stays out of reach
        int[] holes = { 0, 6, 42, 48 };

        // the gem right of the top-left hole, swapped down with no line, goes to its partner's
        // cell and back; the hole never moves
        int[] before = plant().clone();
        swap(new int[] { 1, 8 });
        boolean holeMoved = false, gemWent = false;
        while (i("cityType") == 10) {
            int[] x = (int[]) f("tileOffsetX"), y = (int[]) f("tileOffsetY");
            holeMoved |= x[0] != 0 || y[0] != 0;
            gemWent |= y[1] > 0;
            Thread.sleep(10);
        }
        assertFalse(holeMoved);
        assertTrue(gemWent);
        assertArrayEquals(before, tiles());

        // a forced repaint while a swap goes back (the freeze) keeps the selection
        swap(new int[] { 7, 8 });
        KeyPlayTest.set("dirtyFlag", -1);
        awaitTrue(() -> i("cityType") == 0, null);
        assertArrayEquals(before, tiles());

        // a line of three next to the hole, made by a line blast, clears row 0 but the holes
        int[] t = plant();
        t[1] = t[2] = 3;
        t[10] = 3 | 0x1000;
        int gems = i("fillCount");
        swap(new int[] { 10, 3 });
        awaitTrue(() -> i("cityType") == 0 && i("fillCount") - gems >= 5, null);
        for (int k = 0; k < 49; k++)
            assertEquals("cell " + k, java.util.Arrays.binarySearch(holes, k) >= 0, tiles()[k] == 26);
        for (int k : tiles())
            assertTrue(k != 25);
    }
}
