/*
 * Dispatches the page's calls to "app" by method name and answers each with text: a result,
 * "void", "null" on failure, or null when a callback will answer later. invokeMethod reads the
 * method name from p[2] and its arguments from p[3] on, and resets lastError so that a later
 * "lastError" call reports only the call before it. create posts element construction to the UI
 * thread, then waits on the task and takes the element from pendingObject. Screens started for a
 * result record their host in resultHost so that onActivityResult can route the answer back, and
 * pause dismisses any open picker dialog.
 */
package cn.fensadex.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import cn.fensadex.download.DownloadManager;
import cn.fensadex.download.Extension;
import cn.fensadex.download.NoticeScheduler;
import cn.fensadex.download.SynchroManager;
import cn.fensadex.download.TemplateEngine;
import cn.fensadex.landlord.AboutActivity;
import cn.fensadex.landlord.AndroidApp;
import cn.fensadex.landlord.CameraActivity;
import cn.fensadex.landlord.PlayerActivity;
import cn.fensadex.landlord.R;
import cn.fensadex.plugins.LoginManager;
import cn.fensadex.plugins.PayChannel;
import cn.fensadex.plugins.ShareChannel;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The page's "app" object: starts the native elements, dialogs, requests and screens that a page
 * asks for. Results that come later reach the page through app.returnResult.
 */
public class AppBridge implements ViewPlugin {
    public static int sessionSeed = 0;
    /**
     * The type names create accepts, mapped to classes that must each declare a constructor taking
     * (Activity, String, ElementHost), because create looks that constructor up by reflection.
     */
    private static final Map<String, Class> elementTypes = new HashMap<String, Class>();
    /**
     * Shared by every bridge and raised once per create call whose type is known, before the
     * element is built, so ids start at 1 and a failed build still uses up its id.
     */
    private static int elementSeed = 0;

    static {
        // The keys are matched exactly and case-sensitively against the type the page passes.
        elementTypes.put("Button", ButtonView.class);
        elementTypes.put("CheckBox", CheckBoxView.class);
        elementTypes.put("ComboBox", ComboBoxView.class);
        elementTypes.put("TextField", TextFieldElement.class);
        elementTypes.put("TextView", TextViewElement.class);
        elementTypes.put("Switch", SwitchElement.class);
        elementTypes.put("SeekBar", SeekBarElement.class);
        elementTypes.put("ScrollView", ScrollViewElement.class);
        elementTypes.put("WebView", WebViewElement.class);
        elementTypes.put("Dialog", DialogModule.class);
    }

    public final AndroidApp app;
    public int networkType = -1;
    /**
     * The element handed back to create; create clears it before posting the task and again after
     * taking it, so a stale element is never returned.
     */
    ViewPlugin pendingObject;
    /**
     * Set by the call that failed and cleared at the start of the next call, except a "lastError"
     * call, which leaves it in place.
     */
    String lastError;
    private SynchroManager synchroManager;
    /**
     * Only the latest host that asked for a result is kept, so a second camera request before the
     * first returns sends both answers to the second host.
     */
    private ElementHost resultHost;
    /**
     * The date or time picker now on screen, kept so that pause can dismiss it.
     */
    private AlertDialog pickerDialog;
    /**
     * The engine that serves the page's render calls.
     */
    private final TemplateEngine templates = new FileTemplates();

    /**
     * The program's template loader: a template's id is its path, resolved as the app resolves
     * page files.
     */
    static class FileTemplates extends TemplateEngine implements Extension {
        /**
         * Makes the engine fetch every template's text through loadTemplate below.
         */
        FileTemplates() {
            setLoader(this);
        }

        /**
         * A template that cannot be read gives null rather than an exception.
         */
        @Override
        public String loadTemplate(String id) {
            try {
                java.io.InputStream in = new java.io.FileInputStream(AndroidApp.resolveFile(id, false));
                String text = AndroidApp.readStream(in, "utf-8");
                in.close();
                return text;
            } catch (java.io.IOException e) {
                return null;
            }
        }
    }

    public AppBridge(AndroidApp app) {
        this.app = app;
    }

    /**
     * One private preferences file, named after the package; setValue, getValue and
     * getOrAddIntValue all keep the page's keys there under the "js_" prefix, so they share one
     * namespace.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Reads the page setting "js_" + key as a number, storing the default when it is not set.
     */
    public int getOrAddIntValue(String key, int defaultValue) {
        SharedPreferences prefs = prefs();
        // Values are stored as strings, because setValue writes whatever text the page gives, so
        // the number is parsed on each read.
        String value = prefs.getString("js_" + key, null);
        if (value == null) {
            // Example: key "level" unset with default 3 stores "3" and returns 3; a later call
            // with default 5 returns 3.
            prefs.edit().putString("js_" + key, "" + defaultValue).commit();
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // A stored value that is not a number, such as "abc", gives the default but stays
            // stored.
            return defaultValue;
        }
    }

    public String getResString(int id) {
        return app.getResources().getString(id);
    }

    public void setSynchroManager(SynchroManager manager) {
        synchroManager = manager;
    }

    /**
     * A screen started for a result (the camera) answered RESULT_OK: its "result" extra goes to
     * the page that asked, under the callback id that was the request code; its picture's "path"
     * then joins the synchro manager's upload queue.
     */
    public void onActivityResult(int requestCode, Intent data) {
        // The request code is the page's callback id, because startScreen is given the callbackId
        // as its request code.
        if (resultHost != null && data != null)
            app.returnResult(resultHost, "app", requestCode, data.getStringExtra("result"));
        if (synchroManager != null && data != null) {
            try {
                // The result text is parsed as JSON only to read its "path", which is null when
                // absent; a result that is not JSON throws and is only printed.
                synchroManager.onResult(new JSONObject(data.getStringExtra("result")).optString("path", null), requestCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** nothing of the bridge outlives a pause, so there is nothing to restore */
    public void resume() {
    }

    /** a picker left open would leak its window once the activity goes */
    public void pause() {
        if (pickerDialog != null && pickerDialog.isShowing())
            pickerDialog.dismiss();
        pickerDialog = null;
    }

    public void stop() {
        // The picker goes first, then the synchro manager is dropped so that later camera results
        // no longer reach its upload queue.
        pause();
        synchroManager = null;
    }

    public void showNotification(String title, String text, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The intent is started outside an activity's task, so Android requires a new task for it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its URL
        // each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is fixed at R.string.app_name, so each new notification replaces the
        // one before it instead of stacking.
        manager.notify(R.string.app_name, new Notification.Builder(app).setAutoCancel(true).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title).setContentText(text).setContentIntent(pendingIntent).build());
    }

    private String create(String type, String values, ElementHost host) throws Exception {
        Class cls = elementTypes.get(type);
        if (cls == null) {
            // An unknown type is not an exception: the page gets the text "null" and reads the
            // reason from lastError.
            lastError = type + " is not an element type";
            return "null";
        }
        // A class without that constructor throws here, and invokeMethod turns the exception's
        // message into lastError.
        Constructor constructor = cls.getDeclaredConstructor(Activity.class, String.class, ElementHost.class);
        int id = ++elementSeed;
        // Example with id 5: null, empty or "{}" gives "id=5"; "{a:1}" gives "{id:5,a:1}"; "a=1"
        // gives "id=5&a=1". The query form keeps the values untrimmed.
        String options = values == null || values.trim().length() < 3 ? "id=" + id
                : values.trim().charAt(0) == '{' ? "{id:" + id + "," + values.trim().substring(1) : "id=" + id + "&" + values;
        PluginInstantiator task = new PluginInstantiator(this, constructor, host, options);
        ViewPlugin element;
        // task.wait needs the task's monitor, which is taken before the task is posted.
        synchronized (task) {
            pendingObject = null;
            host.getActivity().runOnUiThread(task);
            // When create already runs on the UI thread, runOnUiThread runs the task at once, so
            // the element or error is already there and no wait is needed; otherwise the wait ends
            // after at most 5000 ms, and a timeout leaves element null.
            if (pendingObject == null && lastError == null)
                task.wait(5000);
            element = pendingObject;
            pendingObject = null;
        }
        if (element == null)
            return "null";
        // The host keeps track of the element; an element that is a View is also added to the
        // page's layout, the ViewGroup that holds the host's view, so it sits alongside the page.
        host.addElement(element);
        if (element instanceof android.view.View) {
            ViewGroup page = (ViewGroup) host.getView().getParent();
            page.addView((android.view.View) element);
        }
        return AndroidApp.toJsObject(element);
    }

    /**
     * A positive request code starts the screen for a result and records the host for
     * onActivityResult; play and about pass 0, so they never return anything.
     */
    private void startScreen(ElementHost host, Class cls, int requestCode, Intent intent) {
        intent.setClass(host.getActivity(), cls);
        if (requestCode > 0) {
            resultHost = host;
            host.getActivity().startActivityForResult(intent, requestCode);
        } else {
            host.getActivity().startActivity(intent);
        }
    }

    @Override
    public String invokeMethod(int callbackId, String[] p, ElementHost host) {
        String result = "void";
        String m = p[2];
        int argc = p.length - 3;
        // Answered before lastError is reset, so the page reads the error of its previous call, or
        // "" when there was none.
        if (m.equals("lastError"))
            return lastError == null ? "" : lastError;
        lastError = null;
        try {
            if (m.equals("create")) {
                if (argc == 1 || argc == 2)
                    result = create(p[3], argc == 2 ? p[4] : null, host);
                else
                    p[1] = "create(type, values)";
            } else if (m.equals("datePicker") || m.equals("timePicker")) {
                // The pickers need a callback, because the chosen value reaches the page only
                // through the confirm listener, which carries the callback id; null tells the page
                // to wait for it.
                if (callbackId > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
                    if (m.equals("datePicker")) {
                        DatePicker picker = new DatePicker(host.getActivity());
                        builder.setView(picker).setPositiveButton(R.string.btn_ok,
                                new DatePickerConfirmListener(this, picker, host, callbackId));
                    } else {
                        TimePicker picker = new TimePicker(host.getActivity());
                        builder.setView(picker).setPositiveButton(R.string.btn_ok,
                                new TimePickerConfirmListener(this, host, callbackId, picker));
                    }
                    builder.setNegativeButton(R.string.btn_cancel, new DialogCancelListener(this));
                    // Kept so that pause can dismiss the dialog if the activity goes while it is
                    // open.
                    pickerDialog = builder.show();
                    result = null;
                } else
                    p[1] = m + "(callback)";
            } else if (m.equals("request")) {
                // The url is resolved against the page; the optional body p[4] and files p[5] go
                // with it, and the request runs on its own thread and answers through
                // ResultCallback.
                if (argc >= 1 && argc <= 3 && callbackId > 0) {
                    CachedHttpRequest request = new CachedHttpRequest(host.resolveUrl(p[3]), argc > 1 ? p[4] : null,
                            new ResultCallback(this, callbackId, host));
                    if (argc > 2)
                        request.params = p[5];
                    new Thread(request).start();
                    result = null;
                } else
                    p[1] = "request(url, body, files, callback)";
            } else if (m.equals("checkUpdate")) {
                // Runs on its own thread; the call returns "void" at once.
                new Thread(new UpdateChecker(this)).start();
            } else if (m.equals("camera")) {
                if (argc == 1 && callbackId > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("json", p[3]);
                    intent.putExtra("browser", host.getName());
                    // The page's callback id becomes the request code, which onActivityResult
                    // hands back.
                    startScreen(host, CameraActivity.class, callbackId, intent);
                    result = null;
                } else
                    p[1] = "camera(json, callback)";
            } else if (m.equals("play")) {
                if (argc == 1) {
                    Intent intent = new Intent();
                    intent.setData(Uri.parse(host.resolveUrl(p[3])));
                    startScreen(host, PlayerActivity.class, 0, intent);
                } else
                    p[1] = "play(url)";
            } else if (m.equals("about")) {
                startScreen(host, AboutActivity.class, 0, new Intent());
            } else if (m.equals("downloads")) {
                // A non-empty config opens the downloads in the page's view; no argument or an
                // empty one opens the download screen.
                if (argc == 1 && p[3].length() > 0)
                    DownloadManager.getInstance().openWithConfig(p[3], host.getView());
                else
                    DownloadManager.getInstance().openDownloadActivity(host.getActivity());
            } else if (m.equals("install")) {
                // The title defaults to the name; repeat is on only when a third argument is given
                // and is not falsy.
                if (argc >= 1 && argc <= 3)
                    result = "" + DownloadManager.getInstance().addTask(p[3], argc > 1 ? p[4] : p[3],
                            argc > 2 && !AndroidApp.isFalsy(p[5]), app.downloadListener);
                else
                    p[1] = "install(name, title, repeat)";
            } else if (m.equals("cancelDownload")) {
                if (argc == 1)
                    result = "" + DownloadManager.getInstance().cancelTask(p[3]);
                else
                    p[1] = "cancelDownload(name)";
            } else if (m.equals("isDownloading")) {
                if (argc == 1)
                    result = "" + DownloadManager.getInstance().isTaskActive(p[3]);
                else
                    p[1] = "isDownloading(name)";
            } else if (m.equals("addNotice")) {
                // The title defaults to the app's name, and the url, when given, is resolved
                // against the page.
                if (argc >= 2 && argc <= 4)
                    result = "" + NoticeScheduler.getInstance().addNotice(p[3], p[4], argc > 2 ? p[5] : getResString(R.string.app_name),
                            argc > 3 ? host.resolveUrl(p[6]) : null);
                else
                    p[1] = "addNotice(date, text, title, url)";
            } else if (m.equals("cancelNotices")) {
                // With no argument the filter is null.
                result = "" + NoticeScheduler.getInstance().cancelNotices(argc > 0 ? p[3] : null);
            } else if (m.equals("setSensor")) {
                // A mode that is not a number throws, and the exception's message becomes
                // lastError.
                if (argc == 1)
                    app.setSensorMode(Integer.parseInt(p[3]));
                else
                    p[1] = "setSensor(mode)";
            } else if (m.equals("loadService")) {
                if (argc == 2)
                    app.startDownload(p[3], host.resolveUrl(p[4]));
                else
                    p[1] = "loadService(name, wsdlUrl)";
            } else if (m.equals("share")) {
                // Unknown channels and channels that cannot share give "false"; with three
                // arguments p[5] is the image path and p[4] the text.
                if (argc == 2 || argc == 3) {
                    Object channel = LoginManager.getInstance().getPlugin(p[3]);
                    if (!(channel instanceof ShareChannel))
                        result = "false";
                    else if (argc == 3)
                        result = "" + ((ShareChannel) channel).sendImage(host.getActivity(), p[5], p[4]);
                    else
                        result = "" + ((ShareChannel) channel).sendText(host.getActivity(), p[4]);
                } else
                    p[1] = "share(channel, text, imagePath)";
            } else if (m.equals("pay")) {
                // A json argument that does not parse throws before pay is called; null means the
                // outcome arrives through the callback.
                if (argc == 2 && callbackId > 0) {
                    Object channel = LoginManager.getInstance().getPlugin(p[3]);
                    if (channel instanceof PayChannel) {
                        ((PayChannel) channel).pay(host.getActivity(), new JSONObject(p[4]), new ResultCallback(this, callbackId, host));
                        result = null;
                    } else
                        result = "false";
                } else
                    p[1] = "pay(channel, json, callback)";
            } else if (m.equals("render")) {
                if (argc == 2)
                    result = templates.render(p[3], p[4]);
                else
                    p[1] = "render(templateId, json)";
            } else if (m.equals("setGoBack")) {
                host.setGoBack(argc > 0 ? p[3] : null);
            } else if (m.equals("setValue")) {
                // The result is "true" or "false", from commit.
                if (argc == 2)
                    result = "" + prefs().edit().putString("js_" + p[3], p[4]).commit();
                else
                    p[1] = "setValue(key, value)";
            } else if (m.equals("getValue")) {
                if (argc == 1)
                    result = prefs().getString("js_" + p[3], "null");
                else
                    p[1] = "getValue(key)";
            } else {
                lastError = m + " is not a method of app";
                result = "null";
            }
        } catch (Exception e) {
            // The message can itself be null, leaving lastError empty for this failure.
            lastError = e.getMessage();
            result = "null";
        }
        // A usage message overrides any error set by the branch.
        if (p[1] != null)
            lastError = "Usage: app." + p[1];
        return result;
    }

    @Override
    public String getError() {
        return lastError;
    }

    @Override
    public int getId() {
        // The bridge takes id 0, which no created element gets, because their ids start at 1.
        return 0;
    }

    @Override
    public String getMethods() {
        return null;
    }
}
