/*
 * Creates and wires up the sync manager when a sync configuration exists. The manager uses the app
 * database, reports back to the app, takes the current network type and is handed to the app
 * object.
 */
package cn.fensadex.landlord;

import cn.fensadex.download.SynchroManager;

class PluginLoadTask implements Runnable {

    final AndroidApp app;

    PluginLoadTask(AndroidApp app) {
        this.app = app;
    }

	@Override
	public void run() {
        if (app.synchroConfig != null) {
            try {
                app.syncBridge = new SynchroManager(app.database.getDatabase(), app.synchroConfig, app);
                app.syncBridge.setListener(app);
                app.syncBridge.setNetworkType(app.appObject.networkType);
                app.appObject.setSynchroManager(app.syncBridge);
            } catch (Exception e) {
                // An exception in any step is printed and skips the steps after it.
                e.printStackTrace();
            }
        }
	}
}
