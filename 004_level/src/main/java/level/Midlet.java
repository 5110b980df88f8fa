package level;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
    private GaugeCanvas gaugeCanvas = null;

    public void startApp()
    {
        Display display = Display.getDisplay(this);
        // The gauge is built only on the first start; a later startApp after a pause shows the
        // same gauge, whose sensor connection and polling thread go on.
        if (gaugeCanvas == null) {
            gaugeCanvas = new GaugeCanvas();
            // initialize connects the sensor and starts polling; midlet must be set before any
            // exit key.
            gaugeCanvas.initialize();
            gaugeCanvas.midlet = this;
        }
        display.setCurrent(gaugeCanvas);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}    
}
