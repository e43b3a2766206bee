/*
 * Keeps the single download queue for the process, starts tasks under a limit on concurrent runs,
 * and persists the queue in shared preferences. restoreState must run first. It sets prefs, the
 * upgrade URL and the POST parameters that addTask, saveTasks and the download screen read, and
 * then rebuilds tasks from the saved JSON. onTaskActivated, onTaskReleased and onTaskFinished
 * adjust activeCount, and onTaskFinished also starts the next queued task. Changes reach a single
 * StatusListener, which is the download screen while it is resumed, either as list changes or as
 * row positions.
 */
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
 * queued, 2 running, 3 and 4 finished, and only repeating tasks are kept once done.
 */
public class DownloadManager {
    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    static DownloadManager instance = new DownloadManager();
    /**
     * Screen density, set by DownloadListActivity in onCreate; it stays 1.0 until then.
     */
    static float density = 1.0f;

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return instance;
    }

    /**
     * Browser view passed from openWithConfig to the next DownloadListActivity, which reads it and
     * clears it.
     */
    BrowserView pendingView = null;
    /**
     * Queue in display order; the positions given to the listener are indexes into this list.
     */
    ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
    SharedPreferences prefs = null;
    private StatusListener listener;
    private URL upgradeUrl = null;
    private String postParams = null;
    /**
     * Starts are refused once activeCount reaches this cap of three.
     */
    private int maxConcurrent = 3;
    /**
     * Changed only by onTaskActivated, onTaskReleased and onTaskFinished.
     */
    private int activeCount = 0;
    ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Linear search that returns the first task whose name matches exactly; null or empty names
     * match nothing.
     */
    private DownloadTask findTask(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }

        Iterator<DownloadTask> iterator = this.tasks.iterator();

        DownloadTask task;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            task = iterator.next();
        } while (!task.name.equals(name));

        return task;
    }

    /**
     * Toggles the task at a list position: a running task is stopped, a queued one is started if a
     * slot is free, and finished tasks or positions past the end are ignored.
     */
    public void startTaskAt(int position) {
        if (position < this.tasks.size()) {
            DownloadTask task = this.tasks.get(position);
            if (task.state <= DownloadTask.STATE_RUNNING) {
                if (task.state == DownloadTask.STATE_RUNNING) {
                    task.stop(true);
                } else {
                    if (this.activeCount < this.maxConcurrent) {
                        task.start(true);
                    }

                }
            }
        }
    }

    public void resetStaleTasks(long now) {
        boolean changed = false;
        Iterator<DownloadTask> it = this.tasks.iterator();

        while (it.hasNext()) {
            DownloadTask task = it.next();
            // Only finished repeating tasks are candidates; for example, lastUpdate 1000 and now
            // 8200 gives 1000 + 7200 <= 8200, so the task returns to idle.
            if (task.repeating && task.state > DownloadTask.STATE_RUNNING) {
                // repeating tasks become eligible again two hours after their last run
                long timeout = 7200L;
                if (task.lastUpdate + timeout <= now) {
                    task.state = DownloadTask.STATE_IDLE;
                    changed = true;
                }
            }
        }

        // The queue is restarted only when at least one task was reset.
        if (changed) {
            this.startQueued();
        }

    }

    /**
     * Opens the list without a config extra, so no settings button is shown there.
     */
    public void openDownloadActivity(Activity activity) {
        pendingView = null;
        Intent downloadActivity = new Intent(activity, DownloadListActivity.class);
        activity.startActivity(downloadActivity);
    }

    public void restoreState(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName(), 0);

        String url = context.getResources().getString(R.string.app_url);

        try {
            if (url.indexOf('/', 8) < 0) {
                url = url + "/upgrade.php";
            } else {
                url = url + "upgrade.php";
            }

            this.upgradeUrl = new URL(url);
            String ver = "{ver: 1.0, build: 397}";
            // Takes the text from index 5 up to the first comma after it as the version sent to
            // the server.
            int start = 5;
            int end = ver.indexOf(',', start);
            ver = ver.substring(start, end);

            DisplayMetrics metric = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metric);

            // Shared POST prefix for each upgrade request that addTask creates.
            this.postParams = "device=Android&project=landlord&version=" + ver;
            this.postParams += "&width=" + metric.widthPixels + "&height=" + metric.heightPixels;
            this.postParams += "&userid=" + this.prefs.getString("deviceId", "");

            String post = this.prefs.getString("js_update_post", "");
            if (post.length() > 0) {
                // Extra stored parameters are appended unchanged after an ampersand.
                this.postParams += "&" + post;
            }

            post = this.prefs.getString("downloads", null);
            // A missing or empty "downloads" entry leaves the queue empty.
            if (post != null && post.length() >= 1) {
                JSONArray list = new JSONArray(post);

                // Any exception ends the restore: items already read stay queued and later ones
                // are dropped.
                for (int i = 0; i < list.length(); ++i) {
                    JSONObject item = list.getJSONObject(i);
                    String itemUrl = item.getString("url");
                    String name = item.getString("name");
                    DownloadTask task = new DownloadTask(this, new URL(itemUrl), name);

                    task.state = item.getInt("status");
                    task.repeating = item.getInt("repeat") != 0;
                    // No download keeps running across a restart, so a saved running task comes
                    // back paused.
                    if (task.state == DownloadTask.STATE_RUNNING) {
                        task.state = DownloadTask.STATE_PAUSED;
                    }

                    if (item.has("title")) {
                        task.title = item.getString("title");
                    }

                    if (item.has("redirect")) {
                        task.redirectUrl = new URL(item.getString("redirect"));
                    }

                    if (item.has("etag")) {
                        // Reverses the swap of double quotes to '$' that saveTasks makes.
                        task.etag = item.getString("etag").replace('$', '"');
                    }

                    if (item.has("post")) {
                        task.postBody = item.getString("post");
                    }

                    task.contentLength = item.getLong("total");
                    task.lastUpdate = item.getInt("downtime");
                    // saveTasks writes no filename for a task whose file is not chosen yet.
                    task.targetFile = item.has("filename") ? new File(item.getString("filename")) : null;
                    // With a known total and an existing file, the bytes already on disk count as
                    // downloaded so far.
                    if (task.contentLength > 0L && task.targetFile != null && task.targetFile.isFile()) {
                        task.downloaded = task.targetFile.length();
                    }

                    this.tasks.add(task);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A completed task forgets what it knew of the old download, so it is fetched anew.
     */
    public void resetTask(DownloadTask task) {
        if (task.state == DownloadTask.STATE_COMPLETED) {
            task.etag = null;
            task.redirectUrl = null;
            task.contentLength = 0L;
            task.downloaded = 0L;
        }
        // Tasks in any other state keep their etag, redirect and byte counts; every task is set to
        // idle and started only if a slot is free.
        task.state = DownloadTask.STATE_IDLE;

        if (this.activeCount < this.maxConcurrent) {
            task.start(true);
        }

    }

    public void onTaskFinished(DownloadTask task, String error) {
        // Frees the slot the task held.
        --this.activeCount;
        Log.i("download", "didFinished: " + (error == null ? "succ" : error));
        int position;
        if (task.repeating) {
            // Repeating tasks stay queued with their finish time in seconds, which resetStaleTasks
            // compares against; other tasks leave the list.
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

        // Starts only the first task in a state below running, so each finished task brings in at
        // most one replacement.
        for (DownloadTask queued : this.tasks) {
            if (queued.state < DownloadTask.STATE_RUNNING) {
                queued.start(false);
                break;
            }
        }

        // Committed at once so the queue survives the process.
        this.saveTasks(true);
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    public void openWithConfig(String js, BrowserView view) {
        // The view's context must be an Activity, or the cast throws.
        Activity context = (Activity) view.getContext();
        Intent displayActivity = new Intent(context, DownloadListActivity.class);
        displayActivity.putExtra("config", js);
        // Set before the activity starts so that its onCreate can pick it up together with the
        // config.
        this.pendingView = view;
        context.startActivity(displayActivity);
    }

    public void saveTasks(boolean flush) {
        SharedPreferences.Editor editor = this.prefs.edit();
        if (this.tasks.size() > 0) {
            StringBuilder json = new StringBuilder();
            json.append("[");
            boolean first = true;

            for (DownloadTask task : this.tasks) {
                // Finished non-repeating tasks are left out, so they are not restored.
                if (task.repeating || task.state != DownloadTask.STATE_COMPLETED && task.state != DownloadTask.STATE_ERROR) {
                    if (first) {
                        first = false;
                    } else {
                        json.append(", ");
                    }

                    // Each optional string field begins by closing the previous value's quote, and
                    // the numeric fields close the last one; a minimal entry reads {"url": "u",
                    // "name": "n", "total": 0, "downtime": 0, "status": 0, "repeat": 0}.
                    json.append("{\"url\": \"").append(task.url).append("\", \"name\": \"").append(task.name);
                    if (task.title != null) {
                        json.append("\", \"title\": \"").append(task.title);
                    }

                    if (task.targetFile != null) {
                        json.append("\", \"filename\": \"").append(task.targetFile.getAbsolutePath());
                    }

                    if (task.redirectUrl != null) {
                        json.append("\", \"redirect\": \"").append(task.redirectUrl);
                    }

                    if (task.postBody != null) {
                        json.append("\", \"post\": \"").append(task.postBody);
                    }

                    if (task.etag != null) {
                        // A double quote would end the JSON string early, so it is stored as '$'
                        // and restored on load.
                        json.append("\", \"etag\": \"").append(task.etag.replace('"', '$'));
                    }

                    json.append("\", \"total\": " + task.contentLength + ", \"downtime\": " + task.lastUpdate);
                    json.append(", \"status\": ").append(task.state).append(", \"repeat\": ").append(task.repeating ? 1 : 0).append("}");
                }
            }

            json.append("]");
            editor.putString("downloads", json.toString());
        } else {
            // With no tasks the key is removed; when tasks exist but all are filtered out, the
            // stored value is "[]".
            editor.remove("downloads");
        }

        if (flush) {
            editor.commit();
        }

    }

    /**
     * Stops and removes the task of that name without saving; the caller persists if needed.
     */
    public boolean cancelTask(String name) {
        DownloadTask task = this.findTask(name);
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
     * Creates an upgrade request for name, posting the device parameters plus the last update
     * time stored under "lastime_" + name; false for null or an already queued name.
     */
    public boolean addTask(String name, String title, boolean repeating, DownloadTaskListener listener) {
        if (name == null) {
            return false;
        } else {
            if (this.findTask(name) == null) {
                DownloadTask task = new DownloadTask(this, this.upgradeUrl, name);
                // For example, with no stored time for "maps" this appends
                // "&lastime=0&update=maps" to postParams.
                task.postBody = this.postParams + "&lastime=" + this.prefs.getInt("lastime_" + name, 0) + "&update=" + name;
                if (title != null && title.length() > 0) {
                    task.title = title;
                }

                task.repeating = repeating;
                // The archive path is fixed as name.zip under Paths.landlordDir.
                task.targetFile = new File(Paths.landlordDir, name + ".zip");
                task.listener = listener;
                this.tasks.add(task);
                if (this.listener != null) {
                    this.listener.onListChanged();
                }

                // Repeating tasks are only queued here; they run when startQueued, startTaskAt or
                // resetTask starts them.
                if (!repeating && this.activeCount < this.maxConcurrent) {
                    task.start(false);
                }

                return true;
            } else {
                return false;
            }
        }
    }

    public boolean addTaskWithFile(URL url, String title, File targetFile, String postBody, DownloadTaskListener listener) {
        // A missing title falls back to the file name, and the title then serves as both the task
        // name and the duplicate key.
        if ((title == null || title.length() < 1) && targetFile != null) {
            title = targetFile.getName();
        }

        // Returns false when no title can be found or a task of that name already exists.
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

    public void onTaskActivated(DownloadTask task) {
        ++this.activeCount;
        this.notifyTaskChanged(task);
    }

    public boolean isTaskActive(String name) {
        DownloadTask task = this.findTask(name);
        // Running and paused count as active, and any other state does not.
        return task != null && (task.state == DownloadTask.STATE_RUNNING || task.state == DownloadTask.STATE_PAUSED);
    }

    public void startQueued() {
        // Calls start(false) on tasks in list order and stops the walk only when activeCount has
        // reached the cap after a call.
        if (this.activeCount < this.maxConcurrent) {
            Iterator<DownloadTask> iterator = this.tasks.iterator();

            while (iterator.hasNext()) {
                DownloadTask task = iterator.next();
                task.start(false);
                if (this.activeCount == this.maxConcurrent) {
                    break;
                }
            }
        }

    }

    public void onTaskReleased(DownloadTask task) {
        // Gives back a slot without removing the task and reports the task's row.
        --this.activeCount;
        this.notifyTaskChanged(task);
    }

    public void notifyTaskChanged(DownloadTask task) {
        // Nothing is sent for a task that is no longer in the list or while no listener is set.
        int position = this.tasks.indexOf(task);
        if (position >= 0 && this.listener != null) {
            this.listener.onProgress(position);
        }

    }
}
