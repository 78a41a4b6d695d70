package digital.advision;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Screen size in pixels, and pixel placement of views inside the activity's FrameLayout.
 */
public class SizeCalc {
    private final Activity activity;

    SizeCalc(Activity activity) {
        this.activity = activity;
    }

    /**
     * {width, height} of the screen in pixels.
     */
    public int[] getMetrics() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }

    public void setLayout(View view, int left, int top, int width, int height) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        view.setLayoutParams(layoutParams);
    }
}
