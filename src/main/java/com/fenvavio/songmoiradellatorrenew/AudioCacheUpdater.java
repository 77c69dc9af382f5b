/*
 * Handles SET_DOWNLOADED requests one at a time on the IntentService worker thread. Each request
 * picks a cache map for the named file, writes the key's new entry and saves the map to that file.
 * It then answers with a local broadcast. Any IOException from loading or saving turns the answer
 * into ERROR.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY is marked cached
 * and DOWNLOADED at PATH in the map registered for AUDIO_CACHE_FILENAME, else in the map read
 * from that file, else in a new one, and the map is saved. SAVED or ERROR echoes every extra of
 * the request, AUTOPLAY and AUTOPLAY_INTENT among them. It is started with
 * startForegroundService, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.example.songbook.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.example.songbook.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.example.songbook.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.songbook.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.example.songbook.extra.KEY";
    static final String EXTRA_PATH = "com.example.songbook.extra.PATH";

    /**
     * The name labels the worker thread that IntentService creates to run onHandleIntent.
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start before the request is queued, so the service goes to the foreground
        // promptly, as a service begun with startForegroundService must.
        AudioCacheSaver.startSavingForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        // Starts as ERROR so that any exit through the catch reports failure; it becomes SAVED
        // only after save has returned.
        String action = BROADCAST_ERROR;
        try {
            // A registered map is updated itself, or a later save of it would undo this change.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // All three changes stay in memory until save writes the whole map out to filename.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setCacheFlag(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            map.save(this, filename);
            action = BROADCAST_SAVED;
        } catch (IOException e) {
            // Reported as ERROR below
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The answer carries every extra of the request, so a listener gets KEY and PATH back and
        // can match the answer to its own request.
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // Removes the notification once the queue has drained and the service ends.
        stopForeground(true);
        super.onDestroy();
    }
}
