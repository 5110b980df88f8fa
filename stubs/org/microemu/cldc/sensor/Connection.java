/*
 * Stand-in for the device's rotation sensor (JSR-256), plugged into MicroEmulator's Connector,
 * which opens "sensor:" URLs through this class. The three channels X, Y, Z in degrees come from
 * the system property sensor.rotation ("x,y,z", default "0,0,0"), read again on every delivery so
 * a change shows, and are handed to the listener every 100 ms, as a device would.
 */
package org.microemu.cldc.sensor;

import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, SensorConnection, Runnable
{
    private DataListener listener;
    private volatile boolean open = true;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
    {
        return new Connection();
    }

    public void setDataListener(DataListener listener, int bufferSize)
    {
        this.listener = listener;
        Thread feed = new Thread(this, "rotation sensor");
        feed.setDaemon(true);
        feed.start();
    }

    public void run()
    {
        while (open) {
            String[] xyz = System.getProperty("sensor.rotation", "0,0,0").split(",");
            Data[] data = new Data[3];
            for (int i = 0; i < 3; i++) {
                final int value = Integer.parseInt(xyz[i].trim());
                data[i] = new Data() {
                    public int[] getIntValues() { return new int[] { value }; }
                };
            }
            listener.dataReceived(this, data, false);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void close()
    {
        open = false;
    }
}
