// Stand-in for the WebRTC engine's SurfaceViewRenderer (a customised build, not served by Maven Central): a SurfaceView over an EglRenderer that keeps what it is told and draws nothing.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Forwards init, scale type, pausing, frame listeners and frames to its EglRenderer. In this stub,
 * setScalingType and setEnableHardwareScaler only store their values, unlike WebRTC, where they
 * change the view's layout and surface size.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

    private final EglRenderer eglRenderer;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean enableHardwareScaler;

    public SurfaceViewRenderer(Context context) {
        super(context);
        eglRenderer = new EglRenderer("SurfaceViewRenderer");
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        eglRenderer = new EglRenderer("SurfaceViewRenderer");
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        eglRenderer.init(sharedContext, rendererEvents);
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        enableHardwareScaler = enabled;
    }

    public void setScaleType(EglRenderer.ScaleType scaleType) {
        eglRenderer.setScaleType(scaleType);
    }

    public void pauseVideo() {
        eglRenderer.pauseVideo();
    }

    public void setFpsReduction(float fps) {
        eglRenderer.setFpsReduction(fps);
    }

    public void clearImage() {
        eglRenderer.clearImage();
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        eglRenderer.addFrameListener(listener, scale);
    }

    public void removeFrameListener(EglRenderer.FrameListener listener) {
        eglRenderer.removeFrameListener(listener);
    }

    public void release() {
        eglRenderer.release();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        eglRenderer.onFrame(frame);
    }
}
