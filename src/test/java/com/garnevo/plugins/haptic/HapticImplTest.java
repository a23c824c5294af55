/*
 * Checks HapticImpl's vibration sizes and support codes against the host vibrator. With amplitude
 * control, size 1 is 10 ms at 128 and size 2 is 30 ms at 196. Without control they become 50 ms
 * and 80 ms at the default amplitude. Size 3 does not vibrate, and neither does any size when
 * there is no vibrator. The codes expected are 100 with control, 103 without it, 102 with no
 * vibrator and 101 below Android 8.
 */
package com.garnevo.plugins.haptic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.VibrationEffect;
import android.os.VibratorManager;

import com.garnevo.durian.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HapticImplTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * The default vibrator's shadow, on which tests switch amplitude control and the vibrator's
     * presence.
     */
    private final ShadowVibrator vibrator = shadowOf(
            activity.getApplicationContext().getSystemService(VibratorManager.class).getDefaultVibrator());

    /**
     * The segments of the host's last vibration, to compare with those of the effect expected.
     */
    private static void assertVibrated(VibrationEffect expected) {
        // Reads the shadow's record of the last vibration from a static field. The cast needs the
        // expected effect to be Composed, which the one-shots built here are.
        List<Object> last = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        assertEquals(((VibrationEffect.Composed) expected).getSegments(), last);
    }

    @Test
    public void vibratesWithAmplitudeControl() {
        vibrator.setHasAmplitudeControl(true);

        assertTrue(HapticImpl.vibrate(1));
        assertVibrated(VibrationEffect.createOneShot(10, 128));
        assertTrue(HapticImpl.vibrate(2));
        assertVibrated(VibrationEffect.createOneShot(30, 196));
        assertEquals(100, HapticImpl.getSupportStatus());
    }

    @Test
    public void vibratesAtTheDefaultAmplitudeWithoutControl() {
        vibrator.setHasAmplitudeControl(false);

        assertTrue(HapticImpl.vibrate(1));
        assertVibrated(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        assertTrue(HapticImpl.vibrate(2));
        assertVibrated(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE));
        assertEquals(103, HapticImpl.getSupportStatus());
    }

    @Test
    public void otherSizesAndMissingVibratorsDoNotVibrate() {
        assertFalse(HapticImpl.vibrate(3));
        // Checked on the vibrator itself, because a false return alone would not show that nothing
        // vibrated.
        assertFalse(vibrator.isVibrating());

        vibrator.setHasVibrator(false);
        assertFalse(HapticImpl.vibrate(1));
        assertFalse(vibrator.isVibrating());
        assertEquals(102, HapticImpl.getSupportStatus());
    }

    @Test
    public void reportsNoSupportBelowAndroid8() {
        // Forces SDK level 25, below Android 8, through reflection on Build.VERSION.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);

        assertEquals(101, HapticImpl.getSupportStatus());
    }
}
