package cn.fensadex.landlord;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;

import cn.fensadex.download.BrowserView;
import cn.fensadex.download.StringCallback;

/**
 * Shows a spinner, then runs the script on the page and finishes the activity. This happens once
 * the page has loaded and a script is set, or after 2 seconds.
 */
class ScriptLoadWaiter implements StringCallback, Runnable {

    final CameraActivity activity;

	private String script;

	private BrowserView page;

	private boolean pageFinished;
	
	private ProgressDialog progressDialog;

	@SuppressLint("NewApi")
    public ScriptLoadWaiter(CameraActivity activity, BrowserView page) {
        this.activity = activity;
		this.script = null;
		this.page = null;
		this.pageFinished = false;
		this.page = page;
		if (activity.autoFocusHandler == null) {
			activity.autoFocusHandler = new Handler();
		}
		
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(activity.getString(R.string.loading));
		progressDialog.show();
		// Timeout fallback: goBack runs after 2000 ms even if the page never finishes loading.
		activity.autoFocusHandler.postDelayed(this, 2000);
		page.setOnFinishListener(this);
	}
	
	private void goBack() {
		progressDialog.cancel();
		// Drops the pending timeout so it does not fire again after this call.
		activity.autoFocusHandler.removeCallbacks(this);
		Log.i("FinishListener", "goBack");
		page.runScript(script);
		activity.finish();
	}

	@Override
	public void accept(String url) {
		pageFinished = true;
		Log.i("FinishListener", "onPageFinished");
		if (script != null) {
			goBack();
		}
	}

	public void setScript(String script) {
		this.script = script;
		Log.i("FinishListener", "setScript");
		if (pageFinished) {
			goBack();
		}
	}

	@Override
	public void run() {
		goBack();
	}
}
