// Stand-in for the WebRTC engine's RendererCommon (a customised build with RendererEvents.onStats, not served by Maven Central): scaling types and renderer events.
package org.webrtc;

public class RendererCommon {

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);

        /** Counts for the renderer's last stats interval, and totals. */
        void onStats(int frameIn, int frameOut, float fps, long byteReceived, long totalDroped);
    }
}
