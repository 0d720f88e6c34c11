/*
 * Fills the Audio572891 detail fields from the AudioItem alone, with only its title and file name
 * and every other detail empty, then removes dialog 3 and shows dialog 2.
 */
package com.bellenex.songs.zahrahits;

    final class TrackInfoFallback implements Runnable {
        final Audio572891 audio;
        final AudioItem item;

        TrackInfoFallback(Audio572891 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.disableLoadingTrackInfo();
            audio.enableLoadingTrackInfo();
            audio.detailTitle = item.title;
            audio.detailArtist = "";
            audio.detailAlbum = "";
            audio.detailGenre = "";
            audio.detailDuration = "";
            audio.detailFileName = item.fileName;
            // setTrackDetails runs after all detail fields are assigned, so it sees this item's
            // values rather than earlier ones.
            audio.setTrackDetails();
            audio.detailsAvailable = true;
            audio.showDialog(2);
        }
    }
