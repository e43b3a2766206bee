/*
 * Forwards every broadcast this receiver gets to the app's network-change handler, whatever the
 * intent's action or extras.
 */
package cn.fensadex.landlord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AppUpdateReceiver extends BroadcastReceiver {

    final AndroidApp app;

    AppUpdateReceiver(AndroidApp app) {
        this.app = app;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		app.onNetworkChanged();
	}
}
