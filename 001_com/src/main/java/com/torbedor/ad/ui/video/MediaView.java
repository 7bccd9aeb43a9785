/*
 * Tracks preparation with its own flag: only the wrapped prepared listener sets it, and a new URI,
 * an error or stopPlayback clears it. The buffering listener is kept until preparation and is then
 * installed on the MediaPlayer that preparation hands over.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

/**
 * The video ad's player view: a VideoView that tells whether its video is prepared, can seek to a
 * position once it is, and hands buffering updates on.
 */
public class MediaView extends VideoView {
    private boolean prepared;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;

    public MediaView(Context context) {
        super(context);
    }

    @Override
    public void setVideoURI(Uri uri) {
        prepared = false;
        super.setVideoURI(uri);
    }

    /**
     * The flag becomes true only through this wrapper, so a caller must set a prepared listener,
     * even a null one, or isInPlaybackState stays false.
     */
    @Override
    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // The listener is installed at this point, so one set after preparation is not
                // picked up until the next prepare.
                mp.setOnBufferingUpdateListener(bufferingListener);
                if (listener != null) {
                    listener.onPrepared(mp);
                }
            }
        });
    }

    /** Takes effect when the video is prepared (the player exists only then). */
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    @Override
    public void setOnErrorListener(final MediaPlayer.OnErrorListener listener) {
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                prepared = false;
                // With no listener, false is returned, which leaves the error to VideoView's own
                // handling.
                return listener != null && listener.onError(mp, what, extra);
            }
        });
    }

    @Override
    public void stopPlayback() {
        prepared = false;
        super.stopPlayback();
    }

    /** Whether the video is prepared, so that start, pause and seek act at once. */
    public boolean isInPlaybackState() {
        return prepared;
    }

    /** Goes to this position (ms); before the video is prepared, VideoView keeps it until then. */
    public void setSeekWhenPrepared(int msec) {
        seekTo(msec);
    }
}
