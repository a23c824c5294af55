/*
 * Unity player activity that, once created, changes its window flags so the app does not run
 * fullscreen and the status bar stays visible.
 */
package com.garnevo.durian;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

/**
 * 使狀態列保持顯示（非全螢幕）。
 */
public class MainActivity extends UnityPlayerActivity {

    private void configureWindow() {
        Window window = getWindow();
        // 清除 FLAG_FULLSCREEN
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 強制非全螢幕，顯示狀態列
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so these flags are applied after the superclass's own setup.
        configureWindow();
    }
}
