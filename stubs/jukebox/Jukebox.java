/*
 * Stand-in for the demo wrapper's jukebox: the music setting that the wrapper asks the player for
 * before the game starts. The wrapper's prompt is not rebuilt; the setting starts with music on.
 */
package jukebox;

public final class Jukebox {

    public static boolean musicOn = true;
}
