/*
 * Manages a set of video players keyed by integer id, each drawing into its own TextureView added
 * to a shared FrameLayout. Each public method only packs its arguments into a Message and posts it
 * to a Handler. The real work therefore runs on the Looper of the thread that constructed the
 * object, in the order the messages were sent, whichever thread calls in. create must come before
 * the other calls for an id, and remove releases the player and drops the view. setUrl starts an
 * asynchronous prepare, and _preparing holds any play or pause that arrives before it ends so the
 * prepared listener can apply it.
 */
package digital.advision;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class MyMediaPlayers {
    private FrameLayout _mainLayout;
    private Activity _context;
    private SizeCalc _sizeCalc;
    /**
     * Views and players share the same id keys; both maps gain an entry in create and lose it
     * together in remove.
     */
    private HashMap<Integer, TextureView> _views;
    private HashMap<Integer, MediaPlayer> _players;
    /**
     * Ids whose player is preparing, each with the position a play asked for meanwhile, or -1.
     */
    private HashMap<Integer, Integer> _preparing;

    public MyMediaPlayers(FrameLayout mainLayout, Activity context, SizeCalc sizeCalc) {
        _mainLayout = mainLayout;
        _context = context;
        _sizeCalc = sizeCalc;
        _views = new HashMap<>();
        _players = new HashMap<>();
        _preparing = new HashMap<>();
    }

    /**
     * The id travels in Message.what, and every handler reads it back from there.
     */
    public void create(int id) {
        Message message = new Message();
        message.what = id;
        createHandler.sendMessage(message);
    }

    public void remove(int id) {
        Message message = new Message();
        message.what = id;
        removeHandler.sendMessage(message);
    }

    /**
     * The four bounds travel as a list in left, top, width, height order, which setLayoutHandler
     * reads back by index 0 to 3.
     */
    public void setSizes(int id, int left, int top, int width, int height) {
        Message message = new Message();
        message.what = id;
        ArrayList<Integer> obj = new ArrayList<>();
        obj.add(left);
        obj.add(top);
        obj.add(width);
        obj.add(height);
        message.obj = obj;
        setLayoutHandler.sendMessage(message);
    }

    public void setUrl(int id, String url) {
        Message message = new Message();
        message.what = id;
        message.obj = url;
        setUrlHandler.sendMessage(message);
    }

    /**
     * millis is boxed into Message.obj and unboxed by setPlayHandler as the start position.
     */
    public void play(int id, int millis) {
        Message message = new Message();
        message.what = id;
        message.obj = millis;
        setPlayHandler.sendMessage(message);
    }

    public void pause(int id) {
        Message message = new Message();
        message.what = id;
        setPauseHandler.sendMessage(message);
    }

    /**
     * Like every handler here, this one uses the no-argument constructor, so it binds to the
     * Looper of the thread constructing MyMediaPlayers, which must have one.
     */
    private Handler createHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            int id = msg.what;
            // Removing the id from _preparing makes later play and pause calls act on the player
            // directly. Playback starts only if a play stored a position of 0 or more meanwhile.
            // For example, play(id, 5000) during prepare leaves 5000, so the player seeks there
            // and starts, while -1 leaves it idle.
            mediaPlayer.setOnPreparedListener(mp -> {
                Integer millis = _preparing.remove(id);
                if (millis != null && millis >= 0) {
                    mp.seekTo(millis);
                    mp.start();
                }
            });
            TextureView textureView = new TextureView(_context);
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    Surface s = new Surface(surface);
                    mediaPlayer.setSurface(s);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { return true; }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
            });
            _views.put(msg.what, textureView);
            _players.put(msg.what, mediaPlayer);
            // The view starts at 100 by 100, centered, until setSizes places it.
            _mainLayout.addView(textureView, new FrameLayout.LayoutParams(
                    100,
                    100,
                    Gravity.CENTER));
        }
    };
    private Handler removeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            TextureView textureView = _views.get(msg.what);
            // An id with no view is ignored, so remove on an unknown or already removed id does
            // nothing.
            if (textureView != null) {
                _views.remove(msg.what);
                MediaPlayer mediaPlayer = _players.get(msg.what);
                mediaPlayer.stop();
                mediaPlayer.release();
                _players.remove(msg.what);
                // Dropping the pending entry keeps a stored play request from outliving the
                // player.
                _preparing.remove(msg.what);
                _mainLayout.removeView(textureView);
            }
        }
    };
    private Handler setLayoutHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            TextureView textureView = _views.get(msg.what);
            if (textureView != null) {
                ArrayList<Integer> obj = (ArrayList<Integer>) msg.obj;
                _sizeCalc.setLayout(
                        textureView,
                        obj.get(0),
                        obj.get(1),
                        obj.get(2),
                        obj.get(3));
            }
        }
    };
    private Handler setUrlHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            MediaPlayer mediaPlayer = _players.get(msg.what);
            String url = (String)msg.obj;
            try {
                // reset returns the player to idle so a new source can be set, and clearing
                // _preparing discards any play request meant for the previous source.
                mediaPlayer.reset();
                _preparing.remove(msg.what);
                // A blank url leaves the player reset with no source.
                if (url.trim().isEmpty())
                    return;
                mediaPlayer.setDataSource(_context, Uri.parse(url));
                // prepareAsync leaves the handler's thread free; a play sent before the source is
                // ready waits in _preparing and starts once it is.
                _preparing.put(msg.what, -1);
                mediaPlayer.prepareAsync();
                mediaPlayer.setLooping(true);
            }catch (Exception e){
                // Failures from setDataSource or prepareAsync are only printed; nothing is
                // reported to the caller.
                System.out.println("MyMediaPlayers: Failed to open " + url);
                e.printStackTrace();
            }
        }
    };
    private Handler setPlayHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            MediaPlayer mediaPlayer = _players.get(msg.what);
            // While preparing, seek and start are deferred: the requested position replaces any
            // earlier pending one, and the prepared listener applies it.
            if (_preparing.containsKey(msg.what)) {
                _preparing.put(msg.what, (int)msg.obj);
                return;
            }
            try {
                mediaPlayer.seekTo((int)msg.obj);
                mediaPlayer.start();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };
    private Handler setPauseHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            MediaPlayer mediaPlayer = _players.get(msg.what);
            // A pause during preparation puts the pending request back to -1, so the player will
            // not start when ready. For example, play(id, 0) then pause(id) before preparation
            // ends leaves it idle.
            if (_preparing.containsKey(msg.what)) {
                _preparing.put(msg.what, -1);
                return;
            }
            try {
                mediaPlayer.pause();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };
}
