import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The totals on the statistics pages count what was played, not the keys pressed.
 * Play time counts seconds, and Endless's score goes into the Free Play total on quitting,
 * once.
 */
public class StatisticsTest extends Play
{
    @Test
    public void statisticsCountWhatWasPlayed() throws Exception
    {
        SpecialTileTest.endless();
        int gems = i("totalGemsCleared"), best = i("bestChainStep");
        int time = i("totalPlaySeconds"), freePlayTotal = i("freePlayTotalScore");
        long start = System.currentTimeMillis();
        int[] pair = KeyPlayTest.findMatch((int[]) f("tileTypes"));
        SpecialTileTest.swap(pair[0], pair[1]);
        int now = i("totalGemsCleared") - gems;
        assertTrue(now >= 3);                           // total gems (page 1)
        assertEquals(now, i("chainCount"));            // gems of this move, kept by bestChain
        assertTrue(i("bestChain") >= now);
        assertEquals(Math.max(best, i("levelBestChainStep")), i("bestChainStep"));  // most cascades
        Thread.sleep(2000);
        int seconds = i("totalPlaySeconds") - time;
        long frames = (System.currentTimeMillis() - start) / 71;   // a frame takes 71 ms at the least
        assertTrue(seconds + " s", seconds >= 1 && seconds <= frames / 12 + 1);   // 12 frames a second

        int score = i("actionCount");
        assertTrue(score > 0);
        FreeModeEndsTest.toMainMenu();                  // quits Endless
        assertEquals(freePlayTotal + score, i("freePlayTotalScore"));
        ExitTest.keyUntil(-1, "menuCursor", 7);          // then Exit, Yes: counted once
        ExitTest.keyUntil(-5, "currentMenuItems", f("exitConfirmMenu"));
        ExitTest.keyUntil(-1, "menuCursor", 1);
        ExitTest.keyUntil(-5, "quitRequested", true);
        assertEquals(freePlayTotal + score, i("freePlayTotalScore"));
    }
}
