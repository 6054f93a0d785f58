/*
 * Holds the last playlist that PlaylistManager reported after a load or an expansion. Both calls
 * replace one volatile field, so whichever call ran later wins.
 */
package com.melroVex.CM.music;

/**
 * Stand-in for the app's player service, which is not part of this code: the playlist manager
 * calls only these two, and they keep the playlist the player is to play.
 */
public final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void notifyPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void notifyPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
