/*
 * Vibrates the device for Unity callers in two sizes, 1 and 2, and reports what vibration the
 * device supports. vibrate gets the platform Vibrator and picks a duration-only call below API 26.
 * Without amplitude control it uses a VibrationEffect at default amplitude, and otherwise a
 * shorter effect with an explicit amplitude. Any other size returns false without vibrating.
 */
package com.garnevo.plugins.haptic;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import com.unity3d.player.UnityPlayer;

public final class HapticImpl {

    /**
     * From API 31 the VibratorManager's default vibrator is used instead of the VIBRATOR_SERVICE
     * lookup.
     */
    private static Vibrator getVibrator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return getVibratorManagerVibrator();
        } else {
            return getLegacyVibrator();
        }
    }

    @SuppressWarnings("deprecation")
    private static Vibrator getLegacyVibrator(){
        return (Vibrator) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private static Vibrator getVibratorManagerVibrator() {
        VibratorManager vibratorManager = (VibratorManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        return vibratorManager.getDefaultVibrator();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static boolean vibrateWithAmplitude(Vibrator vibrator, int effectSize) {
        if (effectSize == 1) {
            // Amplitude ranges from 1 to 255, so 128 and 196 are roughly half and three quarters
            // of full strength.
            vibrator.vibrate(VibrationEffect.createOneShot(10, 128)); // 小
        } else if (effectSize == 2) {
            vibrator.vibrate(VibrationEffect.createOneShot(30, 196)); // 大
        } else {
            return false;
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    private static boolean vibrateLegacy(Vibrator vibrator, int effectSize) {
        if (effectSize == 1) {
            vibrator.vibrate(10); // 小
        } else if (effectSize == 2) {
            vibrator.vibrate(30); // 大
        } else {
            return false;
        }
        return true;
    }

    /**
     * Only reached after vibrate's API 26 check, since VibrationEffect exists from that level.
     */
    private static boolean vibrateDefaultAmplitude(Vibrator vibrator, int effectSize) {
        if (effectSize == 1) {
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)); // 小
        } else if (effectSize == 2) {
            vibrator.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE)); // 大
        } else {
            return false;
        }
        return true;
    }

    @Keep
    public static int getSupportStatus() {
        Vibrator vibrator = getVibrator();
        if (!vibrator.hasVibrator()) {
            return 102;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return 101;
        }
        if (!vibrator.hasAmplitudeControl()) {
            return 103;
        }
        return 100;
    }

    @SuppressWarnings("deprecation")
    @Keep
    public static boolean vibrate(int effectSize) {
        Vibrator vibrator = getVibrator();
        // getSystemService can return null, in which case vibrate returns false instead of
        // failing.
        if (vibrator == null) return false;

        // androidではvibarte自体を発行しても、hasVibarte()の判定でfailすると振動させないようにする。
        if (!vibrator.hasVibrator()) return false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return vibrateLegacy(vibrator, effectSize);
        }

        // 振幅制御に対応しない端末では既定の振幅で振動させる
        if (!vibrator.hasAmplitudeControl()) {
            return vibrateDefaultAmplitude(vibrator, effectSize);
        }

        return vibrateWithAmplitude(vibrator, effectSize);
    }
}
