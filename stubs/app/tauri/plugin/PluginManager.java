/*
 * Stand-in for the plugin manager of the app framework's Android library, which no registry
 * serves. It keeps the live activities in creation order (b), the current one (c) and the loaded
 * plugins (d); this app loads none.
 */
package app.tauri.plugin;

import java.util.LinkedHashMap;

import unnamed.Dispatcher;

public final class PluginManager {
    public static final PluginManager a = new PluginManager();
    public static final LinkedHashMap<Dispatcher, PluginManager> b = new LinkedHashMap<>();
    public static Dispatcher c;
    public static final LinkedHashMap<String, PluginHandle> d = new LinkedHashMap<>();

    // Registers an activity and makes it the current one.
    public static void b(Dispatcher activity) {
        b.put(activity, a);
        c = activity;
    }
}
