/*
 * Runnable that ViewUtil's frame animation posts to the UI thread: it sets the built
 * AnimationDrawable as the view's background, then starts it.
 */
package cn.fensadex.database;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

final class ShowDrawableTask implements Runnable {
    final View view;
    final AnimationDrawable drawable;

    ShowDrawableTask(View view, AnimationDrawable drawable) {
        this.view = view;
        this.drawable = drawable;
    }

    @Override
    public void run() {
        view.setBackgroundDrawable(drawable);
        drawable.start();
    }
}
