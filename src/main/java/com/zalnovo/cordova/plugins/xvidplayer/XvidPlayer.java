/*
 * Connects JavaScript calls to native video playback and to the device's video library. execute()
 * picks an action by its name. Its first argument is always an integer slot into a static array of
 * XvidPlayerView objects: "init" fills a slot and "destroy" clears it, so every player action must
 * come after "init" for the same slot. Library actions (listing, thumbnail extraction, file check,
 * delete, rename) need no player and work on MediaStore rows or plain files. The static activity
 * and context are refreshed on every execute() call, and the static helpers addMedia and
 * removeMedia rely on that having happened at least once.
 */
package com.zalnovo.cordova.plugins.xvidplayer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XvidPlayer extends CordovaPlugin {
    private static final String TAG = "XvidPlayer";

    /**
     * Upper bound on slot numbers: 10 * 1024 = 10240, so valid indexes run from 0 to 10239.
     */
    private static int MAX_VIEWS = 10 * 1024;
    /**
     * Static, so all plugin instances share it; a slot holds a player from "init" until "destroy"
     * sets it back to null.
     */
    private static XvidPlayerView[] players = new XvidPlayerView[MAX_VIEWS];
    private static Activity activity;
    private static Context context;
    private static String path;
    /**
     * Set on each execute() call; deleteVideo and renameVideo reply through this field rather than
     * through a parameter, so they answer whichever call ran most recently.
     */
    public CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            activity = this.cordova.getActivity();
            context = activity;
            this.callbackContext = callbackContext;

            // Every action reads an index here, even library actions that ignore it, so args must
            // start with an integer or getInt throws and the outer catch returns false.
            int index = args.getInt(0);
            XvidPlayerView player = null;

            // A negative index passes this check and throws on the array read; the outer catch
            // handles that and the call returns false.
            if (index < players.length) {
                player = players[index];
            } else {
                Log.e(TAG, "Invalid index "+index+" for players array of length "+players.length);
            }

            // Only these six actions may run without a live player; any other action on an empty
            // slot is refused before the switch, so the cases below can use player without a null
            // check.
            if (!action.equals("init") && !action.equals("getVideos") && !action.equals("checkFile") && !action.equals("renameVideo") && !action.equals("deleteVideo") && !action.equals("extractThumbnail") && (player == null)) {
                Log.e(TAG, "Invalid view for action "+action+" index "+index);
                return false;
            }

            switch (action) {
                case "init":
                    Log.d(TAG, "Initing view for id "+index);
                    // Any player already in this slot is replaced without being destroyed.
                    XvidPlayerView newPlayer = new XvidPlayerView(activity, (WebView) webView.getView());
                    players[index] = newPlayer;
                    String initSize = args.getString(1);
                    String initUrl = args.getString(2);

                    newPlayer.init(callbackContext, initSize, initUrl);

                    // The call stays open with NO_RESULT and keepCallback because the same
                    // callbackContext was handed to the view, which can send later results through
                    // it.
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                    pluginResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResult);
                    break;
                case "destroy":
                    Log.d(TAG, "Calling view destroy");
                    player.destroy();
                    players[index] = null;
                    break;
                case "play":
                    String playUrl = args.getString(1);
                    double offset;
                    try {
                        // The offset is read as an integer and widened to double; a missing or
                        // non-numeric third argument falls back to 0.
                        offset = args.getInt(2);
                    } catch (Exception e) {
                        offset = 0;
                    }
                    Log.d(TAG, "In Play command with position "+offset);
                    player.play(callbackContext, playUrl, offset);
                    PluginResult pluginResultPlay = new PluginResult(PluginResult.Status.NO_RESULT);
                    pluginResultPlay.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResultPlay);
                    break;
                case "start":
                    // Same open-callback handling as play, with an empty URL and zero offset.
                    player.play(callbackContext, "",0);
                    PluginResult pluginResultStart = new PluginResult(PluginResult.Status.NO_RESULT);
                    pluginResultStart.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResultStart);
                    break;
                // stop and the view-only actions below send no result to JavaScript; true is
                // returned once the player call finishes.
                case "stop":
                    player.stop();
                    break;
                case "redraw":
                    String redrawSize = args.getString(1);
                    boolean onTop = args.getBoolean(2);
                    player.redraw(redrawSize, onTop);
                    break;
                case "hide":
                    player.hide();
                    break;
                case "show":
                    player.show();
                    break;
                case "showVolumeControls":
                    player.showVolumeControls();
                    break;
                case "getDuration":
                    // Results go back as strings, e.g. a duration of 12.5 becomes "12.5".
                    callbackContext.success(Double.valueOf(player.getDuration()).toString());
                    break;
                case "getCurrentTime":
                    callbackContext.success(Double.valueOf(player.getCurrentPosition()).toString());
                    break;
                case "seekTo":
                    int seekPosition = args.getInt(1);
                    player.seekTo(seekPosition);
                    break;
                case "setVolume":
                    double setVolumePercent = args.getDouble(1);
                    // The value returned by setVolume is sent back as a string.
                    double setVolumeResponse = player.setVolume(setVolumePercent);

                    callbackContext.success(String.valueOf(setVolumeResponse));
                    break;

                case "getVolume":
                    double getVolumePercent = args.getDouble(1);
                    double getVolumeResponse = player.getVolume();
                    callbackContext.success(String.valueOf(getVolumeResponse));
                    break;

                case "getVideos":
                    // Also stored in the static path field; an empty string means _getVideos
                    // applies no path filter.
                    path = args.getString(1);
                    int lastFileId;
                    try {
                        // Optional paging bound: only rows with a larger MediaStore _ID are
                        // returned, and a missing or invalid value becomes 0, which turns that
                        // filter off.
                        lastFileId = args.getInt(2);
                    } catch (Exception e) {
                        lastFileId = 0;
                    }
                    Log.d(TAG,"Calling getVideos with path "+path+" lastFileId "+lastFileId);
                    getVideos(activity, context, path, lastFileId, callbackContext);
                    break;

                case "extractThumbnail": {
                    path = args.getString(1);
                    File file = new File(path);
                    int fileId = args.getInt(2);
                    // One PNG per fileId in the app's private files directory, so extracting again
                    // for the same id overwrites the earlier image.
                    String thumbFileName = context.getFilesDir() + "/xvid_thumbnail_" + fileId + ".png";
                    Log.d(TAG,"Thumbnail path is "+thumbFileName+" for "+file.getAbsolutePath());

                    try {
                        // Decodes through an off-screen IjkVideoView seeked to 1 and takes its
                        // rendered view as a bitmap.
                        IjkVideoView ijkVideoView = new IjkVideoView(context);
                        ijkVideoView.setVideoPath(file.getAbsolutePath());
                        ijkVideoView.seekTo(1);
                        Bitmap bitmap = ijkVideoView.getRenderedView().getBitmap();
                        if (bitmap != null) {
                            try {
                                File thumbFile = new File(thumbFileName);
                                if (!thumbFile.exists()) {
                                    thumbFile.createNewFile();
                                }

                                FileOutputStream fout = new FileOutputStream(thumbFile);
                                // PNG is lossless, so the quality value 100 does not change the
                                // output.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                                fout.close();

                            } catch (Exception e) {
                                // An empty string tells JavaScript that no thumbnail was written.
                                thumbFileName = "";
                                e.printStackTrace();
                            }
                        } else {
                            Log.d(TAG, "Null thumbnail bitmap returned for "+path);
                        }
                    } catch (Exception e) {
                        thumbFileName = "";
                        Log.w(TAG, "Exception obj: " + e);
                    }
                    // The answer always goes through success, so callers test for an empty path
                    // rather than waiting for an error callback.
                    callbackContext.success(thumbFileName);
                    break;
                }
                case "checkFile": {
                    String checkPath = args.getString(1);
                    checkPath = checkPath.replace("file://", "");
                    checkPath = checkPath.replace("//", "/");

                    File file = new File(checkPath);
                    // "0" means the file exists and "-1" means it does not; both come back through
                    // success.
                    int result = 0;

                    if ((file != null) && (!file.exists())) {
                        Log.d(TAG,"File does not exist: "+checkPath);
                        result = -1;
                    }
                    callbackContext.success(String.valueOf(result));
                    break;
                }
                case "deleteVideo":
                {
                    int fileId = args.getInt(1);
                    // deleteVideo and renameVideo answer through the callbackContext field set at
                    // the start of this call.
                    deleteVideo(fileId);
                    break;
                }
                case "renameVideo":
                {
                    path = args.getString(1);
                    String newPath = args.getString(2);
                    renameVideo(path, newPath);
                    break;
                }
                default:
                    Log.w(TAG, "XvidPlayer: Invalid Action " + action);
                    return false;
            }
        } catch (Exception e) {
            // Any exception, including JSON errors from a missing argument, is logged with its
            // full trace and reported to Cordova as an unhandled action by returning false.
            String stackTrace = getStackTrace(e);
            Log.w(TAG, "Exception in XvidPlayer:execute() " + stackTrace);
            Log.w(TAG, "Exception obj: " + e);
            return false;
        }
        return true;
    }

    /**
     * Captures printStackTrace output as a string; the PrintWriter flushes automatically, so the
     * buffer is complete when read.
     */
    public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    public void getVideos(final Activity activity, final Context context, final String path, final int lastFileId, final CallbackContext callbackContext) {
        // The MediaStore queries and file sizing run on Cordova's thread pool, so execute()
        // returns before the list is built and the answer arrives later on the callbackContext
        // captured here.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                _getVideos(activity, context, path, lastFileId, callbackContext);
            }
        });
    }

    /**
     * Formats a byte count to one decimal with a unit prefix, where exp is the largest power of
     * unit not above bytes. Examples: 1500 with si true gives exp 1, prefix "k" and "1.5 kB"; 2048
     * with si false gives "2.0 KiB"; 999 with si true stays "999 B". String.format uses the
     * default locale, so the decimal separator can vary.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    private static long getFileSize(String path) {
        File f = new File(path);
        return _getFileSize(f);
    }

    /**
     * Sums lengths recursively for directories; for a plain file it is File.length(), which is 0
     * when the file does not exist.
     */
    private static long _getFileSize(File f) {
        long size = 0;
        if (f.isDirectory()) {
            for (File file : f.listFiles()) {
                size += _getFileSize(file);
            }
        } else {
            size = f.length();
        }
        return size;
    }

    public void _getVideos(Activity activity, Context context, String path, int lastFileId, CallbackContext callbackContext) {
        // A TreeMap holding one key, "videos", so Gson produces a JSON object of the form
        // {"videos": [...]}.
        Map<String, ArrayList<VideoFileModel>> mapFileList = new TreeMap<String, ArrayList<VideoFileModel>>(String.CASE_INSENSITIVE_ORDER);
        // Asks the media scanner to scan the external storage root; sendBroadcast returns at once,
        // so rows the scan adds may not yet show up in the queries below.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment
                .getExternalStorageDirectory())));

        mapFileList.clear();
        ArrayList<Uri> videoUris = new ArrayList<>();
        Uri uri;
        // Both video stores are queried, internal first, and their rows are appended to one list
        // in that order.
        videoUris.add(MediaStore.Video.Media.INTERNAL_CONTENT_URI);
        videoUris.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        ArrayList<VideoFileModel> arrayListVideos = new ArrayList<>();

        Cursor cursor;
        for (int i = 0; i < videoUris.size(); i++) {
            uri = videoUris.get(i);

            String[] projection = {
                    MediaStore.Video.VideoColumns.DATA,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.RESOLUTION,
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATE_TAKEN,
                    MediaStore.Video.Media.LATITUDE,
                    MediaStore.Video.Media.LONGITUDE
            };

            String selection = "";
            String[] selectionArgs = null;

            // Builds the WHERE clause: a non-empty path limits the result to that exact file
            // through a bound argument, and a positive lastFileId adds an _ID bound. Example: path
            // "" and lastFileId 40 give "_id > 40" with no arguments; path "/sdcard/a.mp4" and
            // lastFileId 0 give "_data = ?".
            if (path.length() != 0) {
                selection = MediaStore.MediaColumns.DATA + " = ?";
                selectionArgs = new String[] { path };
            }
            if (lastFileId > 0) {
                if (selection != "") {
                    selection += " AND ";
                }
                selection += MediaStore.MediaColumns._ID + " > " + lastFileId;
            }

            // Sorts by display name, ignoring case, within each store; the combined list is not
            // sorted again.
            String orderBy = "upper(" + MediaStore.Images.Media.DISPLAY_NAME + ")";
            orderBy += " ASC";

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, orderBy);

            int columnIndexvideoName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
            int columnIndexFolderName = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
            int column_duration = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            int column_resolution = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION);
            int column_id = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            int column_Latitude = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.LATITUDE);
            int column_Longitude = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.LONGITUDE);
            int column_datetaken = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);
            while (cursor.moveToNext()) {
                String folderNameKey = cursor.getString(columnIndexFolderName);

                String fileName = cursor.getString(columnIndexvideoName);
                String fileData = cursor.getString(columnIndexData);
                int duration = cursor.getInt(column_duration);
                String resolution = cursor.getString(column_resolution);
                int id = cursor.getInt(column_id);
                String latitude = cursor.getString(column_Latitude);
                String longitude = cursor.getString(column_Longitude);
                String datetaken = cursor.getString(column_datetaken);

                Bitmap curThumb = MediaStore.Video.Thumbnails.getThumbnail(
                        activity.getContentResolver(), id,
                        MediaStore.Video.Thumbnails.MICRO_KIND, null);

                Bitmap curThumb2 = MediaStore.Video.Thumbnails.getThumbnail(
                        activity.getContentResolver(), id,
                        MediaStore.Video.Thumbnails.MINI_KIND, null);

                String thumbPath = "";

                String[] thumbColumns = {MediaStore.Video.Thumbnails.DATA};
                String selectionNameThumb = MediaStore.Video.Thumbnails.VIDEO_ID + " = " + id;

                // Looks up a stored thumbnail file for this video id, first in the external
                // thumbnail table.
                Cursor thumbCursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, selectionNameThumb, null, null);
                if (thumbCursor.moveToFirst()) {
                    int thumbColumnIndex = thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
                    thumbPath = thumbCursor.getString(thumbColumnIndex);
                }

                if (thumbCursor != null) {
                    thumbCursor.close();
                }
                // Fall back to the internal thumbnail store
                if (thumbPath.isEmpty()) {
                    thumbCursor = context.getContentResolver().query(
                            MediaStore.Video.Thumbnails.INTERNAL_CONTENT_URI,
                            thumbColumns,
                            MediaStore.Video.Thumbnails.VIDEO_ID
                                    + " = " + id, null, null);
                    if (thumbCursor.moveToFirst()) {
                        int thumbColumnIndex = thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
                        thumbPath = thumbCursor.getString(thumbColumnIndex);
                    }
                    if (thumbCursor != null) {
                        thumbCursor.close();
                    }
                }

                // Size is the byte length read from the file system at the DATA path, not a
                // MediaStore column.
                long size = getFileSize(fileData);
                String sizeStr = humanReadableByteCount(size, true);

                // Height, width and rotation are always sent as 0.
                int height = 0;
                int width = 0;
                int rotation = 0;

                // uri.toString() records which store, internal or external, the row came from.
                VideoFileModel videoFileModel = new VideoFileModel(
                        fileName,
                        folderNameKey,
                        fileData,
                        duration,
                        resolution,
                        id,
                        thumbPath,
                        size,
                        latitude,
                        longitude,
                        datetaken,
                        uri.toString(),
                        height,
                        width,
                        rotation
                );
                // A row is kept when it has a stored thumbnail path or its path ends in ".mp4";
                // the match is case-sensitive, so a ".MP4" file with no thumbnail is left out.
                if ((!thumbPath.isEmpty()) || (fileData.endsWith(".mp4"))) {
                    if (thumbPath.isEmpty()) {
                        Log.i(TAG,"no thumbnail, BUT inserting "+fileName);
                    }
                    arrayListVideos.add(videoFileModel);
                } else {
                    Log.i(TAG,"no thumbnail, not inserting "+fileName);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        // The map is filled only after both stores are read, so JavaScript gets a single answer
        // with every matching row.
        mapFileList.put("videos", arrayListVideos);
        Gson gson = new Gson();
        try
        {
            // Converts through a Gson string because success needs a JSONObject here; if parsing
            // fails it is only logged and no answer is sent.
            callbackContext.success(new JSONObject(gson.toJson(mapFileList)));
        }
        catch (Exception e)
        {
            String stackTrace = getStackTrace(e);
            Log.w(TAG,"Exception in _getVideos "+stackTrace);
            Log.w(TAG,"Exception obj: "+e);
        }
    }

    public void deleteVideo(int videoId) {
        PluginResult pluginResult;
        // Only the external video store is targeted, so a row from the internal store is not
        // deleted this way.
        Uri contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId);
        int rowsDeleted = activity.getContentResolver().delete(contentUri, null, null);
        // The logged path is the content URI path, not the file path.
        String path = contentUri.getEncodedPath();

        // Zero deleted rows, whether the id is unknown or the provider refused, is reported as an
        // error; any count above zero is OK.
        if(rowsDeleted == 0)
        {
            Log.e(TAG,"Could not delete "+path);
            pluginResult = new PluginResult(PluginResult.Status.ERROR);
            pluginResult.setKeepCallback(false);
            callbackContext.sendPluginResult(pluginResult);
        }
        else
        {
            Log.d(TAG,"Deleted "+path);
            pluginResult = new PluginResult(PluginResult.Status.OK);
            pluginResult.setKeepCallback(false);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    public void renameVideo(String oldPath, String newPath) {
        Log.i(TAG,"In renameVideo for "+oldPath+" to "+newPath);
        PluginResult pluginResult;
        File fromFile = new File(oldPath);
        File toFile = new File(newPath);
        Log.i(TAG,"From: " + fromFile.toString() + ", To: " + toFile.toString());
        // File.renameTo returns false instead of throwing when it fails, and that false becomes
        // the error result.
        if(fromFile.renameTo(toFile))
        {
            // After the move, the old path's MediaStore row is deleted and a scan of the new file
            // is requested, so the library shows the new name.
            removeMedia(fromFile);
            addMedia(toFile);
            pluginResult = new PluginResult(PluginResult.Status.OK);
            pluginResult.setKeepCallback(false);
            callbackContext.sendPluginResult(pluginResult);
        }
        else
        {
            Log.w(TAG,"Error renaming file "+oldPath+" to "+newPath);
            pluginResult = new PluginResult(PluginResult.Status.ERROR);
            pluginResult.setKeepCallback(false);
            callbackContext.sendPluginResult(pluginResult);
        }
        // Runs on both outcomes, after the result has already been sent.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment
            .getExternalStorageDirectory())));
    }

    /**
     * Requests a media scan of one file; relies on the static activity set by execute().
     */
    public static void addMedia(File newFile) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(newFile);
        mediaScanIntent.setData(contentUri);
        activity.sendBroadcast(mediaScanIntent);
    }

    private static void removeMedia(File f) {
        ContentResolver resolver = activity.getContentResolver();
        // Match on the file path
        String selection = MediaStore.Images.Media.DATA + " = ?";
        String[] selectionArgs = new String[] { f.getAbsolutePath() };
        Uri queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Deletes by exact absolute path in the external video store; the number of rows removed
        // is ignored.
        resolver.delete(queryUri, selection, selectionArgs);
    }
}
