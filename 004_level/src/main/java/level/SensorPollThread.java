package level;

/**
 * Loops forever: copies the selected axis into the angle, folds it into -180..180, repaints, then
 * sleeps 20 ms.
 */
final class SensorPollThread extends Thread
{
    private final GaugeCanvas canvas;

    SensorPollThread(GaugeCanvas canvas)
    {
        this.canvas = canvas;
    }

    public final void run()
    {   InterruptedException ex;
        do
        {    
            switch(GaugeCanvas.getSelected(canvas))
            {
               case 0:
                    GaugeCanvas.setAngle(canvas, GaugeCanvas.getReader(canvas).axisX);
                	break;
                case 1:
                    GaugeCanvas.setAngle(canvas, GaugeCanvas.getReader(canvas).axisY);
                	break;
                case 2:
                    GaugeCanvas.setAngle(canvas, GaugeCanvas.getReader(canvas).axisZ);
                	break;
            }
            
            
            // Angles above 180 wrap to negative: 270 becomes -90, while 180 stays 180.
            if(GaugeCanvas.getAngle(canvas) > 180)
                GaugeCanvas.setAngle(canvas, -(360 - GaugeCanvas.getAngle(canvas)));
            canvas.repaint();
            try
            {
                sleep(20L);
            }
            catch(InterruptedException interruptedexception)
            {
                ex = interruptedexception;
                ex.printStackTrace();
            }
        } while(true);
    }
}
