import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Game;

/** Quick Clear (mode 2), Colour Rush (mode 3) and Hidden Objects (mode 6), each played from the Free Play menu to its win. */
public class FreeModeEndsTest
{
    /** From the main menu, its cursor anywhere, into the Free Play menu. */
    static void toFreePlay() throws Exception
    {
        int[] main = (int[]) Game.get("mainMenuItems");
        for (int i = 0; i < 9 && main[(Integer) Game.get("menuCursor")] != 2; i++)
            Game.key(-2);
        Game.key(-5);
        assertTrue(Game.await("currentMenuItems", Game.get("freeModeMenu")));
    }

    /** From the main menu into that Free Play row, past its goal page. */
    static void play(int row, int mode) throws Exception
    {
        toFreePlay();
        for (int i = 0; i < 9 && !Game.get("menuCursor").equals(row); i++)
            Game.key(-2);
        Game.key(-5);
        for (int i = 0; i < 50 && !Game.get("playState").equals(45); i++)
            Game.key(-5);
        assertEquals(mode, Game.get("levelType"));
        for (int i = 0; i < 50 && !Game.get("playState").equals(0); i++)
            Game.key(-5);
        Thread.sleep(1000);
    }

    /** Lays colours c[0..3] on the board so that swapping cells 2 and 3 lines up cells 0-2 in c[0] and nothing else, then swaps. */
    static void swapALine(int... c) throws Exception
    {
        int[] t = (int[]) Game.get("tileTypes");
        int[] top = {0, 0, 1, 0, 2, 3, 2};
        int w = (Integer) Game.get("boardColumns"), h = (Integer) Game.get("boardRows");
        for (int k = 0; k < 49; k++)
            if (k % 7 < w && k / 7 < h)
                t[k] = c[k < 7 ? top[k] : 2 + (k % 7 + k / 7) % 2];
        PuzzleModeTest.tapCell(2);
        PuzzleModeTest.tapCell(3);
    }

    /** The won level's score page, then the next level, left for the main menu. */
    static void wonThenToMainMenu(String doneFlags) throws Exception
    {
        assertTrue(Game.await("playState", 46));      // won: the score page
        assertEquals(1, ((byte[]) Game.get(doneFlags))[0]);
        Thread.sleep(1000);
        toMainMenu();
    }

    /** From a level's pages into play, then the in-game menu's Main Menu, Yes. */
    static void toMainMenu() throws Exception
    {
        for (int i = 0; i < 50 && !Game.get("playState").equals(0); i++)
            Game.key(-5);
        Game.key(-6);
        int[] menu = (int[]) Game.get("inGameMenu");
        for (int i = 0; i < 9 && (menu[(Integer) Game.get("menuCursor")] & 0xffff) != 0; i++)
            Game.key(-2);
        Game.key(-5);
        assertTrue(Game.await("currentMenuItems", Game.get("quitGameConfirmMenu")));
        Game.key(-1);
        Game.key(-5);                                 // Yes
        assertTrue(Game.await("currentMenuItems", Game.get("mainMenuItems")));
    }

    @Test
    public void eachModeIsWonByItsOwnGoal() throws Exception
    {
        Game.toMainMenu();
        KeyPlayTest.set("unlockedModeMask", 255);
        // Quick Clear: won once every board cell has been cleared; three are left
        play(5, 2);
        KeyPlayTest.set("clearedCellCount", (Integer) Game.get("boardCellCount") - 3);
        assertTrue(Game.await("shownClearedCellCount", Game.get("clearedCellCount")));  // the counter of cells left catches up
        swapALine(0, 1, 2, 3);
        wonThenToMainMenu("cellClearModeLevelsDone");
        // Colour Rush: won once the level's gems of its colour reach the goal; six are left, a line of three is not enough
        play(6, 3);
        int a = (Integer) Game.get("targetColor");
        int[] c = {a, (a + 1) % 6, (a + 2) % 6, (a + 3) % 6};
        ((int[]) Game.get("levelGemsByColor"))[a] = (Integer) Game.get("targetColorCount") - 6;
        swapALine(c);
        Thread.sleep(2000);
        assertTrue(Game.await("playState", 0));       // still playing
        assertTrue(Game.await("shownColorCount", ((int[]) Game.get("levelGemsByColor"))[a]));  // the counter shows what was collected
        swapALine(c);
        wonThenToMainMenu("colorModeLevelsDone");
        // Hidden Objects: won when a line is matched over the hidden object's cell
        play(2, 6);
        int[] items = (int[]) Game.get("cellItems");
        for (int k = 0; k < 49; k++)
            items[k] = k == 1 ? 30 : -1;
        swapALine(0, 1, 2, 3);
        assertTrue(Game.await("playState", 46));
        assertEquals(1, ((byte[]) Game.get("hiddenItemLevelsDone"))[0]);
    }
}
