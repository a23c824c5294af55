/*
 * Runs the plug-ins end to end as the game's scripts would. After launch it prints the status-bar
 * state and height, shares a text file, then records 40 video frames and 4 s of audio, exports
 * them as a movie and shares the movie. Results are printed, not asserted. Video goes through the
 * ShadowAllIntraMediaCodec shadow, and AAC through an encoder registered on ShadowMediaCodec that
 * copies its input to its output.
 */
package com.garnevo.durian;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import com.garnevo.durian.deviceinfo.DeviceInfo;
import com.garnevo.library.filesharing.FileShare;
import com.garnevo.movieencoder.Plugin;
import com.garnevo.movieencoder.ShadowAllIntraMediaCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The start: Android (Robolectric here) launches MainActivity, then this does what the game's
 * scripts would through the plug-ins' statics, and prints what they give back. Its name keeps it
 * out of the normal test run; the README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAllIntraMediaCodec.class)
public class UnityHostExample {

    /**
     * The authority that the shared content URIs carry; FileShareTest expects the same value.
     */
    private static final String AUTHORITY = "com.garnevo.durian.fileprovider";

    private MainActivity activity;

    /**
     * Shares a file and pulls the shared URI back out: the started intent is a chooser that wraps
     * the SEND intent, and the URI is that intent's EXTRA_STREAM.
     */
    private Uri share(File file, String type) {
        FileShare.shareFile(file.getAbsolutePath(), type, "shared from the game", AUTHORITY);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        return send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    @Test
    public void runTheGame() throws Exception {
        // Launched first: share reads the intents this activity started.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int flags = activity.getWindow().getAttributes().flags;
        System.out.println("status bar shown: " + ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0));
        System.out.println("status bar height: " + DeviceInfo.getStatusBarHeight() + " px");

        File note = new File(activity.getCacheDir(), "score.txt");
        Files.write(note.toPath(), "best score: 4200".getBytes(StandardCharsets.UTF_8));
        System.out.println("shared file: " + share(note, "text/plain"));

        recordAndExport();
    }

    private void recordAndExport() throws Exception {
        // The host's AAC codec takes the 2,048-byte chunks that the audio encoder queues, moved on by
        // the device's output offset.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(2048 + ShadowAllIntraMediaCodec.OUTPUT_OFFSET, 2048, (in, out) -> out.put(in)));
        Plugin.initializeVideoEncoder(16, 16, 100_000, 10, 1f, 2);
        Plugin.initializeAudioEncoder(8000, 1, 32_000);
        Plugin.startRecording();
        for (int i = 0; i < 40; i++) {
            // Sized from the encoder's own input stride and slice height times 3/2, for example 16
            // × 16 × 3 / 2 = 384 bytes for a stride and slice height of 16.
            byte[] frame = new byte[Plugin.getVideoInputStride() * Plugin.getVideoInputSliceHeight() * 3 / 2];
            // The first byte carries the frame's index, so the frames can be told apart in the
            // output.
            frame[0] = (byte) i;
            // Timestamps are in microseconds and 100,000 apart, which is 10 frames per second.
            Plugin.writeFrame(frame, i * 100_000L);
            // Lets the encoder's thread hand back its input buffer before the next frame.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
        // 4 s of mono samples at the 8,000 Hz set above, a sine wave with an amplitude of 8,000.
        short[] samples = new short[4 * 8000];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (Math.sin(i / 8.0) * 8000);
        }
        // The whole array goes in with one call, starting at offset 0.
        Plugin.writeAudioSamples(samples, 0, samples.length);

        File movie = new File(activity.getCacheDir(), "replay.mp4");
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean exported = new AtomicBoolean();
        Plugin.exportMovie(movie.getAbsolutePath(), isSuccessful -> {
            exported.set(isSuccessful);
            done.countDown();
        });
        // The result of the wait is not checked: if it times out, exported is still false and the
        // printout shows that.
        done.await(30, TimeUnit.SECONDS);
        // Released only after the export has reported or the wait has run out.
        Plugin.release();
        System.out.println("movie exported: " + exported.get() + ", " + movie.length() + " bytes");
        System.out.println("shared movie: " + share(movie, "video/mp4"));
    }
}
