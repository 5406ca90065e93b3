// Stand-in for the LEB WebRTC SDK (not served by Maven Central): the playback view's contract.
package com.tencent.xbright.lebwebrtcsdk;

import android.graphics.Bitmap;

public interface LEBWebRTCView {

    @FunctionalInterface
    interface SnapshotListener {
        void onSnapshot(Bitmap bitmap);
    }

    void initilize(LEBWebRTCParameters parameters, LEBWebRTCEvents events);

    void setScaleType(int scaleType);

    /**
     * Starts a connection: the offer it creates goes to events.onEventOfferCreated.
     */
    void startPlay();

    void stopPlay();

    void pausePlay();

    void release();

    void setVolume(double volume);

    /**
     * Applies the signaling server's SDP answer.
     */
    void setRemoteSDP(String sdp);

    /**
     * @param scale the picture's size relative to the view's
     */
    void takeSnapshot(SnapshotListener listener, float scale);
}
