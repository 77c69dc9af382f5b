package com.fenvavio.songmoiradellatorrenew;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: no ads are loaded, and the ad
 * container is hidden so that no empty strip shows.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adContainer) {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * With no ad service there is no ad to refresh.
     */
    public static void refreshAds() {
    }
}
