/*
 * Checks that the play count shown at the main menu falls by one for each launch that starts a
 * game, and that a count of zero ends the MIDlet instead of playing. Each counted launch runs main
 * in a child JVM whose user.home is one shared temporary directory, so the count carries over from
 * one launch to the next. main prints the count as a "plays N" line, and launch parses that line.
 */
package PSOL;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import org.junit.Test;

/** The demo's count of plays, kept by the wrapper across launches. */
public class PlaysTest {

    // One launch in a JVM of its own: prints the plays the title shows, then plays.
    public static void main(String[] args) throws Exception {
        Game game = Game.start("--rms", "file");
        game.waitState(54);
        game.key(Game.FIRE);
        game.waitState(11);
        // launch picks up this line; busyLevel holds the count that the title shows.
        System.out.println("plays " + game.i("busyLevel"));
        game.toEntry(1);
        game.key(Game.FIRE);
        game.waitState(30);
        System.exit(0);
    }

    static int launch(File home) throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                PlaysTest.class.getName()).redirectErrorStream(true).start();
        int plays = -1;
        // Output is read to the end before waitFor, so the child never stalls on a full pipe, and
        // stderr is merged into the same stream. The last "plays " line wins; if none comes, -1
        // stays.
        try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = out.readLine()) != null; ) {
                if (line.startsWith("plays ")) {
                    plays = Integer.parseInt(line.substring(6));
                }
            }
        }
        assertEquals(0, p.waitFor());
        return plays;
    }

    @Test
    public void eachLaunchThatPlaysUsesOnePlay() throws Exception {
        File home = Files.createTempDirectory("plays").toFile();
        // The first launch sees 3, and the second sees 2 because the first one started a game.
        assertEquals(3, launch(home));
        assertEquals(2, launch(home));
    }

    @Test
    public void playIsRefusedWithNoPlaysLeft() throws Exception {
        Game game = Game.atMainMenu();
        game.set("busyLevel", (byte) 0);
        game.toEntry(1);
        game.key(Game.FIRE);
        game.waitFor("the MIDlet to end", game::ended);
    }
}
