/*
 * Gives the audio screens their player type, which is fixed at STREAM whatever context is passed.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.content.Context;

/**
 * Player settings read by the audio screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * There is no other player type to choose, so every screen streams.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
