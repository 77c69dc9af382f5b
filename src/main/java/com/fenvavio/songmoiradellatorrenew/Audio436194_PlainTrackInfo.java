/*
 * A Runnable that takes the outer Audio436194 and one item, writes the activity's track-info
 * fields directly and opens dialog 2. Because it calls showDialog, it belongs on the activity's UI
 * thread.
 */
package com.fenvavio.songmoiradellatorrenew;

/**
 * Shows the track-info dialog using only the item's title and description, with every other field
 * blank.
 */
final class Audio436194_PlainTrackInfo
        implements Runnable {


    Audio436194_PlainTrackInfo(final Audio436194 audio, final AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed first, so it is gone before dialog 2 opens.
        this.outer.removeDialog(3);
        // Unlike the loaded-info callback, showTimeDisplay runs here before the fields are filled.
        Audio436194.clearTrackInfo(this.outer);
        Audio436194.showTimeDisplay(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio436194.resetTrackInfoScroll(this.outer);
        // Set before showDialog(2), so the flag is already true while dialog 2 is being shown.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    /**
     * The activity whose fields and dialogs this writes.
     */
    private final Audio436194 outer;
    /**
     * The only source of the title and the description.
     */
    private final AudioItem item;

}
