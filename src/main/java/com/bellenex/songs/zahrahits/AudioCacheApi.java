/*
 * Each item is addressed by its URI string; setItemProgressStatus sets progress and status in one
 * call, and the other setters each change a single field.
 */
package com.bellenex.songs.zahrahits;

/**
 * What a client bound to AudioCacheService may ask of the cache.
 */
interface AudioCacheApi {
    /**
     * Receives an item's key together with its new status.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean requestDownload(String suppliedKey);

    boolean deleteItem(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isItemStored(String fromUri);

    String getItemPath(String fromUri);

    String getItemName(String fromUri);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemProgress(String fromUri, int progress);

    void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status);

    void setItemStored(String fromUri, boolean stored);

    String getCacheDirectory();
}
