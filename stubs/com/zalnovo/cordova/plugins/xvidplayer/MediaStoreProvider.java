/*
 * Stand-in for Android's media provider (authority "media"), which the host the tests run in lacks.
 * Tests register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 * Rows live in SQLite, kept apart by the uri's volume (internal/external), collection (video/images)
 * and kind (media/thumbnails), as content://media/<volume>/<collection>/<kind>[/<id>].
 */
package com.zalnovo.cordova.plugins.xvidplayer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, collection TEXT, kind TEXT,"
                + " _data TEXT, bucket_display_name TEXT, _display_name TEXT, duration INTEGER, resolution TEXT,"
                + " datetaken TEXT, latitude TEXT, longitude TEXT, video_id INTEGER)");
        return true;
    }

    /** The uri's rows, and within them the caller's selection: the where clause and its arguments. */
    private String where(Uri uri, String selection) {
        String where = "volume = ? AND collection = ? AND kind = ?";
        if (uri.getPathSegments().size() > 3) {
            where += " AND _id = ?";
        }
        return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
    }

    private String[] whereArgs(Uri uri, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        String[] args = segments.subList(0, Math.min(4, segments.size())).toArray(new String[0]);
        return selectionArgs == null ? args : DatabaseUtils.appendSelectionArgs(args, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        List<String> segments = uri.getPathSegments();
        row.put("volume", segments.get(0));
        row.put("collection", segments.get(1));
        row.put("kind", segments.get(2));
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always 0 and changes no row, unlike Android's media provider, which updates the matching
        // rows and returns their count.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Always null, where Android's media provider answers a MIME type for media uris.
        return null;
    }
}
