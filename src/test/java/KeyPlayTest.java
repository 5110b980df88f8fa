import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Game;
import host.Host;

/** Endless played by keys, the idle hint, turning the screen. */
public class KeyPlayTest
{
    static int i(String name) throws Exception
    {
        return ((Number) Game.get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception
    {
        java.lang.reflect.Field f = Host.type("GameCanvas").getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static boolean line(int[] t, int cell)
    {
        int x = cell % 7, y = cell / 7, c = t[cell], h = 1, v = 1;
        for (int k = x - 1; k >= 0 && t[k + y * 7] == c; k--) h++;
        for (int k = x + 1; k < 7 && t[k + y * 7] == c; k++) h++;
        for (int k = y - 1; k >= 0 && t[x + k * 7] == c; k--) v++;
        for (int k = y + 1; k < 7 && t[x + k * 7] == c; k++) v++;
        return h >= 3 || v >= 3;
    }

    static int[] swapped(int[] t, int a, int b)
    {
        int[] s = t.clone();
        s[a] = t[b];
        s[b] = t[a];
        return s;
    }

    /** A gem and its right or lower neighbour whose swap lines up either of them with two others. */
    static int[] findMatch(int[] t)
    {
        for (int a = 0; a < 49; a++)
            for (int b : new int[] { a % 7 < 6 ? a + 1 : -1, a < 42 ? a + 7 : -1 })
                if (b >= 0 && t[a] < 6 && t[b] < 6 && t[a] != t[b] && (line(swapped(t, a, b), a) || line(swapped(t, a, b), b)))
                    return new int[] { a, b };
        throw new AssertionError("no move");
    }

    @Test
    public void keysSwapGemsAHintComesWhenIdleAndTurningPauses() throws Exception
    {
        SpecialTileTest.endless();                      // Free Play, Endless

        // a swap made by keys: cursor to the gem, fire, then the direction
        int[] pair = findMatch((int[]) Game.get("tileTypes"));
        int a = pair[0], b = pair[1];
        for (int n = 0; n < 20 && i("cursorCol") != a % 7; n++)
            Game.key(i("cursorCol") < a % 7 ? -4 : -3);
        for (int n = 0; n < 20 && i("cursorRow") != a / 7; n++)
            Game.key(i("cursorRow") < a / 7 ? -2 : -1);
        Game.key(-5);
        assertEquals(1, i("playState"));
        Game.key(b == a + 1 ? -4 : -2);
        assertTrue(Game.await("playState", 0));
        assertTrue(i("actionCount") > 0);

        // with hints on, an idle board shows a move that makes a line (on a planted board, as the
        // hint shows line moves only and a random board may have none but special gems')
        SpecialTileTest.board(0);
        set("movesCounted", false);
        set("helpLevel", 1);
        for (int n = 0; n < 300 && i("activeCount") == 0; n++)
            Thread.sleep(100);
        assertTrue(i("activeCount") > 0);
        int[] now = (int[]) Game.get("tileTypes");
        int from = i("swapFrom"), to = i("swapTo");
        int[] h = swapped(now, from, to);
        assertTrue(line(h, from) || line(h, to));

        // turning the screen to landscape pauses the game
        Host.call(Game.canvas, "sizeChanged", 400, 240);
        Host.call(Game.canvas, "sizeChanged", 240, 400);
        assertTrue(Game.await("gameState", 7));
    }
}
