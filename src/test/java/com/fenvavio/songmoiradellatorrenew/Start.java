/*
 * A test that prints screens rather than asserting. For each launcher activity of this package it
 * opens a ScreenDriver, idles, prints describe, then reads -Dsteps as a small script. Each step
 * maps to one driver action or a change in host state: permissions, telephony, storage,
 * write-settings or the station. After the steps it prints again, reports any activity the screen
 * started and saves a picture.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;

/**
 * The start: opens each launcher screen of the manifest under Robolectric as a user does, runs the steps
 * given in -Dsteps on it, and prints what the screen shows, writing a PNG of it to target/screens/.
 * <pre>
 * mvn -q test -Dtest=Start [-Dscreens=Audio436194,Audio436261] [-Dsteps="tap 0; wait 1000; show"]
 * </pre>
 * Steps, separated by ";": tap ROW | long ROW (prints the context menu) | pick TITLE | click VIEW_ID |
 * menu ITEM_ID (home = Up) | seek MS | wait MS | show | recreate | dialog ok|cancel|back | canwrite true|false |
 * grant|deny PERMISSION | permit grant|deny (answers the screen's permission request) | return (from the page
 * the screen opened for a result) | telephony off|on | storage off|on | station off|on | reopen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AndroidHost.install();
        // -Dscreens is matched with contains, so any screen whose simple name occurs in the list
        // runs; an empty value runs them all.
        String screens = System.getProperty("screens", "");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            if (screens.isEmpty() || screens.contains(screen.getSimpleName())) {
                run(screen, System.getProperty("steps", ""));
            }
        }
    }

    private void run(Class<? extends Activity> screen, String steps) throws Exception {
        ScreenDriver driver = ScreenDriver.open(screen);
        // 500 ms of looper time, ten slices, for start-up work to settle before the first
        // describe.
        driver.idle(500);
        System.out.print(driver.describe());
        for (String step : steps.split(";")) {
            // The limit of 2 keeps spaces in the argument, so "pick A B" gives the command "pick"
            // and the argument "A B".
            String[] words = step.trim().split("\\s+", 2);
            String arg = words.length > 1 ? words[1].trim() : "";
            // Skips blank steps, such as the single empty one an empty -Dsteps yields or one left
            // by a trailing ";".
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            switch (words[0]) {
                case "tap": driver.tapRow(Integer.parseInt(arg)); break;
                case "long": System.out.println("context menu: " + driver.longPressRow(Integer.parseInt(arg))); break;
                case "pick": driver.pickContextItem(arg); break;
                case "click": driver.click(id(driver, arg, "id")); break;
                // "home" stands for android.R.id.home; every other name is looked up as an app id.
                case "menu": driver.menu(arg.equals("home") ? android.R.id.home : id(driver, arg, "id")); break;
                case "seek": driver.seek(Integer.parseInt(arg)); break;
                case "wait": driver.idle(Long.parseLong(arg)); break;
                case "show": System.out.print(driver.describe()); break;
                case "recreate": driver.recreate(); break;
                // Unlike recreate, reopen closes the activity and starts a fresh driver with a new
                // controller.
                case "reopen": driver.close(); driver = ScreenDriver.open(screen); break;
                case "dialog":
                    // "back" cancels the dialog, "ok" presses the positive button, and any other
                    // word presses the negative one.
                    if (arg.equals("back")) driver.cancelDialog();
                    else driver.answerDialog(arg.equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
                    break;
                case "permit": driver.answerPermission(arg.equals("grant")); break;
                case "return": driver.returnFromActivity(); break;
                case "canwrite": AndroidHost.setCanWriteSettings(Boolean.parseBoolean(arg)); break;
                case "grant": shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(arg); break;
                case "deny": shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(arg); break;
                case "telephony":
                    // "off" sets PHONE_TYPE_NONE and anything else PHONE_TYPE_GSM, on the
                    // activity's TelephonyManager shadow.
                    shadowOf((android.telephony.TelephonyManager)driver.activity.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                            .setPhoneType(arg.equals("off") ? android.telephony.TelephonyManager.PHONE_TYPE_NONE : android.telephony.TelephonyManager.PHONE_TYPE_GSM);
                    break;
                case "storage":
                    org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(arg.equals("off")
                            ? android.os.Environment.MEDIA_UNMOUNTED : android.os.Environment.MEDIA_MOUNTED);
                    break;
                case "station": if (arg.equals("off")) AndroidHost.stopStation(); else AndroidHost.startStation(); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
        }
        // The state after the steps is printed only when steps were given; otherwise the first
        // describe already shows it.
        if (!steps.isBlank()) {
            driver.idle(200);
            System.out.print(driver.describe());
        }
        Activity shown = driver.activity;
        // Reports the first activity the screen started and has not yet been taken by
        // returnFromActivity or an earlier read.
        Intent opened = shadowOf(shown).getNextStartedActivity();
        if (opened != null) {
            System.out.println("opened: " + opened);
        }
        // Each screen's picture goes to a file named after its simple name, replacing any earlier
        // picture.
        File png = driver.screenshot(new File("target/screens/" + screen.getSimpleName() + ".png"));
        System.out.println("picture: " + png.getPath() + "\n");
        driver.close();
    }

    private static int id(ScreenDriver driver, String name, String type) {
        // getIdentifier returns 0 for an unknown name, which is turned into an error naming the
        // type and name.
        int id = driver.activity.getResources().getIdentifier(name, type, driver.activity.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no " + type + " " + name);
        }
        return id;
    }
}
