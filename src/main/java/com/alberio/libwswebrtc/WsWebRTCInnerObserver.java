package com.alberio.libwswebrtc;

/**
 * How a WsWebRTCClient tells its view that the session failed.
 */
public interface WsWebRTCInnerObserver {

    enum ErrInnerCode {
        /** The signalling request or the SDP exchange failed. */
        ERR_CODE_SIGNALING_FAILED,
        /** Not connected within the connect timeout. */
        ERR_CODE_WEBRTC_CONN_TIMEOUT,
        /** The connection failed, or nothing was rendered on it. */
        ERR_CODE_WEBRTC_CONN_FAILED
    }

    void onWsWebrtcError(String errDesc, ErrInnerCode errInnerCode);
}
