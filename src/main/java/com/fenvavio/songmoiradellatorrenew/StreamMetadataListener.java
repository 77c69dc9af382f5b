package com.fenvavio.songmoiradellatorrenew;

/**
 * Receives the result of a LiveStreamInfoTask on the main thread.
 */
public interface StreamMetadataListener {

    /**
     * Called once per lookup with the url given to the task. metadata is StreamMetadata.empty()
     * when the station could not be read.
     */
    void onReceivedStreamMetadata(String url, StreamMetadata metadata);

    /**
     * Called before onReceivedStreamMetadata when the lookup failed. code is the HTTP status, or
     * LiveStreamInfoTask.NOT_HTTP (-1), IO_ERROR (-2) or BAD_HTML (-3).
     */
    default void onError(String url, int code) {
    }
}
