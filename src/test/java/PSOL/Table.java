package PSOL;

/** Lays out Klondike cards in the running game's piles. */
final class Table {

    final Game game;

    Table(Game game) {
        this.game = game;
    }

    // rank 1 (Ace) to 13 (King); suits 0 and 2 are one colour, 1 and 3 the other
    static int card(int rank, int suit) {
        return rank | suit << 4;
    }

    // a face-down card in column(...)
    static int down(int card) {
        return -card;
    }

    int[][][] cells() {
        return (int[][][]) game.get("boardCells");
    }

    int[] counts() {
        return (int[]) game.get("columnCounts");
    }

    int[][] hand() {
        return (int[][]) game.get("handCards");
    }

    int[] suitCounts() {
        return (int[]) game.get("suitCounts");
    }

    // Empties every pile.
    void clear() {
        for (int c = 0; c < 7; c++) {
            column(c);
        }
        hand(0);
        for (int suit = 0; suit < 4; suit++) {
            suitPile(suit, 0);
        }
    }

    // Cards bottom first; down(card) lies face down.
    void column(int c, int... cards) {
        int[][] cells = cells()[c];
        for (int i = 0; i < cells.length; i++) {
            cells[i][0] = i < cards.length ? (cards[i] < 0 ? 1 : 3) : 0;
            cells[i][1] = i < cards.length ? Math.abs(cards[i]) : 0;
        }
        counts()[c] = cards.length;
        game.call("layoutColumn", c);
    }

    // The stock (face down, its top last) and then the waste (face up, its top first).
    void hand(int stock, int... cards) {
        int[][] hand = hand();
        for (int i = 0; i < hand.length; i++) {
            hand[i][0] = i < cards.length ? (i < stock ? 1 : 3) : 0;
            hand[i][1] = i < cards.length ? cards[i] : 0;
        }
        game.set("stockCount", stock);
        game.set("handCount", cards.length);
        game.set("wasteShown", cards.length > stock ? 1 : 0);
    }

    // The suit pile holds Ace up to rank count.
    void suitPile(int suit, int count) {
        int[][] pile = ((int[][][]) game.get("suitPiles"))[suit];
        for (int i = 0; i < 13; i++) {
            pile[i][0] = i < count ? 3 : 0;
            pile[i][1] = i < count ? card(i + 1, suit) : 0;
        }
        suitCounts()[suit] = count;
    }

    int top(int c) {
        return cells()[c][counts()[c] - 1][1];
    }

    boolean faceUp(int c, int i) {
        return cells()[c][i][0] == 3;
    }
}
