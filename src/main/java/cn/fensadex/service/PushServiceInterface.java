/*
 * Binder contract that clients of the push service call across processes; PushServiceStub
 * dispatches the calls.
 */
package cn.fensadex.service;

import android.os.IInterface;

public interface PushServiceInterface extends IInterface {
    /** @return NET_NONE=0, NET_WIFI=1, NET_MOBILE=2, NET_OTHER=3 */
    int getStatus();
    String getDeviceId();
    String getToken();
    boolean subscribe(String application, String version, int appIcon);
    void updateUnread(String application, int tag, int count);
}
