/*
 * Callback interface reporting whether adding a video to the album succeeded.
 */
package com.garnevo.albumsupport;

import androidx.annotation.Keep;

/**
 * 影片加入相簿完成時之回呼。
 */
@Keep
public interface AddToAlbumCallback {
    void onCompleted(boolean success);
}
