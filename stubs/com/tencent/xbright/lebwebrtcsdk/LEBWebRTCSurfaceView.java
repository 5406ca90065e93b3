// Stand-in for the LEB WebRTC SDK (not served by Maven Central): a surface that keeps what it is told, creates an SDP offer on startPlay and plays nothing.
package com.tencent.xbright.lebwebrtcsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceView;

public class LEBWebRTCSurfaceView extends SurfaceView implements LEBWebRTCView {
    private static final String TAG = "LEBWebRTCSurfaceView";

    private LEBWebRTCParameters mParameters;
    private LEBWebRTCEvents mEvents;
    private int mScaleType;
    private double mVolume = 1.0;
    private String mRemoteSdp;
    private boolean mPlaying;
    private boolean mPaused;

    public LEBWebRTCSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void initilize(LEBWebRTCParameters parameters, LEBWebRTCEvents events) {
        mParameters = parameters;
        mEvents = events;
        log("initilize " + parameters.getStreamUrl());
    }

    @Override
    public void setScaleType(int scaleType) {
        mScaleType = scaleType;
    }

    /**
     * Each start creates a fresh receive-only offer for audio and video and hands it to
     * onEventOfferCreated; nothing happens before initilize.
     */
    @Override
    public void startPlay() {
        if (mEvents == null) {
            return;
        }
        mPlaying = true;
        mPaused = false;
        mRemoteSdp = null;
        log("startPlay " + mParameters.getStreamUrl());
        mEvents.onEventOfferCreated(createOffer());
    }

    @Override
    public void stopPlay() {
        mPlaying = false;
        mPaused = false;
        log("stopPlay");
    }

    @Override
    public void pausePlay() {
        mPaused = mPlaying;
        log("pausePlay");
    }

    @Override
    public void release() {
        stopPlay();
        mEvents = null;
    }

    @Override
    public void setVolume(double volume) {
        mVolume = volume;
    }

    @Override
    public void setRemoteSDP(String sdp) {
        mRemoteSdp = sdp;
        log("setRemoteSDP");
    }

    /**
     * Nothing is ever drawn, so the picture is a blank one of the view's size (scaled), or null
     * while the view has no size.
     */
    @Override
    public void takeSnapshot(SnapshotListener listener, float scale) {
        int width = (int) (getWidth() * scale);
        int height = (int) (getHeight() * scale);
        listener.onSnapshot(width > 0 && height > 0
                ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : null);
    }

    private String createOffer() {
        // Without encryption the media goes as plain RTP instead of DTLS-SRTP.
        String profile = mParameters.isEncryptionDisabled() ? "RTP/AVPF" : "UDP/TLS/RTP/SAVPF";
        return "v=0\r\n"
                + "o=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE 0 1\r\n"
                + "m=audio 9 " + profile + " 111\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=mid:0\r\n"
                + "a=recvonly\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n"
                + "m=video 9 " + profile + " 96\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=mid:1\r\n"
                + "a=recvonly\r\n"
                + "a=rtpmap:96 H264/90000\r\n";
    }

    private void log(String message) {
        if (mParameters != null) {
            mParameters.log(TAG, 1, message);
        }
    }
}
