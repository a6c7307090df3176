/*
 * Plays the last card of a won deal and follows the win screen (state 43) through state 56 to the
 * game selection menu. Along the way it checks the payment in credits and the unlocked level, and
 * that only game mode 6 can be chosen.
 */
package PSOL;

import static PSOL.Table.card;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The win, its payment and unlock, and the way back to the menus and a new game. */
public class WinTest {

    @Test
    public void aWonGamePaysUnlocksALevelAndLeadsToTheGameSelection() throws Exception {
        Game game = Game.inPlay();
        Table table = new Table(game);
        game.arrange(() -> {
            table.clear();
            for (int suit = 0; suit < 3; suit++) {
                table.suitPile(suit, 13);
            }
            table.suitPile(3, 12);
            // The king of suit 3 is the only card left outside the suit piles, and pile 3 holds
            // Ace to Queen.
            table.column(0, card(13, 3));
        });
        int credits = game.i("credits");
        game.play('7');
        game.key('0');
        game.waitState(43);
        assertTrue(game.i("credits") > credits);
        assertTrue("level 1 unlocked", ((boolean[]) game.get("unlockedLevels"))[1]);
        game.key('5');
        game.waitState(56);
        game.key('5');
        game.waitState(11);
        assertEquals(1, game.i("menuId"));
        assertEquals(6, game.i("menuItem"));
        // the other three games are locked in the demo
        game.keys(Game.RIGHT, Game.FIRE);
        Game.sleep(200);
        // FIRE on the locked item 7 leaves the state and the selection as they were.
        assertEquals(11, game.i("state"));
        assertEquals(7, game.i("menuItem"));
        game.keys(Game.LEFT, Game.FIRE);
        game.waitState(30);
        assertEquals(6, game.i("gameMode"));
    }
}
