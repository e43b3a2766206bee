/*
 * Unlike Android, an activity intent naming another package is only reported and never started,
 * and a service class already started once is not started again, where Android would hand each
 * later start to the running service's onStartCommand.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.fensadex.download.BrowserView;
import cn.fensadex.landlord.BrowserActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the Android system around the app, on Robolectric: starts the activities the app
 * asks for, hands a page's bridge calls to its _jself object, delivers results to the activity that
 * asked, and reports what the app did (page loads and scripts, activities, toasts).
 */
public class Host {
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
    private final Map<Activity, int[]> requests = new HashMap<Activity, int[]>();
    private final Map<Activity, Activity> parents = new HashMap<Activity, Activity>();
    private int toasts = 0;
    private int errors = 0;
    private int notices = 0;
    public final Map<String, android.app.Service> services = new HashMap<String, android.app.Service>();

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** starts the launcher activity as the system does */
    public BrowserActivity launch() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(app(), BrowserActivity.class);
        return (BrowserActivity) start(intent, null, -1);
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent, Activity parent, int requestCode) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            activities.add(controller);
            parents.put(controller.get(), parent);
            requests.put(controller.get(), new int[]{requestCode});
            // Android pauses and stops the calling activity when a new one comes to the front;
            // here the caller is left as it was.
            controller.setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            // Android throws ActivityNotFoundException for an explicit component it cannot find;
            // here the start is dropped and null is returned.
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static android.app.Service startService(String name, Intent intent) {
        try {
            return Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), intent)
                    .create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** the front activity */
    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    public static BrowserView page(Activity activity) {
        return (BrowserView) ReflectionHelpers.getField(activity, "webView");
    }

    /** the front page's activity */
    public BrowserActivity front() {
        for (int i = activities.size() - 1; i >= 0; i--)
            if (activities.get(i).get() instanceof BrowserActivity)
                return (BrowserActivity) activities.get(i).get();
        return null;
    }

    /** hands one bridge call to the front page's _jself, as the page's script does */
    public String bridge(String call) throws Exception {
        Object js = shadowOf(page(front())).getJavascriptInterface("_jself");
        Method bridge = js.getClass().getMethod("bridge", String.class);
        bridge.setAccessible(true);
        try {
            return (String) bridge.invoke(js, call);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** whether an event holds the text */
    public static boolean has(List<String> events, String text) {
        for (String event : events)
            if (event.contains(text))
                return true;
        return false;
    }

    /** settles until an event holds the text, for up to 20 s of work on other threads; all events */
    public List<String> await(String text) throws InterruptedException {
        List<String> events = new ArrayList<String>();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            events.addAll(settle());
            for (String event : events)
                if (event.contains(text))
                    return events;
        }
        return events;
    }

    /** runs the main looper until the app is quiet, and returns what it did meanwhile */
    public List<String> settle() throws InterruptedException {
        List<String> events = new ArrayList<String>();
        for (int quiet = 0; quiet < 4; ) {
            shadowOf(Looper.getMainLooper()).idle();
            int before = events.size();
            for (String load : WebEngine.take())
                events.add("page " + load);
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(app()).getNextStartedActivityForResult()) != null) {
                Intent intent = started.intent;
                events.add("activity: " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app().getPackageName()))
                    start(intent, top(), started.requestCode);
            }
            Intent service;
            while ((service = shadowOf(app()).getNextStartedService()) != null) {
                String name = service.getComponent() == null ? null : service.getComponent().getClassName();
                if (name != null && !services.containsKey(name) && service.getComponent().getPackageName().equals(app().getPackageName())) {
                    events.add("service: " + name);
                    services.put(name, startService(name, service));
                }
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                events.add("toast: " + ShadowToast.getTextOfLatestToast());
            }
            List<android.app.Notification> posted = shadowOf((android.app.NotificationManager)
                    app().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
            for (; notices < posted.size(); notices++)
                events.add("notification: " + shadowOf(posted.get(notices)).getContentTitle() + " / "
                        + shadowOf(posted.get(notices)).getContentText());
            List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("error");
            for (; errors < logged.size(); errors++)
                events.add("error: " + logged.get(errors).msg);
            for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(activities)) {
                Activity a = c.get();
                if (a.isFinishing()) {
                    events.add("finished: " + a.getClass().getSimpleName());
                    activities.remove(c);
                    Activity parent = parents.remove(a);
                    int requestCode = requests.remove(a)[0];
                    if (parent != null && requestCode >= 0) {
                        ShadowActivity shadow = shadowOf(a);
                        // Android pauses the finishing activity before the caller's
                        // onActivityResult runs; here the result is delivered first, and the
                        // finished activity is paused, stopped and destroyed only afterwards.
                        ReflectionHelpers.callInstanceMethod(Activity.class, parent, "onActivityResult",
                                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                                ReflectionHelpers.ClassParameter.from(int.class, shadow.getResultCode()),
                                ReflectionHelpers.ClassParameter.from(Intent.class, shadow.getResultIntent()));
                    }
                    c.pause().stop().destroy();
                    if (!activities.isEmpty())
                        activities.get(activities.size() - 1).resume();
                }
            }
            if (events.size() == before) {
                quiet++;
                Thread.sleep(50);
            } else {
                quiet = 0;
            }
        }
        return events;
    }
}
