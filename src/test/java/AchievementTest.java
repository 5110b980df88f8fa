import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Game;

/** With hints on, a tip (achievement) pops up when a special gem is first made, and play goes on after it. */
public class AchievementTest extends Play
{
    @Test
    public void aTipPopsUpWhenASpecialGemIsFirstMade() throws Exception
    {
        Game.toMainMenu();
        pick(5);                                                // Options
        int[] menu = (int[]) f("currentMenuItems");
        for (int n = 0; n < 9 && (menu[i("menuCursor")] & 0xffff) != 25; n++) {
            key(-2);
            Thread.sleep(300);
        }
        awaitTrue(() -> i("helpLevel") == 1, () -> key(-5));    // Hints: Few
        awaitTrue(() -> f("currentMenuItems") == f("mainMenuItems"), () -> key(-7));  // Back
        freePlay(1);
        assertEquals(1, i("helpLevel"));                        // a new game keeps the option
        SpecialTileTest.board(0)[22] = 3;                      // 17 swapped down lines up four, which makes a special gem
        swap(new int[] { 17, 24 });
        awaitTrue(() -> i("screenMode") != -1, null);
        assertEquals(6, i("gameState"));
        assertTrue(i("shownTipsMaskA") != 0);                           // shown once: marked as seen
        awaitTrue(() -> i("screenMode") == -1, () -> key(-5));  // a key closes it, play goes on
        assertEquals(6, i("gameState"));
    }
}
