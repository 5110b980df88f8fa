/*
 * Plays one free-play game in mode row 1 through its in-game menu by keys. It opens the menu and
 * resumes, then hides and shows the canvas, which must leave the game paused. Last it picks Main
 * Menu and answers Yes to the quit question.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The in-game menu, and pausing when the emulator hides the game. */
public class PauseTest extends Play
{
    @Test
    public void theInGameMenuResumesHidingReopensItAndItQuitsToTheMainMenu() throws Exception
    {
        startFreePlay(1);
        // Key -6 is pressed again on each poll until gameState reaches 7, the paused state whose
        // menu items are the in-game menu.
        awaitTrue(() -> i("gameState") == 7, () -> key(-6));
        assertEquals(f("inGameMenu"), f("currentMenuItems"));
        awaitTrue(() -> i("gameState") == 6, () -> key(-5));    // Resume
        Thread.sleep(500);
        assertEquals(6, i("gameState"));

        call("hideNotify");
        call("showNotify");
        awaitTrue(() -> i("gameState") == 7, null);             // back from hiding: paused

        int[] menu = (int[]) f("inGameMenu");
        // At most nine down presses, stopping on the item whose low 16 bits are 0, taken as the
        // Main Menu action.
        for (int n = 0; n < 9 && (menu[i("menuCursor")] & 0xffff) != 0; n++) {  // Main Menu
            key(-2);
            Thread.sleep(300);
        }
        awaitTrue(() -> f("currentMenuItems") == f("quitGameConfirmMenu"), () -> key(-5));
        key(-1);                                                // up to Yes
        awaitTrue(() -> i("gameState") == 4 && f("currentMenuItems") == f("mainMenuItems"), () -> key(-5));
    }
}
