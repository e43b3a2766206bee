/*
 * Shows the shared download queue as a list under a title bar that is built in code. onCreate
 * reads a config string from the intent and a browser view handed over through
 * DownloadManager.pendingView, and the settings button appears only when both are present. The
 * list adapter wraps DownloadManager.instance. The activity registers itself as the manager's
 * StatusListener in onResume and unregisters in onPause. Status callbacks become runnables posted
 * on the activity's handler, so list updates run on the thread that created the activity and not
 * on the caller's thread.
 */
package cn.fensadex.download;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fensadex.landlord.AndroidApp;
import cn.fensadex.landlord.R;

public class DownloadListActivity extends Activity implements StatusListener {
    ListView listView = null;
    BrowserView view = null;
    String config = null;
    BaseAdapter adapter = null;
    TextView emptyView = null;
    /**
     * Created with the activity, so it posts to the looper of the thread that builds the activity.
     */
    final Handler handler = new Handler();

    @Override
    public void onListChanged() {
        this.handler.post(new RefreshTask(this));
    }

    @Override
    public void onProgress(int position) {
        // Each progress call schedules its own delayed update, and none of them are merged or
        // cancelled.
        this.handler.postDelayed(new PositionUpdater(this, position), 100L);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If anything here throws, the remaining fields stay null, and the only effect is that the
        // settings button below is not added.
        try {
            this.config = this.getIntent().getStringExtra("config");
            this.view = DownloadManager.instance.pendingView;
        } catch (Exception e) {
        }

        // The view is cleared right after reading so that only one activity receives it, and the
        // density is cached for the dp-to-pixel sizes below.
        DownloadManager.instance.pendingView = null;
        DownloadManager.density = this.getResources().getDisplayMetrics().density;
        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(Color.WHITE);
        RelativeLayout titleBar = new RelativeLayout(this);
        titleBar.setBackgroundResource(R.drawable.title_bar);
        Button button = new Button(this);
        button.setBackgroundResource(R.drawable.title_btn_back);
        button.setText(R.string.str_goback);
        button.setTextColor(Color.WHITE);
        // Widths are given in dp and then scaled, so 80 dp at density 2.0 gives a 160 px back
        // button.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (80.0F * DownloadManager.density), LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        titleBar.addView(button, params);
        button.setOnClickListener(new CloseClickListener(this));
        if (this.view != null && this.config != null) {
            button = new Button(this);
            params = new RelativeLayout.LayoutParams((int) (70.0F * DownloadManager.density), LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            button.setText(R.string.str_setting);
            button.setTextColor(Color.WHITE);
            button.setBackgroundResource(R.drawable.title_btn_right);
            button.setOnClickListener(new SettingsClickListener(this));
            titleBar.addView(button, params);
        }

        // This id lets the list be placed under the title bar through RelativeLayout.BELOW with 1.
        titleBar.setId(1);
        TextView title = new TextView(this);
        title.setText(R.string.str_download);
        title.setTextColor(Color.WHITE);
        // Unit 0 means pixels, so the title keeps its current pixel size times 1.5; for example,
        // 20 px becomes 30 px.
        title.setTextSize(0, title.getTextSize() * 1.5F);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleBar.addView(title, lp2);
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (45.0F * DownloadManager.density));
        lp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        root.addView(titleBar, lp3);
        RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp4.addRule(RelativeLayout.BELOW, 1);
        this.listView = new ListView(this);
        this.listView.setCacheColorHint(Color.WHITE);
        this.listView.setBackgroundColor(Color.WHITE);
        this.listView.setLongClickable(true);
        this.listView.setOnItemClickListener(new ItemClickListener(this));
        this.listView.setOnItemLongClickListener(new ItemLongClickListener(this));
        root.addView(this.listView, lp4);
        // The empty-list text comes from preferences, and when none is stored no empty view is
        // created.
        String txt = DownloadManager.instance.prefs.getString("js_no_download", "");
        if (txt.length() > 0) {
            this.emptyView = new TextView(this);
            this.emptyView.setTextColor(Color.BLACK);
            this.emptyView.setText(txt);
            float ts = this.emptyView.getTextSize();
            // The padding is twice the original text size, measured before enlarging: with 20 px
            // text the padding is 40 px and the new size is 30 px.
            int padding = (int) (2.0F * ts);
            this.emptyView.setPadding(padding, padding, padding, padding);
            this.emptyView.setLineSpacing(0.0F, 1.5F);
            this.emptyView.setTextSize(0, 1.5F * ts);
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
            // It is added after the list, so it is drawn above the list in the centre of the
            // screen.
            root.addView(this.emptyView, lp1);
        }

        this.setContentView(root);
        this.adapter = new TaskListAdapter(DownloadManager.instance);
        this.listView.setAdapter(this.adapter);
        // Each time this screen is created, repeating tasks whose last run is old enough become
        // eligible again; times are in seconds.
        DownloadManager.instance.resetStaleTasks(System.currentTimeMillis() / 1000L);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering stops manager callbacks from posting to a paused activity.
        DownloadManager.instance.setListener(null);
        ((AndroidApp) this.getApplication()).onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // It refreshes first to show changes made while no listener was set, and then registers
        // for later changes.
        this.onListChanged();
        DownloadManager.instance.setListener(this);
        ((AndroidApp) this.getApplication()).onActivityResumed(this);
    }
}
