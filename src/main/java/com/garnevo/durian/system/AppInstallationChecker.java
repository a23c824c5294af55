/*
 * Checks whether a given package exists on the device by asking the package manager for its
 * application info and treating a failed lookup as not installed.
 */
package com.garnevo.durian.system;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.Keep;

import com.unity3d.player.UnityPlayer;

/**
 * 提供檢查 App 是否安裝至功能。
 */
public final class AppInstallationChecker {

    /**
     * 判斷 Android 設備上是否安裝了指定的 App。
     */
    @Keep
    public static boolean isPackageInstalled(String packageName) {
        Activity activity = UnityPlayer.currentActivity;
        PackageManager packageManager = activity.getPackageManager();

        try {
            packageManager.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // Thrown when the package manager finds no such package, which also covers packages
            // this app is not allowed to see.
            return false;
        }
    }
}
