/*
 * Loads a saved cache map on IntentService's worker thread, one request at a time in arrival
 * order, and reports the outcome by local broadcast. The request names the file with FILENAME, and
 * its MERGE_AND_DELETE flag is only copied into the answer for the receiver to act on.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME into a new map and registers it under that name in
 * AudioCacheService before it broadcasts LOADED, so the service finds it there. A missing file
 * gives FILE_NOT_FOUND, any other failure ERROR. Every answer echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Receivers tell the outcomes apart by these actions and match an answer to its request by
     * FILENAME.
     */
    static final String BROADCAST_LOADED = "com.example.songbook.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.example.songbook.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.example.songbook.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.example.songbook.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.example.songbook.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // A null intent gets no answer at all.
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            // The service attaches its own listeners to the map it adopts.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        // An intent carrying a category matches only filters that list it, so receivers must add
        // CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // False when the request did not set it.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
