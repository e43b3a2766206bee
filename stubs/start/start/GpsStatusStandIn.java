package start;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Stand-in for the GPS status reports of a device, which Robolectric refuses on SDK 35 though an
 * app targeting SDK 22 still gets them: a status listener is accepted and hears nothing.
 */
@Implements(LocationManager.class)
public class GpsStatusStandIn extends ShadowLocationManager {
    /**
     * Never calls the listener, unlike Android.
     */
    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
    }
}
