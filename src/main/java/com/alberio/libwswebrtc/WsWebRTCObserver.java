package com.alberio.libwswebrtc;

import java.nio.ByteBuffer;

/**
 * What a WsWebRTCView tells its user. Calls may come from any thread.
 */
public interface WsWebRTCObserver {

    /** The states a session passes through, in order. */
    enum ConnState {
        STATE_IDLE,
        /** The offer is sent to the stream URL. */
        STATE_SIGNALING,
        /** The answer is applied and the connection is being set up. */
        STATE_WEBRTC_CONNECTING,
        STATE_WEBRTC_CONNECTED,
        STATE_FIRST_FRAME_RENDERED
    }

    enum ErrCode {
        ERR_CODE_WEBRTC_DISCONN
    }

    void onWsWebrtcError(String msg, ErrCode errorCode);

    /** type 0 is audio, 1 is video. */
    void onFirstPacketReceived(int type);

    void onFirstFrameRendered();

    void onResolutionRatioChanged(int width, int height);

    void onEventConnected();

    /** Every portal report period while connected. */
    void onPortalReport(WsWebRTCPortalReport report);

    void onEventSEIReceived(ByteBuffer byteBuffer);

    /** 1 when a stall starts, 0 when frames flow again. */
    void onNotifyCaton(int num);
}
