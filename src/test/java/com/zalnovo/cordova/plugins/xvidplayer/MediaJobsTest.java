/*
 * Checks the plugin's media actions against MediaStoreProvider holding three video rows, each
 * backed by a real file in a temporary folder: a.avi of 3 bytes with a thumbnail row, B.mp4 of 5
 * bytes and c.avi of 7 bytes. getVideos answers are awaited because they come from Cordova's
 * thread pool. checkFile, extractThumbnail, deleteVideo and renameVideo are read straight from the
 * returned list, so they must answer within exec. Statuses are compared by ordinal because
 * PluginResult.getStatus returns an int.
 */
package com.zalnovo.cordova.plugins.xvidplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MediaStoreProvider provider;
    private CordovaHost host;
    private File aviWithThumbnail;
    private File mp4;
    private long aviId;
    private long mp4Id;

    @Before
    public void setUp() throws Exception {
        // Registered before the host exists, so every content resolver call below reaches this
        // store.
        provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        host = new CordovaHost();
        aviWithThumbnail = video("a.avi", 3);
        aviId = insert(aviWithThumbnail);
        ContentValues thumbnail = new ContentValues();
        // Linked to the avi by its row id, the way a thumbnail row points at its video.
        thumbnail.put(MediaStore.Video.Thumbnails.VIDEO_ID, aviId);
        thumbnail.put(MediaStore.Video.Thumbnails.DATA, "/thumbs/a.jpg");
        host.activity.getContentResolver().insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbnail);
        mp4 = video("B.mp4", 5);
        mp4Id = insert(mp4);
        insert(video("c.avi", 7));
    }

    private File video(String name, int bytes) throws Exception {
        File file = folder.newFile(name);
        // The byte count written here is what getVideos must report as the size.
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    private long insert(File file) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        row.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        // Every row's folder name is the temporary folder's own name.
        row.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, folder.getRoot().getName());
        row.put(MediaStore.Video.Media.DURATION, 1000);
        Uri uri = host.activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        return ContentUris.parseId(uri);
    }

    private JSONArray videos(String path, long lastFileId) throws Exception {
        // The 0 fills the first argument, the slot the player actions use for their index.
        PluginResult result = CordovaHost.await(host.exec("getVideos", 0, path, lastFileId));
        return new JSONObject(result.getMessage()).getJSONArray("videos");
    }

    private static int status(List<PluginResult> results) {
        return results.get(0).getStatus();
    }

    @Test
    public void getVideosListsByNameWithSizeAndThumbnailFilteredByPathAndId() throws Exception {
        JSONArray all = videos("", 0);
        assertEquals(2, all.length());
        JSONObject avi = all.getJSONObject(0);
        // a.avi comes before B.mp4, an order that a case-sensitive comparison would reverse, since
        // 'B' sorts before 'a'.
        assertEquals("a.avi", avi.getString("fileName"));
        assertEquals(aviWithThumbnail.getAbsolutePath(), avi.getString("path"));
        assertEquals(3, avi.getLong("size"));
        assertEquals("/thumbs/a.jpg", avi.getString("thumbPath"));
        assertEquals(aviId, avi.getLong("id"));
        JSONObject video = all.getJSONObject(1);
        assertEquals("B.mp4", video.getString("fileName"));
        assertEquals(5, video.getLong("size"));
        // The mp4 has no thumbnail row, so its thumbPath is empty.
        assertEquals("", video.getString("thumbPath"));

        // A full path narrows the listing to that one row.
        JSONArray byPath = videos(mp4.getAbsolutePath(), 0);
        assertEquals(1, byPath.length());
        assertEquals(mp4Id, byPath.getJSONObject(0).getLong("id"));
        // Passing aviId as lastFileId drops the avi itself from the listing.
        JSONArray later = videos("", aviId);
        assertEquals(1, later.length());
        assertEquals(mp4Id, later.getJSONObject(0).getLong("id"));

        // With a transaction open on the store from this thread, getVideos and then checkFile are
        // sent. checkFile's answer is counted without await, so it must arrive during its exec.
        // The listing is awaited only after endTransaction and must still hold both videos.
        provider.db.beginTransaction();
        List<PluginResult> listing = host.exec("getVideos", 0, "", 0);
        List<PluginResult> check = host.exec("checkFile", 0, mp4.getAbsolutePath());
        provider.db.endTransaction();
        assertEquals(2, new JSONObject(CordovaHost.await(listing).getMessage()).getJSONArray("videos").length());
        assertEquals(1, check.size());
    }

    @Test
    public void extractThumbnailAnswersThePngPathOrEmptyWhenTheVideoCannotBeOpened() throws Exception {
        // Without this media info the shadow player cannot open the mp4; the unregistered path
        // below covers the failing case.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp4.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The png is named after the last argument, 7, and lives in the app's files directory.
        String png = host.activity.getFilesDir() + "/xvid_thumbnail_7.png";
        assertEquals(png, host.exec("extractThumbnail", 0, mp4.getAbsolutePath(), 7).get(0).getStrMessage());
        assertEquals("", host.exec("extractThumbnail", 0, "/nowhere/x.mp4", 8).get(0).getStrMessage());
    }

    @Test
    public void checkFileAnswersZeroWhenItExists() {
        assertEquals("0", host.exec("checkFile", 0, mp4.getAbsolutePath()).get(0).getStrMessage());
        assertEquals("0", host.exec("checkFile", 0, "file://" + mp4.getAbsolutePath()).get(0).getStrMessage());
        assertEquals("-1", host.exec("checkFile", 0, mp4.getAbsolutePath() + ".gone").get(0).getStrMessage());
    }

    @Test
    public void deleteVideoRemovesTheRowOrAnswersError() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), status(host.exec("deleteVideo", 0, aviId)));
        assertEquals(1, videos("", 0).length());
        // An id with no row answers ERROR.
        assertEquals(PluginResult.Status.ERROR.ordinal(), status(host.exec("deleteVideo", 0, 999)));
    }

    @Test
    public void renameVideoMovesTheFileAndTellsTheMediaStore() throws Exception {
        File renamed = new File(folder.getRoot(), "d.mp4");
        assertEquals(PluginResult.Status.OK.ordinal(), status(host.exec("renameVideo", 0, mp4.getAbsolutePath(), renamed.getAbsolutePath())));
        assertTrue(renamed.exists());
        assertFalse(mp4.exists());
        assertEquals(0, videos(mp4.getAbsolutePath(), 0).length());
        boolean scanned = false;
        for (Intent intent : shadowOf(host.activity.getApplication()).getBroadcastIntents()) {
            // Any one of the broadcasts may carry the new file's uri for the check to pass.
            scanned |= Uri.fromFile(renamed).equals(intent.getData());
        }
        assertTrue(scanned);
        // The source is gone after the first rename, so renaming it again fails.
        assertEquals(PluginResult.Status.ERROR.ordinal(), status(host.exec("renameVideo", 0, mp4.getAbsolutePath(), renamed.getAbsolutePath())));
    }
}
