import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Game;
import host.Host;

public class ExitTest
{
    /**
     * Presses the key until the field holds the value. A press counts as lost when the field does
     * not change for 3 s; a blinking selection (selectDelay) is waited out first, as its action
     * comes only when the blink ends, and a frame can be slow on a busy machine.
     */
    static void keyUntil(int code, String field, Object value) throws Exception
    {
        for (int i = 0; i < 10 && !value.equals(Game.get(field)); i++) {
            Object before = Game.get(field);
            Game.key(code);
            for (int j = 0; j < 30 && before.equals(Game.get(field)); j++)
                Thread.sleep(100);
            while (!Integer.valueOf(0).equals(Game.get("selectDelay")))
                Thread.sleep(100);
        }
    }

    /** Exit asks first; Yes ends the game loop and the MIDlet is destroyed. */
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception
    {
        Game.toMainMenu();
        keyUntil(-1, "menuCursor", 7);                // wraps to Exit
        keyUntil(-5, "currentMenuItems", Game.get("exitConfirmMenu"));
        assertTrue(Game.await("currentMenuItems", Game.get("exitConfirmMenu")));
        assertEquals(false, Game.get("quitRequested"));
        keyUntil(-1, "menuCursor", 1);                // Yes
        keyUntil(-5, "quitRequested", true);
        assertTrue(Game.await("quitRequested", true));
        for (int i = 0; i < 50 && Host.field("GameApp", "app") != null; i++)
            Thread.sleep(100);
        assertNull(Host.field("GameApp", "app"));           // destroyApp ran
    }
}
