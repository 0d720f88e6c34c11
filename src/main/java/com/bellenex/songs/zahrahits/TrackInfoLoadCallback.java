package com.bellenex.songs.zahrahits;

/**
 * Shows the media details dialog once the track information has been retrieved.
 * <p>If no track information is available, its details are left empty.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio572891 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio572891 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
        audio.removeDialog(3);
        audio.disableLoadingTrackInfo();
        audio.detailTitle = item.title;
        // A null info gives empty strings, not nulls, for artist, album and genre.
        if (info != null) {
            audio.detailArtist = info.artist;
            audio.detailAlbum = info.album;
            audio.detailGenre = info.genre;
        } else {
            audio.detailArtist = "";
            audio.detailAlbum = "";
            audio.detailGenre = "";
        }

        // Duration is always blank on this path.
        audio.detailDuration = "";
        audio.detailFileName = item.fileName;
        audio.setTrackDetails();
        // Set only after setTrackDetails has filled the fields, and before dialog 2 opens.
        audio.detailsAvailable = true;
        audio.enableLoadingTrackInfo();
        audio.showDialog(2);
    }
}
