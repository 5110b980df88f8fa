import javax.microedition.midlet.MIDlet;

public class GloftSTTH extends MIDlet {
    
    public GloftSTTH() {
        // Assigned before constructing GameApp, so the reference is already set during that
        // construction.
        GameApp.midlet = this;
        new GameApp();
    }
    
    /**
     * Start the application
     */
    public final void startApp() {
        if (GameApp.app != null) {
            GameApp.app.start();
        }
    }
    
    /**
     * Pause the application
     */
    public final void pauseApp() {
        if (GameApp.app != null) {
            GameApp.app.pause();
        }
        
        // Reports the paused state to the platform even when GameApp.app is null.
        notifyPaused();
    }
    
    /**
     * Exit the application
     */
    public final void destroyApp(boolean unconditional) {
        if (GameApp.app != null) {
            GameApp.app.destroy();
        }
        
        // Reports the destroyed state to the platform whether or not GameApp.app exists.
        notifyDestroyed();
    }
}
