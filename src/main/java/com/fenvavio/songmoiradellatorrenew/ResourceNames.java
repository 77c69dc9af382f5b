/*
 * Finds the app's display name: from the label resource when the manifest names one, otherwise
 * from the label text that the package manager loads.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.content.Context;

/**
 * Looks up the app's name.
 */
public final class ResourceNames {

    private ResourceNames() {
    }

    /**
     * The resource id of the app's label, or 0 when the manifest gives the label as text.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * appNameResId is what getAppNameResId returned. A value of 0 or below falls back to
     * loadLabel, which also covers a label given as text.
     */
    public static String getAppName(Context context, int appNameResId) {
        if (appNameResId > 0) {
            return context.getString(appNameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
