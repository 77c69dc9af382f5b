package com.fenvavio.songmoiradellatorrenew;

/**
 * Receives the result of an AssetInfoTask or a FileInfoTask on the main thread.
 */
public interface MediaMetadataListener {

    /** Called once per lookup; trackInfo is null when the file has no tags or can't be read. */
    void onReceivedMetadata(TrackInfo trackInfo);
}
