/*
 * Drives one activity under Robolectric through its ActivityController, keeping the current
 * Activity in a field that recreate refreshes. Every action ends with idle, so posted main-thread
 * work, AndroidHost's pump and the worker threads all run before the caller reads the screen.
 * Reads go through findViewById, the Robolectric shadows for menus, dialogs, toasts and
 * permissions, and the latest dialog, so they reflect whatever the last idle left behind. describe
 * and screenshot compose these reads into a text and a PNG picture of the whole screen.
 */
package com.fenvavio.songmoiradellatorrenew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Uses a screen as its user does: opens it from the launcher, taps and long-presses rows, picks context and
 * options menu items, clicks the controls, answers dialogs, and reads back what the screen shows. Time passes
 * on the main looper's clock while the host runs the started services and the worker threads run for real.
 */
final class ScreenDriver {

    /**
     * Size of one looper time slice; each slice also sleeps half of it in real time so worker
     * threads can make progress.
     */
    private static final long STEP_MILLIS = 50L;

    /**
     * Owns the activity's lifecycle; recreate and close go through it, never through the activity
     * directly.
     */
    final ActivityController<? extends Activity> controller;
    /**
     * Replaced on recreate, so callers must read it fresh rather than keep an old reference.
     */
    Activity activity;

    private ScreenDriver(ActivityController<? extends Activity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /**
     * Uses the same MAIN/LAUNCHER intent a home screen would send, so the screen sees a normal
     * launch.
     */
    static ScreenDriver open(Class<? extends Activity> screen) {
        return open(screen, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static ScreenDriver open(Class<? extends Activity> screen, Intent intent) {
        ScreenDriver driver = new ScreenDriver(Robolectric.buildActivity(screen, intent));
        // setup drives create, start, resume and makes the window visible; the idle after it lets
        // work posted during those callbacks run before the first read.
        driver.controller.setup();
        driver.idle(STEP_MILLIS);
        return driver;
    }

    /** Lets millis pass on the main looper's clock, with real time for the worker threads. */
    void idle(long millis) {
        // Runs whole slices until millis is covered: idle(500) makes 10 slices, idle(120) makes 3
        // (150 ms of looper time), and idle(0) makes none.
        for (long passed = 0; passed < millis; passed += STEP_MILLIS) {
            AndroidHost.pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            sleep(STEP_MILLIS / 2);
        }
        // A last pump and idle, with no clock advance, runs whatever the final slice posted for
        // the current moment.
        AndroidHost.pump();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds, for at most realTimeoutMillis of real time; returns whether it held. */
    boolean await(BooleanSupplier condition, long realTimeoutMillis) {
        // The deadline is wall-clock time, not looper time, because each slice also advances the
        // looper clock by STEP_MILLIS.
        long end = System.currentTimeMillis() + realTimeoutMillis;
        // The condition is checked before any idling, so one that already holds returns true at
        // once without advancing time.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(STEP_MILLIS);
        }
        return true;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread still sees the interrupt after
            // the sleep is cut short.
            Thread.currentThread().interrupt();
        }
    }

    RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    int rowCount() {
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        // A list with no adapter yet counts as empty instead of throwing.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The row's view; a row off the screen is scrolled in first, which takes a layout pass. */
    View row(int position) {
        // Only laid-out rows have a view holder, so a row off the screen gives null here until the
        // scroll below and a layout pass.
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        if (holder == null) {
            list().scrollToPosition(position);
            idle(STEP_MILLIS);
            holder = list().findViewHolderForAdapterPosition(position);
        }
        // Still null after scrolling means the position is outside the adapter; the message shows
        // the count to make that plain.
        if (holder == null) {
            throw new IllegalArgumentException("no row " + position + " of " + rowCount());
        }
        return holder.itemView;
    }

    /** The texts a row shows, joined by " | ". */
    String rowText(int position) {
        return String.join(" | ", texts(row(position)));
    }

    void tapRow(int position) {
        row(position).performClick();
        idle(STEP_MILLIS);
    }

    /** Long-presses a row and returns the titles of the context menu that opens. */
    List<String> longPressRow(int position) {
        row(position).performLongClick();
        idle(STEP_MILLIS);
        List<String> titles = new ArrayList<>();
        ListView items = contextMenuList();
        // When no AlertDialog is showing, items is null and the result is an empty list rather
        // than an error.
        for (int i = 0; items != null && i < items.getCount(); i++) {
            titles.add(String.valueOf(((MenuItem)items.getItemAtPosition(i)).getTitle()));
        }
        return titles;
    }

    /** Picks an item of the open context menu by its title. */
    void pickContextItem(String title) {
        ListView items = contextMenuList();
        for (int i = 0; items != null && i < items.getCount(); i++) {
            // contentEquals is used because a menu title is a CharSequence, which may not be a
            // String.
            if (title.contentEquals(((MenuItem)items.getItemAtPosition(i)).getTitle())) {
                items.performItemClick(items.getChildAt(i), i, i);
                idle(STEP_MILLIS);
                return;
            }
        }
        throw new IllegalArgumentException("no context menu item \"" + title + "\"");
    }

    private ListView contextMenuList() {
        // The context menu is looked for in the latest dialog, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? ((AlertDialog)dialog).getListView() : null;
    }

    void click(int viewId) {
        View view = activity.findViewById(viewId);
        if (view == null) {
            throw new IllegalArgumentException("no view " + name(viewId));
        }
        view.performClick();
        idle(STEP_MILLIS);
    }

    /** Picks an options menu item (android.R.id.home is Up). */
    void menu(int itemId) {
        // Goes through the shadow's menu click, which calls the activity's item-selected handling
        // for that id.
        shadowOf(activity).clickMenuItem(itemId);
        idle(STEP_MILLIS);
    }

    Menu optionsMenu() {
        return shadowOf(activity).getOptionsMenu();
    }

    /** Drags the seek bar to a position, as the user's finger does. */
    void seek(int position) {
        // The screen must have set a change listener on R.id.seekbar first; otherwise listener is
        // null and the calls below throw.
        SeekBar bar = activity.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // The progress is set on the bar as well as reported, so later reads of getProgress match
        // what the listener was told.
        bar.setProgress(position);
        listener.onProgressChanged(bar, position, true);
        listener.onStopTrackingTouch(bar);
        idle(STEP_MILLIS);
    }

    String text(int viewId) {
        View view = activity.findViewById(viewId);
        // Null when the view is missing or is not a TextView.
        return view instanceof TextView ? ((TextView)view).getText().toString() : null;
    }

    boolean shown(int viewId) {
        View view = activity.findViewById(viewId);
        // isShown also requires every ancestor to be visible, not just this view.
        return view != null && view.isShown();
    }

    Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog reads as no dialog.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the dialog that is showing. */
    void answerDialog(int which) {
        ((AlertDialog)dialog()).getButton(which).performClick();
        idle(STEP_MILLIS);
    }

    /** Cancels the dialog that is showing, as the back key does. */
    void cancelDialog() {
        dialog().cancel();
        idle(STEP_MILLIS);
    }

    /** Answers the screen's latest runtime permission request as the system's dialog does. */
    void answerPermission(boolean granted) {
        // Needs the screen to have asked for permissions first; with no request, request is null
        // and this throws.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer.
        java.util.Arrays.fill(results, granted ? android.content.pm.PackageManager.PERMISSION_GRANTED
                : android.content.pm.PackageManager.PERMISSION_DENIED);
        // The application's permission state is updated too, so later permission checks by the
        // screen agree with the answer it receives.
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        else {
            shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        }
        // The system's answer goes back through the activity's result, which also ends the pending request.
        Intent asked = new Intent(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS)
                .setPackage(activity.getPackageManager().getPermissionControllerPackageName());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle(STEP_MILLIS);
    }

    /** Comes back from the page the screen opened for a result (such as the write-settings page). */
    void returnFromActivity() {
        // Needs the screen to have started an activity for a result; the answer is RESULT_CANCELED
        // with no data, as when the user backs out of that page.
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(opened, Activity.RESULT_CANCELED, null);
        idle(STEP_MILLIS);
    }

    String toast() {
        // describe treats a null result as no toast shown.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Recreates the screen, as a rotation does. */
    void recreate() {
        controller.recreate();
        // The controller hands out a new instance after recreate; without this the driver would
        // keep acting on the destroyed one.
        activity = controller.get();
        idle(STEP_MILLIS);
    }

    void close() {
        // Runs the lifecycle down in the order the system does, pause then stop then destroy.
        controller.pause().stop().destroy();
        idle(STEP_MILLIS);
    }

    /** What the screen shows, a line each: title, rows, controls, dialog and the latest toast. */
    String describe() {
        StringBuilder out = new StringBuilder();
        out.append("screen ").append(activity.getClass().getSimpleName()).append(": \"").append(activity.getTitle())
                .append("\"").append(activity.getActionBar() != null && (activity.getActionBar().getDisplayOptions()
                        & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0 ? ", Up shown" : "").append('\n');
        Menu menu = optionsMenu();
        List<String> items = new ArrayList<>();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                // Only visible items are listed; an item with an action view is tagged
                // "(spinning)".
                items.add(String.valueOf(menu.getItem(i).getTitle()) + (menu.getItem(i).getActionView() != null ? " (spinning)" : ""));
            }
        }
        out.append("menu: ").append(items).append('\n');
        for (int i = 0; i < rowCount(); i++) {
            // rowText goes through row, so each off-screen row is scrolled into view and the list
            // may end up scrolled to its last row.
            out.append("row ").append(i).append(": ").append(rowText(i)).append('\n');
        }
        // Assumes the screen has R.id.seekbar; a screen without one throws on the cast's result.
        // Missing text views print as null.
        out.append("controls: \"").append(text(R.id.track_title)).append("\" ").append(text(R.id.time_current))
                .append(shown(R.id.time_current) ? "" : " (hidden)").append(" / ").append(text(R.id.time_total))
                .append(shown(R.id.play) ? ", play" : "").append(shown(R.id.pause) ? ", pause" : "")
                .append(", seek ").append(((SeekBar)activity.findViewById(R.id.seekbar)).getProgress()).append('/')
                .append(((SeekBar)activity.findViewById(R.id.seekbar)).getMax()).append('\n');
        out.append("sounds:");
        for (int type : new int[]{android.media.RingtoneManager.TYPE_RINGTONE, android.media.RingtoneManager.TYPE_NOTIFICATION,
                android.media.RingtoneManager.TYPE_ALARM}) {
            android.net.Uri sound = android.media.RingtoneManager.getActualDefaultRingtoneUri(activity, type);
            // 1 and 2 are the values of RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION, so
            // the third type in the loop, TYPE_ALARM, prints as alarm.
            out.append(' ').append(type == 1 ? "ringtone" : type == 2 ? "notification" : "alarm").append('=').append(soundTitle(sound));
        }
        out.append('\n');
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("dialog: ").append(String.join(" | ", texts(dialog.getWindow().getDecorView()))).append('\n');
        }
        if (toast() != null) {
            out.append("toast: ").append(toast()).append('\n');
        }
        return out.toString();
    }

    private String soundTitle(android.net.Uri sound) {
        if (sound == null) {
            return "none";
        }
        // A null cursor is allowed in try-with-resources; it is simply not closed.
        try (android.database.Cursor row = activity.getContentResolver().query(sound,
                new String[]{android.provider.MediaStore.MediaColumns.TITLE}, null, null, null)) {
            // Falls back to the URI text when the query gives no row, so a default sound that
            // cannot be looked up still shows something.
            return row != null && row.moveToFirst() ? row.getString(0) : sound.toString();
        }
    }

    /** Draws the screen and writes it as a PNG. */
    File screenshot(File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a window not yet laid out is
        // drawn as one pixel instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden and empty text views are left out, so only what the user can read is collected.
        if (view instanceof TextView && view.isShown() && ((TextView)view).getText().length() > 0) {
            texts.add(((TextView)view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in order and depth first, so texts come out in layout order,
            // parent before children.
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup)view).getChildAt(i)));
            }
        }
        return texts;
    }

    String name(int id) {
        // Throws Resources.NotFoundException for an id the app does not define, so click's error
        // message needs a real id.
        return activity.getResources().getResourceEntryName(id);
    }
}
