/*
 * Checks key 0 in play against arranged tables: cards climb to their suit piles one after another,
 * with the score and the status bar brought up to date; a face-down top card is turned first; and
 * a draw from the stock follows when nothing fits. Keys go through play, so each move ends before
 * the next check.
 */
package PSOL;

import static PSOL.Table.card;
import static PSOL.Table.down;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Key 0: cards to their suit piles, the chained moves, the score; and the draw when none fits. */
public class AutoMoveTest extends InPlay {


    @Test
    public void sendsCardsUpToTheirSuitPilesOneAfterAnother() {
        game.arrange(() -> {
            table.clear();
            table.column(0, card(2, 1));
            table.column(1, card(9, 0), card(1, 1));
            table.hand(1, card(4, 1), card(3, 1));
        });
        int score = game.i("score");
        // '7' first puts the cursor on column 0, as CursorTest shows.
        game.play('7', '0');
        // the Ace, then the 2 of the same suit, then the 3 from the waste
        assertEquals(3, table.suitCounts()[1]);
        assertEquals(0, table.counts()[0]);
        assertEquals(1, table.counts()[1]);
        assertEquals(1, game.i("handCount"));
        assertTrue(game.i("score") > score);
        assertEquals("the status bar shows the new score", 0, game.i("scoreDirty"));
    }

    @Test
    public void turnsAFaceDownTopCardBeforeAnythingElse() {
        game.arrange(() -> {
            table.clear();
            table.column(0, card(1, 2));
            table.column(3, card(6, 0), down(card(5, 3)));
        });
        // The Ace of suit 2 could go up, but turning the face-down 5 uses up the key press, so its
        // suit pile stays empty.
        game.play('7', '0');
        assertTrue(table.faceUp(3, 1));
        assertEquals(0, table.suitCounts()[2]);
    }

    @Test
    public void drawsFromTheStockWhenNoCardFits() {
        game.arrange(() -> {
            table.clear();
            table.column(0, card(9, 0));
            table.hand(2, card(3, 1), card(7, 2));
        });
        game.play('7', '0');
        assertEquals(1, game.i("stockCount"));
        assertEquals(0, table.suitCounts()[2]);
    }
}
