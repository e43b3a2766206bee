/*
 * Runnable that ViewUtil's tween animation code posts to the UI thread; it starts the prepared
 * AnimationSet on the given view.
 */
package cn.fensadex.database;

import android.view.View;
import android.view.animation.AnimationSet;

final class StartAnimationTask implements Runnable {
    final View view;
    final AnimationSet animationSet;

    StartAnimationTask(View view, AnimationSet animationSet) {
        this.view = view;
        this.animationSet = animationSet;
    }

    @Override
    public void run() {
        view.startAnimation(animationSet);
    }
}
