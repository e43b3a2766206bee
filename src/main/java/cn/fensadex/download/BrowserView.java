package cn.fensadex.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.fensadex.database.ElementHost;
import cn.fensadex.database.ViewPlugin;
import cn.fensadex.landlord.AndroidApp;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class BrowserView extends WebView implements ElementHost {

    /**
     * Set only when the constructing Context is an Activity; runScript, navigate and setupSettings
     * dereference it, so they need an Activity context.
     */
    Activity activity = null;
    FullscreenController hostActivity = null;

    private String name = null;
    private String opener = null;
    /**
     * Base for resolveUrl; must be non-null before any relative URL is resolved.
     */
    String baseUrl = null;
    /**
     * Either null for no custom back target, the literal "true" for history back, or a URL to
     * navigate to.
     */
    private String goBackUrl = null;

    ImageView cover = null;
    Map fragments = null;
    /**
     * Elements keyed by their id; adding a second element with the same id replaces the first.
     */
    final SparseArray items = new SparseArray();
    StringCallback onFinishListener = null;

    /**
     * @param context to create this view.
     */
    public BrowserView(Context context) {
        super(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public ViewPlugin getElement(int id) {
        return (ViewPlugin) items.get(id);
    }

    @Override
    public void addElement(ViewPlugin element) {
        items.put(element.getId(), element);
    }

    @Override
    public void runScript(String script) {
        // Runs the script on the UI thread via JavascriptRunnable, so callers may be on any
        // thread.
        activity.runOnUiThread(new JavascriptRunnable(this, script));
    }

    @Override
    public void navigate(String url, boolean sync) {
        Log.i("BrowserView", "navigate: " + url);
        // URLs with no scheme separator, other than javascript: ones, are resolved against baseUrl
        // first.
        if ((url.indexOf("://") < 0) && !url.startsWith("javascript:")) {
            url = resolveUrl(url);
        }

        if ((fragments != null) && url.startsWith("file://")) {
            int n = url.indexOf('?');
            int count = url.length();
            if (n < 0) {
                n = url.indexOf('#');
            }

            if ((n > 0) && (n < count)) {
                String hash = url.substring(n);
                url = url.substring(0, n);
                fragments.put(url, hash);
            }
        }

        // With sync set, the load runs on the calling thread and passes the application's web-page
        // map as loadUrl's extra headers; otherwise it is posted to the UI thread through
        // UrlLoadRunnable.
        AndroidApp app = (AndroidApp) activity.getApplication();
        if (sync) {
            loadUrl(url, app.getWebPages());
        } else {
            activity.runOnUiThread(new UrlLoadRunnable(this, url, app));
        }
    }

    /**
     * Returns true when a back target was handled, so the caller can skip its own back handling;
     * returns false when goBackUrl is null.
     */
    public boolean goBackOrNavigate() {
        if (goBackUrl != null) {
            if (goBackUrl.equals("true")) {
                goBack();
            } else {
                navigate(goBackUrl, false);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String resolveUrl(String url) {
        int n;
        // Null or empty input yields baseUrl; input containing "://" after its first character is
        // returned unchanged.
        if ((url == null) || (url.length() < 1)) {
            url = baseUrl;
        } else if (url.indexOf("://") <= 0) {
            if (url.charAt(0) == '/') {
                n = baseUrl.indexOf('/', 8);
                if (n >= 8) {
                    url = baseUrl.substring(0, n) + url;
                } else {
                    url = baseUrl + url;
                }
            } else {
                n = baseUrl.lastIndexOf('/');
                n += 1;
                if (n >= 8) {
                    url = baseUrl.substring(0, n) + url;
                } else {
                    url = baseUrl + "/" + url;
                }
            }
        }
        return url;
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void setupSettings() {
        if (this.activity instanceof FullscreenController) {
            this.hostActivity = ((FullscreenController) this.activity);
        }

        if (Build.VERSION.SDK_INT < 16) {
            fragments = new HashMap();
        }

        // On API 11 to 16, the "searchBoxJavaBridge_" interface is removed through reflection; any
        // exception is ignored so setup continues.
        if ((Build.VERSION.SDK_INT > 10) && (Build.VERSION.SDK_INT < 17)) {
            Class[] params = {String.class};
            Method method = null;
            try {
                method = getClass().getMethod("removeJavascriptInterface", params);
                method.invoke(this, "searchBoxJavaBridge_");
            } catch (Exception e) {
            }
        }

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSaveFormData(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setUserAgentString(Paths.dataPath);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setGeolocationEnabled(true);
        settings.setAppCachePath(this.activity.getCacheDir().getPath());
        settings.setGeolocationDatabasePath(this.activity.getDir("database", 0).getPath());
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        setDownloadListener(new DownloadStartListener(this));
        setWebViewClient(new BrowserWebViewClient(this));
        setWebChromeClient(new WebViewChromeClient(this));
        addJavascriptInterface(new JsBridge(this, this), "_jself");
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(true);
        requestFocus(View.FOCUS_DOWN);
    }

    @Override
    public Activity getActivity() {
        return this.activity;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public String getOpener() {
        return this.opener;
    }

    @Override
    public BrowserView getView() {
        return this;
    }

    public void setCover(ImageView cover) {
        this.cover = cover;
    }

    @Override
    public void setGoBack(String url) {
        // Empty strings and the literal words "false" and "null" all clear the back target.
        if ((url != null) && (url.length() != 0) && !url.equals("false") && !url.equals("null")) {
            this.goBackUrl = url;
        } else {
            this.goBackUrl = null;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOnFinishListener(StringCallback listener) {
        this.onFinishListener = listener;
    }

    public void setOpener(String opener) {
        this.opener = opener;
    }
}
