/*
 * Drives one on-screen video for the plugin. Actions come in on Cordova's thread and player state
 * goes through IjkVideoView, while layout changes are posted to the UI thread around the WebView's
 * parent. Prepared, completed and error events go back as kept plugin results to whichever
 * callback init or play stored last, so a later play moves all further events to its own callback.
 * Times cross the bridge in seconds while the view works in milliseconds; volume crosses as a
 * percent of the music stream's maximum.
 */
package com.zalnovo.cordova.plugins.xvidplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One player: an IjkVideoView laid over (or under) the app's WebView, reporting its events on the
 * callback of the last init or play call. Cordova calls in on its bridge thread, so the view tree is
 * changed on the UI thread.
 */
public class XvidPlayerView {
    private static final String TAG = "XvidPlayerView";

    private final Activity activity;
    private final WebView webView;
    private final IjkVideoView videoView;
    private final AudioManager audioManager;
    /**
     * Replaced by every init and play call; all player events are sent here.
     */
    private CallbackContext callbackContext;

    public XvidPlayerView(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        videoView = new IjkVideoView(activity);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                report(PluginResult.Status.OK, "prepared");
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                report(PluginResult.Status.OK, "completed");
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "Player error " + what + " " + extra);
                report(PluginResult.Status.ERROR, "error " + what + " " + extra);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener as well.
                return true;
            }
        });
    }

    private void report(PluginResult.Status status, String message) {
        PluginResult pluginResult = new PluginResult(status, message);
        // Keeping the callback lets one JavaScript callback receive every later event, not only
        // the first.
        pluginResult.setKeepCallback(true);
        // init and play set this before their setVideoPath, so the first event of a new source
        // already finds it.
        callbackContext.sendPluginResult(pluginResult);
    }

    /** size is the element's box as the page measures it, in CSS pixels: {"left","top","width","height"}. */
    private FrameLayout.LayoutParams layoutParams(String size) throws JSONException {
        JSONObject box = new JSONObject(size);
        // Example: at density 2, the box left 10, top 20, width 160, height 90 gives margins 20
        // and 40 and a size of 320 by 180.
        float density = activity.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.round((float) box.getDouble("width") * density), Math.round((float) box.getDouble("height") * density));
        params.leftMargin = Math.round((float) box.getDouble("left") * density);
        params.topMargin = Math.round((float) box.getDouble("top") * density);
        return params;
    }

    public void init(CallbackContext callbackContext, String size, String url) throws JSONException, IOException {
        this.callbackContext = callbackContext;
        // Parsed first, so a bad box throws JSONException before the player or the view tree is
        // touched.
        final FrameLayout.LayoutParams params = layoutParams(size);
        videoView.setVideoPath(url);
        // Added without an index, so the video becomes the parent's last child and draws over the
        // WebView.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ((ViewGroup) webView.getParent()).addView(videoView, params);
            }
        });
    }

    public void play(CallbackContext callbackContext, String url, double offset) throws IOException {
        this.callbackContext = callbackContext;
        // An empty url keeps the current source, so play also serves as resume.
        if (!url.isEmpty()) {
            videoView.setVideoPath(url);
        }
        // The offset is in seconds and may be fractional, so 2.5 becomes 2500 ms. The seek must
        // follow setVideoPath, which clears any pending seek. With a new source, both the seek and
        // the start wait for preparation.
        if (offset > 0) {
            videoView.seekTo((int) (offset * 1000));
        }
        videoView.start();
    }

    public void stop() {
        // Pausing keeps the position, so a later play with an empty url resumes from there.
        videoView.pause();
    }

    public void redraw(String size, final boolean onTop) throws JSONException {
        final FrameLayout.LayoutParams params = layoutParams(size);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ViewGroup parent = (ViewGroup) webView.getParent();
                // The video is removed before the index is read, so webViewIndex is the WebView's
                // position without it. onTop inserts just above the WebView; otherwise the video
                // goes at the WebView's index, which pushes the WebView above it.
                parent.removeView(videoView);
                int webViewIndex = parent.indexOfChild(webView);
                parent.addView(videoView, onTop ? webViewIndex + 1 : webViewIndex, params);
                if (!onTop) {
                    // Under the page, the video shows only where the WebView is transparent.
                    webView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        });
    }

    private void setVisibility(final int visibility) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                videoView.setVisibility(visibility);
            }
        });
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void showVolumeControls() {
        // ADJUST_SAME with FLAG_SHOW_UI shows the system volume panel without changing the level.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    }

    public double getDuration() {
        // Milliseconds to seconds, so 20000 gives 20.0; the answer is 0 before preparation.
        return videoView.getDuration() / 1000.0;
    }

    public double getCurrentPosition() {
        return videoView.getCurrentPosition() / 1000.0;
    }

    public void seekTo(int seconds) {
        videoView.seekTo(seconds * 1000);
    }

    /** Sets the music stream's volume to percent of its maximum; answers the percent now in force. */
    public double setVolume(double percent) {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The level is rounded to a whole step, so the answer can differ from percent. With a
        // maximum of 15, 40 gives step 6 and answers 40.0, but 50 gives round(7.5) = 8 and answers
        // about 53.3. Flag 0 shows no UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Math.round(max * percent / 100), 0);
        return getVolume();
    }

    public double getVolume() {
        return 100.0 * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void destroy() {
        // The player is released at once on the calling thread; the view leaves the tree later, on
        // the UI thread.
        videoView.release();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ((ViewGroup) webView.getParent()).removeView(videoView);
            }
        });
    }
}
