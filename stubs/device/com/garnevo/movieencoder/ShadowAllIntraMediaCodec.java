// Stand-in for the device's hardware encoders, which can't be had here: Robolectric's codec copies
// each buffer through as it is, and this shadow makes it act as a device's encoder does. Every
// buffer is marked a key frame, as an all-intra encoder does; the first output after start is the
// codec-specific data, flagged CODEC_CONFIG; each output is reported at an offset of OUTPUT_OFFSET
// bytes; and an encoder whose type a test names in failingType reports an error for its end of stream.
// Used through @Config(shadows = ShadowAllIntraMediaCodec.class).
package com.garnevo.movieencoder;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

@Implements(MediaCodec.class)
public class ShadowAllIntraMediaCodec extends ShadowMediaCodec {

    public static final int OUTPUT_OFFSET = 8;
    /** The codec-specific data that Robolectric's codec gives as csd-0 in its output format. */
    private static final byte[] CODEC_SPECIFIC_DATA = {0x13, 0x10};

    static String failingType;

    private String type;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        super.__constructor__(name, nameIsType, encoder);
        type = name;
    }

    @Implementation
    @Override
    protected void native_start() {
        super.native_start();
        // The codec-specific data comes out through a second slot, beside the first input slot.
        BlockingQueue<Integer> freeIndices = ReflectionHelpers.getField(this, "inputBuffersPendingDequeue");
        int index = freeIndices.remove();
        inputBuffer(index).clear().put(CODEC_SPECIFIC_DATA);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, CODEC_SPECIFIC_DATA.length, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        ReflectionHelpers.callInstanceMethod(ShadowMediaCodec.class, this, "makeOutputBufferAvailable",
                from(int.class, index), from(MediaCodec.BufferInfo.class, info));
    }

    @Implementation
    @Override
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 && type.equals(failingType)) {
            MediaCodec.CodecException error = ReflectionHelpers.callConstructor(MediaCodec.CodecException.class,
                    from(int.class, 0), from(int.class, 0), from(String.class, "encoder failed"));
            // Posted as the native codec posts its callbacks: what 1 is a callback, arg1 3 an error.
            ReflectionHelpers.callInstanceMethod(ShadowMediaCodec.class, this, "postFakeNativeEvent",
                    from(int.class, 1), from(int.class, 3), from(int.class, 0), from(Object.class, error));
            return;
        }
        // The data moves on by OUTPUT_OFFSET, so the codec reports its output at that offset.
        ByteBuffer input = inputBuffer(index);
        byte[] data = new byte[size];
        input.position(offset);
        input.get(data);
        input.position(offset + OUTPUT_OFFSET);
        input.put(data);
        // The output is the input bytes unchanged, moved by OUTPUT_OFFSET, unlike a real encoder,
        // which compresses them; every frame is flagged a key frame whatever its content.
        super.native_queueInputBuffer(index, offset + OUTPUT_OFFSET, size, presentationTimeUs, flags | MediaCodec.BUFFER_FLAG_KEY_FRAME);
    }

    private ByteBuffer inputBuffer(int index) {
        ByteBuffer[] inputBuffers = ReflectionHelpers.getField(this, "inputBuffers");
        return inputBuffers[index];
    }
}
