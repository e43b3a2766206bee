/*
 * Fetches a remote version manifest and shows a notification when the manifest names a different
 * version. run builds the manifest address from the app_url resource and fetches it with the
 * Apache HTTP client. It records the check time in the app's private preferences, then parses the
 * JSON. If the version string differs from a fixed value, it passes the app name, a description
 * and the download link to the host's showNotification. Every network or parsing failure is
 * swallowed with no trace.
 */
package cn.fensadex.database;

import android.content.Context;
import android.content.SharedPreferences;

import cn.fensadex.landlord.AndroidApp;
import cn.fensadex.landlord.R;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

class UpdateChecker implements Runnable {
    final AppBridge host;

    UpdateChecker(AppBridge host) {
        this.host = host;
    }

    @Override
    public void run() {
        try {
            String baseUrl = host.getResString(R.string.app_url);

            // Adds the separator only when the resource lacks a trailing slash.
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/";
            }
            baseUrl += "version/android.json";
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(new HttpGet(baseUrl));

            // A non-200 status or an empty body ends the check without recording a time.
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream is = response.getEntity().getContent();
                String versionJson = AndroidApp.readStream(is, "utf-8");
                is.close();

                if (versionJson != null && versionJson.length() >= 1) {
                    SharedPreferences spref = host.app.getSharedPreferences(host.app.getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = spref.edit();
                    // Seconds since the epoch, cast to int; this is stored before parsing, so a
                    // malformed manifest still counts as a check.
                    editor.putInt("checkVer", (int) (System.currentTimeMillis() / 1000L));
                    editor.commit();

                    JSONObject versionObject = new JSONObject(versionJson);
                    String appVersion = versionObject.getString("version");
                    if (!appVersion.equals("{ver: 1.0, build: 397}")) {
                        String downUrl = versionObject.getString("download");

                        String appName = host.getResString(R.string.app_name);
                        String desc = appName;
                        // A missing or empty description falls back to the app name.
                        try {
                            desc = versionObject.getString("description");
                            if (desc.length() < 1) {
                                desc = appName;
                            }
                        } catch (Exception ex) {
                            desc = appName;
                        }

                        host.showNotification(appName, desc, downUrl);
                    }
                }
            }
        } catch (Exception e) {

        }
    }
}
