package cn.fensadex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Rechecks the push connection whenever a connectivity broadcast arrives.
 */
class ConnectivityReceiver extends BroadcastReceiver {
    final PushService service;

    ConnectivityReceiver(PushService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Refreshed first, because the check below reads networkType.
        service.updateNetworkType();
        // a network that comes back wakes the connection thread from its retry wait
        if (service.networkType != service.NET_NONE && !service.connection.isConnected())
            service.thread.interrupt();
    }
}
