/*
 * Drives movie export for Unity through two static encoder singletons shared by every call. The
 * expected order is: initialize both encoders, call startRecording, feed frames and PCM, call
 * exportMovie, and finally release. Any call that touches an encoder before its initializer has
 * run throws NullPointerException. exportMovie runs on a cached thread pool; it drains the video
 * encoder, encodes the matching audio range, muxes both tracks into an MP4 file and reports
 * through the callback.
 */
package com.garnevo.movieencoder;

import android.media.MediaMuxer;

import androidx.annotation.Keep;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 影片匯出外掛（視訊編碼器）。
 */
public final class Plugin {
    private static final String tag = "Plugin";

    /**
     * Threads are created on demand and reused, so each export runs off the Unity caller's thread.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static VideoEncoder videoEncoder;
    private static AudioEncoder audioEncoder;

    private Plugin() {
    }

    /**
     * 建立影片編碼器。
     *
     * @param width           視訊幀寬。
     * @param height          視訊幀高。
     * @param bitRate         目標位元率。
     * @param frameRate       目標影格率。
     * @param iFrameInterval  關鍵影格間隔（秒）。
     * @param windowSec       匯出之最近時段長度（秒）。
     */
    @Keep
    public static void initializeVideoEncoder(int width, int height, int bitRate, int frameRate, float iFrameInterval, int windowSec) throws IOException {
        // A second call keeps the existing encoder and ignores the new parameters.
        if (videoEncoder != null) {
            return;
        }

        videoEncoder = new VideoEncoder(width, height, bitRate, frameRate, iFrameInterval, windowSec);
    }

    /**
     * 將影格寫入至影片編碼器。
     *
     * @param frame       影格緩衝區。
     * @param timeStamp   影格時間戳記（微秒）。
     */
    @Keep
    public static void writeFrame(byte[] frame, long timeStamp) {
        videoEncoder.feedInput(frame, timeStamp);
    }

    /**
     * 取得分格高度。
     *
     * @return 分割高度。
     */
    @Keep
    public static int getVideoInputSliceHeight() {
        return videoEncoder.getSliceHeight();
    }

    /**
     * 取得分格間距。
     *
     * @return 分割間距。
     */
    @Keep
    public static int getVideoInputStride() {
        return videoEncoder.getStride();
    }

    /**
     * 初始化之音訊編碼器。
     */
    @Keep
    public static void initializeAudioEncoder(int sampleRate, int channelCount, int bitRate) throws IOException {
        if (audioEncoder != null) {
            return;
        }

        audioEncoder = new AudioEncoder(sampleRate, channelCount, bitRate);
    }

    /**
     * 將音訊資料寫入至編碼器。
     *
     * @param samples      音訊資料（短整數）。
     * @param offset       偏移長度。
     * @param size         資料長度。
     */
    @Keep
    public static void writeAudioSamples(short[] samples, int offset, int size) {
        // Replaces the whole PCM block on each call, so only the last block given before
        // exportMovie is encoded.
        audioEncoder.setInput(samples, offset, size);
    }

    /**
     * 匯出影片檔。
     * <p>
     * 由 {@code Unity} 端呼叫此函式後，會直接回傳且不會被阻塞至影片檔匯出完成。
     * 當影片檔寫出至裝置後，會透過 {@code callback} 來通知結果。
     *
     * @param outputPath   匯出之影片檔路徑。
     * @param callback 完成匯出後呼叫，若匯出成功則為 {@code true}，反之 {@code false}。
     */
    @Keep
    public static void exportMovie(String outputPath, ExportMovieCallback callback) {
        executor.execute(() -> {
            MediaMuxer muxer = null;
            try {
                videoEncoder.signalEndOfInputStream();
                videoEncoder.awaitOutputEnd();
                videoEncoder.stop();
                // 將影片的時間戳記換算為對應的聲音取樣位置。
                long audioOffset = videoEncoder.getStartTimeUs();
                // The audio range starts where the kept video starts; for example, a start of
                // 2000000 µs at 44100 Hz mono maps to index 88200.
                int startIndex = audioEncoder.timeToOffset(audioOffset);
                // Everything from startIndex to the end of the PCM block is encoded.
                int sampleCount = audioEncoder.getSampleCount() - startIndex;

                // 開始寫入編碼資料
                audioEncoder.start();
                // The start just before reconfigures the audio codec even if startRecording
                // already started it, clearing samples from any earlier export.
                audioEncoder.encode(sampleCount, startIndex);
                audioEncoder.awaitEncodingFinished();
                audioEncoder.stop();
                muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                // Tracks are added only after both encoders have finished, because the codecs set
                // their output formats during encoding and addTrack must come before muxer.start.
                int videoTrackIndex = muxer.addTrack(videoEncoder.getOutputFormat());
                int audioTrackIndex = muxer.addTrack(audioEncoder.getOutputFormat());
                muxer.start();
                MovieLogger.log(tag, "muxer started");

                // 開始將影音寫入至新檔
                videoEncoder.writeSamples(muxer, videoTrackIndex);
                // All video samples are written before any audio sample.
                audioEncoder.writeSamples(muxer, audioTrackIndex);

                // 釋放資源
                muxer.stop();
                muxer.release();

                MovieLogger.log(tag, "movie exported: %s", outputPath);
                // Reached only on success; after a failure this reconfigure is skipped.
                videoEncoder.configureCodec();

                // The callback runs on the pool thread, not on the thread that called exportMovie.
                if (callback != null)
                    callback.onComplete(true);
            } catch (Exception e) {
                e.printStackTrace();
                // Closes the output file that a failed track, write or stop left open.
                if (muxer != null)
                    muxer.release();
                if (callback != null)
                    callback.onComplete(false);
            }
        });
    }

    /**
     * 將編碼器資源盡數釋放。
     */
    @Keep
    public static void release() {
        // Both encoders must exist here; afterwards the initializers can create new ones.
        videoEncoder.release();
        videoEncoder = null;

        audioEncoder.release();
        audioEncoder = null;
    }

    @Keep
    public static void setLogging(boolean shouldEnable) {
        // Sets MovieLogger's static enabled flag.
        MovieLogger.enabled = shouldEnable;
    }

    @Keep
    public static void startRecording() {
        // Starts both codecs; the audio encoder gets its PCM only later, from exportMovie.
        videoEncoder.start();
        audioEncoder.start();
    }
}
