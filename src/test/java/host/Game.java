package host;

/**
 * Drives the game (GloftSTTH) in the headless host, in the host's MIDlet class loader (see
 * Host.startSuite): boots it to its main menu, presses keys and touches the screen as a user would.
 */
public final class Game
{
    public static Object canvas;

    public static Object get(String field) throws Exception
    {
        return Host.field("GameCanvas", field);
    }

    /** Presses and releases a key, then lets a few frames run. */
    public static void key(int code) throws Exception
    {
        Host.call(canvas, "keyPressed", code);
        Thread.sleep(150);
        Host.call(canvas, "keyReleased", code);
        Thread.sleep(150);
    }

    public static void touch(int x, int y) throws Exception
    {
        Host.call(canvas, "pointerPressed", x, y);
        Thread.sleep(150);
        Host.call(canvas, "pointerReleased", x, y);
        Thread.sleep(300);
    }

    /** Waits up to 10 s for a field of GameCanvas to hold the value. */
    public static boolean await(String field, Object value) throws Exception
    {
        for (int i = 0; i < 100 && !value.equals(get(field)); i++)
            Thread.sleep(100);
        return value.equals(get(field));
    }

    /** Starts the game and passes the splash pages ("Next", "Skip"), the sound question and "press any key". */
    public static void toMainMenu() throws Exception
    {
        canvas = Host.current(Host.startSuite("GloftSTTH"));
        onToMainMenu();
    }

    /** Passes whatever of the start screens is left. */
    public static void onToMainMenu() throws Exception
    {
        for (int i = 0; i < 200 && !((Integer) get("gameState") == 4 && get("currentMenuItems") == get("mainMenuItems")); i++) {
            int state = (Integer) get("gameState");
            if (state == 2 || state == 3)
                touch(200, 37);
            else
                key(-5);
        }
    }
}
