package cn.fensadex.plugins;

import android.app.Activity;

import cn.fensadex.download.MessageListener;

import org.json.JSONObject;

/**
 * A payment channel that app.pay starts; the callback gets "true" or "false".
 */
public interface PayChannel {
    /**
     * The result arrives through callback, so payment may finish after this call has returned.
     */
    void pay(Activity activity, JSONObject data, MessageListener callback);
}
