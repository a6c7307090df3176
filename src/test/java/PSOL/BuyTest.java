/*
 * Main-menu entry 0, taken with fire, must end the MIDlet within the wait.
 */
package PSOL;

import org.junit.Test;

public class BuyTest {

    @Test
    public void buyingHandsOverToTheStoreAndEndsTheProgram() throws Exception {
        Game game = Game.atMainMenu();
        game.toEntry(0);
        game.key(Game.FIRE);
        game.waitFor("the MIDlet to end", game::ended);
    }
}
