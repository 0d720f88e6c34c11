/*
 * Registers itself with LocalBroadcastManager for the manager's three result broadcasts, then
 * starts the load. onReceive ignores broadcasts for other files and unregisters on the first one
 * it can classify, so the callback fires once. The playlist itself is not carried by the
 * broadcast; it is taken from Audio572891_PlaylistManager.getCurrentPlaylist. Each instance is
 * meant for a single load call.
 */
package com.bellenex.songs.zahrahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Loads a playlist file through Audio572891_PlaylistManager and reports the result once:
 * onStatus with 1 when loaded, or with -1 not found, -2 stale, -3 error or -4 cancelled; then
 * onLoaded with the loaded playlist, or null after a failure.
 */
final class PlaylistDataLoader extends BroadcastReceiver {
    interface PlaylistCallback {
        void onLoaded(Playlist result);

        void onStatus(String filename, int status);
    }

    private final Context context;
    private final String fileName;
    /**
     * Set in load before the receiver is registered, so onReceive always has a callback to call.
     */
    private PlaylistCallback callback;

    PlaylistDataLoader(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    void load(PlaylistCallback callback) {
        this.callback = callback;
        String prefix = Audio572891_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before startService so that no reply can arrive before the receiver exists.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        context.startService(Audio572891_PlaylistManager.createLoadIntent(context, fileName));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Loads of other files share these actions, so the file name extra picks out this load's
        // replies.
        if (!fileName.equals(intent.getStringExtra(Audio572891_PlaylistManager.EXTRA_FILENAME)))
            return;
        String status = intent.getStringExtra(Audio572891_PlaylistManager.EXTRA_STATUS);
        int code;
        // PLAYLIST_LOADED maps to 1 whatever its status; the other two actions are told apart by
        // the STATUS extra.
        if (intent.getAction().endsWith(".PLAYLIST_LOADED"))
            code = 1;
        else if (PlaylistStatus.NOT_FOUND.name().equals(status))
            code = -1;
        else if (PlaylistStatus.STALE.name().equals(status))
            code = -2;
        else if (PlaylistStatus.ERROR_LOADING.name().equals(status))
            code = -3;
        else if (PlaylistStatus.CANCELLED_LOADING.name().equals(status))
            code = -4;
        else
            return; // the error of another task on the same file
        // Unregistered before the callbacks run, so a callback can start another load without this
        // receiver firing again.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        callback.onStatus(fileName, code);
        // On success the playlist is read from the manager's current playlist, not from the
        // broadcast.
        callback.onLoaded((code > 0) ? Audio572891_PlaylistManager.getCurrentPlaylist() : null);
    }
}
