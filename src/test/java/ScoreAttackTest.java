import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Game;
import host.Host;

/** Score Attack (mode 1) is won when its score reaches the goal, and its score is added to the Free Play total. */
public class ScoreAttackTest
{
    @Test
    public void reachingTheGoalScoreWinsTheLevel() throws Exception
    {
        Game.toMainMenu();
        PuzzleModeTest.freeMode(4);
        assertEquals(1, Game.get("levelType"));
        Thread.sleep(1000);
        int[] t = (int[]) Game.get("tileTypes");
        int[] top = {0, 0, 1, 0, 1, 1, 2};            // swapping cells 2 and 3 makes two lines of three
        for (int k = 0; k < 49; k++)
            t[k] = k < 7 ? top[k] : 2 + (k % 7 + k / 7) % 2;
        Host.type("GameCanvas").getDeclaredField("actionCount").setInt(null, (Integer) Game.get("targetScore") - 1);
        int total = (Integer) Game.get("freePlayTotalScore");
        PuzzleModeTest.tapCell(2);
        PuzzleModeTest.tapCell(3);
        assertTrue(Game.await("playState", 46));      // won: the score page
        // the Free Play total gains the level score that the page shows, the last move's flying points included
        assertEquals(total + (Integer) Game.get("actionCount"), Game.get("freePlayTotalScore"));
    }
}
