// Stand-in for Flutter's embedding (not served by Maven Central): an Android view shown inside Dart's UI.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
