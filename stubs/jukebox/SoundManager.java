/*
 * Stand-in for the demo wrapper's play counter and store link. It is not sound code, whatever its
 * name says.
 *
 * The number of plays left is kept in a record store. It starts at PLAYS and is never raised.
 * stopAll() is the wrapper's hand-off to the store to buy the full game: the store is not rebuilt,
 * so this stand-in buys nothing and only says so.
 */
package jukebox;

import javax.microedition.rms.RecordStore;

public final class SoundManager {

    private static final String STORE = "plays";
    private static final int PLAYS = 3;

    // the value queryState read last
    public static byte lastState;

    // the plays left
    public static int queryState() {
        lastState = (byte) readPlays();
        return lastState;
    }

    // uses one play
    public static void release() {
        int plays = readPlays();
        if (plays > 0) {
            writePlays(plays - 1);
        }
    }

    public static void stopAll() {
        System.out.println("Store hand-off: this demo build has no store, nothing was bought.");
    }

    // A store that cannot be read counts as no plays left.
    private static int readPlays() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(new byte[]{(byte) PLAYS}, 0, 1);
            }
            int plays = store.getRecord(1)[0];
            store.closeRecordStore();
            return plays;
        } catch (Exception e) {
            return 0;
        }
    }

    private static void writePlays(int plays) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            store.setRecord(1, new byte[]{(byte) plays}, 0, 1);
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }
}
