/*
 * Keeps an application context in a static field so static code can get the AudioManager;
 * setContext must run first.
 */
package com.garnevo.serenade;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import androidx.annotation.Keep;

public class SerenadeContext {

    private static Context context;

    public static AudioManager getAudioManager() {
        if (context != null) {
            return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        } else {
            throw new IllegalStateException("should call this method after setContext is done");
        }
    }

    public static @Keep Context getContext() {
        return context;
    }

    public static @Keep void setContext(Activity activity) {
        // The application context is stored instead of the Activity, so the static field does not
        // keep that Activity alive.
        context = activity.getApplicationContext();
    }
}
