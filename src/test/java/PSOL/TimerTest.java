/*
 * Checks that the play-time counter in elapsedSeconds falls while in play and holds still in the
 * pause menu. Once the counter is set to 500, the run loop ends the MIDlet and releases its music,
 * images and sprites.
 */
package PSOL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimerTest {

    @Test
    public void playTimeRunsOnlyInPlayAndItsEndClosesTheProgram() throws Exception {
        Game game = Game.inPlay();
        long left = (Long) game.get("elapsedSeconds");
        Game.sleep(300);
        assertTrue((Long) game.get("elapsedSeconds") < left);
        game.key(Game.LEFT_SOFT);
        game.waitState(11);
        // The short wait lets a tick that was already due land before taking the reading that must
        // then stay fixed.
        Game.sleep(100);
        left = (Long) game.get("elapsedSeconds");
        Game.sleep(300);
        assertEquals(left, (long) (Long) game.get("elapsedSeconds"));
        game.key(Game.RIGHT_SOFT);
        game.settle(2);
        game.set("elapsedSeconds", 500L);
        game.waitFor("the MIDlet to end", game::ended);
        // the run loop released the music, the images and the sprites on its way out
        assertNull(game.get("musicPlayer"));
        assertNull(game.get("logoImage"));
        assertNull(game.get("cardSprites"));
        assertNull(game.get("backBuffer"));
    }
}
