/*
 * Keeps the latest reading of three sensor channels. connect opens sensorInfo's URL once and
 * registers this listener with buffer size 1. Each delivery then overwrites the axes. Any opening
 * failure is caught and leaves connection null, so a later connect tries again.
 */
package level;

import javax.microedition.io.Connector;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;

public final class SensorReader implements DataListener
{
    public int axisX;        //first channel value
    public int axisY;        //second channel value
    public int axisZ;        //third channel value
    private SensorConnection connection; //single sensor connection
    public SensorInfo        sensorInfo; //connected sensor's info

    public SensorReader()
    {
        connection = null;
    }

    public final void connect(boolean continuous)
    {
        try
        {
            if(connection == null){
                connection = (SensorConnection) Connector.open(sensorInfo.getUrl());
      
            //set data listener for new sensor data
            connection.setDataListener(this, 1);
            }
        }
        catch(Exception e) {
       	
       }       
     
    }

    public final void dataReceived(SensorConnection sensor, Data data[],
        boolean isDataLost)
    {
    	// Takes the first value of each of the first three channels, so the sensor must report at
    	// least three.
    	axisX = data[0].getIntValues()[0];
        axisY = data[1].getIntValues()[0];
        axisZ = data[2].getIntValues()[0];
    }
}
