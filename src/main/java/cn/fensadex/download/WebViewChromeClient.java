/*
 * Connects a WebView's browser callbacks to the owning BrowserView and its activity. JavaScript
 * alert, confirm and prompt, and geolocation requests, become AlertDialogs titled with the app
 * name; full-screen video and file choosing go to the host activity. Confirm and prompt buttons
 * get listener objects that receive the pending JsResult, while alert confirms its result at once.
 * progressActive carries state across onProgressChanged calls, so each page load drives one slide
 * transition from a snapshot of the old page to the new one.
 */
package cn.fensadex.download;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import cn.fensadex.landlord.BrowserActivity;
import cn.fensadex.landlord.R;

class WebViewChromeClient extends WebChromeClient {
    final BrowserView owner;
    /**
     * Starts true so the first load does not animate; set false when a load reaches 100 and true
     * again once the transition starts.
     */
    private boolean progressActive = true;

    private View videoLoadingProgressView;

    /**
     * One listener reused for every cover animation.
     */
    private final Animation.AnimationListener animationListener = new HideOnAnimationEnd(this);

    WebViewChromeClient(BrowserView view) {
        owner = view;
    }

    private AlertDialog.Builder createDialog() {
        // Base for every dialog: app-name title and a key listener that holds this client.
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
        builder.setTitle(owner.getResources().getString(R.string.app_name));
        builder.setOnKeyListener(new KeyBlockListener(this));
        return builder;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getVideoLoadingProgressView() {
        // Inflated on the first request and reused for every later one.
        if (videoLoadingProgressView == null) {
            LayoutInflater inflater = owner.activity.getLayoutInflater();
            videoLoadingProgressView = inflater.inflate(R.layout.dialog_waiting, null);
        }
        return videoLoadingProgressView;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        final String requestOrigin = origin;
        final GeolocationPermissions.Callback requestCallback = callback;

        AlertDialog.Builder builder = createDialog();
        builder.setMessage(requestOrigin + "\nwants to use your location.");
        // Not cancelable, so one of the two buttons answers: OK grants the origin and Cancel
        // denies it, neither retaining the choice.
        builder.setCancelable(false);
        builder.setPositiveButton(owner.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestCallback.invoke(requestOrigin, true, false);
            }
        });
        builder.setNeutralButton(owner.getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestCallback.invoke(requestOrigin, false, false);
            }
        });
        builder.create().show();
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onHideCustomView() {
        // Leaving full screen is passed to the host activity when there is one.
        if (owner.hostActivity != null) owner.hostActivity.hideCustomView();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        AlertDialog.Builder builder = createDialog();
        builder.setPositiveButton(owner.getResources().getString(R.string.btn_ok), null);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.create().show();
        // Confirmed at once, so script continues while the dialog is still open; returning true
        // keeps WebView from showing its own alert.
        result.confirm();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        AlertDialog.Builder builder = createDialog();
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(owner.getResources().getString(R.string.btn_ok), new JsConfirmListener(this, result));
        builder.setNeutralButton(owner.getResources().getString(R.string.btn_cancel), new JsCancelListener(this, result));
        // Cancelling the dialog goes to its own listener, which also holds the result.
        builder.setOnCancelListener(new JsDismissListener(this, result));
        builder.create().show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        AlertDialog.Builder builder = createDialog();

        final EditText input = new EditText(view.getContext());
        input.setSingleLine();
        input.setText(defaultValue);

        // The message replaces the app-name title set by createDialog.
        builder.setTitle(message);
        builder.setView(input);
        builder.setPositiveButton(owner.getResources().getString(R.string.btn_ok), new JsPromptConfirmListener(this, result, input));
        builder.setNeutralButton(owner.getResources().getString(R.string.btn_cancel), new JsPromptCancelListener(this, result));
        builder.setOnCancelListener(new JsPromptDismissListener(this, result));

        AlertDialog dialog = builder.create();
        // Set on the created dialog's window before show, so the keyboard opens with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        return true;
    }

    @Override
    public void onProgressChanged(WebView webView, int pv) {
        super.onProgressChanged(webView, pv);
        // Without a cover view no transition is attempted.
        if (owner.cover == null) return;

        if (!progressActive) {
            // On the first progress call of a new load, the old page still on screen is copied
            // into the cover and raised above the WebView; the copy is made before the drawing
            // cache is disabled again.
            if (owner.cover.getVisibility() != View.VISIBLE) {
                webView.setDrawingCacheEnabled(true);
                Bitmap bitmap = webView.getDrawingCache(false);
                if (bitmap != null) {
                    owner.cover.setImageBitmap(Bitmap.createBitmap(bitmap));
                    owner.cover.setVisibility(View.VISIBLE);
                    owner.cover.bringToFront();
                }
                webView.setDrawingCacheEnabled(false);
            }
            // Past 70 percent the WebView slides in from the right while the cover slides out to
            // the left, both over 500 ms; the shared listener runs on the cover's animation.
            if (pv > 70) {
                Animation animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF,
                        1f, Animation.RELATIVE_TO_SELF,
                        0f, Animation.RELATIVE_TO_SELF,
                        0f, Animation.RELATIVE_TO_SELF, 0f);
                animation.setFillAfter(true);
                animation.setDuration(500);
                webView.setAnimation(animation);


                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF,
                        0f, Animation.RELATIVE_TO_SELF,
                        -1f, Animation.RELATIVE_TO_SELF,
                        0f, Animation.RELATIVE_TO_SELF, 0f);
                animation.setFillAfter(true);
                animation.setDuration(500);
                owner.cover.setAnimation(animation);
                animation.setAnimationListener(animationListener);

                progressActive = true;
            }
        }
        // Checked after the transition, so a load that jumps straight to 100 still animates and
        // then rearms for the next load.
        if (pv == 100) {
            progressActive = false;
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // Only a host activity shows the view; without one nothing past the base class handles it.
        super.onShowCustomView(view, callback);
        if (owner.hostActivity != null) {
            owner.hostActivity.showCustomView(view, requestedOrientation, callback);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        ((BrowserActivity) owner.activity).openFileChooser(callback);
        return true;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // The two-argument form forwards with orientation 0.
        onShowCustomView(view, 0, callback);
    }
}
