/*
 * Plays a video with the platform MediaPlayer rendering into a TextureView. Playback needs both a
 * url from setUrlPriv and a SurfaceTexture from the listener, which can arrive in either order;
 * each calls restart, which builds the player only once both exist, then resets it, sets the
 * source and prepares asynchronously, starting when prepared. Losing the texture or getting a
 * blank url releases the player and its Surface, and a playback error runs restart again.
 */
package digital.advision;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

public class AdMediaPlayerTextured extends AdMediaPlayer {
    private final static String TAG = "Advision/AdMediaPlayerTextured";

    private final TextureView textureView;

    /**
     * lastSurfaceTexture is set only while the texture is available; surface and mediaPlayer are
     * created together and released together.
     */
    private String playingUrl;
    private SurfaceTexture lastSurfaceTexture;
    private Surface surface;
    private MediaPlayer mediaPlayer;

    AdMediaPlayerTextured(Context context, SizeCalc sizeCalc, FrameLayout parentView, int index) {
        super(context, sizeCalc, parentView, index);

        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Drops any player bound to an older texture before a new one is built for this
                // texture.
                release();
                lastSurfaceTexture = surfaceTexture;
                restart();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {}

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                release();
                lastSurfaceTexture = null;
                // Returning true lets TextureView release the texture itself; clearing the field
                // stops initMediaPlayer from building a Surface on it.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
        });

        initView(textureView);
    }

    public void initMediaPlayer() {
        // No-op when a player exists or no texture is available yet, so restart can call it every
        // time.
        if (mediaPlayer != null || lastSurfaceTexture == null) {
            return;
        }
        surface = new Surface(lastSurfaceTexture);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setSurface(surface);
        // Playback begins here once prepareAsync in restart finishes, without a play message.
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, "Unknown trouble");
            restart();
            // Returning true to prevent onCompletionListener from triggering.
            return true;
        });
    }

    @Override
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            // The Surface is released only when a player existed, since both are created together.
            surface.release();
        }
    }

    private static boolean checkUrl(String url) {
        return url != null && !url.trim().isEmpty();
    }

    @Override
    public void restart() {
        if (checkUrl(playingUrl)) {
            Log.d(TAG, "Starting " + this);
            initMediaPlayer();
            if (mediaPlayer == null) {
                return;
            }
            try {
                Uri uri = Uri.parse(playingUrl);
                // reset returns a reused player to idle, which setDataSource requires when
                // switching url.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(context, uri);
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                // The error is only logged; the next url or texture event tries again.
                Log.e(TAG, "Failed to start video", e);
            }
            return;
        }
        Log.d(TAG, "Stopping " + this);
        release();
    }

    protected void setUrlPriv(String url) {
        Log.d(TAG, "Setting url " + playingUrl + " to " + this);
        playingUrl = url;
        restart();
    }

    protected void playPriv(int position) {
        // Seeking needs both a player and a url; otherwise the call does nothing.
        if (mediaPlayer != null && checkUrl(playingUrl)) {
            mediaPlayer.seekTo(position);
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        }
    }

    protected void pausePriv() {
        Log.d(TAG, "Pausing " + this);
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }
}
