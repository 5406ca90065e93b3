package com.alberio.libwswebrtc;

import android.graphics.Bitmap;

/**
 * A view that plays one WebRTC stream. initilize() first, then start(); uninitilize() releases it.
 */
public interface WsWebRTCView {

    interface SnapshotCallback {
        void onSnapshot(Bitmap bmp);
    }

    void initilize(WsWebRTCParameters parameters, WsWebRTCObserver observer);

    void mute(boolean muted);

    void pause();

    /** 0 fits the video in the view, 1 fills the view. */
    void setScaleType(int scaleType);

    void setVolume(double volume);

    /** Hands the next rendered frame, scaled by scale, to the callback. */
    void snapshot(SnapshotCallback callback, float scale);

    void start();

    void stop();

    void uninitilize();
}
