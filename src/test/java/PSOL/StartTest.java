/*
 * Follows a fresh start through the splash (state 21, with its logo loaded) and loading (state 54,
 * with string 146 reading "Play"). FIRE then leads to the first item of the main menu, with three
 * plays shown.
 */
package PSOL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughSplashAndLoadingToTheMainMenu() throws Exception {
        Game game = Game.start();
        game.waitState(21);
        assertNotNull("splash logo", game.get("logoImage"));
        game.waitState(54);
        String[] strings = (String[]) game.get("strings");
        assertEquals("Play", strings[146]);
        game.key(Game.FIRE);
        game.waitState(11);
        assertEquals(0, game.i("menuId"));
        assertEquals(0, game.i("menuItem"));
        assertEquals(3, game.i("busyLevel"));
    }
}
