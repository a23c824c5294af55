/*
 * Encodes a block of interleaved 16-bit PCM into AAC LC in memory and later writes the frames to a
 * MediaMuxer track. setInput copies the PCM in. start configures the codec in asynchronous mode on
 * its own handler thread. encode then feeds chunks as the codec hands out free input indices
 * through a blocking queue. Output frames are collected on the handler thread, and
 * awaitEncodingFinished blocks on a shared lock until end of stream or an error. Only after that
 * should getOutputFormat and writeSamples be used.
 */
package com.garnevo.movieencoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The encoder for audio buffers.
 */
public class AudioEncoder {
    private static final String tag = "b";

    /**
     * Guards encodingFinished and codecError between the codec's handler thread and the thread
     * waiting in awaitEncodingFinished. The lock hand-off also makes the samples list filled on
     * the handler thread visible to writeSamples.
     */
    private final Object lock = new Object();
    private final MediaCodec codec;

    private final MediaFormat format;

    private final List<EncodedSample> samples = new ArrayList<>();
    private final CodecCallback callback = new CodecCallback();
    private final int sampleRate;
    private final int channelCount;

    /**
     * Null until setInput runs, so encode and getSampleCount need setInput first.
     */
    private short[] pcmBuffer;
    private MediaFormat outputFormat;
    private final BlockingQueue<Integer> availableInputIndices = new LinkedBlockingQueue<>();

    private HandlerThread handlerThread;

    private volatile boolean encodingFinished;
    private volatile MediaCodec.CodecException codecError;

    /**
     * Creates {@link AudioEncoder} instance.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public AudioEncoder(int sampleRate, int channelCount, int bitRate) throws IOException {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        this.format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        this.format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

        this.codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
    }

    private static void putShorts(ByteBuffer byteBuffer, short[] shorts, int offset, int length) {
        // Rejects a range that runs past the array before any short is written, so the target
        // buffer's position is left unchanged.
        if (shorts.length < offset + length)
            throw new IndexOutOfBoundsException();

        for (int i = 0; i < length; i++) {
            // Each putShort advances the position by two bytes and throws BufferOverflowException
            // once fewer than two remain, so the range must fit the codec's input buffer.
            byteBuffer.putShort(shorts[offset + i]);
        }
    }

    private void onOutputBuffer(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        // Codec-config data is no audio frame, and an empty end-of-stream buffer holds none; neither
        // is stored.
        if (info.size != 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            ByteBuffer sourceBuffer = codec.getOutputBuffer(index);
            // The data is copied into a heap buffer so the codec's buffer can be released right away
            // and kept until muxing; only the bytes from the codec's offset on are taken.
            ByteBuffer buffer = ByteBuffer.allocate(sourceBuffer.remaining());
            buffer.put(sourceBuffer);
            MovieLogger.log(tag, "encoded size = %d", buffer.limit());
            samples.add(new EncodedSample(info.presentationTimeUs, buffer));
        }
        codec.releaseOutputBuffer(index, false);

        // If the encoder has finished encoding all buffers, release the lock.
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            synchronized (lock) {
                encodingFinished = true;
                lock.notifyAll();
            }
        }
    }

    private void queueEndOfStream() throws InterruptedException {
        int index = availableInputIndices.take();
        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    private void queueInput(int bufferIndex, short[] data, int offset, int size, long presentationTimeUs) {
        ByteBuffer buffer = codec.getInputBuffer(bufferIndex);
        // clear resets the position to zero, so after putShorts the position equals the bytes
        // written, twice size, which becomes the queued length.
        buffer.clear();
        putShorts(buffer, data, offset, size);
        codec.queueInputBuffer(bufferIndex, 0, buffer.position(), presentationTimeUs, 0);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void configureCodec() {
        availableInputIndices.clear();
        samples.clear();
        handlerThread = new HandlerThread(tag);
        handlerThread.start();
        // reset returns the codec to its uninitialized state from any state, so start works again
        // after an earlier start or stop. The callback is set before configure, as asynchronous
        // mode requires.
        codec.reset();
        codec.setCallback(callback, new Handler(handlerThread.getLooper()));
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encodingFinished = false;
        codecError = null;
    }

    public void encode(int sampleCount, int offset) {
        MovieLogger.log(tag, "encode audio: buffer length=%d, encode offset=%d, length=%d", pcmBuffer.length, offset, sampleCount);
        // Chunk size is counted in shorts, not frames, so 1024 shorts are 512 stereo frames; the
        // last chunk is cut to what remains.
        int encodeSize = 1024;
        offset = Math.max(offset, 0);
        // Example: 10000 shorts, offset 9000 and sampleCount 5000 give sampleCount 1000; a
        // negative offset becomes 0.
        sampleCount = Math.min(sampleCount, pcmBuffer.length - offset);

        try {
            for (int i = 0; i < sampleCount; i += encodeSize) {
                // Make sure the buffer length is not out of bounds.

                encodeSize = Math.min(encodeSize, sampleCount - i);

                // Times count from the start of the encoded range, not from offset, and i is
                // divided by channelCount first to get frames. For example, i = 2048 in stereo at
                // 44100 Hz gives 1024 frames and 23219 µs.
                long presentationTimeUs = i / channelCount * 1000000L / sampleRate;
                // Blocks until the callback thread has offered a free input buffer.
                int bufferIndex = availableInputIndices.take();
                queueInput(bufferIndex, pcmBuffer, offset + i, encodeSize, presentationTimeUs);
                MovieLogger.log(tag, "queued: index=%d, buffer pos=%d, pt=%.2f[s]", bufferIndex, i, presentationTimeUs / 1E6f);
            }

            // Queued even when sampleCount is zero or negative, so the codec still reaches end of
            // stream.
            queueEndOfStream();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public int timeToOffset(long microseconds) {
        // The cast comes before the channel multiply, so the result lands on a frame boundary. For
        // example, 48000 Hz stereo at 1500000 µs gives 72000 frames, which is 144000 shorts.
        return (int) (sampleRate * microseconds / 1000000) * channelCount;
    }

    public MediaFormat getOutputFormat() {
        return outputFormat;
    }

    public int getSampleCount() {
        return pcmBuffer.length;
    }

    public void release() {
        codec.stop();
        codec.release();
    }

    public void start() {
        configureCodec();
        codec.start();
    }

    public void stop() {
        codec.stop();
        handlerThread.quitSafely();
        handlerThread = null;
    }

    /**
     * Throws the codec's error if encoding finished with one.
     */
    public void awaitEncodingFinished() throws InterruptedException {
        synchronized (lock) {
            // Loops so that a spurious wake-up cannot return before one of the callbacks has set
            // the flag.
            while (!encodingFinished)
                lock.wait();
        }
        if (codecError != null)
            throw codecError;
    }

    public void writeSamples(MediaMuxer muxer, int trackIndex) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        for (EncodedSample sample : samples) {
            ByteBuffer buffer = sample.getBuffer();
            // Each stored buffer holds exactly one frame's bytes, so offset 0 and its limit
            // describe the whole frame. Samples go out in the order the codec produced them.
            info.set(0, buffer.limit(), sample.getPresentationTimeUs(), 0);
            muxer.writeSampleData(trackIndex, buffer, info);
            MovieLogger.log(tag, "write sample: [Track #%d] Size=%d, Time=%.2f[s]", trackIndex, info.size, info.presentationTimeUs / 1000000f);
        }
    }

    public void setInput(short[] shorts, int offset, int size) {
        // Copies `size` samples starting at `offset`, wrapping around the end of `shorts`.
        pcmBuffer = new short[size];

        for (int i = 0; i < size; i++) {
            // Example: shorts of length 10, offset 8 and size 4 copy indices 8, 9, 0 and 1; an
            // empty array with size above zero fails on the modulo.
            pcmBuffer[i] = shorts[(offset + i) % shorts.length];
        }
    }

    private final class CodecCallback extends MediaCodec.Callback {
        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            e.printStackTrace();
            // No more output comes, so encoding finishes here with the error.
            synchronized (lock) {
                codecError = e;
                encodingFinished = true;
                lock.notifyAll();
            }
        }

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            availableInputIndices.add(index);
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            onOutputBuffer(codec, index, info);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat outputFormat) {
            // Read by Plugin when it adds the audio track, after encoding has finished.
            AudioEncoder.this.outputFormat = outputFormat;
        }
    }

    /**
     * Pairs one encoded frame's bytes with its presentation time until writeSamples passes them to
     * the muxer.
     */
    private static class EncodedSample {
        private final ByteBuffer buffer;
        private final long presentationTimeUs;

        public EncodedSample(long presentationTimeUs, ByteBuffer buffer) {
            this.buffer = buffer;
            this.presentationTimeUs = presentationTimeUs;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public long getPresentationTimeUs() {
            return presentationTimeUs;
        }
    }
}
