/*
 * Shows the track list, starts the cache service, and on a first run makes an empty playlist
 * current and asks Audio572891_PlaylistManager to expand it from the track arrays and save it.
 * Tapping a track locks further requests, shows dialog 3 and loads the playlist through
 * PlaylistDataLoader with a PlaylistLoadCallback built for the tapped item. showMediaDetails
 * checks that the track is in the playlist. It then reads the track's tags on a background thread
 * and hands the result back on the main thread to TrackInfoLoadCallback, or to TrackInfoFallback
 * when the read fails. setTrackDetails copies the shared detail fields into dialog 2 whenever that
 * dialog exists.
 */
package com.bellenex.songs.zahrahits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.HashMap;

/**
 * The app's screen: a header image over the list of tracks. Choosing a track loads the playlist
 * and shows the track's details, read from its tags.
 * <p>Dialog 2 shows the track details, dialog 3 that they are being fetched.
 */
public class Audio572891 extends Activity implements AdapterView.OnItemClickListener {
    /**
     * The private file the playlist is stored in.
     */
    static final String PLAYLIST_FILE = "playlist";

    String failedFileName;
    /**
     * setTrackDetails formats these into R.string.track_details_text in this order: title, artist,
     * album, genre, duration, file name.
     */
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailGenre;
    String detailDuration;
    String detailFileName;
    boolean detailsAvailable;
    /**
     * Whether a track information request may start; one runs at a time.
     */
    private boolean loadingTrackInfoEnabled = true;
    /**
     * Null until onCreateDialog builds dialog 2 for the first time, and until then setTrackDetails
     * does nothing.
     */
    private AlertDialog detailsDialog;
    /**
     * Parallel arrays read from resources: the same index in files and titles names one track, and
     * onItemClick indexes both by list position.
     */
    private String[] files;
    private String[] titles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio572891);
        files = getResources().getStringArray(R.array.track_files);
        titles = getResources().getStringArray(R.array.track_titles);
        ListView tracks = findViewById(R.id.tracks);
        // The adapter shows titles in array order, so a list position is also an index into files.
        tracks.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        tracks.setOnItemClickListener(this);

        // Started on every creation, not only on the first run.
        startService(new Intent("com.bellenex.songs.zahrahits.AudioCache.action.START", null, this, AudioCacheService.class));
        // On the first run the playlist is made from the track arrays and stored
        if (!getFileStreamPath(PLAYLIST_FILE).exists()) {
            // The playlist made current here has no tracks added: its id is the file name and its
            // title is the app name.
            Audio572891_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(PLAYLIST_FILE, getString(R.string.app_name)).build());
            // The service gets resource ids rather than the arrays, and is told to save the result
            // under PLAYLIST_FILE; once that file exists, later launches skip this block.
            startService(new Intent(Audio572891_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio572891_PlaylistManager.class)
                    .putExtra(Audio572891_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                    .putExtra(Audio572891_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                    .putExtra(Audio572891_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                    .putExtra(Audio572891_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                    .putExtra(Audio572891_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                    .putExtra(Audio572891_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap while a request is under way is ignored, so only one progress dialog and one load
        // run at a time.
        if (loadingTrackInfoEnabled) {
            disableLoadingTrackInfo();
            showDialog(3);
            // Each tap makes a new loader, and the callback carries the tapped track's title and
            // file.
            new PlaylistDataLoader(this, PLAYLIST_FILE).load(new PlaylistLoadCallback(this, new AudioItem(titles[position], files[position])));
        }
    }

    void enableLoadingTrackInfo() {
        loadingTrackInfoEnabled = true;
    }

    void disableLoadingTrackInfo() {
        loadingTrackInfoEnabled = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than 2 or 3 falls through to the default.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        if (id == 2) {
            // Given an empty message so that later setMessage calls have a message to replace.
            detailsDialog = new AlertDialog.Builder(this).setTitle(R.string.track_details).setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
            // Fills the dialog now because onCreateDialog runs only the first time dialog 2 is
            // shown; later changes go through setTrackDetails.
            setTrackDetails();
            return detailsDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Puts the detail fields into dialog 2, once it exists.
     */
    void setTrackDetails() {
        if (detailsDialog != null)
            detailsDialog.setMessage(getString(R.string.track_details_text, detailTitle, detailArtist, detailAlbum,
                    detailGenre, detailDuration, detailFileName));
    }

    /**
     * Reads the tags of a track of the playlist off the main thread and shows them; a track that
     * is not in the playlist, or no playlist, is reported as an error.
     */
    void showMediaDetails(final AudioItem item, Playlist playlist) {
        boolean found = false;
        if (playlist != null) {
            // A linear scan that compares item.fileName with each track's file; because of |= the
            // scan goes on after a match, and found is true if any track matches.
            for (Playlist.Track track : playlist.tracks)
                found |= track.file.equals(item.fileName);
        }
        // A null or empty playlist ends here too; the lock is released because no background read
        // will start.
        if (!found) {
            enableLoadingTrackInfo();
            runOnUiThread(new TrackInfoErrorReporter(this));
            return;
        }
        // setDataSource with a URL can do network I/O, so the read runs off the main thread and
        // results come back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // The header map selects the URL overload; a source that cannot be read throws
                    // IllegalArgumentException, which the RuntimeException catch handles.
                    retriever.setDataSource(item.fileName, new HashMap<String, String>());
                    // Missing tags arrive as empty strings through tag().
                    final TrackInfo info = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new TrackInfoLoadCallback(Audio572891.this, item).onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    runOnUiThread(new TrackInfoFallback(Audio572891.this, item));
                } finally {
                    try {
                        // Placed in finally so the retriever is released after both success and
                        // failure; the catch is needed because release is declared to throw
                        // IOException.
                        retriever.release();
                    } catch (IOException ignore) {
                    }
                }
            }
        }).start();
    }

    /**
     * extractMetadata returns null for an absent tag, and this turns that into an empty string.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }
}
