import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Game;
import host.Host;

/** Endless: a board with no move left is shuffled (play state 17), keeping its special tiles, and play goes on. */
public class ShuffleTest
{
    @Test
    public void aBoardWithNoMoveIsShuffled() throws Exception
    {
        SpecialTileTest.endless();
        int[] t = (int[]) Game.get("tileTypes");
        for (int k = 0; k < 49; k++)
            t[k] = (k % 7 + 2 * (k / 7)) % 4;          // diagonal stripes: no swap makes a line
        t[24] |= 0x1000;                              // a line blast gem
        int gem = t[24];
        Host.type("GameCanvas").getDeclaredField("initialized").setBoolean(null, false);  // as after a chain
        boolean shuffled = false;
        for (int i = 0; i < 200 && !shuffled; i++, Thread.sleep(20))
            shuffled = Game.get("cityType").equals(17);
        assertTrue(shuffled);
        assertTrue(Game.await("cityType", 0));
        Thread.sleep(500);
        assertEquals(0, Game.get("cityType"));
        assertTrue((Boolean) Game.get("initialized") && (Integer) Game.get("pendingMoves") > 0);
        assertEquals(gem, ((int[]) Game.get("tileTypes"))[24]);
    }
}
