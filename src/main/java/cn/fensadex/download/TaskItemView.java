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
        this.icon.setId(1);

        final LayoutParams iconParams = new LayoutParams((int) (48.0F * DownloadManager.density), (int) (48.0F * DownloadManager.density));

        iconParams.addRule(9);
        iconParams.addRule(10);
        addView(this.icon, iconParams);
        this.nameView = new TextView(context);
        this.nameView.setId(2);

        float fontSize = nameView.getTextSize();
        this.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 1.4F);
        this.nameView.setTextColor(Color.BLACK);

        LayoutParams nameParams = new LayoutParams(-2, -2);

        nameParams.addRule(10);
        nameParams.addRule(1, 1);
        nameParams.setMargins((int) (5.0F * DownloadManager.density), (int) (2.0F * DownloadManager.density), 0, 0);
        addView(this.nameView, nameParams);
        this.sizeView = new TextView(context);
        LayoutParams sizeParams = new LayoutParams(-2, -2);
        sizeParams.addRule(8, 2);
        sizeParams.addRule(11);
        sizeParams.setMargins(0, (int) (DownloadManager.density * 2.0F), (int) (DownloadManager.density * 5.0F), 0);
        this.sizeView.setId(3);
        this.sizeView.setTextColor(Color.BLACK);
        addView(this.sizeView, sizeParams);
        this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        LayoutParams progressParams = new LayoutParams(-2, 5);
        progressParams.addRule(3, 2);
        progressParams.addRule(5, 2);
        progressParams.addRule(7, 3);
        progressParams.setMargins(0, (int) (DownloadManager.density * 6.0F), 0, 0);
        addView(this.progressBar, progressParams);
    }

    private String formatSize(long size) {
        String descr;
        if (size >= 1048576L) {
            if (size < 1073741824L) {
                descr = String.format(Locale.getDefault(), "%.2fM", new Object[]{Double.valueOf(size / 1048576.0D)});
            } else {
                descr = String.format(Locale.getDefault(), "%.2fG", new Object[]{Double.valueOf(size / 1073741824.0D)});
            }

        } else if (size < 1024L) {
            descr = size + "B";
        } else {
            descr = String.format(Locale.getDefault(), "%.2fK", new Object[]{Double.valueOf(size / 1024.0D)});
        }

        return descr;
    }

    public void bind(DownloadTask task) {
        if (task != null) {
            if (task.cookie != null) {
                this.nameView.setText(task.cookie);
            } else {
                this.nameView.setText(task.name);
            }

            if ((task.state == 0) || (task.state == -1) || (task.state == 1)) {
                this.icon.setImageResource(R.drawable.download);
            } else if (task.state == 2) {
                this.icon.setImageResource(R.drawable.paused);
            } else if (task.state == 4) {
                this.icon.setImageResource(R.drawable.error);
            } else {
                this.icon.setImageResource(R.drawable.finish);
            }

            if (task.state == 3) {
                this.progressBar.setVisibility(View.VISIBLE);
                this.progressBar.setProgress(100);
                this.sizeView.setText(formatSize(task.contentLength));
            } else if (task.state == 4) {
                this.progressBar.setVisibility(8);
                this.sizeView.setText(R.string.str_failed);
            } else if (task.contentLength < 1L) {
                this.progressBar.setVisibility(8);
                if (task.downloaded > 0L) {
                    this.sizeView.setText(formatSize(task.downloaded));
                } else if (task.state == 2) {
                    this.sizeView.setText(R.string.str_connect);
                } else {
                    this.sizeView.setText(R.string.str_waiting);
                }
            } else {
                this.progressBar.setVisibility(View.VISIBLE);
                double progress = 100.0D * task.downloaded / task.contentLength;
                this.progressBar.setProgress((int) progress);
                this.sizeView.setText(String.format("%.1f%%", new Object[]{Double.valueOf(progress)}));
            }
        }
    }
}
