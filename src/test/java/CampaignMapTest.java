import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Game;
import host.Host;

public class CampaignMapTest
{
    /** New Journey opens the world map; Right travels to the locked next city, Left back, fire loads the city. */
    @Test
    public void mapTravelsBetweenCitiesAndLoadsTheChosenOne() throws Exception
    {
        Game.toMainMenu();
        Game.key(-5);                                 // New Journey
        for (int i = 0; i < 20 && !Integer.valueOf(15).equals(Game.get("gameState")); i++)
            Game.key(-6);                             // past the journey's first text
        assertEquals(15, Game.get("gameState"));
        assertEquals(0, Game.get("cursorCity"));
        Game.key(-4);
        assertTrue(Game.await("cursorCity", 1));
        assertFalse((Boolean) Host.call("GameCanvas", "isLevelUnlocked", 1));
        assertTrue(Game.await("mapTransitioning", false));  // the other region's map slid in
        for (int i = 0; i < 20 && !Integer.valueOf(0).equals(Game.get("cursorCity")); i++)
            Game.key(-3);                             // back, once the cursor has arrived
        assertEquals(0, Game.get("cursorCity"));
        for (int i = 0; i < 20 && Integer.valueOf(15).equals(Game.get("gameState")); i++)
            Game.key(-5);                             // once the cursor has arrived
        assertTrue(Game.await("gameState", 22));     // the city card, after its pack loaded
        assertEquals(0, Game.get("currentCity"));
    }
}
