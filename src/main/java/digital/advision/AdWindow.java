/*
 * Places one RelativeLayout region inside a parent FrameLayout using fractions of the screen. The
 * constructor adds the hidden layout and its AdWindowContent. setSizes stores the fractions and
 * the window count, then updateSizes turns them into pixel margins and size from SizeCalc metrics.
 * updateSizes can be called again on its own when the screen size changes.
 */
package digital.advision;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class AdWindow {
    private static final String TAG = "Advision/AdWindow";
    protected final SizeCalc sizeCalc;
    protected final Context context;
    protected final FrameLayout parentView;
    private final RelativeLayout layout;
    private final AdWindowContent content;
    private final int index;

    /**
     * Fractions of screen width and height; the defaults of 1.0 put a full-size window at the far
     * corner until setSizes is called.
     */
    private float x = 1.0f;
    private float y = 1.0f;
    private float width = 1.0f;
    private float height = 1.0f;


    AdWindow(
        Context context,
        SizeCalc sizeCalc,
        FrameLayout parentView,
        int index
    ) {
        this.context = context;
        this.sizeCalc = sizeCalc;
        this.parentView = parentView;
        this.index = index;

        layout = new RelativeLayout(context);
        layout.setBackgroundResource(android.R.color.transparent);
        layout.setGravity(Gravity.CENTER);
        layout.setClipToOutline(true);
        parentView.addView(layout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        // Starts invisible; nothing in this class shows it.
        layout.setVisibility(View.INVISIBLE);

        content = new AdWindowContent(context, layout, index);
    }

    public void setSizes(float x, float y, float width, float height, int nWindows) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.content.setNWindows(nWindows);
        Log.d(TAG, String.format("Presetting x=%s y=%s w=%s h=%s wN=%s to %s %s.",x, y, width, height, nWindows, index, this));
        this.updateSizes();
    }

    public void updateSizes() {

        // metrics[0] is the screen width and metrics[1] the height, in pixels.
        int[] metrics = this.sizeCalc.getMetrics();

        int screenWidth = metrics[0];
        int screenHeight = metrics[1];

        int x = (int)(screenWidth * this.x);
        int y = (int)(screenHeight * this.y);
        // Casting truncates toward zero, and the size is clamped to at least 1 pixel. Example:
        // 1920 × 0.25 gives 480, while 1920 × 0.0001 gives 0, which becomes 1.
        int width = Math.max((int)(screenWidth * this.width), 1);
        int height = Math.max((int)(screenHeight * this.height), 1);


        // The params are FrameLayout.LayoutParams because the constructor added the layout to a
        // FrameLayout; setLayoutParams applies the changes and requests a new layout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)layout.getLayoutParams();
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        layoutParams.width = width;
        layoutParams.height = height;
        Log.d(TAG, String.format("Setting x=%s y=%s w=%s h=%s to %s %s.", x, y, width, height, index, this));
        layout.setLayoutParams(layoutParams);


    }

    public AdWindowContent getContent() {

        return this.content;
    }
}
