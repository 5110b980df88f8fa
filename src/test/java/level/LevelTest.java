/*
 * Tests the level MIDlet through a host harness. Each test sets the sensor.rotation property that
 * the rotation sensor rereads on every delivery, then starts the MIDlet. It taps the gauge canvas
 * to pick an axis and polls until the shown angle matches. The second test also checks that angles
 * above 180 fold to negatives, and reads back one painted pixel row.
 */
package level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import host.Host;

public class LevelTest
{
    /**
     * Polls up to 250 times, 20 ms apart (about 5 s), because readings arrive every 100 ms on the
     * sensor thread. Asserts on the last reading.
     */
    private static void awaitAngle(GaugeCanvas c, int angle) throws Exception
    {
        int read = GaugeCanvas.getAngle(c);
        for (int i = 0; i < 250 && read != angle; i++) {
            Thread.sleep(20);
            read = GaugeCanvas.getAngle(c);
        }
        assertEquals(angle, read);
    }

    @Test
    public void axesFollowTheSensorAndTheRightSoftKeyExits() throws Exception
    {
        // X, Y and Z in degrees.
        System.setProperty("sensor.rotation", "10,270,45");
        Midlet midlet = (Midlet) Host.start("level.Midlet");
        GaugeCanvas c = (GaugeCanvas) Host.current(midlet);
        awaitAngle(c, 10);
        c.pointerPressed(121, 40);
        awaitAngle(c, -90);                     // 270 shows as -90
        c.pointerPressed(162, 40);
        awaitAngle(c, 45);
        midlet.pauseApp();                      // paused and resumed: the same gauge, on Z
        midlet.startApp();
        Thread.sleep(200);
        assertSame(c, Host.current(midlet));
        c.pointerPressed(100, 40);              // the border between X and Y selects nothing
        Thread.sleep(100);
        assertEquals(2, GaugeCanvas.getSelected(c));
        c.pointerPressed(80, 40);
        awaitAngle(c, 10);
        c.keyPressed(-7);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void anglesFoldAbove180AndTheBallFollows() throws Exception
    {
        System.setProperty("sensor.rotation", "180,181,270");
        GaugeCanvas c = (GaugeCanvas) Host.current(Host.start("level.Midlet"));
        awaitAngle(c, 180);
        c.pointerPressed(121, 40);
        // 181 folds to 181 - 360 = -179.
        awaitAngle(c, -179);
        c.pointerPressed(162, 40);
        awaitAngle(c, -90);
        // On 400 rows the gradient's middle line is y=200; -90 puts the 20 px ball's left edge at 66.
        Image screen = Image.createImage(240, 400);
        c.paint(screen.getGraphics());
        int[] row = new int[240];
        screen.getRGB(row, 0, 240, 0, 200, 240, 1);
        // x=76 lies inside the ball's span from 66 to 86 on row 200.
        assertEquals(0x1e1e1e, row[76] & 0xffffff);
        assertEquals(0x1e1e1e, row[66 + 1] & 0xffffff);
        assertEquals(0x1e1e1e, row[66 + 18] & 0xffffff);
    }
}
