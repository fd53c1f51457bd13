// Stand-in for the Flutter embedding (not served): the engine's plugins, and the new-intent
// listener type.
package io.flutter.plugin.common;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class PluginRegistry {
    public final List<FlutterPlugin> plugins = new ArrayList<>();

    /** Adds the plugin and tells it that it is attached to the engine. */
    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding());
    }

    public interface NewIntentListener {
        boolean onNewIntent(Intent intent);
    }
}
