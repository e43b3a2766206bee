/*
 * Adapts the download task list to a ListView, reusing TaskItemView rows and binding each row to
 * the task at its position. The count comes from DownloadManager.instance while the items come
 * from owner.tasks, so getItem checks bounds and returns null outside the list.
 */
package cn.fensadex.download;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

class TaskListAdapter extends BaseAdapter {

    final DownloadManager owner;

    TaskListAdapter(DownloadManager owner) {
        this.owner = owner;
    }

    @Override
    public int getCount() {
        return DownloadManager.instance.getTaskCount();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < this.owner.tasks.size() ? this.owner.tasks.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TaskItemView itemView;
        if (view == null) {
            itemView = new TaskItemView(this.owner, parent.getContext());
        } else {
            itemView = (TaskItemView) view;
        }

        itemView.bind((DownloadTask) getItem(position));
        return itemView;
    }
}
