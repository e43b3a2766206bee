/*
 * Runnable that finishes the download list activity owned by the settings listener that created
 * it.
 */
package cn.fensadex.download;

class DelayedCloseRunnable implements Runnable {
    final SettingsClickListener owner;

    DelayedCloseRunnable(SettingsClickListener listener) {
        owner = listener;
    }

    @Override
    public void run() {
        owner.activity.finish();
    }
}
