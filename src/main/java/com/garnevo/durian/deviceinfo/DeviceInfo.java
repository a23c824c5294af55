/*
 * Reports the status bar height as the top edge of the current activity's visible window frame.
 */
package com.garnevo.durian.deviceinfo;

import android.graphics.Rect;

import androidx.annotation.Keep;

import com.unity3d.player.UnityPlayer;

/**
 * 提供查詢 Android 設備資訊的功能。
 */
public class DeviceInfo {

    /**
     * 取得上方狀態列的高度。
     */
    @Keep
    public static int getStatusBarHeight() {
        Rect bounds = new Rect();
        UnityPlayer.currentActivity
                .getWindow()
                .getDecorView()
                .getWindowVisibleDisplayFrame(bounds);

        // The visible frame is the window area left after system decorations, so its top is the
        // pixel height taken by the bar above it.
        return bounds.top;
    }
}
