/*
 * Handles one request at a time on the IntentService worker thread, so the network and file work
 * stays off the main thread. onHandleIntent reads the item, folder and type. setSound picks the
 * target folder and name, openTrack picks the source stream and copy writes the file. setSound
 * then finds or inserts the media store row and sets it as the default. Any IOException or
 * RuntimeException on that path turns into the ERROR broadcast, and both broadcasts echo the
 * requested type back.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * IntentService that sets a track as the ringtone, notification sound or alarm. It copies the
 * track (an asset, a file or a remote audio file) into the public Ringtones, Notifications or
 * Alarms folder, registers the copy with the media store and makes it the default sound of that
 * type. The outcome is a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM =
            "com.fenvavio.songmoiradellatorrenew.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER =
            "com.fenvavio.songmoiradellatorrenew.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE =
            "com.fenvavio.songmoiradellatorrenew.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET =
            "com.fenvavio.songmoiradellatorrenew.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR =
            "com.fenvavio.songmoiradellatorrenew.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        // -1 when the extra is missing. That matches none of the three types, so setSound returns
        // false and ERROR is sent, still carrying -1.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        boolean success;
        // RuntimeException is caught too, for example a SecurityException from writing the default
        // sound, so every failure still ends in a broadcast.
        try {
            final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // A missing item gives false without ever reaching setSound.
            success = item != null && setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
        }
        catch (IOException | RuntimeException e) {
            success = false;
        }
        // Receivers' IntentFilters must list CATEGORY_DEFAULT, because an intent only matches
        // filters that contain all of its categories.
        final Intent result = new Intent(success ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies item into the public folder of type (RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM) and makes the copy the default of that type. Returns false
     * for any other type, or when the media store does not take the copy.
     */
    private boolean setSound(final AudioItem item, final String folder, final int type) throws IOException {
        final String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        // The copy is named after the last segment of the uri, which keeps its extension.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = item.title;
        }
        // The result of mkdirs is not checked. If the folder cannot be made, FileOutputStream
        // throws an IOException and the caller sends ERROR.
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // A file of the same name is overwritten, which is why the media store lookup below reuses
        // its row.
        final File file = new File(dir, name);
        copy(openTrack(item, folder), file);

        final String path = file.getAbsolutePath();
        // Guessed from the name's extension alone, without reading the file.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        if (mimeType == null) {
            mimeType = "audio/*";
        }
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Exactly one of the three flags is true, marking the row as a sound of only the chosen
        // kind, and IS_MUSIC marks it as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The copy is on external storage. A file copied before keeps its media store row, which is
        // updated instead of repeated.
        final ContentResolver resolver = getContentResolver();
        final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri = null;
        // Matches on the exact absolute path, the same DATA value that is written below.
        final Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                }
            }
            finally {
                cursor.close();
            }
        }
        if (uri != null) {
            resolver.update(uri, values, null, null);
        }
        else {
            uri = resolver.insert(table, values);
        }
        // insert may return null, and the default is then left unchanged while ERROR is sent.
        if (uri == null) {
            return false;
        }
        // The default is set to the media store content uri, not the file path.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Opens the track: an asset under the playlist folder (folder "audio" and uri "a.mp3" open
     * "audio/a.mp3"; a null or empty folder leaves the uri unchanged), a remote audio file over
     * HTTP, or else a content uri, a file uri or a plain path.
     */
    private InputStream openTrack(final AudioItem item, final String folder) throws IOException {
        // Asset is checked first, then web url; only after both does the uri's scheme decide.
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        if (item.isWebUrl()) {
            return new URL(item.uri).openConnection().getInputStream();
        }
        final Uri uri = Uri.parse(item.uri);
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return getContentResolver().openInputStream(uri);
        }
        return new FileInputStream(ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? uri.getPath() : item.uri);
    }

    /**
     * Takes ownership of in: the outer finally closes it even when the output file cannot be
     * created, and the output is closed before the input.
     */
    private static void copy(final InputStream in, final File file) throws IOException {
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                // read returns how many bytes it filled, possibly fewer than 8192, and only that
                // many are written; -1 marks the end.
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
    }
}
