/*
 * Wraps an EglRenderer in a TextureView. Frames that arrive through onFrame go straight to the
 * renderer, and the other methods pass init, scaling, pausing, frame capture and release on to it.
 * The EglBase context given to init is the one the renderer draws with, and the renderer stays
 * live until release.
 */
package com.alberio.libwswebrtc.stats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A TextureView that renders a video track through an EglRenderer, with the renderer methods of
 * SurfaceViewRenderer.
 */
public class WsTextureRenderer extends TextureView implements VideoSink {

    private final EglRenderer eglRenderer = new EglRenderer("WsTextureRenderer");
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;

    public WsTextureRenderer(Context context) {
        super(context);
    }

    public WsTextureRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        eglRenderer.init(sharedContext, rendererEvents);
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setScaleType(EglRenderer.ScaleType scaleType) {
        eglRenderer.setScaleType(scaleType);
    }

    /** Renders no frame until setFpsReduction lifts the limit. */
    public void pauseVideo() {
        eglRenderer.pauseVideo();
    }

    /**
     * For EglRenderer, Float.POSITIVE_INFINITY removes the limit, and 0 renders no frames, as
     * pauseVideo does.
     */
    public void setFpsReduction(float fps) {
        eglRenderer.setFpsReduction(fps);
    }

    public void clearImage() {
        eglRenderer.clearImage();
    }

    /**
     * EglRenderer calls the listener once, with a bitmap of the next rendered frame scaled by
     * scale, and then drops it. removeFrameListener is only needed to cancel a listener that has
     * not fired yet.
     */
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
