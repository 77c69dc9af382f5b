/*
 * Saves a cache map in the background. onStartCommand first puts the service in the foreground on
 * the main thread, and IntentService then queues the intent for onHandleIntent. onHandleIntent
 * looks the map up in AudioCacheService by file name, writes it and broadcasts the outcome
 * locally. When the queue is empty the service stops, and onDestroy removes the notification.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME in AudioCacheService to that private file, and
 * answers with SAVED or ERROR. It is started with startForegroundService, so it shows a
 * notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Receivers match an answer to its request by FILENAME.
     */
    static final String BROADCAST_SAVED = "com.example.songbook.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.example.songbook.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.example.songbook.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the intent is queued, so the startForegroundService deadline
        // is met even while an earlier save is still running.
        startSavingForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * startForegroundService requires startForeground promptly, so the saver and the updater call
     * this on the main thread. Each passes its own id, which keeps the downloads notification of
     * AudioCacheService.
     */
    static void startSavingForeground(Service service, int notificationId) {
        // The notification is ongoing, so it cannot be swiped away while the save runs; it is
        // posted on the "audio_cache" channel.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // A null intent gets no answer.
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default, covering both an unregistered file name and a failed write.
        String action = BROADCAST_ERROR;
        // Null when no map is registered under this name, and then nothing is written.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                // save writes a snapshot, so changes made during the write are not in the file.
                map.save(this, filename);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // Reported as ERROR below
            }
        }
        Intent result = new Intent(action);
        // Receivers' filters must include CATEGORY_DEFAULT for this intent to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // True removes the notification as well as leaving the foreground state.
        stopForeground(true);
        super.onDestroy();
    }
}
