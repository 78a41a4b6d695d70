/*
 * Plays a looping video in an ad slot with Media3 ExoPlayer. The constructor builds a PlayerView
 * without controls, makes its surface a transparent media overlay, adds it to the slot, then
 * attaches a new ExoPlayer. A queued url loads, prepares and autostarts the item; play seeks and
 * resumes, while pause and hiding both pause, and release frees the player.
 */
package digital.advision;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

@UnstableApi
public class AdMediaPlayerExo extends AdMediaPlayer {
    private final static String TAG = "Advision/AdMediaPlayerExo";

    private final PlayerView playerView;
    private final ExoPlayer player;

    AdMediaPlayerExo(Context context, SizeCalc sizeCalc, FrameLayout parentView, int index) {
        super(context, sizeCalc, parentView, index);

        playerView = new PlayerView(context);
        playerView.setUseController(false);
        // Keeps the last frame on screen when the player is reset instead of blanking the view.
        playerView.setKeepContentOnPlayerReset(true);
        // The surface view can be null, hence the check before configuring it.
        SurfaceView surfaceView = (SurfaceView) playerView.getVideoSurfaceView();
        if (surfaceView != null) {
            // Media overlay ordering places this surface above other surfaces in the window, and
            // the transparent format lets content behind show through where nothing is drawn.
            surfaceView.setZOrderMediaOverlay(true);
            surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        }
        initView(playerView);

        player = new ExoPlayer.Builder(context).build();
        playerView.setPlayer(player);
    }

    public void release() {
        player.release();
        parentView.removeView(playerView);
    }

    protected void setUrlPriv(String url) {
        // A null or blank url only logs; any loaded item keeps playing.
        if (url == null || url.trim().isEmpty()) {
            Log.d(TAG, "Resetting url in " + this);
            return;
        }
        Log.d(TAG, "Setting url " + url + " to " + this);
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
        player.setMediaItem(mediaItem);
        // REPEAT_MODE_ONE loops the item, and play-when-ready starts it once prepared without a
        // play message.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    protected void playPriv(int position) {
        int count = player.getMediaItemCount();
        Log.d(TAG, "Playing " + count + " items in " + this);
        if (count > 0) {
            // Position is in milliseconds on the current item; play is called only when not
            // already playing.
            player.seekTo(position);
            if (!player.isPlaying()) {
                player.play();
            }
        }
    }

    protected void pausePriv() {
        Log.d(TAG, "Pausing " + this);
        player.pause();
    }

    @Override
    protected void setVisibilityPriv(boolean visible) {
        super.setVisibilityPriv(visible);
        // The player is still null when called from the base constructor.
        if (!visible && player != null) {
            player.pause();
            playerView.clearAnimation();
        }
    }

    @Override
    public SurfaceView getSurfaceView() {
        // Hidden slots return null, so AdMediaPlayers.getSurfaceViews leaves them out.
        if (!getVisibility()) {
            return null;
        }
        return (SurfaceView) playerView.getVideoSurfaceView();
    }
}
