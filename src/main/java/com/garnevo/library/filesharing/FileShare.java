/*
 * Shares a file or text through the system share chooser, started from Unity's current activity.
 * For a file, a shareable URI is built first. An ACTION_SEND intent then carries it as the stream
 * extra, along with the given text and MIME type. Every app that resolves that intent is granted
 * read access to the URI, and then the chooser opens. Sharing text skips the URI and grant steps.
 */
package com.garnevo.library.filesharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Keep;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

/**
 * 提供分享檔案至功能。
 */
public final class FileShare {

    /**
     * 取得分享至檔案之 URI 路徑，Android 版本 >= 7 時須透過 FileProvider 取得。
     */
    private static Uri getShareUri(Context context, String authority, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // configured for the provider with this authority, so the authority passed in must
            // match a declared provider.
            return FileProvider.getUriForFile(context, authority, file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * 預先授予挑選器所列出、可處理分享的所有 App 讀取 {@code fileUri} 的權限。
     */
    private static void grantChooserPermissions(Context context, Intent shareIntent, Uri fileUri) {
        PackageManager packageManager = context.getPackageManager();
        // 查詢所有符合 {@code shareIntent} 的 Activity，即挑選器列出的 App。
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(shareIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            // The share intent sets no FLAG_GRANT_READ_URI_PERMISSION, so these explicit grants
            // are how receiving apps get read access.
            context.grantUriPermission(resolveInfo.activityInfo.packageName,
                    fileUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * 透過原生之分享功能，分享檔案至。
     */
    @Keep
    public static void shareFile(String fileAbsolutePath, String contentType, String text, String fileProviderAuthority) {
        Activity activity = UnityPlayer.currentActivity;
        Uri fileUri = getShareUri(activity, fileProviderAuthority, new File(fileAbsolutePath));

        Intent shareFileIntent = new Intent(Intent.ACTION_SEND);
        shareFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareFileIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareFileIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareFileIntent.setType(contentType);
        Intent chooserIntent = Intent.createChooser(shareFileIntent, null);
        // Grants are resolved against the inner share intent, not the chooser, so they cover the
        // apps the chooser lists.
        grantChooserPermissions(activity, shareFileIntent, fileUri);

        activity.startActivity(chooserIntent);
    }

    /**
     * 透過原生之分享功能，分享訊息至。
     */
    @Keep
    public static void shareText(String text, String contentType) {
        Activity activity = UnityPlayer.currentActivity;

        Intent shareTextIntent = new Intent(Intent.ACTION_SEND);
        shareTextIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareTextIntent.setType(contentType);
        Intent chooserIntent = Intent.createChooser(shareTextIntent, null);
        activity.startActivity(chooserIntent);
    }
}
