// Stand-in for the Unity engine's player class, which can't be had here: it holds only the
// activity that the plug-ins read. A Unity build brings the real one.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
