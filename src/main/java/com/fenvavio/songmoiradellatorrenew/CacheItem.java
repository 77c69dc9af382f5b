/*
 * Plain mutable record of one cache entry, whose defaults are NONE, not cached, "" and 0.
 */
package com.fenvavio.songmoiradellatorrenew;

/**
 * One entry of the audio cache: its download or play status, whether its file is cached, the
 * absolute path of that file ("" when none) and the saved play position.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheItemStatus status = CacheItemStatus.NONE;
    public boolean isLruCached;
    public String fileName = "";
    /**
     * Play position in ms; the player reads it back as the start offset when the track resumes,
     * and 0 starts from the beginning.
     */
    public int progress;

    public CacheItem() {
    }

    /**
     * Field-by-field copy; fileName is an immutable String, so sharing the reference is enough.
     */
    CacheItem(CacheItem other) {
        status = other.status;
        isLruCached = other.isLruCached;
        fileName = other.fileName;
        progress = other.progress;
    }

    /**
     * The item of a URI the cache does not know.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
