import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Game;

/** Issue 7, job 5: a line blast gem (0x1000) in a line made by a swap clears its whole row. */
public class SpecialTileTest
{
    /** Starts Endless and waits for the board. */
    static void endless() throws Exception
    {
        Game.toMainMenu();
        Game.key(-2);
        Game.key(-5);
        assertTrue(Game.await("activeBuffer", Game.get("menuSetOptions")));
        Game.key(-5);
        assertTrue(Game.await("cityType", 45));
        Game.key(-5);
        assertTrue(Game.await("cityType", 0));
        Thread.sleep(1000);
    }

    /** Moves the cursor to a and swaps it with b by keys, then waits for the board to settle. */
    static void swap(int a, int b) throws Exception
    {
        for (int n = 0; n < 20 && KeyPlayTest.i("cursorCol") != a % 7; n++)
            Game.key(KeyPlayTest.i("cursorCol") < a % 7 ? -4 : -3);
        for (int n = 0; n < 20 && KeyPlayTest.i("cursorRow") != a / 7; n++)
            Game.key(KeyPlayTest.i("cursorRow") < a / 7 ? -2 : -1);
        Game.key(-5);
        Game.key(b == a + 1 ? -4 : -2);
        assertTrue(Game.await("cityType", 0));
    }

    @Test
    public void aLineBlastClearsItsRow() throws Exception
    {
        endless();
        int[] t = (int[]) Game.get("tileTypes");
        int[] pair = KeyPlayTest.findMatch(t);
        int[] s = KeyPlayTest.swapped(t, pair[0], pair[1]);
        int b = pair[1], c = -1;
        for (int k = 0; k < 49; k++)                    // another gem of the line through b
            if (k != b && s[k] == s[b] && (k / 7 == b / 7 || k % 7 == b % 7) && KeyPlayTest.line(s, k)
                    && Math.abs(k / 7 - b / 7) + Math.abs(k % 7 - b % 7) <= 2)
                c = k;
        t[c] |= 0x1000;
        int gems = KeyPlayTest.i("fillCount");
        swap(pair[0], b);
        assertTrue(KeyPlayTest.i("hintTotal") > 0);    // clearLine ran
        assertTrue(KeyPlayTest.i("fillCount") - gems >= 7);
    }
}
