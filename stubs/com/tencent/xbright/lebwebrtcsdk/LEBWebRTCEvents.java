// Stand-in for the LEB WebRTC SDK (not served by Maven Central): the engine's event callbacks.
package com.tencent.xbright.lebwebrtcsdk;

import java.nio.ByteBuffer;

public interface LEBWebRTCEvents {

    /**
     * The stages a connection goes through; a failure reports the stage it had reached.
     */
    enum ConnectionState {
        STATE_BEGIN,
        STATE_OFFER_CREATED,
        STATE_ANSWER_RECEIVED,
        STATE_WEBRTC_CONNECTED,
        STATE_WEBRTC_TIMEOUT
    }

    void onEventOfferCreated(String sdp);

    void onEventConnected();

    void onEventConnectFailed(ConnectionState state);

    void onEventDisconnect();

    void onEventFirstPacketReceived(int mediaType);

    void onEventFirstFrameRendered();

    void onEventResolutionChanged(int width, int height);

    void onEventFrozenUpdated(boolean isFrozen);

    void onEventStatsReport(LEBWebRTCStatsReport statsReport);

    void onEventSEIReceived(ByteBuffer data);

    void onEventVideoDecoderStart();

    void onEventVideoDecoderFallback();

    void onEventVideoDecoderFailed();
}
