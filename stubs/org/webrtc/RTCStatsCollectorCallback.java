// Stand-in for the WebRTC engine's RTCStatsCollectorCallback (a customised build, not served by Maven Central).
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
