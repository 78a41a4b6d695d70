/*
 * Drives one on-screen ad window inside a given RelativeLayout, showing scheduled files either as
 * items in a shared ExoPlayer playlist or as WebViews stacked in the same layout. Callers pass the
 * current and next file with their time ranges to update, which fills two Preload slots and reuses
 * the next slot when it already holds the wanted current file. process runs on the main looper and
 * starts slot 0, or promotes slot 1, when the clock is inside its range, hides the layout
 * otherwise, and reschedules itself at the next boundary or within five seconds. Lifecycle calls
 * create and tear down the player, and releasePlayer frees every slot and parked item before
 * releasing the player itself.
 */
package digital.advision;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdWindowContent implements Player.Listener {
    private final Context context;
    /**
     * Position of this window; WebPreload turns it into the window query value counted from the
     * other end, nWindows - index - 1.
     */
    private final int index;
    private int nWindows;  // Total number of windows

    private final RelativeLayout layout;
    /**
     * Created in the constructor and kept for the object's lifetime, while the player behind it
     * comes and goes with the lifecycle calls.
     */
    private PlayerView playerView = null;
    /**
     * Null between releasePlayer and the next initializePlayer; VideoPreload's preload, start,
     * stop and release return early in that case.
     */
    private ExoPlayer player = null;

    /**
     * Slot 0 holds the file that should be on screen now and slot 1 the next one; both start as
     * placeholders that isEmpty reports as having nothing to show.
     */
    private final Preload[] preloads = {new Preload(this), new Preload(this)};
    /**
     * Preloads swapped out of slot 0 are parked here still holding their player item or WebView,
     * and are released on the next update or in releasePlayer.
     */
    private final Vector<Preload> unload = new Vector<>();

    /**
     * When true, process stops slot 0 and hides the window regardless of the schedule.
     */
    private boolean forcePaused = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Used only for process callbacks, so removeCallbacksAndMessages(null) cancels the pending
     * schedule without dropping posts made through handler.
     */
    private final Handler procHandler = new Handler(Looper.getMainLooper());
    /**
     * Single background thread handed out through getExecutor.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The view has to exist before initializePlayer, which binds the new player to it and posts
     * the first process run.
     */
    AdWindowContent(Context context, RelativeLayout layout, int index) {
        this.context = context;
        this.layout = layout;
        this.index = index;

        initPlayerView();
        initializePlayer();
    }

    private void initPlayerView() {
        AttributeSet playerAttrs = null;

        // Reading PlayerView attributes from XML layout
        XmlResourceParser parser = context.getResources().getXml(R.layout.player_view);
        // next moves past the document start and nextTag onto the root element, so the attribute
        // set built from the parser carries that element's attributes; on failure the error is
        // logged and the view is built from wherever the parser stopped.
        try {
            parser.next();
            parser.nextTag();
        } catch (Exception e) {
            Log.e(toString(), "Failed to read PlayerView attributes", e);
        }
        playerAttrs = Xml.asAttributeSet(parser);

        this.playerView = new PlayerView(context, playerAttrs);
        // The attributes are consumed during construction, so the parser can be closed afterwards.
        parser.close();
        addView(this.playerView);

        // On the constructor path player is still null, so this binds only when a player already
        // exists.
        if (this.player != null) {
            this.playerView.setPlayer(player);
        }
    }

    private void initializePlayer() {
        // Does nothing while a player exists, so onStart and onResume can both call it.
        if(player != null) return;

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        // When no AudioTrack can be opened, the renderer at index 1 is switched off through the
        // track selector parameters.
        if(!testAudioTrackInit()) {
            DefaultTrackSelector.Parameters parameters = trackSelector.buildUponParameters()
                    .setRendererDisabled(1, true).build();
            trackSelector.setParameters(parameters);
        }

        // Buffers only 500 ms ahead, lets playback begin with no buffered data both at start and
        // after a rebuffer, and keeps 300 ms behind the position, measured from the previous
        // keyframe.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(500, 500, 0, 0)
                .setBackBuffer(300, true)
                .build();

        player = new ExoPlayer.Builder(context).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        player.setRepeatMode(Player.REPEAT_MODE_OFF); // DO NOT REPEAT
        player.addListener(this);

        playerView.setPlayer(player);

        // After a release every slot's preloaded flag is false again, so this re-adds video items
        // to the new player and recreates WebViews, while plain placeholders just mark themselves
        // preloaded.
        for(Preload preload: preloads) {
            preload.preload();  // Preloading files into preloads
        }
        // Posted rather than called, so the first run happens after the current lifecycle callback
        // returns.
        procHandler.post(this::process);
    }

    // Player.Listener
    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        Log.e(toString(), "ExoPlayer error:", error);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // With repeat off, the player pauses at the end of the playlist; VideoPreload.start calls
        // play again when the next slot starts.
        if(playbackState == Player.STATE_ENDED) {
            player.pause();
        }
    }

    @Override
    public void onMediaItemTransition(@Nullable MediaItem item, int reason) {
        // Do not let the player move on to the next item by itself
        if(reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
            player.pause();
        }
    }

    private void releasePlayer() {
        if(player == null) return;
        // Scheduled process runs are cleared first so none fires while the player is being torn
        // down or is null.
        procHandler.removeCallbacksAndMessages(null);

        // Slots and parked items are released while the player still exists, because
        // VideoPreload.release removes its item from the player's playlist.
        for(Preload preload: preloads) {
            preload.release();
        }
        for(Preload preload: unload) {
            preload.release();
        }
        unload.clear();

        player.removeListener(this);
        player.stop();
        player.clearVideoSurface();
        player.release();
        player = null;

        if(playerView != null) {
            this.playerView.setPlayer(null);
        }
    }

    /**
     * Probes getMinBufferSize over every listed rate, channel mask and PCM encoding, overwriting
     * the choice on each positive size, so the last working combination in loop order wins (16000
     * Hz, stereo, ENCODING_PCM_32BIT is tried last). It returns true only when a track built with
     * that combination reports STATE_INITIALIZED, and the probe track is released in both
     * outcomes.
     */
    public boolean testAudioTrackInit() {
        int SAMPLE_RATES[] = new int [] {44100, 48000, 22050, 16000};
        int CHANNELS[] = new int [] {AudioFormat.CHANNEL_OUT_MONO, AudioFormat.CHANNEL_OUT_STEREO};
        int ENCODINGS[] = new int [] {AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_FLOAT,
                AudioFormat.ENCODING_PCM_24BIT_PACKED, AudioFormat.ENCODING_PCM_32BIT};

        int bufferSize = -1;
        int sampleRate = -1, channel = -1, encoding = -1;

        for (int _sampleRate: SAMPLE_RATES) {
            for (int _channel: CHANNELS) {
                for (int _encoding: ENCODINGS) {
                    int _bufferSize = AudioTrack.getMinBufferSize(_sampleRate, _channel, _encoding);
                    if (_bufferSize != AudioTrack.ERROR && _bufferSize != AudioTrack.ERROR_BAD_VALUE && _bufferSize > 0) {
                        sampleRate = _sampleRate;
                        channel = _channel;
                        encoding = _encoding;
                        bufferSize = _bufferSize;
                    }
                }
            }
        }
        // -1 means no combination produced a usable buffer size.
        if(bufferSize == -1) {
            Log.e(toString(), "AudioTrack: Invalid buffer size");
        } else {
            AudioTrack myTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel, encoding, bufferSize, AudioTrack.MODE_STREAM);
            if (myTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                Log.i(toString(), "AudioTrack init success");
                myTrack.release();
                return true;
            } else {
                Log.e(toString(), "AudioTrack init failed");
                myTrack.release();
            }
        }
        return false;
    }

    /**
     * Children fill the whole layout, so the PlayerView and any WebViews overlap and their
     * visibility decides which one is seen.
     */
    public void addView(View view) {
        layout.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void removeView(View view) {
        layout.removeView(view);
    }

    /**
     * Above API level M the player lives from onStart to onStop; at M and below it lives from
     * onResume to onPause.
     */
    public void onStart() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    public void onResume() {
        // On newer API levels this also recreates the player if it is missing at resume.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || player == null) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    public void onPause() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    public void onStop() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    /**
     * The flag takes effect on the next process run, which is posted to the main looper rather
     * than run in place.
     */
    public void setForcePaused(boolean forcePaused) {
        this.forcePaused = forcePaused;
        handler.post(this::process);
    }

    /**
     * file0 must not be null since equals is called on it; when file1 is null, slot 1 keeps its
     * current content but still takes the new times.
     */
    void update(@NonNull AdFile file0, long startMs0, long endMs0,
                @Nullable AdFile file1, long startMs1, long endMs1) {
        AdFile[] files = new AdFile[] {file0, file1};
        AdFile[] curr = new AdFile[] {preloads[0].file, preloads[1].file};

        // If the wanted current file already sits in slot 1 it is promoted instead of reloaded:
        // with slots (A, B) and files (B, C) the swap gives (B, placeholder), and only C is then
        // loaded into slot 1.
        if(!files[0].equals(curr[0]) && files[0].equals(curr[1])) {
            swapPreloaded();
            curr = new AdFile[] {preloads[0].file, preloads[1].file};
        }
        // Reaching this means slot 0 is replaced directly, including whatever is on screen.
        if(!files[0].equals(curr[0])) {
            Log.w(toString(), "Preloading currently playing");
            preload(0, files[0], startMs0, endMs0);
        }
        if(files[1] != null && !files[1].equals(curr[1])) {
            preload(1, files[1], startMs1, endMs1);
        }

        // Times are refreshed even when a file is unchanged, because equal files can arrive with a
        // new schedule.
        preloads[0].setStartMs(startMs0);
        preloads[0].setEndMs(endMs0);
        preloads[1].setStartMs(startMs1);
        preloads[1].setEndMs(endMs1);

        // Delete preloaded playlist (not needed)
        for(Preload preload: unload) {
            preload.release();
        }
        unload.clear();

        // Runs synchronously so the new slots are shown or hidden right away and the timer is
        // rescheduled.
        process();
    }

    /**
     * The outgoing slot is stopped but not released, so its player item or WebView stays until
     * update or releasePlayer clears the unload list; slot 1 becomes a fresh placeholder.
     */
    void swapPreloaded() {
        preloads[0].stop();

        unload.add(preloads[0]);
        preloads[0] = preloads[1];
        preloads[1] = new Preload(this);
    }

    /**
     * Parked items are included so VideoPreload.release can correct the playlist index of every
     * preload that still owns an item.
     */
    Vector<Preload> getPreloaded() {
        Vector<Preload> all = new Vector<>(unload);
        all.add(preloads[0]);
        all.add(preloads[1]);
        return all;
    }

    void process() {
        // Cancels any pending run first, so only the run posted at the end stays queued on
        // procHandler.
        procHandler.removeCallbacksAndMessages(null);
        long now = System.currentTimeMillis();
        // The locals hold the slots as they were on entry; after swapPreloaded, task1 is the
        // object now in slot 0 and task0 is parked in unload.
        Preload task0 = preloads[0];
        Preload task1 = preloads[1];

        if(forcePaused) {
            task0.stop();

            layout.setVisibility(View.INVISIBLE);
            if(playerView != null) {
                playerView.setVisibility(View.INVISIBLE);
            }
        } else if(task0.startMs <= now && now < task0.endMs && !task0.isEmpty()) {
            task0.start();

            layout.setVisibility(View.VISIBLE);
            if(playerView != null) {
                playerView.setVisibility(View.VISIBLE);
            }
        } else if(task1.startMs <= now && now < task1.endMs && !task1.isEmpty()) {
            // Slot 1 has begun: the swap stops slot 0 and moves task1 into slot 0, then task1 is
            // started.
            swapPreloaded();
            task1.start();

            layout.setVisibility(View.VISIBLE);
            if(playerView != null) {
                playerView.setVisibility(View.VISIBLE);
            }
        } else {
            Log.d(toString(), "Not it time, hide all");
            task0.stop();

            layout.setVisibility(View.INVISIBLE);
            if(playerView != null) {
                playerView.setVisibility(View.INVISIBLE);
            }
        }
        // Reads the slot after any swap, so the drift check applies to what is now current.
        preloads[0].process();

        // Schedule next start
        procHandler.postDelayed(this::process, getDelay());
    }

    /**
     * Returns the time to the nearest future start or end of either slot, capped at 5000 ms,
     * ignoring boundaries already passed. With now 1000, slot 0 at [0, 4000) and slot 1 at [4000,
     * 9000) it returns 3000; with every boundary in the past it returns 5000.
     */
    private long getDelay() {
        final long MAX_DELAY = 5000;  // While playing, force check playback every 5 secs

        Preload task0 = preloads[0];
        Preload task1 = preloads[1];

        long now = System.currentTimeMillis();
        long delay = MAX_DELAY;
        if(now < task0.startMs)
            delay = Math.min(task0.startMs - now, delay);
        if(now < task1.startMs)
            delay = Math.min(task1.startMs - now, delay);
        if(now < task0.endMs)
            delay = Math.min(task0.endMs - now, delay);
        if(now < task1.endMs)
            delay = Math.min(task1.endMs - now, delay);

        return delay;
    }

    /**
     * Releases whatever the slot held before replacing it, then picks a Preload subclass by
     * file.type; both subclasses load their content as they are constructed.
     */
    void preload(int index, @NonNull AdFile file, long startMs, long endMs) {
        preloads[index].release();

        Preload task = new Preload(this);
        // Types 1 and 5 load the url as a plain media item.
        if(file.type == 1 || file.type == 5) {
            MediaItem item = MediaItem.fromUri(file.url);
            task = new VideoPreload(item, file, this, startMs, endMs);
        } else if(file.type == 2) {
            MediaItem item = new MediaItem.Builder().setUri(file.url)
                    .setImageDurationMs(endMs - startMs).build();
            task = new VideoPreload(item, file, this, startMs, endMs);
        } else if(file.type == 3 || file.type == 4) {
            task = new WebPreload(file, this, startMs, endMs);
        } else {
            // Unknown types leave a placeholder whose isEmpty is true, which process treats as
            // nothing to show.
            Log.w(toString(), "Invalid type value");
        }

        preloads[index] = task;
    }
    public Context getContext() {
        return context;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public Handler getHandler() {
        return handler;
    }

    public int getIndex() {
        return index;
    }

    public int getNWindows() {
        return nWindows;
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public PlayerView getPlayerView() {
        return playerView;
    }

    /**
     * WebPreload reads this when building its url, so it has to be set before web files are
     * loaded, otherwise window is computed from 0.
     */
    public void setNWindows(int nWindows) {
        this.nWindows = nWindows;
    }

    /**
     * Immutable description of one scheduled file; type selects how preload shows it and params is
     * appended to web urls.
     */
    public static class AdFile {
        private final long hash;
        private final String url;
        private final byte type;
        private final long duration;
        private final String params;

        AdFile(long hash, String url, byte type, long duration, String params) {
            this.hash = hash;
            this.url = url;
            this.type = type;
            this.duration = duration;
            this.params = params;
        }

        /**
         * Placeholder file used by empty Preloads, for which isEmpty is true.
         */
        AdFile() {
            this.hash = 0x0;
            this.url = "";
            this.type = -1;
            this.duration = 0;
            this.params = "";
        }

        @NonNull
        @Override
        public String toString() {
            // Shows the hash and at most the last 10 characters of the url, so a 25-character url
            // is cut from position 15.
            int toShow = 10;
            return "(" + hash + " " + url.substring(Math.max(url.length() - toShow, 0)) + ")";
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            // Files match when hash and duration agree; url, type and params are not compared, so
            // update keeps a slot whose file differs only in those.
            if(obj == this) return true;

            if(!(obj instanceof AdFile)) {
                return false;
            }

            AdFile o = (AdFile) obj;
            return this.getHash() == o.getHash() && this.duration == o.duration;
        }

        public long getHash() {
            return hash;
        }

        public String getParams() {
            return params;
        }

        public byte getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Base slot with no media that only tracks the preloaded and started flags and the time range;
     * subclasses add the player or WebView work, and it is used directly as the empty placeholder.
     */
    private static class Preload {
        private boolean preloaded = false;
        private boolean started = false;
        protected final AdFile file;
        protected final AdWindowContent content;
        private long startMs;
        private long endMs;

        Preload(@NonNull AdFile file, @NonNull AdWindowContent content, long startMs, long endMs) {
            this.file = file;
            this.content = content;
            this.startMs = startMs;
            this.endMs = endMs;
        }

        Preload(@NonNull AdWindowContent content) {
            this.startMs = 0;
            this.endMs = 0;
            this.file = new AdFile();
            this.content = content;
        }
        public boolean isEmpty() {
            return "".equals(file.getUrl());
        }

        /**
         * Milliseconds since the scheduled start, negative before the slot begins.
         */
        public long calcDt() {
            return System.currentTimeMillis() - startMs;
        }

        public void preload() {
            setPreloaded( true);
        }

        public void start() {
            setStarted(true);
        }

        public void stop() {
            setStarted(false);
        }

        /**
         * stop runs before the flag is cleared, so an overriding stop still sees the slot as
         * preloaded.
         */
        public void release() {
            stop();
            setPreloaded(false);
        }

        public void process() {
            // To be overridden
        }

        private void setPreloaded(boolean ready) {
            this.preloaded = ready;
        }

        private void setStarted(boolean started) {
            this.started = started;
        }

        public long getEndMs() {
            return endMs;
        }

        public AdFile getFile() {
            return file;
        }

        public long getStartMs() {
            return startMs;
        }

        public boolean isPreloaded() {
            return preloaded;
        }

        public boolean isStarted() {
            return started;
        }

        public void setEndMs(long endMs) {
            this.endMs = endMs;
        }

        public void setStartMs(long startMs) {
            this.startMs = startMs;
        }
    }

    /**
     * Shows a file as one item in the shared ExoPlayer playlist; index is that item's position, -1
     * until it is first added.
     */
    private static class VideoPreload extends Preload {
        final MediaItem item;
        int index;

        VideoPreload(MediaItem item, AdFile file, AdWindowContent content, long startMs, long endMs) {
            super(file, content, startMs, endMs);
            this.index = -1;
            this.item = item;

            // Added to the player as soon as it is built, so the item is prepared before its start
            // time.
            preload();
        }

        @Override
        public void preload() {
            // Once preloaded, the item is not added a second time.
            if(isPreloaded()) return;

            ExoPlayer player = content.getPlayer();
            if(player == null) return;
            this.index = player.getMediaItemCount();  // Set index to last element
            player.addMediaItem(item);

            Log.d(content.toString(), "Setting media item "+ getFile().toString() + " dt=" + calcDt()
                    + " items=" + player.getMediaItemCount());
            player.prepare();
            super.preload();
        }

        @Override
        public void start() {
            // Only a preloaded slot that is not yet running gets started; process reaches here on
            // every run, so later calls do nothing.
            if(isStarted() || !isPreloaded()) {
                return;
            }
            process();
            Log.d(content.toString(), "Starting video "+ getFile().toString() + " dt=" + calcDt());
            ExoPlayer player = content.getPlayer();
            if(player == null) return;
            player.play();

            long start = calcDt();  // Catch up with elapsed time
            // Seeks into this slot's own playlist item at the elapsed time, for example 2500 ms
            // into it when the slot began 2.5 s ago, which also moves the player off any other
            // item.
            player.seekTo(index, start);
            super.start();
            Log.d(content.toString(), "Started  video "+ getFile().toString() + " dt=" + start);
        }

        @Override
        public void stop() {
            if(!isStarted() || !isPreloaded()) {
                return;
            }

            ExoPlayer player = content.getPlayer();
            if(player == null) return;
            player.pause();
            super.stop();
        }

        @Override
        public void release() {
            // super.release calls this class's stop, pausing the player, and clears preloaded
            // before the item is removed.
            super.release();
            // index stays set after removal; a later preload assigns a fresh one.
            if(index > -1) {
                ExoPlayer player = content.getPlayer();
                if(player == null) return;
                Log.d(content.toString(), "Releasing video "+ file.toString() + " items=" + player.getMediaItemCount());
                // Removing an item shifts later playlist items down by one, so every preload with
                // a greater index is decremented: with items at 0, 1 and 2, releasing 1 moves the
                // third from 2 to 1.
                player.removeMediaItem(index);
                for(Preload preload: content.getPreloaded()) {
                    if(preload instanceof VideoPreload) {
                        VideoPreload videoPreload = (VideoPreload) preload;
                        if(videoPreload.index > index) {
                            videoPreload.index--;
                        }
                    }
                }
                Log.d(content.toString(), "Released  video "+ file + " items=" + player.getMediaItemCount());
            }
        }

        @Override
        public void process() {
            // Only logs the drift between player position and elapsed time, positive when the
            // player is ahead.
            if(!isPreloaded()) {
                return;
            }

            ExoPlayer player = content.getPlayer();

            long difference = player.getCurrentPosition() - calcDt();
            int curIndex = player.getCurrentMediaItemIndex();
            Log.d(content.toString(),
                    "Testing  video " + getFile().toString() + " index=" + index + " curIndex=" + curIndex + " diff=" + difference);
        }
    }

    /**
     * Shows a file as a WebView added to the window layout over the player view; the page loads
     * while hidden and start only makes it visible.
     */
    private static class WebPreload extends Preload {
        private WebView webView = null;

        WebPreload(@NonNull AdFile file, @NonNull AdWindowContent content, long startMs, long endMs) {
            super(file, content, startMs, endMs);
            preload();
        }

        @Override
        public boolean isPreloaded() {
            // Requires a WebView, so a slot without one never counts as preloaded.
            return webView != null && super.isPreloaded();
        }

        @SuppressLint({"SetJavaScriptEnabled"})
        @Override
        public void preload() {
            // Returns early once loaded so the page is not created twice.
            if(isPreloaded()) return;
            webView = new WebView(content.getContext());
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);  // Enable javascript for HTML5 files
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            // A blank 10×10 bitmap replaces the default poster shown for video elements.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                }

                @NonNull
                @Override
                public Bitmap getDefaultVideoPoster() {
                    return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                }
            });
            webView.setBackgroundColor(Color.BLACK);
            webView.setVisibility(View.INVISIBLE);
            webView.clearCache(true);
            content.addView(webView);

            // Seconds until the start: a start 3000 ms ahead gives 3 and one 2400 ms ago gives -2.
            long timeout = -Math.round(calcDt() / 1000.0);
            // Rounded up to whole seconds, so 15200 ms gives 16.
            long duration = (long) Math.ceil((getEndMs() - getStartMs()) / 1000.0);
            String params = file.getParams();

            // Reading auth token and location
            SharedPreferences prefs = content.getContext().getSharedPreferences("advision", Context.MODE_PRIVATE);
            // Counted from the other end: with 3 windows, index 0 sends 2 and index 2 sends 0.
            int window = content.getNWindows() - content.getIndex() - 1;
            String encrypted, location;
            // The stored value is URL-encoded as UTF-8; the fallback uses the single-argument
            // overload with the platform default encoding.
            try {
                encrypted = URLEncoder.encode(prefs.getString("encryptedApi", ""), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                encrypted = URLEncoder.encode(prefs.getString("encryptedApi", ""));
            }
            location = prefs.getString("location", "");

            // params follows the last '&' as given, so it has to be in query form already.
            String url = String.format("%s?timeout=%d&duration=%d&location=%s&auth=%s&window=%d&%s",
                    file.getUrl(), timeout, duration, location, encrypted, window, params);
            // Same URL with the auth token hidden, for logging
            String logUrl = String.format("%s?timeout=%d&duration=%d&location=%s&auth=%s&window=%d&%s",
                    file.getUrl(), timeout, duration, location, "***", window, params);

            Log.d(content.toString(), "Loading html " + logUrl + " dt=" + calcDt());
            webView.loadUrl(url);
            webView.setVisibility(View.INVISIBLE);

            super.preload();
        }

        @Override
        public void start() {
            // Start and stop only toggle visibility, since the page has been loading since
            // preload.
            if(isStarted() || !isPreloaded()) {
                return;
            }
            Log.d(content.toString(), "Starting html "+ getFile().toString() + " dt=" + calcDt());
            webView.setVisibility(View.VISIBLE);
            super.start();
        }

        @Override
        public void stop() {
            if(!isStarted() || !isPreloaded()) {
                return;
            }
            webView.setVisibility(View.INVISIBLE);
            super.stop();
        }

        @Override
        public void release() {
            // Returns when nothing is loaded, so a second release does nothing; the WebView leaves
            // the layout before it is destroyed.
            if(!isPreloaded()) return;
            Log.d(content.toString(), "Releasing html "+ file.toString());
            content.removeView(webView);
            webView.destroy();
            super.release();
        }
    }
}
