// Stand-in for the WebRTC engine's EglRenderer (a customised build with ScaleType, not served by Maven Central): keeps what it is told, reports the frames it is given and draws nothing.
package org.webrtc;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EglRenderer implements VideoSink {

    public enum ScaleType { SCALE_FIT, SCALE_FILL }

    /** Called with each rendered frame until it is removed; it must not remove itself from onFrame. */
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    private static class ScaledListener {
        final FrameListener listener;
        final float scale;

        ScaledListener(FrameListener listener, float scale) {
            this.listener = listener;
            this.scale = scale;
        }
    }

    private final String name;
    private final List<ScaledListener> frameListeners = new CopyOnWriteArrayList<>();
    private RendererCommon.RendererEvents rendererEvents;
    private ScaleType scaleType = ScaleType.SCALE_FIT;
    private float fpsReduction = Float.POSITIVE_INFINITY;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public EglRenderer(String name) {
        this.name = name;
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        Logging.d(name, "init");
        this.rendererEvents = rendererEvents;
    }

    public synchronized void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /** 0 renders no frame, positive infinity every frame. */
    public synchronized void setFpsReduction(float fps) {
        fpsReduction = fps;
    }

    public void pauseVideo() {
        setFpsReduction(0f);
    }

    /** The image is gone, so the next frame is a first frame again. */
    public synchronized void clearImage() {
        firstFrameRendered = false;
        frameWidth = 0;
        frameHeight = 0;
        frameRotation = 0;
    }

    public void addFrameListener(FrameListener listener, float scale) {
        frameListeners.add(new ScaledListener(listener, scale));
    }

    public void removeFrameListener(FrameListener listener) {
        frameListeners.removeIf(scaled -> scaled.listener == listener);
    }

    public synchronized void release() {
        Logging.d(name, "release");
        rendererEvents = null;
        frameListeners.clear();
    }

    /** Renders a frame: tells the events of the first frame and of a new size, and hands each listener a blank bitmap of the frame's scaled size. */
    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean first;
        boolean resized;
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        int rotation = frame.getRotation();
        synchronized (this) {
            // Not initialised, released or paused: nothing is rendered.
            if (rendererEvents == null || fpsReduction == 0f) {
                return;
            }
            events = rendererEvents;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            resized = width != frameWidth || height != frameHeight || rotation != frameRotation;
            frameWidth = width;
            frameHeight = height;
            frameRotation = rotation;
        }
        if (first) {
            events.onFirstFrameRendered();
        }
        if (resized) {
            events.onFrameResolutionChanged(width, height, rotation);
        }
        for (ScaledListener scaled : frameListeners) {
            scaled.listener.onFrame(Bitmap.createBitmap(Math.max(1, (int) (width * scaled.scale)),
                    Math.max(1, (int) (height * scaled.scale)), Bitmap.Config.ARGB_8888));
        }
    }
}
