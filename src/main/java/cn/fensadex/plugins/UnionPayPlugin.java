/*
 * Starts a payment activity from a BrowserActivity and reports the outcome to a MessageListener as
 * the string "true" or "false". register must run first: it reads the merchant and provider ids
 * from the LoginManager preferences into static fields, then adds the instance under "UnionPay".
 * pay checks its input, has the activity route REQUEST_CODE results back here, stores the callback
 * and launches the payment screen. onActivityResult then reads the result extra and answers that
 * callback.
 */
package cn.fensadex.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import cn.fensadex.download.MessageListener;
import cn.fensadex.download.ActivityResultListener;
import cn.fensadex.landlord.BrowserActivity;

import com.unionpay.uppay.PayActivity;

import org.json.JSONObject;

public class UnionPayPlugin implements ActivityResultListener, PayChannel {
    public static final Integer REQUEST_CODE = 556;
    private static String merchantId = "", providerId = "";
    private MessageListener callback = null;

    private UnionPayPlugin() {
    }

    public static void register() {
        LoginManager registry = LoginManager.getInstance();
        SharedPreferences prefs = registry.getPreferences();
        merchantId = prefs.getString("UnionPay.merchant", "");
        providerId = prefs.getString("UnionPay.provider", null);
        registry.registerPlugin("UnionPay", new UnionPayPlugin());
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        boolean success = false;
        // Success only when the result intent carries pay_result equal to "success", ignoring
        // case; a null intent counts as failure.
        if (data != null)
            success = data.getExtras().getString("pay_result").equalsIgnoreCase("success");
        if (callback != null)
            callback.onMessage("" + success);
    }

    @Override
    public void pay(Activity activity, JSONObject data, MessageListener callback) {
        String tn = data.optString("tn");
        // Rejected at once with "false" when no merchant id was stored, the transaction number is
        // shorter than 10 characters, or the activity cannot route results.
        if (merchantId.length() < 1 || tn.length() < 10 || ! (activity instanceof BrowserActivity)) {
            if (callback != null)
                callback.onMessage("false");
            return;
        }
        if (activity instanceof BrowserActivity) {
            ((BrowserActivity)activity).registerResultHandler(REQUEST_CODE, this);
        } else {
            return;
        }
        String mode = data.optString("mode");
        // An empty or absent mode falls back to "01".
        if (mode.length() < 1)
            mode = "01";
        Bundle extras = new Bundle();
        extras.putString("SpId", merchantId);
        extras.putString("SysProvide", providerId);
        extras.putString("paydata", tn);
        extras.putInt("reqOriginalId", 2);
        extras.putString("ex_mode", mode);
        Intent intent = new Intent();
        intent.putExtras(extras);
        intent.setClass(activity, com.unionpay.uppay.PayActivity.class);
        // Kept before launching so onActivityResult can answer it; a later pay call replaces it.
        this.callback = callback;
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
