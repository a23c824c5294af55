/*
 * Opens the system app-details settings screen for this app from Unity's current activity, by
 * starting an intent whose data names this app's package.
 */
package com.garnevo.durian;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Keep;

import com.unity3d.player.UnityPlayer;

/**
 * 提供開啟系統設定頁面至功能。
 * <p>
 * 例如開啟本遊戲的系統設定頁面~
 */
public class OpenSettingsSupport {

    @Keep
    public static void openApplicationSettings() {
        Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a URI of the form package:<package name>, which selects whose details page opens.
        Uri uri = Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null);
        intent.setData(uri);

        activity.startActivity(intent);
    }
}
