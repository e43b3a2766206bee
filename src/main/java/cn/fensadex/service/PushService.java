/*
 * Android service that keeps the push connection running, turns pushed messages into notifications
 * that open the target application, and drives the request chain with the server. onCreate loads
 * or builds a device id, loads subscriptions stored under "app." preference keys, and starts
 * PushConnection on a new thread with this service as its callback, so the callbacks below run on
 * that thread. After each connect, the device is reported if the last successful online is 24
 * hours old or more; a successful report leads to a subscribe, and a failed subscribe leads to a
 * new report. Clients reach the service through the binder returned by onBind.
 */
package cn.fensadex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PushService extends Service implements PushCallback {
    public final String host = "push.example";
    public final int port = 2014;
    /**
     * These match the codes documented on getStatus.
     */
    public final int NET_NONE = 0, NET_WIFI = 1, NET_MOBILE = 2, NET_OTHER = 3;
    private BroadcastReceiver connectivityReceiver;
    private NotificationManager notificationManager;
    private Notification notification;
    /**
     * Time of the last successful ONLINE reply, persisted as push_online; 0 forces a report on the
     * first connection.
     */
    private long onlineTime = 0;
    DeviceInfo deviceInfo = null;
    int networkType = 0;
    SharedPreferences prefs = null;
    PushConnection connection = null;
    Thread thread = null;
    /**
     * Maps application package to the icon resource id for its notifications, filled from stored
     * config and by subscribe calls.
     */
    Map appIcons = new HashMap();
    private PushServiceStub binder = new PushServiceImpl(this);
    /**
     * 0 until the first failed attempt; onRetryWait sets and grows it.
     */
    private int retryDelay = 0;

    final void updateNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isAvailable()) {
                // Ethernet counts as NET_WIFI; if the lookup throws, the previous value is kept.
                switch (ni.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    networkType = NET_MOBILE;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET:
                    networkType = NET_WIFI;
                    break;
                default:
                    networkType = NET_OTHER;
                }
            } else {
                networkType = NET_NONE;
            }
        } catch (Exception e) {
            /* do nothing */
        }
    }

    @Override
    public void onConnected() {
        // With onlineTime 0, as for a new device id, the difference is past 24 hours, so the
        // device is reported first.
        if (System.currentTimeMillis() - onlineTime >= 86400000) // 24小时
            connection.reportDevice(deviceInfo);
        else
            connection.sendSubscribe(deviceInfo.getDeviceId());
    }

    @Override
    public void onMessage(String service, String content, String crdate, int msgId) {
        if (service == null || notificationManager == null)
            return;
        System.out.println("onMessage: " + crdate);
        Intent intent = getPackageManager().getLaunchIntentForPackage(service);
        if (intent == null) // not installed, or nothing to launch
            return;
        intent.putExtra("msgid", msgId);
        intent.putExtra("content", content);
        intent.putExtra("crdate", crdate);

        // one intent per message, so each notification opens its own
        PendingIntent contentIntent = PendingIntent.getActivity(this, msgId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Title and default sound and vibration come from the template built in onCreate; the icon
        // is the one stored for this application.
        Notification shown = new Notification.Builder(this).setAutoCancel(true).setSmallIcon((Integer)appIcons.get(service))
                .setContentTitle(notification.tickerText).setContentText(content).setDefaults(notification.defaults).setContentIntent(contentIntent).build();
        shown.when = System.currentTimeMillis();
        notificationManager.notify(msgId, shown); // messages of the same millisecond each stay
    }

    @Override
    public void onOnline(boolean success) {
        if (success) {
            onlineTime = System.currentTimeMillis();
            prefs.edit().putLong("push_online", onlineTime).commit();
            // A subscribe follows only a successful online.
            connection.sendSubscribe(deviceInfo.getDeviceId());
        }
    }

    @Override
    public void onSubscribe(boolean success) {
        // A rejected subscribe sends a new device report, whose success leads back to
        // sendSubscribe.
        if (!success)
            connection.reportDevice(deviceInfo);
    }

    @Override
    public void onReport(boolean success) {
    }

    @Override
    public void onRetryWait(boolean isFast) {
        // The first wait is 60000 ms when isFast and 6000 ms otherwise; each later wait doubles up
        // to 900000, e.g. 6000, 12000, 24000.
        if (retryDelay == 0) {
            retryDelay = isFast ? 60000 : 6000;
        } else {
            retryDelay <<= 1;
            if (retryDelay > 900000)
                retryDelay = 900000;
        }
        try {
            System.out.println("Thread.sleep: " + retryDelay);
            // Sleeps on the connection thread; an interrupt from ScreenReceiver or close ends the
            // wait early.
            Thread.sleep(retryDelay);
        } catch (Exception e) {
            /* do nothing */
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only an intent whose action equals this class's full name gets the binder.
        if (intent.getAction().equals(getClass().getName()))
            return binder;
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // init notification
        notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
        notification = new Notification();
        notification.defaults = Notification.DEFAULT_SOUND; // 开启默认声音
        notification.defaults |= Notification.DEFAULT_VIBRATE; // 开启默认振动
        notification.flags = Notification.FLAG_AUTO_CANCEL; // 点击后取消
        notification.tickerText = "Notification";
        // init connectivity listener
        updateNetworkType();
        connectivityReceiver = new ConnectivityReceiver(this);
        registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // init device info
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        deviceInfo = new DeviceInfo();
        String devid = prefs.getString("deviceId", null);
        // A new id is the MD5 of ANDROID_ID, or of a random UUID when that yields null; onlineTime
        // is loaded only for an existing id, so a new id keeps 0.
        if (devid == null || devid.length() < 1) {
            devid = PushConnection.md5Hex(Settings.Secure.getString(
                getContentResolver(), Settings.Secure.ANDROID_ID), null);
            if (devid == null)
                devid = PushConnection.md5Hex(UUID.randomUUID().toString(), null);
            prefs.edit().putString("deviceId", devid).commit();
        } else {
            onlineTime = prefs.getLong("push_online", 0);
        }
        deviceInfo.setDeviceId(devid);
        deviceInfo.loadSystemInfo();
        // Stored push_host and push_port override the built-in server.
        String host = prefs.getString("push_host", this.host);
        int port = prefs.getInt("push_port", this.port);
        connection = new PushConnection(host, port);
        connection.setCallback(this);
        // get subscribe info from local config
        Map prefsMap = prefs.getAll();
        Iterator it = prefsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            String key = (String)entry.getKey();
            // Keys look like "app.<package>" with a JSON value holding version and icon; the
            // four-character prefix is cut off, and entries that fail to parse are skipped.
            if (key.startsWith("app.")) {
                try {
                    JSONObject info = new JSONObject(entry.getValue().toString());
                    connection.subscribe(key.substring(4), info.getString("version"));
                    appIcons.put(key.substring(4), info.getInt("icon"));
                } catch (Exception e) {
                    /* do nothing */
                }
            }
        }
        // Started only after the subscriptions are loaded, so the first subscribe frame includes
        // them.
        thread = new Thread(connection);
        thread.start();
        // Screen-on events wake a connection thread that is waiting to retry.
        registerReceiver(new ScreenReceiver(this),
                new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    public void onDestroy() {
        // Stops the connection thread through close.
        connection.close();
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }
}
