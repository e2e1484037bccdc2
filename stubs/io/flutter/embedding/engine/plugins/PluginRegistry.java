// Stand-in for the Flutter embedding's plugin registry: attaches plugins to the engine and detaches
// them when the engine is destroyed.
package io.flutter.embedding.engine.plugins;

import java.util.ArrayList;
import java.util.List;

/**
 * add attaches a second plugin of the same class again, where Flutter skips the repeat. get
 * returns the first plugin that is an instance of the type, where Flutter looks a plugin up by its
 * exact class.
 */
public final class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
    }

    @SuppressWarnings("unchecked")
    public <T extends FlutterPlugin> T get(Class<T> type) {
        for (FlutterPlugin plugin : plugins) {
            if (type.isInstance(plugin)) {
                return (T) plugin;
            }
        }
        return null;
    }

    public void removeAll() {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}
