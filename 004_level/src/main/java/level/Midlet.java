package level;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
    public void startApp()
    {
        Display display = Display.getDisplay(this);
        GaugeCanvas gaugeCanvas = new GaugeCanvas();
        // initialize connects the sensor and starts polling; midlet must be set before any exit
        // key.
        gaugeCanvas.initialize();
        gaugeCanvas.midlet = this;
        display.setCurrent(gaugeCanvas);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}    
};
