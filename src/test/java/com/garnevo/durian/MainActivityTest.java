/*
 * Checks that launching MainActivity makes it UnityPlayer's current activity and leaves the window
 * with the status bar shown: FLAG_FULLSCREEN clear and FLAG_FORCE_NOT_FULLSCREEN set.
 */
package com.garnevo.durian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheStatusBarShown() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertSame(activity, UnityPlayer.currentActivity);
        int flags = activity.getWindow().getAttributes().flags;
        // Each flag is masked on its own, so the check holds whatever other window flags are set.
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }
}
