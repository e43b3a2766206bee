package cn.fensadex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * PushService registers this receiver for ACTION_SCREEN_ON.
 */
class ScreenReceiver extends BroadcastReceiver {
    final PushService service;

    ScreenReceiver(PushService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("ScreenReceiver");
        // wake the connection thread from its retry wait when not connected
        if (!service.connection.isConnected())
            service.thread.interrupt();
    }
}
