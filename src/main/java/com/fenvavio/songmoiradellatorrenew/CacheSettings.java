/*
 * Answers two questions from the external storage mount state: may cached audio be used, and may
 * queued downloads start. Each call reads the state again, so an unmount or a read-only remount
 * shows up at once. A read-only mount allows playback from the cache but no new downloads.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.os.Environment;

/**
 * Whether the audio cache can be used, read from the state of the external storage that holds the
 * cached files. Needs no Context and may be called from any thread.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Cached files count while the storage can be read, even when mounted read-only.
     */
    public static boolean isCacheEnabled() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Queued downloads are started only while the storage can be written.
     */
    public static boolean isAutoDownloadEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
