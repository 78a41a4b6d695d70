/*
 * Keeps a growing list of image slots that share one context, size calculator and parent layout;
 * reserve creates slots so indexes 0 to num-1 exist, and get returns null past the end.
 */
package digital.advision;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class AdImages {
    List<AdImage> images = new ArrayList<>();

    private final Context context;
    private final SizeCalc sizeCalc;
    private final FrameLayout layout;

    AdImages(Context context, SizeCalc sizeCalc, FrameLayout layout) {
        this.context = context;
        this.sizeCalc = sizeCalc;
        this.layout = layout;
    }

    public AdImage get(int i) {
        // Only the upper bound is checked; a negative index reaches List.get and throws.
        if (i >= images.size()) {
            return null;
        }
        return images.get(i);
    }

    public void reserve(int num) {
        // Starts at the current size, so a num not above it adds nothing and existing slots keep
        // their index.
        for (int i = images.size(); i < num; i++) {
            images.add(new AdImage(context, sizeCalc, layout, i));
        }
    }
}
