/*
 * Stand-in for one loaded plugin of the app framework's Android library; it carries its name.
 */
package app.tauri.plugin;

public final class PluginHandle {
    public final String name;

    public PluginHandle(String name) {
        this.name = name;
    }
}
