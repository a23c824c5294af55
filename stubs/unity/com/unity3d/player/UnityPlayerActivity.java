// Stand-in for the Unity engine's player activity, which can't be had here: like the real one it
// makes itself the current activity and runs fullscreen. A Unity build brings the real one.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        // No player view is shown, unlike Unity's activity, which sets one.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
