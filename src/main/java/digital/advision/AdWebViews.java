/*
 * Keeps a growing list of AdWebView slots indexed from 0, all sharing one context, size calculator
 * and layout; views are added but never removed.
 */
package digital.advision;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class AdWebViews {
    private final Context context;
    private final SizeCalc sizeCalc;
    private final FrameLayout layout;
    List<AdWebView> webViews = new ArrayList<>();

    AdWebViews(Context context, SizeCalc sizeCalc, FrameLayout layout) {
        this.context = context;
        this.sizeCalc = sizeCalc;
        this.layout = layout;
    }

    /**
     * An index past the end returns null instead of throwing; a negative index still throws.
     */
    public AdWebView get(int index) {
        if (index >= webViews.size()) {
            return null;
        }
        return webViews.get(index);
    }

    /**
     * Example: reserve(3) on a list of size 1 creates indices 1 and 2; a smaller size adds
     * nothing.
     */
    public void reserve(int size) {
        for (int i = webViews.size(); i < size; ++i) {
            webViews.add(new AdWebView(context, sizeCalc, layout, i));
        }
    }
}
