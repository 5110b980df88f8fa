/*
 * Creates the saber canvas once and shows it; pause and destroy stop its loop thread, and the
 * canvas calls exitApp to end the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    private LightsaberCanvas canvas = null;
    private Display display = Display.getDisplay(this);

    public void startApp() {
        try {
            // startApp can run again after pauseApp; keeping the existing canvas keeps its loaded
            // images and current state.
            if (canvas == null)
                canvas = new LightsaberCanvas(this, display);
            display.setCurrent(canvas);
        } catch (Exception e) {
            System.out.println("error: " + e);
        }
    }

    public void pauseApp() {
        canvas.stopGame();
    }

    public void destroyApp(boolean unconditional) {
        canvas.stopGame();
    }

    /*******************************
     * exitApp() method is used by the
     * Canvas connected to this Midlet
     */
    public void exitApp() {
        destroyApp(false);
        notifyDestroyed();
    }
}
