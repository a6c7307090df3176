/*
 * Uses its own launch so that it can catch the title track in state 54 and the deal track in state
 * 3. It then makes one move for each event and checks the track that move starts, and finally
 * checks that a draw with the music off starts nothing.
 */
package PSOL;

import static PSOL.Table.card;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** SOUND.pak's tracks, one per event, only while the music is on. */
public class MusicTest {

    @Test
    public void eachEventStartsItsTrackWhileMusicIsOn() throws Exception {
        Game game = Game.start();
        game.waitFor("the title track", () -> game.i("state") == 54 && game.i("currentTrack") == 0);
        game.key(Game.FIRE);
        game.waitState(11);
        game.keys(Game.DOWN, Game.FIRE);
        game.waitFor("the keys picture", () -> game.i("state") == 30 && game.i("animStep") < 0);
        game.key(Game.FIRE);
        game.waitFor("the deal track", () -> game.i("state") == 3 && game.i("currentTrack") == 1);
        game.settle(2);
        Table table = new Table(game);
        game.arrange(() -> {
            table.clear();
            table.column(0, card(1, 0));
            table.column(1, card(9, 0));
            table.column(2, card(8, 1));
            table.hand(3, card(4, 1), card(5, 1), card(6, 1));
        });
        game.play('1', '5');
        assertEquals("stock", 3, game.i("currentTrack"));
        // The Ace from column 0 is picked up and dropped on a suit pile.
        game.play('7', '5', '3', '5');
        assertEquals("suit pile", 4, game.i("currentTrack"));
        // The 8 from column 2 is dropped on the 9 in column 1.
        game.play('9', '5', '4', '5');
        assertEquals("card put down", 2, game.i("currentTrack"));
        // music off in the pause menu's options, then a draw starts nothing
        game.key(Game.LEFT_SOFT);
        game.waitState(11);
        game.keys(Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE);
        game.waitFor("music off", () -> game.i("currentTrack") == -1);
        game.keys(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        game.settle(2);
        // With the music off the draw still happens (stock count 1), but currentTrack stays -1.
        game.play('1', '5');
        assertEquals(1, game.i("stockCount"));
        assertEquals(-1, game.i("currentTrack"));
    }
}
