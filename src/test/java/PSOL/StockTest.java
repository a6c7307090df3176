/*
 * Checks the stock draw, the waste recycle and the undo on #, on tables laid out through Table. In
 * handCards each entry's [0] is 1 for face down and 3 for face up, so hand()[i][0] tells whether a
 * card lies in the stock or the waste.
 */
package PSOL;

import static PSOL.Table.card;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The stock and the waste, and the undo of one move with #. */
public class StockTest extends InPlay {


    @Test
    public void drawsFromTheStockAndUndoesTheDraw() {
        game.arrange(() -> {
            table.clear();
            table.column(0, card(5, 0));
            // Two face-down stock cards; the 7 (card value 7 | 2 << 4 = 39) is last and so on top.
            table.hand(2, card(3, 1), card(7, 2));
        });
        game.play('1', '5');
        assertEquals(1, game.i("stockCount"));
        assertEquals(3, table.hand()[1][0]);
        game.play(Game.POUND);
        assertEquals(2, game.i("stockCount"));
        // Undo turns the drawn 7 face down again at the same index, which puts the stock back at
        // two.
        assertEquals(1, table.hand()[1][0]);
        assertEquals(card(7, 2), table.hand()[1][1]);
    }

    @Test
    public void recyclesTheWasteAndUndoesTheRecycle() {
        game.arrange(() -> {
            table.clear();
            table.column(0, card(5, 0));
            // the waste: its top 3, then the 7 that was drawn first
            table.hand(0, card(3, 1), card(7, 2));
        });
        int recycles = game.i("recycles");
        // With the stock empty, the same keys recycle: both cards turn face down and the recycle
        // count goes up by one.
        game.play('1', '5');
        assertEquals(2, game.i("stockCount"));
        assertEquals(1, table.hand()[0][0]);
        assertEquals(1, table.hand()[1][0]);
        assertEquals(recycles + 1, game.i("recycles"));
        game.play(Game.POUND);
        assertEquals(0, game.i("stockCount"));
        assertEquals(3, table.hand()[0][0]);
        assertEquals(3, table.hand()[1][0]);
        assertEquals(recycles, game.i("recycles"));
        // recycled again, the card drawn first comes first again
        game.play('1', '5', '5');
        assertEquals(1, game.i("stockCount"));
        assertEquals(card(7, 2), table.hand()[1][1]);
        assertEquals(3, table.hand()[1][0]);
    }

    @Test
    public void undoesOneCardMoveOnly() {
        game.arrange(() -> {
            table.clear();
            table.column(0, card(8, 1));
            table.column(1, card(9, 0));
        });
        // The 8 of suit 1 goes onto the 9 of suit 0, one rank lower in the other colour.
        game.play('7', '5', '6', '5');
        assertEquals(2, table.counts()[1]);
        game.play(Game.POUND);
        assertEquals(card(8, 1), table.top(0));
        assertEquals(1, table.counts()[1]);
        // a second undo finds nothing to take back
        game.play(Game.POUND);
        assertEquals(1, table.counts()[0]);
        assertEquals(1, table.counts()[1]);
    }
}
