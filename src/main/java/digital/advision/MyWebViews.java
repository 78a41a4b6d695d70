/*
 * Hosts a set of WebViews keyed by integer id inside a shared FrameLayout, using the same pattern
 * as MyMediaPlayers. Public methods post Messages, and Handlers bound to the constructing thread's
 * Looper do the view work in send order. Each WebView has JavaScript, DOM storage and gesture-free
 * media playback enabled. Its client tries to fetch each intercepted request itself with OkHttp.
 * Page titles go to native code through onTitleChanged, together with the view's id, which is
 * stored as the view tag.
 */
package digital.advision;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MyWebViews {
    private FrameLayout _mainLayout;
    private Activity _context;
    private SizeCalc _sizeCalc;
    /**
     * Keyed by the id given to create; the same id is also each WebView's tag.
     */
    private HashMap<Integer, WebView> _webViews;

    public MyWebViews(FrameLayout mainLayout, Activity context, SizeCalc sizeCalc) {
        _mainLayout = mainLayout;
        _context = context;
        _sizeCalc = sizeCalc;
        _webViews = new HashMap<>();
    }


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
     * Bounds are packed in left, top, width, height order, which setLayoutHandler reads by index.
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
     * The script runs in the view's current page; its result is dropped because no callback is
     * passed.
     */
    public void runJavaScript(int id, String js) {
        Message message = new Message();
        message.what = id;
        message.obj = js;
        runJavaScriptHandler.sendMessage(message);
    }

    private Handler createHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            WebViewClient webViewClient = new WebViewClient()
            {
                // The string overload serves pre-Lollipop systems and the request overload newer
                // ones; both funnel into getNewResponse, so they behave alike.
                @SuppressWarnings("deprecation")
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                        return getNewResponse(url);
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                        return getNewResponse(url);
                }

                // Builds a new OkHttpClient per request and runs a blocking call. Any exception,
                // such as a malformed url or a network error, yields null, which makes the WebView
                // perform the request itself. The MIME type is passed as null.
                private WebResourceResponse getNewResponse(String url) {
                    try {
                        OkHttpClient httpClient = new OkHttpClient();

                        Request request = new Request.Builder()
                                .url(url.trim())
                                .addHeader("Access-Control-Allow-Origin","*")
                                .build();

                        Response response = httpClient.newCall(request).execute();
                        return new WebResourceResponse(null, response.header("content-encoding", "utf-8"), response.body().byteStream());
                    } catch (Exception e) {
                        return null;
                    }
                }
            };
            WebView webView = new WebView(_context);
            webView.setWebViewClient(webViewClient);
            // The tag carries the id so the chrome client can report titles for the right view.
            webView.setTag(msg.what);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Lets media in the page start without a user tap.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setDomStorageEnabled(true);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // Unboxes the Integer tag set at creation and forwards it with the title to
                    // native code.
                    int tag = (int)view.getTag();
                    onTitleChanged(tag, title);
                }
            });
            webView.setBackgroundColor(Color.BLACK);
            _webViews.put(msg.what, webView);
            // The view starts at 100 by 100, centered, until setSizes positions it.
            _mainLayout.addView(webView, new FrameLayout.LayoutParams(
                    100,
                    100,
                    Gravity.CENTER));

        }
    };
    private Handler removeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            WebView webView = _webViews.get(msg.what);
            // Unknown ids are ignored, so repeated removes do nothing.
            if (webView != null) {
                _webViews.remove(msg.what);
                // The view is detached from the layout before it is destroyed.
                _mainLayout.removeView(webView);
                webView.destroy();
            }
        }
    };
    private Handler setLayoutHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            WebView webView = _webViews.get(msg.what);
            if (webView != null) {
                ArrayList<Integer> obj = (ArrayList<Integer>) msg.obj;
                _sizeCalc.setLayout(
                        webView,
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
            WebView webView = _webViews.get(msg.what);
            if (webView != null) {
                // The url string is passed to loadUrl as given.
                webView.loadUrl((String) msg.obj);
            }
        }
    };
    private Handler runJavaScriptHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            WebView webView = _webViews.get(msg.what);
            if (webView != null) {
                webView.evaluateJavascript((String) msg.obj, null);
            }
        }
    };

    /**
     * Implemented in native code through JNI; called from onReceivedTitle with the view's id and
     * new title.
     */
    private native static void onTitleChanged(int id, String title);
}
