/*
 * Opens the given uri in a MediaMetadataRetriever on a background thread, reads its tags through
 * MetadataTask.readTags, and hands the result, which may be null, to the listener on the main
 * thread.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its uri: an http(s) URL, a file: URI or a path.
 */
public class FileInfoTask extends MetadataTask<String, TrackInfo> {

    private final MediaMetadataListener listener;

    public FileInfoTask(MediaMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // http(s) sources go through the overload that takes request headers, here an
                // empty map.
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else if (uri.startsWith("file:")) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            }
            else {
                retriever.setDataSource(uri);
            }
        } catch (RuntimeException e) {
            // Missing, unreachable or not a media file the platform can read.
            release(retriever);
            // readTags is not reached on this path, so the retriever is released here.
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onReceivedMetadata(trackInfo);
    }
}
