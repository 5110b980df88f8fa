/*
 * Drives the lightsaber MIDlet through its canvas: each test starts the MIDlet, sends pointer and
 * key events straight to the canvas and waits for its fields to reach given values. The main test
 * goes from title to start screen, ignites the blade, changes colour, steers, then retracts and
 * exits with the back key. Other tests check that hiding the canvas holds the start screen until
 * it is shown again, that back exits from the start screen, and that a hit box leaves out its
 * edges.
 */
import static host.Host.await;
import static host.Host.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import host.Host;

public class LightsaberTest
{
    @Test
    public void titleStartMainIgniteColourSteerRetract() throws Exception
    {
        Midlet midlet = (Midlet) Host.start("Midlet");
        LightsaberCanvas c = (LightsaberCanvas) Host.current(midlet);
        // The screen is 400 px tall, so the bottom 50 px start at y 350: a tap at 345 falls
        // outside that band and one at 380 falls inside.
        assertEquals(400, c.getHeight());
        await(c, "gameState", 2);
        c.pointerPressed(120, 345);             // above the bottom 50 px: stays on the start screen
        Thread.sleep(100);
        assertEquals(2, get(c, "gameState"));
        await(c, "gameState", 3, () -> c.pointerPressed(120, 380));

        await(c, "lightHeight", 225, () -> c.pointerPressed(120, 300));  // the handle
        await(c, "lightOn", Boolean.FALSE);      // fully lit

        Object green = get(c, "green");
        await(c, "selected", green, () -> c.pointerPressed(80, 376));
        assertEquals(0, get(c, "lightHeight"));  // a new colour retracts the blade

        await(c, "lightHeight", 225, () -> c.pointerPressed(120, 300));
        await(c, "lightOn", Boolean.FALSE);
        c.pointerPressed(120, 330);             // the steering band above the buttons
        // Dragging along the band picks the blade image by x: 89 is left of the 90..150 dead zone
        // and gives 0, 90 gives 1, and 151 gives 2.
        c.pointerDragged(89, 330);
        await(c, "saberImage", 0);
        c.pointerDragged(90, 330);              // 90..150 is the dead zone
        await(c, "saberImage", 1);
        c.pointerDragged(151, 330);
        await(c, "saberImage", 2);

        c.keyReleased(-8);                      // the back key: kept until the loop reads it
        await(c, "lightHeight", 0);
        assertFalse((Boolean) get(c, "handleHasBeenSelected"));
        assertEquals(Boolean.TRUE, get(c, "isRunning"));

        c.keyReleased(-8);                      // the second press exits
        await(c, "isRunning", Boolean.FALSE);
        // A null context shows the MIDlet has ended, not only that the loop stopped.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void pauseStopsTheLoopAndResumeRestartsIt() throws Exception
    {
        LightsaberCanvas c = (LightsaberCanvas) Host.current(Host.start("Midlet"));
        c.hideNotify();                         // hidden and shown during the title: it goes on
        c.showNotify();
        await(c, "gameState", 2);
        c.hideNotify();
        c.pointerPressed(120, 380);
        // While hidden, the tap must not move the game on; 300 ms gives the loop time to act if it
        // were still running.
        Thread.sleep(300);
        assertEquals(2, get(c, "gameState"));
        c.showNotify();
        await(c, "gameState", 3);
    }

    @Test
    public void backOnTheStartScreenExits() throws Exception
    {
        Midlet midlet = (Midlet) Host.start("Midlet");
        LightsaberCanvas c = (LightsaberCanvas) Host.current(midlet);
        await(c, "gameState", 2);
        c.keyReleased(-8);
        await(c, "isRunning", Boolean.FALSE);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void hitBoxEdgesAreExclusive() throws Exception
    {
        // The box spans x 16..56 and y 356..396, and both ends count as outside: x 16 and 56 fail
        // while 17 and 55 pass, and y 356 and 396 fail too.
        HitBox b = new HitBox() { { x = 16; y = 356; width = 40; height = 40; } };
        assertFalse(b.contains(16, 370));
        assertTrue(b.contains(17, 370));
        assertTrue(b.contains(55, 370));
        assertFalse(b.contains(56, 370));
        assertFalse(b.contains(30, 356));
        assertFalse(b.contains(30, 396));
    }
}
