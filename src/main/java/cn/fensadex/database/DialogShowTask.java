/*
 * Runnable that shows the given dialog when it is run.
 */
package cn.fensadex.database;

class DialogShowTask implements Runnable {
    final DialogModule dialog;

    DialogShowTask(DialogModule dialog) {
        this.dialog = dialog;
    }
    @Override
    public void run() {
        dialog.show();
    }
}
