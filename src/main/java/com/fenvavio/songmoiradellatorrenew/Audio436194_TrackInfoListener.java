/*
 * A MediaMetadataListener bound to one item. When metadata arrives it resets the activity's
 * track-info fields and fills them from the item and the optional TrackInfo.
 */
package com.fenvavio.songmoiradellatorrenew;

/**
 * Runs when track info arrives: closes dialog 3, fills the track-info fields and shows dialog 2.
 */
final class Audio436194_TrackInfoListener
        implements MediaMetadataListener {


    Audio436194_TrackInfoListener(final Audio436194 audio, final AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onReceivedMetadata(final TrackInfo track) {
        this.outer.removeDialog(3);
        // Cleared first, so no value from an earlier track survives.
        Audio436194.clearTrackInfo(this.outer);
        // The title always comes from the item, even when a TrackInfo arrives.
        this.outer.trackInfoTitle = this.item.title;
        // A null track still opens the dialog, with artist, album and year blank.
        if (track != null) {
            this.outer.trackInfoArtist = track.artist;
            this.outer.trackInfoAlbum = track.album;
            this.outer.trackInfoYear = track.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio436194.resetTrackInfoScroll(this.outer);
        // The flag is set before showTimeDisplay and showDialog(2) run.
        this.outer.showingTrackInfo = true;
        Audio436194.showTimeDisplay(this.outer);
        this.outer.showDialog(2);
    }

    /**
     * The activity whose fields are filled; item supplies the title and the description.
     */
    private final Audio436194 outer;
    private final AudioItem item;
}
