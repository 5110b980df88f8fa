import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Game;
import host.Host;

public class ExitTest
{
    /** Fire, pressed again after 3 s if it was lost while a frame was drawn. */
    static void fireUntil(String field, Object value) throws Exception
    {
        for (int i = 0; i < 3 && !value.equals(Game.get(field)); i++) {
            Game.key(-5);
            for (int j = 0; j < 30 && !value.equals(Game.get(field)); j++)
                Thread.sleep(100);
        }
    }

    /** Exit asks first; Yes ends the game loop and the MIDlet is destroyed. */
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception
    {
        Game.toMainMenu();
        for (int i = 0; i < 10 && !Integer.valueOf(7).equals(Game.get("menuCursor")); i++)
            Game.key(-1);                             // wraps to Exit
        fireUntil("activeBuffer", Game.get("menuSetTools"));
        assertTrue(Game.await("activeBuffer", Game.get("menuSetTools")));
        assertEquals(false, Game.get("quitRequested"));
        for (int i = 0; i < 10 && !Integer.valueOf(1).equals(Game.get("menuCursor")); i++)
            Game.key(-1);                             // Yes
        fireUntil("quitRequested", true);
        assertTrue(Game.await("quitRequested", true));
        for (int i = 0; i < 50 && Host.field("f", "app") != null; i++)
            Thread.sleep(100);
        assertNull(Host.field("f", "app"));           // destroyApp ran
    }
}
