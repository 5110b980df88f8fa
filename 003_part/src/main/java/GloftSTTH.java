import javax.microedition.midlet.MIDlet;

public class GloftSTTH extends MIDlet {
    
    public GloftSTTH() {
        // Assigned before constructing f, so the reference is already set during that
        // construction.
        f.midlet = this;
        new f();
    }
    
    /**
     * Start the application
     */
    public final void startApp() {
        if (f.app != null) {
            f.app.start();
        }
    }
    
    /**
     * Pause the application
     */
    public final void pauseApp() {
        if (f.app != null) {
            f.app.pause();
        }
        
        // Reports the paused state to the platform even when f.app is null.
        notifyPaused();
    }
    
    /**
     * Exit the application
     */
    public final void destroyApp(boolean unconditional) {
        if (f.app != null) {
            f.app.destroy();
        }
        
        // Reports the destroyed state to the platform whether or not f.app exists.
        notifyDestroyed();
    }
}
