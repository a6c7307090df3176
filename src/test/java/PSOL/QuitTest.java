/*
 * Quits from play: the left soft key opens the pause menu (state 11), and five steps down then
 * FIRE reach the quit question (state 39). The left soft key then ends the MIDlet.
 */
package PSOL;

import org.junit.Test;

public class QuitTest {

    @Test
    public void quitFromThePauseMenuAsksThenEndsTheProgram() throws Exception {
        Game game = Game.inPlay();
        game.key(Game.LEFT_SOFT);
        game.waitState(11);
        for (int i = 0; i < 5; i++) {
            game.key(Game.DOWN);
        }
        game.key(Game.FIRE);
        game.waitState(39);
        game.key(Game.LEFT_SOFT);
        game.waitFor("the MIDlet to end", game::ended);
    }
}
