package android.support.v4.view;

import android.view.MenuItem;

import com.fenvavio.songmoiradellatorrenew.R;

/**
 * Stand-in for the support library's MenuItemCompat under the name ProGuard gave it: b starts
 * the refresh item's spinner by giving it a progress bar as its action view, a stops it.
 */
public final class g {

    private g() {
    }

    public static MenuItem b(MenuItem item) {
        return item.setActionView(R.layout.refresh_progress);
    }

    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }
}
