/**
 * The application object between the MIDlet (GloftSTTH) and the game canvas.
 */
public class GameApp {
    public static GloftSTTH midlet;
    public static GameApp app;

    public GameApp() {
        app = this;
    }

    public void start() {
        if (GameCanvas.instance == null) {
            new GameCanvas();
        } else {
            GameCanvas.instance.restoreDisplay();
        }
    }

    public void pause() {
        GameCanvas.pauseGame();
    }

    /**
     * Ends the game loop and saves. Clearing app keeps the loop's own final destroyApp call
     * from running this again.
     */
    public void destroy() {
        app = null;
        GameCanvas.quitRequested = true;
        GameCanvas.saveRecordsIfEnabled();
    }
}
