/*
 * Shows a long toast with a string resource; it must run on a thread with a Looper, such as the UI
 * thread.
 */
package cn.fensadex.landlord;

import android.widget.Toast;

class ToastRunnable implements Runnable {

    final AndroidApp app;

    final int messageRes;

    ToastRunnable(AndroidApp app, int messageRes) {
        this.app = app;
        this.messageRes = messageRes;
    }

	@Override
	public void run() {
		Toast.makeText(app, messageRes, Toast.LENGTH_LONG).show();
	}
}
