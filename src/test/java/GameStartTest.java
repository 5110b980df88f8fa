import static org.junit.Assert.assertEquals;

import org.junit.Test;

import host.Host;

public class GameStartTest
{
    @Test
    public void bootLoaderReadsEveryPackWithoutErrorThenTheSplashShows() throws Exception
    {
        Host.startSuite("GloftSTTH");
        for (int i = 0; i < 200 && !Integer.valueOf(2).equals(Host.field("GameCanvas", "gameState")); i++)
            Thread.sleep(50);
        assertEquals(2, Host.field("GameCanvas", "gameState"));
        assertEquals(0, Host.field("ErrorLog", "count"));  // no Lib_Open or GetData failure
    }
}
