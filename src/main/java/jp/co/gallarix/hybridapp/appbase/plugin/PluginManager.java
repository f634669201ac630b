/*
 * A single process-wide registry mapping names to plugins.
 */
package jp.co.gallarix.hybridapp.appbase.plugin;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The plugins the app registers at its start, by name.
 */
public final class PluginManager {

    private static final PluginManager INSTANCE = new PluginManager();

    /**
     * Concurrent, so threads may register and look up at once; registering a name again replaces
     * its plugin.
     */
    private final ConcurrentHashMap<String, IPluginBase> plugins = new ConcurrentHashMap<>();

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    public void registerPlugin(String name, IPluginBase plugin) {
        plugins.put(name, plugin);
    }

    public IPluginBase getPlugin(String name) {
        // Null for an unregistered name.
        return plugins.get(name);
    }
}
