package PSOL;

import static PSOL.Table.card;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The Klondike rules the moves rest on: which drops are legal, and what makes a run. */
public class RulesTest extends InPlay {


    // How many of the held cards (the one to land first given first) validDropCount lets go on
    // target; the cards were picked up from origin.
    int drop(int target, int origin, int... held) {
        int[] count = new int[1];
        game.arrange(() -> {
            int[] cards = (int[]) game.get("heldCards");
            System.arraycopy(held, 0, cards, 0, held.length);
            game.set("dragCount", held.length);
            game.set("dragOrigin", origin);
            game.set("targetColumn", target);
            count[0] = (Integer) game.call("validDropCount");
            game.set("dragCount", 0);
        });
        return count[0];
    }

    @Test
    public void columnsTakeOneRankLowerInTheOtherColourAndKingsWhenEmpty() {
        game.arrange(() -> {
            table.clear();
            table.column(1, card(9, 0));
            table.column(2, card(11, 3));
        });
        assertEquals(1, drop(0, 1, card(13, 2)));
        assertEquals(0, drop(0, 1, card(12, 1)));
        assertEquals(1, drop(1, 2, card(8, 1)));
        assertEquals(0, drop(1, 2, card(8, 2)));
        assertEquals(0, drop(1, 2, card(7, 1)));
        assertEquals(3, drop(2, 1, card(10, 0), card(9, 3), card(8, 2)));
        // back where they came from, whatever lies there
        assertEquals(2, drop(1, 1, card(3, 0), card(2, 1)));
        // never onto the waste
        assertEquals(0, drop(72, 1, card(5, 1)));
    }

    @Test
    public void suitPilesTakeTheAceThenTheNextCardOfTheirSuitOneAtATime() {
        game.arrange(() -> {
            table.clear();
            table.column(1, card(9, 0));
            table.suitPile(2, 1);
        });
        assertEquals(1, drop(8, 1, card(1, 0)));
        assertEquals(0, drop(8, 1, card(2, 0)));
        assertEquals(1, drop(8 + (2 << 4), 1, card(2, 2)));
        assertEquals(0, drop(8 + (2 << 4), 1, card(3, 2)));
        assertEquals(0, drop(8 + (2 << 4), 1, card(2, 2), card(1, 3)));
    }

    @Test
    public void onlyARunInAlternatingColoursIsPickedUpWhole() {
        game.arrange(() -> {
            table.clear();
            table.column(0, card(10, 0), card(9, 2), card(8, 1));
        });
        game.play('7', '5', '8');
        assertEquals("9 on 10 in the same colour ends the run", 2, game.i("dragCount"));
        game.play('8');
        assertEquals(2, game.i("dragCount"));
        game.play('5');
        assertEquals(3, table.counts()[0]);
    }
}
