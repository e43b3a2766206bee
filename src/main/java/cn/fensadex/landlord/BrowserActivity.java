/*
 * Hosts a BrowserView filling a relative layout, above an invisible cover image and, when the
 * intent asks for closing mode, below an animated navigation toolbar. onCreate reads the url,
 * name, opener and appname extras, registers the view with the application under its page name and
 * loads either the start URL or the home page. The activity is the fullscreen controller for the
 * web view's custom views, swapping the content view and orientation in and out, and it pushes
 * shake indexes and location JSON into page script. Activity results go to the file chooser, to
 * registered listeners or to the application, and the back key unwinds custom view, extra view,
 * history, then a double-press exit.
 */
package cn.fensadex.landlord;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.json.JSONObject;

import cn.fensadex.download.ActivityResultListener;
import cn.fensadex.download.BrowserView;
import cn.fensadex.download.FullscreenController;
import cn.fensadex.download.Paths;
import cn.fensadex.plugins.LoginManager;

public class BrowserActivity extends Activity implements View.OnClickListener, FullscreenController, IntCallback, JsonCallback {
	/**
	 * Static, so it is shared by every instance; while true, onCreate skips applyTheme and hides
	 * the new web view, and beforeTopFront gives the window a white background once and clears it.
	 */
	private static boolean firstLoad = false;

	private WebChromeClient.CustomViewCallback customViewCallback;
	private BrowserView webView;
	private ViewGroup contentLayout;
	private ImageView coverView;
	private View currentView;
	/**
	 * Orientation in force before a custom view was shown, restored by hideCustomView.
	 */
	private int savedOrientation = 0;
	/**
	 * True while the front view is neither the web view nor the cover, which makes the back key
	 * remove that view instead of navigating.
	 */
	private boolean showingExtraView = false;
	/**
	 * Despite the name, true selects a fullscreen theme in applyTheme; only when false does the
	 * window get the fullscreen flag, and then just while a custom view is shown.
	 */
	private boolean showTitleBar = true;
	private final boolean ready = true;

	/**
	 * Page names ending in "main" make the close button hide the toolbar instead of finishing, and
	 * exactly "main" enables the double-press exit on back.
	 */
	private String pageName = "main", startUrl = null;
	private boolean closingMode = false;
	/**
	 * Listeners keyed by request code; key 0 is a one-shot handler that onActivityResult tries
	 * before any per-request listener.
	 */
	private SparseArray activityResultHandlers = new SparseArray();
	private long lastBackPress = 0;
	/**
	 * Set only in closing mode and cleared by takeClosingMode; its null checks in onKeyDown and
	 * onPrepareOptionsMenu decide whether toolbar behaviour applies.
	 */
	ViewGroup toolbar;

	/**
	 * setTheme has to happen before the content view is created, which is why onCreate calls this
	 * before super.onCreate and setContentView.
	 */
	private void applyTheme() {
		setTheme(
				showTitleBar ? android.R.style.Theme_Light_NoTitleBar_Fullscreen : android.R.style.Theme_NoTitleBar);
		firstLoad = false;
	}

	final void hideToolbar() {
		// Set an animation for the disappearance
		Animation a = new TranslateAnimation(0, 0, 0, -toolbar.getHeight());
		a.setDuration(200);
		a.setAnimationListener(new HideOnAnimationEnd(this));

		// Start the animation on the toolbar
		toolbar.startAnimation(a);
	}

	final void showToolbar() {
		// Set an animation for the appearance of the view
		Animation a = new TranslateAnimation(0, 0, -toolbar.getHeight(), 0);
		a.setDuration(200);
		a.setAnimationListener(new ShowOnAnimationStart(this));

		// Start the animation on the toolbar
		toolbar.startAnimation(a);
	}

	@Override
	public void hideCustomView() {
		Log.i("video", "onHideCustomView");
		if (customViewCallback != null) {
			// Callbacks whose class name contains ".chromium." are not told the view was hidden;
			// only the reference is dropped for them.
			if (!customViewCallback.getClass().getName().contains(".chromium."))
				customViewCallback.onCustomViewHidden();
			customViewCallback = null;
			// Puts the saved root layout back in place of the custom view.
			setContentView(contentLayout);
			if (!showTitleBar)
				getWindow().clearFlags(0x00000400);
			int req = getRequestedOrientation();
			if (savedOrientation != req)
				setRequestedOrientation(savedOrientation);
		}
	}
	
	@Override
	public void onIndex(int index) {
		if(webView != null) {
			// Passes the index to the page's app_onshake function through injected script, guarded
			// by a check that the function exists.
			webView.runScript("if (app_onshake) app_onshake(" + index + ")");
		}
	}
	
	/**
	 * Registering under request 0 makes the listener receive the next result of any request code
	 * once, after which it is removed.
	 */
	public void registerResultHandler(int request, ActivityResultListener listener) {
		activityResultHandlers.put(request, listener);
	}

	private ValueCallback fileChooserCallback = null;

	/**
	 * Wraps the single URI in an array for the page's callback and drops the callback so it is
	 * answered only once.
	 */
	public void onFileChosen(Uri uri) {
		fileChooserCallback.onReceiveValue(new Uri[]{uri});
		fileChooserCallback = null;
	}

	/** Keeps the page's file input callback and starts a picker of openable files as request 10. */
	public void openFileChooser(ValueCallback callback) {
		fileChooserCallback = callback;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		startActivityForResult(intent, 10);
	}

	@Override
	@SuppressLint("InlinedApi")
	public void showCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback cb) {
		Log.i("video", "onShowCustomView");
		// A second show request while a custom view is up hides the current one and does not show
		// the new view.
		if (customViewCallback != null) {
			hideCustomView();
			return;
		}

		customViewCallback = cb;

		// Saved before changing orientation so hideCustomView can put it back.
		savedOrientation = getRequestedOrientation();
		if (savedOrientation != requestedOrientation) {
			setRequestedOrientation(requestedOrientation);
		}

		setContentView(view);
		if (!showTitleBar)
			getWindow().addFlags(0x00000400); // WindowManager.LayoutParams.FLAG_FULLSCREEN
	}
	
	@Override
	public void handle(JSONObject obj) {
		if(webView != null) {
			// The JSON is inlined as an object literal, so the page's app_location receives a
			// parsed object rather than a string.
			webView.runScript("if (app_location) app_location(" + obj.toString() + ")");
		}
	}
	
	@Override
	public void exitFullscreen() {
		getWindow().clearFlags(0x00000400);
	}
	
	@Override
	public void beforeTopFront(View aboutToBeFront) {
		// The web view and the cover count as the normal views; anything else is an extra view
		// that the back key can remove.
		showingExtraView = aboutToBeFront != webView && aboutToBeFront != coverView;
		
		if (BrowserActivity.firstLoad) {
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE)); 
			BrowserActivity.firstLoad = false;
		}

		// Only a hidden incoming view gets the one-second cross-fade; fillAfter keeps it at full
		// opacity, and the outgoing view's listener is given the view being replaced.
		if (aboutToBeFront.getVisibility() != View.VISIBLE) {
			Animation inAnimation = new AlphaAnimation(0.0f, 1.0f);
			Animation outAnimation = new AlphaAnimation(1.0f, 0.0f);

			inAnimation.setFillAfter(true);
			inAnimation.setDuration(1000);
			aboutToBeFront.setVisibility(View.VISIBLE);

			outAnimation.setFillAfter(false);
			outAnimation.setDuration(1000);
			outAnimation.setAnimationListener(new HideViewOnAnimationEnd(this, currentView));

			aboutToBeFront.setAnimation(inAnimation);
			currentView.setAnimation(outAnimation);
		}
		aboutToBeFront.bringToFront();
		// Keeps the toolbar above the web view whenever the web view comes forward.
		if (aboutToBeFront == webView && toolbar != null)
			toolbar.bringToFront();
		currentView = aboutToBeFront;
	}
	
	/**
	 * Returns whether closing mode was requested and forgets the toolbar, so afterwards back and
	 * menu presses take the paths without a toolbar.
	 */
	public boolean takeClosingMode() {
		boolean ret = closingMode;
		toolbar = null;
		return ret;
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// Request 10 is the picker started by openFileChooser; a cancelled or empty result returns
		// here without notifying the page and without reaching super.onActivityResult.
		if (request == 10) {
			if (data == null || result != RESULT_OK)
				return;
			onFileChosen(data.getData());
		} else {
			// The one-shot listener under key 0 wins over any per-request listener and is deleted
			// after its single call.
			ActivityResultListener listener = (ActivityResultListener)activityResultHandlers.get(0);
			if(listener != null) {
				listener.onActivityResult(BrowserActivity.this, request, result, data);
				activityResultHandlers.delete(0);
			} else {
				// Per-request listeners stay registered; results with no listener reach the
				// application only when RESULT_OK.
				listener = (ActivityResultListener)activityResultHandlers.get(request);
				if(listener != null) {
					listener.onActivityResult(BrowserActivity.this, request, result, data);
				} else if (result == RESULT_OK){
					((AndroidApp)getApplication()).forwardResult(request, data);
				}
			}
		}
		super.onActivityResult(request, result, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			webView.goBack();
			break;

		case R.id.forward:
			webView.goForward();
			break;

		case R.id.refresh:
			webView.reload();
			break;

		// Repeats onCreate's choice: the application's home page when no start URL came with the
		// intent, otherwise the start URL.
		case R.id.gohome:
			AndroidApp app = (AndroidApp) getApplication();
			if (startUrl == null)
				app.loadHomePage(webView);
			else
				webView.navigate(startUrl, true);
			break;

		case R.id.close:
			if (pageName.endsWith("main"))
				hideToolbar();
			else
				finish();
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (!firstLoad)
			applyTheme();
		super.onCreate(savedInstanceState);

		// The id lets onKeyDown find this layout again through findViewById.
		contentLayout = new RelativeLayout(this);
		contentLayout.setId(R.id.rootLayout);
		contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(contentLayout);

		// The cover goes in first and the web view after it, so the web view starts on top while
		// currentView still points at the cover.
		coverView = new ImageView(this);
		coverView.setVisibility(View.INVISIBLE);
		coverView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		contentLayout.addView(coverView);
		currentView = coverView;

		webView = new BrowserView(this);
		if (firstLoad)
			webView.setVisibility(View.INVISIBLE);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		contentLayout.addView(webView);

		Intent it = getIntent();
		try {
			// If the name extra is missing, the exception skips setOpener and the page is named
			// "main", while startUrl keeps whatever the url extra held.
			startUrl = it.getStringExtra("url");
			pageName = it.getStringExtra("name");
			startUrl = it.getStringExtra("url");
			if (pageName == null)
				throw new Exception();
			webView.setOpener(it.getStringExtra("opener"));
		} catch (Exception e) {
			pageName = "main";
		}

		try {
			String appName = it.getStringExtra("appname");
			if (appName == null)
				throw new Exception();
			// The appname extra replaces the updates directory name, which falls back to "Updates"
			// when the extra is absent.
			Paths.updatesDirName = appName;
		} catch (Exception e) {
			Paths.updatesDirName = "Updates";
		}
		
		webView.setName(pageName);
		webView.setCover(coverView);
		AndroidApp app = (AndroidApp)getApplication();
		// The view is registered under its page name before any page is loaded into it.
		app.registerView(webView, pageName);
		
		webView.setupSettings();
		if (startUrl == null)
			app.loadHomePage(webView);
		else
			webView.navigate(startUrl, true);
		
		boolean closable = it.getBooleanExtra("closing", false);
		// The toolbar starts invisible and is added last so it lies above the web view; a long
		// press on the web view is handed to ToggleLongClick.
		if (closable) {
			closingMode = true;
			toolbar = (ViewGroup) getLayoutInflater().inflate(R.layout.toolbar_browser, null);
			toolbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			toolbar.setVisibility(View.INVISIBLE);
			toolbar.findViewById(R.id.goback).setOnClickListener(this);
			toolbar.findViewById(R.id.forward).setOnClickListener(this);
			toolbar.findViewById(R.id.refresh).setOnClickListener(this);
			toolbar.findViewById(R.id.gohome).setOnClickListener(this);
			toolbar.findViewById(R.id.close).setOnClickListener(this);

			contentLayout.addView(toolbar);
			webView.setOnLongClickListener(new ToggleLongClick(this));
		}
		
		LoginManager.init(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((AndroidApp)getApplication()).unregisterView(webView);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled in this order: close a custom view, drop an extra view, go back in
		// history when the toolbar exists, the main page's exit logic, otherwise finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (customViewCallback != null) {
				hideCustomView();
			} else if (showingExtraView) {
				((AndroidApp)getApplication()).unregisterView(currentView);
				ViewGroup content = (ViewGroup) findViewById(R.id.rootLayout);
				currentView = (View) content.getChildAt(content.getChildCount() - 1);
				beforeTopFront(currentView);
			} else if (toolbar != null) {
				if (webView.canGoBack())
					webView.goBack();
				else
					Toast.makeText(this, "不能后退了", Toast.LENGTH_SHORT).show();
			} else if (pageName.equals("main") && webView != null) {
				// goBackOrNavigate returning false means there was nothing to go back to, so the
				// press counts toward exiting: a press at 10000 ms after one at 0 only toasts, one
				// 1500 ms later finishes and exits the process.
				boolean should = !webView.goBackOrNavigate();
				if (should) {
					long now = System.currentTimeMillis();
					if (now - lastBackPress > 2000) {
						Toast.makeText(this, R.string.str_exiting, Toast.LENGTH_SHORT).show();
						lastBackPress = now;
					} else {
						finish();
						getApplication().onTerminate();
						System.exit(0);
					}
				}
			} else {
				finish();
			}
			// Back is consumed in every branch, so the default handling never runs for it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		super.onPause();
		if(webView != null) {
			// pauseTimers acts on every WebView in the process, not just this one; WebView.onPause
			// only exists from API 11, hence the check.
			webView.pauseTimers();
			if(Build.VERSION.SDK_INT > 10)
				webView.onPause();
			((AndroidApp)getApplication()).onActivityPaused(this);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// With a toolbar, each menu key press toggles it by its visibility instead of showing a
		// menu.
		if (toolbar != null) {
			if (toolbar.getVisibility() == View.INVISIBLE)
				showToolbar();
			else
				hideToolbar();
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		if(webView != null) {
			// Reverses onPause: resumes the global WebView timers, then the view itself on API 11
			// and later.
			webView.resumeTimers();
			if(Build.VERSION.SDK_INT > 10)
				webView.onResume();
			((AndroidApp)getApplication()).onActivityResumed(this);
		}
	}
}
