package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the support library's notification builder under its shrunk name, handing each
 * call on to the framework's Notification.Builder.
 */
public class af {
    private final Notification.Builder builder;

    public af(Context context) {
        builder = new Notification.Builder(context);
    }

    /** auto-cancel */
    public af a(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
        return this;
    }

    /** small icon */
    public af a(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    /** title */
    public af a(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    /** text */
    public af b(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    /** defaults (sound, vibrate, lights) */
    public af b(int defaults) {
        builder.setDefaults(defaults);
        return this;
    }

    /** content intent */
    public af a(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    /** build */
    public Notification a() {
        return builder.build();
    }
}
