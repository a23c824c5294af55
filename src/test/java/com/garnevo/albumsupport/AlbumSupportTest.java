/*
 * Checks under Robolectric how AlbumSupport saves a video file into the device's shared videos,
 * and when it needs the storage permission. At the default SDK level the save goes through a
 * MediaStore entry that is inserted as pending, written, and then updated to not pending. Below
 * Android 10 the file is copied into the public Movies folder and recorded by its path. setSdk
 * forces a lower level by rewriting Build.VERSION.SDK_INT; tests that don't call it run at the
 * runner's default level.
 */
package com.garnevo.albumsupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.garnevo.durian.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AlbumSupportTest {

    /**
     * Content of the source video; each test compares the bytes written against it.
     */
    private static final byte[] VIDEO = "recorded movie".getBytes(StandardCharsets.UTF_8);

    /**
     * JUnit makes a new instance for each test, so each test gets its own set-up activity and its
     * own resolver records.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ContentResolver resolver = activity.getApplicationContext().getContentResolver();

    /**
     * Overwrites the static SDK_INT by reflection so the code under test takes its pre-Android 10
     * branch.
     */
    private static void setSdk(int sdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private File writeVideo() throws Exception {
        File file = new File(activity.getCacheDir(), "movie.mp4");
        Files.write(file.toPath(), VIDEO);
        return file;
    }

    /**
     * Turns the callback into a return value. It waits up to 10 s on a latch that the callback
     * counts down and fails the test if the callback never fires, so it works whether the callback
     * runs on another thread or before addToAlbum returns.
     */
    private static boolean addToAlbum(String path, String name) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean result = new AtomicBoolean();
        AlbumSupport.addToAlbum(path, name, success -> {
            result.set(success);
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void savesThroughAPendingMediaStoreEntry() throws Exception {
        Uri volume = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        // Id 1 is the id the test expects the single inserted entry to get, so bytes written to
        // that entry's URI land in this stream.
        shadowOf(resolver).registerOutputStream(ContentUris.withAppendedId(volume, 1), entry);

        assertTrue(addToAlbum(writeVideo().getPath(), "best.mp4"));

        assertArrayEquals(VIDEO, entry.toByteArray());
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(resolver).getInsertStatements();
        assertEquals(1, inserts.size());
        ContentValues inserted = inserts.get(0).getContentValues();
        assertEquals("best.mp4", inserted.getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        assertEquals("video/mp4", inserted.getAsString(MediaStore.Video.Media.MIME_TYPE));
        // The entry is inserted with IS_PENDING 1, and the one update to the same URI then sets it
        // to 0 once the bytes are written.
        assertEquals(Integer.valueOf(1), inserted.getAsInteger(MediaStore.Video.Media.IS_PENDING));
        List<ShadowContentResolver.UpdateStatement> updates = shadowOf(resolver).getUpdateStatements();
        assertEquals(1, updates.size());
        assertEquals(ContentUris.withAppendedId(volume, 1), updates.get(0).getUri());
        assertEquals(Integer.valueOf(0), updates.get(0).getContentValues().getAsInteger(MediaStore.Video.Media.IS_PENDING));
    }

    @Test
    public void aMissingSourceFileReportsFalse() throws Exception {
        // No file was written under this name, so the save fails and reports false through the
        // callback instead of throwing.
        assertFalse(addToAlbum(new File(activity.getCacheDir(), "none.mp4").getPath(), "none.mp4"));
    }

    @Test
    public void copiesIntoMoviesBelowAndroid10() throws Exception {
        File source = writeVideo();
        setSdk(28);
        // The host's media provider follows Android 10's rules and refuses DATA: leave it out, so
        // that the resolver only records the insert.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);

        assertTrue(addToAlbum(source.getPath(), "best.mp4"));

        // The copy lands in the public Movies directory under the display name passed in.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "best.mp4");
        assertArrayEquals(VIDEO, Files.readAllBytes(copy.toPath()));
        ShadowContentResolver.InsertStatement insert = shadowOf(resolver).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        // Below Android 10 the row records the copy's absolute path in DATA instead of being
        // written through an output stream.
        assertEquals(copy.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.Video.Media.DATA));
    }

    @Test
    public void needsNoPermissionFromAndroid10() {
        assertTrue(AlbumSupport.hasPermission());
        // At the default SDK level no runtime permission is needed, so hasPermission is true
        // although none was granted.
        assertFalse(AlbumSupport.needsWriteExternalStoragePermission());
    }

    @Test
    public void needsTheStoragePermissionBelowAndroid10() {
        setSdk(28);
        assertTrue(AlbumSupport.needsWriteExternalStoragePermission());

        // Below Android 10 hasPermission follows the actual grant, checked denied and then
        // granted.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(AlbumSupport.hasPermission());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(AlbumSupport.hasPermission());
    }
}
