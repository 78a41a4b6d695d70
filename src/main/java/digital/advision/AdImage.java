/*
 * Shows a still picture in an ad slot: the constructor adds an ImageView to the slot's wrapper,
 * and each queued url change decodes the file at that path and sets it on the view.
 */
package digital.advision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class AdImage extends AdItem {
    private final static String TAG = "Advision/AdImage";

    private final ImageView imageView;

    AdImage(Context context, SizeCalc sizeCalc, FrameLayout parentView, int index) {
        super(context, sizeCalc, parentView, index);
        imageView = new ImageView(context);
        initView(imageView);
    }

    @Override
    protected void setUrlPriv(String url) {
        Log.d(TAG, "Setting url "+url+" to " + this);
        // decodeFile returns null when the file cannot be decoded, which leaves the view with no
        // image.
        Bitmap bitmap = BitmapFactory.decodeFile(url);
        imageView.setImageBitmap(bitmap);
    }
}
