/*
 * Makes two touch swaps in free-play row 1. The first makes no line and must leave the board as it
 * was with nothing matched. The second makes a line and must match cells, then settle again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Swapping gems by touch in play. */
public class SwapTest extends Play
{
    @Test
    public void aSwapThatMakesNoLineGoesBackAndOneThatDoesClearsAndScores() throws Exception
    {
        startFreePlay(1);
        int[] before = tiles();
        int[] cell = findSwap(false);
        swap(cell);
        assertEquals(10, i("playState"));
        awaitTrue(() -> i("playState") == 0, null);
        assertArrayEquals(before, tiles());
        assertEquals(0, i("matchedCellsTotal"));

        int[] match = findSwap(true);
        swap(match);
        awaitTrue(() -> i("matchedCellsTotal") > 0, null);
        awaitTrue(() -> i("playState") == 0, null);
        for (int t : tiles())
            assertTrue(t >= 0);
    }
}
