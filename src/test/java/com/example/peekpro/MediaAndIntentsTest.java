/*
 * Covers the media and sharing paths of MainActivity against FakeProvider, a content provider the
 * tests fill with rows and a file. It checks that scanAlbumVideos keeps each existing file once,
 * and that shared scripts wait for Dart's "ready" call and are then sent in order. It also checks
 * that screenshot events from the media observer and the capture callback reach the event channel
 * at most once per window. FakeProvider keeps its state in statics, so each provide call replaces
 * the rows for every authority registered so far.
 */
package com.example.peekpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MediaAndIntentsTest {

    /** The media store and a sharing app, as rows this test sets. */
    public static final class FakeProvider extends ContentProvider {
        /**
         * Shared by every FakeProvider instance. provide sets columns and rows before a query, and
         * a test sets content before a file is opened.
         */
        static final List<Object[]> rows = new ArrayList<>();
        static String[] columns;
        static String lastSort;
        static File content;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            lastSort = sort;
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(content, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Replaces the rows and columns, then registers a provider under the authority so queries to
     * it reach this class.
     */
    private static void provide(String authority, String[] columns, Object[]... rows) {
        FakeProvider.columns = columns;
        FakeProvider.rows.clear();
        FakeProvider.rows.addAll(List.of(rows));
        Robolectric.setupContentProvider(FakeProvider.class, authority);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void scanAlbumVideosKeepsExistingFilesOnce() throws Exception {
        AppHarness app = new AppHarness();
        File video = new File(app.activity.getFilesDir(), "a.mp4");
        Files.write(video.toPath(), new byte[10]);
        // Rows 2 and 1 point to the same real file, and row 3 to a missing file. Row 2 has no size
        // and no bucket name.
        provide("media", new String[] {"_id", "_data", "_display_name", "_size", "date_modified", "bucket_display_name", "relative_path"},
                new Object[] {2L, video.getPath(), "a.mp4", null, 200L, null, null},
                new Object[] {1L, video.getPath(), "a.mp4", 99L, 100L, "Cam", null},
                new Object[] {3L, "/nowhere/b.mp4", "b.mp4", 5L, 50L, "Cam", null});
        List<Map<String, Object>> videos = (List<Map<String, Object>>) app.call("scanAlbumVideos", null).value;
        // The activity asks for newest first, though the fake returns rows in the order given.
        assertEquals("date_modified DESC", FakeProvider.lastSort);
        assertEquals(1, videos.size());
        // Only one entry survives: the missing file is dropped, and of the two rows for one path
        // the first, id 2, is kept.
        assertEquals(2L, videos.get(0).get("id"));
        // With no stored size, the size comes from the file's 10 bytes.
        assertEquals(10L, videos.get(0).get("size"));
        // date_modified in seconds becomes milliseconds: 200 gives 200000.
        assertEquals(200_000L, videos.get(0).get("modifiedAt"));
        // A null bucket name falls back to the fixed default name.
        assertEquals("相册", videos.get(0).get("bucketName"));
    }

    @Test
    public void sharedScriptsWaitForTheReadyCallThenLoadOnce() throws Exception {
        File script = File.createTempFile("tool", ".py");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(script));
        // The app launches with a VIEW intent for a local .py file.
        AppHarness app = new AppHarness(view);
        // Nothing is sent to Dart before the "ready" call.
        assertTrue(app.dart.invocations("com.peekpro/incoming").isEmpty());

        File shared = File.createTempFile("shared", ".txt");
        Files.writeString(shared.toPath(), "print(1)");
        FakeProvider.content = shared;
        // The shared item's display name "my script:v2.py" is the name the cached copy is derived
        // from.
        provide("com.other.files", new String[] {"_display_name"}, new Object[] {"my script:v2.py"});
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.other.files/1"));
        app.controller.newIntent(send);

        // The "ready" call answers true and releases the pending scripts, which the looper idle
        // below delivers.
        assertEquals(true, AppHarness.await(app.dart.invokeMethod("com.peekpro/incoming", "ready", null)).value);
        ShadowLooper.idleMainLooper();
        List<MethodCall> loads = app.dart.invocations("com.peekpro/incoming");
        assertEquals(2, loads.size());
        // Scripts arrive in order: the launch file's own path first, then the cached copy of the
        // shared stream.
        assertEquals(script.getAbsolutePath(), loads.get(0).arguments);
        // The space and colon in the display name become underscores, and the copy lands under
        // incoming_local_scripts in the cache dir.
        File cached = new File(app.activity.getCacheDir(), "incoming_local_scripts/my_script_v2.py");
        assertEquals(cached.getAbsolutePath(), loads.get(1).arguments);
        assertEquals("print(1)", Files.readString(cached.toPath()));

        // A VIEW for a file that does not exist sends nothing.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/missing.py"))));
        ShadowLooper.idleMainLooper();
        assertEquals("nothing new is sent", 2, loads.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void screenshotsReachTheEventChannelAtMostOncePerWindow() throws Exception {
        AppHarness app = new AppHarness();
        // Collects what the activity emits on the screenshot event channel.
        List<Object> events = app.dart.listen("com.peekpro/screenshot_events", null);
        provide("media", new String[] {"_display_name", "_data"},
                new Object[] {"Screenshot_1.png", "/sdcard/Pictures/Screenshots/Screenshot_1.png"});
        // The observer is built directly and fed change notifications by hand, with results posted
        // to the activity's main handler.
        MediaObserverHelper observer = new MediaObserverHelper(app.activity, app.activity.getMainHandler());
        observer.onChange(false, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        observer.onChange(false, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Two changes in a row produce a single event, tagged as coming from the media observer.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(1, events.size());
        assertEquals("media_observer", ((Map<String, Object>) events.get(0)).get("source"));

        new ScreenCaptureCallbackHelper(app.activity).onScreenCaptured();
        ShadowLooper.idleMainLooper();
        // A capture callback within 1.2 s of the last event is dropped.
        assertEquals("within 1.2 s of the last event", 1, events.size());
        // Real time, not a looper idle, moves past the window, after which the callback's event
        // goes through.
        Thread.sleep(1250);
        new ScreenCaptureCallbackHelper(app.activity).onScreenCaptured();
        ShadowLooper.idleMainLooper();
        assertEquals(2, events.size());
        assertEquals("screen_capture_callback", ((Map<String, Object>) events.get(1)).get("source"));

        // The newest row is now an ordinary picture outside the screenshots folder.
        provide("media", new String[] {"_display_name", "_data"}, new Object[] {"cat.jpg", "/sdcard/DCIM/cat.jpg"});
        Thread.sleep(1250);
        observer.onChange(false, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // After the window has passed, a change for a non-screenshot image still sends nothing.
        assertEquals("other pictures are not screenshots", 2, events.size());
    }
}
