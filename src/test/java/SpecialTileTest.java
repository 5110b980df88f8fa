import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import host.Game;
import host.Host;

/** The special gems do their job when played. */
public class SpecialTileTest
{
    /** Starts Endless and waits for the board. */
    static void endless() throws Exception
    {
        Game.toMainMenu();
        Game.key(-2);
        Game.key(-5);
        assertTrue(Game.await("currentMenuItems", Game.get("freeModeMenu")));
        Game.key(-5);
        assertTrue(Game.await("playState", 45));
        Game.key(-5);
        assertTrue(Game.await("playState", 0));
        Thread.sleep(1000);
    }

    /** Moves the cursor to cell a by keys. */
    static void cursor(int a) throws Exception
    {
        for (int n = 0; n < 20 && KeyPlayTest.i("cursorCol") != a % 7; n++)
            Game.key(KeyPlayTest.i("cursorCol") < a % 7 ? -4 : -3);
        for (int n = 0; n < 20 && KeyPlayTest.i("cursorRow") != a / 7; n++)
            Game.key(KeyPlayTest.i("cursorRow") < a / 7 ? -2 : -1);
    }

    /** Moves the cursor to a and swaps it with b by keys, then waits for the board to settle. */
    static void swap(int a, int b) throws Exception
    {
        cursor(a);
        Game.key(-5);
        Game.key(b == a + 1 ? -4 : -2);
        assertTrue(Game.await("playState", 0));
    }

    /**
     * Plants a board with no line: colours 0..2 on diagonals, and colour 3 in cells 23 and 25 of
     * row 3 and in cell 17 above their gap, with the special's bits. Swapping 17 down makes the line.
     */
    static int[] board(int special) throws Exception
    {
        int[] t = (int[]) Game.get("tileTypes");
        for (int k = 0; k < 49; k++)
            t[k] = (k % 7 + k / 7) % 3;
        t[23] = t[25] = 3;
        t[17] = 3 | special;
        return t;
    }

    /**
     * The points of a plain line of three made by keys in row r (colour 3 in cells 2 and 4 of the
     * row and above its cell 3), the cursor ending on that row; planted again after a cascade.
     */
    static int plainLine(int r) throws Exception
    {
        for (int n = 0; ; n++) {
            int[] t = (int[]) Game.get("tileTypes");
            for (int k = 0; k < 49; k++)
                t[k] = k == r * 7 + 2 || k == r * 7 + 4 || k == r * 7 - 4 ? 3 : (k % 7 + k / 7) % 3;
            int score = KeyPlayTest.i("actionCount");
            swap(r * 7 - 4, r * 7 + 3);
            if (KeyPlayTest.i("cascadeStep") == 2 || n == 5)
                return KeyPlayTest.i("actionCount") - score;
        }
    }

    /** The tile as drawTile draws it. */
    static int[] look(int tile) throws Exception
    {
        Image image = Image.createImage(32, 32);
        Host.call("GameCanvas", "drawTile", image.getGraphics(), tile, 16, 16, false);
        int[] rgb = new int[32 * 32];
        image.getRGB(rgb, 0, 32, 0, 0, 32, 32);
        return rgb;
    }

    @Test
    public void specialGemsDoTheirJobInPlay() throws Exception
    {
        endless();

        // a plain line scores the level's unit and the swap's 1, on whichever row the cursor is
        assertEquals(KeyPlayTest.i("scoreUnit") + 1, plainLine(3));
        assertEquals(KeyPlayTest.i("scoreUnit") + 1, plainLine(6));

        // a line blast (0x1000) in the line clears its whole row
        board(0x1000);
        int gems = KeyPlayTest.i("totalGemsCleared");
        swap(17, 24);
        assertTrue(KeyPlayTest.i("lineBlastCount") > 0);   // counted on the statistics page as 'Line blasts'
        assertTrue(KeyPlayTest.i("totalGemsCleared") - gems >= 7);

        // an area bomb (0xf00) clears the 3x3 square around it
        board(0xf00);
        gems = KeyPlayTest.i("totalGemsCleared");
        swap(17, 24);
        assertTrue(KeyPlayTest.i("areaBlastCount") > 0);     // 'Area blasts'
        assertTrue(KeyPlayTest.i("totalGemsCleared") - gems >= 9);

        // a colour changer (0x80) turns the colour it is swapped with into its own (0 into 3 here), which makes the line
        board(0x80);
        gems = KeyPlayTest.i("totalGemsCleared");
        swap(17, 24);
        assertTrue(KeyPlayTest.i("totalGemsCleared") - gems >= 3);

        // an energy item (20) under a cleared gem restores a quarter of the energy
        board(0);
        int[] items = (int[]) Game.get("cellItems");
        items[24] = 20;
        KeyPlayTest.set("energyMax", 120);
        KeyPlayTest.set("energyLeft", 10);
        swap(17, 24);
        assertEquals(-1, items[24]);
        assertTrue(KeyPlayTest.i("energyLeft") > 30);

        // the wildcard (21) shows the colour it takes; picked, it clears every gem of that colour
        int[] t = board(0);
        t[24] = 21;
        int[] palette = (int[]) Game.get("colorPalette");
        for (int n = 0; n < 8; n++, Thread.sleep(150)) {
            int frame = KeyPlayTest.i("globalTickCount");
            int[] shown = look(21);
            if (frame / 4 == KeyPlayTest.i("globalTickCount") / 4)
                assertArrayEquals(look(palette[frame / 4 % KeyPlayTest.i("gemColorCount")]), shown);
        }
        cursor(24);
        int[] before = t.clone();
        gems = KeyPlayTest.i("totalGemsCleared");
        Game.key(-5);
        assertTrue(Game.await("playState", 0));
        int colour = KeyPlayTest.i("wildcardColor"), count = 1;
        for (int k = 0; k < 49; k++)
            if (before[k] == colour)
                count++;
        assertTrue(KeyPlayTest.i("totalGemsCleared") - gems >= count);
    }
}
