package cn.fensadex.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import cn.fensadex.landlord.R;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton holding the persisted download queue; state codes used here: 0 and 1
 * queued, 2 running, 3 and 4 finished, and only tasks flagged cancelled (repeating) are kept once
 * done.
 */
public class DownloadManager {
    static DownloadManager instance = new DownloadManager();
    static float density = 1.0f;

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return instance;
    }

    BrowserView pendingView = null;
    ArrayList tasks = new ArrayList();
    SharedPreferences prefs = null;
    private StatusListener listener;
    private URL upgradeUrl = null;
    private String postParams = null;
    private int maxConcurrent = 3;
    private int activeCount = 0;
    ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Tasks are keyed by name, not by URL; a null or empty key never matches.
     */
    private DownloadTask findTask(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }

        Iterator iterator = this.tasks.iterator();

        DownloadTask task;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            task = (DownloadTask) iterator.next();
        } while (!task.name.equals(url));

        return task;
    }

    /**
     * Toggles the task at the position: a running task is stopped, a queued one starts only if a
     * slot is free; finished tasks and out-of-range positions are ignored.
     */
    public void startTaskAt(int position) {
        if (position < this.tasks.size()) {
            DownloadTask task = (DownloadTask) this.tasks.get(position);
            if (task.state <= 2) {
                if (task.state == 2) {
                    task.stop(true);
                } else {
                    if (this.activeCount < this.maxConcurrent) {
                        task.start(true);
                    }

                }
            }
        }
    }

    /**
     * Takes seconds since the epoch, matching the lastUpdate written in onTaskFinished; 7200
     * seconds is two hours.
     */
    public void resetStaleTasks(long now) {
        boolean changed = false;
        Iterator it = this.tasks.iterator();

        while (it.hasNext()) {
            DownloadTask task = (DownloadTask) it.next();
            if (task.cancelled && task.state > 2) {
                // repeating tasks become eligible again two hours after their last run
                long timeout = 7200L;
                if (task.lastUpdate + timeout <= now) {
                    task.state = 0;
                    changed = true;
                }
            }
        }

        // Start queued work only when some task was re-queued.
        if (changed) {
            this.startQueued();
        }

    }

    /**
     * Clearing pendingView hides the settings button in the list screen.
     */
    public void openDownloadActivity(Activity activity) {
        pendingView = null;
        Intent downloadActivity = new Intent(activity, DownloadListActivity.class);
        activity.startActivity(downloadActivity);
    }

    /**
     * Loads prefs and rebuilds the task list from the "downloads" JSON written by saveTasks; any
     * parse error stops loading silently, keeping the tasks read so far.
     */
    public void restoreState(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName(), 0);

        String url = context.getResources().getString(R.string.app_url);

        try {
            // Index 8 skips the scheme's "//"; a URL with no path gains "/upgrade.php", otherwise
            // "upgrade.php" is appended directly, so such a URL must end in "/".
            if (url.indexOf('/', 8) < 0) {
                url = url + "/upgrade.php";
            } else {
                url = url + "upgrade.php";
            }

            this.upgradeUrl = new URL(url);
            String ver = "{ver: 1.0, build: 397}";
            // Cuts the text between "ver: " and the first comma, giving "1.0".
            int start = 5;
            int end = ver.indexOf(',', start);
            ver = ver.substring(start, end);

            DisplayMetrics metric = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metric);

            this.postParams = "device=Android&project=landlord&version=" + ver;
            this.postParams += "&width=" + metric.widthPixels + "&height=" + metric.heightPixels;
            this.postParams += "&userid=" + this.prefs.getString("deviceId", "");

            String post = this.prefs.getString("js_update_post", "");
            if (post.length() > 0) {
                this.postParams += "&" + post;
            }

            post = this.prefs.getString("downloads", (String) null);
            if (post != null && post.length() >= 1) {
                JSONArray list = new JSONArray(post);

                for (int i = 0; i < list.length(); ++i) {
                    JSONObject item = list.getJSONObject(i);
                    String itemUrl = item.getString("url");
                    String name = item.getString("name");
                    DownloadTask task = new DownloadTask(this, new URL(itemUrl), name);

                    task.state = item.getInt("status");
                    task.cancelled = item.getInt("repeat") != 0;
                    // A task saved while running was interrupted, so it is reloaded as queued.
                    if (task.state == 2) {
                        task.state = 1;
                    }

                    if (item.has("title")) {
                        task.cookie = item.getString("title");
                    }

                    if (item.has("redirect")) {
                        task.redirectUrl = new URL(item.getString("redirect"));
                    }

                    if (item.has("etag")) {
                        // saveTasks stores quotes in etags as '$' to keep its hand-built JSON
                        // valid; this reverses that.
                        task.etag = item.getString("etag").replace('$', '"');
                    }

                    if (item.has("post")) {
                        task.postBody = item.getString("post");
                    }

                    task.contentLength = item.getLong("total");
                    task.lastUpdate = item.getInt("downtime");
                    // saveTasks writes no filename for a task whose file is not chosen yet.
                    task.targetFile = item.has("filename") ? new File(item.getString("filename")) : null;
                    // Resume offset comes from the file on disk, only when a total size is known.
                    if (task.contentLength > 0L && task.targetFile != null && task.targetFile.isFile()) {
                        task.downloaded = task.targetFile.length();
                    }

                    this.tasks.add(task);
                }
            }
        } catch (Exception e) {
            ;
        }
    }

    /**
     * A completed task forgets what it knew of the old download, so it is fetched anew.
     */
    public void resetTask(DownloadTask task) {
        if (task.state == 3) {
            task.etag = null;
            task.redirectUrl = null;
            task.contentLength = 0L;
            task.downloaded = 0L;
        }
        task.state = 0;

        if (this.activeCount < this.maxConcurrent) {
            task.start(true);
        }

    }

    /**
     * Called when a task ends; frees its slot, keeps repeating tasks with a finish time in
     * seconds, drops others, starts the first queued task and persists.
     */
    public void onTaskFinished(DownloadTask task, String error) {
        --this.activeCount;
        Log.i("download", "didFinished: " + (error == null ? "succ" : error));
        int position;
        if (task.cancelled) {
            task.lastUpdate = System.currentTimeMillis() / 1000L;
            position = this.tasks.indexOf(task);
            if (position >= 0 && this.listener != null) {
                this.listener.onProgress(position);
            }
        } else {
            this.tasks.remove(task);
            if (this.listener != null) {
                this.listener.onListChanged();
            }
        }

        // Starts at most one queued task (state below 2) to take the freed slot.
        for (Object o : this.tasks) {
            if (((DownloadTask) o).state < 2) {
                ((DownloadTask) o).start(false);
                break;
            }
        }

        this.saveTasks(true);
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    public void openWithConfig(String js, BrowserView view) {
        Activity context = (Activity) view.getContext();
        Intent displayActivity = new Intent(context, DownloadListActivity.class);
        displayActivity.putExtra("config", js);
        this.pendingView = view;
        context.startActivity(displayActivity);
    }

    /**
     * Serialises tasks as hand-built JSON; finished non-repeating tasks are skipped. Values are
     * not escaped, so a quote in a field other than etag breaks restoreState. Without flush the
     * edits are never committed.
     */
    public void saveTasks(boolean flush) {
        SharedPreferences.Editor editor = this.prefs.edit();
        if (this.tasks.size() > 0) {
            StringBuilder json = new StringBuilder();
            json.append("[");
            boolean first = true;

            for (Object task : this.tasks) {
                // Keep repeating tasks always, other tasks only while not finished (states 3 and
                // 4).
                if (((DownloadTask) task).cancelled || ((DownloadTask) task).state != 3 && ((DownloadTask) task).state != 4) {
                    if (first) {
                        first = false;
                    } else {
                        json.append(", ");
                    }

                    // Each optional field closes the previous string value with its leading quote,
                    // so field order matters.
                    json.append("{\"url\": \"").append(((DownloadTask) task).url).append("\", \"name\": \"").append(((DownloadTask) task).name);
                    if (((DownloadTask) task).cookie != null) {
                        json.append("\", \"title\": \"").append(((DownloadTask) task).cookie);
                    }

                    if (((DownloadTask) task).targetFile != null) {
                        json.append("\", \"filename\": \"").append(((DownloadTask) task).targetFile.getAbsolutePath());
                    }

                    if (((DownloadTask) task).redirectUrl != null) {
                        json.append("\", \"redirect\": \"").append(((DownloadTask) task).redirectUrl);
                    }

                    if (((DownloadTask) task).postBody != null) {
                        json.append("\", \"post\": \"").append(((DownloadTask) task).postBody);
                    }

                    if (((DownloadTask) task).etag != null) {
                        json.append("\", \"etag\": \"").append(((DownloadTask) task).etag.replace('"', '$'));
                    }

                    json.append("\", \"total\": " + ((DownloadTask) task).contentLength + ", \"downtime\": " + ((DownloadTask) task).lastUpdate);
                    json.append(", \"status\": ").append(((DownloadTask) task).state).append(", \"repeat\": ").append(((DownloadTask) task).cancelled ? 1 : 0).append("}");
                }
            }

            json.append("]");
            editor.putString("downloads", json.toString());
        } else {
            editor.remove("downloads");
        }

        if (flush) {
            editor.commit();
        }

    }

    /**
     * Stops and removes the task named url without saving; the caller persists if needed.
     */
    public boolean cancelTask(String url) {
        DownloadTask task = this.findTask(url);
        if (task == null) {
            return false;
        } else {
            task.stop(true);
            this.tasks.remove(task);
            if (this.listener != null) {
                this.listener.onListChanged();
            }

            return true;
        }
    }

    /**
     * Creates an upgrade request for title, posting the device parameters plus the last update
     * time stored under "lastime_" + title; false for null or an already queued title.
     */
    public boolean addTask(String title, String cookie, boolean cancelable, DownloadListener2 listener) {
        if (title == null) {
            return false;
        } else {
            if (this.findTask(title) == null) {
                DownloadTask task = new DownloadTask(this, this.upgradeUrl, title);
                task.postBody = this.postParams + "&lastime=" + this.prefs.getInt("lastime_" + title, 0) + "&update=" + title;
                if (cookie != null && cookie.length() > 0) {
                    task.cookie = cookie;
                }

                task.cancelled = cancelable;
                task.targetFile = new File(Paths.landlordDir, title + ".zip");
                task.listener = listener;
                this.tasks.add(task);
                if (this.listener != null) {
                    this.listener.onListChanged();
                }

                // Repeating tasks wait in the queue and do not start on creation.
                if (!cancelable && this.activeCount < this.maxConcurrent) {
                    task.start(false);
                }

                return true;
            } else {
                return false;
            }
        }
    }

    public boolean addTaskWithFile(URL url, String title, File targetFile, String postBody, DownloadListener2 listener) {
        // An empty title falls back to the target file name; duplicates by name are refused.
        if ((title == null || title.length() < 1) && targetFile != null) {
            title = targetFile.getName();
        }

        if (title != null && this.findTask(title) == null) {
            DownloadTask task = new DownloadTask(this, url, title);
            task.postBody = postBody;
            task.targetFile = targetFile;
            task.listener = listener;
            this.tasks.add(task);
            if (this.listener != null) {
                this.listener.onListChanged();
            }

            if (this.activeCount < this.maxConcurrent) {
                task.start(false);
            }

            return true;
        } else {
            return false;
        }
    }

    public int getTaskCount() {
        return this.tasks.size();
    }

    /**
     * activeCount is kept by the tasks themselves through this and onTaskReleased or
     * onTaskFinished.
     */
    public void onTaskActivated(DownloadTask task) {
        ++this.activeCount;
        this.notifyTaskChanged(task);
    }

    public boolean isTaskActive(String url) {
        DownloadTask task = this.findTask(url);
        return task != null && (task.state == 2 || task.state == 1);
    }

    /**
     * Offers each task a start until all slots are used; start(false) is expected to ignore tasks
     * that are not startable.
     */
    public void startQueued() {
        if (this.activeCount < this.maxConcurrent) {
            Iterator iterator = this.tasks.iterator();

            while (iterator.hasNext()) {
                DownloadTask task = (DownloadTask) iterator.next();
                task.start(false);
                if (this.activeCount == this.maxConcurrent) {
                    break;
                }
            }
        }

    }

    public void onTaskReleased(DownloadTask task) {
        --this.activeCount;
        this.notifyTaskChanged(task);
    }

    public void notifyTaskChanged(DownloadTask task) {
        int position = this.tasks.indexOf(task);
        if (position >= 0 && this.listener != null) {
            this.listener.onProgress(position);
        }

    }
}
