/*
 * Holds one immutable snapshot of a station's status, with a single shared all-zero instance
 * standing for a failed read.
 */
package com.fenvavio.songmoiradellatorrenew;

/**
 * The status a SHOUTcast-style station reports for its stream on its /7.html page.
 */
public class StreamMetadata {

    /**
     * All zeros with a "" title, so its streamStatus reads as down.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /** 0 when the stream is down; any other value means it is up. */
    public final int streamStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    /**
     * The argument order differs from the field order, with currentListeners first and
     * streamStatus second, so callers must pass the ints by position with care: swapped ints still
     * compile.
     */
    public StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", which is what lets getSongTitle promise never to return
        // null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one instance delivered when the station could not be read. Callers compare with it by
     * reference.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title being streamed; never null, "" when the station names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
