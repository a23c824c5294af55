/*
 * Encodes raw YUV420 semi-planar frames to AVC with an asynchronous MediaCodec and keeps copies of
 * the latest encoded frames in a RingBuffer. Calls go: constructor, start, repeated feedInput,
 * signalEndOfInputStream, awaitOutputEnd, then writeSamples into a muxer track built from
 * getOutputFormat. The codec callback thread queues free input indices for feedInput and stores
 * each output frame in the ring. outputEnded and codecError are published under LOCK, so
 * awaitOutputEnd can block until the stream finishes or fails.
 */
package com.garnevo.movieencoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class VideoEncoder {

    private static final String TAG = "d";
    /**
     * Static, so every encoder instance shares one monitor; notifyAll wakes all waiters, and each
     * one rechecks its own outputEnded.
     */
    private static final Object LOCK = new Object();

    /**
     * Unbounded queue. onInputBufferAvailable fills it on the callback thread, and feedInput and
     * signalEndOfInputStream drain it.
     */
    private final BlockingQueue<Integer> availableInputs = new LinkedBlockingQueue<>();
    private final int height;
    private final MediaCodec.Callback codecCallback = new EncoderCallback();
    private final int width;
    private final long windowUs;
    private RingBuffer<FrameBuffer> frames;

    private MediaCodec codec;
    private MediaFormat format;
    private HandlerThread callbackThread;
    private volatile boolean inputEnded;
    private volatile boolean outputEnded;
    private volatile MediaCodec.CodecException codecError;

    private MediaFormat outputFormat;
    private int stride;
    private int sliceHeight;

    public VideoEncoder(int width, int height, int bitrate, int frameRate, float iFrameInterval, int windowSec) throws IOException {
        this.width = width;
        this.height = height;

        windowUs = windowSec * (long) 1e6;

        // Holds the window plus one key frame interval, so the key frame just before the window
        // start is still buffered. At 30 fps, a 10 s window and a 1 s interval give ceil(30 × 11)
        // = 330 slots.
        int bufferSize = (int) Math.ceil(frameRate * (windowSec + iFrameInterval));
        this.frames = new RingBuffer<>(bufferSize);
        for (int i = 0; i < frames.capacity(); i++) {
            frames.set(i, new FrameBuffer());
        }

        this.format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        } else {
            // integer interval below API 25
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, (int) iFrameInterval);
        }

        configureCodec();
    }

    /**
     * Scans from newest to oldest, remembers each key frame and stops at the first one at or
     * before newestTime. With key frames every second, the newest frame at 12.5 s and a 10 s
     * window, the target is 2.5 s and the frame at 2 s wins. If no key frame is that old, the
     * oldest buffered one is returned; with none at all, the result is -1.
     */
    private int findKeyFrame(long newestTime) {
        int result = -1;
        for (int i = frames.size() - 1; i >= 0; i--) {
            MediaCodec.BufferInfo info = this.frames.get(i).info;
            if (isKeyFrame(info)) {
                result = i;
                if (info.presentationTimeUs <= newestTime) {
                    break;
                }
            }
        }
        return result;
    }

    private static boolean isKeyFrame(MediaCodec.BufferInfo info) {
        return (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
    }

    /**
     * Runs on the codec callback thread and writes into the head slot, which overwrites the oldest
     * frame once the ring is full.
     */
    private void handleOutputBuffer(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        // Empty and codec-config buffers are not stored; the end-of-stream buffer may hold the last
        // frame.
        if (info.size != 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            ByteBuffer outputBuffer = codec.getOutputBuffer(index);
            MovieLogger.log(TAG, "store frame %d", this.frames.headIndex());
            FrameBuffer buf = this.frames.headSlot();
            // The copy has to happen before releaseOutputBuffer below, because that call hands the
            // codec's ByteBuffer back.
            buf.copyFrom(outputBuffer);
            // The copy starts at 0, whatever the codec's offset was.
            buf.info.set(0, info.size, info.presentationTimeUs, info.flags);
            this.frames.advance();
        }

        // Every buffer goes back to the codec, whether stored or not.
        codec.releaseOutputBuffer(index, false);

        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            // end of stream reached
            synchronized (LOCK) {
                outputEnded = true;
                LOCK.notifyAll();
            }
        }
    }

    public long getBufferedDurationUs() {
        return frames.newest().info.presentationTimeUs - getStartTimeUs();
    }

    /**
     * The index of the key frame that the exported window starts at.
     */
    private int findWindowStart() {
        return findKeyFrame(frames.newest().info.presentationTimeUs - windowUs);
    }

    /**
     * The time of the first frame that writeSamples writes.
     */
    public long getStartTimeUs() {
        return frames.get(findWindowStart()).info.presentationTimeUs;
    }

    public MediaFormat getOutputFormat() {
        return outputFormat;
    }

    public int getSliceHeight() {
        return sliceHeight;
    }

    public int getStride() {
        return stride;
    }

    public void release() {
        if (codec != null) {
            codec.release();
            codec = null;
        }
        format = null;

        outputFormat = null;
        frames = null;
        availableInputs.clear();
    }

    /**
     * Creates the encoder only once. reset returns it to the uninitialized state, so the callback
     * and format can be applied again, and then all per-run state is cleared.
     */
    public void configureCodec() throws IOException {
        if (codec == null) {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        }
        codec.reset();
        // The callback goes before configure, which puts the codec in asynchronous mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            callbackThread = new HandlerThread(TAG);
            callbackThread.start();
            Handler callbackHandler = new Handler(callbackThread.getLooper());
            codec.setCallback(this.codecCallback, callbackHandler);
        } else {
            codec.setCallback(this.codecCallback);
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        MediaFormat inputFormat = codec.getInputFormat();

        // stride and slice height define the input buffer layout
        stride = inputFormat.containsKey(MediaFormat.KEY_STRIDE) ? inputFormat.getInteger(MediaFormat.KEY_STRIDE) : width;
        // With stride 1280 and slice height 720, the interleaved chroma plane starts at byte 1280
        // × 720 = 921,600 of the input buffer.
        sliceHeight = inputFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT) ? inputFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : height;

        availableInputs.clear();
        // Only filled slots are reset. clear then rewinds head and count but keeps every
        // FrameBuffer along with its grown capacity.
        for (int i = 0; i < frames.size(); i++) {
            frames.get(i).reset();
        }
        frames.clear();
        inputEnded = false;
        outputEnded = false;
        codecError = null;
    }

    /**
     * Setting inputEnded first makes later feedInput calls return at once. take then blocks until
     * the callback offers a free input buffer, which is queued empty with only the end-of-stream
     * flag.
     */
    public void signalEndOfInputStream() throws InterruptedException {
        this.inputEnded = true;
        int bufferIndex = this.availableInputs.take();
        this.codec.queueInputBuffer(bufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    public void start() {
        codec.start();
    }

    public void stop() {
        codec.stop();
        if (callbackThread != null) {
            callbackThread.quitSafely();
            callbackThread = null;
        }
    }

    /**
     * Throws the codec's error if the output ended with one.
     */
    public void awaitOutputEnd() throws InterruptedException {
        synchronized (LOCK) {
            // The loop also covers spurious wakeups and notifications meant for other encoders
            // that share LOCK.
            while (!outputEnded) {
                LOCK.wait();
            }
        }
        if (codecError != null) {
            throw codecError;
        }
    }

    /**
     * Writes from the window's key frame to the newest frame and shifts times so the first sample
     * is at 0. A key frame at 2,000,000 µs is written at 0, and the newest frame at 12,500,000 µs
     * is written at 10,500,000.
     */
    public void writeSamples(MediaMuxer muxer, int trackIndex) {
        int gop = findWindowStart();
        long oldestTime = this.frames.get(gop).info.presentationTimeUs;
        for (int i = gop; i < this.frames.size(); i++) {
            FrameBuffer buf = this.frames.get(i);
            // The shift changes the stored BufferInfo in place, so the buffered times stay shifted
            // after this call.
            buf.info.presentationTimeUs -= oldestTime;
            MovieLogger.log(TAG,
                    "write sample: [Track #%d] Size=%d, Time=%.2f[s]",
                    trackIndex,
                    buf.info.size,
                    buf.info.presentationTimeUs / 1e6f);
            muxer.writeSampleData(trackIndex, buf.getData(), buf.info);
        }
    }

    /**
     * Never blocks. A frame is dropped silently when the stream has ended or no input buffer is
     * free.
     */
    public void feedInput(byte[] input, long presentationTimeUs) {
        if (inputEnded || outputEnded) {
            return;
        }
        if (availableInputs.isEmpty()) {
            return;
        }

        try {
            int bufferIndex = this.availableInputs.take();
            ByteBuffer dst = codec.getInputBuffer(bufferIndex);
            // clear sets the position to 0 so the bytes start at offset 0, as queueInputBuffer is
            // told. Input larger than the buffer makes put throw BufferOverflowException.
            dst.clear();
            dst.put(input);
            codec.queueInputBuffer(bufferIndex, 0, input.length, presentationTimeUs, 0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reusable copy of one encoded frame; its buffer starts at 4096 bytes and only grows.
     */
    private static final class FrameBuffer {
        public final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        private ByteBuffer data;

        public FrameBuffer() {
            data = ByteBuffer.allocate(4096);
        }

        public ByteBuffer getData() {
            return data;
        }

        public void reset() {
            info.set(0, 0, 0, 0);
            data.clear();
        }

        public void copyFrom(ByteBuffer src) {
            if (data.capacity() < src.limit()) {
                MovieLogger.log(TAG, "expand: %d -> %d", data.capacity(), src.limit());
                data = ByteBuffer.allocate(src.limit());
            }
            data.clear();
            data.put(src);
        }
    }

    private final class EncoderCallback extends MediaCodec.Callback {
        @Override
        public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
            e.printStackTrace();
            // No more output comes, so the output ends here with the error.
            synchronized (LOCK) {
                codecError = e;
                outputEnded = true;
                LOCK.notifyAll();
            }
        }

        @Override
        public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
            VideoEncoder.this.availableInputs.add(index);
        }

        @Override
        public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
            VideoEncoder.this.handleOutputBuffer(codec, index, info);
        }

        @Override
        public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
            // For AVC, this format carries the codec-specific data a muxer track needs; callers
            // read it through getOutputFormat.
            VideoEncoder.this.outputFormat = format;
        }
    }
}
