/*
 * Base for one positioned element inside a shared FrameLayout, with its content held in its own
 * LinearLayout wrapper that starts hidden. Public setters store the new value and post a Message
 * to a Handler on the main looper, whose handleMessage dispatches by code to the matching Priv
 * method, so view changes run on the UI thread whichever thread calls. Position and size are
 * fractions of the metrics from SizeCalc, turned into pixel margins and dimensions in updateSizes.
 * Subclasses add their view through initView and override the Priv hooks, and customHandle
 * receives any other code.
 */
package digital.advision;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class AdItem {
    private final static String TAG = "Advision/AdItem";

    protected final Context context;
    protected final SizeCalc sizeCalc;
    protected final FrameLayout parentView;
    protected final int index;

    private final LinearLayout layout;

    /**
     * Fractions of the SizeCalc area; the 1.0 defaults give left and top margins equal to the full
     * width and height, with a full-size box.
     */
    private float x = 1.0f;
    private float y = 1.0f;
    private float width = 1.0f;
    private float height = 1.0f;

    AdItem(Context context, SizeCalc sizeCalc, FrameLayout parentView, int index) {
        this.context = context;
        this.sizeCalc = sizeCalc;
        this.parentView = parentView;
        this.index = index;

        layout = new LinearLayout(context);
        layout.setBackgroundResource(android.R.color.transparent);
        layout.setGravity(Gravity.CENTER);
        layout.setClipToOutline(true);
        // The parent converts params it doesn't accept into its own type, which is what lets
        // updateSizes cast them to FrameLayout.LayoutParams.
        parentView.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Called directly, not through the handler, so it runs during construction; an override
        // runs before the subclass's own fields are assigned.
        setVisibilityPriv(false);
    }

    /**
     * Subclasses call this once from their constructor; the view fills the wrapper, so the
     * wrapper's size set in updateSizes is the view's size.
     */
    protected void initView(View view) {
        layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Messages run in the order sent, on the main thread; obj carries the boxed argument, which
     * each case unboxes to the type its public setter put in.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            switch (inputMessage.what) {
                // These Priv methods ignore their argument and recompute from the fields, which
                // the public setter already wrote on the caller's thread.
                case HANDLE_X -> setXPriv((float) inputMessage.obj);
                case HANDLE_Y -> setYPriv((float) inputMessage.obj);
                case HANDLE_WIDTH -> setWidthPriv((float) inputMessage.obj);
                case HANDLE_HEIGHT -> setHeightPriv((float) inputMessage.obj);
                case HANDLE_VISIBILITY -> setVisibilityPriv((boolean) inputMessage.obj);
                case HANDLE_URL -> setUrlPriv((String) inputMessage.obj);
                case HANDLE_PLAY -> playPriv((Integer) inputMessage.obj);
                case HANDLE_PAUSE -> pausePriv();
                // Codes outside 1 to 8 go to customHandle, which does nothing here, so subclasses
                // can add their own codes.
                default -> customHandle(inputMessage.what, inputMessage.obj);
            }
        }
    };

    public static final int HANDLE_X = 1;

    /**
     * The field is written before queueing, so the later updateSizes reads it; a burst of setter
     * calls queues one full recompute per call.
     */
    public void setX(float x) {
        this.x = x;
        Message msg = new Message();
        msg.what = HANDLE_X;
        msg.obj = x;
        handler.sendMessage(msg);
    }

    protected void setXPriv(float x) {
        updateSizes();
    }

    public static final int HANDLE_Y = 2;

    public void setY(float y) {
        this.y = y;
        Message msg = new Message();
        msg.what = HANDLE_Y;
        msg.obj = y;
        handler.sendMessage(msg);
    }

    protected void setYPriv(float y) {
        updateSizes();
    }

    public static final int HANDLE_WIDTH = 3;

    public void setWidth(float width) {
        this.width = width;
        Message msg = new Message();
        msg.what = HANDLE_WIDTH;
        msg.obj = width;
        handler.sendMessage(msg);
    }

    protected void setWidthPriv(float width) {
        updateSizes();
    }

    public static final int HANDLE_HEIGHT = 4;

    protected void setHeight(float height) {
        this.height = height;
        Message msg = new Message();
        msg.what = HANDLE_HEIGHT;
        msg.obj = height;
        handler.sendMessage(msg);
    }


    protected void setHeightPriv(float height) {
        updateSizes();
    }

    /**
     * Example: metrics 1920 by 1080 with x 0.25, y 0.5, width 0.5, height 0.25 give left 480, top
     * 540, width 960, height 270. The first two metrics entries are taken as width and height,
     * casts truncate toward zero, and size is at least one pixel, so a zero fraction still leaves
     * a 1 by 1 box.
     */
    public void updateSizes() {
        int[] metrics = sizeCalc.getMetrics();
        int w = metrics[0];
        int h = metrics[1];
        int nx = (int) (x * w);
        int ny = (int) (y * h);
        int nw = Math.max((int) (width * w), 1);
        int nh = Math.max((int) (height * h), 1);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layout.getLayoutParams();
        lp.leftMargin = nx;
        lp.topMargin = ny;
        lp.width = nw;
        lp.height = nh;

        Log.d(TAG, String.format("Setting x=%s y=%s w=%s h=%s to %s %s.", nx, ny, nw, nh, index, this));

        // Editing the params object alone doesn't request a new layout; setting it back does.
        layout.setLayoutParams(lp);
    }

    public static final int HANDLE_VISIBILITY = 5;

    /**
     * Nothing is stored here; getVisibility reads the wrapper, so it reflects only messages
     * already handled.
     */
    protected void setVisibility(boolean vis) {
        Message msg = new Message();
        msg.what = HANDLE_VISIBILITY;
        msg.obj = vis;
        handler.sendMessage(msg);
    }

    protected void setVisibilityPriv(boolean vis) {
        Log.d(TAG, String.format("Setting v=%s to %s %s.", vis, index, this));
        // GONE rather than INVISIBLE, so a hidden wrapper takes no space in the parent.
        int visibility = vis ? View.VISIBLE : View.GONE;
        layout.setVisibility(visibility);
    }

    public boolean getVisibility() {
        return layout.getVisibility() == View.VISIBLE;
    }

    public static final int HANDLE_URL = 6;

    public void setUrl(String url) {
        Message msg = new Message();
        msg.what = HANDLE_URL;
        msg.obj = url;
        handler.sendMessage(msg);
    }

    /**
     * The base hooks for url, play, pause and custom codes do nothing, so a plain AdItem accepts
     * those messages without effect.
     */
    protected void setUrlPriv(String url) {
        // Empty.
    }

    public static final int HANDLE_PLAY = 7;

    public void play(int position) {
        Message msg = new Message();
        msg.what = HANDLE_PLAY;
        // Boxed as Integer, which the handler casts back before calling playPriv.
        msg.obj = position;
        handler.sendMessage(msg);
    }

    protected void playPriv(int position) {
        // Empty.
    }

    public static final int HANDLE_PAUSE = 8;

    public void pause() {
        Message msg = new Message();
        msg.what = HANDLE_PAUSE;
        handler.sendMessage(msg);
    }

    protected void pausePriv() {
        // Empty.
    }

    protected void customHandle(int code, Object obj) {
        // Empty.
    }
}
