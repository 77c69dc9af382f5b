/*
 * Checks the screens through ScreenDriver and a few helpers directly under Robolectric. One test
 * opens each of the three screens in turn and checks its manifest title, the idle player controls
 * and the options menu. Another checks where Up leads. The others call TimeFormat, ThemeUtils and
 * AspectRatioImageView with chosen inputs and compare exact outputs. Each test runs
 * AndroidHost.install first, before anything opens a screen.
 */
package com.fenvavio.songmoiradellatorrenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Before
    public void setUp() {
        AndroidHost.install();
    }

    @Test
    public void eachScreenOpensWithItsTitleIdleControlsShareAndMenu() {
        for (Class<? extends Activity> screen : List.of(Audio436194.class, Audio436260.class, Audio436261.class)) {
            ScreenDriver driver = ScreenDriver.open(screen);
            // The title must equal the label the package manager resolves for this activity, which
            // makes the manifest label the source of the title.
            assertEquals(driver.activity.getPackageManager().resolveActivity(new Intent(driver.activity, screen), 0)
                    .activityInfo.loadLabel(driver.activity.getPackageManager()), driver.activity.getTitle());
            assertTrue(driver.shown(R.id.play));
            assertFalse(driver.shown(R.id.pause));
            // With no track loaded, both times read "0:00" and the title falls back to
            // R.string.no_track.
            assertEquals("0:00", driver.text(R.id.time_current));
            assertEquals("0:00", driver.text(R.id.time_total));
            assertEquals(driver.activity.getString(R.string.no_track), driver.text(R.id.track_title));
            Menu menu = driver.optionsMenu();
            assertNotNull(menu.findItem(R.id.share).getIcon());
            assertNotNull(menu.findItem(R.id.shuffle_mode).getSubMenu());
            assertNotNull(menu.findItem(R.id.repeat_mode).getSubMenu());
            driver.close();
        }
    }

    @Test
    public void upGoesToTheHomeScreenFromTheOthersOnly() {
        for (Class<? extends Activity> screen : List.of(Audio436260.class, Audio436261.class)) {
            ScreenDriver driver = ScreenDriver.open(screen);
            driver.menu(android.R.id.home);
            Intent up = shadowOf(driver.activity).getNextStartedActivity();
            // Up from either non-home screen must start Audio436194 with FLAG_ACTIVITY_CLEAR_TOP
            // and finish the screen it leaves.
            assertEquals(Audio436194.class.getName(), up.getComponent().getClassName());
            assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(driver.activity.isFinishing());
        }
        ScreenDriver home = ScreenDriver.open(Audio436194.class);
        // The home screen hides Up, and picking home there must start nothing.
        assertEquals(0, home.activity.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP);
        home.menu(android.R.id.home);
        assertNull(shadowOf(home.activity).getNextStartedActivity());
    }

    @Test
    public void timesReadAsMinutesAndSecondsAndHoursFromOneHourUp() {
        // -1 reads "0:00"; 59999 ms gives "0:59", so partial seconds are dropped rather than
        // rounded; the hour field appears once the time reaches 3,600,000 ms, as in 3601000 giving
        // "1:00:01".
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("10:05", TimeFormat.format(605000));
        assertEquals("1:00:01", TimeFormat.format(3601000));
    }

    @Test
    public void inactiveIndicatorsAreDimmerThanTheControlsAndAnUnsetThemeIsZero() {
        Activity activity = ScreenDriver.open(Audio436194.class).activity;
        int overlay = ThemeUtils.resolveThemeResId(activity, R.attr.toolbar_theme);
        assertTrue(overlay != 0);
        int primary = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(activity, overlay));
        int secondary = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(activity, overlay), primary);
        // Masking with 0xFFFFFF drops the alpha byte, so the two colors must share RGB and differ
        // only in alpha, with the secondary more transparent.
        assertEquals(primary & 0xFFFFFF, secondary & 0xFFFFFF);
        assertTrue(Color.alpha(secondary) < Color.alpha(primary));
        // An attribute the theme does not set resolves to 0 rather than throwing.
        assertEquals(0, ThemeUtils.resolveThemeResId(activity, R.attr.fitMode));
    }

    @Test
    public void anImageWhoseCappingAncestorIsMissingMeasuresWithinItsOwnBounds() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // parentId points at R.id.recycler, which a bare Activity does not contain, so the capping
        // ancestor cannot be found.
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        activity.setContentView(image);
        image.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // With exact specs of 200 by 100 and widthRatio 0.5, the measured width must stay at the
        // given 200.
        assertEquals(200, image.getMeasuredWidth());
    }
}
