import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Game;

/** Harbor Town's sixth level has holes (26) in its corners; moves by touch next to them. */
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
        byte[] cleared = (byte[]) f("campaignLevelDone");
        for (int k = 0; k < 5; k++)
            cleared[k] = 1;
        Game.key(-5);
        assertTrue(Game.await("gameState", 22));
        awaitTrue(() -> i("gameState") == 6, () -> key(-6));
        awaitTrue(() -> i("playState") == 0, () -> key(-5));    // past the goal page
        assertEquals(5, i("levelIndex"));
        KeyPlayTest.set("actionCount", -100000);     // the level's target stays out of reach
        int[] holes = { 0, 6, 42, 48 };

        // the gem right of the top-left hole, swapped down with no line, goes to its partner's
        // cell and back, through a forced repaint (where the game froze); the hole never moves
        int[] before = plant().clone();
        Thread repaints = new Thread(() -> {
            for (int n = 0; n < 400; n++) {
                try {
                    KeyPlayTest.set("dirtyCount", -1);
                    Thread.sleep(5);
                } catch (Exception e) {
                    return;
                }
            }
        });
        repaints.start();
        swap(new int[] { 1, 8 });
        boolean holeMoved = false, gemWent = false;
        for (int n = 0; n < 200 && i("playState") == 10; n++) {
            int[] x = (int[]) f("tileOffsetX"), y = (int[]) f("tileOffsetY");
            holeMoved |= x[0] != 0 || y[0] != 0;
            gemWent |= y[1] > 0;
            Thread.sleep(10);
        }
        assertEquals(0, i("playState"));
        assertFalse(holeMoved);
        assertTrue(gemWent);
        assertArrayEquals(before, tiles());

        // a line of three next to the hole clears, and every cell but the holes is filled again
        repaints.join();
        int[] t = plant();
        t[1] = t[2] = 3;
        t[10] = 3;
        int gems = i("totalGemsCleared");
        swap(new int[] { 10, 3 });
        awaitTrue(() -> i("playState") == 0 && i("totalGemsCleared") - gems >= 3, null);
        for (int k = 0; k < 49; k++)
            assertEquals("cell " + k, java.util.Arrays.binarySearch(holes, k) >= 0, tiles()[k] == 26);
        for (int k : tiles())
            assertTrue(k != 25);
    }
}
