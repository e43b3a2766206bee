/*
 * Builds a ViewPlugin from a stored constructor and element host, leaving the result in the
 * bridge's pendingObject or the error message in lastError.
 */
package cn.fensadex.database;

import java.lang.reflect.Constructor;

class PluginInstantiator implements Runnable {
    final AppBridge host;
    final Constructor constructor;
    final ElementHost context;
    final String pluginId;

    PluginInstantiator(AppBridge host, Constructor constructor, ElementHost context, String pluginId) {
        this.host = host;
        this.constructor = constructor;
        this.context = context;
        this.pluginId = pluginId;
    }

    @Override
    public void run() {
        try {
            host.pendingObject = (ViewPlugin) constructor.newInstance(context.getActivity(), pluginId, context);
        } catch (Exception e) {
            host.lastError = e.getMessage();
        }
        // Reached after success or failure, so a thread waiting on this instance always wakes;
        // notify requires holding this monitor.
        synchronized (this) {
            notify();
        }
    }
}
