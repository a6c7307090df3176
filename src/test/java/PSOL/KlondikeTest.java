/*
 * Tests Klondike on the launch that InPlay shares. The deal is recorded once, before any test
 * rearranges the table. Each other test lays out its own piles through arrange and drives them
 * with number keys: '5' picks up and drops, '6' and '4' move right and left between columns, and
 * '8' and '2' lengthen or shorten the carried run.
 */
package PSOL;

import static PSOL.Table.card;
import static PSOL.Table.down;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.Test;

/** Play, the deal, and the card moves of Klondike, keys in and piles out. */
public class KlondikeTest extends InPlay {

    /**
     * Snapshot of the column sizes, of the distinct card values seen, and of whether every face
     * matched the dealing rule; lookAtTheDeal fills them.
     */
    static int[] dealtCounts;
    static Set<Integer> dealtCards = new HashSet<>();
    static boolean dealtFaces = true;

    // Play from the main menu has dealt the game that InPlay started.
    @BeforeClass
    public static void lookAtTheDeal() {
        dealtCounts = table.counts().clone();
        for (int c = 0; c < 7; c++) {
            for (int i = 0; i < dealtCounts[c]; i++) {
                dealtCards.add(table.cells()[c][i][1]);
                // Column c holds c + 1 cards, so index c is its top card and the only one that
                // should be face up; a single mismatch leaves dealtFaces false.
                dealtFaces &= table.faceUp(c, i) == (i == c);
            }
        }
        // The 24 stock cards are the 52 less the 28 in the columns; a set of size 52 then shows
        // that no card was dealt twice.
        for (int i = 0; i < 24; i++) {
            dealtCards.add(table.hand()[i][1]);
            dealtFaces &= table.hand()[i][0] == 1;
        }
    }

    @Test
    public void dealsTwentyEightCardsInSevenColumnsAndTheRestToTheStock() {
        assertEquals(52, dealtCards.size());
        for (int c = 0; c < 7; c++) {
            assertEquals(c + 1, dealtCounts[c]);
        }
        assertTrue("only the last card of each column face up, the stock face down", dealtFaces);
    }

    @Test
    public void dropsAPickedUpCardOnALegalColumn() {
        game.arrange(() -> {
            table.clear();
            table.column(0, down(card(13, 0)), card(8, 1));
            table.column(1, card(9, 0));
        });
        game.play('7', '5');
        assertEquals(1, game.i("dragCount"));
        game.play('6', '5');
        assertEquals(0, game.i("dragCount"));
        assertEquals(1, table.counts()[0]);
        assertEquals(2, table.counts()[1]);
        assertEquals(card(8, 1), table.top(1));
    }

    @Test
    public void sendsAnIllegalDropBackToItsColumn() {
        game.arrange(() -> {
            table.clear();
            table.column(0, card(8, 1));
            table.column(1, card(9, 3));
        });
        // The 9 of suit 3 refuses the 8 of suit 1, so the card goes back to column 0 and column 1
        // keeps its one card.
        game.play('7', '5', '6', '5');
        assertEquals(0, game.i("dragCount"));
        assertEquals(card(8, 1), table.top(0));
        assertEquals(1, table.counts()[1]);
    }

    @Test
    public void movesARunAndPutsOneCardBack() {
        game.arrange(() -> {
            table.clear();
            table.column(0, down(card(2, 2)), card(10, 0), card(9, 1), card(8, 0));
            table.column(1, card(11, 3));
        });
        // 5 takes the top card, each 8 one more of the run, 2 puts one back
        game.play('7', '5', '8', '8');
        assertEquals(3, game.i("dragCount"));
        game.play('2');
        assertEquals(2, game.i("dragCount"));
        assertEquals(card(10, 0), table.top(0));
        // '8' takes the 10 again and the three cards go onto column 1's Jack: column 0 keeps only
        // its face-down 2, and column 1 ends with four cards, the 8 on top.
        game.play('8', '6', '5');
        assertEquals(0, game.i("dragCount"));
        assertEquals(1, table.counts()[0]);
        assertEquals(4, table.counts()[1]);
        assertEquals(card(8, 0), table.top(1));
    }

    @Test
    public void flipsAFaceDownTopCard() {
        game.arrange(() -> {
            table.clear();
            table.column(0, down(card(4, 2)));
        });
        game.play('7', '5');
        assertTrue(table.faceUp(0, 0));
    }

    @Test
    public void blinksOnATapAtAnEmptyColumn() {
        game.arrange(() -> {
            table.clear();
            table.column(0, card(1, 0));
            table.column(1, card(5, 0));
        });
        // 0 sends the Ace to its suit pile and leaves the cursor on the emptied column
        game.play('7', '0');
        assertEquals(0, table.counts()[0]);
        // key rather than play, so the short-lived state 13 is caught before the game settles back
        // into play.
        game.key('5');
        assertEquals(13, game.i("state"));
        game.settle(2);
        assertEquals(0, game.i("dragCount"));
    }
}
