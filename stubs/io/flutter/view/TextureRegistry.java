// Stand-in for Flutter's embedding (not served by Maven Central): textures the app renders into for Dart.
package io.flutter.view;

import android.graphics.SurfaceTexture;

public interface TextureRegistry {

    /** Makes a new texture backed by a SurfaceTexture, with its own id. */
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();

        void release();
    }
}
