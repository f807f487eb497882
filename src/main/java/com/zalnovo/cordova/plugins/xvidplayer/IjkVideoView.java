/*
 * Plays one video source through an android.media.MediaPlayer that draws into a TextureView
 * filling this frame. prepareAsync answers later, so the prepared flag decides every player call.
 * Start and seek requests made before then are kept in startWhenPrepared and seekWhenPrepared. The
 * prepared callback applies them and then passes the event on to the outside listener. For a new
 * source, setVideoPath must come before start or seekTo, since it clears those requests.
 */
package com.zalnovo.cordova.plugins.xvidplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * The video view of a player: a TextureView that shows an android.media.MediaPlayer.
 * Seeks and starts asked for before the video is prepared are applied when it is.
 */
public class IjkVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {
    private final TextureView renderedView;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private boolean prepared;
    private boolean startWhenPrepared;
    private int seekWhenPrepared;

    public IjkVideoView(Context context) {
        super(context);
        renderedView = new TextureView(context);
        // The player gets its Surface only once this listener hears that the texture exists; until
        // then it has nowhere to draw.
        renderedView.setSurfaceTextureListener(this);
        addView(renderedView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // A seek to 0 is skipped, because 0 also means that no seek was asked for. The
                // seek comes before start so that playback begins at the offset.
                if (seekWhenPrepared > 0) {
                    mp.seekTo(seekWhenPrepared);
                }
                if (startWhenPrepared) {
                    mp.start();
                }
                // The outside listener runs last, after the pending seek and start have been
                // applied.
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
            }
        });
    }

    public void setVideoPath(String path) throws IOException {
        // Requests made for the previous source are dropped. reset returns the player to its idle
        // state, the only state in which setDataSource is allowed.
        prepared = false;
        startWhenPrepared = false;
        seekWhenPrepared = 0;
        mediaPlayer.reset();
        mediaPlayer.setDataSource(path);
        mediaPlayer.prepareAsync();
    }

    public TextureView getRenderedView() {
        return renderedView;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mediaPlayer.setOnErrorListener(listener);
    }

    public void start() {
        // Before preparation only the flag is set, and the prepared callback does the start.
        startWhenPrepared = true;
        if (prepared) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        // Clearing the flag also cancels a start that is still waiting for preparation.
        startWhenPrepared = false;
        if (prepared) {
            mediaPlayer.pause();
        }
    }

    public void seekTo(int milliseconds) {
        if (prepared) {
            mediaPlayer.seekTo(milliseconds);
        } else {
            // Only the latest seek before preparation is kept, and getCurrentPosition reports it
            // in the meantime.
            seekWhenPrepared = milliseconds;
        }
    }

    public int getDuration() {
        // 0 until the source is prepared.
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : seekWhenPrepared;
    }

    public void release() {
        // With prepared false, start, pause, seekTo and the getters no longer call into the
        // released player.
        prepared = false;
        mediaPlayer.release();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mediaPlayer.setSurface(new Surface(surfaceTexture));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
