package com.bellenex.songs.zahrahits;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one audio cache by URI, eldest first. Past maxItems the eldest item is dropped and
 * its stored file deleted, which deleteCallback is told of. AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater write and read a map as a private file.
 */
public final class AudioCacheMap {
    interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * The folder of the cached files. Maps are made before a Context is at hand, so
     * AudioCacheService.onCreate sets it.
     */
    static String directory = "";

    public AudioCacheApi.StatusListener statusListener;
    public DeleteCallback deleteCallback;
    private final int maxItems;
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            boolean remove = size() > maxItems;
            String path = getPath(eldest.getKey());
            if (remove && eldest.getValue().stored && !path.isEmpty()) {
                boolean deleted = new File(path).delete();
                if (deleteCallback != null)
                    deleteCallback.onDeleteResult(eldest.getKey(), path, deleted);
            }
            return remove;
        }
    };

    AudioCacheMap(int maxItems, DeleteCallback deleteCallback) {
        this.maxItems = maxItems;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Reads the private file of that name into a new map. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.stored = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }

    synchronized void write(Context context, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().fileName);
                out.writeBoolean(entry.getValue().stored);
                out.writeUTF(entry.getValue().status.name());
                out.writeInt(entry.getValue().progress);
            }
        }
    }

    /**
     * The item of that key, added when missing.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isStored(String key) {
        return getItem(key).stored;
    }

    /**
     * The directory and the file name, or "" for an item with no file.
     */
    String getPath(String key) {
        String name = getName(key);
        return name.isEmpty() ? "" : new File(directory, name).getPath();
    }

    String getName(String key) {
        return getItem(key).fileName;
    }

    String getDirectory() {
        return directory;
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized void setStored(String key, boolean stored) {
        item(key).stored = stored;
    }

    synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /**
     * A file name that no other download has, keeping the URI's extension.
     */
    String createFileName(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return UUID.randomUUID() + (extension.isEmpty() ? "" : "." + extension);
    }

    /**
     * Folds the other map's entries into this one; where both hold a key, the other's item wins.
     */
    synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }
}
