import static org.junit.Assert.assertEquals;

import host.Game;
import host.Host;

/** Runs the game in the emulator on the suite's device and drives it by keys and touch, as the user does. */
abstract class Play
{
    /** Game.get, for the lambdas of awaitTrue, which throw no checked exception. */
    static Object f(String name)
    {
        try {
            return Game.get(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int i(String name)
    {
        return ((Number) f(name)).intValue();
    }

    static void call(String name)
    {
        try {
            Host.call(Game.canvas, name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void key(int k)
    {
        try {
            Game.key(k);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void awaitTrue(java.util.function.BooleanSupplier s, Runnable input) throws Exception
    {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (s.getAsBoolean()) {
                Thread.sleep(100);
                return;
            }
            if (input != null)
                input.run();
        }
        throw new AssertionError("timed out, gameState " + i("gameState") + " play state " + i("playState") + " message " + i("screenMode"));
    }

    /** From launch through the splashes and the sound question to the main menu, then into a free-play mode (its row). */
    static void startFreePlay(int row) throws Exception
    {
        Game.toMainMenu();
        freePlay(row);
    }

    /** Picks an item of the menu on screen by keys, as the user does. */
    static void pick(int action) throws Exception
    {
        int[] menu = (int[]) f("currentMenuItems");
        for (int n = 0; n < 12 && (menu[i("menuCursor")] & 0xffff) != action; n++) {
            key(-2);
            Thread.sleep(300);
        }
        awaitTrue(() -> f("currentMenuItems") != menu || i("gameState") != 4, () -> key(-5));
    }

    /** From the main menu into a free-play mode (its row in the Free Play menu). */
    static void freePlay(int row) throws Exception
    {
        pick(2);
        assertEquals(f("freeModeMenu"), f("currentMenuItems"));
        for (int n = 0; n < 12 && i("menuCursor") < row; n++) {
            key(-2);
            Thread.sleep(300);
        }
        awaitTrue(() -> i("gameState") == 6, () -> key(-5));
        // the mode's goal screen waits for a key; the game never pauses by itself meanwhile
        awaitTrue(() -> i("playState") == 0 || i("gameState") != 6, () -> key(-5));
        assertEquals(6, i("gameState"));
    }

    static int[] tiles()
    {
        return ((int[]) f("tileTypes")).clone();
    }

    /** Two neighbouring plain gems whose swap does (or does not) make a line. */
    static int[] findSwap(boolean matches)
    {
        int[] t = tiles();
        for (int cell = 0; cell < 49; cell++) {
            for (int other : new int[] { cell % 7 == 6 ? -1 : cell + 1, cell + 7 < 49 ? cell + 7 : -1 }) {
                if (other < 0 || t[cell] >= 6 || t[other] >= 6 || t[cell] == t[other])
                    continue;
                int[] s = KeyPlayTest.swapped(t, cell, other);
                if ((KeyPlayTest.line(s, cell) || KeyPlayTest.line(s, other)) == matches)
                    return new int[] { cell, other };
            }
        }
        throw new AssertionError("no such swap");
    }

    /** Taps the two gems, again while a tap is lost to a frame being drawn. */
    static void swap(int[] pair) throws Exception
    {
        awaitTrue(() -> i("playState") == 1, () -> tapCell(pair[0]));
        awaitTrue(() -> i("playState") != 1, () -> tapCell(pair[1]));
    }

    static void tapCell(int cell)
    {
        try {
            PuzzleModeTest.tapCell(cell);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
