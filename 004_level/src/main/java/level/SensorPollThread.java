package level;

/**
 * Loops forever: reads the selected axis, folds it into -180..180, stores it as the angle,
 * repaints, then sleeps 20 ms.
 */
final class SensorPollThread extends Thread
{
    private final GaugeCanvas canvas;

    SensorPollThread(GaugeCanvas canvas)
    {
        this.canvas = canvas;
    }

    public final void run()
    {
        do
        {    
            // The angle is folded before it is stored, so a paint never sees the raw value.
            int angle = GaugeCanvas.getAngle(canvas);
            switch(GaugeCanvas.getSelected(canvas))
            {
               case 0:
                    angle = GaugeCanvas.getReader(canvas).axisX;
                	break;
                case 1:
                    angle = GaugeCanvas.getReader(canvas).axisY;
                	break;
                case 2:
                    angle = GaugeCanvas.getReader(canvas).axisZ;
                	break;
            }
            
            
            // Angles above 180 wrap to negative: 270 becomes -90, while 180 stays 180.
            if(angle > 180)
                angle = -(360 - angle);
            GaugeCanvas.setAngle(canvas, angle);
            canvas.repaint();
            try
            {
                sleep(20L);
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        } while(true);
    }
}
