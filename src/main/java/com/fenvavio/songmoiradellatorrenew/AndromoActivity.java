/*
 * Base activity that puts every screen through the same start-up. onCreate has the subclass set
 * its layout, then turns the action bar's Up arrow on or off, or hides the bar. onPostCreate reads
 * colours from the theme, may tint the status bar, reports the colours through
 * onToolbarSwatchReady and schedules onDelayedAdLoad on a Handler. onDestroy cancels that pending
 * call. Up goes through onOptionsItemSelected, which uses ActivityHelper.findParent to pick the
 * first declared parent activity; the nested helper answers isParentReachable once per helper
 * instance.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the subclass's setContentView(),
 * shows Up in the action bar when a parent screen can be reached, hands the action bar's colours
 * to onToolbarSwatchReady once the subclass's onCreate has run, and calls onDelayedAdLoad a
 * little after start-up.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Counted from onPostCreate, so onDelayedAdLoad runs one second after the screen is set up.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * A Handler built without a Looper uses the thread that constructs the activity, which is the
     * main thread, so the delayed call runs there too.
     */
    private final Handler adHandler = new Handler();
    /**
     * Kept in a field so onDestroy can remove this same Runnable from the handler's queue.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Read only when the action bar is enabled, to decide whether onCreate shows the Up arrow.
     */
    protected abstract boolean isParentReachable();

    /**
     * Fully qualified class names, which ActivityHelper.findParent tries in order; null means
     * there is no parent.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True makes Up only finish this screen, without starting any parent.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void setContentView();

    /**
     * Gates only the status bar tint in onPostCreate; onToolbarSwatchReady gets the colours either
     * way.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the action bar's colours are known; -1 in either argument means none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // getActionBar returns null under a theme without an action bar, and then neither the Up
        // setting nor the hiding happens.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The code treats 0 as no colour: the status bar is left alone and -1 is reported. A
        // primary colour that really is 0x00000000 is handled the same way.
        int backgroundColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        int textColor = -1;
        // A result of 0 means no toolbar theme, so the text colour stays -1; otherwise it is read
        // from a context styled with that theme.
        int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        }
        if (getHandleCustomWindowColor() && backgroundColor != 0) {
            getWindow().setStatusBarColor(backgroundColor);
        }
        // Example: colorPrimary resolving to 0 and no toolbar_theme give onToolbarSwatchReady(-1,
        // -1).
        onToolbarSwatchReady(backgroundColor == 0 ? -1 : backgroundColor, textColor);
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Without this, a screen closed within the second would still get onDelayedAdLoad after it
        // was destroyed.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called by a subclass after it has inflated and trimmed its menu. The base adds items of its
     * own only when addBaseItems is true, and it has none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id of the action bar's home/Up button.
        if (item.getItemId() == android.R.id.home) {
            // Looked up again on every press; the helper's stored answer is not used here.
            Class<?> parent = isDetailActivity() ? null : ActivityHelper.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // With CLEAR_TOP and SINGLE_TOP, a parent already in the task has the screens
                // above it closed and receives the intent in onNewIntent, instead of a new
                // instance being made.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // finish runs whether or not a parent was started, so with no parent Up just closes
            // the screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Answers whether a screen's parent can be reached; one instance is shared by all instances
     * of a screen, so the answer is worked out once.
     */
    public static class ActivityHelper {
        /**
         * Null until the first call, after which it holds that answer for as long as the helper
         * lives.
         */
        private Boolean reachable;

        public ActivityHelper() {
        }

        /**
         * The navigation style ("material") does not change the answer.
         */
        public boolean isParentReachable(AndromoActivity activity, String navStyle) {
            if (reachable == null) {
                // The first activity passed decides the answer; later calls return the stored
                // value whatever activity they pass.
                reachable = findParent(activity) != null;
            }
            return reachable;
        }

        /**
         * The first class in the screen's parent names that is another activity declared in the
         * manifest, or null.
         */
        static Class<?> findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                try {
                    Class<?> type = Class.forName(name);
                    // Class.forName also initializes the named class. The screen's own class and
                    // any class that is not an Activity are skipped.
                    if (type == activity.getClass() || !android.app.Activity.class.isAssignableFrom(type)) {
                        continue;
                    }
                    // The returned ActivityInfo is not kept. The call only serves as a test: it
                    // throws NameNotFoundException for a class the manifest does not declare.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, type), 0);
                    return type;
                }
                catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                    // Not an activity of this app; try the next name.
                }
            }
            return null;
        }
    }
}
