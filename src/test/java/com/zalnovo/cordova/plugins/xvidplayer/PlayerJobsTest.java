/*
 * Drives the player actions through CordovaHost with Robolectric's shadow MediaPlayer. That player
 * knows only the sources registered with addMediaInfo and moves playback forward as the main
 * looper's clock advances. Each test opens its own player index. idle runs posted UI work and lets
 * media time pass, so positions can be checked to the second. Events are read as the last result
 * on the list of the call that holds the callback, and getters are read at once from their first
 * result.
 */
package com.zalnovo.cordova.plugins.xvidplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class PlayerJobsTest {
    /**
     * The xhdpi qualifier fixes density at 2, so this box becomes margins 20 and 40 and a size of
     * 320 by 180.
     */
    private static final String BOX = "{\"left\":10,\"top\":20,\"width\":160,\"height\":90}";
    private CordovaHost host;
    private WebView webView;
    private ViewGroup parent;

    @Before
    public void setUp() throws Exception {
        // Durations are in milliseconds: a.mp4 lasts 10 s and b.mp4 20 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/a.mp4"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/b.mp4"), new ShadowMediaPlayer.MediaInfo(20000, 0));
        host = new CordovaHost();
        webView = (WebView) host.webView.getView();
        parent = (ViewGroup) webView.getParent();
    }

    /** Opens player index on a.mp4; answers the results sent to its callback. */
    private List<PluginResult> init(int index) {
        List<PluginResult> results = host.exec("init", index, BOX, "/sdcard/a.mp4");
        // idle(0) runs the posted view insertion and the prepared callback without advancing
        // playback.
        idle(0);
        return results;
    }

    private View videoView() {
        // init appends the video as the parent's last child.
        return parent.getChildAt(parent.getChildCount() - 1);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String answer(String action, Object... args) {
        PluginResult result = host.exec(action, args).get(0);
        // Getters answer within exec, so get(0) needs no wait.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return result.getStrMessage();
    }

    private static void assertEvent(List<PluginResult> results, String event) {
        PluginResult last = results.get(results.size() - 1);
        assertEquals(PluginResult.Status.OK.ordinal(), last.getStatus());
        assertEquals(event, last.getStrMessage());
        assertTrue(last.getKeepCallback());
    }

    private static void assertInvalid(List<PluginResult> results) {
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), results.get(0).getStatus());
    }

    @Test
    public void unknownActionAndUnopenedPlayerAreInvalidActions() {
        assertInvalid(host.exec("rewind", 0));
        // Index 9999 was never opened with init.
        assertInvalid(host.exec("play", 9999, "", 0));
    }

    @Test
    public void initLaysTheVideoOverTheWebViewAtTheBoxTimesDensity() {
        List<PluginResult> results = init(0);
        // The first result carries no message but keeps the callback for the events that follow.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), results.get(0).getStatus());
        assertEvent(results, "prepared");
        assertEquals(parent.indexOfChild(webView) + 1, parent.indexOfChild(videoView()));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView().getLayoutParams();
        assertEquals(20, params.leftMargin);
        assertEquals(40, params.topMargin);
        assertEquals(320, params.width);
        assertEquals(180, params.height);
    }

    @Test
    public void playStopStartSeekAndComplete() {
        init(1);
        // With an offset of 2 s, the seek and the start wait for b.mp4 to prepare. After one
        // second of play, the position is 2 + 1 = 3.0.
        List<PluginResult> play = host.exec("play", 1, "/sdcard/b.mp4", 2);
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), play.get(0).getStatus());
        idle(1);
        assertEvent(play, "prepared");
        assertEquals("20.0", answer("getDuration", 1));
        assertEquals("3.0", answer("getCurrentTime", 1));
        host.exec("stop", 1);
        idle(1);
        // The player is stopped, so the idle second does not move the position.
        assertEquals("3.0", answer("getCurrentTime", 1));
        // start resumes playback, and this call's callback now receives events. That is why
        // completion is asserted on start and not on play.
        List<PluginResult> start = host.exec("start", 1);
        idle(1);
        assertEquals("4.0", answer("getCurrentTime", 1));
        host.exec("seekTo", 1, 15);
        idle(0);
        assertEquals("15.0", answer("getCurrentTime", 1));
        // From 15 s, a 20 s video ends after 5 s, within the 6 s idled.
        idle(6);
        assertEvent(start, "completed");
    }

    @Test
    public void aPlayerErrorIsReportedAsAnError() {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // The error fires half a second into playback, inside the one second idled.
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/broken.mp4"), broken);
        init(5);
        List<PluginResult> play = host.exec("play", 5, "/sdcard/broken.mp4", 0);
        idle(1);
        PluginResult last = play.get(play.size() - 1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), last.getStatus());
        assertTrue(last.getKeepCallback());
    }

    @Test
    public void redrawPutsTheVideoUnderOrOverTheWebViewAndHideShowIt() {
        init(2);
        View video = videoView();
        webView.setBackgroundColor(Color.WHITE);
        host.exec("redraw", 2, "{\"left\":1,\"top\":2,\"width\":30,\"height\":40}", false);
        // Under the page, the video sits just below the WebView's index, and the page turns
        // transparent.
        assertEquals(parent.indexOfChild(webView) - 1, parent.indexOfChild(video));
        assertEquals(Color.TRANSPARENT, shadowOf(webView).getBackgroundColor());
        assertEquals(2, ((FrameLayout.LayoutParams) video.getLayoutParams()).leftMargin);
        // A height of 40 doubled by density.
        assertEquals(80, video.getLayoutParams().height);
        host.exec("redraw", 2, BOX, true);
        assertEquals(parent.indexOfChild(webView) + 1, parent.indexOfChild(video));
        host.exec("hide", 2);
        assertEquals(View.GONE, video.getVisibility());
        host.exec("show", 2);
        assertEquals(View.VISIBLE, video.getVisibility());
    }

    @Test
    public void volumeIsSetAsAPercentOfTheMaximum() {
        init(3);
        assertEquals("40.0", answer("setVolume", 3, 40));
        // The 60 is ignored; getVolume only reads the level set above.
        assertEquals("40.0", answer("getVolume", 3, 60));
        // showVolumeControls sends no result at all.
        assertTrue(host.exec("showVolumeControls", 3).isEmpty());
    }

    @Test
    public void destroyRemovesTheViewAndClosesTheIndex() {
        init(4);
        View video = videoView();
        host.exec("destroy", 4);
        assertEquals(-1, parent.indexOfChild(video));
        // After destroy, the index no longer resolves to a player.
        assertInvalid(host.exec("getDuration", 4));
    }
}
