// Stand-in for Flutter's embedding (not served by Maven Central): where plugins register platform view types.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {

    /** Returns false when the type already has a factory. */
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
