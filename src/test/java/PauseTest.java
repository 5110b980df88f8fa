import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The in-game menu, and pausing when the emulator hides the game. */
public class PauseTest extends Play
{
    @Test
    public void theInGameMenuResumesHidingReopensItAndItQuitsToTheMainMenu() throws Exception
    {
        startFreePlay(1);
        awaitTrue(() -> i("gameState") == 7, () -> key(-6));
        assertEquals(f("inGameMenuId"), f("activeBuffer"));
        awaitTrue(() -> i("gameState") == 6, () -> key(-5));    // Resume
        Thread.sleep(500);
        assertEquals(6, i("gameState"));

        call("hideNotify");
        call("showNotify");
        awaitTrue(() -> i("gameState") == 7, null);             // back from hiding: paused

        int[] menu = (int[]) f("inGameMenuId");
        for (int n = 0; n < 9 && (menu[i("menuCursor")] & 0xffff) != 0; n++) {  // Main Menu
            key(-2);
            Thread.sleep(300);
        }
        awaitTrue(() -> f("activeBuffer") == f("levelMenu"), () -> key(-5));
        key(-1);                                                // up to Yes
        awaitTrue(() -> i("gameState") == 4 && f("activeBuffer") == f("levelOrder"), () -> key(-5));
    }
}
