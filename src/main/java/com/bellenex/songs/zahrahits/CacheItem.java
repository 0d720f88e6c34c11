package com.bellenex.songs.zahrahits;

/**
 * One cached URI: the name of its file in the cache directory, whether that file is stored, and
 * the status and progress of its download.
 */
final class CacheItem {
    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    boolean stored;
    Status status = Status.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
