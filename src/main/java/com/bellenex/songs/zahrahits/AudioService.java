package com.bellenex.songs.zahrahits;

/**
 * The playback side of the app as the playlist manager sees it. The player itself is not part of
 * this program: only the playlist that playback is to use is recorded here.
 */
final class AudioService {
    static volatile Playlist playlist;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
