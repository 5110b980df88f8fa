import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Game;
import host.Host;

public class CampaignLevelTest
{
    static void set(String field, Object value) throws Exception
    {
        java.lang.reflect.Field f = Host.type("GameCanvas").getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Swaps the first pair the game's own move finder marks as a match, tapping again while a tap is lost. */
    static void makeMove() throws Exception
    {
        int[] hints = (int[]) Game.get("hintFlags");
        for (int k = 0; k < 49; k++)
            if ((hints[k] & 10) != 0) {
                Play.swap(new int[] { k, (hints[k] & 2) != 0 ? k + 1 : k + 7 });
                return;
            }
    }

    /**
     * Harbor Town with three levels cleared: its fourth level, won near the target, shows the
     * reward and unlocks the next four; the next level, gone on to straight away, takes a real
     * move and is won and recorded too; the one after runs out of energy, the game-over menu's
     * Retry restarts it, and so does the in-game menu's Restart. Back at the main menu, Free Play
     * shows Hidden Objects, earned by the fourth win, unlocked.
     */
    @Test
    public void wonLevelRewardsAndUnlocksThenLostLevelRetries() throws Exception
    {
        Game.toMainMenu();
        Game.key(-5);
        for (int i = 0; i < 20 && !Integer.valueOf(15).equals(Game.get("gameState")); i++)
            Game.key(-6);                             // past the journey's first text
        byte[] cleared = (byte[]) Game.get("campaignLevelDone");
        cleared[0] = cleared[1] = cleared[2] = 1;
        Game.key(-5);
        assertTrue(Game.await("gameState", 22));
        while (!Integer.valueOf(6).equals(Game.get("gameState")))
            Game.key(-6);                             // Next, Next
        assertTrue(Game.await("playState", 45));      // the goal page
        Game.key(-5);
        assertTrue(Game.await("playState", 0));
        assertEquals(3, Game.get("levelIndex"));
        set("actionCount", ((int[]) Game.get("campaignTargetScores"))[4] - 1);
        int total = (Integer) Game.get("campaignTotalScore");
        makeMove();
        assertTrue(Game.await("playState", 46));      // the score page
        Thread.sleep(1000);
        assertEquals(total + (Integer) Game.get("actionCount"), Game.get("campaignTotalScore"));
        int gems = 0;                                 // the score page's rows
        for (int n : (int[]) Game.get("levelGemsByColor"))
            gems += n;
        assertEquals(gems, Game.get("levelGemsCleared")); // gems collected: the colour counts' sum
        assertTrue((Integer) Game.get("comboCount") < gems);  // combos need two lines at once
        assertTrue((Integer) Game.get("levelBestGroup") <= (Integer) Game.get("bestGroup"));
        Game.key(-5);
        assertTrue(Game.await("gameState", 18));     // the reward
        assertEquals(8, Game.get("unlockedLevelCount"));
        Thread.sleep(500);
        Game.key(-5);
        assertTrue(Game.await("gameState", 6));
        assertEquals(4, Game.get("levelIndex"));
        assertTrue(Game.await("playState", 45));
        Game.key(-5);
        assertTrue(Game.await("playState", 0));
        set("actionCount", ((int[]) Game.get("campaignTargetScores"))[5] - 1);
        makeMove();
        assertTrue(Game.await("playState", 46));      // the next level is won too
        Thread.sleep(1000);
        Game.key(-5);
        assertTrue(Game.await("levelIndex", 5));
        assertEquals(1, ((byte[]) Game.get("campaignLevelDone"))[4]);
        assertTrue(Game.await("playState", 45));
        Game.key(-5);
        assertTrue(Game.await("playState", 0));
        set("energyLeft", 1);
        assertTrue(Game.await("currentMenuItems", Game.get("gameOverMenu")));
        Game.key(-5);                                 // Retry
        assertTrue(Game.await("gameState", 6));
        assertEquals(5, Game.get("levelIndex"));
        assertEquals(120, Game.get("energyLeft"));
        set("energyLeft", 60);
        Game.key(-6);                                 // the in-game menu
        assertTrue(Game.await("gameState", 7));
        int[] menu = (int[]) Game.get("inGameMenu");
        for (int n = 0; n < 9 && (menu[(Integer) Game.get("menuCursor")] & 0xffff) != 31; n++)
            Game.key(-2);
        Game.key(-5);                                 // Restart
        assertTrue(Game.await("currentMenuItems", Game.get("restartMenu")));
        Game.key(-1);
        Game.key(-5);                                 // Yes
        assertTrue(Game.await("gameState", 6));
        assertEquals(120, Game.get("energyLeft"));
        FreeModeEndsTest.toMainMenu();                // the fourth win earned Hidden Objects
        FreeModeEndsTest.toFreePlay();
        assertEquals(14, ((int[]) Game.get("freeModeMenu"))[2]);
    }
}
