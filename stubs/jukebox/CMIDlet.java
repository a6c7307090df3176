/*
 * Stand-in for the demo wrapper library the game was built against, which cannot be had: the
 * MIDlet base class of the wrapper. It only ends the MIDlet when the game asks it to.
 */
package jukebox;

import javax.microedition.midlet.MIDlet;

public abstract class CMIDlet extends MIDlet {

    // The game calls this with false when its run loop has ended, and the MIDlet then tells the
    // host it is done. The host calls it with true when it closes the MIDlet itself.
    public void destroyApp(boolean unconditional) {
        if (!unconditional) {
            notifyDestroyed();
        }
    }
}
