package PSOL;

import jukebox.CMIDlet;

// The game's MIDlet, the class the host starts. It makes the game canvas once and shows it.
public final class AppMain extends CMIDlet {

    public static AppMain instance;
    // set by GameScreen.refreshDisplay once the canvas is shown
    public static boolean started;

    protected void startApp() {
        if (!started) {
            instance = this;
            new GameScreen().refreshDisplay();
        }
    }

    protected void pauseApp() {
    }
}
