/*
 * Exit, entry 5, asks in state 38; the left soft key, yes, must end the MIDlet.
 */
package PSOL;

import org.junit.Test;

public class ExitTest {

    @Test
    public void yesInTheExitDialogEndsTheProgram() throws Exception {
        Game game = Game.atMainMenu();
        game.toEntry(5);
        game.key(Game.FIRE);
        game.waitState(38);
        game.key(Game.LEFT_SOFT);
        game.waitFor("the MIDlet to end", game::ended);
    }
}
