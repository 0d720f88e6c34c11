/*
 * Drives the Audio572891 activity through Robolectric and Host. The first run lists the resource
 * tracks and stores a playlist, and choosing a track shows its tags in a dialog. Missing tags, a
 * track outside the playlist, or a missing playlist file each end in the expected dialog text or
 * toast.
 */
package com.bellenex.songs.zahrahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio572891Test {
    private final Host host = new Host();
    private Audio572891 activity;
    private String[] files;

    @Before
    public void setUp() throws Exception {
        // The current playlist is static, so each case clears it before the activity starts.
        Audio572891_PlaylistManager.setCurrentPlaylist(null);
        files = host.context.getResources().getStringArray(R.array.track_files);
    }

    private void start() throws Exception {
        activity = Robolectric.buildActivity(Audio572891.class).setup().get();
        // Runs the services the activity started and whatever they posted to the main looper.
        host.run();
    }

    private void choose(int position) {
        ListView tracks = activity.findViewById(R.id.tracks);
        // Clicks the row, passing its position also as its id; no row view is passed.
        tracks.performItemClick(null, position, position);
    }

    private String details() throws Exception {
        // The tags arrive off the main thread, so the host keeps running until detailsAvailable is
        // set, failing after 10 seconds.
        host.runUntil(() -> activity.detailsAvailable);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void firstRunListsTheTracksAndStoresThePlaylist() throws Exception {
        start();
        ListView tracks = activity.findViewById(R.id.tracks);
        assertEquals(3, tracks.getAdapter().getCount());
        assertEquals("Track 3", tracks.getAdapter().getItem(2));
        assertTrue(host.services.containsKey(AudioCacheService.class.getName()));
        // The playlist is held as current with all three resource tracks and is also written to
        // the activity's playlist file.
        assertEquals(3, Audio572891_PlaylistManager.getCurrentPlaylist().tracks.size());
        assertTrue(activity.getFileStreamPath(Audio572891.PLAYLIST_FILE).exists());
    }

    @Test
    public void choosingATrackShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(files[1], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(files[1], MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(files[1], MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        start();
        choose(1);
        // Duration was never added, so it shows empty, while the other tags come from the metadata
        // added for files[1].
        assertEquals("Title: Track 2\nArtist: Singer\nAlbum: First Album\nGenre: Pop\nDuration: \nFile: " + files[1], details());
    }

    @Test
    public void unreadableTagsShowTitleAndFileOnly() throws Exception {
        // Reading files[0] throws, so only the title from the list and the file path are filled
        // in.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[0]), new IllegalArgumentException("no tags"));
        start();
        choose(0);
        assertEquals("Title: Track 1\nArtist: \nAlbum: \nGenre: \nDuration: \nFile: " + files[0], details());
    }

    @Test
    public void aTrackOutsideThePlaylistOrNoPlaylistIsAnError() throws Exception {
        // A one-track playlist is saved under the activity's file before start, so choosing
        // position 2 asks for a track it lacks.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore(new Playlist.PlaylistExpander("id", "title")
                .addTracks(new String[] {files[0]}, new String[] {"Track 1"}, new String[] {""}, new String[] {""}).build());
        store.save(host.context, Audio572891.PLAYLIST_FILE);
        start();
        choose(2);
        host.run();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // With the playlist file gone, choosing even the stored track fails, and the activity
        // records which file it could not read.
        activity.deleteFile(Audio572891.PLAYLIST_FILE);
        choose(0);
        host.run();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(Audio572891.PLAYLIST_FILE, activity.failedFileName);
        assertFalse(activity.detailsAvailable);
    }
}
