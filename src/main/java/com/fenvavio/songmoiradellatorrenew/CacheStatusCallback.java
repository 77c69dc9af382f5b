package com.fenvavio.songmoiradellatorrenew;

/**
 * Told each time an item of an AudioCacheMap changes status.
 */
public interface CacheStatusCallback {
    void onStatusChanged(String fromUri, CacheItem.CacheItemStatus status);
}
