/*
 * A single listener method that names the changed item by the uri it was fetched from, together
 * with its new status.
 */
package com.fenvavio.songmoiradellatorrenew;

/**
 * Told each time an item of an AudioCacheMap changes status, and with its status when its saved
 * position changes.
 */
public interface CacheStatusCallback {
    void onStatusChanged(String fromUri, CacheItem.CacheItemStatus status);
}
