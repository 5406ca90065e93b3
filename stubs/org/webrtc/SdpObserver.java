// Stand-in for the WebRTC engine's SdpObserver (a customised build, not served by Maven Central).
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
