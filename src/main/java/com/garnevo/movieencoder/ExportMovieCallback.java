/*
 * Callback interface through which an export reports whether the movie file was written.
 */
package com.garnevo.movieencoder;

import androidx.annotation.Keep;

@Keep
public interface ExportMovieCallback {

    /**
     * 當影片匯出完成時會被呼叫。
     *
     * @param isSuccessful 成功與否。
     */
    void onComplete(boolean isSuccessful);
}
