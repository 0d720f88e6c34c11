/*
 * Saves one registered cache map per request, handling requests one after another on the
 * IntentService worker thread. It writes only a map that AudioCacheService already holds, so a
 * file name with no registered map is reported as ERROR and the file is left untouched. The
 * foreground notification is posted in onCreate, before any intent is handled.
 */
package com.bellenex.songs.zahrahits;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService.getCacheMap(FILENAME) gives to the private file of
 * that name, then broadcasts AudioCacheSaver.broadcast.SAVED, or ERROR, with the FILENAME extra.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground promptly.
     */
    static void showForegroundNotification(Service service) {
        // Uses the audio_cache notification channel, which must already exist on API 26 and later
        // for the notification to post.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // Starts as ERROR so that both a missing map and a failed write report it; only a finished
        // write sets SAVED.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.write(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // putExtras copies every extra of the request, so listeners can match the reply by
        // FILENAME.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.bellenex.songs.zahrahits.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
