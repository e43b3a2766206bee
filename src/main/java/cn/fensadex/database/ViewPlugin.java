/*
 * Contract for plugin objects built by PluginInstantiator and invoked by numeric method id.
 */
package cn.fensadex.database;

public interface ViewPlugin {
    int getId();

    String getMethods();

    String invokeMethod(int methodId, String[] paramStrings, ElementHost context);

    String getError();
}
