package com.bellenex.songs.zahrahits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Finishes a download made for a cache file other than the current one: marks KEY as stored at
 * PATH in the map of AUDIO_CACHE_FILENAME (the registered one, or else read from its file) and
 * saves that file. Broadcasts AudioCacheUpdater.broadcast.SAVED, or ERROR, with the extras it was
 * started with (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.bellenex.songs.zahrahits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null)
                cacheMap = AudioCacheMap.read(this, fileName);
            cacheMap.setFileName(key, new File(intent.getStringExtra("com.bellenex.songs.zahrahits.extra.PATH")).getName());
            cacheMap.setStored(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.write(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.bellenex.songs.zahrahits.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
