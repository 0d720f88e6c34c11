/*
 * Removes dialog 3 from the Audio572891 instance, then shows a long toast saying that the track
 * information could not be obtained.
 */
package com.bellenex.songs.zahrahits;

import android.widget.Toast;

    final class TrackInfoErrorReporter implements Runnable {
        final Audio572891 audio;
        TrackInfoErrorReporter(Audio572891 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
