/*
 * Checks three system helpers against a launched MainActivity: opening this app's settings page,
 * reading the status-bar height, and asking whether a package is installed. The tests inspect the
 * activity built in the field, reading the intents it started and adding packages to its package
 * manager.
 */
package com.garnevo.durian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.provider.Settings;

import com.garnevo.durian.deviceinfo.DeviceInfo;
import com.garnevo.durian.system.AppInstallationChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemSupportTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void opensThisAppsSettingsPage() {
        OpenSettingsSupport.openApplicationSettings();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The data is a package: URI naming this app, so the settings page opened is this app's
        // own details page.
        assertEquals("package:com.garnevo.durian", started.getDataString());
    }

    @Test
    public void statusBarHeightIsTheTopOfTheVisibleFrame() {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

        // The expected height is taken the same way, as the top of the decor view's visible frame,
        // so the test holds whatever the host reports.
        assertEquals(frame.top, DeviceInfo.getStatusBarHeight());
    }

    @Test
    public void tellsWhetherAnotherAppIsInstalled() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(activity.getPackageManager()).installPackage(other);

        assertTrue(AppInstallationChecker.isPackageInstalled("com.example.other"));
        // A package never added to the shadow package manager reads as not installed.
        assertFalse(AppInstallationChecker.isPackageInstalled("com.example.missing"));
    }
}
