import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Game;
import host.Host;

public class PuzzleModeTest
{
    /** Unlocks every mode for the test, then from the main menu into that Free Play row, past its goal page. */
    static void freeMode(int row) throws Exception
    {
        Host.type("GameCanvas").getDeclaredField("unlockedModeMask").setInt(null, 255);
        Game.key(-2);                                 // Free Play
        Game.key(-5);
        assertTrue(Game.await("currentMenuItems", Game.get("freeModeMenu")));
        for (int i = 0; i < 9 && !Game.get("menuCursor").equals(row); i++)
            Game.key(-2);
        Game.key(-5);
        for (int i = 0; i < 50 && !Game.get("playState").equals(45); i++)
            Game.key(-5);
        for (int i = 0; i < 50 && !Game.get("playState").equals(0); i++)
            Game.key(-5);
    }

    static void tapCell(int cell) throws Exception
    {
        Game.touch((Integer) Game.get("boardOriginX") + 16 + cell % 7 * 32, (Integer) Game.get("boardOriginY") + 16 + cell / 7 * 32);
    }

    /** Puzzle (mode 4, /d7): a three-row level, solved by its one swap a row, moves on to the next puzzle. */
    @Test
    public void aPuzzleSolvedByItsSwapsMovesOn() throws Exception
    {
        Game.toMainMenu();
        byte[] done = (byte[]) Game.get("puzzleModeLevelsDone");
        for (int i = 0; i < 11; i++)
            done[i] = 1;                              // puzzles 0-10 done: the three-row puzzle 11
        freeMode(7);
        assertEquals(4, Game.get("levelType"));
        assertEquals(11, Game.get("puzzleModeLevel"));
        for (int row = 0; row < 3; row++) {
            tapCell(row * 7 + 2);
            tapCell(row * 7 + 3);
            Thread.sleep(1500);
            if (row == 1) {                           // undo and redo by touch, on the labels' right parts
                Game.touch(104, 288);
                assertTrue(Game.await("snapIndex", 0));
                Game.touch(190, 288);
                assertTrue(Game.await("snapIndex", 1));
            }
        }
        assertTrue(Game.await("playState", 46));      // solved: the score page
        Thread.sleep(1000);
        Game.key(-5);
        assertTrue(Game.await("playState", 45));      // the next puzzle's goal page
        assertEquals(1, done[11]);
        assertEquals(12, Game.get("puzzleModeLevel"));
        assertEquals(4, Game.get("levelType"));
    }
}
