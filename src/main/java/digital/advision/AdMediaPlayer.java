/*
 * Abstract video slot adding restart, release and a surface view to AdItem; restart does nothing
 * and getSurfaceView returns null unless overridden.
 */
package digital.advision;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public abstract class AdMediaPlayer extends AdItem {
    AdMediaPlayer(Context context, SizeCalc sizeCalc, FrameLayout parentView, int index) {
        super(context, sizeCalc, parentView, index);
    }

    public void restart() {
        // Empty.
    }

    public abstract void release();

    public SurfaceView getSurfaceView() {
        return null;
    }
}
