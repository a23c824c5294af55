// Stand-in for the device's hardware encoders, which can't be had here: Robolectric's codec copies
// each buffer through as it is, and this shadow marks every buffer a key frame, as an all-intra
// encoder does. Used through @Config(shadows = ShadowAllIntraMediaCodec.class).
package com.garnevo.movieencoder;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowAllIntraMediaCodec extends ShadowMediaCodec {

    @Implementation
    @Override
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags | MediaCodec.BUFFER_FLAG_KEY_FRAME);
    }
}
