import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 7, job 8: the totals on the statistics pages count what was played, not the keys pressed. */
public class StatisticsTest
{
    @Test
    public void statisticsCountWhatWasPlayed() throws Exception
    {
        SpecialTileTest.endless();
        int gems = KeyPlayTest.i("fillCount"), cleared = KeyPlayTest.i("snapA"), best = KeyPlayTest.i("bestStepB");
        int[] pair = KeyPlayTest.findMatch((int[]) host.Game.get("tileTypes"));
        SpecialTileTest.swap(pair[0], pair[1]);
        int now = KeyPlayTest.i("fillCount") - gems;
        assertTrue(now >= 3);                           // total gems (page 1)
        assertEquals(KeyPlayTest.i("snapA") - cleared, now);
        assertEquals(Math.max(best, KeyPlayTest.i("bestStepA")), KeyPlayTest.i("bestStepB"));  // best combo
    }
}
