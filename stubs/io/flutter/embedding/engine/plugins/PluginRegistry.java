// Stand-in for Flutter's embedding (not served by Maven Central): the plugins attached to an engine.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {

    /** Attaches the plugin to the engine (and to its activity, if it has one and the plugin is ActivityAware). */
    void add(FlutterPlugin plugin);
}
