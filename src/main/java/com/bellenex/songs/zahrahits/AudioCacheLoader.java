package com.bellenex.songs.zahrahits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new cache map and registers it under that name, then
 * broadcasts AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR with the extras it was
 * started with (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.bellenex.songs.zahrahits.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.bellenex.songs.zahrahits.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
