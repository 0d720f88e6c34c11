/*
 * Callback that receives the artist, album and genre read from a track.
 */
package com.bellenex.songs.zahrahits;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
