package com.bellenex.songs.zahrahits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service to load, expand and save playlists on a separate worker thread so that the main
 * display thread remains active.
 * <p>The task to perform is specified as the action of the Intent that starts the service.
 * <p>Intent parameters are provided as Extra named values.
 * <p>The current status is stored in the shared preferences, so a component using this service
 * may poll its progress. Results are also sent as local broadcasts whose actions start with
 * the prefix returned by getActionPrefix().
 * <dt>Caller action names</dt>
 * <dd>..action.LOAD</dd>
 * <dd>..action.EXPAND</dd>
 * <dd>..action.SAVE</dd>
 * <dd>..action.CANCEL</dd>
 * <dt>Broadcast action names</dt>
 * <dd>..broadcast.PLAYLIST_LOADED</dd>
 * <dd>..broadcast.PLAYLIST_NOT_LOADED</dd>
 * <dd>..broadcast.PLAYLIST_EXPANDED</dd>
 * <dd>..broadcast.PLAYLIST_SAVED</dd>
 * <dd>..broadcast.ERROR</dd>
 */
public class Audio572891_PlaylistManager extends IntentService {
    // Action strings
    private static final String ACTION_PREFIX = "com.bellenex.songs.zahrahits.";
    /**
     * Action, broadcast and preference names all share this prefix; getActionPrefix() returns it
     * with a trailing dot.
     */
    private static final String ACTION_SERVICE_NAME = "Audio572891.PlaylistManager";
    /**
     * An action which notifies this service to apply a cancellation request.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + ACTION_SERVICE_NAME + ".action.CANCEL";
    // An action which loads and returns a playlist target.
    private static final String ACTION_LOAD = ACTION_PREFIX + ACTION_SERVICE_NAME + ".action.LOAD";
    /**
     * An action which notifies this service to expand the currently loaded playlist
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + ACTION_SERVICE_NAME + ".action.EXPAND";
    /**
     * An action which notifies this service to save the currently loaded playlist to a file
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + ACTION_SERVICE_NAME + ".action.SAVE";
    /**
     * The resource ID reference for an array of filename strings
     */
    static final String EXTRA_FILES_RES_ID = ACTION_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    /**
     * The resource ID reference for an array of title strings
     */
    static final String EXTRA_TITLES_RES_ID = ACTION_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    /**
     * The resource ID reference for an array of description strings
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * The resource ID reference for an array of track type strings
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Whether the expanded playlist should be saved to a file. If this is present and non-false,
     * the value of EXTRA_FILENAME is used as the filename to save under. If this is not set or
     * false, EXTRA_FILENAME is not used when expanding a playlist.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // The Intent extra data keys
    /**
     * The file name to load the new playlist from or to save the expanded playlist under. The use of
     * FILENAME depends on the caller action.
     */
    static final String EXTRA_FILENAME = ACTION_PREFIX + "PlaylistManager.extra.FILENAME";
    /**
     * The current status of this service, given as the name of a PlaylistStatus value.
     */
    static final String EXTRA_STATUS = ACTION_PREFIX + "PlaylistManager.extra.STATUS";
    /**
     * The identifier of the playlist concerned.
     */
    static final String EXTRA_PLAYLIST_ID = ACTION_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The default maximum age of a stored playlist in milliseconds. A maximum age of 1 day is
     * 24 * 60 * 60 * 1000 = 86400000 milliseconds.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * The MAX_AGE_MILLISECS as an Intent extra data element. This is measured in milliseconds and
     * represents the time since the playlist was stored. A value of zero or less represents an
     * infinite age -- in other words, always allow the playlist to be used.
     * <p>The default maximum age is DEFAULT_MAX_AGE_MILLISECS.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = ACTION_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The service's current status, described as a PlaylistStatus string
     */
    static final String PREF_KEY_STATUS = "STATUS";
    // Preferences
    /**
     * The shared preferences name. This allows shared preferences to persist between sessions.
     */
    static final String PREFS_NAME = ACTION_PREFIX + ACTION_SERVICE_NAME;
    /**
     * The PlaylistStatus of this service task
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Asynchronously notifies callers of the status of operations such as PLAYLIST_LOADED.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Loads or saves a playlist.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    /**
     * A configurable object which handles asynchronous operations on a single playlist.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * The currently active playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Whether the current task has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Calls the superclass IntentService constructor with a name for this worker thread.
     */
    public Audio572891_PlaylistManager() {
        // IntentService handles queued intents one at a time on a single worker thread, so LOAD,
        // EXPAND and SAVE run in arrival order.
        super("Audio572891_PlaylistManager");
    }

    /**
     * Creates an intent to load a new playlist. The returned intent has an action of
     * ACTION_LOAD and contains the specified filename and a maximum age of zero, so the playlist
     * is used regardless of its age.
     *
     * @param context the domain to associate the resulting intent with
     * @param file the file name of the playlist to load
     * @return the intent to pass to startService()
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio572891_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        // A zero age accepts a stored playlist of any age; without this extra, onHandleIntent uses
        // one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Attempts to open a PlaylistStore loader from the specified file. If successful and the stored
     * playlist is recent enough, a new Playlist is created from it.
     *
     * @param filename the filename of the playlist to open
     * @param maxAgeMillis the maximum age of the playlist in milliseconds. Zero or less accepts
     * a playlist of any age.
     * @return a new Playlist instance, or null if the Playlist could not be created
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus loadStatus = null;
        // Kept in a field so onStartCommand and onDestroy can request cancellation from the main
        // thread while load() runs.
        playlistLoader = new Playlist.PlaylistStore();

        try {
            if (playlistLoader != null) {
                // Taken before load(), so the age is measured from the start of the request rather
                // than its end.
                long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Nothing is created if loading was cancelled or stopped
                if (!playlistLoader.isCancelled()
                        && (playlistLoader.state != Playlist.PlaylistStore.LoadState.STOPPED)) {
                    // Example: stored 1000 ms before startTime gives age 1000. A timestamp after
                    // startTime gives a negative age, which is rejected unless maxAgeMillis is
                    // zero or less.
                    long age = startTime - playlistLoader.timestamp;
                    // Only use the playlist if it was stored recently enough
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    } else {
                        loadStatus = PlaylistStatus.STALE;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException, its superclass.
            loadStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            loadStatus = PlaylistStatus.ERROR_LOADING;
            e.printStackTrace();
        }
        // Only failures are written here; success already set FRESH. On cancellation or STOPPED
        // the status stays LOADING and null is returned.
        if (loadStatus != null)
            setStatus(loadStatus);
        return playlist;
    }

    /**
     * @param context used to access preferences. This should be the activity using the service.
     * @return the current playlist loading or expanding status as an instance of
     * PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same name and mode as saveStatus so other components read what the service
        // wrote.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_KEY_STATUS)) {
            // The stored string must name a PlaylistStatus constant or valueOf throws
            // IllegalArgumentException; saveStatus only writes sv.name().
            status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Allow activities to access the playlist manager name
    public static String getActionPrefix() {
        return ACTION_PREFIX + ACTION_SERVICE_NAME + ".";
    }

    /**
     * Sets the current playlist
     *
     * @param playlist the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives this service instance for as long as the process lives.
        currentPlaylist = playlist;
    }

    /**
     * Attempts to save a playlist to the specified file. If successful, a PLAYLIST_SAVED broadcast
     * is sent; otherwise the status becomes ERROR_SAVING and an error is broadcast.
     * <p>The loader is also kept during this operation for use by cancellation.
     *
     * @param playlist the playlist to save. If null, saving fails.
     * @param filename the filename to use when saving the playlist to a file. If null or empty,
     * saving fails.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty filename is rejected just like null. The error broadcast carries no filename
        // when it is null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            Playlist.PlaylistStore saver = new Playlist.PlaylistStore(playlist);
            if (saver != null) {
                // Stored in playlistLoader so a CANCEL can change its state. onDestroy leaves it
                // alone while the status is SAVING.
                playlistLoader = saver;
                try {
                    saver.save(this, filename);
                    // SAVED is set only when save() returns without an exception.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached only after an IOException from save().
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the loading/expanding/error/thread status of this service.
     *
     * @param sv the status of the service
     */
    private void setStatus(PlaylistStatus sv) {
        // The field is set before persisting because broadcastError reads it, so setStatus must
        // come before any error broadcast.
        status = sv;
        saveStatus(PREF_KEY_STATUS, sv);
    }

    /**
     * Sends an intent which broadcasts the playlist filename on the local broadcast channel.
     *
     * @param filename the source playlist filename, if known
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ACTION_SERVICE_NAME + ".broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts a string value in the preferences.
     *
     * @param key the key of the preference to set
     * @param sv the value to set
     */
    private void saveStatus(String key, PlaylistStatus sv) {
        SharedPreferences audioShared = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (audioShared != null) {
            SharedPreferences.Editor editor = audioShared.edit();
            if (editor != null) {
                editor.putString(key, sv.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends an intent with the current status and the specified information.
     *
     * @param filename the source filename, if known
     * @param playlistId the identifier of the source playlist, if known
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ACTION_SERVICE_NAME + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the in-memory status, which is why every caller sets the status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the currently active playlist, or null if none has been loaded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio572891_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio572891_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio572891_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, since every result path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Only STARTED or RUNNING loads are marked CANCEL_REQUESTED, and never while saving, so a save
     * in progress is left to finish.
     */
    @Override
    public void onDestroy() {
        // Load and expand tasks must be cancelled before killing this thread
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
                && ((playlistLoader.state == Playlist.PlaylistStore.LoadState.STARTED)
                || (playlistLoader.state == Playlist.PlaylistStore.LoadState.RUNNING)))
            playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCEL_REQUESTED;
        if ((playlistExpander != null) && ((playlistExpander.state == Playlist.PlaylistExpander.ExpandState.STARTED)
                || (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)))
            playlistExpander.cancel();
        super.onDestroy();
    }

    // An expanded playlist is stored in the static currentPlaylist field.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // An action which specifies the playlist file to load.
            if (ACTION_LOAD.equals(action)) {
                // Set first so pollers see LOADING even when the filename turns out to be invalid.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is one day; createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked even when a playlist was returned; a cancelled load then discards it
                    // and does not make it current.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist means stale, not found, an I/O error or a stopped load;
                        // the STATUS extra tells which.
                        if (playlist == null) {
                            Intent notLoaded = new Intent();
                            notLoaded.setAction(ACTION_PREFIX + ACTION_SERVICE_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoaded.putExtra(EXTRA_STATUS, status.name());
                            notLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoaded);
                        } else {
                            // Broadcast a LOADED event for this playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + ACTION_SERVICE_NAME + ".broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            Audio572891_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else {
                // An action which adds the entries given by resource arrays to the current
                // playlist. The expanded playlist becomes the current playlist.
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expansion always starts from the current playlist; with none the error
                    // broadcast carries no playlist id.
                    Playlist original = Audio572891_PlaylistManager.currentPlaylist;
                    if (original != null) {
                        // Get the resource ids of the arrays describing the entries to add
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A null filename with the flag set still passes this test, because
                        // "".equals(null) is false; savePlaylist then reports ERROR_SAVING.
                        boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                        Playlist updated = null;
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, original.id);
                            return;
                        } else {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander copies id, title, source, mode, format and
                                // order from the original playlist.
                                playlistExpander = new Playlist.PlaylistExpander(original.id, original.title);
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.source = original.source;
                                playlistExpander.mode = original.mode;
                                playlistExpander.format = original.format;
                                playlistExpander.order = original.order;
                                playlistExpander.addTracks(files, titles, descriptions, trackTypes);
                                // Cancellation is checked after build(), so a cancel that
                                // arrives during expansion discards the result and skips
                                // saving.
                                updated = playlistExpander.build();
                            }
                        }

                        // Check whether the expansion was cancelled
                        if (playlistExpander != null && playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, original.id);
                            return;
                        }

                        if (updated != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist, so playback uses the added tracks.
                            AudioService.playlistExpanded(updated);
                            // Broadcast an EXPANDED event for this playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + ACTION_SERVICE_NAME + ".broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded
                            // playlist.
                            Audio572891_PlaylistManager.currentPlaylist = updated;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, updated.id);
                            broadcastManager.sendBroadcast(broadcast);
                            // Saving follows the EXPANDED broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(updated, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, original.id);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else {
                    if (ACTION_SAVE.equals(action)) { // An action which saves the active playlist to a file.
                        setStatus(PlaylistStatus.SAVING);
                        Playlist playlist = Audio572891_PlaylistManager.currentPlaylist;
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        savePlaylist(playlist, filename);
                    } else {
                        // onStartCommand has already acted on CANCEL by the time it is dequeued,
                        // so nothing is done here.
                        if (ACTION_CANCEL.equals(action)) {
                            // Cancellation is handled in onStartCommand
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation reaches a task that
        // is already running on the worker thread.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCEL_REQUESTED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // stopSelf() without a start id stops the service whatever is still queued, which
            // leads to onDestroy.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
