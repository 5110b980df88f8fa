import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Game;

/** Treasure Hunt (mode 0, /d8) is won by collecting its five goal items. */
public class TreasureHuntTest
{
    @Test
    public void collectingAllFiveItemsWinsTheLevel() throws Exception
    {
        Game.toMainMenu();
        PuzzleModeTest.freeMode(3);
        assertEquals(0, Game.get("levelType"));
        Thread.sleep(1000);
        int[] t = (int[]) Game.get("tileTypes"), items = (int[]) Game.get("cellItems");
        int[] top = {0, 0, 1, 0, 1, 1, 2};            // swapping cells 2 and 3 makes two lines of three
        for (int k = 0; k < 49; k++) {
            t[k] = k < 7 ? top[k] : 2 + (k % 7 + k / 7) % 2;
            items[k] = k < 5 ? k : -1;                // goal items 0-4 under cells 0-4
        }
        PuzzleModeTest.tapCell(2);
        PuzzleModeTest.tapCell(3);
        assertTrue(Game.await("playState", 46));      // won: the score page
        for (int used : (int[]) Game.get("goalItemStates"))
            assertTrue(used > 0);
    }
}
