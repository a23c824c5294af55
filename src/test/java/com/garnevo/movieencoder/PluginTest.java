/*
 * Checks the movie encoder plug-in under Robolectric. Frames and audio samples go in through
 * Plugin's statics, and exportMovie writes the kept window to a file and reports success through a
 * callback. Video uses the all-intra codec shadow and AAC an encoder that copies its input, so the
 * exported file is the test compares as raw frames followed by little-endian PCM, byte for byte.
 * setUp initializes both encoders and starts recording before each test. tearDown clears the
 * failure switch, releases the plug-in and removes the registered codecs, so no state carries over
 * between tests.
 */
package com.garnevo.movieencoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAllIntraMediaCodec.class)
public class PluginTest {

    /**
     * Bytes per frame passed to writeFrame, and the size of each frame in the expected file.
     */
    private static final int FRAME_SIZE = 16;
    /**
     * Samples per second, so one second of mono audio is 1,000 samples and a sample's index equals
     * its time in milliseconds.
     */
    private static final int SAMPLE_RATE = 1000;

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws IOException {
        // The audio encoder queues 1,024 samples (2,048 bytes) at a time, which the device moves on
        // by its output offset.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(2048 + ShadowAllIntraMediaCodec.OUTPUT_OFFSET, 2048, (in, out) -> out.put(in)));
        // A 1 s window at 10 fps with a key frame each second: 20 frames are held.
        Plugin.initializeVideoEncoder(16, 16, 100_000, 10, 1f, 1);
        Plugin.initializeAudioEncoder(SAMPLE_RATE, 1, 64_000);
        Plugin.startRecording();
    }

    @After
    public void tearDown() {
        // Reset before release, so a codec failure set in one test can't reach the next.
        ShadowAllIntraMediaCodec.failingType = null;
        Plugin.release();
        ShadowMediaCodec.clearCodecs();
    }

    /**
     * Runs the queued work on every looper, so buffer callbacks finish before the next write.
     */
    private static void idleLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    /**
     * Waits up to 30 s for the callback and fails the test if it never arrives.
     */
    private static boolean export(File output) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean result = new AtomicBoolean();
        Plugin.exportMovie(output.getPath(), isSuccessful -> {
            result.set(isSuccessful);
            done.countDown();
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void exportsTheLastWindowFromItsKeyFrameWithTheMatchingAudio() throws Exception {
        // 30 frames from 0.0 s to 2.9 s, each tagged in its first byte with its index.
        for (int i = 0; i < 30; i++) {
            byte[] frame = new byte[FRAME_SIZE];
            frame[0] = (byte) i;
            Plugin.writeFrame(frame, i * 100_000L);
            idleLoopers();
        }
        // 3 s of samples, each holding its own index, 0 to 2999.
        short[] samples = new short[3 * SAMPLE_RATE];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) i;
        }
        // The game hands in its ring of samples, read from offset 1,000 across the array's end.
        Plugin.writeAudioSamples(samples, 1000, samples.length);

        File output = folder.newFile("movie.mp4");
        assertTrue(export(output));

        // The newest frame is at 2.9 s, so the window starts at the key frame at 1.9 s.
        // The codec's buffers hold PCM in the device's order, little-endian.
        ByteBuffer expected = ByteBuffer.allocate(11 * FRAME_SIZE + 1100 * 2).order(ByteOrder.LITTLE_ENDIAN);
        // 11 frames, indices 19 to 29, of 16 bytes each: 176 bytes of video before the audio.
        for (int i = 19; i < 30; i++) {
            byte[] frame = new byte[FRAME_SIZE];
            frame[0] = (byte) i;
            expected.put(frame);
        }
        for (int i = 1900; i < 3000; i++) {
            // Reading the ring from offset 1000 wraps round, so window sample i is array element
            // (1000 + i) mod 3000: i = 1900 gives 2900 and i = 2000 gives 0. The 1,100 samples run
            // from 1.9 s to 3.0 s.
            expected.putShort((short) ((1000 + i) % 3000));
        }
        assertArrayEquals(expected.array(), Files.readAllBytes(output.toPath()));
    }

    @Test
    public void anExportThatCannotWriteItsFileReportsFalse() throws Exception {
        Plugin.writeFrame(new byte[FRAME_SIZE], 0);
        idleLoopers();
        Plugin.writeAudioSamples(new short[SAMPLE_RATE], 0, SAMPLE_RATE);

        // The parent directory does not exist, so writing the file fails and the callback reports
        // false.
        assertFalse(export(new File(folder.getRoot(), "missing/movie.mp4")));
    }

    private boolean exportWhileTheEncoderFails(String type) throws Exception {
        // Tells the codec shadow which MIME type to fail while this recording runs; tearDown
        // resets it.
        ShadowAllIntraMediaCodec.failingType = type;
        Plugin.writeFrame(new byte[FRAME_SIZE], 0);
        idleLoopers();
        Plugin.writeAudioSamples(new short[SAMPLE_RATE], 0, SAMPLE_RATE);
        return export(folder.newFile("movie.mp4"));
    }

    @Test
    public void aVideoCodecErrorEndsTheExportWithFalse() throws Exception {
        assertFalse(exportWhileTheEncoderFails(MediaFormat.MIMETYPE_VIDEO_AVC));
    }

    @Test
    public void anAudioCodecErrorEndsTheExportWithFalse() throws Exception {
        assertFalse(exportWhileTheEncoderFails(MediaFormat.MIMETYPE_AUDIO_AAC));
    }

    @Test
    public void ringBufferKeepsItsOrderOnceItWraps() {
        // Filled as VideoEncoder fills it: each slot made once, the head slot written, then advanced.
        RingBuffer<int[]> ring = new RingBuffer<>(3);
        for (int i = 0; i < ring.capacity(); i++) {
            ring.set(i, new int[1]);
        }
        for (int i = 0; i < 5; i++) {
            ring.headSlot()[0] = i;
            ring.advance();
        }

        // Five writes into three slots overwrite the values 0 and 1, leaving 2, 3 and 4. get(0) is
        // the oldest and newest is the last one written.
        assertEquals(3, ring.size());
        assertEquals(2, ring.get(0)[0]);
        assertEquals(3, ring.get(1)[0]);
        assertEquals(4, ring.newest()[0]);
    }
}
