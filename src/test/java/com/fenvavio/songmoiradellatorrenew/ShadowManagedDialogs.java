/*
 * Replaces Robolectric's ShadowActivity handling of managed dialogs with calls straight into
 * Activity's own code. Each overridden method forwards through a reflector to the real method on
 * realActivity.
 */
package com.fenvavio.songmoiradellatorrenew;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as Android runs them (Activity's own showDialog, dismissDialog and removeDialog): each
 * showDialog prepares the dialog again, and they are saved and restored with the activity's state.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    @ForType(Activity.class)
    interface ActivityDirect {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void dismissDialog(int id);

        @Direct void removeDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDirect.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
        // The one-argument form goes through the two-argument one, so both reach the real code by
        // the same path.
        showDialog(id, null);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityDirect.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityDirect.class, realActivity).removeDialog(id);
    }
}
