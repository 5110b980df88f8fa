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

    /** Swaps the first pair the game's own move finder marks as a match. */
    static void makeMove() throws Exception
    {
        int[] hints = (int[]) Game.get("hintFlags");
        int x = (Integer) Game.get("boardOriginX") + 16, y = (Integer) Game.get("boardOriginY") + 16;
        for (int k = 0; k < 49; k++)
            if ((hints[k] & 10) != 0) {
                int n = (hints[k] & 2) != 0 ? k + 1 : k + 7;
                Game.touch(x + k % 7 * 32, y + k / 7 * 32);
                Game.touch(x + n % 7 * 32, y + n / 7 * 32);
                return;
            }
    }

    /**
     * Harbor Town with three levels cleared: its fourth level, won near the target, shows the
     * reward and unlocks the next four; the next level then runs out of energy, and the
     * game-over menu's Retry restarts it.
     */
    @Test
    public void wonLevelRewardsAndUnlocksThenLostLevelRetries() throws Exception
    {
        Game.toMainMenu();
        Game.key(-5);
        for (int i = 0; i < 20 && !Integer.valueOf(15).equals(Game.get("gameState")); i++)
            Game.key(-6);                             // past the journey's first text
        byte[] cleared = (byte[]) Game.get("cellTypes");
        cleared[0] = cleared[1] = cleared[2] = 1;
        Game.key(-5);
        assertTrue(Game.await("gameState", 22));
        while (!Integer.valueOf(6).equals(Game.get("gameState")))
            Game.key(-6);                             // Next, Next
        assertTrue(Game.await("cityType", 45));      // the goal page
        Game.key(-5);
        assertTrue(Game.await("cityType", 0));
        assertEquals(3, Game.get("levelIndex"));
        set("actionCount", ((int[]) Game.get("itemCounts"))[4] - 1);
        makeMove();
        assertTrue(Game.await("cityType", 46));      // the score page
        Thread.sleep(1000);
        Game.key(-5);
        assertTrue(Game.await("gameState", 18));     // the reward
        assertEquals(8, Game.get("cellsRevealed"));
        Thread.sleep(500);
        Game.key(-5);
        assertTrue(Game.await("gameState", 6));
        assertEquals(4, Game.get("levelIndex"));
        assertTrue(Game.await("cityType", 45));
        Game.key(-5);
        assertTrue(Game.await("cityType", 0));
        set("backgroundId", 1);
        assertTrue(Game.await("activeBuffer", Game.get("gameOverMenu")));
        Game.key(-5);                                 // Retry
        assertTrue(Game.await("gameState", 6));
        assertEquals(4, Game.get("levelIndex"));
        assertEquals(120, Game.get("backgroundId"));
    }
}
