package start;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.fensadex.download.BrowserView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's engine, which Robolectric lacks: it records every URL and script that
 * the app loads into a page, and tells the page's client that each document load started and
 * finished, as a browser would.
 */
@Implements(WebView.class)
public class WebEngine extends ShadowWebView {
    /** "page: url" for each load, in order; scripts keep their "javascript:" */
    public static final List<String> loads = new ArrayList<String>();

    @RealObject
    private WebView real;

    @Implementation
    protected void loadUrl(final String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        synchronized (loads) {
            loads.add((real instanceof BrowserView ? ((BrowserView) real).getName() : "?") + ": " + url);
        }
        if (!url.startsWith("javascript:")) {
            pushEntryToHistory(url);
            // Nothing is fetched: start and finish are reported together on a later main-loop
            // turn, unlike a real WebView.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    WebViewClient client = getWebViewClient();
                    if (client != null) {
                        client.onPageStarted(real, url, null);
                        client.onPageFinished(real, url);
                    }
                }
            });
        }
    }

    @Implementation
    protected void loadUrl(String url) {
        loadUrl(url, null);
    }

    /** the loads since the last call */
    public static List<String> take() {
        synchronized (loads) {
            List<String> copy = new ArrayList<String>(loads);
            loads.clear();
            return copy;
        }
    }
}
