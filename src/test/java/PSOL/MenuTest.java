/*
 * Walks the main menu on one launch shared by the class. Each test starts by moving the cursor
 * with toEntry and ends back in the main menu, so the tests can run in any order.
 */
package PSOL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's entries and the screens they open; every test ends back in the main menu. */
public class MenuTest {

    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.atMainMenu();
    }

    /**
     * Waits for state 11 together with the given menu and highlighted entry, so a transition
     * counts only once that menu is really shown.
     */
    void waitMenu(int menu, int entry) {
        game.waitFor("menu " + menu + " at " + entry, () -> game.i("state") == 11
                && game.i("menuId") == menu && game.i("menuItem") == entry);
    }

    @Test
    public void wrapsAtBothEnds() {
        game.toEntry(0);
        game.key(Game.UP);
        waitMenu(0, 5);
        game.key(Game.DOWN);
        waitMenu(0, 0);
    }

    @Test
    public void theScrollArrowsBob() {
        java.util.Set<Integer> offsets = new java.util.HashSet<>();
        // Twenty samples taken 30 ms apart span about 600 ms; more than two distinct offsets show
        // that the value keeps changing.
        for (int i = 0; i < 20; i++) {
            offsets.add(game.i("bounceOffset"));
            Game.sleep(30);
        }
        assertTrue(offsets.size() > 2);
    }

    @Test
    public void optionsToggleTheMusicAndIgnoreTheLockedRows() {
        game.toEntry(2);
        game.key(Game.FIRE);
        waitMenu(3, 16);
        int flags = game.i("featureFlags");
        // Entry 16 toggles bit 0x10 of featureFlags: off stops the track (-1), and on starts the
        // menu track 0 again.
        game.key(Game.FIRE);
        game.waitFor("music off", () -> (game.i("featureFlags") & 0x10) == 0 && game.i("currentTrack") == -1);
        game.key(Game.FIRE);
        game.waitFor("music on with the menu track", () -> (game.i("featureFlags") & 0x10) != 0
                && game.i("currentTrack") == 0);
        for (int entry = 17; entry <= 20; entry++) {
            game.key(Game.DOWN);
            waitMenu(3, entry);
            game.key(Game.FIRE);
            // key only waits for the press to be taken, so this pause gives a locked row time to
            // act before the flags and the menu are compared.
            Game.sleep(150);
            assertEquals(flags, game.i("featureFlags"));
            assertEquals(3, game.i("menuId"));
        }
        // One more press down reaches the back entry, which returns to the main menu with the
        // cursor on Options, entry 2.
        game.key(Game.DOWN);
        game.key(Game.FIRE);
        waitMenu(0, 2);
    }

    @Test
    public void helpShowsTheKeysTheRulesAndTheScoring() {
        game.toEntry(3);
        game.key(Game.FIRE);
        waitMenu(4, 22);
        game.key(Game.FIRE);
        game.waitState(16);
        game.key(Game.RIGHT_SOFT);
        waitMenu(4, 22);
        game.keys(Game.DOWN, Game.FIRE);
        game.waitState(17);
        assertEquals(0, game.i("pageIndex"));
        // Six presses from page 0 reach only page 5, so paging stops at the last page and does not
        // wrap.
        for (int i = 0; i < 6; i++) {
            game.key(Game.RIGHT);
        }
        assertEquals("the last of six pages", 5, game.i("pageIndex"));
        game.key(Game.LEFT);
        assertEquals(4, game.i("pageIndex"));
        game.key(Game.RIGHT_SOFT);
        waitMenu(4, 23);
        game.keys(Game.DOWN, Game.FIRE);
        game.waitState(47);
        game.key(Game.RIGHT_SOFT);
        waitMenu(4, 24);
        game.keys(Game.DOWN, Game.FIRE);
        waitMenu(0, 3);
    }

    @Test
    public void aboutShowsTwoPagesWithTheVersion() {
        game.toEntry(4);
        game.key(Game.FIRE);
        game.waitState(15);
        assertEquals(8, game.i("menuId"));
        // Two presses stop at page 1, the last of the two pages.
        game.keys(Game.RIGHT, Game.RIGHT);
        assertEquals(1, game.i("pageIndex"));
        String[] strings = (String[]) game.get("strings");
        assertTrue(strings[99].endsWith("1.0.0"));
        game.key(Game.LEFT);
        assertEquals(0, game.i("pageIndex"));
        game.key(Game.RIGHT_SOFT);
        waitMenu(0, 4);
    }

    @Test
    public void exitAsksAndNoReturnsToTheMenu() {
        game.toEntry(5);
        game.key(Game.FIRE);
        game.waitState(38);
        game.key(Game.RIGHT_SOFT);
        waitMenu(0, 5);
        assertTrue(!game.ended());
    }
}
