/*
 * Passes results from the playlist loader to the Audio572891 instance: a loaded playlist is shown
 * with the stored item's details, and a status report may record a file name.
 */
package com.bellenex.songs.zahrahits;

    final class PlaylistLoadCallback implements PlaylistDataLoader.PlaylistCallback {
        final AudioItem item;
        final Audio572891 audio;

        PlaylistLoadCallback(Audio572891 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onLoaded(Playlist result) {
            audio.showMediaDetails(item, result);
        }

        /**
         * Statuses other than -3 and -1 leave failedFileName unchanged.
         */
        @Override
        public final void onStatus(String filename, int status) {
            // Remember the file name for the failure statuses
            if ((status == -3) || (status == -1))
                audio.failedFileName = filename;
        }
    }
