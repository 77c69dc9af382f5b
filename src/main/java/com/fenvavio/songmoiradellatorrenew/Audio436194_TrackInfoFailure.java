/*
 * A Runnable for the failure path of a track-info request on Audio436194; it only touches dialog 3
 * and a toast.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio436194_TrackInfoFailure
        implements Runnable {


    Audio436194_TrackInfoFailure(final Audio436194 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * The activity that owns dialog 3 and provides the context for the toast.
     */
    private final Audio436194 outer;

}
