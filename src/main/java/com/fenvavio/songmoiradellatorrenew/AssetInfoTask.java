/*
 * Reads the tags of one asset. doInBackground points a MediaMetadataRetriever at the asset's byte
 * range, closes the descriptor and hands the retriever to readTags. onPostExecute gives the result
 * to the listener passed in at construction.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened with AssetManager.openFd, and closes the descriptor.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final MediaMetadataListener listener;

    public AssetInfoTask(MediaMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used; any others passed are neither read nor closed.
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an openFd descriptor points into the
            // packaged file, and the asset is only a range inside it.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            // Not a media file the platform can read.
            release(retriever);
            return null;
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // A null result from an unreadable asset is passed on as well.
        listener.onReceivedMetadata(trackInfo);
    }
}
