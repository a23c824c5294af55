/*
 * Checks that FileShare starts a chooser wrapping a SEND intent. For a file, the intent carries a
 * content URI under the given authority that reads back the file's bytes, along with its type and
 * text, and each app able to take it gets a read grant. For text, it carries the text and type. A
 * MainActivity subclass records the grants, since the host would not.
 */
package com.garnevo.library.filesharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.garnevo.durian.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileShareTest {

    /** The game's activity, keeping the read grants that the host does not record. */
    public static class GrantRecordingActivity extends MainActivity {
        /**
         * Packages that got a grant, in grant order; only grants whose flags are exactly read are
         * kept.
         */
        final List<String> readGrants = new ArrayList<>();

        @Override
        public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
            // Exact equality, so flags that combine read with other bits are not counted.
            if (modeFlags == Intent.FLAG_GRANT_READ_URI_PERMISSION) {
                readGrants.add(toPackage);
            }
        }
    }

    private final GrantRecordingActivity activity = Robolectric.buildActivity(GrantRecordingActivity.class).setup().get();

    /**
     * Takes the next started intent, requires it to be a chooser, and unwraps the SEND intent it
     * carries.
     */
    private Intent sharedIntent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        return inner;
    }

    @Test
    public void sharesAFileThroughTheFileProvider() throws Exception {
        byte[] bytes = "a saved clip".getBytes(StandardCharsets.UTF_8);
        File file = new File(activity.getCacheDir(), "clip.mp4");
        Files.write(file.toPath(), bytes);
        // A player app that takes shared videos; the chooser lists it.
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "com.example.player";
        player.activityInfo.name = "com.example.player.ShareActivity";
        // Registers the player for SEND of video/mp4 so the package manager lists it as a target;
        // the single read grant expected goes to this package.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("video/mp4"), player);

        FileShare.shareFile(file.getAbsolutePath(), "video/mp4", "look", "com.garnevo.durian.fileprovider");

        Intent inner = sharedIntent();
        Uri uri = inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        assertEquals("com.garnevo.durian.fileprovider", uri.getAuthority());
        // Reading through the resolver shows that the URI resolves back to the cache file's
        // content, not only that it has the right form.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        assertEquals("video/mp4", inner.getType());
        assertEquals("look", inner.getStringExtra(Intent.EXTRA_TEXT));
        // Exactly one read grant, to the one registered target.
        assertEquals(List.of("com.example.player"), activity.readGrants);
    }

    @Test
    public void sharesAText() {
        FileShare.shareText("my best score", "text/plain");

        Intent inner = sharedIntent();
        assertEquals("my best score", inner.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", inner.getType());
    }
}
