import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Game;
import host.Host;

/**
 * Endless: a board with no move left is shuffled (play state 17), keeping its special tiles, and play
 * goes on. A refill picks colours that make no line.
 */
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
        Host.type("GameCanvas").getDeclaredField("movesCounted").setBoolean(null, false);  // as after a chain
        boolean shuffled = false;
        for (int i = 0; i < 200 && !shuffled; i++, Thread.sleep(20))
            shuffled = Game.get("playState").equals(17);
        assertTrue(shuffled);
        assertTrue(Game.await("playState", 0));
        Thread.sleep(500);
        assertEquals(0, Game.get("playState"));
        assertTrue((Boolean) Game.get("movesCounted") && (Integer) Game.get("possibleMoves") > 0);
        assertEquals(gem, ((int[]) Game.get("tileTypes"))[24]);

        // a refilled cell takes no colour that would line up with the gems beside it
        int[] palette = (int[]) Game.get("colorPalette");
        t[1] = t[2] = palette[0];
        t[7] = t[14] = palette[1];
        int lined = 0;
        for (int i = 0; i < 30; i++) {
            int c = (Integer) Host.call("GameCanvas", "pickSlot", 0, 0);
            if (c == palette[0] || c == palette[1])
                lined++;
        }
        assertTrue(lined + " of 30 refills line up", lined < 5);
    }
}
