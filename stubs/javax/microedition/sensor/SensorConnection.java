/* Stand-in for the JSR-256 sensor API (see SensorManager). */
package javax.microedition.sensor;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection
{
    void setDataListener(DataListener listener, int bufferSize);
}
