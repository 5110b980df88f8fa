/*
 * Stand-in for the JSR-256 sensor API, which no registry serves: the device has one rotation
 * sensor, read by org.microemu.cldc.sensor.Connection. Only the members the suite calls.
 */
package javax.microedition.sensor;

public class SensorManager
{
    private static final String URL = "sensor:rotation;contextType=device";

    public static SensorInfo[] findSensors(String quantity, String contextType)
    {
        if (!"rotation".equals(quantity) || (contextType != null && !"device".equals(contextType)))
            return new SensorInfo[0];
        return new SensorInfo[] { new SensorInfo() {
            public String getUrl() { return URL; }
        } };
    }
}
