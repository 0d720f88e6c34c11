/*
 * Runs an Android service that owns the current audio cache map, starts downloads and cache-file
 * saves and loads through helper services, and turns their local broadcasts into item status
 * changes and its own AudioCache broadcasts. A request arrives through onStartCommand or the
 * public methods. startDownload raises a foreground notification and hands the URI to
 * FileDownloader, and FileDownloaderReceiver then updates the map, the progress notification and
 * the activeDownloads count as results come back. Saves go to AudioCacheSaver, loads to
 * AudioCacheLoader, and downloads for a cache file that is not current go to AudioCacheUpdater;
 * each helper reports back to its own receiver. Cache maps are shared by file name in a static
 * registry, and lastChangeTime compared with lastSaveTime decides whether a save starts when
 * active downloads reach zero or the service is destroyed. onCreate must run before anything is
 * broadcast, because it creates the broadcast manager and registers the four receivers.
 */
package com.bellenex.songs.zahrahits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating item queries and updates to cacheMap. Each delegating
 * method tolerates a null cacheMap, which onDestroy sets.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static registry of cache maps by file name, shared by every instance of the service and
     * created on first put. A ConcurrentHashMap is used because the registry is static and
     * reachable outside the service.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * The local broadcast manager
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * File name of the cache that cacheMap currently belongs to. Downloads are tagged with it, and
     * receivers compare incoming names against it to decide whether a result belongs to the live
     * map.
     */
    String currentKey = "";

    @SuppressWarnings("FieldCanBeLocal")
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in progress, or empty. A second save of the same name
     * is refused until the saver reports SAVED, CANCELLED or ERROR for it.
     */
    private String savingFileName;

    @SuppressWarnings("FieldCanBeLocal")
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file being loaded, or empty. It blocks a duplicate load of the same name,
     * and the loader receiver clears it when a matching result arrives.
     */
    private String loadingFileName;
    private String pendingLoadName = "";

    @SuppressWarnings("FieldCanBeLocal")
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     *
     * @return The default size of the cache.
     */
    @SuppressWarnings("WeakerAccess")
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * lastChangeTime is stamped on every status change and after a load or merge, and lastSaveTime
     * when the saver confirms a save. isChangedSinceSave compares the two.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Incremented once per foreground notification request and decremented once per finished,
     * cancelled or failed download, or request not handed to the downloader. It never goes below
     * zero.
     */
    private int activeDownloads;
    /**
     * URIs handed to the downloader or reported as downloading and not yet finished. It is null
     * rather than empty when nothing is pending, so each removal below resets it to null once the
     * set empties.
     */
    private Set<String> pendingDownloads;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Each call counts one more active download, and each call re-posts the same notification id,
     * so the service stays in the foreground while any are counted.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Undoes showForegroundNotification for a request that was not handed to the downloader.
     */
    private void hideForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Creates the set lazily. A URI added twice is stored once, since it is a set.
     */
    private void addPendingDownload(String fromUri) {

        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Ignores a null or empty name. A null map removes that name's entry, so putCacheMap(name,
     * null) unregisters a cache.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(fileName, cacheMap);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file is gone, under the
     * key "notfound_" plus the name; for "b.cache" that is "notfound_b.cache". apply writes the
     * change asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes and returns false for an empty name or a name never
     * marked.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Skips a null or empty name, a null map, or a name already being saved. The map is put in the
     * registry under the name so that getCacheMap can find it by the FILENAME extra, and
     * savingFileName is set before the saver starts so a repeat call is refused at once.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {

        if (fileName != null && fileName.length() > 0 && cacheMap != null && ! fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            putCacheMap(fileName, cacheMap);

            intent.putExtra("com.bellenex.songs.zahrahits.extra.FILENAME", fileName);

            savingFileName = fileName;

            // Started as a foreground service, so on Android O and later the saver must itself
            // call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Package private
    final void startSave(String fileName) {

        // Saves whatever map cacheMap holds at the moment of the call under the given name; a null
        // cacheMap makes startSaver do nothing.
        startSaver(fileName, cacheMap);
    }

    private boolean isChangedSinceSave() {

        // For example, a change at 5000 ms and a save confirmed at 4000 ms give true; once SAVED
        // arrives at 6000 ms it is false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentKey, which starts empty, so nothing is saved until a cache has been
     * switched to or loaded.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSave(currentKey);
        }
    }

    /**
     * Handed to every map this service owns. It reports each delete result as a DELETED broadcast,
     * or as an ERROR broadcast carrying the unable_to_delete_file message with the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {

        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in declaration order, so deleteCallback above is already set when
     * this map is built. The status listener is not attached here; onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Attached to the current map by onCreate, switchCache and the merge path. Each status change
     * marks the cache as changed, is rebroadcast as STATUS_CHANGE with the status name and the
     * key, and is forwarded to listener when one is set.
     */
    private AudioCacheApi.StatusListener statusListener =
        new AudioCacheApi.StatusListener() {

            @Override
            public void onStatusChanged(String key, CacheItem.Status status) {
                Intent intent;

                lastChangeTime = System.currentTimeMillis();
                intent = new Intent();

                intent.setAction("com.bellenex.songs.zahrahits.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra("com.bellenex.songs.zahrahits.extra.STATUS", status.name());
                intent.putExtra("com.bellenex.songs.zahrahits.extra.FILE", key);

                localBroadcastManager.sendBroadcast(intent);

                if (listener != null) {
                    listener.onStatusChanged(key, status);
                }
            }
        };

    private AudioCacheApi.StatusListener listener;

    /**
     * All broadcast helpers below follow one pattern: a fresh intent carrying the action and
     * CATEGORY_DEFAULT is sent through the local broadcast manager, so only receivers in this
     * process get it.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent;

        intent = new Intent();

        intent.setAction("com.bellenex.songs.zahrahits.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.bellenex.songs.zahrahits.extra.FROM_URI", fromUri);
        intent.putExtra("com.bellenex.songs.zahrahits.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when startDownload finds the item stored and its file present, instead of downloading
     * it again.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent;

        intent = new Intent();

        intent.setAction("com.bellenex.songs.zahrahits.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.bellenex.songs.zahrahits.extra.FROM_URI", fromUri);
        intent.putExtra("com.bellenex.songs.zahrahits.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent;

        intent = new Intent();

        intent.setAction("com.bellenex.songs.zahrahits.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.bellenex.songs.zahrahits.extra.FROM_URI", fromUri);
        intent.putExtra("com.bellenex.songs.zahrahits.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent;

        intent = new Intent();

        intent.setAction("com.bellenex.songs.zahrahits.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.bellenex.songs.zahrahits.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent;

        intent = new Intent();

        intent.setAction("com.bellenex.songs.zahrahits.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.bellenex.songs.zahrahits.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty FILE extra and no ERROR_MESSAGE, for failures that have no file
     * or message to report.
     */
    final void broadcastError() {
        Intent intent;

        intent = new Intent();

        intent.setAction("com.bellenex.songs.zahrahits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.bellenex.songs.zahrahits.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent;

        intent = new Intent();

        intent.setAction("com.bellenex.songs.zahrahits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.bellenex.songs.zahrahits.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bellenex.songs.zahrahits.extra.FILE", file);

        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String fromUri) {

        // Null-safe: false when nothing is pending or the URI is null.
        return pendingDownloads!= null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    // Package private
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent;

        intent = new Intent();

        intent.setAction("com.bellenex.songs.zahrahits.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.bellenex.songs.zahrahits.extra.FROM_URI", fromUri);
        intent.putExtra("com.bellenex.songs.zahrahits.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns FileDownloader broadcasts into map updates, notifications and changes to the active
     * download count. A result counts for this service if it is tagged with currentKey or if its
     * URI is already an item of the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction;

            intentAction = intent.getAction();

            String intentFileName = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.AUDIO_CACHE_FILENAME");
            // The tag is the AUDIO_CACHE_FILENAME that startDownload puts on the request. A
            // download started before a switch carries the old name, so it is not the current
            // cache even though its URI may still be pending.
            boolean isCurrentCache = (intentFileName != null && intentFileName.equals(currentKey));

            if ("com.bellenex.songs.zahrahits.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {

                String fromUri = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.FROM_URI");
                // A DOWNLOADING report for a URI that is neither tagged with this cache nor in the
                // map is ignored. Without a return, control goes on to the later checks, which
                // cannot match this action.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks the URI pending, so the later terminal broadcast for it is counted
                    // down and isPending refuses a second start.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.bellenex.songs.zahrahits.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                // Stays true only if the URI is never examined, and in that case it has no effect
                // because the decrement sits inside the map branch.
                boolean decrementActiveDownloads = true;

                String fromUri = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(fromUri)) {

                        String toPath = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.TO_PATH");

                        // Marks the file stored before changing the status, so anything reacting
                        // to DOWNLOADED already sees the item as stored.
                        cacheMap.setStored(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // If the request asked for autoplay, the PendingIntent it carried is
                        // fired. A cancelled PendingIntent is ignored, so the download still
                        // completes normally.
                        if (intent.getBooleanExtra("com.bellenex.songs.zahrahits.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bellenex.songs.zahrahits.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Counts the download down only if it was tagged with this cache or is
                        // still pending. For example, a download tagged "a" that completes after a
                        // switch to "b", with its URI present in b's map and pending, is still
                        // counted down once.
                        decrementActiveDownloads = isCurrentCache || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // Reset to null when empty, so isPending falls back to its quick
                                // null check.
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast before the count changes, so listeners hear of the file before
                        // the foreground notification is removed.
                        broadcastDownloaded(fromUri, toPath);
                        if (decrementActiveDownloads) {
                            activeDownloads--;
                            // Clamps at zero. When the last download ends, a save starts if
                            // anything changed, and the notification is removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache file is also written into that file
                    // through AudioCacheUpdater. This runs even when the URI was also found in the
                    // current map above.
                    if (! isCurrentCache) {
                        String toPath = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.TO_PATH");
                        if (intentFileName != null && ! intentFileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {

                            // All of the downloader's extras are copied, which keeps AUTOPLAY and
                            // AUTOPLAY_INTENT, and then the cache name, key and path are set
                            // explicitly. The updater reports back to AudioCacheUpdaterReceiver.
                            Intent updaterIntent = new Intent("com.bellenex.songs.zahrahits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.bellenex.songs.zahrahits.extra.AUDIO_CACHE_FILENAME", intentFileName);
                            updaterIntent.putExtra("com.bellenex.songs.zahrahits.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.bellenex.songs.zahrahits.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            // Updates the shared notification with the file name and byte progress. It does not
            // change the count or the map.
            if ("com.bellenex.songs.zahrahits.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.bellenex.songs.zahrahits.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.bellenex.songs.zahrahits.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.TO_PATH");
                    // Keeps only the last path segment, trying '/' first and then '\'. For
                    // example, "/cache/audio/x1.mp3" gives "x1.mp3" and "dir\y.mp3" gives "y.mp3";
                    // a path with neither separator is shown whole, and a null path shows as
                    // empty.
                    String fileName = "";
                    if (toPath != null) {
                        fileName = toPath;
                        int separatorIndex = fileName.lastIndexOf('/');
                        if (separatorIndex < 0) {
                            separatorIndex = fileName.lastIndexOf('\\');
                        }
                        if (separatorIndex >= 0) {
                            //Add one to remove the separator
                            fileName = fileName.substring(separatorIndex + 1);
                        }
                    }

                    // Uses the same notification id that startForeground posted, so this replaces
                    // the foreground notification instead of adding another one.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // Marks a matching item CANCELLED; the count is then settled separately under its own
            // condition.
            if ("com.bellenex.songs.zahrahits.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }

                // Only downloads counted by this service reduce activeDownloads: those tagged with
                // the current cache, or those still pending, also after a switch to another cache.
                if (isCurrentCache || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            // Marks a matching item ERROR and forwards the downloader's message if it sent a
            // non-empty one, or a plain error otherwise. The count follows the same rule as a
            // cancel.
            if ("com.bellenex.songs.zahrahits.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                }

                if (isCurrentCache || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Ends a save started by startSaver. Each result for the name being saved clears
     * savingFileName so that name can be saved again, and afterwards starts any load queued in
     * pendingLoadName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction;

            intentAction = intent.getAction();
            if ("com.bellenex.songs.zahrahits.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.FILENAME");
                // A result for any other name, such as a save this instance did not start, leaves
                // the state alone.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a confirmed save stamps lastSaveTime. CANCELLED and ERROR leave it as
                    // it was, so isChangedSinceSave stays true and the next chance to save tries
                    // again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }

            if ("com.bellenex.songs.zahrahits.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }

            if ("com.bellenex.songs.zahrahits.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }

        /**
         * Tells local listeners that the cache file was written.
         */
        private void broadcastSaved(String fileName) {
            Intent intent;

            intent = new Intent();

            intent.setAction("com.bellenex.songs.zahrahits.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.bellenex.songs.zahrahits.extra.FILENAME", fileName);

            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that same name is already loading.
     * loadingFileName is set before the start so a repeat call is refused at once, and the
     * loader's result arrives at AudioCacheLoaderReceiver.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && ! fileName.equals(loadingFileName)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.bellenex.songs.zahrahits.extra.FILENAME", fileName);

            loadingFileName = fileName;

            startService(intent);

            // A load started directly for the queued name also clears the queue, so the saver
            // receiver will not start it a second time.
            if (fileName.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * Makes the named cache current. With no map registered under the name, an empty map is
     * registered, made current and loaded from its file, and the loader's LOADED result later
     * calls back here. With a registered map, it is adopted, given this service's callbacks, and
     * with delete set, the outgoing map's entries are merged into it first.
     */
    final void switchCache(String fileName, boolean delete) {

        AudioCacheMap nextCache = getCacheMap(fileName);
        if (nextCache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusListener;
            putCacheMap(fileName, cacheMap);
            loadCache(fileName);
        } else {
            nextCache.deleteCallback = deleteCallback;
            nextCache.statusListener = statusListener;

            // Merging requires a different, non-null outgoing map. Items added to the placeholder
            // while the file was loading, such as downloads started meanwhile, are carried over
            // this way.
            if (delete && cacheMap != null && nextCache != cacheMap) {
                nextCache.merge(cacheMap);
            }

            cacheMap = nextCache;
        }
        // Set last, so every earlier step compares against the cache that was current before the
        // switch.
        currentKey = fileName;
    }

    public static AudioCacheMap getCacheMap(String fileName) {

        // Returns null for a null or empty name, before any map has been registered, or for a name
        // with no entry.
        return (fileName != null && fileName.length() > 0 && cacheMaps != null) ? cacheMaps.get(fileName) : null;
    }

    /**
     * Handles AudioCacheLoader results. A plain LOADED adopts the loaded map if it is still the
     * current cache, while a LOADED flagged MERGE_AND_DELETE folds another cache file into the
     * current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bellenex.songs.zahrahits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge flow: for file "b" while "a" is current, b's map takes a's entries,
                    // becomes cacheMap, is registered as "a", b's file is deleted in the
                    // background, "notfound_b" is set, and b's registry entry is removed. Nothing
                    // happens when the file is the current cache itself or has no registered map.
                    if (intent.getBooleanExtra("com.bellenex.songs.zahrahits.extra.MERGE_AND_DELETE", false)) {
                        boolean delete = false;
                        if (! fileName.equals(currentKey)) {
                            AudioCacheMap nextCache = getCacheMap(fileName);
                            if (nextCache != null) {
                                nextCache.deleteCallback = deleteCallback;
                                nextCache.statusListener = statusListener;

                                if (nextCache != cacheMap && cacheMap != null) {
                                    nextCache.merge(cacheMap);
                                }

                                cacheMap = nextCache;
                                // The merged map now answers under currentKey, replacing the old
                                // map in the registry.
                                putCacheMap(currentKey, cacheMap);

                                File sourceFile = getFileStreamPath(fileName);
                                String sourcePath = sourceFile.getAbsolutePath();
                                // The delete result is not used; the not-found flag and the
                                // removal from the registry below happen whether or not the file
                                // is deleted.
                                if (sourceFile.exists()) {
                                    //noinspection Convert2Lambda
                                    new FileDeleteTask(new FileDeleteTask.ResultListener() {
                                        @Override
                                        public void onResult(boolean succeeded) {
                                        }
                                    }).execute(sourcePath);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                delete = true;
                            }
                        }
                        if (delete) {
                            // The merged content has not been written under currentKey yet, so it
                            // is marked changed and the next saveIfChanged stores it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A load that finishes after a switch to another cache is ignored, and
                        // loadingFileName is left set for that name.
                        if (fileName.equals(currentKey)) {
                            // Passing true merges the placeholder map into the loaded one, as
                            // described in switchCache.
                            switchCache(fileName, true);
                            if (fileName.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }

            // Only a cancel for the load in progress is reported and frees the name.
            if ("com.bellenex.songs.zahrahits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.bellenex.songs.zahrahits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.FILENAME");
                // A missing source for a merge is only recorded as not found, with no error
                // broadcast; a missing file for a normal load is reported as an error.
                if (intent.getBooleanExtra("com.bellenex.songs.zahrahits.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.bellenex.songs.zahrahits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.FILENAME");

                // Errors during a merge are dropped silently; a failed normal load is reported and
                // frees the name.
                if (! intent.getBooleanExtra("com.bellenex.songs.zahrahits.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }

        public AudioCacheLoaderReceiver() {
            super();
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads written into a cache file that is not
     * current. The count goes down only for keys still pending, because the DOWNLOADED handler has
     * already removed the pending mark and counted down any URI it found in the current map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean decrementActiveDownloads;

            decrementActiveDownloads = false;

            String action = intent.getAction();
            if ("com.bellenex.songs.zahrahits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.PATH");

                    // Fires the autoplay PendingIntent carried over from the downloader's extras,
                    // ignoring a cancelled one.
                    if (intent.getBooleanExtra("com.bellenex.songs.zahrahits.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bellenex.songs.zahrahits.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED. The pending branch also clears the mark
                    // and counts the download down, while the other branch does not, because the
                    // download was already counted down when DOWNLOADED arrived.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        decrementActiveDownloads = true;
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.bellenex.songs.zahrahits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    decrementActiveDownloads = true;
                }
            } else if ("com.bellenex.songs.zahrahits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    decrementActiveDownloads = true;
                }
            }

            // The same clamp-to-zero, save and stop-foreground step that FileDownloaderReceiver
            // uses.
            if (decrementActiveDownloads) {
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }

        public AudioCacheUpdaterReceiver() {
            super();
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Built once and reused, so every later use edits the same builder. startDownload resets the
     * content text to empty, and PROGRESS sets the file name and progress on it. The channel id
     * "audio_cache" matches the channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the download is queued, already pending, or already cached with its file
     * present. Returns false for a null map, an empty or null URI, or no network. Any increment
     * made here is either undone before returning or counted down by a later terminal broadcast.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A second request for a pending URI returns before the notification step, so it never
        // adds to activeDownloads.
        if (isPending(fromUri)) {
            return true;
        }

        // Runs before any check so that a start through startForegroundService is always followed
        // by startForeground, as Android O and later require. It also increments activeDownloads,
        // which the terminal broadcasts later count back down, or the returns below that hand
        // nothing to the downloader.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
            hideForegroundNotification();
            return false;
        }

        // A stored item whose file has gone missing does not return here; it falls through and is
        // downloaded again.
        if (! overwrite && cacheMap.isStored(fromUri)) {
            String toPath = cacheMap.getPath(fromUri);
            if (new File(toPath).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                hideForegroundNotification();
                return true;
            }
        }

        // The network check comes after the cache check, so a cached item is still served when the
        // device is offline.
        if (NetworkChecker.isAvailable()) {
            cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

            // Creates the cache directory if it does not exist yet, and assigns the item's file
            // name before getPath is read for TO_PATH.
            new File(cacheMap.getDirectory()).mkdirs();
            String convertedName = cacheMap.createFileName(fromUri);
            cacheMap.setFileName(fromUri, convertedName);

            Intent i = new Intent(this, FileDownloader.class);
            i.putExtra("com.bellenex.songs.zahrahits.extra.FROM_URI", fromUri);
            i.putExtra("com.bellenex.songs.zahrahits.extra.TO_PATH", cacheMap.getPath(fromUri));
            i.putExtra("com.bellenex.songs.zahrahits.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra("com.bellenex.songs.zahrahits.extra.AUTOPLAY", autoplay);
            // Tags the request with the current cache name; FileDownloaderReceiver compares this
            // tag with currentKey to decide which cache the result belongs to.
            i.putExtra("com.bellenex.songs.zahrahits.extra.AUDIO_CACHE_FILENAME", currentKey);
            i.putExtra("com.bellenex.songs.zahrahits.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                i.putExtra("com.bellenex.songs.zahrahits.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader is always told not to overwrite, whatever the overwrite argument is;
            // that argument only decides whether the cached-copy check above is skipped.
            i.putExtra("com.bellenex.songs.zahrahits.extra.OVERWRITE", false);

            // The downloader is told not to accept a text/html response for an audio request.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            i.putStringArrayListExtra("com.bellenex.songs.zahrahits.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // Started with plain startService, not as a foreground service. The URI is marked
            // pending right after, so a repeat request returns early.
            startService(i);

            addPendingDownload(fromUri);
            return true;
        }

        hideForegroundNotification();
        return false;
    }

    /**
     * Returns an empty string rather than null when no map is set.
     */
    public final String getCacheDirectory() {

        return cacheMap != null ?  cacheMap.getDirectory() : "";
    }

    /**
     * Every action returns START_NOT_STICKY, so the system does not restart the service with a
     * null intent after killing it. The START action only brings the service up.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ("com.bellenex.songs.zahrahits.AudioCache.action.START".equals(action)) {
            return START_NOT_STICKY;
        }
        if ("com.bellenex.songs.zahrahits.AudioCache.action.SAVE_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.FILENAME");
            // A missing or empty file name falls back to the current cache, when there is one.
            if ((fileName == null || fileName.length() == 0) && currentKey != null && currentKey.length() > 0) {
                fileName = currentKey;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless something changed since the
            // last confirmed save.
            boolean conditional = intent.getBooleanExtra("com.bellenex.songs.zahrahits.extra.ONLY_IF_CHANGED", false);
            if (! conditional || isChangedSinceSave()) {
                startSave(fileName);
            }
        } else if ("com.bellenex.songs.zahrahits.AudioCache.action.LOAD_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentKey != null && currentKey.length() > 0) {
                fileName = currentKey;
            }
            loadCache(fileName);
        } else if ("com.bellenex.songs.zahrahits.AudioCache.action.SET_ITEM".equals(action)) {
        } else if ("com.bellenex.songs.zahrahits.AudioCache.action.DOWNLOAD".equals(action)) {
            String fromUri = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bellenex.songs.zahrahits.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bellenex.songs.zahrahits.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bellenex.songs.zahrahits.extra.AUTOPLAY_INTENT");
            // The boolean result of startDownload is not reported back to the caller of the
            // intent.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if ("com.bellenex.songs.zahrahits.AudioCache.action.DELETE".equals(action)) {
            String fromUri = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    public final boolean requestDownload(String suppliedKey) {

        // A plain request that does not overwrite and does not autoplay.
        return startDownload(suppliedKey, false, false, null);
    }

    /**
     * Returns false unless the network is available and the item is stored. For a stored item the
     * stored flag is cleared and its status is set to READY; when the file exists, this happens
     * only after a background delete succeeds.
     */
    public final boolean deleteItem(String fromUri) {
        boolean result = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable()) {
            result = cacheMap.isStored(fromUri);

            if (result) {
                final String path = cacheMap.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    final String key = fromUri;
                    // Deletion runs in FileDeleteTask. On success the map update and the DELETED
                    // broadcast happen in the result callback, and on failure only an error
                    // message is sent.
                    if (new File(path).exists()) {
                        //noinspection Convert2Lambda
                        new FileDeleteTask(new FileDeleteTask.ResultListener() {
                            @Override
                            public void onResult(boolean succeeded) {
                                if (succeeded) {
                                    cacheMap.setStored(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);

                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone, so only the map is updated, and no DELETED
                        // broadcast is sent.
                        cacheMap.setStored(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                // True for any stored item, even if its path was empty and nothing was changed.
                result = true;
            }
        }
        return result;
    }

    public final CacheItem getCacheItem(String fromUri) {

        // Falls back to CacheItem.empty() when no map is set.
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {

        return cacheMap != null && cacheMap.hasItem(fromUri);
    }

    public final boolean isItemStored(String fromUri) {

        return cacheMap != null && cacheMap.isStored(fromUri);
    }

    public final String getItemPath(String fromUri) {

        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    public final String getItemName(String fromUri) {

        return cacheMap != null ? cacheMap.getName(fromUri) : "";
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final void setItemStored(String fromUri, boolean stored) {
        if (cacheMap != null) {
            cacheMap.setStored(fromUri, stored);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind gets a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the broadcast manager before anything can broadcast, sets the cache directory,
     * creates the notification channel, makes sure a usable map exists, and registers the four
     * receivers with their action filters.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Sets the static directory field on the AudioCacheMap class, not on cacheMap, so the same
        // audio folder inside the app cache directory is shared by all maps.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. This one is low importance,
        // hidden on the lock screen and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The map built by the field initializer is kept unless it is null or the shared EMPTY
        // map, and the status listener is attached here because the initializer could not attach
        // it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Changes are tracked and broadcast only after this listener is attached.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.bellenex.songs.zahrahits.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bellenex.songs.zahrahits.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bellenex.songs.zahrahits.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bellenex.songs.zahrahits.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bellenex.songs.zahrahits.FileDownloader.broadcast.ERROR");
            // The broadcasts sent by the helpers must carry CATEGORY_DEFAULT, since the filter
            // requires it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.bellenex.songs.zahrahits.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bellenex.songs.zahrahits.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bellenex.songs.zahrahits.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A new receiver starts with no save in progress.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.bellenex.songs.zahrahits.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bellenex.songs.zahrahits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bellenex.songs.zahrahits.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bellenex.songs.zahrahits.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.bellenex.songs.zahrahits.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bellenex.songs.zahrahits.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bellenex.songs.zahrahits.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    /**
     * Returning true makes the system call onRebind, instead of onBind, when clients bind again.
     */
    @SuppressWarnings("SameReturnValue")
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters all four receivers first, so no helper result reaches the service after it is
     * torn down.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap is still set, because startSave passes cacheMap and a null map
        // starts no save. The SAVED result will not be handled, since the saver receiver has
        // already been unregistered.
        saveIfChanged();

        // The map may stay in the static registry, so its listener and delete callback are cleared
        // so that it no longer calls into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
}
