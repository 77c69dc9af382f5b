/*
 * Base AsyncTask for the track-info lookups, with two shared helpers. readTags turns a prepared
 * MediaMetadataRetriever into a TrackInfo and always frees it. release frees a retriever and
 * swallows the IOException its release can throw.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup run off the main thread. The screens hold the running one so that the
 * progress dialog's cancel, or the screen's end, can stop it with cancel(true); a cancelled task
 * never calls its listener.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads title, artist, album and year from a retriever whose data source is set, and releases
     * it. Returns null when the file has none of them.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A file with only one of the four, say a year, still yields a TrackInfo, with the
            // other three left null.
            if (title == null && artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(title, artist, album, year);
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Swallowed so that release can be called in finally blocks and on error paths without
            // throwing.
            e.printStackTrace();
        }
    }
}
