/*
 * Keeps one process-wide registry tied to the activity passed to init. Each init call replaces the
 * static instance, so the plugin map starts empty, and only then calls the two register methods.
 * getInstance returns null until init has run once. Preferences and file URIs are resolved through
 * the stored activity and AndroidApp.
 */
package cn.fensadex.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import cn.fensadex.landlord.AndroidApp;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the share and pay channels, rebuilt for each activity that hosts a page.
 */
public class LoginManager {
    private static LoginManager instance = null;
    private final Activity activity;
    /**
     * Channels are stored as plain Objects keyed by name; registering a second channel under the
     * same name replaces the first.
     */
    private final Map<String, Object> plugins = new HashMap<String, Object>();

    private LoginManager(Activity activity) {
        this.activity = activity;
    }

    public static void init(Activity activity) {
        instance = new LoginManager(activity);
        SmsSharePlugin.register();
        UnionPayPlugin.register();
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerPlugin(String name, Object channel) {
        plugins.put(name, channel);
    }

    public Object getPlugin(String name) {
        return plugins.get(name);
    }

    public SharedPreferences getPreferences() {
        return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
    }

    public Uri getFileUri(String path) {
        return Uri.fromFile(AndroidApp.resolveFile(path, true));
    }
}
