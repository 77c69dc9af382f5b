/*
 * Ties one AudioItem to a stream-metadata request. On success it hands the activity, that item and
 * the metadata to Audio436194.showTrackInfo; the url argument is not passed on.
 */
package com.fenvavio.songmoiradellatorrenew;

/**
 * Forwards stream metadata for one item to the activity; on error it may keep the stream's URI.
 */
final class Audio436194_StreamInfoListener
        implements StreamMetadataListener {


    Audio436194_StreamInfoListener(final Audio436194 audio, final AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onReceivedStreamMetadata(final String url, final StreamMetadata metadata) {
        Audio436194.showTrackInfo(this.outer, this.item, metadata);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only BAD_HTML and NOT_HTTP store the URI; all other errors are ignored.
        if ((code == LiveStreamInfoTask.BAD_HTML) || (code == LiveStreamInfoTask.NOT_HTTP)) {
            // Each qualifying error overwrites the previous one, so the field holds the URI of the
            // most recent one.
            this.outer.lastBadHtml = url;
        }
    }

    /**
     * The activity that receives the metadata and the failing URI.
     */
    private final Audio436194 outer;
    private final AudioItem item;

}
