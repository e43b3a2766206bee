/*
 * Serves the binder calls from the owning PushService's fields: network status, device id, and
 * per-application config stored as JSON under "app." preference keys. subscribe also passes the
 * new entry to the live connection, and getToken always returns null.
 */
package cn.fensadex.service;

import java.util.Locale;

import org.json.JSONObject;

class PushServiceImpl extends PushServiceStub {
    final PushService service;

    PushServiceImpl(PushService service) {
        this.service = service;
    }

    @Override
    public int getStatus() {
        return service.networkType;
    }

    @Override
    public void updateUnread(String application, int tag, int count) {
        String key = "app." + application;
        String config = service.prefs.getString(key, "");
        // Nothing happens for an application with no stored config. Counts accumulate: with tag3
        // at 2, updateUnread(app, 3, 5) stores 7, and a negative count lowers it.
        if (config.length() >= 1) {
            try {
                String tagName = "tag"+tag;
                JSONObject info = new JSONObject(config);
                info.put(tagName, (info.has(tagName)) ? count + info.getInt(tagName) : count);
                service.prefs.edit().putString(key, info.toString()).commit();
            } catch (Exception e) {
                /* do nothing */
            }
        }
    }

    @Override
    public boolean subscribe(String application, String version, int appIcon) {
        String config, key = "app." + application;
        String stored = service.prefs.getString(key, "");
        // A first subscribe writes version and icon; a later one updates the version and keeps the
        // stored icon unless appIcon is positive.
        if (stored.length() < 1) {
            config = String.format(Locale.US, "{\"version\":\"%s\", \"icon\":%d}", version, appIcon);
        } else {
            try {
                JSONObject info = new JSONObject(stored);
                info.put("version", version);
                if (appIcon > 0)
                    info.put("icon", appIcon);
                config = info.toString();
            } catch (Exception e) {
                return false;
            }
        }
        service.appIcons.put(application, appIcon);
        service.prefs.edit().putString(key, config).commit();
        // The server learns of a new application only with the next subscribe frame, which follows
        // a connect.
        if (service.connection != null)
            service.connection.subscribe(application, version);
        return true;
    }

    @Override
    public String getDeviceId() {
        return service.deviceInfo.getDeviceId();
    }

    @Override
    public String getToken() {
        return null;
    }
}
