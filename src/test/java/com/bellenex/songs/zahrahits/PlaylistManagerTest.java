/*
 * Runs Audio572891_PlaylistManager intents one at a time and reads the broadcast each one sends;
 * its action and EXTRA_STATUS give the outcome. Saving and loading round-trip a playlist, and
 * expanding adds tracks from resource arrays. Failures and cancels carry their status, and the
 * polling helpers read back the status stored in preferences. The current playlist is static, so
 * each case starts by clearing it.
 */
package com.bellenex.songs.zahrahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The action prefix shared by the manager's actions and broadcasts; intent() and status() add
     * and strip the rest.
     */
    private static final String PREFIX = Audio572891_PlaylistManager.getActionPrefix();
    private final Host host = new Host();
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        Audio572891_PlaylistManager.setCurrentPlaylist(null);
        broadcasts = host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    /**
     * Builds a manager action by name, with a file name extra that may be null or empty.
     */
    private static Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action).putExtra(Audio572891_PlaylistManager.EXTRA_FILENAME, filename);
    }

    /**
     * Handles one intent with a fresh service instance and requires exactly one broadcast, which
     * it returns.
     */
    private Intent handle(Intent intent) throws Exception {
        broadcasts.clear();
        Robolectric.buildIntentService(Audio572891_PlaylistManager.class, intent).create().handleIntent().destroy();
        host.run();
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    private static Playlist playlist(String... files) {
        // Passes the file names as the titles, descriptions and track types as well.
        return new Playlist.PlaylistExpander("id1", "Hits").addTracks(files, files, files, files).build();
    }

    /**
     * Gives 'ACTION STATUS', with 'null' when the broadcast has no status extra, as after a
     * successful save.
     */
    private static String status(Intent broadcast) {
        return broadcast.getAction().replace(PREFIX + "broadcast.", "") + " "
                + broadcast.getStringExtra(Audio572891_PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void savedPlaylistLoadsBackAsCurrent() throws Exception {
        Audio572891_PlaylistManager.setCurrentPlaylist(playlist("a.mp3", "b.mp3"));
        assertEquals("PLAYLIST_SAVED null", status(handle(intent("SAVE", "list"))));
        // Clearing the current playlist leaves the following load as the only way it can come
        // back.
        Audio572891_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = handle(Audio572891_PlaylistManager.createLoadIntent(host.context, "list"));
        assertEquals("id1", loaded.getStringExtra(Audio572891_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = Audio572891_PlaylistManager.getCurrentPlaylist();
        assertEquals("Hits", current.title);
        assertEquals("b.mp3", current.tracks.get(1).file);
        // Loading also puts the same playlist object into AudioService.playlist and stores FRESH
        // as the status.
        assertSame(current, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, Audio572891_PlaylistManager.readStatus((ContextWrapper) host.context));
    }

    @Test
    public void expandAddsTheArrayTracksAndSaves() throws Exception {
        Audio572891_PlaylistManager.setCurrentPlaylist(playlist());
        broadcasts.clear();
        // The service is not destroyed here, and two broadcasts are expected, EXPANDED then SAVED,
        // so handle() with its one-broadcast check does not fit.
        Robolectric.buildIntentService(Audio572891_PlaylistManager.class, intent("EXPAND", "expanded")
                .putExtra(Audio572891_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(Audio572891_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(Audio572891_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(Audio572891_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(Audio572891_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)).create().handleIntent();
        host.run();
        assertEquals("PLAYLIST_EXPANDED null", status(broadcasts.get(0)));
        assertEquals("PLAYLIST_SAVED null", status(broadcasts.get(1)));
        Playlist current = Audio572891_PlaylistManager.getCurrentPlaylist();
        // Expanding keeps the playlist's id and fills in the three tracks from the arrays.
        assertEquals("id1", current.id);
        assertEquals(3, current.tracks.size());
        assertEquals("Track 2", current.tracks.get(1).title);
        assertSame(current, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, Audio572891_PlaylistManager.readStatus((ContextWrapper) host.context));

        Playlist.PlaylistStore stored = new Playlist.PlaylistStore();
        stored.load(host.context, "expanded");
        // The saved file holds the track types from the array, read back through a new store.
        assertEquals("audio/mpeg", stored.tracks.get(2).trackType);
    }

    @Test
    public void loadFailuresAreBroadcastWithTheirStatus() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", status(handle(Audio572891_PlaylistManager.createLoadIntent(host.context, "missing"))));
        // A missing file gives NOT_FOUND; an empty name gives ERROR_LOADING under the ERROR
        // broadcast.
        assertEquals("ERROR ERROR_LOADING", status(handle(Audio572891_PlaylistManager.createLoadIntent(host.context, ""))));

        Audio572891_PlaylistManager.setCurrentPlaylist(playlist("a.mp3"));
        handle(intent("SAVE", "old"));
        // Sleeping 20 ms makes the save older than the 10 ms maximum age, so the load is refused
        // as STALE.
        Thread.sleep(20);
        Intent stale = Audio572891_PlaylistManager.createLoadIntent(host.context, "old")
                .putExtra(Audio572891_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L);
        assertEquals("PLAYLIST_NOT_LOADED STALE", status(handle(stale)));
    }

    @Test
    public void expandAndSaveWithoutAPlaylistFail() throws Exception {
        // Without a current playlist, both expanding and saving fail; with one, an empty file name
        // still fails the save.
        assertEquals("ERROR ERROR_EXPANDING", status(handle(intent("EXPAND", null))));
        assertEquals("ERROR ERROR_SAVING", status(handle(intent("SAVE", "list"))));
        Audio572891_PlaylistManager.setCurrentPlaylist(playlist("a.mp3"));
        assertEquals("ERROR ERROR_SAVING", status(handle(intent("SAVE", ""))));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        Audio572891_PlaylistManager.setCurrentPlaylist(playlist("a.mp3"));
        handle(intent("SAVE", "list"));
        broadcasts.clear();
        for (Intent intent : new Intent[] {Audio572891_PlaylistManager.createLoadIntent(host.context, "list"), intent("EXPAND", null)}) {
            IntentServiceController<Audio572891_PlaylistManager> manager =
                    Robolectric.buildIntentService(Audio572891_PlaylistManager.class, intent).create();
            // The cancel arrives through onStartCommand before the queued intent is handled, so
            // the load and then the expansion each broadcast their cancelled status.
            manager.get().onStartCommand(intent("CANCEL", null), 0, 1);
            manager.handleIntent();
        }
        host.run();
        assertEquals("ERROR CANCELLED_LOADING", status(broadcasts.get(0)));
        assertEquals("ERROR CANCELLED_EXPANDING", status(broadcasts.get(1)));
        assertEquals(2, broadcasts.size());

        // A load or expansion under way sees the request and stops
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        // The store's state is set directly, showing that a load already under way checks for a
        // cancel request and keeps no tracks.
        store.state = Playlist.PlaylistStore.LoadState.CANCEL_REQUESTED;
        store.load(host.context, "list");
        assertTrue(store.isCancelled());
        assertEquals(0, store.tracks.size());
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.cancel();
        // A cancelled expander adds nothing, even when a track file is given.
        assertEquals(0, expander.addTracks(new String[] {"a"}, null, null, null).tracks.size());
    }

    @Test
    public void statusPollingReadsWhatTheServiceStored() throws Exception {
        ContextWrapper context = (ContextWrapper) host.context;
        // Nothing stored yet reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio572891_PlaylistManager.readStatus(context));
        handle(intent("EXPAND", null));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio572891_PlaylistManager.readStatus(context));
        // Writing EXPANDING straight into the preferences makes all three helpers that cover
        // expanding report true.
        context.getSharedPreferences(Audio572891_PlaylistManager.PREFS_NAME, 0).edit()
                .putString(Audio572891_PlaylistManager.PREF_KEY_STATUS, "EXPANDING").commit();
        assertTrue(Audio572891_PlaylistManager.isExpanding(context));
        assertTrue(Audio572891_PlaylistManager.isLoadingOrExpanding(context));
        assertTrue(Audio572891_PlaylistManager.isSavingOrExpanding(context));
        // The failed expansion left no current playlist.
        assertNull(Audio572891_PlaylistManager.getCurrentPlaylist());
    }
}
