package PSOL;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * The game started as its user starts it, in MicroEmulator's headless host inside this JVM (one
 * launch per JVM). The game's classes come from the host's class loader, so its statics are
 * reached by reflection.
 */
final class Game {

    // key codes of the phone
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int POUND = 35;

    final MIDlet midlet;
    final Class<?> screen;

    private Game(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.screen = midlet.getClass().getClassLoader().loadClass("PSOL.GameScreen");
    }

    // Starts the game with a fresh record store, or with the host arguments given.
    static Game start(String... hostArgs) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("--appclasspath", "target/classes",
                "--propertiesjad", "src/main/jad/game.jad", "--rms", "memory", "--quiet", "--resizableDevice", "240", "320"));
        args.addAll(Arrays.asList(hostArgs));
        args.add("PSOL.AppMain");
        Thread host = new Thread(() -> Headless.main(args.toArray(new String[0])));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m.getClass().getName().equals("PSOL.AppMain")) {
                return new Game(m);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    // Starts the game and goes on to the main menu.
    static Game atMainMenu() throws Exception {
        Game game = start();
        game.waitState(54);
        game.key(FIRE);
        game.waitState(11);
        return game;
    }

    // Starts the game and plays Klondike from the main menu, past the keys picture and the deal.
    static Game inPlay() throws Exception {
        Game game = atMainMenu();
        game.keys(DOWN, FIRE);
        game.waitFor("the keys picture", () -> game.i("state") == 30 && game.i("animStep") < 0);
        game.key(FIRE);
        game.settle(2);
        return game;
    }

    // In the main menu, moves the cursor down (it wraps) to the entry.
    void toEntry(int entry) {
        while (i("menuItem") != entry) {
            int at = i("menuItem");
            key(DOWN);
            waitFor("the cursor to move", () -> i("menuItem") != at);
        }
    }

    Field field(String name) throws Exception {
        Field f = screen.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) {
        try {
            return field(name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    int i(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean b(String name) {
        return (Boolean) get(name);
    }

    void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    Object call(String name, Object... args) {
        try {
            for (Method m : screen.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas(), args);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    Object canvas() {
        return Display.getDisplay(midlet).getCurrent();
    }

    // A key press as the phone delivers it; waits until the game has taken it.
    void key(int code) {
        call("keyPressed", code);
        waitFor("the key to be taken", () -> i("keyCount") == 0);
    }

    void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    // Keys in play, each once the move of the one before has ended.
    void play(int... codes) {
        for (int code : codes) {
            key(code);
            settle(2);
        }
    }

    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + i("state") + ")");
            }
            sleep(5);
        }
    }

    void waitState(int state) {
        waitFor("state " + state, () -> i("state") == state);
    }

    // Waits until the game rests in the state: no animation runs and it stays there for a while.
    void settle(int state) {
        long since = System.currentTimeMillis();
        long end = since + 10000;
        while (System.currentTimeMillis() - since < 200) {
            if (i("state") != state || i("animStep") >= 0) {
                since = System.currentTimeMillis();
            }
            if (since > end) {
                fail("the game did not settle in state " + state + " (state " + i("state") + ")");
            }
            sleep(5);
        }
    }

    // Runs r while the game's loop idles (as when the canvas is hidden), then has the board
    // drawn again.
    void arrange(Runnable r) {
        set("suspended", true);
        sleep(150);
        r.run();
        set("dirty", true);
        set("suspended", false);
    }

    // The game has ended and the host has taken the MIDlet back.
    boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
