/*
 * Plays a video in an ad slot with the platform VideoView, which is a SurfaceView. A queued url
 * sets the path and starts playback, a blank url stops it, and a playback error reruns the same
 * start. Visibility is applied to both the wrapper and the VideoView, and only a visible slot
 * exposes the VideoView as its surface.
 */
package digital.advision;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class AdMediaPlayerVideoView extends AdMediaPlayer {
    private final static String TAG = "Advision/AdMediaPlayerVideoView";

    private final VideoView videoView;

    private String playingUrl;

    AdMediaPlayerVideoView(Context context, SizeCalc sizeCalc, FrameLayout parentView, int index) {
        super(context, sizeCalc, parentView, index);

        videoView = new VideoView(context);
        videoView.setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, "Unknown trouble");
            restart();
            // Returning true to prevent onCompletionListener from triggering.
            return true;
        });
        // Places this surface above other surfaces in the window, as the Exo variant does.
        videoView.setZOrderMediaOverlay(true);

        initView(videoView);
    }

    /**
     * Nothing to free; the VideoView stays attached to its wrapper.
     */
    public void release() {
        // Empty.
    }

    private static boolean checkUrl(String url) {
        return url != null && !url.trim().isEmpty();
    }

    public void restart() {
        if (checkUrl(playingUrl)) {
            Log.d(TAG, "Starting " + this);
            // VideoView defers a start requested before preparation until preparation completes,
            // so these two calls can be made back to back.
            videoView.setVideoPath(playingUrl);
            videoView.start();
            return;
        }
        Log.d(TAG, "Stopping " + this);
        videoView.stopPlayback();
    }

    protected void setUrlPriv(String url) {
        Log.d(TAG, "Setting url " + url + " to " + this);
        playingUrl = url;
        restart();
    }

    protected void playPriv(int position) {
        if (checkUrl(playingUrl)) {
            videoView.seekTo(position);
            if (!videoView.isPlaying()) {
                videoView.start();
            }
        }
    }

    protected void pausePriv() {
        Log.d(TAG, "Pausing " + this);
        videoView.pause();
    }

    @Override
    public SurfaceView getSurfaceView() {
        if (!getVisibility()) {
            return null;
        }
        return videoView;
    }

    @Override
    protected void setVisibilityPriv(boolean visible) {
        super.setVisibilityPriv(visible);
        // The null check covers the call from the base constructor, which runs before videoView is
        // assigned.
        if (videoView != null) {
            videoView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
