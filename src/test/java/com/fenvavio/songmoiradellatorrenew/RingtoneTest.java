/*
 * Sets tracks as the default ringtone, notification sound or alarm through the context menu on
 * each screen, and separately by starting SetRingtoneService directly, checking the outcome
 * through RingtoneManager's default URI and the MediaStore row it points to. Permissions are
 * arranged with Robolectric shadows and AndroidHost.setCanWriteSettings, and dialogs and
 * permission prompts are answered through ScreenDriver. Results are polled for: awaitSound waits
 * for the default sound's row title, assertNoSound idles and then expects no default, and setSound
 * waits for the service broadcast that listen collects. ITEMS, TYPES and FOLDERS are parallel
 * arrays indexed by sound type; SCREENS, ROWS and SOURCES are indexed by screen.
 */
package com.fenvavio.songmoiradellatorrenew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as ringtone, notification sound or alarm from a track's context menu on the three screens,
 * with the permission steps, and the rules of SetRingtoneService behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Prefixes both the service's extras and its result broadcasts; listen strips it, so results
     * holds "RINGTONE_SET" or "ERROR".
     */
    private static final String PREFIX = "com.fenvavio.songmoiradellatorrenew.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Index t ties the menu text, the RingtoneManager type and the public folder the copy must
     * land in; index 1, for example, is the notification item, TYPE_NOTIFICATION and the
     * notifications folder.
     */
    private static final String[] ITEMS = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    private static final List<Class<? extends Activity>> SCREENS = List.of(Audio436194.class, Audio436260.class, Audio436261.class);
    /** A bundled or remote track per screen, and its source file. */
    private static final int[] ROWS = {1, 2, 2};
    /**
     * For screen index 1, Audio436260, row 2 is the station jingle, whose bytes the station serves
     * from STATION_FOLDER/jingle.wav; the copied file must match these bytes.
     */
    private static final File[] SOURCES = {new File(AndroidHost.ASSETS, "audio/tone_c.wav"),
            new File(AndroidHost.STATION_FOLDER, "jingle.wav"), new File(AndroidHost.ASSETS, "audio/tone_a.wav")};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private ScreenDriver driver;

    @Before
    public void setUp() {
        AndroidHost.install();
    }

    @After
    public void close() {
        if (driver != null) {
            driver.close();
            driver = null;
        }
    }

    @Test
    public void eachTypeBecomesTheDefaultSoundOfThatType() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        for (int s = 0; s < SCREENS.size(); s++) {
            open(SCREENS.get(s));
            // The title is the text before the first " | "; no row is current yet, so no mark
            // comes first.
            String title = driver.rowText(ROWS[s]).split(" \\| ")[0];
            for (int t = 0; t < TYPES.length; t++) {
                pick(ROWS[s], ITEMS[t]);
                assertTrue(SCREENS.get(s).getSimpleName() + " " + ITEMS[t], awaitSound(TYPES[t], title));
                // The DATA column holds the path of the copied file, whose parent folder and bytes
                // are then checked.
                File copy = new File(column(TYPES[t], MediaStore.MediaColumns.DATA));
                assertEquals(FOLDERS[t], copy.getParentFile().getName());
                assertArrayEquals(Files.readAllBytes(SOURCES[s].toPath()), Files.readAllBytes(copy.toPath()));
            }
            close();
        }
    }

    @Test
    public void missingPermissionsAreAskedForAndTheRequestCarriesOn() {
        for (int s = 0; s < SCREENS.size(); s++) {
            // Both permissions are withdrawn on every pass, because the previous screen's pass
            // granted them.
            AndroidHost.setCanWriteSettings(false);
            shadowOf(app).denyPermissions(STORAGE);
            open(SCREENS.get(s));
            // A different type on each screen, so each screen's result mapping is passed once.
            pick(ROWS[s], ITEMS[s]);
            // Without write-settings permission the screen explains first, and the positive answer
            // opens the system settings page with request code 50 and a package URI.
            assertEquals(app.getString(R.string.write_settings_permission_request), dialogMessage());
            driver.answerDialog(AlertDialog.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult page = settingsPage();
            assertEquals(50, page.requestCode);
            assertEquals(Uri.parse("package:" + app.getPackageName()), page.intent.getData());
            AndroidHost.setCanWriteSettings(true);
            // The permission is granted before the page returns RESULT_CANCELED, so the request
            // carries on only if the screen checks the permission itself and ignores the result
            // code.
            shadowOf(driver.activity).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
            // Once write settings is allowed, storage alone is asked for.
            assertArrayEquals(new String[]{STORAGE}, shadowOf(driver.activity).getLastRequestedPermission().requestedPermissions);
            driver.answerPermission(true);
            assertTrue(SCREENS.get(s).getSimpleName(), awaitSound(TYPES[s], driver.rowText(ROWS[s]).split(" \\| ")[0]));
            close();
        }
    }

    @Test
    public void theStoragePermissionIsExplainedFirstWhenTheSystemAsksFor() {
        // With a rationale due, the storage explanation comes first and its positive answer
        // requests storage with code 3.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        open(Audio436260.class);
        pick(2, ITEMS[2]);
        assertEquals(app.getString(R.string.file_save_permission_request), dialogMessage());
        driver.answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(driver.activity).getLastRequestedPermission().requestCode);
        driver.answerPermission(true);
        assertTrue(awaitSound(RingtoneManager.TYPE_ALARM, "Station jingle"));
    }

    @Test
    public void decliningDropsTheRequest() {
        for (Class<? extends Activity> screen : SCREENS) {
            String name = screen.getSimpleName();
            AndroidHost.setCanWriteSettings(false);
            shadowOf(app).denyPermissions(STORAGE);
            open(screen);
            // The write-settings explanation declined, or cancelled: no settings page opens.
            pick(2, ITEMS[1]);
            driver.answerDialog(AlertDialog.BUTTON_NEGATIVE);
            pick(2, ITEMS[1]);
            driver.cancelDialog();
            assertNull(name, settingsPage());
            // Back from the settings page without the permission: storage is not asked for.
            pick(2, ITEMS[1]);
            driver.answerDialog(AlertDialog.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult page = settingsPage();
            // The page returns while write settings is still refused, so no storage request
            // follows.
            shadowOf(driver.activity).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
            assertNull(name, shadowOf(driver.activity).getLastRequestedPermission());
            // Storage refused by the user, then its explanation declined.
            AndroidHost.setCanWriteSettings(true);
            pick(2, ITEMS[1]);
            driver.answerPermission(false);
            // The refused request is kept in order to prove, by identity, that declining the
            // explanation sends no new one.
            ShadowActivity.PermissionsRequest refused = shadowOf(driver.activity).getLastRequestedPermission();
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            pick(2, ITEMS[1]);
            assertEquals(app.getString(R.string.file_save_permission_request), dialogMessage());
            driver.answerDialog(AlertDialog.BUTTON_NEGATIVE);
            assertSame(name, refused, shadowOf(driver.activity).getLastRequestedPermission());
            assertNoSound(RingtoneManager.TYPE_NOTIFICATION);
            // Reset so the next screen starts without a rationale.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
            close();
        }
    }

    @Test
    public void aLiveStreamIsRefusedWithItsMessage() {
        shadowOf(app).grantPermissions(STORAGE);
        open(Audio436261.class);
        // Row 0 of the radio screen is the live stream; the refusal message names the sound type,
        // here the alarm sound.
        pick(0, ITEMS[2]);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), driver.toast());
        assertNoSound(RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void withoutTelephonyTheRingtoneItemIsAbsentAndARingtoneIsRefused() {
        TelephonyManager telephony = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
        for (int s = 0; s < SCREENS.size(); s++) {
            // Telephony is present when the item is picked, so the ringtone item is offered; it is
            // removed before storage is granted.
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            shadowOf(app).denyPermissions(STORAGE);
            open(SCREENS.get(s));
            // Asked for with telephony, granted after it is gone: the ringtone is still refused.
            pick(ROWS[s], ITEMS[0]);
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            driver.answerPermission(true);
            // The ringtone is refused when the request resumes after the grant, not only when the
            // menu is built.
            assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), driver.toast());
            assertNoSound(RingtoneManager.TYPE_RINGTONE);
            // The menu is built again on each long press and now lacks the ringtone item, while
            // the other two still work.
            List<String> menu = driver.longPressRow(ROWS[s]);
            assertFalse(menu.contains(ITEMS[0]));
            assertTrue(menu.contains(ITEMS[1]) && menu.contains(ITEMS[2]));
            driver.pickContextItem(ITEMS[1]);
            assertTrue(awaitSound(RingtoneManager.TYPE_NOTIFICATION, driver.rowText(ROWS[s]).split(" \\| ")[0]));
            close();
        }
    }

    @Test
    public void withoutExternalStorageTheScreenSaysSo() {
        shadowOf(app).grantPermissions(STORAGE);
        // With external storage unmounted, every screen refuses with a message naming the sound
        // type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        for (Class<? extends Activity> screen : SCREENS) {
            open(screen);
            pick(ROWS[SCREENS.indexOf(screen)], ITEMS[2]);
            assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)), driver.toast());
            assertNoSound(RingtoneManager.TYPE_ALARM);
            close();
        }
    }

    @Test
    public void theServiceCopiesAFileOrAnAssetWithoutFolderAndUpdatesItsMediaRow() throws Exception {
        listen();
        File file = new File(app.getFilesDir(), "tone.wav");
        Files.copy(SOURCES[0].toPath(), file.toPath());
        // The same file is given three ways: a plain path with no folder, a file URI with folder
        // "audio", and a relative asset path with an empty folder; all three succeed.
        setSound(new AudioItem(file.getPath(), "A file", "", AudioItem.TrackType.FILE), null, RingtoneManager.TYPE_RINGTONE);
        setSound(new AudioItem(Uri.fromFile(file).toString(), "A file uri", "", AudioItem.TrackType.FILE), "audio", RingtoneManager.TYPE_RINGTONE);
        setSound(new AudioItem("audio/tone_e.wav", "An asset", "", AudioItem.TrackType.ASSET), "", RingtoneManager.TYPE_ALARM);
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
        // The second copy of tone.wav took over its media row.
        assertEquals("A file uri", column(RingtoneManager.TYPE_RINGTONE, MediaStore.MediaColumns.TITLE));
        try (Cursor all = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // One row for tone.wav and one for the asset copy.
            assertEquals(2, all.getCount());
        }
        assertArrayEquals(Files.readAllBytes(new File(AndroidHost.ASSETS, "audio/tone_e.wav").toPath()),
                Files.readAllBytes(new File(column(RingtoneManager.TYPE_ALARM, MediaStore.MediaColumns.DATA)).toPath()));
    }

    @Test
    public void theServiceReportsAnErrorAndLeavesTheSoundAsItWas() {
        listen();
        // An unreachable remote file and the asset request both end in ERROR, and no ringtone is
        // set.
        setSound(new AudioItem(AndroidHost.stationUrl("missing.wav"), "Missing", "", AudioItem.TrackType.URL), null, RingtoneManager.TYPE_RINGTONE);
        setSound(new AudioItem("tone_a.wav", "Tone A", "", AudioItem.TrackType.ASSET), "audio", 3);
        assertEquals(List.of("ERROR", "ERROR"), results);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** Nothing was set: no default sound of type after the service had its time. */
    private void assertNoSound(int type) {
        // Gives any started service time to finish before the default is checked.
        driver.idle(300);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    private void open(Class<? extends Activity> screen) {
        driver = ScreenDriver.open(screen);
        // The podcast screen may still be expanding its feed, so the wait allows 20 s for three
        // rows.
        assertTrue(driver.await(() -> driver.rowCount() >= 3, 20000));
    }

    private void pick(int row, String item) {
        driver.longPressRow(row);
        driver.pickContextItem(item);
    }

    private String dialogMessage() {
        return ((TextView)driver.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The write-settings page the screen opened last, or null. */
    private ShadowActivity.IntentForResult settingsPage() {
        ShadowActivity.IntentForResult page = null;
        // Drains every activity started for a result and keeps the last write-settings one, so a
        // second call returns null unless the screen has started a new page since.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(driver.activity).getNextStartedActivityForResult()) != null; ) {
            page = Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(next.intent.getAction()) ? next : page;
        }
        return page;
    }

    /** Waits until the default sound of type is the media row titled title. */
    private boolean awaitSound(int type, String title) {
        return driver.await(() -> title.equals(column(type, MediaStore.MediaColumns.TITLE)), 20000);
    }

    /** A column of the media row that is the default sound of type, or null. */
    private String column(int type, String column) {
        // Null when no default of that type is set.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        if (uri == null) {
            return null;
        }
        try (Cursor row = app.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            // Null when the URI points at no row.
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    private void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An IntentFilter rejects an intent carrying a category it does not list, so the default
        // category is included.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /** Starts the service as the screens do and waits for its answer. */
    private void setSound(AudioItem item, String folder, int type) {
        // The count before the start marks where this request's answer will appear in results.
        int answers = results.size();
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder).putExtra(PREFIX + "RINGTONE_TYPE", type));
        long end = System.currentTimeMillis() + 20000;
        // Each pass pumps AndroidHost and idles the main looper, so the service's work and the
        // local broadcast can both proceed; the loop gives up after 20 s.
        while (results.size() == answers && System.currentTimeMillis() < end) {
            AndroidHost.pump();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // Fails, with the track title as message, when no answer came; which answer came is left
        // for the caller to check.
        assertNotNull(item.title, results.size() > answers ? results.get(answers) : null);
    }
}
