package PSOL;

import org.junit.BeforeClass;

/** Tests that start from a game of Klondike in play, one launch for the class. */
abstract class InPlay {

    static Game game;
    static Table table;

    @BeforeClass
    public static void play() throws Exception {
        game = Game.inPlay();
        table = new Table(game);
    }
}
