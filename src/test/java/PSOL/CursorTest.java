package PSOL;

import static PSOL.Table.card;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The cursor keys of play over the columns, the stock, the waste and the suit piles. */
public class CursorTest extends InPlay {


    void at(int key, int column) {
        game.play(key);
        assertEquals(column, game.i("sourceColumn"));
    }

    @Test
    public void keysMoveTheCursorOverThePiles() {
        game.arrange(() -> {
            table.clear();
            table.column(0, card(9, 0));
            table.column(2, card(9, 1));
            table.column(5, card(9, 2));
            table.hand(1, card(4, 0), card(5, 1));
            table.suitPile(1, 1);
        });
        // across the columns with a card, round at both ends
        at('7', 0);
        at('6', 2);
        at(Game.RIGHT, 5);
        at('6', 0);
        at(Game.LEFT, 5);
        at('4', 2);
        at('9', 5);
        // the stock, the waste beside it, the suit pile, and down to the nearest column
        at('1', 72);
        assertEquals(1, game.i("handOpen"));
        at(Game.RIGHT, 72);
        assertEquals(0, game.i("handOpen"));
        at('6', 8 + (1 << 4));
        at('8', 5);
        at('3', 8 + (1 << 4));
        at(Game.UP, 72);
        at(Game.DOWN, 0);
    }

    @Test
    public void staysPutOnAnEmptyColumnWhenNoColumnHasACard() {
        game.arrange(() -> {
            table.clear();
            table.column(0, card(1, 3));
        });
        // the Ace goes up and leaves the cursor on the empty column
        game.play('7', '0');
        assertEquals(0, game.i("sourceColumn"));
        at('6', 0);
        at('4', 0);
        at(Game.DOWN, 0);
        at('6', 0);
    }
}
