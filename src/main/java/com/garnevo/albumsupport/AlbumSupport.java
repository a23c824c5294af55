package com.garnevo.albumsupport;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 提供將影片複製至相簿至功能。
 * <p>
 * 需要在 AndroidManifest.xml 中開啟以下權限：
 * <ul>
 * <li>android.permission.WRITE_EXTERNAL_STORAGE</li>
 * </ul>
 */
public final class AlbumSupport {

    private static void saveVideo(String srcFilePath, String displayName) throws IOException {
        File srcFile = new File(srcFilePath);

        // API 29 is Android 10, where the MediaStore insert with IS_PENDING is used instead of
        // writing the public Movies folder directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // for Android 10 or later
            copyToMediaStore(srcFile, displayName);
        } else { // for Android 9 or earlier
            copyToMoviesFolder(srcFile, displayName);
        }
    }

    @Keep
    public static void addToAlbum(String srcFilePath, String displayName, AddToAlbumCallback callback) {
        // A new single-thread executor is made per call, so each call owns its own worker thread;
        // the shutdown below lets that thread end once the save is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                saveVideo(srcFilePath, displayName);
                // Any exception from saving, including a missing source file or a null content
                // URI, reaches the catch and reports false.
                callback.onCompleted(true);
            } catch (Exception e) {
                e.printStackTrace();
                callback.onCompleted(false);
            }
        });
        executor.shutdown();
    }

    /**
     * 將影片複製至公用資料夾 Movies 內，僅用於 Android 9 以前。
     *
     * @param srcFile    原始影片檔。
     * @param fileName   影片名稱。
     * @throws IOException 複製失敗
     */
    private static void copyToMoviesFolder(File srcFile, String fileName) throws IOException {
        // The destination name is used as given, so an existing file of the same name in Movies is
        // overwritten.
        File destDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        File destFile = new File(destDir, fileName);

        try (InputStream inputStream = new FileInputStream(srcFile);
             OutputStream outputStream = new FileOutputStream(destFile)) {
            // 將 mp4 檔複製到 Movies 資料夾下。
            copyStream(inputStream, outputStream);
        }

        // 將摘要資訊寫入至 MediaStore 內。
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // DATA points the media entry at the file already copied, so the copy must finish before
        // this insert.
        values.put(MediaStore.Video.Media.DATA, destFile.getAbsolutePath());
        resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * 透過 MediaStore 將影片複製至公用資料夾內，僅用於 Android 10 以後。
     *
     * @param srcFile  原始影片檔。
     * @param fileName 影片名稱。
     * @throws IOException 複製失敗。
     */
    private static void copyToMediaStore(File srcFile, String fileName) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // 寫入完成前先將 IS_PENDING 設為 1（等待中），
        // 使其他程式無法存取。
        values.put(MediaStore.Video.Media.IS_PENDING, 1);

        ContentResolver resolver = getContentResolver();
        // On Android 10 and later this creates the entry first, and its URI is what the bytes are
        // written into.
        Uri dstUri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

        try (InputStream inputStream = new FileInputStream(srcFile);
             OutputStream outputStream = resolver.openOutputStream(dstUri)) {
            // 將 mp4 檔寫入 MediaStore 所建立的項目。
            copyStream(inputStream, outputStream);
        } catch (IOException e) {
            // The entry that is still pending is removed, so no empty video is left behind.
            resolver.delete(dstUri, null, null);
            throw e;
        }

        // Clearing keeps the other columns from being resent; only IS_PENDING goes back to 0 so
        // the video becomes visible.
        values.clear();
        values.put(MediaStore.Video.Media.IS_PENDING, 0);
        resolver.update(dstUri, values, null, null);
    }

    /**
     * 將 InputStream 內的資料複製到 OutputStream 內。
     *
     * @param inputStream  輸入串流。
     * @param outputStream 輸出串流。
     * @throws IOException I/O 例外。
     */
    private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Copies in 8 KB chunks until read returns -1; only the bytes actually read are written,
        // so the last partial chunk is kept exact.
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
    }

    /**
     * 取得目前 Android 設備的 ContentResolver。
     */
    private static ContentResolver getContentResolver() {
        // Relies on the Unity activity being present; the application context is taken so no
        // activity is held.
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        return context.getContentResolver();
    }

    /**
     * 檢查 WRITE_EXTERNAL_STORAGE 權限是否已授予，Android 10 以後一律視為已授予。
     */
    @Keep
    public static boolean hasPermission() {
        // From Android 10 saving goes through MediaStore and needs no storage permission, so this
        // reports granted without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        } else {
            int result = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return result == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * 指出儲存影片是否需要 WRITE_EXTERNAL_STORAGE 權限（Android 9 以前）。
     *
     * @return 需要時為 {@code true}。
     */
    @Keep
    public static boolean needsWriteExternalStoragePermission() {
        // Same API 29 boundary as saveVideo and hasPermission; keep the three in step.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }
}
