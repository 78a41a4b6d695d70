/*
 * Shows one web page inside an AdItem slot using a WebView with JavaScript, DOM storage, file and
 * content access, and autoplay enabled, on a black background. Page titles go to native code
 * through onTitleChanged. Scripts passed to runJavaScript are queued on the base class handler and
 * run in customHandle.
 */
package digital.advision;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class AdWebView extends AdItem {
    private final static String TAG = "Advision/AdWebView";

    private final WebView webView;
    public final static int HANDLE_JAVASCRIPT = 16;

    AdWebView(
        Context context,
        SizeCalc sizeCalc,
        FrameLayout parentView,
        int index
    ) {
        super(context, sizeCalc, parentView, index);

        webView = new WebView(context);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Lets media start without a user tap, so videos can autoplay.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                onTitleChanged(title);
            }
        });
        webView.setBackgroundColor(Color.BLACK);


        initView(webView);
    }

    @Override
    protected void setUrlPriv(String url) {
        Log.d(TAG, "Setting url " +url+" to "+this);
        webView.loadUrl(url);
    }


    /**
     * Implemented in native code; the chrome client calls it with each title the page reports.
     */
    private native void onTitleChanged(String title);

    /**
     * Posted through handler so that evaluateJavascript runs on the handler's thread.
     */
    public void runJavaScript(String code) {
        Message msg = new Message();
        msg.what = HANDLE_JAVASCRIPT;
        msg.obj = code;
        handler.sendMessage(msg);

    }

    /**
     * Only messages tagged HANDLE_JAVASCRIPT carry a script; the null callback discards the
     * script's return value.
     */
    @Override
    protected void customHandle(int what, Object obj) {
        if (what == HANDLE_JAVASCRIPT)
            webView.evaluateJavascript((String)obj, null);
    }

    /**
     * Reloads after resizing so the page lays itself out again for the new dimensions.
     */
    @Override
    public void updateSizes() {
        super.updateSizes();
        webView.reload();
    }
}
