/*
 * Exercises the pause menu on the InPlay launch. Each test opens the menu with the left soft key,
 * walks to an entry, and ends with settle(2), back at rest in play, so the next test starts from
 * the board. The hidden-canvas tests call hideNotify and showNotify directly and read the Player
 * that the game keeps in musicPlayer.
 */
package PSOL;

import static PSOL.Table.card;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;

/** The pause menu in play, the canvas hidden and shown again, and the music around them. */
public class PauseTest extends InPlay {


    void openPauseMenuAt(int entry) {
        game.key(Game.LEFT_SOFT);
        game.waitFor("the pause menu", () -> game.i("state") == 11 && game.i("menuId") == 2);
        // Each step waits for menuItem to change, so the loop compares against the new entry
        // before it sends the next press down.
        while (game.i("menuItem") != entry) {
            int at = game.i("menuItem");
            game.key(Game.DOWN);
            game.waitFor("the cursor to move", () -> game.i("menuItem") != at);
        }
    }

    Player player() {
        return (Player) game.get("musicPlayer");
    }

    @Test
    public void resumeGoesBackToTheBoard() {
        openPauseMenuAt(11);
        game.key(Game.FIRE);
        game.settle(2);
    }

    @Test
    public void optionsInPlayToggleTheMusic() {
        openPauseMenuAt(12);
        game.key(Game.FIRE);
        game.waitFor("the options", () -> game.i("menuId") == 3 && game.i("menuItem") == 16);
        game.key(Game.FIRE);
        // Turning the music off leaves no player at all, so the check is for null rather than for
        // a stopped Player.
        game.waitFor("music off", () -> (game.i("featureFlags") & 0x10) == 0 && player() == null);
        game.key(Game.FIRE);
        // Turned on during play, the music takes track 5, not the menu's track 0.
        game.waitFor("the in-game track", () -> game.i("currentTrack") == 5);
        // back, then back to play
        game.keys(Game.UP, Game.FIRE);
        game.waitFor("the pause menu", () -> game.i("menuId") == 2 && game.i("menuItem") == 12);
        game.key(Game.RIGHT_SOFT);
        game.settle(2);
    }

    @Test
    public void helpInPlayShowsTheRulesAndReturnsToThePauseMenu() {
        openPauseMenuAt(13);
        game.key(Game.FIRE);
        game.waitFor("the help", () -> game.i("menuId") == 4 && game.i("menuItem") == 22);
        game.keys(Game.DOWN, Game.FIRE);
        game.waitState(17);
        game.key(Game.RIGHT_SOFT);
        game.waitFor("the help", () -> game.i("state") == 11 && game.i("menuItem") == 23);
        game.key(Game.RIGHT_SOFT);
        game.waitFor("the pause menu", () -> game.i("menuId") == 2);
        game.key(Game.RIGHT_SOFT);
        game.settle(2);
    }

    @Test
    public void mainMenuAsksAndYesReloadsTheMenus() {
        openPauseMenuAt(14);
        game.key(Game.FIRE);
        // Fire on the main-menu entry asks first, in state 55. The right soft key, no, returns to
        // a menu in state 11; a second ask is answered yes with the left soft key.
        game.waitState(55);
        game.key(Game.RIGHT_SOFT);
        game.waitState(11);
        game.key(Game.FIRE);
        game.waitState(55);
        game.key(Game.LEFT_SOFT);
        game.waitState(45);
        game.waitFor("the main menu", () -> game.i("state") == 11 && game.i("menuId") == 0);
        // and back to play for the other tests
        game.toEntry(1);
        // Main-menu entry 1 starts play again, which leaves the board in place for the tests that
        // follow.
        game.key(Game.FIRE);
        game.settle(2);
    }

    @Test
    public void hidingTheCanvasStopsTheMusicAndTimeAndOpensThePauseMenu() {
        game.arrange(() -> {
            table.clear();
            table.column(0, card(5, 0));
            table.hand(2, card(3, 1), card(7, 2));
        });
        game.play('1', '5');
        assertTrue(game.i("currentTrack") >= 0);
        game.call("hideNotify");
        game.waitFor("the track to stop", () -> game.i("currentTrack") == -1);
        // elapsedSeconds must stay the same across 300 ms while the canvas is hidden.
        long left = (Long) game.get("elapsedSeconds");
        Game.sleep(300);
        assertEquals(left, game.get("elapsedSeconds"));
        // Showing the canvas again does not go straight back to play; it opens the pause menu.
        game.call("showNotify");
        game.waitFor("the pause menu", () -> game.i("state") == 11 && game.i("menuId") == 2);
        game.key(Game.RIGHT_SOFT);
        game.settle(2);
    }

    @Test
    public void theTrackPausesWithThePauseMenuAndResumesAfterIt() {
        game.arrange(() -> {
            table.clear();
            table.column(0, card(5, 0));
            table.column(6, card(6, 1));
            table.hand(2, card(3, 1), card(7, 2));
        });
        // a card drawn starts a track
        game.play('1', '5', '7');
        assertEquals(Player.STARTED, player().getState());
        // the left soft key while the cursor flies to the last column
        game.key('9');
        game.key(Game.LEFT_SOFT);
        game.waitFor("the pause menu", () -> game.i("state") == 11 && game.i("menuId") == 2);
        // While the menu is open the track is stopped but stays loaded, and it starts again on the
        // return to play.
        assertEquals(Player.PREFETCHED, player().getState());
        game.key(Game.RIGHT_SOFT);
        game.settle(2);
        assertEquals(Player.STARTED, player().getState());
    }
}
