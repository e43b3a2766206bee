/*
 * Builds and fills one row of the download list: an icon on the left, the task name beside it, a
 * size or status label on the right, and a thin horizontal progress bar below. The constructor
 * lays out the children once, using RelativeLayout rules that refer to fixed ids. bind updates the
 * text, icon and progress from a DownloadTask each time the row is shown or reused.
 */
package cn.fensadex.download;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fensadex.landlord.R;

import java.util.Locale;

class TaskItemView extends RelativeLayout {

    final DownloadManager owner;

    public ImageView icon = null;
    public ProgressBar progressBar = null;
    public TextView nameView = null;
    public TextView sizeView = null;

    public TaskItemView(DownloadManager owner, Context context) {
        super(context);

        this.owner = owner;
        this.icon = new ImageView(context);
        // Ids 1, 2 and 3 exist so that the layout rules below can place children relative to the
        // icon, the name and the size views.
        this.icon.setId(1);

        // The icon is 48 dp square, scaled by DownloadManager.density; at density 2.0 that is 96
        // pixels.
        final LayoutParams iconParams = new LayoutParams((int) (48.0F * DownloadManager.density), (int) (48.0F * DownloadManager.density));

        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(this.icon, iconParams);
        this.nameView = new TextView(context);
        this.nameView.setId(2);

        float fontSize = nameView.getTextSize();
        // The name text is 1.4 times the default size and is set in pixels, because getTextSize
        // already returns pixels.
        this.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 1.4F);
        this.nameView.setTextColor(Color.BLACK);

        LayoutParams nameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        nameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        nameParams.addRule(RelativeLayout.RIGHT_OF, 1);
        nameParams.setMargins((int) (5.0F * DownloadManager.density), (int) (2.0F * DownloadManager.density), 0, 0);
        addView(this.nameView, nameParams);
        this.sizeView = new TextView(context);
        LayoutParams sizeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sizeParams.addRule(RelativeLayout.ALIGN_BOTTOM, 2);
        sizeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        sizeParams.setMargins(0, (int) (DownloadManager.density * 2.0F), (int) (DownloadManager.density * 5.0F), 0);
        this.sizeView.setId(3);
        this.sizeView.setTextColor(Color.BLACK);
        addView(this.sizeView, sizeParams);
        this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The bar is 5 raw pixels high, not scaled by density, and spans from the left edge of the
        // name to the right edge of the size label.
        LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, 5);
        progressParams.addRule(RelativeLayout.BELOW, 2);
        progressParams.addRule(RelativeLayout.ALIGN_LEFT, 2);
        progressParams.addRule(RelativeLayout.ALIGN_RIGHT, 3);
        progressParams.setMargins(0, (int) (DownloadManager.density * 6.0F), 0, 0);
        addView(this.progressBar, progressParams);
    }

    /**
     * Uses binary units with two decimals: 500 gives "500B", 1536 gives "1.50K", 1048576 gives
     * "1.00M", and values from 1073741824 up are shown in gigabytes. The default locale may print
     * a comma as the decimal separator.
     */
    private String formatSize(long size) {
        String descr;
        if (size >= 1048576L) {
            if (size < 1073741824L) {
                descr = String.format(Locale.getDefault(), "%.2fM", size / 1048576.0D);
            } else {
                descr = String.format(Locale.getDefault(), "%.2fG", size / 1073741824.0D);
            }

        } else if (size < 1024L) {
            descr = size + "B";
        } else {
            descr = String.format(Locale.getDefault(), "%.2fK", size / 1024.0D);
        }

        return descr;
    }

    public void bind(DownloadTask task) {
        // A null task leaves the row showing whatever it showed before, which matters when the
        // view is reused.
        if (task != null) {
            if (task.title != null) {
                this.nameView.setText(task.title);
            } else {
                this.nameView.setText(task.name);
            }

            // Idle, cancelled and paused tasks show the download image; running tasks show the
            // paused image; errors show the error image; every other state shows the finished
            // image.
            if ((task.state == DownloadTask.STATE_IDLE) || (task.state == DownloadTask.STATE_CANCELLED) || (task.state == DownloadTask.STATE_PAUSED)) {
                this.icon.setImageResource(R.drawable.download);
            } else if (task.state == DownloadTask.STATE_RUNNING) {
                this.icon.setImageResource(R.drawable.paused);
            } else if (task.state == DownloadTask.STATE_ERROR) {
                this.icon.setImageResource(R.drawable.error);
            } else {
                this.icon.setImageResource(R.drawable.finish);
            }

            if (task.state == DownloadTask.STATE_COMPLETED) {
                this.progressBar.setVisibility(View.VISIBLE);
                this.progressBar.setProgress(100);
                this.sizeView.setText(formatSize(task.contentLength));
            } else if (task.state == DownloadTask.STATE_ERROR) {
                this.progressBar.setVisibility(View.GONE);
                this.sizeView.setText(R.string.str_failed);
            } else if (task.contentLength < 1L) {
                this.progressBar.setVisibility(View.GONE);
                if (task.downloaded > 0L) {
                    this.sizeView.setText(formatSize(task.downloaded));
                } else if (task.state == DownloadTask.STATE_RUNNING) {
                    this.sizeView.setText(R.string.str_connect);
                } else {
                    this.sizeView.setText(R.string.str_waiting);
                }
            } else {
                this.progressBar.setVisibility(View.VISIBLE);
                // Example: 250 of 1000 bytes gives 25.0, so the bar shows 25 and the label shows
                // "25.0%".
                double progress = 100.0D * task.downloaded / task.contentLength;
                this.progressBar.setProgress((int) progress);
                this.sizeView.setText(String.format("%.1f%%", progress));
            }
        }
    }
}
